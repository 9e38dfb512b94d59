// Stand-in for Photon's effect data: the objects of an effect and its (opaque) timeline tracks.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class FXData {
    private final List<IFXObject> objects = new ArrayList<>();
    private final List<CompoundTag> timeline = new ArrayList<>();

    public List<IFXObject> objects() {
        return objects;
    }

    public List<CompoundTag> timeline() {
        return timeline;
    }
}
