package dev.arcana.magic.rebirth.genesis;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.magic.rebirth.RebirthState;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Genesis: a chanted spell that lifts hostile targets, strikes them, then blooms to harm foes and mend allies. */
@EventBusSubscriber(modid = "arcana")
public final class Genesis {
    public static final String FEATURE = "Genesis";
    public static final String SAFETY = "Genesis (safety)";
    public static final String SPELL = "arcana:genesis";
    /**
     * Holds at most one chant per caster, keyed by UUID, because begin refuses a caster already
     * present in either map. A successful release moves the caster from this map into WORKING.
     * Insertion order makes the tick loop visit chants in the order they began.
     */
    private static final Map<UUID, Chant> CHANTING = new LinkedHashMap<>();
    /**
     * Holds the released working of each caster. Entries leave only through stop, which removes an
     * entry only if it is still the one mapped to that UUID.
     */
    private static final Map<UUID, Working> WORKING = new LinkedHashMap<>();

    private Genesis() {}

    public static boolean isSpell(String id) {
        return SPELL.equals(id);
    }

    /**
     * Ninety percent of the caster's maximum mana; a maximum of 200 gives a price of 180. begin
     * checks current mana against this price, and a broken chant burns half of it.
     */
    public static double price(ServerPlayer player) {
        return ManaPool.maximum(player) * 0.9;
    }

    /**
     * A null player answers false. Otherwise the answer is true while the player is chanting or
     * has a working still running.
     */
    public static boolean active(ServerPlayer player) {
        return player != null
                && (CHANTING.containsKey(player.getUUID()) || WORKING.containsKey(player.getUUID()));
    }

    public static void begin(AbilityInstance cast) {
        // Casts of any other spell return here with no effect. The checks below run in order:
        // busy, then spell not owned, then too little mana.
        if (!isSpell(cast.ability.definition().id())) return;
        var caster = cast.caster;
        if (CHANTING.containsKey(caster.getUUID()) || WORKING.containsKey(caster.getUUID())) {
            throw Refusal.of("arcana.genesis.refusal.speaking");
        }
        if (!RebirthState.of(caster).uniqueSpells.contains(SPELL)) {
            throw Refusal.of("arcana.genesis.refusal.not_transcended");
        }
        // The tiny tolerance lets floating-point drift pass, so mana of 179.99995 against a price
        // of 180 is accepted. A prepaid combo skips the mana check entirely. No mana is taken
        // here; it is spent at release.
        if (!ComboContext.prepaid(caster, SPELL) && ManaPool.refresh(caster) + 0.0001 < price(caster)) {
            throw Refusal.of("arcana.genesis.refusal.price", (int) Math.ceil(price(caster)));
        }
        // The Chant constructor fixes the anchor 3 blocks above the caster and snapshots the
        // charge length, aeon, practice and radius.
        var chant = new Chant(cast);
        CHANTING.put(caster.getUUID(), chant);
        // Root the caster at the anchor for the length of the chant.
        RebirthHold.hold(caster, chant.anchor, chant.chargeTicks, false);
        // The chant is keyed by the cast's id in GenesisWord and GenesisVisuals, while the later
        // working uses a fresh random UUID.
        GenesisWord.speak(chant.cast.id, caster, chant.anchor, chant.aeon, chant.practice);
        publish(chant);
        sound(chant.level, chant.anchor, "genesis_chant", 1.4f, 0.7f);
        // chantTicks is recorded as the base 160. The real charge length, chant.chargeTicks, can
        // differ through ComboContext.castTicks.
        trace(chant.caster, chant.cast.id, "genesis_chant", chant.anchor, chant.radius, chant.aeon, chant.practice,
                Map.of("chantTicks", 160,
                        "price", price(caster)));
    }

