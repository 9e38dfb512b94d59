/*
 * Fires stone slugs along the caster's look direction and decides what each slug does on a wall,
 * on a hit and at its end. release fires one slug, or three at tier 2, and fire builds each shot
 * and plays the launch effects. Each shot carries a "drill" budget of block depth, and bore spends
 * it across repeated wall contacts. strike damages and pushes each target, then calls burst (a
 * damaging blast) or shatter (effects only).
 */
package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Stone Cannon.
 *
 * Fires a fast stone slug along the look direction. It knocks back what it
 * hits and bursts when its pierce is spent or when it strikes terrain.
 *
 *  Tier 1:  the slug pierces up to three targets.
 *  Tier 2:  three slugs are fired, a few ticks apart.
 *
 * The slug can bore through a limited depth of solid blocks; the holes are
 * carved by ArtsBlast.carve.
 */
public final class StoneCannon {

    public static final String SPELL = "arcana:stone_cannon";
    public static final int STYLE = 102;

    public static final int SLUG   = 0;
    public static final int LAUNCH = 1;
    public static final int IMPACT = 2;

    /**
     * Scales the unit look vector, so every slug's launch velocity has length 2.6.
     */
    static final double SPEED = 2.6;

    private StoneCannon() {}

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, StoneCannon::release);

    /**
     * Mastery 10 at tier 1 gives 20 * 1.4 * 1.2 = 33.6.
     */
    public static float damage(int mastery, int tier) {
        return (float) (20 * (1.0 + 0.04 * mastery) * (1.0 + 0.20 * tier));
    }

    // depth of solid blocks the slug may bore through
    static double drill(int tier) { return 8 + 4 * tier; }

    static void release(final ServerPlayer p, final ArtsCast cast) {
        // The first slug fires at once; at tier 2 the others follow 5 and 10 ticks later.
        final int shots = cast.tier >= 2 ? 3 : 1;
        fire(p, cast, 0);
        for (int i = 1; i < shots; i++) {
            final int n = i;
            // n is kept only to raise the launch sound's pitch for each later slug.
            ArtsTasks.later(p, SPELL, 5 * i, (t, c, age) -> { fire(c, cast, n); return false; });
        }
    }

    static void fire(final ServerPlayer p, final ArtsCast cast, final int n) {
        Vec3 look = p.getLookAngle();
        // Looking straight up or down makes this cross product zero, so it falls back to +x rather
        // than normalizing a zero vector.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // The slug starts 0.9 ahead of the eyes, 0.28 to one side and 0.2 lower.
        final Vec3 from = p.getEyePosition().add(look.scale(0.9)).add(right.scale(0.28)).add(0, -0.2, 0);
        final float d = damage(cast.mastery, cast.tier);
        ArtsShots.Shot shot = ArtsShots.shot(p, SPELL, STYLE, SLUG, from, look.scale(SPEED))
                .radius(0.30)
                .life(30)
                .power(cast.mastery, cast.tier)
                .threat(d)
                .pierce(cast.tier >= 1 ? 3 : 1)
                .fade(3)
                .put("drill", drill(cast.tier))
                .onWall(StoneCannon::bore)
                .onHit(StoneCannon::strike)
                .onEnd((o, s, at, reason) -> {
                    // Without an owner, no effect is played for the slug's end.
                    if (o == null) return;
                    // Striking terrain gives the larger 2.4 burst and running out of life only
                    // shatters. Every other ending plays nothing here.
                    if (reason == ArtsShots.Ending.TERRAIN) burst(o, s, at, 2.4f);
                    else if (reason == ArtsShots.Ending.EXPIRED) shatter(o, s, at, 0.7f);
                })
                .launch();

        ArtsVisuals.make(p.serverLevel(), STYLE).part(LAUNCH).owner(p).power(cast.mastery, cast.tier)
                .at(from).vector(look).radius(1.0).duration(20).seed(shot.id.hashCode()).send();
        final ServerLevel launchLevel = p.serverLevel();
        // Pitches run 0.55, 0.60 and 0.65 for the three tier 2 slugs.
        ArtsTargets.sound(launchLevel, from, SoundEvents.FIREWORK_ROCKET_BLAST, 1.6f, 0.55f + 0.05f * n);
        ArtsTargets.sound(launchLevel, from, SoundEvents.ANVIL_LAND, 0.5f, 1.7f);
        ArtsTargets.sound(launchLevel, from, SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.6f);
    }

    /** Carrying the drill: eat up to {@code drill} blocks of SOLID stone along the flight; no budget = stop. */
    static boolean bore(final ServerPlayer owner, final ArtsShots.Shot s, final Vec3 a, final Vec3 b) {
        // A missing or non-Double value counts as no budget, so the slug cannot bore.
        double left = s.get("drill") instanceof Double dd ? dd : 0.0;
        final Vec3 delta = b.subtract(a);
        final double d = delta.length();
        if (left <= 0 || d < 1e-6) return false;
        final ServerLevel level = owner.serverLevel();
        final Vec3 dir = delta.scale(1.0 / d);
        double eaten = 0.0, reach = d;
        // Samples every 0.25 along the segment from an offset of 0.01. For d = 1 that gives
        // samples at 0.01, 0.26, 0.51 and 0.76.
        for (int i = 0; i * 0.25 + 0.01 < d; i++) {
            final double t = i * 0.25 + 0.01;
            final BlockPos c = BlockPos.containing(a.add(dir.scale(t)));
            // An empty collision shape marks open space, so boring ends at the first open sample.
            if (level.getBlockState(c).getCollisionShape(level, c).isEmpty()) {
                // first sample already open: nothing to bore
                if (i == 0) return false;
                reach = t;
                break;
            }
            // Each solid sample costs 0.25 of budget. With 0.5 left, two samples are eaten and the
            // third stops the bore.
            if (eaten >= left) { reach = t; break; }
            eaten += 0.25;
        }
        // Starts 0.05 behind a so the block at the entry point falls inside the carve.
        final int broke = ArtsBlast.carve(owner, a.subtract(dir.scale(0.05)), a.add(dir.scale(reach)),
                0.7f, s.tier);
        // The remaining budget is stored back on the shot, so later wall contacts keep spending
        // the same amount.
        s.put("drill", left - eaten);
        return broke > 0;
    }

    static void strike(final ServerPlayer owner, final ArtsShots.Shot s, final LivingEntity e, final Vec3 hit) {
        final float d = damage(s.mastery, s.tier);
        // Knockback is applied only when the hit registers, using the horizontal slug velocity
        // scaled to 1.6 plus a fixed 0.35 lift.
        if (ArtsTargets.hit(owner, SPELL, e, s.pos, d, ArtsDamage.FORCE)) {
            final Vec3 push = s.vel.normalize().scale(1.6);
            e.push(push.x, 0.35, push.z);
            e.hurtMarked = true;
        }
        // burst on the last pierce, otherwise just shatter
        if (s.pierce <= 1) burst(owner, s, hit, 1.4f);
        else shatter(owner, s, hit, 0.9f);
    }

    static void burst(final ServerPlayer owner, final ArtsShots.Shot s, final Vec3 at, final float r) {
        // the explosion that ends the slug
        ArtsBlast.blast(owner, at, 5.0f * (1.0f + 0.2f * s.tier), r, s.tier, SPELL);
        final ServerLevel level = owner.serverLevel();
        // Adding the hit count to the seed varies the impact visual between impacts of the same
        // slug.
        ArtsVisuals.make(level, STYLE).part(IMPACT).owner(owner).power(s.mastery, s.tier)
                .at(at).vector(s.vel).radius(r).duration(40).seed(s.id.hashCode() + s.hit.size()).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 1.35f);
        ArtsTargets.sound(level, at, SoundEvents.DEEPSLATE_BREAK, 1.6f, 0.7f);
    }

    /** Visual and sound only; no blast. */
    static void shatter(final ServerPlayer owner, final ArtsShots.Shot s, final Vec3 at, final float r) {
        final ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(IMPACT).owner(owner).power(s.mastery, s.tier)
                .at(at).vector(s.vel).radius(r).duration(30).seed(s.id.hashCode() + s.hit.size()).send();
        ArtsTargets.sound(level, at, SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.9f);
    }
}
