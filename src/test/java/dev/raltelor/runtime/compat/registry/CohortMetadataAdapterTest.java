/*
 * Tests CohortMetadataAdapter, which rewrites the mods.toml and the manifest of a library mod and
 * a consumer that depends on it, for the target platform. The first test feeds each rewritten
 * mods.toml to DependencyGraphVerifier, checks the parsed fields, and then verifies both mods
 * together on every Side. The second test lists inputs that must each be refused with
 * UnsupportedCompatibilityException.
 */
package dev.raltelor.runtime.compat.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.dependency.DependencyGraphVerifier;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class CohortMetadataAdapterTest {
  /**
   * Library metadata: one mod whose version is the ${file.jarVersion} placeholder and whose
   * display name holds escaped quotes, with minecraft as its only dependency.
   */
  private static final String LIBRARY = "modLoader=\"javafml\"\nloaderVersion=\"[36,)\"\nlicense=\"MIT\"\n"
      + "[[mods]]\nmodId=\"lb_cohort_library\"\nversion=\"${file.jarVersion}\"\ndisplayName=\"Library \\\"L\\\"\"\n"
      + "[[dependencies.lb_cohort_library]]\nmodId=\"minecraft\"\nmandatory=true\nversionRange=\"[1.16.5]\"\nordering=\"NONE\"\nside=\"BOTH\"\n";
  /**
   * The consumer depends on forge and on the library at exactly [1.0.0] with ordering AFTER; the
   * refusal cases edit this text by plain string replacement, so those exact substrings must stay.
   */
  private static final String CONSUMER = "modLoader=\"javafml\"\nloaderVersion=\"[36,)\"\n"
      + "[[mods]]\nmodId=\"lb_cohort_consumer\"\nversion=\"1.0.0\"\n"
      + "[[dependencies.lb_cohort_consumer]]\nmodId=\"forge\"\nmandatory=true\nversionRange=\"[36.2,)\"\nordering=\"NONE\"\nside=\"BOTH\"\n"
      + "[[dependencies.lb_cohort_consumer]]\nmodId=\"lb_cohort_library\"\nmandatory=true\nversionRange=\"[1.0.0]\"\nordering=\"AFTER\"\nside=\"BOTH\"\n";

  @Test
  void targetMetadataKeepsThePairAndPassesTheTargetGraph() throws Exception {
    DependencyGraphVerifier verifier = new DependencyGraphVerifier();
    // The library's placeholder version is expected to come out as 1.0.0, as the next assertion
    // but one checks.
    var library = verifier.parseMetadata("lib", CohortMetadataAdapter.targetToml("lb_cohort_library", bytes(LIBRARY)), Optional.of("1.0.0"));
    var consumer = verifier.parseMetadata("con", CohortMetadataAdapter.targetToml("lb_cohort_consumer", bytes(CONSUMER)), Optional.of("1.0.0"));
    assertTrue(library.valid() && consumer.valid(), library.diagnostics() + " " + consumer.diagnostics());
    // modLoader stays javafml while the loader range [36,) becomes [47,48).
    assertEquals(List.of("javafml", "[47,48)", "1.0.0"), List.of(consumer.modLoader(), consumer.loaderVersion(), library.mods().get(0).version()));
    // The forge range [36.2,) becomes [47.4.23,48), the library range is kept, and a third
    // dependency on raltelor_runtime is appended; List equality makes the order part of the check.
    assertEquals(List.of("forge [47.4.23,48)", "lb_cohort_library [1.0.0]", "raltelor_runtime [0.1.1-SNAPSHOT,0.1.2)"),
        consumer.mods().get(0).dependencies().stream().map(d -> d.modId() + " " + d.versionRange()).toList());
    // Builds one Installation per Side value, each holding both converted mods on the target
    // platform, so the pair must resolve on every side.
    var graph = verifier.verify(Arrays.stream(DependencyGraphVerifier.Side.values()).map(side -> new DependencyGraphVerifier.Installation(
        side, List.of(), List.of(library.mods().get(0), consumer.mods().get(0)), DependencyGraphVerifier.Platform.target())).toList());
    // The method-reference supplier turns the diagnostics into a string only if the assertion
    // fails.
    assertTrue(graph.passed(), graph.diagnostics()::toString);
    // The same source bytes always give the same target bytes.
    assertEquals(new String(CohortMetadataAdapter.targetToml("lb_cohort_library", bytes(LIBRARY)), StandardCharsets.UTF_8),
        new String(CohortMetadataAdapter.targetToml("lb_cohort_library", bytes(LIBRARY.replace("loaderVersion=\"[36,)\"\nlicense=\"MIT\"", "license=\"MIT\"\nloaderVersion=\"[36,)\""))), StandardCharsets.UTF_8));

    // The source manifest uses CRLF line ends and the blank line that ends the main section.
    byte[] manifest = CohortMetadataAdapter.targetManifest("lb_cohort_consumer",
        bytes("Manifest-Version: 1.0\r\nImplementation-Version: 1.0.0\r\n\r\n"));
    var attributes = new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes();
    // Implementation-Version is kept, and the profile and runtime version attributes are added.
    assertEquals(List.of("1.0.0", "finite-cohort-pair-v1", "0.1.1-SNAPSHOT"), List.of(attributes.getValue("Implementation-Version"),
        attributes.getValue("RalteLor-Profile"), attributes.getValue("RalteLor-Runtime-Version")));
    // The binding tree's "adapters" entry must be a list of exactly three.
    assertEquals(3, ((List<?>) CohortMetadataAdapter.bindingTree().get("adapters")).size());
  }

  @Test
  void refusesMetadataOutsideTheReviewedShape() {
    // Each label names one shape outside the accepted pair: another mod id, a foreign dependency
    // (jei), the library made optional, the library dependency removed, a second [[mods]] table,
    // truncated TOML, and a manifest with Class-Path.
    Map<String, Runnable> refused = Map.of(
        "unreviewed mod", () -> CohortMetadataAdapter.targetToml("other_mod", bytes(LIBRARY.replace("lb_cohort_library", "other_mod"))),
        "foreign dependency", () -> CohortMetadataAdapter.targetToml("lb_cohort_library", bytes(LIBRARY.replace("\"minecraft\"", "\"jei\""))),
        "optional library", () -> CohortMetadataAdapter.targetToml("lb_cohort_consumer", bytes(CONSUMER.replace("true\nversionRange=\"[1.0.0]\"", "false\nversionRange=\"[1.0.0]\""))),
        "library dropped", () -> CohortMetadataAdapter.targetToml("lb_cohort_consumer", bytes(CONSUMER.substring(0, CONSUMER.lastIndexOf("[[dependencies")))),
        "two mods", () -> CohortMetadataAdapter.targetToml("lb_cohort_library", bytes(LIBRARY + "[[mods]]\nmodId=\"lb_cohort_consumer\"\n")),
        "not toml", () -> CohortMetadataAdapter.targetToml("lb_cohort_library", bytes("modLoader=")),
        "active header", () -> CohortMetadataAdapter.targetManifest("lb_cohort_library", bytes("Manifest-Version: 1.0\r\nClass-Path: x.jar\r\n\r\n")));
    // Each case runs on its own and reports its label on failure, so the map's unspecified
    // iteration order does not matter.
    refused.forEach((label, call) -> assertThrows(UnsupportedCompatibilityException.class, call::run, label));
  }

  /**
   * All fixtures are encoded as UTF-8.
   */
  private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
