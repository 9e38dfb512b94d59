/*
 * Defines a marshmallow critter whose server-side `hurt` starts the BOING action and queues an
 * upward kick that `aiStep` applies once, one tick later. The Boing goal keeps the critter still
 * while `doing(BOING, …)` holds. The Nap goal sets the NAP action at random on open ground and
 * clears it when the nap ends. The shared `action()` value ties these together and also picks the
 * ambient sound and how often it plays. `boingAt` is the only state this class adds, and it is
 * cleared as soon as the kick is applied.
 */
package dev.arcana.magic.candy;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Squishy marshmallow critter: boings upward when hit and now and then
 * naps on open ground while no player is close.
 */
public final class Mallow extends CandyCritter {
    /**
     * Action codes passed to `act` and compared with `action()`; 0 means no action, which
     * `Nap.stop` restores.
     */
    public static final int NAP = 1, BOING = 2;

    /** Length of the boing reaction in ticks. */
    public static final int BOING_TICKS = 28;
    /**
     * Lower bound on vertical speed after a boing; `aiStep` takes `Math.max(v.y, KICK)`, so a
     * faster upward motion is kept as it is.
     */
    static final double KICK = 0.74;

    /** Tick at which the queued boing impulse applies; -1 when none pending. */
    private int boingAt = -1;

    public Mallow(EntityType<? extends Mallow> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 12);
    }

    /**
     * Lower numbers win in the goal selector, so Boing at 1 outranks panic and napping, and
     * FloatGoal at 0 still keeps it swimming.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Boing());
        goalSelector.addGoal(2, new PanicGoal(this, 1.5));
        goalSelector.addGoal(3, new Nap());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only a hit that `super.hurt` accepted can trigger the reaction.
        boolean hit = super.hurt(source, amount);
        // A new boing starts only when `doing(BOING, BOING_TICKS - 6)`, that is `doing(BOING,
        // 22)`, reports false, so rapid hits don't keep restarting it.
        if (hit && !level().isClientSide && isAlive()
                && !doing(BOING, BOING_TICKS - 6)) {
            act(BOING);
            // The kick is not applied here; `aiStep` applies it on the next tick or later.
            boingAt = tickCount + 1;
            squeak(SoundEvents.SLIME_JUMP, 0.7F, 1.7F);
        }
        return hit;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Nothing to do on the client, when no kick is pending (-1), or before the queued tick.
        if (level().isClientSide || boingAt < 0 || tickCount < boingAt) return;
        // Cleared before applying, so each queued kick fires exactly once.
        boingAt = -1;
        Vec3 v = getDeltaMovement();
        // Horizontal speed is damped and vertical speed raised to at least KICK, e.g. (0.5, -0.1,
        // 0.2) becomes (0.3, 0.74, 0.12).
        setDeltaMovement(v.x * 0.6, Math.max(v.y, KICK), v.z * 0.6);
        // Marks the velocity change as an impulse so the new motion is sent to clients.
        hasImpulse = true;
    }

    @Override
    public int deathTicks() {
        return 38;
    }

    // ---- sound ----

    @Override
    protected SoundEvent getAmbientSound() {
        // snores while napping
        return action() == NAP ? SoundEvents.FOX_SLEEP : SoundEvents.WOOL_STEP;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SLIME_SQUISH;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SLIME_DEATH_SMALL;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds come more often during a nap (60 ticks) than otherwise (200).
        return action() == NAP ? 60 : 200;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        squeak(SoundEvents.WOOL_STEP, 0.2F, 1.4F);
    }

    // ---- behaviors ----

    /** Holds still while the boing reaction plays. */
    private final class Boing extends Goal {
        Boing() {
            // LOOK is not claimed, so the look goals can still turn the head during a boing.
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Active while `doing(BOING, 24)` holds, a window two ticks longer than the 22 that
            // `hurt` uses to block a new boing.
            return doing(BOING, BOING_TICKS - 4);
        }

        @Override
        public void start() {
            getNavigation().stop();
        }
    }

    /** An occasional nap on open ground, away from players. */
    private final class Nap extends Goal {
        /**
         * Remaining nap ticks, set in `start` and counted down in `tick`.
         */
        private int left;

        Nap() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Starts with a 1-in-500 chance per check, and only when grounded, dry, not hurt, not
            // navigating and no player is within 3 blocks.
            return onGround() && !isInWater() && hurtTime == 0
                    && getNavigation().isDone()
                    && random.nextInt(500) == 0
                    && level().getNearestPlayer(Mallow.this, 3) == null;
        }

        @Override
        public void start() {
            getNavigation().stop();
            // A nap lasts 160 to 319 ticks.
            left = 160 + random.nextInt(160);
            act(NAP);
        }

        @Override
        public boolean canContinueToUse() {
            // A player must come within 1.6 blocks to wake it, which is closer than the 3 that
            // blocks a nap from starting. Any other `act` call, such as a boing from `hurt`, also
            // ends the nap through the `action() == NAP` check.
            return left > 0 && action() == NAP && hurtTime == 0 && onGround()
                    && level().getNearestPlayer(Mallow.this, 1.6) == null;
        }

        @Override
        public void tick() {
            left--;
        }

        @Override
        public void stop() {
            // The action is only reset if it is still NAP, so a BOING set by `hurt` is not wiped
            // out.
            if (action() == NAP) act(0);
        }
    }
}
