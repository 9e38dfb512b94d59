// Stand-in for Minecraft's PrimedTnt: lit TNT that falls and explodes when its fuse runs out.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity implements TraceableEntity {
    private int fuse = 80;
    /**
     * Nothing here sets the owner, so getOwner gives null, unlike the game's, whose lighting
     * constructor stores who lit it.
     */
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
        blocksBuilding = true;
    }

    /**
     * Defines nothing, unlike the game's PrimedTnt, which syncs its fuse to clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public LivingEntity getOwner() { return owner; }

    @Override
    protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        if (--fuse <= 0) {
            discard();
            if (!level().isClientSide) level().explode(this, getX(), getY(0.0625), getZ(), 4.0f, Level.ExplosionInteraction.TNT);
        }
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("fuse", (short) fuse); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { fuse = tag.getShort("fuse"); }
}
