/*
 * Two players cast the same fireball in step, one wearing all four Wizard Armor pieces, and the
 * test checks the gap between their ManaPool values afterwards.
 */
package dev.arcana.magic.wizard;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The full Wizard Set makes every cast 20% cheaper than the same cast made without it. */
class WizardArmorTest {
    @Test
    void aFullSetSavesAFifthOfACastsMagicule() {
        Caster robed = Caster.join().learn("arcana:fireball"), plain = Caster.join().learn("arcana:fireball");
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            robed.player.setItemSlot(slot, new ItemStack(WizardArmor.piece(slot)));
        robed.cast("arcana:fireball");
        plain.cast("arcana:fireball");
        // Both casts are held for the same 12 ticks, so the armour is the only difference between
        // them.
        for (int i = 0; i < 12; i++) {
            robed.request(Action.CAST_HOLD, "", 0);
            plain.request(Action.CAST_HOLD, "", 0);
            Caster.tick(1);
        }
        // robed minus plain, so the gap is positive when the robed player ends with the larger
        // value.
        double saved = ManaPool.refresh(robed.player) - ManaPool.refresh(plain.player);
        // Expected: 10 times the four worn pieces times PER_PIECE, with a 1e-6 tolerance for
        // floating-point error.
        assertEquals(10 * 4 * WizardArmor.PER_PIECE, saved, 1e-6);
    }
}
