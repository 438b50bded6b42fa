/*
 * Turns a command line into one job on LegacyEngineService and prints its outcome. run builds
 * Arguments, and submit maps the command to the job from the named commands or the COMPOSITIONS
 * table. run then waits for the job to complete and prints any value as JSON to out and any error
 * to err. Arguments parses the whole command line up front, while its accessors check each
 * command's needs only when submit asks for them. One engine is opened per run and closed by
 * try-with-resources.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.report.CompatibilityReport;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * Command line over {@link LegacyEngineService}: one command per public job, named after it. The
 * job's result is printed as canonical JSON; a job that does not complete prints its EngineError
 * code and remediation and exits non-zero.
 */
public final class EngineCommandLine {
    /**
     * Printed for help and again after each command-line error.
     */
    private static final String USAGE = """
            usage: COMMAND [ARGUMENT] [OPTIONS]
              help
              analyze JAR
              inventory DIRECTORY
              prepare-mappings --output NEW_DIRECTORY (--mapping-profile FILE | --development-cache)
              inspect-mapping-data DATA
              mappings JAR DATA
              plan|convert JAR --output JAR [--profile ID] [--input-sha256 HEX] DATA
              COMPOSITION JAR --output JAR [--input-sha256 HEX] DATA
              inspect-cohort|plan-cohort --artifact ID=JAR=SHA256 [--artifact ...] DATA
              inspect-iron-sword|inspect-iron-helmet JAR --input-sha256 HEX DATA
              inspect-preserved-artifact --original JAR --original-sha256 HEX --candidate JAR --candidate-sha256 HEX DATA
            DATA: --mapping-bundle DIRECTORY [--manifest-sha256 HEX] | --mapping-profile FILE
                  | --builtin simple-content | --builtin cohort-preview   (none: MAPPING_DATA_REQUIRED)
            COMPOSITION: preview-logic-with-recipes, plan-logic-with-recipes, plan-owned-constructors,
              plan-owned-hierarchy, plan-owned-interface-defaults, plan-owned-receiver-handles,
              plan-boolean-toggle-block, plan-static-shape-block, plan-horizontal-block, plan-plain-block,
              plan-item-attributes, plan-item-attribute-durability, plan-owned-stack-damage,
              plan-owned-stack-repair-use, plan-durable-item (logic-preserving-v1 base); plan-event-priority,
              plan-client-config, plan-server-config, plan-lifecycle-suite (lifecycle-preserving-v1 base)
            """;
    /**
     * Only these options take a value; the valueless --development-cache is matched separately in
     * Arguments.
     */
    private static final Set<String> OPTIONS = Set.of("--output", "--mapping-bundle", "--manifest-sha256",
            "--mapping-profile", "--builtin", "--profile", "--input-sha256", "--artifact", "--original",
            "--original-sha256", "--candidate", "--candidate-sha256");
    /**
     * Built once when the class loads; the map lists each composition command name, its job and
     * its base profile.
     */
    private static final Map<String, Composition> COMPOSITIONS = compositions();

    private EngineCommandLine() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /** Returns 0 when the job completed, 1 when it did not, 2 for an invalid command line. */
    static int run(String[] args, PrintStream out, PrintStream err) {
        // help counts only alone: "help x" reaches submit, matches no command, and exits 2 with
        // the usage text.
        if (args.length == 1 && args[0].equals("help")) {
            out.print(USAGE);
            return 0;
        }
        // The engine is created before the arguments are parsed, so it is closed even when parsing
        // fails.
        try (LegacyEngineService engine = new LegacyEngineService()) {
            // get() blocks until the job's completion stage finishes; a failure there arrives as
            // ExecutionException and so exits 1, not 2.
            EngineOutcome<?> outcome = submit(engine, new Arguments(args)).completion().toCompletableFuture().get();
            // A value is printed whenever present, so an outcome carrying both a value and an
            // error prints both.
            if (outcome.value().isPresent()) out.print(json(outcome.value().orElseThrow()));
            if (outcome.error().isEmpty()) return 0;
            print(err, outcome.status().name(), outcome.error().orElseThrow());
            return 1;
        } catch (Exception error) {
            print(err, "FAILED", LegacyEngineService.describe(error));
            // Only IllegalArgumentException means a bad command line; for example identical input
            // and output paths fail in ConversionRequest and exit 2.
            if (!(error instanceof IllegalArgumentException)) return 1;
            err.print(USAGE);
            return 2;
        }
    }

