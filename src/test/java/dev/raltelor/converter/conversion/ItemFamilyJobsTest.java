/*
 * Checks that the engine's five item-family jobs complete on small legacy programs built in
 * memory, and that they refuse programs or API data that stray from each family's contract. Each
 * program is a map from internal class name to ClassNode, built by CompositionContractsTest or the
 * local durable builder. It is packed into a jar with recomputed frames and the source resources,
 * then run through LogicMappingFixture under LOGIC_PRESERVING_V1 against a profile written from
 * the declaration tables, optionally with the Guava baseline jars. A completed candidate must
 * carry the contract proof computed directly from the same program and a rule naming the family's
 * contract id. The refusal test changes one instruction or one table line per case and checks the
 * blocking reason.
 */
package dev.raltelor.converter.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.conversion.CompositionContractsTest.Kind;
import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** The item families' logic-preserving jobs, from 1.16.5 jars through the engine. */
class ItemFamilyJobsTest {
    /** The item, stack and Forge hook declarations the stack-damage families pin. */
    static final String STACKS = """
        class public legacy net/minecraft/world/item/Item net/minecraft/item/Item net/minecraftforge/registries/ForgeRegistryEntry net/minecraft/world/level/ItemLike net/minecraftforge/common/extensions/IForgeItem
        class public target net/minecraft/world/item/Item net/minecraft/item/Item java/lang/Object net/minecraft/world/flag/FeatureElement net/minecraft/world/level/ItemLike net/minecraftforge/common/extensions/IForgeItem
        class public+interface target net/minecraft/world/flag/FeatureElement - java/lang/Object
        class public+interface both net/minecraft/world/level/ItemLike net/minecraft/util/IItemProvider java/lang/Object
        class public+final both net/minecraft/world/item/ItemStack net/minecraft/item/ItemStack net/minecraftforge/common/capabilities/CapabilityProvider net/minecraftforge/common/extensions/IForgeItemStack
        forge public+interface both net/minecraftforge/common/extensions/IForgeItem java/lang/Object
        forge public+interface both net/minecraftforge/common/extensions/IForgeItemStack java/lang/Object
        forge public+abstract both net/minecraftforge/common/capabilities/CapabilityProvider java/lang/Object
        forge public+abstract legacy net/minecraftforge/registries/ForgeRegistryEntry java/lang/Object net/minecraftforge/registries/IForgeRegistryEntry
        method public net/minecraft/world/item/Item$Properties durability (I)Lnet/minecraft/world/item/Item$Properties; func_200918_c m_41503_
        method public net/minecraft/world/item/ItemStack getItem ()Lnet/minecraft/world/item/Item; func_77973_b m_41720_
        method public net/minecraft/world/item/ItemStack isDamaged ()Z func_77951_h m_41768_
        method public net/minecraft/world/item/ItemStack getDamageValue ()I func_77952_i m_41773_
        method public net/minecraft/world/item/ItemStack getMaxDamage ()I func_77958_k m_41776_
        method public net/minecraft/world/item/ItemStack setDamageValue (I)V func_196085_b m_41721_
        method public net/minecraft/world/item/ItemStack isDamageableItem ()Z func_77984_f m_41763_
        method public+final net/minecraft/world/item/Item getMaxDamage ()I func_77612_l m_41462_
        method public net/minecraft/world/item/Item canBeDepleted ()Z func_77645_m m_41465_
        method public+default net/minecraftforge/common/extensions/IForgeItem getDamage (Lnet/minecraft/world/item/ItemStack;)I x x
        method public+default net/minecraftforge/common/extensions/IForgeItem getMaxDamage (Lnet/minecraft/world/item/ItemStack;)I x x
        method public+default net/minecraftforge/common/extensions/IForgeItem isDamaged (Lnet/minecraft/world/item/ItemStack;)Z x x
        method public+default net/minecraftforge/common/extensions/IForgeItem setDamage (Lnet/minecraft/world/item/ItemStack;I)V x x
        method public+default net/minecraftforge/common/extensions/IForgeItem isDamageable (Lnet/minecraft/world/item/ItemStack;)Z x x
        method public+default net/minecraftforge/common/extensions/IForgeItem getItem ()Lnet/minecraft/world/item/Item; x -
        method private+default net/minecraftforge/common/extensions/IForgeItem self ()Lnet/minecraft/world/item/Item; - x
        """;
    /** The durable properties and the iron repair predicate. */
    static final String DURABLE = """
        class public both net/minecraft/world/item/Items net/minecraft/item/Items java/lang/Object
        field public+static+final net/minecraft/world/item/Items IRON_INGOT Lnet/minecraft/world/item/Item; field_151042_j f_42416_
        method public net/minecraft/world/item/Item isValidRepairItem (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z func_82789_a m_6832_
        """;
    /** The MAINHAND attribute map's slot, attributes, modifiers and the inherited UUIDs. */
    static final String ATTRIBUTES = """
        class public+final+enum both net/minecraft/world/entity/EquipmentSlot net/minecraft/inventory/EquipmentSlotType java/lang/Enum
        class public legacy net/minecraft/world/entity/ai/attributes/Attribute net/minecraft/entity/ai/attributes/Attribute net/minecraftforge/registries/ForgeRegistryEntry
        class public target net/minecraft/world/entity/ai/attributes/Attribute net/minecraft/entity/ai/attributes/Attribute java/lang/Object
        class public both net/minecraft/world/entity/ai/attributes/Attributes net/minecraft/entity/ai/attributes/Attributes java/lang/Object
        class public both net/minecraft/world/entity/ai/attributes/AttributeModifier net/minecraft/entity/ai/attributes/AttributeModifier java/lang/Object
        class public+final+enum both net/minecraft/world/entity/ai/attributes/AttributeModifier$Operation net/minecraft/entity/ai/attributes/AttributeModifier$Operation java/lang/Enum
        field public+static+final+enum net/minecraft/world/entity/EquipmentSlot MAINHAND Lnet/minecraft/world/entity/EquipmentSlot; MAINHAND MAINHAND
        field public+static+final+enum net/minecraft/world/entity/ai/attributes/AttributeModifier$Operation ADDITION Lnet/minecraft/world/entity/ai/attributes/AttributeModifier$Operation; ADDITION ADDITION
        field public+static+final net/minecraft/world/entity/ai/attributes/Attributes ATTACK_DAMAGE Lnet/minecraft/world/entity/ai/attributes/Attribute; field_233823_f_ f_22281_
        field public+static+final net/minecraft/world/entity/ai/attributes/Attributes ATTACK_SPEED Lnet/minecraft/world/entity/ai/attributes/Attribute; field_233825_h_ f_22283_
        field protected+static+final net/minecraft/world/item/Item BASE_ATTACK_DAMAGE_UUID Ljava/util/UUID; field_111210_e f_41374_
        field protected+static+final net/minecraft/world/item/Item BASE_ATTACK_SPEED_UUID Ljava/util/UUID; field_185050_h f_41375_
        method public net/minecraft/world/entity/ai/attributes/AttributeModifier <init> (Ljava/util/UUID;Ljava/lang/String;DLnet/minecraft/world/entity/ai/attributes/AttributeModifier$Operation;)V <init> <init>
        method public net/minecraft/world/item/Item getDefaultAttributeModifiers (Lnet/minecraft/world/entity/EquipmentSlot;)Lcom/google/common/collect/Multimap; func_111205_h m_7167_
        """;
    /** The use override's level, player, hand and result holder. */
    static final String USE = """
        class public+abstract legacy net/minecraft/world/level/Level net/minecraft/world/World net/minecraftforge/common/capabilities/CapabilityProvider net/minecraft/world/level/LevelAccessor java/lang/AutoCloseable net/minecraftforge/common/extensions/IForgeWorld
        class public+abstract target net/minecraft/world/level/Level net/minecraft/world/World net/minecraftforge/common/capabilities/CapabilityProvider net/minecraft/world/level/LevelAccessor java/lang/AutoCloseable net/minecraftforge/common/extensions/IForgeLevel
        class public+interface both net/minecraft/world/level/LevelAccessor net/minecraft/world/IWorld java/lang/Object
        class public+abstract both net/minecraft/world/entity/Entity net/minecraft/entity/Entity java/lang/Object
        class public+abstract legacy net/minecraft/world/entity/LivingEntity net/minecraft/entity/LivingEntity net/minecraft/world/entity/Entity
        class public+abstract target net/minecraft/world/entity/LivingEntity net/minecraft/entity/LivingEntity net/minecraft/world/entity/Entity net/minecraft/world/entity/Attackable net/minecraftforge/common/extensions/IForgeLivingEntity
        class public+interface target net/minecraft/world/entity/Attackable - java/lang/Object
        class public+abstract legacy net/minecraft/world/entity/player/Player net/minecraft/entity/player/PlayerEntity net/minecraft/world/entity/LivingEntity
        class public+abstract target net/minecraft/world/entity/player/Player net/minecraft/entity/player/PlayerEntity net/minecraft/world/entity/LivingEntity net/minecraftforge/common/extensions/IForgePlayer
        class public+final+enum both net/minecraft/world/InteractionHand net/minecraft/util/Hand java/lang/Enum
        class public both net/minecraft/world/InteractionResultHolder net/minecraft/util/ActionResult java/lang/Object
        forge public+interface legacy net/minecraftforge/common/extensions/IForgeWorld java/lang/Object
        forge public+interface target net/minecraftforge/common/extensions/IForgeLevel java/lang/Object
        forge public+interface target net/minecraftforge/common/extensions/IForgeLivingEntity java/lang/Object
        forge public+interface target net/minecraftforge/common/extensions/IForgePlayer java/lang/Object
        method public net/minecraft/world/item/Item use (Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResultHolder; func_77659_a m_7203_
        method public net/minecraft/world/entity/LivingEntity getItemInHand (Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/item/ItemStack; func_184586_b m_21120_
        field public+final net/minecraft/world/level/Level isClientSide Z field_72995_K f_46443_
        method public+static net/minecraft/world/InteractionResultHolder success (Ljava/lang/Object;)Lnet/minecraft/world/InteractionResultHolder; func_226248_a_ m_19090_
        method public+static net/minecraft/world/InteractionResultHolder consume (Ljava/lang/Object;)Lnet/minecraft/world/InteractionResultHolder; func_226249_b_ m_19096_
        method public+static net/minecraft/world/InteractionResultHolder pass (Ljava/lang/Object;)Lnet/minecraft/world/InteractionResultHolder; func_226250_c_ m_19098_
        """;
    /**
     * Every profile in these tests is written from these tables, with BASE first; index 1 must
     * stay STACKS, because the refusal test edits that element by position.
     */
    static final String[] TABLES = {LogicMappingFixture.BASE, STACKS, DURABLE, ATTRIBUTES, USE};
    /**
     * JUnit supplies a fresh directory for each test; data directories, profiles and engine runs
     * are all created under it, so runs in different tests cannot see each other's files.
     */
    @TempDir Path dir;

