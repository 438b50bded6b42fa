/*
 * Holds immutable archive-wide bytecode totals, and its constructor rejects totals that disagree
 * with each other. classCount must equal both the sum of the major-version histogram and the
 * reference inventory's definition count, and previewClassCount cannot exceed it. The shorter
 * constructor supplies an empty reference inventory for callers that have no reference data.
 */
package dev.raltelor.converter.bytecode;

import dev.raltelor.converter.namespace.NamespaceSummary;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public record BytecodeScanAggregate(
        long classCount,
        long previewClassCount,
        Map<Integer, Long> classMajorVersions,
        BytecodeFeatureCounts features,
        NamespaceSummary namespaces,
        ArchiveReferenceInventory referenceInventory
) {
    public BytecodeScanAggregate(
            long classCount,
            long previewClassCount,
            Map<Integer, Long> classMajorVersions,
            BytecodeFeatureCounts features,
            NamespaceSummary namespaces
    ) {
        // The definition index is given classCount as its count, with no names, and both flags are
        // set exactly when classCount is non-zero. The count is chosen to meet the
        // definitions().occurrences() check in the canonical constructor.
        this(
                classCount,
                previewClassCount,
                classMajorVersions,
                features,
                namespaces,
                new ArchiveReferenceInventory(
                        BytecodeReferenceInventory.EMPTY,
                        new BytecodeDefinitionIndex(
                                classCount,
                                Set.of(),
                                classCount != 0),
                        List.of(),
                        classCount != 0));
    }

    public BytecodeScanAggregate {
        // Preview classes are a subset of all classes, so 3 preview out of 2 classes is rejected.
        if (classCount < 0 || previewClassCount < 0 || previewClassCount > classCount) {
            throw new IllegalArgumentException("class counts are inconsistent");
        }
        classMajorVersions = immutableVersionMap(classMajorVersions);
        Objects.requireNonNull(features, "features");
        Objects.requireNonNull(namespaces, "namespaces");
        Objects.requireNonNull(referenceInventory, "referenceInventory");

        // For example, {52: 4, 61: 1} must come with classCount 5, and addExact turns an overflow
        // into an ArithmeticException.
        long versionCount = 0;
        for (long count : classMajorVersions.values()) {
            versionCount = Math.addExact(versionCount, count);
        }
        if (versionCount != classCount) {
            throw new IllegalArgumentException("classMajorVersions must account for every readable class");
        }
        if (referenceInventory.definitions().occurrences() != classCount) {
            throw new IllegalArgumentException(
                    "referenceInventory definitions must account for every readable class");
        }
    }

    /**
     * A fresh accumulator snapshot gives zero counts, EMPTY-style features and empty summaries
     * that pass every check above.
     */
    public static BytecodeScanAggregate empty() {
        return new BytecodeScanAccumulator().snapshot();
    }

    private static Map<Integer, Long> immutableVersionMap(Map<Integer, Long> source) {
        Objects.requireNonNull(source, "classMajorVersions");
        TreeMap<Integer, Long> copy = new TreeMap<>();
        source.forEach((version, count) -> {
            // Class-file major versions are stored as unsigned 16-bit values, hence the range 0 to
            // 0xffff.
            if (version == null || version < 0 || version > 0xffff) {
                throw new IllegalArgumentException("classMajorVersions contains an invalid version");
            }
            if (count == null || count < 0) {
                throw new IllegalArgumentException("classMajorVersions contains an invalid count");
            }
            // Unlike per-kind reference counts, zero counts are kept here and still add nothing to
            // the total.
            copy.put(version, count);
        });
        return Collections.unmodifiableMap(copy);
    }
}
