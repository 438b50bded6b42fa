/*
 * Derives feature markers for an archive from its special entries, its signed and multi-release
 * flags, and the native-method count in its bytecode. detect gathers evidence strings per marker
 * id, and archiveMarkerCounts turns the archive's per-kind tallies into counts under the same ids.
 * The union of both key sets, in sorted id order, yields one FeatureMarker each. Its occurrence
 * count is the larger of the tally and the evidence size, and never below one.
 */
package dev.raltelor.converter.policy;

import dev.raltelor.converter.report.ArchiveSummary;
import dev.raltelor.converter.report.BytecodeSummary;
import dev.raltelor.converter.report.FeatureMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class FeatureMarkerDetector {
  public List<FeatureMarker> detect(final ArchiveSummary archive,
                                    final BytecodeSummary bytecode) {
    final Map<String, List<String>> markers = new TreeMap<>();
    final Map<String, Long> fileCounts = archiveMarkerCounts(archive);

    // One entry can add evidence under several ids; for example, a nested JAR under
    // meta-inf/versions/ lands in both NESTED_JAR and MULTI_RELEASE.
    for (final String entry : archive.specialEntries()) {
      final String lower = entry.toLowerCase(Locale.ROOT);
      if (isSignature(entry)) {
        add(markers, "SIGNED_JAR", entry);
      }
      // The exact, case-sensitive match comes first so the transformation-service registration is
      // not also counted as a plain service provider; the same path in another case falls through
      // to SERVICE_PROVIDER.
      if (entry.equals("META-INF/services/cpw.mods.modlauncher.api.ITransformationService")) {
        add(markers, "TRANSFORMATION_SERVICE", entry);
      } else if (lower.startsWith("meta-inf/services/")) {
        add(markers, "SERVICE_PROVIDER", entry);
      }
      if (lower.endsWith(".jar")) {
        add(markers, "NESTED_JAR", entry);
      }
      if (lower.endsWith(".dll") || lower.endsWith(".so") || lower.endsWith(".dylib")) {
        add(markers, "NATIVE_LIBRARY", entry);
      }
      if (lower.equals("module-info.class")) {
        add(markers, "MODULE_DESCRIPTOR", entry);
      }
      if (lower.startsWith("meta-inf/versions/")) {
        add(markers, "MULTI_RELEASE", entry);
      }
    }
    if (archive.signed()) {
      // Registers the id with no evidence, so the marker still appears with one occurrence.
      markers.computeIfAbsent("SIGNED_JAR", ignored -> new ArrayList<>());
    }
    if (archive.multiRelease()) {
      add(markers, "MULTI_RELEASE", "META-INF/MANIFEST.MF#Multi-Release");
    }
    if (bytecode.nativeMethodCount() > 0) {
      add(markers, "NATIVE_METHOD", "nativeMethodCount=" + bytecode.nativeMethodCount());
      // Sets occurrences to the method count: 3 native methods give one evidence string but
      // occurrences 3.
      fileCounts.put("NATIVE_METHOD", (long) bytecode.nativeMethodCount());
    }

    final Set<String> ids = new TreeSet<>(markers.keySet());
    ids.addAll(fileCounts.keySet());
    return ids.stream().map(id -> {
      final List<String> evidence = markers.getOrDefault(id, List.of());
      // A tally of 5 with two evidence strings yields 5, and no tally with no evidence yields 1.
      final long occurrences = Math.max(fileCounts.getOrDefault(id, 0L),
                                        Math.max(1, evidence.size()));
      // The last argument is true whenever occurrences exceed the distinct evidence strings, as
      // with a signed flag alone (1 > 0) or three native methods (3 > 1).
      return new FeatureMarker(id, occurrences, evidence,
                               occurrences > evidence.stream().distinct().count());
    }).toList();
  }

  /**
   * Kinds without a case are dropped; merging with addExact throws ArithmeticException rather than
   * wrapping if a sum overflows a long.
   */
  private static Map<String, Long> archiveMarkerCounts(final ArchiveSummary archive) {
    final Map<String, Long> counts = new TreeMap<>();
    archive.specialEntryCounts().forEach((kind, count) -> {
      final String markerId = switch (kind) {
          case "SIGNATURE" -> "SIGNED_JAR";
          case "TRANSFORMATION_SERVICE" -> "TRANSFORMATION_SERVICE";
          case "SERVICE_PROVIDER" -> "SERVICE_PROVIDER";
          case "NESTED_JAR" -> "NESTED_JAR";
          case "NATIVE_LIBRARY" -> "NATIVE_LIBRARY";
          case "MODULE_DESCRIPTOR" -> "MODULE_DESCRIPTOR";
          case "MULTI_RELEASE" -> "MULTI_RELEASE";
          default -> null;
        };
      if (markerId != null) {
        counts.merge(markerId, count, Math::addExact);
      }
    });
    return counts;
  }

  private static void add(final Map<String, List<String>> markers,
                          final String id,
                          final String evidence) {
    markers.computeIfAbsent(id, ignored -> new ArrayList<>()).add(evidence);
  }

  private static boolean isSignature(final String entry) {
    // Only files directly inside META-INF with a .SF, .RSA, .DSA or .EC extension match, in any
    // case, so meta-inf/cert.rsa matches but META-INF/sub/CERT.RSA does not.
    return entry.toUpperCase(Locale.ROOT).matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)");
  }
}
