// Stand-in for the player animation library's RawAnimation: the ordered stages (clip and loop type) a controller plays.
package com.zigythebird.playeranimcore.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    public record Stage(Animation animation, Animation.LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation then(Animation animation, Animation.LoopType loopType) {
        stages.add(new Stage(animation, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }
}
