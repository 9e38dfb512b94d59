/*
 * Every 20 ticks, collects players whose shown existence points give a reach, then checks them
 * against each online watcher. A source in range and in the same level is recorded with the
 * current tick. A newly arrived source with 10 or more times the watcher's points triggers a
 * caution and a heartbeat. Watchers with aura sight get the nearest 16 sources in a Far packet.
 * Static maps keyed by watcher UUID hold this state, and logout clears them.
 */
package dev.arcana.magic.server;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Automatically senses nearby players by their shown existence points. */
@EventBusSubscriber(modid = "arcana")
public final class PresenceSense {
    public static final String FEATURE = "Presence";
    /**
     * EVERY is the pass interval in ticks, FLOOR the lowest sensed value, and MOST the cap on
     * auras per packet, applied both when sending and when decoding.
     */
    public static final int EVERY = 20, FLOOR = 1_000, MOST = 16;
    /**
     * 1200 ticks: a source counts as newly arrived if it was last in range more than this long
     * ago.
     */
    static final int AWAY = 25 * 48;
    /**
     * Ratios of source points to the watcher's own that choose the caution level.
     */
    static final double FAR = 10, OVERWHELMING = 100;
    static final String FAR_TEXT = "arcana.presence.far", OVERWHELMING_TEXT = "arcana.presence.overwhelming";
    /**
     * No-op by default; the packet handler calls whatever is assigned here when a packet arrives.
     */
    public static Consumer<Far> client = far -> {
    };
    /**
     * Watcher UUID to a map of source UUID and the tick that source was last in range.
     */
    private static final Map<UUID, Map<UUID, Long>> WITHIN = new HashMap<>();
    /**
     * Whether the last packet sent to a watcher had any entries.
     */
    private static final Map<UUID, Boolean> SHOWN = new HashMap<>();
    /** Last caution each listener was told. */
    private static final Map<UUID, String> TOLD = new HashMap<>();
    /** Last auras sent to each listener. */
    private static final Map<UUID, List<Seen>> SENT = new HashMap<>();
    static final String AURA_SIGHT = "arcana:aura_sight";

