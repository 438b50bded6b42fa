// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class EntitySelector {
    /** NO_SPECTATORS: the stand-in has no spectators, so every entity passes. */
    public static final Predicate<Entity> f_20408_ = entity -> true;

    private EntitySelector() {
    }

    /** Living entities whose slot for the stack is empty. */
    public static class MobCanWearArmorEntitySelector implements Predicate<Entity> {
        private final ItemStack itemStack;

        public MobCanWearArmorEntitySelector(ItemStack itemStack) {
            this.itemStack = itemStack;
        }

        @Override
        public boolean test(Entity entity) {
            return entity instanceof LivingEntity living && living.m_6844_(Mob.m_147233_(itemStack)).m_41619_();
        }
    }
}
