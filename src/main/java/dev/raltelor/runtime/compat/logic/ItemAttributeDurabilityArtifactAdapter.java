/*
 * Supplies the item-attribute durability candidate's adapter ids, its binding tree and its
 * manifest. requiredAdapters feeds bindingTree, which resolves each id through AdapterCatalog into
 * a reference tree, while targetManifest extends the mod-metadata manifest for the given mod
 * version with profile, durability revision and qualification attributes.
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

/** Static metadata for the item-attribute durability candidate. */
public final class ItemAttributeDurabilityArtifactAdapter {
  /**
   * Used as the RalteLor-Profile value.
   */
  public static final String ID = "item-attribute-durability-candidate-v1";

  private ItemAttributeDurabilityArtifactAdapter() {}

  /**
   * Five ids; the durability manifest and bindings ids sit between symbol contracts and mod
   * metadata, and bindingTree keeps that order.
   */
  public static List<String> requiredAdapters() {
    return List.of(
        "logic.symbol-contracts.v1",
        "item.attribute-durability-manifest.v1",
        "item.attribute-durability-bindings.v1",
        "registry.mod-metadata.v1",
        "client.resource-pack.v1");
  }

  /**
   * Both the map and its "adapters" list are immutable.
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
      // Parsing first lets putValue add to, or overwrite, attributes from the mod-metadata
      // manifest.
      var manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(modVersion)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      manifest.getMainAttributes().putValue("RalteLor-Item-Attribute-Durability-Revision", "1");
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      var output = new ByteArrayOutputStream();
      manifest.write(output);
      return output.toByteArray();
    } catch (IOException impossible) {
      // Parse or write failures are turned into an unchecked IllegalStateException.
      throw new IllegalStateException(impossible);
    }
  }
}
