/*
 * Re-reads an original mod archive and its logic-preserving candidate from disk, ties each to its
 * selected SHA-256 digest, and runs a fixed sequence of checks: source identity, candidate
 * metadata, manifest, bindings and pack, class-set and body preservation, target linkage, and byte
 * equality of every other file. Each check goes through require, which throws the private Refused
 * exception. inspect catches the first refusal or contract exception and records it as the only
 * blocker, and checks keeps the results gathered before it. Changed, aliased or unsupported
 * archives are thrown as InputRejectedException instead. Both files are hashed again at the end,
 * so the returned inspection covers the whole run.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.conversion.logic.VerifiedLogicMappings;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.converter.service.PreservedArtifactRequest;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;
import dev.raltelor.runtime.compat.logic.PreservedLogicAdapter;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Independent readback of one original and its logic-preserving candidate. Both archives are read
 * again from disk and bound to their selected digests. The candidate passes only when it keeps
 * every original class body, links against the target declarations, carries the profile's target
 * metadata and otherwise holds exactly the original's files. It runs inside the caller's operation
 * and never enters one of its own; only the static OperationControl helpers are used.
 */
public final class PreservedArtifactInspector {
  /**
   * Per-entry caps are chosen by suffix in capture; ENTRIES counts the files of one archive and
   * CAPTURE_BYTES sums the captured bytes of all of them.
   */
  private static final int CLASS_BYTES = 2 * 1024 * 1024, RESOURCE_BYTES = 1024 * 1024,
      CAPTURE_BYTES = 32 * 1024 * 1024, ENTRIES = 512;
  /**
   * These three paths and the per-mod adapters.json built in inspect are the entries the candidate
   * rewrites; they are checked against derived expectations instead of being compared byte for
   * byte.
   */
  private static final String MANIFEST = "META-INF/MANIFEST.MF", METADATA = "META-INF/mods.toml",
      PACK = "pack.mcmeta";

