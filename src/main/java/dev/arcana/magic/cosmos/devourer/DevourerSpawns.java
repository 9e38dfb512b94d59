package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.realms.MoonContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Natural Regolith Devourer spawns on the Moon. Each spawn check of a player on the Moon may wake
 * one far out under the regolith, unless a devourer already swims in that level.
 */
public final class DevourerSpawns {
    /**
     * Chance per check; with checks every 100 ticks, about one devourer per half hour of a player
     * on the Moon with none around.
     */
    static final double CHANCE = 1.0D / 360.0D;
    /** How far from the player it comes up, in blocks. */
    static final double MIN = 90.0D;
    /**
     * Upper bound of that range. The distance is drawn evenly between MIN and MAX, so a spawn
     * lands on a 90 to 130 block ring around the player.
     */
    static final double MAX = 130.0D;

    private DevourerSpawns() {
    }

    /** One spawn check for a player on the Moon. */
    public static void visit(ServerLevel level, ServerPlayer player) {
        // Dead, spectating and creative players never cause a spawn, and no level spawns one on
        // Peaceful.
        if (!player.isAlive() || player.isSpectator() || player.isCreative()
                || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        // One devourer per level at a time.
        for (RegolithDevourer worm : RegolithDevourer.LOADED.values()) {
            // This scans every loaded devourer and stops on any live one in this same level. That
            // happens before the roll, so the chance only runs while none is around.
            if (worm.isAlive() && worm.level() == level) return;
        }
        // nextDouble lies in [0, 1), so the check goes on with probability CHANCE.
        if (level.random.nextDouble() >= CHANCE) return;
        // There are up to eight tries at a spot. If all fail, this check ends with no spawn.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double distance = MIN + level.random.nextDouble() * (MAX - MIN);
            // At angle 0 and distance 100, the spot is 100 blocks towards +x of the player, with
            // the same z.
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            // Unloaded chunks are skipped, not loaded just to spawn.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            // The heightmap gives the y just above the top motion-blocking block, leaves ignored,
            // so surface - 1 is that top block.
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockState ground = level.getBlockState(new BlockPos(x, surface - 1, z));
            if (!ground.is(MoonContent.DUST) && !ground.is(MoonContent.STONE) && !ground.is(MoonContent.BASALT)) {
                continue;
            }
            // It wakes at its roaming depth under the regolith.
            Vec3 at = new Vec3(x + 0.5D, surface - RegolithDevourer.ROAM_DEPTH, z + 0.5D);
            if (level.isOutsideBuildHeight(BlockPos.containing(at))) continue;
            RegolithDevourer worm = DevourerContent.DEVOURER.create(level);
            // A failed create ends the whole check; no other spot is tried.
            if (worm == null) return;
            worm.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
            // The spawn is finalized at its final position and before it is added to the level.
            worm.finalizeSpawn(level, level.getCurrentDifficultyAt(worm.blockPosition()), MobSpawnType.NATURAL, null);
            level.addFreshEntity(worm);
            return;
        }
    }
}
