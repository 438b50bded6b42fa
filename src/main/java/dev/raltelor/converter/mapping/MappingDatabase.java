/*
 * Indexes mapping rules by legacy symbol and answers lookups against that index. Rules are first
 * collected as candidates in Builder, which merges each symbol's candidates into one rule when
 * build is called; resolve and resolveDescriptor then read the resulting sorted, read-only map. A
 * descriptor with no exact rule is walked with ASM's Type, one class component at a time. The walk
 * accumulates the most severe status, the confidence and the evidence in a DescriptorState, and
 * returns a target only if every component resolved.
 */
package dev.raltelor.converter.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.Type;

/** Deterministic rule index with explicit conflict and descriptor state. */
public final class MappingDatabase {

    private final Map<LegacySymbol, MappingRule> rules;

    private MappingDatabase(final Map<LegacySymbol, MappingRule> rules) {
        // Copying into a TreeMap makes iteration follow LegacySymbol's ordering no matter which
        // map the builder passed in, so rules() is deterministic.
        this.rules = Collections.unmodifiableMap(new TreeMap<>(rules));
    }

    /** Creates an empty builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns the number of stored rules. */
    public int size() {
        return rules.size();
    }

    /** Returns rules ordered by source identity. */
    public Collection<MappingRule> rules() {
        return rules.values();
    }

    /**
     * Resolves a symbol. Descriptor symbols are decomposed only for components.
     */
    public MappingRule resolve(final LegacySymbol symbol) {
        Objects.requireNonNull(symbol, "symbol");
        // An exact rule always wins, so an explicit descriptor rule overrides the
        // component-by-component decomposition below.
        final MappingRule explicit = rules.get(symbol);
        if (explicit != null) {
            return explicit;
        }
        if (symbol.kind() == SymbolKind.DESCRIPTOR) {
            return resolveDescriptor(symbol.descriptor());
        }
        return unresolved(symbol, List.of("No mapping exists for the exact source symbol"));
    }

    /** Translates every internal class in one method or field descriptor. */
    public MappingRule resolveDescriptor(final String descriptor) {
        final LegacySymbol source = LegacySymbol.descriptor(descriptor);
        // Repeats the exact lookup because this method is also public and can be called without
        // going through resolve.
        final MappingRule explicit = rules.get(source);
        if (explicit != null) {
            return explicit;
        }
        final DescriptorState state = new DescriptorState();
        final Type sourceType = Type.getType(descriptor);
        final Type mapped = mapType(sourceType, state);
        // Any non-resolved component makes the whole descriptor fail with a null target; a partly
        // rewritten descriptor is never returned.
        if (state.status != MappingStatus.RESOLVED) {
            // A MANUAL status falls into the default branch and becomes NO_AUTOMATIC_EQUIVALENT.
            final MappingCategory category = switch (state.status) {
                case ADAPTER_REQUIRED -> MappingCategory.ADAPTER_REQUIRED;
                case UNSUPPORTED -> MappingCategory.REMOVED_API;
                default -> MappingCategory.NO_AUTOMATIC_EQUIVALENT;
            };
            return new MappingRule(source, null, category, state.confidence, state.status,
                    MappingRule.combineEvidence(state.evidence, List.of(),
                            "Descriptor resolution is all-or-nothing; no partial target is exposed"));
        }

        final String target = mapped.getDescriptor();
        final List<String> evidence = MappingRule.combineEvidence(
                state.evidence, List.of(),
                "Descriptor class components resolved; this does not establish call semantics");
        // IDENTITY means the rebuilt descriptor string equals the input, for example when it holds
        // only primitives and JDK types.
        return new MappingRule(source, TargetSymbol.descriptor(target),
                target.equals(descriptor) ? MappingCategory.IDENTITY : MappingCategory.DESCRIPTOR_CHANGE,
                state.confidence, MappingStatus.RESOLVED, evidence);
    }

