/*
 * Builds camera-relative quad geometry for a mana presence each frame and returns how many quads
 * it emitted. `draw` handles the castle variant and hands forge presences to `drawForge`. Each
 * variant fills three buffers in turn: body (translucent), light (additive) and heart (additive).
 * Each buffer is flushed in a finally block before the next one is requested. Every random-looking
 * property comes from the stateless `random(seed, salt)` hash, so shapes stay stable from frame to
 * frame while `time` animates them. Every helper adds to the shared static `quads` counter, and
 * all vertices pass through `vertex` with full-bright lighting.
 */
package dev.arcana.magic.skycastle.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lens, stream and mote geometry for the castle's mana presence, drawn through
 * translucent and additive RenderType buffers at full brightness.
 */
final class SkyCastleManaGeometry {
    /**
     * Built once per class load. `BODY` uses translucent blending, while `LIGHT` and `HEART` use
     * the blend made by `additive`. Each texture name resolves through `id` to a PNG under the
     * arcane texture folder.
     */
    private static final RenderType BODY = translucent("tornado_wind");
    private static final RenderType LIGHT = additive("wind_trail");
    private static final RenderType HEART = additive("light_orb");
    /**
     * Scales hash values in [0,1) into angles in [0,TAU).
     */
    private static final double TAU = Math.PI * 2.0D;
    /**
     * Packed light value given to every vertex through `setLight`, so brightness changes are
     * carried only by vertex alpha.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Quad tally shared by every helper. Both `draw` and `drawForge` reset it on entry, so it
     * reports only the most recent call.
     */
    private static int quads;

    private SkyCastleManaGeometry() {
    }

    /**
     * Returns the number of quads emitted. The castle path first derives two brightness factors
     * from world light and camera distance, then draws lenses and streams in the body pass,
     * streams plus travelling packets in the light pass, and inner lenses and motes in the heart
     * pass.
     */
    static int draw(
            SkyCastleManaClient.Presence engine,
            Vec3 camera,
            double time,
            double presence,
            Matrix4f pose,
            MultiBufferSource.BufferSource buffers,
            Quaternionf cameraRotation,
            ClientLevel level
    ) {
        // `drawForge` resets `quads` itself, so this early return does not skip the reset.
        if (engine.forge) {
            return drawForge(engine, camera, time, presence, pose, buffers, cameraRotation, level);
        }
        quads = 0;
        // Geometry is built relative to the camera, so every position below is offset by `camera`
        // before vertices are written.
        Vec3 core = engine.core.subtract(camera);
        // Light is sampled at `engine.sentinel`, not at the core position.
        int sky = LevelRenderer.getLightColor(level, engine.sentinel);
        // During a sky flash the day factor is forced to 1. Otherwise the fractional part of
        // `time` is passed as the partial tick to `getSkyDarken`.
        double dayTime = level.getSkyFlashTime() > 0 ? 1.0D : level.getSkyDarken((float) fract(time));
        // Takes the stronger of block light and day-scaled sky light, each normalised to 0..1. For
        // example, block 3, sky 15 and dayTime 0.2 give max(0.2, 0.2) = 0.2.
        double skyIllumination = Math.max(LightTexture.block(sky) / 15.0D,
                LightTexture.sky(sky) / 15.0D * dayTime);
        // Maps illumination 0..1 onto 0.48..1, so the translucent body never drops below 48%
        // strength. An illumination of 0.2 gives 0.584.
        double daylightLift = 0.48D + 0.52D * skyIllumination;
        // Rises from 1 at the core to 1.32 at 160 blocks or more; 80 blocks gives 1.16. It boosts
        // only the additive passes.
        double distanceLift = 1.0D + 0.32D * Math.clamp(camera.distanceTo(engine.core) / 160.0D, 0D, 1D);
        long seed = engine.seed;

        VertexConsumer ether = buffers.getBuffer(BODY);
        try {
            // Three nested lenses at 2.18, 1.35 and 0.78 times the radius, with alternating spin
            // directions. XOR-ed seeds give each lens its own ripple phase.
            lens(ether, pose, core, engine.radius * 2.18D, engine.height * 1.20D, -time * 0.55D,
                    seed ^ 0x4fefL, 0x11344b, 0.25D * presence * daylightLift, false);
            lens(ether, pose, core, engine.radius * 1.35D, engine.height, time,
                    seed, 0x0b2638, 0.64D * presence * daylightLift, false);
            lens(ether, pose, core, engine.radius * 0.78D, engine.height * 0.81D, -time * 0.83D,
                    seed ^ 0x51c1L, 0x23829f, 0.36D * presence * daylightLift, false);

            // Stream count is the anchor count plus 6, clamped to 12..16. Three anchors give 12
            // and eight give 14. Anchors past index 15 get no stream.
            int streams = Math.min(16, Math.max(12, engine.anchors.size() + 6));
            for (int index = 0; index < streams; index++) {
                // The first indices tether to anchors with wider, stronger tubes. The remaining
                // indices get fanned targets from `target`.
                boolean tether = index < engine.anchors.size();
                Vec3 target = target(engine, camera, core, seed, index);
                stream(ether, pose, core, target, engine, seed, index, time,
                        tether ? 0.48D : 0.26D, (tether ? 0.78D : 0.40D) * presence * daylightLift, false, -1D);
            }
        } finally {
            buffers.endBatch(BODY);
        }

        // Repeats the same stream paths (same target, seed and index, hence the same curve) as
        // thinner additive glows. The stream count must match the body pass so the glows line up.
        VertexConsumer luminous = buffers.getBuffer(LIGHT);
        try {
            int streams = Math.min(16, Math.max(12, engine.anchors.size() + 6));
            for (int index = 0; index < streams; index++) {
                boolean tether = index < engine.anchors.size();
                Vec3 target = target(engine, camera, core, seed, index);
                stream(luminous, pose, core, target, engine, seed, index, time,
                        tether ? 0.18D : 0.11D, presence * distanceLift * (tether ? 0.58D : 0.34D), true, -1D);
                // Two light packets per stream, each looping from core to target.
                for (int packet = 0; packet < 2; packet++) {
                    double speed = 0.012D + random(seed, index * 17 + packet + 71) * 0.011D;
                    // `fract` wraps the head position into 0..1, and the hashed offset keeps
                    // packets on the same stream out of step. Speeds lie in 0.012..0.023 per time
                    // unit.
                    double head = fract(time * speed + random(seed, index * 23 + packet + 120));
                    // A non-negative head makes `stream` draw only the sections within 0.14 of it.
                    stream(luminous, pose, core, target, engine, seed, index, time,
                            tether ? 0.30D : 0.16D, presence * distanceLift * 0.75D, true, head);
                }
            }
        } finally {
            buffers.endBatch(LIGHT);
        }

        // Inner additive lenses spin faster than the body lenses; motes are drawn last in the same
        // batch.
        VertexConsumer heart = buffers.getBuffer(HEART);
        try {
            lens(heart, pose, core, engine.radius * 0.63D, engine.height * 0.72D, time * 1.15D,
                    seed ^ 0xc0aeL, 0x60e8ff, presence * distanceLift * 0.42D, true);
            lens(heart, pose, core, engine.radius * 0.25D, engine.height * 0.42D, -time * 1.30D,
                    seed ^ 0x811fL, 0xd0ffff, presence * distanceLift * 0.64D, true);
            motes(heart, pose, cameraRotation, core, engine, time, presence);
        } finally {
            buffers.endBatch(HEART);
        }
        return quads;
    }

