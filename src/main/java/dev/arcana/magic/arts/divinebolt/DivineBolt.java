package dev.arcana.magic.arts.divinebolt;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.quick.QuickAim;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Divine Bolt — a channelled lightning bolt thrown from the caster's hand, dealing
 * storm damage.
 *
 * <p>From tier 1 a bolt that hits forks into nearby enemies for a share of its damage.
 * At tier 2 the bolt passes through up to two bodies and forks to more enemies.</p>
 *
 * <p>The cast gathers the charge at the hand for a short channel, then looses the
 * bolt; it strikes on hitting a body, terrain, a shield or a block.</p>
 */
public final class DivineBolt {

    public static final String SPELL = "arcana:divine_bolt";
    public static final int STYLE = 1511;

    /**
     * Part ids for the look; the client switch in the look class matches 0 to 3 by number, so
     * renumbering one side alone draws the wrong part. CHANNEL is the channel length in task
     * steps.
     */
    public static final int CHANNELING = 0, SPEAR = 1, STRIKE = 2, FORK = 3, CHANNEL = 6;

    public static final double RANGE = 96.0;
    public static final double SPEED = 3.5;
    public static final double RADIUS = 0.3;
    public static final float BASE = 7f;
    public static final float FULL = 10f;
    public static final int FORKS = 2;
    public static final int FORKS_MAX = 3;
    public static final double FORK_RADIUS = 5.0;
    /**
     * Each fork deals this fraction of the bolt's damage: at BASE 7 a fork deals 2.8, at FULL 10
     * it deals 4.
     */
    public static final double FORK_SHARE = 0.4;
    public static final double FORK_WIDTH = 0.25;
    public static final int STRUCK = 14;

    public static final Art ART = Art.active(
            SPELL, STYLE, Art.Target.NONE, RANGE, DivineBolt::release);

    private DivineBolt() {}

    /** The point the bolt is worked in — a hand near the eye, off to the striking side. */
    public static Vec3 hand(LivingEntity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product near zero, so a fixed side axis
        // stands in rather than normalizing a zero vector.
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // The client look places the charge with the same offsets; change both together or the
        // gathering drifts from where the bolt leaves.
        return entity.getEyePosition().add(look.scale(0.7)).add(right.scale(0.4))
                .add(0, -0.35, 0);
    }

    /** The release: gather, then loose the bolt. */
    private static void release(ServerPlayer player, ArtsCast cast) {
        ServerLevel level = player.serverLevel();

        var look = ArtsVisuals.make(level, STYLE).part(CHANNELING)
                .owner(player).target(player).at(hand(player))
                .power(cast.mastery, cast.tier)
                .duration(16).seed(cast.seed()).live();

        ArtsTargets.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, 0.6f, 1.9f);