    private static EngineJob<?> submit(LegacyEngineService engine, Arguments a) {
        return switch (a.command) {
            case "analyze" -> engine.analyze(a.input());
            case "inventory" -> engine.inventory(a.input());
            // This command takes --output and an optional --mapping-profile, not the DATA
            // selection the other commands read.
            case "prepare-mappings" -> engine.prepareMappings(new MappingPreparationRequest(
                    a.path("--output"), a.option("--mapping-profile").map(Path::of), a.developmentCache));
            case "inspect-mapping-data" -> engine.inspectMappingData(a.data());
            case "mappings" -> engine.mappings(a.input(), a.data());
            // plan and convert use SIMPLE_CONTENT_V1 unless --profile names another.
            case "plan" -> engine.plan(a.conversion(ConversionProfile.SIMPLE_CONTENT_V1));
            case "convert" -> engine.convert(a.conversion(ConversionProfile.SIMPLE_CONTENT_V1));
            case "inspect-cohort" -> engine.inspectCohort(a.cohort());
            case "plan-cohort" -> engine.planCohort(new CohortPlanningRequest(a.cohort()));
            case "inspect-iron-sword" -> engine.inspectIronSword(
                    new IronSwordInspectionRequest(a.input(), a.required("--input-sha256"), a.data()));
            case "inspect-iron-helmet" -> engine.inspectIronHelmet(
                    new IronHelmetInspectionRequest(a.input(), a.required("--input-sha256"), a.data()));
            case "inspect-preserved-artifact" -> engine.inspectPreservedArtifact(new PreservedArtifactRequest(
                    a.path("--original"), a.required("--original-sha256"),
                    a.path("--candidate"), a.required("--candidate-sha256"), a.data()));
            default -> {
                // Any other command must name a composition, which supplies the base profile used
                // when --profile is absent.
                Composition composition = COMPOSITIONS.get(a.command);
                if (composition == null) throw new IllegalArgumentException("Unknown command: " + a.command);
                yield composition.job.apply(engine, a.conversion(composition.base));
            }
        };
    }

    private static void print(PrintStream err, String status, EngineError error) {
        // Two lines: status and error code with the message, then the remediation.
        err.println(status + " " + error.code() + ": " + error.message());
        err.println("remediation: " + error.remediation());
    }

