// Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType, which can't be had here.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
