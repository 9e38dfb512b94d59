// Stand-in for net.minecraft.world.InteractionResult, which can't be had here.
package net.minecraft.world;

public class InteractionResult {
}
