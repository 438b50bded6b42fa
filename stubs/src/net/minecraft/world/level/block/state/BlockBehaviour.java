// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/** Block behaviour built from its properties; only strength is kept. */
public abstract class BlockBehaviour {
    protected final float explosionResistance;
    private final float destroyTime;

    protected BlockBehaviour(Properties properties) {
        this.explosionResistance = properties.explosionResistance;
        this.destroyTime = properties.destroyTime;
    }

    /** getExplosionResistance */
    public float m_7325_() {
        return explosionResistance;
    }

    /** defaultDestroyTime */
    public float m_155943_() {
        return destroyTime;
    }

    public static class Properties {
        private float destroyTime;
        private float explosionResistance;

        private Properties() {
        }

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor */
        public Properties m_284180_(MapColor mapColor) {
            return this;
        }

        /** instrument */
        public Properties m_280658_(NoteBlockInstrument instrument) {
            return this;
        }

        /** strength */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** sound */
        public Properties m_60918_(SoundType soundType) {
            return this;
        }
    }
}
