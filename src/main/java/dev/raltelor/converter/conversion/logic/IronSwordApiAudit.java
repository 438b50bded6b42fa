/*
 * Checks that the iron-sword item API declares the expected classes, members, access flags and
 * invocation kinds on both the legacy source side and the newer target side, and records the
 * results as a frozen report. inspect builds one Side per direction, each mapping canonical names
 * to production names and indexing a normalized subset of the API. It then checks hierarchy,
 * paired declarations and target-only declarations in turn. Any mismatch throws at once, so a
 * Report exists only when every check passed. sourceLinkageApi is a separate entry point that only
 * confirms legacy linkage roots exist and returns their normalized index.
 */
package dev.raltelor.converter.conversion.logic;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.transformation.TransformationException;

import java.lang.reflect.Modifier;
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

/**
 * API-only audit for the native IRON sword surface.
 *
 * <p>Passing this audit shows only that concrete names, descriptors, access and opcode kind
 * match.  It does not qualify mining, combat, durability, anvil or multiplayer behavior.</p>
 */
public final class IronSwordApiAudit {
    private static final String ITEM = "net/minecraft/world/item/Item";
    private static final String SWORD = "net/minecraft/world/item/SwordItem";
    private static final String TIERED = "net/minecraft/world/item/TieredItem";
    private static final String TIER = "net/minecraft/world/item/Tier";
    private static final String TIERS = "net/minecraft/world/item/Tiers";
    private static final String MARKER = "net/minecraft/world/item/Vanishable";
    private static final String PROPS = "net/minecraft/world/item/Item$Properties";
    private static final String STACK = "net/minecraft/world/item/ItemStack";
    private static final String STATE = "net/minecraft/world/level/block/state/BlockState";
    private static final String LEVEL = "net/minecraft/world/level/Level";
    private static final String POSITION = "net/minecraft/core/BlockPos";
    private static final String PLAYER = "net/minecraft/world/entity/player/Player";
    private static final String LIVING = "net/minecraft/world/entity/LivingEntity";
    private static final String SLOT = "net/minecraft/world/entity/EquipmentSlot";
    private static final String INGREDIENT = "net/minecraft/world/item/crafting/Ingredient";
    private static final String ACTIONS = "net/minecraftforge/common/ToolActions";

    /**
     * Only these bits are compared, so flags such as synthetic, bridge or varargs on a member
     * never cause a mismatch. The reflection constants share bit values with the class-file flags,
     * so they can be tested against raw ASM access words.
     */
    private static final int MEMBER_MASK = Modifier.PUBLIC | Modifier.PRIVATE
            | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL
            | Modifier.NATIVE | Modifier.ABSTRACT;
    /**
     * Excludes the class-file super flag (0x20, not in this mask), which most compiled classes
     * carry. A public final enum therefore masks to 0x1 | 0x10 | 0x4000 = 0x4011 whether or not
     * that flag is set.
     */
    private static final int CLASS_MASK = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED
            | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT | Opcodes.ACC_ENUM;

    private IronSwordApiAudit() {}

    /** Normalized legacy API for source-linkage auditing; not Iron-Sword semantic equality. */
    public static ApiIndex sourceLinkageApi(MappingInputs inputs) {
        // Both entry points demand complete inputs in full-environment scope before reading any
        // index, and fail without partial output otherwise.
        Objects.requireNonNull(inputs, "inputs");
        if (!inputs.complete() || inputs.scope() != MappingInputs.Scope.FULL_ENVIRONMENT) {
            throw failure("Complete explicit source mapping and API inputs are required for linkage");
        }
        // Set.of has no defined iteration order, so when several roots are missing, which one is
        // named in the failure may vary.
        Set<String> roots = Set.of("net/minecraft/item/SwordItem", "net/minecraft/item/Item",
                "net/minecraft/item/Item$Properties", "net/minecraft/item/ItemTier",
                "net/minecraft/item/IItemTier",
                "net/minecraftforge/registries/DeferredRegister",
                "net/minecraftforge/registries/ForgeRegistries",
                "net/minecraftforge/fml/RegistryObject",
                "net/minecraftforge/registries/IForgeRegistry",
                "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext",
                "net/minecraftforge/eventbus/api/IEventBus",
                "net/minecraftforge/fml/common/Mod");
        for (String root : roots) {
            if (!inputs.legacyApi().hasClass(root)) {
                throw failure("Source linkage root absent: " + root);
            }
        }
        // Normalization uses the legacy official and intermediate mappings and is limited to these
        // roots, so the returned index covers only this linkage surface.
        return new LogicApiNamespace(inputs.legacyOfficial(), inputs.legacySrg(), inputs.legacyApi(),
                true).normalize(roots);
    }

