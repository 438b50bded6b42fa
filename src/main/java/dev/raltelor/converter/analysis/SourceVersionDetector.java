/*
 * Returns either a fixed baseline label or UNKNOWN, and both methods return UNKNOWN when the
 * metadata was not valid. Dependency ids and the loader name are compared case-insensitively. A
 * dependency counts only when it is explicitly declared mandatory.
 */
package dev.raltelor.converter.analysis;

import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.MetadataSummary;

import java.util.Locale;

/**
 * Detects only the supported source baseline: Minecraft 1.16.5 from a mandatory dependency
 * range, and Forge 36.x from the loader version or a mandatory Forge dependency range.
 */
public final class SourceVersionDetector {
    public static final String UNKNOWN = "UNKNOWN";

    public String minecraftVersion(MetadataSummary metadata, boolean metadataValid) {
        if (!metadataValid) {
            return UNKNOWN;
        }
        // Both mandatory filters must pass, so a dependency whose mandatory flag was never
        // declared is ignored. Any single matching range whose bounds contain 1.16.5 is enough.
        return metadata.dependencies().stream()
                .filter(dependency -> "minecraft".equals(lower(dependency.modId())))
                .filter(DependencyDeclaration::mandatoryDeclared)
                .filter(DependencyDeclaration::mandatory)
                .map(DependencyDeclaration::versionRange)
                .anyMatch(range -> NumericVersionRange.contains(range, "1.16.5"))
                        ? "1.16.5" : UNKNOWN;
    }

    public String forgeVersion(MetadataSummary metadata, boolean metadataValid) {
        if (!metadataValid) {
            return UNKNOWN;
        }
        // The loader path needs the javafml loader together with a loader version range that
        // overlaps major version 36.
        boolean loaderAccepts = "javafml".equals(lower(metadata.modLoader()))
                && NumericVersionRange.intersectsMajor(metadata.loaderVersion(), 36);
        boolean forgeDependencyAccepts = metadata.dependencies().stream()
                .filter(dependency -> "forge".equals(lower(dependency.modId())))
                .filter(DependencyDeclaration::mandatoryDeclared)
                .filter(DependencyDeclaration::mandatory)
                .map(DependencyDeclaration::versionRange)
                .anyMatch(range -> NumericVersionRange.intersectsMajor(range, 36));
        // Either source alone is enough to report 36.x.
        return loaderAccepts || forgeDependencyAccepts ? "36.x" : UNKNOWN;
    }

    /**
     * Locale.ROOT keeps case folding independent of the default locale; in a Turkish locale, for
     * example, "FORGE" would not lower-case to "forge".
     */
    private static String lower(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
