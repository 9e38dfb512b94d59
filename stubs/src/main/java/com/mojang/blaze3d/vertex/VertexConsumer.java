// Stand-in for Mojang's VertexConsumer: the sink a renderer pushes vertices into.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    /** Pushes a baked quad's four vertices (position, uv, light) through the pose, coloured by the given factors. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int packedLight,
            int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        // Each vertex spans a quarter of the array and only four are read; Mojang's reads eight
        // ints per vertex for as many vertices as the array holds, which agrees for a 32-int quad.
        // Shorter entries here give uv 0.
        int stride = data.length / 4;
        Vector3f normal = new Vector3f(quad.getDirection().getStepX(), quad.getDirection().getStepY(), quad.getDirection().getStepZ());
        pose.normal().transform(normal);
        for (int i = 0; i < 4 && (i + 1) * stride <= data.length; i++) {
            int at = i * stride;
            float x = Float.intBitsToFloat(data[at]);
            float y = Float.intBitsToFloat(data[at + 1]);
            float z = Float.intBitsToFloat(data[at + 2]);
            float r = red;
            float g = green;
            float b = blue;
            if (readExistingColor && stride > 3) {
                int abgr = data[at + 3];
                r *= (abgr & 255) / 255.0F;
                g *= (abgr >> 8 & 255) / 255.0F;
                b *= (abgr >> 16 & 255) / 255.0F;
            }
            float u = stride > 4 ? Float.intBitsToFloat(data[at + 4]) : 0.0F;
            float v = stride > 5 ? Float.intBitsToFloat(data[at + 5]) : 0.0F;
            Vector3f at3 = pose.pose().transformPosition(x, y, z, new Vector3f());
            addVertex(at3.x(), at3.y(), at3.z());
            setColor(r, g, b, alpha);
            setUv(u, v);
            setOverlay(packedOverlay);
            setLight(packedLight);
            setNormal(normal.x(), normal.y(), normal.z());
        }
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }
}
