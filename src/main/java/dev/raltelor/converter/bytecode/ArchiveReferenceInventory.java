/*
 * Gathers per-class bytecode scans into one immutable result: merged references, an index of
 * defined class owners, and a capped, sorted list of per-class details. The Accumulator passes
 * each scan to the reference and definition accumulators and keeps its detail. snapshot then
 * builds the record, whose constructor validates and sorts again. Missing-dependency samples are
 * only reliable when both underlying sets are complete.
 */
package dev.raltelor.converter.bytecode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Merged references, defined owners, and bounded class diagnostics. */
public record ArchiveReferenceInventory(
        BytecodeReferenceInventory references,
        BytecodeDefinitionIndex definitions,
        List<ClassReferenceDetail> classDetails,
        boolean classDetailsTruncated
) {
    /**
     * Cap on retained class details; the constructor rejects a longer list instead of cutting it.
     */
    public static final int RETAINED_CLASS_DETAIL_LIMIT = 256;

    public static final ArchiveReferenceInventory EMPTY = new ArchiveReferenceInventory(
            BytecodeReferenceInventory.EMPTY,
            BytecodeDefinitionIndex.EMPTY,
            List.of(),
            false);

    public ArchiveReferenceInventory {
        Objects.requireNonNull(references, "references");
        Objects.requireNonNull(definitions, "definitions");
        Objects.requireNonNull(classDetails, "classDetails");
        if (classDetails.size() > RETAINED_CLASS_DETAIL_LIMIT) {
            throw new IllegalArgumentException("classDetails exceeds the retained-class limit");
        }
        // Copying through a TreeSet orders details by their natural order and drops any that
        // compare equal, and List.copyOf then yields an immutable list.
        var sorted = new TreeSet<ClassReferenceDetail>();
        for (ClassReferenceDetail detail : classDetails) {
            sorted.add(Objects.requireNonNull(detail, "classDetails must not contain null"));
        }
        classDetails = List.copyOf(sorted);
    }

    /**
     * Hands the defined owners to the merged references, which choose the samples relative to that
     * set.
     */
    public Set<BytecodeReference> externalSamples() {
        return references.externalSamples(definitions.owners());
    }

    public boolean definitionIndexComplete() {
        return definitions.complete();
    }

    public boolean referenceSamplesComplete() {
        return !references.truncated();
    }

    /**
     * Missing-dependency samples are authoritative only when both the
     * defined-owner index and the retained reference sample are complete.
     */
    public boolean externalSamplesComplete() {
        return definitionIndexComplete() && referenceSamplesComplete();
    }

    static Accumulator accumulator() {
        return new Accumulator();
    }

    static final class Accumulator {
        private final BytecodeReferenceInventory.Accumulator references =
                BytecodeReferenceInventory.accumulator();
        private final BytecodeDefinitionIndex.Accumulator definitions =
                BytecodeDefinitionIndex.accumulator();
        private final TreeSet<ClassReferenceDetail> classDetails = new TreeSet<>();
        private boolean classDetailsTruncated;

        void accept(ClassBytecodeScan scan) {
            Objects.requireNonNull(scan, "scan");
            references.accept(scan.references());
            definitions.record(scan.internalName());
            retain(ClassReferenceDetail.from(scan));
        }

        ArchiveReferenceInventory snapshot() {
            return new ArchiveReferenceInventory(
                    references.snapshot(),
                    definitions.snapshot(),
                    Collections.unmodifiableList(List.copyOf(classDetails)),
                    classDetailsTruncated);
        }

        /**
         * Keeps only the 256 smallest details in sort order. A duplicate is ignored without
         * setting the flag. When an addition exceeds the cap, the largest detail is dropped,
         * possibly the one just added, and truncation stays recorded from then on.
         */
        private void retain(ClassReferenceDetail detail) {
            if (!classDetails.add(detail)) {
                return;
            }
            if (classDetails.size() > RETAINED_CLASS_DETAIL_LIMIT) {
                classDetails.pollLast();
                classDetailsTruncated = true;
            }
        }
    }
}
