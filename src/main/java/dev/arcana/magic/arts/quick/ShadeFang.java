package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Shade: Fang — a dagger of gathered dark snapping at the watched creature.
 *
 * <p>Hit a creature that cannot see you coming and you bite twice as hard and
 * Blind it for two seconds. At tier 1 such a bite also grants brief
 * Invisibility and leaves smoke where you stood. At tier 2 the creature is
 * RECORDED: for three seconds you may step behind it in one breath.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShadeFang {

    public static final String SPELL = "arcana:shade_fang";
    public static final int STYLE = 807;
    static final String FEATURE = "Arcana Arts: Shade Fang";

    public static final int FANG = 0;
    public static final int BITE = 1;
    public static final int SMOKE = 2;

    public static final double REACH = 40.0;
    public static final double RANGE = 40.0;
    public static final double HALF_ANGLE = 60.0;
    static final double SPEED = 2.4;
    static final double TURN = 0.30;

    static final float DAMAGE_BASE = 6.0F;
    static final float DAMAGE_FULL = 9.0F;
    /** Damage multiplier for an unaware bite. */
    static final float BACKSTAB = 2.0F;
    static final int BLIND_TICKS = 40;
    /** Facing away from the caster beyond this dot product counts as unaware. */
    static final double TURNED_AWAY = 0.25;

    /** Invisibility after an unaware bite at tier 1. */
    static final int CLOAK_TICKS = 40;

    /** How long the recorded step stays open. */
    static final int STEP_TICKS = 60;
    static final double STEP_REACH = 40.0;

    public static final int BITE_SHOWN = 16;
    public static final int SMOKE_SHOWN = 24;

    private record Mark(UUID target, ServerLevel level, long until) {
    }

    /** Recorded creatures, one per owner at a time. */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, REACH, ShadeFang::release);

    static {
        ArtsRecast.register(SPELL, ShadeFang::step);
    }

    private ShadeFang() {
    }

    /** True when the creature has not seen this caster coming. */
    static boolean unaware(LivingEntity e, Vec3 caster) {
        // A mob locked onto something farther than 2 blocks from the caster is treated as
        // distracted and therefore unaware.
        if (e instanceof Mob mob && (mob.getTarget() != null
                && mob.getTarget().position().distanceToSqr(caster) > 4.0)) {
            return true;
        }
        Vec3 away = e.position().subtract(caster);
        away = new Vec3(away.x, 0, away.z);
        Vec3 facing = e.getViewVector(1.0F);
        facing = new Vec3(facing.x, 0, facing.z);
        // With no horizontal offset or a creature looking straight up or down there is no facing
        // to judge, so it counts as aware.
        if (away.lengthSqr() < 1.0E-6 || facing.lengthSqr() < 1.0E-6) {
            return false;
        }
        // A positive dot means the creature faces away from the caster; above 0.25 is roughly more
        // than 75 degrees off.
        return away.normalize().dot(facing.normalize()) > TURNED_AWAY;
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
        Vec3 eye = p.getEyePosition();
        QuickAim.Aim chosen = QuickAim.choose(p, REACH, RANGE, HALF_ANGLE,
                e -> (unaware(e, p.position()) ? 0 : 10000) + e.distanceToSqr(p));
        LivingEntity target = chosen.creature();
        Vec3 aim = chosen.point() != null ? chosen.point() : QuickAim.point(p, REACH);
        Vec3 dir = aim.subtract(eye);
        dir = dir.lengthSqr() < 1.0E-6 ? p.getLookAngle() : dir.normalize();
        Vec3 from = eye.add(dir.scale(0.6)).add(0, -0.15, 0);

        ArtsShots.shot(p, SPELL, STYLE, FANG, from, dir.scale(SPEED))
                .radius(0.18).life((int) Math.ceil(25.0) + 4)
                .homing(target, TURN).homingWall(chosen.wall(), TURN)
                // Threat counts the backstab the bolt may be worth.
                .threat(damage * 2.0F)
                .wallDamage(shot -> damage)
                .power(cast.mastery, cast.tier)
                .fade(4)
                .onHit((owner, shot, struck, at) ->
                        bite(owner, shot, struck, at, damage))
                // A blocked fang still shows and sounds its bite.
                .onEnd((owner, shot, at, ending) -> {
                    if (ending != ArtsShots.Ending.SHIELD) {
                        return;
                    }
                    ArtsVisuals.make(shot.level, STYLE).part(BITE).owner(shot.owner)
                            .power(shot.mastery, shot.tier).at(at).vector(shot.vel).radius(0.5)
                            .duration(BITE_SHOWN).seed(shot.level.random.nextInt()).send();
                    ArtsTargets.sound(shot.level, at, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.7F, 0.5F);
                })
                .launch();
        ArtsTargets.sound(p, eye, SoundEvents.PHANTOM_FLAP, 0.25F, 0.7F);
    }

    private static void bite(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity e,
            Vec3 at, float damage) {
        ServerLevel level = owner.serverLevel();
        // Awareness is judged at impact, not at release, so a creature that turns during flight
        // loses the bonus.
        boolean back = unaware(e, owner.position());
        if (!ArtsTargets.hit(owner, SPELL, e, at, back ? damage * BACKSTAB : damage, ArtsDamage.SOUL)) {
            return;
        }
        ArtsVisuals.make(level, STYLE).part(BITE).owner(owner).target(e)
                .power(shot.mastery, shot.tier).at(at).vector(shot.vel)
                .radius(back ? 1.0 : 0.5).duration(BITE_SHOWN).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.7F, 0.5F);
        if (back) {
            if (e.isAlive()) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLIND_TICKS, 0, false, true, true), owner);
            }
            ArtsTargets.sound(level, at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 0.6F);
            if (shot.tier >= 1) {
                // Invisibility hides its particles; only the icon is shown.
                owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, CLOAK_TICKS, 0, false, false, true));
                // The smoke marks your waypoint: a drawn column where you STOOD.
                smoke(owner, owner.position());
            }
        }
        // A bite at tier 2 records its mark whether or not it was a backstab, replacing any
        // earlier mark of this owner.
        if (shot.tier >= 2 && e.isAlive()) {
            MARKS.put(owner.getUUID(), new Mark(e.getUUID(), level, level.getGameTime() + STEP_TICKS));
        }
    }

    /** The drawn waypoint: a column of smoke where the shade stood. */
    private static void smoke(ServerPlayer owner, Vec3 at) {
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(SMOKE).owner(owner).at(at)
                .duration(SMOKE_SHOWN).seed(level.random.nextInt()).send();
    }

    // -- the recorded step ---------------------------------------------------

    private static boolean step(ServerPlayer p) {
        Mark mark = MARKS.get(p.getUUID());
        if (mark == null) {
            return false;
        }
        // Time is read from the mark's own level, since the player may have changed dimension.
        long now = mark.level().getGameTime();
        LivingEntity target = mark.level().getEntity(mark.target()) instanceof LivingEntity living
                && living.isAlive() ? living : null;
        // Any stale condition drops the mark, so a later recast reports no recorded creature.
        if (now > mark.until() || target == null || p.serverLevel() != mark.level()
                || p.distanceToSqr(target) > STEP_REACH * STEP_REACH) {
            MARKS.remove(p.getUUID());
            return false;
        }
        Vec3 spot = behind(p, target);
        if (spot == null) {
            // A refusal, not an expiry: the recorded encounter survives the wall.
            throw Refusal.of("arcana.shade_fang.refusal.no_room");
        }
        MARKS.remove(p.getUUID());
        Vec3 from = p.position();
        smoke(p, from);
        // Face the creature from the new side.
        Vec3 face = target.position().subtract(spot);
        // Minecraft yaw is atan2(-x, z) in degrees; this turns the player to face the creature.
        // Pitch 10 tips the view slightly down.
        float yaw = (float) Math.toDegrees(Math.atan2(-face.x, face.z));
        p.teleportTo(p.serverLevel(), spot.x, spot.y, spot.z, yaw, 10.0F);
        // Clears fall distance so a step onto lower ground does no fall damage.
        p.fallDistance = 0.0F;
        smoke(p, spot);
        ArtsTargets.sound(p, from, SoundEvents.ENDERMAN_TELEPORT, 0.4F, 0.5F);
        ArtsTargets.sound(p, spot, SoundEvents.ENDERMAN_TELEPORT, 0.4F, 0.5F);
        return true;
    }

    /** A clear, grounded column behind the creature, or null. */
    private static Vec3 behind(ServerPlayer p, LivingEntity target) {
        ServerLevel level = p.serverLevel();
        Vec3 facing = target.getViewVector(1.0F);
        facing = new Vec3(facing.x, 0, facing.z);
        if (facing.lengthSqr() < 1.0E-6) {
            // Looking straight up or down: use the direction from the caster instead.
            facing = target.position().subtract(p.position()).multiply(1, 0, 1);
        }
        // Falls back to +Z when the caster stands directly above or below the creature.
        facing = facing.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : facing.normalize();
        // Places the spot just outside both bodies with 0.6 blocks of gap.
        double reach = target.getBbWidth() * 0.5 + p.getBbWidth() * 0.5 + 0.6;

        // Directly behind first, then the clock positions around the back arc.
        for (double turn : new double[] {0, 35, -35, 70, -70}) {
            Vec3 back = facing.scale(-1).yRot((float) Math.toRadians(turn)).scale(reach);
            Vec3 at = target.position().add(back);
            // Try from one block above the creature's feet down to two below.
            for (int dy = 1; dy >= -2; dy--) {
                // Floors the height so each candidate starts at a block boundary for the footing
                // test.
                Vec3 spot = new Vec3(at.x, Math.floor(at.y) + dy, at.z);
                AABB box = p.getDimensions(p.getPose()).makeBoundingBox(spot);
                if (!level.noCollision(p, box)) {
                    continue;
                }
                // Samples half a block under the feet so the floor block is the one checked for a
                // solid top face.
                BlockPos below = BlockPos.containing(spot.x, spot.y - 0.5, spot.z);
                if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                    return spot;
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Marks hold level references, so they are dropped when the server stops rather than
        // carried into a later world.
        MARKS.clear();
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Mark mark = MARKS.get(p.getUUID());
        return Map.of(
            "fangs", ArtsShots.of(p.getUUID(), SPELL).size(),
            "mark", mark == null ? "" : mark.target().toString());
    }
}