    public static Report inspect(MappingInputs inputs) {
        Objects.requireNonNull(inputs, "inputs");
        if (!inputs.complete() || inputs.scope() != MappingInputs.Scope.FULL_ENVIRONMENT) {
            throw failure("Complete explicit source/target mapping and API inputs are required");
        }

        // The boolean picks the legacy inputs (true) or the target inputs (false). Each Side
        // normalizes its own root set once here and reuses it for every check below.
        Side source = new Side(inputs, true);
        Side target = new Side(inputs, false);
        List<Map<String, Object>> hierarchy = new ArrayList<>();
        // Descriptions are collected before hierarchy() runs. If a later check fails, this list is
        // discarded along with everything else.
        for (String type : List.of(SWORD, TIERED, ITEM, TIER, TIERS, MARKER, PROPS)) {
            hierarchy.add(Map.of("canonical", type, "source", source.type(type),
                    "target", target.type(type)));
        }
        // Source is checked before target, so a failure on the source side hides any target
        // failure in the same run.
        source.hierarchy();
        target.hierarchy();

        List<Map<String, Object>> declarations = new ArrayList<>();
        // Descriptors are written in canonical names and translated per side by Side.member. For
        // example, the sword constructor becomes "(L<Tier>;IFL<Properties>;)V" with each side's
        // production class names.
        pair(declarations, source, target, SWORD, "<init>", "(" + ref(TIER)
                + "IF" + ref(PROPS) + ")V", Modifier.PUBLIC, Opcodes.INVOKESPECIAL);
        pair(declarations, source, target, TIERED, "<init>", "(" + ref(TIER)
                + ref(PROPS) + ")V", Modifier.PUBLIC, Opcodes.INVOKESPECIAL);
        pair(declarations, source, target, ITEM, "<init>", "(" + ref(PROPS) + ")V",
                Modifier.PUBLIC, Opcodes.INVOKESPECIAL);
        pair(declarations, source, target, PROPS, "<init>", "()V", Modifier.PUBLIC,
                Opcodes.INVOKESPECIAL);
        // Field checks pass ASM access constants. These use the same bit values as the Modifier
        // constants used for methods, so both compare against MEMBER_MASK the same way.
        field(declarations, source, target, TIERS, "IRON", ref(TIERS),
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, Opcodes.GETSTATIC);
        // Both attribute UUID fields must be exactly protected static final (0x4 | 0x8 | 0x10 =
        // 0x1C). A public or non-final declaration fails the audit.
        for (String uuid : List.of("BASE_ATTACK_DAMAGE_UUID", "BASE_ATTACK_SPEED_UUID")) {
            field(declarations, source, target, ITEM, uuid, "Ljava/util/UUID;",
                    Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, Opcodes.GETSTATIC);
        }
        pair(declarations, source, target, SWORD, "getDamage", "()F", Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, SWORD, "canAttackBlock", "(" + ref(STATE) + ref(LEVEL)
                + ref(POSITION) + ref(PLAYER) + ")Z", Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, SWORD, "getDestroySpeed", "(" + ref(STACK) + ref(STATE)
                + ")F", Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, SWORD, "hurtEnemy", "(" + ref(STACK) + ref(LIVING)
                + ref(LIVING) + ")Z", Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, SWORD, "mineBlock", "(" + ref(STACK) + ref(LEVEL)
                + ref(STATE) + ref(POSITION) + ref(LIVING) + ")Z", Modifier.PUBLIC,
                Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, SWORD, "isCorrectToolForDrops", "(" + ref(STATE) + ")Z",
                Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, SWORD, "getDefaultAttributeModifiers", "(" + ref(SLOT)
                + ")Lcom/google/common/collect/Multimap;", Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, TIERED, "getTier", "()" + ref(TIER),
                Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        pair(declarations, source, target, TIERED, "getEnchantmentValue", "()I", Modifier.PUBLIC,
                Opcodes.INVOKEVIRTUAL);
        // isValidRepairItem must be declared on both TieredItem and Item, so an override in the
        // subclass and the base declaration are each checked.
        for (String owner : List.of(TIERED, ITEM)) {
            pair(declarations, source, target, owner, "isValidRepairItem", "(" + ref(STACK)
                    + ref(STACK) + ")Z", Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL);
        }
        for (String method : List.of("defaultDurability", "durability")) {
            pair(declarations, source, target, PROPS, method, "(I)" + ref(PROPS), Modifier.PUBLIC,
                    Opcodes.INVOKEVIRTUAL);
        }
        for (String owner : List.of(TIER, TIERS)) {
            // Map.of iteration order is unspecified, so the entries are sorted by key to give the
            // declarations list a stable order from run to run.
            for (Map.Entry<String, String> method : Map.of(
                    "getUses", "()I",
                    "getSpeed", "()F",
                    "getAttackDamageBonus", "()F",
                    "getLevel", "()I",
                    "getEnchantmentValue", "()I",
                    "getRepairIngredient", "()" + ref(INGREDIENT)).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList()) {
                // On the Tier interface these methods must be public abstract and called with
                // INVOKEINTERFACE. On the Tiers enum they must be concrete and called with
                // INVOKEVIRTUAL. verify enforces this pairing against the owner's interface bit.
                int access = Modifier.PUBLIC | (owner.equals(TIER) ? Modifier.ABSTRACT : 0);
                int expected = owner.equals(TIER) ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
                pair(declarations, source, target, owner, method.getKey(), method.getValue(),
                        access, expected);
            }
        }

        // These declarations are checked only on the target side. They go through direct, which
        // maps the owner and descriptor but passes the member name through unchanged.
        List<Map<String, Object>> targetOnly = new ArrayList<>();
        targetOnly.add(target.direct(SWORD, "canPerformAction",
                "(" + ref(STACK) + "Lnet/minecraftforge/common/ToolAction;)Z",
                Modifier.PUBLIC, Opcodes.INVOKEVIRTUAL, false));
        for (String owner : List.of(TIER, TIERS)) {
            targetOnly.add(target.direct(owner, "getTag", "()Lnet/minecraft/tags/TagKey;",
                    Modifier.PUBLIC, owner.equals(TIER) ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL,
                    false));
        }
        // ToolActions is not a mapped class. It is added to the target Side's roots so that
        // require can find it in the normalized index.
        for (String field : List.of("SWORD_DIG", "SWORD_SWEEP")) {
            targetOnly.add(target.direct(ACTIONS, field, "Lnet/minecraftforge/common/ToolAction;",
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, Opcodes.GETSTATIC, true));
        }
        targetOnly.add(target.direct(ACTIONS, "DEFAULT_SWORD_ACTIONS", "Ljava/util/Set;",
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, Opcodes.GETSTATIC, true));
        // getClass cannot return null here, because source.type(SWORD) in the hierarchy loop
        // already required the class in the same index. The check fails if the source sword
        // declares any method of this name, whatever its descriptor.
        if (source.index.getClass(source.ns.productionClass(SWORD)).methods().stream()
                .anyMatch(method -> method.name().equals("canPerformAction"))) {
            throw failure("Unexpected source SwordItem tool-action override; source contract changed");
        }

        // Map.of rejects null values, so a supplied input with a null id, hash or origin throws
        // NullPointerException here.
        List<Map<String, Object>> provenance = inputs.sources().stream().map(supplied -> Map.<String, Object>of(
                "id", supplied.id(), "sha256", supplied.sha256(), "origin", supplied.origin())).toList();
        return new Report(hierarchy, declarations, targetOnly, provenance);
    }

    /**
     * Holds only lists that were deep-copied and made unmodifiable, so later changes to the lists
     * passed in cannot alter a Report.
     */
    public record Report(
            List<Map<String, Object>> hierarchy,
            List<Map<String, Object>> declarations,
            List<Map<String, Object>> targetOnlyDeclarations,
            List<Map<String, Object>> suppliedProvenance) {
        /**
         * freezeEntries rebuilds every map and nested value. A null value, a non-string nested
         * key, or a value type outside the allowed set throws IllegalArgumentException, and the
         * Report is not created.
         */
        public Report {
            hierarchy = freezeEntries(hierarchy);
            declarations = freezeEntries(declarations);
            targetOnlyDeclarations = freezeEntries(targetOnlyDeclarations);
            suppliedProvenance = freezeEntries(suppliedProvenance);
        }

        /**
         * Builds a fixed-order tree for serialization. The top-level fields and the status stay
         * constant whatever was checked: status is always UNSUPPORTED, and passing checks only
         * upgrade declarationStatus to describe what was compared.
         */
        public Map<String, Object> toTree() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("schemaVersion", 1);
            result.put("audit", "IRON_SWORD_SEMANTIC_CONTRACT");
            result.put("status", "UNSUPPORTED");
            result.put("declarationStatus", "CHECKED_EXACT_DECLARATIONS");
            result.put("candidateGenerated", false);
            result.put("mappingRulesEmitted", 0);
            result.put("classesExecuted", false);
            result.put("nativeValidation", "NOT_RUN");
            result.put("hierarchy", hierarchy);
            result.put("declarations", declarations);
            result.put("targetOnlyDeclarations", targetOnlyDeclarations);
            result.put("suppliedProvenance", suppliedProvenance);
            // Facts and blockers are rebuilt on each call from literals in this class. They do not
            // depend on the inputs or on this Report's lists.
            result.put("knownFacts", reviewedFacts());
            result.put("semanticBlockers", blockers());
            result.put("limitations", List.of(
                    "Declaration/access/opcode agreement is not semantic equivalence and is not MappingConfidence.VERIFIED.",
                    "ApiIndex contains no method bodies; supplied provenance is not authentication of those bodies or of this index.",
                    "Pinned historical source/body facts below do not attest behavior of caller-supplied API declarations.",
                    "No complete inventory of inherited Item/Forge behavior, vanilla-default tag equality, anvil, breakage, combat, reload or multiplayer qualification.",
                    "No constructor-only conversion, migration recipe, runtime adapter or public-profile expansion is authorized."));
            return Collections.unmodifiableMap(result);
        }
    }

