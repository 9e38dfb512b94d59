/*
 * Runs the "time" eye power for server players, holding at most one Moment per player UUID in a
 * static map. When opened, the player's aim picks the mode: a block that accepts bonemeal, or that
 * FurnaceNudge reports as working, becomes a growth target; otherwise a time-stop field starts.
 * tick closes moments that end and, in growth mode, works the target every 10 time units. rewind
 * is only possible in time-stop mode, within 40 units of opening, and only if attacked has not
 * been called since. close removes the entry, ends any time stop and fades the visual.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.beginner.FurnaceNudge;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

final class AncientEyeTime {
    /**
     * A Moment is one open use of the eye. block is null in time-stop mode and holds the target
     * position in growth mode.
     */
    private static final class Moment {
        final ServerPlayer player;
        final ServerLevel level;
        final long start;
        final BlockPos block;
        final UUID visual;
        boolean attacked;

        Moment(ServerPlayer player, BlockPos block) {
            this.player = player;
            level = player.serverLevel();
            // start uses the same NewEyePowers.now clock that tick, rewind and debug subtract
            // from.
            start = NewEyePowers.now(player);
            this.block = block;
            // In time-stop mode the visual is attached to the player. In growth mode it sits at
            // the block centre, radius 0.75, for 81 units.
            visual = block == null
                    ? NewEyePowers.visual(player, player, 11, 81, Eyes.get("time").color())
                    : ArtsVisuals.make(level, 1091).owner(player)
                            .part(12).at(block.getCenter()).radius(0.75).duration(81).live().id();
        }
    }

    private static final Map<UUID, Moment> ACTIVE = new HashMap<>();

    /**
     * Casts up to 24 blocks. It returns a position only if the chunk is loaded,
     * BeginnerTargets.usable allows it, and the block either takes bonemeal right now or is a
     * working furnace; otherwise it returns null. The position is made immutable before it is
     * stored for later ticks.
     */
    private static BlockPos aimed(ServerPlayer player) {
        BlockHitResult hit = BeginnerTargets.block(player, 24);
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        if (!player.level().hasChunkAt(pos) || !BeginnerTargets.usable(player, pos)) return null;
        BlockState state = player.level().getBlockState(pos);
        return state.getBlock() instanceof BonemealableBlock bonemealable
                && bonemealable.isValidBonemealTarget(player.level(), pos, state)
                || FurnaceNudge.working(player, pos, 1)
                ? pos.immutable() : null;
    }

    /**
     * A non-null message means the power is refused because the player already has a time-stop
     * field; null means it may open.
     */
    static @Nullable Component refusal(ServerPlayer player) {
        return TimeStop.hasField(player)
                ? ArcanaText.tr("arcana.eye.time.refusal.stopped") : null;
    }

    static void open(ServerPlayer player) {
        BlockPos block = aimed(player);
        Moment moment = new Moment(player, block);
        ACTIVE.put(player.getUUID(), moment);
        // Time stop is started only when no growth target was found; the 80 matches the expiry
        // checked in tick.
        if (block == null) TimeStop.eyeStart(player, 80, 12);
        player.displayClientMessage(ArcanaText.tr(block == null
                ? "arcana.eye.time.stopped" : "arcana.eye.time.growth"), true);
    }

    static void attacked(ServerPlayer player) {
        Moment moment = ACTIVE.get(player.getUUID());
        if (moment != null) moment.attacked = true;
    }

    /**
     * Returns true only when the rewind was performed. It first ends the time stop, then heals the
     * player and up to 64 allies within 12 blocks by NewEyeRules.rewind. Finally it plays a
     * 40-unit visual and dismisses the eye.
     */
    static boolean rewind(ServerPlayer player) {
        Moment moment = ACTIVE.get(player.getUUID());
        if (moment == null || moment.block != null || moment.attacked
                || NewEyePowers.now(player) - moment.start > 40) return false;
        TimeStop.eyeEnd(player);
        player.heal(NewEyeRules.rewind(player.getHealth(), player.getMaxHealth()));
        for (LivingEntity ally : ArtsTargets.allies(player, player.position(), 12, false, 64)) {
            ally.heal(NewEyeRules.rewind(ally.getHealth(), ally.getMaxHealth()));
        }
        NewEyePowers.visual(player, player, 13, 40, Eyes.get("time").color());
        EyeService.dismiss(player, "time",
                ArcanaText.tr("arcana.eye.time.rewound"));
        return true;
    }

    static void tick(MinecraftServer server, long now) {
        // Iterates a copy, because close removes entries from ACTIVE during the loop.
        for (Moment moment : List.copyOf(ACTIVE.values())) {
            ServerPlayer player = moment.player;
            // A moment closes on death, disconnect, a change of level, 80 or more units elapsed,
            // or the time eye no longer being open.
            if (!player.isAlive() || player.hasDisconnected()
                    || player.serverLevel() != moment.level || now - moment.start >= 80
                    || !NewEyePowers.opened(player, "time")) {
                close(player);
                continue;
            }
            // Growth work happens only on multiples of 10 of now, within 24 blocks of the target,
            // and while the block is still usable; time-stop moments skip it.
            if (moment.block == null || now % 10 != 0
                    || player.distanceToSqr(moment.block.getCenter()) > 24 * 24
                    || !BeginnerTargets.usable(player, moment.block)) continue;
            BlockState state = moment.level.getBlockState(moment.block);
            // A block that accepts bonemeal is bonemealed. Any other target, including a crop that
            // has since become fully grown, goes to FurnaceNudge.advance.
            if (state.getBlock() instanceof BonemealableBlock bonemealable
                    && bonemealable.isValidBonemealTarget(moment.level, moment.block, state)) {
                bonemealable.performBonemeal(moment.level, moment.level.random, moment.block, state);
            } else {
                FurnaceNudge.advance(player, moment.block, 10, 1);
            }
        }
    }

    /**
     * Calling this when the player has no moment does nothing.
     */
    static void close(ServerPlayer player) {
        Moment moment = ACTIVE.remove(player.getUUID());
        if (moment != null) {
            TimeStop.eyeEnd(player);
            ArtsVisuals.finish(moment.visual, 30);
        }
    }

    static void forget(UUID player) {
        // Looks the moment up by UUID alone, so the entry can be closed without a live player
        // lookup.
        Moment moment = ACTIVE.get(player);
        if (moment != null) close(moment.player);
    }

    static void clear() {
        // Iterates a copy, since close removes from ACTIVE.
        for (Moment moment : List.copyOf(ACTIVE.values())) close(moment.player);
    }

    static Map<String, Object> debug(ServerPlayer player) {
        Moment moment = ACTIVE.get(player.getUUID());
        if (moment == null) return Map.of("active", false);
        return Map.of(
                "active", true,
                "attacked", moment.attacked,
                "growth", moment.block != null,
                "block", moment.block == null ? "" : moment.block.toShortString(),
                "rewind", moment.block == null && !moment.attacked
                        && NewEyePowers.now(player) - moment.start <= 40
        );
    }
}
