/*
 * Reads the legacy and the newer API indexes, without running game code, and checks that a fixed
 * set of armor-related class hierarchies and member declarations exist with exact access flags and
 * invocation kinds, then packages the results as a frozen report. sourceLinkageApi and inspect
 * both call complete first. inspect then builds one Side per index, runs each Side's hierarchy
 * check and resolves every expected member through Side.member. Any mismatch throws a
 * TransformationException built by failure, so a Report exists only when every check passed.
 * Report deep-freezes its lists on construction, and toTree wraps them with fixed status flags,
 * literal facts, blockers and adapter references.
 */
package dev.raltelor.converter.conversion.logic;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.runtime.compat.AdapterCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Report-only structural comparison of the supplied Minecraft Forge 1.16.5 and 1.20.1 API indexes. */
public final class IronHelmetApiAudit
{
    /**
     * Canonical internal names in the newer naming, used for both sides; each Side resolves them
     * to its own production names through its namespace before any lookup.
     */
    private static final String ITEM = "net/minecraft/world/item/Item";
    private static final String ARMOR = "net/minecraft/world/item/ArmorItem";
    private static final String MATERIAL = "net/minecraft/world/item/ArmorMaterial";
    private static final String MATERIALS = "net/minecraft/world/item/ArmorMaterials";
    private static final String SLOT = "net/minecraft/world/entity/EquipmentSlot";
    private static final String ARMOR_TYPE = "net/minecraft/world/item/ArmorItem$Type";
    private static final String WEARABLE = "net/minecraft/world/item/Wearable";
    private static final String EQUIPABLE = "net/minecraft/world/item/Equipable";
    private static final String VANISHABLE = "net/minecraft/world/item/Vanishable";
    private static final String PROPS = "net/minecraft/world/item/Item$Properties";
    private static final String STACK = "net/minecraft/world/item/ItemStack";
    private static final String INGREDIENT = "net/minecraft/world/item/crafting/Ingredient";
    private static final String LEVEL = "net/minecraft/world/level/Level";
    private static final String PLAYER = "net/minecraft/world/entity/player/Player";
    private static final String HAND = "net/minecraft/world/InteractionHand";
    private static final String HOLDER = "net/minecraft/world/InteractionResultHolder";
    private static final String SOUND = "net/minecraft/sounds/SoundEvent";
    private static final String BLOCK_SOURCE = "net/minecraft/core/BlockSource";
    private static final String DISPENSER = "net/minecraft/world/level/block/DispenserBlock";
    private static final String DISPENSE = "net/minecraft/core/dispenser/DispenseItemBehavior";

    /**
     * Only flags inside a mask are compared, so others are ignored. For example, class access 0x21
     * (ACC_PUBLIC with ACC_SUPER) masks to ACC_PUBLIC and matches an expected ACC_PUBLIC.
     */
    private static final int CLASS_MASK = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM;
    /**
     * Method flags outside this mask, such as ACC_STRICT, never cause an exact-access mismatch.
     */
    private static final int METHOD_MASK = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_BRIDGE | Opcodes.ACC_VARARGS | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC;
    /**
     * ACC_ENUM is kept, so enum constants such as HEAD and IRON must carry it in the expected
     * access.
     */
    private static final int FIELD_MASK = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ENUM;

    private IronHelmetApiAudit() { }

    /** Builds the normalized legacy index for the iron-helmet source linkage roots. */
    public static ApiIndex sourceLinkageApi(MappingInputs inputs)
    {
        // Rejects incomplete or partial-scope inputs before any index is read.
        complete(inputs);
        // These roots are legacy-era internal names, checked directly against legacyApi with no
        // namespace translation.
        Set<String> roots = Set.of("net/minecraft/item/ArmorItem", "net/minecraft/item/Item",
            "net/minecraft/item/Item$Properties", "net/minecraft/item/ArmorMaterial", "net/minecraft/item/IArmorMaterial",
            "net/minecraft/inventory/EquipmentSlotType",
            "net/minecraftforge/registries/DeferredRegister", "net/minecraftforge/registries/ForgeRegistries",
            "net/minecraftforge/registries/IForgeRegistry", "net/minecraftforge/fml/RegistryObject",
            "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext", "net/minecraftforge/eventbus/api/IEventBus",
            "net/minecraftforge/fml/common/Mod");
        // Set.of iteration order is unspecified, so when several roots are absent, which one the
        // error names is not fixed.
        for (String root : roots)
            if (!inputs.legacyApi().hasClass(root))
                throw failure("Source linkage root absent: " + root);
        // The trailing true is the same flag Side passes for the source side, and normalization is
        // limited to the checked roots.
        return new LogicApiNamespace(inputs.legacyOfficial(), inputs.legacySrg(), inputs.legacyApi(), true).normalize(roots);
    }

