// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** The loaded mods (minecraft and forge included) and the files they came from. */
public class ModList {
    private static ModList instance;

    private final List<IModFileInfo> modFiles;
    private final List<IModInfo> mods;

    private ModList(List<IModFileInfo> modFiles, List<IModInfo> mods) {
        this.modFiles = List.copyOf(modFiles);
        this.mods = List.copyOf(mods);
    }

    public static ModList of(List<IModFileInfo> modFiles, List<IModInfo> mods) {
        instance = new ModList(modFiles, mods);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }
}
