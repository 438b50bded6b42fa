/*
 * Turns the raw bytes of META-INF/mods.toml into a MetadataAnalysis. The bytes are first decoded
 * strictly as UTF-8, then screened by TomlStructuralPreflight, then parsed with NightConfig's
 * TomlParser, and finally the resulting config is checked field by field. The validators share one
 * findings list that each appends to. parseMods fills a set of declared mod ids that
 * parseDependencies then reads, so mods must be parsed before dependencies. Field-level problems
 * become findings while checking goes on. A null input, or any exception or stack overflow during
 * decoding, parsing or checking, instead replaces the whole result with a single finding.
 */
package dev.raltelor.converter.metadata;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.MetadataSummary;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.report.Severity;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds no per-call state: analyze builds fresh collections on each call, so one instance can
 * serve repeated calls.
 */
public final class ForgeMetadataAnalyzer {
    public static final String MODS_TOML = "META-INF/mods.toml";
    /**
     * Cap on characters kept from any value passed through text(). Longer strings are cut to this
     * length and suffixed with "...", so a reported value is at most 1027 characters.
     */
    private static final int MAX_REPORTED_TEXT = 1024;
    /**
     * A mod id must start with a lowercase letter followed by 1 to 63 lowercase letters, digits or
     * underscores, so lengths run from 2 to 64: "ab" matches, while "a" and "Ab" do not. The
     * pattern text is also embedded in the LB-M009, LB-M012 and LB-M014 messages.
     */
    public static final String MOD_ID_PATTERN = "^[a-z][a-z0-9_]{1,63}$";
    private static final Pattern MOD_ID =
        Pattern.compile(MOD_ID_PATTERN);

    /**
     * Set.of lookups are case-sensitive, so an ordering of "before" is rejected.
     */
    private static final Set<String> DEPENDENCY_ORDERING =
        Set.of("NONE", "BEFORE", "AFTER");

    /**
     * Side values are matched exactly, in the same way as ordering.
     */
    private static final Set<String> DEPENDENCY_SIDE =
        Set.of("BOTH", "CLIENT", "SERVER");

    public MetadataAnalysis analyze(final byte[] bytes) {
        // A null array means the file is absent, which is reported as LB-M001 with no evidence
        // entries rather than as a parse failure.
        if (bytes == null) {
            return new MetadataAnalysis(
                MetadataSummary.missing(),
                List.of(new Finding(
                    "LB-M001",
                    Severity.ERROR,
                    "metadata",
                    "META-INF/mods.toml is missing.",
                    List.of()
                ))
            );
        }

        try {
            // With REPORT set, malformed byte sequences throw CharacterCodingException, which the
            // catch below turns into LB-M006.
            final String source = decodeUtf8(bytes);
            // Runs before the parser, so input nested deeper than 64 brackets or holding more than
            // 100,000 structural tokens fails fast with IllegalArgumentException, which is also
            // reported as LB-M006.
            TomlStructuralPreflight.validate(source);
            final Config config = new TomlParser().parse(new StringReader(source));
            final List<Finding> findings = new ArrayList<>();

            // The raw value is kept alongside its text form because text() stringifies any type.
            // The validators need the raw object to reject non-strings such as modLoader = 5,
            // whose text is "5".
            final Object rawModLoader = config.get("modLoader");
            final String modLoader = text(rawModLoader);

            validateModLoader(rawModLoader, modLoader, findings);

            final Object rawLoaderVersion = config.get("loaderVersion");
            final String loaderVersion = text(rawLoaderVersion);
            validateLoaderVersion(rawLoaderVersion, loaderVersion, findings);

            // parseMods fills this with each valid, first-seen mod id, and parseDependencies reads
            // it to check owners, so this order of calls must stay.
            final Set<String> declaredModIds = new HashSet<>();
            final List<ModDeclaration> mods =
                parseMods(config.get("mods"), declaredModIds, findings);

            final List<DependencyDeclaration> dependencies =
                parseDependencies(
                    config.get("dependencies"),
                    declaredModIds,
                    findings
                );

            // Reaching here means the file decoded and parsed, whatever findings were collected.
            // MetadataAnalysis.valid decides validity from their severities.
            return new MetadataAnalysis(
                new MetadataSummary(
                    true,
                    true,
                    modLoader,
                    loaderVersion,
                    mods,
                    dependencies
                ),
                findings
            );
        } catch (final Exception exception) {
            // Any exception from decoding, preflight, parsing or the checks above lands here. The
            // evidence names only the exception's simple class, e.g. IllegalArgumentException from
            // the preflight, and drops its message.
            return new MetadataAnalysis(
                MetadataSummary.malformed(),
                List.of(new Finding(
                    "LB-M006",
                    Severity.ERROR,
                    "metadata",
                    "META-INF/mods.toml could not be parsed as TOML.",
                    List.of("META-INF/mods.toml", exception.getClass().getSimpleName())
                ))
            );
        } catch (final StackOverflowError error) {
            // StackOverflowError is an Error, not an Exception, so the previous catch does not see
            // it. Catching it here keeps deep recursion inside the parser from escaping analyze.
            return new MetadataAnalysis(
                MetadataSummary.malformed(),
                List.of(new Finding(
                    "LB-M006",
                    Severity.ERROR,
                    "metadata",
                    "META-INF/mods.toml exceeded parser structural limits.",
                    List.of("META-INF/mods.toml", "StackOverflowError")
                ))
            );
        }
    }

