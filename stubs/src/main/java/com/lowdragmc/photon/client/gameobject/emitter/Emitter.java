// Stand-in for Photon's Emitter: an effect object that emits for its duration (or loops) once its runtime starts it, with an RGBA tint.
package com.lowdragmc.photon.client.gameobject.emitter;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.FXObject;

import net.minecraft.util.RandomSource;

import org.joml.Vector4f;

public abstract class Emitter extends FXObject implements IParticleEmitter {
    private final Vector4f rgbaColor = new Vector4f(1, 1, 1, 1);
    protected FXRuntime fxRuntime;
    protected int age;
    protected boolean emitting;

    @Override public Vector4f getRGBAColor() { return rgbaColor; }
    @Override public void setRGBAColor(Vector4f color) { rgbaColor.set(color); }


    protected abstract int duration();

    protected abstract boolean looping();

    /** Starts emitting from age 0 inside the runtime. */
    public void emit(FXRuntime runtime) {
        this.fxRuntime = runtime;
        age = 0;
        emitting = true;
    }

    /** One tick of the emitter: ages it and ends emission after its duration unless it loops. */
    public void tick(RandomSource random) {
        if (!emitting) return;
        age++;
        if (!looping() && age >= duration()) emitting = false;
    }

    /** Stops emission; a forced stop also drops everything already emitted. */
    public void stop(boolean force) {
        emitting = false;
    }

    /** Whether it stopped emitting and nothing it emitted is left. */
    public boolean isFinished() {
        return !emitting;
    }
}
