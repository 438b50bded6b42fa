/*
 * Writes and reads a mapping bundle directory. export writes the four mapping files and two API
 * files through PortableIndexCodec, hashes each file as written, then writes the manifest with
 * platform versions, component digests, sources and diagnostics. load works in the other
 * direction. It first checks the optional pin against the manifest's bytes, then parses the JSON
 * with exact key sets and checks the fixed schema and versions. After that it reads the components
 * in the fixed COMPONENTS order with one shared Budget and rebuilds MappingInputs. Both directions
 * call checkpoint between steps, and every size check happens before a file's bytes are read.
 */
package dev.raltelor.converter.mapping.portable;

import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.mapping.source.MappingSource;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.report.CanonicalReportWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.srgutils.IMappingFile;

/**
 * A prepared local mapping bundle: six index files and a manifest holding their SHA-256. The
 * manifest's own SHA-256 is the fingerprint a reviewed selection pins.
 */
public final class PortableMappingBundle {
    private static final String MANIFEST = "manifest.json";
    /**
     * 256 KiB is the most manifest.json may hold.
     */
    private static final long MANIFEST_BYTES = 256L * 1024;
    /**
     * 67,108,864 is 64 × 1024 × 1024, so each index file may hold at most 64 MiB.
     */
    private static final long INDEX_BYTES = 67_108_864L;
    /**
     * load compares the parsed manifest values with these maps using equals, which ignores entry
     * order but needs exactly these keys and strings.
     */
    private static final Map<String, Map<String, Object>> VERSIONS = Map.of(
            "legacy", platform("1.16.5", "36.2.42"), "target", platform("1.20.1", "47.4.23"));
    /** Component ids in manifest order; each file is named after its id. */
    private static final List<String> COMPONENTS = List.of(
            "legacy.official", "target.official", "legacy.srg", "target.srg", "legacy.api", "target.api");

    private PortableMappingBundle() {
    }

