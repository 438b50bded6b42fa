/*
 * Runs the lifecycle-preserving conversion engine over 1.16.5 mod programs built in bytecode and
 * checks its reports. The program builders (events, clientConfig, serverConfig, suite and
 * lifecycle) emit classes with ASM through the shared role and bytecode helpers, and each takes an
 * off flag that changes one instruction. program wraps the classes in jar entries. Each test
 * passes a program and a mapping profile made of LogicMappingFixture.BASE plus tables (LIFECYCLE
 * by default) to a LegacyEngineService job through LogicMappingFixture.run. Planner tests go
 * through candidate and compare the reopened contract with one inspected directly from the same
 * classes, while the refusal test expects exact blocking reasons.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.CompositionContractsTest.META;
import static dev.raltelor.converter.conversion.CompositionContractsTest.attached;
import static dev.raltelor.converter.conversion.CompositionContractsTest.end;
import static dev.raltelor.converter.conversion.CompositionContractsTest.stackConstructor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** Event, config, suite and lifecycle jobs of the lifecycle-preserving profile on 1.16.5 programs. */
class LifecycleJobsTest {
    /**
     * Internal-name prefix for every generated class; a class's jar entry is this prefix, its
     * simple name and .class.
     */
    private static final String P = "com/example/stone/";
    /**
     * These names serve both as keys of the class maps and as owners in generated instructions, so
     * renaming one here changes both.
     */
    private static final String ENTRY = P + "StoneMod", ITEM = P + "Charm", CONFIG = P + "StoneConfig",
            HOOKS = P + "StoneHooks", EVENT = P + "PulseEvent", FLOW = P + "PulseFlow", COMMANDS = P + "StoneCommands";
    /**
     * Internal names of the 1.16.5 types that the generated bytecode uses as owners and
     * descriptors; nothing here loads them.
     */
    private static final String RO = "net/minecraftforge/fml/RegistryObject";
    private static final String CTX = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    private static final String PRIORITY = "net/minecraftforge/eventbus/api/EventPriority";
    private static final String FORGE = "net/minecraftforge/common/MinecraftForge";
    private static final String SPEC = "net/minecraftforge/common/ForgeConfigSpec";
    private static final String LOADING = "net/minecraftforge/fml/ModLoadingContext";
    private static final String TYPE = "net/minecraftforge/fml/config/ModConfig$Type";
    private static final String MODCONFIG = "net/minecraftforge/fml/config/ModConfig";
    private static final String SETUP = "net/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent";
    private static final String CLIENT_SETUP = "net/minecraftforge/fml/event/lifecycle/FMLClientSetupEvent";
    private static final String ITEM_116 = "net/minecraft/item/Item";
    private static final String BRIGADIER = "com/mojang/brigadier/";
    /**
     * Brigadier builder and context types; LIFECYCLE lists them as forge rows, each of which has a
     * single name.
     */
    private static final String LIT = BRIGADIER + "builder/LiteralArgumentBuilder", REQ = BRIGADIER + "builder/RequiredArgumentBuilder",
            ARG = BRIGADIER + "builder/ArgumentBuilder", CC = BRIGADIER + "context/CommandContext";
    /**
     * 1.16.5 owners of the command helpers and of the permission check; LIFECYCLE pairs them with
     * net/minecraft/commands/Commands and CommandSourceStack.
     */
    private static final String COMMANDS_116 = "net/minecraft/command/Commands",
            SOURCE_116 = "net/minecraft/command/CommandSource";
    /**
     * Descriptor of the four-argument IEventBus.addListener: priority, receive-cancelled flag,
     * event class and consumer. Every listener that uses it pushes these four after the bus.
     */
    private static final String ADD = "(L" + PRIORITY + ";ZLjava/lang/Class;Ljava/util/function/Consumer;)V";

