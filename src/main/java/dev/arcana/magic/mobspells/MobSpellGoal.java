/*
 * Drives one mob's spellcasting as a goal that holds movement and look. canUse picks a spell and
 * its subject against the current target. start pays the cost, fixes the aim and sets cooldowns.
 * tick counts the windup and releases the spell once it is reached, and stop clears the cast
 * marker and rooting and sends a stop update. Witches and evokers choose by chance from a fixed
 * pair of spells, while other mobs make a weighted pick from their caster's school. The fields
 * carry one running cast between these calls, which is also what charging and counter read.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.arts.newspells.CasterMagicule;
import dev.arcana.magic.cosmic.CosmicVisuals;
import dev.arcana.magic.pressure.GravityPressure;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.phys.Vec3;

/**
 * Mob spell AI: choose a spell the mob can afford, charge it, then release it at the end of its windup.
 */
public final class MobSpellGoal extends Goal {
    /**
     * Id of the movement-speed modifier that root adds and removes; a fixed id lets hasModifier
     * spot an existing one so it is not stacked.
     */
    private static final ResourceLocation ROOT =
            ResourceLocation.parse("arcana:mob_cast_root");

    private final Mob mob;
    /**
     * Per spell, the tickCount at which it may be chosen again; a spell with no entry defaults to
     * 0 and is ready at once.
     */
    private final EnumMap<MobSpellcasting.Spell, Integer> cooldowns = new EnumMap<>(MobSpellcasting.Spell.class);

    /**
     * Earliest tickCount at which canUse may pick any spell; this is the shared gap between casts.
     */
    private int nextCast;
    /**
     * Ticks counted since start, compared with the spell's windup.
     */
    private int elapsed;
    /**
     * Consecutive ticks the watched entity was out of sight; at 4 canContinueToUse ends the cast.
     */
    private int lostSight;
    private MobSpellcasting.Spell spell;
    private LivingEntity target;
    private LivingEntity subject;
    private Vec3 aim;
    /**
     * Random id of the current cast, sent to clients and CasterSpells; null after stop.
     */
    private UUID cast;
    private long started;
    /**
     * Health at the last check; dropping below it breaks the cast.
     */
    private float health;
    private boolean finished;
    private boolean released;

