/*
 * Builds a mapping database by turning each requested legacy symbol into a rule: either a resolved
 * target, or a verdict of manual, unsupported adapter or removed API. The constructor indexes the
 * legacy official mapping into three shared tables: an alias table, a conflict set and a
 * runtime-name table. generate adds the classes that requested symbols refer to. resolve then
 * sends each symbol down the Minecraft path if its owner is a known alias, down the Forge path if
 * the owner is under net/minecraftforge/, or to manual otherwise. Each path checks the mapping
 * files and both API inventories in a fixed order and returns the first failing verdict.
 * OperationControl.checkpoint runs inside the loops over classes, symbols and members.
 */
package dev.raltelor.converter.mapping;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import net.minecraftforge.srgutils.IMappingFile;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Resolves legacy symbols against the pinned mapping files and Forge API inventories. */
public final class MappingDatabaseGenerator {
    /**
     * Mapping files and API inventories. resolve reads complete() before any table lookup.
     */
    private final MappingInputs inputs;
    /**
     * Maps an alias (a legacy official class name or its runtime name) to the legacy official
     * name. The first registration wins because alias uses putIfAbsent.
     */
    private final Map<String, String> legacyCanonical = new HashMap<>();
    /**
     * Aliases that were registered with two different canonical names. Any symbol whose owner or
     * descriptor uses one of them is sent to manual.
     */
    private final Set<String> conflictingAliases = new HashSet<>();
    /**
     * Maps a legacy official class name to the runtime name, found by remapping its official
     * mapped name through the legacy SRG file. Descriptors are rewritten with this table to match
     * the legacy API inventory.
     */
    private final Map<String, String> legacyRuntime = new HashMap<>();
    /**
     * Forge owners that are always reported as needing an adapter, whatever the member. The value
     * becomes the rule's evidence.
     */
    private static final Map<String, String> ADAPTER_POLICY = Map.of(
            "net/minecraftforge/registries/IForgeRegistryEntry", "Registry name ownership was removed; registration requires an adapter.",
            "net/minecraftforge/event/RegistryEvent$Register", "RegistryEvent.Register and RegisterEvent have different registration contracts.",
            "net/minecraftforge/common/capabilities/CapabilityInject", "Capability injection requires token/event-based adaptation.",
            "net/minecraftforge/fml/client/registry/RenderingRegistry", "Renderer registration moved into a different event lifecycle.",
            "net/minecraftforge/common/loot/GlobalLootModifierSerializer", "Global loot modifier serialization requires codec adaptation.");

    /**
     * If either legacy mapping file is absent, all three tables stay empty, so no owner can take
     * the Minecraft path.
     */
    public MappingDatabaseGenerator(MappingInputs inputs) {
        this.inputs = inputs;
        if (inputs.legacyOfficial() != null && inputs.legacySrg() != null) {
            for (IMappingFile.IClass c : inputs.legacyOfficial().getClasses()) {
                OperationControl.checkpoint();
                String runtime = inputs.legacySrg().remapClass(c.getMapped());
                legacyRuntime.put(c.getOriginal(), runtime);
                // The official name is registered as an alias of itself, so owners written in
                // official form also reach the Minecraft path.
                alias(c.getOriginal(), c.getOriginal());
                // Suppose one class's runtime name equals another class's official name. That
                // alias then gets two canonical names and is marked as conflicting, in either
                // order of registration.
                alias(runtime, c.getOriginal());
            }
        }
    }