    private static void validateModLoader(
        final Object raw,
        final String value,
        final List<Finding> findings
    ) {
        // text() never returns null, so isBlank is safe. The instanceof test fails for an absent
        // key as well as for a number, boolean or table.
        if (!(raw instanceof String) || value.isBlank()) {
            findings.add(new Finding(
                "LB-M002",
                Severity.ERROR,
                "metadata",
                "mods.toml must declare modLoader as a non-empty string.",
                List.of("META-INF/mods.toml")
            ));
        } else if (!"javafml".equals(value)) {
            // The comparison is exact and case-sensitive, so "JavaFML" is a BLOCKER here. The
            // offending value, capped by text(), is appended to the evidence.
            findings.add(new Finding(
                "LB-M003",
                Severity.BLOCKER,
                "metadata",
                "Only the javafml language loader is a future RalteLor candidate.",
                List.of("META-INF/mods.toml#modLoader=" + value)
            ));
        }
    }

    private static void validateLoaderVersion(
        final Object raw,
        final String value,
        final List<Finding> findings
    ) {
        // Same shape as validateModLoader: a missing or non-string value such as loaderVersion =
        // 47 fails the instanceof test.
        if (!(raw instanceof String) || value.isBlank()) {
            findings.add(new Finding(
                "LB-M004",
                Severity.ERROR,
                "metadata",
                "mods.toml must declare loaderVersion as a non-empty string.",
                List.of("META-INF/mods.toml")
            ));
        } else if (!NumericVersionRange.isSupported(value)) {
            // A present, non-blank string that NumericVersionRange does not support only draws a
            // warning, and the value itself is left out of the evidence.
            findings.add(new Finding(
                "LB-M007",
                Severity.WARNING,
                "metadata",
                "loaderVersion is valid-looking metadata but outside this analyzer's numeric inference grammar.",
                List.of("META-INF/mods.toml#loaderVersion")
            ));
        }
    }


    private static List<ModDeclaration> parseMods(
        final Object rawMods,
        final Set<String> declaredModIds,
        final List<Finding> findings
    ) {
        // An array of tables [[mods]] parses to a List. Absence (null) or any other type, such as
        // a single table, yields LB-M005 and an empty list, which leaves declaredModIds empty.
        if (!(rawMods instanceof List<?> values)) {
            findings.add(new Finding(
                "LB-M005",
                Severity.ERROR,
                "metadata",
                "mods.toml contains no valid [[mods]] declaration list.",
                List.of("META-INF/mods.toml")
            ));
            return List.of();
        }

        final List<ModDeclaration> mods = new ArrayList<>();

        // The index goes into every location string, e.g. the third element reports as
        // META-INF/mods.toml#mods[2].
        for (int index = 0; index < values.size(); index++) {
            final Object value = values.get(index);
            final String location =
                "META-INF/mods.toml#mods[" + index + "]";

            // Non-table elements are skipped entirely and add no ModDeclaration.
            if (!(value instanceof UnmodifiableConfig mod)) {
                findings.add(new Finding(
                    "LB-M008",
                    Severity.ERROR,
                    "metadata",
                    "Every [[mods]] element must be a TOML table.",
                    List.of(location)
                ));
                continue;
            }

            final Object rawModId = mod.get("modId");
            final String modId = text(rawModId);

            // An invalid id is reported, but the declaration is still added below with its text
            // form, which is "" when modId is missing.
            if (!(rawModId instanceof String) || !isValidModId(modId)) {
                findings.add(new Finding(
                    "LB-M009",
                    Severity.ERROR,
                    "metadata",
                    "Each [[mods]] declaration needs a modId matching "
                        + MOD_ID_PATTERN
                        + '.',
                    List.of(location + "#modId")
                ));
            }
            else if (!declaredModIds.add(modId)) {
                // Set.add returns false for an id already present, so the second and later copies
                // are flagged, yet each copy is still added to the list. Invalid ids never enter
                // the set because this branch is reached only for valid ones.
                findings.add(new Finding(
                    "LB-M010",
                    Severity.ERROR,
                    "metadata",
                    "Duplicate [[mods]] modId declarations are not valid input.",
                    List.of(location + "#modId=" + modId)
                ));
            }

            // containsKey separates an absent key, which defaults to "1", from a present one,
            // which is stringified, so version = 2 becomes "2".
            final String version = mod.valueMap().containsKey("version")
                ? text(mod.get("version"))
                : "1";

            // displayName is optional: an absent one gives "", and no finding checks it.
            mods.add(new ModDeclaration(
                modId,
                version,
                text(mod.get("displayName"))
            ));
        }

        // Reached when the list was empty or held only non-table elements, because each table,
        // valid or not, contributes an entry.
        if (mods.isEmpty()) {
            findings.add(new Finding(
                "LB-M005",
                Severity.ERROR,
                "metadata",
                "mods.toml contains no [[mods]] declarations.",
                List.of("META-INF/mods.toml")
            ));
        }

        return mods;
    }

