/*
 * Iron helmet item whose use action moves the held stack into the equipment slot resolved for it,
 * but only when that slot is empty. A copy goes into the slot and the held count is set to 0, so
 * the item leaves the hand. An occupied slot leaves both stacks unchanged.
 */
package dev.raltelor.runtime.compat.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Runtime-owned iron helmet that equips the held stack only into an empty slot. */
public final class LegacyIronHelmetItem extends ArmorItem {
    public LegacyIronHelmetItem() {
        super(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties());
    }

    /**
     * Same result as the constructor, in a form usable as a method reference such as
     * LegacyIronHelmetItem::create.
     */
    public static LegacyIronHelmetItem create() {
        return new LegacyIronHelmetItem();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = Mob.m_147233_(held);
        ItemStack occupied = player.m_6844_(slot);
        if (occupied.m_41619_()) {
            // The copy must be taken before the held count is zeroed; zeroing first would put an
            // empty copy into the slot.
            player.m_8061_(slot, held.m_41777_());
            held.m_41764_(0);
            // The emptied held stack is returned, with the flag from world.m_5776_() as the second
            // argument.
            return InteractionResultHolder.m_19092_(held, world.m_5776_());
        }
        // When the slot is occupied, the held stack is returned as it is through m_19100_.
        return InteractionResultHolder.m_19100_(held);
    }
}
