/*
 * Verifies one mods.toml against either the source closure of a Forge 36 mod or the exact target
 * closure that the converter generates. Both modes parse the file with ForgeMetadataAnalyzer and
 * require one JavaFML mod that does not use a reserved id. The source mode admits platform
 * dependencies whose ranges contain the baseline. The target mode demands exactly the three
 * reserved dependencies with fixed side, ordering and ranges. Each call writes a summary into the
 * shared report, and rewrite produces the target file that a later target check verifies.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Source and target mods.toml closures shared by the preserving profiles. */
final class LifecycleMetadata {
    /**
     * Any of these ids is refused as the mod's own id. The target check also demands that the
     * dependency set equals this set exactly.
     */
    private static final Set<String> RESERVED = Set.of("minecraft", "forge", "raltelor_runtime");

    private LifecycleMetadata() {}

    /**
     * Checks one mods.toml against the Forge 36 source closure, or with target set against the
     * exact generated target closure. The summary goes under "sourceMetadata" or "targetMetadata",
     * so a source and a target check can share one report.
     */
    static void verify(byte[] modsToml, String version, boolean target, Map<String, Object> report)
            throws SubsetRejectionException {
        // A missing file refuses here, before parsing.
        require(modsToml != null, "META-INF/mods.toml is required");
        require(version != null && !version.isBlank(), "Resolved mod version is required");
        MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(modsToml);
        // Parsing must be valid, declare exactly one mod and name the javafml loader. Two declared
        // mods, or another loader, refuse.
        require(parsed.valid() && parsed.summary().mods().size() == 1
                && "javafml".equals(parsed.summary().modLoader()), "Exactly one JavaFML mod is required");
        ModDeclaration mod = parsed.summary().mods().get(0);
        require(!RESERVED.contains(mod.modId()), "Reserved mod identity: " + mod.modId());
        List<DependencyDeclaration> dependencies = parsed.summary().dependencies();
        if (target) {
            // The returned map is keyed by "loaderVersion" and by dependency mod id. A dependency
            // whose id has no entry gets null, which fails the equals test below.
            Map<String, String> ranges = ModMetadataAdapter.targetRanges("1.16.5", "36.2.42");
            // The same closure StagedArtifactValidator accepts: LB-M019 is the only tolerated
            // finding, the version is literal and exactly three distinct dependencies remain.
            require(parsed.findings().stream().allMatch(finding -> finding.code().equals("LB-M019"))
                    && mod.version().equals(version)
                    && parsed.summary().loaderVersion().equals(ranges.get("loaderVersion"))
                    && dependencies.size() == 3, "Target metadata differs from the implemented adapter");
            // seen catches duplicates: a second forge entry makes add return false and refuses
            // with "Target dependency differs: forge". Combined with the size of 3 and the final
            // equality, this leaves exactly the three reserved ids.
            Set<String> seen = new HashSet<>();
            for (DependencyDeclaration dependency : dependencies) {
                // Every dependency must be owned by this mod, declared mandatory, on side BOTH and
                // have the adapter's exact range. Only raltelor_runtime is ordered AFTER; the
                // other two use NONE.
                require(seen.add(dependency.modId()) && dependency.ownerModId().equals(mod.modId())
                        && dependency.mandatoryDeclared() && dependency.mandatory()
                        && "BOTH".equals(dependency.side())
                        && dependency.versionRange().equals(ranges.get(dependency.modId()))
                        && dependency.ordering().equals(
                                dependency.modId().equals("raltelor_runtime") ? "AFTER" : "NONE"),
                        "Target dependency differs: " + dependency.modId());
            }
            require(seen.equals(RESERVED), "Target dependency closure differs");
        } else {
            // The source may still carry the build placeholder; callers resolved it already.
            require(NumericVersionRange.contains(parsed.summary().loaderVersion(), "36")
                    && (mod.version().equals(version) || mod.version().equals("${file.jarVersion}")),
                    "Expected the Forge 36 source mod at the converted version");
            // An empty dependency list passes. Each listed entry must be minecraft or forge on
            // side BOTH, and its range must contain 36.2.42 for forge or 1.16.5 for minecraft.
            for (DependencyDeclaration dependency : dependencies) {
                require(Set.of("minecraft", "forge").contains(dependency.modId())
                        && "BOTH".equals(dependency.side())
                        && NumericVersionRange.contains(dependency.versionRange(),
                                dependency.modId().equals("forge") ? "36.2.42" : "1.16.5"),
                        "Only BOTH-side platform dependencies admitting the source baseline: "
                                + dependency.modId());
            }
        }
        // Dependencies are reported as sorted ids, so a target check records [forge, minecraft,
        // raltelor_runtime] whatever order the file uses.
        report.put(target ? "targetMetadata" : "sourceMetadata", Map.of(
                "modId", mod.modId(),
                "modVersion", version,
                "dependencies", dependencies.stream().map(DependencyDeclaration::modId).sorted().toList(),
                "status", target ? "TARGET_FORGE47_CLOSURE" : "SOURCE_FORGE36_CLOSURE"));
    }

    /** The target mods.toml for the same mod, as the simple-content converter writes it. */
    static byte[] rewrite(byte[] sourceModsToml, String modId, String version) throws SubsetRejectionException {
        // The staging code passes this output back to verify with target set, so the rewrite and
        // the target closure check must agree.
        return SimpleContentConverter.targetMetadata(sourceModsToml, modId, version);
    }

    /**
     * The LIFECYCLE_METADATA prefix marks which step refused inside the subset diagnostics.
     */
    private static void require(boolean condition, String message) throws SubsetRejectionException {
        if (!condition) {
            throw new SubsetRejectionException("LIFECYCLE_METADATA: " + message);
        }
    }
}
