// Stand-in for Photon's ParticleRuntime: a particle emitter's live state, its start values (changeable while it plays) and its particles.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class ParticleRuntime {
    /** One live value. */
    public static final class Param<T> {
        private T value;

        Param(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static final class Emission {
        public final Param<NumberFunction> emissionRate;
        public final List<EmissionSetting.Burst> bursts;

        Emission(EmissionSetting setting) {
            emissionRate = new Param<>(setting.getEmissionRate());
            bursts = new ArrayList<>(setting.getBursts());
        }
    }

    /** One live particle; positions are in the world, or relative to the emitter in local space. */
    public static final class Particle {
        public final Vector3f position = new Vector3f();
        public final Vector3f velocity = new Vector3f();
        public final Vector3f size = new Vector3f();
        public int color;
        public int age;
        public int lifetime;
    }

    public final Emission emission;
    public final Param<NumberFunction> startSpeed;
    public final Param<NumberFunction> startLifetime;
    public final Param<NumberFunction3> startSize;
    public final Param<NumberFunction> startColor;
    public final Param<Boolean> looping;
    final List<Particle> particles = new ArrayList<>();
    float emissionCarry;

    ParticleRuntime(ParticleConfig config) {
        emission = new Emission(config.emission);
        startSpeed = new Param<>(config.getStartSpeed());
        startLifetime = new Param<>(config.getStartLifetime());
        startSize = new Param<>(config.getStartSize());
        startColor = new Param<>(config.getStartColor());
        looping = new Param<>(config.isLooping());
    }
}
