// Stand-in for Photon's BeamEmitter: a beam from the emitter to its end point, shown for its duration or looping (drawing does nothing).
package com.lowdragmc.photon.client.gameobject.emitter.beam;

import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import net.minecraft.nbt.CompoundTag;

public class BeamEmitter extends Emitter {
    private final BeamConfig config = new BeamConfig();

    public BeamConfig getConfig() {
        return config;
    }

    @Override
    public String name() {
        return "beam";
    }

    @Override
    protected int duration() {
        return config.getDuration();
    }

    @Override
    protected boolean looping() {
        return config.isLooping();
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
    }
}
