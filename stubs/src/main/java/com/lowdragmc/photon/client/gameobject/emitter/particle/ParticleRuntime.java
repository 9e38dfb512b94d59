// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRuntime, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

public class ParticleRuntime {
}