    public static void release(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        var caster = cast.caster;
        var chant = CHANTING.get(caster.getUUID());
        // Cast instances are compared by identity, so a stale or different cast cannot release a
        // chant begun by another.
        if (chant == null || chant.cast != cast) {
            throw Refusal.of("arcana.genesis.refusal.interrupted");
        }
        // Allows one tick of slack: with chargeTicks 160, release is accepted from age 159 onward.
        // The tick loop breaks any chant whose age passes 200.
        if (chant.level.getGameTime() - chant.born < chant.chargeTicks - 1) {
            throw Refusal.of("arcana.genesis.refusal.unfinished");
        }
        // The chant is removed before the hold is released so that the tick loop stops re-rooting
        // the caster.
        CHANTING.remove(caster.getUUID());
        RebirthHold.release(caster);
        land(caster);
        // All mana is spent unless the cast was prepaid by a combo. bloom refills it later.
        if (!ComboContext.prepaid(caster, SPELL)) ManaPool.set(caster, 0.0);
        ManaPool.clearCooldown(caster, SPELL);
        // The cooldown is cleared first and then set from the aeon, so whatever cooldown was
        // pending before is discarded.
        ManaPool.cooldown(caster, SPELL, GenesisBalance.cooldown(chant.aeon));
        // The working is centred 3 blocks below the anchor, which is the caster's position when
        // the chant began.
        var working = new Working(caster, chant.anchor.add(0.0, -3.0, 0.0), chant.aeon, chant.practice);
        WORKING.put(caster.getUUID(), working);
        publish(working);
        sound(working.level, working.sun, "genesis_unmaking", 2.0f, 0.8f);
        trace(caster, working.instance, "genesis_release", working.ground, working.radius, working.aeon, working.practice,
                Map.of("radius", working.radius,
                        "total", working.total));
    }

    /**
     * Only a chant is broken here. A working already released keeps running.
     */
    public static void cancel(ServerPlayer player) {
        var chant = CHANTING.remove(player.getUUID());
        if (chant == null) return;
        stopChant(chant, "cancelled");
    }

    public static void ended(AbilityInstance cast, AbilityState state) {
        var chant = CHANTING.get(cast.caster.getUUID());
        // Ignores an ended cast that does not own the current chant, so a newer chant is not
        // broken by an older cast finishing.
        if (chant == null || chant.cast != cast) return;
        CHANTING.remove(cast.caster.getUUID());
        stopChant(chant, "cancelled");
    }

    /**
     * Callers must already have removed the chant from CHANTING. Half the price is burnt, floored
     * at zero: a price of 180 burns 90, so 100 mana becomes 10. The cooldown is half the full one,
     * rounded, so 1201 becomes 601.
     */
    private static void stopChant(Chant chant, String reason) {
        RebirthHold.release(chant.caster);
        land(chant.caster);
        double burnt = ComboContext.prepaid(chant.caster, SPELL) ? 0.0 : price(chant.caster) * 0.5;
        ManaPool.set(chant.caster, Math.max(0.0, ManaPool.refresh(chant.caster) - burnt));
        ManaPool.clearCooldown(chant.caster, SPELL);
        ManaPool.cooldown(chant.caster, SPELL,
                (int) Math.round(GenesisBalance.cooldown(chant.aeon) * 0.5));
        MagicServer.notice(chant.caster, "ERROR", ArcanaText.tr("arcana.genesis.broken"));
        GenesisVisuals.stop(chant.level, chant.cast.id, chant.anchor, chant.radius);
        GenesisWord.close(chant.cast.id, chant.level);
        trace(chant.caster, chant.cast.id, "genesis_broken", chant.anchor, chant.radius, chant.aeon, chant.practice,
                Map.of("reason", reason));
    }

