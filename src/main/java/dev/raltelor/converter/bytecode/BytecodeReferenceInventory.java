/*
 * Holds a bounded, immutable summary of bytecode references: exact totals per kind, plus at most
 * 256 sorted sample references. The Accumulator counts every reference but keeps samples only
 * within two limits, and it sets truncated whenever anything was dropped, shortened or evicted.
 * Accumulators can also merge finished inventories. The record constructor validates and copies
 * its input, so a snapshot does not change when the accumulator keeps running.
 */
package dev.raltelor.converter.bytecode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public record BytecodeReferenceInventory(
        long occurrences,
        Map<BytecodeReferenceKind, Long> occurrencesByKind,
        Set<BytecodeReference> samples,
        boolean truncated
) {
    /**
     * This caps the number of distinct samples held at once.
     */
    public static final int RETAINED_REFERENCE_LIMIT = 256;
    /**
     * This caps how many non-hierarchy references, duplicates included, may try to enter the
     * samples. Later ones are only counted.
     */
    public static final int RETENTION_ATTEMPT_LIMIT = 4_096;

    public static final BytecodeReferenceInventory EMPTY =
            new BytecodeReferenceInventory(0, Map.of(), Set.of(), false);

    /**
     * The per-kind counts must add up exactly to occurrences, and there can be no fewer
     * occurrences than samples; addExact throws ArithmeticException on overflow.
     */
    public BytecodeReferenceInventory {
        if (occurrences < 0) {
            throw new IllegalArgumentException("occurrences must not be negative");
        }
        occurrencesByKind = immutableCounts(occurrencesByKind);
        samples = immutableSamples(samples);

        long kindTotal = 0;
        for (long count : occurrencesByKind.values()) {
            kindTotal = Math.addExact(kindTotal, count);
        }
        if (kindTotal != occurrences) {
            throw new IllegalArgumentException(
                    "occurrencesByKind must account for every occurrence");
        }
        if (occurrences < samples.size()) {
            throw new IllegalArgumentException(
                    "occurrences cannot be smaller than retained samples");
        }
    }

    public long occurrences(BytecodeReferenceKind kind) {
        Objects.requireNonNull(kind, "kind");
        return occurrencesByKind.getOrDefault(kind, 0L);
    }

    /**
     * Returns, in sorted order, the samples for which ownerIsDefinedBy reports false for the given
     * set of definitions.
     */
    public Set<BytecodeReference> externalSamples(Set<String> internalDefinitions) {
        Objects.requireNonNull(internalDefinitions, "internalDefinitions");
        TreeSet<BytecodeReference> external = new TreeSet<>();
        for (BytecodeReference reference : samples) {
            if (!reference.ownerIsDefinedBy(internalDefinitions)) {
                external.add(reference);
            }
        }
        return Collections.unmodifiableSet(external);
    }

    static Accumulator accumulator() {
        return new Accumulator();
    }

    private static Map<BytecodeReferenceKind, Long> immutableCounts(
            Map<BytecodeReferenceKind, Long> source
    ) {
        Objects.requireNonNull(source, "occurrencesByKind");
        EnumMap<BytecodeReferenceKind, Long> copy =
                new EnumMap<>(BytecodeReferenceKind.class);
        source.forEach((kind, count) -> {
            Objects.requireNonNull(kind, "occurrencesByKind key");
            if (count == null || count < 0) {
                throw new IllegalArgumentException("occurrencesByKind contains an invalid count");
            }
            // Zero counts are dropped, so an absent kind and a zero count compare equal, and
            // occurrences(kind) returns 0 for both.
            if (count != 0) {
                copy.put(kind, count);
            }
        });
        return Collections.unmodifiableMap(copy);
    }

    private static Set<BytecodeReference> immutableSamples(Set<BytecodeReference> source) {
        Objects.requireNonNull(source, "samples");
        if (source.size() > RETAINED_REFERENCE_LIMIT) {
            throw new IllegalArgumentException("samples exceeds the retained-reference limit");
        }
        // Copying into a TreeSet sorts the samples and drops duplicates by their natural ordering.
        TreeSet<BytecodeReference> copy = new TreeSet<>();
        for (BytecodeReference reference : source) {
            copy.add(Objects.requireNonNull(reference, "samples must not contain null"));
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Mutable and unsynchronized; use it from one thread and publish results only through
     * snapshot.
     */
    static final class Accumulator {
        private long occurrences;
        private final EnumMap<BytecodeReferenceKind, Long> occurrencesByKind =
                new EnumMap<>(BytecodeReferenceKind.class);
        private final TreeSet<BytecodeReference> samples = new TreeSet<>();
        private int retentionAttempts;
        private boolean truncated;

        void record(BytecodeReference reference) {
            Objects.requireNonNull(reference, "reference");
            occurrences = Math.addExact(occurrences, 1);
            occurrencesByKind.merge(reference.kind(), 1L, Math::addExact);
            retain(reference);
        }

        void accept(BytecodeReferenceInventory inventory) {
            Objects.requireNonNull(inventory, "inventory");
            occurrences = Math.addExact(occurrences, inventory.occurrences());
            inventory.occurrencesByKind().forEach(
                    (kind, count) -> occurrencesByKind.merge(kind, count, Math::addExact));
            // A merged inventory that was already truncated keeps the merged result truncated.
            truncated |= inventory.truncated();
            // Merged samples go through retain again, so they use up attempts and can be evicted
            // just like fresh records.
            inventory.samples().forEach(this::retain);
        }

        BytecodeReferenceInventory snapshot() {
            return new BytecodeReferenceInventory(occurrences, occurrencesByKind, samples, truncated);
        }

        private void retain(BytecodeReference reference) {
            // Superclass and interface edges skip the attempt limit, so they are still retained
            // after 4,096 other references.
            boolean hierarchy = reference.kind() == BytecodeReferenceKind.SUPERCLASS
                    || reference.kind() == BytecodeReferenceKind.INTERFACE;
            if (!hierarchy) {
                if (retentionAttempts >= RETENTION_ATTEMPT_LIMIT) {
                    truncated = true;
                    return;
                }
                retentionAttempts = Math.incrementExact(retentionAttempts);
            }

            // boundedForReport may return a shortened copy; a different instance counts as
            // truncation, which is why this compares identity.
            BytecodeReference bounded = reference.boundedForReport();
            truncated |= bounded != reference;
            // A duplicate is neither added nor allowed to cause an eviction, but a non-hierarchy
            // duplicate has already used an attempt.
            if (!samples.add(bounded)) {
                return;
            }
            // Only one element can be over the limit here, so a single removal brings the size
            // back to 256. The element removed can be the one just added.
            if (samples.size() > RETAINED_REFERENCE_LIMIT) {
                // Hierarchy edges are kept longest; among the weakest samples,
                // the largest one is evicted.
                samples.remove(evictionCandidate());
                truncated = true;
            }
        }

        private BytecodeReference evictionCandidate() {
            int lowestPriority = samples.stream()
                    .mapToInt(Accumulator::retentionPriority)
                    .min()
                    .orElseThrow();
            // descendingSet yields the greatest element first under the set's ordering. For
            // example, among 256 FIELD samples and one INTERFACE sample, the greatest FIELD sample
            // goes.
            return samples.descendingSet().stream()
                    .filter(reference -> retentionPriority(reference) == lowestPriority)
                    .findFirst()
                    .orElseThrow();
        }

        private static int retentionPriority(BytecodeReference reference) {
            return switch (reference.kind()) {
                case SUPERCLASS -> 2;
                case INTERFACE -> 1;
                case FIELD, METHOD, TYPE -> 0;
            };
        }
    }
}
