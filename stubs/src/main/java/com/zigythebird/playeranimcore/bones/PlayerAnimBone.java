// Stand-in for the player animation library's PlayerAnimBone: a named bone keeping position (pixels), rotation (radians), scale and bend.
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
    protected final String name;
    public float positionX, positionY, positionZ;
    public float rotX, rotY, rotZ;
    public float scaleX = 1, scaleY = 1, scaleZ = 1;
    public float bend;

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public float getBend() { return bend; }

    public PlayerAnimBone setToInitialPose() {
        positionX = positionY = positionZ = 0;
        rotX = rotY = rotZ = 0;
        scaleX = scaleY = scaleZ = 1;
        bend = 0;
        return this;
    }

    public PlayerAnimBone copyOtherBone(PlayerAnimBone other) {
        positionX = other.positionX;
        positionY = other.positionY;
        positionZ = other.positionZ;
        rotX = other.rotX;
        rotY = other.rotY;
        rotZ = other.rotZ;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        scaleZ = other.scaleZ;
        bend = other.bend;
        return this;
    }

    /** Multiplies every component, as a weight for blending. */
    public PlayerAnimBone scale(float factor) {
        positionX *= factor;
        positionY *= factor;
        positionZ *= factor;
        rotX *= factor;
        rotY *= factor;
        rotZ *= factor;
        scaleX *= factor;
        scaleY *= factor;
        scaleZ *= factor;
        bend *= factor;
        return this;
    }

    /** Adds every component of another bone, as the second half of a weighted blend. */
    public PlayerAnimBone add(PlayerAnimBone other) {
        positionX += other.positionX;
        positionY += other.positionY;
        positionZ += other.positionZ;
        rotX += other.rotX;
        rotY += other.rotY;
        rotZ += other.rotZ;
        scaleX += other.scaleX;
        scaleY += other.scaleY;
        scaleZ += other.scaleZ;
        bend += other.bend;
        return this;
    }

    @Override
    public String toString() {
        return "PlayerAnimBone[" + name + "]";
    }
}
