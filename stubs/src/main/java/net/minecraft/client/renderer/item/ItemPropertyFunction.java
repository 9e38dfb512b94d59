// Stand-in for Minecraft's ItemPropertyFunction: a value an item model reads (e.g. a compass angle) for a stack.
package net.minecraft.client.renderer.item;

public interface ItemPropertyFunction {
}