    /** Draws the forge variant: a flattened, room-rotated lens pair fed by four anchor streams. */
    private static int drawForge(
            SkyCastleManaClient.Presence forge,
            Vec3 camera,
            double time,
            double presence,
            Matrix4f pose,
            MultiBufferSource.BufferSource buffers,
            Quaternionf cameraRotation,
            ClientLevel level
    ) {
        // Counter reset for the forge path.
        quads = 0;
        Vec3 core = forge.core.subtract(camera);
        // Only block light at the core's block counts here. It maps 0..15 onto 0.7..1.
        int civic = LevelRenderer.getLightColor(level, BlockPos.containing(forge.core));
        double light = 0.7D + 0.3D * LightTexture.block(civic) / 15.0D;
        // Converts the room rotation into a Y-axis angle in radians. The switch covers all four
        // rotations.
        float room = switch (forge.roomRotation) {
            case NONE -> 0.0F;
            case CLOCKWISE_90 -> (float) (-Math.PI / 2.0D);
            case CLOCKWISE_180 -> (float) -Math.PI;
            case COUNTERCLOCKWISE_90 -> (float) (Math.PI / 2.0D);
        };
        // Local frame for the forge lenses: moved to the core, turned with the room and squashed
        // to 23% along local X, which flattens the lenses into discs. Streams and motes use `pose`
        // instead, so they are not squashed.
        Matrix4f engine = new Matrix4f(pose)
                .translate((float) core.x, (float) core.y, (float) core.z)
                .rotateY(room)
                .scale(0.23F, 1.0F, 1.0F);
        VertexConsumer body = buffers.getBuffer(BODY);
        try {
            // Lenses are centred on `Vec3.ZERO` because the `engine` matrix already carries the
            // core offset.
            lens(body, engine, Vec3.ZERO, 1.04D, 2.05D, time * 0.73D,
                    forge.seed, 0x582c85, 0.34D * presence * light, false);
            lens(body, engine, Vec3.ZERO, 0.74D, 1.45D, -time * 1.07D,
                    forge.seed ^ 0x8f1L, 0xba77d8, 0.22D * presence * light, false);
            // Four lanes, where `lane / 2` picks anchor 0 for lanes 0–1 and anchor 1 for lanes
            // 2–3, so at least two anchors are needed. Even lanes are wider and use the first
            // colour.
            for (int lane = 0; lane < 4; lane++) {
                forgeStream(body, pose, forge, camera, time, lane, lane % 2 == 0 ? 0.075D : 0.045D,
                        0.46D * presence * light, lane % 2 == 0 ? 0x8c4bbb : 0xb38a43, -1D);
            }
        } finally {
            buffers.endBatch(BODY);
        }

        // Light pass: a thin steady line plus one packet per lane.
        VertexConsumer stream = buffers.getBuffer(LIGHT);
        try {
            for (int lane = 0; lane < 4; lane++) {
                int wave = lane % 2 == 0 ? 0xc19aff : 0xf8d58c;
                forgeStream(stream, pose, forge, camera, time, lane, 0.024D,
                        0.50D * presence, wave, -1D);
                // Packet speed lies in 0.009..0.017. Its hash salts differ from those
                // `forgeStream` uses for phase and speed.
                double speed = 0.009D + random(forge.seed, lane * 59 + 112) * 0.008D;
                double head = fract(time * speed + random(forge.seed, lane * 41 + 116));
                // Scaling by sin(head·π) fades the packet to nothing as it wraps at either end; at
                // head 0.5 it is at full strength.
                forgeStream(stream, pose, forge, camera, time, lane, 0.065D,
                        0.65D * presence * Math.sin(head * Math.PI), wave, head);
            }
        } finally {
            buffers.endBatch(LIGHT);
        }

        VertexConsumer vortex = buffers.getBuffer(HEART);
        try {
            // Two additive lenses inside the flattened frame, counter-rotating.
            lens(vortex, engine, Vec3.ZERO, 0.78D, 1.55D, -time * 1.13D,
                    forge.seed ^ 0x39acL, 0xaf78f4, 0.22D * presence, true);
            lens(vortex, engine, Vec3.ZERO, 0.33D, 0.68D, time * 0.91D,
                    forge.seed ^ 0xac7L, 0xffe4ab, 0.29D * presence, true);
            // Forge motes are placed with `pose` and a camera-relative core, not the squashed
            // frame.
            forgeMotes(vortex, pose, cameraRotation, forge, core, time, presence);
        } finally {
            buffers.endBatch(HEART);
        }
        return quads;
    }

