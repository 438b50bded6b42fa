/*
 * Scans the main attributes of a JAR manifest for entries that signal coremods, nested jars, an
 * external class path or legacy bootstrapping. Each hit becomes a FeatureMarker whose evidence
 * names the attribute. analyze parses the bytes with java.util.jar.Manifest and calls the helpers
 * in a fixed order, which fixes the order of markers. A successful parse never adds findings; only
 * an IOException from parsing yields the LB-MAN001 warning, and then with no markers.
 */
package dev.raltelor.converter.metadata;

import dev.raltelor.converter.report.FeatureMarker;
import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.Severity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class ManifestAnalyzer {
    public ManifestAnalysis analyze(final byte[] bytes) {
        // Unlike a missing mods.toml, an absent manifest is not an error here: the result has
        // neither markers nor findings.
        if (bytes == null) {
            return new ManifestAnalysis(List.of(), List.of());
        }

        try {
            final Attributes attributes =
                new Manifest(new ByteArrayInputStream(bytes)).getMainAttributes();
            final List<FeatureMarker> markers = new ArrayList<>();

            addWhenPresent(markers, attributes, "FMLCorePlugin", "COREMOD");
            addWhenPresent(markers, attributes, "ContainedDeps", "NESTED_JAR");
            addWhenPresent(markers, attributes, "Class-Path", "EXTERNAL_CLASS_PATH");
            addWhenPresent(markers, attributes, "TweakClass", "LEGACY_BOOTSTRAP");
            // TweakClass and ForceLoadAsMod share the LEGACY_BOOTSTRAP id, so a manifest with both
            // yields two markers that differ only in evidence.
            addWhenTrue(markers, attributes, "ForceLoadAsMod", "LEGACY_BOOTSTRAP");
            return new ManifestAnalysis(markers, List.of());
        } catch (final IOException exception) {
            return new ManifestAnalysis(List.of(), List.of(new Finding(
                "LB-MAN001",
                Severity.WARNING,
                "manifest",
                "META-INF/MANIFEST.MF could not be parsed.",
                List.of("META-INF/MANIFEST.MF")
            )));
        }
    }

    private static void addWhenPresent(
        final List<FeatureMarker> markers,
        final Attributes attributes,
        final String attribute,
        final String markerId
    ) {
        final String value = attributes.getValue(attribute);
        // Empty or whitespace-only values count as absent.
        if (value != null && !value.isBlank()) {
            markers.add(new FeatureMarker(
                markerId,
                List.of("META-INF/MANIFEST.MF#" + attribute)
            ));
        }
    }

    private static void addWhenTrue(
        final List<FeatureMarker> markers,
        final Attributes attributes,
        final String attribute,
        final String markerId
    ) {
        // equalsIgnoreCase returns false for a null argument, so a missing attribute adds nothing;
        // "TRUE" counts, while "yes" does not.
        if ("true".equalsIgnoreCase(attributes.getValue(attribute))) {
            markers.add(new FeatureMarker(
                markerId,
                List.of("META-INF/MANIFEST.MF#" + attribute)
            ));
        }
    }
}
