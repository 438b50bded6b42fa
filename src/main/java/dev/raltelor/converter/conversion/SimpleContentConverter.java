/*
 * Converts a captured Forge mod archive in two steps. prepare scans the input, validates manifest,
 * mods.toml and pack.mcmeta, sends the classes through TransformationPipeline and the other files
 * through ContentResourceValidator, then builds the target entry map, reads the plan and bindings
 * back and serializes a jar in memory. Refusals raised along the way as Refused,
 * SubsetRejectionException or adapter exceptions end up in the report of a non-convertible
 * PreparedConversion. publish takes that object, writes its bytes to a temporary file in the
 * destination directory, verifies their digest and renames the file into place. The static helpers
 * for manifests, metadata, packs, canonical trees and jars are also called by
 * PreservedArtifactInspector.
 */
package dev.raltelor.converter.conversion;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.TransformationLog;
import dev.raltelor.converter.transformation.TransformationPipeline;
import dev.raltelor.runtime.SimpleContentPlan;
import dev.raltelor.runtime.compat.AdapterBindings;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.client.ResourcePackAdapter;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;
import dev.raltelor.runtime.compat.world.BlockMiningAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Converts one Forge 1.16.5 simple-content mod into a Forge 1.20.1 jar whose generated bootstrap
 * registers the proven content through the runtime adapters. prepare stages the candidate in
 * memory and never writes the output; publish writes it atomically. Input outside the subset gives
 * a non-convertible preparation whose report names the reason.
 */
public final class SimpleContentConverter {
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final String TOML = "META-INF/mods.toml";
    private static final String PACK = "pack.mcmeta";
    /** Inert build provenance; services, launcher hooks, class paths and multi-release are absent. */
    private static final Set<String> MANIFEST_ATTRIBUTES = Set.of("manifest-version", "created-by", "built-by",
            "build-jdk", "build-jdk-spec", "implementation-title", "implementation-version",
            "implementation-vendor", "implementation-timestamp", "specification-title", "specification-version",
            "specification-vendor");
    /** DOS timestamps carry no zone, so every entry gets the same bytes on every machine. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(1980, 2, 1, 0, 0);

    /**
     * Selects the resource validator and the reported profile id; only DATAPACK_RECIPES_V1
     * switches the validator.
     */
    private final ConversionProfile profile;

    public SimpleContentConverter() {
        this(ConversionProfile.SIMPLE_CONTENT_V1);
    }

