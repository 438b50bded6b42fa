/*
 * Turns captured archive entries into a LegacyConfigInventory. requiresBytes says which entry
 * names are worth capturing, and accept routes captured bytes by name to a parser for the
 * manifest, the access transformer, coremods.json or a Mixin configuration. Paths listed by the
 * manifest's MixinConfigs are fed through acceptDeclaredMixinConfiguration, and ones that never
 * appear through recordMissingDeclaredMixinConfiguration. Summaries live in TreeMaps keyed by
 * entry path, so a repeated path replaces the earlier summary, while diagnostics only accumulate.
 * snapshot copies the current state and sorts diagnostics without clearing anything.
 */
package dev.raltelor.converter.config;

import dev.raltelor.converter.archive.ArchiveEntryClassifier;
import dev.raltelor.converter.archive.ArchivePolicy;
import dev.raltelor.converter.report.ManifestSummary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * Collects the configuration a legacy mod declares: the manifest, Mixin configurations, the access
 * transformer and coremods.json. Bad content never throws; it becomes a summary marked unparsed or
 * partial plus a diagnostic. Single-threaded; snapshot() may be taken any number of times.
 */
public final class LegacyConfigInventoryCollector {
    /**
     * Used both for routing and as the path of manifest diagnostics such as LB-C004.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final String ACCESS_TRANSFORMER = "META-INF/accesstransformer.cfg";
    private static final String COREMODS = "META-INF/coremods.json";
    /** Sample lists keep at most 16 items, as every other report sample list. */
    private static final int SAMPLE_LIMIT = 16;

    /**
     * Any run of whitespace, tabs included, becomes one space in access transformer rules, so
     * 'public\tFoo  bar' and 'public Foo bar' count as the same sample.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Starts ABSENT, so a snapshot taken before any manifest entry still has a non-null manifest;
     * a later manifest entry replaces it whole.
     */
    private ManifestConfiguration manifest = ManifestConfiguration.ABSENT;
    /**
     * TreeMap ordering gives the path-sorted lists that snapshot returns, and a second summary for
     * the same path overwrites the first.
     */
    private final Map<String, MixinConfigurationSummary> mixins = new TreeMap<>();
    private final Map<String, AccessTransformerSummary> accessTransformers = new TreeMap<>();
    private final Map<String, CoremodConfigurationSummary> coremods = new TreeMap<>();
    /**
     * Appended in discovery order and never removed; snapshot sorts a copy.
     */
    private final List<ArtifactDiagnostic> diagnostics = new ArrayList<>();

    /**
     * The manifest must be asked for too: without it Implementation-Version and MixinConfigs never
     * reach the inventory. The two META-INF names match case-sensitively, as SafeJarReader's.
     */
    public boolean requiresBytes(String entryName) {
        return MANIFEST.equals(entryName) || ACCESS_TRANSFORMER.equals(entryName)
                || COREMODS.equals(entryName) || ArchiveEntryClassifier.isMixinConfiguration(entryName);
    }

    /** Routes one captured entry by name; names requiresBytes refuses are ignored. */
    public void accept(String entryName, byte[] contents) {
        Objects.requireNonNull(entryName, "entryName");
        Objects.requireNonNull(contents, "contents");
        // The names are tested in the same order as in requiresBytes, so a fixed META-INF name is
        // never also parsed as a Mixin configuration, even if the classifier would accept it.
        if (MANIFEST.equals(entryName)) {
            // Parsing the manifest may add an LB-C004 warning as a side effect.
            manifest = manifest(contents);
        } else if (ACCESS_TRANSFORMER.equals(entryName)) {
            accessTransformers.put(entryName, accessTransformer(entryName, contents));
        } else if (COREMODS.equals(entryName)) {
            coremods.put(entryName, coremods(entryName, contents));
        } else if (ArchiveEntryClassifier.isMixinConfiguration(entryName)) {
            mixins.put(entryName, mixin(entryName, contents));
        }
    }

    /** A path named by the manifest's MixinConfigs is read as a Mixin configuration whatever its name. */
    public void acceptDeclaredMixinConfiguration(String entryName, byte[] contents) {
        Objects.requireNonNull(entryName, "entryName");
        Objects.requireNonNull(contents, "contents");
        // Shares the map used by accept, so if accept already handled this path, this call
        // replaces that summary; diagnostics from both calls remain.
        mixins.put(entryName, mixin(entryName, contents));
    }

