/*
 * Defines three server-to-client payloads that drive the earth spike effects: a charge-up, a spike
 * mesh, and a stop. Each payload checks its own fields in its compact constructor, so bad values
 * fail both when the server builds a payload and when the client decodes one. The server entry
 * points add the level's dimension and game time, then send the payload to nearby players. On the
 * client, each received payload is queued onto the main thread and passed, inside Guard.run, to
 * the consumer installed by clientReceiver.
 */
package dev.arcana.magic.earthspike;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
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
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Shared S2C visual payloads for the earth spike spell. */
@EventBusSubscriber(modid="arcana")
public final class EarthSpikeVisuals {
  /**
   * Passed as a string to the payload registrar as the version for all three payload types.
   */
  private static final int VERSION=1;
  private static final int MAX_SOURCES=5;
  /**
   * Kept squared so it can be compared with distanceToSqr without a square root; 128 blocks
   * squared is 16384, so a source 100 blocks away (10000) passes.
   */
  private static final int MAX_FOOTPRINT_SQ=128*128;
  /**
   * The receivers start as no-ops, so payloads that arrive before clientReceiver runs are dropped
   * without error.
   */
  private static Consumer<Charge> chargeReceiver=value -> {};
  private static Consumer<Spike> spikeReceiver=value -> {};
  private static Consumer<Stop> stopReceiver=value -> {};

  private EarthSpikeVisuals() {}

  /** Immutable source position with its unit surface normal. */
  public record Source(Vec3 position,Vec3 normal) {
    public Source {
      point(position); point(normal);
      // The squared length must lie within 0.98 to 1.02, which allows small rounding error:
      // (0,1,0) gives 1.0 and passes, while (0,2,0) gives 4 and is rejected.
      if(normal.lengthSqr()<0.98 || normal.lengthSqr()>1.02)
        throw new IllegalArgumentException("Invalid earth spike source normal");
    }
  }