    /** Clears fall distance and gives a brief slow fall so the player lands safely. */
    private static void land(ServerPlayer player) {
        player.fallDistance = 0.0f;
        // Slow falling for 60 ticks at amplifier 0, marked ambient, with particles and icon
        // hidden.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, true, false, false));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Returns early when nothing is active. Both loops iterate over copies, so removing
        // entries inside them is allowed.
        if (CHANTING.isEmpty() && WORKING.isEmpty()) return;
        for (var chant : List.copyOf(CHANTING.values())) {
            try {
                // A chant breaks when Guard.enter refuses the feature or the caster fails valid,
                // for example by dying or leaving the level.
                if (!Guard.enter(FEATURE) || !valid(chant.caster, chant.level)) {
                    CHANTING.remove(chant.caster.getUUID());
                    stopChant(chant, "interrupted");
                    continue;
                }
                long age = chant.level.getGameTime() - chant.born;
                // Gives 40 ticks of grace after the charge; with chargeTicks 160 the chant expires
                // at age 201.
                if (age > chant.chargeTicks + 40) {
                    // Release was missed; the chant breaks.
                    CHANTING.remove(chant.caster.getUUID());
                    stopChant(chant, "expired");
                    continue;
                }
                // Keep the caster rooted at the anchor.
                RebirthHold.move(chant.caster, chant.anchor);
                RebirthHold.constrain(chant.caster);
                // The visuals are republished every 20 ticks. A chant sound plays at ages 20, 60,
                // 100 and so on, its pitch rising with progress: age 20 of 160 gives 0.7375, age
                // 140 gives 0.9625.
                if (age % 20 == 0) publish(chant);
                if (age % 40 == 20) {
                    sound(chant.level, chant.anchor, "genesis_chant", 0.8f,
                            (float) (0.7 + 0.3 * age / chant.chargeTicks));
                }
            } catch (Throwable failure) {
                // Any failure is reported, the chant is dropped, and cleanup is attempted. A
                // failing cleanup is caught separately so the remaining chants still tick.
                Guard.caught(FEATURE, failure, chant.caster);
                CHANTING.remove(chant.caster.getUUID());
                try {
                    stopChant(chant, "error");
                } catch (Throwable cleanup) {
                    Guard.recovered(FEATURE + " (cleanup)", cleanup, chant.caster);
                }
            }
        }
        for (var working : List.copyOf(WORKING.values())) {
            try {
                if (!Guard.enter(FEATURE) || !valid(working.caster, working.level)) {
                    // stop removes the working from WORKING itself, so this loop does not remove
                    // it.
                    stop(working, "interrupted");
                    continue;
                }
                long now = working.level.getGameTime();
                // Ensures the phase logic runs at most once for each game time of the working's
                // level.
                if (working.lastTick == now) continue;
                working.lastTick = now;
                int age = working.elapsed();
                // Phases by age: 0 to 79 lift, 80 to 159 hold and judge, 160 onward bloom once,
                // then idle until total. If total is 160 or less, the working stops before it ever
                // blooms.
                if (age >= working.total) {
                    stop(working, "completed");
                    continue;
                }
                if (age % 20 == 0) publish(working);
                if (age < 80) {
                    unmake(working, age);
                } else if (age < 160) {
                    hold(working);
                    judge(working, age);
                } else if (!working.bloomed) {
                    bloom(working);
                }
            } catch (Throwable failure) {
                Guard.caught(FEATURE, failure, working.caster);
                try {
                    stop(working, "error");
                } catch (Throwable cleanup) {
                    Guard.recovered(FEATURE + " (cleanup)", cleanup, working.caster);
                }
            }
        }
    }

    private static boolean valid(ServerPlayer caster, ServerLevel level) {
        // The caster must be alive, in the same level, and still the server's current player object for its UUID.
        return caster.isAlive()
                && !caster.isRemoved()
                && !caster.hasDisconnected()
                && !caster.isSpectator()
                && caster.serverLevel() == level
                && caster.server.getPlayerList().getPlayer(caster.getUUID()) == caster;
    }

    /** Every four ticks lifts new targets and clears hostile projectiles; then holds the lifted. */
    private static void unmake(Working working, int age) {
        // Scans at ages 0, 4, … 76, which is twenty scans. Targets already lifted are skipped, and
        // lifting stops once 128 are held.
        if (age % 4 == 0) {
            for (var target : targets(working)) {
                if (working.lifted.containsKey(target)) continue;
                if (working.lifted.size() >= 128) break;
                // Lift each target two to four blocks.
                double showcase = 2.0 + working.level.random.nextDouble() * 2.0;
                // The mark is the target's height when first caught plus the random rise. It stays
                // fixed while the target is held.
                working.lifted.put(target, target.getY() + showcase);
                working.unmade++;
            }
            clearProjectiles(working);
        }
        // Runs every tick of this phase, not only on scan ticks, so lifted targets are held
        // smoothly.
        hold(working);
    }

