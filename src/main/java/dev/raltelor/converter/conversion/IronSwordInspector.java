/*
 * Inspects a selected jar for a single Forge 1.16.5 entry that registers a native iron sword, and
 * builds an IronSwordInspection of checks and blockers without converting anything. The path is:
 * check the file, capture bounded bytes against the selected fingerprint, then validate metadata,
 * the one class and its construction through IronHelmetContract.wiring, bytecode and linkage, the
 * API audit and the exact resource set. A Refused raised during capture becomes an input
 * rejection, while Refused and contract exceptions raised during inspection become blockers.
 * Results build up in one sorted checks map, and the file is hashed again at the end.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.f;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.method;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.same;
import static dev.raltelor.converter.conversion.ClientConfigContract.type;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.conversion.logic.IronSwordApiAudit;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.IronSwordInspection;
import dev.raltelor.converter.service.IronSwordInspectionRequest;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Manifest;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;

/**
 * Recognizes one Forge 1.16.5 entry that registers the native iron sword (IRON, 3, -2.4F, fresh
 * properties) and audits its declarations. It never converts: the mining, tool-action and
 * inherited-behavior drifts stay blockers.
 */
public final class IronSwordInspector {
  /**
   * Capture limits: 2 MiB for all captured bytes together, 128 KiB for each class and 64 KiB for
   * each other entry.
   */
  private static final int CAPTURE_BYTES = 2 * 1024 * 1024, CLASS_BYTES = 128 * 1024,
      RESOURCE_BYTES = 64 * 1024;
  private static final String ITEM = "net/minecraft/item/Item";
  private static final String PROPS = ITEM + "$Properties";
  private static final String SWORD = "net/minecraft/item/SwordItem";
  private static final String TIER = "net/minecraft/item/ItemTier";

  /** The recognized wiring: entry, its factory lambda and the registered path. */
  private record Construction(String entry, String factory, String modId, String registryName) {
    /**
     * The construction values are constants because constructionClosed only returns after matching
     * exactly IRON, 3, -2.4F and fresh properties.
     */
    Map<String, Object> toTree() {
      return Map.of("schemaVersion", 1, "contract", "iron-sword-registration-v1",
          "entry", entry, "factory", factory, "modId", modId, "registryName", registryName,
          "construction", Map.of("tier", "IRON", "attackDamageModifier", 3, "attackSpeedModifier", -2.4F,
              "properties", "FRESH_DEFAULT"),
          "registry", "ITEMS", "classesExecuted", false);
    }
  }

