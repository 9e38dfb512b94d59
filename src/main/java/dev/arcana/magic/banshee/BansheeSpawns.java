package dev.arcana.magic.banshee;

import dev.arcana.util.Guard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Periodically gives players in an overworld dark forest at night a chance of a banshee spawning nearby, out of
 * their sight, with a cap on how many may be around one player.
 */
@EventBusSubscriber(modid = "arcana")
public final class BansheeSpawns {
    /** One pass every 20 seconds. */
    static final int EVERY = 20 * 20;
    /** Phase offset into the server tick clock. */
    static final int OFFSET = 191;
    /** At most this many banshees within {@link #CAP_RADIUS} blocks of a player. */
    static final int CAP = 2;
    /**
     * Radius in blocks by which the player's bounding box is inflated, so the counted region is a
     * box rather than a sphere.
     */
    static final int CAP_RADIUS = 64;
    /** Chance per eligible player per pass. */
    static final double CHANCE = 0.3;

    private static final RandomSource RANDOM = RandomSource.create();

    private BansheeSpawns() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only runs when the tick count plus the offset is a multiple of 400, so there is one pass
        // every 20 seconds, shifted off tick zero.
        if ((server.getTickCount() + OFFSET) % EVERY != 0) return;
        // Everything after the tick check runs inside the guard, so a failure in one pass is
        // contained there instead of escaping the tick handler.
        Guard.run("Banshee", () -> {
            ServerLevel level = server.overworld();
            // Peaceful difficulty, the mob spawning rule being off, or daytime in the overworld
            // each skip the whole pass for every player.
            if (level.getDifficulty() == Difficulty.PEACEFUL) return;
            if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
            if (level.isDay()) return;

            for (ServerPlayer player : level.players()) visit(level, player);
        });
    }

    /** True for any biome whose path contains "dark_forest". */
    static boolean haunted(ServerLevel level, BlockPos pos) {
        // Biomes without a registry key count as not haunted. The match is on the path only, so
        // any namespace qualifies.
        return level.getBiome(pos).unwrapKey()
                .map(key -> key.location().getPath().contains("dark_forest"))
                .orElse(false);
    }

    static void visit(ServerLevel level, ServerPlayer player) {
        // Spectators never get a roll.
        if (player.isSpectator() || !haunted(level, player.blockPosition())) return;
        // nextDouble is in [0, 1), so this passes about 30% of the time.
        if (RANDOM.nextDouble() > CHANCE) return;
        // The cap is checked once before all attempts, so one pass adds at most one banshee.
        if (level.getEntitiesOfClass(Banshee.class, player.getBoundingBox().inflate(CAP_RADIUS)).size() >= CAP) return;

        // A single sample often lands on water or outside the forest, so try a few spots.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Stops at the first successful spawn. Ten failures end the pass quietly.
            if (spawn(level, player) != null) return;
        }
    }

    /** Tries once to place a banshee 20 to 40 blocks from the player, out of their sight; null if the spot fails. */
    @Nullable
    static Banshee spawn(ServerLevel level, ServerPlayer player) {
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        double distance = 20.0 + RANDOM.nextDouble() * 20.0;
        // With angle 0 and distance 30 from x = 10.4, the column is floor(40.4) = 40. Floor keeps
        // negative coordinates in the right block.
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);

        BlockPos column = new BlockPos(x, 0, z);
        // Skip unloaded columns so the heightmap and biome lookups never force a chunk load.
        if (!level.isLoaded(column)) return null;
        // Leaves are ignored, so she stands on the forest floor under the canopy rather than on
        // top of it.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos at = new BlockPos(x, ground, z);
        // The block underneath must hold no fluid, which rules out spots in water or lava.
        if (!haunted(level, at) || !level.getFluidState(at.below()).isEmpty()) return null;

        // Skip the spot if the player has a clear line of sight to it and is facing it.
        Vec3 middle = Vec3.atCenterOf(at.above());
        BlockHitResult sight = level.clip(new ClipContext(player.getEyePosition(), middle,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // Any block hit between the eye and the point means the spot is hidden, whatever way the
        // player faces.
        boolean occluded = sight.getType() != HitResult.Type.MISS;
        // A dot product of 0.2 between unit vectors is about 78 degrees. A visible spot inside
        // that cone is rejected.
        if (!occluded && player.getLookAngle().dot(middle.subtract(player.getEyePosition()).normalize()) > 0.2) {
            return null; // ~78 degrees either way
        }

        Banshee banshee = BansheeContent.BANSHEE.create(level);
        // Creation can fail. In that case this attempt is counted as a failed spot.
        if (banshee == null) return null;
        banshee.moveTo(x + 0.5, ground + 1.1, z + 0.5, RANDOM.nextFloat() * 360.0F, 0.0F);
        // Spawn data is null, and the natural spawn type applies the local difficulty at the
        // ground block.
        banshee.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, null);
        level.addFreshEntity(banshee);
        return banshee;
    }
}
