/*
 * Checks that a two-class map, an entrypoint plus one direct Item subclass, has an exact bytecode
 * shape in which the Item constructor only builds native food properties from literal nutrition
 * and saturation values. validate first applies structural limits to both classes, then matches
 * the constructor's 17 real instructions position by position and reads the two literals. It then
 * copies the Item class, removes the nine food-builder instructions and passes the rewritten map
 * to LogicProfileShape.validate. That call's resource plan and the two literals form the Result.
 * Each rejection throws a TransformationException whose message starts with FOOD_PROFILE_SHAPE.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Checks a direct Item subclass whose constructor only builds native food properties. */
final class FoodProfileShape {
    private static final String ITEM = "net/minecraft/world/item/Item";
    private static final String PROPS = ITEM + "$Properties";
    private static final String FOOD = "net/minecraft/world/food/FoodProperties";
    private static final String BUILDER = FOOD + "$Builder";

    private FoodProfileShape() {
        // Static support class; no instance state is allowed.
    }

    static Result validate(Map<String, ClassNode> nodes, String modId, String version) {
        require(nodes != null && nodes.size() == 2,
            "Exactly entrypoint and native-food Item subclass required");
        ClassNode item = null;
        for (Map.Entry<String, ClassNode> pair : nodes.entrySet()) {
            OperationControl.checkpoint();
            ClassNode node = pair.getValue();
            require(node != null && pair.getKey().equals(node.name)
                && node.version == Opcodes.V1_8
                && node.interfaces != null && node.interfaces.isEmpty()
                && (node.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL
            | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT))
                == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL),
            "Only two final public Java 8 classes");
            require(node.methods != null && node.methods.size() <= 2
                && node.fields != null && node.fields.size() <= 3,
                "No extra methods, overrides or helper state");
            // These limits apply to both classes, the entrypoint included.
            for (MethodNode method : node.methods) {
                require(method.instructions != null && method.instructions.size() <= 256,
                    "Bounded closed constructors/initializer only");
                require(method.tryCatchBlocks == null || method.tryCatchBlocks.isEmpty(),
                    "No exception handlers");
                require((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                | Opcodes.ACC_SYNCHRONIZED)) == 0, "No alternative execution contract");
                // Rejecting every jump and switch leaves straight-line code, which is what lets
                // the constructor be checked by fixed instruction positions below.
                for (AbstractInsnNode op : method.instructions) {
                    require(!(op instanceof JumpInsnNode)
                        && !(op instanceof TableSwitchInsnNode)
                        && !(op instanceof LookupSwitchInsnNode),
                        "No constructor or initializer control-flow alternatives");
                }
            }
            // Only an exact superName match counts, so a class extending another Item subclass is
            // not taken as the Item. A second direct match fails at once.
            if (ITEM.equals(node.superName)) {
                require(item == null, "One direct Item only");
                item = node;
            }
        }
        // This is stricter than the per-class limits above: the Item may have no fields and
        // exactly one method.
        require(item != null && item.fields.isEmpty() && item.methods.size() == 1,
            "FOOD_CUSTOM_BEHAVIOR: Item must contain only its constructor, with no "
            + "fields or overrides");
        require((item.visibleAnnotations == null || item.visibleAnnotations.isEmpty())
            && (item.invisibleAnnotations == null
            || item.invisibleAnnotations.isEmpty()), "No Item annotations");
        MethodNode ctor = item.methods.get(0);
        require(ctor.name.equals("<init>") && ctor.desc.equals("()V")
            && (ctor.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC))
            == Opcodes.ACC_PUBLIC, "Public zero-argument constructor only");
        // code() drops labels, line numbers and frames, so indexes count only real instructions.
        // Positions 0 to 5 are not matched here; the logic profile checks them after projection.
        // Positions 6 to 14 hold the builder chain, 15 the super call and 16 the return.
        List<AbstractInsnNode> code = code(ctor);
        require(code.size() == 17,
            "FOOD_CONSTRUCTOR_ENVELOPE: exact stack/food builder prefix, super "
            + "and return only");
        require(code.get(6) instanceof TypeInsnNode builderAlloc
            && builderAlloc.getOpcode() == Opcodes.NEW
            && BUILDER.equals(builderAlloc.desc),
            "Native FoodProperties.Builder allocation required");
        opcode(code.get(7), Opcodes.DUP);
        call(code.get(8), Opcodes.INVOKESPECIAL, BUILDER, "<init>", "()V");
        // For example, BIPUSH 8 yields 8 and passes, while ICONST_M1 yields -1 and fails the range
        // check.
        int nutrition = integer(code.get(9));
        require(nutrition >= 1 && nutrition <= 20,
            "FOOD_LITERAL_RANGE: nutrition must be a literal in 1..20");
        // nativeCall checks only opcode, owner and descriptor, not the method name.
        nativeCall(code.get(10), BUILDER, "(I)L" + BUILDER + ';');
        float saturation = floating(code.get(11));
        require(Float.isFinite(saturation) && saturation >= 0F && saturation <= 1F,
            "FOOD_LITERAL_RANGE: saturation modifier must be finite and in 0..1");
        nativeCall(code.get(12), BUILDER, "(F)L" + BUILDER + ';');
        nativeCall(code.get(13), BUILDER, "()L" + FOOD + ';');
        nativeCall(code.get(14), PROPS, "(L" + FOOD + ";)L" + PROPS + ';');
        call(code.get(15), Opcodes.INVOKESPECIAL, ITEM, "<init>", "(L" + PROPS + ";)V");
        opcode(code.get(16), Opcodes.RETURN);

        // Strip the food builder chain so the remaining constructor can be proven by the logic profile.
        ClassNode projected = new ClassNode();
        // Visiting into a fresh ClassNode builds new instruction lists, so the removals below
        // leave the caller's Item node unchanged.
        item.accept(projected);
        MethodNode projectedCtor = projected.methods.get(0);
        // Positions are captured before any removal, and each node is removed by reference, so
        // deleting one does not shift the indexes of the rest. Removing 6 through 14 takes out
        // nine instructions, leaving the first six followed by the super call and return.
        List<AbstractInsnNode> projectedCode = code(projectedCtor);
        for (int index = 6; index <= 14; index++) {
            projectedCtor.instructions.remove(projectedCode.get(index));
        }
        // The TreeMap copy leaves the caller's map untouched. put replaces the original Item entry
        // because the key equals the class name.
        Map<String, ClassNode> proofNodes = new TreeMap<>(nodes);
        proofNodes.put(projected.name, projected);
        ContentPlan resources = LogicProfileShape.validate(proofNodes, modId, version);
        return new Result(resources, nutrition, saturation);
    }

    /**
     * Pseudo-instructions such as labels, line numbers and frames report opcode -1 and are
     * skipped.
     */
    private static List<AbstractInsnNode> code(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode op : method.instructions) {
            if (op.getOpcode() >= 0) {
                result.add(op);
            }
        }
        return result;
    }

    /**
     * Only INVOKEVIRTUAL on a non-interface owner is accepted.
     */
    private static void nativeCall(AbstractInsnNode op, String owner, String descriptor) {
        require(op instanceof MethodInsnNode methodInsn
            && methodInsn.getOpcode() == Opcodes.INVOKEVIRTUAL
            && !methodInsn.itf && owner.equals(methodInsn.owner)
            && descriptor.equals(methodInsn.desc), "Unreviewed native property call");
    }

    private static void call(AbstractInsnNode op, int opcode, String owner, String name,
        String descriptor) {
        require(op instanceof MethodInsnNode methodInsn && methodInsn.getOpcode() == opcode
            && !methodInsn.itf && owner.equals(methodInsn.owner)
            && name.equals(methodInsn.name)
            && descriptor.equals(methodInsn.desc),
            "Unexpected constructor call");
    }

    /**
     * ICONST_M1 to ICONST_5 are consecutive opcodes, so subtracting ICONST_0 gives the value:
     * ICONST_3 gives 3 and ICONST_M1 gives -1. BIPUSH, SIPUSH and an Integer LDC are read from
     * their operand.
     */
    private static int integer(AbstractInsnNode op) {
        if (op.getOpcode() >= Opcodes.ICONST_M1 && op.getOpcode() <= Opcodes.ICONST_5) {
            return op.getOpcode() - Opcodes.ICONST_0;
        }
        if (op instanceof IntInsnNode intInsn
            && (intInsn.getOpcode() == Opcodes.BIPUSH
            || intInsn.getOpcode() == Opcodes.SIPUSH)) {
            return intInsn.operand;
        }
        if (op instanceof LdcInsnNode ldcInsn && ldcInsn.cst instanceof Integer intValue) {
            return intValue;
        }
        throw failure("Expected literal nutrition integer");
    }

    private static float floating(AbstractInsnNode op) {
        // FCONST_0 to FCONST_2 are consecutive, so FCONST_2 gives 2.0F, which then fails the 0 to
        // 1 range check in validate.
        if (op.getOpcode() >= Opcodes.FCONST_0 && op.getOpcode() <= Opcodes.FCONST_2) {
            return op.getOpcode() - Opcodes.FCONST_0;
        }
        if (op instanceof LdcInsnNode ldcInsn && ldcInsn.cst instanceof Float floatValue) {
            return floatValue;
        }
        throw failure("Expected literal saturation float");
    }

    private static void opcode(AbstractInsnNode op, int opcode) {
        require(op.getOpcode() == opcode, "Unexpected constructor effect");
    }

    /**
     * Used for every check, so the first unmet condition ends validation with its reason.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw failure(reason);
        }
    }

    /**
     * It returns the exception rather than throwing it, so callers can write throw failure(...)
     * and the compiler sees no fall-through.
     */
    private static TransformationException failure(String reason) {
        return new TransformationException("FOOD_PROFILE_SHAPE: " + reason);
    }

    /** Validated food values together with the resource plan from the logic proof. */
    record Result(ContentPlan resources, int nutrition, float saturationModifier) {
        /**
         * Only nutrition and saturationModifier vary; every other entry is a constant. Map.of
         * builds an immutable map and rejects null values, and none of these values can be null.
         */
        Map<String, Object> foodTree() {
            return Map.of("schemaVersion", 1,
                "nutrition", nutrition, "saturationModifier", saturationModifier,
                "meat", Boolean.FALSE, "alwaysEat", Boolean.FALSE,
                "fast", Boolean.FALSE, "effectCount", 0,
                "customOverrides", Boolean.FALSE, "remainder", "NONE",
                "behaviorMigration", "TARGET_NATIVE_EAT_AND_ITEM_INTERACT_GAME_EVENTS; "
                + "no equivalence of old/new world reactions claimed");
        }
    }
}