  /**
   * A failed check leaves the try block at once, so later checks neither run nor appear in checks.
   * classCount and methodCount stay 0 and identity stays absent when the failure comes before they
   * are set. Input that fails capture or the final rehash is thrown, not reported.
   */
  public PreservedArtifactInspection inspect(PreservedArtifactRequest request, MappingInputs inputs)
      throws IOException, InputRejectedException {
    // A TreeMap keeps the report keys in sorted order.
    TreeMap<String, Object> checks = new TreeMap<>();
    // Gets at most one element, added by one of the two catch blocks.
    ArrayList<EngineError> blockers = new ArrayList<>();
    // Set only after the candidate's metadata has passed, so a failing source or candidate
    // metadata check returns an empty identity.
    PreservedArtifactInspection.Identity identity = null;
    int classCount = 0, methodCount = 0;
    // A changed or unreadable file is a rejection of the input, not a blocker.
    Map<String, byte[]> original = capture(request.original(), request.originalSha256());
    Map<String, byte[]> candidate = capture(request.candidate(), request.candidateSha256());
    try {
      // Checked before any content, so an incomplete or narrower mapping scope is the blocker even
      // when the archives would fail later checks too.
      require(
          inputs.complete() && inputs.scope() == MappingInputs.Scope.FULL_ENVIRONMENT,
          "PRESERVED_DATA_SCOPE",
          "Complete explicitly selected source and target API/mapping data is required");
      OperationControl.stage(
          OperationStage.SEMANTIC_VALIDATION, "Reading the original identity independently");
      // required refuses with PRESERVED_ENTRY_MISSING when the original has no mods.toml, before
      // the analyzer sees anything.
      byte[] sourceMetadata = required(original, METADATA);
      MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(sourceMetadata);
      // The source must declare exactly one mod under javafml with a loader range containing 36,
      // the same conditions SimpleContentConverter.targetMetadata applies, checked here first so
      // their failure carries this code.
      require(
          parsed.valid()
              && parsed.summary().mods().size() == 1
              && "javafml".equals(parsed.summary().modLoader())
              && NumericVersionRange.contains(parsed.summary().loaderVersion(), "36"),
          "PRESERVED_SOURCE_METADATA",
          "Expected exactly one source Forge36 JavaFML mod");
      ModDeclaration mod = parsed.summary().mods().get(0);
      // The two platform ids and the runtime id are the candidate's required dependencies, so the
      // mod may not take any of them.
      require(
          !Set.of("minecraft", "forge", "raltelor_runtime").contains(mod.modId()),
          "PRESERVED_IDENTITY",
          "Reserved mod identity");
      // Unlike the converter, which falls back to an empty manifest, the inspection requires the
      // original to have one; a malformed manifest or a non-inert attribute throws
      // SubsetRejectionException, reported as PRESERVED_CONTRACT_REJECTED.
      Manifest manifest = SimpleContentConverter.validateManifest(required(original, MANIFEST));
      // The build placeholder is resolved from the original manifest, as the converter does.
      String version =
          mod.version().equals("${file.jarVersion}")
              ? manifest.getMainAttributes().getValue("Implementation-Version")
              : mod.version();
      // Null only when the version is the placeholder and the manifest has no
      // Implementation-Version attribute.
      require(version != null, "PRESERVED_IDENTITY", "The original declares no resolvable version");
      // Throws unless the source closure admits the exact baseline; the bytes are not used.
      SimpleContentConverter.targetMetadata(sourceMetadata, mod.modId(), version);
      // An original that already holds the converter's marker directory would collide with the
      // candidate's bindings path, so it is refused.
      require(
          original.keySet().stream().noneMatch(name -> name.startsWith("META-INF/raltelor/")),
          "PRESERVED_SOURCE_LAYOUT",
          "The original already contains converter-owned metadata");
      // Recorded only after every source check above has passed.
      checks.put("sourceMetadata", Map.of("modId", mod.modId(), "modVersion", version, "status", "FORGE36_SINGLE_MOD"));

      OperationControl.stage(
          OperationStage.SEMANTIC_VALIDATION, "Reading the candidate identity independently");
      // The candidate is checked against the identity and version derived from the original, not
      // against what the candidate declares for itself.
      targetMetadata(required(candidate, METADATA), mod.modId(), version);
      identity = new PreservedArtifactInspection.Identity(mod.modId(), version);
      // Compared byte for byte, so even an equivalent manifest with other line order or encoding
      // fails.
      require(
          Arrays.equals(required(candidate, MANIFEST), PreservedLogicAdapter.targetManifest(version)),
          "PRESERVED_CANDIDATE_MANIFEST",
          "The candidate manifest is not the logic-preserving-v1 manifest for its version");
      // For mod id "examplemod" this is META-INF/raltelor/examplemod/adapters.json; it is also
      // skipped by the resource comparison below.
      String bindings = "META-INF/raltelor/" + mod.modId() + "/adapters.json";
      // The expected side is rendered to canonical JSON text and parsed again by the same parser
      // as the candidate's file, so both sides are compared as parsed values rather than as raw
      // bytes.
      require(
          json(candidate, bindings).equals(json(new CanonicalReportWriter().toJsonTree(
              SimpleContentConverter.canonicalTree(PreservedLogicAdapter.bindingTree()))
              .getBytes(StandardCharsets.UTF_8), bindings)),
          "PRESERVED_CANDIDATE_BINDINGS",
          "The candidate adapter bindings differ from the logic-preserving profile");
      // The target pack is derived from the original's pack again, then compared as JSON.
      require(
          json(candidate, PACK).equals(json(SimpleContentConverter.targetPack(required(original, PACK)), PACK)),
          "PRESERVED_CANDIDATE_PACK",
          "The candidate pack metadata is not the original's pack in the target format");
      // Written only once metadata, manifest, bindings and pack have all passed.
      checks.put("targetMetadata", Map.of("manifest", "LOGIC_PRESERVING_V1", "adapterBindings", "EXACT",
          "pack", "TARGET_FORMAT", "dependencies", "MINECRAFT_FORGE_RUNTIME"));

      OperationControl.stage(
          OperationStage.BYTECODE_VALIDATION, "Comparing every retained class body without executing it");
      // Both maps are keyed by entry path in sorted order, so classes are compared in a fixed
      // order.
      TreeMap<String, byte[]> sourceClasses = classes(original), targetClasses = classes(candidate);
      // An original without any class entry is refused as well.
      require(
          !sourceClasses.isEmpty() && sourceClasses.keySet().equals(targetClasses.keySet()),
          "PRESERVED_CLASS_SET",
          "The candidate must retain exactly the original's classes, with none added or removed");
      // The checkpoint before each class lets a stopped operation end the loop between classes.
      for (Map.Entry<String, byte[]> entry : sourceClasses.entrySet()) {
        OperationControl.checkpoint();
        // The candidate's class is parsed first, so when both copies are unreadable the blocker
        // names the candidate's failure.
        ClassNode after = node(entry.getKey(), targetClasses.get(entry.getKey()));
        LogicBodyPreservation.verify(node(entry.getKey(), entry.getValue()), after);
        for (MethodNode method : after.methods) {
          // Counts methods that have a body: a class with three methods, one of them abstract,
          // adds 2.
          if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) methodCount++;
        }
      }
      // Equal to the original's class count, since the key sets were required to match.
      classCount = targetClasses.size();
      checks.put("bodies", Map.of("status", "PRESERVED_BYTECODE_SHAPE", "classCount", classCount,
          "methodCount", methodCount));
      // The candidate calls the game by its runtime names, so it links against the same target
      // view the logic-preserving conversion verifies against, compiled again from the original.
      LegacyReferenceScanner.ScanResult scan = new LegacyReferenceScanner().scan(sourceClasses);
      // Mappings are compiled from the scan of the original's classes, while linkage is verified
      // on the candidate's classes under the LOGIC callback policy.
      checks.put("targetLinkage", LogicPreservingConverter.verifyTarget(targetClasses,
          VerifiedLogicMappings.compile(scan.classNodes(), scan, inputs),
          OfflineLinkageVerifier.CallbackPolicy.LOGIC).toTree());

      OperationControl.stage(
          OperationStage.RESOURCE_VALIDATION, "Checking that every other file is the original's");
      // Rewritten entries were checked above and classes were compared as bodies, so both kinds
      // are skipped in the loop.
      Set<String> rewritten = Set.of(MANIFEST, METADATA, PACK, bindings);
      // Sorted, so the first drift reported is deterministic.
      Set<String> names = new TreeSet<>(original.keySet());
      // The union makes a file present in only one archive fail the check instead of being passed
      // over.
      names.addAll(candidate.keySet());
      int preserved = 0;
      // Every other path must exist in both archives with identical bytes; the first failing path
      // in sorted order becomes the blocker.
      for (String name : names) {
        if (rewritten.contains(name) || name.endsWith(".class")) continue;
        require(
            original.containsKey(name) && candidate.containsKey(name)
                && Arrays.equals(original.get(name), candidate.get(name)),
            "PRESERVED_RESOURCE_DRIFT",
            "Resource added, removed or changed: " + name);
        // One count per path compared byte for byte: ten plain resources give preserved 10.
        preserved++;
      }
      // The rewritten list goes through a TreeSet because Set.of has no fixed iteration order.
      checks.put("resources", Map.of("preserved", preserved, "rewritten", List.copyOf(new TreeSet<>(rewritten))));
    } catch (Refused refusal) {
      // The Refused code becomes the blocker's code.
      blockers.add(error(refusal.code, refusal.getMessage()));
    } catch (SubsetRejectionException | TransformationException refusal) {
      // Contract exceptions thrown by the called helpers share one code and keep their own
      // message.
      blockers.add(error("PRESERVED_CONTRACT_REJECTED", refusal.getMessage()));
    }
    // Both files are read once more, so the result also proves that neither changed while it was
    // inspected.
    rehash(request.original(), request.originalSha256());
    // A changed file throws here even when a blocker was already recorded, so no result is
    // returned for it.
    rehash(request.candidate(), request.candidateSha256());
    OperationControl.checkpoint();
    return new PreservedArtifactInspection(blockers.isEmpty(), request.originalSha256(),
        request.candidateSha256(), Optional.ofNullable(identity), classCount, methodCount, blockers, checks);
  }

  /**
   * The target closure StagedArtifactValidator also requires: the same single JavaFML mod and
   * exactly the minecraft, forge and runtime dependencies with the adapter's ranges.
   */
  private static void targetMetadata(byte[] metadata, String modId, String version) {
    MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(metadata);
    // The same target ranges for the 1.16.5 / 36.2.42 baseline that the converter writes into the
    // target mods.toml.
    Map<String, String> ranges = ModMetadataAdapter.targetRanges("1.16.5", "36.2.42");
    // The analysis may carry LB-M019 findings but no other finding code; mod id and version must
    // equal the original's, and the loader range must equal the adapter's exactly.
    require(
        parsed.valid()
            && parsed.findings().stream().allMatch(finding -> finding.code().equals("LB-M019"))
            && parsed.summary().mods().size() == 1
            && "javafml".equals(parsed.summary().modLoader())
            && parsed.summary().loaderVersion().equals(ranges.get("loaderVersion"))
            && parsed.summary().mods().get(0).modId().equals(modId)
            && parsed.summary().mods().get(0).version().equals(version),
        "PRESERVED_CANDIDATE_METADATA",
        "The candidate must declare the original's single mod identity for the target loader");
    // Collects dependency ids, so a repeated id fails when add returns false.
    Set<String> ids = new HashSet<>();
    for (DependencyDeclaration dependency : parsed.summary().dependencies()) {
      // Each dependency must belong to the mod, be mandatory on both sides, use exactly the
      // adapter's range for its id and order AFTER only for the runtime; an unknown id has no
      // entry in ranges, so its range is compared with null and fails.
      require(
          ids.add(dependency.modId()) && dependency.ownerModId().equals(modId)
              && dependency.mandatory() && "BOTH".equals(dependency.side())
              && dependency.versionRange().equals(ranges.get(dependency.modId()))
              && dependency.ordering().equals(
                  dependency.modId().equals("raltelor_runtime") ? "AFTER" : "NONE"),
          "PRESERVED_CANDIDATE_METADATA",
          "Candidate dependency identity, range, ordering or side differs: " + dependency.modId());
    }
    // With the duplicate check above, this leaves exactly the three dependencies, no more and no
    // fewer.
    require(
        ids.equals(Set.of("minecraft", "forge", "raltelor_runtime")),
        "PRESERVED_CANDIDATE_METADATA",
        "The candidate must depend on exactly minecraft, forge and the runtime");
  }

  /**
   * Filters by the .class suffix only; every other file goes through the resource comparison.
   */
  private static TreeMap<String, byte[]> classes(Map<String, byte[]> entries) {
    TreeMap<String, byte[]> classes = new TreeMap<>();
    entries.forEach((path, bytes) -> {
      if (path.endsWith(".class")) classes.put(path, bytes);
    });
    return classes;
  }

  /** The class must be the one its path names; unreadable class bytes become a blocker. */
  private static ClassNode node(String path, byte[] bytes) {
    // ASM9 sets the visitor API level; accept with flags 0 reads code, debug information and
    // frames.
    ClassNode node = new ClassNode(Opcodes.ASM9);
    try {
      new ClassReader(bytes).accept(node, 0);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException malformed) {
      throw new Refused("PRESERVED_CLASS_MALFORMED", "Unreadable class file: " + path);
    }
    // For path a/b/C.class the class's internal name must be a/b/C, so a class stored under
    // another path is refused.
    require(path.equals(node.name + ".class"), "PRESERVED_CLASS_MALFORMED", "Class differs from its path: " + path);
    return node;
  }

  /**
   * A missing entry is refused with PRESERVED_ENTRY_MISSING before any parsing.
   */
  private static Object json(Map<String, byte[]> entries, String path) {
    return json(required(entries, path), path);
  }

  private static Object json(byte[] bytes, String path) {
    try {
      // Bad bytes are reported instead of being replaced with U+FFFD.
      return BoundedJsonParser.parse(StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString());
    } catch (CharacterCodingException | BoundedJsonParser.JsonSyntaxException invalid) {
      // Decoding and syntax errors give the same code, naming the path.
      throw new Refused("PRESERVED_JSON", "Malformed bounded UTF-8 JSON: " + path);
    }
  }

  /**
   * Every entry is captured, classes up to 2 MiB and other files up to 1 MiB, at most 512 entries
   * and 32 MiB in all. The hash comes from the same scan, which ties the entries to the pin.
   */
  private static Map<String, byte[]> capture(Path path, String sha)
      throws IOException, InputRejectedException {
    // The path check comes first, so nothing is read through an aliased path.
    safePath(path);
    OperationControl.stage(OperationStage.INPUT_SNAPSHOT, "Capturing bounded selected archive bytes");
    TreeMap<String, byte[]> entries = new TreeMap<>();
    ArchiveScan scan =
        new SafeJarReader()
            .scan(
                path,
                new JarEntryVisitor() {
                  // Running total over all visited entries of this scan; a long, so the sum of up
                  // to 512 capped entries cannot wrap.
                  long total;

                  @Override
                  public boolean requiresBytes(String name) {
                    return true;
                  }

                  @Override
                  public long maxCapturedBytes(String name) {
                    return name.endsWith(".class") ? CLASS_BYTES : RESOURCE_BYTES;
                  }

                  @Override
                  public void visit(String name, byte[] bytes) throws IOException {
                    // Checked before storing: with 512 entries already held the 513th throws, as
                    // does any entry whose bytes push the total past 32 MiB.
                    if ((total += bytes.length) > CAPTURE_BYTES || entries.size() >= ENTRIES) {
                      throw new IOException("Preserved inspection permits at most 512 files and 32 MiB captured bytes");
                    }
                    entries.put(name, bytes);
                  }
                });
    // The digest comes from the same scan that delivered the bytes, so the captured entries belong
    // to the selected archive.
    if (!scan.input().sha256().equals(sha)) {
      throw new InputRejectedException("INPUT_CHANGED", "Archive no longer matches the selected fingerprint: " + path.getFileName());
    }
    // Signed, multi-release or special-entry archives are rejected before any content check.
    if (scan.archive().signed()
        || scan.archive().multiRelease()
        || scan.archive().specialEntryCount() != 0
        || scan.archive().specialEntriesTruncated()) {
      throw new InputRejectedException(
          "PRESERVED_ARCHIVE_UNSUPPORTED",
          "Special loader entries, signatures or multi-release archive are unsupported");
    }
    return entries;
  }

  /**
   * Refuses a path that is not itself a regular file or is not already in real form; a relative
   * path such as mod.jar also fails, because toRealPath returns an absolute path.
   */
  private static void safePath(Path path) throws IOException, InputRejectedException {
    // toRealPath resolves links, so a path through a symlink fails the equality check.
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || !path.equals(path.toRealPath())) {
      throw new InputRejectedException("PRESERVED_INPUT_PATH", "Select canonical regular files, without observed symlink/junction aliases");
    }
  }

  /**
   * Same path and digest checks as capture, without keeping any bytes.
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
                    // Only the archive hash is needed here.
                    return false;
                  }

                  @Override
                  public void visit(String name, byte[] bytes) {}
                });
    // Compared against the selected digest, not against the one seen during capture; both were
    // required to be equal to it.
    if (!scan.input().sha256().equals(sha)) {
      throw new InputRejectedException("INPUT_CHANGED", "Archive changed during inspection: " + path.getFileName());
    }
  }

  private static byte[] required(Map<String, byte[]> entries, String path) {
    byte[] bytes = entries.get(path);
    require(bytes != null, "PRESERVED_ENTRY_MISSING", "Missing entry: " + path);
    return bytes;
  }

  /**
   * Every blocker carries the same remediation text, whatever its code.
   */
  private static EngineError error(String code, String message) {
    return new EngineError(
        code,
        message,
        "Keep the original unchanged. Only an exact logic-preserving candidate of the same original can be admitted; this diagnostic never enables Apply.");
  }

  private static void require(boolean condition, String code, String message) {
    if (!condition) throw new Refused(code, message);
  }

  /** An unchecked exception carrying a code; inspect turns it into a blocker. */
  private static final class Refused extends RuntimeException {
    /**
     * The report code for the blocker; the exception message becomes its text.
     */
    final String code;

    Refused(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
