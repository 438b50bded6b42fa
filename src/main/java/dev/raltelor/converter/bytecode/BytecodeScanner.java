/*
 * Checks a class entry's fixed header, then walks the whole class file with ASM and gathers
 * namespace evidence, dependency references and feature counts into one ClassBytecodeScan. scan
 * reads the header first, then hands a fresh ScanningClassVisitor to ClassReader. That visitor
 * owns all per-entry state, and the nested field, method, record-component, annotation and module
 * visitors pass what they see to it through their owner field. Its helpers usually update the
 * namespace collector, the reference collector and the counters in one call. result is read only
 * after accept returns, and scanAll repeats scan for each map entry into one accumulator.
 */
package dev.raltelor.converter.bytecode;

import dev.raltelor.converter.namespace.NamespaceCollector;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.RecordComponentVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

/**
 * Streams class-file structures exposed through the ASM visitor API.
 */
public final class BytecodeScanner {
    /**
     * Eight bytes hold the four-byte magic, the two-byte minor version and the two-byte major
     * version; validateHeader requires at least this many so readHeader can read offsets 4 to 7
     * without running past the array.
     */
    private static final int CLASS_HEADER_LENGTH = 8;
    /**
     * As an int this value is negative, which still matches because validateHeader builds a signed
     * int from the first four bytes before comparing.
     */
    private static final int CLASS_FILE_MAGIC = 0xCAFEBABE;

    /** Scans one entry without observing individual references. */
    public ClassBytecodeScan scan(String entryName, byte[] classBytes) {
        // The observer discards each reference, but the collected inventory is still part of the
        // returned scan.
        return scan(entryName, classBytes, reference -> {});
    }

    /**
     * Scans one entry while notifying {@code referenceObserver} of each
     * dependency edge found.
     */
    public ClassBytecodeScan scan(String entryName, byte[] classBytes, Consumer<BytecodeReference> referenceObserver) {
        // Argument checks run before the try block, so their exceptions reach the caller as they
        // are and are not wrapped in BytecodeScanException.
        if (entryName == null || entryName.isBlank()) {
            throw new IllegalArgumentException("entryName must not be blank");
        }
        Objects.requireNonNull(classBytes, "classBytes");
        Objects.requireNonNull(referenceObserver, "referenceObserver");
        // A checkpoint runs before any parsing, again after the ASM pass, and also inside visitor
        // helpers as references and descriptors are seen.
        OperationControl.checkpoint();

        // readHeader also sits outside the try, so a short or wrongly tagged entry fails with its
        // own message; the visitor takes minor and major from this header and ignores the version
        // passed to its visit callback.
        ClassFileHeader header = readHeader(entryName, classBytes);
        try {
            ClassReader reader = new ClassReader(classBytes);
            ScanningClassVisitor visitor = new ScanningClassVisitor(
                    entryName,
                    header.minorVersion(),
                    header.majorVersion(),
                    referenceObserver);
            // Do not use SKIP_* flags: stack maps, annotations, and type paths are evidence.
            reader.accept(visitor, 0);
            OperationControl.checkpoint();
            // result throws if ASM never reported a class name, so a scan is only returned with a
            // name set.
            return visitor.result();
        } catch (OperationStoppedException stopped) {
            throw stopped;
        } catch (BytecodeScanException exception) {
            throw exception;
        } catch (StackOverflowError error) {
            throw new BytecodeScanException(
                    entryName,
                    "Class structure exceeded the analyzer recursion limit",
                    error);
        } catch (RuntimeException exception) {
            throw new BytecodeScanException(
                    entryName,
                    "Could not parse class entry '" + entryName + "': " + exception.getMessage(),
                    exception);
        }
    }

    /** Validates the class-file header and reads its version fields. */
    public ClassFileHeader readHeader(String entryName, byte[] classBytes) {
        if (entryName == null || entryName.isBlank()) {
            throw new IllegalArgumentException("entryName must not be blank");
        }
        Objects.requireNonNull(classBytes, "classBytes");
        validateHeader(entryName, classBytes);
        return new ClassFileHeader(readUnsignedShort(classBytes, 4), readUnsignedShort(classBytes, 6));
    }

