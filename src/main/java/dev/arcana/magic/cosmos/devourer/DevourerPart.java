package dev.arcana.magic.cosmos.devourer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/** A hitbox part of {@link RegolithDevourer}; damage it takes is handed to the parent, scaled per part. */
public final class DevourerPart extends PartEntity<RegolithDevourer> {
    final String name;
    final float damageScale;
    private final EntityDimensions size;

    /**
     * The size is fixed at construction, and refreshDimensions applies it to the bounding box
     * right away.
     */
    DevourerPart(RegolithDevourer devourer, String name, float width, float height, float damageScale) {
        super(devourer);
        this.name = name;
        this.damageScale = damageScale;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /**
     * A part has no synced data of its own and nothing to save.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        // Pickable, so players can aim at and hit the part itself.
        return true;
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        // The pick result comes from the parent, so picking any part gives the devourer's item.
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits are forwarded to the parent devourer together with this part, so the parent can scale
        // the damage. An invulnerable source is rejected here and never reaches the parent.
        return !isInvulnerableTo(source) && getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // a part also counts as its parent
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written to disk on their own; their save methods are empty to match.
        return false;
    }
}
