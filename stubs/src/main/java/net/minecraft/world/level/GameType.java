// Stand-in for net.minecraft.world.level.GameType, which can't be had here.
package net.minecraft.world.level;

public class GameType {
}
