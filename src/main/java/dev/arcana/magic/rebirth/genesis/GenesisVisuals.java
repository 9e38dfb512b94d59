/*
 * Builds six kinds of server-to-client payload that describe Genesis visuals, checks their values,
 * sends them to players in a level, and passes received ones to client-side consumers. Each record
 * checks its fields in its compact constructor. Its codec rebuilds the record through that same
 * constructor when decoding, so the same bounds apply to values sent and values received. The
 * server-side helpers build a payload from a level and send it either to players within a
 * horizontal radius of a center or to every player in that level. On the client, register routes
 * each payload type to a consumer held in a static field, and those consumers stay no-ops until
 * clientReceiver replaces all six.
 */
package dev.arcana.magic.rebirth.genesis;

import dev.arcana.util.Guard;

import java.util.Objects;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server broadcasts and strict packet codecs for transient Genesis visuals.
 */
@EventBusSubscriber(modid = "arcana")
public final class GenesisVisuals {
    /**
     * Label passed to Guard.run by every client handler registered below.
     */
    public static final String EFFECTS = "Genesis (effects)";
    /** Extra horizontal distance beyond the effect radius within which players receive packets. */
    public static final double VIEW_MARGIN = 128.0;
    /**
     * Client handlers start as no-ops, so a payload that arrives before clientReceiver runs is
     * decoded and checked but has no effect. The handlers in register read whichever consumer is
     * current when each packet is handled, not the one present at registration.
     */
    private static Consumer<Star> starReceiver = value -> { };
    private static Consumer<Lance> lanceReceiver = value -> { };
    private static Consumer<Stop> stopReceiver = value -> { };
    private static Consumer<Word> wordReceiver = value -> { };
    private static Consumer<Field> fieldReceiver = value -> { };
    private static Consumer<Fade> fadeReceiver = value -> { };

    private GenesisVisuals() {
    }

    /**
     * Every payload id shares the arcana namespace, so "genesis_star" becomes arcana:genesis_star.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Shared null check for every payload; the second argument is an instance id in some records
     * and a field id in Field and Fade.
     */
    private static void common(ResourceLocation dimension, UUID instance) {
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(instance);
    }

    /**
     * Rejects null, NaN, infinities and any axis beyond 3.0E7 in magnitude; for example (0, 64,
     * 3.0E7) passes, but a z of 3.00001E7 throws.
     */
    private static void point(Vec3 p) {
        if (p == null || !coordinate(p.x) || !coordinate(p.y) || !coordinate(p.z)) {
            throw new IllegalArgumentException("Invalid Genesis position");
        }
    }

    private static boolean coordinate(double x) {
        return Double.isFinite(x) && Math.abs(x) <= 3.0E7;
    }

    /**
     * Writes x, y, z as three doubles in that order, 24 bytes in all, which the reading overload
     * must consume in the same order.
     */
    private static void vector(RegistryFriendlyByteBuf b, Vec3 p) {
        b.writeDouble(p.x);
        b.writeDouble(p.y);
        b.writeDouble(p.z);
    }

