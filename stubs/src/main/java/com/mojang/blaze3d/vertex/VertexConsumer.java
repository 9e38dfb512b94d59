// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer, which can't be had here.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
