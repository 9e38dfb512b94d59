// Stand-in for Minecraft's EnderDragonPart: a named part of the ender dragon; hits on it go to the dragon.
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;
    private final EntityDimensions size;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.getType(), parent.level());
        this.size = EntityDimensions.scalable(width, height);
        this.parentMob = parent;
        this.name = name;
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public boolean isPickable() { return true; }

    /**
     * Goes to the dragon's plain hurt; the game uses its per-part hurt, which cuts damage to parts
     * other than the head.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source) && parentMob.hurt(source, amount); }

    @Override
    public boolean is(Entity other) { return this == other || parentMob == other; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return size; }

    @Override
    public boolean shouldBeSaved() { return false; }
}
