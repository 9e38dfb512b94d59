/*
 * Drives a pathfinding mage's brain from CasterMovement each time it triggers. It tries a
 * projectile dodge, then sets or erases the walk target, and points the look target at the attack
 * target. It returns false and leaves the memories alone for mobs that are not PathfinderMobs,
 * when Guard.enter fails, while a cast is running, for non-mages, or when there is no hostile
 * attack target. Otherwise it returns whatever Guard.run returns.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.OneShot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.Vec3;

/**
 * {@link CasterMovement} wired into a mob's brain: walk to the plan while keeping eyes and aim on the foe.
 */
public final class CasterKite extends OneShot<Mob> {
    @Override
    public boolean trigger(ServerLevel level, Mob entity, long gameTime) {
        if (!(entity instanceof PathfinderMob mob)
                || !Guard.enter("Mob spells") || MobSpellcasting.casting(entity) || !CasterMovement.mage(entity)) {
            return false;
        }
        Brain<?> brain = entity.getBrain();
        LivingEntity foe = brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (foe == null || !MobSpellcasting.enemy(entity, foe)) {
            return false;
        }
        return Guard.run("Mob spells", () -> {
            CasterMovement.dodge(entity);
            Vec3 spot = CasterMovement.destination(mob, foe);
            // Erasing the walk target when no spot was found keeps the mob from walking on to a
            // stale goal.
            if (spot == null) {
                brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            } else {
                // speed must be read after destination, because it looks up the stance that
                // destination has just stored for this mob.
                brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(
                        spot, CasterMovement.speed(entity), 0));
            }
            brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(foe, true));
        });
    }
}
