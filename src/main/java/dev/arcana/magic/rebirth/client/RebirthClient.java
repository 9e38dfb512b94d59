package dev.arcana.magic.rebirth.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.rebirth.RebirthBalance;
import dev.arcana.magic.rebirth.RebirthBeat;
import dev.arcana.magic.rebirth.RebirthPackets;
import dev.arcana.magic.rebirth.RebirthPath;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of Rebirth: ceremonies, halos, the vault and snapshot reads.
 *
 * <p>Every hook runs through {@link Guard}.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RebirthClient {
    public static final String FEATURE = "Rebirth (client)";

    /** One player's live ceremony, extrapolated between server updates. */
    public static final class Show {
        public final UUID player;
        public final ResourceLocation dimension;
        public final long seed;
        public final int entityId;
        public final int tier;
        public final int cycle;
        public final int total;
        public final int soulColor;
        /** Spell elapsed ticks at {@link #received} — extrapolate with partial ticks. */
        int elapsed;
        long received;
        /** Latest reported anchor. */
        Vec3 anchor;
        /** The lowest ground reported so far, so the floor under the climb never rises. */
        double groundY;

        Show(RebirthPackets.Ceremony p, long now) {
            this.player = p.player();
            this.dimension = p.dimension();
            this.seed = p.seed();
            this.entityId = p.entityId();
            this.tier = p.tier();
            this.cycle = p.cycle();
            this.total = p.total();
            this.soulColor = p.soulColor();
            this.anchor = p.anchor();
            this.groundY = ground(p);
            this.elapsed = p.elapsed();
            this.received = now;
        }

        void update(RebirthPackets.Ceremony p, long now) {
            this.elapsed = p.elapsed();
            this.received = now;
            this.anchor = p.anchor();
            this.groundY = Math.min(this.groundY, ground(p));
        }

        /** Where the climb began, derived from where it says it is. */
        private static double ground(RebirthPackets.Ceremony p) {
            // Example: anchor y 70 with a height of 6 at this elapsed time gives ground 64.
            return p.anchor().y - RebirthPath.height(p.tier(), p.elapsed());
        }

        public double age(double gameTime) {
            // Clamped to [0,total] so rendering never runs past the end, even during the hush
            // tail.
            return Math.clamp(elapsed + (gameTime - received), 0.0, total);
        }

        /** True once the server stopped talking, or the show ran past its end and the hush tail. */
        public boolean over(double gameTime) {
            // Example: with total 200, the show ends 240 ticks after its start, or after 80 silent
            // ticks, whichever comes first.
            return gameTime - received > TTL || elapsed + (gameTime - received) > total + HUSH_TAIL;
        }

        public RebirthBeat beat(double gameTime) {
            return RebirthBalance.beatAt(tier, (int) age(gameTime));
        }

        public double within(double gameTime) {
            RebirthBeat current = beat(gameTime);
            int start = RebirthBalance.beatStart(tier, current);
            int length = Math.max(1, RebirthBalance.beatTicks(tier, current));
            // Length is at least 1, so a zero-tick beat cannot divide by zero.
            return Math.clamp((age(gameTime) - start) / length, 0.0, 1.0);
        }

        /** How far the soul has risen at this instant. */
        public double lift(double gameTime) {
            return RebirthPath.height(tier, (int) age(gameTime));
        }

        /** The floor under the climb, at the anchor's horizontal position. */
        public Vec3 anchor() {
            return new Vec3(anchor.x, groundY, anchor.z);
        }

        public boolean transcendent() {
            return tier >= 2;
        }
    }

    /** Ticks of stillness kept after a show ends. */
    private static final int HUSH_TAIL = 40;
    /** Ticks without a server update before a show is dropped. */
    private static final int TTL = 80;
    /**
     * Caps live shows; once full, the oldest one is evicted first.
     */
    private static final int MAX_SHOWS = 8;

    /**
     * Insertion order matters: eviction removes the first key.
     */
    private static final Map<UUID, Show> SHOWS = new LinkedHashMap<>();
    private static final Map<UUID, RebirthPackets.Halo> HALOS = new LinkedHashMap<>();
    private static Consumer<Screen> rebirthScreen = parent -> {
    };
    private static Consumer<Screen> uniqueScreen = parent -> {
    };
    private static Runnable vaultChanged = () -> {
    };

    private static JsonObject vault = new JsonObject();
    private static ResourceLocation dimension;
    private static long ticks;
    /** Until when the local ceremony recommends a composed render distance. */
    private static long hushUntil;

    /** What the Codex showed before the rite — the loss made visible on the other side. */
    private static int rememberedInsight;
    private static List<String> rememberedSpells = List.of();
    private static int ceremoniesSeen;
    private static int revealsSeen;

    private RebirthClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Receivers are registered on the main thread through enqueueWork, not during parallel
        // setup.
        event.enqueueWork(() -> RebirthPackets.receivers(
                RebirthClient::ceremony,
                RebirthClient::halo,
                RebirthClient::vault,
                RebirthClient::reveal
        ));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, RebirthClient::clear);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Resource reloads refresh the ceremony geometry.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(RebirthGeometry::reloaded));
    }

    private static void clear() {
        SHOWS.clear();
        HALOS.clear();
        vault = new JsonObject();
        dimension = null;
        // ticks resets to 0 here, so hushUntil must reset too or the hush would last long after
        // logout.
        hushUntil = 0;
        ticks = 0;
        rememberedInsight = 0;
        rememberedSpells = List.of();
        RebirthHud.clear();
        RebirthPost.clear();
    }

    // ── screens ───────────────────────────────────────────────────────────────────────────────────

    public static void screens(Consumer<Screen> rebirth, Consumer<Screen> unique) {
        if (rebirth != null) {
            rebirthScreen = rebirth;
        }
        if (unique != null) {
            uniqueScreen = unique;
        }
    }

    public static void onVault(Runnable listener) {
        if (listener != null) {
            vaultChanged = listener;
        }
    }

    public static void openRebirth(Screen parent) {
        Guard.run(FEATURE, () -> rebirthScreen.accept(parent));
    }

    public static void openUnique(Screen parent) {
        Guard.run(FEATURE, () -> uniqueScreen.accept(parent));
    }

    /** Ask the server for the vault; only does anything while connected. */
    public static void requestVault() {
        Guard.run(FEATURE, () -> {
            if (Minecraft.getInstance().getConnection() == null) {
                return;
            }
            PacketDistributor.sendToServer(new RebirthPackets.Command("vault", "", 0));
        });
    }

    // ── receivers ─────────────────────────────────────────────────────────────────────────────────

    private static void ceremony(RebirthPackets.Ceremony p) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for other dimensions are dropped; level() also clears shows whenever the
        // dimension changes.
        if (mc.level == null || !mc.level.dimension().location().equals(p.dimension())) {
            return;
        }
        // Called before the lookup, so a stale show from the old dimension is never updated.
        level();
        Show existing = SHOWS.get(p.player());
        if (existing != null) {
            existing.update(p, ticks);
        } else {
            // Evict the oldest shows once the cap is reached.
            while (SHOWS.size() >= MAX_SHOWS) {
                Iterator<UUID> it = SHOWS.keySet().iterator();
                it.next();
                it.remove();
            }
            SHOWS.put(p.player(), new Show(p, ticks));
            ceremoniesSeen++;
        }
        if (mine(p.player())) {
            // Stay hushed for the rest of the ceremony plus the tail after it.
            hushUntil = Math.max(hushUntil, ticks + (p.total() - p.elapsed()) + HUSH_TAIL);
        }
    }

    private static void halo(RebirthPackets.Halo h) {
        // A halo with cycle 0 counts as off.
        if (h.on() && h.cycle() > 0) {
            HALOS.put(h.player(), h);
        } else {
            HALOS.remove(h.player());
        }
    }

    private static void vault(RebirthPackets.Vault v) {
        // A body that is not a JSON object becomes an empty vault; malformed JSON throws out of
        // this receiver.
        JsonElement parsed = JsonParser.parseString(v.json());
        vault = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        vaultChanged.run();
    }

    private static void reveal(RebirthPackets.Reveal r) {
        revealsSeen++;
        RebirthHud.reveal(r);
    }

    // ── client tick ───────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, RebirthClient::tickGuarded);
    }

    private static void tickGuarded() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Clearing only when something is held avoids wiping the remembered ledger on every
            // tick while no world is loaded.
            if (!SHOWS.isEmpty() || !HALOS.isEmpty()) {
                clear();
            }
            return;
        }
        level();
        // Pausing freezes ticks, so shows neither age nor expire while paused.
        if (mc.isPaused()) {
            return;
        }
        ticks++;
        SHOWS.values().removeIf(s -> s.over(ticks));
        // While a ceremony runs, keep hushing; otherwise record the ledger to show after the rite.
        if (ceremonialSnapshot()) {
            hushUntil = Math.max(hushUntil, ticks + HUSH_TAIL);
        } else {
            // The ledger is only captured outside a ceremony, so it keeps the pre-rite values for
            // display afterwards.
            remember();
        }
        RebirthHud.tick();
    }

    /**
     * The ledger a Codex returns to, captured while there is still something to remember. Knowledge is
     * always taken from the latest reading; the spell list only when it is not empty.
     */
    private static void remember() {
        MagicClient data = MagicClient.INSTANCE;
        // An empty state means nothing has synced yet; keep the previous ledger.
        if (data.state().size() == 0) {
            return;
        }
        rememberedInsight = (int) data.number("knowledge");
        List<String> spells = data.list("spells");
        // An empty list keeps the old spells, so a rite that clears the list still shows what was
        // lost.
        if (!spells.isEmpty()) {
            rememberedSpells = List.copyOf(spells);
        }
    }

    /** Sheds other dimensions' shows so we never chase an entity we cannot see. */
    private static void level() {
        ClientLevel level = Minecraft.getInstance().level;
        ResourceLocation now = level == null ? null : level.dimension().location();
        if (Objects.equals(now, dimension)) {
            return;
        }
        SHOWS.clear();
        dimension = now;
    }

    private static boolean mine(UUID player) {
        LocalPlayer local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(player);
    }

    /** Whether the local ceremony recommends a composed background. */
    public static boolean hushed() {
        // Stays hushed either until the locally timed tail ends or while the snapshot reports a
        // ceremony.
        return ticks < hushUntil || ceremonialSnapshot();
    }

    // ── snapshot accessors ────────────────────────────────────────────────────────────────────────

    /** The rebirth section of the live snapshot, or an empty object. */
    public static JsonObject snapshot() {
        JsonObject state = MagicClient.INSTANCE.state();
        return state.has("rebirth") && state.get("rebirth").isJsonObject()
                ? state.getAsJsonObject("rebirth") : new JsonObject();
    }

    /** One number of the live snapshot, defensively. */
    public static double number(String key) {
        JsonObject rebirth = snapshot();
        try {
            // A missing or malformed value reads as 0.
            return rebirth.has(key) ? rebirth.get(key).getAsDouble() : 0D;
        } catch (RuntimeException malformed) {
            return 0D;
        }
    }

    /** One flag of the live snapshot, defensively. */
    public static boolean flag(String key) {
        JsonObject rebirth = snapshot();
        try {
            return rebirth.has(key) && rebirth.get(key).getAsBoolean();
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /** Whether the snapshot says a ceremony is running. */
    public static boolean ceremonialSnapshot() {
        // A cTier of 0 means no ceremony, and so does a missing or malformed value.
        return number("cTier") > 0D;
    }

    /** The local player's own ceremony, or null. */
    public static Show local() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : SHOWS.get(player.getUUID());
    }

    /** Whether the local player has a live show or the snapshot reports a ceremony. */
    public static boolean ceremonial() {
        return local() != null || ceremonialSnapshot();
    }

    /** Whether local input must be held back while the local ceremony runs. */
    public static boolean holding() {
        Show show = local();
        // Exclusive: the climb ends at tick == total.
        return ceremonialSnapshot() || (show != null && show.age(clock()) < show.total);
    }

    /** The beat the local player's own ceremony is in — from the live Show, or the snapshot. */
    public static RebirthBeat beat() {
        Show local = local();
        if (local != null) {
            return local.beat(clock());
        }
        int tier = (int) number("cTier");
        // A tier of 0 maps to ANCHOR, since beatAt is never asked for tier 0.
        return tier == 0 ? RebirthBeat.ANCHOR : RebirthBalance.beatAt(tier, (int) number("cElapsed"));
    }

    /** The local ceremony's tier, from the live Show when there is one, otherwise the snapshot. */
    public static int localTier() {
        Show local = local();
        return local != null ? local.tier : (int) number("cTier");
    }

    public static double localAge() {
        Show local = local();
        return local != null ? local.age(clock()) : number("cElapsed");
    }

    public static double localTotal() {
        Show local = local();
        // At least 1, so callers dividing by the total stay safe.
        return local != null ? local.total : Math.max(1D, number("cTotal"));
    }

    public static Collection<Show> shows() {
        // Live views, not copies, which are only meant to be read on the client thread.
        return SHOWS.values();
    }

    public static Map<UUID, RebirthPackets.Halo> halos() {
        return HALOS;
    }

    public static JsonObject vault() {
        return vault;
    }

    public static int rememberedInsight() {
        return rememberedInsight;
    }

    public static List<String> rememberedSpells() {
        return rememberedSpells;
    }

    public static long ticks() {
        return ticks;
    }

    /** Interpolated game time, pause-safe: a frozen world must freeze the ceremony with it. */
    public static double clock() {
        Minecraft mc = Minecraft.getInstance();
        // A fraction from 0 up to 1 is added so motion is smooth between ticks.
        return ticks + (mc.isPaused() ? 0F : mc.getTimer().getGameTimeDeltaPartialTick(false));
    }

    // ── diagnostics ───────────────────────────────────────────────────────────────────────────────

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("shows", SHOWS.size());
        out.put("halos", HALOS.size());
        out.put("hushed", hushed());
        out.put("ceremonial", ceremonial());
        out.put("post", RebirthPost.active());
        out.put("postStrength", RebirthPost.strength());
        out.put("input", RebirthInput.held());
        out.put("rememberedInsight", rememberedInsight);
        out.put("rememberedSpells", rememberedSpells.size());
        out.put("ceremoniesSeen", ceremoniesSeen);
        out.put("revealsSeen", revealsSeen);
        out.put("vault", vault.size());
        // Reports whether Guard has switched this feature off.
        out.put("off", Guard.off(FEATURE));
        Show local = local();
        if (local != null) {
            LinkedHashMap<String, Object> one = new LinkedHashMap<>();
            one.put("tier", local.tier);
            one.put("cycle", local.cycle);
            one.put("beat", local.beat(clock()).name());
            one.put("elapsed", local.age(clock()));
            one.put("total", local.total);
            one.put("within", local.within(clock()));
            one.put("lift", local.lift(clock()));
            one.put("groundY", local.groundY);
            out.put("ceremony", one);
        }
        ArrayList<String> others = new ArrayList<>();
        for (Map.Entry<UUID, Show> entry : SHOWS.entrySet()) {
            if (!mine(entry.getKey())) {
                others.add(entry.getKey().toString());
            }
        }
        out.put("others", others);
        out.putAll(RebirthHud.debug());
        return out;
    }
}
