package dev.arcana.magic.ancient;

import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SculkRevenant extends Monster {
	public static final String FEATURE = "Sculk Revenant";
	public static final String EFFECTS = FEATURE + " (effects)";

	// what it is doing, synced to the client.
	public static final int NONE = 0;
	public static final int SENSE = 1;
	public static final int ATTACK = 2;
	public static final int WAIL = 3;
	public static final int LEAVE = 4;

	/** the animation clip lengths and their key frames, in ticks. */
	public static final int SENSE_TICKS = 20;
	public static final int ATTACK_TICKS = 14;
	public static final int LUNGE_AT = 4;
	public static final int STRIKE_AT = 7;
	public static final int WAIL_TICKS = 30;
	public static final int SHRIEK_AT = 5;
	/** the death clip's length, in ticks. */
	public static final int DEATH_CLIP = 36;
	/** the fade-out, in ticks. */
	public static final int FADE = 16;

	private static final EntityDataAccessor<Integer> ACTION =
		SynchedEntityData.defineId(SculkRevenant.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> ACTION_START =
		SynchedEntityData.defineId(SculkRevenant.class, EntityDataSerializers.LONG);

	/** client-side effects, run every client tick. */
	public static java.util.function.Consumer<SculkRevenant> clientTick = mob -> {};

	// the client's per-mob state, created on first use, never saved.
	public Object look;
	/** the pack it belongs to, saved with the entity. */
	int pack;

	/** the mind goal, held here so wailAt can force it. */
	RevenantMind mind;

	public SculkRevenant(EntityType<? extends SculkRevenant> type, Level level) {
		super(type, level);
		xpReward = 12;
	}

	public static AttributeSupplier attributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 40)
			.add(Attributes.ARMOR, 4)
			.add(Attributes.ATTACK_DAMAGE, 7)
			.add(Attributes.MOVEMENT_SPEED, 0.24)
			.add(Attributes.FOLLOW_RANGE, 48)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
			.build();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The start defaults far in the past so actionAge is large at spawn and no act clip plays
		// before the first act.
		builder.define(ACTION, NONE).define(ACTION_START, -1000L);
	}

	@Override
	protected void registerGoals() {
		// Held in a field before being added, so hurt and wailAt can reach the same goal.
		this.mind = new RevenantMind(this);
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, this.mind);
	}

	/** The act being performed, and when it began — server-authored, both ends read it. */
	public int action() {
		return this.entityData.get(ACTION);
	}

	public long actionStart() {
		return this.entityData.get(ACTION_START);
	}

	/**
	 * Ticks since the act began, with the partial tick for smooth rendering; 0 gives whole ticks.
	 */
	public double actionAge(float partial) {
		return (double) this.level().getGameTime() + partial - this.actionStart();
	}

	/**
	 * Both values are synced, so clients can tell a repeated act of the same kind apart by its new
	 * start time.
	 */
	void act(final int action) {
		this.entityData.set(ACTION, action);
		this.entityData.set(ACTION_START, this.level().getGameTime());
	}

	@Override
	public void tick() {
		super.tick();
		// Effects run inside the guard so a failure there is handled under the effects feature
		// name.
		if (this.level().isClientSide) Guard.run(EFFECTS, () -> clientTick.accept(this));
	}

	@Override
	public boolean hurt(final DamageSource source, final float amount) {
		final boolean hurt = super.hurt(source, amount);
		// Only a live mob reacts to a blow from another living entity, and only on the server
		// where the mind exists.
		if (hurt && !this.level().isClientSide && this.mind != null && source.getEntity() instanceof final LivingEntity attacker && attacker != this && this.isAlive()) Guard.run(FEATURE, () -> this.mind.provoked(attacker));
		return hurt;
	}

	@Override
	public void die(final DamageSource source) {
		super.die(source);
		if (!this.level().isClientSide) AncientCity.sound(this, SoundEvents.SCULK_BLOCK_BREAK, 1.2F, 0.6F);
	}

	/** The body is removed a little while after the death clip ends. */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		// The body lingers 16 ticks past the death clip, so removal comes at tick 52; the client's
		// dissolve starts at tick 36, inside that window.
		if (this.deathTime >= DEATH_CLIP + 16 && !this.level().isClientSide && !this.isRemoved()) this.remove(RemovalReason.KILLED);
	}

	/** On peaceful it leaves and fades out instead of vanishing at once. */
	@Override
	public void checkDespawn() {
		if (this.level().getDifficulty() == Difficulty.PEACEFUL) {
			if (this.action() != LEAVE) {
				// Entering LEAVE stamps the start time; the next checks discard once actionAge
				// reaches FADE, 16 ticks later.
				this.act(LEAVE);
				this.getNavigation().stop();
			} else if (this.actionAge(0) >= FADE) this.discard();
			return;
		}
		super.checkDespawn();
	}

	/** Despawns only when no player is within 96 blocks. */
	@Override
	public boolean removeWhenFarAway(final double distanceSquared) {
		// The argument is already squared, so it is compared against 96 squared.
		return distanceSquared > 96.0 * 96.0;
	}

	@Override
	public boolean dampensVibrations() {
		return true;
	}

	/** Allied with the city's own kind. */
	@Override
	public boolean isAlliedTo(final Entity other) {
		return AncientCity.kin(other) || super.isAlliedTo(other);
	}

	@Override
	public int getMaxHeadYRot() {
		return 70;
	}

	// skeleton sounds, at a low pitch.
	@Override
	protected SoundEvent getAmbientSound() {
		return SoundEvents.SKELETON_AMBIENT;
	}

	@Override
	protected SoundEvent getHurtSound(final DamageSource source) {
		return SoundEvents.SKELETON_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.SKELETON_DEATH;
	}

	@Override
	protected void playStepSound(final BlockPos pos, final BlockState state) {
		this.playSound(SoundEvents.SKELETON_STEP, 0.15F, 0.7F);
	}

	public float getVoicePitch() {
		return 0.55F + this.random.nextFloat() * 0.1F;
	}

	public int getAmbientSoundInterval() {
		return 160;
	}

	@Override
	public void addAdditionalSaveData(final CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Only the pack is saved; the synced act and its start are not written here.
		tag.putInt("ArcanaPack", this.pack);
	}

	@Override
	public void readAdditionalSaveData(final CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.pack = tag.getInt("ArcanaPack");
	}

	/** Forces a wail at the player; false when there is no mind. */
	public boolean wailAt(final net.minecraft.server.level.ServerPlayer player) {
		return this.mind != null && this.mind.force(player);
	}
}
