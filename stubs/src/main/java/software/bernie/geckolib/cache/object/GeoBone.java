// Stand-in for GeckoLib's GeoBone: one bone of a baked model, keeping its pivot, cubes, children and current transform.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private BoneSnapshot initialSnapshot;

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
                   float rotX, float rotY, float rotZ, boolean hidden) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.hidden = hidden;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float value) { posX = value; }
    public void setPosY(float value) { posY = value; }
    public void setPosZ(float value) { posZ = value; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float value) { scaleX = value; }
    public void setScaleY(float value) { scaleY = value; }
    public void setScaleZ(float value) { scaleZ = value; }

    public boolean isHidden() { return hidden; }

    /** Records the current transform as the bone's rest pose. */
    public void saveInitialSnapshot() {
        initialSnapshot = new BoneSnapshot(this);
    }

    public BoneSnapshot getInitialSnapshot() {
        if (initialSnapshot == null) saveInitialSnapshot();
        return initialSnapshot;
    }

    /** Puts the bone back to its rest pose. */
    public void resetToInitialPose() {
        BoneSnapshot rest = getInitialSnapshot();
        rotX = rest.getRotX();
        rotY = rest.getRotY();
        rotZ = rest.getRotZ();
        posX = rest.getOffsetX();
        posY = rest.getOffsetY();
        posZ = rest.getOffsetZ();
        scaleX = rest.getScaleX();
        scaleY = rest.getScaleY();
        scaleZ = rest.getScaleZ();
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
