/*
 * Runs Lucifer's phase-two spellcasting as a goal that only starts in phase two while he is
 * neither busy nor staggering, once the cast cooldown has passed, and when his target is a hostile
 * enemy within 56 blocks and in sight. canUse picks the spell index and locks the target, start
 * marks the cast and plays its sounds, and tick holds him still and facing the target until the
 * chant ends and the spell fires once. stop records the spell as the last one cast and schedules
 * the next cast, sharing nextCast with tick's failure path.
 */
package dev.arcana.magic.lucifer;

import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.util.Guard;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Phase two's spellcasting: Lucifer chants, then casts one of the
 * {@link LuciferPhaseTwo} spells at his target.
 */
final class LuciferEmperorCasting extends Goal {

    /**
     * Chant length in ticks; elapsed reaches it on the 44th tick call.
     */
    private static final int CHANT = 44;

    private final Lucifer lucifer;
    private long nextCast;
    /**
     * Index into LuciferPhaseTwo.SPELLS, or -1 before the first pick; last uses the same encoding.
     */
    private int spell = -1;
    private int last = -1;
    private int elapsed;
    private LivingEntity target;
    private boolean released;

    LuciferEmperorCasting(Lucifer lucifer) {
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

    private boolean valid(LivingEntity enemy) {
        return enemy != null
                && MobSpellcasting.enemy(lucifer, enemy)
                && lucifer.distanceToSqr(enemy) <= 56 * 56.0;
    }

    @Override
    public boolean canUse() {
        if (!(Guard.enter("Lucifer") && lucifer.phase() == 2
                && !lucifer.busy() && !lucifer.staggering() && now() >= nextCast)) return false;
        LivingEntity enemy = lucifer.getTarget();
        if (!valid(enemy) || !lucifer.hasLineOfSight(enemy)) return false;
        // the next spell is never the one just cast
        int count = LuciferPhaseTwo.SPELLS.length;
        if (last < 0) spell = lucifer.getRandom().nextInt(count);
        else {
            int pick = lucifer.getRandom().nextInt(count - 1);
            // Shifting picks at or above last skips it, so each other index is equally likely;
            // with three spells and last = 1, a pick of 0 stays 0 and a pick of 1 becomes 2.
            spell = pick >= last ? pick + 1 : pick;
        }
        target = enemy;
        return true;
    }

    @Override
    public void start() {
        elapsed = 0;
        released = false;
        // Phase one passes the spell's ordinal here, while this passes 100 plus the index.
        lucifer.casting(100 + spell);
        lucifer.level().playSound(null, lucifer.getX(), lucifer.getY() + 3.0, lucifer.getZ(),
                SoundEvents.EVOKER_PREPARE_WOLOLO, SoundSource.HOSTILE, 3.0F, 0.4F);
        lucifer.level().playSound(null, lucifer.getX(), lucifer.getY() + 3.0, lucifer.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.0F, 0.5F);
    }

    @Override
    public boolean canContinueToUse() {
        return !released && lucifer.phase() == 2 && !lucifer.busy()
                && !lucifer.staggering() && valid(target);
    }

    @Override
    public void tick() {
        lucifer.getNavigation().stop();
        Vec3 look = target.getEyePosition();
        lucifer.getLookControl().setLookAt(look.x, look.y, look.z, 40f, 40f);
        elapsed++;
        if (elapsed >= CHANT && lucifer.level() instanceof ServerLevel level) {
            // Set before casting, so canContinueToUse ends the goal on the next check even if the
            // cast fails.
            released = true;
            // a failed cast sets its own retry time
            boolean fired = Guard.run("Lucifer", () -> {
                if (LuciferPhaseTwo.cast(lucifer, level, LuciferPhaseTwo.SPELLS[spell], target))
                    lucifer.releasedNow();
            });
            if (!fired) nextCast = now() + 40;
        }
    }

    @Override
    public void stop() {
        Guard.always("Lucifer", lucifer::castEnded);
        if (spell >= 0) last = spell;
        // a longer pause after a released cast than after an interrupted one
        long gap = released ? 95 + lucifer.getRandom().nextInt(40) : 30;
        // Math.max keeps whichever retry time is later, including any set in tick; a released cast
        // waits 95 to 134 ticks.
        nextCast = Math.max(nextCast, now() + gap);
        if (released) lucifer.blinkSoon();
        target = null;
    }
}
