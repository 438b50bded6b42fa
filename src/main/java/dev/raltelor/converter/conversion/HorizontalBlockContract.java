/*
 * Checks that a two-class input is exactly one entry class plus one owned, final, direct Block
 * subclass with a single static direction-property field and a fixed instruction shape in each of
 * its four or six methods, then reduces it to the plain block contract. inspect wraps
 * inspectClosed so every refusal carries the HORIZONTAL_BLOCK_UNSUPPORTED prefix. inspectClosed
 * picks the legacy or target name set from the subclass's superclass, runs checkSubclass, and
 * builds a copy of the entry whose Block factory allocates the native Block instead of the
 * subclass. That single-class projection is what PlainBlockContract inspects and validates, so
 * plainProjection and validate re-run inspect before reusing it.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.empty;
import static dev.raltelor.converter.conversion.ClientConfigContract.exact;
import static dev.raltelor.converter.conversion.ClientConfigContract.f;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.method;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.same;
import static dev.raltelor.converter.conversion.ClientConfigContract.type;
import static dev.raltelor.converter.conversion.ClientConfigContract.v;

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
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Plain two-class corpus: one entry and one owned {@code Block} subclass with one final native direction-property field and four methods, or six with rotate/mirror; adjacent metadata is closed. */
public final class HorizontalBlockContract {
    /**
     * Superclass names used to tell the Block subclass apart from the entry; they match the two
     * values Names.block can take.
     */
    private static final String OLD_BLOCK = "net/minecraft/block/Block";
    private static final String TARGET_BLOCK = "net/minecraft/world/level/block/Block";

