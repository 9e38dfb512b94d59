// Stand-in for Minecraft's RenderShape: how a block is drawn (as a model, by its block entity, or not at all).
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
