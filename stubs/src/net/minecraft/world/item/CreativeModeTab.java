// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.item;

/** A creative inventory tab; known to the code only through its registry key. */
public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