    /**
     * Returns one rule per symbol in the widened set, leaving out DESCRIPTOR symbols.
     */
    public MappingDatabase generate(Collection<LegacySymbol> requested) {
        MappingDatabase.Builder db = MappingDatabase.builder();
        // The TreeSet sorts by LegacySymbol's natural order and drops duplicates, so the same
        // request always yields rules in the same order.
        TreeSet<LegacySymbol> symbols = new TreeSet<>(requested);
        // The loop runs over a snapshot because it adds to the set. Added class symbols are not
        // widened again.
        for (LegacySymbol symbol : List.copyOf(symbols)) {
            OperationControl.checkpoint();
            // For example, a field symbol owned by a/B adds the class symbol a/B.
            if (!symbol.owner().isEmpty()) {
                symbols.add(clazz(symbol.owner()));
            }
            if (!symbol.descriptor().isEmpty()) {
                // For example, (Lfoo/Bar;[Ljava/lang/String;)V adds only foo/Bar, because JDK
                // packages are skipped.
                descriptorOwners(symbol.descriptor()).stream()
                        .filter(owner -> !owner.startsWith("java/") && !owner.startsWith("javax/"))
                        .forEach(owner -> symbols.add(clazz(owner)));
            }
        }
        for (LegacySymbol symbol : symbols) {
            OperationControl.checkpoint();
            // DESCRIPTOR symbols only contribute owners to the widening step; they get no rule of
            // their own.
            if (symbol.kind() != SymbolKind.DESCRIPTOR) {
                db.add(resolve(symbol));
            }
        }
        return db.build();
    }

    private void alias(String alias, String canonical) {
        String previous = legacyCanonical.putIfAbsent(alias, canonical);
        if (previous != null && !previous.equals(canonical)) {
            conflictingAliases.add(alias);
        }
    }

    /**
     * The order of the checks matters. An owner found in the alias table takes the Minecraft path
     * even when it starts with net/minecraftforge/.
     */
    private MappingRule resolve(LegacySymbol s) {
        if (!inputs.complete()) {
            return manual(s, "Mapping inputs are incomplete; no identity fallback is permitted.");
        }
        // For a class symbol the owner is the class itself, so this also catches conflicting
        // classes.
        if (conflictingAliases.contains(s.owner())) {
            return manual(s, "Conflicting source namespace aliases.");
        }
        if (!s.descriptor().isEmpty() && descriptorOwners(s.descriptor()).stream().anyMatch(conflictingAliases::contains)) {
            return manual(s, "Descriptor includes a conflicting source namespace alias; no canonical type can be selected.");
        }
        String canonical = legacyCanonical.get(s.owner());
        if (canonical != null) {
            return minecraft(s, canonical);
        }
        if (s.owner().startsWith("net/minecraftforge/")) {
            return forge(s);
        }
        return manual(s, "No pinned mapping source covers this owner or namespace.");
    }

