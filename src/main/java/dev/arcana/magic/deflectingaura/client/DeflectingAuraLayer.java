/*
 * Draws a translucent shell around each visible part of a player's model while
 * DeflectingAuraClient has a veil state for that player. The render method covers the normal layer
 * pass, firstPerson covers the animation library's first-person pass (arms only), and vanillaHand
 * covers the vanilla hand draw; all three funnel into drawPart. drawPart reads the part's first
 * own cube from a cache, derives a staggered reveal and a fade-out alpha, pads the box, and emits
 * it through DeflectingAuraGeometry.shell. When bendable_cuboids is loaded and the player's
 * animation is active, arms and legs are split at their midpoint and the lower half is rotated by
 * the bone's bend.
 */
package dev.arcana.magic.deflectingaura.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.fml.ModList;

/** Draws the barrier around the actual animated arms/torso/head/legs. */
public final class DeflectingAuraLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Bounds of a part's first own cube, in model units (pixels / 16). */
    private record Bounds(float x0, float y0, float z0, float x1, float y1, float z1) {
    }

    /**
     * Cached bounds per model part, filled by bounds(); weak keys let entries go once a model part
     * is no longer referenced elsewhere.
     */
    private static final Map<ModelPart, Bounds> BOUNDS = new WeakHashMap<>();

    /**
     * One scratch bone per bendable limb and thread, indexed as in bend(): 0 right arm, 1 left
     * arm, 2 right leg, 3 left leg; each query resets the bone before reading it.
     */
    private static final ThreadLocal<PlayerAnimBone[]> BEND =
            ThreadLocal.withInitial(() -> new PlayerAnimBone[] {
                    new PlayerAnimBone("right_arm"), new PlayerAnimBone("left_arm"),
                    new PlayerAnimBone("right_leg"), new PlayerAnimBone("left_leg") });
    /**
     * Null until the first bend() query on a limb, then holds whether bendable_cuboids is loaded.
     */
    private static Boolean bending;

    public DeflectingAuraLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float amount, float partial, float age, float yaw, float pitch) {
        // The first-person pass is drawn through firstPerson
        if (FirstPersonMode.isFirstPersonPass()) {
            return;
        }
        // Passing false draws all six parts and applies the distance cutoff and per-part
        // visibility checks.
        draw(pose, buffers, player, getParentModel(), partial, false);
    }

    /**
     * Hook for the animation library's first-person pass; only the arms are
     * drawn there.
     */
    public static void firstPerson(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                                   PlayerModel<AbstractClientPlayer> model, float partial) {
        // True limits drawing to the arms, skips the distance cutoff and visibility checks, and
        // scales alpha by 0.85.
        draw(pose, buffers, player, model, partial, true);
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                             PlayerModel<AbstractClientPlayer> model, float partial, boolean first) {
        DeflectingAuraClient.Veil state = DeflectingAuraClient.state(player);
        if (state == null) {
            return;
        }
        // Outside the first-person pass, players farther than 48 blocks are skipped.
        if (!first && player.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition())
                > 48 * 48) {
            return;
        }
        drawPart(pose, buffers, player, model.rightArm, "right_arm", partial, first, EquipmentSlot.CHEST);
        drawPart(pose, buffers, player, model.leftArm, "left_arm", partial, first, EquipmentSlot.CHEST);
        // The arms are drawn before this return so both passes share them.
        if (first) {
            return;
        }
        // The equipment slot chooses which armour piece adds padding: chest for the torso, head
        // for the head, legs for the legs.
        drawPart(pose, buffers, player, model.body, "torso", partial, false, EquipmentSlot.CHEST);
        drawPart(pose, buffers, player, model.head, "head", partial, false, EquipmentSlot.HEAD);
        drawPart(pose, buffers, player, model.rightLeg, "right_leg", partial, false, EquipmentSlot.LEGS);
        drawPart(pose, buffers, player, model.leftLeg, "left_leg", partial, false, EquipmentSlot.LEGS);
    }

    /**
     * Hook for the vanilla first-person hand; skipped while the animation
     * library's first-person pass draws the arms.
     */
    public static void vanillaHand(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                                   ModelPart arm, HumanoidArm side, float partial) {
        if (FirstPersonMode.isFirstPersonPass()) {
            return;
        }
        // MAINHAND makes drawPart skip the bend query, and first=true skips the armour padding.
        drawPart(pose, buffers, player, arm, side == HumanoidArm.RIGHT ? "right_arm" : "left_arm",
                partial, true, EquipmentSlot.MAINHAND);
    }

    private static Bounds bounds(ModelPart part) {
        return BOUNDS.computeIfAbsent(part, value -> {
            Bounds[] found = new Bounds[1];
            // A throwaway PoseStack is enough because only the raw cube coordinates are read.
            value.visit(new PoseStack(), (pose, path, index, cube) -> {
                // An empty path with index 0 is the part's own first cube, not a child's; dividing
                // by 16 turns pixels into model units, so a cube from -4 to 4 becomes -0.25 to
                // 0.25.
                if (path.isEmpty() && index == 0) {
                    found[0] = new Bounds(cube.minX / 16f, cube.minY / 16f, cube.minZ / 16f,
                            cube.maxX / 16f, cube.maxY / 16f, cube.maxZ / 16f);
                }
            });
            // A part with no own cube yields null, which computeIfAbsent does not store, so the
            // visit repeats each frame and drawPart skips the part.
            return found[0];
        });
    }

    /** Draws the shell around one part in the part's current pose. */
    private static void drawPart(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                                 ModelPart part, String name, float partial, boolean first, EquipmentSlot equipment) {
        DeflectingAuraClient.Veil state = DeflectingAuraClient.state(player);
        // In first-person mode the part's visible flag is ignored.
        if (state == null || !first && !part.visible) {
            return;
        }
        Bounds box = bounds(part);
        if (box == null) {
            return;
        }
        double age = DeflectingAuraClient.clock(partial) - state.start;
        // Parts light up one after another, from the legs up to the head.
        double delay = switch (name) {
            case "right_leg", "left_leg" -> 0.0;
            case "torso" -> 2.0;
            case "right_arm", "left_arm" -> 3.0;
            default -> 5.0;
        };
        // Each part reaches full strength 7 clock units after its delay: at age 8.5 an arm (delay
        // 3) gives (8.5 - 3) / 7 ≈ 0.79, while the head (delay 5) gives 0.5.
        float reveal = (float) Math.clamp((age - delay) / 7.0, 0.0, 1.0);
        // While the veil is active fade stays 1; after it stops fade falls linearly over 10 clock
        // units, so 4 units after stopping it is 0.6.
        float fade = state.active
                ? 1f : (float) Math.clamp(1.0 - (DeflectingAuraClient.clock(partial) - state.stopped) / 10.0, 0.0, 1f);
        float alpha = reveal * fade * (first ? 0.85f : 1f);
        // Before the reveal starts and after the fade ends, alpha is 0, so no geometry is emitted.
        if (alpha < 0.004) {
            return;
        }
        // Inflate past the skin; the shell swells outward while it fades out.
        double pad = 0.031 + (state.active ? 0 : (1f - fade) * 0.075);
        if (!first && !player.getItemBySlot(equipment).isEmpty()) {
            pad += 0.038; // clear the armour worn on this part
        }
        float hit = DeflectingAuraClient.flash(player, name, partial);
        // floorMod keeps the offset between 0 and 36 even for a negative hash, so parts animate
        // out of phase with each other.
        double clock = DeflectingAuraClient.clock(partial) + Math.floorMod(name.hashCode(), 37);
        // Full detail in first person and within 16 blocks
        boolean detail = first || player.distanceToSqr(Minecraft.getInstance().gameRenderer
                .getMainCamera().getPosition()) < 16 * 16;
        VertexConsumer film = buffers.getBuffer(state.absorbing
                ? DeflectingAuraGeometry.ABSORPTION : DeflectingAuraGeometry.FILM);
        // Film, edge and rune all share the one buffer chosen above.
        VertexConsumer edge = film;
        VertexConsumer rune = film;

        pose.pushPose();
        // Applying the part's own transform makes the shell follow its animated pose; the finally
        // block pops it even if drawing throws, keeping the caller's stack balanced.
        part.translateAndRotate(pose);
        try {
            // Bend rides along when bendable_cuboids is loaded and the
            // wearer animates a bent limb. The mainhand shell covers the
            // whole first-person arm, one box.
            float bend = equipment == EquipmentSlot.MAINHAND ? 0f : bend(player, name);
            if (Math.abs(bend) > 0.002) {
                // The shell splits at the elbow/knee and the lower half rotates about the joint.
                double joint = (box.y0 + box.y1) / 2f;
                DeflectingAuraGeometry.shell(film, edge, rune, pose.last().pose(),
                        box.x0 - pad, box.y0 - pad, box.z0 - pad, box.x1 + pad, joint, box.z1 + pad,
                        clock, state.color, alpha, hit, detail, state.absorbing);
                // Translating to the joint, rotating about X, then translating back pivots the
                // lower half around the joint instead of the part's origin; the bend value is used
                // as radians.
                pose.translate(0.0, joint, 0.0);
                pose.mulPose(Axis.XP.rotation(bend));
                pose.translate(0.0, -joint, 0.0);
                DeflectingAuraGeometry.shell(film, edge, rune, pose.last().pose(),
                        box.x0 - pad, joint, box.z0 - pad, box.x1 + pad, box.y1 + pad, box.z1 + pad,
                        clock, state.color, alpha, hit, detail, state.absorbing);
            } else {
                DeflectingAuraGeometry.shell(film, edge, rune, pose.last().pose(),
                        box.x0 - pad, box.y0 - pad, box.z0 - pad, box.x1 + pad, box.y1 + pad, box.z1 + pad,
                        clock, state.color, alpha, hit, detail, state.absorbing);
            }
        } finally {
            pose.popPose();
        }
    }

    /** Bend angle of the part's animated bone, or 0 when nothing bends it. */
    private static float bend(AbstractClientPlayer player, String name) {
        // Only limbs have scratch bones; the torso and head map to -1 and never bend.
        int index = switch (name) {
            case "right_arm" -> 0;
            case "left_arm" -> 1;
            case "right_leg" -> 2;
            case "left_leg" -> 3;
            default -> -1;
        };
        if (index < 0) {
            return 0f;
        }
        if (bending == null) {
            bending = ModList.get().isLoaded("bendable_cuboids");
        }
        // The player must carry the animation library's accessor; otherwise there is nothing to
        // query.
        if (bending && player instanceof IAnimatedPlayer animated) {
            PlayerAnimManager manager = animated.playerAnimLib$getAnimManager();
            if (!manager.isActive()) {
                return 0f;
            }
            PlayerAnimBone bone = BEND.get()[index];
            // The reset clears the previous query's values, so the bend reflects only this frame's
            // animation.
            bone.setToInitialPose();
            manager.get3DTransform(bone);
            return bone.getBend();
        }
        return 0f;
    }
}
