/*
 * Inserts a call to the registry.simple-content.v1 adapter into a class whose only member is a
 * no-arg constructor that just calls Object's constructor and returns. Every shape check throws
 * before the method is changed, so a rejected class stays unmodified, and after insertion a single
 * ADAPTER_CALL entry is logged.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.conversion.TransformationBindings;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.runtime.compat.AdapterDescriptor;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

final class CompatibilityAdapterTransformer {
    void transform(ClassNode target, String modId, String planResource, String sourceLocation,
                   TransformationBindings bindings, TransformationLog log) {
        AdapterDescriptor adapter = bindings.require("registry.simple-content.v1");
        // The inserted instruction sequence matches only this adapter descriptor.
        if (!adapter.descriptor().equals("(Ljava/lang/String;Ljava/lang/ClassLoader;Ljava/lang/String;)V")) {
            throw new TransformationException("Bootstrap adapter ABI changed without a verified instruction recipe");
        }
        // The class must consist of exactly one method and no fields; any other shape throws
        // before changes.
        if (target.methods.size() != 1 || !target.fields.isEmpty()) {
            throw new TransformationException("Adapter insertion requires the finite bootstrap");
        }
        MethodNode method = target.methods.get(0);
        // Labels, line numbers and frames have opcode -1, so this keeps only real instructions for
        // the three-step shape check.
        List<AbstractInsnNode> executable = Arrays.stream(method.instructions.toArray())
                .filter(i -> i.getOpcode() >= 0).toList();
        // Only a no-arg constructor consisting of super() and return is patched.
        if (!method.name.equals("<init>") || !method.desc.equals("()V") || executable.size() != 3
                || !(executable.get(0) instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == 0)
                || !(executable.get(1) instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                && call.owner.equals("java/lang/Object") && call.name.equals("<init>") && call.desc.equals("()V"))
                || executable.get(2).getOpcode() != Opcodes.RETURN) {
            throw new TransformationException("Unexpected code before adapter insertion; no speculative patch applied");
        }
        // Pushes arguments in descriptor order: modId as a String, then the target's Class
        // constant, which getClassLoader turns into its ClassLoader, then planResource; the void
        // static call pops all three, leaving the stack empty at RETURN.
        InsnList instructions = new InsnList();
        instructions.add(new LdcInsnNode(modId));
        instructions.add(new LdcInsnNode(Type.getObjectType(target.name)));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getClassLoader",
                "()Ljava/lang/ClassLoader;", false));
        instructions.add(new LdcInsnNode(planResource));
        instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, adapter.owner(), adapter.method(), adapter.descriptor(), false));
        // Inserting before RETURN places the call after INVOKESPECIAL, so the object is
        // constructed before the adapter runs.
        method.instructions.insertBefore(executable.get(2), instructions);
        // Records the inserted call with the adapter's owner, name, descriptor and id.
        log.add(TransformationLog.Kind.ADAPTER_CALL, sourceLocation + "#<init>()V",
                "<no target registration call>",
                adapter.owner() + '.' + adapter.method() + adapter.descriptor(),
                "simple-content-v1:insert-bootstrap-call",
                MappingConfidence.VERIFIED,
                "Exact public static adapter entrypoint; runtime validates plan coverage and bindings before native registration.",
                adapter.id());
    }
}