    private Type mapType(final Type type, final DescriptorState state) {
        if (type.getSort() == Type.OBJECT) {
            final String internalName = type.getInternalName();
            MappingRule rule = rules.get(LegacySymbol.classSymbol(internalName));
            // JDK types with no rule pass through unchanged and leave status and confidence alone.
            // A java/ or javax/ type that does have a rule is still mapped through it.
            if (rule == null && (internalName.startsWith("java/") || internalName.startsWith("javax/"))) {
                state.addEvidence("JDK descriptor type retained: " + internalName);
                return type;
            }
            if (rule == null) {
                rule = unresolved(LegacySymbol.classSymbol(internalName),
                        List.of("Unresolved descriptor type: " + internalName));
            }
            state.accept(rule);
            // A resolved class rule supplies the new internal name through its target owner. An
            // unresolved one keeps the old type, so the walk continues and gathers evidence from
            // the remaining components.
            return rule.status() == MappingStatus.RESOLVED
                    ? Type.getObjectType(rule.target().owner()) : type;
        }
        if (type.getSort() == Type.ARRAY) {
            final Type element = mapType(type.getElementType(), state);
            // Rebuilds the array by prefixing the mapped element with one bracket per dimension,
            // so [[Lold/A; becomes [[Lnew/B; when old/A maps to owner new/B.
            return Type.getType("[".repeat(type.getDimensions()) + element.getDescriptor());
        }
        if (type.getSort() == Type.METHOD) {
            final Type[] arguments = type.getArgumentTypes();
            for (int index = 0; index < arguments.length; index++) {
                // Arguments are mapped before the return type, so evidence is appended in that
                // order.
                arguments[index] = mapType(arguments[index], state);
            }
            return Type.getMethodType(mapType(type.getReturnType(), state), arguments);
        }
        // Primitive and void types have no class component and are returned as they are.
        return type;
    }

    private static MappingRule unresolved(
            final LegacySymbol source, final List<String> evidence) {
        return new MappingRule(source, null, MappingCategory.NO_AUTOMATIC_EQUIVALENT,
                MappingConfidence.NONE, MappingStatus.MANUAL, evidence);
    }

    private static int unresolvedPriority(final MappingStatus status) {
        // Ranks severity from RESOLVED (0) through ADAPTER_REQUIRED and MANUAL up to UNSUPPORTED
        // (3), so an ADAPTER_REQUIRED component followed by a MANUAL one leaves the state at
        // MANUAL.
        return switch (status) {
            case RESOLVED -> 0;
            case MANUAL -> 2;
            case ADAPTER_REQUIRED -> 1;
            case UNSUPPORTED -> 3;
        };
    }

    /** Mutable descriptor decomposition result. */
    private static final class DescriptorState {
        /**
         * Starts at RESOLVED and HIGH, so a descriptor whose components never reach accept
         * resolves with HIGH confidence.
         */
        private MappingStatus status = MappingStatus.RESOLVED;
        private MappingConfidence confidence = MappingConfidence.HIGH;
        private List<String> evidence = List.of();

        void accept(final MappingRule rule) {
            // The strict comparison keeps the first-seen status when two components are equally
            // severe.
            if (unresolvedPriority(rule.status()) > unresolvedPriority(status)) {
                status = rule.status();
            }
            confidence = MappingConfidence.weakest(confidence, rule.confidence());
            evidence = MappingRule.combineEvidence(evidence, rule.evidence(), null);
        }

        void addEvidence(final String entry) {
            evidence = MappingRule.combineEvidence(evidence, List.of(entry), null);
        }
    }

    /** Builder whose indexes are sorted by canonical symbol keys. */
    public static final class Builder {
        /**
         * Keeps every candidate per symbol in insertion order, duplicates included, until build
         * merges them.
         */
        private final Map<LegacySymbol, List<MappingRule>> candidates = new TreeMap<>();

        private Builder() {
        }

        /** Adds a candidate rule. */
        public Builder add(final MappingRule rule) {
            Objects.requireNonNull(rule, "rule");
            candidates.computeIfAbsent(rule.legacy(), ignored -> new ArrayList<>()).add(rule);
            return this;
        }

