/*
 * Builds camera-relative vertex geometry for timed visual effects: flat seals laid on the terrain,
 * tapered tubes, stone spikes, a sweeping water wave, wind slashes, rifts, beams, domes, impact
 * rings and floating motes. draw takes one effect and one material number, branches on the
 * effect's phase and kind, and each helper emits only the pieces meant for that material, so an
 * effect appears in full only after draw has run for every material it uses. Most vertices go
 * through corner, which fades anything within a few blocks of the camera. Terrain heights are
 * cached in a shared map that clear() resets and that is flushed on its own every ten game ticks.
 */
package dev.arcana.magic.king.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.king.KingBalance;
import dev.arcana.magic.king.KingShapes;
import dev.arcana.magic.king.KingVisuals;
import dev.arcana.magic.king.KingWorld;
import dev.arcana.magic.rebirth.client.RebirthGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class KingGeometry {
    /**
     * Render types for the draw passes; the material numbers tested in draw and its helpers run
     * from 0 to 7, the same range as the indices of these eight entries. Water's sprite quads use
     * 1, which is the block-atlas entry. The rock spikes use 6, the deepslate texture, and the
     * rift bodies use 7, the gray concrete texture.
     */
    static final List<RenderType> MATERIALS = List.of(
            RebirthGeometry.material("tornado_wind"),
            RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS),
            RebirthGeometry.material("rebirth_shard"),
            RebirthGeometry.glow("light_orb"),
            RebirthGeometry.material("beaming_sky_seals"),
            RebirthGeometry.glow("beaming_sky_seals"),
            RenderType.entityTranslucentEmissive(ResourceLocation.parse("minecraft:textures/block/deepslate.png"), false),
            RenderType.entityTranslucentEmissive(ResourceLocation.withDefaultNamespace("textures/block/gray_concrete.png"), false));

    /**
     * Ground heights found by a downward block ray, keyed by the block that contains the sampled
     * point. ground() fills the map and empties it whenever the ten-tick bucket in groundTick
     * changes or the map grows past 8192 entries.
     */
    private static final Map<BlockPos, Double> GROUND = new HashMap<>();
    /**
     * Game time divided by 10 at which GROUND was last filled; -1 never equals a real bucket, so
     * the first lookup after clear() always starts from an empty cache.
     */
    private static long groundTick = -1;
    /**
     * Fourteen {along, height} control points traced as a closed loop by wavePoint, giving a
     * cross-section of the breaking wave. The first value moves the point along the travel
     * direction and the second lifts it. The loop peaks near the fifth point {3.0, 1.0}, which
     * sampling at progress 0.29 hits.
     */
    private static final double[][] WAVE_PROFILE = {
            {-9.0, 0.0}, {-8.0, 0.30}, {-5.0, 0.68}, {-1.0, 0.94}, {3.0, 1.0}, {6.0, 0.88}, {7.0, 0.68},
            {5.5, 0.57}, {3.2, 0.68}, {3.6, 0.82}, {0.5, 0.83}, {-0.5, 0.55}, {1.0, 0.25}, {7.0, 0.015}
    };

    private KingGeometry() {}

    /**
     * Drops every cached ground height and resets the bucket, so the next ground() call raycasts
     * again from scratch.
     */
    static void clear() {
        GROUND.clear();
        groundTick = -1;
    }

    static double smooth(double value) {
        return KingShapes.smooth(value);
    }

    static double rand(long seed) {
        return KingShapes.random(seed);
    }

    /**
     * Point on a horizontal circle around center: angle 0 lies along +x and angle π/2 along +z,
     * raised by y.
     */
    private static Vec3 point(Vec3 center, double angle, double radius, double y) {
        return center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Fade factor for camera-relative positions. The argument is 0 at distance 1 from the camera
     * and 1 at distance 4, so geometry passing right by the eye is dimmed instead of filling the
     * view.
     */
    private static float near(Vec3 relative) {
        return (float) smooth((relative.length() - 1.0) / 3.0);
    }

    /**
     * age is the effect's elapsed time and is compared against effect.duration(); alpha scales
     * every emitted opacity. dominantFinish is used only by water, where a negative value means no
     * collapse. Phases 0, 2, 4 and 5 have their own fixed drawings and return early. Any other
     * phase goes to the per-kind builders and then adds motes on material 3.
     */
    static void draw(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                     double age, float alpha, Vec3 camera, int material, double dominantFinish) {
        // Phase 0: a ground seal that grows to radius 3.5 over the first 18 age units on materials
        // 4 and 5. On material 3 it adds twelve helices in the kind's colour, each narrowing from
        // radius 2.4 at the base to 0 at 2.7 blocks up.
        if (effect.phase() == 0) {
            if (material == 4 || material == 5) {
                seal(consumer, matrix, effect.at().add(0, 0.12, 0), 3.5 * smooth(age / 18),
                        age * 0.012, effect.kind(), alpha * (material == 4 ? 0.45F : 0.60F), camera, true);
            }
            // Each helix takes its own spin offset and speed from a random value seeded by the
            // effect id plus its index. The angle advances by 2 radians from bottom to top, so
            // every strand winds about a third of a turn.
            if (material == 3) {
                for (int index = 0; index < 12; index++) {
                    double seed = rand(effect.id().getLeastSignificantBits() + index);
                    List<Vec3> helix = new ArrayList<>();
                    for (int sample = 0; sample < 12; sample++) {
                        double progress = sample / 11.0;
                        double angle = seed * 6.28 + age * (0.015 + seed * 0.009) + progress * 2;
                        helix.add(point(effect.at(), angle, 2.4 * (1 - progress), 0.1 + progress * 2.6));
                    }
                    tube(consumer, matrix, helix, 0.05, KingBalance.color(effect.kind()),
                            alpha * 0.55F, camera, age, 0, 1);
                }
            }
            return;
        }
        // Phase 2 marks hits. Kind 2 draws four small slashes at every point in effect.points();
        // every other kind draws the expanding ring-and-crack burst in impact.
        if (effect.phase() == 2) {
            if (effect.kind() == 2) windImpacts(consumer, matrix, effect, age, alpha, camera, material);
            else impact(consumer, matrix, effect, age, alpha, camera, material);
            return;
        }
        // Phase 5 is only a slowly turning seal of the effect's own radius, on materials 4 and 5;
        // the other materials draw nothing for it.
        if (effect.phase() == 5) {
            if (material == 4 || material == 5) {
                seal(consumer, matrix, effect.at(), effect.radius(), age * 0.002,
                        effect.kind(), alpha * 0.45F, camera, true);
            }
            return;
        }
        if (effect.phase() == 4) {
            laser(consumer, matrix, effect, age, alpha, camera, material);
            return;
        }
        // Kinds outside 0 to 5 draw nothing here, yet on material 3 they still reach the motes
        // call below.
        switch (effect.kind()) {
            case 0 -> earth(consumer, matrix, effect, age, alpha, camera, material);
            case 1 -> water(consumer, matrix, effect, age, alpha, camera, material, dominantFinish);
            case 2 -> wind(consumer, matrix, effect, age, alpha, camera, material);
            case 3 -> space(consumer, matrix, effect, age, alpha, camera, material);
            case 4 -> bombard(consumer, matrix, effect, age, alpha, camera, material);
            case 5 -> mercy(consumer, matrix, effect, age, alpha, camera, material);
            default -> {}
        }
        // Motes are added after the kind's own geometry and only in the glow pass, so they never
        // appear for phases 0, 2, 4 or 5.
        if (material == 3) motes(consumer, matrix, effect, age, alpha, camera);
    }

    /**
     * Ground-fault effect. emerge rises with age over about 28 units and drives both the spike
     * height and how far the cracks have spread from the centre.
     */
    private static void earth(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              double age, float alpha, Vec3 camera, int material) {
        long seed = effect.id().getLeastSignificantBits();
        double emerge = smooth(age / 28.0);
        if (material == 4 || material == 5) {
            seal(consumer, matrix, effect.at(), 7.0, age * 0.003, 0,
                    alpha * (material == 4 ? 0.35F : 0.55F), camera, true);
        }
        // Eleven stone spikes evenly spaced on a 5.5-block ring, each jittered by up to 0.1 rad.
        // Their bases bob by ±0.25 and their tips lean 1.2 blocks outward. Tip height is (3 +
        // 3·noise)·emerge: noise 0.5 at full emergence gives 4.5 blocks.
        if (material == 6) {
            for (int index = 0; index < 11; index++) {
                double noise = rand(seed + index);
                double angle = index * 6.28 / 11 + noise * 0.10;
                Vec3 base = point(effect.at(), angle, 5.5,
                        1.0 + Math.sin(age * 0.035 + noise * 8) * 0.25);
                Vec3 tip = base.add(Math.cos(angle) * 1.2, (3.0 + noise * 3.0) * emerge,
                        Math.sin(angle) * 1.2);
                rock(consumer, matrix, base, tip, 0.8 + noise * 0.4, alpha, camera);
            }
        }
        // Twelve crack lines, 24 samples each, traced by KingShapes.fault up to the current emerge
        // fraction. Each sample is dropped onto the terrain plus 0.09 so it does not sink into the
        // surface.
        if (material == 3 || material == 0) {
            for (int vein = 0; vein < 12; vein++) {
                List<Vec3> crack = new ArrayList<>();
                for (int sample = 0; sample < 24; sample++) {
                    Vec3 ground = KingShapes.fault(effect.at(), effect.radius(), seed, vein,
                            sample / 23.0 * emerge);
                    ground = new Vec3(ground.x, ground(ground) + 0.09, ground.z);
                    // Samples for which KingWorld.safe is true are left out, so cracks do not
                    // cross the effect's holes. The tube still joins the points on either side of
                    // a removed stretch.
                    if (!KingWorld.safe(ground, effect.holes())) crack.add(ground);
                }
                tube(consumer, matrix, crack, material == 3 ? 0.09 : 0.50,
                        material == 3 ? 0xFFC66E : shade(0x736B61, effect.at()),
                        alpha * (material == 3 ? 0.60F : 0.32F), camera, age, 0, 1);
            }
        }
    }

    /**
     * Six-sided double pyramid from a point one block below base up to apex. Its widest ring sits
     * 30% of the way from base to apex.
     */
    private static void rock(VertexConsumer consumer, Matrix4f matrix, Vec3 base,
                             Vec3 apex, double radius, float alpha, Vec3 camera) {
        // The ring is placed at 30% so the upper point is longer than the lower one, which sits
        // partly underground.
        Vec3 mid = base.lerp(apex, 0.30);
        for (int side = 0; side < 6; side++) {
            double angle0 = side * Math.PI / 3;
            double angle1 = (side + 1) * Math.PI / 3;
            Vec3 left = mid.add(Math.cos(angle0) * radius, 0, Math.sin(angle0) * radius);
            Vec3 right = mid.add(Math.cos(angle1) * radius, 0, Math.sin(angle1) * radius);
            // Each face's brightness follows cos(angle − 0.6), so faces turned toward that angle
            // are lighter (factor 1.0) and the opposite faces darker (0.36). That is then scaled
            // by the local light level.
            int tint = shade(FireGeometry.tint(0xC8C3B7, 0.68 + 0.32 * Math.cos(angle0 - 0.6)), mid);
            // The quad format takes four vertices, so each triangle repeats its tip. Every side
            // gets one triangle toward the buried point and one toward the apex.
            for (Vec3 tip : List.of(base.add(0, -1.0, 0), apex)) {
                corner(consumer, matrix, left.subtract(camera), 0, 0, tint, alpha);
                corner(consumer, matrix, right.subtract(camera), 1, 0, tint, alpha);
                corner(consumer, matrix, tip.subtract(camera), 0.5F, 1, tint, alpha);
                corner(consumer, matrix, tip.subtract(camera), 0.5F, 1, tint, alpha);
            }
        }
    }

    /**
     * Moving wave. Its origin and heading come from KingShapes, sampled at most up to duration, so
     * the sheet stops travelling when the effect ends. The sheet shrinks over the last 30 age
     * units (returnProgress) or over 55 units of dominantFinish, whichever is further along.
     */
    private static void water(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              double age, float alpha, Vec3 camera, int material, double dominantFinish) {
        // The argument is negative before duration − 30 and reaches 1 at duration; with duration
        // 100 it crosses 0 at age 70.
        double returnProgress = smooth((age - (effect.duration() - 30)) / 30.0);
        double collapseProgress = dominantFinish < 0 ? 0 : smooth(dominantFinish / 55.0);
        Vec3 origin = KingShapes.wave(effect.at(), effect.aim(), effect.radius(), Math.min(age, effect.duration()),
                effect.duration(), effect.tier(), effect.mastery());
        Vec3 direction = KingShapes.waveDirection(effect.aim(), age, effect.duration(), effect.tier());
        Vec3 across = KingShapes.right(direction);
        // At full shrink the height falls to 8% and the width to 40% of its normal size. The
        // height also rises from zero over the first 25 age units.
        double surfaceHeight = KingBalance.height(effect.mastery()) * smooth(age / 25.0)
                * (1.0 - Math.max(returnProgress, collapseProgress) * 0.92);
        double surfaceWidth = effect.radius() * (1.0 - Math.max(returnProgress, collapseProgress) * 0.60);

        // Textured water surface from a 64×56 grid. Rows span the side range −1…1 across the wave;
        // columns span the loop parameter 0…1 through WAVE_PROFILE. Every cell is one quad
        // carrying the still-water sprite's UVs.
        if (material == 1) {
            TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(ResourceLocation.withDefaultNamespace("block/water_still"));
            int width = 64;
            int depth = 56;
            for (int row = 0; row < width; row++) {
                for (int column = 0; column < depth; column++) {
                    double u0 = row * 2.0 / width - 1.0;
                    double u1 = (row + 1) * 2.0 / width - 1.0;
                    double v0 = column / (double) depth;
                    double v1 = (column + 1) / (double) depth;
                    Vec3 a = wavePoint(origin, direction, across, u0, v0, surfaceWidth, surfaceHeight, age);
                    Vec3 b = wavePoint(origin, direction, across, u1, v0, surfaceWidth, surfaceHeight, age);
                    Vec3 c = wavePoint(origin, direction, across, u1, v1, surfaceWidth, surfaceHeight, age);
                    Vec3 d = wavePoint(origin, direction, across, u0, v1, surfaceWidth, surfaceHeight, age);
                    // A cell is skipped when either diagonal corner, a or c, lies where
                    // KingWorld.safe is true, which cuts holes in the sheet.
                    if (KingWorld.safe(a, effect.holes()) || KingWorld.safe(c, effect.holes())) continue;
                    double ripple = 0.70 + 0.30 * Math.sin(column * Math.PI * 2 / depth + 0.9);
                    // Normalised height of the cell above the origin, kept within 0 to 1. Cells
                    // above 0.82 take the lighter crest colour and lose up to 0.15 opacity, so the
                    // top of the wave is paler and more see-through. The divisor has a floor of 1
                    // so a flattened wave does not divide by zero.
                    double height = Math.clamp((a.y - origin.y) / Math.max(1.0, surfaceHeight), 0.0, 1.0);
                    int tint = shade(FireGeometry.tint(height > 0.82 ? 0x71CDDF : 0x277AAF, ripple), a);
                    float fill = alpha * (float) (0.86 - height * 0.15);
                    corner(consumer, matrix, a.subtract(camera), sprite.getU0(), sprite.getV0(), tint, fill);
                    corner(consumer, matrix, b.subtract(camera), sprite.getU1(), sprite.getV0(), tint, fill);
                    corner(consumer, matrix, c.subtract(camera), sprite.getU1(), sprite.getV1(), tint, fill);
                    corner(consumer, matrix, d.subtract(camera), sprite.getU0(), sprite.getV1(), tint, fill);
                }
            }
        }
        // Spray and foam, drawn wide and shaded on material 0 and as thin bright lines on material
        // 3.
        if (material == 0 || material == 3) {
            long seed = effect.id().getLeastSignificantBits();
            // Seventy-six droplets, each repeating on its own life of 17 to 37 age units. For
            // seed0 = 0.5: life is 27, raw = age + 13.5 and phase is raw mod 27 over 27. cycle
            // counts completed lives, so every respawn draws a new side position across the crest.
            for (int mote = 0; mote < 76; mote++) {
                double seed0 = rand(seed + mote * 911L);
                double life = 17.0 + seed0 * 20.0;
                double raw = age + seed0 * life;
                double phase = raw % life / life;
                long cycle = seed + mote * 101L + (long) (raw / life) * 899L;
                double side = rand(cycle) * 1.96 - 0.98;
                Vec3 crest = wavePoint(origin, direction, across, side, 0.29 + seed0 * 0.09,
                        surfaceWidth, surfaceHeight, age);
                List<Vec3> droplet = new ArrayList<>();
                for (int sample = 0; sample < 10; sample++) {
                    double trail = sample / 9.0;
                    // Ten trailing samples, each lagging up to 0.14 of a life behind the head. The
                    // head launches from the crest and follows a parabola: lift grows with lag and
                    // drops with lag², so each drop arcs up and then falls.
                    double lag = Math.max(0, phase - trail * 0.14);
                    Vec3 drift = crest.add(direction.scale(lag * (4.0 + seed0 * 6.0)))
                            .add(across.scale((rand(cycle + 7) - 0.5) * lag * 3.0))
                            .add(0, lag * (2.0 + seed0 * 3.0) - lag * lag * (8.0 + seed0 * 5.0), 0);
                    droplet.add(drift);
                }
                // The trail is built before this test, but a droplet whose launch point is in a
                // hole is skipped before anything is drawn.
                if (KingWorld.safe(crest, effect.holes())) continue;
                // The droplet fades in over the first 12% of its life and fades out across the
                // last 35%.
                float pulse = (float) (smooth(phase / 0.12) * smooth((1.0 - phase) / 0.35));
                tube(consumer, matrix, droplet, material == 0 ? 0.28 + seed0 * 0.35 : 0.06,
                        material == 0 ? shade(0xE2F5F3, crest) : 0xCAF6FF,
                        alpha * pulse * (material == 0 ? 0.80F : 0.20F), camera, age, 0, 1);
            }
            // Eighteen foam streaks. Each starts at side −1 + foam/9, so starts run from −1 to
            // about 0.89, and each covers 0.14 of the width. They sit at progress 0.29, the crest,
            // wobbling ±0.012 over time.
            for (int foam = 0; foam < 18; foam++) {
                List<Vec3> moving = new ArrayList<>();
                double side = -1.0 + foam / 9.0;
                double offset = rand(seed + foam * 37L);
                for (int sample = 0; sample <= 12; sample++) {
                    double u = side + sample / 12.0 * 0.14;
                    Vec3 point = wavePoint(origin, direction, across, Math.clamp(u, -1, 1),
                            0.29 + Math.sin(u * 7 + age * 0.041 + offset * 8) * 0.012,
                            surfaceWidth, surfaceHeight, age);
                    if (!KingWorld.safe(point, effect.holes())) moving.add(point.add(0, 0.06, 0));
                }
                tube(consumer, matrix, moving, material == 0 ? 0.45 : 0.075,
                        material == 0 ? shade(0xDFF5F6, origin) : 0xE2FDFF,
                        alpha * (material == 0 ? 0.82F : 0.23F), camera, age, 0, 1);
            }
        }
        // The seal shrinks to nothing as returnProgress reaches 1, but the collapse from
        // dominantFinish does not shrink it.
        if (material == 4 || material == 5) {
            seal(consumer, matrix, effect.at(), 9.0 * (1.0 - returnProgress), -age * 0.006,
                    1, alpha * 0.25F, camera, true);
        }
    }

    /**
     * Maps (side, progress) to a point on the wave sheet: side −1…1 runs across, scaled by width,
     * and progress loops through WAVE_PROFILE. The profile's along value pushes the point forward,
     * scaled a little more for taller waves. Its crest value lifts the point by height. Two sine
     * terms ripple the crest sideways, and a third makes it bob.
     */
    private static Vec3 wavePoint(Vec3 origin, Vec3 direction, Vec3 across, double side,
                                  double progress, double width, double height, double age) {
        // progress 0.29 gives sample 4.06: segment 4, local 0.06. The curve then runs between
        // profile points 4 and 5, with neighbours 3 and 6, for along ≈ 3.21 and crest ≈ 0.998.
        double sample = progress % 1.0 * WAVE_PROFILE.length;
        int segment = (int) Math.floor(sample);
        double local = sample - segment;
        // floorMod and the % wrap make the point list a closed loop: segment 0 takes its first
        // neighbour from the last entry and segment 13 reaches back to entries 0 and 1.
        double[] p0 = WAVE_PROFILE[Math.floorMod(segment - 1, WAVE_PROFILE.length)];
        double[] p1 = WAVE_PROFILE[segment % WAVE_PROFILE.length];
        double[] p2 = WAVE_PROFILE[(segment + 1) % WAVE_PROFILE.length];
        double[] p3 = WAVE_PROFILE[(segment + 2) % WAVE_PROFILE.length];
        double along = catmull(p0[0], p1[0], p2[0], p3[0], local);
        double crest = Math.max(0, catmull(p0[1], p1[1], p2[1], p3[1], local));
        // The argument reaches 1 only when side is at least 0.13 inside either edge. Forward push
        // and lift are both scaled by this factor, so the outer strips of the sheet are held back
        // toward the origin.
        double edge = smooth((1.0 - Math.abs(side)) / 0.13);
        double cross = Math.sin(side * 11.0 + age * 0.13) * 0.45 +
                Math.sin(side * 27.0 - age * 0.083) * 0.16;
        return origin.add(across.scale(side * width))
                .add(direction.scale(along * (0.65 + height * 0.025) * edge + cross * crest))
                .add(0, crest * height * edge + Math.sin(side * 19.0 + age * 0.14) * 0.22 * crest, 0);
    }

    /**
     * Uniform Catmull–Rom curve through p1 at progress 0 and p2 at progress 1, with p0 and p3
     * setting the slopes. With p0…p3 = −1, 3, 6, 7 at progress 0.06 it gives 3.2099.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double progress) {
        return 0.5 * (2.0 * p1 + (-p0 + p2) * progress +
                (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * progress * progress +
                (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * progress * progress * progress);
    }

    /**
     * Storm of short-lived slashes. Materials 4 and 5 draw only a seal; 0 and 3 draw the slashes;
     * anything else draws nothing.
     */
    private static void wind(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                             double age, float alpha, Vec3 camera, int material) {
        if (material != 0 && material != 3 && material != 4 && material != 5) return;
        if (material == 4 || material == 5) {
            seal(consumer, matrix, effect.at(), 6.0, -age * 0.009, 2,
                    alpha * 0.25F, camera, true);
            return;
        }
        // For tier 2 and above, the last 60 age units override every slash's radius: first all of
        // them shrink to the centre, then they spread back out together.
        boolean clear = effect.tier() >= 2 && age >= effect.duration() - 60;
        long seed = effect.id().getLeastSignificantBits();
        // Slash count grows with mastery: 90 at mastery 0, 160 at mastery 10.
        int slashes = 90 + effect.mastery() * 7;
        for (int slash = 0; slash < slashes; slash++) {
            double ground = rand(seed + slash * 313L);
            double life = 9.0 + ground * 9.0;
            double local = age + ground * life * 3.0;
            // Each slash lives 9 to 18 age units, offset by up to three lives. key changes
            // whenever cycle does, so every new life gets a fresh position, heading, length and
            // twist from the same seed.
            long cycle = (long) Math.floor(local / life);
            long key = seed + slash * 9817L + cycle * 773L;
            double progress = local % life / life;
            double spawn = rand(key);
            double angle = rand(key + 1) * Math.PI * 2;
            // The square root spreads positions across the disc by area rather than crowding them
            // near the centre. Height is 0.65 plus a squared random times 17, which favours low
            // slashes.
            double radius = effect.radius() * Math.sqrt(rand(key + 2));
            // During the clear, inward is 0…60. Below 10 the radius is pulled to zero; from 10 to
            // 45 every slash uses the same radius, growing out to effect.radius() and staying
            // there.
            if (clear) {
                double inward = age - (effect.duration() - 60);
                radius = inward < 10 ? radius * (1.0 - smooth(inward / 10.0)) :
                        effect.radius() * smooth((inward - 10.0) / 35.0);
            }
            Vec3 at = point(effect.at(), angle, radius, 0.65 + Math.pow(rand(key + 3), 2.0) * 17.0);
            // From tier 1, every third slash is moved to within ±2.5 horizontally and ±1.5
            // vertically of a point in effect.points(). Points are taken in turn: slash 0 goes to
            // point 0 and slash 3 to point 1.
            if (effect.tier() >= 1 && !effect.points().isEmpty() && slash % 3 == 0) {
                Vec3 victim = effect.points().get(slash / 3 % effect.points().size());
                at = victim.add((spawn - 0.5) * 5.0, (rand(key + 4) - 0.5) * 3.0,
                        (rand(key + 5) - 0.5) * 5.0);
            }
            double heading = rand(key + 6) * Math.PI * 2;
            Vec3 direction = new Vec3(Math.cos(heading), (rand(key + 7) - 0.5) * 1.5, Math.sin(heading)).normalize();
            // Length is the smaller of 7 + 17·spawn and radius·(0.2 + 0.4·spawn). With radius 20
            // and spawn 0.5 that is min(15.5, 8) = 8.
            slash(consumer, matrix, effect, at, direction,
                    Math.min(7.0 + spawn * 17.0, effect.radius() * (0.20 + spawn * 0.40)),
                    progress, key, alpha, camera, material);
        }
    }

    /**
     * One curved cut, 17 samples long, bowed sideways by up to 1.5 to 3.5 blocks at its middle.
     * progress 0…1 moves the whole cut across its plane and sets its opacity. Stretches that fall
     * where KingWorld.safe is true break the tube into separate pieces.
     */
    private static void slash(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              Vec3 center, Vec3 direction, double length, double progress, long seed,
                              float alpha, Vec3 camera, int material) {
        // cut goes from 0 to 1 over the first 60% of the life. visible fades in over the first 7%
        // and out between 36% and 100%.
        double cut = smooth(progress / 0.60);
        double visible = smooth(progress / 0.07) * (1.0 - smooth((progress - 0.36) / 0.64));
        Vec3 across = KingShapes.right(direction);
        Vec3 lift = direction.cross(across).normalize();
        double twist = rand(seed + 11) * Math.PI * 2;
        // Turns the sideways axis around the cut's direction by a per-seed angle, so slashes lie
        // in varied planes instead of all being horizontal.
        across = across.scale(Math.cos(twist)).add(lift.scale(Math.sin(twist)));
        // Shifts the centre from −½ to +½ of a 5-to-15-block span as cut runs from 0 to 1, which
        // gives the sweeping motion.
        center = center.add(across.scale((cut - 0.5) * (5.0 + rand(seed + 13) * 10.0)));
        List<Vec3> ribbon = new ArrayList<>();
        for (int point = 0; point <= 16; point++) {
            double ratio = point / 16.0;
            Vec3 sample = center.add(direction.scale((ratio - 0.5) * length))
                    .add(across.scale(Math.sin(ratio * Math.PI) * (1.5 + rand(seed + 17) * 2.0)));
            // A sample in a hole ends the current piece. It is drawn only with at least two
            // points; one leftover point is just thrown away.
            if (KingWorld.safe(sample, effect.holes())) {
                if (ribbon.size() > 1) tube(consumer, matrix, ribbon, material == 0 ? 0.45 : 0.065,
                        material == 0 ? shade(0xA8D7C5, center) : 0xEAFFEF,
                        alpha * (float) visible * (material == 0 ? 0.48F : 0.88F), camera, progress, 0, 1);
                ribbon.clear();
            } else ribbon.add(sample);
        }
        // Draws whatever piece is still open after the last sample; tube returns at once if it has
        // fewer than two points.
        tube(consumer, matrix, ribbon, material == 0 ? 0.45 : 0.065,
                material == 0 ? shade(0xA8D7C5, center) : 0xEAFFEF,
                alpha * (float) visible * (material == 0 ? 0.48F : 0.88F), camera, progress, 0, 1);
    }

    /**
     * Four slashes per hit point, each 3 to 7 blocks long with a random heading and slight tilt.
     * They share one progress over the effect's duration, each starting 0.6 age units after the
     * one before.
     */
    private static void windImpacts(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                                    double age, float alpha, Vec3 camera, int material) {
        if (material != 0 && material != 3) return;
        long seed = effect.id().getLeastSignificantBits();
        for (int victim = 0; victim < effect.points().size(); victim++) {
            for (int wound = 0; wound < 4; wound++) {
                long key = seed + victim * 517L + wound * 121L;
                double heading = rand(key) * Math.PI * 2;
                Vec3 direction = new Vec3(Math.cos(heading), rand(key + 1) - 0.5, Math.sin(heading)).normalize();
                slash(consumer, matrix, effect, effect.points().get(victim), direction,
                        3.0 + rand(key + 2) * 4.0,
                        Math.clamp((age - wound * 0.6) / effect.duration(), 0.0, 1.0),
                        key, alpha, camera, material);
            }
        }
    }

    /**
     * Rifts. Materials 4 and 5 draw a seal and return; the dark body goes on 7 and the glowing
     * edges on 3.
     */
    private static void space(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              double age, float alpha, Vec3 camera, int material) {
        if (material == 4 || material == 5) {
            seal(consumer, matrix, effect.at(), 5.0, age * 0.005, 3,
                    alpha * 0.40F, camera, true);
            return;
        }
        if (material != 7 && material != 3) return;
        // With tier 2 or more and an aim pointing mostly upward (y > 0.5), every adjacent pair of
        // points is one fully open, 5-wide rift. Otherwise points come in groups of three: start,
        // end, and a third whose y gives the opening amount.
        boolean sky = effect.tier() >= 2 && effect.aim().y > 0.5;
        int samples = sky ? 1 : 3;
        // The step is 1 in sky mode and 3 otherwise; each segment reads two points, plus a third
        // when not in sky mode.
        for (int segment = 0; segment + 1 < effect.points().size(); segment += samples) {
            Vec3 start = effect.points().get(segment);
            Vec3 end = effect.points().get(segment + 1);
            // A rift whose opening is below 0.005 is skipped entirely.
            double opening = sky ? 1.0 : smooth(effect.points().get(segment + 2).y);
            if (opening < 0.005) continue;
            double openSpeed = 0.019 + rand(effect.id().getLeastSignificantBits() + segment * 37) * 0.016;
            // Ground rifts breathe between widths 0.4 and 0.8 times opening, each at its own speed
            // of 0.019 to 0.035 rad per age unit.
            double width = (sky ? 5.0 : 0.6 + 0.2 * Math.sin(age * openSpeed + segment * 1.7)) * opening;
            List<Vec3> core = new ArrayList<>();
            for (int sample = 0; sample <= 24; sample++) {
                double ratio = sample / 24.0;
                core.add(start.lerp(end, ratio).add(Math.sin(ratio * 19 + segment + age * 0.021) * 0.15,
                        Math.sin(ratio * 31 + segment - age * 0.017) * 0.32,
                        Math.sin(ratio * 23 - segment + age * 0.013) * 0.17));
            }
            // smooth(age/25) opens the rift from nothing over about 25 age units.
            if (material == 7) riftBody(consumer, matrix, core, width * smooth(age / 25), alpha * 0.75F, camera);
            else {
                // Upper and lower edge lines follow the core shifted by ±half the width, tapered
                // by a sine so both ends meet the core.
                for (int side : new int[]{-1, 1}) {
                    List<Vec3> edge = new ArrayList<>();
                    for (int sample = 0; sample < core.size(); sample++) {
                        edge.add(core.get(sample).add(0, side * width * 0.5 *
                                Math.sin(sample * Math.PI / (core.size() - 1)) * smooth(age / 25), 0));
                    }
                    tube(consumer, matrix, edge, 0.16, 0xBC9AFF, alpha * 0.9F, camera, age, 0, 1);
                }
                tube(consumer, matrix, core, 0.10, 0xEBCFFF, alpha * 0.35F, camera, age, 0, 1);
            }
        }
    }

    /**
     * Solid dark tube around the core line, 12 facets. It is 0.22 thick across the rift and
     * width·0.5 tall, so the cross-section is a tall ellipse. All vertices use the fixed UV 0.5,
     * 0.5, so the texture shows as one flat colour.
     */
    private static void riftBody(VertexConsumer consumer, Matrix4f matrix, List<Vec3> core,
                                 double width, float alpha, Vec3 camera) {
        Vec3 across = KingShapes.right(core.getLast().subtract(core.getFirst()).normalize());
        for (int segment = 0; segment < core.size() - 1; segment++) {
            for (int slice = 0; slice < 12; slice++) {
                double angle0 = slice * Math.PI / 6, angle1 = (slice + 1) * Math.PI / 6;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int point = segment + (vertex >= 2 ? 1 : 0);
                    double angle = vertex == 0 || vertex == 3 ? angle0 : angle1;
                    // sin(point·π/(n−1)) is 0 at both ends, pinching the rift shut, and 1 halfway.
                    double taper = Math.sin(point * Math.PI / (core.size() - 1));
                    Vec3 sample = core.get(point).add(across.scale(Math.cos(angle) * 0.22 * taper))
                            .add(0, Math.sin(angle) * width * 0.5 * taper, 0);
                    corner(consumer, matrix, sample.subtract(camera), 0.5F, 0.5F, 0x160C2D, alpha);
                }
            }
        }
    }

    /**
     * Falling barrage from a mouth toward a mark. With two or more points these are the first and
     * last point. Otherwise the mouth hangs 26 + 0.7·mastery above the effect and falls straight
     * down onto it.
     */
    private static void bombard(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                                double age, float alpha, Vec3 camera, int material) {
        Vec3 mouth = effect.points().size() > 1 ? effect.points().getFirst() :
                effect.at().add(0, 26 + effect.mastery() * 0.7, 0);
        Vec3 mark = effect.points().size() > 1 ? effect.points().getLast() : effect.at();
        Vec3 fall = mark.subtract(mouth).normalize();
        // Three stacked seals face along the fall direction: a main one, a wider slower one 0.8
        // behind turning the other way, and a small fast one 0.5 ahead. Over 25 age units all of
        // them open to radius 7 at tier 2 or above, or to 4.3 + 0.1·mastery below that.
        if (material == 4 || material == 5) {
            double opening = smooth(age / 25.0);
            double radius = (effect.tier() >= 2 ? 7.0 : 4.3 + effect.mastery() * 0.10) * opening;
            orientedSeal(consumer, matrix, mouth, fall, radius, age * 0.017,
                    alpha * (material == 4 ? 0.60F : 0.80F), camera);
            orientedSeal(consumer, matrix, mouth.subtract(fall.scale(0.8)), fall, radius * 1.34,
                    -age * 0.009 + 0.7, alpha * (material == 4 ? 0.28F : 0.36F), camera);
            orientedSeal(consumer, matrix, mouth.add(fall.scale(0.5)), fall, radius * 0.52,
                    age * 0.029 + 2.0, alpha * (material == 4 ? 0.65F : 0.80F), camera);
        }
        if (material != 3) return;
        // Eleven spiral arcs at the mouth, each on its own 18-to-41-unit life. They narrow as
        // their life goes on and are brightest midway through, where sin(progress·π) peaks.
        for (int shell = 0; shell < 11; shell++) {
            double seed = rand(effect.id().getLeastSignificantBits() + shell * 117L);
            double life = 18.0 + seed * 23.0;
            double progress = (age + seed * life) % life / life;
            Vec3 right = KingShapes.right(fall);
            Vec3 up = fall.cross(right).normalize();
            List<Vec3> ring = new ArrayList<>();
            for (int point = 0; point < 12; point++) {
                double ratio = point / 11.0;
                double angle = seed * 6.28 + ratio * 2.0 + age * 0.023;
                double width = (1.0 - progress * 0.8) * (4.0 + seed * 3.0) * (1.0 - ratio);
                ring.add(mouth.add(right.scale(Math.cos(angle) * width))
                        .add(up.scale(Math.sin(angle) * width))
                        .add(fall.scale(ratio * 0.6)));
            }
            tube(consumer, matrix, ring, 0.06 + seed * 0.04, 0xD5A6FF,
                    alpha * (float) (Math.sin(progress * Math.PI) * 0.70), camera, age, 0, 1);
        }
    }

    /**
     * Square seal in the plane at right angles to normal, turned by spin, with half-size radius.
     */
    private static void orientedSeal(VertexConsumer consumer, Matrix4f matrix, Vec3 at, Vec3 normal,
                                     double radius, double spin, float alpha, Vec3 camera) {
        Vec3 tangent = KingShapes.right(normal);
        Vec3 bitangent = normal.cross(tangent).normalize();
        Vec3 axisU = tangent.scale(Math.cos(spin)).add(bitangent.scale(Math.sin(spin))).scale(radius);
        Vec3 axisV = bitangent.scale(Math.cos(spin)).subtract(tangent.scale(Math.sin(spin))).scale(radius);
        int[] quad = {0, 0, 1, 0, 1, 1, 0, 1};
        for (int vertex = 0; vertex < 4; vertex++) {
            double x = quad[vertex * 2], y = quad[vertex * 2 + 1];
            Vec3 point = at.add(axisU.scale(x * 2 - 1)).add(axisV.scale(y * 2 - 1));
            // V is mapped to (y+1)/3, so this seal always uses the middle third of the seal
            // texture, the band sealVertex uses for kinds 1 and 4.
            corner(consumer, matrix, point.subtract(camera), (float) x, (float) ((y + 1) / 3), 0xC192FF, alpha);
        }
    }

    /**
     * Straight beam from the first to the last point, drawn only on materials 0 and 3 and only
     * with at least two points.
     */
    private static void laser(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              double age, float alpha, Vec3 camera, int material) {
        if (material != 0 && material != 3) return;
        if (effect.points().size() < 2) return;
        Vec3 origin = effect.points().getFirst();
        Vec3 target = effect.points().getLast();
        Vec3 direction = target.subtract(origin).normalize();
        Vec3 across = KingShapes.right(direction);
        Vec3 lift = direction.cross(across).normalize();
        // The beam reaches the target within about 1.5 age units. Its width falls to zero over the
        // last 6 units before duration.
        double growth = smooth(age / 1.5);
        double fade = smooth((effect.duration() - age) / 6.0);
        double width = effect.radius() * fade;
        List<Vec3> spine = new ArrayList<>();
        for (int point = 0; point <= 24; point++) {
            double ratio = point / 24.0;
            spine.add(origin.lerp(target, ratio * growth));
        }
        // The beam colour is carried in the x component of the aim vector.
        int tint = (int) effect.aim().x;
        // Material 0 draws a halo 1.8 times as wide with the colour's brightness scaled by 0.55;
        // material 3 draws the core at full width and colour.
        beamTube(consumer, matrix, spine, width * (material == 0 ? 1.80 : 1.0),
                material == 0 ? FireGeometry.tint(tint, 0.55) : tint,
                alpha * (material == 0 ? 0.38F : 0.78F), camera, age);
        // In the glow pass, a near-white inner core at 26% width and three strands winding around
        // the beam at 1.3 times its width. Each strand has its own speed and an offset of 2.1 rad.
        if (material == 3) {
            beamTube(consumer, matrix, spine, width * 0.26, 0xFFF7FF, alpha, camera, age);
            for (int braid = 0; braid < 3; braid++) {
                List<Vec3> strand = new ArrayList<>();
                for (int sample = 0; sample <= 24; sample++) {
                    double ratio = sample / 24.0;
                    double angle = ratio * 17.0 - age * (0.30 + braid * 0.07) + braid * 2.1;
                    strand.add(origin.lerp(target, ratio * growth)
                            .add(across.scale(Math.cos(angle) * width * 1.30))
                            .add(lift.scale(Math.sin(angle) * width * 1.30)));
                }
                tube(consumer, matrix, strand, width * 0.10, 0xE5BFFF, alpha * 0.60F, camera, age, 0, 1);
            }
        }
    }

    /**
     * Eight-sided straight tube with a constant radius. All segments share one side frame taken
     * from the first-to-last direction, so a curved spine would twist its faces. UVs stay between
     * 0.3 and 0.7, so only the middle of the texture is sampled.
     */
    private static void beamTube(VertexConsumer consumer, Matrix4f matrix, List<Vec3> spine,
                                 double width, int color, float alpha, Vec3 camera, double age) {
        if (width <= 0.001) return;
        Vec3 direction = spine.getLast().subtract(spine.getFirst()).normalize();
        Vec3 across = KingShapes.right(direction);
        Vec3 lift = direction.cross(across).normalize();
        for (int point = 0; point < spine.size() - 1; point++) {
            for (int face = 0; face < 8; face++) {
                double angle0 = face * Math.PI / 4, angle1 = (face + 1) * Math.PI / 4;
                Vec3 offset0 = across.scale(Math.cos(angle0) * width).add(lift.scale(Math.sin(angle0) * width));
                Vec3 offset1 = across.scale(Math.cos(angle1) * width).add(lift.scale(Math.sin(angle1) * width));
                corner(consumer, matrix, spine.get(point).add(offset0).subtract(camera), 0.30F, 0.30F, color, alpha);
                corner(consumer, matrix, spine.get(point).add(offset1).subtract(camera), 0.70F, 0.30F, color, alpha);
                corner(consumer, matrix, spine.get(point + 1).add(offset1).subtract(camera), 0.70F, 0.70F, color, alpha);
                corner(consumer, matrix, spine.get(point + 1).add(offset0).subtract(camera), 0.30F, 0.70F, color, alpha);
            }
        }
    }

    /**
     * Protective dome. Its radius grows with age over 32 units, and it is squashed to 0.72 of its
     * height. Material 2 draws the shell, material 3 draws nine glowing meridians, and materials 4
     * and 5 draw a small crown seal plus a large ground seal.
     */
    private static void mercy(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              double age, float alpha, Vec3 camera, int material) {
        double radius = effect.radius() * smooth(age / 32.0);
        // Shell made of an 80 × 18 grid: horizontal goes around, vertical runs from the top (0) to
        // the ground (1). dome emits one vertex per call, so the four calls make one quad.
        if (material == 2) {
            for (int vertical = 0; vertical < 18; vertical++) {
                for (int horizontal = 0; horizontal < 80; horizontal++) {
                    dome(consumer, matrix, effect, age, horizontal / 80.0, vertical / 18.0, radius, camera, alpha);
                    dome(consumer, matrix, effect, age, (horizontal + 1) / 80.0, vertical / 18.0, radius, camera, alpha);
                    dome(consumer, matrix, effect, age, (horizontal + 1) / 80.0, (vertical + 1) / 18.0, radius, camera, alpha);
                    dome(consumer, matrix, effect, age, horizontal / 80.0, (vertical + 1) / 18.0, radius, camera, alpha);
                }
            }
        }
        if (material == 3) {
            for (int arc = 0; arc < 9; arc++) {
                List<Vec3> meridian = new ArrayList<>();
                double angle = arc * 6.28 / 9;
                for (int sample = 0; sample <= 24; sample++) {
                    double progress = sample / 24.0;
                    double lift = progress * Math.PI / 2;
                    meridian.add(effect.at().add(Math.cos(angle) * Math.sin(lift) * radius,
                            Math.cos(lift) * radius * 0.72, Math.sin(angle) * Math.sin(lift) * radius));
                }
                tube(consumer, matrix, meridian, 0.12, 0xFFE9AC, alpha * 0.45F, camera, age, 0, 1);
            }
        }
        // The crown seal is raised to the top of the dome and not projected to the ground, so it
        // floats as one flat quad. Its radius never goes below 2.
        if (material == 4 || material == 5) {
            seal(consumer, matrix, effect.at().add(0, radius * 0.72 + 0.10, 0), Math.max(2, radius * 0.19),
                    age * 0.003, 5, alpha * (material == 4 ? 0.24F : 0.55F), camera, false);
            seal(consumer, matrix, effect.at(), radius * 0.96, -age * 0.0007, 5,
                    alpha * (material == 4 ? 0.10F : 0.30F), camera, true);
        }
    }

    /**
     * One vertex of the dome shell. Opacity is highest where the surface is seen edge-on, because
     * facing is small there, and lowest where it faces the camera. A slow moving sine weave varies
     * it between 0.75 and 1, and it fades near the top pole and near the camera.
     */
    private static void dome(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                             double age, double horizontal, double vertical, double radius, Vec3 camera, float alpha) {
        double theta = horizontal * 6.283;
        double phi = vertical * Math.PI / 2;
        // phi 0 points straight up, so vertical 0 is the top and vertical 1 lies on the horizon.
        Vec3 normal = new Vec3(Math.cos(theta) * Math.sin(phi), Math.cos(phi), Math.sin(theta) * Math.sin(phi));
        Vec3 at = effect.at().add(normal.multiply(radius, radius * 0.72, radius));
        Vec3 relative = at.subtract(camera);
        double facing = Math.abs(normal.dot(relative.normalize()));
        double weave = 0.75 + 0.25 * Math.sin(theta * 3 + phi * 8 - age * 0.022);
        // smooth(vertical/0.08) dims the cap within 0.08 of the pole, where the grid's quads meet
        // in a point.
        float fill = (float) (alpha * (0.035 + 0.13 * Math.pow(1 - facing, 2)) * weave *
                smooth(vertical / 0.08) * near(relative));
        FireGeometry.vertex(consumer, matrix, relative, (float) horizontal,
                (float) ((vertical + age * 0.001) % 1), shade(0xA7D9D2, at), fill);
    }

    /**
     * Burst at a hit point. shell is an ease-out over 22 age units: age 11 gives 1 − 0.5³ = 0.875.
     * progress = age/duration thins the rings and cracks toward zero width by the end.
     */
    private static void impact(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                               double age, float alpha, Vec3 camera, int material) {
        double progress = age / effect.duration(), radius = effect.radius(), shell = 1 - Math.pow(1 - Math.clamp(age / 22.0, 0, 1), 3);
        if (material == 3) {
            Vec3 center = effect.at().subtract(camera);
            Quaternionf rotation = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
            // Flash billboard facing the camera, 0.35 of the radius across, fading as e^(−age/3),
            // so after 9 age units it is about 5% as bright.
            FireGeometry.billboard(consumer, matrix, center, rotation, radius * 0.35, radius * 0.35, 0, 0, 1,
                    0xFFF5E4, (float) (Math.exp(-age / 3.0) * near(center)));
            // Two wavy rings at the shell radius and at 1.17 times it, each 65 samples from 0 to
            // 2π, so the line closes on itself.
            for (int ring = 0; ring < 2; ring++) {
                List<Vec3> wound = new ArrayList<>();
                for (int sample = 0; sample <= 64; sample++) {
                    double angle = sample * Math.PI / 32;
                    Vec3 point = point(effect.at(), angle, radius * shell * (1 + ring * 0.17),
                            0.15 + Math.sin(angle * 5 + age * 0.06) * 0.16);
                    wound.add(point);
                }
                tube(consumer, matrix, wound, 0.18 * (1 - progress), KingBalance.color(effect.kind()),
                        alpha * 0.60F, camera, age, 0, 1);
            }
        }
        if (material == 0 || material == 3) {
            long seed = effect.id().getLeastSignificantBits();
            for (int strand = 0; strand < 12; strand++) {
                double value = rand(seed + strand);
                // Strands are spaced by 2.399963 rad, the golden angle, so the twelve spread
                // around the circle without lining up. Each bends sideways by up to ±0.9 rad
                // toward its tip and arcs up to 0.65 of the radius high.
                double angle = strand * 2.399963 + value;
                List<Vec3> crack = new ArrayList<>();
                for (int sample = 0; sample < 12; sample++) {
                    double ratio = sample / 11.0;
                    double distance = radius * shell * (0.30 + 0.70 * value) * ratio;
                    crack.add(point(effect.at(), angle + ratio * ratio * (value - 0.5) * 1.8, distance,
                            Math.sin(ratio * Math.PI) * radius * 0.65 * shell + age * 0.02 * value));
                }
                tube(consumer, matrix, crack, (material == 0 ? 0.85 : 0.11) * (1 - progress),
                        material == 0 ? shade(effect.kind() == 0 ? 0x8A7960 : 0x888391, effect.at())
                                : KingBalance.color(effect.kind()),
                        alpha * (material == 0 ? 0.35F : 0.50F), camera, age, 0, 1);
            }
        }
    }

    /**
     * Forty-eight glowing specks rising through the effect's disc. Each loops on a 36-to-86-unit
     * life, fading in and out with sin(phase·π). They climb 18 blocks for kind 5 and 7 for every
     * other kind.
     */
    private static void motes(VertexConsumer consumer, Matrix4f matrix, KingVisuals.Effect effect,
                              double age, float alpha, Vec3 camera) {
        long seed = effect.id().getLeastSignificantBits();
        Quaternionf rotation = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        for (int mote = 0; mote < 48; mote++) {
            double shape = rand(seed + mote * 8191L);
            double life = 36.0 + shape * 50.0;
            double phase = (age + shape * life) % life / life;
            double angle = shape * 6.28 + age * (0.001 + shape * 0.001);
            double distance = effect.radius() * Math.sqrt(rand(seed + mote * 79L));
            Vec3 center = point(effect.at(), angle, distance,
                    phase * (effect.kind() == 5 ? 18 : 7) +
                            Math.sin(phase * 5 + shape * 15) * 0.3).subtract(camera);
            float fill = (float) (alpha * Math.sin(phase * Math.PI) * 0.65 * near(center));
            FireGeometry.billboard(consumer, matrix, center, rotation, 0.045 + shape * 0.07,
                    0.045 + shape * 0.07, angle, 0, 1, KingBalance.color(effect.kind()), fill);
        }
    }

    /**
     * Square seal on the horizontal plane, 2·radius on each side. With projectToGround it becomes
     * a 16×16 grid whose vertices each sit 0.06 above the terrain, so it follows the ground.
     * Otherwise it is one flat quad at at.
     */
    private static void seal(VertexConsumer consumer, Matrix4f matrix, Vec3 at, double radius,
                             double spin, int kind, float alpha, Vec3 camera, boolean projectToGround) {
        if (radius < 0.01) return;
        int samples = projectToGround ? 16 : 1;
        Vec3 across = new Vec3(Math.cos(spin), 0, Math.sin(spin)).scale(radius);
        Vec3 down = new Vec3(-Math.sin(spin), 0, Math.cos(spin)).scale(radius);
        for (int x = 0; x < samples; x++) {
            for (int z = 0; z < samples; z++) {
                sealVertex(consumer, matrix, at, across, down, x / (double) samples,
                        z / (double) samples, kind, alpha, camera, projectToGround);
                sealVertex(consumer, matrix, at, across, down, (x + 1) / (double) samples,
                        z / (double) samples, kind, alpha, camera, projectToGround);
                sealVertex(consumer, matrix, at, across, down, (x + 1) / (double) samples,
                        (z + 1) / (double) samples, kind, alpha, camera, projectToGround);
                sealVertex(consumer, matrix, at, across, down, x / (double) samples,
                        (z + 1) / (double) samples, kind, alpha, camera, projectToGround);
            }
        }
    }

    /**
     * u and v run 0…1 over the seal. V is squeezed into band kind % 3 of a texture split into
     * three: kind 4 gives 1, so v covers 1/3 to 2/3. Colour comes from the kind.
     */
    private static void sealVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 at, Vec3 across,
                                   Vec3 down, double u, double v, int kind, float alpha, Vec3 camera,
                                   boolean projectToGround) {
        Vec3 point = at.add(across.scale(u * 2 - 1)).add(down.scale(v * 2 - 1));
        if (projectToGround) point = new Vec3(point.x, ground(point) + 0.06, point.z);
        point = point.subtract(camera);
        FireGeometry.vertex(consumer, matrix, point, (float) u, (float) ((kind % 3 + v) / 3), KingBalance.color(kind), alpha * near(point));
    }

    /**
     * Tapered six-sided tube along a polyline. The radius follows width·sin(π·u) along the length,
     * so it is zero at both ends, and opacity fades over the first and last 12%. section/sections
     * chooses a horizontal band of the texture's V range.
     */
    static void tube(VertexConsumer consumer, Matrix4f matrix, List<Vec3> points, double width,
                     int color, float alpha, Vec3 camera, double age, int section, int sections) {
        if (points.size() < 2 || width <= 0.0001) return;
        // With only two points both would sit at u = 0 and u = 1, where the radius is zero; adding
        // a midpoint gives the tube a visible middle.
        if (points.size() == 2) points = List.of(points.getFirst(), points.getFirst().lerp(points.getLast(), 0.5), points.getLast());
        for (int point = 0; point < points.size() - 1; point++) {
            Vec3 a = points.get(point), b = points.get(point + 1);
            // Each end of a segment gets its own frame from the neighbouring points, so the faces
            // turn smoothly around bends. At the first and last segment the index is held at the
            // list ends.
            Vec3 front = b.subtract(points.get(Math.max(0, point - 1))).normalize();
            Vec3 rear = points.get(Math.min(points.size() - 1, point + 2)).subtract(a).normalize();
            Vec3 right = KingShapes.right(front), up = front.cross(right).normalize();
            Vec3 endRight = KingShapes.right(rear), endUp = rear.cross(endRight).normalize();
            double u0 = (double) point / (points.size() - 1);
            double u1 = (double) (point + 1) / (points.size() - 1);
            double radius0 = width * Math.sin(Math.PI * u0), radius1 = width * Math.sin(Math.PI * u1);
            for (int face = 0; face < 6; face++) {
                double angle0 = face * Math.PI / 3, angle1 = (face + 1) * Math.PI / 3;
                Vec3 normal0 = right.scale(Math.cos(angle0)).add(up.scale(Math.sin(angle0)));
                Vec3 normal1 = right.scale(Math.cos(angle1)).add(up.scale(Math.sin(angle1)));
                Vec3 endN0 = endRight.scale(Math.cos(angle0)).add(endUp.scale(Math.sin(angle0)));
                Vec3 endN1 = endRight.scale(Math.cos(angle1)).add(endUp.scale(Math.sin(angle1)));
                float fade0 = (float) (alpha * smooth(u0 / 0.12) * smooth((1 - u0) / 0.12));
                float fade1 = (float) (alpha * smooth(u1 / 0.12) * smooth((1 - u1) / 0.12));
                corner(consumer, matrix, a.add(normal0.scale(radius0)).subtract(camera), 0.10F,
                        (float) (section + 0.15) / sections, color, fade0);
                corner(consumer, matrix, a.add(normal1.scale(radius0)).subtract(camera), 0.90F,
                        (float) (section + 0.15) / sections, color, fade0);
                corner(consumer, matrix, b.add(endN1.scale(radius1)).subtract(camera), 0.90F,
                        (float) (section + 0.85) / sections, color, fade1);
                corner(consumer, matrix, b.add(endN0.scale(radius1)).subtract(camera), 0.10F,
                        (float) (section + 0.85) / sections, color, fade1);
            }
        }
    }

    /**
     * Flat strip along the points, widening to side·0.5 on each side at its middle and shrinking
     * to nothing at its ends. The strip keeps the same orientation, given by side, and does not
     * turn toward the camera.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix, List<Vec3> points, Vec3 side,
                               int color, float alpha, Vec3 camera, double age) {
        for (int segment = 0; segment < points.size() - 1; segment++) {
            double front = (double) segment / (points.size() - 1);
            double rear = (double) (segment + 1) / (points.size() - 1);
            Vec3 a = points.get(segment), b = points.get(segment + 1);
            Vec3 wingA = side.scale(0.5 * Math.sin(Math.PI * front));
            Vec3 wingB = side.scale(0.5 * Math.sin(Math.PI * rear));
            corner(consumer, matrix, a.add(wingA).subtract(camera), 0, 0, color, alpha);
            corner(consumer, matrix, a.subtract(wingA).subtract(camera), 0, 1, color, alpha);
            corner(consumer, matrix, b.subtract(wingB).subtract(camera), 1, 1, color, alpha);
            corner(consumer, matrix, b.add(wingB).subtract(camera), 1, 0, color, alpha);
        }
    }

    /**
     * Vertex relative to the camera, dimmed by near() so nothing flares up right in front of the
     * eye.
     */
    private static void corner(VertexConsumer consumer, Matrix4f matrix, Vec3 relative,
                               float u, float v, int color, float alpha) {
        FireGeometry.vertex(consumer, matrix, relative, u, v, color, alpha * near(relative));
    }

    /**
     * Terrain height under a point: the first collision-shape hit of a vertical ray from 24 above
     * to 24 below, with fluids ignored. It returns the point's own y when no level is loaded, the
     * chunk is missing or nothing is hit.
     */
    private static double ground(Vec3 at) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return at.y;
        // Game time is grouped in tens, so cached heights are recalculated every ten ticks and
        // changed terrain shows up without a raycast for every vertex.
        long time = minecraft.level.getGameTime() / 10;
        if (time != groundTick) {
            GROUND.clear();
            groundTick = time;
        }
        BlockPos column = BlockPos.containing(at);
        // The size cap empties the whole map at once instead of evicting single entries.
        if (GROUND.size() > 8192) GROUND.clear();
        // The key is the block containing the point, so every later point in that block reuses the
        // first point's hit height, even when its x and z differ.
        return GROUND.computeIfAbsent(column, position -> {
            if (!minecraft.level.hasChunkAt(position)) return at.y;
            BlockHitResult hit = minecraft.level.clip(new ClipContext(
                    at.add(0, 24, 0), at.add(0, -24, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
            return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : at.y;
        });
    }

    /**
     * Darkens a colour by the light at a point. Brightness is block light or sky light times the
     * level's sky-darken factor, whichever is larger, scaled to 0…1. The colour is multiplied by
     * 0.32 + 0.68·brightness, so full sky light at factor 1 keeps it unchanged and total darkness
     * leaves 32%.
     */
    private static int shade(int color, Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return color;
        int packed = LevelRenderer.getLightColor(level, BlockPos.containing(at));
        double brightness = Math.max(LightTexture.block(packed) / 15.0,
                LightTexture.sky(packed) / 15.0 * level.getSkyDarken(1));
        return FireGeometry.tint(color, 0.32 + 0.68 * brightness);
    }
}
