package dev.arcana.race.client;

import dev.arcana.magic.client.ArcanaWorldEffects;
import dev.arcana.magic.client.Revelations;
import dev.arcana.race.RaceAbilities;
import dev.arcana.race.RaceCatalog;
import dev.arcana.race.RaceMobs;
import dev.arcana.race.RacePackets;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RaceClient {
    /**
     * Insertion order lets the oldest mirrored player be evicted first once the 1024 cap is
     * reached.
     */
    private static final Map<UUID, Entry> players = new LinkedHashMap<>();
    /**
     * The level the mirror belongs to; a different client level wipes the mirror before any read.
     */
    private static ClientLevel level;
    private static long ticks;
    private static long draws;
    private static RacePackets.State self;
    private static AbstractClientPlayer previewPlayer;
    private static RaceAppearance previewAppearance;
    private static boolean previewing;
    private static String previewVariant = "";

    private RaceClient() {
    }

    /** Wires the packet handlers and the client-side race ability checks. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            RacePackets.clientReceiver(RaceClient::receive);
            RacePackets.ownerReceiver(RaceClient::receiveState);
            RacePackets.ringReceiver(FairyRings::receive);
            RacePackets.effectReceiver(RaceEffects::receive);
            RaceAbilities.clientGlides = player -> player == Minecraft.getInstance().player
                    && (selfRace().equals("wraith") || selfRace().equals("seraph"));
            RaceAbilities.clientClimbs = player -> player == Minecraft.getInstance().player
                    && selfRace().equals("shadowcat");
            RaceAbilities.clientWaterWalks = player -> player == Minecraft.getInstance().player
                    && selfRace().equals("banshee");
            RaceAbilities.clientSilent = player -> player == Minecraft.getInstance().player
                    && selfRace().equals("nekomata");
        });
    }

    /** This client's own race state, {@code null} before the first snapshot arrives. */
    public static RacePackets.State self() {
        return self;
    }

    /** This client's own race path, empty when unknown or when passives are off. */
    public static String selfRace() {
        return self != null && self.race() != null && self.passives() ? self.race().getPath() : "";
    }

    /** Whether this client's own race is vampire. */
    public static boolean selfVampire() {
        return self != null && RaceCatalog.VAMPIRE.id().equals(self.race());
    }

    /** Whether {@code player} is shown to this client as a vampire. */
    public static boolean vampire(Player player) {
        currentLevel();
        Entry entry = player == null ? null : players.get(player.getUUID());
        // The entity id check rejects entries whose player respawned or relogged under a new
        // entity.
        return entry != null && entry.state.entityId() == player.getId()
                && RaceCatalog.VAMPIRE.id().equals(entry.state.race());
    }

    /** The race id {@code player} is shown as to this client, {@code null} when unknown. */
    public static ResourceLocation race(Player player) {
        currentLevel();
        Entry entry = player == null ? null : players.get(player.getUUID());
        return entry != null && entry.state.entityId() == player.getId() ? entry.state.race() : null;
    }

    /** Sends a race request to the server while connected. */
    public static void send(RacePackets.Action action, String target, boolean enabled) {
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new RacePackets.Request(action, target, enabled));
        }
    }

    /** Applies this client's own state packet and keeps an open menu in step. */
    private static void receiveState(RacePackets.State state) {
        currentLevel();
        self = state;
        if (Minecraft.getInstance().screen instanceof RaceScreen screen) {
            screen.changed(state);
        }
    }

    /** Registers the dire wolf renderers. */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RaceMobs.ALPHA_DIRE_WOLF, context -> new DireWolfRenderer(context, true));
        event.registerEntityRenderer(RaceMobs.DIRE_WOLF, context -> new DireWolfRenderer(context, false));
    }

    /** Adds the race layer to every player skin renderer. */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new RaceLayer(renderer));
            }
        }
    }

    /** Hides the name tag of the menu preview player. */
    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        if (event.getEntity() instanceof AbstractClientPlayer player && isPreview(player)) {
            event.setCanRender(TriState.FALSE);
        }
    }

    /**
     * Every public reader calls this first so a world or server change never shows the previous
     * level's players.
     */
    private static void currentLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static void clear() {
        players.clear();
        // Level is reset here but reassigned by currentLevel right after, so a logout leaves it
        // null until the next read.
        level = null;
        ticks = 0;
        draws = 0;
    }

    /** Session end: clear the mirror and the owner's state. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        self = null;
        previewPlayer = null;
        previewAppearance = null;
        previewing = false;
    }

    /** Resource reload: drop the compiled race meshes and the cached appearances. */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The meshes and appearances are dropped on the main thread, since renderers read them
        // there.
        event.registerReloadListener((ResourceManagerReloadListener) ignored -> Minecraft.getInstance().execute(() -> {
            RaceMeshes.clear();
            players.values().forEach(entry -> entry.appearance = null);
            previewAppearance = null;
        }));
    }

    /** Applies one server presence packet to the mirror. */
    private static void receive(RacePackets.Presence packet) {
        currentLevel();
        // Presence for another dimension is ignored; only players in the current level are
        // mirrored.
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        // A null race means the player lost its race, so the entry is dropped.
        if (packet.race() == null) {
            players.remove(packet.player());
            return;
        }
        // An entity id, race or variant change rebuilds the entry, so stale animation state is not
        // reused across forms.
        Entry entry = players.get(packet.player());
        if (entry == null || entry.state.entityId() != packet.entityId()
                || !entry.state.race().equals(packet.race()) || !entry.state.variant().equals(packet.variant())) {
            // Caps the mirror at 1024 players by dropping the oldest entries; each loop removes
            // exactly one key.
            while (players.size() >= 1024) {
                players.remove(players.keySet().iterator().next());
            }
            Entry fresh = new Entry(packet);
            // Same entity slot keeps its animation as the prior appearance, so a variant change
            // does not restart it.
            if (entry != null && entry.state.entityId() == packet.entityId()) {
                fresh.appearance = entry.appearance;
            }
            players.put(packet.player(), fresh);
        } else {
            entry.state = packet;
            entry.seen = ticks;
        }
    }

    /** The race appearance shown on {@code player}, creating its animation state on first need. */
    static RaceAppearance appearance(AbstractClientPlayer player) {
        // The preview player returns the menu appearance, which may be null for a race without a
        // visual.
        if (isPreview(player)) {
            return previewAppearance;
        }
        currentLevel();
        Entry entry = players.get(player.getUUID());
        if (entry == null || entry.state.entityId() != player.getId()) {
            return null;
        }
        RaceVisual visual = RaceVisual.find(entry.state.race());
        if (visual == null) {
            return null;
        }
        // A new entity object, visual or variant rebuilds the appearance, passing the old one so
        // state can carry over.
        if (entry.appearance == null || entry.appearance.player != player
                || entry.appearance.visual != visual
                || !entry.appearance.variant.equals(entry.state.variant())) {
            entry.appearance = new RaceAppearance(player, visual, entry.state.variant(), entry.appearance);
        }
        return entry.appearance;
    }

    private static RaceAppearance seen(Player player) {
        return player instanceof AbstractClientPlayer client && !isPreview(client) ? appearance(client) : null;
    }

    /** Whether {@code player} currently shows a merfolk tail. */
    public static boolean mermaidTail(Player player) {
        RaceAppearance look = player instanceof AbstractClientPlayer client ? appearance(client) : null;
        return look != null && look.tailShown();
    }

    /** Whether {@code entity} renders as one of the ghostly races. */
    public static boolean phantom(LivingEntity entity) {
        return ghost(entity, 0.0f) > 0;
    }

    /**
     * The ghost overlay alpha for {@code entity} — {@code 0} when solid.
     * Phantoms and banshees always use 176; wraiths ease between 128 and 34 by their phase.
     */
    public static int ghost(LivingEntity entity, float partial) {
        RaceAppearance look = entity instanceof AbstractClientPlayer client ? appearance(client) : null;
        if (look == null) {
            return 0;
        }
        if (look.visual == RaceVisual.PHANTOM || look.visual == RaceVisual.BANSHEE) {
            return 176;
        }
        if (look.visual == RaceVisual.WRAITH) {
            // Smoothstep over the phase: at t 0 alpha is 128, at t 1 it is 34, at t 0.5 it is 81.
            float t = Mth.lerp(partial, look.oldPhase, look.phase);
            float eased = t * t * (3.0f - 2.0f * t);
            return Math.round(Mth.lerp(eased, 128.0f, 34.0f));
        }
        return 0;
    }

    // Eye colours per race (0xRRGGBB), two per race.
    private static final int[] VAMPIRE_EYES = {0xE01828, 0x5A0610};
    private static final int[] WEREWOLF_EYES = {0xF2A81E, 0x6A3A06};
    private static final int[] SHADOWCAT_EYES = {0xB98CFF, 0x3A1C66};
    private static final int[] FENRIR_EYES = {0xC6F4FF, 0x2A6A8A};
    private static final int[] BANSHEE_EYES = {0xDDF6FF, 0x3C6FA0};
    // Archon and primordial eye colours by element variant.
    private static final Map<String, int[]> ARCHON_EYES = Map.of(
            "fire", new int[] {0xFF8A1E, 0x7A2A04},
            "water", new int[] {0x4FC8FF, 0x0A3A6A},
            "earth", new int[] {0x9FE860, 0x2A4A10},
            "wind", new int[] {0xD8FFF4, 0x4A7A70},
            "lightning", new int[] {0xF6F070, 0x6A5A0A});

    /** The eye colours shown for {@code player}'s race, {@code null} if none. */
    public static int[] eyes(Player player) {
        currentLevel();
        Entry entry = player == null ? null : players.get(player.getUUID());
        if (entry == null || entry.state.entityId() != player.getId() || entry.state.race() == null) {
            return null;
        }
        return switch (entry.state.race().getPath()) {
            case "vampire" -> VAMPIRE_EYES;
            case "werewolf" -> WEREWOLF_EYES;
            case "shadowcat" -> SHADOWCAT_EYES;
            case "fenrir" -> FENRIR_EYES;
            case "banshee" -> BANSHEE_EYES;
            // An unknown or empty variant falls back to the fire colours.
            case "archon", "primordial" -> ARCHON_EYES.getOrDefault(entry.state.variant(), ARCHON_EYES.get("fire"));
            default -> null;
        };
    }

    /** How far a scroom-form {@code player} has sunk, 0 otherwise. */
    public static float scroomSink(Player player, float partial) {
        RaceAppearance look = seen(player);
        return look == null || look.visual != RaceVisual.SCROOM
                ? 0.0f
                : Mth.lerp(partial, look.oldSink, look.sink);
    }

    /** The tint derived from {@code player}'s soul color. */
    public static int soulTint(Player player) {
        // Hue and value are clamped so dark or grey souls still give a light tint: pure black
        // yields value 0.82 and hue 0.
        int soul = ArcanaWorldEffects.INSTANCE.soulColor(player.getUUID()) & 0xFFFFFF;
        float r = ((soul >> 16) & 0xFF) / 255.0f;
        float g = ((soul >> 8) & 0xFF) / 255.0f;
        float b = (soul & 0xFF) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = delta == 0.0f ? 0.0f
                : max == r ? ((g - b) / delta % 6.0f) / 6.0f
                : max == g ? ((b - r) / delta + 2.0f) / 6.0f
                : ((r - g) / delta + 4.0f) / 6.0f;
        if (hue < 0.0f) {
            hue += 1.0f;
        }
        float saturation = max == 0.0f ? 0.0f : delta / max;
        // Saturation is capped at 0.85 and brightness raised to at least 0.82.
        return Mth.hsvToRgb(hue, Math.min(saturation, 0.85f), Math.max(max, 0.82f)) & 0xFFFFFF;
    }

    /** This client's own race variant, empty when unknown. */
    public static String selfVariant() {
        return self == null ? "" : self.variant();
    }

    /** Every mirrored player's appearance. */
    static java.util.Collection<RaceAppearance> looks() {
        return players.values().stream()
                .map(entry -> entry.appearance)
                .filter(java.util.Objects::nonNull)
                .toList();
    }

    /** Whether {@code player} currently stands in for the menu preview. */
    static boolean isPreview(AbstractClientPlayer player) {
        return previewing && player == previewPlayer;
    }

    /** Draws the menu preview as {@code race}; a race without a visual draws the plain player. */
    static void preview(AbstractClientPlayer player, ResourceLocation race, String variant, Runnable draw) {
        RaceVisual visual = RaceVisual.find(race);
        // A null variant is treated as empty so the equality check below cannot throw.
        String form = variant == null ? "" : variant;
        previewVariant = form;
        if (visual == null) {
            previewAppearance = null;
        } else if (previewAppearance == null || previewPlayer != player
                || previewAppearance.visual != visual || !previewAppearance.variant.equals(form)) {
            previewAppearance = new RaceAppearance(player, visual, form, null);
        }
        previewPlayer = player;
        previewing = true;
        // The flag is cleared even if drawing throws, so the real player is never mistaken for the
        // preview afterwards.
        try {
            draw.run();
        } finally {
            previewing = false;
        }
    }

    /** Forgets the preview player and its cached appearance. */
    static void endPreview() {
        previewPlayer = null;
        previewAppearance = null;
        previewing = false;
    }

    /** Records that the layer drew {@code player} this frame — evidence for the debug snapshot. */
    static void rendered(AbstractClientPlayer player) {
        if (isPreview(player)) {
            return;
        }
        Entry entry = players.get(player.getUUID());
        if (entry != null) {
            entry.rendered = ticks;
            draws++;
        }
    }

    /** Steps every accessory and drops stale entries whose entity is gone. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        currentLevel();
        // Paused game skips the tick, so the tick count and stale timeouts stand still.
        if (level == null || Minecraft.getInstance().isPaused()) {
            return;
        }
        ticks++;
        // A player without a race is offered the race menu once nothing else is on screen.
        Minecraft mc = Minecraft.getInstance();
        // The race menu opens only after 60 ticks in the level, and only while no other screen or
        // revelation card is up.
        if (self != null && self.race() == null && ticks > 60 && mc.player != null
                && mc.player.isAlive() && !mc.player.isSpectator() && mc.screen == null
                && !Revelations.showingCard()) {
            mc.setScreen(new RaceScreen(null));
        }
        if (previewAppearance != null) {
            previewAppearance.tick();
        }
        // An entry is dropped only when it has had no presence for 120 ticks and its entity is
        // also gone from the level.
        players.entrySet().removeIf(entry ->
                ticks - entry.getValue().seen > 120 && level.getEntity(entry.getValue().state.entityId()) == null);
        for (Entry entry : players.values()) {
            if (entry.appearance != null) {
                entry.appearance.tick();
            }
        }
    }

    /** One mirrored player's entity slot, race presence, and the client-only animation it reads. */
    private static final class Entry {
        RacePackets.Presence state;
        long seen;
        long rendered;
        RaceAppearance appearance;

        Entry(RacePackets.Presence state) {
            this.state = state;
            this.seen = ticks;
        }
    }

    /** Diagnostic snapshot: mirrored players, own state, open menu, fairy wing and effects. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("draws", draws);
        out.put("players", players.values().stream().map(entry -> Map.of(
                "uuid", entry.state.player().toString(),
                "entity", entry.state.entityId(),
                "race", entry.state.race().toString(),
                "variant", entry.state.variant(),
                "model", entry.appearance == null ? "" : entry.appearance.visual.model.toString(),
                "lastRender", entry.rendered)).toList());
        if (self != null) {
            out.put("self", Map.of(
                    "race", self.race() == null ? "" : self.race().toString(),
                    "passives", self.passives(),
                    "blood", self.blood(),
                    "ep", self.ep()));
        }
        if (Minecraft.getInstance().screen instanceof RaceScreen screen) {
            out.put("menu", screen.debug());
        }
        out.put("fairy", Map.of("wing", RaceKeys.wing(), "rings", FairyRings.debug()));
        out.put("effects", RaceEffects.debug());
        return out;
    }
}
