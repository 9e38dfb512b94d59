package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.magic.arts.unique.PastSelf;
import dev.arcana.magic.client.ArcanaKeys;
import dev.arcana.magic.client.ArcanaScreen;
import dev.arcana.magic.client.FlightClient;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.Revelations;
import dev.arcana.magic.eyes.EyePackets;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.scouter.ScouterPackets;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the Demon Eyes: key bindings, received state, gravity,
 * gaze reading and the drawing of eyes and effects.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class EyeClient {

    public static final KeyMapping LEFT  = key("eye_left",  GLFW.GLFW_KEY_Z);
    public static final KeyMapping RIGHT = key("eye_right", GLFW.GLFW_KEY_B);
    public static final KeyMapping[] KEYS = { LEFT, RIGHT };

    /** How far the gaze reaches when reading what we look at. */
    public static final double READ_RANGE = 48.0;

    /**
     * One player's look as last received, with the times used to animate
     * its eyes opening and closing.
     */
    static final class Seen {
        EyePackets.Look look;
        long at;                              // when the current look arrived
        /**
         * Long.MIN_VALUE marks a side that has never opened or closed. Any elapsed time measured
         * from it is vast, so no animation plays for it.
         */
        final long[] opened = { Long.MIN_VALUE, Long.MIN_VALUE };
        final long[] closed = { Long.MIN_VALUE, Long.MIN_VALUE };
        final String[] closedEye = { "", "" }; // the eye that closed on each side
        /** Per-eye scratch arrays reused while drawing. */
        final float[][] eyes = new float[2][];
        /** When this entity's eyes were last drawn. */
        long drawnAt;

        /** Ticks an eye still has open, counted down from when the look arrived. */
        int remaining(int side) {
            // With no look received yet, both eyes count as closed.
            if (look == null) return 0;
            long closes = look.open(side);
            // A value of zero or below means the side was sent closed, so no countdown applies.
            if (closes <= 0) return 0;
            // Look times are in game ticks and wall time in milliseconds; dividing by 50 turns the
            // milliseconds since arrival into ticks at 20 per second. For example, 3,000 ms after
            // arrival is 60 ticks gone, so an eye sent with 100 ticks has 40 left.
            long elapsed = (Util.getMillis() - at) / 50;
            return (int) Math.max(0, closes - elapsed);
        }
    }

    /** A flash playing out, and when it arrived. */
    record Moment(EyePackets.Flash flash, long at) {}

    /** A ceremony being shown. `ended` is when we heard the call end, or 0
     *  while it is still ongoing. */
    record Call(EyePackets.Ceremony ceremony, long at, long ended) {}

    static final Map<UUID, Seen> LOOKS = new HashMap<>();
    static EyePackets.Self self;
    static long selfAt;

    /** The last reading received. */
    static EyePackets.Identify reading;
    static long readingAt;
    /** Since when the current target has been read. */
    static long readSince;
    static int gazeEntity = -1;
    static int gazeTicks;
    static BlockPos gazeBlock;
    static long askedAt;

    /** The last Seer markers, and when they arrived. */
    static List<EyePackets.Marker> markers = List.of();
    static long markersAt;
    /** The All-Seeing markers, while overseeing. */
    static List<EyePackets.Marker> oversight = List.of();
    static boolean overseeing;
    /** When the oversight state was last heard of. */
    static long oversightAt;
    /** When overseeing last began. */
    static long oversightSince;
    /** The last trails received, and when. */
    static List<EyePackets.Trail> trails = List.of();
    static long trailsAt;
    /** Entity ids hidden from our sight. */
    static Set<Integer> veiled = Set.of();
    static List<ScouterPackets.Signal> readings = List.of();
    static long readingsAt;
    /** The last Precognition futures, by entity id. */
    static Map<Integer, EyePackets.Future> futures = Map.of();
    static long futuresAt;
    /** The moments still playing out. */
    static final List<Moment> MOMENTS = new ArrayList<>();
    /** The ceremonies being shown, by id. */
    static final Map<UUID, Call> CALLS = new LinkedHashMap<>();
    /** Times the eyes have been drawn. */
    static int draws;

    /** The channel key we believe is still held, so its release can be reported. */
    private static final boolean[] CHANNEL_HELD = new boolean[2];

    private EyeClient() {}

    /**
     * The active gravity mode, announced by the server.
     * 0 normal, 1 no fall, 2 weightless.
     */
    private static int gravity;
    private static ClientLevel gravityWorld;

    /** The gravity mode in force. */
    public static int gravity() { return gravity; }

    /** Shapes a tick's motion under the active gravity mode. Weightless is
     *  mode 2; otherwise no-fall applies. */
    public static Vec3 restrain(Vec3 motion, boolean onGround, boolean flying) {
        if (gravity == 0) return motion;
        if (gravity == 2) {
            // Weightless: on the ground, upward motion is dropped. In the air, there is a steady
            // pull of 0.1 down per tick, clamped between 0.18 and 1.6 downward. For example,
            // motion.y 0.5 becomes max(-1.6, min(-0.18, 0.4)), which is -0.18.
            double y = onGround ? Math.min(0, motion.y)
                    : Math.max(-1.6, Math.min(-0.18, motion.y - 0.1));
            return new Vec3(motion.x * 0.95, y, motion.z * 0.95);
        }
        // No fall: damp horizontal motion and cap the vertical speed.
        double y = (flying && !onGround) ? Math.min(-0.25, motion.y)
                : Math.min(0.12, motion.y);
        return new Vec3(motion.x * 0.7, y, motion.z * 0.7);
    }

    /**
     * Applies the gravity mode to our own motion each tick, unless flight
     * is active.
     */
    @SubscribeEvent
    public static void gravityTick(ClientTickEvent.Pre event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // While flight is active, that system owns the player's motion, and gravity is left alone.
        if (player == null || gravity == 0 || FlightClient.active(player)) {
            return;
        }
        player.setDeltaMovement(restrain(player.getDeltaMovement(),
                player.onGround(), player.getAbilities().flying));
        // Weightlessness turns off creative flight.
        if (gravity == 2) {
            // Flight is switched off every tick, so toggling it back on has no effect while
            // weightless.
            player.getAbilities().flying = false;
        }
    }

    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.arcana." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, code, "key.categories.arcana");
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(LEFT);
        event.register(RIGHT);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receiver is registered from the main-thread work queue rather than straight from the
        // setup event.
        event.enqueueWork(() -> EyePackets.clientReceiver(EyeClient::receive));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(model);
            // Skin models without a player renderer are skipped.
            if (renderer != null) {
                renderer.addLayer(new EyeLayer(renderer));
            }
        }
    }

    /** The Demon Eyes HUD, drawn above the crosshair. */
    @SubscribeEvent
    public static void gui(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("arcana", "demon_eyes"),
                (graphics, delta) ->
                        GuardClient.draw("Demon Eyes (effects)", graphics.pose(),
                                () -> EyeHud.render(graphics, delta)));
    }

    /** World rendering of the eye effects at their render stages. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            GuardClient.draw("Demon Eyes (effects)", event.getPoseStack(),
                    () -> EyeWorld.entities(event));
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw("Demon Eyes (effects)", event.getPoseStack(), () -> EyeWorld.render(event));
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // This step only updates the camera state for the HUD. It is not wrapped in a guarded
            // draw.
            EyeHud.camera(event);
        }
    }

    /** Forget everything when the session ends, so state from one world
     *  does not carry into the next. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Drop all of our client-side state from the last world. */
    static void clear() {
        gravity = 0;
        gravityWorld = null;
        Arrays.fill(CHANNEL_HELD, false);
        LOOKS.clear();
        self = null;
        reading = null;
        gazeEntity = -1; gazeTicks = 0; gazeBlock = null;
        markers = List.of();
        trails = List.of();
        veiled = Set.of();
        oversight = List.of();
        overseeing = false;
        readings = List.of();
        futures = Map.of();
        futuresAt = 0;
        MOMENTS.clear();
        CALLS.clear();
        EyeSight.reset();
        EyeWorld.clear();
    }

    private static void receive(CustomPacketPayload payload) {
        long now = Util.getMillis();
        switch (payload) {
            case EyePackets.Gravity mode -> {
                gravity = mode.strength();
                gravityWorld = Minecraft.getInstance().level;
            }
            case EyePackets.Self self -> {
                // This is captured before self is replaced, so the menu refresh below fires only
                // when the player moves between knowing no eyes and knowing some.
                boolean had = hasAny();
                EyePackets.Self before = EyeClient.self;
                EyeClient.self = self;
                selfAt = now;
                // Every newly known eye is revealed.
                boolean awakened = false;
                // On the first Self after login there is no earlier state to compare with, so eyes
                // already known are not announced again.
                if (before != null) {
                    for (String id : self.known()) {
                        if (!before.known().contains(id)) {
                            reveal(self, id);
                            awakened = true;
                        }
                    }
                }
                if (!self.notice().isBlank()) {
                    // A notice that comes with a newly known eye shows as learned.
                    notice(self.noticeText(), self.error(), awakened && !self.error());
                }
                if (Minecraft.getInstance().screen instanceof EyeScreen screen) screen.changed();
                // The menu changes when the player gains or loses all eyes.
                if (had != hasAny() && Minecraft.getInstance().screen instanceof ArcanaScreen arcana) {
                    arcana.refresh();
                }
            }
            case EyePackets.Look look  -> look(look, now);
            case EyePackets.Identify r -> {
                // The read-since time restarts only when the target changes, so repeated readings
                // of the same target do not restart its animation. pos() is compared with != as a
                // primitive, packed the same way as BlockPos.asLong() in gaze.
                if (reading == null || reading.entityId() != r.entityId() || reading.pos() != r.pos()) {
                    readSince = now;
                }
                reading = r;
                readingAt = now;
            }
            case EyePackets.Seer seer -> {
                markers = seer.markers();
                markersAt = now;
            }
            case EyePackets.Oversight oversight -> {
                // The start time is set only on the change from not overseeing to overseeing.
                // overseeing() also treats a lapsed refresh as off, so a renewal after a gap
                // counts as a new start.
                if (oversight.on() && !overseeing()) {
                    oversightSince = now;
                }
                overseeing = oversight.on();
                oversightAt = now;
                // While the state is off, the last markers are kept but not shown, because the
                // debug view and any readers check overseeing() first.
                if (oversight.on()) EyeClient.oversight = oversight.markers();
            }
            case EyePackets.Traces traces -> {
                trails = traces.trails();
                trailsAt = now;
            }
            // The set is copied, so later packets replace it rather than change it.
            case EyePackets.Veil veil -> veiled = new HashSet<>(veil.hidden());
            case EyePackets.Readings r -> {
                readings = r.scan().signals();
                readingsAt = now;
            }
            case EyePackets.Futures f -> {
                // Each Futures packet replaces the whole map. If two futures share an entity id,
                // the later one wins.
                Map<Integer, EyePackets.Future> on = new HashMap<>();
                for (EyePackets.Future future : f.futures()) {
                    on.put(future.entityId(), future);
                }
                futures = on;
                futuresAt = now;
            }
            case EyePackets.Flash flash -> {
                MOMENTS.add(new Moment(flash, now));
                // The list is capped at 48 flashes by dropping the oldest. The tick also drops any
                // flash older than 2.5 s.
                if (MOMENTS.size() > 48) MOMENTS.removeFirst();
                EyeWorld.moment(flash);
            }
            case EyePackets.Ceremony ceremony -> {
                Call existing = CALLS.get(ceremony.id());
                // An end that arrives with no known start still creates a call, which begins and
                // ends at the same moment so its ending can be shown.
                if (ceremony.ending()) {
                    // Mark the call as ended, keeping when it began.
                    if (existing != null) CALLS.put(ceremony.id(),
                            new Call(existing.ceremony, existing.at, now));
                    else CALLS.put(ceremony.id(), new Call(ceremony, now, now));
                } else {
                    // A beat: start the call unless one is already running.
                    if (existing == null || existing.ended != 0) CALLS.put(ceremony.id(), new Call(ceremony, now, 0));
                }
            }
            default -> {}
        }
    }

    private static void look(EyePackets.Look next, long now) {
        Seen seen = LOOKS.computeIfAbsent(next.player(), id -> new Seen());
        EyePackets.Look before = seen.look;
        for (int side = 0; side < 2; side++) {
            // An eye counts as open before this look only if its countdown has not yet run out. If
            // the earlier look expired on its own, the new look is treated as a fresh opening, not
            // a change.
            boolean wasOpen = before != null && before.open(side) > 0 && seen.remaining(side) > 0;
            boolean isOpen  = next.open(side) > 0;
            // A different eye in the same socket counts as a change even while the side stays
            // open. That replays both the close of the old eye and the open of the new one.
            boolean changed = before == null || !before.eye(side).equals(next.eye(side));

            if (isOpen && (!wasOpen || changed)) {
                // A fresh opening animates; otherwise the eye shows as long open.
                seen.opened[side] = next.fresh() ? now : now - 60_000L;
            }
            if (wasOpen && (!isOpen || changed)) {
                seen.closed[side] = now;
                // Remember which eye closed, for the closing animation.
                seen.closedEye[side] = before.eye(side);
            }
        }
        // The new look and its arrival time are stored only after the loop, because remaining()
        // above must still measure against the previous look.
        seen.look = next;
        seen.at = now;
    }

    /**
     * Announces an eye the player has just come to know, with a hint on how
     * it is used.
     */
    private static void reveal(EyePackets.Self self, String id) {
        Eyes.Kind kind = Eyes.get(id);
        if (kind == null) return;
        // Say which side the eye is on, and whether it needs a key.
        int side = self.left().equals(kind.id()) ? 0 : self.right().equals(kind.id()) ? 1 : -1;
        Component hint = side < 0
                ? Component.translatable("arcana.hud.eye_reveal.unset", ArcanaKeys.label(ArcanaKeys.MENU))
                : kind.passive()
                        ? Component.translatable(side == 0
                                ? "arcana.hud.eye_reveal.left.passive"
                                : "arcana.hud.eye_reveal.right.passive")
                        : Component.translatable(side == 0
                                ? "arcana.hud.eye_reveal.left.active"
                                : "arcana.hud.eye_reveal.right.active",
                                ArcanaKeys.label(KEYS[side]));
        Revelations.demonEye(kind.id(), kind.nameText(), kind.summaryText(), hint);
    }

    /** Shows an eye message to the player. */
    static void notice(Component text, boolean error) {
        notice(text, error, false);
    }

    static void notice(Component text, boolean error, boolean learned) {
        // A transient message, and also in the eye menu when it is open.
        MagicClient.INSTANCE.show(text, learned ? "LEARNED" : error ? "ERROR" : "INFO", 80);
        if (Minecraft.getInstance().screen instanceof EyeScreen screen) screen.notice(text, error);
    }

    // ===== Queries =====

    public static Eyes.Kind eye(int side) { return self == null ? null : Eyes.get(self.eye(side)); }

    public static int open(int side) {
        if (self == null) return 0;
        long closes = self.open(side);
        if (closes <= 0) return 0;
        // The same count of milliseconds into ticks as in Seen.remaining, measured from when Self
        // arrived.
        return (int) Math.max(0, closes - (Util.getMillis() - selfAt) / 50);
    }

    public static int cooldown(String id) {
        if (self == null) return 0;
        long ready = self.cooldown(id);
        if (ready <= 0) return 0;
        return (int) Math.max(0, ready - (Util.getMillis() - selfAt) / 50);
    }

    /** Whether this eye is marked hidden for our own player. */
    public static boolean hidden(String id) { return self != null && self.hidden().contains(id); }

    public static boolean seeing(String id) {
        if (self == null || Minecraft.getInstance().player == null) return false;
        for (int side = 0; side < 2; side++) {
            if (id.equals(self.eye(side))) {
                Eyes.Kind kind = Eyes.get(id);
                // A passive eye sees unless it is hidden. An active eye sees only while its side
                // is open. If the same id sits in both sockets, only the left one is checked.
                return kind != null && (kind.passive() ? !hidden(id) : open(side) > 0);
            }
        }
        return false;
    }

    /** Whether the eye is set in either of our sockets, open or not. */
    public static boolean has(String id) {
        return self != null && (id.equals(self.left()) || id.equals(self.right()));
    }

    /** Whether an All-Seeing Eye is serving us right now. */
    static boolean overseeing() {
        // Lapses if the server stops refreshing it.
        return overseeing && Util.getMillis() - oversightAt < 3_000;
    }

    /** Whether we know any eye at all. */
    public static boolean hasAny() { return self != null && !self.known().isEmpty(); }

    /** Whether the Magic Power eye is seeing. */
    public static boolean manaSight() {
        // The Guard check runs first, so the eye is only queried when the guard allows this
        // feature to run.
        return Guard.enter("Demon Eyes (effects)") && seeing("magic_power");
    }

    /**
     * The outline color of a living entity under one of our eyes, or -1 for
     * none.
     */
    public static int outline(Entity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || entity == player || !(entity instanceof LivingEntity living)
                || !living.isAlive() || self == null) return -1;
        if (!Guard.enter("Demon Eyes (effects)")) return -1;
        // Veiled entities are never outlined.
        if (veiled.contains(entity.getId())) return -1;
        // These are squared distances, so 96 * 96 means 96 blocks.
        double distance = entity.distanceToSqr(player);
        // Through walls, only at near range.
        if (seeing("transparency") && distance <= 96 * 96) return Eyes.get("transparency").color();
        // Players at long range.
        if (entity instanceof Player && seeing("all_seeing") && distance <= 256 * 256) {
            return Eyes.get("all_seeing").color();
        }
        // While Clairvoyance is away, living things near its point are outlined.
        if (EyeSight.away()) {
            Vec3 point = EyeSight.point();
            if (point != null && entity.distanceToSqr(point) <= 24 * 24) {
                return Eyes.get("clairvoyance").color();
            }
        }
        return -1;
    }

    public static boolean inReach(Entity entity) { return outline(entity) != -1; }

    // ===== Activation =====

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Demon Eyes (effects)", () -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Left the world: drop what we held of it.
            if (!LOOKS.isEmpty()) clear();
            return;
        }

        // The gravity mode belongs to the world that set it.
        if (gravityWorld != mc.level) {
            gravityWorld = mc.level;
            gravity = 0;
        }

        // Report the release of a held channel key, or when a screen opens.
        for (int side = 0; side < 2; side++) {
            // Opening a screen counts as a release, because a held key is not seen as down while a
            // screen is open.
            if (CHANNEL_HELD[side] && (!KEYS[side].isDown() || mc.screen != null)) {
                CHANNEL_HELD[side] = false;
                EyePackets.send(new EyePackets.Request(13, side, "", 0));
            }
        }

        while (LEFT.consumeClick()) use(0);
        while (RIGHT.consumeClick()) use(1);

        long now = Util.getMillis();
        // A look is dropped only when it is over ten minutes old and both of its eyes have run
        // out. A long-lived open eye keeps its entry.
        LOOKS.values().removeIf(seen -> now - seen.at > 600_000
                && seen.remaining(0) <= 0 && seen.remaining(1) <= 0);
        MOMENTS.removeIf(moment -> now - moment.at > 2_500);
        // Drop a call some time after it ended, and any call that is too old.
        CALLS.values().removeIf(call -> call.ended != 0 && now - call.ended > 2_500
                || now - call.at > 30_000);

        gaze(mc, now);
        EyeSight.tick();
        EyeWorld.tick(mc);
        });
    }

    static void use(int side) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A screen is open, or there is no player: nothing to send.
        if (player == null || Minecraft.getInstance().screen != null) return;
        Eyes.Kind eye = eye(side);
        // Sneaking gives some eyes a second action.
        if (eye != null && player.isShiftKeyDown()) {
            if (eye.id().equals("realm")) {
                EyePackets.send(new EyePackets.Request(10, side, "", 0));
                return;
            }
            if (eye.id().equals("shadow") && seeing("shadow")) {
                EyePackets.send(new EyePackets.Request(12, side, "", 0));
                return;
            }
        }
        // Absorption is channelled while the key is held; its release is
        // reported from the tick.
        if (eye != null && eye.id().equals("absorption")) {
            // Extra clicks from the same held key send nothing more. Only one start goes out until
            // the tick reports the release.
            if (CHANNEL_HELD[side]) return; // already channelling
            CHANNEL_HELD[side] = true;
        }
        EyePackets.send(new EyePackets.Request(5, side, "", 0));
    }

    /**
     * Interacting with our own Past Self body, while it has a shadow mode and
     * is not crumbling, opens the Shadow menu.
     */
    @SubscribeEvent
    public static void shadowMenu(PlayerInteractEvent.EntityInteract event) {
        // Only interactions started by our own player open the menu.
        if (event.getEntity() != Minecraft.getInstance().player) return;
        if (!(event.getTarget() instanceof PastSelf past)
                || past.shadowMode() < 0 || past.crumbling()) return;
        // Only our own body opens to us.
        if (!event.getEntity().getUUID().equals(past.getOwnerUUID())) return;
        Minecraft.getInstance().setScreen(new ShadowScreen(past.getId(), past.shadowMode()));
        // Stop the interaction from going further.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Suppresses the jump key while weightless, or while flying under no-fall.
     */
    @SubscribeEvent
    public static void gravityInput(MovementInputUpdateEvent event) {
        if (event.getEntity() == Minecraft.getInstance().player
                && (gravity == 2 || gravity == 1 && event.getEntity().getAbilities().flying)) {
            event.getInput().jumping = false;
        }
    }

    /**
     * Removes or caps the upward push of a jump under altered gravity.
     */
    @SubscribeEvent
    public static void gravityJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() != Minecraft.getInstance().player || gravity == 0) return;
        Vec3 motion = event.getEntity().getDeltaMovement();
        event.getEntity().setDeltaMovement(motion.x,
                gravity == 2 ? 0 : Math.min(0.12, motion.y), motion.z);
    }

    /**
     * Reads what we are looking at, while the Identification eye is seeing:
     * an entity under the crosshair within {@link #READ_RANGE}, or a block
     * holding a container.
     */
    private static void gaze(Minecraft mc, long now) {
        if (!seeing("identification") || mc.screen != null) {
            gazeEntity = -1; gazeBlock = null; gazeTicks = 0;
            return;
        }
        LocalPlayer player = mc.player;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        Vec3 far = eye.add(look.scale(READ_RANGE));

        BlockHitResult block = mc.level.clip(new ClipContext(eye, far,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // The entity search stops at the first block hit, so entities behind a wall are not read.
        Vec3 stops = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        // Nothing to read beyond the block we are already looking at.
        EntityHitResult found = ProjectileUtil.getEntityHitResult(mc.level, player, eye, stops,
                new AABB(eye, stops).inflate(1), e -> !e.isSpectator()
                        && (e instanceof LivingEntity living && living.isPickable() && !living.isInvisible()
                                || e instanceof ItemEntity), 0.2f);

        if (found != null) {
            int id = found.getEntity().getId();
            if (id != gazeEntity) { gazeEntity = id; gazeTicks = 0; gazeBlock = null; }
            // A reading is asked for only after the crosshair has stayed six ticks on the same
            // target. Requests are spaced at least 250 ms apart, and a current reading of the same
            // entity is asked for again only once it is more than 1.5 s old.
            if (++gazeTicks >= 6 && now - askedAt > 250
                    && (reading == null || reading.entityId() != id || now - readingAt > 1_500)) {
                askedAt = now;
                EyePackets.send(new EyePackets.Request(6, 0, "", id));
            }
            return;
        }
        gazeEntity = -1;

        BlockPos pos = block.getType() == HitResult.Type.BLOCK ? block.getBlockPos() : null;
        if (pos != null && pos.equals(gazeBlock)) {
            // Only blocks whose block entity is a Container are asked about. Other blocks still
            // count gaze ticks but send nothing.
            if (++gazeTicks >= 6 && mc.level.getBlockEntity(pos) instanceof Container
                    && now - askedAt > 250
                    && (reading == null || reading.pos() != pos.asLong() || now - readingAt > 1_500)) {
                askedAt = now;
                EyePackets.send(new EyePackets.Request(8, 0, "", -1, pos.asLong()));
            }
            return;
        }
        gazeBlock = pos;
        gazeTicks = 0;
        // The change of target is recorded before any reading is confirmed, so the reading shown
        // restarts straight away.
        readSince = now; // a new thing to read, even one not yet confirmed
    }

    /**
     * While Clairvoyance is active, the mouse wheel steers it instead of
     * reaching the game.
     */
    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (Minecraft.getInstance().screen != null || !EyeSight.active()) return;
        // A zero vertical scroll, such as a purely sideways wheel, is left for the game to handle.
        if (event.getScrollDeltaY() == 0) return;
        EyeSight.scroll(event.getScrollDeltaY());
        event.setCanceled(true);
    }

    /**
     * A left click while Clairvoyance is away recalls the sight instead of
     * attacking; with Laplace seeing, a click on a trail follows it.
     */
    @SubscribeEvent
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        Guard.run("Demon Eyes (effects)", () -> {
            // Recall the sight to the body.
            if (EyeSight.away()) {
                Vec3 point = EyeSight.point();
                if (point != null) {
                    // The recall reports the last point the sight reached, but only if there is
                    // one. The sight returns home in either case.
                    EyePackets.send(new EyePackets.Step(0, point.x, point.y, point.z, -1));
                }
                EyeSight.home();
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // Laplace, pointed at a trail, follows it.
            if (seeing("laplace")) {
                int entity = EyeWorld.trailUnderCrosshair();
                // Integer.MIN_VALUE is the value for no trail under the crosshair. In that case
                // the attack goes ahead as normal.
                if (entity != Integer.MIN_VALUE) {
                    EyePackets.send(new EyePackets.Step(1, 0, 0, 0, entity));
                    event.setCanceled(true);
                    event.setSwingHand(false);
                }
            }
        });
    }

    /**
     * While Clairvoyance is away the hand is not drawn.
     */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (EyeSight.away()) event.setCanceled(true);
    }

    /**
     * While the Death Lines eye is seeing, any breakable block breaks almost
     * at once for our own player.
     */
    @SubscribeEvent
    public static void breakSpeed(PlayerEvent.BreakSpeed event) {
        // This event also fires on the integrated server thread. The check keeps it to the
        // client's own player.
        if (!event.getEntity().level().isClientSide || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        Guard.run("Demon Eyes (effects)", () -> {
            BlockPos pos = event.getPosition().orElse(null);
            if (pos == null || !seeing("death_lines")) return;
            // A destroy speed below zero marks an unbreakable block, and such blocks are left
            // alone.
            if (event.getState().getDestroySpeed(event.getEntity().level(), pos) < 0) return;
            // The max keeps any higher speed already set by another handler.
            event.setNewSpeed(Math.max(event.getNewSpeed(), 1_000_000f));
        });
    }

    /** A snapshot of the client-side eye state, for debugging. */
    public static Map<String, Object> debug() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("self", self == null ? null : Map.of("known", self.known(),
                "left", self.left(), "right", self.right(),
                "layout", self.layout(), "outer", self.outer(), "idle", self.idle()));
        out.put("open", List.of(open(0), open(1)));
        out.put("looks", LOOKS.size());
        out.put("draws", draws);
        out.put("reading", reading == null ? null : Map.of("entity", reading.entityId(),
                "title", ArcanaText.english(reading.titleText()),
                "lines", reading.lineTexts().stream().map(ArcanaText::english).toList()));
        out.put("markers", markers.size());
        out.put("oversight", overseeing() ? oversight.stream()
                .map(m -> ArcanaText.english(m.nameText())).toList() : List.of());
        out.put("trails", trails.size());
        out.put("veiled", veiled.size());
        out.put("readings", readings.size());
        out.put("renderedReadings", EyeHud.renderedReadings());
        out.put("moments", MOMENTS.size());
        out.put("calls", CALLS.size());
        out.put("futures", EyeFutures.debug());
        out.put("sight", EyeSight.debug());
        out.putAll(EyeWorld.debug());
        return out;
    }
}
