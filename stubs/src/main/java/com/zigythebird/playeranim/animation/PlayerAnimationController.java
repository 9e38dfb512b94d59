// Stand-in for the player animation library's PlayerAnimationController: an animation controller for a client player's standard bones.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.math.Vec3f;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;

public class PlayerAnimationController extends AnimationController {
    /** The player model's bones and their pivots in model pixels. */
    public static final Map<String, Vec3f> BONE_POSITIONS = Map.of(
            "body", new Vec3f(0, 12, 0),
            "torso", new Vec3f(0, 24, 0),
            "head", new Vec3f(0, 24, 0),
            "right_arm", new Vec3f(5, 22, 0),
            "left_arm", new Vec3f(-5, 22, 0),
            "right_leg", new Vec3f(2, 12, 0),
            "left_leg", new Vec3f(-2, 12, 0));

    protected final AbstractClientPlayer player;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler stateHandler) {
        super(stateHandler, MolangLoader::createNewEngine);
        this.player = player;
    }

    @Override
    public void registerBones() {
        for (String name : BONE_POSITIONS.keySet()) registerPlayerAnimBone(name);
    }

    @Override
    public Vec3f getBonePosition(String name) {
        Vec3f pivot = BONE_POSITIONS.get(name);
        return pivot != null ? pivot : super.getBonePosition(name);
    }
}
