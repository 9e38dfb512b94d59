// Stand-in for com.mojang.blaze3d.systems.RenderSystem, which can't be had here.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
