/*
 * A single process-wide State counts open installation leases. The first acquire registers a
 * shutdown hook thread; when shutdown starts, that thread marks the state as shutting down and
 * waits on the gate monitor until the count returns to zero. Callers must acquire a lease before
 * installing and close it when they finish, and an acquire after shutdown has begun throws.
 * Registration goes through a HookRegistrar, so State can run with a registrar other than
 * Runtime.addShutdownHook.
 */
package dev.raltelor.product.controller;

import java.util.Objects;

/** Holds JVM shutdown until every accepted installation has closed its lease. */
public final class InstallationShutdownBarrier {
    /**
     * Every caller of acquire shares this one counter and this one hook.
     */
    private static final State SHARED = new State(Runtime.getRuntime()::addShutdownHook);
    private InstallationShutdownBarrier() {}
    public static Lease acquire() {
        return SHARED.acquire();
    }
    /** Handle for one accepted installation; closing it again has no further effect. */
    public static final class Lease implements AutoCloseable {
        private final State owner;
        /**
         * Guarded by the owner's gate lock, which makes repeated close calls idempotent.
         */
        private boolean closed;
        private Lease(State owner) { this.owner = owner; }
        @Override public void close() { owner.release(this); }
    }
    /**
     * Lets State register its hook thread without depending directly on Runtime.
     */
    @FunctionalInterface interface HookRegistrar { void register(Thread hook); }

    static final class State {
        private final Object gate = new Object();
        private final HookRegistrar registrar;
        /**
         * Created once per State and registered at most once, so repeated acquires never add
         * duplicate hooks.
         */
        private final Thread hook = new Thread(this::awaitCompletion, "raltelor-installation-shutdown");
        private boolean registered;
        private boolean shuttingDown;
        /**
         * Number of leases handed out and not yet closed.
         */
        private int accepted;

        State(HookRegistrar registrar) { this.registrar = Objects.requireNonNull(registrar); }

        Lease acquire() {
            synchronized (gate) {
                // Once the hook has started waiting, new installations are refused, so the count
                // can only fall.
                if (shuttingDown) {
                    throw new IllegalStateException("Installation cannot be accepted during shutdown");
                }
                if (!registered) {
                    // Runtime.addShutdownHook throws IllegalStateException when shutdown is
                    // already under way; recording that here makes later acquires fail at the
                    // first check.
                    try {
                        registrar.register(hook);
                    } catch (IllegalStateException shutdown) {
                        shuttingDown = true;
                        throw shutdown;
                    }
                    registered = true;
                }
                // The count is raised only after the lease exists; incrementExact throws
                // ArithmeticException rather than wrapping the count.
                Lease lease = new Lease(this);
                accepted = Math.incrementExact(accepted);
                return lease;
            }
        }
        private void release(Lease lease) {
            synchronized (gate) {
                // A second close returns early, so the count is lowered only once per lease.
                if (lease.closed) {
                    return;
                }
                lease.closed = true;
                accepted--;
                // Only the drop to zero can end the hook's wait, so that is the only time waiters
                // are woken.
                if (accepted == 0) {
                    gate.notifyAll();
                }
            }
        }
        /**
         * Setting shuttingDown under the same lock as acquire closes the gap between the last
         * admission and the wait. The loop re-checks the count after spurious wakeups. An
         * interrupt does not end the wait early; the interrupt flag is restored after the lock is
         * released.
         */
        private void awaitCompletion() {
            boolean interrupted = false;
            synchronized (gate) {
                shuttingDown = true;
                while (accepted != 0) {
                    try {
                        gate.wait();
                    } catch (InterruptedException interruption) {
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
