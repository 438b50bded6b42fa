/*
 * Builds a complete mapping profile on disk from one or more text tables for the engine's logic
 * jobs, plus helpers that run a job against it and check the outcome. write parses every table
 * into per-side class declarations and member rows. It gives each mapped class and member a
 * generated short name per side, then writes official mapping text, TSRG files and stub API jars
 * for the legacy and target sides. run writes a mod's entries as a jar, hands it with the profile
 * to a fresh LegacyEngineService and blocks until the job finishes. completed and assertBlocked
 * then check the two outcome shapes callers expect.
 */
package dev.raltelor.converter.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.mapping.source.MappingProfileFixture;
import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;
import dev.raltelor.converter.service.MappingData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Remapper;

/**
 * A full mapping profile written from one table, so that the logic jobs find every API symbol a
 * family's program links against. Lines (official names; "-" leaves a side out):
 * <pre>
 * class  ACCESS SIDE OFFICIAL LEGACY_NAME SUPER [INTERFACE...]   a Minecraft class (SIDE legacy|target|both)
 * forge  ACCESS SIDE NAME SUPER [INTERFACE...]                    a loader class, kept out of the mappings
 * method ACCESS OWNER NAME DESCRIPTOR LEGACY_SRG TARGET_SRG
 * field  ACCESS OWNER NAME DESCRIPTOR LEGACY_SRG TARGET_SRG
 * </pre>
 * ACCESS joins public, protected, private, static, final, abstract, interface, enum, annotation
 * and default (an interface method with a body) with '+'. A later class line for the same name and
 * side replaces the earlier one, so one side may give a class another ancestry. A member's side is left out by "-" in its column; loader members name any other value
 * there. Obfuscated names are made up per version; only their agreement matters.
 */
public final class LogicMappingFixture {
    /**
     * Index 0 of every per-side list in write and api is the legacy side and index 1 the target
     * side; the same strings are the side words of class lines and the directory names written.
     */
    private static final List<String> SIDES = List.of("legacy", "target");

    /** What every logic profile compiles: the item, its properties and the registration path. */
    public static final String BASE = """
            class public both net/minecraft/world/item/Item net/minecraft/item/Item java/lang/Object
            class public both net/minecraft/world/item/Item$Properties net/minecraft/item/Item$Properties java/lang/Object
            class public+final both net/minecraft/world/item/ItemStack net/minecraft/item/ItemStack java/lang/Object
            method public net/minecraft/world/item/Item <init> (Lnet/minecraft/world/item/Item$Properties;)V <init> <init>
            method public net/minecraft/world/item/Item$Properties <init> ()V <init> <init>
            method public net/minecraft/world/item/Item$Properties stacksTo (I)Lnet/minecraft/world/item/Item$Properties; func_200917_a m_41487_
            method public net/minecraft/world/item/Item isFoil (Lnet/minecraft/world/item/ItemStack;)Z func_77636_d m_5812_
            method public net/minecraft/world/item/ItemStack getCount ()I func_190916_E m_41613_
            forge public+interface legacy net/minecraftforge/registries/IForgeRegistryEntry java/lang/Object
            forge public+interface both net/minecraftforge/registries/IForgeRegistry java/lang/Object
            forge public both net/minecraftforge/registries/ForgeRegistries java/lang/Object
            field public+static+final net/minecraftforge/registries/ForgeRegistries ITEMS Lnet/minecraftforge/registries/IForgeRegistry; x x
            forge public both net/minecraftforge/registries/DeferredRegister java/lang/Object
            method public+static net/minecraftforge/registries/DeferredRegister create (Lnet/minecraftforge/registries/IForgeRegistry;Ljava/lang/String;)Lnet/minecraftforge/registries/DeferredRegister; x x
            method public net/minecraftforge/registries/DeferredRegister register (Ljava/lang/String;Ljava/util/function/Supplier;)Lnet/minecraftforge/fml/RegistryObject; x -
            method public net/minecraftforge/registries/DeferredRegister register (Ljava/lang/String;Ljava/util/function/Supplier;)Lnet/minecraftforge/registries/RegistryObject; - x
            method public net/minecraftforge/registries/DeferredRegister register (Lnet/minecraftforge/eventbus/api/IEventBus;)V x x
            forge public+final legacy net/minecraftforge/fml/RegistryObject java/lang/Object
            method public net/minecraftforge/fml/RegistryObject get ()Lnet/minecraftforge/registries/IForgeRegistryEntry; x -
            forge public+final target net/minecraftforge/registries/RegistryObject java/lang/Object
            method public net/minecraftforge/registries/RegistryObject get ()Ljava/lang/Object; - x
            forge public both net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext java/lang/Object
            method public+static net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext get ()Lnet/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext; x x
            method public net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext getModEventBus ()Lnet/minecraftforge/eventbus/api/IEventBus; x x
            forge public+interface both net/minecraftforge/eventbus/api/IEventBus java/lang/Object
            forge public+annotation both net/minecraftforge/fml/common/Mod java/lang/Object java/lang/annotation/Annotation
            method public+abstract net/minecraftforge/fml/common/Mod value ()Ljava/lang/String; x x
            """;