    /**
     * Draws one tube from an anchor to a point beside the forge core. With a packet head
     * (non-negative), only the sections near that head are drawn.
     */
    private static void forgeStream(
            VertexConsumer buffer,
            Matrix4f pose,
            SkyCastleManaClient.Presence forge,
            Vec3 camera,
            double time,
            int lane,
            double width,
            double strength,
            int colour,
            double packetHead
    ) {
        // Both lanes that share an anchor start from the same point.
        Vec3 anchor = forge.anchors.get(lane / 2).subtract(camera);
        // The end point is offset from the core through `forge.direction`. The second argument is
        // 0.19 for even lanes and -0.17 for odd ones; the third is -0.16 for lanes 0–1 and 0.16
        // for lanes 2–3. This gives four separate end points.
        Vec3 core = forge.core.subtract(camera).add(forge.direction(
                0.05D, lane % 2 == 0 ? 0.19D : -0.17D, lane / 2 == 0 ? -0.16D : 0.16D));
        long seed = forge.seed;
        // Phase and speed are fixed per lane by hash salts, so the arch motion is stable across
        // frames.
        double phase = random(seed, lane * 29 + 391) * TAU;
        double speed = 0.017D + random(seed, lane * 31 + 419) * 0.022D;
        int length = 24;
        int sides = 5;
        // A full stream is 24 sections × 5 sides = 120 quads.
        for (int section = 0; section < length; section++) {
            double first = (double) section / length;
            double second = (double) (section + 1) / length;
            // Skips sections whose span misses [head-0.18, head+0.18]. With head 0.5, only
            // sections 7 through 16 are drawn, which is 50 quads.
            if (packetHead >= 0.0D && (second < packetHead - 0.18D
                    || first > packetHead + 0.18D)) {
                continue;
            }
            Vec3 a = forgeStreamPoint(forge, anchor, core, time, phase, speed, first);
            Vec3 b = forgeStreamPoint(forge, anchor, core, time, phase, speed, second);
            // Builds a per-section frame around the tangent for the tube ring.
            Vec3 tangent = b.subtract(a).normalize();
            // When the tangent nearly parallels that direction, the cross product collapses
            // (length² below 0.001), so world up is used instead.
            Vec3 across = tangent.cross(forge.direction(1.0D, 0.0D, 0.0D));
            if (across.lengthSqr() < 0.001D) {
                across = tangent.cross(new Vec3(0.0D, 1.0D, 0.0D));
            }
            across = across.normalize();
            // Completes a perpendicular pair with `across`, used as the ring's cosine and sine
            // axes.
            Vec3 around = tangent.cross(across).normalize();
            // Each side emits one quad in the order a·side, a·side+1, b·side+1, b·side. Side
            // `sides` lands back on side 0 because its angle is a full turn.
            for (int side = 0; side < sides; side++) {
                forgeStreamVertex(buffer, pose, a, across, around, first, side, sides,
                        width, strength, time, phase, packetHead, colour);
                forgeStreamVertex(buffer, pose, a, across, around, first, side + 1, sides,
                        width, strength, time, phase, packetHead, colour);
                forgeStreamVertex(buffer, pose, b, across, around, second, side + 1, sides,
                        width, strength, time, phase, packetHead, colour);
                forgeStreamVertex(buffer, pose, b, across, around, second, side, sides,
                        width, strength, time, phase, packetHead, colour);
                quads++;
            }
        }
    }

