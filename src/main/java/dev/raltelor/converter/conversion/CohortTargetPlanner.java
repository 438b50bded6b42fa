/*
 * Plans private target candidates for the reviewed two-jar cohort. plan checks the source
 * inspection and recipe hashes, then rereads each input with SafeJarReader and Capture. For each
 * artifact it rewrites mods.toml, the manifest and an adapter bindings entry, serializes a jar,
 * reopens it through RoundTrip, and then verifies the reopened dependency graph and each owner's
 * bytecode linkage. Every require failure throws Rejected, and plan turns it, along with archive,
 * transformation and IO failures, into a blocked Result. The inputs are rescanned at the end, so a
 * change during planning also blocks.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.conversion.dependency.CohortSourceInspector;
import dev.raltelor.converter.conversion.dependency.DependencyGraphVerifier;
import dev.raltelor.converter.conversion.dependency.FiniteCohortContract;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.service.CohortPlanningRequest;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.TransformationLog;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.registry.CohortMetadataAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stages and independently reopens private candidates for the exact reviewed 1.0.0 library+consumer pair.
 *
 * <p>The only rewrites are mods.toml/manifest metadata and an adapter bindings file; class bytes are copied
 * unchanged. There is no public target artifact, installation, execution, or runtime validation. Scratch jars are
 * deleted after reopening.
 */
public final class CohortTargetPlanner {
    /**
     * Internal name of the annotation class; its target API declaration is put into every owner's
     * external declaration set before the linkage check.
     */
    private static final String MOD = "net/minecraftforge/fml/common/Mod";
    private static final String TOML = "META-INF/mods.toml";
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Maps each reviewed mod id to its expected source sha256; the selected mod ids must equal
     * this key set and each artifact hash must match its entry.
     */
    private static final Map<String, String> REVIEWED = FiniteCohortContract.REVIEWED;
    /**
     * Per mod id, the class entry paths the artifact may own; with TOML and MANIFEST this must
     * equal the captured entry set exactly, and it also selects which entries are
     * bytecode-validated.
     */
    private static final Map<String, Set<String>> CLASSES = FiniteCohortContract.CLASSES;

    /** Privately validated serialized target candidate and compact proof. */
    public record Candidate(String artifactId, String modId, String sourceSha256, String sha256, long bytes,
            Map<String, Object> proof) {
        /**
         * The proof is canonicalized at construction, so toTree can embed it directly.
         */
        public Candidate { proof = SimpleContentConverter.canonicalTree(proof); }

        /** Canonical candidate metadata excluding the serialized bytes. */
        public Map<String, Object> toTree() {
            // Map.of rejects null values with NullPointerException, so every component must be
            // non-null before toTree is called.
            return Map.of("artifactId", artifactId, "modId", modId, "sourceSha256", sourceSha256, "sha256", sha256,
                "bytes", bytes, "kind", "PRIVATE_SERIALIZED_JAR", "proof", proof);
        }
    }

