// Stand-in for Minecraft's IntProvider: a random int source with bounds.
package net.minecraft.util.valueproviders;

/**
 * This stub is empty, whereas Minecraft's IntProvider declares sample(RandomSource) and its
 * bounds.
 */
public abstract class IntProvider {
}
