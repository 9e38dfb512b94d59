// Stand-in for the player animation library's AnimationStack: layers ordered by priority, applied lowest first.
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;

public class AnimationStack implements IAnimation {
    private final List<Pair<Integer, IAnimation>> layers = new ArrayList<>();

    @Override
    public boolean isActive() {
        for (Pair<Integer, IAnimation> layer : layers) if (layer.right().isActive()) return true;
        return false;
    }

    @Override
    public void tick(AnimationData state) {
        for (Pair<Integer, IAnimation> layer : List.copyOf(layers)) if (layer.right().isActive()) layer.right().tick(state);
        layers.removeIf(layer -> layer.right().canRemove());
    }

    @Override
    public void setupAnim(AnimationData state) {
        for (Pair<Integer, IAnimation> layer : layers) if (layer.right().isActive()) layer.right().setupAnim(state);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        for (Pair<Integer, IAnimation> layer : layers) if (layer.right().isActive()) bone = layer.right().get3DTransform(bone);
        return bone;
    }

    /** The first-person settings come from the highest-priority active layer that shows in first person. */
    private IAnimation firstPersonLayer() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation layer = layers.get(i).right();
            if (layer.isActive() && layer.getFirstPersonMode().isEnabled()) return layer;
        }
        return null;
    }

    @Override
    public FirstPersonMode getFirstPersonMode() {
        IAnimation layer = firstPersonLayer();
        return layer == null ? FirstPersonMode.NONE : layer.getFirstPersonMode();
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration() {
        IAnimation layer = firstPersonLayer();
        return layer == null ? IAnimation.super.getFirstPersonConfiguration() : layer.getFirstPersonConfiguration();
    }

    @Override
    public boolean isFirstPersonFollowsCamera() {
        IAnimation layer = firstPersonLayer();
        return layer != null && layer.isFirstPersonFollowsCamera();
    }

    @Override
    public int getFirstPersonTransitionLength() {
        IAnimation layer = firstPersonLayer();
        return layer == null ? 0 : layer.getFirstPersonTransitionLength();
    }

    /** Adds a layer after every layer of lower or equal priority. */
    public void addAnimLayer(int priority, IAnimation layer) {
        int index = 0;
        while (index < layers.size() && layers.get(index).left() <= priority) index++;
        layers.add(index, Pair.of(priority, layer));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(entry -> entry.right() == layer);
    }

    public List<Pair<Integer, IAnimation>> getLayers() {
        return layers;
    }
}