    /** An ERROR, so the analysis becomes partial. */
    public void recordMissingDeclaredMixinConfiguration(String path) {
        // Calling this twice for the same path records two identical diagnostics.
        diagnostic(path, "LB-C003", ArtifactDiagnosticSeverity.ERROR,
                "Mixin configuration declared by the manifest's MixinConfigs is missing from the archive.");
    }

    public LegacyConfigInventory snapshot() {
        // Sorting a copy keeps the collector's own list in discovery order, so later accepts keep
        // appending to it.
        List<ArtifactDiagnostic> sorted = new ArrayList<>(diagnostics);
        sorted.sort(ArtifactDiagnostic.ORDER);
        // Each TreeMap's values() is already ascending by path.
        return new LegacyConfigInventory(manifest, List.copyOf(mixins.values()),
                List.copyOf(accessTransformers.values()), List.copyOf(coremods.values()), sorted);
    }

    /**
     * Main section only. Allowlisted attributes are looked up case-insensitively and cut to the
     * report limit; declared Mixin paths come from the uncut MixinConfigs value.
     */
    private ManifestConfiguration manifest(byte[] contents) {
        Attributes main;
        try {
            // The JDK manifest parser reports bad input as IOException; the fallback summary is
            // present but unparsed, with no attributes and no declared paths.
            main = new Manifest(new ByteArrayInputStream(contents)).getMainAttributes();
        } catch (IOException unreadable) {
            // ManifestAnalyzer reports the unreadable manifest (LB-MAN001).
            return new ManifestConfiguration(new ManifestSummary(true, false, Map.of(), false), List.of());
        }
        // TreeMap so the attributes come out ordered by name, whatever order the allowlist has.
        Map<String, String> attributes = new TreeMap<>();
        boolean truncated = false;
        // The map key uses the allowlist's spelling, not the spelling found in the manifest.
        for (String name : ManifestSummary.ALLOWED_ATTRIBUTES) {
            String value = main.getValue(name);
            if (value == null) continue;
            // A value longer than MAX_VALUE_CHARS keeps only its leading MAX_VALUE_CHARS chars;
            // one flag covers every attribute together.
            if (value.length() > ManifestSummary.MAX_VALUE_CHARS) {
                value = value.substring(0, ManifestSummary.MAX_VALUE_CHARS);
                truncated = true;
            }
            attributes.put(name, value);
        }
        TreeSet<String> declared = new TreeSet<>();
        // Read apart from the allowlist, so the declared paths are never cut, even when the
        // attribute value shown in the report is.
        String mixinConfigs = main.getValue("MixinConfigs");
        if (mixinConfigs != null) {
            // Example: ' a.mixins.json ,, b.mixins.json,a.mixins.json' yields a.mixins.json and
            // b.mixins.json; the blank item is skipped and the TreeSet drops the repeat.
            for (String item : mixinConfigs.split(",")) {
                if (!item.isBlank()) declared.add(item.trim());
            }
        }
        // The count in the warning is of distinct trimmed paths; pollLast drops the largest ones,
        // so the kept paths are the alphabetically first.
        if (declared.size() > ArchivePolicy.MAX_MIXIN_CONFIGURATION_COUNT) {
            diagnostic(MANIFEST, "LB-C004", ArtifactDiagnosticSeverity.WARNING,
                    "MixinConfigs declares " + declared.size() + " paths; only the first "
                            + ArchivePolicy.MAX_MIXIN_CONFIGURATION_COUNT + " in sorted order are inspected.");
            while (declared.size() > ArchivePolicy.MAX_MIXIN_CONFIGURATION_COUNT) declared.pollLast();
        }
        // present and parsed are both true here, even when no allowlisted attribute was found.
        return new ManifestConfiguration(new ManifestSummary(true, true, attributes, truncated),
                List.copyOf(declared));
    }

