// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml;

import java.util.List;

/** Loading stopped; every reason found is listed, as the game's error screen lists them. */
public class LoadingFailedException extends RuntimeException {
    public LoadingFailedException(List<String> errors) {
        super("Loading errors encountered:\n\t" + String.join("\n\t", errors));
    }
}
