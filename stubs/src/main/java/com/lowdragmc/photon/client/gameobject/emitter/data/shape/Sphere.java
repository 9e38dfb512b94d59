// Stand-in for Photon's Sphere shape: particles start inside a sphere and leave outward.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

public class Sphere implements IShape {
    private float radius = 0.5f;

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public void nextPosDir(RandomSource random, Vector3f position, Vector3f direction) {
        IShape.randomDirection(random, direction);
        position.set(direction).mul(radius * random.nextFloat());
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "sphere");
        tag.putFloat("radius", radius);
        return tag;
    }
}