    @Test
    void itemAttributesJobCompletes() throws Exception {
        // The same class map feeds both the job and the direct inspection, so the report's
        // reopened proof is compared against a proof computed outside the engine.
        Map<String, ClassNode> legacy = CompositionContractsTest.items(false, Kind.ATTRIBUTES);
        // The arguments are the job, the program, the report key holding the reopened proof, the
        // expected proof tree and the contract id one rule must carry.
        completes(LegacyEngineService::planItemAttributes, legacy, "reopenedItemAttributeContract",
                ItemAttributeContract.inspect(legacy).toTree(), "item-attributes.mainhand-override.v1");
    }

    @Test
    void itemAttributeDurabilityJobCompletes() throws Exception {
        // The program is built by the same helper as the refusal test's durability case, so the
        // completing shape and the mutated one differ by a single load.
        Map<String, ClassNode> legacy = CompositionContractsTest.items(false, Kind.ATTRIBUTE_DURABILITY);
        completes(LegacyEngineService::planItemAttributeDurability, legacy, "reopenedItemAttributeDurabilityContract",
                ItemAttributeDurabilityContract.inspect(legacy).toTree(),
                "item-attribute-durability.iron-ingredient-virtual-override.v1");
    }

    @Test
    void ownedStackDamageJobCompletes() throws Exception {
        // This completing damage program is reused unchanged by the refusal test's member-contract
        // case; there, only the tables differ.
        Map<String, ClassNode> legacy = CompositionContractsTest.items(false, Kind.DAMAGE);
        completes(LegacyEngineService::planOwnedStackDamage, legacy, "reopenedOwnedStackDamageContract",
                OwnedStackDamageContract.inspect(legacy).toTree(), "owned-stack-damage.single-guarded-decrement.v1");
    }

