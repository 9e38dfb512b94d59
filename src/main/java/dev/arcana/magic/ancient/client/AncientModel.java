/*
 * Maps one kind to its three GeckoLib resources in the "arcana" namespace. The paths are built
 * once from the kind id and returned unchanged for every animatable. For example, "echo_moth"
 * gives geo/entity/echo_moth.geo.json, textures/entity/echo_moth.png and
 * animations/entity/echo_moth.animation.json.
 */
package dev.arcana.magic.ancient.client;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Geometry, texture and animations, all resolved from the kind's id. */
final class AncientModel extends GeoModel<AncientAnimatable> {
	private final ResourceLocation geometry;
	private final ResourceLocation texture;
	private final ResourceLocation animations;

	AncientModel(final AncientKind kind) {
		this.geometry = AncientModel.id("geo/entity/" + kind.id() + ".geo.json");
		this.texture = AncientModel.id("textures/entity/" + kind.id() + ".png");
		// This file must hold the keys AncientAnimatable builds, "animation.<id>.<clip>".
		this.animations = AncientModel.id("animations/entity/" + kind.id() + ".animation.json");
	}

	private static ResourceLocation id(final String path) {
		return ResourceLocation.fromNamespaceAndPath("arcana", path);
	}

	@Override
	public ResourceLocation getModelResource(final AncientAnimatable animatable) {
		return this.geometry;
	}

	@Override
	public ResourceLocation getTextureResource(final AncientAnimatable animatable) {
		return this.texture;
	}

	@Override
	public ResourceLocation getAnimationResource(final AncientAnimatable animatable) {
		return this.animations;
	}
}
