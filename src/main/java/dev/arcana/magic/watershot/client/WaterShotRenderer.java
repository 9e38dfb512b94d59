/*
 * Draws each water shot in a pose rotated so that +Z follows its travel. Three crossed bolt planes
 * trail behind a core quad, with orbiting drops when the mastery tier is above zero. During the
 * first ticks, the drawing is pulled from the launch point toward the owner's spell_origin bone
 * marker. That offset is cached per shot as an Anchor and shrinks to nothing over three ticks. All
 * dimensions scale from visualSize, clamped to 0.15..3.0.
 */
package dev.arcana.magic.watershot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.watershot.WaterShotProjectile;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders the water shot as crossed bolt planes, a core quad and orbiting drops. */
public final class WaterShotRenderer extends EntityRenderer<WaterShotProjectile> {
	/**
	 * start is the age at which the offset began decaying; offset runs from the launch position to
	 * the hand marker.
	 */
	private record Anchor(boolean firstPerson, float start, Vec3 offset) {
	}

	/**
	 * Keys are held weakly, so an anchor lasts only as long as its projectile is referenced
	 * elsewhere.
	 */
	private final Map<WaterShotProjectile, Anchor> anchors = new WeakHashMap<>();

	public WaterShotRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero shadow radius means no ground shadow is drawn.
		this.shadowRadius = 0;
	}

	@Override
	public ResourceLocation getTextureLocation(WaterShotProjectile shot) {
		return WaterShotGeometry.BOLT_TEXTURE;
	}

	@Override
	public void render(WaterShotProjectile shot, float yaw, float partial, PoseStack pose,
					   MultiBufferSource buffers, int light) {
		float age = shot.tickCount + partial;
		Minecraft minecraft = Minecraft.getInstance();
		// True only when the local player cast the shot and is viewing in first person; the marker
		// is accepted only if its own view mode matches this.
		boolean firstPerson = shot.getOwner() == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
		Anchor anchor = anchors.get(shot);
		// Offset the early frames from the launch position to the owner's hand marker, then decay the offset to zero.
		if (age < 3 && (anchor == null && age < 1.5f || anchor != null && anchor.firstPerson() != firstPerson)
			&& shot.getOwner() instanceof LivingEntity owner) {
			// A new anchor can only be created in the first 1.5 ticks. An existing anchor is
			// replaced before age 3 only when the view mode has flipped.
			Optional<BoneTransform> marker = BoneTransformService.INSTANCE.latest(owner, "spell_origin");
			if (marker.isPresent() && marker.get().firstPerson() == firstPerson) {
				Vec3 hand = marker.get().position();
				// Only accept a nearby marker with a clear line to the launch position.
				if (hand.distanceToSqr(shot.launchPosition()) < 6.25
					&& shot.level().clip(new ClipContext(shot.launchPosition(), hand, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS) {
					// On re-anchoring after a view switch, the original start is kept so the decay
					// continues without a jump.
					anchor = new Anchor(firstPerson, anchor == null ? age : anchor.start(),
						hand.subtract(shot.launchPosition()));
					anchors.put(shot, anchor);
				}
			}
		}

		pose.pushPose();
		if (anchor != null) {
			// The offset is scaled by (1 - elapsed/3) squared, floored at zero; 1.5 ticks after
			// start a quarter of the offset remains, and none from 3 ticks on.
			Vec3 offset = anchor.offset().scale(Math.pow(Math.max(0, 1.0f - (age - anchor.start()) / 3.0f), 2));
			pose.translate(offset.x, offset.y, offset.z);
		}
		Vec3 motion = shot.getDeltaMovement();
		// When the shot is nearly stationary, its look angle is used instead of normalizing a
		// near-zero vector.
		Vec3 forward = motion.lengthSqr() < 1.0E-6 ? shot.getLookAngle() : motion.normalize();
		// Align +Z with the direction of travel.
		pose.mulPose(new Quaternionf().rotationTo(0, 0, 1, (float) forward.x, (float) forward.y, (float) forward.z));
		double d = Math.clamp(shot.visualSize(), 0.15, 3.0);
		double length = d * (shot.powered() ? 2.4 : 2.05);
		// The texture frame advances 1.5 per tick and wraps through 8; floorMod keeps it within
		// 0..7.
		int frame = Math.floorMod((int) (age * 1.5), 8);
		Matrix4f matrix = pose.last().pose();

		VertexConsumer bolt = buffers.getBuffer(WaterShotGeometry.BOLT);
		// With half-length 0.60 around -0.25, each bolt plane spans z from -0.85 to +0.35 of
		// length, trailing behind the nose.
		Vec3 center = new Vec3(0, 0, -length * 0.25);
		Vec3 along = new Vec3(0, 0, length * 0.60);
		// Three crossed planes at 60-degree steps, slowly spinning.
		for (int i = 0; i < 3; i++) {
			double angle = i * Math.PI / 3 + age * 0.14;
			Vec3 across = new Vec3(Math.cos(angle) * d * 0.52, Math.sin(angle) * d * 0.52, 0);
			WaterShotGeometry.quad(bolt, matrix, center, along, across, frame, 8, 0.85f);
		}

		VertexConsumer core = buffers.getBuffer(WaterShotGeometry.CORE);
		// The core sits ahead of the bolt, at z = 0.35d, with a half-size of 0.47d, facing along
		// the travel direction.
		WaterShotGeometry.quad(core, matrix, new Vec3(0, 0, d * 0.35), new Vec3(d * 0.47, 0, 0),
			new Vec3(0, d * 0.47, 0), frame, 8, 0.95f);

		if (shot.masteryTier() > 0) {
			double spin = age * 0.42;
			double radius = d * 0.64;
			VertexConsumer drop = buffers.getBuffer(WaterShotGeometry.DROP);
			// Drops are spaced evenly, 2 + tier of them; tier 2, for example, gives 4 drops 90
			// degrees apart at radius 0.64d.
			for (int i = 0; i < 2 + shot.masteryTier(); i++) {
				double angle = spin + i * Math.PI * 2 / (2 + shot.masteryTier());
				WaterShotGeometry.quad(drop, matrix,
					new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, -d * 0.25),
					new Vec3(d * 0.055, 0, 0), new Vec3(0, d * 0.09, 0), 0, 1, 0.8f);
			}
		}
		// Pairs with pushPose so the translation and rotation do not leak into later entity
		// rendering.
		pose.popPose();
	}
}
