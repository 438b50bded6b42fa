/*
 * Builds small legacy mod jars in memory with ASM, writes them under a per-test temporary
 * directory, and runs them through LegacyEngineService's iron-sword inspection, iron-helmet
 * inspection, conversion and plain-block planning jobs. Each test first writes mapping data: IRON
 * added to LogicMappingFixture.BASE for the inspections, and MappingProfileFixture data for the
 * conversion test. It then builds a jar with mod(), whose static factory lambda body comes from
 * sword() or helmet(). Every job is awaited through join(), and results are checked by status, by
 * the ordered blocker codes that codes() extracts, and by report entries. Each request's expected
 * hash comes from sha() over the bytes on disk, so a jar must be written before its request is
 * built.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.CompositionContractsTest.META;
import static dev.raltelor.converter.conversion.CompositionContractsTest.end;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.mapping.source.MappingProfileFixture;
import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.IronHelmetInspection;
import dev.raltelor.converter.service.IronHelmetInspectionRequest;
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
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/** Iron-sword and iron-helmet inspections and logic-preserving jobs as the engine runs them. */
class LogicEngineJobsTest {
    /**
     * Internal name of the jar's single entry class. It is reused for the class header, its own
     * GETSTATIC/PUTSTATIC owners, the lambda Handle owner and the ENTRY + ".class" jar entry, so
     * changing it here changes all of them together.
     */
    private static final String ENTRY = "com/example/armory/ArmoryMod";
    /**
     * Slash-separated internal names that the bytecode builders splice into descriptors as "L" +
     * name + ";".
     */
    private static final String DR = "net/minecraftforge/registries/DeferredRegister";
    private static final String RO = "net/minecraftforge/fml/RegistryObject";
    private static final String CTX = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    /**
     * Keeps the '$' of the nested properties class, as JVM internal names require. It serves both
     * as a NEW/INVOKESPECIAL owner in properties() and as the last parameter type in both item
     * constructor descriptors.
     */
    private static final String PROPS = "net/minecraft/item/Item$Properties";