    @Test
    void ownedStackRepairUseJobCompletes() throws Exception {
        // The repair-use program completes as built here; the refusal test changes only the result
        // call in its use override.
        Map<String, ClassNode> legacy = CompositionContractsTest.items(false, Kind.REPAIR_USE);
        completes(LegacyEngineService::planOwnedStackRepairUse, legacy, "reopenedOwnedStackRepairUseContract",
                OwnedStackRepairUseContract.inspect(legacy).toTree(), "owned-stack-repair-use.native-use-override.v1");
    }

    @Test
    void durableItemJobCompletes() throws Exception {
        // With IF_ACMPNE the predicate jumps to false when the second stack's item differs from
        // the iron ingot, so it is true only for the ingot; the refusal test builds the same
        // program with IF_ACMPEQ.
        Map<String, ClassNode> legacy = durable(IF_ACMPNE);
        completes(LegacyEngineService::planDurableItem, legacy, "reopenedDurableItemContract",
                DurableItemContract.inspect(legacy).toTree(), "durable.iron-ingredient-virtual-override.v1");
    }

    /**
     * Each contract, inspected by VerifiedLogicMappings before any rule is compiled, refuses a
     * program one instruction off its shape; the attribute and stack-damage checks also refuse
     * API data that lacks the Guava baseline or one pinned member.
     */
    @Test
    void familiesRefuseWhatTheirContractsDoNotName() throws Exception {
        // The full profile has every table and both Guava jars, so each refusal in the first group
        // comes from the program's shape and not from missing data.
        Path full = profile(true, TABLES);
        // Slot OFFHAND, a double decrement: the fixed variants of the direct contract tests.
        refused("ITEM_ATTRIBUTES_UNSUPPORTED: ", LegacyEngineService::planItemAttributes,
                CompositionContractsTest.items(false, Kind.OFFHAND), full);
        refused("OWNED_STACK_DAMAGE_UNSUPPORTED: ", LegacyEngineService::planOwnedStackDamage,
                CompositionContractsTest.items(false, Kind.DOUBLE_DAMAGE), full);
        // The repair predicate reads the first stack; the server answers success instead of consume.
        Map<String, ClassNode> durability = CompositionContractsTest.items(false, Kind.ATTRIBUTE_DURABILITY);
        ((VarInsnNode) insn(durability, "func_82789_a", insn -> insn.getOpcode() == ALOAD)).var = 1;
        refused("ITEM_ATTRIBUTE_DURABILITY_UNSUPPORTED: ", LegacyEngineService::planItemAttributeDurability,
                durability, full);
        Map<String, ClassNode> use = CompositionContractsTest.items(false, Kind.REPAIR_USE);
        ((MethodInsnNode) insn(use, "func_77659_a", insn -> insn instanceof MethodInsnNode call
                && call.name.equals("func_226249_b_"))).name = "func_226248_a_";
        refused("OWNED_STACK_REPAIR_USE_UNSUPPORTED: ", LegacyEngineService::planOwnedStackRepairUse, use, full);
        // The durable predicate inverted: it accepts everything but the iron ingot.
        refused("DURABLE_ITEM_UNSUPPORTED: ", LegacyEngineService::planDurableItem, durable(IF_ACMPEQ), full);

        // This attribute program is the one that completes above; only the Guava jars are left out
        // of the profile, so this refusal comes from the data alone.
        refused("ITEM_ATTRIBUTES_GUAVA_DATA_REQUIRED: ", LegacyEngineService::planItemAttributes,
                CompositionContractsTest.items(false, Kind.ATTRIBUTES), profile(false, TABLES));
        // An Item.getMaxDamage that owned code could override.
        String[] tables = TABLES.clone();
        // Dropping final from Item.getMaxDamage lets owned code override it; the expected reason
        // names the legacy owner, the mapped name func_77612_l and the descriptor ()I, exactly as
        // in the table row.
        tables[1] = tables[1].replace("public+final net/minecraft/world/item/Item getMaxDamage",
                "public net/minecraft/world/item/Item getMaxDamage");
        refused("OWNED_STACK_DAMAGE_MEMBER_CONTRACT_CHANGED: net/minecraft/item/Item.func_77612_l()I",
                LegacyEngineService::planOwnedStackDamage, CompositionContractsTest.items(false, Kind.DAMAGE),
                profile(true, tables));
    }

