// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.forgespi.language.IModInfo;

/** One loaded mod: its metadata and its constructed instance. */
public abstract class ModContainer {
    protected final String modId;
    protected final IModInfo modInfo;
    /** Made the active context's extension while this mod is constructed. */
    protected Supplier<?> contextExtension;

    protected ModContainer(IModInfo info) {
        this.modId = info.getModId();
        this.modInfo = info;
    }

    public final String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public abstract Object getMod();
}