    /**
     * Every value here is a stored literal, not computed from the API index. For example,
     * attackDamage 5.0F is written directly, not added up from the scope's 3 and the tier's 2.0F
     * bonus. Changing the index never changes these values.
     */
    private static Map<String, Object> reviewedFacts() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("evidenceKind", "PINNED_SOURCE_REVIEW_NOT_DERIVED_FROM_API_INDEX");
        result.put("sourceVersion", "1.16.5-36.2.42");
        result.put("targetVersion", "1.20.1-47.4.23");
        result.put("sourceApiSha256", "1a3e71d6ccb8461fe9d94f4c63551fe52a8c0c01116572c49a0c3253d0506b03");
        result.put("targetApiSha256", "b820f2243c37f060b17678f3a23c868da14d35ebf82ee47b4035b1718c0952ee");
        result.put("sourceArchiveSha256", "bbefea00920db6daa6158d572a1707be4d703b6583103fe23bf2be39b95f3074");
        result.put("targetArchiveSha256", "4bd0c79722713a8e6c47a6c5f91b1063f80a61d70850e21eba058bc43b6bb555");
        result.put("targetSwordEfficientJsonSha256", "c0d4eea081a28fb00677250798158232911220faf6dda3531c2cee9a3fec9eda");
        result.put("scope", "Native IRON, 3, -2.4F, fresh Item.Properties; no subclass/custom tier/additional properties");
        result.put("ironTier", Map.of("level", 2, "uses", 250, "speed", 6.0F,
                "damageBonus", 2.0F, "enchantmentValue", 14, "repairIngredient", "minecraft:iron_ingot"));
        // (double) -2.4F widens the float, giving about -2.4000000953674316 rather than exactly
        // -2.4, which records the value as a float converted to double.
        result.put("construction", Map.of("attackDamage", 5.0F, "attackSpeedAsDouble", (double) -2.4F,
                "maxDamage", 250, "maxStackSize", 1, "slot", "MAINHAND", "modifierOperation", "ADDITION"));
        result.put("attributeUuids", Map.of("damage", "cb3f55d3-645c-4f38-a497-9c13a33db5cf",
                "speed", "fa233e1c-4180-4865-b01b-bcce9785aca3"));
        result.put("repair", "Tier ingredient predicate first, then superclass fallback; anvil costs/consumption are not qualified");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Lists the behavioral gaps that keep the audit UNSUPPORTED even when every declaration
     * matches. The order is fixed by List.of.
     */
    private static List<Map<String, Object>> blockers() {
        return List.of(
                blocker("SWORD_MINING_PREDICATE_DRIFT",
                        "Material.PLANT/REPLACEABLE_PLANT/CORAL/VEGETABLE or LEAVES after COBWEB",
                        "Reloadable SWORD_EFFICIENT tag after COBWEB",
                        "No implemented scoped Material-to-tag semantic recipe. A replaced empty target tag gives a source-based counterexample; no vanilla-default mismatch or native test is claimed."),
                blocker("SWORD_TOOL_ACTION_AND_SWEEP_DRIFT",
                        "Player sweep dispatch checks instanceof SwordItem",
                        "SwordItem.DEFAULT_SWORD_ACTIONS includes SWORD_DIG/SWORD_SWEEP; player queries canPerformAction",
                        "No implemented contract preserving target Forge integrations, custom action handling and sweep dispatch."),
                blocker("TIER_AND_INHERITED_BEHAVIOR_UNQUALIFIED",
                        "IItemTier and Item inherit legacy Forge contracts",
                        "Tier adds tag/sorting integration; Item has different ancestry/feature contracts",
                        "Matching constructor, modifiers, repair and durability facts do not prove inherited gameplay, save/load, reload, combat or multiplayer."));
    }

