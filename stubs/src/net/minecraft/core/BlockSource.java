// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The dispenser block a behaviour runs for. */
public interface BlockSource {
    /** getPos */
    BlockPos m_7961_();

    /** getBlockState */
    BlockState m_6414_();

    /** getLevel */
    ServerLevel m_7727_();
}