/*
 * Simulates a server-side water projectile that deals damage on impact and can place water.
 * execute (player casts) and launchMob (mobs) build and fire the shot. tick then sweeps it each
 * tick against blocks and entities and hands the nearest hit to impact, which applies damage,
 * optional water placement, particles and sound, then removes the shot. Size, tier and powered
 * flag are synced entity data so clients can draw and size it. Damage, range, distance traveled
 * and age live only on the server, are saved to NBT and are clamped when loaded. tick removes the
 * shot once traveled reaches range or age reaches 80 ticks.
 */
package dev.arcana.magic.watershot;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Server-simulated water shot. Impacts splash and, at higher mastery tiers,
 * place source water only in empty blocks.
 */
public final class WaterShotProjectile extends Projectile implements DeflectableProjectile {
	/**
	 * Diameter of the shot, default 0.36; when it changes, onSyncedDataUpdated resizes the hitbox
	 * on the receiving side.
	 */
	private static final EntityDataAccessor<Float> SIZE =
			SynchedEntityData.defineId(WaterShotProjectile.class, EntityDataSerializers.FLOAT);
	/**
	 * Evolution tier; above zero, player-owned impacts place water, and it scales splash particle
	 * count and sound.
	 */
	private static final EntityDataAccessor<Integer> TIER =
			SynchedEntityData.defineId(WaterShotProjectile.class, EntityDataSerializers.INT);
	/**
	 * True when the caster was under water at launch; adds bubble particles on impact.
	 */
	private static final EntityDataAccessor<Boolean> POWERED =
			SynchedEntityData.defineId(WaterShotProjectile.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Fallback damage of 5 is also what load uses when the saved value is not finite.
	 */
	private float damage = 5f;
	private double range = 48;
	/**
	 * Distance moved so far; tick compares it with range each tick.
	 */
	private double traveled;
	/**
	 * Ticks lived; tick removes the shot at 80.
	 */
	private int age;
	/**
	 * Start point; launchPosition falls back to the current position while this is still null.
	 */
	private Vec3 launch;

	@Override
	public String arcanaSpell() {
		return "arcana:water_shot";
	}

	@Override
	public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
	}

	/**
	 * A turned shot gets its full range back and, with age capped at 40, at least 40 more ticks
	 * before the 80-tick limit.
	 */
	@Override
	public void arcanaClashTurn(LivingEntity quarry) {
		traveled = 0;
		age = Math.min(age, 40);
	}

	@Override
	public double arcanaDeflectionThreat() {
		return damage;
	}

	/**
	 * Without gravity the shot flies in a straight line along its delta movement.
	 */
	public WaterShotProjectile(EntityType<? extends WaterShotProjectile> type, Level level) {
		super(type, level);
		setNoGravity(true);
	}

	/** Launches the same projectile from a Mob. */
	public static void launchMob(Mob owner, Vec3 origin, Vec3 aim, float damage, double range) {
		WaterShotProjectile shot = new WaterShotProjectile(WaterShotContent.PROJECTILE, owner.level());
		shot.setOwner(owner);
		shot.setPos(origin);
		shot.launch = origin;
		// A mob under water fires a powered shot: damage 4 becomes 6, and speed is 1.65 instead of
		// 1.1. Size and tier keep their defaults, so mob shots never place water.
		boolean powered = owner.isUnderWater();
		shot.damage = damage * (powered ? 1.5f : 1f);
		shot.range = range;
		shot.entityData.set(POWERED, powered);
		shot.setDeltaMovement(aim.subtract(origin).normalize().scale(powered ? 1.65 : 1.1));
		owner.level().addFreshEntity(shot);
		owner.level().playSound(null, owner.blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
				SoundSource.HOSTILE, 0.65f, 1.25f);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(SIZE, 0.36f);
		builder.define(TIER, 0);
		builder.define(POWERED, false);
	}

	public float visualSize() {
		return entityData.get(SIZE);
	}

	public int masteryTier() {
		return entityData.get(TIER);
	}

	public boolean powered() {
		return entityData.get(POWERED);
	}

	public Vec3 launchPosition() {
		return launch == null ? position() : launch;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return EntityDimensions.scalable(visualSize(), visualSize());
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (SIZE.equals(key)) {
			refreshDimensions();
		}
	}

