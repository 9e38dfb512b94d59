// Stand-in for net.minecraft.world.item.component.CustomData, which can't be had here.
package net.minecraft.world.item.component;

public class CustomData {
}
