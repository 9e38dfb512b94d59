// Stand-in for Photon's ParticleConfig: everything a particle emitter is authored with (timing, start values, modules), saved to NBT.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.data.ColorOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.NoiseSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.PhysicsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ShapeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.UVAnimationSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.IShape;

import net.minecraft.nbt.CompoundTag;

public class ParticleConfig {
    /** Whether live particles move with the emitter (Local) or stay where they were emitted (World). */
    public enum Space { Local, World }

    private int duration = 100;
    private boolean looping = true;
    private int maxParticles = 2000;
    private NumberFunction startLifetime = NumberFunction.constant(100);
    private NumberFunction startSpeed = NumberFunction.constant(1);
    private NumberFunction3 startSize = new NumberFunction3(0.1f, 0.1f, 0.1f);
    private NumberFunction3 startRotation = new NumberFunction3(0, 0, 0);
    private NumberFunction startColor = NumberFunction.color(0xFFFFFFFF);
    private Space simulationSpace = Space.Local;
    public final EmissionSetting emission = new EmissionSetting();
    public final ShapeSetting shape = new ShapeSetting();
    public final RendererSetting renderer = new RendererSetting();
    public final ColorOverLifetimeSetting colorOverLifetime = new ColorOverLifetimeSetting();
    public final NoiseSetting noise = new NoiseSetting();
    public final PhysicsSetting physics = new PhysicsSetting();
    public final UVAnimationSetting uvAnimation = new UVAnimationSetting();

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public boolean isLooping() { return looping; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public int getMaxParticles() { return maxParticles; }
    public void setMaxParticles(int maxParticles) { this.maxParticles = maxParticles; }
    public NumberFunction getStartLifetime() { return startLifetime; }
    public void setStartLifetime(NumberFunction startLifetime) { this.startLifetime = startLifetime; }
    public NumberFunction getStartSpeed() { return startSpeed; }
    public void setStartSpeed(NumberFunction startSpeed) { this.startSpeed = startSpeed; }
    public NumberFunction3 getStartSize() { return startSize; }
    public void setStartSize(NumberFunction3 startSize) { this.startSize = startSize; }
    public void setStartRotation(NumberFunction3 startRotation) { this.startRotation = startRotation; }
    public NumberFunction getStartColor() { return startColor; }
    public void setStartColor(NumberFunction startColor) { this.startColor = startColor; }
    public Space getSimulationSpace() { return simulationSpace; }
    public void setSimulationSpace(Space simulationSpace) { this.simulationSpace = simulationSpace; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("duration", duration);
        tag.putBoolean("looping", looping);
        tag.putInt("maxParticles", maxParticles);
        tag.put("startLifetime", startLifetime.serializeNBT());
        tag.put("startSpeed", startSpeed.serializeNBT());
        tag.put("startSize", startSize.serializeNBT());
        tag.put("startRotation", startRotation.serializeNBT());
        tag.put("startColor", startColor.serializeNBT());
        tag.putString("simulationSpace", simulationSpace.name());
        tag.put("emission", emission.serializeNBT());
        tag.put("shape", shape.getShape().serializeNBT());
        tag.put("renderer", renderer.serializeNBT());
        tag.put("colorOverLifetime", colorOverLifetime.serializeNBT());
        tag.put("noise", noise.serializeNBT());
        tag.put("physics", physics.serializeNBT());
        tag.put("uvAnimation", uvAnimation.serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        duration = tag.getInt("duration");
        looping = tag.getBoolean("looping");
        maxParticles = tag.getInt("maxParticles");
        startLifetime = NumberFunction.deserializeNBT(tag.getCompound("startLifetime"));
        startSpeed = NumberFunction.deserializeNBT(tag.getCompound("startSpeed"));
        startSize = NumberFunction3.deserializeNBT(tag.getCompound("startSize"));
        startRotation = NumberFunction3.deserializeNBT(tag.getCompound("startRotation"));
        startColor = NumberFunction.deserializeNBT(tag.getCompound("startColor"));
        simulationSpace = Space.valueOf(tag.getString("simulationSpace"));
        emission.deserializeNBT(tag.getCompound("emission"));
        shape.setShape(IShape.deserializeNBT(tag.getCompound("shape")));
        renderer.deserializeNBT(tag.getCompound("renderer"));
        colorOverLifetime.deserializeNBT(tag.getCompound("colorOverLifetime"));
        noise.deserializeNBT(tag.getCompound("noise"));
        physics.deserializeNBT(tag.getCompound("physics"));
        uvAnimation.deserializeNBT(tag.getCompound("uvAnimation"));
    }
}
