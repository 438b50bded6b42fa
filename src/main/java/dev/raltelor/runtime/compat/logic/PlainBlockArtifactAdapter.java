/*
 * Describes the plain block candidate: a fixed five-step call sequence that builds stone block
 * properties, a descriptor rewrite for RegistryObject.get, the adapter ids it needs, and the
 * binding tree and manifest built from them. Owner names are kept in JVM internal form, with
 * slashes and $ for nested classes, so they can be joined straight into "L...;" descriptor
 * strings.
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

/** Stone properties call sequence, registry descriptor mapping and metadata for the plain block candidate. */
public final class PlainBlockArtifactAdapter {
  /**
   * Written into the manifest as RalteLor-Profile.
   */
  public static final String ID = "plain-block-candidate-v1";

  /**
   * The nested Properties builder type; it serves both as an owner and, wrapped as "L...;", as a
   * return type in the call descriptors.
   */
  private static final String PROPERTIES =
      "net/minecraft/world/level/block/state/BlockBehaviour$Properties";
  private static final String COLOR = "net/minecraft/world/level/material/MapColor";
  private static final String INSTRUMENT =
      "net/minecraft/world/level/block/state/properties/NoteBlockInstrument";

  private PlainBlockArtifactAdapter() {}

  /**
   * Each entry maps kind, owner, name and descriptor. Each FIELD entry sits just before the
   * VIRTUAL call whose single parameter has that field's type: STONE precedes mapColor, BASEDRUM
   * precedes instrument, and both calls return Properties, as of() does.
   */
  public static List<Map<String, String>> stonePropertiesCalls() {
    return List.of(
        call("STATIC", PROPERTIES, "of", "()L" + PROPERTIES + ";"),
        call("FIELD", COLOR, "STONE", "L" + COLOR + ";"),
        call("VIRTUAL", PROPERTIES, "mapColor",
            "(L" + COLOR + ";)L" + PROPERTIES + ";"),
        call("FIELD", INSTRUMENT, "BASEDRUM", "L" + INSTRUMENT + ";"),
        call("VIRTUAL", PROPERTIES, "instrument",
            "(L" + INSTRUMENT + ";)L" + PROPERTIES + ";"));
  }

  /**
   * Map.of gives an immutable four-entry map and throws NullPointerException if any argument is
   * null.
   */
  private static Map<String, String> call(String kind, String owner, String name, String descriptor) {
    return Map.of("kind", kind, "owner", owner, "name", name, "descriptor", descriptor);
  }

  /**
   * Only RegistryObject.get with the IForgeRegistryEntry return maps to "()Ljava/lang/Object;",
   * and every other call gets structuralDescriptor back unchanged. owner and name are dereferenced
   * first, so they must be non-null; oldDescriptor is read only once both match.
   */
  public static String registryDescriptor(
      String owner, String name, String oldDescriptor, String structuralDescriptor) {
    return owner.equals("net/minecraftforge/fml/RegistryObject")
        && name.equals("get")
        && oldDescriptor.equals("()Lnet/minecraftforge/registries/IForgeRegistryEntry;")
        ? "()Ljava/lang/Object;" : structuralDescriptor;
  }

  /**
   * Eight ids, including native registration, the stone properties recipe and stone mining;
   * bindingTree keeps this order.
   */
  public static List<String> requiredAdapters() {
    return List.of(
        "logic.symbol-contracts.v1",
        "block.native-registration.v1",
        "block.stone-properties-recipe.v1",
        "block.plain-manifest.v1",
        "block.plain-bindings.v1",
        "world.stone-mining.v1",
        "registry.mod-metadata.v1",
        "client.resource-pack.v1");
  }

  /**
   * Each id resolves through AdapterCatalog.require to its reference tree; the map and list
   * returned are immutable.
   */
  public static Map<String, Object> bindingTree() {
    return Map.of(
        "schemaVersion", 1,
        "runtimeVersion", "0.1.1-SNAPSHOT",
        "adapters", requiredAdapters().stream()
            .map(AdapterCatalog::require)
            .map(AdapterDescriptor::referenceTree)
            .toList());
  }

  public static byte[] targetManifest(String modVersion) {
    try {
      // The attributes below extend the parsed mod-metadata manifest and replace any same-named
      // entries.
      var manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(modVersion)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      manifest.getMainAttributes().putValue("RalteLor-Plain-Block-Revision", "1");
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      var output = new ByteArrayOutputStream();
      manifest.write(output);
      return output.toByteArray();
    } catch (IOException impossible) {
      // Parse or write failures are rethrown as unchecked IllegalStateException.
      throw new IllegalStateException(impossible);
    }
  }
}
