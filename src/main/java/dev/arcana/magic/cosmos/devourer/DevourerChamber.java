package dev.arcana.magic.cosmos.devourer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The chamber in the Stomach dimension: one ellipsoidal cavity per slot, floored with water, carved from a
 * pure function of chamber-local coordinates.
 */
final class DevourerChamber {

	/** Semi-axes of the chamber ellipsoid along u, v and w. */
	static final double A = 17;
	static final double B = 7.5;
	static final double C = 9;
	/** Acid surface in chamber-local v. */
	static final double ACID_TOP = -7;

	/**
	 * Local scan box for build(). It must contain every non-VOID cell of kind(). The shell reaches
	 * u ≈ 17 × 1.3 = 22.1, the throat wall reaches u = -28, v ≈ 7.5 × 1.3 = 9.75 and w ≈ 9 × 1.3 =
	 * 11.7.
	 */
	static final int U0 = -29;
	static final int U1 = 23;
	static final int V0 = -11;
	static final int V1 = 11;
	static final int W0 = -13;
	static final int W1 = 13;

	/**
	 * Codes returned by kind(). VOID means the block there is left untouched.
	 */
	static final int VOID = 0;
	static final int AIR = 1;
	static final int ACID = 2;
	static final int FLESH = 3;
	static final int VEIN = 4;

	private DevourerChamber() {
	}

	/**
	 * Where an arrival lands: a spot near the throat end, dropped from v=2 down to the first solid block or the
	 * chamber's edge below.
	 */
	static Vec3 arrival(int slot, RandomSource random) {
		BlockPos c = DevourerStomach.centre(slot);
		// Lands at u -11..-9 and w -1..1, just past the throat's wide end at u = -12.
		int u = -11 + random.nextInt(3);
		int w = random.nextInt(3) - 1;
		int v = 2;
		// Falls through AIR and ACID cells. It stops above flesh, vein or VOID, or at v = -10.
		while (v > -10 && kind(u, v - 1, w) != FLESH && kind(u, v - 1, w) != VEIN && kind(u, v - 1, w) != VOID) {
			v--;
		}
		return new Vec3(c.getX() + u + 0.5, c.getY() + v + 0.05, c.getZ() + w + 0.5);
	}

	/** Where the Heart stands in the chamber. */
	static Vec3 heart(int slot) {
		BlockPos c = DevourerStomach.centre(slot);
		return new Vec3(c.getX() + 12.5, c.getY() - 4.4, c.getZ() + 0.5);
	}

	/**
	 * What the chamber holds at local (u, v, w): a rippled ellipsoid plus a throat tunnel, wrapped in a flesh
	 * shell with a sine pattern of veins.
	 */
	static int kind(int u, int v, int w) {
		double rough = DevourerCarving.rough(u * 7 + 3, v * 5 - 2, w * 3 + 11);
		// Narrows the v and w axes by up to 10%, rippling along u with period 5.5. At u = 0, m =
		// 0.9. At u = 2.75, m = 1.
		double m = 1 - 0.10 * (1 + Math.cos(2 * Math.PI * u / 5.5)) / 2;
		// Ellipsoid distance, where 1 is the cavity surface. The hash shifts it by at most ±0.04.
		double f = Math.sqrt(sq(u / A) + sq(v / (B * m)) + sq(w / (C * m)))
				+ (rough - 0.5) * 0.08;
		// Throat tunnel from u=-26, widening toward the chamber at u=-12.
		double tr = Math.sqrt(sq(v - 1.5) + sq(w));
		// The throat radius is 3.4 at u = -12 and falls to 3.4 - 14 × 0.17 = 1.02 at u = -26. It
		// never goes below 1.
		double rt = Math.max(1.0, 3.4 - (-12 - u) * 0.17);
		boolean throat = u >= -26 && u <= -12 && tr <= rt;
		// The wall is 2 blocks thicker than the throat and extends 2 blocks past each end.
		boolean throatWall = u >= -28 && u <= -10 && tr <= rt + 2.0;
		if (f <= 1.0 || throat) {
			return v <= ACID_TOP ? ACID : AIR;
		}
		if (f <= 1.3 || throatWall) {
			double vein = Math.abs(Math.sin(0.45 * u + 1.7 * Math.sin(0.28 * w + 0.3 * v)));
			// Veins follow the near-zero band of a warped sine, plus about 2% of cells picked by
			// the hash.
			return vein < 0.11 || rough < 0.02 ? VEIN : FLESH;
		}
		return VOID;
	}

	private static double sq(double x) {
		return x * x;
	}

	/** Carves the chamber, lights it, and raises the Heart. */
	static void build(ServerLevel stomach, int slot, @Nullable RegolithDevourer worm) {
		BlockPos centre = DevourerStomach.centre(slot);
		// Load every chunk the chamber spans.
		for (int cx = (centre.getX() + U0) >> 4; cx <= (centre.getX() + U1) >> 4; cx++) {
			for (int cz = (centre.getZ() + W0) >> 4; cz <= (centre.getZ() + W1) >> 4; cz++) {
				stomach.getChunk(cx, cz);
			}
		}
		BlockState flesh = DevourerContent.FLESH.defaultBlockState();
		BlockState vein = DevourerContent.VEIN.defaultBlockState();
		BlockState water = Blocks.WATER.defaultBlockState();
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int u = U0; u <= U1; u++) {
			for (int v = V0; v <= V1; v++) {
				for (int w = W0; w <= W1; w++) {
					int kind = kind(u, v, w);
					if (kind == VOID) {
						continue;
					}
					cursor.set(centre.getX() + u, centre.getY() + v, centre.getZ() + w);
					BlockState target = switch (kind) {
						case ACID -> water;
						case FLESH -> flesh;
						case VEIN -> vein;
						default -> air;
					};
					// Leaving matching blocks alone keeps a rebuild from resending unchanged
					// blocks.
					if (stomach.getBlockState(cursor) != target) {
						stomach.setBlock(cursor, target, 2);
					}
				}
			}
		}
		// Hidden light blocks to light the chamber.
		light(stomach, centre.offset(10, 1, 0), 13);
		// Lights at u = -12, -2 and 8.
		for (int u = -12; u <= 8; u += 10) {
			light(stomach, centre.offset(u, 4, 0), 9);
		}
		// Remove old hearts, or every rebuild adds another.
		AABB box = new AABB(centre).inflate(48, 40, 40);
		for (DevourerHeart old : stomach.getEntitiesOfClass(DevourerHeart.class, box, e -> true)) {
			old.discard();
		}
		DevourerHeart heart = DevourerContent.HEART.create(stomach);
		DevourerStomach.Data data = DevourerStomach.data(stomach.getServer());
		DevourerStomach.Data.Chamber chamber = data.chamber(slot);
		// If creation fails, the chamber is still marked built, but with no heart id.
		if (heart != null) {
			Vec3 at = heart(slot);
			heart.moveTo(at.x, at.y, at.z, 90F, 0F);
			heart.setYHeadRot(90F);
			heart.setYBodyRot(90F);
			heart.slot(slot);
			heart.finalizeSpawn(stomach, stomach.getCurrentDifficultyAt(heart.blockPosition()), MobSpawnType.EVENT, null);
			stomach.addFreshEntity(heart);
			chamber.heart = heart.getUUID();
		}
		chamber.built = true;
		data.setDirty();
	}

	/**
	 * Only fills air, so walls and acid are never replaced by light.
	 */
	private static void light(ServerLevel level, BlockPos pos, int strength) {
		if (level.getBlockState(pos).isAir()) {
			level.setBlock(pos, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, strength), 2);
		}
	}
}
