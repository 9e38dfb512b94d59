/*
 * Decides whether a server player may change a block inside the pocket dimension. canModify reads
 * the visit record from the player's persistent data and finds the owner's cell. It then hands the
 * positions to permits, and also requires the target to be inside the world border.
 */
package dev.arcana.magic.pocket;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class PocketRealmAccess {
	/**
	 * A radius of 19 gives a build area 39 blocks wide; the height allows 40 layers above the
	 * centre, counting the centre layer.
	 */
	static final int BUILD_RADIUS = 19;
	static final int BUILD_HEIGHT = 39;

	private PocketRealmAccess() {}

	/// Server-side check whether the player may change the block at pos inside their own pocket.
	static boolean canModify(ServerPlayer player, BlockPos pos) {
		if (!PocketRifts.isInside(player) || player.isSpectator() || !player.isAlive()) return false;
		var visit = player.getPersistentData().getCompound("arcana_pocket_visit");
		// Players without a visit owner, or marked as returning, may not build.
		if (!visit.hasUUID("owner") || visit.getBoolean("returning")) return false;
		var owner = visit.getUUID("owner");
		var cell = PocketRealms.get(player.server).find(owner);
		return cell != null
			&& permits(player.getUUID(), owner, cell.center(), player.position(), pos)
			&& player.serverLevel().getWorldBorder().isWithinBounds(pos);
	}

	/**
	 * The actor must own the pocket and stand at most one block outside the build box, measured
	 * from the centre block's middle. The target must lie inside the box. Example: with centre x
	 * 100, a player at x 120.4 gives |120.4 − 100.5| = 19.9 ≤ 20, allowed, while a target at x 120
	 * is 20 > 19, denied. The long casts keep the subtraction from overflowing.
	 */
	static boolean permits(UUID actor, UUID visitOwner, BlockPos centre, Vec3 player, BlockPos target) {
		if (!actor.equals(visitOwner)
			|| !Double.isFinite(player.x) || !Double.isFinite(player.y) || !Double.isFinite(player.z)
			|| Math.abs(player.x - centre.getX() - 0.5D) > BUILD_RADIUS + 1
			|| Math.abs(player.z - centre.getZ() - 0.5D) > BUILD_RADIUS + 1
			|| player.y < centre.getY() - 1 || player.y > centre.getY() + BUILD_HEIGHT + 1)
			return false;
		return Math.abs((long) target.getX() - centre.getX()) <= BUILD_RADIUS
			&& Math.abs((long) target.getZ() - centre.getZ()) <= BUILD_RADIUS
			&& target.getY() >= centre.getY() && target.getY() <= centre.getY() + BUILD_HEIGHT;
	}
}