    /**
     * An object with optional string fields package, plugin and compatibilityLevel, a boolean
     * required, and string arrays mixins, client and server. Other members are ignored and JSON
     * null counts as absent.
     */
    private MixinConfigurationSummary mixin(String path, byte[] contents) {
        // Null means the failure has already been reported under LB-C001.
        Map<?, ?> root = jsonObject(path, contents, "LB-C001", "Mixin configuration");
        if (root == null) {
            // An unparsed summary has null fields, empty lists, zero counts and partial set to
            // false.
            return new MixinConfigurationSummary(path, false, false, null, null, null, null,
                    List.of(), List.of(), List.of(), 0, 0, 0, false);
        }
        // Fields records WARNINGs as each read runs and sets partial on any wrong type, so
        // fields.partial is read only after all seven reads.
        Fields fields = new Fields(path, root);
        String mixinPackage = fields.string("package");
        String plugin = fields.string("plugin");
        String compatibilityLevel = fields.string("compatibilityLevel");
        Boolean required = fields.bool("required");
        // Each list keeps its own 16 smallest strings; the shared truncation flag is set if any of
        // the three dropped one.
        Samples mixinList = fields.strings("mixins");
        Samples clientList = fields.strings("client");
        Samples serverList = fields.strings("server");
        return new MixinConfigurationSummary(path, true, fields.partial, mixinPackage, plugin,
                compatibilityLevel, required, mixinList.values, clientList.values, serverList.values,
                mixinList.declared, clientList.declared, serverList.declared,
                mixinList.truncated || clientList.truncated || serverList.truncated);
    }

    /**
     * Rule lines are those left after dropping '#' comments and blank lines, with whitespace
     * collapsed to single spaces. Only undecodable text leaves the file unparsed.
     */
    private AccessTransformerSummary accessTransformer(String path, byte[] contents) {
        String text;
        try {
            text = decode(contents);
        } catch (CharacterCodingException invalid) {
            diagnostic(path, "LB-C005", ArtifactDiagnosticSeverity.ERROR,
                    "Access transformer is not valid UTF-8.");
            return new AccessTransformerSummary(path, false, 0, List.of(), false);
        }
        long rules = 0;
        TreeSet<String> samples = new TreeSet<>();
        boolean truncated = false;
        // String.lines splits on \n, \r and \r\n and yields no trailing empty line.
        for (String line : (Iterable<String>) text.lines()::iterator) {
            // The first '#' ends the rule wherever it is, so 'public Foo # note' counts as 'public
            // Foo'; a line holding only a comment or whitespace becomes empty and is skipped.
            int comment = line.indexOf('#');
            String rule = WHITESPACE.matcher(comment >= 0 ? line.substring(0, comment) : line)
                    .replaceAll(" ").trim();
            if (rule.isEmpty()) continue;
            // rules counts every rule line, duplicates included, while samples holds distinct
            // rules: two identical lines give a count of 2 and one sample.
            rules++;
            truncated |= addSample(samples, rule);
        }
        // An empty or comment-only file is still parsed, with zero rules.
        return new AccessTransformerSummary(path, true, rules, List.copyOf(samples), truncated);
    }

    /** An object from coremod name to script path. */
    private CoremodConfigurationSummary coremods(String path, byte[] contents) {
        Map<?, ?> root = jsonObject(path, contents, "LB-C007", "coremods.json");
        if (root == null) return new CoremodConfigurationSummary(path, false, false, 0, List.of(), false);
        TreeMap<String, CoremodConfigurationSummary.Declaration> declarations = new TreeMap<>();
        boolean partial = false;
        boolean truncated = false;
        // BoundedJsonParser returns String keys in document order, so the cast holds; ordering by
        // name comes from the TreeMap.
        for (Map.Entry<?, ?> entry : root.entrySet()) {
            String name = (String) entry.getKey();
            // Any non-string value, JSON null, a number or an object included, gives a null script
            // path and marks the whole file partial.
            String script = entry.getValue() instanceof String value ? value : null;
            if (script == null) partial = true;
            declarations.put(name, new CoremodConfigurationSummary.Declaration(name, script));
            // After a 17th insertion the largest name is dropped, so the 16 smallest remain;
            // partial still reflects a declaration that was later dropped from the sample.
            if (declarations.size() > SAMPLE_LIMIT) {
                declarations.pollLastEntry();
                truncated = true;
            }
        }
        // One WARNING per file, however many declarations lack a string path.
        if (partial) {
            diagnostic(path, "LB-C008", ArtifactDiagnosticSeverity.WARNING,
                    "A coremod declaration has no string script path.");
        }
        // The count is root.size(), every declared name, not just the kept samples.
        return new CoremodConfigurationSummary(path, true, partial, root.size(),
                List.copyOf(declarations.values()), truncated);
    }

