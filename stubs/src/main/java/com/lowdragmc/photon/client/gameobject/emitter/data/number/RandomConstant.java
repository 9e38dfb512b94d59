// Stand-in for Photon's RandomConstant: a number picked uniformly between two bounds for each sample.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

public class RandomConstant implements NumberFunction {
    private final float a;
    private final float b;

    public RandomConstant(Number a, Number b) {
        this.a = a.floatValue();
        this.b = b.floatValue();
    }

    @Override
    public Number get(float t, Supplier<Float> lerp) {
        return a + (b - a) * lerp.get();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "random_constant");
        tag.putFloat("a", a);
        tag.putFloat("b", b);
        return tag;
    }
}