    /**
     * Scans each entry in the map's iteration order into one accumulator; the first entry that
     * fails ends the call with nothing returned, and a null byte array fails with the
     * NullPointerException from scan. An empty map yields a snapshot of an accumulator that
     * received nothing.
     */
    public BytecodeScanAggregate scanAll(Map<String, byte[]> classEntries) {
        Objects.requireNonNull(classEntries, "classEntries");
        BytecodeScanAccumulator accumulator = new BytecodeScanAccumulator();
        classEntries.forEach((entryName, bytes) -> accumulator.accept(scan(entryName, bytes)));
        return accumulator.snapshot();
    }

    private static void validateHeader(String entryName, byte[] classBytes) {
        if (classBytes.length < CLASS_HEADER_LENGTH) {
            throw new BytecodeScanException(entryName, "Class entry is shorter than the JVM header");
        }
        // Each byte is masked with 0xff before shifting, so a byte such as 0xCA, which Java reads
        // as -54, contributes 202 instead of sign-extending into the higher bits.
        int magic = ((classBytes[0] & 0xff) << 24)
                | ((classBytes[1] & 0xff) << 16)
                | ((classBytes[2] & 0xff) << 8)
                | (classBytes[3] & 0xff);
        if (magic != CLASS_FILE_MAGIC) {
            throw new BytecodeScanException(entryName, "Class entry has an invalid CAFEBABE header");
        }
    }

