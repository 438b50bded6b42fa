/*
 * Checks a closed set of owned Java 8 classes against one narrow mod shape and, when it holds,
 * returns a one-item ContentPlan carrying the proven stack size. Each of the three validate entry
 * points wraps a private check in prefixed. Each check runs registration() to prove the entry
 * class, its static initializer and the item supplier, and to confirm that no other class touches
 * registration. It then finds the constructor that builds the item's Properties and reads its
 * stack-size operand through properties(). TransformationExceptions raised inside a check leave
 * with a single LOGIC_PROFILE_SHAPE prefix.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.same;
import static dev.raltelor.converter.conversion.ClientConfigContract.type;
import static dev.raltelor.converter.conversion.ClientConfigContract.v;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.linkage.OwnedConstructorGraph;
import dev.raltelor.converter.transformation.linkage.OwnedItemHierarchy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Resource view of the target-namespace logic-preserving-v1 language: one @Mod entry whose only
 * effect is registering one Item through a deferred register, plus owned logic classes that
 * register nothing. Only the registered item's stack size reaches the content plan.
 */
final class LogicProfileShape {
    private static final String ITEM = "net/minecraft/world/item/Item";
    private static final String PROPS = ITEM + "$Properties";
    /**
     * Method name that properties() requires for the Properties call taking the stack size,
     * matched with descriptor (I)Lnet/minecraft/world/item/Item$Properties;.
     */
    private static final String STACKS_TO = "m_41487_";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String DEFERRED = "net/minecraftforge/registries/DeferredRegister";
    private static final String OBJECT = "net/minecraftforge/registries/RegistryObject";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    /** Registration types only the entry may touch, so helpers cannot hide further content. */
    private static final Set<String> REGISTRATION = Set.of(DEFERRED, OBJECT,
            "net/minecraftforge/registries/ForgeRegistries", CONTEXT);

    private LogicProfileShape() {}

    /** Entry plus one direct native Item subclass whose single constructor fixes the stack size. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        // Wrapping in prefixed keeps the prefix on refusals that come from the helper contract
        // classes as well as from require.
        return prefixed(() -> validateClosed(nodes, modId, version));
    }

    private static ContentPlan validateClosed(Map<String, ClassNode> nodes, String modId, String version) {
        Registration registration = registration(nodes, modId);
        ClassNode item = registration.item();
        // The item must extend Item directly, so the single constructor checked next is the one
        // whose super call receives the Properties.
        require(ITEM.equals(item.superName), "Registered item must directly extend the target Item");
        List<MethodNode> constructors = constructors(item);
        // Access must equal ACC_PUBLIC exactly, so a constructor with any extra flag, such as
        // varargs or synthetic, is refused.
        require(constructors.size() == 1 && constructors.get(0).desc.equals("()V")
                && constructors.get(0).access == Opcodes.ACC_PUBLIC, "One public no-argument item constructor");
        // An empty argument list gives properties() no parameter values, so instruction 4 of the
        // constructor has to supply the stack size on its own.
        int stack = properties(code(constructors.get(0)), List.of());
        return plan(modId, version, registration.name(), stack);
    }

    /** The registered leaf of the proved hierarchy; its abstract base fixes the stack size. */
    static ContentPlan validateOwnedHierarchy(Map<String, ClassNode> nodes, String modId, String version,
            OwnedItemHierarchy.Proof proof) {
        return prefixed(() -> hierarchyClosed(nodes, modId, version, proof));
    }