    /**
     * The declarations IronSwordApiAudit and IronHelmetApiAudit compare, and the legacy API the two
     * programs link against (with LogicMappingFixture.BASE). OWNER lines are written for the
     * interface and for its enum; three lines give the legacy side its own ancestry.
     */
    private static final String IRON = """
            class public both net/minecraft/world/item/Item net/minecraft/item/Item java/lang/Object net/minecraft/world/flag/FeatureElement net/minecraft/world/level/ItemLike net/minecraftforge/common/extensions/IForgeItem
            class public+interface target net/minecraft/world/flag/FeatureElement - java/lang/Object
            class public+interface both net/minecraft/world/level/ItemLike net/minecraft/util/IItemProvider java/lang/Object
            forge public+interface both net/minecraftforge/common/extensions/IForgeItem java/lang/Object
            forge public+abstract legacy net/minecraftforge/registries/ForgeRegistryEntry java/lang/Object net/minecraftforge/registries/IForgeRegistryEntry
            class public+final both net/minecraft/world/item/ItemStack net/minecraft/item/ItemStack net/minecraftforge/common/capabilities/CapabilityProvider net/minecraftforge/common/extensions/IForgeItemStack
            forge public+abstract both net/minecraftforge/common/capabilities/CapabilityProvider java/lang/Object
            forge public+interface both net/minecraftforge/common/extensions/IForgeItemStack java/lang/Object
            class public+interface both net/minecraft/world/item/Vanishable net/minecraft/item/IVanishable java/lang/Object
            class public+final+enum both net/minecraft/world/entity/EquipmentSlot net/minecraft/inventory/EquipmentSlotType java/lang/Enum
            class public+final both net/minecraft/world/item/crafting/Ingredient net/minecraft/item/crafting/Ingredient java/lang/Object
            class public both net/minecraft/world/level/block/state/BlockState net/minecraft/block/BlockState java/lang/Object
            class public+abstract both net/minecraft/world/level/Level net/minecraft/world/World java/lang/Object
            class public both net/minecraft/core/BlockPos net/minecraft/util/math/BlockPos java/lang/Object
            class public+abstract both net/minecraft/world/entity/LivingEntity net/minecraft/entity/LivingEntity java/lang/Object
            class public+abstract both net/minecraft/world/entity/player/Player net/minecraft/entity/player/PlayerEntity net/minecraft/world/entity/LivingEntity
            class public both net/minecraft/sounds/SoundEvent net/minecraft/util/SoundEvent java/lang/Object
            class public+final+enum both net/minecraft/world/InteractionHand net/minecraft/util/Hand java/lang/Enum
            class public both net/minecraft/world/InteractionResultHolder net/minecraft/util/ActionResult java/lang/Object
            class public+interface both net/minecraft/core/BlockSource net/minecraft/dispenser/IBlockSource java/lang/Object
            class public+interface both net/minecraft/core/dispenser/DispenseItemBehavior net/minecraft/dispenser/IDispenseItemBehavior java/lang/Object
            class public both net/minecraft/world/level/block/DispenserBlock net/minecraft/block/DispenserBlock java/lang/Object
            class public+final target net/minecraft/tags/TagKey - java/lang/Object
            class public+interface target net/minecraft/util/StringRepresentable - java/lang/Object
            method public net/minecraft/world/item/Item isValidRepairItem (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z func_82789_a m_6832_
            field protected+static+final net/minecraft/world/item/Item BASE_ATTACK_DAMAGE_UUID Ljava/util/UUID; field_111210_e f_41374_
            field protected+static+final net/minecraft/world/item/Item BASE_ATTACK_SPEED_UUID Ljava/util/UUID; field_185050_h f_41375_
            method public net/minecraft/world/item/Item$Properties defaultDurability (I)Lnet/minecraft/world/item/Item$Properties; func_200915_b m_41499_
            method public net/minecraft/world/item/Item$Properties durability (I)Lnet/minecraft/world/item/Item$Properties; func_200918_c m_41503_
            method public net/minecraft/world/item/ItemStack copyAndClear ()Lnet/minecraft/world/item/ItemStack; - m_278832_
            field public+static+final+enum net/minecraft/world/entity/EquipmentSlot HEAD Lnet/minecraft/world/entity/EquipmentSlot; HEAD HEAD
            method public+static net/minecraft/world/level/block/DispenserBlock registerBehavior (Lnet/minecraft/world/level/ItemLike;Lnet/minecraft/core/dispenser/DispenseItemBehavior;)V func_199774_a m_52672_

            class public both net/minecraft/world/item/SwordItem net/minecraft/item/SwordItem net/minecraft/world/item/TieredItem net/minecraft/world/item/Vanishable
            class public both net/minecraft/world/item/TieredItem net/minecraft/item/TieredItem net/minecraft/world/item/Item
            class public+interface both net/minecraft/world/item/Tier net/minecraft/item/IItemTier java/lang/Object
            class public+final+enum both net/minecraft/world/item/Tiers net/minecraft/item/ItemTier java/lang/Enum net/minecraft/world/item/Tier
            forge public+final target net/minecraftforge/common/ToolActions java/lang/Object
            forge public+final target net/minecraftforge/common/ToolAction java/lang/Object
            method public net/minecraft/world/item/SwordItem <init> (Lnet/minecraft/world/item/Tier;IFLnet/minecraft/world/item/Item$Properties;)V <init> <init>
            method public net/minecraft/world/item/TieredItem <init> (Lnet/minecraft/world/item/Tier;Lnet/minecraft/world/item/Item$Properties;)V <init> <init>
            field public+static+final+enum net/minecraft/world/item/Tiers IRON Lnet/minecraft/world/item/Tiers; IRON IRON
            method public net/minecraft/world/item/SwordItem getDamage ()F func_200894_d m_43299_
            method public net/minecraft/world/item/SwordItem canAttackBlock (Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;)Z func_195938_a m_6777_
            method public net/minecraft/world/item/SwordItem getDestroySpeed (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/block/state/BlockState;)F func_150893_a m_8102_
            method public net/minecraft/world/item/SwordItem hurtEnemy (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;)Z func_77644_a m_7579_
            method public net/minecraft/world/item/SwordItem mineBlock (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/LivingEntity;)Z func_179218_a m_6813_
            method public net/minecraft/world/item/SwordItem isCorrectToolForDrops (Lnet/minecraft/world/level/block/state/BlockState;)Z func_150897_b m_8096_
            method public net/minecraft/world/item/SwordItem getDefaultAttributeModifiers (Lnet/minecraft/world/entity/EquipmentSlot;)Lcom/google/common/collect/Multimap; func_111205_h m_7167_
            method public net/minecraft/world/item/SwordItem canPerformAction (Lnet/minecraft/world/item/ItemStack;Lnet/minecraftforge/common/ToolAction;)Z - canPerformAction
            method public net/minecraft/world/item/TieredItem getTier ()Lnet/minecraft/world/item/Tier; func_200891_e m_43314_
            method public net/minecraft/world/item/TieredItem getEnchantmentValue ()I func_77619_b m_6473_
            method public net/minecraft/world/item/TieredItem isValidRepairItem (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z func_82789_a m_6832_
            field public+static+final net/minecraftforge/common/ToolActions SWORD_DIG Lnet/minecraftforge/common/ToolAction; - x
            field public+static+final net/minecraftforge/common/ToolActions SWORD_SWEEP Lnet/minecraftforge/common/ToolAction; - x
            field public+static+final net/minecraftforge/common/ToolActions DEFAULT_SWORD_ACTIONS Ljava/util/Set; - x
            """ + owners("Tier", "Tiers", """
            method public OWNER getUses ()I func_200926_a m_6609_
            method public OWNER getSpeed ()F func_200928_b m_6624_
            method public OWNER getAttackDamageBonus ()F func_200929_c m_6631_
            method public OWNER getLevel ()I func_200925_d m_6604_
            method public OWNER getEnchantmentValue ()I func_200927_e m_6601_
            method public OWNER getRepairIngredient ()Lnet/minecraft/world/item/crafting/Ingredient; func_200924_f m_6282_
            method public+default OWNER getTag ()Lnet/minecraft/tags/TagKey; - getTag
            """) + """
            class public both net/minecraft/world/item/ArmorItem net/minecraft/item/ArmorItem net/minecraft/world/item/Item net/minecraft/world/item/Equipable
            class public+interface both net/minecraft/world/item/ArmorMaterial net/minecraft/item/IArmorMaterial java/lang/Object
            class public+final+enum both net/minecraft/world/item/ArmorMaterials net/minecraft/item/ArmorMaterial java/lang/Enum net/minecraft/world/item/ArmorMaterial net/minecraft/util/StringRepresentable
            class public+final+enum target net/minecraft/world/item/ArmorItem$Type - java/lang/Enum
            class public+interface legacy net/minecraft/world/item/Wearable net/minecraft/item/IArmorVanishable java/lang/Object net/minecraft/world/item/Vanishable
            class public+interface target net/minecraft/world/item/Equipable - java/lang/Object net/minecraft/world/item/Vanishable
            class public legacy net/minecraft/world/item/Item net/minecraft/item/Item net/minecraftforge/registries/ForgeRegistryEntry net/minecraft/world/level/ItemLike net/minecraftforge/common/extensions/IForgeItem
            class public legacy net/minecraft/world/item/ArmorItem net/minecraft/item/ArmorItem net/minecraft/world/item/Item net/minecraft/world/item/Wearable
            class public+final+enum legacy net/minecraft/world/item/ArmorMaterials net/minecraft/item/ArmorMaterial java/lang/Enum net/minecraft/world/item/ArmorMaterial
            method public net/minecraft/world/item/ArmorItem <init> (Lnet/minecraft/world/item/ArmorMaterial;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/Item$Properties;)V <init> -
            method public net/minecraft/world/item/ArmorItem <init> (Lnet/minecraft/world/item/ArmorMaterial;Lnet/minecraft/world/item/ArmorItem$Type;Lnet/minecraft/world/item/Item$Properties;)V - <init>
            field public+static+final+enum net/minecraft/world/item/ArmorMaterials IRON Lnet/minecraft/world/item/ArmorMaterials; IRON IRON
            field public+static+final+enum net/minecraft/world/item/ArmorItem$Type HELMET Lnet/minecraft/world/item/ArmorItem$Type; - HELMET
            method public net/minecraft/world/item/ArmorItem getDefense ()I func_200881_e m_40404_
            method public net/minecraft/world/item/ArmorItem getEnchantmentValue ()I func_77619_b m_6473_
            method public net/minecraft/world/item/ArmorItem getToughness ()F func_234657_f_ m_40405_
            method public net/minecraft/world/item/ArmorItem getMaterial ()Lnet/minecraft/world/item/ArmorMaterial; func_200880_d m_40401_
            method public net/minecraft/world/item/ArmorItem use (Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResultHolder; func_77659_a m_7203_
            method public net/minecraft/world/item/ArmorItem getDefaultAttributeModifiers (Lnet/minecraft/world/entity/EquipmentSlot;)Lcom/google/common/collect/Multimap; func_111205_h m_7167_
            method public net/minecraft/world/item/ArmorItem isValidRepairItem (Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z func_82789_a m_6832_
            field public+static+final net/minecraft/world/item/ArmorItem DISPENSE_ITEM_BEHAVIOR Lnet/minecraft/core/dispenser/DispenseItemBehavior; field_96605_cw f_40376_
            method public+static net/minecraft/world/item/ArmorItem dispenseArmor (Lnet/minecraft/core/BlockSource;Lnet/minecraft/world/item/ItemStack;)Z func_226626_a_ m_40398_
            method public net/minecraft/world/item/ArmorItem getType ()Lnet/minecraft/world/item/ArmorItem$Type; - m_266204_
            method public net/minecraft/world/item/ArmorItem getEquipmentSlot ()Lnet/minecraft/world/entity/EquipmentSlot; - m_40402_
            method public net/minecraft/world/item/ArmorItem getEquipSound ()Lnet/minecraft/sounds/SoundEvent; - m_150681_
            method public net/minecraft/world/item/ArmorItem$Type getSlot ()Lnet/minecraft/world/entity/EquipmentSlot; - m_266308_
            method public net/minecraft/world/item/Equipable getEquipmentSlot ()Lnet/minecraft/world/entity/EquipmentSlot; - m_40402_
            method public+default net/minecraft/world/item/Equipable getEquipSound ()Lnet/minecraft/sounds/SoundEvent; - m_150681_
            method public+default net/minecraft/world/item/Equipable swapWithEquipmentSlot (Lnet/minecraft/world/item/Item;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResultHolder; - m_269277_
            """ + owners("ArmorMaterial", "ArmorMaterials", """
            method public OWNER getEnchantmentValue ()I func_200900_a m_6646_
            method public OWNER getToughness ()F func_200901_e m_6651_
            method public OWNER getKnockbackResistance ()F func_230304_f_ m_6649_
            method public OWNER getEquipSound ()Lnet/minecraft/sounds/SoundEvent; func_200899_b m_7344_
            method public OWNER getRepairIngredient ()Lnet/minecraft/world/item/crafting/Ingredient; func_200898_c m_6230_
            method public OWNER getDurabilityForSlot (Lnet/minecraft/world/entity/EquipmentSlot;)I func_200896_a -
            method public OWNER getDurabilityForType (Lnet/minecraft/world/item/ArmorItem$Type;)I - m_266425_
            method public OWNER getDefenseForSlot (Lnet/minecraft/world/entity/EquipmentSlot;)I func_200902_b -
            method public OWNER getDefenseForType (Lnet/minecraft/world/item/ArmorItem$Type;)I - m_7366_
            """);

