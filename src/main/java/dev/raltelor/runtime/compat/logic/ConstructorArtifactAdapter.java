/*
 * Describes the profile for artifacts built from runtime-owned constructors. It lists five adapter
 * IDs and resolves them in order through AdapterCatalog for the binding tree. Its manifest is
 * ModMetadataAdapter's manifest for the given version with three RalteLor attributes added.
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

/** Adapter set and manifest for artifacts that compose runtime-owned constructors. */
public final class ConstructorArtifactAdapter {
    /**
     * Used as the manifest's RalteLor-Profile value.
     */
    public static final String ID = "owned-constructors-candidate-v1";

    private ConstructorArtifactAdapter() {
    }

    public static List<String> requiredAdapters() {
        // Each ID is later passed to AdapterCatalog.require, and this order is the order of the
        // binding tree's adapters list.
        return List.of(
                "logic.symbol-contracts.v1",
                "logic.constructor-manifest.v1",
                "logic.constructor-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1");
    }

    public static Map<String, Object> bindingTree() {
        // Map.of yields an unmodifiable map with three keys and unspecified iteration order.
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", requiredAdapters().stream()
                        .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            // The base manifest is re-read from bytes, so the returned manifest keeps every base
            // attribute except any that the lines below overwrite.
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    ModMetadataAdapter.targetManifest(modVersion)));
            // An existing attribute with the same name is replaced, not added twice.
            manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
            manifest.getMainAttributes().putValue(
                    "RalteLor-Constructor-Revision", "1");
            manifest.getMainAttributes().putValue(
                    "RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            // An IOException from either parsing or writing is rethrown unchecked as
            // IllegalStateException.
            throw new IllegalStateException(impossible);
        }
    }
}
