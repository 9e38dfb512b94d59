// Stand-in for Photon's IShape: where in an emitter's shape a particle starts, and in which direction it leaves.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

public interface IShape {
    /** Writes a random start position and unit direction into the two vectors. */
    void nextPosDir(RandomSource random, Vector3f position, Vector3f direction);

    CompoundTag serializeNBT();

    static IShape deserializeNBT(CompoundTag tag) {
        return switch (tag.getString("type")) {
            case "sphere" -> {
                Sphere sphere = new Sphere();
                sphere.setRadius(tag.getFloat("radius"));
                yield sphere;
            }
            case "cone" -> {
                Cone cone = new Cone();
                cone.setRadius(tag.getFloat("radius"));
                cone.setAngle(tag.getFloat("angle"));
                yield cone;
            }
            case "box" -> new Box();
            default -> throw new IllegalArgumentException("Unknown emitter shape: " + tag.getString("type"));
        };
    }

    static void randomDirection(RandomSource random, Vector3f out) {
        float z = random.nextFloat() * 2 - 1;
        float angle = random.nextFloat() * (float) (Math.PI * 2);
        float r = (float) Math.sqrt(1 - z * z);
        out.set(r * (float) Math.cos(angle), r * (float) Math.sin(angle), z);
    }
}
