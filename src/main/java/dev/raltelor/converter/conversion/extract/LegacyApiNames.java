/*
 * Resolves legacy class and member references to verified names. The constructor indexes each
 * class of the legacy official mapping under its original name and its SRG runtime name, both
 * pointing at the runtime name. owner and descriptor rewrite class names through that index.
 * member picks the single matching mapped member and confirms it in the legacy API index as public
 * with the requested staticness. Every failure surfaces as the unchecked Refusal.
 */
package dev.raltelor.converter.conversion.extract;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.srgutils.IMappingFile;

import org.objectweb.asm.Type;

final class LegacyApiNames {
    private final MappingInputs inputs;
    /**
     * Maps an alias to a runtime class name; the first target registered for an alias stays, and a
     * later different target only marks the alias as colliding.
     */
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, IMappingFile.IClass> definitions = new HashMap<>();
    private final Set<String> collisions = new HashSet<>();

    LegacyApiNames(MappingInputs inputs) {
        this.inputs = inputs;
        for (IMappingFile.IClass definition : inputs.legacyOfficial().getClasses()) {
            String runtime = inputs.legacySrg().remapClass(definition.getMapped());
            // The runtime name maps to itself, so in either order class A (original a, runtime X)
            // and class B (original X, runtime Y) give X two targets, and X lands in collisions.
            alias(runtime, runtime);
            alias(definition.getOriginal(), runtime);
            this.definitions.put(runtime, definition);
        }
    }

    private void alias(String alias, String target) {
        String old = owners.putIfAbsent(alias, target);
        if (old != null && !old.equals(target)) collisions.add(alias);
    }

    String owner(String owner) {
        // Colliding aliases are refused rather than resolved; names absent from the mapping pass
        // through unchanged.
        if (collisions.contains(owner)) throw new Refusal("Conflicting legacy namespace alias: " + owner);
        return owners.getOrDefault(owner, owner);
    }

    String descriptor(String descriptor) {
        try {
            return type(org.objectweb.asm.Type.getType(descriptor));
        } catch (IllegalArgumentException invalid) {
            throw new Refusal("Malformed JVM descriptor: " + descriptor);
        }
    }

    /**
     * Only class names are rewritten: arrays keep their dimension count around a rewritten
     * element, so [[Lp/q; becomes [[ plus the rewritten Lp/q;, while primitives and void return
     * their own descriptor.
     */
    private String type(org.objectweb.asm.Type type) {
        return switch (type.getSort()) {
            case org.objectweb.asm.Type.ARRAY -> "[".repeat(type.getDimensions()) + type(type.getElementType());
            case org.objectweb.asm.Type.OBJECT -> "L" + owner(type.getInternalName()) + ";";
            case org.objectweb.asm.Type.METHOD -> {
                StringBuilder result = new StringBuilder("(");
                for (org.objectweb.asm.Type arg : type.getArgumentTypes()) result.append(type(arg));
                yield result.append(')').append(type(type.getReturnType())).toString();
            }
            default -> type.getDescriptor();
        };
    }

    Member member(String rawOwner, String rawName, String rawDescriptor, boolean field, boolean isStatic) {
        String owner = owner(rawOwner);
        String descriptor = descriptor(rawDescriptor);
        String name = rawName;
        IMappingFile.IClass definition = definitions.get(owner);
        if (definition != null) {
            // When the SRG class is absent, a member's alias is its official mapped name.
            IMappingFile.IClass srg = inputs.legacySrg().getClass(definition.getMapped());
            Set<String> candidates = new HashSet<>();
            if (field) {
                for (IMappingFile.IField member : definition.getFields()) {
                    String alias = srg == null ? member.getMapped() : srg.remapField(member.getMapped());
                    // A member matches on its original name or its alias, and its official
                    // descriptor must rewrite to the same descriptor as the reference; the
                    // original name is what gets collected.
                    if ((rawName.equals(member.getOriginal()) || rawName.equals(alias))
                            && descriptor.equals(descriptor(member.getDescriptor()))) {
                        candidates.add(member.getOriginal());
                    }
                }
            } else {
                for (IMappingFile.IMethod member : definition.getMethods()) {
                    String alias = srg == null
                            ? member.getMapped()
                            : srg.remapMethod(member.getMapped(), member.getMappedDescriptor());
                    if ((rawName.equals(member.getOriginal()) || rawName.equals(alias))
                            && descriptor.equals(descriptor(member.getDescriptor()))) {
                        candidates.add(member.getOriginal());
                    }
                }
            }
            // candidates is a set, so matches sharing one original name count once; zero or
            // several distinct names are refused.
            if (candidates.size() != 1) {
                throw new Refusal("Absent or ambiguous source mapping: "
                        + rawOwner + "." + rawName + rawDescriptor);
            }
            name = candidates.iterator().next();
        }
        // This lookup runs for every reference, mapped or not, keyed by the rewritten owner.
        ApiIndex.ApiClass api = inputs.legacyApi().getClass(owner);
        if (api == null) {
            throw new Refusal("Source API declaration missing: " + owner);
        }
        String canonicalName = name;
        // Only a declaration with the chosen name, the rewritten descriptor, the requested static
        // bit and the public bit set verifies the reference.
        boolean found = (field ? api.fields() : api.methods()).stream().anyMatch(declared ->
                declared.name().equals(canonicalName)
                        && declared.descriptor().equals(descriptor)
                        && ((declared.access() & org.objectweb.asm.Opcodes.ACC_STATIC) != 0) == isStatic
                        && (declared.access() & org.objectweb.asm.Opcodes.ACC_PUBLIC) != 0);
        if (!found) {
            throw new Refusal("Source API member is not public or signature/staticness is unverified: "
                    + owner + "." + name + descriptor);
        }
        return new Member(owner, name, descriptor);
    }

    record Member(String owner, String name, String descriptor) {}

    static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message); }
    }
}
