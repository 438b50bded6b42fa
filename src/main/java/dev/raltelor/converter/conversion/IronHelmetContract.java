/*
 * Recognizes, by reading class trees and never running them, a single mod entry class whose only
 * registration is an iron helmet built by a static supplier lambda, and describes it as a Proof.
 * validate wraps validateClosed so that every refusal carries the helmet prefix exactly once.
 * validateClosed checks the declaration set, hands the shared registration checks to wiring, then
 * matches the lambda body one instruction at a time. IronSwordInspector also calls wiring, with
 * its own prefix, so those checks are shared by the helmet and sword contracts.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.exact;
import static dev.raltelor.converter.conversion.ClientConfigContract.f;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.method;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.type;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;
import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * One Forge 1.16.5 entry that registers a native iron helmet: new ArmorItem(IRON, HEAD, new
 * Item.Properties()) from a static supplier lambda, nothing else. Recognition only.
 */
final class IronHelmetContract {
    private static final String ITEM = "net/minecraft/item/Item";
    private static final String PROPS = ITEM + "$Properties";
    private static final String ARMOR = "net/minecraft/item/ArmorItem";
    private static final String MATERIAL = "net/minecraft/item/ArmorMaterial";
    private static final String SLOT = "net/minecraft/inventory/EquipmentSlotType";
    private static final String DEFERRED = "net/minecraftforge/registries/DeferredRegister";
    private static final String OBJECT = "net/minecraftforge/fml/RegistryObject";

    private IronHelmetContract() {}