    /** Compares the exact inheritance and bytecode-invocation declarations of both sides. */
    public static Report audit(MappingInputs inputs)
    {
        // Alias of inspect; both produce the same report.
        return inspect(inputs);
    }

    public static Report inspect(MappingInputs inputs)
    {
        complete(inputs);
        // The source Side uses the legacy official, srg and API inputs; the target Side uses the
        // target ones.
        Side old = new Side(inputs, true), target = new Side(inputs, false);
        // Hierarchy checks run before any entry is built, so a structural mismatch on either side
        // aborts before members are looked up.
        old.hierarchy(); target.hierarchy();
        List<Map<String, Object>> hierarchy = new ArrayList<>();
        // WEARABLE and EQUIPABLE are left out here because only one of them exists per side; they
        // are paired by role below.
        for (String canonical : List.of(ARMOR, ITEM, MATERIAL, MATERIALS, SLOT, PROPS, VANISHABLE))
            hierarchy.add(Map.of("canonical", canonical, "source", old.type(canonical), "target", target.type(canonical)));
        hierarchy.add(Map.of("role", "armorInterfaceChanged", "source", old.type(WEARABLE), "target", target.type(EQUIPABLE)));
        // The armor-type enum is resolved only on the target; the source entry is a marker string,
        // not a lookup.
        hierarchy.add(Map.of("role", "targetConstructorEquipmentType", "target", target.type(ARMOR_TYPE),
            "sourceEquivalent", "NONE_AUTOMATIC"));

        List<Map<String, Object>> declarations = new ArrayList<>();
        // The two constructor descriptors differ only in their second parameter (slot on the
        // source, armor type on the target), so they are looked up separately rather than through
        // pair.
        declarations.add(Map.of("role", "contextualConstructor",
            "source", old.member(ARMOR, "<init>", constructor(true), Opcodes.ACC_PUBLIC, Opcodes.INVOKESPECIAL, false),
            "target", target.member(ARMOR, "<init>", constructor(false), Opcodes.ACC_PUBLIC, Opcodes.INVOKESPECIAL, false),
            "evidenceKind", "DECLARATION_ONLY", "automaticEquivalence", false));
        // Pairs the source HEAD slot constant with the target HELMET type constant; both must be
        // public static final enum fields read by GETSTATIC.
        declarations.add(Map.of("role", "contextualConstructorEquipmentArgument",
            "source", old.member(SLOT, "HEAD", ref(SLOT), Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, Opcodes.GETSTATIC, true),
            "target", target.member(ARMOR_TYPE, "HELMET", ref(ARMOR_TYPE), Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, Opcodes.GETSTATIC, true),
            "evidenceKind", "DECLARATION_ONLY", "globalRenameAllowed", false));
        // pair uses one canonical owner, name and descriptor for both sides, so the member must
        // resolve on the source and the target alike.
        pair(declarations, old, target, ITEM, "<init>", "(" + ref(PROPS) + ")V", Opcodes.ACC_PUBLIC, Opcodes.INVOKESPECIAL);
        pair(declarations, old, target, PROPS, "<init>", "()V", Opcodes.ACC_PUBLIC, Opcodes.INVOKESPECIAL);
        field(declarations, old, target, MATERIALS, "IRON", ref(MATERIALS), Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, Opcodes.GETSTATIC);
        field(declarations, old, target, SLOT, "HEAD", ref(SLOT), Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, Opcodes.GETSTATIC);
        // Both names are checked, and each needs exactly one matching declaration on each side.
        for (String name : List.of("defaultDurability", "durability"))
            pair(declarations, old, target, PROPS, name, "(I)" + ref(PROPS), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        for (String name : List.of("getDefense", "getEnchantmentValue"))
            pair(declarations, old, target, ARMOR, name, "()I", Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, old, target, ARMOR, "getToughness", "()F", Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, old, target, ARMOR, "getMaterial", "()" + ref(MATERIAL), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, old, target, ARMOR, "use", useDescriptor(), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        // The Multimap return type lies outside net/minecraft and net/minecraftforge, so
        // descriptorTypes does not require it in the index.
        pair(declarations, old, target, ARMOR, "getDefaultAttributeModifiers",
            "(" + ref(SLOT) + ")Lcom/google/common/collect/Multimap;", Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        // Looked up on each owner separately, so both ArmorItem and Item must declare the method.
        for (String owner : List.of(ARMOR, ITEM))
            pair(declarations, old, target, owner, "isValidRepairItem",
                "(" + ref(STACK) + ref(STACK) + ")Z", Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL);
        for (String owner : List.of(MATERIAL, MATERIALS))
        {
            // ArmorMaterial is checked as an interface (abstract, INVOKEINTERFACE) and
            // ArmorMaterials as an enum (concrete, INVOKEVIRTUAL); member rejects an opcode that
            // disagrees with the owner kind.
            int access = Opcodes.ACC_PUBLIC | (owner.equals(MATERIAL) ? Opcodes.ACC_ABSTRACT : 0);
            int opcode = owner.equals(MATERIAL) ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
            // Map.of has no defined order, so the entries are sorted by key for a stable
            // declaration order: getEnchantmentValue, getEquipSound, getKnockbackResistance,
            // getRepairIngredient, getToughness.
            for (Map.Entry<String, String> entry : Map.of("getEnchantmentValue", "()I",
                "getToughness", "()F", "getKnockbackResistance", "()F", "getEquipSound", "()" + ref(SOUND),
                "getRepairIngredient", "()" + ref(INGREDIENT)).entrySet().stream().sorted(Map.Entry.comparingByKey()).toList())
                pair(declarations, old, target, owner, entry.getKey(), entry.getValue(), access, opcode);
            // Pairs the per-slot getters with the per-type getters, for example the role
            // "net/minecraft/world/item/ArmorMaterial.getDurabilityForSlot-to-Type", checked on
            // both owners with the owner's access and opcode.
            for (String role : List.of("Durability", "Defense"))
                declarations.add(Map.of("role", owner + ".get" + role + "ForSlot-to-Type",
                    "source", old.member(owner, "get" + role + "ForSlot", "(" + ref(SLOT) + ")I", access, opcode, false),
                    "target", target.member(owner, "get" + role + "ForType", "(" + ref(ARMOR_TYPE) + ")I", access, opcode, false),
                    "evidenceKind", "DECLARATION_ONLY", "automaticEquivalence", false));
        }
        // A static final field without ACC_ENUM, so an enum constant of that name would not match.
        field(declarations, old, target, ARMOR, "DISPENSE_ITEM_BEHAVIOR", ref(DISPENSE),
            Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, Opcodes.GETSTATIC);
        pair(declarations, old, target, ARMOR, "dispenseArmor", "(" + ref(BLOCK_SOURCE) + ref(STACK) + ")Z",
            Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, Opcodes.INVOKESTATIC);
        pair(declarations, old, target, DISPENSER, "registerBehavior",
            "(" + ref("net/minecraft/world/level/ItemLike") + ref(DISPENSE) + ")V",
            Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, Opcodes.INVOKESTATIC);

        // Declarations expected only on the target; each still throws if it is absent or its
        // access differs.
        List<Map<String, Object>> targetOnly = new ArrayList<>();
        targetOnly.add(target.member(ARMOR, "getType", "()" + ref(ARMOR_TYPE), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL, false));
        targetOnly.add(target.member(ARMOR, "getEquipmentSlot", "()" + ref(SLOT), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL, false));
        targetOnly.add(target.member(ARMOR, "getEquipSound", "()" + ref(SOUND), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL, false));
        targetOnly.add(target.member(ARMOR_TYPE, "getSlot", "()" + ref(SLOT), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL, false));
        targetOnly.add(target.member(EQUIPABLE, "getEquipmentSlot", "()" + ref(SLOT), Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, Opcodes.INVOKEINTERFACE, false));
        // Expected access is public without ACC_ABSTRACT on an interface owner, which in JVM terms
        // is a default method; the same holds for swapWithEquipmentSlot below.
        targetOnly.add(target.member(EQUIPABLE, "getEquipSound", "()" + ref(SOUND), Opcodes.ACC_PUBLIC, Opcodes.INVOKEINTERFACE, false));
        targetOnly.add(target.member(EQUIPABLE, "swapWithEquipmentSlot", "(" + ref(ITEM) + ref(LEVEL) + ref(PLAYER) + ref(HAND) + ")" + ref(HOLDER), Opcodes.ACC_PUBLIC, Opcodes.INVOKEINTERFACE, false));
        targetOnly.add(target.member(STACK, "copyAndClear", "()" + ref(STACK), Opcodes.ACC_PUBLIC, Opcodes.INVOKEVIRTUAL, false));
        // Each provenance value must be a type that freeze accepts, or Report construction throws.
        List<Map<String, Object>> provenance = inputs.sources().stream().map(s -> Map.<String, Object>of("id", s.id(), "sha256", s.sha256(), "origin", s.origin())).toList();
        return new Report(hierarchy, declarations, targetOnly, provenance);
    }

    /**
     * Immutable result of inspect; every list holds deep-frozen maps with String keys.
     */
    public record Report(List<Map<String, Object>> hierarchy, List<Map<String, Object>> declarations,
        List<Map<String, Object>> targetOnlyDeclarations, List<Map<String, Object>> suppliedProvenance)
    {
        /**
         * Replaces each list with a frozen copy. A null list or entry, a non-String nested key, or
         * an unsupported value throws during construction.
         */
        public Report
        {
            hierarchy = freezeEntries(hierarchy);
            declarations = freezeEntries(declarations);
            targetOnlyDeclarations = freezeEntries(targetOnlyDeclarations);
            suppliedProvenance = freezeEntries(suppliedProvenance);
        }

        /**
         * Builds a new tree on each call, using a LinkedHashMap so keys keep insertion order. The
         * fixed flags state that no candidate, rule or native validation was produced.
         */
        public Map<String, Object> toTree()
        {
            LinkedHashMap<String, Object> tree = new LinkedHashMap<>();
            tree.put("schemaVersion", 1);
            tree.put("audit", "IRON_HELMET_SEMANTIC_INSPECTION");
            tree.put("status", "UNSUPPORTED");
            tree.put("declarationStatus", "CHECKED_EXACT_DECLARATIONS");
            tree.put("candidateGenerated", false);
            tree.put("mappingRulesEmitted", 0);
            tree.put("classesExecuted", false);
            tree.put("nativeValidation", "NOT_RUN");
            tree.put("hierarchy", hierarchy);
            tree.put("declarations", declarations);
            tree.put("targetOnlyDeclarations", targetOnlyDeclarations);
            tree.put("suppliedProvenance", suppliedProvenance);
            // reviewedFacts and blockers are constants and do not depend on the report's checked
            // data.
            tree.put("knownFacts", reviewedFacts());
            tree.put("semanticBlockers", blockers());
            // Each adapter is resolved by id from the catalog, and its referenceTree is embedded
            // as returned; these nested Map.of values are not passed through freeze.
            tree.put("availableRuntimeOperation", Map.of("adapter", AdapterCatalog.require("item.iron-helmet-empty-slot.v1").referenceTree(),
                "scope", "Fixed iron helmet empty-slot use; not a conversion recipe or inherited-behavior qualification",
                "conversionRecipeImplemented", false, "runtimeArtifactVerified", false, "nativeValidation", "NOT_RUN"));
            tree.put("availableHeadEquipEffect", Map.of("adapter", AdapterCatalog.require("item.iron-helmet-head-equip-effects.v1").referenceTree(),
                "scope", "Fixed HEAD sound-before-write effect with exact native player, slot and stack guards; not wired into use",
                "conversionRecipeImplemented", false, "composedWithUse", false,
                "runtimeArtifactVerified", false, "nativeValidation", "NOT_RUN",
                "preconditions", List.of("Non-null player, HEAD slot and stack",
                    "Exact ServerPlayer, or physical-client-only exact LocalPlayer/RemotePlayer; custom subclasses rejected",
                    "Empty stack, or one item of the final LegacyIronHelmetItem type; no arbitrary armor",
                    "Copy ownership, native thread, caller closure and external sound listeners are not established by these guards")));
            tree.put("availableDispenserOperation", Map.of("adapter", AdapterCatalog.require("item.iron-helmet-dispenser.v1").referenceTree(),
                "scope", "Separate first-eligible HEAD dispenser operation for exact ServerPlayer or Zombie; no item registration",
                "conversionRecipeImplemented", false, "registeredForItem", false, "runtimeArtifactVerified", false,
                "nativeValidation", "NOT_RUN", "usesPlayerHeadEffect", AdapterCatalog.require("item.iron-helmet-head-equip-effects.v1").referenceTree(),
                "preconditions", List.of("Non-null source and nonempty stack of the final LegacyIronHelmetItem",
                    "First selected receiver must be exact ServerPlayer or Zombie; resolved slot must be HEAD",
                    "Zombie armor list must be exact NonNullList with size four, checked before split",
                    "No eligible result is false; unsupported first receiver throws before split and is never skipped",
                    "Native world query enumeration, caller thread, copy hooks and sound events remain unqualified")));
            // Fixed caveats that travel with every tree; none are computed from the inputs.
            tree.put("limitations", List.of(
                "Declaration/access/opcode agreement is not behavioral equivalence or MappingConfidence.VERIFIED.",
                "ApiIndex has no bodies: its supplied provenance does not authenticate historical body facts or caller-provided declarations.",
                "HEAD-to-HELMET is a contextual constructor contract, never a global equipment-slot mapping.",
                "Inherited Item/Forge behavior, equipment hooks/sounds, dispenser lifecycle, enchantments, anvil, reload, save/load and multiplayer remain unqualified.",
                "Fixed empty-slot and guarded HEAD-effect operations exist separately, but no composed use, constructor recipe, candidate or public-profile expansion is implemented.",
                "The HEAD effect preserves native sound dispatch before the armor write, not equivalent Forge sound events or arbitrary player overrides.",
                "The dispenser operation is not registered for an item; its native query uses a different target spatial engine and does not qualify cross-version enumeration order.",
                "The available operation names the compiled project catalog, not verification of an installed runtime artifact or native behavior."));
            // An unmodifiable view over the fresh map; nested lists were frozen by the
            // constructor.
            return Collections.unmodifiableMap(tree);
        }
    }

    /**
     * Literal values written into the code; evidenceKind marks them as not derived from the
     * ApiIndex, and no input is checked against them.
     */
    private static Map<String, Object> reviewedFacts()
    {
        LinkedHashMap<String, Object> facts = new LinkedHashMap<>();
        facts.put("evidenceKind", "PINNED_SOURCE_REVIEW_NOT_DERIVED_FROM_API_INDEX");
        facts.put("sourceVersion", "1.16.5-36.2.42");
        facts.put("targetVersion", "1.20.1-47.4.23");
        facts.put("sourceApiSha256", "1a3e71d6ccb8461fe9d94f4c63551fe52a8c0c01116572c49a0c3253d0506b03");
        facts.put("targetApiSha256", "b820f2243c37f060b17678f3a23c868da14d35ebf82ee47b4035b1718c0952ee");
        facts.put("sourceArchiveSha256", "bbefea00920db6daa6158d572a1707be4d703b6583103fe23bf2be39b95f3074");
        facts.put("targetArchiveSha256", "4bd0c79722713a8e6c47a6c5f91b1063f80a61d70850e21eba058bc43b6bb555");
        facts.put("scope", "Native IRON HEAD/HELMET and fresh Item.Properties; no subclass, custom material or added properties");
        // Numeric facts are fixed literals, not read from any index or mapping.
        facts.put("ironHelmet", Map.of("baseDurability", 11, "durabilityMultiplier", 15, "maxDamage", 165,
            "maxStackSize", 1, "defense", 2, "toughness", 0F, "knockbackResistance", 0F, "enchantmentValue", 9,
            "repairIngredient", "minecraft:iron_ingot"));
        facts.put("attributes", Map.of("slot", "HEAD", "operation", "ADDITION",
            "uuid", "2ad3f246-fee1-4e67-b886-69fd380bb150", "armor", 2D, "armorToughness", 0D,
            "knockbackModifierPresent", false));
        facts.put("equipSound", "minecraft:item.armor.equip_iron; material declaration is not whole equipment-sound path qualification");
        facts.put("construction", "Both constructors apply material default durability, register native dispenser behavior and build native modifiers; slot-index arrays become armor-type EnumMaps.");
        facts.put("repair", "Material ingredient predicate then native superclass fallback; no proof of anvil cost or ingredient consumption.");
        facts.put("sourceUse", "Occupied slot FAIL; otherwise equip a copy, clear received hand stack count and return sidedSuccess with the same cleared hand stack. No direct ITEM_USED award in this body.");
        facts.put("targetUse", "Delegates to Equipable.swapWithEquipmentSlot: binding curse or matching stacks FAIL; otherwise server ITEM_USED award, copyAndClear hand/equipped stacks, equip hand copy and return prior equipment copy (or cleared original hand when empty).");
        facts.put("aliasDifference", "With occupied unbound nonmatching equipment, target returns a different former-equipment stack; legacy returns FAIL with original hand untouched. Inventory/packet callers are not simulated here.");
        facts.put("headSetterOrder", "Source PlayerEntity calls playEquipSound before inventory.armor.set; target Player verifies, writes and calls onEquipItem. The separate guarded HEAD operation is not composed with use.");
        facts.put("soundEventDifference", "Source server PlaySoundAtEntityEvent does not apply its event pitch; target PlayLevelSoundEvent.AtPosition applies newPitch and uses seeded sound. Source local-client PlaySoundAtEntityEvent becomes PlayLevelSoundEvent.AtEntity. Preserving virtual playSound dispatch is not arbitrary-listener equivalence.");
        facts.put("dispenserOrder", "Both native bodies query the facing block using NO_SPECTATORS and armor eligibility, take only the first result, resolve slot, split(1), equip, then set Mob drop chance 2 and persistence.");
        facts.put("dispenserEligibility", "Native Player requires an empty resolved slot; native Zombie inherits Mob's additional canPickUpLoot requirement. Alive and spectator filters remain native.");
        facts.put("dispenserMigrationBoundary", "Source World implements a chunk query; target EntityGetter delegates through EntityTypeTest. Source Mob setter is silent; target adds verify/onEquipItem. The restricted operation retains target result order and a silent exact Zombie list write, not world-query equivalence.");
        return Collections.unmodifiableMap(facts);
    }

    /**
     * Three fixed blockers, each built by blocker with UNSUPPORTED status and no implemented
     * recipe.
     */
    private static List<Map<String, Object>> blockers()
    {
        return List.of(
            blocker("HELMET_EQUIPMENT_TYPE_CONTRACT_CHANGED", "ArmorItem(IArmorMaterial, EquipmentSlotType.HEAD, Properties)",
                "ArmorItem(ArmorMaterial, ArmorItem.Type.HELMET, Properties)",
                "No implemented contextual constructor recipe; HEAD remains a target EquipmentSlot and cannot be globally renamed to HELMET."),
            blocker("HELMET_USE_CONTRACT_CHANGED", "Only an empty equipment slot is equipped; occupied returns FAIL without inventory writes",
                "Occupied equipment can swap; binding curse/stack-match guards, server statistic and copyAndClear return alias differ",
                "A fixed empty-slot runtime operation is implemented but not bound to a conversion recipe; native swap remains non-equivalent and inherited paths remain unqualified."),
            blocker("HELMET_INHERITED_BEHAVIOR_UNQUALIFIED", "Wearable marker and legacy Item/Forge behavior",
                "Equipable defaults plus changed Item/Forge contracts",
                "Durability/modifier/material facts do not qualify equipment/dispenser hooks, sounds, enchantments, anvil, wear, save/load, client/server or multiplayer."));
    }

    /**
     * Fills the shared status and implementedRecipe fields so that every blocker entry has the
     * same keys.
     */
    private static Map<String, Object> blocker(String id, String source, String target, String reason)
    {
        return Map.of("id", id, "status", "UNSUPPORTED", "source", source, "target", target,
            "reason", reason, "implementedRecipe", false);
    }

    /**
     * Canonical constructor descriptor. constructor(true) gives
     * "(Lnet/minecraft/world/item/ArmorMaterial;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/Item$Properties;)V",
     * and false swaps in ArmorItem$Type as the second parameter.
     */
    private static String constructor(boolean old)
    {
        return "(" + ref(MATERIAL) + ref(old ? SLOT : ARMOR_TYPE) + ref(PROPS) + ")V";
    }

    /**
     * Canonical use descriptor: Level, Player and InteractionHand in, InteractionResultHolder out.
     */
    private static String useDescriptor()
    {
        return "(" + ref(LEVEL) + ref(PLAYER) + ref(HAND) + ")" + ref(HOLDER);
    }

    /**
     * Adds one method entry whose source and target are resolved from the same canonical triple; a
     * failure on either side throws before anything is added.
     */
    private static void pair(List<Map<String, Object>> entries, Side old, Side target, String owner, String name,
        String desc, int access, int opcode)
    {
        entries.add(Map.of("canonicalOwner", owner, "canonicalName", name, "canonicalDescriptor", desc,
            "source", old.member(owner, name, desc, access, opcode, false),
            "target", target.member(owner, name, desc, access, opcode, false),
            "evidenceKind", "DECLARATION_ONLY"));
    }

    /**
     * Same as pair but resolves a field, so the lookup uses the field list, FIELD_MASK and
     * field-name translation.
     */
    private static void field(List<Map<String, Object>> entries, Side old, Side target, String owner, String name,
        String desc, int access, int opcode)
    {
        entries.add(Map.of("canonicalOwner", owner, "canonicalName", name, "canonicalDescriptor", desc,
            "source", old.member(owner, name, desc, access, opcode, true),
            "target", target.member(owner, name, desc, access, opcode, true),
            "evidenceKind", "DECLARATION_ONLY"));
    }

    /**
     * Per-index view holding the translating namespace, the full development index and a
     * normalized index limited to the audited classes.
     */
    private static final class Side
    {
        final boolean old;
        final LogicApiNamespace ns;
        /**
         * development is the complete API used for descriptor types; index is the normalized
         * subset used by require.
         */
        final ApiIndex development, index;
        Side(MappingInputs inputs, boolean old)
        {
            this.old = old;
            this.development = old ? inputs.legacyApi() : inputs.targetApi();
            this.ns = new LogicApiNamespace(old ? inputs.legacyOfficial() : inputs.targetOfficial(),
                old ? inputs.legacySrg() : inputs.targetSrg(), development, old);
            // A TreeSet gives a sorted, duplicate-free root set before normalization.
            TreeSet<String> roots = new TreeSet<>();
            for (String canonical : List.of(ARMOR, ITEM, MATERIAL, MATERIALS, SLOT, PROPS, VANISHABLE, STACK,
                "net/minecraft/world/level/block/DispenserBlock"))
                roots.add(ns.productionClass(canonical));
            // The armor marker interface differs by side: Wearable on the source, Equipable on the
            // target.
            roots.add(ns.productionClass(old ? WEARABLE : EQUIPABLE));
            // Only the target has the armor-type enum, so the source index never contains it.
            if (!old) roots.add(ns.productionClass(ARMOR_TYPE));
            index = ns.normalize(roots);
        }

        /**
         * Checks the exact access, superclass and interface set of every audited class. It must
         * run before type or member so that the report describes only verified shapes.
         */
        void hierarchy()
        {
            // ArmorItem must extend Item and implement exactly the one side-specific marker
            // interface.
            exact(ARMOR, Opcodes.ACC_PUBLIC, ns.productionClass(ITEM), Set.of(ns.productionClass(old ? WEARABLE : EQUIPABLE)));
            exact(MATERIAL, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE, "java/lang/Object", Set.of());
            // The target enum must also implement StringRepresentable; that name and the other
            // literal parent and interface names below are compared untranslated.
            exact(MATERIALS, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, "java/lang/Enum",
                old ? Set.of(ns.productionClass(MATERIAL)) : Set.of(ns.productionClass(MATERIAL), "net/minecraft/util/StringRepresentable"));
            exact(SLOT, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, "java/lang/Enum", Set.of());
            exact(PROPS, Opcodes.ACC_PUBLIC, "java/lang/Object", Set.of());
            exact(VANISHABLE, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE, "java/lang/Object", Set.of());
            exact(old ? WEARABLE : EQUIPABLE, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE,
                "java/lang/Object", Set.of(ns.productionClass(VANISHABLE)));
            // Item's parent and interfaces differ by side: a Forge registry entry with two
            // interfaces on the source, plain Object with three on the target.
            exact(ITEM, Opcodes.ACC_PUBLIC, old ? "net/minecraftforge/registries/ForgeRegistryEntry" : "java/lang/Object",
                old ? Set.of("net/minecraft/util/IItemProvider", "net/minecraftforge/common/extensions/IForgeItem") :
                    Set.of("net/minecraft/world/flag/FeatureElement", "net/minecraft/world/level/ItemLike", "net/minecraftforge/common/extensions/IForgeItem"));
            exact(STACK, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, "net/minecraftforge/common/capabilities/CapabilityProvider",
                Set.of("net/minecraftforge/common/extensions/IForgeItemStack"));
            // Vanishable on both sides, and Wearable on the source, must declare no methods.
            // Equipable is not checked this way because the target expects methods on it.
            if (!require(ns.productionClass(VANISHABLE)).methods().isEmpty()
                || (old && !require(ns.productionClass(WEARABLE)).methods().isEmpty()))
                throw failure("Source marker interface contract changed");
            if (!old) exact(ARMOR_TYPE, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, "java/lang/Enum", Set.of());
        }

        void exact(String canonical, int access, String parent, Set<String> interfaces)
        {
            ApiIndex.ApiClass c = require(ns.productionClass(canonical));
            // The size check comes before the set comparison, so a duplicated interface in the
            // index fails even though a HashSet would collapse it. A null superName fails because
            // parent.equals(null) is false.
            if ((c.access() & CLASS_MASK) != access || !parent.equals(c.superName())
                || c.interfaces().size() != interfaces.size()
                || !new HashSet<>(c.interfaces()).equals(interfaces))
                throw failure("Hierarchy/access contract changed on " + side() + ": " + canonical);
        }

        /**
         * A missing superclass is reported as "" because Map.of rejects null values.
         */
        Map<String, Object> type(String canonical)
        {
            ApiIndex.ApiClass c = require(ns.productionClass(canonical));
            return Map.of("owner", c.name(), "access", c.access(), "superclass", Objects.toString(c.superName(), ""), "interfaces", c.interfaces());
        }

        /**
         * Translates the canonical owner, name and descriptor, then requires exactly one
         * declaration with that name and descriptor whose masked access equals the expected
         * access. It then checks the opcode against the owner kind and staticness, and finally the
         * descriptor's game types.
         */
        Map<String, Object> member(String owner, String name, String desc, int access, int opcode, boolean field)
        {
            String productionOwner = ns.productionClass(owner);
            String productionName = field ? ns.productionField(owner, name, desc) : ns.productionMethod(owner, name, desc);
            String descriptor = ns.productionDescriptor(desc);
            ApiIndex.ApiClass c = require(productionOwner);
            List<ApiIndex.ApiMember> matches = (field ? c.fields() : c.methods()).stream()
                .filter(m -> m.name().equals(productionName) && m.descriptor().equals(descriptor)).toList();
            // Zero matches, or more than one, fail the same way as an access difference.
            if (matches.size() != 1 || (matches.get(0).access() & (field ? FIELD_MASK : METHOD_MASK)) != access)
                throw failure("Exact declaration/access/opcode changed on " + side() + ": " + productionOwner + "." + productionName + descriptor);
            // Methods only: INVOKEINTERFACE must be used exactly when the owner class is an
            // interface. Fields skip this check.
            if (!field && (opcode == Opcodes.INVOKEINTERFACE) != ((c.access() & Opcodes.ACC_INTERFACE) != 0))
                throw failure("Invocation owner kind changed: " + productionOwner);
            // The opcode is compared with the expected access; the found access already equals it
            // under the mask, so the declaration's staticness agrees too. For example, GETSTATIC
            // with ACC_STATIC passes, while INVOKESPECIAL on a public <init> compares 0 with 0.
            if (((opcode == Opcodes.INVOKESTATIC || opcode == Opcodes.GETSTATIC) ? Opcodes.ACC_STATIC : 0) != (access & Opcodes.ACC_STATIC))
                throw failure("Invocation staticness mismatch: " + productionOwner);
            // Type.getType yields sort METHOD for method descriptors and OBJECT, ARRAY or a
            // primitive sort for field descriptors.
            descriptorTypes(Type.getType(descriptor));
            return Map.of("owner", productionOwner, "name", productionName, "descriptor", descriptor,
                "access", matches.get(0).access(), "expectedOpcode", opcode, "kind", field ? "FIELD" : "METHOD");
        }

        /**
         * Walks the return type and arguments, unwraps arrays to their element type, and ignores
         * primitives.
         */
        void descriptorTypes(Type type)
        {
            if (type.getSort() == Type.METHOD)
            {
                descriptorTypes(type.getReturnType());
                for (Type arg : type.getArgumentTypes()) descriptorTypes(arg);
                return;
            }
            if (type.getSort() == Type.ARRAY)
            {
                descriptorTypes(type.getElementType());
                return;
            }
            if (type.getSort() != Type.OBJECT)
                return;
            String owner = type.getInternalName();
            // Only net/minecraft and net/minecraftforge types must be present; java and com/google
            // types pass without lookup.
            if (!owner.startsWith("net/minecraft/") && !owner.startsWith("net/minecraftforge/"))
                return;
            // Looked up in the full development index, not the normalized one, so descriptor types
            // need not be audit roots.
            ApiIndex.ApiClass found = development.getClass(owner);
            if (found == null || (found.access() & Opcodes.ACC_PUBLIC) == 0)
                throw failure("Required public descriptor type absent on " + side() + ": " + owner);
        }

        /**
         * Every audited owner must be present and public in the normalized index.
         */
        ApiIndex.ApiClass require(String owner)
        {
            ApiIndex.ApiClass c = index.getClass(owner);
            if (c == null || (c.access() & Opcodes.ACC_PUBLIC) == 0)
                throw failure("Required public declaration absent on " + side() + ": " + owner);
            return c;
        }

        /**
         * Label used in failure messages to tell which index failed.
         */
        String side() { return old ? "source" : "target"; }
    }

    private static void complete(MappingInputs inputs)
    {
        // A null argument fails with NullPointerException rather than TransformationException.
        Objects.requireNonNull(inputs, "inputs");
        if (!inputs.complete() || inputs.scope() != MappingInputs.Scope.FULL_ENVIRONMENT)
            throw failure("Complete explicit source/target mapping and API inputs are required");
    }

    private static List<Map<String, Object>> freezeEntries(List<Map<String, Object>> entries)
    {
        // Freezes every entry in list order; the stream's toList result is unmodifiable.
        return entries.stream().map(IronHelmetApiAudit::freezeMap).toList();
    }

    private static Map<String, Object> freezeMap(Map<String, Object> values)
    {
        // Keeps the source map's iteration order; a null key throws NullPointerException.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(Objects.requireNonNull(k), freeze(v)));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Deep-copies into unmodifiable structures. Nested maps need String keys, lists are frozen
     * element by element, and only String, Boolean, Integer, Long, Float and Double pass
     * unchanged.
     */
    private static Object freeze(Object value)
    {
        if (value instanceof Map<?, ?> map)
        {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> {
                if (k instanceof String text) out.put(text, freeze(v));
                else throw new IllegalArgumentException("String report keys required");
            });
            return Collections.unmodifiableMap(out);
        }
        if (value instanceof List<?> list)
            return list.stream().map(IronHelmetApiAudit::freeze).toList();
        if (value instanceof String || value instanceof Boolean || value instanceof Integer
            || value instanceof Long || value instanceof Float || value instanceof Double)
            return value;
        // A null value also ends here, reported as "Unsupported report value: null".
        throw new IllegalArgumentException("Unsupported report value: " + Objects.toString(value));
    }

    /**
     * Builds a JVM object descriptor, for example ref(ITEM) gives
     * "Lnet/minecraft/world/item/Item;".
     */
    private static String ref(String owner) { return "L" + owner + ";"; }

    /**
     * Returns the exception rather than throwing it, so callers write "throw failure(...)" and
     * every message starts with the audit prefix.
     */
    private static TransformationException failure(String reason)
    {
        return new TransformationException("IRON_HELMET_API_AUDIT: " + reason);
    }
}
