/*
 * Tests the legacy iron helmet's three paths, each checked against player, zombie and level
 * objects. One is the item's own use call, which equips a single-count copy into an empty head
 * slot. Another is the dispenser helper, which equips the first suitable entity in front of the
 * dispenser. The last is the head-equip effect, which plays the iron armor sound and writes the
 * head slot. Each path also has refusal cases, in which the stack keeps its count and no sound is
 * recorded.
 */
package dev.raltelor.runtime.compat.item;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LegacyIronHelmetTest {
    private final LegacyIronHelmetItem helmet = LegacyIronHelmetItem.create();

    @Test
    void useEquipsACopyOnlyIntoAnEmptyHeadSlot() {
        ServerPlayer player = new ServerPlayer();
        ItemStack held = new ItemStack(helmet);
        player.m_8061_(EquipmentSlot.MAINHAND, held);

        // The call returns CONSUME together with the same held stack, now at count 0, while the
        // head slot receives a new stack of count 1.
        InteractionResultHolder<ItemStack> result = helmet.m_7203_(new ServerLevel(), player, InteractionHand.MAIN_HAND);
        assertEquals(InteractionResult.CONSUME, result.m_19089_());
        assertSame(held, result.m_19095_());
        assertEquals(0, held.m_41613_());
        ItemStack worn = player.m_6844_(EquipmentSlot.HEAD);
        assertSame(helmet, worn.m_41720_());
        assertEquals(1, worn.m_41613_());

        ItemStack second = new ItemStack(helmet);
        player.m_8061_(EquipmentSlot.MAINHAND, second);
        // With the head slot filled, a second use returns FAIL, the new stack keeps its count and
        // the worn stack is unchanged.
        assertEquals(InteractionResult.FAIL, helmet.m_7203_(new ServerLevel(), player, InteractionHand.MAIN_HAND).m_19089_());
        assertEquals(1, second.m_41613_());
        assertSame(worn, player.m_6844_(EquipmentSlot.HEAD));
    }

    @Test
    void dispenserPutsOneHelmetOnTheFirstPlayerOrZombieInFrontAndRefusesOthersIntact() {
        ServerLevel level = new ServerLevel();
        // The dispenser sits at 0,64,0 facing east, so the block in front is 1,64,0. With nobody
        // there dispense returns false and the stack keeps all 3.
        BlockSource source = dispenser(level, new BlockPos(0, 64, 0), Direction.EAST);
        ItemStack stack = new ItemStack(helmet, 3);
        assertFalse(LegacyIronHelmetDispenser.dispense(source, stack));
        assertEquals(3, stack.m_41613_());

        // The zombie is placed in the block in front; one helmet moves to its head, taking the
        // stack from 3 to 2.
        Zombie zombie = at(level, new Zombie(), 1, 64, 0);
        assertTrue(LegacyIronHelmetDispenser.dispense(source, stack));
        assertEquals(2, stack.m_41613_());
        assertEquals(1, zombie.m_6844_(EquipmentSlot.HEAD).m_41613_());
        assertTrue(zombie.m_21532_());

        // The zombie now wears a helmet, so the player behind it in the same block is the first candidate.
        ServerPlayer player = at(level, new ServerPlayer(), 1, 64, 0);
        // The player in the same block is equipped next: the stack drops to 1, armor index 3 holds
        // the helmet and exactly one iron sound is recorded.
        assertTrue(LegacyIronHelmetDispenser.dispense(source, stack));
        assertEquals(1, stack.m_41613_());
        assertSame(helmet, player.m_150109_().f_35975_.get(3).m_41720_());
        assertEquals(List.of(ArmorMaterials.IRON.m_7344_()), player.playedSounds());

        ServerLevel other = new ServerLevel();
        // An anonymous Zombie subclass in front of an upward-facing dispenser makes dispense throw
        // UnsupportedOperationException. The stack stays at 1, so the refusal comes before an item
        // is taken.
        at(other, new Zombie() { }, 0, 65, 0);
        assertThrows(UnsupportedOperationException.class, () -> LegacyIronHelmetDispenser.dispense(
                dispenser(other, new BlockPos(0, 64, 0), Direction.UP), stack));
        assertEquals(1, stack.m_41613_());
        // An empty stack is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> LegacyIronHelmetDispenser.dispense(source, ItemStack.f_41583_));
    }

    @Test
    void headEquipPlaysTheIronSoundBeforeWritingAndRejectsUnknownReceivers() {
        ServerPlayer player = new ServerPlayer();
        ItemStack stack = new ItemStack(helmet);
        // On a ServerPlayer the very same stack object lands at armor index 3, and one iron sound
        // is recorded.
        LegacyIronHelmetHeadEquipEffects.equip(player, EquipmentSlot.HEAD, stack);
        assertSame(stack, player.m_150109_().f_35975_.get(3));
        assertEquals(List.of(ArmorMaterials.IRON.m_7344_()), player.playedSounds());

        // Equipping an empty stack clears the head slot without recording a second sound.
        LegacyIronHelmetHeadEquipEffects.equip(player, EquipmentSlot.HEAD, ItemStack.f_41583_);
        assertTrue(player.m_6844_(EquipmentSlot.HEAD).m_41619_());
        assertEquals(1, player.playedSounds().size());

        // The stand-in host is the client, where the exact client player classes are known too.
        LocalPlayer local = new LocalPlayer();
        LegacyIronHelmetHeadEquipEffects.equip(local, EquipmentSlot.HEAD, new ItemStack(helmet));
        assertSame(helmet, local.m_6844_(EquipmentSlot.HEAD).m_41720_());

        // An anonymous ServerPlayer subclass is not a known receiver, so equip throws
        // UnsupportedOperationException. No sound is recorded, which shows the check comes before
        // the sound.
        Player unknown = new ServerPlayer() { };
        assertThrows(UnsupportedOperationException.class,
                () -> LegacyIronHelmetHeadEquipEffects.equip(unknown, EquipmentSlot.HEAD, new ItemStack(helmet)));
        assertTrue(unknown.playedSounds().isEmpty());
        // A slot other than HEAD and a stack with a count of 2 are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> LegacyIronHelmetHeadEquipEffects.equip(player, EquipmentSlot.CHEST, new ItemStack(helmet)));
        assertThrows(IllegalArgumentException.class,
                () -> LegacyIronHelmetHeadEquipEffects.equip(player, EquipmentSlot.HEAD, new ItemStack(helmet, 2)));
    }

    private static <T extends net.minecraft.world.entity.Entity> T at(ServerLevel level, T entity, int x, int y, int z) {
        // Places the entity at the horizontal centre of the given block, e.g. block 1,64,0 becomes
        // 1.5, 64, 0.5, then adds it to the level.
        entity.m_6034_(x + 0.5, y, z + 0.5);
        level.m_7967_(entity);
        return entity;
    }

    private static BlockSource dispenser(ServerLevel level, BlockPos pos, Direction facing) {
        // The state is a fresh dispenser block's default state with its facing property set to the
        // requested direction.
        BlockState state = new DispenserBlock(BlockBehaviour.Properties.m_284310_()).m_49966_()
                .m_61124_(DispenserBlock.f_52659_, facing);
        // The anonymous source returns the fixed position, state and level given to this helper.
        return new BlockSource() {
            @Override
            public BlockPos m_7961_() {
                return pos;
            }

            @Override
            public BlockState m_6414_() {
                return state;
            }

            @Override
            public ServerLevel m_7727_() {
                return level;
            }
        };
    }
}
