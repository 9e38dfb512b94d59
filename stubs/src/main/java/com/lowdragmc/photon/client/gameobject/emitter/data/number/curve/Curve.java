// Stand-in for Photon's Curve: a number function following a Bezier curve over progress, mapped into [lower, upper] and kept within [min, max].
package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

public class Curve implements NumberFunction {
    private final float min, max, lower, upper;
    private final String xAxis, yAxis;
    private final ECBCurves curves;

    public Curve(float min, float max, float lower, float upper, String xAxis, String yAxis, ECBCurves curves) {
        this.min = min;
        this.max = max;
        this.lower = lower;
        this.upper = upper;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.curves = curves;
    }

    @Override
    public Number get(float t, Supplier<Float> lerp) {
        return Math.clamp(lower + (upper - lower) * curves.getCurveY(t), min, max);
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "curve");
        tag.putFloat("min", min);
        tag.putFloat("max", max);
        tag.putFloat("lower", lower);
        tag.putFloat("upper", upper);
        tag.putString("xAxis", xAxis);
        tag.putString("yAxis", yAxis);
        ListTag points = new ListTag();
        for (float value : curves.getCoordinates()) points.add(FloatTag.valueOf(value));
        tag.put("curves", points);
        return tag;
    }

    public static Curve load(CompoundTag tag) {
        ListTag points = tag.getList("curves", FloatTag.TAG_FLOAT);
        float[] coordinates = new float[points.size()];
        for (int i = 0; i < coordinates.length; i++) coordinates[i] = points.getFloat(i);
        return new Curve(tag.getFloat("min"), tag.getFloat("max"), tag.getFloat("lower"), tag.getFloat("upper"),
                tag.getString("xAxis"), tag.getString("yAxis"), new ECBCurves(coordinates));
    }
}
