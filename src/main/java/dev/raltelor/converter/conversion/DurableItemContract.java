/*
 * Statically checks that a two-class mod, an entry class plus a final native Item subclass,
 * matches one exact bytecode shape, and records what it found. inspect runs every check in order
 * and returns a Proof. The item constructor must build properties with a literal durability. A
 * two-stack boolean method must compare the second stack's item with one static Items field. The
 * entry must carry a single Mod annotation and a fixed registration body. validate adds the
 * metadata and namespace checks and passes a projected, constructor-only item to
 * LogicProfileShape. Any failed check throws TransformationException prefixed
 * DURABLE_ITEM_UNSUPPORTED.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Complete inspection of one exact Java-8 entry+native-Item durability contract. */
public final class DurableItemContract {
    private DurableItemContract() {}

    /** Static contract evidence; never a runtime proof. */
    public record Proof(String entry, String item, String modId, String registryName, int durability) {
        /**
         * Only entry, item, modId, registryName and durability come from inspected bytecode;
         * schemaVersion, maxStackSize, repairIngredient, predicate and runtimeValidation are fixed
         * constants.
         */
        public Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "entry", entry, "item", item, "modId", modId,
                "registryName", registryName, "durability", durability, "maxStackSize", 1,
                "repairIngredient", "minecraft:iron_ingot",
                "predicate", "SECOND_ARGUMENT_ITEM_IDENTITY; no stack mutation",
                "runtimeValidation", "NOT_RUN");
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes) {
        // Runs before any per-class check, so a map with one or three classes fails here.
        require(nodes != null && nodes.size() == 2, "Exactly entry and final native Item");
        for (Map.Entry<String, ClassNode> nodeEntry : nodes.entrySet()) {
            OperationControl.checkpoint();
            ClassNode classNode = nodeEntry.getValue();
            // The map key must equal the internal name, and access must be exactly public, final
            // and super, so an abstract or non-public class fails. Each class needs exactly two
            // methods and at most three fields.
            require(classNode != null && nodeEntry.getKey().equals(classNode.name)
                    && !LegacyReferenceScanner.isProtectedDefinition(classNode.name)
                    && classNode.version == Opcodes.V1_8
                    && classNode.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                    && classNode.interfaces.isEmpty() && classNode.methods.size() == 2
                    && classNode.fields.size() <= 3, "Closed Java-8 declaration set");
            for (MethodNode method : classNode.methods) {
                // Limits every method to 128 instructions and rejects any try/catch block, throws
                // clause, or synchronized, native or abstract flag.
                require(method.instructions.size() <= 128
                    && ClientConfigContract.empty(method.tryCatchBlocks)
                    && ClientConfigContract.empty(method.exceptions)
                    && (method.access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT)) == 0, "No exceptional or extra execution effects");
            }
        }
        // The two one() lookups split the pair by superclass, so one class must extend an Item
        // type and the other Object directly.
        ClassNode item = ClientConfigContract.one(nodes,
            candidate -> Set.of("net/minecraft/item/Item", "net/minecraft/world/item/Item")
                .contains(candidate.superName), "native Item");
        ClassNode entry = ClientConfigContract.one(nodes,
            candidate -> "java/lang/Object".equals(candidate.superName), "entry");
        // This flag selects between two namespaces, and every later owner, descriptor and member
        // name is derived from it.
        boolean old = item.superName.equals("net/minecraft/item/Item");
        String base = item.superName, props = base + "$Properties";
        String stack = old ? "net/minecraft/item/ItemStack" : "net/minecraft/world/item/ItemStack";
        String items = old ? "net/minecraft/item/Items" : "net/minecraft/world/item/Items";
        // The item may own no fields, while the entry must have exactly three, one of which is the
        // String mod identity.
        require(item.fields.isEmpty() && ClientConfigContract.annotations(item).isEmpty()
            && entry.fields.size() == 3, "No owned item state or annotation");
        FieldNode identity = ClientConfigContract.fieldOf(entry, "Ljava/lang/String;");
        // The string field must hold a constant value of 2 to 64 characters starting with a
        // lowercase letter; "mymod" passes, "m" and "MyMod" fail.
        require(identity.value instanceof String identityString && identityString.matches("[a-z][a-z0-9_]{1,63}"),
            "Literal mod identity");
        List<AnnotationNode> annotations = ClientConfigContract.annotations(entry);
        // ASM stores annotation values as alternating name/value entries, so this requires a
        // single value element equal to the field's constant.
        require(annotations.size() == 1 && annotations.get(0).desc.equals("Lnet/minecraftforge/fml/common/Mod;")
            && List.of("value", identity.value).equals(annotations.get(0).values), "Exact mod identity annotation");
        MethodNode ctor = ClientConfigContract.method(item, "<init>", "()V", Opcodes.ACC_PUBLIC);
        List<AbstractInsnNode> ctorCode = ClientConfigContract.code(ctor);
        // The eight steps expected are: ALOAD 0, NEW properties, DUP, the properties constructor,
        // the durability literal, the setter call, the super constructor and RETURN.
        require(ctorCode.size() == 8, "Only native durability construction");
        int durability = ClientConfigContract.literal(ctorCode.get(4));
        // Index 4 is read before the surrounding steps are matched; for example, a literal 250
        // passes, while 0 or 40000 are rejected.
        require(durability >= 1 && durability <= 32767, "Durability literal in 1..32767");
        ClientConfigContract.same(ctorCode.get(0), ClientConfigContract.v(Opcodes.ALOAD, 0));
        ClientConfigContract.same(ctorCode.get(1), ClientConfigContract.type(Opcodes.NEW, props));
        ClientConfigContract.same(ctorCode.get(2), ClientConfigContract.op(Opcodes.DUP));
        ClientConfigContract.same(ctorCode.get(3), ClientConfigContract.m(Opcodes.INVOKESPECIAL, props, "<init>", "()V"));
        ClientConfigContract.same(ctorCode.get(5), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, props,
            old ? "func_200918_c" : "m_41503_", "(I)L" + props + ";"));
        ClientConfigContract.same(ctorCode.get(6), ClientConfigContract.m(Opcodes.INVOKESPECIAL, base, "<init>",
            "(L" + props + ";)V"));
        ClientConfigContract.same(ctorCode.get(7), ClientConfigContract.op(Opcodes.RETURN));

        MethodNode predicate = ClientConfigContract.method(item, old ? "func_82789_a" : "m_6832_",
            "(L" + stack + ";L" + stack + ";)Z", Opcodes.ACC_PUBLIC);
        List<AbstractInsnNode> predicateCode = ClientConfigContract.code(predicate);
        // Slot 2 is the second stack argument, so the expected sequence returns 1 only when that
        // stack's item is the same reference as the static field, and 0 otherwise.
        require(predicateCode.size() == 8, "Only ingredient identity predicate");
        ClientConfigContract.same(predicateCode.get(0), ClientConfigContract.v(Opcodes.ALOAD, 2));
        ClientConfigContract.same(predicateCode.get(1), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, stack,
            old ? "func_77973_b" : "m_41720_", "()L" + base + ";"));
        ClientConfigContract.same(predicateCode.get(2), ClientConfigContract.f(Opcodes.GETSTATIC, items,
            old ? "field_151042_j" : "f_42416_", "L" + base + ";"));
        // The not-equal jump must land on ICONST_0 at index 6, and the GOTO must skip it to
        // IRETURN at index 7.
        branch(predicate, predicateCode, 3, Opcodes.IF_ACMPNE, 6);
        ClientConfigContract.same(predicateCode.get(4), ClientConfigContract.op(Opcodes.ICONST_1));
        branch(predicate, predicateCode, 5, Opcodes.GOTO, 7);
        ClientConfigContract.same(predicateCode.get(6), ClientConfigContract.op(Opcodes.ICONST_0));
        ClientConfigContract.same(predicateCode.get(7), ClientConfigContract.op(Opcodes.IRETURN));

        List<AbstractInsnNode> entryCode = ClientConfigContract.code(ClientConfigContract.method(entry,
            "<init>", "()V", Opcodes.ACC_PUBLIC));
        // Only the seventh step, the final RETURN, is matched here; registrationEnvelope checks
        // the rest against the projected item view.
        require(entryCode.size() == 7, "Only mod-bus registration");
        ClientConfigContract.same(entryCode.get(6), ClientConfigContract.op(Opcodes.RETURN));
        // The registration is checked against the constructor-only projection rather than the
        // original two-method item.
        ClassNode view = project(item, old);
        ClientConfigContract.registrationEnvelope(entry, view, entryCode);
        List<AbstractInsnNode> init = ClientConfigContract.code(ClientConfigContract.method(entry,
            "<clinit>", "()V", Opcodes.ACC_STATIC));
        // The sixth static-initializer instruction is taken as an LDC of a String; any other
        // instruction there fails the cast.
        String name = (String) ((LdcInsnNode) init.get(5)).cst;
        // Accepts lowercase letters, digits and underscores, 1 to 128 characters; for example,
        // "iron_blade" passes and "Iron-Blade" fails.
        require(name.matches("[a-z0-9_]{1,128}"), "Simple registry path");
        return new Proof(entry.name, item.name, (String) identity.value, name, durability);
    }

    /** Checks the contract against the metadata identity and validates the projected logic view. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        Proof proof = inspect(nodes);
        require(proof.modId().equals(modId), "Metadata identity");
        // Only the newer namespace is accepted here, so the projection below is built with old set
        // to false.
        require(nodes.get(proof.item()).superName.equals("net/minecraft/world/item/Item"),
            "Target-only resource view");
        return LogicProfileShape.validate(Map.of(proof.entry(), nodes.get(proof.entry()),
            proof.item(), project(nodes.get(proof.item()), false)), modId, version);
    }

    /** Copies the item keeping only its constructor, rewritten from a durability call to a stack size of one. */
    private static ClassNode project(ClassNode item, boolean old) {
        ClassNode copy = new ClassNode();
        item.accept(copy);
        // The predicate method is removed, so the constructor left at index 0 is the only method.
        copy.methods.removeIf(method -> !method.name.equals("<init>"));
        List<AbstractInsnNode> ctorCode = ClientConfigContract.code(copy.methods.get(0));
        // The durability literal at index 4 becomes ICONST_1. The list still refers to the
        // replaced node, which does not affect the rename of index 5 below.
        copy.methods.get(0).instructions.set(ctorCode.get(4), new InsnNode(Opcodes.ICONST_1));
        ((MethodInsnNode) ctorCode.get(5)).name = old ? "func_200917_a" : "m_41487_";
        return copy;
    }

    /**
     * Confirms the jump at index carries the given opcode and resolves, past any label or frame
     * nodes, to the instruction at target.
     */
    private static void branch(MethodNode method, List<AbstractInsnNode> code,
        int index, int opcode, int target) {
        require(code.get(index) instanceof JumpInsnNode jumpInsn && jumpInsn.getOpcode() == opcode,
            "Exact predicate branch");
        JumpInsnNode jump = (JumpInsnNode) code.get(index);
        AbstractInsnNode cursor = jump.label;
        // Rejects a label that does not belong to this method's instruction list.
        require(method.instructions.indexOf(cursor) >= 0, "Owned branch label");
        // Nodes with a negative opcode, such as labels, line numbers and frames, are skipped so
        // the first real instruction is compared.
        while (cursor != null && cursor.getOpcode() < 0) {
            cursor = cursor.getNext();
        }
        require(cursor == code.get(target), "Exact predicate branch target");
    }

    /**
     * Every failed contract check funnels through here, so callers see one exception type carrying
     * the stated reason.
     */
    private static void require(boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException("DURABLE_ITEM_UNSUPPORTED: " + reason);
        }
    }
}
