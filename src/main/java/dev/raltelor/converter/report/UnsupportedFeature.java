/*
 * Names one category of unsupported or incomplete feature, with a positive count and up to sixteen
 * sorted, distinct evidence items.
 */
package dev.raltelor.converter.report;

import java.util.List;
import java.util.Objects;

/** A high-level unsupported/incomplete feature category. */
public record UnsupportedFeature(
    String id, long occurrenceCount, List<String> evidence, boolean evidenceTruncated) {
  public static final int EVIDENCE_LIMIT = 16;

  public UnsupportedFeature {
    id = Objects.requireNonNull(id, "id");
    if (id.isBlank()) throw new IllegalArgumentException("id must not be blank");
    if (occurrenceCount < 1) throw new IllegalArgumentException("occurrenceCount must be positive");
    Objects.requireNonNull(evidence, "evidence");
    // Unlike FeatureMarker, oversized evidence is rejected rather than cut down, and the limit
    // applies before duplicates are removed.
    if (evidence.size() > EVIDENCE_LIMIT)
      throw new IllegalArgumentException("evidence sample limit exceeded");
    evidence =
        evidence.stream()
            .map(value -> Objects.requireNonNull(value, "evidence must not contain null"))
            .distinct()
            .sorted()
            .toList();
    // This is checked after deduplication, so a count of 2 with [x, x, y] passes.
    if (evidence.size() > occurrenceCount)
      throw new IllegalArgumentException("evidence cannot exceed occurrences");
  }
}
