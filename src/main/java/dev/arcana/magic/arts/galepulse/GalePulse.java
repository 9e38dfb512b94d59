package dev.arcana.magic.arts.galepulse;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * A charged shove of air fired along the caster's look direction. Whatever it hits takes damage and is
 * carried along with it; the server decides the resulting motion.
 */
public final class GalePulse {
    private GalePulse() {}

    public static final int PULSE = 0;
    public static final int IMPACT = 1;

    public static final Art ART = Art.active(GalePulseBalance.SPELL, GalePulseBalance.STYLE, Art.Target.NONE, GalePulseBalance.RANGE,
            GalePulse::release);

    private static void release(ServerPlayer caster, ArtsCast cast) {
        Vec3 look = caster.getLookAngle().normalize();
        double speed = GalePulseBalance.speed(cast.mastery, cast.tier);
        // Lifetime in ticks, chosen so the shot covers RANGE blocks. At mastery 0 and tier 0 the
        // speed is 1.6, giving ceil(36 / 1.6) = 23 ticks.
        int life = (int) Math.ceil(GalePulseBalance.RANGE / speed);

        ArtsShots.shot(caster, cast.spell, GalePulseBalance.STYLE, PULSE, caster.getEyePosition(), look.scale(speed))
                .radius(GalePulseBalance.RADIUS).life(life).pierce(1)
                .power(cast.mastery, cast.tier)
                .threat(GalePulseBalance.damage(cast.mastery, cast.tier))
                // Stopped by protection shields.
                .protectionShields()
                .fade(GalePulseBalance.FADE)
                .onHit((owner, shot, target, at) -> {
                    // Knockback only follows a hit that ArtsTargets.hit reports as landed.
                    if (ArtsTargets.hit(owner, shot.spell, target, at, GalePulseBalance.damage(shot.mastery, shot.tier),
                            ArtsDamage.FORCE)) {
                        knock(target, shot.vel, shot.mastery, shot.tier);
                    }
                })
                // A pulse that ran its full range or struck terrain ends in a fading ring and a burst sound.
                .onEnd((owner, shot, at, ending) -> {
                    // Without an owner there is no one to attribute the ring and sound to.
                    if (owner == null) return;
                    // Any other ending, such as striking a target, shows no ring.
                    if (ending != ArtsShots.Ending.SPENT && ending != ArtsShots.Ending.TERRAIN) return;
                    ArtsVisuals.make(shot.level, GalePulseBalance.STYLE)
                            .owner(owner).part(IMPACT).phase(2).at(at).vector(shot.vel.normalize())
                            .power(shot.mastery, shot.tier).radius(1.0).duration(16).seed(shot.id.hashCode()).send();
                    ArtsTargets.sound(owner, at, SoundEvents.WIND_CHARGE_BURST.value(), 0.8F,
                            0.85F + shot.level.random.nextFloat() * 0.15F);
                })
                .launch();

        ArtsTargets.sound(caster, caster.getEyePosition(), SoundEvents.BREEZE_SHOOT, 1.2F,
                0.65F + caster.getRandom().nextFloat() * 0.1F);
    }

    /**
     * Carries the target along the shot's direction, scaled by its knockback resistance. Bosses take only a
     * fifth of the push.
     */
    private static void knock(LivingEntity target, Vec3 wind, int mastery, int tier) {
        // Gives the share of the push that gets through. A resistance of 1.0 leaves 0, and that
        // target is skipped below. Attribute values outside 0..1 are clamped first.
        double resistance = 1.0 - Math.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        if (ArtsTargets.boss(target)) resistance *= 0.2;
        // A near-zero velocity has no usable direction to normalize.
        if (resistance <= 0.0 || wind.lengthSqr() < 1.0e-8) return;

        // Push along the shot's travel direction with a little lift, keeping part of the current motion.
        Vec3 impulse = wind.normalize().scale(GalePulseBalance.push(mastery, tier))
                .add(0.0, GalePulseBalance.lift(tier), 0.0)
                .scale(resistance)
                .add(target.getDeltaMovement().scale(0.25));
        // Clamped so a shove never flings the body further than it can be followed.
        target.setDeltaMovement(Math.clamp(impulse.x, -3.8, 3.8), Math.clamp(impulse.y, -3.8, 3.8),
                Math.clamp(impulse.z, -3.8, 3.8));
        // Marks the new motion as changed so it is sent out rather than left only on the server.
        target.hasImpulse = true;
        target.hurtMarked = true;
        // Players keep authority over their own velocity and only correct against a grossly wrong packet, so
        // a server-side impulse changes nothing unless we tell them.
        if (target instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(target));
        }
    }
}
