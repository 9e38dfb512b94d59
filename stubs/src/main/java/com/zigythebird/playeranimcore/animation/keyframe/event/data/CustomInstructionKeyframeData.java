// Stand-in for the player animation library's CustomInstructionKeyframeData: a timeline instruction keyframe.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public class CustomInstructionKeyframeData extends KeyFrameData {
    private final String instructions;

    public CustomInstructionKeyframeData(float startTick, String instructions) {
        super(startTick);
        this.instructions = instructions;
    }

    public String getInstructions() {
        return instructions;
    }
}