  public record Charge(ResourceLocation dimension,UUID cast,UUID owner,Vec3 target,
      List<Source> sources,float width,int chargeTicks,int elapsedTicks,int tier,long serverTick)
      implements CustomPacketPayload {
    public static final Type<Charge> TYPE=new Type<>(id("earth_spike_charge"));
    /**
     * The writer's field order must match the reader's argument order exactly; the sources list is
     * sent as a varint count followed by position and normal pairs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,Charge> CODEC=StreamCodec.of((b,v) -> {
      b.writeResourceLocation(v.dimension); b.writeUUID(v.cast); b.writeUUID(v.owner); vector(b,v.target);
      b.writeVarInt(v.sources.size());
      for(var s:v.sources){vector(b,s.position);vector(b,s.normal);}
      b.writeFloat(v.width); b.writeVarInt(v.chargeTicks); b.writeVarInt(v.elapsedTicks);
      // The tier is written as one byte and read back unsigned, so values 0 to 2 round-trip
      // unchanged.
      b.writeByte(v.tier); b.writeLong(v.serverTick);
    },b->new Charge(b.readResourceLocation(),b.readUUID(),b.readUUID(),vector(b),EarthSpikeVisuals.sources(b),
        b.readFloat(),b.readVarInt(),b.readVarInt(),b.readUnsignedByte(),b.readLong()));
    public Charge{
      Objects.requireNonNull(dimension); Objects.requireNonNull(cast); Objects.requireNonNull(owner);
      // List.copyOf makes the stored list unmodifiable and throws on a null list or a null
      // element.
      point(target); sources=List.copyOf(sources);
      // elapsedTicks may run up to 40 ticks past chargeTicks; with chargeTicks 20, values from 0
      // to 60 are accepted.
      if(sources.isEmpty()||sources.size()>MAX_SOURCES||!Float.isFinite(width)
          ||width<.05||width>16||chargeTicks<1||chargeTicks>1200
          ||elapsedTicks<0||elapsedTicks>chargeTicks+40||tier<0||tier>2)
        throw new IllegalArgumentException("Invalid earth spike charge visual");
      // Every source must lie within 128 blocks of the target.
      for(var s:sources) if(s.position.distanceToSqr(target)>MAX_FOOTPRINT_SQ)
        throw new IllegalArgumentException("Earth spike source is beyond its mesh range");
    }
    public Type<Charge> type(){return TYPE;}
  }

  public record Spike(ResourceLocation dimension,UUID cast,UUID spike,UUID owner,Vec3 from,Vec3 to,
      Vec3 surfaceNormal,float width,int growTicks,int holdTicks,int crumbleTicks,int blockState,
      int tier,int elapsedTicks,long serverTick) implements CustomPacketPayload {
    public static final Type<Spike> TYPE=new Type<>(id("earth_spike_mesh"));
    public static final StreamCodec<RegistryFriendlyByteBuf,Spike> CODEC=StreamCodec.of((b,v) -> {
      b.writeResourceLocation(v.dimension); b.writeUUID(v.cast); b.writeUUID(v.spike); b.writeUUID(v.owner);
      vector(b,v.from);vector(b,v.to);vector(b,v.surfaceNormal);b.writeFloat(v.width);
      b.writeVarInt(v.growTicks);b.writeVarInt(v.holdTicks);b.writeVarInt(v.crumbleTicks);
      b.writeVarInt(v.blockState);b.writeByte(v.tier);b.writeVarInt(v.elapsedTicks);b.writeLong(v.serverTick);
    },b->new Spike(b.readResourceLocation(),b.readUUID(),b.readUUID(),b.readUUID(),vector(b),
        vector(b),vector(b),b.readFloat(),b.readVarInt(),b.readVarInt(),b.readVarInt(),
        b.readVarInt(),b.readUnsignedByte(),b.readVarInt(),b.readLong()));
    public Spike{
      Objects.requireNonNull(dimension);Objects.requireNonNull(cast);Objects.requireNonNull(spike);Objects.requireNonNull(owner);
      // d is the squared length of the spike; the lower bound of 1e-8 means a length of more than
      // 0.0001, so from and to cannot coincide.
      point(from);point(to);point(surfaceNormal);double d=from.distanceToSqr(to);double n=surfaceNormal.lengthSqr();
      // Elapsed time is capped at the whole lifetime plus 40 ticks: with grow 10, hold 20 and
      // crumble 10, the cap is 80.
      if(d<1.0e-8||d>MAX_FOOTPRINT_SQ||n<0.98||n>1.02 ||!Float.isFinite(width)||width<.05||width>16||
          growTicks<1||growTicks>200||holdTicks<0||holdTicks>400||crumbleTicks<1||crumbleTicks>200||
          blockState<0||tier<0||tier>2||elapsedTicks<0||elapsedTicks>growTicks+holdTicks+crumbleTicks+40)
        throw new IllegalArgumentException("Invalid earth spike mesh visual");
    }
    public Type<Spike> type(){return TYPE;}
  }

  public record Stop(ResourceLocation dimension,UUID cast) implements CustomPacketPayload {
    public static final Type<Stop> TYPE=new Type<>(id("earth_spike_stop"));
    public static final StreamCodec<RegistryFriendlyByteBuf,Stop> CODEC=StreamCodec.of((b,v)->{
      b.writeResourceLocation(v.dimension);b.writeUUID(v.cast);
    },b->new Stop(b.readResourceLocation(),b.readUUID()));
    public Stop{Objects.requireNonNull(dimension);Objects.requireNonNull(cast);}
    public Type<Stop> type(){return TYPE;}
  }

  private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("arcana",path);}
  /**
   * Used for positions and normals alike; it rejects null, NaN, infinities and any coordinate
   * outside ±30,000,000.
   */
  private static void point(Vec3 v){if(v==null||!coordinate(v.x)||!coordinate(v.y)||!coordinate(v.z))throw new IllegalArgumentException("Invalid earth spike position");}
  private static boolean coordinate(double v){return Double.isFinite(v)&&Math.abs(v)<=30_000_000;}
  private static void vector(RegistryFriendlyByteBuf b,Vec3 v){b.writeDouble(v.x);b.writeDouble(v.y);b.writeDouble(v.z);}
  private static Vec3 vector(RegistryFriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());}
  /**
   * The decoded count is checked before the list is allocated, so a corrupt count fails at once.
   * Each Source constructor then checks its normal.
   */
  private static List<Source> sources(RegistryFriendlyByteBuf b){int n=b.readVarInt();if(n<1||n>MAX_SOURCES)throw new IllegalArgumentException("Invalid earth spike source count");var out=new ArrayList<Source>(n);for(int i=0;i<n;i++)out.add(new Source(vector(b),vector(b)));return out;}