    /**
     * Java evaluates constructor arguments left to right, so the three reads come back as x, y, z
     * in the order they were written.
     */
    private static Vec3 vector(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Progress state of one star effect: phase, tick counters, aeon, level, and the level's game
     * time when sent.
     */
    public record Star(ResourceLocation dimension, UUID instance, UUID caster, Vec3 center,
                       double radius, int phase, int elapsed, int total, int aeon, int level,
                       long serverTick) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Star> TYPE =
                new CustomPacketPayload.Type<>(GenesisVisuals.id("genesis_star"));
        /**
         * The writer and reader must list fields in exactly the same order. Values written with
         * writeByte are read back unsigned, so only 0..255 survive the trip, and the constructor
         * bounds keep phase, aeon and level inside that range. A malformed packet throws during
         * decoding, because the reader calls the validating constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Star> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.instance);
                    b.writeUUID(v.caster);
                    vector(b, v.center);
                    b.writeDouble(v.radius);
                    b.writeByte(v.phase);
                    b.writeVarInt(v.elapsed);
                    b.writeVarInt(v.total);
                    b.writeByte(v.aeon);
                    b.writeByte(v.level);
                    b.writeLong(v.serverTick);
                },
                b -> new Star(b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b),
                        b.readDouble(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(),
                        b.readUnsignedByte(), b.readUnsignedByte(), b.readLong()));

        /**
         * Radius must be 1..1024 and total 1..4800. Elapsed may run up to 40 ticks past total:
         * with total 100, elapsed 140 is accepted and 141 is rejected.
         */
        public Star {
            common(dimension, instance);
            Objects.requireNonNull(caster);
            point(center);
            if (!Double.isFinite(radius) || radius < 1.0D || radius > 1024.0D
                    || phase < 0 || phase > 3 || elapsed < 0
                    || total < 1
                    || total > 4800
                    || elapsed > total + 40 || aeon < 0
                    || aeon > 3 || level < 0
                    || level > 10) {
                throw new IllegalArgumentException("Invalid Genesis star");
            }
        }

        @Override public CustomPacketPayload.Type<Star> type() { return TYPE; }
    }

    /**
     * A segment from `from` to `to`, with a seed carried through unchanged.
     */
    public record Lance(ResourceLocation dimension, UUID instance, Vec3 from, Vec3 to,
                        long seed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Lance> TYPE =
                new CustomPacketPayload.Type<>(GenesisVisuals.id("genesis_lance"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Lance> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.instance);
                    vector(b, v.from);
                    vector(b, v.to);
                    b.writeLong(v.seed);
                },
                b -> new Lance(b.readResourceLocation(), b.readUUID(), vector(b), vector(b),
                        b.readLong()));

        public Lance {
            common(dimension, instance);
            point(from);
            point(to);
            // Compares the squared length against 1024² = 1,048,576 to avoid a square root, so a
            // lance exactly 1024 long still passes.
            if (from.distanceToSqr(to) > 1024.0D * 1024.0D) {
                throw new IllegalArgumentException("Invalid Genesis lance");
            }
        }