    /**
     * JUnit injects a fresh directory for each test method. Tests that reuse a name such as "data"
     * or "helm.jar" therefore never see each other's files.
     */
    @TempDir Path dir;

    @Test
    void ironSwordInspectionAuditsItsApiAndKeepsItsBlockers() throws Exception {
        // The mapping data is the BASE lines plus every IRON declaration, written to dir/data and
        // loaded back through MappingData.profile before any jar is built.
        MappingData data = MappingData.profile(LogicMappingFixture.write(dir.resolve("data"), LogicMappingFixture.BASE, IRON));
        // Builds a single-item jar: the factory builds a SwordItem with tier field IRON, and
        // second=false adds no extra item class.
        Path sword = LegacyModJars.write(dir.resolve("blade.jar"), mod("iron_blade", "handheld", "iron_sword",
                f -> sword(f, "IRON"), false));
        // The engine is closed by try-with-resources. Every job is joined inside the block, so the
        // engine stays open while each one runs.
        try (LegacyEngineService engine = new LegacyEngineService()) {
            EngineOutcome<IronSwordInspection> outcome =
                    join(engine.inspectIronSword(new IronSwordInspectionRequest(sword, sha(sword), data)));
            // BLOCKED does not mean empty: the outcome still carries the full inspection as its
            // value, alongside an error.
            assertEquals(EngineOutcome.Status.BLOCKED, outcome.status());
            IronSwordInspection inspection = outcome.value().orElseThrow();
            // The factory lambda's new SwordItem(ItemTier.IRON, 3, -2.4F, new Item.Properties())
            // is the construction the inspection is expected to recognize.
            assertTrue(inspection.constructorRecognized());
            // The version "1.0.0" can only come from the manifest's Implementation-Version,
            // because mods.toml leaves version as ${file.jarVersion}. "armory" appears both in the
            // @Mod value and in modId, and "iron_blade" is the name passed to register.
            assertEquals(new IronSwordInspection.Identity("armory", "1.0.0", "iron_blade"),
                    inspection.identity().orElseThrow());
            // The passed-checks part of the contract is shared with the helmet test through
            // assertChecked, and only the construction contract name differs.
            assertChecked(inspection.checks(), "iron-sword-registration-v1");
            // Every check passed; the audited drifts stay the blockers and the first is the outcome.
            assertEquals(List.of("SWORD_MINING_PREDICATE_DRIFT", "SWORD_TOOL_ACTION_AND_SWEEP_DRIFT",
                    "TIER_AND_INHERITED_BEHAVIOR_UNQUALIFIED"), codes(inspection.blockers()));
            // The outcome's error is the first blocker itself, so reordering the blockers changes
            // the error the caller sees.
            assertEquals(inspection.blockers().get(0), outcome.error().orElseThrow());
        }
    }

