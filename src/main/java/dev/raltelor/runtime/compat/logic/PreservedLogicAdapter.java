/*
 * Validates and rewrites JVM type descriptors through a class-name map, lists the reference trees
 * of the adapters the logic-preserving profile depends on, and builds that profile's jar manifest.
 * remapDescriptor walks the descriptor with a one-element offset array that type advances past
 * each parsed type, which keeps parsing and output in step. Every structural violation ends in
 * fail, which throws UnsupportedCompatibilityException. bindingTree relies on AdapterCatalog, and
 * targetManifest relies on ModMetadataAdapter; neither uses the descriptor code.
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

/** Descriptor remapping, binding tree and manifest for the logic-preserving profile. */
public final class PreservedLogicAdapter {
  /**
   * Profile identifier that targetManifest writes as the RalteLor-Profile attribute.
   */
  public static final String PROFILE = "logic-preserving-v1";

  private PreservedLogicAdapter() {}

  /** Rewrites class names in a field or method descriptor through the given mapping; malformed descriptors or invalid mapped names are rejected. */
  public static String remapDescriptor(String descriptor, Map<String, String> classes) {
    // Input longer than 4096 characters is rejected before any scanning, which bounds the work. A
    // null map is rejected here because type calls getOrDefault on it.
    if (descriptor == null || descriptor.isEmpty() || descriptor.length() > 4096 || classes == null) throw new UnsupportedCompatibilityException("Invalid bounded descriptor mapping request");
    StringBuilder result = new StringBuilder();
    // One-element array used as a mutable cursor, so that type can advance the position this
    // method reads.
    int[] offset = new int[]{0};
    if (descriptor.charAt(0) == '(') {
      result.append('(');
      offset[0]++;
      while (offset[0] < descriptor.length() && descriptor.charAt(offset[0]) != ')') type(descriptor, offset, result, classes, false);
      // Reaching the end without a closing parenthesis means the parameter list is unterminated.
      if (offset[0] >= descriptor.length()) fail();
      result.append(')');
      offset[0]++;
      type(descriptor, offset, result, classes, true);
    } else type(descriptor, offset, result, classes, false);
    // Characters left after one complete type, as in II used as a field descriptor, leave the
    // cursor short of the end and are rejected.
    if (offset[0] != descriptor.length()) fail();
    return result.toString();
  }

  /**
   * Parses one type at the cursor and appends its mapped form; allowVoid is true only for a
   * method's return position.
   */
  private static void type(String descriptor, int[] offset, StringBuilder result, Map<String, String> classes, boolean allowVoid) {
    if (offset[0] >= descriptor.length()) fail();
    int arrays = 0;
    while (offset[0] < descriptor.length() && descriptor.charAt(offset[0]) == '[') {
      // More than 255 array dimensions are rejected, in line with the JVM limit on array
      // dimensions.
      if (++arrays > 255) fail();
      result.append('[');
      offset[0]++;
    }
    if (offset[0] >= descriptor.length()) fail();
    char kind = descriptor.charAt(offset[0]++);
    // Primitive codes are copied as they are; V passes only as an unarrayed return type, so [V or
    // a void parameter fails.
    if ("ZCBSIFJD".indexOf(kind) >= 0 || kind == 'V' && allowVoid && arrays == 0) {
      result.append(kind);
      return;
    }
    if (kind != 'L') fail();
    // A class name runs to the next semicolon, and a missing semicolon means the reference type is
    // unterminated.
    int end = descriptor.indexOf(';', offset[0]);
    if (end < 0) fail();
    String before = descriptor.substring(offset[0], end);
    // Names that are absent from the map are kept unchanged.
    String after = classes.getOrDefault(before, before);
    // Both the source name and the mapped name must be slash-separated identifier segments, so a
    // mapping value containing dots, semicolons or empty segments cannot corrupt the output.
    if (!internalName(before) || !internalName(after)) fail();
    result.append('L').append(after).append(';');
    offset[0] = end + 1;
  }

  private static boolean internalName(String name) { return name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*"); }

  private static void fail() { throw new UnsupportedCompatibilityException("Malformed descriptor or non-structural type substitution"); }

  /** Binding tree listing the reference trees of the adapters this profile requires. */
  public static Map<String, Object> bindingTree() {
    // Each of the five ids is resolved through AdapterCatalog.require in list order, and that
    // order becomes the order of the adapters list.
    return Map.of("schemaVersion", 1, "runtimeVersion", "0.1.1-SNAPSHOT", "adapters", List.of(
        "logic.symbol-contracts.v1", "logic.mod-manifest.v1", "logic.adapter-bindings.v1",
        "registry.mod-metadata.v1", "client.resource-pack.v1").stream().map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
  }

  /** Takes the metadata target manifest and adds the profile attribute. */
  public static byte[] targetManifest(String version) {
    // Any IOException from parsing the source bytes or writing the manifest is rethrown as
    // IllegalStateException.
    try {
      // Starting from the metadata adapter's manifest for the version keeps its attributes;
      // putValue only adds the profile attribute or replaces one with the same name.
      Manifest manifest = new Manifest(new ByteArrayInputStream(ModMetadataAdapter.targetManifest(version)));
      manifest.getMainAttributes().putValue("RalteLor-Profile", PROFILE);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      manifest.write(bytes);
      return bytes.toByteArray();
    } catch (IOException impossible) { throw new IllegalStateException(impossible); }
  }
}
