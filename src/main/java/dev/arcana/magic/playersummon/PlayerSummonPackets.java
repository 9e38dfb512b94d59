/*
 * Defines the four player-summoning payloads and registers their handlers. Roster, Ritual and
 * Emergence go from server to client and are passed on the main thread to consumers the client
 * installs through receivers. Request goes from client to server and is forwarded to
 * PlayerSummoning.request. Each record validates its fields in its compact constructor, so a
 * decoded packet with out-of-range values throws instead of being delivered. Each codec writes and
 * reads fields in the same order.
 */
package dev.arcana.magic.playersummon;

import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class PlayerSummonPackets {
    /**
     * Reads a count prefix and rejects it if negative or above max before any list is filled, so a
     * forged count cannot drive a long read loop.
     */
    private static int size(RegistryFriendlyByteBuf b, int max) {
        int n = b.readVarInt();
        if (n < 0 || n > max) throw new IllegalArgumentException("Summoning packet too large");
        return n;
    }

    private PlayerSummonPackets() {}
    /**
     * No-op defaults, so a packet that arrives before receivers is called is dropped.
     */
    private static Consumer<Roster> rosterReceiver = v -> {};
    private static Consumer<Ritual> ritualReceiver = v -> {};
    private static Consumer<Emergence> emergenceReceiver = v -> {};
    /**
     * Replaces all three client consumers together; a later call overrides an earlier one.
     */
    public static void receivers(Consumer<Roster> roster, Consumer<Ritual> ritual,
            Consumer<Emergence> emergence) {
        rosterReceiver = roster;
        ritualReceiver = ritual;
        emergenceReceiver = emergence;
    }
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers every payload below under the version string "3".
        var registrar = event.registrar("3");
        // enqueueWork runs the receiver on the game thread rather than the network thread.
        registrar.playToClient(Roster.TYPE, Roster.CODEC, (v, c) -> c.enqueueWork(() -> rosterReceiver.accept(v)));
        registrar.playToClient(Ritual.TYPE, Ritual.CODEC, (v, c) -> c.enqueueWork(() -> ritualReceiver.accept(v)));
        registrar.playToClient(Emergence.TYPE, Emergence.CODEC, (v, c) -> c.enqueueWork(() -> emergenceReceiver.accept(v)));
        // Only requests whose sender is a ServerPlayer are forwarded; any other context is
        // ignored.
        registrar.playToServer(Request.TYPE, Request.CODEC, (v, c) -> c.enqueueWork(() -> { var p = c.player(); if (p instanceof ServerPlayer player) PlayerSummoning.request(player, v); }));
    }
    public record Roster(UUID session, boolean open, int page, int total, int limit, List<Candidate> players) implements CustomPacketPayload {
        /**
         * The list is copied before validation so the checks apply to the stored list. Limit must
         * be 1 or 3, matching PlayerSummonBalance.limit, and at most 4 players fit, matching
         * PAGE_SIZE.
         */
        public Roster { players = List.copyOf(players);
            if (session == null || page < 0 || total < 0 || limit != 1 && limit != 3
                    || players.size() > 4) throw new IllegalArgumentException("Invalid summon roster"); }
        public static final Type<Roster> TYPE = new Type<>(ResourceLocation.parse("arcana:player_summon_roster"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Roster> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session); b.writeBoolean(v.open); b.writeVarInt(v.page); b.writeVarInt(v.total); b.writeVarInt(v.limit);
            b.writeVarInt(v.players.size());
            // Names are written with a 64-character cap, the same cap the Candidate constructor
            // checks.
            for (Candidate p : v.players) { b.writeUUID(p.id); b.writeUtf(p.name, 64); b.writeVarInt(p.ep);
                b.writeVarInt(p.cost); b.writeVarInt(p.ticks); b.writeBoolean(p.anchored); b.writeBoolean(p.bypass);
                b.writeBoolean(p.available); ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, p.unavailableReasonText); b.writeVarInt(p.blocks); }
        }, b -> { var session = b.readUUID(); boolean open = b.readBoolean(); int page = b.readVarInt(), total = b.readVarInt(), limit = b.readVarInt();
            // The cap of 4 here matches the constructor's player limit.
            int n = size(b, 4); var list = new ArrayList<Candidate>();
            // Java evaluates arguments left to right, so the reads happen in the same order as the
            // writes above.
            for (int i = 0; i < n; i++) list.add(new Candidate(b.readUUID(), b.readUtf(64), b.readVarInt(), b.readVarInt(),
                    b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readVarInt()));
            return new Roster(session, open, page, total, limit, list); });
        @Override public Type<Roster> type() { return TYPE; }
    }
    public record Candidate(UUID id, String name, int ep, int cost, int ticks, boolean anchored, boolean bypass, boolean available,
            Component unavailableReasonText, int blocks) {
        public Candidate {
            // The ticks range 100–640 and the 60,000,000-block cap match the bounds of
            // PlayerSummonBalance.duration and distanceCost.
            if (id == null || name == null || name.length() > 64 || ep < 0 || cost < 0 || cost > 1_000_000_000
                    || ticks < 100 || ticks > 640 || unavailableReasonText == null
                    || blocks < 0 || blocks > 60_000_000) throw new IllegalArgumentException("Invalid summon candidate");
        }
        public Candidate(UUID id, String name, int ep, int cost, int ticks, boolean anchored, boolean bypass, boolean available) {
            // Convenience form with 0 blocks: the reason is empty when available, otherwise the
            // translated unavailable text.
            this(id, name, ep, cost, ticks, anchored, bypass, available, available ? Component.empty()
                    : ArcanaText.tr("arcana.player_summon.unavailable"), 0);
        }
        public Candidate(UUID id, String name, int ep, int cost, int ticks, boolean anchored, boolean bypass,
                boolean available, String unavailableReason) {
            this(id, name, ep, cost, ticks, anchored, bypass, available, unavailableReason, 0);
        }
        public Candidate(UUID id, String name, int ep, int cost, int ticks, boolean anchored, boolean bypass,
                boolean available, String unavailableReason, int blocks) {
            // A null reason string becomes a null component, which the canonical constructor
            // rejects.
            this(id, name, ep, cost, ticks, anchored, bypass, available,
                    unavailableReason == null ? null : Component.literal(unavailableReason), blocks);
        }
        /**
         * Turns the reason component back into English text through ArcanaText.english.
         */
        public String unavailableReason() { return ArcanaText.english(unavailableReasonText); }
    }
    public record Request(String action, UUID session, int page, String filter, List<UUID> players) implements CustomPacketPayload {
        public Request { players = List.copyOf(players);
            // The action must be page, cast or close, and the filter is capped at 16 characters
            // like its codec field. At most 3 players are allowed, the highest summon limit.
            // Duplicates fail because [a, a] has 1 distinct id against a size of 2.
            if (!Set.of("page", "cast", "close").contains(action) || session == null || page < 0 || page > 100_000
                    || filter == null || filter.length() > 16 || players.size() > 3
                    || players.stream().distinct().count() != players.size())
                throw new IllegalArgumentException("Invalid summon selection"); }
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:player_summon_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, v) -> {
            b.writeUtf(v.action, 16); b.writeUUID(v.session); b.writeVarInt(v.page); b.writeUtf(v.filter, 16);
            b.writeVarInt(v.players.size()); for (UUID p : v.players) b.writeUUID(p);
        }, b -> { String action = b.readUtf(16);
            var session = b.readUUID(); int page = b.readVarInt(); var filter = b.readUtf(16);
            int n = size(b, 3); var ids = new ArrayList<UUID>();
            for (int i = 0; i < n; i++) ids.add(b.readUUID());
            return new Request(action, session, page, filter, ids); });
        @Override public Type<Request> type() { return TYPE; }
    }
    public record Ritual(UUID id, ResourceLocation dimension, Vec3 center, float radius, int tier, int elapsed,
            int duration, int phase, int color) implements CustomPacketPayload {
        /**
         * The squared distance from the origin must be finite and at most 3e15, about 5.5e7
         * blocks. The radius must be 1–7, which covers radius()'s output of 1.6–7. Elapsed may not
         * exceed duration.
         */
        public Ritual { if (id == null || dimension == null || center == null || !Double.isFinite(center.lengthSqr()) || center.lengthSqr() > 3.0e15
                || !Float.isFinite(radius) || radius < 1 || radius > 7
                || tier < 0 || tier > 2 || elapsed < 0 || duration < 1 || duration > 2400 || elapsed > duration || phase < 0 || phase > 2)
            throw new IllegalArgumentException("Invalid summoning visual"); }
        public static final Type<Ritual> TYPE = new Type<>(ResourceLocation.parse("arcana:player_summon_ritual"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ritual> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.id); b.writeResourceLocation(v.dimension); b.writeDouble(v.center.x); b.writeDouble(v.center.y);
            // Tier and phase are sent as single bytes and read back unsigned; the constructor
            // allows only 0–2 for each.
            b.writeDouble(v.center.z); b.writeFloat(v.radius); b.writeByte(v.tier); b.writeVarInt(v.elapsed);
            b.writeVarInt(v.duration); b.writeByte(v.phase); b.writeInt(v.color);
        }, b -> new Ritual(b.readUUID(), b.readResourceLocation(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(), b.readInt()));
        @Override public Type<Ritual> type() { return TYPE; }
    }

    public record Emergence(UUID player, ResourceLocation dimension, Vec3 position, int elapsed,
            int color) implements CustomPacketPayload {
        /**
         * Elapsed is limited to 0–RISE_TICKS, the span over which riseOffset changes.
         */
        public Emergence { if (player == null || dimension == null || position == null || !Double.isFinite(position.lengthSqr()) || position.lengthSqr() > 3.0e15 || elapsed < 0
                || elapsed > PlayerSummonBalance.RISE_TICKS)
            throw new IllegalArgumentException("Invalid player emergence"); }
        public static final Type<Emergence> TYPE = new Type<>(
                ResourceLocation.parse("arcana:player_summon_emerge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Emergence> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.player); b.writeResourceLocation(v.dimension); b.writeDouble(v.position.x);
            // Fields are written in the same order that the decoder below reads them.
            b.writeDouble(v.position.y); b.writeDouble(v.position.z); b.writeVarInt(v.elapsed); b.writeInt(v.color);
        }, b -> new Emergence(b.readUUID(), b.readResourceLocation(), new Vec3(b.readDouble(),
                b.readDouble(), b.readDouble()), b.readVarInt(), b.readInt()));
        @Override public Type<Emergence> type() { return TYPE; }
    }
}
