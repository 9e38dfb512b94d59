// Stand-in for Photon's noise module: a wobble of each particle's position, by frequency and strength per axis.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

import net.minecraft.nbt.CompoundTag;

/**
 * Only serializeNBT reads these fields, so no particle wobbles, unlike in Photon.
 */
public class NoiseSetting {
    private boolean enable;
    private float frequency = 1;
    private NumberFunction3 position = new NumberFunction3(0, 0, 0);

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setFrequency(float frequency) { this.frequency = frequency; }
    public void setPosition(NumberFunction3 position) { this.position = position; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enable", enable);
        tag.putFloat("frequency", frequency);
        tag.put("position", position.serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        enable = tag.getBoolean("enable");
        frequency = tag.getFloat("frequency");
        position = NumberFunction3.deserializeNBT(tag.getCompound("position"));
    }
}
