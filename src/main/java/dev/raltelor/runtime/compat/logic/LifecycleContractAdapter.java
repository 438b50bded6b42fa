/*
 * Rewrites method descriptors for two lifecycle call sites and builds the lifecycle-preserving
 * manifest and binding tree. methodDescriptor returns a fixed descriptor for those two calls and
 * otherwise passes the new descriptor through, and targetManifest layers a single profile
 * attribute onto the manifest from PreservedLogicAdapter, not the mod-metadata one.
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

/** Descriptor mappings for lifecycle types plus the lifecycle-preserving profile manifest. */
public final class LifecycleContractAdapter {
  /**
   * Stored as RalteLor-Profile, replacing any profile value the preserved-logic manifest carries.
   */
  public static final String PROFILE = "lifecycle-preserving-v1";

  private LifecycleContractAdapter() {}

  /**
   * Checks run in order: RegistryObject.get returning IForgeRegistryEntry becomes
   * "()Ljava/lang/Object;", and ModLoadingContext.registerConfig taking ForgeConfigSpec takes the
   * IConfigSpec parameter instead; both ignore newDescriptor. owner is dereferenced first, so it
   * must be non-null.
   */
  public static String methodDescriptor(String owner, String name, String oldDescriptor, String newDescriptor) {
    if (owner.equals("net/minecraftforge/fml/RegistryObject")
        && name.equals("get") && oldDescriptor.equals("()Lnet/minecraftforge/registries/IForgeRegistryEntry;")) {
      return "()Ljava/lang/Object;";
    }
    if (owner.equals("net/minecraftforge/fml/ModLoadingContext")
        && name.equals("registerConfig")
        && oldDescriptor.equals(
            "(Lnet/minecraftforge/fml/config/ModConfig$Type;Lnet/minecraftforge/common/ForgeConfigSpec;)V")) {
      return "(Lnet/minecraftforge/fml/config/ModConfig$Type;"
          + "Lnet/minecraftforge/fml/config/IConfigSpec;)V";
    }
    // Reached only when neither special case matched; both descriptors must be present even though
    // only newDescriptor is returned.
    if (oldDescriptor == null || newDescriptor == null) {
      throw new UnsupportedCompatibilityException("Null lifecycle descriptor");
    }
    return newDescriptor;
  }

  public static byte[] targetManifest(String modVersion) {
    try {
      var manifest = new Manifest(
          new ByteArrayInputStream(PreservedLogicAdapter.targetManifest(modVersion)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", PROFILE);
      var bytes = new ByteArrayOutputStream();
      manifest.write(bytes);
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * The adapter ids are listed inline; each is resolved through AdapterCatalog.require and reduced
   * to its reference tree, in list order.
   */
  public static Map<String, Object> bindingTree() {
    return Map.of(
        "schemaVersion", 1,
        "runtimeVersion", "0.1.1-SNAPSHOT",
        "adapters", List.of("logic.symbol-contracts.v1", "logic.lifecycle-contracts.v1",
                "logic.lifecycle-manifest.v1", "logic.lifecycle-bindings.v1",
                "registry.mod-metadata.v1", "client.resource-pack.v1")
            .stream().map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
  }
}