    private static ContentPlan hierarchyClosed(Map<String, ClassNode> nodes, String modId, String version,
            OwnedItemHierarchy.Proof proof) {
        // A proof about some other native base class is refused before any class is examined.
        require(ITEM.equals(proof.nativeItem()), "Target-native hierarchy proof required");
        Registration registration = registration(nodes, modId);
        ClassNode leaf = registration.item();
        ClassNode base = nodes.get(proof.base());
        // This pins a two-level chain, leaf extends base extends Item, with the base required to
        // be one of the owned nodes.
        require(leaf.name.equals(proof.leaf()) && base != null && leaf.superName.equals(base.name)
                && ITEM.equals(base.superName), "The registered item must be the proved leaf");
        List<MethodNode> baseConstructors = constructors(base);
        // The base constructor must be exactly protected, unlike the public constructor required
        // in validateClosed.
        require(baseConstructors.size() == 1 && baseConstructors.get(0).desc.equals("()V")
                && baseConstructors.get(0).access == Opcodes.ACC_PROTECTED, "One protected base constructor");
        List<MethodNode> leafConstructors = constructors(leaf);
        require(leafConstructors.size() == 1 && leafConstructors.get(0).desc.equals("()V"),
                "One leaf constructor");
        // The leaf adds no construction effect of its own: super() and return.
        ClientConfigContract.exact(leafConstructors.get(0), v(Opcodes.ALOAD, 0),
                m(Opcodes.INVOKESPECIAL, base.name, "<init>", "()V"), op(Opcodes.RETURN));
        // The stack size comes from the base constructor because the leaf constructor was just
        // shown to only call super().
        int stack = properties(code(baseConstructors.get(0)), List.of());
        return plan(modId, version, registration.name(), stack);
    }

    /** The registered item's this() chain; the terminal constructor fixes the stack size. */
    static ContentPlan validateOwnedConstructors(Map<String, ClassNode> nodes, String modId, String version) {
        return prefixed(() -> constructorsClosed(nodes, modId, version));
    }

    private static ContentPlan constructorsClosed(Map<String, ClassNode> nodes, String modId, String version) {
        Registration registration = registration(nodes, modId);
        ClassNode item = registration.item();
        require(ITEM.equals(item.superName), "Registered item must directly extend the target Item");
        // The single class with more than one constructor has to be the registered item itself,
        // otherwise the next check refuses.
        OwnedConstructorGraph.Proof proof = constructorProof(nodes);
        require(proof.owner().equals(item.name), "The delegating constructors must be the registered item's");
        // Steps are taken in chain order. Each delegating step is checked and skipped, and the
        // first step with no delegation target is treated as terminal, producing the plan.
        for (OwnedConstructorGraph.Step step : proof.chain()) {
            // The constructor for each step is looked up by its descriptor among the item's
            // constructors.
            MethodNode ctor = constructors(item).stream()
                    .filter(candidate -> candidate.desc.equals(step.descriptor())).findFirst().orElseThrow();
            List<AbstractInsnNode> ctorCode = code(ctor);
            if (step.delegatesTo().isPresent()) {
                // Delegating constructors hold only the proved this(...) prefix and RETURN.
                require(ctorCode.size() == step.delegatesTo().get().length(), "Delegation only");
                same(ctorCode.get(ctorCode.size() - 1), op(Opcodes.RETURN));
            } else {
                // The terminal step's argument values are passed so the stacksTo operand may be a
                // parameter filled in by the this(...) chain rather than only a literal.
                int stack = properties(ctorCode, step.arguments());
                return plan(modId, version, registration.name(), stack);
            }
        }
        throw failure("Constructor chain without terminal");
    }

    /** Proof of the one owned class that declares more than one constructor. */
    static OwnedConstructorGraph.Proof constructorProof(Map<String, ClassNode> nodes) {
        // Owners are the classes with at least two <init> methods. With an entry that has one
        // constructor and an item that has three, the item is the only owner.
        List<ClassNode> owners = nodes.values().stream()
                .filter(node -> constructors(node).size() > 1).toList();
        require(owners.size() == 1, "Exactly one owned delegating constructor graph");
        return OwnedConstructorGraph.inspect(owners.get(0));
    }

    private record Registration(ClassNode entry, ClassNode item, String name) {}