	/**
	 * On the client, the launch point is wherever the spawn packet placed the entity.
	 */
	@Override
	public void recreateFromPacket(ClientboundAddEntityPacket packet) {
		super.recreateFromPacket(packet);
		launch = position();
	}

	/**
	 * Water currents would otherwise push the shot off its line.
	 */
	@Override
	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public boolean isOnFire() {
		return false;
	}

	/** Fires a water shot from the caster's main hand toward the aimed point. */
	public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
		ServerPlayer owner = cast.caster;
		ServerLevel level = owner.serverLevel();
		if (!owner.isAlive() || owner.isSpectator()) {
			return;
		}
		Vec3 look = owner.getLookAngle().normalize();
		Vec3 eye = owner.getEyePosition();
		// Action range is clamped to 1..48, and a non-finite range becomes 48; for example, 60
		// gives 48 and 0.2 gives 1.
		double reach = Double.isFinite(action.range()) ? Math.clamp(action.range(), 1.0, 48.0) : 48.0;
		// The aim endpoint is cut short at the first unloaded, out-of-height or out-of-border
		// point, so the block clip below never reaches into unloaded chunks.
		Vec3 endpoint = loadedAim(level, eye, look, reach);
		BlockHitResult block = level.clip(new ClipContext(
				eye, endpoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		Vec3 aim = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : endpoint;
		double nearest = eye.distanceToSqr(aim);

		// Scans living, pickable, non-friendly entities in a box stretched along the look by
		// reach. Each one's pick-inflated box is clipped from the eye to the current aim, and the
		// eye counts as the contact if it is already inside. The nearest contact replaces aim, so
		// a target in front of a wall takes priority.
		for (Entity target : level.getEntities(owner,
				owner.getBoundingBox().expandTowards(look.scale(reach)).inflate(1),
				entity -> entity instanceof LivingEntity && entity.isAlive() && entity.isPickable()
						&& !entity.isSpectator() && !SummonAction.friendly(owner, entity))) {
			AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
			var hit = bounds.contains(eye) ? Optional.of(eye) : bounds.clip(eye, aim);
			if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
				aim = hit.get();
				nearest = eye.distanceToSqr(aim);
			}
		}

		// The muzzle sits 0.12 blocks to the main-hand side, 0.42 below the eye and 0.6 forward,
		// all scaled by the caster's scale. A left main arm flips the sideways offset.
		double yaw = Math.toRadians(owner.getYRot());
		double side = owner.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
		Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
		Vec3 muzzle = eye.add(right.scale(0.12 * owner.getScale() * side))
				.add(0, -0.42 * owner.getScale(), 0)
				.add(look.scale(0.6 * owner.getScale()));
		// If a block lies between the eye and the muzzle, the muzzle moves to the hit point,
		// nudged 0.02 back toward the eye, and the shot impacts right after spawning.
		BlockHitResult muzzleBlock = level.clip(new ClipContext(
				eye, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				owner));
		boolean obstructed = muzzleBlock.getType() == HitResult.Type.BLOCK;
		if (obstructed) {
			muzzle = muzzleBlock.getLocation().add(eye.subtract(muzzle).normalize().scale(0.02));
		}

		int mastery = SpellMastery.level(owner, "arcana:water_shot");
		int tier = SpellEvolution.tier(owner, "arcana:water_shot");
		boolean powered = owner.isUnderWater();
		WaterShotProjectile shot = new WaterShotProjectile(WaterShotContent.PROJECTILE, level);
		shot.setOwner(owner);
		shot.entityData.set(SIZE, WaterShotBalance.diameter(mastery, tier));
		shot.entityData.set(TIER, tier);
		shot.entityData.set(POWERED, powered);
		// Action damage is clamped to 0..1000 (non-finite becomes 5) before the mastery, tier and
		// powered multiplier is applied.
		shot.damage = (float) (finite(action.damage(), 0, 1000, 5)
				* WaterShotBalance.damageMultiplier(mastery, tier, powered));
		shot.range = reach;
		shot.setPos(muzzle);
		shot.launch = muzzle;

		Vec3 direction = aim.subtract(muzzle);
		// When aim and muzzle are within 0.001 blocks, the look vector is used so shoot gets a
		// usable direction.
		if (direction.lengthSqr() < 0.000001) {
			direction = look;
		}
		shot.shoot(direction.x, direction.y, direction.z,
				(float) WaterShotBalance.speed(mastery, tier, powered), 0);
		// A refused spawn returns before any sound plays or impact runs.
		if (!level.addFreshEntity(shot)) {
			return;
		}
		level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
				SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS,
				0.42f, powered ? 1.45f : 1.7f);
		level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
				SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS,
				0.45f, 1.6f);
		// The wall impact goes through the projectile-impact event. If the event is cancelled and
		// the shot was not deflected this tick, the shot is discarded; a deflected shot stays
		// alive.
		if (obstructed) {
			if (!EventHooks.onProjectileImpact(shot, muzzleBlock)) {
				shot.impact(muzzleBlock);
			} else if (!DeflectingAura.wasDeflectedThisTick(shot)) {
				shot.discard();
			}
		}
	}

	/**
	 * Steps 0.5 blocks at a time, with the last step clamped to range, and keeps the last point
	 * that is loaded, within build height and inside the border. It returns start if the first
	 * step already fails. With range 1.2 it tests 0.5, 1.0 and 1.2, then stops.
	 */
	private static Vec3 loadedAim(
			ServerLevel level, Vec3 start, Vec3 direction, double range) {
		Vec3 end = start;
		for (double distance = 0.5; distance < range + 0.5; distance += 0.5) {
			Vec3 next = start.add(direction.scale(Math.min(distance, range)));
			BlockPos pos = BlockPos.containing(next);
			if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
					|| !level.getWorldBorder().isWithinBounds(pos)) {
				break;
			}
			end = next;
		}
		return end;
	}

	@Override
	protected boolean canHitEntity(Entity target) {
		// The owner is the reflecting player after a deflection, otherwise the original living
		// owner; with no owner, nothing can be hit.
		LivingEntity original = getOwner() instanceof LivingEntity living ? living : null;
		ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
		LivingEntity owner = reflected == null ? original : reflected;
		return target instanceof LivingEntity && target.isAlive() && !target.isSpectator()
				&& target.isPickable() && !DeflectingAura.ignores(this, target)
				&& super.canHitEntity(target) && owner != null && target != owner
				&& !MobSpellcasting.friendly(owner, target);
	}

	@Override
	public void tick() {
		Vec3 start = position();
		Vec3 motion = getDeltaMovement();
		// A non-finite speed, or a speed above 8 blocks per tick (squared length over 64), removes
		// the shot before it moves.
		if (!Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() > 64 || age >= 80 || traveled >= range) {
			discard();
			return;
		}
		// The step is capped at the remaining range, so the shot never travels past it.
		double distance = Math.min(motion.length(), range - traveled);
		Vec3 end = start.add(motion.normalize().scale(distance));
		// On the server the shot is removed if its owner is missing, dead, a spectator, in another
		// level, or a player object no longer registered under its UUID. It is also removed if the
		// chunks along this step are not loaded.
		if (!level().isClientSide && (!(getOwner() instanceof LivingEntity owner)
				|| !owner.isAlive() || owner.isSpectator()
				|| owner instanceof ServerPlayer player
					&& player.server.getPlayerList().getPlayer(player.getUUID()) != player
				|| owner.level() != level() || !loadedSweep(start, end))) {
			discard();
			return;
		}
		super.tick();
		age++;

		// Hit detection runs only on the server; clients just advance the position.
		if (!level().isClientSide) {
			BlockHitResult block = level().clip(new ClipContext(
					start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			Vec3 stop = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
			HitResult nearestHit = block;
			double nearest = start.distanceToSqr(stop);
			// Entity boxes are inflated by pick radius plus half the shot size, and only contacts
			// nearer than the block hit are kept. visibleContact then drops contacts that the
			// inflation would let reach around a wall.
			AABB bounds = new AABB(start, end).inflate(visualSize() * 0.5 + 1);
			for (Entity target : level().getEntities(this, bounds, this::canHitEntity)) {
				AABB box = target.getBoundingBox().inflate(target.getPickRadius() + visualSize() * 0.5);
				var hit = box.contains(start) ? Optional.of(start) : box.clip(start, stop);
				if (hit.isEmpty() || start.distanceToSqr(hit.get()) >= nearest) {
					continue;
				}
				if (!visibleContact(start, hit.get(), target)) {
					continue;
				}
				nearest = start.distanceToSqr(hit.get());
				nearestHit = new EntityHitResult(target, hit.get());
			}
			// On a hit, the shot snaps to the contact point and returns without moving further,
			// whether impact runs, the event cancels it, or it was deflected.
			if (nearestHit.getType() != HitResult.Type.MISS) {
				setPos(nearestHit.getLocation());
				if (!EventHooks.onProjectileImpact(this, nearestHit)) {
					impact(nearestHit);
				} else if (!DeflectingAura.wasDeflectedThisTick(this)) {
					discard();
				}
				return;
			}
		}

		// With range 48, speed 3 and traveled 46.5, the step is 1.5, traveled reaches 48, and the
		// shot is discarded here.
		setPos(end);
		traveled += distance;
		updateRotation();
		if (traveled >= range || age >= 80) {
			discard();
		}
	}

	/**
	 * Clamps the contact into the entity's real, uninflated box to get the nearest body point. The
	 * contact counts only if the block clip from start to that point misses.
	 */
	private boolean visibleContact(Vec3 start, Vec3 contact, Entity target) {
		AABB actual = target.getBoundingBox();
		Vec3 body = new Vec3(Mth.clamp(contact.x, actual.minX, actual.maxX),
				Mth.clamp(contact.y, actual.minY, actual.maxY),
				Mth.clamp(contact.z, actual.minZ, actual.maxZ));
		return level().clip(new ClipContext(start, body, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Both ends must be within build height and the world border, and every chunk overlapping the
	 * inflated swept box must be loaded. Shifting right by 4 turns block coordinates into chunk
	 * coordinates, and shifting left by 4 gives each chunk's corner block.
	 */
	private boolean loadedSweep(Vec3 start, Vec3 end) {
		if (level().isOutsideBuildHeight(BlockPos.containing(start))
				|| level().isOutsideBuildHeight(BlockPos.containing(end))
				|| !level().getWorldBorder().isWithinBounds(BlockPos.containing(start))
				|| !level().getWorldBorder().isWithinBounds(BlockPos.containing(end))) {
			return false;
		}
		AABB bounds = new AABB(start, end).inflate(visualSize() * 0.5 + 1);
		int minX = Mth.floor(bounds.minX) >> 4;
		int maxX = Mth.floor(bounds.maxX) >> 4;
		int minZ = Mth.floor(bounds.minZ) >> 4;
		int maxZ = Mth.floor(bounds.maxZ) >> 4;
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				if (!level().hasChunkAt(new BlockPos(x << 4, 0, z << 4))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The isRemoved check keeps a shot that was already discarded from applying a second impact.
	 */
	private void impact(HitResult hit) {
		if (!(level() instanceof ServerLevel level)
				|| !(getOwner() instanceof LivingEntity owner) || isRemoved()) {
			return;
		}
		ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
		if (reflected != null) {
			owner = reflected;
		}
		Vec3 at = hit.getLocation();
		// Damage is attempted only on a non-friendly living target. Mastery and owner-hit credit
		// are given only when hurt reports the damage landed.
		if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target
				&& !MobSpellcasting.friendly(owner, target)
				&& target.hurt(damageSources().mobProjectile(this, owner), damage)) {
			// A damaging hit puts out a burning target.
			target.clearFire();
			if (owner instanceof ServerPlayer player) {
				SummonAction.ownerHit(player, target);
				SpellMastery.combat(player, "arcana:water_shot");
			}
		}
		// Water placement depends on tier and a player owner, not on whether damage was dealt.
		if (masteryTier() > 0 && owner instanceof ServerPlayer player) {
			placeWater(player, hit);
		}
		WaterShotVisuals.impact(level, at, visualSize(), masteryTier(), powered());
		level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z,
				8 + masteryTier() * 5, visualSize() * 0.35, visualSize() * 0.35, visualSize() * 0.35, 0.035);
		if (powered()) {
			level.sendParticles(ParticleTypes.BUBBLE, at.x, at.y, at.z,
					8, visualSize() * 0.35, visualSize() * 0.35, visualSize() * 0.35, 0.025);
		}
		// Volume rises and pitch falls with tier; tier 2 gives volume 0.75 and pitch 1.02.
		level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_SPLASH,
				SoundSource.PLAYERS, 0.55f + masteryTier() * 0.1f, 1.3f - masteryTier() * 0.14f);
		discard();
	}

	private void placeWater(ServerPlayer owner, HitResult hit) {
		ServerLevel level = owner.serverLevel();
		Vec3 at = hit.getLocation();
		// In an ultra-warm dimension, only extinguish sound and smoke are shown and no water is
		// placed.
		if (level.dimensionType().ultraWarm()) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
					SoundSource.PLAYERS, 0.45f, 1.4f);
			level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.02);
			return;
		}
		if (owner.isSpectator() || !owner.getAbilities().mayBuild) {
			return;
		}
		// For a block hit, water starts in the cell in front of the struck face; for an entity
		// hit, in the entity's block. The support direction is that face, or UP for other hits, so
		// the support is the block below.
		BlockPos origin = hit instanceof BlockHitResult block
				? block.getBlockPos().relative(block.getDirection())
				: hit instanceof EntityHitResult entity ? entity.getEntity().blockPosition()
				: BlockPos.containing(at);
		Direction direction = hit instanceof BlockHitResult block ? block.getDirection() : Direction.UP;
		BlockState water = Blocks.WATER.defaultBlockState();
		// Offsets spread only horizontally. Each position is skipped unless it is inside build
		// height, loaded, inside the border, interactable by the owner, empty and not
		// shield-protected.
		for (WaterShotBalance.Offset offset : WaterShotBalance.waterOffsets(masteryTier())) {
			BlockPos pos = origin.offset(offset.x(), 0, offset.z());
			if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
					|| !level.getWorldBorder().isWithinBounds(pos)
					|| !level.mayInteract(owner, pos) || !owner.mayInteract(level, pos)
					|| !level.isEmptyBlock(pos)
					|| ProtectionShields.protects(level, pos)) {
				continue;
			}
			// The supporting block the water is placed against must be loaded.
			BlockPos against = pos.relative(direction.getOpposite());
			if (!level.hasChunkAt(against)) {
				continue;
			}
			BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
			// The place event reports water as both the placed block and the new state.
			BlockEvent.EntityPlaceEvent placement = new BlockEvent.EntityPlaceEvent(
					snapshot, level.getBlockState(against), owner) {
				@Override
				public BlockState getPlacedBlock() {
					return water;
				}

				@Override
				public BlockState getState() {
					return water;
				}
			};
			// Listeners may cancel the placement; re-check the block afterwards
			// since a listener may also have changed it.
			if (!NeoForge.EVENT_BUS.post(placement).isCanceled() && level.isEmptyBlock(pos)) {
				level.setBlockAndUpdate(pos, water);
			}
		}
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putFloat("WaterDamage", damage);
		tag.putFloat("WaterSize", visualSize());
		tag.putInt("WaterTier", masteryTier());
		tag.putBoolean("WaterPowered", powered());
		tag.putDouble("WaterRange", range);
		tag.putDouble("WaterTraveled", traveled);
		tag.putInt("WaterAge", age);
		// The launch point is written only when one is known; load falls back to the current
		// position when it is absent.
		if (launch != null) {
			tag.putDouble("LaunchX", launch.x);
			tag.putDouble("LaunchY", launch.y);
			tag.putDouble("LaunchZ", launch.z);
		}
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Every loaded value is clamped. A non-finite traveled becomes 48, which is at or above
		// any range, so the next tick removes the shot; an age of 80 does the same.
		damage = (float) finite(tag.getFloat("WaterDamage"), 0, 1000, 5);
		entityData.set(SIZE, (float) finite(tag.getFloat("WaterSize"), 0.1, 2, 0.36));
		entityData.set(TIER, WaterShotBalance.tier(tag.getInt("WaterTier")));
		entityData.set(POWERED, tag.getBoolean("WaterPowered"));
		range = finite(tag.getDouble("WaterRange"), 1, 48, 48);
		traveled = finite(tag.getDouble("WaterTraveled"), 0, 48, 48);
		age = Math.clamp(tag.getInt("WaterAge"), 0, 80);
		// Each launch coordinate outside ±3e7, or not finite, falls back to that axis of the
		// current position.
		launch = tag.contains("LaunchX") ? new Vec3(
				finite(tag.getDouble("LaunchX"), -3e7, 3e7, getX()),
				finite(tag.getDouble("LaunchY"), -3e7, 3e7, getY()),
				finite(tag.getDouble("LaunchZ"), -3e7, 3e7, getZ())) : position();
	}

	/**
	 * Non-finite input returns the fallback, and anything else is clamped: NaN with fallback 5
	 * gives 5, and 2000 with max 1000 gives 1000.
	 */
	private static double finite(double value, double min, double max, double fallback) {
		return Double.isFinite(value)
				? Math.clamp(value, min, max)
				: fallback;
	}
}
