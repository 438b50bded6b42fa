// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public enum ArmorMaterials implements ArmorMaterial {
    IRON(SoundEvent.m_262824_(new ResourceLocation("item.armor.equip_iron")));

    private final SoundEvent equipSound;

    ArmorMaterials(SoundEvent equipSound) {
        this.equipSound = equipSound;
    }

    @Override
    public SoundEvent m_7344_() {
        return equipSound;
    }
}
