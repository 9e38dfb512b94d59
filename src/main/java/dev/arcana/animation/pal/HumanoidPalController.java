/*
 * Animation controller for non-player humanoids that registers the library's player bone names, so
 * player animations can drive mob models; its handler lambda always returns PlayState.STOP.
 */
package dev.arcana.animation.pal;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.math.Vec3f;
import com.zigythebird.playeranimcore.molang.MolangLoader;

final class HumanoidPalController extends AnimationController {
    HumanoidPalController() {
        super((controller, state, setter) -> PlayState.STOP, MolangLoader::createNewEngine);
    }

    @Override public void registerBones() {
        for (var name : PlayerAnimationController.BONE_POSITIONS.keySet()) registerPlayerAnimBone(name);
    }

    /**
     * Player bone positions take precedence; otherwise a registered pivot bone's pivot is used,
     * else zero.
     */
    @Override public Vec3f getBonePosition(String name) {
        Vec3f nativePivot = PlayerAnimationController.BONE_POSITIONS.get(name);
        if (nativePivot != null) return nativePivot;
        return pivotBones.containsKey(name) ? pivotBones.get(name).getPivot() : Vec3f.ZERO;
    }
}
