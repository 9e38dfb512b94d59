// Stand-in for Minecraft's EntityRenderers: the renderer provider registered per entity type, and making the renderers from them.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Collects renderer providers through registerAll, not Minecraft's per-type register, and builds
 * one renderer per type. Player renderers here are always a fixed WIDE and SLIM PlayerRenderer
 * pair.
 */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    /** Takes in the providers collected by NeoForge's EntityRenderersEvent.RegisterRenderers. */
    public static void registerAll(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        synchronized (PROVIDERS) {
            PROVIDERS.putAll(providers);
        }
    }

    public static Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
        synchronized (PROVIDERS) {
            PROVIDERS.forEach((type, provider) -> {
                try {
                    renderers.put(type, provider.create(context));
                } catch (Exception e) {
                    throw new IllegalArgumentException("Failed to create model for " + type, e);
                }
            });
        }
        return renderers;
    }

    public static Map<PlayerSkin.Model, EntityRenderer<? extends Player>> createPlayerRenderers(EntityRendererProvider.Context context) {
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> renderers = new HashMap<>();
        renderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        renderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        return renderers;
    }
}
