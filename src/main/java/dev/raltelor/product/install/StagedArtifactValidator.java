/*
 * Checks that a staged jar is exactly the output the converter generates for one simple-content
 * mod, before it may be installed. Every entry is read into a sorted map, and the checks then run
 * in a fixed order: archive hash and special entries, mods.toml metadata and its three
 * dependencies, manifest bytes, content plan and adapter bindings, the single bootstrap class and
 * its constructor instructions, the remaining resources and pack.mcmeta. Any failed check throws
 * an IOException through require, so the first mismatch ends validation, and a ValidatedCandidate
 * is returned only when every check passes.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.conversion.ContentResourceValidator;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.MetadataSummary;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.runtime.SimpleContentPlan;
import dev.raltelor.runtime.compat.AdapterBindings;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;
import dev.raltelor.runtime.compat.world.BlockMiningAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Manifest;
import java.util.stream.StreamSupport;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Strictly validates one staged artifact against the generated single-mod output recipe. */
final class StagedArtifactValidator {
  private StagedArtifactValidator() {
  }

  /**
   * Holds the mod id from metadata and the plan version, which has already been required equal to
   * the metadata version.
   */
  record ValidatedCandidate(String modId, String modVersion) {
  }

  /**
   * The expected hash is compared with String.equals against the scan's input hash, so it must use
   * the same letter case and format.
   */
  static ValidatedCandidate validate(Path payload, String expectedSha) throws Exception {
    // The TreeMap keeps entry names sorted, so the list of class names built later has a stable
    // order; a repeated entry name would replace the earlier bytes.
    Map<String, byte[]> entries = new TreeMap<>();
    var scan = new SafeJarReader().scan(payload, new JarEntryVisitor() {
      // Running total of bytes captured across all entries of this one scan.
      private long captured;

      @Override
      public boolean requiresBytes(String name) {
        return true;
      }

      @Override
      public long maxCapturedBytes(String name) {
        // Per-entry capture limit given to the reader, 16 MiB.
        return 16L * 1024L * 1024L;
      }

      @Override
      public void visit(String name, byte[] content) throws IOException {
        captured += content.length;
        // Total cap across entries: four entries of exactly 16 MiB reach 64 MiB and pass, and one
        // more byte fails the scan.
        if (captured > 64L * 1024L * 1024L) {
          throw new IOException("Staged captured payload exceeds 64 MiB");
        }
        entries.put(name, content);
      }
    });
    require(scan.input().sha256().equals(expectedSha), "Staged hash differs from the session conversion result");
    // Both conditions are needed, because a truncated special-entry count could hide entries that
    // were never counted.
    require(scan.archive().specialEntryCount() == 0 && !scan.archive().specialEntriesTruncated(),
        "Staged archive has special loader features");

    MetadataAnalysis metadata = new ForgeMetadataAnalyzer().analyze(required(entries, "META-INF/mods.toml"));
    // An empty findings list passes allMatch, and any finding whose code is not LB-M019 rejects
    // the artifact even when the metadata is marked valid.
    require(metadata.valid() && metadata.findings().stream().allMatch(finding -> finding.code().equals("LB-M019")),
        "Staged metadata is invalid, unknown or truncated");
    MetadataSummary summary = metadata.summary();
    require(summary.mods().size() == 1 && summary.modLoader().equals("javafml"),
        "Only one generated JavaFML mod can be installed");
    // get(0) is safe because exactly one mod was required just above.
    String modId = summary.mods().get(0).modId();
    require(!List.of("minecraft", "forge", "raltelor_runtime").contains(modId),
        "Reserved mod identity");
    // The map is keyed by "loaderVersion" and by each dependency mod id, and gives the ranges
    // expected for the fixed game and loader versions.
    Map<String, String> targetRanges = ModMetadataAdapter.targetRanges("1.16.5", "36.2.42");
    require(summary.loaderVersion().equals(targetRanges.get("loaderVersion"))
            && summary.dependencies().size() == 3, "Generated target dependencies differ from the implemented adapter");
    Set<String> dependencyIds = new HashSet<>();
    for (DependencyDeclaration dependency : summary.dependencies()) {
      // HashSet.add returns false for a repeated id, so a duplicate fails here even though exactly
      // three entries were required. Only raltelor_runtime is ordered AFTER; the other two
      // must be NONE.
      require(dependencyIds.add(dependency.modId()) && dependency.ownerModId().equals(modId)
              && dependency.mandatoryDeclared() && dependency.mandatory()
              && dependency.side().equals("BOTH")
              && dependency.versionRange().equals(targetRanges.get(dependency.modId()))
              && dependency.ordering().equals(dependency.modId().equals("raltelor_runtime")
                  ? "AFTER" : "NONE"),
          "Generated dependency identity, range, ordering or side differs");
    }
    // Together with the size of three and the duplicate check in the loop, this pins the set to
    // exactly these three ids.
    require(dependencyIds.equals(Set.of("minecraft", "forge", "raltelor_runtime")),
        "Unsupported dependency closure");

    // The manifest is parsed to read the profile attribute and then also compared byte for byte,
    // so attribute order and line endings must match the adapter's output too.
    Manifest manifest = new Manifest(new ByteArrayInputStream(required(entries, "META-INF/MANIFEST.MF")));
    require("simple-content-v1".equals(manifest.getMainAttributes().getValue("RalteLor-Profile")),
        "Missing supported profile marker");
    require(java.util.Arrays.equals(required(entries, "META-INF/MANIFEST.MF"),
        ModMetadataAdapter.targetManifest(summary.mods().get(0).version())),
        "Generated manifest differs from the implemented adapter");
    // The path is derived from the mod id. For example, mod "ore" gives
    // META-INF/raltelor/ore/content.json.
    String plannedPath = "META-INF/raltelor/" + modId + "/content.json";
    SimpleContentPlan plan = SimpleContentPlan.read(
        new ByteArrayInputStream(required(entries, plannedPath)), modId);
    require(plan.modVersion().equals(summary.mods().get(0).version()),
        "Plan version differs from metadata");
    String adapterPath = "META-INF/raltelor/" + modId + "/adapters.json";
    AdapterBindings.verify(required(entries, adapterPath), plan);

    String bootstrapOwner = "dev/raltelor/generated/" + modId + "/ConvertedMod";
    // Comparing with a one-element list rejects both extra classes and a bootstrap stored under
    // any other name.
    require(entries.keySet().stream().filter(name -> name.endsWith(".class")).toList()
            .equals(List.of(bootstrapOwner + ".class")),
        "Staged output must contain only its one generated mod bootstrap");
    byte[] bootstrap = required(entries, bootstrapOwner + ".class");
    // The bootstrap is validated as the only class available, so it can refer to no other class
    // inside the archive.
    BytecodeValidator.validate(bootstrap, Map.of(bootstrapOwner, bootstrap));

    verifyBootstrap(bootstrap, bootstrapOwner, modId, plannedPath);

    ContentPlan content = content(plan);
    // The plan and adapter files, and later the mining tag, were checked on their own, so they are
    // removed before the remaining entries go to ContentResourceValidator.
    Map<String, byte[]> resources = new TreeMap<>(entries);
    resources.remove(plannedPath);
    resources.remove(adapterPath);
    if (!plan.blocks().isEmpty()) {
      // The expected tag is rendered and parsed back, so the comparison is between parsed JSON
      // values and ignores whitespace and key order in the staged file.
      String expected = new CanonicalReportWriter().toJsonTree(new TreeMap<>(BlockMiningAdapter.targetTag(modId,
          plan.blocks().stream().map(SimpleContentPlan.BlockDefinition::name).toList())));
      require(json(required(entries, "data/minecraft/tags/blocks/mineable/pickaxe.json"))
          .equals(BoundedJsonParser.parse(expected)), "Generated mining tag differs from its adapter");
      resources.remove("data/minecraft/tags/blocks/mineable/pickaxe.json");
    }
    ContentResourceValidator.validate(resources, content);
    Object packMetadata = json(required(entries, "pack.mcmeta"));
    // BigDecimal.compareTo ignores scale, so a pack_format of 15 or 15.0 passes and 15.5 fails;
    // the root and the pack object must have exactly the listed keys.
    require(packMetadata instanceof Map<?, ?> root && root.keySet().equals(Set.of("pack"))
            && root.get("pack") instanceof Map<?, ?> pack && pack.keySet().equals(Set.of("description", "pack_format"))
            && pack.get("description") instanceof String
            && pack.get("pack_format") instanceof Number number
            && new java.math.BigDecimal(number.toString()).compareTo(java.math.BigDecimal.valueOf(15)) == 0,
        "Target pack format is not the supported format 15");
    return new ValidatedCandidate(modId, plan.modVersion());
  }

