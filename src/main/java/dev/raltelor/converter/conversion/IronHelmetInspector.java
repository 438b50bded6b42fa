/*
 * Inspects one selected jar that should hold a single-class Forge 1.16.5 mod defining a helmet
 * item, and reports findings without converting or writing anything. `inspect` checks the path,
 * captures bounded entry bytes and confirms the caller's SHA-256. It then runs ordered checks on
 * metadata, dependencies, manifest, the one class, bytecode, linkage, API audit and resources.
 * Each check throws the private `Refused` on failure, and `inspect` turns it into a blocker rather
 * than an exception. A final rehash confirms the file did not change meanwhile.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.conversion.logic.IronHelmetApiAudit;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.IronHelmetInspection;
import dev.raltelor.converter.service.IronHelmetInspectionRequest;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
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

import org.objectweb.asm.tree.ClassNode;

public final class IronHelmetInspector {
  /**
   * Caps for captured bytes: 2,097,152 bytes across all entries, 131,072 per class entry and
   * 65,536 per other entry.
   */
  private static final int CAPTURE_BYTES = 2 * 1024 * 1024, CLASS_BYTES = 128 * 1024,
      RESOURCE_BYTES = 64 * 1024;

  /**
   * Every returned inspection has at least one blocker: the full path adds three fixed ones, and
   * any caught refusal adds one. `identity` stays null and `recognized` stays false unless checks
   * get past the contract proof.
   */
  public IronHelmetInspection inspect(IronHelmetInspectionRequest request, MappingInputs inputs)
      throws IOException, InputRejectedException {
    TreeMap<String, Object> checks = new TreeMap<>();
    IronHelmetInspection.Identity identity = null;
    boolean recognized = false;
    ArrayList<EngineError> blockers = new ArrayList<>();
    // The path is checked before any bytes are read, so a symlink or non-canonical path fails as
    // rejected input, not as a blocker.
    safePath(request.input());
    Map<String, byte[]> entries;
    try {
      // A capture-limit refusal here aborts the whole inspection with the same code instead of
      // becoming a blocker, because the archive was never fully read.
      entries = capture(request.input(), request.inputSha256());
    } catch (Refused refusal) {
      throw new InputRejectedException(refusal.code, refusal.getMessage(), refusal);
    }
    try {
      // Runs first, so incomplete or narrower mapping inputs block before any metadata is parsed.
      require(
          inputs.complete() && inputs.scope() == MappingInputs.Scope.FULL_ENVIRONMENT,
          "HELMET_DATA_SCOPE",
          "Complete explicitly selected source and target API/mapping data is required");
      OperationControl.stage(
          OperationStage.SEMANTIC_VALIDATION,
          "Inspecting source identity and dependencies, not converting");
      byte[] metadata = required(entries, "META-INF/mods.toml");
      MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(metadata);
      // The loader range must admit "36", and exactly one mod must be declared; a jar declaring
      // two mods fails even if both are valid.
      require(
          parsed.valid()
              && parsed.summary().mods().size() == 1
              && "javafml".equals(parsed.summary().modLoader())
              && NumericVersionRange.contains(parsed.summary().loaderVersion(), "36"),
          "HELMET_METADATA",
          "Expected exactly one source Forge36 JavaFML mod");
      ModDeclaration mod = parsed.summary().mods().get(0);
      require(
          !Set.of("minecraft", "forge", "raltelor_runtime").contains(mod.modId()),
          "HELMET_IDENTITY",
          "Reserved mod identity");
      // Each dependency must be minecraft or forge on side BOTH, and its range must admit 36.2.42
      // for forge or 1.16.5 for minecraft. A jar with no dependencies passes this loop.
      for (DependencyDeclaration dependency : parsed.summary().dependencies()) {
        require(
            Set.of("minecraft", "forge").contains(dependency.modId())
                && "BOTH".equals(dependency.side())
                && NumericVersionRange.contains(
                    dependency.versionRange(), dependency.modId().equals("forge") ? "36.2.42" : "1.16.5"),
            "HELMET_DEPENDENCY",
            "Only explicit BOTH-side platform dependencies admitting the exact source baseline are inspected; other dependencies require an independent contract");
      }
      Manifest manifest =
          SimpleContentConverter.validateManifest(required(entries, "META-INF/MANIFEST.MF"));
      // The `${file.jarVersion}` placeholder is resolved from the manifest's
      // Implementation-Version; any other declared version is used as written.
      String version =
          mod.version().equals("${file.jarVersion}")
              ? manifest.getMainAttributes().getValue("Implementation-Version")
              : mod.version();
      // Adds lifecycle findings into `checks`, so they appear in the report even if a later step
      // refuses.
      LifecycleMetadata.verify(metadata, version, false, checks);
      SimpleContentConverter.targetMetadata(metadata, mod.modId(), version);
      TreeMap<String, byte[]> classes = new TreeMap<>();
      // Class entries are split from resources by the `.class` suffix alone; everything else is
      // treated as data.
      entries.forEach((p, b) -> {
        if (p.endsWith(".class")) classes.put(p, b);
      });
      require(
          classes.size() == 1,
          "HELMET_CLASS_COUNT",
          "Exactly one owned entry is required; no subclasses or unrelated classes");
      OperationControl.stage(
          OperationStage.ARCHIVE_SCAN, "Scanning the one owned class as data");
      // The class bytes are parsed as data into ASM trees here; none of this code runs them.
      Map<String, ClassNode> nodes =
          new LegacyReferenceScanner().scan(classes).classNodes();
      // Supplies the entry class, factory method name, registry name and mod id that later checks
      // and `resources` rely on.
      IronHelmetContract.Proof proof =
          IronHelmetContract.validate(nodes, mod.modId(), version);
      // The factory must take no arguments and return `net/minecraft/item/Item`, the 1.16.5 source
      // name; a target-namespace descriptor fails here.
      require(
          nodes.get(proof.entry()).methods.stream()
              .anyMatch(m ->
                  m.name.equals(proof.factory())
                      && m.desc.equals("()Lnet/minecraft/item/Item;")),
          "HELMET_SOURCE_NAMESPACE",
          "Only the selected Forge 1.16.5 source namespace is admitted");
      // `recognized` becomes true here, so a refusal in bytecode, linkage, audit or resource
      // checks still reports a recognized identity along with a blocker.
      identity =
          new IronHelmetInspection.Identity(
              mod.modId(), version, proof.registryName());
      recognized = true;
      checks.put("construction", proof.toTree());
      checks.put("classCount", nodes.size());
      checks.put("methodCount", 3);
      OperationControl.stage(
          OperationStage.BYTECODE_VALIDATION,
          "Checking original bytecode and source linkage without executing it");
      // Every class is validated, though the earlier count check leaves exactly one.
      for (byte[] bytes : classes.values()) BytecodeValidator.validate(bytes);
      checks.put("sourceBytecode", "ASM_AND_BASIC_VERIFIER_PASSED");
      checks.put(
          "sourceLinkage",
          new OfflineLinkageVerifier()
              .verify(classes, IronHelmetApiAudit.sourceLinkageApi(inputs))
              .toTree());
      OperationControl.stage(
          OperationStage.MAPPING_RESOLUTION,
          "Auditing real declaration contracts, without emitting mapping rules");
      checks.put("apiAudit", IronHelmetApiAudit.inspect(inputs).toTree());
      OperationControl.stage(
          OperationStage.RESOURCE_VALIDATION,
          "Checking the finite original recipe, model references and translations");
      checks.put("resources", resources(entries, proof));
      // These three blockers are added on every run that reaches this point, so even a fully
      // passing inspection never approves conversion.
      blockers.add(
          error(
              "HELMET_EQUIPMENT_TYPE_CONTRACT_CHANGED",
              "Legacy EquipmentSlotType.HEAD becomes contextual ArmorItem.Type.HELMET construction; no exact semantic recipe is implemented"));
      blockers.add(
          error(
              "HELMET_USE_CONTRACT_CHANGED",
              "Legacy empty-slot equip differs from target native swap; the fixed runtime operation is not bound to a conversion recipe and does not qualify inherited call paths"));
      blockers.add(
          error(
              "HELMET_INHERITED_BEHAVIOR_UNQUALIFIED",
              "Inherited armor/item contracts, dispenser equip, attributes, damage, repair and multiplayer are not qualified"));
    } catch (Refused refusal) {
      // The refusal's own code is kept, so callers see which check failed, for example
      // `HELMET_RESOURCE_SET`.
      blockers.add(error(refusal.code, refusal.getMessage()));
    } catch (SubsetRejectionException | TransformationException refusal) {
      blockers.add(error("HELMET_CONTRACT_REJECTED", refusal.getMessage()));
    }
    // Runs after both the normal and the caught-refusal paths. It is not in a finally block, so
    // any uncaught exception skips it.
    rehash(request.input(), request.inputSha256());
    OperationControl.checkpoint();
    return new IronHelmetInspection(
        request.inputSha256(), recognized, Optional.ofNullable(identity), blockers, checks);
  }

  /**
   * The entry set must equal these eight paths exactly, with nothing extra or missing. With mod id
   * `foo` and registry name `bar`, the recipe is `data/foo/recipes/bar.json` and the model is
   * `assets/foo/models/item/bar.json`.
   */
  private static Map<String, Object> resources(Map<String, byte[]> entries, IronHelmetContract.Proof proof) {
    String assets = "assets/" + proof.modId() + "/", data = "data/" + proof.modId() + "/recipes/", name = proof.registryName();
    Set<String> expected = Set.of(
        proof.entry() + ".class",
        "META-INF/mods.toml",
        "META-INF/MANIFEST.MF",
        "pack.mcmeta",
        assets + "models/item/" + name + ".json",
        assets + "lang/en_us.json",
        assets + "lang/pt_br.json",
        data + name + ".json");
    require(
        entries.keySet().equals(expected),
        "HELMET_RESOURCE_SET",
        "Only the exact original recipe, model and two languages are inspected; unknown files cannot pass through");
    String model = assets + "models/item/" + name + ".json";
    // Compared by whole-map equality, so any extra key such as a second texture layer fails.
    require(
        json(entries, model)
            .equals(Map.of("parent", "minecraft:item/generated", "textures", Map.of("layer0", "minecraft:item/iron_helmet"))),
        "HELMET_MODEL",
        "Only the audited native generated parent and iron-helmet texture reference are recognized");
    // The count is compared with `BigDecimal.equals`, which also compares scale, so the parsed
    // value must equal `BigDecimal.ONE` including scale. An omitted count fails because the key
    // set differs.
    require(
        json(entries, data + name + ".json")
            .equals(
                Map.of(
                    "type",
                    "minecraft:crafting_shapeless",
                    "ingredients",
                    List.of(Map.of("item", "minecraft:iron_ingot")),
                    "result",
                    Map.of("item", proof.modId() + ":" + name, "count", BigDecimal.ONE))),
        "HELMET_RECIPE",
        "Only one exact shapeless iron-ingot ingredient and the declared helmet result/count are recognized");
    // With mod id `foo` and name `bar`, the only allowed key is `item.foo.bar`.
    String key = "item." + proof.modId() + "." + name;
    for (String lang : List.of("en_us", "pt_br")) {
      Map<?, ?> translations = json(entries, assets + "lang/" + lang + ".json");
      require(
          translations.keySet().equals(Set.of(key))
              && translations.get(key) instanceof String value
              && text(value),
          "HELMET_TRANSLATIONS",
          "Each language must contain one bounded printable translation for the declared item");
    }
    Map<?, ?> pack = json(entries, "pack.mcmeta");
    // Requires exactly the `pack` object with `pack_format` and `description`. The format is
    // compared as `BigDecimal` 6, scale included.
    require(
        pack.keySet().equals(Set.of("pack"))
            && pack.get("pack") instanceof Map<?, ?> details
            && details.keySet().equals(Set.of("pack_format", "description"))
                && new BigDecimal(6).equals(details.get("pack_format"))
            && details.get("description") instanceof String value
            && text(value),
        "HELMET_PACK",
        "Exact source pack format 6 and a bounded text description required");
    // Only resource hashes are reported. The `TreeMap` keeps them sorted by path, so the order is
    // stable from run to run.
    TreeMap<String, String> hashes = new TreeMap<>();
    entries.forEach((p, b) -> {
      if (!p.endsWith(".class")) hashes.put(p, SimpleContentConverter.hash(b));
    });
    // The fixed hashes are constant reference values reported as data; nothing here computes or
    // checks them.
    return Map.of(
        "status", "FINITE_SOURCE_DATA_CHECKED_NOT_GAME_LOADED",
        "filesSha256", hashes,
        "bytesChanged", 0,
        "nativeReferenceBasis",
            "Pinned historical source/target client-resource review, not attestation of caller-supplied game files; no native resources are bundled",
        "nativeResourceArchiveSha256",
            Map.of(
                "1.16.5", "00b5ebbc33e95ea88c1ab80601599c9827e9aa861d93ccc2cfcbbfd996e86263",
                "1.20.1", "56b71336d2b4fdffd197f56595b0da93e32a946f78f382a299b8f4b92758bb0f"),
        "nativeTextureSha256",
            "db530074cf0a2b1e6d6958f66536625764f47e00e3c1cc9f558586c24a5cf9dc",
        "nativeGeneratedModelSha256",
            "63190611202e75ad7b812bc9a4b31bd53f3e186895d7b53e5e280b0d1e30a67a",
        "limitation",
            "A schema/reference check is not recipe execution, asset loading, resource reload or conversion approval");
  }

  /**
   * `length()` counts UTF-16 units, so a string of 300 supplementary characters counts as 600.
   * Control characters and format characters such as zero-width joiners fail.
   */
  private static boolean text(String value) {
    return !value.isBlank()
        && value.length() <= 512
        && value.codePoints()
            .noneMatch(
                c ->
                    Character.isISOControl(c)
                        || Character.getType(c) == Character.FORMAT);
  }

  /**
   * A missing entry throws `HELMET_ENTRY_MISSING` from `required`, which this catch does not
   * handle. Bad UTF-8 or JSON syntax becomes `HELMET_JSON`, and so does a top-level array or
   * scalar.
   */
  private static Map<?, ?> json(Map<String, byte[]> entries, String path) {
    try {
      // `REPORT` makes invalid byte sequences throw instead of being silently replaced with
      // U+FFFD.
      CharsetDecoder decoder =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT);
      Object value = BoundedJsonParser.parse(decoder.decode(ByteBuffer.wrap(required(entries, path))).toString());
      require(value instanceof Map, "HELMET_JSON", "Expected JSON object: " + path);
      return (Map<?, ?>) value;
    } catch (CharacterCodingException | BoundedJsonParser.JsonSyntaxException invalid) {
      throw new Refused("HELMET_JSON", "Malformed bounded UTF-8 JSON: " + path);
    }
  }

  /**
   * Also checks that the scanned bytes hash to the caller's fingerprint, so later checks use
   * exactly the selected content.
   */
  private static Map<String, byte[]> capture(Path path, String sha) throws InputRejectedException {
    OperationControl.stage(
        OperationStage.INPUT_SNAPSHOT, "Capturing bounded selected original bytes");
    TreeMap<String, byte[]> entries = new TreeMap<>();
    ArchiveScan scan =
        new SafeJarReader()
            .scan(
                path,
                new JarEntryVisitor() {
                  // Running total of captured bytes. Each entry is capped by `maxCapturedBytes`,
                  // and capture stops past 2 MiB, so this `int` cannot overflow.
                  int total;

                  @Override
                  public boolean requiresBytes(String name) {
                    // Bytes are needed for every entry, since metadata, classes and resources are
                    // all checked or hashed later.
                    return true;
                  }

                  @Override
                  public long maxCapturedBytes(String name) {
                    return name.endsWith(".class") ? CLASS_BYTES : RESOURCE_BYTES;
                  }

                  @Override
                  public void visit(String name, byte[] bytes) {
                    // The total is increased before the test. The 17th entry is refused because 16
                    // are already stored, and so is any entry that brings the total to 2,097,153
                    // bytes.
                    if ((total += bytes.length) > CAPTURE_BYTES || entries.size() >= 16) {
                      throw new Refused(
                          "HELMET_CAPTURE_LIMIT",
                          "Finite inspection permits at most 16 files and 2 MiB captured bytes");
                    }
                    entries.put(name, bytes);
                  }
                });
    // Plain string equality, so the fingerprint must match exactly, including letter case.
    if (!scan.input().sha256().equals(sha)) {
      throw new InputRejectedException("INPUT_CHANGED", "Original no longer matches the selected fingerprint");
    }
    // Signed, multi-release or special-entry archives are rejected outright, even when their hash
    // matches.
    if (scan.archive().signed()
        || scan.archive().multiRelease()
        || scan.archive().specialEntryCount() != 0
        || scan.archive().specialEntriesTruncated()) {
      throw new InputRejectedException(
          "HELMET_ARCHIVE_UNSUPPORTED",
          "Special loader entries, signatures or multi-release archive are unsupported");
    }
    return entries;
  }

  private static void safePath(Path path) throws IOException, InputRejectedException {
    // `NOFOLLOW_LINKS` rejects a file that is itself a symlink. Comparing with `toRealPath`
    // rejects relative paths and paths that resolve through linked directories. A missing file
    // fails the first test, so `toRealPath` is not reached for it.
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || !path.equals(path.toRealPath())) {
      throw new InputRejectedException("HELMET_INPUT_PATH", "Select a canonical regular file, without observed symlink/junction aliases");
    }
  }

  /**
   * Repeats the path check and rehashes without capturing bytes, catching a file that was replaced
   * or turned into a link during inspection.
   */
  private static void rehash(Path path, String sha) throws IOException, InputRejectedException {
    safePath(path);
    ArchiveScan scan =
        new SafeJarReader()
            .scan(
                path,
                new JarEntryVisitor() {
                  @Override
                  public boolean requiresBytes(String name) {
                    return false;
                  }

                  @Override
                  public void visit(String name, byte[] bytes) {}
                });
    if (!scan.input().sha256().equals(sha)) throw new InputRejectedException("INPUT_CHANGED", "Original changed during inspection");
  }

  /**
   * Throws `Refused` instead of returning null, so callers never see a missing entry as empty
   * bytes.
   */
  private static byte[] required(Map<String, byte[]> entries, String path) {
    byte[] bytes = entries.get(path);
    require(bytes != null, "HELMET_ENTRY_MISSING", "Missing entry: " + path);
    return bytes;
  }

  /**
   * Every blocker carries the same remediation text; only the code and message vary.
   */
  private static EngineError error(String code, String message) {
    return new EngineError(
        code,
        message,
        "Keep the original unchanged. An exact semantic recipe and separate runtime qualification are required; this diagnostic never enables Convert or Apply.");
  }

  private static void require(boolean condition, String code, String message) {
    if (!condition) throw new Refused(code, message);
  }

  /**
   * Unchecked, so it can pass out of lambdas and the jar visitor callback. It carries a code that
   * `inspect` copies into blockers.
   */
  private static final class Refused extends RuntimeException {
    final String code;

    Refused(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