    /**
     * Every blocker has status UNSUPPORTED and implementedRecipe false. Key order inside each map
     * is unspecified because Map.of is used.
     */
    private static Map<String, Object> blocker(String id, String source, String target, String reason) {
        return Map.of("id", id, "status", "UNSUPPORTED", "source", source,
                "target", target, "reason", reason, "implementedRecipe", false);
    }

    /**
     * Checks the method on the source side first and then on the target side. Both calls run
     * before output.add, so a failure on either side adds nothing to the list.
     */
    private static void pair(List<Map<String, Object>> output, Side source, Side target,
            String owner, String name, String descriptor, int access, int opcode) {
        output.add(Map.of("canonicalOwner", owner, "canonicalName", name,
                "canonicalDescriptor", descriptor,
                "source", source.member(owner, name, descriptor, access, opcode, false),
                "target", target.member(owner, name, descriptor, access, opcode, false),
                "evidenceKind", "DECLARATION_ONLY"));
    }

    /**
     * Same as pair, except it looks members up among fields. For fields, the expected opcode is
     * only recorded and never compared against anything.
     */
    private static void field(List<Map<String, Object>> output, Side source, Side target,
            String owner, String name, String descriptor, int access, int opcode) {
        output.add(Map.of("canonicalOwner", owner, "canonicalName", name,
                "canonicalDescriptor", descriptor,
                "source", source.member(owner, name, descriptor, access, opcode, true),
                "target", target.member(owner, name, descriptor, access, opcode, true),
                "evidenceKind", "DECLARATION_ONLY"));
    }

