package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Thornwood Serpent — a serpent that slithers over the ground toward the aimed enemy, or toward an aimed
 * shield wall. On a bite it coils around the prey, rooting and poisoning it for four seconds while
 * dealing nature damage. From tier 1 up to two nearby enemies are hunted by further serpents; from
 * tier 2 the coil ends in a thornwood blast.
 */
public final class ThornwoodSerpent {

    /** Spell id. */
    public static final String SPELL = "arcana:thornwood_serpent";
    /** Style id. */
    public static final int STYLE = 107;
    /** Shot part — the serpent slithering across the ground. */
    public static final int HEAD = 0;
    /** Effect part — the binding coil over a bitten prey. */
    public static final int COIL = 1;
    /** Effect part — the thornwood burst. */
    public static final int BURST = 2;
    /** Ticks the bound prey is rooted and poisoned. */
    public static final int BIND = 80;
    /** Fade-out ticks. */
    public static final int WITHER = 24;
    /** Slither speed along the ground, blocks/tick. */
    public static final double SPEED = 0.95;
    /** Height the serpent rides above the ground. */
    public static final double LINE = 0.8;
    /** Max aim range. */
    static final double RANGE = 28.0;
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, RANGE,
            ThornwoodSerpent::check, ThornwoodSerpent::release);

    /** Cast data key for the targeted shield. */
    static final String WALL = "wall";

    private ThornwoodSerpent() {
    }

    /** Bite damage scaled by mastery and tier. */
    public static float damage(int mastery, int tier) {
        // Example: mastery 10, tier 2 gives 3.0 * 1.4 * 1.4 = 5.88 per bite or chew.
        return (float) (3.0 * (1.0 + 0.04 * mastery) * (1.0 + 0.2 * tier));
    }

    /** Cast-start check — picks whichever is struck squarely: a living prey or a reef shield. */
    static void check(ServerPlayer p, ArtsCast cast) {
        LivingEntity aimed = ArtsTargets.aimed(p, RANGE);
        // A prey that is no enemy or is out of sight is dropped here, so the shield aim below can
        // still win.
        if (aimed != null && (!ArtsTargets.enemy(p, aimed) || !p.hasLineOfSight(aimed))) aimed = null;
        ShieldTargets.Target wall = ShieldTargets.aimed(p, RANGE);
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        // A shield standing before the prey is targeted instead of the prey.
        ShieldTargets.Target shelter = aimed == null ? null
                : ShieldTargets.between(p, eye, aimed.getBoundingBox().getCenter());
        if (shelter != null) {
            aimed = null;
            wall = shelter;
        }
        // The prey wins only if its near edge (centre distance minus half its width) is closer to
        // the eye than the shield's hit point; on a tie the shield is taken.
        boolean liveTarget = aimed != null && (wall == null
                || aimed.getBoundingBox().getCenter().distanceTo(eye) - aimed.getBbWidth() * 0.5
                < wall.point().distanceTo(eye));
        if (liveTarget) {
            cast.target = aimed.getUUID();
        } else if (wall != null) {
            cast.data.put(WALL, wall);
        } else {
            // Reached only when neither a prey nor a shield was found, so the cast never starts
            // without a mark.
            throw Refusal.of("arcana.arts.refusal.aim_enemy", (int) RANGE);
        }
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        // A shield stored at check makes this a wall cast; otherwise the prey id in cast.target is
        // used.
        ShieldTargets.Target wall = cast.data.get(WALL) instanceof ShieldTargets.Target w ? w : null;
        LivingEntity first = null;
        if (wall == null) {
            first = cast.target(p);
            // Allows 4 blocks more than the aim range, so prey that stepped back between check and
            // release is still taken.
            double reach = RANGE + 4;
            if (first == null || !ArtsTargets.enemy(p, first) || first.distanceToSqr(p) > reach * reach
                    || !p.hasLineOfSight(first)) {
                throw Refusal.of("arcana.arts.refusal.target_out_of_reach");
            }
        } else if (!ShieldTargets.standing(p.serverLevel(), wall)) {
            // The shield fell before the release.
            throw Refusal.of("arcana.thornwood_serpent.refusal.ward_fallen");
        }
        // Extra prey is searched around the first prey, or around the shield's hit point on a wall
        // cast.
        net.minecraft.world.phys.Vec3 near = first != null ? first.position() : wall.point();
        ArrayList<LivingEntity> prey = new ArrayList<>();
        if (first != null) prey.add(first);
        if (cast.tier >= 1) {
            LivingEntity skip = first;
            ArrayList<LivingEntity> more = new ArrayList<>(ArtsTargets.enemies(p, near, 10, 16));
            // The first prey is removed so that it never gets two serpents.
            more.removeIf(e -> e == skip);
            more.sort(Comparator.comparingDouble(e -> e.distanceToSqr(near)));
            // At most the two nearest extra enemies are added, so the prey list holds up to three.
            prey.addAll(more.subList(0, Math.min(2, more.size())));
        }
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so the body yaw gives the
        // forward direction.
        flat = flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, p.getYRot()) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x); // right of the aim

        // The wall serpent takes slot 0, so on a wall cast the prey start at slot 1 and only two
        // can follow.
        int preyStart = wall != null ? 1 : 0;
        if (wall != null) serpent(p, cast, null, wall, p.position().add(flat.scale(2.0)));
        // Slots are capped at three: the centre slot plus left (-1.6) and right (+1.6) of the aim.
        for (int k = 0; k < prey.size() && preyStart + k < 3; k++) {
            int i = preyStart + k;
            LivingEntity target = prey.get(k);
            Vec3 at = p.position().add(flat.scale(2.0))
                    .add(side.scale(i == 0 ? 0.0 : (i == 1 ? -1.6 : 1.6)));
            if (i == 0) serpent(p, cast, target, null, at);
            else {
                Vec3 from = at;
                // Later serpents set off 5 ticks apart per slot, so slot 1 waits 5 ticks and slot
                // 2 waits 10; a prey that dies meanwhile gets none.
                ArtsTasks.later(p, SPELL, 5 * i, (t, c, age) -> {
                    if (target.isAlive()) serpent(c, cast, target, null, from);
                    return false;
                });
            }
        }
    }

    /** Launches one serpent from {@code at}, homing on the prey or on the wall. */
    static void serpent(ServerPlayer p, ArtsCast cast, @Nullable LivingEntity target,
            @Nullable ShieldTargets.Target wall, Vec3 at) {
        ServerLevel level = p.serverLevel();
        double top = FaultLine.surface(level, at.add(0, 0.1, 0), 3);
        // With no ground found nearby (NaN), the serpent starts at the launch height instead.
        Vec3 start = new Vec3(at.x, (Double.isNaN(top) ? at.y : top) + LINE, at.z);
        Vec3 toward = (target != null ? target.position() : wall.point()).subtract(start);
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        // A mark straight above or below the start has no horizontal direction, so +X is used.
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
        ArtsShots.Shot shot = ArtsShots.shot(p, SPELL, STYLE, HEAD, start, flat.scale(SPEED))
                // Homes on its mark; slither keeps it on the ground.
                .homing(target, 0.28).homingWall(wall, 0.28).radius(0.7).life(70).pierce(1)
                .power(cast.mastery, cast.tier).threat(damage(cast.mastery, cast.tier) * 4.0f)
                .fade(WITHER)
                .onStep(ThornwoodSerpent::slither)
                .onHit(ThornwoodSerpent::coil)
                .onEnd((owner, s, end, ending) -> {
                    // Only a serpent stopped by a shield bursts here; bites are handled in coil.
                    if (ending != ArtsShots.Ending.SHIELD) return;
                    ArtsVisuals.make(s.level, STYLE).part(BURST).owner(s.owner).power(s.mastery, s.tier)
                            .at(end).vector(s.vel).radius(1.4).duration(WITHER + 6)
                            .seed(s.id.hashCode() + 1).send();
                    ArtsTargets.sound(s.level, end, SoundEvents.WOOD_BREAK, 2.0F, 0.5F);
                    ArtsTargets.sound(s.level, end, SoundEvents.AZALEA_LEAVES_BREAK, 1.5F, 0.6F);
                })
                .launch();
        ArtsVisuals.make(level, STYLE).part(BURST).owner(p).power(cast.mastery, cast.tier)
                .at(start.subtract(0, LINE, 0)).vector(flat).radius(1.0).duration(30)
                .seed(shot.id.hashCode()).send();
        ArtsTargets.sound(level, start, SoundEvents.ROOTED_DIRT_BREAK, 2.0F, 0.5F);
        ArtsTargets.sound(level, start, SoundEvents.WOOD_BREAK, 1.5F, 0.6F);
    }

    /** Each tick: keep the serpent riding just above the ground. */
    static void slither(ServerPlayer owner, ArtsShots.Shot shot) {
        Vec3 flat = new Vec3(shot.vel.x, 0, shot.vel.z);
        // A serpent with no horizontal speed is left as is, since normalize would have nothing to
        // scale.
        if (flat.lengthSqr() < 1.0E-6) return;
        flat = flat.normalize().scale(SPEED);
        Vec3 next = shot.pos.add(flat);
        double top = FaultLine.surface(owner.serverLevel(), next.subtract(0, LINE - 0.1, 0), 2);
        // Vertical speed brings the serpent back to LINE above the ground ahead; with no ground
        // found, it keeps its height.
        double dy = Double.isNaN(top) ? 0.0 : (top + LINE) - shot.pos.y;
        // A climb or drop is capped at 2 blocks per tick.
        Vec3 course = new Vec3(flat.x, Math.clamp(dy, -2.0, 2.0), flat.z);
        // Velocity is only replaced when it really changed, so changed() is not signalled every
        // tick.
        if (course.distanceToSqr(shot.vel) > 1.0E-4) {
            shot.vel = course;
            shot.changed();
        }
        if (shot.age % 6 == 0) {
            ArtsTargets.sound(owner.serverLevel(), shot.pos, SoundEvents.ROOTED_DIRT_STEP, 0.9F, 0.6F);
        }
    }

    /** Bite: wind into a binding coil over the prey — roots and poison now, chewing damage over time. */
    static void coil(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity target, Vec3 at) {
        ServerLevel level = owner.serverLevel();
        boolean boss = ArtsTargets.boss(target);
        // Bosses are never rooted or held in place, but they are still poisoned and chewed.
        if (!boss) ArtsStatus.apply(target, ArtsStatus.Kind.ROOT, SPELL, owner.getUUID(), BIND, 0);
        target.addEffect(new MobEffectInstance(MobEffects.POISON, BIND, 1), owner);

        ArtsVisuals.Effect visual = ArtsVisuals.make(level, STYLE).part(COIL).owner(owner)
                .target(target).power(shot.mastery, shot.tier).at(target.position())
                .radius(target.getBbWidth() / 2.0F + 0.45).duration(BIND + 2)
                .seed(shot.id.hashCode()).live();
        ArtsTargets.sound(level, at, SoundEvents.WOOD_BREAK, 2.0F, 0.5F);
        ArtsTargets.sound(level, at, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 1.5F, 0.6F);

        int mastery = shot.mastery;
        int tier = shot.tier;
        ArtsTasks.start(owner, SPELL, BIND + 1, (t, c, age) -> {
            if (!target.isAlive()) return false;
            // Damage lands once every 20 ticks, so BIND = 80 gives a few hits over the coil.
            if (age % 20 == 0) {
                if (ArtsTargets.hit(c, SPELL, target, target.position().add(0, target.getBbHeight() / 2.0F, 0),
                        damage(mastery, tier), ArtsDamage.NATURE) && !boss) {
                    // Horizontal motion is cleared and only downward motion is kept, so the prey
                    // cannot be knocked out of the coil.
                    target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
                    target.hurtMarked = true;
                }
            }
            if (age % 10 == 5) {
                ArtsTargets.sound(level, target.position(), SoundEvents.WOOD_STEP, 1.0F, 0.5F);
            }
            // Runs for BIND ticks, ending early if the prey dies.
            return age < BIND;
        }, (t, c, reason) -> {
            if (!boss) ArtsStatus.remove(target, ArtsStatus.Kind.ROOT, SPELL);
            ArtsVisuals.finish(visual.id(), WITHER);
            ArtsTargets.sound(level, target.position(), SoundEvents.AZALEA_LEAVES_BREAK, 2.0F, 0.6F);
            // The tier 2 blast is skipped when the caster is gone, because it needs a caster to
            // act for.
            if (tier >= 2 && c != null && reason != ArtsTasks.Reason.CASTER_GONE) {
                Vec3 center = target.position().add(0, target.getBbHeight() / 2.0F, 0);
                // Example: mastery 10 gives 8.0 * 1.4 = 11.2 blast power over a radius of 2.6.
                ArtsBlast.blast(c, center, 8.0F * (1.0F + 0.04F * mastery), 2.6F, tier, SPELL);
                ArtsVisuals.make(level, STYLE).part(BURST).owner(c).power(mastery, tier).at(center)
                        .radius(2.6).duration(40).seed(visual.seed() + 1).send();
            }
        });
    }
}
