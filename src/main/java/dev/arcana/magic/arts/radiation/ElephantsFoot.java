/*
 * Places a stationary radiation field at the cast point and keeps it alive as a channel of up to
 * 1,200 ticks that damages enemies standing in it. release records one Field per caster in ACTIVE
 * and hands a per-tick lambda and an end callback to ArtsTasks; the end callback drops the entry
 * and fades the visual. On each tick, enemies that reachable accepts feed the shared Exposure
 * object, which decides when a hit lands, and anyone not seen that tick is forgotten. debug reads
 * ACTIVE only.
 */
package dev.arcana.magic.arts.radiation;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ElephantsFoot {
    private record Field(Vec3 center, double radius, RadiationSpellBalance.Exposure exposure) {}
    /**
     * Keyed by caster UUID; a new cast overwrites the previous entry for the same caster.
     */
    private static final Map<UUID, Field> ACTIVE=new HashMap<>();

    static void clear(){ACTIVE.clear();}

    public static void release(ServerPlayer p,ArtsCast cast){
        ArtsTasks.cancel(p.getUUID(),"arcana:elephants_foot");
        // Lifting the center 0.15 above the surface keeps the line-of-sight rays in reachable from
        // starting inside the ground.
        Vec3 at=cast.point.add(0,.15,0);
        double radius=RadiationSpellBalance.radius(cast.mastery,cast.tier);
        RadiationSpellBalance.Exposure exposure=new RadiationSpellBalance.Exposure();
        Field field=new Field(at,radius,exposure);
        ACTIVE.put(p.getUUID(),field);
        var fx=RadiationArts.visual(p,cast,10,at,radius,1_240).live();
        ArtsTargets.sound(p,at,SoundEvents.BREWING_STAND_BREW,1,.55F);
        // The end callback uses remove(owner, field), so an older channel that ends late cannot
        // evict the field of a newer cast.
        ArtsTasks.start(p,"arcana:elephants_foot",1_200,(t,caster,age)->{
            // Returning false ends the task; 2,304 is 48 squared, so the channel stops once the
            // caster is more than 48 blocks from the center.
            if(!RadiationArts.allowed(caster,"arcana:elephants_foot")||!MagicServer.INSTANCE.holding(caster,"arcana:elephants_foot")||caster.distanceToSqr(at)>2_304)return false;
            // Dividing the upkeep by 20 charges it in per-tick slices; failing to pay any slice
            // ends the channel.
            if(!ManaPool.spend(caster,RadiationSpellBalance.footUpkeep(cast.tier)/20.0*SpellOutput.factor(caster,"arcana:elephants_foot")))return false;
            var inside=new HashSet<UUID>();
            for(var victim:ArtsTargets.enemies(caster,at,radius,256)){
                // Skipped victims are never added to inside, so a frozen or sheltered enemy also
                // loses its built-up exposure.
                if(!reachable(caster,victim,at)||TimeStop.frozen(victim))continue;
                inside.add(victim.getUUID());
                if(exposure.tick(victim.getUUID(),age,cast.mastery,cast.tier))ArtsTargets.hit(caster,"arcana:elephants_foot",victim,at,RadiationSpellBalance.damage(cast.tier),FireDamage.key("radiation"));
            }
            // forget exposure of anyone who left the field this tick
            exposure.retain(inside);
            // Ambient sound only on ticks where age is a multiple of 47.
            if(age%47==0)ArtsTargets.sound(caster,at,SoundEvents.LAVA_AMBIENT,.6F,.65F);
            return true;
        },(t,caster,reason)->{ACTIVE.remove(t.owner,field);ArtsVisuals.finish(fx.id(),20);});
    }

    /**
     * A victim counts only if no protection shield shelters it, a block-collider ray from the
     * center to its bounding-box center misses (fluids ignored), and no arts barrier lies on that
     * segment.
     */
    private static boolean reachable(ServerPlayer caster,LivingEntity victim,Vec3 at){
        if(ProtectionShields.shelters(victim,at,caster))return false;
        Vec3 to=victim.getBoundingBox().getCenter();
        return caster.level().clip(new ClipContext(at,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster)).getType()==HitResult.Type.MISS
            &&ArtsBarriers.blocks(caster.serverLevel(),caster,at,to)==null;
    }

    public static Map<String,Object> debug(ServerPlayer p){
        var f=ACTIVE.get(p.getUUID());
        return f==null?Map.of("active",false):Map.of("active",true,"center",List.of(f.center.x,f.center.y,f.center.z),"radius",f.radius,"exposed",f.exposure.size());
    }

    private ElephantsFoot(){}
}
