/*
 * Defines the race feature's network payloads and wires them to handlers on both sides. The server
 * builds State, Presence, Ring and Effect records and sends them to clients, where each handler
 * passes the decoded packet, on the main thread, to a consumer installed through one of the static
 * setters. Clients send Request, which the server hands to RaceService.request only when the
 * sender is a ServerPlayer. Every record checks its fields in its compact constructor, so a bad
 * value throws IllegalArgumentException both when the server builds a packet and when a client
 * decodes one.
 */
package dev.arcana.race;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The annotation subscribes the static register method below to the event bus for the "arcana"
 * mod, so payload registration needs no manual call.
 */
@EventBusSubscriber(modid = "arcana")
public final class RacePackets {
    /**
     * writeEnum sends the constant's ordinal, so adding or reordering constants changes what
     * existing numbers mean on the wire, and client and server must agree.
     */
    public enum Action {REFRESH, CHOOSE, PASSIVES, EVOLVE, ABILITY}

    /**
     * Client-to-server request whose target and enabled values are read by RaceService.request
     * according to the action.
     */
    public record Request(Action action, String target, boolean enabled) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "race_request"));
        /**
         * The writer and reader must keep the same field order (action, target, enabled), and the
         * 64-character limit must match the constructor's limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeEnum(v.action);
                    b.writeUtf(v.target, 64);
                    b.writeBoolean(v.enabled);
                },
                b -> new Request(b.readEnum(Action.class), b.readUtf(64), b.readBoolean()));

        public Request {
            Objects.requireNonNull(action);
            // A null target is rejected rather than defaulted to an empty string, unlike the
            // variant fields of State and Presence.
            if (target == null || target.length() > 64) throw new IllegalArgumentException("Invalid race request");
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * Snapshot of the owning player's race state sent to that client: chosen race or null, passive
     * toggle, blood, ep, a status message with an error flag, the variant, and a list of progress
     * counters.
     */
    public record State(ResourceLocation race, boolean passives, int blood, int ep,
                        Component messageText, boolean error, String variant, List<Integer> progress) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "race_state"));
        /**
         * Caps the progress list both in the constructor and in the decoder, where the check runs
         * before the list is allocated.
         */
        public static final int MAX_PROGRESS = 16;
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, v) -> {
                    // A nullable race is encoded as a presence flag followed by the value only
                    // when it is present; the reader mirrors this with a ternary.
                    b.writeBoolean(v.race != null);
                    if (v.race != null) b.writeResourceLocation(v.race);
                    b.writeBoolean(v.passives);
                    b.writeVarInt(v.blood);
                    b.writeVarInt(v.ep);
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.messageText);
                    b.writeBoolean(v.error);
                    b.writeUtf(v.variant, 16);
                    // The list goes out as a count followed by the values, and the decoder rejects
                    // a count outside 0..MAX_PROGRESS before reading any value.
                    b.writeVarInt(v.progress.size());
                    for (int value : v.progress) b.writeVarInt(value);
                },
                b -> {
                    ResourceLocation race = b.readBoolean() ? b.readResourceLocation() : null;
                    boolean passives = b.readBoolean();
                    int blood = b.readVarInt();
                    int ep = b.readVarInt();
                    Component message = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
                    boolean error = b.readBoolean();
                    String variant = b.readUtf(16);
                    int size = b.readVarInt();
                    if (size < 0 || size > MAX_PROGRESS) throw new IllegalArgumentException("Invalid race state");
                    var values = new java.util.ArrayList<Integer>(size);
                    for (int i = 0; i < size; i++) values.add(b.readVarInt());
                    // Decoded values still pass through the compact constructor, so an unknown
                    // race, negative blood or an invalid variant makes decoding throw.
                    return new State(race, passives, blood, ep, message, error, variant, values);
                });

        /**
         * Nulls are normalised first: a null variant becomes "" and null progress becomes an empty
         * list. progress is copied so later changes to the caller's list cannot alter the packet.
         * Then blood must lie between 0 and RaceCatalog.VAMPIRISM.blood(), ep must not be
         * negative, messageText must be set, and a non-null race must be known to RaceCatalog and
         * accept the variant.
         */
        public State {
            if (variant == null) variant = "";
            progress = progress == null ? List.of() : List.copyOf(progress);
            if (race != null && RaceCatalog.find(race) == null ||
                    blood < 0 || blood > RaceCatalog.VAMPIRISM.blood() || ep < 0 ||
                    messageText == null || variant.length() > 16 ||
                    race != null && !RaceCatalog.validVariant(race, variant) ||
                    progress.size() > MAX_PROGRESS || progress.stream().anyMatch(v -> v < 0))
                throw new IllegalArgumentException("Invalid race state");
        }

        /**
         * The String message is wrapped by legacy; a null message or one longer than 512
         * characters becomes a null component, which the compact constructor then rejects, so a
         * 513-character message throws IllegalArgumentException.
         */
        public State(ResourceLocation race, boolean passives, int blood, int ep,
                     String message, boolean error, String variant, List<Integer> progress) {
            this(race, passives, blood, ep, legacy(message), error, variant, progress);
        }

        /**
         * Shorter overloads chain down to the main constructor, filling in an empty progress list
         * here and an empty variant in the next one.
         */
        public State(ResourceLocation race, boolean passives, int blood, int ep,
                     String message, boolean error, String variant) {
            this(race, passives, blood, ep, message, error, variant, List.of());
        }

        public State(ResourceLocation race, boolean passives, int blood, int ep, String message, boolean error) {
            this(race, passives, blood, ep, message, error, "");
        }

        /**
         * Returns null rather than truncating, so an overlong message makes the State constructor
         * fail instead of being shortened.
         */
        private static Component legacy(String message) {
            return message != null && message.length() <= 512 ? Component.literal(message) : null;
        }

        /**
         * Returns the component flattened by ArcanaText.english; use messageText() when the
         * component itself is needed.
         */
        public String message() {
            return dev.arcana.text.ArcanaText.english(messageText);
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Tells clients which race appearance, if any, the entity with entityId in the given dimension
     * should show, along with its variant.
     */
    public record Presence(ResourceLocation dimension, int entityId, UUID player,
                           ResourceLocation race, String variant)
            implements CustomPacketPayload {
        public static final Type<Presence> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "race_preview"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeVarInt(value.entityId);
                    buffer.writeUUID(value.player);
                    buffer.writeBoolean(value.race != null);
                    if (value.race != null) buffer.writeResourceLocation(value.race);
                    // The 16-character limit here matches the limit checked in the constructor and
                    // in readUtf(16).
                    buffer.writeUtf(value.variant, 16);
                }, buffer -> new Presence(buffer.readResourceLocation(), buffer.readVarInt(),
                        buffer.readUUID(), buffer.readBoolean() ? buffer.readResourceLocation() : null,
                        buffer.readUtf(16)));

        /**
         * Unlike State, the variant is only length-checked here and is not validated against the
         * race through RaceCatalog.validVariant.
         */
        public Presence {
            if (variant == null) variant = "";
            if (dimension == null || entityId < 0 || player == null ||
                    race != null && RaceCatalog.find(race) == null ||
                    variant.length() > 16) {
                throw new IllegalArgumentException("Invalid race appearance");
            }
        }

        public Presence(ResourceLocation dimension, int entityId, UUID player, ResourceLocation race) {
            this(dimension, entityId, player, race, "");
        }

        @Override
        public Type<Presence> type() {
            return TYPE;
        }
    }

    /**
     * Fairy-ring marker, keyed by id, that the client starts or, when ending is true, stops at
     * center with the given radius, duration and color.
     */
    public record Ring(UUID id, ResourceLocation dimension, net.minecraft.world.phys.Vec3 center,
                       float radius, int ticks, int color, boolean ending)
            implements CustomPacketPayload {
        public static final Type<Ring> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "race_fairy_ring"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ring> CODEC =
                StreamCodec.of((b, v) -> {
                    b.writeUUID(v.id);
                    b.writeResourceLocation(v.dimension);
                    b.writeDouble(v.center.x);
                    b.writeDouble(v.center.y);
                    b.writeDouble(v.center.z);
                    b.writeFloat(v.radius);
                    b.writeVarInt(v.ticks);
                    b.writeInt(v.color);
                    b.writeBoolean(v.ending);
                }, b -> new Ring(b.readUUID(), b.readResourceLocation(),
                        new net.minecraft.world.phys.Vec3(
                                b.readDouble(), b.readDouble(), b.readDouble()),
                        b.readFloat(), b.readVarInt(), b.readInt(), b.readBoolean()));

        /**
         * Double.isFinite rules out NaN and infinite coordinates, which the numeric comparisons
         * alone would let through because comparisons with NaN are false. The 3.0e15
         * squared-length cap allows a center up to about 5.48e7 blocks from the origin. The radius
         * must lie between 1 and 16 and ticks between 0 and 1200; color is not checked.
         */
        public Ring {
            if (id == null || dimension == null || center == null ||
                    !Double.isFinite(center.lengthSqr()) || center.lengthSqr() > 3.0e15D ||
                    !Float.isFinite(radius) || radius < 1 || radius > 16 || ticks < 0 || ticks > 1_200) {
                throw new IllegalArgumentException("Invalid fairy ring");
            }
        }

        @Override
        public Type<Ring> type() {
            return TYPE;
        }
    }

    /**
     * Generic visual effect identified by kind, drawn between from and to, with optional entity
     * ids limited to 32.
     */
    public record Effect(String kind, ResourceLocation dimension,
                         net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to,
                         float size, int ticks, int color, long seed,
                         List<Integer> entities) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "race_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC =
                StreamCodec.of((b, v) -> {
                    b.writeUtf(v.kind, 32);
                    b.writeResourceLocation(v.dimension);
                    b.writeDouble(v.from.x);
                    b.writeDouble(v.from.y);
                    b.writeDouble(v.from.z);
                    b.writeDouble(v.to.x);
                    b.writeDouble(v.to.y);
                    b.writeDouble(v.to.z);
                    b.writeFloat(v.size);
                    b.writeVarInt(v.ticks);
                    b.writeInt(v.color);
                    b.writeLong(v.seed);
                    b.writeVarInt(v.entities.size());
                    for (int id : v.entities) b.writeVarInt(id);
                }, b -> {
                    String kind = b.readUtf(32);
                    ResourceLocation dimension = b.readResourceLocation();
                    var from = new net.minecraft.world.phys.Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    var to = new net.minecraft.world.phys.Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    float size = b.readFloat();
                    int ticks = b.readVarInt();
                    int color = b.readInt();
                    long seed = b.readLong();
                    int count = b.readVarInt();
                    // Rejects the count before allocating, so a malformed count cannot create a
                    // huge list.
                    if (count < 0 || count > 32) throw new IllegalArgumentException("Invalid race effect");
                    var entities = new java.util.ArrayList<Integer>(count);
                    for (int i = 0; i < count; i++) entities.add(b.readVarInt());
                    return new Effect(kind, dimension, from, to, size, ticks, color, seed, entities);
                });

        public Effect {
            // The entity list is copied first so the size check and the stored list both use the
            // snapshot.
            entities = entities == null ? List.of() : List.copyOf(entities);
            // Unlike Ring, size may be 0 and goes up to 64, and an empty kind is rejected.
            if (kind == null || kind.isEmpty() || kind.length() > 32 || dimension == null ||
                    from == null || to == null || !Double.isFinite(from.lengthSqr()) ||
                    !Double.isFinite(to.lengthSqr()) || from.lengthSqr() > 3.0e15D ||
                    to.lengthSqr() > 3.0e15D || !Float.isFinite(size) || size < 0 || size > 64 ||
                    ticks < 0 || ticks > 1_200 || entities.size() > 32)
                throw new IllegalArgumentException("Invalid race effect");
        }

        @Override
        public Type<Effect> type() {
            return TYPE;
        }
    }

    /**
     * The receivers start as no-ops, so packets that arrive before a client installs its consumer
     * are silently dropped. Each field holds one consumer, so a later setter call replaces the
     * previous one.
     */
    private static java.util.function.Consumer<Presence> receiver = ignored -> {};
    private static java.util.function.Consumer<State> ownerReceiver = ignored -> {};
    private static java.util.function.Consumer<Ring> ringReceiver = ignored -> {};
    private static java.util.function.Consumer<Effect> effectReceiver = ignored -> {};

    private RacePackets() {}

    /**
     * Null is rejected so the handlers registered below can always call accept without a null
     * check.
     */
    public static void clientReceiver(java.util.function.Consumer<Presence> consumer) {
        receiver = java.util.Objects.requireNonNull(consumer);
    }

    public static void ownerReceiver(java.util.function.Consumer<State> consumer) {
        ownerReceiver = java.util.Objects.requireNonNull(consumer);
    }

    public static void ringReceiver(java.util.function.Consumer<Ring> consumer) {
        ringReceiver = java.util.Objects.requireNonNull(consumer);
    }

    public static void effectReceiver(java.util.function.Consumer<Effect> consumer) {
        effectReceiver = java.util.Objects.requireNonNull(consumer);
    }

    /** Sends a race effect to players within 128 blocks of its start or end point. */
    public static void effect(ServerLevel level, String kind,
                              net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to,
                              float size, int ticks, int color, long seed, List<Integer> entities) {
        // The packet is built before the loop, so invalid arguments throw before anything is sent.
        // The limit 16_384 is 128 squared; a viewer near both endpoints still gets only one packet
        // because the || stops at the first true test.
        var packet = new Effect(kind, level.dimension().location(), from, to, size, ticks, color, seed, entities);
        for (var viewer : level.players()) {
            if (viewer.position().distanceToSqr(from) < 16_384 ||
                    viewer.position().distanceToSqr(to) < 16_384)
                PacketDistributor.sendToPlayer(viewer, packet);
        }
    }

    /** Starts or stops a fairy-ring marker for players within 128 blocks of its center. */
    public static void ring(ServerLevel level, UUID id, net.minecraft.world.phys.Vec3 center,
                            float radius, int ticks, int color, boolean ending) {
        // Same 128-block rule as effect, measured only from the center.
        var packet = new Ring(id, level.dimension().location(), center, radius,
                ticks, color, ending);
        for (var viewer : level.players()) {
            if (viewer.position().distanceToSqr(center) < 16_384)
                PacketDistributor.sendToPlayer(viewer, packet);
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // "2" is the payload protocol version, and client and server must register the same
        // version to connect.
        var registrar = event.registrar("2");
        // enqueueWork runs the consumer on the main thread. The static field is read when the work
        // runs, so the consumer current at that moment receives the packet.
        registrar.playToClient(Presence.TYPE, Presence.CODEC, (packet, context) ->
                context.enqueueWork(() -> receiver.accept(packet)));
        registrar.playToClient(State.TYPE, State.CODEC, (packet, context) ->
                context.enqueueWork(() -> ownerReceiver.accept(packet)));
        registrar.playToClient(Ring.TYPE, Ring.CODEC, (packet, context) ->
                context.enqueueWork(() -> ringReceiver.accept(packet)));
        registrar.playToClient(Effect.TYPE, Effect.CODEC, (packet, context) ->
                context.enqueueWork(() -> effectReceiver.accept(packet)));
        // The handler only acts when context.player() is a ServerPlayer, and RaceService.request
        // runs on the server thread through enqueueWork.
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) ->
                context.enqueueWork(() -> {
                    var player = context.player();
                    if (player instanceof ServerPlayer server)
                        RaceService.request(server, packet);
                }));
    }

    /**
     * Builds the Presence for a player from the appearance and character stored in RaceData. For
     * example, a player whose appearance matches their own variant-needing race gets
     * own.variant(). A borrowed appearance that needs a variant gets RaceCatalog.ELEMENTS.get(0).
     * A borrowed appearance without a variant gets "".
     */
    public static Presence state(ServerPlayer player) {
        var data = RaceData.get(player.server);
        ResourceLocation race = data.appearance(player.getUUID());
        var own = data.character(player.getUUID());
        // An appearance that is not the character's own race does not use the
        // character's saved variant; races needing one get the first element.
        String variant = race == null ? ""
                : race.equals(own.race()) ? own.variant()
                : RaceCatalog.needsVariant(race) ? RaceCatalog.ELEMENTS.get(0)
                : "";
        // Own races without a variant carry their current form instead.
        if (race != null && race.equals(own.race()) &&
                !RaceCatalog.needsVariant(race)) variant = RaceAbilities.form(player);
        // The Presence constructor validates the race, so an appearance unknown to RaceCatalog
        // makes this method throw.
        return new Presence(player.level().dimension().location(), player.getId(),
                player.getUUID(), race, variant);
    }

    /**
     * Sends only the Presence to everyone tracking the player and to the player, which delivers it
     * to their clientReceiver consumers; the owner's State is not sent here.
     */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player));
    }

}
