// Stand-in for net.minecraft.world.InteractionHand, which can't be had here.
package net.minecraft.world;

public enum InteractionHand {
    ;
}
