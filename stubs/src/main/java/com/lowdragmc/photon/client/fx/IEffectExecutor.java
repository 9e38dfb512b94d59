// Stand-in for Photon's IEffectExecutor: what plays an effect (its level and random source) and hears about each object's tick and frame.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public interface IEffectExecutor {
    Level getLevel();

    default RandomSource getRandomSource() {
        return getLevel().getRandom();
    }

    /** Called after each tick of each object of a running effect; nothing to do by default. */
    default void updateFXObjectTick(IFXObject object) {
    }

    /** Called when an object is drawn for a frame; drawing does nothing here, so this is not called. */
    default void updateFXObjectFrame(IFXObject object, float partialTicks) {
    }
}