    /** Keeps lifted targets at their marks, releasing those that died, left or strayed too far. */
    private static void hold(Working working) {
        working.lifted.entrySet().removeIf(entry -> {
            var target = entry.getKey();
            // The squared factor 1.44 is 1.2 squared, so a target stays held until it is 20%
            // beyond the radius; a radius of 10 releases it past 12 blocks. Ceremonial players are
            // released to Rebirth.
            if (!target.isAlive()
                    || target.isRemoved()
                    || target.level() != working.level
                    || target.distanceToSqr(working.ground)
                            > working.radius * working.radius * 1.44
                    || target instanceof ServerPlayer celebrant && Rebirth.ceremonial(celebrant)) {
                let(target);
                return true;
            }
            // Positive while the target is below its mark.
            double gap = entry.getValue() - target.getY();
            if (target instanceof ServerPlayer player) {
                // The 40-tick hold is renewed every tick at the player's current x and z and the
                // mark height, so it lapses shortly after holding stops.
                RebirthHold.hold(player, new Vec3(target.getX(), entry.getValue(),
                        target.getZ()), 40, false);
                RebirthHold.constrain(player);
            } else {
                // Spring toward the mark: a gap of 1 gives 0.38, a gap of 2 is capped at 0.43, and
                // a gap of 0 still drifts up at 0.08. A gap of -1 gives -0.22, which is floored to
                // -0.20. Setting hurtMarked has the server send this velocity to clients.
                double vy = Math.clamp(gap * 0.3 + 0.08, -0.20, 0.43);
                target.setDeltaMovement(0.0, vy, 0.0);
                target.hurtMarked = true;
                target.fallDistance = 0.0f;
                // Clearing the target every tick keeps a held mob from attacking.
                if (target instanceof Mob mob) mob.setTarget(null);
            }
            return false;
        });
    }

    /** Up to five volleys, one every 16 ticks, strike every harmable lifted target. */
    private static void judge(Working working, int age) {
        // Volleys fall at ages 80, 96, 112, 128 and 144; the volley count also caps them at five.
        int since = age - 80;
        if (since % 16 != 0
                || working.volleys >= 5) {
            return;
        }
        working.volleys++;
        float power = GenesisBalance.judgement(
                SpellMastery.power(working.caster, SPELL));
        // Damage is the mastery-scaled judgement multiplied by the caster's arcane damage factor.
        float damage = power * WizardArmor.arcaneDamage(working.caster, SPELL);
        var source = magic(working);
        for (var target : List.copyOf(working.lifted.keySet())) {
            // Harmability is checked again each volley, because a lifted target can become
            // protected, owned or a player in creative while held.
            if (!mayHarm(working, target)) continue;
            var at = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // The lance drops from the sun's height straight above the target down to the middle
            // of its body.
            GenesisVisuals.lance(working.level, working.instance, working.ground, working.radius,
                    new Vec3(at.x, working.sun.y, at.z), at,
                    working.level.random.nextLong());
            // Only hits the game accepts count toward judged, mastery and owner-hit handling.
            if (target.hurt(source, damage)) {
                working.judged++;
                SpellMastery.combat(working.caster, SPELL);
                SummonAction.ownerHit(working.caster, target);
            }
        }
        // Pitch rises with each volley, from 0.95 on the first to 1.15 on the fifth.
        sound(working.level, working.sun, "genesis_judgement", 1.6f,
                0.9f + working.volleys * 0.05f);
    }

