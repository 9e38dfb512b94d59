// Stand-in for Minecraft's PlayerModel: the humanoid model with the player's outer layers (sleeves, trouser legs, jacket) and wide or slim arms.
package net.minecraft.client.model;

import java.util.List;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.util.RenderUtil;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    /**
     * slim is stored but never read in this stub, while Minecraft uses it in translateToHand to
     * shift a slim arm half a pixel when placing a held item.
     */
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::entityTranslucent);
        this.slim = slim;
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    /** The humanoid mesh with outer layers; slim arms are 3 pixels wide instead of 4. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        // Unlike Minecraft's player mesh, this one adds no ear or cloak parts, so asking for those
        // children throws here.
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3.0F : 4.0F;
        float pivot = slim ? 5.5F : 5.0F;
        CubeDeformation outer = grow.extend(0.25F);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, grow),
                PartPose.offset(5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(1.0F - arm, -2.0F, -2.0F, arm, 12.0F, 4.0F, grow),
                PartPose.offset(-5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48).addBox(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, outer),
                PartPose.offset(pivot, slim ? 2.5F : 2.0F, 0.0F));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32).addBox(1.0F - arm, -2.0F, -2.0F, arm, 12.0F, 4.0F, outer),
                PartPose.offset(-pivot, slim ? 2.5F : 2.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, outer),
                PartPose.ZERO);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat, leftPants, rightPants, leftSleeve, rightSleeve, jacket);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Minecraft's own PlayerModel makes no such call, but this stub runs the animation
        // library's step inside setupAnim, after the humanoid pose and before the outer layers
        // copy it; the partial tick is the fraction of ageInTicks, so 10.25 gives 0.25.
        if (entity instanceof AbstractClientPlayer player) applyPlayerAnimation(player, limbSwingAmount, ageInTicks - (float) Math.floor(ageInTicks));
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    /** As the player animation library does: a playing animation moves the head, body, arms and legs by its bones. */
    private void applyPlayerAnimation(AbstractClientPlayer player, float speed, float partialTick) {
        PlayerAnimManager manager = player.playerAnimLib$getAnimManager();
        if (!manager.isActive()) return;
        manager.setupAnim(new AnimationData(speed, partialTick));
        applyBone(manager, head, "head");
        applyBone(manager, body, "torso");
        applyBone(manager, rightArm, "right_arm");
        applyBone(manager, leftArm, "left_arm");
        applyBone(manager, rightLeg, "right_leg");
        applyBone(manager, leftLeg, "left_leg");
        hat.copyFrom(head);
    }

    private static void applyBone(PlayerAnimManager manager, ModelPart part, String name) {
        PlayerAnimBone bone = new PlayerAnimBone(name);
        RenderUtil.copyVanillaPart(part, bone);
        bone = manager.get3DTransform(bone);
        RenderUtil.translatePartToBone(part, bone, part.getInitialPose());
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = visible;
        rightSleeve.visible = visible;
        leftPants.visible = visible;
        rightPants.visible = visible;
        jacket.visible = visible;
    }
}