    /** Point at t along a forge stream, bowed outward by a time-varying arch. */
    private static Vec3 forgeStreamPoint(
            SkyCastleManaClient.Presence forge,
            Vec3 anchor,
            Vec3 core,
            double time,
            double phase,
            double speed,
            double t
    ) {
        // The arch is zero at both ends, so the stream meets the anchor and the core exactly, and
        // it peaks at t = 0.5.
        double reach = Math.sin(Math.PI * t);
        // Three sinusoids with different rates and spatial frequencies keep the arch drifting
        // without repeating in lockstep.
        Vec3 orbit = forge.direction(
                (0.43D + 0.13D * Math.sin(time * speed + phase + t * 4.0D)) * reach,
                (0.35D + 0.19D * Math.sin(time * speed * 0.73D + phase + t * 5.0D)) * reach,
                Math.cos(time * speed * 0.81D + phase + t * 6.0D) * 0.12D * reach);
        // Straight anchor-to-core interpolation plus the arch offset.
        return anchor.lerp(core, t).add(orbit);
    }

    /**
     * Places one tube vertex and sets its alpha from end fade, packet window and a slow shimmer.
     */
    private static void forgeStreamVertex(
            VertexConsumer buffer,
            Matrix4f pose,
            Vec3 point,
            Vec3 across,
            Vec3 around,
            double t,
            int side,
            int sides,
            double width,
            double strength,
            double time,
            double phase,
            double packetHead,
            int colour
    ) {
        // `t * 3` twists the ring along the stream.
        double theta = side * TAU / sides + phase + t * 3.0D;
        // Radius runs from 72% of width at the ends to 100% at the middle.
        double fixedWidth = width * (0.72D + 0.28D * Math.sin(Math.PI * t));
        Vec3 offset = point
                .add(across.scale(Math.cos(theta) * fixedWidth))
                .add(around.scale(Math.sin(theta) * fixedWidth));
        // The 0.45 power makes the fade rise fast. At t = 0.1, sin gives 0.309, which becomes
        // about 0.59.
        double age = Math.pow(Math.max(0.0D, Math.sin(Math.PI * t)), 0.45D);
        if (packetHead >= 0.0D) {
            // Triangular window around the packet head: 1 at the head, 0.5 at a distance of 0.09
            // and 0 from 0.18 onward.
            age *= Math.max(0.0D, 1.0D - Math.abs(t - packetHead) / 0.18D);
        }
        // Shimmer factor between 0.74 and 1.
        double wave = 0.87D + 0.13D * Math.sin(time * 0.057D + phase + t * 9.0D);
        // V drifts slowly with time so the texture scrolls along the tube.
        vertex(buffer, pose, offset.x, offset.y, offset.z, (float) side / sides,
                (float) (t - time * 0.009D), colour, (float) (strength * age * wave));
    }

