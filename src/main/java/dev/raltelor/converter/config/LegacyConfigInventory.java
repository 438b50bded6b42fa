/*
 * Holds the finished inventory of a mod's legacy configuration: manifest evidence, per-artifact
 * summaries and diagnostics. The constructor rejects a null manifest and copies every list into an
 * unmodifiable one.
 */
package dev.raltelor.converter.config;

import java.util.List;
import java.util.Objects;

/** Immutable result of LegacyConfigInventoryCollector: every list sorted by path. */
public record LegacyConfigInventory(
        ManifestConfiguration manifest,
        List<MixinConfigurationSummary> mixins,
        List<AccessTransformerSummary> accessTransformers,
        List<CoremodConfigurationSummary> coremods,
        List<ArtifactDiagnostic> diagnostics) {
    public LegacyConfigInventory {
        Objects.requireNonNull(manifest, "manifest");
        mixins = List.copyOf(mixins);
        accessTransformers = List.copyOf(accessTransformers);
        coremods = List.copyOf(coremods);
        diagnostics = List.copyOf(diagnostics);
    }
}
