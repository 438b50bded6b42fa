package dev.raltelor.converter.mapping;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One mapping decision. The target is null when no automatic equivalent exists; a MANUAL rule may
 * still carry a candidate target.
 */
public record MappingRule(LegacySymbol legacy, TargetSymbol target, MappingCategory category,
        MappingConfidence confidence, MappingStatus status, List<String> evidence) {
    /**
     * Evidence is joined with "; " into transformation log reasons, which must stay within 8192
     * chars: 16 items of at most 480 chars each stay well below that.
     */
    static final int MAX_EVIDENCE_ITEMS = 16;
    static final int MAX_EVIDENCE_CHARS = 480;
    static final String EVIDENCE_OMITTED = "Further evidence omitted";

    public MappingRule {
        Objects.requireNonNull(legacy, "legacy");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(confidence, "confidence");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(evidence, "evidence");
        if (status == MappingStatus.RESOLVED && target == null)
            throw new IllegalArgumentException("A resolved rule needs a target");
        if (target != null && target.kind() != legacy.kind())
            throw new IllegalArgumentException("Target kind differs from the source kind");
        evidence = bounded(evidence);
    }

    /** Only exact verified structural rules may be rewritten, as MappingResolver requires. */
    public boolean automaticRewriteAllowed() {
        return status == MappingStatus.RESOLVED
                && confidence == MappingConfidence.VERIFIED
                && target != null
                && (category == MappingCategory.IDENTITY
                        || category == MappingCategory.PURE_RENAME
                        || category == MappingCategory.PACKAGE_MOVE
                        || category == MappingCategory.DESCRIPTOR_CHANGE);
    }

    /**
     * Returns base, then more, then extra when not null, keeping the first of any duplicate and
     * the same bounds as a rule's evidence, so repeated merging never grows without limit.
     */
    public static List<String> combineEvidence(List<String> base, List<String> more, String extra) {
        List<String> combined = new ArrayList<>(Objects.requireNonNull(base, "base"));
        combined.addAll(Objects.requireNonNull(more, "more"));
        if (extra != null) combined.add(extra);
        return bounded(combined);
    }

    /**
     * Distinct items in first-seen order, each cut to MAX_EVIDENCE_CHARS. Past MAX_EVIDENCE_ITEMS
     * the last kept slot states that more was omitted. Applying it twice changes nothing.
     */
    private static List<String> bounded(List<String> evidence) {
        Set<String> distinct = new LinkedHashSet<>();
        for (String item : evidence) {
            Objects.requireNonNull(item, "evidence must not contain null");
            distinct.add(item.length() > MAX_EVIDENCE_CHARS
                    ? item.substring(0, MAX_EVIDENCE_CHARS - 3) + "..." : item);
        }
        List<String> result = new ArrayList<>(distinct);
        if (result.size() > MAX_EVIDENCE_ITEMS) {
            result = new ArrayList<>(result.subList(0, MAX_EVIDENCE_ITEMS - 1));
            result.remove(EVIDENCE_OMITTED);
            result.add(EVIDENCE_OMITTED);
        }
        return List.copyOf(result);
    }
}
