// Stand-in for the player animation library's PlayerAnimManager: a client player's stack of animation layers, each findable by its id.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimManager extends AnimationStack {
    private final AbstractClientPlayer player;
    private final Map<ResourceLocation, IAnimation> layersById = new HashMap<>();

    public PlayerAnimManager(AbstractClientPlayer player) {
        this.player = player;
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(player, this);
    }

    public void addAnimLayer(ResourceLocation id, int priority, IAnimation layer) {
        layersById.put(id, layer);
        addAnimLayer(priority, layer);
    }

    public IAnimation getLayer(ResourceLocation id) {
        return layersById.get(id);
    }
}
