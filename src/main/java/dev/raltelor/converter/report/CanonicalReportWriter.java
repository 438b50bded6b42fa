/*
 * Turns a CompatibilityReport into a tree of insertion-ordered maps and lists, serializes that
 * tree as two-space-indented JSON with a hand-written encoder, and can persist the text next to a
 * target path. Data flows from toJson through reportTree and the per-section tree builders, then
 * through toJsonTree into writeValue, which recurses through writeObject, writeArray and
 * writeString. Because every object is a LinkedHashMap, the JSON key order is exactly the order of
 * the put calls in the builders. The file-writing path writes a temporary file in the target's
 * resolved directory, re-checks the destination, moves the file into place and deletes the
 * temporary file if the move did not happen.
 */
package dev.raltelor.converter.report;

import dev.raltelor.converter.bytecode.ArchiveReferenceInventory;
import dev.raltelor.converter.bytecode.BytecodeReference;
import dev.raltelor.converter.bytecode.BytecodeReferenceKind;
import dev.raltelor.converter.bytecode.ClassReferenceDetail;
import dev.raltelor.converter.content.ContentCategorySummary;
import dev.raltelor.converter.content.ContentInventory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Renders a compatibility report as indented JSON. */
public final class CanonicalReportWriter {
    /**
     * Lowercase hexadecimal digits, indexed by a nibble value from 0 to 15, used only by
     * appendUnicodeEscape.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Builds the whole map tree first and only then serializes it, so a value type that writeValue
     * cannot render surfaces as an IllegalArgumentException from this call.
     */
    public String toJson(CompatibilityReport report) {
        return toJsonTree(reportTree(report));
    }

    /**
     * Accepts any tree made of maps, iterables, strings, numbers, booleans and nulls. The appended
     * newline makes the text end with a line break, and the initial capacity is only a sizing hint
     * for the builder.
     */
    public String toJsonTree(Map<String, Object> tree) {
        StringBuilder output = new StringBuilder(4096);
        writeValue(output, tree, 0);
        output.append('\n');
        return output.toString();
    }

    /**
     * Writes the report through a temporary file in the target directory, refusing symbolic-link targets
     * and targets that resolve to the protected input.
     */
    public void writeAtomically(Path target, CompatibilityReport report, boolean overwrite, Path protectedInput)
            throws IOException {
        // The report is serialized before any file-system check, so a serialization failure leaves
        // the disk untouched.
        writeJsonAtomically(target, toJson(report), overwrite, protectedInput);
    }

