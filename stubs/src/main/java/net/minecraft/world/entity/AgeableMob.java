// Stand-in for Minecraft's AgeableMob: a mob that grows up from a baby; a negative age is a baby.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }

    public void setAge(int age) {
        boolean wasBaby = isBaby();
        this.age = age;
        // Minecraft's setAge also updates the synced baby flag and calls ageBoundaryReached when
        // the age crosses zero.
        if (wasBaby != isBaby()) refreshDimensions();
    }

    @Override
    public boolean isBaby() { return age < 0; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (isAlive() && !level().isClientSide) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getInt("Age"));
    }
}
