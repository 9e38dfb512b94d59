/*
 * Casts the thunder storm at a zombie from target(12), then waits for it to strike and checks that
 * a second cast is refused while the storm runs.
 */
package dev.arcana.magic.thunderstorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class ThunderStormTest {
    @Test
    void theStormStrikesDownAZombieNearbyAndAllowsNoSecondStorm() {
        Caster mage = Caster.join().learn("arcana:thunder_storm");
        Zombie zombie = mage.target(12);
        mage.cast("arcana:thunder_storm");
        // Holds the cast 110 ticks, then lets 300 more pass so strikes can land.
        mage.hold(110);
        Caster.tick(300);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // The first storm is still active, so this cast must return the active refusal.
        mage.cast("arcana:thunder_storm");
        assertEquals("arcana.thunder_storm.refusal.active", mage.refusal());
        mage.leave();
    }
}
