/*
 * Puts a stack into a player's head armor slot after checking the slot, the player's exact class
 * and the stack. A non-empty stack must be a single LegacyIronHelmetItem and triggers m_5496_ with
 * a value from ArmorMaterials.IRON before it is stored. An empty stack skips both of these and is
 * still written into the slot. Client player classes are referenced only through the nested
 * ClientReceivers class.
 */
package dev.raltelor.runtime.compat.item;

import java.util.Objects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class LegacyIronHelmetHeadEquipEffects {
    private LegacyIronHelmetHeadEquipEffects() {
    }

    public static void equip(Player player, EquipmentSlot slot, ItemStack stack) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(stack, "stack");
        if (slot != EquipmentSlot.HEAD) {
            throw new IllegalArgumentException("Iron helmet equipment effects require HEAD");
        }
        Class<?> receiver = player.getClass();
        // ServerPlayer is accepted on any dist, but LocalPlayer or RemotePlayer only when dist is
        // CLIENT. The dist test comes first and short-circuits, so ClientReceivers is never
        // touched on a dedicated server.
        if (receiver != ServerPlayer.class
                && (FMLEnvironment.dist != Dist.CLIENT || !ClientReceivers.isKnown(receiver))) {
            throw new UnsupportedOperationException("Unknown player receiver for iron helmet equipment effects");
        }
        if (!stack.m_41619_()) {
            // A non-empty stack must hold exactly one item: a count of 2 throws.
            if (!(stack.m_41720_() instanceof LegacyIronHelmetItem) || stack.m_41613_() != 1) {
                throw new IllegalArgumentException("Iron helmet equipment effects require one fixed runtime helmet or an empty stack");
            }
            player.m_5496_(ArmorMaterials.IRON.m_7344_(), 1.0F, 1.0F);
        }
        // The given stack object itself is stored at the HEAD index, so an empty stack clears the
        // slot.
        player.m_150109_().f_35975_.set(EquipmentSlot.HEAD.m_20749_(), stack);
    }

    /** Client receiver checks stay here so the headless server never loads client player classes. */
    private static final class ClientReceivers {
        /**
         * Uses exact class identity, so subclasses of LocalPlayer or RemotePlayer are rejected.
         */
        private static boolean isKnown(Class<?> receiver) {
            return receiver == LocalPlayer.class || receiver == RemotePlayer.class;
        }
    }
}
