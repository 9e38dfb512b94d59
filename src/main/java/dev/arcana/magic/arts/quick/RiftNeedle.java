/*
 * Fires one homing void needle at a creature and scales its hit damage by how far it has travelled
 * from its launch point. release chooses the target, with candidates scored by their negated
 * squared distance, and launches the shot through ArtsShots. It captures the launch point and the
 * per-cast near and far damage in the callbacks. A creature hit goes to pierce, which draws the
 * impact and, by tier, adds the anchor and then the rift. The rift runs as an ArtsTasks task that
 * pulls every tick and deals its damage in the end callback.
 */
package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rift: Needle — a void needle homing on one creature, hitting harder the
 * farther it flew. At tier 1 it anchors its mark: no teleporting and slowed
 * for four seconds. At tier 2 a void rift opens at the mark, pulling nearby
 * enemies toward it for a second and then hurting them.
 */
public final class RiftNeedle {

    public static final String SPELL = "arcana:rift_needle";
    public static final int STYLE = 806;
    static final String FEATURE = "Arcana Arts: Rift Needle";

    /**
     * Part indices that tell ArtsShots and ArtsVisuals which piece of this style to draw: the
     * needle, the impact, the anchor mark and the rift well.
     */
    public static final int NEEDLE = 0;
    public static final int STRIKE = 1;
    public static final int ANCHOR = 2;
    public static final int RIFT = 3;

    public static final double RANGE = 96.0;
    public static final double HALF_ANGLE = 45.0;
    public static final double HOP = 8.0;
    static final double TURN = 0.5;

    /**
     * Each pair gives the two ends that cast.scale uses to pick the near and far damage for one
     * cast; FAR is the flight distance at which the far value is reached.
     */
    static final float NEAR_BASE = 5.0F;
    static final float NEAR_FULL = 7.0F;
    static final float FAR_BASE = 14.0F;
    static final float FAR_FULL = 20.0F;
    static final double FAR = 64.0;

