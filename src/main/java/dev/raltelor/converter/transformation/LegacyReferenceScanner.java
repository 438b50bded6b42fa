/*
 * Scans a set of class-file entries, keyed by entry path, and records the references each class
 * makes to classes outside the set. scan first checks every entry in sorted path order: header,
 * per-class and total size, protected name prefixes, and whether the path matches the declared
 * name. Only after all entries pass does it run one Collector per class. All collectors share a
 * single Budget, so the occurrence cap covers the whole set. Each Collector walks class
 * attributes, fields, methods and instructions, and passes every owner it finds to add, which
 * counts it and drops owners defined in the set. Results keep the original bytes, so ClassNodes
 * can be parsed again on demand.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Bounded scanner for external references in untrusted class entries. */
public final class LegacyReferenceScanner {

    /**
     * scan applies these limits to the entry count, each entry's byte length and the running byte
     * total. MAX_REFERENCES caps the occurrences counted by Budget across all classes, including
     * references to classes inside the set.
     */
    public static final int MAX_CLASSES = 512;
    public static final int MAX_CLASS_BYTES = 16 * 1024 * 1024;
    public static final long MAX_TOTAL_CLASS_BYTES = 128L * 1024L * 1024L;
    public static final int MAX_REFERENCES = 100_000;

    /**
     * Bounds recursion through annotation values, constant-dynamic arguments and generic signature
     * visitors, so very deep input raises TransformationException.
     */
    private static final int MAX_NESTING = 128;

    /**
     * Matched with startsWith against internal names, so the trailing slash matters: "javax/Foo"
     * matches "javax/", but "javaxx/Foo" matches nothing.
     */
    private static final List<String> PROTECTED_PREFIXES = List.of(
            "net/minecraft/",
            "net/minecraftforge/",
            "com/mojang/",
            "cpw/mods/",
            "java/",
            "javax/",
            "jdk/",
            "sun/",
            "dev/raltelor/runtime/"
    );

    /**
     * Records which part of the class yielded a reference. DESCRIPTOR marks types taken from
     * descriptors, SIGNATURE those from generic signatures, and FRAME those from stack map frames.
     */
    public enum ReferenceKind {
        CLASS, METHOD, FIELD, DESCRIPTOR, SUPERCLASS, INTERFACE, ANNOTATION, SIGNATURE, FRAME
    }

    /**
     * name and descriptor are empty for plain class references. enclosingMethod is the name plus
     * descriptor of the method being scanned, or empty at class level. instructionIndex and
     * lineNumber are -1 outside an instruction list.
     */
    public record ExternalReference(
            String sourceClass,
            ReferenceKind kind,
            String owner,
            String name,
            String descriptor,
            String enclosingMethod,
            int instructionIndex,
            int lineNumber,
            String location) {
    }

    public record ScannedClass(
            String entryPath,
            String internalName,
            String sourceFile,
            String sourceDebug,
            String location,
            List<ExternalReference> references,
            byte[] originalBytes) {
        /**
         * List.copyOf rejects null elements. The byte array is cloned here and again in the
         * accessor, so callers cannot change the stored bytes.
         */
        public ScannedClass {
            references = List.copyOf(references);
            originalBytes = originalBytes.clone();
        }

        public byte[] originalBytes() {
            return originalBytes.clone();
        }

        /**
         * Parses the stored bytes on every call, so each caller gets a fresh, independent
         * ClassNode.
         */
        public ClassNode readNode() {
            return read(entryPath, originalBytes);
        }
    }

    public record ScanResult(Map<String, ScannedClass> classes, List<ExternalReference> references) {
        public ScanResult {
            // The LinkedHashMap copy keeps the order of the map passed in, which scan fills in
            // sorted entry-path order.
            classes = Collections.unmodifiableMap(new LinkedHashMap<>(classes));
            references = List.copyOf(references);
        }

        /**
         * Reparses every class on each call, so the cost grows with the size of the set.
         */
        public Map<String, ClassNode> classNodes() {
            Map<String, ClassNode> result = new LinkedHashMap<>();
            classes.forEach((name, scanned) -> result.put(name, scanned.readNode()));
            return Collections.unmodifiableMap(result);
        }
    }

