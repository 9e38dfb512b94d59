// Stand-in for Photon's Cone shape: particles start on a disc and leave upward, spread by the cone's angle (degrees).
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

public class Cone implements IShape {
    private float radius = 1;
    private float angle = 25;

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    public void nextPosDir(RandomSource random, Vector3f position, Vector3f direction) {
        float around = random.nextFloat() * (float) (Math.PI * 2);
        float out = (float) Math.sqrt(random.nextFloat());
        float cos = (float) Math.cos(around), sin = (float) Math.sin(around);
        position.set(cos * radius * out, 0, sin * radius * out);
        float tilt = (float) Math.toRadians(angle) * out;
        direction.set(cos * (float) Math.sin(tilt), (float) Math.cos(tilt), sin * (float) Math.sin(tilt));
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "cone");
        tag.putFloat("radius", radius);
        tag.putFloat("angle", angle);
        return tag;
    }
}
