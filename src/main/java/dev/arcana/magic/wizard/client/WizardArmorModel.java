/*
 * Points every look at the same geo model, texture and animation files. Before the inherited
 * animation handling runs, it stores the wearer's tick clock as the animation tick. After the
 * keyframes are applied, setCustomAnimations leans the crown bones forward according to the look's
 * interpolated trail and fall values. Higher bones get more of the lean.
 */
package dev.arcana.magic.wizard.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/// GeckoLib model, texture and animation of the wizard armor suit.
final class WizardArmorModel extends GeoModel<WizardArmorLook> {

    static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("arcana", "geo/item/armor/wizard.geo.json");
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/item/armor/wizard.png");
    static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("arcana", "animations/item/armor/wizard.animation.json");

    @Override
    public ResourceLocation getModelResource(WizardArmorLook look) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(WizardArmorLook look) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(WizardArmorLook look) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(WizardArmorLook look, long instance, AnimationState<WizardArmorLook> state, float partial) {
        // Drive the animation clock from the wearer's ticks plus the partial tick.
        state.setData(DataTickets.TICK, look.getTick(look));
        super.handleAnimations(look, instance, state, partial);
    }

    @Override
    public void setCustomAnimations(WizardArmorLook look, long instance, AnimationState<WizardArmorLook> state) {
        float partial = state.getPartialTick();
        // Interpolating between the last two ticks keeps the lean smooth across frames drawn
        // between ticks.
        float trail = Mth.lerp(partial, look.oldTrail, look.trail);
        float fall = Mth.lerp(partial, look.oldFall, look.fall);
        // The crown is three bones climbing to one tip. Each one further up leans a
        // little more.
        float[] weight = {0.12f, 0.2f, 0.3f, 0.34f};
        String[] crown = {"hat_crown_2", "hat_crown_3", "hat_crown_4", "hat_tip"};
        for (int i = 0; i < crown.length; i++) {
            // Fall counts at 80% of trail's weight. For the tip, with trail 0.5 and fall 0.25, the
            // lift is 0.17 + 0.068 = 0.238.
            float lift = trail * weight[i] + fall * weight[i] * 0.8f;
            // Bones missing from the model are skipped. The lift is added to the rotation already
            // set, so it stacks on the idle keyframes.
            getBone(crown[i]).ifPresent(bone -> bone.setRotX(bone.getRotX() + lift));
        }
    }
}
