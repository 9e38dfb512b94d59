// Stand-in for Minecraft's MemoryModuleType: the kinds of memory a mob's brain can hold.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Boolean> ATTACK_COOLING_DOWN = new MemoryModuleType<>("attack_cooling_down");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<DamageSource> HURT_BY = new MemoryModuleType<>("hurt_by");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");
    public static final MemoryModuleType<Integer> LONG_JUMP_COOLDOWN_TICKS = new MemoryModuleType<>("long_jump_cooling_down");
    public static final MemoryModuleType<Integer> RAM_COOLDOWN_TICKS = new MemoryModuleType<>("ram_cooldown_ticks");
    public static final MemoryModuleType<Vec3> RAM_TARGET = new MemoryModuleType<>("ram_target");
    public static final MemoryModuleType<LivingEntity> ROAR_TARGET = new MemoryModuleType<>("roar_target");
    public static final MemoryModuleType<Unit> SONIC_BOOM_SOUND_COOLDOWN = new MemoryModuleType<>("sonic_boom_sound_cooldown");
    public static final MemoryModuleType<Unit> SONIC_BOOM_SOUND_DELAY = new MemoryModuleType<>("sonic_boom_sound_delay");
    public static final MemoryModuleType<Unit> BREEZE_SHOOT = new MemoryModuleType<>("breeze_shoot");

    private final String name;

    /**
     * This stub's constructor takes a bare name, unlike Minecraft, where each type is registered
     * in the built-in registry with an optional codec for saving.
     */
    public MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * This stub builds the name from the given string, unlike Minecraft, which looks the key up in
     * the registry.
     */
    @Override
    public String toString() { return "minecraft:" + name; }
}
