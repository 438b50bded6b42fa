/*
 * Puts a helmet from a dispenser onto the first qualifying living entity in the block next to the
 * dispenser, and accepts only stacks holding LegacyIronHelmetItem. A ServerPlayer receives the
 * helmet through LegacyIronHelmetHeadEquipEffects.equip. A Zombie has its armor list written
 * directly. Any other exact class throws. The method returns false when no candidate is found and
 * true after equipping.
 */
package dev.raltelor.runtime.compat.item;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockSource;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.AABB;

public final class LegacyIronHelmetDispenser {
    private LegacyIronHelmetDispenser() {
    }

    public static boolean dispense(BlockSource source, ItemStack stack) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(stack, "stack");
        if (stack.m_41619_() || !(stack.m_41720_() instanceof LegacyIronHelmetItem)) {
            throw new IllegalArgumentException("Iron helmet dispenser requires a nonempty fixed runtime helmet stack");
        }
        // The target is the dispenser position moved one step in the direction held by the block
        // state's DispenserBlock.f_52659_ property.
        BlockPos position = source.m_7961_().m_121945_(source.m_6414_().m_61143_(DispenserBlock.f_52659_));
        // The search box covers that single block, and an entity must pass both selectors to
        // become a candidate.
        List<LivingEntity> candidates = source.m_7727_().m_6443_(LivingEntity.class,
                new AABB(position), EntitySelector.f_20408_.and(
                        new EntitySelector.MobCanWearArmorEntitySelector(stack)));
        if (candidates.isEmpty()) {
            return false;
        }
        // Only the first candidate is used, so the order of the level query decides which entity
        // gets the helmet when several qualify.
        LivingEntity wearer = candidates.get(0);
        EquipmentSlot slot = Mob.m_147233_(stack);
        if (slot != EquipmentSlot.HEAD) {
            throw new UnsupportedOperationException("Iron helmet dispenser requires the resolved HEAD slot");
        }
        Class<?> receiver = wearer.getClass();
        // The class is compared exactly, so a subclass of ServerPlayer or Zombie falls through to
        // the exception branch.
        if (receiver == ServerPlayer.class) {
            ItemStack worn = stack.m_41620_(1);
            LegacyIronHelmetHeadEquipEffects.equip((ServerPlayer) wearer, slot, worn);
        } else if (receiver == Zombie.class) {
            Zombie zombie = (Zombie) wearer;
            Iterable<ItemStack> armor = zombie.m_6168_();
            // The list is written to by index, so it must be exactly a NonNullList with four
            // entries, and slot.m_20749_() serves as the index.
            if (armor == null || armor.getClass() != NonNullList.class
                    || ((NonNullList<?>) armor).size() != 4) {
                throw new UnsupportedOperationException("Unknown zombie armor-list layout");
            }
            NonNullList<ItemStack> slots = (NonNullList<ItemStack>) armor;
            // m_41620_(1) is called only after every check has passed, so a rejected receiver
            // leaves the dispenser stack untouched.
            ItemStack worn = stack.m_41620_(1);
            slots.set(slot.m_20749_(), worn);
            zombie.m_21409_(slot, 2.0F);
            zombie.m_21530_();
        } else {
            throw new UnsupportedOperationException("Unknown first receiver for iron helmet dispenser");
        }
        return true;
    }
}
