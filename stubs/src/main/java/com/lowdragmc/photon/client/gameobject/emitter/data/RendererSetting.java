// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public class RendererSetting {
}
