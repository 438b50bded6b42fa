/*
 * Collects the type, field, method and hierarchy references that one class's bytecode makes, as
 * reported by a bytecode reader. Descriptors, generic signatures and method handles are each
 * broken down into BytecodeReference values. Every reference goes through record, which first adds
 * it to a bounded inventory accumulator and then passes it to the observer. snapshot freezes what
 * has been gathered so far, and the collector can keep recording afterwards.
 */
package dev.raltelor.converter.bytecode;

import java.util.Objects;
import java.util.function.Consumer;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * Not synchronized: the accumulator and the signature visitors change state, so each collector
 * should be fed from one thread at a time.
 */
final class BytecodeReferenceCollector {
    private final BytecodeReferenceInventory.Accumulator references = BytecodeReferenceInventory.accumulator();
    private final Consumer<BytecodeReference> observer;

    BytecodeReferenceCollector(Consumer<BytecodeReference> observer) {
        this.observer = Objects.requireNonNull(observer, "observer");
    }

    void recordHierarchy(BytecodeReferenceKind kind, String owner) {
        if (owner != null) {
            record(BytecodeReference.hierarchy(kind, owner));
        }
    }

    void recordMember(
            BytecodeReferenceKind kind,
            String owner,
            String memberName,
            String descriptor
    ) {
        record(BytecodeReference.member(kind, owner, memberName, descriptor));
    }

    /**
     * The name may be a descriptor or an internal name, because signature visitors and instruction
     * operands supply both forms. For example, "Ljava/lang/String;" and "[[Ljava/lang/String;" are
     * parsed as descriptors and both record java/lang/String, while "java/lang/String" is recorded
     * directly.
     */
    void recordTypeReference(String typeName, String sourceDescriptor) {
        if (typeName == null) {
            return;
        }
        // The && binds tighter than ||, so a name starting with "[" is always treated as a
        // descriptor, but a name starting with "L" needs a trailing ";" too.
        if (typeName.startsWith("[") || typeName.startsWith("L") && typeName.endsWith(";")) {
            recordDescriptor(typeName);
        } else {
            record(BytecodeReference.type(typeName, sourceDescriptor));
        }
    }

    void recordDescriptor(String descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        // Type.getType throws on malformed descriptors; an array of primitives such as "[I"
        // records nothing.
        recordType(Type.getType(descriptor), descriptor);
    }

    /**
     * SignatureReader.accept walks class or method signatures (type parameters, superclass,
     * interfaces, parameters, return and exceptions), while acceptType below walks a single field
     * or type signature; the wrong choice misreads the string.
     */
    void recordClassOrMethodSignature(String signature) {
        if (signature != null) {
            new SignatureReader(signature).accept(
                    new ReferenceSignatureVisitor(this, signature));
        }
    }

    void recordTypeSignature(String signature) {
        if (signature != null) {
            new SignatureReader(signature).acceptType(
                    new ReferenceSignatureVisitor(this, signature));
        }
    }

    void recordHandle(Handle handle) {
        Objects.requireNonNull(handle, "handle");
        // An unknown tag fails instead of guessing a kind, so new handle kinds cannot be silently
        // miscounted.
        BytecodeReferenceKind kind = switch (handle.getTag()) {
            case Opcodes.H_GETFIELD,
                 Opcodes.H_GETSTATIC,
                 Opcodes.H_PUTFIELD,
                 Opcodes.H_PUTSTATIC -> BytecodeReferenceKind.FIELD;
            case Opcodes.H_INVOKEVIRTUAL,
                 Opcodes.H_INVOKESTATIC,
                 Opcodes.H_INVOKESPECIAL,
                 Opcodes.H_NEWINVOKESPECIAL,
                 Opcodes.H_INVOKEINTERFACE -> BytecodeReferenceKind.METHOD;
            default -> throw new IllegalArgumentException(
                    "Unsupported ASM handle tag: " + handle.getTag());
        };
        recordMember(kind, handle.getOwner(), handle.getName(), handle.getDesc());
    }

    BytecodeReferenceInventory snapshot() {
        return references.snapshot();
    }

    /**
     * The accumulator sees the reference before the observer, so an observer that throws leaves
     * the reference already counted. The observer receives every reference, including ones the
     * inventory later bounds, drops or evicts.
     */
    private void record(BytecodeReference reference) {
        references.record(reference);
        observer.accept(reference);
    }

    /**
     * Method descriptors record the arguments in order, then the return type. For example,
     * "(Ljava/lang/String;[I)Ljava/util/List;" records String then List.
     */
    private void recordType(Type type, String sourceDescriptor) {
        switch (type.getSort()) {
            case Type.ARRAY -> recordType(type.getElementType(), sourceDescriptor);
            case Type.OBJECT -> record(BytecodeReference.type(
                    type.getInternalName(), sourceDescriptor));
            case Type.METHOD -> {
                for (Type argument : type.getArgumentTypes()) {
                    recordType(argument, sourceDescriptor);
                }
                recordType(type.getReturnType(), sourceDescriptor);
            }
            default -> {
                // Primitive, void, and undefined descriptor sorts do not reference a type.
            }
        }
    }

    /**
     * Turns class-type names met in a generic signature into type references tagged with the whole
     * signature. Type variables and base types fall back to the no-op SignatureVisitor methods, so
     * they record nothing.
     */
    private static final class ReferenceSignatureVisitor extends SignatureVisitor {
        private final BytecodeReferenceCollector collector;
        private final String sourceSignature;
        /**
         * Holds the chain of names for the class type being visited, so that inner types can be
         * joined to their outer name.
         */
        private String currentClassName;

        private ReferenceSignatureVisitor(
                BytecodeReferenceCollector collector,
                String sourceSignature
        ) {
            super(Opcodes.ASM9);
            this.collector = collector;
            this.sourceSignature = sourceSignature;
        }

        @Override
        public void visitClassType(String name) {
            currentClassName = name;
            collector.recordTypeReference(name, sourceSignature);
        }

        @Override
        public void visitInnerClassType(String name) {
            // For example, "Lpkg/Outer<TT;>.Inner;" records pkg/Outer and then pkg/Outer$Inner.
            currentClassName =
                    currentClassName == null ? name : currentClassName + "$" + name;
            collector.recordTypeReference(currentClassName, sourceSignature);
        }

        @Override
        public SignatureVisitor visitClassBound() {
            return child();
        }

        @Override
        public SignatureVisitor visitInterfaceBound() {
            return child();
        }

        @Override
        public SignatureVisitor visitSuperclass() {
            return child();
        }

        @Override
        public SignatureVisitor visitInterface() {
            return child();
        }

        @Override
        public SignatureVisitor visitParameterType() {
            return child();
        }

        @Override
        public SignatureVisitor visitReturnType() {
            return child();
        }

        @Override
        public SignatureVisitor visitExceptionType() {
            return child();
        }

        @Override
        public SignatureVisitor visitArrayType() {
            return child();
        }

        @Override
        public SignatureVisitor visitTypeArgument(char wildcard) {
            return child();
        }

        /**
         * Each nested part gets a fresh visitor, so a type argument cannot overwrite
         * currentClassName. With a shared visitor, "Lpkg/Outer<Lpkg/Arg;>.Inner;" would wrongly
         * yield pkg/Arg$Inner.
         */
        private SignatureVisitor child() {
            return new ReferenceSignatureVisitor(collector, sourceSignature);
        }
    }
}
