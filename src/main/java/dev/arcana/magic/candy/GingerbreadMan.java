/*
 * Gives a small cookie mob two behaviours of its own that run through the vanilla goal selector.
 * Flee paths away from a nearby visible player and switches between walk and sprint speed by
 * distance. Taunt stops the mob and turns it to face a player who is watching from 8 to 16 blocks
 * away. The mob's shared tauntCooldown links the two: aiStep counts it down, Taunt.canUse needs it
 * at zero, and Taunt.stop sets it again. Damage resets the displayed action id to 0.
 */
package dev.arcana.magic.candy;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Gingerbread man: a small cookie critter that taunts players from a
 * distance and flees at a sprint when they come close.
 */
public final class GingerbreadMan extends CandyCritter {

    // Action ids:
    public static final int TAUNT = 1;      // shimmy taunt, no movement
    /**
     * Length of one taunt in goal ticks; Taunt counts down from here and plays its second babble
     * at the halfway mark, 20.
     */
    public static final int TAUNT_TICKS = 40;

    /**
     * Flee only looks for players this close. Taunt will not start when the nearest player is
     * closer than this, and during a taunt the limit drops by one block.
     */
    static final float FLEE   = 8.0F;
    static final float TAUNT_FAR = 16.0F;

    /**
     * Navigation speed multipliers: Flee starts each run at WALK and re-chooses between WALK and
     * SPRINT on every tick.
     */
    static final double WALK   = 1.35;
    static final double SPRINT = 1.60;

    /** Ticks until the next taunt may start. */
    private int tauntCooldown = 60;

    public GingerbreadMan(EntityType<? extends GingerbreadMan> type, Level level) {
        super(type, level);
    }

