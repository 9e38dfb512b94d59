package dev.arcana.magic.sins;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Draws a mob toward the holder of Lust, as a goal.
 *
 * <p>It claims only the movement and look controls, not a target, so it sits
 * alongside the mob's combat AI instead of replacing it.
 */
final class LustAttraction extends Goal {
    final Mob mob;
    private UUID holder;
    private long until;

    LustAttraction(Mob mob) {
        this.mob = mob;
        // Only movement and look are claimed, so target-selection goals keep running alongside.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Re-arms the goal for this player for a short window. */
    void refresh(ServerPlayer player) {
        holder = player.getUUID();
        // The window lasts 25 ticks on the overworld clock; it lapses unless refreshed again.
        until = player.server.overworld().getGameTime() + 25L;
    }

    private ServerPlayer player() {
        MinecraftServer server = mob.getServer();
        if (server == null || holder == null) return null;
        ServerPlayer p = server.getPlayerList().getPlayer(holder);
        // Any failed condition, including a lapsed window, makes the mob let go at once.
        if (p == null || !p.isAlive() || p.isSpectator() || p.level() != mob.level()
                || !Sins.is(p, Sin.LUST) || server.overworld().getGameTime() > until
                || Sins.lustPacifies(mob, p)
                // Bosses are never drawn.
                || ArtsTargets.boss(mob)
                || mob.distanceToSqr(p) > Math.pow(SinRules.lustRange(MagicServer.INSTANCE.profile(p).existence()), 2)
                || ProtectionShields.shelters(p, mob.position(), mob)) return null;
        return p;
    }

    @Override
    public boolean canUse() {
        ServerPlayer p = player();
        return mob.isAlive() && !mob.isNoAi() && p != null
                // A mob that already has a target is only drawn from beyond 8 blocks.
                && (mob.getTarget() == null || !(mob.distanceToSqr(p) <= 64.0));
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecked every tick, so the goal ends as soon as any condition lapses.
        return canUse();
    }

    @Override
    public void tick() {
        ServerPlayer p = player();
        if (p == null) return;
        mob.getLookControl().setLookAt(p, 20.0F, 20.0F);
        // Within 2 blocks (4 squared) the mob stops rather than pushing into the player.
        if (mob.distanceToSqr(p) > 4.0) {
            mob.getNavigation().moveTo(p, 1.2);
        } else {
            mob.getNavigation().stop();
        }
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    boolean expired(long now) {
        // Lets the owner drop the goal once the mob is gone or the window has passed.
        return mob.isRemoved() || !mob.isAlive() || now > until;
    }
}
