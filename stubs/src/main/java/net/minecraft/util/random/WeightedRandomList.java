// Stand-in for net.minecraft.util.random.WeightedRandomList, which can't be had here.
package net.minecraft.util.random;

public class WeightedRandomList<T> {
}
