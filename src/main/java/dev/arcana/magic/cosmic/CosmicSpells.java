/*
 * Runs three cosmic spells on the server, each keyed by its spell id: a lightning storm, a cow
 * that appears above the target, and a moving black hole. A cast starts in validate, which picks a
 * target point and stores a Plan with the paid mana; begin shows the charge; release, registered
 * in setup as the ability's release handler, turns the Plan into a live Field. The server tick
 * handler then advances every Field in the map until it reaches its duration or fails a check.
 * Fields end through finish, which stores a last snapshot for debug.
 */
package dev.arcana.magic.cosmic;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.king.KingVisuals;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server behaviour for Black Lightning, Holy Cow and Black Hole. */
@EventBusSubscriber(modid = "arcana")
public final class CosmicSpells {
    private CosmicSpells() {}

    /**
     * Captures the spell id, target point, mastery, tier and paid mana at validation time, so
     * release refunds exactly what was charged if it refuses.
     */
    private record Plan(String spell,Vec3 at,int mastery,int tier,double paid) {}
    /**
     * One live spell instance. origin and direction are fixed at creation, while at moves: the
     * hole's position is recomputed each tick, and the cow's position is replaced at reveal. age
     * is derived from born each tick rather than counted.
     */
    private static final class Field {
        final UUID id=UUID.randomUUID();
        final UUID owner;
        final ServerLevel level;
        final Plan plan;
        final long born;
        final Vec3 direction;
        final Vec3 origin;
        Vec3 at;
        /**
         * pulled and immune are reset on every hole tick. The other counters grow over the field's
         * life and are read only by snapshot.
         */
        int age,blocks,swallowed,hits,pulled,immune,strikes;
        double farthestPull,farthestBlock;
        boolean done,revealed;
        String reason="";
        /**
         * Stays null until the cow is actually spawned.
         */
        UUID cow;
        Field(ServerPlayer p,Plan plan,Vec3 at) {
            owner=p.getUUID();
            level=p.serverLevel();
            this.plan=plan;
            this.at=at;
            origin=at;
            // The look direction at release time fixes the hole's travel path for its whole life.
            direction=p.getLookAngle().normalize();
            born=level.getGameTime();
        }
    }

