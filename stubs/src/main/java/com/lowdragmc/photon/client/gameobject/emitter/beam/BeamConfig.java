// Stand-in for Photon's beam config: duration, looping, end point (local), width, colour and renderer of a beam emitter.
package com.lowdragmc.photon.client.gameobject.emitter.beam;

import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.UVAnimationSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3f;

public class BeamConfig {
    private int duration = 100;
    private boolean looping = true;
    private final Vector3f end = new Vector3f(3, 0, 0);
    /**
     * Width and colour have no getters here, and only serializeNBT reads them. Nothing is drawn in
     * this stub, whereas Photon's beam uses them for its width and tint.
     */
    private NumberFunction width = NumberFunction.constant(0.2f);
    private NumberFunction color = NumberFunction.color(0xFFFFFFFF);
    public final RendererSetting renderer = new RendererSetting();
    public final UVAnimationSetting uvAnimation = new UVAnimationSetting();

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public boolean isLooping() { return looping; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public Vector3f getEnd() { return end; }
    public void setWidth(NumberFunction width) { this.width = width; }
    public void setColor(NumberFunction color) { this.color = color; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("duration", duration);
        tag.putBoolean("looping", looping);
        tag.putFloat("endX", end.x);
        tag.putFloat("endY", end.y);
        tag.putFloat("endZ", end.z);
        tag.put("width", width.serializeNBT());
        tag.put("color", color.serializeNBT());
        tag.put("renderer", renderer.serializeNBT());
        tag.put("uvAnimation", uvAnimation.serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        duration = tag.getInt("duration");
        looping = tag.getBoolean("looping");
        end.set(tag.getFloat("endX"), tag.getFloat("endY"), tag.getFloat("endZ"));
        width = NumberFunction.deserializeNBT(tag.getCompound("width"));
        color = NumberFunction.deserializeNBT(tag.getCompound("color"));
        renderer.deserializeNBT(tag.getCompound("renderer"));
        uvAnimation.deserializeNBT(tag.getCompound("uvAnimation"));
    }
}
