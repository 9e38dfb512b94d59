// Stand-in for Photon's colour-over-lifetime module: a colour multiplied in by each particle's age.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;

import net.minecraft.nbt.CompoundTag;

/**
 * Only serializeNBT reads these fields, so no particle is recoloured, unlike in Photon.
 */
public class ColorOverLifetimeSetting {
    private boolean enable;
    private NumberFunction color = new Gradient();

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setColor(NumberFunction color) { this.color = color; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enable", enable);
        tag.put("color", color.serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        enable = tag.getBoolean("enable");
        color = NumberFunction.deserializeNBT(tag.getCompound("color"));
    }
}
