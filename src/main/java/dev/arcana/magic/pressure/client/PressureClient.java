/*
 * Draws the pressure spells' world effects and applies their client-side effects on the local
 * player. Wave updates arrive through receive() and are kept per wave id as Effect entries timed
 * against a local tick clock. tick() advances that clock and evicts expired entries, and render()
 * turns the nearest live entries into camera-relative Draw records. Each Draw is then emitted once
 * per material pass by a per-kind painter. Anvil projectiles reported through observe() get a
 * trail in the same passes. The same cache drives movement locking, the FOV pulse, the camera
 * shake and the HUD vignette, and current() wipes all state whenever the client level changes.
 */
package dev.arcana.magic.pressure.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.antimagic.client.AntiRecolour;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.pressure.AnvilSpellProjectile;
import dev.arcana.magic.pressure.GravityPressure;
import dev.arcana.magic.pressure.PressureContent;
import dev.arcana.magic.pressure.PressureVisuals;
import dev.arcana.magic.pressure.PressureVisuals.Wave;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Pressure visuals plus client-side effects on the local player: movement lock,
 * fear vignette, FOV pulse and screen shake.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PressureClient {
    /**
     * Shared up axis, used as the normal for rings and discs that lie flat on the ground.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Used as pass 5 in draw(), the pass where dirt and shatter paint their dust puffs.
     */
    private static final RenderType SOOT = FireGeometry.material("arcana_pressure_soot", "light_orb", false);
    /**
     * Pass 6 in draw(): the wider, darker layer of the telekinesis and thrown-body visuals.
     */
    private static final RenderType TELE_BODY = FireGeometry.material("arcana_telekinesis_body", "wind_trail", false);
    /**
     * Pass 7 in draw(): the thin bright layer drawn over TELE_BODY; draw() also treats it as a
     * light pass when recolouring.
     */
    private static final RenderType TELE_GLOW = FireGeometry.material("arcana_telekinesis_glow", "wind_trail", true);
    /**
     * Wave cache keyed by wave id. Insertion order makes the first key the oldest id, which
     * receive() evicts at 512 entries; re-putting an existing id keeps its original position.
     */
    private static final Map<UUID, Effect> waves = new LinkedHashMap<>();
    /**
     * Anvil projectiles seen by observe(), capped at 64 the same way and dropped by tick() once
     * they stop being reported.
     */
    private static final Map<UUID, Metal> anvils = new LinkedHashMap<>();
    /**
     * Level that the cached state belongs to; current() compares it with the live level to detect
     * a world or dimension change.
     */
    private static ClientLevel level;
    /**
     * Local tick counter that every Effect timing is measured against. It only advances in tick()
     * while a level exists and the game is unpaused, and clear() resets it to 0.
     */
    private static long clock;
    /**
     * Debug counters: rendered is the number of Draws in the last frame, fragments the number of
     * debris chunks emitted. draw() resets both at the start of every frame.
     */
    private static int rendered;
    private static int fragments;

    private PressureClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Deferred to the main thread; it hands receive() to PressureVisuals as the wave handler
        // and held() to GravityPressure as a predicate.
        e.enqueueWork(() -> {
            PressureVisuals.client(PressureClient::receive);
            GravityPressure.client(PressureClient::held);
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(PressureContent.ANVIL, AnvilSpellRenderer::new);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Cached waves belong to the old connection, so everything is dropped on logout.
        clear();
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone e) {
        // A cloned local player (respawn or dimension change) starts with an empty cache as well.
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // After a resource reload, execute() queues the reset onto the client thread instead of
        // running it on the reload thread.
        e.registerReloadListener((ResourceManagerReloadListener) r -> Minecraft.getInstance()
                .execute(PressureClient::clear));
    }

    /**
     * Resets every piece of shared state. Because clock returns to 0, old born/stop stamps would
     * be meaningless, which is why the maps have to be emptied along with it.
     */
    private static void clear() {
        waves.clear();
        anvils.clear();
        level = null;
        clock = 0;
        fragments = 0;
        rendered = 0;
    }

    /**
     * Called at the start of receive(), observe(), tick() and draw(). If the client switches
     * level, or loses it, the old state is cleared before anything reads it, so effects from
     * another world never mix with the new one.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    /**
     * Turns one server wave message into a cached Effect, or into a stop mark on an existing one.
     */
    private static void receive(PressureVisuals.Wave value) {
        current();
        // Waves are ignored when no level is loaded or when the wave belongs to a different
        // dimension from the one being shown.
        if (level == null || !value.dimension().equals(level.dimension().location())) {
            return;
        }
        // Phase 2 carries no geometry. It only stamps the stop tick, and draw() and tick() then
        // fade the effect out and remove it 8 ticks later. A stop for an unknown id is dropped.
        if (value.phase() == 2) {
            Effect e = waves.get(value.id());
            if (e != null) {
                e.stop = clock;
            }
            return;
        }
        // The local starting age adds network delay, clamped to 0..10 ticks. Example: server age 5
        // sent at tick 1000 and received at game time 1003 gives 8. A negative difference counts
        // as 0, and delays over 10 count as 10.
        double age = value.age() + Math.clamp(level.getGameTime() - value.serverTick(), 0, 10);
        // A wave that is already past its duration on arrival is never cached.
        if (age > value.duration()) {
            return;
        }
        // At the 512-entry cap the oldest-inserted id is evicted, but only when this id is new; an
        // update to a cached id just replaces its value.
        if (waves.size() >= 512 && !waves.containsKey(value.id())) {
            waves.remove(waves.keySet().iterator().next());
        }
        Effect prior = waves.get(value.id());
        // pinnedAt is only set for kind 6 waves flagged fear. A repeat update keeps the first pin
        // tick, so the telekinesis burst and tether fade in telekinesis() are not restarted. Every
        // other wave gets -1.
        long pin = value.kind() == 6 && value.fear()
                ? prior != null && prior.pinnedAt >= 0 ? prior.pinnedAt : clock
                : -1;
        waves.put(value.id(), new Effect(value, age, pin));
    }

    /**
     * Records an anvil's interpolated position, its velocity and the clock tick it was seen.
     * Because tick() drops entries older than 2 ticks, the anvil has to be reported continually to
     * keep its trail.
     */
    static void observe(AnvilSpellProjectile e, float partial) {
        current();
        // Same eviction rule as waves: the oldest entry goes only when a new id arrives at the 64
        // cap.
        if (anvils.size() >= 64 && !anvils.containsKey(e.getUUID())) {
            anvils.remove(anvils.keySet().iterator().next());
        }
        anvils.put(e.getUUID(), new Metal(e.getPosition(partial), e.getDeltaMovement(), clock, e.getUUID()));
    }

    /** Client copy of one wave with its local timing. */
    private static final class Effect {
        /**
         * Cached wave data. The current local age is age + clock - born; in draw() the fractional
         * tick is added as well.
         */
        final Wave value;
        final double age;
        final long born;
        final long pinnedAt;
        /**
         * Clock tick at which a phase 2 message arrived, or -1 while the wave is running.
         */
        long stop = -1;

        Effect(Wave v, double age, long pin) {
            this.value = v;
            this.age = age;
            this.born = clock;
            this.pinnedAt = pin;
        }
    }

    /**
     * Anvil snapshot in world coordinates; seen is the clock tick of the last observe() call.
     */
    private record Metal(Vec3 at, Vec3 velocity, long seen, UUID id) {
    }

    /**
     * One visible wave for the current frame. at and end are relative to the camera, distance is
     * world distance to the camera and alpha already includes fade-in and fade-out.
     */
    private record Draw(Effect effect, Vec3 at, Vec3 end, double age, float alpha, double distance) {
    }

    /**
     * True until the wave is stopped or its local age reaches the duration. Entries stay cached
     * for 8 ticks longer so they can fade, but they stop counting as live here.
     */
    private static boolean alive(Effect e) {
        return e.stop < 0 && e.age + clock - e.born < e.value.duration();
    }

    /**
     * Kind 4 is the gravity hold on a body; any live one targeting the entity counts.
     */
    private static boolean held(Entity entity) {
        return entity != null && waves.values().stream().anyMatch(e -> e.value.kind() == 4
                && e.value.target().equals(entity.getUUID()) && alive(e));
    }

    /**
     * Fear only applies to a live kind 4 hold whose target is the local player and whose fear flag
     * is set; this drives the FOV pulse and the vignette.
     */
    private static boolean fear() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && waves.values().stream().anyMatch(e -> e.value.kind() == 4
                && e.value.fear() && e.value.target().equals(p.getUUID()) && alive(e));
    }

    /**
     * Kind 6 (telekinesis) grips lock input in input() just like holds, but they do not clamp
     * velocity.
     */
    private static boolean gripped(Entity entity) {
        return entity != null && waves.values().stream().anyMatch(e -> e.value.kind() == 6
                && e.value.target().equals(entity.getUUID()) && alive(e));
    }

    /** Held or gripped entities get no movement input; a hold also stops horizontal and upward motion. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent e) {
        // Guard.run wraps each handler under one label, so a failure is routed through Guard
        // instead of escaping the event directly.
        Guard.run("Pressure spells (effects)", () -> {
            boolean hold = held(e.getEntity());
            boolean grip = gripped(e.getEntity());
            if (hold || grip) {
                Input input = e.getInput();
                input.forwardImpulse = 0.0F;
                input.leftImpulse = 0.0F;
                input.shiftKeyDown = false;
                input.jumping = false;
                input.right = false;
                input.left = false;
                input.down = false;
                input.up = false;
                if (hold) {
                    // Horizontal velocity is zeroed and the vertical part is clamped to at most 0:
                    // an upward y of 0.3 becomes 0, while a falling y of -0.2 is kept, so a held
                    // body can still drop but cannot rise or drift.
                    e.getEntity().setDeltaMovement(0.0, Math.min(0.0, e.getEntity().getDeltaMovement().y), 0.0);
                }
            }
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Guard.run("Pressure spells (effects)", () -> {
            current();
            // The clock freezes while paused, so effects do not age or expire behind the pause
            // screen.
            if (level == null || Minecraft.getInstance().isPaused()) {
                return;
            }
            clock++;
            // Removal lags the fades in draw() by the same 8 ticks. Duration-based fading reaches
            // zero at duration + 8, and stop-based fading reaches zero 8 ticks after the stop, so
            // entries disappear only once they are invisible.
            waves.values().removeIf(v -> v.age + clock - v.born > v.value.duration() + 8
                    || v.stop >= 0 && clock - v.stop > 8);
            // An anvil is dropped when observe() has not refreshed it for more than 2 ticks.
            anvils.values().removeIf(v -> clock - v.seen > 2);
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Drawn only at the after-particles stage, so every buffer below is filled and flushed
        // once per frame.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw("Pressure spells (effects)", e.getPoseStack(), () -> draw(e));
        }
    }

    /**
     * Linear scan of the level's renderable entities by UUID. Returns null when no level is loaded
     * or the entity is not loaded on the client, and callers fall back to the wave's own
     * positions.
     */
    private static Entity entity(UUID id) {
        if (level != null) {
            for (Entity e : level.entitiesForRendering()) {
                if (e.getUUID().equals(id)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Finds the ground under a world position. It probes downward from 0.2 above, one block per
     * step, for up to 10 blocks. Example: at y=64.0 it tests blocks 64, 63, and so on; a full
     * block at 63 has shape max 1, giving y=64.035. It stops at an unloaded chunk, and without a
     * hit it returns the point raised by 0.02. The callers only run it after checking that level
     * is non-null.
     */
    private static Vec3 floor(Vec3 at) {
        for (int y = 0; y < 10; y++) {
            BlockPos p = BlockPos.containing(at.add(0.0, 0.2 - y, 0.0));
            if (!level.hasChunkAt(p)) {
                break;
            }
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                return new Vec3(at.x, p.getY() + shape.max(Direction.Axis.Y) + 0.035, at.z);
            }
        }
        return at.add(0, 0.02, 0);
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        // The counters are reset before the level check, so debug() reports zeros when nothing can
        // be drawn.
        fragments = 0;
        rendered = 0;
        if (level == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional clock used for animation, so motion stays smooth between ticks.
        double now = clock + partial;
        List<Draw> visible = new ArrayList<>();
        // Sorting nearest-first means the 24-entry cap below keeps the waves closest to the
        // camera.
        for (Effect e : waves.values().stream()
                .sorted(Comparator.comparingDouble(e -> e.value.center().distanceToSqr(camera)))
                .toList()) {
            Wave w = e.value;
            double age = e.age + now - e.born;
            double distance = w.center().distanceTo(camera);
            // A wave with negative age (not started yet) or one more than 128 blocks away is
            // skipped.
            if (age < 0 || distance > 128) {
                continue;
            }
            Vec3 at = w.center();
            Vec3 end = w.end();
            // Body-bound kinds follow their target when it is loaded: at becomes its interpolated
            // feet position and end the top of its bounding box. Otherwise the positions from the
            // wave are kept.
            if (w.kind() == 4
                    || w.kind() == 6
                    || w.kind() == 7) {
                Entity target = entity(w.target());
                if (target != null) {
                    at = target.getPosition((float) partial);
                    end = at.add(0.0, target.getBbHeight(), 0.0);
                }
            }
            // Ground-level kinds are snapped to the floor. Kind 4 keeps end at the body top so
            // gravity() can size its column; the others collapse end onto at.
            if (w.kind() != 2 && w.kind() != 5
                    && w.kind() != 6
                    && w.kind() != 7) {
                at = floor(at);
                if (w.kind() != 4) {
                    end = at;
                }
            }
            // Kind 2, any charging wave and kind 6 start from the owner's casting hand. The hand
            // is estimated at 1.15 above the feet plus 0.5 along the look vector.
            if (w.kind() == 2 || w.phase() == 0
                    || w.kind() == 6) {
                Player owner = level.getPlayerByUUID(w.owner());
                if (owner != null) {
                    Vec3 hand = owner.getPosition((float) partial).add(0, 1.15, 0)
                            .add(owner.getLookAngle().scale(0.5));
                    Optional<BoneTransform> bone = BoneTransformService.INSTANCE.latest(owner, "spell_origin");
                    // The animated spell_origin bone replaces the estimate only when it lies
                    // within 3 blocks of it (squared distance at most 9), and never for kind 6.
                    // Example: a bone 4 blocks off gives 16 > 9, so the estimate is used.
                    end = w.kind() != 6 && !bone.isEmpty()
                            && bone.get().position().distanceToSqr(hand) <= 9
                            ? bone.get().position()
                            : hand;
                }
            }
            // Fade-out starts 4 ticks before the duration ends and hits zero 8 ticks after it.
            // Example: duration 40, age 40 gives (48 - 40)/12 ≈ 0.67, which becomes about 0.57
            // after the 1.4 power; age 48 gives 0.
            double fade = Math.pow(Math.clamp((w.duration() + 8 - age) / 12.0, 0, 1), 1.4);
            if (e.stop >= 0) {
                // A stopped wave also fades to zero over the 8 ticks after its stop tick, on top
                // of the duration fade.
                fade *= Math.pow(Math.clamp(1.0 - (now - e.stop) / 8.0, 0, 1), 1.4);
            }
            // Fade-in over the first 4 ticks via smoothstep: at age 2, smooth(0.5) = 0.5.
            float alpha = (float) (smooth(age / 4.0) * fade);
            if (alpha < 0.002) {
                continue;
            }
            // This is where positions become camera-relative; every painter below works in that
            // space, so the pose matrix does not need the camera translation.
            visible.add(new Draw(e, at.subtract(camera), end.subtract(camera), age, alpha, distance));
            if (visible.size() >= 24) {
                break;
            }
        }
        Matrix4f pose = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The position in this list is the pass number the painters branch on: 0 MESH, 1 SHEET, 2
        // PLASMA, 3 SHEET_ADD, 4 GLOW, 5 SOOT, 6 TELE_BODY, 7 TELE_GLOW. Reordering it would send
        // geometry to the wrong render type.
        List<RenderType> materials = List.of(FireGeometry.Materials.MESH,
                FireGeometry.Materials.SHEET,
                FireGeometry.Materials.PLASMA,
                FireGeometry.Materials.SHEET_ADD,
                FireGeometry.Materials.GLOW,
                SOOT,
                TELE_BODY,
                TELE_GLOW);
        // Draws owned by players in anti-magic form are recoloured.
        HashSet<Draw> anti = new HashSet<>();
        for (Draw d : visible) {
            if (AntiMagicFormClient.anti(level.getPlayerByUUID(d.effect.value.owner()))) {
                anti.add(d);
            }
        }
        // Each material gets its own buffer and is flushed with endBatch before the next one
        // starts, so later passes layer over earlier ones in list order.
        for (int pass = 0; pass < materials.size(); pass++) {
            RenderType material = materials.get(pass);
            VertexConsumer buffer = buffers.getBuffer(material);
            // Passes 2, 3, 4 and 7 are flagged as light passes for AntiRecolour.
            boolean light = pass == 2 || pass == 3 || pass == 4 || pass == 7;
            for (Draw d : visible) {
                VertexConsumer v = anti.contains(d) ? AntiRecolour.of(buffer, light) : buffer;
                // Any phase 0 wave draws the charging seal whatever its kind. After that, kinds
                // pick their painter, and kind 0 or any unlisted kind draws nothing outside
                // charging.
                if (d.effect.value.phase() == 0) {
                    charge(v, pose, d, rotation, now, pass);
                } else {
                    switch (d.effect.value.kind()) {
                        case 2 -> drop(v, pose, d, rotation, now, pass);
                        case 3 -> dirt(v, pose, d, rotation, now, pass);
                        case 1, 4 -> gravity(v, pose, d, rotation, now, pass);
                        case 5 -> shatter(v, pose, d, rotation, now, pass);
                        case 6 -> telekinesis(v, pose, d, now, pass);
                        case 7 -> thrown(v, pose, d, now, pass);
                        default -> {
                        }
                    }
                }
            }
            // Anvil trails are written to the plain buffer in every pass, so the anti-magic
            // recolouring never applies to them.
            for (Metal metal : anvils.values()) {
                trail(buffer, pose, metal, camera, rotation, now, pass);
            }
            buffers.endBatch(material);
        }
        rendered = visible.size();
    }

    /**
     * Seal colour per kind: 0 and 5 share one colour, 1 and 4 another, 2 its own, and every
     * remaining kind the last.
     */
    private static int color(int kind) {
        return kind == 0 || kind == 5 ? 0x9FBECF
                : kind == 1 || kind == 4 ? 0x9570D3
                : kind == 2 ? 0xE9BD6B : 0xB59460;
    }

    /**
     * Charging visual at the target point: a seal that grows with an overshoot, falling ticks, a
     * ground stain and a ring at the casting hand.
     */
    private static void charge(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        Wave w = d.effect.value;
        // t is charge progress from 0 to 1. With back(), the radius goes from 20% of the wave
        // radius, overshoots to about 106% near t=0.6 and settles at 100%.
        double t = Math.clamp(d.age / w.duration(), 0, 1);
        double r = w.radius() * (0.2 + 0.8 * back(t));
        int c = color(w.kind());
        // The seal is drawn twice: pass 1 is a wide, darkened version (tint 0.25) and pass 3 a
        // thin bright one over it.
        if (pass == 1 || pass == 3) {
            seal(v, m, d.at, r, now, pass == 1 ? FireGeometry.tint(c, 0.25) : c,
                    d.alpha * (pass == 1 ? 0.65F : 0.8F), pass == 1 ? 0.07 : 0.024);
            if (w.kind() == 2) {
                // Kind 2 adds a line from the casting hand to the target.
                line(v, m, d.end, d.at, pass == 1 ? 0.07 : 0.025, c, d.alpha * 0.65F);
            }
        }
        // Eight ticks circle the seal and sink from 2.0 to 0.2 above it as the charge completes;
        // they are skipped beyond 96 blocks.
        if (pass == 3 && d.distance < 96) {
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0 + now * 0.013;
                Vec3 p = d.at.add(Math.cos(a) * r, 0.2 + 1.8 * (1 - t), Math.sin(a) * r);
                line(v, m, p, p.add(0, -0.2, 0), 0.025, c, d.alpha * 0.65F);
            }
        }
        if (pass == 4) {
            glow(v, m, d.at.add(0, 0.1, 0), camera, Math.min(1.0, r * 0.5), c, d.alpha * 0.1F);
            halo(v, m, d.at.add(0, 0.02, 0), r, Math.max(0.12, r * 0.1), c, d.alpha * 0.3F, 48);
        }
        // Only kinds 0 and 1 leave a dark stain. It grows from 35% to 100% of 1.1 × radius, its
        // colour follows local light through shade(), and its opacity eases in over the first ~70%
        // of the charge.
        if (pass == 1 && w.kind() <= 1) {
            stain(v, m, d.at.add(0, 0.006, 0), r * 1.1 * (0.35 + 0.65 * t),
                    shade(w.kind() == 0 ? 0x0E1116 : 0x1A1026, d.at),
                    d.alpha * 0.5F * (float) smooth(t * 1.4), 32);
        }
        if (pass == 1 || pass == 3) {
            // The ring at the hand faces along the hand-to-target direction.
            Vec3 normal = d.at.subtract(d.end).normalize();
            // d.end is camera-relative, so its length is the hand's distance from the camera. The
            // ring is hidden within 0.22 and fully shown from 0.52; at 0.37 it is at half
            // strength, which keeps the caster's own ring out of their face.
            float a = d.alpha * (float) Math.clamp((d.end.length() - 0.22) / 0.3, 0, 1);
            FireGeometry.band(v, m, d.end, normal, 0.1 + 0.055 * t, pass == 1 ? 0.018 : 0.008,
                    now * 0.11, c, a * (pass == 1 ? 0.45F : 0.8F), 24, 1.0);
        }
    }

    /**
     * Kind 1 draws a ground field and kind 4 a column around a held body; both use a pulsing seal,
     * glow, halo and a dark stain.
     */
    private static void gravity(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        Wave w = d.effect.value;
        boolean body = w.kind() == 4;
        double r = w.radius();
        // For a body, the column height is its measured height (at least 1.0) plus 0.8; the ground
        // field stays flat at 0.28.
        double height = body ? Math.max(1.0, d.end.y - d.at.y) + 0.8 : 0.28;
        float a = d.alpha;
        if (!body) {
            // The ground field also fades by age: full until age 22, then smoothly gone at age 50.
            a *= (float) smooth((50.0 - d.age) / 28.0);
        }
        int c = w.tier() == 2 ? 0xAA6ADD : 0x827ACD;
        // Radius breathes ±3.5% around the nominal value.
        double pulse = 1.0 + 0.035 * Math.sin(now * 0.27);
        if (pass == 1 || pass == 3) {
            seal(v, m, d.at, r * pulse, now, c, a * (pass == 1 ? 0.5F : 0.8F), pass == 1 ? 0.065 : 0.02);
            if (body) {
                // Bands fade when the body is close to the camera, such as the local player being
                // held: hidden within 0.65, fully shown from 2.15.
                float near = (float) Math.clamp((d.at.length() - 0.65) / 1.5, 0, 1);
                for (int j = 0; j < 3 + w.tier(); j++) {
                    // 3 + tier bands are evenly offset in phase and slide from the top of the
                    // column to the bottom; their opacity peaks halfway down through sin(phase·π).
                    double phase = (now * 0.034 + (double) j / (3 + w.tier())) % 1.0;
                    double y = height * (1.0 - phase);
                    float opacity = a * near * (float) Math.sin(phase * Math.PI);
                    FireGeometry.band(v, m, d.at.add(0, y, 0), UP, r * (0.7 + 0.25 * phase),
                            pass == 1 ? 0.075 : 0.021, now * 0.05, c,
                            opacity * (pass == 1 ? 0.5F : 0.85F), 40, 1.0);
                }
            } else {
                for (int j = 0; j < 2 + w.tier(); j++) {
                    // Ground mode instead emits 2 + tier ripples started 4 ticks apart. Each
                    // expands over 20 ticks with the back() overshoot while fading out.
                    double t = Math.clamp((d.age - j * 4) / 20.0, 0, 1);
                    FireGeometry.band(v, m, d.at.add(0, 0.06 + j * 0.012, 0), UP, r * (0.25 + 0.8 * back(t)),
                            0.025, now * 0.014, c, a * (float) (1.0 - t) * 0.65F, 64, 1.0);
                }
            }
        }
        if (pass == 2) {
            FireGeometry.disc(v, m, d.at, UP, r, 48, 0x312144, a * 0.045F, c, a * 0.09F);
        }
        if (body && d.distance < 96 && (pass == 0 || pass == 3)) {
            // 9 + 3·tier motes fall around the body. Stepping by 2.39996 rad spreads them evenly
            // around the circle, and unit() of the wave id rotates the pattern per wave so it
            // stays stable between frames.
            for (int i = 0; i < 9 + w.tier() * 3; i++) {
                double ang = i * 2.39996 + unit(w.id().getLeastSignificantBits()) * 6.28;
                double t = (now * 0.04 + i * 0.173) % 1.0;
                Vec3 p = d.at.add(Math.cos(ang) * r * 0.83, height * (1.0 - t),
                        Math.sin(ang) * r * 0.83);
                float near = (float) Math.clamp((p.length() - 0.6) / 1.7, 0, 1);
                float opacity = a * near * (float) Math.sin(t * Math.PI);
                // Pass 0 draws each mote as a chunk (counted in fragments); pass 3 draws it as a
                // downward arrow made of a shaft and two slanted barbs.
                if (pass == 0) {
                    FireGeometry.chunk(v, m, p, 0.018, ang, 0xDBC9ED, opacity * 0.6F);
                    fragments++;
                } else {
                    line(v, m, p, p.add(0, -0.22, 0), 0.028, 0xDDC8F4, opacity);
                    Vec3 side = new Vec3(Math.cos(ang) * 0.07, 0, Math.sin(ang) * 0.07);
                    line(v, m, p.add(side).add(0, -0.13, 0), p.add(0, -0.22, 0),
                            0.019, c, opacity);
                    line(v, m, p.subtract(side).add(0, -0.13, 0), p.add(0, -0.22, 0),
                            0.019, c, opacity);
                }
            }
        }
        if (pass == 4) {
            glow(v, m, d.at.add(0, 0.1, 0), camera, Math.min(0.9, r * 0.6), c, a * 0.09F);
            halo(v, m, d.at.add(0, 0.02, 0), r * pulse, Math.max(0.14, r * 0.12), c, a * 0.34F, 48);
            if (body) {
                float near = (float) Math.clamp((d.at.length() - 0.65) / 1.5, 0, 1);
                for (int j = 0; j < 3 + w.tier(); j++) {
                    double phase = (now * 0.034 + (double) j / (3 + w.tier())) % 1.0;
                    halo(v, m, d.at.add(0, height * (1.0 - phase), 0), r * (0.7 + 0.25 * phase),
                            0.16, c, a * near * (float) Math.sin(phase * Math.PI) * 0.4F, 40);
                }
            } else {
                // Only the ground field gets the impact flash and the expanding shockwave ring.
                flash(v, m, camera, d.at.add(0, 0.5, 0), d.age, 0xD9C8FF, 0.8 + r * 0.2);
                wave(v, m, d.at.add(0, 0.03, 0), r * 1.25, d.age, c, a);
            }
        }
        if (pass == 1) {
            // A body hold gets a wider stain, and a fear hold a darker one.
            stain(v, m, d.at.add(0, 0.006, 0), r * (body ? 1.35 : 1.15) * pulse,
                    shade(0x1A1026, d.at), a * (w.fear() ? 0.62F : 0.48F), 40);
        }
    }

    /**
     * Kind 2 release: an arc from the casting hand to the target, a spinning vertical ring and a
     * sinking cloud of sparks.
     */
    private static void drop(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // Over the first 16 ticks, t drives the ring radius from 0.25 to 0.65; the whole effect
        // fades out between age 17 and 32.
        double t = Math.clamp(d.age / 16.0, 0, 1);
        double r = 0.25 + t * 0.4;
        float a = d.alpha * (float) smooth((32.0 - d.age) / 15.0);
        if (pass == 1 || pass == 3) {
            Vec3 before = d.end;
            for (int i = 1; i <= 16; i++) {
                double q = i / 16.0;
                // The arc is split into 16 segments with a sin(q·π) bulge of up to 0.22 at the
                // middle, which flattens and fades as t reaches 1.
                Vec3 at = d.end.lerp(d.at, q).add(0, Math.sin(q * Math.PI) * 0.22 * (1.0 - t), 0);
                line(v, m, before, at, pass == 1 ? 0.095 : 0.035,
                        pass == 1 ? 0x725532 : 0xFFE8A8, a * (float) (1.0 - t));
                before = at;
            }
            FireGeometry.band(v, m, d.at, new Vec3(0, 0, 1), r, pass == 1 ? 0.07 : 0.02,
                    now * 0.1, 0xE5B66C, a * 0.85F, 32, 1.0);
        }
        if (pass == 0 || pass == 3) {
            // Ten sparks sit on the ring at golden-angle spacing and sink 0.012 per tick of age.
            for (int i = 0; i < 10; i++) {
                double angle = i * 2.39996;
                Vec3 p = d.at.add(Math.cos(angle) * r, Math.sin(angle) * r - d.age * 0.012,
                        Math.sin(angle * 2.0) * 0.1);
                if (pass == 0) {
                    FireGeometry.chunk(v, m, p, 0.027, angle + now * 0.08, 0xFFE4AF, a * 0.8F);
                    fragments++;
                } else {
                    line(v, m, p, p.add(0, 0.12, 0), 0.018, 0xFFD08C, a);
                }
            }
        }
        if (pass == 4) {
            glow(v, m, d.at, camera, 0.35, 0xFFE2A5, a * 0.12F);
            // The streak from hand to target is hidden when the hand is near the camera (0.6 to
            // 2.1) and fades with t.
            float near = (float) Math.clamp((d.end.length() - 0.6) / 1.5, 0, 1);
            FireGeometry.streak(v, m, d.end, d.at, 0.09, 0.15, 0xFFE2A5,
                    a * near * (float) (1.0 - t) * 0.14F, 0xFFE8A8,
                    a * (float) (1.0 - t) * 0.3F);
            flash(v, m, camera, d.at, d.age, 0xFFF0C8, 0.55);
        }
    }

    /**
     * Kind 3: a small seal, flying dirt clods and rising dust, fading between age 14 and 36.
     */
    private static void dirt(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        float a = d.alpha * (float) smooth((36.0 - d.age) / 22.0);
        if (pass == 1 || pass == 3) {
            seal(v, m, d.at.add(0, 0.03, 0), 0.62 + 0.16 * back(Math.clamp(d.age / 7.0, 0, 1)),
                    now, pass == 1 ? 0x493822 : 0xCFB780, a * 0.65F, pass == 1 ? 0.06 : 0.019);
        }
        if (pass == 0 && d.distance < 64) {
            for (int i = 0; i < 10; i++) {
                // Clods start 0.25 ticks apart, arc up to 0.4 high while moving outward over 25
                // ticks, and shrink to nothing as they land.
                double t = Math.clamp((d.age - i * 0.25) / 25.0, 0, 1);
                double ang = i * 2.39996;
                Vec3 p = d.at.add(Math.cos(ang) * (0.48 + t * 0.55), Math.sin(t * Math.PI) * 0.4,
                        Math.sin(ang) * (0.48 + t * 0.55));
                FireGeometry.chunk(v, m, p, 0.06 * (1.0 - t), ang + now * 0.09, 0x92704A, a);
                fragments++;
            }
        }
        if (pass == 4) {
            glow(v, m, d.at.add(0, 0.5, 0), camera, 0.65, 0xC6A66B, a * 0.08F);
        }
        // Pass 5 dust puffs are tinted by local light. Each lives 30 ticks, starts 0.6 ticks after
        // the previous one, is skipped outside its lifetime, and is hidden within 1 block of the
        // camera.
        if (pass == 5 && d.distance < 64) {
            int rgb = shade(0x6B5639, d.at);
            for (int i = 0; i < 9; i++) {
                double life = Math.clamp((d.age - i * 0.6) / 30.0, 0, 1);
                double ang = i * 2.39996 + 0.4;
                if (life <= 0
                    || life >= 1) {
                    continue;
                }
                Vec3 p = d.at.add(Math.cos(ang) * (0.55 + life * 0.5), 0.12 + life * 0.7,
                        Math.sin(ang) * (0.55 + life * 0.5));
                double s = 0.22 + life * 0.45;
                float near = (float) Math.clamp((p.length() - 1) / 2.0, 0, 1);
                FireGeometry.billboard(v, m, p, camera, s, s * 0.8, ang, 0, 1, rgb,
                        a * near * (float) (Math.sin(life * Math.PI) * 0.4));
            }
        }
    }

    /**
     * Kind 5 impact: expanding ground rings, 22 debris chunks on ballistic arcs, ground plasma,
     * streaks, a flash, a shockwave and a dust cloud.
     */
    private static void shatter(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        double t = Math.clamp(d.age / 32.0, 0, 1);
        float a = d.alpha * (float) Math.pow(1.0 - t, 1.2);
        // d.at is camera-relative, so it is turned back into world space for floor() and then made
        // camera-relative again; base is the ground point under the impact.
        Vec3 base = floor(d.at.add(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()))
                .subtract(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        if (pass == 1 || pass == 3) {
            // Three ground rings start 3 ticks apart, each expanding over 17 ticks and fading as
            // it grows.
            for (int i = 0; i < 3; i++) {
                double p = Math.clamp((d.age - i * 3) / 17.0, 0, 1);
                FireGeometry.band(v, m, base.add(0, 0.015 * i, 0), UP, 0.2 + p * (1.6 + i * 0.35),
                        pass == 1 ? 0.16 : 0.035, 0, pass == 1 ? 0x4C5157 : 0xD6E7EB,
                        a * (float) (1.0 - p) * 0.8F, 56, 1.0);
            }
        }
        if (d.distance < 96) {
            for (int i = 0; i < 22; i++) {
                double angle = i * 2.39996 + unit(d.effect.value.id().getLeastSignificantBits()) * 6.28;
                // Per-piece speed comes from hashing the piece index with the wave id, giving a
                // stable 0.7 to 2.1. Pieces rise by sin(t·π) and drop an extra 0.3 by the end.
                double speed = 0.7 + unit(i * 919L + d.effect.value.id().getMostSignificantBits()) * 1.4;
                Vec3 at = d.at.add(Math.cos(angle) * t * speed,
                        Math.sin(t * Math.PI) * (0.3 + (i % 5) * 0.22) - t * 0.3,
                        Math.sin(angle) * t * speed);
                if (pass == 0) {
                    FireGeometry.chunk(v, m, at, (0.035 + (i % 4) * 0.018) * (1.0 - t * 0.6),
                            angle + now * 0.15, i % 3 == 0 ? 0xD1D7DB : 0x646C77, a);
                    fragments++;
                }
                // Every other piece leaves a plasma scorch on the ground under its path.
                if (pass == 1 && i % 2 == 0) {
                    FireGeometry.plasma(v, m, base.add(Math.cos(angle) * t * speed, 0.08,
                            Math.sin(angle) * t * speed), 0.08 + t * 0.3, now * 0.03, a * 0.15F,
                            4, 6, 0x60615F, 0xA9B2AF);
                }
                // Streaks trail the pieces only for the first 13 ticks.
                if (pass == 3 && d.age < 13) {
                    line(v, m, at, at.subtract(new Vec3(Math.cos(angle), 0.2, Math.sin(angle)).scale(0.24)),
                            0.03, 0xD9EDFF, a * 0.8F);
                }
            }
        }
        if (pass == 4) {
            glow(v, m, d.at, camera, 0.6, 0xD5E8FF, a * (float) Math.clamp((9.0 - d.age) / 9.0, 0, 1) * 0.24F);
            flash(v, m, camera, base.add(0, 0.35, 0), d.age, 0xE8F2FF, 1.3);
            wave(v, m, base.add(0, 0.03, 0), 2.6, d.age, 0xD6E7EB, a);
        }
        if (pass == 1) {
            stain(v, m, base.add(0, 0.008, 0), 1.15, shade(0x1E2024, base), a * 0.45F, 32);
        }
        if (pass == 5 && d.distance < 80) {
            int rgb = shade(0x8C877E, base);
            // The cloud grows with a cubic ease-out, so most of its spread happens early.
            double grow = 1.0 - Math.pow(1.0 - t, 3.0);
            for (int i = 0; i < 14; i++) {
                double ang = i * 2.39996 + unit(d.effect.value.id().getLeastSignificantBits()) * 6.28;
                double reach = 0.5 + grow * (1.4 + (i % 4) * 0.3);
                Vec3 p = base.add(Math.cos(ang) * reach, 0.2 + grow * (0.35 + (i % 3) * 0.2),
                        Math.sin(ang) * reach);
                double s = 0.3 + grow * (0.7 + (i % 5) * 0.1);
                float near = (float) Math.clamp((p.length() - 1.2) / 2.5, 0, 1);
                FireGeometry.billboard(v, m, p, camera, s, s * 0.75, ang, 0, 1, rgb,
                        a * near * (float) (smooth(d.age / 3.0) * 0.42));
            }
        }
    }

    /**
     * Kind 6: two counter-spiralling strands and three arcs around the target, a short spark burst
     * and a tether back to the caster's hand. It only draws in the TELE passes and within 96
     * blocks.
     */
    private static void telekinesis(VertexConsumer v, Matrix4f m, Draw d, double now, int pass) {
        if ((pass != 6 && pass != 7) || d.distance > 96) {
            return;
        }
        Wave w = d.effect.value;
        Entity mob = entity(w.target());
        // Without a loaded target, the height is estimated as 1.5 × radius (at least 1.0).
        double height = mob == null ? Math.max(1.0, w.radius() * 1.5) : mob.getBbHeight();
        boolean pinned = d.effect.pinnedAt >= 0;
        double age = now - d.effect.born + d.effect.age;
        // Pinning slows the spin from 0.045 to 0.008 rad per tick.
        double motion = pinned ? 0.008 : 0.045;
        double basePhase = now * motion + unit(w.id().getMostSignificantBits()) * 6.283;
        double radius = Math.max(0.38, w.radius() * 0.66);
        float alpha = d.alpha * (pass == 6 ? 0.62F : 0.88F);
        int color = pass == 6 ? 0x513A83 : 0xC5A6FF;
        for (int strand = 0; strand < 2; strand++) {
            double seed = unit(w.id().getLeastSignificantBits() + strand * 997L);
            double phase = basePhase + strand * Math.PI + seed * 0.7;
            Vec3 previous = null;
            for (int i = 0; i <= 16; i++) {
                // The two strands spiral up in opposite directions with a slight radial flutter.
                double t = i / 16.0;
                double turn = phase + t * (strand == 0 ? 7.4 : -8.1);
                double flutter = 1 + 0.08 * Math.sin(t * 17.0 + seed * 11.0 + now * (0.017 + seed * 0.013));
                Vec3 point = d.at.add(Math.cos(turn) * radius * flutter, 0.08 + t * (height - 0.16),
                        Math.sin(turn) * radius * flutter);
                if (previous != null) {
                    // Strands are dimmer at both ends: the envelope is 0.25 at the base, 1.0 near
                    // the middle and about 0.32 at the top.
                    float envelope = (float) (0.25 + 0.75 * Math.sin(Math.PI * (t - 0.03)));
                    FireGeometry.tube(v, m, previous, point, pass == 6 ? 0.065 : 0.026, turn, color,
                            alpha * envelope * near(point));
                }
                previous = point;
            }
        }
        // Short arcs around the body at three heights.
        for (int arc = 0; arc < 3; arc++) {
            double seed = unit(w.id().getMostSignificantBits() + arc * 173L);
            // Arcs sit at 19%, 48% and 77% of the body height; the middle arc turns the opposite
            // way at 0.7 speed.
            double y = height * (0.19 + arc * 0.29);
            double angle = basePhase * (arc % 2 == 0 ? 1.0 : -0.7) + seed * 6.28;
            Vec3 previous = null;
            for (int i = 0; i <= 16; i++) {
                double t = i / 16.0;
                double a = angle + t * 5.2;
                double r = radius * (0.94 + 0.10 * Math.sin(t * 9.0 + seed * 7.0));
                Vec3 point = d.at.add(Math.cos(a) * r, y + Math.sin(a * 1.3 + seed * 5.0) * 0.12,
                        Math.sin(a) * r);
                if (previous != null) {
                    FireGeometry.tube(v, m, previous, point, pass == 6 ? 0.04 : 0.018, a, color,
                            alpha * (float) (Math.sin(Math.PI * t) * 0.55) * near(point));
                }
                previous = point;
            }
        }
        // The burst plays for 12 ticks, starting from the pin tick when pinned and from the wave's
        // start otherwise.
        double burstAge = pinned ? now - d.effect.pinnedAt : age;
        if (pass == 7 && burstAge < 12) {
            // Sparks extend with a cubic ease-out and fade quadratically; at burstAge 6 they are
            // 87.5% extended and at 25% opacity.
            double expansion = 1.0 - Math.pow(1.0 - burstAge / 12.0, 3.0);
            float fade = (float) Math.pow(1.0 - burstAge / 12.0, 2.0);
            for (int i = 0; i < 9; i++) {
                double seed = unit(w.id().getLeastSignificantBits() + i * 131L);
                double angle = seed * 6.283 + i * 2.39996;
                Vec3 start = d.at.add(Math.cos(angle) * radius * 0.45, height * (0.18 + 0.64 * seed),
                        Math.sin(angle) * radius * 0.45);
                Vec3 end = start.add(Math.cos(angle) * expansion * (0.4 + 0.3 * seed),
                        (0.22 + 0.28 * seed) * expansion,
                        Math.sin(angle) * expansion * (0.4 + 0.3 * seed));
                FireGeometry.tube(v, m, start, end, 0.014, angle, 0xE9D5FF,
                        alpha * fade * 0.75F * near(end));
            }
        }
        // Once pinned, the tether fades over 10 ticks; an unpinned grip keeps it at full strength.
        float tether = pinned ? (float) Math.clamp(1.0 - (now - d.effect.pinnedAt) / 10.0, 0, 1) : 1.0F;
        if (tether > 0.005F) {
            Vec3 from = d.end;
            Vec3 to = d.at.add(0, height * 0.52, 0);
            Vec3 previous = from;
            Vec3 direction = to.subtract(from);
            Vec3 side = direction.cross(UP);
            // When the tether is vertical, the cross product with UP vanishes, so the x axis
            // serves as the sideways wobble direction.
            side = side.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : side.normalize();
            for (int i = 1; i <= 14; i++) {
                double t = i / 14.0;
                // The sideways wobble and the 0.16 lift both vanish at the two ends because of
                // sin(t·π), so the tether stays attached to the hand and the body.
                double curve = Math.sin(t * Math.PI)
                        * (0.15 + 0.1 * Math.sin(now * 0.07 + w.id().getLeastSignificantBits() * 0.001));
                Vec3 point = from.lerp(to, t)
                        .add(side.scale(curve * Math.sin(t * 11 + basePhase)))
                        .add(0, Math.sin(t * Math.PI) * 0.16, 0);
                FireGeometry.tube(v, m, previous, point, pass == 6 ? 0.038 : 0.016,
                        basePhase + t * 7.0, color, alpha * tether * (float) (Math.sin(Math.PI * t) * 0.68)
                        * near(point));
                previous = point;
            }
        }
    }

    /**
     * Kind 7: a motion wake behind a thrown body. It is skipped when the body is not loaded and
     * fades in with its per-tick speed.
     */
    private static void thrown(VertexConsumer v, Matrix4f m, Draw d, double now, int pass) {
        if ((pass != 6 && pass != 7) || d.distance > 96) {
            return;
        }
        Wave w = d.effect.value;
        Entity body = entity(w.target());
        if (body == null) {
            return;
        }
        // The displacement since the previous tick serves as the velocity.
        Vec3 motion = new Vec3(body.getX() - body.xo, body.getY() - body.yo, body.getZ() - body.zo);
        double speed = motion.length();
        // Presence goes from 0 at a speed of 0.05 to full at 0.4 blocks per tick, so 0.225 gives
        // half. Returning under 0.004 also guarantees speed > 0.06 before the division below.
        float presence = d.alpha * (float) smooth((speed - 0.05) / 0.35);
        if (presence < 0.004F) {
            return;
        }
        Vec3 axis = motion.scale(1.0 / speed);
        // side and up complete an orthonormal frame around the flight axis; for near-vertical
        // motion the x axis is used for side.
        Vec3 side = axis.cross(UP);
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(axis).normalize();
        double height = Math.max(0.5, body.getBbHeight());
        double width = Math.max(0.35, body.getBbWidth());
        // Wake length is 3.4 × speed within 0.8 to 5.5; at 0.5 blocks per tick it is 1.7.
        double length = Math.clamp(speed * 3.4, 0.8, 5.5);
        Vec3 core = d.at.add(0.0, height * 0.5, 0.0);
        int color = pass == 6 ? 0x5B4294 : 0xC9ADFF;
        float layer = pass == 6 ? 0.62F : 0.9F;

        // A soft streak behind the body, then trailing ribbons and wake rings.
        Vec3 tail = core.subtract(axis.scale(length * 0.9));
        FireGeometry.streak(v, m, core, tail, Math.max(width, height) * 0.42, 0.04,
                pass == 6 ? 0xD9CCF2 : 0xEDE3FF, presence * (pass == 6 ? 0.22F : 0.3F) * near(core),
                pass == 6 ? 0xD9CCF2 : 0xEDE3FF, 0.0F);
        for (int ribbon = 0; ribbon < 6; ribbon++) {
            double seed = unit(w.id().getLeastSignificantBits() + ribbon * 7919L);
            // Six ribbons 60° apart, each with a seeded twist, reach and flutter rate, spreading
            // to 1.8 × their start offset along the tail.
            double angle = seed * 6.283 + ribbon * 1.0472;
            double twist = (seed - 0.5) * 2.6;
            double reach = length * (0.60 + 0.60 * unit(w.id().getMostSignificantBits() + ribbon * 31L));
            double rate = 0.19 + seed * 0.17;
            Vec3 previous = null;
            for (int i = 0; i <= 14; i++) {
                double t = i / 14.0;
                double a = angle + twist * t + Math.sin(now * rate + seed * 9.0 + t * 4.0) * 0.20;
                double spread = 1.0 + 0.80 * t;
                Vec3 point = core.subtract(axis.scale(t * reach))
                        .add(side.scale(Math.cos(a) * width * 0.55 * spread))
                        .add(up.scale(Math.sin(a) * height * 0.42 * spread));
                if (previous != null) {
                    FireGeometry.tube(v, m, previous, point, (pass == 6 ? 0.13 : 0.05) * (1.0 - t * 0.7),
                            a, color, presence * layer * (float) ((1.0 - t) * (1.0 - t * 0.6)) * near(point));
                }
                previous = point;
            }
        }
        for (int ring = 0; ring < 2; ring++) {
            double seed = unit(w.id().getMostSignificantBits() + ring * 613L);
            // Two wake rings sit at 30% and 68% of the wake length, oriented along the flight
            // axis.
            double back = length * (0.30 + ring * 0.38);
            double radius = Math.max(width, height) * (0.50 + ring * 0.32 + 0.08 * Math.sin(now * 0.3 + seed * 6.0));
            Vec3 at = core.subtract(axis.scale(back));
            FireGeometry.band(v, m, at, axis, radius, pass == 6 ? 0.10 : 0.04,
                    now * 0.05 + seed * 6.0, color,
                    presence * layer * (ring == 0 ? 0.7F : 0.42F) * near(at), 40, 1.0);
        }
    }

    /**
     * Camera-proximity fade for camera-relative points: 0 within 0.5 blocks, full from 1.7.
     */
    private static float near(Vec3 p) {
        return (float) Math.clamp((p.length() - 0.5) / 1.2, 0, 1);
    }

    /**
     * Anvil trail: four streaks 1.7 long behind the anvil along its velocity (straight down when
     * it is nearly still), a ring around it and a glow. Positions are stored in world space and
     * converted here.
     */
    private static void trail(VertexConsumer v, Matrix4f m, Metal metal, Vec3 camera,
                              Quaternionf rotation, double now, int pass) {
        Vec3 at = metal.at.subtract(camera);
        double distance = at.length();
        if (distance > 128) {
            return;
        }
        Vec3 axis = metal.velocity.lengthSqr() < 0.001 ? new Vec3(0, -1, 0) : metal.velocity.normalize();
        if (pass == 1 || pass == 3) {
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2.0 + now * 0.008;
                Vec3 side = new Vec3(Math.cos(a) * 0.48, 0, Math.sin(a) * 0.48);
                Vec3 head = at.add(side);
                line(v, m, head.subtract(axis.scale(1.7)), head, pass == 1 ? 0.08 : 0.025,
                        pass == 1 ? 0x405A73 : 0xBBDCEE, pass == 1 ? 0.5F : 0.65F);
            }
        }
        if (pass == 3 && distance < 96) {
            FireGeometry.band(v, m, at.add(0, 0.6, 0), UP, 0.64, 0.022,
                    now * 0.06, 0xAFDCEC, 0.6F, 32, 1.0);
        }
        if (pass == 4) {
            glow(v, m, at, rotation, 0.7, 0x8DB2D5, 0.065F);
        }
    }

    /**
     * Ground seal: an outer ring and an inner ring at 77% radius turning the other way, with eight
     * radial ticks from 84% to 108% of the radius.
     */
    private static void seal(VertexConsumer v, Matrix4f m, Vec3 p, double r, double now,
                             int rgb, float alpha, double width) {
        FireGeometry.band(v, m, p, UP, r, width, now * 0.014, rgb, alpha, 64, 1.0);
        FireGeometry.band(v, m, p.add(0, 0.008, 0), UP, r * 0.77, width * 0.55, -now * 0.025,
                rgb, alpha * 0.6F, 48, 1.0);
        for (int i = 0; i < 8; i++) {
            double angle = now * 0.01 + i * Math.PI / 4.0;
            Vec3 a = p.add(Math.cos(angle) * r * 0.84, 0.009, Math.sin(angle) * r * 0.84);
            Vec3 b = p.add(Math.cos(angle) * r * 1.08, 0.009, Math.sin(angle) * r * 1.08);
            line(v, m, a, b, width * 0.7, rgb, alpha);
        }
    }

    private static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width,
                             int color, float alpha) {
        // Tapered line: the far end is 70% of the start width.
        FireGeometry.streak(v, m, a, b, width, width * 0.7, color, alpha, color, alpha);
    }

    private static void glow(VertexConsumer v, Matrix4f m, Vec3 p, Quaternionf camera,
                             double r, int rgb, float alpha) {
        // Fade out and shrink the billboard as the camera gets close to it.
        float near = (float) Math.clamp((p.length() - 0.8) / 1.8, 0, 1);
        // The radius is also capped at the distance minus 0.7 (at least 0.05); a glow 1.0 away is
        // limited to 0.3.
        r = Math.min(r, Math.max(0.05, p.length() - 0.7));
        FireGeometry.billboard(v, m, p, camera, r, r * 0.7, 0, 0, 1, rgb, alpha * near);
    }

    /**
     * Flat soft ring: per segment, an inner and an outer quad each run from zero alpha at the edge
     * to full alpha on the radius. The inner edge is clamped at the centre, and nothing is emitted
     * for tiny alpha or a non-positive radius.
     */
    private static void halo(VertexConsumer v, Matrix4f m, Vec3 p, double r, double width,
                             int rgb, float alpha, int segments) {
        if (alpha <= 0.004F || r <= 0.0) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            double b = (i + 1) * Math.PI * 2.0 / segments;
            Vec3 ra = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 rb = new Vec3(Math.cos(b), 0, Math.sin(b));
            for (int side = 0; side < 2; side++) {
                double edge = side == 0 ? Math.max(0.0, r - width) : r + width;
                FireGeometry.vertex(v, m, p.add(ra.scale(edge)), 0.5F, 0.5F, rgb, 0.0F);
                FireGeometry.vertex(v, m, p.add(ra.scale(r)), 0.5F, 0.5F, rgb, alpha);
                FireGeometry.vertex(v, m, p.add(rb.scale(r)), 0.5F, 0.5F, rgb, alpha);
                FireGeometry.vertex(v, m, p.add(rb.scale(edge)), 0.5F, 0.5F, rgb, 0.0F);
            }
        }
    }

    private static void stain(VertexConsumer v, Matrix4f m, Vec3 p, double r, int rgb,
                              float alpha, int segments) {
        if (alpha <= 0.004F || r <= 0.0) {
            return;
        }
        // Each segment emits two groups of four vertices: (p, ia, ib, p) fills a solid wedge out
        // to 55% of the radius, and (ia, a, b, ib) fades from there to zero alpha at the full
        // radius.
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            double b = (i + 1) * Math.PI * 2.0 / segments;
            Vec3 ia = p.add(Math.cos(a) * r * 0.55, 0, Math.sin(a) * r * 0.55);
            Vec3 ib = p.add(Math.cos(b) * r * 0.55, 0, Math.sin(b) * r * 0.55);
            FireGeometry.vertex(v, m, p, 0.5F, 0.5F, rgb, alpha);
            FireGeometry.vertex(v, m, ia, 0.5F, 0.5F, rgb, alpha);
            FireGeometry.vertex(v, m, ib, 0.5F, 0.5F, rgb, alpha);
            FireGeometry.vertex(v, m, p, 0.5F, 0.5F, rgb, alpha);
            FireGeometry.vertex(v, m, ia, 0.5F, 0.5F, rgb, alpha);
            FireGeometry.vertex(v, m, p.add(Math.cos(a) * r, 0, Math.sin(a) * r), 0.5F, 0.5F, rgb, 0.0F);
            FireGeometry.vertex(v, m, p.add(Math.cos(b) * r, 0, Math.sin(b) * r), 0.5F, 0.5F, rgb, 0.0F);
            FireGeometry.vertex(v, m, ib, 0.5F, 0.5F, rgb, alpha);
        }
    }

    /**
     * Billboard flash for the first 6 ticks: the size eases out from 0.3 to 1.4 × scale, the alpha
     * drops as (1 - f)² from 0.9, and it is hidden within 1 block of the camera.
     */
    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf camera, Vec3 p,
                              double age, int rgb, double scale) {
        if (age < 0 || age >= 6) {
            return;
        }
        double f = age / 6.0;
        double size = scale * (0.3 + 1.1 * (1.0 - Math.pow(1.0 - f, 3.0)));
        float near = (float) Math.clamp((p.length() - 1.0) / 3.0, 0, 1);
        FireGeometry.billboard(v, m, p, camera, size, size, 0, 0, 1, rgb,
                (float) (Math.pow(1.0 - f, 2.0) * 0.9) * near);
    }

    /**
     * Shockwave ring for the first 14 ticks, expanding from 20% to 110% of r; it thins and fades
     * quadratically.
     */
    private static void wave(VertexConsumer v, Matrix4f m, Vec3 p, double r, double age,
                             int rgb, float alpha) {
        if (age < 0 || age >= 14) {
            return;
        }
        double f = age / 14.0;
        halo(v, m, p, r * (0.2 + 0.9 * (1.0 - Math.pow(1.0 - f, 3.0))),
                r * 0.1 * (1.0 - f) + 0.1, rgb, alpha * (float) Math.pow(1.0 - f, 2.0) * 0.85F, 56);
    }

    /**
     * Darkens a colour by the light at a camera-relative point. Brightness is 0.32 + 0.68 × the
     * larger of block light and sky light scaled by sky darkening, and the sky counts as full
     * during a sky flash. Example: light level 15 leaves the colour unchanged, darkness scales it
     * to 0.32. Unloaded positions are left untouched.
     */
    private static int shade(int rgb, Vec3 p) {
        BlockPos pos = BlockPos.containing(p.add(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()));
        if (level == null || !level.hasChunkAt(pos)) {
            return rgb;
        }
        int light = LevelRenderer.getLightColor(level, pos);
        double sky = level.getSkyFlashTime() > 0 ? 1.0 : level.getSkyDarken(1.0F);
        return FireGeometry.tint(rgb, 0.32 + 0.68 * Math.max(LightTexture.block(light) / 15.0,
                LightTexture.sky(light) / 15.0 * sky));
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Ease with overshoot: back(0) = 0, back(1) = 1, peaking at about 1.07 near t = 0.61
     * (back(0.5) = 1.05).
     */
    private static double back(double t) {
        double x = t - 1.0;
        return 1 + 2.4 * x * x * x + 1.4 * x * x;
    }

    /**
     * Mixes the bits of a long and maps the low 24 bits to [0, 1). The result is deterministic, so
     * seeded offsets derived from a wave id stay the same from frame to frame.
     */
    private static double unit(long v) {
        v ^= v >>> 33;
        v *= 0xff51afd7ed558ccdL;
        v ^= v >>> 33;
        return (v & 0xffffff) / 16777216.0;
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        Guard.run("Pressure spells (effects)", () -> {
            // Only while fear is active and the configured FOV is in use. The FOV narrows by 2.4 ±
            // 0.7 degrees at 0.18 rad per tick, scaled by the screen-effect setting; a setting of
            // 0 disables the pulse.
            if (e.usedConfiguredFov() && fear()) {
                e.setFOV(e.getFOV() - (2.4 + 0.7 * Math.sin((clock + e.getPartialTick()) * 0.18))
                        * (Double) Minecraft.getInstance().options.screenEffectScale().get());
            }
        });
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        Guard.run("Pressure spells (effects)", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            double shake = 0.0;
            for (Effect v : waves.values()) {
                // Only kind 5 impacts in their first 10 ticks shake the camera. Strength falls off
                // with age and with distance up to 9 blocks, and the strongest wave wins. Example:
                // age 5 at 4.5 blocks gives 0.5 × 0.5 = 0.25.
                if (v.value.kind() == 5) {
                    double age = v.age + clock - v.born;
                    if (age < 10) {
                        shake = Math.max(shake, (1.0 - age / 10.0) * Math.clamp(1.0 - v.value.center()
                                .distanceTo(mc.player.position()) / 9.0, 0, 1));
                    }
                }
            }
            // Pitch oscillates with an amplitude of 1.3° × shake × screen-effect scale; shake 0.25
            // at full scale gives ±0.325°.
            e.setPitch(e.getPitch() + (float) (Math.sin((clock + e.getPartialTick()) * 2.1) * shake * 1.3
                    * (Double) mc.options.screenEffectScale().get()));
        });
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Guard.run("Pressure spells (effects)", () -> {
            if (!fear()) {
                return;
            }
            float opacity = HudLayout.opacity(HudElements.PRESSURE_VIGNETTE);
            if (opacity <= 0.0F) {
                return;
            }
            GuiGraphics g = e.getGuiGraphics();
            int w = g.guiWidth();
            int h = g.guiHeight();
            double strength = (Double) Minecraft.getInstance().options.screenEffectScale().get() * opacity;
            // Ten 3-pixel frames are stacked inward from the screen edge. Their alpha byte falls
            // from 14 × strength at the edge down to 1.4 × strength, truncated to an int, over a
            // fixed dark colour.
            for (int i = 0; i < 10; i++) {
                int c = (int) ((10 - i) * 1.4 * strength) << 24 | 0x140D22;
                int pad = i * 3;
                g.fill(pad, pad, w - pad, pad + 3, c);
                g.fill(pad, h - pad - 3, w - pad, h - pad, c);
                g.fill(pad, pad, pad + 3, h - pad, c);
                g.fill(w - pad - 3, pad, w - pad, h - pad, c);
            }
        });
    }

    /**
     * Snapshot of cache sizes, last-frame counters and the local player's hold, fear and grip
     * state, along with a count of live kind 7 waves.
     */
    public static Map<String, Object> debug() {
        return Map.of(
                "cached", waves.size(),
                "rendered", rendered,
                "fragments", fragments,
                "anvils", anvils.size(),
                "held", held(Minecraft.getInstance().player),
                "fear", fear(),
                "gripped", gripped(Minecraft.getInstance().player),
                "thrown", waves.values().stream().filter(e -> e.value.kind() == 7
                        && alive(e)).count());
    }
}
