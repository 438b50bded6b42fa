/*
 * Immutable per-category definition and reference tallies, with lookups that treat absent
 * categories as empty and totals summed with overflow checks. Summaries from many class files are
 * combined through an Accumulator, which adds the counts exactly and unions the samples under the
 * same retained-type limit. merge() is a one-shot wrapper that feeds a whole collection through a
 * fresh accumulator and snapshots it.
 */
package dev.raltelor.converter.namespace;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Aggregate class-file provenance facts. Collections are immutable, sorted and
 * independent of archive traversal order. Accumulators are caller-owned.
 */
public record NamespaceSummary(
        Map<NamespaceCategory, NamespaceUsage> definitions,
        Map<NamespaceCategory, NamespaceUsage> references) {

    /**
     * With no categories, every lookup returns NamespaceUsage.EMPTY and both totals are zero.
     */
    public static final NamespaceSummary EMPTY =
            new NamespaceSummary(Map.of(), Map.of());

    public NamespaceSummary {
        // Copying into an EnumMap makes iteration follow the enum's declaration order whatever the
        // caller's map order was, and the unmodifiable wrapper blocks later changes.
        definitions = immutableSortedCopy(definitions, "definitions");
        references = immutableSortedCopy(references, "references");
    }

    /**
     * A category that was never recorded yields NamespaceUsage.EMPTY instead of null.
     */
    public NamespaceUsage definition(NamespaceCategory category) {
        return definitions.getOrDefault(category, NamespaceUsage.EMPTY);
    }

    public NamespaceUsage reference(NamespaceCategory category) {
        return references.getOrDefault(category, NamespaceUsage.EMPTY);
    }

    public long definitionOccurrences() {
        return totalOccurrences(definitions);
    }

    public long referenceOccurrences() {
        return totalOccurrences(references);
    }

    /** Convenience merge for a complete list of summaries. */
    public static NamespaceSummary merge(Collection<NamespaceSummary> summaries) {
        Objects.requireNonNull(summaries, "summaries");
        Accumulator accumulator = accumulator();
        for (NamespaceSummary summary : summaries) {
            // A null element aborts the whole merge, and the partial accumulator is discarded.
            accumulator.accept(Objects.requireNonNull(
                    summary, "summaries must not contain null"));
        }
        return accumulator.snapshot();
    }

    /** Opens a caller-owned merge accumulation phase. */
    public static Accumulator accumulator() {
        return new Accumulator();
    }

    /**
     * addExact throws ArithmeticException rather than returning a wrapped total.
     */
    private static long totalOccurrences(Map<NamespaceCategory, NamespaceUsage> usages) {
        long total = 0L;
        for (NamespaceUsage usage : usages.values()) {
            total = Math.addExact(total, usage.occurrences());
        }
        return total;
    }

    private static Map<NamespaceCategory, NamespaceUsage> immutableSortedCopy(
            Map<NamespaceCategory, NamespaceUsage> source, String name) {
        Objects.requireNonNull(source, name);
        EnumMap<NamespaceCategory, NamespaceUsage> copy =
                new EnumMap<>(NamespaceCategory.class);
        // The error message names the map, for example definitions category, to show which
        // argument held the null.
        source.forEach((category, usage) -> copy.put(
                Objects.requireNonNull(category, name + " category"),
                Objects.requireNonNull(usage, name + " usage")));
        return Collections.unmodifiableMap(copy);
    }

    private static void mergeInto(
            Map<NamespaceCategory, MutableUsage> target,
            Map<NamespaceCategory, NamespaceUsage> source) {
        // A category missing from the target starts from zero, so merging into an empty
        // accumulator reproduces the source's counts.
        source.forEach((category, usage) -> target.computeIfAbsent(
                category, ignored -> new MutableUsage()).merge(usage));
    }

    private static Map<NamespaceCategory, NamespaceUsage> freeze(
            Map<NamespaceCategory, MutableUsage> source) {
        EnumMap<NamespaceCategory, NamespaceUsage> result =
                new EnumMap<>(NamespaceCategory.class);
        source.forEach((category, usage) -> result.put(category, usage.freeze()));
        return result;
    }

    /** Mutable single-owner merge accumulator with retained occurrence counts. */
    public static final class Accumulator {
        private final Map<NamespaceCategory, MutableUsage> definitions =
                new EnumMap<>(NamespaceCategory.class);
        private final Map<NamespaceCategory, MutableUsage> references =
                new EnumMap<>(NamespaceCategory.class);

        private Accumulator() {
        }

        public void accept(NamespaceSummary summary) {
            Objects.requireNonNull(summary, "summary");
            mergeInto(definitions, summary.definitions);
            mergeInto(references, summary.references);
        }

        public NamespaceSummary snapshot() {
            return new NamespaceSummary(freeze(definitions), freeze(references));
        }
    }

    private static final class MutableUsage {
        private long occurrences;
        private final TreeSet<String> types = new TreeSet<>();
        private boolean truncated;

        private void merge(NamespaceUsage usage) {
            // Counts add even when the same names appear in both inputs, so summaries with 5 and 7
            // occurrences give 12.
            occurrences = Math.addExact(occurrences, usage.occurrences());
            // Once any input was truncated, the merged result stays truncated.
            truncated |= usage.truncated();
            for (String type : usage.types()) {
                // A name already present does not grow the set, so nothing is dropped. Two
                // disjoint full samples of 128 leave the 128 smallest of the 256 and set
                // truncated.
                types.add(type);
                if (types.size() > NamespaceUsage.RETAINED_TYPE_LIMIT) {
                    types.pollLast();
                    truncated = true;
                }
            }
        }

        private NamespaceUsage freeze() {
            return new NamespaceUsage(occurrences, types, truncated);
        }
    }
}
