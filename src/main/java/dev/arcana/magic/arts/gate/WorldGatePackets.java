/*
 * Defines the two dimension picker payloads: Menu goes from server to client and Request from
 * client to server. Each has a stream codec and a compact constructor that refuses values the
 * codec could not carry, and decoding builds records through those constructors, so a received
 * frame passes the same checks as one built locally. Menu frames reach the client through
 * menuReceiver. Request frames run on the server and go to WorldGate.request together with the
 * sending player.
 */
package dev.arcana.magic.arts.gate;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The two payloads behind the dimension picker: the menu the server sends to the client, and the
 * caster's requests back. Requests carry the menu's session token, and the server judges every request
 * against live state.
 */
@EventBusSubscriber(modid = "arcana")
public final class WorldGatePackets {
    private WorldGatePackets() {}

    /**
     * The Request constructor refuses any action outside this set. The codec bounds an action at
     * 16 characters, so a longer action name would fail on write.
     */
    public static final Set<String> ACTIONS = Set.of("refresh", "close", "open");

    /**
     * Tied to WorldGateData.MOST, so a menu can list every dimension a player can have remembered.
     * The decoder refuses any larger count.
     */
    public static final int MAX_ROWS = WorldGateData.MOST;

    /**
     * Character bound for every dimension key and for the here field on the wire.
     * WorldGateData.record refuses keys over the same 128, so every stored key can also be sent.
     */
    public static final int ID = 128;
    public static final int STATUS = 160;

    /** Set by the client to open its screen when a menu arrives. */
    private static Consumer<Menu> menuReceiver = v -> { };

    /**
     * Passing null falls back to a no-op, so the menu handler in register never calls a null
     * receiver.
     */
    public static void menuReceiver(Consumer<Menu> receiver) {
        menuReceiver = receiver == null ? v -> { } : receiver;
    }

    /** One destination the menu may offer: its place and the problem, if any, that keeps it from being used. */
    public record Row(String dimension, int x, int y, int z, boolean here, Component problemText) {
        /**
         * Runs for decoded rows as well, so a frame with a blank or over-long key, or a missing
         * problem text, fails while it is being read. An empty component means the row has no
         * problem.
         */
        public Row {
            // A dimension key longer than the wire's bound could not be sent.
            if (dimension == null || dimension.isBlank() || dimension.length() > ID
                    || problemText == null) {
                throw new IllegalArgumentException("Invalid world gate row");
            }
        }

        /**
         * A null problem becomes an empty component, while "Too far" becomes a literal component
         * with that text.
         */
        public Row(String dimension, int x, int y, int z, boolean here, @Nullable String problem) {
            this(dimension, x, y, z, here, problem == null ? Component.empty() : Component.literal(problem));
        }

        /**
         * Plain text of the problem, which is the empty string when the row is usable.
         */
        public String problem() {
            return problemText.getString();
        }
    }

