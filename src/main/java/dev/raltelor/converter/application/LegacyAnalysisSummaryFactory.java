/*
 * Assembles the final legacy analysis summary from parsed metadata, the bytecode summary and scan
 * aggregate, config inventory, and platform and feature collectors. `create` first marks the
 * definition index as incomplete when unreadable classes exist. It then feeds that adjusted
 * inventory to the dependency and package analyzers, the platform reference lookups and the
 * summary itself. Metadata problems are appended to the collected feature usages before risk is
 * scored. Mixin, access transformer and coremod configs become StaticArtifact lists, each carrying
 * diagnostics matched by path.
 */
package dev.raltelor.converter.application;

import dev.raltelor.converter.analysis.DependencyAnalyzer;
import dev.raltelor.converter.analysis.LegacyFeatureId;
import dev.raltelor.converter.analysis.LegacyFeatureUsageCollector;
import dev.raltelor.converter.analysis.PackageUsageAnalyzer;
import dev.raltelor.converter.analysis.PlatformReferenceCollector;
import dev.raltelor.converter.analysis.RiskScoreCalculator;
import dev.raltelor.converter.analysis.SourceVersionDetector;
import dev.raltelor.converter.bytecode.ArchiveReferenceInventory;
import dev.raltelor.converter.bytecode.BytecodeDefinitionIndex;
import dev.raltelor.converter.bytecode.BytecodeScanAggregate;
import dev.raltelor.converter.config.ArtifactDiagnostic;
import dev.raltelor.converter.config.LegacyConfigInventory;
import dev.raltelor.converter.config.MixinConfigurationSummary;
import dev.raltelor.converter.content.ContentInventory;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.report.BytecodeSummary;
import dev.raltelor.converter.report.LegacyAnalysisSummary;
import dev.raltelor.converter.report.ManifestSummary;
import dev.raltelor.converter.report.MetadataSummary;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.report.StaticArtifact;
import dev.raltelor.converter.report.UnsupportedFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class LegacyAnalysisSummaryFactory {
    private final DependencyAnalyzer dependencyAnalyzer = new DependencyAnalyzer();
    private final PackageUsageAnalyzer packageUsageAnalyzer = new PackageUsageAnalyzer();
    private final SourceVersionDetector versionDetector = new SourceVersionDetector();
    private final RiskScoreCalculator riskScoreCalculator = new RiskScoreCalculator();

    public LegacyAnalysisSummary create(
            MetadataSummary metadata,
            boolean metadataValid,
            BytecodeSummary bytecode,
            BytecodeScanAggregate aggregate,
            ContentInventory content,
            LegacyConfigInventory config,
            PlatformReferenceCollector platformReferences,
            LegacyFeatureUsageCollector featureUsages) {
        // Every later consumer uses this adjusted inventory rather than the aggregate's own, so
        // all of them see the incomplete-definitions flag consistently.
        var referenceInventory = withUnreadableDefinitionGap(aggregate.referenceInventory(), bytecode.unreadableClassCount());
        var dependencies = dependencyAnalyzer.analyze(metadata, referenceInventory, config.manifest().attributes());
        var packages = packageUsageAnalyzer.analyze(referenceInventory);
        // The snapshot is copied into a mutable list so metadata-derived features can be appended
        // to it.
        List<UnsupportedFeature> features = new ArrayList<>(featureUsages.snapshot());
        appendMetadataFeatures(metadata, metadataValid, features);
        // Risk is scored after appendMetadataFeatures, so loader and metadata problems count
        // toward the score.
        var risk = riskScoreCalculator.calculate(features, dependencies.dependencies(), bytecode.classCount());
        // The primary mod is the first declaration whose id passes validation, and declarations
        // with invalid ids are ignored. With none left, both id and version fall back to
        // "UNKNOWN".
        ModDeclaration primary = metadata.mods().stream()
                .filter(mod -> ForgeMetadataAnalyzer.isValidModId(mod.modId()))
                .findFirst()
                .orElse(null);
        String modId = primary == null ? "UNKNOWN" : primary.modId();
        String modVersion = primary == null ? "UNKNOWN" : resolvedVersion(primary, config.manifest().attributes());
        return new LegacyAnalysisSummary(modId, modVersion,
                versionDetector.minecraftVersion(metadata, metadataValid),
                versionDetector.forgeVersion(metadata, metadataValid), bytecode.classCount(),
                platformReferences.minecraft(referenceInventory.definitions()),
                platformReferences.forge(referenceInventory.definitions()),
                dependencies.dependencies(),
                dependencies.truncated() || config.manifest().valuesTruncated()
                        || bytecode.unreadableClassCount() > 0,
                mixinArtifacts(config), accessTransformerArtifacts(config),
                coremodArtifacts(config), features, risk.riskScore(), risk.complexity(),
                packages.packages(),
                packages.truncated() || bytecode.unreadableClassCount() > 0,
                referenceInventory, content,
                new ManifestSummary(config.manifest().present(), config.manifest().parsed(),
                        config.manifest().attributes(), config.manifest().valuesTruncated()));
    }

    private static void appendMetadataFeatures(MetadataSummary metadata, boolean metadataValid,
                                               List<UnsupportedFeature> features) {
        boolean validIdentity = metadata.mods().stream()
                .anyMatch(mod -> ForgeMetadataAnalyzer.isValidModId(mod.modId()));
        // At most one feature is added. A parsed, non-blank loader other than "javafml" yields
        // UNSUPPORTED_LOADER even if other metadata is also invalid, and METADATA_UNCERTAINTY is
        // considered only when that branch did not fire. A blank modLoader alone does not trigger
        // uncertainty.
        if (metadata.parsed() && !metadata.modLoader().isBlank()
                && !"javafml".equals(metadata.modLoader())) {
            features.add(new UnsupportedFeature(LegacyFeatureId.UNSUPPORTED_LOADER.name(), 1,
                    List.of("modLoader=" + metadata.modLoader()), false));
        } else if (!metadataValid || !metadata.present() || !metadata.parsed()
                || !validIdentity || metadata.loaderVersion().isBlank()) {
            features.add(new UnsupportedFeature(LegacyFeatureId.METADATA_UNCERTAINTY.name(), 1,
                    List.of("META-INF/mods.toml"), false));
        }
    }

    /**
     * The "${file.jarVersion}" placeholder is resolved from the manifest's Implementation-Version,
     * defaulting to "UNKNOWN" when that attribute is absent. Any other blank version also becomes
     * "UNKNOWN".
     */
    private static String resolvedVersion(ModDeclaration mod, Map<String, String> manifest) {
        String version = mod.version();
        if ("${file.jarVersion}".equals(version)) {
            return manifest.getOrDefault("Implementation-Version", "UNKNOWN");
        }
        return version.isBlank() ? "UNKNOWN" : version;
    }

    private static List<StaticArtifact> mixinArtifacts(LegacyConfigInventory config) {
        List<StaticArtifact> artifacts = new ArrayList<>(config.mixins().stream().map(mixin -> {
            // TreeMap gives the artifact attributes a stable key order.
            Map<String, List<String>> attributes = new TreeMap<>();
            // Scalar attributes go through put, which drops null or blank values, while the three
            // mixin lists below are always stored.
            put(attributes, "package", mixin.mixinPackage());
            put(attributes, "plugin", mixin.plugin());
            put(attributes, "required", mixin.required() == null ? null : mixin.required().toString());
            put(attributes, "compatibilityLevel", mixin.compatibilityLevel());
            attributes.put("mixins", mixin.mixins());
            attributes.put("client", mixin.client());
            attributes.put("server", mixin.server());
            // The three declared counts are summed as long so large per-section counts cannot
            // overflow int.
            long count = (long) mixin.declaredMixinCount() + mixin.declaredClientCount()
                    + mixin.declaredServerCount();
            return new StaticArtifact(mixin.path(), mixin.parsed(), count, attributes,
                    diagnostics(config, mixin.path()), mixin.samplesTruncated(), mixin.partial());
        }).toList());
        // Mixin configs named in the manifest's MixinConfigs but absent from the parsed set get a
        // placeholder artifact with parsed false, count 0 and partial true. This keeps
        // declared-but-missing configs visible.
        Set<String> parsedPaths = config.mixins().stream().map(MixinConfigurationSummary::path)
                .collect(Collectors.toSet());
        for (String declaredPath : config.manifest().declaredMixinConfigurationPaths()) {
            if (!parsedPaths.contains(declaredPath)) {
                artifacts.add(new StaticArtifact(declaredPath, false, 0, Map.of(
                        "declaredBy", List.of("META-INF/MANIFEST.MF#MixinConfigs")),
                        List.of("Declared Mixin config was not found or could not be captured."),
                        false, true));
            }
        }
        // List.copyOf makes the returned list unmodifiable, unlike the working list extended
        // above.
        return List.copyOf(artifacts);
    }

    private static List<StaticArtifact> accessTransformerArtifacts(LegacyConfigInventory config) {
        // Access transformers have no separate partial flag, so an artifact counts as partial
        // exactly when it failed to parse.
        return config.accessTransformers().stream().map(at -> new StaticArtifact(at.path(),
                at.parsed(), at.ruleCount(), Map.of("rules", at.normalizedRuleSamples()),
                diagnostics(config, at.path()), at.samplesTruncated(), !at.parsed())).toList();
    }

    private static List<StaticArtifact> coremodArtifacts(LegacyConfigInventory config) {
        List<StaticArtifact> artifacts = new ArrayList<>(config.coremods().stream().map(coremod -> {
            // Each declaration renders as "name=scriptPath", or as the bare name when no script
            // path is set.
            List<String> declarations = coremod.coremods().stream().map(value -> value.scriptPath() == null
                    ? value.name() : value.name() + "=" + value.scriptPath()).toList();
            return new StaticArtifact(coremod.path(), coremod.parsed(), coremod.declaredCoremodCount(),
                    Map.of("declarations", declarations), diagnostics(config, coremod.path()),
                    coremod.samplesTruncated(), coremod.partial());
        }).toList());
        // Manifest-level coremod hooks (FMLCorePlugin, TweakClass and ForceLoadAsMod) each add a
        // synthetic artifact whose path is the manifest path plus "#" and the attribute name, with
        // count 1 and no diagnostics.
        String manifestCorePlugin = config.manifest().attributes().get("FMLCorePlugin");
        if (manifestCorePlugin != null && !manifestCorePlugin.isBlank()) {
            artifacts.add(new StaticArtifact("META-INF/MANIFEST.MF#FMLCorePlugin", true, 1,
                    Map.of("class", List.of(manifestCorePlugin)), List.of(), false, false));
        }
        String tweakClass = config.manifest().attributes().get("TweakClass");
        if (tweakClass != null && !tweakClass.isBlank()) {
            artifacts.add(new StaticArtifact("META-INF/MANIFEST.MF#TweakClass", true, 1,
                    Map.of("class", List.of(tweakClass)), List.of(), false, false));
        }
        // The comparison ignores case, so a value such as "TRUE" is recorded, and it is always
        // normalized to "true".
        if ("true".equalsIgnoreCase(config.manifest().attributes().get("ForceLoadAsMod"))) {
            artifacts.add(new StaticArtifact("META-INF/MANIFEST.MF#ForceLoadAsMod", true, 1,
                    Map.of("value", List.of("true")), List.of(), false, false));
        }
        return List.copyOf(artifacts);
    }

    /**
     * Only diagnostics whose path equals the artifact path exactly are kept, formatted as "code:
     * message" in the inventory's order.
     */
    private static List<String> diagnostics(LegacyConfigInventory config, String path) {
        List<String> values = new ArrayList<>();
        for (ArtifactDiagnostic diagnostic : config.diagnostics()) {
            if (diagnostic.path().equals(path)) {
                values.add(diagnostic.code() + ": " + diagnostic.message());
            }
        }
        return List.copyOf(values);
    }

    private static void put(Map<String, List<String>> target, String key, String value) {
        if (value != null && !value.isBlank()) {
            target.put(key, List.of(value));
        }
    }

    // Unreadable classes leave the definition index incomplete, so it is flagged as such.
    private static ArchiveReferenceInventory withUnreadableDefinitionGap(
            ArchiveReferenceInventory inventory, int unreadableClassCount) {
        // A zero count returns the inventory unchanged. Any positive count rebuilds it with the
        // same references and class details, and only the definition index's incomplete flag is
        // set.
        if (unreadableClassCount == 0) {
            return inventory;
        }
        var definitions = inventory.definitions();
        return new ArchiveReferenceInventory(inventory.references(),
                new BytecodeDefinitionIndex(definitions.occurrences(), definitions.owners(), true),
                inventory.classDetails(), inventory.classDetailsTruncated());
    }
}
