/*
 * GeckoLib model that builds the geometry, texture and animation locations for one candy kind from
 * its id in the constructor and returns them unchanged. Gummy bears also get one texture per
 * colour, chosen by the renderer-aware texture lookup from the bear being drawn.
 */
package dev.arcana.magic.candy.client;

import dev.arcana.magic.candy.GummyBear;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * One model per candy kind; a gummy bear gets the texture of its colour from
 * {@link #getTextureResource(CandyAnimatable, GeoRenderer)}.
 */
final class CandyModel extends GeoModel<CandyAnimatable> {

    private final ResourceLocation geometry;
    private final ResourceLocation texture;
    private final ResourceLocation animations;
    /**
     * One texture per entry of GummyBear.COLOURS, indexed by bear.colour(); filled for every kind,
     * but only gummy bears read it.
     */
    private final ResourceLocation[] colours = new ResourceLocation[GummyBear.COLOURS.length];

    CandyModel(CandyKind kind) {
        // For MALLOW these become geo/entity/mallow.geo.json, textures/entity/mallow.png and
        // animations/entity/mallow.animation.json.
        this.geometry = id("geo/entity/" + kind.id() + ".geo.json");
        this.texture = id("textures/entity/" + kind.id() + ".png");
        this.animations = id("animations/entity/" + kind.id() + ".animation.json");
        for (int i = 0; i < colours.length; i++) {
            colours[i] = id("textures/entity/gummy_bear_" + GummyBear.COLOURS[i] + ".png");
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    @Override
    public ResourceLocation getModelResource(CandyAnimatable animatable) {
        return geometry;
    }

    @Override
    public ResourceLocation getTextureResource(CandyAnimatable animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(CandyAnimatable animatable) {
        return animations;
    }

    /**
     * Checks the entity currently being drawn; another renderer, or any critter but a gummy bear,
     * gets the kind's single texture.
     */
    @Override
    public ResourceLocation getTextureResource(CandyAnimatable animatable, GeoRenderer<CandyAnimatable> renderer) {
        if (renderer instanceof CandyRenderer<?> candy
                && candy.getCurrentEntity() instanceof GummyBear bear) {
            return colours[bear.colour()];
        }
        return texture;
    }
}
