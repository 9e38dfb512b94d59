// Stand-in for net.minecraft.world.item.CreativeModeTabs, which can't be had here.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
