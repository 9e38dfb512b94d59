// Stand-in for the player animation library's PlayerAnimationFactory: the registered factories that give every client player its animation layers.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationFactory {
    public static final FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    private PlayerAnimationFactory() {}

    @FunctionalInterface
    public interface DataFactory {
        IAnimation invoke(AbstractClientPlayer player);
    }

    public static final class FactoryHolder {
        private record Entry(ResourceLocation id, int priority, DataFactory factory) {}

        private final List<Entry> factories = new ArrayList<>();

        public void registerFactory(ResourceLocation id, int priority, DataFactory factory) {
            factories.add(new Entry(id, priority, factory));
        }

        /** Builds each registered layer for the player and adds it to the player's manager. */
        public void prepareAnimations(AbstractClientPlayer player, PlayerAnimManager manager) {
            for (Entry entry : factories) {
                IAnimation layer = entry.factory().invoke(player);
                if (layer != null) manager.addAnimLayer(entry.id(), entry.priority(), layer);
            }
        }
    }
}
