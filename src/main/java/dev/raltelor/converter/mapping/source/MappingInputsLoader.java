/*
 * Gathers the six mapping files and the two API JAR lists a conversion needs, either from a
 * properties profile or from fixed paths under the Gradle user home, and returns them as one
 * MappingInputs. Each mapping file is read under a byte limit, hashed into a MappingSource, parsed
 * and checked; the client and server files are then merged for each side. Profile mode fails on
 * any absent input, while cache mode checks pinned digests and records absences as diagnostics
 * instead. OperationControl.checkpoint is called throughout so that a stop request can interrupt
 * long loops and parsing.
 */
package dev.raltelor.converter.mapping.source;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraftforge.srgutils.IMappingBuilder;
import net.minecraftforge.srgutils.IMappingFile;

/** Loads local mapping and API files with bounded reads and a provenance manifest. */
public final class MappingInputsLoader {
    /**
     * Expected versions for each side; a profile must repeat each one exactly, and cache mode
     * builds its directory and artifact names from them.
     */
    private static final Map<String, String> VERSIONS = Map.of(
            "legacy.minecraft", "1.16.5", "target.minecraft", "1.20.1",
            "legacy.forge", "36.2.42", "target.forge", "47.4.23");
    /**
     * Fixed order of the load loop, which the LinkedHashMap in load preserves; profile also
     * requires each of these keys.
     */
    private static final List<String> MAPPING_KEYS = List.of(
            "legacy.clientMappings", "legacy.serverMappings", "legacy.srg",
            "target.clientMappings", "target.serverMappings", "target.srg");
    /**
     * Expected lowercase hex digests, compared only in cache mode; a profile's files are hashed
     * but never compared against these.
     */
    private static final Map<String, String> PINNED_SHA256 = Map.of(
            "legacy.clientMappings", "7931ed6d723eceb1d621d05a76e10ddf643bf468c6ecf1c4ecf377bd72cf8b8c",
            "legacy.serverMappings", "b3732b0f031abce7083cac8e594427e70d2e19674b8de2c682630c39b64228a7",
            "target.clientMappings", "67bfc33ef0c7103f002d6ac134f8eddd3d67e2ce45d266e83816d1a2e2c9b01d",
            "target.serverMappings", "dca153d20defb32cfac3f069c3bf77b3e13c30ae63847637479d3137e099bb72",
            "legacy.srg", "80216a0f4ae79d81a5e11ceccaa97582a1f6a2cf079b7703b88a99a26547b342",
            "target.srg", "f46d1050d8bed9046886b90a0d2fb80b4c6b5120fc35d32e5d37498dbe0a6d2a");
    /**
     * Base for the default cache paths, and the directory that relative values resolve against in
     * cache mode.
     */
    private final Path gradleHome;

    public MappingInputsLoader() { this(defaultGradleHome()); }
    /**
     * Package-visible way to point at another Gradle home; null is rejected at construction rather
     * than at first use.
     */
    MappingInputsLoader(Path gradleHome) { this.gradleHome = Objects.requireNonNull(gradleHome, "gradleHome"); }

