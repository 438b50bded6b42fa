/*
 * Inspects a selected set of legacy mod JARs as source artifacts and reports whether they link
 * together, without converting, staging or executing anything. For each selection, inspect checks
 * the path and aliasing, then scans the archive through a fresh Capture visitor. It then checks
 * the hash, archive and manifest rules, parses mods.toml, and records class and package ownership
 * in maps shared by the whole run. Once every artifact is read, it verifies the dependency graph
 * on every side and binds each external reference either to a JDK or @Mod root or to an owning
 * artifact. It then runs offline linkage per artifact against only the declarations that artifact
 * may see. The first failed check ends the whole run and becomes one diagnostic attributed to the
 * artifact active at that moment.
 */
package dev.raltelor.converter.conversion.dependency;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.mapping.source.MappingSource;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.service.CohortInspectionRequest;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Manifest;

import org.objectweb.asm.tree.ClassNode;

/** Capability-bounded inspector; never grants conversion or publication authority. */
public final class CohortSourceInspector {

  /**
   * Internal name of the pinned annotation type. It is the only non-JDK owner an unowned reference
   * may name, and the only class placed in the platform index.
   */
  private static final String MOD = "net/minecraftforge/fml/common/Mod";
  /**
   * Cohort-wide class cap, checked after each artifact; Capture separately stops any single
   * artifact at 32 classes.
   */
  private static final int MAX_CLASSES = 64;
  private static final int MAX_REFERENCES = 8_192;
  /**
   * 4 × 1,048,576 = 4,194,304 bytes of class files summed across all artifacts.
   */
  private static final long MAX_CLASSES_BYTES = 4L * 1_048_576L;
  /**
   * Fixed text copied into every report, whether it passed or was blocked.
   */
  private static final List<String> LIMITATIONS = List.of(
      "SOURCE_LINKAGE_ONLY: not a conversion profile or semantic equivalence proof.",
      "All selected artifacts are explicitly present on BOTH physical sides; no native ports or inferred installed set.",
      "Only JDK17 declarations and the pinned Forge @Mod declaration are external platform roots in this first slice; no general Minecraft/Forge API admission.",
      "Every cross-artifact reference needs a direct mandatory BOTH dependency. Lazy optional/side-conditional linkage is not implemented.",
      "Resources are inventoried, not schema/behavior validated. Target contracts, conversion, classloader wiring, discovery and behavior remain NOT_RUN.",
      "Original snapshots are temporary and removed by SafeJarReader. No result JAR, staging or installation is created.",
      "Bounds are payload/work limits, not a hard JVM heap limit or protection against hostile concurrent filesystem replacement.");

