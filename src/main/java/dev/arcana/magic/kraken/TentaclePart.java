/*
 * Square hitbox entity for one segment of a KrakenTentacle, which creates it with a width and
 * moves it each tick in placeParts. It keeps no synced or saved data of its own, and aiming,
 * identity and damage all defer to the parent arm.
 */
package dev.arcana.magic.kraken;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/** Hitbox part for one of the arm's 10 segments; damage relays to the arm. */
public final class TentaclePart extends PartEntity<KrakenTentacle> {
	private final EntityDimensions size;

	TentaclePart(KrakenTentacle parent, float width) {
		super(parent);
		this.size = EntityDimensions.scalable(width, width);
		// Must come after size is assigned, because getDimensions reads size to rebuild the box.
		refreshDimensions();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	public boolean isPickable() {
		return getParent().isAlive();
	}

	@Override
	public ItemStack getPickResult() {
		return getParent().getPickResult();
	}

	@Override
	public boolean is(Entity entity) {
		// Checks that compare an entity against the arm also match any of its parts.
		return this == entity || getParent() == entity;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return size;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Runs through the arm's hurt, so its drowning and kraken immunity and the grip-break
		// tally apply to part hits.
		return !isInvulnerableTo(source) && getParent().hurtFromPart(source, amount);
	}
}
