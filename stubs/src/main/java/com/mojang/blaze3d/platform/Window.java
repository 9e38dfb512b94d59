// Stand-in for Mojang's Window: the game window's size in pixels and the GUI scale derived from it.
package com.mojang.blaze3d.platform;

public final class Window {
    private static long nextHandle = 1;
    private final long window;
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        synchronized (Window.class) {
            this.window = nextHandle++;
        }
        setSize(width, height);
    }

    /** Resizes the window; the GUI scale becomes the largest that leaves at least 320x240 scaled pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Always the automatic scale; Mojang's passes the player's GUI scale setting.
        setGuiScale(calculateScale(0));
    }

    private int calculateScale(int guiScale) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    private void setGuiScale(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
