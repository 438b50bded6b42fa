/*
 * Translates class and member names between a development API index, a canonical namespace made of
 * the official mapping's original names, and production names from the SRG mapping. The
 * constructor fills two lookup tables from the official classes; productionClass, productionMethod
 * and productionField resolve single names and throw when no exact mapping exists. normalize walks
 * the supertype closure of the development index and rebuilds each reachable class with production
 * class names, member names and descriptors, refusing ambiguous or colliding results. Each refusal
 * is a TransformationException whose message starts with LOGIC_MAPPING_DATA_REQUIRED.
 */
package dev.raltelor.converter.conversion.logic;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import net.minecraftforge.srgutils.IMappingFile;

import org.objectweb.asm.commons.Remapper;

final class LogicApiNamespace {
    private final IMappingFile official;
    private final IMappingFile srg;
    private final ApiIndex development;
    /**
     * In legacy mode development and production class names are the SRG runtime names; otherwise
     * both are the canonical names themselves.
     */
    private final boolean legacy;
    /**
     * Development class name to canonical name; productionNames goes from canonical name to
     * production name.
     */
    private final Map<String, String> developmentCanonicalNames = new TreeMap<>();
    private final Map<String, String> productionNames = new TreeMap<>();

    LogicApiNamespace(
            IMappingFile official, IMappingFile srg, ApiIndex development, boolean legacy) {
        this.official = official;
        this.srg = srg;
        this.development = development;
        this.legacy = legacy;
        for (IMappingFile.IClass type : official.getClasses()) {
            OperationControl.checkpoint();
            String canonical = type.getOriginal();
            String runtime = srg.remapClass(type.getMapped());
            // Example: original c, mapped to m, which the SRG mapping turns into r; legacy mode
            // records r to c and c to r, otherwise c to c in both tables.
            alias(legacy ? runtime : canonical, canonical);
            productionNames.put(canonical, legacy ? runtime : canonical);
        }
    }

    private void alias(String alias, String canonical) {
        String old = developmentCanonicalNames.putIfAbsent(alias, canonical);
        // Two official classes giving one development alias different canonical names stop
        // construction instead of keeping either.
        if (old != null && !old.equals(canonical))
            throw failure("Ambiguous trusted API namespace alias: " + alias);
    }

    String canonicalClass(String name) {
        return developmentCanonicalNames.getOrDefault(name, name);
    }

    String productionClass(String canonical) {
        String result = productionNames.get(canonical);
        // A class is refused when it has no entry, or when its production name equals the name the
        // official mapping itself maps it to.
        if (result == null || result.equals(official.remapClass(canonical)))
            throw failure("Missing exact " + (legacy ? "source" : "target") + " class mapping: "
                    + canonical);
        return result;
    }

    String productionDescriptor(String descriptor) {
        // Unlike productionClass, unknown owners inside a descriptor are kept as given instead of
        // refused.
        return descriptor(descriptor, owner -> productionNames.getOrDefault(owner, owner));
    }

    String canonicalDescriptor(String descriptor) {
        return descriptor(descriptor, this::canonicalClass);
    }

    String productionMethod(String canonicalOwner, String officialName, String canonicalDescriptor) {
        // Constructors keep the JVM name <init>, so no lookup is made.
        if (officialName.equals("<init>")) return officialName;
        IMappingFile.IClass type = official.getClass(canonicalOwner);
        IMappingFile.IMethod member =
                type == null ? null : type.getMethod(officialName, canonicalDescriptor);
        if (member == null)
            throw failure(
                    "Missing exact official method: "
                            + canonicalOwner
                            + "."
                            + officialName
                            + canonicalDescriptor);
        // The SRG side is found by the official mapped class, method name and mapped descriptor,
        // and its mapped name is returned in legacy and non-legacy mode alike.
        IMappingFile.IClass runtimeType = srg.getClass(type.getMapped());
        IMappingFile.IMethod runtimeMember =
                runtimeType == null
                        ? null
                        : runtimeType.getMethod(member.getMapped(), member.getMappedDescriptor());
        if (runtimeMember == null)
            throw failure(
                    "Missing exact production SRG method: "
                            + canonicalOwner
                            + "."
                            + officialName
                            + canonicalDescriptor);
        return runtimeMember.getMapped();
    }