    /**
     * Mirrors the sword test for an ArmorItem built from the iron material and the HEAD slot. The
     * jar uses a "generated" model parent and the iron_helmet texture.
     */
    @Test
    void ironHelmetInspectionAuditsItsApiAndKeepsItsBlockers() throws Exception {
        MappingData data = MappingData.profile(LogicMappingFixture.write(dir.resolve("data"), LogicMappingFixture.BASE, IRON));
        Path helmet = LegacyModJars.write(dir.resolve("helm.jar"), mod("iron_helm", "generated", "iron_helmet",
                LogicEngineJobsTest::helmet, false));
        try (LegacyEngineService engine = new LegacyEngineService()) {
            EngineOutcome<IronHelmetInspection> outcome =
                    join(engine.inspectIronHelmet(new IronHelmetInspectionRequest(helmet, sha(helmet), data)));
            assertEquals(EngineOutcome.Status.BLOCKED, outcome.status());
            IronHelmetInspection inspection = outcome.value().orElseThrow();
            // As for the sword, identity is read from the mod entry and the manifest, here with
            // "iron_helm" as the registered name.
            assertEquals(new IronHelmetInspection.Identity("armory", "1.0.0", "iron_helm"),
                    inspection.identity().orElseThrow());
            assertChecked(inspection.checks(), "iron-helmet-registration-v1");
            // Three helmet-specific blocker codes are expected in this exact order. The first
            // becomes the outcome error on the next assertion.
            assertEquals(List.of("HELMET_EQUIPMENT_TYPE_CONTRACT_CHANGED", "HELMET_USE_CONTRACT_CHANGED",
                    "HELMET_INHERITED_BEHAVIOR_UNQUALIFIED"), codes(inspection.blockers()));
            // Ties the reported error to blocker zero, as in the sword test.
            assertEquals(inspection.blockers().get(0), outcome.error().orElseThrow());
        }
    }

