package dev.arcana.magic.kraken;

import dev.arcana.util.Guard;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One animated tentacle of the Kraken: 10 hitbox parts posed by {@link TentacleShape}. The arm
 * rises, slams or grabs its prey, and sinks away again.
 */
public final class KrakenTentacle extends Monster {
	public static final String FEATURE = "Kraken";
	/** Death animation length in ticks before despawn. */
	public static final int DEATH_TICKS = 48;

	/** Damage dealt by a slam. */
	static final float SLAM_DAMAGE = 16.0F;
	/** Damage dealt by each squeeze while gripping. */
	static final float SQUEEZE = 2.0F;
	/** Damage that breaks a grip. */
	static final float BREAK_GRIP = 40.0F;
	static final double GRAB_REACH = 17.0;
	/** Horizontal distance where a raised arm slams instead. */
	static final double SLAM_REACH = 27.0;
	/** Max distance from the coil to the prey's center for a grab to land. */
	static final double COIL_GRIP = 3.6;
	/** Ticks a grip is held before the arm moves on to its final squeeze. */
	static final int HOLD_TICKS = 60;

	/** How many attacks a raised arm gets before it sinks back under. */
	static final int ATTACKS = 2;
	/** Client-side tick hook for effects; a no-op unless the client sets it. */
	public static Consumer<KrakenTentacle> clientTick = tentacle -> {};

	/**
	 * Arm states: 0 rise, 1 idle, 2 slam, 3 grab, 4 grip, 5 final squeeze, 6 sink. Client poses
	 * are read from this value.
	 */
	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(
		KrakenTentacle.class, EntityDataSerializers.BYTE);
	/**
	 * Game tick at which the current state began, so client and server read the same state clock.
	 */
	private static final EntityDataAccessor<Long> STATE_START = SynchedEntityData.defineId(
		KrakenTentacle.class, EntityDataSerializers.LONG);
	/**
	 * Entity id of the held victim, or -1 when nothing is held.
	 */
	private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(
		KrakenTentacle.class, EntityDataSerializers.INT);

	/**
	 * Ten parts span the 11 joints from anchor to tip; part n sits between joints n and n+1.
	 */
	private final dev.arcana.magic.kraken.TentaclePart[] parts = new dev.arcana.magic.kraken.TentaclePart[10];
	@Nullable
	private UUID owner;
	@Nullable
	private UUID prey;
	/** Position the surge started from, so the arm eases out from there. */
	@Nullable
	private Vec3 surgeFrom;
	/** Ticks the arm idles before striking again. */
	private int idleFor = 50;
	/** Attacks made since the arm rose. */
	private int attacks;
	/** Damage taken during the current grip, broken once it passes {@link #BREAK_GRIP}. */
	private float gripDamage;

	public KrakenTentacle(EntityType<? extends KrakenTentacle> type, Level level) {
		super(type, level);
		for (int part = 0; part < parts.length; part++) {
			// Part boxes are 90% of the segment width but never below 1.2, so even thin tip
			// segments stay hittable.
			parts[part] = new dev.arcana.magic.kraken.TentaclePart(this, (float) Math.max(1.2, TentacleShape.width(part) * 0.9));
		}
		// Reserves one id for the arm and one for each of its 10 parts in a single step, so ids
		// id+1..id+10 can never go to another entity.
		setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
		noPhysics = true;
		setNoGravity(true);
		xpReward = 0;
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 150.0)
			.add(Attributes.ARMOR, 4.0)
			.add(Attributes.ATTACK_DAMAGE, 16.0)
			.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
			.add(Attributes.FOLLOW_RANGE, 48.0);
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// The super constructor calls setId before the parts array is filled, hence the null
		// check; part n always gets the arm's id plus n+1.
		for (int part = 0; part < parts.length; part++) {
			if (parts[part] != null) {
				parts[part].setId(id + part + 1);
			}
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(STATE, (byte) 0).define(STATE_START, 0L).define(VICTIM, -1);
	}

