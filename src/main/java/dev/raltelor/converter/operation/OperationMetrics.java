/*
 * Snapshot of one operation's byte counters and heap samples, exported as a flat key-value tree.
 */
package dev.raltelor.converter.operation;

import java.util.Map;

/** Per-job evidence. Heap samples are observed, not hard limits. */
public record OperationMetrics(
        long largestInputBytes, long inflatedWorkBytes, long capturedWorkBytes,
        long peakObservedSharedHeapUsedBytes, long heapSamples) {

    public Map<String, Object> toTree() {
        // The two false flags record that heap figures are observations of the whole shared JVM
        // and are never enforced per job. Map.of gives no fixed key order.
        return Map.of(
                "schemaVersion", 1,
                "largestInputBytes", largestInputBytes,
                "inflatedWorkBytes", inflatedWorkBytes,
                "capturedWorkBytes", capturedWorkBytes,
                "peakObservedSharedHeapUsedBytes", peakObservedSharedHeapUsedBytes,
                "heapSamples", heapSamples,
                "hardHeapLimit", false,
                "sharedHeapAttributionToThisJobOnly", false);
    }
}
