/*
 * Finds exactly one invokedynamic bootstrap handle that is neither static nor a constructor
 * reference, and checks that it captures the enclosing class's own instance as an
 * IntUnaryOperator. The handle must be a virtual handle on an int-to-int public method that the
 * enclosing class declares, used inside a public no-argument factory returning IntUnaryOperator.
 * The enclosing class must be a public final direct Object subclass with no interfaces, no
 * subclass in the set, no static initializer and only a public no-argument constructor. The
 * resulting Proof names the factory, the site's instruction index and the implementation, and can
 * be remapped and serialized.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.MappingResolver;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Capture of one owned helper's non-null {@code this} as an {@code IntUnaryOperator}. The helper must be a
 * public final Object subclass without static initialization, and the only receiver-bound lambda site must
 * target a declared public virtual int implementation. Static and constructor handles are not inspected.
 */
public final class OwnedReceiverHandles {
    private OwnedReceiverHandles() {}

    /**
     * captureDescriptor is the field descriptor of the implementation's class, such as
     * "Lpkg/Helper;" for owner pkg/Helper, matching the single captured receiver.
     */
    public record Proof(
            OwnedItemHierarchy.Member factory,
            int instruction,
            OwnedItemHierarchy.Member implementation,
            String captureDescriptor
    ) {
        /**
         * The capture descriptor is rebuilt from the mapped class name of the implementation's
         * owner rather than from the remapped implementation member; the instruction index is
         * kept.
         */
        public Proof remap(MappingResolver resolver) {
            return new Proof(
                    factory.remap(resolver),
                    instruction,
                    implementation.remap(resolver),
                    "L" + resolver.mapClassName(implementation.owner()) + ";"
            );
        }

        public Map<String, Object> toTree() {
            return Map.of(
                    "schemaVersion", 1,
                    "contract", "owned-receiver-handles-v1",
                    "factory", factory.toTree(),
                    "instruction", instruction,
                    "implementation", implementation.toTree(),
                    "captureDescriptor", captureDescriptor,
                    "handleKind", Opcodes.H_INVOKEVIRTUAL,
                    "receiverRequirement", "PROVEN_NON_NULL_THIS",
                    "classesExecuted", false,
                    "publicationAllowed", false
            );
        }

        /**
         * The factory's class, the argument count and the middle handle are checked, while the
         * enclosing method and instruction index are not, so any matching invokedynamic in that
         * class passes.
         */
        boolean permits(String owner, InvokeDynamicInsnNode dynamic) {
            return owner.equals(factory.owner())
                    && dynamic.bsmArgs.length == 3
                    && dynamic.bsmArgs[1] instanceof Handle handle
                    && handle.getTag() == Opcodes.H_INVOKEVIRTUAL
                    && !handle.isInterface()
                    && handle.getOwner().equals(implementation.owner())
                    && handle.getName().equals(implementation.name())
                    && handle.getDesc().equals(implementation.descriptor());
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes) {
        require(nodes != null && !nodes.isEmpty() && nodes.size() <= 32, "CLASS_BOUND");
        int methods = 0;
        int instructions = 0;
        Proof proof = null;
        // Classes are visited in key order so the reported index and factory do not depend on the
        // input map's order.
        for (ClassNode node : new TreeMap<>(nodes).values()) {
            OperationControl.checkpoint();
            methods += node.methods.size();
            // Method and instruction totals accumulate across classes, so the 256-method and
            // 32768-node limits apply to the whole set.
            require(node.methods.size() <= 128 && methods <= 256, "METHOD_BOUND");
            for (MethodNode method : node.methods) {
                instructions += method.instructions.size();
                require(method.instructions.size() <= 4_096 && instructions <= 32_768, "CODE_BOUND");
                int index = 0;
                for (AbstractInsnNode instruction : method.instructions) {
                    OperationControl.checkpoint();
                    if (instruction.getOpcode() < 0) {
                        continue;
                    }
                    // Every non-invokedynamic real opcode advances the index here, because the
                    // continue bypasses the increment at the bottom of the loop.
                    if (!(instruction instanceof InvokeDynamicInsnNode dynamic)) {
                        index++;
                        continue;
                    }
                    for (Object argument : dynamic.bsmArgs) {
                        if (!(argument instanceof Handle handle)) {
                            continue;
                        }
                        // Static lambda bodies and constructor references are skipped; every other
                        // handle kind, including interface, special and field handles, reaches the
                        // checks below.
                        if (handle.getTag() == Opcodes.H_INVOKESTATIC
                                || handle.getTag() == Opcodes.H_NEWINVOKESPECIAL) {
                            continue;
                        }
                        // A second inspected handle anywhere, even in the same invokedynamic,
                        // fails because a proof is already recorded.
                        require(proof == null, "ONE_RECEIVER_SITE");
                        require(handle.getTag() == Opcodes.H_INVOKEVIRTUAL
                                        && !handle.isInterface()
                                        && handle.getOwner().equals(node.name),
                                "OWNED_VIRTUAL_THIS_ONLY");
                        require(node.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                                        && "java/lang/Object".equals(node.superName)
                                        && node.interfaces.isEmpty(),
                                "FINAL_OBJECT_HELPER_ONLY");
                        require(nodes.values().stream().noneMatch(other -> node.name.equals(other.superName)),
                                "EXTRA_DESCENDANT");
                        require(node.methods.stream().noneMatch(other -> other.name.equals("<clinit>")),
                                "STATIC_INITIALIZATION_UNSUPPORTED");
                        List<MethodNode> constructors =
                                node.methods.stream().filter(other -> other.name.equals("<init>")).toList();
                        require(constructors.size() == 1
                                        && constructors.get(0).access == Opcodes.ACC_PUBLIC
                                        && constructors.get(0).desc.equals("()V"),
                                "HELPER_CONSTRUCTOR");
                        Type functional = Type.getMethodType("(I)I");
                        // Access exactly ACC_PUBLIC makes the factory a non-static instance
                        // method, which has a this to capture.
                        require(method.access == Opcodes.ACC_PUBLIC
                                        && !method.name.startsWith("<")
                                        && method.desc.equals("()Ljava/util/function/IntUnaryOperator;"),
                                "INSTANCE_FACTORY_ONLY");
                        // The call-site descriptor takes exactly one argument of the enclosing
                        // class's type, which is the captured receiver. The handle must be the
                        // very object found in the middle argument slot.
                        require(dynamic.name.equals("applyAsInt")
                                        && dynamic.desc.equals("(L" + node.name
                                                + ";)Ljava/util/function/IntUnaryOperator;")
                                        && dynamic.bsmArgs.length == 3
                                        && dynamic.bsmArgs[1] == handle
                                        && functional.equals(dynamic.bsmArgs[0])
                                        && functional.equals(dynamic.bsmArgs[2]),
                                "EXACT_INT_UNARY_CAPTURE");
                        // The target must be declared in the enclosing class itself; an inherited
                        // method finds no match and fails.
                        List<MethodNode> targets = node.methods.stream()
                                .filter(other -> other.name.equals(handle.getName())
                                        && other.desc.equals(handle.getDesc()))
                                .toList();
                        require(targets.size() == 1
                                        && targets.get(0).access == Opcodes.ACC_PUBLIC
                                        && !handle.getName().startsWith("<")
                                        && handle.getDesc().equals("(I)I"),
                                "DECLARED_PUBLIC_INT_IMPLEMENTATION");
                        // The loop keeps scanning after recording, so any later inspected handle
                        // is still rejected by the single-site check.
                        proof = new Proof(
                                member(node.name, method),
                                index,
                                member(node.name, targets.get(0)),
                                "L" + node.name + ";"
                        );
                    }
                    index++;
                }
            }
        }
        // A set with no inspected handle at all fails instead of producing an empty proof.
        require(proof != null, "RECEIVER_SITE_REQUIRED");
        return proof;
    }

    private static OwnedItemHierarchy.Member member(String owner, MethodNode method) {
        return new OwnedItemHierarchy.Member(owner, method.name, method.desc);
    }

    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new TransformationException("OWNED_RECEIVER: " + reason);
        }
    }
}
