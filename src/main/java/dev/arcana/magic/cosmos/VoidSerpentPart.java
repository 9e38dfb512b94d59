/*
 * Provides one hitbox entity of a VoidSerpent with a fixed size set at construction and no synced
 * or saved state of its own. A hit on it goes through the parent's hurtPart with the part itself
 * passed along, and pick results and identity checks resolve to the parent.
 */
package dev.arcana.magic.cosmos;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One hitbox of the {@link VoidSerpent}. Every part forwards damage to the
 * serpent, and {@link #is} treats the part and the serpent as the same entity.
 */
public final class VoidSerpentPart extends PartEntity<VoidSerpent> {
    final String name;
    final float damageScale;
    private final EntityDimensions size;

    /**
     * The size must be assigned before refreshDimensions, because that call reads it back through
     * getDimensions.
     */
    VoidSerpentPart(VoidSerpent parent, String name, float w, float h, float damageScale) {
        super(parent);
        this.name = name;
        this.damageScale = damageScale;
        this.size = EntityDimensions.scalable(w, h);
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

    /** Pickable, so aiming at a part picks the serpent. */
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A source this part is immune to is rejected here, before the parent's hurtPart is
        // reached.
        return !isInvulnerableTo(source) && getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Treats the parent as equal to this part, so code comparing entities sees a hit on any
        // part as the serpent.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the part out of saved data, which is why the save hooks above are
        // empty.
        return false;
    }
}
