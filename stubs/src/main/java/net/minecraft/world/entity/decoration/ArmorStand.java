// Stand-in for Minecraft's ArmorStand: a stand that wears armour, with no AI, and optional base plate, arms and small size.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean noBasePlate;
    private boolean showArms;
    private boolean small;
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }

    @Override
    public boolean isPickable() { return super.isPickable() && !marker; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean isAffectedByPotions() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        // Any hit breaks it at once; the game's armor stand needs two player punches within five
        // ticks, burns down in fire, and drops itself and its gear.
        kill();
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("NoBasePlate", noBasePlate);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("Small", small);
        tag.putBoolean("Marker", marker);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noBasePlate = tag.getBoolean("NoBasePlate");
        showArms = tag.getBoolean("ShowArms");
        small = tag.getBoolean("Small");
        marker = tag.getBoolean("Marker");
    }
}