    /** Source inspection plus dependency graph, candidate and transformation log evidence. */
    public record Result(boolean validated, CohortSourceInspector.Result source, List<Candidate> candidates,
            Optional<DependencyGraphVerifier.Result> targetGraph, Map<String, Object> transformationLog,
            List<EngineError> diagnostics) {
        public Result {
            candidates = List.copyOf(candidates); diagnostics = List.copyOf(diagnostics);
            transformationLog = SimpleContentConverter.canonicalTree(transformationLog);
            // validated must equal the full pass condition. For example, validated=true with one
            // candidate throws here, and validated=false with two candidates and a diagnostic
            // passes this check but fails the next one.
            if (validated != (candidates.size() == 2 && diagnostics.isEmpty() && source.sourceLinkagePassed()
                    && targetGraph.isPresent() && targetGraph.orElseThrow().passed()))
                throw new IllegalArgumentException("A target result requires the entire validated pair");
            if (!validated && !candidates.isEmpty()) throw new IllegalArgumentException("Partial candidates cannot escape");
        }

        /** Canonical fixed-version cohort candidate report. */
        public Map<String, Object> toTree() {
            // A TreeMap keeps the report keys sorted before canonicalization.
            var values = new TreeMap<String, Object>();
            values.put("schemaVersion", 1);
            values.put("reportType", "LEGACY_COHORT_TARGET_PLAN");
            values.put("recipe", "finite-cohort-pair-v1");
            values.put("recipeRevision", 1);
            values.put("status", validated ? "STATIC_PAIR_VALIDATED" : "BLOCKED");
            values.put("sourceInspection", source.toTree());
            values.put("candidates", candidates.stream().map(Candidate::toTree).toList());
            // An absent graph, such as one blocked before verification, is reported as an empty
            // map.
            values.put("targetDependencyGraph", targetGraph.map(DependencyGraphVerifier.Result::toTree).orElse(Map.of()));
            values.put("transformationLog", transformationLog);
            values.put("transformationDisposition", validated ? "VALIDATED_PRIVATE_ONLY" : "DISCARDED_ATTEMPT");
            values.put("diagnostics", diagnostics.stream().map(error -> Map.of("code", error.code(),
                "message", error.message(), "remediation", error.remediation())).toList());
            values.put("publicationAllowed", false);
            values.put("installationAllowed", false);
            values.put("classesExecuted", false);
            values.put("runtimeValidation", "NOT_RUN");
            values.put("multiplayerValidation", "NOT_RUN");
            values.put("limitations", List.of(
                "Exactly the two reviewed authored 1.0.0 source archives; no arbitrary library or gameplay admission.",
                "Only metadata changes. Target bodies/debug/constant pools remain byte-identical; no HIGH mapping is promoted.",
                "Target linkage is checked separately per JAR using only required providers' declarations and JDK17/@Mod roots.",
                "Source metadata inspection remains a source-only subreport. This enclosing report adds static target evidence, not game discovery or behavior.",
                "Both private candidates are serialized, reopened and removed; no output paths, Apply authority or installation journal.",
                "Data scope/provenance is explicit in sourceInspection; included data admits only the reviewed originals, not broader APIs. No hidden lookup/download. Forge module wiring and isolated execution remain untested."));
            return SimpleContentConverter.canonicalTree(values);
        }
    }

    /**
     * Reopens a serialized jar and returns its entries; the public plan uses the temp-file reopen,
     * while the package-private overload accepts another implementation.
     */
    interface RoundTrip { Map<String, byte[]> reopen(String artifactId, byte[] jar) throws IOException, InputRejectedException; }

    /**
     * Produces two validated private candidates for the exact reviewed source pair, or blocks without output.
     *
     * @param request exact selected library and consumer contents
     * @param inputs canonical target APIs and offline mapping resources
     * @return two reopened private candidates and complete byte/linkage proofs, or blocked diagnostics
     */
    public Result plan(CohortPlanningRequest request, MappingInputs inputs) {
        return plan(request, inputs, CohortTargetPlanner::reopen);
    }