    /** A compatibility report has its own canonical form; prepare-mappings adds the bundle's pin. */
    private static String json(Object value) throws Exception {
        CanonicalReportWriter writer = new CanonicalReportWriter();
        // Reports go through the writer's own report form rather than the generic tree.
        if (value instanceof CompatibilityReport report) return writer.toJson(report);
        // A Path result is taken as a bundle directory, and its manifest is hashed again from disk
        // for the printed pin.
        if (value instanceof Path bundle) {
            Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("bundle", bundle.toString());
            tree.put("manifestSha256", PortableMappingBundle.manifestFingerprint(bundle));
            return writer.toJsonTree(tree);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> tree = (Map<String, Object>) tree(value);
        return writer.toJsonTree(tree);
    }

    /**
     * A result's own toTree() where it has one, other records by their components; keys are
     * sorted at every level, so the same result always prints the same text.
     */
    private static Object tree(Object value) throws Exception {
        // Scalars pass through unchanged, and an empty Optional becomes null below.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Enum<?> constant) return constant.name();
        if (value instanceof Path path) return path.toString();
        if (value instanceof Optional<?> optional) return tree(optional.orElse(null));
        if (value instanceof Iterable<?> values) {
            List<Object> list = new ArrayList<>();
            for (Object element : values) list.add(tree(element));
            return list;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new TreeMap<>();
            // Keys become strings; two keys with the same string form collapse, and the entry met
            // later in the map's iteration order wins.
            for (Map.Entry<?, ?> entry : map.entrySet()) result.put(String.valueOf(entry.getKey()), tree(entry.getValue()));
            return result;
        }
        // getMethods lists only public methods, inherited ones included; the toTree() result is
        // converted again, so it may itself be a record or collection.
        for (Method method : value.getClass().getMethods()) {
            if (method.getName().equals("toTree") && method.getParameterCount() == 0) return tree(method.invoke(value));
        }
        if (value.getClass().isRecord()) {
            Map<String, Object> result = new TreeMap<>();
            for (RecordComponent component : value.getClass().getRecordComponents()) {
                Method accessor = component.getAccessor();
                // The accessor is made accessible because a record class that is not public could
                // not have it invoked from here otherwise.
                accessor.setAccessible(true);
                result.put(component.getName(), tree(accessor.invoke(value)));
            }
            return result;
        }
        // Anything else prints as its toString text.
        return value.toString();
    }

    private static Map<String, Composition> compositions() {
        ConversionProfile logic = ConversionProfile.LOGIC_PRESERVING_V1;
        ConversionProfile lifecycle = ConversionProfile.LIFECYCLE_PRESERVING_V1;
        Map<String, Composition> jobs = new LinkedHashMap<>();
        jobs.put("preview-logic-with-recipes", new Composition(logic, LegacyEngineService::previewLogicWithRecipes));
        jobs.put("plan-logic-with-recipes", new Composition(logic, LegacyEngineService::planLogicWithRecipes));
        jobs.put("plan-owned-constructors", new Composition(logic, LegacyEngineService::planOwnedConstructors));
        jobs.put("plan-owned-hierarchy", new Composition(logic, LegacyEngineService::planOwnedHierarchy));
        jobs.put("plan-owned-interface-defaults", new Composition(logic, LegacyEngineService::planOwnedInterfaceDefaults));
        jobs.put("plan-owned-receiver-handles", new Composition(logic, LegacyEngineService::planOwnedReceiverHandles));
        jobs.put("plan-boolean-toggle-block", new Composition(logic, LegacyEngineService::planBooleanToggleBlock));
        jobs.put("plan-static-shape-block", new Composition(logic, LegacyEngineService::planStaticShapeBlock));
        jobs.put("plan-horizontal-block", new Composition(logic, LegacyEngineService::planHorizontalBlock));
        jobs.put("plan-plain-block", new Composition(logic, LegacyEngineService::planPlainBlock));
        jobs.put("plan-item-attributes", new Composition(logic, LegacyEngineService::planItemAttributes));
        jobs.put("plan-item-attribute-durability", new Composition(logic, LegacyEngineService::planItemAttributeDurability));
        jobs.put("plan-owned-stack-damage", new Composition(logic, LegacyEngineService::planOwnedStackDamage));
        jobs.put("plan-owned-stack-repair-use", new Composition(logic, LegacyEngineService::planOwnedStackRepairUse));
        jobs.put("plan-durable-item", new Composition(logic, LegacyEngineService::planDurableItem));
        jobs.put("plan-event-priority", new Composition(lifecycle, LegacyEngineService::planEventPriority));
        jobs.put("plan-client-config", new Composition(lifecycle, LegacyEngineService::planClientConfig));
        jobs.put("plan-server-config", new Composition(lifecycle, LegacyEngineService::planServerConfig));
        jobs.put("plan-lifecycle-suite", new Composition(lifecycle, LegacyEngineService::planLifecycleSuite));
        return jobs;
    }

    private record Composition(ConversionProfile base,
                               BiFunction<LegacyEngineService, ConversionRequest, EngineJob<?>> job) {
    }

    /** The command, at most one positional argument, options with values, and one flag. */
    private static final class Arguments {
        final String command;
        /**
         * At most one entry remains after the constructor's check.
         */
        final List<String> positional = new ArrayList<>();
        /**
         * Repeated options keep every value, so option() can refuse repeats while cohort() accepts
         * many --artifact values.
         */
        final Map<String, List<String>> options = new LinkedHashMap<>();
        boolean developmentCache;

        Arguments(String[] args) {
            if (args.length == 0) throw new IllegalArgumentException("A command is required");
            command = args[0];
            // Options and the positional argument may come in any order after the command.
            for (int i = 1; i < args.length; i++) {
                // The flag may appear anywhere and any number of times.
                if (args[i].equals("--development-cache")) developmentCache = true;
                else if (OPTIONS.contains(args[i]) && i + 1 < args.length) {
                    options.computeIfAbsent(args[i], key -> new ArrayList<>()).add(args[++i]);
                } else if (args[i].startsWith("--")) throw new IllegalArgumentException("Unknown or incomplete option: " + args[i]);
                else positional.add(args[i]);
            }
            // "analyze a.jar b.jar" is refused, and the message names b.jar.
            if (positional.size() > 1) throw new IllegalArgumentException("Unexpected argument: " + positional.get(1));
        }

        Path input() {
            if (positional.isEmpty()) throw new IllegalArgumentException(command + " needs a path argument");
            return Path.of(positional.get(0));
        }

        Optional<String> option(String name) {
            List<String> values = options.getOrDefault(name, List.of());
            // A repeated single-value option is refused only when a command reads it.
            if (values.size() > 1) throw new IllegalArgumentException(name + " may be given once");
            return values.stream().findFirst();
        }

        String required(String name) {
            return option(name).orElseThrow(() -> new IllegalArgumentException(command + " needs " + name));
        }

        Path path(String name) {
            return Path.of(required(name));
        }

        /** At most one selection; none is the deliberate unavailable source. */
        MappingData data() {
            Optional<String> bundle = option("--mapping-bundle");
            Optional<String> profile = option("--mapping-profile");
            Optional<String> builtin = option("--builtin");
            Optional<String> pin = option("--manifest-sha256");
            // Two sources together are refused before any of them is used.
            if (Stream.of(bundle, profile, builtin).filter(Optional::isPresent).count() > 1) {
                throw new IllegalArgumentException("Select at most one of --mapping-bundle, --mapping-profile, --builtin");
            }
            // A pin without a bundle throws; with --mapping-profile and a pin, the count check
            // passes and this line refuses it.
            if (pin.isPresent()) return MappingData.reviewedBundle(Path.of(bundle.orElseThrow(
                    () -> new IllegalArgumentException("--manifest-sha256 pins a --mapping-bundle"))), pin.orElseThrow());
            if (bundle.isPresent()) return MappingData.bundle(Path.of(bundle.orElseThrow()));
            if (profile.isPresent()) return MappingData.profile(Path.of(profile.orElseThrow()));
            // An explicit "--builtin ''" also gives the unavailable source, since an empty value
            // matches the first case.
            return switch (builtin.orElse("")) {
                case "" -> MappingData.unavailable();
                case "simple-content" -> MappingData.builtinSimpleContent();
                case "cohort-preview" -> MappingData.builtinCohortPreview();
                default -> throw new IllegalArgumentException("--builtin is simple-content or cohort-preview");
            };
        }

        ConversionRequest conversion(ConversionProfile base) {
            // Arguments are evaluated left to right, so a missing JAR is reported before a missing
            // --output.
            return new ConversionRequest(input(), path("--output"), data(), option("--input-sha256"),
                    option("--profile").map(ConversionProfile::parse).orElse(base));
        }

        /** Each --artifact is ID=JAR=SHA256. */
        CohortInspectionRequest cohort() {
            List<CohortInspectionRequest.Artifact> artifacts = new ArrayList<>();
            for (String value : options.getOrDefault("--artifact", List.of())) {
                // The -1 limit keeps trailing empty parts, so "a=b.jar=" gives three parts with an
                // empty digest, and a path containing '=' gives more than three and is refused.
                String[] parts = value.split("=", -1);
                if (parts.length != 3) throw new IllegalArgumentException("--artifact is ID=JAR=SHA256");
                artifacts.add(new CohortInspectionRequest.Artifact(parts[0], Path.of(parts[1]), parts[2]));
            }
            // No count is checked here; zero --artifact options yield an empty list.
            return new CohortInspectionRequest(artifacts, data());
        }
    }
}
