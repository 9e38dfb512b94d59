// Stand-in for Minecraft's Brain: a mob's memories by type, some expiring after a number of ticks.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<Memory<?>>> memories = new HashMap<>();

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.empty());
    }

    private static final class Memory<U> {
        final U value;
        long ttl;

        Memory(U value, long ttl) {
            this.value = value;
            this.ttl = ttl;
        }
    }

    /**
     * Every memory set through this stub gets the never-expiring time to live, because it has no
     * expiring setter as vanilla's Brain does. So the countdown in tick never forgets anything
     * here.
     */
    public <U> void setMemory(MemoryModuleType<U> type, U value) { setMemoryInternal(type, value, Long.MAX_VALUE); }

    private <U> void setMemoryInternal(MemoryModuleType<U> type, U value, long ttl) {
        if (!memories.containsKey(type)) return;
        memories.put(type, value == null || value instanceof Collection<?> c && c.isEmpty() ? Optional.empty() : Optional.of(new Memory<>(value, ttl)));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) { setMemoryInternal(type, null, Long.MAX_VALUE); }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<Memory<?>> m = memories.get(type);
        if (m == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return m.map(mem -> (U) mem.value);
    }

    public <U> boolean isMemoryValue(MemoryModuleType<U> type, U value) { return getMemory(type).filter(v -> v.equals(value)).isPresent(); }

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return checkMemory(type, MemoryStatus.VALUE_PRESENT); }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<Memory<?>> m = memories.get(type);
        if (m == null) return false;
        return status == MemoryStatus.REGISTERED || status == MemoryStatus.VALUE_PRESENT && m.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && m.isEmpty();
    }

    public <U> long getTimeUntilExpiry(MemoryModuleType<U> type) {
        Optional<Memory<?>> m = memories.get(type);
        return m == null ? 0L : m.map(mem -> mem.ttl).orElse(0L);
    }

    // Counts the expiring memories down and forgets those run out.
    public void tick(ServerLevel level, E entity) {
        // Vanilla's tick also runs the sensors and starts and ticks the behaviours. This stub only
        // walks the memories.
        for (Map.Entry<MemoryModuleType<?>, Optional<Memory<?>>> e : memories.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            Memory<?> mem = e.getValue().get();
            if (mem.ttl == Long.MAX_VALUE) continue;
            if (--mem.ttl <= 0) e.setValue(Optional.empty());
        }
    }
}
