// Stand-in for Minecraft's TamableAnimal: an animal a player can tame, then order to sit.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        this.tame = tame;
        // TamableAnimal here sets only the tame flag and the owner. Vanilla also fires the
        // tame-animal advancement trigger when the player is a server player.
        if (applyTamingSideEffects) applyTamingSideEffects();
    }

    protected void applyTamingSideEffects() { }

    public boolean isOrderedToSit() { return orderedToSit; }

    public boolean isInSittingPose() { return inSittingPose; }

    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID owner) { this.ownerUUID = owner; }

    public void tame(net.minecraft.world.entity.player.Player player) {
        setTame(true, true);
        setOwnerUUID(player.getUUID());
    }

    public boolean unableToMoveToOwner() { return isOrderedToSit() || isPassenger() || mayBeLeashed() || getOwner() != null && getOwner().isSpectator(); }

    public boolean mayBeLeashed() { return isLeashed(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            tame = true;
        }
        orderedToSit = tag.getBoolean("Sitting");
        inSittingPose = orderedToSit;
    }
}
