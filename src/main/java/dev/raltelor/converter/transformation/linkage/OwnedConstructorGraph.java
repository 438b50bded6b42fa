/*
 * Checks that an owned class's constructors form one straight delegation chain over int parameters
 * and records the concrete argument values passed along it. inspect first validates each
 * constructor's shape and its single own-constructor call, then scans every method for any other
 * construction of the class. It then follows the chain from the public no-argument constructor,
 * evaluating literal and parameter arguments with argument() over the real-instruction lists that
 * code() returns. The resulting Proof serializes into a map tree through toTree.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Validates an owned class's int-argument constructor delegation chain and records it. */
public final class OwnedConstructorGraph {
    private OwnedConstructorGraph() {
    }

    /** One validated constructor signature in the exact delegation chain. */
    public record Step(String descriptor, List<Integer> arguments, Optional<String> delegatesTo) {
        /**
         * Stores an unmodifiable copy of the argument list.
         */
        public Step {
            arguments = List.copyOf(arguments);
        }

        public Map<String, Object> toTree() {
            // An empty delegatesTo is written as DIRECT_SUPER, which marks the terminal
            // constructor.
            return Map.of("descriptor", descriptor, "arguments", arguments, "delegatesTo", delegatesTo.orElse("DIRECT_SUPER"));
        }
    }

    /** Evidence for one owned int-constructor delegation chain. */
    public record Proof(String owner, List<Step> chain) {
        private static final String CONTRACT = "owned-int-constructor-chain-v1";

        public Proof {
            chain = List.copyOf(chain);
        }

        public Step terminal() {
            // inspect always adds at least the ()V step, so the proofs it builds never have an
            // empty chain.
            return chain.get(chain.size() - 1);
        }

        public Map<String, Object> toTree() {
            return Map.of("schemaVersion", 1, "contract", CONTRACT, "owner", owner, "chain", chain.stream().map(Step::toTree).toList(), "bodiesReplaced", false, "classesExecuted", false, "publicationAllowed", false);
        }
    }

