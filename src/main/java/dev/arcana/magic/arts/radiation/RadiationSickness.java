/*
 * Channels a beam from the caster's hand along the look direction that drains magicules from the
 * enemies it strikes. release keeps a per-caster map of Drain doses in ACTIVE, shared with the
 * per-tick task that pays upkeep and calls beam every tick; draining and defense handling only run
 * on every fifth tick. beam traces up to five segments, stops at an aegis shell or a spell clash,
 * and follows reflections from deflecting defenses under the defender's ownership. drain creates a
 * dose per victim on first contact and records what was actually removed.
 */
package dev.arcana.magic.arts.radiation;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.newspells.CasterMagicule;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.timestop.TimeStop;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class RadiationSickness {
    /**
     * Outer key is the caster, inner key the victim; the inner map is the same object the running
     * task writes to.
     */
    private static final Map<UUID,Map<UUID,RadiationSpellBalance.Drain>> ACTIVE=new HashMap<>();

    static void clear(){ACTIVE.clear();}

    public static void release(ServerPlayer p,ArtsCast cast){
        ArtsTasks.cancel(p.getUUID(),"arcana:radiation_sickness");
        var drains=new HashMap<UUID,RadiationSpellBalance.Drain>();
        ACTIVE.put(p.getUUID(),drains);
        // The visual outlives the channel by 40 ticks; the end callback fades it early.
        var fx=RadiationArts.visual(p,cast,10,hand(p,p.getLookAngle()),.15,RadiationSpellBalance.streamTicks(cast.tier)+40).live();
        ArtsTargets.sound(p,p.position(),SoundEvents.BEACON_POWER_SELECT,.5F,.65F);
        ArtsTasks.start(p,"arcana:radiation_sickness",RadiationSpellBalance.streamTicks(cast.tier),(t,caster,age)->{
            if(!RadiationArts.allowed(caster,"arcana:radiation_sickness")||!MagicServer.INSTANCE.holding(caster,"arcana:radiation_sickness"))return false;
            if(!ManaPool.spend(caster,RadiationSpellBalance.streamUpkeep(cast.tier)/20.0*SpellOutput.factor(caster,"arcana:radiation_sickness")))return false;
            // Pulse is true when age is 0, 5, 10 and so on, so damage runs four times a second
            // while visuals update every tick.
            beam(caster,cast,fx.id(),drains,age%5==0);
            if(age%37==0)ArtsTargets.sound(caster,caster.position(),SoundEvents.BEACON_AMBIENT,.3F,1.7F);
            return true;
        },(t,caster,reason)->{ACTIVE.remove(t.owner,drains);ArtsVisuals.finish(fx.id(),12);});
    }

    /**
     * The right vector is the horizontal perpendicular of the look direction; the origin sits 0.25
     * below the eyes, 0.23 to the right and 0.25 forward.
     */
    private static Vec3 hand(ServerPlayer p,Vec3 direction){
        var right=new Vec3(-direction.z,0,direction.x).normalize();
        return p.getEyePosition().add(0,-.25,0).add(right.scale(.23)).add(direction.scale(.25));
    }

    private static void beam(ServerPlayer caster,ArtsCast cast,UUID visual,Map<UUID,RadiationSpellBalance.Drain> drains,boolean pulse){
        var owner=caster;
        Vec3 direction=caster.getLookAngle();
        Vec3 from=hand(caster,direction);
        // Reach is a budget shared by every segment, reduced by each reflection.
        double remaining=RadiationSpellBalance.streamReach(cast.mastery,cast.tier);
        // Width grows by 0.025 per tier: tier 2 gives 0.2.
        double width=.15+cast.tier*.025;
        // At most five segments (bounce 0 to 4), and only while more than 0.1 of reach is left.
        for(int bounce=0;bounce<=4&&remaining>.1;bounce++){
            // Effectively final copy of owner for the lambda, since owner changes after a
            // reflection.
            var combatOwner=owner;
            var contact=SpellRays.traceTargets(owner,from,from.add(direction.scale(remaining)),width,e->ArtsTargets.enemy(combatOwner,e),true);
            Vec3 at=contact.at();
            var shell=ButterflyAegis.travel(owner,from,at,width);
            // A clash is only tested when no shell was met, with twice the beam width.
            var clash=shell==null?SpellClash.beam(owner,"arcana:radiation_sickness",from,at,width*2,4):null;
            if(shell!=null)at=shell;
            else if(clash!=null)at=clash;
            var beam=RadiationArts.visual(owner,cast,10,from,width,10).vector(at.subtract(from));
            // The first segment updates the persistent beam visual; reflected segments are short
            // six-tick visuals.
            if(bounce==0)ArtsVisuals.update(beam.id(visual).phase(1).build(),caster.serverLevel());
            else beam.duration(6).send();
            // Segments are drawn every tick, but a shell or clash ends the beam and off-pulse
            // ticks stop here.
            if(!pulse||shell!=null||clash!=null)return;
            var defense=SpellRays.defend(owner,contact.target(),direction,at,4,
                AuraAttack.beam("arcana:radiation_sickness"));
            // No defense means the beam ends here, draining its target if it hit one.
            if(defense==null){if(contact.target()!=null)drain(owner,cast,contact.target(),drains);return;}
            // A defense without an outgoing direction absorbs the beam.
            if(defense.outgoing()==null)return;
            // a deflecting defense reflects the beam; continue from the hit point under the new owner
            remaining-=from.distanceTo(at)+.08;
            owner=defense.owner();
            direction=defense.outgoing().normalize();
            // Starting 0.08 past the hit point keeps the next trace from hitting the same surface
            // again.
            from=at.add(direction.scale(.08));
        }
    }

    private static void drain(
            ServerPlayer owner,ArtsCast cast,LivingEntity victim,
            Map<UUID,RadiationSpellBalance.Drain> drains
    ){
        // Skips non-enemies, entities without magicules and frozen entities.
        if(!ArtsTargets.enemy(owner,victim)||!CasterMagicule.supports(victim)||TimeStop.frozen(victim))return;
        // The dose is fixed at first contact from the victim's maximum and the caster's output
        // factor then, and kept for the rest of this channel.
        var dose=drains.computeIfAbsent(victim.getUUID(),id->new RadiationSpellBalance.Drain(
            CasterMagicule.maximum(victim),cast.tier,SpellOutput.factor(owner,"arcana:radiation_sickness")));
        double taken=CasterMagicule.drain(victim,dose.next());
        // Records the amount actually removed, which may be less than requested.
        dose.applied(taken);
        if(taken>0){
            // Mastery is credited and the hit visual sent only when something was drained.
            SpellMastery.combat(owner,"arcana:radiation_sickness");
            RadiationArts.visual(owner,cast,30,victim.getBoundingBox().getCenter(),.45,10).target(victim).send();
        }
    }

    /**
     * Sums drained amounts and budgets over every victim of the current channel.
     */
    public static Map<String,Object> debug(ServerPlayer p){
        var drains=ACTIVE.get(p.getUUID());
        return drains==null?Map.of("active",false):Map.of(
            "active",true,"targets",drains.size(),
            "drained",drains.values().stream().mapToDouble(RadiationSpellBalance.Drain::removed).sum(),
            "budget",drains.values().stream().mapToDouble(RadiationSpellBalance.Drain::budget).sum());
    }

    private RadiationSickness(){}
}
