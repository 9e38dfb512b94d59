// Stand-in for Minecraft's WitherSkullRenderer: draws a wither skull (the blue one when it is dangerous).
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.WitherSkull;

/**
 * Picks the blue texture for a dangerous skull; unlike Minecraft's, it draws no skull model, only
 * the inherited name tag.
 */
public class WitherSkullRenderer extends EntityRenderer<WitherSkull> {
    private static final ResourceLocation WITHER_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/wither/wither.png");
    private static final ResourceLocation WITHER_INVULNERABLE_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/wither/wither_invulnerable.png");

    public WitherSkullRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(WitherSkull skull) {
        return skull.isDangerous() ? WITHER_INVULNERABLE_LOCATION : WITHER_LOCATION;
    }
}
