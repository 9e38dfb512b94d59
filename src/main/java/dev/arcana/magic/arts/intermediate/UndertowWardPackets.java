/*
 * Registers the serverbound packet that carries a player's hold or release of a planted Undertow
 * Ward orb and passes it to UndertowWardOrbs.held.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client's hold report for a planted orb. SERVERBOUND: it rides up with input state
 * (which orb, held or released), not with authority — {@link UndertowWardOrbs#held}
 * checks caster, orb and charge phase before converting anything.
 */
@EventBusSubscriber(modid = "arcana")
public final class UndertowWardPackets {
    private UndertowWardPackets() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The channel uses protocol version "1", and the payload is accepted only from client to
        // server.
        event.registrar("1").playToServer(Hold.TYPE, Hold.CODEC, (Hold v, IPayloadContext c) -> {
            // enqueueWork moves handling onto the main server thread, where the orb lists are read
            // and changed; senders that are not server players are skipped.
            c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer p) Guard.run(
                    "Arcana Arts: Undertow Ward", p, () -> UndertowWardOrbs.held(p, v.plant(), v.down())); });
        });
    }

    public record Hold(UUID plant, boolean down) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Hold> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "arcana", "undertow_ward_hold"));
        /**
         * The wire format is the orb's visual UUID followed by the held flag, read back in the
         * same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hold> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.plant); b.writeBoolean(v.down); },
                b -> new Hold(b.readUUID(), b.readBoolean()));
        /**
         * Rejects a null orb id at construction.
         */
        public Hold { if (plant == null) throw new IllegalArgumentException("Invalid Undertow Ward hold"); }
        @Override public Type<Hold> type() { return TYPE; }
    }
}
