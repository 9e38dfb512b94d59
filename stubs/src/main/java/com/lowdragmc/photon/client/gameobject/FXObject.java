// Stand-in for Photon's base game object: name, transform, visibility and time scale of an effect object.
package com.lowdragmc.photon.client.gameobject;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class FXObject implements IFXObject {
    private String name = "";
    protected final Transform transform = new Transform();
    /**
     * Visibility is only stored in this stub: nothing reads or saves it. In Photon, a hidden
     * object is not shown.
     */
    private boolean selfVisible = true;
    private float selfTimeScale = 1;

    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public Transform transform() { return transform; }

    public void updatePos(Vector3f position) { transform.position().set(position); }
    public void updateRotation(Quaternionf rotation) { transform.rotation().set(rotation); }
    public void updateScale(Vector3f scale) { transform.scale().set(scale); }
    public void setSelfVisible(boolean visible) { selfVisible = visible; }
    public float getSelfTimeScale() { return selfTimeScale; }
    public void setSelfTimeScale(float timeScale) { selfTimeScale = timeScale; }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.put("transform", transform.serializeNBT());
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        name = tag.getString("name");
        transform.deserializeNBT(tag.getCompound("transform"));
    }
}