        /** Builds an immutable database, merging the candidates of each symbol into one rule. */
        public MappingDatabase build() {
            final Map<LegacySymbol, MappingRule> compiled = new TreeMap<>();
            candidates.forEach((symbol, symbolCandidates) ->
                    compiled.put(symbol, merge(symbol, symbolCandidates)));
            return new MappingDatabase(compiled);
        }

        private static MappingRule merge(
                final LegacySymbol symbol, final List<MappingRule> symbolCandidates) {
            // Any non-resolved candidate blocks the resolved ones. For example, RESOLVED plus
            // ADAPTER_REQUIRED leaves only ADAPTER_REQUIRED as effective.
            final List<MappingRule> blocking = symbolCandidates.stream()
                    .filter(candidate -> candidate.status() != MappingStatus.RESOLVED)
                    .toList();
            final List<MappingRule> effectiveCandidates = blocking.isEmpty() ? symbolCandidates : blocking;
            final TreeSet<TargetSymbol> targets = new TreeSet<>();
            final TreeSet<TargetSymbol> allTargets = new TreeSet<>();
            final TreeSet<MappingStatus> statuses = new TreeSet<>();
            final TreeSet<MappingCategory> categories = new TreeSet<>();
            // Starts at VERIFIED and is lowered through MappingConfidence.weakest by each
            // effective candidate only.
            MappingConfidence confidence = MappingConfidence.VERIFIED;
            List<String> evidence = List.of();

            // Evidence and allTargets come from every candidate, including blocked ones, so a
            // blocked candidate's differing target still counts as a conflict.
            for (final MappingRule candidate : symbolCandidates) {
                evidence = MappingRule.combineEvidence(evidence, candidate.evidence(), null);
                if (candidate.target() != null) {
                    allTargets.add(candidate.target());
                }
            }
            for (final MappingRule candidate : effectiveCandidates) {
                if (candidate.target() != null) {
                    targets.add(candidate.target());
                }
                statuses.add(candidate.status());
                categories.add(candidate.category());
                confidence = MappingConfidence.weakest(confidence, candidate.confidence());
            }
            // The rule becomes a conflict when two distinct targets exist among all candidates, or
            // when the effective candidates disagree on status. Two identical candidates collapse
            // in the sets and do not conflict.
            if (allTargets.size() > 1 || statuses.size() > 1) {
                final List<String> conflictEvidence = new ArrayList<>();
                for (final TargetSymbol target : allTargets) {
                    conflictEvidence.add("Conflicting target: " + target.kind() + " "
                            + target.owner() + " " + target.name() + " " + target.descriptor());
                }
                conflictEvidence.add("Conflicting mapping candidates; automatic choice is forbidden");
                return unresolved(symbol, MappingRule.combineEvidence(evidence, conflictEvidence, null));
            }
            // The note is added only when blocking and resolved candidates were mixed, not when
            // every candidate was blocking.
            if (!blocking.isEmpty() && blocking.size() != symbolCandidates.size()) {
                evidence = MappingRule.combineEvidence(evidence, List.of(),
                        "Explicit blocking rule overrides inferred resolved candidate");
            }
            // Past the conflict check there is exactly one status and at most one target. Several
            // categories may remain, and the last in enum order is chosen.
            final MappingStatus selectedStatus = statuses.first();
            MappingCategory selectedCategory = categories.last();
            TargetSymbol selectedTarget = targets.isEmpty() ? null : targets.first();
            // A MANUAL result drops its target and category as soon as any effective candidate
            // offered no target.
            if (selectedStatus == MappingStatus.MANUAL
                    && effectiveCandidates.stream().anyMatch(candidate -> candidate.target() == null)) {
                selectedTarget = null;
                selectedCategory = MappingCategory.NO_AUTOMATIC_EQUIVALENT;
            }
            return new MappingRule(symbol, selectedTarget, selectedCategory,
                    confidence, selectedStatus, evidence);
        }
    }
}
