/*
 * Rewrites the class names inside descriptors, generic signatures and Type constants of one class,
 * while checking that no rule would rename an owner, member, annotation attribute or invokedynamic
 * name. transform drives an ASM ClassRemapper whose hooks send every descriptor through
 * loggedDescriptor, remap and mapType, and every signature through loggedSignature. All of these
 * consult the one MappingResolver. A changed descriptor or signature adds one DESCRIPTOR_REMAP
 * entry per contributing rule to the caller's TransformationLog. Any refused rule throws
 * TransformationException, which abandons the copy part way through.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingRule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;

/**
 * Rewrites only class tokens inside JVM and generic descriptors. Parameters, returns,
 * arrays and type arguments use the same {@link MappingResolver} as ASM's
 * {@code ClassRemapper}; there is no independent name table.
 */
public final class DescriptorTransformer {
    /**
     * Every lookup, rename and rule check in this class goes through this resolver, so its rules
     * decide both the output and what is logged.
     */
    private final MappingResolver resolver;

    /**
     * @param resolver resolver used for class, member and descriptor rule lookups
     */
    public DescriptorTransformer(final MappingResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /** A descriptor, its remapped form and the rules that contributed to it. */
    public record DescriptorMapping(String before, String after, List<MappingRule> rules) {
        /** Copies the rules defensively. */
        public DescriptorMapping {
            // The copy keeps later changes to the caller's list from altering a mapping already
            // returned, and List.copyOf rejects null rules.
            rules = List.copyOf(rules);
        }
    }

    /**
     * Maps every class component of the descriptor. A rule for the whole descriptor is accepted
     * only if its target matches the component-wise result.
     */
    public DescriptorMapping remap(final String descriptor) {
        LegacySymbol.descriptor(descriptor);
        // Keyed by legacy symbol, so a class that occurs several times, as in (LFoo;[LFoo;)LFoo;,
        // contributes one rule. Insertion order keeps the rules in the order their components were
        // met.
        final var contributingRules = new LinkedHashMap<LegacySymbol, MappingRule>();
        // Type.getType accepts both field and method descriptors, and mapType recurses into arrays
        // and method arguments.
        final String componentDescriptor = mapType(Type.getType(descriptor), contributingRules).getDescriptor();
        // A whole-descriptor rule cannot add changes of its own. If its target differs from the
        // component-wise result, the mapping fails; otherwise the rule is only recorded, after the
        // component rules.
        resolver.findRule(LegacySymbol.descriptor(descriptor)).ifPresent(rule -> {
            if (!rule.target().descriptor().equals(componentDescriptor)) {
                throw new TransformationException("Descriptor ABI change has no component-only recipe: "
                        + descriptor + " -> " + rule.target().descriptor());
            }
            contributingRules.put(rule.legacy(), rule);
        });
        return new DescriptorMapping(descriptor, componentDescriptor, List.copyOf(contributingRules.values()));
    }

    /**
     * Copies the class while remapping descriptors, generic signatures and type constants.
     * Owner, member and annotation attribute names must stay unchanged at this stage.
     */
    public ClassNode transform(final ClassNode source, final TransformationLog log) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(log, "log");
        resolver.requireOwnedDeclaration(source.name);
        // Used only as the location in log entries: a/B with SourceFile B.java gives "a/B
        // (B.java)", and without a SourceFile it gives "a/B.class".
        final var sourcePath = source.sourceFile == null
                ? source.name + ".class" : source.name + " (" + source.sourceFile + ")";
        final var output = new ClassNode();
        // The inherited map(String) is not overridden, and ASM's default returns bare internal
        // names as they are. Owners, the superclass and interfaces are therefore left unchanged,
        // and only the hooks below change or check anything.
        source.accept(new ClassRemapper(output, new Remapper() {
            @Override
            public String mapMethodName(final String owner, final String name, final String desc) {
                // The name is always returned unchanged. The check only throws if a rule would
                // change the owner or the name.
                requireDescriptorOnlyMember(owner, name, desc, true);
                return name;
            }

            @Override
            public String mapFieldName(final String owner, final String name, final String desc) {
                requireDescriptorOnlyMember(owner, name, desc, false);
                return name;
            }

            @Override
            public String mapAnnotationAttributeName(final String desc, final String name) {
                // The annotation descriptor is turned into an internal name for the lookup. A
                // matching rule is tolerated only when it keeps the attribute name.
                resolver.annotationAttributeRule(Type.getType(desc).getInternalName(), name)
                        .ifPresent(rule -> {
                            if (!rule.target().name().equals(name)) {
                                throw new TransformationException(
                                        "Annotation attribute name changes belong to the earlier ClassRemapper stage");
                            }
                        });
                return name;
            }

            @Override
            public String mapInvokeDynamicMethodName(final String name, final String descriptor) {
                resolver.requireUnchangedInvokeDynamicName(name, descriptor);
                return name;
            }

            @Override
            public String mapDesc(final String descriptor) {
                return loggedDescriptor(descriptor, sourcePath, log);
            }

            @Override
            public String mapMethodDesc(final String descriptor) {
                return loggedDescriptor(descriptor, sourcePath, log);
            }

            @Override
            public String mapSignature(final String signature, final boolean typeSignature) {
                return loggedSignature(signature, typeSignature, sourcePath, log);
            }

            @Override
            public Object mapValue(final Object value) {
                // Class literals and method-type constants pass through the same logged remap. A
                // VOID-sort Type is returned as it is.
                if (value instanceof Type type) {
                    return type.getSort() == Type.VOID ? value : Type.getType(
                            loggedDescriptor(type.getDescriptor(), sourcePath, log));
                }
                // Every other constant goes to ASM's default mapValue, which for handles and
                // dynamic constants calls back into the hooks above.
                return super.mapValue(value);
            }
        }));
        return output;
    }