    private static List<DependencyDeclaration> parseDependencies(
        final Object rawDependencies,
        final Set<String> declaredModIds,
        final List<Finding> findings
    ) {
        // The dependencies table is optional, so its absence yields no finding.
        if (rawDependencies == null) {
            return List.of();
        }

        // Anything other than a table keyed by owner id, such as an array of tables, is reported
        // once, and all dependencies are ignored.
        if (!(rawDependencies instanceof UnmodifiableConfig dependencyTables)) {
            findings.add(new Finding(
                "LB-M011",
                Severity.ERROR,
                "metadata",
                "dependencies must be TOML tables keyed by their owning modId.",
                List.of("META-INF/mods.toml#dependencies")
            ));
            return List.of();
        }

        final List<DependencyDeclaration> dependencies = new ArrayList<>();

        for (final Map.Entry<String, Object> ownerEntry :
            dependencyTables.valueMap().entrySet()
        ) {
            // Keys are already strings; text() only caps their length for the location string.
            final String ownerModId = text(ownerEntry.getKey());
            final String ownerLocation =
                "META-INF/mods.toml#dependencies." + ownerModId;
            // Owner problems are reported but do not stop the group: its entries are still checked
            // and recorded with this owner id.
            final boolean validOwner = isValidModId(ownerModId);

            if (!validOwner) {
                findings.add(new Finding(
                    "LB-M012",
                    Severity.ERROR,
                    "metadata",
                    "Each dependency group needs an owner modId matching "
                        + MOD_ID_PATTERN
                        + '.',
                    List.of(ownerLocation)
                ));
            } else if (!declaredModIds.contains(ownerModId)) {
                // declaredModIds holds only valid ids from [[mods]], so a group for an undeclared
                // or misspelled mod is flagged here.
                findings.add(new Finding(
                    "LB-M013",
                    Severity.ERROR,
                    "metadata",
                    "A dependency group owner must name a declared [[mods]] modId.",
                    List.of(ownerLocation)
                ));
            }

            // A group that is not an array of tables, e.g. dependencies.ab = "x", is flagged and
            // skipped without adding entries.
            if (!(ownerEntry.getValue() instanceof List<?> declarations)) {
                findings.add(new Finding(
                    "LB-M011",
                    Severity.ERROR,
                    "metadata",
                    "Each dependency group must contain [[dependencies.<modId>]] tables.",
                    List.of(ownerLocation)
                ));
                continue;
            }

            for (int index = 0; index < declarations.size(); index++) {
                final Object value = declarations.get(index);
                // For example, the first table under owner ab reports as
                // META-INF/mods.toml#dependencies.ab[0].
                final String location = ownerLocation + '[' + index + ']';
                if (!(value instanceof UnmodifiableConfig dependency)) {
                    findings.add(new Finding(
                        "LB-M011",
                        Severity.ERROR,
                        "metadata",
                        "Every dependency declaration must be a TOML table.",
                        List.of(location)
                    ));
                    continue;
                }

                final Object rawModId = dependency.get("modId");
                final String modId = text(rawModId);
                // As with [[mods]], an invalid target id is reported, but the entry is still
                // recorded with its text form.
                if (!(rawModId instanceof String) || !isValidModId(modId)) {
                    findings.add(new Finding(
                        "LB-M014",
                        Severity.ERROR,
                        "metadata",
                        "Each dependency needs a modId matching "
                            + MOD_ID_PATTERN + '.',
                        List.of(location + "#modId")
                    ));
                }

                // Presence and type are tracked separately: mandatory = "yes" counts as declared
                // but yields mandatory false. The LB-M015 check below fires for both a missing and
                // a non-boolean value.
                final boolean mandatoryDeclared =
                    dependency.valueMap().containsKey("mandatory");

                final Object rawMandatory = dependency.get("mandatory");

                // Only a Boolean true makes the dependency mandatory; absent or non-boolean values
                // fall back to false.
                final boolean mandatory =
                    rawMandatory instanceof Boolean booleanValue
                        && booleanValue;

                if (!mandatoryDeclared || !(rawMandatory instanceof Boolean)) {
                    findings.add(new Finding(
                        "LB-M015",
                        Severity.ERROR,
                        "metadata",
                        "Each dependency must explicitly declare mandatory as a boolean.",
                        List.of(location + "#mandatory")
                    ));
                }

                final Object rawVersionRange = dependency.get("versionRange");
                final String versionRange = text(rawVersionRange);
                // An absent versionRange is allowed and recorded as "". A present one must be a
                // non-blank string, and only then is its grammar checked, so a number or blank
                // value gets LB-M016 but not LB-M019.
                if (rawVersionRange != null && (!(rawVersionRange instanceof String) || versionRange.isBlank())) {
                    findings.add(new Finding(
                        "LB-M016",
                        Severity.ERROR,
                        "metadata",
                        "Dependency versionRange must be a non-empty string when declared.",
                        List.of(location + "#versionRange")
                    ));
                } else if (rawVersionRange != null
                    && !NumericVersionRange.isSupported(versionRange)) {
                    findings.add(new Finding(
                        "LB-M019",
                        Severity.WARNING,
                        "metadata",
                        "Dependency versionRange is outside this analyzer's numeric inference grammar.",
                        List.of(location + "#versionRange")
                    ));
                }

                final Object rawOrdering = dependency.get("ordering");
                // An absent ordering defaults to NONE without a finding. An invalid value is
                // reported but still stored as its text.
                final String ordering =
                    rawOrdering == null ? "NONE" : text(rawOrdering);
                if (rawOrdering != null && (!(rawOrdering instanceof String) || !DEPENDENCY_ORDERING.contains(ordering))) {
                    findings.add(new Finding(
                        "LB-M017",
                        Severity.ERROR,
                        "metadata",
                        "Dependency ordering must be NONE, BEFORE, or AFTER when declared.",
                        List.of(location + "#ordering")
                    ));
                }

                final Object rawSide = dependency.get("side");
                // An absent side defaults to BOTH. As with ordering, an invalid value is reported
                // and stored unchanged.
                final String side =
                    rawSide == null ? "BOTH" : text(rawSide);
                if (rawSide != null && (!(rawSide instanceof String) || !DEPENDENCY_SIDE.contains(side))) {
                    findings.add(new Finding(
                        "LB-M018",
                        Severity.ERROR,
                        "metadata",
                        "Dependency side must be BOTH, CLIENT, or SERVER when declared.",
                        List.of(location + "#side")
                    ));
                }

                // Every table element yields a declaration regardless of the findings above, so
                // the summary may carry invalid ids or values alongside the errors that describe
                // them.
                dependencies.add(new DependencyDeclaration(
                    ownerModId,
                    modId,
                    mandatoryDeclared,
                    mandatory,
                    versionRange,
                    ordering,
                    side
                ));
            }
        }

        return dependencies;
    }

    public static boolean isValidModId(final String value) {
        // A null value returns false instead of throwing, and matches() requires the whole string
        // to fit MOD_ID, not just a prefix.
        return value != null && MOD_ID.matcher(value).matches();
    }

    /**
     * Normalizes any config value for reporting: null becomes "", and other values go through
     * String.valueOf. A 2000-character result becomes its first 1024 characters plus "...", 1027
     * in total.
     */
    private static String text(final Object value) {
        if (value == null) {
            return "";
        }
        final String string = String.valueOf(value);
        if (string.length() <= MAX_REPORTED_TEXT) {
            return string;
        }
        return string.substring(0, MAX_REPORTED_TEXT) + "...";
    }

    private static String decodeUtf8(final byte[] bytes)
        throws CharacterCodingException {
        // REPORT on both actions makes bad input throw instead of being silently replaced with
        // substitute characters.
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
    }
}
