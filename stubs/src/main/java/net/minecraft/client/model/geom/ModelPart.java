// Stand-in for Minecraft's ModelPart: a posed node of a model (pivot, rotation, scale, visibility) with its boxes and named children; rendering walks the tree and draws nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Quaternionf;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void render(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(pose, buffer, packedLight, packedOverlay, -1);
    }

    /** Walks the visible parts with their transforms; the boxes themselves are not drawn here. */
    public void render(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // The buffer, light, overlay and colour are only passed down, and skipDraw is never
        // checked, while Minecraft writes each box's faces unless skipDraw is set.
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (ModelPart child : children.values()) child.render(pose, buffer, packedLight, packedOverlay, color);
        pose.popPose();
    }

    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(last, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.popPose();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            // Only the box bounds are kept, and the texture offsets, mirroring and texture size
            // are ignored, while Minecraft builds the six textured faces from them.
            this.minX = originX - growX;
            this.minY = originY - growY;
            this.minZ = originZ - growZ;
            this.maxX = originX + width + growX;
            this.maxY = originY + height + growY;
            this.maxZ = originZ + depth + growZ;
        }
    }
}
