/*
 * Describes the server config candidate profile: the catalog ids it needs, including lifecycle
 * contracts, a binding tree of their reference trees, and a jar manifest. requiredAdapters feeds
 * bindingTree. targetManifest builds on ModMetadataAdapter's manifest for the version and adds
 * profile, revision and qualification attributes.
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

/** Static-candidate adapter set, binding tree and manifest for the server config profile. */
public final class ServerConfigArtifactAdapter {
  /**
   * Profile id that is written as RalteLor-Profile.
   */
  public static final String ID = "server-config-candidate-v1";

  private ServerConfigArtifactAdapter() {}

  public static List<String> requiredAdapters() {
    // Six ids whose order carries over into the binding tree's adapters list.
    return List.of("logic.symbol-contracts.v1", "logic.lifecycle-contracts.v1", "logic.server-config-manifest.v1",
        "logic.server-config-bindings.v1", "registry.mod-metadata.v1", "client.resource-pack.v1");
  }

  public static Map<String, Object> bindingTree() {
    // Each id is resolved through AdapterCatalog.require and mapped to its reference tree.
    return Map.of("schemaVersion", 1, "runtimeVersion", "0.1.1-SNAPSHOT", "adapters",
        requiredAdapters().stream().map(AdapterCatalog::require)
            .map(AdapterDescriptor::referenceTree).toList());
  }

  public static byte[] targetManifest(String version) {
    try {
      // Attributes from the base manifest are kept, and putValue overwrites same-named ones. Any
      // IOException is rethrown as IllegalStateException.
      Manifest manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(version)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      // Revision attribute that is specific to the server config profile.
      manifest.getMainAttributes().putValue("RalteLor-Server-Config-Revision", "1");
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      manifest.write(bytes);
      return bytes.toByteArray();
    } catch (IOException impossible) { throw new IllegalStateException(impossible); }
  }
}