    /**
     * The job completes with a validated candidate whose reopened contract proof equals the proof
     * of the 1.16.5 program, and whose rules carry the family's contract.
     */
    private void completes(BiFunction<LegacyEngineService, ConversionRequest, EngineJob<CompositionCandidate>> job,
            Map<String, ClassNode> program, String reopened, Map<String, Object> proof, String contract)
            throws Exception {
        // The outcome is checked for COMPLETED first, so later failures read the candidate only
        // when the job succeeded.
        EngineOutcome<CompositionCandidate> outcome = LogicMappingFixture.run(dir, job, jar(program), profile(true, TABLES),
                ConversionProfile.LOGIC_PRESERVING_V1);
        // The message is a supplier, so the error is rendered only when the assertion fails, and
        // it shows why the job did not complete.
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status(), () -> String.valueOf(outcome.error()));
        CompositionCandidate candidate = outcome.value().orElseThrow();
        assertTrue(candidate.validated());
        // The candidate's own hash must equal the sha256 recorded in the report's candidate
        // section, which ties the report to the produced artifact.
        assertEquals(candidate.candidateSha256().orElseThrow(),
                ((Map<?, ?>) candidate.report().get("candidate")).get("sha256"));
        // This is Map equality, so the reopened proof must match the directly inspected proof
        // entry by entry, nested values included.
        assertEquals(proof, candidate.report().get(reopened));
        // Only one rule has to carry the contract id; the id doubles as the failure message, so a
        // failing case names the missing contract.
        assertTrue(((List<?>) candidate.report().get("rules")).stream()
                .anyMatch(rule -> contract.equals(((Map<?, ?>) rule).get("contract"))), contract);
    }

    private void refused(String reason, BiFunction<LegacyEngineService, ConversionRequest,
            EngineJob<CompositionCandidate>> job, Map<String, ClassNode> program, Path profile) throws Exception {
        // Most expected reasons stop after the colon and leave the detail out; the member-contract
        // case also spells out the member it expects.
        LogicMappingFixture.assertBlocked(LogicMappingFixture.run(dir, job, jar(program), profile,
                ConversionProfile.LOGIC_PRESERVING_V1), reason);
    }

    /** The fixture profile of the tables, with or without the Guava API jars. */
    private Path profile(boolean guava, String... tables) throws IOException {
        // createTempDirectory picks a unique name, so a test that writes two profiles, such as
        // full and Guava-free or full and edited tables, keeps them apart.
        Path data = Files.createTempDirectory(dir, "data");
        // With guava true, the profile's text is rewritten so each api.jar entry gains a second,
        // semicolon-separated jar; for example "legacy/api.jar" becomes
        // "legacy/api.jar;<abs>/guava-21.0.jar". String.replace changes every occurrence, not only
        // the first.
        Path profile = LogicMappingFixture.write(data, tables);
        // The attribute families pin the Guava release each baseline ships.
        return !guava ? profile : Files.writeString(profile, Files.readString(profile)
                .replace("legacy/api.jar", "legacy/api.jar;" + guava("21.0"))
                .replace("target/api.jar", "target/api.jar;" + guava("31.1-jre")));
    }

    /** The first matching instruction of the owned item's method. */
    private static AbstractInsnNode insn(Map<String, ClassNode> nodes, String method, Predicate<AbstractInsnNode> which) {
        // Only the Hammer class is searched, and a method is chosen by name alone, ignoring its
        // descriptor; orElseThrow fails the test if no method has that name.
        MethodNode code = nodes.get("com/example/stone/Hammer").methods.stream()
                .filter(candidate -> candidate.name.equals(method)).findFirst().orElseThrow();
        // The walk starts at the first instruction and stops at the first one the predicate
        // accepts; the callers pass predicates that match an instruction inside the method.
        AbstractInsnNode insn = code.instructions.getFirst();
        while (!which.test(insn)) insn = insn.getNext();
        return insn;
    }

    /**
     * The durable program: the entry registers Hammer::new as "hammer"; Hammer() passes fresh
     * properties with durability 250 to super, and its repair predicate answers whether the second
     * stack holds the iron ingot (jump IF_ACMPNE to false).
     */
    private static Map<String, ClassNode> durable(int jump) {
        // ip is the nested Properties class, with its $ separator, under the legacy Item.
        String item = "net/minecraft/item/Item", ip = item + "$Properties";
        String entry = "com/example/stone/StoneMod", hammer = "com/example/stone/Hammer";
        // The entry class registers Hammer under "hammer" and closes its method with RETURN, the
        // same way CompositionContractsTest builds the other programs.
        ClassWriter w = CompositionContractsTest.entry();
        CompositionContractsTest.registerItem(w, false, hammer, "hammer", "HAMMER");
        CompositionContractsTest.end(CompositionContractsTest.attached(w), RETURN);

        // Hammer is public and final and extends the legacy Item, so its constructor must end in
        // Item's one-argument constructor.
        ClassWriter owned = CompositionContractsTest.open(hammer, item, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        MethodVisitor constructor = owned.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        // Operand stack trace: [this], then NEW and DUP give [this, P, P], the Properties init
        // leaves [this, P], 250 gives [this, P, 250], durability returns [this, P'], and super(P')
        // empties the stack.
        constructor.visitVarInsn(ALOAD, 0);
        constructor.visitTypeInsn(NEW, ip);
        constructor.visitInsn(DUP);
        constructor.visitMethodInsn(INVOKESPECIAL, ip, "<init>", "()V", false);
        // SIPUSH is needed because 250 lies outside BIPUSH's range of -128 to 127.
        constructor.visitIntInsn(SIPUSH, 250);
        // func_200918_c is durability in the STACKS table; it returns the Properties it was called
        // on, which then becomes the argument to super.
        constructor.visitMethodInsn(INVOKEVIRTUAL, ip, "func_200918_c", "(I)L" + ip + ";", false);
        constructor.visitMethodInsn(INVOKESPECIAL, item, "<init>", "(L" + ip + ";)V", false);
        CompositionContractsTest.end(constructor, RETURN);
        // The jump opcode decides whether the iron-ingot predicate is the accepted one (IF_ACMPNE)
        // or its inverse (IF_ACMPEQ).
        CompositionContractsTest.repair(owned, false, jump);
        // The keys are internal names; insn looks Hammer up by its name, so the hammer key must
        // match the class's own name.
        return Map.of(entry, CompositionContractsTest.node(w.toByteArray()),
                hammer, CompositionContractsTest.node(owned.toByteArray()));
    }

    /** A Guava release the build copies next to the classes. */
    private static Path guava(String version) {
        // The system property can point at another baseline directory; the path is made absolute,
        // so the profile entry still resolves whatever directory the engine runs from; for example
        // guava("31.1-jre") gives <cwd>/target/baselines/guava-31.1-jre.jar by default.
        return Path.of(System.getProperty("raltelor.baselines", "target/baselines"), "guava-" + version + ".jar").toAbsolutePath();
    }

    /** The program's classes, with the frames Java 8 needs, in a jar with the source resources. */
    private static Map<String, byte[]> jar(Map<String, ClassNode> nodes) {
        // A TreeMap keeps the jar entries in sorted name order, so the same program always yields
        // entries in the same order.
        Map<String, byte[]> entries = new TreeMap<>();
        nodes.forEach((name, node) -> {
            // No frame of these programs joins two different reference types.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected String getCommonSuperClass(String first, String second) {
                    return "java/lang/Object";
                }
            };
            // Replaying the node through the writer re-emits every class with freshly computed
            // frames and maximums.
            node.accept(writer);
            entries.put(name + ".class", writer.toByteArray());
        });
        // The entry is the first class whose superclass is Object; in the durable program only
        // StoneMod qualifies, since Hammer extends Item.
        String entry = nodes.values().stream().filter(node -> node.superName.equals("java/lang/Object"))
                .findFirst().orElseThrow().name + ".class";
        // The source resources are put in first and the class entries after, so a compiled class
        // wins over any resource with the same name.
        Map<String, byte[]> source = new TreeMap<>(CompositionContractsTest.source(entry, entries.get(entry)));
        source.putAll(entries);
        return source;
    }
}
