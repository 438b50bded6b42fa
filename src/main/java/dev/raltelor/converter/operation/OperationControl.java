/*
 * Cooperative control for one operation, bound to a single worker thread through a ThreadLocal
 * between enter() and Scope.close(). While a scope is open, the static helpers find the token and
 * run check(), which stops work on cancellation, thread interrupt, deadline or low heap headroom;
 * they also enforce the per-operation byte budgets. The state moves from ACTIVE to CANCELLED, or
 * from ACTIVE through PUBLISHING to COMPLETED. Once publishing begins, checks no longer stop the
 * work. The expected order is enter, work with checkpoints, beginPublication, complete, then close
 * the scope.
 */
package dev.raltelor.converter.operation;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Single-use cooperative operation token. */
public final class OperationControl {

    /**
     * Static helpers called on a thread with no open scope do nothing.
     */
    private static final ThreadLocal<OperationControl> CURRENT = new ThreadLocal<>();

    private final OperationLimits limits;
    private final Consumer<OperationProgress> observer;
    private final LongSupplier clock;
    private final long started;

    private enum State { ACTIVE, CANCELLED, PUBLISHING, COMPLETED }
    private State state = State.ACTIVE;
    /**
     * metrics() may read these from another thread; only the scope's thread updates them, through
     * the static helpers.
     */
    private volatile long inflated;
    private volatile long captured;
    private volatile long largestInput;
    /**
     * Updated only inside the synchronized check().
     */
    private long peakSharedHeapUsed;
    private long heapSamples;
    private Thread owner;

    public OperationControl(
            OperationLimits limits, Consumer<OperationProgress> observer) {
        this(limits, observer, System::nanoTime);
    }

