/*
 * Checks that a transformed class kept its executable logic. `verify` compares a before and after
 * `ClassNode` on identity, debug source, field flags and constants, and a per-method outline built
 * by `shape`. That outline drops symbol names, so renamed owners, members and types still match.
 * Fields and methods are paired by list position, so member order must be kept. The first failed
 * check throws a `TransformationException` through `require`.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

final class LogicBodyPreservation {
    private LogicBodyPreservation() {}

    /**
     * Field and method names and descriptors are never compared here, only flags, constants and
     * body outlines, so renamed members pass while reordered ones fail.
     */
    static void verify(ClassNode before, ClassNode after) {
        require(before.name.equals(after.name) && before.version == after.version && before.access == after.access,
                "Owned class identity/version/access changed");
        require(Objects.equals(before.sourceFile, after.sourceFile)
                && Objects.equals(before.sourceDebug, after.sourceDebug), "Debug source lost");
        // Equal counts are checked first, which also keeps the `after.fields.get(i)` and
        // `after.methods.get(i)` calls below in range.
        require(before.fields.size() == after.fields.size() && before.methods.size() == after.methods.size(),
                "Owned members lost or generated");
        for (int i = 0; i < before.fields.size(); i++) {
            FieldNode a = before.fields.get(i);
            FieldNode b = after.fields.get(i);
            // `Objects.equals` lets two null initial values match; a constant going from 5 to 6
            // fails.
            require(a.access == b.access && Objects.equals(a.value, b.value), "Field state/constant changed");
        }
        for (int i = 0; i < before.methods.size(); i++) {
            MethodNode a = before.methods.get(i);
            MethodNode b = after.methods.get(i);
            require(a.access == b.access && shape(a).equals(shape(b)),
                    "Executable body/control flow changed: " + before.name + "." + a.name + a.desc);
        }
    }

    // Builds a comparable outline of the method body; owner/name/descriptor references are left out
    // so that remapped symbols do not count as changes, and labels are replaced by their position.
    private static List<Object> shape(MethodNode method) {
        List<Object> shape = new ArrayList<>();
        // Keyed by node identity, and numbered in a separate first pass so that forward jump
        // targets already have a number when the second pass reaches the jump; otherwise they
        // would map to null.
        Map<LabelNode, Integer> labels = new IdentityHashMap<>();
        int next = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                labels.put(label, next++);
            }
        }
        for (AbstractInsnNode instruction : method.instructions) {
            List<Object> entry = new ArrayList<>();
            // Pseudo-instructions such as labels and line numbers report opcode -1, so the extra
            // values added below are what tell them apart.
            entry.add(instruction.getOpcode());
            if (instruction instanceof LabelNode label) {
                entry.add(labels.get(label));
            } else if (instruction instanceof FrameNode) {
                // Frames add no entry at all, so differing stack map frames never count as a
                // change.
                continue;
            } else if (instruction instanceof LineNumberNode line) {
                entry.add(line.line);
                entry.add(labels.get(line.start));
            } else if (instruction instanceof VarInsnNode variable) {
                entry.add(variable.var);
            } else if (instruction instanceof IntInsnNode integer) {
                entry.add(integer.operand);
            } else if (instruction instanceof IincInsnNode increment) {
                entry.add(increment.var);
                entry.add(increment.incr);
            } else if (instruction instanceof JumpInsnNode jump) {
                entry.add(labels.get(jump.label));
            } else if (instruction instanceof TableSwitchInsnNode table) {
                entry.add(table.min);
                entry.add(table.max);
                entry.add(labels.get(table.dflt));
                entry.add(table.labels.stream().map(labels::get).toList());
            } else if (instruction instanceof LookupSwitchInsnNode lookup) {
                entry.add(lookup.keys);
                entry.add(labels.get(lookup.dflt));
                entry.add(lookup.labels.stream().map(labels::get).toList());
            } else if (instruction instanceof LdcInsnNode constant) {
                entry.add(constantShape(constant.cst));
            } else if (instruction instanceof MethodInsnNode call) {
                // The opcode already distinguishes virtual, static, special and interface calls;
                // owner, name and descriptor are left out, so only the interface flag is added.
                entry.add(call.itf);
            } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                // The invokedynamic name is kept as-is, so renaming it is treated as a body
                // change.
                entry.add(dynamic.name);
                entry.add(constantShape(dynamic.bsm));
                entry.add(Arrays.stream(dynamic.bsmArgs).map(LogicBodyPreservation::constantShape).toList());
            } else if (instruction instanceof MultiANewArrayInsnNode array) {
                entry.add(array.dims);
            }
            shape.add(entry);
        }
        for (TryCatchBlockNode handler : method.tryCatchBlocks) {
            // Only whether the handler catches everything is recorded, since a typed catch's
            // exception class may be renamed.
            shape.add(Arrays.asList("handler", labels.get(handler.start), labels.get(handler.end),
                    labels.get(handler.handler), handler.type == null));
        }
        // The local variable table can be absent; when present, local names and slot indexes must
        // match, so renaming a local fails the check.
        if (method.localVariables != null) {
            for (LocalVariableNode local : method.localVariables) {
                shape.add(Arrays.asList(
                        "local", local.name, local.index, labels.get(local.start), labels.get(local.end)));
            }
        }
        return shape;
    }

    // Types and handles may be remapped, so only their kind is compared.
    private static Object constantShape(Object value) {
        if (value instanceof Type type) {
            // The sort separates, for example, an object type from an array or method type without
            // comparing class names.
            return List.of("mapped-type", type.getSort());
        }
        if (value instanceof Handle handle) {
            return List.of("mapped-handle", handle.getTag(), handle.isInterface());
        }
        // Other constants, such as numbers and strings, are compared by value, so editing a string
        // literal is reported.
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new TransformationException(message);
        }
    }
}