  public IronSwordInspection inspect(IronSwordInspectionRequest request, MappingInputs inputs)
      throws IOException, InputRejectedException {
    TreeMap<String, Object> checks = new TreeMap<>();
    IronSwordInspection.Identity identity = null;
    // recognized and identity change only after construction succeeds, so a failure in a later
    // stage still reports a recognized sword alongside its blocker.
    boolean recognized = false;
    ArrayList<EngineError> blockers = new ArrayList<>();
    // The path is checked before any read, and again in rehash.
    safePath(request.input());
    Map<String, byte[]> entries;
    // A refusal while reading rejects the input instead of becoming a blocker.
    try {
      entries = capture(request.input(), request.inputSha256());
    } catch (Refused refusal) {
      throw new InputRejectedException(refusal.code, refusal.getMessage(), refusal);
    }
    try {
      // Without a complete full-environment mapping scope, the inspection stops here with a
      // SWORD_DATA_SCOPE blocker.
      require(inputs.complete() && inputs.scope() == MappingInputs.Scope.FULL_ENVIRONMENT,
          "SWORD_DATA_SCOPE", "Complete explicitly selected source and target API/mapping data is required");
      OperationControl.stage(OperationStage.SEMANTIC_VALIDATION,
          "Inspecting source identity and dependencies, not converting");
      byte[] metadata = required(entries, "META-INF/mods.toml");
      MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(metadata);
      // Needs exactly one declared mod, the javafml loader and a loader version range that
      // contains 36.
      require(parsed.valid() && parsed.summary().mods().size() == 1
              && "javafml".equals(parsed.summary().modLoader())
              && NumericVersionRange.contains(parsed.summary().loaderVersion(), "36"),
          "SWORD_METADATA", "Expected exactly one source Forge36 JavaFML mod");
      ModDeclaration mod = parsed.summary().mods().get(0);
      require(!Set.of("minecraft", "forge", "raltelor_runtime").contains(mod.modId()),
          "SWORD_IDENTITY", "Reserved mod identity");
      Manifest manifest = SimpleContentConverter.validateManifest(required(entries, "META-INF/MANIFEST.MF"));
      // The ${file.jarVersion} placeholder is resolved from the manifest's Implementation-Version,
      // which may be absent; the null case is refused just below.
      String version = mod.version().equals("${file.jarVersion}")
          ? manifest.getMainAttributes().getValue("Implementation-Version")
          : mod.version();
      require(version != null, "SWORD_IDENTITY", "The mod declares no resolvable version");
      // The source dependency closure is checked here; the target metadata only has to be derivable.
      LifecycleMetadata.verify(metadata, version, false, checks);
      SimpleContentConverter.targetMetadata(metadata, mod.modId(), version);
      TreeMap<String, byte[]> classes = new TreeMap<>();
      // Only .class entries are collected here; the resource check later compares the whole set of
      // entries.
      entries.forEach((path, bytes) -> {
        if (path.endsWith(".class")) classes.put(path, bytes);
      });
      // With exactly one class, the scanner's nodes come from that single entry.
      require(classes.size() == 1, "SWORD_CLASS_COUNT",
          "Exactly one owned entry is required; no subclasses or unrelated classes");
      OperationControl.stage(OperationStage.ARCHIVE_SCAN, "Scanning the one owned class as data");
      Map<String, ClassNode> nodes = new LegacyReferenceScanner().scan(classes).classNodes();
      Construction construction = construction(nodes, mod.modId());
      identity = new IronSwordInspection.Identity(mod.modId(), version, construction.registryName());
      recognized = true;
      checks.put("construction", construction.toTree());
      checks.put("classCount", nodes.size());
      checks.put("methodCount", 3);
      OperationControl.stage(OperationStage.BYTECODE_VALIDATION,
          "Checking original bytecode and source linkage without executing it");
      // Each class byte array is validated on its own; the checks entry below is written only if
      // none of them throws.
      for (byte[] bytes : classes.values()) BytecodeValidator.validate(bytes);
      checks.put("sourceBytecode", "ASM_AND_BASIC_VERIFIER_PASSED");
      checks.put("sourceLinkage",
          new OfflineLinkageVerifier().verify(classes, IronSwordApiAudit.sourceLinkageApi(inputs)).toTree());
      OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
          "Auditing real declaration contracts, without emitting mapping rules");
      checks.put("apiAudit", IronSwordApiAudit.inspect(inputs).toTree());
      OperationControl.stage(OperationStage.RESOURCE_VALIDATION,
          "Checking the finite original recipe, model references and translations");
      checks.put("resources", resources(entries, construction));
      // Recognition never approves conversion: the audited drifts have no implemented recipe.
      blockers.add(error("SWORD_MINING_PREDICATE_DRIFT",
          "Legacy material-based sword efficiency becomes the reloadable SWORD_EFFICIENT tag; no scoped semantic recipe is implemented"));
      blockers.add(error("SWORD_TOOL_ACTION_AND_SWEEP_DRIFT",
          "Target tool actions and sweep dispatch differ from the legacy instanceof check; no preserving contract is implemented"));
      blockers.add(error("TIER_AND_INHERITED_BEHAVIOR_UNQUALIFIED",
          "Tier tag/sorting integration and inherited item, combat, repair and multiplayer behavior are not qualified"));
    } catch (Refused refusal) {
      // A Refused keeps its own code, for example SWORD_METADATA or SWORD_RESOURCE_SET; other
      // exceptions, such as IOException, are not caught and leave inspect.
      blockers.add(error(refusal.code, refusal.getMessage()));
    } catch (SubsetRejectionException | TransformationException refusal) {
      // Contract refusals from the construction or the shared wiring all map to one code, and the
      // message keeps their IRON_SWORD_UNSUPPORTED text.
      blockers.add(error("SWORD_CONTRACT_REJECTED", refusal.getMessage()));
    }
    // The file is read again, so even a blocker-only result is bound to the selected fingerprint.
    rehash(request.input(), request.inputSha256());
    OperationControl.checkpoint();
    return new IronSwordInspection(request.inputSha256(), recognized, Optional.ofNullable(identity), blockers,
        checks);
  }

  /**
   * The one entry: identity fields, the item register on the mod bus and a static factory lambda
   * returning new SwordItem(ItemTier.IRON, 3, -2.4F, new Item.Properties()).
   */
  private static Construction construction(Map<String, ClassNode> nodes, String modId) {
    try {
      return constructionClosed(nodes, modId);
    } catch (TransformationException refusal) {
      // As with the helmet contract, a message that is already prefixed passes through, so the
      // prefix appears exactly once.
      if (refusal.getMessage().startsWith("IRON_SWORD_UNSUPPORTED:")) throw refusal;
      throw new TransformationException("IRON_SWORD_UNSUPPORTED: " + refusal.getMessage(), refusal);
    }
  }

  private static Construction constructionClosed(Map<String, ClassNode> nodes, String modId) {
    // The classes map held exactly one entry before scanning, and this is the class node taken
    // from it.
    ClassNode entry = nodes.values().iterator().next();
    OperationControl.checkpoint();
    contract(PlainBlockContract.closedJava8Entry(entry, 3, 3), "Closed Java-8 entry declaration set");
    // Passing the sword prefix makes wiring's refusals start with IRON_SWORD_UNSUPPORTED, so
    // construction rethrows them unchanged.
    IronHelmetContract.Wiring wiring = IronHelmetContract.wiring(entry, modId, "IRON_SWORD_UNSUPPORTED: ");
    Handle factory = wiring.factory();
    List<AbstractInsnNode> made = code(method(entry, factory.getName(), factory.getDesc(),
        Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC));
    // The length is checked first so each get below is in range; each position is then compared
    // with the expected instruction for new SwordItem(ItemTier.IRON, 3, -2.4F, new
    // Item.Properties()).
    contract(made.size() == 10, "Only the native iron sword construction");
    same(made.get(0), type(Opcodes.NEW, SWORD));
    same(made.get(1), op(Opcodes.DUP));
    same(made.get(2), f(Opcodes.GETSTATIC, TIER, "IRON", "L" + TIER + ";"));
    same(made.get(3), op(Opcodes.ICONST_3));
    // -2.4F needs a constant-pool float.
    contract(made.get(4) instanceof LdcInsnNode speed && Float.valueOf(-2.4F).equals(speed.cst),
        "Exact native attack speed modifier");
    same(made.get(5), type(Opcodes.NEW, PROPS));
    same(made.get(6), op(Opcodes.DUP));
    same(made.get(7), m(Opcodes.INVOKESPECIAL, PROPS, "<init>", "()V"));
    same(made.get(8), m(Opcodes.INVOKESPECIAL, SWORD, "<init>",
        "(Lnet/minecraft/item/IItemTier;IFL" + PROPS + ";)V"));
    same(made.get(9), op(Opcodes.ARETURN));
    return new Construction(entry.name, factory.getName(), modId, wiring.registryName());
  }

  private static Map<String, Object> resources(Map<String, byte[]> entries, Construction construction) {
    String modId = construction.modId(), name = construction.registryName();
    String assets = "assets/" + modId + "/", model = assets + "models/item/" + name + ".json",
        recipe = "data/" + modId + "/recipes/" + name + ".json";
    // The jar must hold exactly these eight paths and no others; for mod id demo and name
    // iron_sword they include assets/demo/models/item/iron_sword.json and
    // data/demo/recipes/iron_sword.json.
    require(entries.keySet().equals(Set.of(construction.entry() + ".class", "META-INF/mods.toml",
            "META-INF/MANIFEST.MF", "pack.mcmeta", model, assets + "lang/en_us.json", assets + "lang/pt_br.json",
            recipe)), "SWORD_RESOURCE_SET",
        "Only the exact original recipe, model and two languages are inspected; unknown files cannot pass through");
    require(json(entries, model).equals(Map.of("parent", "minecraft:item/handheld",
            "textures", Map.of("layer0", "minecraft:item/iron_sword"))), "SWORD_MODEL",
        "Only the native handheld parent and iron-sword texture reference are recognized");
    // BigDecimal.equals also compares scale, so the result count must equal BigDecimal.ONE in
    // scale as well as value.
    require(json(entries, recipe).equals(Map.of("type", "minecraft:crafting_shapeless",
            "ingredients", List.of(Map.of("item", "minecraft:iron_ingot")),
            "result", Map.of("item", modId + ":" + name, "count", BigDecimal.ONE))), "SWORD_RECIPE",
        "Only one exact shapeless iron-ingot ingredient and the declared sword result/count are recognized");
    // For mod id demo and name iron_sword, the only key allowed is item.demo.iron_sword.
    String key = "item." + modId + "." + name;
    for (String lang : List.of("en_us", "pt_br")) {
      Map<?, ?> translations = json(entries, assets + "lang/" + lang + ".json");
      require(translations.keySet().equals(Set.of(key)) && translations.get(key) instanceof String value
          && text(value), "SWORD_TRANSLATIONS",
          "Each language must contain one bounded printable translation for the declared item");
    }
    Map<?, ?> pack = json(entries, "pack.mcmeta");
    // pack must be an object with exactly pack_format, equal to 6 as a BigDecimal, and a
    // description that passes the text check.
    require(pack.keySet().equals(Set.of("pack")) && pack.get("pack") instanceof Map<?, ?> details
            && details.keySet().equals(Set.of("pack_format", "description"))
            && new BigDecimal(6).equals(details.get("pack_format"))
            && details.get("description") instanceof String value && text(value),
        "SWORD_PACK", "Exact source pack format 6 and a bounded text description required");
    TreeMap<String, String> hashes = new TreeMap<>();
    // Only non-class entries are hashed, and the TreeMap sorts the report by path.
    entries.forEach((path, bytes) -> {
      if (!path.endsWith(".class")) hashes.put(path, SimpleContentConverter.hash(bytes));
    });
    return Map.of("status", "FINITE_SOURCE_DATA_CHECKED_NOT_GAME_LOADED", "filesSha256", hashes,
        "bytesChanged", 0,
        "limitation", "A schema/reference check is not recipe execution, asset loading, resource reload or conversion approval");
  }

  /** Printable, bounded text; control and format characters are refused. */
  private static boolean text(String value) {
    // Length counts UTF-16 units, so at most 512; a tab is refused as an ISO control character,
    // and a zero-width joiner is refused as a FORMAT character.
    return !value.isBlank() && value.length() <= 512 && value.codePoints()
        .noneMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT);
  }

  private static Map<?, ?> json(Map<String, byte[]> entries, String path) {
    try {
      // With REPORT set, malformed or unmappable bytes throw CharacterCodingException instead of
      // being silently replaced.
      Object value = BoundedJsonParser.parse(StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(required(entries, path))).toString());
      // This Refused is not caught by the catch below, so a non-object keeps the SWORD_JSON code
      // and its own message.
      require(value instanceof Map, "SWORD_JSON", "Expected JSON object: " + path);
      return (Map<?, ?>) value;
    } catch (CharacterCodingException | BoundedJsonParser.JsonSyntaxException invalid) {
      throw new Refused("SWORD_JSON", "Malformed bounded UTF-8 JSON: " + path);
    }
  }

  private static Map<String, byte[]> capture(Path path, String sha) throws InputRejectedException {
    OperationControl.stage(OperationStage.INPUT_SNAPSHOT, "Capturing bounded selected original bytes");
    TreeMap<String, byte[]> entries = new TreeMap<>();
    // Bytes are requested for every entry, each one capped by its kind through maxCapturedBytes.
    ArchiveScan scan = new SafeJarReader().scan(path, new JarEntryVisitor() {
      int total;

      @Override
      public boolean requiresBytes(String name) {
        return true;
      }

      @Override
      public long maxCapturedBytes(String name) {
        return name.endsWith(".class") ? CLASS_BYTES : RESOURCE_BYTES;
      }

      @Override
      public void visit(String name, byte[] bytes) {
        // Entries are counted before the put: once 16 are stored, a 17th visit is refused, as is
        // any entry that pushes the running total above 2 MiB.
        if ((total += bytes.length) > CAPTURE_BYTES || entries.size() >= 16) {
          throw new Refused("SWORD_CAPTURE_LIMIT", "Finite inspection permits at most 16 files and 2 MiB captured bytes");
        }
        entries.put(name, bytes);
      }
    });
    // The hash comes from the same scan that captured the bytes, so the bytes in use match the
    // selected fingerprint.
    if (!scan.input().sha256().equals(sha)) {
      throw new InputRejectedException("INPUT_CHANGED", "Original no longer matches the selected fingerprint");
    }
    if (scan.archive().signed() || scan.archive().multiRelease() || scan.archive().specialEntryCount() != 0
        || scan.archive().specialEntriesTruncated()) {
      throw new InputRejectedException("SWORD_ARCHIVE_UNSUPPORTED",
          "Special loader entries, signatures or multi-release archive are unsupported");
    }
    return entries;
  }

  private static void safePath(Path path) throws IOException, InputRejectedException {
    // toRealPath resolves links and returns an absolute path, so a relative path or one reached
    // through a linked parent directory differs from it and is refused.
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || !path.equals(path.toRealPath())) {
      throw new InputRejectedException("SWORD_INPUT_PATH",
          "Select a canonical regular file, without observed symlink/junction aliases");
    }
  }

  private static void rehash(Path path, String sha) throws IOException, InputRejectedException {
    safePath(path);
    // No bytes are requested; the scan is run only for the file's hash.
    ArchiveScan scan = new SafeJarReader().scan(path, new JarEntryVisitor() {
      @Override
      public boolean requiresBytes(String name) {
        return false;
      }

      @Override
      public void visit(String name, byte[] bytes) {}
    });
    if (!scan.input().sha256().equals(sha)) {
      throw new InputRejectedException("INPUT_CHANGED", "Original changed during inspection");
    }
  }

  private static byte[] required(Map<String, byte[]> entries, String path) {
    byte[] bytes = entries.get(path);
    // A missing entry becomes a SWORD_ENTRY_MISSING refusal, which is a blocker during inspection.
    require(bytes != null, "SWORD_ENTRY_MISSING", "Missing entry: " + path);
    return bytes;
  }

  private static EngineError error(String code, String message) {
    // Every blocker carries the same fixed remediation text, whatever its code.
    return new EngineError(code, message,
        "Keep the original unchanged. An exact semantic recipe and separate runtime qualification are required; this diagnostic never enables Convert or Apply.");
  }

  private static void contract(boolean condition, String message) {
    // Throws TransformationException, which inspect reports under SWORD_CONTRACT_REJECTED rather
    // than under its own code.
    if (!condition) throw new TransformationException("IRON_SWORD_UNSUPPORTED: " + message);
  }

  private static void require(boolean condition, String code, String message) {
    // Throws Refused, whose code is reported unchanged as a blocker, or as the rejection code
    // during capture.
    if (!condition) throw new Refused(code, message);
  }

  /** A coded refusal: a blocker during inspection, an input rejection during capture. */
  private static final class Refused extends RuntimeException {
    /**
     * The code is kept apart from the message so inspect can report it as the blocker or rejection
     * code.
     */
    final String code;

    Refused(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
