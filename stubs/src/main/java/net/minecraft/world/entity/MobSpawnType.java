// Stand-in for Minecraft's MobSpawnType: why a mob was spawned.
package net.minecraft.world.entity;

/**
 * Lacks some of Minecraft's values, such as BREEDING, so ordinals differ.
 */
public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, JOCKEY, REINFORCEMENT, TRIGGERED, COMMAND, MOB_SUMMONED,
    EVENT, SPAWN_EGG, PATROL, TRIAL_SPAWNER
}
