/*
 * Builds a two-jar cohort and a minimal mapping profile, then drives LegacyEngineService cohort
 * planning and inspection. The cohort is a library and a consumer whose constructor calls the
 * library. Planning must block even though the source pair links and its dependency graph closes,
 * because no reviewed-pair recipe exists. The included preview data refuses these unreviewed
 * hashes. A consumer whose version range excludes the library fails at the graph step. The helpers
 * write each jar with a manifest, a mods.toml and ASM-built classes, and hash it for the request.
 */
package dev.raltelor.converter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.CohortTargetPlanner;
import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.SimpleContentConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class CohortJobTest {
  private static final String MOD = "net/minecraftforge/fml/common/Mod";
  @TempDir Path dir;

  @Test
  void planCohortChecksAnUnreviewedPairAndEndsBlocked() throws Exception {
    MappingData profile = MappingData.profile(profile());
    Path library = jar("library.jar", "demo_library", "", Map.of(
        "dev/example/library/LibraryMod.class", modClass("dev/example/library/LibraryMod", "demo_library", false),
        "dev/example/library/Score.class", scoreClass()));
    // Both jars set Implementation-Version to 1.0.0, which ${file.jarVersion} picks up; the range
    // [1.0.0,2) includes it.
    Path consumer = jar("consumer.jar", "demo_consumer", dependency("demo_library", "[1.0.0,2)"), Map.of(
        "dev/example/consumer/ConsumerMod.class", modClass("dev/example/consumer/ConsumerMod", "demo_consumer", true)));

    try (LegacyEngineService engine = new LegacyEngineService()) {
      // join waits for the asynchronous job and returns its outcome.
      EngineOutcome<CohortTargetPlanner.Result> outcome = engine.planCohort(new CohortPlanningRequest(request(profile, library, consumer)))
          .completion().toCompletableFuture().join();
      assertEquals(EngineOutcome.Status.BLOCKED, outcome.status());
      assertEquals("COHORT_TARGET_BLOCKED", outcome.error().orElseThrow().code());
      CohortTargetPlanner.Result result = outcome.value().orElseThrow();
      // The source pair links and its graph closes; only the reviewed-pair recipe is missing.
      assertTrue(result.source().sourceLinkagePassed(), () -> result.source().diagnostics().toString());
      var graph = result.source().graph().orElseThrow();
      assertTrue(graph.passed());
      // The library comes before the consumer, as the consumer's AFTER ordering requires.
      assertEquals(List.of("demo_library", "forge", "minecraft", "demo_consumer"), graph.loadOrders().get(0).get("loadOrder"));
      assertEquals("FINITE_COHORT_RECIPE_REQUIRED", result.diagnostics().get(0).code());
      // Nothing was produced for the target side because planning stopped before it.
      assertTrue(result.candidates().isEmpty() && result.targetGraph().isEmpty());
      assertEquals("BLOCKED", result.toTree().get("status"));

      // The included cohort data admits only the reviewed fixture hashes.
      var builtin = engine.planCohort(new CohortPlanningRequest(request(MappingData.builtinCohortPreview(), library, consumer)))
          .completion().toCompletableFuture().join().value().orElseThrow();
      assertEquals("FINITE_COHORT_DATA_SCOPE", builtin.source().diagnostics().get(0).error().code());

      // A consumer whose range excludes the library is stopped by the source graph.
      Path newer = jar("newer.jar", "demo_consumer", dependency("demo_library", "[2,3)"), Map.of(
          "dev/example/consumer/ConsumerMod.class", modClass("dev/example/consumer/ConsumerMod", "demo_consumer", true)));
      // Inspection runs only the source stage, so the range failure shows up here.
      var inspected = engine.inspectCohort(request(profile, library, newer)).completion().toCompletableFuture().join();
      assertEquals(EngineOutcome.Status.BLOCKED, inspected.status());
      var source = inspected.value().orElseThrow();
      assertEquals("COHORT_DEPENDENCY_GRAPH", source.diagnostics().get(0).error().code());
      assertEquals("VERSION_RANGE", source.graph().orElseThrow().diagnostics().get(0).code());
      assertFalse(source.sourceLinkagePassed());
    }
  }

  /**
   * Lists the library first and the consumer second, each with its hash, and checks them against
   * the given mapping data.
   */
  private static CohortInspectionRequest request(MappingData data, Path library, Path consumer) throws Exception {
    return new CohortInspectionRequest(List.of(new CohortInspectionRequest.Artifact("library", library, sha(library)),
        new CohortInspectionRequest.Artifact("consumer", consumer, sha(consumer))), data);
  }

  /** Six one-class mapping files and one API jar holding only the @Mod declaration, for both sides. */
  private Path profile() throws IOException {
    // This one official file serves as client and server mappings for both versions.
    Files.writeString(dir.resolve("official.txt"), "com.example.Named -> a:\n");
    Files.writeString(dir.resolve("legacy.tsrg"), "a com/example/Named\n");
    Files.writeString(dir.resolve("target.tsrg"), "tsrg2 obf srg\na com/example/Named\n");
    ClassWriter writer = new ClassWriter(0);
    // Declares @Mod as an annotation interface whose value() returns String, matching the "value"
    // element that modClass sets.
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_ANNOTATION,
        MOD, null, "java/lang/Object", new String[] {"java/lang/annotation/Annotation"});
    writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "value", "()Ljava/lang/String;", null, null).visitEnd();
    writer.visitEnd();
    LegacyModJars.write(dir.resolve("api.jar"), Map.of(MOD + ".class", writer.toByteArray()));
    // Both versions point at the same files, so only the version keys differ between the sides.
    return Files.writeString(dir.resolve("profile.properties"), String.join("\n",
        "legacy.minecraft=1.16.5", "legacy.forge=36.2.42", "target.minecraft=1.20.1", "target.forge=47.4.23",
        "legacy.clientMappings=official.txt", "legacy.serverMappings=official.txt", "legacy.srg=legacy.tsrg",
        "target.clientMappings=official.txt", "target.serverMappings=official.txt", "target.srg=target.tsrg",
        "legacy.apiJars=api.jar", "target.apiJars=api.jar"));
  }

  private Path jar(String name, String modId, String dependencies, Map<String, byte[]> classes) throws IOException {
    // The TreeMap orders entries by name, so the jar layout does not depend on the order of the
    // input map.
    Map<String, byte[]> entries = new TreeMap<>(classes);
    entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nImplementation-Version: 1.0.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    // OWNER is replaced with the mod id so that every dependency table, including the minecraft
    // one added here, attaches to this mod.
    entries.put("META-INF/mods.toml", ("modLoader=\"javafml\"\nloaderVersion=\"[36,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\"" + modId
        + "\"\nversion=\"${file.jarVersion}\"\n" + dependency("minecraft", "[1.16.5]") + dependencies).replace("OWNER", modId)
        .getBytes(StandardCharsets.UTF_8));
    return LegacyModJars.write(dir.resolve(name), entries);
  }

  private static String dependency(String modId, String range) {
    // Minecraft gets ordering NONE, and any other dependency gets AFTER.
    return "[[dependencies.OWNER]]\nmodId=\"" + modId + "\"\nmandatory=true\nversionRange=\"" + range + "\"\nordering=\""
        + (modId.equals("minecraft") ? "NONE" : "AFTER") + "\"\nside=\"BOTH\"\n";
  }

  /** A @Mod class whose constructor optionally calls the library's Score.value(). */
  private static byte[] modClass(String name, String modId, boolean callsLibrary) {
    // The constructor has code, so maxs and frames are computed; the zeros passed to visitMaxs are
    // replaced.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
    // true makes the annotation visible at runtime.
    var annotation = writer.visitAnnotation("L" + MOD + ";", true);
    annotation.visit("value", modId);
    annotation.visitEnd();
    MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    init.visitCode();
    init.visitVarInsn(Opcodes.ALOAD, 0);
    init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
    // The static call leaves an int on the stack; POP drops it so the constructor returns with an
    // empty stack.
    if (callsLibrary) {
      init.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/example/library/Score", "value", "()I", false);
      init.visitInsn(Opcodes.POP);
    }
    init.visitInsn(Opcodes.RETURN);
    init.visitMaxs(0, 0);
    init.visitEnd();
    writer.visitEnd();
    return writer.toByteArray();
  }

  private static byte[] scoreClass() {
    // Score has one static value() that returns 7; it exists only as a target the consumer links
    // against.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, "dev/example/library/Score", null, "java/lang/Object", null);
    MethodVisitor value = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "value", "()I", null, null);
    value.visitCode();
    value.visitIntInsn(Opcodes.BIPUSH, 7);
    value.visitInsn(Opcodes.IRETURN);
    value.visitMaxs(0, 0);
    value.visitEnd();
    writer.visitEnd();
    return writer.toByteArray();
  }

  private static String sha(Path path) throws Exception {
    // The jar's bytes are hashed with the same function the converter uses, so the request's
    // hashes match what the engine computes.
    return SimpleContentConverter.hash(Files.readAllBytes(path));
  }
}
