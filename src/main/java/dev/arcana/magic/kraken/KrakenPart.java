package dev.arcana.magic.kraken;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A vulnerable part of the Kraken. Hitting one strikes the Kraken itself,
 * with the damage scaled by the part's weight, so the parts match the
 * colossus's size and can be targeted.
 */
public final class KrakenPart extends PartEntity<Kraken> {
    /**
     * The limb's name.
     */
    final String name;
    /**
     * Multiplies every hit on this part before it reaches the Kraken; 10 damage on a part weighted
     * 1.5 deals 15.
     */
    final float weight;
    /**
     * Offsets from the body's position.
     */
    final double x, y, z;

    /**
     * A fixed hitbox for the part, the same in every pose.
     */
    private final EntityDimensions size;

    KrakenPart(Kraken owner, String name, double x, double y, double z, float width, float height, float weight) {
        super(owner);
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.weight = weight;
        this.size = EntityDimensions.scalable(width, height);
        // Needed after size is set so the bounding box uses these sizes and not the defaults.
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
        // Once the Kraken dies its parts can no longer be aimed at or hit.
        return getParent().isAlive();
    }

    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean is(Entity entity) {
        // Counts the parent as this entity, so checks treat a hit part and the Kraken as one.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are rebuilt from their owner and are never written to disk on their own.
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    /**
     * A strike on a part lands on the Kraken, scaled for the limb.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Checks the part's own invulnerability before the hit is passed on to the Kraken.
        if (isInvulnerableTo(source))
            return false;
        return this.getParent().hurtFromPart(this, source, amount * this.weight);
    }
}
