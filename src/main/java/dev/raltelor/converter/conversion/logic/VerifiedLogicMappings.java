/*
 * Builds a verified mapping database that carries one set of owned legacy mod classes from a
 * source API baseline to a target one, accepting only classes and members that have an explicit
 * recipe. A static factory picks a mode by setting boolean flags. The constructor runs the
 * matching contract inspections on the source trees, checks the trees against the scan, builds the
 * class table and normalizes the source and target API indexes from the referenced roots.
 * compile() registers recipes, vets every invokedynamic site, requests scanned symbols from the
 * generic generator, and approves each class, external member, owned declaration and instruction
 * operand against both indexes. Approvals collect in the approved, bindings and review maps, which
 * become the Result; any mismatch throws a TransformationException whose message starts with a
 * code.
 */
package dev.raltelor.converter.conversion.logic;

import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.PUTSTATIC;

import dev.raltelor.converter.conversion.BooleanToggleBlockContract;
import dev.raltelor.converter.conversion.ClientConfigContract;
import dev.raltelor.converter.conversion.DurableItemContract;
import dev.raltelor.converter.conversion.EventPriorityContract;
import dev.raltelor.converter.conversion.HorizontalBlockContract;
import dev.raltelor.converter.conversion.ItemAttributeContract;
import dev.raltelor.converter.conversion.ItemAttributeDurabilityContract;
import dev.raltelor.converter.conversion.LifecycleSuiteContract;
import dev.raltelor.converter.conversion.OwnedStackDamageContract;
import dev.raltelor.converter.conversion.OwnedStackRepairUseContract;
import dev.raltelor.converter.conversion.PlainBlockContract;
import dev.raltelor.converter.conversion.ServerConfigContract;
import dev.raltelor.converter.conversion.StaticShapeBlockContract;
import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingCategory;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.converter.mapping.MappingDatabase;
import dev.raltelor.converter.mapping.MappingDatabaseGenerator;
import dev.raltelor.converter.mapping.MappingRule;
import dev.raltelor.converter.mapping.MappingStatus;
import dev.raltelor.converter.mapping.SymbolKind;
import dev.raltelor.converter.mapping.TargetSymbol;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.ReviewedLifecycleLambda;
import dev.raltelor.converter.transformation.ReviewedNetworkLambda;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.logic.FoodContractAdapter;
import dev.raltelor.runtime.compat.logic.LifecycleContractAdapter;
import dev.raltelor.runtime.compat.logic.LifecycleSuiteAdapter;
import dev.raltelor.runtime.compat.logic.PlainBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.PreservedLogicAdapter;
import dev.raltelor.runtime.compat.networking.SnapshotContractAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Builds the one narrow API/signature mapping set required by bounded own logic. */
public final class VerifiedLogicMappings {
  /**
   * Minecraft names here are canonical; before they become class-table keys or recipe owners they
   * pass through sourceNamespace or targetNamespace. Forge and JDK names are used as written on
   * both sides, except OLD_OBJECT, which the class table sends to NEW_OBJECT.
   */
  private static final String ITEM = "net/minecraft/world/item/Item";
  private static final String STACK = "net/minecraft/world/item/ItemStack";
  private static final String PROPERTIES = "net/minecraft/world/item/Item$Properties";
  private static final String DEFERRED = "net/minecraftforge/registries/DeferredRegister";
  private static final String REGISTRIES = "net/minecraftforge/registries/ForgeRegistries";
  private static final String REGISTRY = "net/minecraftforge/registries/IForgeRegistry";
  /**
   * OLD_OBJECT and NEW_OBJECT are the one pair in the base class table whose names differ without
   * a namespace lookup; approveClass still requires each to be found in its own side's index with
   * matching kind bits.
   */
  private static final String OLD_OBJECT = "net/minecraftforge/fml/RegistryObject";
  private static final String NEW_OBJECT = "net/minecraftforge/registries/RegistryObject";
  private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
  private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
  private static final String MOD = "net/minecraftforge/fml/common/Mod";
  private static final String SUPPLIER = "java/util/function/Supplier";
  private static final String OPERATOR = "java/util/function/IntUnaryOperator";
  private static final String METAFACTORY = "java/lang/invoke/LambdaMetafactory";
  /**
   * Exact bootstrap descriptor that an invokedynamic site must name; inspectDynamicSites rejects
   * any site whose bootstrap handle differs in tag, owner, name or this descriptor.
   */
  private static final String METAFACTORY_DESC =
      "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
          + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;"
          + "Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";
  /**
   * Types allowed only as the bootstrap machinery of an owned lambda. A scanned reference to one
   * must come from an invokedynamic instruction in a class with a vetted lambda, and
   * inspectInstructions rejects them as call owners, TypeInsn operands or inside an LDC type.
   */
  private static final Set<String> BOOTSTRAP_TYPES =
      Set.of("java/lang/invoke/LambdaMetafactory", "java/lang/invoke/MethodHandles",
          "java/lang/invoke/MethodHandles$Lookup", "java/lang/invoke/MethodHandle",
          "java/lang/invoke/MethodType", "java/lang/invoke/CallSite");
  /**
   * JDK types mapped to themselves in every mode; others such as java/lang/Class or java/lang/Enum
   * enter the class table only for the modes that add them in initializeReviewedTypes.
   */
  private static final Set<String> JDK_TYPES = Set.of("java/lang/Object", "java/lang/String",
      "java/lang/IllegalArgumentException", "java/lang/RuntimeException", "java/lang/Exception",
      "java/lang/Throwable", "java/lang/FunctionalInterface", SUPPLIER, OPERATOR);
  private static final String FOOD = "net/minecraft/world/food/FoodProperties";
  private static final String SETUP = "net/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent";
  private static final String SUBSCRIBER = "net/minecraftforge/fml/common/Mod$EventBusSubscriber";
  private static final String SUBSCRIBE = "net/minecraftforge/eventbus/api/SubscribeEvent";
  private static final String SPEC = "net/minecraftforge/common/ForgeConfigSpec";
  private static final String ATTRIBUTE = "net/minecraft/world/entity/ai/attributes/Attribute";
  private static final String MODIFIER = "net/minecraft/world/entity/ai/attributes/AttributeModifier";
  private static final String MODIFIER_OPERATION = "net/minecraft/world/entity/ai/attributes/AttributeModifier$Operation";
  private static final String EQUIPMENT_SLOT = "net/minecraft/world/entity/EquipmentSlot";
  /**
   * Guava collection types, mapped to themselves only in the item-attribute modes;
   * verifyItemAttributeTypes checks their exact shape in both API indexes.
   */
  private static final String MULTIMAP = "com/google/common/collect/Multimap";
  private static final String IMMUTABLE_MULTIMAP = "com/google/common/collect/ImmutableMultimap";
  private static final String MULTIMAP_BUILDER = "com/google/common/collect/ImmutableMultimap$Builder";

  /**
   * Sorted, unmodifiable copy of the owned class trees. Its key set must equal the scan's class
   * set, and every tree must serialize to the same bytes as the scanned node.
   */
  private final Map<String, ClassNode> own;
  private final LegacyReferenceScanner.ScanResult scan;
  private final MappingInputs inputs;
  /**
   * The namespaces turn canonical names into each side's production names; both API indexes are
   * normalized through them from the roots the constructor collects.
   */
  private final LogicApiNamespace sourceNamespace;
  private final LogicApiNamespace targetNamespace;
  private final ApiIndex sourceApi;
  private final ApiIndex targetApi;
  /** Production declaration to one target symbol and exact bytecode bridge. */
  private record Recipe(LegacySymbol source, TargetSymbol target, String contract, int opcode) {}
  /**
   * A member found by a lookup together with the class that declares it, which can be an ancestor
   * of the class searched; approval compares this owner with the recipe owner.
   */
  private record Declaration(String owner, ApiIndex.ApiMember member) {}
  /**
   * Class table from source internal name to target internal name. requireType rejects any
   * referenced owner that is not a key, nativeRecipe reads its target owner from here, and
   * externalAncestors uses it to translate owned classes' parents on the target side.
   */
  private final Map<String, String> classes = new TreeMap<>();
  /**
   * Recipes keyed by source symbol. A later put under the same key replaces the earlier one, so
   * the call order in buildRecipes decides which contract a shared symbol such as the Item
   * constructor ends up with.
   */
  private final Map<LegacySymbol, Recipe> recipes = new TreeMap<>();
  /**
   * Links an alias recipe, keyed on a class that only inherits the member, to the recipe of the
   * declaring class; approveExternal uses it to run the generator and owner checks against the
   * declaration.
   */
  private final Map<LegacySymbol, LegacySymbol> inheritedAliases = new TreeMap<>();
  /**
   * Approved rules per source symbol; add keeps the first rule and throws if a later one names a
   * different target.
   */
  private final Map<LegacySymbol, MappingRule> approved = new TreeMap<>();
  /**
   * Adapter id for each approved symbol, returned as Result.adapterBindings.
   */
  private final Map<LegacySymbol, String> bindings = new TreeMap<>();
  /**
   * One row per approved symbol, kept at its first version and returned as Result.rules.
   */
  private final Map<LegacySymbol, Map<String, Object>> review = new TreeMap<>();
  /**
   * Cache of JDK class shapes read from the platform class loader by jdkClass.
   */
  private final Map<String, ApiIndex.ApiClass> jdk = new HashMap<>();
  /**
   * Owned classes containing at least one vetted lambda site. inspectDynamicSites fills it and
   * requireBootstrapContext reads it, so dynamic sites must be inspected before references are
   * walked.
   */
  private final Set<String> lambdaClasses = new HashSet<>();
  /**
   * Generic generator output for the requested symbols; genericStatus and add report NOT_REQUESTED
   * while this is still null.
   */
  private MappingDatabase generated;
  /**
   * Mode flags fixed at construction. Each one enables recipe groups, extra class-table entries
   * and extra checks; orientationTransforms is derived from the horizontal contract inspection
   * instead of being passed in.
   */
  private final boolean lifecycle, food, durable, plainBlock, horizontalBlock,
      orientationTransforms, staticShapeBlock, booleanToggleBlock, itemAttributes,
      itemAttributeDurability, network;
  /**
   * Proofs returned by contract inspections of the source trees. A non-null proof marks its mode
   * active and supplies names, such as the item class or helper method, that later checks compare
   * against.
   */
  private final OwnedStackDamageContract.Proof ownedStackDamageProof;
  private final OwnedStackRepairUseContract.Proof ownedStackRepairUseProof;
  private final PlainBlockApiRecipe plainBlockRecipe;
  private final EventPriorityContract.Proof eventProof;
  private final ClientConfigContract.Proof clientConfigProof;
  private final ServerConfigContract.Proof serverConfigProof;
  private final LifecycleSuiteContract.Proof suiteProof;

  /**
   * Output of compile: the built database, the adapter id per approved symbol, both normalized API
   * indexes, the rule rows and, in plain-block modes, the resolved block recipe.
   */
  public record Result(MappingDatabase database, Map<LegacySymbol, String> adapterBindings,
      ApiIndex sourceApi, ApiIndex targetApi, List<Map<String, Object>> rules,
      PlainBlockApiRecipe plainBlockRecipe) {
    /**
     * Form for callers without a plain-block recipe; it leaves that component null.
     */
    public Result(MappingDatabase database, Map<LegacySymbol, String> adapterBindings,
        ApiIndex sourceApi, ApiIndex targetApi, List<Map<String, Object>> rules) {
      this(database, adapterBindings, sourceApi, targetApi, rules, null);
    }
    /**
     * Copies bindings into a sorted unmodifiable map and each rule row into an immutable map, so
     * later changes to the builder's mutable maps do not reach the Result. Map.copyOf rejects null
     * keys and values, so no row may contain null.
     */
    public Result { adapterBindings = Collections.unmodifiableMap(new TreeMap<>(adapterBindings));
      rules = rules.stream().map(Map::copyOf).toList(); }
  }

