// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

public class ParticleConfig {
    public static class Space {
        public static class Local {
        }
        public static class World {
        }
    }
}