    /**
     * One direction of the audit. index is the normalized root subset used for exact class and
     * member lookups. development is the raw API index, used only to confirm that types named
     * inside descriptors exist.
     */
    private static final class Side {
        final boolean old;
        final LogicApiNamespace ns;
        final ApiIndex index;
        final ApiIndex development;

        /**
         * The flag is stored before normalization so that namespace translation and failure labels
         * both follow the chosen side.
         */
        Side(MappingInputs inputs, boolean old) {
            this.old = old;
            this.development = old ? inputs.legacyApi() : inputs.targetApi();
            this.ns = new LogicApiNamespace(old ? inputs.legacyOfficial() : inputs.targetOfficial(),
                    old ? inputs.legacySrg() : inputs.targetSrg(), this.development, old);
            // A TreeSet sorts the production root names, so normalize always receives them in the
            // same order.
            TreeSet<String> roots = new TreeSet<>();
            for (String root : List.of(SWORD, TIERED, ITEM, TIER, TIERS, MARKER, PROPS)) {
                roots.add(ns.productionClass(root));
            }
            if (!old) {
                roots.add(ACTIONS);
            }
            this.index = ns.normalize(roots);
        }

        /**
         * Reports a class's production name, raw access, superclass and interfaces. A null
         * superclass becomes "" because Map.of rejects null values.
         */
        Map<String, Object> type(String canonical) {
            ApiIndex.ApiClass declaration = require(ns.productionClass(canonical));
            return Map.of("owner", declaration.name(), "access", declaration.access(),
                    "superclass", Objects.toString(declaration.superName(), ""),
                    "interfaces", declaration.interfaces());
        }

