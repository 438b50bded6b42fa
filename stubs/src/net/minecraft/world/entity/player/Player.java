// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A player whose slots live in its inventory. Sounds it plays are kept so the stand-in can show them. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final List<SoundEvent> playedSounds = new CopyOnWriteArrayList<>();

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.f_35974_.get(inventory.f_35977_);
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** playSound */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        playedSounds.add(sound);
    }

    /** Stand-in only: the sounds this player played, in order. */
    public List<SoundEvent> playedSounds() {
        return List.copyOf(playedSounds);
    }
}