    /** Releases the lifted, harms and pushes foes in the radius, mends allies and the caster, and founds the dawn. */
    private static void bloom(Working working) {
        // The flag is set first so the bloom is attempted at most once. If the bloom throws, the
        // tick loop stops the working.
        working.bloomed = true;
        for (var target : List.copyOf(working.lifted.keySet())) let(target);
        working.lifted.clear();
        var source = magic(working);
        // A cube query followed by the exact sphere check below.
        var box = new AABB(working.ground.x - working.radius, working.ground.y - working.radius,
                working.ground.z - working.radius, working.ground.x + working.radius,
                working.ground.y + working.radius, working.ground.z + working.radius);
        for (var entity : working.level.getEntitiesOfClass(LivingEntity.class, box,
                LivingEntity::isAlive)) {
            double distance = Math.sqrt(entity.distanceToSqr(working.ground));
            if (distance > working.radius) continue;
            if (mayHarm(working, entity)) {
                // Damage falls off with distance through bloomAt. A hit that the game refuses gets
                // no push and no count.
                if (!entity.hurt(source, GenesisBalance.bloomAt(working.practice,
                        working.aeon, distance, working.radius)
                        * WizardArmor.arcaneDamage(working.caster, SPELL))) continue;
                working.judged++;
                var push = entity.position().subtract(working.ground);
                // An entity standing exactly at the centre is pushed straight up, which avoids
                // normalising a zero vector.
                if (push.lengthSqr() < 1.0E-4) push = new Vec3(0, 1, 0);
                push = push.normalize()
                        .scale(GenesisBalance.push(distance, working.radius));
                // The upward push is at least 0.2, so every hit foe is lifted a little.
                entity.push(push.x, Math.max(0.2, push.y), push.z);
                SpellMastery.combat(working.caster, SPELL);
                SummonAction.ownerHit(working.caster, entity);
            } else if (beloved(working, entity)) {
                mend(working, entity);
            }
        }
        // Refill the caster's mana.
        ManaPool.set(working.caster, ManaPool.maximum(working.caster));
        // The caster is mended directly, since beloved excludes the caster.
        mend(working, working.caster);
        // Sent after the mana refill so the client sees the full pool.
        MagicServer.INSTANCE.sync(working.caster, false);
        sound(working.level, working.ground, "genesis_bloom", 2.0f, 1.0f);
        // 220 END_ROD particles rise one block above the centre, spread 3, 2 and 3 blocks on the
        // three axes.
        working.level.sendParticles(ParticleTypes.END_ROD, working.ground.x,
                working.ground.y + 1.0, working.ground.z, 220, 3.0, 2.0, 3.0, 0.35);
        // Founding the dawn is isolated; if it fails, the bloom and its heals still stand.
        Guard.always("Genesis (dawn)", working.caster,
                () -> GenesisDawns.found(working.caster, working.level, working.ground,
                        working.aeon, working.practice));
        GenesisWord.bloomed(working.instance, working.level, working.ground,
                GenesisBalance.dawnTicks(working.practice, working.aeon));
        trace(working.caster, working.instance, "genesis_bloom", working.ground,
                working.radius, working.aeon, working.practice, Map.of("unmade",
                working.unmade,
                "judged", working.judged,
                "mended", working.mended));
    }