    /**
     * The Forge 36 / 47 lifecycle, config, event and command API the programs link against, with
     * the 1.16.5 / 1.20.1 SRG names of the two command helpers and the permission check.
     */
    static final String LIFECYCLE = """
            class public both net/minecraft/commands/Commands net/minecraft/command/Commands java/lang/Object
            class public both net/minecraft/commands/CommandSourceStack net/minecraft/command/CommandSource java/lang/Object
            method public+static net/minecraft/commands/Commands literal (Ljava/lang/String;)Lcom/mojang/brigadier/builder/LiteralArgumentBuilder; func_197057_a m_82127_
            method public+static net/minecraft/commands/Commands argument (Ljava/lang/String;Lcom/mojang/brigadier/arguments/ArgumentType;)Lcom/mojang/brigadier/builder/RequiredArgumentBuilder; func_197056_a m_82129_
            method public net/minecraft/commands/CommandSourceStack hasPermission (I)Z func_197034_c m_6761_
            forge public+interface both com/mojang/brigadier/Command java/lang/Object
            forge public both com/mojang/brigadier/CommandDispatcher java/lang/Object
            method public com/mojang/brigadier/CommandDispatcher register (Lcom/mojang/brigadier/builder/LiteralArgumentBuilder;)Lcom/mojang/brigadier/tree/LiteralCommandNode; x x
            forge public both com/mojang/brigadier/tree/CommandNode java/lang/Object
            forge public both com/mojang/brigadier/tree/LiteralCommandNode com/mojang/brigadier/tree/CommandNode
            forge public both com/mojang/brigadier/context/CommandContext java/lang/Object
            forge public+abstract both com/mojang/brigadier/builder/ArgumentBuilder java/lang/Object
            method public com/mojang/brigadier/builder/ArgumentBuilder then (Lcom/mojang/brigadier/builder/ArgumentBuilder;)Lcom/mojang/brigadier/builder/ArgumentBuilder; x x
            method public com/mojang/brigadier/builder/ArgumentBuilder requires (Ljava/util/function/Predicate;)Lcom/mojang/brigadier/builder/ArgumentBuilder; x x
            method public com/mojang/brigadier/builder/ArgumentBuilder executes (Lcom/mojang/brigadier/Command;)Lcom/mojang/brigadier/builder/ArgumentBuilder; x x
            forge public both com/mojang/brigadier/builder/LiteralArgumentBuilder com/mojang/brigadier/builder/ArgumentBuilder
            forge public both com/mojang/brigadier/builder/RequiredArgumentBuilder com/mojang/brigadier/builder/ArgumentBuilder
            forge public+interface both com/mojang/brigadier/arguments/ArgumentType java/lang/Object
            forge public both com/mojang/brigadier/arguments/IntegerArgumentType java/lang/Object com/mojang/brigadier/arguments/ArgumentType
            method public+static com/mojang/brigadier/arguments/IntegerArgumentType integer (II)Lcom/mojang/brigadier/arguments/IntegerArgumentType; x x
            method public+static com/mojang/brigadier/arguments/IntegerArgumentType getInteger (Lcom/mojang/brigadier/context/CommandContext;Ljava/lang/String;)I x x
            forge public both com/mojang/brigadier/arguments/BoolArgumentType java/lang/Object com/mojang/brigadier/arguments/ArgumentType
            method public+static com/mojang/brigadier/arguments/BoolArgumentType bool ()Lcom/mojang/brigadier/arguments/BoolArgumentType; x x
            method public+static com/mojang/brigadier/arguments/BoolArgumentType getBool (Lcom/mojang/brigadier/context/CommandContext;Ljava/lang/String;)Z x x
            forge public+interface both net/minecraftforge/fml/config/IConfigSpec java/lang/Object
            forge public both net/minecraftforge/common/ForgeConfigSpec java/lang/Object net/minecraftforge/fml/config/IConfigSpec
            forge public both net/minecraftforge/common/ForgeConfigSpec$Builder java/lang/Object
            method public net/minecraftforge/common/ForgeConfigSpec$Builder <init> ()V x x
            method public net/minecraftforge/common/ForgeConfigSpec$Builder define (Ljava/lang/String;Z)Lnet/minecraftforge/common/ForgeConfigSpec$BooleanValue; x x
            method public net/minecraftforge/common/ForgeConfigSpec$Builder defineInRange (Ljava/lang/String;III)Lnet/minecraftforge/common/ForgeConfigSpec$IntValue; x x
            method public net/minecraftforge/common/ForgeConfigSpec$Builder build ()Lnet/minecraftforge/common/ForgeConfigSpec; x x
            forge public both net/minecraftforge/common/ForgeConfigSpec$ConfigValue java/lang/Object
            method public net/minecraftforge/common/ForgeConfigSpec$ConfigValue get ()Ljava/lang/Object; x x
            forge public both net/minecraftforge/common/ForgeConfigSpec$BooleanValue net/minecraftforge/common/ForgeConfigSpec$ConfigValue
            forge public both net/minecraftforge/common/ForgeConfigSpec$IntValue net/minecraftforge/common/ForgeConfigSpec$ConfigValue
            forge public both net/minecraftforge/fml/ModLoadingContext java/lang/Object
            method public+static net/minecraftforge/fml/ModLoadingContext get ()Lnet/minecraftforge/fml/ModLoadingContext; x x
            method public net/minecraftforge/fml/ModLoadingContext registerConfig (Lnet/minecraftforge/fml/config/ModConfig$Type;Lnet/minecraftforge/common/ForgeConfigSpec;)V x -
            method public net/minecraftforge/fml/ModLoadingContext registerConfig (Lnet/minecraftforge/fml/config/ModConfig$Type;Lnet/minecraftforge/fml/config/IConfigSpec;)V - x
            forge public both net/minecraftforge/fml/config/ModConfig java/lang/Object
            method public net/minecraftforge/fml/config/ModConfig getType ()Lnet/minecraftforge/fml/config/ModConfig$Type; x x
            method public net/minecraftforge/fml/config/ModConfig getSpec ()Lnet/minecraftforge/common/ForgeConfigSpec; x -
            method public net/minecraftforge/fml/config/ModConfig getSpec ()Lnet/minecraftforge/fml/config/IConfigSpec; - x
            forge public+final+enum both net/minecraftforge/fml/config/ModConfig$Type java/lang/Enum
            field public+static+final+enum net/minecraftforge/fml/config/ModConfig$Type COMMON Lnet/minecraftforge/fml/config/ModConfig$Type; x x
            field public+static+final+enum net/minecraftforge/fml/config/ModConfig$Type CLIENT Lnet/minecraftforge/fml/config/ModConfig$Type; x x
            field public+static+final+enum net/minecraftforge/fml/config/ModConfig$Type SERVER Lnet/minecraftforge/fml/config/ModConfig$Type; x x
            forge public+abstract legacy net/minecraftforge/fml/config/ModConfig$ModConfigEvent net/minecraftforge/eventbus/api/Event
            method public net/minecraftforge/fml/config/ModConfig$ModConfigEvent getConfig ()Lnet/minecraftforge/fml/config/ModConfig; x -
            forge public legacy net/minecraftforge/fml/config/ModConfig$Loading net/minecraftforge/fml/config/ModConfig$ModConfigEvent
            forge public legacy net/minecraftforge/fml/config/ModConfig$Reloading net/minecraftforge/fml/config/ModConfig$ModConfigEvent
            forge public target net/minecraftforge/fml/event/config/ModConfigEvent net/minecraftforge/eventbus/api/Event
            method public net/minecraftforge/fml/event/config/ModConfigEvent getConfig ()Lnet/minecraftforge/fml/config/ModConfig; - x
            forge public target net/minecraftforge/fml/event/config/ModConfigEvent$Loading net/minecraftforge/fml/event/config/ModConfigEvent
            forge public target net/minecraftforge/fml/event/config/ModConfigEvent$Reloading net/minecraftforge/fml/event/config/ModConfigEvent
            forge public both net/minecraftforge/eventbus/api/Event java/lang/Object
            method public net/minecraftforge/eventbus/api/Event <init> ()V x x
            method public net/minecraftforge/eventbus/api/Event setCanceled (Z)V x x
            forge public+annotation both net/minecraftforge/eventbus/api/Cancelable java/lang/Object java/lang/annotation/Annotation
            forge public+annotation both net/minecraftforge/eventbus/api/SubscribeEvent java/lang/Object java/lang/annotation/Annotation
            forge public+final+enum both net/minecraftforge/eventbus/api/EventPriority java/lang/Enum
            field public+static+final+enum net/minecraftforge/eventbus/api/EventPriority HIGH Lnet/minecraftforge/eventbus/api/EventPriority; x x
            field public+static+final+enum net/minecraftforge/eventbus/api/EventPriority NORMAL Lnet/minecraftforge/eventbus/api/EventPriority; x x
            field public+static+final+enum net/minecraftforge/eventbus/api/EventPriority LOW Lnet/minecraftforge/eventbus/api/EventPriority; x x
            method public net/minecraftforge/eventbus/api/IEventBus addListener (Ljava/util/function/Consumer;)V x x
            method public net/minecraftforge/eventbus/api/IEventBus addListener (Lnet/minecraftforge/eventbus/api/EventPriority;ZLjava/lang/Class;Ljava/util/function/Consumer;)V x x
            method public net/minecraftforge/eventbus/api/IEventBus post (Lnet/minecraftforge/eventbus/api/Event;)Z x x
            forge public+final both net/minecraftforge/common/MinecraftForge java/lang/Object
            field public+static+final net/minecraftforge/common/MinecraftForge EVENT_BUS Lnet/minecraftforge/eventbus/api/IEventBus; x x
            forge public both net/minecraftforge/fml/event/lifecycle/ParallelDispatchEvent net/minecraftforge/eventbus/api/Event
            method public net/minecraftforge/fml/event/lifecycle/ParallelDispatchEvent enqueueWork (Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture; x x
            forge public both net/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent net/minecraftforge/fml/event/lifecycle/ParallelDispatchEvent
            forge public both net/minecraftforge/fml/event/lifecycle/FMLClientSetupEvent net/minecraftforge/fml/event/lifecycle/ParallelDispatchEvent
            forge public both net/minecraftforge/fml/loading/FMLEnvironment java/lang/Object
            field public+static+final net/minecraftforge/fml/loading/FMLEnvironment dist Lnet/minecraftforge/api/distmarker/Dist; x x
            forge public+final+enum both net/minecraftforge/api/distmarker/Dist java/lang/Enum
            field public+static+final+enum net/minecraftforge/api/distmarker/Dist CLIENT Lnet/minecraftforge/api/distmarker/Dist; x x
            forge public legacy net/minecraftforge/fml/event/server/FMLServerStartedEvent net/minecraftforge/eventbus/api/Event
            forge public legacy net/minecraftforge/fml/event/server/FMLServerStoppedEvent net/minecraftforge/eventbus/api/Event
            forge public target net/minecraftforge/event/server/ServerStartedEvent net/minecraftforge/eventbus/api/Event
            forge public target net/minecraftforge/event/server/ServerStoppedEvent net/minecraftforge/eventbus/api/Event
            forge public+annotation both net/minecraftforge/fml/common/Mod$EventBusSubscriber java/lang/Object java/lang/annotation/Annotation
            method public+abstract net/minecraftforge/fml/common/Mod$EventBusSubscriber modid ()Ljava/lang/String; x x
            method public+abstract net/minecraftforge/fml/common/Mod$EventBusSubscriber bus ()Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus; x x
            forge public+final+enum both net/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus java/lang/Enum
            field public+static+final+enum net/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus FORGE Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus; x x
            forge public both net/minecraftforge/event/RegisterCommandsEvent net/minecraftforge/eventbus/api/Event
            method public net/minecraftforge/event/RegisterCommandsEvent getDispatcher ()Lcom/mojang/brigadier/CommandDispatcher; x x
            """;

    /**
     * JUnit gives each test a fresh directory. out.jar and every profile directory are created
     * inside it, so the out.jar existence checks see only the current test's output.
     */
    @TempDir Path dir;

    @Test
    void eventPriorityCandidateReopensTheSourceProof() throws Exception {
        // Planners receive the class map here, and candidate wraps it in jar entries with program.
        Map<String, byte[]> classes = events(false);
        Map<String, Object> report = candidate(LegacyEngineService::planEventPriority, classes);
        // The report's contract tree must equal one inspected directly from the same classes,
        // which shows the engine reopened the source proof rather than reporting a result of its
        // own.
        assertEquals(EventPriorityContract.inspect(nodes(classes)).toTree(), report.get("reopenedEventContract"));
        // LOW receives the event HIGH cancelled, so the expected trace is 1 then 12.
        assertEquals(12, path(report, "reopenedEventContract", "isolatedOracle", "afterWorkTrace"));
        assertTrue(contracts(report).contains("events.exact-bus-type-priority-cancellation.v1"));
    }