    @Test
    void inspectionsRefuseASecondItemAnOtherTierAndAMissingDeclaration() throws Exception {
        MappingData data = MappingData.profile(LogicMappingFixture.write(dir.resolve("data"), LogicMappingFixture.BASE, IRON));
        // second=true adds com/example/armory/SecondItem extending the legacy Item class, so the
        // jar now holds two item classes next to the same entry.
        Path swords = LegacyModJars.write(dir.resolve("swords.jar"), mod("iron_blade", "handheld", "iron_sword",
                f -> sword(f, "IRON"), true));
        Path helmets = LegacyModJars.write(dir.resolve("helms.jar"), mod("iron_helm", "generated", "iron_helmet",
                LogicEngineJobsTest::helmet, true));
        // The only difference from a valid sword is the GETSTATIC field name "GOLD" on ItemTier;
        // the descriptor and every resource stay the same.
        Path golden = LegacyModJars.write(dir.resolve("golden.jar"), mod("iron_blade", "handheld", "iron_sword",
                f -> sword(f, "GOLD"), false));
        // A valid single-helmet jar, to be checked against the reduced mapping data instead of the
        // full set.
        Path helmet = LegacyModJars.write(dir.resolve("helm.jar"), mod("iron_helm", "generated", "iron_helmet",
                LogicEngineJobsTest::helmet, false));
        // The target side loses the contextual HELMET armor type.
        MappingData noHelmet = MappingData.profile(LogicMappingFixture.write(dir.resolve("partial"), LogicMappingFixture.BASE, IRON.replaceAll(
                ".* HELMET .*\n", "")));
        try (LegacyEngineService engine = new LegacyEngineService()) {
            // With two item classes the inspection still returns a value rather than failing
            // outright.
            IronSwordInspection two = join(engine.inspectIronSword(new IronSwordInspectionRequest(swords, sha(swords), data)))
                    .value().orElseThrow();
            assertFalse(two.constructorRecognized());
            // Only the class-count blocker is reported: none of the three fixed sword drifts
            // appear once the count check fails.
            assertEquals(List.of("SWORD_CLASS_COUNT"), codes(two.blockers()));
            IronHelmetInspection twice = join(engine.inspectIronHelmet(
                    new IronHelmetInspectionRequest(helmets, sha(helmets), data))).value().orElseThrow();
            assertFalse(twice.constructorRecognized());
            // The helmet inspection applies the same single-class rule under its own code.
            assertEquals(List.of("HELMET_CLASS_COUNT"), codes(twice.blockers()));

            // For the gold tier the expected result is an error rather than a usable inspection
            // value, so the test reads error() directly.
            EngineError gold = join(engine.inspectIronSword(new IronSwordInspectionRequest(golden, sha(golden), data)))
                    .error().orElseThrow();
            assertEquals("SWORD_CONTRACT_REJECTED", gold.code());
            // Only the message prefix is pinned, so the detail after the colon may change without
            // breaking the test.
            assertTrue(gold.message().startsWith("IRON_SWORD_UNSUPPORTED:"));

            // The replaceAll drops every IRON line containing " HELMET ", which is only the
            // ArmorItem$Type HELMET field line. The HEAD slot field stays, because it is spelled
            // differently.
            IronHelmetInspection unaudited = join(engine.inspectIronHelmet(
                    new IronHelmetInspectionRequest(helmet, sha(helmet), noHelmet))).value().orElseThrow();
            // Recognized, but the audit finds no target HELMET and refuses before the fixed blockers.
            assertTrue(unaudited.constructorRecognized());
            // A recognized constructor with missing target data yields one contract-rejected
            // blocker instead of the three fixed helmet blockers.
            assertEquals(List.of("HELMET_CONTRACT_REJECTED"), codes(unaudited.blockers()));
            // Pins the exact declaration the audit reports as missing, written as the owner's
            // internal name, a dot, and the field name.
            assertTrue(unaudited.blockers().get(0).message().startsWith(
                    "LOGIC_MAPPING_DATA_REQUIRED: Missing exact official field: net/minecraft/world/item/ArmorItem$Type.HELMET"));
        }
    }

