// Stand-in for Photon's colour constant: a number function that always gives one ARGB colour.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

public record Color(int argb) implements NumberFunction {
    @Override
    public Number get(float t, Supplier<Float> lerp) {
        return argb;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "color");
        tag.putInt("value", argb);
        return tag;
    }
}