        ArtsTasks.start(player, SPELL, CHANNEL,
                (task, p, e) -> {
                    // Plays the thunder cue once, on step 2 of the channel.
                    if (e == 2) {
                        ArtsTargets.sound(p.serverLevel(), p.position(),
                                SoundEvents.TRIDENT_THUNDER.value(), 0.25f, 1.9f);
                    }
                    return true;
                },
                (task, p, reason) -> {
                    // The bolt is loosed only when the caster is still present and alive;
                    // otherwise the gathering visual is closed without a launch.
                    if (p != null && reason != ArtsTasks.Reason.CASTER_GONE && p.isAlive()) {
                        // The second argument differs between the two branches, which ends the
                        // gathering look differently on a release and on a cancel.
                        ArtsVisuals.finish(look.id(), 2);
                        launch(p, cast);
                    } else {
                        ArtsVisuals.finish(look.id(), CHANNEL);
                    }
                });
    }

    /** Loose the bolt from the hand: fast and nearly straight. */
    private static void launch(ServerPlayer player, ArtsCast cast) {
        ServerLevel level = player.serverLevel();
        Vec3 from = hand(player);
        // aim from the hand toward the aimed point, falling back to the look direction
        Vec3 aim = QuickAim.point(player, RANGE);
        // With no aimed point, or with the aimed point sitting on the hand, the raw look direction
        // is used so the velocity is never zero length.
        Vec3 dir = aim == null ? player.getLookAngle() : aim.subtract(from);
        dir = dir.lengthSqr() < 1e-6 ? player.getLookAngle() : dir.normalize();

        float damage = (float) cast.scale(BASE, FULL);
        ArtsShots.shot(player, SPELL, STYLE, SPEAR, from, dir.scale(SPEED))
                .radius(RADIUS)
                .life((int) Math.ceil(RANGE / SPEED) + 1)
                .pierce(cast.tier >= 2 ? 2 : 1)
                .threat(damage)
                .power(cast.mastery, cast.tier)
                .fade(4)
                .onHit((owner, shot, target, at) -> {
                    // Forks and the strike visual only follow a hit that ArtsTargets accepted; a
                    // rejected hit leaves no trace.
                    if (!ArtsTargets.hit(owner, SPELL, target, at, damage, ArtsDamage.STORM)) return;
                    strike(owner, shot, at);
                    // Forks use the bolt's full damage as their base, not any reduced amount.
                    if (shot.tier >= 1) fork(owner, shot, target, damage);
                })
                .onEnd((owner, shot, at, ending) -> {
                    // Other endings, such as running out of life, fade with no strike burst.
                    if (ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SHIELD
                            || ending == ArtsShots.Ending.BLOCKED) strike(owner, shot, at);
                })
                .launch();

        ArtsTargets.sound(level, from, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35f, 1.8f);
        ArtsTargets.sound(level, from, SoundEvents.TRIDENT_THROW.value(), 1f, 1.3f);
    }

    /** The bolt breaking where it struck. */
    private static void strike(ServerPlayer owner, ArtsShots.Shot shot, Vec3 at) {
        ServerLevel level = shot.level;
        ArtsVisuals.make(level, STYLE).part(STRIKE).owner(shot.owner)
                .power(shot.mastery, shot.tier).at(at).vector(shot.vel)
                .duration(14).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.5f);
    }

    /** The fork: smaller bolts leaping from the struck body to nearby enemies. */
    private static void fork(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity from, float damage) {
        ServerLevel level = owner.serverLevel();
        Vec3 origin = from.getBoundingBox().getCenter();
        int limit = shot.tier >= 2 ? FORKS_MAX : FORKS;
        int made = 0;
        // Rounded to float once, so every fork deals the same amount.
        float share = (float) (damage * FORK_SHARE);

        for (LivingEntity e : ArtsTargets.enemies(owner, origin, FORK_RADIUS, 16)) {
            // Stops after the tier limit: two forks below tier 2, three at tier 2.
            if (made >= limit) break;
            if (e == from || !e.isAlive()) continue;
            Vec3 to = e.getBoundingBox().getCenter();
            // Skips enemies with no line of sight from the struck body's centre, and ones sitting
            // on the centre, since normalizing a zero offset below would fail.
            if (!QuickAim.visible(level, origin, to) || to.distanceToSqr(origin) < 1e-4) continue;
            made++;

            // Runs the ray 0.6 past the enemy's centre so it passes fully through the body.
            Vec3 end = to.add(to.subtract(origin).normalize().scale(0.6));
            // One seed per fork so every segment of that ray draws the same jagged shape.
            int seed = level.random.nextInt();
            SpellRays.fire(owner, origin, end, FORK_WIDTH, share,
                    body -> body != from,
                    segment -> ArtsVisuals.make(segment.owner().serverLevel(), STYLE).part(FORK)
                            .owner(segment.owner()).power(shot.mastery, shot.tier)
                            .at(segment.from()).points(List.of(segment.to()))
                            .duration(10).seed(seed).send(),
                    impact -> {
                        LivingEntity target = impact.contact().target();
                        if (target != null) ArtsTargets.hit(impact.owner(), SPELL,
                                target, impact.contact().at(), share, ArtsDamage.STORM);
                    },
                    AuraAttack.beam(SPELL));
        }
        if (made > 0) {
            ArtsTargets.sound(level, origin, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.9f);
        }
    }
}
