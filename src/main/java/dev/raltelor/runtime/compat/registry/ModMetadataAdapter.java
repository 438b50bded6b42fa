package dev.raltelor.runtime.compat.registry;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/** Target metadata of one converted simple-content mod: dependency ranges and the jar manifest. */
public final class ModMetadataAdapter {
    private ModMetadataAdapter() {
    }

    /**
     * Only the reviewed source baseline is accepted. Keys are the dependency mod ids plus
     * "loaderVersion". The runtime range is not in the numeric grammar (its lower bound is a
     * snapshot), so the installer matches it by text.
     */
    public static Map<String, String> targetRanges(String legacyMinecraft, String legacyForge) {
        if (!"1.16.5".equals(legacyMinecraft) || !"36.2.42".equals(legacyForge)) {
            throw new UnsupportedCompatibilityException("No verified metadata adapter for source platform "
                    + legacyMinecraft + "/" + legacyForge);
        }
        return Map.of(
                "loaderVersion", "[47,48)",
                "minecraft", "[1.20.1,1.20.2)",
                "forge", "[47.4.23,48)",
                "raltelor_runtime", "[" + AdapterCatalog.RUNTIME_VERSION + ",0.1.2)");
    }

    /**
     * Attributes are written in this fixed order with the JDK's 72-byte line folding, so the same
     * version always gives the same bytes. The version becomes a header value, so line breaks and
     * other control characters are refused rather than written.
     */
    public static byte[] targetManifest(String modVersion) {
        if (modVersion == null || modVersion.isBlank() || modVersion.length() > 128
                || modVersion.chars().anyMatch(Character::isISOControl)) {
            throw new UnsupportedCompatibilityException("Mod version cannot be carried into the target manifest");
        }
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, modVersion);
        attributes.putValue("RalteLor-Profile", "simple-content-v1");
        attributes.putValue("RalteLor-Adapter-Catalog", String.valueOf(AdapterCatalog.SCHEMA_VERSION));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            manifest.write(bytes);
        } catch (IOException impossible) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }
}
