/*
 * Food-item profile. remapDescriptor rejects a component map that sends either legacy food class
 * to anything other than its target counterpart, then delegates the remapping to
 * PreservedLogicAdapter. targetManifest adds the profile name to PreservedLogicAdapter's manifest.
 * bindingTree resolves a fixed list of six adapter IDs through AdapterCatalog.
 */
package dev.raltelor.runtime.compat.logic;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/** Maps only the reviewed legacy food class and its builder to the target food properties. */
public final class FoodContractAdapter {
    /**
     * Written as RalteLor-Profile in targetManifest.
     */
    public static final String PROFILE = "food-item-v1";

    private FoodContractAdapter() { }

    /** Rejects unreviewed food class mappings before remapping the descriptor. */
    public static String remapDescriptor(String descriptor, Map<String, String> components) {
        // A null map is reported as UnsupportedCompatibilityException rather than failing later
        // inside the delegate.
        if (components == null) {
            throw new UnsupportedCompatibilityException("Missing reviewed food component map");
        }
        // The empty suffix checks the class itself and "$Builder" checks its nested builder:
        // "net/minecraft/item/Food$Builder" may only map to
        // "net/minecraft/world/food/FoodProperties$Builder".
        for (String suffix : List.of("", "$Builder")) {
            String legacy = "net/minecraft/item/Food" + suffix;
            // An absent key passes. A present key mapped to any other value throws, and that
            // includes a null value, because equals on a string returns false for null.
            if (components.containsKey(legacy)
                    && !("net/minecraft/world/food/FoodProperties" + suffix)
                    .equals(components.get(legacy))) {
                throw new UnsupportedCompatibilityException("Unreviewed food class equivalence");
            }
        }
        // Remapping runs only after both checks pass, so a rejected map never reaches the
        // delegate.
        return PreservedLogicAdapter.remapDescriptor(descriptor, components);
    }

    public static byte[] targetManifest(String modVersion) {
        try {
            Manifest manifest = new Manifest(new ByteArrayInputStream(
                    PreservedLogicAdapter.targetManifest(modVersion)));
            manifest.getMainAttributes().putValue("RalteLor-Profile", PROFILE);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException impossible) {
            // Any IOException from parsing or writing is wrapped as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(impossible);
        }
    }

    public static Map<String, Object> bindingTree() {
        // The adapter IDs are listed inline, and their order is kept in the "adapters" entry. The
        // outer map comes from Map.of, so it is unmodifiable with unspecified key order.
        return Map.of("schemaVersion", 1, "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", List.of(
                        "logic.symbol-contracts.v1",
                        "item.food-properties.v1",
                        "item.food-manifest.v1",
                        "item.food-bindings.v1",
                        "registry.mod-metadata.v1",
                        "client.resource-pack.v1").stream()
                        .map(AdapterCatalog::require)
                        .map(AdapterDescriptor::referenceTree)
                        .toList());
    }
}
