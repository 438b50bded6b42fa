package dev.raltelor.converter.content;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Bounded summary of one content category.
 *
 * <p>The sample list is sorted and stable so reports do not depend on ZIP traversal order.
 * {@link #samplesTruncated()} is set whenever samples are omitted by construction or by an earlier
 * stage. Samples are JAR entry paths, not arbitrary diagnostic text.
 */
public record ContentCategorySummary(
    long entryCount, List<String> samples, boolean samplesTruncated) {
  public ContentCategorySummary {
    if (entryCount < 0L) {
      throw new IllegalArgumentException("entryCount must not be negative");
    }
    Objects.requireNonNull(samples, "samples");
    // Sorting and deduplicating make the result independent of input order. The size check runs
    // after the copy, so duplicate names count only once against entryCount.
    var sorted = new java.util.TreeSet<String>();
    for (String sample : samples) {
      var safe = Objects.requireNonNull(sample, "samples must not contain null");
      if (safe.isBlank()) {
        throw new IllegalArgumentException("samples must not contain blank names");
      }
      sorted.add(safe);
    }
    samples = List.copyOf(sorted);
    if (samples.size() > entryCount) {
      throw new IllegalArgumentException("sample count must not exceed entryCount");
    }
    // Truncation is sticky: a true flag from the caller survives. Any gap between count and
    // samples also sets it; for example, count 20 with 16 samples is truncated.
    samplesTruncated = samplesTruncated || entryCount > samples.size();
  }
}
