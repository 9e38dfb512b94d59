// Stand-in for Photon's physics module: gravity on particles and what happens when they hit blocks.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import net.minecraft.nbt.CompoundTag;

public class PhysicsSetting {
    private boolean enable;
    private NumberFunction gravity = NumberFunction.constant(0);
    /**
     * The collision flags have no getters and are only stored and saved here. In Photon, particles
     * hit blocks and may be removed on collision.
     */
    private boolean hasCollision = true;
    private boolean removedWhenCollided;

    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public NumberFunction getGravity() { return gravity; }
    public void setGravity(NumberFunction gravity) { this.gravity = gravity; }
    public void setHasCollision(boolean hasCollision) { this.hasCollision = hasCollision; }
    public void setRemovedWhenCollided(boolean removedWhenCollided) { this.removedWhenCollided = removedWhenCollided; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enable", enable);
        tag.put("gravity", gravity.serializeNBT());
        tag.putBoolean("hasCollision", hasCollision);
        tag.putBoolean("removedWhenCollided", removedWhenCollided);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        enable = tag.getBoolean("enable");
        gravity = NumberFunction.deserializeNBT(tag.getCompound("gravity"));
        hasCollision = tag.getBoolean("hasCollision");
        removedWhenCollided = tag.getBoolean("removedWhenCollided");
    }
}
