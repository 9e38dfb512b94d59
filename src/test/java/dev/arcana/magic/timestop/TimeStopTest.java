/*
 * Casts time stop near a zombie and checks that the zombie is frozen while the caster is not.
 */
package dev.arcana.magic.timestop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class TimeStopTest {
    @Test
    void stoppedTimeHoldsAZombieButNotTheCaster() {
        Caster mage = Caster.join().learn("arcana:time_stop");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:time_stop");
        mage.hold(40);
        assertTrue(TimeStop.frozen(zombie));
        assertFalse(TimeStop.frozen(mage.player));
        Vec3 held = zombie.position();
        // An upward push is given to the frozen zombie; five ticks later its position must be
        // unchanged.
        zombie.setDeltaMovement(0, 1, 0);
        Caster.tick(5);
        assertEquals(held, zombie.position());
        mage.leave();
    }
}
