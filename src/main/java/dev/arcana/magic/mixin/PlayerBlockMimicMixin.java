/*
 * Adds a synced integer mimic id to every player, where -1 means no mimic, and uses it to change
 * the hitbox and to halt movement. The id lives in the player's synched entity data, so the getter
 * and setter depend on the entry defined in defineSynchedData. Any id of 0 or more replaces the
 * default dimensions with BlockMimicry.DIMENSIONS. Travel is skipped whenever BlockMimicry.rooted
 * reports the player.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.blockmimic.BlockMimic;
import dev.arcana.magic.blockmimic.BlockMimicry;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stores a player's mimic id and stops their travel while they are rooted. */
@Mixin(Player.class)
public abstract class PlayerBlockMimicMixin implements BlockMimic {

	/**
	 * The accessor is defined against Player, so every player gets a slot for the id in synched
	 * data.
	 */
	@Unique
	private static final EntityDataAccessor<Integer> ARCANA_MIMIC =
			SynchedEntityData.defineId(Player.class, EntityDataSerializers.INT);

	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void arcana$mimicData(SynchedEntityData.Builder builder, CallbackInfo ci) {
		builder.define(ARCANA_MIMIC, -1);
	}

	@Override
	public int arcana$mimic() {
		// When the entity data is still null, the getter answers -1, as if no mimic were set.
		SynchedEntityData data = ((Player) (Object) this).getEntityData();
		return data == null ? -1 : data.get(ARCANA_MIMIC);
	}

	@Override
	public void arcana$mimic(int id) {
		((Player) (Object) this).getEntityData().set(ARCANA_MIMIC, id);
	}

	// While a mimic id is set, the hitbox takes the mimic size.
	@Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
	private void arcana$mimicDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		// The pose is ignored, so ids 0 and 5 both give the same size in every pose, while -1
		// keeps the vanilla size.
		if (arcana$mimic() >= 0) cir.setReturnValue(BlockMimicry.DIMENSIONS);
	}

	// Rooted mimics neither travel nor keep their motion.
	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void arcana$mimicStill(Vec3 input, CallbackInfo ci) {
		Player player = (Player) (Object) this;
		if (BlockMimicry.rooted(player)) {
			player.setDeltaMovement(Vec3.ZERO);
			ci.cancel();
		}
	}
}
