// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.level.material;

public final class MapColor {
    /** STONE */
    public static final MapColor f_283947_ = new MapColor();

    private MapColor() {
    }
}
