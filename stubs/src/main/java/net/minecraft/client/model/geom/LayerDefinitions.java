// Stand-in for Minecraft's LayerDefinitions: the built-in layer definitions, by layer name (only the layers the mod bakes).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class LayerDefinitions {
    /**
     * Only these eight layers are registered, so EntityModelSet.bakeLayer throws for any other
     * location, while Minecraft defines every built-in layer.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.BOOK, BookModel.createBodyLayer());
        // The cat and wolf here come from one generic quadruped builder, not from Minecraft's own
        // cat and wolf meshes, so their part names and shapes differ from the game's.
        roots.put(ModelLayers.CAT, quadruped(5, 4, 5, 4, 6, 16, 1));
        roots.put(ModelLayers.WOLF, quadruped(6, 6, 4, 6, 6, 8, 2));
        roots.put(ModelLayers.PARROT, parrot());
        return roots;
    }

    /** A four-legged body: a head box (with a snout) on a body box, four legs and a tail. */
    private static LayerDefinition quadruped(int headW, int headH, int headD, int bodyW, int bodyH, int bodyL, int legW) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float headY = 24 - 8 - headH / 2.0F;
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-headW / 2.0F, -headH / 2.0F, -headD, headW, headH, headD)
                .texOffs(0, 10).addBox(-1.5F, 0.0F, -headD - 2.0F, 3.0F, 2.0F, 2.0F),
                PartPose.offset(0.0F, headY, -bodyL / 2.0F));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(20, 0)
                .addBox(-bodyW / 2.0F, -bodyH / 2.0F, -bodyL / 2.0F, bodyW, bodyH, bodyL), PartPose.offset(0.0F, 14.0F, 0.0F));
        String[] legs = {"right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"};
        for (int i = 0; i < legs.length; i++) {
            float x = (i % 2 == 0 ? -1 : 1) * (bodyW / 2.0F - legW / 2.0F);
            float z = (i < 2 ? 1 : -1) * (bodyL / 2.0F - legW);
            root.addOrReplaceChild(legs[i], CubeListBuilder.create().texOffs(0, 18).addBox(-legW / 2.0F, 0.0F, -legW / 2.0F, legW, 8.0F, legW),
                    PartPose.offset(x, 16.0F, z));
        }
        root.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(9, 18).addBox(-0.5F, 0.0F, 0.0F, 1.0F, 8.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, bodyL / 2.0F, 0.9F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** A small bird: head with beak and feather crest, body, wings, legs and tail. */
    private static LayerDefinition parrot() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(2, 2).addBox(-1.0F, -1.5F, -1.0F, 2.0F, 3.0F, 2.0F), PartPose.offset(0.0F, 15.7F, -2.8F));
        head.addOrReplaceChild("beak", CubeListBuilder.create().texOffs(11, 7).addBox(-0.5F, -1.0F, -2.5F, 1.0F, 2.0F, 1.0F), PartPose.ZERO);
        head.addOrReplaceChild("feather", CubeListBuilder.create().texOffs(2, 18).addBox(0.0F, -5.0F, -1.0F, 0.0F, 5.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, -2.0F, -1.0F, -0.2F, 0.0F, 0.0F));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(2, 8).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 6.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 16.5F, -3.0F, 0.49F, 0.0F, 0.0F));
        root.addOrReplaceChild("left_wing", CubeListBuilder.create().texOffs(19, 8).addBox(-0.5F, 0.0F, -1.5F, 1.0F, 5.0F, 3.0F),
                PartPose.offsetAndRotation(1.5F, 16.9F, -2.8F, -0.7F, -(float) Math.PI, 0.0F));
        root.addOrReplaceChild("right_wing", CubeListBuilder.create().texOffs(19, 8).addBox(-0.5F, 0.0F, -1.5F, 1.0F, 5.0F, 3.0F),
                PartPose.offsetAndRotation(-1.5F, 16.9F, -2.8F, -0.7F, -(float) Math.PI, 0.0F));
        root.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(22, 1).addBox(-1.5F, -1.0F, -1.0F, 3.0F, 4.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 21.1F, 1.2F, 1.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(14, 18).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.offset(1.0F, 22.0F, -1.05F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(14, 18).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.offset(-1.0F, 22.0F, -1.05F));
        return LayerDefinition.create(mesh, 32, 32);
    }
}
