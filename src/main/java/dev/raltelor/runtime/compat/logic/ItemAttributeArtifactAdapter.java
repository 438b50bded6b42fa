/*
 * Supplies the item-attributes candidate's adapter ids, a binding tree resolved from them, and a
 * manifest extended from the mod-metadata one. bindingTree calls requiredAdapters and maps each id
 * through AdapterCatalog.require to its reference tree, and targetManifest adds three candidate
 * attributes to the parsed base manifest and serializes it back to bytes.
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

/** Static metadata for the item-attributes candidate. */
public final class ItemAttributeArtifactAdapter {
  /**
   * Written as RalteLor-Profile in the manifest.
   */
  public static final String ID = "item-attributes-candidate-v1";

  private ItemAttributeArtifactAdapter() {}

  /**
   * Five ids, emitted by bindingTree in this order.
   */
  public static List<String> requiredAdapters() {
    return List.of(
        "logic.symbol-contracts.v1",
        "item.attributes-manifest.v1",
        "item.attributes-bindings.v1",
        "registry.mod-metadata.v1",
        "client.resource-pack.v1");
  }

  /**
   * Immutable result; the schema and runtime versions are fixed literals, not read from the mod
   * version.
   */
  public static Map<String, Object> bindingTree() {
    return Map.of(
        "schemaVersion", 1,
        "runtimeVersion", "0.1.1-SNAPSHOT",
        "adapters", requiredAdapters().stream()
            .map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
  }

  public static byte[] targetManifest(String modVersion) {
    try {
      // The base manifest is parsed so the attributes below extend it; a same-named attribute
      // already present is replaced.
      var manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(modVersion)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      manifest.getMainAttributes().putValue("RalteLor-Item-Attributes-Revision", "1");
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      var output = new ByteArrayOutputStream();
      manifest.write(output);
      return output.toByteArray();
    } catch (IOException impossible) {
      // Parse or write errors come out as IllegalStateException.
      throw new IllegalStateException(impossible);
    }
  }
}
