// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.trail;

public class TrailEmitter {
}
