/*
 * Draws the GeckoLib wizard suit as a layer on a humanoid renderer. On each render call, the layer
 * fetches the wearer's look and stores the parent model, wearer and glint flag on its single
 * Renderer, then draws the bone tree once. If any worn piece has foil, it draws the tree a second
 * time with the glint render type. While the tree is walked, each anchor bone is skipped unless
 * its piece is worn, and in the glint pass unless that piece has foil. A drawn anchor is
 * positioned by its vanilla model part, and its children inherit that transform.
 */
package dev.arcana.magic.wizard.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.util.GuardClient;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/// One layer for the whole suit, because the four pieces animate on one skeleton. Each
/// anchor in the model is drawn only while the matching piece is worn, placed on the
/// matching part of the vanilla model.
final class WizardArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * One Renderer serves every wearer drawn by this layer, so its fields must be set before each
     * render call.
     */
    private final Renderer renderer = new Renderer();

    WizardArmorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T wearer, float swing, float amount, float partial, float age, float yaw, float pitch) {
        // Babies, first person passes and entities with none of the pieces return before any work
        // is done, and drawn is not counted for them.
        if (wearer.isBaby() || FirstPersonMode.isFirstPersonPass() || !WizardArmor.wearsAny(wearer)) {
            return;
        }
        GuardClient.draw("Wizard armor", pose, () -> {
            // Fetching the look also refreshes its seen stamp, which keeps it from being evicted
            // in WizardArmorClient.tick().
            WizardArmorLook look = WizardArmorClient.look(wearer);
            renderer.parent = getParentModel();
            renderer.wearer = wearer;
            // Glint must be reset here, because a previous wearer's second pass may have left it
            // true.
            renderer.glint = false;

            RenderType stone = RenderType.armorCutoutNoCull(WizardArmorModel.TEXTURE);
            renderer.render(pose, look, buffers, stone, buffers.getBuffer(stone), light, partial);

            // A second pass draws the enchantment glint; each anchor checks its own piece
            // for foil as that pass walks the tree.
            boolean foil = false;
            // Foil is true if any worn piece has foil. For example, if only the boots are
            // enchanted, the glint pass runs, but renderRecursively draws only the two boot
            // anchors in it.
            for (Anchor anchor : Anchor.values()) {
                foil |= WizardArmor.worn(wearer, anchor.slot) && wearer.getItemBySlot(anchor.slot).hasFoil();
            }
            if (foil) {
                renderer.glint = true;
                RenderType glint = RenderType.armorEntityGlint();
                renderer.render(pose, look, buffers, glint, buffers.getBuffer(glint), light, partial);
            }
            WizardArmorClient.drawn++;
        });
    }

    /// Each anchor bone from the model, the piece it is for, and the offset in model
    /// pixels of the vanilla model part it follows.
    enum Anchor {
        /**
         * The offsets are applied after the part transform as (-x/16, y/16). For RIGHT_ARM, (-5,
         * 22) becomes a translation of (0.3125, 1.375, 0).
         */
        HEAD("armorHead", EquipmentSlot.HEAD, 0, 24),
        BODY("armorBody", EquipmentSlot.CHEST, 0, 24),
        RIGHT_ARM("armorRightArm", EquipmentSlot.CHEST, -5, 22),
        LEFT_ARM("armorLeftArm", EquipmentSlot.CHEST, 5, 22),
        RIGHT_LEG("armorRightLeg", EquipmentSlot.LEGS, -2, 12),
        LEFT_LEG("armorLeftLeg", EquipmentSlot.LEGS, 2, 12),
        RIGHT_BOOT("armorRightBoot", EquipmentSlot.FEET, -2, 12),
        LEFT_BOOT("armorLeftBoot", EquipmentSlot.FEET, 2, 12);

        final String bone;
        final EquipmentSlot slot;
        final float x;
        final float y;

        Anchor(String bone, EquipmentSlot slot, float x, float y) {
            this.bone = bone;
            this.slot = slot;
            this.x = x;
            this.y = y;
        }

        /**
         * Scans all eight constants and returns null for any bone that is not an anchor, so that
         * bone renders with the pose it inherits.
         */
        static Anchor of(String bone) {
            for (Anchor anchor : values()) {
                if (anchor.bone.equals(bone)) {
                    return anchor;
                }
            }
            return null;
        }

        /**
         * Boots and leggings both follow the leg parts. The switch covers every constant, so each
         * anchor maps to a part.
         */
        ModelPart part(HumanoidModel<?> model) {
            return switch (this) {
                case HEAD -> model.head;
                case BODY -> model.body;
                case RIGHT_ARM -> model.rightArm;
                case LEFT_ARM -> model.leftArm;
                case RIGHT_LEG, RIGHT_BOOT -> model.rightLeg;
                case LEFT_LEG, LEFT_BOOT -> model.leftLeg;
            };
        }
    }

    private static final class Renderer extends GeoObjectRenderer<WizardArmorLook> {
        /**
         * Set by the layer before each render. renderRecursively reads them to choose the vanilla
         * part and to check the worn pieces and their foil.
         */
        HumanoidModel<?> parent;
        LivingEntity wearer;
        boolean glint;

        Renderer() {
            super(new WizardArmorModel());
        }

        @Override
        public long getInstanceId(WizardArmorLook look) {
            // Using the entity id as the instance id gives each wearer its own GeckoLib animation
            // state.
            return look.wearer.getId();
        }

        @Override
        public RenderType getRenderType(WizardArmorLook look, ResourceLocation texture, MultiBufferSource buffers, float partial) {
            return RenderType.armorCutoutNoCull(texture);
        }

        @Override
        public void preRender(PoseStack pose, WizardArmorLook look, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, int color) {
            // Stores a copy of the pose's current matrix as objectRenderTranslations at the start
            // of each render, and does not call super.
            objectRenderTranslations = new Matrix4f(pose.last().pose());
        }

        @Override
        public void renderRecursively(PoseStack pose, WizardArmorLook look, GeoBone bone, RenderType type,
                                      MultiBufferSource buffers, VertexConsumer buffer, boolean repeat,
                                      float partial, int light, int overlay, int color) {
            // A non-anchor bone is drawn through super with the current pose, so a child of an
            // anchor keeps that anchor's placement.
            Anchor anchor = Anchor.of(bone.getName());
            if (anchor == null) {
                super.renderRecursively(pose, look, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
                return;
            }
            // Both passes skip pieces that are not worn, and the glint pass also skips pieces
            // without foil. Returning here drops the anchor's whole subtree.
            if (!WizardArmor.worn(wearer, anchor.slot) || (glint && !wearer.getItemBySlot(anchor.slot).hasFoil())) {
                return;
            }
            ModelPart part = anchor.part(parent);
            if (!part.visible) {
                // The piece follows the vanilla part, so it is hidden along with it.
                return;
            }
            // The pop sits in finally, so an exception while drawing children still leaves the
            // caller's pose stack balanced.
            pose.pushPose();
            try {
                // The part's pivot and rotation come first, so the offset below is applied in the
                // part's rotated space and the piece swings with the limb.
                part.translateAndRotate(pose);
                pose.translate(-anchor.x / 16f, anchor.y / 16f, 0);
                // Flip the vanilla part's space into the GeckoLib model's orientation.
                pose.scale(-1, -1, 1);
                super.renderRecursively(pose, look, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
            } finally {
                pose.popPose();
            }
        }
    }
}
