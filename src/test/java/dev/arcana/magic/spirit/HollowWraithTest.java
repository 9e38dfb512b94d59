/*
 * Casts the wraith summon from a caster that knows it, holds the cast 40 ticks, then expects
 * exactly one HollowWraith nearby that SummonAction reports as owned.
 */
package dev.arcana.magic.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.server.SummonAction;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class HollowWraithTest {
    // Job: Summon Hollow Wraith (cast at the ground) raises a wraith bound to its caster.
    @Test
    void theSummonRaisesABoundWraith() {
        Caster mage = Caster.join().learn(WraithFamiliar.SPELL).look(45);
        mage.cast(WraithFamiliar.SPELL);
        mage.hold(40);
        // The search box is the player's bounds grown 16 blocks each way; the count of one covers
        // every wraith in it.
        var wraiths = mage.player.serverLevel().getEntitiesOfClass(HollowWraith.class, mage.player.getBoundingBox().inflate(16));
        assertEquals(1, wraiths.size());
        assertTrue(SummonAction.owned(wraiths.get(0)));
    }
}