    /**
     * Steps run in a fixed order: recipe checks, input rescan, rewrite/serialize/reopen per
     * artifact, graph verification, per-owner linkage, then a final rescan. Later steps depend on
     * maps filled by earlier ones.
     */
    Result plan(CohortPlanningRequest request, MappingInputs inputs, RoundTrip roundTrip) {
        // Inspection runs outside the try, so its result is available to blocked for every failure
        // path.
        var source = new CohortSourceInspector().inspect(request.source(), inputs);
        var log = new TransformationLog();
        // Stays null until verification runs; blocked wraps it with ofNullable, so failures before
        // that point report no graph.
        DependencyGraphVerifier.Result graph = null;
        try {
            require(source.sourceLinkagePassed(), "COHORT_SOURCE_BLOCKED", "Source closure/linkage failed; inspect source diagnostics");
            // Requires exactly two artifacts whose collected mod ids equal the reviewed key set; a
            // set is used, so a repeated mod id shrinks the collection.
            require(source.artifacts().size() == 2 && source.artifacts().stream()
                    .map(artifact -> artifact.mod().modId()).collect(Collectors.toSet()).equals(REVIEWED.keySet()),
                "FINITE_COHORT_RECIPE_REQUIRED", "Only the complete reviewed library+consumer pair is admitted");
            for (var artifact : source.artifacts())
                require(artifact.sha256().equals(REVIEWED.get(artifact.mod().modId())),
                    "FINITE_COHORT_RECIPE_REQUIRED", "No verified recipe for selected bytes: " + artifact.id());

            var originals = new TreeMap<String, Map<String, byte[]>>();
            // Rereads the selected input bytes rather than trusting inspection output, and
            // requires their hash to still equal expectedSha256.
            for (var selected : request.source().artifacts()) {
                OperationControl.checkpoint();
                var capture = new Capture();
                // Capture rejects more than 32 entries and caps each captured entry at 65536
                // bytes.
                var rescan = new SafeJarReader().scan(selected.input(), capture);
                require(rescan.input().sha256().equals(selected.expectedSha256()), "INPUT_CHANGED", selected.id());
                originals.put(selected.id(), capture.entries);
            }

            var reopened = new TreeMap<String, Map<String, byte[]>>();
            var serialized = new TreeMap<String, byte[]>();
            var targetMods = new ArrayList<DependencyGraphVerifier.Mod>();
            var processed = 0;
            for (var artifact : source.artifacts()) {
                OperationControl.progress(OperationStage.ADAPTER_TRANSFORMATION, processed, 2,
                    "Rewriting finite cohort metadata: " + artifact.id());
                var id = artifact.id();
                var modId = artifact.mod().modId();
                var original = originals.get(id);
                // Copied so that adding the two metadata paths does not alter the contract's set.
                var allowed = new HashSet<>(CLASSES.get(modId));
                allowed.add(TOML); allowed.add(MANIFEST);
                // Exact equality: any extra or missing entry rejects the artifact.
                require(original.keySet().equals(allowed), "FINITE_ENTRY_OWNERSHIP", id);
                // Class entries carry over as the same byte arrays, so only the three rewritten
                // paths differ from the original.
                var target = new TreeMap<>(original);
                // Per-mod bindings path, written fresh for each artifact.
                var bindings = "META-INF/raltelor/" + modId + "/adapters.json";
                target.put(TOML, CohortMetadataAdapter.targetToml(modId, original.get(TOML)));
                target.put(MANIFEST, CohortMetadataAdapter.targetManifest(modId, original.get(MANIFEST)));
                target.put(bindings, new CanonicalReportWriter().toJsonTree(SimpleContentConverter
                    .canonicalTree(CohortMetadataAdapter.bindingTree())).getBytes(StandardCharsets.UTF_8));
                // A TreeMap makes the log order of the three rewrites deterministic.
                var rules = new TreeMap<>(Map.of(TOML, "cohort.finite-metadata.v1",
                    MANIFEST, "cohort.finite-manifest.v1", bindings, "cohort.finite-bindings.v1"));
                // Logs before/after fingerprints per rewritten path; the bindings path is not in
                // the original unless CLASSES lists it, so its before value is "<absent>".
                rules.forEach((path, rule) -> log.add(TransformationLog.Kind.RESOURCE_REWRITE, id + "!/" + path,
                    fingerprint(original.get(path)), fingerprint(target.get(path)), rule + ":revision-1",
                    MappingConfidence.VERIFIED, AdapterCatalog.require(rule).transformation(), rule));

                OperationControl.progress(OperationStage.SERIALIZATION, processed, 2,
                    "Serializing private cohort candidate: " + id);
                // Serialized bytes are kept and later hashed for the candidate; the reopened map
                // must match target entry for entry.
                byte[] jar = SimpleContentConverter.jar(target);
                var actual = roundTrip.reopen(id, jar);
                verifyEntries(target, actual);
                // Parses the reopened TOML, not the in-memory rewrite, so the checks apply to what
                // the jar actually contains.
                var metadata = new DependencyGraphVerifier().parseMetadata(id, actual.get(TOML), Optional.of("1.0.0"));
                // The reopened metadata must describe one mod on loader javafml with loader range
                // [47,48).
                require(metadata.valid() && metadata.mods().size() == 1 && metadata.modLoader().equals("javafml")
                    && metadata.loaderVersion().equals("[47,48)"), "TARGET_METADATA", id);
                var mod = metadata.mods().get(0);
                require(mod.modId().equals(modId) && mod.version().equals(artifact.mod().version()), "TARGET_IDENTITY", id);
                // State is recorded only after every check for this artifact passes; processed
                // drives the progress counter out of 2.
                targetMods.add(mod); reopened.put(id, actual); serialized.put(id, jar); processed++;
            }

            OperationControl.stage(OperationStage.SEMANTIC_VALIDATION, "Verifying both reopened target dependencies and ordering");
            // Builds one Installation per Side, each with no extra mods, both target mods and the
            // target platform, and verifies them together.
            graph = new DependencyGraphVerifier().verify(java.util.Arrays.stream(DependencyGraphVerifier.Side.values())
                .map(side -> new DependencyGraphVerifier.Installation(side, List.of(), targetMods,
                    DependencyGraphVerifier.Platform.target())).toList());
            require(graph.passed(), "TARGET_DEPENDENCY_GRAPH", "Reopened target pair has invalid closure/version/order");

            var result = new ArrayList<Candidate>();
            for (var artifact : source.artifacts()) {
                OperationControl.stage(OperationStage.BYTECODE_VALIDATION, "Validating reopened target owner: " + artifact.id());
                // Declarations visible to this owner, keyed by internal class name.
                var external = new TreeMap<String, dev.raltelor.converter.mapping.source.ApiIndex.ApiClass>();
                external.put(MOD, inputs.targetApi().getClass(MOD));
                var mod = targetMods.stream().filter(m -> m.artifactId().equals(artifact.id())).findFirst().orElseThrow();
                // Only mandatory BOTH-side providers contribute declarations to this owner's linkage check
                for (var provider : source.artifacts())
                    if (!provider.id().equals(artifact.id()) && mod.dependencies().stream().anyMatch(d -> d.modId()
                            .equals(provider.mod().modId()) && d.mandatory() && d.side() == DependencyGraphVerifier.DependencySide.BOTH))
                        for (var owned : provider.classes()) external.put(owned.name(), owned.sourceApi());
                var entries = reopened.get(artifact.id());
                var classes = new TreeMap<String, byte[]>();
                // Takes only the contract's class entries from the reopened jar; metadata and
                // bindings are not bytecode-checked.
                for (var name : CLASSES.get(mod.modId())) classes.put(name, entries.get(name));
                new LegacyReferenceScanner().scan(classes);
                var api = new dev.raltelor.converter.mapping.source.ApiIndex(external);
                // Combines declaration stubs with the owner's own classes, keyed by internal name;
                // substring drops ".class" (6 chars), for example "a/B.class" becomes "a/B".
                var hierarchy = new HashMap<String, byte[]>(OfflineLinkageVerifier.declarationHierarchy(api));
                classes.forEach((path, bytes) -> hierarchy.put(path.substring(0, path.length() - 6), bytes));
                for (var bytes : classes.values()) BytecodeValidator.validate(bytes, hierarchy);
                var linkage = new OfflineLinkageVerifier().verify(classes, api);
                var hashes = new TreeMap<String, String>();
                classes.forEach((owner, bytes) -> hashes.put(owner, SimpleContentConverter.hash(bytes)));
                // The hash and length come from the serialized jar, which verifyEntries already
                // showed reopens to the expected entries.
                byte[] jar = serialized.get(artifact.id());
                result.add(new Candidate(artifact.id(), mod.modId(), artifact.sha256(), SimpleContentConverter.hash(jar), jar.length,
                    Map.of("targetMetadata", mod.toTree(), "offlineLinkage", linkage.toTree(), "ownedClassSha256", hashes,
                        "unchangedClassBytes", true, "asmValidation", "PASSED_REOPENED", "entryCount", entries.size(),
                        "archiveCrcAndHashes", "PASSED_REOPENED", "scratchDeleted", true)));
            }

            // The second rescan catches inputs that changed while candidates were being built.
            for (var selected : request.source().artifacts()) {
                var rescan = new SafeJarReader().scan(selected.input(), new Capture());
                require(rescan.input().sha256().equals(selected.expectedSha256()), "INPUT_CHANGED", selected.id());
            }
            OperationControl.progress(OperationStage.PREPARED, 2, 2, "Both private candidates validated; publication remains disabled");
            return new Result(true, source, result, Optional.of(graph), log.toTree(), List.of());
        } catch (Rejected rejected) {
            // Each catch maps its failure to a diagnostic code; the rewrite log so far is kept as
            // a discarded attempt.
            return blocked(source, graph, log, rejected.code, rejected.getMessage());
        } catch (InputRejectedException rejected) {
            return blocked(source, graph, log, rejected.reasonCode(), rejected.getMessage());
        } catch (TransformationException | UnsupportedCompatibilityException rejected) {
            return blocked(source, graph, log, "TARGET_CONTRACT_REJECTED", rejected.getMessage());
        } catch (IOException failure) {
            return blocked(source, graph, log, "COHORT_TARGET_IO", failure.getMessage());
        }
    }

