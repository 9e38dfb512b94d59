// Stand-in for Photon's TrailEmitter: records the emitter's path as points that expire after the configured time (drawing does nothing).
package com.lowdragmc.photon.client.gameobject.emitter.trail;

import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

public class TrailEmitter extends Emitter {
    private record Point(Vector3f position, int born) {}

    public final TrailConfig config = new TrailConfig();
    private final Deque<Point> points = new ArrayDeque<>();

    @Override
    public String name() {
        return "trail";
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
    public void tick(RandomSource random) {
        if (emitting) {
            Vector3f at = new Vector3f(transform.position());
            if (fxRuntime != null) at.add(fxRuntime.root.transform().position());
            points.addLast(new Point(at, age));
        }
        while (!points.isEmpty() && age - points.peekFirst().born() >= config.getTime()) points.removeFirst();
        if (emitting) super.tick(random);
        else age++;
    }

    @Override
    public void stop(boolean force) {
        super.stop(force);
        if (force) points.clear();
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && points.isEmpty();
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
