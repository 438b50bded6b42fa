/*
 * Counts definitions and references for one of eight fixed package namespaces, with up to twelve
 * sorted, deduplicated samples of each.
 */
package dev.raltelor.converter.report;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Aggregate per-namespace definition/use counts. */
public record NamespaceUsage(
    String namespace,
    long definitionCount,
    long referenceCount,
    List<String> definitionSamples,
    List<String> referenceSamples,
    boolean definitionSamplesTruncated,
    boolean referenceSamplesTruncated) {
  public static final int SAMPLE_LIMIT = 12;
  public static final Set<String> NAMESPACES =
      Set.of(
          "JAVA",
          "JAVAX",
          "MINECRAFT",
          "MINECRAFT_CLIENT",
          "FORGE",
          "MODLAUNCHER",
          "MIXIN",
          "OTHER");

  public NamespaceUsage {
    namespace = Objects.requireNonNull(namespace, "namespace");
    // Names are matched exactly, so a lowercase java is rejected.
    if (!NAMESPACES.contains(namespace))
      throw new IllegalArgumentException("unknown namespace: " + namespace);
    // Zero is allowed, but then the matching sample list must end up empty.
    if (definitionCount < 0 || referenceCount < 0)
      throw new IllegalArgumentException("Namespace counts must not be negative");
    Objects.requireNonNull(definitionSamples, "definitionSamples");
    Objects.requireNonNull(referenceSamples, "referenceSamples");
    // The limit is checked on the raw lists before duplicates are removed, so thirteen entries
    // fail even if only two of them are distinct.
    if (definitionSamples.size() > SAMPLE_LIMIT || referenceSamples.size() > SAMPLE_LIMIT)
      throw new IllegalArgumentException("Namespace sample limit exceeded");
    definitionSamples =
        definitionSamples.stream()
            .map(value -> Objects.requireNonNull(value, "definitionSamples must not contain null"))
            .distinct()
            .sorted()
            .toList();
    referenceSamples =
        referenceSamples.stream()
            .map(value -> Objects.requireNonNull(value, "referenceSamples must not contain null"))
            .distinct()
            .sorted()
            .toList();
    // This is checked after deduplication: definitionCount 2 with samples [b, a, a] passes because
    // [a, b] has two entries, while a count of 1 would fail.
    if (definitionCount < definitionSamples.size() || referenceCount < referenceSamples.size())
      throw new IllegalArgumentException("Namespace samples cannot exceed their occurrence counts");
  }
}
