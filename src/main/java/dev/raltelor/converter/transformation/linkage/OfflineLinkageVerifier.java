/*
 * Checks statically, without loading or running anything, that a set of owned class files links
 * against an external declaration index. Every class's header, constant pool, instructions,
 * lambdas and overrides are resolved through a LinkageHierarchy, and an unsupported feature raises
 * a coded TransformationException. All public entry points funnel into one private overload that
 * builds a single-use Check. Its constructor parses and bounds the input and runs the inspector
 * for the active mode; its verify method then walks the classes in name order. Callback policies
 * and the constructor, interface-default and receiver-handle modes widen lambda and dispatch rules
 * only for shapes their proofs admit, and several also pin exact native declarations. A passing
 * run ends with BytecodeValidator over the owned bytes plus the declaration hierarchy, and returns
 * a Summary of counts and limitation texts chosen for the mode.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.conversion.BooleanToggleBlockContract;
import dev.raltelor.converter.conversion.ClientConfigContract;
import dev.raltelor.converter.conversion.EventPriorityContract;
import dev.raltelor.converter.conversion.HorizontalBlockContract;
import dev.raltelor.converter.conversion.ItemAttributeContract;
import dev.raltelor.converter.conversion.ItemAttributeDurabilityContract;
import dev.raltelor.converter.conversion.LifecycleSuiteContract;
import dev.raltelor.converter.conversion.OwnedStackDamageContract;
import dev.raltelor.converter.conversion.OwnedStackRepairUseContract;
import dev.raltelor.converter.conversion.ServerConfigContract;
import dev.raltelor.converter.conversion.StaticShapeBlockContract;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.converter.transformation.ReviewedLifecycleLambda;
import dev.raltelor.converter.transformation.ReviewedNetworkLambda;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Statically proves that a complete owned bytecode bundle links against a
 * supplied external production-namespace declaration set. It never loads,
 * initializes, or invokes the supplied classes, and the resulting certificate
 * explicitly states those limits.
 */
public final class OfflineLinkageVerifier {
    /**
     * Chooses which lambda shapes are admitted and which extra contract is inspected. LOGIC admits
     * only the base Supplier and IntUnaryOperator rules. LIFECYCLE and NETWORK_SNAPSHOT change
     * only lambda rules, and NETWORK_SNAPSHOT also enables the registration-return scan. Each
     * remaining constant turns on one proof field in Check, and LIFECYCLE_SUITE supplies the event
     * proof as well.
     */
    public enum CallbackPolicy {
        LOGIC,
        LIFECYCLE,
        NETWORK_SNAPSHOT,
        OWNED_EVENT_PRIORITY,
        CLIENT_CONFIG,
        SERVER_CONFIG,
        LIFECYCLE_SUITE,
        HORIZONTAL_BLOCK,
        STATIC_SHAPE_BLOCK,
        BOOLEAN_TOGGLE_BLOCK,
        ITEM_ATTRIBUTES,
        ITEM_ATTRIBUTE_DURABILITY,
        OWNED_STACK_DAMAGE,
        OWNED_STACK_REPAIR_USE
    }
    /**
     * Five fixed limitation texts reported on a passing run, and callbackLimitations relies on
     * their order. Index 2 is replaced in interface-default mode and index 4, the last and the
     * lambda rule, in receiver-handle mode. The constructor-delegation text is found by its
     * prefix. Every policy other than LOGIC drops the last entry and appends its own lambda text.
     */
    private static final List<String> LIMITATIONS = List.of(
            "Static declaration/access/dataflow checks only; no JVM class loading, Forge discovery or runtime behavior was tested.",
            "Caller supplies complete production-namespace external declarations and separately validates external module/classloader wiring; ApiIndex has no module/nest/sealed metadata.",
            "Cross-owner package access, nestmates, owned sealed/record/annotation classes, default-interface dispatch, native code, jsr/ret and reflective linkage are unsupported.",
            "Constructor delegation through this(), uninitialized local aliases, branches or exception handlers with live uninitialized values are unsupported.",
            "Only LambdaMetafactory.metafactory Supplier and IntUnaryOperator with owned static implementations/exact captures, or zero-capture Supplier of an owned concrete Item subclass through its declared ()V constructor, are admitted; no boxing adaptation, altMetafactory, standalone handles or condy."
    );

