/*
 * Registers the two Air Walk payloads under protocol version "1". State travels from server to
 * client and is given, on the main thread, to the receiver installed through client. Step travels
 * from client to server and is passed to AirWalk.request for server players. Both handlers run
 * inside Guard.run, and each record's constructor validates its fields, so a malformed packet
 * throws while it is being decoded.
 */
package dev.arcana.magic.airwalk;

import dev.arcana.util.Guard;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class AirWalkPackets {
    /**
     * The default receiver drops states until a client receiver is installed.
     */
    private static Consumer<State> client = state -> {};
    private AirWalkPackets(){}
    public static void client(Consumer<State> receiver){client=receiver;}
    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event){PayloadRegistrar registrar=event.registrar("1");registrar.playToClient(State.TYPE,State.CODEC,(s,c)->c.enqueueWork(()->Guard.run("Air Walk client",()->client.accept(s))));registrar.playToServer(Step.TYPE,Step.CODEC,(s,c)->c.enqueueWork(()->{if(c.player() instanceof ServerPlayer p)Guard.run("Air Walk step",p,()->AirWalk.request(p,s));}));}
    /**
     * The plane must be finite and within 3.0E7 of zero, the tier must be 0 to 2, and the sequence
     * must not be negative.
     */
    public record State(UUID player, ResourceLocation dimension, boolean active, double plane, int tier, int sequence, boolean accepted) implements CustomPacketPayload { public static final Type<State> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("arcana","air_walk_state")); public static final StreamCodec<RegistryFriendlyByteBuf,State> CODEC=StreamCodec.of((b,s)->{b.writeUUID(s.player);b.writeResourceLocation(s.dimension);b.writeBoolean(s.active);b.writeDouble(s.plane);b.writeVarInt(s.tier);b.writeVarInt(s.sequence);b.writeBoolean(s.accepted);},b->new State(b.readUUID(),b.readResourceLocation(),b.readBoolean(),b.readDouble(),b.readVarInt(),b.readVarInt(),b.readBoolean())); public State{if(player==null||dimension==null||!Double.isFinite(plane)||Math.abs(plane)>3.0E7||tier<0||tier>2||sequence<0)throw new IllegalArgumentException("Invalid Air Walk state");} @Override public Type<State> type(){return TYPE;}}
    /**
     * Direction travels as a single byte. The sequence must be at least 1, which fits the server's
     * counter starting at 0.
     */
    public record Step(int sequence,int direction) implements CustomPacketPayload { public static final Type<Step> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("arcana","air_walk_step")); public static final StreamCodec<RegistryFriendlyByteBuf,Step> CODEC=StreamCodec.of((b,s)->{b.writeVarInt(s.sequence);b.writeByte(s.direction);},b->new Step(b.readVarInt(),b.readByte())); public Step{if(sequence<1||direction!=1&&direction!=-1)throw new IllegalArgumentException("Invalid Air Walk step");} @Override public Type<Step> type(){return TYPE;}}
}
