// Stand-in for Photon's Gradient: a number function giving an ARGB colour along a gradient by progress.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

import org.joml.Vector2f;
import org.joml.Vector4f;

public class Gradient implements NumberFunction {
    private final GradientColor gradientColor = new GradientColor();

    public GradientColor getGradientColor() {
        return gradientColor;
    }

    @Override
    public Number get(float t, Supplier<Float> lerp) {
        return gradientColor.getColor(t);
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "gradient");
        ListTag alpha = new ListTag();
        for (Vector2f p : gradientColor.getAP()) {
            alpha.add(FloatTag.valueOf(p.x));
            alpha.add(FloatTag.valueOf(p.y));
        }
        ListTag rgb = new ListTag();
        for (Vector4f p : gradientColor.getRgbP()) {
            rgb.add(FloatTag.valueOf(p.x));
            rgb.add(FloatTag.valueOf(p.y));
            rgb.add(FloatTag.valueOf(p.z));
            rgb.add(FloatTag.valueOf(p.w));
        }
        tag.put("alpha", alpha);
        tag.put("rgb", rgb);
        return tag;
    }

    public static Gradient load(CompoundTag tag) {
        Gradient gradient = new Gradient();
        gradient.gradientColor.getAP().clear();
        gradient.gradientColor.getRgbP().clear();
        ListTag alpha = tag.getList("alpha", FloatTag.TAG_FLOAT);
        for (int i = 0; i + 1 < alpha.size(); i += 2)
            gradient.gradientColor.getAP().add(new Vector2f(alpha.getFloat(i), alpha.getFloat(i + 1)));
        ListTag rgb = tag.getList("rgb", FloatTag.TAG_FLOAT);
        for (int i = 0; i + 3 < rgb.size(); i += 4)
            gradient.gradientColor.getRgbP().add(new Vector4f(rgb.getFloat(i), rgb.getFloat(i + 1), rgb.getFloat(i + 2), rgb.getFloat(i + 3)));
        return gradient;
    }
}
