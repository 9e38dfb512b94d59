// Stand-in for Minecraft's MemoryStatus: the state a brain memory is checked for.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT, VALUE_ABSENT, REGISTERED
}
