/*
 * Rewrites the mods.toml and jar manifest of the two reviewed cohort mods for the target platform,
 * and builds their binding tree. Anything outside a closed shape is refused with
 * UnsupportedCompatibilityException through require. targetToml decodes the source strictly as
 * UTF-8 and parses it. It checks the loader, the single mods table and the mod's own dependency
 * group. It then writes new TOML text by hand through line, dependencies and quote, so only bare
 * keys with string or boolean values survive. targetManifest keeps the inert main headers and
 * appends the profile and runtime-version headers. Both public rewrites first check the mod id
 * against the reviewed set.
 */
package dev.raltelor.runtime.compat.registry;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Manifest;

/**
 * Offline metadata rewrite for the reviewed library+consumer cohort pair (rows COHORT_TOML,
 * COHORT_MANIFEST, COHORT_BINDINGS). The caller admits only the hash-pinned source jars; this
 * class still refuses any metadata outside their closed shape.
 */
public final class CohortMetadataAdapter {
    /**
     * Written as the RalteLor-Profile header of every cohort manifest.
     */
    private static final String PROFILE = "finite-cohort-pair-v1";
    private static final String LIBRARY = "lb_cohort_library";
    /**
     * The only ids the two rewrites accept; the library id also selects which dependency rules
     * targetToml applies.
     */
    private static final Set<String> REVIEWED = Set.of(LIBRARY, "lb_cohort_consumer");
    /**
     * Id of the mandatory dependency targetToml appends, and the key its range is read from in the
     * target ranges.
     */
    private static final String RUNTIME = "raltelor_runtime";
    /** Platform dependencies whose source range is replaced by the target range; other fields are kept. */
    private static final Set<String> PLATFORM = Set.of("minecraft", "forge");
    /**
     * The only keys a source dependency table may hold; dependencies writes them back in its own
     * fixed order.
     */
    private static final Set<String> DEPENDENCY_KEYS = Set.of("modId", "mandatory", "versionRange", "ordering", "side");
    /**
     * Inert headers the source inspector admits; anything else (services, signatures,
     * Multi-Release, class path) is refused.
     */
    private static final Set<String> INERT_HEADERS = Set.of("manifest-version", "implementation-title",
            "implementation-version", "implementation-vendor", "specification-title", "specification-version",
            "specification-vendor", "raltelor-fixture");

    private CohortMetadataAdapter() {
    }

