/*
 * Validates a namespace count with its sample names: samples are checked for null and blank,
 * de-duplicated and sorted through a TreeSet, then frozen with List.copyOf.
 */
package dev.raltelor.converter.content;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/** Bounded, sorted summary of resource or data-pack namespaces. */
public record ContentNamespaceSummary(
    long namespaceCount, List<String> samples, boolean samplesTruncated) {
  /**
   * Used by ContentInventory.empty for both asset and data namespaces.
   */
  public static final ContentNamespaceSummary EMPTY =
      new ContentNamespaceSummary(0L, List.of(), false);

  public ContentNamespaceSummary {
    if (namespaceCount < 0L) {
      throw new IllegalArgumentException("namespaceCount must not be negative");
    }
    Objects.requireNonNull(samples, "samples");
    var sorted = new java.util.TreeSet<String>();
    for (String namespace : samples) {
      var safeNamespace = Objects.requireNonNull(namespace, "samples must not contain null");
      if (safeNamespace.isBlank()) {
        throw new IllegalArgumentException("samples must not contain blank namespaces");
      }
      sorted.add(safeNamespace);
    }
    samples = List.copyOf(sorted);
    // Duplicates collapse before this check, so samples a, a with count 1 pass.
    if (samples.size() > namespaceCount) {
      throw new IllegalArgumentException("sample count must not exceed namespaceCount");
    }
    // Count 5 with samples b, a gives samples a, b and truncated true even if false was passed.
    samplesTruncated = samplesTruncated || namespaceCount > samples.size();
  }
}
