/*
 * Once every 100 server ticks, each online player is checked, and spawning goes ahead only for a
 * living non-spectator in a level that is not peaceful and has mob spawning on. The player's
 * dimension then picks the space routine or the Moon routine; other dimensions get nothing. Space
 * keeps a few void rays near each player and now and then places a void serpent aimed at that
 * player. The Moon routine tries rimewalkers, then hands off to DevourerSpawns, then tries
 * regolith burrowers. Every mob goes through place, and all random draws come from the level's own
 * random source.
 */
package dev.arcana.magic.cosmos;

import dev.arcana.magic.cosmos.moon.MoonBiomes;
import dev.arcana.magic.realms.MoonContent;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ambient spawns in space and on the Moon.
 *
 * <p>In space, void rays are kept around each player, and a rare void serpent
 * may hunt a player who is away from the orbit arrival points. On the Moon,
 * rimewalkers appear on frozen ground, regolith burrowers on the lunar surface,
 * and the devourer's own spawns are run as well.
 *
 * <p>Spawns only happen outside peaceful difficulty and with
 * {@code doMobSpawning} enabled. A void serpent's arrival is announced to
 * nearby players with a message and the ender dragon's growl.
 */
@EventBusSubscriber(modid = "arcana")
public final class CosmosSpawns {
    private CosmosSpawns() {}

    /**
     * Label handed to Guard.run for each sweep over the players.
     */
    static final String FEATURE = "Space and Moon spawns";

    /** Every five seconds. */
    static final int PERIOD = 100;

    /** Void rays wanted within reach of a player in space. */
    static final int RAYS_NEAR = 2;
    /** Regolith burrowers wanted within reach of a surface player. */
    static final int BURROWERS_NEAR = 2;
    /**
     * Chance per check that a ray top-up is tried; it is drawn only when fewer than RAYS_NEAR
     * living rays are in the player's 64-block box.
     */
    static final double RAY_CHANCE = 0.30D;
    /** Chance per check that a void serpent hunt is attempted. */
    static final double SERPENT_CHANCE = 0.25D / 60.0D;
    /**
     * Drawn only after the burrower count is already below BURROWERS_NEAR.
     */
    static final double BURROWER_CHANCE = 0.25D;
    /**
     * Drawn before any counting, so most Moon checks end here for rimewalkers.
     */
    static final double RIMEWALKER_CHANCE = 0.30D;
    /**
     * Cap on living rimewalkers in the 48-block box around the player.
     */
    static final int RIMEWALKERS_NEAR = 3;