    /** Writes a new bundle directory: the six index files, then the manifest. */
    public static Path export(MappingInputs inputs, Path outputDir) throws IOException {
        Path bundle = outputDir.toAbsolutePath().normalize();
        // createDirectory fails when the destination already exists, so nothing is overwritten.
        Files.createDirectory(bundle);
        List<IMappingFile> mappings = List.of(inputs.legacyOfficial(), inputs.targetOfficial(),
                inputs.legacySrg(), inputs.targetSrg());
        List<ApiIndex> apis = List.of(inputs.legacyApi(), inputs.targetApi());
        List<Object> components = new ArrayList<>();
        // Positions 0 to 3 come from mappings and 4 to 5 from apis, so COMPONENTS must stay in the
        // same order as these two lists.
        for (int i = 0; i < COMPONENTS.size(); i++) {
            checkpoint();
            Path file = bundle.resolve(COMPONENTS.get(i) + ".index");
            if (i < mappings.size()) PortableIndexCodec.writeMappings(file, mappings.get(i));
            else PortableIndexCodec.writeApi(file, apis.get(i - mappings.size()));
            Map<String, Object> component = new LinkedHashMap<>();
            component.put("id", COMPONENTS.get(i));
            // The digest is read back from the file on disk, so the manifest records the bytes
            // actually written.
            component.put("sha256", hash(file));
            components.add(component);
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        // load accepts only a value equal to BigDecimal.ONE here.
        manifest.put("schemaVersion", 1);
        manifest.put("legacy", VERSIONS.get("legacy"));
        manifest.put("target", VERSIONS.get("target"));
        manifest.put("components", components);
        manifest.put("sources", inputs.sources().stream().map(source -> {
            Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("id", source.id());
            tree.put("sha256", source.sha256());
            tree.put("origin", source.origin());
            return tree;
        }).toList());
        manifest.put("diagnostics", inputs.diagnostics());
        // The manifest is written last with CREATE_NEW, so an export that stops partway leaves no
        // manifest and load then fails in manifest().
        Files.writeString(bundle.resolve(MANIFEST), new CanonicalReportWriter().toJsonTree(manifest),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return bundle;
    }

    /**
     * Reads a bundle strictly. With a pin, a manifest whose SHA-256 differs is refused before
     * anything else is read; a component whose bytes differ from the manifest is refused too.
     */
    public static MappingInputs load(Path bundleDir, String expectedManifestSha256) throws IOException {
        checkpoint();
        Path bundle = bundleDir.toAbsolutePath().normalize();
        byte[] bytes = manifest(bundle);
        // The pin is compared with lowercase hex using a case-sensitive equals, so an uppercase
        // pin never matches; a null pin skips the check.
        if (expectedManifestSha256 != null && !expectedManifestSha256.equals(hex(sha256().digest(bytes)))) {
            throw new ChangedBundleException("Mapping bundle manifest differs from the reviewed SHA-256");
        }
        Map<String, Object> manifest;
        try {
            // Exactly these six keys are allowed; a missing or extra key is an IOException.
            manifest = object(BoundedJsonParser.parse(decode(bytes)),
                    Set.of("schemaVersion", "legacy", "target", "components", "sources", "diagnostics"));
        } catch (BoundedJsonParser.JsonSyntaxException malformed) {
            throw new IOException("Mapping bundle manifest is not valid JSON", malformed);
        }
        // BigDecimal.equals compares scale as well as value, so only a number equal to
        // BigDecimal.ONE in both passes.
        if (!BigDecimal.ONE.equals(manifest.get("schemaVersion"))
                || !VERSIONS.get("legacy").equals(manifest.get("legacy"))
                || !VERSIONS.get("target").equals(manifest.get("target"))) {
            throw new IOException("Mapping bundle manifest has an unsupported schema or platform versions");
        }
        List<Object> components = list(manifest.get("components"));
        if (components.size() != COMPONENTS.size()) throw new IOException("Mapping bundle must list exactly six components");
        // One Budget is shared by all six reads, so whatever it counts adds up across the whole
        // bundle.
        PortableIndexCodec.Budget budget = new PortableIndexCodec.Budget();
        List<IMappingFile> mappings = new ArrayList<>();
        List<ApiIndex> apis = new ArrayList<>();
        for (int i = 0; i < COMPONENTS.size(); i++) {
            checkpoint();
            Map<String, Object> component = object(components.get(i), Set.of("id", "sha256"));
            String sha = string(component.get("sha256"));
            // The file name comes from the fixed list, never from the manifest.
            if (!COMPONENTS.get(i).equals(component.get("id")) || !sha.matches("[a-f0-9]{64}")) {
                throw new IOException("Mapping bundle component " + (i + 1) + " is not " + COMPONENTS.get(i));
            }
            Path file = bundle.resolve(COMPONENTS.get(i) + ".index");
            try {
                // Indexes 0 to 3 hold mappings and 4 and 5 hold APIs, the same split export uses.
                if (i < 4) mappings.add(PortableIndexCodec.readMappings(file, sha, budget));
                else apis.add(PortableIndexCodec.readApi(file, sha, budget));
            } catch (IOException invalid) {
                // Bytes other than the declared ones mean the bundle changed after it was written.
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && !sha.equals(hash(file))) {
                    throw new ChangedBundleException("Mapping bundle component " + COMPONENTS.get(i) + " changed", invalid);
                }
                // A missing file or a readable file whose digest matches keeps the codec's own
                // failure.
                throw invalid;
            }
        }
        List<MappingSource> sources = new ArrayList<>();
        for (Object value : list(manifest.get("sources"))) {
            Map<String, Object> source = object(value, Set.of("id", "sha256", "origin"));
            try {
                // MappingSource rejections are turned into IOException, so every manifest problem
                // reaches the caller as IOException.
                sources.add(new MappingSource(string(source.get("id")), string(source.get("sha256")),
                        string(source.get("origin"))));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Mapping bundle manifest has invalid provenance", invalid);
            }
        }
        List<String> diagnostics = new ArrayList<>();
        for (Object value : list(manifest.get("diagnostics"))) diagnostics.add(string(value));
        // This constructor takes no Scope, and its last argument is true where the included
        // loaders pass false.
        return new MappingInputs(mappings.get(0), mappings.get(1), mappings.get(2), mappings.get(3),
                apis.get(0), apis.get(1), sources, diagnostics, true);
    }

    /** Lowercase hex SHA-256 of the bundle's manifest.json. */
    public static String manifestFingerprint(Path bundleDir) throws IOException {
        // The same bytes and hashing as load's pin check, so the printed value can be passed back
        // as the pin.
        return hex(sha256().digest(manifest(bundleDir.toAbsolutePath().normalize())));
    }

    static void checkpoint() {
        OperationControl.checkpoint();
    }

    /** Strict UTF-8: malformed or unmappable input is an IOException. */
    static String decode(byte[] bytes) throws IOException {
        // With REPORT the decoder throws CharacterCodingException, an IOException, instead of
        // putting U+FFFD in place of bad bytes.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A regular file, not a link, of at most maxBytes. */
    static void regularFile(Path path, long maxBytes) throws IOException {
        // NOFOLLOW_LINKS reads the link's own attributes, so a symbolic link is refused rather
        // than followed; a missing path throws NoSuchFileException.
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
            throw new IOException(path.getFileName() + " must be a regular file, not a symbolic link");
        }
        // The size is checked before any read, so an oversized file is never loaded into memory.
        if (attributes.size() > maxBytes) throw new IOException(path.getFileName() + " exceeds " + maxBytes + " bytes");
    }

    private static byte[] manifest(Path bundle) throws IOException {
        Path manifest = bundle.resolve(MANIFEST);
        regularFile(manifest, MANIFEST_BYTES);
        return Files.readAllBytes(manifest);
    }

    private static String hash(Path file) throws IOException {
        regularFile(file, INDEX_BYTES);
        return hex(sha256().digest(Files.readAllBytes(file)));
    }

    /** Insertion-ordered, so the written manifest is the same bytes on every run. */
    private static Map<String, Object> platform(String minecraft, String forge) {
        Map<String, Object> platform = new LinkedHashMap<>();
        platform.put("minecraft", minecraft);
        platform.put("forge", forge);
        return platform;
    }

    private static String hex(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, Set<String> keys) throws IOException {
        // Set equality refuses both a subset and a superset of the expected keys.
        if (!(value instanceof Map<?, ?> map) || !map.keySet().equals(keys)) {
            throw new IOException("Mapping bundle manifest object must have exactly the keys " + keys);
        }
        return (Map<String, Object>) map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) throws IOException {
        if (!(value instanceof List<?> list)) {
            throw new IOException("Mapping bundle manifest list is missing");
        }
        return (List<Object>) list;
    }

    private static String string(Object value) throws IOException {
        if (!(value instanceof String text)) {
            throw new IOException("Mapping bundle manifest value must be a string");
        }
        return text;
    }

    /** The selected bundle is not the one that was prepared or reviewed. */
    public static final class ChangedBundleException extends IOException {
        /**
         * ChangedBundleException is an IOException subclass, so callers can catch it alone or with
         * other read failures.
         */
        private static final long serialVersionUID = 1L;

        ChangedBundleException(String message) {
            super(message);
        }

        ChangedBundleException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