    /** Refuses member rules that would rename the owner or the member itself. */
    private void requireDescriptorOnlyMember(final String owner, final String name,
                                             final String descriptor, final boolean method) {
        resolver.memberRule(owner, name, descriptor, method)
                .ifPresent(rule -> {
                    if (!rule.target().owner().equals(owner) || !rule.target().name().equals(name)) {
                        throw new TransformationException("Owner/member name changes belong to the "
                                + "earlier ClassRemapper stage: " + MappingResolver.readable(rule.legacy()));
                    }
                });
    }

    /** Remaps one descriptor and logs every rule that contributed to a change. */
    String loggedDescriptor(final String descriptor, final String sourcePath,
                            final TransformationLog log) {
        // There is no cache, so a changed descriptor that occurs twice in a class is logged twice.
        final var result = remap(descriptor);
        if (!result.before().equals(result.after())) {
            for (final var rule : result.rules()) {
                log.add(TransformationLog.Kind.DESCRIPTOR_REMAP, sourcePath,
                        result.before(), result.after(), MappingResolver.readable(rule.legacy()),
                        rule.confidence(),
                        "Verified descriptor class-component substitution; "
                                + String.join("; ", rule.evidence()),
                        resolver.adapterId(rule));
            }
        }
        return result.after();
    }

    /** Remaps one generic signature and logs every class rule used for a change. */
    String loggedSignature(final String signature, final boolean typeSignature,
                           final String sourcePath, final TransformationLog log) {
        // ClassRemapper passes null for elements that have no Signature attribute, and null must
        // stay null.
        if (signature == null) {
            return null;
        }
        final var contributingRules = new LinkedHashMap<LegacySymbol, MappingRule>();
        // This throwaway Remapper's map hook records the class rule and delegates the rename to
        // the resolver, so the signature walk and the rule collection happen in one pass.
        final var output = new Remapper() {
            @Override
            public String map(final String typeName) {
                resolver.findRule(LegacySymbol.classSymbol(typeName))
                        .ifPresent(rule -> contributingRules.put(rule.legacy(), rule));
                return resolver.mapClassName(typeName);
            }
        }.mapSignature(signature, typeSignature);
        if (!signature.equals(output)) {
            for (final var rule : contributingRules.values()) {
                log.add(TransformationLog.Kind.DESCRIPTOR_REMAP, sourcePath, signature, output,
                        MappingResolver.readable(rule.legacy()), rule.confidence(),
                        "Verified generic-signature class-component substitution; "
                                + String.join("; ", rule.evidence()),
                        resolver.adapterId(rule));
            }
        }
        return output;
    }

    private Type mapType(final Type type, final Map<LegacySymbol, MappingRule> contributingRules) {
        // For an object type, the class rule is recorded if there is one, and then the name is
        // renamed through the resolver. For example, LFoo; becomes LBar; when Foo maps to Bar.
        if (type.getSort() == Type.OBJECT) {
            resolver.findRule(LegacySymbol.classSymbol(type.getInternalName()))
                    .ifPresent(rule -> contributingRules.put(rule.legacy(), rule));
            return Type.getObjectType(resolver.mapClassName(type.getInternalName()));
        }
        if (type.getSort() == Type.ARRAY) {
            // An array is rebuilt from its dimension count and mapped element type: [[LFoo; gives
            // "[[" + "LBar;", which is [[LBar;.
            return Type.getType("[".repeat(type.getDimensions())
                    + mapType(type.getElementType(), contributingRules).getDescriptor());
        }
        if (type.getSort() == Type.METHOD) {
            // getArgumentTypes returns a fresh array, so replacing its entries in place leaves the
            // input Type untouched.
            final Type[] arguments = type.getArgumentTypes();
            for (int index = 0; index < arguments.length; index++) {
                arguments[index] = mapType(arguments[index], contributingRules);
            }
            return Type.getMethodType(mapType(type.getReturnType(), contributingRules), arguments);
        }
        // Primitives and void need no mapping.
        return type;
    }
}
