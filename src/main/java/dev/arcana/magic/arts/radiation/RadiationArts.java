/*
 * Lists the three radiation spells with their pre-cast checks and release handlers, and holds
 * helpers they share: the allowed gate each per-tick task calls, a common visual builder, and a
 * combined debug map. The first call to all also registers a Dispel handler that cancels running
 * radiation tasks on the target's caster. Listeners cancel every radiation task when a player logs
 * out and clear the field and drain maps when the server stops.
 */
package dev.arcana.magic.arts.radiation;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid="arcana")
public final class RadiationArts {
    /**
     * Guards the Dispel registration so repeated calls to all register the handler once.
     */
    private static boolean registered;

    public static List<Art> all(){
        if(!registered){
            registered=true;
            // dispel ends any running radiation spell whose rank is within the ceiling
            Dispel.register((caster,target,ceiling)->{
                // A proxy body resolves to its caster; other non-player targets end nothing.
                var p=target instanceof ServerPlayer player?player:ArtsProxies.casterOf(target);
                if(p==null)return List.of();
                ArrayList<String> ended=new ArrayList<>();
                for(var id:List.of("arcana:elephants_foot","arcana:radiation_sickness","arcana:mutate")){
                    var spell=MagicCatalog.INSTANCE.spell(id);
                    // A spell missing from the catalog is skipped; one ranked at or below the
                    // ceiling is cancelled and its name returned.
                    if(spell!=null&&spell.rank().ordinal()<=ceiling.ordinal()&&ArtsTasks.running(p.getUUID(),id)){
                        ArtsTasks.cancel(p.getUUID(),id);
                        ended.add(spell.name());
                    }
                }
                return ended;
            });
        }
        // The two channels share channelCheck, so neither can start while either runs, while
        // Mutate has its own check and can run alongside a channel.
        return List.of(
            Art.active("arcana:elephants_foot",1301,Art.Target.SURFACE,28,RadiationArts::channelCheck,ElephantsFoot::release),
            Art.active("arcana:radiation_sickness",1302,Art.Target.NONE,0,RadiationArts::channelCheck,RadiationSickness::release),
            Art.active("arcana:mutate",1303,Art.Target.NONE,0,Mutate::check,Mutate::release));
    }

    private static void channelCheck(ServerPlayer p,ArtsCast c){
        if(ArtsTasks.running(p.getUUID(),"arcana:elephants_foot")||ArtsTasks.running(p.getUUID(),"arcana:radiation_sickness"))
            throw Refusal.of("arcana.radiation.refusal.channeling");
    }

    /**
     * Cheap state checks run first; ArtsStatus.validate signals refusal by IllegalStateException,
     * which becomes false here, while any other exception still propagates.
     */
    public static boolean allowed(ServerPlayer p,String spell){
        if(!p.isAlive()||p.isSpectator()||ArcanaRules.disabled(spell)||TimeStop.frozen(p)||PrisonCapture.restrained(p))return false;
        try{
            ArtsStatus.validate(p,spell);
            return true;
        }catch(IllegalStateException stopped){
            return false;
        }
    }

    /**
     * Callers add target, vector or phase and then call live or send themselves.
     */
    public static ArtsVisuals.Spec visual(ServerPlayer p,ArtsCast c,int part,Vec3 at,double radius,int ticks){
        return ArtsVisuals.make(p.serverLevel(),c.art.style()).owner(p).power(c.mastery,c.tier).part(part).at(at).radius(radius).duration(ticks).seed(c.seed());
    }

    public static Map<String,Object> debug(ServerPlayer p){
        return Map.of("foot",ElephantsFoot.debug(p),"sickness",RadiationSickness.debug(p),"mutate",Mutate.debug(p));
    }

    /**
     * Cancelling lets each task's end callback clean up its own state.
     */
    @SubscribeEvent public static void left(PlayerEvent.PlayerLoggedOutEvent event){for(String spell:List.of("arcana:elephants_foot","arcana:radiation_sickness","arcana:mutate"))ArtsTasks.cancel(event.getEntity().getUUID(),spell);}
    /**
     * Mutate is not cleared here because it listens for this event itself.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){ElephantsFoot.clear();RadiationSickness.clear();}

    private RadiationArts(){}
}
