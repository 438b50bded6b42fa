/*
 * Converts the classes of a Forge 36 mod jar by renaming external symbols through compiled
 * verified mappings, while each class keeps its name and body shape. prepare stages a full jar for
 * the selected profile, previewLogicWithRecipes statically admits the recipe composition, and plan
 * builds and re-checks a private candidate for one Family. Every entry point reads the input once
 * through Source.read, opens a sorted report and runs the shared steps in order: mapping check,
 * identity, class collection, scan, mapping compile, convert, linkage verification and shape
 * validation. convert reads the written class bytes back, so later checks see exactly the
 * converted output. Refusals thrown inside the try blocks end as UNSUPPORTED reports rather than
 * exceptions.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.conversion.composition.CompositionPlan;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.conversion.logic.PlainBlockApiRecipe;
import dev.raltelor.converter.conversion.logic.VerifiedLogicMappings;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.CompositionPreview;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.LoggedClassRemapper;
import dev.raltelor.converter.transformation.MappingResolver;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.TransformationLog;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;
import dev.raltelor.converter.transformation.linkage.OwnedInterfaceDefaults;
import dev.raltelor.converter.transformation.linkage.OwnedItemHierarchy;
import dev.raltelor.converter.transformation.linkage.OwnedReceiverHandles;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.logic.FoodContractAdapter;
import dev.raltelor.runtime.compat.logic.LifecycleContractAdapter;
import dev.raltelor.runtime.compat.logic.PreservedLogicAdapter;
import dev.raltelor.runtime.compat.networking.SnapshotContractAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Converts owned logic without rewriting its bodies: exact verified mapping rules rename external
 * symbols, every class keeps its name and body shape, and the target metadata, manifest and
 * adapter bindings of the selected profile replace the originals. The composition planners build
 * the same conversion into a private candidate for one contract family.
 */
public final class LogicPreservingConverter {
    private static final String TOML = "META-INF/mods.toml";
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final String PACK = "pack.mcmeta";
    /**
     * This is the item class name in the target layout. logicContent compares converted
     * superclasses against it to detect an owned item hierarchy.
     */
    private static final String TARGET_ITEM = "net/minecraft/world/item/Item";

    /**
     * In stage, the profile selects the mapping compiler, callback policy, manifest, adapter
     * bindings and shape validator. The static planners ignore it.
     */
    private final ConversionProfile profile;

    public LogicPreservingConverter() {
        // The no-argument form uses the plain logic profile.
        this(ConversionProfile.LOGIC_PRESERVING_V1);
    }

    public LogicPreservingConverter(boolean lifecycle) {
        // false gives the plain logic profile and true the lifecycle profile. Other profiles need
        // the ConversionProfile constructor.
        this(lifecycle ? ConversionProfile.LIFECYCLE_PRESERVING_V1 : ConversionProfile.LOGIC_PRESERVING_V1);
    }

