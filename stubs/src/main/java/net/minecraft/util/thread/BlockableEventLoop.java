// Stand-in for net.minecraft.util.thread.BlockableEventLoop, which can't be had here.
package net.minecraft.util.thread;

/**
 * This stub is empty, whereas Minecraft's BlockableEventLoop queues tasks and runs them on its own
 * thread.
 */
public class BlockableEventLoop {
}
