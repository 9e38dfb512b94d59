// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter;

public class IParticleEmitter {
}
