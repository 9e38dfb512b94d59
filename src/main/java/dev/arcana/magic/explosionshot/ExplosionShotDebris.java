/*
 * Sends block debris from an explosion-shot blast to nearby clients and hands it to an installed
 * client-side consumer. The server keeps only solid, modelled blocks from the removed set. It
 * shuffles them with the blast's seed and keeps a tier-dependent number. It then packs them with
 * the blast centre, radius, tier and seed into one payload, whose decoder and constructor bound
 * the count and coordinates.
 */
package dev.arcana.magic.explosionshot;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class ExplosionShotDebris { private ExplosionShotDebris(){} private static final int[] PIECES={24,34,48}; private static Consumer<Pieces> receiver=value->{};
 /**
  * Replaces the default no-op consumer; payloads arriving before this call are dropped.
  */
 public static void clientReceiver(Consumer<Pieces> value){receiver=value;}
 /**
  * Protocol version "1", server-to-client only; the work runs on the main thread before the
  * current receiver is called.
  */
 @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event){event.registrar("1").playToClient(Pieces.TYPE,Pieces.CODEC,(Pieces value,IPayloadContext context)->context.enqueueWork(()->Guard.run("Explosion Shot (effects)",()->receiver.accept(value))));}
 /**
  * Fluids and non-model blocks are skipped, and an empty set sends nothing. The seeded shuffle
  * makes the pick repeatable per seed. The cap uses the tier clamped to 0..2, so 100 candidates at
  * tier 1 keep 34, and at tier -1 keep 24. Players within 128 blocks in this level receive it.
  */
 static void send(ServerLevel level,Vec3 center,float radius,int tier,long seed,Map<BlockPos,BlockState> removed){Guard.run("Explosion Shot (debris)",()->{var candidates=new ArrayList<Piece>();for(var e:removed.entrySet()){var s=e.getValue();if(s.getFluidState().isEmpty()&&s.getRenderShape()==RenderShape.MODEL)candidates.add(new Piece(e.getKey().immutable(),Block.getId(s)));}if(candidates.isEmpty())return;Collections.shuffle(candidates,new Random(seed));var chosen=List.copyOf(candidates.subList(0,Math.min(candidates.size(),PIECES[Math.clamp(tier,0,2)])));PacketDistributor.sendToPlayersNear(level,null,center.x,center.y,center.z,128.0,new Pieces(level.dimension().location(),center,radius,tier,seed,chosen));});}
 /**
  * state is the numeric block-state id from Block.getId.
  */
 public record Piece(BlockPos pos,int state){}
 /**
  * The decoder rejects a count outside 0..64 before allocating, and reads tier back unsigned. The
  * constructor also caps at 64 and rejects negative states or coordinates beyond 30,000,000. It
  * casts to long first, because Math.abs of Integer.MIN_VALUE stays negative.
  */
 public record Pieces(ResourceLocation dimension,Vec3 center,float radius,int tier,long seed,List<Piece> pieces)implements CustomPacketPayload{public static final Type<Pieces> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("arcana","explosion_shot_debris"));public static final StreamCodec<RegistryFriendlyByteBuf,Pieces> CODEC=StreamCodec.of((b,v)->{b.writeResourceLocation(v.dimension);b.writeDouble(v.center.x);b.writeDouble(v.center.y);b.writeDouble(v.center.z);b.writeFloat(v.radius);b.writeByte(v.tier);b.writeLong(v.seed);b.writeVarInt(v.pieces.size());for(Piece p:v.pieces){b.writeBlockPos(p.pos);b.writeVarInt(p.state);}},b->{var dimension=b.readResourceLocation();var center=new Vec3(b.readDouble(),b.readDouble(),b.readDouble());float radius=b.readFloat();int tier=b.readUnsignedByte();long seed=b.readLong();int count=b.readVarInt();if(count<0||count>64)throw new IllegalArgumentException("Too many debris pieces: "+count);var out=new ArrayList<Piece>(count);for(int i=0;i<count;i++)out.add(new Piece(b.readBlockPos(),b.readVarInt()));return new Pieces(dimension,center,radius,tier,seed,List.copyOf(out));});public Pieces{Objects.requireNonNull(dimension);ExplosionPresentation.validate(center,radius,tier,128);pieces=List.copyOf(pieces);if(pieces.size()>64)throw new IllegalArgumentException("Too many debris pieces");for(var p:pieces)if(p==null||p.pos==null||p.state<0||Math.abs((long)p.pos.getX())>30_000_000L||Math.abs((long)p.pos.getY())>30_000_000L||Math.abs((long)p.pos.getZ())>30_000_000L)throw new IllegalArgumentException("Invalid debris piece");}public Type<Pieces> type(){return TYPE;}}}
