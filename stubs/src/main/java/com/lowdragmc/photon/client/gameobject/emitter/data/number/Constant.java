// Stand-in for Photon's Constant: a number function that always gives one value.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

public record Constant(Number value) implements NumberFunction {
    @Override
    public Number get(float t, Supplier<Float> lerp) {
        return value;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "constant");
        tag.putFloat("value", value.floatValue());
        return tag;
    }
}
