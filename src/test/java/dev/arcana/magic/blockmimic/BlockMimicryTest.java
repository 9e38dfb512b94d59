/*
 * Checks block mimicry both ways. With a selenite item in the main hand, a 30-tick cast leaves the
 * caster active as the selenite block, with a bounding-box height of 0.98. With an empty hand, the
 * cast stays inactive and the last error notice carries the no-block key.
 */
package dev.arcana.magic.blockmimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class BlockMimicryTest {
    @Test
    void theCasterTakesTheShapeOfTheHeldBlock() {
        Caster mage = Caster.join().learn("arcana:block_mimicry");
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("selenite"))));
        mage.cast("arcana:block_mimicry");
        mage.hold(30);
        assertTrue(BlockMimicry.active(mage.player));
        // Item and block are looked up by the same id, so the mimicked state's block must be the
        // one registered as selenite.
        assertEquals(BuiltInRegistries.BLOCK.get(MagicContent.id("selenite")), BlockMimicry.state(mage.player).getBlock());
        assertEquals(0.98f, mage.player.getBbHeight(), 1e-4);
    }

    @Test
    void withNoBlockInHandTheShapeIsRefused() {
        Caster mage = Caster.join().learn("arcana:block_mimicry");
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        mage.cast("arcana:block_mimicry");
        mage.hold(30);
        assertFalse(BlockMimicry.active(mage.player));
        assertEquals("arcana.block_mimicry.refusal.no_block", mage.refusal());
    }
}
