/*
 * Checks the deflecting aura against arrows. One test casts and holds the aura until it is listed
 * among the caster's passives, fires an arrow back at the caster and looks for its course to
 * reverse with no harm done. The other sets magicule to 3 with a build command, so the first arrow
 * ends the aura and wounds the player. Both tests fire through the shoot helper and advance the
 * world with Caster.tick.
 */
package dev.arcana.magic.deflectingaura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.Test;

class DeflectingAuraTest {
    private static Arrow shoot(Caster mage) {
        Arrow arrow = EntityType.ARROW.create(mage.player.level());
        // The arrow starts 6 blocks along +z at eye height and is sent back along -z, so it heads
        // straight at the player.
        arrow.setPos(mage.player.getX(), mage.player.getEyeY(), mage.player.getZ() + 6);
        arrow.setDeltaMovement(0, 0, -1.5);
        mage.player.level().addFreshEntity(arrow);
        return arrow;
    }

    @Test
    void theAuraTurnsAnArrowAwayFromItsHolder() {
        Caster mage = Caster.join().learn("arcana:deflecting_aura");
        mage.cast("arcana:deflecting_aura");
        mage.hold(30);
        assertTrue(mage.profile().passives.contains("arcana:deflecting_aura"));
        Arrow arrow = shoot(mage);
        // A turned arrow may come down in the ground a few ticks later, so its course is read as it turns.
        boolean turned = false;
        for (int i = 0; i < 10 && !turned; i++) {
            Caster.tick(1);
            turned = arrow.getDeltaMovement().z > 0;
        }
        assertTrue(turned);
        // Full health shows that the turned arrow never struck.
        assertEquals(mage.player.getMaxHealth(), mage.player.getHealth());
    }

    @Test
    void aHitItCannotPayForEndsTheAuraAndGetsThrough() {
        Caster mage = Caster.join().learn("arcana:deflecting_aura");
        mage.cast("arcana:deflecting_aura");
        mage.hold(30);
        mage.line("/arcana build magicule 3");
        shoot(mage);
        // At 1.5 blocks a tick the arrow covers the 6 blocks in 4 ticks, so 10 ticks leaves room
        // for the hit and for the aura to end.
        Caster.tick(10);
        assertFalse(mage.profile().passives.contains("arcana:deflecting_aura"));
        assertTrue(mage.player.getHealth() < mage.player.getMaxHealth());
    }
}
