package dev.raltelor.runtime.compat.registry;

import dev.raltelor.runtime.SimpleContentPlan;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.util.Objects;

import net.minecraft.world.item.Item;

/** Converts the supported plain item stats to vanilla item properties. */
public final class ItemPropertiesAdapter {
    private ItemPropertiesAdapter() {
    }

    /**
     * Only COMMON, non-damageable, non-fire-resistant items with a stack size of 1..64. The
     * creative tab is not stored on the properties; CreativeTabAdapter places the item.
     */
    public static Item.Properties create(SimpleContentPlan.ItemProperties source) {
        Objects.requireNonNull(source, "source");
        if (source.stackSize() < 1 || source.stackSize() > 64 || source.durability() != 0
                || source.fireResistant() || !"COMMON".equals(source.rarity())) {
            throw new UnsupportedCompatibilityException("Item properties are outside the verified plain item subset");
        }
        return new Item.Properties().m_41487_(source.stackSize());
    }
}
