/*
 * Keeps client-side meteor effects in step with the level and draws them after particles. Charge,
 * stop, flight and despawn messages arrive through the four handlers passed to
 * MeteorVisuals.clientReceiver, and each tick also picks up MeteorProjectile entities loaded in
 * the level. Both sources fill insertion-ordered, size-capped maps keyed by UUID. The tick handler
 * advances a local tick clock, stamps entries with it, expires stale ones and records trail
 * samples. The render handler interpolates with the partial tick and draws the effects under a
 * widened fog and far plane. All state is static and is dropped whenever the client level changes,
 * on logout and on resource reload.
 */
package dev.arcana.magic.meteor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.arcana.magic.meteor.MeteorBalance;
import dev.arcana.magic.meteor.MeteorContent;
import dev.arcana.magic.meteor.MeteorProjectile;
import dev.arcana.magic.meteor.MeteorVisualShape;
import dev.arcana.magic.meteor.MeteorVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MeteorClient {
    /**
     * Caps for bound; it evicts before each insert, so the flights and charges maps never exceed
     * these sizes.
     */
    private static final int MAX_FLIGHTS = 128;
    private static final int MAX_CHARGES = 16;

    /**
     * A received charge snapshot with the local tick it arrived; closing holds the local tick of
     * the first stop, or -1 while the charge is still open.
     */
    private static final class Charging {
        MeteorVisuals.Charge value;
        long received;
        long closing = -1L;

        Charging(MeteorVisuals.Charge value, long ticks) {
            this.value = value;
            this.received = ticks;
        }

        /**
         * Age is the sender's elapsed ticks plus local time since receipt, e.g. elapsedTicks 20,
         * received 100, now 105.5 gives 25.5.
         */
        double age(double now) {
            return value.elapsedTicks() + now - received;
        }
    }

    private record Sample(Vec3 position, long tick) {}

    /**
     * A flight can carry a live entity, a message snapshot or both; lastSeen is when the entity or
     * a snapshot was last seen, received when the current snapshot arrived.
     */
    private static final class Flight {
        MeteorProjectile meteor;
        MeteorVisuals.Flight snapshot;
        final ArrayDeque<Sample> trail = new ArrayDeque<>();
        long lastSeen;
        long received;

        Flight(MeteorProjectile meteor, long tick) {
            this.meteor = meteor;
            this.lastSeen = tick;
        }
    }

    /**
     * Insertion order lets bound evict the oldest entries first.
     */
    private static final Map<UUID, Charging> charges = new LinkedHashMap<>();
    private static final Map<UUID, Flight> flights = new LinkedHashMap<>();
    /**
     * UUID to the local tick of its despawn, so late flight messages and still-listed entities
     * cannot revive the meteor for 40 ticks.
     */
    private static final Map<UUID, Long> removed = new LinkedHashMap<>();
    private static ClientLevel level;
    /**
     * Local clock used for every timestamp here; only unpaused client ticks advance it.
     */
    private static long ticks;
    /**
     * Starts at -100 so the first fall sound after a reset passes the 12-tick throttle.
     */
    private static long lastFallSound = -100L;

    private MeteorClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MeteorVisuals.clientReceiver(
                MeteorClient::charge,
                MeteorClient::stop,
                MeteorClient::flight,
                MeteorClient::despawn));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MeteorContent.PROJECTILE, MeteorRenderer::new);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Clearing is handed to the main client thread so it does not race the tick and render
        // handlers that read these maps.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(MeteorClient::clear));
    }

    private static void clear() {
        charges.clear();
        flights.clear();
        removed.clear();
        level = null;
        ticks = 0L;
        lastFallSound = -100L;
    }

    /**
     * Called first by every entry point; when the client level differs from the stored one
     * (including a change to null) all state is dropped, so UUIDs and ticks from another world are
     * never mixed in.
     */
    private static void currentLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static boolean dimension(ResourceLocation value) {
        return level != null && level.dimension().location().equals(value);
    }

    /**
     * Removes oldest keys until one more fits, e.g. cap 16 at size 16 removes one entry to leave
     * 15; updates to existing keys never call it.
     */
    private static <T> void bound(Map<UUID, T> map, int cap) {
        while (map.size() >= cap) {
            var it = map.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * Charges for other dimensions are ignored. Updates are refused once a charge is closing, or
     * when their serverTick is older than the stored one, so out-of-order messages cannot roll it
     * back; an equal tick is accepted. Only a new charge plays the sound, pitched higher for
     * showers.
     */
    private static void charge(MeteorVisuals.Charge value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        Charging existing = charges.get(value.instance());
        if (existing != null) {
            if (existing.closing >= 0L
                    || value.serverTick() < existing.value.serverTick()) {
                return;
            }
            existing.value = value;
            existing.received = ticks;
            return;
        }
        bound(charges, MAX_CHARGES);
        charges.put(value.instance(), new Charging(value, ticks));
        localSound(value.sky(), "meteor_charge", 0.7f,
                value.shower() ? 0.95f : 0.62f, 256.0);
    }

    private static void stop(MeteorVisuals.Stop value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        Charging charge = charges.get(value.instance());
        // Only the first stop is recorded, so repeated stops cannot restart the 14-tick fade.
        if (charge != null && charge.closing < 0L) charge.closing = ticks;
    }

    private static void flight(MeteorVisuals.Flight value) {
        currentLevel();
        // Flights despawned within the last 40 ticks are ignored.
        if (!dimension(value.dimension()) || removed.containsKey(value.projectile())) return;
        Flight existing = flights.get(value.projectile());
        if (existing == null) {
            bound(flights, MAX_FLIGHTS);
            // Created without an entity; observe attaches one if the projectile is loaded.
            existing = new Flight(null, ticks);
            flights.put(value.projectile(), existing);
            fallSound(value.position(), value.shower(), value.tier());
        }
        if (existing.snapshot != null
                && value.serverTick() < existing.snapshot.serverTick()) {
            return;
        }
        // The trail head is the newest sample; a jump of more than 32 blocks clears the trail so
        // no ribbon spans the gap.
        if (!existing.trail.isEmpty()
                && existing.trail.getFirst().position.distanceToSqr(value.position()) > 32.0 * 32.0) {
            existing.trail.clear();
        }
        existing.snapshot = value;
        existing.received = ticks;
        existing.lastSeen = ticks;
    }

    private static void despawn(MeteorVisuals.Despawn value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        flights.remove(value.projectile());
        // The 256 cap keeps the despawn record bounded when many meteors end in a short time.
        bound(removed, 256);
        removed.put(value.projectile(), ticks);
    }

    /**
     * Attaches a loaded projectile to its flight and refreshes lastSeen; entities from another
     * level, already removed or recently despawned are skipped.
     */
    static void observe(MeteorProjectile meteor) {
        currentLevel();
        if (level == null
                || meteor.level() != level
                || meteor.isRemoved()
                || removed.containsKey(meteor.getUUID())) {
            return;
        }
        Flight current = flights.get(meteor.getUUID());
        if (current == null) {
            bound(flights, MAX_FLIGHTS);
            current = new Flight(meteor, ticks);
            flights.put(meteor.getUUID(), current);
            fallSound(meteor.position(), meteor.shower(), meteor.tier());
        }
        current.meteor = meteor;
        current.lastSeen = ticks;
    }

    private static void fallSound(Vec3 position, boolean shower, int tier) {
        // At most one fall sound per 12 ticks across all meteors. Pitch drops 0.08 per tier, e.g.
        // tier 2 gives 0.52, and showers play at volume 0.5 instead of 0.9.
        if (ticks - lastFallSound < 12L) return;
        localSound(position, "meteor_fall", shower ? 0.5f : 0.9f,
                0.68f - tier * 0.08f, 384.0);
        lastFallSound = ticks;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Meteor (effects)", MeteorClient::tickGuarded);
    }

    private static void tickGuarded() {
        currentLevel();
        // Nothing advances while paused, so expiry windows and animation ages hold still.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        removed.entrySet().removeIf(entry -> ticks - entry.getValue() > 40L);
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof MeteorProjectile meteor) observe(meteor);
        }
        // A charge expires after 60 ticks without an update, 30 ticks past its charge length, or
        // 14 ticks after closing, which matches the 14-tick fade in draw.
        charges.entrySet().removeIf(entry -> {
            Charging value = entry.getValue();
            return ticks - value.received > 60L
                    || value.age(ticks) > value.value.chargeTicks() + 30
                    || value.closing >= 0L && ticks - value.closing > 14L;
        });
        // Untracked flights stay only while a snapshot under 24 ticks old exists, so a
        // snapshot-only meteor is extrapolated for at most 24 ticks.
        flights.entrySet().removeIf(entry -> {
            Flight value = entry.getValue();
            return !tracked(value)
                    && (value.snapshot == null || ticks - value.received > 24L);
        });
        // One sample per tick at partial 0, newest first, keeping the 16 most recent.
        for (Flight flight : flights.values()) {
            flight.trail.addFirst(new Sample(model(flight, 0.0f).position(), ticks));
            while (flight.trail.size() > 16) flight.trail.removeLast();
        }
    }

    /**
     * A flight counts as tracked only if its entity is attached, alive, in this level and seen
     * within the last 20 ticks.
     */
    private static boolean tracked(Flight flight) {
        return flight.meteor != null
                && !flight.meteor.isRemoved()
                && flight.meteor.level() == level
                && ticks - flight.lastSeen <= 20L;
    }

    record Model(Vec3 position, Vec3 velocity, float size,
                 int tier, boolean shower, int seed, double age) {}

    /**
     * Tracked flights use the interpolated entity position but prefer snapshot fields when a
     * snapshot exists, with age advanced by local ticks since receipt. Otherwise the position
     * comes from MeteorVisualShape.predict, which needs a snapshot; the tick's removal and draw's
     * filter drop untracked flights that lack one before they get here.
     */
    private static Model model(Flight flight, float partial) {
        MeteorVisuals.Flight snapshot = flight.snapshot;
        if (tracked(flight)) {
            MeteorProjectile entity = flight.meteor;
            double age = snapshot == null
                    ? entity.tickCount + partial
                    : snapshot.age() + ticks - flight.received + partial;
            return new Model(position(entity, partial),
                    snapshot == null ? entity.getDeltaMovement() : snapshot.velocity(),
                    snapshot == null ? entity.size() : snapshot.size(),
                    snapshot == null ? entity.tier() : snapshot.tier(),
                    snapshot == null ? entity.shower() : snapshot.shower(),
                    snapshot == null ? entity.seed() : snapshot.seed(), age);
        }
        double elapsed = ticks - flight.received + partial;
        return new Model(MeteorVisualShape.predict(snapshot, elapsed),
                snapshot.velocity(), snapshot.size(), snapshot.tier(),
                snapshot.shower(), snapshot.seed(),
                snapshot.age() + elapsed);
    }

    /**
     * Plays at the camera, shifted 8 blocks toward the source (2 blocks up when the source is at
     * the camera), so the direction is kept at any distance. Volume falls linearly to 30% at
     * range, e.g. range 256 and distance 128 give volume × 0.65.
     */
    private static void localSound(Vec3 source, String name,
                                   float volume, float pitch, double range) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.player == null) return;
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 delta = source.subtract(eye);
        double distance = delta.length();
        if (distance > range) return;
        Vec3 at = eye.add(delta.lengthSqr() < 1.0E-6
                ? new Vec3(0.0, 2.0, 0.0)
                : delta.normalize().scale(8.0));
        level.playLocalSound(at.x, at.y, at.z, MagicSounds.sound(name),
                SoundSource.PLAYERS,
                (float) (volume * (0.3 + 0.7 * (1.0 - distance / range))),
                pitch, false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Meteor (effects)", event.getPoseStack(),
                () -> renderGuarded(event));
    }

    private static void renderGuarded(RenderLevelStageEvent event) {
        currentLevel();
        if (level == null || charges.isEmpty() && flights.isEmpty()) return;

        // Saved state is restored in the finally block even when drawing throws.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            // Meteor visuals can be far away. Push the fog and the far plane
            // out while keeping the near plane; everything is restored below.
            RenderSystem.setShaderFogStart(2048.0f);
            RenderSystem.setShaderFogEnd(4096.0f);
            // For a perspective matrix m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so these ratios
            // recover near and far; m23 near -1 confirms a perspective projection. Only a
            // plausible near and a far below 2048 are replaced, with far set to 2048, e.g. near
            // 0.05 gives m32 ≈ -0.1.
            double near = projection.m32() / (projection.m22() - 1.0f);
            double far = projection.m32() / (projection.m22() + 1.0f);
            if (near > 0.0 && near < 10.0 && far > 0.0 && far < 2048.0
                    && Math.abs(projection.m23() + 1.0f) < 0.01) {
                Matrix4f extended = new Matrix4f(projection)
                        .m22((float) (-(2048.0 + near) / (2048.0 - near)))
                        .m32((float) (-4096.0 * near / (2048.0 - near)));
                RenderSystem.setProjectionMatrix(extended, sorting);
            }
            draw(event);
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * Each pass fills one render type and flushes it with endBatch before the next, in the order
     * rock, cracks, fire, seals, mesh.
     */
    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double clock = ticks + partial;

        // Up to 64 drawable flights within 768 blocks, nearest first; the fire and mesh passes
        // reuse the list.
        List<Flight> visible = flights.values().stream()
                .filter(flight -> (tracked(flight) || flight.snapshot != null)
                        && model(flight, partial).position()
                        .distanceToSqr(camera) < 768.0 * 768.0)
                .sorted(Comparator.comparingDouble(flight ->
                        model(flight, partial).position().distanceToSqr(camera)))
                .limit(64)
                .toList();

        for (Flight flight : visible) {
            Model meteor = model(flight, partial);
            MeteorRenderer.rock(meteor,
                    meteor.position().subtract(camera), matrix, buffers, false);
        }
        // The same rock call with its last flag set fills the CRACKS batch.
        buffers.endBatch(MeteorGeometry.ROCK);
        for (Flight flight : visible) {
            Model meteor = model(flight, partial);
            MeteorRenderer.rock(meteor,
                    meteor.position().subtract(camera), matrix, buffers, true);
        }
        buffers.endBatch(MeteorGeometry.CRACKS);

        VertexConsumer fire = buffers.getBuffer(MeteorGeometry.FIRE);
        for (Flight flight : visible) {
            Model meteor = model(flight, partial);
            double size = meteor.size();
            double age = meteor.age();
            // Cycles through 8 animation frames; floorMod keeps negative seeds in range, e.g. age
            // 10 and seed 5 give 18, frame 2.
            int frame = Math.floorMod((int) (age * 1.3 + meteor.seed()), 8);
            Vec3 velocity = meteor.velocity();
            if (velocity.lengthSqr() < 1.0E-4) continue;
            Vec3 forward = velocity.normalize();
            // The X axis is the reference when travel is near vertical, since crossing with Y
            // would collapse to zero.
            Vec3 right = forward.cross(Math.abs(forward.y) > 0.95
                    ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
            Vec3 up = forward.cross(right).normalize();
            Vec3 head = meteor.position().subtract(camera);
            // Two crossed head flames run from 0.38 sizes ahead to 1.6 sizes behind the rock.
            Vec3 nose = head.add(forward.scale(size * 0.38));
            Vec3 behind = head.subtract(forward.scale(size * 1.6));
            MeteorGeometry.ribbon(fire, matrix, nose, behind, right,
                    size * 0.40, size * 0.58, 0xFFD193, 0.65f, frame, 8);
            MeteorGeometry.ribbon(fire, matrix, nose, behind, up,
                    size * 0.40, size * 0.58, 0xFFA156, 0.65f, frame, 8);

            int segment = 0;
            Vec3 previous = head;
            double previousWidth = size * 0.46;
            for (Sample sample : flight.trail) {
                // The sample taken this tick sits at partial 0 and would lag behind the
                // interpolated head, so it is skipped.
                if (sample.tick >= ticks) continue;
                segment++;
                double progress = (double) segment / Math.max(1, flight.trail.size());
                // Width and fade taper with progress, e.g. 16 samples at segment 8 give width ≈
                // 0.224 × size and fade ≈ 0.18.
                double width = size * 0.48 * Math.pow(1.0 - progress, 1.1);
                Vec3 at = sample.position.subtract(camera);
                float fade = (float) (0.52 * Math.pow(1.0 - progress, 1.5));
                MeteorGeometry.ribbon(fire, matrix, previous, at, right,
                        previousWidth, width, 0xFFB15E, fade,
                        Math.floorMod(frame + segment, 8), 8);
                MeteorGeometry.ribbon(fire, matrix, previous, at, up,
                        previousWidth, width, 0xFF712A, fade * 0.65f,
                        Math.floorMod(frame + segment + 2, 8), 8);
                previous = at;
                previousWidth = width;
            }
        }
        buffers.endBatch(MeteorGeometry.FIRE);

        VertexConsumer seals = buffers.getBuffer(MeteorGeometry.SEALS);
        // Up to 8 charges within 768 blocks of the camera, nearest first; the mesh pass reuses
        // them.
        List<Charging> visibleCharges = charges.values().stream()
                .filter(charge -> charge.value.target().distanceToSqr(camera)
                        < 768.0 * 768.0)
                .sorted(Comparator.comparingDouble(charge ->
                        charge.value.target().distanceToSqr(camera)))
                .limit(8)
                .toList();
        for (Charging charge : visibleCharges) {
            MeteorVisuals.Charge value = charge.value;
            double age = charge.age(clock);
            double progress = Math.clamp(age / value.chargeTicks(), 0.0, 1.0);
            double close = charge.closing < 0L
                    ? 0.0 : Math.clamp((clock - charge.closing) / 14.0, 0.0, 1.0);
            // Radius grows from 25% to full by one third of the charge, e.g. progress 0.1 gives
            // about 0.57; alpha fades in over 10 ticks and out over the 14 after closing.
            double grow = 0.25 + 0.75 * Math.pow(Math.min(1.0, progress * 3.0), 0.7);
            float alpha = (float) (Math.min(1.0, age / 10.0) * (1.0 - close));
            double radius = (value.shower()
                    ? MeteorBalance.area(value.tier()) : value.size() * 1.15) * grow;
            // Lifted slightly so the ground seal sits above the surface; the second seal, 0.06
            // higher, turns the other way with the other shape.
            Vec3 target = value.target().subtract(camera).add(0.0, 0.09, 0.0);
            Vec3 sky = value.sky().subtract(camera);
            int shape = value.shower() ? 1 : 0;
            Vec3 arrival = arrivalDirection(value);
            MeteorGeometry.seal(seals, matrix, target, radius,
                    age * 0.002, shape, 0xFF9855, alpha * 0.72f);
            MeteorGeometry.seal(seals, matrix, target.add(0.0, 0.06, 0.0),
                    radius * 0.84, -age * 0.003, 1 - shape, 0xFFDA99,
                    alpha * 0.48f);
            // Tier + 1 sky seals stack back along the arrival path 2.3 blocks apart, each 0.15
            // radius smaller, spinning alternately.
            for (int i = 0; i <= value.tier(); i++) {
                double r = radius * (0.82 - i * 0.15);
                Vec3 at = sky.subtract(arrival.scale(i * 2.3));
                MeteorGeometry.orientedSeal(seals, matrix, at, arrival, r,
                        (i % 2 == 0 ? 1.0 : -1.0) * age * 0.004 + i * 0.30,
                        shape, i == 0 ? 0xFFBB75 : 0xC49CFF,
                        alpha * (i == 0 ? 0.84f : 0.52f));
            }
        }
        buffers.endBatch(MeteorGeometry.SEALS);

        VertexConsumer mesh = buffers.getBuffer(MeteorGeometry.MESH);
        for (Flight flight : visible) {
            Model meteor = model(flight, partial);
            double size = meteor.size();
            double age = meteor.age();
            Vec3 velocity = meteor.velocity();
            if (velocity.lengthSqr() < 1.0E-4) continue;
            Vec3 forward = velocity.normalize();
            Vec3 right = forward.cross(Math.abs(forward.y) > 0.95
                    ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
            Vec3 up = forward.cross(right).normalize();
            Vec3 at = meteor.position().subtract(camera);
            // Six tapering segments span 0.24 to 4.44 sizes behind the rock, shifting from pale to
            // deep red.
            for (int segment = 0; segment < 6; segment++) {
                double from = segment / 6.0;
                double to = (segment + 1) / 6.0;
                Vec3 a = at.subtract(forward.scale(size * (0.24 + from * 4.2)));
                Vec3 b = at.subtract(forward.scale(size * (0.24 + to * 4.2)));
                double wa = size * 0.58 * Math.pow(1.0 - from, 1.2);
                double wb = size * 0.58 * Math.pow(1.0 - to, 1.2);
                int color = segment < 2 ? 0xFFD28B
                        : segment < 4 ? 0xFF8B3F : 0xE74724;
                float alpha = (float) (0.26 * Math.pow(1.0 - from, 1.5));
                MeteorGeometry.ribbon(mesh, matrix, a, b, right, wa, wb,
                        color, alpha, 0, 1);
                MeteorGeometry.ribbon(mesh, matrix, a, b, up, wa, wb,
                        color, alpha * 0.85f, 0, 1);
            }
            for (int i = 0; i < 8; i++) {
                // Eight sparks loop from 0 to 1 along the tail, staggered by 0.137; the 2.399963
                // radian step spreads them around the axis and the seed rotates each meteor's
                // pattern.
                double travel = (age * 0.028 + i * 0.137) % 1.0;
                double angle = i * 2.399963 + (meteor.seed() & 31);
                double spread = size * (0.25 + travel * 0.45);
                Vec3 point = at.subtract(forward.scale(size * (0.3 + travel * 3.5)))
                        .add(right.scale(Math.cos(angle) * spread))
                        .add(up.scale(Math.sin(angle) * spread));
                MeteorGeometry.cube(mesh, matrix, point,
                        size * (0.05 - 0.035 * travel),
                        i % 2 == 0 ? 0xFFE0A2 : 0xFF7137,
                        (float) ((1.0 - travel) * 0.6), 0, 1);
            }
        }
        // Recomputes the seal pass's alpha and radius to draw a ring at the sky point and 6 + 2 ×
        // tier motes flowing along the arrival direction, brightest mid-flow.
        for (Charging charge : visibleCharges) {
            MeteorVisuals.Charge value = charge.value;
            double age = charge.age(clock);
            double progress = Math.clamp(age / value.chargeTicks(), 0.0, 1.0);
            double close = charge.closing < 0L
                    ? 0.0 : Math.clamp((clock - charge.closing) / 14.0, 0.0, 1.0);
            float alpha = (float) (Math.min(1.0, age / 10.0) * (1.0 - close));
            double radius = (value.shower()
                    ? MeteorBalance.area(value.tier()) : value.size() * 1.15)
                    * (0.25 + 0.75 * Math.pow(Math.min(1.0, progress * 3.0), 0.7));
            Vec3 sky = value.sky().subtract(camera);
            Vec3 arrival = arrivalDirection(value);
            Vec3 right = MeteorGeometry.right(arrival);
            Vec3 up = arrival.cross(right).normalize();
            MeteorGeometry.orientedRing(mesh, matrix, sky.add(arrival.scale(0.1)),
                    arrival, radius * 0.98, Math.max(0.03, radius * 0.007),
                    age * 0.003, 0xFFCC85, alpha * 0.75f);
            for (int i = 0; i < 6 + value.tier() * 2; i++) {
                double angle = i * 2.399963 + age * 0.009;
                double flow = (age * 0.02 + i * 0.17) % 1.0;
                Vec3 at = sky
                        .add(right.scale(Math.cos(angle) * radius * (0.3 + 0.5 * flow)))
                        .add(up.scale(Math.sin(angle) * radius * (0.3 + 0.5 * flow)))
                        .add(arrival.scale(1.5 + flow * 4.0));
                MeteorGeometry.cube(mesh, matrix, at, value.size() * 0.035 * (1.0 - flow),
                        i % 2 == 0 ? 0xFFBD83 : 0xC49CFF,
                        (float) (alpha * 0.6 * Math.sin(flow * Math.PI)), 0, 1);
            }
        }
        buffers.endBatch(MeteorGeometry.MESH);
    }

    /**
     * Blends the previous tick's position with the current one by the partial tick.
     */
    private static Vec3 position(MeteorProjectile meteor, float partial) {
        return new Vec3(
                Mth.lerp(partial, meteor.xo, meteor.getX()),
                Mth.lerp(partial, meteor.yo, meteor.getY()),
                Mth.lerp(partial, meteor.zo, meteor.getZ()));
    }

    /**
     * Unit direction from the sky point to the target, or straight down when the two coincide.
     */
    private static Vec3 arrivalDirection(MeteorVisuals.Charge value) {
        Vec3 delta = value.target().subtract(value.sky());
        return delta.lengthSqr() > 1.0E-6 ? delta.normalize() : new Vec3(0.0, -1.0, 0.0);
    }
}
