// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Sphere {
}
