package dev.raltelor.converter.operation;

/** Explicit, non-destructive gate for the shared JVM heap. */
public final class HeapPressure {

    /** Heap headroom reserved while an operation is active. */
    public static final long RESERVE_BYTES = 32L << 20;

    private HeapPressure() {
    }

    public static long availableBytes() {
        Runtime runtime = Runtime.getRuntime();
        long maximum = runtime.maxMemory();
        // Headroom is max minus used, where used is total minus free. For example, max 4096 MiB,
        // total 1024 MiB and free 256 MiB give 3328 MiB. The outer bounds keep the result within 0
        // and max.
        return Math.max(0L, Math.min(
                maximum, maximum - runtime.totalMemory() + runtime.freeMemory()));
    }

    /** Stops only if start headroom is already insufficient; it never collects. */
    public static void check() {
        // RESERVE_BYTES is 32 MiB of headroom that must remain free at this moment.
        require(availableBytes(), RESERVE_BYTES);
    }

    /**
     * Admits one eagerly parsed input unit only when the heap capacity can
     * contain the reserve plus six times the payload size. This is a refusal
     * decision, not an automatic heap change.
     */
    public static void beforeMappingParse(long payloadBytes) {
        long capacity = Runtime.getRuntime().maxMemory();
        // A 100 MiB payload needs a maximum heap of at least 32 + 600 = 632 MiB. A payload large
        // enough to overflow throws ArithmeticException.
        long minimumCapacity = Math.addExact(
                RESERVE_BYTES, Math.multiplyExact(payloadBytes, 6L));
        if (capacity < minimumCapacity) {
            throw new OperationStoppedException(
                    OperationStoppedException.Code.MEMORY_PRESSURE,
                    "JVM heap capacity below full-data admission policy: "
                            + "maxHeapBytes=" + capacity
                            + ", required=" + minimumCapacity
                            + ". Use a separately configured development CLI or "
                            + "included finite data; no automatic heap change.");
        }
        // The capacity test looks only at maxMemory, so current headroom is checked separately.
        check();
    }

    static void require(long available, long required) {
        if (available < required) {
            throw new OperationStoppedException(
                    OperationStoppedException.Code.MEMORY_PRESSURE,
                    "Insufficient shared JVM heap headroom: available="
                            + available + ", required=" + required
                            + ". No automatic GC, heap change, download or retry; "
                            + "retry after memory is available.");
        }
    }
}
