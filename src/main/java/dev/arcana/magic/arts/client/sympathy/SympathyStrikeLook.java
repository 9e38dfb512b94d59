/*
 * Draws the client side of a sympathy strike in three parts chosen by the frame's part index, plus
 * a wind-up while charging. Part 0 grows and later drains a vein tree across nearby blocks, part 1
 * draws an eruption column with tumbling debris, and part 2 draws a swaying water spout. The
 * engine asks passes for a pass mask, then calls draw once per pass, while tick adds particles and
 * frame adds screen shake. The vein tree is computed once per cast id by trace and cached in the
 * traced map, which tick and vein share. Cast parameters are read from the entity's points list.
 */
package dev.arcana.magic.arts.client.sympathy;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.arts.sympathy.SympathyVein;
import dev.arcana.magic.client.ArcanaWorldEffects;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Sympathy strike visuals: wind-up, spreading vein, eruption and geyser. */
public final class SympathyStrikeLook implements ArtsLook {
	/**
	 * Colours shared by every effect; SOUL is the fallback tint used when the owner has no usable
	 * soul colour.
	 */
	static final int WHITE = 0xFFFFFF;
	static final int DARK = 0x0B0714;
	static final int SOUL = 0x8FE3FF;
	static final int FOAM = 0xE8FBFF;

	/**
	 * Cached result of one vein spread: a world point for each tree node, NaN in x when no face of
	 * that block is exposed, plus the subtree size of each node.
	 */
	private record Traced(SympathyVein.Tree tree, double[] x, double[] y, double[] z, int[] weight) {
	}

	/**
	 * Order in which faces are tried for a vein point; the first exposed one wins, so tops are
	 * preferred and bottoms are used last.
	 */
	private static final Direction[] FACING = {Direction.UP, Direction.NORTH, Direction.SOUTH,
			Direction.EAST, Direction.WEST, Direction.DOWN};

	/**
	 * Per-cast vein cache keyed by entity id; tick trims it to at most 24 entries.
	 */
	private final Map<UUID, Traced> traced = new HashMap<>();

	/**
	 * Each mask names exactly the pass ids that the matching draw branch handles: 14 and 13 for
	 * windUp, 2, 14 and 13 for vein, 1, 20, 13 and 14 for erupt, and 12, 23 and 14 for geyser.
	 */
	@Override
	public int passes(final ArtsFrame f) {
		if (f.charging()) {
			return ArtsGeometry.mask(14, 13);
		}
		return switch (f.part()) {
			case 0 -> ArtsGeometry.mask(2, 14, 13);
			case 1 -> ArtsGeometry.mask(1, 20, 13, 14);
			case 2 -> ArtsGeometry.mask(12, 23, 14);
			default -> 0;
		};
	}

	@Override
	public int fade() {
		return 24;
	}

	/**
	 * Pure white and 0 from the owner's colour are both treated as "no colour" and replaced by
	 * SOUL.
	 */
	static int soul(final ArtsFrame f) {
		final int c = ArcanaWorldEffects.INSTANCE.soulColor(f.e.owner());
		return c == 0xFFFFFF || c == 0 ? SOUL : c;
	}

	/**
	 * Each shake is guarded by a per-cast key checked before it is marked, so the strike shake
	 * belongs to part 0 and a weaker, shorter one to part 1, each meant to fire once rather than
	 * every frame.
	 */
	@Override
	public void frame(final ArtsFrame f) {
		if (f.charging()) {
			return;
		}
		final UUID id = f.e.id();
		if (f.part() == 0 && !ArtsPhoton.played(id, "strike")) {
			ArtsPhoton.mark(id, "strike");
			ArtsShake.add(f.world(f.origin), 0.5f, 14.0, 8);
		} else if (f.part() == 1 && !ArtsPhoton.played(id, "shake")) {
			ArtsPhoton.mark(id, "shake");
			ArtsShake.add(f.world(f.origin), 0.45f, 12.0, 7);
		}
	}

	/**
	 * During charging, a note particle appears on the casting hand on roughly one tick in three.
	 */
	@Override
	public void tick(final ArtsFrame f) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		final RandomSource r = level.random;

		if (f.charging()) {
			if (f.owner != null && r.nextInt(3) == 0) {
				final Vec3 c = f.world(CastBody.hand(f, f.owner, true));
				level.addParticle(ParticleTypes.NOTE, c.x, c.y + 0.2, c.z, r.nextDouble(), 0.0, 0.0);
			}
			return;
		}

