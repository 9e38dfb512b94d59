/*
 * A flying spirit mob built on RealmSpirit. It sets its base attributes, a translated type name
 * and kind 0. On each server AI step, when it has no target, it turns its yaw toward its
 * horizontal motion.
 */
package dev.arcana.magic.realms;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RealmAngel extends RealmSpirit {
	public RealmAngel(EntityType<? extends RealmAngel> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier attributes() {
		return createMobAttributes()
				.add(Attributes.MAX_HEALTH, 48.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.2D)
				.add(Attributes.FLYING_SPEED, 0.25D)
				.add(Attributes.FOLLOW_RANGE, 40.0D)
				.build();
	}

	@Override
	public Component getTypeName() {
		return Component.translatable("entity.arcana.heaven_angel");
	}

	@Override
	public int kind() {
		return 0;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		return getBoundingBox().inflate(1.8D, 0.7D, 1.8D);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();

		Vec3 motion = getDeltaMovement();
		// The threshold is on squared speed, so it means 0.01 blocks a tick. Slower drift leaves
		// the yaw alone rather than taking a heading from near-zero motion.
		if (getTarget() == null && motion.horizontalDistanceSqr() > 1.0E-4D) {
			// Gives the yaw of the motion: moving toward +z gives 0°, and moving toward −x gives
			// atan2(1, 0) = 90°.
			float desired = (float)(Mth.atan2(-motion.x, motion.z) * 180.0D / Math.PI);
			// Turns at most 3 degrees a tick.
			setYRot(Mth.approachDegrees(getYRot(), desired, 3.0F));
			setYHeadRot(getYRot());
		}
		// Runs on every step, even with a target.
		yBodyRot = getYRot();
	}
}
