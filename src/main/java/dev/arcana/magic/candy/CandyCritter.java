package dev.arcana.magic.candy;

import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * The shared base of the Candy Kingdom's critters: one animation clock driven by a synced action,
 * plus the peaceful behaviour every one of them shares.
 */
public abstract class CandyCritter extends PathfinderMob {
    public static final String FEATURE = "Candy critters";
    /** Guard name for client-side effects. */
    public static final String EFFECTS = "Candy critters (effects)";

    /** What the critter is doing — a small integer the renderer reads back (0 means nothing special). */
    public static final int NONE = 0;

    /**
     * Action and start time are synced separately; a client can briefly see one updated without
     * the other.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(
            CandyCritter.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(
            CandyCritter.class, EntityDataSerializers.LONG);

    protected CandyCritter(EntityType<? extends CandyCritter> type, Level level) {
        super(type, level);
    }

    /** Per-tick client hook, set from client code so the server never loads client classes. */
    public static Consumer<CandyCritter> clientTick = critter -> {};

    /** Client-side animation state; not synced. */
    public Object look;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The start of -1000 puts a fresh critter's clock far in the past, so doing() with any
        // window under about 1000 ticks is false before the first act.
        builder.define(ACTION, NONE).define(ACTION_START, -1000L);
    }

    // Action clock: the current action and the game time it began, both synced.

    public int action() { return entityData.get(ACTION); }
    public long actionStart() { return entityData.get(ACTION_START); }

    /** How far through the action this critter is, in ticks, as the renderer lets time run. */
    public double actionAge(float partial) {
        // Partial is the frame's fraction of a tick, so the age grows smoothly between ticks; for
        // example, game time 500, partial 0.25, start 480 gives 20.25.
        return (double) level().getGameTime() + partial - actionStart();
    }

    /**
     * True only while this action is current and fewer than ticks have passed since it began; with
     * start 480 and ticks 20, it holds through game time 499.
     */
    public boolean doing(int action, int ticks) {
        return action() == action && level().getGameTime() - actionStart() < ticks;
    }

    /** Begins an action: restart the clock from now and tell everyone watching. */
    protected void act(int action) {
        // Setting the action again restarts the clock even when it is unchanged.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, level().getGameTime());
    }

    /** Sets an action with a given start time. */
    public void showAction(int action, long start) {
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, start);
    }

    /** Ticks of dissolving to watch before the puff. */
    public abstract int deathTicks();

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Client effects run inside Guard under EFFECTS, keeping this hook's errors separate
            // from the entity's own tick.
            Guard.run(EFFECTS, () -> clientTick.accept(this));
        }
    }

    /** Removes the body on the server once the death animation has run for {@link #deathTicks()}. */
    @Override
    protected void tickDeath() {
        // This replaces the vanilla death tick: the body stays for deathTicks() ticks and is then
        // removed on the server only, and the isRemoved check stops a second removal.
        this.deathTime++;
        if (this.deathTime >= deathTicks() && !level().isClientSide && !this.isRemoved()) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    protected void squeak(SoundEvent sound, float volume, float pitch) {
        // The pitch varies by up to ±0.075 around the given value.
        playSound(sound, volume, pitch + (random.nextFloat() - 0.5F) * 0.15F);
    }

    /**
     * This gives a pitch of 1.4 to 1.6.
     */
    @Override
    public float getVoicePitch() { return 1.5F + (random.nextFloat() - 0.5F) * 0.2F; }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    /** A critter drifting far from every player in the kingdom may despawn. */
    @Override
    public boolean removeWhenFarAway(double distanceSquared) { return distanceSquared > 96.0 * 96.0; }

    /** One to three experience. */
    @Override
    protected int getBaseExperienceReward() { return 1 + random.nextInt(3); }
}
