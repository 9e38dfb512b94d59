// Stand-in for com.mojang.blaze3d.shaders.FogShape, which can't be had here.
package com.mojang.blaze3d.shaders;

public class FogShape {
}