    private LogicMappingFixture() {
    }

    /**
     * Tables are read in order, so a class line in a later table replaces BASE's line for the same
     * name and side; the result is whatever MappingProfileFixture.properties gives for dir once
     * every file below exists.
     */
    public static Path write(Path dir, String... tables) throws IOException {
        // Per side, official class name to its declaration; re-putting a key in a LinkedHashMap
        // keeps the first line's position, so the generated c<n> names follow first appearance.
        List<Map<String, Declared>> types = List.of(new LinkedHashMap<>(), new LinkedHashMap<>());
        List<String[]> members = new ArrayList<>();
        for (String table : tables) {
            // Each table is stripped before splitting, so text-block indentation and the trailing
            // newline add no empty row at either end; blank lines in between fall to the isBlank
            // check below.
            for (String line : table.strip().split("\n")) {
                String[] cells = line.strip().split("\\s+");
                if (cells[0].equals("class") || cells[0].equals("forge")) {
                    Declared type = new Declared(cells);
                    for (int side = 0; side < 2; side++) {
                        // A both line goes into both maps, a one-side line only into its own.
                        if (type.sides.contains(SIDES.get(side))) types.get(side).put(type.name, type);
                    }
                } else if (!line.isBlank()) {
                    // Member rows are kept whole and matched to their owner later, so a member may
                    // come before its class line.
                    members.add(cells);
                }
            }
        }
        // Official to legacy class names, filled only on the legacy pass and used only to rename
        // the legacy API jar.
        Map<String, String> legacyNames = new LinkedHashMap<>();
        // Per side, official class name to its generated name c0, c1, ... in declaration order;
        // only class lines get one, so loader types keep their own names in every renamed
        // descriptor.
        List<Map<String, String>> obfNames = List.of(new LinkedHashMap<>(), new LinkedHashMap<>());
        List<StringBuilder> official = List.of(new StringBuilder(), new StringBuilder());
        // The target TSRG starts with the tsrg2 header naming its obf and srg columns, while the
        // legacy one has no header.
        List<StringBuilder> srg = List.of(new StringBuilder(), new StringBuilder("tsrg2 obf srg\n"));
        // One counter across both sides and every member, so each generated member name is
        // distinct; the same member gets a different m<n> on each side, which holds because names
        // only need to agree within a side.
        int id = 0;
        for (int side = 0; side < 2; side++) {
            // Every class of a side is named before any member row is written, because member
            // descriptors are renamed through this map and may name a class declared later.
            for (Declared type : types.get(side).values()) {
                // Loader types have no legacy name and are left out of both mapping formats.
                if (type.legacy == null) continue;
                if (side == 0) legacyNames.put(type.name, type.legacy);
                obfNames.get(side).put(type.name, "c" + obfNames.get(side).size());
            }
            for (Declared type : types.get(side).values()) {
                if (type.legacy == null) continue;
                Map<String, String> names = obfNames.get(side);
                // With BASE, the first class on either side gives the header line
                // "net.minecraft.world.item.Item -> c0:".
                official.get(side).append(type.name.replace('/', '.')).append(" -> ").append(names.get(type.name)).append(":\n");
                // The srg column holds the legacy class name on the legacy side and the official
                // name on the target side.
                srg.get(side).append(names.get(type.name)).append(' ')
                        .append(side == 0 ? type.legacy : type.name).append('\n');
                for (String[] m : members) {
                    // Only rows owned by this class whose column for this side is not "-".
                    if (!m[2].equals(type.name) || m[5 + side].equals("-")) continue;
                    boolean method = m[0].equals("method");
                    // Constructors keep their name in every namespace.
                    String obf = m[3].equals("<init>") ? m[3] : "m" + id++;
                    // Methods are written as "return name(args)" and fields as "type name", both
                    // with dotted official type names.
                    official.get(side).append("    ").append(method ? proguard(m[3], m[4]) : java(Type.getType(m[4])) + " " + m[3])
                            .append(" -> ").append(obf).append('\n');
                    // Constructors appear in the official text but get no TSRG row, since their
                    // name is the same in every namespace.
                    if (obf.equals(m[3])) continue;
                    // Method rows carry the descriptor rewritten to generated class names, so
                    // (Lnet/minecraft/world/item/ItemStack;)Z becomes (Lc2;)Z with BASE, where
                    // ItemStack is the third class; field rows carry no descriptor.
                    srg.get(side).append('\t').append(obf).append(method ? " " + rename(m[4], names) : "")
                            .append(' ').append(m[5 + side]).append('\n');
                }
            }
        }
        Files.createDirectories(dir.resolve("legacy"));
        Files.createDirectories(dir.resolve("target"));
        for (int side = 0; side < 2; side++) {
            // Client and server mapping files get identical text.
            Files.writeString(dir.resolve(SIDES.get(side) + "/client_mappings.txt"), official.get(side));
            Files.writeString(dir.resolve(SIDES.get(side) + "/server_mappings.txt"), official.get(side));
        }
        // The target TSRG is written as a plain file, while the legacy one is packed into a zip as
        // config/joined.tsrg.
        Files.writeString(dir.resolve("target/joined.tsrg"), srg.get(1));
        LegacyModJars.write(dir.resolve("legacy/mcp_config.zip"),
                Map.of("config/joined.tsrg", srg.get(0).toString().getBytes(StandardCharsets.UTF_8)));
        // The legacy API declares classes under their legacy names; the target API keeps official
        // names, so it gets an empty rename map.
        Files.write(dir.resolve("legacy/api.jar"), api(types.get(0), members, legacyNames, 0));
        Files.write(dir.resolve("target/api.jar"), api(types.get(1), members, Map.of(), 1));
        return MappingProfileFixture.properties(dir);
    }

