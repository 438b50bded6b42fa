/*
 * Builds a list of third-party dependencies for an archive from three sources, in a fixed order:
 * mods declared in metadata, then manifest Class-Path and ContainedDeps entries, then package
 * names inferred from the owners of external bytecode references. Declared mods are filtered
 * against the archive's own mod ids and two built-in ids, then deduplicated by id, mandatory flag
 * and version range. Manifest entries are sorted and capped, and inferred packages are kept sorted
 * and capped. The Result's truncated flag is set when a cap was hit or the reference samples were
 * incomplete.
 */
package dev.raltelor.converter.analysis;

import dev.raltelor.converter.bytecode.ArchiveReferenceInventory;
import dev.raltelor.converter.bytecode.BytecodeReference;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.MetadataSummary;
import dev.raltelor.converter.report.ThirdPartyDependency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves explicit and bounded inferred third-party dependency boundaries.
 */
public final class DependencyAnalyzer {
    /**
     * When this cap is exceeded, the alphabetically last name is dropped, so the kept set is the
     * 128 smallest package names seen.
     */
    public static final int INFERRED_PACKAGE_LIMIT = 128;

    /**
     * Applies to both manifest attributes combined, after sorting and deduplication.
     */
    public static final int MANIFEST_DEPENDENCY_LIMIT = 256;

    public Result analyze(MetadataSummary metadata, ArchiveReferenceInventory references) {
        // Passing no manifest attributes means only declared and inferred entries can appear.
        return analyze(metadata, references, Map.of());
    }

    public Result analyze(
            MetadataSummary metadata,
            ArchiveReferenceInventory references,
            Map<String, String> manifestAttributes
    ) {
        Set<String> ownModIds = new HashSet<>();
        // Ids are lowercased so that a declared dependency on one of the archive's own mods is
        // skipped regardless of case.
        metadata.mods().forEach(mod -> ownModIds.add(mod.modId().toLowerCase(Locale.ROOT)));
        List<ThirdPartyDependency> result = new ArrayList<>();
        Set<String> declaredKeys = new HashSet<>();
        for (DependencyDeclaration dependency : metadata.dependencies()) {
            String id = dependency.modId().toLowerCase(Locale.ROOT);
            if (id.isBlank() || id.equals("minecraft") || id.equals("forge") || ownModIds.contains(id)) {
                continue;
            }
            // The NUL-separated key keeps entries that differ in flag or range: "jei" mandatory
            // with "[1,2)" and "jei" optional with "" both survive.
            String key = id + "\0" + dependency.mandatory() + "\0" + dependency.versionRange();
            if (!declaredKeys.add(key)) {
                continue;
            }
            result.add(new ThirdPartyDependency(
                    id,
                    "DECLARED_MOD",
                    dependency.mandatoryDeclared() && dependency.mandatory(),
                    dependency.versionRange()
            ));
        }
        var manifestDependencies = manifestDependencies(manifestAttributes);
        result.addAll(manifestDependencies.dependencies());

        TreeSet<String> inferred = new TreeSet<>();
        // The flag starts true if the bytecode sample was incomplete or the manifest list was
        // capped.
        boolean truncated = !references.externalSamplesComplete() || manifestDependencies.truncated();
        for (BytecodeReference reference : references.externalSamples()) {
            if (!isThirdPartyOwner(reference.owner())) {
                continue;
            }
            String packageName = packageName(reference.owner());
            if (packageName.isBlank()) {
                continue;
            }
            inferred.add(packageName);
            // With 129 names present, pollLast removes the greatest, so a late "zzz.lib" is never
            // kept once 128 smaller names exist.
            if (inferred.size() > INFERRED_PACKAGE_LIMIT) {
                inferred.pollLast();
                truncated = true;
            }
        }
        for (String packageName : inferred) {
            result.add(new ThirdPartyDependency(
                    packageName,
                    "INFERRED_PACKAGE",
                    false,
                    ""
            ));
        }
        return new Result(result, truncated);
    }

    private static ManifestDependencies manifestDependencies(Map<String, String> attributes) {
        // The comparator both drops duplicate identifiers per source and orders
        // "MANIFEST_CLASS_PATH" before "MANIFEST_CONTAINED_DEPS", so the cap cuts ContainedDeps
        // entries first.
        TreeSet<ThirdPartyDependency> dependencies = new TreeSet<>(Comparator.comparing(ThirdPartyDependency::source)
                .thenComparing(ThirdPartyDependency::identifier));
        collectManifestAttribute(attributes.get("Class-Path"), "MANIFEST_CLASS_PATH", "\\s+", dependencies);
        collectManifestAttribute(attributes.get("ContainedDeps"), "MANIFEST_CONTAINED_DEPS", "[\\s,]+", dependencies);
        // The count is taken after deduplication, so repeated identifiers do not trigger
        // truncation.
        boolean truncated = dependencies.size() > MANIFEST_DEPENDENCY_LIMIT;
        return new ManifestDependencies(
                dependencies.stream().limit(MANIFEST_DEPENDENCY_LIMIT).toList(),
                truncated
        );
    }

    private static void collectManifestAttribute(
            String value,
            String source,
            String separator,
            Set<ThirdPartyDependency> target
    ) {
        if (value == null || value.isBlank()) {
            return;
        }
        // Trimming first avoids a leading empty token, and empty tokens are skipped anyway:
        // "a.jar, b.jar" with the comma separator yields two entries.
        for (String item : value.trim().split(separator)) {
            String identifier = item.trim();
            if (!identifier.isEmpty()) {
                target.add(new ThirdPartyDependency(identifier, source, false, ""));
            }
        }
    }

    /**
     * Owners under the JDK, game, loader and mixin prefixes never become inferred packages.
     */
    private static boolean isThirdPartyOwner(String owner) {
        // An array owner such as "[Ljava/lang/String;" (String[].clone()) names no package.
        return !owner.startsWith("[")
                && !owner.startsWith("java/")
                && !owner.startsWith("javax/")
                && !owner.startsWith("jdk/")
                && !owner.startsWith("sun/")
                && !owner.startsWith("net/minecraft/")
                && !owner.startsWith("com/mojang/")
                && !owner.startsWith("net/minecraftforge/")
                && !owner.startsWith("cpw/mods/")
                && !owner.startsWith("org/spongepowered/asm/");
    }

    private static String packageName(String owner) {
        int separator = owner.lastIndexOf('/');
        // "com/example/Foo" becomes "com.example"; an owner with no slash, or one only at index 0,
        // gives "", which analyze skips.
        return separator <= 0 ? "" : owner.substring(0, separator).replace('/', '.');
    }

    public record Result(List<ThirdPartyDependency> dependencies, boolean truncated) {
        public Result {
            // List.copyOf makes the stored list unmodifiable and independent of the caller's list.
            dependencies = List.copyOf(dependencies);
        }
    }

    private record ManifestDependencies(List<ThirdPartyDependency> dependencies, boolean truncated) {
    }
}
