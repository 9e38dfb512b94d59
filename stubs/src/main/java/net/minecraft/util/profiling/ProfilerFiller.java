// Stand-in for net.minecraft.util.profiling.ProfilerFiller, which can't be had here.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
