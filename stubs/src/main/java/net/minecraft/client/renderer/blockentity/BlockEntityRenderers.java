// Stand-in for Minecraft's BlockEntityRenderers: the renderer provider registered per block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    /** Takes in the providers collected by NeoForge's EntityRenderersEvent.RegisterRenderers. */
    public static void registerAll(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers) {
        synchronized (PROVIDERS) {
            PROVIDERS.putAll(providers);
        }
    }

    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> createEntityRenderers(BlockEntityRendererProvider.Context context) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
        synchronized (PROVIDERS) {
            // Exceptions pass through unwrapped; Minecraft wraps them in IllegalStateException.
            PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        }
        return renderers;
    }
}
