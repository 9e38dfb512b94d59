// Stand-in for com.mojang.blaze3d.platform.GlStateManager, which can't be had here.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static class DestFactor {
    }
    public static class SourceFactor {
    }
}
