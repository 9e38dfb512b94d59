// Stand-in for Minecraft's AbstractHorse: horses and their kin, which can be tamed, eat and rear up.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean eating;
    private boolean standing;
    private boolean tamed;
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean isEating() { return eating; }

    public void setEating(boolean eating) { this.eating = eating; }

    public boolean isStanding() { return standing; }

    /**
     * Rearing here leaves eating as it is, whereas Minecraft's setStanding(true) also stops
     * eating.
     */
    public void setStanding(boolean standing) { this.standing = standing; }

    @Override
    public UUID getOwnerUUID() { return owner; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", tamed);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
    }
}
