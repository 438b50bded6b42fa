/*
 * Exposes one queued or running operation to callers: its id, a read-only completion stage, the
 * latest progress and its metrics. Terminal state is guarded by a single lock. cancel and complete
 * race for it, and whichever sets terminal first decides the outcome. The owner installs
 * queue-removal and release callbacks through configureQueueRemoval, which cancel invokes on a job
 * that has not started.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationMetrics;
import dev.raltelor.converter.operation.OperationProgress;
import dev.raltelor.converter.operation.OperationStage;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Handle exposing only explicit-cancel terminal state and safe progress/metrics. */
public final class EngineJob<T> {
    private final UUID id = UUID.randomUUID();
    private final CompletableFuture<EngineOutcome<T>> completion = new CompletableFuture<>();
    /**
     * Callers receive a minimal stage and cannot complete or cancel the underlying future
     * themselves.
     */
    private final CompletionStage<EngineOutcome<T>> view = completion.minimalCompletionStage();
    private final AtomicReference<OperationProgress> progress;
    private final OperationControl control;
    private final Object gate = new Object();
    /**
     * Read and written only inside synchronized(gate); once it is true, later completions are
     * ignored.
     */
    private boolean terminal;
    /**
     * The defaults report that nothing was removed and release nothing, so cancel before
     * configuration only signals the control.
     */
    private BooleanSupplier removeQueued = () -> false;
    private Runnable release = () -> { };

    EngineJob(OperationControl control, AtomicReference<OperationProgress> progress) {
        this.control = control;
        this.progress = progress;
    }

    public UUID id() {
        return id;
    }

    public CompletionStage<EngineOutcome<T>> completion() {
        return view;
    }

    public Optional<OperationProgress> latestProgress() {
        return Optional.ofNullable(progress.get());
    }

    public OperationMetrics metrics() {
        return control.metrics();
    }

    /** The only external cancellation entry point. */
    public boolean cancel() {
        boolean removed;
        synchronized (gate) {
            // Returns false if the job has already finished or the control refuses the cancel
            // request.
            if (terminal || !control.requestCancel()) {
                return false;
            }
            // When the job is still queued and can be removed, it becomes terminal here as
            // cancelled.
            removed = removeQueued.getAsBoolean();
            if (removed) {
                terminal = true;
            }
        }
        // Release and completion run outside the lock, so callbacks do not run while gate is held.
        if (removed) {
            release.run();
            completion.complete(EngineOutcome.cancelled());
        }
        // Returns true even when the job was not removed; a running job sees the request through
        // its control, and its own completion then decides the outcome.
        return true;
    }

    void configureQueueRemoval(BooleanSupplier removal, Runnable release) {
        synchronized (gate) {
            removeQueued = Objects.requireNonNull(removal);
            this.release = Objects.requireNonNull(release);
        }
    }

    void complete(EngineOutcome<T> outcome, boolean checkCancellation) {
        synchronized (gate) {
            if (terminal) {
                return;
            }
            // checkpoint can throw before terminal is set, which leaves the job open; the
            // checkpoint and stage helpers are static calls, not calls on this job's control
            // field.
            if (checkCancellation) {
                OperationControl.checkpoint();
                control.complete();
                OperationControl.stage(OperationStage.COMPLETED,
                        "Operation completed; no game activation implied");
            }
            terminal = true;
        }
        completion.complete(outcome);
    }
}
