// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

/** The mods.toml of one mod file. */
public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
