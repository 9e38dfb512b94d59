// Stand-in for the player animation library's PivotBone: a bone with a fixed pivot point in model pixels.
package com.zigythebird.playeranimcore.bones;

import com.zigythebird.playeranimcore.math.Vec3f;

public class PivotBone extends PlayerAnimBone {
    private final Vec3f pivot;

    public PivotBone(String name, Vec3f pivot) {
        super(name);
        this.pivot = pivot;
    }

    public Vec3f getPivot() {
        return pivot;
    }
}
