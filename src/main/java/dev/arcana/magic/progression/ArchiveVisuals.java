/*
 * Sends two kinds of client-bound visual payloads: a point effect and a flow between two points.
 * Server code calls emit or flow, which build a validated record and send it to every player in
 * that level within 192 blocks. register wires each payload type to a handler that queues delivery
 * onto the client's main thread and passes it to a pluggable consumer. Both consumers start as
 * no-ops, so client code must install them through the setters before anything is shown.
 */
package dev.arcana.magic.progression;

import dev.arcana.util.Guard;

import java.util.Objects;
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

@EventBusSubscriber(modid = "arcana")
public final class ArchiveVisuals {
    /**
     * Each consumer is static and shared by every incoming payload of its type, so replacing one
     * affects the next queued delivery.
     */
    private static Consumer<Event> receiver = event -> {}; private static Consumer<Flow> flowReceiver = event -> {};
    /**
     * A finite squared length rules out NaN or infinite components; only x and z are bounded, and
     * y just has to be finite.
     */
    private static boolean valid(net.minecraft.world.phys.Vec3 p){return Double.isFinite(p.lengthSqr())&&Math.abs(p.x)<=30_000_000&&Math.abs(p.z)<=30_000_000;}
    /**
     * Null is rejected here so the handlers never call a null consumer.
     */
    public static void clientReceiver(Consumer<Event> value){receiver=Objects.requireNonNull(value);} public static void flowReceiver(Consumer<Flow> value){flowReceiver=Objects.requireNonNull(value);}
    /**
     * The registrar uses protocol version "1", and both payload types are registered as
     * play-phase, server-to-client only.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event){PayloadRegistrar registrar=event.registrar("1");
    // enqueueWork moves delivery off the network thread; the string is the label Guard.run is
    // given for this work.
    registrar.playToClient(Event.TYPE,Event.CODEC,(payload,context)->context.enqueueWork(()->Guard.run("Archive Photon effects",()->receiver.accept(payload))));
    registrar.playToClient(Flow.TYPE,Flow.CODEC,(payload,context)->context.enqueueWork(()->Guard.run("Archive gate flow",()->flowReceiver.accept(payload))));}
    /**
     * Range is a squared-distance test against 192*192 = 36864, so a player 191 blocks away gets
     * the payload and one exactly 192 away does not. flow measures from the destination point and
     * always sends a duration of 24.
     */
    public static void emit(ServerLevel level, net.minecraft.world.phys.Vec3 position, int kind){Event payload=new Event(level.dimension().location(),position,kind);for(ServerPlayer player:level.players())if(player.distanceToSqr(position)<192*192)PacketDistributor.sendToPlayer(player,payload);}    public static void flow(ServerLevel level,net.minecraft.world.phys.Vec3 from,net.minecraft.world.phys.Vec3 to,long seed,double amount){Flow payload=new Flow(level.dimension().location(),from,to,seed,amount,24);for(ServerPlayer player:level.players())if(player.distanceToSqr(to)<192*192)PacketDistributor.sendToPlayer(player,payload);}
    public record Event(ResourceLocation dimension, Vec3 position, int kind) implements CustomPacketPayload {public static final Type<Event> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("arcana","archive_effect"));
        /**
         * The writer and reader must keep the same field order: dimension, x, y, z, then kind as a
         * VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,Event> CODEC=StreamCodec.of((b,v)->{b.writeResourceLocation(v.dimension);b.writeDouble(v.position.x);b.writeDouble(v.position.y);b.writeDouble(v.position.z);b.writeVarInt(v.kind);},b->new Event(b.readResourceLocation(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),b.readVarInt()));
        /**
         * The compact constructor runs on both ends, so a kind outside 0 to 3 or a bad position
         * throws when the server builds the payload and again when the client decodes it.
         */
        public Event{if(kind<0||kind>3||!Double.isFinite(position.lengthSqr())||Math.abs(position.x)>30_000_000||Math.abs(position.z)>30_000_000)throw new IllegalArgumentException("Invalid archive effect");} public Type<Event> type(){return TYPE;}
    }
    public record Flow(ResourceLocation dimension,Vec3 from,Vec3 to,long seed,double amount,int duration)implements CustomPacketPayload{public static final Type<Flow> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("arcana","archive_gate_flow"));
    public static final StreamCodec<RegistryFriendlyByteBuf,Flow> CODEC=StreamCodec.of((b,v)->{b.writeResourceLocation(v.dimension);b.writeDouble(v.from.x);b.writeDouble(v.from.y);b.writeDouble(v.from.z);b.writeDouble(v.to.x);b.writeDouble(v.to.y);b.writeDouble(v.to.z);b.writeLong(v.seed);b.writeDouble(v.amount);b.writeVarInt(v.duration);},b->new Flow(b.readResourceLocation(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),b.readLong(),b.readDouble(),b.readVarInt()));
    /**
     * Both ends must pass valid and be at most 64 blocks apart; amount must be above 0 and at most
     * 1,000,000, and duration between 1 and 80.
     */
    public Flow{if(!valid(from)||!valid(to)||from.distanceToSqr(to)>64*64||!Double.isFinite(amount)||amount<=0||amount>1_000_000||duration<1||duration>80)throw new IllegalArgumentException("Invalid gate flow");} public Type<Flow> type(){return TYPE;}}
}