    /** The 1.16.5 "stone" mod at a version, whose item calls Item.Properties.stacksTo as BASE maps it. */
    public static Map<String, byte[]> stackedItemMod(String version) {
        // Builds the same program the tests use and adds a manifest whose lines end in CRLF with a
        // closing blank line, as the JAR manifest format expects, so two calls with different
        // versions differ only in that entry.
        Map<String, byte[]> mod = OwnedLogicJobsTest.program(OwnedLogicJobsTest.item(OwnedLogicJobsTest.size(16)));
        mod.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nImplementation-Version: " + version + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        return mod;
    }

    /** Runs the job on the entries, written as a jar under dir, with the profile; the job writes dir/out.jar. */
    static <T> EngineOutcome<T> run(Path dir, BiFunction<LegacyEngineService, ConversionRequest, EngineJob<T>> job,
            Map<String, byte[]> entries, Path profile, ConversionProfile conversion) throws Exception {
        // The input is a fresh temp jar on each call, but the output path is always dir/out.jar,
        // so every run in one dir uses the same output path.
        Path input = LegacyModJars.write(Files.createTempFile(dir, "mod", ".jar"), entries);
        // join blocks until the job finishes, so the engine is closed only after the outcome
        // exists; a failed future surfaces from join as a CompletionException.
        try (LegacyEngineService engine = new LegacyEngineService()) {
            return job.apply(engine, new ConversionRequest(input, dir.resolve("out.jar"), MappingData.profile(profile),
                    Optional.empty(), conversion)).completion().toCompletableFuture().join();
        }
    }

