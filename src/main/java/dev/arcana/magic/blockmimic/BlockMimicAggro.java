/*
 * Keeps mobs from targeting or staying angry at hidden players, who are server-side players in
 * Wild Shape form 1 or with Block Mimicry active. The server tick handler first records whether
 * any hidden player exists at all, and the per-mob tick reads that flag so it costs nothing when
 * nobody is hidden. The target-change handler blocks new targets as they are set. The per-mob tick
 * clears targets and memories that already point at a hidden player. When the mob's main target,
 * attack memory or roar memory was cleared, its goals, pathing and walk target are reset as well.
 */
package dev.arcana.magic.blockmimic;

import dev.arcana.magic.server.WildShape;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps mobs off hidden players: while any hidden player exists, mobs lose targets, attack and
 * roar memories, anger and wither head targets that point at one of them.
 */
@EventBusSubscriber(modid = "arcana")
public final class BlockMimicAggro {
    /**
     * Written by serverTick at the start of each server tick and read by every mob tick in that
     * same tick, so it stays stale for at most one tick.
     */
    private static volatile boolean anyHidden;

    private BlockMimicAggro() {}

    /** A server-side player in Wild Shape form 1 or mimicking a block. */
    public static boolean hidden(Entity entity) {
        // A null entity fails the instanceof test and gives false, so callers can pass empty
        // memories or unresolved UUID lookups straight in.
        return entity instanceof Player p
                && !p.level().isClientSide
                && (WildShape.form(p) == 1 || BlockMimicry.active(p));
    }

    /** Runs last so targets set by other handlers are cleared as well. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent e) {
        // Only Mob entities are filtered; other living entities may still pick a hidden player as
        // their target.
        if (e.getEntity() instanceof Mob && hidden(e.getNewAboutToBeSetTarget())) {
            e.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Pre e) {
        boolean any = false;
        // Stops at the first hidden player, since only the yes or no answer is kept.
        for (var p : e.getServer().getPlayerList().getPlayers()) {
            if (hidden(p)) {
                any = true;
                break;
            }
        }
        anyHidden = any;
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre e) {
        if (!anyHidden || !(e.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
        // Set only by the target, attack and roar clears; clearing anger alone does not reset the
        // mob's goals.
        boolean woke = false;

        LivingEntity vanilla = mob.getTarget();
        if (hidden(vanilla)) {
            mob.setTarget(null);
            woke = true;
            // A Warden also drops its anger entry for the player it was targeting, not just the
            // target field.
            if (mob instanceof Warden w) w.clearAnger(vanilla);
        }
        net.minecraft.world.entity.ai.Brain<?> brain = mob.getBrain();
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET)
                && hidden(brain.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET).orElse(null))) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
            woke = true;
        }
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ROAR_TARGET)
                && hidden(brain.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ROAR_TARGET).orElse(null))) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ROAR_TARGET);
            woke = true;
        }
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT)
                && hidden(mob.level().getPlayerByUUID(brain.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT).orElseThrow()))) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
        }
        if (mob instanceof NeutralMob nm && nm.getPersistentAngerTarget() != null
                && hidden(mob.level().getPlayerByUUID(nm.getPersistentAngerTarget()))) {
            nm.stopBeingAngry();
        }
        if (mob instanceof WitherBoss wither) {
            // Each of the wither's three heads holds an entity id, with 0 meaning no target, so
            // only positive ids are resolved and checked.
            for (int head = 0; head < 3; head++) {
                if (wither.getAlternativeTarget(head) > 0
                        && hidden(mob.level().getEntity(wither.getAlternativeTarget(head)))) {
                    wither.setAlternativeTarget(head, 0);
                }
            }
        }
        if (!woke) return;

        // stop every running goal, the pathing and the walk target, and let an unlit creeper
        // shrink its fuse back, so the next tick re-decides without the hidden target
        mob.goalSelector.getAvailableGoals().forEach(g -> {
            if (g.isRunning()) g.stop();
        });
        mob.targetSelector.getAvailableGoals().forEach(g -> {
            if (g.isRunning()) g.stop();
        });
        mob.getNavigation().stop();
        brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
        // Swell direction -1 makes an unlit creeper's fuse count back down; an ignited creeper is
        // left to explode.
        if (mob instanceof Creeper creeper && !creeper.isIgnited()) creeper.setSwellDir(-1);
    }
}
