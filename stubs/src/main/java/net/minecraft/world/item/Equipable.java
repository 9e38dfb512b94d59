// Stand-in for net.minecraft.world.item.Equipable, which can't be had here.
package net.minecraft.world.item;

public interface Equipable {
}
