// Stand-in for Photon's NumberFunction3: three number functions for x, y and z.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3f;

public class NumberFunction3 {
    public final NumberFunction x;
    public final NumberFunction y;
    public final NumberFunction z;

    public NumberFunction3(NumberFunction x, NumberFunction y, NumberFunction z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public NumberFunction3(Number x, Number y, Number z) {
        this(NumberFunction.constant(x), NumberFunction.constant(y), NumberFunction.constant(z));
    }

    public Vector3f get(float t, Supplier<Float> lerp) {
        return new Vector3f(x.get(t, lerp).floatValue(), y.get(t, lerp).floatValue(), z.get(t, lerp).floatValue());
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.put("x", x.serializeNBT());
        tag.put("y", y.serializeNBT());
        tag.put("z", z.serializeNBT());
        return tag;
    }

    public static NumberFunction3 deserializeNBT(CompoundTag tag) {
        return new NumberFunction3(NumberFunction.deserializeNBT(tag.getCompound("x")),
                NumberFunction.deserializeNBT(tag.getCompound("y")), NumberFunction.deserializeNBT(tag.getCompound("z")));
    }
}
