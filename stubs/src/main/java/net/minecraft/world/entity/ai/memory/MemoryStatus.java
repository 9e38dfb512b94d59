// Stand-in for net.minecraft.world.entity.ai.memory.MemoryStatus, which can't be had here.
package net.minecraft.world.entity.ai.memory;

public class MemoryStatus {
}
