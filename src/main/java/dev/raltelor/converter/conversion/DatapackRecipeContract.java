/*
 * Fixes the datapack recipe contract id and the default cook times for vanilla cooking types, and
 * builds the contract's report tree from a status and a recipe list.
 */
package dev.raltelor.converter.conversion;

import java.util.List;
import java.util.Map;

public final class DatapackRecipeContract {
    public static final String ID = "datapack-recipes-v1";
    /**
     * Default cook time in ticks per cooking recipe type; smelting's 200 is twice the other three
     * types' 100.
     */
    public static final Map<String, Integer> COOKING_DEFAULT_TICKS = Map.of(
        "minecraft:smelting", 200,
        "minecraft:blasting", 100,
        "minecraft:smoking", 100,
        "minecraft:campfire_cooking", 100);

    private DatapackRecipeContract() {}

    /**
     * Map.ofEntries builds an immutable map and rejects a null status; List.copyOf copies the
     * recipes and rejects null elements.
     */
    static Map<String, Object> report(String status, List<Map<String, Object>> recipes) {
        return Map.ofEntries(
            Map.entry("schemaVersion", 1), Map.entry("contract", ID),
            Map.entry("source", "minecraft:1.16.5/forge:36.2.42"), Map.entry("target", "minecraft:1.20.1/forge:47.4.23"),
            Map.entry("status", status), Map.entry("recipes", List.copyOf(recipes)),
            Map.entry("baseResourceContract", "simple-content-v1; tag references restricted to local closure"),
            Map.entry("provenance", "docs/RESOURCE_API_BASELINES.md"), Map.entry("runtimeValidation", "NOT_RUN"),
            Map.entry("differences", List.of("Target cooking recipe-book category defaults to MISC; client grouping is not validated.")),
            Map.entry("unsupported", List.of(
                "conditional recipes", "custom serializers and ingredients", "NBT recipe results", "external tag composition",
                "loot tables and global loot modifiers", "advancements", "functions and commands", "animated textures",
                "custom model behavior", "local Ogg audio")));
    }
}
