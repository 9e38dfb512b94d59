// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Box {
}
