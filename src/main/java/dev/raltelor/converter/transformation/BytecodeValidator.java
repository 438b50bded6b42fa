package dev.raltelor.converter.transformation;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.BasicVerifier;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.SimpleVerifier;
import org.objectweb.asm.util.CheckClassAdapter;

/** Offline verifier for class files. */
@SuppressWarnings("unchecked")
public final class BytecodeValidator {
    private BytecodeValidator() {}

    /** Checks structural, StackMapTable and basic control-flow typing only. */
    public static void validate(byte[] bytecode) {
        validateInternal(bytecode, null);
    }

    /** Binds typed verification to complete, caller-owned classes offline. */
    public static void validate(byte[] bytecode, Map<String, byte[]> hierarchyClasses) {
        if (hierarchyClasses == null) throw new TransformationException("Offline hierarchy must not be null");
        validateInternal(bytecode, hierarchyClasses);
    }

    private static void validateInternal(byte[] bytecode, Map<String, byte[]> supplied) {
        OperationControl.checkpoint();
        String owner = "<unreadable class>";
        try {
            if (bytecode == null || bytecode.length < 8 || (bytecode[0] & 0xff) != 0xca
                    || (bytecode[1] & 0xff) != 0xfe || (bytecode[2] & 0xff) != 0xba
                    || (bytecode[3] & 0xff) != 0xbe) {
                throw new IllegalArgumentException("Missing or invalid CAFEBABE class-file header");
            }
            ClassReader reader = new ClassReader(bytecode);
            owner = reader.getClassName();
            reader.accept(new CheckClassAdapter(new ClassWriter(0), true), ClassReader.EXPAND_FRAMES);
            OperationControl.checkpoint();
            ClassNode node = new ClassNode(Opcodes.ASM9);
            reader.accept(node, ClassReader.EXPAND_FRAMES);
            duplicates(node);
            ClassHierarchy hierarchy = null;
            if (supplied != null) {
                HashMap<String, byte[]> allClasses = new HashMap<>(supplied);
                allClasses.remove(owner + ".class");
                allClasses.put(owner, bytecode);
                hierarchy = new ClassHierarchy(allClasses);
            }
            for (MethodNode method : node.methods) {
                OperationControl.checkpoint();
                if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) continue;
                Interpreter interpreter = hierarchy == null ? new BasicVerifier() : new OfflineVerifier(node, hierarchy);
                Frame<BasicValue>[] frames = new Analyzer<BasicValue>(interpreter) {
                    @Override protected void newControlFlowEdge(int from, int to) { OperationControl.checkpoint(); }
                    @Override protected boolean newControlFlowExceptionEdge(int from, int to) { OperationControl.checkpoint(); return true; }
                }.analyze(node.name, method);
                validateStackMaps(node, method, frames, hierarchy);
            }
        } catch (OperationStoppedException stopped) {
            throw stopped;
        } catch (TransformationException exception) {
            throw exception;
        } catch (RuntimeException | AnalyzerException exception) {
            OperationStoppedException.rethrowIfPresent(exception);
            throw new TransformationException("Invalid bytecode in " + owner + ": " + exception.getMessage());
        }
    }

    private static void duplicates(ClassNode node) {
        Set<String> fields = new HashSet<>();
        node.fields.forEach(field -> {
            if (!fields.add(field.name + '\u0000' + field.desc)) {
                throw new TransformationException("Duplicate field in " + node.name + ": " + field.name + field.desc);
            }
        });
        Set<String> methods = new HashSet<>();
        node.methods.forEach(method -> {
            if (!methods.add(method.name + method.desc)) {
                throw new TransformationException("Duplicate method in " + node.name + ": " + method.name + method.desc);
            }
        });
        if (new HashSet<>(node.interfaces).size() != node.interfaces.size()) {
            throw new TransformationException("Duplicate interface in " + node.name);
        }
    }

    /** Requires a declared frame at every branch target and handler, and checks declared frames against inferred ones. */
    private static void validateStackMaps(ClassNode owner, MethodNode method, Frame<BasicValue>[] inferred,
                                          ClassHierarchy hierarchy) {
        if ((owner.version & 0xffff) < Opcodes.V1_7) return;
        Set<LabelNode> targets = new HashSet<>();
        for (AbstractInsnNode instruction : method.instructions) {
            OperationControl.checkpoint();
            if (instruction instanceof JumpInsnNode jump) targets.add(jump.label);
            if (instruction instanceof TableSwitchInsnNode table) {
                targets.add(table.dflt);
                targets.addAll(table.labels);
            }
            if (instruction instanceof LookupSwitchInsnNode lookup) {
                targets.add(lookup.dflt);
                targets.addAll(lookup.labels);
            }
        }
        method.tryCatchBlocks.forEach(block -> targets.add(block.handler));
        AbstractInsnNode firstOpcode = firstOpcode(method.instructions.getFirst());
        for (LabelNode target : targets) {
            if (firstOpcode(target) == firstOpcode) continue;
            boolean found = false;
            for (AbstractInsnNode next = target.getNext(); next != null && next.getOpcode() < 0; next = next.getNext()) {
                if (next instanceof FrameNode) { found = true; }
            }
            if (!found) throw new TransformationException("Missing StackMap frame at branch/handler in " + owner.name + '.' + method.name + method.desc);
        }
        for (int index = 0; index < method.instructions.size(); index++) {
            if (!(method.instructions.get(index) instanceof FrameNode declared) || inferred[index] == null) continue;
            Frame<BasicValue> expected = inferred[index];
            List<Object> stack = declared.stack == null ? List.of() : declared.stack;
            if (stack.size() != expected.getStackSize()) throw new TransformationException("StackMap stack size mismatch in " + owner.name + '.' + method.name);
            for (int slot = 0; slot < stack.size(); slot++) {
                checkFrameType(stack.get(slot), expected.getStack(slot), false, owner.name, method.name, hierarchy);
            }
            int slot = 0;
            for (Object local : declared.local == null ? List.<Object>of() : declared.local) {
                if (slot >= expected.getLocals()) throw new TransformationException("StackMap locals exceed max_locals in " + owner.name + '.' + method.name);
                checkFrameType(local, expected.getLocal(slot), true, owner.name, method.name, hierarchy);
                slot += local.equals(Opcodes.LONG) || local.equals(Opcodes.DOUBLE) ? 2 : 1;
            }
        }
    }

    private static AbstractInsnNode firstOpcode(AbstractInsnNode instruction) {
        for (; instruction != null && instruction.getOpcode() < 0; instruction = instruction.getNext()) {}
        return instruction;
    }

    private static void checkFrameType(Object declared, BasicValue inferred, boolean local, String owner, String method, ClassHierarchy hierarchy) {
        if (local && declared.equals(Opcodes.TOP)) return;
        boolean valid;
        if (declared.equals(Opcodes.INTEGER)) valid = BasicValue.INT_VALUE.equals(inferred);
        else if (declared.equals(Opcodes.FLOAT)) valid = BasicValue.FLOAT_VALUE.equals(inferred);
        else if (declared.equals(Opcodes.LONG)) valid = BasicValue.LONG_VALUE.equals(inferred);
        else if (declared.equals(Opcodes.DOUBLE)) valid = BasicValue.DOUBLE_VALUE.equals(inferred);
        else if (declared.equals(Opcodes.TOP)) valid = BasicValue.UNINITIALIZED_VALUE.equals(inferred);
        else {
            // Reference types are only checked for assignability when a hierarchy is supplied.
            valid = inferred.isReference();
            if (valid && hierarchy != null && declared instanceof String name && !inferred.getType().equals(Type.getObjectType("null"))) {
                valid = hierarchy.isAssignable(Type.getObjectType(name), inferred.getType());
            }
        }
        if (!valid) throw new TransformationException("StackMap type mismatch in " + owner + '.' + method);
    }

    /** Interface-aware verifier backed by the offline class hierarchy instead of classloading. */
    private static final class OfflineVerifier extends SimpleVerifier {
        private final ClassHierarchy hierarchy;
        private OfflineVerifier(ClassNode node, ClassHierarchy hierarchy) {
            super(Opcodes.ASM9, Type.getObjectType(node.name),
                    node.superName == null ? null : Type.getObjectType(node.superName),
                    node.interfaces.stream().map(Type::getObjectType).toList(),
                    (node.access & Opcodes.ACC_INTERFACE) != 0);
            this.hierarchy = hierarchy;
        }
        @Override protected boolean isInterface(Type type) { return hierarchy.isInterface(type); }
        @Override protected Type getSuperClass(Type type) { return hierarchy.superType(type); }
        @Override protected boolean isAssignableFrom(Type target, Type source) { return hierarchy.isAssignable(target, source); }
        @Override protected boolean isSubTypeOf(BasicValue value, BasicValue expected) {
            Type actualType = value.getType();
            Type expectedType = expected.getType();
            if (actualType == null || expectedType == null) return actualType == expectedType;
            if (actualType.equals(expectedType)) return true;
            if ((expectedType.getSort() == Type.OBJECT || expectedType.getSort() == Type.ARRAY)
                    && actualType.equals(NULL_TYPE)) return true;
            return hierarchy.isAssignable(expectedType, actualType);
        }
        @Override protected Class<?> getClass(Type type) {
            throw new TransformationException("Classloading is forbidden during offline verification: " + type);
        }
    }
}
