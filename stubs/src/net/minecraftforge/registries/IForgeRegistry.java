// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A registry of values by name. */
public interface IForgeRegistry<V> {
    ResourceLocation getRegistryName();

    /** Adds a value under a name that is not yet taken. */
    void register(ResourceLocation key, V value);

    /** The value under the name, or null. */
    V getValue(ResourceLocation key);

    /** The registered names, in registration order. */
    Set<ResourceLocation> getKeys();
}
