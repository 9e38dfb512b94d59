/*
 * Draws The Duel's effect in three parts, picked by the frame's part number: a standing seal made
 * of a wall and a dome (part 0), ripples laid over the seal (part 1) and a ground shockwave (part
 * 2). passes reports which render pass numbers each part uses, and draw sends each pass to seal,
 * ripple or shockwave; while the frame is charging, every pass goes to ArtsCharge instead. Values
 * come from the packet vector: for part 0 its x is endurance and its y the ending kind, for part 1
 * it is the ripple's normal, and for part 2 its x is the radius the wave starts from. The static
 * SHOWN map is shared state: strength writes eased endurance into it while drawing, and tick drops
 * the entry near the seal's end. frame adds screen shakes and tick spawns particles, and each
 * one-off event is guarded by an ArtsPhoton mark per entity id.
 */
package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.emperor.TheDuel;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * How The Duel is drawn: the seal (part 0), the ripples on it (part 1) and the shockwave
 * (part 2).
 */
public final class TheDuelLook implements ArtsLook {

	/**
	 * Packed RGB colours, passed as the rgb argument of the vertex helpers or blended with
	 * ArtsGeometry.mix; endurance above 1 pulls the seal's edge and highlight toward GOLD.
	 */
	private static final int EDGE = 0x7FA8FF;
	private static final int HIGHLIGHT = 0xC9D8FF;
	private static final int RUNE = 0x3B2C7A;
	private static final int GOLD = 0xFFD86B;
	private static final int BACKING = 0x161034;
	private static final int CRACK = 0xEEF3FF;
	private static final int CRACK_DARK = 0x0B0820;
	private static final int WHITE = 0xF6F9FF;
	private static final int DUST = 0x8E8272;

	/**
	 * Texture repeat length in blocks.
	 */
	private static final double TILE = 3.2;
	/**
	 * Number of candidate cracks; each has its own damage threshold in cracks, so at most this
	 * many can show.
	 */
	private static final int CRACKS = 14;
	/**
	 * Number of motes cycling inside the wall, each with its own hashed speed, angle, radius and
	 * size.
	 */
	private static final int MOTES = 28;
	/**
	 * Beyond this distance the seal drops its fine detail.
	 */
	private static final double FINE = 96;
	/**
	 * Beyond this distance only the bare shell is drawn.
	 */
	private static final double FAR = 160;

	/**
	 * Per-entity eased endurance: the shown value and the time it was last updated.
	 */
	private static final Map<UUID, double[]> SHOWN = new HashMap<>();

	// region passes

	@Override
	public int passes(ArtsFrame f) {
		// While charging, every part draws ArtsCharge's passes instead of its own.
		if (f.charging()) {
			return ArtsCharge.PASSES;
		}

		return switch (f.part()) {
			// The pass numbers in each mask are exactly the cases handled by seal, ripple and
			// shockwave, so a new case in those switches needs its number added here too.
			case 0 -> ArtsGeometry.mask(2, 7, 8, 9, 13, 14, 15, 16, 17);
			case 1 -> ArtsGeometry.mask(16, 14, 13);
			case 2 -> ArtsGeometry.mask(0, 13, 14);
			// Unknown parts use no passes, matching the empty default in draw.
			default -> 0;
		};
	}

	@Override
	public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		if (f.charging()) {
			ArtsCharge.draw(pass, v, m, f, EDGE, BACKING);
			return;
		}

