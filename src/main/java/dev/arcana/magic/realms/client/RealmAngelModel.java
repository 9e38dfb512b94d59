/*
 * Builds an angel from baked part trees (the villager head, a white robe, two feathered wings,
 * gold trim and a halo ring), poses them each frame and renders them in three groups so the caller
 * can bind a different texture to each. The constructor bakes every mesh once and keeps each
 * wing's fifteen feather parts in order. animate must run before the render methods each frame,
 * because it sets the head, wing, feather, robe, trim and halo rotations from time, a per-angel
 * phase, speed, fade and flinch. skin draws only the head, cloth the robe and both wings, and gold
 * the trim and the full-bright halo.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.realms.RealmAngel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * A procedural angel: the vanilla villager head over white robes with a gold belt,
 * gold stole ends and sandaled feet, crowned by a gold halo and carrying two wings.
 *
 * Each wing is a base part on the shoulder with coverts, seven inner feathers and
 * eight outer flight feathers, each feather built from three tapering boxes.
 */
public final class RealmAngelModel {
    /**
     * The vanilla villager body is baked at 64x64, but only its head is ever rendered, through
     * skin.
     */
    private final VillagerModel<RealmAngel> villager = new VillagerModel<>(
            LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64).bakeRoot());
    private final ModelPart robe;
    private final ModelPart trim;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart halo;
    /**
     * Filled by wing with the seven inner feathers and then the eight outer ones, so animate can
     * stagger each feather by its index.
     */
    private final List<ModelPart> leftFeathers = new ArrayList<>();
    private final List<ModelPart> rightFeathers = new ArrayList<>();

    public RealmAngelModel() {
        // Hides the hat layer and sets the head visible, since the head is rendered directly and
        // an invisible part would draw nothing.
        this.villager.hatVisible(false);
        this.villager.getHead().visible = true;

        // White robes over the villager torso.
        MeshDefinition cloth = new MeshDefinition();
        PartDefinition root = cloth.getRoot();
        // Every box uses PartPose.ZERO, so these are absolute model coordinates with y growing
        // downward, from the shoulders at 0.2 to the sandal soles at 22.2.
        box(root, "shoulders", -4.6F, 0.2F, -3.5F, 9.2F, 4.3F, 7.0F);
        box(root, "robe", -4.15F, 4.0F, -3.2F, 8.3F, 11.0F, 6.4F);
        box(root, "hem", -4.6F, 14.0F, -3.65F, 9.2F, 5.7F, 7.3F);
        // Vertical left/right pleats in front of the robe.
        box(root, "left_fold", -3.5F, 9.0F, -3.8F, 1.4F, 10.7F, 0.65F);
        box(root, "right_fold", 2.1F, 9.0F, -3.8F, 1.4F, 10.7F, 0.65F);
        // Wide sleeves, joined in front by the folded sleeve.
        box(root, "left_sleeve", -7.0F, 2.1F, -2.9F, 3.2F, 7.5F, 5.8F);
        box(root, "right_sleeve", 3.8F, 2.1F, -2.9F, 3.2F, 7.5F, 5.8F);
        box(root, "folded_sleeve", -6.8F, 7.6F, -5.4F, 13.6F, 3.4F, 3.2F);
        // Every box samples from texture offset 0,0 on a 16x16 texture, matching the block
        // textures the renderer binds for cloth and gold.
        this.robe = LayerDefinition.create(cloth, 16, 16).bakeRoot();

        // Gold ornaments.
        MeshDefinition gold = new MeshDefinition();
        root = gold.getRoot();
        box(root, "belt", -4.3F, 11.8F, -3.45F, 8.6F, 1.1F, 6.9F);
        box(root, "stole_left", -2.8F, 0.5F, -3.8F, 1.1F, 15.0F, 0.45F);
        box(root, "stole_right", 1.7F, 0.5F, -3.8F, 1.1F, 15.0F, 0.45F);
        box(root, "hem_edge", -4.7F, 18.9F, -3.8F, 9.4F, 0.8F, 7.6F);
        box(root, "clasp", -1.0F, 1.0F, -4.0F, 2.0F, 2.0F, 0.6F);
        // Sandaled feet.
        box(root, "left_sandal", -3.6F, 20.4F, -2.7F, 2.9F, 1.8F, 4.8F);
        box(root, "right_sandal", 0.7F, 20.4F, -2.7F, 2.9F, 1.8F, 4.8F);
        this.trim = LayerDefinition.create(gold, 16, 16).bakeRoot();

        this.leftWing = wing(false, this.leftFeathers);
        this.rightWing = wing(true, this.rightFeathers);

        // A flat ring of sixteen segments above the head.
        MeshDefinition haloMesh = new MeshDefinition();
        root = haloMesh.getRoot();
        for (int i = 0; i < 16; i++) {
            // Steps of π/8 give sixteen segments around a full circle of radius 6 at y -13.1,
            // above the head. The yaw -angle-π/2 turns each box's long x axis tangent to the
            // circle: at i = 4 the centre is (0, -13.1, 6) and the box runs along x. The
            // circumference is about 37.7, or 2.36 per segment, so the 2.5-long boxes overlap
            // slightly.
            double angle = i * Math.PI / 8.0;
            root.addOrReplaceChild("arc_" + i,
                    CubeListBuilder.create().texOffs(0, 0).addBox(-1.25F, -0.32F, -0.35F, 2.5F, 0.64F, 0.7F),
                    PartPose.offsetAndRotation((float) (Math.cos(angle) * 6.0), -13.1F,
                            (float) (Math.sin(angle) * 6.0), 0.0F, (float) (-angle - Math.PI / 2.0), 0.0F));
        }
        this.halo = LayerDefinition.create(haloMesh, 16, 16).bakeRoot();
    }

    /** Builds one wing: a base part with coverts, seven inner and eight outer feathers,
     *  mirrored for the right wing. The feathers are added to {@code feathers} in order. */
    private static ModelPart wing(boolean mirror, List<ModelPart> feathers) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // side flips the shoulder offset and every z rotation for the mirrored wing, and the base
        // box spans x 0..8 or -8..0, so each wing grows outward from its pivot at ±3.9.
        float side = mirror ? -1.0F : 1.0F;
        PartDefinition base = root.addOrReplaceChild("wing", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(mirror ? -8.0F : 0.0F, -2.0F, -1.3F, 8.0F, 4.4F, 2.6F),
                PartPose.offset(side * 3.9F, 2.5F, 3.3F));
        // Coverts overlap the bases of the feathers.
        base.addOrReplaceChild("coverts", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(mirror ? -10.0F : 2.0F, -0.8F, -1.6F, 8.0F, 4.0F, 1.8F),
                PartPose.rotation(0.0F, side * -0.16F, side * -0.18F));

        // Inner feathers step outward and lengthen: i = 0 sits at x 1.0 with length 7.4, and i = 6
        // at x 8.32 with length 9.68, tilting from -0.17 to -0.314.
        for (int i = 0; i < 7; i++) {
            float length = 7.4F + i * 0.38F;
            feather(base, "inner_" + i, side * (1.0F + i * 1.22F), 0.6F + i * 0.03F,
                    -0.15F, length, 1.8F, side * (-0.17F - i * 0.024F));
        }
        for (int i = 0; i < 8; i++) {
            // Outer lengths follow half a sine over i = 0..7: 10.4 at both ends and about 14.7 at
            // i = 3 and 4. They run from x 7.9 to 13.29 and sit at z 0.65, behind the inner row.
            float length = 10.4F + (float) Math.sin(i / 7.0 * Math.PI) * 4.4F;
            feather(base, "outer_" + i, side * (7.9F + i * 0.77F), -0.8F - i * 0.26F,
                    0.65F, length, 1.95F, side * (-0.24F - i * 0.091F));
        }

        // Keeps the baked "wing" child, whose pose holds the shoulder offset. The feathers below
        // are looked up by the same names used above, so the names must stay in step.
        ModelPart part = LayerDefinition.create(mesh, 16, 16).bakeRoot().getChild("wing");
        for (int i = 0; i < 7; i++) feathers.add(part.getChild("inner_" + i));
        for (int i = 0; i < 8; i++) feathers.add(part.getChild("outer_" + i));
        return part;
    }

    private static void feather(PartDefinition root, String name, float x, float y, float z,
                                float length, float width, float rotation) {
        // Three stacked boxes cover 64%, 23% and 13% of the length, narrowing to 0.76 and 0.44 of
        // the width and thinning in depth; with length 10 the segments run 6.4, 2.3 and 1.3.
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-width / 2.0F, 0.0F, -0.52F, width, length * 0.64F, 1.04F)
                        .addBox(-width * 0.38F, length * 0.64F, -0.4F, width * 0.76F, length * 0.23F, 0.8F)
                        .addBox(-width * 0.22F, length * 0.87F, -0.27F, width * 0.44F, length * 0.13F, 0.54F),
                PartPose.offsetAndRotation(x, y, z, -0.08F, 0.0F, rotation));
    }

    private static void box(PartDefinition root, String name, float x, float y, float z,
                            float width, float height, float depth) {
        root.addOrReplaceChild(name, CubeListBuilder.create().texOffs(0, 0)
                .addBox(x, y, z, width, height, depth), PartPose.ZERO);
    }

    /** @param flinch hurt reaction strength: the head bows and the wings pull in
     *  on top of the idle motion. */
    public void animate(RealmAngel angel, double ticks, double phase, double leaving, float partial,
            double flinch) {
        // Head pitch follows the entity, plus a bow of up to 0.18 rad at full flinch.
        this.villager.getHead().xRot = angel.getXRot() * Mth.DEG_TO_RAD + (float) (flinch * 0.18);
        // Head yaw is kept relative to the interpolated body yaw, wrapped to ±180 degrees, because
        // the renderer already turns the whole pose by body yaw.
        this.villager.getHead().yRot = Mth.wrapDegrees(Mth.rotLerp(partial, angel.yHeadRotO, angel.yHeadRot)
                - Mth.rotLerp(partial, angel.yBodyRotO, angel.yBodyRot)) * Mth.DEG_TO_RAD;
        // Speed times 7, capped at 1: about 0.143 blocks per tick already gives the full stroke.
        double activity = Math.min(1.0, angel.getDeltaMovement().length() * 7.0);
        // A slow 0..1 cycle (about 331 ticks per period) that damps the stroke by up to 35% while
        // gliding.
        double gliding = Math.sin(ticks * 0.019 + phase) * 0.5 + 0.5;
        // Phase shifts the beat rate per angel, from 0.088 to 0.102 rad per tick, so angels flap
        // out of sync.
        double beat = ticks * (0.095 + 0.007 * Math.sin(phase)) + phase;

        for (int side = 0; side < 2; side++) {
            ModelPart wing = side == 0 ? this.leftWing : this.rightWing;
            List<ModelPart> feathers = side == 0 ? this.leftFeathers : this.rightFeathers;
            double mirror = side == 0 ? 1.0 : -1.0;
            // The amplitude ranges from 0.27 at rest to 0.47 at full activity. The 0.08 side
            // offset puts the right wing slightly behind the left.
            double stroke = Math.sin(beat + side * 0.08) * (0.27 + activity * 0.20) * (1.0 - gliding * 0.35);
            double recoil = flinch * (0.94 + 0.06 * Math.sin(phase + side * 1.7));
            // Wing angles are assigned outright, and mirror flips them for the right wing. Leaving
            // sweeps the wings up to 0.95 rad and recoil up to 0.48.
            wing.yRot = (float) (mirror * (0.28 + stroke + leaving * 0.95 + recoil * 0.48));
            wing.zRot = (float) (mirror * (-0.32 + stroke * 0.4 - 0.10 * Math.sin(ticks * 0.029 + phase + side * 0.6)
                    - recoil * 0.12));
            wing.xRot = (float) (0.06 + 0.065 * Math.sin(ticks * 0.034 + phase + side * 0.5) - recoil * 0.13);
            for (int feather = 0; feather < feathers.size(); feather++) {
                ModelPart part = feathers.get(feather);
                // Feathers get offsets added with +=, so restoring the baked pose first keeps them
                // from accumulating across frames.
                part.resetPose();
                // A 0.12 rad lag per feather index sends a wave along the wing.
                part.xRot += (float) (0.055 * Math.sin(beat - feather * 0.12 + side * 0.09 + phase * 0.2));
                part.yRot += (float) (0.033 * Math.sin(ticks * (0.048 + feather * 0.0017) + phase + feather * 1.7));
                // Decreasing y lifts feathers by leaving squared, more toward the tip: at full
                // leaving the first moves 1.0 and the fifteenth 3.24.
                part.y -= (float) (leaving * leaving * (1.0 + feather * 0.16));
            }
        }
        // Robe and trim share one sway so the gold stays on the cloth.
        this.robe.zRot = this.trim.zRot = (float) (0.02 * Math.sin(ticks * 0.033 + phase));
        this.halo.xRot = (float) (0.06 * Math.sin(ticks * 0.013 + phase));
        this.halo.zRot = (float) (0.04 * Math.cos(ticks * 0.017 + phase));
    }

    public void skin(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        // Draws only the villager's head; its body parts are never rendered.
        this.villager.getHead().render(pose, out, light, overlay, color);
    }

    public void cloth(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        this.robe.render(pose, out, light, overlay, color);
        this.leftWing.render(pose, out, light, overlay, color);
        this.rightWing.render(pose, out, light, overlay, color);
    }

    public void gold(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        this.trim.render(pose, out, light, overlay, color);
        // 0xF000F0 is full block and sky light, so the halo ignores the light value passed in.
        this.halo.render(pose, out, 0xF000F0, overlay, color);
    }
}