    private static Result blocked(CohortSourceInspector.Result source, DependencyGraphVerifier.Result graph,
            TransformationLog log, String code, String message) {
        OperationControl.checkpoint();
        // A null exception message becomes "Candidate rejected"; the candidate list is empty, as
        // Result requires when not validated.
        return new Result(false, source, List.of(), Optional.ofNullable(graph), log.toTree(), List.of(new EngineError(
            code, Objects.toString(message, "Candidate rejected"), "No candidate approved or installed. Review the exact pair and its diagnostic; metadata rewrites logged before rejection are attempts only.")));
    }

    /**
     * Compares the key sets first, so a missing or extra entry is reported before any byte
     * comparison; then it compares each entry's contents with Arrays.equals.
     */
    static void verifyEntries(Map<String, byte[]> expected, Map<String, byte[]> actual) {
        require(expected.keySet().equals(actual.keySet()), "TARGET_ENTRY_DRIFT", "Reopened entry set differs");
        for (var name : expected.keySet()) {
            OperationControl.checkpoint();
            require(Arrays.equals(expected.get(name), actual.get(name)), "TARGET_ENTRY_DRIFT", "Reopened bytes differ: " + name);
        }
    }

    /**
     * The artifact id is unused; the scratch file goes in the default temp directory.
     */
    private static Map<String, byte[]> reopen(String ignored, byte[] jar) throws IOException, InputRejectedException {
        return reopen(jar, null);
    }

