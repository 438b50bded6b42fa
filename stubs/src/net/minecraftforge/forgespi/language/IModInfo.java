// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** One [[mods]] entry of a mods.toml. */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
