// Stand-in for com.mojang.blaze3d.vertex.PoseStack, which can't be had here.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
