/*
 * Draws the client-side visuals of a prison cave's layered ward, and sends a hit packet when the
 * player swings at its sealed outer layer. Ward events from PrisonPackets push ripples, shatters
 * and flashes into capped deques, each stamped with a tick clock. Each unpaused client tick
 * advances that clock, eases every layer's shown amount toward its sealed target and drops expired
 * effects. Each frame after translucent blocks, the layers and effects are redrawn from that
 * state, interpolated by partial tick. The cave itself is re-read from PrisonCaveClient every
 * time, walled mirrors the outer layer into ShieldIndex as a barrier, and cleared resets
 * everything except the clock.
 */
package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.magic.prison.PrisonWard;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PrisonWardClient {
    private PrisonWardClient() {
    }

    /**
     * Name handed to Guard and GuardClient, which wrap every listener body and the drawing.
     */
    private static final String FEATURE = "Prison ward (visuals)";

    /**
     * Owner UUID given to the single barrier that walled places into ShieldIndex.
     */
    private static final UUID NOBODY = new UUID(0, 0);
    /**
     * Ripple lifetime in ticks; ripple uses it both for expiry and as the denominator of its
     * opening fraction.
     */
    private static final int RIPPLE_FRAMES = 20;
    /**
     * Per-tick gain of a layer's shown amount, so a layer takes 20 ticks to go from hidden to
     * full; the 0.08 retreat below takes 13 ticks (1 / 0.08 = 12.5) to fade it out.
     */
    private static final double SHOWN_STEP = 0.05;
    private static final double SHOWN_RETREAT = 0.08;
    private static final int SHATTER_FRAMES = 30;
    private static final int SHATTERS_KEPT = 8;
    private static final int FLASH_FRAMES = 40;
    /**
     * Extra distance allowed past interaction range when the crosshair hits no block, e.g. range
     * 3.0 lets the wall count up to 3.75 away.
     */
    private static final double REACH_SLOP = 0.75;
    private static final int RIPPLES_KEPT = 24;
    private static final int RING_SEGMENTS = 28;
    private static final int FLASH_BEAMS = 18;

    // --- state -----------------------------------------------------------------------------

    private record Ripple(Vec3 at, float strength, long born) {
    }

    /**
     * Seed feeds PrisonCaveClient.unit, so the same shatter throws the same fragments on every
     * frame.
     */
    private record Shatter(Vec3 center, double radius, int color, long born, long seed) {
    }

    /**
     * failure holds the raw event kind; flash draws kind 2 as a small ring and every other kind as
     * a beam burst.
     */
    private record Flash(Vec3 at, int failure, long born) {
    }

    /**
     * Oldest entries sit at the head: happened drops from the front once a cap is reached (24
     * ripples, 8 shatters, 8 flashes), and tick removes entries by age.
     */
    private static final ArrayDeque<Ripple> RIPPLES = new ArrayDeque<>();
    private static final ArrayDeque<Shatter> SHATTERS = new ArrayDeque<>();
    private static final ArrayDeque<Flash> FLASHES = new ArrayDeque<>();
    // How much of each layer is drawn: 0 hidden, 1 fully shown. LAST is the previous tick's value for lerping.
    private static final double[] SHOWN = new double[7];
    /**
     * Both arrays are indexed by layer number 1 to 6; every loop starts at 1 and happened only
     * writes layers 1 and up, so slot 0 stays unused.
     */
    private static final double[] LAST = new double[7];
    /**
     * Tick counter that only advances while the game is unpaused, so running effects freeze during
     * a pause; cleared does not reset it.
     */
    private static long clock;

    /** The cave whose wall was handed to the shield index, or null. */
    private static PrisonPackets.Cave wall;

    // --- packets in ------------------------------------------------------------------------

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the listener registration until the setup event's queued work runs,
        // rather than doing it inside the event handler itself.
        event.enqueueWork(() -> {
            PrisonPackets.wards(ev -> Guard.run(FEATURE, () -> happened(ev)));
        });
    }

    private static void happened(PrisonPackets.WardEvent ev) {
        // Every effect needs cave data, such as the layer count for radii and the colour, so
        // events that arrive while no cave is known are dropped.
        PrisonPackets.Cave state = PrisonCaveClient.cave();
        if (state == null) {
            return; // no cave: nothing to show
        }
        switch (ev.kind()) {
            case 0 -> {
                // Evicts from the head before appending, so the deque never exceeds RIPPLES_KEPT;
                // the same pattern caps shatters and flashes.
                while (RIPPLES.size() >= RIPPLES_KEPT) {
                    RIPPLES.removeFirst();
                }
                RIPPLES.addLast(new Ripple(ev.at(), ev.strength(), clock));
            }
            case 1 -> {
                // For kind 1 the strength field carries the layer number, truncated toward zero,
                // e.g. 3.0 becomes layer 3.
                int layer = (int) ev.strength();
                double radius = PrisonWard.radius(state.layers(), layer);
                // A shattered layer stops being drawn at once.
                if (layer >= 1 && layer < SHOWN.length) {
                    // Zeroing LAST as well as SHOWN stops the render lerp from fading the layer
                    // out over a frame; layers outside 1 to 6 still get a shatter, just with no
                    // fade reset.
                    LAST[layer] = SHOWN[layer] = 0.0;
                }
                while (SHATTERS.size() >= SHATTERS_KEPT) {
                    SHATTERS.removeFirst();
                }
                // clock * 31 + layer separates shatters of different layers on the same tick, e.g.
                // tick 100 gives seeds 3101 and 3102 for layers 1 and 2.
                SHATTERS.addLast(new Shatter(ev.at(), radius, state.color(), clock, clock * 31L + layer));
            }
            default -> {
                while (FLASHES.size() >= 8) {
                    FLASHES.removeFirst();
                }
                FLASHES.addLast(new Flash(ev.at(), ev.kind(), clock));
            }
        }
    }

    // --- the wall --------------------------------------------------------------------------

    /** A cave update arrived: hands the outermost standing layer to the shield index, or takes it back. */
    static void walled(PrisonPackets.Cave state) {
        // A cave in another dimension, or no level at all, returns before touching wall, so a
        // previously pushed barrier stays in place.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(state.dimension())) {
            return;
        }
        // Only a sealed cave with a standing layer and a valid wall key is fenced.
        boolean fenced = state.state() == 1
                && state.standing() > 0 && PrisonWard.isKey(state.wall());
        // The barrier sits at the cave core with the PrisonWard radius of the outermost standing
        // layer; otherwise the shared empty index is used.
        ShieldIndex.Index index = fenced
                ? new ShieldIndex.Index(List.of(new ShieldIndex.Barrier(state.wall(), NOBODY,
                state.core().x, state.core().y, state.core().z,
                PrisonWard.radius(state.layers(), state.standing()), false)))
                : ShieldIndex.Index.EMPTY;
        // Push when there is a wall to show, or one previously pushed has to be cleared.
        if (fenced || wall != null) {
            // Once a cleared index has been pushed, wall becomes null, so unfenced updates after
            // that send nothing further.
            ShieldIndex.prisonClient(level.dimension(), index);
        }
        wall = fenced ? state : null;
    }

    /** Forgets the wall and all running effects. */
    static void cleared() {
        // Resets layers and effects so nothing from a previous cave is drawn; this does not push
        // an empty index to ShieldIndex.
        wall = null;
        RIPPLES.clear();
        SHATTERS.clear();
        FLASHES.clear();
        Arrays.fill(SHOWN, 0.0);
        Arrays.fill(LAST, 0.0);
    }

    // --- swinging at a sealed layer --------------------------------------------------------

    @SubscribeEvent
    public static void swing(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack presses are considered, and a disabled feature skips even the Guard wrapper.
        if (!event.isAttack() || Guard.off(FEATURE)) {
            return;
        }
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            PrisonPackets.Cave state = PrisonCaveClient.cave();
            LocalPlayer player = mc.player;
            if (state == null || player == null) {
                return;
            }
            // Only state 1 with at least one standing layer can be hit.
            if (state.state() != 1 || state.standing() <= 0) {
                return;
            }
            // An entity under the crosshair takes the swing.
            if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) {
                return;
            }
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getViewVector(1.0F);
            // The wall counts only if the look ray enters it before the targeted block or beyond reach.
            double toTheWall = enter(eye, look, state.core(), PrisonWard.radius(state.layers(), state.standing()));
            double inReach = player.entityInteractionRange();
            HitResult hit = mc.hitResult;
            // With no block targeted, the ray may reach the wall up to interaction range plus the
            // slop.
            double toTheRock = hit != null && hit.getType() == HitResult.Type.BLOCK
                    ? hit.getLocation().distanceTo(eye)
                    : inReach + REACH_SLOP;
            // A negative distance also covers the player standing inside the sphere, so swings
            // from inside the ward never send a hit.
            if (toTheWall < 0.0 || toTheWall > toTheRock) {
                return; // a miss sends nothing
            }
            // The packet carries no position or layer, so the server has to derive the hit from
            // its own state.
            PacketDistributor.sendToServer(new PrisonPackets.WardHit());
        });
    }

    /**
     * Distance along the ray to where it enters the sphere; -1 if the origin is inside,
     * the ray misses, or the entry lies behind the origin.
     */
    private static double enter(Vec3 origin, Vec3 direction, Vec3 center, double radius) {
        // Standard ray-sphere quadratic, with the direction assumed to be unit length, which holds
        // for the view vector.
        Vec3 offset = origin.subtract(center);
        double b = offset.dot(direction);
        double c = offset.lengthSqr() - radius * radius;
        // A non-positive c means the origin is inside or on the sphere.
        if (c <= 0.0) {
            return -1.0;
        }
        double disc = b * b - c;
        if (disc < 0.0) {
            return -1.0;
        }
        // Nearer root of the quadratic: an origin 10 along the ray's back side of a radius-3
        // sphere gives b = -10, c = 91, disc = 9 and near = 10 - 3 = 7.
        double near = -b - Math.sqrt(disc);
        return near >= 0.0 ? near : -1.0;
    }

    // --- tick ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (Guard.off(FEATURE)) {
            return;
        }
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.isPaused()) {
                return;
            }
            // Effects are stamped with clock, so it must advance before expiry checks compare ages
            // against it.
            clock++;
            PrisonPackets.Cave state = PrisonCaveClient.cave();
            // LAST must be copied before SHOWN moves, so draw can lerp from last tick's value to
            // this tick's.
            for (int layer = 1; layer < SHOWN.length; layer++) {
                LAST[layer] = SHOWN[layer];
                // A layer grows only while the cave is in state 1 and the layer is both standing
                // and within the layer count; otherwise it retreats, clamped to 0 to 1.
                boolean sealed = state != null && state.state() == 1
                        && layer <= state.standing() && layer <= state.layers();
                SHOWN[layer] = Mth.clamp(SHOWN[layer] + (sealed ? SHOWN_STEP : -SHOWN_RETREAT), 0.0, 1.0);
            }
            // An effect survives while its age is at most its frame count and is removed on the
            // next tick; the drawing functions already return once the age fraction reaches 1.
            RIPPLES.removeIf(r -> clock - r.born() > RIPPLE_FRAMES);
            SHATTERS.removeIf(s -> clock - s.born() > SHATTER_FRAMES);
            FLASHES.removeIf(f -> clock - f.born() > FLASH_FRAMES);
        });
    }

    // --- drawing -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The ward is drawn once per frame at this stage, after translucent blocks, so it layers
        // over water and glass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        PrisonPackets.Cave state = PrisonCaveClient.cave();
        Minecraft mc = Minecraft.getInstance();
        // Effects are one-shots: they must still fly after the cage has gone.
        if (state == null && SHATTERS.isEmpty() && FLASHES.isEmpty()) {
            return;
        }
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // now counts ticks fractionally, so ages and animations stay smooth between ticks.
        double now = clock + partial;
        Vec3 camera = event.getCamera().getPosition();

        // All geometry shares one LIGHT buffer, flushed once by endBatch at the end, and every
        // position is made camera-relative by subtracting the camera.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer builder = buffers.getBuffer(PrisonGeometry.LIGHT);
        Matrix4f pose = event.getPoseStack().last().pose();

        // Layers and ripples are skipped when the core is 160 blocks or more from the camera.
        if (state != null && state.core().distanceToSqr(camera) < 160 * 160) {
            Vec3 c = state.core().subtract(camera);
            int color = state.color();
            for (int layer = 1; layer <= state.layers() && layer < SHOWN.length; layer++) {
                // Interpolated shown amount; values of 0.005 or below skip the layer entirely.
                double shown = Mth.lerp(partial, LAST[layer], SHOWN[layer]);
                if (shown <= 0.005) {
                    continue;
                }
                // Drawn radius steps inward 0.75 per layer below the outermost: with 3 layers,
                // layer 3 is 7.0 and layer 1 is 5.5.
                double radius = 7.0 - 0.75 * (state.layers() - layer);
                // Layers grow in from a quarter of their size as they appear.
                radius *= 0.25 + 0.75 * PrisonCavesEase.out(shown);
                boolean outer = layer == state.standing();
                // The outer layer flickers more the weaker it is.
                double frail = outer ? 1.0F - state.layer() : 0.0;
                // Only the positive half of the sine dims, so the pulse ranges from 1 down to 1 -
                // 0.45 * frail, e.g. 0.73 at frail 0.6, and a frailer layer flickers faster.
                float pulse = (float) (1.0 - frail * 0.45 * Math.max(0.0, Math.sin(now * (0.7 + frail) + layer)));
                // The outer layer is tinted a quarter toward white; inner layers are tinted 0.05
                // per layer number and drawn at 55% alpha.
                sphere(builder, pose, c, radius, PrisonCaveClient.mix(color, 0xFFFFFF, outer ? 0.25 : 0.05 * layer),
                        (float) (shown * pulse * (outer ? 1.0 : 0.55)), now, outer, layer);
                if (outer && frail > 0.05) {
                    cracks(builder, pose, c, radius, frail, color, now, layer);
                }
            }
            for (Ripple r : RIPPLES) {
                ripple(builder, pose, c, r, state, now);
            }
        }
        for (Shatter s : SHATTERS) {
            shards(builder, pose, s.center().subtract(camera), s, now);
        }
        for (Flash f : FLASHES) {
            flash(builder, pose, f.at().subtract(camera), f, now, state == null ? 0xFFFFFF : state.color());
        }

        // Flushes the shared buffer so everything above is drawn at this stage.
        buffers.endBatch(PrisonGeometry.LIGHT);
    }

    // A latitude/longitude sphere of quads, slowly turning; odd and even layers turn opposite ways.
    private static void sphere(VertexConsumer builder, Matrix4f pose, Vec3 c, double radius, int color, float alpha,
                               double now, boolean breathing, int layer) {
        // 18 by 36 steps give 648 quads per sphere, with latitude measured from the +Y pole.
        int lat = 18;
        int lon = 36;
        // Turns 0.004 radians per tick, so a full turn takes about 1571 ticks.
        double drift = now * 0.004 * (layer % 2 == 0 ? 1 : -1);
        for (int j = 0; j < lat; j++) {
            double a0 = Math.PI * j / lat;
            double a1 = Math.PI * (j + 1) / lat;
            for (int i = 0; i < lon; i++) {
                double b0 = Math.PI * 2.0 * i / lon + drift;
                double b1 = Math.PI * 2.0 * (i + 1) / lon + drift;
                Vec3 n00 = unit(a0, b0);
                Vec3 n01 = unit(a0, b1);
                Vec3 n11 = unit(a1, b1);
                Vec3 n10 = unit(a1, b0);
                Vec3 p00 = c.add(n00.scale(radius));
                Vec3 p01 = c.add(n01.scale(radius));
                Vec3 p11 = c.add(n11.scale(radius));
                Vec3 p10 = c.add(n10.scale(radius));
                // With the lattice on, every third ring and every fourth segment is brighter.
                boolean band = breathing && (j % 3 == 0 || i % 4 == 0);
                float boost = band ? 1.6F : 1.0F;
                // Each corner is weighted by rim, so a quad fades where the shell faces the camera
                // and brightens toward the silhouette.
                PrisonGeometry.vertex(builder, pose, p00, 0, 0, color, rim(n00, p00) * alpha * boost);
                PrisonGeometry.vertex(builder, pose, p01, 0, 1, color, rim(n01, p01) * alpha * boost);
                PrisonGeometry.vertex(builder, pose, p11, 1, 1, color, rim(n11, p11) * alpha * boost);
                PrisonGeometry.vertex(builder, pose, p10, 1, 0, color, rim(n10, p10) * alpha * boost);
            }
        }
    }

    private static Vec3 unit(double lat, double lon) {
        // lat 0 is the +Y pole and lat PI the -Y pole; lon turns in the XZ plane starting from +X.
        return new Vec3(Math.sin(lat) * Math.cos(lon), Math.cos(lat), Math.sin(lat) * Math.sin(lon));
    }

    /** Silhouette weighting: the rim of the dome reads, facing it doesn't. */
    private static float rim(Vec3 normal, Vec3 outward) {
        // outward is the camera-relative point, so its negation over its length points from the
        // point toward the camera.
        double len = outward.length();
        if (len < 1.0E-4) {
            // Fixed weight when the point is practically at the camera, which avoids dividing by
            // zero.
            return 0.3F;
        }
        double facing = Math.abs(normal.dot(outward.scale(-1.0 / len)));
        // Weight runs from 0.05 head-on (facing 1) to 0.25 edge-on (facing 0).
        return (float) (0.05 + 0.2 * Math.pow(1.0 - facing, 2.2));
    }

    // A weak layer shows cracks: forks creep out from seeds scattered over the dome, more
    // and longer the weaker it is.
    private static void cracks(VertexConsumer builder, Matrix4f pose, Vec3 c, double radius, double frail, int color,
                               double now, int layer) {
        // Truncated fork count, e.g. frail 0.6 gives 4 + 13.2, so 17 forks.
        int forks = (int) (4 + 22 * frail);
        for (int fork = 0; fork < forks; fork++) {
            // acos(1 - 2u) spreads fork starts evenly over the sphere's area, not bunched at the
            // poles; values come from PrisonCaveClient.unit keyed by layer, fork and channel, so
            // the same cracks return every frame.
            double lat = Math.acos(1.0 - 2.0 * PrisonCaveClient.unit(layer, fork, 1));
            double lon = PrisonCaveClient.unit(layer, fork, 2) * Math.PI * 2.0;
            double heading = PrisonCaveClient.unit(layer, fork, 3) * Math.PI * 2.0;
            double length = (0.3 + 0.9 * PrisonCaveClient.unit(layer, fork, 4)) * (0.4 + frail);
            // A fork wanders over the surface in four bent steps.
            Vec3 at = unit(lat, lon);
            for (int step = 0; step < 4; step++) {
                double wander = (PrisonCaveClient.unit(layer, fork * 7 + step, 5) - 0.5) * 0.9;
                Vec3 dir = tangentAt(at, heading + wander);
                // The step is taken on the unit sphere and renormalised back onto it; dividing by
                // radius keeps the step's drawn length from growing with the sphere.
                Vec3 next = at.add(dir.scale(length / 4 / radius * 3.0)).normalize();
                float alpha = (float) ((0.35 + 0.4 * frail) * (0.75 + 0.25 * Math.sin(now * 0.3 + fork)));
                // Scaling by 1.004 lifts each crack just above the shell it lies on.
                PrisonGeometry.beam(builder, pose, c.add(at.scale(radius * 1.004)), c.add(next.scale(radius * 1.004)),
                        0.025, 0.025, PrisonCaveClient.mix(color, 0xFFFFFF, 0.6), alpha);
                at = next;
                // Adding the wander to the heading makes each bend carry into the next step.
                heading += wander;
            }
        }
    }

    // A direction, in the tangent plane at surface point `at`, at the given angle. The up
    // vector degenerates only at the poles, which is exactly where it is swapped out.
    private static Vec3 tangentAt(Vec3 at, double angle) {
        // at is assumed unit length; crossing world up with it gives an east direction that
        // vanishes only at the poles.
        Vec3 east = new Vec3(0, 1, 0).cross(at);
        if (east.lengthSqr() < 1.0E-6) {
            east = new Vec3(1, 0, 0);
        }
        east = east.normalize();
        // north completes the right-handed tangent frame, so angle 0 is east and angle PI / 2 is
        // north.
        Vec3 north = at.cross(east).normalize();
        return east.scale(Math.cos(angle)).add(north.scale(Math.sin(angle)));
    }

    // --- ripple and ring -------------------------------------------------------------------

    private static void ripple(VertexConsumer builder, Matrix4f pose, Vec3 c, Ripple r, PrisonPackets.Cave state,
                               double now) {
        // Age in fractional ticks, giving frac 0 at birth and 1 at expiry.
        double age = now - r.born();
        double frac = age / RIPPLE_FRAMES;
        if (frac >= 1.0 || state.standing() <= 0) {
            return;
        }
        double radius = PrisonWard.radius(state.layers(), state.standing());
        // The ring is centred on the direction from the core to the hit point; a hit exactly at
        // the core has no direction and is skipped.
        Vec3 axis = r.at().subtract(state.core());
        if (axis.lengthSqr() < 1.0E-6) {
            return;
        }
        axis = axis.normalize();
        // Rings on the sphere around the hit direction, opening with age.
        Vec3 u = tangentAt(axis, 0.0);
        Vec3 v = axis.cross(u).normalize();
        for (int wave = 0; wave < 2; wave++) {
            // theta is the ring's angular radius on the sphere; at full strength the first wave
            // opens to 1.1 * 1.2 = 1.32 radians and the second to 0.9.
            double theta = frac * (1.1 - wave * 0.35) * (0.35 + 0.65 * r.strength()) * 1.2;
            if (theta <= 0.0) {
                continue;
            }
            // Alpha falls linearly with age, and the second wave is fainter (0.35 against 0.55
            // before strength scaling).
            float alpha = (float) ((1.0 - frac) * (0.55 - wave * 0.2) * (0.4 + 0.6 * r.strength()));
            int seg = RING_SEGMENTS;
            for (int i = 0; i < seg; i++) {
                double b0 = Math.PI * 2.0 * i / seg;
                double b1 = Math.PI * 2.0 * (i + 1) / seg;
                // Point at angle theta from the axis on the unit sphere, swept around it by b0 in
                // the u, v frame.
                Vec3 p0 = axis.scale(Math.cos(theta)).add(u.scale(Math.sin(theta) * Math.cos(b0)))
                        .add(v.scale(Math.sin(theta) * Math.sin(b0)));
                Vec3 p1 = axis.scale(Math.cos(theta)).add(u.scale(Math.sin(theta) * Math.cos(b1)))
                        .add(v.scale(Math.sin(theta) * Math.sin(b1)));
                // Drawn just outside the sphere's surface.
                PrisonGeometry.beam(builder, pose, c.add(p0.scale(radius * 1.01)), c.add(p1.scale(radius * 1.01)),
                        0.045, 0.045, PrisonCaveClient.mix(state.color(), 0xFFFFFF, 0.5), alpha);
            }
        }
    }

    // --- shatter ---------------------------------------------------------------------------

    // Fragments fly out from the broken layer, spin as they go, and fall.
    private static void shards(VertexConsumer builder, Matrix4f pose, Vec3 c, Shatter sh, double now) {
        double age = now - sh.born();
        double frac = age / SHATTER_FRAMES;
        if (frac >= 1.0) {
            return;
        }
        float alpha = (float) (0.7 * Math.pow(1.0 - frac, 1.5));
        // Fixed count of 64 fragments; each one's direction, speed, size and spin come from the
        // shatter's seed and index, so the pattern is the same on every frame.
        int shards = 64;
        for (int i = 0; i < shards; i++) {
            double lat = Math.acos(1.0 - 2.0 * PrisonCaveClient.unit(sh.seed(), i, 1));
            double lon = PrisonCaveClient.unit(sh.seed(), i, 2) * Math.PI * 2.0;
            Vec3 dir = unit(lat, lon);
            double speed = 0.12 + 0.2 * PrisonCaveClient.unit(sh.seed(), i, 3);
            // Fragments start on the broken layer's radius and move outward, slowing up to 40% as
            // frac nears 1.
            double reach = sh.radius() + speed * age * (1.0 - 0.4 * frac);
            // Drop is 0.006 * age squared, e.g. 0.6 blocks after 10 ticks.
            double gravity = 0.012 * age * age * 0.5;
            Vec3 centre = c.add(dir.scale(reach)).add(0, -gravity, 0);
            double size = (0.35 + 0.5 * PrisonCaveClient.unit(sh.seed(), i, 4)) * (1.0 - 0.5 * frac);
            double spin = age * (0.05 + 0.15 * PrisonCaveClient.unit(sh.seed(), i, 5));
            Vec3 u = tangentAt(dir, spin).scale(size);
            Vec3 w = dir.cross(u).normalize().scale(size * 0.7);
            // Two opposite corners are pushed outward by 15% of the size, so each fragment is a
            // slightly folded quad rather than a flat one.
            Vec3 out = dir.scale(size * 0.15);
            PrisonGeometry.face(builder, pose, centre.subtract(u).subtract(w), centre.add(u).subtract(w).add(out),
                    centre.add(u).add(w), centre.subtract(u).add(w).add(out),
                    PrisonCaveClient.mix(sh.color(), 0xFFFFFF, 0.3), alpha);
        }
        // A flat ring spreading out for the first ten ticks.
        if (age < 10) {
            PrisonGeometry.ring(builder, pose, c, new Vec3(1, 0, 0), new Vec3(0, 0, 1), sh.radius() + age * 0.5, 0.08,
                    PrisonCaveClient.mix(sh.color(), 0xFFFFFF, 0.6), (float) (1.0 - age / 10.0) * 0.7F);
        }
    }

    // --- flash -----------------------------------------------------------------------------

    private static void flash(VertexConsumer builder, Matrix4f pose, Vec3 at, Flash f, double now, int color) {
        // Kind 2 is an 8-tick ring in the XZ plane that grows 0.25 per tick from radius 0.6 and
        // fades to nothing.
        double age = now - f.born();
        if (f.failure() == 2) {
            if (age > 8) {
                return;
            }
            PrisonGeometry.ring(builder, pose, at, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.6 + age * 0.25, 0.06,
                    0xFFFFFF, (float) (1.0 - age / 8.0) * 0.8F);
            return;
        }
        double frac = age / FLASH_FRAMES;
        if (frac >= 1.0) {
            return;
        }
        float alpha = (float) (1.0 - frac);
        for (int i = 0; i < FLASH_BEAMS; i++) {
            // Fixed seed 9 gives every burst the same 18 beam directions.
            double lat = Math.acos(1.0 - 2.0 * PrisonCaveClient.unit(9, i, 1));
            double lon = PrisonCaveClient.unit(9, i, 2) * Math.PI * 2.0;
            Vec3 dir = unit(lat, lon);
            // Beam length eases from 2 to 12 over the first 12 ticks, scaled per beam by 0.6 to
            // 1.0; width also shrinks with alpha.
            double reach = (2.0 + 10.0 * PrisonCavesEase.out(Math.min(1.0, age / 12))) * (0.6 + 0.4 * PrisonCaveClient.unit(9, i, 3));
            PrisonGeometry.beam(builder, pose, at.add(dir.scale(0.4)), at.add(dir.scale(reach)), 0.06 * alpha,
                    0.06 * alpha, PrisonCaveClient.mix(color, 0xFFFFFF, 0.7), alpha * 0.8F);
        }
        // An expanding sphere around the burst.
        sphere(builder, pose, at, 1.0 + 14.0 * PrisonCavesEase.out(Math.min(1.0, age / 20)),
                PrisonCaveClient.mix(color, 0xFFFFFF, 0.5), alpha * 2.2F, now, false, 0);
    }

    // --- debug -----------------------------------------------------------------------------

    /** This feature's client state, for debugging. */
    public static Map<String, Object> debug() {
        // LinkedHashMap keeps the keys in insertion order, so the output always reads in the same
        // order.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("wall", wall != null);
        out.put("ripples", RIPPLES.size());
        out.put("shatters", SHATTERS.size());
        out.put("flashes", FLASHES.size());
        ArrayList<Double> shown = new ArrayList<>();
        for (int layer = 1; layer < SHOWN.length; layer++) {
            // Rounded to two decimals, one entry each for layers 1 to 6.
            shown.add(Math.round(SHOWN[layer] * 100.0) / 100.0);
        }
        out.put("layersShown", shown);
        return out;
    }

    // --- easing ----------------------------------------------------------------------------

    static final class PrisonCavesEase {
        private PrisonCavesEase() {
        }

        // Cubic ease-out on a clamped 0..1 input.
        static double out(double t) {
            // t = 0.5 gives 1 - 0.5^3 = 0.875, so most of the motion happens early.
            t = Mth.clamp(t, 0.0, 1.0);
            return 1.0 - Math.pow(1.0 - t, 3.0);
        }
    }
}