    /**
     * Takes the standard mob attributes and adds 10 health and a base speed of 0.25, which WALK
     * and SPRINT multiply.
     */
    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 20.0);
    }

    /**
     * A lower number means higher priority. Flee (MOVE) outranks Taunt (MOVE, LOOK, JUMP), so a
     * player stepping within 8 blocks can cut a taunt short, and strolling at 5 gives way to both.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.8));
        this.goalSelector.addGoal(2, new Flee());
        this.goalSelector.addGoal(3, new Taunt());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Starts at 60, so no taunt is possible in the first 60 ticks after construction.
        if (this.tauntCooldown > 0) this.tauntCooldown--;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // Only on the server, only when the damage landed and the mob survived; act(0) replaces
        // any shown action id, such as TAUNT.
        if (hit && !this.level().isClientSide && this.isAlive()) this.act(0);
        return hit;
    }

    @Override
    public int deathTicks() { return 42; }

    // Kid voice, but tiny and fast, and laced with cracker crunch.
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.VILLAGER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.TURTLE_EGG_CRACK; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.TURTLE_EGG_BREAK; }
    @Override protected float getSoundVolume() { return 0.45F; }
    /**
     * 1.85 plus an offset in [-0.1, 0.1), giving a pitch between 1.75 and 1.95.
     */
    @Override public float getVoicePitch() { return 1.85F + (this.random.nextFloat() - 0.5F) * 0.2F; }
    @Override public int getAmbientSoundInterval() { return 200; }

    /** Runs away from the nearest visible player within 8 blocks. */
    private final class Flee extends Goal {
        /**
         * The player being fled from, kept so tick can choose the speed; stop clears it.
         */
        private Player from;
        /**
         * Built in canUse and handed to navigation in start, so the goal never starts without a
         * path.
         */
        private Path path;

        Flee() { this.setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() {
            Player threat = GingerbreadMan.this.level().getNearestPlayer(GingerbreadMan.this, FLEE);
            if (threat == null || !threat.isAlive() || threat.isSpectator()) return false;
            if (!GingerbreadMan.this.hasLineOfSight(threat)) return false;
            // A spot up to 16 blocks away from the player; give up if there is none
            // or it is closer to the player than we are now.
            Vec3 spot = DefaultRandomPos.getPosAway(GingerbreadMan.this, 16, 7, threat.position());
            // Example: mob 5 blocks from the player and spot 4 blocks from the player gives 16 <
            // 25, so the spot is rejected because running there would close the gap.
            if (spot == null || threat.distanceToSqr(spot) < threat.distanceToSqr(GingerbreadMan.this)) return false;
            this.path = GingerbreadMan.this.getNavigation().createPath(spot.x, spot.y, spot.z, 0);
            if (this.path == null) return false;
            this.from = threat;
            return true;
        }

        /**
         * Keeps going until the path is finished, even after the player has left the 8-block
         * radius.
         */
        @Override public boolean canContinueToUse() { return !GingerbreadMan.this.getNavigation().isDone(); }
        @Override public void start() { GingerbreadMan.this.getNavigation().moveTo(this.path, WALK); }
        @Override public void stop() { this.from = null; }
        @Override public void tick() {
            // Sprint while the player is within 7 blocks.
            if (this.from != null) {
                // Example: a player 6 blocks away gives 36 < 49 and SPRINT 1.60; at 7.5 blocks,
                // 56.25 is not below 49, so the speed is WALK 1.35.
                GingerbreadMan.this.getNavigation().setSpeedModifier(
                        GingerbreadMan.this.distanceToSqr(this.from) < 7 * 7 ? SPRINT : WALK);
            }
        }
    }

    /** Stops, faces the nearest player and taunts them for TAUNT_TICKS.
     *  A 1 in 12 chance per check, only while that player is 8 to 16 blocks away. */
    private final class Taunt extends Goal {
        /**
         * The player picked in canUse; left counts the ticks of the taunt that remain.
         */
        private Player mark;
        private int left;

        Taunt() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        @Override public boolean canUse() {
            // Cheap state checks run first; the 1-in-12 roll then applies to each canUse call that
            // gets past them.
            if (GingerbreadMan.this.tauntCooldown > 0 || !GingerbreadMan.this.onGround()
                    || GingerbreadMan.this.isInWater() || GingerbreadMan.this.hurtTime > 0
                    || GingerbreadMan.this.random.nextInt(12) != 0) return false;
            Player near = GingerbreadMan.this.level().getNearestPlayer(GingerbreadMan.this, TAUNT_FAR);
            if (near == null || near.isSpectator()) return false;
            if (GingerbreadMan.this.distanceTo(near) < FLEE) return false;   // should be fleeing instead
            if (!GingerbreadMan.this.hasLineOfSight(near)) return false;
            this.mark = near;
            return true;
        }

        @Override public void start() {
            GingerbreadMan.this.getNavigation().stop();
            this.left = TAUNT_TICKS;
            GingerbreadMan.this.act(TAUNT);
            GingerbreadMan.this.squeak(SoundEvents.WITCH_CELEBRATE, 0.6F, 1.9F);   // excited little babble
        }
        @Override public boolean canContinueToUse() {
            // The 7-block limit is one below the 8 needed to start, so a player hovering near 8
            // blocks does not end a taunt at once; any fresh hurt ends it.
            return this.left > 0 && this.mark != null && this.mark.isAlive() && !this.mark.isSpectator()
                    && GingerbreadMan.this.distanceTo(this.mark) >= FLEE - 1 && GingerbreadMan.this.hurtTime == 0;
        }
        /**
         * Makes tick run on every game tick, so left counts real ticks.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() {
            this.left--;
            GingerbreadMan.this.getLookControl().setLookAt(this.mark, 30.0F, 30.0F);
            // atan2 of the Z and X offsets, turned into degrees, minus 90 gives the mob's yaw; a
            // player straight along +Z gives 90 − 90 = 0.
            float face = (float) (Math.atan2(this.mark.getZ() - GingerbreadMan.this.getZ(),
                    this.mark.getX() - GingerbreadMan.this.getX()) * (180.0 / Math.PI)) - 90.0F;
            // Turns by at most 20 degrees a tick; the body yaw is copied so the body faces the
            // same way as the head.
            GingerbreadMan.this.setYRot(rotlerp(GingerbreadMan.this.getYRot(), face, 20.0F));
            GingerbreadMan.this.yBodyRot = GingerbreadMan.this.getYRot();
            if (this.left == TAUNT_TICKS / 2) GingerbreadMan.this.squeak(SoundEvents.WITCH_CELEBRATE, 0.5F, 2.0F);
        }
        @Override public void stop() {
            if (GingerbreadMan.this.action() == TAUNT) GingerbreadMan.this.act(0);
            // Cooldown of 120-259 ticks, however the taunt ended.
            GingerbreadMan.this.tauntCooldown = 120 + GingerbreadMan.this.random.nextInt(140);
            this.mark = null;
        }

        /** Turns from {@code from} towards {@code to} by at most {@code max} degrees. */
        private float rotlerp(float from, float to, float max) {
            // Example: from 170 to -170, wrapDegrees(-340) is 20 and the clamp keeps it, giving
            // 190, the short way round instead of 340 degrees back.
            float diff = Mth.wrapDegrees(to - from);
            return from + Mth.clamp(diff, -max, max);
        }
    }
}
