/*
 * Enumerates the selectable conversion profiles, each with a stable external id string that parse
 * maps back to its constant.
 */
package dev.raltelor.converter.service;

/** Versioned, explicitly selected compatibility promise. */
public enum ConversionProfile {
    SIMPLE_CONTENT_V1("simple-content-v1"),
    LOGIC_PRESERVING_V1("logic-preserving-v1"),
    LIFECYCLE_PRESERVING_V1("lifecycle-preserving-v1"),
    FOOD_ITEM_V1("food-item-v1"),
    DATAPACK_RECIPES_V1("datapack-recipes-v1"),
    NETWORK_SNAPSHOT_V1("network-snapshot-v1");

    /**
     * External id, distinct from the constant name and used in manifests and selections.
     */
    private final String id;

    ConversionProfile(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Matches against the id rather than the name, so "food-item-v1" returns FOOD_ITEM_V1, while
     * "FOOD_ITEM_V1" or null throws.
     */
    public static ConversionProfile parse(String id) {
        for (ConversionProfile profile : values()) {
            if (profile.id.equals(id)) {
                return profile;
            }
        }
        throw new IllegalArgumentException("Unknown conversion profile: " + id);
    }
}
