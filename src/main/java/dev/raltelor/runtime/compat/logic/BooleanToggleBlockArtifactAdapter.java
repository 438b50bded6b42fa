/*
 * Describes the boolean-toggle block profile through three static views. The first is a fixed list
 * of adapter IDs. The second is a binding tree that resolves those IDs through AdapterCatalog. The
 * third is a jar manifest made from ModMetadataAdapter's base manifest with three profile
 * attributes added. bindingTree depends on requiredAdapters, while targetManifest stands alone.
 */
package dev.raltelor.runtime.compat.logic;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/** Adapter set and manifest for the boolean-toggle block candidate profile. */
public final class BooleanToggleBlockArtifactAdapter {
    /**
     * This value is written to the manifest as RalteLor-Profile.
     */
    public static final String ID = "boolean-toggle-block-candidate-v1";

    private BooleanToggleBlockArtifactAdapter() {
    }

    public static List<String> requiredAdapters() {
        // The list order is the order of the "adapters" entry in bindingTree, and each ID is
        // passed to AdapterCatalog.require.
        return List.of(
                "logic.symbol-contracts.v1",
                "block.native-registration.v1",
                "block.stone-properties-recipe.v1",
                "block.boolean-toggle-manifest.v1",
                "block.boolean-toggle-bindings.v1",
                "world.stone-mining.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1");
    }

    public static Map<String, Object> bindingTree() {
        // Map.of returns an unmodifiable map with no defined iteration order, so consumers must
        // look up the three keys by name.
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", requiredAdapters().stream()
                        .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            // The base manifest bytes for the same mod version are parsed so that attributes can
            // be added to them.
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    ModMetadataAdapter.targetManifest(modVersion)));
            // putValue replaces any base attribute with the same name, so these three values
            // always win over the base manifest.
            manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
            manifest.getMainAttributes().putValue(
                    "RalteLor-Boolean-Toggle-Revision", "1");
            manifest.getMainAttributes().putValue(
                    "RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
