/*
 * Gives the caster's body (a proxy body when ArtsProxies supplies one) a brace window in which the
 * first hit from another living attacker is turned into temporary absorption health. A per-caster
 * State in ACTIVE is shared by the task started in release, the damage listener landed, and the
 * task's end callback. While triggered, each tick shrinks the bonus to what absorption still
 * holds, keeps a MAX_ABSORPTION modifier equal to it and may heal; the end callback strips
 * whatever bonus is left. check refuses a second cast while one is active.
 */
package dev.arcana.magic.arts.radiation;

import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid="arcana")
public final class Mutate {
    /**
     * until first marks the end of the brace and, once triggered, is moved to the end of the
     * temporary-health phase.
     */
    private static final class State{
        final ServerPlayer caster;
        final LivingEntity body;
        final ArtsCast cast;
        UUID visual;
        long until,regenUntil;
        float remaining;
        boolean triggered;
        State(ServerPlayer p,ArtsCast c){
            caster=p;
            cast=c;
            var proxy=ArtsProxies.body(p);
            body=proxy==null?p:proxy;
            until=p.level().getGameTime()+RadiationSpellBalance.braceTicks(c.mastery,c.tier);
        }
    }
    /**
     * Fixed id of the transient modifier, so capacity can update or remove the same modifier each
     * time.
     */
    private static final ResourceLocation MAX=ResourceLocation.parse("arcana:mutate_health");
    private static final Map<UUID,State> ACTIVE=new HashMap<>();

    public static void check(ServerPlayer p,ArtsCast c){
        if(ACTIVE.containsKey(p.getUUID()))throw Refusal.of("arcana.radiation.refusal.mutation_active");
    }

    public static void release(ServerPlayer p,ArtsCast cast){
        check(p,cast);
        var s=new State(p,cast);
        s.visual=RadiationArts.visual(p,cast,10,s.body.position(),.65,RadiationSpellBalance.braceTicks(cast.mastery,cast.tier)+30).target(s.body).live().id();
        ACTIVE.put(p.getUUID(),s);
        ArtsTargets.sound(p,p.position(),SoundEvents.BREWING_STAND_BREW,.7F,.8F);
        // The longest possible run is a trigger on the last brace tick followed by a full health
        // phase, so the task length covers both plus one; the actual end comes from the now >=
        // until check.
        int total=RadiationSpellBalance.braceTicks(cast.mastery,cast.tier)+RadiationSpellBalance.healthTicks(cast.tier)+1;
        ArtsTasks.start(p,"arcana:mutate",total,(t,caster,age)->{
            long now=caster.level().getGameTime();
            // Untriggered, the task simply ends when the brace window runs out.
            if(!RadiationArts.allowed(caster,"arcana:mutate")||!s.body.isAlive()||now>=s.until)return false;
            if(s.triggered){
                // Absorption spent on other damage or lost elsewhere lowers the bonus; taking the
                // minimum stops it from ever exceeding what the body still holds.
                s.remaining=Math.min(s.remaining,s.body.getAbsorptionAmount());
                capacity(s);
                // Heals 1 every 25 game ticks at tier 2 and up, every 50 below that, until
                // regenUntil; at tier 0 regenUntil equals the trigger time, so no healing happens.
                if(now<s.regenUntil&&now%(cast.tier>=2?25:50)==0)ArtsTargets.heal(caster,"arcana:mutate",s.body,1);
            }
            return true;
        },(t,caster,reason)->{
            ACTIVE.remove(t.owner,s);
            // Only the unspent bonus is taken away, clamped at zero, so absorption from other
            // sources survives.
            s.body.setAbsorptionAmount(Math.max(0,s.body.getAbsorptionAmount()-s.remaining));
            s.remaining=0;
            capacity(s);
            ArtsVisuals.finish(s.visual,20);
        });
    }

    /**
     * Raises the body's absorption cap by the remaining bonus so the granted amount is not
     * clipped, and removes the modifier once the bonus reaches zero.
     */
    private static void capacity(State s){
        AttributeInstance max=s.body.getAttribute(Attributes.MAX_ABSORPTION);
        if(max==null)return;
        if(s.remaining<=0)max.removeModifier(MAX);
        else max.addOrUpdateTransientModifier(new AttributeModifier(MAX,s.remaining,AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Post damage event at lowest priority, so it reads final reductions after other handlers have
     * acted.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void landed(LivingDamageEvent.Post event){
        var victim=event.getEntity();
        if(victim.level().isClientSide)return;
        // Damage to a proxy body is traced back to its caster so the right State is found.
        var p=victim instanceof ServerPlayer player?player:ArtsProxies.casterOf(victim);
        var s=p==null?null:ACTIVE.get(p.getUUID());
        if(s==null||s.body!=victim)return;
        if(s.triggered){
            // After triggering, absorption used up by this hit is deducted from the bonus.
            s.remaining=Math.max(0,s.remaining-event.getReduction(DamageContainer.Reduction.ABSORPTION));
            capacity(s);
            return;
        }
        long now=victim.level().getGameTime();
        // Counts the absorbed part too: 6 damage after reductions plus 2 absorbed gives 8 landed.
        float landed=event.getNewDamage()+event.getReduction(DamageContainer.Reduction.ABSORPTION);
        // A hit after the brace, a zero hit, a dead victim or any blocked damage does not trigger.
        if(now>=s.until||landed<=0||!victim.isAlive()||victim.getHealth()<=0||event.getBlockedDamage()>0)return;
        if(!(event.getSource().getEntity() instanceof LivingEntity attacker)||attacker==victim||!RadiationArts.allowed(p,"arcana:mutate"))return;
        // the first hit from another living attacker during the brace turns into temporary health
        s.triggered=true;
        s.remaining=RadiationSpellBalance.temporaryHealth(landed,SpellOutput.factor(p,"arcana:mutate"));
        s.until=now+RadiationSpellBalance.healthTicks(s.cast.tier);
        // Regeneration window: none at tier 0, 120 ticks at tier 1, 160 ticks at higher tiers.
        s.regenUntil=s.cast.tier==0?now:now+(s.cast.tier==1?120:160);
        float previous=victim.getAbsorptionAmount();
        // The cap must be raised before absorption is set, or the new total would exceed the old
        // maximum.
        capacity(s);
        victim.setAbsorptionAmount(previous+s.remaining);
        // The brace visual is replaced by a longer health-phase visual, and a one-shot burst is
        // sent on top.
        ArtsVisuals.finish(s.visual,10);
        s.visual=RadiationArts.visual(p,s.cast,20,victim.position(),.75,RadiationSpellBalance.healthTicks(s.cast.tier)+30).target(victim).live().id();
        RadiationArts.visual(p,s.cast,30,victim.getBoundingBox().getCenter(),1,18).target(victim).send();
        ArtsTargets.sound(p,victim.position(),SoundEvents.AMETHYST_BLOCK_RESONATE,.7F,.65F);
    }

    /**
     * Drops all states when the server stops so none carry into a later session.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){ACTIVE.clear();}

    public static Map<String,Object> debug(ServerPlayer p){
        var s=ACTIVE.get(p.getUUID());
        return s==null?Map.of("active",false):Map.of("active",true,"triggered",s.triggered,"temporaryHealth",s.remaining,"ticksLeft",Math.max(0,s.until-p.level().getGameTime()),"regenTicks",Math.max(0,s.regenUntil-p.level().getGameTime()));
    }

    private Mutate(){}
}
