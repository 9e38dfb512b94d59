// Stand-in for com.mojang.blaze3d.vertex.VertexFormat, which can't be had here.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}