    /** Immutable proof reused to build and validate the plain entry/block projection. */
    public record Proof(
            String entry,
            String block,
            String propertyField,
            PlainBlockContract.Proof plainProof,
            boolean orientationTransforms) {

        /** Constructs a proof for the four-method corpus without orientation transforms. */
        public Proof(String entry, String block, String propertyField, PlainBlockContract.Proof plainProof) {
            // Four-method form: orientationTransforms is false, so toTree reports the inherited
            // no-op orientation.
            this(entry, block, propertyField, plainProof, false);
        }
        /**
         * Builds a fixed description tree in which only the class and field names, the nested
         * plain proof and the orientation flag vary; the flag picks
         * NATIVE_DIRECTION_ROTATE_AND_MIRROR or INHERITED_NO_OP. Map.of rejects null values, so a
         * null name throws here, and the outer map already uses ten pairs, the most any Map.of
         * overload takes; another key needs Map.ofEntries.
         */
        public Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "contract", "horizontal-block-with-item-v1",
                    "entry", entry, "block", block, "propertyField", propertyField,
                    "plainContent", plainProof.toTree(), "state", Map.of("property", "facing",
                            "values", List.of("north", "east", "south", "west"), "default", "north",
                            "placement", "OPPOSITE_CONTEXT_HORIZONTAL", "stateBuilder",
                            "SINGLE_STATIC_NATIVE_PROPERTY", "additionalEffects", "NONE",
                            "orientationMode", orientationTransforms
                                    ? "NATIVE_DIRECTION_ROTATE_AND_MIRROR" : "INHERITED_NO_OP"),
                    "orientationTransforms", orientationTransforms,
                    "runtimeValidation", "NOT_RUN", "classesExecuted", false);
        }
    }

    /**
     * Not instantiable; all entry points are static.
     */
    private HorizontalBlockContract() {}

    /** Proves the exact horizontal block contract. */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            // Messages that already carry the prefix, as those from require do, are rethrown as
            // they are so the prefix is never doubled; any other TransformationException is
            // wrapped with the prefix and kept as the cause.
            if (refusal.getMessage().startsWith("HORIZONTAL_BLOCK_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("HORIZONTAL_BLOCK_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        OperationControl.checkpoint();
        // Null or any size other than two is refused before any class is read.
        require(nodes != null && nodes.size() == 2,
                "Exactly one entry and one owned native Block subclass");
        for (Map.Entry<String, ClassNode> pair : nodes.entrySet()) {
            ClassNode node = pair.getValue();
            // Each map key must equal the node's internal name, and classes that
            // LegacyReferenceScanner reports as protected definitions are refused.
            require(node != null && node.name != null && node.name.equals(pair.getKey())
                    && !LegacyReferenceScanner.isProtectedDefinition(node.name),
                    "Owned class identity");
        }
        // Classification goes only by direct superclass; with exactly two nodes, both lists having
        // one element means every node was claimed and neither extends something else.
        List<ClassNode> entries = nodes.values().stream()
                .filter(node -> "java/lang/Object".equals(node.superName)).toList();
        List<ClassNode> blocks = nodes.values().stream().filter(node ->
                OLD_BLOCK.equals(node.superName) || TARGET_BLOCK.equals(node.superName)).toList();
        require(entries.size() == 1 && blocks.size() == 1,
                "One Object entry and one direct native Block subclass");
        ClassNode entry = entries.get(0);
        ClassNode block = blocks.get(0);
        // The subclass's superclass alone decides whether the legacy or the target name set is
        // matched for everything that follows.
        boolean target = TARGET_BLOCK.equals(block.superName);
        Names api = new Names(target);
        checkSubclass(block, api);
        ClassNode projected = projectedEntry(entry, block, api);
        // The plain contract sees a one-class map holding only the rewritten entry; the Block
        // subclass itself is never passed on.
        PlainBlockContract.Proof plainProof = PlainBlockContract.inspect(Map.of(projected.name, projected));
        // fields.get(0) cannot fail here because checkSubclass required exactly one field, and a
        // method count of six means both orientation overrides passed their shape check.
        return new Proof(entry.name, block.name, block.fields.get(0).name, plainProof,
                block.methods.size() == 6);
    }

    /** Converts only the registration package's proven Block witness to the plain contract. */
    public static Map<String, ClassNode> plainProjection(Map<String, ClassNode> nodes) {
        // Runs the full inspection first, so the projection is only built from input that passed
        // every check; the projection is rebuilt rather than taken from the proof.
        Proof proof = inspect(nodes);
        ClassNode block = nodes.get(proof.block());
        ClassNode projection = projectedEntry(nodes.get(proof.entry()), block,
                new Names(TARGET_BLOCK.equals(block.superName)));
        // The single key is the copy's name, which accept copies from the entry, so it equals
        // proof.entry().
        return Map.of(projection.name, projection);
    }

    /** Validates the horizontal block through its plain projection. */
    public static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        return PlainBlockContract.validate(plainProjection(nodes), modId, version);
    }

    /** Copies the entry with its Block factory retargeted from the owned subclass to the native Block. */
    private static ClassNode projectedEntry(ClassNode entry, ClassNode block, Names api) {
        require(entry.methods != null, "Entry methods");
        // A factory is any entry method taking no arguments and returning the native Block type of
        // the chosen name set; exactly one may exist.
        List<MethodNode> factories = entry.methods.stream().filter(method -> method != null
                && ("()L" + api.block + ";").equals(method.desc)).toList();
        require(factories.size() == 1, "One native-returning Block factory");
        List<AbstractInsnNode> originalCode = code(factories.get(0));
        // Legacy factories must have nine instructions and target ones twelve, as counted by
        // code(). With nine, index 0 must allocate the owned subclass and index 7, one before the
        // last, must invoke its Properties constructor; with twelve that constructor call sits at
        // index 10.
        require(originalCode.size() == (api.target ? 12 : 9), "Exact registration factory shape");
        same(originalCode.get(0), type(Opcodes.NEW, block.name));
        same(originalCode.get(originalCode.size() - 2),
                m(Opcodes.INVOKESPECIAL, block.name, "<init>", "(L" + api.properties + ";)V"));

        ClassNode copy = new ClassNode();
        // Replaying the entry into a fresh ClassNode gives the copy its own MethodNodes and
        // instruction nodes, so the rewrites below leave the caller's entry unchanged.
        entry.accept(copy);
        // Retarget the factory's allocation and constructor call to the native Block.
        MethodNode factory = copy.methods.get(entry.methods.indexOf(factories.get(0)));
        List<AbstractInsnNode> instructions = code(factory);
        ((TypeInsnNode) instructions.get(0)).desc = api.block;
        ((MethodInsnNode) instructions.get(instructions.size() - 2)).owner = api.block;
        return copy;
    }

    /** Inspects every method, field, specialized state-mutation branch and metadata-free boundary. */
    private static void checkSubclass(ClassNode block, Names api) {
        // The class-file version must equal V1_8 exactly, and the access flags must be exactly
        // public, final and ACC_SUPER.
        require(block.version == Opcodes.V1_8 && block.access == (Opcodes.ACC_SUPER | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL)
                && empty(block.interfaces) && block.fields != null && block.fields.size() == 1
                && block.methods != null && (block.methods.size() == 4 || block.methods.size() == 6),
                "Final Java-8 subclass with one field and exactly four methods or the six-method rotate/mirror branch");
        // Signature, outer, nest, permitted-subclass, record, module, attribute and annotation
        // data must all be absent so the subclass carries nothing beyond what the instruction
        // checks below cover.
        require(block.signature == null && block.outerClass == null && block.outerMethod == null
                && block.outerMethodDesc == null && block.nestHostClass == null && empty(block.nestMembers)
                && empty(block.permittedSubclasses) && empty(block.recordComponents)
                && block.module == null && empty(block.attrs) && empty(block.visibleAnnotations)
                && empty(block.invisibleAnnotations) && empty(block.visibleTypeAnnotations)
                && empty(block.invisibleTypeAnnotations), "No additional subclass metadata contracts");

        FieldNode facing = block.fields.get(0);
        // The field must be public static final, typed with the direction-property class of the
        // chosen name set, and have no constant value, generic signature, annotation or attribute.
        require(facing != null && facing.name != null && !facing.name.isBlank()
                && facing.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)
                && ("L" + api.directionProperty + ";").equals(facing.desc)
                && facing.signature == null && facing.value == null
                && empty(facing.visibleAnnotations) && empty(facing.invisibleAnnotations)
                && empty(facing.visibleTypeAnnotations) && empty(facing.invisibleTypeAnnotations)
                && empty(facing.attrs), "Only final native direction-property identity");
        String builderDescriptor = "(L" + api.builder + ";)V";
        // The only generic signature allowed is on the create override: its builder parameter
        // parameterised with the native Block and state types.
        String builderSignature = "(L" + api.builder + "<L" + api.block + ";L" + api.state + ";>;)V";
        HashSet<String> signatures = new HashSet<>();
        for (MethodNode method : block.methods) {
            OperationControl.checkpoint();
            // A duplicate name plus descriptor makes add return false and is refused; methods with
            // more than 128 instructions are refused.
            require(method != null && signatures.add(method.name + method.desc)
                    && method.instructions != null && method.instructions.size() <= 128, "Bounded unique subclass methods");
            require(method.signature == null || (method.name.equals(api.create)
                    && method.desc.equals(builderDescriptor)
                    && method.signature.equals(builderSignature)),
                    "Only exact native builder generic signature");
            require(empty(method.tryCatchBlocks) && empty(method.exceptions)
                    && empty(method.visibleAnnotations) && empty(method.invisibleAnnotations)
                    && empty(method.visibleTypeAnnotations) && empty(method.invisibleTypeAnnotations)
                    && empty(method.visibleLocalVariableAnnotations)
                    && empty(method.invisibleLocalVariableAnnotations)
                    && method.visibleParameterAnnotations == null && method.invisibleParameterAnnotations == null
                    && method.annotationDefault == null && empty(method.attrs) && empty(method.parameters),
                    "No exception, annotation or additional method contracts");
            // Annotations attached to single instructions are refused as well as method-level
            // ones.
            for (AbstractInsnNode instruction : method.instructions) {
                require(empty(instruction.visibleTypeAnnotations)
                        && empty(instruction.invisibleTypeAnnotations), "No instruction annotation contracts");
            }
        }
        // Inner-class entries are checked after every method passes the metadata checks and before
        // any instruction sequence is matched.
        innerMetadata(block, api);

        // Exact instruction shape of the initializers, state-definition and placement hooks.
        exact(method(block, "<clinit>", "()V", Opcodes.ACC_STATIC),
                f(Opcodes.GETSTATIC, api.blockProperties, api.horizontal, "L" + api.directionProperty + ";"),
                f(Opcodes.PUTSTATIC, block.name, facing.name, facing.desc), op(Opcodes.RETURN));
        // The constructor passes its Properties to the native super constructor, then takes
        // api.any from the definition field, sets the owned property to Direction.NORTH and hands
        // the result to api.register; toTree reports the same north default.
        exact(method(block, "<init>", "(L" + api.properties + ";)V", Opcodes.ACC_PUBLIC),
                v(Opcodes.ALOAD, 0), v(Opcodes.ALOAD, 1), m(Opcodes.INVOKESPECIAL, api.block, "<init>", "(L" + api.properties + ";)V"),
                v(Opcodes.ALOAD, 0), v(Opcodes.ALOAD, 0), f(Opcodes.GETFIELD, block.name, api.definition, "L" + api.container + ";"),
                m(Opcodes.INVOKEVIRTUAL, api.container, api.any, "()L" + api.holder + ";"), type(Opcodes.CHECKCAST, api.state),
                f(Opcodes.GETSTATIC, block.name, facing.name, facing.desc), f(Opcodes.GETSTATIC, api.direction, "NORTH", "L" + api.direction + ";"),
                m(Opcodes.INVOKEVIRTUAL, api.state, api.set, "(L" + api.property + ";Ljava/lang/Comparable;)Ljava/lang/Object;"),
                type(Opcodes.CHECKCAST, api.state), m(Opcodes.INVOKEVIRTUAL, block.name, api.register, "(L" + api.state + ";)V"), op(Opcodes.RETURN));
        // The create override adds a one-element Property array holding only the owned field to
        // the builder and discards the builder it returns.
        exact(method(block, api.create, builderDescriptor, Opcodes.ACC_PROTECTED), v(Opcodes.ALOAD, 1), op(Opcodes.ICONST_1),
                type(Opcodes.ANEWARRAY, api.property), op(Opcodes.DUP), op(Opcodes.ICONST_0), f(Opcodes.GETSTATIC, block.name, facing.name, facing.desc),
                op(Opcodes.AASTORE), m(Opcodes.INVOKEVIRTUAL, api.builder, api.add, "([L" + api.property + ";)L" + api.builder + ";"),
                op(Opcodes.POP), op(Opcodes.RETURN));
        // Placement returns the default state with the property set to the opposite of the
        // context's horizontal direction, which toTree reports as OPPOSITE_CONTEXT_HORIZONTAL.
        exact(method(block, api.placement, "(L" + api.context + ";)L" + api.state + ";", Opcodes.ACC_PUBLIC),
                v(Opcodes.ALOAD, 0), m(Opcodes.INVOKEVIRTUAL, block.name, api.defaultState, "()L" + api.state + ";"),
                f(Opcodes.GETSTATIC, block.name, facing.name, facing.desc), v(Opcodes.ALOAD, 1),
                m(Opcodes.INVOKEVIRTUAL, api.context, api.horizontalDirection, "()L" + api.direction + ";"),
                m(Opcodes.INVOKEVIRTUAL, api.direction, api.opposite, "()L" + api.direction + ";"),
                m(Opcodes.INVOKEVIRTUAL, api.state, api.set, "(L" + api.property + ";Ljava/lang/Comparable;)Ljava/lang/Object;"),
                type(Opcodes.CHECKCAST, api.state), op(Opcodes.ARETURN));
        // The two extra methods are checked only in the six-method form; with four, no rotate or
        // mirror override is accepted because the count check above leaves no room for one.
        if (block.methods.size() == 6) {
            orientationMethod(block, facing, api, api.rotate, api.rotation, api.rotateDirection);
            orientationMethod(block, facing, api, api.mirror, api.mirrorType, api.mirrorDirection);
        }
    }

    /**
     * Matches state.set(facing, transform.directionTransform((Direction) state.get(facing))):
     * local 1 is the incoming state, local 2 the Rotation or Mirror argument, and the result is
     * cast back to the state type before returning.
     */
    private static void orientationMethod(ClassNode block, FieldNode facing, Names api, String override, String transformType, String directionTransform) {
        exact(method(block, override, "(L" + api.state + ";L" + transformType + ";)L" + api.state + ";", Opcodes.ACC_PUBLIC),
                v(Opcodes.ALOAD, 1), f(Opcodes.GETSTATIC, block.name, facing.name, facing.desc), v(Opcodes.ALOAD, 2), v(Opcodes.ALOAD, 1),
                f(Opcodes.GETSTATIC, block.name, facing.name, facing.desc),
                m(Opcodes.INVOKEVIRTUAL, api.state, api.get, "(L" + api.property + ";)Ljava/lang/Comparable;"),
                type(Opcodes.CHECKCAST, api.direction),
                m(Opcodes.INVOKEVIRTUAL, transformType, directionTransform, "(L" + api.direction + ";)L" + api.direction + ";"),
                m(Opcodes.INVOKEVIRTUAL, api.state, api.set, "(L" + api.property + ";Ljava/lang/Comparable;)Ljava/lang/Object;"),
                type(Opcodes.CHECKCAST, api.state), op(Opcodes.ARETURN));
    }

    private static void innerMetadata(ClassNode block, Names api) {
        // A null inner-class list is accepted, and an empty one passes the loop.
        if (block.innerClasses == null) return;
        HashSet<String> seen = new HashSet<>();
        for (InnerClassNode inner : block.innerClasses) {
            // Only the Properties and state-builder nested types of the chosen name set may
            // appear, each at most once; both names contain '$', so split below is never -1.
            require(inner != null && seen.add(inner.name)
                    && Set.of(api.properties, api.builder).contains(inner.name),
                    "Only native properties and state-builder inner metadata");
            // Example: a legacy Properties entry splits at the last '$' into outerName
            // net/minecraft/block/AbstractBlock and innerName Properties, and the access must be
            // exactly public static.
            int split = inner.name.lastIndexOf('$');
            require(inner.name.substring(0, split).equals(inner.outerName)
                    && inner.name.substring(split + 1).equals(inner.innerName)
                    && inner.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC),
                    "Exact native inner metadata");
        }
    }

    /**
     * Every local refusal goes through here, so its message always starts with the prefix that
     * inspect checks for.
     */
    private static void require(boolean accepted, String reason) {
        if (!accepted) throw new TransformationException("HORIZONTAL_BLOCK_UNSUPPORTED: " + reason);
    }

    /** Legacy and target names of the classes and members the contract matches. */
    private static final class Names {
        /**
         * True when the subclass extends the target-layout Block; it also selects the expected
         * factory instruction count of 12 rather than 9.
         */
        final boolean target;
        /**
         * Internal class names used to build descriptors, owners and inner-class checks.
         */
        final String block, properties, state, container, holder, builder, directionProperty, property,
                blockProperties, direction, context;
        /**
         * Member names of fields and methods matched in instructions and override lookups, given
         * exactly as the two name sets spell them.
         */
        final String definition, create, register, defaultState, placement, any, add, set, horizontalDirection,
                opposite, horizontal, get, rotation, mirrorType, rotate, mirror, rotateDirection, mirrorDirection;

        Names(boolean target) {
            this.target = target;
            block = target ? "net/minecraft/world/level/block/Block" : "net/minecraft/block/Block";
            properties = target ? "net/minecraft/world/level/block/state/BlockBehaviour$Properties" : "net/minecraft/block/AbstractBlock$Properties";
            state = target ? "net/minecraft/world/level/block/state/BlockState" : "net/minecraft/block/BlockState";
            container = target ? "net/minecraft/world/level/block/state/StateDefinition" : "net/minecraft/state/StateContainer";
            holder = target ? "net/minecraft/world/level/block/state/StateHolder" : "net/minecraft/state/StateHolder";
            // Derived from container, for example
            // net/minecraft/world/level/block/state/StateDefinition$Builder in the target set, so
            // innerMetadata can split it into that outer class and Builder.
            builder = container + "$Builder";
            directionProperty = target ? "net/minecraft/world/level/block/state/properties/DirectionProperty" : "net/minecraft/state/DirectionProperty";
            property = target ? "net/minecraft/world/level/block/state/properties/Property" : "net/minecraft/state/Property";
            blockProperties = target ? "net/minecraft/world/level/block/state/properties/BlockStateProperties" : "net/minecraft/state/properties/BlockStateProperties";
            direction = target ? "net/minecraft/core/Direction" : "net/minecraft/util/Direction";
            context = target ? "net/minecraft/world/item/context/BlockPlaceContext" : "net/minecraft/item/BlockItemUseContext";
            definition = target ? "f_49792_" : "field_176227_L";
            create = target ? "m_7926_" : "func_206840_a";
            register = target ? "m_49959_" : "func_180632_j";
            defaultState = target ? "m_49966_" : "func_176223_P";
            placement = target ? "m_5573_" : "func_196258_a";
            any = target ? "m_61090_" : "func_177621_b";
            add = target ? "m_61104_" : "func_206894_a";
            set = target ? "m_61124_" : "func_206870_a";
            horizontalDirection = target ? "m_8125_" : "func_195992_f";
            opposite = target ? "m_122424_" : "func_176734_d";
            horizontal = target ? "f_61374_" : "field_208157_J";
            get = target ? "m_61143_" : "func_177229_b";
            rotation = target ? "net/minecraft/world/level/block/Rotation" : "net/minecraft/util/Rotation";
            mirrorType = target ? "net/minecraft/world/level/block/Mirror" : "net/minecraft/util/Mirror";
            rotate = target ? "m_6843_" : "func_185499_a";
            mirror = target ? "m_6943_" : "func_185471_a";
            rotateDirection = target ? "m_55954_" : "func_185831_a";
            mirrorDirection = target ? "m_54848_" : "func_185803_b";
        }
    }

}