        /**
         * Checks run in a fixed order and stop at the first mismatch. Item is checked separately
         * below because its expected superclass and interfaces differ between the two sides.
         */
        void hierarchy() {
            checkClass(SWORD, Modifier.PUBLIC, TIERED, List.of(MARKER));
            checkClass(TIERED, Modifier.PUBLIC, ITEM, List.of());
            checkClass(TIER, Modifier.PUBLIC | Modifier.INTERFACE | Modifier.ABSTRACT, null, List.of());
            checkClass(MARKER, Modifier.PUBLIC | Modifier.INTERFACE | Modifier.ABSTRACT, null, List.of());
            checkClass(TIERS, Modifier.PUBLIC | Modifier.FINAL | Opcodes.ACC_ENUM, null, List.of(TIER));
            checkClass(PROPS, Modifier.PUBLIC, null, List.of());
            ApiIndex.ApiClass item = require(ns.productionClass(ITEM));
            if ((item.access() & CLASS_MASK) != Modifier.PUBLIC) {
                throw failure("Item access changed");
            }
            // These expected names are literal production names, not translated through the
            // namespace, so a change in mapping does not affect them.
            String forgeEntry = old ? "net/minecraftforge/registries/ForgeRegistryEntry" : "java/lang/Object";
            Set<String> expectedInterfaces = old
                    ? Set.of("net/minecraft/util/IItemProvider", "net/minecraftforge/common/extensions/IForgeItem")
                    : Set.of("net/minecraft/world/flag/FeatureElement", "net/minecraft/world/level/ItemLike",
                            "net/minecraftforge/common/extensions/IForgeItem");
            // Interfaces are compared as sets, so order is ignored, but any extra or missing
            // interface fails the check.
            if (!forgeEntry.equals(item.superName()) || !new HashSet<>(item.interfaces()).equals(expectedInterfaces)) {
                throw failure("Item ancestry changed on " + side());
            }
            ApiIndex.ApiClass vanishable = require(ns.productionClass(MARKER));
            // Any declared method, abstract or not, makes this interface fail the marker check.
            if (!vanishable.methods().isEmpty()) {
                throw failure("Vanishable is no longer a marker interface");
            }
        }

