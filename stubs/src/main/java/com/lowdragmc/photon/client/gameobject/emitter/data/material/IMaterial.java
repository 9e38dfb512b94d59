// Stand-in for Photon's IMaterial: how an emitter's particles are shaded (saved to NBT).
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import net.minecraft.nbt.CompoundTag;

public interface IMaterial {
    CompoundTag serializeNBT();

    static IMaterial deserializeNBT(CompoundTag tag) {
        if (!tag.getString("type").equals("texture")) throw new IllegalArgumentException("Unknown material: " + tag.getString("type"));
        TextureMaterial material = new TextureMaterial(net.minecraft.resources.ResourceLocation.parse(tag.getString("texture")));
        material.setDiscardThreshold(tag.getFloat("discardThreshold"));
        return material;
    }
}
