// Stand-in for Minecraft's ProfilerFiller: named timing sections (this stand-in keeps only the section stack).
package net.minecraft.util.profiling;

/**
 * This stub declares no methods, whereas Minecraft's ProfilerFiller declares push, pop and other
 * section calls.
 */
public interface ProfilerFiller {
}
