/*
 * Lowers a set of remapped registration classes to a single bootstrap class. It first logs how
 * each field, each method and each non-entrypoint class of the input map is consumed. It then
 * builds a new class under the entrypoint name that carries only a @Mod annotation and a
 * constructor that calls Object's constructor. The input ClassNodes are only read; the returned
 * node stands in their place. location derives a package-relative source path for a class node.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.conversion.TransformationBindings;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.mapping.MappingConfidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the proven simple-content registration classes with a minimal {@code @Mod} bootstrap
 * class, logging how every field, method and helper class was lowered.
 */
final class LegacyApiTransformer {
    /**
     * The entrypoint is looked up by its internal name in required, and sourcePaths is looked up
     * by each class's name to give the log locations.
     */
    ClassNode transform(final Map<String, ClassNode> required,
                        final Map<String, String> sourcePaths,
                        final String entrypoint,
                        final ContentPlan plan,
                        final TransformationBindings bindings,
                        final TransformationLog log) {
        // The adapter's id is attached to every log entry below.
        final var adapter = bindings.require("registry.simple-content.v1");
        final var mod = required.get(entrypoint);
        if (mod == null) {
            throw new TransformationException("Proven mod entrypoint disappeared during class remapping");
        }
        // Endpoint text for the logs is owner.method followed by the descriptor, for example
        // a/Reg.register(Ljava/lang/String;)V.
        final String endpoint = adapter.owner() + "." + adapter.method() + adapter.descriptor();
        for (final var source : required.values()) {
            final String sourcePath = sourcePaths.get(source.name);
            // Each field gets one FIELD_REMAP entry. No field is copied, and the entry names
            // content.json under the mod id as the field's destination.
            for (final var field : source.fields) {
                log.add(TransformationLog.Kind.FIELD_REMAP, sourcePath,
                        source.name + "." + field.name + " " + field.desc,
                        "META-INF/raltelor/" + plan.modId() + "/content.json (no retained legacy field)",
                        "simple-content-v1:lower-field", MappingConfidence.VERIFIED,
                        "The complete finite registration graph consumed this field; no legacy field handle escapes.",
                        adapter.id());
            }
            // Each method, including constructors and static initialisers, gets one entry that
            // cites its instruction count. No method body is copied.
            for (final var method : source.methods) {
                log.add(TransformationLog.Kind.ADAPTER_CALL,
                        sourcePath + "#" + method.name + method.desc,
                        source.name + "." + method.name + method.desc + " ["
                                + method.instructions.size() + " ASM nodes]",
                        endpoint + " + validated declarative plan",
                        "simple-content-v1:lower-method-body", MappingConfidence.VERIFIED,
                        "Whole-method lowering after every executable method was accounted for. "
                                + "Only constructor entry line/this-local survive; removed locals and "
                                + "line ranges have no equivalent instructions.",
                        adapter.id());
            }
            // Every class other than the entrypoint is dropped from the output and gets a removal
            // entry. The entrypoint is rebuilt below instead.
            if (!source.name.equals(entrypoint)) {
                log.add(TransformationLog.Kind.ADAPTER_CALL, sourcePath,
                        source.name + ".class", "content.json + " + endpoint,
                        "simple-content-v1:consume-registration-holder", MappingConfidence.VERIFIED,
                        "Fully interpreted helper class removed; no arbitrary helpers or external callers are supported.",
                        adapter.id());
            }
        }
        // The class is built from scratch rather than edited, so the original's interfaces, fields
        // and inner-class or nest metadata never reach it.
        final var output = new ClassNode(Opcodes.ASM9);
        output.version = Opcodes.V17;
        output.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_FINAL;
        output.name = entrypoint;
        output.superName = "java/lang/Object";
        output.sourceFile = mod.sourceFile;
        output.sourceDebug = mod.sourceDebug;
        // AnnotationNode.values alternates names and values, so this list encodes @Mod(value =
        // modId).
        final var modAnnotation = new AnnotationNode("Lnet/minecraftforge/fml/common/Mod;");
        modAnnotation.values = new ArrayList<Object>(List.of("value", plan.modId()));
        output.visibleAnnotations = new ArrayList<AnnotationNode>(List.of(modAnnotation));
        final var constructor = new MethodNode(Opcodes.ASM9, Opcodes.ACC_PUBLIC,
                "<init>", "()V", null, null);
        final var start = new LabelNode();
        final var end = new LabelNode();
        constructor.instructions.add(start);
        // The entrypoint must declare a no-argument constructor, otherwise the lowering fails.
        final var originalConstructor = mod.methods.stream()
                .filter(m -> m.name.equals("<init>") && m.desc.equals("()V"))
                .findFirst().orElseThrow(() ->
                        new TransformationException("Proven constructor missing"));
        // Keep only the first line number of the original constructor
        var originalInstructions = originalConstructor.instructions.iterator();
        // Only the first LineNumberNode is reused, and it is rebound to the new start label so the
        // whole constructor reports that line.
        while (originalInstructions.hasNext()) {
            final var instruction = originalInstructions.next();
            if (instruction instanceof LineNumberNode line) {
                constructor.instructions.add(new LineNumberNode(line.line, start));
                break;
            }
        }
        // The body is aload_0, invokespecial Object.<init> and return, which is the smallest valid
        // constructor for a class that extends Object.
        constructor.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        constructor.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                "java/lang/Object", "<init>", "()V", false));
        constructor.instructions.add(new InsnNode(Opcodes.RETURN));
        constructor.instructions.add(end);
        // The slot-0 local keeps its original name but is retyped to the new class and spans start
        // to end. All other locals are dropped.
        if (originalConstructor.localVariables != null) {
            originalConstructor.localVariables.stream()
                    .filter(v -> v.index == 0).findFirst()
                    .ifPresent(v -> constructor.localVariables.add(new LocalVariableNode(
                            v.name, "L" + output.name + ';', null, start, end, 0)));
        }
        output.methods.add(constructor);
        // Records the header change, for example the old version and flags against version 61 and
        // access 49 (public, super and final).
        log.add(TransformationLog.Kind.CLASS_REMAP, sourcePaths.get(mod.name),
                mod.name + " classfile=" + mod.version + " access=" + mod.access
                        + " registration-holder metadata",
                output.name + " classfile=" + output.version + " access=" + output.access
                        + " native bootstrap metadata",
                "simple-content-v1:bootstrap-header", MappingConfidence.VERIFIED,
                "Java 17 bootstrap retains SourceFile/SourceDebugExtension and @Mod identity; "
                        + "obsolete fields, methods, nest/inner metadata are lowered with the complete graph.",
                adapter.id());
        return output;
    }

    /**
     * The path is the package part of the internal name followed by SourceFile. a/b/C with C.java
     * gives a/b/C.java, C with no package gives C.java, and a class with no SourceFile gives
     * a/b/C.class.
     */
    static String location(final ClassNode node) {
        if (node.sourceFile == null) {
            return node.name + ".class";
        }
        final int slash = node.name.lastIndexOf('/');
        return (slash < 0 ? "" : node.name.substring(0, slash + 1)) + node.sourceFile;
    }
}
