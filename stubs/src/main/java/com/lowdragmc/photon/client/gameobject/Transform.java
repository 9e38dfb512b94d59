// Stand-in for Photon's Transform: an effect object's id, local position, rotation and scale, and its place in the object hierarchy.
package com.lowdragmc.photon.client.gameobject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transform {
    private UUID id = UUID.randomUUID();
    private final Vector3f position = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f scale = new Vector3f(1);
    private UUID parentId;
    private final List<UUID> childIds = new ArrayList<>();

    public UUID id() { return id; }
    public Vector3f position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f scale() { return scale; }

    public Transform localPosition(Vector3f value) {
        position.set(value);
        return this;
    }

    public UUID _getInternalParentID() { return parentId; }
    public List<UUID> _getInternalChildID() { return childIds; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putFloat("x", position.x);
        tag.putFloat("y", position.y);
        tag.putFloat("z", position.z);
        tag.putFloat("qx", rotation.x);
        tag.putFloat("qy", rotation.y);
        tag.putFloat("qz", rotation.z);
        tag.putFloat("qw", rotation.w);
        tag.putFloat("sx", scale.x);
        tag.putFloat("sy", scale.y);
        tag.putFloat("sz", scale.z);
        if (parentId != null) tag.putUUID("parent", parentId);
        ListTag children = new ListTag();
        for (UUID child : childIds) children.add(StringTag.valueOf(child.toString()));
        tag.put("children", children);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        id = tag.getUUID("id");
        position.set(tag.getFloat("x"), tag.getFloat("y"), tag.getFloat("z"));
        rotation.set(tag.getFloat("qx"), tag.getFloat("qy"), tag.getFloat("qz"), tag.getFloat("qw"));
        scale.set(tag.getFloat("sx"), tag.getFloat("sy"), tag.getFloat("sz"));
        parentId = tag.hasUUID("parent") ? tag.getUUID("parent") : null;
        childIds.clear();
        ListTag children = tag.getList("children", Tag.TAG_STRING);
        for (int i = 0; i < children.size(); i++) childIds.add(UUID.fromString(children.getString(i)));
    }
}
