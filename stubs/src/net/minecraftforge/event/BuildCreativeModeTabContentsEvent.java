// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Fired on each mod bus once per creative tab; listeners add the items the tab shows. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** Adds one stack of the item; an item already in the tab is refused. */
    public void accept(Supplier<? extends ItemLike> item) {
        Item added = item.get().m_5456_();
        if (entries.stream().anyMatch(stack -> stack.m_41720_() == added)) {
            throw new IllegalArgumentException("Tried to add duplicate ItemStack to tab: " + added);
        }
        entries.add(new ItemStack(added));
    }

    /** The stacks added so far, in order. */
    public List<ItemStack> getEntries() {
        return List.copyOf(entries);
    }
}
