/*
 * Renders the fireball entity as its item sprite facing the camera at full brightness. For a
 * caster's own early fireball, the sprite is shifted so it appears to leave the caster's
 * spell_origin bone marker and then eases onto the entity's real position. Per-entity anchors
 * record that hand offset and are only created or replaced in the first few ticks. When the
 * arcana.dev system property is true, each anchoring is also logged to a shared, capped list that
 * launches() returns as a copy.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ArcanaFireballRenderer extends EntityRenderer<ArcanaFireball> {
    /**
     * Holds the camera perspective used when the offset was taken, the age at first anchoring, and
     * the hand position minus the launch position.
     */
    private record Anchor(boolean firstPerson, float startAge, Vec3 offset) {
    }

    /**
     * Weak keys let an entry go once its fireball entity is no longer referenced elsewhere; the
     * map belongs to this renderer instance.
     */
    private final Map<ArcanaFireball, Anchor> anchors = new WeakHashMap<>();
    /**
     * Shared by all instances; it keeps at most 64 entries, oldest removed first.
     */
    private static final ArrayDeque<Map<String, Object>> launches = new ArrayDeque<>();

    public static List<Map<String, Object>> launches() {
        return List.copyOf(launches);
    }

    private final ItemRenderer itemRenderer;

    public ArcanaFireballRenderer(EntityRendererProvider.Context context) {
        super(context);
        itemRenderer = context.getItemRenderer();
    }

    @Override
    public ResourceLocation getTextureLocation(ArcanaFireball ball) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(ArcanaFireball ball, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        GuardClient.draw("Fireball (drawing)", pose, () -> {
            ball.getPosition(partial);
            var age = ball.tickCount + partial;
            var anchor = anchors.get(ball);
            var firstPerson = ball.getOwner() == Minecraft.getInstance().player
                    && Minecraft.getInstance().options.getCameraType().isFirstPerson();
            // Start the ball at the caster's hand, re-anchoring if the camera perspective changes.
            if (age < 3 && (anchor == null && age < 1.5F || anchor != null && anchor.firstPerson() != firstPerson)) {
                // A first anchor is only taken before age 1.5, and a perspective change can
                // replace it only before age 3.
                var owner = ball.getOwner();
                if (owner instanceof LivingEntity living) {
                    var marker = BoneTransformService.INSTANCE.latest(living, "spell_origin");
                    // The marker must come from the same perspective as the current camera, or the
                    // offset would point to the wrong hand position.
                    if (marker.isPresent() && marker.get().firstPerson() == firstPerson) {
                        var hand = marker.get().position();
                        // 6.25 is 2.5 squared, so the hand must lie within 2.5 blocks of the
                        // launch point with no block collider between them; otherwise no offset is
                        // applied.
                        if (hand.distanceToSqr(ball.launchPosition()) < 6.25
                                && ball.level().clip(new ClipContext(ball.launchPosition(), hand, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, living)).getType() == HitResult.Type.MISS) {
                            // A re-anchor keeps the first start age, so the fade carries on
                            // instead of restarting.
                            anchor = new Anchor(firstPerson, anchor == null ? age : anchor.startAge(), hand.subtract(ball.launchPosition()));
                            anchors.put(ball, anchor);
                            if (Boolean.getBoolean("arcana.dev")) {
                                launches.addLast(Map.of("projectile", ball.getUUID().toString(), "tick", ball.level().getGameTime(),
                                        "firstPerson", firstPerson, "hand", List.of(hand.x, hand.y, hand.z),
                                        "origin", List.of(ball.launchPosition().x, ball.launchPosition().y, ball.launchPosition().z), "age", age));
                                while (launches.size() > 64) {
                                    launches.removeFirst();
                                }
                            }
                        }
                    }
                }
            }
            pose.pushPose();
            if (anchor != null) {
                // The hand offset fades out over three ticks from the anchor's start.
                var weight = Math.pow(Math.max(0F, 1F - (age - anchor.startAge()) / 3F), 2);
                // For example, 1.5 ticks after the start the weight is (1 - 0.5)^2 = 0.25, so a
                // quarter of the offset remains; from 3 ticks on it is zero.
                var offset = anchor.offset().scale(weight);
                pose.translate(offset.x, offset.y, offset.z);
            }
            pose.scale(0.9F, 0.9F, 0.9F);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // Draws with the fixed light value 0xF000F0 instead of the incoming light, so the
            // sprite is not darkened by its surroundings.
            itemRenderer.renderStatic(ball.getItem(), ItemDisplayContext.GROUND, 0xF000F0, OverlayTexture.NO_OVERLAY, pose, buffers, ball.level(), ball.getId());
            pose.popPose();
            // Called after popPose so the base renderer's drawing does not inherit the offset,
            // scale or camera rotation.
            super.render(ball, yaw, partial, pose, buffers, light);
        });
    }
}
