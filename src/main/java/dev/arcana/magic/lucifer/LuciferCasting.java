package dev.arcana.magic.lucifer;

import dev.arcana.magic.cosmic.CosmicVisuals;
import dev.arcana.magic.firepillar.FirePillarMobs;
import dev.arcana.magic.mobspells.BossSpells;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Lucifer's phase-one spellcasting: each chant releases a barrage of copies of
 * one spell, laid out around the aim and released on a short stagger.
 */
final class LuciferCasting extends Goal {

    /**
     * One barrage layout. {@link #copies} is how many launch from one chant;
     * {@link #stagger} ticks separate the releases; a positive {@link #ring}
     * places the copies on a circle around the aim, a positive {@link #spread}
     * fans them sideways in a line.
     */
    private record Barrage(int copies, int stagger, double ring, double spread) {
    }

    /** Every spell Lucifer casts in this phase, with its barrage. */
    private static final EnumMap<MobSpellcasting.Spell, Barrage> POOL =
            new EnumMap<>(MobSpellcasting.Spell.class);

    static {
        POOL.put(MobSpellcasting.Spell.FIRE_GUN, new Barrage(3, 7, 0, 0));      // three shots in a row
        POOL.put(MobSpellcasting.Spell.FIRE_PILLAR, new Barrage(4, 3, 5.5, 0)); // a cluster around the aim
        POOL.put(MobSpellcasting.Spell.RADIANT_LANCES, new Barrage(3, 5, 0, 1.8)); // a fanned volley
        POOL.put(MobSpellcasting.Spell.ARC_BOLT, new Barrage(3, 2, 0, 2.2));    // a staggered fan
        POOL.put(MobSpellcasting.Spell.BLACK_LIGHTNING, new Barrage(5, 4, 5, 0)); // a ring of bolts
        POOL.put(MobSpellcasting.Spell.AIR_SLASHES, new Barrage(3, 6, 0, 0));   // a rapid triple
        POOL.put(MobSpellcasting.Spell.EARTH_SPIKE, new Barrage(2, 8, 0, 0));   // two casts, eight ticks apart
        POOL.put(MobSpellcasting.Spell.DEATH_ASH, new Barrage(1, 0, 0, 0));     // a single cast
    }

    /** Floor for the chant length in ticks. */
    private static final int MIN_CHANT = 30;

    /** One copy inside a barrage. The primary tracks the target while chanting;
     * the others keep the spot chosen at cast time and release staggered. */
    private static final class Copy {
        final UUID id = UUID.randomUUID();
        final boolean primary;
        final int releaseAt;
        Vec3 aim;
        boolean released;

        Copy(boolean primary, Vec3 aim, int releaseAt) {
            this.primary = primary;
            this.aim = aim;
            this.releaseAt = releaseAt;
        }
    }

    private final Lucifer lucifer;
    // game time at which each spell may be cast again
    private final EnumMap<MobSpellcasting.Spell, Long> ready = new EnumMap<>(MobSpellcasting.Spell.class);
    private final List<Copy> copies = new ArrayList<>();
    private long nextCast;
    private MobSpellcasting.Spell spell;
    private MobSpellcasting.Spell last;
    private LivingEntity target;
    private LivingEntity subject;
    private int elapsed;
    private int chant;
    private boolean announced;

    LuciferCasting(Lucifer lucifer) {
        this.lucifer = lucifer;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private long now() {
        return lucifer.level().getGameTime();
    }

    /** Whether the enemy is still a hostile target within 56 blocks. */
    private boolean valid(LivingEntity enemy) {
        return enemy != null
                && MobSpellcasting.enemy(lucifer, enemy)
                && lucifer.distanceToSqr(enemy) <= 56 * 56.0;
    }

    @Override
    public boolean canUse() {
        return Guard.enter("Lucifer") && lucifer.phase() == 1
                && !lucifer.busy() && now() >= nextCast
                && valid(lucifer.getTarget())
                && lucifer.hasLineOfSight(lucifer.getTarget())
                // a cast only starts within 44 blocks
                && lucifer.distanceToSqr(lucifer.getTarget()) <= (44 * 44.0)
                && pick(lucifer.getTarget());
    }

    @Override
    public void start() {
        elapsed = 0;
        announced = false;
        copies.clear();
        // below half health the chant is shortened by a fifth
        boolean churn = lucifer.getHealth() < lucifer.getMaxHealth() * 0.5;
        // Example: a spell with windup 20 is raised to 30 ticks, and below half health becomes 24;
        // the cast truncates toward zero.
        chant = (int) (Math.max(spell.windup, MIN_CHANT) * (churn ? 0.80 : 1.0));
        Guard.run("Lucifer", () -> {
            plan();
            // every copy begins its own charge off its planned aim
            for (Copy copy : copies) {
                BossSpells.begin(lucifer, spell, subject, copy.aim, copy.id);
            }
            // The visual id is the spell's ordinal; phase two uses 100 and up so the two ranges
            // stay apart.
            lucifer.casting(spell.ordinal());
            ServerLevel level = (ServerLevel) lucifer.level();
            CosmicVisuals.sound(level, lucifer.getEyePosition(), spell.sound, 2.2F, 0.72F);
            LuciferSounds.chant(lucifer);
        });
    }

    /** Lays out the barrage: the primary on the aim, the rest on a ring around
     * it, fanned sideways in a line, or on the aim itself. */
    private void plan() {
        Barrage barrage = POOL.get(spell);
        RandomSource random = lucifer.getRandom();
        Vec3 aim = BossSpells.aim(lucifer, spell, subject);
        // the horizontal axis a line fans along, perpendicular to the aim
        Vec3 toward = aim.subtract(lucifer.getEyePosition()).multiply(1, 0, 1);
        // A target straight above or below gives no horizontal direction, so the x axis is used in
        // its place.
        Vec3 side = toward.lengthSqr() < 1.0e-4
                ? new Vec3(1, 0, 0) : new Vec3(-toward.z, 0, toward.x).normalize();
        // one random turn offsets the whole ring, then the slots are spaced evenly
        double turn = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < barrage.copies(); i++) {
            Vec3 at = aim;
            if (i > 0 && barrage.ring() > 0) {
                // the primary stays on the aim; the other copies share the circle,
                // each slot jittered slightly in angle and radius
                double angle = turn + Math.PI * 2 * (i - 1) / (barrage.copies() - 1)
                        + (random.nextDouble() - 0.5) * 0.6;
                // Radius varies between 80% and 120% of the ring size, so a ring of 5 lands 4 to 6
                // blocks out.
                double radius = barrage.ring() * (0.8 + random.nextDouble() * 0.4);
                at = aim.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                if (spell == MobSpellcasting.Spell.FIRE_PILLAR) {
                    // pillars snap to the ground; a spot without one is skipped
                    at = FirePillarMobs.ground((ServerLevel) lucifer.level(), at);
                    if (at == null) {
                        continue;
                    }
                }
            } else if (i > 0 && barrage.spread() > 0) { // alternating sides of a line
                // Offsets step 1, -1, 2, -2 … times spread: with spread 1.8, copies 1 to 4 land
                // 1.8, -1.8, 3.6 and -3.6 blocks along the side axis.
                at = aim.add(side.scale((i % 2 == 1 ? 1 : -1) * barrage.spread() * ((i + 1) / 2)));
            }
            // Copy i releases at chant + i * stagger; for FIRE_PILLAR (stagger 3, chant 30) that
            // is ticks 30, 33, 36 and 39. A pillar spot skipped on missing ground leaves its slot
            // empty, so the barrage can hold fewer copies than planned.
            copies.add(new Copy(i == 0, at, chant + i * barrage.stagger()));
        }
    }

