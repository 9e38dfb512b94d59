/*
 * Draws the arcana time-stop post-processing chain over the main render target while
 * TimeStopClient reports a non-zero strength, passing that strength and the clock in seconds as
 * uniforms. The chain is built lazily and resized when the window size changes. It is discarded on
 * failure or on a resource reload, so a later call rebuilds it.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Post-processing shader drawn while Time Stop is active. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TimeStopPost {
    private static PostChain chain;
    private static int width;
    private static int height;
    /**
     * Whether the most recent render call actually processed the chain.
     */
    private static boolean drawn;

    public static boolean active() { return drawn; }

    public static void render(float partialTick) {
        drawn = false;
        Minecraft minecraft = Minecraft.getInstance();
        float power = TimeStopClient.strength();
        // Nothing is drawn unless Guard.enter accepts the label.
        if (power == 0 || minecraft.level == null
                || !Guard.enter("Time Stop (shader)")) return;
        try {
            int w = minecraft.getWindow().getWidth();
            int h = minecraft.getWindow().getHeight();
            if (chain == null) {
                chain = new PostChain(
                        minecraft.getTextureManager(),
                        minecraft.getResourceManager(),
                        minecraft.getMainRenderTarget(),
                        ResourceLocation.fromNamespaceAndPath("arcana", "shaders/post/time_stop.json"));
            }
            // The stored size starts at zero, and reset sets it back to zero, so every new chain
            // is resized on first use.
            if (w != width || h != height) {
                chain.resize(w, h);
                width = w;
                height = h;
            }
            chain.setUniform("Strength", power);
            chain.setUniform("Clock", TimeStopClient.clock());
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.process(partialTick);
            drawn = true;
        } catch (Throwable problem) {
            reset();
            Guard.caught("Time Stop (shader)", problem, null);
            return;
        } finally {
            // Runs on success and on failure alike, rebinding the main target for writing and
            // turning depth testing back on after the passes.
            minecraft.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void reset() {
        if (chain != null) chain.close();
        chain = null;
        width = height = 0;
        drawn = false;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // A resource reload discards the chain so it is rebuilt from the reloaded shader files.
        e.registerReloadListener((ResourceManagerReloadListener) manager -> reset());
    }
}
