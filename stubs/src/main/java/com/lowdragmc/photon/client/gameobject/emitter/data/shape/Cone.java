// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Cone {
}
