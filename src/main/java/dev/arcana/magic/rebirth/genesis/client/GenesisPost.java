package dev.arcana.magic.rebirth.genesis.client;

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

/**
 * Screen-space pass for the Genesis rites: the eclipse darkening and the
 * bloom, carried by one post chain ({@code shaders/post/genesis.json}).
 *
 * <p>A failure drops the chain and is reported to the guard.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GenesisPost {

    private static final String FEATURE = "Genesis (shader)";

    private static PostChain chain;
    private static int width;
    private static int height;
    /** Whether this frame actually applied the pass. */
    private static boolean drawn;

    private GenesisPost() {}

    /** Whether the pass ran this frame. */
    public static boolean active() { return drawn; }

    public static void render(float partialTick) {
        drawn = false;
        Minecraft mc = Minecraft.getInstance();
        float strength = GenesisClient.eclipse();
        float bloom = GenesisClient.bloom();
        // The pass is skipped unless the eclipse or the bloom is active.
        if (strength <= 0 && bloom <= 0 || mc.level == null) return;
        // A feature the guard has switched off is never entered.
        if (!Guard.enter(FEATURE)) return;

        try {
            int w = mc.getWindow().getWidth();
            int h = mc.getWindow().getHeight();
            if (chain == null) {
                // Built lazily so that after a reset or reload it is rebuilt on the next frame it
                // is needed.
                chain = new PostChain(mc.getTextureManager(),
                    mc.getResourceManager(), mc.getMainRenderTarget(),
                    ResourceLocation.fromNamespaceAndPath("arcana",
                        "shaders/post/genesis.json"));
            }
            // Width and height start at zero, so a new chain is always resized before its first
            // use.
            if (w != width || h != height) {
                chain.resize(w, h);
                width = w;
                height = h;
            }
            chain.setUniform("Strength", strength);
            chain.setUniform("Bloom", bloom);
            // The pass runs without blending or depth testing; the main
            // target and depth testing are restored afterwards.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.process(partialTick);
            drawn = true;
        } catch (Throwable failure) {
            // Drop the chain; the next frame rebuilds it.
            reset();
            // The failure goes to the guard so it can turn the feature off.
            Guard.caught(FEATURE, failure, null);
        } finally {
            // Runs on both success and failure so the rest of the frame draws to the main target
            // with depth testing on.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest();
        }
    }

    /** Drops the chain; the next frame recreates it. Runs on failure and on
     *  resource reloads. */
    private static void reset() {
        if (chain != null) chain.close();
        chain = null;
        width = 0;
        height = 0;
        // A failed frame must not report the pass as applied.
        drawn = false;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Dropping the chain on reload means reloaded shader resources are picked up on the next
        // frame.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> reset());
    }
}
