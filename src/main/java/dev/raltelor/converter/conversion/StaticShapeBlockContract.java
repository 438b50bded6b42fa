/*
 * Checks that a two-class input holds one entry class extending Object and one final Block
 * subclass whose only state is a private static final shape, built from the bottom-half box
 * literals and returned unchanged by both shape methods. Any deviation throws a
 * TransformationException carrying the STATIC_SHAPE_BLOCK_UNSUPPORTED prefix. Once the subclass
 * passes, the entry's factory is copied with its allocation and constructor call retargeted from
 * the subclass to the native Block. That projection goes to PlainBlockContract, so the rest of the
 * proof reuses the plain-block rules. Names picks old-era or target-era identifiers from the
 * subclass's direct superclass, and every later descriptor check uses that one family.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Proves one plain block plus a single private static VoxelShape with literal 0,0,0,16,8,16 and identical outline/collision return. */
public final class StaticShapeBlockContract {
    private static final String OLD_BLOCK = "net/minecraft/block/Block";
    private static final String TARGET_BLOCK = "net/minecraft/world/level/block/Block";

    private StaticShapeBlockContract() {
    }

    /**
     * Only entry, block, shapeField and the plain proof vary; every other value in the tree is
     * fixed, because checkSubclass accepts only one literal shape.
     */
    public record Proof(String entry, String block, String shapeField, PlainBlockContract.Proof plainProof) {
        public Map<String, Object> toTree() {
            // The shape facts are restated constants rather than values read back from bytecode,
            // which is valid only while checkSubclass keeps rejecting any other coordinates or
            // methods.
            return Map.of("schemaVersion", 1, "contract", "static-bottom-half-shape-with-item-v1", "entry", entry,
                    "block", block, "shapeField", shapeField, "plainContent", plainProof.toTree(),
                    "shape", Map.of("factory", "Block.box", "minimum", List.of(0.0D,0.0D,0.0D), "maximum", List.of(16.0D,8.0D,16.0D),
                    "units", "SIXTEENTHS", "outlineAndCollision", "SAME_STATIC_FINAL_FIELD", "contextUse", "NONE",
                    "dynamicShape", false, "offset", "NONE"), "runtimeValidation", "NOT_RUN", "classesExecuted", false);
        }
    }

    /**
     * Gives every refusal the prefix exactly once: messages that already carry it are rethrown as
     * they are, and any other TransformationException, such as one from PlainBlockContract, is
     * wrapped with the prefix prepended.
     */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            if (refusal.getMessage().startsWith("STATIC_SHAPE_BLOCK_UNSUPPORTED:")) {
                throw refusal;
            }
            throw new TransformationException("STATIC_SHAPE_BLOCK_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        OperationControl.checkpoint();
        // The map must have exactly two entries, so a third helper class or a lone class is
        // refused before any classification.
        require(nodes != null && nodes.size() == 2, "Exactly one entry and one owned native Block subclass");
        for (Map.Entry<String, ClassNode> pair : nodes.entrySet()) {
            ClassNode node = pair.getValue();
            // Each key must equal its class's internal name, so later lookups by name in
            // plainProjection find the same node.
            require(node != null && node.name != null && node.name.equals(pair.getKey())
                    && !LegacyReferenceScanner.isProtectedDefinition(node.name), "Owned class identity");
        }
        // Classification is by direct superclass only; if both classes extend Object, entries has
        // size 2 and blocks size 0, and the check below refuses.
        List<ClassNode> entries = nodes.values().stream().filter(node -> "java/lang/Object".equals(node.superName)).toList();
        List<ClassNode> blocks = nodes.values().stream().filter(node -> OLD_BLOCK.equals(node.superName)
                || TARGET_BLOCK.equals(node.superName)).toList();
        require(entries.size() == 1 && blocks.size() == 1, "One Object entry and one direct native Block subclass");
        ClassNode entry = entries.get(0);
        ClassNode block = blocks.get(0);
        // True selects the target-era names when the subclass extends the new Block path;
        // otherwise the old-era names apply.
        Names api = new Names(TARGET_BLOCK.equals(block.superName));
        checkSubclass(block, api);
        // The projection is built only after checkSubclass, so the constructor descriptor the
        // factory calls is already known to be the native Properties one.
        ClassNode projected = projectedEntry(entry, block, api);
        PlainBlockContract.Proof plainProof = PlainBlockContract.inspect(Map.of(projected.name, projected));
        // get(0) cannot fail here because checkSubclass required exactly one field.
        return new Proof(entry.name, block.name, block.fields.get(0).name, plainProof);
    }