    /** Four seconds NO TELEPORT at tier 1. */
    public static final int ANCHOR_TICKS = 80;
    /** One second of well at tier 2. */
    public static final int RIFT_TICKS = 20;
    public static final double RIFT_RADIUS = 3.0;
    static final float RIFT_DAMAGE = 6.0F;
    public static final int STRIKE_SHOWN = 14;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, RANGE, RiftNeedle::release);

    private RiftNeedle() {
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // Both values are fixed once per cast and then captured by the shot's callbacks, so later
        // mastery changes do not affect a needle already in flight.
        float near = (float) cast.scale(NEAR_BASE, NEAR_FULL);
        float far = (float) cast.scale(FAR_BASE, FAR_FULL);
        QuickAim.Aim chosen = QuickAim.choose(p, RANGE, RANGE, HALF_ANGLE,
                e -> -e.distanceToSqr(p));
        LivingEntity target = chosen.creature();
        Vec3 eye = p.getEyePosition();
        Vec3 aim = chosen.point() != null ? chosen.point() : QuickAim.point(p, RANGE);
        Vec3 dir = aim.subtract(eye);
        // A near-zero vector cannot be normalized, so an aim point at the eye falls back to the
        // look direction.
        dir = dir.lengthSqr() < 1.0E-6 ? p.getLookAngle() : dir.normalize();
        // The same point is the origin of every distance used for damage, both for wall and
        // creature hits.
        Vec3 from = eye.add(dir.scale(0.6));

        // Life is ceil(96 / 8) + 2 = 14 steps, enough to cover the full range at HOP per step with
        // two to spare.
        ArtsShots.shot(p, SPELL, STYLE, NEEDLE, from, dir.scale(HOP))
                .radius(0.15).life((int) Math.ceil(RANGE / HOP) + 2)
                .homing(target, TURN).homingWall(chosen.wall(), TURN).threat(far)
                .power(cast.mastery, cast.tier)
                .fade(4)
                .wallDamage(shot -> damage(shot.pos.distanceTo(from), near, far))
                .onHit((owner, shot, struck, at) -> pierce(owner, shot, struck, at, from, near, far))
                .onEnd((owner, shot, at, ending) -> {
                    // Only terrain and shield endings draw the impact here; a creature hit draws
                    // it in pierce instead.
                    if (ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SHIELD) {
                        strike(shot, at);
                    }
                })
                .launch();
        ArtsTargets.sound(p, eye, SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.9F);
    }

    /**
     * Linear interpolation clamped at FAR. For example, with near 5 and far 14, a 32-block flight
     * gives t = 0.5 and 9.5 damage, and any flight past 64 blocks stays at 14.
     */
    static float damage(double distance, float near, float far) {
        double t = Math.clamp(distance / FAR, 0.0, 1.0);
        return (float) (near + (far - near) * t);
    }

    private static void pierce(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity e,
            Vec3 at, Vec3 from, float near, float far) {
        ServerLevel level = owner.serverLevel();
        // When the hit is refused, none of the impact, anchor or rift happens.
        if (!ArtsTargets.hit(owner, SPELL, e, at, damage(at.distanceTo(from), near, far), ArtsDamage.VOID)) {
            return;
        }
        strike(shot, at);
        ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_BREAK, 1.0F, 1.5F);
        // A creature killed by the needle gets neither the anchor nor the rift.
        if (!e.isAlive()) {
            return;
        }
        // The tier checks add up, so a tier 2 needle also anchors its mark before opening the
        // rift.
        if (shot.tier >= 1) {
            ArtsStatus.apply(e, ArtsStatus.Kind.NO_TELEPORT, SPELL, owner.getUUID(), ANCHOR_TICKS, 1.0);
            // The anchor does not kill the mark: blink dies, the walk survives.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ANCHOR_TICKS, 0, false, true, true), owner);
            ArtsVisuals.make(level, STYLE).part(ANCHOR).owner(owner).target(e)
                    .power(shot.mastery, shot.tier).at(e.position())
                    .duration(ANCHOR_TICKS + 10).seed(level.random.nextInt()).send();
        }
        if (shot.tier >= 2) {
            rift(owner, shot, e);
        }
    }

    private static void strike(ArtsShots.Shot shot, Vec3 at) {
        ArtsVisuals.make(shot.level, STYLE).part(STRIKE).owner(shot.owner)
                .power(shot.mastery, shot.tier).at(at).vector(shot.vel)
                .duration(STRIKE_SHOWN).seed(shot.level.random.nextInt()).send();
    }

    /** The well: anything near the mark is dragged in, then damaged when it closes. */
    private static void rift(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity anchor) {
        ServerLevel level = owner.serverLevel();
        // The caught list is fixed when the rift opens: creatures that walk in later are neither
        // pulled nor hurt, and ArtsTargets.enemies is asked for at most 12 of them.
        ArrayList<LivingEntity> caught = new ArrayList<>();
        // The mark itself is spared; the well's mouth does not swallow its own eye.
        for (LivingEntity e : ArtsTargets.enemies(owner, anchor.position(), RIFT_RADIUS, 12)) {
            if (e != anchor) {
                caught.add(e);
            }
        }
        ArtsVisuals.make(level, STYLE).part(RIFT).owner(owner).target(anchor)
                .power(shot.mastery, shot.tier).at(anchor.position())
                .radius(RIFT_RADIUS).duration(RIFT_TICKS + 12).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, anchor.position(), SoundEvents.PORTAL_TRIGGER, 0.35F, 1.8F);
        // The tick callback runs for RIFT_TICKS; returning false stops the pull as soon as the
        // anchor dies.
        ArtsTasks.start(owner, SPELL, RIFT_TICKS, (task, caster, age) -> {
            if (!anchor.isAlive()) {
                return false;
            }
            Vec3 center = anchor.getBoundingBox().getCenter();
            for (LivingEntity other : caught) {
                if (!other.isAlive() || ArtsTargets.boss(other)) {
                    continue;
                }
                // The pull vector runs from the creature's mid-height to the anchor's box center.
                Vec3 pull = center.subtract(other.position().add(0, other.getBbHeight() * 0.5, 0));
                double d = pull.length();
                // Inside 0.9 blocks the creature's velocity is damped to 30% rather than pushed;
                // farther out the speed is d × 0.25, capped at 0.6, so 2 blocks gives 0.5. Setting
                // hurtMarked has the new velocity sent to clients.
                if (d < 0.9) {
                    other.setDeltaMovement(other.getDeltaMovement().scale(0.3));
                } else {
                    other.setDeltaMovement(pull.normalize().scale(Math.min(0.6, d * 0.25)));
                    other.hurtMarked = true;
                }
            }
            return true;
        }, (task, caster, reason) -> {
            // Without a caster, the closing damage and sound are skipped.
            if (caster == null) {
                return;
            }
            for (LivingEntity other : caught) {
                if (other.isAlive()) {
                    // The hit is placed at the anchor's last position even if the anchor has died.
                    ArtsTargets.hit(caster, SPELL, other, anchor.position(), RIFT_DAMAGE, ArtsDamage.VOID);
                }
            }
            ArtsTargets.sound(caster.serverLevel(), anchor.position(), SoundEvents.ENDER_EYE_DEATH, 1.0F, 0.8F);
        });
    }

    /**
     * Counts this player's live needles and running rift tasks under this spell.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        return Map.of(
            "needles", ArtsShots.of(p.getUUID(), SPELL).size(),
            "rifts", ArtsTasks.of(p.getUUID(), SPELL).size());
    }
}
