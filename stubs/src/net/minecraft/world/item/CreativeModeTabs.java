// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));
    /** BUILDING_BLOCKS */
    public static final ResourceKey<CreativeModeTab> f_256788_ =
            ResourceKey.m_135785_(REGISTRY, new ResourceLocation("building_blocks"));
    /** INGREDIENTS */
    public static final ResourceKey<CreativeModeTab> f_256968_ =
            ResourceKey.m_135785_(REGISTRY, new ResourceLocation("ingredients"));

    private CreativeModeTabs() {
    }
}