        @Override public CustomPacketPayload.Type<Lance> type() { return TYPE; }
    }

    /**
     * Carries only the identity of the instance it refers to.
     */
    public record Stop(ResourceLocation dimension, UUID instance)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stop> TYPE =
                new CustomPacketPayload.Type<>(GenesisVisuals.id("genesis_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.instance);
                },
                b -> new Stop(b.readResourceLocation(), b.readUUID()));

        public Stop {
            common(dimension, instance);
        }

        @Override public CustomPacketPayload.Type<Stop> type() { return TYPE; }
    }

    /**
     * Word state with stage 0..4. Its total is capped at 1200, lower than Star's cap, and it uses
     * the same 40-tick grace for elapsed.
     */
    public record Word(ResourceLocation dimension, UUID instance, UUID caster, Vec3 center,
                       int stage, int elapsed, int total, int aeon, int level,
                       long serverTick) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Word> TYPE =
                new CustomPacketPayload.Type<>(GenesisVisuals.id("genesis_word_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Word> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.instance);
                    b.writeUUID(v.caster);
                    vector(b, v.center);
                    b.writeByte(v.stage);
                    b.writeVarInt(v.elapsed);
                    b.writeVarInt(v.total);
                    b.writeByte(v.aeon);
                    b.writeByte(v.level);
                    b.writeLong(v.serverTick);
                },
                b -> new Word(b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b),
                        b.readUnsignedByte(), b.readVarInt(), b.readVarInt(),
                        b.readUnsignedByte(), b.readUnsignedByte(), b.readLong()));

        public Word {
            common(dimension, instance);
            Objects.requireNonNull(caster);
            point(center);
            if (stage < 0 || stage > 4 || elapsed < 0
                    || total < 1
                    || total > 1200
                    || elapsed > total + 40 || aeon < 0
                    || aeon > 3 || level < 0
                    || level > 10) {
                throw new IllegalArgumentException("Invalid Genesis word");
            }
        }

        @Override public CustomPacketPayload.Type<Word> type() { return TYPE; }
    }

    /**
     * Keyed by a field id rather than an instance id.
     */
    public record Field(ResourceLocation dimension, UUID field, UUID caster, Vec3 center,
                        double radius, int elapsed, int total, int aeon, int level,
                        long serverTick) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Field> TYPE =
                new CustomPacketPayload.Type<>(GenesisVisuals.id("genesis_field"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Field> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.field);
                    b.writeUUID(v.caster);
                    vector(b, v.center);
                    b.writeDouble(v.radius);
                    b.writeVarInt(v.elapsed);
                    b.writeVarInt(v.total);
                    b.writeByte(v.aeon);
                    b.writeByte(v.level);
                    b.writeLong(v.serverTick);
                },
                b -> new Field(b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b),
                        b.readDouble(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(),
                        b.readUnsignedByte(), b.readLong()));

        public Field {
            common(dimension, field);
            Objects.requireNonNull(caster);
            point(center);
            // Radius is capped at 128, much smaller than Star's cap. The upper bound for total
            // comes from GenesisBalance.dawnTicks(10, 3), which is evaluated on every
            // construction, including decoding. A total the sender accepts therefore fails to
            // decode if the receiving side computes a smaller bound.
            if (!Double.isFinite(radius) || radius < 1.0D
                    || radius > 128.0D || elapsed < 0
                    || total < 1
                    || total > GenesisBalance.dawnTicks(10, 3)
                    || elapsed > total + 40 || aeon < 0
                    || aeon > 3 || level < 0
                    || level > 10) {
                throw new IllegalArgumentException("Invalid Genesis field");
            }
        }

        @Override public CustomPacketPayload.Type<Field> type() { return TYPE; }
    }

    /**
     * Identifies the field to fade and nothing more.
     */
    public record Fade(ResourceLocation dimension, UUID field)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fade> TYPE =
                new CustomPacketPayload.Type<>(GenesisVisuals.id("genesis_fade"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Fade> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.field);
                },
                b -> new Fade(b.readResourceLocation(), b.readUUID()));

        public Fade {
            common(dimension, field);
        }

        @Override public CustomPacketPayload.Type<Fade> type() { return TYPE; }
    }

    /**
     * Replaces all six handlers. Each argument is null-checked as it is assigned, so a null later
     * in the list throws after the earlier handlers have already been replaced.
     */
    public static void clientReceiver(Consumer<Star> star, Consumer<Lance> lance,
                                      Consumer<Stop> stop, Consumer<Word> word,
                                      Consumer<Field> field, Consumer<Fade> fade) {
        starReceiver = Objects.requireNonNull(star);
        lanceReceiver = Objects.requireNonNull(lance);
        stopReceiver = Objects.requireNonNull(stop);
        wordReceiver = Objects.requireNonNull(word);
        fieldReceiver = Objects.requireNonNull(field);
        fadeReceiver = Objects.requireNonNull(fade);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". Every registration is play-phase and server-to-client only.
        PayloadRegistrar registrar = event.registrar("1");
        // Each handler defers its work to the main game thread with enqueueWork, then calls the
        // current consumer inside Guard.run tagged with EFFECTS.
        registrar.playToClient(Star.TYPE, Star.CODEC,
                (v, c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> starReceiver.accept(v))));
        registrar.playToClient(Lance.TYPE, Lance.CODEC,
                (v, c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> lanceReceiver.accept(v))));
        registrar.playToClient(Stop.TYPE, Stop.CODEC,
                (v, c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> stopReceiver.accept(v))));
        registrar.playToClient(Word.TYPE, Word.CODEC,
                (v, c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> wordReceiver.accept(v))));
        registrar.playToClient(Field.TYPE, Field.CODEC,
                (v, c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> fieldReceiver.accept(v))));
        registrar.playToClient(Fade.TYPE, Fade.CODEC,
                (v, c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> fadeReceiver.accept(v))));
    }

    /**
     * Takes the level and caster id from the player and stamps the level's current game time.
     * Reach is never below 256: radius 64 gives max(256, 192) = 256, and radius 300 gives 428.
     */
    public static void star(ServerPlayer caster, UUID instance, Vec3 center, double radius,
                            int phase, int elapsed, int total, int aeon, int level) {
        ServerLevel world = caster.serverLevel();
        broadcast(world, center, Math.max(
                        256.0, radius + VIEW_MARGIN),
                new Star(world.dimension().location(), instance, caster.getUUID(), center,
                        radius, phase, elapsed, total, aeon, level, world.getGameTime()));
    }

    /**
     * Lance reach has no 256 floor, so radius 20 reaches only 148 blocks. The center and radius
     * decide who receives the payload, while the record itself carries only from and to.
     */
    public static void lance(ServerLevel world, UUID instance, Vec3 center, double radius,
                             Vec3 from, Vec3 to, long seed) {
        broadcast(world, center, radius + VIEW_MARGIN,
                new Lance(world.dimension().location(), instance, from, to, seed));
    }

    /**
     * Uses the same reach formula as star, so for an equal center and radius it reaches the same
     * players.
     */
    public static void stop(ServerLevel world, UUID instance, Vec3 center, double radius) {
        broadcast(world, center, Math.max(
                        256.0, radius + VIEW_MARGIN),
                new Stop(world.dimension().location(), instance));
    }

    /**
     * Sent to every player in the level regardless of distance. The center is only stored in the
     * payload.
     */
    public static void word(ServerLevel world, UUID instance, UUID caster, Vec3 center,
                            int stage, int elapsed, int total, int aeon, int level) {
        everywhere(world, new Word(world.dimension().location(), instance, caster, center,
                stage, elapsed, total, aeon, level, world.getGameTime()));
    }

    /**
     * Uses a fixed 512 margin instead of VIEW_MARGIN, so a field of radius 128 reaches 640 blocks.
     */
    public static void field(ServerLevel world, UUID field, UUID caster, Vec3 center,
                             double radius, int elapsed, int total, int aeon, int level) {
        broadcast(world, center, radius + 512.0,
                new Field(world.dimension().location(), field, caster, center, radius, elapsed,
                        total, aeon, level, world.getGameTime()));
    }

    /**
     * Sends to one player with no distance check, building the payload from that player's own
     * level and game time.
     */
    public static void field(ServerPlayer listener, UUID field, UUID caster, Vec3 center,
                             double radius, int elapsed, int total, int aeon, int level) {
        ServerLevel world = listener.serverLevel();
        PacketDistributor.sendToPlayer(listener, new Field(world.dimension().location(), field,
                caster, center, radius, elapsed, total, aeon, level, world.getGameTime()));
    }

    /**
     * Goes to every player in the level, so players beyond the field's send range also receive the
     * fade.
     */
    public static void fade(ServerLevel world, UUID field) {
        everywhere(world, new Fade(world.dimension().location(), field));
    }

    /**
     * Reaches only players of this level, not players in other dimensions.
     */
    public static void everywhere(ServerLevel world, CustomPacketPayload payload) {
        for (ServerPlayer player : world.players()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Measures horizontal distance only and ignores y; the boundary is inclusive. A player with dx
     * 300 and dz 400 is 500 away, which gives 250,000 against 428² = 183,184 for reach 428, so
     * that player is skipped.
     */
    private static void broadcast(ServerLevel world, Vec3 center, double radius,
                                  CustomPacketPayload payload) {
        for (ServerPlayer player : world.players()) {
            double dx = player.getX() - center.x;
            double dz = player.getZ() - center.z;
            if (dx * dx + dz * dz <= radius * radius) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }
}
