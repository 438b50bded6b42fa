package dev.raltelor.converter.mapping;

/** Proof strength of a mapping, strongest first. */
public enum MappingConfidence {
    VERIFIED, HIGH, HEURISTIC, NONE;

    /**
     * Relies on declaration order, where a higher ordinal is weaker: weakest(HIGH, HEURISTIC) is
     * HEURISTIC. Reordering the constants changes the result.
     */
    static MappingConfidence weakest(MappingConfidence left, MappingConfidence right) {
        return left.ordinal() >= right.ordinal() ? left : right;
    }
}
