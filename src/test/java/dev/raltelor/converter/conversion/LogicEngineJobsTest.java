package dev.raltelor.converter.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.mapping.source.MappingProfileFixture;
import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.IronSwordInspection;
import dev.raltelor.converter.service.IronSwordInspectionRequest;
import dev.raltelor.converter.service.LegacyEngineService;
import dev.raltelor.converter.service.MappingData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/** Iron-sword inspection and logic-preserving jobs as the engine runs them. */
class LogicEngineJobsTest {
    private static final String ENTRY = "com/example/blade/BladeMod";
    private static final String DR = "net/minecraftforge/registries/DeferredRegister";
    private static final String RO = "net/minecraftforge/fml/RegistryObject";
    private static final String CTX = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    @TempDir Path dir;

    @Test
    void ironSwordIsRecognizedButNeverAdmitted() throws Exception {
        MappingData data = MappingData.profile(MappingProfileFixture.write(dir.resolve("data")));
        Path sword = LegacyModJars.write(dir.resolve("blade.jar"), blade("IRON"));
        Path golden = LegacyModJars.write(dir.resolve("golden.jar"), blade("GOLD"));
        try (LegacyEngineService engine = new LegacyEngineService()) {
            EngineOutcome<IronSwordInspection> outcome = engine.inspectIronSword(
                    new IronSwordInspectionRequest(sword, sha(sword), data)).completion().toCompletableFuture().join();
            assertEquals(EngineOutcome.Status.BLOCKED, outcome.status());
            IronSwordInspection inspection = outcome.value().orElseThrow();
            assertTrue(inspection.constructorRecognized());
            assertEquals(new IronSwordInspection.Identity("blade", "1.0.0", "iron_blade"),
                    inspection.identity().orElseThrow());
            assertEquals("ASM_AND_BASIC_VERIFIER_PASSED", inspection.checks().get("sourceBytecode"));
            // The small data set lacks the sword's source API, so linkage is the first blocker.
            assertEquals("SWORD_CONTRACT_REJECTED", outcome.error().orElseThrow().code());
            assertTrue(outcome.error().orElseThrow().message().contains("Source linkage root absent"));

            IronSwordInspection other = engine.inspectIronSword(new IronSwordInspectionRequest(golden, sha(golden), data))
                    .completion().toCompletableFuture().join().value().orElseThrow();
            assertFalse(other.constructorRecognized());
            assertTrue(other.blockers().get(0).message().startsWith("IRON_SWORD_UNSUPPORTED:"));
        }
    }

    @Test
    void logicPreservingJobsRefuseWithoutExactMappingsAndWriteNothing() throws Exception {
        MappingData data = MappingData.profile(MappingProfileFixture.write(dir.resolve("data")));
        Path input = LegacyModJars.write(dir.resolve("demo.jar"), LegacyModJars.simpleContent());
        Path output = dir.resolve("converted.jar");
        ConversionRequest request = new ConversionRequest(input, output, data, Optional.of(sha(input)),
                ConversionProfile.LOGIC_PRESERVING_V1);
        try (LegacyEngineService engine = new LegacyEngineService()) {
            var converted = engine.convert(request).completion().toCompletableFuture().join();
            assertEquals(EngineOutcome.Status.BLOCKED, converted.status());
            assertEquals("UNSUPPORTED", converted.error().orElseThrow().code());
            Map<String, Object> report = converted.value().orElseThrow().report();
            assertEquals(List.of(converted.error().orElseThrow().message()), report.get("diagnostics"));
            // Identity and the source closure were read before the mappings refused the program.
            assertEquals("SOURCE_FORGE36_CLOSURE", ((Map<?, ?>) report.get("sourceMetadata")).get("status"));
            assertFalse(Files.exists(output));

            EngineOutcome<CompositionCandidate> planned = engine.planPlainBlock(request)
                    .completion().toCompletableFuture().join();
            assertEquals(EngineOutcome.Status.BLOCKED, planned.status());
            CompositionCandidate candidate = planned.value().orElseThrow();
            assertEquals(sha(input), candidate.inputSha256());
            assertTrue(candidate.candidateSha256().isEmpty());
            assertTrue(candidate.report().containsKey("composition"));
            assertFalse(Files.exists(output));
        }
    }

