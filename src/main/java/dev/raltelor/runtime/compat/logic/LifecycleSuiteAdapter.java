/*
 * Holds the lifecycle suite candidate's descriptor rewrite, adapter id list, binding tree and
 * manifest. methodDescriptor handles one ModConfig call and otherwise passes the new descriptor
 * through, bindingTree resolves requiredAdapters through AdapterCatalog, and targetManifest adds
 * the candidate attributes to the mod-metadata manifest for the given mod version.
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
import java.util.Objects;
import java.util.jar.Manifest;

/** Static metadata for the lifecycle suite candidate. */
public final class LifecycleSuiteAdapter {
  /**
   * Written as the RalteLor-Profile manifest value.
   */
  public static final String ID = "lifecycle-suite-candidate-v1";

  private LifecycleSuiteAdapter() {}

  /**
   * Example: owner ModConfig, name getSpec and old descriptor
   * "()Lnet/minecraftforge/common/ForgeConfigSpec;" give
   * "()Lnet/minecraftforge/fml/config/IConfigSpec;" whatever newDescriptor is. Any other call
   * returns newDescriptor, and a null there throws NullPointerException.
   */
  public static String methodDescriptor(String owner, String name, String oldDescriptor, String newDescriptor) {
    if (owner.equals("net/minecraftforge/fml/config/ModConfig")
        && name.equals("getSpec") && oldDescriptor.equals("()Lnet/minecraftforge/common/ForgeConfigSpec;")) {
      return "()Lnet/minecraftforge/fml/config/IConfigSpec;";
    }
    return Objects.requireNonNull(newDescriptor);
  }

  /**
   * Seven ids, including the lifecycle contracts and config-spec identity; bindingTree keeps this
   * order.
   */
  public static List<String> requiredAdapters() {
    return List.of(
        "logic.symbol-contracts.v1",
        "logic.lifecycle-contracts.v1",
        "logic.config-spec-identity.v1",
        "logic.lifecycle-suite-manifest.v1",
        "logic.lifecycle-suite-bindings.v1",
        "registry.mod-metadata.v1",
        "client.resource-pack.v1");
  }

  /**
   * The map and its "adapters" list are immutable.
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
      var manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(modVersion)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      manifest.getMainAttributes().putValue("RalteLor-Lifecycle-Suite-Revision", "1");
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      var output = new ByteArrayOutputStream();
      manifest.write(output);
      return output.toByteArray();
    } catch (IOException impossible) {
      // Parse or write failures surface as unchecked IllegalStateException.
      throw new IllegalStateException(impossible);
    }
  }
}
