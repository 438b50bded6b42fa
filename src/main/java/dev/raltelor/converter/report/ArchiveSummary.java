/*
 * Archive-level statistics checked as a whole when a summary is built: entry and byte totals,
 * signing and multi-release flags, a capped sample of special entry names, and counts per special
 * kind. The canonical constructor normalises the sample list and the kind map. As a result, every
 * instance holds distinct, sorted samples that never exceed their total, and a truncation flag
 * consistent with those counts.
 */
package dev.raltelor.converter.report;

import dev.raltelor.converter.archive.ArchivePolicy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public record ArchiveSummary(
    int entryCount,
    long totalUncompressedBytes,
    boolean signed,
    boolean multiRelease,
    int specialEntryCount,
    boolean specialEntriesTruncated,
    List<String> specialEntries,
    Map<String, Long> specialEntryCounts) {

  /**
   * Only these kind names may key specialEntryCounts; any other name makes construction fail.
   */
  private static final Set<String> SPECIAL_ENTRY_KINDS = Set.of(
      "SIGNATURE",
      "ACCESS_TRANSFORMER",
      "COREMOD",
      "TRANSFORMATION_SERVICE",
      "SERVICE_PROVIDER",
      "MIXIN_CONFIGURATION",
      "NESTED_JAR",
      "NATIVE_LIBRARY",
      "MODULE_DESCRIPTOR",
      "MULTI_RELEASE");
  /**
   * Builds a summary without per-kind counts by passing an empty map to the canonical constructor.
   */
  public ArchiveSummary(
      int entryCount,
      long totalUncompressedBytes,
      boolean signed,
      boolean multiRelease,
      int specialEntryCount,
      boolean specialEntriesTruncated,
      List<String> specialEntries) {
    this(
        entryCount,
        totalUncompressedBytes,
        signed,
        multiRelease,
        specialEntryCount,
        specialEntriesTruncated,
        specialEntries,
        Map.of());
  }

  public ArchiveSummary {
    if (entryCount < 0 || totalUncompressedBytes < 0 || specialEntryCount < 0) {
      throw new IllegalArgumentException("Archive counts must not be negative");
    }
    Objects.requireNonNull(specialEntries, "specialEntries");
    // The cap is checked before duplicates are removed, so repeated names still count toward
    // ArchivePolicy.MAX_SPECIAL_ENTRY_SAMPLES.
    if (specialEntries.size() > ArchivePolicy.MAX_SPECIAL_ENTRY_SAMPLES) {
      throw new IllegalArgumentException("Special-entry sample limit exceeded");
    }
    specialEntries = specialEntries.stream().distinct().sorted().toList();
    if (specialEntries.size() > specialEntryCount) {
      throw new IllegalArgumentException("Special-entry samples cannot exceed their total count");
    }
    // The flag must be true exactly when there are fewer distinct samples than the total. For
    // example, 3 samples of 5 requires true, and 5 of 5 requires false.
    if (specialEntriesTruncated != (specialEntries.size() < specialEntryCount)) {
      throw new IllegalArgumentException("Special-entry truncation flag does not match its counts");
    }
    Objects.requireNonNull(specialEntryCounts, "specialEntryCounts");
    var counts = new TreeMap<String, Long>();
    // Each kind count must lie between 1 and specialEntryCount. The TreeMap copy orders kinds by
    // name, and an unmodifiable view of it is stored.
    specialEntryCounts.forEach((kind, count) -> {
      if (kind == null
          || !SPECIAL_ENTRY_KINDS.contains(kind)
          || count == null
          || count < 1L
          || count > specialEntryCount) {
        throw new IllegalArgumentException("Special-entry kind counts must be positive and named");
      }
      counts.put(kind, count);
    });
    specialEntryCounts = Collections.unmodifiableMap(counts);
  }
}