    /** A 1.16.5 mod registering new SwordItem(ItemTier.tier, 3, -2.4F, new Item.Properties()). */
    private static Map<String, byte[]> blade(String tier) {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, ENTRY, null, "java/lang/Object", null);
        w.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", "blade");
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "MODID", "Ljava/lang/String;", null, "blade").visitEnd();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "ITEMS", "L" + DR + ";", null, null).visitEnd();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "BLADE", "L" + RO + ";", null, null).visitEnd();
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitFieldInsn(GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", "ITEMS",
                "Lnet/minecraftforge/registries/IForgeRegistry;");
        init.visitLdcInsn("blade");
        init.visitMethodInsn(INVOKESTATIC, DR, "create",
                "(Lnet/minecraftforge/registries/IForgeRegistry;Ljava/lang/String;)L" + DR + ";", false);
        init.visitFieldInsn(PUTSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        init.visitFieldInsn(GETSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        init.visitLdcInsn("iron_blade");
        init.visitInvokeDynamicInsn("get", "()Ljava/util/function/Supplier;", new Handle(H_INVOKESTATIC,
                "java/lang/invoke/LambdaMetafactory", "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;"
                + "Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
                + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false),
                Type.getType("()Ljava/lang/Object;"),
                new Handle(H_INVOKESTATIC, ENTRY, "lambda$static$0", "()Lnet/minecraft/item/Item;", false),
                Type.getType("()Lnet/minecraft/item/Item;"));
        init.visitMethodInsn(INVOKEVIRTUAL, DR, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + RO + ";", false);
        init.visitFieldInsn(PUTSTATIC, ENTRY, "BLADE", "L" + RO + ";");
        end(init, RETURN);
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        ctor.visitFieldInsn(GETSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        ctor.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()Lnet/minecraftforge/eventbus/api/IEventBus;", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, DR, "register", "(Lnet/minecraftforge/eventbus/api/IEventBus;)V", false);
        end(ctor, RETURN);
        MethodVisitor factory = w.visitMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "lambda$static$0",
                "()Lnet/minecraft/item/Item;", null, null);
        factory.visitTypeInsn(NEW, "net/minecraft/item/SwordItem");
        factory.visitInsn(DUP);
        factory.visitFieldInsn(GETSTATIC, "net/minecraft/item/ItemTier", tier, "Lnet/minecraft/item/ItemTier;");
        factory.visitInsn(ICONST_3);
        factory.visitLdcInsn(-2.4F);
        factory.visitTypeInsn(NEW, "net/minecraft/item/Item$Properties");
        factory.visitInsn(DUP);
        factory.visitMethodInsn(INVOKESPECIAL, "net/minecraft/item/Item$Properties", "<init>", "()V", false);
        factory.visitMethodInsn(INVOKESPECIAL, "net/minecraft/item/SwordItem", "<init>",
                "(Lnet/minecraft/item/IItemTier;IFLnet/minecraft/item/Item$Properties;)V", false);
        end(factory, ARETURN);

        Map<String, byte[]> entries = new TreeMap<>();
        entries.put(ENTRY + ".class", w.toByteArray());
        entries.put("META-INF/MANIFEST.MF", text("Manifest-Version: 1.0\r\nImplementation-Version: 1.0.0\r\n\r\n"));
        entries.put("META-INF/mods.toml", text("""
                modLoader="javafml"
                loaderVersion="[36,)"
                license="MIT"
                [[mods]]
                modId="blade"
                version="${file.jarVersion}"
                [[dependencies.blade]]
                modId="forge"
                mandatory=true
                versionRange="[36,)"
                ordering="NONE"
                side="BOTH"
                """));
        entries.put("pack.mcmeta", text("{\"pack\": {\"description\": \"blade\", \"pack_format\": 6}}"));
        entries.put("assets/blade/models/item/iron_blade.json", text("{\"parent\": \"minecraft:item/handheld\", "
                + "\"textures\": {\"layer0\": \"minecraft:item/iron_sword\"}}"));
        entries.put("assets/blade/lang/en_us.json", text("{\"item.blade.iron_blade\": \"Iron Blade\"}"));
        entries.put("assets/blade/lang/pt_br.json", text("{\"item.blade.iron_blade\": \"Lâmina de Ferro\"}"));
        entries.put("data/blade/recipes/iron_blade.json", text("{\"type\": \"minecraft:crafting_shapeless\", "
                + "\"ingredients\": [{\"item\": \"minecraft:iron_ingot\"}], "
                + "\"result\": {\"item\": \"blade:iron_blade\", \"count\": 1}}"));
        return entries;
    }

    private static void end(MethodVisitor m, int opcode) {
        m.visitInsn(opcode);
        m.visitMaxs(0, 0);
        m.visitEnd();
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha(Path path) throws Exception {
        return SimpleContentConverter.hash(Files.readAllBytes(path));
    }
}