    @Test
    void clientConfigCandidateReopensTheSourceProof() throws Exception {
        Map<String, byte[]> classes = clientConfig(false);
        // The schema echoes config()'s defineInRange arguments: key factor, default 3, minimum 1,
        // maximum 10.
        Map<String, Object> report = candidate(LegacyEngineService::planClientConfig, classes);
        assertEquals(ClientConfigContract.inspect(nodes(classes)).toTree(),
                report.get("reopenedClientConfigContract"));
        assertEquals(Map.of("key", "factor", "default", 3, "min", 1, "max", 10),
                path(report, "reopenedClientConfigContract", "schema", "integer"));
        assertTrue(contracts(report).contains("lifecycle.client-config-registration.v1"));
    }

    @Test
    void serverConfigCandidateReopensTheSourceProof() throws Exception {
        Map<String, byte[]> classes = serverConfig(false);
        // The source here registers SERVER and listens for the FML started and stopped events on
        // the Forge bus.
        Map<String, Object> report = candidate(LegacyEngineService::planServerConfig, classes);
        assertEquals(ServerConfigContract.inspect(nodes(classes)).toTree(),
                report.get("reopenedServerConfigContract"));
        // The FML server events were renamed to the Forge 47 ones.
        assertTrue(contracts(report).containsAll(List.of("lifecycle.server-config-registration.v1",
                "lifecycle.server-event-phase.v1")));
    }

    @Test
    void lifecycleSuiteCandidateReopensTheSourceProof() throws Exception {
        Map<String, byte[]> classes = suite(false);
        Map<String, Object> report = candidate(LegacyEngineService::planLifecycleSuite, classes);
        assertEquals(LifecycleSuiteContract.inspect(nodes(classes)).toTree(),
                report.get("reopenedLifecycleSuiteContract"));
        // The 2 comes from the ICONST_2 that suite(false) passes to commands as the permission
        // level.
        assertEquals(2, path(report, "reopenedLifecycleSuiteContract", "commands", "permission"));
        assertTrue(contracts(report).contains("lifecycle.config-event-owned-filter.v1"));
    }

    @Test
    void lifecycleConversionPublishesTheTargetClosure() throws Exception {
        // Unlike the planners, convert writes out.jar into dir, which the ZipFile below opens.
        Map<String, byte[]> entries = program(lifecycle(false));
        EngineOutcome<ConversionResult> outcome = LogicMappingFixture.run(dir, LegacyEngineService::convert, entries,
                profile(LIFECYCLE), ConversionProfile.LIFECYCLE_PRESERVING_V1);
        // The outcome's error is the failure message, so an unexpected status shows its cause.
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status(), String.valueOf(outcome.error()));
        Map<String, Object> report = outcome.value().orElseThrow().report();
        // Source and target closures land under their own keys of the one report.
        assertEquals("SOURCE_FORGE36_CLOSURE", path(report, "sourceMetadata", "status"));
        // The target declares raltelor_runtime beside forge and minecraft, in exactly this order.
        assertEquals(List.of("forge", "minecraft", "raltelor_runtime"),
                path(report, "targetMetadata", "dependencies"));
        assertEquals("PASSED_SCOPED", path(report, "targetLinkage", "status"));
        try (ZipFile jar = new ZipFile(dir.resolve("out.jar").toFile())) {
            // The published mods.toml must match, byte for byte, the rewrite of the source file
            // for mod id stone and version 1.0.0.
            assertArrayEquals(LifecycleMetadata.rewrite(entries.get("META-INF/mods.toml"), "stone", "1.0.0"),
                    jar.getInputStream(jar.getEntry("META-INF/mods.toml")).readAllBytes());
            Manifest manifest = new Manifest(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")));
            // The profile name is recorded as a main attribute of the output manifest.
            assertEquals("lifecycle-preserving-v1", manifest.getMainAttributes().getValue("RalteLor-Profile"));
        }
    }

    @Test
    void jobsRefuseProgramsOffTheirShapeAndMetadataOutsideTheSourceClosure() throws Exception {
        // One instruction off each family's shape: LOW appends 3, loads count by 2, a COMMON
        // registration where SERVER belongs, permission level 0, and the late work counting by 2.
        assertRefused(LegacyEngineService::planEventPriority, program(events(true)),
                "EVENT_PRIORITY_UNSUPPORTED: Effect mismatch");
        assertRefused(LegacyEngineService::planClientConfig, program(clientConfig(true)),
                "CLIENT_CONFIG_UNSUPPORTED: Effect mismatch");
        assertRefused(LegacyEngineService::planServerConfig, program(serverConfig(true)),
                "SERVER_CONFIG_UNSUPPORTED: Effect mismatch");
        assertRefused(LegacyEngineService::planLifecycleSuite, program(suite(true)),
                "LIFECYCLE_SUITE_UNSUPPORTED: Non-public permission level");
        // convert rejects its off program at the shape stage, so its reason differs from the
        // planners' effect mismatch.
        assertRefused(LegacyEngineService::convert, program(lifecycle(true)),
                "LIFECYCLE_PROFILE_SHAPE: Unexpected lifecycle opcode");
        // No refused job may leave an output jar behind.
        assertFalse(Files.exists(dir.resolve("out.jar")));

        // A 1.20.1 minecraft range is outside the Forge 36 source closure the candidate builder checks.
        Map<String, byte[]> entries = program(suite(false));
        // Only the minecraft version range changes; the rest of the entries stay the valid suite
        // program.
        entries.put("META-INF/mods.toml", new String(entries.get("META-INF/mods.toml"), StandardCharsets.UTF_8)
                .replace("[1.16.5,1.17)", "[1.20.1,1.21)").getBytes(StandardCharsets.UTF_8));
        assertRefused(LegacyEngineService::planLifecycleSuite, entries,
                "LIFECYCLE_METADATA: Only BOTH-side platform dependencies admitting the source baseline: minecraft");
        // A table without the permission check leaves the command's Minecraft member unmapped.
        assertRefused(LegacyEngineService::planLifecycleSuite, program(suite(false)),
                "LOGIC_MAPPING_DATA_REQUIRED: Missing exact official method: "
                        + "net/minecraft/commands/CommandSourceStack.hasPermission",
                LIFECYCLE.replaceAll(".*hasPermission.*\\n", ""));
    }

    // ----------------------------------------------------------------- engine

