/*
 * Handles the GUI side of the rift cover, reading its state from RiftCover each frame. A layer
 * registered above all other GUI draws a shader-free fallback tunnel whenever there is cover but
 * the composite did not run this frame. While the cover is above 0.5, the listed HUD layers are
 * cancelled, and above 0.3 the hand is not drawn. The fallback cuts the screen into horizontal
 * bands, fills each with dark void on both sides of a lens-shaped gap around the projected rift
 * center, and adds additive glow motes at the gap edges.
 */
package dev.arcana.magic.rifttravel.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Крышка разрыва на уровне GUI. Если полноэкранный композит {@link RiftCover} не отработал,
 * над всем GUI ({@code aboveAll}) рисуется запасной тоннель — полосами заливки, без шейдера.
 * Пока крышка закрывает больше половины экрана, слои HUD из {@link #HIDDEN} скрываются.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftCoverHud {

    /**
     * Label passed to Guard and GuardClient for failures in this class.
     */
    static final String FEATURE = "Rift Travel (cover HUD)";

    private static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("arcana", "rift_travel_cover");

    /** Слои HUD, которые скрываются под крышкой. */
    private static final Set<ResourceLocation> HIDDEN = Set.of(
            VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.EXPERIENCE_BAR,
            VanillaGuiLayers.EXPERIENCE_LEVEL,
            VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.SELECTED_ITEM_NAME,
            VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.JUMP_METER,
            VanillaGuiLayers.CROSSHAIR,
            ResourceLocation.fromNamespaceAndPath("arcana", "quick_slots"));

    /**
     * RGB of the void fill; it is made opaque with 0xFF alpha before use.
     */
    private static final int VOID = 0x07040D;
    /**
     * Number of horizontal strips; for example, a GUI height of 270 gives 3-pixel bands.
     */
    private static final int BANDS = 90;
    /**
     * Recomputed on every layer Pre event and read by RiftCover.debug.
     */
    private static boolean hidden;

    private RiftCoverHud() {
    }

    static boolean hidden() {
        return hidden;
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, (g, delta) -> {
            // Запасной рисунок нужен, только если полноэкранный композит на этом кадре не отработал.
            if (RiftCover.active() || RiftCover.cover() <= 0F) return;
            GuardClient.draw(FEATURE, g.pose(), () -> draw(g));
        });
    }

    /** Скрывает слои HUD, пока крышка закрывает больше половины экрана. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hide(RenderGuiLayerEvent.Pre event) {
        // Cleared before the guarded block, so a failure inside it leaves the HUD visible.
        hidden = false;
        Guard.run(FEATURE, () -> {
            hidden = RiftCover.cover() > 0.5F;
            if (hidden && HIDDEN.contains(event.getName())) event.setCanceled(true);
        });
    }

    /** Скрывает руку, когда крышка закрыла больше трети экрана. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hand(RenderHandEvent event) {
        Guard.run(FEATURE, () -> {
            // Uses a lower threshold than the layers, so the hand goes before the HUD does.
            if (RiftCover.cover() > 0.3F) event.setCanceled(true);
        });
    }

    private static void draw(GuiGraphics g) {
        float c = RiftCover.cover();
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Размер щели по текущему покрытию; при раскрытии она слегка вздувается.
        float open = 1F - c;
        // Swelling only applies while opening (mode 1). At open 0.4 the sine term is 1, giving a
        // 1.1 factor, and at open 0.8 or more it falls back to 1.
        float swell = 1F + 0.10F * RiftCover.mode()
                * (float) Math.sin(Math.PI * Math.clamp(open * 1.25, 0.0, 1.0));
        // Width grows steeply with opening: open 0.5 gives 0.5^2.2 ≈ 0.218, or about 1.74 screen
        // heights before swelling.
        float tearWidth = 8F * h * (float) Math.pow(open, 2.2) * swell;
        float tearHeight = 8F * h * (1F - (float) RiftGateRenderer.smooth((c - 0.55) / 0.45)) * swell + 0.01F;
        float cx = RiftCover.centerU() * w;
        // The GUI y axis points down while V counts upward, hence the flip.
        float cy = (1F - RiftCover.centerV()) * h;
        int color = RiftCover.color();
        int voidArgb = 0xFF000000 | VOID;
        float band = h / (float) BANDS;

        try {
            RenderSystem.enableBlend();
            for (int i = 0; i < BANDS; i++) {
                float top = i * band;
                float bottom = top + band;
                float middle = top + band / 2F;

                // q is 0 at 0.4 tearHeight below the center and 1 at 0.6 tearHeight above it;
                // bands outside 0 < q < 1 get no gap.
                float q = (cy + 0.4F * tearHeight - middle) / tearHeight;
                float half = 0F;
                if (q > 0F && q < 1F) {
                    // Lens profile that is zero at both ends and widest where q^0.6086 = 0.5,
                    // which is q ≈ 0.32.
                    double lens = Math.sin(Math.PI * Math.pow(q, 0.6086));
                    // Рваный край: три октавы шума.
                    double ragged = 1D
                            + 0.12D * RiftMesh.value(31, q * 5F)
                            + 0.06D * RiftMesh.value(32, q * 11F)
                            + 0.03D * RiftMesh.value(33, q * 23F);
                    half = (float) (tearWidth / 2F * lens * ragged);
                }

                int y0 = (int) Math.floor(top);
                int y1 = (int) Math.ceil(bottom);
                int left = (int) Math.floor(cx - half);
                int right = (int) Math.ceil(cx + half);
                // A gap under half a pixel is not worth drawing, so the band is filled edge to
                // edge.
                if (half <= 0.5F) {
                    g.fill(0, y0, w, y1, voidArgb);
                } else {
                    // Side strips are clipped to the screen, and a side whose gap edge lies
                    // off-screen is skipped.
                    if (left > 0) g.fill(0, y0, Math.min(w, left), y1, voidArgb);
                    if (right < w) g.fill(Math.max(0, right), y0, w, y1, voidArgb);
                    // Edge glow fades in with the cover and reaches its 0.55 alpha at cover 0.25.
                    glow(g, cx - half, middle, band * 2.2F, color, 0.55F * Math.min(1F, c * 4F));
                    glow(g, cx + half, middle, band * 2.2F, color, 0.55F * Math.min(1F, c * 4F));
                }
            }
        } finally {
            // Restores the color and blend state even if drawing fails midway.
            g.setColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void glow(GuiGraphics g, float x, float y, float size, int rgb, float alpha) {
        // Motes that are nearly transparent or more than one size beyond either screen edge are
        // skipped.
        if (alpha <= 0.01F || x < -size || x > g.guiWidth() + size) return;
        // Additive blending, so the tinted mote brightens what lies beneath it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        g.setColor(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F,
                Math.min(1F, alpha));
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x - size / 2F, y - size / 2F, 0F);
        // Scales the 32-unit quad drawn below so it covers size pixels, centred on (x, y).
        pose.scale(size / 32F, size / 32F, 1F);
        g.blit(RiftVoidMaterial.texture(RiftVoidMaterial.art("rift_mote")), 0, 0, 32, 32,
                0F, 0F, 1, 1, 1, 1);
        pose.popPose();
        // Restores white color and the default blend so the next fill is not tinted.
        g.setColor(1F, 1F, 1F, 1F);
        RenderSystem.defaultBlendFunc();
    }
}
