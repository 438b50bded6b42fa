/*
 * Statically checks a two-class mod, an entry and an owned item, against one fixed shape by
 * matching ASM instruction lists in exact order, and returns a Proof of the names and literals it
 * found. The item's only non-constructor method must lower the damage of the stack it receives by
 * one behind four guards. inspect wraps inspectClosed so that every refusal, including refusals
 * thrown by ItemAttributeContract or ClientConfigContract, carries the
 * OWNED_STACK_DAMAGE_UNSUPPORTED prefix exactly once. validate runs inspect, then checks the
 * metadata mod id and the item's superclass before it builds a ContentPlan. The old flag from pair
 * picks each namespace-dependent name.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.same;
import static dev.raltelor.converter.conversion.ClientConfigContract.v;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Two Java-8 classes: the entry builds a final owned Item from fresh properties with a literal
 * durability, and the item's one public helper repairs one point of damage on the stack it
 * receives, guarded by null, item identity, damaged state and 0 &lt; damage &lt;= maximum.
 */
public final class OwnedStackDamageContract {
    private OwnedStackDamageContract() {}

    /** Static contract evidence; never a runtime proof. */
    public record Proof(String entry, String item, String factory, String helper, String modId,
            String registryName, int durability) {
        public Map<String, Object> toTree() {
            // Map.of builds an immutable tree and throws NullPointerException for a null value, so
            // every role and identity component must be non-null here.
            return Map.of("schemaVersion", 1, "contract", "owned-stack-damage-v1",
                    "roles", Map.of("entry", entry, "item", item, "factory", factory, "helper", helper),
                    "identity", Map.of("modId", modId, "registryName", registryName),
                    "capacity", Map.of("durability", durability, "maxStackSize", 1),
                    "guards", List.of("NON_NULL", "ITEM_IDENTITY", "NATIVE_DAMAGED", "POSITIVE_DAMAGE",
                            "DAMAGE_AT_MOST_MAXIMUM"),
                    "effect", "ONE_DAMAGE_MINUS_ONE_WRITE_ON_RECEIVED_STACK",
                    "trigger", "NONE_OWNED_CALLERS_ONLY", "runtimeValidation", "NOT_RUN");
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            // A message that already has this contract's prefix is rethrown unchanged. Any other
            // refusal gets the prefix added once and keeps the original exception as its cause.
            if (refusal.getMessage().startsWith("OWNED_STACK_DAMAGE_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("OWNED_STACK_DAMAGE_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        // pair yields the entry, the item and the old flag that selects the older or newer
        // internal names used in every match below.
        ItemAttributeContract.Pair pair = ItemAttributeContract.pair(nodes, 2);
        ClassNode item = pair.item();
        boolean old = pair.old();
        // registration supplies the factory, mod id, registry name and durability that are
        // reported in the Proof.
        ItemAttributeContract.Registration registration =
                ItemAttributeContract.registration(pair.entry(), item, old, true);
        String stack = old ? "net/minecraft/item/ItemStack" : "net/minecraft/world/item/ItemStack";
        // Names beginning with "<" are <init> and <clinit>, so only ordinary methods are counted
        // here. Exactly one must remain.
        List<MethodNode> helpers = item.methods.stream().filter(method -> !method.name.startsWith("<")).toList();
        require(helpers.size() == 1, "One owned helper");
        MethodNode helper = helpers.get(0);
        // The access flags must equal ACC_PUBLIC exactly, so static, final, synthetic or bridge
        // helpers all fail. Slot 0 is this and slot 1 is the received stack.
        require(helper.access == Opcodes.ACC_PUBLIC && helper.desc.equals("(L" + stack + ";)Z"),
                "Public instance (ItemStack)Z helper");
        List<AbstractInsnNode> body = code(helper);
        // The checks below visit positions 0 through 28 one by one, so this count leaves no room
        // for any extra instruction.
        require(body.size() == 29, "Only the guarded single decrement");
        // The expected getItem return type is the item's own superclass name. The compiled call
        // must use exactly that type.
        String getItem = m(Opcodes.INVOKEVIRTUAL, stack, old ? "func_77973_b" : "m_41720_", "()L" + item.superName + ";");
        String damaged = m(Opcodes.INVOKEVIRTUAL, stack, old ? "func_77951_h" : "m_41768_", "()Z");
        String damage = m(Opcodes.INVOKEVIRTUAL, stack, old ? "func_77952_i" : "m_41773_", "()I");
        String maximum = m(Opcodes.INVOKEVIRTUAL, stack, old ? "func_77958_k" : "m_41776_", "()I");
        String write = m(Opcodes.INVOKEVIRTUAL, stack, old ? "func_196085_b" : "m_41721_", "(I)V");
        // if (stack == null || stack.getItem() != this || !stack.isDamaged()) return false;
        same(body.get(0), v(Opcodes.ALOAD, 1));
        // The null case jumps to index 9, the shared ICONST_0/IRETURN exit that returns false. The
        // identity check at 5 and the null check here both use that exit.
        ItemAttributeContract.branch(helper, body, 1, Opcodes.IFNULL, 9);
        same(body.get(2), v(Opcodes.ALOAD, 1));
        same(body.get(3), getItem);
        same(body.get(4), v(Opcodes.ALOAD, 0));
        ItemAttributeContract.branch(helper, body, 5, Opcodes.IF_ACMPNE, 9);
        same(body.get(6), v(Opcodes.ALOAD, 1));
        same(body.get(7), damaged);
        // A damaged stack jumps past the false exit to index 11. An undamaged one falls through
        // and returns false.
        ItemAttributeContract.branch(helper, body, 8, Opcodes.IFNE, 11);
        same(body.get(9), op(Opcodes.ICONST_0));
        same(body.get(10), op(Opcodes.IRETURN));
        // int damage = stack.getDamageValue(); if (damage <= 0 || damage > stack.getMaxDamage()) return false;
        same(body.get(11), v(Opcodes.ALOAD, 1));
        same(body.get(12), damage);
        // The damage is read once into local 2, and that one value serves both bound checks and
        // the write.
        same(body.get(13), v(Opcodes.ISTORE, 2));
        same(body.get(14), v(Opcodes.ILOAD, 2));
        // A damage of zero or less jumps to the second false exit at 20, so an undamaged value is
        // never written.
        ItemAttributeContract.branch(helper, body, 15, Opcodes.IFLE, 20);
        same(body.get(16), v(Opcodes.ILOAD, 2));
        same(body.get(17), v(Opcodes.ALOAD, 1));
        same(body.get(18), maximum);
        // Damage at most the maximum jumps to the write at 22. For example, damage 5 with maximum
        // 250 writes 4, while damage 251 returns false.
        ItemAttributeContract.branch(helper, body, 19, Opcodes.IF_ICMPLE, 22);
        same(body.get(20), op(Opcodes.ICONST_0));
        same(body.get(21), op(Opcodes.IRETURN));
        // stack.setDamageValue(damage - 1); return true;
        same(body.get(22), v(Opcodes.ALOAD, 1));
        same(body.get(23), v(Opcodes.ILOAD, 2));
        same(body.get(24), op(Opcodes.ICONST_1));
        // The earlier guard ensures damage is at least 1 here, so the value written is never
        // negative. Damage 1 writes 0.
        same(body.get(25), op(Opcodes.ISUB));
        same(body.get(26), write);
        same(body.get(27), op(Opcodes.ICONST_1));
        same(body.get(28), op(Opcodes.IRETURN));
        return new Proof(pair.entry().name, item.name, registration.factory(), helper.name, registration.modId(),
                registration.registryName(), registration.durability());
    }

    /** Capacity makes the stack size one; the durability itself is reported. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        Proof proof = inspect(nodes);
        // inspect accepts both namespaces, but this check refuses an item whose superclass is not
        // the target Item name. The proved mod id must also equal the metadata mod id.
        require(proof.modId().equals(modId)
                && nodes.get(proof.item()).superName.equals(ItemAttributeContract.TARGET_ITEM),
                "Metadata identity and target-only resource view");
        // The 1 is the stack size that the durability capacity forces. The durability is passed on
        // unchanged.
        return ItemAttributeContract.plan(modId, version, proof.registryName(), 1, proof.durability());
    }

    private static void require(boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException("OWNED_STACK_DAMAGE_UNSUPPORTED: " + reason);
        }
    }
}