    public SimpleContentConverter(ConversionProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    /**
     * Reads the input once and stages the complete target in memory. Refusals of the subset come
     * back as a non-convertible preparation with "reasonCode" and "diagnostics"; only unreadable
     * input, I/O failures and operation stops are thrown.
     */
    public PreparedConversion prepare(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        // Only output and inputs are checked here; the input path goes straight to the scan.
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(inputs, "inputs");
        CapturedArchive source = new CapturedArchive();
        // A failure of the scan itself is thrown to the caller rather than reported, since a
        // PreparedConversion needs the input digest.
        ArchiveScan scan = new SafeJarReader().scan(input, source);
        String inputSha256 = scan.input().sha256();
        Map<String, Object> report = new TreeMap<>();
        report.put("schemaVersion", 1);
        report.put("reportType", "LEGACY_SIMPLE_CONTENT_CONVERSION");
        report.put("profile", profile.id());
        report.put("input", Map.of("fileName", scan.input().fileName(), "sha256", inputSha256,
                "bytes", scan.input().sizeBytes()));
        // Every refusal is caught after the common report fields are set, so a refused report
        // still names the input file and its digest.
        try {
            // stage adds its own report entries only after serialization succeeds, so a refused
            // report holds none of them.
            byte[] staged = stage(scan, source.entries, inputs, report);
            report.put("status", "STAGED");
            return new PreparedConversion(inputSha256, output, staged, report);
        } catch (Refused refused) {
            return refused(inputSha256, output, report, refused.code, List.of(refused.getMessage()));
        } catch (SubsetRejectionException rejected) {
            // Keeps the exception's whole diagnostics list rather than one message.
            return refused(inputSha256, output, report, "SUBSET_REJECTED", rejected.diagnostics());
        } catch (TransformationException | UnsupportedCompatibilityException rejected) {
            return refused(inputSha256, output, report, "TRANSFORMATION_REJECTED", List.of(rejected.getMessage()));
        }
    }

    private byte[] stage(ArchiveScan scan, Map<String, byte[]> source, MappingInputs inputs,
                         Map<String, Object> report) throws SubsetRejectionException, IOException {
        OperationControl.stage(OperationStage.SEMANTIC_VALIDATION, "Checking archive features and mod metadata");
        // The bootstrap and marker paths exist only in converted output.
        require(source.keySet().stream().noneMatch(path -> path.startsWith("META-INF/raltelor/")
                        || path.startsWith("dev/raltelor/generated/")), "ALREADY_CONVERTED",
                "Input carries converted-product metadata; do not convert it again");
        // Archive features are refused before any metadata is parsed.
        require(!scan.archive().signed() && !scan.archive().multiRelease()
                        && scan.archive().specialEntryCount() == 0 && !scan.archive().specialEntriesTruncated(),
                "ARCHIVE_UNSUPPORTED", "Signatures, services, mixins, coremods, access transformers, nested jars, "
                        + "native libraries and multi-release entries are outside " + profile.id());
        // A missing manifest becomes an empty one; then a placeholder version resolves to null and
        // fails the version check below, while a literal version still converts.
        Manifest manifest = source.containsKey(MANIFEST) ? validateManifest(source.get(MANIFEST)) : new Manifest();
        byte[] toml = source.get(TOML);
        require(toml != null, "METADATA_UNSUPPORTED", "META-INF/mods.toml is required");
        MetadataAnalysis metadata = new ForgeMetadataAnalyzer().analyze(toml);
        // A second [[mods]] table, or metadata the analyzer finds invalid, stops the conversion
        // here.
        require(metadata.valid() && metadata.summary().mods().size() == 1, "METADATA_UNSUPPORTED",
                "Exactly one valid [[mods]] declaration is required");
        ModDeclaration mod = metadata.summary().mods().get(0);
        String modId = mod.modId();
        // Forge substitutes the placeholder from the manifest at load; the target carries the value.
        String version = mod.version().equals("${file.jarVersion}")
                ? manifest.getMainAttributes().getValue("Implementation-Version") : mod.version();
        require(version != null, "METADATA_UNSUPPORTED", "The version placeholder has no Implementation-Version");
        // The target mods.toml is built before any class is transformed, so a metadata refusal
        // never reaches the pipeline.
        byte[] targetToml = targetMetadata(toml, modId, version);
        // A missing pack.mcmeta reaches targetPack as null and is refused there as a subset
        // rejection.
        byte[] pack = targetPack(source.get(PACK));

        // Classes go to the pipeline; everything else except the rewritten metadata must be a
        // validated resource, copied unchanged.
        Map<String, byte[]> classes = new TreeMap<>();
        Map<String, byte[]> resources = new TreeMap<>();
        // The manifest, mods.toml and pack.mcmeta go to neither map, because their target forms
        // were built above.
        source.forEach((path, bytes) -> {
            if (path.endsWith(".class")) classes.put(path, bytes);
            else if (!path.equals(MANIFEST) && !path.equals(TOML) && !path.equals(PACK)) resources.put(path, bytes);
        });
        TransformationLog log = new TransformationLog();
        // The result carries the transformed classes, the extracted content plan and the adapter
        // bindings; log also receives the resource rewrites added below.
        TransformationPipeline.Result result = new TransformationPipeline().transform(classes, inputs, modId, version, log);
        ContentPlan plan = result.plan();
        OperationControl.stage(OperationStage.RESOURCE_VALIDATION, "Validating the closed resource subset");
        // The recipes list returned here is only used for the report.
        List<Map<String, Object>> recipes = profile == ConversionProfile.DATAPACK_RECIPES_V1
                ? ContentResourceValidator.validateDatapackRecipes(resources, plan)
                : ContentResourceValidator.validateSimpleContent(resources, plan);

        String markers = "META-INF/raltelor/" + modId + "/";
        // Starts from the validated resources, then adds or replaces the rewritten and generated
        // files.
        Map<String, byte[]> generated = new TreeMap<>(resources);
        generated.put(TOML, targetToml);
        generated.put(PACK, pack);
        generated.put(markers + "content.json", json(contentTree(plan)));
        generated.put(markers + "adapters.json", json(result.bindings().bindingTree()));
        // The mining tag is generated only when the plan declares at least one block.
        if (!plan.blocks().isEmpty()) {
            generated.put(BlockMiningAdapter.TARGET_PATH, json(BlockMiningAdapter.targetTag(modId,
                    plan.blocks().stream().map(ContentPlan.BlockDefinition::name).toList())));
        }
        // Transformed classes are added last, so one with the same path as an earlier entry
        // replaces it.
        generated.putAll(result.classes());
        // The manifest leads the archive, as jar readers expect; the rest follows in path order.
        Map<String, byte[]> target = new LinkedHashMap<>();
        target.put(MANIFEST, ModMetadataAdapter.targetManifest(version));
        target.putAll(generated);
        // Each rewritten path is logged with the adapter that produced it; fingerprint gives
        // "<absent>" for a path the input did not contain, such as a newly created mining tag.
        Map<String, String> rewrites = new TreeMap<>(Map.of(MANIFEST, AdapterCatalog.MANIFEST,
                TOML, AdapterCatalog.METADATA, PACK, AdapterCatalog.PACK));
        if (!plan.blocks().isEmpty()) rewrites.put(BlockMiningAdapter.TARGET_PATH, AdapterCatalog.MINING);
        rewrites.forEach((path, adapter) -> log.add(TransformationLog.Kind.RESOURCE_REWRITE, path,
                fingerprint(source.get(path)), fingerprint(target.get(path)), adapter + ":revision-1",
                MappingConfidence.VERIFIED, AdapterCatalog.require(adapter).transformation(), adapter));

        // The plan and bindings must read back as the installer and the runtime read them; the
        // runtime's name grammar is stricter than the extractor's.
        OperationControl.stage(OperationStage.RESOURCE_VALIDATION, "Reading back the staged plan and bindings");
        try {
            // Reads the content.json bytes just placed in target, so the check covers exactly what
            // goes into the jar.
            SimpleContentPlan runtimePlan = SimpleContentPlan.read(
                    new ByteArrayInputStream(target.get(markers + "content.json")), modId);
            AdapterBindings.verify(target.get(markers + "adapters.json"), runtimePlan);
        } catch (IOException refused) {
            throw new Refused("RUNTIME_PLAN_REJECTED", refused.getMessage());
        }

        OperationControl.stage(OperationStage.SERIALIZATION, "Serializing the private staged candidate");
        byte[] jar = jar(target);
        report.put("mod", Map.of("modId", modId, "version", version));
        report.put("contentPlan", contentTree(plan));
        report.put("adapterBindings", result.bindings().report());
        report.put("pipeline", Map.of("stages", TransformationPipeline.STAGES,
                "scannedClassCount", result.scannedClassCount(),
                "scannedReferenceCount", result.scannedReferenceCount()));
        report.put("resourceValidation", profile == ConversionProfile.DATAPACK_RECIPES_V1
                ? DatapackRecipeContract.report("PASSED", recipes)
                : Map.of("status", "PASSED", "recipes", recipes));
        // The entries list follows archive order, manifest first; its digest matches the one
        // PreparedConversion computes from the same bytes.
        report.put("candidate", Map.of("sha256", hash(jar), "bytes", jar.length,
                "entries", List.copyOf(target.keySet())));
        report.put("transformationLog", log.toTree());
        return jar;
    }

    private PreparedConversion refused(String inputSha256, Path output, Map<String, Object> report,
                                       String code, List<String> diagnostics) {
        report.put("status", "UNSUPPORTED");
        report.put("reasonCode", code);
        report.put("diagnostics", List.copyOf(diagnostics));
        // A null staged array marks the preparation as non-convertible.
        return new PreparedConversion(inputSha256, output, null, report);
    }

    /**
     * Writes the staged bytes beside the destination, checks them and renames them into place, so
     * the destination is either absent or complete. A non-convertible preparation is returned as
     * not converted and writes nothing. Works for any profile's preparation.
     */
    public ConversionResult publish(PreparedConversion prepared) throws IOException {
        Objects.requireNonNull(prepared, "prepared");
        // A non-convertible preparation returns its report unchanged and touches no file.
        if (!prepared.convertible()) {
            return new ConversionResult(false, prepared.report());
        }
        byte[] staged = prepared.staged;
        if (staged == null) {
            throw new IllegalStateException("Prepared conversion was already closed");
        }
        Path output = prepared.output;
        // A path with no parent, such as a bare file name, is refused like a missing directory.
        Path parent = output.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new IOException("Output directory does not exist");
        }
        // A destination is never replaced, and a link there is not followed.
        if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            // A second publish of the same preparation ends here, because the first one created
            // the destination.
            throw new IOException("Output already exists; nothing was overwritten");
        }
        OperationControl.stage(OperationStage.PRE_PUBLICATION, "Writing the staged candidate beside its destination");
        // The temporary name starts with a dot and ends in .tmp; finally deletes it unless the
        // move succeeded.
        Path temporary = Files.createTempFile(parent, ".raltelor-convert-", ".tmp");
        boolean moved = false;
        try {
            // TRUNCATE_EXISTING empties the file createTempFile made, so the staged bytes form its
            // whole content.
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(staged);
                // A write may store fewer bytes than remain, so the loop repeats until the buffer
                // is empty, with a stop check between writes.
                while (buffer.hasRemaining()) {
                    OperationControl.checkpoint();
                    channel.write(buffer);
                }
                // force(true) pushes content and metadata to storage before the file is read back.
                channel.force(true);
            }
            // Reading the file back and comparing with the digest taken at preparation catches a
            // written file that differs from the staged bytes.
            if (!hash(Files.readAllBytes(temporary)).equals(prepared.candidateSha256())) {
                throw new IOException("Written candidate differs from the staged candidate");
            }
            OperationControl.beginPublication();
            // Same directory, so the rename is atomic.
            Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE);
            moved = true;
        } finally {
            // Runs on any failure, including a stop at a checkpoint, so no temporary file stays
            // behind.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
        // Copied because the prepared report is an unmodifiable canonical tree.
        Map<String, Object> report = new TreeMap<>(prepared.report());
        report.put("status", "CONVERTED");
        report.put("output", Map.of("fileName", output.getFileName().toString(),
                "sha256", prepared.candidateSha256(), "bytes", staged.length));
        // Canonicalized again, as the new entries were added to a plain copy.
        return new ConversionResult(true, canonicalTree(report));
    }

    /** Lowercase hex SHA-256. */
    public static String hash(byte[] bytes) {
        try {
            // Digests the whole array at once and yields 64 hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Deep, unmodifiable copy with every map sorted by key, so CanonicalReportWriter, which writes
     * keys in iteration order, gives the same text for the same tree. Null values are kept; values
     * other than maps, iterables, strings, numbers and booleans are refused.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> canonicalTree(Map<String, ?> tree) {
        // A null tree throws NullPointerException with the name "tree".
        return (Map<String, Object>) canonical(Objects.requireNonNull(tree, "tree"));
    }

    /**
     * Maps are tested before iterables, so a value that is both is copied as a map; anything not
     * matched by the three tests is refused.
     */
    private static Object canonical(Object value) {
        if (value instanceof Map<?, ?> map) {
            TreeMap<String, Object> copy = new TreeMap<>();
            // For {"b":1,"a":[{"d":2,"c":3}]} the copy has a before b and, inside the list, c
            // before d; list order itself stays as given.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Non-string keys are refused rather than converted to text.
                if (!(entry.getKey() instanceof String key)) {
                    throw new IllegalArgumentException("Report keys must be strings");
                }
                copy.put(key, canonical(entry.getValue()));
            }
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof Iterable<?> values) {
            List<Object> copy = new ArrayList<>();
            values.forEach(element -> copy.add(canonical(element)));
            return Collections.unmodifiableList(copy);
        }
        // Scalars are returned as they are; byte arrays and other objects fall through to the
        // refusal.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported report value: " + value.getClass().getName());
    }

    /**
     * Deterministic archive of exactly the given entries, in the map's order, with no directory
     * entries and a fixed timestamp; the manifest is written as a plain entry.
     */
    public static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the central directory, so toByteArray below sees a complete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                OperationControl.checkpoint();
                // No method is set, so ZipOutputStream's default DEFLATED method applies.
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Pack format 6 becomes 15 with the description kept; any other member is refused. */
    public static byte[] targetPack(byte[] sourcePackMcmeta) throws SubsetRejectionException {
        // Called with null when the source has no pack.mcmeta.
        subset(sourcePackMcmeta != null, "pack.mcmeta is required");
        Object root;
        try {
            root = BoundedJsonParser.parse(StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(sourcePackMcmeta)).toString());
        } catch (CharacterCodingException | BoundedJsonParser.JsonSyntaxException invalid) {
            throw new SubsetRejectionException("pack.mcmeta is not bounded UTF-8 JSON");
        }
        // The root must hold only "pack", and that object exactly pack_format and description; an
        // extra or missing key refuses the pack.
        subset(root instanceof Map<?, ?> map && map.keySet().equals(Set.of("pack"))
                        && map.get("pack") instanceof Map<?, ?> pack
                        && pack.keySet().equals(Set.of("pack_format", "description"))
                        && pack.get("description") instanceof String
                        && pack.get("pack_format") instanceof BigDecimal,
                "pack.mcmeta must hold only pack_format and a text description");
        Map<?, ?> pack = (Map<?, ?>) ((Map<?, ?>) root).get("pack");
        try {
            // intValueExact throws for 6.5 or a value beyond int range; both become a subset
            // rejection, as does a format the adapter cannot map.
            int format = ResourcePackAdapter.targetFormat(((BigDecimal) pack.get("pack_format")).intValueExact());
            // Rebuilt from the two kept values, so the source's formatting is dropped and the
            // output is canonical JSON.
            return json(Map.of("pack", Map.of("pack_format", format, "description", pack.get("description"))));
        } catch (ArithmeticException | UnsupportedCompatibilityException unsupported) {
            throw new SubsetRejectionException("Resource pack format has no verified adapter: " + pack.get("pack_format"));
        }
    }

    /** Parses a source manifest and refuses per-entry sections and every non-inert attribute. */
    public static Manifest validateManifest(byte[] manifestBytes) throws SubsetRejectionException {
        subset(manifestBytes != null, "META-INF/MANIFEST.MF is absent");
        Manifest manifest;
        try {
            // The JDK parser's IOException and IllegalArgumentException both mean bytes it could
            // not read as a manifest.
            manifest = new Manifest(new ByteArrayInputStream(manifestBytes));
        } catch (IOException | IllegalArgumentException malformed) {
            throw new SubsetRejectionException("Malformed META-INF/MANIFEST.MF");
        }
        subset(manifest.getEntries().isEmpty(), "Per-entry manifest sections are unsupported");
        // Each main attribute name is matched in lower case, so "Created-By" and "created-by" both
        // pass; a manifest with no attributes passes too.
        for (Object name : manifest.getMainAttributes().keySet()) {
            subset(MANIFEST_ATTRIBUTES.contains(name.toString().toLowerCase(Locale.ROOT)),
                    "Unsupported manifest attribute (services, launcher hooks, class paths or multi-release): " + name);
        }
        return manifest;
    }

    /**
     * Checks the source against the Forge 36 baseline (one JavaFML mod, only platform dependencies
     * admitting 1.16.5 / 36.2.42) and writes the target mods.toml: the same mod with its literal
     * version, license, display name and description, and exactly the minecraft, forge and
     * runtime dependencies with the adapter's ranges.
     */
    public static byte[] targetMetadata(byte[] sourceModsToml, String modId, String version)
            throws SubsetRejectionException {
        subset(sourceModsToml != null, "META-INF/mods.toml is required");
        // A version of 129 characters, or one containing a tab or newline, is refused.
        subset(version != null && !version.isBlank() && version.length() <= 128
                && version.chars().noneMatch(Character::isISOControl), "Mod version is blank, oversized or has controls");
        MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(sourceModsToml);
        subset(parsed.valid() && parsed.summary().mods().size() == 1
                        && "javafml".equals(parsed.summary().modLoader())
                        && NumericVersionRange.contains(parsed.summary().loaderVersion(), "36"),
                "Expected exactly one source Forge 36 JavaFML mod");
        ModDeclaration mod = parsed.summary().mods().get(0);
        // The declared id must equal the id passed in, and none of the three reserved ids is
        // accepted.
        subset(mod.modId().equals(modId) && !Set.of("minecraft", "forge", "raltelor_runtime").contains(modId),
                "Reserved or mismatched mod identity");
        // The placeholder is accepted because callers resolve it to the version passed in.
        subset(mod.version().equals(version) || mod.version().equals("${file.jarVersion}"),
                "Declared mod version differs from the converted version");
        // Only minecraft and forge may appear, on both sides, with a range containing the
        // baseline; none is copied, since the target gets a fixed list below, and a file with no
        // dependencies passes.
        for (DependencyDeclaration dependency : parsed.summary().dependencies()) {
            subset(Set.of("minecraft", "forge").contains(dependency.modId()) && "BOTH".equals(dependency.side())
                            && NumericVersionRange.contains(dependency.versionRange(),
                            dependency.modId().equals("forge") ? "36.2.42" : "1.16.5"),
                    "Only BOTH-side platform dependencies admitting the source baseline are converted: "
                            + dependency.modId());
        }
        // The analyzer proved strict UTF-8 and a one-table [[mods]] list.
        Config source = new TomlParser().parse(new StringReader(new String(sourceModsToml, StandardCharsets.UTF_8)));
        // The first [[mods]] table supplies displayName and description.
        UnmodifiableConfig declared = (UnmodifiableConfig) ((List<?>) source.get("mods")).get(0);
        Map<String, String> ranges = ModMetadataAdapter.targetRanges("1.16.5", "36.2.42");
        // The target file is written as text field by field, each value through toml(), instead of
        // re-serializing the parsed source.
        StringBuilder toml = new StringBuilder()
                .append("modLoader=\"javafml\"\n")
                .append("loaderVersion=").append(toml(ranges.get("loaderVersion"))).append('\n');
        // license is copied only when it is a top-level string; any other value is left out.
        if (source.get("license") instanceof String license) toml.append("license=").append(toml(license)).append('\n');
        toml.append("\n[[mods]]\nmodId=").append(toml(modId)).append("\nversion=").append(toml(version)).append('\n');
        for (String key : List.of("displayName", "description")) {
            // Only string values are copied; a missing or non-string key writes nothing.
            if (declared.get(key) instanceof String text) toml.append(key).append('=').append(toml(text)).append('\n');
        }
        // Always the three dependency tables in this order, each mandatory on both sides, with
        // only the runtime ordered AFTER.
        for (String dependency : List.of("minecraft", "forge", "raltelor_runtime")) {
            toml.append("\n[[dependencies.").append(modId).append("]]\nmodId=").append(toml(dependency))
                    .append("\nmandatory=true\nversionRange=").append(toml(ranges.get(dependency)))
                    .append("\nordering=").append(toml(dependency.equals("raltelor_runtime") ? "AFTER" : "NONE"))
                    .append("\nside=\"BOTH\"\n");
        }
        return toml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** TOML basic string; quotes, backslashes and control characters are escaped. */
    private static String toml(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            switch (character) {
                case '"' -> text.append("\\\"");
                case '\\' -> text.append("\\\\");
                case '\n' -> text.append("\\n");
                case '\t' -> text.append("\\t");
                default -> {
                    if (character < 0x20 || character == 0x7f) text.append(String.format("\\u%04X", (int) character));
                    else text.append(character);
                }
            }
        }
        return text.append('"').toString();
    }

    /** The runtime's content.json schema (SimpleContentPlan). */
    private static Map<String, Object> contentTree(ContentPlan plan) {
        // Items use TreeMaps, while blocks and sounds use Map.of, whose order is not fixed; json()
        // sorts every map before writing, and lists keep the plan's order.
        Map<String, Object> tree = new TreeMap<>();
        tree.put("schemaVersion", 1);
        tree.put("modId", plan.modId());
        tree.put("modVersion", plan.modVersion());
        tree.put("items", plan.items().stream().map(item -> {
            Map<String, Object> properties = new TreeMap<>();
            properties.put("stackSize", item.properties().stackSize());
            properties.put("durability", item.properties().durability());
            properties.put("fireResistant", item.properties().fireResistant());
            properties.put("rarity", item.properties().rarity());
            properties.put("creativeTab", item.properties().creativeTab());
            Map<String, Object> definition = new TreeMap<>();
            definition.put("name", item.name());
            definition.put("block", item.block());
            definition.put("properties", properties);
            return definition;
        }).toList());
        tree.put("blocks", plan.blocks().stream().map(block -> Map.of("name", block.name(), "properties", Map.of(
                "material", block.properties().material(),
                "hardness", block.properties().hardness(),
                "resistance", block.properties().resistance(),
                "sound", block.properties().sound(),
                "requiresCorrectTool", block.properties().requiresCorrectTool(),
                "noOcclusion", block.properties().noOcclusion()))).toList());
        tree.put("sounds", plan.sounds().stream().map(sound -> Map.of(
                "name", sound.name(), "resourceLocation", sound.resourceLocation())).toList());
        return tree;
    }

    private static byte[] json(Map<String, ?> tree) {
        // Canonicalized first, so the bytes depend only on the tree's content, not on its map
        // types.
        return new CanonicalReportWriter().toJsonTree(canonicalTree(tree)).getBytes(StandardCharsets.UTF_8);
    }

    private static String fingerprint(byte[] bytes) {
        // Gives "sha256:" followed by 64 hex characters and " bytes=12" for a 12-byte entry; null
        // gives "<absent>".
        return bytes == null ? "<absent>" : "sha256:" + hash(bytes) + " bytes=" + bytes.length;
    }

    /**
     * The message is kept as the exception's text; prepare reports it under SUBSET_REJECTED.
     */
    private static void subset(boolean condition, String message) throws SubsetRejectionException {
        if (!condition) {
            throw new SubsetRejectionException(message);
        }
    }

    /**
     * The unchecked counterpart of subset, carrying its own reason code.
     */
    private static void require(boolean condition, String code, String message) {
        if (!condition) {
            throw new Refused(code, message);
        }
    }

    /** Unchecked refusal with its reason code; prepare turns it into a non-convertible result. */
    private static final class Refused extends RuntimeException {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Captures every entry of one scan, keyed by path in sorted order. */
    public static final class CapturedArchive implements JarEntryVisitor {
        /**
         * Filled by visit during one scan and read afterwards by stage.
         */
        public final Map<String, byte[]> entries = new TreeMap<>();

        @Override
        public boolean requiresBytes(String entryName) {
            // maxCapturedBytes is not overridden here, so JarEntryVisitor's default applies.
            return true;
        }

        @Override
        public void visit(String entryName, byte[] bytes) {
            entries.put(entryName, bytes);
        }
    }

    /**
     * One preparation: the digest of the bytes read, the report and, when convertible, the staged
     * jar held privately until publish or close.
     */
    public static final class PreparedConversion implements AutoCloseable {
        private final String inputSha256;
        private final Path output;
        private final String candidateSha256;
        private final Map<String, Object> report;
        /**
         * Not final so close can drop it; the digest is kept separately, so convertible() and
         * candidateSha256() still answer after close.
         */
        private byte[] staged;

        /** staged is null exactly when the input is not convertible. */
        PreparedConversion(String inputSha256, Path output, byte[] staged, Map<String, Object> report) {
            this.inputSha256 = Objects.requireNonNull(inputSha256, "inputSha256");
            this.output = Objects.requireNonNull(output, "output");
            this.staged = staged;
            // Computed once here; publish compares the written file against it.
            this.candidateSha256 = staged == null ? null : hash(staged);
            // canonicalTree makes a deep copy, so later changes to the map passed in do not reach
            // this report.
            this.report = canonicalTree(report);
        }

        public String inputSha256() {
            return inputSha256;
        }

        public boolean convertible() {
            return candidateSha256 != null;
        }

        /** Null when not convertible. */
        public String candidateSha256() {
            return candidateSha256;
        }

        public Map<String, Object> report() {
            return report;
        }

        /** Releases the staged bytes; publish after close is refused. */
        @Override
        public void close() {
            // After close, publish throws IllegalStateException for a convertible preparation,
            // while a non-convertible one still returns its report.
            staged = null;
        }
    }
}
