// Stand-in for Mojang's AbstractUniform: a shader uniform's values as last set (nothing is uploaded).
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

/**
 * Keeps the last values set; Mojang's AbstractUniform ignores every set call.
 */
public class AbstractUniform {
    private float[] values = new float[0];

    public void set(float x) {
        values = new float[] {x};
    }

    public void set(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    public void set(int x) {
        values = new float[] {x};
    }

    @Override
    public String toString() {
        return "Uniform" + Arrays.toString(values);
    }
}