    /**
     * Passing null selects cache mode. There, a missing mapping file becomes an empty mapping plus
     * a MISSING_INPUT diagnostic, so merging and the final result still proceed. The last
     * MappingInputs argument is true only when no diagnostic starts with MISSING_INPUT:, and
     * OPTIONAL_API_MISSING entries do not clear it.
     */
    public MappingInputs load(Path profileOrNull) throws IOException {
        OperationControl.checkpoint();
        boolean explicit = profileOrNull != null;
        List<String> diagnostics = new ArrayList<>();
        Properties paths = explicit ? profile(profileOrNull) : defaults(diagnostics);
        // Relative profile values resolve against the profile's own directory, e.g.
        // legacy.srg=maps/joined.zip in /work/p.properties becomes /work/maps/joined.zip.
        Path relativeTo = explicit ? profileOrNull.toAbsolutePath().normalize().getParent() : gradleHome;
        String origin = explicit ? "LOCAL_PROFILE" : "PINNED_GRADLE_CACHE";
        List<MappingSource> sources = new ArrayList<>();
        Map<String, IMappingFile> mappings = new LinkedHashMap<>();
        for(String key : MAPPING_KEYS) {
            OperationControl.checkpoint();
            Path path = resolve(relativeTo, paths.getProperty(key));
            if(!Files.exists(path)) {
                if(explicit) throw new IOException("Mapping profile input " + key + " does not exist: " + path);
                diagnostics.add("MISSING_INPUT: " + key + "; populate the pinned ForgeGradle development cache or supply --mapping-profile");
                mappings.put(key, emptyMapping());
                continue;
            }
            byte[] bytes;
            // The stream is closed before hashing and parsing, and both of those work on the
            // in-memory copy, so the digest covers exactly the bytes that are parsed.
            try(InputStream input = BoundedInputs.open(path, BoundedInputs.MAPPING_BYTES, key)) {
                bytes = BoundedInputs.read(input, BoundedInputs.MAPPING_BYTES, key);
            }
            String digest = BoundedInputs.hash(bytes);
            // The integrated ForgeGradle cache is developer state, so a stale or tampered file must fail before parsing.
            // An explicit profile remains trusted user input; its digest is recorded below as provenance.
            if(!explicit && !digest.equals(PINNED_SHA256.get(key))) throw new IOException("Pinned mapping input " + key + " has an unexpected SHA-256; refresh the exact development artifact");
            sources.add(new MappingSource(key, digest, origin));
            mappings.put(key, parseMapping(bytes, key));
        }
        IMappingFile legacyOfficial = mergeOfficial(mappings.get("legacy.clientMappings"), mappings.get("legacy.serverMappings"), "legacy");
        IMappingFile targetOfficial = mergeOfficial(mappings.get("target.clientMappings"), mappings.get("target.serverMappings"), "target");
        // API JARs have no pinned digest, so in cache mode their sources get a different origin
        // label from the hash-checked mappings.
        String apiOrigin = explicit ? origin : "LOCAL_GRADLE_CACHE";
        ApiIndex legacyApi = readApi(paths, "legacy.apiJars", relativeTo, explicit, apiOrigin, sources, diagnostics);
        ApiIndex targetApi = readApi(paths, "target.apiJars", relativeTo, explicit, apiOrigin, sources, diagnostics);
        if(explicit) diagnostics.add("LOCAL_PROFILE: supplied mappings/API declarations are trusted local development inputs; hashes record provenance, not publisher authentication");
        return new MappingInputs(legacyOfficial, targetOfficial, mappings.get("legacy.srg"), mappings.get("target.srg"),
                legacyApi, targetApi, sources, diagnostics, diagnostics.stream().noneMatch(value -> value.startsWith("MISSING_INPUT:")));
    }

    private static ApiIndex readApi(Properties paths, String key, Path relativeTo, boolean explicit, String origin, List<MappingSource> sources, List<String> diagnostics) throws IOException {
        List<Path> jars = new ArrayList<>();
        // A split limit of -1 keeps trailing empty parts, so "a.jar;" or "a.jar;;b.jar" yields a
        // blank element and is rejected rather than silently dropped.
        for(String value : paths.getProperty(key).split(";", -1)) {
            OperationControl.checkpoint();
            if(value.isBlank()) throw new IOException("Mapping profile " + key + " contains an empty JAR path");
            Path jar = resolve(relativeTo, value);
            if(!Files.exists(jar)) {
                if(explicit) throw new IOException("Mapping profile input " + key + " does not exist: " + jar);
                diagnostics.add("MISSING_INPUT: " + key + "; build the pinned official-mapped Forge development baseline or supply --mapping-profile");
            } else jars.add(jar);
        }
        // Only JARs that exist are counted, so in cache mode missing ones do not count toward the
        // limit.
        if(jars.size() > 16) throw new IOException(key + " exceeds the 16 API JAR limit");
        ApiIndex.ReadResult result = ApiIndex.readWithSources(jars, key, origin);
        sources.addAll(result.sources());
        // An empty list is allowed (all inputs missing in cache mode), but real JARs that declare
        // no classes are an error.
        if(!jars.isEmpty() && result.index().classes().isEmpty()) throw new IOException(key + " contains no API class declarations");
        return result.index();
    }