    /**
     * Pending plans by caster UUID: written by validate, consumed by release, dropped by cancel.
     */
    private static final Map<UUID,Plan> plans=new ComboContext.CastMap<>();
    private static final Map<UUID,AbilityInstance> casts=new ComboContext.CastMap<>();
    /**
     * Keyed by Field.id. Insertion order makes tick process fields in creation order.
     */
    private static final Map<UUID,Field> fields=new LinkedHashMap<>();
    /**
     * The latest snapshot per owner. It survives the field's end so debug can still report why it
     * finished.
     */
    private static final Map<UUID,Map<String,Object>> last=new HashMap<>();
    /**
     * True only while a lightning explosion runs on this thread; blast reads it to strip the
     * entity list.
     */
    private static final ThreadLocal<Boolean> lightningBlast=
            ThreadLocal.withInitial(()->false);

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // Deferred through enqueueWork; links release to each cosmic spell id in
        // CosmicBalance.SPELLS.
        e.enqueueWork(()->CosmicBalance.SPELLS.forEach(s->AbilityManager.INSTANCE.events().register(s,CosmicSpells::release)));
    }

    /**
     * Visual kind code: 0 for black lightning, 1 for holy cow, and 2 for any other id, which in
     * practice is the black hole.
     */
    private static int kind(String s) {
        return s.equals("arcana:black_lightning")?0:s.equals("arcana:holy_cow")?1:2;
    }

    /**
     * Casts up to 64 blocks along the look vector against block colliders, ignoring fluids, then
     * checks pickable entities along that segment, with each box inflated by 0.12. The nearest hit
     * wins. A ray that touches neither a block nor an entity is refused rather than aimed at empty
     * air.
     */
    private static Vec3 aim(ServerPlayer p) {
        Vec3 eye=p.getEyePosition();
        Vec3 far=FireWorld.loadedAim(p.serverLevel(),eye,p.getLookAngle(),64.0);
        BlockHitResult hit=p.level().clip(new ClipContext(eye,far,
                ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
        // On a miss the far point caps the entity search; otherwise the block hit does.
        Vec3 end=hit.getType()==HitResult.Type.MISS?far:hit.getLocation();
        boolean found=hit.getType()!=HitResult.Type.MISS;
        double distance=eye.distanceToSqr(end);
        // The search box is the player's own box swept along the ray and inflated by one block, so
        // it covers every entity the ray could touch.
        for(Entity entity:p.level().getEntities(p,p.getBoundingBox()
                .expandTowards(end.subtract(eye)).inflate(1.0),
                entity->entity.isAlive()&&!entity.isSpectator()&&entity.isPickable())) {
            Optional<Vec3> clipped=entity.getBoundingBox().inflate(0.12).clip(eye,end);
            // Squared distances are compared; an entity replaces the end only when it lies nearer
            // than the current end.
            if(clipped.isPresent()&&clipped.get().distanceToSqr(eye)<distance) {
                end=clipped.get();
                distance=eye.distanceToSqr(end);
                found=true;
            }
        }
        if(!found)throw Refusal.of("arcana.cosmic.refusal.aim");
        return end;
    }

    private static Vec3 cowSpace(ServerPlayer p,Vec3 aim) {
        // Spiral outward on the golden angle until a clear, permitted spot is found.
        for(int i=0;i<25;i++) {
            // Candidate i sits at angle i·2.39996 rad and radius 0.55·√i. For example, i=4 gives
            // radius 1.1 and i=24 gives about 2.69, so all 25 tries stay within roughly 2.7 blocks
            // of the aim. i=0 tests the aim point itself.
            double angle=i*2.39996,r=i==0?0:.55*Math.sqrt(i);
            double x=aim.x+Math.cos(angle)*r,z=aim.z+Math.sin(angle)*r;
            // Ground is searched downward from at most 3 blocks above the aim, kept two below the
            // build limit.
            OptionalDouble ground=FireWorld.ground(p.serverLevel(),x,z,
                    Math.min(p.level().getMaxBuildHeight()-2,aim.y+3.0),10);
            if(ground.isEmpty())continue;
            // The 1.3-wide, 1.75-tall box must be loaded, interactable, allowed by shields and
            // free of collisions.
            Vec3 at=new Vec3(x,ground.getAsDouble()+.015,z);
            BlockPos pos=BlockPos.containing(at);
            if(FireWorld.loaded(p.serverLevel(),new AABB(at.add(-.65,0,-.65),
                    at.add(.65,1.75,.65)))&&p.level().mayInteract(p,pos)&&
                    ProtectionShields.permits(p.level(),pos,p)&&
                    p.level().noCollision(new AABB(at.add(-.65,0,-.65),at.add(.65,1.75,.65))))
                return at;
        }
        // Reached only after all 25 spiral candidates fail.
        throw Refusal.of("arcana.cosmic.refusal.cow_space");
    }

    /**
     * Silently ignores non-cosmic spells. Limits: at most 24 fields in total, one black hole per
     * owner, and 8 black holes overall. The stored cost comes from ManaPool.activationCost, so
     * release can refund it.
     */
    public static void validate(ServerPlayer p,String spell,int mana) {
        if(!CosmicBalance.SPELLS.contains(spell))return;
        // Clearing any earlier plan or charge first means a refused validation leaves no stale
        // plan behind.
        cancel(p);
        if(fields.size()>=24)throw Refusal.of("arcana.cosmic.refusal.too_many");
        if(spell.equals("arcana:black_hole")&&fields.values().stream().anyMatch(f->f.owner.equals(p.getUUID())&&f.plan.spell.equals(spell)))throw Refusal.of("arcana.cosmic.refusal.hole_active");
        if(spell.equals("arcana:black_hole")&&fields.values().stream().filter(f->f.plan.spell.equals(spell)).count()>=8L)throw Refusal.of("arcana.cosmic.refusal.too_many_holes");
        // A black hole's point here is only for the charge visual; release recomputes it from the
        // hand.
        Vec3 at=spell.equals("arcana:black_hole")?hand(p):aim(p);
        if(spell.equals("arcana:holy_cow"))at=cowSpace(p,at);
        plans.put(p.getUUID(),new Plan(spell,at,SpellMastery.level(p,spell),
                SpellEvolution.tier(p,spell),
                ManaPool.activationCost(p,SpellEvolution.abilityMana(p,spell,mana))));
    }

    /**
     * 1.15 blocks ahead of the eyes, 0.32 to the right, and 0.42 down. The right vector is the
     * look vector turned a quarter turn in the horizontal plane, so the point stays beside the
     * caster whatever the pitch.
     */
    private static Vec3 hand(ServerPlayer p) {
        Vec3 look=p.getLookAngle(),right=new Vec3(-look.z,0,look.x).normalize();
        return p.getEyePosition().add(look.scale(1.15)).add(right.scale(.32)).add(0,-.42,0);
    }

    /**
     * Acts only when a plan exists for this exact ability. The charge visual lasts
     * ceil(releaseTick/speed) ticks, at least 1; for example, releaseTick 20 at speed 1.5 gives
     * 14.
     */
    public static void begin(AbilityInstance cast) {
        Plan plan=plans.get(cast.caster.getUUID());
        if(plan==null||!plan.spell.equals(cast.ability.definition().id()))return;
        casts.put(cast.caster.getUUID(),cast);
        CosmicVisuals.send(cast.caster.serverLevel(),cast.id,cast.caster.getUUID(),
                plan.at,cast.caster.getLookAngle(),kind(plan.spell),plan.mastery,plan.tier,
                0,Math.max(1,(int)Math.ceil(cast.ability.releaseTick()/cast.speed)),0);
        CosmicVisuals.sound(cast.caster.serverLevel(),cast.caster.position(),
                plan.spell.equals("arcana:black_hole")?"black_hole_gather":
                plan.spell.equals("arcana:holy_cow")?"holy_cow_call":
                        "black_lightning_gather",.9F,1F);
    }

    /**
     * Plan, charge record and charge visual are removed before any check, so a refusal leaves
     * nothing pending. A missing plan is refused before the try, so nothing is refunded then. Any
     * refusal inside the try restores the paid mana, clears the cooldown, resyncs the player and
     * rethrows.
     */
    private static void release(AbilityInstance cast,AbilityDefinition.Action action,int index) {
        ServerPlayer p=cast.caster;
        Plan plan=plans.remove(p.getUUID());
        casts.remove(p.getUUID());
        CosmicVisuals.stop(p.serverLevel(),cast.id);
        if(plan==null)throw Refusal.of("arcana.cosmic.refusal.unprepared");
        try {
            Vec3 at=plan.spell.equals("arcana:black_hole")?hand(p):plan.at;
            // 4900 is 70 squared: the point must be loaded and within 70 blocks.
            if(!FireWorld.loaded(p.serverLevel(),at)||p.distanceToSqr(at)>4900.0)
                throw Refusal.of("arcana.cosmic.refusal.out_of_reach");
            // The cow's spot is searched again because the ground may have changed during the
            // charge.
            if(plan.spell.equals("arcana:holy_cow"))at=cowSpace(p,at);
            Field f=new Field(p,plan,at);
            fields.put(f.id,f);
            publish(f);
            CosmicVisuals.sound(f.level,at,plan.spell.equals("arcana:black_hole")?"black_hole_release":plan.spell.equals("arcana:holy_cow")?"holy_cow_choir":"black_lightning_cloud",plan.spell.equals("arcana:holy_cow")?2.2F:1.4F,.9F);
        } catch(IllegalStateException refused) {
            ManaPool.restore(p,plan.paid);
            ManaPool.clearCooldown(p,plan.spell);
            MagicServer.INSTANCE.sync(p,false);
            throw refused;
        }
    }

    /**
     * Lifetime in ticks: tiered values for the hole and the storm, and a fixed 148 ticks for the
     * cow.
     */
    private static int duration(Field f) {
        return f.plan.spell.equals("arcana:black_hole")?CosmicBalance.lifetime(f.plan.tier):
                f.plan.spell.equals("arcana:holy_cow")?148:
                        CosmicBalance.stormDuration(f.plan.tier);
    }

    /**
     * Sends the full state with the current age and duration, so a client can rebuild the effect
     * at any point.
     */
    private static void publish(Field f) {
        CosmicVisuals.send(f.level,f.id,f.owner,f.at,f.direction,kind(f.plan.spell),
                f.plan.mastery,f.plan.tier,f.age,duration(f),1);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Shared by all holes this tick: index 0 caps removed blocks at 384, and index 1 caps
        // block attempts at 1536.
        int[] terrainBudget={384,24*64};
        // Iterates over a copy because finish removes entries during the loop.
        for(Field f:new ArrayList<>(fields.values())) {
            ServerPlayer p=e.getServer().getPlayerList().getPlayer(f.owner);
            // Clamped to 0–1200 ticks so a clock change cannot produce a negative or runaway age.
            f.age=Math.clamp(f.level.getGameTime()-f.born,0,1200);
            // The field needs its owner alive, present, not spectating and in the same level;
            // otherwise it ends.
            if(p==null||!p.isAlive()||p.isSpectator()||p.level()!=f.level) {
                finish(f,"owner left");
                continue;
            }
            boolean okay=Guard.run(f.plan.spell,p,()->{
                if(!FireWorld.loaded(f.level,f.at)) {
                    finish(f,"unloaded boundary");
                    return;
                }
                switch(f.plan.spell) {
                    case "arcana:black_lightning" -> {
                        // At most one strike per tick, in schedule order.
                        if(f.strikes<CosmicBalance.strikes(f.plan.tier)&&
                                f.age>=CosmicBalance.strikeTick(f.plan.tier,f.strikes)) {
                            // Marks that the storm has struck at least once; snapshot reports it.
                            f.revealed=true;
                            // The post-increment passes the old count, so strike indices run 0, 1,
                            // 2….
                            strike(p,f,f.strikes++);
                        }
                    }
                    case "arcana:holy_cow" -> cow(p,f);
                    case "arcana:black_hole" -> hole(p,f,terrainBudget);
                    default -> {}
                }
                // The done check keeps a field that a handler already finished from being finished
                // twice.
                if(!f.done&&f.age>=duration(f))finish(f,"completed");
            });
            // A failed guarded run ends the field unless it already ended inside the run.
            if(!okay&&!f.done)finish(f,"interrupted");
        }
    }

    /**
     * Radius and power are scaled by the caster's output factor. Damage falls linearly to 60% at
     * the edge: at half the radius the factor is 0.8, so power 10 deals 8. An entity counts when
     * its centre lies within the radius plus half its width.
     */
    private static void strike(ServerPlayer p,Field f,int index) {
        double output=SpellOutput.factor(p,f.plan.spell);
        double radius=CosmicBalance.strikeRadius(f.plan.mastery,f.plan.tier,index)*output;
        float power=(float)(CosmicBalance.strikeDamage(f.plan.mastery,f.plan.tier,index)*output);
        Vec3 at=f.at.add(CosmicBalance.strikeOffset(f.plan.tier,index));
        for(LivingEntity e:f.level.getEntitiesOfClass(LivingEntity.class,new AABB(at,at).inflate(radius),
                v->v!=p&&v.isAlive()&&!v.isSpectator())) {
            double distance=e.getBoundingBox().getCenter().distanceTo(at);
            if(distance>radius+e.getBbWidth()*.5)continue;
            // Shelter is tested against a point 14 blocks above the strike, matching a bolt from
            // the sky.
            if(ProtectionShields.shelters(e,at.add(0,14,0),p))continue;
            float damage=power*(float)(1.0-.4*Math.clamp(distance/radius,0.0,1.0));
            SpellRays.Defense defense=SpellRays.defend(p,e,new Vec3(0,-1,0),
                    e.getEyePosition(),damage,AuraAttack.shot(f.plan.spell));
            // Any defense cancels the damage; a deflection also returns the blow as a 48-block
            // beam starting 0.4 blocks in front of the defender's eyes.
            if(defense!=null) {
                if(defense.outgoing()!=null) {
                    Vec3 start=e.getEyePosition().add(defense.outgoing().scale(.4));
                    SpellRays.fire(defense.owner(),start,start.add(defense.outgoing().scale(48.0)),
                            .25,damage,segment->KingVisuals.send(f.level,new KingVisuals.Effect(
                                    f.level.dimension().location(),UUID.randomUUID(),segment.owner().getUUID(),4,4,
                                    f.plan.mastery,f.plan.tier,segment.from(),new Vec3(1.0509045E07,0,0),
                                    .3,f.level.getGameTime(),12,List.of(segment.from(),segment.to()),List.of())),
                            impact->{
                                LivingEntity victim=impact.contact().target();
                                if(victim!=null)
                                    SaintTargets.hit(impact.owner(),victim,impact.from(),damage);
                            },AuraAttack.beam(f.plan.spell));
                }
                continue;
            }
            // Only damage that lands counts as a hit and knocks the target outward, 0.55 sideways
            // and 0.25 up.
            if(e.hurt(p.damageSources().indirectMagic(p,p),damage)) {
                f.hits++;
                Vec3 away=e.position().subtract(at).normalize();
                e.push(away.x*.55,.25,away.z*.55);
            }
        }
        ExplosionPresentation.validate(at,radius,f.plan.tier,384);
        // The finally block clears the flag even if the explosion throws, so later explosions keep
        // their entities.
        lightningBlast.set(true);
        try {
            ArcanaExplosions.explode(p,p,at,radius,f.plan.tier,384);
        } finally {
            lightningBlast.remove();
        }
        // hits accumulates over strikes, so once any strike has landed, every later strike also
        // counts toward combat mastery.
        if(f.hits>0)SpellMastery.combat(p,"arcana:black_lightning");
        CosmicVisuals.sound(f.level,at,"black_lightning_strike",3.0F,
                .8F-f.plan.tier*.06F);
        last.put(p.getUUID(),snapshot(f));
    }

    // Lightning damage is dealt directly, so its explosion hurts no entities.
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void blast(ExplosionEvent.Detonate e) {
        // Lowest priority makes this clear run after other handlers have changed the list.
        if(lightningBlast.get())e.getAffectedEntities().clear();
    }

    /**
     * The mob version of a strike: targets only the mob's enemies and uses tier 0. Only player
     * defenders get absorb and deflect checks, and absorption is tried first. No Field or counters
     * are involved.
     */
    public static void strikeMob(Mob mob,Vec3 at,
            double radius,float power) {
        ServerLevel level=(ServerLevel)mob.level();
        for(LivingEntity e:level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at,at).inflate(radius),v->v!=mob&&v.isAlive()&&
                        !v.isSpectator()&&MobSpellcasting.enemy(mob,v))) {
            double distance=e.getBoundingBox().getCenter().distanceTo(at);
            if(distance>radius+e.getBbWidth()*.5||ProtectionShields.shelters(
                    e,at.add(0,14,0),mob))continue;
            float damage=power*(float)(1.0-.4*Math.clamp(distance/radius,0.0,1.0));
            if(e instanceof ServerPlayer defender) {
                if(AbsorbingAura.absorbRay(defender,mob,new Vec3(0,-1,0),
                        e.getEyePosition(),damage))continue;
                Vec3 outgoing=DeflectingAura.deflectRay(defender,mob,new Vec3(0,-1,0),
                        e.getEyePosition(),damage);
                if(outgoing!=null) {
                    Vec3 start=e.getEyePosition().add(outgoing.scale(.4));
                    SpellRays.fire(defender,start,start.add(outgoing.scale(48)),.25,damage,
                            s->KingVisuals.send(level,new KingVisuals.Effect(
                                    level.dimension().location(),UUID.randomUUID(),s.owner().getUUID(),4,4,0,0,
                                    s.from(),new Vec3(1.0509045E07,0,0),.3,level.getGameTime(),12,
                                    List.of(s.from(),s.to()),List.of())),i->{
                                LivingEntity v=i.contact().target();
                                if(v!=null)SaintTargets.hit(i.owner(),v,i.from(),damage);
                            });
                    continue;
                }
            }
            if(e.hurt(mob.damageSources().indirectMagic(mob,mob),damage)) {
                Vec3 away=e.position().subtract(at).normalize();
                e.push(away.x*.55,.25,away.z*.55);
            }
        }
        ExplosionPresentation.validate(at,radius,0,384);
        lightningBlast.set(true);
        try {
            ArcanaExplosions.explode(mob,mob,at,radius,0);
        } finally {
            lightningBlast.remove();
        }
        CosmicVisuals.sound(level,at,"black_lightning_strike",3F,.8F);
    }

    /**
     * Shows a mob's storm cloud using the tier 0 storm duration.
     */
    public static void cloudMob(Mob mob,UUID id,Vec3 at,int age) {
        CosmicVisuals.send((ServerLevel)mob.level(),id,mob.getUUID(),at,mob.getLookAngle(),
                kind("arcana:black_lightning"),0,0,age,CosmicBalance.stormDuration(0),1);
    }

    private static void cow(ServerPlayer p,Field f) {
        // Two rising cues, at ticks 24 and 48, before the reveal.
        if(f.age==24||f.age==48)
            CosmicVisuals.sound(f.level,f.at,"holy_cow_rise",1.8F,
                    f.age==24?.8F:1.05F);
        if(f.age>=84&&!f.revealed) {
            // Set before the search so a blocked reveal is not tried again on later ticks.
            f.revealed=true;
            Vec3 at;
            try {
                // The spot is searched once more because the ground may have changed since
                // release. If no spot is found, the cast is refunded as at release and the field
                // ends.
                at=cowSpace(p,f.at);
            } catch(IllegalStateException blocked) {
                ManaPool.restore(p,f.plan.paid);
                ManaPool.clearCooldown(p,f.plan.spell);
                MagicServer.INSTANCE.sync(p,false);
                p.displayClientMessage(ArcanaText.of(blocked),true);
                finish(f,"blocked reveal");
                return;
            }
            Cow cow=EntityType.COW.create(f.level);
            if(cow==null)throw new IllegalStateException("Cow could not be created");
            // The cow is 1.18 times normal size, faces away from the caster's yaw, is kept from
            // despawning, and is tagged so other code can recognize it.
            cow.getAttribute(Attributes.SCALE).setBaseValue(1.18);
            cow.moveTo(at.x,at.y,at.z,p.getYRot()+180F,0F);
            cow.setPersistenceRequired();
            cow.addTag("arcana_holy_cow");
            if(!f.level.addFreshEntity(cow))
                throw new IllegalStateException("Cow could not enter the world");
            f.cow=cow.getUUID();
            // Moving at to the spawn point makes later publishes and the snapshot use the cow's
            // true position.
            f.at=at;
            publish(f);
            CosmicVisuals.sound(f.level,at,"holy_cow_reveal",3F,.8F);
            cow.playAmbientSound();
            last.put(p.getUUID(),snapshot(f));
        }
    }

    private static void hole(ServerPlayer p,Field f,int[] terrainBudget) {
        // The path is a function of origin, direction, tier and age, kept two blocks below the
        // build limit.
        Vec3 next=CosmicBalance.holePosition(f.origin,f.direction,f.plan.tier,f.age);
        next=new Vec3(next.x,Math.min(f.level.getMaxBuildHeight()-2,next.y),next.z);
        if(!FireWorld.loaded(f.level,next)) {
            finish(f,"unloaded boundary");
            return;
        }
        f.at=next;
        // The core is the damage radius, and pull radius is derived from it.
        double core=CosmicBalance.holeRadius(f.plan.mastery,f.plan.tier,f.age)*
                SpellOutput.factor(p,f.plan.spell);
        double radius=CosmicBalance.pullRadius(core,f.plan.tier);
        f.immune=0;f.pulled=0;
        List<Entity> entities=f.level.getEntities(p,new AABB(f.at,f.at).inflate(radius),e->e.isAlive()&&
                !e.isSpectator()&&(e instanceof LivingEntity||e instanceof Projectile||
                e instanceof ItemEntity||e instanceof FallingBlockEntity||e instanceof PrimedTnt));
        // Nearest first, so the cap of 384 examined entities drops the farthest ones.
        entities.sort(Comparator.comparingDouble(e->e.distanceToSqr(f.at)));
        int checked=0;
        for(Entity e:entities) {
            if(++checked>384)break;
            Vec3 center=e.getBoundingBox().getCenter();
            double distance=center.distanceTo(f.at);
            if(distance>radius)continue;
            // Allies, and players who are not enemies, are never pulled.
            if(e instanceof LivingEntity living&&
                    (SaintTargets.ally(p,living)||living instanceof Player&&
                    !SaintTargets.enemy(p,living)))continue;
            // Players with an absorbing aura are immune to the pull. If one is inside core+0.6 and
            // the aura absorbs a field worth four times the hole damage, the whole hole ends.
            if(e instanceof ServerPlayer target&&AbsorbingAura.active(target)) {
                f.immune++;
                if(distance<=core+.6&&AbsorbingAura.absorbField(target,f.at,f.direction,
                        CosmicBalance.holeDamage(f.plan.mastery,f.plan.tier)*4F,
                        AuraAttack.field(f.plan.spell))) {
                    finish(f,"absorbed");
                    return;
                }
                continue;
            }
            if(e instanceof ServerPlayer target&&(target.isCreative()||target.isSpectator()))
                continue;
            if(ProtectionShields.shelters(e,f.at,p))continue;
            Vec3 inward=f.at.subtract(center).normalize();
            // Keep part of the old velocity and add the inward pull, capped in speed.
            Vec3 velocity=e.getDeltaMovement().scale(.72).add(inward.scale(
                    CosmicBalance.pull(distance,radius,f.plan.tier)));
            // Caps speed at 3.5 blocks per tick; a combined velocity of length 5 is scaled back to
            // 3.5.
            if(velocity.lengthSqr()>3.5*3.5)velocity=velocity.normalize().scale(3.5);
            e.setDeltaMovement(velocity);
            // Resetting fall distance keeps the pull from building up fall damage.
            e.fallDistance=0;
            e.hasImpulse=true;
            e.hurtMarked=true;
            f.pulled++;
            f.farthestPull=Math.max(f.farthestPull,distance);
            // On even ticks the motion packet is sent straight away, and hurtMarked is cleared so
            // the same motion is not queued again.
            if(e instanceof ServerPlayer target&&f.age%2==0) {
                // Players get their motion sent directly every other tick.
                target.connection.send(new ClientboundSetEntityMotionPacket(target));
                target.hurtMarked=false;
            }
            // Living entities near the core take damage; anything else is swallowed.
            if(distance<=core*1.4+.75) {
                if(e instanceof LivingEntity living) {
                    if(f.age%10==0&&living.hurt(p.damageSources().indirectMagic(p,p),
                            CosmicBalance.holeDamage(f.plan.mastery,f.plan.tier))) {
                        f.hits++;
                        if(f.age%40==0)SpellMastery.combat(p,"arcana:black_hole");
                    }
                } else {
                    e.discard();
                    f.swallowed++;
                }
            }
        }
        // Terrain is eaten and clients refreshed every other tick; snapshots are taken every 10
        // ticks.
        if(f.age%2==0) {
            consume(p,f,core,terrainBudget);
            publish(f);
        }
        if(f.age%40==0)CosmicVisuals.sound(f.level,f.at,"black_hole_loop",1.9F,
                f.plan.tier==2?.6F:.8F);
        if(f.age%10==0)last.put(p.getUUID(),snapshot(f));
    }

    /**
     * The radius passed in is the core radius, from which reach is derived. The loop ends at the
     * tier's block budget, after 512 attempts, or when either shared tick budget runs out. The
     * shared attempt counter only decreases while blocks remain in the shared budget.
     */
    private static void consume(ServerPlayer p,Field f,double radius,int[] budget) {
        int removed=0,attempts=0,visual=0;
        double reach=CosmicBalance.terrainRadius(radius,f.plan.tier);
        while(removed<CosmicBalance.blockBudget(f.plan.tier)&&attempts++<512&&
                budget[0]>0&&budget[1]-->0) {
            // Three in four candidates follow the heightmap; every fourth picks
            // a random height within reach.
            double angle=f.level.random.nextDouble()*Math.PI*2,range=Math.sqrt(f.level.random.nextDouble())*reach;
            int x=(int)Math.floor(f.at.x+Math.cos(angle)*range),z=(int)Math.floor(f.at.z+Math.sin(angle)*range),y;
            LevelChunk chunk=f.level.getChunkSource().getChunkNow(x>>4,z>>4);
            // Only chunks already loaded are used; none are loaded just to eat terrain.
            if(chunk==null)continue;
            if(attempts%4==0)y=(int)Math.floor(f.at.y+(f.level.random.nextDouble()*2-1)*reach);
            else y=chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x&15,z&15)-
                    f.level.random.nextInt(3);
            BlockPos pos=new BlockPos(x,y,z);
            // Candidates must also lie inside the reach sphere.
            if(!FireWorld.loaded(f.level,pos)||Vec3.atCenterOf(pos).distanceToSqr(f.at)>reach*reach)continue;
            BlockState state=f.level.getBlockState(pos);
            float hardness=state.getDestroySpeed(f.level,pos);
            if(state.isAir()||!state.getFluidState().isEmpty())continue;
            // Skips block entities, game-master blocks, unbreakable blocks, ancient debris, and
            // blocks harder than 12, or harder than 50 from tier 2 up.
            if(state.hasBlockEntity()||state.getBlock() instanceof GameMasterBlock||
                    hardness<0||hardness>(f.plan.tier>=2?50:12)||
                    state.is(Blocks.ANCIENT_DEBRIS))continue;
            if(!EarthPrisonBlock.allowsSpellBlast(state,f.plan.tier))continue;
            // The caster must be able to build and interact there, and no shield may protect the
            // position.
            if(!p.getAbilities().mayBuild||!f.level.mayInteract(p,pos)||!p.mayInteract(f.level,pos)||
                    ProtectionShields.protects(f.level,pos))continue;
            // Every tile is authorized immediately before mutation.
            if(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(f.level,pos,state,p)).isCanceled())
                continue;
            // A break handler may have changed the block, so it must still be the state that was
            // checked.
            if(f.level.getBlockState(pos)!=state)continue;
            // Flag 3 updates neighbours and sends the change to clients. Only the first six
            // removals per call spawn debris visuals.
            if(f.level.setBlock(pos,Blocks.AIR.defaultBlockState(),3)) {
                f.blocks++;
                removed++;
                budget[0]--;
                f.farthestBlock=Math.max(f.farthestBlock,Vec3.atCenterOf(pos).distanceTo(f.at));
                if(visual++<6)CosmicVisuals.debris(f.level,f.id,Vec3.atCenterOf(pos),
                        Block.getId(state),f.level.random.nextLong());
            }
        }
    }

    private static List<Double> point(Vec3 v) {return List.of(v.x,v.y,v.z);}
    /**
     * Builds an ordered map of the field's state. The hole radius here is recomputed without the
     * output factor, and the other spells report their blast radius by mastery. The cow entry is
     * an empty string until the cow is spawned.
     */
    private static Map<String,Object> snapshot(Field f) {
        LinkedHashMap<String,Object> m=new LinkedHashMap<>();
        double core=CosmicBalance.holeRadius(f.plan.mastery,f.plan.tier,f.age);
        m.put("id",f.id.toString());
        m.put("spell",f.plan.spell);
        m.put("age",f.age);
        m.put("position",point(f.at));
        m.put("origin",point(f.origin));
        m.put("tier",f.plan.tier);
        m.put("mastery",f.plan.mastery);
        m.put("radius",f.plan.spell.equals("arcana:black_hole")?core:CosmicBalance.blastRadius(f.plan.mastery));
        m.put("pullRadius",CosmicBalance.pullRadius(core,f.plan.tier));
        m.put("farthestPull",f.farthestPull);
        m.put("farthestBlock",f.farthestBlock);
        m.put("blocks",f.blocks);
        m.put("strikes",f.strikes);
        m.put("swallowed",f.swallowed);
        m.put("hits",f.hits);
        m.put("pulled",f.pulled);
        m.put("immune",f.immune);
        m.put("revealed",f.revealed);
        m.put("cow",f.cow==null?"":f.cow.toString());
        m.put("done",f.done);
        m.put("reason",f.reason);
        return m;
    }
    /**
     * The only exit path for a field. It marks the field done, removes it, stores the final
     * snapshot, stops its visual, and plays a collapse sound for holes.
     */
    private static void finish(Field f,String reason) {
        f.done=true;f.reason=reason;fields.remove(f.id);last.put(f.owner,snapshot(f));CosmicVisuals.stop(f.level,f.id);
        if(f.plan.spell.equals("arcana:black_hole"))
            CosmicVisuals.sound(f.level,f.at,"black_hole_collapse",1.8F,.8F);
    }
    /**
     * Drops a pending plan and any charge visual; live fields are left running.
     */
    public static void cancel(ServerPlayer p){plans.remove(p.getUUID());AbilityInstance c=casts.remove(p.getUUID());if(c!=null)CosmicVisuals.stop(p.serverLevel(),c.id);}
    /**
     * Clears charge state when any cosmic ability ends.
     */
    public static void ended(AbilityInstance c,AbilityState s){if(CosmicBalance.SPELLS.contains(c.ability.definition().id()))cancel(c.caster);}
    /**
     * Ends every field with a reload reason, then wipes all per-player state and visuals.
     */
    public static void clear(){for(Field f:new ArrayList<>(fields.values()))finish(f,"resources reloaded");plans.clear();casts.clear();last.clear();CosmicVisuals.clear();}
    /**
     * Reports whether the player is charging, snapshots of their live fields, and their last
     * snapshot, or an empty map if none exists.
     */
    public static Map<String,Object> debug(ServerPlayer p){return Map.of("charging",casts.containsKey(p.getUUID()),"active",fields.values().stream().filter(f->f.owner.equals(p.getUUID())).map(CosmicSpells::snapshot).toList(),"last",last.getOrDefault(p.getUUID(),Map.of()));}
}
