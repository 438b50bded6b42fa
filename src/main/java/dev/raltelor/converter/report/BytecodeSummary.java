/*
 * Class-file statistics: counts of classes, unreadable classes, preview classes and native
 * methods, plus a per-major-version class tally and namespace usage. The constructor rejects
 * negative counts and nulls. It stores an unmodifiable version map sorted by major version and a
 * namespace list sorted by name.
 */
package dev.raltelor.converter.report;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public record BytecodeSummary(
    int classCount,
    int unreadableClassCount,
    int previewClassCount,
    int nativeMethodCount,
    SortedMap<Integer, Integer> classMajorVersions,
    List<NamespaceUsage> namespaces) {
  public BytecodeSummary {
    if (classCount < 0
        || unreadableClassCount < 0
        || previewClassCount < 0
        || nativeMethodCount < 0) {
      throw new IllegalArgumentException("Bytecode counts must not be negative");
    }
    Objects.requireNonNull(classMajorVersions, "classMajorVersions");
    var checkedVersions = new TreeMap<Integer, Integer>();
    classMajorVersions.forEach(
        (major, count) -> {
          // Each version key must be non-negative and map to at least one class; a zero count is
          // rejected, not dropped.
          if (major == null || major < 0 || count == null || count < 1) {
            throw new IllegalArgumentException("classMajorVersions contains an invalid entry");
          }
          checkedVersions.put(major, count);
        });
    classMajorVersions = Collections.unmodifiableSortedMap(checkedVersions);
    Objects.requireNonNull(namespaces, "namespaces");
    namespaces =
        namespaces.stream()
            .map(value -> Objects.requireNonNull(value, "namespaces must not contain null"))
            .sorted(Comparator.comparing(NamespaceUsage::namespace))
            .toList();
  }

  /**
   * A summary with zero counts, an empty version map and no namespaces.
   */
  public static BytecodeSummary empty() {
    return new BytecodeSummary(0, 0, 0, 0, new TreeMap<>(), List.of());
  }
}
