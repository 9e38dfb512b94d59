// Stand-in for net.minecraft.world.entity.ai.navigation.FlyingPathNavigation, which can't be had here.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