    /**
     * Result of a passing verification. It is only built with status PASSED_SCOPED, because every
     * failure throws instead of returning.
     */
    public record Summary(String status, int ownedClassCount, int resolvedClassCount, int checkedMethodCount,
                          int methodReferenceCount, int fieldReferenceCount, int lambdaSiteCount,
                          List<String> limitations) {
        /**
         * List.copyOf freezes the limitations and rejects a null list or a null element, so toTree
         * can hand the list out and Map.of never receives a null limitations value.
         */
        public Summary { limitations = List.copyOf(limitations); }

        /**
         * Map.of rejects null values, so a null status makes this throw. The map holds ten pairs,
         * which is the most Map.of accepts, so one more key would need Map.ofEntries.
         * classesExecuted is fixed at false because no class is ever loaded.
         */
        public Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "status", status,
                    "ownedClassCount", ownedClassCount, "resolvedClassCount", resolvedClassCount,
                    "checkedMethodCount", checkedMethodCount,
                    "methodReferenceCount", methodReferenceCount,
                    "fieldReferenceCount", fieldReferenceCount,
                    "lambdaSiteCount", lambdaSiteCount, "limitations", limitations,
                    "classesExecuted", false);
        }
    }

    /**
     * Base LOGIC policy: only the plain Supplier and IntUnaryOperator lambda rules, with no extra
     * contract.
     */
    public Summary verify(Map<String, byte[]> ownedClasses, ApiIndex externalProductionNamespace) {
        return verify(ownedClasses, externalProductionNamespace, false);
    }

    /**
     * Boolean switch that maps true to LIFECYCLE and false to LOGIC.
     */
    public Summary verify(Map<String, byte[]> ownedClasses,
                          ApiIndex externalProductionNamespace,
                          boolean lifecycleCallbacks) {
        return verify(ownedClasses, externalProductionNamespace,
                lifecycleCallbacks ? CallbackPolicy.LIFECYCLE : CallbackPolicy.LOGIC);
    }

    /**
     * Explicit policy with the constructor, interface-default and receiver-handle modes all off. A
     * null policy is rejected inside Check as CALLBACK_POLICY_REQUIRED.
     */
    public Summary verify(Map<String, byte[]> ownedClasses,
                          ApiIndex externalProductionNamespace,
                          CallbackPolicy policy) {
        return verify(ownedClasses, externalProductionNamespace, policy, null);
    }

    /**
     * Constructor-delegation mode for one named owned class, always under LOGIC. The owner must be
     * non-null here because the private overloads treat null as meaning the mode is off. Check
     * then requires the owner to be among the owned classes and inspects its constructor graph
     * before the linkage walk starts.
     */
    public Summary verifyOwnedConstructors(Map<String, byte[]> ownedClasses,
                                           ApiIndex externalProductionNamespace,
                                           String owner) {
        if (owner == null) throw new TransformationException("CONSTRUCTOR_OWNER_REQUIRED");
        return verify(ownedClasses, externalProductionNamespace, CallbackPolicy.LOGIC, owner);
    }

    /**
     * Fills in interfaceDefaults = false for the remaining overloads.
     */
    private Summary verify(Map<String, byte[]> ownedClasses,
                          ApiIndex externalProductionNamespace,
                          CallbackPolicy policy,
                          String delegationOwner) {
        return verify(ownedClasses, externalProductionNamespace, policy, delegationOwner, false);
    }

    /**
     * Interface-default mode under LOGIC. OwnedInterfaceDefaults inspects the owned classes up
     * front, and its proof is then the only way an interface instance method body, a default
     * dispatch or an interface super call is admitted.
     */
    public Summary verifyOwnedInterfaceDefaults(Map<String, byte[]> ownedClasses,
                                                ApiIndex externalProductionNamespace) {
        return verify(ownedClasses, externalProductionNamespace, CallbackPolicy.LOGIC, null, true);
    }

    /**
     * Fills in receiverHandles = false.
     */
    private Summary verify(Map<String, byte[]> ownedClasses,
                          ApiIndex externalProductionNamespace,
                          CallbackPolicy policy,
                          String delegationOwner,
                          boolean interfaceDefaults) {
        return verify(ownedClasses, externalProductionNamespace, policy, delegationOwner,
                interfaceDefaults, false);
    }

    /**
     * Receiver-handle mode under LOGIC. Only the instance-method lambda sites that
     * OwnedReceiverHandles proves are admitted, and each of them needs the proven initialized this
     * on the stack.
     */
    public Summary verifyOwnedReceiverHandles(Map<String, byte[]> ownedClasses,
                                              ApiIndex externalProductionNamespace) {
        return verify(ownedClasses, externalProductionNamespace, CallbackPolicy.LOGIC,
                null, false, true);
    }

    /**
     * Single funnel for every entry point. It builds a fresh Check per call, so no counters or
     * proofs carry over between runs.
     */
    private Summary verify(Map<String, byte[]> ownedClasses, ApiIndex externalProductionNamespace,
                          CallbackPolicy policy, String delegationOwner, boolean interfaceDefaults,
                          boolean receiverHandles) {
        // Sorts failures so that a caller sees either a stop, a TransformationException as thrown,
        // or one wrapped as OFFLINE_LINKAGE_REJECTED.
        try {
            return new Check(ownedClasses, externalProductionNamespace, policy, delegationOwner,
                    interfaceDefaults, receiverHandles).verify();
        } catch (OperationStoppedException stopped) {
            throw stopped;
        } catch (TransformationException rejected) {
            throw rejected;
        } catch (RuntimeException | AnalyzerException malformed) {
            // The failure is first handed to OperationStoppedException.rethrowIfPresent. It is
            // wrapped with the message below only when that call returns.
            OperationStoppedException.rethrowIfPresent(malformed);
            throw new TransformationException("OFFLINE_LINKAGE_REJECTED: " + malformed.getMessage(), malformed);
        }
    }

    /** Immutable copy of the external declaration hierarchy as class bytes. */
    public static Map<String, byte[]> declarationHierarchy(ApiIndex externalProductionNamespace) {
        // Uses an empty owned map, so only external declarations are rendered. It passes true to
        // declarationBytes, where Check.verify passes false.
        return Map.copyOf(new LinkageHierarchy(Map.of(), externalProductionNamespace).declarationBytes(true));
    }

    /**
     * Holds one verification run: the parsed owned classes, the hierarchy that resolves names
     * against them and the external index, the proofs chosen by mode, and running counters. Each
     * Check is used once, and its counters and opaque-return map accumulate across all classes.
     */
    private static final class Check {
        /**
         * Keyed by internal name in a TreeMap, so every walk over the owned classes runs in sorted
         * order whatever the order of the input map.
         */
        private final Map<String, ClassNode> classes = new TreeMap<>();
        /**
         * Private copies of the input bytes, reread by constantPool and passed to
         * BytecodeValidator. Changes the caller later makes to its own arrays cannot reach them.
         */
        private final Map<String, byte[]> bytes = new TreeMap<>();
        private final LinkageHierarchy hierarchy;
        private final CallbackPolicy callbackPolicy;
        private final String delegationOwner;
        /**
         * Each proof is non-null only when its mode or policy is active. Their nullness alone
         * steers the later native checks, the lambda rules and the limitation text.
         */
        private final OwnedInterfaceDefaults.Proof interfaceProof;
        private final OwnedReceiverHandles.Proof receiverProof;
        private final EventPriorityContract.Proof eventProof;
        private final ClientConfigContract.Proof clientConfigProof;
        private final ServerConfigContract.Proof serverConfigProof;
        private final LifecycleSuiteContract.Proof suiteProof;
        private final HorizontalBlockContract.Proof horizontalProof;
        private final StaticShapeBlockContract.Proof staticShapeProof;
        private final BooleanToggleBlockContract.Proof booleanToggleProof;
        private final ItemAttributeContract.Proof itemAttributeProof;
        private final ItemAttributeDurabilityContract.Proof itemAttributeDurabilityProof;
        private final OwnedStackDamageContract.Proof ownedStackDamageProof;
        private final OwnedStackRepairUseContract.Proof ownedStackRepairUseProof;
        /**
         * For each owned class, the opaque registration return types found by
         * reviewedOpaqueReturns. It is filled only under NETWORK_SNAPSHOT and read by the
         * inner-class, constant-pool and invocation-descriptor checks.
         */
        private final Map<String, Set<String>> opaqueRegistrationReturns = new TreeMap<>();
        /**
         * Running totals across all classes, capped where they are incremented. methods,
         * methodReferences, fieldReferences and lambdas are reported in the Summary; instructions
         * only feeds a limit.
         */
        private int methods;
        private int methodReferences;
        private int fieldReferences;
        private int lambdas;
        private int instructions;

        /**
         * Parses and bounds the input, then runs the inspector for the active mode. All of this
         * happens at construction, so a failing inspector rejects the run before any linkage walk
         * begins.
         */
        Check(Map<String, byte[]> inputs, ApiIndex external,
              CallbackPolicy callbackPolicy, String delegationOwner, boolean interfaceDefaults,
              boolean receiverHandles) {
            // Checked before anything else, so a null policy fails with its own code.
            require(callbackPolicy != null, "CALLBACK_POLICY_REQUIRED",
                "Explicit callback policy must not be null");
            this.callbackPolicy = callbackPolicy;
            this.delegationOwner = delegationOwner;
            // Requires at least one and at most 256 owned classes; a null or empty map is rejected
            // here.
            require(inputs != null && !inputs.isEmpty() && inputs.size() <= 256,
                    "LINKAGE_LIMIT", "Expected 1..256 owned classes");
            require(external != null, "MISSING_API_INDEX", "External declarations are mandatory");
            // Running total in bytes over all classes, compared against 32 MiB.
            long total = 0;
            for (Map.Entry<String, byte[]> entry : inputs.entrySet()) {
                // Cancellation point for each input class.
                OperationControl.checkpoint();
                byte[] input = entry.getValue();
                // Short-circuit order matters: the total only grows for a non-null class of at
                // most 2 MiB. For example, sixteen classes of exactly 2 MiB reach exactly 32 MiB
                // and pass, while a seventeenth pushes the total to 34 MiB and fails.
                require(input != null && input.length <= 2 * 1024 * 1024
                        && (total += input.length) <= 32L * 1024 * 1024,
                        "LINKAGE_LIMIT", "Owned bytecode exceeds per-class/total bounds");
                // A malformed header or constant pool makes ClassReader throw a runtime exception,
                // which verify reports as OFFLINE_LINKAGE_REJECTED.
                ClassReader reader = new ClassReader(input);
                String name = reader.getClassName();
                // The map key must name the same class as the bytes, either as the bare internal
                // name or with a .class suffix; key a/b/C.class matches class a/b/C.
                require(entry.getKey().equals(name) || entry.getKey().equals(name + ".class"),
                        "OWNERSHIP_PATH_MISMATCH", entry.getKey());
                // An owned class may not take a platform or reserved native package name, and may
                // not shadow a class the external index already declares.
                require(!forbiddenOwner(name) && !external.hasClass(name),
                        "PLATFORM_OR_EXTERNAL_CLASS_OWNERSHIP", name);
                ClassNode node = new ClassNode(Opcodes.ASM9);
                // EXPAND_FRAMES yields uncompressed FrameNodes, whose local and stack entries
                // frameTypes later reads for class names.
                reader.accept(node, ClassReader.EXPAND_FRAMES);
                // Two keys that resolve to the same internal name, such as a/C and a/C.class, are
                // rejected as duplicates.
                require(classes.put(name, node) == null, "DUPLICATE_OWNED_CLASS", name);
                bytes.put(name, input.clone());
            }
            // Built after every class is parsed, so the hierarchy sees the complete owned set
            // alongside the external index.
            this.hierarchy = new LinkageHierarchy(classes, external);
            // Each inspector runs only for its own mode and reads the parsed nodes. A failure
            // throws out of the constructor and passes through verify's error sorting.
            this.interfaceProof = interfaceDefaults ? OwnedInterfaceDefaults.inspect(classes) : null;
            this.receiverProof = receiverHandles ? OwnedReceiverHandles.inspect(classes) : null;
            this.suiteProof = callbackPolicy == CallbackPolicy.LIFECYCLE_SUITE
                    ? LifecycleSuiteContract.inspect(classes) : null;
            this.serverConfigProof = callbackPolicy == CallbackPolicy.SERVER_CONFIG
                    ? ServerConfigContract.inspect(classes) : null;
            this.clientConfigProof = callbackPolicy == CallbackPolicy.CLIENT_CONFIG
                    ? ClientConfigContract.inspect(classes) : null;
            // The lifecycle suite reuses its embedded event proof, so the event-priority lambda
            // rule also applies under LIFECYCLE_SUITE. Otherwise the event proof exists only for
            // OWNED_EVENT_PRIORITY.
            this.eventProof = suiteProof != null ? suiteProof.events()
                    : callbackPolicy == CallbackPolicy.OWNED_EVENT_PRIORITY
                    ? EventPriorityContract.inspect(classes) : null;
            this.horizontalProof = callbackPolicy == CallbackPolicy.HORIZONTAL_BLOCK
                    ? HorizontalBlockContract.inspect(classes) : null;
            this.staticShapeProof = callbackPolicy == CallbackPolicy.STATIC_SHAPE_BLOCK
                    ? StaticShapeBlockContract.inspect(classes) : null;
            this.booleanToggleProof = callbackPolicy == CallbackPolicy.BOOLEAN_TOGGLE_BLOCK
                    ? BooleanToggleBlockContract.inspect(classes) : null;
            this.itemAttributeProof = callbackPolicy == CallbackPolicy.ITEM_ATTRIBUTES
                    ? ItemAttributeContract.inspect(classes) : null;
            this.itemAttributeDurabilityProof = callbackPolicy == CallbackPolicy.ITEM_ATTRIBUTE_DURABILITY
                    ? ItemAttributeDurabilityContract.inspect(classes) : null;
            this.ownedStackDamageProof = callbackPolicy == CallbackPolicy.OWNED_STACK_DAMAGE
                    ? OwnedStackDamageContract.inspect(classes) : null;
            this.ownedStackRepairUseProof = callbackPolicy == CallbackPolicy.OWNED_STACK_REPAIR_USE
                    ? OwnedStackRepairUseContract.inspect(classes) : null;
            // In constructor-delegation mode the named class must be owned. OwnedConstructorGraph
            // checks its constructors here, and InitializationVerifier later receives a true flag
            // for that class only.
            if (delegationOwner != null) {
                require(classes.containsKey(delegationOwner), "CONSTRUCTOR_OWNER_NOT_OWNED",
                        delegationOwner);
                OwnedConstructorGraph.inspect(classes.get(delegationOwner));
            }
        }

        /**
         * Runs the whole walk and returns a Summary only when every check passes. The phases must
         * run in the order below.
         */
        Summary verify() throws AnalyzerException {
            // Must run before the declaration and constant-pool pass. Those checks consult
            // opaqueRegistrationReturns to handle the registration return type and its
            // InnerClasses entry, and the map is complete only after every class has been scanned.
            if (callbackPolicy == CallbackPolicy.NETWORK_SNAPSHOT) {
                for (ClassNode node : classes.values()) reviewedOpaqueReturns(node);
            }
            // First pass: class-level declarations and raw constant-pool entries for every class,
            // with a cancellation point per class.
            for (ClassNode node : classes.values()) {
                OperationControl.checkpoint();
                hierarchy.graph(node.name);
                declaration(node);
                constantPool(node);
            }
            // Native contract checks for the active policy run after every class has passed its
            // declaration pass and before any method body is analysed.
            if (booleanToggleProof != null) {
                booleanToggleNativeContracts(classes.get(booleanToggleProof.block()));
            }
            if (itemAttributeProof != null) {
                itemAttributeNativeContracts(classes.get(itemAttributeProof.item()));
            }
            if (itemAttributeDurabilityProof != null) {
                itemAttributeDurabilityNativeContracts();
            }
            if (ownedStackDamageProof != null) ownedStackDamageNativeContracts();
            if (ownedStackRepairUseProof != null) ownedStackRepairUseNativeContracts();
            // Second pass: override and abstract-method rules for each class, then each method's
            // declaration, instructions and frame analysis.
            for (ClassNode node : classes.values()) {
                overridesAndAbstractRequirements(node);
                for (MethodNode method : node.methods) method(node, method);
            }
            // The hierarchy's declaration bytes, with the owned classes added on top (owned
            // entries replace equal keys), form the class set each owned class is validated
            // against.
            Map<String, byte[]> declarationHierarchy = hierarchy.declarationBytes(false);
            declarationHierarchy.putAll(bytes);
            for (byte[] own : bytes.values()) BytecodeValidator.validate(own, declarationHierarchy);
            // resolvedClassCount is read from the hierarchy after every lookup, so it reflects
            // everything resolved during the run.
            return new Summary("PASSED_SCOPED", classes.size(), hierarchy.resolvedCount(),
                    methods, methodReferences, fieldReferences, lambdas, callbackLimitations());
        }

        /**
         * Picks the limitation list for the active mode. Receiver-handle comes first, then
         * interface-default, then constructor-delegation, then the callback policy. Those three
         * modes are reached only through entry points that use LOGIC, so no policy text is mixed
         * with them.
         */
        private List<String> callbackLimitations() {
            if (receiverProof != null) {
                ArrayList<String> limitations = new ArrayList<>(LIMITATIONS);
                // Replaces the last base entry, the lambda rule, with the receiver-handle text.
                limitations.set(4, "Existing exact static/constructor lambdas plus one independently proved final owned helper this::publicMethod IntUnaryOperator; initialized non-null this capture, exact (I)I, no adaptation, boxing, alternate bootstrap or other instance handles. Static checks do not certify native execution.");
                return List.copyOf(limitations);
            }
            if (interfaceProof != null) {
                ArrayList<String> limitations = new ArrayList<>(LIMITATIONS);
                // Replaces the third base entry, the cross-owner and default-dispatch rule, with a
                // text naming the proved interface and helper.
                limitations.set(2, "Only the independently re-read flat owned interface "
                        + interfaceProof.contract() + " and final helper "
                        + interfaceProof.helper() + " admit the proved integer default/override/direct-super path. General defaults, diamonds, inherited defaults, instance handles, cross-owner package access, nests, sealed/record/annotation classes, native code and reflection remain unsupported.");
                return List.copyOf(limitations);
            }
            if (delegationOwner != null) {
                List<String> limitations = new ArrayList<>(LIMITATIONS);
                // Drops the base constructor-delegation entry by its text prefix and appends a
                // narrower entry naming the owner. The prefix must stay in step with the wording
                // in LIMITATIONS, or the old entry would remain alongside the new one.
                limitations.removeIf(s -> s.startsWith("Constructor delegation through this()"));
                limitations.add("Only the independently re-read finite integer chain of "
                        + delegationOwner
                        + " permits this() delegation; uninitialized aliases/branches/handlers remain unsupported.");
                return List.copyOf(limitations);
            }
            // LOGIC returns the shared immutable base list as it is.
            if (callbackPolicy == CallbackPolicy.LOGIC) return LIMITATIONS;
            // Every other policy starts from the base list minus its last entry and appends one
            // policy text. Under LIFECYCLE_SUITE both suiteProof and eventProof are set, but
            // suiteProof is tested before eventProof, so the suite text is used.
            List<String> result = new ArrayList<>(
                    LIMITATIONS.subList(0, LIMITATIONS.size() - 1));
            if (ownedStackRepairUseProof != null) {
                result.add("Only the independently re-read two-class/six-method owned stack repair-use program: final owned Item, capacity 128, the separately checked guarded damage-1 helper on the received stack, one received-hand lookup declared on LivingEntity, logical-client SUCCESS without mutation, and one server helper call followed by same-stack CONSUME/PASS. Exact native declarations, owners/access/opcodes, unique interfaces, final ItemStack and inherited IForgeItem default-hook dispatch are independently checked. Client prediction may swing even when the server refuses repair; native creative use restores damage. No proof of callback delivery, per-click count, thread/player authority, cooldown/cancellation/spectator behavior, inventory synchronization, native game execution or multiplayer qualification; no material cost, wear/break or arbitrary item-use compatibility.");
            } else if (ownedStackDamageProof != null) {
                result.add("Only the independently re-read two-class/five-method owned stack-damage program: final owned Item, capacity 128, helper guards null/item identity/native damaged state/positive damage bounded by maximum, then exactly one damage-1 write to the received stack. Native final ItemStack, direct method declarations and inherited IForgeItem default-hook dispatch are independently checked. No automatic gameplay trigger, wear/break, material consumption, arbitrary NBT validation, concurrent access, player/world authority, inventory synchronization, native game execution or multiplayer qualification.");
            } else if (itemAttributeDurabilityProof != null) {
                result.add("Only the independently re-read two-class/seven-method Item attribute-durability program: immutable MAINHAND ADDITION map, inherited native UUID identities, literal durability 128 and the second-argument ordinary-stack iron-ingot repair predicate. Both native public virtual callbacks, exact declaring owners/access, final ItemStack, property/getter declarations, iron field and Guava ABI/opcodes are independently checked. Capacity does not implement wear: no damage consumption, hit/mining/break behavior, anvil cost/material consumption, NBT/event overrides, native game execution or multiplayer qualification. Separate attribute-only and durable-only policies are not widened.");
            } else if (itemAttributeProof != null) {
                result.add("Only the independently re-read two-class Item attribute program: one immutable map with fixed MAINHAND ADDITION modifiers and inherited native UUID identities, empty result for other slots, constructor super only. The native public virtual callback, protected/static/final UUID declaring owner, attribute/enum fields, exact Guava builder declarations and invocation kinds are independently checked. No tool actions, stack-sensitive/NBT/event overrides, arbitrary Guava operations, combat/equipment/tooltip qualification, native game execution or implicit combination with other policies.");
            } else if (booleanToggleProof != null) {
                result.add("Only the independently re-read false-default active BooleanProperty program: logical-client SUCCESS without a write; server cycle of the actual callback state and exactly one setBlock at the callback position with flags 3, ignored boolean result, then CONSUME. Required native callbacks, inherited declarations, finality, access and opcodes are independently checked. No arbitrary interaction, other world access, write-success guarantee, main-thread/reach/protection qualification, synchronization or native gameplay execution.");
            } else if (staticShapeProof != null) {
                result.add("Only the independently re-read two-class bottom-half Block/BlockItem program: one static final native Block.box(0,0,0,16,8,16), constructor super only, and two public outline/collision overrides returning that same owned field without consulting state/world/position/context. No general geometry, dynamic shape, horizontal composition, shape mutation, native cache/default/lighting qualification or game execution.");
            } else if (horizontalProof != null) {
                result.add("Only the independently re-read two-class horizontal Block/BlockItem program: static facing property, protected definition override, post-super NORTH default, and opposite horizontal placement. "
                        + (horizontalProof.orientationTransforms()
                        ? "The complete rotate/mirror override pair additionally preserves the supplied state and transforms its existing facing through the exact native enum operations. "
                        : "Rotation/mirror overrides are absent and no such behavior is added. ")
                        + "Protected access is still verified on real receiver dataflow. No arbitrary block callback, additional state, shape change, game execution or behavior qualification.");
            } else if (suiteProof != null) {
                result.add("Only the independently re-read seven-class lifecycle composition: native COMMON spec identity/type filtered Loading/Reloading, queued late registry lookup, owned cancelable event and fresh typed integer/boolean command tree. No game execution, general event/config composition, remote synchronization, atomic snapshot or arbitrary command effects.");
            } else if (serverConfigProof != null) {
                result.add("Only independently re-read SERVER spec, both-physical-sides registration and Forge started/stopped snapshots. No config-event callbacks, reload, client reads, custom synchronization or native behavior qualification.");
            } else if (clientConfigProof != null) {
                result.add("Only independently re-read physical CLIENT guard, boolean/int native spec, MOD client-setup Consumer and queued startup Runnable. No pre-load reads, arbitrary config hooks, reload, synchronization or native classloader/behavior qualification.");
            } else if (eventProof != null) {
                result.add("Only the independently re-read four-class owned cancelable event, two explicit HIGH/LOW Consumer callbacks and common-setup Runnable are admitted. No arbitrary events, MONITOR, payload, runtime execution or third-party listener equivalence.");
            } else if (callbackPolicy == CallbackPolicy.LIFECYCLE) {
                // LIFECYCLE has no proof field, so it is recognised by the policy value itself.
                // The final else is then reached only by NETWORK_SNAPSHOT.
                result.add("Exact Supplier/IntUnaryOperator contracts plus opt-in zero-capture owned static common-setup Consumer, Runnable, command-source Predicate and Brigadier Command callbacks only; no general boxing, receiver handles, altMetafactory or condy.");
            } else {
                result.add("Networking-only exact owned static Supplier<String>, Predicate<String>, "
                        + "single-capture same-ServerPlayer Supplier, fixed message/buffer Function "
                        + "and BiConsumer, message/context-Supplier BiConsumer and two-capture "
                        + "message/context Runnable SAMs. No receiver handles, boxing, alternate "
                        + "metafactory, field effects, protocol safety, queue bounds or session "
                        + "correctness are certified by linkage; the independent profile must prove those contracts.");
            }
            // NETWORK_SNAPSHOT adds a second text for the opaque registration return, so its list
            // has six entries: four base, the networking text and this one.
            if (callbackPolicy == CallbackPolicy.NETWORK_SNAPSHOT) {
                result.add("The package-private native MessageHandler return is admitted only " +
                        "on the exact public six-argument SimpleChannel.registerMessage " +
                        "invocation immediately discarded with POP, plus its inert " +
                        "constant-pool/InnerClasses metadata. Its real access flags are " +
                        "retained; no construction, cast, storage, signature, handle or " +
                        "escaped return is authorized.");
            }
            return List.copyOf(result);
        }

        /**
         * Finds each registerMessage call whose return is the opaque handler and proves that the
         * value is dropped at once. The call must be a non-interface INVOKEVIRTUAL and the next
         * real instruction must be a POP, so the handler never reaches a local, field, argument or
         * return.
         */
        private void reviewedOpaqueReturns(ClassNode node) {
            for (MethodNode method : node.methods) {
                Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
                while (iterator.hasNext()) {
                    AbstractInsnNode instruction = iterator.next();
                    OperationControl.checkpoint();
                    if (!(instruction instanceof MethodInsnNode call)) continue;
                    String opaque = registrationReturn(call.owner, call.name, call.desc);
                    if (opaque == null) continue;
                    // Labels, line numbers and frames have negative opcodes and are skipped to
                    // reach the next real instruction. A call with nothing after it, where next is
                    // null, is rejected too.
                    AbstractInsnNode next = call.getNext();
                    while (next != null && next.getOpcode() < 0) next = next.getNext();
                    require(call.getOpcode() == Opcodes.INVOKEVIRTUAL && !call.itf
                            && next != null && next.getOpcode() == Opcodes.POP,
                            "NETWORK_OPAQUE_RETURN_ESCAPE",
                            node.name + "." + method.name);
                    // The channel class must be accessible to the caller, as for any other call.
                    hierarchy.accessibleClass(node.name, call.owner);
                    LinkageHierarchy.Member member = hierarchy.method(call.owner,
                            call.name, call.desc);
                    // The resolved declaration must sit on the named owner itself and, among the
                    // masked access bits, carry only the public flag.
                    require(member.owner().name().equals(call.owner)
                            && (member.member().access() & 0x0409) == Opcodes.ACC_PUBLIC,
                            "NETWORK_OPAQUE_RETURN_DECLARATION", call.owner);
                    // The handler type must be external and have none of the masked access bits
                    // set.
                    ApiIndex.ApiClass declaration = hierarchy.type(opaque);
                    require(!hierarchy.owned(opaque)
                            && (declaration.access() & 0x6607) == 0,
                            "NETWORK_OPAQUE_RETURN_DECLARATION", opaque);
                    hierarchy.graph(opaque);
                    // Recorded per calling class, so the relaxed metadata rules apply only in
                    // classes that actually contain such a call.
                    opaqueRegistrationReturns.computeIfAbsent(
                            node.name, ignored -> new HashSet<>()).add(opaque);
                }
            }
        }

        /**
         * Returns the handler type for the exact six-argument registerMessage on SimpleChannel
         * under either package prefix, and null otherwise. For example, owner
         * net/minecraftforge/network/simple/SimpleChannel with the matching descriptor returns
         * net/minecraftforge/network/simple/IndexedMessageCodec$MessageHandler. The same name on
         * another owner, or with another descriptor, returns null.
         */
        private static String registrationReturn(String owner, String name, String descriptor) {
            if (!name.equals("registerMessage")) return null;
            for (String prefix : List.of("net/minecraftforge/fml/network/",
                    "net/minecraftforge/network/")) {
                String opaque = prefix + "simple/IndexedMessageCodec$MessageHandler";
                if (owner.equals(prefix + "simple/SimpleChannel")
                        && descriptor.equals("(ILjava/lang/Class;Ljava/util/function/BiConsumer;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/Optional;)L"
                        + opaque + ";")) {
                    return opaque;
                }
            }
            return null;
        }

        /**
         * True only if this caller has a recorded registerMessage call returning that type.
         * Outside NETWORK_SNAPSHOT the map stays empty, so this is false.
         */
        private boolean reviewedOpaqueMetadata(String caller, String name) {
            return opaqueRegistrationReturns.getOrDefault(caller, Set.of()).contains(name);
        }

        /**
         * For a reviewed registration call, each argument type is checked for access, but the
         * handler return type is not, unlike the full descriptor check. It is only passed to
         * hierarchy.graph. Every other invocation goes through descriptor, which covers its return
         * type as well.
         */
        private void invocationDescriptor(String caller, String owner, String name, String descriptor) {
            String opaque = registrationReturn(owner, name, descriptor);
            if (opaque != null && reviewedOpaqueMetadata(caller, opaque)) {
                for (Type argument : Type.getArgumentTypes(descriptor)) {
                    hierarchy.accessibleType(caller, argument);
                }
                hierarchy.graph(opaque);
            } else {
                descriptor(caller, descriptor);
            }
        }

        /**
         * Class-level checks: the version, unsupported features, and access to every type named by
         * the header, generic signature, annotations, outer and inner class entries, and fields.
         */
        private void declaration(ClassNode node) {
            // ASM packs the minor version into the high 16 bits and the major version into the low
            // 16. The major version must lie in 52..61 and the minor must be zero.
            require((node.version & 0xFFFF) >= 52 && (node.version & 0xFFFF) <= 61 && node.version >>> 16 == 0,
                    "CLASS_VERSION_UNSUPPORTED", node.name);
            // Modules, nests, sealed permits, record components, and the record, enum and
            // annotation class kinds are all rejected for owned classes.
            require(node.module == null && node.nestHostClass == null && empty(node.nestMembers)
                            && empty(node.permittedSubclasses) && empty(node.recordComponents)
                            && (node.access & (Opcodes.ACC_RECORD | Opcodes.ACC_ENUM | Opcodes.ACC_ANNOTATION)) == 0,
                    "CLASS_FEATURE_UNSUPPORTED", node.name);
            if (node.superName != null) hierarchy.accessibleClass(node.name, node.superName);
            for (String parent : node.interfaces) hierarchy.accessibleClass(node.name, parent);
            signature(node.name, node.signature, false);
            annotations(node.name, node.visibleAnnotations, 0);
            annotations(node.name, node.invisibleAnnotations, 0);
            annotations(node.name, node.visibleTypeAnnotations, 0);
            annotations(node.name, node.invisibleTypeAnnotations, 0);
            // For a local or anonymous class, the enclosing class must be accessible and, where an
            // enclosing method is named, that method must resolve on it.
            if (node.outerClass != null) {
                hierarchy.accessibleClass(node.name, node.outerClass);
                if (node.outerMethod != null) {
                    descriptor(node.name, node.outerMethodDesc);
                    hierarchy.method(node.outerClass, node.outerMethod, node.outerMethodDesc);
                }
            }
            for (InnerClassNode inner : node.innerClasses) {
                // The reviewed handler entry skips the access check but must match an exact shape.
                // Its outer name is the text before the first '$', so
                // x/IndexedMessageCodec$MessageHandler needs outer x/IndexedMessageCodec. Its
                // simple name must be MessageHandler and its access flags exactly zero.
                if (reviewedOpaqueMetadata(node.name, inner.name)) {
                    require(inner.name.substring(0, inner.name.indexOf('$'))
                                    .equals(inner.outerName)
                                    && "MessageHandler".equals(inner.innerName)
                                    && inner.access == 0,
                            "NETWORK_OPAQUE_INNER_METADATA", inner.name);
                } else {
                    hierarchy.accessibleClass(node.name, inner.name);
                }
                // The outer class of every InnerClasses entry, reviewed or not, must still be
                // accessible.
                if (inner.outerName != null) hierarchy.accessibleClass(node.name, inner.outerName);
            }
            // For each field: its type, generic signature, annotations and constant value.
            for (FieldNode field : node.fields) {
                descriptor(node.name, field.desc);
                signature(node.name, field.signature, true);
                annotations(node.name, field.visibleAnnotations, 0);
                annotations(node.name, field.invisibleAnnotations, 0);
                annotations(node.name, field.visibleTypeAnnotations, 0);
                annotations(node.name, field.invisibleTypeAnnotations, 0);
                constant(node.name, field.value);
            }
        }

        /**
         * Checks one method's declaration and, unless it is abstract, its body in two passes. The
         * first is a syntactic scan; the second is frame analysis, whose frames supply the
         * receivers used by the access, super-call and final-field rules.
         */
        private void method(ClassNode node, MethodNode method) throws AnalyzerException {
            OperationControl.checkpoint();
            // Both limits are cumulative over the run: 8192 methods and 200000 instructions in
            // total. Because of short-circuiting, instructions are only added while the method
            // count is still in range.
            require(++methods <= 8192 && (instructions += method.instructions.size()) <= 200_000,
                    "LINKAGE_LIMIT", "Method/instruction count");
            require((method.access & Opcodes.ACC_NATIVE) == 0, "NATIVE_METHOD_UNSUPPORTED", node.name + "." + method.name);
            descriptor(node.name, method.desc);
            signature(node.name, method.signature, false);
            for (String exception : method.exceptions) throwable(node.name, exception);
            annotations(node.name, method.visibleAnnotations, 0);
            annotations(node.name, method.invisibleAnnotations, 0);
            annotations(node.name, method.visibleTypeAnnotations, 0);
            annotations(node.name, method.invisibleTypeAnnotations, 0);
            annotations(node.name, method.visibleLocalVariableAnnotations, 0);
            annotations(node.name, method.invisibleLocalVariableAnnotations, 0);
            parameterAnnotations(node.name, method.visibleParameterAnnotations);
            parameterAnnotations(node.name, method.invisibleParameterAnnotations);
            require(method.annotationDefault == null, "ANNOTATION_DEFAULT_UNSUPPORTED",
                    node.name + "." + method.name);
            // Debug local-variable tables are optional, so a null list is skipped.
            if (method.localVariables != null) for (LocalVariableNode local : method.localVariables) {
                descriptor(node.name, local.desc);
                signature(node.name, local.signature, true);
            }
            for (TryCatchBlockNode block : method.tryCatchBlocks) {
                if (block.type != null) throwable(node.name, block.type);
                annotations(node.name, block.visibleTypeAnnotations, 0);
                annotations(node.name, block.invisibleTypeAnnotations, 0);
            }
            // An abstract method has no body; only its declaration, checked above, applies.
            if ((method.access & Opcodes.ACC_ABSTRACT) != 0) return;
            // Any non-static method body in an interface is rejected as default dispatch unless
            // the interface-default proof admits this exact name and descriptor.
            if (hierarchy.isInterface(node.name) && (method.access & Opcodes.ACC_STATIC) == 0
                    && (interfaceProof == null
                    || !interfaceProof.permitsDefault(node.name, method.name, method.desc))) {
                LinkageHierarchy.fail("DEFAULT_INTERFACE_DISPATCH_UNSUPPORTED", node.name + "." + method.name);
            }
            // The syntactic scan resolves every referenced class, member and lambda before frame
            // analysis runs.
            for (AbstractInsnNode instruction : method.instructions) scanInstruction(node, method, instruction);
            // InitializationVerifier yields one frame per instruction, in instruction order. The
            // flag is true only for the class named in constructor-delegation mode.
            Frame<org.objectweb.asm.tree.analysis.BasicValue>[] frames =
                    InitializationVerifier.analyze(node, method, hierarchy,
                            node.name.equals(delegationOwner));
            for (int index = 0; index < method.instructions.size(); index++) {
                AbstractInsnNode instruction = method.instructions.get(index);
                // A real instruction without a frame was never reached by the analysis and is
                // rejected. Labels, line numbers and frames, with negative opcodes, may lack one.
                require(instruction.getOpcode() < 0 || frames[index] != null,
                        "UNREACHABLE_CODE_UNSUPPORTED", node.name + "." + method.name);
                // Each frame is the state before its instruction, so receivers are read from that
                // frame's operand stack.
                if (instruction instanceof MethodInsnNode call) methodCall(node, method, call, frames[index]);
                if (instruction instanceof FieldInsnNode field) fieldCall(node, method, field, frames[index]);
                // At a proved receiver-handle site the captured this is on top of the stack (depth
                // 0) and must be the proven initialized this.
                if (instruction instanceof InvokeDynamicInsnNode dynamic
                        && receiverProof != null && receiverProof.permits(node.name, dynamic)) {
                    require(InitializationVerifier.provenThis(receiver(frames[index], 0)),
                            "LAMBDA_RECEIVER_UNPROVEN", node.name + "." + method.name);
                }
            }
        }

        /**
         * Syntactic checks for one instruction; none of them needs frames.
         */
        private void scanInstruction(ClassNode node, MethodNode method, AbstractInsnNode instruction) {
            OperationControl.checkpoint();
            // jsr and ret subroutines are rejected outright.
            require(instruction.getOpcode() != Opcodes.JSR && instruction.getOpcode() != Opcodes.RET,
                    "SUBROUTINE_UNSUPPORTED", node.name);
            annotations(node.name, instruction.visibleTypeAnnotations, 0);
            annotations(node.name, instruction.invisibleTypeAnnotations, 0);
            if (instruction instanceof TypeInsnNode type) {
                hierarchy.accessibleClass(node.name, type.desc);
                // NEW must name a concrete class; interfaces and abstract classes are rejected
                // here, before any constructor call is seen.
                if (instruction.getOpcode() == Opcodes.NEW) {
                    require(!hierarchy.isInterface(type.desc)
                            && (hierarchy.type(type.desc).access() & Opcodes.ACC_ABSTRACT) == 0,
                            "NONINSTANTIABLE_NEW", type.desc);
                }
            } else if (instruction instanceof MethodInsnNode call) {
                // Descriptor types, owner access and member resolution for every call. The
                // opcode-specific rules come later in methodCall, once frames exist.
                invocationDescriptor(node.name, call.owner, call.name, call.desc);
                hierarchy.accessibleClass(node.name, call.owner);
                hierarchy.method(call.owner, call.name, call.desc);
            } else if (instruction instanceof FieldInsnNode field) {
                descriptor(node.name, field.desc);
                hierarchy.accessibleClass(node.name, field.owner);
                hierarchy.field(field.owner, field.name, field.desc);
            } else if (instruction instanceof LdcInsnNode constant) {
                constant(node.name, constant.cst);
            } else if (instruction instanceof MultiANewArrayInsnNode array) {
                descriptor(node.name, array.desc);
            } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                lambda(node, dynamic);
            } else if (instruction instanceof FrameNode frame) {
                // Only the class-name entries of the expanded frame are checked.
                frameTypes(node.name, frame.local);
                frameTypes(node.name, frame.stack);
            }
        }

        /**
         * Applies JVM invocation rules against the resolved declaration, plus this verifier's
         * narrower rules, using the pre-call frame to find the receiver.
         */
        private void methodCall(ClassNode node, MethodNode method, MethodInsnNode call,
                                Frame<org.objectweb.asm.tree.analysis.BasicValue> frame) {
            require(++methodReferences <= 200_000, "LINKAGE_LIMIT", "Method reference count");
            // For every opcode, the instruction's interface bit must agree with whether the owner
            // is an interface.
            boolean ownerInterface = hierarchy.isInterface(call.owner);
            require(ownerInterface == call.itf, "METHOD_OWNER_KIND", call.owner + "." + call.name);
            require(!call.name.equals("<clinit>"), "EXPLICIT_CLINIT_CALL", call.owner);
            // Calls on method handles, VarHandle, Lookup or java.lang.reflect, and the listed
            // Class and ClassLoader lookups, are refused, matching the unsupported reflective
            // linkage named in LIMITATIONS.
            if (call.owner.equals("java/lang/invoke/MethodHandle") || call.owner.equals("java/lang/invoke/VarHandle")
                    || call.owner.startsWith("java/lang/reflect/") || call.owner.equals("java/lang/invoke/MethodHandles$Lookup")
                    || (call.owner.equals("java/lang/Class") && Set.of("forName", "newInstance",
                            "getDeclaredMethod", "getMethod", "getDeclaredField", "getField").contains(call.name))
                    || (call.owner.equals("java/lang/ClassLoader")
                            && Set.of("loadClass", "defineClass").contains(call.name))) {
                LinkageHierarchy.fail("REFLECTIVE_LINKAGE_UNSUPPORTED", call.owner + "." + call.name);
            }
            LinkageHierarchy.Member resolved = hierarchy.method(call.owner, call.name, call.desc);
            int access = resolved.member().access();
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            // INVOKESTATIC is required exactly when the resolved method is static; a static call
            // to an instance method, or the reverse, is rejected.
            require((call.getOpcode() == Opcodes.INVOKESTATIC) == isStatic,
                    "METHOD_STATICNESS", call.owner + "." + call.name);
            if (call.getOpcode() == Opcodes.INVOKEINTERFACE) {
                require(ownerInterface && (access & Opcodes.ACC_PRIVATE) == 0, "INVALID_INVOKEINTERFACE", call.owner);
            }
            if (call.getOpcode() == Opcodes.INVOKEVIRTUAL) {
                require(!ownerInterface && (access & Opcodes.ACC_PRIVATE) == 0, "INVALID_INVOKEVIRTUAL", call.owner);
            }
            // A static interface method must be declared on the named interface itself, because
            // JVM resolution does not inherit static interface methods.
            if (ownerInterface && isStatic) {
                require(resolved.owner().name().equals(call.owner),
                        "INHERITED_INTERFACE_STATIC_UNSUPPORTED", call.owner);
            }
            // A call that resolves to a non-abstract instance method declared on an interface
            // would run a default body, so it needs the interface-default proof for that exact
            // method.
            if (hierarchy.isInterface(resolved.owner().name()) && !isStatic
                    && (access & Opcodes.ACC_ABSTRACT) == 0
                    && (interfaceProof == null
                    || !interfaceProof.permitsDefault(resolved.owner().name(),
                    call.name, call.desc))) {
                LinkageHierarchy.fail("DEFAULT_INTERFACE_DISPATCH_UNSUPPORTED",
                        call.owner + "." + call.name);
            }
            // For instance calls the receiver sits below the arguments. For descriptor (IJ)V the
            // stack ends in receiver, int, long, and receiver with 2 arguments reads three entries
            // from the top.
            BasicValue receiver = isStatic ? null
                    : receiver(frame, Type.getArgumentTypes(call.desc).length);
            // Constructor calls must be INVOKESPECIAL on a class that declares that <init> itself
            // and returns void.
            if (call.name.equals("<init>")) {
                require(call.getOpcode() == Opcodes.INVOKESPECIAL && !ownerInterface
                                && resolved.owner().name().equals(call.owner)
                                && Type.getReturnType(call.desc).equals(Type.VOID_TYPE),
                        "INVALID_CONSTRUCTOR_LINKAGE", call.owner);
            } else if (call.getOpcode() == Opcodes.INVOKESPECIAL) {
                // An interface super call is admitted only when the proof permits it, the target
                // is a concrete method of that exact interface, and the calling class's only
                // direct interface is that one. The receiver must be the proven this.
                if (ownerInterface) {
                    require(interfaceProof != null
                                    && interfaceProof.permitsSpecial(node.name, call)
                                    && resolved.owner().name().equals(call.owner)
                                    && (access & Opcodes.ACC_ABSTRACT) == 0
                                    && node.interfaces.equals(List.of(call.owner)),
                            "INVALID_INTERFACE_SUPER", call.owner);
                    require(InitializationVerifier.provenThis(receiver),
                            "INTERFACE_SUPER_RECEIVER_UNPROVEN", call.owner);
                } else {
                    // For class super calls the target may not be abstract. Either the owner is
                    // the direct superclass, or the call targets a private method that the class
                    // declares itself.
                    require((access & Opcodes.ACC_ABSTRACT) == 0, "INVALID_INVOKESPECIAL", call.owner);
                    require(call.owner.equals(node.superName)
                                    || call.owner.equals(node.name) && resolved.owner().name().equals(node.name)
                                    && (access & Opcodes.ACC_PRIVATE) != 0,
                            "SPECIAL_DISPATCH_UNSUPPORTED", call.owner + "." + call.name);
                }
                // Every non-constructor INVOKESPECIAL needs a known receiver that
                // hierarchy.assignable accepts against the calling class's type.
                require(receiver != null && hierarchy.assignable(Type.getObjectType(node.name), receiver.getType()),
                        "SPECIAL_RECEIVER_UNPROVEN", call.owner + "." + call.name);
            }
            // Final access check. The receiver type is passed for instance members and null for
            // static ones.
            hierarchy.accessibleMember(node.name, resolved, receiver == null ? null : receiver.getType(), !isStatic);
        }

        /**
         * The resolved field's staticness must match the opcode, and a final field may be written
         * only during its own class's initialization.
         */
        private void fieldCall(ClassNode node, MethodNode method, FieldInsnNode field,
                               Frame<org.objectweb.asm.tree.analysis.BasicValue> frame) {
            require(++fieldReferences <= 200_000, "LINKAGE_LIMIT", "Field reference count");
            LinkageHierarchy.Member resolved = hierarchy.field(field.owner, field.name, field.desc);
            boolean isStatic = (resolved.member().access() & Opcodes.ACC_STATIC) != 0;
            boolean staticOpcode = field.getOpcode() == Opcodes.GETSTATIC || field.getOpcode() == Opcodes.PUTSTATIC;
            require(isStatic == staticOpcode, "FIELD_STATICNESS", field.owner + "." + field.name);
            boolean write = field.getOpcode() == Opcodes.PUTFIELD || field.getOpcode() == Opcodes.PUTSTATIC;
            // GETFIELD has the receiver on top of the stack, and PUTFIELD has it beneath the
            // value, hence depth 1.
            BasicValue receiver = isStatic ? null : receiver(frame, write ? 1 : 0);
            hierarchy.accessibleMember(node.name, resolved, receiver == null ? null : receiver.getType(), !isStatic);
            // A final static field may be written only in its own class's <clinit>. A final
            // instance field may be written only in that class's <init> and only through the
            // proven this, so a constructor cannot assign another instance's final field.
            if (write && (resolved.member().access() & Opcodes.ACC_FINAL) != 0) {
                require(resolved.owner().name().equals(node.name)
                                && method.name.equals(isStatic ? "<clinit>" : "<init>")
                                && (isStatic || InitializationVerifier.provenThis(receiver)),
                        "ILLEGAL_FINAL_FIELD_WRITE", field.owner + "." + field.name);
            }
        }

        /**
         * Admits only LambdaMetafactory.metafactory call sites and routes them into the network,
         * constructor-supplier, receiver-handle or static-implementation rules.
         */
        private void lambda(ClassNode node, InvokeDynamicInsnNode dynamic) {
            require(++lambdas <= 2048, "LINKAGE_LIMIT", "Lambda count");
            Handle bootstrap = dynamic.bsm;
            // Only the plain metafactory with its exact descriptor and three static arguments is
            // accepted; altMetafactory and any other bootstrap are rejected.
            require(bootstrap.getTag() == Opcodes.H_INVOKESTATIC && !bootstrap.isInterface()
                            && bootstrap.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                            && bootstrap.getName().equals("metafactory") && bootstrap.getDesc().equals(METAFACTORY)
                            && dynamic.bsmArgs.length == 3,
                    "BOOTSTRAP_UNSUPPORTED", dynamic.name);
            descriptor(node.name, dynamic.desc);
            descriptor(node.name, bootstrap.getDesc());
            hierarchy.accessibleClass(node.name, bootstrap.getOwner());
            // The bootstrap is also resolved in the external index and must be public and static
            // there.
            LinkageHierarchy.Member boot = hierarchy.method(bootstrap.getOwner(), bootstrap.getName(), bootstrap.getDesc());
            require((boot.member().access() & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC))
                            == (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC),
                    "INVALID_BOOTSTRAP_LINKAGE", dynamic.name);
            // The three metafactory arguments are, in order, the erased SAM type, the
            // implementation handle and the instantiated type.
            require(dynamic.bsmArgs[0] instanceof Type && dynamic.bsmArgs[1] instanceof Handle
                            && dynamic.bsmArgs[2] instanceof Type,
                    "LAMBDA_ARGUMENTS_UNSUPPORTED", dynamic.name);
            Type sam = (Type) dynamic.bsmArgs[0];
            Type instantiated = (Type) dynamic.bsmArgs[2];
            Handle implementation = (Handle) dynamic.bsmArgs[1];
            require(sam.getSort() == Type.METHOD && instantiated.getSort() == Type.METHOD,
                    "LAMBDA_METHOD_TYPE", dynamic.name);
            // The indy descriptor is the factory type: the captured values are its arguments and
            // the functional interface is its return.
            Type factory = Type.getMethodType(dynamic.desc);
            Type functional = factory.getReturnType();
            require(functional.getSort() == Type.OBJECT, "LAMBDA_RETURN_INTERFACE", dynamic.desc);
            // NETWORK_SNAPSHOT uses its own exact rules and skips everything below.
            if (callbackPolicy == CallbackPolicy.NETWORK_SNAPSHOT) {
                networkLambda(node, dynamic, sam, instantiated, implementation,
                        factory, functional);
                return;
            }
            boolean supplier = functional.getInternalName().equals("java/util/function/Supplier");
            boolean operator = functional.getInternalName().equals("java/util/function/IntUnaryOperator");
            // Lifecycle shapes are considered only under LIFECYCLE or when an event or
            // client-config proof exists.
            boolean lifecycle = (callbackPolicy == CallbackPolicy.LIFECYCLE
                    || eventProof != null || clientConfigProof != null)
                    && ReviewedLifecycleLambda.accepts(functional.getInternalName(),
                    dynamic.name, sam, instantiated, factory);
            // True when any active contract (event priority, client config, server config or
            // lifecycle suite) accepts this exact site.
            boolean events = (eventProof != null && EventPriorityContract.accepts(
                    eventProof.event(), functional.getInternalName(), dynamic.name,
                    sam, instantiated, factory)) || (clientConfigProof != null
                    && ClientConfigContract.accepts(functional.getInternalName(),
                        dynamic.name, sam, instantiated, factory)
                    || (serverConfigProof != null && ServerConfigContract.accepts(
                        functional.getInternalName(), dynamic.name, sam,
                        instantiated, factory)))
                    || (suiteProof != null && LifecycleSuiteContract.accepts(
                        functional.getInternalName(), dynamic.name, sam,
                        instantiated, factory));
            require(supplier && dynamic.name.equals("get") && sam.getDescriptor().equals("()Ljava/lang/Object;")
                            || operator && dynamic.name.equals("applyAsInt") && sam.getDescriptor().equals("(I)I")
                            || lifecycle
                            || events,
                    "FUNCTIONAL_INTERFACE_UNSUPPORTED", dynamic.name + dynamic.desc);
            descriptor(node.name, sam.getDescriptor());
            descriptor(node.name, instantiated.getDescriptor());
            descriptor(node.name, implementation.getDesc());
            // A constructor reference goes to constructorSupplier and skips the
            // static-implementation checks.
            if (implementation.getTag() == Opcodes.H_NEWINVOKESPECIAL) {
                constructorSupplier(node, factory, supplier, instantiated, implementation);
                return;
            }
            // A proved receiver-handle site must be an unadapted (I)I IntUnaryOperator that
            // captures exactly the proof's descriptor. Its target must be declared on the named
            // owner with access exactly public and no other flag.
            if (receiverProof != null && receiverProof.permits(node.name, dynamic)) {
                require(operator && sam.equals(Type.getMethodType("(I)I"))
                                && instantiated.equals(sam)
                                && factory.getDescriptor().equals("(" + receiverProof.captureDescriptor()
                                + ")Ljava/util/function/IntUnaryOperator;"),
                        "RECEIVER_ADAPTATION_UNSUPPORTED", dynamic.desc);
                LinkageHierarchy.Member impl = hierarchy.method(implementation.getOwner(),
                        implementation.getName(), implementation.getDesc());
                require(impl.owner().name().equals(implementation.getOwner())
                                && impl.member().access() == Opcodes.ACC_PUBLIC,
                        "RECEIVER_IMPLEMENTATION_LINKAGE", implementation.toString());
                // Access is checked with the calling class as the receiver type.
                hierarchy.accessibleMember(node.name, impl, Type.getObjectType(node.name), true);
                return;
            }
            // Otherwise the implementation must be a static method of an owned class, with the
            // handle's interface bit matching the owner's kind.
            require(implementation.getTag() == Opcodes.H_INVOKESTATIC
                            && classes.containsKey(implementation.getOwner())
                            && implementation.isInterface() == hierarchy.isInterface(implementation.getOwner()),
                    "LAMBDA_IMPLEMENTATION_UNSUPPORTED", implementation.toString());
            LinkageHierarchy.Member impl = hierarchy.method(implementation.getOwner(),
                    implementation.getName(), implementation.getDesc());
            // The handle must resolve to a declaration on its named owner that is static, not
            // abstract, not native, and not a constructor or initializer.
            require(impl.owner().name().equals(implementation.getOwner())
                            && !implementation.getName().startsWith("<")
                            && (impl.member().access() & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                            | Opcodes.ACC_STATIC)) == Opcodes.ACC_STATIC,
                    "LAMBDA_IMPLEMENTATION_UNSUPPORTED", implementation.toString());
            hierarchy.accessibleMember(node.name, impl, null, false);
            Type[] captured = factory.getArgumentTypes();
            Type[] arguments = Type.getArgumentTypes(implementation.getDesc());
            Type[] dynamicArguments = instantiated.getArgumentTypes();
            require(captured.length <= 16 && arguments.length == captured.length + dynamicArguments.length,
                    "LAMBDA_CAPTURE_ARITY", dynamic.name);
            for (int index = 0; index < captured.length; index++) {
                require(captured[index].equals(arguments[index]), "LAMBDA_CAPTURE_TYPE", dynamic.name);
            }
            // A Supplier always takes this branch, even when a lifecycle or event contract also
            // accepted it. It needs no arguments, reference return types on both sides, and an
            // implementation return assignable to the instantiated one.
            if (supplier) {
                require(dynamicArguments.length == 0
                                && LinkageHierarchy.reference(instantiated.getReturnType())
                                && LinkageHierarchy.reference(Type.getReturnType(implementation.getDesc()))
                                && hierarchy.assignable(instantiated.getReturnType(), Type.getReturnType(implementation.getDesc())),
                        "SUPPLIER_ADAPTATION_UNSUPPORTED", implementation.toString());
            } else if (!lifecycle && !events) {
                // Base IntUnaryOperator: instantiated exactly (I)I, the parameter after the
                // captures an int, and an int return, so no boxing or widening takes place.
                require(instantiated.equals(Type.getMethodType("(I)I")) && arguments[captured.length].equals(Type.INT_TYPE)
                                && Type.getReturnType(implementation.getDesc()).equals(Type.INT_TYPE),
                        "INT_UNARY_ADAPTATION_UNSUPPORTED", implementation.toString());
            } else {
                // Lifecycle and event callbacks need zero captures, parameters identical to the
                // instantiated ones, and the same return type.
                require(captured.length == 0
                                && Arrays.equals(arguments, instantiated.getArgumentTypes())
                                && Type.getReturnType(implementation.getDesc()).equals(instantiated.getReturnType()),
                        "LIFECYCLE_CALLBACK_ADAPTATION_UNSUPPORTED", implementation.toString());
            }
        }

        /**
         * The reviewed network shape must be accepted first. Then the static owned implementation
         * must match the captured and instantiated types position by position and return exactly
         * the instantiated return, with no adaptation.
         */
        private void networkLambda(ClassNode node, InvokeDynamicInsnNode dynamic,
                                   Type sam, Type instantiated, Handle implementation,
                                   Type factory, Type functional) {
            require(ReviewedNetworkLambda.accepts(functional.getInternalName(),
                    dynamic.name, sam, instantiated, factory, classes.keySet()),
                    "NETWORK_SAM_UNSUPPORTED", dynamic.name + dynamic.desc + " / " + instantiated);
            descriptor(node.name, sam.getDescriptor());
            descriptor(node.name, instantiated.getDescriptor());
            descriptor(node.name, implementation.getDesc());
            // The implementation must be a static method on an owned class that is not an
            // interface, with a handle that is not marked as an interface handle.
            require(implementation.getTag() == Opcodes.H_INVOKESTATIC
                            && classes.containsKey(implementation.getOwner())
                            && !implementation.isInterface()
                            && !hierarchy.isInterface(implementation.getOwner()),
                    "NETWORK_IMPLEMENTATION_UNSUPPORTED", implementation.toString());
            LinkageHierarchy.Member impl = hierarchy.method(implementation.getOwner(),
                    implementation.getName(), implementation.getDesc());
            require(impl.owner().name().equals(implementation.getOwner())
                            && !implementation.getName().startsWith("<")
                            && (impl.member().access() & (Opcodes.ACC_ABSTRACT
                            | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC))
                            == Opcodes.ACC_STATIC,
                    "NETWORK_IMPLEMENTATION_UNSUPPORTED", implementation.toString());
            hierarchy.accessibleMember(node.name, impl, null, false);
            Type[] captured = factory.getArgumentTypes();
            Type[] dynamicArguments = instantiated.getArgumentTypes();
            Type[] actual = Type.getArgumentTypes(implementation.getDesc());
            require(actual.length == captured.length + dynamicArguments.length
                            && Type.getReturnType(implementation.getDesc())
                            .equals(instantiated.getReturnType()),
                    "NETWORK_CALLBACK_ADAPTATION_UNSUPPORTED", implementation.toString());
            for (int index = 0; index < captured.length; index++) {
                require(captured[index].equals(actual[index]),
                        "NETWORK_CAPTURE_TYPE", implementation.toString());
            }
            for (int index = 0; index < dynamicArguments.length; index++) {
                require(dynamicArguments[index].equals(actual[index + captured.length]),
                        "NETWORK_ARGUMENT_TYPE", implementation.toString());
            }
            // Every owned class type among the captures, SAM parameters and instantiated return
            // must be concrete, so a message type cannot be an abstract class or an interface.
            List<Type> candidates = new ArrayList<>(List.of(captured));
            candidates.addAll(List.of(dynamicArguments));
            candidates.add(instantiated.getReturnType());
            for (Type candidate : candidates) {
                if (candidate.getSort() == Type.OBJECT
                        && classes.containsKey(candidate.getInternalName())) {
                    ApiIndex.ApiClass declaration =
                            hierarchy.type(candidate.getInternalName());
                    require((declaration.access() & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) == 0,
                            "NETWORK_MESSAGE_KIND_UNSUPPORTED",
                            candidate.getInternalName());
                }
            }
        }

        /**
         * Admits only a zero-capture Supplier whose implementation is the declared ()V constructor
         * of a concrete owned class that descends from exactly one of the two Item class names.
         */
        private void constructorSupplier(ClassNode node, Type factory, boolean supplier,
                                         Type instantiated, Handle implementation) {
            require(supplier && factory.getArgumentTypes().length == 0
                            && instantiated.getArgumentTypes().length == 0
                            && implementation.getName().equals("<init>")
                            && implementation.getDesc().equals("()V")
                            && !implementation.isInterface()
                            && classes.containsKey(implementation.getOwner()),
                    "CONSTRUCTOR_SUPPLIER_UNSUPPORTED", implementation.toString());
            // Abstract or interface owners cannot be constructed, so their flags reject the site.
            ApiIndex.ApiClass owner = hierarchy.type(implementation.getOwner());
            require((owner.access() & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) == 0,
                    "CONSTRUCTOR_SUPPLIER_NONINSTANTIABLE", owner.name());
            hierarchy.accessibleClass(node.name, owner.name());
            // The ()V constructor must be declared on that class itself and must not be abstract,
            // native or static.
            LinkageHierarchy.Member constructor = hierarchy.method(owner.name(), "<init>", "()V");
            require(constructor.owner().name().equals(owner.name())
                            && (constructor.member().access() & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                            | Opcodes.ACC_STATIC)) == 0,
                    "CONSTRUCTOR_SUPPLIER_UNSUPPORTED", implementation.toString());
            hierarchy.accessibleMember(node.name, constructor, Type.getObjectType(owner.name()), true);
            // The ancestor list must contain exactly one of the two Item names; none, or both, is
            // rejected.
            List<String> itemParents = hierarchy.ancestors(owner.name()).stream()
                    .map(ApiIndex.ApiClass::name)
                    .filter(name -> name.equals("net/minecraft/item/Item")
                            || name.equals("net/minecraft/world/item/Item"))
                    .toList();
            require(itemParents.size() == 1, "CONSTRUCTOR_SUPPLIER_ITEM_PARENT", owner.name());
            // The instantiated return may be the owned class itself or that Item ancestor, and
            // must accept the owned type. Returning the Item ancestor passes; returning
            // java/lang/Object fails.
            Type result = instantiated.getReturnType();
            require(result.getSort() == Type.OBJECT
                            && (result.getInternalName().equals(owner.name())
                            || result.getInternalName().equals(itemParents.get(0)))
                            && hierarchy.assignable(result, Type.getObjectType(owner.name())),
                    "CONSTRUCTOR_SUPPLIER_RETURN", implementation.toString());
        }

        /**
         * Stack-damage policy: the full native contract, with no use method exempt.
         */
        private void ownedStackDamageNativeContracts() {
            OwnedStackDamageContract.Proof proof = ownedStackDamageProof;
            stackDamageNativeContracts(classes.get(proof.item()), proof.helper(),
                    proof.durability(), null);
        }

        /**
         * Checks the exact native types and declarations the stack-damage program relies on,
         * choosing the package layout from the item's superclass. admittedUse, when non-null, is
         * the one method exempt from the call-shape rule, because the repair-use check inspects it
         * separately.
         */
        private void stackDamageNativeContracts(ClassNode item, String helper,
                                                int durability, MethodNode admittedUse) {
            boolean old = item.superName.equals("net/minecraft/item/Item");
            String nativeItem = item.superName;
            String properties = nativeItem + "$Properties";
            String stack = old ? "net/minecraft/item/ItemStack"
                    : "net/minecraft/world/item/ItemStack";
            String forge = "net/minecraftforge/common/extensions/IForgeItem";
            // Each native type must be external, with exact masked class flags, superclass and
            // interface set for the chosen layout.
            stackDamageNativeType(nativeItem, Opcodes.ACC_PUBLIC,
                    old ? "net/minecraftforge/registries/ForgeRegistryEntry"
                            : "java/lang/Object", old
                    ? Set.of("net/minecraft/util/IItemProvider", forge)
                    : Set.of("net/minecraft/world/flag/FeatureElement",
                            "net/minecraft/world/level/ItemLike", forge));
            stackDamageNativeType(properties, Opcodes.ACC_PUBLIC, "java/lang/Object", Set.of());
            stackDamageNativeType(stack, Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC,
                    "net/minecraftforge/common/capabilities/CapabilityProvider",
                    Set.of("net/minecraftforge/common/extensions/IForgeItemStack"));
            stackDamageNativeType(forge,
                    Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE | Opcodes.ACC_PUBLIC,
                    "java/lang/Object", Set.of());
            // The proof's durability must be the literal 128.
            require(durability == 128, "STACK_DAMAGE_CAPACITY", item.name);
            // No ancestor of the native item may declare the helper's name with a (stack)Z
            // descriptor, so the helper cannot override a native callback by accident.
            for (ApiIndex.ApiClass parent : hierarchy.ancestors(nativeItem)) {
                require(LinkageHierarchy.declared(parent.methods(), helper,
                        "(L" + stack + ";)Z") == null,
                "STACK_DAMAGE_ACCIDENTAL_NATIVE_CALLBACK",
                parent.name() + "." + helper);
            }
            // Outside the exempt method, every call in the item must be a non-interface call,
            // either <init> via INVOKESPECIAL or anything else via INVOKEVIRTUAL. Its target must
            // be a single public declaration on that exact external owner, so a call whose owner
            // the hierarchy reports as owned fails.
            for (MethodNode method : item.methods) {
                if (method == admittedUse) continue;
                for (AbstractInsnNode instruction : method.instructions) {
                    if (!(instruction instanceof MethodInsnNode call)) continue;
                    require(!call.itf && !hierarchy.isInterface(call.owner)
                            && (call.name.equals("<init>")
                            ? call.getOpcode() == Opcodes.INVOKESPECIAL
                            : call.getOpcode() == Opcodes.INVOKEVIRTUAL),
                            "STACK_DAMAGE_INVOCATION_KIND",
                            call.owner + "." + call.name + call.desc);
                    stackDamageDeclaration(call.owner, call.name, call.desc,
                            Opcodes.ACC_PUBLIC);
                }
            }
            // Specific native methods the program relies on, each with the exact access required
            // for the chosen layout.
            stackDamageDeclaration(stack, old ? "func_77984_f" : "m_41763_", "()Z",
                    Opcodes.ACC_PUBLIC);
            stackDamageDeclaration(nativeItem, old ? "func_77612_l" : "m_41462_", "()I",
                    Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC);
            stackDamageDeclaration(nativeItem, old ? "func_77645_m" : "m_41465_", "()Z",
                    Opcodes.ACC_PUBLIC);
            // A descriptor is built for each hook: setDamage gives (Lstack;I)V, the is-prefixed
            // names give (Lstack;)Z, and the rest give (Lstack;)I. Each must be a single public
            // declaration on the extension interface that reaches the item only from there.
            for (String name : List.of("getDamage", "setDamage", "getMaxDamage",
                    "isDamaged", "isDamageable")) {
                String descriptor = "(L" + stack + ";"
                        + (name.equals("setDamage") ? "I)V"
                        : ")" + (name.startsWith("is") ? "Z" : "I"));
                stackDamageDeclaration(forge, name, descriptor, Opcodes.ACC_PUBLIC);
                stackDamageDefaultOwner(item.name, forge, name, descriptor);
            }
            // The old layout expects a public getItem, which is also reached only as the interface
            // default. The new layout expects a private self, which needs no dispatch check.
            stackDamageDeclaration(forge, old ? "getItem" : "self",
                    "()L" + nativeItem + ";",
                    old ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE);
            if (old) {
                stackDamageDefaultOwner(item.name, forge, "getItem",
                        "()L" + nativeItem + ";");
            }
        }

        /**
         * Repair-use policy: the stack-damage contract with the use override exempt, then exact
         * native declarations for the use path and an exact count of every reference the use body
         * makes.
         */
        private void ownedStackRepairUseNativeContracts() {
            OwnedStackRepairUseContract.Proof proof = ownedStackRepairUseProof;
            ClassNode item = classes.get(proof.item());
            boolean old = item.superName.equals("net/minecraft/item/Item");
            String stack = old ? "net/minecraft/item/ItemStack"
                    : "net/minecraft/world/item/ItemStack";
            String world = old ? "net/minecraft/world/World"
                    : "net/minecraft/world/level/Level";
            String player = old ? "net/minecraft/entity/player/PlayerEntity"
                    : "net/minecraft/world/entity/player/Player";
            String living = old ? "net/minecraft/entity/LivingEntity"
                    : "net/minecraft/world/entity/LivingEntity";
            String hand = old ? "net/minecraft/util/Hand"
                    : "net/minecraft/world/InteractionHand";
            String holder = old ? "net/minecraft/util/ActionResult"
                    : "net/minecraft/world/InteractionResultHolder";
            String useName = old ? "func_77659_a" : "m_7203_";
            String useDesc = "(L" + world + ";L" + player + ";L" + hand + ";)L"
                    + holder + ";";
            // The item must declare the use override with the exact name and descriptor for its
            // layout; otherwise STACK_REPAIR_USE_REQUIRED_OVERRIDE is thrown.
            MethodNode use = item.methods.stream()
                    .filter(m -> m.name.equals(useName) && m.desc.equals(useDesc))
                    .findFirst().orElseThrow(() -> new TransformationException(
                            "STACK_REPAIR_USE_REQUIRED_OVERRIDE"));
            stackDamageNativeContracts(item, proof.helper(), proof.durability(), use);
            stackDamageNativeType(world, Opcodes.ACC_ABSTRACT | Opcodes.ACC_PUBLIC,
                    "net/minecraftforge/common/capabilities/CapabilityProvider",
                    old ? Set.of("net/minecraft/world/IWorld",
                            "java/lang/AutoCloseable", "net/minecraftforge/common/extensions/IForgeWorld")
                            : Set.of("net/minecraft/world/level/LevelAccessor",
                            "java/lang/AutoCloseable", "net/minecraftforge/common/extensions/IForgeLevel"));
            stackDamageNativeType(player, Opcodes.ACC_ABSTRACT | Opcodes.ACC_PUBLIC, living,
                    old ? Set.of() : Set.of("net/minecraftforge/common/extensions/IForgePlayer"));
            stackDamageNativeType(living, Opcodes.ACC_ABSTRACT | Opcodes.ACC_PUBLIC,
                    old ? "net/minecraft/entity/Entity" : "net/minecraft/world/entity/Entity",
                    old ? Set.of() : Set.of("net/minecraft/world/entity/Attackable",
                            "net/minecraftforge/common/extensions/IForgeLivingEntity"));
            stackDamageNativeType(hand, Opcodes.ACC_ENUM | Opcodes.ACC_FINAL
                    | Opcodes.ACC_PUBLIC, "java/lang/Enum", Set.of());
            stackDamageNativeType(holder, Opcodes.ACC_PUBLIC, "java/lang/Object", Set.of());
            // The override must replace a single public declaration on the native superclass
            // itself.
            stackDamageDeclaration(item.superName, useName, useDesc, Opcodes.ACC_PUBLIC);
            String getterName = old ? "func_184586_b" : "m_21120_";
            String getterDesc = "(L" + hand + ";)L" + stack + ";";
            stackDamageDeclaration(living, getterName, getterDesc, Opcodes.ACC_PUBLIC);
            // The hand lookup must resolve from the player type to the living-entity type, and no
            // other ancestor of the player may declare the same name and descriptor.
            require(hierarchy.method(player, getterName, getterDesc).owner().name()
                            .equals(living),
                    "STACK_REPAIR_USE_HAND_LOOKUP_OWNER", player);
            for (ApiIndex.ApiClass ancestor : hierarchy.ancestors(player)) {
                if (!ancestor.name().equals(living)) {
                    require(LinkageHierarchy.declared(ancestor.methods(),
                                    getterName, getterDesc) == null,
                            "STACK_REPAIR_USE_HAND_LOOKUP_SHADOW", ancestor.name());
                }
            }
            // The three static result factories of the holder type for the chosen layout; each
            // must be a single public static declaration.
            Set<String> factories = old
                    ? Set.of("func_226248_a_", "func_226249_b_", "func_226250_c_")
                    : Set.of("m_19090_", "m_19096_", "m_19098_");
            String holderDesc = "(Ljava/lang/Object;)L" + holder + ";";
            for (String factory : factories) {
                stackDamageDeclaration(holder, factory, holderDesc,
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
            }
            // The side flag must be declared exactly once on the world type as a boolean whose
            // masked flags are exactly public and final, so a static or volatile declaration
            // fails. Resolution must also land on the world type.
            String sideName = old ? "field_72995_K" : "f_46443_";
            List<ApiIndex.ApiMember> fields = hierarchy.type(world).fields().stream()
                    .filter(f -> f.name().equals(sideName) && f.descriptor().equals("Z"))
                    .toList();
            int fieldMask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
                    | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
                    | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC
                    | Opcodes.ACC_ENUM;
            require(fields.size() == 1 && (fields.get(0).access() & fieldMask)
                            == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL)
                            && hierarchy.field(world, sideName, "Z").owner().name()
                            .equals(world),
                    "STACK_REPAIR_USE_SIDE_FIELD_DECLARATION", world + "." + sideName);
            int getters = 0;
            int helpers = 0;
            int sides = 0;
            Set<String> seenFactories = new HashSet<>();
            // Every call and field access in the use body must be one of the expected references,
            // and anything else is rejected.
            for (AbstractInsnNode instruction : use.instructions) {
                if (instruction instanceof MethodInsnNode call) {
                    require(!call.itf && !hierarchy.isInterface(call.owner),
                            "STACK_REPAIR_USE_INVOCATION_KIND", call.owner);
                    if (call.owner.equals(player) && call.name.equals(getterName)
                            && call.desc.equals(getterDesc)) {
                        require(call.getOpcode() == Opcodes.INVOKEVIRTUAL,
                                "STACK_REPAIR_USE_GETTER_OPCODE", call.name);
                        getters++;
                    } else if (call.owner.equals(item.name) && call.name.equals(proof.helper())
                            && call.desc.equals("(L" + stack + ";)Z")) {
                        require(call.getOpcode() == Opcodes.INVOKEVIRTUAL
                                        && hierarchy.method(call.owner, call.name,
                                call.desc).owner().name().equals(item.name),
                                "STACK_REPAIR_USE_HELPER_DISPATCH", call.name);
                        helpers++;
                    } else {
                        // Any other call must be one of the holder factories, used at most once,
                        // since a repeat fails seenFactories.add.
                        require(call.owner.equals(holder) && factories.contains(call.name)
                                        && call.desc.equals(holderDesc)
                                        && call.getOpcode() == Opcodes.INVOKESTATIC
                                        && seenFactories.add(call.name),
                                "STACK_REPAIR_USE_RESULT_FACTORY",
                                call.owner + "." + call.name);
                    }
                } else if (instruction instanceof FieldInsnNode field) {
                    require(field.owner.equals(world) && field.name.equals(sideName)
                                    && field.desc.equals("Z")
                                    && field.getOpcode() == Opcodes.GETFIELD,
                            "STACK_REPAIR_USE_SIDE_FIELD_OPCODE",
                            field.owner + "." + field.name);
                    sides++;
                }
            }
            // Exactly one hand lookup, one helper call and one side read, with each of the three
            // factories used once.
            require(getters == 1 && helpers == 1 && sides == 1
                            && seenFactories.equals(factories),
                    "STACK_REPAIR_USE_REFERENCE_COUNTS", item.name);
        }

        /**
         * Compares an external type's masked class flags, superclass and interfaces with exact
         * values. The size check catches duplicates a set comparison would hide: interfaces [A, A]
         * checked against {A} fail.
         */
        private void stackDamageNativeType(String owner, int expected,
                                           String parent, Set<String> interfaces) {
            ApiIndex.ApiClass type = hierarchy.type(owner);
            int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT
                    | Opcodes.ACC_ENUM | Opcodes.ACC_ANNOTATION;
            require(!hierarchy.owned(owner) && (type.access() & mask) == expected
                            && Objects.equals(type.superName(), parent)
                            && type.interfaces().size() == interfaces.size()
                            && new HashSet<>(type.interfaces()).equals(interfaces),
                    "STACK_DAMAGE_NATIVE_TYPE_CONTRACT", owner);
        }

        /**
         * The hook must reach the item only as the interface default. The interface must be among
         * the item's ancestors, and no other listed ancestor may declare the same name and
         * descriptor.
         */
        private void stackDamageDefaultOwner(String item, String forge,
                                             String name, String descriptor) {
            List<ApiIndex.ApiClass> ancestors = hierarchy.ancestors(item);
            require(ancestors.stream().anyMatch(ancestor -> ancestor.name().equals(forge)),
                    "STACK_DAMAGE_MISSING_NATIVE_INTERFACE", item);
            for (ApiIndex.ApiClass type : ancestors) {
                if (!type.name().equals(forge)) {
                    require(LinkageHierarchy.declared(type.methods(), name, descriptor) == null,
                            "STACK_DAMAGE_NATIVE_HOOK_SHADOW",
                            type.name() + "." + name + descriptor);
                }
            }
        }

        /**
         * Requires exactly one declaration with this name and descriptor on the external owner,
         * with its masked access equal to expected, and method resolution from that owner landing
         * on it.
         */
        private void stackDamageDeclaration(String owner, String name,
                                            String descriptor, int expected) {
            int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED
                    | Opcodes.ACC_BRIDGE | Opcodes.ACC_VARARGS | Opcodes.ACC_NATIVE
                    | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC;
            List<ApiIndex.ApiMember> declarations = hierarchy.type(owner).methods().stream()
                    .filter(member -> member.name().equals(name)
                            && member.descriptor().equals(descriptor))
                    .toList();
            require(declarations.size() == 1,
                    "STACK_DAMAGE_NATIVE_DECLARATION_COUNT",
                    owner + "." + name + descriptor);
            ApiIndex.ApiMember declaration = declarations.get(0);
            require(!hierarchy.owned(owner)
                            && (declaration.access() & mask) == expected
                            && hierarchy.method(owner, name, descriptor)
                            .owner().name().equals(owner),
                    "STACK_DAMAGE_NATIVE_DECLARATION",
                    owner + "." + name + descriptor);
        }

        /**
         * Attribute-only policy: every non-constructor method must be the attributes callback.
         */
        private void itemAttributeNativeContracts(ClassNode node) {
            itemAttributeNativeContracts(node, false);
        }

        /**
         * Checks the native classes, the attributes override, and every call and field access in
         * the item. With attributeDurability the repair override is skipped here, because
         * itemAttributeDurabilityNativeContracts checks it.
         */
        private void itemAttributeNativeContracts(ClassNode node, boolean attributeDurability) {
            boolean old = node.superName.equals("net/minecraft/item/Item");
            String nativeItem = node.superName;
            String attribute = old ? "net/minecraft/entity/ai/attributes/Attribute"
                    : "net/minecraft/world/entity/ai/attributes/Attribute";
            String attributes = old ? "net/minecraft/entity/ai/attributes/Attributes"
                    : "net/minecraft/world/entity/ai/attributes/Attributes";
            String modifier = old ? "net/minecraft/entity/ai/attributes/AttributeModifier"
                    : "net/minecraft/world/entity/ai/attributes/AttributeModifier";
            String slot = old ? "net/minecraft/inventory/EquipmentSlotType"
                    : "net/minecraft/world/entity/EquipmentSlot";
            String multimap = "com/google/common/collect/Multimap";
            String immutable = "com/google/common/collect/ImmutableMultimap";
            // Each native class must be external with exact masked class flags: plain public
            // classes, public final enums, a public interface and the public abstract immutable
            // map.
            for (String owner : List.of(nativeItem, attribute, attributes, modifier,
                    immutable + "$Builder")) itemAttributeClassKind(owner, Opcodes.ACC_PUBLIC);
            itemAttributeClassKind(slot, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM);
            itemAttributeClassKind(modifier + "$Operation",
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM);
            itemAttributeClassKind(multimap,
                    Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE | Opcodes.ACC_PUBLIC);
            itemAttributeClassKind(immutable, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT);
            int methodMask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED
                    | Opcodes.ACC_BRIDGE | Opcodes.ACC_VARARGS | Opcodes.ACC_NATIVE
                    | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC;
            int fieldMask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE
                    | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ENUM;
            for (MethodNode method : node.methods) {
                if (attributeDurability && method.name.equals(
                        old ? "func_82789_a" : "m_6832_")) continue;
                // Each non-constructor method must be the attributes callback, taking the slot and
                // returning the multimap, and must override a public declaration on the native
                // superclass. Resolution from that superclass must still land there.
                if (!method.name.startsWith("<")) {
                    require(method.name.equals(old ? "func_111205_h" : "m_7167_")
                                    && method.desc.equals("(L" + slot + ";)L" + multimap + ";"),
                            "ITEM_ATTRIBUTES_CALLBACK_SHAPE", node.name + "." + method.name + method.desc);
                    ApiIndex.ApiMember declaration = LinkageHierarchy.declared(
                            hierarchy.type(nativeItem).methods(), method.name, method.desc);
                    require(declaration != null
                                    && (declaration.access() & methodMask) == Opcodes.ACC_PUBLIC,
                            "ITEM_ATTRIBUTES_REQUIRED_OVERRIDE", node.name + "." + method.name);
                    require(hierarchy.method(nativeItem, method.name, method.desc)
                                    .owner().name().equals(nativeItem),
                            "ITEM_ATTRIBUTES_OVERRIDE_OWNER_CHANGED",
                            node.name + "." + method.name);
                }
                // Each call must resolve to an external method declared on its named owner,
                // public, and also static for INVOKESTATIC. Only three shapes pass: constructors
                // via INVOKESPECIAL, static calls on the immutable map, and virtual calls on its
                // builder.
                for (AbstractInsnNode instruction : method.instructions) {
                    if (instruction instanceof MethodInsnNode call) {
                        LinkageHierarchy.Member resolved = hierarchy.method(
                                call.owner, call.name, call.desc);
                        require(!hierarchy.owned(resolved.owner().name()),
                                "ITEM_ATTRIBUTES_UNEXPECTED_OWNED_CALL", call.owner);
                        int expected = Opcodes.ACC_PUBLIC
                                | (call.getOpcode() == Opcodes.INVOKESTATIC ? Opcodes.ACC_STATIC : 0);
                        require(resolved.owner().name().equals(call.owner)
                                        && (resolved.member().access() & methodMask) == expected,
                                "ITEM_ATTRIBUTES_NATIVE_METHOD_CONTRACT",
                                call.owner + "." + call.name + call.desc);
                        require(!call.itf && !hierarchy.isInterface(call.owner)
                                        && (call.name.equals("<init>")
                                        ? call.getOpcode() == Opcodes.INVOKESPECIAL
                                        : call.owner.equals(immutable)
                                        ? call.getOpcode() == Opcodes.INVOKESTATIC
                                        : call.owner.equals(immutable + "$Builder")
                                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL),
                                "ITEM_ATTRIBUTES_INVOCATION_KIND",
                                call.owner + "." + call.name + call.desc);
                    } else if (instruction instanceof FieldInsnNode field) {
                        LinkageHierarchy.Member resolved = hierarchy.field(
                                field.owner, field.name, field.desc);
                        // Owned fields are skipped; external ones need GETSTATIC and exact flags.
                        if (hierarchy.owned(resolved.owner().name())) continue;
                        // A field named through the item class is an inherited identity and must
                        // be a protected static final UUID declared on the native superclass. Any
                        // other field must be public static final on its named owner, with the
                        // enum flag added for slot and operation constants.
                        boolean inheritedUuid = field.owner.equals(node.name);
                        String expectedOwner = inheritedUuid ? nativeItem : field.owner;
                        int expected = Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
                                | (inheritedUuid ? Opcodes.ACC_PROTECTED : Opcodes.ACC_PUBLIC);
                        if (expectedOwner.equals(slot)
                                || expectedOwner.equals(modifier + "$Operation")) {
                            expected |= Opcodes.ACC_ENUM;
                        }
                        require(field.getOpcode() == Opcodes.GETSTATIC
                                        && resolved.owner().name().equals(expectedOwner)
                                        && (resolved.member().access() & fieldMask) == expected
                                        && (!inheritedUuid || field.desc.equals("Ljava/util/UUID;")),
                                "ITEM_ATTRIBUTES_NATIVE_FIELD_CONTRACT",
                                field.owner + "." + field.name + field.desc);
                    }
                }
            }
        }

        /**
         * Attribute-durability policy: the attribute contract with the repair override exempt,
         * then exact checks of the repair override and of the entry factory's property calls.
         */
        private void itemAttributeDurabilityNativeContracts() {
            ItemAttributeContract.Proof proof = itemAttributeDurabilityProof.attributeProof();
            ClassNode item = classes.get(proof.item());
            ClassNode entry = classes.get(proof.entry());
            itemAttributeNativeContracts(item, true);
            boolean old = item.superName.equals("net/minecraft/item/Item");
            String nativeItem = item.superName;
            String properties = nativeItem + "$Properties";
            String stack = old ? "net/minecraft/item/ItemStack"
                    : "net/minecraft/world/item/ItemStack";
            String items = old ? "net/minecraft/item/Items" : "net/minecraft/world/item/Items";
            String repairName = old ? "func_82789_a" : "m_6832_";
            String repairDesc = "(L" + stack + ";L" + stack + ";)Z";
            itemAttributeClassKind(properties, Opcodes.ACC_PUBLIC);
            itemAttributeClassKind(items, Opcodes.ACC_PUBLIC);
            itemAttributeClassKind(stack, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL);
            // The proof's durability must be the literal 128.
            require(itemAttributeDurabilityProof.durability() == 128,
                    "ITEM_ATTRIBUTE_DURABILITY_LITERAL", proof.item());
            // The repair override must replace a single public declaration on the native
            // superclass.
            itemAttributeDurabilityMethod(nativeItem, repairName, repairDesc);
            MethodNode repair = item.methods.stream()
                    .filter(m -> m.name.equals(repairName) && m.desc.equals(repairDesc))
                    .findFirst().orElseThrow(() -> new TransformationException(
                            "ITEM_ATTRIBUTE_DURABILITY_REQUIRED_REPAIR_OVERRIDE"));
            int getterCalls = 0;
            int ironFields = 0;
            // The repair body may make exactly one item-getter call on the stack and exactly one
            // read of the iron item field, and nothing else.
            for (AbstractInsnNode instruction : repair.instructions) {
                if (instruction instanceof MethodInsnNode call) {
                    require(call.owner.equals(stack)
                                    && call.name.equals(old ? "func_77973_b" : "m_41720_")
                                    && call.desc.equals("()L" + nativeItem + ";")
                                    && !call.itf && call.getOpcode() == Opcodes.INVOKEVIRTUAL,
                            "ITEM_ATTRIBUTE_DURABILITY_GETTER_OPCODE",
                            call.owner + "." + call.name);
                    itemAttributeDurabilityMethod(call.owner, call.name, call.desc);
                    getterCalls++;
                } else if (instruction instanceof FieldInsnNode field) {
                    require(field.owner.equals(items)
                                    && field.name.equals(old ? "field_151042_j" : "f_42416_")
                                    && field.desc.equals("L" + nativeItem + ";")
                                    && field.getOpcode() == Opcodes.GETSTATIC,
                            "ITEM_ATTRIBUTE_DURABILITY_IRON_REFERENCE",
                            field.owner + "." + field.name);
                    LinkageHierarchy.Member resolved = hierarchy.field(
                            field.owner, field.name, field.desc);
                    int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
                            | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
                            | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC
                            | Opcodes.ACC_ENUM;
                    require(resolved.owner().name().equals(items)
                                    && (resolved.member().access() & mask)
                                    == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL),
                            "ITEM_ATTRIBUTE_DURABILITY_IRON_DECLARATION",
                            field.owner + "." + field.name);
                    ironFields++;
                }
            }
            require(getterCalls == 1 && ironFields == 1,
                    "ITEM_ATTRIBUTE_DURABILITY_REPAIR_REFERENCES", item.name);
            // The factory method is found by name only. If it is missing, orElseThrow raises
            // NoSuchElementException, which verify reports as OFFLINE_LINKAGE_REJECTED.
            MethodNode factory = entry.methods.stream()
                    .filter(m -> m.name.equals(proof.factory()))
                    .findFirst().orElseThrow();
            int propertyCalls = 0;
            // Only calls on the properties class are counted. Each must be the ()V constructor or
            // the durability setter, and there must be exactly two such calls.
            for (AbstractInsnNode instruction : factory.instructions) {
                if (!(instruction instanceof MethodInsnNode call)
                        || !call.owner.equals(properties)) continue;
                boolean constructor = call.name.equals("<init>")
                        && call.desc.equals("()V")
                        && call.getOpcode() == Opcodes.INVOKESPECIAL;
                boolean durability = call.name.equals(old ? "func_200918_c" : "m_41503_")
                        && call.desc.equals("(I)L" + properties + ";")
                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL;
                require(!call.itf && (constructor || durability),
                        "ITEM_ATTRIBUTE_DURABILITY_PROPERTY_OPCODE",
                        call.owner + "." + call.name);
                itemAttributeDurabilityMethod(call.owner, call.name, call.desc);
                propertyCalls++;
            }
            require(propertyCalls == 2, "ITEM_ATTRIBUTE_DURABILITY_PROPERTY_REFERENCES",
                    entry.name);
        }

        /**
         * The method must be external, declared on a non-interface owner with masked access
         * exactly public, and resolution must land on that owner.
         */
        private void itemAttributeDurabilityMethod(String owner, String name,
                                                   String descriptor) {
            int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED
                    | Opcodes.ACC_BRIDGE | Opcodes.ACC_VARARGS | Opcodes.ACC_NATIVE
                    | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC;
            ApiIndex.ApiMember declaration = LinkageHierarchy.declared(
                    hierarchy.type(owner).methods(), name, descriptor);
            require(declaration != null
                            && (declaration.access() & mask) == Opcodes.ACC_PUBLIC
                            && !hierarchy.owned(owner) && !hierarchy.isInterface(owner)
                            && hierarchy.method(owner, name, descriptor).owner().name()
                            .equals(owner),
                    "ITEM_ATTRIBUTE_DURABILITY_NATIVE_METHOD",
                    owner + "." + name + descriptor);
        }

        /**
         * The class must be external, with masked class flags exactly equal to expected.
         */
        private void itemAttributeClassKind(String owner, int expected) {
            int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT
                    | Opcodes.ACC_ENUM | Opcodes.ACC_ANNOTATION;
            require(!hierarchy.owned(owner)
                            && (hierarchy.type(owner).access() & mask) == expected,
                    "ITEM_ATTRIBUTES_NATIVE_CLASS_KIND", owner);
        }

        /**
         * Boolean-toggle policy: every owned override must replace a native declaration with exact
         * access, and every external method or field the block uses must be declared where
         * expected with exact flags.
         */
        private void booleanToggleNativeContracts(ClassNode node) {
            boolean old = node.superName.equals("net/minecraft/block/Block");
            String nativeBlock = node.superName;
            String behaviour = old ? "net/minecraft/block/AbstractBlock"
                    : "net/minecraft/world/level/block/state/BlockBehaviour";
            String state = old ? "net/minecraft/block/BlockState"
                    : "net/minecraft/world/level/block/state/BlockState";
            String holder = old ? "net/minecraft/state/StateHolder"
                    : "net/minecraft/world/level/block/state/StateHolder";
            String registerDefault = old ? "func_180632_j" : "m_49959_";
            int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT;
            for (MethodNode method : node.methods) {
                if (!method.name.startsWith("<")) {
                    // A protected owned method is taken as replacing the protected definition hook
                    // on the native block; any other method replaces a public declaration on the
                    // behaviour class. Resolution from the native block must reach that same
                    // owner.
                    boolean definition = (method.access & Opcodes.ACC_PROTECTED) != 0;
                    String owner = definition ? nativeBlock : behaviour;
                    ApiIndex.ApiMember declaration = LinkageHierarchy.declared(
                            hierarchy.type(owner).methods(), method.name, method.desc);
                    require(declaration != null
                                    && (declaration.access() & mask) == (definition
                                    ? Opcodes.ACC_PROTECTED : Opcodes.ACC_PUBLIC),
                            "BOOLEAN_TOGGLE_REQUIRED_OVERRIDE", node.name + "." + method.name);
                    require(hierarchy.method(nativeBlock, method.name, method.desc)
                                    .owner().name().equals(owner),
                            "BOOLEAN_TOGGLE_OVERRIDE_OWNER_CHANGED", node.name + "." + method.name);
                }
                // Calls and field accesses that resolve to owned members are skipped.
                for (AbstractInsnNode instruction : method.instructions) {
                    if (instruction instanceof MethodInsnNode call) {
                        LinkageHierarchy.Member member = hierarchy.method(
                                call.owner, call.name, call.desc);
                        if (hierarchy.owned(member.owner().name())) continue;
                        // Expected declaring owner: calls named through the block must land on the
                        // native block, calls on the state type on the state-holder type, and all
                        // others on their named owner.
                        String expectedOwner = call.owner.equals(node.name)
                                ? nativeBlock : call.owner.equals(state) ? holder : call.owner;
                        // Default-state registration on the native block must be protected final.
                        // Every other external method must be public, plus static for
                        // INVOKESTATIC.
                        boolean protectedDefault = call.name.equals(registerDefault)
                                && expectedOwner.equals(nativeBlock);
                        int expected = protectedDefault
                                ? Opcodes.ACC_PROTECTED | Opcodes.ACC_FINAL : Opcodes.ACC_PUBLIC;
                        if (call.getOpcode() == Opcodes.INVOKESTATIC) {
                            expected |= Opcodes.ACC_STATIC;
                        }
                        require(member.owner().name().equals(expectedOwner)
                                        && (member.member().access() & mask) == expected,
                                "BOOLEAN_TOGGLE_NATIVE_METHOD_CONTRACT",
                                call.owner + "." + call.name + call.desc);
                    } else if (instruction instanceof FieldInsnNode field) {
                        LinkageHierarchy.Member member = hierarchy.field(
                                field.owner, field.name, field.desc);
                        if (hierarchy.owned(member.owner().name())) continue;
                        // Fields named through the block must be protected final on the native
                        // block, and others public final on their named owner; GETSTATIC adds
                        // static.
                        String expectedOwner = field.owner.equals(node.name)
                                ? nativeBlock : field.owner;
                        int expected = Opcodes.ACC_FINAL | (expectedOwner.equals(nativeBlock)
                                ? Opcodes.ACC_PROTECTED : Opcodes.ACC_PUBLIC);
                        if (field.getOpcode() == Opcodes.GETSTATIC) {
                            expected |= Opcodes.ACC_STATIC;
                        }
                        require(member.owner().name().equals(expectedOwner)
                                        && (member.member().access() & mask) == expected,
                                "BOOLEAN_TOGGLE_NATIVE_FIELD_CONTRACT",
                                field.owner + "." + field.name + field.desc);
                    }
                }
            }
        }

        /**
         * Applies override rules to every owned method and, for concrete classes, checks that
         * every inherited abstract method is implemented. The static-shape policy adds callback
         * checks for its block.
         */
        private void overridesAndAbstractRequirements(ClassNode node) {
            List<ApiIndex.ApiClass> ancestors = hierarchy.ancestors(node.name);
            // Each static-shape callback must override a public declaration on the native
            // behaviour class and must still resolve there from the superclass, so no class in
            // between overrides it.
            if (staticShapeProof != null && node.name.equals(staticShapeProof.block())) {
                String declaringOwner = node.superName.equals("net/minecraft/block/Block")
                        ? "net/minecraft/block/AbstractBlock"
                        : "net/minecraft/world/level/block/state/BlockBehaviour";
                ApiIndex.ApiClass nativeOwner = hierarchy.type(declaringOwner);
                hierarchy.accessibleClass(node.name, declaringOwner);
                for (MethodNode callback : node.methods) {
                    if (callback.name.startsWith("<")) continue;
                    ApiIndex.ApiMember nativeMethod = LinkageHierarchy.declared(
                            nativeOwner.methods(), callback.name, callback.desc);
                    int mask = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
                            | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_NATIVE
                            | Opcodes.ACC_ABSTRACT;
                    require(nativeMethod != null
                                    && (nativeMethod.access() & mask) == Opcodes.ACC_PUBLIC,
                            "STATIC_SHAPE_REQUIRED_OVERRIDE", node.name + "."
                            + callback.name + " requires " + declaringOwner);
                    require(hierarchy.method(node.superName, callback.name, callback.desc)
                                    .owner().name().equals(declaringOwner),
                            "STATIC_SHAPE_OVERRIDE_OWNER_CHANGED", node.name + "." + callback.name);
                }
            }
            for (MethodNode method : node.methods) {
                if (method.name.startsWith("<")) continue;
                // Parents the method does not override are skipped: those with no declaration, a
                // private one, a static interface method, or a package-private one in another
                // runtime package.
                for (ApiIndex.ApiClass parent : ancestors) {
                    if (parent.name().equals(node.name)) continue;
                    ApiIndex.ApiMember inherited = LinkageHierarchy.declared(parent.methods(),
                            method.name, method.desc);
                    if (inherited == null || (inherited.access() & Opcodes.ACC_PRIVATE) != 0
                            || ((parent.access() & Opcodes.ACC_INTERFACE) != 0
                            && (inherited.access() & Opcodes.ACC_STATIC) != 0)) continue;
                    if ((inherited.access() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) == 0
                            && !hierarchy.sameRuntimePackage(node.name, parent.name())) continue;
                    // For a real override the inherited method may not be final, staticness must
                    // match, and access may not narrow.
                    require((inherited.access() & Opcodes.ACC_FINAL) == 0, "FINAL_METHOD_OVERRIDE",
                            node.name + "." + method.name);
                    require(((method.access ^ inherited.access()) & Opcodes.ACC_STATIC) == 0,
                            "OVERRIDE_STATICNESS", node.name + "." + method.name);
                    require(visibility(method.access) >= visibility(inherited.access()),
                            "WEAKER_OVERRIDE_ACCESS", node.name + "." + method.name);
                }
            }
            // Abstract classes and interfaces need not implement anything.
            if ((node.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) != 0) return;
            // Every abstract method in any ancestor must resolve from this class to a method that
            // is not abstract, static or private. Interface requirements also need it to be
            // public.
            for (ApiIndex.ApiClass parent : ancestors) {
                for (ApiIndex.ApiMember requirement : parent.methods()) {
                    if ((requirement.access() & Opcodes.ACC_ABSTRACT) == 0) continue;
                    LinkageHierarchy.Member implementation = hierarchy.method(node.name,
                            requirement.name(), requirement.descriptor());
                    require((implementation.member().access() & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC
                                    | Opcodes.ACC_PRIVATE)) == 0, "ABSTRACT_METHOD_UNIMPLEMENTED",
                            node.name + "." + requirement.name() + requirement.descriptor());
                    if ((parent.access() & Opcodes.ACC_INTERFACE) != 0) {
                        require((implementation.member().access() & Opcodes.ACC_PUBLIC) != 0,
                                "INTERFACE_IMPLEMENTATION_ACCESS", node.name + "." + requirement.name());
                    } else if ((requirement.access() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) == 0) {
                        // A package-private abstract method must be implemented within its own
                        // runtime package, so a cross-package implementation is rejected.
                        require(hierarchy.sameRuntimePackage(parent.name(), implementation.owner().name()),
                                "PACKAGE_ABSTRACT_IMPLEMENTATION_UNSUPPORTED", node.name);
                    }
                }
            }
        }

        /**
         * Reads the raw constant pool, so entries that no instruction references are still
         * resolved and checked.
         */
        private void constantPool(ClassNode node) {
            ClassReader reader = new ClassReader(bytes.get(node.name));
            // A scratch buffer sized to the longest UTF8 constant and reused by every read.
            char[] buffer = new char[reader.getMaxStringLength()];
            // Index 0 of the constant pool is unused, so the loop starts at 1.
            for (int index = 1; index < reader.getItemCount(); index++) {
                OperationControl.checkpoint();
                int offset = reader.getItem(index);
                // The slot after a long or double entry has no item and reports offset 0.
                if (offset == 0) continue;
                // getItem points just past the tag byte, so the tag sits one byte earlier.
                int tag = reader.readByte(offset - 1);
                // Constant pool tags: 7 class, 16 method type, 17 dynamic, 9/10/11 field/method/interface-method refs.
                if (tag == 7) {
                    // Class entries are checked for access, except the reviewed opaque handler.
                    String name = reader.readUTF8(offset, buffer);
                    if (!reviewedOpaqueMetadata(node.name, name)) {
                        hierarchy.accessibleClass(node.name, name);
                    }
                }
                // Method-type entries are checked like any descriptor, and any dynamic constant
                // rejects the class.
                if (tag == 16) descriptor(node.name, reader.readUTF8(offset, buffer));
                if (tag == 17) LinkageHierarchy.fail("CONSTANT_DYNAMIC_UNSUPPORTED", node.name);
                if (tag == 9 || tag == 10 || tag == 11) {
                    // A field or method ref holds a class index at offset and a NameAndType index
                    // at offset + 2; the NameAndType holds the name at +0 and the descriptor at
                    // +2.
                    String owner = reader.readClass(offset, buffer);
                    int nameAndTypeOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                    String name = reader.readUTF8(nameAndTypeOffset, buffer);
                    String descriptor = reader.readUTF8(nameAndTypeOffset + 2, buffer);
                    hierarchy.accessibleClass(node.name, owner);
                    // Class method refs go through invocationDescriptor so the reviewed
                    // registration call keeps its relaxed return check. Field refs and
                    // interface-method refs get the full descriptor check.
                    if (tag == 10) {
                        invocationDescriptor(node.name, owner, name, descriptor);
                    } else {
                        descriptor(node.name, descriptor);
                    }
                    LinkageHierarchy.Member member;
                    if (tag == 9) {
                        member = hierarchy.field(owner, name, descriptor);
                    } else {
                        // The ref kind must agree with the owner: interface-method refs only for
                        // interfaces, and plain method refs only for classes.
                        require(hierarchy.isInterface(owner) == (tag == 11),
                                "CONSTANT_POOL_OWNER_KIND", owner);
                        member = hierarchy.method(owner, name, descriptor);
                    }
                    // Access is checked here without a receiver type; receiver-based checks happen
                    // per instruction in methodCall and fieldCall.
                    hierarchy.accessibleMember(node.name, member, null, false);
                }
            }
        }

        /**
         * Rejects null or over-long descriptors, then checks access to every type inside.
         * Type.getType parses both field and method descriptors.
         */
        private void descriptor(String caller, String descriptor) {
            require(descriptor != null && descriptor.length() <= 16384, "INVALID_DESCRIPTOR", caller);
            hierarchy.accessibleType(caller, Type.getType(descriptor));
        }

        /**
         * Declared and caught exception types must be accessible subtypes of Throwable.
         */
        private void throwable(String caller, String type) {
            hierarchy.accessibleClass(caller, type);
            require(hierarchy.subtype(type, "java/lang/Throwable"), "NON_THROWABLE_EXCEPTION_TYPE", type);
        }

        /**
         * Handles values from LDC and field ConstantValue. Class and method types are checked for
         * access, dynamic constants and standalone handles are rejected, and anything else must be
         * null, a String or a Number.
         */
        private void constant(String caller, Object value) {
            if (value instanceof Type type) hierarchy.accessibleType(caller, type);
            else if (value instanceof ConstantDynamic) LinkageHierarchy.fail("CONSTANT_DYNAMIC_UNSUPPORTED", caller);
            else if (value instanceof Handle) LinkageHierarchy.fail("STANDALONE_METHOD_HANDLE_UNSUPPORTED", caller);
            else require(value == null || value instanceof String || value instanceof Number,
                    "CONSTANT_KIND_UNSUPPORTED", caller);
        }

        /**
         * Checks annotation types and their element values. Depth grows with nesting and is capped
         * at 32, and each list is capped at 256 annotations.
         */
        private void annotations(String caller, List<? extends AnnotationNode> annotations, int depth) {
            if (annotations == null) return;
            require(depth < 32 && annotations.size() <= 256, "LINKAGE_LIMIT", "Annotation depth/count");
            for (AnnotationNode annotation : annotations) {
                Type type = Type.getType(annotation.desc);
                hierarchy.accessibleType(caller, type);
                // The annotation type must carry the annotation class flag.
                ApiIndex.ApiClass declaration = hierarchy.type(type.getInternalName());
                require((declaration.access() & Opcodes.ACC_ANNOTATION) != 0, "ANNOTATION_OWNER_KIND", declaration.name());
                if (annotation.values == null) continue;
                // ASM stores values as alternating names and values, so the list size must be
                // even; ["x", 1, "y", 2] holds two elements.
                require(annotation.values.size() <= 1024 && annotation.values.size() % 2 == 0,
                        "INVALID_ANNOTATION_VALUES", caller);
                Set<String> names = new HashSet<>();
                for (int index = 0; index < annotation.values.size(); index += 2) {
                    require(annotation.values.get(index) instanceof String, "INVALID_ANNOTATION_ELEMENT", caller);
                    String name = (String) annotation.values.get(index);
                    require(names.add(name), "DUPLICATE_ANNOTATION_ELEMENT", name);
                    // The element must be exactly one no-argument method with that name on the
                    // annotation type, and its return type is the expected value type.
                    List<ApiIndex.ApiMember> members = declaration.methods().stream()
                            .filter(method -> method.name().equals(name)
                                    && Type.getArgumentTypes(method.descriptor()).length == 0)
                            .toList();
                    require(members.size() == 1, "MISSING_ANNOTATION_ELEMENT", declaration.name() + "." + name);
                    annotationValue(caller, annotation.values.get(index + 1),
                            Type.getReturnType(members.get(0).descriptor()), depth + 1);
                }
            }
        }

        /**
         * Checks one element value against its declared type, recursing into arrays and nested
         * annotations with growing depth.
         */
        private void annotationValue(String caller, Object value, Type expected, int depth) {
            require(depth < 32, "LINKAGE_LIMIT", "Annotation value nesting");
            hierarchy.accessibleType(caller, expected);
            if (value instanceof List<?> values) {
                require(expected.getSort() == Type.ARRAY && values.size() <= 1024, "ANNOTATION_VALUE_TYPE", caller);
                for (Object element : values) {
                    annotationValue(caller, element, Type.getType(expected.getDescriptor().substring(1)), depth + 1);
                }
            } else if (value instanceof AnnotationNode nested) {
                require(expected.getDescriptor().equals(nested.desc), "ANNOTATION_VALUE_TYPE", caller);
                annotations(caller, List.of(nested), depth + 1);
            } else if (value instanceof String[] enumeration) {
                // ASM represents an enum value as {descriptor, constant name}, and that constant
                // must be an enum static field of that type.
                require(enumeration.length == 2 && expected.getDescriptor().equals(enumeration[0]),
                        "ANNOTATION_ENUM_TYPE", caller);
                String owner = Type.getType(enumeration[0]).getInternalName();
                hierarchy.accessibleClass(caller, owner);
                LinkageHierarchy.Member field = hierarchy.field(owner, enumeration[1], enumeration[0]);
                require((field.member().access() & (Opcodes.ACC_ENUM | Opcodes.ACC_STATIC))
                        == (Opcodes.ACC_ENUM | Opcodes.ACC_STATIC), "ANNOTATION_ENUM_CONSTANT", owner);
                hierarchy.accessibleMember(caller, field, null, false);
            } else if (value instanceof Type literal) {
                require(expected.equals(Type.getType("Ljava/lang/Class;")), "ANNOTATION_CLASS_LITERAL_TYPE", caller);
                hierarchy.accessibleType(caller, literal);
            } else {
                // Each String or primitive value must match the declared type exactly: an Integer
                // for an int element passes, and an Integer for a long element fails.
                boolean valid = (value instanceof String && expected.equals(Type.getType("Ljava/lang/String;")))
                        || (value instanceof Boolean && expected.equals(Type.BOOLEAN_TYPE))
                        || (value instanceof Byte && expected.equals(Type.BYTE_TYPE))
                        || (value instanceof Character && expected.equals(Type.CHAR_TYPE))
                        || (value instanceof Short && expected.equals(Type.SHORT_TYPE))
                        || (value instanceof Integer && expected.equals(Type.INT_TYPE))
                        || (value instanceof Long && expected.equals(Type.LONG_TYPE))
                        || (value instanceof Float && expected.equals(Type.FLOAT_TYPE))
                        || (value instanceof Double && expected.equals(Type.DOUBLE_TYPE));
                require(valid, "ANNOTATION_VALUE_TYPE", caller);
            }
        }

        /**
         * Generic signatures are parsed and every class they name is checked for access. Field and
         * local signatures are type signatures read with acceptType; class and method signatures
         * use accept.
         */
        private void signature(String caller, String signature, boolean typeSignature) {
            if (signature == null) return;
            require(signature.length() <= 16384, "LINKAGE_LIMIT", "Signature length");
            SignatureVisitor visitor = new SignatureReferences(caller);
            if (typeSignature) {
                new SignatureReader(signature).acceptType(visitor);
            } else {
                new SignatureReader(signature).accept(visitor);
            }
        }

        private void parameterAnnotations(String caller, List<AnnotationNode>[] parameters) {
            if (parameters == null) return;
            for (List<AnnotationNode> parameter : parameters) annotations(caller, parameter, 0);
        }

        /**
         * In expanded frames, class types appear as String internal names. Other entries,
         * primitive tags and labels for uninitialized values, name no class.
         */
        private void frameTypes(String caller, List<Object> values) {
            if (values == null) return;
            for (Object value : values) if (value instanceof String name) hierarchy.accessibleClass(caller, name);
        }

        /**
         * Signature visitor that checks access to every class and inner-class type it meets.
         */
        private final class SignatureReferences extends SignatureVisitor {
            private final String caller;
            /**
             * The class name built so far, used to name inner class types.
             */
            private String current;

            SignatureReferences(String caller) {
                super(Opcodes.ASM9);
                this.caller = caller;
            }

            @Override public void visitClassType(String name) {
                current = name;
                hierarchy.accessibleClass(caller, name);
            }

            /**
             * An inner type is named by appending to its outer type: a/Outer followed by Inner
             * gives a/Outer$Inner.
             */
            @Override public void visitInnerClassType(String name) {
                current = current + "$" + name;
                hierarchy.accessibleClass(caller, current);
            }

            /**
             * A fresh visitor for each nested type keeps every type argument's current name
             * separate from its parent's.
             */
            private SignatureVisitor child() { return new SignatureReferences(caller); }
            @Override public SignatureVisitor visitClassBound() { return child(); }
            @Override public SignatureVisitor visitInterfaceBound() { return child(); }
            @Override public SignatureVisitor visitSuperclass() { return child(); }
            @Override public SignatureVisitor visitInterface() { return child(); }
            @Override public SignatureVisitor visitParameterType() { return child(); }
            @Override public SignatureVisitor visitReturnType() { return child(); }
            @Override public SignatureVisitor visitExceptionType() { return child(); }
            @Override public SignatureVisitor visitArrayType() { return child(); }
            @Override public SignatureVisitor visitTypeArgument(char wildcard) { return child(); }
        }

        /**
         * Returns the stack value just beneath the given number of topmost values, or null when
         * there is no frame or the stack is too short. ASM frames hold one entry per value, so a
         * long or double counts as one.
         */
        private static BasicValue receiver(Frame<org.objectweb.asm.tree.analysis.BasicValue> frame, int arguments) {
            return frame == null || frame.getStackSize() <= arguments ? null
                    : frame.getStack(frame.getStackSize() - arguments - 1);
        }
    }

    /**
     * The exact erased descriptor of LambdaMetafactory.metafactory, the only bootstrap accepted.
     */
    private static final String METAFACTORY =
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;"
                    + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
                    + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
                    + "Ljava/lang/invoke/CallSite;";

    /**
     * Ranks access for override checks: public 3, protected 2, package-private 1, private 0. An
     * override may not rank below the method it replaces, so overriding a protected method with a
     * package-private one (2 down to 1) fails.
     */
    private static int visibility(int access) {
        return (access & Opcodes.ACC_PUBLIC) != 0 ? 3
                : (access & Opcodes.ACC_PROTECTED) != 0 ? 2
                : (access & Opcodes.ACC_PRIVATE) != 0 ? 0 : 1;
    }

    /**
     * Owned classes may not use platform names or the reserved native package prefixes.
     */
    private static boolean forbiddenOwner(String name) {
        return LinkageHierarchy.platform(name) || name.startsWith("net/minecraft/")
                || name.startsWith("net/minecraftforge/") || name.startsWith("cpw/mods/")
                || name.startsWith("com/mojang/");
    }

    /**
     * Treats an absent ASM list (null) the same as an empty one.
     */
    private static boolean empty(List<?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * Throws through LinkageHierarchy.fail with the code and detail when the condition is false.
     */
    private static void require(boolean condition, String code, String detail) {
        if (!condition) LinkageHierarchy.fail(code, detail);
    }
}
