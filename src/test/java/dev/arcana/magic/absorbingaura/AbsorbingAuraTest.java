/*
 * Tests the absorbing aura passive. After casting and holding for 30 ticks, a small fireball
 * flying at the player is removed, with no damage, fire or poison. A second case sets the magicule
 * amount high before the fireball arrives and expects poison.
 */
package dev.arcana.magic.absorbingaura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AbsorbingAuraTest {
    /**
     * Spawned 6 blocks along +z, 0.3 below eye height, moving at 1 block a tick toward the player,
     * so it arrives in about 6 ticks.
     */
    private static SmallFireball fireAt(Caster mage) {
        SmallFireball fireball = EntityType.SMALL_FIREBALL.create(mage.player.level());
        fireball.setPos(mage.player.getX(), mage.player.getEyeY() - 0.3, mage.player.getZ() + 6);
        fireball.setDeltaMovement(new Vec3(0, 0, -1));
        mage.player.level().addFreshEntity(fireball);
        return fireball;
    }

    @Test
    void theAuraSwallowsAFireballFlyingAtItsHolder() {
        Caster mage = Caster.join().learn("arcana:absorbing_aura");
        mage.cast("arcana:absorbing_aura");
        mage.hold(30);
        assertTrue(mage.profile().passives.contains("arcana:absorbing_aura"));
        SmallFireball fireball = fireAt(mage);
        Caster.tick(10);
        assertTrue(fireball.isRemoved());
        // Full health, no burning and no poison show that the fireball was absorbed, not taken as
        // a hit.
        assertEquals(mage.player.getMaxHealth(), mage.player.getHealth());
        assertTrue(mage.player.getRemainingFireTicks() <= 0);
        assertFalse(mage.player.hasEffect(MobEffects.POISON));
    }

    @Test
    void swallowingWithAFullPoolPoisonsTheHolder() {
        Caster mage = Caster.join().learn("arcana:absorbing_aura");
        mage.cast("arcana:absorbing_aura");
        mage.hold(30);
        // Sets the magicule amount to 100100, which this test treats as a full pool.
        mage.line("/arcana build magicule 100100");
        fireAt(mage);
        // Six ticks give the fireball time to cover the 6 blocks at 1 block per tick.
        Caster.tick(6);
        assertTrue(mage.player.hasEffect(MobEffects.POISON));
    }
}
