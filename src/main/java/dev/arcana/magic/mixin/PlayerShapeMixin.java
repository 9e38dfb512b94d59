/*
 * Gives every player three synced values: a Wild Shape form id, a charge in seconds and a disguise
 * profile tag. These values change the player's size, hurt sound and display name. Form 0, charge
 * 0 and an empty tag are the defaults, and each getter returns its default while the entity data
 * is null. The size and hurt-sound hooks pass Guard.enter first and then look the form up through
 * WildShape. Any Throwable in those hooks goes to Guard.caught, so the vanilla value stands. The
 * disguise name comes from WildShapeDisguises and replaces the vanilla name only when it is
 * non-null.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.server.Shapeshifter;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.server.WildShapeDisguises;
import dev.arcana.util.Guard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stores a player's Wild Shape form, charge and disguise, and applies the form's size,
 * hurt sound and the disguise's name.
 */
@Mixin(Player.class)
public abstract class PlayerShapeMixin implements Shapeshifter {

	/**
	 * Each accessor is defined once against Player, which gives the value its own slot in every
	 * player's synched data.
	 */
	@Unique
	private static final EntityDataAccessor<Integer> ARCANA_FORM =
			SynchedEntityData.defineId(Player.class, EntityDataSerializers.INT);

	@Unique
	private static final EntityDataAccessor<Integer> ARCANA_CHARGE =
			SynchedEntityData.defineId(Player.class, EntityDataSerializers.INT);

	@Unique
	private static final EntityDataAccessor<CompoundTag> ARCANA_DISGUISE =
			SynchedEntityData.defineId(Player.class, EntityDataSerializers.COMPOUND_TAG);

	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void arcana$shapeData(SynchedEntityData.Builder builder, CallbackInfo ci) {
		// The getters and setters below rely on these entries, so each accessor needs a default
		// here.
		builder.define(ARCANA_FORM, 0);
		builder.define(ARCANA_CHARGE, 0);
		builder.define(ARCANA_DISGUISE, new CompoundTag());
	}

	@Override
	public int arcana$form() {
		SynchedEntityData data = ((Player) (Object) this).getEntityData();
		return data == null ? 0 : data.get(ARCANA_FORM);
	}

	@Override
	public void arcana$form(int id) {
		((Player) (Object) this).getEntityData().set(ARCANA_FORM, id);
	}

	@Override
	public int arcana$charge() {
		SynchedEntityData data = ((Player) (Object) this).getEntityData();
		return data == null ? 0 : data.get(ARCANA_CHARGE);
	}

	@Override
	public void arcana$charge(int seconds) {
		((Player) (Object) this).getEntityData().set(ARCANA_CHARGE, seconds);
	}

	@Override
	public CompoundTag arcana$disguise() {
		SynchedEntityData data = ((Player) (Object) this).getEntityData();
		// A fresh empty tag is the fallback, so a null entity data still yields a non-null
		// disguise.
		return data == null ? new CompoundTag() : data.get(ARCANA_DISGUISE);
	}

	/**
	 * The setter stores a copy, so later edits to the caller's tag do not reach the synced value
	 * without another set.
	 */
	@Override
	public void arcana$disguise(CompoundTag profile) {
		((Player) (Object) this).getEntityData().set(ARCANA_DISGUISE, profile.copy());
	}

	// A disguised player shows the disguise's name instead of their own.
	@Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
	private void arcana$disguiseName(CallbackInfoReturnable<Component> cir) {
		// The hook runs at RETURN, so the vanilla name is built first and then replaced. A null
		// from WildShapeDisguises keeps the vanilla name.
		Component name = WildShapeDisguises.name((Player) (Object) this);
		if (name != null) cir.setReturnValue(name);
	}

	// A shifted player takes the size of their form.
	@Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
	private void arcana$shapeSize(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		try {
			if (!Guard.enter("Wild Shape")) return;
			int id = arcana$form();
			if (id == 0) return;   // no form: default size
			// A null from WildShape.dimensions leaves the vanilla dimensions in place.
			EntityDimensions size = WildShape.dimensions(id, pose);
			if (size != null) cir.setReturnValue(size);
		} catch (Throwable failure) {
			// The failure is reported under the same rule name and swallowed, so
			// getDefaultDimensions still returns its vanilla result.
			Guard.caught("Wild Shape", failure);
		}
	}

	// A shifted player sounds like their form when hurt.
	@Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
	private void arcana$shapeHurt(DamageSource source, CallbackInfoReturnable<SoundEvent> cir) {
		try {
			if (!Guard.enter("Wild Shape")) return;
			// Unlike the size hook, this one has no check for form 0, so id 0 also goes through
			// Form.of. A null sound keeps the vanilla hurt sound.
			SoundEvent sound = WildShape.Form.of(arcana$form()).hurt();
			if (sound != null) cir.setReturnValue(sound);
		} catch (Throwable failure) {
			Guard.caught("Wild Shape", failure);
		}
	}
}
