// Stand-in for Photon's RendererSetting: the material slots an emitter draws with (drawing does nothing here).
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class RendererSetting {
    private final List<MaterialSetting> materials = new ArrayList<>(List.of(new MaterialSetting(new TextureMaterial())));

    public List<MaterialSetting> getMaterials() {
        return materials;
    }

    public CompoundTag serializeNBT() {
        ListTag list = new ListTag();
        for (MaterialSetting material : materials) list.add(material.getMaterial().serializeNBT());
        CompoundTag tag = new CompoundTag();
        tag.put("materials", list);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        materials.clear();
        ListTag list = tag.getList("materials", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) materials.add(new MaterialSetting(IMaterial.deserializeNBT(list.getCompound(i))));
    }
}
