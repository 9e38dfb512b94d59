// Stand-in for Minecraft's InactiveProfiler: a profiler that records only how deep its section stack is.
package net.minecraft.util.profiling;

/**
 * This stub has no members, whereas Minecraft's InactiveProfiler implements every ProfilerFiller
 * call as a no-op.
 */
public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();
}