    /** Runs a planner on the program and returns the report of its validated private candidate. */
    private Map<String, Object> candidate(BiFunction<LegacyEngineService, ConversionRequest,
            EngineJob<CompositionCandidate>> job, Map<String, byte[]> classes) throws Exception {
        // program turns the class map into jar entries; profile writes its data into a fresh
        // directory inside dir.
        EngineOutcome<CompositionCandidate> outcome = LogicMappingFixture.run(dir, job, program(classes), profile(LIFECYCLE),
                ConversionProfile.LIFECYCLE_PRESERVING_V1);
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status(), String.valueOf(outcome.error()));
        CompositionCandidate candidate = outcome.value().orElseThrow();
        // A COMPLETED status is not enough on its own: the candidate must also report itself
        // validated and carry the same digest as its own report.
        assertTrue(candidate.validated());
        assertEquals(candidate.candidateSha256().orElseThrow(), path(candidate.report(), "candidate", "sha256"));
        // Planners produce only a private candidate, so no out.jar may exist afterwards.
        assertFalse(Files.exists(dir.resolve("out.jar")));
        return candidate.report();
    }

    private <T> void assertRefused(BiFunction<LegacyEngineService, ConversionRequest, EngineJob<T>> job,
            Map<String, byte[]> entries, String reason, String... tables) throws Exception {
        // When no tables are given, LIFECYCLE is used. Tables passed in replace it rather than add
        // to it, and profile always puts BASE first.
        LogicMappingFixture.assertBlocked(LogicMappingFixture.run(dir, job, entries, profile(
                tables.length == 0 ? new String[] {LIFECYCLE} : tables), ConversionProfile.LIFECYCLE_PRESERVING_V1), reason);
    }

    /** A mapping profile of BASE and the given tables. */
    private Path profile(String... tables) throws Exception {
        // all[0] is BASE and the given tables follow in order; for profile(LIFECYCLE) that is
        // {BASE, LIFECYCLE}.
        String[] all = new String[tables.length + 1];
        all[0] = LogicMappingFixture.BASE;
        System.arraycopy(tables, 0, all, 1, tables.length);
        // createTempDirectory picks a unique name under dir, so several profiles in one test never
        // overwrite each other.
        return LogicMappingFixture.write(Files.createTempDirectory(dir, "data"), all);
    }

    private static Map<String, ClassNode> nodes(Map<String, byte[]> classes) {
        // Keys stay the internal class names, sorted, in the form the contract inspectors receive
        // them.
        Map<String, ClassNode> nodes = new TreeMap<>();
        classes.forEach((name, bytes) -> {
            ClassNode node = new ClassNode();
            // Flags of 0 keep the debug attributes and frames exactly as the writer produced them.
            new ClassReader(bytes).accept(node, 0);
            nodes.put(name, node);
        });
        return nodes;
    }

    private static Object path(Map<String, Object> tree, String... keys) {
        Object value = tree;
        // Each key descends one map level; path(report, "targetLinkage", "status") returns the
        // status map's value. A missing intermediate key gives null and the next step throws
        // NullPointerException, while a non-map value throws ClassCastException.
        for (String key : keys) value = ((Map<?, ?>) value).get(key);
        return value;
    }

    /** The contract names of the compiled mapping rules. */
    private static List<Object> contracts(Map<String, Object> report) {
        // Maps each rule to its contract value in the order of the report's rules list; a rule
        // without one contributes null, which toList keeps.
        return ((List<?>) report.get("rules")).stream().<Object>map(rule -> ((Map<?, ?>) rule).get("contract")).toList();
    }

    // ----------------------------------------------------------------- programs (1.16.5 names)

    /** The mod's jar entries: mods.toml, manifest, pack and a lang file around the given classes. */
    static Map<String, byte[]> program(Map<String, byte[]> classes) {
        // source receives the entry class's name and bytes and supplies the surrounding entries.
        // Every class, the entry included, is then put under its name with .class appended; the
        // entry overwrites itself with the same bytes.
        Map<String, byte[]> entries = CompositionContractsTest.source(ENTRY + ".class", classes.get(ENTRY));
        classes.forEach((name, bytes) -> entries.put(name + ".class", bytes));
        return entries;
    }

    /** Entry, item, cancelable event and flow: HIGH cancels, LOW (receiving cancelled) appends 2 (off: 3). */
    static Map<String, byte[]> events(boolean off) {
        // The constructor leaves the mod event bus on the stack for setupListener, which consumes
        // it, and FLOW.install then registers the HIGH and LOW listeners. During common setup, the
        // queued work is FLOW.work, which posts one PulseEvent.
        ClassWriter entry = entry();
        // The visitor returned by attached is continued here and closed with end(ctor, RETURN).
        MethodVisitor ctor = attached(entry);
        ctor.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()L" + BUS + ";", false);
        setupListener(ctor, ENTRY, "setup");
        ctor.visitMethodInsn(INVOKESTATIC, FLOW, "install", "()V", false);
        end(ctor, RETURN);
        queued(entry, "setup", SETUP, FLOW, "work", null);
        // Map.of gives an immutable map, which program and nodes only read.
        return Map.of(ENTRY, entry.toByteArray(), ITEM, item(), EVENT, event(), FLOW, flow(off));
    }

    /** The client-guarded hooks register a CLIENT config and read it once in queued setup (off: loads += 2). */
    static Map<String, byte[]> clientConfig(boolean off) {
        ClassWriter entry = entry();
        MethodVisitor ctor = attached(entry);
        Label skip = new Label();
        String dist = "net/minecraftforge/api/distmarker/Dist";
        // Compares FMLEnvironment.dist with Dist.CLIENT by reference. On any other side, IF_ACMPNE
        // jumps over HOOKS.install, so the client config and its listener are set up only on the
        // client.
        ctor.visitFieldInsn(GETSTATIC, "net/minecraftforge/fml/loading/FMLEnvironment", "dist", "L" + dist + ";");
        ctor.visitFieldInsn(GETSTATIC, dist, "CLIENT", "L" + dist + ";");
        ctor.visitJumpInsn(IF_ACMPNE, skip);
        ctor.visitMethodInsn(INVOKESTATIC, HOOKS, "install", "()V", false);
        ctor.visitLabel(skip);
        end(ctor, RETURN);

        // Hooks state: enabled is a boolean, factor and loads are ints, and all are plain private
        // static (access 0).
        ClassWriter hooks = hooks(0, "enabled", "factor", "loads");
        MethodVisitor install = hooks.visitMethod(ACC_PUBLIC | ACC_STATIC, "install", "()V", null, null);
        // The CLIENT scope is what matches this program to the client-config planner; it is
        // registered before the setup listener is added.
        registerConfig(install, "CLIENT");
        install.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        install.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()L" + BUS + ";", false);
        // NORMAL priority, not receiving cancelled events, for FMLClientSetupEvent on the mod bus.
        install.visitFieldInsn(GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";");
        install.visitInsn(ICONST_0);
        install.visitLdcInsn(Type.getObjectType(CLIENT_SETUP));
        consumer(install, CLIENT_SETUP, HOOKS, "setup");
        install.visitMethodInsn(INVOKEINTERFACE, BUS, "addListener", ADD, true);
        end(install, RETURN);
        // No counter is given, so setup only enqueues HOOKS.read.
        queued(hooks, "setup", CLIENT_SETUP, HOOKS, "read", null);
        MethodVisitor read = hooks.visitMethod(ACC_PRIVATE | ACC_STATIC, "read", "()V", null, null);
        snapshot(read);
        // In the off variant, loads grows by 2 per read instead of 1; this single instruction is
        // what the planner must reject.
        count(read, HOOKS, "loads", off ? ICONST_2 : ICONST_1);
        end(read, RETURN);
        return Map.of(ENTRY, entry.toByteArray(), ITEM, item(), CONFIG, config(), HOOKS, hooks.toByteArray());
    }

    /** Unguarded hooks register a SERVER (off: COMMON) config, snapshot it on start and clear it on stop. */
    static Map<String, byte[]> serverConfig(boolean off) {
        ClassWriter entry = entry();
        MethodVisitor ctor = attached(entry);
        // Unguarded: unlike clientConfig, the hooks install on every side.
        ctor.visitMethodInsn(INVOKESTATIC, HOOKS, "install", "()V", false);
        end(ctor, RETURN);

        String started = "net/minecraftforge/fml/event/server/FMLServerStartedEvent";
        String stopped = "net/minecraftforge/fml/event/server/FMLServerStoppedEvent";
        ClassWriter hooks = hooks(0, "enabled", "factor", "active", "starts", "stops");
        MethodVisitor install = hooks.visitMethod(ACC_PUBLIC | ACC_STATIC, "install", "()V", null, null);
        // The off variant registers under COMMON instead of SERVER, which is the mismatch the
        // refusal test expects.
        registerConfig(install, off ? "COMMON" : "SERVER");
        // Both listeners go to MinecraftForge.EVENT_BUS rather than the mod bus, with NORMAL
        // priority and no cancelled events. The handlers are named started and stopped.
        for (String[] listener : new String[][] {{started, "started"}, {stopped, "stopped"}}) {
            install.visitFieldInsn(GETSTATIC, FORGE, "EVENT_BUS", "L" + BUS + ";");
            install.visitFieldInsn(GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";");
            install.visitInsn(ICONST_0);
            install.visitLdcInsn(Type.getObjectType(listener[0]));
            consumer(install, listener[0], HOOKS, listener[1]);
            install.visitMethodInsn(INVOKEINTERFACE, BUS, "addListener", ADD, true);
        }
        end(install, RETURN);
        MethodVisitor start = hooks.visitMethod(ACC_PRIVATE | ACC_STATIC, "started", "(L" + started + ";)V", null, null);
        // started copies the config into enabled and factor, sets active to true and counts one
        // start.
        snapshot(start);
        start.visitInsn(ICONST_1);
        start.visitFieldInsn(PUTSTATIC, HOOKS, "active", "Z");
        count(start, HOOKS, "starts", ICONST_1);
        end(start, RETURN);
        MethodVisitor stop = hooks.visitMethod(ACC_PRIVATE | ACC_STATIC, "stopped", "(L" + stopped + ";)V", null, null);
        // stopped sets active, enabled and factor to false, false and 0 before counting one stop.
        for (String[] field : new String[][] {{"active", "Z"}, {"enabled", "Z"}, {"factor", "I"}}) {
            stop.visitInsn(ICONST_0);
            stop.visitFieldInsn(PUTSTATIC, HOOKS, field[0], field[1]);
        }
        count(stop, HOOKS, "stops", ICONST_1);
        end(stop, RETURN);
        return Map.of(ENTRY, entry.toByteArray(), ITEM, item(), CONFIG, config(), HOOKS, hooks.toByteArray());
    }

    /**
     * The integrated suite: common config with Loading/Reloading observations, a late registry read
     * that posts the owned event, HIGH/LOW listeners and a FORGE-bus command tree (off: permission 0).
     */
    static Map<String, byte[]> suite(boolean off) {
        ClassWriter entry = entry();
        // charm holds the registered item once late has run; the getter below returns it.
        entry.visitField(ACC_PRIVATE | ACC_STATIC, "charm", "L" + ITEM_116 + ";", null, null).visitEnd();
        MethodVisitor ctor = attached(entry);
        // Here the COMMON config is registered by the entry constructor itself, before any
        // listener.
        registerConfig(ctor, "COMMON");
        ctor.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()L" + BUS + ";", false);
        setupListener(ctor, ENTRY, "setup");
        // FLOW installs the priority listeners and HOOKS the config observers, both after
        // setupListener has consumed the bus.
        ctor.visitMethodInsn(INVOKESTATIC, FLOW, "install", "()V", false);
        ctor.visitMethodInsn(INVOKESTATIC, HOOKS, "install", "()V", false);
        end(ctor, RETURN);
        // The queued setup work calls late, which reads CHARM and then calls FLOW.work, so the
        // cancelable event is posted after the registry read.
        queued(entry, "setup", SETUP, ENTRY, "late", null);
        MethodVisitor late = lateRead(entry);
        late.visitMethodInsn(INVOKESTATIC, FLOW, "work", "()V", false);
        end(late, RETURN);
        getter(entry, ENTRY, "charm", "L" + ITEM_116 + ";");

        // ACC_VOLATILE is added to every hooks field in the suite; the other programs pass 0.
        ClassWriter hooks = hooks(ACC_VOLATILE, "enabled", "factor", "loads", "reloads");
        MethodVisitor install = hooks.visitMethod(ACC_PUBLIC | ACC_STATIC, "install", "()V", null, null);
        // One listener and one handler per config phase: Loading calls loaded and Reloading calls
        // reloaded, both on the mod bus.
        for (String[] phase : new String[][] {{"Loading", "loaded"}, {"Reloading", "reloaded"}}) {
            String event = MODCONFIG + "$" + phase[0];
            install.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
            install.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()L" + BUS + ";", false);
            install.visitFieldInsn(GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";");
            install.visitInsn(ICONST_0);
            install.visitLdcInsn(Type.getObjectType(event));
            consumer(install, event, HOOKS, phase[1]);
            install.visitMethodInsn(INVOKEINTERFACE, BUS, "addListener", ADD, true);

            // Only the owned COMMON spec's events refresh the observations and count the phase.
            MethodVisitor m = hooks.visitMethod(ACC_PRIVATE | ACC_STATIC, phase[1], "(L" + event + ";)V", null, null);
            Label skip = new Label(), read = new Label();
            // Both tests compare references. If the spec does not match, the code jumps to skip
            // and returns. If it matches and the type is COMMON, it jumps to read. A matching spec
            // of any other type falls through into skip's RETURN.
            m.visitVarInsn(ALOAD, 0);
            m.visitMethodInsn(INVOKEVIRTUAL, event, "getConfig", "()L" + MODCONFIG + ";", false);
            m.visitMethodInsn(INVOKEVIRTUAL, MODCONFIG, "getSpec", "()L" + SPEC + ";", false);
            m.visitFieldInsn(GETSTATIC, CONFIG, "SPEC", "L" + SPEC + ";");
            m.visitJumpInsn(IF_ACMPNE, skip);
            m.visitVarInsn(ALOAD, 0);
            m.visitMethodInsn(INVOKEVIRTUAL, event, "getConfig", "()L" + MODCONFIG + ";", false);
            m.visitMethodInsn(INVOKEVIRTUAL, MODCONFIG, "getType", "()L" + TYPE + ";", false);
            m.visitFieldInsn(GETSTATIC, TYPE, "COMMON", "L" + TYPE + ";");
            m.visitJumpInsn(IF_ACMPEQ, read);
            m.visitLabel(skip);
            m.visitInsn(RETURN);
            m.visitLabel(read);
            snapshot(m);
            // phase[0] selects the counter: Loading increments loads and Reloading increments
            // reloads.
            count(m, HOOKS, phase[0].equals("Loading") ? "loads" : "reloads", ICONST_1);
            end(m, RETURN);
        }
        // ASM's ClassWriter lets the handler methods be written while install is still open, so
        // install is ended only after both phases have added their registrations.
        end(install, RETURN);
        // commands(true, ...) adds the flag branch; in the off variant ICONST_0 sets permission
        // level 0.
        return Map.of(ENTRY, entry.toByteArray(), ITEM, item(), EVENT, event(), FLOW, flow(false),
                CONFIG, config(), HOOKS, hooks.toByteArray(), COMMANDS, commands(true, off ? ICONST_0 : ICONST_2));
    }

    /**
     * The lifecycle-preserving language: the entry registers a COMMON config and a common-setup
     * listener whose queued work reads the late item and the config; a FORGE-bus subscriber adds
     * one permission-guarded integer command (off: the work counts by 2).
     */
    static Map<String, byte[]> lifecycle(boolean off) {
        ClassWriter entry = entry();
        entry.visitField(ACC_PRIVATE | ACC_STATIC, "charm", "L" + ITEM_116 + ";", null, null).visitEnd();
        // Entry-owned state: setups and works are counters, and enabled and factor hold the config
        // copy that late writes.
        for (String[] field : new String[][] {{"setups", "I"}, {"works", "I"}, {"enabled", "Z"}, {"factor", "I"}}) {
            entry.visitField(ACC_PRIVATE | ACC_STATIC, field[0], field[1], null, null).visitEnd();
        }
        MethodVisitor ctor = attached(entry);
        registerConfig(ctor, "COMMON");
        ctor.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()L" + BUS + ";", false);
        // The single-argument addListener pushes only the consumer, with no priority, flag or
        // class literal, unlike setupListener.
        consumer(ctor, SETUP, ENTRY, "setup");
        ctor.visitMethodInsn(INVOKEINTERFACE, BUS, "addListener", "(Ljava/util/function/Consumer;)V", true);
        end(ctor, RETURN);
        // Passing setups makes queued increment ENTRY.setups before it enqueues late.
        queued(entry, "setup", SETUP, ENTRY, "late", "setups");
        MethodVisitor late = lateRead(entry);
        // The config values go straight into ENTRY fields through the StoneConfig getters rather
        // than through snapshot, which writes HOOKS fields.
        late.visitMethodInsn(INVOKESTATIC, CONFIG, "enabled", "()Z", false);
        late.visitFieldInsn(PUTSTATIC, ENTRY, "enabled", "Z");
        late.visitMethodInsn(INVOKESTATIC, CONFIG, "factor", "()I", false);
        late.visitFieldInsn(PUTSTATIC, ENTRY, "factor", "I");
        // In the off variant works grows by 2, which convert rejects as LIFECYCLE_PROFILE_SHAPE.
        count(late, ENTRY, "works", off ? ICONST_2 : ICONST_1);
        end(late, RETURN);
        getter(entry, ENTRY, "works", "I");
        // This program has no EVENT, FLOW or HOOKS class, and its command tree has only the scale
        // branch, with permission 2.
        return Map.of(ENTRY, entry.toByteArray(), ITEM, item(), CONFIG, config(), COMMANDS, commands(false, ICONST_2));
    }

    // ----------------------------------------------------------------- shared roles

    /** private static void late() { charm = (Item) CHARM.get(); ... } continued by the caller. */
    private static MethodVisitor lateRead(ClassWriter entry) {
        // Returned open, so callers append their own instructions and the RETURN.
        MethodVisitor m = entry.visitMethod(ACC_PRIVATE | ACC_STATIC, "late", "()V", null, null);
        m.visitFieldInsn(GETSTATIC, ENTRY, "CHARM", "L" + RO + ";");
        // This descriptor types RegistryObject.get as IForgeRegistryEntry, so a CHECKCAST to Item
        // comes before the store into charm.
        m.visitMethodInsn(INVOKEVIRTUAL, RO, "get", "()Lnet/minecraftforge/registries/IForgeRegistryEntry;", false);
        m.visitTypeInsn(CHECKCAST, ITEM_116);
        m.visitFieldInsn(PUTSTATIC, ENTRY, "charm", "L" + ITEM_116 + ";");
        return m;
    }

    /**
     * @EventBusSubscriber(modid = "stone", bus = FORGE): "/stone scale <n>" (factor * n when
     * enabled) behind permission level (an ICONST opcode), and in the suite "/stone flag <bool>".
     */
    private static byte[] commands(boolean suite, int level) {
        ClassWriter w = open(COMMANDS, "java/lang/Object");
        // Runtime-visible @EventBusSubscriber with modid stone and bus FORGE; register is reached
        // through its @SubscribeEvent annotation, with no explicit addListener.
        var subscriber = w.visitAnnotation("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;", true);
        subscriber.visit("modid", "stone");
        subscriber.visitEnum("bus", "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus;", "FORGE");
        subscriber.visitEnd();
        objectConstructor(w);
        // calls, executions and result are each a private static int with a public getter of the
        // same name.
        for (String field : new String[] {"calls", "executions", "result"}) {
            w.visitField(ACC_PRIVATE | ACC_STATIC, field, "I", null, null).visitEnd();
            getter(w, COMMANDS, field, "I");
        }
        String literal = "(Ljava/lang/String;)L" + LIT + ";";
        String argument = "(Ljava/lang/String;L" + BRIGADIER + "arguments/ArgumentType;)L" + REQ + ";";
        String command = "(L" + CC + ";)I";
        MethodVisitor register = w.visitMethod(ACC_PUBLIC | ACC_STATIC, "register",
                "(Lnet/minecraftforge/event/RegisterCommandsEvent;)V", null, null);
        register.visitAnnotation("Lnet/minecraftforge/eventbus/api/SubscribeEvent;", true).visitEnd();
        // register counts its own call before it builds anything.
        count(register, COMMANDS, "calls", ICONST_1);
        register.visitVarInsn(ALOAD, 0);
        register.visitMethodInsn(INVOKEVIRTUAL, "net/minecraftforge/event/RegisterCommandsEvent", "getDispatcher",
                "()L" + BRIGADIER + "CommandDispatcher;", false);
        register.visitLdcInsn("stone");
        // func_197057_a is the 1.16.5 name LIFECYCLE gives Commands.literal; func_197056_a below
        // is its name for Commands.argument.
        register.visitMethodInsn(INVOKESTATIC, COMMANDS_116, "func_197057_a", literal, false);
        // A Predicate whose erased test type is (Object)Z and whose instantiated type is
        // (CommandSource)Z, calling permitted. requires returns the ArgumentBuilder type, hence
        // the CHECKCAST back to LiteralArgumentBuilder.
        register.visitInvokeDynamicInsn("test", "()Ljava/util/function/Predicate;", META, Type.getType("(Ljava/lang/Object;)Z"),
                new Handle(H_INVOKESTATIC, COMMANDS, "permitted", "(L" + SOURCE_116 + ";)Z", false),
                Type.getType("(L" + SOURCE_116 + ";)Z"));
        register.visitMethodInsn(INVOKEVIRTUAL, LIT, "requires", "(Ljava/util/function/Predicate;)L" + ARG + ";", false);
        register.visitTypeInsn(CHECKCAST, LIT);
        // The suite builds a scale branch and a flag branch, the other program only scale; each
        // pair holds the literal and its argument name.
        String[][] branches = suite ? new String[][] {{"scale", "n"}, {"flag", "on"}} : new String[][] {{"scale", "n"}};
        for (String[] branch : branches) {
            register.visitLdcInsn(branch[0]);
            register.visitMethodInsn(INVOKESTATIC, COMMANDS_116, "func_197057_a", literal, false);
            register.visitLdcInsn(branch[1]);
            if (branch[0].equals("scale")) {
                // integer(0, 100) limits the scale argument to 0 through 100.
                register.visitInsn(ICONST_0);
                register.visitIntInsn(BIPUSH, 100);
                register.visitMethodInsn(INVOKESTATIC, BRIGADIER + "arguments/IntegerArgumentType", "integer",
                        "(II)L" + BRIGADIER + "arguments/IntegerArgumentType;", false);
            } else {
                register.visitMethodInsn(INVOKESTATIC, BRIGADIER + "arguments/BoolArgumentType", "bool",
                        "()L" + BRIGADIER + "arguments/BoolArgumentType;", false);
            }
            // The stack now holds the root literal, the branch literal and the argument builder.
            register.visitMethodInsn(INVOKESTATIC, COMMANDS_116, "func_197056_a", argument, false);
            register.visitInvokeDynamicInsn("run", "()L" + BRIGADIER + "Command;", META, Type.getType(command),
                    new Handle(H_INVOKESTATIC, COMMANDS, branch[0], command, false), Type.getType(command));
            register.visitMethodInsn(INVOKEVIRTUAL, REQ, "executes", "(L" + BRIGADIER + "Command;)L" + ARG + ";", false);
            // The first then attaches the argument, which already carries its executes, to the
            // branch literal. The second attaches that branch to the root, and the CHECKCAST
            // restores the root's literal type for the next branch or the final register call.
            register.visitMethodInsn(INVOKEVIRTUAL, LIT, "then", "(L" + ARG + ";)L" + ARG + ";", false);
            register.visitMethodInsn(INVOKEVIRTUAL, LIT, "then", "(L" + ARG + ";)L" + ARG + ";", false);
            register.visitTypeInsn(CHECKCAST, LIT);

            // Each execution counts itself and stores and returns its result.
            MethodVisitor execution = w.visitMethod(ACC_PRIVATE | ACC_STATIC, branch[0], command, null, null);
            // Local 1 holds the parsed argument. For scale, a false StoneConfig.enabled() jumps to
            // zero; otherwise the code pushes factor times n, so with the defaults (enabled true,
            // factor 3) n=5 gives 15. For flag, the code pushes 1 when the argument is on and
            // jumps to zero for 0 when it is off. Every path meets at store.
            Label zero = new Label(), store = new Label();
            execution.visitVarInsn(ALOAD, 0);
            execution.visitLdcInsn(branch[1]);
            if (branch[0].equals("scale")) {
                execution.visitMethodInsn(INVOKESTATIC, BRIGADIER + "arguments/IntegerArgumentType", "getInteger",
                        "(L" + CC + ";Ljava/lang/String;)I", false);
            } else {
                execution.visitMethodInsn(INVOKESTATIC, BRIGADIER + "arguments/BoolArgumentType", "getBool",
                        "(L" + CC + ";Ljava/lang/String;)Z", false);
            }
            execution.visitVarInsn(ISTORE, 1);
            count(execution, COMMANDS, "executions", ICONST_1);
            if (branch[0].equals("scale")) {
                execution.visitMethodInsn(INVOKESTATIC, CONFIG, "enabled", "()Z", false);
                execution.visitJumpInsn(IFEQ, zero);
                execution.visitMethodInsn(INVOKESTATIC, CONFIG, "factor", "()I", false);
                execution.visitVarInsn(ILOAD, 1);
                execution.visitInsn(IMUL);
            } else {
                execution.visitVarInsn(ILOAD, 1);
                execution.visitJumpInsn(IFEQ, zero);
                execution.visitInsn(ICONST_1);
            }
            execution.visitJumpInsn(GOTO, store);
            execution.visitLabel(zero);
            execution.visitInsn(ICONST_0);
            execution.visitLabel(store);
            // Storing result and then loading it back makes the returned value and the recorded
            // value the same.
            execution.visitFieldInsn(PUTSTATIC, COMMANDS, "result", "I");
            execution.visitFieldInsn(GETSTATIC, COMMANDS, "result", "I");
            end(execution, IRETURN);
        }
        // dispatcher.register consumes the dispatcher and the finished root, and POP discards the
        // LiteralCommandNode it returns.
        register.visitMethodInsn(INVOKEVIRTUAL, BRIGADIER + "CommandDispatcher", "register",
                "(L" + LIT + ";)L" + BRIGADIER + "tree/LiteralCommandNode;", false);
        register.visitInsn(POP);
        end(register, RETURN);
        // level is an opcode, so ICONST_2 pushes 2 and ICONST_0 pushes 0 as the argument.
        // func_197034_c is the 1.16.5 name LIFECYCLE gives CommandSourceStack.hasPermission, the
        // row the refusal test removes.
        MethodVisitor permitted = w.visitMethod(ACC_PRIVATE | ACC_STATIC, "permitted", "(L" + SOURCE_116 + ";)Z", null, null);
        permitted.visitVarInsn(ALOAD, 0);
        permitted.visitInsn(level);
        permitted.visitMethodInsn(INVOKEVIRTUAL, SOURCE_116, "func_197034_c", "(I)Z", false);
        end(permitted, IRETURN);
        return w.toByteArray();
    }

    /** @Mod("stone") entry: identity, item register and one Charm registration in 10 instructions. */
    private static ClassWriter entry() {
        ClassWriter w = open(ENTRY, "java/lang/Object");
        w.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", "stone");
        // MODID has a ConstantValue of stone, matching the @Mod value and the subscriber's modid.
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "MODID", "Ljava/lang/String;", null, "stone").visitEnd();
        // Called with the Charm class, the name charm and the field CHARM, the field that lateRead
        // later reads.
        CompositionContractsTest.registerItem(w, false, ITEM, "charm", "CHARM");
        return w;
    }

    /** NORMAL, not cancelled, FMLCommonSetupEvent.class, owner::name, addListener (bus on the stack). */
    private static void setupListener(MethodVisitor m, String owner, String name) {
        // Expects the bus already on the stack and pushes addListener's other three arguments plus
        // the consumer, so the caller must have pushed exactly one bus.
        m.visitFieldInsn(GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";");
        m.visitInsn(ICONST_0);
        m.visitLdcInsn(Type.getObjectType(SETUP));
        consumer(m, SETUP, owner, name);
        m.visitMethodInsn(INVOKEINTERFACE, BUS, "addListener", ADD, true);
    }

    /** private static void name(event) { [counter++;] event.enqueueWork(workOwner::work); } */
    private static void queued(ClassWriter w, String name, String event, String workOwner, String work, String counter) {
        MethodVisitor m = w.visitMethod(ACC_PRIVATE | ACC_STATIC, name, "(L" + event + ";)V", null, null);
        // When a counter is given, it is always a field of ENTRY, whichever class w writes.
        if (counter != null) count(m, ENTRY, counter, ICONST_1);
        m.visitVarInsn(ALOAD, 0);
        // A Runnable for workOwner.work, built like the consumers, with both the erased and the
        // instantiated type ()V.
        m.visitInvokeDynamicInsn("run", "()Ljava/lang/Runnable;", META, Type.getType("()V"),
                new Handle(H_INVOKESTATIC, workOwner, work, "()V", false), Type.getType("()V"));
        m.visitMethodInsn(INVOKEVIRTUAL, event, "enqueueWork",
                "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;", false);
        // The CompletableFuture from enqueueWork is discarded, so the listener returns without
        // waiting for the work.
        m.visitInsn(POP);
        end(m, RETURN);
    }

    /** public final class Charm extends Item { Charm() { super(new Properties().stacksTo(16)); } } */
    private static byte[] item() {
        ClassWriter w = open(ITEM, ITEM_116);
        // stackConstructor receives the stack size as an instruction, here BIPUSH 16.
        stackConstructor(w, false, ACC_PUBLIC, "()V", ITEM_116, m -> m.visitIntInsn(BIPUSH, 16));
        return w.toByteArray();
    }

    /** @Cancelable public final class PulseEvent extends Event with only its constructor. */
    private static byte[] event() {
        ClassWriter w = open(EVENT, "net/minecraftforge/eventbus/api/Event");
        // Runtime-visible @Cancelable with no members.
        w.visitAnnotation("Lnet/minecraftforge/eventbus/api/Cancelable;", true).visitEnd();
        MethodVisitor m = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        m.visitVarInsn(ALOAD, 0);
        m.visitMethodInsn(INVOKESPECIAL, "net/minecraftforge/eventbus/api/Event", "<init>", "()V", false);
        end(m, RETURN);
        return w.toByteArray();
    }

    /** HIGH: trace = trace*10+1 and cancel; LOW (receiving cancelled): trace*10+2; work posts one event. */
    private static byte[] flow(boolean off) {
        ClassWriter w = open(FLOW, "java/lang/Object");
        w.visitField(ACC_PRIVATE | ACC_STATIC, "trace", "I", null, null).visitEnd();
        w.visitField(ACC_PRIVATE | ACC_STATIC, "cancelled", "Z", null, null).visitEnd();
        objectConstructor(w);
        MethodVisitor install = w.visitMethod(ACC_PUBLIC | ACC_STATIC, "install", "()V", null, null);
        // HIGH is added with receiveCancelled false and LOW with true, so LOW still runs after
        // HIGH cancels. Each handler is named after its lowercased priority.
        for (String priority : new String[] {"HIGH", "LOW"}) {
            install.visitFieldInsn(GETSTATIC, FORGE, "EVENT_BUS", "L" + BUS + ";");
            install.visitFieldInsn(GETSTATIC, PRIORITY, priority, "L" + PRIORITY + ";");
            install.visitInsn(priority.equals("LOW") ? ICONST_1 : ICONST_0);
            install.visitLdcInsn(Type.getObjectType(EVENT));
            consumer(install, EVENT, FLOW, priority.toLowerCase());
            install.visitMethodInsn(INVOKEINTERFACE, BUS, "addListener", ADD, true);
        }
        end(install, RETURN);
        for (String handler : new String[] {"high", "low"}) {
            MethodVisitor m = w.visitMethod(ACC_PRIVATE | ACC_STATIC, handler, "(L" + EVENT + ";)V", null, null);
            // trace = trace*10 + digit, where high adds 1 and low adds 2 (3 when off). Starting
            // from 0, HIGH gives 1 and LOW then gives 12, or 13 off.
            m.visitFieldInsn(GETSTATIC, FLOW, "trace", "I");
            m.visitIntInsn(BIPUSH, 10);
            m.visitInsn(IMUL);
            m.visitInsn(handler.equals("high") ? ICONST_1 : off ? ICONST_3 : ICONST_2);
            m.visitInsn(IADD);
            m.visitFieldInsn(PUTSTATIC, FLOW, "trace", "I");
            if (handler.equals("high")) {
                // Only high cancels the event, which arrives in local 0.
                m.visitVarInsn(ALOAD, 0);
                m.visitInsn(ICONST_1);
                m.visitMethodInsn(INVOKEVIRTUAL, "net/minecraftforge/eventbus/api/Event", "setCanceled", "(Z)V", false);
            }
            end(m, RETURN);
        }
        MethodVisitor work = w.visitMethod(ACC_PUBLIC | ACC_STATIC, "work", "()V", null, null);
        work.visitFieldInsn(GETSTATIC, FORGE, "EVENT_BUS", "L" + BUS + ";");
        work.visitTypeInsn(NEW, EVENT);
        work.visitInsn(DUP);
        work.visitMethodInsn(INVOKESPECIAL, EVENT, "<init>", "()V", false);
        work.visitMethodInsn(INVOKEINTERFACE, BUS, "post", "(Lnet/minecraftforge/eventbus/api/Event;)Z", true);
        // The boolean that post returns is kept in cancelled, and a getter below exposes it.
        work.visitFieldInsn(PUTSTATIC, FLOW, "cancelled", "Z");
        end(work, RETURN);
        getter(w, FLOW, "trace", "I");
        getter(w, FLOW, "cancelled", "Z");
        return w.toByteArray();
    }

    /**
     * public final class StoneConfig: a COMMON-shaped spec with a boolean "enabled" (true) and an
     * int "factor" (3 in 1..10), read through two direct getters.
     */
    private static byte[] config() {
        ClassWriter w = open(CONFIG, "java/lang/Object");
        String bool = SPEC + "$BooleanValue", integer = SPEC + "$IntValue", builder = SPEC + "$Builder";
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "SPEC", "L" + SPEC + ";", null, null).visitEnd();
        w.visitField(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, "ENABLED", "L" + bool + ";", null, null).visitEnd();
        w.visitField(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, "FACTOR", "L" + integer + ";", null, null).visitEnd();
        objectConstructor(w);
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitTypeInsn(NEW, builder);
        init.visitInsn(DUP);
        init.visitMethodInsn(INVOKESPECIAL, builder, "<init>", "()V", false);
        // The builder stays in local 0 of <clinit>, so both define calls and build use the same
        // instance.
        init.visitVarInsn(ASTORE, 0);
        init.visitVarInsn(ALOAD, 0);
        init.visitLdcInsn("enabled");
        init.visitInsn(ICONST_1);
        init.visitMethodInsn(INVOKEVIRTUAL, builder, "define", "(Ljava/lang/String;Z)L" + bool + ";", false);
        init.visitFieldInsn(PUTSTATIC, CONFIG, "ENABLED", "L" + bool + ";");
        init.visitVarInsn(ALOAD, 0);
        init.visitLdcInsn("factor");
        // defineInRange arguments in order: name factor, default 3, minimum 1, maximum 10; the
        // client-config test expects exactly these values.
        init.visitInsn(ICONST_3);
        init.visitInsn(ICONST_1);
        init.visitIntInsn(BIPUSH, 10);
        init.visitMethodInsn(INVOKEVIRTUAL, builder, "defineInRange", "(Ljava/lang/String;III)L" + integer + ";", false);
        init.visitFieldInsn(PUTSTATIC, CONFIG, "FACTOR", "L" + integer + ";");
        init.visitVarInsn(ALOAD, 0);
        // build runs after both definitions, and its result becomes SPEC, which registerConfig and
        // the Loading/Reloading filters compare against.
        init.visitMethodInsn(INVOKEVIRTUAL, builder, "build", "()L" + SPEC + ";", false);
        init.visitFieldInsn(PUTSTATIC, CONFIG, "SPEC", "L" + SPEC + ";");
        end(init, RETURN);
        // enabled() unboxes ENABLED through Boolean.booleanValue and factor() unboxes FACTOR
        // through Integer.intValue. ConfigValue.get is declared to return Object, hence the
        // CHECKCAST.
        for (String[] value : new String[][] {{"enabled", "ENABLED", bool, "java/lang/Boolean", "booleanValue", "Z"},
                {"factor", "FACTOR", integer, "java/lang/Integer", "intValue", "I"}}) {
            MethodVisitor m = w.visitMethod(ACC_PUBLIC | ACC_STATIC, value[0], "()" + value[5], null, null);
            m.visitFieldInsn(GETSTATIC, CONFIG, value[1], "L" + value[2] + ";");
            m.visitMethodInsn(INVOKEVIRTUAL, value[2], "get", "()Ljava/lang/Object;", false);
            m.visitTypeInsn(CHECKCAST, value[3]);
            m.visitMethodInsn(INVOKEVIRTUAL, value[3], value[4], "()" + value[5], false);
            end(m, IRETURN);
        }
        return w.toByteArray();
    }

    /** Hooks class with private static state fields ("enabled" boolean, others int) and their getters. */
    private static ClassWriter hooks(int access, String... fields) {
        ClassWriter w = open(HOOKS, "java/lang/Object");
        objectConstructor(w);
        for (String field : fields) {
            // Only enabled and active become booleans; any other name becomes an int.
            String desc = Set.of("enabled", "active").contains(field) ? "Z" : "I";
            // access is added to private static, for example ACC_VOLATILE in the suite.
            w.visitField(ACC_PRIVATE | ACC_STATIC | access, field, desc, null, null).visitEnd();
            getter(w, HOOKS, field, desc);
        }
        return w;
    }

    /** ModLoadingContext.get().registerConfig(scope, StoneConfig.SPEC) in 1.16.5 form. */
    private static void registerConfig(MethodVisitor m, String scope) {
        m.visitMethodInsn(INVOKESTATIC, LOADING, "get", "()L" + LOADING + ";", false);
        // scope names a ModConfig$Type constant: CLIENT, SERVER or COMMON, as the programs pass
        // it.
        m.visitFieldInsn(GETSTATIC, TYPE, scope, "L" + TYPE + ";");
        m.visitFieldInsn(GETSTATIC, CONFIG, "SPEC", "L" + SPEC + ";");
        // The descriptor takes ForgeConfigSpec, the registerConfig form LIFECYCLE lists only on
        // the source side; the target side has the IConfigSpec overload.
        m.visitMethodInsn(INVOKEVIRTUAL, LOADING, "registerConfig", "(L" + TYPE + ";L" + SPEC + ";)V", false);
    }

    /** enabled = StoneConfig.enabled(); factor = StoneConfig.factor(); on the hooks. */
    private static void snapshot(MethodVisitor m) {
        // Writes HOOKS fields, so every caller is a method on the hooks class.
        m.visitMethodInsn(INVOKESTATIC, CONFIG, "enabled", "()Z", false);
        m.visitFieldInsn(PUTSTATIC, HOOKS, "enabled", "Z");
        m.visitMethodInsn(INVOKESTATIC, CONFIG, "factor", "()I", false);
        m.visitFieldInsn(PUTSTATIC, HOOKS, "factor", "I");
    }

    /** field += step, with step an ICONST opcode. */
    private static void count(MethodVisitor m, String owner, String field, int step) {
        m.visitFieldInsn(GETSTATIC, owner, field, "I");
        // step is pushed as an opcode: ICONST_1 adds 1 and ICONST_2 adds 2.
        m.visitInsn(step);
        m.visitInsn(IADD);
        m.visitFieldInsn(PUTSTATIC, owner, field, "I");
    }

    // ----------------------------------------------------------------- bytecode helpers

    private static void consumer(MethodVisitor m, String event, String owner, String name) {
        // Builds a Consumer for owner.name through the META bootstrap, with erased accept type
        // (Object)V, a static handle and instantiated type (event)V. Every handler this points at
        // is declared with the matching (event)V descriptor.
        m.visitInvokeDynamicInsn("accept", "()Ljava/util/function/Consumer;", META, Type.getType("(Ljava/lang/Object;)V"),
                new Handle(H_INVOKESTATIC, owner, name, "(L" + event + ";)V", false), Type.getType("(L" + event + ";)V"));
    }

    private static void objectConstructor(ClassWriter w) {
        // Private no-argument constructor that only calls Object's constructor.
        MethodVisitor m = w.visitMethod(ACC_PRIVATE, "<init>", "()V", null, null);
        m.visitVarInsn(ALOAD, 0);
        m.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        end(m, RETURN);
    }

    /** public static T field() { return field; } named after the field. */
    private static void getter(ClassWriter w, String owner, String field, String desc) {
        MethodVisitor m = w.visitMethod(ACC_PUBLIC | ACC_STATIC, field, "()" + desc, null, null);
        m.visitFieldInsn(GETSTATIC, owner, field, desc);
        // getOpcode picks the matching return: IRETURN for Z and I, and ARETURN for an object
        // descriptor such as charm's Item.
        end(m, Type.getType(desc).getOpcode(IRETURN));
    }

    private static ClassWriter open(String name, String parent) {
        // Overriding getCommonSuperClass stops COMPUTE_FRAMES from loading the referenced classes
        // when it merges reference types at branch targets; every such merge resolves to Object.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return "java/lang/Object";
            }
        };
        // Every class from open is public final, uses the Java 8 class file version and has no
        // interfaces.
        w.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, name, null, parent, null);
        return w;
    }
}
