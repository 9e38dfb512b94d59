// Stand-in for Minecraft's Ghast: a flying monster that charges and shoots fireballs of a set explosion power.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Ghast extends FlyingMob implements Enemy {
    private int explosionPower = 1;
    private boolean charging;

    public Ghast(EntityType<? extends Ghast> type, Level level) {
        super(type, level);
    }

    public boolean isCharging() { return charging; }

    public void setCharging(boolean charging) { this.charging = charging; }

    public int getExplosionPower() { return explosionPower; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("ExplosionPower", (byte) explosionPower);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ExplosionPower", 99)) explosionPower = tag.getByte("ExplosionPower");
    }
}