    /**
     * The material, slot and properties in toTree are constants because validateClosed only builds
     * a Proof after matching exactly that construction.
     */
    record Proof(String entry, String factory, String modId, String registryName) {
        Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "contract", "iron-helmet-registration-v1",
                    "entry", entry, "factory", factory, "modId", modId, "registryName", registryName,
                    "construction", Map.of("material", "IRON", "slot", "HEAD", "properties", "FRESH_DEFAULT"),
                    "registry", "ITEMS", "classesExecuted", false);
        }
    }

    /** Every refusal leaves with the IRON_HELMET_UNSUPPORTED prefix exactly once. */
    static Proof validate(Map<String, ClassNode> nodes, String modId, String version) {
        try {
            return validateClosed(nodes, modId, version);
        } catch (TransformationException refusal) {
            // A message that already has the prefix, such as one from the one-argument require, is
            // rethrown unchanged; any other refusal gets the prefix added and keeps the original
            // as its cause.
            if (refusal.getMessage().startsWith("IRON_HELMET_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("IRON_HELMET_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    private static Proof validateClosed(Map<String, ClassNode> nodes, String modId, String version) {
        // The first map entry is the one inspected; its key must equal the class's internal name,
        // and an empty map fails here because next() throws.
        Map.Entry<String, ClassNode> only = nodes.entrySet().iterator().next();
        ClassNode entry = only.getValue();
        OperationControl.checkpoint();
        require(only.getKey().equals(entry.name) && PlainBlockContract.closedJava8Entry(entry, 3, 3),
                "Closed Java-8 entry declaration set");
        // Refusals raised inside wiring already carry the helmet prefix, so validate passes them
        // through without adding it again.
        Wiring wiring = wiring(entry, modId, "IRON_HELMET_UNSUPPORTED: ");
        Handle factory = wiring.factory();
        // javac marks the lambda body private static synthetic.
        exact(method(entry, factory.getName(), factory.getDesc(),
                        Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC),
                type(Opcodes.NEW, ARMOR), op(Opcodes.DUP),
                f(Opcodes.GETSTATIC, MATERIAL, "IRON", "L" + MATERIAL + ";"),
                f(Opcodes.GETSTATIC, SLOT, "HEAD", "L" + SLOT + ";"),
                type(Opcodes.NEW, PROPS), op(Opcodes.DUP), m(Opcodes.INVOKESPECIAL, PROPS, "<init>", "()V"),
                m(Opcodes.INVOKESPECIAL, ARMOR, "<init>", "(Lnet/minecraft/item/IArmorMaterial;L" + SLOT
                        + ";L" + PROPS + ";)V"), op(Opcodes.ARETURN));
        // Reached only when the lambda body is exactly new ArmorItem(IRON, HEAD, new
        // Item.Properties()) followed by a return.
        return new Proof(entry.name, factory.getName(), modId, wiring.registryName());
    }

    /**
     * The factory handle names the lambda method to match, and registryName is the path read from
     * the static initializer.
     */
    record Wiring(Handle factory, String registryName) {}

    /**
     * The 1.16.5 single-entry item wiring: identity fields, the deferred item register on the mod
     * bus and a zero-capture static factory lambda typed as Item. Refusals carry the caller's prefix.
     */
    static Wiring wiring(ClassNode entry, String modId, String prefix) {
        // Every method must have no try/catch handlers, no declared exceptions and at most 128
        // instructions.
        for (MethodNode method : entry.methods) {
            require(prefix, ClientConfigContract.empty(method.tryCatchBlocks)
                    && ClientConfigContract.empty(method.exceptions) && method.instructions.size() <= 128,
                    "No handlers or extra execution effects");
        }
        List<AnnotationNode> annotations = ClientConfigContract.annotations(entry);
        // ASM stores annotation values as alternating name/value pairs, so the list ["value",
        // modId] means exactly one element, value, equal to the mod id.
        require(prefix, annotations.size() == 1
                && annotations.get(0).desc.equals("Lnet/minecraftforge/fml/common/Mod;")
                && List.of("value", modId).equals(annotations.get(0).values), "Exact mod identity annotation");
        FieldNode identity = ClientConfigContract.fieldOf(entry, "Ljava/lang/String;");
        FieldNode register = ClientConfigContract.fieldOf(entry, "L" + DEFERRED + ";");
        FieldNode token = ClientConfigContract.fieldOf(entry, "L" + OBJECT + ";");
        // Every field, including the three looked up above, must be exactly public static final.
        for (FieldNode field : entry.fields) {
            require(prefix, field.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL),
                    "Public static final registration fields");
        }
        // The String field must carry the mod id as a compile-time constant, while the register
        // and token fields have no constant value and so must be set in the static initializer.
        require(prefix, modId.equals(identity.value) && register.value == null && token.value == null,
                "Literal metadata mod identity");
        List<AbstractInsnNode> init = code(method(entry, "<clinit>", "()V", Opcodes.ACC_STATIC));
        // The static initializer must be exactly 10 instructions, which fixes the invokedynamic at
        // index 6.
        require(prefix, init.size() == 10, "Only the item registration in the static initializer");
        String name = ItemAttributeContract.registryPath(init, entry, register, modId);
        require(prefix, name != null, "Literal simple registry path");
        require(prefix, init.get(6) instanceof InvokeDynamicInsnNode, "Static supplier lambda");
        InvokeDynamicInsnNode supplier = (InvokeDynamicInsnNode) init.get(6);
        // For a LambdaMetafactory call, bsmArgs[1] is the implementation handle and bsmArgs[2] the
        // instantiated type; a static, non-interface handle in this class with descriptor ()Item
        // takes no captured values.
        require(prefix, ItemAttributeContract.lambdaSupplier(supplier)
                && Type.getMethodType("()L" + ITEM + ";").equals(supplier.bsmArgs[2])
                && supplier.bsmArgs[1] instanceof Handle handle && handle.getTag() == Opcodes.H_INVOKESTATIC
                && !handle.isInterface() && handle.getOwner().equals(entry.name)
                && handle.getDesc().equals("()L" + ITEM + ";"), "Zero-capture owned item factory");
        // This cast holds because the pattern match above already accepted bsmArgs[1] as a Handle.
        Handle factory = (Handle) supplier.bsmArgs[1];
        ItemAttributeContract.registersOnModBus(init, entry, register, token, OBJECT);
        return new Wiring(factory, name);
    }

    private static void require(boolean ok, String reason) {
        require("IRON_HELMET_UNSUPPORTED: ", ok, reason);
    }

    /**
     * Callers choose the prefix, so the same checks can report as helmet or sword refusals.
     */
    private static void require(String prefix, boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException(prefix + reason);
        }
    }
}