    /**
     * The legacy API inventory is keyed by runtime names. The target mapping and target inventory
     * are looked up by the canonical official name.
     */
    private MappingRule minecraft(LegacySymbol s, String canonical) {
        IMappingFile.IClass legacyClass = inputs.legacyOfficial().getClass(canonical);
        String sourceRuntime = legacyRuntime.get(canonical);
        ApiIndex.ApiClass sourceDecl = inputs.legacyApi().getClass(sourceRuntime);
        if (sourceDecl == null) {
            return manual(s, "Source owner is not present in the supplied Forge API inventory.");
        }
        IMappingFile.IClass targetClass = inputs.targetOfficial().getClass(canonical);
        ApiIndex.ApiClass targetDecl = inputs.targetApi().getClass(canonical);
        if (targetClass == null || targetDecl == null) {
            return missingClass(s, canonical, true);
        }
        if (s.kind() == SymbolKind.CLASS) {
            if (!compatibleType(sourceDecl.access(), targetDecl.access())) {
                return manual(s, "Class/interface kind or visibility changed between API inventories.");
            }
            return resolved(s, new TargetSymbol(SymbolKind.CLASS, canonical, "", ""),
                    "Exact official owner in both versions, corroborated by both Forge API inventories.");
        }

        // Rewrites each class in the descriptor to its legacy official name, so it can be compared
        // with the official mapping's descriptors. Unknown owners, such as JDK classes, stay
        // unchanged.
        String descriptor = translate(s.descriptor(), owner -> legacyCanonical.getOrDefault(owner, owner));
        // When no SRG class exists, each member's official mapped name below is used as its SRG
        // name.
        IMappingFile.IClass legacySrgClass = inputs.legacySrg().getClass(legacyClass.getMapped());
        if (s.kind() == SymbolKind.FIELD) {
            List<IMappingFile.IField> matches = new ArrayList<>();
            for (IMappingFile.IField field : legacyClass.getFields()) {
                OperationControl.checkpoint();
                String srg = legacySrgClass == null ? field.getMapped() : legacySrgClass.remapField(field.getMapped());
                // The requested name may be either the official name or the SRG name, but the
                // descriptor must match exactly.
                if ((s.name().equals(field.getOriginal()) || s.name().equals(srg)) && descriptor.equals(field.getDescriptor())) {
                    matches.add(field);
                }
            }
            // Both zero matches and several matches send the symbol to manual, so no guess is
            // made.
            if (matches.size() != 1) {
                return manual(s, "Source field alias and exact descriptor are absent or ambiguous.");
            }
            IMappingFile.IField source = matches.get(0);
            // The legacy API inventory writes descriptors with runtime class names, so the
            // canonical descriptor is translated again.
            String sourceDevDescriptor = translate(descriptor, owner -> legacyRuntime.getOrDefault(owner, owner));
            // This may be null. compatibleMember rejects null later, but only after the target
            // checks, so a field missing in the target is reported as removed first.
            ApiIndex.ApiMember sourceField = find(sourceDecl.fields(), source.getOriginal(), sourceDevDescriptor);
            // The target is looked up by official name only; a descriptor mismatch is then
            // reported as an adapter case, not as removed.
            IMappingFile.IField targetField = targetClass.getField(source.getOriginal());
            if (targetField == null) {
                return removed(s, "Official field name is absent from the exact target owner; no replacement is known.");
            }
            if (!descriptor.equals(targetField.getDescriptor())) {
                return unsupportedAdapter(s, "Field descriptor changed; an adapter must define conversion semantics.");
            }
            ApiIndex.ApiMember targetApiField = find(targetDecl.fields(), targetField.getOriginal(), targetField.getDescriptor());
            if (!compatibleMember(sourceField, targetApiField)) {
                return manual(s, "Field declaration, staticness, or visibility could not be verified.");
            }
            IMappingFile.IClass targetSrgClass = inputs.targetSrg().getClass(targetClass.getMapped());
            IMappingFile.IField targetSrgField = targetSrgClass == null ? null : targetSrgClass.getField(targetField.getMapped());
            // The SRG name comes from the target SRG file. If that file has none, the official
            // name is used, but only when the official mapping leaves that name unchanged.
            // Otherwise the value is null and the symbol goes to manual.
            String targetSrg = targetSrgField != null ? targetSrgField.getMapped()
                    : targetField.getMapped().equals(targetField.getOriginal()) ? targetField.getOriginal() : null;
            if (targetSrg == null) {
                return manual(s, "Target SRG field name is unavailable.");
            }
            return resolved(s, new TargetSymbol(SymbolKind.FIELD, canonical, targetSrg, descriptor),
                    "Exact official field signature and Forge declaration; target production SRG member name.");
        }

        List<IMappingFile.IMethod> matches = new ArrayList<>();
        for (IMappingFile.IMethod method : legacyClass.getMethods()) {
            OperationControl.checkpoint();
            // Methods are remapped with their mapped descriptor because overloads share a name.
            String srg = legacySrgClass == null
                    ? method.getMapped()
                    : legacySrgClass.remapMethod(method.getMapped(), method.getMappedDescriptor());
            if ((s.name().equals(method.getOriginal()) || s.name().equals(srg)) && descriptor.equals(method.getDescriptor())) {
                matches.add(method);
            }
        }
        if (matches.size() != 1) {
            return manual(s, "Source method/constructor alias and exact descriptor are absent or ambiguous.");
        }
        IMappingFile.IMethod source = matches.get(0);
        String sourceApiDescriptor = translate(descriptor, owner -> legacyRuntime.getOrDefault(owner, owner));
        ApiIndex.ApiMember sourceMethod = find(sourceDecl.methods(), source.getOriginal(), sourceApiDescriptor);
        // This needs an exact official name and canonical descriptor, so a changed signature
        // counts as no match.
        IMappingFile.IMethod targetMethod = targetClass.getMethod(source.getOriginal(), descriptor);
        if (targetMethod == null) {
            // If a method of the same name exists with another descriptor, it is treated as an
            // overload change needing an adapter. If there is none at all, the member is reported
            // as removed.
            long sameName = targetClass.getMethods().stream().filter(m -> m.getOriginal().equals(source.getOriginal())).count();
            if (sameName > 0) {
                return unsupportedAdapter(s, "Same official member name has different target descriptors; overload selection is not automatic.");
            }
            return removed(s, "Exact official member is absent from the target owner; no replacement is known.");
        }
        // The target inventory is searched with the canonical descriptor, because the target side
        // uses official class names in descriptors.
        ApiIndex.ApiMember targetApiMethod = find(targetDecl.methods(), targetMethod.getOriginal(), descriptor);
        if (!compatibleMember(sourceMethod, targetApiMethod)) {
            return manual(s, "Method declaration, staticness, or visibility could not be verified.");
        }
        IMappingFile.IClass targetSrgClass = inputs.targetSrg().getClass(targetClass.getMapped());
        IMappingFile.IMethod targetSrgMethod = targetSrgClass == null ? null
                : targetSrgClass.getMethod(targetMethod.getMapped(), targetMethod.getMappedDescriptor());
        // A constructor's target name is always <init>. A method uses its SRG name, or its
        // official name when the official mapping leaves that name unchanged.
        String targetSrg = s.kind() == SymbolKind.CONSTRUCTOR ? "<init>"
                : targetSrgMethod != null ? targetSrgMethod.getMapped()
                : targetMethod.getMapped().equals(targetMethod.getOriginal()) ? targetMethod.getOriginal() : null;
        if (targetSrg == null) {
            return manual(s, "Target SRG method name is unavailable.");
        }
        return resolved(s, new TargetSymbol(s.kind(), canonical, targetSrg, descriptor),
                "Exact official method/constructor signature and Forge declaration; target production SRG member name.");
    }