    /**
     * Preconditions: protectedInput must exist, because toRealPath throws otherwise, and the
     * target's parent directory must already exist. When overwrite is false and the target exists,
     * the move fails and the temporary file is removed.
     */
    public void writeJsonAtomically(Path target, String json, boolean overwrite, Path protectedInput)
            throws IOException {
        // Comparisons are made against the input's real location with all links followed, so a
        // target reached through a different spelling or link still matches.
        Path protectedRealPath = protectedInput.toRealPath();
        Path absoluteTarget = resolveTarget(target);
        Path parent = absoluteTarget.getParent();
        if (parent == null) {
            throw new IOException("Report parent directory does not exist");
        }
        // Checked before the temporary file is created, so a refused target leaves nothing behind
        // in the directory.
        requireDistinctRegularDestination(absoluteTarget, protectedRealPath);
        // Creating the temporary file in the target's own directory keeps the move on one file
        // store, which is what lets an atomic move be attempted. The file is created empty, and
        // that is why the write below can open it without a CREATE option.
        Path temporary = Files.createTempFile(parent, ".raltelor-report-", ".tmp");
        boolean moved = false;
        try {
            // Only TRUNCATE_EXISTING is passed, so this write relies on the file created by
            // createTempFile and does not create a new one.
            Files.writeString(temporary, json, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
            // Repeated after the write, which can take time, so a target that became a symbolic
            // link or an alias of the input meanwhile is still refused before anything is moved.
            requireDistinctRegularDestination(absoluteTarget, protectedRealPath);
            if (overwrite) {
                try {
                    // The atomic replace is tried first so the target switches from the old report
                    // to the new one in one step, without a partially written file becoming
                    // visible.
                    move(temporary, absoluteTarget, true, true);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Fall back to a non-atomic replacement when the file system cannot move atomically.
                    move(temporary, absoluteTarget, true, false);
                }
            } else {
                // Without REPLACE_EXISTING, an existing target makes Files.move throw
                // FileAlreadyExistsException, and the finally block then discards the temporary
                // file.
                move(temporary, absoluteTarget, false, false);
            }
            // Set only after a successful move, so the cleanup below never deletes a file that has
            // already taken the target's name.
            moved = true;
        } finally {
            if (!moved) {
                // deleteIfExists tolerates the temporary file already being gone.
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Normalizes the absolute path lexically, then replaces only the parent with its real path.
     * For example, out/../reports/r.json under /work becomes /work/reports/r.json, and if
     * /work/reports links to /data/reports the result is /data/reports/r.json.
     */
    private static Path resolveTarget(Path target) throws IOException {
        Path absoluteTarget = target.toAbsolutePath().normalize();
        Path parent = absoluteTarget.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new IOException("Report parent directory does not exist");
        }
        Path realParent = parent.toRealPath();
        // The file name is appended without being resolved, so a symbolic link at the final
        // component stays visible to the isSymbolicLink check instead of being followed.
        return realParent.resolve(absoluteTarget.getFileName()).normalize();
    }

    /**
     * Three refusals, in order. A direct path match works even when the target does not exist yet.
     * A symbolic link at the target is refused next. Finally, a file-identity check catches an
     * existing target that is the same file under another name, such as a hard link.
     */
    private static void requireDistinctRegularDestination(Path target, Path protectedRealPath) throws IOException {
        if (target.equals(protectedRealPath)) {
            throw new IOException("Report target resolves to the input JAR");
        }
        if (Files.isSymbolicLink(target)) {
            throw new IOException("Report target must not be a symbolic link");
        }
        // isSameFile needs both files to exist, so it runs only after the existence check, which
        // is made without following links.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && Files.isSameFile(target, protectedRealPath)) {
            throw new IOException("Report target aliases the input JAR");
        }
    }

    /**
     * Translates the two flags into copy options. For example, atomic=true with overwrite=false
     * passes only ATOMIC_MOVE, and both flags false pass no options.
     */
    private static void move(Path source, Path target, boolean overwrite, boolean atomic) throws IOException {
        List<StandardCopyOption> options = new ArrayList<>();
        if (atomic) {
            options.add(StandardCopyOption.ATOMIC_MOVE);
        }
        if (overwrite) {
            options.add(StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(source, target, options.toArray(StandardCopyOption[]::new));
    }

    /**
     * Analysis fields come first, followed by the tool, input, archive, metadata, bytecode,
     * markers, findings and assessment sections. Enum values are stored as name() strings and
     * nested records as child maps, because writeValue renders only maps, iterables, strings,
     * numbers, booleans and null.
     */
    private static Map<String, Object> reportTree(CompatibilityReport report) {
        Map<String, Object> root = object();
        root.put("schemaVersion", report.schemaVersion());
        LegacyAnalysisSummary analysis = report.analysis();
        root.put("modId", analysis.modId());
        root.put("modVersion", analysis.modVersion());
        root.put("detectedMinecraftVersion", analysis.detectedMinecraftVersion());
        root.put("detectedForgeVersion", analysis.detectedForgeVersion());
        root.put("classCount", analysis.classCount());
        // Each reference group is emitted as its list together with its occurrence count and two
        // flags, so the listed entries and the reported count can be read side by side.
        root.put("minecraftReferences", analysis.minecraftReferences().references().stream()
                .map(CanonicalReportWriter::referenceTree)
                .toList());
        root.put("minecraftReferenceCount", analysis.minecraftReferences().occurrenceCount());
        root.put("minecraftReferencesTruncated", analysis.minecraftReferences().referencesTruncated());
        root.put("minecraftReferenceExternalityComplete", analysis.minecraftReferences().externalityComplete());
        root.put("forgeReferences", analysis.forgeReferences().references().stream()
                .map(CanonicalReportWriter::referenceTree)
                .toList());
        root.put("forgeReferenceCount", analysis.forgeReferences().occurrenceCount());
        root.put("forgeReferencesTruncated", analysis.forgeReferences().referencesTruncated());
        root.put("forgeReferenceExternalityComplete", analysis.forgeReferences().externalityComplete());
        root.put("thirdPartyDependencies", analysis.thirdPartyDependencies().stream()
                .map(CanonicalReportWriter::dependencyTree)
                .toList());
        root.put("thirdPartyDependenciesTruncated", analysis.thirdPartyDependenciesTruncated());
        root.put("mixins", analysis.mixins().stream()
                .map(CanonicalReportWriter::artifactTree)
                .toList());
        root.put("accessTransformers", analysis.accessTransformers().stream()
                .map(CanonicalReportWriter::artifactTree)
                .toList());
        root.put("coremods", analysis.coremods().stream()
                .map(CanonicalReportWriter::artifactTree)
                .toList());
        root.put("unsupportedFeatures", analysis.unsupportedFeatures().stream()
                .map(CanonicalReportWriter::unsupportedFeatureTree)
                .toList());
        root.put("riskScore", analysis.riskScore());
        root.put("complexity", analysis.complexity().name());
        root.put("packagesUsed", analysis.packagesUsed());
        root.put("packagesUsedTruncated", analysis.packagesUsedTruncated());
        root.put("classReferences", classReferencesTree(analysis.classReferences()));
        root.put("content", contentTree(analysis.content()));
        root.put("manifest", manifestTree(analysis.manifest()));
        root.put("tool", toolTree(report.tool()));
        root.put("input", inputTree(report.input()));
        root.put("archive", archiveTree(report.archive()));
        root.put("metadata", metadataTree(report.metadata()));
        root.put("bytecode", bytecodeTree(report.bytecode()));
        root.put("markers", report.markers().stream().map(CanonicalReportWriter::markerTree).toList());
        root.put("findings", report.findings().stream().map(CanonicalReportWriter::findingTree).toList());
        root.put("assessment", assessmentTree(report.assessment()));
        return root;
    }

    private static Map<String, Object> dependencyTree(ThirdPartyDependency dependency) {
        Map<String, Object> value = object();
        value.put("identifier", dependency.identifier());
        value.put("source", dependency.source());
        value.put("mandatory", dependency.mandatory());
        value.put("versionRange", dependency.versionRange());
        return value;
    }

    private static Map<String, Object> manifestTree(ManifestSummary manifest) {
        Map<String, Object> value = object();
        value.put("present", manifest.present());
        value.put("parsed", manifest.parsed());
        value.put("attributes", manifest.attributes());
        value.put("valuesTruncated", manifest.valuesTruncated());
        return value;
    }

    private static Map<String, Object> artifactTree(StaticArtifact artifact) {
        Map<String, Object> value = object();
        value.put("path", artifact.path());
        value.put("parsed", artifact.parsed());
        value.put("declarationCount", artifact.declarationCount());
        value.put("attributes", artifact.attributes());
        value.put("diagnostics", artifact.diagnostics());
        value.put("truncated", artifact.truncated());
        value.put("partial", artifact.partial());
        return value;
    }

    private static Map<String, Object> unsupportedFeatureTree(UnsupportedFeature feature) {
        Map<String, Object> value = object();
        value.put("id", feature.id());
        value.put("occurrenceCount", feature.occurrenceCount());
        value.put("evidence", feature.evidence());
        value.put("evidenceTruncated", feature.evidenceTruncated());
        return value;
    }

    /**
     * Every reference map has the same five keys. The member name goes under "method" only for
     * METHOD and under "field" only for FIELD, and the other key holds null. For example, a FIELD
     * reference with member name x gives method null and field "x", and other kinds give null for
     * both.
     */
    private static Map<String, Object> referenceTree(BytecodeReference reference) {
        Map<String, Object> value = object();
        value.put("kind", reference.kind().name());
        value.put("owner", reference.owner());
        value.put("method", reference.kind() == BytecodeReferenceKind.METHOD ? reference.memberName() : null);
        value.put("descriptor", reference.descriptor());
        value.put("field", reference.kind() == BytecodeReferenceKind.FIELD ? reference.memberName() : null);
        return value;
    }

    /**
     * reportedClassCount is the size of the details list that is actually emitted under "classes",
     * and each class entry is built against the same inventory's definitions.
     */
    private static Map<String, Object> classReferencesTree(ArchiveReferenceInventory inventory) {
        Map<String, Object> value = object();
        value.put("referenceOccurrenceCount", inventory.references().occurrences());
        value.put("referenceOccurrencesByKind", enumCountTree(inventory));
        value.put("reportedClassCount", inventory.classDetails().size());
        value.put("classDetailsTruncated", inventory.classDetailsTruncated());
        value.put("definitionIndexComplete", inventory.definitionIndexComplete());
        value.put("externalSamplesComplete", inventory.externalSamplesComplete());
        value.put("classes", inventory.classDetails().stream()
                .map(detail -> classReferenceTree(detail, inventory))
                .toList());
        return value;
    }

    /**
     * Iterates every constant of the kind enum in declaration order, so each kind gets a key
     * whatever its count, and the key order is stable between runs.
     */
    private static Map<String, Object> enumCountTree(ArchiveReferenceInventory inventory) {
        Map<String, Object> counts = object();
        for (BytecodeReferenceKind kind : BytecodeReferenceKind.values()) {
            counts.put(kind.name(), inventory.references().occurrences(kind));
        }
        return counts;
    }

    /**
     * Asks each class's references for external samples, passing the owners defined in the
     * archive, and then splits the samples by kind. Superclass is the first SUPERCLASS sample or
     * null, and interfaces are deduplicated and sorted. Methods, fields and types keep sample
     * order, and samples of any other kind are not emitted per class.
     */
    private static Map<String, Object> classReferenceTree(
            ClassReferenceDetail detail,
            ArchiveReferenceInventory inventory
    ) {
        // Collected into a list because the samples are streamed five times below, and a single
        // stream cannot be consumed more than once.
        List<BytecodeReference> external = detail.references()
                .externalSamples(inventory.definitions().owners())
                .stream()
                .toList();
        Map<String, Object> value = object();
        value.put("entryName", detail.entryName());
        value.put("className", detail.internalName());
        value.put("referenceOccurrenceCount", detail.references().occurrences());
        value.put("referencesTruncated", detail.references().truncated());
        value.put("superclass", external.stream()
                .filter(reference -> reference.kind() == BytecodeReferenceKind.SUPERCLASS)
                .map(BytecodeReference::owner)
                .findFirst()
                .orElse(null));
        // Deduplicating and sorting makes the interface list independent of the order in which the
        // samples were recorded.
        value.put("interfaces", external.stream()
                .filter(reference -> reference.kind() == BytecodeReferenceKind.INTERFACE)
                .map(BytecodeReference::owner)
                .distinct()
                .sorted()
                .toList());
        value.put("methods", external.stream()
                .filter(reference -> reference.kind() == BytecodeReferenceKind.METHOD)
                .map(CanonicalReportWriter::referenceTree)
                .toList());
        value.put("fields", external.stream()
                .filter(reference -> reference.kind() == BytecodeReferenceKind.FIELD)
                .map(CanonicalReportWriter::referenceTree)
                .toList());
        value.put("types", external.stream()
                .filter(reference -> reference.kind() == BytecodeReferenceKind.TYPE)
                .map(CanonicalReportWriter::referenceTree)
        .toList());
        return value;
    }

    private static Map<String, Object> contentTree(
            ContentInventory content
    ) {
        Map<String, Object> value = object();
        value.put("observedFileCount", content.observedFileCount());
        value.put("assetEntryCount", content.assetEntryCount());
        value.put("dataPackEntryCount", content.dataPackEntryCount());
        value.put("assetNamespaces", namespaceTree(
                content.assetNamespaces().namespaceCount(),
                content.assetNamespaces().samples(),
                content.assetNamespaces().samplesTruncated()
        ));
        value.put("dataNamespaces", namespaceTree(
                content.dataNamespaces().namespaceCount(),
                content.dataNamespaces().samples(),
                content.dataNamespaces().samplesTruncated()
        ));
        Map<String, Object> categories = object();
        // Keys are category enum names, and their order follows the iteration order of the map
        // that content.categories() returns.
        content.categories().forEach((category, summary) ->
                categories.put(category.name(), contentCategoryTree(summary)));
        value.put("categories", categories);
        return value;
    }

    /**
     * Shared by the asset and data namespace sections, so both render with identical key names and
     * order.
     */
    private static Map<String, Object> namespaceTree(long count, List<String> samples, boolean truncated) {
        Map<String, Object> value = object();
        value.put("namespaceCount", count);
        value.put("samples", samples);
        value.put("samplesTruncated", truncated);
        return value;
    }

    private static Map<String, Object> contentCategoryTree(ContentCategorySummary summary) {
        Map<String, Object> value = object();
        value.put("entryCount", summary.entryCount());
        value.put("samples", summary.samples());
        value.put("samplesTruncated", summary.samplesTruncated());
        return value;
    }

    private static Map<String, Object> toolTree(ToolInfo tool) {
        Map<String, Object> value = object();
        value.put("name", tool.name());
        value.put("version", tool.version());
        value.put("policyVersion", tool.policyVersion());
        return value;
    }

    private static Map<String, Object> inputTree(InputFingerprint input) {
        Map<String, Object> value = object();
        value.put("fileName", input.fileName());
        value.put("sizeBytes", input.sizeBytes());
        value.put("sha256", input.sha256());
        return value;
    }

    private static Map<String, Object> archiveTree(ArchiveSummary archive) {
        Map<String, Object> value = object();
        value.put("entryCount", archive.entryCount());
        value.put("totalUncompressedBytes", archive.totalUncompressedBytes());
        value.put("signed", archive.signed());
        value.put("multiRelease", archive.multiRelease());
        value.put("specialEntryCount", archive.specialEntryCount());
        value.put("specialEntriesTruncated", archive.specialEntriesTruncated());
        // The special-entry list and the counts map are passed through unchanged, so their
        // elements must be values that writeValue can render.
        value.put("specialEntries", archive.specialEntries());
        value.put("specialEntryCounts", archive.specialEntryCounts());
        return value;
    }

    private static Map<String, Object> metadataTree(MetadataSummary metadata) {
        Map<String, Object> value = object();
        value.put("present", metadata.present());
        value.put("parsed", metadata.parsed());
        value.put("modLoader", metadata.modLoader());
        value.put("loaderVersion", metadata.loaderVersion());
        value.put("mods", metadata.mods().stream().map(mod -> {
            Map<String, Object> item = object();
            item.put("modId", mod.modId());
            item.put("version", mod.version());
            item.put("displayName", mod.displayName());
            return item;
        }).toList());
        value.put("dependencies", metadata.dependencies().stream().map(dependency -> {
            Map<String, Object> item = object();
            item.put("ownerModId", dependency.ownerModId());
            item.put("modId", dependency.modId());
            item.put("mandatoryDeclared", dependency.mandatoryDeclared());
            item.put("mandatory", dependency.mandatory());
            item.put("versionRange", dependency.versionRange());
            item.put("ordering", dependency.ordering());
            item.put("side", dependency.side());
            return item;
        }).toList());
        return value;
    }

    private static Map<String, Object> bytecodeTree(BytecodeSummary bytecode) {
        Map<String, Object> value = object();
        value.put("classCount", bytecode.classCount());
        value.put("unreadableClassCount", bytecode.unreadableClassCount());
        value.put("previewClassCount", bytecode.previewClassCount());
        value.put("nativeMethodCount", bytecode.nativeMethodCount());
        // The key order of this object follows the iteration order of classMajorVersions.
        Map<String, Object> versions = object();
        // JSON object keys are strings, so the major versions are written as their numeric text.
        bytecode.classMajorVersions().forEach((major, count) -> versions.put(String.valueOf(major), count));
        value.put("classMajorVersions", versions);
        value.put("namespaces", bytecode.namespaces().stream().map(namespace -> {
            Map<String, Object> item = object();
            item.put("namespace", namespace.namespace());
            item.put("definitionCount", namespace.definitionCount());
            item.put("referenceCount", namespace.referenceCount());
            item.put("definitionSamples", namespace.definitionSamples());
            item.put("referenceSamples", namespace.referenceSamples());
            item.put("definitionSamplesTruncated", namespace.definitionSamplesTruncated());
            item.put("referenceSamplesTruncated", namespace.referenceSamplesTruncated());
            return item;
        }).toList());
        return value;
    }

    private static Map<String, Object> markerTree(FeatureMarker marker) {
        Map<String, Object> value = object();
        value.put("id", marker.id());
        value.put("occurrenceCount", marker.occurrenceCount());
        value.put("evidence", marker.evidence());
        value.put("evidenceTruncated", marker.evidenceTruncated());
        return value;
    }

    private static Map<String, Object> findingTree(Finding finding) {
        Map<String, Object> value = object();
        value.put("code", finding.code());
        value.put("severity", finding.severity().name());
        value.put("category", finding.category());
        value.put("message", finding.message());
        value.put("evidence", finding.evidence());
        return value;
    }

    private static Map<String, Object> assessmentTree(Assessment assessment) {
        Map<String, Object> value = object();
        value.put("analysisStatus", assessment.analysisStatus().name());
        value.put("sourceProfile", assessment.sourceProfile().name());
        value.put("conversionStatus", assessment.conversionStatus().name());
        value.put("executionStatus", assessment.executionStatus().name());
        return value;
    }

    /**
     * LinkedHashMap preserves insertion order, which is what makes the key order of the produced
     * JSON deterministic.
     */
    private static Map<String, Object> object() {
        return new LinkedHashMap<>();
    }

    /**
     * The Map test comes before the Iterable test, so a map is written as an object.
     */
    private static void writeValue(StringBuilder output, Object value, int depth) {
        if (value instanceof Map<?, ?> map) {
            writeObject(output, map, depth);
        } else if (value instanceof Iterable<?> iterable) {
            writeArray(output, iterable, depth);
        } else if (value instanceof String string) {
            writeString(output, string);
        } else if (value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are written through their toString form, for example Integer 42
            // becomes 42 and Boolean.TRUE becomes true.
            output.append(value);
        } else if (value == null) {
            output.append("null");
        } else {
            // Any other type, such as an enum constant, ends here, which is why the tree builders
            // convert enums with name() before storing them.
            throw new IllegalArgumentException("Unsupported JSON value type: " + value.getClass().getName());
        }
    }

    /**
     * At depth 0, {a=1} renders as an opening brace, a newline, two spaces, "a": 1, a newline and
     * a closing brace. An empty map renders as {} with no line break.
     */
    private static void writeObject(StringBuilder output, Map<?, ?> map, int depth) {
        output.append('{');
        if (!map.isEmpty()) {
            int index = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // The first entry is preceded by a newline only and later entries by a comma and a
                // newline, so no trailing comma is produced.
                output.append(index++ == 0 ? '\n' : ",\n");
                indent(output, depth + 1);
                // Keys are converted with String.valueOf, so a non-string key such as Integer 5 is
                // written as "5".
                writeString(output, String.valueOf(entry.getKey()));
                output.append(": ");
                writeValue(output, entry.getValue(), depth + 1);
            }
            output.append('\n');
            indent(output, depth);
        }
        output.append('}');
    }

    /**
     * Copies the iterable into a list so it is traversed exactly once, and so emptiness is known
     * when the closing bracket is placed. An empty iterable renders as [], and [1, 2] at depth 1
     * puts each element on its own line at four spaces, with the bracket at two spaces.
     */
    private static void writeArray(StringBuilder output, Iterable<?> values, int depth) {
        List<Object> materialized = new ArrayList<>();
        values.forEach(materialized::add);
        output.append('[');
        for (int index = 0; index < materialized.size(); index++) {
            output.append(index == 0 ? '\n' : ",\n");
            indent(output, depth + 1);
            writeValue(output, materialized.get(index), depth + 1);
        }
        if (!materialized.isEmpty()) {
            output.append('\n');
            indent(output, depth);
        }
        output.append(']');
    }

    private static void writeString(StringBuilder output, String value) {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> output.append("\\\"");
                case '\\' -> output.append("\\\\");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                default -> {
                    int type = Character.getType(character);
                    if (character < 0x20
                            || type == Character.FORMAT
                            || type == Character.LINE_SEPARATOR
                            || type == Character.PARAGRAPH_SEPARATOR
                            || (Character.isSurrogate(character) && !isValidSurrogate(value, index))) {
                        appendUnicodeEscape(output, character);
                    } else {
                        output.append(character);
                    }
                }
            }
        }
        output.append('"');
    }

    /**
     * A high surrogate counts as valid when a low surrogate follows it, and a low surrogate when a
     * high surrogate precedes it. In the sequence D83D D83D DE00, the first D83D is escaped, while
     * the last two form a pair and are kept.
     */
    private static boolean isValidSurrogate(String value, int index) {
        char current = value.charAt(index);
        if (Character.isHighSurrogate(current)) {
            return index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1));
        }
        return index > 0 && Character.isHighSurrogate(value.charAt(index - 1));
    }

    private static void appendUnicodeEscape(StringBuilder output, char character) {
        output.append("\\u")
                .append(HEX[(character >>> 12) & 0xF])
                .append(HEX[(character >>> 8) & 0xF])
                .append(HEX[(character >>> 4) & 0xF])
                .append(HEX[character & 0xF]);
    }

    /**
     * Two spaces per nesting level, so depth 3 gives six spaces.
     */
    private static void indent(StringBuilder output, int depth) {
        output.append("  ".repeat(depth));
    }
}
