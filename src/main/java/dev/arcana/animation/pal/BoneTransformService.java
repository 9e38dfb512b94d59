package dev.arcana.animation.pal;

import dev.arcana.animation.api.BoneTransform;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bone poses captured while entities are drawn, kept per entity and bone. A world render frame
 * runs from beginFrame to endFrame; the capture layer records each drawn bone in world space.
 */
public final class BoneTransformService {
	/**
	 * Not synchronized: frame changes, recording, cleanup and reads must all run on one thread.
	 */
	public static final BoneTransformService INSTANCE = new BoneTransformService();
	/** getBoneTransform only answers with a sample from this frame or the one before. */
	private static final int FRESH_FRAMES = 1;
	/** Samples older than this many frames are dropped by cleanup. */
	private static final int KEEP_FRAMES = 40;

	private final Map<UUID, Map<String, BoneTransform>> samples = new HashMap<>();
	private long frame;
	private boolean worldPass;
	private Vec3 camera = Vec3.ZERO;

	private BoneTransformService() {
	}

	public void beginFrame(Vec3 cameraPosition) {
		// The counter advances before the layer records, so samples drawn this frame carry the new
		// number.
		frame++;
		camera = cameraPosition;
		worldPass = true;
	}

	public void endFrame() {
		worldPass = false;
	}

	/** True while the level itself is drawn, as opposed to screens or the first-person hand. */
	public boolean worldPass() {
		return worldPass;
	}

	/**
	 * Records a bone from its render matrix: camera-relative in the world pass, in view space
	 * (turned with the camera) in the first-person pass.
	 */
	void record(LivingEntity entity, String bone, Matrix4fc pose, boolean firstPerson) {
		// First-person matrices are in view space. Turning them by the camera rotation gives
		// camera-relative world axes, the same as the world pass.
		if (firstPerson) pose = new Matrix4f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()).mul(pose);
		Vector3f local = pose.getTranslation(new Vector3f());
		// Adds the camera position from the latest beginFrame, giving world coordinates.
		Vec3 position = new Vec3(camera.x + local.x, camera.y + local.y, camera.z + local.z);
		// The normalized rotation leaves scale out; scale is read separately below.
		Quaternionf orientation = pose.getNormalizedRotation(new Quaternionf());
		Vector3f scale = pose.getScale(new Vector3f());
		// A later record of the same bone in the same frame replaces the earlier one, for example
		// a first-person pass after the world pass.
		samples.computeIfAbsent(entity.getUUID(), ignored -> new HashMap<>())
				.put(bone, new BoneTransform(position, orientation, scale, frame, firstPerson));
	}

	/** The most recent sample of the bone that cleanup has not yet dropped. */
	public Optional<BoneTransform> latest(LivingEntity entity, String bone) {
		if (entity == null || bone == null) return Optional.empty();
		Map<String, BoneTransform> bones = samples.get(entity.getUUID());
		return bones == null ? Optional.empty() : Optional.ofNullable(bones.get(bone));
	}

	/** The bone's pose as drawn in the current (or just finished) frame; empty when it was not drawn. */
	public Optional<BoneTransform> getBoneTransform(LivingEntity entity, String bone, float partialTick) {
		return latest(entity, bone).filter(sample -> frame - sample.frame() <= FRESH_FRAMES);
	}

	public boolean copyBonePose(LivingEntity entity, String bone, float partialTick, Vector3f position,
			Quaternionf rotation, Vector3f scale) {
		Optional<BoneTransform> sample = getBoneTransform(entity, bone, partialTick);
		if (sample.isEmpty()) return false;
		BoneTransform value = sample.get();
		// Position is narrowed from double to float here.
		position.set((float) value.position().x, (float) value.position().y, (float) value.position().z);
		rotation.set(value.orientation());
		scale.set(value.scale());
		return true;
	}

	/** Drops samples not refreshed for a while, and entities left with none. */
	public void cleanup() {
		samples.values().removeIf(bones -> {
			// With KEEP_FRAMES 40, a sample from frame 10 is dropped once the frame passes 50.
			bones.values().removeIf(sample -> frame - sample.frame() > KEEP_FRAMES);
			return bones.isEmpty();
		});
	}

	public void clear() {
		samples.clear();
		// The frame counter keeps running, so later samples never repeat an earlier frame number.
		worldPass = false;
	}
}