    /**
     * Forge 47 mods.toml for one reviewed mod: loader javafml [47,48), the same mod table, the
     * minecraft and forge ranges moved to the target platform, every other dependency kept, and a
     * mandatory dependency on the runtime added.
     */
    public static byte[] targetToml(String modId, byte[] originalToml) {
        // Checked before parsing, so an unreviewed id fails even when its TOML is well formed.
        reviewed(modId);
        // The same target ranges as every converted simple-content mod.
        Map<String, String> ranges = ModMetadataAdapter.targetRanges("1.16.5", "36.2.42");
        UnmodifiableConfig source = parse(originalToml);
        Map<String, Object> top = source.valueMap();
        // The source loaderVersion only has to be a string; its value is replaced by the target
        // range below.
        require("javafml".equals(top.get("modLoader")) && top.get("loaderVersion") instanceof String,
                "Cohort source metadata must declare javafml with a loader range");
        StringBuilder toml = new StringBuilder();
        line(toml, "modLoader", "javafml");
        line(toml, "loaderVersion", ranges.get("loaderVersion"));
        // The TreeMap sorts the remaining top-level keys, so the output order does not follow the
        // parser's order; line refuses any of them that holds a table or array.
        for (Map.Entry<String, Object> entry : new TreeMap<>(top).entrySet()) {
            if (Set.of("modLoader", "loaderVersion", "mods", "dependencies").contains(entry.getKey())) continue;
            line(toml, entry.getKey(), entry.getValue());
        }
        // The pattern variable is scoped to this argument expression, so the next line casts again
        // once the check has passed.
        require(top.get("mods") instanceof List<?> mods && mods.size() == 1 && mods.get(0) instanceof UnmodifiableConfig,
                "Cohort source metadata must declare exactly one [[mods]] table");
        Map<String, Object> mod = ((UnmodifiableConfig) ((List<?>) top.get("mods")).get(0)).valueMap();
        require(modId.equals(mod.get("modId")) && mod.get("version") instanceof String,
                "Cohort [[mods]] table must be " + modId + " with a version");
        toml.append("\n[[mods]]\n");
        // Every mod-table key goes through line, so a nested table or array inside [[mods]]
        // refuses the whole file.
        for (Map.Entry<String, Object> entry : new TreeMap<>(mod).entrySet()) line(toml, entry.getKey(), entry.getValue());

        Object groups = top.get("dependencies");
        List<?> declared = List.of();
        // With no dependency group, declared stays empty: the library then gets only the runtime
        // dependency, while the consumer fails the library check further down.
        if (groups != null) {
            // Only the mod's own group may exist; a group for another owner would be dropped.
            require(groups instanceof UnmodifiableConfig table && table.valueMap().keySet().equals(Set.of(modId))
                    && table.valueMap().get(modId) instanceof List<?>, "Cohort dependencies must be [[dependencies." + modId + "]] tables");
            declared = (List<?>) ((UnmodifiableConfig) groups).valueMap().get(modId);
        }
        Set<String> seen = new HashSet<>();
        boolean library = false;
        for (Object value : declared) {
            require(value instanceof UnmodifiableConfig, "Every cohort dependency must be a table");
            // A sorted copy, so the versionRange replacement below never writes into the parsed
            // config.
            Map<String, Object> dependency = new TreeMap<>(((UnmodifiableConfig) value).valueMap());
            // seen.add refuses a second table with the same modId, e.g. two minecraft entries.
            require(DEPENDENCY_KEYS.containsAll(dependency.keySet()) && dependency.get("modId") instanceof String text
                    && seen.add(text), "Cohort dependency outside the reviewed shape");
            String id = (String) dependency.get("modId");
            // The consumer's library dependency is kept exactly, and it must stay mandatory on BOTH sides.
            if (id.equals(LIBRARY) && !modId.equals(LIBRARY)) {
                // mandatory must be the boolean true, and a missing side counts as BOTH.
                require(Boolean.TRUE.equals(dependency.get("mandatory"))
                        && "BOTH".equals(dependency.getOrDefault("side", "BOTH")), "Library dependency must be mandatory on BOTH sides");
                library = true;
            } else {
                require(PLATFORM.contains(id), "Cohort dependency is not part of the reviewed pair: " + id);
                // Only versionRange is replaced, or added if absent; mandatory, ordering and side
                // pass through as declared.
                dependency.put("versionRange", ranges.get(id));
            }
            // Values still pass through line here, so a non-string ordering, say, is refused at
            // this point.
            dependencies(toml, modId, dependency);
        }
        require(library || modId.equals(LIBRARY), "The consumer must keep its library dependency");
        // A source dependency on the runtime is already refused above, so this appended entry is
        // the only one.
        dependencies(toml, modId, Map.of("modId", RUNTIME, "mandatory", true,
                "versionRange", ranges.get(RUNTIME), "ordering", "AFTER", "side", "BOTH"));
        return toml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Original inert headers in their order, then the candidate identity and runtime version. */
    public static byte[] targetManifest(String modId, byte[] originalManifest) {
        reviewed(modId);
        require(originalManifest != null, "Cohort source manifest is required");
        try {
            // Parse or write failures surface as IOException and are reported as a malformed
            // manifest.
            Manifest manifest = new Manifest(new ByteArrayInputStream(originalManifest));
            require(manifest.getEntries().isEmpty(), "Per-entry manifest sections are unsupported");
            require(manifest.getMainAttributes().getValue("Manifest-Version") != null, "Cohort source manifest has no Manifest-Version");
            // Header names are compared in lower case, e.g. "IMPLEMENTATION-VERSION" passes while
            // "Main-Class" or "Multi-Release" is refused.
            for (Object name : manifest.getMainAttributes().keySet()) {
                require(INERT_HEADERS.contains(name.toString().toLowerCase(Locale.ROOT)), "Active manifest header refused: " + name);
            }
            // Added only after the inert check, and since neither header is in INERT_HEADERS, the
            // source cannot already carry them.
            manifest.getMainAttributes().putValue("RalteLor-Profile", PROFILE);
            manifest.getMainAttributes().putValue("RalteLor-Runtime-Version", AdapterCatalog.RUNTIME_VERSION);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            manifest.write(output);
            return output.toByteArray();
        } catch (IOException malformed) {
            throw new UnsupportedCompatibilityException("Cohort source manifest is malformed");
        }
    }

    /**
     * Immutable map with unspecified key order; the adapters list follows the three cohort rows.
     */
    public static Map<String, Object> bindingTree() {
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", AdapterCatalog.RUNTIME_VERSION,
                "adapters", List.of(AdapterCatalog.COHORT_TOML, AdapterCatalog.COHORT_MANIFEST, AdapterCatalog.COHORT_BINDINGS)
                        .stream().map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).toList());
    }

    private static void reviewed(String modId) {
        require(REVIEWED.contains(modId), "Not a reviewed cohort mod: " + modId);
    }

    private static UnmodifiableConfig parse(byte[] bytes) {
        require(bytes != null, "Cohort source mods.toml is required");
        try {
            // REPORT turns invalid UTF-8 into a CharacterCodingException instead of silently
            // inserting replacement characters.
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            return new TomlParser().parse(text);
        } catch (CharacterCodingException | RuntimeException malformed) {
            throw new UnsupportedCompatibilityException("Cohort source mods.toml is not valid TOML");
        }
    }

    private static void dependencies(StringBuilder toml, String owner, Map<String, Object> dependency) {
        toml.append("\n[[dependencies.").append(owner).append("]]\n");
        // Absent keys are skipped, so a source table without ordering or side is written without
        // them.
        for (String key : List.of("modId", "mandatory", "versionRange", "ordering", "side")) {
            if (dependency.containsKey(key)) line(toml, key, dependency.get(key));
        }
    }

    /** Only bare keys with string or boolean values are carried; tables and arrays are refused. */
    private static void line(StringBuilder toml, String key, Object value) {
        // The key pattern matches TOML bare keys, so no key ever needs quoting; a dotted key or a
        // numeric, table or array value is refused.
        require(key.matches("[A-Za-z0-9_-]+") && (value instanceof String || value instanceof Boolean),
                "Unsupported cohort metadata value: " + key);
        toml.append(key).append('=');
        if (value instanceof Boolean) toml.append(value);
        else quote(toml, (String) value);
        toml.append('\n');
    }

    private static void quote(StringBuilder toml, String value) {
        toml.append('"');
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> toml.append("\\\"");
                case '\\' -> toml.append("\\\\");
                case '\n' -> toml.append("\\n");
                case '\t' -> toml.append("\\t");
                case '\r' -> toml.append("\\r");
                default -> {
                    if (c < 0x20 || c == 0x7f) toml.append(String.format("\\u%04X", (int) c));
                    else toml.append(c);
                }
            }
        }
        toml.append('"');
    }

    private static void require(boolean condition, String reason) {
        if (!condition) throw new UnsupportedCompatibilityException(reason);
    }
}
