// Stand-in for Photon's FX: an authored effect (its objects), saved to and read from NBT, from which runtimes are started.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class FX {
    private final FXData fxData = new FXData();
    private ResourceLocation fxLocation;

    public FXData getFxData() {
        return fxData;
    }

    public void setFxLocation(ResourceLocation fxLocation) {
        this.fxLocation = fxLocation;
    }

    /**
     * A runtime of this effect. Each runtime plays its own copy of the objects (an emitter keeps its running state), so
     * changing them never touches the effect or another runtime, whatever cloneObjects says.
     */
    public FXRuntime createRuntime(boolean cloneObjects) {
        FX clone = new FX();
        clone.deserializeNBT(null, serializeNBT(null));
        return new FXRuntime(this, clone.fxData);
    }

    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        ListTag objects = new ListTag();
        for (IFXObject object : fxData.objects()) objects.add(object.serializeWrapper());
        ListTag timeline = new ListTag();
        for (CompoundTag track : fxData.timeline()) timeline.add(track.copy());
        CompoundTag data = new CompoundTag();
        data.put("fxObjects", objects);
        data.put("timeline", timeline);
        CompoundTag tag = new CompoundTag();
        tag.put("fxData", data);
        return tag;
    }

    /** Replaces the objects with those of the tag; objects of unknown type are skipped. */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        fxData.objects().clear();
        fxData.timeline().clear();
        CompoundTag data = tag.getCompound("fxData");
        ListTag objects = data.getList("fxObjects", Tag.TAG_COMPOUND);
        for (int i = 0; i < objects.size(); i++) {
            IFXObject object = IFXObject.deserializeWrapper(objects.get(i));
            if (object != null) fxData.objects().add(object);
        }
        ListTag timeline = data.getList("timeline", Tag.TAG_COMPOUND);
        for (int i = 0; i < timeline.size(); i++) fxData.timeline().add(timeline.getCompound(i).copy());
    }
}