    /**
     * A Forge member keeps its owner and name across versions. Only the descriptor's classes are
     * rewritten: to runtime names for the legacy inventory, and to official names for the target.
     */
    private MappingRule forge(LegacySymbol s) {
        ApiIndex.ApiClass source = inputs.legacyApi().getClass(s.owner());
        if (source == null) {
            return manual(s, "Forge source owner is absent from the supplied API artifacts.");
        }
        // This runs after the source presence check, so an owner absent from the legacy inventory
        // is reported as manual, not as needing an adapter.
        if (ADAPTER_POLICY.containsKey(s.owner())) {
            return unsupportedAdapter(s, ADAPTER_POLICY.get(s.owner()));
        }
        ApiIndex.ApiClass target = inputs.targetApi().getClass(s.owner());
        if (target == null) {
            return missingClass(s, s.owner(), false);
        }
        if (s.kind() == SymbolKind.CLASS) {
            if (!compatibleType(source.access(), target.access())) {
                return manual(s, "Forge class/interface kind or visibility changed.");
            }
            return resolved(s, new TargetSymbol(SymbolKind.CLASS, s.owner(), "", ""),
                    "Same exact Forge class in both pinned API artifacts.");
        }

        String targetDescriptor = translate(s.descriptor(), owner -> legacyCanonical.getOrDefault(owner, owner));
        String sourceDescriptor = translate(s.descriptor(), owner -> legacyRuntime.getOrDefault(owner, owner));
        // Constructors and methods are both searched in methods().
        List<ApiIndex.ApiMember> sourceMembers = s.kind() == SymbolKind.FIELD ? source.fields() : source.methods();
        List<ApiIndex.ApiMember> targetMembers = s.kind() == SymbolKind.FIELD ? target.fields() : target.methods();
        ApiIndex.ApiMember from = find(sourceMembers, s.name(), sourceDescriptor);
        if (from == null) {
            return manual(s, "Forge member is not declared on this exact owner; inherited/renamed members need review.");
        }
        ApiIndex.ApiMember to = find(targetMembers, s.name(), targetDescriptor);
        if (to == null) {
            // The same name with another descriptor means a signature change needing an adapter.
            // No such name at all means the member was removed.
            if (targetMembers.stream().anyMatch(member -> member.name().equals(s.name()))) {
                return unsupportedAdapter(s, "Forge member descriptors changed; no automatic argument/return adaptation.");
            }
            return removed(s, "Forge member is absent from the exact target owner; no automatic equivalent is known.");
        }
        if (!compatibleMember(from, to)) {
            return manual(s, "Forge member staticness or visibility changed.");
        }
        // The target descriptor uses legacy official names. If a Minecraft or Forge class in it
        // was renamed or dropped in the target, it is missing from the target inventory and the
        // symbol goes to manual.
        for (String owner : descriptorOwners(targetDescriptor)) {
            if ((owner.startsWith("net/minecraft/") || owner.startsWith("net/minecraftforge/"))
                    && !inputs.targetApi().hasClass(owner)) {
                return manual(s, "Descriptor includes a platform class missing from the target inventory.");
            }
        }
        // The target descriptor can differ from the requested one when the request used runtime
        // names. resolved then reports DESCRIPTOR_CHANGE.
        return resolved(s, new TargetSymbol(s.kind(), s.owner(), s.name(), targetDescriptor),
                "Exact Forge member declaration after official descriptor composition; semantic behavior remains unreviewed.");
    }

