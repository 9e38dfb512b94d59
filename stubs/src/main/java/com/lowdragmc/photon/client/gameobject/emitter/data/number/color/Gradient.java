// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

public class Gradient {
}
