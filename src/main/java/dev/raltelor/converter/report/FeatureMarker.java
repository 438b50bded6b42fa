/*
 * Records one feature found by static analysis, with an occurrence count and a sorted,
 * deduplicated evidence sample capped at sixteen items.
 */
package dev.raltelor.converter.report;

import java.util.List;
import java.util.Objects;

/** A deterministic static feature-evidence entry. */
public record FeatureMarker(
    String id,
    long occurrenceCount,
    List<String> evidence,
    boolean evidenceTruncated) {
  public static final int EVIDENCE_LIMIT = 16;

  public FeatureMarker {
    Objects.requireNonNull(id, "id");
    if (id.isBlank()) throw new IllegalArgumentException("id must not be blank");
    Objects.requireNonNull(evidence, "evidence");
    // This is checked against the raw list, duplicates included, so three supplied items need a
    // count of at least three, and an empty list still needs a count of one.
    if (occurrenceCount < Math.max(1, evidence.size()))
      throw new IllegalArgumentException(
          "occurrenceCount must cover at least one occurrence and every supplied evidence item");
    List<String> sortedEvidence =
        evidence.stream()
            .map(value -> Objects.requireNonNull(value, "evidence must not contain null"))
            .distinct()
            .sorted()
            .toList();
    // Twenty distinct items keep the sixteen smallest in sort order and force the truncation flag
    // on; otherwise the caller's flag is kept.
    if (sortedEvidence.size() > EVIDENCE_LIMIT) {
      evidenceTruncated = true;
      sortedEvidence = sortedEvidence.subList(0, EVIDENCE_LIMIT);
    }
    evidence = List.copyOf(sortedEvidence);
  }

  /** For values where every supplied item is an observed occurrence. */
  public FeatureMarker(String id, List<String> evidence) {
    this(id, inferredOccurrenceCount(evidence), evidence, false);
  }

  private static long inferredOccurrenceCount(List<String> evidence) {
    Objects.requireNonNull(evidence, "evidence");
    return Math.max(1, evidence.size());
  }
}