    @Test
    void logicPreservingJobsRefuseWithoutExactMappingsAndWriteNothing() throws Exception {
        // This test uses MappingProfileFixture data instead of LogicMappingFixture. It expects the
        // logic-preserving profile to refuse that data as lacking exact mappings.
        MappingData data = MappingData.profile(MappingProfileFixture.write(dir.resolve("data")));
        // The input is LegacyModJars.simpleContent(), not a jar built by mod(), so none of the
        // sword or helmet bytecode is involved here.
        Path input = LegacyModJars.write(dir.resolve("demo.jar"), LegacyModJars.simpleContent());
        // The output path is only named here; the test later asserts that no file was ever created
        // there.
        Path output = dir.resolve("converted.jar");
        // The request pins the expected input hash and selects LOGIC_PRESERVING_V1. The same
        // request object is reused for the planning job further down.
        ConversionRequest request = new ConversionRequest(input, output, data, Optional.of(sha(input)),
                ConversionProfile.LOGIC_PRESERVING_V1);
        try (LegacyEngineService engine = new LegacyEngineService()) {
            // The completion is joined inline here because the helper's static type is not needed
            // for a var result.
            var converted = engine.convert(request).completion().toCompletableFuture().join();
            assertEquals(EngineOutcome.Status.BLOCKED, converted.status());
            assertEquals("UNSUPPORTED", converted.error().orElseThrow().code());
            // A blocked conversion still returns a value whose report map can be inspected.
            Map<String, Object> report = converted.value().orElseThrow().report();
            // "diagnostics" must hold exactly one entry, equal to the error message, in a List.
            assertEquals(List.of(converted.error().orElseThrow().message()), report.get("diagnostics"));
            // Identity and the source closure were read before the mappings refused the program.
            assertEquals("SOURCE_FORGE36_CLOSURE", ((Map<?, ?>) report.get("sourceMetadata")).get("status"));
            // The refused conversion must leave no partial jar behind at the output path.
            assertFalse(Files.exists(output));

            // Planning a plain block from the same request must also stop at BLOCKED while still
            // returning a candidate.
            EngineOutcome<CompositionCandidate> planned = engine.planPlainBlock(request)
                    .completion().toCompletableFuture().join();
            assertEquals(EngineOutcome.Status.BLOCKED, planned.status());
            CompositionCandidate candidate = planned.value().orElseThrow();
            // The candidate echoes the hash of the input bytes, matching what sha() computes from
            // disk.
            assertEquals(sha(input), candidate.inputSha256());
            // There is no candidate hash because no candidate was produced; only the "composition"
            // report entry shows that planning ran.
            assertTrue(candidate.candidateSha256().isEmpty());
            assertTrue(candidate.report().containsKey("composition"));
            // Checked again after planning, so neither job may write the output file.
            assertFalse(Files.exists(output));
        }
    }

    /** Both inspections passed every check they run before their fixed blockers. */
    private static void assertChecked(Map<String, Object> checks, String contract) {
        // "construction", "apiAudit" and "resources" are nested maps cast to Map<?, ?>. A missing
        // section fails with a NullPointerException rather than an assertion message.
        assertEquals(contract, ((Map<?, ?>) checks.get("construction")).get("contract"));
        // Unlike the other three sections, "sourceBytecode" is compared as a plain string value.
        assertEquals("ASM_AND_BASIC_VERIFIER_PASSED", checks.get("sourceBytecode"));
        assertEquals("CHECKED_EXACT_DECLARATIONS", ((Map<?, ?>) checks.get("apiAudit")).get("declarationStatus"));
        assertEquals("FINITE_SOURCE_DATA_CHECKED_NOT_GAME_LOADED", ((Map<?, ?>) checks.get("resources")).get("status"));
    }

    /**
     * Returns the lines twice: once with OWNER replaced by the interface's full name and once by
     * the enum's, joined. For example, owners("Tier", "Tiers", "method public OWNER getUses
     * ...\n") gives one getUses line under net/minecraft/world/item/Tier and one under
     * net/minecraft/world/item/Tiers. The text blocks end in a newline, which keeps the two copies
     * on separate lines.
     */
    private static String owners(String first, String second, String lines) {
        return lines.replace("OWNER", "net/minecraft/world/item/" + first)
                + lines.replace("OWNER", "net/minecraft/world/item/" + second);
    }

