// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.api.distmarker;

/** The physical side: the game client or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