    /** The plan completed with a validated private candidate, which is returned. */
    static CompositionCandidate completed(EngineOutcome<CompositionCandidate> outcome) {
        // The supplier renders the outcome's error only when the status check fails.
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status(), () -> String.valueOf(outcome.error()));
        CompositionCandidate candidate = outcome.value().orElseThrow();
        assertTrue(candidate.validated());
        assertTrue(candidate.candidateSha256().isPresent());
        assertEquals("PRIVATE_CANDIDATE_VALIDATED", candidate.report().get("status"));
        return candidate;
    }

    /** The job was blocked, its reason (the first diagnostic) starting with the given one. */
    static void assertBlocked(EngineOutcome<?> outcome, String reason) {
        assertEquals(EngineOutcome.Status.BLOCKED, outcome.status());
        // Only the first diagnostic is checked, and only as a prefix, so the message may carry
        // more detail after the reason.
        String message = outcome.error().orElseThrow().message();
        assertTrue(message.startsWith(reason), message);
    }

    /** Development declarations: legacy classes by their 1.16.5 names, members by official names. */
    private static byte[] api(Map<String, Declared> types, List<String[]> members, Map<String, String> names, int side)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Declared type : types.values()) {
                // The stub classes have no method bodies, so a ClassWriter with no computing flags
                // is enough.
                ClassWriter writer = new ClassWriter(0);
                // Superclass and interfaces are renamed too, so a legacy class extending another
                // mapped class points at its legacy name.
                writer.visit(V17, type.access, rename(type.name, names), null, rename(type.superName, names),
                        type.interfaces.stream().map(value -> rename(value, names)).toArray(String[]::new));
                for (String[] m : members) {
                    if (!m[2].equals(type.name) || m[5 + side].equals("-")) continue;
                    // A non-static method in an interface type becomes abstract unless its row
                    // says default; the interface type itself already has ACC_ABSTRACT from
                    // access().
                    int access = access(m[1]) | (m[0].equals("method") && (type.access & ACC_INTERFACE) != 0
                            && (access(m[1]) & ACC_STATIC) == 0 && !m[1].contains("default") ? ACC_ABSTRACT : 0);
                    // Member names stay official on both sides; only descriptors are renamed.
                    if (m[0].equals("method")) writer.visitMethod(access, m[3], rename(m[4], names), null, null).visitEnd();
                    else writer.visitField(access, m[3], rename(m[4], names), null, null).visitEnd();
                }
                writer.visitEnd();
                // The entry path follows the renamed internal name, so legacy classes sit under
                // their legacy package paths.
                zip.putNextEntry(new ZipEntry(rename(type.name, names) + ".class"));
                zip.write(writer.toByteArray());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Rewrites a class name, type descriptor or method descriptor through names and leaves
     * unlisted names as they are; with legacy names, (Lnet/minecraft/world/item/Item$Properties;)V
     * becomes (Lnet/minecraft/item/Item$Properties;)V.
     */
    private static String rename(String value, Map<String, String> names) {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                return names.getOrDefault(name, name);
            }
        };
        return value.startsWith("(") ? remapper.mapMethodDesc(value)
                : value.startsWith("L") || value.startsWith("[") ? remapper.mapDesc(value) : remapper.map(value);
    }

    /**
     * For isFoil with (Lnet/minecraft/world/item/ItemStack;)Z this gives "boolean
     * isFoil(net.minecraft.world.item.ItemStack)"; a method without arguments gets empty
     * parentheses.
     */
    private static String proguard(String name, String descriptor) {
        List<String> arguments = new ArrayList<>();
        for (Type argument : Type.getArgumentTypes(descriptor)) arguments.add(java(argument));
        return java(Type.getReturnType(descriptor)) + " " + name + "(" + String.join(",", arguments) + ")";
    }

    private static String java(Type type) {
        // getClassName gives Java source spelling: int or void for primitives, dotted names
        // keeping '$' for nested classes, and a trailing [] for arrays.
        return type.getClassName();
    }

    /**
     * An unknown word throws IllegalArgumentException; a bad class line fails write before any
     * file exists, a bad member line only while the API jars are built.
     */
    private static int access(String words) {
        int access = 0;
        for (String word : words.split("\\+")) {
            access |= switch (word) {
                case "public" -> ACC_PUBLIC;
                // default sets no flag; api reads the word itself to keep such interface methods
                // non-abstract.
                case "default" -> 0;
                case "protected" -> ACC_PROTECTED;
                case "private" -> ACC_PRIVATE;
                case "static" -> ACC_STATIC;
                case "final" -> ACC_FINAL;
                case "abstract" -> ACC_ABSTRACT;
                // interface and annotation add the flags the class file format requires alongside
                // them.
                case "interface" -> ACC_INTERFACE | ACC_ABSTRACT;
                case "enum" -> ACC_ENUM;
                case "annotation" -> ACC_ANNOTATION | ACC_INTERFACE | ACC_ABSTRACT;
                default -> throw new IllegalArgumentException(word);
            };
        }
        return access;
    }

    /**
     * One parsed class or forge line; legacy is null exactly for forge lines, which is how write
     * tells loader types apart.
     */
    private static final class Declared {
        final String name, legacy, superName;
        final int access;
        final List<String> sides, interfaces;

        Declared(String[] cells) {
            // ACC_SUPER is set on every non-interface type.
            access = access(cells[1]) | ((access(cells[1]) & ACC_INTERFACE) == 0 ? ACC_SUPER : 0);
            // next is the superclass column: 5 on class lines, after the legacy name, and 4 on
            // forge lines; the interfaces are every cell after it, possibly none.
            int next = cells[0].equals("class") ? 5 : 4;
            name = cells[3];
            legacy = next == 5 ? cells[4] : null;
            // both shares the SIDES list itself; any other word becomes a one-element list, so a
            // word other than legacy or target puts the type in neither map.
            sides = cells[2].equals("both") ? SIDES : List.of(cells[2]);
            superName = cells[next];
            interfaces = List.of(cells).subList(next + 1, cells.length);
        }
    }
}
