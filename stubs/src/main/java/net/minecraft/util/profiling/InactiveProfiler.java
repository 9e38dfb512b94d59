// Stand-in for Minecraft's InactiveProfiler: a profiler that records only how deep its section stack is.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();
    private int depth;

    public void push(String name) { depth++; }

    public void pop() {
        if (depth == 0) throw new IllegalStateException("pop without push");
        depth--;
    }

    public void incrementCounter(String name) {}

    public int depth() { return depth; }
}
