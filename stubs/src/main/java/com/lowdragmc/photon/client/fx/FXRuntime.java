// Stand-in for Photon's FXRuntime: one playing instance of an effect, placed by its root object and advanced by its level's game time.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class FXRuntime {
    /** The effect's root: its transform places the whole effect, its visibility and time scale apply to all of it. */
    public static final class Root extends FXObject {
        @Override
        public String name() {
            return "root";
        }
    }

    /** Effects catch up at most this many ticks at once (a minute). */
    private static final int MAX_CATCH_UP = 1200;

    public final FX fx;
    public final FXData fxData;
    public final Root root = new Root();
    public final List<CompoundTag> timelinePlayer;
    private IEffectExecutor executor;
    private long lastGameTime;
    private float timeCarry;
    private boolean valid = true;

    FXRuntime(FX fx, FXData fxData) {
        this.fx = fx;
        this.fxData = fxData;
        this.timelinePlayer = new ArrayList<>(fxData.timeline());
    }

    /** Starts every emitter; from now on the effect runs with the executor's level time. */
    public void emit(IEffectExecutor executor) {
        this.executor = executor;
        this.lastGameTime = gameTime();
        for (IFXObject object : fxData.objects()) if (object instanceof Emitter emitter) emitter.emit(this);
    }

    public List<IFXObject> findObjects(String name) {
        List<IFXObject> found = new ArrayList<>();
        for (IFXObject object : fxData.objects()) if (object.getName().equals(name)) found.add(object);
        return found;
    }

    /** Stops emission; forced, it also removes what was emitted and the runtime is no longer valid. */
    public void destroy(boolean force) {
        update();
        for (IFXObject object : fxData.objects()) if (object instanceof Emitter emitter) emitter.stop(force);
        if (force) valid = false;
    }

    public boolean isValid() {
        update();
        return valid;
    }

    public boolean isFinished() {
        update();
        if (executor == null) return false;
        for (IFXObject object : fxData.objects()) if (object instanceof Emitter emitter && !emitter.isFinished()) return false;
        return true;
    }

    /** The executor's level time in ticks. */
    private long gameTime() {
        return executor.getLevel().getGameTime();
    }

    /** Runs the ticks that passed in the level since the last update, scaled by the root's time scale. */
    public void update() {
        if (executor == null || !valid) return;
        long now = gameTime();
        long passed = Math.min(MAX_CATCH_UP, Math.max(0, now - lastGameTime));
        lastGameTime = now;
        timeCarry += passed * root.getSelfTimeScale();
        while (timeCarry >= 1) {
            timeCarry -= 1;
            for (IFXObject object : fxData.objects()) {
                if (object instanceof Emitter emitter) emitter.tick(executor.getRandomSource());
                executor.updateFXObjectTick(object);
            }
            executor.updateFXObjectTick(root);
        }
    }
}
