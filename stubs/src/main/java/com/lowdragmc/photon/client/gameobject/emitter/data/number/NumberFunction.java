// Stand-in for Photon's NumberFunction: a value that may vary with progress (0..1) and a per-sample random, saved to NBT.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Color;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

public interface NumberFunction {
    /** The value at progress t (0..1); lerp gives this sample's random 0..1. */
    Number get(float t, Supplier<Float> lerp);

    CompoundTag serializeNBT();

    static NumberFunction constant(Number value) {
        return new Constant(value);
    }

    static NumberFunction color(Number argb) {
        return new Color(argb.intValue());
    }

    static NumberFunction deserializeNBT(CompoundTag tag) {
        return switch (tag.getString("type")) {
            case "constant" -> new Constant(tag.getFloat("value"));
            case "color" -> new Color(tag.getInt("value"));
            case "random_constant" -> new RandomConstant(tag.getFloat("a"), tag.getFloat("b"));
            case "curve" -> Curve.load(tag);
            case "gradient" -> Gradient.load(tag);
            default -> throw new IllegalArgumentException("Unknown number function: " + tag.getString("type"));
        };
    }
}
