/*
 * Draws a root-and-sprout spell effect for one frame with ArtsGeometry primitives in passes 11, 5
 * and 14. draw branches on frame.part(): 50 shrinks sprouts at each effect point, 40 arcs a seed
 * from the origin along the effect vector, 30 throws a burst of roots, and any other part grows a
 * ring of roots while charging or settled. Settled roots follow the terrain through rootFloor,
 * which probes block collision shapes and caches floor heights in a static map shared by all
 * instances, cleared whenever game time enters a new 10-tick step.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

final class DeepwoodLook implements ArtsLook {
    /**
     * Keys are BlockPos.asLong values and values are absolute world Y of the floor; floorTick
     * starts at Long.MIN_VALUE so the first call always resets the cache.
     */
    private static final Map<Long, Double> FLOORS = new HashMap<>();
    private static long floorTick = Long.MIN_VALUE;

    @Override public int passes(ArtsFrame frame) {
        return ArtsGeometry.mask(11, 5, 14);
    }

    @Override public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        double power = frame.presence, out = SpellArt.exit(frame), life = SpellArt.life(frame);

        if (frame.part() == 50) {
            if (pass != 11 && pass != 5) {
                return;
            }
            for (int i = 0; i < frame.e.points().size(); i++) {
                double shoot = ArtsGeometry.hash(frame.seed(), i);
                // Each sprout completes over 12 to 18 age units depending on its hash, e.g. shoot
                // 0.5 gives 15, so age 6 gives sprout 0.4.
                double sprout = Math.clamp(frame.age / (12.0 + shoot * 6.0), 0, 1);
                Vec3 base = frame.e.points().get(i).subtract(frame.camera).add(
                        (shoot - 0.5) * sprout, -0.5 * sprout * sprout,
                        (ArtsGeometry.hash(frame.seed(), i + 60) - 0.5) * sprout);
                // Thickness shrinks with the eased sprout and alpha with power times (1 - sprout),
                // so each sprout vanishes as sprout reaches 1; the pass picks the colour.
                ArtsGeometry.spindle(buffer, pose, base.add(0, -0.45 * (1 - sprout), 0),
                        base.add(0.1 * sprout, 0.45 * (1 - sprout), 0), 0.38 * (1 - ArtsGeometry.smooth(sprout)), 0.5, 4, shoot * 7,
                        ArtsGeometry.shade(pass == 11 ? 0x76532D : 0x69984B, frame.world(base)), power * (1 - sprout));
            }
            return;
        }

        if (frame.part() == 40) {
            // The seed travels from origin to origin plus the effect vector on eased life, lifted
            // by sin(life·π)·1.3, so it peaks 1.3 above the line at mid-life; only pass 5 draws
            // it.
            Vec3 seed = ArtsGeometry.lerp(frame.origin, frame.origin.add(frame.e.vector()), ArtsGeometry.smooth(life)).add(0,
                    Math.sin(life * Math.PI) * 1.3, 0);
            if (pass == 5) {
                ArtsGeometry.spindle(buffer, pose, seed.add(0, -0.18, 0), seed.add(0.18, 0.22, 0), 0.08, 0.55, 4, life * 6, 0xA8D95A,
                        power * Math.sin(life * Math.PI));
            }
            return;
        }

        boolean blast = frame.part() == 30;
        Vec3 center = frame.charging() ? frame.caster : frame.origin;
        // Radius is 1.5 while charging and the effect radius otherwise; both non-charging branches
        // give the same value.
        double radius = frame.charging() ? 1.5 : blast ? frame.e.radius() : frame.e.radius();
        // A burst has 5 + tier roots; otherwise beyond distance 32 only 9 are drawn, else 16 +
        // 4·tier, e.g. 24 at tier 2.
        int count = blast ? 5 + frame.e.tier() : frame.distance > 32 ? 9 : 16 + frame.e.tier() * 4;
        for (int i = 0; i < count; i++) {
            // Stepping theta by about 2.4 radians, the golden angle, spreads roots around the
            // circle without lining them up; the hash adds jitter.
            double shoot = ArtsGeometry.hash(frame.seed(), i + 33), theta = i * 2.399963 + shoot * 0.7;
            // A burst rises and falls with sin(π·life^0.65), peaking near life 0.34; settled roots
            // start up to 12 age units late and ease in over 26, scaled by the exit fade.
            double grow = blast ? Math.sin(Math.PI * Math.pow(life, 0.65))
                    : ArtsGeometry.smooth((frame.age - shoot * 12) / 26.0) * out;
            double length = radius * (0.30 + shoot * 0.7) * grow;
            List<Vec3> root = new ArrayList<>();
            // Each root has 15 points, which the pollen step relies on when it reads point 9.
            for (int j = 0; j <= 14; j++) {
                double along = j / 14.0, wiggle = theta + ArtsGeometry.noise(along * 2 + shoot, i) * 0.4;
                // Burst roots shrink from 0.85 to 0.37 of length along the root; settled roots
                // start 0.12 to 0.54 of length out and run 0.46 further.
                double reach = blast ? (0.85 - along * 0.48) * length : (0.12 + ArtsGeometry.hash(frame.seed(), i + 145) * 0.42 + along * 0.46) * length;
                // Only settled roots follow terrain; charging and burst roots lie flat at the
                // centre's height.
                Vec3 flat = !frame.charging() && !blast ? rootFloor(frame, Math.cos(wiggle) * reach, Math.sin(wiggle) * reach)
                        : center.add(Math.cos(wiggle) * reach, 0, Math.sin(wiggle) * reach);
                // Burst roots arch upward with sin(along·2.2); settled roots sit 0.10 above the
                // floor with a hump in the middle.
                root.add(flat.add(0, blast ? Math.sin(along * 2.2) * (1.3 + shoot) * grow : 0.10 + Math.sin(along * Math.PI) * (0.15 + shoot * 0.35), 0));
            }
            if (pass == 11) {
                ArtsGeometry.tube(buffer, pose, root, 7, t -> (0.18 + shoot * 0.16) * (1 - t) * grow, t -> power,
                        ArtsGeometry.shade(0x755036, frame.world(center)), shoot, length / 2);
            }
            if (pass == 14) {
                SpellArt.line(buffer, pose, root, 0.022 * grow, 0x86BA45, power * 0.5, -frame.now * 0.017 - shoot);
            }
            if (pass == 5 && !blast) {
                // Each root's pollen loops with a period of 50 to 95 units of frame.now,
                // phase-shifted by its hash; t is the fraction through the loop.
                double clock = frame.now / (50.0 + shoot * 45) + shoot, t = clock % 1;
                // Pollen rises from point 9 of 14, about two thirds along the root, drifting
                // sideways as it climbs.
                Vec3 pollen = root.get(9).add(Math.sin(t * 4 + theta) * 0.3, 0.2 + t * (1 + shoot), Math.cos(t * 3 + theta) * 0.3);
                ArtsGeometry.spindle(buffer, pose, pollen, pollen.add(0.26 * Math.cos(theta), 0.14, 0.26 * Math.sin(theta)), 0.09 * out,
                        0.6, 4, clock * 2, ArtsGeometry.shade(0x8BB54E, frame.world(pollen)), power * Math.sin(t * Math.PI) * grow);
            }
        }
    }

    /**
     * Returns a camera-relative point on the floor under the given offset from the origin's world
     * position; without a level it keeps the origin's height.
     */
    private static Vec3 rootFloor(ArtsFrame frame, double x, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 column = frame.world(frame.origin).add(x, 0, z);
        if (level == null) {
            return column.subtract(frame.camera);
        }
        // Floor heights are cached per block and dropped every 10 game ticks.
        long game = level.getGameTime() / 10;
        if (game != floorTick) {
            FLOORS.clear();
            floorTick = game;
        }
        BlockPos space = BlockPos.containing(column);
        double top = FLOORS.computeIfAbsent(space.asLong(), ignored -> {
            // The probe starts 3 blocks above and walks down 10 blocks, skipping logs and leaves
            // so roots reach the ground under trees; the first solid shape gives its top, capped
            // at the block's top face.
            BlockPos.MutableBlockPos cursor = space.mutable().move(0, 3, 0);
            for (int i = 0; i < 10; i++, cursor.move(0, -1, 0)) {
                BlockState below = level.getBlockState(cursor);
                if (below.is(BlockTags.LOGS) || below.is(BlockTags.LEAVES)) {
                    continue;
                }
                VoxelShape shape = below.getCollisionShape(level, cursor);
                if (!shape.isEmpty()) {
                    return cursor.getY() + Math.min(1, shape.max(Direction.Axis.Y));
                }
            }
            // If nothing solid is found, the column's own height is cached and used.
            return column.y;
        });
        // The 0.07 lift keeps roots just above the surface rather than in the block face.
        return new Vec3(column.x, top + 0.07, column.z).subtract(frame.camera);
    }
}
