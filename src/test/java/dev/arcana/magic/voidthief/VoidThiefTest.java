/*
 * Checks that a void thief, spawned eight blocks along -Z from a player standing on a raised stone
 * deck, ends up with the apple the player held, within 40 ticks.
 */
package dev.arcana.magic.voidthief;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class VoidThiefTest {
    @Test
    void theThiefBlinksInBehindAndSnatchesTheHeldItem() {
        Caster mage = Caster.join();
        // Up on a stone deck: a flat world's ground lies within the 12 blocks over the floor that the thief reads as the void.
        BlockPos deck = mage.player.blockPosition().above(20);
        // This is a 7 by 16 stone slab one block below deck level, running from 12 blocks along -Z
        // to 3 along +Z, so it holds both the player and the thief spawned at Z-8.
        for (BlockPos pos : BlockPos.betweenClosed(deck.offset(-3, -1, -12), deck.offset(3, -1, 3)))
            mage.player.level().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // The player is centred on the deck block, so they stand on the slab.
        mage.player.teleportTo(deck.getX() + 0.5, deck.getY(), deck.getZ() + 0.5);
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE));
        // The type is looked up by id and created in the player's level; the cast assumes that
        // this type makes VoidThief instances.
        VoidThief thief = (VoidThief) BuiltInRegistries.ENTITY_TYPE.get(MagicContent.id("void_thief")).create(mage.player.level());
        thief.moveTo(mage.player.getX(), mage.player.getY(), mage.player.getZ() - 8, 0, 0);
        mage.player.level().addFreshEntity(thief);
        Caster.tick(40);
        assertTrue(mage.player.getMainHandItem().isEmpty());
        // The apple is gone from the hand, and the thief reports that it holds an item.
        assertTrue(thief.holding());
    }
}
