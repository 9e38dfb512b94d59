// Stand-in for Mojang's RenderSystem: the GL state the game sets (blend, depth, cull, shader colour, fog, projection and model-view matrices); nothing reaches a GPU, the state is kept for whoever reads it back.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderSystem {
    /**
     * Starts as the thread that loads this class, so isOnRenderThread holds there even before
     * initRenderThread; in Mojang's the field stays null until then.
     */
    private static Thread renderThread = Thread.currentThread();
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
    private static boolean blend;
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean depthMask = true;
    private static final int[] blendFunc = new int[4];

    private RenderSystem() {
    }

    /** The thread that calls this becomes the render thread (the client's own thread). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /**
     * Only the flag changes, with no render-thread check; Mojang's asserts the render thread and
     * sets the GL state through GlStateManager.
     */
    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendFuncSeparate(source, dest, source, dest);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceRgb, GlStateManager.DestFactor destRgb,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
        blendFunc[0] = sourceRgb.value;
        blendFunc[1] = destRgb.value;
        blendFunc[2] = sourceAlpha.value;
        blendFunc[3] = destAlpha.value;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    /**
     * Does nothing; Mojang's clears the bound framebuffer's buffers selected by mask.
     */
    public static void clear(int mask, boolean checkError) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void resetTextureMatrix() {
        textureMatrix.identity();
    }

    public static void setupLevelDiffuseLighting(Vector3f light0, Vector3f light1) {
        shaderLightDirections[0].set(light0);
        shaderLightDirections[1].set(light1);
    }
}
