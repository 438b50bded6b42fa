/*
 * Describes the event-priority profile. It lists six adapter IDs, including lifecycle contracts,
 * and bindingTree resolves them in order through AdapterCatalog. targetManifest extends
 * ModMetadataAdapter's manifest for a version with the profile ID, an event revision and a
 * qualification marker, then writes it back to bytes.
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

/** Adapter set and manifest for the event-priority candidate profile. */
public final class EventArtifactAdapter {
    /**
     * Stored as the RalteLor-Profile attribute.
     */
    public static final String ID = "event-priority-candidate-v1";

    private EventArtifactAdapter() {
    }

    public static List<String> requiredAdapters() {
        // This sequence becomes the binding tree's adapters list, one AdapterCatalog.require call
        // per ID.
        return List.of(
                "logic.symbol-contracts.v1",
                "logic.lifecycle-contracts.v1",
                "logic.event-manifest.v1",
                "logic.event-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1");
    }

    public static Map<String, Object> bindingTree() {
        // Three fixed keys in an unmodifiable Map.of map with unspecified iteration order.
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", requiredAdapters().stream()
                        .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            // Reads the base manifest bytes for the given version so that the new attributes are
            // layered on top.
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    ModMetadataAdapter.targetManifest(modVersion)));
            // Any base value under the same name is replaced.
            manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
            manifest.getMainAttributes().putValue(
                    "RalteLor-Event-Revision", "1");
            manifest.getMainAttributes().putValue(
                    "RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            // IOException from either stream step is rethrown as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(impossible);
        }
    }
}
