/*
 * Describes the owned receiver candidate profile: the adapter ids it needs, a binding tree built
 * from their catalog reference trees, and a tagged jar manifest. requiredAdapters feeds
 * bindingTree. targetManifest starts from ModMetadataAdapter's manifest for the given version and
 * adds three attributes.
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

/** Static-candidate adapter set, binding tree and manifest for the owned receiver profile. */
public final class ReceiverArtifactAdapter {
  /**
   * Profile id that is written as RalteLor-Profile.
   */
  public static final String ID = "owned-receiver-candidate-v1";

  private ReceiverArtifactAdapter() {}

  /**
   * Fixed, unmodifiable list of catalog ids; its order sets the order of the binding tree's
   * adapters list.
   */
  public static List<String> requiredAdapters() {
    return List.of("logic.symbol-contracts.v1", "logic.receiver-manifest.v1", "logic.receiver-bindings.v1",
        "registry.mod-metadata.v1", "client.resource-pack.v1");
  }

  public static Map<String, Object> bindingTree() {
    // Each id is resolved through AdapterCatalog.require and replaced by its reference tree, and
    // Map.of makes the result unmodifiable.
    return Map.of("schemaVersion", 1, "runtimeVersion", "0.1.1-SNAPSHOT", "adapters",
        requiredAdapters().stream().map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
  }

  public static byte[] targetManifest(String version) {
    // Parsing the base manifest keeps its attributes, and putValue replaces any attribute with the
    // same name. Any IOException becomes IllegalStateException.
    try {
      Manifest manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(version)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      manifest.getMainAttributes().putValue("RalteLor-Receiver-Revision", "1");
      // Uses the same STATIC-CANDIDATE-ONLY qualification value as the other candidate profiles.
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      manifest.write(bytes);
      return bytes.toByteArray();
    } catch (IOException impossible) { throw new IllegalStateException(impossible); }
  }
}
