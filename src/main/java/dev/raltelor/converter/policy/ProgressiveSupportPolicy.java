/*
 * Turns an archive's metadata, bytecode summary and feature markers into coded findings and an
 * overall assessment. assess maps each marker through a fixed rule table, then checks for missing,
 * unreadable, too-new or preview classes, class definitions in platform-owned namespaces and
 * client-side references. It then classifies the source profile, which needs the javafml loader, a
 * loader range reaching Forge major 36, a mandatory Minecraft dependency admitting 1.16.5, and
 * class files no newer than major 52. Conversion is always reported as not implemented and
 * execution as not tested.
 */
package dev.raltelor.converter.policy;

import dev.raltelor.converter.report.AnalysisStatus;
import dev.raltelor.converter.report.Assessment;
import dev.raltelor.converter.report.BytecodeSummary;
import dev.raltelor.converter.report.ConversionStatus;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ExecutionStatus;
import dev.raltelor.converter.report.FeatureMarker;
import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.MetadataSummary;
import dev.raltelor.converter.report.Severity;
import dev.raltelor.converter.report.SourceProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ProgressiveSupportPolicy {
  /**
   * Class-file major 61 is the Java 17 format; any higher major in the summary raises LB-B003.
   */
  private static final int JAVA_17_CLASS_MAJOR = 61;

  /**
   * Keyed by marker id; assess skips any marker whose id has no entry here, and Map.ofEntries
   * yields an immutable table that rejects duplicate keys.
   */
  private static final Map<String, MarkerRule> MARKER_RULES = Map.ofEntries(
      Map.entry("SIGNED_JAR", new MarkerRule(
          "LB-F001",
          Severity.BLOCKER,
          "Signed JARs cannot be transformed without invalidating their signatures."
      )),
      Map.entry("ACCESS_TRANSFORMER", new MarkerRule(
          "LB-F002",
          Severity.BLOCKER,
          "Access transformers require explicit symbol remapping and are not supported."
      )),
      Map.entry("MIXIN_CONFIGURATION", new MarkerRule(
          "LB-F003",
          Severity.BLOCKER,
          "Mixin configurations target version-specific internals and are not supported."
      )),
      Map.entry("COREMOD", new MarkerRule(
          "LB-F004", Severity.BLOCKER, "Coremods are outside the initial compatibility subset."
      )),
      Map.entry("TRANSFORMATION_SERVICE", new MarkerRule(
          "LB-F005",
          Severity.BLOCKER,
          "ModLauncher transformation services are outside the initial subset."
      )),
      Map.entry("NATIVE_LIBRARY", new MarkerRule(
          "LB-F006", Severity.BLOCKER, "Bundled native libraries require platform-specific review."
      )),
      Map.entry("NATIVE_METHOD", new MarkerRule(
          "LB-F007", Severity.BLOCKER, "Native methods require platform-specific review."
      )),
      Map.entry("NESTED_JAR", new MarkerRule(
          "LB-F008", Severity.BLOCKER, "Nested JARs are inventoried but not recursively analyzed."
      )),
      Map.entry("MULTI_RELEASE", new MarkerRule(
          "LB-F009",
          Severity.ERROR,
          "Multi-release JAR semantics are not supported by the current analyzer."
      )),
      Map.entry("MODULE_DESCRIPTOR", new MarkerRule(
          "LB-F010", Severity.ERROR, "Java module descriptors require manual review."
      )),
      Map.entry("SERVICE_PROVIDER", new MarkerRule(
          "LB-F011",
          Severity.WARNING,
          "Service providers are inventoried but never loaded during analysis."
      )),
      Map.entry("EXTERNAL_CLASS_PATH", new MarkerRule(
          "LB-F012",
          Severity.BLOCKER,
          "Manifest Class-Path dependencies are not followed or analyzed."
      )),
      Map.entry("LEGACY_BOOTSTRAP", new MarkerRule(
          "LB-F013",
          Severity.BLOCKER,
          "Legacy LaunchWrapper/bootstrap manifest hooks cannot run on Forge 47."
      ))
  );

  /**
   * Only class definitions inside these namespaces raise LB-B005; references to them do not.
   */
  private static final Set<String> RESERVED_DEFINITION_NAMESPACES = Set.of(
      "JAVA", "JAVAX", "MINECRAFT", "MINECRAFT_CLIENT", "FORGE", "MODLAUNCHER", "MIXIN"
  );

  public PolicyResult assess(final MetadataSummary metadata,
                             final boolean metadataValid,
                             final BytecodeSummary bytecode,
                             final List<FeatureMarker> markers) {
    final List<Finding> findings = new ArrayList<>();

    // Findings follow the order of the incoming marker list and carry its evidence as given, so a
    // marker with empty evidence yields a finding with no evidence lines.
    for (final FeatureMarker marker : markers) {
      final MarkerRule rule = MARKER_RULES.get(marker.id());
      if (rule == null) {
        continue;
      }
      findings.add(new Finding(
          rule.code(),
          rule.severity(),
          "feature",
          rule.message(),
          marker.evidence()
      ));
    }
    if (bytecode.classCount() == 0) {
      findings.add(new Finding(
          "LB-B001",
          Severity.INFO,
          "bytecode",
          "The archive contains no class files; resource-only conversion is a future tier.",
          List.of()
      ));
    }
    // Unreadable classes also make the status PARTIAL and the profile AMBIGUOUS.
    if (bytecode.unreadableClassCount() > 0) {
      findings.add(new Finding(
          "LB-B002",
          Severity.ERROR,
          "bytecode",
          "One or more class files could not be parsed statically.",
          List.of("unreadableClassCount=" + bytecode.unreadableClassCount())
      ));
    }
    // Only distinct major versions are examined, one evidence line each: majors 52 and 65 give
    // just "classMajor=65".
    final List<String> tooNew = bytecode.classMajorVersions().keySet().stream()
        .filter(major -> major > JAVA_17_CLASS_MAJOR)
        .map(major -> "classMajor=" + major)
        .toList();
    if (!tooNew.isEmpty()) {
      findings.add(new Finding(
          "LB-B003",
          Severity.BLOCKER,
          "bytecode",
          "Class files newer than Java 17 cannot run on the target JVM.",
          tooNew
      ));
    }
    if (bytecode.previewClassCount() > 0) {
      findings.add(new Finding(
          "LB-B004",
          Severity.BLOCKER,
          "bytecode",
          "Preview class files are not accepted for the Java 17 runtime target.",
          List.of("previewClassCount=" + bytecode.previewClassCount())
      ));
    }

    // Samples from every reserved namespace that defines classes are merged, sorted and capped at
    // 20, so the evidence stays stable in order and bounded in size.
    final List<String> reservedDefinitions = bytecode.namespaces().stream()
        .filter(usage -> RESERVED_DEFINITION_NAMESPACES.contains(usage.namespace()))
        .filter(usage -> usage.definitionCount() > 0)
        .flatMap(usage -> usage.definitionSamples().stream())
        .sorted()
        .limit(20)
        .toList();
    if (!reservedDefinitions.isEmpty()) {
      findings.add(new Finding(
          "LB-B005",
          Severity.BLOCKER,
          "namespace",
          "The input defines classes inside platform-owned namespaces.",
          reservedDefinitions
      ));
    }
    // Only the first matching usage is reported, and a zero reference count raises no warning.
    bytecode.namespaces().stream()
        .filter(usage -> "MINECRAFT_CLIENT".equals(usage.namespace()))
        .filter(usage -> usage.referenceCount() > 0)
        .findFirst()
        .ifPresent(usage -> findings.add(new Finding(
            "LB-B006",
            Severity.WARNING,
            "sides",
            "References to net.minecraft.client require physical-side review.",
            usage.referenceSamples()
        )));

    // Exactly one of LB-P001 or LB-P002 is always added; the LB-P001 evidence strings are fixed
    // labels for the checks that passed, not values read from the archive.
    final SourceProfile profile = sourceProfile(metadata, metadataValid, bytecode);
    if (profile == SourceProfile.FORGE_1_16_5_CANDIDATE) {
      findings.add(new Finding(
          "LB-P001",
          Severity.INFO,
          "profile",
          "Metadata and bytecode are consistent with a Forge 1.16.5 candidate; "
              + "this is not proof of compatibility.",
          List.of(
              "loaderVersionIntersectsMajor=36",
              "minecraftDependency=1.16.5",
              "javaClassMajor<=52"
          )
      ));
    } else {
      findings.add(new Finding(
          "LB-P002",
          Severity.WARNING,
          "profile",
          "The archive could not be classified as a Forge 1.16.5 candidate.",
          List.of()
      ));
    }
    findings.add(new Finding(
        "LB-P003",
        Severity.INFO,
        "conversion",
        "Conversion is intentionally not implemented in report schema v2.",
        List.of()
    ));

    // PARTIAL whenever the metadata failed to parse or any class was unreadable, whatever the
    // profile or the severity of the findings.
    final AnalysisStatus status = metadata.parsed() && bytecode.unreadableClassCount() <= 0
        ? AnalysisStatus.COMPLETE
        : AnalysisStatus.PARTIAL;
    return new PolicyResult(
        new Assessment(
            status,
            profile,
            ConversionStatus.NOT_IMPLEMENTED,
            ExecutionStatus.NOT_TESTED
        ),
        findings
    );
  }

  private static SourceProfile sourceProfile(final MetadataSummary metadata,
                                             final boolean metadataValid,
                                             final BytecodeSummary bytecode) {
    // Unparsed metadata gives AMBIGUOUS, while parsed metadata naming any loader other than
    // javafml gives OTHER; the literal-first equals lets a null loader also give OTHER.
    if (!metadata.parsed() || !"javafml".equals(metadata.modLoader())) {
      return metadata.parsed() ? SourceProfile.OTHER : SourceProfile.AMBIGUOUS;
    }
    if (!metadataValid || bytecode.unreadableClassCount() > 0) {
      return SourceProfile.AMBIGUOUS;
    }

    // Mod ids are lowercased and blank ones dropped, so an archive with no usable mod id cannot
    // match a dependency owner and ends as AMBIGUOUS.
    final Set<String> ownerIds = metadata.mods().stream()
        .map(mod -> mod.modId().toLowerCase(Locale.ROOT))
        .filter(id -> !id.isBlank())
        .collect(Collectors.toUnmodifiableSet());
    // A loader range such as "[36,)" passes, while "[37,)" fails, as does any range isSupported
    // refuses.
    final boolean forge36 =
        NumericVersionRange.intersectsMajor(metadata.loaderVersion(), 36);
    final boolean minecraft116 = forge36 && ownerIds.stream().anyMatch(ownerId ->
        mandatoryDependencyAccepts(metadata.dependencies(), ownerId, "minecraft", "1.16.5")
    );
    // The emptiness test must come first because lastKey throws on an empty sorted map; lastKey
    // gives the highest major present, so an archive without classes counts as compatible here.
    final boolean java8Bytecode = bytecode.classMajorVersions().isEmpty()
        || bytecode.classMajorVersions().lastKey() <= 52;
    if (minecraft116 && java8Bytecode) {
      return SourceProfile.FORGE_1_16_5_CANDIDATE;
    }
    return SourceProfile.AMBIGUOUS;
  }

  /**
   * A dependency must be explicitly declared mandatory, belong to the owner and name the target,
   * with ids compared in lower case; a range that contains cannot parse, such as "*", does not
   * accept the version.
   */
  private static boolean mandatoryDependencyAccepts(
      final List<DependencyDeclaration> dependencies,
      final String ownerId,
      final String targetId,
      final String version) {
    return dependencies.stream().anyMatch(dependency ->
        dependency.mandatoryDeclared() && dependency.mandatory()
            && ownerId.equals(dependency.ownerModId().toLowerCase(Locale.ROOT))
            && targetId.equals(dependency.modId().toLowerCase(Locale.ROOT))
            && NumericVersionRange.contains(dependency.versionRange(), version)
    );
  }

  private record MarkerRule(String code, Severity severity, String message) {
  }
}