    /** new SwordItem(ItemTier.tier, 3, -2.4F, new Item.Properties()) */
    private static void sword(MethodVisitor f, String tier) {
        // NEW followed by DUP leaves two references: INVOKESPECIAL consumes one, and the factory's
        // ARETURN returns the other.
        f.visitTypeInsn(NEW, "net/minecraft/item/SwordItem");
        f.visitInsn(DUP);
        // Only the field name varies ("IRON" or "GOLD"); the descriptor always names ItemTier, so
        // the bytecode stays well typed either way.
        f.visitFieldInsn(GETSTATIC, "net/minecraft/item/ItemTier", tier, "Lnet/minecraft/item/ItemTier;");
        // The int 3 and the float -2.4F are pushed in the descriptor's I F order, between the tier
        // and the properties object.
        f.visitInsn(ICONST_3);
        f.visitLdcInsn(-2.4F);
        // Leaves a freshly built properties object on the stack as the last constructor argument.
        properties(f);
        // The descriptor takes IItemTier while the stack holds an ItemTier. IRON declares the
        // ItemTier enum as implementing that interface on both sides.
        f.visitMethodInsn(INVOKESPECIAL, "net/minecraft/item/SwordItem", "<init>",
                "(Lnet/minecraft/item/IItemTier;IFL" + PROPS + ";)V", false);
    }

    /** new ArmorItem(ArmorMaterial.IRON, EquipmentSlotType.HEAD, new Item.Properties()) */
    private static void helmet(MethodVisitor f) {
        // Same NEW/DUP pattern as sword(), so exactly one ArmorItem reference remains for the
        // factory to return.
        f.visitTypeInsn(NEW, "net/minecraft/item/ArmorItem");
        f.visitInsn(DUP);
        // The material comes first, then the HEAD slot: the argument order of the three-argument
        // constructor descriptor below.
        f.visitFieldInsn(GETSTATIC, "net/minecraft/item/ArmorMaterial", "IRON", "Lnet/minecraft/item/ArmorMaterial;");
        f.visitFieldInsn(GETSTATIC, "net/minecraft/inventory/EquipmentSlotType", "HEAD",
                "Lnet/minecraft/inventory/EquipmentSlotType;");
        properties(f);
        // This descriptor matches the slot-based ArmorItem constructor line in IRON, not the
        // type-based one that uses ArmorItem$Type.
        f.visitMethodInsn(INVOKESPECIAL, "net/minecraft/item/ArmorItem", "<init>",
                "(Lnet/minecraft/item/IArmorMaterial;Lnet/minecraft/inventory/EquipmentSlotType;L" + PROPS + ";)V", false);
    }

    /**
     * Emits new Item.Properties() through its no-arg constructor and leaves one initialized
     * reference on the stack for the caller's constructor call.
     */
    private static void properties(MethodVisitor f) {
        f.visitTypeInsn(NEW, PROPS);
        f.visitInsn(DUP);
        f.visitMethodInsn(INVOKESPECIAL, PROPS, "<init>", "()V", false);
    }

