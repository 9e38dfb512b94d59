package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Slingstone: a lobbed stone that knocks back; tier 1 bursts into shrapnel on landing, tier 2 throws a piercing, stunning boulder. */
public final class Slingstone {
    public static final String SPELL = "arcana:slingstone";
    public static final int STYLE = 803;
    static final String FEATURE = "Arcana Arts: Slingstone";
    public static final int STONE = 0, IMPACT = 1, SHRAPNEL = 2, DAZE = 3;

    public static final double REACH = 40.0;
    public static final double RANGE = 40.0;
    public static final double HALF_ANGLE = 60.0;

    /** Horizontal pace and per-tick gravity of a plain stone. */
    static final double PACE = 1.6;
    static final double GRAVITY = 0.05;
    /** Hit radius of a plain stone. */
    static final double RADIUS = 0.35;

    static final float DAMAGE_BASE = 9.0F;
    static final float DAMAGE_FULL = 13.0F;
    /** Knockback strength of a plain stone. */
    static final double KNOCKBACK = 0.9;

    /** From tier 1 a landing stone bursts, hitting enemies nearby for a share of its damage. */
    public static final double SHRAPNEL_RADIUS = 3.0;
    static final float SHRAPNEL_SHARE = 0.4F;

    /** Tier 2 boulder: pierces, stuns, and flies faster and flatter. */
    static final int PIERCE = 3;
    static final int DAZE_TICKS = 12;
    public static final double BOULDER_RADIUS = 0.7;
    static final double KNOCKBACK_MAX = 1.4;
    static final double BOULDER_PACE = 2.2;
    static final double BOULDER_GRAVITY = 0.03;

    public static final int IMPACT_SHOWN = 12;
    public static final int SHRAPNEL_SHOWN = 20;

