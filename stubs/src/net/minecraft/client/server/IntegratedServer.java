// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.server;

/** The server of a single-player world; the stand-in client never starts one. */
public class IntegratedServer {
}
