/*
 * Validates and normalizes the static-analysis summary of one legacy mod into a size-bounded
 * record with its lists in sorted order. The compact constructor replaces blank ids with UNKNOWN
 * and limits detected versions to small allowlists. It sorts the dependency, artifact, feature and
 * package lists. It rejects negative class counts, risk scores outside 0 to 100, and samples over
 * the package and content limits. empty() builds the all-unknown record, which must pass these
 * same checks.
 */
package dev.raltelor.converter.report;

import dev.raltelor.converter.bytecode.ArchiveReferenceInventory;
import dev.raltelor.converter.content.ContentInventory;

import java.util.List;
import java.util.Objects;

/** Bounded, deterministic summary of static legacy-mod evidence. */
public record LegacyAnalysisSummary(
    String modId,
    String modVersion,
    String detectedMinecraftVersion,
    String detectedForgeVersion,
    int classCount,
    ReferenceSummary minecraftReferences,
    ReferenceSummary forgeReferences,
    List<ThirdPartyDependency> thirdPartyDependencies,
    boolean thirdPartyDependenciesTruncated,
    List<StaticArtifact> mixins,
    List<StaticArtifact> accessTransformers,
    List<StaticArtifact> coremods,
    List<UnsupportedFeature> unsupportedFeatures,
    int riskScore,
    Complexity complexity,
    List<String> packagesUsed,
    boolean packagesUsedTruncated,
    ArchiveReferenceInventory classReferences,
    ContentInventory content,
    ManifestSummary manifest) {
  public static final int PACKAGE_LIMIT = 256;
  public static final int CONTENT_SAMPLE_LIMIT = 16;
  /**
   * Only these values are accepted for the detected Minecraft version; a caller that detects any
   * other version must pass UNKNOWN or null.
   */
  private static final java.util.Set<String> MINECRAFT_VERSIONS =
      java.util.Set.of("1.16.5", "UNKNOWN");
  private static final java.util.Set<String> FORGE_VERSIONS =
      java.util.Set.of("36.x", "UNKNOWN");

  public LegacyAnalysisSummary {
    modId = nonBlankOrUnknown(modId);
    modVersion = nonBlankOrUnknown(modVersion);
    // Unlike modId, a null version becomes UNKNOWN, but a blank one is rejected because a blank
    // string is not in the allowed set.
    detectedMinecraftVersion =
        knownVersion(detectedMinecraftVersion, MINECRAFT_VERSIONS, "detectedMinecraftVersion");
    detectedForgeVersion = knownVersion(detectedForgeVersion, FORGE_VERSIONS, "detectedForgeVersion");
    if (classCount < 0) throw new IllegalArgumentException("classCount must not be negative");
    Objects.requireNonNull(minecraftReferences, "minecraftReferences");
    Objects.requireNonNull(forgeReferences, "forgeReferences");
    Objects.requireNonNull(thirdPartyDependencies, "thirdPartyDependencies");
    // Sort keys cannot be null, because ThirdPartyDependency requires a non-blank identifier and
    // source and stores a null range as empty. Duplicates are kept, and entries equal on all three
    // keys keep their input order.
    thirdPartyDependencies =
        thirdPartyDependencies.stream()
            .map(
                value ->
                    Objects.requireNonNull(value, "thirdPartyDependencies must not contain null"))
            .sorted(
                java.util.Comparator.comparing(ThirdPartyDependency::source)
                    .thenComparing(ThirdPartyDependency::identifier)
                    .thenComparing(ThirdPartyDependency::versionRange))
            .toList();
    mixins = sortedArtifacts(mixins, "mixins");
    accessTransformers = sortedArtifacts(accessTransformers, "accessTransformers");
    coremods = sortedArtifacts(coremods, "coremods");
    Objects.requireNonNull(unsupportedFeatures, "unsupportedFeatures");
    unsupportedFeatures =
        unsupportedFeatures.stream()
            .map(value -> Objects.requireNonNull(value, "unsupportedFeatures must not contain null"))
            .sorted(java.util.Comparator.comparing(UnsupportedFeature::id))
            .toList();
    // The bounds are inclusive, so 0 and 100 are both valid.
    if (riskScore < 0 || riskScore > 100)
      throw new IllegalArgumentException("riskScore must be 0..100");
    complexity = Objects.requireNonNull(complexity, "complexity");
    Objects.requireNonNull(packagesUsed, "packagesUsed");
    // Duplicates are removed before the limit is checked, so 300 entries with only 200 distinct
    // names pass.
    packagesUsed =
        packagesUsed.stream()
            .map(value -> requireNonBlank(value, "packagesUsed must not contain blank values"))
            .distinct()
            .sorted()
            .toList();
    if (packagesUsed.size() > PACKAGE_LIMIT)
      throw new IllegalArgumentException("packagesUsed sample limit exceeded");
    Objects.requireNonNull(classReferences, "classReferences");
    Objects.requireNonNull(content, "content");
    // Only the sample sizes in content are checked; the inventory itself is stored as given.
    validateContentSamples(content);
    Objects.requireNonNull(manifest, "manifest");
  }

  /**
   * Passes UNKNOWN for both versions, a value that both allowlists accept; an empty string here
   * would fail the constructor.
   */
  public static LegacyAnalysisSummary empty() {
    return new LegacyAnalysisSummary(
        "UNKNOWN",
        "UNKNOWN",
        "UNKNOWN",
        "UNKNOWN",
        0,
        ReferenceSummary.EMPTY,
        ReferenceSummary.EMPTY,
        List.of(),
        false,
        List.of(),
        List.of(),
        List.of(),
        List.of(),
        0,
        Complexity.SIMPLE,
        List.of(),
        false,
        ArchiveReferenceInventory.EMPTY,
        dev.raltelor.converter.content.ContentInventory.empty(),
        ManifestSummary.ABSENT);
  }

  /**
   * Orders artifacts by path only, which StaticArtifact guarantees is non-blank; artifacts that
   * share a path keep their input order.
   */
  private static List<StaticArtifact> sortedArtifacts(List<StaticArtifact> values, String name) {
    Objects.requireNonNull(values, name);
    return values.stream()
        .map(value -> Objects.requireNonNull(value, name + " must not contain null"))
        .sorted(java.util.Comparator.comparing(StaticArtifact::path))
        .toList();
  }

  /**
   * Null, empty and whitespace-only text all become UNKNOWN; other values are kept untrimmed.
   */
  private static String nonBlankOrUnknown(String value) {
    return value == null || value.isBlank() ? "UNKNOWN" : value;
  }

  private static String knownVersion(
    String value, java.util.Set<String> allowed, String name) {
    String normalized = Objects.requireNonNullElse(value, "UNKNOWN");
    if (!allowed.contains(normalized))
      throw new IllegalArgumentException(name + " has an unsupported report value: " + normalized);
    return normalized;
  }

  private static String requireNonBlank(String value, String message) {
    if (value == null || value.isBlank()) throw new IllegalArgumentException(message);
    return value;
  }

  /**
   * Checks the asset and data namespace samples and each category's samples against the
   * sixteen-entry limit, and throws on the first one that exceeds it.
   */
  private static void validateContentSamples(
      dev.raltelor.converter.content.ContentInventory inventory) {
    validateContentNamespace(inventory.assetNamespaces(), "assetNamespaces");
    validateContentNamespace(inventory.dataNamespaces(), "dataNamespaces");
    for (dev.raltelor.converter.content.ContentCategorySummary category :
        inventory.categories().values()) {
      if (category.samples().size() > CONTENT_SAMPLE_LIMIT)
        throw new IllegalArgumentException("content category sample limit exceeded");
    }
  }

  private static void validateContentNamespace(
      dev.raltelor.converter.content.ContentNamespaceSummary summary, String name) {
    if (summary.samples().size() > CONTENT_SAMPLE_LIMIT)
      throw new IllegalArgumentException(name + " sample limit exceeded");
  }
}
