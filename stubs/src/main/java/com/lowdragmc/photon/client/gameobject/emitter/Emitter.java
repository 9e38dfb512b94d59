// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.Emitter, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter;

public class Emitter {
}
