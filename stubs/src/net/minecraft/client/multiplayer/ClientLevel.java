// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The world the client shows; the stand-in client never opens one. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
