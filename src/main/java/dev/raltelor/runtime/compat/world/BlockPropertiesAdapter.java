/*
 * Maps imported block properties onto vanilla block properties, but only for one fixed stone
 * profile; anything outside it throws instead of being approximated.
 */
package dev.raltelor.runtime.compat.world;

import dev.raltelor.runtime.SimpleContentPlan;

import java.util.Objects;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/** Converts the supported imported stone stats to vanilla block behavior. */
public final class BlockPropertiesAdapter {
  private BlockPropertiesAdapter() {}

  public static BlockBehaviour.Properties create(SimpleContentPlan.BlockProperties source) {
    Objects.requireNonNull(source, "source");
    // Accepted input has STONE as both material and sound, finite non-negative hardness and
    // resistance, and both flags false. NaN or infinity fails the isFinite checks.
    if (!"STONE".equals(source.material())
        || !"STONE".equals(source.sound())
        || !Float.isFinite(source.hardness())
        || source.hardness() < 0.0f
        || !Float.isFinite(source.resistance())
        || source.resistance() < 0.0f
        || source.requiresCorrectTool()
        || source.noOcclusion()) {
      throw new IllegalArgumentException(
          "Block properties are outside the verified stone adapter subset");
    }
    // Hardness and resistance pass through unchanged; every other setting in the chain is fixed
    // whatever the source holds.
    return BlockBehaviour.Properties.m_284310_()
        .m_284180_(MapColor.f_283947_)
        .m_280658_(NoteBlockInstrument.BASEDRUM)
        .m_60913_(source.hardness(), source.resistance())
        .m_60918_(SoundType.f_56742_);
  }
}
