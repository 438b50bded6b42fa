/*
 * Counts class definitions and keeps their internal owner names, at most 65536 of them, in sorted
 * order. The accumulator counts every recorded owner, duplicates included. snapshot copies its
 * state into the immutable record, whose constructor checks that the count and the names agree.
 */
package dev.raltelor.converter.bytecode;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Occurrence count and bounded sorted set of internal definition owners. */
public record BytecodeDefinitionIndex(
        long occurrences,
        Set<String> owners,
        boolean truncated
) {
    public static final int RETAINED_OWNER_LIMIT = 65536;
    public static final BytecodeDefinitionIndex EMPTY = new BytecodeDefinitionIndex(
            0L, Set.of(), false);

    public BytecodeDefinitionIndex {
        if (occurrences < 0) {
            throw new IllegalArgumentException("occurrences must not be negative");
        }
        Objects.requireNonNull(owners, "owners");
        if (owners.size() > RETAINED_OWNER_LIMIT) {
            throw new IllegalArgumentException("owners exceeds the retained-owner limit");
        }
        var copy = new TreeSet<String>();
        for (String owner : owners) {
            if (owner == null || owner.isBlank()) {
                throw new IllegalArgumentException("owners must not contain blank names");
            }
            copy.add(owner);
        }
        // Each distinct owner was recorded at least once, so the total can never fall below the
        // owner count; e.g. recording one owner twice gives occurrences 2 with a single owner.
        if (occurrences < copy.size()) {
            throw new IllegalArgumentException("occurrences cannot be smaller than distinct owners");
        }
        owners = Collections.unmodifiableSet(copy);
    }

    public boolean complete() {
        return !truncated;
    }

    static Accumulator accumulator() {
        return new Accumulator();
    }

    static final class Accumulator {
        private long occurrences;
        private final TreeSet<String> owners = new TreeSet<>();
        private boolean truncated;

        void record(String owner) {
            if (owner == null || owner.isBlank()) {
                throw new IllegalArgumentException("owner must not be blank");
            }
            // The occurrence count keeps growing after truncation, so it reflects every
            // definition, not just the retained names.
            occurrences = Math.addExact(occurrences, 1L);
            if (!owners.add(owner)) {
                return;
            }
            // Past the cap, the lexicographically largest name is removed, so the set keeps the
            // smallest names and truncated stays true from then on.
            if (owners.size() > RETAINED_OWNER_LIMIT) {
                owners.pollLast();
                truncated = true;
            }
        }

        BytecodeDefinitionIndex snapshot() {
            return new BytecodeDefinitionIndex(occurrences, owners, truncated);
        }
    }
}