    /**
     * The deadline counts from construction, not from enter(), because started is read here.
     */
    OperationControl(
            OperationLimits limits,
            Consumer<OperationProgress> observer,
            LongSupplier clock) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.observer = Objects.requireNonNull(observer, "observer");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.started = clock.getAsLong();
    }

    public OperationLimits limits() {
        return limits;
    }

    public synchronized OperationMetrics metrics() {
        return new OperationMetrics(largestInput, inflated, captured, peakSharedHeapUsed,
                heapSamples);
    }

    public synchronized Scope enter() {
        // Refuses a second scope on a thread that already has one, entry from another thread while
        // this one is owned, and entry after publication began. A cancelled token can still be
        // entered, but its first check throws.
        if (CURRENT.get() != null || owner != null || state == State.PUBLISHING
                || state == State.COMPLETED) {
            throw new IllegalStateException(
                    "An operation scope cannot be nested or shared between workers");
        }
        owner = Thread.currentThread();
        CURRENT.set(this);
        return new Scope(this, owner);
    }

    /**
     * Any thread may call this; the worker sees it at its next check. Once publishing or completed
     * it returns false, so cancellation cannot interrupt publication.
     */
    public synchronized boolean requestCancel() {
        if (state == State.CANCELLED) {
            return true;
        }
        if (state != State.ACTIVE) {
            return false;
        }
        state = State.CANCELLED;
        return true;
    }

    /**
     * If publication never began, a final check runs first. If it throws, the state stays
     * unchanged rather than becoming COMPLETED.
     */
    public synchronized void complete() {
        if (state == State.ACTIVE || state == State.CANCELLED) {
            check();
        }
        state = State.COMPLETED;
    }

    public static void checkpoint() {
        OperationControl control = CURRENT.get();
        if (control != null) {
            control.check();
        }
    }

    private synchronized void check() {
        if (state == State.PUBLISHING || state == State.COMPLETED) {
            return;
        }
        // An interrupt becomes a permanent cancellation; the thread's interrupt flag is left set.
        if (state == State.CANCELLED || Thread.currentThread().isInterrupted()) {
            state = State.CANCELLED;
            throw new OperationStoppedException(OperationStoppedException.Code.CANCELLED,
                    "Operation cancelled before publication");
        }
        // Subtracting nanoTime readings stays correct across wraparound; the default five minutes
        // is 300_000_000_000 ns.
        if (clock.getAsLong() - started >= limits.timeout().toNanos()) {
            throw new OperationStoppedException(OperationStoppedException.Code.TIMEOUT,
                    "Cooperative operation deadline exceeded");
        }
        long headroom = HeapPressure.availableBytes();
        Runtime runtime = Runtime.getRuntime();
        // Used heap is derived as max minus headroom, and it covers the whole JVM, including other
        // jobs.
        peakSharedHeapUsed = Math.max(
                peakSharedHeapUsed, runtime.maxMemory() - headroom);
        heapSamples += 1L;
        // Throws MEMORY_PRESSURE once headroom drops below 32 MiB.
        HeapPressure.require(headroom, HeapPressure.RESERVE_BYTES);
    }

    public static void stage(OperationStage stage, String detail) {
        progress(stage, 0, -1, detail);
    }

    public static void progress(
            OperationStage stage, long completed, long total, String detail) {
        OperationControl control = CURRENT.get();
        if (control == null) {
            return;
        }
        // The check runs both before and after the observer, so a cancellation, timeout or heap
        // drop during the callback is caught.
        control.check();
        try {
            control.observer.accept(new OperationProgress(stage, completed, total, detail));
        } catch (Throwable observerFailure) {
            // Only ThreadDeath and VirtualMachineError escape; any other observer failure is
            // swallowed so that display code cannot abort the operation.
            if (observerFailure instanceof ThreadDeath fatal) {
                throw fatal;
            }
            if (observerFailure instanceof VirtualMachineError virtualMachineError) {
                throw virtualMachineError;
            }
            // Other observer failures are ignored.
        }
        control.check();
    }

    public static void inputBytes(long actual) {
        checkpoint();
        OperationControl c = CURRENT.get();
        // The limit applies to each input on its own, not to a running sum; only the largest input
        // is kept for metrics.
        if (c != null && actual > c.limits.maxInputBytes()) {
            throw new OperationStoppedException(OperationStoppedException.Code.INPUT_LIMIT,
                    "Operation input byte limit exceeded");
        }
        if (c != null) {
            c.largestInput = Math.max(c.largestInput, actual);
        }
    }

    public static void inflatedBytes(long delta) {
        checkpoint();
        OperationControl c = CURRENT.get();
        // Comparing delta with the remaining budget avoids overflow in inflated + delta. With a
        // 1024 MiB budget and 1000 MiB used, a 30 MiB delta exceeds the 24 MiB remaining and is
        // refused. Negative deltas are refused too.
        if (c != null && (delta < 0 || delta > c.limits.maxInflatedBytes() - c.inflated)) {
            throw new OperationStoppedException(OperationStoppedException.Code.INFLATED_LIMIT,
                    "Operation inflated byte budget exceeded");
        }
        if (c != null) {
            c.inflated += delta;
        }
    }

    public static void capturedBytes(long delta) {
        checkpoint();
        OperationControl c = CURRENT.get();
        // The same overflow-free remaining-budget test as for inflated bytes.
        if (c != null && (delta < 0 || delta > c.limits.maxCapturedBytes() - c.captured)) {
            throw new OperationStoppedException(OperationStoppedException.Code.CAPTURE_LIMIT,
                    "Operation captured payload budget exceeded");
        }
        if (c != null) {
            c.captured += delta;
        }
    }

    /** Marks the irreversible commit point after every preceding checkpoint. */
    public static void beginPublication() {
        OperationControl c = CURRENT.get();
        if (c == null) {
            return;
        }
        // The check and the transition happen under one lock, so a requestCancel from another
        // thread cannot land between them.
        synchronized (c) {
            c.check();
            if (c.state != State.ACTIVE) {
                throw new IllegalStateException("Publication may begin only once");
            }
            c.state = State.PUBLISHING;
        }
        // The state is already PUBLISHING, so the checks inside progress return at once and
        // nothing can stop publication from here on.
        progress(OperationStage.PUBLICATION, 0, -1, "Publishing fully validated candidate");
    }

    /** Closes only on the exact worker that opened it. */
    public static final class Scope implements AutoCloseable {
        private final OperationControl control;
        private final Thread thread;
        private boolean closed;

        private Scope(OperationControl control, Thread thread) {
            this.control = control;
            this.thread = thread;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // A wrong-thread close throws and leaves closed false, so the owning thread can still
            // close later.
            if (Thread.currentThread() != thread || CURRENT.get() != control) {
                throw new IllegalStateException(
                        "Operation scope must close on its owning worker");
            }
            CURRENT.remove();
            synchronized (control) {
                // Clearing owner lets another thread enter the token afterward, unless publication
                // has begun.
                control.owner = null;
            }
            closed = true;
        }
    }
}