  private static void verifyBootstrap(
      byte[] bootstrapBytes,
      String bootstrapOwner,
      String modId,
      String plannedPath) throws IOException {
    ClassNode bootstrap = new ClassNode();
    // Parsing with flags 0 keeps labels, line numbers and frames; the instruction list below drops
    // them again.
    new ClassReader(bootstrapBytes).accept(bootstrap, 0);
    require(bootstrap.name.equals(bootstrapOwner) && bootstrap.superName.equals("java/lang/Object")
            && bootstrap.version == Opcodes.V17 && bootstrap.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER
            | Opcodes.ACC_FINAL) && bootstrap.fields.isEmpty() && bootstrap.interfaces.isEmpty()
            && bootstrap.methods.size() == 1,
        "Generated bootstrap header differs from the supported recipe");
    // ASM stores annotation values as alternating name and value, so this list allows only value
    // equal to the mod id.
    require(bootstrap.visibleAnnotations != null && bootstrap.visibleAnnotations.size() == 1
            && bootstrap.visibleAnnotations.get(0).desc.equals("Lnet/minecraftforge/fml/common/Mod;")
            && bootstrap.visibleAnnotations.get(0).values.equals(List.of("value", modId)),
        "Bootstrap @Mod identity differs");
    MethodNode constructor = bootstrap.methods.get(0);
    // ASM pseudo-instructions such as labels, line numbers and frames report opcode -1, so only
    // real instructions are counted.
    List<AbstractInsnNode> code = StreamSupport.stream(constructor.instructions.spliterator(), false)
        .filter(instruction -> instruction.getOpcode() >= 0).toList();
    AdapterDescriptor loader = AdapterCatalog.require("registry.simple-content.v1");
    // The eight instructions are: super constructor call, push the mod id, push the bootstrap
    // class literal, take its class loader, push the plan path, call the catalog's static loader
    // with those three values, and return.
    require(constructor.name.equals("<init>") && constructor.desc.equals("()V")
            && constructor.access == Opcodes.ACC_PUBLIC && constructor.tryCatchBlocks.isEmpty() && code.size() == 8
            && code.get(0) instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == 0
            && call(code.get(1), Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V")
            && code.get(2) instanceof LdcInsnNode mod && modId.equals(mod.cst)
            && code.get(3) instanceof LdcInsnNode owner
            && Type.getObjectType(bootstrapOwner).equals(owner.cst)
            && call(code.get(4), Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;")
            && code.get(5) instanceof LdcInsnNode planPath && plannedPath.equals(planPath.cst)
            && call(code.get(6), Opcodes.INVOKESTATIC, loader.owner(), loader.method(), loader.descriptor())
            && code.get(7).getOpcode() == Opcodes.RETURN,
        "Bootstrap contains calls outside its implemented adapter recipe");
  }

  /**
   * Accepts any object, so a node that is not a method call simply gives false; interface calls
   * never match.
   */
  private static boolean call(Object instruction, int opcode, String owner, String name, String descriptor) {
    return instruction instanceof MethodInsnNode method && method.getOpcode() == opcode && !method.itf
        && method.owner.equals(owner) && method.name.equals(name) && method.desc.equals(descriptor);
  }

  /**
   * Copies the runtime plan field by field into the converter's ContentPlan types, keeping the
   * item, block and sound order, so the converter's resource validator can check the staged
   * resources against it.
   */
  private static ContentPlan content(SimpleContentPlan plan) {
    return new ContentPlan(plan.modId(), plan.modVersion(), plan.items().stream()
        .map(item -> new ContentPlan.ItemDefinition(item.name(), item.block(),
            new ContentPlan.ItemProperties(item.properties().stackSize(), item.properties().durability(),
                item.properties().fireResistant(), item.properties().rarity(), item.properties().creativeTab())))
        .toList(), plan.blocks().stream()
            .map(block -> new ContentPlan.BlockDefinition(block.name(),
                new ContentPlan.BlockProperties(block.properties().material(), block.properties().hardness(),
                    block.properties().resistance(), block.properties().sound(),
                    block.properties().requiresCorrectTool(), block.properties().noOcclusion())))
            .toList(), plan.sounds().stream()
                .map(sound -> new ContentPlan.SoundDefinition(sound.name(), sound.resourceLocation())).toList());
  }

  private static Object json(byte[] bytes) throws Exception {
    // new String replaces malformed UTF-8 with replacement characters instead of failing.
    return BoundedJsonParser.parse(new String(bytes, StandardCharsets.UTF_8));
  }

  /**
   * Turns a missing entry into an IOException that names the entry.
   */
  private static byte[] required(Map<String, byte[]> entries, String name) throws IOException {
    byte[] result = entries.get(name);
    require(result != null, "Missing generated resource: " + name);
    return result;
  }

  /**
   * Shared failure path: every failed check in the installer becomes an IOException carrying the
   * given message.
   */
  static void require(boolean condition, String message) throws IOException {
    if (!condition) {
      throw new IOException(message);
    }
  }
}