    /**
     * Fourteen camera-facing square billboards that drift out and up from the forge core over a
     * looping life.
     */
    private static void forgeMotes(
            VertexConsumer buffer,
            Matrix4f pose,
            Quaternionf camera,
            SkyCastleManaClient.Presence forge,
            Vec3 core,
            double time,
            double presence
    ) {
        // The camera rotation is applied to unit X and Y, so each quad lies in the view plane.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera);
        // Mote properties come only from `seed` and index-based salts, so each mote keeps its own
        // path every frame.
        for (int index = 0; index < 14; index++) {
            long seed = forge.seed;
            double rate = 0.006D + random(seed, index * 53 + 201) * 0.009D;
            // Age loops through 0..1 at a per-mote rate and start offset.
            double age = fract(time * rate + random(seed, index * 29 + 207));
            double angle = random(seed, index * 37 + 211) * TAU + time * rate * 0.5D;
            double distance = 0.40D + random(seed, index * 43 + 219) * 0.45D + age * 0.25D;
            Vec3 centre = core.add(forge.direction(
                    0.18D + age * 0.42D,
                    Math.cos(angle) * distance + age * 0.32D,
                    Math.sin(angle) * distance));
            double size = 0.035D + random(seed, index * 47 + 227) * 0.035D;
            // The sin^1.8 envelope makes a mote invisible at birth and at wrap-around, hiding the
            // jump back to its start.
            float alpha = (float) (presence * 0.48D * Math.pow(Math.sin(Math.PI * age), 1.8D));
            // Indices divisible by 3 (5 of the 14) use the first colour.
            int colour = index % 3 == 0 ? 0xffe2a7 : 0xd1afff;
            vertex(buffer, pose,
                    centre.x - right.x * size - up.x * size,
                    centre.y - right.y * size - up.y * size,
                    centre.z - right.z * size - up.z * size, 0.0F, 1.0F, colour, alpha);
            vertex(buffer, pose,
                    centre.x + right.x * size - up.x * size,
                    centre.y + right.y * size - up.y * size,
                    centre.z + right.z * size - up.z * size, 1.0F, 1.0F, colour, alpha);
            vertex(buffer, pose,
                    centre.x + right.x * size + up.x * size,
                    centre.y + right.y * size + up.y * size,
                    centre.z + right.z * size + up.z * size, 1.0F, 0.0F, colour, alpha);
            vertex(buffer, pose,
                    centre.x - right.x * size + up.x * size,
                    centre.y - right.y * size + up.y * size,
                    centre.z - right.z * size + up.z * size, 0.0F, 0.0F, colour, alpha);
            quads++;
        }
    }

    /**
     * Draws a closed spindle of 14 rings × 28 sides = 392 quads, built bottom to top around
     * `centre`.
     */
    private static void lens(
            VertexConsumer buffer,
            Matrix4f pose,
            Vec3 centre,
            double radius,
            double height,
            double time,
            long seed,
            int colour,
            double strength,
            boolean additive
    ) {
        // Rows and sides must match the ones `lensVertex` divides by so the surface closes.
        int rows = 14;
        int sides = 28;
        for (int row = 0; row < rows; row++) {
            double first = row / (double) rows;
            double second = (row + 1) / (double) rows;
            for (int side = 0; side < sides; side++) {
                lensVertex(buffer, pose, centre, radius, height, time, seed, colour, strength,
                        additive, first, side, sides);
                lensVertex(buffer, pose, centre, radius, height, time, seed, colour, strength,
                        additive, first, side + 1, sides);
                lensVertex(buffer, pose, centre, radius, height, time, seed, colour, strength,
                        additive, second, side + 1, sides);
                lensVertex(buffer, pose, centre, radius, height, time, seed, colour, strength,
                        additive, second, side, sides);
                quads++;
            }
        }
    }

