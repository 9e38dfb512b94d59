// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public class MaterialSetting {
}
