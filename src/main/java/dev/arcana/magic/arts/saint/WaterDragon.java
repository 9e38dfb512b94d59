package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Water Dragon — a dragon of water blasts out along the aim, carrying along the enemies it hits,
 * <em>dousing the fires in its path</em> and leaving water behind. From tier 1 two dragons fly side by
 * side; from tier 2 each ends in a wave that throws enemies back and floods the ground.
 */
public final class WaterDragon {

    /** Spell id. */
    public static final String SPELL = "arcana:water_dragon";
    /** Style id. */
    public static final int STYLE = 108;
    /** Shot part — the dragon in flight. */
    public static final int DRAGON = 0;
    /** Effect part — the splash burst it leaves at end of flight. */
    public static final int SPLASH = 1;

    /** Flight speed, blocks/tick. */
    public static final double SPEED = 1.2;
    /** Max flight range, blocks. */
    public static final double REACH = 24.0;
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, WaterDragon::release);

    private WaterDragon() {
    }

    /** Body damage scaled by mastery and tier. */
    public static float damage(int mastery, int tier) {
        // Example: mastery 10, tier 1 gives 12.0 * 1.4 * 1.2 = 20.16.
        return (float) (12.0 * (1.0 + 0.04 * mastery) * (1.0 + 0.2 * tier));
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        // The cross product with up points to the side of the aim; it is zero when looking
        // straight up or down, and then +X is used.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        // The spawn point is 3 blocks ahead and slightly below the eye, so the dragon starts clear
        // of the caster.
        Vec3 from = p.getEyePosition().add(look.scale(3.0)).add(0, -0.35, 0);

        if (cast.tier >= 1) {
            // Two parallel dragons, one to each side of the aim.
            dragon(p, cast, from.add(side.scale(0.8)), look, 0);
            dragon(p, cast, from.add(side.scale(-0.8)), look, 1);
        } else {
            dragon(p, cast, from, look, 0);
        }
        ArtsTargets.sound(level, from, SoundEvents.GENERIC_SPLASH, 2.0F, 0.6F);
        ArtsTargets.sound(level, from, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.5F, 0.8F);
        ArtsTargets.sound(level, from, SoundEvents.ENDER_DRAGON_GROWL, 0.6F, 1.6F);
    }

    static void dragon(ServerPlayer p, ArtsCast cast, Vec3 from, Vec3 dir, int n) {
        // Each dragon carries its own caught targets.
        List<LivingEntity> carried = new ArrayList<>();
        // The life is just enough ticks to cover REACH: ceil(24 / 1.2) = 20.
        ArtsShots.shot(p, SPELL, STYLE, DRAGON, from, dir.scale(SPEED))
                .radius(1.3).life((int) Math.ceil(REACH / SPEED)).pierce(16)
                .power(cast.mastery, cast.tier)
                .threat(damage(cast.mastery, cast.tier)).fade(12).put("twin", n)
                .onStep((owner, s) -> surge(owner, s, carried))
                .onHit((owner, s, target, at) -> {
                    if (ArtsTargets.hit(owner, SPELL, target, at,
                            damage(s.mastery, s.tier), ArtsDamage.FORCE)) {
                        target.clearFire();
                        // Only targets the hit actually damaged are caught, and bosses are never
                        // carried.
                        if (!ArtsTargets.boss(target)) carried.add(target);
                    }
                })
                .onEnd((owner, s, at, ending) -> end(owner, s, at, ending, carried))
                .launch();
    }

    /** Each tick: drag caught targets along, douse the fires, trail water. */
    static void surge(ServerPlayer owner, ArtsShots.Shot shot, List<LivingEntity> carried) {
        ServerLevel level = owner.serverLevel();
        Vec3 ahead = shot.pos.add(shot.vel);
        // Caught targets are pulled toward the point just ahead of the dragon.
        for (LivingEntity e : carried) {
            if (!e.isAlive()) continue;
            Vec3 pull = ahead.subtract(e.position().add(0, e.getBbHeight() / 2.0F, 0));
            // Caught targets more than 20 blocks from the pull point (400 = 20 squared) are no
            // longer dragged.
            if (pull.lengthSqr() > 400.0) continue;
            e.setDeltaMovement(pull.scale(0.45).add(0, 0.05, 0));
            e.hurtMarked = true;
            // Fall distance is reset so that being carried does not cause fall damage on release.
            e.fallDistance = 0;
            e.clearFire();
        }
        BlockPos center = BlockPos.containing(shot.pos);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -2, -2), center.offset(2, 2, 2))) {
            BlockState state = level.getBlockState(pos);
            // Fire is cleared in a 5x5x5 cube around the dragon, only where safeBlock allows.
            if (state.is(BlockTags.FIRE) && ArtsTargets.safeBlock(owner, pos)) {
                level.removeBlock(pos, false);
            }
        }
        // Water is left on the ground it crosses, but not within 6 blocks of the caster.
        Player caster = level.getPlayerByUUID(shot.caster);
        // Water is placed every third tick, and never within 6 blocks (36 squared) of the caster;
        // an absent caster does not block it.
        if (shot.age % 3 == 1 && (caster == null || caster.distanceToSqr(shot.pos) > 36.0)) {
            BlockPos top = ArtsBlast.surface(level, center, 3);
            if (top != null) {
                ArtsTerrain.place(owner, top.above(), Blocks.WATER.defaultBlockState(),
                        16 + (int) (8.0 * ArtsBlast.hash(shot.id.hashCode(), shot.age)), null,
                        s -> s.isAir() || s.is(BlockTags.REPLACEABLE_BY_TREES));
            }
        }
        if (shot.age % 4 == 0) {
            ArtsTargets.sound(level, shot.pos, SoundEvents.GENERIC_SWIM, 1.5F, 0.6F);
        }
    }

    static void end(@Nullable ServerPlayer owner, ArtsShots.Shot shot, Vec3 at,
            ArtsShots.Ending ending, List<LivingEntity> carried) {
        for (LivingEntity e : carried) {
            if (e.isAlive()) {
                // Released with half their momentum.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.5));
                e.hurtMarked = true;
            }
        }
        // The list is cleared so that the caught targets are let go only once.
        carried.clear();
        if (owner == null || ending == ArtsShots.Ending.ABSORBED
                || ending == ArtsShots.Ending.TRANSMUTED || ending == ArtsShots.Ending.OWNER_GONE) {
            return; // an absorbed or turned dragon is simply stopped
        }
        ServerLevel level = owner.serverLevel();
        boolean wave = shot.tier >= 2;
        double radius = wave ? 5.0 : 1.6;
        ArtsVisuals.make(level, STYLE).part(SPLASH).owner(owner).power(shot.mastery, shot.tier)
                .at(at).vector(shot.vel).radius(radius).duration(40).seed(shot.id.hashCode()).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_SPLASH, wave ? 3.0F : 1.6F, wave ? 0.5F : 0.8F);
        if (!wave) return; // below tier 2: splash only
        ArtsTargets.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 2.5F, 0.6F);
        for (LivingEntity e : ArtsTargets.enemies(owner, at, radius, 32)) {
            if (!ArtsTargets.hit(owner, SPELL, e, at,
                    damage(shot.mastery, shot.tier) * 0.8F, ArtsDamage.FORCE)) {
                continue;
            }
            e.clearFire();
            if (ArtsTargets.boss(e)) continue;
            Vec3 away = e.position().subtract(at);
            away = new Vec3(away.x, 0, away.z);
            away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize();
            e.setDeltaMovement(away.x * 1.4, 0.6, away.z * 1.4);
            e.hurtMarked = true;
        }
        BlockPos center = BlockPos.containing(at);
        int n = 0;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The flood covers a disc of radius 3 around the end point, and fire found there
                // is removed.
                if (dx * dx + dz * dz > 9) continue;
                BlockPos top = ArtsBlast.surface(level, center.offset(dx, 0, dz), 4);
                if (top == null) continue;
                BlockPos pos = top.above();
                if (level.getBlockState(pos).is(BlockTags.FIRE)) level.removeBlock(pos, false);
                // About 55% of the disc cells get water, lasting 70 to 130; n moves on twice per
                // flooded cell so each draw is different.
                if (ArtsBlast.hash(shot.id.hashCode(), n++) < 0.55) {
                    ArtsTerrain.place(owner, pos, Blocks.WATER.defaultBlockState(),
                            70 + (int) (60.0 * ArtsBlast.hash(shot.id.hashCode(), n++)),
                            null, s -> s.isAir() || s.is(BlockTags.REPLACEABLE_BY_TREES));
                }
            }
        }
    }
}