		switch (f.part()) {
			case 0 -> seal(pass, v, m, f);
			case 1 -> ripple(pass, v, m, f);
			case 2 -> shockwave(pass, v, m, f);
			default -> {
			}
		}
	}

	// endregion

	// region reading the packet

	/**
	 * How the seal ended, read from the packet's y; 0 while it still stands. An ending with
	 * kind 0 counts as kind 1.
	 */
	private static int ending(ArtsFrame f) {
		// A seal that still stands reports 0, whatever y holds.
		if (!f.ending) {
			return 0;
		}

		// y is rounded, so 2.6 reads as 3 and 0.4 as 0, which the next line turns into 1. Kinds 2
		// and 3 count as broken in seal, frame and tick; kind 1 sinks the wall and kind 4 lifts it
		// away.
		int kind = (int) Math.round(f.e.vector().y);
		return kind == 0 ? 1 : kind;
	}

	/**
	 * Endurance from the packet's x, eased over time toward its latest value.
	 */
	private static double strength(ArtsFrame f) {
		// The eased value is kept per entity id in SHOWN. The closing fraction is 1 - exp(-dt/4),
		// so after dt = 4 about 63% of the gap is closed: a shown 1.0 with target 0.5 becomes
		// about 0.68.
		double target = f.e.vector().x;
		double[] s = SHOWN.get(f.e.id());

		if (s == null) {
			// An ending seal that was never recorded gets no entry, so tick has nothing to remove
			// for it.
			if (f.ending) {
				return target;
			}
			// First sighting: take the value as it is and keep it.
			if (SHOWN.size() > 32) {
				// The map is static and shared by every seal. Above 32 entries it is emptied as a
				// whole, and each seal then restarts from its current target on its next call.
				SHOWN.clear();
			}
			SHOWN.put(f.e.id(), new double[]{target, f.now});
			return target;
		}

		// Only a forward step in time eases the value. A small backward step leaves it as it is,
		// and only a jump of more than 40 back snaps it.
		double dt = f.now - s[1];
		if (dt > 0) {
			s[0] += (target - s[0]) * (1 - Math.exp(-dt / 4));
			s[1] = f.now;
		} else if (dt < -40) {
			// Time jumped far backwards; snap to the current value.
			s[0] = target;
			s[1] = f.now;
		}
		return s[0];
	}

	/**
	 * Polar angle of the dome's still-open crown, shrinking to zero as the dome closes.
	 */
	private static double gap(double A, double closed) {
		// The full cap angle is asin(A / sphere radius), with the ratio capped at 1 so a sphere
		// smaller than A gives a right angle instead of NaN. Multiplying by (1 - closed) takes it
		// from the full cap at closed 0 down to zero at closed 1.
		return Math.asin(Math.min(1, A / TheDuel.sphere(A))) * (1 - closed);
	}

	// endregion

	// region the seal

	private void seal(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		// A is the radius from the packet and c the frame origin; all seal geometry below is
		// placed around c.
		double A = f.e.radius();
		Vec3 c = f.origin;
		int ending = ending(f);
		boolean broken = ending == 2 || ending == 3;
		// Detail falls to 1 beyond FINE and to 0 beyond FAR. Below 2 the segment counts are halved
		// and runes, motes and cracks are skipped; at 0 seams, sigils and the outer shell layer go
		// as well.
		int detail = f.distance > FAR ? 0 : f.distance > FINE ? 1 : 2;
		double presence = f.presence;

		double strength = strength(f);
		// damage is the shortfall below 1 and fed the excess above it, each clamped to 0..1.
		// Strength 0.7 gives damage 0.3 and fed 0; strength 1.4 gives damage 0 and fed 0.4, which
		// mixes GOLD into the edge colour by 0.26 and into the highlight by 0.2.
		double damage = Math.clamp(1 - strength, 0, 1);
		double fed = Math.clamp(strength - 1, 0, 1);
		int hex = ArtsGeometry.mix(EDGE, GOLD, fed * 0.65);
		int light = ArtsGeometry.mix(HIGHLIGHT, GOLD, fed * 0.5);

		// A weak seal drops out now and then, more often the weaker it is.
		double flicker = 1;
		// Each beat spans two units of f.now and rolls one hash. At strength 0.2 the dropout
		// threshold is (0.35 - 0.2) * 1.6 = 0.24, and a dropped beat dims the seal to 0.35 plus
		// 0.3 times a second hash.
		if (strength < 0.35) {
			int beat = (int) Math.floor(f.now / 2);
			if (ArtsGeometry.hash(f.seed() + 91, beat) < (0.35 - strength) * 1.6) {
				flicker = 0.35 + 0.3 * ArtsGeometry.hash(f.seed() + 93, beat);
			}
		}

		// While ending, formed is age minus endAge, floored at zero. grown's argument reaches 1 at
		// formed 20, and closed's argument runs from 0 at formed 16 to 1 at formed 30, so the dome
		// starts closing before the wall has finished growing to its height of 12.
		double formed = f.ending ? Math.max(0, f.age - f.endAge) : f.age;
		double grown = ArtsGeometry.easeOut(formed / 20);
		double closed = ArtsGeometry.smooth((formed - 16) / 14);
		double standing = 12.0 * grown;

		double bottom = -4;
		double top = standing;
		// Ending 1 sinks the top toward ground level 0 as endProgress goes to 1, while the foot
		// stays at -4.
		if (ending == 1) {
			top *= 1 - ArtsGeometry.smooth(f.endProgress);
		}
		// Ending 4 lifts the whole wall away, its foot faster than its top.
		if (ending == 4) {
			// Example: a lift of 5 moves the foot from -4 to 3 and the top from 12 to 17, so the
			// wall thins from 16 to 14 as it rises.
			double lift = ArtsGeometry.easeIn(f.endProgress) * 10;
			bottom += lift * 1.4;
			top += lift;
		}

		// glowing scales with presence and flicker, dims to 0.55 at zero strength and gains up to
		// 35% when fed: presence 1, flicker 1 and strength 0.5 give 0.775.
		double glowing = presence * flicker * (0.55 + 0.45 * Math.min(1, strength)) * (1 + 0.35 * fed);
		// Endings 3 and 4 flare the sigils: the factor starts at 2.6 and falls back to 1 as
		// endProgress nears 1.
		double sigilFlare = ending != 4 && ending != 3 ? 1 : 1 + 1.6 * Math.pow(1 - f.endProgress, 2);

		// One profile for every surface on the wall: bright at the top edge and around the
		// ground line, faded in at the foot.
		double shownTop = top;
		// top and bottom are reassigned above, so the lambda needs these unchanging copies, as
		// Java requires for captured locals.
		double shownBottom = bottom;
		DoubleUnaryOperator shape = h -> (0.5 + 0.5 * Math.max(
				ArtsGeometry.smooth(1 - (shownTop - h) / 3.0), ArtsGeometry.smooth(1 - Math.abs(h) / 2.5)))
				* ArtsGeometry.smooth((h - shownBottom) / 1.5);

		// Segment counts follow the radius within fixed bounds. A = 10 gives 44 wall columns and
		// 34 dome columns; below full detail these are halved to 22 and 17, with 6 dome rows.
		int around = (int) Math.clamp(A * 4.4, 40, 72);
		int domeAround = (int) Math.clamp(A * 3.4, 32, 56);
		int rings = 9;
		if (detail < 2) {
			around /= 2;
			domeAround /= 2;
			rings = 6;
		}

		switch (pass) {
			case 2 -> {
				// The dark crack shading is drawn in pass 2 only on an intact, damaged seal at
				// full detail.
				if (broken || damage <= 0 || detail < 2) {
					break;
				}
				// The base is shifted by top - standing, so cracks sink with the wall in ending 1
				// and rise with it in ending 4; healing fades them out early in any ending.
				cracks(v, m, f, c.add(0, top - standing, 0), A, standing, damage, true, presence * healing(f));
			}
			case 7 -> {
				// A broken seal draws shards here in place of the backing, filled dark because
				// this is pass 7.
				if (broken) {
					shards(pass, v, m, f, c, A, standing, closed, ending == 3, hex);
					return;
				}
				// The backing sits just inside the shell at A - 0.04. The dome backing is scaled
				// by closed, so it does not show while the crown is open.
				wall(v, m, c, A - 0.04, bottom, top, BACKING, 0.20 * presence, 0, 0, shape, around);
				dome(v, m, c, A, top, gap(A, closed), BACKING, 0.14 * presence * closed, 0, 0, domeAround, rings);
			}
			case 8, 17 -> {
				if (detail < 2) {
					return;
				}
				// On a broken seal the runes fade out over the first quarter of endProgress. Pass
				// 8 draws the rune bodies in RUNE, pass 17 a flickering highlight over them.
				double shown = broken ? 1 - ArtsGeometry.smooth(f.endProgress / 0.25) : 1;
				boolean body = pass == 8;
				runes(v, m, f, c, A, bottom, top, body ? RUNE : light,
						(body ? 0.5 : 0.5 * flicker) * presence * shown);
			}
			case 9, 15 -> {
				// Pass 9 draws the dark ground stains and pass 15 the lit discs; the two emblems
				// need full detail.
				if (detail > 0) {
					sigils(pass, v, m, f, c, A, presence, sigilFlare, detail == 2);
				}
			}
			case 13 -> {
				if (detail == 2) {
					motes(v, m, f, c, A, bottom, top, light,
							presence * (broken ? 1 - ArtsGeometry.smooth(f.endProgress / 0.30) : 1));
				}

				// The break flash is (1 - endAge/6) squared and is gone after endAge 6, so endAge
				// 3 gives a quarter of its 0.5 alpha. It sits at half the height the wall reached
				// and is GOLD for ending 3.
				if (broken) {
					double flash = Math.pow(Math.max(0, 1 - f.endAge / 6), 2);
					Vec3 at = c.add(0, standing * 0.5, 0);
					ArtsGeometry.glow(v, m, f.rotation, at, glowSize(at, A * 1.4, A * 0.7),
							ending == 3 ? GOLD : HIGHLIGHT, 0.50 * flash);
				}
			}
			case 14 -> {
				// Pass 14 outlines the shards; an intact seal gets its seams and its lit crack
				// lines here instead.
				if (broken) {
					shards(pass, v, m, f, c, A, standing, closed, ending == 3, hex);
					return;
				}
				if (detail == 0) {
					return;
				}
				seams(v, m, f, c, A, bottom, top, closed, grown, hex, light, glowing);

				if (damage > 0 && detail == 2) {
					cracks(v, m, f, c.add(0, top - standing, 0), A, standing, damage, false,
							presence * flicker * healing(f));
				}
			}
			case 16 -> {
				if (broken) {
					// When broken, one white flash covers the whole height the wall reached
					// (standing, not top) and fades as (1 - endAge/5) squared; the shards are then
					// filled in the edge colour over it.
					double flash = Math.pow(Math.max(0, 1 - f.endAge / 5), 2);
					int white = ending == 3 ? ArtsGeometry.mix(WHITE, GOLD, 0.45) : WHITE;
					wall(v, m, c, A, bottom, standing, white, 0.90 * flash, 0, 0, h -> 1, around);
					dome(v, m, c, A, standing, gap(A, closed), white, 0.70 * flash * closed, 0, 0, domeAround, rings);
					shards(pass, v, m, f, c, A, standing, closed, ending == 3, hex);
					return;
				}
				// The intact shell has two layers: the main one at A in the edge colour and, above
				// detail 0, a fainter one 0.1 further out in the highlight colour. Its texture
				// offsets move the opposite way, so the two patterns slide past each other.
				wall(v, m, c, A, bottom, top, hex, 0.55 * glowing, f.age * 0.0023, f.age * 0.0011, shape, around);
				dome(v, m, c, A, top, gap(A, closed), hex, 0.45 * glowing * (0.4 + 0.6 * closed), f.age * 0.0015,
						f.age * 0.001, domeAround, rings);
				if (detail == 0) {
					return;
				}
				wall(v, m, c, A + 0.1, bottom, top, light, 0.2 * glowing, -f.age * 0.0017 + 0.37,
						-f.age * 0.0008 + 0.5, shape, around);
				dome(v, m, c, A + 0.1, top, gap(A, closed), light, 0.16 * glowing * closed, -f.age * 0.001 + 0.3,
						0.5, domeAround, rings);
			}
			default -> {
			}
		}
	}

	private static double healing(ArtsFrame f) {
		// Returns 1 while the seal stands. Once it is ending, the argument reaches 1 at
		// endProgress 0.35, so the cracks fade out early in the end.
		return f.ending ? 1 - ArtsGeometry.smooth(f.endProgress / 0.35) : 1;
	}

	/**
	 * Also capped at most, and the distance cap floors at 0.3: a size of 5 at a point 3 blocks
	 * from the camera gives 1.8.
	 */
	private static double glowSize(Vec3 at, double size, double most) {
		// Never larger than the distance to the camera allows.
		return Math.min(Math.min(size, most), Math.max(0.3, at.length() - 1.2));
	}

	// endregion

	// region surfaces

	/**
	 * Brightens surfaces seen edge-on and dims those facing the camera.
	 */
	private static double rimAt(double nx, double ny, double nz, double px, double py, double pz, double len) {
		// Positions are relative to the camera, so p / len is the view direction. With a unit
		// normal the dot product runs from 0 edge-on to 1 face-on; a zero-length view returns full
		// brightness.
		if (len < 1e-6) {
			return 1;
		}
		double facing = Math.abs((nx * px + ny * py + nz * pz) / len);
		// Face-on gives 0.45 and edge-on 1; a facing of 0.5 gives about 0.67.
		return 0.45 + 0.55 * Math.pow(1 - facing, 1.3);
	}

	/**
	 * Fades geometry that comes close to the camera.
	 */
	private static double near(double len) {
		// Rises linearly between distances 1 and 5.5 and is floored at 0.1: distance 3.25 gives
		// 0.5, and anything within 1.45 gives 0.1.
		return Math.clamp((len - 1) / 4.5, 0.1, 1);
	}

	private static double near(Vec3 p) {
		return near(p.length());
	}

	private static void put(VertexConsumer v, Matrix4f m, double x, double y, double z, double u, double w, int rgb,
			double alpha) {
		// Alpha is clamped to 0..1 and scaled to a 0..255 integer by truncation, so 0.5 becomes
		// 127.
		FireGeometry.vertex(v, m, x, y, z, (float) u, (float) w, rgb, (int) (Math.clamp(alpha, 0, 1) * 255));
	}

	/**
	 * The wall: a cylinder around c from y0 to y1, its alpha shaped by height.
	 */
	private static void wall(VertexConsumer v, Matrix4f m, Vec3 c, double r, double y0, double y1, int rgb, double alpha,
			double uShift, double vShift, DoubleUnaryOperator shape, int ring) {
		// Walls that are nearly invisible or nearly flat emit nothing.
		if (alpha <= 0.004 || y1 - y0 <= 0.02) {
			return;
		}

		// Rows are about 1.8 blocks tall, clamped to 2..12, so the usual 16-block wall gets
		// ceil(8.9) = 9 rows.
		int rows = (int) Math.clamp(Math.ceil((y1 - y0) / 1.8), 2, 12);
		// A whole number of texture repeats around the circumference keeps the seam continuous
		// where the last column meets the first: r = 10 gives 62.8 / 3.2 = 19.6, rounded to 20.
		double tiles = Math.max(1, Math.round(2 * Math.PI * r / TILE));

		// The profile is read once per height, not once per vertex.
		double[] heights = new double[rows + 1];
		double[] bright = new double[rows + 1];
		for (int k = 0; k <= rows; k++) {
			heights[k] = y0 + (y1 - y0) * k / rows;
			bright[k] = alpha * shape.applyAsDouble(heights[k]);
		}

		double cx = c.x, cy = c.y, cz = c.z;
		// Starts at angle 0. Each column's far edge becomes the next column's near edge, so cos
		// and sin are worked out once per column.
		double x0 = 1, z0 = 0;
		for (int i = 0; i < ring; i++) {
			double t0 = (double) i / ring, t1 = (double) (i + 1) / ring;
			double x1 = Math.cos(t1 * Math.PI * 2), z1 = Math.sin(t1 * Math.PI * 2);

			for (int k = 0; k < rows; k++) {
				// Four vertices per cell: lower and upper at the near angle, then upper and lower
				// at the far angle. The texture's v decreases by 1/TILE per block of height.
				wallVertex(v, m, cx, cy, cz, r, x0, z0, heights[k], uShift + t0 * tiles, vShift - heights[k] / TILE, rgb, bright[k]);
				wallVertex(v, m, cx, cy, cz, r, x0, z0, heights[k + 1], uShift + t0 * tiles, vShift - heights[k + 1] / TILE, rgb, bright[k + 1]);
				wallVertex(v, m, cx, cy, cz, r, x1, z1, heights[k + 1], uShift + t1 * tiles, vShift - heights[k + 1] / TILE, rgb, bright[k + 1]);
				wallVertex(v, m, cx, cy, cz, r, x1, z1, heights[k], uShift + t1 * tiles, vShift - heights[k] / TILE, rgb, bright[k]);
			}

			x0 = x1;
			z0 = z1;
		}
	}

	private static void wallVertex(VertexConsumer v, Matrix4f m, double cx, double cy, double cz, double r, double dx,
			double dz, double h, double u, double w, int rgb, double alpha) {
		double px = cx + dx * r;
		double py = cy + h;
		double pz = cz + dz * r;

		// The distance from the camera feeds both the rim fade and the near fade.
		double view = Math.sqrt(px * px + py * py + pz * pz);
		put(v, m, px, py, pz, u, w, rgb, alpha * rimAt(dx, 0, dz, px, py, pz, view) * near(view));
	}

	/**
	 * The roof: the cap of a large sphere resting on the wall top, with an opening of the given
	 * polar angle at its crown.
	 */
	private static void dome(VertexConsumer v, Matrix4f m, Vec3 c, double A, double top, double open, int rgb,
			double alpha, double uShift, double vShift, int ring, int rise) {
		if (alpha <= 0.004) {
			return;
		}

		double big = TheDuel.sphere(A);
		// cap is the polar angle at which the big sphere's horizontal radius equals A, where its
		// edge meets the wall.
		double cap = Math.asin(Math.min(1, A / big));
		// An opening within 0.01 radians of the whole cap leaves nothing worth drawing.
		if (open >= cap - 0.01) {
			return;
		}

		// The sphere's centre, placed so its cap meets the wall top.
		double sx = c.x, sy = c.y + top + TheDuel.rise(A) - big, sz = c.z;

		double[] sinP = new double[rise + 1];
		double[] cosP = new double[rise + 1];
		double[] lit = new double[rise + 1];
		for (int k = 0; k <= rise; k++) {
			// Rows run from the edge of the opening out to the rim. Alpha grows with the square of
			// polar / cap, from 0.3 of alpha at the very crown to full alpha at the rim.
			double polar = open + (cap - open) * k / rise;
			double toward = polar / cap;
			sinP[k] = Math.sin(polar);
			cosP[k] = Math.cos(polar);
			lit[k] = alpha * (0.30 + 0.70 * toward * toward);
		}

		double ca0 = 1, sa0 = 0;
		// ring counts the columns around the dome and rise the rows from crown to rim; seal passes
		// them as domeAround and rings.
		for (int i = 0; i < ring; i++) {
			double az = (i + 1) * Math.PI * 2 / ring;
			double ca1 = Math.cos(az), sa1 = Math.sin(az);

			for (int k = 0; k < rise; k++) {
				domeVertex(v, m, sx, sy, sz, c, big, sinP[k], cosP[k], ca0, sa0, rgb, lit[k], uShift, vShift);
				domeVertex(v, m, sx, sy, sz, c, big, sinP[k + 1], cosP[k + 1], ca0, sa0, rgb, lit[k + 1], uShift, vShift);
				domeVertex(v, m, sx, sy, sz, c, big, sinP[k + 1], cosP[k + 1], ca1, sa1, rgb, lit[k + 1], uShift, vShift);
				domeVertex(v, m, sx, sy, sz, c, big, sinP[k], cosP[k], ca1, sa1, rgb, lit[k], uShift, vShift);
			}

			ca0 = ca1;
			sa0 = sa1;
		}
	}

	private static void domeVertex(VertexConsumer v, Matrix4f m, double sx, double sy, double sz, Vec3 c, double big,
			double sinP, double cosP, double ca, double sa, int rgb, double alpha, double uShift, double vShift) {
		// n is the unit direction from the sphere's centre; it is used both as the offset (times
		// big) and as the normal for the rim fade.
		double nx = sinP * ca, ny = cosP, nz = sinP * sa;
		double px = sx + nx * big, py = sy + ny * big, pz = sz + nz * big;

		double view = Math.sqrt(px * px + py * py + pz * pz);
		// The texture is projected straight down, in TILE units measured from c, so the pattern
		// follows world x and z rather than the curve of the sphere.
		put(v, m, px, py, pz, uShift + (px - c.x) / TILE, vShift + (pz - c.z) / TILE, rgb,
				alpha * rimAt(nx, ny, nz, px, py, pz, view) * near(view));
	}

	// endregion

	// region runes

	/**
	 * Three rune bands on the wall: two near its foot and one just below its top.
	 */
	private static void runes(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double A, double bottom, double top,
			int rgb, double alpha) {
		// Nothing is drawn while less than half a block of wall stands above ground level 0.
		if (alpha <= 0.004 || top - Math.max(0, bottom) < 0.5) {
			return;
		}

		Vec3 up = new Vec3(0, 1, 0);
		int seed = f.seed();

		// The foot bands fade in once the wall has risen past them, the top band later.
		double base = Math.max(0, bottom + 4);
		// base is 0 while the foot is at -4 and rises with the foot in ending 4. footIn ramps in
		// while the top climbs from 1 to 3 above base, topIn from 4 to 7.
		double footIn = ArtsGeometry.smooth((top - base - 1.0) / 2.0);
		double topIn = ArtsGeometry.smooth((top - base - 4.0) / 3.0);

		// The bands sit at 1.0 and 2.55 above base and at 0.85 below the top, 0.08 outside the
		// shell, and scroll at different speeds and directions; each rune's brightness is noise
		// over age and its index.
		ArtsGeometry.runeBand(v, m, c.add(0, base + 1.0, 0), up, A + 0.08, 1.3, count(A, 1.7), seed + 1, f.age * 0.0045,
				0.16, rgb, alpha * footIn,
				k -> 0.55 + 0.45 * ArtsGeometry.noise(f.age * 0.05 + k * 1.7, seed + 3));
		ArtsGeometry.runeBand(v, m, c.add(0, base + 2.55, 0), up, A + 0.08, 0.8, count(A, 1.1), seed + 5, -f.age * 0.0031 + 0.4,
				0.30, rgb, alpha * 0.75 * footIn,
				k -> 0.5 + 0.5 * ArtsGeometry.noise(f.age * 0.07 + k * 2.3, seed + 7));
		ArtsGeometry.runeBand(v, m, c.add(0, top - 0.85, 0), up, A + 0.08, 1.0, count(A, 1.5), seed + 9, f.age * 0.0024 + 1.1,
				0.22, rgb, alpha * 0.85 * topIn,
				k -> 0.55 + 0.45 * ArtsGeometry.noise(f.age * 0.04 + k * 1.3, seed + 11));
	}

	private static int count(double A, double per) {
		// The glyph count is the circumference divided by the spacing, clamped to 12..64: A = 10
		// with spacing 1.7 gives round(36.96) = 37.
		return Math.clamp(Math.round(2 * Math.PI * A / per), 12, 64);
	}

	// endregion

	// region detail

	/**
	 * Glowing bands at the wall's foot and top, and a ring at the dome's crown while it closes.
	 */
	private static void seams(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double A, double bottom, double top,
			double closed, double grown, int line, int bright, double alpha) {
		Vec3 up = new Vec3(0, 1, 0);
		// Rings use A * 4 segments, clamped to 40..64, with one texture repeat per 6 blocks of
		// circumference and at least 1.
		int ring = (int) Math.clamp(A * 4, 40, 64);
		double tiles = Math.max(1, Math.round(2 * Math.PI * A / 6));
		// With the foot at -4 the foot band sits at -0.25; in ending 4 it follows the lifted foot.
		double foot = Math.max(-0.25, bottom + 4 - 0.25);

		// Only drawn while the wall stands above the foot band.
		if (top > foot + 0.3) {
			ArtsGeometry.band(v, m, c.add(0, foot, 0), up, A + 0.03, 0.75, ring, line,
					0.5 * alpha, f.age * 0.01, tiles, 0);
		}
		// The top band is brighter while the wall grows: the factor is 2.5 at grown 0 and falls to
		// 1 at grown 1.
		ArtsGeometry.band(v, m, c.add(0, top - 0.4, 0), up, A + 0.04, 0.55, ring, bright,
				0.6 * alpha * (1 + 1.5 * (1 - grown)), -f.age * 0.008, tiles, 0);

		// The crown ring is drawn in the plane of the dome's opening.
		if (closed <= 0 || closed >= 1) {
			return;
		}

		double big = TheDuel.sphere(A);
		double open = gap(A, closed);
		// The edge of the opening lies big * cos(open) above the sphere's centre, with radius big
		// * sin(open). The ring's alpha follows sin(closed * pi) and peaks at closed 0.5.
		Vec3 crown = c.add(0, top + TheDuel.rise(A) - big + big * Math.cos(open), 0);
		ArtsGeometry.ring(v, m, crown, up, big * Math.sin(open), 0.6, 48, bright,
				0.8 * alpha * Math.sin(closed * Math.PI), f.age * 0.02, 6);
	}

	/**
	 * Cracks that appear as damage grows. Each has a fixed threshold, so the same cracks always
	 * appear first.
	 */
	private static void cracks(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double A, double top, double damage,
			boolean body, double alpha) {
		// The top passed in is standing, not the shown top; walls under 2.6 blocks get no cracks.
		if (top < 2.6 || alpha <= 0.004) {
			return;
		}
		int seed = f.seed();

		for (int k = 0; k < CRACKS; k++) {
			// For hashes between 0 and 1, thresholds climb with k: k = 0 starts between 0.06 and
			// 0.093, k = 13 between 0.784 and 0.818. Each crack then grows over the next 0.15 of
			// damage.
			double threshold = 0.06 + 0.78 * (k + ArtsGeometry.hash(seed + 11, k) * 0.6) / CRACKS;
			double grown = Math.clamp((damage - threshold) / 0.15, 0, 1);
			if (grown <= 0) {
				continue;
			}

			double angle = ArtsGeometry.hash(seed + 13, k) * Math.PI * 2;
			double y = 1.2 + ArtsGeometry.hash(seed + 17, k) * (top - 2.4);
			double heading = ArtsGeometry.hash(seed + 19, k) * Math.PI * 2;
			// A full crack has 6 to 11 segments. shown reveals them as grown rises, starting at 2
			// as soon as grown is above zero.
			int steps = 6 + (int) (ArtsGeometry.hash(seed + 23, k) * 6);
			int shown = Math.min(steps, 1 + (int) Math.ceil(grown * steps));

			ArrayList<Vec3> pts = new ArrayList<>(shown + 1);
			pts.add(onWall(c, A, angle, y));
			double branchAngle = angle, branchY = y, branchHeading = heading;

			for (int s = 1; s <= shown; s++) {
				// Each step turns the heading by a hashed amount, then walks len along it.
				// Dividing the horizontal part by A turns arc length into an angle around the
				// wall, and y is kept 0.2 inside the wall's ends.
				heading += (ArtsGeometry.hash(seed + k * 31, s) - 0.5) * 1.1;
				double len = 0.7 + 0.6 * ArtsGeometry.hash(seed + k * 37, s);
				angle += Math.cos(heading) * len / A;
				y = Math.clamp(y + Math.sin(heading) * len, 0.2, top - 0.2);
				pts.add(onWall(c, A, angle, y));

				if (s == 2) {
					// A branch may split off here.
					branchAngle = angle;
					branchY = y;
					branchHeading = heading + (ArtsGeometry.hash(seed + 43, k) < 0.5 ? -1 : 1)
							* (0.7 + 0.5 * ArtsGeometry.hash(seed + 47, k));
				}
			}

			double flick = 0.75 + 0.25 * ArtsGeometry.noise(f.age * 0.3 + k * 3.1, seed + 29);
			// there fades a crack in over the first third of its growth. The light line also
			// flickers with noise; the dark body does not.
			double there = ArtsGeometry.smooth(grown * 3);

			line(v, m, pts, body, alpha * there * (body ? 1 : flick));

			// Cracks whose hash is at most 0.7 branch, and only once three segments show. The
			// branch starts at the second point and grows up to four segments.
			if (shown >= 3 && !(ArtsGeometry.hash(seed + 41, k) > 0.7)) {
				ArrayList<Vec3> branch = new ArrayList<>(5);
				branch.add(onWall(c, A, branchAngle, branchY));
				int length = Math.min(4, shown - 2);
				for (int s = 1; s <= length; s++) {
					branchHeading += (ArtsGeometry.hash(seed + k * 53, s) - 0.5) * 1.2;
					double len = 0.5 + 0.5 * ArtsGeometry.hash(seed + k * 59, s);
					branchAngle += Math.cos(branchHeading) * len / A;
					branchY = Math.clamp(branchY + Math.sin(branchHeading) * len, 0.2, top - 0.2);
					branch.add(onWall(c, A, branchAngle, branchY));
				}
				line(v, m, branch, body, alpha * there * (body ? 0.8 : 0.80 * flick));
			}
		}
	}

	/**
	 * The same crack, two ways: in the body pass a wide dark shade, otherwise a thin line of
	 * light.
	 */
	private static void line(VertexConsumer v, Matrix4f m, List<Vec3> pts, boolean body, double alpha) {
		if (body) {
			// Both ribbons taper along their length: the dark one from 0.20 to 0.10 wide at 0.55
			// of alpha, the light one from 0.075 to about 0.034.
			ArtsGeometry.ribbon(v, m, pts, t -> 0.20 * (1 - 0.5 * t), t -> alpha * 0.55, CRACK_DARK, 0, 1);
		} else {
			ArtsGeometry.ribbon(v, m, pts, t -> 0.075 * (1 - 0.55 * t), t -> alpha, CRACK, 0, 1);
		}
	}

	/**
	 * Puts an angle and a height above c at 0.09 beyond radius A, between the backing at A - 0.04
	 * and the outer layer at A + 0.1.
	 */
	private static Vec3 onWall(Vec3 c, double A, double angle, double y) {
		// Just outside the wall's surface.
		return new Vec3(c.x + Math.cos(angle) * (A + 0.09), c.y + y, c.z + Math.sin(angle) * (A + 0.09));
	}

	/**
	 * Ground discs under the seal, and two emblems along its axis.
	 */
	private static void sigils(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double A, double alpha,
			double glow, boolean marks) {
		// The ground discs take a world position and the camera, unlike the camera-relative shell.
		Vec3 world = f.world(c);
		boolean stain = pass == 9;

		// backOut overshoots, and the 1.06 cap limits how far the inner disc swells past full size
		// as it unfolds.
		double unfold = Math.min(1.06, ArtsGeometry.backOut(f.age / 16));
		ArtsGeometry.groundDisc(v, m, f.camera, world, A * 0.62 * unfold, f.age * 0.0035, stain ? BACKING : GOLD,
				(stain ? 0.38 : 0.5 * glow) * alpha);
		ArtsGeometry.groundDisc(v, m, f.camera, world, A * 1.035 * ArtsGeometry.smooth(f.age / 12), -f.age * 0.002 + 0.7,
				stain ? BACKING : EDGE, (stain ? 0.12 : 0.22) * alpha);

		if (!marks) {
			return;
		}

		// The emblems sit at plus and minus A/2 along the line between the first two points and
		// turn in opposite directions; the negative one has a 0.45 phase offset.
		Vec3 axis = axis(f);
		for (int s = -1; s <= 1; s += 2) {
			Vec3 at = world.add(axis.scale(s * A * 0.50));
			ArtsGeometry.groundDisc(v, m, f.camera, at, 1.9 * unfold, s * f.age * 0.012 + (s > 0 ? 0 : 0.45),
					stain ? BACKING : GOLD, (stain ? 0.42 : 0.62 * glow) * alpha);
		}
	}

	/**
	 * Horizontal direction from the effect's first point to its second.
	 */
	private static Vec3 axis(ArtsFrame f) {
		List<Vec3> pts = f.e.points();
		// With fewer than two points, or with points within 0.01 of each other horizontally, the x
		// axis is used.
		if (pts.size() < 2) {
			return new Vec3(1, 0, 0);
		}

		Vec3 d = new Vec3(pts.get(1).x - pts.get(0).x, 0, pts.get(1).z - pts.get(0).z);
		return d.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : d.normalize();
	}

	// endregion

	// region the release

	/**
	 * Motes rising inside the wall.
	 */
	private static void motes(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double A, double bottom, double top,
			int rgb, double alpha) {
		if (alpha <= 0.004 || top < 1) {
			return;
		}
		int seed = f.seed();
		// Kept above the wall's foot.
		double low = Math.max(0, bottom + 4) + 0.2;

		// Each mote loops: life is the fractional part of age * speed plus a hashed offset, so at
		// speed 0.01 a mote climbs from low to 0.2 under the top once every 100 units of age.
		// sin(life * pi) fades it in and out at both ends of the climb.
		for (int i = 0; i < MOTES; i++) {
			double speed = 0.010 + 0.012 * ArtsGeometry.hash(seed + 51, i);
			double life = frac(f.age * speed + ArtsGeometry.hash(seed + 53, i));
			double angle = ArtsGeometry.hash(seed + 55, i) * Math.PI * 2 + f.age * 0.0015 * (ArtsGeometry.hash(seed + 57, i) - 0.5)
					+ Math.sin(life * 3 + i) * 0.02;
			// Radius is 0.3 to 1.2 inside the wall, and motes whose hash falls under 0.2 turn
			// GOLD.
			double r = A - 0.3 - 0.9 * ArtsGeometry.hash(seed + 59, i);
			double y = low + life * (top - low - 0.2);

			Vec3 at = new Vec3(c.x + Math.cos(angle) * r, c.y + y, c.z + Math.sin(angle) * r);
			ArtsGeometry.glow(v, m, f.rotation, at, 0.08 + 0.12 * ArtsGeometry.hash(seed + 61, i),
					ArtsGeometry.hash(seed + 63, i) < 0.2 ? GOLD : rgb,
					alpha * Math.sin(life * Math.PI) * 0.75);
		}
	}

	private static double frac(double x) {
		// The fractional part stays in 0..1 for negative input too: -0.25 gives 0.75.
		return x - Math.floor(x);
	}

	/**
	 * The broken seal as flying panes: from the wall and, if it had closed, from the dome.
	 */
	private static void shards(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double A, double top,
			double closed, boolean burst, int rgb) {
		double t = f.endAge;
		// Shards fade as (1 - endProgress) to the power 1.2, and their motion uses endAge as the
		// time t.
		double fade = Math.pow(1 - f.endProgress, 1.2);
		if (fade <= 0.004 || top < 0.8) {
			return;
		}
		int seed = f.seed();
		// The number of wall shards grows with the radius and with the height reached: A = 10 and
		// top 12 give 32, clamped to 12..48. A dome that was at least half closed adds 14 more.
		int wall = (int) Math.clamp(A * 3.2 * Math.max(0.3, top / 12), 12, 48);
		int total = wall + (closed >= 0.5 ? 14 : 0);

		double big = TheDuel.sphere(A);
		double cap = Math.asin(Math.min(1, A / big));
		Vec3 crown = c.add(0, top + TheDuel.rise(A) - big, 0);
		double camX = f.camera.x, camY = f.camera.y, camZ = f.camera.z;
		// floor is the world height of the seal's base; it sets the start of the ground probe and
		// is the fallback rest height.
		double floor = c.y + camY;

		for (int i = 0; i < total; i++) {
			boolean wallShard = i < wall;
			Vec3 n, at;

			if (wallShard) {
				// Wall shards are spread evenly by angle with some jitter, at heights from 0.3 up
				// to 0.3 below the top.
				double a = (i + 0.8 * ArtsGeometry.hash(seed + 71, i)) / wall * Math.PI * 2;
				double y = 0.3 + ArtsGeometry.hash(seed + 73, i) * Math.max(0.1, top - 0.6);
				n = new Vec3(Math.cos(a), 0, Math.sin(a));
				at = c.add(n.scale(A)).add(0, y, 0);
			} else {
				// The square root spreads dome shards over the cap's area instead of crowding them
				// at the crown.
				double polar = cap * Math.sqrt(ArtsGeometry.hash(seed + 75, i));
				double az = ArtsGeometry.hash(seed + 77, i) * Math.PI * 2;
				n = new Vec3(Math.sin(polar) * Math.cos(az), Math.cos(polar), Math.sin(polar) * Math.sin(az));
				at = crown.add(n.scale(big));
			}
			Vec3 flat = new Vec3(n.x, 0, n.z);
			// A shard from the very crown has no horizontal direction, so one is taken from its
			// index.
			flat = flat.lengthSqr() < 1e-4 ? new Vec3(Math.cos(i), 0, Math.sin(i)) : flat.normalize();

			double out, up;
			// Ending 3 throws shards outward fast, levelling off at 7 to 13.3 blocks with a time
			// constant of 10; other breaks drift out linearly. Height follows up * t - 0.0225 * t
			// squared, a small upward kick pulled down by constant gravity.
			if (burst) {
				out = (0.5 + 0.45 * ArtsGeometry.hash(seed + 79, i)) * 14 * (1 - Math.exp(-t / 10));
				up = 0.15 + 0.20 * ArtsGeometry.hash(seed + 81, i);
			} else {
				out = (0.07 + 0.12 * ArtsGeometry.hash(seed + 79, i)) * t;
				up = 0.03 + 0.08 * ArtsGeometry.hash(seed + 81, i);
			}
			Vec3 spinAt = at.add(flat.scale(out)).add(0, up * t - 0.0225 * t * t, 0);

			// Shards come to rest on the ground instead of falling through it.
			if (spinAt.y < c.y + 6) {
				// Only shards lower than 6 above the base look for the ground. The lookup starts
				// 1.5 above the base, and a result equal to that probe height falls back to the
				// base height.
				double probe = floor + 1.5;
				double ground = ArtsGeometry.ground(spinAt.x + camX, probe, spinAt.z + camZ);
				// The rest height is converted back to camera-relative and keeps the shard 0.15
				// above the surface.
				double rest = (ground == probe ? floor : ground) - camY + 0.15;
				if (spinAt.y < rest) {
					spinAt = new Vec3(spinAt.x, rest, spinAt.z);
				}
			}

			// Each shard gets a hashed rotation axis, normalized for spin, with straight up as the
			// fallback when the components nearly cancel.
			Vec3 axis = new Vec3(ArtsGeometry.hash(seed + 83, i) - 0.5, ArtsGeometry.hash(seed + 85, i) - 0.5, ArtsGeometry.hash(seed + 87, i) - 0.5);
			axis = axis.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : axis.normalize();
			double spin = (burst ? 0.22 : 0.10) * (0.4 + ArtsGeometry.hash(seed + 89, i)) * t;
			// Dome shards are 0.8 the size of wall shards, and pane bends each shard to the radius
			// it came from.
			double size = (wallShard ? 1 : 0.8) * (0.9 + 0.9 * ArtsGeometry.hash(seed + 91, i));

			pane(pass, v, m, spinAt, n, axis, spin, size, wallShard ? A : big, seed + i * 13, rgb, fade);
		}
	}

	/**
	 * One shard: an irregular polygon bent to the surface it came from and turned about its
	 * axis. Outlined in pass 14, filled otherwise.
	 */
	private static void pane(int pass, VertexConsumer v, Matrix4f m, Vec3 at, Vec3 n, Vec3 axis, double spin, double size,
			double curve, int seed, int rgb, double alpha) {
		// The centre is nudged 0.04 along the spun normal; the fan of triangles meets there.
		Vec3 center = at.add(spin(n.scale(0.04), axis, spin));

		// Panes fade from invisible at 1 block from the camera to full at 4.
		double eye = Math.clamp((center.length() - 1) / 3, 0, 1);
		if (alpha * eye <= 0.004) {
			return;
		}

		Vec3 side = ArtsGeometry.perpendicular(n);
		Vec3 up = n.cross(side);
		// 5 or 6 corners at jittered angles, each 0.5 to 1.05 of size from the centre, stretched
		// 1.15 vertically.
		int corners = 5 + (int) (ArtsGeometry.hash(seed, 1) * 2);

		Vec3[] pts = new Vec3[corners];
		double[] us = new double[corners];
		double[] ws = new double[corners];
		for (int j = 0; j < corners; j++) {
			double g = (j + (ArtsGeometry.hash(seed, j + 3) - 0.5) * 0.7) * Math.PI * 2 / corners;
			double r = size * (0.5 + 0.55 * ArtsGeometry.hash(seed, j + 11));
			double sx = Math.cos(g) * r;
			double sy = Math.sin(g) * r * 1.15;
			// Bent back toward the surface's curvature.
			Vec3 local = side.scale(sx).add(up.scale(sy)).subtract(n.scale((sx * sx + sy * sy) / (2 * curve)));
			// The sag (sx² + sy²) / (2 * curve) is the small-angle depth of a circle of radius
			// curve, so a corner 1 block out on a radius-10 wall moves 0.05 back along the normal.
			pts[j] = at.add(spin(local, axis, spin));
			us[j] = 0.5 + sx / TILE;
			ws[j] = 0.5 + sy / TILE;
		}

		// Pass 14 closes the outline by repeating the first corner.
		if (pass == 14) {
			ArrayList<Vec3> loop = new ArrayList<>(corners + 1);
			for (Vec3 p : pts) {
				loop.add(p);
			}
			loop.add(pts[0]);
			ArtsGeometry.ribbon(v, m, loop, u -> 0.045, u -> alpha * eye * 0.7, HIGHLIGHT, 0, 1);
			return;
		}

		// Pass 7 fills the pane dark in BACKING at 0.32; other passes fill it in rgb at 0.85, both
		// scaled by ArtsGeometry.rim of the spun normal.
		double lit = (pass == 7 ? 0.32 : 0.85) * alpha * eye * ArtsGeometry.rim(spin(n, axis, spin), center);
		int color = pass == 7 ? BACKING : rgb;
		for (int j = 0; j < corners; j++) {
			int k = (j + 1) % corners;
			// Each triangle is sent as a quad with its last corner repeated, so the polygon is
			// drawn as a fan around the centre.
			ArtsGeometry.vertex(v, m, center, 0.5, 0.5, color, lit);
			ArtsGeometry.vertex(v, m, pts[j], us[j], ws[j], color, lit);
			ArtsGeometry.vertex(v, m, pts[k], us[k], ws[k], color, lit);
			ArtsGeometry.vertex(v, m, pts[k], us[k], ws[k], color, lit);
		}
	}

	/**
	 * Rodrigues' rotation about an arbitrary axis.
	 */
	private static Vec3 spin(Vec3 p, Vec3 axis, double angle) {
		// The formula needs axis at unit length; shards normalizes it before passing it to pane.
		double cos = Math.cos(angle), sin = Math.sin(angle);
		return p.scale(cos).add(axis.cross(p).scale(sin)).add(axis.scale(axis.dot(p) * (1 - cos)));
	}

	// endregion

	// region ripple

	/**
	 * The seal's wall and dome relative to the camera, so ripples can be laid onto its surface.
	 */
	private record Seal(double cx, double cy, double cz, double radius, double top) {

		static Seal of(ArtsFrame f) {
			// The second point's horizontal distance from the first gives the radius, and its
			// height above the first gives the wall top; the result is camera-relative like the
			// rest of the drawing.
			List<Vec3> pts = f.e.points();
			if (pts.size() < 2) {
				return null;
			}

			Vec3 c = pts.get(0), rim = pts.get(1);
			double r = Math.hypot(rim.x - c.x, rim.z - c.z);
			double top = rim.y - c.y;
			// A seal under a block in radius or height counts as absent, and ripples then lie on
			// their own plane.
			if (r < 1 || top < 1) {
				return null;
			}

			return new Seal(c.x - f.camera.x, c.y - f.camera.y, c.z - f.camera.z, r, top);
		}

		/**
		 * Projects a point onto the dome, or onto the wall if it lies below the wall top.
		 */
		void onto(double px, double py, double pz, double lift, double[] out) {
			// Points at or below the wall top go straight to the wall. Higher ones are pushed out
			// from the sphere's centre to its surface plus lift.
			if (py - cy <= top) {
				wallPoint(px, py, pz, lift, out);
				return;
			}
			double big = TheDuel.sphere(radius);
			double sy = cy + top + TheDuel.rise(radius) - big;
			double dx = px - cx, dy = py - sy, dz = pz - cz;
			double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (r < 1e-6) {
				dx = 0;
				dy = 1;
				dz = 0;
				r = 1;
			}
			double k = (big + lift) / r;
			out[0] = cx + dx * k;
			out[1] = sy + dy * k;
			out[2] = cz + dz * k;
			// Below the dome's rim the point belongs on the wall.
			if (out[1] < cy + top) {
				// They are projected again at the wall-top height, which pins them to the upper
				// edge of the wall.
				wallPoint(px, cy + top, pz, lift, out);
			}
		}

		/**
		 * Projects a point horizontally onto the wall.
		 */
		private void wallPoint(double px, double py, double pz, double lift, double[] out) {
			double dx = px - cx, dz = pz - cz;
			double r = Math.sqrt(dx * dx + dz * dz);
			// A point on the axis has no horizontal direction, so +x is used.
			if (r < 1e-6) {
				dx = 1;
				dz = 0;
				r = 1;
			}
			double k = (radius + lift) / r;
			out[0] = cx + dx * k;
			out[1] = py;
			out[2] = cz + dz * k;
		}
	}

	private void ripple(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		double length = f.e.duration();
		// t is age over duration, clamped to 0..1, and drives every stage of the ripple.
		double t = Math.clamp(f.age / length, 0, 1);
		double size = f.e.radius();
		Vec3 n = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : f.e.vector().normalize();

		Vec3 at = f.origin;
		int seed = f.seed();

		double dist = at.length();
		// eye rises from 0.1 up to full at 4.5 blocks. fade is (1 - t) to the power 1.5 times eye,
		// so t = 0.5 at full eye gives about 0.35.
		double eye = Math.clamp((dist - 1.5) / 3, 0.1, 1);
		double fade = Math.pow(1 - t, 1.5) * eye;
		if (fade <= 0.004) {
			return;
		}

		// Ripples follow the seal's surface when there is one, and stay small against it.
		Seal seal = Seal.of(f);
		// widest limits ripple size by distance to the camera and, on a seal, to 0.32 of its
		// radius: a radius of 10 allows 3.2.
		double widest = Math.max(0.3, dist - 1.2);
		if (seal != null) {
			widest = Math.min(widest, seal.radius() * 0.32);
		}

		Vec3 a = ArtsGeometry.perpendicular(n);
		Vec3 b = n.cross(a);

		switch (pass) {
			case 13 -> {
				Vec3 lit = at.add(n.scale(0.2));
				ArtsGeometry.glow(v, m, f.rotation, lit, glowSize(lit, size * 1.4, widest), EDGE, 0.45 * fade);
				ArtsGeometry.glow(v, m, f.rotation, lit, glowSize(lit, size * 0.5, widest), WHITE,
						0.9 * Math.pow(1 - t, 3) * eye);
			}
			case 14 -> {
				// Per-ripple hashes set the band's texture phase, a width factor of 0.8 to 1.2 and
				// the second band's delay of 2 to 5.
				double phase = ArtsGeometry.hash(seed, 1);
				double width = 0.8 + 0.4 * ArtsGeometry.hash(seed, 2);
				double delay = 2 + 3 * ArtsGeometry.hash(seed, 3);
				double r0 = Math.min(widest, size * (0.25 + ArtsGeometry.easeOut(t)));
				sealBand(v, m, seal, at, n, a, b, r0, (0.10 + 0.5 * (1 - t)) * width, 32, HIGHLIGHT,
						0.95 * fade, phase + t * 0.5, 3.0, 0.06);
				// The second band starts after the delay and runs to the end: with duration 20 and
				// delay 4, age 12 gives late 0.5.
				double late = Math.clamp((f.age - delay) / (length - delay), 0, 1);
				if (late > 0) {
					sealBand(v, m, seal, at, n, a, b, Math.min(widest, size * (0.3 + 1.3 * ArtsGeometry.easeOut(late))),
							(0.08 + 0.3 * (1 - late)) * width, 32, EDGE,
							0.70 * Math.pow(1 - late, 1.6) * eye, phase - late * 0.4, 3.0, 0.04);
				}
			}
			case 16 -> {
				// reach grows fast, because easeOut's argument 1.8 * t reaches 1 at t near 0.56.
				// swell peaks at mid-life through sin(t * pi) and is larger for bigger ripples.
				double reach = Math.min(widest, size * (0.55 + 0.45 * ArtsGeometry.easeOut(t * 1.8))
						* (0.85 + 0.3 * ArtsGeometry.hash(seed, 5)));
				double swell = (0.12 + 0.05 * size) * Math.sin(t * Math.PI);
				patch(v, m, seal, at, n, a, b, reach, swell, ArtsGeometry.hash(seed, 4) * Math.PI * 2, t * 0.15,
						EDGE, 0.85 * fade);
			}
			default -> {
			}
		}
	}

	/**
	 * Where a ripple point lands: on the seal if there is one, on the offset plane if not.
	 */
	private static void around(Seal seal, Vec3 at, Vec3 n, Vec3 a, Vec3 b, double x, double y, double lift, double[] out) {
		// x and y are offsets along a and b, the two directions perpendicular to n.
		double px = at.x + a.x * x + b.x * y;
		double py = at.y + a.y * x + b.y * y;
		double pz = at.z + a.z * x + b.z * y;

		if (seal != null) {
			seal.onto(px, py, pz, lift, out);
		} else {
			out[0] = px + n.x * lift;
			out[1] = py + n.y * lift;
			out[2] = pz + n.z * lift;
		}
	}

	/**
	 * A disc that swells in the middle and fades toward its edge.
	 */
	private static void patch(VertexConsumer v, Matrix4f m, Seal seal, Vec3 at, Vec3 n, Vec3 a, Vec3 b, double reach,
			double swell, double turn, double vShift, int rgb, double alpha) {
		if (alpha <= 0.004 || reach <= 0.05) {
			return;
		}

		// Each cell is a quad with corners inner, outer, outer-next and inner-next; the innermost
		// ring's inner corners all sit at the centre.
		int rings = 4, segments = 18;
		double[] p = new double[3];
		for (int k = 0; k < rings; k++) {
			for (int i = 0; i < segments; i++) {
				for (int corner = 0; corner < 4; corner++) {
					int kk = k + (corner == 1 || corner == 2 ? 1 : 0);
					int ii = i + (corner >= 2 ? 1 : 0);
					double rho = reach * kk / rings;
					double g = turn + ii * Math.PI * 2 / segments;
					double x = Math.cos(g) * rho;
					double y = Math.sin(g) * rho;
					double q = rho / reach;

					// The swell falls off with the square of the radius: a dish, not a cone.
					around(seal, at, n, a, b, x, y, 0.05 + swell * (1 - q * q), p);
					double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
					// Alpha is scaled by 1 - smooth(q), so it falls from the centre toward the
					// rim, and by the near fade for distance to the camera.
					put(v, m, p[0], p[1], p[2], 0.5 + x / TILE, 0.5 + y / TILE + vShift, rgb,
							alpha * (1 - ArtsGeometry.smooth(q)) * near(len));
				}
			}
		}
	}

	/**
	 * A ring laid onto the seal, or onto the plane if there is none.
	 */
	private static void sealBand(VertexConsumer v, Matrix4f m, Seal seal, Vec3 at, Vec3 n, Vec3 a, Vec3 b, double radius,
			double width, int segments, int rgb, double alpha, double uOffset, double uRepeat, double lift) {
		if (alpha <= 0.004 || radius <= 0) {
			return;
		}
		// inner is floored at 0, so a band wider than its diameter becomes a filled disc.
		double inner = Math.max(0, radius - width / 2);
		double outer = radius + width / 2;
		double[] p = new double[3];

		for (int i = 0; i < segments; i++) {
			for (int corner = 0; corner < 4; corner++) {
				int ii = i + (corner >= 2 ? 1 : 0);
				boolean out = corner == 1 || corner == 2;
				double g = ii * Math.PI * 2 / segments;
				double r = out ? outer : inner;

				around(seal, at, n, a, b, Math.cos(g) * r, Math.sin(g) * r, lift, p);
				double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
				// u wraps uRepeat times around the ring from uOffset, and v is 0 on the inner edge
				// and 1 on the outer. Vertices within 0.5 blocks of the camera vanish, and alpha
				// is full from 2.5.
				put(v, m, p[0], p[1], p[2], uOffset + (double) ii / segments * uRepeat, out ? 1 : 0, rgb,
						alpha * Math.clamp((len - 0.5) / 2, 0, 1));
			}
		}
	}

	// endregion

	// region shockwave

	/**
	 * The shockwave: a dust skirt and a bright front running out from the wall over the ground.
	 */
	private void shockwave(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		// Here the packet's x is the radius the wave starts from, and the entity radius is how far
		// it runs.
		double wall = f.e.vector().x;
		double reach = f.e.radius();
		double t = Math.clamp(f.age / f.e.duration(), 0, 1);
		double run = ArtsGeometry.easeOut(f.age / 14);
		// The front covers its run early, since easeOut's argument reaches 1 at age 14, while fade
		// uses the full duration.
		double front = wall + (reach - wall) * run;
		double fade = Math.pow(1 - t, 1.3);

		Vec3 c = f.origin;
		Vec3 world = f.world(c);
		int seed = f.seed();

		switch (pass) {
			case 0 -> {
				// The dust colour is shaded by ArtsGeometry.shade at a point 1 above the centre.
				// There are two ragged skirts: the outer one just inside the front and tall early
				// on, the inner one at 0.88 of the front but never inside the wall.
				int dust = ArtsGeometry.shade(DUST, world.add(0, 1, 0));
				skirt(v, m, f, world, front * 0.985, -0.3, 1.4 + 2.6 * (1 - run), dust, 0.5 * fade,
						f.age * 0.02, true, seed);
				skirt(v, m, f, world, Math.max(wall, front * 0.88), -0.3, 0.6 + 1.4 * (1 - run), dust,
						0.32 * fade, -f.age * 0.015, true, seed + 7);
			}
			case 13 -> {
				// The flash falls as (1 - age/7) squared, is gone by age 7 and sits 6 above the
				// origin.
				double flash = Math.pow(Math.max(0, 1 - f.age / 7), 2);
				Vec3 at = c.add(0, 6, 0);
				ArtsGeometry.glow(v, m, f.rotation, at, glowSize(at, wall * 1.3, wall * 0.7), GOLD, 0.55 * flash);
				ArtsGeometry.glow(v, m, f.rotation, at, glowSize(at, wall * 0.5, wall * 0.5), WHITE, 0.80 * flash);
			}
			case 14 -> {
				// The front itself is a highlight band that shrinks from 0.95 to 0.45 high as the
				// run completes, with a thin gold band just behind it.
				skirt(v, m, f, world, front, -0.1, 0.45 + 0.5 * (1 - run), HIGHLIGHT, 0.90 * fade, f.age * 0.05,
						false, seed + 13);
				skirt(v, m, f, world, front * 0.95, -0.1, 0.25, GOLD, 0.60 * fade, -f.age * 0.04, false, seed + 19);
			}
			default -> {
			}
		}
	}

	/**
	 * A band standing on the ground in a circle around world: its foot follows the terrain, and a
	 * ragged band gets an uneven top that fades out upward.
	 */
	private static void skirt(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world, double r, double foot, double height,
			int rgb, double alpha, double uShift, boolean ragged, int seed) {
		if (alpha <= 0.004 || r <= 0.5 || height <= 0.01) {
			return;
		}
		// 48 to 96 columns, about three per block of radius, with one texture repeat per 5 blocks
		// of circumference.
		int ring = (int) Math.clamp(r * 3, 48, 96);
		double tiles = Math.max(1, Math.round(2 * Math.PI * r / 5));
		// A ragged skirt has rows at 0, 0.35, 0.70 and 1 of its height with brightness 1, 0.8, 0.4
		// and 0, so its uneven top fades away; a plain skirt is one row at full brightness.
		double[] rows = ragged ? new double[]{0, 0.35, 0.70, 1} : new double[]{0, 1};
		double[] lit = ragged ? new double[]{1, 0.8, 0.4, 0} : new double[]{1, 1};
		double px = 0, py = 0, pz = 0, ph = 0, pa = 0, pu = 0;

		// The loop runs to i = ring inclusive so the last column closes at angle 2 pi. Column 0
		// only stores its values as the previous edge for the next column.
		for (int i = 0; i <= ring; i++) {
			double ang = i * Math.PI * 2 / ring;
			double dx = Math.cos(ang), dz = Math.sin(ang);
			double x = world.x + dx * r;
			double z = world.z + dz * r;
			// Each column stands at the height ArtsGeometry.ground returns for a probe 1.5 above
			// the centre's height, offset by foot.
			double y = ArtsGeometry.ground(x, world.y + 1.5, z) + foot;
			double h = ragged ? height * rag(ang, seed) : height;

			// Camera-relative position for the vertex and its rim and near fades.
			double cx = x - f.camera.x, cy = y - f.camera.y, cz = z - f.camera.z;
			double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
			double a = alpha * rimAt(dx, 0, dz, cx, cy, cz, len) * near(len);
			double u = uShift + (double) i / ring * tiles;

			if (i > 0) {
				for (int k = 0; k + 1 < rows.length; k++) {
					put(v, m, px, py + ph * rows[k], pz, pu, 1 - rows[k], rgb, pa * lit[k]);
					put(v, m, px, py + ph * rows[k + 1], pz, pu, 1 - rows[k + 1], rgb, pa * lit[k + 1]);
					put(v, m, cx, cy + h * rows[k + 1], cz, u, 1 - rows[k + 1], rgb, a * lit[k + 1]);
					put(v, m, cx, cy + h * rows[k], cz, u, 1 - rows[k], rgb, a * lit[k]);
				}
			}
			// The current column becomes the previous one for the next quad.
			px = cx;
			py = cy;
			pz = cz;
			ph = h;
			pa = a;
			pu = u;
		}
	}

	/**
	 * Height factor for a ragged top: three harmonics so the edge varies unevenly around the
	 * ring.
	 */
	private static double rag(double angle, int seed) {
		// Mean 0.75 with amplitudes 0.18, 0.12 and 0.08, so the factor stays between 0.37 and
		// 1.13; the seeded phases give each skirt its own profile.
		return 0.75
				+ 0.18 * Math.sin(3 * angle + ArtsGeometry.hash(seed, 1) * Math.PI * 2)
				+ 0.12 * Math.sin(7 * angle + ArtsGeometry.hash(seed, 2) * Math.PI * 2)
				+ 0.08 * Math.sin(13 * angle + ArtsGeometry.hash(seed, 3) * Math.PI * 2);
	}

	// endregion

	// region reactions

	@Override
	public void frame(ArtsFrame f) {
		// Nothing reacts while charging.
		if (f.charging()) {
			return;
		}

		UUID id = f.e.id();
		Vec3 world = f.world(f.origin);

		if (f.part() == 0) {
			// The rise shake fires once per entity id, and only if the seal is drawn within its
			// first 20 units of age; a seal first seen later gets none.
			if (!f.ending && f.age < 20 && !ArtsPhoton.played(id, "rise")) {
				ArtsPhoton.mark(id, "rise");
				ArtsShake.add(world, 0.8f, f.e.radius() * 3, 14);
			}

			int ending = ending(f);
			// A break shake fires once, 6 above the origin, and is stronger for ending 3.
			if ((ending == 2 || ending == 3) && !ArtsPhoton.played(id, "break")) {
				ArtsPhoton.mark(id, "break");
				ArtsShake.add(world.add(0, 6, 0), ending == 3 ? 1.8f : 1.2f, f.e.radius() * 4, 12);
			}
		} else if (f.part() == 2 && !ArtsPhoton.played(id, "shake")) {
			ArtsPhoton.mark(id, "shake");
			ArtsShake.add(world, 2.4f, 80, 20);
		}
	}

	@Override
	public void tick(ArtsFrame f) {
		ClientLevel level = Minecraft.getInstance().level;
		// With no level there are no particles, and charging frames spawn none either.
		if (level == null || f.charging()) {
			return;
		}

		RandomSource r = level.random;
		Vec3 world = f.world(f.origin);

		if (f.part() == 0) {
			// Forget the eased endurance once the seal is nearly gone.
			if (f.ending && f.endProgress > 0.95) {
				// After removal, strength does not add the entry back while the seal is ending,
				// because for an unknown id it returns the target as it is.
				SHOWN.remove(f.e.id());
			}

			double A = f.e.radius();

			// Dust puffs out along the wall's foot while it rises.
			if (!f.ending && f.age < 22) {
				// Eight puffs per call at random points around the wall's foot, pushed outward and
				// slightly up.
				for (int k = 0; k < 8; k++) {
					double a = r.nextDouble() * Math.PI * 2;
					double x = world.x + Math.cos(a) * A;
					double z = world.z + Math.sin(a) * A;
					double y = ArtsGeometry.ground(x, world.y + 1.5, z);
					level.addParticle(ParticleTypes.POOF, x, y + 0.1, z,
							Math.cos(a) * 0.06, 0.03 + r.nextDouble() * 0.05, Math.sin(a) * 0.06);
				}
			}

			// One burst of sparks up the height the wall had reached when it broke.
			int ending = ending(f);
			if ((ending == 2 || ending == 3) && !ArtsPhoton.played(f.e.id(), "sparks")) {
				ArtsPhoton.mark(f.e.id(), "sparks");
				double speed = ending == 3 ? 0.5 : 0.2;
				// stood repeats seal's formula for standing, so the sparks span the height the
				// wall had reached at the break; ending 3 throws them faster.
				double stood = 12.0 * ArtsGeometry.easeOut(Math.max(0, f.age - f.endAge) / 20);

				for (int k = 0; k < 36; k++) {
					double a = r.nextDouble() * Math.PI * 2;
					double y = r.nextDouble() * stood;
					level.addParticle(ParticleTypes.END_ROD, world.x + Math.cos(a) * A, world.y + y, world.z + Math.sin(a) * A,
							Math.cos(a) * speed * (0.5 + r.nextDouble()),
							0.05 + r.nextDouble() * 0.10,
							Math.sin(a) * speed * (0.5 + r.nextDouble()));
				}
			}
		} else if (f.part() == 2 && f.age <= 16) {
			double wall = f.e.vector().x;
			// The front radius repeats shockwave's formula, so the debris appears where the bright
			// front is drawn.
			double front = wall + (f.e.radius() - wall) * ArtsGeometry.easeOut(f.age / 14);

			for (int k = 0; k < 18; k++) {
				double a = r.nextDouble() * Math.PI * 2;
				double dx = Math.cos(a), dz = Math.sin(a);
				double x = world.x + dx * front;
				double z = world.z + dz * front;
				double y = ArtsGeometry.ground(x, world.y + 1.5, z);

				// Debris of whatever block the front passes over.
				BlockState under = level.getBlockState(BlockPos.containing(x, y - 0.5, z));
				// Block debris comes from the block half a block below the ground height; air
				// gives none.
				if (!under.isAir()) {
					level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under), x, y + 0.1, z,
							dx * 0.3, 0.25, dz * 0.3);
				}

				// A cloud comes at every third sample, six per call.
				if (k % 3 == 0) {
					level.addParticle(ParticleTypes.CLOUD, x, y + 0.3, z, dx * 0.2, 0.05, dz * 0.2);
				}
			}
		}
	}

	@Override
	public int fade() {
		return 30;
	}

	// endregion
}