  /**
   * One rejection, attributed to the artifact being processed when it was raised, or to "" for
   * cohort-wide stages.
   */
  public record Diagnostic(String artifactId, EngineError error) {
    public Map<String, Object> toTree() {
      return Map.of("artifactId", artifactId, "code", error.code(), "message", error.message(), "remediation", error.remediation());
    }
  }
  /**
   * sha256 is taken over this class file's own bytes, not over the archive.
   */
  public record OwnedClass(String name, String sha256, ApiIndex.ApiClass sourceApi) {
    public Map<String, Object> toTree() {
      // A null superclass is rendered as "" because Map.of throws on null values.
      return Map.of("name", name, "sha256", sha256, "access", sourceApi.access(), "superclass",
          Objects.toString(sourceApi.superName(), ""), "interfaces", sourceApi.interfaces(),
          "methods", sourceApi.methods().stream().map(CohortSourceInspector::memberTree).toList(),
          "fields", sourceApi.fields().stream().map(CohortSourceInspector::memberTree).toList());
    }
  }
  public record ArtifactInventory(String id, String sha256, long bytes, DependencyGraphVerifier.Mod mod,
      List<OwnedClass> classes, List<String> packages, List<String> resources) {
    /**
     * Resources are sorted so report order does not depend on entry order in the archive; packages
     * already arrive sorted from a TreeSet.
     */
    public ArtifactInventory {
      classes = List.copyOf(classes); packages = List.copyOf(packages); resources = resources.stream().sorted().toList();
    }
    public Map<String, Object> toTree() {
      return Map.of("artifactId", id, "sha256", sha256, "bytes", bytes, "mod", mod.toTree(),
          "classes", classes.stream().map(OwnedClass::toTree).toList(), "packages", packages,
          "resources", resources, "dependencyTreatment", "SEPARATE_CONVERSION_REQUIRED",
          "targetApiStatus", "NOT_PLANNED");
    }
  }
  public record ReferenceBinding(String consumerArtifact, String providerArtifact,
      LegacyReferenceScanner.ExternalReference reference) {
    public Map<String, Object> toTree() {
      return Map.of("consumerArtifact", consumerArtifact, "providerArtifact", providerArtifact,
          "sourceClass", reference.sourceClass(), "kind", reference.kind().name(),
          "owner", reference.owner(), "name", reference.name(), "descriptor", reference.descriptor(),
          "enclosingMethod", reference.enclosingMethod(), "instructionIndex", reference.instructionIndex(),
          "location", reference.location());
    }
  }
  public record Result(boolean sourceLinkagePassed, List<ArtifactInventory> artifacts,
      List<ReferenceBinding> crossArtifactReferences, Optional<DependencyGraphVerifier.Result> graph,
      Map<String, OfflineLinkageVerifier.Summary> linkage, List<Diagnostic> diagnostics,
      List<MappingSource> dataSources, List<CohortInspectionRequest.Artifact> selections,
      MappingInputs.Scope dataScope, boolean completeData) {
    /**
     * Linkage is re-keyed into a TreeMap so summaries iterate in artifact id order.
     */
    public Result {
      artifacts = List.copyOf(artifacts); crossArtifactReferences = List.copyOf(crossArtifactReferences);
      linkage = Collections.unmodifiableMap(new TreeMap<>(linkage)); diagnostics = List.copyOf(diagnostics);
      dataSources = List.copyOf(dataSources); selections = List.copyOf(selections);
    }
    /**
     * A TreeMap gives the report a stable alphabetical key order.
     */
    public Map<String, Object> toTree() {
      TreeMap<String, Object> tree = new TreeMap<>();
      tree.put("schemaVersion", 1); tree.put("reportType", "LEGACY_COHORT_SOURCE_INSPECTION");
      // sourceLinkagePassed is true only when inspect recorded no diagnostic.
      tree.put("status", sourceLinkagePassed ? "SOURCE_LINKAGE_ONLY" : "BLOCKED");
      tree.put("selectedArtifacts", selections.stream().map(a -> Map.of("artifactId", a.id(),
          "expectedSha256", a.expectedSha256())).toList());
      tree.put("artifacts", artifacts.stream().map(ArtifactInventory::toTree).toList());
      tree.put("crossArtifactReferences", crossArtifactReferences.stream().map(ReferenceBinding::toTree).toList());
      // The graph is absent when a rejection happened before graph verification, and an empty map
      // is reported instead.
      tree.put("sourceDependencyGraph", graph.map(DependencyGraphVerifier.Result::toTree).orElse(Map.of()));
      TreeMap<String, Object> checks = new TreeMap<>(); linkage.forEach((id, summary) -> checks.put(id, summary.toTree()));
      tree.put("sourceOfflineLinkage", checks); tree.put("diagnostics", diagnostics.stream().map(Diagnostic::toTree).toList());
      tree.put("mappingDataSources", dataSources.stream().map(s -> Map.of("id", s.id(), "sha256", s.sha256(), "origin", s.origin())).toList());
      tree.put("mappingData", Map.of("scope", dataScope.name(), "completeMappingEnvironment", completeData,
          "nameMappingTablesUsed", false, "platformRoot", MOD,
          "jdkDeclarations", "RUNNING_JAVA17_PLATFORM_NOT_EMBEDDED"));
      // These flags are constants, so a passing report still authorizes no conversion, publication
      // or execution.
      tree.put("conversionAuthorized", false); tree.put("publicationAllowed", false);
      tree.put("classesExecuted", false); tree.put("targetLinkage", "NOT_RUN");
      tree.put("runtimeValidation", "NOT_RUN"); tree.put("limitations", LIMITATIONS);
      return Collections.unmodifiableMap(tree);
    }
  }

