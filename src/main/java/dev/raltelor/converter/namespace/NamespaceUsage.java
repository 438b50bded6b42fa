package dev.raltelor.converter.namespace;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provenance for one namespace. {@code occurrences} is an exact count;
 * {@code types} is the lexicographically smallest retained sample, whose count
 * must never exceed the limit.
 */
public record NamespaceUsage(long occurrences, Set<String> types, boolean truncated) {

    public static final int RETAINED_TYPE_LIMIT = 128;

    public static final NamespaceUsage EMPTY =
            new NamespaceUsage(0L, Set.of(), false);

    public NamespaceUsage {
        if (occurrences < 0L) {
            throw new IllegalArgumentException("occurrences must not be negative");
        }
        Objects.requireNonNull(types, "types");
        // Checked on the incoming set before copying, so an oversized sample is rejected rather
        // than trimmed.
        if (types.size() > RETAINED_TYPE_LIMIT) {
            throw new IllegalArgumentException("types exceeds the retained-sample limit");
        }
        TreeSet<String> sortedTypes = new TreeSet<>();
        for (String type : types) {
            // Names are not trimmed here, so null, empty and whitespace-only entries are all
            // rejected.
            if (type == null || type.isBlank()) {
                throw new IllegalArgumentException("types must not contain blank names");
            }
            sortedTypes.add(type);
        }
        // The distinct type count is only a lower bound for the occurrences.
        if (occurrences < sortedTypes.size()) {
            throw new IllegalArgumentException(
                    "occurrences cannot be smaller than the distinct type count");
        }
        // Keeps a private sorted copy, so changes to the caller's set are not seen.
        types = Collections.unmodifiableSet(sortedTypes);
    }

    public int retainedTypeCount() {
        return types.size();
    }

    public List<String> samples() {
        // Returned in ascending lexicographic order.
        return List.copyOf(types);
    }
}
