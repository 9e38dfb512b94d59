package dev.arcana.magic.voidthief;

import dev.arcana.util.Guard;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Natural spawning of Void Thieves in the End, near players who are far out
/// from the central island.
@EventBusSubscriber(modid = "arcana")
public final class VoidThiefSpawns {
	/// Horizontal distance from the world origin inside which it never spawns.
	static final int OUTER = 900;
	/// Chance per player per visit, and the tick interval between visits.
	static final double CHANCE = 0.25;
	static final int EVERY = 400;
	static final int OFFSET = 271;
	/// At most this many thieves within `CAP_RADIUS` of a player.
	static final int CAP = 2;
	static final int CAP_RADIUS = 64;

	private static final RandomSource RANDOM = RandomSource.create();

	private VoidThiefSpawns() {
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Runs once every EVERY ticks; OFFSET shifts the phase so this falls on tick 129 of each
		// 400 rather than on multiples of 400.
		if ((server.getTickCount() + OFFSET) % EVERY != 0) return;
		Guard.run("Void Thief", () -> {
			ServerLevel level = server.getLevel(Level.END);
			if (level == null || level.getDifficulty() == Difficulty.PEACEFUL
					|| !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING))
				return;
			for (ServerPlayer player : level.players())
				visit(level, player);
		});
	}

	static void visit(ServerLevel level, ServerPlayer player) {
		// The island is never a hunting ground.
		if (player.isSpectator() || player.position().horizontalDistanceSqr() < (double) OUTER * OUTER
				|| RANDOM.nextDouble() > CHANCE) return;
		// The cap is checked once per visit, so a successful visit can lift the local count to at
		// most CAP.
		if (level.getEntitiesOfClass(VoidThief.class, player.getBoundingBox().inflate(CAP_RADIUS)).size() >= CAP)
			return;
		// Up to 12 random spots per visit; the first one that yields a thief ends the visit.
		for (int attempt = 0; attempt < 12; attempt++)
			if (spawn(level, player) != null) return;
	}

	/// Tries one spot 16 to 32 blocks from `player`. Null when the column is
	/// unloaded, too far above or below the player, lacks a sturdy floor, lies
	/// in plain view ahead of the player, or the thief would collide there.
	@Nullable
	static VoidThief spawn(ServerLevel level, ServerPlayer player) {
		double angle = RANDOM.nextDouble() * Math.PI * 2.0;
		double distance = 16.0 + RANDOM.nextDouble() * 16.0;
		int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
		int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
		if (!level.isLoaded(new BlockPos(x, 0, z))) return null;
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		// The heightmap gives the first free block above the surface, so a column of bare void
		// reads near the floor and is refused here.
		if (y <= level.getMinBuildHeight() + 2 || Math.abs(y - player.getY()) > 16.0) return null;
		BlockPos foot = new BlockPos(x, y - 1, z);
		if (!level.getBlockState(foot).isFaceSturdy(level, foot, Direction.UP))
			return null;
		Vec3 spot = new Vec3(x + 0.5, y + 0.7, z + 0.5);
		// Refused only when the line of sight is clear and the spot lies within roughly 73 degrees
		// of where the player looks (dot above 0.3); a blocked view or a spot off to the side is
		// allowed.
		if (level.clip(new ClipContext(player.getEyePosition(), spot,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
				.getType() == HitResult.Type.MISS
				&& player.getLookAngle().dot(spot.subtract(player.getEyePosition()).normalize()) > 0.3)
			return null;
		VoidThief thief = VoidThiefContent.THIEF.create(level);
		if (thief == null) return null;
		thief.moveTo(x + 0.5, y, z + 0.5, RANDOM.nextFloat() * 360f, 0f);
		// Position and yaw must be set before this check, which tests the thief's own box at that
		// spot.
		if (!level.noCollision(thief)) return null;
		thief.finalizeSpawn(level, level.getCurrentDifficultyAt(foot),
				MobSpawnType.NATURAL, null);
		level.addFreshEntity(thief);
		return thief;
	}
}
