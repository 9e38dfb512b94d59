/*
 * Holds what each mob spell does in each cast phase, with one switch per phase that forwards to
 * the spell families' helper classes. subject picks whom the cast acts on, and null means the
 * spell has no use right now. aim then picks a point on that subject, and begin, charge, release
 * and cancel follow, with the same cast UUID passed along. Spells missing from a switch get no
 * subject and do nothing in that phase.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.earthspike.EarthSpikeMobs;
import dev.arcana.magic.firepillar.FirePillarMobs;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * What each spell does in each phase of a cast — the whole vocabulary behind one switch per phase.
 */
final class CasterSpells {
    private CasterSpells() {
    }

    /**
     * The subject can be the enemy, the caster itself (WAR_BLESSING and both bolt enchantments),
     * an ally found by PiglinMagic, or whatever GraveMagic or TideMagic return for the enemy.
     */
    static LivingEntity subject(Mob mob, MobSpellcasting.Spell spell, LivingEntity enemy) {
        return switch (spell) {
            case FIRE_GUN -> enemy;
            // FIRE_PILLAR targets the enemy only on a server level, and only when
            // FirePillarMobs.ground gives a non-null result at the enemy's position.
            case FIRE_PILLAR -> mob.level() instanceof ServerLevel level
                    && FirePillarMobs.ground(level, enemy.position()) != null ? enemy : null;
            case WAR_BLESSING -> PiglinMagic.blessingNeeded(mob) ? mob : null;
            case MEND_ALLY -> PiglinMagic.hurtAlly(mob);
            case PHOENIX_MARK -> PiglinMagic.phoenixAlly(mob);
            case ANVIL -> GraveMagic.anvilTarget(mob, enemy);
            case EARTH_SPIKE -> EarthSpikeMobs.plannable(mob, enemy) ? enemy : null;
            case DEATH_ASH -> GraveMagic.ashTarget(mob, enemy);
            case WATER_SHOT -> enemy;
            case TIDAL_PRISON -> TideMagic.prisonTarget(mob, enemy);
            case FIRE_BOLTS, EXPLOSION_BOLTS -> IllagerMagic.boltsReady(mob) ? mob : null;
            case ARC_BOLT, BLACK_LIGHTNING, AIR_SLASHES -> enemy;
            default -> null;
        };
    }

    static Vec3 aim(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject) {
        return switch (spell) {
            // Ground-targeted spells aim at the feet, the rest at the body centre.
            case FIRE_PILLAR, DEATH_ASH, BLACK_LIGHTNING -> subject.position();
            default -> subject.getBoundingBox().getCenter();
        };
    }

    static void begin(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject, Vec3 aim, UUID cast) {
        switch (spell) {
            case FIRE_PILLAR -> FirePillarMobs.begin(mob, cast, aim);
            // EARTH_SPIKE and DEATH_ASH receive spell.windup together with the subject.
            case EARTH_SPIKE -> EarthSpikeMobs.begin(mob, cast, subject, spell.windup);
            case DEATH_ASH -> GraveMagic.ashBegin(mob, cast, subject, spell.windup);
            default -> {
            }
        }
    }

    /** Updates the aim while the spell winds up. */
    static Vec3 charge(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject, Vec3 aim, int elapsed, UUID cast) {
        return switch (spell) {
            // FIRE_PILLAR lets FirePillarMobs update the aim, and the three direct shots re-centre
            // on the subject every tick. Every other spell keeps the point that aim chose.
            case FIRE_PILLAR -> FirePillarMobs.track(cast, subject, aim);
            case FIRE_GUN, WATER_SHOT, AIR_SLASHES -> subject.getBoundingBox().getCenter();
            default -> aim;
        };
    }

    static void release(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject, Vec3 aim, UUID cast) {
        switch (spell) {
            case FIRE_GUN -> PiglinMagic.fireGun(mob, subject, cast);
            case FIRE_PILLAR -> FirePillarMobs.release(cast);
            case WAR_BLESSING -> PiglinMagic.bless(mob);
            case MEND_ALLY -> PiglinMagic.mend(mob, subject);
            case PHOENIX_MARK -> PiglinMagic.mark(mob, subject);
            case ANVIL -> GraveMagic.anvil(mob, subject);
            case EARTH_SPIKE -> EarthSpikeMobs.release(cast);
            case DEATH_ASH -> GraveMagic.ashRelease(cast);
            case WATER_SHOT -> TideMagic.waterShot(mob, subject);
            case TIDAL_PRISON -> TideMagic.prison(mob, subject);
            // Both bolt spells share one helper, and its flag is true only for EXPLOSION_BOLTS.
            case FIRE_BOLTS -> IllagerMagic.enchantBolts(mob, false);
            case EXPLOSION_BOLTS -> IllagerMagic.enchantBolts(mob, true);
            case ARC_BOLT -> IllagerMagic.arcBolt(mob, aim, cast);
            case BLACK_LIGHTNING -> IllagerMagic.blackLightning(mob, aim);
            case AIR_SLASHES -> IllagerMagic.airSlashes(mob, subject, cast);
            default -> {
            }
        }
    }

    /**
     * Only the spells that also act in begin are reached here; every other spell does nothing on
     * cancel.
     */
    static void cancel(Mob mob, MobSpellcasting.Spell spell, UUID cast) {
        switch (spell) {
            case FIRE_PILLAR -> FirePillarMobs.cancel(cast);
            case EARTH_SPIKE -> EarthSpikeMobs.cancel(cast);
            case DEATH_ASH -> GraveMagic.ashCancel(cast);
            default -> {
            }
        }
    }
}