    private PresenceSense() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under protocol version "1". Handling is queued with enqueueWork and wrapped in
        // Guard.
        event.registrar("1").playToClient(Far.TYPE, Far.CODEC, (v, c) ->
                c.enqueueWork(() -> Guard.run("Presence", () -> client.accept(v))));
    }

    /**
     * For example, 1,000 points gives log10(1) = 0, so 48 blocks. 10,000 points gives 48 + 120 =
     * 168 blocks. 100,000 points gives 48 + 120 × 2^1.25 ≈ 333 blocks. The 768 cap is reached near
     * 15.6 million points.
     */
    public static double reach(int ep) {
        if (ep < FLOOR) return 0;
        // 48 blocks at the 1,000-point floor, growing with each order of
        // magnitude, capped at 768 blocks.
        return Math.min(768, 48 + 120 * Math.pow(Math.log10(ep / 1_000.0), 1.25));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // Runs only on ticks whose count leaves remainder 3 when divided by 20.
        if (server.getTickCount() % EVERY != 3) return;
        Guard.run("Presence", () -> sense(server));
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        WITHIN.remove(id);
        SHOWN.remove(id);
        TOLD.remove(id);
        SENT.remove(id);
        // Also drops the departing player from every other watcher's memory, so a later return
        // counts as an arrival.
        for (var memory : WITHIN.values()) memory.remove(id);
    }

    static void sense(MinecraftServer server) {
        long tick = server.getTickCount();
        var players = server.getPlayerList().getPlayers();
        List<Source> sources = new ArrayList<>();
        for (var source : players) {
            // Dead, spectating and creative players give off no presence.
            if (!source.isAlive() || source.isSpectator() || source.isCreative()) continue;
            // Detect from the same concealed value that clients are allowed to learn.
            int ep = EpOutput.shown(source);
            double reach = reach(ep);
            // Values below FLOOR get reach 0 and are skipped.
            if (reach > 0) sources.add(new Source(source, ep, reach));
        }
        for (var watcher : players) {
            var memory = WITHIN.computeIfAbsent(watcher.getUUID(), ignored -> new HashMap<>());
            // Forget sources that have not been in range for 4800 ticks.
            memory.values().removeIf(last -> tick - last > 4800L);
            // Aura sight must be both learned and enabled.
            MagicProfile wp = MagicServer.INSTANCE.profile(watcher);
            boolean sight = wp.skills.contains(AURA_SIGHT) && wp.enabledSkills.contains(AURA_SIGHT);
            // Floored at 100 so the ratio never divides by zero. For example, a source at 50,000
            // against an own value of 2,000 gives 25, which reaches FAR.
            int own = Math.max(100, wp.existence());
            List<Seen> seen = new ArrayList<>();
            double worst = 0;
            for (var source : sources) {
                // Compares squared distances, so no square root is needed.
                if (source.player == watcher || source.player.level() != watcher.level()
                        || source.player.distanceToSqr(watcher) > source.reach * source.reach) continue;
                // put records the current tick and returns the previous one in one step.
                Long last = memory.put(source.player.getUUID(), tick);
                // A source that stays in range is seen every 20 ticks, so it never re-arrives; it
                // must be out of range for more than AWAY first.
                boolean arrived = last == null || tick - last > AWAY;
                // Auras are listed for every source in range, arrived or not. The soul color is
                // masked to its low 24 bits.
                if (sight) seen.add(new Seen(source.player.getUUID(), source.player.getX(),
                        source.player.getY(), source.player.getZ(), source.ep,
                        MagicServer.INSTANCE.profile(source.player).soulColor & 0xffffff,
                        source.player.getBbHeight()));
                // Only arrivals feed the caution, and spectating watchers are never warned, though
                // they still receive auras.
                if (!arrived || watcher.isSpectator()) continue;
                worst = Math.max(worst, source.ep / (double) own);
            }
            // worst is the highest ratio among arrivals. At 100 or more the overwhelming caution
            // plays at the lower pitch, 0.55.
            if (worst >= FAR) {
                String caution = worst >= OVERWHELMING ? OVERWHELMING_TEXT : FAR_TEXT;
                MagicServer.notice(watcher, "INFO", ArcanaText.tr(caution));
                TOLD.put(watcher.getUUID(), caution);
                watcher.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.9f,
                        worst >= OVERWHELMING ? 0.55f : 0.75f);
            }
            // Skips only when there is nothing to show and the last packet was already empty.
            if (seen.isEmpty() && !SHOWN.getOrDefault(watcher.getUUID(), false)) continue;
            // Nearest first, so the cap keeps the closest 16.
            seen.sort(Comparator.comparingDouble(entry ->
                    watcher.distanceToSqr(entry.x(), entry.y(), entry.z())));
            // Immutable snapshot, stored in SENT after being sent.
            List<Seen> capped = List.copyOf(seen.subList(0, Math.min(MOST, seen.size())));
            PacketDistributor.sendToPlayer(watcher, new Far(capped));
            SENT.put(watcher.getUUID(), capped);
            // An empty packet is sent once to clear shown auras; after that, empty sends nothing.
            SHOWN.put(watcher.getUUID(), !seen.isEmpty());
        }
    }

    /** The last caution told to this listener, cleared on read. */
    public static String told(UUID player) {
        // Removing clears the caution, so each one can be read only once.
        return TOLD.remove(player);
    }

    /** The auras sent to this listener on the last sense pass. */
    public static List<Seen> sent(UUID player) {
        // Null for a watcher who has had no packet since login.
        return SENT.get(player);
    }

    /** When each source was last within this listener's range. */
    public static Map<UUID, Long> within(UUID player) {
        // Returns an immutable copy, or an empty map for an unknown player.
        return Map.copyOf(WITHIN.getOrDefault(player, Map.of()));
    }

    /** Aura sightings sent to one player. */
    public record Far(List<Seen> seen) implements CustomPacketPayload {
        public static final Type<Far> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "presence_far"));
        /**
         * The writer and the reader must keep the same field order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Far> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeVarInt(value.seen.size());
            for (var entry : value.seen) {
                buf.writeUUID(entry.id); buf.writeDouble(entry.x); buf.writeDouble(entry.y);
                buf.writeDouble(entry.z); buf.writeVarInt(entry.ep); buf.writeInt(entry.soul);
                buf.writeFloat(entry.height);
            }
        }, buf -> {
            // Reads at most MOST entries.
            int size = Math.min(MOST, buf.readVarInt());
            List<Seen> seen = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                seen.add(new Seen(buf.readUUID(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readVarInt(), buf.readInt(), buf.readFloat()));
            }
            return new Far(seen);
        });

        @Override public Type<Far> type() { return TYPE; }
    }

    /**
     * ep is the shown value, soul a 24-bit color, and height the source's bounding-box height.
     */
    public record Seen(UUID id, double x, double y, double z, int ep, int soul, float height) {
    }

    private record Source(ServerPlayer player, int ep, double reach) {
    }
}