    /** Strict UTF-8 JSON object, or null after an ERROR diagnostic. */
    private Map<?, ?> jsonObject(String path, byte[] contents, String code, String label) {
        Object value;
        // Decoding runs first; a decoding error, a parse error and a non-object root all produce
        // an ERROR under the caller's code, and only the message differs.
        try {
            value = BoundedJsonParser.parse(decode(contents));
        } catch (CharacterCodingException invalid) {
            diagnostic(path, code, ArtifactDiagnosticSeverity.ERROR, label + " is not valid UTF-8.");
            return null;
        } catch (BoundedJsonParser.JsonSyntaxException invalid) {
            diagnostic(path, code, ArtifactDiagnosticSeverity.ERROR,
                    label + " is not valid bounded JSON: " + invalid.getMessage());
            return null;
        }
        // Arrays, strings, numbers and literals at the root are refused, and so is JSON null,
        // since instanceof fails on null.
        if (!(value instanceof Map<?, ?> root)) {
            diagnostic(path, code, ArtifactDiagnosticSeverity.ERROR, label + " is not a JSON object.");
            return null;
        }
        return root;
    }

    private static String decode(byte[] contents) throws CharacterCodingException {
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // becoming U+FFFD; a new decoder is built per call because a CharsetDecoder keeps state.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(contents))
                .toString();
    }

    /** Adds a sample, keeping the SAMPLE_LIMIT smallest; true when one was dropped. */
    private static boolean addSample(TreeSet<String> samples, String value) {
        // Example: with 16 samples held, adding one that sorts last removes it again and returns
        // true; adding a duplicate leaves the size unchanged and returns false.
        samples.add(value);
        if (samples.size() <= SAMPLE_LIMIT) return false;
        samples.pollLast();
        return true;
    }

    private void diagnostic(String path, String code, ArtifactDiagnosticSeverity severity, String message) {
        diagnostics.add(new ArtifactDiagnostic(path, code, severity, message));
    }

    /**
     * values are the kept sorted strings, declared is the full array size, and truncated says
     * whether addSample dropped any.
     */
    private record Samples(List<String> values, int declared, boolean truncated) {
        /**
         * Shared result for a missing, null or non-array field.
         */
        private static final Samples ABSENT = new Samples(List.of(), 0, false);
    }

    /** Typed reads of one Mixin configuration; a wrong type marks it partial with one WARNING per field. */
    private final class Fields {
        private final String path;
        private final Map<?, ?> root;
        /**
         * Once any read finds a wrong type it stays true.
         */
        private boolean partial;

        private Fields(String path, Map<?, ?> root) {
            this.path = path;
            this.root = root;
        }

        private String string(String name) {
            // Map.get returns null both for a missing member and for an explicit null, so both
            // count as absent without a warning.
            Object value = root.get(name);
            if (value == null) return null;
            if (value instanceof String text) return text;
            wrongType(name, "a string");
            return null;
        }

        private Boolean bool(String name) {
            Object value = root.get(name);
            // The cast turns null into a null Boolean, so absent and explicit null both give null.
            if (value == null || value instanceof Boolean) return (Boolean) value;
            wrongType(name, "a boolean");
            return null;
        }

        /** The declared count is the full array size, non-string items included. */
        private Samples strings(String name) {
            Object value = root.get(name);
            if (value == null) return Samples.ABSENT;
            // A non-array value counts as zero declared items.
            if (!(value instanceof List<?> items)) {
                wrongType(name, "an array of strings");
                return Samples.ABSENT;
            }
            TreeSet<String> samples = new TreeSet<>();
            boolean cut = false;
            boolean nonString = false;
            for (Object item : items) {
                // Non-string items are left out of the samples but still counted: ["A", 3, "B"]
                // gives samples [A, B], declared 3 and a warning.
                if (item instanceof String text) cut |= addSample(samples, text);
                else nonString = true;
            }
            // One warning per field, however many of its items are not strings.
            if (nonString) wrongType(name, "an array of strings");
            return new Samples(List.copyOf(samples), items.size(), cut);
        }

        private void wrongType(String name, String expected) {
            // Sets the flag for this one configuration and reports under its path.
            partial = true;
            diagnostic(path, "LB-C002", ArtifactDiagnosticSeverity.WARNING,
                    "Mixin configuration field '" + name + "' is not " + expected + ".");
        }
    }
}