    public LogicPreservingConverter(ConversionProfile profile) {
        // A null profile fails at construction rather than in the switches inside stage.
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    /**
     * Reads the input once and stages the converted jar in memory. Refusals come back as a
     * non-convertible preparation with "reasonCode" and "diagnostics".
     */
    public SimpleContentConverter.PreparedConversion prepare(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        // output is only checked and carried into the preparation; this method writes no file.
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(inputs, "inputs");
        // The read happens outside the try, so IOException and InputRejectedException propagate to
        // the caller instead of becoming a refusal report.
        Source source = Source.read(input);
        Map<String, Object> report = report(source, "LEGACY_LOGIC_PRESERVING_CONVERSION", profile.id());
        try {
            // On success, staged holds the whole jar in memory and the report has every section
            // that stage added.
            byte[] staged = stage(source, inputs, report);
            report.put("status", "STAGED");
            return new SimpleContentConverter.PreparedConversion(source.sha256, output, staged, report);
        } catch (SubsetRejectionException rejected) {
            refuse(report, "SUBSET_REJECTED", rejected.diagnostics());
        } catch (TransformationException | UnsupportedCompatibilityException rejected) {
            // String.valueOf turns a null message into "null", so List.copyOf in refuse never
            // meets a null element.
            refuse(report, "TRANSFORMATION_REJECTED", List.of(String.valueOf(rejected.getMessage())));
        }
        // null staged bytes mark the preparation as non-convertible; the report carries the reason
        // code and diagnostics.
        return new SimpleContentConverter.PreparedConversion(source.sha256, output, null, report);
    }

    private byte[] stage(Source source, MappingInputs inputs, Map<String, Object> report)
            throws SubsetRejectionException, IOException {
        // The mapping environment is checked first, so missing or partial data refuses before any
        // metadata or class parsing.
        requireFullEnvironment(inputs);
        // identity refuses when mods.toml or the manifest is missing, before verify looks at the
        // file.
        Identity identity = identity(source.entries);
        // The source check records sourceMetadata. The target check later in this method adds
        // targetMetadata to the same report.
        LifecycleMetadata.verify(source.entries.get(TOML), identity.version, false, report);
        // This method writes its bindings under META-INF/raltelor/, so an input that already has
        // entries there refuses.
        require(source.entries.keySet().stream().noneMatch(path -> path.startsWith("META-INF/raltelor/")),
                "LOGIC_SOURCE_LAYOUT: The input already holds converter-owned metadata");
        Map<String, byte[]> classes = classes(source.entries);
        OperationControl.stage(OperationStage.BYTECODE_VALIDATION, "Validating original bytecode");
        // Every original class passes the bytecode validator before the scanner builds class
        // nodes. A checkpoint call runs before each class.
        for (byte[] bytes : classes.values()) {
            OperationControl.checkpoint();
            BytecodeValidator.validate(bytes);
        }
        LegacyReferenceScanner.ScanResult scan = new LegacyReferenceScanner().scan(classes);
        OperationControl.stage(OperationStage.MAPPING_RESOLUTION, "Compiling exact verified logic mappings");
        Map<String, ClassNode> nodes = scan.classNodes();
        // The lifecycle profile uses compile with its extra flag. The default branch covers
        // LOGIC_PRESERVING_V1 and any profile not listed.
        VerifiedLogicMappings.Result result = switch (profile) {
            case LIFECYCLE_PRESERVING_V1 -> VerifiedLogicMappings.compile(nodes, scan, inputs, true);
            case FOOD_ITEM_V1 -> VerifiedLogicMappings.compileFood(nodes, scan, inputs);
            case NETWORK_SNAPSHOT_V1 -> VerifiedLogicMappings.compileNetwork(nodes, scan, inputs);
            default -> VerifiedLogicMappings.compile(nodes, scan, inputs);
        };
        // Profiles not listed here, including the food profile, fall back to the plain LOGIC
        // callback policy.
        OfflineLinkageVerifier.CallbackPolicy policy = switch (profile) {
            case LIFECYCLE_PRESERVING_V1 -> OfflineLinkageVerifier.CallbackPolicy.LIFECYCLE;
            case NETWORK_SNAPSHOT_V1 -> OfflineLinkageVerifier.CallbackPolicy.NETWORK_SNAPSHOT;
            default -> OfflineLinkageVerifier.CallbackPolicy.LOGIC;
        };
        report.put("rules", result.rules());
        // Source linkage is checked on the original bytes against the source API, before any
        // renaming.
        report.put("sourceLinkage", new OfflineLinkageVerifier().verify(classes, result.sourceApi(), policy).toTree());
        Converted converted = convert(scan, result);
        report.put("transformationLog", converted.log.toTree());

        OperationControl.stage(OperationStage.RESOURCE_VALIDATION, "Writing the profile's target metadata");
        // Converted classes keep their paths, so putAll replaces each original class in place, and
        // every other entry passes through unchanged.
        TreeMap<String, byte[]> target = new TreeMap<>(source.entries);
        target.putAll(converted.classes);
        // For a mod id "demo" the bindings go to META-INF/raltelor/demo/adapters.json.
        String bindings = "META-INF/raltelor/" + identity.modId + "/adapters.json";
        // mods.toml, pack.mcmeta and the manifest are overwritten with target versions; the
        // manifest and bindings depend on the profile.
        target.put(TOML, LifecycleMetadata.rewrite(source.entries.get(TOML), identity.modId, identity.version));
        target.put(PACK, SimpleContentConverter.targetPack(source.entries.get(PACK)));
        target.put(MANIFEST, switch (profile) {
            case LIFECYCLE_PRESERVING_V1 -> LifecycleContractAdapter.targetManifest(identity.version);
            case FOOD_ITEM_V1 -> FoodContractAdapter.targetManifest(identity.version);
            case NETWORK_SNAPSHOT_V1 -> SnapshotContractAdapter.targetManifest(identity.version);
            default -> PreservedLogicAdapter.targetManifest(identity.version);
        });
        target.put(bindings, new CanonicalReportWriter().toJsonTree(SimpleContentConverter.canonicalTree(
                switch (profile) {
                    case LIFECYCLE_PRESERVING_V1 -> LifecycleContractAdapter.bindingTree();
                    case FOOD_ITEM_V1 -> FoodContractAdapter.bindingTree();
                    case NETWORK_SNAPSHOT_V1 -> SnapshotContractAdapter.bindingTree();
                    default -> PreservedLogicAdapter.bindingTree();
                })).getBytes(StandardCharsets.UTF_8));
        // The generated mods.toml is checked against the exact target closure, so a rewrite that
        // differs from the adapter ranges refuses here.
        LifecycleMetadata.verify(target.get(TOML), identity.version, true, report);
        report.put("bindings", (switch (profile) {
            case LIFECYCLE_PRESERVING_V1 -> TransformationBindings.forLifecycle();
            case FOOD_ITEM_V1 -> TransformationBindings.forFood();
            case NETWORK_SNAPSHOT_V1 -> TransformationBindings.forNetwork();
            default -> TransformationBindings.forLogic();
        }).report());

        OperationControl.stage(OperationStage.SEMANTIC_VALIDATION, "Proving the profile's finite envelope");
        Map<String, ClassNode> targetNodes = converted.nodes;
        // The network profile validates the original class bytes, not the converted nodes, and
        // yields no content plan.
        ContentPlan content = switch (profile) {
            case LIFECYCLE_PRESERVING_V1 -> LifecycleProfileShape.validate(targetNodes, identity.modId, identity.version);
            case FOOD_ITEM_V1 -> {
                FoodProfileShape.Result food = FoodProfileShape.validate(targetNodes, identity.modId, identity.version);
                report.put("food", food.foodTree());
                yield food.resources();
            }
            case NETWORK_SNAPSHOT_V1 -> {
                report.put("networkRecipe", NetworkSnapshotRecipe.validateRaw(classes, identity.modId, identity.version));
                yield null;
            }
            default -> logicContent(targetNodes, identity, result);
        };
        // A null plan, which only the network profile yields here, skips datapack resource
        // validation.
        if (content != null) {
            TreeMap<String, byte[]> resources = new TreeMap<>(target);
            // The datapack validator sees the target entries without the bindings file but with
            // the rewritten metadata and converted classes.
            resources.remove(bindings);
            report.put("resourceValidation", DatapackRecipeContract.report("PASSED",
                    ContentResourceValidator.validateDatapackRecipes(resources, content)));
        }
        // Target linkage runs after shape validation, on the converted bytes against the target
        // API and the profile's policy.
        report.put("targetLinkage", verifyTarget(converted.classes, result, policy).toTree());
        OperationControl.stage(OperationStage.SERIALIZATION, "Serializing the staged candidate");
        // The sorted map gives a stable entry order in the serialized jar.
        return SimpleContentConverter.jar(target);
    }

    /** Static admission of the logic parent composed with recipe resources; nothing is written. */
    public static CompositionPreview previewLogicWithRecipes(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        // output is only required to be non-null; the preview writes nothing.
        Objects.requireNonNull(output, "output");
        Source source = Source.read(input);
        // The report is tagged logic-preserving-v1 whatever profile an instance would carry, since
        // this method is static.
        Map<String, Object> report = report(source, "LEGACY_LOGIC_COMPOSITION_PREVIEW", "logic-preserving-v1");
        try {
            // Inside the try, missing mapping data refuses as TRANSFORMATION_REJECTED instead of
            // throwing.
            requireFullEnvironment(inputs);
            Identity identity = identity(source.entries);
            CompositionPlan base = base(source.entries);
            report.put("composition", base.toTree());
            Map<String, byte[]> classes = classes(source.entries);
            LegacyReferenceScanner.ScanResult scan = new LegacyReferenceScanner().scan(classes);
            VerifiedLogicMappings.Result result = VerifiedLogicMappings.compile(scan.classNodes(), scan, inputs);
            report.put("rules", result.rules());
            // The preview uses the verifier's overload without an explicit callback policy.
            report.put("sourceLinkage", new OfflineLinkageVerifier().verify(classes, result.sourceApi()).toTree());
            Converted converted = convert(scan, result);
            ContentPlan content = LogicProfileShape.validate(converted.nodes, identity.modId, identity.version);
            // Resources are source entries overlaid with converted classes; metadata is not
            // rewritten, so the result is marked PASSED_STATIC.
            TreeMap<String, byte[]> resources = new TreeMap<>(source.entries);
            resources.putAll(converted.classes);
            report.put("resourceValidation", DatapackRecipeContract.report("PASSED_STATIC",
                    ContentResourceValidator.validateDatapackRecipes(resources, content)));
            report.put("targetLinkage", verifyTarget(converted.classes, result,
                    OfflineLinkageVerifier.CallbackPolicy.LOGIC).toTree());
            report.put("status", "STATICALLY_ADMITTED");
            // Only a preview that passed every step carries the base plan.
            return new CompositionPreview(true, source.sha256, Optional.of(base), report);
        } catch (SubsetRejectionException rejected) {
            refuse(report, "SUBSET_REJECTED", rejected.diagnostics());
        } catch (TransformationException | UnsupportedCompatibilityException rejected) {
            refuse(report, "TRANSFORMATION_REJECTED", List.of(String.valueOf(rejected.getMessage())));
        }
        return new CompositionPreview(false, source.sha256, Optional.empty(), report);
    }

    public static CompositionCandidate planLogicWithRecipes(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        // Each planner below only chooses the Family; plan does all the work.
        return plan(input, output, inputs, Family.LOGIC_WITH_RECIPES);
    }

    public static CompositionCandidate planOwnedConstructors(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.OWNED_CONSTRUCTORS);
    }

