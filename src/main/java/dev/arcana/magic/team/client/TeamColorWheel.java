package dev.arcana.magic.team.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.arcana.magic.client.ArcanaDraw;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** HSV colour picker: a hue/saturation wheel drawn into a dynamic texture, plus a value bar. */
public final class TeamColorWheel extends AbstractWidget implements AutoCloseable {
    /**
     * Side length in pixels of the square wheel area; the brightness bar is drawn to its right at
     * the same height.
     */
    private final int size;
    private final IntConsumer changed;
    private final ResourceLocation texture;
    /**
     * Each component stays in 0..1 and is turned back into RGB with Mth.hsvToRgb whenever the
     * listener is told of a change.
     */
    private float hue, saturation, value;
    /**
     * Set on click and kept for the drag, so a drag that starts on the bar keeps editing value
     * even if the pointer wanders over the wheel.
     */
    private boolean brightness;

    public TeamColorWheel(int x, int y, int size, int rgb, IntConsumer changed) {
        // Width is size + 20 to take in the 7px gap, the 10px bar and a small margin.
        super(x, y, size + 20, size, Component.translatable("arcana.screen.team.colour_wheel"));
        this.size = size;
        this.changed = changed;
        setColor(rgb);
        // The wheel is rendered once at full value; brightness is applied later as a tint in
        // renderWidget.
        NativeImage image = new NativeImage(128, 128, false);
        for (int py = 0; py < 128; py++) {
            for (int px = 0; px < 128; px++) {
                double dx = (px - 63.5) / 63.0, dy = (py - 63.5) / 63.0;
                double rad = Math.sqrt(dx * dx + dy * dy);
                // atan2 gives -π..π, so dividing by 2π, adding 1 and taking mod 1 maps it to 0..1;
                // straight up (dx=0, dy=-1) gives -0.25, which becomes 0.75.
                float angle = (float) ((Math.atan2(dy, dx) / Math.PI / 2.0 + 1.0) % 1.0);
                int color = Mth.hsvToRgb(angle, (float) Math.min(1.0, rad), 1f);
                // Feathers the rim: alpha is 255 up to about rad 0.995, 192 at rad 1.0 and 0 from
                // rad 1.015 outward.
                int alpha = Mth.clamp((int) ((1.015 - rad) * 12800.0), 0, 255);
                // Swaps the red and blue bytes of hsvToRgb's 0xRRGGBB result before writing the
                // pixel.
                image.setPixelRGBA(px, py, (alpha << 24) | ((color & 255) << 16) | (color & 0xff00) | (color >>> 16 & 255));
            }
        }
        // The returned location is released again in close().
        this.texture = Minecraft.getInstance().getTextureManager().register("arcana_team_wheel", new DynamicTexture(image));
    }

    public void setColor(int rgb) {
        // Standard RGB-to-HSV conversion; for 0xFF8000, max is r, raw = 0.502 and hue ≈ 0.084.
        float r = (rgb >>> 16 & 255) / 255f, g = (rgb >>> 8 & 255) / 255f, b = (rgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), delta = max - min;
        value = max;
        saturation = max == 0 ? 0 : delta / max;
        // Greys have delta 0, so hue keeps its previous value rather than snapping to red.
        if (delta > 0) {
            float raw = max == r ? (g - b) / delta : max == g ? 2f + (b - r) / delta : 4f + (r - g) / delta;
            hue = (raw / 6f + 1f) % 1f;
        }
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        // Multiplying the white-valued wheel by value darkens it to match the bar; inactive
        // widgets are drawn at half alpha.
        g.setColor(value, value, value, active ? 1f : .5f);
        g.blit(texture, getX(), getY(), size, size, 0, 0, 128, 128, 128, 128);
        g.setColor(1, 1, 1, 1);
        int bx = getX() + size + 7;
        // The top row is value 1 and the bottom row is value 0; Math.max(1, …) avoids dividing by
        // zero when size is 1.
        for (int i = 0; i < size; i++) g.fill(bx, getY() + i, bx + 10, getY() + i + 1,
                (255 << 24) | Mth.hsvToRgb(hue, saturation, 1f - (float) i / Math.max(1, size - 1)));
        int sy = getY() + Math.round((1f - value) * (size - 1));
        g.fill(bx - 2, sy - 1, bx + 12, sy + 1, 0xffe4ddd3);
        double angle = hue * Math.PI * 2.0;
        int cx = getX() + size / 2 + (int) (Math.cos(angle) * saturation * (size / 2f - 1f));
        int cy = getY() + size / 2 + (int) (Math.sin(angle) * saturation * (size / 2f - 1f));
        ArcanaDraw.frame(g, cx - 3, cy - 3, 7, 7, 0xff000000 | Mth.hsvToRgb(hue, saturation, value), 0xffe4ddd3);
        if (isFocused()) ArcanaDraw.frame(g, getX() - 3, getY() - 3, width + 6, height + 6, 0, 0xff6e5a43);
    }

    @Override
    public void onClick(double mx, double my) {
        // Any x at or right of the wheel's edge counts as the bar.
        brightness = mx >= getX() + size;
        pick(mx, my);
    }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) {
        pick(mx, my);
    }

    private void pick(double mx, double my) {
        if (brightness) value = Mth.clamp(1f - (float) (my - getY()) / Math.max(1, size - 1), 0f, 1f);
        else {
            double dx = mx - getX() - size / 2.0, dy = my - getY() - size / 2.0;
            hue = (float) ((Math.atan2(dy, dx) / Math.PI / 2.0 + 1.0) % 1.0);
            // Clamped so clicks outside the circle give full saturation.
            saturation = Mth.clamp((float) (Math.sqrt(dx * dx + dy * dy) / (size / 2.0)), 0f, 1f);
        }
        changed.accept(Mth.hsvToRgb(hue, saturation, value));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!active || !isFocused()) return false;
        switch (key) {
            // GLFW codes: 263 and 262 are left and right and turn hue by 0.01; adding .99 stands
            // in for subtracting, so hue never goes negative.
            case 263 -> hue = (hue + .99f) % 1f;
            case 262 -> hue = (hue + .01f) % 1f;
            // 264 is down and 265 is up; both step value by 0.025 within 0..1.
            case 264 -> value = Math.max(0f, value - .025f);
            case 265 -> value = Math.min(1f, value + .025f);
            default -> { return super.keyPressed(key, scan, modifiers); }
        }
        changed.accept(Mth.hsvToRgb(hue, saturation, value));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @Override
    public void close() {
        // Frees the dynamic texture; without this call it stays registered after the screen is
        // gone.
        Minecraft.getInstance().getTextureManager().release(texture);
    }
}