        /**
         * Masked access must equal the expected value exactly, so a public interface needs exactly
         * PUBLIC | INTERFACE | ABSTRACT (0x601). A null superCanonical means java/lang/Enum for
         * Tiers and java/lang/Object for everything else, interfaces included.
         */
        void checkClass(String canonical, int access, String superCanonical, List<String> interfaces) {
            ApiIndex.ApiClass declaration = require(ns.productionClass(canonical));
            String expectedSuper = superCanonical == null
                    ? canonical.equals(TIERS) ? "java/lang/Enum" : "java/lang/Object"
                    : ns.productionClass(superCanonical);
            Set<String> expectedInterfaces = new HashSet<>();
            for (String interfaceName : interfaces) {
                expectedInterfaces.add(ns.productionClass(interfaceName));
            }
            if ((declaration.access() & CLASS_MASK) != access
                    || !expectedSuper.equals(declaration.superName())
                    || !new HashSet<>(declaration.interfaces()).equals(expectedInterfaces)) {
                throw failure("Hierarchy/access contract changed on " + side() + ": " + canonical);
            }
        }

        /**
         * Translates owner, member name and descriptor into this side's production namespace
         * before the exact lookup.
         */
        Map<String, Object> member(String owner, String name, String descriptor, int access,
                int opcode, boolean field) {
            return verify(ns.productionClass(owner),
                    field ? ns.productionField(owner, name, descriptor)
                            : ns.productionMethod(owner, name, descriptor),
                    ns.productionDescriptor(descriptor), access, opcode, field);
        }

        /**
         * A net/minecraftforge/ owner is kept as written and any other owner is mapped. The member
         * name is never mapped, so it must already match the production name on the target.
         */
        Map<String, Object> direct(String owner, String name, String descriptor, int access,
                int opcode, boolean field) {
            return verify(owner.startsWith("net/minecraftforge/") ? owner : ns.productionClass(owner),
                    name, ns.productionDescriptor(descriptor), access, opcode, field);
        }

        /**
         * Exactly one member must match both name and descriptor, and its masked access must equal
         * the expected value. Zero matches and duplicate matches both fail.
         */
        Map<String, Object> verify(String owner, String name, String descriptor, int access,
                int opcode, boolean field) {
            ApiIndex.ApiClass declaration = require(owner);
            List<ApiIndex.ApiMember> members = field ? declaration.fields() : declaration.methods();
            List<ApiIndex.ApiMember> matches = members.stream().filter(member ->
                    member.name().equals(name) && member.descriptor().equals(descriptor)).toList();
            if (matches.size() != 1 || (matches.get(0).access() & MEMBER_MASK) != access) {
                throw failure("Exact declaration/access/opcode contract changed on " + side()
                        + ": " + owner + "." + name + descriptor);
            }
            // For methods, the expected opcode must agree with the owner's kind: INVOKEINTERFACE
            // only for an interface owner. INVOKEVIRTUAL or INVOKESPECIAL on an interface owner
            // fails.
            if (!field) {
                boolean ownerIsInterface = (declaration.access() & Modifier.INTERFACE) != 0;
                if ((opcode == Opcodes.INVOKEINTERFACE) != ownerIsInterface) {
                    throw failure("Invocation owner kind changed: " + owner);
                }
            }
            // Runs only after the member matched, so descriptor types are checked just for
            // declarations that exist.
            descriptorTypes(Type.getType(descriptor));
            // Records the raw, unmasked access of the match, so flags ignored by MEMBER_MASK still
            // show in the report.
            return Map.of("owner", owner, "name", name, "descriptor", descriptor,
                    "access", matches.get(0).access(), "expectedOpcode", opcode, "kind", field ? "FIELD" : "METHOD");
        }

