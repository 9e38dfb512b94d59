package dev.arcana.magic.leech;

import dev.arcana.util.Guard;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Natural spawning of Magicule Leeches in the overworld: deep underground, in the dark, out of the
 * player's sight, either hanging from a ceiling or standing on the ground.
 */
@EventBusSubscriber(modid = "arcana")
public final class LeechSpawns {

    private LeechSpawns() {}

    /** Ticks between spawn waves. */
    static final int EVERY = 200;
    /** Offset of the wave within the {@link #EVERY} cycle. */
    static final int OFFSET = 53;

    /** No wave for a player who already has this many leeches within {@link #CAP_RADIUS} blocks. */
    static final int CAP = 6;
    static final int CAP_RADIUS = 48;

    /** Players above this Y get no spawns. */
    static final int DEPTH = 0;
    /** Highest block light a leech spawns in. */
    static final int LIGHT = 4;

    /** Candidate positions tried per wave. */
    static final int ATTEMPTS = 24;

    /** Chance that a wave happens for a given player. */
    static final double CHANCE = 0.4;
    /** Share of candidates that look for a ceiling rather than a floor. */
    static final double ROOF_SHARE = 0.7;

    private static final RandomSource RANDOM = RandomSource.create();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Waves fall on server ticks where tick + 53 is a multiple of 200, that is ticks 147, 347,
        // 547 and so on.
        if ((event.getServer().getTickCount() + OFFSET) % EVERY != 0) return;
        MinecraftServer server = event.getServer();
        Guard.run("Magicule Leech", () -> {
            // Only the overworld is scanned, and not at all on peaceful or with mob spawning off.
            ServerLevel level = server.overworld();
            if (level.getDifficulty() == Difficulty.PEACEFUL) return;
            if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
            for (ServerPlayer player : level.players()) visit(level, player);
        });
    }

    static void visit(ServerLevel level, ServerPlayer player) {
        // Spectators and players above Y 0 are skipped. A player at exactly Y 0 still qualifies.
        if (player.isSpectator() || player.getY() > DEPTH) return;
        // A wave goes ahead 40% of the time.
        if (RANDOM.nextDouble() > CHANCE) return;

        // The cap is checked once per wave, not per candidate.
        List<MagiculeLeech> around = level.getEntitiesOfClass(MagiculeLeech.class,
                player.getBoundingBox().inflate(CAP_RADIUS));
        if (around.size() >= CAP) return;

        // The cap is not rechecked here, so five nearby leeches plus two spawned leaves seven.
        int budget = 1 + RANDOM.nextInt(2); // one or two leeches
        // Each attempt picks ceiling or floor afresh, with a 70% chance of ceiling.
        for (int tries = 0; tries < ATTEMPTS && budget > 0; tries++) {
            boolean roof = RANDOM.nextDouble() < ROOF_SHARE;
            if (spawn(level, player, roof) != null) budget--;
        }
    }

    /**
     * Tries one spawn 10 to 28 blocks from the player, on a ceiling or on the ground. Returns the spawned
     * leech, or null if any condition fails.
     */
    static @Nullable MagiculeLeech spawn(ServerLevel level, ServerPlayer player, boolean underRoof) {
        final double heading = RANDOM.nextDouble() * Math.PI * 2.0;
        final double reach = 10.0 + RANDOM.nextDouble() * 18.0;
        // Flooring rounds negative coordinates the right way, which a plain int cast would not.
        int x = (int) Math.floor(player.getX() + Math.cos(heading) * reach);
        int z = (int) Math.floor(player.getZ() + Math.sin(heading) * reach);

        // Start from an air block around the player's height, from 6 below to 10 above.
        int surface = (int) Math.floor(player.getY()) + RANDOM.nextInt(17) - 6;
        BlockPos probe = new BlockPos(x, surface, z);
        if (!level.isLoaded(probe) || !level.getBlockState(probe).isAir()) return null;

        BlockPos roof = null;
        if (underRoof) {
            // up = 0 is the air probe itself, so the first solid block can only be 1..9 above it.
            for (int up = 0; up < 10; up++) {
                BlockPos cell = probe.above(up);
                if (level.getBlockState(cell).isAir()) continue;
                // The first solid block above needs at least three air cells below it and a sturdy underside.
                if (up >= 3 && level.getBlockState(cell).isFaceSturdy(level, cell, Direction.DOWN)) roof = cell;
                break;
            }
        } else {
            // The first non-air block below must be sturdy on top; the leech stands above it.
            for (int down = 0; down < 10; down++) {
                // This checks cells 1..10 below the probe. A floor found directly below makes the
                // probe itself the standing cell.
                BlockPos cell = probe.below(down + 1);
                if (level.getBlockState(cell).isAir()) continue;
                if (level.getBlockState(cell).isFaceSturdy(level, cell, Direction.UP)) roof = cell.above();
                break;
            }
        }
        if (roof == null) return null;

        // The tests run on the air cell the leech would occupy: below a ceiling, or the standing
        // cell itself.
        BlockPos space = underRoof ? roof.below() : roof;
        if (level.getBrightness(LightLayer.BLOCK, space) > LIGHT) return null;
        if (level.getBrightness(LightLayer.SKY, space) > 0) return null; // no sky light at all
        if (!level.getFluidState(space).isEmpty()) return null;

        // Only spawn where the player cannot see the spot.
        Vec3 eye = Vec3.atCenterOf(space);
        // A MISS means the ray reached the spot unblocked, so the player could see it.
        if (level.clip(new ClipContext(player.getEyePosition(), eye,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) {
            return null;
        }

        // Creation can yield null, which is treated as a failed attempt.
        MagiculeLeech leech = LeechContent.LEECH.create(level);
        if (leech == null) return null;
        if (underRoof) {
            leech.hangFrom(roof);
        } else {
            // The leech stands centred on the cell with a random yaw.
            leech.moveTo(roof.getX() + 0.5, roof.getY(), roof.getZ() + 0.5, RANDOM.nextFloat() * 360f, 0f);
        }
        // Don't spawn into blocks.
        if (!level.noCollision(leech)) return null;
        // Difficulty is taken at the anchor block.
        leech.finalizeSpawn(level, level.getCurrentDifficultyAt(roof), MobSpawnType.NATURAL, null);
        level.addFreshEntity(leech);
        return leech;
    }
}