    public static Proof inspect(ClassNode type) {
        // Bounds the class to 128 methods; the loop below bounds each method to 4096 instruction
        // nodes, labels and line numbers included.
        require(type != null && type.methods != null && type.methods.size() <= 128, "CLASS_BOUND");
        Map<String, MethodNode> constructors = new TreeMap<>();
        Map<String, MethodInsnNode> delegations = new TreeMap<>();
        for (MethodNode method : type.methods) {
            OperationControl.checkpoint();
            require(method.instructions != null && method.instructions.size() <= 4096, "METHOD_BOUND");
            if (!method.name.equals("<init>")) continue;
            // Every constructor takes zero to four int parameters and returns void, for example
            // ()V or (III)V.
            require(method.desc.matches("\\(I{0,4}\\)V"), "INT_ARGUMENTS_ONLY");
            // The no-argument constructor must be exactly public and every other constructor
            // exactly private, with no other flags.
            int expectedAccess = method.desc.equals("()V") ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE;
            require(method.access == expectedAccess && constructors.putIfAbsent(method.desc, method) == null, "EXACT_CONSTRUCTOR_ACCESS_OR_DUPLICATE");
            List<AbstractInsnNode> code = code(method);
            require(!code.isEmpty() && code.get(0) instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == 0, "THIS_MUST_BE_FIRST_RECEIVER");
            for (int index = 1; index < code.size(); index++) {
                // Only calls to this class's own constructors are examined; superclass constructor
                // calls are not checked here.
                if (code.get(index) instanceof MethodInsnNode invocation && invocation.owner.equals(type.name) && invocation.name.equals("<init>")) {
                    // Allows one delegation per constructor, placed right after ALOAD 0 and its
                    // arguments. For (II)V, of length 5, the call must sit at index 3, after ALOAD
                    // 0 at index 0 and two argument instructions.
                    require(!delegations.containsKey(method.desc) && invocation.getOpcode() == Opcodes.INVOKESPECIAL && !invocation.itf && invocation.desc.matches("\\(I{0,4}\\)V") && index == invocation.desc.length() - 2, "DELEGATION_PREFIX_OR_OPCODE");
                    // Checks only the form of each argument; the values are discarded. The zero
                    // list is sized to this constructor's parameter count, for example 2 for
                    // (II)V, which bounds the ILOAD slots allowed.
                    for (int argumentIndex = 1; argumentIndex < index; argumentIndex++) argument(code.get(argumentIndex), Collections.nCopies(method.desc.length() - 3, 0));
                    delegations.put(method.desc, invocation);
                }
            }
        }
        // Requires two to five constructors, one of them ()V as the start of the chain.
        require(constructors.size() >= 2 && constructors.size() <= 5 && constructors.containsKey("()V"), "EXPECTED_CHAIN_2_TO_5");
        for (MethodNode method : type.methods) for (AbstractInsnNode instruction : method.instructions) {
            // Any NEW of the class itself fails, in any method.
            if (instruction instanceof TypeInsnNode allocation && allocation.getOpcode() == Opcodes.NEW && allocation.desc.equals(type.name)) require(false, "RECONSTRUCTION_UNSUPPORTED");
            // Every own-constructor call must be the very node recorded as a constructor's
            // delegation, compared by identity.
            if (instruction instanceof MethodInsnNode invocation && invocation.owner.equals(type.name) && invocation.name.equals("<init>")) require(delegations.get(method.desc) == invocation && method.name.equals("<init>"), "UNREVIEWED_CONSTRUCTOR_SITE");
        }
        List<Step> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String current = "()V";
        List<Integer> arguments = List.of();
        // Follows the delegations from ()V with no arguments, turning each call's argument
        // instructions into values from the current constructor's arguments.
        while (true) {
            OperationControl.checkpoint();
            require(constructors.containsKey(current), "MISSING_CONSTRUCTOR");
            require(visited.add(current), "CONSTRUCTOR_CYCLE");
            MethodInsnNode delegation = delegations.get(current);
            chain.add(new Step(current, arguments, Optional.ofNullable(delegation).map(value -> value.desc)));
            if (delegation == null) break;
            List<Integer> next = new ArrayList<>();
            List<AbstractInsnNode> instructions = code(constructors.get(current));
            // Example: ()V runs BIPUSH 7 and calls (I)V, giving [7]; (I)V then runs ILOAD 1 and
            // ICONST_2 and calls (II)V, giving [7, 2].
            for (int index = 1; index < delegation.desc.length() - 2; index++) next.add(argument(instructions.get(index), arguments));
            current = delegation.desc;
            arguments = List.copyOf(next);
        }
        // Each constructor has at most one delegation, so the chain is linear, and any constructor
        // left off it fails.
        require(visited.size() == constructors.size(), "UNREACHABLE_CONSTRUCTOR");
        return new Proof(type.name, chain);
    }

    public static List<AbstractInsnNode> code(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        // Drops labels, line numbers and frames, whose opcode is -1, so list indexes count real
        // instructions only.
        for (AbstractInsnNode instruction : method.instructions) if (instruction.getOpcode() >= 0) result.add(instruction);
        return result;
    }

    public static int argument(AbstractInsnNode instruction, List<Integer> caller) {
        // Each int parameter takes one slot after this in slot 0, so slot k maps to caller
        // argument k-1.
        if (instruction instanceof VarInsnNode load && load.getOpcode() == Opcodes.ILOAD && load.var > 0 && load.var <= caller.size()) return caller.get(load.var - 1);
        int opcode = instruction.getOpcode();
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so the offset from ICONST_0 gives -1
        // through 5.
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) return opcode - Opcodes.ICONST_0;
        if (instruction instanceof IntInsnNode value && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH)) return value.operand;
        // LDC is accepted only with an Integer constant; any other instruction fails.
        if (instruction instanceof LdcInsnNode load && load.cst instanceof Integer value) return value;
        throw new TransformationException("OWNED_CONSTRUCTORS: ARGUMENT_NOT_LITERAL_OR_PARAMETER");
    }

    private static void require(boolean accepted, String reason) {
        if (!accepted) throw new TransformationException("OWNED_CONSTRUCTORS: " + reason);
    }
}