    /**
     * Runs the full inspection again and rebuilds the projection from the same nodes, so callers
     * get a single-class map that PlainBlockContract can judge on its own.
     */
    public static Map<String, ClassNode> plainProjection(Map<String, ClassNode> nodes) {
        Proof proof = inspect(nodes);
        ClassNode block = nodes.get(proof.block());
        ClassNode projection = projectedEntry(nodes.get(proof.entry()), block, new Names(TARGET_BLOCK.equals(block.superName)));
        return Map.of(projection.name, projection);
    }

    public static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        return PlainBlockContract.validate(plainProjection(nodes), modId, version);
    }

    /**
     * Returns a copy of the entry in which the one no-argument method returning native Block
     * allocates and constructs the native Block instead of the subclass; the input node is left
     * unchanged.
     */
    private static ClassNode projectedEntry(ClassNode entry, ClassNode block, Names api) {
        require(entry.methods != null, "Entry methods");
        List<MethodNode> factories = entry.methods.stream().filter(m -> m != null
                && ("()L" + api.block + ";").equals(m.desc)).toList();
        require(factories.size() == 1, "One native-returning Block factory");
        List<org.objectweb.asm.tree.AbstractInsnNode> originalCode = ClientConfigContract.code(factories.get(0));
        // The expected instruction count differs between the two name families, and any other
        // length is refused before indexing into the list.
        require(originalCode.size() == (api.target ? 12 : 9), "Exact registration factory shape");
        // The first instruction must allocate the subclass, and the second-to-last must call its
        // Properties constructor; these are exactly the two instructions rewritten below.
        ClientConfigContract.same(originalCode.get(0), ClientConfigContract.type(Opcodes.NEW, block.name));
        ClientConfigContract.same(originalCode.get(originalCode.size() - 2),
                ClientConfigContract.m(Opcodes.INVOKESPECIAL, block.name, "<init>", "(L" + api.properties + ";)V"));
        // Copying through accept leaves the caller's node untouched, and methods are visited in
        // list order, so the factory's index in the original picks the same method in the copy.
        ClassNode copy = new ClassNode();
        entry.accept(copy);
        MethodNode factory = copy.methods.get(entry.methods.indexOf(factories.get(0)));
        // The casts hold because the same two positions were just matched as a type instruction
        // and a method call; only their type and owner change, and the Properties descriptor stays
        // valid for the native constructor.
        List<org.objectweb.asm.tree.AbstractInsnNode> instructions = ClientConfigContract.code(factory);
        ((TypeInsnNode) instructions.get(0)).desc = api.block;
        ((MethodInsnNode) instructions.get(instructions.size() - 2)).owner = api.block;
        return copy;
    }

    private static void checkSubclass(final ClassNode block, final Names api) {
        // The four methods are the constructor, the static initializer and the two shape methods,
        // each looked up and matched exactly below, so no fifth behaviour can hide in the class.
        require(block.version == Opcodes.V1_8 && block.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                && ClientConfigContract.empty(block.interfaces) && block.fields != null && block.fields.size() == 1
                && block.methods != null && block.methods.size() == 4, "Final Java-8 subclass with one field and four methods");
        require(block.signature == null && block.outerClass == null && block.outerMethod == null
                && block.outerMethodDesc == null && block.nestHostClass == null
                && ClientConfigContract.empty(block.nestMembers) && ClientConfigContract.empty(block.permittedSubclasses)
                && ClientConfigContract.empty(block.recordComponents) && block.module == null
                && ClientConfigContract.empty(block.attrs) && ClientConfigContract.empty(block.visibleAnnotations)
                && ClientConfigContract.empty(block.invisibleAnnotations)
                && ClientConfigContract.empty(block.visibleTypeAnnotations)
                && ClientConfigContract.empty(block.invisibleTypeAnnotations), "No additional subclass metadata contracts");
        FieldNode shape = block.fields.get(0);
        // The field must be private static final, of the native VoxelShape type, and carry no
        // constant value, so its only assignment is the one in the static initializer checked
        // below.
        require(shape != null && shape.name != null && !shape.name.isBlank() && shape.access
                == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL) && ("L" + api.shape + ";").equals(shape.desc)
                && shape.signature == null && shape.value == null && ClientConfigContract.empty(shape.visibleAnnotations)
                && ClientConfigContract.empty(shape.invisibleAnnotations) && ClientConfigContract.empty(shape.visibleTypeAnnotations)
                && ClientConfigContract.empty(shape.invisibleTypeAnnotations) && ClientConfigContract.empty(shape.attrs),
                "Only one private static final native shape");
        // Name plus descriptor must be unique, so each lookup by name and descriptor below finds
        // one method; the 128-instruction cap bounds the per-method scan.
        java.util.HashSet<String> signatures = new java.util.HashSet<>();
        for (MethodNode method : block.methods) {
            OperationControl.checkpoint();
            require(method != null && signatures.add(method.name + method.desc) && method.instructions != null
                    && method.instructions.size() <= 128, "Bounded unique subclass methods");
            require(method.signature == null && ClientConfigContract.empty(method.tryCatchBlocks)
                    && ClientConfigContract.empty(method.exceptions) && ClientConfigContract.empty(method.visibleAnnotations)
                    && ClientConfigContract.empty(method.invisibleAnnotations) && ClientConfigContract.empty(method.visibleTypeAnnotations)
                    && ClientConfigContract.empty(method.invisibleTypeAnnotations)
                    && ClientConfigContract.empty(method.visibleLocalVariableAnnotations)
                    && ClientConfigContract.empty(method.invisibleLocalVariableAnnotations)
                    && method.visibleParameterAnnotations == null && method.invisibleParameterAnnotations == null
                    && method.annotationDefault == null && ClientConfigContract.empty(method.attrs)
                    && ClientConfigContract.empty(method.parameters), "No handlers, annotations, generic or additional method contracts");
            for (org.objectweb.asm.tree.AbstractInsnNode instruction : method.instructions) {
                require(ClientConfigContract.empty(instruction.visibleTypeAnnotations)
                        && ClientConfigContract.empty(instruction.invisibleTypeAnnotations), "No instruction annotation contracts");
            }
        }
        // Runs before the method checks so that stray inner-class entries are refused even when
        // the code itself matches.
        innerMetadata(block, api);
        // The constructor may only pass its Properties argument straight to the native superclass
        // constructor.
        ClientConfigContract.exact(ClientConfigContract.method(block, "<init>", "(L" + api.properties + ";)V", Opcodes.ACC_PUBLIC),
                ClientConfigContract.v(Opcodes.ALOAD, 0), ClientConfigContract.v(Opcodes.ALOAD, 1),
                ClientConfigContract.m(Opcodes.INVOKESPECIAL, api.block, "<init>", "(L" + api.properties + ";)V"),
                ClientConfigContract.op(Opcodes.RETURN));
        List<org.objectweb.asm.tree.AbstractInsnNode> init = ClientConfigContract.code(ClientConfigContract.method(block, "<clinit>", "()V",
                Opcodes.ACC_STATIC));
        // The nine instructions are six coordinate constants, the box call, the store into the
        // shape field and the return.
        require(init.size() == 9, "Only six literal coordinates and one native static shape construction");
        // Indexes 0 to 5 must load these values in this order: minimum x, y, z, then maximum x, y,
        // z, in sixteenths.
        double[] bounds = {0.0D, 0.0D, 0.0D, 16.0D, 8.0D, 16.0D};
        for (int index = 0; index < bounds.length; index++) {
            exactDouble(init.get(index), bounds[index]);
        }
        ClientConfigContract.same(init.get(6), ClientConfigContract.m(Opcodes.INVOKESTATIC, api.block, api.box, "(DDDDDD)L" + api.shape + ";"));
        ClientConfigContract.same(init.get(7), ClientConfigContract.f(Opcodes.PUTSTATIC, block.name, shape.name, shape.desc));
        ClientConfigContract.same(init.get(8), ClientConfigContract.op(Opcodes.RETURN));
        String descriptor = "(L" + api.state + ";L" + api.reader + ";L" + api.position + ";L" + api.context + ";)L" + api.shape + ";";
        // Both shape methods must only load the same static field and return it, so outline and
        // collision always yield the same object whatever the state, reader, position or context.
        for (String name : List.of(api.outline, api.collision)) {
            ClientConfigContract.exact(ClientConfigContract.method(block, name, descriptor, Opcodes.ACC_PUBLIC),
                    ClientConfigContract.f(Opcodes.GETSTATIC, block.name, shape.name, shape.desc), ClientConfigContract.op(Opcodes.ARETURN));
        }
    }

    /**
     * Accepts a coordinate loaded by DCONST_0, DCONST_1 or an LDC of a Double; compares bit
     * patterns, so an LDC of -0.0 is refused at a 0.0 slot although == would accept it.
     */
    private static void exactDouble(org.objectweb.asm.tree.AbstractInsnNode node, double expected) {
        double value;
        if (node.getOpcode() == Opcodes.DCONST_0) {
            value = 0.0D;
        } else if (node.getOpcode() == Opcodes.DCONST_1) {
            value = 1.0D;
        } else if (node instanceof LdcInsnNode ldc && ldc.cst instanceof Double number) {
            value = number;
        } else {
            throw new TransformationException("STATIC_SHAPE_BLOCK_UNSUPPORTED: Exact native double literal required");
        }
        require(Double.doubleToLongBits(value) == Double.doubleToLongBits(expected),
                "Only positive-zero ordered bottom-half literal coordinates; no generic geometry");
    }

    /**
     * A null list means no inner-class entries, which is accepted.
     */
    private static void innerMetadata(ClassNode block, Names api) {
        if (block.innerClasses == null) {
            return;
        }
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (InnerClassNode inner : block.innerClasses) {
            // Only the native Properties class may appear, and only once, since seen.add fails on
            // a repeated name.
            require(inner != null && seen.add(inner.name) && api.properties.equals(inner.name),
                    "Only native Properties inner metadata");
            // The '$' always exists because the name equals api.properties; for the target family
            // the outer name must equal the text before it, ending in BlockBehaviour.
            int split = inner.name.lastIndexOf('$');
            require(inner.name.substring(0, split).equals(inner.outerName) && "Properties".equals(inner.innerName)
                    && inner.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC), "Exact Properties inner metadata");
        }
    }

    /**
     * Every refusal here throws at once, so checks run in order and the first failing reason is
     * the one reported.
     */
    private static void require(boolean accepted, String reason) {
        if (!accepted) {
            throw new TransformationException("STATIC_SHAPE_BLOCK_UNSUPPORTED: " + reason);
        }
    }

    /**
     * Holds one era's internal names and member names, chosen together so that descriptors built
     * from them never mix families.
     */
    private static final class Names {
        final boolean target;
        final String block, properties, shape, state, reader, position, context, box, outline, collision;
        Names(boolean target) {
            this.target = target;
            block = target ? TARGET_BLOCK : OLD_BLOCK;
            properties = target ? "net/minecraft/world/level/block/state/BlockBehaviour$Properties"
                    : "net/minecraft/block/AbstractBlock$Properties";
            shape = target ? "net/minecraft/world/phys/shapes/VoxelShape" : "net/minecraft/util/math/shapes/VoxelShape";
            state = target ? "net/minecraft/world/level/block/state/BlockState" : "net/minecraft/block/BlockState";
            reader = target ? "net/minecraft/world/level/BlockGetter" : "net/minecraft/world/IBlockReader";
            position = target ? "net/minecraft/core/BlockPos" : "net/minecraft/util/math/BlockPos";
            context = target ? "net/minecraft/world/phys/shapes/CollisionContext" : "net/minecraft/util/math/shapes/ISelectionContext";
            box = target ? "m_49796_" : "func_208617_a";
            outline = target ? "m_5940_" : "func_220053_a";
            collision = target ? "m_5939_" : "func_220071_b";
        }
    }
}
