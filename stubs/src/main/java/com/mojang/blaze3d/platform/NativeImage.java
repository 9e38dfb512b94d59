// Stand-in for Mojang's NativeImage: an RGBA pixel grid kept in memory (ABGR-packed ints, as Mojang's), which can be written out as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored: a Java array always starts zeroed, while Mojang's leaves the memory
     * uninitialised when it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return x + y * width;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int yy = y; yy < y + height; yy++) {
            for (int xx = x; xx < x + width; xx++) setPixelRGBA(xx, yy, abgr);
        }
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image size mismatch: " + other.width + "x" + other.height + " into " + width + "x" + height);
        }
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    /** Reading pixels back from the GPU: there is no GPU here, so the image keeps what it holds. */
    public void downloadTexture(int level, boolean opaque) {
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = getPixelRGBA(x, y);
                int argb = abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
                out.setRGB(x, y, argb);
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }
}
