/*
 * Builds the half-shape stone block candidate profile and guards the block properties call
 * sequence it depends on. stonePropertiesCalls takes the sequence reported by
 * PlainBlockArtifactAdapter, checks it against EXPECTED_STONE_CALLS and returns copies of each
 * entry; any difference throws UnsupportedCompatibilityException. requiredAdapters, bindingTree
 * and targetManifest follow the pattern of the other candidate profiles and add a static-shape
 * revision attribute.
 */
package dev.raltelor.runtime.compat.logic;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/** Static-candidate adapter set for the half-shape stone block; the stone properties recipe must match exactly. */
public final class StaticShapeBlockArtifactAdapter {
  public static final String ID = "static-shape-block-candidate-v1";
  /**
   * Owner internal names, reused to build the expected descriptors below.
   */
  private static final String PROPERTIES = "net/minecraft/world/level/block/state/BlockBehaviour$Properties";
  private static final String COLOR = "net/minecraft/world/level/material/MapColor";
  private static final String INSTRUMENT = "net/minecraft/world/level/block/state/properties/NoteBlockInstrument";
  /**
   * The exact five-step recipe is Properties.of(), then MapColor.STONE passed to mapColor, then
   * NoteBlockInstrument.BASEDRUM passed to instrument. Order, keys and values all count.
   */
  private static final List<Map<String, String>> EXPECTED_STONE_CALLS = List.of(
      expected("STATIC", PROPERTIES, "of", "()L" + PROPERTIES + ";"),
      expected("FIELD", COLOR, "STONE", "L" + COLOR + ";"),
      expected("VIRTUAL", PROPERTIES, "mapColor", "(L" + COLOR + ";)L" + PROPERTIES + ";"),
      expected("FIELD", INSTRUMENT, "BASEDRUM", "L" + INSTRUMENT + ";"),
      expected("VIRTUAL", PROPERTIES, "instrument", "(L" + INSTRUMENT + ";)L" + PROPERTIES + ";"));

  private StaticShapeBlockArtifactAdapter() {}

  public static List<Map<String, String>> stonePropertiesCalls() {
    List<Map<String, String>> calls = PlainBlockArtifactAdapter.stonePropertiesCalls();
    // Validation runs before copying, so a mismatched list never reaches callers.
    validateStonePropertiesCalls(calls);
    // Each map is copied with Map.copyOf into an unmodifiable list.
    return calls.stream().map(Map::copyOf).toList();
  }

  static void validateStonePropertiesCalls(List<Map<String, String>> calls) {
    // List.equals compares in order and Map.equals compares every key-value pair, so a reordered
    // call, an extra call or an extra key in any entry fails.
    if (!EXPECTED_STONE_CALLS.equals(calls)) throw new UnsupportedCompatibilityException("Static half-shape STONE recipe changed; independent review required");
  }

  /**
   * Builds one four-key call record; in the expected list, kind is STATIC, FIELD or VIRTUAL.
   */
  private static Map<String, String> expected(String kind, String owner, String name, String descriptor) {
    return Map.of("kind", kind, "owner", owner, "name", name, "descriptor", descriptor);
  }

  /**
   * Eight catalog ids covering registration, stone properties, mining, metadata and resources;
   * their order sets the order of the binding tree.
   */
  public static List<String> requiredAdapters() {
    return List.of("logic.symbol-contracts.v1", "block.native-registration.v1",
        "block.static-half-stone-properties.v1", "block.static-shape-manifest.v1",
        "block.static-shape-bindings.v1", "world.stone-mining.v1",
        "registry.mod-metadata.v1", "client.resource-pack.v1");
  }

  public static Map<String, Object> bindingTree() {
    return Map.of("schemaVersion", 1, "runtimeVersion", "0.1.1-SNAPSHOT", "adapters",
        requiredAdapters().stream().map(AdapterCatalog::require)
            .map(AdapterDescriptor::referenceTree).toList());
  }

  public static byte[] targetManifest(String version) {
    try {
      Manifest manifest = new Manifest(new ByteArrayInputStream(
          ModMetadataAdapter.targetManifest(version)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", ID);
      // Revision attribute for this profile, set alongside the shared profile and qualification
      // attributes.
      manifest.getMainAttributes().putValue("RalteLor-Static-Shape-Revision", "1");
      manifest.getMainAttributes().putValue("RalteLor-Qualification", "STATIC-CANDIDATE-ONLY");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      manifest.write(bytes);
      return bytes.toByteArray();
    } catch (IOException impossible) { throw new IllegalStateException(impossible); }
  }
}
