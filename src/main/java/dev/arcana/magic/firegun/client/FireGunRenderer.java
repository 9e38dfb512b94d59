package dev.arcana.magic.firegun.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.fire.client.FireHands;
import dev.arcana.magic.firegun.FireGunShot;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Draws every in-flight bullet and owns where it visually starts. For the first
/// ticks of an undeflected shot the drawn position is pulled toward the owner's
/// hand anchor ("spell_origin"), and that pull fades out so the bullet settles
/// onto its real trajectory.
public final class FireGunRenderer extends EntityRenderer<FireGunShot> {
    /// A new shot may only calibrate its hand offset while younger than this.
    private static final float PULL_FULL_AGE = 1.5f;
    /// Age at which the pull toward the hand has faded to nothing.
    private static final float PULL_END_AGE = 3.0f;

    /**
     * Hand offset captured for one shot: whether it was taken in first person, the age it was
     * first taken at, and the offset from launch position to the hand.
     */
    private record Anchor(boolean firstPerson, float walkAge, Vec3 walkOffset) {
    }

    /**
     * Weak keys let an anchor drop out once its shot entity is no longer referenced elsewhere, so
     * despawned shots need no cleanup here.
     */
    private final Map<FireGunShot, Anchor> anchors = new WeakHashMap<>();

    public FireGunRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Bullets cast no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(FireGunShot entity) {
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/explosion_shot_fire.png");
    }

    @Override
    public void render(FireGunShot entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        GuardClient.draw("Fire Gun (effects)", poseStack, () -> {
            if (Guard.off("Fire Gun (effects)")) return;
            float age = entity.tickCount + partialTick;
            Entity owner = entity.getOwner();
            // The view mode is compared with the stored anchor so a first/third person switch
            // re-measures the offset.
            boolean fp = owner instanceof Player player && FireHands.firstPersonView(player);
            Anchor anchor = this.anchors.get(entity);
            // The hand offset is measured once for a young shot, and measured again
            // when the view switches between first and third person; the original
            // start age is kept so the fade keeps its timing.
            if (entity.deflects() == 0 && age < PULL_END_AGE
                    && (anchor == null && age < PULL_FULL_AGE || anchor != null && anchor.firstPerson() != fp)
                    && entity.getOwner() instanceof Player player) {
                var hand = FireHands.position(player, "spell_origin");
                // The hand is used only within 2.5 blocks of the launch point (6.25 is 2.5
                // squared) and with no block collider between them, so the bullet is never drawn
                // out of a wall.
                if (hand.isPresent() && hand.get().distanceToSqr(entity.launchPosition()) < 6.25
                        && entity.level().clip(new ClipContext(entity.launchPosition(), hand.get(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                        == HitResult.Type.MISS) {
                    // On a re-measure the first walkAge is kept, so the fade still ends three
                    // ticks after the first calibration.
                    anchor = new Anchor(fp, anchor == null ? age : anchor.walkAge(), hand.get().subtract(entity.launchPosition()));
                    this.anchors.put(entity, anchor);
                }
            }
            Vec3 position = entity.getPosition(partialTick);
            // A deflected shot drops the pull at once, even mid-fade.
            if (anchor != null && entity.deflects() == 0) {
                float pullAge = age - anchor.walkAge();
                // curve runs 1 at the calibration age to 0 at PULL_END_AGE later; for example
                // pullAge 1.5 gives 0.5, squared to 0.25 of the offset.
                float curve = Math.max(0.0f, 1.0f - pullAge / PULL_END_AGE);
                // Quadratic fade of the hand offset.
                double walk = Math.pow(curve, 2.0);
                position = position.add(anchor.walkOffset().scale(walk));
            }
            // The last flag is true only for the owner's first-person view during the first four
            // ticks.
            FireGunClient.queue(entity, position, partialTick,
                    fp && entity.tickCount < 4);
        });
    }
}