    @SubscribeEvent
    public static void populate(ServerTickEvent.Post event) {
        var server = event.getServer();
        // Only ticks whose count leaves 37 after dividing by 100 run, for example 37, 137 and 237,
        // so the whole sweep happens once per PERIOD.
        if (server.getTickCount() % PERIOD != 37) return;
        Guard.run(FEATURE, () -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) visit(player);
        });
    }

    static void visit(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Dead or spectating players neither get spawns nor count as a reason to spawn.
        if (!player.isAlive() || player.isSpectator()) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        if (level.dimension().equals(RealmTravel.SPACE)) {
            space(level, player);
        } else if (level.dimension().equals(RealmTravel.MOON)) {
            moon(level, player);
        }
    }

    /** A point in a shell around {@code centre}, biased to the horizontal plane. */
    private static Vec3 around(ServerLevel level, Vec3 centre, double minRadius, double maxRadius) {
        var random = level.random;
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Tilt lies in plus or minus 0.35 pi, about 63 degrees. The vertical offset reaches at
        // most about 0.89 of the radius, and the horizontal offset shrinks by cos(tilt). With
        // radius 50 and tilt 0, the point is 50 blocks out at the player's own height.
        double tilt = (random.nextDouble() - 0.5D) * Math.PI * 0.7D;
        // Radius is uniform in [minRadius, maxRadius).
        double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
        return centre.add(
                Math.cos(angle) * Math.cos(tilt) * radius,
                Math.sin(tilt) * radius * 1.0D,
                Math.sin(angle) * Math.cos(tilt) * radius);
    }

    /**
     * Returns false without adding the mob when the chunk is unloaded, the point is outside the
     * world border, or the mob would collide. Otherwise the result is whatever addFreshEntity
     * returns.
     */
    private static boolean place(ServerLevel level, net.minecraft.world.entity.Mob mob, Vec3 at) {
        if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(at))
                || !level.getWorldBorder().isWithinBounds(net.minecraft.core.BlockPos.containing(at))) return false;
        mob.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0);
        // noCollision tests the mob's current bounding box, so moveTo must come first.
        if (!level.noCollision(mob)) return false;
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.NATURAL, null);
        return level.addFreshEntity(mob);
    }

    private static void space(ServerLevel level, ServerPlayer player) {
        var random = level.random;
        // The box is the player's block inflated by 64 on every side; only living rays inside it
        // count toward RAYS_NEAR.
        var box = new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(64.0D);

        // Top up the void rays around the player.
        if (level.getEntities(CosmosMobs.VOID_RAY, box,
                net.minecraft.world.entity.LivingEntity::isAlive).size() < RAYS_NEAR
                && random.nextDouble() < RAY_CHANCE) {
            // Up to four candidate points, each 40 to 56 blocks out. The loop stops at the first
            // ray that is placed.
            for (int i = 0; i < 4; i++) {
                Vec3 at = around(level, player.position(), 40.0D, 56.0D);
                // Stay clear of the bottom of the world.
                if (at.y < level.getMinBuildHeight() + 4) continue;
                // Skips points within 24 blocks of any player, so rays appear out of sight rather
                // than beside someone.
                if (level.getNearestPlayer(at.x, at.y, at.z, 24.0D, false) != null) continue;
                var ray = CosmosMobs.VOID_RAY.create(level);
                if (ray != null && place(level, ray, at)) break;
            }
        }

        // Rare void serpent hunt, away from the orbit arrival points.
        if (random.nextDouble() >= SERPENT_CHANCE) return;
        // The serpent chance has already been drawn. Being within 200 blocks of either orbit
        // arrival point, Earth-bound or Moon-bound, ends the whole method.
        for (boolean moon : new boolean[]{false, true}) {
            if (dev.arcana.magic.realms.SpaceTravel.orbitArrival(moon).distanceTo(player.position()) < 200) return;
        }
        // The predicate accepts every serpent, dead or alive. Any serpent within 256 blocks
        // cancels the hunt.
        if (!level.getEntities(CosmosMobs.VOID_SERPENT,
                new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(256.0D),
                e -> true).isEmpty()) return;
        // Six tries at 90 to 120 blocks. Unlike rays, there is no build-height or nearby-player
        // check here. The first serpent placed gets its target and warning, then the method
        // returns.
        for (int i = 0; i < 6; i++) {
            Vec3 at = around(level, player.position(), 90.0D, 120.0D);
            var serpent = CosmosMobs.VOID_SERPENT.create(level);
            if (serpent == null || !place(level, serpent, at)) continue;
            serpent.setTarget(player);
            // Warn the players near the spawn point.
            for (ServerPlayer other : level.players()) {
                // Compares squared distances against 200 squared (40000) to avoid a square root.
                // The target, at most 120 blocks away, is always warned.
                if (other.distanceToSqr(at) < 200.0D * 200.0D) {
                    other.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                            "arcana.void_serpent.near"), true);
                    other.playNotifySound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL,
                            net.minecraft.sounds.SoundSource.HOSTILE, 0.7F, 0.4F);
                }
            }
            return;
        }
    }

    /**
     * The chance is drawn first, then the count, and up to six columns 20 to 40 blocks out are
     * tried.
     */
    private static void rimewalkers(ServerLevel level, ServerPlayer player) {
        var random = level.random;
        if (random.nextDouble() >= RIMEWALKER_CHANCE) return;
        if (level.getEntities(CosmosMobs.RIMEWALKER,
                new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(48.0D),
                net.minecraft.world.entity.LivingEntity::isAlive).size() >= RIMEWALKERS_NEAR) return;
        for (int attempt = 0; attempt < 6; attempt++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            double d = 20.0D + random.nextDouble() * 20.0D;
            int x = net.minecraft.util.Mth.floor(player.getX() + Math.cos(a) * d);
            int z = net.minecraft.util.Mth.floor(player.getZ() + Math.sin(a) * d);
            // x >> 4 turns a block coordinate into a chunk coordinate; columns in unloaded chunks
            // are skipped.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            if (MoonBiomes.region(MoonBiomes.seed, x, z) != MoonBiomes.Region.FROZEN) continue;
            // The heightmap gives the first free y above the top motion-blocking block, so the
            // ground block sits at surface - 1.
            int surface = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            var ground = level.getBlockState(new net.minecraft.core.BlockPos(x, surface - 1, z));
            if (!ground.is(net.minecraft.tags.BlockTags.ICE)
                    && !ground.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)) continue;
            Vec3 at = new Vec3(x + 0.5D, surface, z + 0.5D);
            if (level.getNearestPlayer(at.x, at.y, at.z, 16.0D, false) != null) continue;
            // One time in four a pair spawns, the second offset by 1.5 and 1.2 blocks. Placement
            // results are ignored, and the method returns after the first valid column even if
            // nothing was added.
            int pack = random.nextDouble() < 0.25D ? 2 : 1;
            for (int i = 0; i < pack; i++) {
                var walker = CosmosMobs.RIMEWALKER.create(level);
                if (walker != null) place(level, walker, at.add(i * 1.5D, 0.0D, i * 1.2D));
            }
            return;
        }
    }

    /**
     * Rimewalkers and devourer spawns run on every Moon check, whatever happens with burrowers.
     * For burrowers the count is tested before the chance, the opposite order to rimewalkers.
     */
    private static void moon(ServerLevel level, ServerPlayer player) {
        rimewalkers(level, player);
        dev.arcana.magic.cosmos.devourer.DevourerSpawns.visit(level, player);
        var random = level.random;
        if (level.getEntities(CosmosMobs.REGOLITH_BURROWER,
                new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(48.0D),
                net.minecraft.world.entity.LivingEntity::isAlive).size() >= BURROWERS_NEAR) return;
        if (random.nextDouble() >= BURROWER_CHANCE) return;
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Burrower columns lie 18 to 40 blocks from the player horizontally.
            double distance = 18.0D + random.nextDouble() * 22.0D;
            int x = net.minecraft.util.Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = net.minecraft.util.Mth.floor(player.getZ() + Math.sin(angle) * distance);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int surface = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            var ground = level.getBlockState(new net.minecraft.core.BlockPos(x, surface - 1, z));
            // The ground must be Moon dust, stone or basalt; any other top block is skipped.
            if (!ground.is(MoonContent.DUST) && !ground.is(MoonContent.STONE)
                    && !ground.is(MoonContent.BASALT)) continue;
            Vec3 at = new Vec3(x + 0.5D, surface, z + 0.5D);
            if (level.getNearestPlayer(at.x, at.y, at.z, 12.0D, false) != null) continue;
            // Keep burrowers spread apart.
            if (!level.getEntities(CosmosMobs.REGOLITH_BURROWER,
                    new net.minecraft.world.phys.AABB(net.minecraft.core.BlockPos.containing(at))
                            .inflate(24.0D), e -> true).isEmpty()) continue;
            var burrower = CosmosMobs.REGOLITH_BURROWER.create(level);
            // Unlike rimewalkers, a failed placement lets the loop try another column.
            if (burrower != null && place(level, burrower, at)) return;
        }
    }
}
