// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.UVAnimationSetting, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public class UVAnimationSetting {
}
