// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** Axis-aligned box. */
public class AABB {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    /** The unit box of one block. */
    public AABB(BlockPos pos) {
        this.minX = pos.m_123341_();
        this.minY = pos.m_123342_();
        this.minZ = pos.m_123343_();
        this.maxX = minX + 1;
        this.maxY = minY + 1;
        this.maxZ = minZ + 1;
    }

    /** contains: min inclusive, max exclusive. */
    public boolean m_82393_(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
}