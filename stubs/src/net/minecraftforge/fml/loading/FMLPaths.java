// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game's directories, absolute and normalized once the root is known. */
public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods");

    private final String relativePath;
    private Path absolutePath;

    FMLPaths(String relativePath) {
        this.relativePath = relativePath;
    }

    /** Resolves every path against the game directory and creates the missing directories. */
    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths path : values()) {
            path.absolutePath = rootPath.resolve(path.relativePath).toAbsolutePath().normalize();
            try {
                Files.createDirectories(path.absolutePath);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to create directory " + path.absolutePath, e);
            }
        }
    }

    public Path get() {
        return absolutePath;
    }
}