    private static IMappingFile parseMapping(byte[] bytes, String key) throws IOException {
        byte[] text = bytes;
        // A ZIP-packaged SRG input is reduced to its canonical joined.tsrg entry under the same 32 MiB cap.
        if(bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K') {
            if(!key.endsWith(".srg")) throw new IOException(key + " must be an official ProGuard mapping text file");
            text = joinedTsrg(bytes, key);
        }
        try {
            OperationControl.checkpoint();
            // Overriding both read forms makes the parser hit a checkpoint on each single-byte
            // read or buffer fill, so a stop request can interrupt a long parse.
            IMappingFile mapping = IMappingFile.load(new ByteArrayInputStream(text) {
                @Override public synchronized int read() {
                    OperationControl.checkpoint();
                    return super.read();
                }
                @Override public synchronized int read(byte[] buffer, int offset, int length) {
                    OperationControl.checkpoint();
                    return super.read(buffer, offset, length);
                }
            });
            OperationControl.checkpoint();
            // Emptiness and a class-count ceiling are checked after parsing, and then every class
            // must map to a distinct name.
            if(mapping.getClasses().isEmpty()) throw new IOException(key + " contains no class mappings");
            if(mapping.getClasses().size() > 100000) throw new IOException(key + " has too many class mappings");
            validateInjectiveClasses(mapping, key);
            return mapping;
        } catch(OperationStoppedException stopped) {
            throw stopped;
        } catch(RuntimeException malformed) {
            OperationStoppedException.rethrowIfPresent(malformed);
            throw new IOException("Cannot parse mapping input " + key + ": " + malformed.getClass().getSimpleName(), malformed);
        }
    }

