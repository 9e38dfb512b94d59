// Stand-in for GeckoLib's BoneSnapshot: a copy of a bone's rotation, offset and scale at one moment.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

public final class BoneSnapshot {
    private final String boneName;
    private final float rotX, rotY, rotZ, offsetX, offsetY, offsetZ, scaleX, scaleY, scaleZ;

    public BoneSnapshot(GeoBone bone) {
        this.boneName = bone.getName();
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