    /** Heals fully, tops absorption up, cures harmful effects and fire, and grants regeneration and resistance. */
    private static void mend(Working working, LivingEntity entity) {
        // Heals by the full maximum health, so any living target ends at full health.
        entity.heal(entity.getMaxHealth());
        // Tops absorption up to 16 rather than adding on top of it.
        ArtsStatus.shield(entity, 16.0f - entity.getAbsorptionAmount(), 16.0f);
        // Remove harmful effects.
        for (var instance : List.copyOf(entity.getActiveEffects())) {
            if (!instance.getEffect().value().isBeneficial()) {
                entity.removeEffect(instance.getEffect());
            }
        }
        entity.clearFire();
        // Regeneration II (amplifier 1) and Resistance I, each lasting 400 ticks.
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1, true, true, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 0, true, true, true));
        // Counts every mend, the caster included.
        working.mended++;
    }

    private static void let(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            // A ceremonial player's hold belongs to Rebirth and is left in place.
            if (!Rebirth.ceremonial(player)) RebirthHold.release(player);
        } else {
            // Mobs are not moved here; clearing their fall distance keeps the drop after release
            // from harming them.
            target.fallDistance = 0.0f;
        }
    }

    /** Harmable living entities within the radius, at most 128. */
    private static List<LivingEntity> targets(Working working) {
        // A cube query narrowed to the sphere below. The list stops at 128 entities, and unmake
        // applies the same cap to everything held.
        var box = new AABB(working.ground.x - working.radius, working.ground.y - working.radius,
                working.ground.z - working.radius, working.ground.x + working.radius,
                working.ground.y + working.radius, working.ground.z + working.radius);
        var result = new ArrayList<LivingEntity>();
        for (var entity : working.level.getEntitiesOfClass(LivingEntity.class, box,
                LivingEntity::isAlive)) {
            if (entity.distanceToSqr(working.ground) > working.radius * working.radius) continue;
            if (mayHarm(working, entity)) result.add(entity);
            if (result.size() >= 128) break;
        }
        return result;
    }

    private static void clearProjectiles(Working working) {
        var box = new AABB(working.ground.x - working.radius, working.ground.y - working.radius,
                working.ground.z - working.radius, working.ground.x + working.radius,
                working.ground.y + working.radius, working.ground.z + working.radius);
        for (var shot : working.level.getEntitiesOfClass(Projectile.class, box,
                value -> !value.isRemoved())) {
            // The caster's own shots and shots whose living owner is not harmable are kept.
            // Ownerless shots are kept too. Any other owned shot in the cube is discarded.
            var owner = shot.getOwner();
            if (owner == working.caster
                    || owner instanceof LivingEntity living && !mayHarm(working, living)) {
                continue;
            }
            if (owner != null) shot.discard();
        }
    }

    /** Whether the spell may harm the entity; a rule that cannot evaluate answers no. */
    static boolean mayHarm(ServerPlayer caster, ServerLevel level, Vec3 origin, int aeon,
            LivingEntity entity) {
        // The one-element array lets the lambdas write the answer. The fallback sets it to false.
        boolean[] fixed = new boolean[1];
        Guard.rule(SAFETY, () -> fixed[0] = hostile(caster, level, origin, aeon, entity),
                () -> fixed[0] = false);
        return fixed[0];
    }

    private static boolean hostile(ServerPlayer caster, ServerLevel level, Vec3 origin, int aeon,
            LivingEntity entity) {
        // Checks run from cheapest to most specific. Each exclusion ends the check with no, so
        // only what passes them all reaches the player and mob rules.
        if (entity == caster || !entity.isAlive() || entity.isRemoved() || entity.isSpectator()
                || entity.isInvulnerable()) return false;
        if (entity.level() != level) return false;
        if (SummonAction.friendly(caster, entity) || SummonAction.owned(entity)) return false;
        // Any owned pet is spared, whoever owns it.
        if (entity instanceof OwnableEntity pet && pet.getOwnerUUID() != null) return false;
        if (entity instanceof AbstractVillager) return false;
        if (ProtectionShields.shelters(entity, origin, caster)) return false;
        if (!ProtectionShields.permits(level,
                BlockPos.containing(entity.position()), caster)) return false;
        if (entity instanceof ServerPlayer player) {
            // Players only at aeons that hold them, never ceremonial or creative ones, and only where PvP is allowed.
            if (!GenesisBalance.holdsPlayers(aeon) || Rebirth.ceremonial(player)) return false;
            if (player.isCreative()) return false;
            return caster.canHarmPlayer(player) && caster.server.isPvpAllowed();
        }
        // Any player that is not a ServerPlayer is never harmed.
        if (entity instanceof Player) return false;
        // Monsters are always harmable. Other mobs are harmable only while they target the caster
        // or something friendly to the caster.
        return entity instanceof Enemy
                || entity instanceof Mob mob
                && (mob.getTarget() != null
                && (mob.getTarget() == caster || SummonAction.friendly(caster, mob.getTarget())));
    }

    /** Whether the entity is a live party ally of the caster; a rule that cannot evaluate answers no. */
    static boolean beloved(ServerPlayer caster, LivingEntity entity) {
        boolean[] fixed = new boolean[1];
        Guard.rule(SAFETY,
                () -> fixed[0] = entity != caster && entity.isAlive()
                        && PartyService.isAlly(caster, entity), () -> fixed[0] = false);
        return fixed[0];
    }

    /**
     * Variant for callers holding only the caster's UUID. It compares against the party owner of
     * the entity rather than the entity itself.
     */
    static boolean beloved(MinecraftServer server, UUID caster, LivingEntity entity) {
        boolean[] fixed = new boolean[1];
        Guard.rule(SAFETY, () -> fixed[0] = server != null && caster != null && entity != null
                        && entity.isAlive() && !caster.equals(entity.getUUID())
                        && PartyService.areAllied(server, caster, PartyService.ownerId(entity)),
                () -> fixed[0] = false);
        return fixed[0];
    }

    private static boolean mayHarm(Working working, LivingEntity entity) {
        // Protection shields are judged from the sun, 40 blocks above the ground, not from the
        // ground itself.
        return mayHarm(working.caster, working.level, working.sun, working.aeon, entity);
    }

    private static boolean beloved(Working working, LivingEntity entity) {
        return beloved(working.caster, entity);
    }

    private static DamageSource magic(Working working) {
        return working.level.damageSources().source(DamageTypes.MAGIC, working.caster,
                working.caster);
    }

    /** A chanting caster takes half again as much incoming damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingIncomingDamageEvent event) {
        // Registered at HIGH priority so the increase applies before normal-priority listeners; 4
        // damage becomes 6. The empty fallback leaves the amount unchanged if the rule fails.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !CHANTING.containsKey(player.getUUID())) return;
        Guard.rule(FEATURE + " (checks)",
                () -> event.setAmount(event.getAmount() * 1.5f), () -> {
                });
    }

    private static void stop(Working working, String reason) {
        // The two-argument remove makes stop idempotent. A working already stopped, or replaced by
        // another, returns here without repeating its cleanup.
        if (!WORKING.remove(working.caster.getUUID(), working)) return;
        for (var target : List.copyOf(working.lifted.keySet())) {
            // Each release is guarded so one failing target cannot block the rest of the shutdown.
            try {
                let(target);
            } catch (Throwable failure) {
                Guard.recovered(FEATURE + " (cleanup)", failure, working.caster);
            }
        }
        working.lifted.clear();
        GenesisVisuals.stop(working.level, working.instance, working.ground, working.radius);
        GenesisWord.close(working.instance, working.level);
        trace(working.caster, working.instance, "genesis_end", working.ground, working.radius, working.aeon,
                working.practice, Map.of("reason", reason,
                        "unmade", working.unmade,
                        "judged", working.judged,
                        "mended", working.mended));
    }

    /** Stops every chant and working. */
    public static void clear() {
        // Each stop is guarded on its own so one failure cannot strand the rest.
        for (var chant : List.copyOf(CHANTING.values())) {
            // Removed before stopChant, which expects the chant to be out of the map already.
            CHANTING.remove(chant.caster.getUUID());
            Guard.always(FEATURE, () -> stopChant(chant, "cleared"));
        }
        for (var working : List.copyOf(WORKING.values())) {
            Guard.always(FEATURE, () -> stop(working, "cleared"));
        }
        GenesisWord.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs the same cleanup as a dimension change, with reason "left".
        leave(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Leaving the level would also fail valid on the next tick; handling it here stops the
        // working at once.
        leave(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Stops everything when the server stops, so no chant or working survives into another
        // server session.
        clear();
    }

    private static void leave(UUID player) {
        var chant = CHANTING.remove(player);
        if (chant != null) Guard.always(FEATURE, () -> stopChant(chant, "left"));
        // The working is only read here, because stop removes it.
        var working = WORKING.get(player);
        if (working != null) Guard.always(FEATURE, () -> stop(working, "left"));
    }

    private static void publish(Chant chant) {
        // Age is clamped to 0 through chargeTicks, so the visuals never show a charge beyond full.
        // Phase 0 marks chanting.
        int age = Math.clamp(chant.level.getGameTime() - chant.born, 0, chant.chargeTicks);
        GenesisVisuals.star(chant.caster, chant.cast.id, chant.anchor, chant.radius, 0, age,
                chant.chargeTicks, chant.aeon, chant.practice);
        GenesisWord.advance(chant.cast.id, chant.caster, chant.anchor, 0, age, chant.chargeTicks,
                chant.aeon, chant.practice);
    }

    private static void publish(Working working) {
        int age = working.elapsed();
        // Visuals get phase 1, 2 or 3 by age. GenesisWord gets 1 until the bloom and 3 after it.
        int phase = age < 80
                ? 1
                : age < 160 ? 2 : 3;
        GenesisVisuals.star(working.caster, working.instance, working.ground, working.radius, phase,
                age, working.total, working.aeon, working.practice);
        GenesisWord.advance(working.instance, working.caster, working.ground,
                working.bloomed ? 3 : 1, age, working.total, working.aeon, working.practice);
    }

    private static void sound(ServerLevel level, Vec3 at, String name, float volume, float pitch) {
        // Unregistered sounds are skipped.
        if (MagicSounds.sound(name) == null) return;
        MagicSounds.at(level, at, name, volume, pitch);
    }

    /** Diagnostic snapshot of the player's Genesis state. */
    public static Map<String, Object> debug(ServerPlayer player) {
        // The aeon is normalised through GenesisBalance.aeon, as in the Chant constructor.
        var record = RebirthState.of(player);
        var result = new LinkedHashMap<String, Object>();
        int aeon = GenesisBalance.aeon(record.aeon);
        int practice = SpellMastery.level(player, SPELL);
        result.put("owned", record.uniqueSpells.contains(SPELL));
        result.put("aeon", aeon);
        result.put("level", practice);
        result.put("price", price(player));
        result.put("magicule", ManaPool.refresh(player));
        // castable uses a plain comparison without begin's tolerance or combo prepay, and it does
        // not look at the cooldown.
        result.put("castable", record.uniqueSpells.contains(SPELL)
                && ManaPool.refresh(player) >= price(player) && !active(player));
        result.put("cooldown", ManaPool.remaining(player, SPELL));
        result.put("radius", GenesisBalance.radius(practice, aeon));
        result.put("bloom", GenesisBalance.bloom(practice, aeon));
        result.put("judgement", GenesisBalance.judgement(SpellMastery.power(player, SPELL)));
        result.put("dawnRadius", GenesisBalance.dawnRadius(practice, aeon));
        result.put("dawnTicks", GenesisBalance.dawnTicks(practice, aeon));
        var chant = CHANTING.get(player.getUUID());
        var working = WORKING.get(player.getUUID());
        result.put("chanting", chant != null);
        if (chant != null) result.put("chantAge", chant.level.getGameTime() - chant.born);
        result.put("working", working != null);
        if (working != null) {
            result.put("elapsed", working.elapsed());
            result.put("total", working.total);
            result.put("held", working.lifted.size());
            result.put("volleys", working.volleys);
            result.put("unmade", working.unmade);
            result.put("judged", working.judged);
            result.put("mended", working.mended);
            result.put("center", List.of(working.ground.x, working.ground.y,
                    working.ground.z));
        }
        result.put("word", GenesisWord.debug(player.serverLevel()));
        result.put("dawns", GenesisDawns.debug(player.serverLevel()));
        return result;
    }

    private static void trace(ServerPlayer caster, UUID instance, String kind, Vec3 at, double radius,
            int aeon, int level, Map<String, Object> detail) {
        // The common keys go in first, so a detail key with the same name overwrites them.
        var values = new LinkedHashMap<String, Object>();
        values.put("kind", kind);
        values.put("caster", caster.getUUID().toString());
        values.put("instance", instance.toString());
        values.put("tick", caster.serverLevel().getGameTime());
        values.put("position", List.of(at.x, at.y, at.z));
        values.put("radius", radius);
        values.put("aeon", aeon);
        values.put("level", level);
        values.putAll(detail);
        CombatTrace.record(values);
    }

    /** A chant in progress. */
    private static final class Chant {
        final AbilityInstance cast;
        final ServerPlayer caster;
        final ServerLevel level;
        final Vec3 anchor;
        final long born;
        final int aeon;
        final int practice;
        final int chargeTicks;
        final double radius;

        /**
         * All values are fixed when the chant begins. Changes to mastery or aeon during the chant
         * do not affect it.
         */
        Chant(AbilityInstance cast) {
            this.cast = cast;
            caster = cast.caster;
            // Base charge of 160 ticks, which ComboContext may adjust.
            chargeTicks = ComboContext.castTicks(caster, 160);
            level = caster.serverLevel();
            anchor = caster.position().add(0.0, 3.0, 0.0);
            born = level.getGameTime();
            aeon = GenesisBalance.aeon(RebirthState.of(caster).aeon);
            practice = SpellMastery.level(caster, SPELL);
            radius = GenesisBalance.radius(practice, aeon);
        }
    }

    /** A released working: lifting, judgement and bloom. */
    private static final class Working {
        final ServerPlayer caster;
        final ServerLevel level;
        final UUID instance;
        final Vec3 ground;
        final Vec3 sun;
        final long born;
        final int aeon;
        final int practice;
        final int total;
        final double radius;
        /**
         * Maps each held entity to its target height. Insertion order makes the volleys strike in
         * the order targets were caught.
         */
        final Map<LivingEntity, Double> lifted = new LinkedHashMap<>();
        /**
         * Starts at the minimum so the first tick always runs.
         */
        long lastTick = Long.MIN_VALUE;
        int volleys;
        int judged;
        int unmade;
        int mended;
        boolean bloomed;

        Working(ServerPlayer caster, Vec3 ground, int aeon, int practice) {
            this.caster = caster;
            level = caster.serverLevel();
            instance = UUID.randomUUID();
            this.ground = ground;
            sun = ground.add(0.0, 40.0, 0.0);
            born = level.getGameTime();
            this.aeon = aeon;
            this.practice = practice;
            radius = GenesisBalance.radius(practice, aeon);
            // The working's length depends only on the aeon.
            total = GenesisBalance.workingTicks(aeon);
        }

        int elapsed() {
            // The clamp keeps the age between 0 and total plus 40; a total of 400 caps it at 440.
            return Math.clamp(level.getGameTime() - born, 0, total + 40);
        }
    }
}
