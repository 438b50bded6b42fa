/*
 * Accepts a two-class input, an entry class and a direct subclass of the native Block in either of
 * two package layouts, only when both match one exact bytecode shape: a single boolean property
 * named active, defaulting to false and flipped once on the server when the block is used. inspect
 * checks the subclass member by member. It then copies the entry with its one factory rewritten to
 * build the native Block directly, and hands that single-class copy to PlainBlockContract. The
 * Names instance picked from the subclass's superclass supplies every owner, member name and
 * descriptor the checks compare against.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class BooleanToggleBlockContract {
    /**
     * The two accepted superclass names for the block; which one matches decides the Names layout
     * used for every later comparison.
     */
    private static final String OLD_BLOCK = "net/minecraft/block/Block";
    private static final String TARGET_BLOCK =
            "net/minecraft/world/level/block/Block";

    private BooleanToggleBlockContract() {
    }

    /**
     * Result of a successful inspection: the entry and block internal names, the name of the
     * block's single static property field, and the proof PlainBlockContract produced for the
     * projected entry.
     */
    public record Proof(
            String entry,
            String block,
            String propertyField,
            PlainBlockContract.Proof plainProof) {
        /**
         * Builds a fixed description of the verified shape, where only entry, block, propertyField
         * and plainContent vary per input. The constants mirror checks in this class: updateFlags
         * 3 is the ICONST_3 passed to the setBlock call in interaction, and writes 1 is that
         * single call.
         */
        public Map<String, Object> toTree() {
            // Map.of takes at most ten pairs, and both this map and the interaction map already
            // hold ten, so another key needs Map.ofEntries. Map.of also throws on null values,
            // which the earlier name checks rule out for entry, block and propertyField, and its
            // iteration order is unspecified.
            return Map.of(
                    "schemaVersion", 1,
                    "contract", "boolean-toggle-block-with-item-v1",
                    "entry", entry,
                    "block", block,
                    "propertyField", propertyField,
                    "plainContent", plainProof.toTree(),
                    "state", Map.of(
                            "property", "active",
                            "values", List.of(false, true),
                            "default", false,
                            "stateBuilder", "SINGLE_OWNED_STATIC_NATIVE_PROPERTY"),
                    "interaction", Map.of(
                            "client", "SUCCESS_WITHOUT_WRITE",
                            "server", "CYCLE_CALLBACK_STATE_ONCE",
                            "world", "CALLBACK_ARGUMENT",
                            "position", "CALLBACK_ARGUMENT",
                            "updateFlags", 3,
                            "writes", 1,
                            "serverResult", "CONSUME",
                            "setBlockResult", "IGNORED_NOT_ASSUMED_SUCCESS",
                            "dispatch", "NATIVE_USE_CALLBACK",
                            "additionalEffects", "NONE"),
                    "runtimeValidation", "NOT_RUN",
                    "classesExecuted", false);
        }
    }

    /**
     * Public entry point; a TransformationException raised anywhere in the checks, including
     * inside PlainBlockContract, leaves with the BOOLEAN_TOGGLE_BLOCK_UNSUPPORTED prefix exactly
     * once.
     */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            // Messages from require already carry the prefix and are rethrown unchanged; any other
            // refusal is wrapped with the prefix and keeps the original as its cause.
            if (refusal.getMessage()
                    .startsWith("BOOLEAN_TOGGLE_BLOCK_UNSUPPORTED:")) {
                throw refusal;
            }
            throw new TransformationException(
                    "BOOLEAN_TOGGLE_BLOCK_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    /**
     * Runs the checks in order: input size and identity, role split, subclass shape, then the
     * projected entry through PlainBlockContract.
     */
    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        OperationControl.checkpoint();
        // Exactly two classes; a single class or a third class of any kind is refused before
        // anything else is read.
        require(nodes != null && nodes.size() == 2, "Exactly one entry and one owned native Block subclass");
        for (Map.Entry<String, ClassNode> pair : nodes.entrySet()) {
            ClassNode n = pair.getValue();
            // Keys must equal the internal class names, so the later lookups by proof.entry() and
            // proof.block() in plainProjection find these same nodes; classes
            // LegacyReferenceScanner marks as protected definitions are never accepted.
            require(n != null && n.name != null && n.name.equals(pair.getKey())
                            && !LegacyReferenceScanner.isProtectedDefinition(n.name),
                    "Owned class identity");
        }
        // Roles are assigned by direct superclass. A class cannot have both superclasses, so one
        // match in each list, with two classes in total, means entry and block are distinct; an
        // entry extending another class, or a block subclassing Block indirectly, fails the check
        // below.
        List<ClassNode> entries = nodes.values().stream()
                .filter(n -> "java/lang/Object".equals(n.superName)).toList();
        List<ClassNode> blocks = nodes.values().stream()
                .filter(n -> OLD_BLOCK.equals(n.superName) || TARGET_BLOCK.equals(n.superName)).toList();
        require(entries.size() == 1 && blocks.size() == 1, "One Object entry and one direct native Block subclass");
        ClassNode entry = entries.get(0), block = blocks.get(0);
        // A superclass equal to TARGET_BLOCK selects the newer names, otherwise the older ones;
        // every descriptor built below follows from this choice.
        Names api = new Names(TARGET_BLOCK.equals(block.superName));
        checkSubclass(block, api);
        // PlainBlockContract only ever sees this rewritten copy of the entry, never the block
        // subclass.
        ClassNode projected = projectedEntry(entry, block, api);
        PlainBlockContract.Proof plainProof =
                PlainBlockContract.inspect(Map.of(projected.name, projected));
        // checkSubclass has already required exactly one field, so index 0 is the active property
        // field.
        return new Proof(entry.name, block.name, block.fields.get(0).name, plainProof);
    }

    /**
     * Re-runs the full inspect, so callers get the same refusals, then rebuilds the projection;
     * the map holds one class under the entry's own name, which the copy keeps.
     */
    public static Map<String, ClassNode> plainProjection(Map<String, ClassNode> nodes) {
        Proof proof = inspect(nodes);
        ClassNode block = nodes.get(proof.block());
        ClassNode projection = projectedEntry(nodes.get(proof.entry()), block,
                new Names(TARGET_BLOCK.equals(block.superName)));
        return Map.of(projection.name, projection);
    }

    public static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        // Validation and content planning are delegated to PlainBlockContract on the single
        // projected class.
        return PlainBlockContract.validate(plainProjection(nodes), modId, version);
    }

    /**
     * Copies the entry with its sole no-argument factory returning the native Block changed to
     * build a plain native Block instead of the subclass; the input entry is left unchanged.
     */
    private static ClassNode projectedEntry(ClassNode entry, ClassNode block, Names api) {
        require(entry.methods != null, "Entry methods");
        // Matches by descriptor alone, e.g. ()Lnet/minecraft/world/level/block/Block; in the newer
        // layout; the method name is not checked.
        List<MethodNode> factories = entry.methods.stream()
                .filter(m -> m != null && ("()L" + api.block + ";").equals(m.desc)).toList();
        require(factories.size() == 1, "One native-returning Block factory");
        List<AbstractInsnNode> originalCode = ClientConfigContract.code(factories.get(0));
        // The expected length depends on the layout, twelve instructions for the newer and nine
        // for the older; only the first and second-to-last are compared here, and the whole method
        // reaches PlainBlockContract through the copy.
        require(originalCode.size() == (api.target ? 12 : 9), "Exact registration factory shape");
        // The factory must start by allocating the subclass and, just before its final
        // instruction, call the subclass constructor taking the properties type; with twelve
        // instructions that call sits at index 10.
        ClientConfigContract.same(originalCode.get(0), ClientConfigContract.type(Opcodes.NEW, block.name));
        ClientConfigContract.same(originalCode.get(originalCode.size() - 2),
                ClientConfigContract.m(Opcodes.INVOKESPECIAL, block.name, "<init>",
                        "(L" + api.properties + ";)V"));
        ClassNode copy = new ClassNode();
        // ClassNode.accept replays the entry into the fresh node, so edits to the copy's
        // instruction nodes do not touch the input.
        entry.accept(copy);
        // accept visits methods in list order, so the factory's index in the original locates the
        // same method in the copy.
        MethodNode factory =
                copy.methods.get(entry.methods.indexOf(factories.get(0)));
        // The casts rely on the positions verified on the original: index 0 is the NEW and size
        // minus two is the INVOKESPECIAL. Retargeting only the type and the owner keeps the
        // constructor descriptor, which already takes the native properties type.
        List<AbstractInsnNode> instructions = ClientConfigContract.code(factory);
        ((TypeInsnNode) instructions.get(0)).desc = api.block;
        ((MethodInsnNode) instructions.get(instructions.size() - 2)).owner = api.block;
        return copy;
    }

    /**
     * Checks the block subclass down to each instruction, so anything beyond the one property, its
     * default, its builder registration and the use callback is refused.
     */
    private static void checkSubclass(ClassNode block, Names api) {
        // Four methods means exactly the static initializer, constructor, builder hook and use
        // callback matched below.
        require(block.version == Opcodes.V1_8 && block.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                        && ClientConfigContract.empty(block.interfaces)
                        && block.fields != null && block.fields.size() == 1
                        && block.methods != null && block.methods.size() == 4,
                "Final Java-8 subclass with one field and exactly four methods");
        require(block.signature == null && block.outerClass == null
                        && block.outerMethod == null && block.outerMethodDesc == null
                        && block.nestHostClass == null
                        && ClientConfigContract.empty(block.nestMembers)
                        && ClientConfigContract.empty(block.permittedSubclasses)
                        && ClientConfigContract.empty(block.recordComponents)
                        && block.module == null
                        && ClientConfigContract.empty(block.attrs)
                        && ClientConfigContract.empty(block.visibleAnnotations)
                        && ClientConfigContract.empty(block.invisibleAnnotations)
                        && ClientConfigContract.empty(block.visibleTypeAnnotations)
                        && ClientConfigContract.empty(block.invisibleTypeAnnotations),
                "No additional subclass metadata contracts");
        FieldNode active = block.fields.get(0);
        // A constant value is refused because the property must come from the static initializer.
        require(active != null && active.name != null && !active.name.isBlank()
                        && active.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)
                        && ("L" + api.booleanProperty + ";").equals(active.desc)
                        && active.signature == null && active.value == null
                        && ClientConfigContract.empty(active.visibleAnnotations)
                        && ClientConfigContract.empty(active.invisibleAnnotations)
                        && ClientConfigContract.empty(active.visibleTypeAnnotations)
                        && ClientConfigContract.empty(active.invisibleTypeAnnotations)
                        && ClientConfigContract.empty(active.attrs),
                "Only final native boolean-property identity");
        // The builder hook may carry one generic signature, the builder parameterised by the
        // native block and state types, e.g.
        // (Lnet/minecraft/state/StateContainer$Builder<Lnet/minecraft/block/Block;Lnet/minecraft/block/BlockState;>;)V
        // in the older layout.
        String builderDescriptor = "(L" + api.builder + ";)V";
        String builderSignature = "(L" + api.builder + "<L" + api.block + ";L"
                + api.state + ";>;)V";
        // Name plus descriptor keys reject duplicate methods, and with the four-method count this
        // leaves room for exactly the four methods looked up below.
        HashSet<String> signatures = new HashSet<>();
        for (MethodNode method : block.methods) {
            OperationControl.checkpoint();
            // Each method is capped at 128 instructions before its instructions are walked.
            require(method != null && signatures.add(method.name + method.desc)
                            && method.instructions != null
                            && method.instructions.size() <= 128,
                    "Bounded unique subclass methods");
            // Only the builder hook may have a signature, and only the exact one built above;
            // every other method must have none.
            require(method.signature == null
                            || method.name.equals(api.create)
                            && method.desc.equals(builderDescriptor)
                            && method.signature.equals(builderSignature),
                    "Only exact native builder generic signature");
            require(ClientConfigContract.empty(method.tryCatchBlocks)
                            && ClientConfigContract.empty(method.exceptions)
                            && ClientConfigContract.empty(method.visibleAnnotations)
                            && ClientConfigContract.empty(method.invisibleAnnotations)
                            && ClientConfigContract.empty(method.visibleTypeAnnotations)
                            && ClientConfigContract.empty(method.invisibleTypeAnnotations)
                            && ClientConfigContract.empty(method.visibleLocalVariableAnnotations)
                            && ClientConfigContract.empty(method.invisibleLocalVariableAnnotations)
                            && method.visibleParameterAnnotations == null
                            && method.invisibleParameterAnnotations == null
                            && method.annotationDefault == null
                            && ClientConfigContract.empty(method.attrs)
                            && ClientConfigContract.empty(method.parameters),
                    "No exception, annotation or additional method contracts");
            // Type annotations on individual instructions are refused as well, across all four
            // methods.
            for (AbstractInsnNode instruction : method.instructions) {
                require(ClientConfigContract.empty(instruction.visibleTypeAnnotations)
                                && ClientConfigContract.empty(instruction.invisibleTypeAnnotations),
                        "No instruction annotation contracts");
            }
        }
        // Inner-class entries are checked before method bodies; only the two native nested types
        // may appear.
        innerMetadata(block, api);
        MethodNode clinit = ClientConfigContract.method(block, "<clinit>", "()V", Opcodes.ACC_STATIC);
        List<AbstractInsnNode> initCode = ClientConfigContract.code(clinit);
        // A separate check on the literal gives a specific refusal when the property name differs,
        // e.g. "powered" instead of "active", before the whole initializer is compared.
        require(!initCode.isEmpty() && initCode.get(0) instanceof LdcInsnNode value
                        && "active".equals(value.cst),
                "Only the exact active property literal");
        // The initializer must be exactly: load "active", call api.propertyCreate on the boolean
        // property type, store into the field, return. None of the other three methods writes the
        // field, so this is its only assignment.
        ClientConfigContract.exact(clinit, ClientConfigContract.ldc("active"),
                ClientConfigContract.m(Opcodes.INVOKESTATIC, api.booleanProperty, api.propertyCreate,
                        "(Ljava/lang/String;)L" + api.booleanProperty + ";"),
                ClientConfigContract.f(Opcodes.PUTSTATIC, block.name, active.name, active.desc),
                ClientConfigContract.op(Opcodes.RETURN));
        // The constructor must pass its properties argument to the native constructor, then read
        // the api.definition field, call api.any, set the active property to Boolean.FALSE via
        // api.set and pass the result to api.register; this is where default false in the proof
        // comes from.
        ClientConfigContract.exact(ClientConfigContract.method(block, "<init>",
                        "(L" + api.properties + ";)V", Opcodes.ACC_PUBLIC),
                ClientConfigContract.v(Opcodes.ALOAD, 0), ClientConfigContract.v(Opcodes.ALOAD, 1),
                ClientConfigContract.m(Opcodes.INVOKESPECIAL, api.block, "<init>", "(L" + api.properties + ";)V"),
                ClientConfigContract.v(Opcodes.ALOAD, 0), ClientConfigContract.v(Opcodes.ALOAD, 0),
                ClientConfigContract.f(Opcodes.GETFIELD, block.name, api.definition, "L" + api.container + ";"),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, api.container, api.any, "()L" + api.holder + ";"),
                ClientConfigContract.type(Opcodes.CHECKCAST, api.state),
                ClientConfigContract.f(Opcodes.GETSTATIC, block.name, active.name, active.desc),
                ClientConfigContract.f(Opcodes.GETSTATIC, "java/lang/Boolean", "FALSE", "Ljava/lang/Boolean;"),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, api.state, api.set,
                        "(L" + api.property + ";Ljava/lang/Comparable;)Ljava/lang/Object;"),
                ClientConfigContract.type(Opcodes.CHECKCAST, api.state),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, block.name, api.register, "(L" + api.state + ";)V"),
                ClientConfigContract.op(Opcodes.RETURN));
        // The protected builder hook must add exactly one property, the active field, through a
        // one-element array, and discard the returned builder.
        ClientConfigContract.exact(ClientConfigContract.method(block, api.create,
                        builderDescriptor, Opcodes.ACC_PROTECTED),
                ClientConfigContract.v(Opcodes.ALOAD, 1), ClientConfigContract.op(Opcodes.ICONST_1),
                ClientConfigContract.type(Opcodes.ANEWARRAY, api.property), ClientConfigContract.op(Opcodes.DUP),
                ClientConfigContract.op(Opcodes.ICONST_0),
                ClientConfigContract.f(Opcodes.GETSTATIC, block.name, active.name, active.desc),
                ClientConfigContract.op(Opcodes.AASTORE),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, api.builder, api.add,
                        "([L" + api.property + ";)L" + api.builder + ";"),
                ClientConfigContract.op(Opcodes.POP), ClientConfigContract.op(Opcodes.RETURN));
        // The use callback is checked last, after every other member is known to match.
        interaction(block, active, api);
    }

    /**
     * Verifies the use callback: a client-side early return and one server-side state write.
     */
    private static void interaction(ClassNode block, FieldNode active, Names api) {
        // With this at local 0, the parameters occupy locals 1 to 6: state, world, position,
        // player, hand, hit; only locals 1, 2 and 3 are read.
        String descriptor = "(L" + api.state + ";L" + api.world + ";L" + api.position
                + ";L" + api.player + ";L" + api.hand + ";L" + api.hit + ";)L"
                + api.result + ";";
        MethodNode use = ClientConfigContract.method(block, api.use, descriptor, Opcodes.ACC_PUBLIC);
        List<AbstractInsnNode> instructions = ClientConfigContract.code(use);
        // Sixteen equals the length of the expected sequence below, so the positional comparison
        // covers every instruction the list holds.
        require(instructions.size() == 16,
                "Only the native logical-side guard and one server-local write");
        // Index 2 is the client-side branch, checked separately below.
        String[] expected = {
                ClientConfigContract.v(Opcodes.ALOAD, 2),
                ClientConfigContract.f(Opcodes.GETFIELD, api.world, api.clientSide, "Z"),
                null,
                ClientConfigContract.f(Opcodes.GETSTATIC, api.result, "SUCCESS", "L" + api.result + ";"),
                ClientConfigContract.op(Opcodes.ARETURN),
                ClientConfigContract.v(Opcodes.ALOAD, 2), ClientConfigContract.v(Opcodes.ALOAD, 3),
                ClientConfigContract.v(Opcodes.ALOAD, 1),
                ClientConfigContract.f(Opcodes.GETSTATIC, block.name, active.name, active.desc),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, api.state, api.cycle,
                        "(L" + api.property + ";)Ljava/lang/Object;"),
                ClientConfigContract.type(Opcodes.CHECKCAST, api.state),
                ClientConfigContract.op(Opcodes.ICONST_3),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, api.world, api.setBlock,
                        "(L" + api.position + ";L" + api.state + ";I)Z"),
                ClientConfigContract.op(Opcodes.POP),
                ClientConfigContract.f(Opcodes.GETSTATIC, api.result, "CONSUME", "L" + api.result + ";"),
                ClientConfigContract.op(Opcodes.ARETURN)
        };
        // Indices 0 to 4 are the client path returning SUCCESS without touching the world. Indices
        // 5 to 15 call setBlock on the world with the position, the state cycled on the active
        // field and flags 3, pop its boolean, then return CONSUME; null entries are skipped.
        for (int index = 0; index < expected.length; index++) {
            if (expected[index] != null) {
                ClientConfigContract.same(instructions.get(index), expected[index]);
            }
        }
        // The jump is taken only when isClientSide is false.
        require(instructions.get(2) instanceof JumpInsnNode branch
                        && branch.getOpcode() == Opcodes.IFEQ,
                "False isClientSide must select the only server branch");
        // The pattern check just above proved index 2 is a JumpInsnNode.
        JumpInsnNode jump = (JumpInsnNode) instructions.get(2);
        // The label must sit in this method's own instruction list.
        require(jump.label != null && use.instructions.indexOf(jump.label) >= 0,
                "Branch target must belong to the same method");
        AbstractInsnNode target = jump.label;
        // Labels, line numbers and frames report opcode -1, so the walk skips them to the first
        // real instruction the branch lands on.
        while (target != null && target.getOpcode() < 0) {
            target = target.getNext();
        }
        // Identity with index 5 means the server branch starts at the ALOAD 2 right after the
        // client ARETURN; a target elsewhere, e.g. index 7, would skip part of the write sequence
        // and is refused.
        require(target == instructions.get(5),
                "Client returns before any world write; server starts at callback world");
    }

    /**
     * A null list means the subclass has no inner-class entries, which is accepted.
     */
    private static void innerMetadata(ClassNode block, Names api) {
        if (block.innerClasses == null) {
            return;
        }
        HashSet<String> seen = new HashSet<>();
        for (InnerClassNode inner : block.innerClasses) {
            // Each name may appear once, and only as the properties type or the state-definition
            // builder type.
            require(inner != null && seen.add(inner.name)
                            && Set.of(api.properties, api.builder).contains(inner.name),
                    "Only native properties and state-builder inner metadata");
            // Both allowed names contain '$', so split is never negative here. outerName and
            // innerName must equal the two halves.
            int split = inner.name.lastIndexOf('$');
            // For the older builder, the split at the last '$' gives outerName
            // net/minecraft/state/StateContainer and innerName Builder, and access must be exactly
            // public static.
            require(inner.name.substring(0, split).equals(inner.outerName)
                            && inner.name.substring(split + 1).equals(inner.innerName)
                            && inner.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC),
                    "Exact native inner metadata");
        }
    }

    /**
     * Every refusal in this class goes through here, and the prefix lets inspect tell its own
     * refusals apart from others.
     */
    private static void require(boolean accepted, String reason) {
        if (!accepted) {
            throw new TransformationException("BOOLEAN_TOGGLE_BLOCK_UNSUPPORTED: " + reason);
        }
    }

    /**
     * Internal names and member names for the two layouts, chosen once by the target flag. Each is
     * compared literally against the bytecode, so a wrong string refuses every input of that
     * layout.
     */
    private static final class Names {
        /**
         * Also read by projectedEntry to choose the expected factory length.
         */
        final boolean target;
        final String block, properties, state, container, holder, builder;
        final String booleanProperty, property, definition, create, register;
        final String any, add, set, propertyCreate;
        final String world, position, player, hand, hit, result, use;
        final String clientSide, cycle, setBlock;

        Names(boolean target) {
            this.target = target;
            block = target ? TARGET_BLOCK : OLD_BLOCK;
            properties = target ? "net/minecraft/world/level/block/state/BlockBehaviour$Properties"
                    : "net/minecraft/block/AbstractBlock$Properties";
            state = target ? "net/minecraft/world/level/block/state/BlockState"
                    : "net/minecraft/block/BlockState";
            container = target ? "net/minecraft/world/level/block/state/StateDefinition"
                    : "net/minecraft/state/StateContainer";
            holder = target ? "net/minecraft/world/level/block/state/StateHolder"
                    : "net/minecraft/state/StateHolder";
            // Derived from container, e.g. net/minecraft/state/StateContainer$Builder in the older
            // layout; innerMetadata accepts this name as an inner-class entry.
            builder = container + "$Builder";
            booleanProperty = target
                    ? "net/minecraft/world/level/block/state/properties/BooleanProperty"
                    : "net/minecraft/state/BooleanProperty";
            property = target ? "net/minecraft/world/level/block/state/properties/Property"
                    : "net/minecraft/state/Property";
            // The member names from here on come in per-layout pairs and serve only as literal
            // matches against field and method instructions.
            definition = target ? "f_49792_" : "field_176227_L";
            create = target ? "m_7926_" : "func_206840_a";
            register = target ? "m_49959_" : "func_180632_j";
            any = target ? "m_61090_" : "func_177621_b";
            add = target ? "m_61104_" : "func_206894_a";
            set = target ? "m_61124_" : "func_206870_a";
            propertyCreate = target ? "m_61465_" : "func_177716_a";
            world = target ? "net/minecraft/world/level/Level" : "net/minecraft/world/World";
            position = target ? "net/minecraft/core/BlockPos"
                    : "net/minecraft/util/math/BlockPos";
            player = target ? "net/minecraft/world/entity/player/Player"
                    : "net/minecraft/entity/player/PlayerEntity";
            hand = target ? "net/minecraft/world/InteractionHand"
                    : "net/minecraft/util/Hand";
            hit = target ? "net/minecraft/world/phys/BlockHitResult"
                    : "net/minecraft/util/math/BlockRayTraceResult";
            result = target ? "net/minecraft/world/InteractionResult"
                    : "net/minecraft/util/ActionResultType";
            use = target ? "m_6227_" : "func_225533_a_";
            clientSide = target ? "f_46443_" : "field_72995_K";
            cycle = target ? "m_61122_" : "func_235896_a_";
            setBlock = target ? "m_7731_" : "func_180501_a";
        }
    }
}
