/*
 * Gates work with two process-wide semaphores. admit hands out a lease from a fixed pool without
 * waiting, and enter waits for the single fair engine slot. While waiting, enter polls
 * OperationControl checkpoints so that the wait can end early. Each Lease returns its permit
 * exactly once when closed.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Bounds admitted work process-wide; only one job holds the engine slot at a time. */
final class EngineAdmission {
    static final int MAX_ADMITTED = 33;
    private static final Semaphore ADMITTED = new Semaphore(MAX_ADMITTED);
    /**
     * A single fair permit grants the engine slot in arrival order, and tryAcquire with a timeout
     * honours that fairness.
     */
    private static final Semaphore ACTIVE = new Semaphore(1, true);

    private EngineAdmission() {}

    /**
     * Returns null immediately when all MAX_ADMITTED permits are held; callers must check for
     * null.
     */
    static Lease admit() {
        return ADMITTED.tryAcquire() ? new Lease(ADMITTED) : null;
    }

    static Lease enter() throws InterruptedException {
        OperationControl.stage(OperationStage.WAITING_FOR_ENGINE,
                "Waiting for the shared engine slot; queue time counts against deadline");
        // The 25 ms timeout lets checkpoint run repeatedly, so an exception from it stops the wait
        // while the caller is still queued.
        while (!ACTIVE.tryAcquire(25, TimeUnit.MILLISECONDS)) {
            OperationControl.checkpoint();
        }
        Lease lease = new Lease(ACTIVE);
        // If the post-acquire checkpoint throws, the slot is released before rethrowing so that
        // the permit is not leaked.
        try {
            OperationControl.checkpoint();
            return lease;
        } catch (RuntimeException | Error failure) {
            lease.close();
            throw failure;
        }
    }

    static final class Lease implements AutoCloseable {
        private final Semaphore semaphore;
        private final AtomicBoolean released = new AtomicBoolean();

        Lease(Semaphore semaphore) {
            this.semaphore = semaphore;
        }

        @Override public void close() {
            // compareAndSet makes repeated or concurrent close calls release the permit only once.
            if (released.compareAndSet(false, true)) {
                semaphore.release();
            }
        }
    }
}
