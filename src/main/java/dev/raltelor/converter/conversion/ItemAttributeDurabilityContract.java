/*
 * Checks that an item program matches the item-attribute contract plus two additions: a literal
 * durability and a repair override that compares the second stack's item with one static Items
 * field. inspect first matches the eight-instruction override directly and reads the durability
 * from the entry's registration. It then builds a projection with the override and two factory
 * instructions removed, and hands that projection to ItemAttributeContract.inspect for everything
 * else. validate runs the same inspection on the nodes it is given and turns the proof into a
 * content plan with stack size one. TransformationException refusals from inspect and from require
 * carry the ITEM_ATTRIBUTE_DURABILITY_UNSUPPORTED prefix.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.f;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.method;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.same;
import static dev.raltelor.converter.conversion.ClientConfigContract.v;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The item-attribute program with a literal durability on the factory's fresh properties and a
 * second-argument iron-ingot repair predicate on the item. The rest is proved by
 * ItemAttributeContract on a projection without those two additions.
 */
public final class ItemAttributeDurabilityContract {
    private ItemAttributeDurabilityContract() {}

    /** Static contract evidence; never a runtime proof. */
    public record Proof(ItemAttributeContract.Proof attributeProof, int durability) {
        /**
         * Only the attribute subtree and the durability vary between proofs. maxStackSize 1 is the
         * same stack size that validate passes to the content plan.
         */
        public Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "contract", "item-attribute-durability-v1",
                    "attributes", attributeProof.toTree(), "durability", durability, "maxStackSize", 1,
                    "repairIngredient", "minecraft:iron_ingot",
                    "predicate", "SECOND_ARGUMENT_ITEM_IDENTITY; no stack mutation",
                    "wear", "NOT_IMPLEMENTED_CAPACITY_ONLY", "runtimeValidation", "NOT_RUN", "classesExecuted", false);
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            // The pair gives the item class, the entry class holding the factory, and old, which
            // picks between the two package layouts used for every owner and member name below.
            ItemAttributeContract.Pair pair = ItemAttributeContract.pair(nodes, 3);
            ClassNode item = pair.item();
            boolean old = pair.old();
            String stack = old ? "net/minecraft/item/ItemStack" : "net/minecraft/world/item/ItemStack";
            String items = old ? "net/minecraft/item/Items" : "net/minecraft/world/item/Items";
            // The override must be public, take two stacks and return boolean; its name depends on
            // the layout that old selects.
            MethodNode repair = method(item, old ? "func_82789_a" : "m_6832_",
                    "(L" + stack + ";L" + stack + ";)Z", Opcodes.ACC_PUBLIC);
            List<AbstractInsnNode> body = code(repair);
            // The eight entries are: load, getter, static field, compare-and-branch, push true,
            // jump, push false, return. Any extra instruction makes the size differ and refuses.
            require(body.size() == 8, "Only ingredient identity predicate");
            // Local 2 is the second stack; the first is never read.
            same(body.get(0), v(Opcodes.ALOAD, 2));
            // The getter's return descriptor is built from the item class's own superclass name,
            // so it has to match how that superclass is named in this layout.
            same(body.get(1), m(Opcodes.INVOKEVIRTUAL, stack, old ? "func_77973_b" : "m_41720_",
                    "()L" + item.superName + ";"));
            same(body.get(2), f(Opcodes.GETSTATIC, items, old ? "field_151042_j" : "f_42416_",
                    "L" + item.superName + ";"));
            // If the two references differ, the IF_ACMPNE at index 3 jumps to index 6, which
            // pushes 0. Otherwise control falls to index 4, which pushes 1, and the GOTO at index
            // 5 skips to the return at index 7. The override therefore returns 1 only for the
            // identical item reference.
            ItemAttributeContract.branch(repair, body, 3, Opcodes.IF_ACMPNE, 6);
            same(body.get(4), op(Opcodes.ICONST_1));
            ItemAttributeContract.branch(repair, body, 5, Opcodes.GOTO, 7);
            same(body.get(6), op(Opcodes.ICONST_0));
            same(body.get(7), op(Opcodes.IRETURN));
            // The durability is read from the entry's registration of this item before the
            // projection drops the instructions that set it.
            int durability = ItemAttributeContract.registration(pair.entry(), item, old, true).durability();
            // The projection is checked as the plain attribute program, so every other part of the
            // item and the entry must still satisfy ItemAttributeContract.
            Map<String, ClassNode> projection = project(nodes, pair, repair);
            return new Proof(ItemAttributeContract.inspect(projection), durability);
        } catch (TransformationException refusal) {
            // A message that already carries the prefix, such as one from require, is rethrown
            // unchanged so it is not prefixed twice. Any other refusal is wrapped and keeps its
            // cause.
            if (refusal.getMessage().startsWith("ITEM_ATTRIBUTE_DURABILITY_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("ITEM_ATTRIBUTE_DURABILITY_UNSUPPORTED: " + refusal.getMessage(),
                    refusal);
        }
    }

    /** Capacity makes the stack size one; the durability itself is reported. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        // The inspection runs on the nodes passed in. The superclass test below expects those
        // nodes to already name the target Item.
        Proof proof = inspect(nodes);
        // The proof's mod id must equal the metadata mod id, and the proved item class must extend
        // TARGET_ITEM directly.
        require(proof.attributeProof().modId().equals(modId)
                && nodes.get(proof.attributeProof().item()).superName.equals(ItemAttributeContract.TARGET_ITEM),
                "Metadata identity and target-only resource view");
        // The stack size is fixed at 1, and the proved durability is passed on to the plan.
        return ItemAttributeContract.plan(modId, version, proof.attributeProof().registryName(), 1,
                proof.durability());
    }

    /**
     * Copies without the repair override and without the two durability instructions of the
     * factory, which is the plain attribute program.
     */
    private static Map<String, ClassNode> project(Map<String, ClassNode> nodes,
            ItemAttributeContract.Pair pair, MethodNode repair) {
        ClassNode item = new ClassNode();
        // accept copies the item into a fresh node, so removing the override never touches the
        // caller's nodes.
        pair.item().accept(item);
        // The override is matched on both name and descriptor, so another method with the same
        // name stays in place.
        item.methods.removeIf(method -> method.name.equals(repair.name) && method.desc.equals(repair.desc));
        ClassNode entry = new ClassNode();
        pair.entry().accept(entry);
        // The factory is the first method whose name does not start with '<', which skips <init>
        // and <clinit>.
        MethodNode factory = entry.methods.stream().filter(method -> !method.name.startsWith("<"))
                .findFirst().orElseThrow();
        List<AbstractInsnNode> made = code(factory);
        // Entries 5 and 6 of the factory's code list are dropped; these are the two durability
        // instructions that the plain attribute program lacks.
        factory.instructions.remove(made.get(5));
        factory.instructions.remove(made.get(6));
        // The projection holds only the entry and item copies, keyed by internal name.
        Map<String, ClassNode> projection = new TreeMap<>();
        projection.put(entry.name, entry);
        projection.put(item.name, item);
        return projection;
    }

    /**
     * Every local refusal carries the same prefix, which the catch in inspect relies on to avoid
     * double prefixing.
     */
    private static void require(boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException("ITEM_ATTRIBUTE_DURABILITY_UNSUPPORTED: " + reason);
        }
    }
}