    String productionField(String canonicalOwner, String officialName, String descriptor) {
        IMappingFile.IClass type = official.getClass(canonicalOwner);
        IMappingFile.IField member = type == null ? null : type.getField(officialName);
        // getField matches by name only, so the descriptor is compared separately here.
        if (member == null || !member.getDescriptor().equals(descriptor))
            throw failure(
                    "Missing exact official field: "
                            + canonicalOwner
                            + "."
                            + officialName
                            + descriptor);
        IMappingFile.IClass runtimeType = srg.getClass(type.getMapped());
        IMappingFile.IField runtime =
                runtimeType == null ? null : runtimeType.getField(member.getMapped());
        if (runtime == null)
            throw failure(
                    "Missing exact SRG field: " + canonicalOwner + "." + officialName);
        return runtime.getMapped();
    }

    ApiIndex normalize() {
        // Every declared development class serves as a root.
        return normalize(development.classes().keySet());
    }

    ApiIndex normalize(Set<String> developmentRoots) {
        Set<String> reachable = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        // Roots missing from the development index are dropped without error, whereas an ancestor
        // found missing during the walk aborts it.
        for (String root : developmentRoots)
            if (development.hasClass(root)) pending.add(root);
        while (!pending.isEmpty()) {
            OperationControl.checkpoint();
            String owner = pending.removeFirst();
            // Types under java/ are neither followed nor required to be declared, and the
            // reachable set stops revisits through shared or cyclic supertypes.
            if (owner.startsWith("java/") || !reachable.add(owner)) continue;
            // The walk fails once more than 512 distinct types have been reached.
            if (reachable.size() > 512) throw failure("Reviewed API hierarchy exceeds 512 types");
            ApiIndex.ApiClass type = development.getClass(owner);
            if (type == null)
                throw failure("Required reviewed API ancestor declaration absent: " + owner);
            if (type.superName() != null) pending.add(type.superName());
            pending.addAll(type.interfaces());
        }
        Map<String, ApiIndex.ApiClass> output = new TreeMap<>();
        // Each reachable development class is rebuilt; output is a TreeMap, so the resulting index
        // is ordered by production name.
        for (ApiIndex.ApiClass type : development.classes().values()) {
            if (!reachable.contains(type.name())) continue;
            OperationControl.checkpoint();
            String name = productionOwner(type.name());
            List<ApiIndex.ApiMember> methods =
                    type.methods().stream()
                            .map(
                                    member -> {
                                        OperationControl.checkpoint();
                                        // Descriptors go development to canonical, then canonical
                                        // to production: in legacy mode a descriptor naming r
                                        // returns to c and then back to r, while non-legacy names
                                        // stay canonical.
                                        return new ApiIndex.ApiMember(
                                                memberName(
                                                        type.name(), member, true, new HashSet<>()),
                                                productionDescriptor(
                                                        canonicalDescriptor(member.descriptor())),
                                                member.access());
                                    })
                            .toList();
            List<ApiIndex.ApiMember> fields =
                    type.fields().stream()
                            .map(
                                    member ->
                                            new ApiIndex.ApiMember(
                                                    memberName(
                                                            type.name(),
                                                            member,
                                                            false,
                                                            new HashSet<>()),
                                                    productionDescriptor(
                                                            canonicalDescriptor(
                                                                    member.descriptor())),
                                                    member.access()))
                            .toList();
            // Reject members whose normalized signatures collide.
            unique(methods, "method", name);
            unique(fields, "field", name);
            ApiIndex.ApiClass normalized =
                    new ApiIndex.ApiClass(
                            name,
                            type.access(),
                            type.superName() == null ? null : productionOwner(type.superName()),
                            type.interfaces().stream().map(this::productionOwner).toList(),
                            methods,
                            fields);
            // Distinct development classes may map to one production name; this passes only when
            // their rebuilt declarations are equal.
            ApiIndex.ApiClass old = output.putIfAbsent(name, normalized);
            if (old != null && !old.equals(normalized))
                throw failure("Conflicting normalized API declaration: " + name);
        }
        return new ApiIndex(output);
    }

    private String productionOwner(String owner) {
        // A development name is made canonical, then production; a name known to neither table is
        // returned as given.
        return productionNames.getOrDefault(canonicalClass(owner), owner);
    }