    /**
     * Computes one lens surface point and its alpha. The `additive` flag switches spin direction
     * and UV mode.
     */
    private static void lensVertex(
            VertexConsumer buffer,
            Matrix4f pose,
            Vec3 centre,
            double radius,
            double height,
            double time,
            long seed,
            int colour,
            double strength,
            boolean additive,
            double vertical,
            int side,
            int sides
    ) {
        // Additive lenses turn with positive time and translucent ones with negative time, at
        // different rates.
        double angle = side * TAU / sides + time * (additive ? 0.007D : -0.003D);
        // Two ripples scale the radius by roughly 0.905..1.095. The seeded phase differs per lens.
        double ripple = 1.0D
                + 0.06D * Math.sin(angle * 5.0D + time * 0.025D + random(seed, 11) * TAU)
            + 0.035D * Math.sin(angle * 9.0D + -time * 0.017D + vertical * 7.0D);
        // Radius profile is zero at the top and bottom and 1 at mid-height, which gives the
        // spindle shape.
        double body = Math.pow(Math.max(0.0D, Math.sin(vertical * Math.PI)), 0.74D);
        double local = radius * body * ripple;
        double x = centre.x + Math.cos(angle) * local
                + 0.10D * radius * Math.sin(time * 0.014D + vertical * 4.0D);
        // Height is spread evenly, centred on `centre.y`.
        double y = centre.y + (vertical - 0.5D) * height;
        double z = centre.z + Math.sin(angle) * local
                + 0.08D * radius * Math.cos(time * 0.011D + vertical * 5.0D);
        // Distance from the origin of the space the point is given in, divided by 1.5 times the
        // radius and floored at 0.2. In `draw` that origin is the camera; in `drawForge` it is the
        // core. For example, 1.5 away with radius 2 gives 0.5, halving alpha.
        double distance = Math.max(0.20D, Math.sqrt(x * x + y * y + z * z) / (radius * 1.5D));
        // How closely the point's direction from the origin matches the outward direction of its
        // angle; the denominator floor avoids division by zero at the origin.
        double edge = Math.abs((Math.cos(angle) * x + Math.sin(angle) * z)
                / Math.max(0.001D, Math.sqrt(x * x + y * y + z * z)));
        // Rim factor between 0.64 and 1, highest where `edge` is small.
        double rim = 0.64D + 0.36D * Math.pow(1.0D - edge, 1.3D);
        double alpha = strength * Math.pow(Math.sin(vertical * Math.PI), 0.42D) * rim;
        // Additive lenses use fixed 0..1 UVs. Translucent ones wrap U 2.5 times around, V twice up
        // the height, and scroll both with time.
        float u = additive ? (float) ((double) side / sides)
                : (float) (side * 2.5D / sides - time * 0.003D);
        float v = additive ? (float) vertical : (float) (vertical * 2.0D - time * 0.018D);
        vertex(buffer, pose, x, y, z, u, v, colour, (float) (alpha * Math.min(1.0D, distance)));
    }

    /**
     * Returns the camera-relative end of stream `index`: the anchor itself for tether indices,
     * otherwise a seeded point around the core.
     */
    private static Vec3 target(
            SkyCastleManaClient.Presence engine,
            Vec3 camera,
            Vec3 core,
            long seed,
            int index
    ) {
        // Tether indices map directly onto anchors in list order.
        if (index < engine.anchors.size()) {
            return engine.anchors.get(index).subtract(camera);
        }
        // Each free index advances by a fixed angular step plus up to 0.65 rad of seeded jitter,
        // spreading the free streams around the core.
        double angle = index * 2.39996323D + random(seed, index * 19 + 2) * 0.65D;
        // Radius spans 68%–94% of `engine.reach`.
        double radius = engine.reach * (0.68D + 0.26D * random(seed, index * 31 + 8));
        // Lift is 11% of the radius capped at 5. Reach 40 with hash 0.5 gives radius 32.4 and lift
        // about 3.56.
        return core.add(Math.cos(angle) * radius,
                Math.min(5.0D, radius * 0.11D),
                Math.sin(angle) * radius);
    }

    /**
     * Draws one tube from the core to `target`. A non-negative `packetHead` limits it to a short
     * moving segment.
     */
    private static void stream(
            VertexConsumer buffer,
            Matrix4f pose,
            Vec3 core,
            Vec3 target,
            SkyCastleManaClient.Presence engine,
            long seed,
            int index,
            double time,
            double width,
            double strength,
            boolean additive,
            double packetHead
    ) {
        double phase = random(seed, index * 41 + 7) * TAU;
        double speed = 0.011D + random(seed, index * 37 + 9) * 0.013D;
        // A seeded factor of 0.72..1.25 applies to the whole tube width, not only to packets.
        double packetWidth = width * (0.72D + random(seed, index * 53 + 13) * 0.53D);
        // Additive tubes use 24×5 = 120 quads and translucent ones 20×7 = 140.
        int length = additive ? 24 : 20;
        int sides = additive ? 5 : 7;
        for (int row = 0; row < length; row++) {
            double first = row / (double) length;
            double second = (row + 1) / (double) length;
            // The packet window is ±0.14, narrower than the forge's ±0.18.
            if (packetHead >= 0.0D && (second < packetHead - 0.14D
                    || first > packetHead + 0.14D)) {
                continue;
            }
            Vec3 a = streamPoint(core, target, phase, time, speed, engine.height, first);
            Vec3 b = streamPoint(core, target, phase, time, speed, engine.height, second);
            Vec3 tangent = b.subtract(a).normalize();
            // The ring frame uses world up. A vertical tangent falls back to the X axis to avoid a
            // zero cross product.
            Vec3 across = tangent.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (across.lengthSqr() < 0.001D) {
                across = tangent.cross(new Vec3(1.0D, 0.0D, 0.0D));
            }
            across = across.normalize();
            Vec3 around = tangent.cross(across).normalize();
            for (int side = 0; side < sides; side++) {
                streamVertex(buffer, pose, a, across, around, first, side, sides, packetWidth, strength,
                        time, phase, additive, packetHead, index);
                streamVertex(buffer, pose, a, across, around, first, side + 1, sides, packetWidth, strength,
                        time, phase, additive, packetHead, index);
                streamVertex(buffer, pose, b, across, around, second, side + 1, sides, packetWidth, strength,
                        time, phase, additive, packetHead, index);
                streamVertex(buffer, pose, b, across, around, second, side, sides, packetWidth, strength,
                        time, phase, additive, packetHead, index);
                quads++;
            }
        }
    }

