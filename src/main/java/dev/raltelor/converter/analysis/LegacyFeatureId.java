/*
 * Enumerates legacy feature kinds, each pairing a numeric weight with a minimum Complexity read
 * through its accessors. Kinds built with the one-argument constructor get SIMPLE as their
 * minimum.
 */
package dev.raltelor.converter.analysis;

import dev.raltelor.converter.report.Complexity;

/**
 * Legacy feature identifiers, each with a weight and a minimum complexity.
 */
public enum LegacyFeatureId {
    /**
     * Entries that list only a weight default to the SIMPLE minimum complexity.
     */
    LEGACY_REGISTRIES(6),
    LEGACY_EVENTS(4),
    LEGACY_NETWORKING(10),
    LEGACY_CAPABILITIES(8),
    CUSTOM_ENTITIES(10),
    TILE_ENTITY(12),
    CLIENT_RENDERING(12),
    GUI(8),
    WORLD_GENERATION(15),
    DIMENSIONS(18),
    RECIPES(5),
    LOOT(5),
    REFLECTION(12),
    MIXINS(25, Complexity.COMPLEX),
    ACCESS_TRANSFORMER(10, Complexity.MODERATE),
    /**
     * Weight 35 is the highest and is shared by five kinds, four with EXTREME and
     * UNSUPPORTED_LOADER with COMPLEX.
     */
    COREMOD(35, Complexity.EXTREME),
    TRANSFORMATION_SERVICE(35, Complexity.EXTREME),
    NATIVE_CODE(35, Complexity.EXTREME),
    NESTED_JAR(8, Complexity.MODERATE),
    UNREADABLE_BYTECODE(15, Complexity.COMPLEX),
    UNSUPPORTED_CLASS_VERSION(25, Complexity.COMPLEX),
    PREVIEW_BYTECODE(25, Complexity.COMPLEX),
    SIGNED_JAR(3, Complexity.MODERATE),
    MULTI_RELEASE(8, Complexity.MODERATE),
    SERVICE_PROVIDER(4),
    EXTERNAL_CLASS_PATH(15, Complexity.MODERATE),
    LEGACY_BOOTSTRAP(35, Complexity.EXTREME),
    METADATA_UNCERTAINTY(15, Complexity.MODERATE),
    UNSUPPORTED_LOADER(35, Complexity.COMPLEX);

    private final int weight;
    private final Complexity minimumComplexity;

    LegacyFeatureId(int weight) {
        // Delegating keeps field assignment in the two-argument constructor alone.
        this(weight, Complexity.SIMPLE);
    }

    LegacyFeatureId(int weight, Complexity minimumComplexity) {
        this.weight = weight;
        this.minimumComplexity = minimumComplexity;
    }

    public int weight() {
        return weight;
    }

    public Complexity minimumComplexity() {
        return minimumComplexity;
    }
}
