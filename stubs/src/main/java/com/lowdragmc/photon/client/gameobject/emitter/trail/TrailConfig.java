// Stand-in for Photon's trail config: duration, looping, how long a trail point lives, width and colour along the trail, renderer.
package com.lowdragmc.photon.client.gameobject.emitter.trail;

import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;

import net.minecraft.nbt.CompoundTag;

public class TrailConfig {
    private int duration = 100;
    private boolean looping = true;
    private int time = 20;
    private NumberFunction widthOverTrail = NumberFunction.constant(0.2f);
    private NumberFunction colorOverTrail = new Gradient();
    public final RendererSetting renderer = new RendererSetting();

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public boolean isLooping() { return looping; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public void setWidthOverTrail(NumberFunction widthOverTrail) { this.widthOverTrail = widthOverTrail; }
    public void setColorOverTrail(NumberFunction colorOverTrail) { this.colorOverTrail = colorOverTrail; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("duration", duration);
        tag.putBoolean("looping", looping);
        tag.putInt("time", time);
        tag.put("widthOverTrail", widthOverTrail.serializeNBT());
        tag.put("colorOverTrail", colorOverTrail.serializeNBT());
        tag.put("renderer", renderer.serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        duration = tag.getInt("duration");
        looping = tag.getBoolean("looping");
        time = tag.getInt("time");
        widthOverTrail = NumberFunction.deserializeNBT(tag.getCompound("widthOverTrail"));
        colorOverTrail = NumberFunction.deserializeNBT(tag.getCompound("colorOverTrail"));
        renderer.deserializeNBT(tag.getCompound("renderer"));
    }
}
