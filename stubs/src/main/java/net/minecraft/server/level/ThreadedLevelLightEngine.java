// Stand-in for net.minecraft.server.level.ThreadedLevelLightEngine, which can't be had here.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
