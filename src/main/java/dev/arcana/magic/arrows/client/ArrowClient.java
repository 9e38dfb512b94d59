/*
 * Keeps the client-side state for arcane arrows and draws it. Packets arrive through three
 * callbacks registered at setup. Presence packets go into an owner-keyed map, cues into a flash
 * queue, and flights into a projectile-keyed map. Each entry is stamped with a private tick
 * counter. The client tick advances that counter, expires old entries, plays the charge sound and
 * samples projectile trails. The after-particles render pass then draws seals, charge meshes,
 * flashes and glows using the counter plus the partial tick. Every entry point first calls
 * currentLevel, which wipes all state when the client level changes; logout and resource reloads
 * also wipe it.
 */
package dev.arcana.magic.arrows.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.arrows.ArcanaArrowContent;
import dev.arcana.magic.arrows.ArrowVisuals;
import dev.arcana.magic.deflectingaura.DeflectionStatus;
import dev.arcana.magic.server.MagicSounds;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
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

/** Client-side arcane arrow presentation: charging seals, launch sparks, and projectile glow. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ArrowClient {

    /**
     * Latest presence packet for an owner and the tick it arrived; tick drops it once it is more
     * than 65 ticks old, so the owner must keep refreshing it.
     */
    private record Aiming(ArrowVisuals.Presence value, long seen) {}
    /**
     * A cue being displayed, with its start tick and an origin that may be snapped to this
     * client's cached bow anchor.
     */
    private record Flash(ArrowVisuals.Cue value, long started, Vec3 origin) {}
    /**
     * Last bow position computed while rendering; cue trusts it for 3 ticks and tick discards it
     * after 5.
     */
    private record BowAnchor(Vec3 position, long tick, boolean firstPerson) {}
    private record TrailPoint(Vec3 position, long tick) {}

    /**
     * Per-projectile glow state; the trail gains one sample per unpaused client tick while the
     * projectile moves and holds at most seven.
     */
    private static final class Flight {
        final ArrowVisuals.Flight value;
        final long started;
        final ArrayDeque<TrailPoint> trail = new ArrayDeque<>();

        Flight(ArrowVisuals.Flight value, long started) {
            this.value = value;
            this.started = started;
        }
    }

    /**
     * Insertion-ordered maps, so bound evicts the earliest-inserted key; re-putting an existing
     * key does not move it to the end.
     */
    private static final Map<UUID, Aiming> aiming = new LinkedHashMap<>();
    private static final Map<UUID, Flight> flights = new LinkedHashMap<>();
    private static final Map<UUID, BowAnchor> bowAnchors = new LinkedHashMap<>();
    private static final ArrayDeque<Flash> flashes = new ArrayDeque<>();
    /**
     * Level the stored state belongs to, compared by identity in currentLevel.
     */
    private static ClientLevel level;
    /**
     * Unpaused client ticks since the last clear; every stored age is measured against it.
     */
    private static long ticks;
    /**
     * Whether the local player was charging on the previous tick, so the charge sound plays only
     * when charging starts.
     */
    private static boolean charging;

    private ArrowClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Work is queued to run after parallel setup, and hooks this class's three handlers into
        // ArrowVisuals' client receiver.
        event.enqueueWork(() -> ArrowVisuals.clientReceiver(
                ArrowClient::presence,
                ArrowClient::cue,
                ArrowClient::flight));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ArcanaArrowContent.LIGHT_PROJECTILE, ArrowLightRenderer::new);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Reloads post clear onto the client thread through execute, the thread that tick and
        // render use for the same collections.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(ArrowClient::clear));
    }

    /**
     * Resets ticks together with every collection, because stored tick stamps mean nothing against
     * a restarted counter.
     */
    private static void clear() {
        aiming.clear();
        flights.clear();
        bowAnchors.clear();
        flashes.clear();
        level = null;
        ticks = 0;
        charging = false;
    }

    /**
     * A changed level, including null after leaving a world, discards everything before the new
     * level is adopted, so entries never outlive their world.
     */
    private static void currentLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    /**
     * False while no level is loaded, so packets that arrive early are dropped.
     */
    private static boolean dimension(ResourceLocation value) {
        return level != null && level.dimension().location().equals(value);
    }

    /**
     * Evicts the oldest-inserted keys until the size is below cap, leaving room for exactly one
     * new key. Callers invoke it only for keys not yet present, so refreshing an existing key
     * never evicts. With cap 128 and 128 entries, one is removed and the following put brings the
     * map back to 128.
     */
    private static <T> void bound(Map<UUID, T> map, int cap) {
        while (map.size() >= cap) {
            Iterator<UUID> it = map.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * A zero mask means the owner stopped aiming and removes the entry; any other mask stores the
     * packet and restarts its 65-tick lifetime.
     */
    private static void presence(ArrowVisuals.Presence value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        if (value.mask() == 0) {
            aiming.remove(value.owner());
        } else {
            if (!aiming.containsKey(value.owner())) bound(aiming, 128);
            aiming.put(value.owner(), new Aiming(value, ticks));
        }
    }

    private static void cue(ArrowVisuals.Cue value) {
        currentLevel();
        if (!dimension(value.dimension()) || value.mask() == 0) return;
        // Cues more than 80 blocks from the camera (squared distance 6400) are ignored.
        if (value.position().distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) > 80 * 80) return;
        while (flashes.size() >= 64) flashes.removeFirst();
        BowAnchor cached = bowAnchors.get(value.owner());
        Vec3 origin = value.position();
        // Launch cues, but not impacts, start from this client's bow anchor when that anchor is at
        // most 3 ticks old and within 2.5 blocks of the reported position. The flash then lines up
        // with the drawn seals. An anchor from tick 40 is used for a cue at tick 43 but not at
        // tick 44.
        if (!value.impact() && cached != null && ticks - cached.tick <= 3
                && cached.position.distanceToSqr(origin) < 2.5 * 2.5) {
            origin = cached.position;
        }
        flashes.addLast(new Flash(value, ticks, origin));
    }

    private static void flight(ArrowVisuals.Flight value) {
        currentLevel();
        if (!dimension(value.dimension()) || value.mask() == 0) return;
        if (!flights.containsKey(value.projectile())) bound(flights, 128);
        // A fresh Flight replaces any existing entry, which restarts its age and empties its
        // trail.
        flights.put(value.projectile(), new Flight(value, ticks));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        currentLevel();
        // Returning before the increment freezes every age while the game is paused.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        aiming.entrySet().removeIf(e -> ticks - e.getValue().seen > 65);
        bowAnchors.entrySet().removeIf(e -> ticks - e.getValue().tick > 5);
        // These lifetimes match the flash durations used in render: 10 ticks for impacts and 7 for
        // launches.
        flashes.removeIf(f -> ticks - f.started > (f.value.impact() ? 10 : 7));

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Charging needs local bow use and a live presence entry, so the sound plays only when the
        // server has announced elements.
        boolean drawing = player != null && drawing(player) && aiming.containsKey(player.getUUID());
        if (drawing && !charging) {
            ArrowVisuals.Presence value = aiming.get(player.getUUID()).value;
            // Pitch falls by 0.045 per active element; with three elements it is 1.1 − 0.135 =
            // 0.965.
            level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                    MagicSounds.sound("arrow_charge"), SoundSource.PLAYERS,
                    0.35F, 1.1F - Integer.bitCount(value.mask()) * 0.045F, false);
        }
        charging = drawing;

        var it = flights.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Flight flight = e.getValue();
            Entity entity = level.getEntity(flight.value.entityId());
            // A flight is dropped after 200 ticks in any case. It is also dropped after 20 ticks
            // if its entity id does not resolve; within those 20 ticks it waits.
            if (ticks - flight.started > 200 || (entity == null && ticks - flight.started > 20)) {
                it.remove();
                continue;
            }
            if (entity == null) continue;
            // The entry is dropped when the id now belongs to an entity with another UUID, when
            // the entity is removed, or when a DeflectionStatus entity reports it can no longer
            // deflect.
            if (!e.getKey().equals(entity.getUUID()) || entity.isRemoved() || entity instanceof DeflectionStatus status && !status.arcanaCanDeflect()) {
                it.remove();
                continue;
            }
            // Below a squared speed of 0.001 (about 0.03 blocks per tick) the trail is emptied, so
            // a stuck projectile leaves no streak but keeps its entry.
            if (entity.getDeltaMovement().lengthSqr() < 0.001) {
                flight.trail.clear();
                continue;
            }
            flight.trail.addLast(new TrailPoint(entity.position(), ticks));
            while (flight.trail.size() > 7) flight.trail.removeFirst();
        }
    }

    /**
     * The same test gates the charge sound in tick and the drawing of seals for each player in
     * render.
     */
    private static boolean drawing(net.minecraft.client.player.AbstractClientPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !player.isInvisible()
                && player.isUsingItem()
                && player.getUseItem().getItem() instanceof BowItem;
    }

    /**
     * Yaw uses rotLerp so interpolation takes the short way across the ±180° wrap.
     */
    private static Vec3 direction(net.minecraft.client.player.AbstractClientPlayer player, float partial) {
        return Vec3.directionFromRotation(
                Mth.lerp(partial, player.xRotO, player.getXRot()),
                Mth.rotLerp(partial, player.yRotO, player.getYRot())).normalize();
    }

    /**
     * Bow position is chosen in three ways. First choice is the animated hand bone, if it matches
     * the view mode and lies within 2.5 blocks of the eyes. Failing that, first person uses a
     * fixed offset from the camera, and third person uses an offset from the interpolated eye.
     * Every result is cached in bowAnchors for cue snapping.
     */
    private static Vec3 anchor(net.minecraft.client.player.AbstractClientPlayer player, Vec3 forward, Vec3 camera,
            float partial, boolean first) {
        double yaw = Mth.rotLerp(partial, player.yRotO, player.getYRot()) * Mth.DEG_TO_RAD;
        // Horizontal vector perpendicular to the yaw; up is then derived from it and forward.
        Vec3 right = new Vec3(-Math.cos(yaw), 0D, -Math.sin(yaw));
        Vec3 up = right.cross(forward).normalize();
        // Side is +1 for a right main arm and flips for an off-hand draw, so a left-handed player
        // using the off hand resolves to right_hand.
        int sign = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        if (player.getUsedItemHand() == InteractionHand.OFF_HAND) sign = -sign;
        Optional<BoneTransform> hand = BoneTransformService.INSTANCE.getBoneTransform(player,
                sign > 0 ? "right_hand" : "left_hand", partial);
        if (hand.isPresent() && hand.get().firstPerson() == first
                && hand.get().position().distanceToSqr(player.getEyePosition(partial)) < 2.5 * 2.5) {
            // The hand bone is nudged 0.14 forward and 0.04 up toward the bow grip.
            Vec3 at = hand.get().position().add(forward.scale(0.14D)).add(up.scale(0.04D));
            if (!bowAnchors.containsKey(player.getUUID())) bound(bowAnchors, 128);
            bowAnchors.put(player.getUUID(), new BowAnchor(at, ticks, first));
            return at;
        }
        if (first) {
            Vec3 at = camera.add(forward.scale(0.72D)).add(right.scale(0.23D * sign)).add(up.scale(-0.12D));
            if (!bowAnchors.containsKey(player.getUUID())) bound(bowAnchors, 128);
            bowAnchors.put(player.getUUID(), new BowAnchor(at, ticks, true));
            return at;
        }
        // In third person the eye is rebuilt from the interpolated position plus eye height, not
        // taken from the camera.
        Vec3 eye = new Vec3(
                Mth.lerp(partial, player.xo, player.getX()),
                Mth.lerp(partial, player.yo, player.getY()) + player.getEyeHeight(),
                Mth.lerp(partial, player.zo, player.getZ()));
        Vec3 at = eye.add(forward.scale(0.79D)).add(right.scale(0.19D * sign)).add(up.scale(-0.12D));
        if (!bowAnchors.containsKey(player.getUUID())) bound(bowAnchors, 128);
        bowAnchors.put(player.getUUID(), new BowAnchor(at, ticks, false));
        return at;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // This event fires for every stage; only the after-particles stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        currentLevel();
        // Returns early when there is no level, or when all three collections are empty (&& binds
        // tighter than ||).
        if (level == null || aiming.isEmpty() && flashes.isEmpty() && flights.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional tick clock that keeps spin and flow smooth between ticks.
        double clock = ticks + partial;

        // Seals use their own render type and are flushed before the mesh pass begins.
        VertexConsumer seals = buffers.getBuffer(ArrowGeometry.SEALS);
        for (Aiming state : aiming.values()) {
            ArrowVisuals.Presence packet = state.value;
            Entity entity = level.getEntity(packet.entityId());
            // Skips stale packets whose entity id now resolves to another player, players no
            // longer drawing, and players beyond 64 blocks.
            if (!(entity instanceof net.minecraft.client.player.AbstractClientPlayer player)
                    || !player.getUUID().equals(packet.owner()) || !drawing(player)
                    || player.distanceToSqr(camera) > 64 * 64) continue;
            boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
            Vec3 forward = direction(player, partial);
            // Made camera-relative because the pose matrix is relative to the camera.
            Vec3 origin = anchor(player, forward, camera, partial, first).subtract(camera);
            double drawn = player.getTicksUsingItem() + partial;
            int tiers = Integer.bitCount(packet.mask());
            int slot = 0;
            // Four element bits; slot counts active elements in order, placing each one 0.10
            // further along forward.
            for (int element = 0; element < 4; element++) {
                if ((packet.mask() & 1 << element) == 0) continue;
                // Tiers are packed two bits per element, so element 2 reads bits 4–5.
                int tier = (packet.packedTiers() >> element * 2) & 3;
                // Slot n starts growing 2 + 3n ticks into the draw and reaches full size 5 ticks
                // later. For slot 1, drawn 5 gives 0, 7.5 gives 0.5 and 10 gives 1. An ungrown
                // slot still advances slot, so later seals keep their places.
                double grow = Math.clamp((drawn - 2D - slot * 3D) / 5D, 0D, 1D);
                if (grow <= 0D) {
                    slot++;
                    continue;
                }
                // Size is 0.13, plus 0.018 per slot and per tier, scaled by 1.2 in third person
                // and eased from 0.35 to 1. Slot 0 at tier 2, fully grown in first person, gives
                // 0.166.
                double ellipse = 0.13D + slot * 0.018D + tier * 0.018D;
                ellipse *= (first ? 1D : 1.2D) * (0.35D + 0.65D * Math.sin(grow * Math.PI / 2D));
                // Even elements turn at 0.037 rad per tick and odd ones the other way at 0.032,
                // each offset by π/4.
                double spin = clock * (element % 2 == 0 ? 0.037D : -0.032D) + element * Math.PI / 4D;
                Vec3 center = origin.add(forward.scale(slot * 0.10D));
                ArrowGeometry.seal(seals, matrix, center, forward, ellipse, spin,
                        element, (float) (0.75D * grow));
                // Tier 2 adds a fainter, counter-rotating seal slightly ahead.
                if (tier == 2) {
                    ArrowGeometry.seal(seals, matrix, center.add(forward.scale(0.018D)), forward,
                            ellipse * 1.16D, -spin * 0.65D, element, (float) (0.24D * grow));
                }
                slot++;
            }
        }
        buffers.endBatch(ArrowGeometry.SEALS);

        // A single mesh buffer serves charge rings, flashes and flight glows, and it is flushed
        // once at the end.
        VertexConsumer mesh = buffers.getBuffer(ArrowGeometry.MESH);
        for (Aiming state : aiming.values()) {
            ArrowVisuals.Presence packet = state.value;
            Entity entity = level.getEntity(packet.entityId());
            if (!(entity instanceof net.minecraft.client.player.AbstractClientPlayer player)
                    || !player.getUUID().equals(packet.owner()) || !drawing(player)
                    || player.distanceToSqr(camera) > 64 * 64) {
                continue;
            }
            boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
            Vec3 forward = direction(player, partial);
            Vec3 origin = anchor(player, forward, camera, partial, first).subtract(camera);
            Vec3 right = ArrowGeometry.right(forward);
            Vec3 up = forward.cross(right).normalize();
            double drawn = player.getTicksUsingItem() + partial;
            int tiers = Integer.bitCount(packet.mask());
            int slot = 0;
            // The tip sits past the last slot: 0.13 plus 0.10 per active element.
            Vec3 tip = origin.add(forward.scale(0.13D + tiers * 0.10D));
            for (int element = 0; element < 4; element++) {
                if ((packet.mask() & 1 << element) == 0) continue;
                int tier = (packet.packedTiers() >> element * 2) & 3;
                double grow = Math.clamp((drawn - 2D - slot * 3D) / 5D, 0D, 1D);
                if (grow <= 0D) {
                    slot++;
                    continue;
                }
                double radius = 0.13D + slot * 0.018D + tier * 0.018D;
                radius *= (first ? 1D : 1.2D) * (0.35D + 0.65D * Math.sin(grow * Math.PI / 2D));
                double spin = clock * (element % 2 == 0 ? 0.037D : -0.032D) + element * Math.PI / 4D;
                Vec3 center = origin.add(forward.scale(slot * 0.10D));
                int color = ArrowGeometry.COLORS[element];
                ArrowGeometry.ring(mesh, matrix, center, forward, radius * 1.04D, 0.0024D,
                        color, 0.55F * (float) grow, -spin, true);
                // After 18 ticks of drawing, three shards per ring stream from the rim to the tip.
                // Their alpha, sin(flow·π), peaks halfway.
                if (drawn > 18D) {
                    // Flow cycles from 0 to 1; at clock 100 element 1 gives (9 + 0.23) % 1 = 0.23.
                    double flow = (clock * 0.09D + element * 0.23D) % 1D;
                    for (int i = 0; i < 3; i++) {
                        double angle = i * Math.PI * 2D / 3D + spin;
                        Vec3 rim = center.add(right.scale(Math.cos(angle) * radius))
                                .add(up.scale(Math.sin(angle) * radius));
                        Vec3 shard = rim.lerp(tip, flow);
                        Vec3 tangent = tip.subtract(rim).normalize();
                        ArrowGeometry.shard(mesh, matrix, shard, tangent, 0.023D, 0.006D, color,
                                (float) (0.7D * Math.sin(flow * Math.PI)));
                    }
                    double core = clock * 0.18D + element * Math.PI / 2D;
                    Vec3 spark = tip.add(right.scale(Math.cos(core) * 0.016D))
                            .add(up.scale(Math.sin(core) * 0.016D));
                    ArrowGeometry.shard(mesh, matrix, spark, forward, 0.035D + tier * 0.006D,
                            0.007D, color, 0.85F);
                }
                slot++;
            }
        }

        for (Flash flash : flashes) {
            ArrowVisuals.Cue value = flash.value;
            double age = clock - flash.started;
            double duration = value.impact() ? 10D : 7D;
            if (age < 0D || age > duration || value.position().distanceToSqr(camera) > 80 * 80) continue;
            // Alpha falls from 1 to 0 with exponent 1.3; at half the duration it is about 0.41.
            float alpha = (float) Math.pow(1D - age / duration, 1.3D);
            Vec3 center = flash.origin.subtract(camera);
            Vec3 forward = value.direction();
            Vec3 right = ArrowGeometry.right(forward);
            Vec3 up = forward.cross(right).normalize();
            int slot = 0;
            for (int element = 0; element < 4; element++) {
                if ((value.mask() & 1 << element) == 0) continue;
                int tier = (value.packedTiers() >> element * 2) & 3;
                int color = ArrowGeometry.COLORS[element];
                // Impact rings grow with age and tier. Launch rings shrink by age/8; slot 0 at age
                // 4 gives 0.21 × 0.5 = 0.105.
                double radius = value.impact()
                        ? (0.10D + age * 0.11D) * (1D + tier * 0.18D)
                        : (0.21D + slot * 0.025D) * (1D - age / 8D);
                ArrowGeometry.ring(mesh, matrix, center.add(forward.scale(slot * 0.035D)), forward,
                        radius, 0.009D, color, alpha * 0.8F, age * 0.060D + slot, true);
                // Impacts throw 8 + 2·tier shards outward; launches send 3 shards forward.
                int shards = value.impact() ? 8 + tier * 2 : 3;
                for (int i = 0; i < shards; i++) {
                    double angle = i * Math.PI * 2D / shards + element * 0.7D;
                    double expand = value.impact() ? age * 0.075D : radius * 0.7D;
                    Vec3 outward = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                    Vec3 point = center.add(outward.scale(expand))
                            .add(forward.scale(value.impact() ? -0.015D * age : age * 0.13D));
                    ArrowGeometry.shard(mesh, matrix, point, value.impact() ? outward : forward,
                            value.impact() ? 0.09D : 0.055D, 0.012D, color, alpha);
                }
                slot++;
            }
        }

        int projectiles = 0;
        for (Flight flight : flights.values()) {
            // The counter rises for every entry visited, including skipped ones, so at most 64
            // entries are examined per frame.
            if (projectiles++ >= 64) break;
            Entity entity = level.getEntity(flight.value.entityId());
            if (!(entity instanceof net.minecraft.world.entity.projectile.Projectile)
                    || !entity.getUUID().equals(flight.value.projectile())
                    || entity.distanceToSqr(camera) > 64 * 64) continue;
            Vec3 head = new Vec3(
                    Mth.lerp(partial, entity.xo, entity.getX()),
                    Mth.lerp(partial, entity.yo, entity.getY()),
                    Mth.lerp(partial, entity.zo, entity.getZ())).subtract(camera);
            Vec3 motion = entity.getDeltaMovement();
            // Slow projectiles are skipped, matching tick, which clears their trails.
            if (motion.lengthSqr() < 0.001D) continue;
            Vec3 forward = motion.normalize();
            Vec3 right = ArrowGeometry.right(forward);
            Vec3 up = forward.cross(right).normalize();
            int layer = 0;
            int total = Integer.bitCount(flight.value.mask());
            for (int element = 0; element < 4; element++) {
                if ((flight.value.mask() & 1 << element) == 0) continue;
                int color = ArrowGeometry.COLORS[element];
                int tier = (flight.value.packedTiers() >> element * 2) & 3;
                // Layers are spaced 2π/total apart around the flight axis and rotate 0.5 rad per
                // tick at radius 0.035.
                double phase = clock * 0.50D + layer * Math.PI * 2D / total;
                Vec3 offset = right.scale(Math.cos(phase) * 0.035D)
                        .add(up.scale(Math.sin(phase) * 0.035D));
                ArrowGeometry.shard(mesh, matrix, head.add(offset), forward,
                        0.12D + tier * 0.035D, 0.017D, color, 0.9F);
                Vec3 previous = null;
                int point = 0;
                int size = flight.trail.size();
                for (TrailPoint sample : flight.trail) {
                    // tick stamps its newest sample with the current counter, so that sample is
                    // skipped and the closing segment runs to the interpolated head.
                    if (sample.tick >= ticks) break;
                    Vec3 position = sample.position.subtract(camera).add(offset);
                    if (previous != null) {
                        // Older segments are fainter; with seven samples, the segment ending at
                        // point 6 has alpha 6/7 × 0.5 ≈ 0.43.
                        float alpha = (float) point / Math.max(1, size) * 0.50F;
                        ArrowGeometry.beam(mesh, matrix, previous, position,
                                0.008D + tier * 0.003D, color, alpha);
                    }
                    previous = position;
                    point++;
                }
                // Joins the last drawn sample to the live interpolated head.
                if (previous != null) {
                    ArrowGeometry.beam(mesh, matrix, previous, head.add(offset),
                            0.014D, color, 0.7F);
                }
                layer++;
            }
        }
        buffers.endBatch(ArrowGeometry.MESH);
    }
}
