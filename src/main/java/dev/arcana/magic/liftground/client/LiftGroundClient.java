/*
 * Draws the client-side visuals of the lift-ground ability: lifted voxel chunks, flying debris,
 * ground fracture and impact rings, launch waves, Photon effects, sounds and camera shake. The
 * packet handlers registered in setup (chunk, motion, stop, breaking) write into shared static
 * collections. The tick handler advances a private client tick counter, expires entries and
 * simulates debris, and the render hook draws that state between ticks using the partial tick. All
 * state belongs to one ClientLevel, so a level change, logout or resource reload clears it and
 * stops any tracked Photon handles. Guard gates the tick, FOV and camera hooks, and GuardClient
 * gates drawing.
 */
package dev.arcana.magic.liftground.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.liftground.LiftGroundPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LiftGroundClient {

    /**
     * Key passed to Guard and GuardClient to switch this feature on or off.
     */
    private static final String FEATURE = "Lift Ground (effects)";
    /**
     * Cap on tracked chunks; when it is reached, the oldest chunk by insertion order is evicted
     * first.
     */
    private static final int MAX_CHUNKS = 24;
    /**
     * Cap on live debris pieces; each new piece beyond it drops the oldest one.
     */
    private static final int MAX_DEBRIS = 220;
    /**
     * Draw distance in blocks for solid chunks, compared against squared distances.
     */
    private static final double VIEW = 224.0;

    /**
     * A ground ring: kind 0 is the fracture wave where a lift starts and kind 1 is a landing
     * impact, and seed varies the mesh.
     */
    private record Impact(Vec3 at, double radius, long started, int seed, int kind) {}

    /**
     * A launch wave whose direction is normalized toward the throw target; it is drawn for 13
     * ticks.
     */
    private record Launch(Vec3 at, Vec3 direction, double radius, long started) {}

    /**
     * Cracks at a lift source, kept for 42 ticks.
     */
    private record Fracture(Vec3 at, double radius, long started, int index) {}

    /**
     * A fire-and-forget effect whose expires value is compared against the client tick.
     */
    private record Effect(EffectHandle handle, long expires) {}

    /**
     * Client mirror of one lifted chunk; the phase values are labelled in debug as 0 lifting, 1
     * thrown, 2 impact and anything else canceled, and previous and position are the two ends of
     * the interpolation.
     */
    private static final class Chunk {
        final LiftGroundPackets.Chunk data;
        final List<LiftGroundGeometry.Face> faces;
        final double bottom;
        Vec3 previous;
        Vec3 position;
        Vec3 velocity = Vec3.ZERO;
        Vec3 target;
        long received;
        long serverTick;
        int phase;
        int elapsed;
        int duration;
        EffectHandle trail;

        Chunk(LiftGroundPackets.Chunk value) {
            data = value;
            faces = LiftGroundGeometry.build(value);
            // Bottom face of the lowest voxel relative to position; an empty voxel list gives
            // -0.5.
            bottom = value.voxels().stream().mapToInt(LiftGroundPackets.Voxel::y).min().orElse(0) - 0.5;
            previous = position = value.position();
            target = value.target();
            // Received is stamped with the shared client tick, so interpolation age starts at
            // zero.
            received = tick;
            serverTick = value.serverTick();
            phase = value.phase();
            elapsed = value.elapsedTicks();
            duration = value.durationTicks();
        }

        // Eases toward the latest server position, then extrapolates with the velocity while thrown.
        Vec3 at(double now) {
            // The age is capped at 3 ticks, so a chunk whose updates stop freezes instead of
            // drifting; for example, 1 tick after receipt the blend is halfway, and at 3 ticks a
            // thrown chunk has also moved one velocity step.
            double age = Math.clamp(now - received, 0.0, 3.0);
            return phase == 1
                    ? previous.lerp(position, Math.min(1.0, age / 2.0))
                            .add(velocity.scale(Math.max(0.0, age - 2.0)))
                    : previous.lerp(position, Math.min(1.0, age / 2.0));
        }

        /**
         * Progress clock for tilt, dust and tension: server elapsed ticks plus up to 3 ticks since
         * the last packet.
         */
        double age(double now) {
            return elapsed + Math.clamp(now - received, 0.0, 3.0);
        }
    }

    /**
     * A spinning fragment simulated once per client tick; it stops moving after two bounces and is
     * removed once age exceeds life.
     */
    private static final class Debris {
        final LiftGroundMaterial.Sample material;
        final double radius;
        final double spin;
        final Vec3 axis;
        final int life;
        Vec3 previous;
        Vec3 position;
        Vec3 velocity;
        int age;
        int bounces;

        Debris(LiftGroundMaterial.Sample material, Vec3 position, Vec3 velocity, double radius, int life, Random random) {
            this.material = material;
            this.position = position;
            previous = position;
            this.velocity = velocity;
            this.radius = radius;
            this.life = life;
            // Spin is in radians per tick, within [-0.25, 0.25), and the axis leans upward because
            // its y component is never negative.
            spin = (random.nextDouble() - 0.5) * 0.50;
            axis = new Vec3(random.nextDouble() - 0.5, random.nextDouble(), random.nextDouble() - 0.5).normalize();
        }
    }

    /**
     * Insertion order lets eviction and MAX_CHUNKS trimming remove the oldest chunk first.
     */
    private static final Map<UUID, Chunk> CHUNKS = new LinkedHashMap<>();
    private static final List<Debris> DEBRIS = new ArrayList<>();
    private static final ArrayDeque<Impact> IMPACTS = new ArrayDeque<>();
    private static final ArrayDeque<Launch> LAUNCHES = new ArrayDeque<>();
    private static final ArrayDeque<Fracture> FRACTURES = new ArrayDeque<>();
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static ClientLevel level;
    /**
     * Client tick counter, advanced only while a level exists and the game is not paused; every
     * started, expires and received stamp uses it, and clear resets it to zero.
     */
    private static long tick;
    /**
     * Eased toward the lift progress of the local player's own lifting chunks; it narrows the FOV.
     */
    private static float tension;
    /**
     * Shake strength: raised by shock, decayed each tick, and driving FOV widening and camera roll
     * and pitch.
     */
    private static float pulse;
    /**
     * These counters feed only debug and are not reset by clear.
     */
    private static int photonCreated;
    private static int photonCompleted;
    private static int totalImpacts;
    private static int totalTunnels;

    private LiftGroundClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Receiver registration runs in the setup event's deferred main-thread work queue.
        event.enqueueWork(() -> {
            LiftGroundPackets.clientReceiver(
                    LiftGroundClient::chunk,
                    LiftGroundClient::motion,
                    LiftGroundClient::stop,
                    LiftGroundClient::breaking);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The clear is posted to the client thread with execute, because it mutates unsynchronized
        // static state that the tick and render hooks read.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(LiftGroundClient::clear));
    }

    /**
     * Trail and effect handles are stopped before the lists are dropped, so Photon does not keep
     * playing orphaned effects; level becomes null so the next current() adopts the live level.
     */
    private static void clear() {
        for (Chunk c : CHUNKS.values()) stopTrail(c);
        for (Effect e : EFFECTS) PhotonVFXService.INSTANCE.stop(e.handle());
        CHUNKS.clear();
        EFFECTS.clear();
        DEBRIS.clear();
        IMPACTS.clear();
        LAUNCHES.clear();
        FRACTURES.clear();
        LiftGroundMaterial.clear();
        level = null;
        tick = 0L;
        tension = 0f;
        pulse = 0f;
    }

    /**
     * Detects a world switch by identity and wipes the state, so chunks from the old level never
     * appear in the new one.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    private static boolean dimension(ResourceLocation dimension) {
        current();
        // Running current() first means a packet arriving in a new level triggers the wipe before
        // anything is stored.
        return level != null && level.dimension().location().equals(dimension);
    }

    private static void chunk(LiftGroundPackets.Chunk value) {
        if (!dimension(value.dimension())) return;
        // Chunks more than 256 blocks from the camera are ignored.
        if (Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(value.position()) > 256.0 * 256.0) return;
        Chunk old = CHUNKS.get(value.chunk());
        if (old != null) {
            // A duplicate packet (same server tick and phase, position within 1e-4 blocks) only
            // refreshes the target, so interpolation is not restarted.
            if (value.serverTick() == old.serverTick && value.phase() == old.phase && value.position().distanceToSqr(old.position) < 1e-8) {
                old.target = value.target();
                return;
            }
            // Any other repeat is treated as a motion update that keeps the last known velocity.
            update(old, value.position(), old.velocity, value.target(), value.phase(), value.elapsedTicks(), value.durationTicks(), value.serverTick());
            return;
        }
        // Evicts the oldest chunks, stopping their trails, until there is room for one more.
        while (CHUNKS.size() >= MAX_CHUNKS) {
            Iterator<Chunk> it = CHUNKS.values().iterator();
            stopTrail(it.next());
            it.remove();
        }
        Chunk c = new Chunk(value);
        CHUNKS.put(value.chunk(), c);
        // The burst plays only when the packet arrives within 3 ticks of the phase starting, so a
        // chunk that comes into range late shows no rip-out or impact; a chunk first seen while
        // thrown gets only its trail.
        if (c.phase == 0 && c.elapsed < 3) {
            // The effects start just above the centre of the source block.
            Vec3 source = Vec3.atCenterOf(value.source()).add(0, 0.52, 0);
            FRACTURES.addLast(new Fracture(source, value.radius(), tick, value.index()));
            while (FRACTURES.size() > 24) FRACTURES.removeFirst();
            wave(source, value.radius() * 0.72, value.index(), 0);
            play("lift_ground_rip", source, Math.max(1.0, value.radius() * 0.60), 24);
            // Piece count grows with tier; for example, tier 2 gives 11 + 8 = 19 pieces.
            rubble(c, source, 11 + value.tier() * 4, 0.48, 0.19, 30, false);
            sound(source, SoundEvents.STONE_BREAK, 1.35f, 0.50f);
            sound(source, SoundEvents.GRASS_BREAK, 1.10f, 0.65f);
            shock(source, 0.78f);
        } else if (c.phase == 1) {
            launch(c, false);
        } else if (c.phase == 2 && c.elapsed < 3) {
            impact(c);
        }
    }

    private static void motion(LiftGroundPackets.Motion value) {
        if (!dimension(value.dimension())) return;
        Chunk c = CHUNKS.get(value.chunk());
        if (c == null) return;
        update(c, value.position(), value.velocity(), value.target(), value.phase(),
                value.elapsedTicks(), value.durationTicks(), value.serverTick());
    }

    /**
     * Stamps older than the current one are dropped, while an equal stamp is applied again.
     */
    private static void update(Chunk c, Vec3 position, Vec3 velocity, Vec3 target, int phase, int elapsed, int duration, long stamp) {
        if (stamp < c.serverTick) return;
        int before = c.phase;
        // The new interpolation starts from where the chunk is drawn now, not from the old server
        // position, which avoids a visible jump.
        c.previous = c.at(tick);
        c.position = position;
        c.velocity = velocity;
        c.target = target;
        c.phase = phase;
        c.elapsed = elapsed;
        c.duration = duration;
        c.serverTick = stamp;
        c.received = tick;
        // One-off effects fire only on a phase change, so repeated packets in the same phase do
        // not replay them.
        if (phase != before) {
            if (phase == 1) {
                launch(c, true);
            } else if (phase == 2) {
                // Snapping previous makes at() return the landing position at once.
                c.previous = position;
                stopTrail(c);
                impact(c);
            } else if (phase == 3) {
                stopTrail(c);
                rubble(c, position, 16, 0.35, 0.28, 32, true);
                play("lift_ground_rip", position, Math.max(0.50, c.data.radius() * 0.35), 20);
            }
        }
    }

    /**
     * Removes every chunk of the cast and stops its trail; debris, rings and effects already
     * spawned play out.
     */
    private static void stop(LiftGroundPackets.Stop value) {
        if (!dimension(value.dimension())) return;
        CHUNKS.values().removeIf(c -> {
            if (!c.data.cast().equals(value.cast())) return false;
            stopTrail(c);
            return true;
        });
    }

    private static void breaking(LiftGroundPackets.Break value) {
        // Breaks more than 160 blocks from the camera are ignored.
        if (!dimension(value.dimension()) || Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(value.position()) > 160 * 160) return;
        totalTunnels++;
        // Seeding with the packet seed makes the scatter depend only on that seed; at most 12
        // pieces share one material sample.
        Random random = new Random(value.seed());
        LiftGroundMaterial.Sample material = LiftGroundMaterial.sample(value.blockState(), Direction.NORTH, BlockPos.containing(value.position())).getFirst();
        for (int i = 0; i < Math.min(12, value.count()); i++) {
            Vec3 at = value.position().add((random.nextDouble() - 0.5) * 1.50, (random.nextDouble() - 0.5) * 1.20, (random.nextDouble() - 0.5) * 1.50);
            Vec3 velocity = new Vec3((random.nextDouble() - 0.5) * 0.70, 0.20 + random.nextDouble() * 0.45, (random.nextDouble() - 0.5) * 0.70);
            if (DEBRIS.size() >= MAX_DEBRIS) DEBRIS.removeFirst();
            DEBRIS.add(new Debris(material, at, velocity, 0.09 + random.nextDouble() * 0.15, 22, random));
        }
        play("lift_ground_rip", value.position(), 0.48, 15);
        shock(value.position(), 0.14f);
        // Sounds play only on ticks divisible by 3, which thins out rapid break sounds.
        if (tick % 3L == 0L) sound(value.position(), SoundEvents.STONE_BREAK, 0.62f, 0.65f);
    }

    /**
     * Always replaces the trail. The sound flag is true only when update sees the phase change to
     * 1, and that case also adds the launch wave, shake and rubble.
     */
    private static void launch(Chunk c, boolean sound) {
        stopTrail(c);
        // The trail lasts at least 20 ticks and otherwise outlives the throw duration by 12 ticks.
        c.trail = playHandle("lift_ground_trail", c.position.add(0, c.bottom * 0.30, 0), Math.max(0.70, c.data.radius() * 0.42), Math.max(20, c.duration + 12));
        if (sound) {
            Vec3 center = c.position.add(0, c.bottom * 0.50, 0);
            Vec3 direction = c.target.subtract(center).normalize();
            LAUNCHES.addLast(new Launch(center, direction, c.data.radius(), tick));
            while (LAUNCHES.size() > 24) LAUNCHES.removeFirst();
            sound(c.position, SoundEvents.IRON_GOLEM_ATTACK, 1.40f, 0.54f);
            sound(c.position, SoundEvents.STONE_BREAK, 1.10f, 0.45f);
            shock(c.position, 0.78f);
            rubble(c, c.position, 8 + c.data.tier() * 3, 0.30, 0.15, 24, false);
        }
    }

    /**
     * The ring is placed on the ground under the target, and its seed mixes the index with the
     * chunk id hash so that neighbouring chunks differ.
     */
    private static void impact(Chunk c) {
        totalImpacts++;
        Vec3 at = ground(c.target);
        wave(at, c.data.radius(), c.data.index() + c.data.chunk().hashCode(), 1);
        play("lift_ground_impact", c.target.add(0, 0.20, 0), Math.max(1.0, c.data.radius() * 0.70), 26);
        rubble(c, c.position, 20 + c.data.tier() * 6, 0.95 + c.data.tier() * 0.12, 0.21, 38, true);
        shock(at, 1.45f);
        sound(at, SoundEvents.STONE_BREAK, 1.80f, 0.43f);
        sound(at, SoundEvents.IRON_GOLEM_DAMAGE, 1.15f, 0.60f);
    }

    private static void wave(Vec3 at, double radius, int seed, int kind) {
        IMPACTS.addLast(new Impact(at, radius, tick, seed, kind));
        while (IMPACTS.size() > 32) IMPACTS.removeFirst();
    }

    /**
     * Casts from 2 blocks above to 12 below against collision shapes, ignoring fluids, and lifts
     * the hit point 0.025 so the ring sits just above the surface; on a miss the input point is
     * returned.
     */
    private static Vec3 ground(Vec3 at) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (level == null || player == null) return at;
        BlockHitResult hit = level.clip(new ClipContext(at.add(0, 2, 0), at.add(0, -12, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0, 0.025, 0) : at;
    }

    private static void rubble(Chunk c, Vec3 center, int count, double speed, double radius, int life, boolean fullVolume) {
        // The seed mixes the chunk id with the tick, so two calls for one chunk on the same tick
        // repeat the same pattern.
        Random random = new Random(c.data.chunk().getLeastSignificantBits() ^ tick);
        List<LiftGroundPackets.Voxel> voxels = c.data.voxels();
        for (int i = 0; i < count; i++) {
            LiftGroundPackets.Voxel cell = voxels.get(random.nextInt(voxels.size()));
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Full-volume rubble starts at voxel offsets scaled by 0.55; otherwise pieces start on
            // a ring of the chunk radius.
            Vec3 offset = fullVolume ? new Vec3(cell.x(), cell.y(), cell.z()).scale(0.55) : new Vec3(Math.cos(angle) * c.data.radius(), 0.0, Math.sin(angle) * c.data.radius());
            Vec3 at = center.add(offset);
            // Horizontal speed follows the same angle outward (0.45 to 1.1 times speed), and
            // vertical speed is 0.65 to 1.5 times speed.
            Vec3 velocity = new Vec3(Math.cos(angle) * speed * (0.45 + random.nextDouble() * 0.65), speed * (0.65 + random.nextDouble() * 0.85), Math.sin(angle) * speed * (0.45 + random.nextDouble() * 0.65));
            LiftGroundMaterial.Sample material = LiftGroundMaterial.sample(cell.blockState(), Direction.NORTH, c.data.source().offset(cell.x(), cell.y(), cell.z())).getFirst();
            if (DEBRIS.size() >= MAX_DEBRIS) DEBRIS.removeFirst();
            // Each piece's life gets 0 to 12 extra ticks.
            DEBRIS.add(new Debris(material, at, velocity, radius * (0.45 + random.nextDouble() * 0.55), life + random.nextInt(13), random));
        }
    }

    /**
     * The asset is namespaced under arcana with a uniform scale, and the lifetime is clamped to 1
     * through 1200 ticks.
     */
    private static EffectHandle playHandle(String asset, Vec3 at, double scale, int lifetime) {
        photonCreated++;
        return PhotonVFXService.INSTANCE.play("arcana:" + asset,
                new EffectTransform(at, new Quaternionf(), new Vector3f((float) scale)),
                EffectOptions.lasting(Math.clamp(lifetime, 1, 1200)));
    }

    /**
     * Tracked until tick plus lifetime; past 72 tracked effects, the oldest is stopped early.
     */
    private static void play(String asset, Vec3 at, double scale, int lifetime) {
        EFFECTS.add(new Effect(playHandle(asset, at, scale, lifetime), tick + lifetime));
        while (EFFECTS.size() > 72) {
            PhotonVFXService.INSTANCE.stop(EFFECTS.removeFirst().handle());
            photonCompleted++;
        }
    }

    /**
     * Safe to call twice; completion is counted only when a trail existed.
     */
    private static void stopTrail(Chunk c) {
        if (c.trail != null) {
            PhotonVFXService.INSTANCE.stop(c.trail);
            c.trail = null;
            photonCompleted++;
        }
    }

    private static void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Plays only on this client in the PLAYERS category, with no distance delay.
        if (level != null) level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    private static void shock(Vec3 at, float strength) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Falloff is linear in squared distance and reaches zero at 48 blocks; for example, at 24
        // blocks the factor is 1 - 576/2304 = 0.75. Max keeps a stronger pending shake.
        if (player != null) pulse = Math.max(pulse, strength * (float) Math.clamp(1.0 - player.distanceToSqr(at) / 2304.0, 0.0, 1.0));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (Guard.off(FEATURE)) {
            // When the feature is off, state is cleared only if something remains, and the level
            // is recorded so turning it back on does not trigger a wipe.
            if (!CHUNKS.isEmpty() || !DEBRIS.isEmpty() || !EFFECTS.isEmpty() || !IMPACTS.isEmpty() || !FRACTURES.isEmpty() || !LAUNCHES.isEmpty() || pulse != 0.0f || tension != 0.0f) clear();
            level = Minecraft.getInstance().level;
            return;
        }
        Guard.run(FEATURE, LiftGroundClient::advance);
    }

    /**
     * Order per tick: expire and animate chunks, ease tension, decay pulse, expire rings and
     * effects, then step debris.
     */
    private static void advance() {
        current();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.isPaused()) return;
        tick++;
        float target = 0.0f;
        Iterator<Chunk> it = CHUNKS.values().iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // Chunks with no packet for 100 ticks are dropped.
            if (tick - c.received > 100L) {
                stopTrail(c);
                it.remove();
                continue;
            }
            if (c.phase == 0) {
                // Only the local player's own lifting chunks count, and the furthest-along chunk
                // sets the target.
                if (mc.player != null && c.data.owner().equals(mc.player.getUUID())) {
                    target = Math.max(target, (float) Math.clamp(c.age(tick) / c.duration, 0.0, 1.0));
                }
                // The index offset staggers dust so each lifting chunk sheds two pieces every 9
                // ticks, out of step with the others.
                if ((tick + c.data.index() * 3) % 9L == 0L) {
                    rubble(c, c.at(tick).add(0, c.bottom + 0.40, 0), 2, 0.035, 0.065, 22, false);
                }
            }
            if (c.phase == 1 && c.trail != null) {
                Vec3 at = c.at(tick);
                // The trail follows the interpolated chunk position at the same scale it was
                // created with.
                PhotonVFXService.INSTANCE.updateTransform(c.trail, new EffectTransform(at.add(0, c.bottom * 0.30, 0), new Quaternionf(), new Vector3f((float) Math.max(0.70, c.data.radius() * 0.42))));
                // Comparing with index mod 3 spreads trail rubble across chunks on different
                // ticks.
                if (tick % 3L == c.data.index() % 3) rubble(c, at, 2, 0.025, 0.090, 18, false);
            }
        }
        // Tension moves 20% of the gap each tick; from 0 toward 1 it reads 0.2, then 0.36, then
        // 0.488.
        tension += (target - tension) * 0.20f;
        // Pulse decays geometrically; a 1.45 shock falls to about 0.12 after 10 ticks.
        pulse *= 0.78f;
        IMPACTS.removeIf(i -> tick - i.started() > 28L);
        LAUNCHES.removeIf(i -> tick - i.started() > 13L);
        FRACTURES.removeIf(f -> tick - f.started() > 42L);
        EFFECTS.removeIf(e -> {
            if (tick < e.expires()) return false;
            PhotonVFXService.INSTANCE.stop(e.handle());
            photonCompleted++;
            return true;
        });
        for (Iterator<Debris> di = DEBRIS.iterator(); di.hasNext(); ) {
            Debris d = di.next();
            if (++d.age > d.life) {
                di.remove();
                continue;
            }
            // Previous is saved before the move so rendering can interpolate; settled pieces keep
            // aging and still expire.
            d.previous = d.position;
            if (d.bounces >= 2) continue;
            Vec3 next = d.position.add(d.velocity);
            BlockPos pos = BlockPos.containing(next.add(0, -d.radius, 0));
            // Only falling pieces older than 3 ticks collide, so rubble spawned inside terrain can
            // leave it; unloaded chunks count as empty.
            if (d.age > 3 && d.velocity.y < 0.0 && level.hasChunkAt(pos) && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                // The piece is set on top of the block it hit, keeps 60% of its horizontal speed
                // and rebounds at 27% of its vertical speed.
                d.position = new Vec3(next.x, pos.getY() + 1 + d.radius, next.z);
                d.velocity = new Vec3(d.velocity.x * 0.60, -d.velocity.y * 0.27, d.velocity.z * 0.60);
                d.bounces++;
            } else {
                d.position = next;
                // Otherwise gravity of 0.06 applies, followed by 4% drag.
                d.velocity = d.velocity.add(0, -0.060, 0).scale(0.96);
            }
        }
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        // Applies only to the local player and is scaled by the player's screen-effect and
        // FOV-effect settings.
        if (Guard.off(FEATURE) || event.getPlayer() != Minecraft.getInstance().player) return;
        Options options = Minecraft.getInstance().options;
        double amount = options.screenEffectScale().get() * options.fovEffectScale().get();
        // Tension narrows the view and pulse widens it; with both settings at 1, tension 1 and
        // pulse 0 give a factor of 0.965.
        event.setNewFovModifier(event.getNewFovModifier() * (float) (1.0 + amount * (-tension * 0.035 + pulse * 0.045)));
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (Guard.off(FEATURE)) return;
        // The shake amplitude follows the screen-effect setting, and the partial tick keeps the
        // wobble smooth between ticks.
        float value = (float) (pulse * Minecraft.getInstance().options.screenEffectScale().get());
        double clock = tick + event.getPartialTick();
        event.setRoll(event.getRoll() + (float) Math.sin(clock * 2.7) * value * 0.55f);
        event.setPitch(event.getPitch() + (float) Math.cos(clock * 2.1) * value * 0.40f);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Chunks, debris and overlays are drawn once per frame, after particles.
            GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
        }
    }

    /**
     * Positions are made camera-relative; at most the 15 nearest chunks within VIEW are drawn, and
     * the BLOCKS batch is flushed before the DUST overlays.
     */
    private static void draw(RenderLevelStageEvent event) {
        current();
        if (level == null || (CHUNKS.isEmpty() && DEBRIS.isEmpty() && IMPACTS.isEmpty() && LAUNCHES.isEmpty() && FRACTURES.isEmpty())) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Matrix4f base = event.getPoseStack().last().pose();
        double now = tick + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        List<Chunk> chunks = CHUNKS.values().stream()
                .filter(c -> c.position.distanceToSqr(camera) < VIEW * VIEW)
                .sorted(Comparator.comparingDouble(c -> c.position.distanceToSqr(camera)))
                .limit(15).toList();

        VertexConsumer v = buffers.getBuffer(LiftGroundGeometry.BLOCKS);
        for (Chunk c : chunks) {
            // Landed and canceled chunks are not drawn as solid geometry.
            if (c.phase >= 2) continue;
            Vec3 at = c.at(now);
            Vec3 relative = at.subtract(camera);
            double age = c.age(now);
            // Thrown chunks tip up to 0.18 rad at 0.006 per tick, reaching the cap at 30 ticks;
            // lifting chunks wobble by up to 0.025 rad, faded in over 14 ticks.
            double tilt = c.phase == 1
                    ? Math.min(0.18, age * 0.006)
                    : Math.sin(age * 0.065 + c.data.index()) * 0.025 * Math.min(1.0, age / 14.0);
            Matrix4f m = new Matrix4f(base)
                    .translate((float) relative.x, (float) relative.y, (float) relative.z)
                    .rotate(new Quaternionf().rotationXYZ((float) tilt, 0f, (float) (tilt * 0.70)));
            LiftGroundGeometry.draw(v, m, c.faces, light(at));
        }
        for (Debris d : DEBRIS) {
            if (d.position.distanceToSqr(camera) > 128 * 128) continue;
            double age = d.age + now - tick;
            // Pieces shrink over their last 8 ticks; for example, life 30 at age 26 draws at half
            // size.
            double scale = Math.min(1.0, (d.life - age) / 8.0);
            if (scale <= 0.0) continue;
            // Interpolates between the last two simulated positions using the partial tick.
            Vec3 at = d.previous.lerp(d.position, now - tick);
            Vec3 relative = at.subtract(camera);
            Matrix4f m = new Matrix4f(base)
                    .translate((float) relative.x, (float) relative.y, (float) relative.z)
                    .rotate(new Quaternionf().rotationAxis((float) (Math.min(age, d.bounces >= 2 ? d.age : age) * d.spin), (float) d.axis.x, (float) d.axis.y, (float) d.axis.z));
            LiftGroundGeometry.debris(v, m, Vec3.ZERO, d.radius * scale, d.material, light(at));
        }
        buffers.endBatch(LiftGroundGeometry.BLOCKS);

        v = buffers.getBuffer(LiftGroundGeometry.DUST);
        for (Chunk c : chunks) {
            if (c.phase == 0) {
                Vec3 at = c.at(now).add(0, c.bottom - 0.055, 0).subtract(camera);
                // Support dust alpha runs from 0.25 to 0.5 and peaks halfway through the lift.
                double alpha = 0.25 + 0.25 * Math.sin(Math.PI * Math.clamp(c.age(now) / c.duration, 0.0, 1.0));
                LiftGroundGeometry.support(v, base, at, c.data.radius(), c.age(now), (float) alpha);
            }
        }
        for (Chunk c : chunks) {
            // The slipstream appears only above about 0.55 blocks per tick, since the test is on
            // squared speed.
            if (c.phase == 1 && c.velocity.lengthSqr() > 0.30) {
                LiftGroundGeometry.slipstream(v, base, c.at(now).add(0, c.bottom * 0.50, 0).subtract(camera), c.velocity, c.data.radius(), c.age(now));
            }
        }
        for (Launch launch : LAUNCHES) {
            if (launch.at().distanceToSqr(camera) < 160 * 160) {
                LiftGroundGeometry.launch(v, base, launch.at().subtract(camera), launch.direction(), launch.radius(), now - launch.started());
            }
        }
        for (Fracture f : FRACTURES) {
            if (f.at().distanceToSqr(camera) < 128 * 128) {
                LiftGroundGeometry.fracture(v, base, f.at().subtract(camera), f.radius(), now - f.started(), f.index());
            }
        }
        for (Impact i : IMPACTS) {
            if (i.at().distanceToSqr(camera) < 160 * 160) {
                LiftGroundGeometry.impact(v, base, i.at().subtract(camera), i.radius(), now - i.started(), i.seed(), i.kind());
            }
        }
        buffers.endBatch(LiftGroundGeometry.DUST);
    }

    /**
     * Returns the packed light at the point, or the fully lit packed value when its chunk is not
     * loaded.
     */
    private static int light(Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0x00f000f0;
    }

    /**
     * Builds a snapshot for diagnostics; an effect counts as playing only if Photon reports a
     * status with playing set.
     */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        int playing = 0;
        for (Effect e : EFFECTS) playing += PhotonVFXService.INSTANCE.status(e.handle()).map(s -> s.playing()).orElse(false) ? 1 : 0;
        for (Chunk c : CHUNKS.values()) {
            if (c.trail != null) playing += PhotonVFXService.INSTANCE.status(c.trail).map(s -> s.playing()).orElse(false) ? 1 : 0;
        }
        result.put("chunks", CHUNKS.values().stream().map(c -> Map.of(
                "id", c.data.chunk().toString(),
                "cast", c.data.cast().toString(),
                "phase", c.phase,
                "stage", switch (c.phase) {
                    case 0 -> "lifting";
                    case 1 -> "thrown";
                    case 2 -> "impact";
                    default -> "canceled";
                },
                "voxels", c.data.voxels().size(),
                "faces", c.faces.size(),
                "elapsed", c.age(tick),
                "duration", c.duration,
                "position", List.of(c.position.x, c.position.y, c.position.z))).toList());
        result.put("visualVersion", 2);
        result.put("debris", DEBRIS.size());
        result.put("impactMeshes", IMPACTS.size());
        result.put("launchWaves", LAUNCHES.size());
        result.put("totalImpacts", totalImpacts);
        result.put("totalTunnels", totalTunnels);
        result.put("photonPlaying", playing);
        result.put("photonCreated", photonCreated);
        result.put("photonCompleted", photonCompleted);
        result.put("tension", tension);
        return result;
    }
}
