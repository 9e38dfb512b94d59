// Stand-in for Mojang's RenderTarget: a framebuffer's size; binding it does nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Does nothing in this stub; Mojang's binds the framebuffer.
     */
    public void bindWrite(boolean setViewport) {
    }
}