    /**
     * Every entry is streamed through, so the entry count and the total inflated size are bounded
     * for the whole archive, not just for the wanted entry.
     */
    private static byte[] joinedTsrg(byte[] bytes, String key) throws IOException {
        byte[] result = null;
        int entries = 0;
        long inflated = 0;
        try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while((entry = zip.getNextEntry()) != null) {
                OperationControl.checkpoint();
                if(++entries > BoundedInputs.ENTRY_COUNT) throw new IOException(key + " has too many ZIP entries");
                // Budget left for the whole archive; e.g. if earlier entries inflated 10 bytes,
                // the next may inflate at most INFLATED_BYTES minus 10.
                long remaining = BoundedInputs.INFLATED_BYTES - inflated;
                if(entry.getName().equals("config/joined.tsrg")) {
                    if(result != null) throw new IOException(key + " contains duplicate config/joined.tsrg entries");
                    // The wanted entry is capped further by MAPPING_BYTES, the same limit used for
                    // an unpacked mapping file.
                    result = BoundedInputs.read(zip, Math.min(remaining, BoundedInputs.MAPPING_BYTES), key);
                    inflated += result.length;
                } else inflated += BoundedInputs.transfer(zip, remaining, key, null);
            }
        }
        if(result == null) throw new IOException(key + " ZIP is missing config/joined.tsrg");
        return result;
    }

    /** Merges official client/server files without accepting divergent deobfuscated names for one JVM signature. */
    static IMappingFile mergeOfficial(IMappingFile client, IMappingFile server, String label) throws IOException {
        // Only classes present in both files are compared; a class known to one side alone is
        // accepted as it is. E.g. client a→Foo with server a→Bar fails here.
        for(IMappingFile.IClass serverClass : server.getClasses()) {
            OperationControl.checkpoint();
            IMappingFile.IClass clientClass = client.getClass(serverClass.getOriginal());
            if(clientClass == null) continue;
            if(!clientClass.getMapped().equals(serverClass.getMapped())) throw new IOException(label + " official mappings conflict for class " + serverClass.getOriginal());
            for(IMappingFile.IMethod serverMethod : serverClass.getMethods()) {
                OperationControl.checkpoint();
                // Methods match on original name and descriptor, so each overload is compared
                // separately.
                IMappingFile.IMethod clientMethod = clientClass.getMethod(serverMethod.getOriginal(), serverMethod.getDescriptor());
                if(clientMethod != null && !clientMethod.getMapped().equals(serverMethod.getMapped())) throw new IOException(label + " official mappings conflict for method " + serverClass.getOriginal() + "." + serverMethod.getOriginal() + serverMethod.getDescriptor());
            }
            for(IMappingFile.IField serverField : serverClass.getFields()) {
                OperationControl.checkpoint();
                IMappingFile.IField clientField = clientClass.getField(serverField.getOriginal());
                // Fields match on name only, so their descriptors are compared as well;
                // Objects.equals lets two null descriptors agree.
                if(clientField != null && (!clientField.getMapped().equals(serverField.getMapped())
                        || !Objects.equals(clientField.getDescriptor(), serverField.getDescriptor()))) {
                    throw new IOException(label + " official mappings conflict for field " + serverClass.getOriginal() + "." + serverField.getOriginal());
                }
            }
        }
        // The merge runs only after every shared entry agreed. Its result is checked again because
        // classes that exist on only one side may still share a mapped name.
        IMappingFile merged = client.merge(server);
        OperationControl.checkpoint();
        validateInjectiveClasses(merged, label + " merged official mappings");
        return merged;
    }

    /**
     * Set.add returns false on a repeat, e.g. a→Foo followed by b→Foo fails at b.
     */
    private static void validateInjectiveClasses(IMappingFile mapping, String label) throws IOException {
        Set<String> mapped = new HashSet<>();
        for(IMappingFile.IClass type : mapping.getClasses()) {
            OperationControl.checkpoint();
            if(!mapped.add(type.getMapped())) throw new IOException(label + " maps multiple classes to " + type.getMapped());
        }
    }

    /**
     * A mapping with no classes, standing in for a missing cache file so that later merges and
     * lookups still get a non-null value.
     */
    private static IMappingFile emptyMapping() {
        return IMappingBuilder.create("source", "target").build().getMap("source", "target");
    }

    private static Properties profile(Path path) throws IOException {
        Properties profile = new Properties();
        try(InputStream input = BoundedInputs.open(path, 65536L, "mapping profile")) { profile.load(input); }
        catch(IllegalArgumentException malformed) { throw new IOException("Mapping profile is not a valid Java properties file", malformed); }
        // The allowed set is also the required set: twelve keys, none extra and none blank.
        Set<String> expected = new HashSet<>(MAPPING_KEYS);
        expected.addAll(VERSIONS.keySet());
        expected.add("legacy.apiJars"); expected.add("target.apiJars");
        for(String key : profile.stringPropertyNames()) if(!expected.contains(key)) throw new IOException("Unknown mapping profile property: " + key);
        for(String key : expected) if(profile.getProperty(key, "").isBlank()) throw new IOException("Mapping profile requires property " + key);
        // getProperty cannot return null here because the previous loop required every key; values
        // are trimmed before the exact comparison.
        for(Map.Entry<String, String> version : VERSIONS.entrySet()) if(!version.getValue().equals(profile.getProperty(version.getKey()).trim()))
            throw new IOException("Mapping profile requires " + version.getKey() + "=" + version.getValue());
        return profile;
    }

    /**
     * Builds paths under gradleHome for both sides; the srg entry points at a ZIP, which
     * parseMapping unpacks.
     */
    private Properties defaults(List<String> diagnostics) throws IOException {
        Properties defaults = new Properties();
        Path forge = gradleHome.resolve("caches/forge_gradle");
        for(String side : List.of("legacy", "target")) {
            String minecraft = VERSIONS.get(side + ".minecraft"), forgeVersion = VERSIONS.get(side + ".forge");
            Path version = forge.resolve("minecraft_repo/versions/" + minecraft);
            defaults.setProperty(side + ".clientMappings", version.resolve("client_mappings.txt").toString());
            defaults.setProperty(side + ".serverMappings", version.resolve("server_mappings.txt").toString());
            String mcp = side.equals("legacy") ? "1.16.5-20210115.111550" : "1.20.1-20230612.114412";
            defaults.setProperty(side + ".srg", forge.resolve("maven_downloader/de/oceanlabs/mcp/mcp_config/" + mcp + "/mcp_config-" + mcp + ".zip").toString());
            String artifact = minecraft + "-" + forgeVersion + "_mapped_official_" + minecraft;
            // The official-mapped Forge artifact in the ForgeGradle cache serves as the local API baseline.
            defaults.setProperty(side + ".apiJars", forge.resolve("minecraft_user_repo/net/minecraftforge/forge/" + artifact + "/forge-" + artifact + ".jar").toString());
        }
        String targetApis = defaults.getProperty("target.apiJars");
        // Optional target JARs are appended with ';' so readApi splits them like profile values;
        // absent ones only add a diagnostic.
        for(String artifact : List.of("javafmllanguage", "fmlcore", "fmlloader")) {
            Path jar = optionalTargetApi(artifact);
            if(jar == null) diagnostics.add("OPTIONAL_API_MISSING: target " + artifact + " 1.20.1-47.4.23; unresolved declarations remain unresolved");
            else targetApis += ";" + jar;
        }
        defaults.setProperty("target.apiJars", targetApis);
        return defaults;
    }

    private Path optionalTargetApi(String artifact) throws IOException {
        String version = "1.20.1-47.4.23";
        Path directory = gradleHome.resolve("caches/modules-2/files-2.1/net.minecraftforge/" + artifact + "/" + version);
        if(!Files.isDirectory(directory)) return null;
        List<Path> candidates = new ArrayList<>();
        try(Stream<Path> children = Files.list(directory)) {
            // Taking at most 65 entries is enough to detect the over-64 case without listing a
            // larger directory in full.
            List<Path> hashes = children.limit(65L).toList();
            if(hashes.size() > 64) throw new IOException("Too many cache variants for target " + artifact);
            for(Path hash : hashes) {
                OperationControl.checkpoint();
                Path jar = hash.resolve(artifact + "-" + version + ".jar");
                if(Files.isRegularFile(jar)) candidates.add(jar);
            }
        }
        // When two hash directories both hold the JAR, there is no way to choose between them, so
        // the loader fails instead of picking one.
        if(candidates.size() > 1) throw new IOException("Ambiguous target " + artifact + " cache; supply an explicit mapping profile");
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static Path resolve(Path relativeTo, String value) throws IOException {
        try {
            // Surrounding whitespace is dropped, and an absolute value ignores relativeTo; invalid
            // path syntax surfaces as a runtime exception, which is wrapped.
            Path result = Path.of(value.trim());
            return (result.isAbsolute() ? result : relativeTo.resolve(result)).toAbsolutePath().normalize();
        } catch(RuntimeException invalid) { throw new IOException("Invalid path in mapping profile", invalid); }
    }

    private static Path defaultGradleHome() {
        String configured = System.getenv("GRADLE_USER_HOME");
        // An unset or blank variable falls back to .gradle under the user home.
        return configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".gradle") : Path.of(configured).toAbsolutePath().normalize();
    }
}
