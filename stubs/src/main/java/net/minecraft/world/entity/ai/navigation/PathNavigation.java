// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation, which can't be had here.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
