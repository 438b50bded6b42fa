/*
 * Recognizes a two-class item mod by its exact bytecode shape and turns it into a Proof and a
 * ContentPlan, without running anything. inspect wraps inspectClosed, which first uses pair to
 * check the closed class set and registration to check the entry's static initializer, factory
 * lambda and constructors. It then matches the attribute override slot by slot, using modifier for
 * each of the two attribute modifiers. Any mismatch throws TransformationException prefixed
 * ITEM_ATTRIBUTES_UNSUPPORTED. The older or newer Minecraft name set is chosen once, by whether
 * the item extends OLD_ITEM, and every later name and descriptor follows that choice.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.exact;
import static dev.raltelor.converter.conversion.ClientConfigContract.f;
import static dev.raltelor.converter.conversion.ClientConfigContract.ldc;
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

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Two Java-8 classes: an entry whose static supplier lambda builds the owned item from a fresh
 * Item.Properties, and a final direct Item subclass whose constructor only calls super and whose
 * one override returns a fixed immutable MAINHAND attack damage/speed map.
 */
public final class ItemAttributeContract {
    /**
     * The item's superclass selects the name set: OLD_ITEM means the older field and method names,
     * TARGET_ITEM the newer ones, and validate accepts only TARGET_ITEM.
     */
    static final String OLD_ITEM = "net/minecraft/item/Item";
    static final String TARGET_ITEM = "net/minecraft/world/item/Item";
    private static final String IMMUTABLE = "com/google/common/collect/ImmutableMultimap";
    private static final String BUILDER = IMMUTABLE + "$Builder";
    private static final String DEFERRED = "net/minecraftforge/registries/DeferredRegister";
    private static final String REGISTRY = "net/minecraftforge/registries/IForgeRegistry";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    /**
     * Descriptor of LambdaMetafactory.metafactory, compared in lambdaSupplier against the
     * bootstrap handle of the item supplier.
     */
    private static final String BSM =
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                    + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;"
                    + "Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    private ItemAttributeContract() {}

