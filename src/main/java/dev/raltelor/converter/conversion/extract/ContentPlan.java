/*
 * Holds a mod's id, version and its item, block and sound declarations as nested records. The
 * compact constructor replaces each list with an unmodifiable copy, so later changes to the
 * caller's lists never reach the plan.
 */
package dev.raltelor.converter.conversion.extract;

import java.util.List;

/**
 * Static content declarations of a mod.
 */
public record ContentPlan(
        String modId,
        String modVersion,
        List<ItemDefinition> items,
        List<BlockDefinition> blocks,
        List<SoundDefinition> sounds) {
    /**
     * List.copyOf throws NullPointerException for a null list or a null element, so each plan's
     * three lists are non-null and hold no nulls.
     */
    public ContentPlan {
        items = List.copyOf(items);
        blocks = List.copyOf(blocks);
        sounds = List.copyOf(sounds);
    }

    public record ItemDefinition(String name, String block, ItemProperties properties) {}
    public record ItemProperties(int stackSize, int durability, boolean fireResistant, String rarity, String creativeTab) {}
    public record BlockDefinition(String name, BlockProperties properties) {}
    public record BlockProperties(
            String material,
            float hardness,
            float resistance,
            String sound,
            boolean requiresCorrectTool,
            boolean noOcclusion) {}
    public record SoundDefinition(String name, String resourceLocation) {}
}
