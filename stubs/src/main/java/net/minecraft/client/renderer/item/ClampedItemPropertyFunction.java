// Stand-in for Minecraft's ClampedItemPropertyFunction: an item property kept to 0..1.
package net.minecraft.client.renderer.item;

/**
 * Nothing clamps here.
 */
public interface ClampedItemPropertyFunction extends ItemPropertyFunction {
}
