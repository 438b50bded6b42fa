// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.core;

/** A registry of values; here only the type its keys name. */
public interface Registry<T> {
}