    /**
     * Offers target classes with the same simple name, under the same top-level prefix, as manual
     * heuristic candidates. For example, if a/b/Foo is missing and the target has only c/Foo, a
     * class symbol gets c/Foo as a PACKAGE_MOVE candidate. A member symbol, or a class with
     * several candidates, gets no target. At most eight candidates are listed in the evidence.
     */
    private MappingRule missingClass(LegacySymbol s, String canonical, boolean minecraft) {
        // If the name has no '/', lastIndexOf returns -1 and the whole name is used. For a nested
        // class the simple name keeps its $ part.
        String simple = canonical.substring(canonical.lastIndexOf('/') + 1);
        List<String> candidates = inputs.targetApi().classes().keySet().stream()
                .peek(ignored -> OperationControl.checkpoint())
                .filter(owner -> owner.startsWith(minecraft ? "net/minecraft/" : "net/minecraftforge/"))
                .filter(owner -> owner.substring(owner.lastIndexOf('/') + 1).equals(simple))
                .sorted().toList();
        if (!candidates.isEmpty()) {
            TargetSymbol candidate = s.kind() == SymbolKind.CLASS && candidates.size() == 1
                    ? new TargetSymbol(SymbolKind.CLASS, candidates.get(0), "", "") : null;
            return new MappingRule(s, candidate,
                    candidate == null ? MappingCategory.NO_AUTOMATIC_EQUIVALENT : MappingCategory.PACKAGE_MOVE,
                    MappingConfidence.HEURISTIC, MappingStatus.MANUAL,
                    List.of("Same simple class name is only a candidate, not an authoritative cross-version mapping.",
                            "candidates=" + String.join(",", candidates.stream().limit(8).toList())));
        }
        return removed(s, "Canonical owner is absent from the pinned target inventory; no automatic equivalent is known.");
    }

    /**
     * Returns the first member whose name and descriptor both match exactly, or null.
     */
    private static ApiIndex.ApiMember find(List<ApiIndex.ApiMember> members, String name, String descriptor) {
        return members.stream().peek(ignored -> OperationControl.checkpoint())
                .filter(member -> member.name().equals(name) && member.descriptor().equals(descriptor))
                .findFirst().orElse(null);
    }

    /**
     * The interface, annotation and enum bits must be identical, and the target type must be
     * public. The source type's visibility is not checked. For example, a class that became an
     * interface fails.
     */
    private static boolean compatibleType(int from, int to) {
        int mask = Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM;
        return (from & mask) == (to & mask) && (to & Opcodes.ACC_PUBLIC) != 0;
    }

    /**
     * A null member on either side fails. The static bit must match, and the target must be public
     * or protected. A public source requires a public target. For example, public to protected
     * fails, while protected to public passes.
     */
    private static boolean compatibleMember(ApiIndex.ApiMember from, ApiIndex.ApiMember to) {
        if (from == null || to == null) {
            return false;
        }
        int visibility = Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED;
        return (from.access() & Opcodes.ACC_STATIC) == (to.access() & Opcodes.ACC_STATIC)
                && (to.access() & visibility) != 0
                && ((from.access() & Opcodes.ACC_PUBLIC) == 0 || (to.access() & Opcodes.ACC_PUBLIC) != 0);
    }

