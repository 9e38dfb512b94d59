/*
 * Client half of the Scouter: two key mappings, per-wearer state and scan data pushed by the
 * server, a HUD layer and player render layer, and particle and animation effects around wearers.
 * Setup hands the state and scan receivers to ScouterPackets, and those handlers fill the static
 * maps that the tick, the HUD and the map screen read. Each client tick first checks whether the
 * level has changed and wipes everything if so, then handles key presses, expires stale wearers
 * and scans, advances the HUD and plays the smoulder effect. Everything here is static, so the
 * maps and the level field are shared by all callers.
 */
package dev.arcana.magic.scouter.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.magic.scouter.Scouter;
import dev.arcana.magic.scouter.ScouterContent;
import dev.arcana.magic.scouter.ScouterPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side Scouter: the key bindings, the HUD layer, the state and scan
 * sync, and the particle effects around the wearer.
 *
 * <p>{@code G} powers the Scouter, debounced; sneak-{@code G} asks the server
 * for a scan and opens the map screen.
 *
 * <p>{@link #signals} holds the latest scan. Positions are taken from the
 * loaded entity where possible and interpolated between the last two scans
 * otherwise.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ScouterClient {

    /**
     * Plain G, only while in game; sends action 0 after the debounce in press(boolean).
     */
    public static final KeyMapping POWER = new KeyMapping(
            "key.arcana.scouter", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.arcana");

    /**
     * Shift+G, the same key as POWER, told apart by the SHIFT modifier; sends action 3 and opens
     * the map screen.
     */
    public static final KeyMapping MAP = new KeyMapping(
            "key.arcana.scouter_map", KeyConflictContext.IN_GAME, KeyModifier.SHIFT,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.arcana");

    private ScouterClient() {
    }

    // -- Client memory -------------------------------------------------------

    /** Who wears, and at what state, and for how long. */
    record Wearer(int entityId, int state, int prior, long changed, int remaining) {

        /**
         * Each unit of remaining counts as 50 ms after the change time: with remaining 40, the
         * reseal time is changed + 2000 ms.
         */
        long resealAt() {
            return changed + remaining * 50L;
        }
    }

    /**
     * Latest known state of each wearer, keyed by player UUID. The tick drops entries that have
     * sat in state 0 for more than 3000 ms.
     */
    static final Map<UUID, Wearer> wearers = new HashMap<>();

    /** Latest scan, in the order received, keyed by entity UUID. */
    static final Map<UUID, ScouterPackets.Signal> signals = new LinkedHashMap<>();

    /**
     * The scan before the latest one, kept only so that position can interpolate between the two.
     */
    private static final Map<UUID, ScouterPackets.Signal> previous = new HashMap<>();

    /** Interpolation window for {@link #position}. {@code <0} when no scan is held. */
    static long scanAt = -1;

    /** Render matrices and camera, captured for the overlay. */
    static final org.joml.Matrix4f projection = new org.joml.Matrix4f();
    /**
     * Copied in place at the AFTER_WEATHER stage rather than replaced, so readers can hold on to
     * the same matrix objects.
     */
    static final org.joml.Matrix4f view = new org.joml.Matrix4f();
    /**
     * Camera position from the most recent AFTER_WEATHER stage; ZERO until the first frame is
     * rendered.
     */
    static net.minecraft.world.phys.Vec3 camera = net.minecraft.world.phys.Vec3.ZERO;

    /**
     * The level all of this memory belongs to. The tick compares it with the client's current
     * level to detect a world change.
     */
    private static ClientLevel level;
    /**
     * Time of the last accepted power press. It is not updated by rejected presses, so spamming
     * cannot hold the 250 ms window open.
     */
    private static long lastPress;

    /** Counters for {@link #debug()}. */
    private static int bursts;
    private static int gestures;
    private static int scans;

    // -- Registration --------------------------------------------------------

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(POWER);
        event.register(MAP);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receivers are registered through enqueueWork, so the two handlers are installed on
        // the main thread, not the loading thread.
        event.enqueueWork(() -> ScouterPackets.clientReceivers(ScouterClient::state, ScouterClient::scan));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Adds the Scouter layer to the renderer of every player skin model, so any worn Scouter
        // can be drawn on other players as well as on this one.
        for (var skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new ScouterLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void gui(RegisterGuiLayersEvent event) {
        // The HUD is drawn just above the vanilla camera overlays. Each draw is wrapped in
        // GuardClient.draw under the label "Scouter (display)", together with the pose stack.
        event.registerAbove(
                VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("arcana", "scouter"),
                (g, delta) -> GuardClient.draw(
                        "Scouter (display)", g.pose(), () -> ScouterHud.render(g, delta)));
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage is captured, so the overlay sees one consistent set of
        // matrices and camera per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        projection.set(event.getProjectionMatrix());
        view.set(event.getModelViewMatrix());
        camera = event.getCamera().getPosition();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Resets both scan maps and scanAt together, so position never sees a previous scan without a
     * current one. It also clears the HUD and level; the next tick then re-adopts the current
     * level.
     */
    private static void clear() {
        wearers.clear();
        signals.clear();
        previous.clear();
        scanAt = -1;
        ScouterHud.clear();
        level = null;
    }

    // -- Frame ---------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Scouter (display)", () -> {
            var mc = Minecraft.getInstance();

            // A new world is a new map: old entity ids name other things there.
            if (mc.level != level) {
                // Runs before the null checks, so logging out (level becomes null) also wipes the
                // memory.
                clear();
                level = mc.level;
            }
            if (mc.player == null || level == null) {
                return;
            }

            // consumeClick returns one queued click at a time, so each press made between ticks is
            // handled, not just one of them.
            while (POWER.consumeClick()) {
                press(false);
            }
            while (MAP.consumeClick()) {
                press(true);
            }

            long now = Util.getMillis();

            // Drop wearers that have been in state 0 for over three seconds.
            wearers.values().removeIf(w -> w.state() == 0 && now - w.changed() > 3000);

            // A scan is discarded 4000 ms after it arrived, but only while the HUD is OFF, so an
            // open display keeps its contacts however old they are.
            if (scanAt >= 0 && now - scanAt > 4000 && ScouterHud.phase == ScouterHud.Phase.OFF) {
                signals.clear();
                previous.clear();
                scanAt = -1;
            }

            ScouterHud.tick();

            // Effects are skipped while the game is paused. Their timing comes from the wall
            // clock, so smoke resumes at the thinned rate after a pause.
            if (!mc.isPaused()) {
                smoulder(now);
            }
        });
    }

    // -- Pressing ------------------------------------------------------------

    private static void press(boolean map) {
        var mc = Minecraft.getInstance();
        // Holding sneak turns even a plain POWER click into a map request.
        map |= mc.player.isShiftKeyDown();

        if (!Scouter.worn(mc.player)) {
            // Shown on the action bar, not in chat, because of the true flag.
            mc.player.displayClientMessage(Component.translatable("hud.arcana.scouter.not_worn"), true);
            return;
        }

        if (map) {
            // The map is not power. There is nothing to debounce.
            send(3);
            mc.setScreen(new ScouterMapScreen());
            return;
        }

        // Ignore power presses closer together than 250 ms.
        long now = Util.getMillis();
        // Example: presses at 1000, 1200 and 1300 ms send only two actions. The 1200 press is
        // dropped, and the 1300 press is 300 ms after the last accepted one.
        if (now - lastPress < 250) {
            return;
        }
        lastPress = now;

        send(0);
    }

    static void send(int kind) {
        PacketDistributor.sendToServer(new ScouterPackets.Action(kind));
    }

    /** A Scouter tone, played as a UI sound. */
    static void beep(float pitch, float volume) {
        ui(ScouterContent.BEEP, pitch, volume);
    }

    static void ui(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
                   float pitch, float volume) {
        // Pitch is clamped to 0.5–2.0 before playing; volume is passed through unchanged.
        Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        sound.value(), Math.clamp(pitch, 0.5F, 2.0F), volume));
    }

    // -- Sync ----------------------------------------------------------------

    private static void state(ScouterPackets.State v) {
        // Handles a state packet for any player, not only the local one.
        long now = Util.getMillis();
        var old = wearers.get(v.player());

        // A state restated is not a state entered: it keeps its original change time.
        long changed = v.fresh()
                ? now
                : old != null && old.state() == v.state()
                        ? old.changed()
                        : now - 60_000L;
        // Only a fresh packet may change prior; a restatement keeps the prior already stored, or
        // takes the packet's own when no entry exists yet.
        int prior = v.fresh() ? v.prior() : old != null ? old.prior() : v.prior();

        // Of the restated packets, only a state-2 restatement gets now as its change time. Other
        // restated states get a new time only when the state differs from the stored one; then it
        // is now − 60000 ms. Example: a restated state 0 with no entry gets now − 60000, so the
        // next tick removes it because more than 3000 ms have passed.
        wearers.put(v.player(), new Wearer(
                v.entityId(), v.state(), prior, v.state() == 2 && !v.fresh() ? now : changed,
                v.remaining()));

        var mc = Minecraft.getInstance();
        // Only the local player's own state drives the HUD.
        if (mc.player != null && v.player().equals(mc.player.getUUID())) {
            ScouterHud.state(v, now);
        }

        // Restatements only update memory; level must be set because the effect methods look up
        // the wearer in it.
        if (!v.fresh() || level == null) {
            return;
        }

        // Only a freshly entered state plays its effects.
        if (v.state() != 2 && v.prior() != 2) {
            // The press gesture plays on transitions that neither enter nor leave state 2;
            // entering state 2 plays the burst instead.
            press(v);
        }
        if (v.state() == 2) {
            burst(v);
        }
    }

    private static void scan(ScouterPackets.Scan v) {
        // The current scan becomes the previous one before being replaced, so position has two
        // scans to interpolate between.
        previous.clear();
        previous.putAll(signals);
        signals.clear();
        for (var s : v.signals()) {
            // Insertion order follows the packet. A repeated UUID overwrites the earlier value but
            // keeps that value's original place in the order.
            signals.put(s.uuid(), s);
        }
        scanAt = Util.getMillis();
        scans++;
    }

    /**
     * Where a contact is drawn right now. The entity itself while it is
     * loaded here, interpolated between the last two scans otherwise.
     */
    static net.minecraft.world.phys.Vec3 position(ScouterPackets.Signal s, long now) {
        if (level != null) {
            var entity = level.getEntity(s.entityId());
            // The UUID check guards against entity ids that the client has since reused for a
            // different entity.
            if (entity != null && entity.getUUID().equals(s.uuid())) {
                // Blends the previous tick position with the current one by the frame's partial
                // tick, so the contact moves smoothly between ticks.
                float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
                return new net.minecraft.world.phys.Vec3(
                        net.minecraft.util.Mth.lerp(partial, entity.xo, entity.getX()),
                        net.minecraft.util.Mth.lerp(partial, entity.yo, entity.getY()),
                        net.minecraft.util.Mth.lerp(partial, entity.zo, entity.getZ()));
            }
        }

        var before = previous.get(s.uuid());
        // A contact that is new in this scan has nothing to blend from and is drawn at its scanned
        // position.
        if (before == null || scanAt < 0) {
            return new net.minecraft.world.phys.Vec3(s.x(), s.y(), s.z());
        }

        // Example: 500 ms after the scan, k is 0.5 and the point sits halfway between the two
        // scans; from 1000 ms on it stays on the latest scan.
        double k = Math.clamp((now - scanAt) / 1000.0, 0.0, 1.0);
        return new net.minecraft.world.phys.Vec3(
                net.minecraft.util.Mth.lerp(k, before.x(), s.x()),
                net.minecraft.util.Mth.lerp(k, before.y(), s.y()),
                net.minecraft.util.Mth.lerp(k, before.z(), s.z()));
    }

    // -- Vent ----------------------------------------------------------------

    /**
     * Plays the activation gesture on the wearer, if it is loaded, alive and
     * still wearing a Scouter.
     */
    private static void press(ScouterPackets.State v) {
        // The UUID and worn checks skip the gesture if the id now names another entity or the
        // Scouter has been taken off.
        if (!(level.getEntity(v.entityId()) instanceof net.minecraft.world.entity.LivingEntity wearer)
                || !wearer.getUUID().equals(v.player()) || !wearer.isAlive() || !Scouter.worn(wearer)) {
            return;
        }

        try {
            dev.arcana.animation.pal.PalAnimationService.INSTANCE.play(wearer,
                    "arcana:scouter_press",
                    dev.arcana.animation.api.AnimationOptions.builder()
                            .layer("arcana:scouter")
                            .priority(640)
                            .loop(false)
                            .blendIn(2)
                            .blendOut(4)
                            .build());
            // The gesture counter only counts calls that did not throw.
            gestures++;
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Without the animation the gesture is skipped.
        }
    }

    // -- Orientation ---------------------------------------------------------

    static net.minecraft.world.phys.Vec3 housing(
            net.minecraft.world.entity.LivingEntity avatar, float partial) {
        // The housing: 5 sixteenths to the side and 4 up from the reference point below the eye,
        // with no forward offset.
        return onHead(avatar, partial, 5, 4, 0.0);
    }

    /** The lens: beside and above the eye, in front of the face. */
    static net.minecraft.world.phys.Vec3 lens(
            net.minecraft.world.entity.LivingEntity avatar, float partial) {
        return onHead(avatar, partial, 2, 3.5, -6.0);
    }

    /**
     * A point on {@code e}'s head, in the entity's view frame, measured from
     * just below the eye in sixteenths of a block scaled with the entity.
     */
    private static net.minecraft.world.phys.Vec3 onHead(
            net.minecraft.world.entity.LivingEntity e, float partial,
            double side, double up, double forward) {
        // The frame is built from the view and up vectors. The side axis is their cross product,
        // so the offsets turn with the head.
        var forwardVector = e.getViewVector(partial);
        var upVector = e.getUpVector(partial);
        var rightVector = upVector.cross(forwardVector);
        // The reference point sits 0.12 blocks below the eye, scaled with the entity.
        var eye = e.getEyePosition(partial).subtract(0, 0.12 * e.getScale(), 0);
        double scale = e.getScale() / 16.0F;
        // Forward is negated, so the lens's −6 places it 6 sixteenths (0.375 blocks at scale 1)
        // along the view direction.
        return eye.add(rightVector.scale(side * scale))
                .add(upVector.scale(up * scale))
                .add(forwardVector.scale(-forward * scale));
    }

    /**
     * A one-shot burst played when a wearer freshly enters state 2, at the positions of the
     * current tick (partial 1).
     */
    private static void burst(ScouterPackets.State v) {
        var mc = Minecraft.getInstance();
        if (!(level.getEntity(v.entityId()) instanceof net.minecraft.world.entity.LivingEntity wearer)) {
            return;
        }
        // Not shown to the local player in first person.
        if (wearer == mc.player && mc.options.getCameraType().isFirstPerson()) {
            return;
        }

        bursts++;

        var random = level.random;
        var lens = lens(wearer, 1);
        var ear = housing(wearer, 1);
        var forward = wearer.getViewVector(1);

        // Sparks and glass shards thrown forward from the lens, smoke at the
        // housing, and a small puff at the lens.
        var tongue = new net.minecraft.core.particles.ItemParticleOption(
                net.minecraft.core.particles.ParticleTypes.ITEM,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.LIME_STAINED_GLASS_PANE));
        // Example for sparks: the x velocity is forward.x × 0.12 plus a random ±0.15, so they
        // spray forward; y is always upward, between 0 and 0.22.
        for (int i = 0; i < 16; i++) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    lens.x, lens.y, lens.z,
                    forward.x * 0.12 + (random.nextDouble() - 0.5) * 0.30,
                    random.nextDouble() * 0.22,
                    forward.z * 0.12 + (random.nextDouble() - 0.5) * 0.30);
        }
        for (int i = 0; i < 10; i++) {
            level.addParticle(tongue, lens.x, lens.y, lens.z,
                    forward.x * 0.10 + (random.nextDouble() - 0.5) * 0.22,
                    0.05 + random.nextDouble() * 0.18,
                    forward.z * 0.10 + (random.nextDouble() - 0.5) * 0.22);
        }
        // The smoke starts at housing height, spread ±0.05 blocks in x and z, and drifts up slowly
        // at 0.03–0.07.
        for (int i = 0; i < 7; i++) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    ear.x + (random.nextDouble() - 0.5) * 0.10, ear.y,
                    ear.z + (random.nextDouble() - 0.5) * 0.10,
                    (random.nextDouble() - 0.5) * 0.02,
                    0.03 + random.nextDouble() * 0.04,
                    (random.nextDouble() - 0.5) * 0.02);
        }
        for (int i = 0; i < 2; i++) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.POOF,
                    lens.x, lens.y, lens.z,
                    (random.nextDouble() - 0.5) * 0.05, 0.02,
                    (random.nextDouble() - 0.5) * 0.05);
        }
    }

    /**
     * While a wearer is in state 2: smoke at the housing, thinning out over
     * time, and occasional sparks at the lens for the first seconds. Skipped
     * for the local player in first person.
     */
    private static void smoulder(long now) {
        var mc = Minecraft.getInstance();
        for (var entry : wearers.entrySet()) {
            var w = entry.getValue();
            if (w.state() != 2
                    || !(level.getEntity(w.entityId()) instanceof net.minecraft.world.entity.LivingEntity wearer)
                    || !Scouter.worn(wearer) || wearer == mc.player && mc.options.getCameraType().isFirstPerson()) {
                continue;
            }

            // t is seconds since the wearer entered state 2, taken from the change time recorded
            // by state.
            double t = (now - w.changed()) / 1000.0;
            var random = level.random;
            // The chance per tick of a smoke puff is 0.06 + 0.4·e^(−t/3): 0.46 at t=0, about 0.21
            // at t=3, then settling toward 0.06.
            if (random.nextDouble() < 0.06 + 0.4 * Math.exp(-t / 3.0)) {
                var ear = housing(wearer, 1);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        ear.x, ear.y + 0.02, ear.z,
                        (random.nextDouble() - 0.5) * 0.01, 0.02 + random.nextDouble() * 0.02,
                        (random.nextDouble() - 0.5) * 0.01);
            }
            // Sparks have a flat 10% chance per tick, and only during the first 3.5 seconds.
            if (t < 3.5 && random.nextDouble() < 0.10) {
                var lens = lens(wearer, 1);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        lens.x, lens.y, lens.z,
                        (random.nextDouble() - 0.5) * 0.08, random.nextDouble() * 0.06,
                        (random.nextDouble() - 0.5) * 0.08);
            }
        }
    }

    // -- Debug ---------------------------------------------------------------

    public static Map<String, Object> debug() {
        // Starts from the HUD's entries; keys written below replace any HUD entry with the same
        // name.
        var out = new java.util.LinkedHashMap<String, Object>(ScouterHud.debug());
        out.put("signals", signals.size());
        out.put("scans", scans);
        // scanAge is −1 when no scan is held; otherwise it is milliseconds since the latest scan.
        out.put("scanAge", scanAt < 0 ? -1L : Util.getMillis() - scanAt);
        out.put("wearers", wearers.size());
        out.put("bursts", bursts);
        out.put("gestures", gestures);
        out.put("layerDraws", ScouterLayer.draws);

        var mc = Minecraft.getInstance();
        // The map screen's own debug data is included only while that screen is open; otherwise
        // the entry is an empty map.
        out.put("screen", mc.screen instanceof ScouterMapScreen map
                ? map.debug()
                : java.util.Map.of());

        out.put("keys", java.util.Map.of(
                "power", POWER.getTranslatedKeyMessage().getString(),
                "map", MAP.getTranslatedKeyMessage().getString()));
        return out;
    }
}
