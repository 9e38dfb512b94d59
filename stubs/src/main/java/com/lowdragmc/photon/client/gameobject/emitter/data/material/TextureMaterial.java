// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

public class TextureMaterial {
}