    /** Static contract evidence; never a runtime proof. */
    public record Proof(String entry, String item, String factory, String modId, String registryName,
            String damageModifier, double attackDamage, String speedModifier, double attackSpeed) {
        /**
         * Map.of rejects null values, so every component must be set; a Proof from inspect sets
         * them all, since each is a class name, a checked literal or a method name. The UUIDs are
         * reported by role, because the bytecode reads them from the inherited field and no UUID
         * literal is present.
         */
        public Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "contract", "item-attributes-v1",
                    "roles", Map.of("entry", entry, "item", item, "factory", factory),
                    "modId", modId, "registryName", registryName,
                    "mainhand", List.of(
                            Map.of("attribute", "ATTACK_DAMAGE", "uuid", "INHERITED_BASE_ATTACK_DAMAGE_UUID",
                                    "name", damageModifier, "amount", attackDamage, "operation", "ADDITION"),
                            Map.of("attribute", "ATTACK_SPEED", "uuid", "INHERITED_BASE_ATTACK_SPEED_UUID",
                                    "name", speedModifier, "amount", attackSpeed, "operation", "ADDITION")),
                    "otherSlots", "EMPTY_IMMUTABLE", "properties", "FRESH_DEFAULT",
                    "runtimeValidation", "NOT_RUN", "classesExecuted", false);
        }
    }

    /**
     * Normalizes every refusal to one prefix: a message that already carries it is rethrown
     * unchanged, and any other, such as one from the ClientConfigContract matchers, is wrapped
     * with the prefix and kept as the cause.
     */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            if (refusal.getMessage().startsWith("ITEM_ATTRIBUTES_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("ITEM_ATTRIBUTES_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        // Two item methods are allowed: the constructor checked in registration and the attribute
        // override.
        Pair pair = pair(nodes, 2);
        ClassNode item = pair.item();
        boolean old = pair.old();
        // Durability is not requested, so the factory must be the 7-instruction form and the
        // registration's durability is 0.
        Registration registration = registration(pair.entry(), item, old, false);
        // Slot enum type in the chosen name set; it is also part of the override's descriptor.
        String slot = old ? "net/minecraft/inventory/EquipmentSlotType" : "net/minecraft/world/entity/EquipmentSlot";
        MethodNode override = method(item, old ? "func_111205_h" : "m_7167_",
                "(L" + slot + ";)Lcom/google/common/collect/Multimap;", Opcodes.ACC_PUBLIC);
        List<AbstractInsnNode> body = code(override);
        // 26 = load and compare (0-1), IF_ACMPNE (2), builder() (3), two 9-instruction modifiers
        // (4-12, 13-21), build (22), GOTO or ARETURN (23), of() (24), ARETURN (25).
        require(body.size() == 26, "Only the fixed MAINHAND map and the empty map");
        same(body.get(0), v(Opcodes.ALOAD, 1));
        same(body.get(1), f(Opcodes.GETSTATIC, slot, "MAINHAND", "L" + slot + ";"));
        // Any slot other than MAINHAND jumps to index 24, the empty immutable map.
        branch(override, body, 2, Opcodes.IF_ACMPNE, 24);
        same(body.get(3), m(Opcodes.INVOKESTATIC, IMMUTABLE, "builder", "()L" + BUILDER + ";"));
        // Damage modifier spans indices 4-12; the speed modifier then starts at 13.
        Object[] damage = modifier(body, 4, item, old, old ? "field_233823_f_" : "f_22281_",
                old ? "field_111210_e" : "f_41374_");
        Object[] speed = modifier(body, 13, item, old, old ? "field_233825_h_" : "f_22283_",
                old ? "field_185050_h" : "f_41375_");
        same(body.get(22), m(Opcodes.INVOKEVIRTUAL, BUILDER, "build", "()L" + IMMUTABLE + ";"));
        // Either return-then-fallthrough or a conditional expression joining at one ARETURN.
        if (body.get(23).getOpcode() == Opcodes.GOTO) {
            // In the conditional-expression form, the MAINHAND path jumps past of() to the shared
            // ARETURN at 25.
            branch(override, body, 23, Opcodes.GOTO, 25);
        } else {
            same(body.get(23), op(Opcodes.ARETURN));
        }
        same(body.get(24), m(Opcodes.INVOKESTATIC, IMMUTABLE, "of", "()L" + IMMUTABLE + ";"));
        same(body.get(25), op(Opcodes.ARETURN));
        // The casts follow modifier's array layout: the name at index 0 and the boxed Double
        // amount at index 1.
        return new Proof(pair.entry().name, item.name, registration.factory(), registration.modId(),
                registration.registryName(), (String) damage[0], (Double) damage[1], (String) speed[0],
                (Double) speed[1]);
    }

    /** The fresh default properties of the registered item. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        // Item lookup by proof.item() succeeds because pair requires each map key to equal its
        // class's internal name.
        Proof proof = inspect(nodes);
        require(proof.modId().equals(modId) && nodes.get(proof.item()).superName.equals(TARGET_ITEM),
                "Metadata identity and target-only resource view");
        // Stack size 64 and durability 0, since this contract never reads a durability call.
        return plan(modId, version, proof.registryName(), 64, 0);
    }

    /**
     * GETSTATIC Attributes.x, new AttributeModifier(inherited UUID, literal name, literal amount,
     * ADDITION), Builder.put; returns the name and the amount.
     */
    private static Object[] modifier(List<AbstractInsnNode> body, int at, ClassNode item, boolean old,
            String attribute, String uuid) {
        // Nine instructions starting at at are matched; for example, at = 4 covers indices 4
        // through 12.
        String base = old ? "net/minecraft/entity/ai/attributes/" : "net/minecraft/world/entity/ai/attributes/";
        String modifier = base + "AttributeModifier";
        String operation = modifier + "$Operation";
        same(body.get(at), f(Opcodes.GETSTATIC, base + "Attributes", attribute, "L" + base + "Attribute;"));
        same(body.get(at + 1), type(Opcodes.NEW, modifier));
        same(body.get(at + 2), op(Opcodes.DUP));
        // The UUID is read through the owned item, as javac emits an inherited static field.
        same(body.get(at + 3), f(Opcodes.GETSTATIC, item.name, uuid, "Ljava/util/UUID;"));
        // Name must be an LDC String that is not blank and is at most 64 characters long.
        require(body.get(at + 4) instanceof LdcInsnNode name && name.cst instanceof String text
                && !text.isBlank() && text.length() <= 64, "Literal modifier name");
        // The amount sits between the name and the Operation constant, matching the constructor
        // descriptor's UUID, String, double, Operation order.
        double amount = amount(body.get(at + 5));
        same(body.get(at + 6), f(Opcodes.GETSTATIC, operation, "ADDITION", "L" + operation + ";"));
        same(body.get(at + 7), m(Opcodes.INVOKESPECIAL, modifier, "<init>",
                "(Ljava/util/UUID;Ljava/lang/String;DL" + operation + ";)V"));
        same(body.get(at + 8), m(Opcodes.INVOKEVIRTUAL, BUILDER, "put",
                "(Ljava/lang/Object;Ljava/lang/Object;)L" + BUILDER + ";"));
        // Name is read again from the node already checked above, so the cast cannot fail.
        return new Object[] {((LdcInsnNode) body.get(at + 4)).cst, amount};
    }

    /**
     * Accepts only a double literal: DCONST_0, DCONST_1 or an LDC of a Double; an int constant or
     * a Float LDC is refused.
     */
    private static double amount(AbstractInsnNode insn) {
        double value;
        if (insn.getOpcode() == Opcodes.DCONST_0 || insn.getOpcode() == Opcodes.DCONST_1) {
            // Opcode difference gives the constant: DCONST_1 minus DCONST_0 is 1, which widens to
            // 1.0.
            value = insn.getOpcode() - Opcodes.DCONST_0;
        } else if (insn instanceof LdcInsnNode constant && constant.cst instanceof Double number) {
            value = number;
        } else {
            throw new TransformationException("ITEM_ATTRIBUTES_UNSUPPORTED: Literal modifier amount required");
        }
        // Rejects NaN and the infinities, which only an LDC can carry.
        require(Double.isFinite(value), "Finite modifier amount");
        return value;
    }

    /** The entry and the one final direct native Item subclass of a two-class item program. */
    record Pair(ClassNode entry, ClassNode item, boolean old) {}

    /**
     * itemMethods is the exact method count required of the item class; inspectClosed passes 2.
     */
    static Pair pair(Map<String, ClassNode> nodes, int itemMethods) {
        require(nodes.size() == 2, "Exactly entry and final native Item");
        for (Map.Entry<String, ClassNode> nodeEntry : nodes.entrySet()) {
            OperationControl.checkpoint();
            ClassNode node = nodeEntry.getValue();
            // Each class must match its map key, not be a protected definition, and be version
            // 1.8, exactly public final with ACC_SUPER, and implement no interfaces.
            require(nodeEntry.getKey().equals(node.name)
                    && !LegacyReferenceScanner.isProtectedDefinition(node.name)
                    && node.version == Opcodes.V1_8
                    && node.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                    && node.interfaces.isEmpty(), "Closed Java-8 declaration set");
            for (MethodNode method : node.methods) {
                // Every method in both classes must have at most 128 instructions, no try/catch
                // blocks, no declared exceptions and no annotations, and must not be synchronized,
                // native or abstract.
                require(method.instructions.size() <= 128 && ClientConfigContract.empty(method.tryCatchBlocks)
                        && ClientConfigContract.empty(method.exceptions)
                        && ClientConfigContract.empty(method.visibleAnnotations)
                        && ClientConfigContract.empty(method.invisibleAnnotations)
                        && (method.access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT)) == 0, "No exceptional or extra execution effects");
            }
        }
        // Roles are picked by superclass: either Item name for the item, Object for the entry.
        ClassNode item = ClientConfigContract.one(nodes,
                candidate -> Set.of(OLD_ITEM, TARGET_ITEM).contains(candidate.superName), "native Item");
        ClassNode entry = ClientConfigContract.one(nodes,
                candidate -> "java/lang/Object".equals(candidate.superName), "entry");
        // Item must have no fields, no annotations and exactly itemMethods methods.
        require(item.fields.isEmpty() && ClientConfigContract.annotations(item).isEmpty()
                && item.methods.size() == itemMethods, "No owned item state, annotation or extra method");
        // old is true only for the older Item superclass and drives every later name choice.
        return new Pair(entry, item, item.superName.equals(OLD_ITEM));
    }

    record Registration(String factory, String modId, String registryName, int durability) {}

    /**
     * Checks the entry: identity, deferred item register attached to the mod bus, one supplier
     * over a static factory building the item from fresh properties, with durability(n) when
     * asked, and the item constructor that only passes them to super.
     */
    static Registration registration(ClassNode entry, ClassNode item, boolean old, boolean durability) {
        // Properties is the nested class of whichever Item the subclass extends, so its name
        // follows the chosen name set.
        String base = item.superName, props = base + "$Properties";
        // RegistryObject lives in a different package in each name set, which changes the token
        // field's descriptor and register's return type.
        String object = old ? "net/minecraftforge/fml/RegistryObject" : "net/minecraftforge/registries/RegistryObject";
        // Three fields (identity, register, token) and three methods (static initializer,
        // constructor, factory).
        require(entry.fields.size() == 3 && entry.methods.size() == 3, "Only registration state, initializers and factory");
        FieldNode identity = ClientConfigContract.fieldOf(entry, "Ljava/lang/String;");
        FieldNode register = ClientConfigContract.fieldOf(entry, "L" + DEFERRED + ";");
        FieldNode token = ClientConfigContract.fieldOf(entry, "L" + object + ";");
        for (FieldNode field : entry.fields) {
            // Every field, in whatever order, must be exactly public static final.
            require(field.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL),
                    "Public static final registration fields");
        }
        // Mod id must be a compile-time constant of 2 to 64 characters starting with a lowercase
        // letter, so "ab" passes and "a" fails; register and token have no constant value because
        // the initializer assigns them.
        require(identity.value instanceof String literal && literal.matches("[a-z][a-z0-9_]{1,63}")
                && register.value == null && token.value == null, "Literal mod identity");
        String modId = (String) identity.value;
        List<AnnotationNode> annotations = ClientConfigContract.annotations(entry);
        // ASM stores annotation values as alternating name/value entries, so the list must be
        // exactly value followed by the mod id.
        require(annotations.size() == 1 && annotations.get(0).desc.equals("Lnet/minecraftforge/fml/common/Mod;")
                && List.of("value", modId).equals(annotations.get(0).values), "Exact mod identity annotation");
        List<AbstractInsnNode> init = code(method(entry, "<clinit>", "()V", Opcodes.ACC_STATIC));
        // 10 = register creation and storage (0-4), path literal (5), supplier lambda (6),
        // register, store the token and return (7-9).
        require(init.size() == 10, "No early initialization effects");
        String name = registryPath(init, entry, register, modId);
        require(name != null, "Literal simple registry path");
        require(init.get(6) instanceof InvokeDynamicInsnNode, "Static item supplier");
        InvokeDynamicInsnNode supplier = (InvokeDynamicInsnNode) init.get(6);
        // The factory is typed as the native Item or as the owned item, the same in both places.
        require(lambdaSupplier(supplier)
                && supplier.bsmArgs[1] instanceof Handle handle && handle.getTag() == Opcodes.H_INVOKESTATIC
                && !handle.isInterface() && handle.getOwner().equals(entry.name)
                && Set.of("()L" + base + ";", "()L" + item.name + ";").contains(handle.getDesc())
                && Type.getMethodType(handle.getDesc()).equals(supplier.bsmArgs[2]), "Zero-capture owned factory");
        // Second bootstrap argument is the implementation handle, already checked to be a static
        // method of the entry.
        Handle factory = (Handle) supplier.bsmArgs[1];
        registersOnModBus(init, entry, register, token, object);
        // Factory must be private static synthetic, as for a javac lambda body, with the name and
        // descriptor taken from the handle.
        List<AbstractInsnNode> made = code(method(entry, factory.getName(), factory.getDesc(),
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC));
        // Seven instructions, or nine when durability(n) is inserted after the Properties
        // constructor.
        require(made.size() == (durability ? 9 : 7), "Only fresh properties and item construction");
        same(made.get(0), type(Opcodes.NEW, item.name));
        same(made.get(1), op(Opcodes.DUP));
        same(made.get(2), type(Opcodes.NEW, props));
        same(made.get(3), op(Opcodes.DUP));
        same(made.get(4), m(Opcodes.INVOKESPECIAL, props, "<init>", "()V"));
        int capacity = 0;
        if (durability) {
            // For example, a literal 250 passes, while 0 or 40000 is refused.
            capacity = ClientConfigContract.literal(made.get(5));
            require(capacity >= 1 && capacity <= 32767, "Durability literal in 1..32767");
            same(made.get(6), m(Opcodes.INVOKEVIRTUAL, props, old ? "func_200918_c" : "m_41503_",
                    "(I)L" + props + ";"));
        }
        // Last two instructions are read from the end, so they sit at 5-6 without durability and
        // at 7-8 with it.
        same(made.get(made.size() - 2), m(Opcodes.INVOKESPECIAL, item.name, "<init>", "(L" + props + ";)V"));
        same(made.get(made.size() - 1), op(Opcodes.ARETURN));
        // Item constructor must be exactly four instructions that pass the Properties argument
        // unchanged to the native Item constructor.
        exact(method(item, "<init>", "(L" + props + ";)V", Opcodes.ACC_PUBLIC), v(Opcodes.ALOAD, 0),
                v(Opcodes.ALOAD, 1), m(Opcodes.INVOKESPECIAL, base, "<init>", "(L" + props + ";)V"),
                op(Opcodes.RETURN));
        // capacity stays 0 when durability is not requested.
        return new Registration(factory.getName(), modId, name, capacity);
    }

    /**
     * Slots 0-4 of the entry's initializer create and store the deferred item register of modId;
     * returns slot 5's literal simple registry path, or null.
     */
    static String registryPath(List<AbstractInsnNode> init, ClassNode entry, FieldNode register, String modId) {
        // Slots 0-4 throw on mismatch, but slot 5 yields null, so each caller supplies its own
        // refusal message.
        same(init.get(0), f(Opcodes.GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", "ITEMS",
                "L" + REGISTRY + ";"));
        same(init.get(1), ldc(modId));
        same(init.get(2), m(Opcodes.INVOKESTATIC, DEFERRED, "create",
                "(L" + REGISTRY + ";Ljava/lang/String;)L" + DEFERRED + ";"));
        // Register is stored and then read back from the same field before the path is pushed for
        // the register call at slot 7.
        same(init.get(3), f(Opcodes.PUTSTATIC, entry.name, register.name, register.desc));
        same(init.get(4), f(Opcodes.GETSTATIC, entry.name, register.name, register.desc));
        // Path allows 1 to 128 lowercase letters, digits or underscores; a leading digit is
        // allowed here, unlike in the mod id.
        return init.get(5) instanceof LdcInsnNode path && path.cst instanceof String text
                && text.matches("[a-z0-9_]{1,128}") ? text : null;
    }

    /**
     * Slots 7-9 register the supplier and store the token, and the entry constructor attaches the
     * register to the mod bus.
     */
    static void registersOnModBus(List<AbstractInsnNode> init, ClassNode entry, FieldNode register,
            FieldNode token, String object) {
        // Return type depends on the name set through object, so the token field must use the same
        // RegistryObject type.
        same(init.get(7), m(Opcodes.INVOKEVIRTUAL, DEFERRED, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + object + ";"));
        same(init.get(8), f(Opcodes.PUTSTATIC, entry.name, token.name, token.desc));
        same(init.get(9), op(Opcodes.RETURN));
        // Entry constructor must be exactly super() followed by attaching the register to the mod
        // event bus, with nothing else.
        exact(method(entry, "<init>", "()V", Opcodes.ACC_PUBLIC), v(Opcodes.ALOAD, 0),
                m(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V"),
                f(Opcodes.GETSTATIC, entry.name, register.name, register.desc),
                m(Opcodes.INVOKESTATIC, CONTEXT, "get", "()L" + CONTEXT + ";"),
                m(Opcodes.INVOKEVIRTUAL, CONTEXT, "getModEventBus", "()L" + BUS + ";"),
                m(Opcodes.INVOKEVIRTUAL, DEFERRED, "register", "(L" + BUS + ";)V"), op(Opcodes.RETURN));
    }

    /** A javac Supplier lambda: get() through LambdaMetafactory.metafactory, erased to Object. */
    static boolean lambdaSupplier(InvokeDynamicInsnNode supplier) {
        // Requires a zero-capture get() producing a Supplier, bootstrapped through metafactory
        // with three arguments and an erased Object return.
        return supplier.name.equals("get") && supplier.desc.equals("()Ljava/util/function/Supplier;")
                && supplier.bsm.equals(new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory",
                        "metafactory", BSM, false))
                && supplier.bsmArgs.length == 3
                && Type.getMethodType("()Ljava/lang/Object;").equals(supplier.bsmArgs[0]);
    }

    static ContentPlan plan(String modId, String version, String name, int stack, int durability) {
        // Version must be present and not blank.
        require(version != null && !version.isBlank(), "Mod version");
        // Yields one item definition with the given stack size and durability, and empty second
        // and third lists.
        return new ContentPlan(modId, version, List.of(new ContentPlan.ItemDefinition(name, null,
                new ContentPlan.ItemProperties(stack, durability, false, "COMMON", null))), List.of(), List.of());
    }

    /** The jump at index must have the opcode and land on the real instruction at target. */
    static void branch(MethodNode method, List<AbstractInsnNode> code, int index, int opcode, int target) {
        // Label must belong to this method's instruction list; otherwise the walk below could
        // reach code from another method.
        require(code.get(index) instanceof JumpInsnNode jump && jump.getOpcode() == opcode
                && method.instructions.indexOf(jump.label) >= 0, "Exact owned branch");
        AbstractInsnNode cursor = ((JumpInsnNode) code.get(index)).label;
        // Labels, line numbers and frames have negative opcodes, so the walk stops at the first
        // real instruction after the label.
        while (cursor != null && cursor.getOpcode() < 0) {
            cursor = cursor.getNext();
        }
        // Compared by identity, so the target must be that exact node in the code list.
        require(cursor == code.get(target), "Exact branch target");
    }

    /**
     * Every refusal built here carries the same prefix that inspect checks for.
     */
    private static void require(boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException("ITEM_ATTRIBUTES_UNSUPPORTED: " + reason);
        }
    }
}
