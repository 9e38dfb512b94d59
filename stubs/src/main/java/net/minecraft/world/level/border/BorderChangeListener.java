// Stand-in for net.minecraft.world.level.border.BorderChangeListener, which can't be had here.
package net.minecraft.world.level.border;

public interface BorderChangeListener {
}
