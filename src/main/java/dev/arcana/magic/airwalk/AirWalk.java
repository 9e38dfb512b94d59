/*
 * Keeps a per-player horizontal plane that a player can stand on in mid-air, and lets the player
 * shift that plane up or down in steps. The server holds one Active record per player UUID,
 * created at the player's current height by the passive hook's enable and removed by disable. Step
 * packets go through request, which checks and moves the plane, then publish sends the resulting
 * State to the player and everyone tracking them. On the client, support comes from whatever
 * function was installed through client.
 */
package dev.arcana.magic.airwalk;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Flat carrier plane with player-controlled 1/2-block up/down steps. */
@EventBusSubscriber(modid = "arcana")
public final class AirWalk {
    public static final String SPELL = "arcana:air_walk";
    /**
     * Height of the plane and the evolution tier that sets the step size; the tier is passed to
     * AirWalkMath.step.
     */
    public record Support(double plane, int tier){}
    /**
     * stepped starts at -1000 so the 8-tick step cooldown and the 18-tick post-step grace window
     * both start out elapsed; sequence starts at 0, so the first accepted request is numbered 1 to
     * 8.
     */
    private static final class Active { ResourceLocation dimension; final int tier; double plane; int sequence; long stepped=-1000; Active(ServerPlayer p){dimension=p.level().dimension().location();plane=p.getY();tier=SpellEvolution.tier(p,SPELL);}}
    /**
     * Entries live until disable or server stop; dimension and tier are read from here by support,
     * request and state.
     */
    private static final Map<UUID,Active> ACTIVE=new HashMap<>();
    /**
     * Until a client function is installed, the client side reports no support at all.
     */
    private static Function<Player,Support> client=p->null;
    private AirWalk(){}
    public static void client(Function<Player,Support> support){client=support;}
    /**
     * Blocks the plane while dead, spectating, riding, gliding, creative-flying, swimming or in
     * water or lava, and, on the server, during WindFlight.
     */
    private static boolean eligible(Player p){return p.isAlive()&&!p.isSpectator()&&!p.isPassenger()&&!p.isFallFlying()&&!p.getAbilities().flying&&!p.isInWater()&&!p.isInLava()&&!p.isSwimming()&&!(p instanceof ServerPlayer server&&WindFlight.active(server));}
    /** Immutable client prediction or server-owned server support. */
    public static Support support(Entity entity){if(!(entity instanceof Player p)||!eligible(p))return null;if(p.level().isClientSide)return client.apply(p);Active active=ACTIVE.get(p.getUUID());return active==null||!active.dimension.equals(p.level().dimension().location())?null:new Support(active.plane,active.tier);}
    /**
     * On the server this needs an Active entry in the player's current dimension as well as
     * eligibility.
     */
    public static boolean active(Entity entity){return support(entity)!=null;}
    /**
     * The tolerance is 0.075 blocks: with the plane at 64.0, feet at 64.05 count as grounded and
     * feet at 64.1 do not.
     */
    public static boolean grounded(Entity entity){Support support=support(entity);return support!=null&&Math.abs(entity.getY()-support.plane)<0.075;}
    /** Clamps downward movement so the entity stops on the support plane instead of falling through it. */
    public static Vec3 constrain(Entity entity,Vec3 movement){Support support=support(entity);if(support==null)return movement;double dy=AirWalkMath.clampFall(entity.getY(),movement.y,support.plane);if(dy!=movement.y&&entity.level().noCollision(entity,entity.getBoundingBox().move(movement.x,dy,movement.z))){entity.fallDistance=0;return new Vec3(movement.x,dy,movement.z);}return movement;}
    /**
     * The player must be within 0.12 of the plane. Destination is plane plus direction times step;
     * at tier 1 going up from 64.0 that is 66.0. The swept box stretches the bounding box by the
     * change, plus 0.08 extra when rising, and is shrunk by 1.0E-5. It must lie inside the world
     * border, in a loaded chunk, free of collisions and liquid, and be admitted by protection
     * shields.
     */
    public static boolean validStep(Player player,Support support,int direction){if(!eligible(player)||Math.abs(player.getY()-support.plane)>0.12||direction!=-1&&direction!=1)return false;double change=direction*AirWalkMath.step(support.tier),destination=support.plane+change;if(destination<player.level().getMinBuildHeight()+1||destination+player.getBbHeight()+0.2>=player.level().getMaxBuildHeight())return false;var sweep=player.getBoundingBox().expandTowards(0,change+(direction>0?0.08:0),0).deflate(1.0E-5);return player.level().getWorldBorder().isWithinBounds(sweep)&&player.level().hasChunkAt(BlockPos.containing(player.getX(),destination,player.getZ()))&&player.level().noCollision(player,sweep)&&!player.level().containsAnyLiquid(sweep)&&ProtectionShields.admits(player.level(),player,sweep);}
    /**
     * A non-null support implies an Active entry, so active is never null when stepped is read.
     * The 18-tick window covers the rise after an upward step, before the player reaches the new
     * plane.
     */
    public static boolean authorizedSupport(ServerPlayer player){Active active=ACTIVE.get(player.getUUID());return support(player)!=null&&(grounded(player)||player.server.overworld().getGameTime()-active.stepped<18);}
    /**
     * Sequences must strictly increase by at most 8: after 5, requests 6 to 13 pass and 5 or 14
     * are rejected with a state that lets the client resync. The sequence is stored before the
     * other checks, so a refused step still uses up its number. An upward step also sets vertical
     * velocity so the jump apex clears the new plane.
     */
    public static void request(ServerPlayer player,AirWalkPackets.Step request){Active active=ACTIVE.get(player.getUUID());if(active==null)return;if(request.sequence()<=active.sequence||request.sequence()>active.sequence+8){publish(player,false);return;}active.sequence=request.sequence();long now=player.server.overworld().getGameTime();boolean allowed=eligible(player)&&active.dimension.equals(player.level().dimension().location())&&MagicServer.INSTANCE.profile(player).passives.contains(SPELL)&&now-active.stepped>=8&&!TimeStop.frozen(player)&&!PrisonCapture.restrained(player)&&!Rebirth.ceremonial(player)&&validStep(player,new Support(active.plane,active.tier),request.direction());if(allowed){active.plane+=request.direction()*AirWalkMath.step(active.tier);active.stepped=now;if(request.direction()>0){var v=player.getDeltaMovement();player.setDeltaMovement(v.x,AirWalkMath.jumpVelocity(AirWalkMath.step(active.tier)),v.z);player.setOnGround(false);}MagicSounds.at(player,"air_walk_step");}publish(player,allowed);}
    /**
     * tick returns false when there is no entry, the player is ineligible or in another dimension,
     * or the player has dropped more than 0.15 below the plane with no step in the last 18 ticks.
     * It republishes every 20 ticks. enable replaces any existing entry and resets the sequence to
     * 0; a dimension change re-anchors the plane at the player's new height.
     */
    public static final PassiveHooks HOOKS=new PassiveHooks(){public void changedDimension(ServerPlayer p){Active active=ACTIVE.get(p.getUUID());if(active==null)return;active.dimension=p.level().dimension().location();active.plane=p.getY();p.fallDistance=0;publish(p,true);}public void enable(ServerPlayer p,MagicCatalog.Spell spell){ACTIVE.put(p.getUUID(),new Active(p));p.fallDistance=0;publish(p,true);MagicSounds.at(p,"air_walk_on");}public boolean tick(ServerPlayer p){Active active=ACTIVE.get(p.getUUID());if(active==null||!eligible(p)||!active.dimension.equals(p.level().dimension().location()))return false;if(p.getY()<active.plane-0.15&&p.server.overworld().getGameTime()-active.stepped>=18)return false;if(grounded(p))p.fallDistance=0;if(p.tickCount%20==0)publish(p,true);return true;}public void disable(ServerPlayer p,boolean recoil,boolean quiet){ACTIVE.remove(p.getUUID());publish(p,true);if(!quiet)MagicSounds.at(p,"air_walk_off");}};
    /**
     * An inactive player is reported at their own height with tier and sequence 0.
     */
    private static AirWalkPackets.State state(ServerPlayer p,boolean accepted){var active=ACTIVE.get(p.getUUID());return new AirWalkPackets.State(p.getUUID(),p.level().dimension().location(),active!=null,active==null?p.getY():active.plane,active==null?0:active.tier,active==null?0:active.sequence,accepted);}
    private static void publish(ServerPlayer p,boolean accepted){PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,state(p,accepted));}
    /**
     * A viewer who starts tracking an active player gets the state at once instead of waiting for
     * the next 20-tick publish.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event){if(event.getEntity() instanceof ServerPlayer viewer&&event.getTarget() instanceof ServerPlayer target&&ACTIVE.containsKey(target.getUUID()))PacketDistributor.sendToPlayer(viewer,state(target,true));}
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){ACTIVE.clear();}
    /**
     * Each sound is registered under an id equal to its name, which matches the names passed to
     * MagicSounds.at.
     */
    @SubscribeEvent public static void register(RegisterEvent event){event.register(Registries.ITEM,helper->helper.register(MagicContent.id("tome_air_walk"),new MagicContent.TomeItem(SPELL)));event.register(Registries.SOUND_EVENT,helper->{for(String name:List.of("air_walk_on","air_walk_off","air_walk_step"))helper.register(MagicContent.id(name),SoundEvent.createVariableRangeEvent(MagicContent.id(name)));});}
    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event){if(event.getTabKey().location().equals(MagicContent.id("arcana")))event.accept((ItemLike)BuiltInRegistries.ITEM.get(MagicContent.id("tome_air_walk")));}
    /**
     * Reports only whether the player is active when there is no entry; otherwise adds plane, step
     * size, sequence, grounded state and creative flight.
     */
    public static Map<String,Object> debug(ServerPlayer p){var active=ACTIVE.get(p.getUUID());return active==null?Map.of("active",false):Map.of("active",true,"plane",active.plane,"step",AirWalkMath.step(active.tier),"sequence",active.sequence,"grounded",grounded(p),"flying",p.getAbilities().flying);}
}
