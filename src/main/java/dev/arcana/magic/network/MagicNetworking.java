/*
 * Wires every magic payload into one NeoForge registrar. The two server-bound types, Request and
 * FlightInput, pass the sending player to MagicServer or WindFlight. The ten client-bound types
 * are forwarded to the matching static consumer field. Each network callback only queues its work
 * with enqueueWork, so game state is changed on the main thread, not the network thread. The
 * consumer fields are the only shared state. Handlers read them when the queued work runs, so a
 * consumer assigned after registration still receives later payloads.
 */
package dev.arcana.magic.network;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the magic payloads. Server-bound payloads go to {@link MagicServer} and
 * {@link WindFlight}; client-bound payloads are passed to the replaceable consumers below,
 * which do nothing until the client assigns them.
 */
@EventBusSubscriber(modid = "arcana")
public final class MagicNetworking {

    /**
     * Each field starts as a no-op, so a client payload that arrives before the client installs
     * its consumer is decoded and then dropped without effect. The fields are public and non-final
     * so that client code can swap in real handlers at any time.
     */
    public static Consumer<MagicPackets.Snapshot> snapshot = value -> { };
    public static Consumer<MagicPackets.TabRank> tabRank = value -> { };
    public static Consumer<MagicPackets.Catalog> catalog = value -> { };
    public static Consumer<MagicPackets.Notice> notice = value -> { };
    public static Consumer<MagicPackets.Presence> presence = value -> { };
    public static Consumer<MagicPackets.Pulse> pulse = value -> { };
    public static Consumer<MagicPackets.Farewell> farewell = value -> { };
    public static Consumer<MagicPackets.Arrival> arrival = value -> { };
    public static Consumer<MagicPackets.FlightBurst> flightBurst = value -> { };
    public static Consumer<MagicPackets.Scent> scent = value -> { };
    public static Consumer<MagicPackets.Bubble> bubble = value -> { };
    public static Consumer<MagicPackets.Smelt> smelt = value -> { };

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered below shares this version string.
        PayloadRegistrar registrar = event.registrar("19");

        registrar.playToServer(MagicPackets.Request.TYPE, MagicPackets.Request.CODEC, (value, context) -> {
            context.enqueueWork(() -> {
                // The pattern match also rejects a null player. A request whose sender is not a
                // ServerPlayer is ignored and never reaches MagicServer.
                if (context.player() instanceof ServerPlayer player) {
                    Guard.always("Magic (requests)", player, () -> MagicServer.INSTANCE.request(player, value));
                }
            });
        });
        // The field is read inside the queued lambda rather than captured at registration, so the
        // consumer in place when the work runs is the one called.
        registrar.playToClient(MagicPackets.Snapshot.TYPE, MagicPackets.Snapshot.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.always("Arcana client (sync)", () -> snapshot.accept(value)));
        });
        registrar.playToClient(MagicPackets.TabRank.TYPE, MagicPackets.TabRank.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.always("Arcana player list", () -> tabRank.accept(value)));
        });
        registrar.playToClient(MagicPackets.Catalog.TYPE, MagicPackets.Catalog.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.always("Arcana client (sync)", () -> catalog.accept(value)));
        });
        registrar.playToClient(MagicPackets.Notice.TYPE, MagicPackets.Notice.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.always("Arcana client (sync)", () -> notice.accept(value)));
        });
        // Client effect payloads use Guard.run rather than Guard.always.
        registrar.playToClient(MagicPackets.Presence.TYPE, MagicPackets.Presence.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Spell effects", () -> presence.accept(value)));
        });
        registrar.playToClient(MagicPackets.Pulse.TYPE, MagicPackets.Pulse.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Spell effects", () -> pulse.accept(value)));
        });
        registrar.playToClient(MagicPackets.Farewell.TYPE, MagicPackets.Farewell.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Spell effects", () -> farewell.accept(value)));
        });
        registrar.playToClient(MagicPackets.Arrival.TYPE, MagicPackets.Arrival.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Spell effects", () -> arrival.accept(value)));
        });
        // The ride's input from the client.
        registrar.playToServer(MagicPackets.FlightInput.TYPE, MagicPackets.FlightInput.CODEC, (value, context) -> {
            // Both booleans are taken from the payload and passed straight to WindFlight.input. As
            // with Request, a sender that is not a ServerPlayer is skipped.
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    Guard.run("Wind Flight", player,
                        () -> WindFlight.input(player, value.boosting(), value.kicked()));
                }
            });
        });
        // FlightBurst, Scent, Bubble and Smelt each get their own Guard label. The four spell
        // effect payloads above share a single label.
        registrar.playToClient(MagicPackets.FlightBurst.TYPE, MagicPackets.FlightBurst.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Wind Flight (effects)", () -> flightBurst.accept(value)));
        });
        registrar.playToClient(MagicPackets.Scent.TYPE, MagicPackets.Scent.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Wild Shape (scent)", () -> scent.accept(value)));
        });
        registrar.playToClient(MagicPackets.Bubble.TYPE, MagicPackets.Bubble.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Water Bubble (effects)", () -> bubble.accept(value)));
        });
        registrar.playToClient(MagicPackets.Smelt.TYPE, MagicPackets.Smelt.CODEC, (value, context) -> {
            context.enqueueWork(() -> Guard.run("Flame Smelter (effects)", () -> smelt.accept(value)));
        });
    }
}
