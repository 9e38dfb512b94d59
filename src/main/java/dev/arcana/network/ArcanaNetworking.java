/*
 * Registers the three ability payloads with the registrar and sends each incoming one to its
 * handler on the main thread. A request goes to the ability manager, but only when the sender is a
 * server player. State and ray payloads go to two replaceable consumers, which start as no-ops
 * until clientReceivers installs real ones.
 */
package dev.arcana.network;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the ability payloads. Client-bound payloads are forwarded to receivers
 * installed through {@link #clientReceivers}.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArcanaNetworking {
    /**
     * A payload that arrives before clientReceivers runs reaches this no-op and is dropped.
     */
    private static Consumer<AbilityPackets.State> stateReceiver = ignored -> {};
    private static Consumer<AbilityPackets.Ray> rayReceiver = ignored -> {};

    /**
     * Each call replaces both receivers, so the last pair installed wins.
     */
    public static void clientReceivers(Consumer<AbilityPackets.State> state,
                                       Consumer<AbilityPackets.Ray> ray) {
        stateReceiver = state;
        rayReceiver = ray;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All three payloads share this registrar version string.
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToServer(AbilityPackets.Request.TYPE, AbilityPackets.Request.CODEC, (request, context) ->
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    Guard.always("Abilities (requests)", player,
                            () -> AbilityManager.INSTANCE.request(player, request));
                }
            }));

        // The stateReceiver field is read when the queued work runs, not when the packet arrives,
        // so it picks up the receiver installed at that moment.
        registrar.playToClient(AbilityPackets.State.TYPE, AbilityPackets.State.CODEC, (state, context) ->
            context.enqueueWork(() -> Guard.run("Ability animations",
                    () -> stateReceiver.accept(state))));
        registrar.playToClient(AbilityPackets.Ray.TYPE, AbilityPackets.Ray.CODEC, (ray, context) ->
            context.enqueueWork(() -> Guard.run("Ability animations",
                    () -> rayReceiver.accept(ray))));
    }
}
