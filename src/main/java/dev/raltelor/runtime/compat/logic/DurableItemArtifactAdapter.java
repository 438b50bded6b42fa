/*
 * Describes the durable-item profile. It lists five adapter IDs and resolves them in list order
 * through AdapterCatalog into a binding tree. It also produces a manifest by parsing
 * ModMetadataAdapter's manifest for a version and adding the profile ID, a durable-item revision
 * and a qualification marker.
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

/** Adapter set and manifest for the durable-item candidate profile. */
public final class DurableItemArtifactAdapter {
    /**
     * Becomes the RalteLor-Profile attribute of the target manifest.
     */
    public static final String ID = "durable-item-candidate-v1";

    private DurableItemArtifactAdapter() {
    }

    public static List<String> requiredAdapters() {
        // Order matters only as the order of entries in bindingTree's adapters list.
        return List.of(
                "logic.symbol-contracts.v1",
                "item.durable-manifest.v1",
                "item.durable-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1");
    }

    public static Map<String, Object> bindingTree() {
        // An unmodifiable Map.of map; consumers must read its three keys by name because iteration
        // order is unspecified.
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", requiredAdapters().stream()
                        .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            // The manifest for the same mod version is parsed so that its base attributes carry
            // into the output.
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    ModMetadataAdapter.targetManifest(modVersion)));
            // putValue overwrites a same-named base attribute instead of adding a second one.
            manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
            manifest.getMainAttributes().putValue(
                    "RalteLor-Durable-Item-Revision", "1");
            manifest.getMainAttributes().putValue(
                    "RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            // An IOException from parsing or writing is wrapped as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(impossible);
        }
    }
}