    private String memberName(
            String owner, ApiIndex.ApiMember declaration, boolean method, Set<String> visited) {
        // Names starting with <, the JVM constructor and class initializer names, are never
        // remapped.
        if (declaration.name().startsWith("<")) return declaration.name();
        // A revisited owner ends that branch with the declared name, which an inherited lookup
        // then discards as unmapped.
        if (!visited.add(owner)) return declaration.name();
        // Each branch below gets its own copy of visited, so the set holds one inheritance path
        // and the cap limits that path's length.
        if (visited.size() > 512) throw failure("Trusted API hierarchy exceeds 512 nodes");
        IMappingFile.IClass type = official.getClass(canonicalClass(owner));
        // Official members are compared by canonical descriptor, so the declaration's descriptor
        // is canonicalized first.
        String desc = canonicalDescriptor(declaration.descriptor());
        Set<String> names = new HashSet<>();
        if (type != null) {
            IMappingFile.IClass runtimeType = srg.getClass(type.getMapped());
            if (method)
                for (IMappingFile.IMethod member : type.getMethods()) {
                    if (!member.getDescriptor().equals(desc)) continue;
                    IMappingFile.IMethod runtime =
                            runtimeType == null
                                    ? null
                                    : runtimeType.getMethod(
                                            member.getMapped(), member.getMappedDescriptor());
                    String runtimeName = runtime == null ? null : runtime.getMapped();
                    // A member matches when the declared name is its official original name or its
                    // SRG name; each match contributes its SRG name.
                    if (declaration.name().equals(member.getOriginal())
                            || declaration.name().equals(runtimeName)) {
                        // A name match without an SRG counterpart fails instead of falling back to
                        // the declared name.
                        if (runtimeName == null)
                            throw failure(
                                    "Missing SRG declaration for trusted API method "
                                            + owner
                                            + "."
                                            + declaration.name()
                                            + desc);
                        names.add(runtimeName);
                    }
                }
            else
                for (IMappingFile.IField member : type.getFields()) {
                    if (!member.getDescriptor().equals(desc)) continue;
                    IMappingFile.IField runtime =
                            runtimeType == null ? null : runtimeType.getField(member.getMapped());
                    String runtimeName = runtime == null ? null : runtime.getMapped();
                    if (declaration.name().equals(member.getOriginal())
                            || declaration.name().equals(runtimeName)) {
                        if (runtimeName == null)
                            throw failure(
                                    "Missing SRG declaration for trusted API field "
                                            + owner
                                            + "."
                                            + declaration.name());
                        names.add(runtimeName);
                    }
                }
        }
        // Matches resolving to different SRG names are ambiguous; matches resolving to the same
        // SRG name count once.
        if (names.size() > 1)
            throw failure("Ambiguous trusted API member mapping: " + owner + "." + declaration.name() + desc);
        if (names.size() == 1) return names.iterator().next();
        // Without a direct match, only methods whose access has neither bit of mask 0x000a search
        // their supertypes, so fields never take a name from an ancestor.
        if (method && (declaration.access() & 0x000a) == 0) {
            ApiIndex.ApiClass parent = development.getClass(owner);
            if (parent != null) {
                Set<String> inherited = new HashSet<>();
                if (parent.superName() != null)
                    inherited.add(
                            memberName(
                                    parent.superName(), declaration, true, new HashSet<>(visited)));
                for (String contract : parent.interfaces())
                    inherited.add(
                            memberName(contract, declaration, true, new HashSet<>(visited)));
                // An ancestor that found no mapping returns the declared name, which is removed
                // here so it cannot conflict with a real mapping.
                inherited.remove(declaration.name());
                // Example: the superclass yields m_1 and an interface yields m_2, so the method
                // fails; if both yield m_1 it resolves to m_1.
                if (inherited.size() > 1)
                    throw failure(
                            "Conflicting inherited trusted API mappings: "
                                    + owner
                                    + "."
                                    + declaration.name());
                if (inherited.size() == 1) return inherited.iterator().next();
            }
        }
        return declaration.name();
    }

    private static void unique(
            List<ApiIndex.ApiMember> members, String kind, String owner) {
        Set<String> signatures = new HashSet<>();
        for (ApiIndex.ApiMember member : members)
            if (!signatures.add(member.name() + member.descriptor()))
                throw failure(
                        "Normalization collides on "
                                + kind
                                + " "
                                + owner
                                + "."
                                + member.name());
    }

    /**
     * ASM's Remapper calls map for each internal class name in the descriptor, including array
     * element types, and leaves primitives alone; a leading ( selects the method-descriptor form.
     */
    static String descriptor(String descriptor, java.util.function.UnaryOperator<String> classes) {
        org.objectweb.asm.commons.Remapper remapper =
                new org.objectweb.asm.commons.Remapper() {
                    @Override
                    public String map(String name) {
                        return classes.apply(name);
                    }
                };
        return descriptor.startsWith("(")
                ? remapper.mapMethodDesc(descriptor)
                : remapper.mapDesc(descriptor);
    }

    /**
     * Returns rather than throws, so each call site writes throw failure(...) itself.
     */
    private static TransformationException failure(String message) {
        return new TransformationException("LOGIC_MAPPING_DATA_REQUIRED: " + message);
    }
}