	// --- Body ----------------------------------------------------------------------------------

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return parts;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entity) {
	}

	@Override
	public boolean canBeCollidedWith() {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean shouldShowName() {
		return false;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		return getBoundingBox().inflate(34.0, 44.0, 34.0);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 256.0 * 256.0;
	}

	// --- Data ----------------------------------------------------------------------------------

	public int state() {
		return entityData.get(STATE);
	}

	/** Ticks in the current state plus a partial tick, the clock {@link TentacleShape} reads. */
	public float stateTime(float partial) {
		// With a state that started at tick 1000, game time 1012 and partial 0.5, this returns
		// 12.5.
		return level().getGameTime() - entityData.get(STATE_START) + partial;
	}

	/** Per-arm randomness derived from the UUID. */
	public long seed() {
		return getUUID().getLeastSignificantBits();
	}

	@Nullable
	public LivingEntity victim() {
		return level().getEntity(entityData.get(VICTIM)) instanceof LivingEntity living ? living : null;
	}

	/**
	 * Changing state always resets the state clock, even when the new state equals the old one.
	 */
	private void state(int state) {
		entityData.set(STATE, (byte) state);
		entityData.set(STATE_START, level().getGameTime());
	}

	/** Releases any victim and starts the sink animation. */
	public void sink() {
		// Only sinks once: calling again during the sink would restart its clock and delay the
		// discard.
		if (!isDeadOrDying() && state() != 6) {
			let();
			state(6);
		}
	}

	public void raise(@Nullable UUID kraken, UUID target, float angle) {
		owner = kraken;
		prey = target;
		setYRot(angle);
		yBodyRot = angle;
		yRotO = angle;
		state(0);
	}

	/** Pose for the renderer and joint placement (server also uses it for collision/grab math). */
	public TentacleShape.Pose pose(float partial) {
		return TentacleShape.pose(state(), stateTime(partial), seed());
	}

	/** Joint world positions from the anchor to the tip, offset by the arm's base yaw. */
	public Vec3[] joints(float partial) {
		return TentacleShape.joints(getPosition(partial), Mth.rotLerp(partial, yRotO, getYRot()), pose(partial));
	}

	// --- Tick ----------------------------------------------------------------------------------

	@Override
	public void tick() {
		super.tick();
		// The arm is placed by state and surge logic only, so any movement that physics or
		// knockback built up is cleared every tick.
		setDeltaMovement(Vec3.ZERO);
		if (!isDeadOrDying()) {
			placeParts();
		}

		if (level().isClientSide) {
			Guard.run("Kraken (effects)", () -> clientTick.accept(this));
		} else if (!isDeadOrDying()) {
			Guard.run("Kraken", this::serverTick);
		}
	}

	private void placeParts() {
		Vec3[] joints = joints(1.0F);
		for (int part = 0; part < parts.length; part++) {
			Vec3 a = joints[part];
			Vec3 b = joints[part + 1];
			Vec3 mid = a.add(b).scale(0.5);
			// Previous positions are copied before the move so the client can interpolate each
			// part between ticks.
			parts[part].xo = parts[part].getX();
			parts[part].yo = parts[part].getY();
			parts[part].zo = parts[part].getZ();
			// The part box is anchored at its feet, so it is lowered by half its height to centre
			// it on the segment midpoint.
			parts[part].setPos(mid.x, mid.y - parts[part].getBbHeight() / 2.0F, mid.z);
		}
	}

	@Nullable
	private ServerPlayer preyPlayer() {
		return prey != null
			&& level() instanceof ServerLevel serverLevel
			&& serverLevel.getPlayerByUUID(prey) instanceof ServerPlayer player
			&& player.isAlive()
			&& !player.isSpectator()
			&& !player.isCreative() ? player : null;
	}

	private void serverTick() {
		// Whole ticks only; each case fires its one-shot events on exact tick values.
		int time = (int) stateTime(0.0F);
		ServerPlayer target = preyPlayer();

		switch (state()) {
			case 0 -> {
				if (time == 1) {
					splash(position(), 2.4F, 40);
				}
				if (time >= 28) {
					state(1);
					idleFor = 30 + random.nextInt(40);
				}
			}

			case 1 -> {
				if (target != null) {
					turnTo(target.position(), 4.0F); // lazy reposition toward the prey
				}
				if (time < idleFor) {
					return;
				}
				// Each strike counts against ATTACKS, including a strike that turns into a sink
				// because the prey is too far away.
				if (target != null && attacks < ATTACKS) {
					double reach = horizontal(target.position());
					// A grab needs the prey between 7 and 17 blocks away horizontally and within 4
					// blocks vertically.
					boolean grabbable = reach <= GRAB_REACH && reach >= 7.0 && Math.abs(target.getY() - getY()) < 4.0;
					if (grabbable && Kraken.free(target) && random.nextFloat() < 0.55F) {
						surgeFrom = position();
						state(3);
					} else if (reach <= SLAM_REACH) {
						state(2);
					} else {
						state(6); // prey drifted out of reach
					}
					attacks++;
				} else {
					state(6);
				}
			}

			case 2 -> {
				if (time < 11 && target != null) {
					turnTo(target.position(), 8.0F); // tracks during the wind-up
				}
				// The slam lands on tick 19, 8 ticks after tracking stops at tick 11, so the prey
				// can dodge the wind-up.
				if (time == 19) {
					slam();
				}
				if (time >= 30) {
					state(1);
					idleFor = 30 + random.nextInt(30);
				}
			}

			case 3 -> {
				if (time < 8 && target != null) {
					turnTo(target.position(), 10.0F);
				}
				if (time <= 8) {
					surge(target, time);
				}
				if (time == 14) {
					Vec3 coil = coil(1.0F);
					// The grip is checked again at impact on tick 14; the prey must still be free
					// and within 3.6 blocks of the coil.
					if (target != null
						&& Kraken.free(target)
						&& target.getBoundingBox().getCenter().distanceTo(coil) <= COIL_GRIP) {
						grip(target);
					} else {
						playSound(SoundEvents.GENERIC_SPLASH, 1.5F, 0.6F); // whiff
					}
				}
				// The grip switches to state 4 on tick 14, and this check keeps that grip from
				// being overwritten on tick 24.
				if (time >= 24 && state() == 3) {
					state(1);
					idleFor = 25 + random.nextInt(25);
				}
			}

			case 4 -> {
				LivingEntity held = victim();
				if (!holdable(held)) {
					let();
					state(6);
					return;
				}
				keep(held);
				// The squeeze lands on ticks 10, 30 and 50 of the grip. Invulnerability is cleared
				// first so every squeeze deals damage.
				if (time % 20 == 10) {
					held.invulnerableTime = 0;
					held.hurt(damageSources().mobAttack(this), SQUEEZE);
				}
				if (time >= HOLD_TICKS) {
					state(5);
				}
			}

			case 5 -> {
				// Keeps holding the victim until the arm sinks.
				LivingEntity held = victim();
				if (holdable(held)) {
					keep(held);
				} else if (held != null) {
					let();
				}
				if (time >= 26) {
					let();
					state(6);
				}
			}

			case 6 -> {
				if (time == 6) {
					splash(position(), 2.0F, 24);
				}
				if (time >= 24) {
					discard();
				}
			}

			default -> {
			}
		}
	}

	/**
	 * The grab dash: eases the arm from where the surge began toward a point short of the prey,
	 * moving at most 5 blocks, over the first 8 ticks of the grab.
	 */
	private void surge(@Nullable ServerPlayer target, int time) {
		if (surgeFrom == null) {
			surgeFrom = position();
		}
		if (target == null) {
			return;
		}
		Vec3 forward = TentacleShape.facing(getYRot());
		// The goal lies 12 blocks short of the prey along the arm's facing, so the coil and not
		// the base ends up near the prey.
		Vec3 goal = new Vec3(target.getX(), surgeFrom.y, target.getZ()).subtract(forward.scale(12.0));
		Vec3 delta = goal.subtract(surgeFrom);
		if (delta.length() > 5.0) {
			delta = delta.normalize().scale(5.0);
		}
		// A smoothstep over 8 ticks: at tick 4, progress is 0.5 and eased is 0.5; at tick 2,
		// progress is 0.25 and eased is 0.15625.
		double progress = Math.clamp(time / 8.0, 0.0, 1.0);
		double eased = progress * progress * (3.0 - 2.0 * progress);
		Vec3 at = surgeFrom.add(delta.scale(eased));
		setPos(at.x, surgeFrom.y, at.z);
	}

	private double horizontal(Vec3 point) {
		double dx = point.x - getX();
		double dz = point.z - getZ();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private void turnTo(Vec3 point, float step) {
		// The constant converts radians to degrees. Subtracting 90 matches the game's yaw, where 0
		// faces +Z.
		float desired = (float) (Mth.atan2(point.z - getZ(), point.x - getX()) * 57.2957763671875) - 90.0F;
		float yaw = Mth.approachDegrees(getYRot(), desired, step);
		setYRot(yaw);
		yBodyRot = yaw;
	}

	/** Where the coil holds the prey: the middle of the last segment, pushed forward a little. */
	public Vec3 coil(float partial) {
		Vec3[] joints = joints(partial);
		Vec3 elbow = joints[9];
		Vec3 end = joints[10];
		Vec3 knot = elbow.add(end).scale(0.5);
		return knot.add(TentacleShape.facing(getYRot()).scale(0.8));
	}

	/** Slam impact: damages and knocks back everything along the arm, wrecks boats, splashes near the surface. */
	private void slam() {
		if (!(level() instanceof ServerLevel serverLevel)) {
			return;
		}
		Vec3[] joints = joints(0.0F);
		HashSet<Entity> hit = new HashSet<>();
		// Starts at joint 2, so the two joints nearest the anchor never hit anything. Joint 10 is
		// the tip and borrows segment 9's width.
		for (int part = 2; part <= 10; part++) {
			Vec3 at = joints[part];
			double radius = TentacleShape.width(Math.min(part, 9)) * 0.5 + 1.6;
			AABB area = new AABB(at, at).inflate(radius, radius + 1.0, radius);
			for (Entity entity : serverLevel.getEntities(this, area,
				e -> e.isAlive()
					&& !(e instanceof KrakenTentacle)
					&& !(e instanceof Kraken)
					&& !(e instanceof TentaclePart)
					&& !(e instanceof KrakenPart))) {
				// The boxes of neighbouring joints overlap, so the set makes each entity take at
				// most one hit per slam.
				if (!hit.add(entity)) {
					continue;
				}
				if (entity instanceof Boat boat) {
					boat.hurt(damageSources().mobAttack(this), 1000.0F); // splinters and shatters
					continue;
				}
				if (!(entity instanceof LivingEntity living)
					|| entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
					continue;
				}
				living.invulnerableTime = 0; // each arm's slam connects immediately
				if (living.hurt(damageSources().mobAttack(this), SLAM_DAMAGE)) {
					// Knockback points away from the anchor horizontally; an entity right at the
					// anchor is pushed along the arm's facing instead.
					Vec3 away = entity.position().subtract(joints[0]).multiply(1.0, 0.0, 1.0);
					away = away.lengthSqr() < 1.0E-4 ? TentacleShape.facing(getYRot()) : away.normalize();
					entity.setDeltaMovement(entity.getDeltaMovement().add(away.scale(1.2)).add(0.0, 0.7, 0.0));
					entity.hurtMarked = true;
				}
			}
			if (Math.abs(at.y - getY()) < 4.0) {
				splash(at, 1.6F, 12);
			}
		}
		serverLevel.playSound(null, joints[6].x,
			joints[6].y,
			joints[6].z,
			SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.45F);
		serverLevel.playSound(null, joints[6].x,
			joints[6].y,
			joints[6].z,
			SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 3.0F, 0.5F);
		Kraken.shake(serverLevel, joints[6], 0.9F, 40.0, 18);
	}

	private void grip(LivingEntity victim) {
		victim.stopRiding();
		entityData.set(VICTIM, victim.getId());
		gripDamage = 0.0F;
		state(4);
		playSound(SoundEvents.SLIME_SQUISH, 2.0F, 0.5F);
		playSound(SoundEvents.ELDER_GUARDIAN_HURT, 1.4F, 0.6F);
		if (victim instanceof ServerPlayer player) {
			player.displayClientMessage(Component.translatable("arcana.kraken.grabbed")
				.withStyle(ChatFormatting.DARK_AQUA), true);
		}
	}

	private static boolean holdable(@Nullable LivingEntity victim) {
		return victim != null
			&& victim.isAlive()
			&& (!(victim instanceof Player player) || !player.isCreative() && !player.isSpectator());
	}

	/** Holds the prey at the coil. */
	private void keep(LivingEntity victim) {
		Vec3 hold = coil(1.0F).subtract(0.0, victim.getBbHeight() * 0.5, 0.0);
		Vec3 push = hold.subtract(victim.position());
		if (victim instanceof ServerPlayer player) {
			// Players are pulled toward the coil and slowed.
			player.setDeltaMovement(push.scale(0.6));
			player.hurtMarked = true;
			// A 25-tick effect renewed every 20 ticks keeps the player slowed with no gaps.
			if (tickCount % 20 == 1) {
				player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 6, false, false));
			}
		} else {
			if (victim instanceof Mob mob) {
				mob.getNavigation().stop();
			}
			victim.setPos(hold.x, hold.y, hold.z);
			victim.setDeltaMovement(Vec3.ZERO);
		}
		victim.fallDistance = 0.0F;
	}

	/** The arm opens: releases the victim with a small upward push. */
	private void let() {
		LivingEntity victim = victim();
		// The victim is resolved before its id is cleared, so the release push still reaches it.
		entityData.set(VICTIM, -1);
		if (victim != null) {
			victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 0.2, 0.0));
			victim.hurtMarked = true;
		}
	}

	/** Splash, bubble and cloud particles around a point. */
	void splash(Vec3 at, float spread, int count) {
		if (!(level() instanceof ServerLevel serverLevel)) {
			return;
		}
		serverLevel.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.3, at.z,
			count, spread, 0.4, spread, 0.2);
		serverLevel.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y - 0.5, at.z,
			count / 2, spread * 0.7, 0.3, spread * 0.7, 0.05);
		serverLevel.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.4, at.z,
			count / 4, spread * 0.6, 0.2, spread * 0.6, 0.02);
	}

	// --- Damage --------------------------------------------------------------------------------

	boolean hurtFromPart(DamageSource source, float amount) {
		return hurt(source, amount);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Excluding drowning matters because the arm lives in water and would otherwise take
		// drowning damage.
		if (source.is(DamageTypeTags.IS_DROWNING) || source.getEntity() instanceof Kraken || source.getEntity() instanceof KrakenTentacle) {
			return false; // an arm cannot drown and ignores the kraken and its arms
		}
		boolean hurt = super.hurt(source, amount);
		// Damage only counts toward breaking the grip in states 4 and 5, and the counter resets on
		// every new grip.
		if (hurt && !level().isClientSide && (state() == 4 || state() == 5)) {
			gripDamage += amount;
			if (gripDamage >= BREAK_GRIP) {
				let();
				state(6);
				playSound(SoundEvents.SLIME_HURT, 2.0F, 0.5F);
			}
		}
		return hurt;
	}

	@Override
	public void die(DamageSource source) {
		if (!level().isClientSide) {
			let();
			if (owner != null && level() instanceof ServerLevel serverLevel
				&& serverLevel.getEntity(owner) instanceof Kraken kraken) {
				kraken.tentacleCut(this);
			}
			splash(position(), 2.4F, 40);
			playSound(SoundEvents.SLIME_DEATH, 3.0F, 0.4F);
			playSound(SoundEvents.ELDER_GUARDIAN_DEATH, 2.0F, 0.7F);
		}
		super.die(source);
	}

	@Override
	protected void tickDeath() {
		// This replaces the vanilla death handling so the body stays for DEATH_TICKS ticks (48)
		// before removal.
		deathTime++;
		if (deathTime >= DEATH_TICKS && !level().isClientSide && !isRemoved()) {
			remove(RemovalReason.KILLED);
		}
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.SLIME_HURT;
	}

	@Override
	public float getVoicePitch() {
		return 0.4F + random.nextFloat() * 0.1F;
	}

	// --- Save ----------------------------------------------------------------------------------

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putByte("ArmState", (byte) state());
		if (owner != null) {
			tag.putUUID("Kraken", owner);
		}
		if (prey != null) {
			tag.putUUID("Prey", prey);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A loaded arm keeps its owner and prey but not its surge, victim or attack count, so it
		// is sent straight into the sink state.
		owner = tag.hasUUID("Kraken") ? tag.getUUID("Kraken") : null;
		prey = tag.hasUUID("Prey") ? tag.getUUID("Prey") : null;
		state(6); // arms loaded from disk sink away
	}

}
