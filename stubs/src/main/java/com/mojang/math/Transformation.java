// Stand-in for Mojang's Transformation: a translation, left rotation, scale and right rotation (as used by display entities), with its codec.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private static final Codec<Vector3f> VECTOR3F = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Vector3f(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Expected 3 floats, got " + list.size()),
            v -> List.of(v.x(), v.y(), v.z()));
    /**
     * Reads only a list of four floats, while the game's quaternion codec also accepts an
     * axis-angle object.
     */
    private static final Codec<Quaternionf> QUATERNIONF = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 4 ? DataResult.success(new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)))
                    : DataResult.error(() -> "Expected 4 floats, got " + list.size()),
            q -> List.of(q.x(), q.y(), q.z(), q.w()));
    public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(i -> i.group(
            VECTOR3F.fieldOf("translation").forGetter(t -> t.translation),
            QUATERNIONF.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VECTOR3F.fieldOf("scale").forGetter(t -> t.scale),
            QUATERNIONF.fieldOf("right_rotation").forGetter(t -> t.rightRotation)).apply(i, Transformation::new));

    /**
     * Keeps only the four parts, while the game's class also holds their composed Matrix4f, read
     * through getMatrix.
     */
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /** Missing parts (null) are the identity: no move, no turn, scale 1. */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1.0F, 1.0F, 1.0F);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }
}