    /** The whole world gate state. Always complete: a refresh replaces the previous menu entirely. */
    public record Menu(
            UUID session,
            boolean open,
            String here,
            int magicule,
            int cost,
            int cooldown,
            int tier,
            Component statusText,
            List<Row> rows
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Menu> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:world_gate_menu"));

        /**
         * The reader must consume fields in exactly the order the writer emits them. Any change to
         * one side has to be mirrored in the other.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeUUID(v.session);
                    buf.writeBoolean(v.open);
                    buf.writeUtf(v.here, ID);
                    buf.writeVarInt(v.magicule);
                    buf.writeVarInt(v.cost);
                    buf.writeVarInt(v.cooldown);
                    buf.writeVarInt(v.tier);
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, v.statusText);
                    buf.writeVarInt(v.rows.size());
                    for (Row row : v.rows) {
                        buf.writeUtf(row.dimension, ID);
                        buf.writeInt(row.x);
                        buf.writeInt(row.y);
                        buf.writeInt(row.z);
                        buf.writeBoolean(row.here);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, row.problemText);
                    }
                },
                buf -> {
                    UUID session = buf.readUUID();
                    boolean open = buf.readBoolean();
                    String here = buf.readUtf(ID);
                    int magicule = buf.readVarInt();
                    int cost = buf.readVarInt();
                    int cooldown = buf.readVarInt();
                    int tier = buf.readVarInt();
                    Component status = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                    // Written as a var-int just before the rows, and checked below before anything
                    // is allocated.
                    int count = buf.readVarInt();
                    // Checked before allocating the list.
                    if (count < 0 || count > MAX_ROWS) {
                        throw new IllegalArgumentException("World gate menu too large");
                    }
                    List<Row> rows = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        String dimension = buf.readUtf(ID);
                        int x = buf.readInt();
                        int y = buf.readInt();
                        int z = buf.readInt();
                        boolean at = buf.readBoolean();
                        Component problem = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                        // One invalid row aborts the whole menu rather than being skipped.
                        rows.add(new Row(dimension, x, y, z, at, problem));
                    }
                    // The canonical constructor checks the fields again, so a negative var-int
                    // cost or a tier of 3 rejects the frame here.
                    return new Menu(session, open, here, magicule, cost, cooldown, tier, status, rows);
                }
        );

        public Menu {
            // Copying first makes rows unmodifiable and detached from the caller's list.
            // List.copyOf also throws on a null list or a null row.
            rows = List.copyOf(rows);
            if (session == null || here == null || here.length() > ID || magicule < 0 || cost < 0
                    || cooldown < 0 || tier < 0 || tier > 2 || statusText == null
                    || rows.size() > MAX_ROWS) {
                throw new IllegalArgumentException("Invalid world gate menu");
            }
        }

        /**
         * A null status becomes an empty component, matching how Row handles a null problem.
         */
        public Menu(UUID session, boolean open, String here, int magicule, int cost, int cooldown, int tier,
                    @Nullable String status, List<Row> rows) {
            this(session, open, here, magicule, cost, cooldown, tier,
                    status == null ? Component.empty() : Component.literal(status), rows);
        }

        public String status() {
            return statusText.getString();
        }

        @Override
        public CustomPacketPayload.Type<Menu> type() {
            return TYPE;
        }
    }

    /** What the caster did. The rest of the world is taken fresh from the server at that moment. */
    public record Request(UUID session, String action, String dimension) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:world_gate_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeUUID(v.session);
                    // The 16-character bound must stay at least as long as the longest name in
                    // ACTIONS.
                    buf.writeUtf(v.action, 16);
                    buf.writeUtf(v.dimension, ID);
                },
                buf -> new Request(buf.readUUID(), buf.readUtf(16), buf.readUtf(ID))
        );

        /**
         * Unlike Row, an empty dimension is allowed here; only null and lengths over ID are
         * refused.
         */
        public Request {
            if (session == null || action == null || !ACTIONS.contains(action)
                    || dimension == null || dimension.length() > ID) {
                throw new IllegalArgumentException("Invalid world gate request");
            }
        }

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string these payloads are registered under, so a change to either wire
        // format belongs with a new value here.
        var registrar = event.registrar("2");
        // enqueueWork moves handling off the network thread before the client receiver opens
        // anything.
        registrar.playToClient(Menu.TYPE, Menu.CODEC, (v, c) -> c.enqueueWork(() ->
                // Opening a screen off the wire must not be breakable by a malformed frame.
                Guard.run("Gate of Worlds (menu)", () -> menuReceiver.accept(v))));
        registrar.playToServer(Request.TYPE, Request.CODEC, (v, c) -> c.enqueueWork(() -> {
            // Requests are acted on only when a server player sent them, and that player is passed
            // on so WorldGate judges the request against their live state.
            if (c.player() instanceof ServerPlayer player) {
                Guard.run("Gate of Worlds (menu)", player, () -> WorldGate.request(player, v));
            }
        }));
    }
}
