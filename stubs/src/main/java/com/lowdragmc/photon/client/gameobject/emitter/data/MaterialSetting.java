// Stand-in for Photon's MaterialSetting: one material slot of an emitter's renderer.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;

public class MaterialSetting {
    private final IMaterial material;

    public MaterialSetting(IMaterial material) {
        this.material = material;
    }

    public IMaterial getMaterial() {
        return material;
    }
}
