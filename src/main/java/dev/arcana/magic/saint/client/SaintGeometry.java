/*
 * Builds the camera-relative vertex geometry for saint effects on the client. body and mirrorBody
 * draw shells, light draws glow billboards, runes draws a ring of rune quads, and groundSeal
 * drapes a textured grid onto terrain. Positions are relative to the camera, so each method uses a
 * point's length as its distance to the viewer and fades alpha close to it. Ground heights come
 * from a static per-block cache that is rebuilt every 10 game ticks and reset by clear(). Shell
 * colours are dimmed by the light level at the effect's origin.
 */
package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.saint.SaintVisuals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class SaintGeometry {
    /**
     * Ground height y per block position. It holds NaN where no block was hit or the chunk was not
     * loaded, so misses are cached too.
     */
    private static final Map<BlockPos, Double> GROUND = new HashMap<>();
    /**
     * Game time divided by 10 that the cached heights belong to. -1 matches no bucket from a
     * non-negative game time, so the first lookup after clear() starts empty.
     */
    private static long groundTick = -1;
    static final RenderType BODY = RebirthGeometry.material("tornado_wind");
    static final RenderType WATER = RebirthGeometry.material("water_shot_core");
    static final RenderType GLASS = RebirthGeometry.material("rebirth_shard");
    static final RenderType LIGHT = RebirthGeometry.glow("light_orb");
    static final RenderType RUNES = RebirthGeometry.glow("buff_runes");

    /**
     * The three shell materials, in the order of the pass numbers 0 to 2 that body tells apart.
     */
    static final List<RenderType> BODIES = List.of(BODY, WATER, GLASS);

    /**
     * Drops every cached height and resets the bucket, so the next ground() call raycasts afresh.
     */
    static void clear() {
        GROUND.clear();
        groundTick = -1;
    }

/**
 * Draws a shell for phases 1 and 3 as a grid of rows by sides cells, with four corner() calls per
 * cell. Kind 3 spans a polar range of PI, a full sphere. Other kinds span PI/2, the upper half.
 * Kind 2 adds a second sleeve at 0.94 of the radius that turns the other way at 1.35 times the
 * speed.
 */
static void body(VertexConsumer consumer, Matrix4f pose, SaintVisuals.Effect effect,
                              Vec3 at, double age, float presence, int pass) {
        if (effect.phase() != 1 && effect.phase() != 3) {
            return;
        }
        int kind = effect.kind();
        // Kind 8 in pass 2 uses the tiled mirror shell instead of the grid below.
        if (kind == 8 && pass == 2) {
            mirrorBody(consumer, pose, effect, at, age, presence);
            return;
        }
        // Each kind is drawn only in its own render pass.
        if (!(kind == 2 && pass == 0)
                && !(kind == 3 && pass == 1)
                && !(kind == 8 && pass == 2)) return;
        // The radius grows from 65% to 100% over the first 12 units of age. At age 6, smooth(0.5)
        // is 0.5, so r is 0.825 times the radius.
        double grow = smooth(age / 12.0);
        double r = effect.radius() * (0.65 + 0.35 * grow);
        // Phase 3 shrinks the shell to zero as age reaches the duration.
        if (effect.phase() == 3) r *= (1.0 - smooth(age / effect.duration()));
        // Kind 3 at tier 2 or above pulls in over its last 24 units, down to 22% at the end. With
        // 12 units left, smooth(0.5) gives a factor of 0.61.
        if (kind == 3 && effect.tier() >= 2 && effect.duration() - age < 24) {
            r *= 0.22 + 0.78 * smooth((effect.duration() - age) / 24.0);
        }
        int rgb = shade(kind == 2 ? 0x91b3bd : SaintClient.color(kind), effect.origin());
        double spin = age * (kind == 2 ? 0.012 : kind == 3 ? -0.008 : 0.001);
        int rows = kind == 3 ? 18 : 10;
        // The side count rises with the radius and is held between 32 and 64. A radius of 10 gives
        // 49 sides, and from about 18.8 upward the count stays at 64.
        int sides = (int) Math.clamp(32 + r * 1.7, 32, 64);
        double range = (kind == 3 ? Math.PI : Math.PI / 2);
        for (int sleeve = 0; sleeve < (kind == 2 ? 2 : 1); sleeve++) {
            for (int y = 0; y < rows; y++) for (int x = 0; x < sides; x++) {
                // The four corners (x,y), (x,y+1), (x+1,y+1) and (x+1,y) go in winding order to
                // make one cell.
                corner(consumer, pose, at, r * (sleeve == 0 ? 1 : 0.94), age, spin * (sleeve == 0 ? 1 : -1.35), x, y, sides, rows, range, rgb, presence, kind);
                corner(consumer, pose, at, r * (sleeve == 0 ? 1 : 0.94), age, spin * (sleeve == 0 ? 1 : -1.35), x, y + 1, sides, rows, range, rgb, presence, kind);
                corner(consumer, pose, at, r * (sleeve == 0 ? 1 : 0.94), age, spin * (sleeve == 0 ? 1 : -1.35), x + 1, y + 1, sides, rows, range, rgb, presence, kind);
                corner(consumer, pose, at, r * (sleeve == 0 ? 1 : 0.94), age, spin * (sleeve == 0 ? 1 : -1.35), x + 1, y, sides, rows, range, rgb, presence, kind);
            }
        }
    }

    /**
     * Tiles five rings of flat quads over the upper sphere. The polar angles run from PI/20 to
     * 9PI/20, and ring n holds 8+4n tiles, so 8 up to 24. Odd rings are shifted by 0.12 rad.
     */
    private static void mirrorBody(VertexConsumer consumer, Matrix4f pose, SaintVisuals.Effect effect,
                                   Vec3 at, double age, float presence) {
        double r = effect.radius() * (0.65 + 0.35 * smooth(age / 12.0));
        // Unlike body, phase 3 swells this shell by up to 10% instead of shrinking it.
        if (effect.phase() == 3) r *= 1.0 + smooth(age / effect.duration()) * 0.10;
        for (int row = 0; row < 5; row++) {
            double polar = (row + 0.5) * Math.PI / 10.0;
            double ring = Math.sin(polar) * r;
            double height = Math.cos(polar) * r;
            int count = 8 + row * 4;
            for (int side = 0; side < count; side++) {
                double a = side * Math.PI * 2 / count + (row % 2) * 0.12;
                Vec3 normal = new Vec3(Math.cos(a) * Math.sin(polar), Math.cos(polar), Math.sin(a) * Math.sin(polar));
                Vec3 pos = at.add(normal.scale(r));
                // The tile width follows the ring's circumference divided by the tile count, and
                // the 0.91 factor leaves gaps between tiles.
                Vec3 right = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(ring * Math.PI / count * 0.91);
                Vec3 up = normal.cross(right.normalize()).scale(r * 0.18);
                // Raising the sine to the 12th power leaves narrow glints that sweep across the
                // tiles.
                double flash = Math.pow(Math.max(0, Math.sin(age * 0.018 + a * 2 + polar * 3)), 12);
                int rgb = shade(0x9eaecd, effect.origin());
                // Tiles are invisible within 0.4 of the camera and reach full strength at 3.4.
                float alpha = (float) (presence * (0.19 + 0.24 * flash) * smooth((pos.length() - 0.4) / 3.0));
                FireGeometry.quad(consumer, pose, pos, right, up, 0, 1, rgb, alpha);
            }
        }
    }

/**
 * Maps grid point (x,y) onto the sphere. t is the row fraction, p the polar angle and a the
 * azimuth plus spin. The vertex alpha combines presence, a near-camera fade, a rim term and a fade
 * at both ends of the rows.
 */
private static void corner(VertexConsumer consumer, Matrix4f pose, Vec3 at, double r,
                            double age, double spin, int x, int y, int sides, int rows,
                            double range, int rgb, float presence, int kind) {
        double t = (double) y / rows;
        double p = t * range;
        double a = x * Math.PI * 2 / sides + spin;
        Vec3 normal = new Vec3(Math.cos(a) * Math.sin(p), Math.cos(p), Math.sin(a) * Math.sin(p));
        // All kinds but 8 get a 1.3% radial wobble that moves with age.
        double ripple = kind == 8 ? 1 : 1 + 0.013 * Math.sin(a * 5 + p * 4 + age * 0.11);
        Vec3 pos = at.add(normal.scale(r * ripple));
        // facing is 1 where the surface looks straight at the camera and 0 edge-on. rim then
        // ranges from 0.48 at 1 up to 1.0 at 0, which brightens the silhouette.
        double facing = Math.abs(normal.dot(pos.scale(-1).normalize()));
        double rim = 0.48 + 0.52 * Math.pow(1 - facing, 1.3);
        // For example, with r = 8 the divisor is 4, so a point 2 away gets 0.5. The result is held
        // between 0.05 and 1.
        double near = Math.clamp(pos.length() / (2.0 + r * 0.25), 0.05, 1.0);
        // Fades out the first 10% and last 12% of rows so the open edges are soft.
        double ends = smooth(t / 0.10) * smooth((1 - t) / 0.12);
        float alpha = (float) (presence * near * rim * (kind == 3 ? 0.38 : kind == 8 ? 0.20 : 0.36) * ends);
        double u = ((double) x / sides * 3 + age * 0.008) % 1.0;
        double vCoord = (t * 2 - age * 0.012) % 1.0;
        // Java's % keeps the sign of the dividend, so a negative scroll is wrapped back into
        // [0,1).
        if (vCoord < 0) vCoord += 1.0;
        if (u < 0) u += 1.0;
        // Kind 3 picks one of 8 vertical frames, moving to the next every 1/0.3 units of age. At
        // age 10 the frame is 3 and v becomes (3+v)/8.
        if (kind == 3) vCoord = ((int) (age * 0.3) % 8 + vCoord) / 8.0;
        FireGeometry.vertex(consumer, pose, pos, (float) u, (float) vCoord, rgb, alpha);
    }

    /**
     * Phase 2 draws a burst of two billboards that decay by exp(-age/4.5), down to about 37% at
     * age 4.5. Phase 0 draws a pulsing core 1.1 above the point. Any other phase draws orbiting
     * motes.
     */
    static void light(VertexConsumer consumer, Matrix4f pose, SaintVisuals.Effect effect, Vec3 at,
                      double age, float presence) {
        Minecraft mc = Minecraft.getInstance();
        Quaternionf rotation = mc.gameRenderer.getMainCamera().rotation();
        int rgb = SaintClient.color(effect.kind());
        if (effect.phase() == 2) {
            double flash = Math.exp(-age / 4.5);
            double radius = effect.radius();
            float near = (float) Math.clamp(at.length() / 4.0, 0.0, 1.0);
            FireGeometry.billboard(consumer, pose, at, rotation, radius * 1.3, radius * 1.3, 0, 0, 1, rgb, (float) (presence * flash * 0.7 * near));
            FireGeometry.billboard(consumer, pose, at, rotation, radius * 0.3, radius * 0.3, 0, 0, 1, 0xfff9e8, (float) (flash * 0.9 * near));
            return;
        }
        if (effect.phase() == 0) {
            double pulse = 0.7 + 0.3 * Math.sin(age * 0.3);
            Vec3 core = at.add(0, 1.1, 0);
            float near = (float) Math.clamp(core.length() / 2.5, 0.05, 1.0);
            FireGeometry.billboard(consumer, pose, core, rotation, 0.24, 0.24, 0, 0, 1, 0xfff3d9, (float) (presence * pulse * 0.8 * near));
            FireGeometry.billboard(consumer, pose, core, rotation, 1.1, 1.1, 0, 0, 1, rgb, (float) (presence * pulse * 0.22 * near));
            return;
        }
        // Kinds 2 and 8 get 18 motes and the rest get 8. The orbit radius is capped at 12.
        int count = effect.kind() == 2 || effect.kind() == 8 ? 18 : 8;
        double radius = Math.min(effect.radius(), 12.0);
        for (int i = 0; i < count; i++) {
            // Steps of 2.399963 rad spread the motes evenly around the circle without lining up.
            double phase = i * 2.399963 + age * (0.008 + i * 0.0003);
            // Kind 3 motes swing up and down by the full radius. The rest rise through 0 to 0.85
            // of the radius and wrap back to the bottom.
            double height = effect.kind() == 3
                ? Math.sin(phase * 0.7) * radius
                : (((i * 0.618 + age * 0.004) % 1.0) * radius * 0.85);
            Vec3 pos = at.add(Math.cos(phase) * radius * 0.91, height, Math.sin(phase) * radius * 0.91);
            float near = (float) Math.clamp((pos.length() - 0.4) / 2.0, 0.0, 1.0);
            double size = 0.09 + 0.03 * Math.sin(age * 0.08 + i);
            float a = (float) (presence * near * (0.52 + 0.26 * Math.sin(age * 0.06 + i)));
            FireGeometry.billboard(consumer, pose, pos, rotation, size, size, phase, 0, 1, 0xfff6dc, a);
            // Each mote has a small bright core plus a glow four times wider at a quarter of its
            // alpha.
            FireGeometry.billboard(consumer, pose, pos, rotation, size * 4, size * 4, phase, 0, 1, rgb, a * 0.25f);
        }
    }

    /**
     * Draws a turning ring of rune quads. Phase 0 uses 12 runes at 2.35, and other phases use 16
     * at 0.94 of the radius. Kinds 5 and 7 use a fixed 1.2. Phases 5 and 6 and kinds 0, 1 and 4
     * draw nothing.
     */
    static void runes(VertexConsumer consumer, Matrix4f pose, SaintVisuals.Effect effect,
                      Vec3 at, double age, float presence) {
        if (effect.phase() == 5 || effect.phase() == 6 || effect.kind() == 0) return;
        int count = effect.phase() == 0 ? 12 : 16;
        double r = effect.phase() == 0 ? 2.35 : effect.radius() * 0.94;
        if (effect.kind() == 5 || effect.kind() == 7) r = 1.2;
        if (effect.kind() == 1 || effect.kind() == 4) return;
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count + age * 0.009;
            Vec3 center = at.add(Math.cos(a) * r,
                effect.kind() == 3 ? -r * 0.4 : 0.28 + Math.sin(age * 0.045 + i) * 0.12,
                Math.sin(a) * r);
            Vec3 right = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.11 + r * 0.023);
            Vec3 up = new Vec3(0, 0.2 + r * 0.015, 0);
            float alpha = (float) (presence * 0.72 * Math.clamp(center.length() / 2.0, 0.08, 1.0));
            // Each rune takes one eighth of the texture width, offset by its index and the kind.
            int frame = (i + effect.kind()) % 8;
            float u0 = frame / 8.0f, u1 = (frame + 1) / 8.0f;
            FireGeometry.vertex(consumer, pose, center.subtract(right).add(up), u0, 0, SaintClient.color(effect.kind()), alpha);
            FireGeometry.vertex(consumer, pose, center.subtract(right).subtract(up), u0, 1, SaintClient.color(effect.kind()), alpha);
            FireGeometry.vertex(consumer, pose, center.add(right).subtract(up), u1, 1, SaintClient.color(effect.kind()), alpha);
            FireGeometry.vertex(consumer, pose, center.add(right).add(up), u1, 0, SaintClient.color(effect.kind()), alpha);
        }
    }

    /**
     * Covers the rectangle at ± a ± b with a grid of cells. A has length 5 gives 7 cells a side,
     * and the count is held between 4 and 16.
     */
    static void groundSeal(VertexConsumer consumer, Matrix4f pose, Vec3 at, Vec3 a, Vec3 b,
                           int frame, int rgb, float alpha) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        int grid = (int) Math.clamp(a.length() * 1.4, 4, 16);
        for (int x = 0; x < grid; x++) for (int z = 0; z < grid; z++) {
            groundVertex(consumer, pose, at, a, b, x / (double) grid, z / (double) grid, cam, frame, rgb, alpha);
            groundVertex(consumer, pose, at, a, b, x / (double) grid, (z + 1) / (double) grid, cam, frame, rgb, alpha);
            groundVertex(consumer, pose, at, a, b, (x + 1) / (double) grid, (z + 1) / (double) grid, cam, frame, rgb, alpha);
            groundVertex(consumer, pose, at, a, b, (x + 1) / (double) grid, z / (double) grid, cam, frame, rgb, alpha);
        }
    }

    private static void groundVertex(VertexConsumer consumer, Matrix4f pose, Vec3 at, Vec3 a, Vec3 b,
                                     double u, double vCoord, Vec3 cam, int frame, int rgb, float alpha) {
        // u and v in [0,1] map to offsets from -1 to 1. u=0, v=0 is the corner at - a + b.
        Vec3 p = at.add(a.scale(u * 2 - 1)).add(b.scale(1 - vCoord * 2));
        Vec3 world = p.add(cam);
        double y = ground(world);
        // The point snaps to 0.05 above the ground, converted back to camera space. Where the
        // ground is unknown, the flat height is kept.
        if (Double.isFinite(y)) p = new Vec3(p.x, y - cam.y + 0.05, p.z);
        // v picks one of three vertical texture frames.
        FireGeometry.vertex(consumer, pose, p, (float) u, (float) ((frame + vCoord) / 3.0), rgb,
            (float) (alpha * Math.clamp((p.length() - 0.15) / 1.5, 0.04, 1.0)));
    }

    // Ground height per block, cached and dropped every 10 game ticks.
    private static double ground(Vec3 at) {
        // Casts a ray from 2 above the point straight down 8 blocks against block colliders and
        // any fluid. It returns NaN when there is no level, the chunk is unloaded, or nothing is
        // hit. The whole cache is also dropped above 8192 entries. A cached value reuses the ray
        // height of whichever point first filled its block key.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return Double.NaN;
        long tick = mc.level.getGameTime() / 10;
        if (tick != groundTick) {
            GROUND.clear();
            groundTick = tick;
        }
        if (GROUND.size() > 8192) GROUND.clear();
        BlockPos key = BlockPos.containing(at);
        return GROUND.computeIfAbsent(key, pos -> {
            Vec3 from = new Vec3(pos.getX() + 0.5, at.y + 2.0, pos.getZ() + 0.5);
            Vec3 to = from.add(0, -8, 0);
            if (!mc.level.hasChunkAt(pos)) return Double.NaN;
            BlockHitResult hit = mc.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mc.player));
            return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : Double.NaN;
        });
    }

    private static int shade(int rgb, Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return rgb;
        int packed = LevelRenderer.getLightColor(level, BlockPos.containing(at));
        // Takes the brighter of block light and sky light, where sky light is scaled by the
        // current sky darkening.
        double brightness = Math.max(LightTexture.block(packed) / 15.0,
            LightTexture.sky(packed) / 15.0 * level.getSkyDarken(1.0f));
        // Full light keeps the colour as is, and darkness dims it to 32%.
        return FireGeometry.tint(rgb, 0.32 + 0.68 * brightness);
    }

    /**
     * Smoothstep over t clamped to [0,1]. smooth(0.25) is 0.15625, and smooth(0.5) is 0.5.
     */
    static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    private SaintGeometry() {}
}
