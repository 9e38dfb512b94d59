/*
 * Checks the butterfly aegis. After a 30-tick held cast, an arrow starts eight blocks ahead, just
 * below eye level, flying back at 1.5 blocks a tick. Within eight more held ticks it must be
 * removed, and the caster must be unhurt.
 */
package dev.arcana.magic.butterfly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.Test;

class ButterflyAegisTest {
    @Test
    void theHeldShieldStopsAnArrowFromAhead() {
        Caster mage = Caster.join().learn("arcana:butterfly_aegis");
        mage.cast("arcana:butterfly_aegis");
        holding(mage, 30);
        Arrow arrow = EntityType.ARROW.create(mage.player.level());
        arrow.setPos(mage.player.getX(), mage.player.getEyeY() - 0.2, mage.player.getZ() + 8);
        arrow.setDeltaMovement(0, 0, -1.5);
        mage.player.level().addFreshEntity(arrow);
        holding(mage, 8);
        assertTrue(arrow.isRemoved());
        assertEquals(mage.player.getMaxHealth(), mage.player.getHealth());
    }

    /**
     * Sends a hold request before each tick and never an end request, unlike the caster's own
     * hold, so the shield stays up across both stretches.
     */
    private static void holding(Caster mage, int ticks) {
        for (int i = 0; i < ticks; i++) {
            mage.request(Action.CAST_HOLD, "", 0);
            Caster.tick(1);
        }
    }
}