    /**
     * A 1.16.5 mod whose one entry registers {@code name} from a static factory lambda, with its
     * model, two languages and a shapeless recipe; {@code second} adds a second item class.
     */
    private static Map<String, byte[]> mod(String name, String parent, String texture, Consumer<MethodVisitor> item,
                                           boolean second) {
        // COMPUTE_MAXS makes ASM compute the maximum stack depth and local count from the emitted
        // instructions, so none are counted by hand here.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // A public final class with Java 8 class-file version, extending Object; it is the only
        // class every generated jar contains.
        w.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, ENTRY, null, "java/lang/Object", null);
        // A runtime-visible @Mod annotation (visible=true) whose value "armory" is the same id
        // used in MODID, DeferredRegister.create and mods.toml.
        w.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", "armory");
        // MODID carries "armory" as a ConstantValue attribute, while ITEMS and ITEM have no
        // initial value and get theirs in <clinit>.
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "MODID", "Ljava/lang/String;", null, "armory").visitEnd();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "ITEMS", "L" + DR + ";", null, null).visitEnd();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "ITEM", "L" + RO + ";", null, null).visitEnd();
        // The static initializer runs ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS,
        // "armory"), then ITEM = ITEMS.register(name, supplier).
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitFieldInsn(GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", "ITEMS",
                "Lnet/minecraftforge/registries/IForgeRegistry;");
        init.visitLdcInsn("armory");
        init.visitMethodInsn(INVOKESTATIC, DR, "create",
                "(Lnet/minecraftforge/registries/IForgeRegistry;Ljava/lang/String;)L" + DR + ";", false);
        // The register call needs the stored field as its receiver, so the value is read straight
        // back after it is written.
        init.visitFieldInsn(PUTSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        init.visitFieldInsn(GETSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        init.visitLdcInsn(name);
        // Creates the Supplier via invokedynamic with the META bootstrap. The three arguments are
        // the erased ()Object signature, a handle to lambda$static$0 and the instantiated ()Item
        // signature.
        init.visitInvokeDynamicInsn("get", "()Ljava/util/function/Supplier;", META, Type.getType("()Ljava/lang/Object;"),
                new Handle(H_INVOKESTATIC, ENTRY, "lambda$static$0", "()Lnet/minecraft/item/Item;", false),
                Type.getType("()Lnet/minecraft/item/Item;"));
        // Consumes the ITEMS receiver, the name string and the supplier in that order, leaving the
        // RegistryObject that is stored in ITEM.
        init.visitMethodInsn(INVOKEVIRTUAL, DR, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + RO + ";", false);
        init.visitFieldInsn(PUTSTATIC, ENTRY, "ITEM", "L" + RO + ";");
        end(init, RETURN);
        // The public no-arg constructor calls super() first, then runs
        // ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus()). ITEMS is pushed before
        // the context calls so it ends up as the receiver.
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        ctor.visitFieldInsn(GETSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        ctor.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()Lnet/minecraftforge/eventbus/api/IEventBus;", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, DR, "register", "(Lnet/minecraftforge/eventbus/api/IEventBus;)V", false);
        end(ctor, RETURN);
        // The name and descriptor must match the Handle in the invokedynamic exactly, or the
        // supplier would point at a method the class does not declare.
        MethodVisitor factory = w.visitMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "lambda$static$0",
                "()Lnet/minecraft/item/Item;", null, null);
        // The consumer writes the item construction and must leave exactly one Item-compatible
        // reference on the stack for the ARETURN.
        item.accept(factory);
        end(factory, ARETURN);

        // A TreeMap keeps entry names sorted, giving the jar contents one fixed iteration order
        // regardless of insertion order.
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put(ENTRY + ".class", w.toByteArray());
        if (second) {
            // Flag 0 computes nothing, and none is needed: the second class has only a header and
            // no methods.
            ClassWriter other = new ClassWriter(0);
            other.visit(V1_8, ACC_PUBLIC | ACC_SUPER, "com/example/armory/SecondItem", null, "net/minecraft/item/Item", null);
            entries.put("com/example/armory/SecondItem.class", other.toByteArray());
        }
        // The manifest uses CRLF line endings and ends with an empty line to close its main
        // section. Its Implementation-Version supplies the version that mods.toml defers to
        // through ${file.jarVersion}.
        entries.put("META-INF/MANIFEST.MF", text("Manifest-Version: 1.0\r\nImplementation-Version: 1.0.0\r\n\r\n"));
        // The loader and forge dependency ranges both start at 36. The modId "armory" matches the
        // @Mod value written into the entry class.
        entries.put("META-INF/mods.toml", text("""
                modLoader="javafml"
                loaderVersion="[36,)"
                license="MIT"
                [[mods]]
                modId="armory"
                version="${file.jarVersion}"
                [[dependencies.armory]]
                modId="forge"
                mandatory=true
                versionRange="[36,)"
                ordering="NONE"
                side="BOTH"
                """));
        entries.put("pack.mcmeta", text("{\"pack\": {\"description\": \"armory\", \"pack_format\": 6}}"));
        // The model path and key are built from name. For example, name "iron_blade" with parent
        // "handheld" gives assets/armory/models/item/iron_blade.json with parent
        // minecraft:item/handheld and layer0 minecraft:item/iron_sword.
        entries.put("assets/armory/models/item/" + name + ".json", text("{\"parent\": \"minecraft:item/" + parent
                + "\", \"textures\": {\"layer0\": \"minecraft:item/" + texture + "\"}}"));
        // Both language files use the key item.armory.<name>. The pt_br value contains non-ASCII
        // letters, which text() encodes as UTF-8.
        entries.put("assets/armory/lang/en_us.json", text("{\"item.armory." + name + "\": \"Iron piece\"}"));
        entries.put("assets/armory/lang/pt_br.json", text("{\"item.armory." + name + "\": \"Peça de ferro\"}"));
        // A shapeless recipe from one iron ingot whose result id is armory:<name>, matching the
        // registered item name.
        entries.put("data/armory/recipes/" + name + ".json", text("{\"type\": \"minecraft:crafting_shapeless\", "
                + "\"ingredients\": [{\"item\": \"minecraft:iron_ingot\"}], "
                + "\"result\": {\"item\": \"armory:" + name + "\", \"count\": 1}}"));
        return entries;
    }

    /**
     * Keeps the blockers' order, so tests compare exact code sequences, not sets.
     */
    private static List<String> codes(List<EngineError> blockers) {
        return blockers.stream().map(EngineError::code).toList();
    }

    private static <T> EngineOutcome<T> join(EngineJob<T> job) {
        // Blocks until the job completes. A job that completes exceptionally surfaces as a
        // CompletionException and fails the test.
        return job.completion().toCompletableFuture().join();
    }

    /**
     * The jar entry bytes always use UTF-8, whatever the platform's default charset is.
     */
    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha(Path path) throws Exception {
        // Reads the whole file as written to disk, so the hash matches the jar bytes the engine
        // later reads from the same path.
        return SimpleContentConverter.hash(Files.readAllBytes(path));
    }
}
