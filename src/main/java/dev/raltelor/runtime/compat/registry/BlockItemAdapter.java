package dev.raltelor.runtime.compat.registry;

import dev.raltelor.runtime.SimpleContentPlan;

import java.util.Objects;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/** Creates the native item of a block declared by the same plan. */
public final class BlockItemAdapter {
    private BlockItemAdapter() {
    }

    /** The block is the registered value of the plan's own block, resolved when items register. */
    public static BlockItem create(Block block, SimpleContentPlan.ItemProperties source) {
        return new BlockItem(Objects.requireNonNull(block, "block"), ItemPropertiesAdapter.create(source));
    }
}
