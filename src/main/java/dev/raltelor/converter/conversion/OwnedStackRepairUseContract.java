/*
 * Checks that the owned item adds exactly one use override to the stack-damage program. The
 * override's 20 instructions are matched in order. A copy of the item without that override is
 * then handed to OwnedStackDamageContract.inspect, so the remaining helper is proved by that
 * contract. Proof wraps the stack proof and exposes its item, helper and durability. inspect adds
 * the OWNED_STACK_REPAIR_USE_UNSUPPORTED prefix to any refusal that lacks it. validate repeats the
 * mod id and target-superclass check and returns a plan with stack size one.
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
 * The owned stack-damage program plus one native use override: the held stack is looked up once,
 * the logical client answers success without a write, and the server calls the helper once and
 * answers consume or pass with the same stack.
 */
public final class OwnedStackRepairUseContract {
    private OwnedStackRepairUseContract() {}

    /** Static contract evidence; the use override's name differs by namespace and is left out. */
    public record Proof(OwnedStackDamageContract.Proof stackProof) {
        public String item() {
            return stackProof.item();
        }

        public String helper() {
            return stackProof.helper();
        }

        public int durability() {
            return stackProof.durability();
        }

        public Map<String, Object> toTree() {
            // The stack proof's own tree is nested under stackDamage, so both contract names
            // appear in one result.
            return Map.of("schemaVersion", 1, "contract", "owned-stack-repair-use-v1",
                    "stackDamage", stackProof.toTree(),
                    "use", Map.of("handLookups", 1, "client", "SUCCESS_WITHOUT_MUTATION",
                            "server", "ONE_HELPER_CALL_THEN_CONSUME_OR_PASS", "result", "SAME_STACK"),
                    "runtimeValidation", "NOT_RUN", "classesExecuted", false);
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            // A refusal from the stack-damage contract starts with its own prefix, so it is
            // wrapped here. The message then reads "OWNED_STACK_REPAIR_USE_UNSUPPORTED:
            // OWNED_STACK_DAMAGE_UNSUPPORTED: ...".
            if (refusal.getMessage().startsWith("OWNED_STACK_REPAIR_USE_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("OWNED_STACK_REPAIR_USE_UNSUPPORTED: " + refusal.getMessage(),
                    refusal);
        }
    }

    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        ItemAttributeContract.Pair pair = ItemAttributeContract.pair(nodes, 3);
        ClassNode item = pair.item();
        boolean old = pair.old();
        String stack = old ? "net/minecraft/item/ItemStack" : "net/minecraft/world/item/ItemStack";
        String world = old ? "net/minecraft/world/World" : "net/minecraft/world/level/Level";
        String player = old ? "net/minecraft/entity/player/PlayerEntity" : "net/minecraft/world/entity/player/Player";
        String hand = old ? "net/minecraft/util/Hand" : "net/minecraft/world/InteractionHand";
        String holder = old ? "net/minecraft/util/ActionResult" : "net/minecraft/world/InteractionResultHolder";
        // The three static result factories share this descriptor, which takes Object and returns
        // the holder type.
        String result = "(Ljava/lang/Object;)L" + holder + ";";
        // The use override is found by its namespace-specific name and full descriptor. The old
        // flag decides which name set applies.
        MethodNode use = method(item, old ? "func_77659_a" : "m_7203_",
                "(L" + world + ";L" + player + ";L" + hand + ";)L" + holder + ";", Opcodes.ACC_PUBLIC);
        // Constructors and the use override itself are excluded, by reference identity, so exactly
        // one other method must remain as the helper.
        List<MethodNode> helpers = item.methods.stream()
                .filter(method -> !method.name.startsWith("<") && method != use).toList();
        require(helpers.size() == 1, "One owned helper beside use");
        MethodNode helper = helpers.get(0);
        List<AbstractInsnNode> body = code(use);
        // Positions 0 through 19 are all matched below, so no other instruction may appear.
        require(body.size() == 20, "Only hand lookup, side guard and one helper call");
        // ItemStack held = player.getItemInHand(hand);
        same(body.get(0), v(Opcodes.ALOAD, 2));
        same(body.get(1), v(Opcodes.ALOAD, 3));
        same(body.get(2), m(Opcodes.INVOKEVIRTUAL, player, old ? "func_184586_b" : "m_21120_",
                "(L" + hand + ";)L" + stack + ";"));
        same(body.get(3), v(Opcodes.ASTORE, 4));
        // if (world.isClientSide) return success(held);
        same(body.get(4), v(Opcodes.ALOAD, 1));
        same(body.get(5), f(Opcodes.GETFIELD, world, old ? "field_72995_K" : "f_46443_", "Z"));
        // When the client-side flag is false, control jumps to index 10. When it is true, the
        // success holder of the unchanged held stack is returned.
        ItemAttributeContract.branch(use, body, 6, Opcodes.IFEQ, 10);
        same(body.get(7), v(Opcodes.ALOAD, 4));
        same(body.get(8), m(Opcodes.INVOKESTATIC, holder, old ? "func_226248_a_" : "m_19090_", result));
        same(body.get(9), op(Opcodes.ARETURN));
        // return helper(held) ? consume(held) : pass(held);
        same(body.get(10), v(Opcodes.ALOAD, 0));
        same(body.get(11), v(Opcodes.ALOAD, 4));
        same(body.get(12), m(Opcodes.INVOKEVIRTUAL, item.name, helper.name, "(L" + stack + ";)Z"));
        // A false helper result jumps to 17 and returns pass. A true result returns consume via
        // the GOTO to the shared ARETURN at 19.
        ItemAttributeContract.branch(use, body, 13, Opcodes.IFEQ, 17);
        same(body.get(14), v(Opcodes.ALOAD, 4));
        same(body.get(15), m(Opcodes.INVOKESTATIC, holder, old ? "func_226249_b_" : "m_19096_", result));
        ItemAttributeContract.branch(use, body, 16, Opcodes.GOTO, 19);
        same(body.get(17), v(Opcodes.ALOAD, 4));
        same(body.get(18), m(Opcodes.INVOKESTATIC, holder, old ? "func_226250_c_" : "m_19098_", result));
        same(body.get(19), op(Opcodes.ARETURN));
        // Without use, what remains must be the stack-damage program itself.
        ClassNode projected = new ClassNode();
        item.accept(projected);
        projected.methods.removeIf(method -> method.name.equals(use.name) && method.desc.equals(use.desc));
        // The map is copied before the item is replaced, so the caller's map still holds the
        // original item.
        Map<String, ClassNode> projection = new TreeMap<>(nodes);
        projection.put(projected.name, projected);
        OwnedStackDamageContract.Proof stackProof = OwnedStackDamageContract.inspect(projection);
        // This ties the helper called at index 12 to the method the stack-damage contract proved.
        require(stackProof.helper().equals(helper.name), "Use calls the proved helper");
        return new Proof(stackProof);
    }

    /** Capacity makes the stack size one; the durability itself is reported. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        Proof proof = inspect(nodes);
        // The mod id must match the metadata, and the item must extend the target Item name, so
        // older-namespace items are refused here.
        require(proof.stackProof().modId().equals(modId)
                && nodes.get(proof.item()).superName.equals(ItemAttributeContract.TARGET_ITEM),
                "Metadata identity and target-only resource view");
        return ItemAttributeContract.plan(modId, version, proof.stackProof().registryName(), 1, proof.durability());
    }

    private static void require(boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException("OWNED_STACK_REPAIR_USE_UNSUPPORTED: " + reason);
        }
    }
}
