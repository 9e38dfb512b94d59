// Stand-in for Minecraft's Screenshot: reads the frame into an image; there is no GPU, so the image is the target's size and holds no drawn pixels.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height, false);
    }
}
