// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DispenserBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52659_ = new DirectionProperty("facing");

    public DispenserBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52659_, Direction.NORTH));
    }
}