    static Map<String, byte[]> reopen(byte[] jar, Path scratchDirectory) throws IOException, InputRejectedException {
        OperationControl.checkpoint();
        // createTempFile already creates the file, so the stream opens it with WRITE and
        // TRUNCATE_EXISTING and no CREATE option.
        var scratch = scratchDirectory == null ? Files.createTempFile("raltelor-cohort-", ".jar")
            : Files.createTempFile(scratchDirectory, "raltelor-cohort-", ".jar");
        // The finally block deletes the scratch jar whether the scan succeeds or throws.
        try {
            try (var stream = Files.newOutputStream(scratch, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // Writes in 65536-byte chunks with a checkpoint before each; for example, 150000
                // bytes are written as 65536, 65536 and 18928.
                for (var offset = 0; offset < jar.length; offset += 65536) {
                    OperationControl.checkpoint();
                    stream.write(jar, offset, Math.min(65536, jar.length - offset));
                }
            }
            var capture = new Capture();
            var scan = new SafeJarReader().scan(scratch, capture);
            // The file's hash must equal the in-memory jar's hash, so any change between writing
            // and reading rejects.
            require(scan.input().sha256().equals(SimpleContentConverter.hash(jar)), "TARGET_ARCHIVE_DRIFT", "Private candidate changed before reopening");
            return capture.entries;
        } finally { Files.deleteIfExists(scratch); }
    }

    private static String fingerprint(byte[] bytes) {
        // Example output: "sha256:<hash> bytes=412", or "<absent>" for a path missing from the
        // map.
        return bytes == null ? "<absent>" : "sha256:" + SimpleContentConverter.hash(bytes) + " bytes=" + bytes.length;
    }

    private static void require(boolean condition, String code, String message) {
        // Every failed check throws, so plan leaves through its Rejected catch.
        if (!condition) throw new Rejected(code, message);
    }

    /**
     * Unchecked, so require can be called inside lambdas and loops; it carries the diagnostic
     * code.
     */
    private static final class Rejected extends RuntimeException {
        final String code;
        Rejected(String code, String message) { super(message); this.code = code; }
    }

    private static final class Capture implements JarEntryVisitor {
        final Map<String, byte[]> entries = new TreeMap<>();
        private int count;
        /**
         * The counter increments for every entry, directories included, so the 33rd entry rejects
         * the archive.
         */
        @Override public void visitEntry(String path, boolean directory) { require(++count <= 32, "FINITE_ENTRY_LIMIT", "At most 32 entries"); }
        @Override public boolean requiresBytes(String path) { return true; }
        /**
         * Every entry's bytes are requested, each capped at 65536 bytes.
         */
        @Override public long maxCapturedBytes(String path) { return 65536; }
        @Override public void visit(String path, byte[] bytes) { entries.put(path, bytes); }
    }
}