  /**
   * Always returns a Result, even after a rejection; inventories, references and checks then hold
   * only what was gathered before the failure.
   */
  public Result inspect(CohortInspectionRequest request, MappingInputs inputs) {
    OperationControl.checkpoint();
    ArrayList<ArtifactInventory> inventories = new ArrayList<>();
    ArrayList<ReferenceBinding> references = new ArrayList<>();
    ArrayList<Diagnostic> diagnostics = new ArrayList<>();
    TreeMap<String, OfflineLinkageVerifier.Summary> checks = new TreeMap<>();
    // active decides which artifact a caught failure is attributed to, so it is updated before
    // each per-artifact step.
    DependencyGraphVerifier.Result graph = null; String active = "";
    try {
      boolean finite = inputs.scope() == MappingInputs.Scope.FINITE_COHORT_CONTRACT;
      // Only two combinations pass: complete data with FULL_ENVIRONMENT scope, or incomplete data
      // with FINITE_COHORT_CONTRACT scope. For example, complete finite data or incomplete full
      // data is rejected.
      require(inputs.complete() && inputs.scope() == MappingInputs.Scope.FULL_ENVIRONMENT
              || (finite && !inputs.complete()), "MAPPING_SCOPE", "Complete explicit data or the exact finite cohort contract required");
      // Finite data must hold exactly one class per side; together with the next check, that class
      // must be the @Mod declaration.
      if (finite) require(inputs.legacyApi().classes().size() == 1 && inputs.targetApi().classes().size() == 1,
          "MAPPING_SCOPE", "Finite cohort data must not impersonate a general API inventory");
      ApiIndex.ApiClass modApi = inputs.legacyApi().getClass(MOD);
      // A null legacy declaration fails here, and both sides must declare the annotation
      // identically.
      require(modApi != null && modApi.equals(inputs.targetApi().getClass(MOD)), "FORGE_DECLARATION_MISMATCH",
          "Pinned @Mod declarations must match; this is not a behavioral mapping");
      // The platform index holds only the @Mod declaration; JDK owners are admitted by the prefix
      // test in jdk instead.
      ApiIndex platform = new ApiIndex(Map.of(MOD, modApi));
      // classOwners maps each class internal name to its artifact id, and packageOwners does the
      // same per package. Both persist across iterations, so duplicates and split packages between
      // artifacts are detected.
      TreeMap<String, String> classOwners = new TreeMap<>(); TreeMap<String, String> packageOwners = new TreeMap<>();
      TreeMap<String, ApiIndex.ApiClass> allApi = new TreeMap<>(); TreeMap<String, LegacyReferenceScanner.ScanResult> scans = new TreeMap<>();
      TreeMap<String, Map<String, byte[]>> classes = new TreeMap<>(); ArrayList<Path> paths = new ArrayList<>();
      // These counters accumulate across artifacts, so each limit below applies to the cohort so
      // far.
      long totalClassBytes = 0L, inflated = 0L; int totalClasses = 0, totalReferences = 0, totalMembers = 0;
      for (CohortInspectionRequest.Artifact selected : request.artifacts()) {
        active = selected.id(); OperationControl.checkpoint(); safePath(selected.input());
        // isSameFile catches one file reached through two different paths, compared against every
        // earlier selection.
        for (Path prior : paths) require(!Files.isSameFile(prior, selected.input()), "ARTIFACT_ALIAS", "Two selections identify the same file");
        paths.add(selected.input());
        // 16 × 1,048,576 = 16,777,216 bytes on disk, checked before any scanning.
        require(Files.size(selected.input()) <= 16L * 1_048_576L, "COHORT_INPUT_LIMIT", "Each source JAR must be at most 16 MiB");
        // A new Capture per artifact keeps its entry, class and byte counters per archive.
        Capture capture = new Capture(); ArchiveScan archive = new SafeJarReader().scan(selected.input(), capture);
        // Compares against the hash of the bytes actually scanned, so the selection must match
        // what was inspected.
        require(archive.input().sha256().equals(selected.expectedSha256()), "INPUT_CHANGED", "Selected SHA-256 differs from inspected bytes");
        // In finite scope an archive passes only if its hash is one of the values in
        // FiniteCohortContract.REVIEWED.
        if (finite) require(FiniteCohortContract.reviewedHash(archive.input().sha256()), "FINITE_COHORT_DATA_SCOPE",
            "Included data supports only the reviewed source archives. Select explicit full data for broader source inspection; target recipes remain restricted.");
        require(!archive.archive().signed() && !archive.archive().multiRelease(), "ARCHIVE_CONTRACT", "Signed or multi-release input is unsupported");
        require(archive.archive().specialEntryCount() == 0, "ARCHIVE_CONTRACT", "Special loading/native/archive entries unsupported");
        inflated += archive.archive().totalUncompressedBytes();
        // Cumulative: for example, archives inflating to 40 MiB and then 30 MiB reach 70 MiB, so
        // the second artifact is rejected.
        require(inflated <= 64L * 1_048_576L, "COHORT_INPUT_LIMIT", "Cohort inflated bytes exceed 64 MiB");
        // A missing manifest yields an empty Manifest, so Implementation-Version becomes an empty
        // Optional.
        Manifest manifest = manifest(capture.metadata.get("META-INF/MANIFEST.MF"));
        DependencyGraphVerifier.ParsedMetadata parsed = new DependencyGraphVerifier().parseMetadata(active,
            capture.metadata.get("META-INF/mods.toml"),
            java.util.Optional.ofNullable(manifest.getMainAttributes().getValue("Implementation-Version")));
        // The parser's own diagnostics are appended to the message to explain the failure.
        require(parsed.valid() && parsed.mods().size() == 1, "COHORT_METADATA", "Exactly one valid mod declaration per JAR: " + parsed.diagnostics());
        // The loader must be javafml, and its version range must contain version 36.
        require(parsed.modLoader().equals("javafml") && NumericVersionRange.contains(parsed.loaderVersion(), "36"),
            "SOURCE_LOADER", "Expected javafml 36 metadata");
        DependencyGraphVerifier.Mod mod = parsed.mods().get(0);
        // Every artifact must declare a mandatory BOTH dependency on minecraft, regardless of what
        // else it depends on.
        require(mod.dependencies().stream().anyMatch(d -> d.modId().equals("minecraft") && d.mandatory()
            && d.side() == DependencyGraphVerifier.DependencySide.BOTH), "SOURCE_VERSION_REQUIRED", "Mandatory BOTH Minecraft dependency is required");
        // Capture already limited this artifact to 32 classes; here the cohort total is held to 64
        // classes and 4 MiB.
        totalClasses += capture.classes.size(); totalClassBytes += capture.classBytes;
        require(totalClasses <= MAX_CLASSES && totalClassBytes <= MAX_CLASSES_BYTES, "COHORT_CLASS_LIMIT", "At most 64 classes / 4 MiB bytecode per cohort");
        LegacyReferenceScanner.ScanResult scan = new LegacyReferenceScanner().scan(capture.classes);
        totalReferences += scan.references().size();
        require(totalReferences <= MAX_REFERENCES, "COHORT_REFERENCE_LIMIT", "At most 8192 external reference occurrences");
        ArrayList<OwnedClass> owned = new ArrayList<>(); TreeSet<String> packages = new TreeSet<>();
        for (ClassNode node : scan.classNodes().values()) {
          // The member count is cohort-wide: methods plus fields of every class seen so far.
          OperationControl.checkpoint(); totalMembers += node.methods.size() + node.fields.size();
          require(totalMembers <= 8_192, "COHORT_MEMBER_LIMIT", "At most 8192 owned declarations");
          // A name found in either API index is platform-owned, so a cohort class may not
          // redeclare it.
          require(!inputs.legacyApi().hasClass(node.name) && !inputs.targetApi().hasClass(node.name), "PLATFORM_OWNERSHIP", node.name);
          // putIfAbsent returns the earlier owner, so any non-null result means the name was
          // already claimed, whether in this artifact or an earlier one.
          require(classOwners.putIfAbsent(node.name, active) == null, "DUPLICATE_CLASS", node.name);
          // The package is the prefix before the last '/'. For example, "a/b/C" gives "a/b", while
          // "C" gives lastIndexOf -1, so Math.max yields "" and it is rejected.
          String pkg = node.name.substring(0, Math.max(0, node.name.lastIndexOf('/')));
          require(!pkg.isEmpty(), "DEFAULT_PACKAGE", node.name);
          // A package may recur within one artifact but must not be shared by two artifacts.
          String previous = packageOwners.putIfAbsent(pkg, active); require(previous == null || previous.equals(active), "SPLIT_PACKAGE", pkg); packages.add(pkg);
          ApiIndex.ApiClass api = new ApiIndex.ApiClass(node.name, node.access, node.superName, node.interfaces,
              node.methods.stream().map(m -> new ApiIndex.ApiMember(m.name, m.desc, m.access)).toList(),
              node.fields.stream().map(f -> new ApiIndex.ApiMember(f.name, f.desc, f.access)).toList());
          // The declaration-only view goes into allApi for later linkage, and the class file bytes
          // are hashed by their entry path in Capture.
          allApi.put(node.name, api); owned.add(new OwnedClass(node.name, hash(capture.classes.get(node.name + ".class")), api));
        }
        inventories.add(new ArtifactInventory(active, archive.input().sha256(), archive.input().sizeBytes(), mod, owned, List.copyOf(packages), capture.resources));
        classes.put(active, capture.classes); scans.put(active, scan);
      }
      // From here checks span the cohort, so failures are attributed to "" until a per-artifact
      // loop sets active again.
      active = ""; OperationControl.stage(OperationStage.SEMANTIC_VALIDATION, "Checking complete source cohort on both physical sides");
      List<DependencyGraphVerifier.Mod> mods = inventories.stream().map(ArtifactInventory::mod).toList();
      // Each Side value gets an installation listing every mod, so all artifacts count as present
      // on every side.
      graph = new DependencyGraphVerifier().verify(Arrays.stream(DependencyGraphVerifier.Side.values())
          .map(side -> new DependencyGraphVerifier.Installation(side, List.of(), mods, DependencyGraphVerifier.Platform.source())).toList());
      require(graph.passed(), "COHORT_DEPENDENCY_GRAPH", "Source closure/version/order rejected; inspect complete dependency graph");
      // byId lets a provider artifact id be mapped back to its mod id while binding references.
      TreeMap<String, ArtifactInventory> byId = new TreeMap<>(); inventories.forEach(a -> byId.put(a.id(), a));
      for (ArtifactInventory artifact : inventories) {
        active = artifact.id();
        for (LegacyReferenceScanner.ExternalReference ref : scans.get(active).references()) {
          OperationControl.checkpoint(); String provider = classOwners.get(ref.owner());
          // An owner outside the cohort must be a JDK prefix or the @Mod type. For example,
          // java/util/List passes, but com/x/Y rejects with UNKNOWN_EXTERNAL_CONTRACT.
          if (provider == null) { require(jdk(ref.owner()) || ref.owner().equals(MOD), "UNKNOWN_EXTERNAL_CONTRACT", ref.owner()); continue; }
          references.add(new ReferenceBinding(active, provider, ref));
          String providerMod = byId.get(provider).mod().modId();
          // The consumer must directly declare a mandatory BOTH dependency on the provider's mod
          // id; a transitive path through another mod does not count.
          require(artifact.mod().dependencies().stream().anyMatch(d -> d.modId().equals(providerMod) && d.mandatory()
              && d.side() == DependencyGraphVerifier.DependencySide.BOTH), "CROSS_ARTIFACT_DEPENDENCY_REQUIRED",
              active + " -> " + provider + ": direct mandatory BOTH dependency required");
        }
      }
      OperationControl.stage(OperationStage.BYTECODE_VALIDATION, "Checking each owner against declaration-only dependencies");
      for (ArtifactInventory artifact : inventories) {
        active = artifact.id(); OperationControl.checkpoint();
        // Each artifact starts from a fresh copy of the platform index, so providers admitted for
        // one artifact never leak into another.
        TreeMap<String, ApiIndex.ApiClass> external = new TreeMap<>(platform.classes()); Set<String> permittedProviders = new HashSet<>();
        // Permitted providers are the artifacts whose mod id matches one of this artifact's
        // mandatory BOTH dependencies.
        for (DependencyGraphVerifier.Dependency dependency : artifact.mod().dependencies()) if (dependency.mandatory()
            && dependency.side() == DependencyGraphVerifier.DependencySide.BOTH)
          for (ArtifactInventory provider : inventories) if (provider.mod().modId().equals(dependency.modId())) permittedProviders.add(provider.id());
        // Adds declarations of classes owned by permitted providers. Classes owned by this
        // artifact are excluded because their bytes are the input being verified.
        allApi.forEach((name, classApi) -> { if (!classOwners.get(name).equals(artifact.id())
            && permittedProviders.contains(classOwners.get(name))) external.put(name, classApi); });
        // Linkage sees only this artifact's bytecode plus declarations, never the providers'
        // bytecode.
        checks.put(active, new OfflineLinkageVerifier().verify(classes.get(active), new ApiIndex(external)));
      }
    } catch (InputRejectedException error) { diagnostics.add(diagnostic(active, error.reasonCode(), error.getMessage()));
    } catch (TransformationException error) { diagnostics.add(diagnostic(active, "SOURCE_LINKAGE_REJECTED", error.getMessage()));
    } catch (Rejection error) { diagnostics.add(diagnostic(active, error.code, error.getMessage()));
    } catch (IOException error) { diagnostics.add(diagnostic(active, "COHORT_IO", error.getMessage())); }
    OperationControl.checkpoint();
    // Each catch ends the try block, so diagnostics holds at most one entry, and pass means it is
    // empty.
    return new Result(diagnostics.isEmpty(), inventories, references, java.util.Optional.ofNullable(graph), checks,
        diagnostics, inputs.sources(), request.artifacts(), inputs.scope(), inputs.complete());
  }
  private static Map<String, Object> memberTree(ApiIndex.ApiMember member) {
    return Map.of("name", member.name(), "descriptor", member.descriptor(), "access", member.access());
  }
  /**
   * A null exception message becomes "Input rejected"; the remediation text is the same for every
   * code.
   */
  private static Diagnostic diagnostic(String artifact, String code, String message) {
    return new Diagnostic(artifact, new EngineError(code, Objects.toString(message, "Input rejected"),
        "Inspect the exact selected artifacts and declarations; no dependency is downloaded, removed or converted."));
  }
  /**
   * Prefix test on slash-separated internal names, for example jdk/internal/Foo.
   */
  private static boolean jdk(String name) {
    return name.startsWith("java/") || name.startsWith("javax/") || name.startsWith("jdk/") || name.startsWith("sun/");
  }
  /**
   * Throws the private Rejection, whose code inspect copies into the diagnostic.
   */
  private static void require(boolean condition, String code, String message) { if (!condition) throw new Rejection(code, message); }
  private static final class Rejection extends RuntimeException { final String code; Rejection(String code, String message) { super(message); this.code = code; } }
  private static void safePath(Path input) throws IOException {
    // Walks from the file up to the filesystem root; each ancestor must not be a symlink and must
    // equal its real path.
    for (Path current = input; current != null; current = current.getParent()) {
      // toRealPath throws IOException for a missing path, which inspect reports as COHORT_IO.
      OperationControl.checkpoint(); if (Files.isSymbolicLink(current) || !current.equals(current.toRealPath()))
        throw new Rejection("UNSAFE_PATH", "Symlink, junction or redirected alias refused");
    }
    require(Files.isRegularFile(input, LinkOption.NOFOLLOW_LINKS), "UNSAFE_PATH", "Expected regular file");
  }
  private static Manifest manifest(byte[] bytes) throws IOException {
    Manifest manifest = bytes == null ? new Manifest() : new Manifest(new ByteArrayInputStream(bytes));
    // Rejects any per-entry manifest section; only main attributes from the allowed set, compared
    // in lowercase, may appear.
    require(manifest.getEntries().isEmpty(), "MANIFEST_CONTRACT", "Per-entry manifest attributes unsupported");
    Set<String> allowed = Set.of("manifest-version", "implementation-title", "implementation-version",
        "implementation-vendor", "specification-title", "specification-version", "specification-vendor", "raltelor-fixture");
    for (Object key : manifest.getMainAttributes().keySet())
      require(allowed.contains(key.toString().toLowerCase(Locale.ROOT)), "MANIFEST_CONTRACT", "Unsupported manifest attribute: " + key);
    return manifest;
  }
  private static String hash(byte[] bytes) {
    // Returns the SHA-256 digest as lowercase hexadecimal.
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
  }
  /**
   * Per-artifact JarEntryVisitor that keeps class bytes, the two metadata files and the names of
   * other entries, enforcing per-archive limits as entries arrive.
   */
  private static final class Capture implements JarEntryVisitor {
    final Map<String, byte[]> classes = new TreeMap<>(); final Map<String, byte[]> metadata = new TreeMap<>();
    final List<String> resources = new ArrayList<>(); long classBytes; int entries;
    public void visitEntry(String path, boolean directory) {
      // Directories count toward the 512-entry limit, so the 513th entry of any kind rejects the
      // archive.
      require(++entries <= 512, "COHORT_ENTRY_LIMIT", "At most 512 entries per artifact"); if (directory) return;
      // Rejects nested archives, service and jar-in-jar entries, versioned entries, names
      // containing mixin or coremod, access transformer files and module-info.
      String lower = path.toLowerCase(Locale.ROOT); require(!lower.endsWith(".jar") && !lower.endsWith(".zip")
          && !lower.endsWith(".js") && !lower.startsWith("meta-inf/services/") && !lower.startsWith("meta-inf/jarjar/")
          && !lower.startsWith("meta-inf/versions/") && !lower.contains("mixin") && !lower.contains("coremod")
          && !lower.endsWith("accesstransformer.cfg") && !lower.endsWith("_at.cfg") && !lower.equals("module-info.class"),
          "ARCHIVE_CONTRACT", path); if (!path.endsWith(".class")) resources.add(path);
    }
    /**
     * Only class files, mods.toml and the manifest are captured as bytes; every other file is only
     * listed as a resource.
     */
    public boolean requiresBytes(String path) { return path.endsWith(".class") || path.equals("META-INF/mods.toml") || path.equals("META-INF/MANIFEST.MF"); }
    /**
     * Per-entry capture caps are 256 KiB for a class file and 64 KiB for anything else.
     */
    public long maxCapturedBytes(String path) { return path.endsWith(".class") ? 256L * 1024L : 64L * 1024L; }
    public void visit(String path, byte[] bytes) {
      // The size check runs before put, so 32 classes are accepted and the 33rd is rejected;
      // classBytes is checked after adding the current file.
      if (path.endsWith(".class")) { classBytes += bytes.length; require(classes.size() < 32 && classBytes <= 4L * 1_048_576L,
          "COHORT_CLASS_LIMIT", "At most 32 classes per artifact / 4 MiB capture"); classes.put(path, bytes); }
      else metadata.put(path, bytes);
    }
  }
}
