/*
 * Defines a snail critter that runs a fixed reaction chain on the server: an unshelled hit sets
 * HIDE, then `aiStep` moves HIDE to SPIN to DIZZY to 0 as the action age reaches each tick limit.
 * A hit while shelled is scaled by SHELL, unless it bypasses invulnerability, and it restarts
 * SPIN. `inShell` covers HIDE and SPIN and also cuts knockback and silences ambient sounds. The
 * Shell goal holds the snail still for as long as any action is set.
 */
package dev.arcana.magic.candy;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Peppermint Snail — crawls slowly, hides in its spiral shell when hit,
 * then spins out and stays dizzy for a moment before moving on.
 */
public final class PeppermintSnail extends CandyCritter {
    /**
     * Action codes for `act` and `action()`; 0 means no action, which ends the chain.
     */
    public static final int HIDE = 1, SPIN = 2, DIZZY = 3;

    /** Ticks spent hiding before the spin. */
    public static final int HIDE_TICKS = 30;
    /**
     * Age thresholds that `aiStep` checks before moving from SPIN to DIZZY and from DIZZY to 0.
     */
    public static final int SPIN_TICKS = 24;
    public static final int DIZZY_TICKS = 28;

    /** Damage scale while in the shell. */
    static final float SHELL = 0.25F;

    public PeppermintSnail(EntityType<? extends PeppermintSnail> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.FOLLOW_RANGE, 10);
    }

    /**
     * DIZZY is not counted, so a dizzy snail takes full damage and a hit sends it back into HIDE.
     */
    public boolean inShell() {
        return action() == HIDE || action() == SPIN;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Shell());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // the shell scales damage down, except for damage that bypasses
        // invulnerability
        boolean blocked = inShell()
                && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
        // A blocked 8-point hit arrives as 2.
        boolean hit = super.hurt(source, blocked ? amount * SHELL : amount);
        if (hit && !level().isClientSide && isAlive()) {
            if (blocked) {
                // A blocked hit restarts SPIN, which skips any hiding time that was left.
                act(SPIN);
                squeak(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 1.7F);
            } else {
                // Any unblocked hit, including one during DIZZY, starts the chain over from HIDE.
                act(HIDE);
                squeak(SoundEvents.SHULKER_CLOSE, 0.7F, 1.6F);
            }
        }
        return hit;
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // Knockback is cut to 40% while shelled.
        super.knockback(inShell() ? strength * 0.4 : strength, x, z);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The state machine runs only on the server and only while the snail is alive.
        if (level().isClientSide || !isAlive()) return;
        // The age of the current action, compared below against each stage's tick limit.
        double age = actionAge(0);
        switch (action()) {
            case HIDE -> {
                if (age >= HIDE_TICKS) {
                    act(SPIN);
                    squeak(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6F, 1.6F);
                }
            }
            case SPIN -> {
                if (age >= SPIN_TICKS) {
                    act(DIZZY);
                    squeak(SoundEvents.SHULKER_OPEN, 0.6F, 1.7F);
                }
            }
            case DIZZY -> {
                // The chime plays when the age is exactly 10, ten ticks into the dizzy stage.
                if (age == 10) squeak(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 1.2F);
                // Returning to 0 ends the chain and releases the Shell goal.
                if (age >= DIZZY_TICKS) act(0);
            }
            default -> { }
        }
    }

    @Override
    public int deathTicks() {
        return 38;
    }

    // ---- sound ----

    @Override
    protected SoundEvent getAmbientSound() {
        // A null ambient sound keeps the snail silent while it is shelled.
        return inShell() ? null : SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AMETHYST_CLUSTER_BREAK;
    }

    @Override
    protected float getSoundVolume() {
        return 0.45F;
    }

    @Override
    public float getVoicePitch() {
        // Pitch varies randomly between 1.3 and 1.5.
        return 1.4F + (random.nextFloat() - 0.5F) * 0.2F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // snails glide
    }

    // ---- behaviors ----

    private final class Shell extends Goal {
        Shell() {
            // Claims MOVE, LOOK and JUMP, so at priority 1 it stops strolling and looking for the
            // whole chain.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // True for any non-zero action, so DIZZY keeps the snail still as well, even though
            // `inShell` is false then.
            return action() != 0;
        }

        @Override
        public void start() {
            getNavigation().stop();
        }
    }
}