    /** Parses the class set and collects external references without silently truncating them. */
    public ScanResult scan(Map<String, byte[]> classEntries) {
        Objects.requireNonNull(classEntries, "classEntries");
        if (classEntries.isEmpty() || classEntries.size() > MAX_CLASSES) {
            throw new TransformationException("Class count must be 1.." + MAX_CLASSES);
        }
        // Null keys must be rejected before the TreeMap below, because natural ordering throws
        // NullPointerException on a null key.
        if (classEntries.keySet().stream().anyMatch(Objects::isNull)) {
            throw new TransformationException("Class entry path must not be null");
        }

        Map<String, ClassNode> nodes = new LinkedHashMap<>();
        Map<String, byte[]> bytes = new LinkedHashMap<>();
        long totalClassBytes = 0;
        // Sorting by path makes the validation order, the error reported first and the result
        // order independent of the caller's map order.
        for (var entry : new TreeMap<>(classEntries).entrySet()) {
            OperationControl.checkpoint();
            String path = entry.getKey();
            byte[] original = entry.getValue();
            if (path == null || original == null || original.length > MAX_CLASS_BYTES) {
                throw new TransformationException("Missing class bytes/path or class exceeds 16 MiB: " + path);
            }
            // The running total is checked before parsing, so an oversized set fails early. For
            // example, nine 15 MiB classes reach 135 MiB and fail on the ninth entry.
            totalClassBytes += original.length;
            if (totalClassBytes > MAX_TOTAL_CLASS_BYTES) {
                throw new TransformationException("Class bytecode exceeds 128 MiB scan limit");
            }
            ClassNode node = read(path, original);
            if (isProtectedDefinition(node.name)) {
                throw new TransformationException("UNSUPPORTED: protected class definition must never be transformed: "
                        + node.name + " in " + path);
            }
            // The key must equal the declared name plus ".class", for example "a/b/C.class" for
            // "a/b/C". ScannedClass later rebuilds entryPath from the name on this basis.
            if (!validInternalName(node.name) || !path.equals(node.name + ".class")) {
                throw new TransformationException("Class entry does not match declared internal name: "
                        + path + " declares " + node.name);
            }
            if (nodes.putIfAbsent(node.name, node) != null) {
                throw new TransformationException("Duplicate source class definition: " + node.name);
            }
            // Cloned so later changes to the caller's arrays cannot alter the bytes kept for each
            // ScannedClass.
            bytes.put(node.name, original.clone());
        }

        // Shared by every Collector, so MAX_REFERENCES limits the whole set, not each class.
        Budget budget = new Budget();
        Map<String, ScannedClass> classes = new LinkedHashMap<>();
        List<ExternalReference> allReferences = new ArrayList<>();
        for (var entry : nodes.entrySet()) {
            OperationControl.checkpoint();
            ClassNode node = entry.getValue();
            // Every parsed class name is treated as local, so references between classes in the
            // set are counted but not reported.
            Collector collector = new Collector(node, nodes.keySet(), budget);
            try {
                collector.scan();
            } catch (OperationStoppedException e) {
                throw e;
            } catch (TransformationException e) {
                throw e;
            } catch (RuntimeException | StackOverflowError e) {
                throw new TransformationException("Malformed or excessively nested class references in "
                        + node.name + ": " + e.getMessage(), e);
            }
            ScannedClass scanned = new ScannedClass(
                    node.name + ".class", node.name, node.sourceFile, node.sourceDebug,
                    collector.baseLocation, collector.references, bytes.get(node.name));
            classes.put(node.name, scanned);
            allReferences.addAll(scanned.references());
        }
        return new ScanResult(classes, allReferences);
    }

    /**
     * Returns false for null instead of throwing.
     */
    public static boolean isProtectedDefinition(String internalName) {
        return internalName != null && PROTECTED_PREFIXES.stream().anyMatch(internalName::startsWith);
    }