    private static int readUnsignedShort(byte[] bytes, int offset) {
        // Big-endian, as in the class file: bytes 0x00 and 0x34 give (0 << 8) | 52 = 52; the masks
        // keep the result within 0 to 65535, the range ClassFileHeader accepts.
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * Holds all per-entry state for one ClassReader pass; scan builds a new one each time, and its
     * collectors and counters only ever grow.
     */
    private static final class ScanningClassVisitor extends ClassVisitor {
        private final String entryName;
        private final int minorVersion;
        private final int majorVersion;
        private final NamespaceCollector namespaces = new NamespaceCollector();
        private final BytecodeReferenceCollector references;
        private final FeatureCounter features = new FeatureCounter();
        /**
         * Null until ASM calls visit; result treats null here as a class file without a name.
         */
        private String internalName;
        private int accessFlags;

        private ScanningClassVisitor(
                String entryName,
                int minorVersion,
                int majorVersion,
                Consumer<BytecodeReference> referenceObserver) {
            // ASM9 is the API level given to the superclass; each nested visitor passes the same
            // value.
            super(Opcodes.ASM9);
            this.entryName = entryName;
            this.minorVersion = minorVersion;
            this.majorVersion = majorVersion;
            references = new BytecodeReferenceCollector(referenceObserver);
        }

        @Override
        public void visit(
                int version,
                int access,
                String name,
                String signature,
                String superName,
                String[] interfaces) {
            internalName = name;
            accessFlags = access;
            // The class's own name goes through recordDefinition, while supertypes and every other
            // name seen go through recordReference.
            namespaces.recordDefinition(name);
            // superName is null for java/lang/Object and module-info, and hierarchyReference skips
            // null.
            hierarchyReference(BytecodeReferenceKind.SUPERCLASS, superName);
            if (interfaces != null) {
                for (String interfaceName : interfaces) {
                    hierarchyReference(BytecodeReferenceKind.INTERFACE, interfaceName);
                }
            }
            // A class signature exists only for generic declarations; null means none and is not
            // counted.
            classOrMethodSignature(signature);
        }

        @Override
        public ModuleVisitor visitModule(String name, int access, String version) {
            // Only module-info entries reach this; the returned visitor counts the individual
            // directives.
            features.moduleDescriptors++;
            return new ScanningModuleVisitor(this);
        }

        @Override
        public void visitNestHost(String nestHost) {
            features.nestHosts++;
            reference(nestHost);
        }

        @Override
        public void visitOuterClass(String owner, String name, String descriptor) {
            // When the class is enclosed by a method, name and descriptor are both set and the
            // edge is a METHOD member reference on the owner; otherwise only the enclosing class
            // is referenced.
            if (name != null && descriptor != null) {
                memberReference(BytecodeReferenceKind.METHOD, owner, name, descriptor);
            } else {
                reference(owner);
            }
            // descriptor ignores null, so this adds the enclosing method's descriptor only in the
            // method case.
            descriptor(descriptor);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return annotation(descriptor);
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(
                int typeRef,
                TypePath typePath,
                String descriptor,
                boolean visible) {
            // Type annotations count as annotation sites exactly like declaration annotations;
            // typeRef and typePath are not inspected.
            return annotation(descriptor);
        }

        @Override
        public void visitNestMember(String nestMember) {
            features.nestMembers++;
            reference(nestMember);
        }

        @Override
        public void visitPermittedSubclass(String permittedSubclass) {
            features.permittedSubclasses++;
            reference(permittedSubclass);
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            // outerName is null for local and anonymous classes; reference ignores null, so only
            // name is then recorded.
            reference(name);
            reference(outerName);
        }

        @Override
        public RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) {
            features.recordComponents++;
            descriptor(descriptor);
            typeSignature(signature);
            return new ScanningRecordComponentVisitor(this);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            // A field contributes its type descriptor, an optional generic signature and, for
            // constant fields, its initial value; constant acts only on Type, Handle and
            // ConstantDynamic, so numbers and strings add nothing.
            descriptor(descriptor);
            typeSignature(signature);
            constant(value);
            return new ScanningFieldVisitor(this);
        }

        @Override
        public MethodVisitor visitMethod(
                int access,
                String name,
                String descriptor,
                String signature,
                String[] exceptions) {
            descriptor(descriptor);
            classOrMethodSignature(signature);
            if (exceptions != null) {
                for (String exception : exceptions) {
                    reference(exception);
                }
            }
            // Native methods are counted here, yet the returned visitor is still used; such
            // methods carry no code to visit.
            if ((access & Opcodes.ACC_NATIVE) != 0) {
                features.nativeMethods++;
            }
            return new ScanningMethodVisitor(this);
        }

        /**
         * preview is derived from the minor version by the same test ClassBytecodeScan checks, so
         * changing one test without the other makes the record constructor throw.
         */
        private ClassBytecodeScan result() {
            if (internalName == null) {
                throw new BytecodeScanException(entryName, "Class entry did not declare a class name");
            }
            return new ClassBytecodeScan(
                    entryName,
                    internalName,
                    minorVersion,
                    majorVersion,
                    minorVersion == 0xffff,
                    accessFlags,
                    features.snapshot(),
                    namespaces.snapshot(),
                    references.snapshot());
        }

        /**
         * Records a plain type reference in both collectors, with an empty second argument; null
         * names, such as an absent outer class or a catch-all handler type, are ignored after the
         * checkpoint.
         */
        private void reference(String internalName) {
            OperationControl.checkpoint();
            if (internalName != null) {
                namespaces.recordReference(internalName);
                references.recordTypeReference(internalName, "");
            }
        }

        private void hierarchyReference(BytecodeReferenceKind kind, String internalName) {
            if (internalName != null) {
                namespaces.recordReference(internalName);
                references.recordHierarchy(kind, internalName);
            }
        }

        /**
         * Records the owner as a namespace reference and the member edge with its kind, name and
         * descriptor; it does not add the descriptor's types, so instruction callers follow it
         * with descriptor.
         */
        private void memberReference(
                BytecodeReferenceKind kind,
                String owner,
                String name,
                String descriptor) {
            namespaces.recordReference(owner);
            references.recordMember(kind, owner, name, descriptor);
        }

        /**
         * Each non-null descriptor counts as one site however many types it names, so
         * (Ljava/lang/String;I)V adds 1 to descriptorSites while both collectors see every type in
         * it.
         */
        private void descriptor(String descriptor) {
            OperationControl.checkpoint();
            if (descriptor != null) {
                features.descriptorSites++;
                namespaces.recordDescriptor(descriptor);
                references.recordDescriptor(descriptor);
            }
        }

        /**
         * Used for class and method signatures, which can declare type parameters; field,
         * record-component and local-variable signatures go through typeSignature instead.
         */
        private void classOrMethodSignature(String signature) {
            if (signature != null) {
                features.signatureSites++;
                namespaces.recordClassOrMethodSignature(signature);
                references.recordClassOrMethodSignature(signature);
            }
        }

        private void typeSignature(String signature) {
            if (signature != null) {
                features.signatureSites++;
                namespaces.recordTypeSignature(signature);
                references.recordTypeSignature(signature);
            }
        }

        /**
         * Declaration, type, parameter, instruction, try-catch, local-variable and nested
         * annotations all pass through here, so each counts once and records its annotation type;
         * the returned visitor reads the element values.
         */
        private AnnotationVisitor annotation(String descriptor) {
            features.annotationSites++;
            descriptor(descriptor);
            return new ScanningAnnotationVisitor(this);
        }

        /**
         * A handle adds its owner as a namespace reference, the handle edge itself, and its
         * descriptor, which also raises descriptorSites.
         */
        private void handle(Handle handle) {
            features.handles++;
            namespaces.recordReference(handle.getOwner());
            references.recordHandle(handle);
            descriptor(handle.getDesc());
        }

        /**
         * Walks a constant from ldc, bootstrap arguments, field values or annotation values;
         * ConstantDynamic arguments are walked recursively, so each nested dynamic constant is
         * counted and descended into again.
         */
        private void constant(Object value) {
            if (value instanceof Type type) {
                descriptor(type.getDescriptor());
            } else if (value instanceof Handle handle) {
                handle(handle);
            } else if (value instanceof ConstantDynamic dynamic) {
                features.constantDynamics++;
                descriptor(dynamic.getDescriptor());
                handle(dynamic.getBootstrapMethod());
                for (int index = 0; index < dynamic.getBootstrapMethodArgumentCount(); index++) {
                    constant(dynamic.getBootstrapMethodArgument(index));
                }
            }
        }

        /**
         * Stack-map frames name class types as strings; Integer entries for primitive or special
         * slots and Label entries for uninitialized objects are skipped. Only the first count
         * slots are read, and a null array adds nothing.
         */
        private void frame(Object[] frameEntries, int count) {
            if (frameEntries == null) {
                return;
            }
            for (int index = 0; index < count; index++) {
                Object frameEntry = frameEntries[index];
                if (frameEntry instanceof String typeName) {
                    reference(typeName);
                }
            }
        }
    }

    /**
     * Walks element values of one annotation; nested arrays and annotations share the same owner,
     * so all findings land in one class's collectors.
     */
    private static final class ScanningAnnotationVisitor extends AnnotationVisitor {
        private final ScanningClassVisitor owner;

        private ScanningAnnotationVisitor(ScanningClassVisitor owner) {
            super(Opcodes.ASM9);
            this.owner = owner;
        }

        @Override
        public void visit(String name, Object value) {
            owner.constant(value);
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            // Enum values contribute only the enum type's descriptor; the constant name is not
            // recorded.
            owner.descriptor(descriptor);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String name, String descriptor) {
            // A nested annotation value counts as another annotation site.
            return owner.annotation(descriptor);
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            // Array elements are walked with a fresh visitor but add no annotation site, since the
            // array itself is not an annotation.
            return new ScanningAnnotationVisitor(owner);
        }
    }

    /**
     * Fields only report annotations here; their descriptor, signature and value were taken in
     * visitField.
     */
    private static final class ScanningFieldVisitor extends FieldVisitor {
        private final ScanningClassVisitor owner;

        private ScanningFieldVisitor(ScanningClassVisitor owner) {
            super(Opcodes.ASM9);
            this.owner = owner;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(
                int typeRef,
                TypePath typePath,
                String descriptor,
                boolean visible) {
            return owner.annotation(descriptor);
        }
    }

    /**
     * Record components likewise add only annotations; descriptor and signature were taken in
     * visitRecordComponent.
     */
    private static final class ScanningRecordComponentVisitor extends RecordComponentVisitor {
        private final ScanningClassVisitor owner;

        private ScanningRecordComponentVisitor(ScanningClassVisitor owner) {
            super(Opcodes.ASM9);
            this.owner = owner;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(
                int typeRef,
                TypePath typePath,
                String descriptor,
                boolean visible) {
            return owner.annotation(descriptor);
        }
    }

    /**
     * Counts instructions and records each type and member named by an instruction, handler, frame
     * or local variable; callbacks that name no type, such as visitLabel or visitLineNumber, are
     * not overridden and leave the counts unchanged.
     */
    private static final class ScanningMethodVisitor extends MethodVisitor {
        private final ScanningClassVisitor owner;

        private ScanningMethodVisitor(ScanningClassVisitor owner) {
            super(Opcodes.ASM9);
            this.owner = owner;
        }

        @Override
        public AnnotationVisitor visitAnnotationDefault() {
            // The default value of an annotation-interface method is walked like an annotation
            // value but is not counted as an annotation site.
            return new ScanningAnnotationVisitor(owner);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(
                int typeRef,
                TypePath typePath,
                String descriptor,
                boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public void visitFrame(
                int type,
                int numLocal,
                Object[] local,
                int numStack,
                Object[] stack) {
            // Locals and stack are scanned separately, each bounded by its own count.
            owner.frame(local, numLocal);
            owner.frame(stack, numStack);
        }

        @Override
        public void visitInsn(int opcode) {
            // These simple instructions run the checkpoint directly because they call no owner
            // helper that would run it.
            OperationControl.checkpoint();
            owner.features.instructions++;
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            OperationControl.checkpoint();
            owner.features.instructions++;
        }

        @Override
        public void visitVarInsn(int opcode, int variable) {
            OperationControl.checkpoint();
            owner.features.instructions++;
        }

        /**
         * Type instructions such as new, checkcast and instanceof are counted and their operand
         * type referenced.
         */
        @Override
        public void visitTypeInsn(int opcode, String type) {
            owner.features.instructions++;
            owner.reference(type);
        }

        @Override
        public void visitFieldInsn(int opcode, String ownerName, String name, String descriptor) {
            owner.features.instructions++;
            // The member edge goes first, then the descriptor so the field's own type is captured
            // too.
            owner.memberReference(BytecodeReferenceKind.FIELD, ownerName, name, descriptor);
            owner.descriptor(descriptor);
        }

        @Override
        public void visitMethodInsn(int opcode, String ownerName, String name, String descriptor, boolean isInterface) {
            owner.features.instructions++;
            owner.memberReference(BytecodeReferenceKind.METHOD, ownerName, name, descriptor);
            owner.descriptor(descriptor);
        }

        @Override
        public void visitInvokeDynamicInsn(
                String name,
                String descriptor,
                Handle bootstrapMethodHandle,
                Object... bootstrapMethodArguments) {
            // invokedynamic raises both the general and its own counter, then its bootstrap handle
            // and each static argument are walked.
            owner.features.instructions++;
            owner.features.invokeDynamicInstructions++;
            owner.descriptor(descriptor);
            owner.handle(bootstrapMethodHandle);
            for (Object argument : bootstrapMethodArguments) {
                owner.constant(argument);
            }
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            // Jumps, iinc and switches only add to the instruction count, since their operands are
            // labels and numbers.
            owner.features.instructions++;
        }

        @Override
        public void visitLdcInsn(Object value) {
            owner.features.instructions++;
            // ldc may load a class literal, method type, handle or dynamic constant, all inspected
            // by constant; other loaded values add only the count.
            owner.constant(value);
        }

        @Override
        public void visitIincInsn(int variable, int increment) {
            owner.features.instructions++;
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            owner.features.instructions++;
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            owner.features.instructions++;
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            owner.features.instructions++;
            owner.descriptor(descriptor);
        }

        @Override
        public AnnotationVisitor visitInsnAnnotation(
                int typeRef,
                TypePath typePath,
                String descriptor,
                boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            // type is null for a catch-all handler, as used by finally blocks, and reference
            // ignores it.
            owner.reference(type);
        }

        @Override
        public AnnotationVisitor visitTryCatchAnnotation(
                int typeRef,
                TypePath typePath,
                String descriptor,
                boolean visible) {
            return owner.annotation(descriptor);
        }

        @Override
        public void visitLocalVariable(
                String name,
                String descriptor,
                String signature,
                Label start,
                Label end,
                int index) {
            // Local-variable tables appear only when debug information was compiled in, so these
            // entries may never arrive.
            owner.descriptor(descriptor);
            owner.typeSignature(signature);
        }

        @Override
        public AnnotationVisitor visitLocalVariableAnnotation(
                int typeRef,
                TypePath typePath,
                Label[] start,
                Label[] end,
                int[] index,
                String descriptor,
                boolean visible) {
            return owner.annotation(descriptor);
        }
    }

    /**
     * Counts module directives one by one; only the main class, used services and providers are
     * class names, so only those become references while packages, requires, exports and opens are
     * just counted.
     */
    private static final class ScanningModuleVisitor extends ModuleVisitor {
        private final ScanningClassVisitor owner;

        private ScanningModuleVisitor(ScanningClassVisitor owner) {
            super(Opcodes.ASM9);
            this.owner = owner;
        }

        @Override
        public void visitMainClass(String mainClass) {
            owner.features.moduleDirectives++;
            owner.reference(mainClass);
        }

        @Override
        public void visitPackage(String packageName) {
            owner.features.moduleDirectives++;
        }

        @Override
        public void visitRequire(String module, int access, String version) {
            owner.features.moduleDirectives++;
        }

        @Override
        public void visitExport(String packageName, int access, String... modules) {
            owner.features.moduleDirectives++;
        }

        @Override
        public void visitOpen(String packageName, int access, String... modules) {
            owner.features.moduleDirectives++;
        }

        @Override
        public void visitUse(String service) {
            owner.features.moduleDirectives++;
            owner.reference(service);
        }

        @Override
        public void visitProvide(String service, String... providers) {
            owner.features.moduleDirectives++;
            owner.reference(service);
            if (providers != null) {
                for (String provider : providers) {
                    owner.reference(provider);
                }
            }
        }
    }

    /**
     * Plain mutable counters written directly by the visitors through owner.features; snapshot
     * copies them in a fixed order that must match the BytecodeFeatureCounts parameters.
     */
    private static final class FeatureCounter {
        private long descriptorSites;
        private long signatureSites;
        private long annotationSites;
        private long instructions;
        private long invokeDynamicInstructions;
        private long handles;
        private long constantDynamics;
        private long nestHosts;
        private long nestMembers;
        private long recordComponents;
        private long moduleDescriptors;
        private long moduleDirectives;
        private long permittedSubclasses;
        private long nativeMethods;

        private BytecodeFeatureCounts snapshot() {
            return new BytecodeFeatureCounts(
                    descriptorSites,
                    signatureSites,
                    annotationSites,
                    instructions,
                    invokeDynamicInstructions,
                    handles,
                    constantDynamics,
                    nestHosts,
                    nestMembers,
                    recordComponents,
                    moduleDescriptors,
                    moduleDirectives,
                    permittedSubclasses,
                    nativeMethods);
        }
    }
}