  /** Installs the client-side handlers for received visuals. */
  public static void clientReceiver(Consumer<Charge> charge,Consumer<Spike> spike,
      Consumer<Stop> stop){chargeReceiver=Objects.requireNonNull(charge);spikeReceiver=Objects.requireNonNull(spike);stopReceiver=Objects.requireNonNull(stop);}

  /**
   * Work is deferred with enqueueWork so the receivers run on the main thread, not the network
   * thread, and Guard.run wraps each receiver call under a shared label.
   */
  @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event){
    PayloadRegistrar r=event.registrar(Integer.toString(VERSION));
    r.playToClient(Charge.TYPE,Charge.CODEC,(Charge v,IPayloadContext c)->c.enqueueWork(()->Guard.run("Earth Spike (effects)",()->chargeReceiver.accept(v))));
    r.playToClient(Spike.TYPE,Spike.CODEC,(Spike v,IPayloadContext c)->c.enqueueWork(()->Guard.run("Earth Spike (effects)",()->spikeReceiver.accept(v))));
    r.playToClient(Stop.TYPE,Stop.CODEC,(Stop v,IPayloadContext c)->c.enqueueWork(()->Guard.run("Earth Spike (effects)",()->stopReceiver.accept(v))));
  }

  /**
   * Takes the level, owner UUID and game time from the player, so the payload is always tagged
   * with the dimension the player is currently in.
   */
  public static void charge(ServerPlayer owner,UUID cast,Vec3 target,List<Source> sources,
      float width,int chargeTicks,int elapsedTicks,int tier){
    var level=owner.serverLevel();broadcast(level,target,new Charge(level.dimension().location(),
      cast,owner.getUUID(),target,sources,width,chargeTicks,elapsedTicks,tier,level.getGameTime()));
  }
  /** Broadcasts a charge visual for an owner given only by its UUID. */
  public static void charge(ServerLevel level,UUID owner,UUID cast,Vec3 target,
      List<Source> sources,float width,int chargeTicks,int elapsedTicks,int tier){broadcast(level,target,new Charge(
        level.dimension().location(),cast,owner,target,sources,width,chargeTicks,elapsedTicks,tier,level.getGameTime()));
  }
  public static void spike(ServerLevel level,UUID cast,UUID spike,UUID owner,Vec3 from,Vec3 to,Vec3 surfaceNormal,
      float width,int growTicks,int holdTicks,int crumbleTicks,int blockState,int tier,int elapsedTicks){
    // The send range is centred on the spike's midpoint: from (0,64,0) to (0,70,0) centres on
    // (0,67,0).
    broadcast(level,from.add(to).scale(.5),new Spike(level.dimension().location(),cast,spike,
      owner,from,to,surfaceNormal,width,growTicks,holdTicks,crumbleTicks,blockState,tier,elapsedTicks,level.getGameTime()));
  }
  /**
   * A player receives the stop only if within range of this target, so it reaches the players who
   * got a charge only when the same target is passed.
   */
  public static void stop(ServerLevel level,UUID cast,Vec3 target){
    broadcast(level,target,new Stop(level.dimension().location(),cast));
  }
  /**
   * Every payload is built, and so checked, before this runs, so invalid arguments throw in the
   * caller and nothing is sent.
   */
  private static void broadcast(ServerLevel level,Vec3 target,CustomPacketPayload payload){
    // Only players in this level are considered, and the comparison is strict against 768 squared,
    // which is 589824.
    for(var player:level.players()) if(player.position().distanceToSqr(target)<768*768)
      PacketDistributor.sendToPlayer(player,payload);
  }
}