    /**
     * Rejects empty segments such as in "a//b", "." and ".." segments, and segments containing
     * '.', ';', '[', backslash or NUL. "a/b/C" passes; "a/../C" and "[La;" fail.
     */
    private static boolean validInternalName(String name) {
        if (name == null || name.isBlank() || name.startsWith("/") || name.endsWith("/")) {
            return false;
        }
        for (String segment : name.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || segment.indexOf('.') >= 0 || segment.indexOf(';') >= 0
                    || segment.indexOf('[') >= 0 || segment.indexOf('\\') >= 0
                    || segment.indexOf('\0') >= 0) {
                return false;
            }
        }
        return true;
    }

    private static ClassNode read(String entryPath, byte[] bytes) {
        OperationControl.checkpoint();
        // At least eight bytes are required (magic plus version fields), and the magic is checked
        // before ASM sees the data.
        if (bytes.length < 8 || (bytes[0] & 0xff) != 0xca || (bytes[1] & 0xff) != 0xfe
                || (bytes[2] & 0xff) != 0xba || (bytes[3] & 0xff) != 0xbe) {
            throw new TransformationException("Invalid CAFEBABE class header: " + entryPath);
        }
        try {
            ClassNode result = new ClassNode(Opcodes.ASM9);
            // Flags 0 keep code, debug attributes and stack map frames, so line numbers, local
            // variables and FrameNodes are all available to the Collector.
            new ClassReader(bytes).accept(result, 0);
            return result;
        } catch (RuntimeException | StackOverflowError e) {
            throw new TransformationException("Cannot parse class " + entryPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Counts each non-null owner passed to add. Passing the limit throws instead of dropping
     * references.
     */
    private static final class Budget {
        int occurrences;

        void count() {
            OperationControl.checkpoint();
            if (++occurrences > MAX_REFERENCES) {
                throw new TransformationException("Reference scan exceeds " + MAX_REFERENCES
                        + " occurrences; no references were silently truncated");
            }
        }
    }

    /**
     * Holds per-class mutable state. method, instructionIndex and line describe the current
     * position and are copied into each reference that add creates.
     */
    private static final class Collector {
        private final ClassNode node;
        private final Set<String> localClasses;
        private final Budget budget;
        private final List<ExternalReference> references = new ArrayList<>();
        private final String baseLocation;
        private String method = "";
        private int instructionIndex = -1;
        private int line = -1;

        Collector(ClassNode node, Set<String> localClasses, Budget budget) {
            this.node = node;
            this.localClasses = localClasses;
            this.budget = budget;
            String source = node.sourceFile;
            // Only a plain file name is joined to the class's package path. For example, "a/b/C"
            // with SourceFile "C.java" gives "a/b/C.java". A missing name, or one with slashes or
            // dot segments, falls back to "a/b/C.class".
            boolean simpleSourceName = source != null && !source.isBlank()
                    && !source.contains("/") && !source.contains("\\")
                    && !source.equals(".") && !source.equals("..");
            this.baseLocation = simpleSourceName
                    ? node.name.substring(0, node.name.lastIndexOf('/') + 1) + source
                    : node.name + ".class";
        }

        /**
         * Class-level parts are visited before any method, while method is empty and position is
         * -1. The order of calls here fixes the order of the references list.
         */
        void scan() {
            owner(ReferenceKind.SUPERCLASS, node.superName);
            each(node.interfaces, n -> owner(ReferenceKind.INTERFACE, n));
            signature(node.signature, false);
            owner(ReferenceKind.CLASS, node.outerClass);
            if (node.outerMethod != null) {
                // The enclosing method is reported as a member of outerClass, and its descriptor's
                // types are added as DESCRIPTOR references.
                member(ReferenceKind.METHOD, node.outerClass, node.outerMethod, node.outerMethodDesc, "");
            }
            owner(ReferenceKind.CLASS, node.nestHostClass);
            each(node.nestMembers, n -> owner(ReferenceKind.CLASS, n));
            each(node.permittedSubclasses, n -> owner(ReferenceKind.CLASS, n));
            each(node.innerClasses, nested -> {
                owner(ReferenceKind.CLASS, nested.name);
                owner(ReferenceKind.CLASS, nested.outerName);
            });
            annotations(node.visibleAnnotations);
            annotations(node.invisibleAnnotations);
            annotations(node.visibleTypeAnnotations);
            annotations(node.invisibleTypeAnnotations);
            if (node.module != null) {
                owner(ReferenceKind.CLASS, node.module.mainClass);
                each(node.module.uses, n -> owner(ReferenceKind.CLASS, n));
                each(node.module.provides, provide -> {
                    owner(ReferenceKind.CLASS, provide.service);
                    each(provide.providers, n -> owner(ReferenceKind.CLASS, n));
                });
            }
            // Record component signatures are plain type signatures, hence true, like fields and
            // local variables.
            each(node.recordComponents, component -> {
                descriptor(component.descriptor);
                signature(component.signature, true);
                annotations(component.visibleAnnotations);
                annotations(component.invisibleAnnotations);
                annotations(component.visibleTypeAnnotations);
                annotations(component.invisibleTypeAnnotations);
            });
            each(node.fields, field -> {
                descriptor(field.desc);
                signature(field.signature, true);
                // Only Type, Handle or ConstantDynamic values yield references. Strings and
                // numbers fall through constant without effect.
                constant(field.value, 0);
                annotations(field.visibleAnnotations);
                annotations(field.invisibleAnnotations);
                annotations(field.visibleTypeAnnotations);
                annotations(field.invisibleTypeAnnotations);
            });
            each(node.methods, this::scanMethod);
        }

        private void scanMethod(MethodNode current) {
            // Reset per method, so references carry "name+desc" such as "run()V", and positions
            // from one method never leak into the next.
            method = current.name + current.desc;
            instructionIndex = -1;
            line = -1;
            descriptor(current.desc);
            signature(current.signature, false);
            each(current.exceptions, n -> owner(ReferenceKind.CLASS, n));
            annotations(current.visibleAnnotations);
            annotations(current.invisibleAnnotations);
            annotations(current.visibleTypeAnnotations);
            annotations(current.invisibleTypeAnnotations);
            if (current.visibleParameterAnnotations != null) {
                for (List<AnnotationNode> annotations : current.visibleParameterAnnotations) {
                    annotations(annotations);
                }
            }
            if (current.invisibleParameterAnnotations != null) {
                for (List<AnnotationNode> annotations : current.invisibleParameterAnnotations) {
                    annotations(annotations);
                }
            }
            // annotationDefault is null for most methods. annotationValue passes null to constant,
            // which ignores it.
            annotationValue(current.annotationDefault, 0);
            each(current.tryCatchBlocks, block -> {
                owner(ReferenceKind.CLASS, block.type);
                annotations(block.visibleTypeAnnotations);
                annotations(block.invisibleTypeAnnotations);
            });
            each(current.localVariables, local -> {
                descriptor(local.desc);
                signature(local.signature, true);
            });
            annotations(current.visibleLocalVariableAnnotations);
            annotations(current.invisibleLocalVariableAnnotations);

            var iterator = current.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode insn = iterator.next();
                OperationControl.checkpoint();
                // Starts from -1 and increments first, so the first node gets index 0. Labels,
                // line numbers and frames are counted too, matching positions in the InsnList.
                instructionIndex++;
                if (insn instanceof LineNumberNode number) {
                    // line keeps the most recent LineNumberNode seen in list order, so later
                    // instructions inherit it until the next one appears.
                    line = number.line;
                } else if (insn instanceof TypeInsnNode type) {
                    // desc is an internal name or, for arrays of arrays, an array descriptor;
                    // owner handles both forms.
                    owner(ReferenceKind.CLASS, type.desc);
                } else if (insn instanceof FieldInsnNode field) {
                    member(ReferenceKind.FIELD, field.owner, field.name, field.desc, "");
                } else if (insn instanceof MethodInsnNode call) {
                    member(ReferenceKind.METHOD, call.owner, call.name, call.desc, "");
                } else if (insn instanceof InvokeDynamicInsnNode dynamic) {
                    descriptor(dynamic.desc);
                    handle(dynamic.bsm);
                    // Each bootstrap static argument is scanned as a constant, so Types, Handles
                    // and nested ConstantDynamic values are all reached.
                    for (Object arg : dynamic.bsmArgs) constant(arg, 0);
                } else if (insn instanceof LdcInsnNode ldc) {
                    constant(ldc.cst, 0);
                } else if (insn instanceof MultiANewArrayInsnNode array) {
                    descriptor(array.desc);
                } else if (insn instanceof FrameNode frame) {
                    frame(frame.local);
                    frame(frame.stack);
                }
                annotations(insn.visibleTypeAnnotations);
                annotations(insn.invisibleTypeAnnotations);
            }
        }

        private void frame(List<Object> entries) {
            each(entries, object -> {
                // Frame entries are Integer tags for primitive slots, Labels for uninitialized
                // objects, or Strings naming object types. Only the Strings name classes.
                if (object instanceof String frameType) owner(ReferenceKind.FRAME, frameType);
            });
        }

        private void owner(ReferenceKind kind, String internalNameOrDescriptor) {
            if (internalNameOrDescriptor == null) return;
            // Array descriptors are reduced to their element type, so "[La/B;" reports a/B, and
            // "[I" reports nothing.
            if (internalNameOrDescriptor.startsWith("[")) {
                type(Type.getType(internalNameOrDescriptor), internalNameOrDescriptor, kind);
            } else {
                add(kind, internalNameOrDescriptor, "", "", "");
            }
        }

        /**
         * For example, a call to a/B.m(Lc/D;)Le/F; gives a METHOD reference to a/B plus DESCRIPTOR
         * references to c/D and e/F.
         */
        private void member(ReferenceKind kind, String owner, String name, String descriptor, String context) {
            add(kind, owner, name, descriptor, context);
            descriptor(descriptor);
        }

        private void descriptor(String descriptor) {
            if (descriptor != null) type(Type.getType(descriptor), descriptor, ReferenceKind.DESCRIPTOR);
        }

        private void type(Type type, String originalDescriptor, ReferenceKind kind) {
            // Primitive and void sorts add nothing. Method types are walked through each argument
            // and then the return type.
            switch (type.getSort()) {
                case Type.ARRAY -> type(type.getElementType(), originalDescriptor, kind);
                case Type.OBJECT -> add(kind, type.getInternalName(), "", originalDescriptor, "");
                case Type.METHOD -> {
                    for (Type argument : type.getArgumentTypes()) {
                        type(argument, originalDescriptor, kind);
                    }
                    type(type.getReturnType(), originalDescriptor, kind);
                }
                default -> {
                }
            }
        }

        private void handle(Handle handle) {
            int tag = handle.getTag();
            // Tags H_GETFIELD through H_PUTSTATIC are the four field-access handle kinds. All
            // other tags are treated as method handles.
            ReferenceKind kind = tag >= Opcodes.H_GETFIELD && tag <= Opcodes.H_PUTSTATIC
                    ? ReferenceKind.FIELD : ReferenceKind.METHOD;
            member(kind, handle.getOwner(), handle.getName(), handle.getDesc(), "handle tag=" + tag);
        }

        /**
         * Method-type constants reach type() with METHOD sort, so their argument and return types
         * are reported. ConstantDynamic arguments recurse one level deeper each time.
         */
        private void constant(Object value, int depth) {
            nesting(depth);
            if (value instanceof Type constantType) {
                type(constantType, constantType.getDescriptor(), ReferenceKind.DESCRIPTOR);
            } else if (value instanceof Handle constantHandle) {
                handle(constantHandle);
            } else if (value instanceof ConstantDynamic dynamic) {
                descriptor(dynamic.getDescriptor());
                handle(dynamic.getBootstrapMethod());
                for (int i = 0; i < dynamic.getBootstrapMethodArgumentCount(); i++) {
                    constant(dynamic.getBootstrapMethodArgument(i), depth + 1);
                }
            }
        }

        private void annotations(List<? extends AnnotationNode> annotations) {
            each(annotations, annotation -> annotation(annotation, 0));
        }

        private void annotation(AnnotationNode annotation, int depth) {
            nesting(depth);
            type(Type.getType(annotation.desc), annotation.desc, ReferenceKind.ANNOTATION);
            if (annotation.values != null) {
                // values alternates names and values, so odd indices are the values. For example,
                // ["value", x, "other", y] visits x and y.
                for (int i = 1; i < annotation.values.size(); i += 2) {
                    annotationValue(annotation.values.get(i), depth + 1);
                }
            }
        }

        private void annotationValue(Object value, int depth) {
            nesting(depth);
            if (value instanceof AnnotationNode nested) {
                annotation(nested, depth + 1);
            } else if (value instanceof List<?> values) {
                for (Object child : values) annotationValue(child, depth + 1);
            } else if (value instanceof String[] enumValue && enumValue.length == 2) {
                String enumOwner = Type.getType(enumValue[0]).getInternalName();
                member(ReferenceKind.FIELD, enumOwner, enumValue[1], enumValue[0], "annotation enum");
            } else {
                // Remaining values, such as boxed primitives, Strings and Type class literals, go
                // to constant, which reports only the Types.
                constant(value, depth + 1);
            }
        }

        private void signature(String raw, boolean typeSignature) {
            if (raw == null) return;
            SignatureReader reader = new SignatureReader(raw);
            SignatureVisitor visitor = signatureVisitor(raw, 0);
            // Type signatures are parsed with acceptType. Class and method signatures, which have
            // type-parameter and bound sections, are parsed with accept.
            if (typeSignature) reader.acceptType(visitor); else reader.accept(visitor);
        }

        private SignatureVisitor signatureVisitor(String raw, int depth) {
            // Each child visitor is created one level deeper, so deeply nested generic arguments
            // reach MAX_NESTING and throw.
            nesting(depth);
            return new SignatureVisitor(Opcodes.ASM9) {
                private String outer;

                @Override public void visitClassType(String name) { outer = name; add(ReferenceKind.SIGNATURE, name, "", raw, ""); }
                // Inner types are joined to the last outer name with "$". For example, "a/Outer"
                // then "In" records "a/Outer$In".
                @Override public void visitInnerClassType(String name) { outer += "$" + name; add(ReferenceKind.SIGNATURE, outer, "", raw, ""); }
                private SignatureVisitor child() { return signatureVisitor(raw, depth + 1); }
                @Override public SignatureVisitor visitClassBound() { return child(); }
                @Override public SignatureVisitor visitInterfaceBound() { return child(); }
                @Override public SignatureVisitor visitSuperclass() { return child(); }
                @Override public SignatureVisitor visitInterface() { return child(); }
                @Override public SignatureVisitor visitParameterType() { return child(); }
                @Override public SignatureVisitor visitReturnType() { return child(); }
                @Override public SignatureVisitor visitExceptionType() { return child(); }
                @Override public SignatureVisitor visitArrayType() { return child(); }
                @Override public SignatureVisitor visitTypeArgument(char wildcard) { return child(); }
            };
        }

        private void add(ReferenceKind kind, String owner, String name, String descriptor, String context) {
            if (owner == null) return;
            // The budget is charged before the local filter, so references to classes in the set
            // also count toward MAX_REFERENCES. A null owner is skipped without being counted.
            budget.count();
            if (localClasses.contains(owner)) return;
            references.add(new ExternalReference(node.name, kind, owner, name, descriptor, method,
                    instructionIndex, line, baseLocation + (line >= 0 ? ":" + line : "")
                    + (context.isEmpty() ? "" : " (" + context + ")")));
        }

        private static void nesting(int depth) {
            if (depth > MAX_NESTING) throw new TransformationException("Reference nesting exceeds " + MAX_NESTING);
        }

        private static <T> void each(List<T> values, Consumer<T> visitor) {
            // ASM leaves absent attributes as null lists, so null is treated as empty.
            if (values != null) values.forEach(visitor);
        }
    }
}