    /** Chooses a ready spell and its subject at random, avoiding a repeat of
     * the last spell when another is available. */
    private boolean pick(LivingEntity enemy) {
        ArrayList<MobSpellcasting.Spell> options = new ArrayList<>();
        ArrayList<LivingEntity> subjects = new ArrayList<>();
        for (MobSpellcasting.Spell entry : POOL.keySet()) {
            if (now() < ready.getOrDefault(entry, 0L)) {
                continue;
            }
            LivingEntity who = BossSpells.subject(lucifer, entry, enemy);
            if (who != null) {
                options.add(entry);
                subjects.add(who);
            }
        }
        // The last spell is dropped only when another remains, so a lone ready spell may repeat.
        // Spells and subjects are removed at the same index to keep the two lists paired.
        if (options.size() > 1 && options.contains(last)) {
            int i = options.indexOf(last);
            options.remove(i);
            subjects.remove(i);
        }
        if (options.isEmpty()) {
            // every spell cooling: retry shortly
            nextCast = now() + 10;
            return false;
        }
        int pick = lucifer.getRandom().nextInt(options.size());
        spell = options.get(pick);
        subject = subjects.get(pick);
        target = enemy;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // An empty barrage ends the goal at once; this covers a FIRE_PILLAR plan whose every spot
        // was skipped, including the primary.
        if (copies.isEmpty() || copies.stream().allMatch(c -> c.released)) {
            return false; // nothing left to release
        }
        return !lucifer.busy() && valid(target) && valid(subject);
    }

    @Override
    public void tick() {
        if (!Guard.run("Lucifer", () -> {
            lucifer.getNavigation().stop(); // he stands still while casting
            Vec3 look = target.getEyePosition();
            lucifer.getLookControl().setLookAt(look.x, look.y, look.z, 40.0f, 40.0f);
            elapsed++;
            for (Copy copy : copies) {
                if (copy.released) {
                    continue;
                }
                // only the primary keeps charging and tracking during the chant;
                // each copy releases at its own tick
                if (copy.primary && elapsed <= chant) {
                    copy.aim = BossSpells.charge(lucifer, spell, subject, copy.aim, elapsed, copy.id);
                }
                if (elapsed >= copy.releaseAt) {
                    copy.released = true;
                    BossSpells.release(lucifer, spell, subject, copy.aim, copy.id);
                    if (!announced) { // reported once, on the first release of the barrage
                        announced = true;
                        lucifer.releasedNow();
                    }
                }
            }
        })) {
            // A failed tick marks every copy released so canContinueToUse ends the goal, and
            // stop() then skips cancelling them.
            copies.forEach(copy -> copy.released = true);
        }
    }

    @Override
    public void stop() {
        Guard.always("Lucifer", () -> {
            for (Copy copy : copies) { // cancel any copy that never released
                if (!copy.released) {
                    BossSpells.cancel(lucifer, spell, copy.id);
                }
            }
            lucifer.castEnded();
        });
        boolean churn = lucifer.getHealth() < lucifer.getMaxHealth() * 0.5;
        RandomSource random = lucifer.getRandom();
        if (spell != null) {
            // Cooldown uses integer division, so an odd cooldown rounds down.
            ready.put(spell, now() + spell.cooldown / 2); // half the spell's usual cooldown
            last = spell;
        }
        // a shorter gap between casts below half health
        nextCast = now() + (churn ? 18 + random.nextInt(18) : 40 + random.nextInt(31));
        copies.clear();
        target = null;
        subject = null;
    }

    /** The spell being cast, or null between casts. */
    MobSpellcasting.Spell chanting() {
        // Copies are cleared in stop(), so this returns null outside a cast even though spell
        // keeps its last value.
        return copies.isEmpty() ? null : spell;
    }
}
