/*
 * Folds per-class scan results into totals for a whole archive, then freezes them as a
 * BytecodeScanAggregate. Each accept adds one class to every tally together: class count, preview
 * count, major-version histogram, feature counts, namespaces and references. The aggregate's
 * constructor checks that the class count matches both the version histogram and the reference
 * inventory's definition count, so these tallies have to stay in step.
 */
package dev.raltelor.converter.bytecode;

import dev.raltelor.converter.namespace.NamespaceSummary;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class BytecodeScanAccumulator {
    private long classCount;
    private long previewClassCount;
    private final Map<Integer, Long> classMajorVersions = new TreeMap<>();
    private BytecodeFeatureCounts features = BytecodeFeatureCounts.EMPTY;
    private final NamespaceSummary.Accumulator namespaces = NamespaceSummary.accumulator();
    private final ArchiveReferenceInventory.Accumulator referenceInventory =
            ArchiveReferenceInventory.accumulator();

    /**
     * Each scan counts as exactly one class. A version tally of {61: 2, 65: 1} means three classes
     * were accepted.
     */
    public void accept(ClassBytecodeScan scan) {
        Objects.requireNonNull(scan, "scan");
        classCount = Math.addExact(classCount, 1);
        if (scan.preview()) {
            previewClassCount = Math.addExact(previewClassCount, 1);
        }
        classMajorVersions.merge(scan.majorVersion(), 1L, Math::addExact);
        features = features.plus(scan.features());
        namespaces.accept(scan.namespaces());
        referenceInventory.accept(scan);
    }

    /**
     * BytecodeScanAggregate copies the version map, so later accepts do not change a returned
     * snapshot.
     */
    public BytecodeScanAggregate snapshot() {
        return new BytecodeScanAggregate(
                classCount,
                previewClassCount,
                classMajorVersions,
                features,
                namespaces.snapshot(),
                referenceInventory.snapshot());
    }
}