    /**
     * Proves the closed set, the entry envelope and the supplier, and returns the registered owned
     * class with its registry path.
     */
    private static Registration registration(Map<String, ClassNode> nodes, String modId) {
        // The bounds allow from 2 classes (entry and item) up to 32 classes (entry, item and 30
        // helpers).
        require(nodes.size() >= 2 && nodes.size() <= 32, "Entry, item and at most 30 helpers");
        // The pattern is a lowercase letter followed by 1 to 63 lowercase letters, digits or
        // underscores, so "ab" passes while "a" and "Ab" are refused.
        require(modId.matches("[a-z][a-z0-9_]{1,63}"), "Metadata mod identity");
        for (Map.Entry<String, ClassNode> pair : nodes.entrySet()) {
            OperationControl.checkpoint();
            ClassNode node = pair.getValue();
            // The map key must equal the internal name, the name must not be a protected
            // definition, and the class-file version must be exactly Java 8.
            require(pair.getKey().equals(node.name)
                    && !LegacyReferenceScanner.isProtectedDefinition(node.name)
                    && node.version == Opcodes.V1_8, "Owned Java-8 class identity");
        }
        // The entry is chosen by the Mod annotation descriptor.
        ClassNode entry = ClientConfigContract.one(nodes, node -> ClientConfigContract.annotations(node).stream()
                .anyMatch(annotation -> MOD.equals(annotation.desc)), "entry");
        List<AnnotationNode> annotations = ClientConfigContract.annotations(entry);
        // ASM stores annotation element pairs as a flat name/value list, so ["value", modId] means
        // the annotation carries only value = modId.
        require(entry.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                && "java/lang/Object".equals(entry.superName) && entry.interfaces.isEmpty()
                && annotations.size() == 1 && List.of("value", modId).equals(annotations.get(0).values),
                "Final Object entry with the exact mod identity annotation");
        // Three fields and two methods leave room for only the identity, register and token fields
        // plus the static initializer and one other method.
        require(entry.fields.size() == 3 && entry.methods.size() == 2, "Only registration state and initializers");
        FieldNode identity = ClientConfigContract.fieldOf(entry, "Ljava/lang/String;");
        FieldNode register = ClientConfigContract.fieldOf(entry, "L" + DEFERRED + ";");
        FieldNode token = ClientConfigContract.fieldOf(entry, "L" + OBJECT + ";");
        for (FieldNode field : entry.fields) {
            require(field.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL),
                    "Public static final registration fields");
        }
        // The String field must hold modId as its constant value. The register and token fields
        // carry no constant, so they can only be assigned in <clinit>.
        require(modId.equals(identity.value) && register.value == null && token.value == null,
                "Literal mod identity constant");
        List<AbstractInsnNode> init = code(ClientConfigContract.method(entry, "<clinit>", "()V", Opcodes.ACC_STATIC));
        // Requiring exactly ten instructions fixes the positions that registryPath, the supplier
        // check at index 6 and registersOnModBus depend on.
        require(init.size() == 10, "No early initialization effects");
        String name = ItemAttributeContract.registryPath(init, entry, register, modId);
        require(name != null, "Literal simple registry path");
        require(init.get(6) instanceof InvokeDynamicInsnNode, "Exact item supplier");
        InvokeDynamicInsnNode supplier = (InvokeDynamicInsnNode) init.get(6);
        // In the LambdaMetafactory argument layout, index 1 is the implementation handle. An
        // H_NEWINVOKESPECIAL handle to a no-argument <init> is a constructor reference of the form
        // Item::new.
        require(ItemAttributeContract.lambdaSupplier(supplier)
                && supplier.bsmArgs[1] instanceof Handle handle
                && handle.getTag() == Opcodes.H_NEWINVOKESPECIAL && !handle.isInterface()
                && handle.getName().equals("<init>") && handle.getDesc().equals("()V"),
                "Owned no-argument item constructor supplier");
        // A handle owner outside the owned nodes yields null and is refused, as is a supplier that
        // constructs the entry.
        ClassNode item = nodes.get(((Handle) supplier.bsmArgs[1]).getOwner());
        require(item != null && item != entry, "Supplier must construct an owned item");
        // The supplier is typed as the owned item or as the native Item.
        require(Set.of(Type.getMethodType("()L" + item.name + ";"), Type.getMethodType("()L" + ITEM + ";"))
                .contains(supplier.bsmArgs[2]), "Supplier typed as the item");
        ItemAttributeContract.registersOnModBus(init, entry, register, token, OBJECT);
        // The item class must be final and stateless, with no interfaces, fields, annotations or
        // static initializer.
        require(item.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                && item.interfaces.isEmpty() && item.fields.isEmpty()
                && ClientConfigContract.annotations(item).isEmpty()
                && item.methods.stream().noneMatch(method -> method.name.equals("<clinit>")),
                "Final stateless registered item");
        // The item class is scanned here too, so its own methods cannot reach the registration
        // types or construct further instances of itself.
        for (ClassNode node : nodes.values()) {
            if (node == entry) continue;
            require(ClientConfigContract.annotations(node).isEmpty(), "Only the entry is annotated");
            // Nothing but the entry registers content, so the plan below is the whole inventory.
            for (MethodNode method : node.methods) {
                for (AbstractInsnNode instruction : method.instructions) {
                    // Only method and field instructions carry an owner. Every other instruction
                    // yields null and passes this check.
                    String owner = instruction instanceof MethodInsnNode call ? call.owner
                            : instruction instanceof FieldInsnNode field ? field.owner : null;
                    require(owner == null || !REGISTRATION.contains(owner), "Registration outside the entry");
                    // A constructor handle to the item in any invokedynamic outside the entry
                    // would create the item a second way, so it is refused.
                    require(!(instruction instanceof InvokeDynamicInsnNode dynamic)
                            || Arrays.stream(dynamic.bsmArgs).noneMatch(argument -> argument instanceof Handle h
                                    && h.getTag() == Opcodes.H_NEWINVOKESPECIAL && h.getOwner().equals(item.name)),
                            "Item constructed outside the registration supplier");
                }
            }
        }
        return new Registration(entry, item, name);
    }

    /**
     * Checks ALOAD 0, new Properties().stacksTo(n), super(properties), RETURN, with n a literal or
     * a parameter of the given argument values, and returns n.
     */
    private static int properties(List<AbstractInsnNode> ctorCode, List<Integer> arguments) {
        // Exactly eight instructions means ALOAD 0, the Properties construction, the operand,
        // stacksTo, super(properties) and RETURN, with nothing else allowed.
        require(ctorCode.size() == 8, "Only native stack-size construction");
        same(ctorCode.get(0), v(Opcodes.ALOAD, 0));
        same(ctorCode.get(1), type(Opcodes.NEW, PROPS));
        same(ctorCode.get(2), op(Opcodes.DUP));
        same(ctorCode.get(3), m(Opcodes.INVOKESPECIAL, PROPS, "<init>", "()V"));
        // Instruction 4 supplies the stack size, either as a constant or as a parameter resolved
        // against the argument values.
        int stack = OwnedConstructorGraph.argument(ctorCode.get(4), arguments);
        // A size of 16 passes, while 0 or 65 is refused.
        require(stack >= 1 && stack <= 64, "Stack size in 1..64");
        same(ctorCode.get(5), m(Opcodes.INVOKEVIRTUAL, PROPS, STACKS_TO, "(I)L" + PROPS + ";"));
        same(ctorCode.get(6), m(Opcodes.INVOKESPECIAL, ITEM, "<init>", "(L" + PROPS + ";)V"));
        same(ctorCode.get(7), op(Opcodes.RETURN));
        return stack;
    }

    private static List<MethodNode> constructors(ClassNode node) {
        // Constructors are identified by the <init> name alone, whatever their access flags or
        // descriptor.
        return node.methods.stream().filter(method -> method.name.equals("<init>")).toList();
    }

    private static ContentPlan plan(String modId, String version, String name, int stack) {
        // The version is checked only here, so a blank version is refused only after the shape has
        // been proven.
        require(version != null && !version.isBlank(), "Mod version");
        // The plan holds one item definition under the proven registry path with the proven stack
        // size. The other item properties are fixed and the two remaining lists are empty.
        return new ContentPlan(modId, version, List.of(new ContentPlan.ItemDefinition(name, null,
                new ContentPlan.ItemProperties(stack, 0, false, "COMMON", null))), List.of(), List.of());
    }

    /** Every refusal leaves with the LOGIC_PROFILE_SHAPE prefix exactly once. */
    private static ContentPlan prefixed(Supplier<ContentPlan> check) {
        try {
            return check.get();
        } catch (TransformationException refusal) {
            // A refusal that already carries the prefix is rethrown as it is, which avoids
            // doubling it.
            if (refusal.getMessage().startsWith("LOGIC_PROFILE_SHAPE:")) throw refusal;
            // Other TransformationExceptions are wrapped with the prefix and keep the original as
            // their cause. For example, "bad path" becomes "LOGIC_PROFILE_SHAPE: bad path".
            throw new TransformationException("LOGIC_PROFILE_SHAPE: " + refusal.getMessage(), refusal);
        }
    }

    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw failure(reason);
        }
    }

    private static TransformationException failure(String reason) {
        // The prefix is added here, so refusals from require and failure pass through prefixed
        // without being wrapped again.
        return new TransformationException("LOGIC_PROFILE_SHAPE: " + reason);
    }
}