    public static CompositionCandidate planOwnedHierarchy(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.OWNED_HIERARCHY);
    }

    public static CompositionCandidate planOwnedInterfaceDefaults(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.OWNED_INTERFACE_DEFAULTS);
    }

    public static CompositionCandidate planOwnedReceiverHandles(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.OWNED_RECEIVER_HANDLES);
    }

    public static CompositionCandidate planEventPriority(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.EVENT_PRIORITY);
    }

    public static CompositionCandidate planClientConfig(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.CLIENT_CONFIG);
    }

    public static CompositionCandidate planServerConfig(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.SERVER_CONFIG);
    }

    public static CompositionCandidate planLifecycleSuite(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.LIFECYCLE_SUITE);
    }

    public static CompositionCandidate planDurableItem(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.DURABLE_ITEM);
    }

    public static CompositionCandidate planPlainBlock(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.PLAIN_BLOCK);
    }

    public static CompositionCandidate planHorizontalBlock(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.HORIZONTAL_BLOCK);
    }

    public static CompositionCandidate planStaticShapeBlock(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.STATIC_SHAPE_BLOCK);
    }

    public static CompositionCandidate planBooleanToggleBlock(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.BOOLEAN_TOGGLE_BLOCK);
    }

    public static CompositionCandidate planItemAttributes(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.ITEM_ATTRIBUTES);
    }

    public static CompositionCandidate planItemAttributeDurability(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.ITEM_ATTRIBUTE_DURABILITY);
    }

    public static CompositionCandidate planOwnedStackDamage(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.OWNED_STACK_DAMAGE);
    }

    public static CompositionCandidate planOwnedStackRepairUse(Path input, Path output, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return plan(input, output, inputs, Family.OWNED_STACK_REPAIR_USE);
    }

    /**
     * One contract family per candidate. The CompositionCandidateBuilder slot the family's proof
     * takes is its ordinal minus one; the logic-with-recipes parent claims none.
     */
    private enum Family {
        /**
         * Order matters: plan casts slot ordinal minus one to a fixed proof type. For example,
         * OWNED_CONSTRUCTORS has ordinal 1, so its proof goes to slot 0 as a String. Reordering or
         * inserting constants misaligns those casts. compile, proof, validate and bindings have no
         * default branch, so the compiler forces a new constant into each of them.
         */
        LOGIC_WITH_RECIPES, OWNED_CONSTRUCTORS, OWNED_HIERARCHY, OWNED_INTERFACE_DEFAULTS,
        OWNED_RECEIVER_HANDLES, EVENT_PRIORITY, CLIENT_CONFIG, SERVER_CONFIG, LIFECYCLE_SUITE,
        DURABLE_ITEM, PLAIN_BLOCK, HORIZONTAL_BLOCK, STATIC_SHAPE_BLOCK, BOOLEAN_TOGGLE_BLOCK,
        ITEM_ATTRIBUTES, ITEM_ATTRIBUTE_DURABILITY, OWNED_STACK_DAMAGE, OWNED_STACK_REPAIR_USE
    }

    /**
     * Builds, serializes, reopens and re-verifies a private candidate. The proof is taken from the
     * original classes, so the builder's readback compares source evidence with the converted
     * bytes. Nothing is published; output is not written.
     */
    private static CompositionCandidate plan(Path input, Path output, MappingInputs inputs, Family family)
            throws IOException, InputRejectedException {
        // output is only required to be non-null; the candidate is never written to it.
        Objects.requireNonNull(output, "output");
        Source source = Source.read(input);
        Map<String, Object> report = report(source, "LEGACY_LOGIC_COMPOSITION_CANDIDATE",
                family.name().toLowerCase(Locale.ROOT));
        try {
            requireFullEnvironment(inputs);
            Identity identity = identity(source.entries);
            CompositionPlan base = base(source.entries);
            report.put("composition", base.toTree());
            Map<String, byte[]> classes = classes(source.entries);
            LegacyReferenceScanner.ScanResult scan = new LegacyReferenceScanner().scan(classes);
            Map<String, ClassNode> nodes = scan.classNodes();
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION, "Compiling exact verified logic mappings");
            // Each family may compile a different mapping set; its result fixes the rules, the
            // source API and the target API used below.
            VerifiedLogicMappings.Result result = compile(family, nodes, scan, inputs);
            report.put("rules", result.rules());
            // Conversion runs before the proof because namespace-bound proofs need
            // converted.resolver to be renamed.
            Converted converted = convert(scan, result);
            report.put("transformationLog", converted.log.toTree());
            // The proof is taken from nodes, the original scan, so it describes the source classes
            // and not the converted ones.
            Object proof = proof(family, nodes, result, converted.resolver);
            // The constructor family needs the proof's class name for its linkage check; the other
            // families ignore it.
            report.put("sourceLinkage", sourceLinkage(family, classes, result, proof).toTree());
            OperationControl.stage(OperationStage.SEMANTIC_VALIDATION, "Proving the family contract on the converted classes");
            // The family contract is proved again on the read-back converted nodes, and its
            // content plan feeds the builder.
            ContentPlan content = validate(family, converted.nodes, identity, proof);
            // Only the static-shape family adds an optional loot section, and only when the
            // inspection returns one.
            if (family == Family.STATIC_SHAPE_BLOCK) {
                StaticShapeLootContract.inspect(source.entries, content)
                        .ifPresent(loot -> report.put("staticShapeLootContract", loot));
            }
            // There are 17 slots, one per family except the parent. ITEM_ATTRIBUTE_DURABILITY has
            // ordinal 15, so its proof lands in slots[14] and is cast to
            // ItemAttributeDurabilityContract.Proof. All other slots stay null.
            Object[] slots = new Object[17];
            if (family != Family.LOGIC_WITH_RECIPES) {
                slots[family.ordinal() - 1] = proof;
            }
            // The builder returns the candidate jar bytes; only their hash leaves this method,
            // together with the report.
            byte[] jar = CompositionCandidateBuilder.inspect(source.entries, converted.classes, base, content,
                    result.targetApi(), bindings(family), converted.log, report,
                    (String) slots[0], (OwnedItemHierarchy.Proof) slots[1], (OwnedInterfaceDefaults.Proof) slots[2],
                    (OwnedReceiverHandles.Proof) slots[3], (EventPriorityContract.Proof) slots[4],
                    (ClientConfigContract.Proof) slots[5], (ServerConfigContract.Proof) slots[6],
                    (LifecycleSuiteContract.Proof) slots[7], (DurableItemContract.Proof) slots[8],
                    (PlainBlockContract.Proof) slots[9], (HorizontalBlockContract.Proof) slots[10],
                    (StaticShapeBlockContract.Proof) slots[11], (BooleanToggleBlockContract.Proof) slots[12],
                    (ItemAttributeContract.Proof) slots[13], (ItemAttributeDurabilityContract.Proof) slots[14],
                    (OwnedStackDamageContract.Proof) slots[15], (OwnedStackRepairUseContract.Proof) slots[16]);
            report.put("status", "PRIVATE_CANDIDATE_VALIDATED");
            // The report is put through SimpleContentConverter.canonicalTree on both the success
            // and the refusal path.
            return new CompositionCandidate(true, source.sha256,
                    Optional.of(SimpleContentConverter.hash(jar)), SimpleContentConverter.canonicalTree(report));
        } catch (SubsetRejectionException rejected) {
            refuse(report, "SUBSET_REJECTED", rejected.diagnostics());
        } catch (TransformationException | UnsupportedCompatibilityException rejected) {
            refuse(report, "TRANSFORMATION_REJECTED", List.of(String.valueOf(rejected.getMessage())));
        }
        return new CompositionCandidate(false, source.sha256, Optional.empty(),
                SimpleContentConverter.canonicalTree(report));
    }

    private static VerifiedLogicMappings.Result compile(Family family, Map<String, ClassNode> nodes,
            LegacyReferenceScanner.ScanResult scan, MappingInputs inputs) {
        // The parent and the four owned-structure families share the general mapping compiler;
        // each other family has its own.
        return switch (family) {
            case LOGIC_WITH_RECIPES, OWNED_CONSTRUCTORS, OWNED_HIERARCHY, OWNED_INTERFACE_DEFAULTS,
                    OWNED_RECEIVER_HANDLES -> VerifiedLogicMappings.compile(nodes, scan, inputs);
            case EVENT_PRIORITY -> VerifiedLogicMappings.compileEvents(nodes, scan, inputs);
            case CLIENT_CONFIG -> VerifiedLogicMappings.compileClientConfig(nodes, scan, inputs);
            case SERVER_CONFIG -> VerifiedLogicMappings.compileServerConfig(nodes, scan, inputs);
            case LIFECYCLE_SUITE -> VerifiedLogicMappings.compileLifecycleSuite(nodes, scan, inputs);
            case DURABLE_ITEM -> VerifiedLogicMappings.compileDurableItem(nodes, scan, inputs);
            case PLAIN_BLOCK -> VerifiedLogicMappings.compilePlainBlock(nodes, scan, inputs);
            case HORIZONTAL_BLOCK -> VerifiedLogicMappings.compileHorizontalBlock(nodes, scan, inputs);
            case STATIC_SHAPE_BLOCK -> VerifiedLogicMappings.compileStaticShapeBlock(nodes, scan, inputs);
            case BOOLEAN_TOGGLE_BLOCK -> VerifiedLogicMappings.compileBooleanToggleBlock(nodes, scan, inputs);
            case ITEM_ATTRIBUTES -> VerifiedLogicMappings.compileItemAttributes(nodes, scan, inputs);
            case ITEM_ATTRIBUTE_DURABILITY -> VerifiedLogicMappings.compileItemAttributeDurability(nodes, scan, inputs);
            case OWNED_STACK_DAMAGE -> VerifiedLogicMappings.compileOwnedStackDamage(nodes, scan, inputs);
            case OWNED_STACK_REPAIR_USE -> VerifiedLogicMappings.compileOwnedStackRepairUse(nodes, scan, inputs);
        };
    }

    /** Source evidence; namespace-bound linkage proofs are renamed into the target namespace. */
    private static Object proof(Family family, Map<String, ClassNode> nodes, VerifiedLogicMappings.Result result,
            MappingResolver resolver) {
        // Most proofs stay in the source namespace. The constructor owner name and the three
        // linkage proofs are mapped through the resolver.
        return switch (family) {
            case LOGIC_WITH_RECIPES -> null;
            // Only a class name is kept, mapped to its target name; convert requires owned names
            // to stay unchanged, so this is the source name too.
            case OWNED_CONSTRUCTORS -> resolver.mapClassName(LogicProfileShape.constructorProof(nodes).owner());
            // The hierarchy is inspected on the original nodes, so the root is the source-layout
            // item class, and the proof is renamed afterwards.
            case OWNED_HIERARCHY -> OwnedItemHierarchy.inspect(nodes, result.sourceApi(), "net/minecraft/item/Item")
                    .remap(resolver);
            case OWNED_INTERFACE_DEFAULTS -> OwnedInterfaceDefaults.inspect(nodes).remap(resolver);
            case OWNED_RECEIVER_HANDLES -> OwnedReceiverHandles.inspect(nodes).remap(resolver);
            case EVENT_PRIORITY -> EventPriorityContract.inspect(nodes);
            case CLIENT_CONFIG -> ClientConfigContract.inspect(nodes);
            case SERVER_CONFIG -> ServerConfigContract.inspect(nodes);
            case LIFECYCLE_SUITE -> LifecycleSuiteContract.inspect(nodes);
            case DURABLE_ITEM -> DurableItemContract.inspect(nodes);
            case PLAIN_BLOCK -> PlainBlockContract.inspect(nodes);
            case HORIZONTAL_BLOCK -> HorizontalBlockContract.inspect(nodes);
            case STATIC_SHAPE_BLOCK -> StaticShapeBlockContract.inspect(nodes);
            case BOOLEAN_TOGGLE_BLOCK -> BooleanToggleBlockContract.inspect(nodes);
            case ITEM_ATTRIBUTES -> ItemAttributeContract.inspect(nodes);
            case ITEM_ATTRIBUTE_DURABILITY -> ItemAttributeDurabilityContract.inspect(nodes);
            case OWNED_STACK_DAMAGE -> OwnedStackDamageContract.inspect(nodes);
            case OWNED_STACK_REPAIR_USE -> OwnedStackRepairUseContract.inspect(nodes);
        };
    }

    /** The original classes against the normalized source API, under the family's policy. */
    private static OfflineLinkageVerifier.Summary sourceLinkage(Family family, Map<String, byte[]> classes,
            VerifiedLogicMappings.Result result, Object proof) {
        // The three families with dedicated verifier methods bypass policy; every other family
        // uses the generic verify with its policy.
        OfflineLinkageVerifier verifier = new OfflineLinkageVerifier();
        return switch (family) {
            // The proof holds the target name; the original class keeps the same owned name.
            case OWNED_CONSTRUCTORS -> verifier.verifyOwnedConstructors(classes, result.sourceApi(), (String) proof);
            case OWNED_INTERFACE_DEFAULTS -> verifier.verifyOwnedInterfaceDefaults(classes, result.sourceApi());
            case OWNED_RECEIVER_HANDLES -> verifier.verifyOwnedReceiverHandles(classes, result.sourceApi());
            // The parent, hierarchy, durable-item and plain-block families reach policy(family)
            // and get LOGIC there.
            default -> verifier.verify(classes, result.sourceApi(), policy(family));
        };
    }

    private static OfflineLinkageVerifier.CallbackPolicy policy(Family family) {
        // Families without an entry here use the plain LOGIC callback policy.
        return switch (family) {
            case EVENT_PRIORITY -> OfflineLinkageVerifier.CallbackPolicy.OWNED_EVENT_PRIORITY;
            case CLIENT_CONFIG -> OfflineLinkageVerifier.CallbackPolicy.CLIENT_CONFIG;
            case SERVER_CONFIG -> OfflineLinkageVerifier.CallbackPolicy.SERVER_CONFIG;
            case LIFECYCLE_SUITE -> OfflineLinkageVerifier.CallbackPolicy.LIFECYCLE_SUITE;
            case HORIZONTAL_BLOCK -> OfflineLinkageVerifier.CallbackPolicy.HORIZONTAL_BLOCK;
            case STATIC_SHAPE_BLOCK -> OfflineLinkageVerifier.CallbackPolicy.STATIC_SHAPE_BLOCK;
            case BOOLEAN_TOGGLE_BLOCK -> OfflineLinkageVerifier.CallbackPolicy.BOOLEAN_TOGGLE_BLOCK;
            case ITEM_ATTRIBUTES -> OfflineLinkageVerifier.CallbackPolicy.ITEM_ATTRIBUTES;
            case ITEM_ATTRIBUTE_DURABILITY -> OfflineLinkageVerifier.CallbackPolicy.ITEM_ATTRIBUTE_DURABILITY;
            case OWNED_STACK_DAMAGE -> OfflineLinkageVerifier.CallbackPolicy.OWNED_STACK_DAMAGE;
            case OWNED_STACK_REPAIR_USE -> OfflineLinkageVerifier.CallbackPolicy.OWNED_STACK_REPAIR_USE;
            default -> OfflineLinkageVerifier.CallbackPolicy.LOGIC;
        };
    }

    private static ContentPlan validate(Family family, Map<String, ClassNode> nodes, Identity identity, Object proof) {
        // Every validator receives the resolved version, never the build placeholder.
        String modId = identity.modId, version = identity.version;
        return switch (family) {
            // These three families share the plain logic shape; their evidence is proved
            // separately in proof and sourceLinkage.
            case LOGIC_WITH_RECIPES, OWNED_INTERFACE_DEFAULTS, OWNED_RECEIVER_HANDLES ->
                    LogicProfileShape.validate(nodes, modId, version);
            case OWNED_CONSTRUCTORS -> LogicProfileShape.validateOwnedConstructors(nodes, modId, version);
            // Only the hierarchy validator receives the proof, which proof has already renamed
            // into the target namespace.
            case OWNED_HIERARCHY -> LogicProfileShape.validateOwnedHierarchy(nodes, modId, version,
                    (OwnedItemHierarchy.Proof) proof);
            case EVENT_PRIORITY -> EventPriorityContract.validate(nodes, modId, version);
            case CLIENT_CONFIG -> ClientConfigContract.validate(nodes, modId, version);
            case SERVER_CONFIG -> ServerConfigContract.validate(nodes, modId, version);
            case LIFECYCLE_SUITE -> LifecycleSuiteContract.validate(nodes, modId, version);
            case DURABLE_ITEM -> DurableItemContract.validate(nodes, modId, version);
            case PLAIN_BLOCK -> PlainBlockContract.validate(nodes, modId, version);
            case HORIZONTAL_BLOCK -> HorizontalBlockContract.validate(nodes, modId, version);
            case STATIC_SHAPE_BLOCK -> StaticShapeBlockContract.validate(nodes, modId, version);
            case BOOLEAN_TOGGLE_BLOCK -> BooleanToggleBlockContract.validate(nodes, modId, version);
            case ITEM_ATTRIBUTES -> ItemAttributeContract.validate(nodes, modId, version);
            case ITEM_ATTRIBUTE_DURABILITY -> ItemAttributeDurabilityContract.validate(nodes, modId, version);
            case OWNED_STACK_DAMAGE -> OwnedStackDamageContract.validate(nodes, modId, version);
            case OWNED_STACK_REPAIR_USE -> OwnedStackRepairUseContract.validate(nodes, modId, version);
        };
    }

    private static TransformationBindings bindings(Family family) {
        // Each family has exactly one binding set, which the builder receives with the converted
        // classes.
        return switch (family) {
            case LOGIC_WITH_RECIPES -> TransformationBindings.forComposition();
            case OWNED_CONSTRUCTORS -> TransformationBindings.forOwnedConstructors();
            case OWNED_HIERARCHY -> TransformationBindings.forOwnedHierarchy();
            case OWNED_INTERFACE_DEFAULTS -> TransformationBindings.forOwnedInterfaceDefaults();
            case OWNED_RECEIVER_HANDLES -> TransformationBindings.forOwnedReceiverHandles();
            case EVENT_PRIORITY -> TransformationBindings.forEventPriority();
            case CLIENT_CONFIG -> TransformationBindings.forClientConfig();
            case SERVER_CONFIG -> TransformationBindings.forServerConfig();
            case LIFECYCLE_SUITE -> TransformationBindings.forLifecycleSuite();
            case DURABLE_ITEM -> TransformationBindings.forDurableItem();
            case PLAIN_BLOCK -> TransformationBindings.forPlainBlock();
            case HORIZONTAL_BLOCK -> TransformationBindings.forHorizontalBlock();
            case STATIC_SHAPE_BLOCK -> TransformationBindings.forStaticShapeBlock();
            case BOOLEAN_TOGGLE_BLOCK -> TransformationBindings.forBooleanToggleBlock();
            case ITEM_ATTRIBUTES -> TransformationBindings.forItemAttributes();
            case ITEM_ATTRIBUTE_DURABILITY -> TransformationBindings.forItemAttributeDurability();
            case OWNED_STACK_DAMAGE -> TransformationBindings.forOwnedStackDamage();
            case OWNED_STACK_REPAIR_USE -> TransformationBindings.forOwnedStackRepairUse();
        };
    }

    /** Converted classes keyed by path, their target nodes read back, the resolver and the log. */
    private record Converted(Map<String, byte[]> classes, Map<String, ClassNode> nodes,
            MappingResolver resolver, TransformationLog log) {}

    /**
     * Lowers the STONE properties pair where the plain-block recipe applies, renames every owned
     * class through the verified rules and requires the renamed body to keep the lowered shape.
     */
    private static Converted convert(LegacyReferenceScanner.ScanResult scan, VerifiedLogicMappings.Result result) {
        OperationControl.stage(OperationStage.CLASS_REMAP, "Renaming external symbols of owned classes");
        // The resolver is given the paths of every owned class in the scan, alongside the mapping
        // database and the adapter bindings.
        MappingResolver resolver = new MappingResolver(result.database(), result.adapterBindings(),
                scan.classes().keySet());
        TransformationLog log = new TransformationLog();
        TreeMap<String, byte[]> classes = new TreeMap<>();
        for (ClassNode original : scan.classNodes().values()) {
            OperationControl.checkpoint();
            // Lowering runs before renaming, so the remapper sees the recipe's source operations.
            ClassNode lowered = lower(original, result.plainBlockRecipe());
            ClassNode mapped = LoggedClassRemapper.remap(lowered, resolver, log);
            // Converted classes are overlaid on the source entries by path; a renamed class would
            // leave the original beside the new one, so renaming refuses.
            require(mapped.name.equals(original.name), "LOGIC_OWNED_RENAME: Owned classes keep their names");
            // The comparison is against the lowered copy, so the recipe's replacement is not
            // counted as a body change.
            LogicBodyPreservation.verify(lowered, mapped);
            // COMPUTE_MAXS recomputes max stack and max locals; stack map frames are not
            // recomputed.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            mapped.accept(writer);
            classes.put(mapped.name + ".class", writer.toByteArray());
        }
        // The nodes are read back from the written bytes, as the candidate builder reads them.
        return new Converted(classes, new LegacyReferenceScanner().scan(classes).classNodes(), resolver, log);
    }

    /** Replaces each adjacent source STONE/of(Material) pair with the recipe's target operations. */
    private static ClassNode lower(ClassNode node, PlainBlockApiRecipe recipe) {
        // Without a recipe the node itself is returned, not a copy.
        if (recipe == null) {
            return node;
        }
        // A copy is lowered so the scan's original nodes keep their source instructions for the
        // proofs taken later.
        ClassNode copy = new ClassNode();
        node.accept(copy);
        for (MethodNode method : copy.methods) {
            // The walk runs over a snapshot array, so removing instructions from the list does not
            // disturb it.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                // An instruction is rewritten only when it matches the source stone and the recipe
                // accepts consuming it.
                if (!recipe.sourceStone().matches(instruction) || !recipe.consumesInstruction(instruction)) continue;
                AbstractInsnNode factory = instruction.getNext();
                while (factory.getOpcode() < 0) factory = factory.getNext();
                InsnList operations = new InsnList();
                // GETSTATIC operations become field instructions; every other operation becomes a
                // non-interface method instruction.
                for (PlainBlockApiRecipe.Op op : recipe.loweringOperations()) {
                    operations.add(op.opcode() == Opcodes.GETSTATIC
                            ? new FieldInsnNode(op.opcode(), op.owner(), op.name(), op.descriptor())
                            : new MethodInsnNode(op.opcode(), op.owner(), op.name(), op.descriptor(), false));
                }
                // The operations take the place of the stone load, then the stone load and its
                // factory call are both removed, so the pair becomes the recipe's sequence.
                method.instructions.insertBefore(instruction, operations);
                method.instructions.remove(instruction);
                method.instructions.remove(factory);
            }
        }
        return copy;
    }

    /** Bytecode against the target declarations plus the converted classes, then target linkage. */
    static OfflineLinkageVerifier.Summary verifyTarget(Map<String, byte[]> classes,
            VerifiedLogicMappings.Result result, OfflineLinkageVerifier.CallbackPolicy policy) {
        // Keys are internal names: "a/b/Foo.class" becomes "a/b/Foo". A converted class replaces
        // any target declaration with the same name.
        HashMap<String, byte[]> hierarchy = new HashMap<>(OfflineLinkageVerifier.declarationHierarchy(result.targetApi()));
        classes.forEach((path, bytes) -> hierarchy.put(path.substring(0, path.length() - ".class".length()), bytes));
        // Each converted class is validated against the target declarations plus the converted
        // classes; target linkage is checked after every class passes.
        for (byte[] bytes : classes.values()) {
            OperationControl.checkpoint();
            BytecodeValidator.validate(bytes, hierarchy);
        }
        return new OfflineLinkageVerifier().verify(classes, result.targetApi(), policy);
    }

    /** The logic view: an owned constructor chain, an owned item hierarchy or the plain item. */
    private static ContentPlan logicContent(Map<String, ClassNode> nodes, Identity identity,
            VerifiedLogicMappings.Result result) {
        // Checks run in order. Any class with more than one <init> selects the constructor shape,
        // even if an item hierarchy is present too.
        if (nodes.values().stream().anyMatch(node -> node.methods.stream()
                .filter(method -> method.name.equals("<init>")).count() > 1)) {
            return LogicProfileShape.validateOwnedConstructors(nodes, identity.modId, identity.version);
        }
        // Next, a class B whose superclass A is also owned, where A extends TARGET_ITEM, selects
        // the hierarchy shape. The proof is inspected on the target API.
        if (nodes.values().stream().anyMatch(node -> nodes.containsKey(node.superName)
                && TARGET_ITEM.equals(nodes.get(node.superName).superName))) {
            return LogicProfileShape.validateOwnedHierarchy(nodes, identity.modId, identity.version,
                    OwnedItemHierarchy.inspect(nodes, result.targetApi(), TARGET_ITEM));
        }
        // Anything else gets the plain logic shape.
        return LogicProfileShape.validate(nodes, identity.modId, identity.version);
    }

    /**
     * The base graph: preserved owned bodies, then the recipe resources they register, each
     * claiming its source files by hash.
     */
    private static CompositionPlan base(Map<String, byte[]> entries) {
        List<CompositionPlan.Claim> bodies = new ArrayList<>();
        List<CompositionPlan.Claim> recipes = new ArrayList<>();
        // Class files become body claims, and entries under assets/ or data/ become recipe claims.
        // Other entries, such as META-INF files, are left unclaimed.
        entries.forEach((path, bytes) -> {
            if (path.endsWith(".class")) {
                bodies.add(new CompositionPlan.Claim(path, SimpleContentConverter.hash(bytes)));
            } else if (path.startsWith("assets/") || path.startsWith("data/")) {
                recipes.add(new CompositionPlan.Claim(path, SimpleContentConverter.hash(bytes)));
            }
        });
        // The recipe-resource operation lists the owned-bodies operation as its only dependency;
        // the bodies operation has none.
        return new CompositionPlan(List.of(
                new CompositionPlan.Operation("logic.owned-bodies", CompositionPlan.Kind.PRESERVE_OWNED_BODIES,
                        Set.of(), bodies),
                new CompositionPlan.Operation("data.recipe-resources",
                        CompositionPlan.Kind.PRESERVE_RECIPE_RESOURCES, Set.of("logic.owned-bodies"), recipes)));
    }

    private record Identity(String modId, String version) {}

    /** The one declared mod; the build placeholder resolves from the manifest. */
    private static Identity identity(Map<String, byte[]> entries) throws SubsetRejectionException {
        // Both files are required even when the version is literal, because the manifest is always
        // validated.
        byte[] toml = entries.get(TOML);
        byte[] manifest = entries.get(MANIFEST);
        if (toml == null || manifest == null) {
            throw new SubsetRejectionException("META-INF/mods.toml and META-INF/MANIFEST.MF are required");
        }
        MetadataAnalysis parsed = new ForgeMetadataAnalyzer().analyze(toml);
        if (!parsed.valid() || parsed.summary().mods().size() != 1) {
            throw new SubsetRejectionException("Exactly one valid declared mod is required");
        }
        ModDeclaration mod = parsed.summary().mods().get(0);
        // The manifest goes through validateManifest before Implementation-Version is read.
        String built = SimpleContentConverter.validateManifest(manifest).getMainAttributes()
                .getValue("Implementation-Version");
        // Only the exact placeholder string is replaced; any other version is used as declared.
        String version = mod.version().equals("${file.jarVersion}") ? built : mod.version();
        // A placeholder with no Implementation-Version, or a blank literal version, refuses.
        if (version == null || version.isBlank()) {
            throw new SubsetRejectionException("The mod declares no resolvable version");
        }
        return new Identity(mod.modId(), version);
    }

    private static Map<String, byte[]> classes(Map<String, byte[]> entries) throws SubsetRejectionException {
        TreeMap<String, byte[]> classes = new TreeMap<>();
        // Only paths ending in .class are kept, in a sorted map.
        entries.forEach((path, bytes) -> {
            if (path.endsWith(".class")) classes.put(path, bytes);
        });
        // A jar with no class files refuses.
        if (classes.isEmpty()) {
            throw new SubsetRejectionException("No owned classes to preserve");
        }
        return classes;
    }

    /** The input read once by the safe jar reader, with its digest. */
    private record Source(String fileName, long bytes, String sha256, Map<String, byte[]> entries) {
        static Source read(Path input) throws IOException, InputRejectedException {
            OperationControl.stage(OperationStage.INPUT_SNAPSHOT, "Reading the selected original");
            // Entries are collected into captured while the jar reader scans the input.
            SimpleContentConverter.CapturedArchive captured = new SimpleContentConverter.CapturedArchive();
            ArchiveScan scan = new SafeJarReader().scan(input, captured);
            // The name, size and digest come from the scan; the entries come from the captured
            // archive.
            return new Source(scan.input().fileName(), scan.input().sizeBytes(), scan.input().sha256(),
                    captured.entries);
        }
    }

    private static Map<String, Object> report(Source source, String type, String profile) {
        // The TreeMap keeps report keys sorted.
        Map<String, Object> report = new TreeMap<>();
        report.put("schemaVersion", 1);
        report.put("reportType", type);
        report.put("profile", profile);
        report.put("input", Map.of("fileName", source.fileName, "sha256", source.sha256, "bytes", source.bytes));
        return report;
    }

    private static void refuse(Map<String, Object> report, String code, List<String> diagnostics) {
        // Refusal overwrites status and adds reasonCode and diagnostics; sections written before
        // the refusal stay in the report.
        report.put("status", "UNSUPPORTED");
        report.put("reasonCode", code);
        report.put("diagnostics", List.copyOf(diagnostics));
    }

    private static void requireFullEnvironment(MappingInputs inputs) {
        // The data must be complete and selected with FULL_ENVIRONMENT scope; a complete set with
        // another scope still refuses.
        require(inputs.complete() && inputs.scope() == MappingInputs.Scope.FULL_ENVIRONMENT,
                "LOGIC_MAPPING_DATA_REQUIRED: Complete explicitly selected source and target data is required");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // A TransformationException raised here is caught by each entry point as
            // TRANSFORMATION_REJECTED.
            throw new TransformationException(message);
        }
    }
}
