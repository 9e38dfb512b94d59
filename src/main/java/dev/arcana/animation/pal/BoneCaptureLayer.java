package dev.arcana.animation.pal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/**
 * Records the drawn pose of the native limbs and of every marker bone of the entity's running
 * playbacks into {@link BoneTransformService}, and marks the bone chosen with {@link #debug}.
 */
public final class BoneCaptureLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
	/** Bone drawn as a yellow box with its axes; null draws nothing. */
	private static String debugBone;

	public BoneCaptureLayer(RenderLayerParent<T, M> parent) {
		super(parent);
	}

	public static void debug(String bone) {
		debugBone = bone;
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
			float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// Entities without an active animation layer are skipped, so capture costs nothing for
		// them.
		PalAnimationLayers layers = PalAnimationService.INSTANCE.layerFor(entity);
		if (layers == null || !layers.isActive()) return;
		// This one flag picks both the rig and controller read below and how the service stores
		// each sample.
		boolean firstPerson = FirstPersonMode.isFirstPersonPass();
		M model = getParentModel();
		Map<String, Matrix4f> frames = new HashMap<>();
		// Limbs are captured first because markers look up their parent here. These names are the
		// parent keys the rigs use.
		limb(frames, pose, model.head, "head");
		limb(frames, pose, model.body, "torso");
		limb(frames, pose, model.rightArm, "right_arm");
		limb(frames, pose, model.leftArm, "left_arm");
		limb(frames, pose, model.rightLeg, "right_leg");
		limb(frames, pose, model.leftLeg, "left_leg");
		// Markers follow their parent limb; a mirrored playback hangs them from the opposite limb.
		// The rig lists a parent marker before its children, so their frames are ready in order.
		Map<String, Matrix4f> markers = new HashMap<>();
		for (PalPlayback playback : layers.playbacks()) {
			if (!playback.isActive()) continue;
			boolean mirrored = playback.options().mirrored();
			for (PalMarkerRig.Marker marker : playback.markerRig(firstPerson).markers()) {
				// A marker already placed this frame, by this or an earlier playback, wins over a
				// limb of the same name. Mirroring swaps only limb parents.
				Matrix4f parent = markers.getOrDefault(marker.parent(),
						frames.get(mirrored ? mirror(marker.parent()) : marker.parent()));
				// A marker whose parent is neither a captured limb nor an already placed marker is
				// skipped. Its children then find no parent either and are skipped too.
				if (parent == null) continue;
				PlayerAnimBone bone = new PlayerAnimBone(marker.name());
				bone = playback.controller(firstPerson).get3DTransform(bone);
				// Each marker gets its own destination matrix, so later appends cannot alter a
				// stored parent.
				markers.put(marker.name(), MarkerTransformMath.append(parent, marker, bone, mirrored, new Matrix4f()));
			}
		}
		// A marker named like a limb replaces that limb's frame before recording.
		frames.putAll(markers);
		frames.forEach((name, matrix) -> BoneTransformService.INSTANCE.record(entity, name, matrix, firstPerson));
		// The debug bone may name a limb or a marker.
		Matrix4f marked = debugBone == null ? null : frames.get(debugBone);
		if (marked != null) mark(buffers.getBuffer(RenderType.lightning()), marked);
	}

	private static void limb(Map<String, Matrix4f> frames, PoseStack pose, ModelPart part, String name) {
		// Push and pop keep each limb's transform off the shared stack, so every limb is measured
		// from the entity's base pose.
		pose.pushPose();
		part.translateAndRotate(pose);
		frames.put(name, new Matrix4f(pose.last().pose()));
		pose.popPose();
	}

	private static String mirror(String limb) {
		// "right_" is 6 characters and "left_" is 5: "right_arm" becomes "left_arm". Head and
		// torso are returned unchanged.
		if (limb.startsWith("right_")) return "left_" + limb.substring(6);
		if (limb.startsWith("left_")) return "right_" + limb.substring(5);
		return limb;
	}

	/** A yellow box on the bone and a bar along each of its axes: x red, y green, z blue. */
	private static void mark(VertexConsumer lines, Matrix4f at) {
		// A 0.1-block cube at the origin, then three bars 0.3 long and 0.016 thick, one along each
		// axis.
		box(lines, at, -0.05F, -0.05F, -0.05F, 0.05F, 0.05F, 0.05F, 0xFFFFE040);
		box(lines, at, 0, -0.008F, -0.008F, 0.3F, 0.008F, 0.008F, 0xFFFF3030);
		box(lines, at, -0.008F, 0, -0.008F, 0.008F, 0.3F, 0.008F, 0xFF30FF30);
		box(lines, at, -0.008F, -0.008F, 0, 0.008F, 0.008F, 0.3F, 0xFF3060FF);
	}

	private static void box(VertexConsumer v, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
		float[][] faces = {
				{x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1}, {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
				{x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
				{x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
		// Each face holds four corners of 3 floats, 12 values per quad. The unsigned shift keeps
		// alpha 0xFF at 255 rather than sign-extending it to -1.
		for (float[] face : faces)
			for (int i = 0; i < 12; i += 3)
				v.addVertex(m, face[i], face[i + 1], face[i + 2])
						.setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
	}
}