		if (f.part() == 0) {
			trace(f, level);
			// removeIf walks the keys in hash order and drops entries only while more than 24
			// remain, so arbitrary casts are evicted. An evicted cast that is still live gets
			// rebuilt by the next trace call.
			if (traced.size() > 24) {
				traced.keySet().removeIf(k -> traced.size() > 24);
			}
		} else if (f.part() == 2 && f.age < 10.0) {
			// Spray of droplets while the geyser rises.
			final Vec3 c = f.world(f.origin);
			// The spray's ceiling rises with age: at age 2.5 the droplets reach up to 1.5 blocks,
			// and from age 5 onward up to 3 blocks.
			for (int i = 0; i < 6; i++) {
				level.addParticle(ParticleTypes.SPLASH, c.x + r.nextGaussian() * 0.4,
						c.y + r.nextDouble() * 3.0 * Math.min(1.0, f.age / 5.0),
						c.z + r.nextGaussian() * 0.4, 0.0, 0.2, 0.0);
			}
			level.addParticle(ParticleTypes.BUBBLE_POP, c.x, c.y, c.z,
					r.nextGaussian() * 0.1, 0.2, r.nextGaussian() * 0.1);
		}
	}

	/**
	 * Any part other than 0, 1 or 2 draws nothing, which matches the 0 mask from passes.
	 */
	@Override
	public void draw(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
		if (f.charging()) {
			windUp(pass, v, m, f);
			return;
		}
		switch (f.part()) {
			case 0 -> vein(pass, v, m, f);
			case 1 -> erupt(pass, v, m, f);
			case 2 -> geyser(pass, v, m, f);
			default -> {
			}
		}
	}

	/** Charging: expanding rings off the casting hand and a buzzing glow on it. */
	private void windUp(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
		// Without an owner there is no hand position or view vector, so nothing is drawn.
		if (f.owner == null) {
			return;
		}
		final int soul = soul(f);
		final double alpha = f.presence;
		final Vec3 hand = CastBody.hand(f, f.owner, true);
		final Vec3 fwd = f.owner.getViewVector(f.partial);

		if (pass == 14) {
			for (int i = 0; i < 4; i++) {
				// Each of the 4 rings starts 5 age units after the previous one, shifted by up to
				// 3 more through the hash, and lives for 12 units. For example, ring 1 with hash
				// 0.5 has t = (age - 6.5) / 12, so it is visible from age 6.5 to 18.5.
				final double t = (f.age - i * 5 - 3.0 * ArtsGeometry.hash(f.seed(), i)) / 12.0;
				if (t < 0.0 || t > 1.0) {
					continue;
				}
				final Vec3 tilt = ArtsGeometry.perpendicular(fwd)
						.scale((ArtsGeometry.hash(f.seed(), i + 9) - 0.5) * 0.5);
				final Vec3 normal = fwd.add(tilt).normalize();
				ArtsGeometry.ring(v, m, hand, normal, 0.12 + 1.4 * ArtsGeometry.easeOut(t),
						0.09 * (1.0 - t) + 0.015, 32, i % 2 == 0 ? soul : WHITE, (1.0 - t) * alpha,
						f.now * 0.05, 3.0);
			}
		} else if (pass == 13) {
			final double buzz = Math.sin(f.now * 2.3) * 0.02;
			ArtsGeometry.glow(v, m, f.rotation, hand.add(buzz, 0.0, -buzz),
					0.35 + 0.1 * Math.sin(f.now * 0.9), soul, 0.6 * alpha);
		}
	}

	/** Spreads the vein tree and places a point on each block; cached once per cast. */
	private Traced trace(final ArtsFrame f, final ClientLevel level) {
		// The cache hit returns before any world reads. An empty points list returns null without
		// caching, so the spread is retried on the next call.
		final Traced got = traced.get(f.e.id());
		if (got != null) {
			return got;
		}

		final List<Vec3> pts = f.e.points();
		if (pts.isEmpty()) {
			return null;
		}
		final Vec3 head = pts.get(0);
		// The material is decoded from the integer parts of head.y and head.x, and head.z is
		// truncated and passed straight to the spread.
		final SympathyVein.Material material = SympathyVein.Material.decode((int) head.y, (int) head.x);
		final BlockPos origin = BlockPos.containing(f.e.origin());
		final SympathyVein.Tree tree = SympathyVein.spread(level, origin, material, f.e.radius(), (int) head.z, f.seed());

		final int n = tree.size();
		final double[] x = new double[n];
		final double[] y = new double[n];
		final double[] z = new double[n];
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < n; i++) {
			final long p = tree.pos()[i];
			pos.set(BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p));
			// Per-block jitter along the chosen face.
			final double jx = (ArtsGeometry.hash(f.seed() ^ (int) p, 1) - 0.5) * 0.44;
			final double jz = (ArtsGeometry.hash(f.seed() ^ (int) p, 2) - 0.5) * 0.44;
			// NaN is the "no point" marker; vein skips every segment that touches such a node.
			x[i] = Double.NaN;
			if (material.mode() == 2) {
				// Mode 2 lies on top of the block, unless water covers it.
				if (!level.getFluidState(pos.above()).is(FluidTags.WATER)) {
					x[i] = pos.getX() + 0.5 + jx;
					y[i] = pos.getY() + 0.92;
					z[i] = pos.getZ() + 0.5 + jz;
				}
				continue;
			}
			for (final Direction d : FACING) {
				final BlockPos n2 = pos.relative(d);
				// Solid-render neighbours hide that face, so the search moves on to the next
				// direction.
				if (level.getBlockState(n2).isSolidRender(level, n2)) {
					continue;
				}
				// An offset of 0.505 instead of 0.5 puts the point just in front of the face, not
				// on its surface.
				double cx = pos.getX() + 0.5 + d.getStepX() * 0.505;
				double cy = pos.getY() + 0.5 + d.getStepY() * 0.505;
				double cz = pos.getZ() + 0.5 + d.getStepZ() * 0.505;
				// The two jitter values go onto the two axes lying in the chosen face: x and z for
				// top or bottom, x and y for north or south, z and y for east or west.
				if (d.getAxis() == Direction.Axis.Y) {
					cx += jx;
					cz += jz;
				} else if (d.getAxis() == Direction.Axis.Z) {
					cx += jx;
					cy += jz;
				} else {
					cz += jx;
					cy += jz;
				}
				x[i] = cx;
				y[i] = cy;
				z[i] = cz;
				break;
			}
		}

		// Subtree sizes, accumulated from the last node back towards the root.
		final int[] weight = new int[n];
		// Walking backward requires each parent index to be lower than its child's. Example: node
		// 0 parents nodes 1 and 2, and node 2 parents node 3. Then weight[3] = 1 feeds node 2,
		// weight[2] = 2, weight[1] = 1, and weight[0] = 1 + 1 + 2 = 4. A negative parent marks the
		// root.
		for (int i = n - 1; i >= 0; i--) {
			weight[i]++;
			if (tree.parent()[i] >= 0) {
				weight[tree.parent()[i]] += weight[i];
			}
		}

		final Traced built = new Traced(tree, x, y, z, weight);
		traced.put(f.e.id(), built);
		return built;
	}

	/**
	 * Without a level the tree cannot be spread, so this pass draws nothing.
	 */
	private void vein(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		final Traced t = trace(f, level);
		if (t == null || t.tree().size() < 1) {
			return;
		}

		// The front advances by depth; points[1] carries the speed and the linked flag.
		final List<Vec3> pts = f.e.points();
		final double speed = pts.size() > 1 ? pts.get(1).x : 1.6;
		final boolean linked = pts.size() > 1 && pts.get(1).y > 0.5;
		final int max = t.tree().maxDepth();
		// With the default speed of 1.6 at age 10, the front is 16, so only nodes up to depth 16
		// are drawn. On ending, the front jumps to the full depth.
		final double front = f.ending ? max : speed * f.age;
		// On ending, the vein retracts from the deepest nodes back to the root.
		final double drain = f.ending ? max * (1.0 - ArtsGeometry.smooth(f.endProgress)) - 1.0 : Double.MAX_VALUE;

		final int soul = soul(f);
		final double alpha = f.ending ? Math.max(0.25, f.presence) : f.presence;
		final double pulse = linked && !f.ending ? 0.7 + 0.3 * Math.sin(f.now * 0.6) : 1.0;
		final Vec3 cam = f.camera;
		final SympathyVein.Tree tree = t.tree();
		final double[] x = t.x(), y = t.y(), z = t.z();
		final int[] depth = tree.depth(), parent = tree.parent(), weight = t.weight();
		// The log denominator never falls below log 8, so small trees do not make every branch
		// look like a trunk. For 120 nodes it is log 20 ≈ 3.0, and a weight of 20 reaches full
		// thickness.
		final double scale = Math.log(Math.max(8.0, tree.size() / 6.0));

		// Index 0 is skipped because each segment joins a node to its parent, and the loop assumes
		// node 0 has none.
		for (int i = 1; i < tree.size(); i++) {
			final int dep = depth[i];
			if (dep > front || dep > drain) {
				continue;
			}
			final int p = parent[i];
			if (Double.isNaN(x[i]) || Double.isNaN(x[p])) {
				continue;
			}
			// Positions become camera-relative, which line needs for its facing vector. Points
			// beyond 110 blocks are culled.
			final double ax = x[i] - cam.x, ay = y[i] - cam.y, az = z[i] - cam.z;
			if (ax * ax + ay * ay + az * az > 110.0 * 110.0) {
				continue;
			}
			final double bx = x[p] - cam.x, by = y[p] - cam.y, bz = z[p] - cam.z;

			// Segments near the growing front (or the draining edge) glow hottest.
			final double behind = front - dep;
			// While growing, behind = 0 gives 1, 2.5 gives 0.5, and 5 or more gives 0. While
			// draining, a node at drain - 1 gets 1 - 1/3 ≈ 0.67, and nodes more than 3 below the
			// edge get 0.
			double hot = f.ending ? (dep > drain - 3.0 ? 1.0 - (drain - dep) / 3.0 : 0.0)
					: (behind < 5.0 ? 1.0 - behind / 5.0 : 0.0);
			hot = Math.clamp(hot, 0.0, 1.0);
			// Thickness grows with subtree size; thin twigs only show while hot.
			final double trunk = Math.clamp(Math.log(weight[i]) / scale, 0.0, 1.0);
			// Under the log 8 scale, trunk stays below 0.18 only for single-node leaves (weight
			// 1), so leaf twigs vanish once the front has passed them.
			if (trunk < 0.18 && hot <= 0.0) {
				continue;
			}
			final double lit = Math.max(trunk < 0.18 ? 0.0 : 0.45 + 0.55 * trunk, hot);

			// Bend each segment sideways at its midpoint.
			final double ex = bx - ax, ez = bz - az;
			final double el = Math.sqrt(ex * ex + ez * ez);
			final double bend = (ArtsGeometry.hash(f.seed() ^ i, 3) - 0.5) * 0.5;
			// The midpoint is pushed by up to ±0.25 along the horizontal normal (-ez, ex) of the
			// segment. A purely vertical segment has no such normal, so it shifts along x instead.
			final double mx = (ax + bx) * 0.5 + (el > 1e-6 ? -ez / el * bend : bend);
			final double my = (ay + by) * 0.5;
			final double mz = (az + bz) * 0.5 + (el > 1e-6 ? ex / el * bend : 0.0);

			if (pass == 2) {
				final double w = 0.05 + 0.09 * trunk;
				line(v, m, ax, ay, az, mx, my, mz, w, DARK, 0.6 * lit * alpha);
				line(v, m, mx, my, mz, bx, by, bz, w, DARK, 0.6 * lit * alpha);
			} else if (pass == 14) {
				final double w = 0.02 + 0.06 * trunk + 0.03 * hot;
				final int c = ArtsGeometry.mix(soul, WHITE, 0.8 * hot + 0.15 * trunk);
				line(v, m, ax, ay, az, mx, my, mz, w, c, lit * alpha * pulse);
				line(v, m, mx, my, mz, bx, by, bz, w, c, lit * alpha * pulse);
			} else if (pass == 13 && hot > 0.75 && (i & 3) == 0) {
				ArtsGeometry.glow(v, m, f.rotation, new Vec3(ax, ay, az), 0.45,
						ArtsGeometry.mix(soul, WHITE, 0.5), 0.6 * alpha);
			}
		}

		if (pass == 13) {
			// Near the end of the drain, a burst of up to 1.6 is added. It rises over end progress
			// 0.75 to 1 and is cut back over 0.9 to 1.
			final double beat = 0.5 + 0.2 * Math.sin(f.now * 0.5)
					+ (f.ending ? 1.6 * ArtsGeometry.smooth((f.endProgress - 0.75) / 0.25)
					* (1.0 - ArtsGeometry.smooth((f.endProgress - 0.9) / 0.1)) : 0.0);
			ArtsGeometry.glow(v, m, f.rotation, f.origin, 0.9 * beat,
					ArtsGeometry.mix(soul, WHITE, 0.4), 0.7 * alpha);
		}
	}

	/** A hairline of light from one point to another, camera-facing. */
	private static void line(final VertexConsumer v, final Matrix4f m, final double ax,
							 final double ay, final double az, final double bx, final double by,
							 final double bz, final double w, final int rgb, final double alpha) {
		// Crossing the segment direction with a, the camera-relative start, gives a side vector
		// perpendicular to both the segment and the view ray, so the quad faces the camera. It is
		// then scaled to half-width w.
		double tx = bx - ax, ty = by - ay, tz = bz - az;
		double sx = ty * az - tz * ay;
		double sy = tz * ax - tx * az;
		double sz = tx * ay - ty * ax;
		final double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
		// A segment pointing straight at the camera has a zero cross product and no usable width,
		// so it is skipped, as are nearly transparent lines.
		if (len < 1e-9 || alpha <= 0.004) {
			return;
		}
		sx *= w / len;
		sy *= w / len;
		sz *= w / len;
		final int a = (int) (Math.clamp(alpha, 0.0, 1.0) * 255.0);
		FireGeometry.vertex(v, m, ax + sx, ay + sy, az + sz, 0, 0, rgb, a);
		FireGeometry.vertex(v, m, ax - sx, ay - sy, az - sz, 0, 1, rgb, a);
		FireGeometry.vertex(v, m, bx - sx, by - sy, bz - sz, 1, 1, rgb, a);
		FireGeometry.vertex(v, m, bx + sx, by + sy, bz + sz, 1, 0, rgb, a);
	}

	/** The map colour of the source block, grey when unknown. */
	private static int blockColor(final ArtsFrame f) {
		// points[0].x is read here as a block state id, and a map colour of 0 falls back to the
		// same grey.
		if (f.e.points().isEmpty()) {
			return 0x888888;
		}
		final ClientLevel level = Minecraft.getInstance().level;
		final BlockState state = Block.stateById((int) f.e.points().get(0).x);
		final BlockPos pos = BlockPos.containing(f.world(f.origin));
		final int c = state.getMapColor(level, pos).col;
		return c == 0 ? 0x888888 : c;
	}

	/**
	 * The eruption ends once age passes the entity's duration, and k runs from 0 to 1 over that
	 * life.
	 */
	private void erupt(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
		final double life = f.e.duration();
		double t = f.age;
		if (t > life) {
			return;
		}
		final int soul = soul(f);
		// points[0].y flags a half-power eruption.
		final boolean half = !f.e.points().isEmpty() && f.e.points().get(0).y > 0.5;
		final double scale = half ? 0.65 : 1.0;
		final double k = t / life;
		final Vec3 base = f.origin;

		if (pass == 1 || pass == 20) {
			// The column eases up to 3.6 blocks (2.34 at half power) over the first 4 age units,
			// then smooth-falls starting at age 8 across 14 more.
			final double h = 3.6 * scale * ArtsGeometry.easeOut(t / 4.0)
					* (1.0 - ArtsGeometry.smooth((t - 8.0) / 14.0));
			final double w = 0.5 * scale * (1.0 - k);
			if (h > 0.05 && w > 0.01) {
				if (pass == 1) {
					ArtsGeometry.spindle(v, m, base, base.add(0.0, h, 0.0), w, 0.3, 6,
							f.now * 0.2, soul, 0.8);
				} else {
					ArtsGeometry.spindle(v, m, base, base.add(0.0, h * 0.9, 0.0), w * 0.45, 0.3, 6,
							-f.now * 0.2, WHITE, 0.85);
				}
			}

			// Debris in the source block's colour, thrown up and out.
			if (pass == 1) {
				final int color = blockColor(f);
				// Nine debris pieces fly on fixed hashed headings with a simple ballistic arc.
				// With up = 0.7, the vertical speed is 0.245, so at t = 10 the height is 2.45 -
				// 2.0 + 0.2 = 0.65 above base.
				for (int i = 0; i < 9; i++) {
					final double a = ArtsGeometry.hash(f.seed(), i) * Math.PI * 2.0;
					final double up = 0.45 + 0.5 * ArtsGeometry.hash(f.seed(), i + 20);
					final double out = 0.12 + 0.12 * ArtsGeometry.hash(f.seed(), i + 40);
					final Vec3 dir = new Vec3(Math.cos(a) * out, up * 0.35, Math.sin(a) * out);
					final Vec3 at = base.add(dir.scale(t)).add(0.0, -0.02 * t * t + 0.2, 0.0);
					// Pieces shrink with 1 - k and are skipped below 0.01, so late debris simply
					// disappears.
					final double s = (0.12 + 0.1 * ArtsGeometry.hash(f.seed(), i + 60)) * (1.0 - k) * scale;
					if (s < 0.01) {
						continue;
					}
					// Tumbling: the spin axis turns with the flight.
					final Vec3 axis = ArtsGeometry.rotate(new Vec3(0.0, 1.0, 0.0),
							new Vec3(Math.cos(a), 0.0, Math.sin(a)), t * 0.3 + i);
					ArtsGeometry.spindle(v, m, at.subtract(axis.scale(s)), at.add(axis.scale(s)),
							s * 0.8, 0.5, 4, i, color, 0.9 * (1.0 - ArtsGeometry.smooth((k - 0.6) / 0.4)));
				}
			}
		} else if (pass == 14) {
			ArtsGeometry.ring(v, m, base.add(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0),
					0.4 + 2.6 * ArtsGeometry.easeOut(k) * scale, 0.18 * (1.0 - k) + 0.02, 32, soul,
					0.8 * (1.0 - k), f.now * 0.03, 3.0);
		} else if (pass == 13 && t < 8.0) {
			ArtsGeometry.glow(v, m, f.rotation, base.add(0.0, 0.6, 0.0), 2.2 * scale * (1.0 - t / 8.0) + 0.3,
					ArtsGeometry.mix(soul, WHITE, 0.5), 0.7 * (1.0 - t / 8.0));
		}
	}

	/**
	 * Like erupt, the geyser ends once age passes the entity's duration, and k is the fraction of
	 * life used.
	 */
	private void geyser(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
		final double life = f.e.duration();
		final double t = f.age;
		if (t > life) {
			return;
		}
		final double k = t / life;
		final Vec3 base = f.origin;

		if (pass == 12 || pass == 23) {
			// The spout eases up to 4.2 blocks over 6 age units, then smooth-falls starting at age
			// 12 across 20 more. Heights under 0.05 skip both tube passes.
			final double h = 4.2 * ArtsGeometry.easeOut(t / 6.0)
					* (1.0 - ArtsGeometry.smooth((t - 12.0) / 20.0));
			if (h < 0.05) {
				return;
			}

			// The spout sways slightly, more so with height.
			final ArrayList<Vec3> spine = new ArrayList<>(9);
			// Nine spine points from base to top sway by at most 0.08 times the height fraction u,
			// so the base stays fixed and only the top moves a full 0.08.
			for (int i = 0; i <= 8; i++) {
				final double u = i / 8.0;
				spine.add(base.add(Math.sin(f.now * 0.4 + u * 3.0) * 0.08 * u, h * u,
						Math.cos(f.now * 0.37 + u * 3.0) * 0.08 * u));
			}
			if (pass == 12) {
				// The outer water tube tapers from radius 0.55 at the base to 0.2 at the top and
				// narrows by up to 40% over its life. The pass 23 core is thinner and rotates the
				// opposite way.
				ArtsGeometry.tube(v, m, spine, 10,
						u -> (0.55 - 0.35 * u) * (1.0 - 0.4 * k),
						u -> 0.75 * (1.0 - k * 0.6), 0x5FA8E8, f.now * 0.1, 2.0);
			} else {
				ArtsGeometry.tube(v, m, spine, 8,
						u -> (0.3 - 0.2 * u) * (1.0 - 0.4 * k),
						u -> 0.5 * (1.0 - k), FOAM, -f.now * 0.15, 2.0);
			}
		} else if (pass == 14) {
			ArtsGeometry.ring(v, m, base.add(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0),
					0.5 + 2.4 * ArtsGeometry.easeOut(k), 0.2 * (1.0 - k) + 0.02, 32, FOAM,
					0.7 * (1.0 - k), f.now * 0.03, 3.0);
		}
	}
}
