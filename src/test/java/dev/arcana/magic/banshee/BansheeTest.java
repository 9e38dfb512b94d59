/*
 * Checks the banshee's day cycle: a banshee from the entity registry, with AI off, is placed ten
 * blocks south of a fresh caster. At midnight it takes that caster as its target, and after the
 * clock is set to noon it is removed. The world's day time is saved first and restored in a
 * finally block, so later tests on the shared game see their own clock.
 */
package dev.arcana.magic.banshee;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class BansheeTest {
    private static Banshee summon(Caster mage) {
        Banshee banshee = (Banshee) BuiltInRegistries.ENTITY_TYPE.get(MagicContent.id("banshee")).create(mage.player.level());
        banshee.setNoAi(true);
        // Yaw 180 faces her north, back toward the caster at the smaller z.
        banshee.moveTo(mage.player.getX(), mage.player.getY(), mage.player.getZ() + 10, 180, 0);
        mage.player.level().addFreshEntity(banshee);
        return banshee;
    }

    @Test
    void atNightSheStalksTheNearestPlayerAndDaylightFadesHerAway() {
        Caster mage = Caster.join();
        ServerLevel level = mage.player.serverLevel();
        long time = level.getDayTime();
        try {
            level.setDayTime(18000);
            Banshee banshee = summon(mage);
            Caster.tick(20);
            assertSame(mage.player, banshee.getTarget());
            level.setDayTime(6000);
            Caster.tick(60);
            assertTrue(banshee.isRemoved());
        } finally {
            level.setDayTime(time);
        }
    }
}