    private Slingstone() {
    }

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, RANGE, Slingstone::release);

    private static void release(ServerPlayer caster, ArtsCast cast) {
        float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);

        QuickAim.Aim chosen = QuickAim.choose(caster, RANGE, REACH, HALF_ANGLE, e -> e.distanceToSqr(caster));
        LivingEntity target = chosen.creature();
        Vec3 look = caster.getLookAngle();
        // Launch just ahead of and slightly below the eye.
        Vec3 from = caster.getEyePosition().add(look.scale(0.6)).add(0, -0.1, 0);

        Vec3 lead = Vec3.ZERO;
        Vec3 goal;
        if (target != null) {
            goal = target.getBoundingBox().getCenter();
            // A mark that walks should be lobbed where it will stand, not where it stood: lead it by how fast it moved.
            lead = new Vec3(target.getX() - target.xo, target.onGround() ? 0 : target.getY() - target.yo, target.getZ() - target.zo);
        } else {
            goal = chosen.wall() != null ? chosen.wall().point() : QuickAim.point(caster, RANGE);
        }

        int[] steps = new int[1];
        // A tier 2 boulder flies faster and flatter.
        boolean boulder = cast.tier >= 2;
        double gravity = boulder ? BOULDER_GRAVITY : GRAVITY;
        // steps is a one-element array so lob can hand back the flight time along with the
        // velocity.
        Vec3 velocity = lob(from, goal, lead, gravity, boulder ? BOULDER_PACE : PACE, steps);

        ArtsShots.shot(caster, SPELL, STYLE, STONE, from, velocity)
                .radius(boulder ? BOULDER_RADIUS : RADIUS).gravity(gravity)
                .life(steps[0] + 40).pierce(boulder ? PIERCE : 1)
                .homingWall(chosen.wall(), 0).threat(damage).power(cast.mastery, cast.tier).fade(4)
                .onHit((owner, shot, struck, at) -> smack(owner, shot, struck, at, damage))
                .onEnd((owner, shot, at, ending) -> landed(owner, shot, at, ending, damage)).launch();
    }

    /**
     * The launch velocity that puts the stone on {@code goal} under gravity after a whole number of steps. The flight time
     * is estimated from the flat distance and refined a few times, each pass leading a moving target by its drift over
     * that many steps; the step count is written to {@code steps[0]}.
     */
    static Vec3 lob(Vec3 from, Vec3 goal, Vec3 lead, double gravity, double pace, int[] steps) {
        Vec3 aim = goal;
        int n = 4;
        for (int pass = 0; pass < 3; pass++) {
            double flat = Math.hypot(aim.x - from.x, aim.z - from.z);
            // Flight steps are the flat distance over pace, clamped to 4..60. Example: 16 blocks
            // at pace 1.6 gives 10 steps; a moving target is then aimed 10 ticks of drift ahead
            // and the count recomputed, three passes in all.
            n = Math.clamp(Math.round(flat / pace), 4, 60);
            aim = goal.add(lead.scale(n));
        }
        steps[0] = n;
        Vec3 d = aim.subtract(from);
        // Vertical speed adds back the total gravity drop over n steps, g * n(n+1)/2, assuming
        // gravity is applied before each move. Example: n = 10, g = 0.05 adds 2.75 to the height
        // gap before dividing by 10.
        return new Vec3(d.x / n, (d.y + gravity * n * (n + 1) / 2.0) / n, d.z / n);
    }

    /** The stone hits a creature: break a blocking shield, damage, knock back, and stun as a boulder. */
    private static void smack(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity e, Vec3 at, float damage) {
        ServerLevel level = owner.serverLevel();
        // A stone disables the shield of an enemy player who is blocking.
        if (e instanceof Player defender && defender.isBlocking() && ArtsTargets.enemy(owner, e)) {
            defender.disableShield();
            ArtsTargets.sound(level, e.position(), SoundEvents.SHIELD_BREAK, 1.0F, 0.9F);
        }
        // Knockback, stun and impact effects follow only a hit that landed.
        if (!ArtsTargets.hit(owner, SPELL, e, at, damage, ArtsDamage.FORCE)) return;

        // A boulder knocks back harder and stuns anything that is not a boss.
        boolean boulder = shot.tier >= 2;
        Vec3 push = new Vec3(shot.vel.x, 0, shot.vel.z);
        if (push.lengthSqr() > 1.0E-6) {
            push = push.normalize();
            // Knockback is given the negated direction because knockback pushes away from the
            // given vector.
            e.knockback(boulder ? KNOCKBACK_MAX : KNOCKBACK, -push.x, -push.z);
        }
        if (boulder && e.isAlive() && !ArtsTargets.boss(e)) {
            ArtsStatus.apply(e, ArtsStatus.Kind.STUN, SPELL, owner.getUUID(), DAZE_TICKS, 1.0);
            ArtsVisuals.make(level, STYLE).part(DAZE).owner(owner).target(e).power(shot.mastery, shot.tier)
                    .at(e.position()).duration(SHRAPNEL_SHOWN).seed(level.random.nextInt()).send();
        }

        impact(level, shot, at, IMPACT, boulder ? 1.0 : 0.6, IMPACT_SHOWN);
        ArtsTargets.sound(level, at, SoundEvents.STONE_BREAK, 1.0F, boulder ? 0.55F : 0.8F);
        ArtsTargets.sound(level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 0.7F);
    }

    /** The stone ends on the ground, in a shield, spent, or out of time. From tier 1 a ground or spent finish bursts. */
    private static void landed(@Nullable ServerPlayer owner, ArtsShots.Shot shot, Vec3 at,
                               ArtsShots.Ending ending, float damage) {
        ServerLevel level = shot.level;

        if (ending == ArtsShots.Ending.SHIELD) {
            impact(level, shot, at, IMPACT, shot.tier >= 2 ? 1.0 : 0.6, IMPACT_SHOWN);
            ArtsTargets.sound(level, at, SoundEvents.STONE_HIT, 1.0F, 0.7F);
            return;
        }
        if (ending != ArtsShots.Ending.TERRAIN && ending != ArtsShots.Ending.SPENT
                && ending != ArtsShots.Ending.EXPIRED) {
            return;
        }

        // Shrapnel: hit nearby enemies the stone did not already strike for a share of its damage.
        if (shot.tier >= 1 && owner != null && ending != ArtsShots.Ending.EXPIRED) {
            float share = damage * SHRAPNEL_SHARE;
            for (LivingEntity e : ArtsTargets.enemies(owner, at, SHRAPNEL_RADIUS, 16)) {
                // Creatures the stone already hit take no shrapnel on top.
                if (shot.hit.contains(e.getUUID())) continue;
                if (!ArtsTargets.hit(owner, SPELL, e, at, share, ArtsDamage.FORCE)) continue;
                // Pushes each shrapnel victim away from the landing point.
                e.knockback(0.35, at.x - e.getX(), at.z - e.getZ());
            }
            impact(level, shot, at, SHRAPNEL, SHRAPNEL_RADIUS, SHRAPNEL_SHOWN);
            ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 1.6F);
            ArtsTargets.sound(level, at, SoundEvents.STONE_BREAK, 1.0F, 0.6F);
            return;
        }
        if (ending == ArtsShots.Ending.TERRAIN) {
            impact(level, shot, at, IMPACT, shot.tier >= 2 ? 1.0 : 0.6, IMPACT_SHOWN);
            ArtsTargets.sound(level, at, SoundEvents.STONE_HIT, 1.0F, 0.7F);
        }
    }

    private static void impact(ServerLevel level, ArtsShots.Shot shot, Vec3 at, int part, double radius, int lifetime) {
        ArtsVisuals.make(level, STYLE).part(part).owner(shot.owner).power(shot.mastery, shot.tier).at(at)
                .vector(shot.vel).radius(radius).duration(lifetime).seed(level.random.nextInt()).send();
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        return Map.of("stones", ArtsShots.of(p.getUUID(), SPELL).size());
    }
}