    /**
     * Path point at fraction `row`: eased horizontally, swayed sideways and sagging in the middle.
     */
    private static Vec3 streamPoint(
            Vec3 core,
            Vec3 target,
            double phase,
            double time,
            double speed,
            double height,
            double row
    ) {
        // Smoothstep easing. Row 0.25 gives 0.15625, so points bunch near both ends.
        double smooth = row * row * (3.0D - 2.0D * row);
        double dx = target.x - core.x;
        double dz = target.z - core.z;
        // Horizontal distance, floored at 0.01 so the divisions below stay finite when the target
        // is directly above or below the core.
        double reach = Math.max(0.01D, Math.sqrt(dx * dx + dz * dz));
        // Sideways sway up to 7.5% of the reach, zero at both ends. It is applied along the
        // horizontal perpendicular (-dz, dx)/reach.
        double crossing = Math.sin(Math.PI * row)
                * Math.sin(row * 7.0D + time * speed + phase) * reach * 0.075D;
        double x = core.x + dx * smooth - dz / reach * crossing;
        double z = core.z + dz * smooth + dx / reach * crossing;
        // Vertical position eases toward the target, sags by min(30% of height, 20% of reach) at
        // mid-span and wobbles by up to 0.16.
        double y = core.y + (target.y - core.y) * smooth
                - Math.min(height * 0.30D, reach * 0.20D) * Math.sin(Math.PI * row)
                + 0.16D * Math.sin(row * 10.0D + -time * speed * 0.7D + phase)
                * Math.sin(Math.PI * row);
        return new Vec3(x, y, z);
    }

    /**
     * Places one stream tube vertex and sets its colour and alpha.
     */
    private static void streamVertex(
            VertexConsumer buffer,
            Matrix4f pose,
            Vec3 point,
            Vec3 across,
            Vec3 around,
            double row,
            int side,
            int sides,
            double width,
            double strength,
            double time,
            double phase,
            boolean additive,
            double packetHead,
            int index
    ) {
        // The twist along the stream is 2.5 rad per unit row. Even and odd indices spin in
        // opposite directions.
        double theta = side * TAU / sides + row * 2.5D + time * (index % 2 == 0 ? 0.010D : -0.007D)
                + phase;
        // Ring radius runs from half the width at the ends to full width in the middle.
        double local = width * (0.50D + 0.50D * Math.sin(Math.PI * row));
        double acrossScale = Math.cos(theta) * local;
        double aroundScale = Math.sin(theta) * local;
        double x = point.x + across.x * acrossScale + around.x * aroundScale;
        double y = point.y + across.y * acrossScale + around.y * aroundScale;
        double z = point.z + across.z * acrossScale + around.z * aroundScale;
        // Alpha is zero at both ends, so a stream fades into the core and the target.
        double wake = Math.pow(Math.sin(Math.PI * row), 0.80D);
        if (packetHead >= 0.0D) {
            double distance = Math.abs(row - packetHead);
            // Triangular packet window: full at the head, zero at 0.14 away.
            wake *= Math.max(0.0D, 1.0D - distance / 0.14D);
        }
        // Pulse between 0.66 and 1, with a frequency that grows with the index.
        double waveBeat = 0.83D + 0.17D * Math.sin(time * (0.040D + index * 0.003D) + phase + row * 6.0D);
        // Additive tubes use the first colour on every fourth index and the second otherwise.
        // Translucent tubes always use the third.
        int colour = additive ? index % 4 == 0 ? 0xa1efff : 0x4dcdee : 0x16445d;
        float u = (float) ((double) side / sides);
        // Only translucent tubes scroll V with time.
        float v = additive ? (float) row : (float) (row - time * 0.008D);
        vertex(buffer, pose, x, y, z, u, v, colour, (float) (strength * wake * waveBeat));
    }

