// Stand-in for net.minecraft.world.entity.ai.control.MoveControl, which can't be had here.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    public static class Operation {
    }
}
