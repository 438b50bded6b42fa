/*
 * Describes the composed logic-recipes profile. requiredAdapters names five adapter IDs, and
 * bindingTree maps them in order to AdapterCatalog reference trees. targetManifest takes
 * ModMetadataAdapter's manifest for a version and adds the profile ID, a composition revision and
 * a qualification marker.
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

/** Adapter set and manifest for the composed logic-recipes profile. */
public final class ComposedArtifactAdapter {
    /**
     * Written to the manifest as the RalteLor-Profile value.
     */
    public static final String ID = "composed-logic-recipes-v1";

    private ComposedArtifactAdapter() {
    }

    public static List<String> requiredAdapters() {
        // The order is kept in bindingTree's adapters list, where each entry goes through
        // AdapterCatalog.require.
        return List.of(
                "logic.symbol-contracts.v1",
                "composition.mod-manifest.v1",
                "composition.adapter-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1");
    }

    public static Map<String, Object> bindingTree() {
        // An unmodifiable Map.of map with no defined key order, so readers must fetch each key by
        // name.
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", requiredAdapters().stream()
                        .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            // Starts from the base manifest bytes for the same mod version so that its attributes
            // carry over.
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    ModMetadataAdapter.targetManifest(modVersion)));
            // putValue overwrites any same-named attribute already present in the base manifest.
            manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
            manifest.getMainAttributes().putValue(
                    "RalteLor-Composition-Revision", "1");
            manifest.getMainAttributes().putValue(
                    "RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            // Parsing or writing failures surface as IllegalStateException wrapping the
            // IOException.
            throw new IllegalStateException(impossible);
        }
    }
}
