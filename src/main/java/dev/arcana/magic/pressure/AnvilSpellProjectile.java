/*
 * A falling anvil that a player spell or a mob summons above a target. origin finds the spawn
 * point, initialize or dropMob sets the owner, position, a slow downward start and the damage, and
 * tick then applies the anvil's own gravity, tests the move vector for hits and passes them to
 * impact. Hits are filtered and credited through DeflectingAura.combatOwner, so a deflected anvil
 * hurts what its reflector is hostile to. The anvil is discarded on impact, after 200 ticks, when
 * its owner is gone, below the world, or before entering unloaded space.
 */
package dev.arcana.magic.pressure;

import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class AnvilSpellProjectile extends Projectile implements DeflectableProjectile {
	/**
	 * Kept until initialize or dropMob overwrites it, and reported as the deflection threat.
	 */
	private float damage = 12;

	public AnvilSpellProjectile(EntityType<? extends AnvilSpellProjectile> type, Level level) {
		super(type, level);
		// Vanilla gravity is off because tick applies its own downward acceleration.
		setNoGravity(true);
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
	/**
	 * The box is built around the position point rather than from entity dimensions: 0.9 wide and
	 * 1.0 tall, centred on the position.
	 */
	@Override protected AABB makeBoundingBox() { return new AABB(position(), position()).inflate(0.45, 0.5, 0.45); }

	/** Highest free spot straight above the target, up to 28 blocks over its head. */
	public static Vec3 origin(LivingEntity p, LivingEntity target) {
		ServerLevel level = (ServerLevel) p.level();
		Vec3 at = target.position().add(0, target.getBbHeight() + 0.55, 0);
		Vec3 best = null;
		// Steps up 0.25 blocks at a time, 113 checks from 0 to 28, and stops at the first spot
		// that is unloaded or blocked. The result is therefore the last clear step below the first
		// obstruction.
		for (double height = 0; height <= 28.0; height += 0.25) {
			Vec3 next = at.add(0, height, 0);
			AABB box = new AABB(next, next).inflate(0.46, 0.5, 0.46);
			if (!FireWorld.loaded(level, BlockPos.containing(next.add(0, 0.5, 0)))
					|| !FireWorld.loaded(level, box) || !level.noCollision(box)) break;
			best = next;
		}
		// This is reached when even the first spot just above the head is blocked; dropMob turns
		// an IllegalStateException from here into false.
		if (best == null) throw Refusal.of("arcana.pressure.refusal.no_anvil_room");
		return best;
	}

	void initialize(ServerPlayer owner, Vec3 pos, int mastery) {
		setOwner(owner);
		setPos(pos);
		setDeltaMovement(0, -0.08, 0);
		// Mastery scales the damage from 12 at mastery 0 to 28 at mastery 10.
		damage = PressureBalance.anvilDamage(mastery);
	}

	public static boolean dropMob(Mob owner, LivingEntity target, float damage) {
		Vec3 origin;
		try { origin = origin(owner, target); }
		catch (IllegalStateException noRoom) { return false; }
		AnvilSpellProjectile anvil = new AnvilSpellProjectile(PressureContent.ANVIL, owner.level());
		anvil.setOwner(owner);
		anvil.setPos(origin);
		anvil.setDeltaMovement(0, -0.08, 0);
		anvil.damage = damage;
		// Returns false when the level refuses the entity, so the summon sound plays only for an
		// anvil that was actually added.
		if (!owner.level().addFreshEntity(anvil)) return false;
		PressureVisuals.sound((ServerLevel) owner.level(), origin, "anvil_summon", 1.0F, 0.85F);
		return true;
	}

	private static boolean mobHostile(Mob mob, LivingEntity e) {
		return MobSpellcasting.enemy(mob, e) && !(e instanceof ArmorStand)
				&& !ProtectionShields.shelters(e, mob.getEyePosition(), mob);
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		// A reflected anvil follows its reflector's hostility rules instead of the mob's.
		if (DeflectingAura.reflectedOwner(this) == null && getOwner() instanceof Mob mob) {
			return entity instanceof LivingEntity living && mobHostile(mob, living)
					&& super.canHitEntity(entity);
		}
		return entity instanceof LivingEntity living
				&& DeflectingAura.combatOwner(this)
						instanceof ServerPlayer p
				&& PressureSpells.hostile(p, living)
				&& !DeflectingAura.ignores(this, entity)
				&& super.canHitEntity(entity);
	}

	@Override public boolean isPushedByFluid() { return false; }
	@Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128 * 128; }

	/** Nudges the anvil 0.8 blocks along the deflection direction. */
	@Override
	public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
		setPos(position().add(outgoing.normalize().scale(0.8)));
	}

	@Override public double arcanaDeflectionThreat() { return damage; }

	@Override
	public void tick() {
		if (level().isClientSide) { super.tick(); return; }
		Guard.run("Anvil", () -> {
			super.tick();
			Entity owner = getOwner();
			// A player owner must be alive and connected. Any other owner must be a mob that is
			// not removed and is in the same level; otherwise the anvil is discarded.
			boolean ownerPresent = owner instanceof ServerPlayer player
					? player.isAlive() && !player.hasDisconnected()
					: getOwner() instanceof Mob mob
							&& !mob.isRemoved() && mob.level() == level();
			if (tickCount > 200 || !ownerPresent || getY() < level().getMinBuildHeight() - 2) {
				discard();
				return;
			}
			// On a tick when the aura moved it, the anvil skips its own acceleration and movement,
			// so the nudge stands.
			if (DeflectingAura.wasDeflectedThisTick(this)) return;
			Vec3 velocity = getDeltaMovement();
			// Horizontal speed decays 1% per tick, and vertical speed gains 0.115 downward, capped
			// at -2.7. Starting from -0.08, the cap is reached after about 23 ticks.
			velocity = new Vec3(velocity.x * 0.99, Math.max(-2.7, velocity.y - 0.115), velocity.z * 0.99);
			setDeltaMovement(velocity);
			HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
			if (hit.getType() != HitResult.Type.MISS) {
				// Other mods may cancel a projectile impact before it reaches
				// gameplay consumers, exactly like vanilla projectiles.
				if (!EventHooks.onProjectileImpact(this, hit)) impact(hit);
				// Returns after any hit, even a cancelled one, so the anvil does not move on that
				// tick and is tested again on the next.
				return;
			}
			Vec3 next = position().add(velocity);
			// The destination is checked before moving, so an anvil never steps into unloaded
			// space.
			if (!FireWorld.loaded((ServerLevel) level(), next)) {
				discard();
				return;
			}
			setPos(next);
		});
		// When Guard reports Anvil as off after the run, the anvil is discarded.
		if (Guard.off("Anvil")) discard();
	}

	private void impact(HitResult hit) {
		Entity authority = DeflectingAura.combatOwner(this);
		// Damage and credit go to the combat owner, which for a deflected
		// anvil is the reflector rather than the original caster.
		if (authority instanceof Mob mob
				&& level() instanceof ServerLevel level) {
			// target stays null on a block hit or a non-hostile entity, and the visual then uses
			// the mob's own UUID as its target.
			UUID target = null;
			if (hit instanceof EntityHitResult entity
					&& entity.getEntity() instanceof LivingEntity living
					&& mobHostile(mob, living)) {
				target = living.getUUID();
				living.hurt(level.damageSources().thrown(this, mob), damage);
			}
			Vec3 at = hit.getLocation();
			PressureVisuals.send(level, UUID.randomUUID(), mob.getUUID(), target == null
					? mob.getUUID() : target, at, at, 5, 1.8, 0, 0, 44, 1, false);
			PressureVisuals.sound(level, at, "anvil_shatter", 1.2F, 0.78F);
			PressureVisuals.sound(level, at, "anvil_impact", 1.0F, 0.7F);
			discard();
			return;
		}
		if (authority instanceof ServerPlayer p) {
			UUID target = null; float dealt = 0;
			if (hit instanceof EntityHitResult entity
					&& entity.getEntity() instanceof LivingEntity living
					&& PressureSpells.hostile(p, living)) {
				target = living.getUUID();
				float before = living.getHealth();
				living.hurt(level().damageSources().thrown(this, p), damage);
				// dealt is the health actually lost, clamped at 0, so damage that was absorbed or
				// cancelled reports 0 to PressureSpells.impact.
				dealt = Math.max(0, before - living.getHealth());
			}
			Vec3 at = hit.getLocation();
			PressureSpells.impact(p, at, target, dealt);
			PressureVisuals.send(p.serverLevel(), UUID.randomUUID(), p.getUUID(), target == null ? p.getUUID() : target,
					at, at, 5, 1.8, 0, 0, 44, 1, false);
			PressureVisuals.sound(p.serverLevel(), at, "anvil_shatter", 1.2F, 0.78F);
			PressureVisuals.sound(p.serverLevel(), at, "anvil_impact", 1.0F, 0.7F);
			discard();
			return;
		}
		// An anvil whose combat owner is neither a mob nor a player vanishes without damage,
		// visuals or sound.
		discard();
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A projectile restored from a save is past its lifetime and is discarded on its next tick.
		tickCount = 201;
	}

}
