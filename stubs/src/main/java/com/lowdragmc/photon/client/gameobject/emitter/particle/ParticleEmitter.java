// Stand-in for Photon's ParticleEmitter: emits, moves and expires particles tick by tick from its config (drawing does nothing).
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;

import java.util.Iterator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

public class ParticleEmitter extends Emitter {
    public final ParticleConfig config = new ParticleConfig();
    private ParticleRuntime runtime;

    @Override
    public String name() {
        return "particle";
    }

    /** The live values of this emitter, made from its config the first time they are needed. */
    public ParticleRuntime runtime() {
        if (runtime == null) runtime = new ParticleRuntime(config);
        return runtime;
    }

    public int getParticleAmount() {
        if (fxRuntime != null) fxRuntime.update();
        return runtime == null ? 0 : runtime.particles.size();
    }

    @Override
    protected int duration() {
        return config.getDuration();
    }

    @Override
    protected boolean looping() {
        return runtime().looping.get();
    }

    @Override
    public void emit(FXRuntime fxRuntime) {
        super.emit(fxRuntime);
        runtime().particles.clear();
        runtime().emissionCarry = 0;
    }

    @Override
    public void tick(RandomSource random) {
        ParticleRuntime live = runtime();
        float gravity = config.physics.isEnable() ? config.physics.getGravity().get(0, random::nextFloat).floatValue() : 0;
        for (Iterator<ParticleRuntime.Particle> it = live.particles.iterator(); it.hasNext(); ) {
            ParticleRuntime.Particle particle = it.next();
            if (++particle.age >= particle.lifetime) {
                it.remove();
                continue;
            }
            particle.velocity.y -= gravity * 0.05f;
            particle.position.add(particle.velocity);
        }
        if (emitting) {
            int cycle = Math.max(1, duration());
            int at = age % cycle;
            float progress = at / (float) cycle;
            for (EmissionSetting.Burst burst : live.emission.bursts)
                if (burst.getTime() == at) spawn(live, burst.getCount().get(progress, random::nextFloat).intValue(), progress, random);
            live.emissionCarry += live.emission.emissionRate.get().get(progress, random::nextFloat).floatValue();
            int count = (int) live.emissionCarry;
            live.emissionCarry -= count;
            spawn(live, count, progress, random);
        }
        super.tick(random);
    }

    private void spawn(ParticleRuntime live, int count, float progress, RandomSource random) {
        Vector3f direction = new Vector3f();
        for (int i = 0; i < count && live.particles.size() < config.getMaxParticles(); i++) {
            ParticleRuntime.Particle particle = new ParticleRuntime.Particle();
            config.shape.getShape().nextPosDir(random, particle.position, direction);
            particle.position.add(transform.position());
            if (config.getSimulationSpace() == ParticleConfig.Space.World && fxRuntime != null)
                particle.position.add(fxRuntime.root.transform().position());
            particle.velocity.set(direction).mul(live.startSpeed.get().get(progress, random::nextFloat).floatValue());
            particle.size.set(live.startSize.get().get(progress, random::nextFloat));
            particle.color = live.startColor.get().get(progress, random::nextFloat).intValue();
            particle.lifetime = Math.max(1, live.startLifetime.get().get(progress, random::nextFloat).intValue());
            live.particles.add(particle);
        }
    }

    @Override
    public void stop(boolean force) {
        super.stop(force);
        if (force && runtime != null) runtime.particles.clear();
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && (runtime == null || runtime.particles.isEmpty());
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = super.serializeNBT();
        tag.put("config", config.serializeNBT());
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        super.deserializeNBT(tag);
        config.deserializeNBT(tag.getCompound("config"));
        runtime = null;
    }
}