    public MobSpellGoal(Mob mob) {
        this.mob = mob;
        // First attempt comes 30 to 59 ticks after construction, since nextInt(30) gives 0 to 29.
        this.nextCast = mob.tickCount + 30 + mob.getRandom().nextInt(30);
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Runs every tick so the windup is counted exactly.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private boolean legacy() {
        return mob instanceof Witch || mob instanceof Evoker;
    }

    @Override
    public boolean canUse() {
        // Gate: the feature is enabled, the mob can act, the gap between casts has passed, and an
        // evoker is not mid vanilla cast.
        if (!Guard.enter(MobSpellcasting.FEATURE) || !available() || mob.tickCount < nextCast
                || mob instanceof Evoker evoker && evoker.isCastingSpell()) {
            return false;
        }
        LivingEntity victim = mob.getTarget();
        // The target must be an enemy, within 24 blocks (compared squared, 576), and in sight.
        if (!MobSpellcasting.enemy(mob, victim) || mob.distanceToSqr(victim) > 24.0 * 24.0
                || !mob.hasLineOfSight(victim)) {
            return false;
        }
        // Clear the previous choice so that a failed pick leaves spell null.
        spell = null;
        subject = null;
        if (legacy()) legacyChoice(victim); else casterChoice(victim);
        if (spell == null) {
            // Classed mobs try again shortly when nothing could be chosen.
            if (!legacy()) nextCast = mob.tickCount + 10;
            return false;
        }
        target = victim;
        // casterChoice may already have set subject; otherwise self spells land on the mob and the
        // rest on the victim.
        if (subject == null) subject = spell.aim == MobSpellcasting.Aim.SELF ? mob : victim;
        return true;
    }

    private void legacyChoice(LivingEntity victim) {
        MobSpellcasting.Spell[] choices = mob instanceof Witch
                ? new MobSpellcasting.Spell[]{MobSpellcasting.Spell.RADIATION_CIRCLE, MobSpellcasting.Spell.WEB_SNARE}
                : new MobSpellcasting.Spell[]{MobSpellcasting.Spell.RADIANT_LANCES, MobSpellcasting.Spell.TORNADO};
        // A witch at or below 55% health heals first if the spell is ready; with 26 max health the
        // threshold is 14.3.
        if (mob instanceof Witch && mob.getHealth() <= mob.getMaxHealth() * 0.55 && ready(MobSpellcasting.Spell.HEALING)) {
            spell = MobSpellcasting.Spell.HEALING;
            return;
        }
        // There is a 65% chance to try index 0 first; the modulo wraps so both are tried, e.g.
        // first=1 tries index 1, then 0.
        int first = mob.getRandom().nextInt(100) < 65 ? 0 : 1;
        for (int i = 0; i < choices.length; i++) {
            MobSpellcasting.Spell choice = choices[(first + i) % choices.length];
            if (ready(choice)
                    && MobSpellAttacks.useful(mob, choice, victim)
                    && mob.distanceToSqr(victim) <= choice.range * choice.range) {
                spell = choice;
                return;
            }
        }
    }

    /**
     * Pick a spell from the mob's school, weighted by the spell's rank. Enemy spells out of range
     * are skipped.
     */
    private void casterChoice(LivingEntity victim) {
        // Without a caster, spell stays null and canUse fails.
        MobCasters.Caster caster = MobCasters.caster(mob);
        if (caster == null) return;
        java.util.ArrayList<MobSpellcasting.Spell> options = new java.util.ArrayList<>();
        java.util.ArrayList<LivingEntity> subjects = new java.util.ArrayList<>();
        java.util.ArrayList<Double> weights = new java.util.ArrayList<>();
        double total = 0.0;
        for (MobCasters.Entry entry : caster.school().spells) {
            MobSpellcasting.Spell choice = entry.spell();
            // Skips spells ranked above the caster, spells not ready, and enemy spells out of
            // range; self and ally spells get no range check here.
            if (entry.rank().ordinal() > caster.rank().ordinal() || !ready(choice)
                    || choice.aim == MobSpellcasting.Aim.ENEMY
                    && mob.distanceToSqr(victim) > choice.range * choice.range) {
                continue;
            }
            // A null subject means the spell has no valid receiver now.
            LivingEntity who = CasterSpells.subject(mob, choice, victim);
            if (who == null) continue;
            // Higher ranks are chosen more often.
            double weight = entry.rank().ordinal() + 1;
            options.add(choice);
            subjects.add(who);
            weights.add(weight);
            total += weight;
        }
        if (options.isEmpty()) return;
        // Roulette pick: with weights 1 and 3 (total 4) and roll 2.5, the first step leaves 1.5
        // and the second −1.5, so the second option wins; the last index catches a roll left just
        // above zero.
        double roll = mob.getRandom().nextDouble() * total;
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0 || i == options.size() - 1) {
                spell = options.get(i);
                subject = subjects.get(i);
                break;
            }
        }
    }

    /**
     * The mob must be alive, have AI on, not be held by gravity pressure, not be drinking a
     * potion, and carry neither the emerging nor the return flag.
     */
    private boolean available() {
        return mob.isAlive() && !mob.isNoAi()
                && !GravityPressure.held(mob)
                && (!(mob instanceof Witch witch) || !witch.isDrinkingPotion())
                && !mob.getPersistentData().getBoolean("arcana_emerging")
                && !mob.getPersistentData().contains("arcana_return_start");
    }

    /**
     * A spell is ready only if its cooldown has passed, its catalog id is not disabled, and the
     * mob can cast it.
     */
    private boolean ready(MobSpellcasting.Spell choice) {
        return mob.tickCount >= cooldowns.getOrDefault(choice, 0)
                && !ArcanaRules.disabled(choice.catalog) && CasterMagicule.canCast(mob, choice.catalog);
    }

    @Override
    public void start() {
        // A classed mob without a target takes the one the spell was chosen against.
        if (!legacy() && mob.getTarget() == null && MobSpellcasting.enemy(mob, target)) {
            mob.setTarget(target);
        }
        // The goal instance is reused across casts, so per-cast state is reset here.
        released = false;
        finished = false;
        lostSight = 0;
        elapsed = 0;
        health = mob.getHealth();
        cast = UUID.randomUUID();
        // The cost is paid up front; the cast is dropped if the mob cannot afford it.
        if (!CasterMagicule.payCast(mob, spell.catalog)) {
            // Setting finished makes canContinueToUse false, so the goal ends without effects;
            // cast is already set, so stop still sends a stop update.
            finished = true;
            return;
        }
        started = mob.level().getGameTime();
        if (legacy()) {
            // Legacy ground spells aim at the target's feet; the others aim at its bounding-box
            // center.
            aim = spell == MobSpellcasting.Spell.RADIATION_CIRCLE || spell == MobSpellcasting.Spell.WEB_SNARE
                    ? target.position() : target.getBoundingBox().getCenter();
        } else {
            aim = CasterSpells.aim(mob, spell, subject);
        }
        mob.getNavigation().stop();
        // The cooldown runs from the start: TORNADO (windup 44, cooldown 280) is ready again 324
        // ticks later.
        cooldowns.put(spell, mob.tickCount + spell.windup + spell.cooldown);
        // The next cast of any spell waits for the windup plus 70 to 100 ticks.
        nextCast = mob.tickCount + spell.windup + 70 + mob.getRandom().nextInt(31);
        // Marks the mob as casting for the windup plus 12 ticks; tick renews the mark 12 ticks
        // ahead, and MobSpellcasting.casting reads it.
        mob.getPersistentData().putLong(MobSpellcasting.CAST_UNTIL, mob.level().getGameTime() + spell.windup + 12L);
        Guard.run(MobSpellcasting.FEATURE, () -> {
            // Only classed mobs are rooted and have their cast begun through CasterSpells.
            if (!legacy()) {
                root(true);
                CasterSpells.begin(mob, spell, subject, aim, cast);
            }
            MobSpellVisuals.send(mob, cast, spell, false,
                    started);
            CosmicVisuals.sound((ServerLevel) mob.level(), mob.position(), spell.sound, 0.8F, 1.0F);
        });
    }

    @Override
    public boolean canContinueToUse() {
        // Ends on finish, unavailability, a target that is no longer an enemy, any damage since
        // the last tick, or 4 ticks without sight.
        if (finished || !available() || !MobSpellcasting.enemy(mob, target)
                || mob.getHealth() < health || lostSight >= 4) {
            return false;
        }
        if (legacy() || spell.aim == MobSpellcasting.Aim.ENEMY) {
            // Enemy and legacy spells need the same target within range + 3; range 20 allows 23
            // blocks (529 squared).
            return mob.getTarget() == target && mob.distanceToSqr(target) <= (spell.range + 3) * (spell.range + 3);
        }
        // Self spells only need the target to stay reasonably close; ally spells need the ally in reach.
        if (spell.aim == MobSpellcasting.Aim.SELF) {
            return mob.getTarget() == target && mob.distanceToSqr(target) <= 30.0 * 30.0;
        }
        // Ally spells check that the subject is alive, on this level and within range + 3.
        return subject.isAlive() && !subject.isRemoved() && subject.level() == mob.level()
                && mob.distanceToSqr(subject) <= (spell.range + 3) * (spell.range + 3);
    }

    @Override
    public void tick() {
        // If Guard.run returns false, the cast is ended.
        if (!Guard.run(MobSpellcasting.FEATURE, () -> {
            if (!canContinueToUse()) {
                finished = true;
                return;
            }
            // Updated every tick so that only new damage breaks the cast.
            health = mob.getHealth();
            mob.getNavigation().stop();
            if (!legacy()) {
                // CasterSpells may move the aim while charging.
                aim = CasterSpells.charge(mob, spell, subject, aim, elapsed, cast);
            }
            // Ally spells look at and watch the ally; the rest follow the target.
            boolean ally = !legacy() && spell.aim == MobSpellcasting.Aim.ALLY
                    && subject != mob;
            Vec3 look = !legacy() && spell.aim != MobSpellcasting.Aim.ENEMY
                    ? (ally ? subject.getEyePosition() : target.getEyePosition()) : aim;
            mob.getLookControl().setLookAt(look.x, look.y, look.z, 30.0F, 30.0F);
            LivingEntity watched = ally ? subject : target;
            // SELF effects do not need the enemy in view.
            if (legacy() || spell.aim != MobSpellcasting.Aim.SELF) {
                // Reset to 0 whenever the watched entity is seen, so only an unbroken run of 4
                // ends the cast.
                lostSight = mob.hasLineOfSight(watched) ? 0 : lostSight + 1;
            }
            mob.getPersistentData().putLong(MobSpellcasting.CAST_UNTIL, mob.level().getGameTime() + 12L);
            elapsed++;
            // The visual state is resent every 10 ticks, stamped with the original start tick.
            if (elapsed % 10 == 0) {
                MobSpellVisuals.send(mob, cast, spell, false,
                        started);
            }
            if (!released && elapsed >= spell.windup) {
                // A final sight check at release; without sight the cast ends unreleased.
                if ((legacy() || spell.aim != MobSpellcasting.Aim.SELF)
                        && !mob.hasLineOfSight(watched)) {
                    finished = true;
                    return;
                }
                released = true;
                if (legacy()) MobSpellAttacks.release(mob, spell, aim, cast);
                else CasterSpells.release(mob, spell, subject, aim, cast);
                // After release the next canContinueToUse returns false, so the goal stops.
                finished = true;
            }
        })) {
            finished = true;
        }
    }

    @Override
    public void stop() {
        // Clears the casting mark at once rather than waiting for it to expire.
        mob.getPersistentData().remove(MobSpellcasting.CAST_UNTIL);
        if (!legacy()) Guard.always(MobSpellcasting.FEATURE, () -> root(false));
        if (cast != null) Guard.run(MobSpellcasting.FEATURE, () -> {
            // Only unreleased classed casts are cancelled through CasterSpells.
            if (!released && !legacy() && spell != null) CasterSpells.cancel(mob, spell, cast);
            MobSpellVisuals.send(mob, cast, spell, true);
        });
        finished = true;
        target = null;
        subject = null;
        cast = null;
    }

    /** Holds the mob in place while it casts, and releases it afterwards. */
    private void root(boolean held) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (!held) {
            speed.removeModifier(ROOT);
        } else if (!speed.hasModifier(ROOT)) {
            // ADD_MULTIPLIED_TOTAL with −1.0 scales the final speed by (1 − 1) = 0.
            speed.addTransientModifier(new AttributeModifier(
                    ROOT, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** The spell this mob is charging; {@code null} when it is not. */
    public MobSpellcasting.Spell charging() {
        // Also null before the first cast and after stop.
        return cast != null && !finished ? spell : null;
    }

    /** Interrupts the current cast, if any, and returns the spell that was broken. */
    public MobSpellcasting.Spell counter() {
        MobSpellcasting.Spell broken = charging();
        // A finished cast fails the next canContinueToUse, and stop then cancels it unreleased.
        if (broken != null) finished = true;
        return broken;
    }

    /** Why a mob is or is not casting. */
    public String diagnose() {
        LivingEntity victim = mob.getTarget();
        // A one-line status of the checks canUse makes; distance is in rounded blocks, or −1 with
        // no target.
        return "enter=" + Guard.enter(MobSpellcasting.FEATURE)
                + " available=" + available()
                + " ready=" + (mob.tickCount >= nextCast)
                + " evokerBusy=" + (mob instanceof Evoker evoker && evoker.isCastingSpell())
                + " target=" + (victim == null ? null : ArcanaText.english(victim.getName()))
                + " enemy=" + MobSpellcasting.enemy(mob, victim)
                + " distance=" + (victim == null ? -1 : Math.round(Math.sqrt(mob.distanceToSqr(victim))))
                + " sight=" + (victim != null && mob.hasLineOfSight(victim))
                + " running=" + (cast != null && !finished);
    }
}
