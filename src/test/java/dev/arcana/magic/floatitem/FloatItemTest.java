/*
 * Checks float item as a toggle. Cast once, it marks an apple tossed by the caster, and the apple
 * does not drop over 20 ticks; cast again, the toggle turns off. An unlearned player's toggle
 * request is refused with a translation key.
 */
package dev.arcana.magic.floatitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class FloatItemTest {
    @Test
    void aTossedItemFloatsInTheAir() {
        Caster mage = Caster.join().learn("arcana:float_item");
        mage.cast("arcana:float_item");
        assertTrue(mage.profile().toggles.contains("arcana:float_item"));
        ItemEntity item = mage.player.drop(new ItemStack(Items.APPLE), true);
        double y = item.getY();
        Caster.tick(20);
        assertTrue(FloatItem.marked(item));
        // The item must end no lower than where it was dropped.
        assertTrue(item.getY() >= y);
        // A second cast switches the toggle back off.
        mage.cast("arcana:float_item");
        assertFalse(mage.profile().toggles.contains("arcana:float_item"));
    }

    @Test
    void theToggleKeyOfAnUnlearnedPlayerIsRefused() {
        Caster mage = Caster.join();
        mage.request(Action.ARROW_TOGGLE, "arcana:float_item", 0);
        assertFalse(mage.profile().toggles.contains("arcana:float_item"));
        assertEquals("arcana.float_item.refusal.unlearned", mage.refusal());
    }
}
