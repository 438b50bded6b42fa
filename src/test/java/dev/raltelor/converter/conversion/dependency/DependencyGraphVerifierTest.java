/*
 * Tests DependencyGraphVerifier. parseMetadata turns mods.toml bytes into Mod records plus
 * diagnostics. verify takes one Installation per Side, each with a Platform, and returns a Result
 * with diagnostics, per-side load orders and a passed flag. The mod and dep helpers build toml
 * text, with OWNER replaced by the owning mod id. both() puts the same mods on every side, so a
 * fault in force on both sides is reported once per side. codes() flattens diagnostics to strings
 * for whole-list comparison.
 */
package dev.raltelor.converter.conversion.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.dependency.DependencyGraphVerifier.Installation;
import dev.raltelor.converter.conversion.dependency.DependencyGraphVerifier.Mod;
import dev.raltelor.converter.conversion.dependency.DependencyGraphVerifier.Platform;
import dev.raltelor.converter.conversion.dependency.DependencyGraphVerifier.Side;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DependencyGraphVerifierTest {
  private final DependencyGraphVerifier verifier = new DependencyGraphVerifier();

  @Test
  void parseMetadataResolvesJarVersionAndRefusesWhatItCannotType() {
    // The version placeholder is filled from the Optional passed to parseMetadata, so
    // Optional.of("2.3.0") yields version "2.3.0".
    String toml = "modLoader=\"javafml\"\nloaderVersion=\"[36,)\"\n[[mods]]\nmodId=\"alpha\"\nversion=\"${file.jarVersion}\"\n"
        + "[[dependencies.alpha]]\nmodId=\"minecraft\"\nmandatory=true\nversionRange=\"[1.16.5]\"\nordering=\"AFTER\"\nside=\"CLIENT\"\n";
    var parsed = verifier.parseMetadata("a", bytes(toml), Optional.of("2.3.0"));
    assertTrue(parsed.valid(), parsed.diagnostics()::toString);
    Mod mod = parsed.mods().get(0);
    assertEquals(List.of("a", "alpha", "2.3.0", "AFTER", "CLIENT"), List.of(mod.artifactId(), mod.modId(), mod.version(),
        mod.dependencies().get(0).ordering().name(), mod.dependencies().get(0).side().name()));

    // With no jar version to substitute, parsing fails with JAR_VERSION_UNRESOLVED rather than
    // keeping the placeholder.
    var unresolved = verifier.parseMetadata("a", bytes(toml), Optional.empty());
    assertFalse(unresolved.valid());
    assertTrue(unresolved.diagnostics().toString().contains("JAR_VERSION_UNRESOLVED"));
    // An unknown ordering value invalidates the parse and drops that dependency, while the mod
    // itself is still returned.
    var badOrdering = verifier.parseMetadata("a", bytes(toml.replace("\"AFTER\"", "\"LATER\"")), Optional.of("1"));
    assertFalse(badOrdering.valid());
    assertTrue(badOrdering.mods().get(0).dependencies().isEmpty());
    // Byte 0xff cannot appear in UTF-8, so this undecodable input must be refused.
    assertFalse(verifier.parseMetadata("a", new byte[] {(byte) 0xff, '='}, Optional.of("1")).valid());
  }

  @Test
  void refusesAnOpenClosureAndVersionsOutsideTheirRanges() {
    Mod library = mod("lib", "library", "1.0.0", "");
    Mod consumer = mod("con", "consumer", "1.0.0",
        dep("library", true, "[1.0,2)", "NONE", "BOTH") + dep("minecraft", true, "[1.16.5]", "NONE", "BOTH")
            + dep("absent_optional", false, "[1,)", "NONE", "BOTH") + dep("client_only", true, "", "NONE", "CLIENT"));
    // library 1.0.0 fits "[1.0,2)" and minecraft is satisfied by the source platform.
    // absent_optional is not mandatory, so its absence is not reported. Only client_only is
    // reported, and once, because it is a CLIENT-side dependency.
    var result = verifier.verify(both(List.of(library, consumer), Platform.source()));
    // The CLIENT dependency is in force on the client only.
    assertEquals(List.of("MISSING_DEPENDENCY con consumer client_only"), codes(result));

    Mod tooNew = mod("con", "consumer", "1.0.0", dep("library", true, "[2,3)", "NONE", "BOTH"));
    // "[2,3)" excludes library 1.0.0, and the dependency applies on both sides, giving two
    // identical entries.
    assertEquals(List.of("VERSION_RANGE con consumer library", "VERSION_RANGE con consumer library"),
        codes(verifier.verify(both(List.of(library, tooNew), Platform.source()))));
    // "dup" repeats library's id and "mc" claims minecraft, the id the platform already provides.
    // Only the first two diagnostics are checked, and the trailing space shows an empty dependency
    // id.
    var duplicate = verifier.verify(both(List.of(library, mod("dup", "library", "1.0.0", ""), mod("mc", "minecraft", "1", "")), Platform.source()));
    assertEquals(List.of("DUPLICATE_MOD_ID dup library ", "DUPLICATE_MOD_ID mc minecraft "), codes(duplicate).subList(0, 2));

    // The runtime's snapshot version is admitted only through its pinned ranges, and only on the target.
    Mod converted = mod("con", "consumer", "1.0.0", dep("raltelor_runtime", true, "[0.1.1-SNAPSHOT]", "AFTER", "BOTH"));
    // The exact pin "[0.1.1-SNAPSHOT]" passes on the target platform. On the source platform no
    // runtime is present, so the same mod gives MISSING_DEPENDENCY, and a widened range fails
    // VERSION_RANGE even on the target.
    assertTrue(verifier.verify(both(List.of(converted), Platform.target())).passed());
    assertEquals("MISSING_DEPENDENCY", verifier.verify(both(List.of(converted), Platform.source())).diagnostics().get(0).code());
    Mod otherRuntime = mod("con", "consumer", "1.0.0", dep("raltelor_runtime", true, "[0.1.1-SNAPSHOT,0.2)", "NONE", "BOTH"));
    assertEquals("VERSION_RANGE", verifier.verify(both(List.of(otherRuntime), Platform.target())).diagnostics().get(0).code());
  }

  @Test
  void ordersBeforeAndAfterEdgesAndRefusesCycles() {
    Mod library = mod("lib", "library", "1.0.0", dep("minecraft", true, "[1.16.5]", "AFTER", "BOTH"));
    Mod consumer = mod("con", "consumer", "1.0.0", dep("library", true, "", "AFTER", "BOTH"));
    Mod early = mod("early", "early", "1.0.0", dep("consumer", false, "", "BEFORE", "BOTH"));
    // The mods are supplied out of order; the result must still place minecraft, then library,
    // then consumer. The optional BEFORE edge from early must put early ahead of consumer.
    var result = verifier.verify(both(List.of(consumer, early, library), Platform.source()));
    assertTrue(result.passed());
    List<?> order = (List<?>) result.loadOrders().get(0).get("loadOrder");
    assertTrue(order.indexOf("minecraft") < order.indexOf("library") && order.indexOf("library") < order.indexOf("consumer")
        && order.indexOf("early") < order.indexOf("consumer"), order::toString);

    // library now loads AFTER consumer while consumer loads AFTER library. That closes a cycle on
    // each side, reported twice against consumer, with both ids named in the message.
    Mod cyclic = mod("lib", "library", "1.0.0", dep("consumer", false, "", "AFTER", "BOTH"));
    var cycle = verifier.verify(both(List.of(consumer, cyclic), Platform.source()));
    assertFalse(cycle.passed());
    assertEquals(List.of("ORDER_CYCLE con consumer ", "ORDER_CYCLE con consumer "), codes(cycle));
    assertTrue(cycle.diagnostics().get(0).message().contains("consumer, library"));
    // A side-specific edge only closes the cycle on its own side.
    Mod clientCycle = mod("lib", "library", "1.0.0", dep("consumer", false, "", "AFTER", "CLIENT"));
    var clientOnly = verifier.verify(both(List.of(consumer, clientCycle), Platform.source()));
    // With the back edge on CLIENT only, just the client side reports the cycle, and the tree form
    // still shows passed as false.
    assertEquals(1, clientOnly.diagnostics().size());
    assertTrue(clientOnly.diagnostics().get(0).message().startsWith("CLIENT:"));
    assertEquals(false, clientOnly.toTree().get("passed"));
  }

  /**
   * Parses with an empty jar version, so the version must be literal, and returns the first
   * declared mod.
   */
  private Mod mod(String artifact, String modId, String version, String dependencies) {
    String toml = "modLoader=\"javafml\"\nloaderVersion=\"[36,)\"\n[[mods]]\nmodId=\"" + modId + "\"\nversion=\"" + version + "\"\n"
        + dependencies.replace("OWNER", modId);
    return verifier.parseMetadata(artifact, bytes(toml), Optional.empty()).mods().get(0);
  }

  /**
   * An empty range omits the versionRange key altogether, so the dependency carries no range
   * constraint.
   */
  private static String dep(String modId, boolean mandatory, String range, String ordering, String side) {
    return "[[dependencies.OWNER]]\nmodId=\"" + modId + "\"\nmandatory=" + mandatory + "\n"
        + (range.isEmpty() ? "" : "versionRange=\"" + range + "\"\n") + "ordering=\"" + ordering + "\"\nside=\"" + side + "\"\n";
  }

  /**
   * One Installation per Side value, each with no extra entries in its second argument and the
   * same selected mods and platform.
   */
  private static List<Installation> both(List<Mod> selected, Platform platform) {
    return Arrays.stream(Side.values()).map(side -> new Installation(side, List.of(), selected, platform)).toList();
  }

  /**
   * Joins code, artifact, owner and dependency with single spaces; an empty dependency id leaves a
   * trailing space.
   */
  private static List<String> codes(DependencyGraphVerifier.Result result) {
    return result.diagnostics().stream().map(d -> d.code() + " " + d.artifactId() + " " + d.ownerModId() + " " + d.dependencyModId()).toList();
  }

  private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
