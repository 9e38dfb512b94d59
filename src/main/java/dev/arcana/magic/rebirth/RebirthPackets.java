/*
 * Defines the rebirth network protocol: one client-to-server `Command` and four server-to-client
 * payloads. Commands run on the server's main thread and are dispatched by action name. Client
 * payloads go to receivers that do nothing until `receivers` installs real ones. Each record
 * checks its fields in its compact constructor, so decoding a malformed packet throws instead of
 * producing a bad value. The public senders build payloads from player state and choose who
 * receives them.
 */
package dev.arcana.magic.rebirth;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class RebirthPackets {
    public static final String FEATURE = "Rebirth (packets)";
    /**
     * Allowed command actions, enforced by the `Command` constructor and matched by the cases in
     * `handle`.
     */
    public static final Set<String> ACTIONS = Set.of("begin", "recall", "anchor", "unanchor", "vault");

    /**
     * No-op defaults, so a packet that arrives before receivers are installed is simply dropped.
     */
    private static Consumer<Ceremony> ceremonyReceiver = value -> {};
    private static Consumer<Halo> haloReceiver = value -> {};
    private static Consumer<Vault> vaultReceiver = value -> {};
    private static Consumer<Reveal> revealReceiver = value -> {};

    private RebirthPackets() {
    }

    /**
     * All four consumers must be non-null and are replaced together.
     */
    public static void receivers(Consumer<Ceremony> ceremony, Consumer<Halo> halo,
                                 Consumer<Vault> vault, Consumer<Reveal> reveal) {
        ceremonyReceiver = Objects.requireNonNull(ceremony);
        haloReceiver = Objects.requireNonNull(halo);
        vaultReceiver = Objects.requireNonNull(vault);
        revealReceiver = Objects.requireNonNull(reveal);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        // Handling is moved onto the main thread, and only commands whose sender is a server
        // player are processed.
        registrar.playToServer(Command.TYPE, Command.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player)
                        Guard.run("Rebirth", player, () -> handle(player, payload));
                }));
        registrar.playToClient(Ceremony.TYPE, Ceremony.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> Guard.run(FEATURE, () -> ceremonyReceiver.accept(payload))));
        registrar.playToClient(Halo.TYPE, Halo.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> Guard.run(FEATURE, () -> haloReceiver.accept(payload))));
        registrar.playToClient(Vault.TYPE, Vault.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> Guard.run(FEATURE, () -> vaultReceiver.accept(payload))));
        registrar.playToClient(Reveal.TYPE, Reveal.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> Guard.run(FEATURE, () -> revealReceiver.accept(payload))));
    }

    private static void handle(ServerPlayer player, Command command) {
        // Recall, anchor and unanchor each resend the vault afterwards so the client sees the
        // result, while begin does not.
        switch (command.action()) {
            case "begin" -> Rebirth.request(player, command.tier());
            case "recall" -> {
                Remembrance.recall(player, command.id());
                vault(player);
            }
            case "anchor" -> {
                SovereignSoul.anchor(player, command.id());
                vault(player);
            }
            case "unanchor" -> {
                SovereignSoul.unanchor(player, command.id());
                vault(player);
            }
            case "vault" -> vault(player);
            default -> {}
        }
    }

    /**
     * The rebirth count is clamped to 1–4096 to pass the `Ceremony` cycle check. `total` must
     * equal `RebirthBalance.ceremonyTicks(tier)` or the constructor throws. Recipients are chosen
     * by the range returned by `view(tier)`.
     */
    public static void ceremony(ServerPlayer subject, int tier, int rebirth, RebirthBeat beat,
                                int elapsed, int total, Vec3 anchor, long seed) {
        ServerLevel level = subject.serverLevel();
        int color = MagicServer.INSTANCE.profile(subject).soulColor;
        Ceremony payload = new Ceremony(level.dimension().location(), subject.getUUID(),
                subject.getId(), tier, Math.clamp(rebirth, 1, 4096),
                beat.ordinal(), elapsed, total, anchor, color, seed, level.getGameTime());
        broadcast(level, anchor, RebirthBalance.view(tier), payload);
    }

    /**
     * Sent to players tracking the subject and to the subject itself. The halo flag is on once the
     * subject has at least one rebirth.
     */
    public static void halo(ServerPlayer subject) {
        RebirthData data = RebirthState.of(subject);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(subject, new Halo(
                subject.getUUID(), data.rebirths, data.transcendences, data.rebirths > 0));
    }

    public static void halo(ServerPlayer viewer, ServerPlayer subject) {
        RebirthData data = RebirthState.of(subject);
        PacketDistributor.sendToPlayer(viewer, new Halo(
                subject.getUUID(), data.rebirths, data.transcendences, data.rebirths > 0));
    }

    public static void vault(ServerPlayer player) {
        String json = MagicCatalog.JSON.toJson(Rebirth.vault(player));
        // An oversized vault is skipped without sending, so the `Vault` constructor is never
        // handed a string it would reject.
        if (json.length() > Vault.MAX_CHARS) return;
        PacketDistributor.sendToPlayer(player, new Vault(json));
    }

    public static void reveal(ServerPlayer player, int kind, String id, int tier) {
        // A null id is sent as an empty string because `Reveal` rejects null.
        PacketDistributor.sendToPlayer(player, new Reveal(kind, id == null ? "" : id, tier));
    }

    /**
     * Compares squared distances, so no square root is needed and the boundary is inclusive, e.g.
     * a range of 64 reaches players up to 4096 squared blocks away.
     */
    private static void broadcast(ServerLevel level, Vec3 center, double range, CustomPacketPayload payload) {
        for (ServerPlayer watcher : level.players()) {
            double dx = watcher.getX() - center.x;
            double dy = watcher.getY() - center.y;
            double dz = watcher.getZ() - center.z;
            if (dx * dx + dy * dy + dz * dz <= range * range)
                PacketDistributor.sendToPlayer(watcher, payload);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Rejects a null position or any axis that is non-finite or beyond 30,000,000 in either
     * direction.
     */
    private static void point(Vec3 value) {
        if (value == null || !coordinate(value.x) || !coordinate(value.y) || !coordinate(value.z))
            throw new IllegalArgumentException("Invalid rebirth position");
    }

    private static boolean coordinate(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 30_000_000d;
    }

    private static void vector(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public record Command(String action, String id, int tier) implements CustomPacketPayload {
        public static final Type<Command> TYPE = new Type<>(RebirthPackets.id("rebirth_command"));
        /**
         * On the wire the action is capped at 16 characters and the id at 256, and decoding runs
         * the validating constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUtf(v.action, 16); b.writeUtf(v.id, 256); b.writeVarInt(v.tier); },
                b -> new Command(b.readUtf(16), b.readUtf(256), b.readVarInt()));

        public Command {
            // The tier must be 0–2 and the action must be one listed in `ACTIONS`.
            if (action == null || !ACTIONS.contains(action) || id == null || id.length() > 256
                    || tier < 0 || tier > 2) throw new IllegalArgumentException("Invalid rebirth command");
        }

        @Override public Type<Command> type() { return TYPE; }
    }

    public record Ceremony(ResourceLocation dimension, UUID player, int entityId, int tier, int cycle,
                           int beat, int elapsed, int total, Vec3 anchor, int soulColor, long seed,
                           long serverTick) implements CustomPacketPayload {
        public static final Type<Ceremony> TYPE = new Type<>(RebirthPackets.id("rebirth_ceremony"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ceremony> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension); b.writeUUID(v.player); b.writeVarInt(v.entityId);
                    // Tier and beat are written as single bytes and read back unsigned, which the
                    // constructor then narrows to its valid ranges.
                    b.writeByte(v.tier); b.writeVarInt(v.cycle); b.writeByte(v.beat);
                    b.writeVarInt(v.elapsed); b.writeVarInt(v.total); vector(b, v.anchor);
                    b.writeInt(v.soulColor); b.writeLong(v.seed); b.writeLong(v.serverTick);
                },
                b -> new Ceremony(b.readResourceLocation(), b.readUUID(), b.readVarInt(), b.readUnsignedByte(),
                        b.readVarInt(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(),
                        vector(b), b.readInt(), b.readLong(), b.readLong()));

        public Ceremony {
            Objects.requireNonNull(dimension); Objects.requireNonNull(player); point(anchor);
            // Tier must be 1 or 2, cycle 1–4096, beat a valid `RebirthBeat` ordinal, total exactly
            // the ceremony length for the tier, and elapsed between 0 and total.
            if (tier < 1 || tier > 2 || cycle < 1 || cycle > 4096
                    || beat < 0 || beat >= RebirthBeat.count() || total != RebirthBalance.ceremonyTicks(tier)
                    || elapsed < 0 || elapsed > total)
                throw new IllegalArgumentException("Invalid rebirth ceremony state");
        }

        /**
         * Turns the transmitted ordinal back into its `RebirthBeat`.
         */
        public RebirthBeat movement() { return RebirthBeat.of(beat); }
        @Override public Type<Ceremony> type() { return TYPE; }
    }

    public record Halo(UUID player, int cycle, int transcendences, boolean on)
            implements CustomPacketPayload {
        public static final Type<Halo> TYPE = new Type<>(RebirthPackets.id("rebirth_halo"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Halo> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.player); b.writeVarInt(v.cycle);
                    b.writeVarInt(v.transcendences); b.writeBoolean(v.on); },
                b -> new Halo(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readBoolean()));

        public Halo {
            Objects.requireNonNull(player);
            // Both counters must lie in 0–4096, matching the clamp used for ceremony cycles.
            if (cycle < 0 || cycle > 4096
                    || transcendences < 0 || transcendences > 4096)
                throw new IllegalArgumentException("Invalid rebirth halo");
        }

        @Override public Type<Halo> type() { return TYPE; }
    }

    public record Vault(String json) implements CustomPacketPayload {
        /**
         * The same limit applies to the codec and the constructor, and `vault` checks it before
         * sending.
         */
        public static final int MAX_CHARS = 32_767;
        public static final Type<Vault> TYPE = new Type<>(RebirthPackets.id("rebirth_vault"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Vault> CODEC = StreamCodec.of(
                (b, v) -> b.writeUtf(v.json, MAX_CHARS), b -> new Vault(b.readUtf(MAX_CHARS)));

        public Vault {
            if (json == null || json.length() > MAX_CHARS) throw new IllegalArgumentException("Invalid rebirth vault");
        }

        @Override public Type<Vault> type() { return TYPE; }
    }

    public record Reveal(int kind, String id, int tier) implements CustomPacketPayload {
        public static final Type<Reveal> TYPE = new Type<>(RebirthPackets.id("rebirth_reveal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reveal> CODEC = StreamCodec.of(
                (b, v) -> { b.writeByte(v.kind); b.writeUtf(v.id, 256); b.writeByte(v.tier); },
                b -> new Reveal(b.readUnsignedByte(), b.readUtf(256), b.readUnsignedByte()));

        public Reveal {
            // Kind is limited to 0–3 and tier to 0–2, both sent as unsigned bytes, and the id must
            // be non-null and at most 256 characters.
            if (kind < 0 || kind > 3 || id == null || id.length() > 256 || tier < 0 || tier > 2)
                throw new IllegalArgumentException("Invalid rebirth reveal");
        }

        @Override public Type<Reveal> type() { return TYPE; }
    }
}
