// Stand-in for Photon's Box shape: particles start anywhere in a unit box and leave upward.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

public class Box implements IShape {
    @Override
    public void nextPosDir(RandomSource random, Vector3f position, Vector3f direction) {
        position.set(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
        direction.set(0, 1, 0);
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "box");
        return tag;
    }
}
