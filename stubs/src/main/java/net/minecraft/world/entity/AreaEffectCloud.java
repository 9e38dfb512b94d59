// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud with a radius and duration, gone when its time is up.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity implements TraceableEntity {
    private float radius = 3.0f;
    private int duration = 600;
    private int waitTime = 20;
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public LivingEntity getOwner() { return owner; }

    @Override
    public void tick() {
        super.tick();
        // This cloud only expires. Minecraft's cloud also shrinks and gives its potion effects to
        // entities inside it.
        if (!level().isClientSide && tickCount >= waitTime + duration) discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        radius = tag.getFloat("Radius");
        duration = tag.getInt("Duration");
        waitTime = tag.getInt("WaitTime");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Radius", radius);
        tag.putInt("Duration", duration);
        tag.putInt("WaitTime", waitTime);
    }
}