        /**
         * Recursively walks a descriptor. For a method type it visits the return type and each
         * argument, unwraps arrays to their element type, and skips primitives and void. For
         * "(L…ItemStack;L…ToolAction;)Z", both object types are checked and Z is skipped.
         */
        void descriptorTypes(Type type) {
            if (type.getSort() == Type.METHOD) {
                descriptorTypes(type.getReturnType());
                for (Type argument : type.getArgumentTypes()) {
                    descriptorTypes(argument);
                }
                return;
            }
            if (type.getSort() == Type.ARRAY) {
                descriptorTypes(type.getElementType());
                return;
            }
            if (type.getSort() != Type.OBJECT) {
                return;
            }
            String owner = type.getInternalName();
            // JDK and third-party types such as java/util/UUID or the collection Multimap are not
            // checked.
            if (!owner.startsWith("net/minecraft/") && !owner.startsWith("net/minecraftforge/")) {
                return;
            }
            // Every Minecraft/Forge type named by an audited descriptor must be a public class
            // in the development API.
            ApiIndex.ApiClass declaration = development.getClass(owner);
            if (declaration != null && (declaration.access() & Modifier.PUBLIC) != 0) {
                return;
            }
            throw failure("Required public descriptor type absent on " + side() + ": " + owner);
        }

        /**
         * Used for every class lookup in the normalized index. A class that is missing or lacks
         * the public bit fails with this side's label.
         */
        ApiIndex.ApiClass require(String owner) {
            ApiIndex.ApiClass declaration = index.getClass(owner);
            if (declaration == null || (declaration.access() & Modifier.PUBLIC) == 0) {
                throw failure("Required public declaration absent on " + side() + ": " + owner);
            }
            return declaration;
        }

        String side() {
            return old ? "source" : "target";
        }
    }
    /**
     * Applies freezeMap to each entry and returns an unmodifiable list from Stream.toList.
     */
    private static List<Map<String, Object>> freezeEntries(List<Map<String, Object>> values) {
        return values.stream().map(IronSwordApiAudit::freezeMap).toList();
    }

    /**
     * Copies into a LinkedHashMap, so each frozen map keeps its source map's iteration order. A
     * null key throws NullPointerException.
     */
    private static Map<String, Object> freezeMap(Map<String, Object> source) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        source.forEach((key, value) -> values.put(Objects.requireNonNull(key), freezeValue(value)));
        return Collections.unmodifiableMap(values);
    }

    /**
     * Allows only nested maps with string keys, lists, strings, booleans, and integer, long, float
     * or double numbers. Anything else, including null, ends in the IllegalArgumentException
     * below.
     */
    private static Object freezeValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            map.forEach((key, nested) -> {
                if (!(key instanceof String text)) {
                    throw new IllegalArgumentException("Report keys must be strings");
                }
                values.put(text, freezeValue(nested));
            });
            return Collections.unmodifiableMap(values);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(IronSwordApiAudit::freezeValue).toList();
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Float || value instanceof Double) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported report value: " + Objects.toString(value));
    }

    /**
     * Builds an object type descriptor from an internal name. For example, "a/B" becomes "La/B;".
     */
    private static String ref(String internalName) {
        return "L" + internalName + ";";
    }

    /**
     * Returns the exception rather than throwing it, so every call site writes "throw
     * failure(...)". The prefix identifies this audit in the message.
     */
    private static TransformationException failure(String reason) {
        return new TransformationException("IRON_SWORD_API_AUDIT: " + reason);
    }
}