    /**
     * The first test that holds picks the category. A changed descriptor gives DESCRIPTOR_CHANGE;
     * a changed package gives PACKAGE_MOVE; the same owner and name give IDENTITY; anything else
     * gives PURE_RENAME. For example, legacy a/X becoming target b/X with the same descriptor is a
     * PACKAGE_MOVE.
     */
    private static MappingRule resolved(LegacySymbol source, TargetSymbol target, String evidence) {
        MappingCategory category = !source.descriptor().equals(target.descriptor()) ? MappingCategory.DESCRIPTOR_CHANGE
                : !packageName(source.owner()).equals(packageName(target.owner())) ? MappingCategory.PACKAGE_MOVE
                : source.owner().equals(target.owner()) && source.name().equals(target.name()) ? MappingCategory.IDENTITY
                : MappingCategory.PURE_RENAME;
        return new MappingRule(source, target, category, MappingConfidence.HIGH, MappingStatus.RESOLVED,
                List.of(evidence, "Structural symbol resolution only; no semantic approval and no bytecode rewriting."));
    }

    /**
     * Returns everything before the last '/'. A name with no '/' gives an empty package.
     */
    private static String packageName(String owner) {
        return owner.substring(0, Math.max(0, owner.lastIndexOf('/')));
    }

    private static LegacySymbol clazz(String owner) {
        return new LegacySymbol(SymbolKind.CLASS, owner, "", "");
    }

    /**
     * Manual rules carry no target and no confidence.
     */
    private static MappingRule manual(LegacySymbol symbol, String evidence) {
        return new MappingRule(symbol, null, MappingCategory.NO_AUTOMATIC_EQUIVALENT, MappingConfidence.NONE,
                MappingStatus.MANUAL, List.of(evidence));
    }

    /**
     * Adapter cases are unsupported with high confidence, and always add a second evidence line
     * about missing adapters.
     */
    private static MappingRule unsupportedAdapter(LegacySymbol symbol, String evidence) {
        return new MappingRule(symbol, null, MappingCategory.NO_AUTOMATIC_EQUIVALENT, MappingConfidence.HIGH,
                MappingStatus.UNSUPPORTED, List.of(evidence,
                "No implemented semantically equivalent direct-call adapter; declarative fixture adapter cannot satisfy arbitrary call."));
    }

    private static MappingRule removed(LegacySymbol symbol, String evidence) {
        return new MappingRule(symbol, null, MappingCategory.REMOVED_API, MappingConfidence.HIGH,
                MappingStatus.UNSUPPORTED, List.of(evidence));
    }

    /**
     * Collects each class internal name in the descriptor, including array element types and
     * method parameters, in sorted order. The mapper records each name and returns it unchanged.
     */
    static Set<String> descriptorOwners(String descriptor) {
        TreeSet<String> result = new TreeSet<>();
        translate(descriptor, owner -> { result.add(owner); return owner; });
        return result;
    }

    private static String translate(String descriptor, UnaryOperator<String> mapper) {
        return translateType(Type.getType(descriptor), mapper);
    }

    /**
     * Rebuilds the descriptor, passing each class name through the mapper. For example, ([La/B;I)V
     * with a/B mapped to c/D yields ([Lc/D;I)V.
     */
    private static String translateType(Type type, UnaryOperator<String> mapper) {
        return switch (type.getSort()) {
            // Arrays keep their dimension count and only the element type is translated.
            case Type.ARRAY -> "[".repeat(type.getDimensions()) + translateType(type.getElementType(), mapper);
            case Type.OBJECT -> "L" + mapper.apply(type.getInternalName()) + ";";
            case Type.METHOD -> {
                StringBuilder result = new StringBuilder("(");
                for (Type arg : type.getArgumentTypes()) {
                    result.append(translateType(arg, mapper));
                }
                yield result.append(')').append(translateType(type.getReturnType(), mapper)).toString();
            }
            // Primitive and void types carry no class name and are kept as they are.
            default -> type.getDescriptor();
        };
    }
}
