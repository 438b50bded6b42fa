/*
 * Describes the client-config profile. It gives the six adapter IDs the profile needs, a binding
 * tree that turns each ID into its AdapterCatalog reference tree, and a manifest built on
 * ModMetadataAdapter's base manifest with profile attributes stamped on. bindingTree derives its
 * list from requiredAdapters. targetManifest depends only on the mod version.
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

/** Adapter set and manifest for the client-config candidate profile. */
public final class ClientConfigArtifactAdapter {
    /**
     * This value is stored in the manifest under RalteLor-Profile.
     */
    public static final String ID = "client-config-candidate-v1";

    private ClientConfigArtifactAdapter() {
    }

    public static List<String> requiredAdapters() {
        // This list includes the lifecycle-contracts adapter, and its order is kept in the binding
        // tree's "adapters" list.
        return List.of(
                "logic.symbol-contracts.v1",
                "logic.lifecycle-contracts.v1",
                "logic.client-config-manifest.v1",
                "logic.client-config-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1");
    }

    public static Map<String, Object> bindingTree() {
        // Holds three fixed keys in an unmodifiable Map.of map; iteration order is unspecified.
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", requiredAdapters().stream()
                        .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            // Parses the base manifest that ModMetadataAdapter produces for this version, then
            // extends it in place.
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    ModMetadataAdapter.targetManifest(modVersion)));
            // Existing attributes with these names are overwritten, not duplicated.
            manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
            manifest.getMainAttributes().putValue(
                    "RalteLor-Client-Config-Revision", "1");
            manifest.getMainAttributes().putValue(
                    "RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            // Wraps any IOException from parsing or writing as an unchecked IllegalStateException.
            throw new IllegalStateException(impossible);
        }
    }
}