  /**
   * Chain of convenience constructors: each fixes the next flag to false and delegates, ending at
   * the full constructor. The positional flag order is lifecycle, food, network, events,
   * clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock, staticShapeBlock,
   * booleanToggleBlock, itemAttributes, itemAttributeDurability, ownedStackDamage,
   * ownedStackRepairUse; the static factories rely on this order when they pass bare booleans.
   */
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food) { this(sourceNodes, scan, inputs, lifecycle, food, false); }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, horizontalBlock, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock, boolean staticShapeBlock) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, horizontalBlock, staticShapeBlock, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock, boolean staticShapeBlock, boolean booleanToggleBlock) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, horizontalBlock, staticShapeBlock,
        booleanToggleBlock, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock, boolean staticShapeBlock, boolean booleanToggleBlock,
      boolean itemAttributes) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, horizontalBlock, staticShapeBlock,
        booleanToggleBlock, itemAttributes, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock, boolean staticShapeBlock, boolean booleanToggleBlock,
      boolean itemAttributes, boolean itemAttributeDurability) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, horizontalBlock, staticShapeBlock,
        booleanToggleBlock, itemAttributes, itemAttributeDurability, false);
  }
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock, boolean staticShapeBlock, boolean booleanToggleBlock,
      boolean itemAttributes, boolean itemAttributeDurability, boolean ownedStackDamage) {
    this(sourceNodes, scan, inputs, lifecycle, food, network, events, clientConfig,
        serverConfig, suite, durable, plainBlock, horizontalBlock, staticShapeBlock,
        booleanToggleBlock, itemAttributes, itemAttributeDurability, ownedStackDamage, false);
  }
  /**
   * Runs the requested contract inspections on the raw source nodes, then validates the input
   * against the scan, builds the class table and normalizes both API indexes. The flags and proofs
   * are assigned before initializeReviewedTypes because that method reads them, the namespaces and
   * the owned class names.
   */
  private VerifiedLogicMappings(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle,
      boolean food, boolean network, boolean events, boolean clientConfig,
      boolean serverConfig, boolean suite, boolean durable, boolean plainBlock,
      boolean horizontalBlock, boolean staticShapeBlock, boolean booleanToggleBlock,
      boolean itemAttributes, boolean itemAttributeDurability, boolean ownedStackDamage,
      boolean ownedStackRepairUse) {
    // Setting both owned-stack flags is rejected before any inspection runs.
    if (ownedStackDamage && ownedStackRepairUse) {
      throw failure("OWNED_STACK_REPAIR_USE_COMPOSITION",
          "Distinct private graphs cannot be combined through flags");
    }
    // In repair-use mode the damage proof is taken from the repair-use proof's stackProof, so
    // ownedStackDamageProof is non-null in both owned-stack modes and the damage recipes and type
    // checks also run for repair-use.
    ownedStackRepairUseProof = ownedStackRepairUse ? OwnedStackRepairUseContract.inspect(sourceNodes) : null;
    ownedStackDamageProof = ownedStackRepairUseProof != null
        ? ownedStackRepairUseProof.stackProof()
        : ownedStackDamage ? OwnedStackDamageContract.inspect(sourceNodes) : null;
    this.itemAttributes = itemAttributes;
    if (itemAttributes) ItemAttributeContract.inspect(sourceNodes);
    this.itemAttributeDurability = itemAttributeDurability;
    if (itemAttributeDurability) ItemAttributeDurabilityContract.inspect(sourceNodes);
    this.plainBlock = plainBlock;
    this.horizontalBlock = horizontalBlock;
    this.staticShapeBlock = staticShapeBlock;
    this.booleanToggleBlock = booleanToggleBlock;
    // These inspections throw when the source graph does not match; their return values are
    // dropped except where a proof or orientationTransforms is kept.
    if (booleanToggleBlock) BooleanToggleBlockContract.inspect(sourceNodes);
    if (staticShapeBlock) StaticShapeBlockContract.inspect(sourceNodes);
    // orientationTransforms is true only when the horizontal inspection reports it; it adds
    // Rotation and Mirror to the class table and the rotate, mirror and getValue recipes.
    orientationTransforms = horizontalBlock
        && HorizontalBlockContract.inspect(sourceNodes).orientationTransforms();
    // The plain cube contract is inspected only in the pure plain-block mode; the horizontal,
    // static-shape and boolean-toggle factories also set plainBlock but are covered by their own
    // inspections above.
    if (plainBlock && !horizontalBlock && !staticShapeBlock && !booleanToggleBlock) {
      PlainBlockContract.inspect(sourceNodes);
    }
    this.durable = durable;
    if (durable) DurableItemContract.inspect(sourceNodes);
    suiteProof = suite ? LifecycleSuiteContract.inspect(sourceNodes) : null;
    serverConfigProof = serverConfig ? ServerConfigContract.inspect(sourceNodes) : null;
    clientConfigProof = clientConfig ? ClientConfigContract.inspect(sourceNodes) : null;
    // With suite set, eventProof is taken from the suite proof and EventPriorityContract is not
    // inspected separately.
    eventProof = suiteProof != null ? suiteProof.events()
        : events ? EventPriorityContract.inspect(sourceNodes) : null;
    this.lifecycle = lifecycle; this.food = food; this.network = network;
    // Copies the source nodes into a sorted unmodifiable map; the inspections above have already
    // run on the caller's map.
    this.own = Collections.unmodifiableMap(new TreeMap<>(Objects.requireNonNull(sourceNodes)));
    this.scan = Objects.requireNonNull(scan); this.inputs = Objects.requireNonNull(inputs);
    // Mapping inputs must report themselves complete before anything else is derived from them.
    if (!inputs.complete()) throw failure("LOGIC_MAPPING_DATA_REQUIRED",
        "Explicit complete mapping/API data is required");
    // The owned set must be non-empty, within the scanner's class limit and carry exactly the
    // scanned class names, so no class can be added or dropped after scanning.
    if (own.isEmpty() || own.size() > LegacyReferenceScanner.MAX_CLASSES || !own.keySet().equals(scan.classes().keySet())) {
      throw failure("LOGIC_SOURCE_MISMATCH", "Source trees must match the complete owned scan");
    }
    for (Map.Entry<String, ClassNode> entry : own.entrySet()) {
      // Each entry must be present, be keyed by its own internal name, not be a protected
      // definition, and serialize to the same bytes as the scan's freshly read node.
      // ClassWriter(0) computes no frames or maxs, so an edit made to a tree after scanning shows
      // up as different bytes.
      if (entry.getValue() == null || !entry.getKey().equals(entry.getValue().name)
          || LegacyReferenceScanner.isProtectedDefinition(entry.getKey())
          || !Arrays.equals(bytes(entry.getValue()), bytes(scan.classes().get(entry.getKey()).readNode()))) {
        throw failure("LOGIC_SOURCE_MISMATCH", "Mutable/protected/unscanned class: " + entry.getKey());
      }
    }
    // Both namespaces are built from the mapping and API data of their own side; the trailing
    // boolean is true only for the legacy side.
    sourceNamespace = new LogicApiNamespace(inputs.legacyOfficial(), inputs.legacySrg(),
        inputs.legacyApi(), true);
    targetNamespace = new LogicApiNamespace(inputs.targetOfficial(), inputs.targetSrg(),
        inputs.targetApi(), false);
    // Must run after the flags, proofs and namespaces are set, since the class table depends on
    // them, and before the roots below, which read the table.
    initializeReviewedTypes();
    Set<String> sourceRoots = new TreeSet<>(); Set<String> targetRoots = new TreeSet<>();
    // API roots are the referenced external owners present in the class table, excluding java/
    // types and owned classes; each source root contributes its class-table target as a target
    // root.
    for (LegacyReferenceScanner.ExternalReference reference : scan.references()) {
      if (classes.containsKey(reference.owner()) && !reference.owner().startsWith("java/")
          && !own.containsKey(reference.owner())) {
        sourceRoots.add(reference.owner()); targetRoots.add(classes.get(reference.owner()));
      }
    }
    // IForgeRegistryEntry joins the source roots but is removed from the target roots;
    // approveClass skips this class in the same two modes.
    if (lifecycle || plainBlock) {
      sourceRoots.add("net/minecraftforge/registries/IForgeRegistryEntry");
      targetRoots.remove("net/minecraftforge/registries/IForgeRegistryEntry");
    }
    // Plain-block modes add block-property roots on each side even without direct references:
    // Material and the block properties on the source, the properties, MapColor and
    // NoteBlockInstrument on the target.
    if (plainBlock) {
      sourceRoots.add(sourceNamespace.productionClass("net/minecraft/world/level/material/Material"));
      sourceRoots.add(sourceNamespace.productionClass("net/minecraft/world/level/block/state/"
          + "BlockBehaviour$Properties"));
      for (String canonical : List.of(
          "net/minecraft/world/level/block/state/BlockBehaviour$Properties",
          "net/minecraft/world/level/material/MapColor",
          "net/minecraft/world/level/block/state/properties/NoteBlockInstrument")) {
        targetRoots.add(targetNamespace.productionClass(canonical));
      }
    }
    // Every later requireApiClass, declared and externalDeclaration lookup queries these two
    // indexes.
    sourceApi = sourceNamespace.normalize(sourceRoots);
    targetApi = targetNamespace.normalize(targetRoots);
    // The type-shape checks query the normalized indexes, so they run only after normalization.
    if (itemAttributes || itemAttributeDurability) verifyItemAttributeTypes();
    if (ownedStackDamageProof != null) verifyOwnedStackDamageTypesAndHooks();
    if (ownedStackRepairUseProof != null) verifyOwnedStackRepairUseTypesAndMembers();
    // The plain-block recipe is resolved last against both namespaces and indexes; during compile
    // it may consume references and instructions, which then skip the generic checks.
    plainBlockRecipe = plainBlock
        ? PlainBlockApiRecipe.resolve(sourceNamespace, targetNamespace, sourceApi, targetApi,
            staticShapeBlock) : null;
  }

  /**
   * Default entry with all flags off, compiling only the base item, deferred-register, JDK and
   * lambda recipes.
   */
  public static Result compile(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return compile(sourceNodes, scan, inputs, false);
  }
  public static Result compile(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs, boolean lifecycle) {
    return new VerifiedLogicMappings(sourceNodes, scan, inputs, lifecycle, false).compile();
  }
  /**
   * Sets only food, the second flag; food also selects FoodContractAdapter in remapDescriptor and
   * the food-properties adapter for food contracts.
   */
  public static Result compileFood(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(sourceNodes, scan, inputs, false, true).compile();
  }
  /**
   * Sets only network, which replaces the whole recipe set with networkRecipes and remaps
   * descriptors through SnapshotContractAdapter.
   */
  public static Result compileNetwork(Map<String, ClassNode> sourceNodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(sourceNodes, scan, inputs, false, false, true).compile();
  }

  /**
   * Sets only durable, the eighth positional flag.
   */
  public static Result compileDurableItem(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, true).compile();
  }

  /**
   * Sets only plainBlock, the ninth flag, so PlainBlockContract.inspect runs.
   */
  public static Result compilePlainBlock(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, true).compile();
  }
  /**
   * Sets plainBlock and horizontalBlock together, so the plain-block recipes and class entries
   * apply while the horizontal inspection replaces the plain cube inspection.
   */
  public static Result compileHorizontalBlock(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, true, true).compile();
  }
  /**
   * Sets plainBlock and staticShapeBlock; the Block constructor recipe then carries the
   * static-shape contract name.
   */
  public static Result compileStaticShapeBlock(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, true, false, true).compile();
  }
  /**
   * Sets plainBlock and booleanToggleBlock; boolean-toggle takes precedence in the Block
   * constructor contract choice in buildRecipes.
   */
  public static Result compileBooleanToggleBlock(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, true, false, false, true).compile();
  }

  /**
   * Sets only itemAttributes, the thirteenth flag.
   */
  public static Result compileItemAttributes(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, false, false, false, false, true).compile();
  }

  /**
   * Sets only itemAttributeDurability, the fourteenth flag; most item-attribute checks also apply
   * under it.
   */
  public static Result compileItemAttributeDurability(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, false, false, false, false, false, true).compile();
  }

  /**
   * Sets only ownedStackDamage, the fifteenth flag.
   */
  public static Result compileOwnedStackDamage(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, true).compile();
  }

  /**
   * Sets only ownedStackRepairUse, the sixteenth flag; the constructor derives the damage proof
   * from its proof.
   */
  public static Result compileOwnedStackRepairUse(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, true)
        .compile();
  }
  /**
   * Sets lifecycle and suite, the first and seventh flags; the suite proof also supplies the event
   * proof.
   */
  public static Result compileLifecycleSuite(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, true, false, false, false,
        false, false, true).compile();
  }
  /**
   * Sets lifecycle and serverConfig, the sixth flag.
   */
  public static Result compileServerConfig(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, true, false, false, false, false, true)
        .compile();
  }
  /**
   * Sets lifecycle and clientConfig, the fifth flag.
   */
  public static Result compileClientConfig(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, true, false, false, false, true)
        .compile();
  }
  /**
   * Sets lifecycle and events, the fourth flag.
   */
  public static Result compileEvents(Map<String, ClassNode> nodes,
      LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
    return new VerifiedLogicMappings(nodes, scan, inputs, true, false, false, true)
        .compile();
  }

  /**
   * Runs approval in a fixed order: recipes, dynamic sites, references and generic generation,
   * class and member approval, override-only recipes, owned declarations, then owned instructions.
   * Declarations precede instructions because memberCall looks up the approved rule of an owned
   * declaration to alias calls to it.
   */
  private Result compile() {
    // Without the catalog entry for the symbol-contract adapter nothing is compiled.
    if (AdapterCatalog.find("logic.symbol-contracts.v1").isEmpty())
      throw failure("LOGIC_ADAPTER_MISSING", "Implemented descriptor-operation catalog entry is required");
    buildRecipes();
    // Dynamic sites are vetted before the reference loop so lambdaClasses is filled when
    // requireBootstrapContext reads it, and so inspectInstructions can cast the second bootstrap
    // argument to Handle.
    for (ClassNode node : own.values()) inspectDynamicSites(node);
    Set<LegacySymbol> requested = new TreeSet<>();
    // Each scanned external reference must name an owner in the class table; a bootstrap type
    // needs a vetted lambda context, and annotations are limited to @Mod, @FunctionalInterface,
    // the two subscriber annotations in lifecycle mode and @Cancelable with an event proof.
    for (LegacyReferenceScanner.ExternalReference ref : scan.references()) {
      OperationControl.checkpoint();
      // References claimed by the plain-block recipe skip every check below and are not requested.
      if (plainBlockRecipe != null && plainBlockRecipe.consumesReference(ref, own)) continue;
      requireType(ref.owner());
      if (BOOTSTRAP_TYPES.contains(ref.owner())) requireBootstrapContext(ref);
      if (ref.kind() == LegacyReferenceScanner.ReferenceKind.ANNOTATION
          && !ref.owner().equals(MOD) && !ref.owner().equals("java/lang/FunctionalInterface")
          && (!lifecycle || !Set.of(SUBSCRIBER, SUBSCRIBE).contains(ref.owner()))
          && (eventProof == null || !ref.owner().equals(
              "net/minecraftforge/eventbus/api/Cancelable")))
        throw failure("LOGIC_UNSUPPORTED_ANNOTATION", ref.owner());
      // Every owner is requested as a class symbol; method and field references are also requested
      // as member symbols, while other kinds add only the owner.
      requested.add(LegacySymbol.classSymbol(ref.owner()));
      if (ref.kind() != LegacyReferenceScanner.ReferenceKind.METHOD
          && ref.kind() != LegacyReferenceScanner.ReferenceKind.FIELD) continue;
      requested.add(symbol(ref.owner(), ref.name(), ref.descriptor(),
          ref.kind() == LegacyReferenceScanner.ReferenceKind.FIELD));
    }
    // The generator runs once over all requested symbols; its output only feeds the status text in
    // rules and rows, since every rule here is built from a recipe or an owned declaration.
    generated = new MappingDatabaseGenerator(inputs).generate(requested);
    // Owned classes are recorded as identity rules before any external symbol is approved.
    for (String owner : own.keySet()) add(LegacySymbol.classSymbol(owner),
        TargetSymbol.classSymbol(owner), "logic.owned-class-identity.v1", "OWNED", "NONE");
    // Class symbols go through approveClass and member symbols through approveExternal with no
    // opcode, which skips the invocation-kind check that memberCall later applies with the
    // instruction's opcode.
    for (LegacySymbol symbol : requested) {
      if (symbol.kind() == SymbolKind.CLASS) approveClass(symbol.owner());
      else approveExternal(symbol, null);
    }
    // The static-shape override recipes are approved here whether or not a scanned reference names
    // them.
    if (staticShapeBlock) for (Recipe recipe : recipes.values()) if (Set.of(
        "static-shape.native-outline-override.v1", "static-shape.native-collision-override.v1")
        .contains(recipe.contract())) approveExternal(recipe.source(), null);
    // Boolean-toggle override recipes are approved and then resolved from Block upward in both
    // indexes; the declaration found must sit on the recipe owner on each side. For example, use
    // is expected on BlockBehaviour, so a use declared on Block itself on either side is found
    // first and fails.
    if (booleanToggleBlock) for (Recipe recipe : recipes.values()) if (Set.of(
        "boolean-toggle.protected-definition-override.v1",
        "boolean-toggle.native-use-override.v1").contains(recipe.contract())) {
      approveExternal(recipe.source(), null);
      Declaration from = externalDeclaration(sourceApi,
          sourceNamespace.productionClass("net/minecraft/world/level/block/Block"),
          recipe.source().name(), recipe.source().descriptor(), false, new HashSet<>());
      Declaration to = externalDeclaration(targetApi,
          targetNamespace.productionClass("net/minecraft/world/level/block/Block"),
          recipe.target().name(), recipe.target().descriptor(), false, new HashSet<>());
      if (from == null || to == null || !from.owner().equals(recipe.source().owner())
          || !to.owner().equals(recipe.target().owner()))
        throw failure("BOOLEAN_TOGGLE_OVERRIDE_OWNER_CHANGED", readable(recipe.source()));
    }
    // Item-attribute recipes are approved in both item-attribute modes, and the durability recipes
    // also when itemAttributeDurability is set.
    if (itemAttributes || itemAttributeDurability) for (Recipe recipe : recipes.values()) if (
        recipe.contract().startsWith("item-attributes.")
        || itemAttributeDurability && recipe.contract().startsWith("item-attribute-durability.")) {
      approveExternal(recipe.source(), null);
    }
    // Owned-stack recipes are approved by contract prefix; in repair-use mode both prefixes are
    // approved, because both proofs are non-null.
    if (ownedStackDamageProof != null) for (Recipe recipe : recipes.values()) if (
        recipe.contract().startsWith("owned-stack-damage.")) approveExternal(recipe.source(), null);
    if (ownedStackRepairUseProof != null) for (Recipe recipe : recipes.values()) if (
        recipe.contract().startsWith("owned-stack-repair-use.")) approveExternal(recipe.source(), null);
    for (ClassNode node : own.values()) inspectDeclarations(node);
    for (ClassNode node : own.values()) inspectInstructions(node);
    // The database holds one rule per approved symbol in sorted source order.
    MappingDatabase.Builder database = MappingDatabase.builder(); approved.values().forEach(database::add);
    // Rows follow the same sorted order, with the plain-block row appended last.
    ArrayList<Map<String, Object>> rules = new ArrayList<>(review.values());
    if (plainBlockRecipe != null) rules.add(plainBlockRecipe.review());
    return new Result(database.build(), bindings, sourceApi, targetApi, rules, plainBlockRecipe);
  }

  /**
   * Builds the class table for the active modes. Minecraft types are keyed by their source
   * production name and map to the target production name of the same canonical class; Forge, JDK,
   * Guava and Brigadier types map to themselves unless a mapping says otherwise. A type shared by
   * several modes is put repeatedly with the same value.
   */
  private void initializeReviewedTypes() {
    classes.put(sourceNamespace.productionClass(ITEM), targetNamespace.productionClass(ITEM));
    classes.put(sourceNamespace.productionClass(STACK), targetNamespace.productionClass(STACK));
    classes.put(sourceNamespace.productionClass(PROPERTIES),
        targetNamespace.productionClass(PROPERTIES));
    for (String owner : List.of(DEFERRED, REGISTRIES, REGISTRY, BUS, CONTEXT, MOD)) classes.put(owner, owner);
    classes.put(OLD_OBJECT, NEW_OBJECT);
    for (String owner : JDK_TYPES) classes.put(owner, owner);
    for (String owner : BOOTSTRAP_TYPES) classes.put(owner, owner);
    // Owned classes map to themselves so their names pass requireType.
    own.keySet().forEach(owner -> classes.put(owner, owner));
    if (plainBlock) {
      for (String canonical : List.of("net/minecraft/world/level/block/Block",
          "net/minecraft/world/item/BlockItem",
          "net/minecraft/world/level/block/state/BlockBehaviour",
          "net/minecraft/world/level/block/state/BlockBehaviour$Properties")) {
        classes.put(sourceNamespace.productionClass(canonical),
            targetNamespace.productionClass(canonical));
      }
      // The registry entry interface is an identity entry here, though approveClass skips it in
      // lifecycle and plain-block modes.
      classes.put("net/minecraftforge/registries/IForgeRegistryEntry",
          "net/minecraftforge/registries/IForgeRegistryEntry");
    }
    if (horizontalBlock) {
      for (String canonical : List.of("net/minecraft/world/level/block/state/BlockState",
          "net/minecraft/world/level/block/state/StateHolder",
          "net/minecraft/world/level/block/state/StateDefinition",
          "net/minecraft/world/level/block/state/StateDefinition$Builder",
          "net/minecraft/world/level/block/state/properties/BlockStateProperties",
          "net/minecraft/world/level/block/state/properties/Property",
          "net/minecraft/world/level/block/state/properties/DirectionProperty",
          "net/minecraft/core/Direction", "net/minecraft/world/item/context/BlockPlaceContext",
          "net/minecraft/world/item/context/UseOnContext")) {
        classes.put(sourceNamespace.productionClass(canonical), targetNamespace.productionClass(canonical));
      }
      classes.put("java/lang/Comparable", "java/lang/Comparable");
      classes.put("java/lang/Enum", "java/lang/Enum");
    }
    // Rotation and Mirror are added only when the horizontal inspection reported orientation
    // transforms.
    if (orientationTransforms) {
      for (String canonical : List.of("net/minecraft/world/level/block/Rotation",
          "net/minecraft/world/level/block/Mirror")) {
        classes.put(sourceNamespace.productionClass(canonical), targetNamespace.productionClass(canonical));
      }
    }
    if (staticShapeBlock) {
      for (String canonical : List.of("net/minecraft/world/level/block/state/BlockState",
          "net/minecraft/world/phys/shapes/VoxelShape",
          "net/minecraft/world/phys/shapes/CollisionContext",
          "net/minecraft/world/level/BlockGetter", "net/minecraft/core/BlockPos")) {
        classes.put(sourceNamespace.productionClass(canonical), targetNamespace.productionClass(canonical));
      }
    }
    if (booleanToggleBlock) {
      for (String canonical : List.of("net/minecraft/world/level/block/state/BlockState",
          "net/minecraft/world/level/block/state/StateHolder",
          "net/minecraft/world/level/block/state/StateDefinition",
          "net/minecraft/world/level/block/state/StateDefinition$Builder",
          "net/minecraft/world/level/block/state/properties/Property",
          "net/minecraft/world/level/block/state/properties/BooleanProperty",
          "net/minecraft/world/level/Level", "net/minecraft/core/BlockPos",
          "net/minecraft/world/entity/player/Player", "net/minecraft/world/InteractionHand",
          "net/minecraft/world/phys/BlockHitResult", "net/minecraft/world/InteractionResult")) {
        classes.put(sourceNamespace.productionClass(canonical), targetNamespace.productionClass(canonical));
      }
      for (String type : List.of("java/lang/Comparable", "java/lang/Enum", "java/lang/Boolean")) {
        classes.put(type, type);
      }
    }
    if (ownedStackRepairUseProof != null) {
      for (String canonical : List.of("net/minecraft/world/level/Level",
          "net/minecraft/world/entity/player/Player", "net/minecraft/world/entity/LivingEntity",
          "net/minecraft/world/InteractionHand",
          "net/minecraft/world/InteractionResultHolder")) {
        classes.put(sourceNamespace.productionClass(canonical),
            targetNamespace.productionClass(canonical));
      }
    }
    if (itemAttributes || itemAttributeDurability) {
      for (String canonical : List.of(
          "net/minecraft/world/entity/ai/attributes/Attribute",
          "net/minecraft/world/entity/ai/attributes/Attributes",
          "net/minecraft/world/entity/ai/attributes/AttributeModifier",
          "net/minecraft/world/entity/ai/attributes/AttributeModifier$Operation",
          "net/minecraft/world/entity/EquipmentSlot")) {
        classes.put(sourceNamespace.productionClass(canonical),
            targetNamespace.productionClass(canonical));
      }
      for (String type : List.of(MULTIMAP, IMMUTABLE_MULTIMAP, MULTIMAP_BUILDER,
          "java/util/UUID", "java/lang/Enum")) classes.put(type, type);
    }
    if (network) {
      for (String canonical : List.of("net/minecraft/resources/ResourceLocation",
          "net/minecraft/network/FriendlyByteBuf", "net/minecraft/network/Connection",
          "net/minecraft/server/level/ServerPlayer")) {
        classes.put(sourceNamespace.productionClass(canonical),
            targetNamespace.productionClass(canonical));
      }
      // Legacy Forge network types move from fml/network to network under the same relative name,
      // for example simple/SimpleChannel.
      for (String relative : List.of("NetworkRegistry", "NetworkDirection",
          "NetworkEvent$Context", "NetworkEvent", "simple/SimpleChannel",
          "simple/IndexedMessageCodec", "simple/IndexedMessageCodec$MessageHandler",
          "PacketDistributor", "PacketDistributor$PacketTarget")) {
        classes.put("net/minecraftforge/fml/network/" + relative,
            "net/minecraftforge/network/" + relative);
      }
      for (String identity : List.of("java/lang/Class", "java/lang/Enum", "java/lang/Integer",
          "java/lang/System", "java/io/PrintStream", "java/lang/Thread",
          "java/lang/Runnable", "java/util/Optional", "java/util/function/Predicate",
          "java/util/function/BiConsumer", "java/util/function/Function",
          "java/util/concurrent/CompletableFuture", "io/netty/buffer/ByteBuf")) {
        classes.put(identity, identity);
      }
    }
    // Suite and server-config modes take their event types from the contract classes' EVENT_TYPES
    // tables.
    if (suiteProof != null) {
      classes.putAll(LifecycleSuiteContract.EVENT_TYPES);
      classes.put("net/minecraftforge/fml/config/ModConfig", "net/minecraftforge/fml/config/ModConfig");
      classes.put("com/mojang/brigadier/arguments/BoolArgumentType",
          "com/mojang/brigadier/arguments/BoolArgumentType");
    }
    if (serverConfigProof != null) {
      classes.putAll(ServerConfigContract.EVENT_TYPES);
      classes.put("net/minecraftforge/common/MinecraftForge", "net/minecraftforge/common/MinecraftForge");
    }
    if (clientConfigProof != null) {
      for (String name : List.of("net/minecraftforge/fml/event/lifecycle/FMLClientSetupEvent",
          "net/minecraftforge/fml/loading/FMLEnvironment", "net/minecraftforge/api/distmarker/Dist"))
        classes.put(name, name);
    }
    if (eventProof != null) {
      for (String name : List.of("net/minecraftforge/common/MinecraftForge",
          "net/minecraftforge/eventbus/api/Event", "net/minecraftforge/eventbus/api/Cancelable")) {
        classes.put(name, name);
      }
    }
    // Items is added for both durable modes because each reads the iron ingot field.
    if (durable || itemAttributeDurability) classes.put(
        sourceNamespace.productionClass("net/minecraft/world/item/Items"),
        targetNamespace.productionClass("net/minecraft/world/item/Items"));
    if (food) {
      for (String canonical : List.of(FOOD,
          "net/minecraft/world/food/FoodProperties$Builder")) {
        classes.put(sourceNamespace.productionClass(canonical), targetNamespace.productionClass(canonical));
      }
    }
    // Lifecycle mode adds Forge event, config and Brigadier command types as identity entries,
    // plus the two Minecraft command classes through the namespaces.
    if (lifecycle) {
      for (String owner : List.of("net/minecraftforge/registries/IForgeRegistryEntry",
          "net/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent",
          "net/minecraftforge/fml/event/lifecycle/ParallelDispatchEvent",
          "net/minecraftforge/fml/common/Mod$EventBusSubscriber",
          "net/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus",
          "net/minecraftforge/eventbus/api/SubscribeEvent",
          "net/minecraftforge/eventbus/api/EventPriority",
          "net/minecraftforge/event/RegisterCommandsEvent",
          "net/minecraftforge/fml/ModLoadingContext", "net/minecraftforge/fml/config/ModConfig",
          "net/minecraftforge/fml/config/ModConfig$Type", "net/minecraftforge/common/ForgeConfigSpec",
          "net/minecraftforge/common/ForgeConfigSpec$Builder",
          "net/minecraftforge/common/ForgeConfigSpec$BooleanValue",
          "net/minecraftforge/common/ForgeConfigSpec$IntValue",
          "net/minecraftforge/common/ForgeConfigSpec$ConfigValue", "java/lang/Class", "java/lang/Enum",
          "java/lang/Number", "java/lang/Boolean", "java/lang/Integer", "java/lang/Runnable",
          "java/util/function/Consumer", "java/util/function/Predicate",
          "java/util/concurrent/CompletableFuture", "com/mojang/brigadier/Command",
          "com/mojang/brigadier/CommandDispatcher",
          "com/mojang/brigadier/context/CommandContext",
          "com/mojang/brigadier/arguments/ArgumentType",
          "com/mojang/brigadier/arguments/IntegerArgumentType",
          "com/mojang/brigadier/builder/ArgumentBuilder",
          "com/mojang/brigadier/builder/LiteralArgumentBuilder",
          "com/mojang/brigadier/builder/RequiredArgumentBuilder",
          "com/mojang/brigadier/tree/LiteralCommandNode")) classes.put(owner, owner);
      for (String canonical : List.of("net/minecraft/commands/Commands",
          "net/minecraft/commands/CommandSourceStack")) {
        classes.put(sourceNamespace.productionClass(canonical), targetNamespace.productionClass(canonical));
      }
    }
  }

  /**
   * Registers the external member recipes for the active flags. Network mode returns after its own
   * set, so none of the base item or block recipes exist there. Later groups can overwrite a base
   * recipe under the same source symbol; for example the item-attribute and owned-stack groups
   * replace the contract on the Item and Properties constructors.
   */
  private void buildRecipes() {
    if (network) { networkRecipes(); return; }
    // Base recipes cover the item constructor chain, the stack count, the foil override, deferred
    // item registration on the mod bus, the JDK constructors, the functional contracts and the
    // lambda bootstrap.
    minecraft(ITEM, "<init>", "(L" + PROPERTIES + ";)V", "logic.item-constructor.v1",
        INVOKESPECIAL);
    minecraft(PROPERTIES, "<init>", "()V", "logic.item-properties-constructor.v1", INVOKESPECIAL);
    minecraft(PROPERTIES, "stacksTo", "(I)L" + PROPERTIES + ";", "logic.item-stack-size-property.v1",
        INVOKEVIRTUAL);
    // The foil recipe is INVOKEVIRTUAL, but approveExternal also accepts INVOKESPECIAL on it, such
    // as a super call from an override.
    minecraft(ITEM, "isFoil", "(Lnet/minecraft/world/item/ItemStack;)Z",
          "logic.item-foil-override.v1", INVOKEVIRTUAL);
    minecraft(STACK, "getCount", "()I", "logic.item-stack-count.v1", INVOKEVIRTUAL);
    // nativeRecipe keeps the owner and name and only remaps the descriptor; its target owner comes
    // from the class table, so every owner passed to it must be a key there.
    nativeRecipe(DEFERRED, "create", "(L" + REGISTRY + ";Ljava/lang/String;)L"
        + DEFERRED + ";", false, "logic.deferred-items-create.v1", INVOKESTATIC);
    nativeRecipe(DEFERRED, "register", "(Ljava/lang/String;L" + SUPPLIER + ";)L"
        + OLD_OBJECT + ";", false, "logic.deferred-item-supplier.v1", INVOKEVIRTUAL);
    nativeRecipe(DEFERRED, "register", "(L" + BUS + ";)V", false,
        "logic.deferred-mod-bus-attachment.v1", INVOKEVIRTUAL);
    nativeRecipe(REGISTRIES, "ITEMS", "L" + REGISTRY + ";", true,
        "logic.native-item-registry.v1", GETSTATIC);
    nativeRecipe(CONTEXT, "get", "()L" + CONTEXT + ";", false,
        "logic.active-mod-loading-context.v1", INVOKESTATIC);
    nativeRecipe(CONTEXT, "getModEventBus", "()L" + BUS + ";", false,
        "logic.active-mod-event-bus.v1", INVOKEVIRTUAL);
    nativeRecipe("java/lang/Object", "<init>", "()V", false, "logic.jdk-object-constructor.v1",
        INVOKESPECIAL);
    nativeRecipe("java/lang/IllegalArgumentException", "<init>", "()V", false,
        "logic.jdk-argument-exception.v1", INVOKESPECIAL);
    nativeRecipe("java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V", false,
        "logic.jdk-argument-exception.v1", INVOKESPECIAL);
    nativeRecipe(SUPPLIER, "get", "()Ljava/lang/Object;", false,
        "logic.jdk-supplier-contract.v1", INVOKEINTERFACE);
    nativeRecipe(OPERATOR, "applyAsInt", "(I)I", false,
        "logic.jdk-int-unary-contract.v1", INVOKEINTERFACE);
    nativeRecipe(METAFACTORY, "metafactory", METAFACTORY_DESC, false,
        "logic.owned-lambda-metafactory.v1", INVOKESTATIC);
    // Plain-block modes share the Block and BlockItem constructors, strength, the block registry
    // and the late RegistryObject get; the Block constructor contract name depends on the active
    // block-shape mode.
    if (plainBlock) {
      minecraft("net/minecraft/world/level/block/Block", "<init>",
          "(L" + "net/minecraft/world/level/block/state/BlockBehaviour$Properties;)V",
          booleanToggleBlock ? "boolean-toggle.native-block-super-constructor.v1"
              : staticShapeBlock ? "static-shape.native-block-super-constructor.v1"
              : "plain-block.native-cube-constructor.v1", INVOKESPECIAL);
      minecraft("net/minecraft/world/item/BlockItem", "<init>",
          "(L" + "net/minecraft/world/level/block/Block;L" + PROPERTIES + ";)V",
          "plain-block.native-block-item-constructor.v1", INVOKESPECIAL);
      minecraft("net/minecraft/world/level/block/state/BlockBehaviour$Properties", "strength",
          "(FF)L" + "net/minecraft/world/level/block/state/BlockBehaviour$Properties;",
          "plain-block.finite-nonnegative-strength.v1", INVOKEVIRTUAL);
      nativeRecipe("net/minecraftforge/registries/ForgeRegistries", "BLOCKS",
          "L" + REGISTRY + ";", true, "plain-block.native-block-registry.v1", GETSTATIC);
      // The late get is keyed on OLD_OBJECT with the registry-entry return;
      // PlainBlockArtifactAdapter may rewrite its target descriptor, and add binds it to the block
      // registration adapter.
      nativeRecipe(OLD_OBJECT, "get", "()L"
          + "net/minecraftforge/registries/IForgeRegistryEntry;", false,
          "plain-block.deferred-block-item-late-get.v1", INVOKEVIRTUAL);
    }
    // Mode groups run after the base set, so their puts win for any shared source symbol.
    if (horizontalBlock) horizontalBlockRecipes();
    if (staticShapeBlock) staticShapeBlockRecipes();
    if (booleanToggleBlock) booleanToggleBlockRecipes();
    if (itemAttributes || itemAttributeDurability) itemAttributeRecipes();
    if (itemAttributeDurability) itemAttributeDurabilityRecipes();
    if (ownedStackDamageProof != null) ownedStackDamageRecipes();
    if (ownedStackRepairUseProof != null) ownedStackRepairUseRecipes();
    if (lifecycle) lifecycleRecipes();
    // Config scopes are added on top of the lifecycle recipes, which every config factory also
    // enables.
    if (serverConfigProof != null) {
      String type = "net/minecraftforge/fml/config/ModConfig$Type";
      nativeRecipe(type, "SERVER", "L" + type + ";", true,
          "lifecycle.server-config-scope.v1", GETSTATIC);
      nativeRecipe("net/minecraftforge/common/MinecraftForge", "EVENT_BUS",
          "Lnet/minecraftforge/eventbus/api/IEventBus;", true,
          "lifecycle.server-config-forge-bus.v1", GETSTATIC);
    }
    if (clientConfigProof != null) {
      String dist = "net/minecraftforge/api/distmarker/Dist";
      nativeRecipe("net/minecraftforge/fml/loading/FMLEnvironment", "dist", "L" + dist + ";", true,
          "lifecycle.client-physical-guard.v1", GETSTATIC);
      nativeRecipe(dist, "CLIENT", "L" + dist + ";", true,
          "lifecycle.client-dist-constant.v1", GETSTATIC);
      String type = "net/minecraftforge/fml/config/ModConfig$Type";
      nativeRecipe(type, "CLIENT", "L" + type + ";", true,
          "lifecycle.client-config-scope.v1", GETSTATIC);
      nativeRecipe("net/minecraftforge/fml/event/lifecycle/FMLClientSetupEvent", "enqueueWork",
          "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;", false,
          "lifecycle.client-loaded-config-queued-read.v1", INVOKEVIRTUAL);
    }
    // Event mode covers one owned cancelable event: its constructor, cancellation, synchronous
    // post on the Forge bus, two priorities and addListener with priority.
    if (eventProof != null) {
      String event = "net/minecraftforge/eventbus/api/Event";
      String priority = "net/minecraftforge/eventbus/api/EventPriority";
      nativeRecipe("net/minecraftforge/common/MinecraftForge", "EVENT_BUS",
          "Lnet/minecraftforge/eventbus/api/IEventBus;", true,
          "events.owned-forge-bus.v1", GETSTATIC);
      nativeRecipe(event, "<init>", "()V", false,
          "events.pure-owned-cancelable-constructor.v1", INVOKESPECIAL);
      nativeRecipe(event, "setCanceled", "(Z)V", false,
          "events.high-priority-owned-cancellation.v1", INVOKEVIRTUAL);
      nativeRecipe("net/minecraftforge/eventbus/api/IEventBus", "post", "(L" + event + ";)Z", false,
          "events.fresh-owned-synchronous-post.v1", INVOKEINTERFACE);
      for (String name : List.of("HIGH", "LOW")) {
        nativeRecipe(priority, name, "L" + priority + ";", true,
            "events.distinct-legacy-priorities.v1", GETSTATIC);
      }
      nativeRecipe("net/minecraftforge/eventbus/api/IEventBus", "addListener",
          "(L" + priority + ";ZLjava/lang/Class;Ljava/util/function/Consumer;)V", false,
          "events.exact-bus-type-priority-cancellation.v1", INVOKEINTERFACE);
    }
    // The durable iron ingot field is built by hand with the same namespace lookups minecraftField
    // performs, giving a GETSTATIC field recipe.
    if (durable) {
      minecraft(PROPERTIES, "durability", "(I)L" + PROPERTIES + ";",
          "durable.native-positive-durability-stack-one.v1", INVOKEVIRTUAL);
      minecraft(ITEM, "isValidRepairItem",
          "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z",
          "durable.iron-ingredient-virtual-override.v1", INVOKEVIRTUAL);
      minecraft("net/minecraft/world/item/ItemStack", "getItem", "()Lnet/minecraft/world/item/Item;",
          "durable.second-argument-item-identity.v1", INVOKEVIRTUAL);
      String owner = "net/minecraft/world/item/Items";
      String desc = "Lnet/minecraft/world/item/Item;";
      LegacySymbol from = LegacySymbol.field(sourceNamespace.productionClass(owner),
          sourceNamespace.productionField(owner, "IRON_INGOT", desc),
          sourceNamespace.productionDescriptor(desc));
      TargetSymbol to = TargetSymbol.field(targetNamespace.productionClass(owner),
          targetNamespace.productionField(owner, "IRON_INGOT", desc),
          targetNamespace.productionDescriptor(desc));
      recipes.put(from, new Recipe(from, to, "durable.native-iron-ingredient.v1", GETSTATIC));
    }
    // Food recipes cover the builder chain from constructor to build and the Properties.food
    // setter.
    if (food) {
      String builder = "net/minecraft/world/food/FoodProperties$Builder";
      minecraft(builder, "<init>", "()V", "food.literal-builder.v1", INVOKESPECIAL);
      minecraft(builder, "nutrition", "(I)L" + builder + ";",
          "food.literal-nutrition.v1", INVOKEVIRTUAL);
      minecraft(builder, "saturationMod", "(F)L" + builder + ";",
          "food.literal-saturation.v1", INVOKEVIRTUAL);
      minecraft(builder, "build", "()L" + FOOD + ";",
          "food.build-with-default-flags-and-empty-effects.v1", INVOKEVIRTUAL);
      minecraft(PROPERTIES, "food", "(L" + FOOD + ";)L" + PROPERTIES + ";",
          "food.native-property-no-overrides-gameevent-migration.v1", INVOKEVIRTUAL);
    }
  }

  /**
   * Network recipes name legacy Forge network owners directly, while Minecraft types used as
   * owners or in descriptors are first turned into source production names. Target owners come
   * from the class table, so the fml/network owners land in the network package.
   */
  private void networkRecipes() {
    String old = "net/minecraftforge/fml/network/";
    String channel = old + "simple/SimpleChannel";
    String context = old + "NetworkEvent$Context";
    String distributor = old + "PacketDistributor";
    String direction = old + "NetworkDirection";
    String location = sourceNamespace.productionClass("net/minecraft/resources/ResourceLocation");
    String buffer = sourceNamespace.productionClass("net/minecraft/network/FriendlyByteBuf");
    String connection = sourceNamespace.productionClass("net/minecraft/network/Connection");
    minecraft("net/minecraft/resources/ResourceLocation", "<init>",
        "(Ljava/lang/String;Ljava/lang/String;)V", "network.literal-channel-id.v1",
        INVOKESPECIAL);
    minecraft("net/minecraft/network/Connection", "isConnected", "()Z",
        "network.connection-liveness.v1", INVOKEVIRTUAL);
    nativeRecipe(old + "NetworkRegistry", "newSimpleChannel",
        "(L" + location + ";Ljava/util/function/Supplier;Ljava/util/function/Predicate;"
            + "Ljava/util/function/Predicate;)L" + channel + ";", false,
        "network.exact-protocol-channel.v1", INVOKESTATIC);
    nativeRecipe(channel, "registerMessage",
        "(ILjava/lang/Class;Ljava/util/function/BiConsumer;Ljava/util/function/Function;"
            + "Ljava/util/function/BiConsumer;Ljava/util/Optional;)L"
            + old + "simple/IndexedMessageCodec$MessageHandler;", false,
        "network.unique-byte-id-explicit-direction.v1", INVOKEVIRTUAL);
    nativeRecipe(channel, "send", "(L" + distributor + "$PacketTarget;Ljava/lang/Object;)V",
        false, "network.one-selected-player.v1", INVOKEVIRTUAL);
    nativeRecipe(distributor, "PLAYER", "L" + distributor + ";", true,
        "network.player-distributor.v1", GETSTATIC);
    nativeRecipe(distributor, "with",
        "(Ljava/util/function/Supplier;)L" + distributor + "$PacketTarget;", false,
        "network.player-supplier.v1", INVOKEVIRTUAL);
    nativeRecipe(direction, "PLAY_TO_CLIENT", "L" + direction + ";", true,
        "network.explicit-s2c-direction.v1", GETSTATIC);
    nativeRecipe(context, "enqueueWork", "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;",
        false, "network.retained-game-thread-enqueue.v1", INVOKEVIRTUAL);
    nativeRecipe(context, "setPacketHandled", "(Z)V", false,
        "network.explicit-handled-state.v1", INVOKEVIRTUAL);
    nativeRecipe(context, "getNetworkManager", "()L" + connection + ";", false,
        "network.context-connection-identity.v1", INVOKEVIRTUAL);
    // Buffer recipes are keyed on the source production name of FriendlyByteBuf; writeInt returns
    // Netty's ByteBuf, an identity entry in network mode.
    nativeRecipe(buffer, "readableBytes", "()I", false, "network.exact-buffer-size.v1", INVOKEVIRTUAL);
    nativeRecipe(buffer, "readInt", "()I", false, "network.fixed-big-endian-int.v1", INVOKEVIRTUAL);
    nativeRecipe(buffer, "writeInt", "(I)Lio/netty/buffer/ByteBuf;", false,
        "network.fixed-big-endian-int.v1", INVOKEVIRTUAL);
    nativeRecipe("java/lang/Object", "<init>", "()V", false, "network.object-constructor.v1",
        INVOKESPECIAL);
    nativeRecipe("java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V", false,
        "network.send-preconditions.v1", INVOKESPECIAL);
    nativeRecipe("java/lang/String", "equals", "(Ljava/lang/Object;)Z", false,
        "network.exact-protocol-equality.v1", INVOKEVIRTUAL);
    nativeRecipe("java/util/Optional", "of", "(Ljava/lang/Object;)Ljava/util/Optional;", false,
        "network.nonempty-direction.v1", INVOKESTATIC);
    nativeRecipe(SUPPLIER, "get", "()Ljava/lang/Object;", false, "network.context-supplier.v1", INVOKEINTERFACE);
    nativeRecipe("java/lang/System", "err", "Ljava/io/PrintStream;", true,
        "network.visible-rejection-stream.v1", GETSTATIC);
    nativeRecipe("java/io/PrintStream", "println", "(Ljava/lang/String;)V", false,
        "network.bounded-constant-diagnostic.v1", INVOKEVIRTUAL);
    nativeRecipe("java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false,
        "network.observable-handler-thread.v1", INVOKESTATIC);
    nativeRecipe("java/lang/Thread", "getId", "()J", false,
        "network.observable-handler-thread.v1", INVOKEVIRTUAL);
    nativeRecipe(METAFACTORY, "metafactory", METAFACTORY_DESC, false,
        "network.reviewed-owned-callback.v1", INVOKESTATIC);
  }

  /**
   * Lifecycle recipes cover late registry access, common setup listeners and work queueing, config
   * registration and reads, and Brigadier command building; the suite adds config event filters
   * and boolean arguments first.
   */
  private void lifecycleRecipes() {
    if (suiteProof != null) {
      String config = "net/minecraftforge/fml/config/ModConfig";
      for (String phase : List.of("$Loading", "$Reloading")) {
        nativeRecipe(config + phase, "getConfig", "()L" + config + ";", false,
            "lifecycle.config-event-owned-filter.v1", INVOKEVIRTUAL);
      }
      nativeRecipe(config, "getSpec", "()Lnet/minecraftforge/common/ForgeConfigSpec;", false,
          "lifecycle.config-spec-identity.v1", INVOKEVIRTUAL);
      nativeRecipe(config, "getType", "()L" + config + "$Type;", false,
          "lifecycle.config-common-filter.v1", INVOKEVIRTUAL);
      String bool = "com/mojang/brigadier/arguments/BoolArgumentType";
      nativeRecipe(bool, "bool", "()L" + bool + ";", false,
          "lifecycle.native-boolean-argument.v1", INVOKESTATIC);
      nativeRecipe(bool, "getBool", "(Lcom/mojang/brigadier/context/CommandContext;Ljava/lang/String;)Z",
          false, "lifecycle.parsed-boolean-value.v1", INVOKESTATIC);
    }
    nativeRecipe(OLD_OBJECT, "get", "()L" + "net/minecraftforge/registries/IForgeRegistryEntry;", false,
        "lifecycle.late-registry-erasure.v1", INVOKEVIRTUAL);
    nativeRecipe(BUS, "addListener", "(L"
        + "net/minecraftforge/eventbus/api/EventPriority;ZLjava/lang/Class;"
        + "Ljava/util/function/Consumer;)V", false,
        "lifecycle.explicit-common-setup-listener.v1", INVOKEINTERFACE);
    nativeRecipe(BUS, "addListener", "(Ljava/util/function/Consumer;)V", false,
        "lifecycle.native-inferred-common-setup-listener.v1", INVOKEINTERFACE);
    nativeRecipe("net/minecraftforge/eventbus/api/EventPriority", "NORMAL",
        "Lnet/minecraftforge/eventbus/api/EventPriority;", true,
        "lifecycle.normal-priority.v1", GETSTATIC);
    nativeRecipe("net/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus", "FORGE",
        "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus;", true,
        "lifecycle.forge-command-bus.v1", GETSTATIC);
    nativeRecipe(SETUP, "enqueueWork",
        "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;", false,
        "lifecycle.queued-owned-work.v1", INVOKEVIRTUAL);
    nativeRecipe("net/minecraftforge/fml/ModLoadingContext", "get",
        "()Lnet/minecraftforge/fml/ModLoadingContext;", false,
        "lifecycle.mod-context.v1", INVOKESTATIC);
    // The registerConfig contract depends on the config mode: server takes precedence over client,
    // and plain lifecycle uses the common one.
    nativeRecipe("net/minecraftforge/fml/ModLoadingContext", "registerConfig",
        "(Lnet/minecraftforge/fml/config/ModConfig$Type;Lnet/minecraftforge/common/ForgeConfigSpec;)V", false,
        serverConfigProof != null ? "lifecycle.server-config-registration.v1"
            : clientConfigProof != null ? "lifecycle.client-config-registration.v1"
            : "lifecycle.common-config-registration.v1", INVOKEVIRTUAL);
    nativeRecipe("net/minecraftforge/fml/config/ModConfig$Type", "COMMON",
        "Lnet/minecraftforge/fml/config/ModConfig$Type;", true,
        "lifecycle.common-config-scope.v1", GETSTATIC);
    nativeRecipe("net/minecraftforge/common/ForgeConfigSpec$Builder", "<init>", "()V", false,
        "lifecycle.config-builder.v1", INVOKESPECIAL);
    nativeRecipe("net/minecraftforge/common/ForgeConfigSpec$Builder", "define",
        "(Ljava/lang/String;Z)Lnet/minecraftforge/common/ForgeConfigSpec$BooleanValue;", false,
        "lifecycle.config-boolean-default.v1", INVOKEVIRTUAL);
    nativeRecipe("net/minecraftforge/common/ForgeConfigSpec$Builder", "defineInRange",
        "(Ljava/lang/String;III)Lnet/minecraftforge/common/ForgeConfigSpec$IntValue;", false,
        "lifecycle.config-integer-range.v1", INVOKEVIRTUAL);
    nativeRecipe("net/minecraftforge/common/ForgeConfigSpec$Builder", "build", "()L" + SPEC + ";", false,
        "lifecycle.config-build.v1", INVOKEVIRTUAL);
    // BooleanValue and IntValue share one contract on the erased Object get; the unbox recipes
    // below follow them.
    for (String value : List.of("$BooleanValue", "$IntValue")) {
      nativeRecipe(SPEC + value, "get", "()Ljava/lang/Object;", false,
          "lifecycle.loaded-config-read.v1", INVOKEVIRTUAL);
    }
    nativeRecipe("java/lang/Boolean", "booleanValue", "()Z", false,
        "lifecycle.boolean-unbox.v1", INVOKEVIRTUAL);
    nativeRecipe("java/lang/Integer", "intValue", "()I", false,
        "lifecycle.integer-unbox.v1", INVOKEVIRTUAL);
    String brigadier = "com/mojang/brigadier/";
    nativeRecipe("net/minecraftforge/event/RegisterCommandsEvent", "getDispatcher",
        "()L" + brigadier + "CommandDispatcher;", false, "lifecycle.server-command-dispatcher.v1",
        INVOKEVIRTUAL);
    nativeRecipe(brigadier + "CommandDispatcher", "register",
        "(L" + brigadier + "builder/LiteralArgumentBuilder;)L" + brigadier + "tree/LiteralCommandNode;", false,
        "lifecycle.register-command-tree.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/commands/Commands", "literal",
        "(Ljava/lang/String;)L" + brigadier + "builder/LiteralArgumentBuilder;",
        "lifecycle.literal-command.v1", INVOKESTATIC);
    minecraft("net/minecraft/commands/Commands", "argument",
        "(Ljava/lang/String;L" + brigadier + "arguments/ArgumentType;)L"
            + brigadier + "builder/RequiredArgumentBuilder;",
        "lifecycle.command-argument.v1", INVOKESTATIC);
    minecraft("net/minecraft/commands/CommandSourceStack", "hasPermission", "(I)Z",
        "lifecycle.command-permission-level.v1", INVOKEVIRTUAL);
    nativeRecipe(brigadier + "arguments/IntegerArgumentType", "integer",
        "(II)L" + brigadier + "arguments/IntegerArgumentType;", false,
        "lifecycle.bounded-integer-argument.v1", INVOKESTATIC);
    nativeRecipe(brigadier + "arguments/IntegerArgumentType", "getInteger",
        "(L" + brigadier + "context/CommandContext;Ljava/lang/String;)I", false,
        "lifecycle.parsed-integer-value.v1", INVOKESTATIC);
    nativeRecipe(brigadier + "builder/LiteralArgumentBuilder", "requires",
        "(Ljava/util/function/Predicate;)L" + brigadier + "builder/ArgumentBuilder;", false,
        "lifecycle.command-permission-predicate.v1", INVOKEVIRTUAL);
    nativeRecipe(brigadier + "builder/LiteralArgumentBuilder", "then",
        "(L" + brigadier + "builder/ArgumentBuilder;)L" + brigadier + "builder/ArgumentBuilder;", false,
        "lifecycle.command-child.v1", INVOKEVIRTUAL);
    nativeRecipe(brigadier + "builder/RequiredArgumentBuilder", "executes",
        "(L" + brigadier + "Command;)L" + brigadier + "builder/ArgumentBuilder;", false,
        "lifecycle.command-handler.v1", INVOKEVIRTUAL);
  }
  /**
   * Item-attribute recipes replace the base Item and Properties constructor contracts and add the
   * slot override, two UUID fields, two attribute fields, the addition operation, the main-hand
   * slot, the modifier constructor and the Guava builder calls.
   */
  private void itemAttributeRecipes() {
    minecraft(ITEM, "<init>", "(L" + PROPERTIES + ";)V",
        "item-attributes.native-item-constructor.v1", INVOKESPECIAL);
    minecraft(PROPERTIES, "<init>", "()V",
        "item-attributes.fresh-properties-constructor.v1", INVOKESPECIAL);
    minecraft(ITEM, "getDefaultAttributeModifiers",
        "(L" + EQUIPMENT_SLOT + ";)L" + MULTIMAP + ";",
        "item-attributes.mainhand-override.v1", INVOKEVIRTUAL);
    // approveExternal requires these UUID fields to be declared on Item itself, protected and
    // static on both sides.
    for (String field : List.of("BASE_ATTACK_DAMAGE_UUID", "BASE_ATTACK_SPEED_UUID")) {
      minecraftField(ITEM, field, "Ljava/util/UUID;",
          "item-attributes.inherited-native-uuid.v1", GETSTATIC);
    }
    for (String field : List.of("ATTACK_DAMAGE", "ATTACK_SPEED")) {
      minecraftField("net/minecraft/world/entity/ai/attributes/Attributes", field,
          "L" + ATTRIBUTE + ";", "item-attributes.native-attribute-identity.v1", GETSTATIC);
    }
    minecraftField(MODIFIER_OPERATION, "ADDITION", "L" + MODIFIER_OPERATION + ";",
        "item-attributes.addition-operation.v1", GETSTATIC);
    minecraftField(EQUIPMENT_SLOT, "MAINHAND", "L" + EQUIPMENT_SLOT + ";",
        "item-attributes.mainhand-singleton.v1", GETSTATIC);
    minecraft(MODIFIER, "<init>", "(Ljava/util/UUID;Ljava/lang/String;D"
        + "Lnet/minecraft/world/entity/ai/attributes/AttributeModifier$Operation;)V",
        "item-attributes.fixed-native-modifier-constructor.v1", INVOKESPECIAL);
    nativeRecipe(IMMUTABLE_MULTIMAP, "builder",
        "()Lcom/google/common/collect/ImmutableMultimap$Builder;", false,
        "item-attributes.immutable-builder.v1", INVOKESTATIC);
    nativeRecipe(MULTIMAP_BUILDER, "put",
        "(Ljava/lang/Object;Ljava/lang/Object;)Lcom/google/common/collect/ImmutableMultimap$Builder;",
        false, "item-attributes.two-immutable-entries.v1", INVOKEVIRTUAL);
    nativeRecipe(MULTIMAP_BUILDER, "build", "()L" + IMMUTABLE_MULTIMAP + ";", false,
        "item-attributes.immutable-snapshot.v1", INVOKEVIRTUAL);
    nativeRecipe(IMMUTABLE_MULTIMAP, "of", "()L" + IMMUTABLE_MULTIMAP + ";", false,
        "item-attributes.empty-other-slots.v1", INVOKESTATIC);
  }

  /**
   * Durability recipes for the attribute item: capacity, repair check, stack item identity and the
   * iron ingot field, all under the item-attribute-durability prefix.
   */
  private void itemAttributeDurabilityRecipes() {
    minecraft(PROPERTIES, "durability", "(I)L" + PROPERTIES + ";",
        "item-attribute-durability.native-capacity-128-stack-one.v1", INVOKEVIRTUAL);
    minecraft(ITEM, "isValidRepairItem",
        "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z",
        "item-attribute-durability.iron-ingredient-virtual-override.v1", INVOKEVIRTUAL);
    minecraft(STACK, "getItem", "()L" + ITEM + ";",
        "item-attribute-durability.second-argument-item-identity.v1", INVOKEVIRTUAL);
    minecraftField("net/minecraft/world/item/Items", "IRON_INGOT", "L" + ITEM + ";",
        "item-attribute-durability.native-iron-ingredient.v1", GETSTATIC);
  }

  /**
   * Owned-stack damage recipes replace the base Item and Properties constructor contracts and add
   * durability plus five ItemStack members for reading and writing damage.
   */
  private void ownedStackDamageRecipes() {
    minecraft(ITEM, "<init>", "(L" + PROPERTIES + ";)V",
        "owned-stack-damage.native-item-super.v1", INVOKESPECIAL);
    minecraft(PROPERTIES, "<init>", "()V",
        "owned-stack-damage.fresh-properties.v1", INVOKESPECIAL);
    minecraft(PROPERTIES, "durability", "(I)L" + PROPERTIES + ";",
        "owned-stack-damage.capacity-128-stack-one.v1", INVOKEVIRTUAL);
    minecraft(STACK, "getItem", "()L" + ITEM + ";",
        "owned-stack-damage.received-item-identity-guard.v1", INVOKEVIRTUAL);
    minecraft(STACK, "isDamaged", "()Z",
        "owned-stack-damage.native-damaged-guard.v1", INVOKEVIRTUAL);
    minecraft(STACK, "getDamageValue", "()I",
        "owned-stack-damage.observed-positive-damage.v1", INVOKEVIRTUAL);
    minecraft(STACK, "getMaxDamage", "()I",
        "owned-stack-damage.observed-maximum-guard.v1", INVOKEVIRTUAL);
    minecraft(STACK, "setDamageValue", "(I)V",
        "owned-stack-damage.single-guarded-decrement.v1", INVOKEVIRTUAL);
  }

  /**
   * Checks on both sides that Item, Properties, ItemStack and IForgeItem keep their exact access,
   * superclass and interfaces, and that each member the damage recipes touch keeps its exact
   * access. The Forge damage hooks must resolve from Item to their IForgeItem declaration, so Item
   * may not declare its own copy on either side.
   */
  private void verifyOwnedStackDamageTypesAndHooks() {
    String forgeItem = "net/minecraftforge/common/extensions/IForgeItem";
    // Each check runs once with the source index and namespace and once with the target ones.
    for (boolean source : List.of(Boolean.TRUE, Boolean.FALSE)) {
      ApiIndex api = source ? sourceApi : targetApi;
      LogicApiNamespace ns = source ? sourceNamespace : targetNamespace;
      String item = ns.productionClass("net/minecraft/world/item/Item");
      String stack = ns.productionClass("net/minecraft/world/item/ItemStack");
      String properties = ns.productionClass("net/minecraft/world/item/Item$Properties");
      // Source Item extends the Forge registry entry class; target Item extends Object and adds
      // two interfaces, so each side has its own expected lists.
      stackDamageType(api, item, Opcodes.ACC_PUBLIC,
          source ? "net/minecraftforge/registries/ForgeRegistryEntry" : "java/lang/Object",
          source ? Set.of("net/minecraft/util/IItemProvider", forgeItem)
              : Set.of("net/minecraft/world/flag/FeatureElement", "net/minecraft/world/level/ItemLike",
                  forgeItem));
      stackDamageType(api, properties, Opcodes.ACC_PUBLIC, "java/lang/Object", Set.of());
      stackDamageType(api, stack, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
          "net/minecraftforge/common/capabilities/CapabilityProvider",
          Set.of("net/minecraftforge/common/extensions/IForgeItemStack"));
      stackDamageType(api, forgeItem, Opcodes.ACC_PUBLIC
          | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE,
          "java/lang/Object", Set.of());
      stackDamageMethod(api, item, "<init>", "(L" + properties + ";)V", Opcodes.ACC_PUBLIC);
      stackDamageMethod(api, properties, "<init>", "()V", Opcodes.ACC_PUBLIC);
      stackDamageMethod(api, properties,
          ns.productionMethod("net/minecraft/world/item/Item$Properties", "durability",
              "(I)Lnet/minecraft/world/item/Item$Properties;"),
          "(I)L" + properties + ";", Opcodes.ACC_PUBLIC);
      // Map.of iteration order is unspecified, which does not matter because every entry must pass
      // on its own.
      for (Map.Entry<String, String> method : Map.of("getItem", "()Lnet/minecraft/world/item/Item;",
          "isDamaged", "()Z", "getDamageValue", "()I",
          "getMaxDamage", "()I", "setDamageValue", "(I)V",
          "isDamageableItem", "()Z").entrySet()) {
        // Stack member names and descriptors go through the namespace, whereas the Forge hook
        // names below are used literally with the side's production stack type.
        stackDamageMethod(api, stack, ns.productionMethod("net/minecraft/world/item/ItemStack",
            method.getKey(), method.getValue()), ns.productionDescriptor(method.getValue()),
            Opcodes.ACC_PUBLIC);
      }
      // Item.getMaxDamage must be public final on both sides.
      stackDamageMethod(api, item, ns.productionMethod("net/minecraft/world/item/Item",
          "getMaxDamage", "()I"), "()I", Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL);
      stackDamageMethod(api, item, ns.productionMethod("net/minecraft/world/item/Item",
          "canBeDepleted", "()Z"), "()Z", Opcodes.ACC_PUBLIC);
      for (Map.Entry<String, String> hook : Map.of(
          "getDamage", "(L" + stack + ";)I", "getMaxDamage", "(L" + stack + ";)I",
          "isDamaged", "(L" + stack + ";)Z", "setDamage", "(L" + stack + ";I)V",
          "isDamageable", "(L" + stack + ";)Z").entrySet()) {
        stackDamageMethod(api, forgeItem, hook.getKey(), hook.getValue(), Opcodes.ACC_PUBLIC);
        // Each hook must resolve from Item back to IForgeItem; the lookup searches Item's
        // superclass chain before interfaces, so a declaration on Item or its superclasses fails.
        Declaration inherited = externalDeclaration(api, item, hook.getKey(), hook.getValue(),
            false, new HashSet<>());
        if (inherited == null || !forgeItem.equals(inherited.owner()))
          throw failure("OWNED_STACK_DAMAGE_HOOK_DISPATCH_CHANGED",
              item + "." + hook.getKey() + hook.getValue());
      }
      // The IForgeItem self accessor is checked as public getItem on the source and private self
      // on the target; only the source also requires Item to inherit getItem from IForgeItem.
      stackDamageMethod(api, forgeItem, source ? "getItem" : "self",
          "()L" + item + ";", source ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE);
      if (source) {
        Declaration inherited = externalDeclaration(api, item, "getItem", "()L" + item + ";",
            false, new HashSet<>());
        if (inherited == null || !forgeItem.equals(inherited.owner()))
          throw failure("OWNED_STACK_DAMAGE_HOOK_DISPATCH_CHANGED", item + ".getItem");
      }
    }
  }

  /**
   * Compares the class kind and visibility bits exactly and the superclass and interfaces as sets;
   * the size check also rejects a list that repeats an interface. For example, ItemStack must be
   * exactly public final, extend CapabilityProvider and implement only IForgeItemStack.
   */
  private static void stackDamageType(ApiIndex api, String owner, int access,
      String superName, Set<String> interfaces) {
    ApiIndex.ApiClass type = requireApiClass(api, owner);
    int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
        | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT
        | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM;
    if ((type.access() & mask) != access || !Objects.equals(type.superName(), superName)
        || type.interfaces().size() != interfaces.size()
        || !new HashSet<>(type.interfaces()).equals(interfaces))
      throw failure("OWNED_STACK_DAMAGE_TYPE_CONTRACT_CHANGED", owner);
  }

  /**
   * Requires the member on this exact class, not inherited, with access matching exactly under a
   * mask of visibility, static, final, synchronized, bridge, varargs, native, abstract and
   * synthetic, so gaining or losing any of those fails.
   */
  private void stackDamageMethod(ApiIndex api, String owner, String name,
      String descriptor, int access) {
    Declaration exact = declared(api, owner, name, descriptor, false);
    int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
        | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED
        | Opcodes.ACC_BRIDGE | Opcodes.ACC_VARARGS | Opcodes.ACC_NATIVE
        | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC;
    if (exact == null || (exact.member().access() & mask) != access)
      throw failure("OWNED_STACK_DAMAGE_MEMBER_CONTRACT_CHANGED", owner + "." + name + descriptor);
  }

  /**
   * Repair-use recipes add the use override, the hand lookup reached through Player, the logical
   * side field and the three result factories.
   */
  private void ownedStackRepairUseRecipes() {
    minecraft(ITEM, "use", repairUseDescriptor(),
        "owned-stack-repair-use.native-use-override.v1", INVOKEVIRTUAL);
    // getItemInHand is declared on LivingEntity but called on Player, so it is registered as an
    // inherited alias.
    minecraftInherited("net/minecraft/world/entity/player/Player",
        "net/minecraft/world/entity/LivingEntity", "getItemInHand",
        "(Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/item/ItemStack;",
        "owned-stack-repair-use.received-player-hand.v1");
    minecraftField("net/minecraft/world/level/Level", "isClientSide", "Z",
        "owned-stack-repair-use.logical-side-field.v1", GETFIELD);
    for (String name : List.of("success", "consume", "pass")) {
      minecraft("net/minecraft/world/InteractionResultHolder", name,
          "(Ljava/lang/Object;)Lnet/minecraft/world/InteractionResultHolder;",
          "owned-stack-repair-use." + "same-stack-" + name + ".v1", INVOKESTATIC);
    }
  }

  /**
   * Canonical use descriptor shared by the recipe and the member check; each namespace converts it
   * to production form.
   */
  private static String repairUseDescriptor() {
    return "(Lnet/minecraft/world/level/Level;"
        + "Lnet/minecraft/world/entity/player/Player;"
        + "Lnet/minecraft/world/InteractionHand;)"
        + "Lnet/minecraft/world/InteractionResultHolder;";
  }
  /** Independently rechecks every directly bound finite repair-use API fact. */
  private void verifyOwnedStackRepairUseTypesAndMembers() {
    for (boolean source : List.of(Boolean.TRUE, Boolean.FALSE)) {
      ApiIndex api = source ? sourceApi : targetApi;
      LogicApiNamespace ns = source ? sourceNamespace : targetNamespace;
      String level = ns.productionClass("net/minecraft/world/level/Level");
      String player = ns.productionClass("net/minecraft/world/entity/player/Player");
      String living = ns.productionClass("net/minecraft/world/entity/LivingEntity");
      // Level, Player and LivingEntity must keep exact supertypes per side; their interface sets
      // differ between source and target.
      stackDamageType(api, level, Opcodes.ACC_PUBLIC
          | Opcodes.ACC_ABSTRACT, "net/minecraftforge/common/capabilities/CapabilityProvider",
          source
              ? Set.of("net/minecraft/world/IWorld", "java/lang/AutoCloseable",
                  "net/minecraftforge/common/extensions/IForgeWorld")
              : Set.of("net/minecraft/world/level/LevelAccessor", "java/lang/AutoCloseable",
                  "net/minecraftforge/common/extensions/IForgeLevel"));
      stackDamageType(api, player, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
          living, source ? Set.of()
              : Set.of("net/minecraftforge/common/extensions/IForgePlayer"));
      stackDamageType(api, living, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
          ns.productionClass("net/minecraft/world/entity/Entity"), source ? Set.of()
              : Set.of("net/minecraft/world/entity/Attackable",
                  "net/minecraftforge/common/extensions/IForgeLivingEntity"));
      stackDamageType(api, ns.productionClass("net/minecraft/world/InteractionHand"),
          Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, "java/lang/Enum",
          Set.of());
      stackDamageType(api, ns.productionClass("net/minecraft/world/InteractionResultHolder"),
          Opcodes.ACC_PUBLIC, "java/lang/Object", Set.of());
      stackDamageMethod(api, ns.productionClass("net/minecraft/world/item/Item"),
          ns.productionMethod("net/minecraft/world/item/Item", "use", repairUseDescriptor()),
          ns.productionDescriptor(repairUseDescriptor()), Opcodes.ACC_PUBLIC);
      String handDescriptor = "(Lnet/minecraft/world/InteractionHand;)"
          + "Lnet/minecraft/world/item/ItemStack;";
      String handName = ns.productionMethod("net/minecraft/world/entity/LivingEntity",
          "getItemInHand", handDescriptor);
      String nativeHandDescriptor = ns.productionDescriptor(handDescriptor);
      stackDamageMethod(api, living, handName, nativeHandDescriptor, Opcodes.ACC_PUBLIC);
      // Walks Player and each external ancestor on the same side; any of them other than
      // LivingEntity that declares the hand method under its production or canonical name would
      // shadow the LivingEntity declaration and is rejected.
      LinkedHashSet<String> handHierarchy = new LinkedHashSet<>();
      handHierarchy.add(player);
      handHierarchy.addAll(externalAncestors(player, !source, new HashSet<>()));
      for (String ancestor : handHierarchy) {
        if (ancestor.equals(living)) continue;
        ApiIndex.ApiClass type = ancestor.startsWith("java/")
            ? jdkClass(ancestor) : requireApiClass(api, ancestor);
        if (type.methods().stream().anyMatch(method ->
            method.descriptor().equals(nativeHandDescriptor) && (
            method.name().equals(handName) || method.name().equals("getItemInHand")))) {
          throw failure("OWNED_STACK_REPAIR_USE_HAND_DISPATCH_CHANGED",
              ancestor + " shadows the reviewed LivingEntity hand declaration");
        }
      }
      // A lookup from Player must also land on LivingEntity.
      Declaration hand = externalDeclaration(api, player, handName,
          nativeHandDescriptor, false, new HashSet<>());
      if (hand == null || !hand.owner().equals(living)) {
        throw failure("OWNED_STACK_REPAIR_USE_HAND_DISPATCH_CHANGED",
            player + "." + handName + nativeHandDescriptor);
      }
      for (String name : List.of("success", "consume", "pass")) {
        String descriptor = "(Ljava/lang/Object;)Lnet/minecraft/world/InteractionResultHolder;";
        stackDamageMethod(api, ns.productionClass("net/minecraft/world/InteractionResultHolder"),
            ns.productionMethod("net/minecraft/world/InteractionResultHolder", name, descriptor),
            ns.productionDescriptor(descriptor), Opcodes.ACC_PUBLIC
                | Opcodes.ACC_STATIC);
      }
      // isClientSide must be declared on Level as a public final instance field; the mask includes
      // static, volatile and transient, so any of those bits fails.
      Declaration side = declared(api, level, ns.productionField("net/minecraft/world/level/Level",
          "isClientSide", "Z"), "Z", true);
      if (side == null || (side.member().access() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
          | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
          | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC
          | Opcodes.ACC_ENUM)) != (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL)) {
        throw failure("OWNED_STACK_REPAIR_USE_SIDE_CONTRACT_CHANGED", level + ".isClientSide");
      }
    }
  }

  /**
   * For both sides, requires a pinned Guava API input source, then checks the exact class shapes
   * the attribute recipes depend on.
   */
  private void verifyItemAttributeTypes() {
    for (boolean source : List.of(Boolean.TRUE, Boolean.FALSE)) {
      String prefix = source ? "legacy.apiJars[" : "target.apiJars[";
      String hash = source
          ? "972139718abc8a4893fa78cba8cf7b2c903f35c97aaf44fa3031b0669948b480"
          : "a42edc9cab792e39fe39bb94f3fca655ed157ff87a8af78e1d6ba5b07c4a00ab";
      // An input source counts only if its id starts with the side's apiJars prefix and its
      // SHA-256 equals the pinned digest; without one the mode fails instead of reading the
      // converter's own classpath.
      if (inputs.sources().stream().noneMatch(s ->
          s.id().startsWith(prefix) && s.sha256().equals(hash))) {
        throw failure("ITEM_ATTRIBUTES_GUAVA_DATA_REQUIRED",
            "Explicit reviewed " + (source ? "Guava 21.0 source" : "Guava 31.1-jre target")
                + " API provenance is required; converter classpath is not fallback data");
      }
      ApiIndex api = source ? sourceApi : targetApi;
      LogicApiNamespace ns = source ? sourceNamespace : targetNamespace;
      int pub = Opcodes.ACC_PUBLIC;
      int abs = Opcodes.ACC_ABSTRACT;
      // EquipmentSlot and the modifier operation must be public final enums directly extending
      // Enum.
      for (String canonical : List.of("net/minecraft/world/entity/EquipmentSlot",
          "net/minecraft/world/entity/ai/attributes/AttributeModifier$Operation")) {
        itemAttributeType(api, ns.productionClass(canonical), pub
            | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, "java/lang/Enum", Set.of());
      }
      itemAttributeType(api,
          ns.productionClass("net/minecraft/world/entity/ai/attributes/AttributeModifier"),
          pub, "java/lang/Object", Set.of());
      itemAttributeType(api,
          ns.productionClass("net/minecraft/world/entity/ai/attributes/Attributes"),
          pub, "java/lang/Object", Set.of());
      itemAttributeType(api,
          ns.productionClass("net/minecraft/world/entity/ai/attributes/Attribute"),
          pub, source ? "net/minecraftforge/registries/ForgeRegistryEntry"
              : "java/lang/Object", Set.of());
      // Item's expected supertypes follow the same per-side split as in the stack-damage checks.
      itemAttributeType(api, ns.productionClass("net/minecraft/world/item/Item"), pub,
          source ? "net/minecraftforge/registries/ForgeRegistryEntry" : "java/lang/Object",
          source ? Set.of("net/minecraft/util/IItemProvider",
              "net/minecraftforge/common/extensions/IForgeItem")
              : Set.of("net/minecraft/world/flag/FeatureElement",
                  "net/minecraft/world/level/ItemLike",
                  "net/minecraftforge/common/extensions/IForgeItem"));
      itemAttributeType(api, ns.productionClass("net/minecraft/world/item/Item$Properties"),
          pub, "java/lang/Object", Set.of());
      // Multimap must be a public abstract interface.
      itemAttributeType(api, MULTIMAP, pub | abs | Opcodes.ACC_INTERFACE, "java/lang/Object", Set.of());
      itemAttributeType(api, MULTIMAP_BUILDER, pub, "java/lang/Object", Set.of());
      String abstractMap = "com/google/common/collect/AbstractMultimap";
      String baseMap = "com/google/common/collect/BaseImmutableMultimap";
      // ImmutableMultimap's superclass differs by side: AbstractMultimap on the source,
      // BaseImmutableMultimap (itself extending AbstractMultimap) on the target.
      itemAttributeType(api, IMMUTABLE_MULTIMAP, pub | abs,
          source ? abstractMap : baseMap, Set.of("java/io/Serializable"));
      // AbstractMultimap must be abstract with no visibility bit, that is package-private, and
      // implement Multimap.
      itemAttributeType(api, abstractMap, abs, "java/lang/Object", Set.of(MULTIMAP));
      if (!source) itemAttributeType(api, baseMap, abs, abstractMap, Set.of());
    }
  }

  /**
   * Same exact access, superclass and interface-set comparison as stackDamageType, without the
   * interface count check.
   */
  private static void itemAttributeType(ApiIndex api, String owner, int access,
      String superName, Set<String> interfaces) {
    ApiIndex.ApiClass type = requireApiClass(api, owner);
    int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
        | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT
        | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM;
    if ((type.access() & mask) != access || !Objects.equals(type.superName(), superName)
        || !new HashSet<>(type.interfaces()).equals(interfaces))
      throw failure("ITEM_ATTRIBUTES_TYPE_CONTRACT_CHANGED", owner);
  }

  /**
   * Walks a descriptor recursively: method types visit the return and arguments, arrays their
   * element type, and each object type must be public in the side's index, or in the JDK for java/
   * names. Primitive types pass.
   */
  private void itemAttributeDescriptor(Type type, ApiIndex api) {
    if (type.getSort() == Type.METHOD) {
      itemAttributeDescriptor(type.getReturnType(), api);
      for (Type argument : type.getArgumentTypes()) itemAttributeDescriptor(argument, api);
    } else if (type.getSort() == Type.ARRAY) {
      itemAttributeDescriptor(type.getElementType(), api);
    } else if (type.getSort() == Type.OBJECT) {
      String owner = type.getInternalName();
      ApiIndex.ApiClass declaration = owner.startsWith("java/")
          ? jdkClass(owner) : requireApiClass(api, owner);
      if ((declaration.access() & Opcodes.ACC_PUBLIC) == 0) {
        throw failure("ITEM_ATTRIBUTES_DESCRIPTOR_INACCESSIBLE", owner);
      }
    }
  }

  /**
   * Boolean-toggle recipes cover protected state access, the default state and definition
   * override, state and property building, inherited setValue and cycle, Boolean.FALSE, the side
   * field, setBlock, two result constants and the use override.
   */
  private void booleanToggleBlockRecipes() {
    minecraftField("net/minecraft/world/level/block/Block", "stateDefinition",
        "Lnet/minecraft/world/level/block/state/StateDefinition;",
        "boolean-toggle.protected-state-definition.v1", GETFIELD);
    minecraft("net/minecraft/world/level/block/Block", "registerDefaultState",
        "(Lnet/minecraft/world/level/block/state/BlockState;)V",
        "boolean-toggle.protected-default-state.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/Block", "createBlockStateDefinition",
        "(Lnet/minecraft/world/level/block/state/StateDefinition$Builder;)V",
        "boolean-toggle.protected-definition-override.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/state/StateDefinition", "any",
        "()Lnet/minecraft/world/level/block/state/StateHolder;",
        "boolean-toggle.two-state-any.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/state/StateDefinition$Builder", "add",
        "([Lnet/minecraft/world/level/block/state/properties/Property;)"
            + "Lnet/minecraft/world/level/block/state/StateDefinition$Builder;",
        "boolean-toggle.single-property-builder.v1", INVOKEVIRTUAL);
    // setValue and cycle are declared on StateHolder but called on BlockState, so both become
    // inherited aliases.
    minecraftInherited("net/minecraft/world/level/block/state/BlockState",
        "net/minecraft/world/level/block/state/StateHolder", "setValue",
        "(Lnet/minecraft/world/level/block/state/properties/Property;"
            + "Ljava/lang/Comparable;)Ljava/lang/Object;",
        "boolean-toggle.false-default-set-value.v1");
    minecraftInherited("net/minecraft/world/level/block/state/BlockState",
        "net/minecraft/world/level/block/state/StateHolder", "cycle",
        "(Lnet/minecraft/world/level/block/state/properties/Property;)"
            + "Ljava/lang/Object;",
        "boolean-toggle.two-state-cycle.v1");
    minecraft("net/minecraft/world/level/block/state/properties/BooleanProperty", "create",
        "(Ljava/lang/String;)Lnet/minecraft/world/level/block/state/properties/BooleanProperty;",
        "boolean-toggle.active-property.v1", INVOKESTATIC);
    nativeRecipe("java/lang/Boolean", "FALSE", "Ljava/lang/Boolean;", true,
        "boolean-toggle.jdk-false-singleton.v1", GETSTATIC);
    minecraftField("net/minecraft/world/level/Level", "isClientSide", "Z",
        "boolean-toggle.logical-side-field.v1", GETFIELD);
    minecraft("net/minecraft/world/level/Level", "setBlock",
        "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
        "boolean-toggle.single-local-state-write.v1", INVOKEVIRTUAL);
    for (String result : List.of("SUCCESS", "CONSUME")) {
      minecraftField("net/minecraft/world/InteractionResult", result,
          "Lnet/minecraft/world/InteractionResult;",
          "boolean-toggle.result-singleton.v1", GETSTATIC);
    }
    minecraft("net/minecraft/world/level/block/state/BlockBehaviour", "use",
        "(Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;"
            + "Lnet/minecraft/world/phys/BlockHitResult;)"
            + "Lnet/minecraft/world/InteractionResult;",
        "boolean-toggle.native-use-override.v1", INVOKEVIRTUAL);
  }

  /**
   * Static-shape recipes add the box factory and the outline and collision overrides, which share
   * one descriptor.
   */
  private void staticShapeBlockRecipes() {
    minecraft("net/minecraft/world/level/block/Block", "box",
        "(DDDDDD)Lnet/minecraft/world/phys/shapes/VoxelShape;",
        "static-shape.literal-bottom-half-box.v1", INVOKESTATIC);
    String descriptor = "(Lnet/minecraft/world/level/block/state/BlockState;"
        + "Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
        + "Lnet/minecraft/world/phys/shapes/CollisionContext;)"
        + "Lnet/minecraft/world/phys/shapes/VoxelShape;";
    minecraft("net/minecraft/world/level/block/state/BlockBehaviour", "getShape", descriptor,
        "static-shape.native-outline-override.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/state/BlockBehaviour", "getCollisionShape",
        descriptor, "static-shape.native-collision-override.v1", INVOKEVIRTUAL);
  }

  /**
   * Horizontal recipes share the protected state access with boolean-toggle and add placement,
   * facing direction lookup, the opposite direction, NORTH and the facing property; rotate and
   * mirror come only with orientation transforms.
   */
  private void horizontalBlockRecipes() {
    minecraftField("net/minecraft/world/level/block/Block", "stateDefinition",
        "Lnet/minecraft/world/level/block/state/StateDefinition;",
        "horizontal.protected-state-definition.v1", GETFIELD);
    minecraft("net/minecraft/world/level/block/Block", "registerDefaultState",
        "(Lnet/minecraft/world/level/block/state/BlockState;)V",
        "horizontal.protected-default-state.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/Block", "defaultBlockState",
        "()Lnet/minecraft/world/level/block/state/BlockState;",
        "horizontal.native-default-state.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/Block", "createBlockStateDefinition",
        "(Lnet/minecraft/world/level/block/state/StateDefinition$Builder;)V",
        "horizontal.protected-definition-override.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/Block", "getStateForPlacement",
        "(Lnet/minecraft/world/item/context/BlockPlaceContext;)"
            + "Lnet/minecraft/world/level/block/state/BlockState;",
        "horizontal.placement-override.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/state/StateDefinition", "any",
        "()Lnet/minecraft/world/level/block/state/StateHolder;",
        "horizontal.finite-state-any.v1", INVOKEVIRTUAL);
    minecraft("net/minecraft/world/level/block/state/StateDefinition$Builder", "add",
        "([Lnet/minecraft/world/level/block/state/properties/Property;)"
            + "Lnet/minecraft/world/level/block/state/StateDefinition$Builder;",
        "horizontal.single-property-builder.v1", INVOKEVIRTUAL);
    minecraftInherited("net/minecraft/world/level/block/state/BlockState",
        "net/minecraft/world/level/block/state/StateHolder", "setValue",
        "(Lnet/minecraft/world/level/block/state/properties/Property;"
            + "Ljava/lang/Comparable;)Ljava/lang/Object;",
        "horizontal.direction-enum-set-value.v1");
    // getHorizontalDirection is declared on UseOnContext but reached through BlockPlaceContext.
    minecraftInherited("net/minecraft/world/item/context/BlockPlaceContext",
        "net/minecraft/world/item/context/UseOnContext", "getHorizontalDirection",
        "()Lnet/minecraft/core/Direction;", "horizontal.context-player-or-north.v1");
    minecraft("net/minecraft/core/Direction", "getOpposite",
        "()Lnet/minecraft/core/Direction;", "horizontal.opposite-direction.v1",
        INVOKEVIRTUAL);
    minecraftField("net/minecraft/core/Direction", "NORTH",
        "Lnet/minecraft/core/Direction;", "horizontal.north-enum-singleton.v1",
        GETSTATIC);
    minecraftField("net/minecraft/world/level/block/state/properties/BlockStateProperties",
        "HORIZONTAL_FACING",
        "Lnet/minecraft/world/level/block/state/properties/DirectionProperty;",
        "horizontal.four-value-facing-property.v1", GETSTATIC);
    if (orientationTransforms) {
      minecraft("net/minecraft/world/level/block/state/BlockBehaviour", "rotate",
          "(Lnet/minecraft/world/level/block/state/BlockState;"
              + "Lnet/minecraft/world/level/block/Rotation;)"
              + "Lnet/minecraft/world/level/block/state/BlockState;",
          "horizontal.rotate-facing-override.v1", INVOKEVIRTUAL);
      minecraft("net/minecraft/world/level/block/state/BlockBehaviour", "mirror",
          "(Lnet/minecraft/world/level/block/state/BlockState;"
              + "Lnet/minecraft/world/level/block/Mirror;)"
              + "Lnet/minecraft/world/level/block/state/BlockState;",
          "horizontal.mirror-facing-override.v1", INVOKEVIRTUAL);
      minecraftInherited("net/minecraft/world/level/block/state/BlockState",
          "net/minecraft/world/level/block/state/StateHolder", "getValue",
          "(Lnet/minecraft/world/level/block/state/properties/Property;)"
              + "Ljava/lang/Comparable;", "horizontal.existing-facing-value.v1");
      minecraft("net/minecraft/world/level/block/Rotation", "rotate",
          "(Lnet/minecraft/core/Direction;)Lnet/minecraft/core/Direction;",
          "horizontal.four-direction-rotation.v1", INVOKEVIRTUAL);
      minecraft("net/minecraft/world/level/block/Mirror", "mirror",
          "(Lnet/minecraft/core/Direction;)Lnet/minecraft/core/Direction;",
          "horizontal.four-direction-mirror.v1", INVOKEVIRTUAL);
    }
  }

  /**
   * Registers a member that is declared on declaringOwner but referenced through referenceOwner.
   * The declaration recipe comes first. The alias is keyed on the referencing class and reuses the
   * declaration's source name and descriptor and its target name. inheritedAliases links the
   * alias back so approveExternal checks the generator and the found owner against the
   * declaration.
   */
  private void minecraftInherited(String referenceOwner, String declaringOwner, String name,
      String descriptor, String contract) {
    minecraft(declaringOwner, name, descriptor, contract, INVOKEVIRTUAL);
    LegacySymbol declaration = LegacySymbol.method(sourceNamespace.productionClass(declaringOwner),
        sourceNamespace.productionMethod(declaringOwner, name, descriptor),
        sourceNamespace.productionDescriptor(descriptor));
    // Reads back the recipe minecraft() stored just above under the same production owner, name
    // and descriptor.
    Recipe reviewed = recipes.get(declaration);
    LegacySymbol alias = LegacySymbol.method(sourceNamespace.productionClass(referenceOwner),
        declaration.name(), declaration.descriptor());
    TargetSymbol target = TargetSymbol.method(targetNamespace.productionClass(referenceOwner),
        reviewed.target().name(), reviewed.target().descriptor());
    recipes.put(alias, new Recipe(alias, target, contract, INVOKEVIRTUAL));
    inheritedAliases.put(alias, declaration);
  }

  /**
   * Field recipe built from a canonical owner, name and descriptor, each resolved separately in
   * the two namespaces.
   */
  private void minecraftField(String canonical, String name, String descriptor,
      String contract, int opcode) {
    LegacySymbol source = LegacySymbol.field(sourceNamespace.productionClass(canonical),
        sourceNamespace.productionField(canonical, name, descriptor),
        sourceNamespace.productionDescriptor(descriptor));
    TargetSymbol target = TargetSymbol.field(targetNamespace.productionClass(canonical),
        targetNamespace.productionField(canonical, name, descriptor),
        targetNamespace.productionDescriptor(descriptor));
    recipes.put(source, new Recipe(source, target, contract, opcode));
  }

  /**
   * Method recipe built from canonical names: owner, name and descriptor are each resolved through
   * the source and target namespace, so a renamed or moved Minecraft member maps by its production
   * names. symbol() makes a constructor symbol for <init>.
   */
  private void minecraft(String canonical, String method, String descriptor,
      String contract, int opcode) {
    String sourceOwner = sourceNamespace.productionClass(canonical);
    String targetOwner = targetNamespace.productionClass(canonical);
    String sourceName = sourceNamespace.productionMethod(canonical, method, descriptor);
    String targetName = targetNamespace.productionMethod(canonical, method, descriptor);
    LegacySymbol source = symbol(sourceOwner, sourceName,
        sourceNamespace.productionDescriptor(descriptor), false);
    TargetSymbol target = new TargetSymbol(source.kind(), targetOwner, targetName,
        targetNamespace.productionDescriptor(descriptor));
    recipes.put(source, new Recipe(source, target, contract, opcode));
  }
  /**
   * Recipe for a non-Minecraft member: owner and name stay, the target owner comes from the class
   * table, and the target descriptor runs through the mode remapper and then the lifecycle, suite
   * and plain-block adapters in that order.
   */
  private void nativeRecipe(String owner, String name, String descriptor, boolean field,
      String contract, int opcode) {
    LegacySymbol source = symbol(owner, name, descriptor, field);
    String targetDescriptor = remapDescriptor(descriptor);
    if (lifecycle) targetDescriptor = LifecycleContractAdapter.methodDescriptor(
        owner, name, descriptor, targetDescriptor);
    if (suiteProof != null) targetDescriptor = LifecycleSuiteAdapter.methodDescriptor(
        owner, name, descriptor, targetDescriptor);
    if (plainBlock) targetDescriptor = PlainBlockArtifactAdapter.registryDescriptor(
        owner, name, descriptor, targetDescriptor);
    recipes.put(source, new Recipe(source, new TargetSymbol(source.kind(),
        classes.get(owner), name, targetDescriptor), contract, opcode));
  }

  /**
   * Descriptor remapper per mode: network is checked before food, and every other mode uses the
   * preserved-logic adapter; all three receive the class table.
   */
  private String remapDescriptor(String descriptor) {
    return network
        ? SnapshotContractAdapter.remapDescriptor(descriptor, classes)
        : food ? FoodContractAdapter.remapDescriptor(descriptor, classes)
        : PreservedLogicAdapter.remapDescriptor(descriptor, classes);
  }

  /**
   * Only owners that are keys of the class table pass.
   */
  private void requireType(String owner) {
    if (!classes.containsKey(owner))
      throw failure("LOGIC_UNSUPPORTED_TYPE", "No reviewed class contract for " + owner);
  }

  /**
   * Approves one referenced class. In lifecycle and plain-block modes the registry entry interface
   * is skipped entirely, adding no rule. A non-JDK class must exist in both indexes, be public on
   * both sides and keep the same interface, annotation and enum bits; a JDK class must be
   * loadable. Some modes also require final enums or a final stack.
   */
  private void approveClass(String owner) {
    requireType(owner);
    if ((!lifecycle && !plainBlock)
        || !owner.equals("net/minecraftforge/registries/IForgeRegistryEntry")) {
    if (!owner.startsWith("java/")) {
      ApiIndex.ApiClass from = requireApiClass(sourceApi, owner), to = requireApiClass(
          targetApi, classes.get(owner));
      // Both durable modes require ItemStack to be final on source and target.
      if ((durable || itemAttributeDurability)
          && owner.equals(sourceNamespace.productionClass(STACK)) && (
          (from.access() & Opcodes.ACC_FINAL) == 0
          || (to.access() & Opcodes.ACC_FINAL) == 0))
        throw failure("DURABLE_STACK_CONTRACT_CHANGED",
            "Reviewed native stack must remain final on both baselines");
      // Direction, Rotation, Mirror, InteractionResult and InteractionHand, in the modes that use
      // them, must be final enums directly extending Enum on both sides.
      if ((horizontalBlock && owner.equals(
          sourceNamespace.productionClass("net/minecraft/core/Direction"))
          || orientationTransforms
              && (owner.equals(sourceNamespace.productionClass(
                    "net/minecraft/world/level/block/Rotation"))
                  || owner.equals(sourceNamespace.productionClass(
                      "net/minecraft/world/level/block/Mirror")))
          || booleanToggleBlock && (owner.equals(sourceNamespace.productionClass(
              "net/minecraft/world/InteractionResult"))
              || owner.equals(sourceNamespace.productionClass(
                  "net/minecraft/world/InteractionHand"))))
          && ((from.access() & (Opcodes.ACC_FINAL | Opcodes.ACC_ENUM))
              != (Opcodes.ACC_FINAL | Opcodes.ACC_ENUM)
              || (to.access() & (Opcodes.ACC_FINAL | Opcodes.ACC_ENUM))
                  != (Opcodes.ACC_FINAL | Opcodes.ACC_ENUM)
              || !"java/lang/Enum".equals(from.superName())
              || !"java/lang/Enum".equals(to.superName()))) {
        throw failure(booleanToggleBlock ? "BOOLEAN_TOGGLE_ENUM_CONTRACT_CHANGED"
            : "HORIZONTAL_DIRECTION_CONTRACT_CHANGED",
            "The finite proof requires the actual reviewed final native enums");
      }
      int kind = Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM;
      // In network mode the MessageHandler registration result may be package-private: it passes
      // only if on both sides it has no visibility or kind bits, extends Object, has no interfaces
      // and maps to the network package name.
      boolean opaqueRegistrationResult = network
          && owner.equals("net/minecraftforge/fml/network/simple/IndexedMessageCodec$MessageHandler")
          && classes.get(owner).equals(
              "net/minecraftforge/network/simple/IndexedMessageCodec$MessageHandler")
          && (from.access() & (kind | Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
              | Opcodes.ACC_PROTECTED)) == 0
          && (to.access() & (kind | Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
              | Opcodes.ACC_PROTECTED)) == 0
          && "java/lang/Object".equals(from.superName()) && "java/lang/Object".equals(to.superName())
          && from.interfaces().isEmpty() && to.interfaces().isEmpty();
      // Every other class must keep the same kind bits across sides and be public on both.
      if (!opaqueRegistrationResult && ((from.access() & kind) != (to.access() & kind)
          || (from.access() & Opcodes.ACC_PUBLIC) == 0 || (to.access() & Opcodes.ACC_PUBLIC) == 0)) {
        throw failure("LOGIC_TYPE_ABI_CHANGED", owner);
      }
    } else jdkClass(owner);
    // The class rule's contract names the server event phase for server-config event types, the
    // food component for the two food classes, and the generic class component otherwise.
    add(LegacySymbol.classSymbol(owner), TargetSymbol.classSymbol(classes.get(owner)),
        serverConfigProof != null && ServerConfigContract.EVENT_TYPES.containsKey(owner)
            ? "lifecycle.server-event-phase.v1"
        : food && (owner.equals(sourceNamespace.productionClass(FOOD))
                || owner.equals(sourceNamespace.productionClass(
                    "net/minecraft/world/food/FoodProperties$Builder")))
            ? "food.reviewed-class-component.v1" : "logic.reviewed-class-component.v1",
        "HIGH", genericStatus(LegacySymbol.classSymbol(owner)));
    }
  }

  /**
   * Approves one external member against its recipe and both API indexes and records its rule.
   * opcode is the instruction's opcode, or null when no instruction is involved; a non-null opcode
   * must equal the recipe's, except INVOKESPECIAL on the foil override.
   */
  private void approveExternal(LegacySymbol source, Integer opcode) {
    Recipe recipe = recipes.get(source);
    if (recipe == null) throw failure("LOGIC_UNSUPPORTED_MEMBER", readable(source));
    // For an alias, the generator and owner checks below use the declaration's recipe instead of
    // the alias's.
    LegacySymbol aliasDeclaration = inheritedAliases.get(source);
    Recipe declarationRecipe = aliasDeclaration == null
        ? recipe : recipes.get(aliasDeclaration);
    // For Minecraft owners the generic generator runs on this one symbol, or on the alias's
    // declaration, and must resolve to exactly the recipe target, so a recipe and the mapping data
    // cannot disagree.
    if (source.owner().startsWith("net/minecraft/")) {
      LegacySymbol candidateSource = aliasDeclaration == null
          ? source : aliasDeclaration;
      MappingRule candidate = new MappingDatabaseGenerator(inputs).generate(
          List.of(candidateSource)).resolve(candidateSource);
      if (candidate.status() != MappingStatus.RESOLVED
          || !declarationRecipe.target().equals(candidate.target()))
        throw failure("LOGIC_CANDIDATE_DISAGREEMENT", readable(source));
    }
    if (opcode != null && opcode != recipe.opcode()) {
      boolean exactFoilTag = opcode == INVOKESPECIAL
          && recipe.opcode() == INVOKEVIRTUAL
          && recipe.contract().equals("logic.item-foil-override.v1");
      if (!exactFoilTag) throw failure("LOGIC_INVOCATION_KIND", readable(source));
    }
    // Both sides are looked up through the hierarchy, so an inherited member is found; the checks
    // below decide whether its declaring owner is acceptable.
    Declaration from = externalDeclaration(sourceApi, source.owner(), source.name(),
        source.descriptor(), source.kind() == SymbolKind.FIELD, new HashSet<>());
    Declaration to = externalDeclaration(targetApi, recipe.target().owner(),
        recipe.target().name(), recipe.target().descriptor(),
        source.kind() == SymbolKind.FIELD, new HashSet<>());
    // Lifecycle and network contracts may be inherited as long as both sides find the declaration
    // on the same owner; the suite's config event filter is also allowed from
    // ModConfig$ModConfigEvent on the source to the event.config ModConfigEvent on the target.
    boolean inheritedLifecycle = (lifecycle && recipe.contract().startsWith("lifecycle.")
        || network && recipe.contract().startsWith("network."))
        && from != null && to != null
        && (from.owner().equals(to.owner())
            || suiteProof != null && recipe.contract().equals(
                "lifecycle.config-event-owned-filter.v1")
                && from.owner().equals(
                    "net/minecraftforge/fml/config/ModConfig$ModConfigEvent")
                && to.owner().equals(
                    "net/minecraftforge/fml/event/config/ModConfigEvent"));
    // An alias passes when the source declaration sits on the aliased declaring class and the
    // target declaration on the declaration recipe's target owner.
    boolean reviewedInheritedAlias = aliasDeclaration != null
        && from != null && to != null
        && from.owner().equals(aliasDeclaration.owner())
        && to.owner().equals(declarationRecipe.target().owner());
    // In repair-use mode every alias must pass that check.
    if (ownedStackRepairUseProof != null && aliasDeclaration != null
        && !reviewedInheritedAlias) {
      throw failure("OWNED_STACK_REPAIR_USE_HAND_DISPATCH_CHANGED", readable(source));
    }
    // Any other member must be declared on the recipe's own owner on each side; for example a
    // Minecraft method reached only through a superclass, with no alias recipe, fails here.
    if (from == null || to == null || (!inheritedLifecycle && !reviewedInheritedAlias && (
        !from.owner().equals(source.owner()) || !to.owner().equals(recipe.target().owner())))) {
      throw failure("LOGIC_MAPPING_DATA_REQUIRED",
          "Exact declarations absent for reviewed contract " + readable(source));
    }
    // Static-ness follows the recipe opcode: INVOKESTATIC and GETSTATIC expect static, all others
    // instance. Visibility must be public unless the contract is one of the protected state,
    // definition override or UUID field contracts.
    int expectedStatic = recipe.opcode() == INVOKESTATIC || recipe.opcode() == GETSTATIC
        ? Opcodes.ACC_STATIC : 0;
    boolean protectedHorizontal = horizontalBlock && Set.of(
        "horizontal.protected-state-definition.v1", "horizontal.protected-default-state.v1",
        "horizontal.protected-definition-override.v1").contains(recipe.contract())
        || booleanToggleBlock && Set.of("boolean-toggle.protected-state-definition.v1",
            "boolean-toggle.protected-default-state.v1",
            "boolean-toggle.protected-definition-override.v1").contains(recipe.contract())
        // The finite UUID fields are native static fields inherited from Item.
        || (itemAttributes || itemAttributeDurability)
            && recipe.contract().equals("item-attributes.inherited-native-uuid.v1");
    int visibility = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;
    int expectedVisibility = protectedHorizontal ? Opcodes.ACC_PROTECTED : Opcodes.ACC_PUBLIC;
    if ((from.member().access() & Opcodes.ACC_STATIC) != expectedStatic
        || (to.member().access() & Opcodes.ACC_STATIC) != expectedStatic
        || (from.member().access() & visibility) != expectedVisibility
        || (to.member().access() & visibility) != expectedVisibility) {
      throw failure("LOGIC_MEMBER_ABI_CHANGED", readable(source));
    }
    // Block-shape contracts also pin final, native and abstract: the listed members must be final
    // and nothing else, the rest must have none of those bits, so an override target that became
    // final or abstract fails.
    if (horizontalBlock && recipe.contract().startsWith("horizontal.")
        || staticShapeBlock && recipe.contract().startsWith("static-shape.")
        || booleanToggleBlock && recipe.contract().startsWith("boolean-toggle.")) {
      boolean expectedFinal = Set.of(
          "horizontal.protected-state-definition.v1",
          "horizontal.protected-default-state.v1",
          "horizontal.native-default-state.v1",
          "horizontal.north-enum-singleton.v1",
          "horizontal.four-value-facing-property.v1",
          "boolean-toggle.protected-state-definition.v1",
          "boolean-toggle.protected-default-state.v1",
          "boolean-toggle.jdk-false-singleton.v1",
          "boolean-toggle.logical-side-field.v1",
          "boolean-toggle.result-singleton.v1")
          .contains(recipe.contract());
      int mask = Opcodes.ACC_FINAL | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT;
      int expected = expectedFinal ? Opcodes.ACC_FINAL : 0;
      if ((from.member().access() & mask) != expected
          || (to.member().access() & mask) != expected) {
        throw failure(booleanToggleBlock ? "BOOLEAN_TOGGLE_MEMBER_CONTRACT_CHANGED"
            : staticShapeBlock ? "STATIC_SHAPE_MEMBER_CONTRACT_CHANGED"
            : "HORIZONTAL_MEMBER_CONTRACT_CHANGED", readable(source));
      }
    }
    // The durable iron ingot field must stay final on both sides.
    if (durable && recipe.contract().equals("durable.native-iron-ingredient.v1")
        && ((from.member().access() & Opcodes.ACC_FINAL) == 0
            || (to.member().access() & Opcodes.ACC_FINAL) == 0))
      throw failure("DURABLE_INGREDIENT_CONTRACT_CHANGED",
          "Reviewed native ingredient field must remain final");
    // Item-attribute members: fields must be final and methods carry none of final, native or
    // abstract; the declaring owner must be a class on both sides, and each type in both
    // descriptors must be public.
    if (((itemAttributes || itemAttributeDurability)
            && recipe.contract().startsWith("item-attributes."))
        || itemAttributeDurability
            && recipe.contract().startsWith("item-attribute-durability.")) {
      int mask = Opcodes.ACC_FINAL | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT;
      int expected = source.kind() == SymbolKind.FIELD ? Opcodes.ACC_FINAL : 0;
      if ((from.member().access() & mask) != expected
          || (to.member().access() & mask) != expected) {
        throw failure("ITEM_ATTRIBUTES_MEMBER_CONTRACT_CHANGED", readable(source));
      }
      // The declaring owner must be a class on both sides, consistent with the non-interface
      // opcodes these contracts use.
      if ((requireApiClass(sourceApi, from.owner()).access() & Opcodes.ACC_INTERFACE) != 0
          || (requireApiClass(targetApi, to.owner()).access() & Opcodes.ACC_INTERFACE) != 0) {
        throw failure("ITEM_ATTRIBUTES_INVOCATION_OWNER_CHANGED", readable(source));
      }
      itemAttributeDescriptor(Type.getType(source.descriptor()), sourceApi);
      itemAttributeDescriptor(Type.getType(recipe.target().descriptor()), targetApi);
    }
    // Recomputes the target descriptor from the source descriptor with the same remapper and
    // adapter chain nativeRecipe uses, and requires the recipe's target descriptor to equal it;
    // for minecraft() recipes this ties the namespace-derived descriptor to that chain.
    String descriptor = remapDescriptor(source.descriptor());
    if (lifecycle) descriptor = LifecycleContractAdapter.methodDescriptor(
        source.owner(), source.name(), source.descriptor(), descriptor);
    if (suiteProof != null) descriptor = LifecycleSuiteAdapter.methodDescriptor(
        source.owner(), source.name(), source.descriptor(), descriptor);
    if (plainBlock) descriptor = PlainBlockArtifactAdapter.registryDescriptor(
        source.owner(), source.name(), source.descriptor(), descriptor);
    if (!recipe.target().descriptor().equals(descriptor)) {
      throw failure("LOGIC_DESCRIPTOR_ABI_CHANGED", readable(source));
    }
    // The rule records the symbol's generic generator status as its generic candidate.
    add(source, recipe.target(), recipe.contract(), "HIGH", genericStatus(source));
  }

  /**
   * Reports the generator's status and confidence as status/confidence text, or NOT_REQUESTED
   * before generation.
   */
  private String genericStatus(LegacySymbol symbol) {
    if (generated == null) return "NOT_REQUESTED";
    MappingRule rule = generated.resolve(symbol);
    return rule.status() + "/" + rule.confidence();
  }

  /**
   * Checks one owned class's metadata, supertypes, fields and methods and records an owned rule
   * for each field and each method except the static initializer. A method matching a non-private
   * member of an external ancestor must be a recipe-backed override, and takes its target name
   * from that recipe.
   */
  private void inspectDeclarations(ClassNode node) {
    OperationControl.checkpoint();
    classAnnotations(node, node.visibleAnnotations);
    classAnnotations(node, node.invisibleAnnotations);
    rejectOwnedAnnotations(node.visibleTypeAnnotations);
    rejectOwnedAnnotations(node.invisibleTypeAnnotations);
    // Module info, record components, permitted subclasses and unknown attributes are each
    // rejected.
    if (node.module != null || node.recordComponents != null && !node.recordComponents.isEmpty()
        || node.permittedSubclasses != null && !node.permittedSubclasses.isEmpty()
        || node.attrs != null && !node.attrs.isEmpty())
      throw failure("LOGIC_UNSUPPORTED_CLASS_METADATA", node.name);
    // Allowed superclasses are an owned class, Object, Item, Block in the block-shape modes, and
    // Event for the proof's event class only.
    if (node.superName != null && !own.containsKey(node.superName) && !node.superName.equals("java/lang/Object")
        && !node.superName.equals(sourceNamespace.productionClass(ITEM))
        && !((horizontalBlock || staticShapeBlock || booleanToggleBlock)
            && node.superName.equals(sourceNamespace.productionClass("net/minecraft/world/level/block/Block")))
        && !(eventProof != null && node.name.equals(eventProof.event())
            && node.superName.equals("net/minecraftforge/eventbus/api/Event")))
      throw failure("LOGIC_UNSUPPORTED_SUPERCLASS", node.superName);
    // Interfaces must be owned or be Supplier or IntUnaryOperator.
    for (String contract : node.interfaces) {
      if (!own.containsKey(contract) && !Set.of(SUPPLIER, OPERATOR).contains(contract))
        throw failure("LOGIC_UNSUPPORTED_INTERFACE", contract);
    }
    // Walks the external ancestry on both sides for its checks alone; a cycle, an over-long chain
    // or an absent API class throws here before fields and methods are examined.
    externalAncestors(node.name, false, new HashSet<>());
    externalAncestors(node.name, true, new HashSet<>());
    for (FieldNode field : node.fields) {
      rejectOwnedAnnotations(field.visibleAnnotations); rejectOwnedAnnotations(field.invisibleAnnotations);
      rejectOwnedAnnotations(field.visibleTypeAnnotations); rejectOwnedAnnotations(field.invisibleTypeAnnotations);
      if (field.value instanceof ConstantDynamic || field.attrs != null && !field.attrs.isEmpty())
        throw failure("LOGIC_UNSUPPORTED_FIELD_METADATA", node.name + "." + field.name);
      // Owned fields keep owner and name; only the descriptor is remapped.
      add(LegacySymbol.field(node.name, field.name, field.desc), TargetSymbol.field(node.name,
              field.name, remapDescriptor(field.desc)), "logic.owned-field.v1", "OWNED", "NONE");
    }
    for (MethodNode method : node.methods) {
      methodAnnotations(method, method.visibleAnnotations); methodAnnotations(method, method.invisibleAnnotations);
      rejectOwnedAnnotations(method.visibleTypeAnnotations); rejectOwnedAnnotations(method.invisibleTypeAnnotations);
      if (method.annotationDefault != null) throw failure("LOGIC_UNSUPPORTED_ANNOTATION", node.name + "." + method.name);
      if (method.visibleParameterAnnotations != null) for (List<AnnotationNode> values : method.visibleParameterAnnotations) rejectOwnedAnnotations(values);
      if (method.invisibleParameterAnnotations != null) for (List<AnnotationNode> values : method.invisibleParameterAnnotations) rejectOwnedAnnotations(values);
      rejectOwnedAnnotations(method.visibleLocalVariableAnnotations);
      rejectOwnedAnnotations(method.invisibleLocalVariableAnnotations);
      // Native and synchronized methods and methods with unknown attributes are rejected.
      if ((method.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0
          || method.attrs != null && !method.attrs.isEmpty())
        throw failure("LOGIC_UNSUPPORTED_METHOD", node.name + "." + method.name);
      // Static initializers get no rule.
      if (method.name.equals("<clinit>")) continue;
      LegacySymbol symbol = symbol(node.name, method.name, method.desc, false);
      Recipe override = null;
      if (!method.name.equals("<init>")) {
        // Each method of the owned-stack item class, or only its helper in repair-use mode, must
        // not match a non-private method of the same name and descriptor on any ancestor on either
        // side; target descriptors are remapped first.
        if (ownedStackDamageProof != null && node.name.equals(ownedStackDamageProof.item())
            && (ownedStackRepairUseProof == null
                || method.name.equals(ownedStackDamageProof.helper()))) {
          for (boolean target : List.of(Boolean.FALSE, Boolean.TRUE)) {
            for (String ancestor : externalAncestors(node.name, target, new HashSet<>())) {
              Declaration collision = declared(target ? targetApi : sourceApi, ancestor,
                  method.name, target ? remapDescriptor(method.desc) : method.desc, false);
              if (collision != null && (collision.member().access()
                  & Opcodes.ACC_PRIVATE) == 0)
                throw failure("OWNED_STACK_DAMAGE_HELPER_COLLISION",
                    node.name + "." + method.name + " inherits " + ancestor);
            }
          }
        }
        // Each source ancestor declaring this name and descriptor as non-private must have a
        // recipe; its member must be neither static nor final, and the owned method must be
        // public, non-static and non-private, except that a protected definition override is
        // allowed in horizontal and boolean-toggle modes.
        for (String ancestor : externalAncestors(node.name, false, new HashSet<>())) {
          Declaration declaration = declared(sourceApi, ancestor, method.name, method.desc, false);
          if (declaration == null || (declaration.member().access() & Opcodes.ACC_PRIVATE) != 0)
            continue;
          Recipe candidate = recipes.get(LegacySymbol.method(ancestor, method.name, method.desc));
          boolean protectedDefinition = candidate != null && (
              horizontalBlock && candidate.contract().equals(
                  "horizontal.protected-definition-override.v1")
              || booleanToggleBlock && candidate.contract().equals(
                  "boolean-toggle.protected-definition-override.v1"))
              && (method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
              | Opcodes.ACC_PROTECTED)) == Opcodes.ACC_PROTECTED;
          if (candidate == null
              || (declaration.member().access() & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) != 0
              || (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != 0
              || (method.access & Opcodes.ACC_PUBLIC) == 0 && !protectedDefinition) {
            throw failure("LOGIC_UNREVIEWED_EXTERNAL_OVERRIDE",
                node.name + "." + method.name + method.desc + " inherits " + ancestor);
          }
          // Two ancestors may both match only if their recipes agree on the target name.
          if (override != null && !override.target().name().equals(candidate.target().name()))
            throw failure("LOGIC_AMBIGUOUS_OVERRIDE", readable(symbol));
          approveExternal(candidate.source(), null);
          // The override target must be declared exactly on the target owner and be neither static
          // nor final there.
          Declaration target = declared(targetApi, candidate.target().owner(),
              candidate.target().name(), candidate.target().descriptor(), false);
          if (target == null || (target.member().access() & (Opcodes.ACC_STATIC
              | Opcodes.ACC_FINAL)) != 0) {
            throw failure("LOGIC_OVERRIDE_TARGET_CHANGED", readable(symbol));
          }
          override = candidate;
        }
      }
      // In static-shape, boolean-toggle and item-attribute modes, each non-constructor method of a
      // direct Block or Item subclass must be a recipe-backed override, so even a private helper
      // fails.
      if (staticShapeBlock
          && node.superName.equals(sourceNamespace.productionClass("net/minecraft/world/level/block/Block"))
          && !method.name.equals("<init>") && override == null)
        throw failure("STATIC_SHAPE_REQUIRED_OVERRIDE_MISSING", readable(symbol));
      if (booleanToggleBlock
          && node.superName.equals(sourceNamespace.productionClass("net/minecraft/world/level/block/Block"))
          && !method.name.equals("<init>") && override == null)
        throw failure("BOOLEAN_TOGGLE_REQUIRED_OVERRIDE_MISSING", readable(symbol));
      if ((itemAttributes || itemAttributeDurability)
          && node.superName.equals(sourceNamespace.productionClass(ITEM))
          && !method.name.equals("<init>") && override == null)
        throw failure("ITEM_ATTRIBUTES_REQUIRED_OVERRIDE_MISSING", readable(symbol));
      // The repair-use item class may contain only constructors, the proof's helper and the use
      // override.
      if (ownedStackRepairUseProof != null && node.name.equals(ownedStackRepairUseProof.item())
          && !method.name.equals("<init>")
          && !method.name.equals(ownedStackRepairUseProof.helper())
          && (override == null || !override.contract().equals(
              "owned-stack-repair-use.native-use-override.v1")))
        throw failure("OWNED_STACK_REPAIR_USE_REQUIRED_OVERRIDE_MISSING", readable(symbol));
      String targetName = override == null ? method.name : override.target().name();
      // A method that is not an override must not match any non-private member of a target
      // ancestor with the same name and remapped descriptor; for example a target API that added
      // such a method would turn the owned method into an override.
      if (override == null && !method.name.equals("<init>")) {
        for (String ancestor : externalAncestors(node.name, true, new HashSet<>())) {
          Declaration accidental = declared(targetApi, ancestor, targetName,
              remapDescriptor(method.desc), false);
          if (accidental != null && (accidental.member().access() & Opcodes.ACC_PRIVATE) == 0)
            throw failure("LOGIC_ACCIDENTAL_TARGET_OVERRIDE", readable(symbol) + " collides with " + ancestor);
        }
      }
      // Owned methods keep their owner; an override takes the recipe's target name and a contract
      // ending in .owned-override.
      add(symbol, new TargetSymbol(symbol.kind(), node.name, targetName,
              remapDescriptor(method.desc)), override == null ? "logic.owned-method.v1"
          : override.contract() + ".owned-override", "OWNED", "NONE");
    }
  }

  /**
   * Returns the external ancestors of a class on one side in discovery order, depth first with
   * interfaces before the superclass. For owned classes, target mode translates non-owned parents
   * through the class table, and owned parents are recursed into but not returned. visiting holds
   * only the current path, so a diamond is walked twice but a cycle is caught; a path deeper than
   * 128 throws.
   */
  private Set<String> externalAncestors(String owner, boolean target, Set<String> visiting) {
    if (!visiting.add(owner)) throw failure("LOGIC_HIERARCHY_CYCLE", owner);
    if (visiting.size() > 128) throw failure("LOGIC_HIERARCHY_LIMIT", owner);
    ClassNode node = own.get(owner); LinkedHashSet<String> result = new LinkedHashSet<>();
    if (node != null) {
      ArrayList<String> parents = new ArrayList<>(node.interfaces);
      if (node.superName != null) parents.add(node.superName);
      for (String parent : parents) {
        String mapped = target && !own.containsKey(parent)
            ? classes.getOrDefault(parent, parent) : parent;
        if (!own.containsKey(mapped)) result.add(mapped);
        result.addAll(externalAncestors(mapped, target, new HashSet<>(visiting)));
      }
    } else {
      // External classes come from the side's index, or from the JDK for java/ names, which are
      // never translated.
      ApiIndex.ApiClass type = owner.startsWith("java/") ? jdkClass(owner) : requireApiClass(target ? targetApi : sourceApi, owner);
      ArrayList<String> parents = new ArrayList<>(type.interfaces()); if (type.superName() != null) parents.add(type.superName());
      for (String parent : parents) { result.add(parent); result.addAll(externalAncestors(parent, target, new HashSet<>(visiting))); }
    }
    return result;
  }
  /**
   * Checks each instruction of each owned method: rejects monitor and subroutine opcodes,
   * bootstrap-only types outside invokedynamic, and method handles, dynamic constants or bootstrap
   * types in LDC, and approves each method call, field access and lambda implementation through
   * memberCall.
   */
  private void inspectInstructions(ClassNode node) {
    for (MethodNode method : node.methods) for (AbstractInsnNode instruction : method.instructions) {
      OperationControl.checkpoint();
      rejectOwnedAnnotations(instruction.visibleTypeAnnotations);
      rejectOwnedAnnotations(instruction.invisibleTypeAnnotations);
      if (plainBlockRecipe != null && plainBlockRecipe.consumesInstruction(instruction)) continue;
      if (instruction.getOpcode() == Opcodes.MONITORENTER || instruction.getOpcode() == Opcodes.MONITOREXIT
          || instruction.getOpcode() == Opcodes.JSR || instruction.getOpcode() == Opcodes.RET)
        throw failure("LOGIC_UNSUPPORTED_OPCODE", node.name + "." + method.name);
      if (instruction instanceof MethodInsnNode call) {
        if (BOOTSTRAP_TYPES.contains(call.owner)) throw failure("LOGIC_BOOTSTRAP_ONLY_TYPE", call.owner);
        memberCall(call.owner, call.name, call.desc, false, call.getOpcode());
      } else if (instruction instanceof FieldInsnNode field) {
        memberCall(field.owner, field.name, field.desc, true, field.getOpcode());
      } else if (instruction instanceof TypeInsnNode type && BOOTSTRAP_TYPES.contains(type.desc)) {
        throw failure("LOGIC_BOOTSTRAP_ONLY_TYPE", type.desc);
      } else if (instruction instanceof LdcInsnNode constant && (constant.cst instanceof Handle
          || constant.cst instanceof ConstantDynamic || constant.cst instanceof Type type
          && containsBootstrapType(type))) {
        throw failure("LOGIC_UNSUPPORTED_DYNAMIC_CONSTANT", node.name);
      } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
        // The cast holds because inspectDynamicSites has already required a Handle in this
        // position; the implementation is approved with the opcode matching its handle kind.
        Handle implementation = (Handle) dynamic.bsmArgs[1];
        memberCall(implementation.getOwner(), implementation.getName(), implementation.getDesc(),
            false, handleOpcode(implementation));
      }
    }
  }

  /**
   * Approves one instruction operand. External owners go straight to approveExternal with the real
   * opcode. Owned owners are resolved through the owned hierarchy, the instruction's static-ness
   * must match the declaration, and the operand is recorded as an alias of the declaring rule; a
   * call naming an owned item subclass for an Item method it does not declare resolves to Item's
   * declaration.
   */
  private void memberCall(String owner, String name, String desc, boolean field, int opcode) {
    LegacySymbol symbol = symbol(owner, name, desc, field);
    if (!own.containsKey(owner)) { approveExternal(symbol, opcode); return; }
    Declaration local = ownDeclaration(owner, name, desc, field, new HashSet<>());
    if (local == null) throw failure("LOGIC_UNRESOLVED_OWN_MEMBER", readable(symbol));
    // PUTSTATIC counts as static too, so a static write passes only if the resolved field is
    // static.
    boolean instructionStatic = opcode == INVOKESTATIC || opcode == GETSTATIC || opcode == PUTSTATIC;
    if (instructionStatic != ((local.member().access() & Opcodes.ACC_STATIC) != 0))
      throw failure("LOGIC_INVOCATION_KIND", readable(symbol));
    MappingRule declaration = approved.get(symbol(local.owner(), name, desc, field));
    // An external declaration not yet approved is approved now, which requires it to sit on its
    // recipe owner.
    if (declaration == null && !own.containsKey(local.owner())) {
      LegacySymbol inherited = symbol(local.owner(), name, desc, field); approveExternal(inherited, opcode);
      declaration = approved.get(inherited);
    }
    if (declaration == null) throw failure("LOGIC_UNRESOLVED_OWN_MEMBER", readable(symbol));
    // When the operand names the declaring class itself, add finds the existing rule and only
    // checks that its target matches.
    add(symbol, new TargetSymbol(symbol.kind(), owner, declaration.target().name(),
            remapDescriptor(desc)), "logic.owned-dispatch-alias.v1", "OWNED", "NONE");
  }

  /**
   * Finds a member from an owned class upward: the class's own fields or methods by exact name and
   * descriptor, then the superclass, then interfaces. Constructors are never inherited. Non-owned
   * classes are handed to externalDeclaration on the source index.
   */
  private Declaration ownDeclaration(String owner, String name, String desc,
      boolean field, Set<String> visiting) {
    if (!visiting.add(owner)) throw failure("LOGIC_HIERARCHY_CYCLE", owner);
    ClassNode node = own.get(owner);
    if (node == null) return externalDeclaration(sourceApi, owner, name, desc, field, new HashSet<>());
    if (field) for (FieldNode entry : node.fields) {
      if (entry.name.equals(name) && entry.desc.equals(desc))
        return new Declaration(owner, new ApiIndex.ApiMember(name, desc, entry.access));
    }
    if (!field) for (MethodNode entry : node.methods) {
      if (entry.name.equals(name) && entry.desc.equals(desc))
        return new Declaration(owner, new ApiIndex.ApiMember(name, desc, entry.access));
    }
    if (name.equals("<init>")) return null;
    if (node.superName != null) {
      Declaration parent = ownDeclaration(node.superName, name, desc, field, new HashSet<>(visiting));
      if (parent != null) return parent;
    }
    for (String contract : node.interfaces) {
      Declaration parent = ownDeclaration(contract, name, desc, field, new HashSet<>(visiting));
      if (parent != null) return parent;
    }
    return null;
  }

  /**
   * Searches the class, then its superclass chain, then interfaces. visited is shared across
   * branches, so each class is searched at most once and a revisit returns null; more than 512
   * visited classes throws. Constructors are looked up only on the named class.
   */
  private Declaration externalDeclaration(ApiIndex api, String owner, String name, String desc, boolean field, Set<String> visited) {
    if (!visited.add(owner)) return null;
    if (visited.size() > 512) throw failure("LOGIC_HIERARCHY_LIMIT", owner);
    Declaration local = declared(api, owner, name, desc, field);
    if (local != null || name.equals("<init>")) return local;
    ApiIndex.ApiClass type = owner.startsWith("java/") ? jdkClass(owner) : requireApiClass(api, owner);
    if (type.superName() != null) { Declaration parent = externalDeclaration(api, type.superName(), name, desc, field, visited); if (parent != null) return parent; }
    for (String contract : type.interfaces()) { Declaration parent = externalDeclaration(api, contract, name, desc, field, visited); if (parent != null) return parent; }
    return null;
  }
  /**
   * Exact declaration on one class, matching fields or methods by name and descriptor; java/
   * owners are read from the JDK instead of the index.
   */
  private Declaration declared(ApiIndex api, String owner, String name, String desc, boolean field) {
    ApiIndex.ApiClass type = owner.startsWith("java/") ? jdkClass(owner) : requireApiClass(api, owner);
    for (ApiIndex.ApiMember member : field ? type.fields() : type.methods()) if (member.name().equals(name) && member.descriptor().equals(desc)) return new Declaration(owner, member);
    return null;
  }
  /**
   * An absent API class is fatal, and the message asks for complete prepared API data instead of
   * inferred declarations.
   */
  private static ApiIndex.ApiClass requireApiClass(ApiIndex api, String owner) {
    ApiIndex.ApiClass type = api.getClass(owner);
    if (type == null) throw failure("LOGIC_MAPPING_DATA_REQUIRED", "API declaration absent: " + owner
        + "; explicitly prepare complete pinned API data (including Forge eventbus/FML), never infer declarations");
    return type;
  }
  /**
   * Loads a JDK class shape from the platform class loader, skipping code, debug info and frames,
   * and caches it by name.
   */
  private ApiIndex.ApiClass jdkClass(String owner) {
    ApiIndex.ApiClass cached = jdk.get(owner); if (cached != null) return cached;
    if (!owner.startsWith("java/")) throw failure("LOGIC_JDK_NAMESPACE", owner);
    try (InputStream input = ClassLoader.getPlatformClassLoader().getResourceAsStream(owner + ".class")) {
      if (input == null) throw failure("LOGIC_MAPPING_DATA_REQUIRED", "Java 17 declaration unavailable: " + owner);
      // Reads one byte past the cap of 2,097,152 bytes, so a larger class file is detected and
      // rejected rather than parsed truncated.
      byte[] bytes = input.readNBytes(2_097_153); if (bytes.length > 2_097_152) throw failure("LOGIC_JDK_LIMIT", owner);
      ClassNode node = new ClassNode();
      new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      ApiIndex.ApiClass type = new ApiIndex.ApiClass(node.name, node.access, node.superName, node.interfaces,
          node.methods.stream().map(m -> new ApiIndex.ApiMember(m.name, m.desc, m.access)).toList(),
          node.fields.stream().map(f -> new ApiIndex.ApiMember(f.name, f.desc, f.access)).toList());
      jdk.put(owner, type); return type;
    } catch (IOException invalid) { throw new TransformationException("LOGIC_MAPPING_DATA_REQUIRED: Cannot read Java declaration " + owner, invalid); }
  }

  /**
   * Vets each invokedynamic site in one owned class and marks the class in lambdaClasses. Only
   * LambdaMetafactory.metafactory with three arguments is allowed, the implementation must be
   * owned, the active mode must accept the functional interface, and the implementation's argument
   * and return types must line up with the captured and instantiated types.
   */
  private void inspectDynamicSites(ClassNode node) {
    for (MethodNode method : node.methods) for (AbstractInsnNode instruction : method.instructions) {
      if (!(instruction instanceof InvokeDynamicInsnNode dynamic)) continue; Handle bootstrap = dynamic.bsm;
      // The site must use the static metafactory bootstrap with a SAM method type, an
      // implementation handle and an instantiated method type, and the handle must point into an
      // owned class.
      if (bootstrap.getTag() != Opcodes.H_INVOKESTATIC || bootstrap.isInterface()
          || !bootstrap.getOwner().equals(METAFACTORY) || !bootstrap.getName().equals("metafactory")
          || !bootstrap.getDesc().equals(METAFACTORY_DESC) || dynamic.bsmArgs.length != 3
          || !(dynamic.bsmArgs[0] instanceof Type sam && sam.getSort() == Type.METHOD)
          || !(dynamic.bsmArgs[1] instanceof Handle implementation)
          || !(dynamic.bsmArgs[2] instanceof Type instantiated) || instantiated.getSort() != Type.METHOD
          || !own.containsKey(implementation.getOwner())) throw failure("LOGIC_UNSUPPORTED_BOOTSTRAP", node.name + "." + method.name);
      // The site type's return is the functional interface and its arguments are the captured
      // values.
      Type callType = Type.getMethodType(dynamic.desc); Type result = callType.getReturnType();
      // A primitive or array result cannot be a functional interface and is rejected.
      if (result.getSort() != Type.OBJECT) throw failure("LOGIC_UNSUPPORTED_LAMBDA", dynamic.desc);
      String contract = result.getInternalName();
      // Network mode accepts only lambdas ReviewedNetworkLambda approves, with static
      // implementations; no other branch applies there.
      if (network) {
        if (!ReviewedNetworkLambda.accepts(contract, dynamic.name, sam, instantiated,
            callType, own.keySet()) || implementation.getTag() != Opcodes.H_INVOKESTATIC) {
          throw failure("NETWORK_UNREVIEWED_LAMBDA", dynamic.desc);
        }
      } else if (contract.equals(SUPPLIER)) {
        // Supplier lambdas must be get with no arguments and return an owned class or Item, or
        // Block or BlockItem in plain-block mode; plain-block also needs a static, non-capturing
        // implementation.
        if (!dynamic.name.equals("get") || !sam.getDescriptor().equals("()Ljava/lang/Object;")
            || instantiated.getArgumentTypes().length != 0 || instantiated.getReturnType().getSort() != Type.OBJECT
            || (!own.containsKey(instantiated.getReturnType().getInternalName())
                && !instantiated.getReturnType().getInternalName().equals(
                    sourceNamespace.productionClass(ITEM))
                && (!plainBlock || !Set.of(
                    sourceNamespace.productionClass("net/minecraft/world/level/block/Block"),
                    sourceNamespace.productionClass("net/minecraft/world/item/BlockItem"))
                        .contains(instantiated.getReturnType().getInternalName()))))
          throw failure("LOGIC_UNSUPPORTED_LAMBDA", dynamic.desc);
        if (plainBlock && (implementation.getTag() != Opcodes.H_INVOKESTATIC
            || callType.getArgumentTypes().length != 0))
          throw failure("PLAIN_BLOCK_UNSUPPORTED_LAMBDA", dynamic.desc);
      } else if (contract.equals(OPERATOR)) {
        // IntUnaryOperator sites must keep the unspecialized applyAsInt signature.
        if (!dynamic.name.equals("applyAsInt") || !sam.getDescriptor().equals("(I)I") || !instantiated.equals(sam))
          throw failure("LOGIC_UNSUPPORTED_LAMBDA", dynamic.desc);
      } else if (suiteProof != null && LifecycleSuiteContract.accepts(contract, dynamic.name,
          sam, instantiated, callType)) {
        // Mode contracts each accept their own functional shapes and require a static
        // implementation handle; they are tried in the order suite, server config, client config,
        // events, lifecycle.
        if (implementation.getTag() != Opcodes.H_INVOKESTATIC) {
          throw failure("LIFECYCLE_SUITE_UNSUPPORTED_HANDLE", implementation.toString());
        }
      } else if (serverConfigProof != null && ServerConfigContract.accepts(contract,
          dynamic.name, sam, instantiated, callType)) {
        if (implementation.getTag() != Opcodes.H_INVOKESTATIC) {
          throw failure("SERVER_CONFIG_UNSUPPORTED_HANDLE", implementation.toString());
        }
      } else if (clientConfigProof != null && ClientConfigContract.accepts(contract,
          dynamic.name, sam, instantiated, callType)) {
        if (implementation.getTag() != Opcodes.H_INVOKESTATIC) {
          throw failure("CLIENT_CONFIG_UNSUPPORTED_HANDLE", implementation.toString());
        }
      } else if (eventProof != null && EventPriorityContract.accepts(eventProof.event(),
          contract, dynamic.name, sam, instantiated, callType)) {
        if (implementation.getTag() != Opcodes.H_INVOKESTATIC) {
          throw failure("EVENTS_UNSUPPORTED_HANDLE", implementation.toString());
        }
      } else if (lifecycle && ReviewedLifecycleLambda.accepts(contract, dynamic.name,
          sam, instantiated, callType)) {
        if (implementation.getTag() != Opcodes.H_INVOKESTATIC) {
          throw failure("LOGIC_UNSUPPORTED_LAMBDA_HANDLE", implementation.toString());
        }
      } else {
        ClassNode ownInterface = own.get(contract);
        if (ownInterface == null || (ownInterface.access & Opcodes.ACC_INTERFACE) == 0
            || !Set.of("(I)I", "(I)Z").contains(sam.getDescriptor()) || !sam.equals(instantiated)) {
          throw failure("LOGIC_UNSUPPORTED_LAMBDA", dynamic.desc);
        }
        List<MethodNode> abstractMethods = ownInterface.methods.stream()
            .filter(m -> (m.access & Opcodes.ACC_ABSTRACT) != 0).toList();
        if (!ownInterface.interfaces.isEmpty() || abstractMethods.size() != 1
            || !abstractMethods.get(0).name.equals(dynamic.name)
            || !abstractMethods.get(0).desc.equals(sam.getDescriptor())) {
          throw failure("LOGIC_UNSUPPORTED_LAMBDA", dynamic.desc);
        }
      }
      // Expected arguments are the captured values followed by the instantiated arguments; actual
      // ones are the receiver for virtual, special and interface handles followed by the handle's
      // parameters. For example, a site of type (LX;) returning Supplier with instantiated
      // ()LItem; expects [X], and a virtual handle X.m()LItem; supplies [X].
      Type implementationType = Type.getMethodType(implementation.getDesc());
      List<Type> expectedArguments = new ArrayList<>(List.of(callType.getArgumentTypes()));
      expectedArguments.addAll(List.of(instantiated.getArgumentTypes()));
      List<Type> actualArguments = new ArrayList<>();
      // Constructor handles add no receiver; any handle kind other than the invoke kinds and the
      // constructor kind is rejected.
      if (List.of(Opcodes.H_INVOKEVIRTUAL, Opcodes.H_INVOKESPECIAL, Opcodes.H_INVOKEINTERFACE)
          .contains(implementation.getTag()))
        actualArguments.add(Type.getObjectType(implementation.getOwner()));
      else if (implementation.getTag() != Opcodes.H_INVOKESTATIC
          && implementation.getTag() != Opcodes.H_NEWINVOKESPECIAL)
        throw failure("LOGIC_UNSUPPORTED_LAMBDA_HANDLE", implementation.toString());
      actualArguments.addAll(List.of(implementationType.getArgumentTypes()));
      // A constructor handle yields its owner type; other handles yield their declared return
      // type.
      Type actualReturn = implementation.getTag() == Opcodes.H_NEWINVOKESPECIAL
          ? Type.getObjectType(implementation.getOwner()) : implementationType.getReturnType();
      if (!expectedArguments.equals(actualArguments) || !reviewedLambdaReturn(
          actualReturn, instantiated.getReturnType())) {
        throw failure("LOGIC_LAMBDA_ABI_CHANGED", dynamic.desc);
      }
      // Constructor references are allowed only as a non-capturing Supplier of a concrete owned
      // class with a no-argument constructor whose ancestry reaches Item on both sides.
      if (implementation.getTag() == Opcodes.H_NEWINVOKESPECIAL) {
        ClassNode constructed = own.get(implementation.getOwner());
        if (!contract.equals(SUPPLIER) || !implementation.getName().equals("<init>")
            || !implementation.getDesc().equals("()V") || callType.getArgumentTypes().length != 0
            || implementation.isInterface() || (constructed.access
                & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) != 0
            || !externalAncestors(constructed.name, false, new HashSet<>())
                .contains(sourceNamespace.productionClass(ITEM))
            || !externalAncestors(constructed.name, true, new HashSet<>())
                .contains(targetNamespace.productionClass(ITEM))) {
          throw failure("LOGIC_UNSUPPORTED_LAMBDA_HANDLE", implementation.toString());
        }
      }
      // Marking happens per vetted site, so a class is listed only if it contains at least one.
      lambdaClasses.add(node.name);
    }
  }

  /**
   * Accepts identical types, or an owned class returned where Item is expected, provided its
   * ancestry includes Item on source and target.
   */
  private boolean reviewedLambdaReturn(Type actual, Type expected) {
    if (actual.equals(expected)) return true;
    if (actual.getSort() == Type.OBJECT && expected.getSort() == Type.OBJECT
        && own.containsKey(actual.getInternalName())
        && expected.getInternalName().equals(sourceNamespace.productionClass(ITEM))) {
      return externalAncestors(actual.getInternalName(), false, new HashSet<>())
          .contains(sourceNamespace.productionClass(ITEM))
          && externalAncestors(actual.getInternalName(), true, new HashSet<>())
              .contains(targetNamespace.productionClass(ITEM));
    }
    return false;
  }

  /**
   * A bootstrap-type reference must come from a class with a vetted lambda. Without an instruction
   * index it must be a class reference; otherwise the instruction at that index in the enclosing
   * method must be an invokedynamic. orElseThrow throws NoSuchElementException if the enclosing
   * method is not found.
   */
  private void requireBootstrapContext(LegacyReferenceScanner.ExternalReference reference) {
    if (!lambdaClasses.contains(reference.sourceClass())) throw failure("LOGIC_BOOTSTRAP_ONLY_TYPE", reference.owner());
    if (reference.instructionIndex() < 0) { if (reference.kind() != LegacyReferenceScanner.ReferenceKind.CLASS) throw failure("LOGIC_BOOTSTRAP_ONLY_TYPE", reference.owner()); return; }
    ClassNode node = own.get(reference.sourceClass());
    MethodNode method = node.methods.stream().filter(m -> (m.name + m.desc).equals(reference.enclosingMethod()))
        .findFirst().orElseThrow();
    if (!(method.instructions.get(reference.instructionIndex()) instanceof InvokeDynamicInsnNode)) throw failure("LOGIC_BOOTSTRAP_ONLY_TYPE", reference.owner());
  }
  /**
   * True if the type, its array element, or any method argument or return is a bootstrap type.
   */
  private static boolean containsBootstrapType(Type type) {
    if (type.getSort() == Type.OBJECT) return BOOTSTRAP_TYPES.contains(type.getInternalName());
    if (type.getSort() == Type.ARRAY) return containsBootstrapType(type.getElementType());
    if (type.getSort() == Type.METHOD) {
      if (containsBootstrapType(type.getReturnType())) return true;
      for (Type argument : type.getArgumentTypes()) if (containsBootstrapType(argument)) return true;
    }
    return false;
  }
  /**
   * Null and empty lists pass; any annotation present is rejected.
   */
  private void rejectOwnedAnnotations(List<? extends AnnotationNode> annotations) {
    if (annotations == null) {
      return;
    }
    if (!annotations.isEmpty()) {
      throw failure("LOGIC_UNSUPPORTED_ANNOTATION",
          "Only actual class-target @Mod / interface-target @FunctionalInterface "
          + "annotations are reviewed");
    }
  }

  private void classAnnotations(ClassNode node, List<? extends AnnotationNode> annotations) {
    if (annotations == null) {
      return;
    }
    for (AnnotationNode annotation : annotations) {
      String owner = Type.getType(annotation.desc).getInternalName();
      if (eventProof != null && node.name.equals(eventProof.event())
          && owner.equals("net/minecraftforge/eventbus/api/Cancelable")
          || lifecycle && owner.equals(SUBSCRIBER)) {
        continue;
      }
      if (!owner.equals(MOD) && !owner.equals("java/lang/FunctionalInterface")) {
        throw failure("LOGIC_UNSUPPORTED_ANNOTATION", owner);
      }
      if (owner.equals("java/lang/FunctionalInterface")
          && ((node.access & Opcodes.ACC_INTERFACE) == 0
              || (node.access & Opcodes.ACC_ANNOTATION) != 0
              || annotation.values != null && !annotation.values.isEmpty())) {
        throw failure("LOGIC_UNSUPPORTED_ANNOTATION",
            "FunctionalInterface requires an actual owned interface and no values");
      }
      // ASM stores annotation values as alternating names and values, so a size of 2 with the name
      // value and a String means exactly one element, value set to the mod id.
      if (owner.equals(MOD)
          && ((node.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT
                  | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM)) != 0
              || annotation.values == null || annotation.values.size() != 2
              || !annotation.values.get(0).equals("value")
              || !(annotation.values.get(1) instanceof String))) {
        throw failure("LOGIC_UNSUPPORTED_ANNOTATION",
            "Only exact @Mod(value=modId) is reviewed");
      }
    }
  }

  /**
   * In lifecycle mode a method whose annotations are all SubscribeEvent must be public static; in
   * every other case any method annotation is rejected.
   */
  private void methodAnnotations(MethodNode method, List<? extends AnnotationNode> annotations) {
    if (lifecycle && annotations != null && annotations.stream().allMatch(a ->
        a.desc.equals("L" + SUBSCRIBE + ";"))) {
      if ((method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC))
          != (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) {
        throw failure("LIFECYCLE_SUBSCRIBER_ACCESS", method.name);
      }
      return;
    }
    rejectOwnedAnnotations(annotations);
  }

  /**
   * Records one approved rule plus its adapter binding and row. The category follows the first
   * difference in the order descriptor, owner, name; for example a symbol whose owner and name
   * both change but whose descriptor stays reads PACKAGE_MOVE. The first rule per source stays; a
   * later add with another target throws, while the same target is accepted again and only
   * rewrites the binding.
   */
  private void add(LegacySymbol source, TargetSymbol target, String contract,
      String structuralConfidence, String genericCandidate) {
    MappingCategory category = !source.descriptor().equals(target.descriptor()) ? MappingCategory.DESCRIPTOR_CHANGE
        : !source.owner().equals(target.owner()) ? MappingCategory.PACKAGE_MOVE : !source.name().equals(target.name())
        ? MappingCategory.PURE_RENAME : MappingCategory.IDENTITY;
    // Adapter choice in order: the plain-block late get, the suite spec identity, any network
    // rule, lifecycle contracts, food contracts, and the symbol-contract adapter for the rest.
    String adapter = plainBlock
        && contract.equals("plain-block.deferred-block-item-late-get.v1")
        ? "block.native-registration.v1"
        : suiteProof != null && contract.equals("lifecycle.config-spec-identity.v1")
        ? "logic.config-spec-identity.v1"
        : network ? "network.snapshot-contracts.v1"
        : lifecycle && contract.startsWith("lifecycle.") ? "logic.lifecycle-contracts.v1"
            : food && contract.startsWith("food.") ? "item.food-properties.v1" : "logic.symbol-contracts.v1";
    MappingRule rule = new MappingRule(source, target, category, MappingConfidence.VERIFIED,
        MappingStatus.RESOLVED, List.of("Independent finite semantic contract: " + contract,
        "Exact declaration/namespace composition; structural confidence=" + structuralConfidence
            + "; generic candidate=" + genericCandidate,
        "Descriptor operation=" + adapter + "; original owned logic remains; no generic semantic promotion"));
    MappingRule old = approved.putIfAbsent(source, rule);
    if (old != null && !old.target().equals(target)) throw failure("LOGIC_CONFLICTING_RULE", readable(source));
    bindings.put(source, adapter);
    review.putIfAbsent(source, Map.of("source", readable(source), "target",
        target.kind() + " " + target.owner() + "." + target.name() + target.descriptor(),
        "contract", contract, "structuralConfidence", structuralConfidence, "generatedConfidence",
        generated == null ? "NOT_REQUESTED" : generated.resolve(source).confidence().name(),
        "genericCandidate", genericCandidate, "confidence", MappingConfidence.VERIFIED.name(),
        "adapter", adapter, "reason", "Exact contract approval for the bounded own-logic profile only"));
  }
  /**
   * Builds a field, constructor or method symbol from the flag and the <init> name.
   */
  private static LegacySymbol symbol(String owner, String name, String descriptor, boolean field) {
    return field ? LegacySymbol.field(owner, name, descriptor)
        : name.equals("<init>") ? LegacySymbol.constructor(owner, descriptor)
        : LegacySymbol.method(owner, name, descriptor);
  }
  /**
   * Serializes a tree without computing frames or maxs, used to compare trees byte for byte.
   */
  private static byte[] bytes(ClassNode node) { ClassWriter writer = new ClassWriter(0); node.accept(writer); return writer.toByteArray(); }
  private static String readable(LegacySymbol symbol) { return symbol.kind() + " " + symbol.owner() + "." + symbol.name() + symbol.descriptor(); }
  /**
   * Maps a handle kind to the invoke opcode approval expects; constructor handles count as
   * INVOKESPECIAL, matching the constructor recipes, and field handle kinds throw.
   */
  private static int handleOpcode(Handle handle) { return switch (handle.getTag()) {
    case Opcodes.H_INVOKEVIRTUAL -> INVOKEVIRTUAL; case Opcodes.H_INVOKESTATIC -> INVOKESTATIC;
    case Opcodes.H_INVOKESPECIAL, Opcodes.H_NEWINVOKESPECIAL -> INVOKESPECIAL;
    case Opcodes.H_INVOKEINTERFACE -> INVOKEINTERFACE;
    default -> throw failure("LOGIC_UNSUPPORTED_LAMBDA_HANDLE", handle.toString()); }; }
  /**
   * Returns rather than throws the exception, with code and message joined as code: message;
   * callers throw it.
   */
  private static TransformationException failure(String code, String message) { return new TransformationException(code + ": " + message); }
}
