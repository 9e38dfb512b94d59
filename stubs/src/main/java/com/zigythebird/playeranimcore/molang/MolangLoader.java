// Stand-in for the player animation library's MolangLoader: creates the per-controller expression engine (keyframe values here are plain numbers).
package com.zigythebird.playeranimcore.molang;

import com.zigythebird.playeranimcore.animation.AnimationController;

public final class MolangLoader {
    private MolangLoader() {}

    public record Engine(AnimationController controller) {}

    public static Engine createNewEngine(AnimationController controller) {
        // This engine only holds the controller and evaluates nothing, unlike the library's
        // engine, which evaluates Molang.
        return new Engine(controller);
    }
}