    /**
     * Twenty-eight camera-facing billboards that spiral outward and rise around the core over a
     * looping life.
     */
    private static void motes(
            VertexConsumer buffer,
            Matrix4f pose,
            Quaternionf cameraRotation,
            Vec3 core,
            SkyCastleManaClient.Presence engine,
            double time,
            double presence
    ) {
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
        int total = 28;
        for (int index = 0; index < total; index++) {
            long seed = engine.seed;
            double rise = 0.004D + random(seed, index * 19 + 4) * 0.009D;
            // Life loops through 0..1 at a per-mote rate of 0.004..0.013.
            double life = fract(time * rise + random(seed, index * 23 + 11));
            double angle = random(seed, index * 31 + 17) * TAU
                    + time * (0.004D + random(seed, index * 37 + 19) * 0.007D);
            // The base distance of 0.25–1.45 radii grows by up to 0.9 radius over a life.
            double distance = engine.radius * (0.25D + random(seed, index * 43 + 21) * 1.2D)
                    + life * engine.radius * 0.90D;
            double x = core.x + Math.cos(angle) * distance;
            double z = core.z + Math.sin(angle) * distance;
            // Rises from 0.28 of the height below the core by 0.8 of the height, with a small
            // per-index bob.
            double y = core.y - engine.height * 0.28D + life * engine.height * 0.80D
                    + Math.sin(time * 0.019D + index * 2.1D) * 0.20D;
            double size = 0.09D + random(seed, index * 47 + 27) * 0.12D;
            double alpha = presence * Math.pow(Math.sin(Math.PI * life), 1.6D)
                    * (0.27D + random(seed, index * 53 + 29) * 0.38D);
            // Near-invisible motes are skipped entirely and are not counted in `quads`.
            if (alpha < 0.005D) {
                continue;
            }
            // Every seventh index (0, 7, 14, 21) uses the first colour.
            int colour = index % 7 == 0 ? 0xffe0a3 : 0x9beaff;
            vertex(buffer, pose, x - right.x * size - up.x * size, y - right.y * size - up.y * size,
                    z - right.z * size - up.z * size, 0F, 1F, colour, (float) alpha);
            vertex(buffer, pose, x + right.x * size - up.x * size, y + right.y * size - up.y * size,
                    z + right.z * size - up.z * size, 1F, 1F, colour, (float) alpha);
            vertex(buffer, pose, x + right.x * size + up.x * size, y + right.y * size + up.y * size,
                    z + right.z * size + up.z * size, 1F, 0F, colour, (float) alpha);
            vertex(buffer, pose, x - right.x * size + up.x * size, y - right.y * size + up.y * size,
                    z - right.z * size + up.z * size, 0F, 0F, colour, (float) alpha);
            quads++;
        }
    }

    /**
     * Writes one vertex. The 0xRRGGBB colour is split into bytes, and alpha is converted to
     * 0..255.
     */
    private static void vertex(
            VertexConsumer buffer,
            Matrix4f pose,
            double x,
            double y,
            double z,
            float u,
            float v,
            int colour,
            float alpha
    ) {
        // Alpha above 1 saturates and below 0 becomes zero. For example, 1.3 gives 331, which is
        // clamped to 255. The fixed up normal and `NO_OVERLAY` keep shading uniform.
        buffer.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor((colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff,
                        Math.clamp((int) (alpha * 255.0F), 0, 255))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * The emissive translucent entity shader with translucent blending. No culling shows both
     * faces of tubes and lenses, and writing colour only (no depth) keeps overlapping layers from
     * hiding each other.
     */
    private static RenderType translucent(String texture) {
        return RenderType.create("arcana_sky_castle_ether_" + texture,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(id(texture), true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Same state as `translucent` except for lightning transparency, which is the additive blend
     * the class comment refers to.
     */
    private static RenderType additive(String texture) {
        return RenderType.create("arcana_sky_castle_glow_" + texture,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(id(texture), true, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Maps a short texture name onto the mod's arcane texture folder.
     */
    private static ResourceLocation id(String texture) {
        return ResourceLocation.fromNamespaceAndPath("arcana",
                "textures/arcane/" + texture + ".png");
    }

    /**
     * Fractional part in [0,1), also for negatives; for example -0.25 gives 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Stateless hash that turns (seed, salt) into a value in [0,1). The same pair always yields
     * the same value, which keeps per-index shapes steady across frames.
     */
    private static double random(long seed, int salt) {
        // The int salt is widened to long before the multiply, so distinct salts spread across the
        // full 64 bits.
        long value = seed + salt * -7046029254386353131L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // The top 53 bits scaled by 2^-53 give a double strictly below 1.
        return (value >>> 11) * 0x1.0p-53D;
    }
}
