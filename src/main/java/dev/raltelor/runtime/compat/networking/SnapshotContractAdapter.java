package dev.raltelor.runtime.compat.networking;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.logic.PreservedLogicAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/** Maps only the reviewed legacy fml/network classes to their Forge 47 network package. */
public final class SnapshotContractAdapter {
    public static final String PROFILE = "network-snapshot-v1";

    private SnapshotContractAdapter() { }

    /** Rejects unreviewed network class mappings before remapping the descriptor. */
    public static String remapDescriptor(String descriptor, Map<String, String> classes) {
        if (classes == null) {
            throw new UnsupportedCompatibilityException("Missing reviewed network component map");
        }
        // An absent key passes. A present key must map to the same relative name under
        // net/minecraftforge/network, so a null value or any other target throws.
        for (String relative : List.of("NetworkRegistry", "NetworkDirection",
                "NetworkEvent$Context", "NetworkEvent", "simple/SimpleChannel",
                "simple/IndexedMessageCodec", "simple/IndexedMessageCodec$MessageHandler",
                "PacketDistributor", "PacketDistributor$PacketTarget")) {
            String legacy = "net/minecraftforge/fml/network/" + relative;
            if (classes.containsKey(legacy)
                    && !("net/minecraftforge/network/" + relative).equals(classes.get(legacy))) {
                throw new UnsupportedCompatibilityException("Unreviewed network class equivalence");
            }
        }
        return PreservedLogicAdapter.remapDescriptor(descriptor, classes);
    }

    /** The PreservedLogicAdapter manifest with this profile's attribute. */
    public static byte[] targetManifest(String modVersion) {
        try {
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    PreservedLogicAdapter.targetManifest(modVersion)));
            manifest.getMainAttributes().putValue("RalteLor-Profile", PROFILE);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The same adapter ids, in the same order, as TransformationBindings.forNetwork. */
    public static Map<String, Object> bindingTree() {
        return Map.of("schemaVersion", 1, "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", List.of(
                        "network.snapshot-contracts.v1",
                        "network.snapshot-manifest.v1",
                        "network.snapshot-bindings.v1",
                        "registry.mod-metadata.v1",
                        "client.resource-pack.v1").stream()
                        .map(AdapterCatalog::require)
                        .map(AdapterDescriptor::referenceTree)
                        .toList());
    }
}
