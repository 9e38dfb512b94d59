/*
 * Tide mob spells: a water shot launched only at an enemy, and a prison applied through
 * SaintCombat for PRISON_TICKS, but only when the mob can see the target.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.saint.SaintCombat;
import dev.arcana.magic.watershot.WaterShotProjectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

final class TideMagic {

    static final float SHOT_DAMAGE = 5;
    static final int PRISON_TICKS = 80;

    private TideMagic() {}

    static void waterShot(Mob mob, LivingEntity target) {
        if (!MobSpellcasting.enemy(mob, target)) return;
        WaterShotProjectile.launchMob(mob, MobSpellAttacks.hand(mob),
                target.getBoundingBox().getCenter(), SHOT_DAMAGE, 24.0);
    }

    static LivingEntity prisonTarget(Mob mob, LivingEntity target) {
        // Returns null for a target that is already imprisoned, so it is not picked for a second
        // prison.
        return SaintCombat.imprisoned(target) ? null : target;
    }

    static void prison(Mob mob, LivingEntity target) {
        if (mob.hasLineOfSight(target)) {
            SaintCombat.imprisonMob(mob, target, PRISON_TICKS);
        }
    }
}
