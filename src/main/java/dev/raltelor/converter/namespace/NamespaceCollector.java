/*
 * Collects, for one class-file pass, which namespaces are defined and which are referenced,
 * keeping a separate per-category tally for each. References arrive as plain internal names, as
 * descriptors, or as generic signatures. Descriptors are broken down with ASM's Type, and
 * signatures are walked with ASM's SignatureReader; both paths end in recordReference. Each
 * recorded name is classified by NamespaceCategory and added to a MutableUsage. snapshot() turns
 * the current tallies into an immutable NamespaceSummary. There is no synchronization, so the maps
 * must be used from one thread at a time.
 */
package dev.raltelor.converter.namespace;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * Mutable, single-owner fact collector; all recorded facts are published
 * through one explicit snapshot.
 */
public final class NamespaceCollector {

    /**
     * A category has an entry only once a name in it has been recorded; the summary reports
     * missing categories as NamespaceUsage.EMPTY.
     */
    private final Map<NamespaceCategory, MutableUsage> definitions =
            new EnumMap<>(NamespaceCategory.class);
    private final Map<NamespaceCategory, MutableUsage> references =
            new EnumMap<>(NamespaceCategory.class);

    public void recordDefinition(String internalName) {
        record(definitions, normalizeInternalName(internalName));
    }

    public void recordReference(String internalName) {
        Objects.requireNonNull(internalName, "internalName");
        if (internalName.startsWith("[")
                || internalName.startsWith("L") && internalName.endsWith(";")) {
            recordDescriptor(internalName);
        } else {
            record(references, normalizeInternalName(internalName));
        }
    }

    public void recordDescriptor(String descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        recordType(Type.getType(descriptor));
    }

    /**
     * A null signature means the class or method had no generic signature, so nothing is recorded.
     * accept walks type parameters, the superclass and interfaces, or the parameters, return type
     * and exceptions.
     */
    public void recordClassOrMethodSignature(String signature) {
        if (signature == null) {
            return;
        }
        new SignatureReader(signature)
                .accept(new TypeCollectingSignatureVisitor(this));
    }

    /**
     * acceptType reads a single field or type signature rather than a class or method signature.
     */
    public void recordTypeSignature(String signature) {
        if (signature == null) {
            return;
        }
        new SignatureReader(signature)
                .acceptType(new TypeCollectingSignatureVisitor(this));
    }

    /**
     * Recording after this call does not change the returned summary, because NamespaceSummary and
     * NamespaceUsage copy their maps and sets.
     */
    public NamespaceSummary snapshot() {
        return new NamespaceSummary(freeze(definitions), freeze(references));
    }

    private void recordType(Type type) {
        // A method descriptor such as (Ljava/util/List;[I)Lnet/minecraft/X; records java/util/List
        // and net/minecraft/X once each. The int array is unwrapped to its element type and
        // skipped as primitive.
        switch (type.getSort()) {
            case Type.ARRAY -> recordType(type.getElementType());
            // Object types go back through recordReference, so they get the same blank and dot
            // checks as direct references.
            case Type.OBJECT -> recordReference(type.getInternalName());
            case Type.METHOD -> {
                for (Type argument : type.getArgumentTypes()) {
                    recordType(argument);
                }
                recordType(type.getReturnType());
            }
            default -> {
                // Primitive types identify no namespace.
            }
        }
    }

    private static void record(
            Map<NamespaceCategory, MutableUsage> target, String internalName) {
        NamespaceCategory category = NamespaceCategory.classifyInternalName(internalName);
        // Every call adds one occurrence, even for a name seen before, so occurrences count uses
        // rather than distinct types.
        target.computeIfAbsent(category, ignored -> new MutableUsage()).record(internalName);
    }

    private static String normalizeInternalName(String internalName) {
        Objects.requireNonNull(internalName, "internalName");
        String normalized = internalName.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("internalName must not be blank");
        }
        // A dotted source-style name such as java.lang.String is rejected rather than converted,
        // since the prefix checks expect slashes.
        if (normalized.indexOf('.') >= 0) {
            throw new IllegalArgumentException(
                    "Expected a JVM internal name, got: " + internalName);
        }
        return normalized;
    }

    private static Map<NamespaceCategory, NamespaceUsage> freeze(
            Map<NamespaceCategory, MutableUsage> source) {
        Map<NamespaceCategory, NamespaceUsage> result =
                new EnumMap<>(NamespaceCategory.class);
        source.forEach((category, usage) -> result.put(category, usage.freeze()));
        return result;
    }

    /**
     * Holds an exact occurrence count together with a bounded sorted sample of distinct names for
     * one category.
     */
    private static final class MutableUsage {
        private long occurrences;
        private final TreeSet<String> types = new TreeSet<>();
        private boolean truncated;

        private void record(String internalName) {
            // addExact throws ArithmeticException on overflow instead of wrapping to a negative
            // count, which NamespaceUsage would reject.
            occurrences = Math.addExact(occurrences, 1L);
            retain(internalName);
        }

        private void retain(String internalName) {
            // A duplicate name is counted but leaves the sample and the truncation flag unchanged.
            if (!types.add(internalName)) {
                return;
            }
            // Dropping the largest entry keeps the 128 lexicographically smallest names seen so
            // far. For example, 129 distinct names leave 128 retained and set truncated.
            if (types.size() > NamespaceUsage.RETAINED_TYPE_LIMIT) {
                types.pollLast();
                truncated = true;
            }
        }

        private NamespaceUsage freeze() {
            // NamespaceUsage copies the TreeSet, so later recording cannot alter a frozen usage.
            return new NamespaceUsage(occurrences, types, truncated);
        }
    }

    /**
     * ASM reports a class type as visitClassType followed by one visitInnerClassType per nested
     * segment. Each nested position (bounds, supertypes, parameters, array elements, type
     * arguments) gets its own visitor, so that the current class name belongs to exactly one type.
     */
    private static final class TypeCollectingSignatureVisitor extends SignatureVisitor {

        private final NamespaceCollector collector;
        private String currentClassName;

        private TypeCollectingSignatureVisitor(NamespaceCollector collector) {
            super(Opcodes.ASM9);
            this.collector = collector;
        }

        @Override
        public void visitClassType(String name) {
            currentClassName = name;
            collector.recordReference(name);
        }

        @Override
        public void visitInnerClassType(String name) {
            // For Ljava/util/Map<TK;TV;>.Entry<TK;TV;>; this records java/util/Map and then
            // java/util/Map$Entry. The null branch covers an inner segment that arrives with no
            // outer name.
            currentClassName = currentClassName == null ? name : currentClassName + '$' + name;
            collector.recordReference(currentClassName);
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
         * A fresh visitor keeps a type argument's own class names from overwriting the enclosing
         * type's currentClassName. Without it, the Entry in Map<K,List<X>>.Entry would be appended
         * to List instead of Map.
         */
        private SignatureVisitor child() {
            return new TypeCollectingSignatureVisitor(collector);
        }
    }
}
