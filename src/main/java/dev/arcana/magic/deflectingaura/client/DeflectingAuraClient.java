/*
 * Tracks, on the client, each player's aura presence and recent impacts for two stances,
 * deflecting and absorbing. Packet handlers registered at setup feed presence updates into a
 * capped, insertion-ordered map of Veil records keyed by player UUID, starting a gesture animation
 * whenever a veil opens, while hit packets are sorted to a body part and queued. A private tick
 * counter, advanced only while a level is loaded and the game is unpaused, drives expiry of stale
 * veils and old hits. Render layers read state and flash, and the world pass draws impact rings
 * and streaks. Every entry point first calls currentLevel, so all static state is dropped when the
 * level changes, on logout and after a resource reload.
 */
package dev.arcana.magic.deflectingaura.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.deflectingaura.DeflectingAuraVisuals;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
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

/** Receives veil presence, starts the gesture, and tracks recent impacts. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class DeflectingAuraClient {
    /**
     * When a new veil must be added at this cap, the earliest-inserted entries are evicted and
     * their gestures cancelled.
     */
    private static final int MAX_PLAYERS = 128;
    /**
     * When a hit arrives at this cap, the oldest queued hits are dropped first.
     */
    private static final int MAX_HITS = 48;

    /**
     * LinkedHashMap keeps insertion order, so the first entry from values() is the oldest veil
     * when evicting.
     */
    private static final Map<UUID, Veil> veils = new LinkedHashMap<>();
    private static final ArrayDeque<Impact> hits = new ArrayDeque<>();
    /**
     * Level the stored state belongs to, compared by identity in currentLevel.
     */
    private static ClientLevel level;
    /**
     * Client ticks counted while a level is loaded and unpaused; every stored timestamp uses this
     * clock, and clear resets it to zero.
     */
    private static long ticks;
    // Animation generation in which each stance's gesture failed (deflecting, absorbing); retried after a reload.
    private static final int[] failedGeneration = { -1, -1 };

    /** Current player-only presence. */
    static final class Veil {
        /**
         * Network id from the latest packet; state returns nothing when the player's current id
         * differs, for example after a respawn.
         */
        int entityId;
        int color;
        int tier;
        boolean active;
        boolean absorbing;
        long start;
        /**
         * Tick of the latest packet for this player, active or not; an active veil not refreshed
         * for more than 120 ticks is turned off.
         */
        long seen;
        /**
         * Tick at which the veil went inactive; tick removes it 10 ticks later.
         */
        long stopped;
        /**
         * Running gesture, or null when none; stop cancels it and nulls it.
         */
        PlaybackHandle invocation;
    }

    /**
     * part is the body-part name chosen in impact, and started is the tick the hit arrived.
     */
    private record Impact(DeflectingAuraVisuals.Hit packet, long started, String part) {
    }

    private DeflectingAuraClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Hands the presence and hit handlers to the packet class's client receiver through the
        // setup work queue.
        event.enqueueWork(() -> DeflectingAuraVisuals.clientReceiver(
                DeflectingAuraClient::presence,
                DeflectingAuraClient::impact));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(model);
            if (renderer != null) {
                // Adds the aura layer to every player skin renderer, skipping models with no
                // renderer.
                renderer.addLayer(new DeflectingAuraLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Runs clear on the client executor after a reload, which also forgets failed gestures so
        // they are tried again.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance()
                .execute(DeflectingAuraClient::clear));
    }

    private static void clear() {
        // Gestures are cancelled before the map is emptied, so no animation keeps playing for a
        // veil that is no longer tracked.
        for (var veil : veils.values()) {
            stop(veil);
        }
        veils.clear();
        hits.clear();
        level = null;
        ticks = 0;
        Arrays.fill(failedGeneration, -1);
    }

    /** Clears all state whenever the client level changes. */
    private static void currentLevel() {
        // Every handler calls this first, so packets, ticks and rendering never touch state left
        // from a previous level.
        var current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static void stop(Veil veil) {
        if (veil.invocation != null) {
            PalAnimationService.INSTANCE.cancel(veil.invocation);
            veil.invocation = null;
        }
    }

    /** Returns the tracked state for a visible, living player in the current level whose entity id matches. */
    static Veil state(AbstractClientPlayer player) {
        if (player == null || player.isInvisible() || !player.isAlive()
                || player.isSpectator() || player.level() != level) {
            return null;
        }
        Veil veil = veils.get(player.getUUID());
        // A stored veil whose entity id differs from the player's is ignored until a presence
        // packet updates the id.
        return veil == null || veil.entityId != player.getId() ? null : veil;
    }

    static double clock(float partial) {
        // Fractional time for smooth animation: with ticks at 40 and partial 0.5 it returns 40.5.
        return ticks + partial;
    }

    private static void presence(DeflectingAuraVisuals.Presence p) {
        currentLevel();
        // Packets arriving with no level loaded, or naming another dimension, are ignored.
        if (level == null || !level.dimension().location().equals(p.dimension())) {
            return;
        }
        var old = veils.get(p.target());
        if (old != null && !p.active() && old.absorbing != p.absorbing()) {
            return; // a late off packet from the other stance must not erase its replacement
        }
        // A veil opens when an active packet finds no veil, an inactive one, a different entity id
        // or the other stance; switching from deflecting to absorbing therefore restarts the
        // gesture and clears that player's queued hits.
        boolean opened = p.active() && (old == null || !old.active || old.entityId != p.entityId()
                || old.absorbing != p.absorbing());

        Veil veil = old;
        if (veil == null) {
            // An off packet for a player with no veil creates nothing.
            if (!p.active()) {
                return;
            }
            // Evicts the oldest veils until one slot is free, cancelling each evicted gesture.
            while (veils.size() >= MAX_PLAYERS) {
                var oldest = veils.values().iterator();
                stop(oldest.next());
                oldest.remove();
            }
            veil = new Veil();
            veils.put(p.target(), veil);
        }
        veil.entityId = p.entityId();
        veil.color = p.soulColor();
        veil.tier = p.tier();
        veil.seen = ticks;
        veil.absorbing = p.absorbing();
        // On opening, the start time is reset, any old gesture is cancelled, and hits from the
        // previous activation are dropped so they cannot flash on the new stance.
        if (opened) {
            veil.start = ticks;
            stop(veil);
            hits.removeIf(hit -> hit.packet.target().equals(p.target()));
        }
        // Only an active-to-inactive change records stopped, which starts the 10-tick removal
        // countdown in tick.
        if (!p.active() && veil.active) {
            veil.stopped = ticks;
            stop(veil);
        }
        veil.active = p.active();
        if (opened) {
            // The gesture plays only if the id resolves to a player with the packet's UUID;
            // otherwise the veil is tracked without an animation.
            var entity = level.getEntity(p.entityId());
            if (entity instanceof AbstractClientPlayer player && player.getUUID().equals(p.target())) {
                invoke(player, veil);
            }
        }
    }

    private static void invoke(AbstractClientPlayer player, Veil veil) {
        // Index 0 is the deflecting stance and 1 the absorbing one in failedGeneration.
        int mode = veil.absorbing ? 1 : 0;
        if (failedGeneration[mode] == PalAnimationService.INSTANCE.generation()) {
            return; // Already failed in this animation generation.
        }
        try {
            String animation = veil.absorbing
                    ? "arcana:absorbing_aura_invoke"
                    : "arcana:deflecting_aura_invoke";
            // Mirrored for left-handed players, so the gesture follows the main arm.
            veil.invocation = PalAnimationService.INSTANCE.play(player, animation,
                    AnimationOptions.builder()
                            .layer("arcana:deflecting_aura_gesture")
                            .priority(810)
                            .blendIn(3).blendOut(5)
                            .mirrored(player.getMainArm() == HumanoidArm.LEFT)
                            .firstPerson(true).thirdPerson(true)
                            .build());
        } catch (IllegalArgumentException | IllegalStateException error) {
            // Records the generation of the failure so later openings skip play until the
            // animation generation changes or clear resets it.
            failedGeneration[mode] = PalAnimationService.INSTANCE.generation();
            LogUtils.getLogger().warn("[Arcana] {} invocation unavailable: {}",
                    veil.absorbing ? "Absorbing Aura" : "Deflecting Aura", error.getMessage());
        }
    }

    private static void impact(DeflectingAuraVisuals.Hit p) {
        currentLevel();
        if (level == null || !level.dimension().location().equals(p.dimension())) {
            return;
        }
        var entity = level.getEntity(p.entityId());
        // Hits are dropped unless the id resolves to an entity carrying the packet's UUID.
        if (entity == null || !entity.getUUID().equals(p.target())) {
            return;
        }
        String part = "torso";
        // Hit height as a fraction of body height, with height floored at 0.1 to avoid dividing by
        // zero; 1.6 above the feet of a 1.8-tall entity gives 0.89, above 0.84, so head.
        double relativeY = (p.position().y - entity.getY()) / Math.max(0.1, entity.getBbHeight());
        double yaw = entity.getYRot() * Mth.DEG_TO_RAD;
        // Projects the horizontal offset onto (cos yaw, sin yaw) to give a signed sideways
        // distance; at height fraction 0.5 a side of 0.25 exceeds 0.19 and is positive, so
        // left_arm.
        double side = (p.position().x - entity.getX()) * Math.cos(yaw)
                + (p.position().z - entity.getZ()) * Math.sin(yaw);
        if (relativeY > 0.84) {
            part = "head";
        } else if (relativeY < 0.4) {
            part = side > 0.0 ? "left_leg" : "right_leg";
        } else if (Math.abs(side) > 0.19) {
            part = side > 0.0 ? "left_arm" : "right_arm";
        }
        while (hits.size() >= MAX_HITS) {
            hits.removeFirst();
        }
        hits.addLast(new Impact(p, ticks, part));
    }

    /**
     * Returns the brightest matching hit, fading linearly from 1 to 0 over 10 ticks; a hit at tick
     * 100 read at clock 104.5 gives 0.55. Hits count only while the player has a veil in the same
     * stance.
     */
    static float flash(AbstractClientPlayer player, String part, float partial) {
        float result = 0.0F;
        Veil current = state(player);
        for (Impact impact : hits) {
            if (impact.packet.target().equals(player.getUUID()) && impact.part.equals(part)
                    && current != null && current.absorbing == impact.packet.absorbing()) {
                result = Math.max(result, (float) Mth.clamp(
                        1.0 - (clock(partial) - impact.started) / 10.0, 0.0, 1.0));
            }
        }
        return result;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        currentLevel();
        if (level == null || Minecraft.getInstance().isPaused()) {
            // With no level or while paused the clock stops, so timers and fades freeze.
            return;
        }
        ticks++;
        Iterator<Map.Entry<UUID, Veil>> iterator = veils.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var veil = entry.getValue();
            var entity = level.getEntity(veil.entityId);
            // An active veil not refreshed by a packet for more than 120 ticks is treated as
            // switched off.
            if (ticks - veil.seen > 120 && veil.active) {
                veil.active = false;
                veil.stopped = ticks;
                stop(veil);
            }
            // Removes a veil that has been inactive for 10 ticks or whose loaded entity is dead or
            // carries another UUID; an entity that is merely not loaded does not remove it.
            if ((!veil.active && ticks - veil.stopped >= 10)
                    || (entity != null && (!entity.isAlive()
                    || !entity.getUUID().equals(entry.getKey())))) {
                stop(veil);
                iterator.remove();
            }
        }
        // Hits expire after 14 ticks, the same lifetime the world pass draws them for.
        hits.removeIf(hit -> ticks - hit.started > 14);
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Draws once per frame after particles, and only when there are hits to show.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        currentLevel();
        if (level == null || hits.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer edge = buffers.getBuffer(DeflectingAuraGeometry.EDGE);
        Matrix4f matrix = event.getPoseStack().last().pose();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Impact impact : hits) {
            // Impacts more than 48 blocks from the camera are skipped.
            if (impact.packet.position().distanceToSqr(camera) > 48.0 * 48.0) {
                continue;
            }
            double age = clock(partial) - impact.started;
            if (age < 0.0 || age > 14.0) {
                continue;
            }
            // Linear fade over the 14-tick lifetime: at age 7 it is 0.5.
            float fade = (float) Mth.clamp(1.0 - age / 14.0, 0.0, 1.0);
            Vec3 at = impact.packet.position().subtract(camera);
            Vec3 dir = impact.packet.direction();
            // Absorbed hits draw a ring and three strands that move from the hit point toward the
            // target's interpolated centre at 55% of its height, skipped once the target is gone
            // or dead.
            if (impact.packet.absorbing()) {
                var target = level.getEntity(impact.packet.entityId());
                if (target == null || !target.getUUID().equals(impact.packet.target()) || !target.isAlive()) {
                    continue;
                }
                Vec3 center = new Vec3(
                        Mth.lerp(partial, target.xo, target.getX()),
                        Mth.lerp(partial, target.yo, target.getY()) + target.getBbHeight() * 0.55,
                        Mth.lerp(partial, target.zo, target.getZ())).subtract(camera);
                int violet = DeflectingAuraGeometry.mix(
                        impact.packet.soulColor(), 0xEA81FF, 0.86F);
                double drawEnd = Mth.clamp(age / 11.0, 0.0, 1.0);
                // Smoothstep easing: drawEnd 0.5 gives 0.5, and at age 11 and beyond it reaches 1.
                double eased = drawEnd * drawEnd * (3.0 - 2.0 * drawEnd);
                // The ring travels 70% of the way to the centre while its radius shrinks from
                // 0.258 to 0.018.
                DeflectingAuraGeometry.ring(edge, matrix, at.lerp(center, eased * 0.70), dir,
                        0.24 * (1.0 - eased) + 0.018, 0.009, violet,
                        fade * 0.85F, -age * 0.12);
                // Builds a basis perpendicular to dir, switching the helper axis when dir is
                // nearly vertical so the cross product does not vanish.
                Vec3 side = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
                Vec3 up = dir.cross(side).normalize();
                // Three strands 120 degrees apart, turning 0.23 radians per tick around the impact
                // direction.
                for (int i = 0; i < 3; i++) {
                    double angle = i * Math.PI * 2 / 3 + age * 0.23;
                    Vec3 offset = side.scale(Math.cos(angle) * 0.12).add(up.scale(Math.sin(angle) * 0.12));
                    Vec3 from = at.add(offset).lerp(center, eased);
                    Vec3 to = at.add(offset.scale(0.4)).lerp(center, Math.min(1.0, eased + 0.18));
                    DeflectingAuraGeometry.line(edge, matrix, from, to, 0.012, violet, fade * 0.9F);
                    DeflectingAuraGeometry.line(edge, matrix, from, from.lerp(to, 0.4), 0.004, 0xFFEAFF, fade);
                }
                continue;
            }
            // Deflected hits draw a ring growing by 0.019 per tick and, for the first 7 ticks, a
            // streak moving out along dir.
            int color = DeflectingAuraGeometry.mix(impact.packet.soulColor(), 0xBAFFFF, 0.60F);
            DeflectingAuraGeometry.ring(edge, matrix, at, dir, 0.055 + age * 0.019,
                    0.008, color, fade * 0.65F, age * 0.075);
            if (age < 7.0) {
                Vec3 from = at.add(dir.scale(age * 0.07));
                Vec3 to = from.add(dir.scale(0.21 + age * 0.028));
                DeflectingAuraGeometry.line(edge, matrix, from, to, 0.018, color, fade * 0.85F);
                DeflectingAuraGeometry.line(edge, matrix, from, to, 0.005, 0xE9FFFF, fade);
            }
        }
        // Flushes the edge buffer so this geometry is drawn within this stage.
        buffers.endBatch(DeflectingAuraGeometry.EDGE);
    }
}
