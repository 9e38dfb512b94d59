/*
 * Runs the lever-controlled beam trap of one configured castle room, advanced once per game tick
 * through tick with its controlling sentinel. The sentinel supplies the rotated lever, lantern and
 * beam positions as well as the room bounds. Pulling the lever or removing the lantern sets the
 * sentinel's trapDisabled flag, after which every tick only ends any open charge. While the trap
 * is armed, it picks the nearest eligible player, sends a charge visual, and after an
 * uninterrupted charge fires a ray along the line fixed when the charge began, then waits out a
 * cooldown. Charge state lives only in these fields, and end sends the closing visual before
 * clearing it.
 */
package dev.arcana.magic.skycastle;

import dev.arcana.magic.king.KingVisuals;
import dev.arcana.text.ArcanaText;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lever-controlled beam trap of a castle room. It charges at the nearest
 * occupant and is not a room-wide arena event.
 */
final class SkyCastleTrap {
    private static final UUID WORLD_OWNER =
            new UUID(0L, 0L);

    /**
     * charge is the id of the active charge's visual and is null when idle; target, born, aim and
     * source describe that charge and are fixed when it starts.
     */
    private UUID charge;
    private UUID target;
    private long born;
    private long nextShot;
    /**
     * Starts at -1 so the first call is not treated as a gap.
     */
    private long lastTick = -1L;

    private Vec3 aim;
    private Vec3 source;

    void tick(ServerLevel level, SkyCastleSentinel controller) {
        long now = level.getGameTime();
        if (lastTick >= 0 && now - lastTick != 1) {
            // Gaps between ticks cancel any charge instead of catching up.
            end(level);
            // A gap also delays the next charge by 20 ticks.
            nextShot = now + 20;
        }
        lastTick = now;

        if (controller.trapDisabled()) {
            end(level);
            return;
        }

        // The lever and lantern positions are rotated by the sentinel; if either one's chunk is
        // unloaded, the trap only ends any charge this tick.
        BlockPos lever = controller.local(7, 2, -8);
        BlockPos heart = controller.local(0, 9, -6);
        if (!level.hasChunkAt(lever) || !level.hasChunkAt(heart)) {
            end(level);
            return;
        }

        BlockState state = level.getBlockState(lever);
        // A missing lever, a powered lever or a missing sea lantern disables the trap through the
        // sentinel, which saves the flag; later ticks stop at the trapDisabled check, so the sound
        // and message play once.
        if (!state.is(Blocks.LEVER) || state.getValue(LeverBlock.POWERED)
                || !level.getBlockState(heart).is(Blocks.SEA_LANTERN)) {
            controller.disableTrap();
            end(level);
            level.playSound(null, lever, SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.BLOCKS, .7f, .7f);
            for (ServerPlayer player : occupants(level, controller)) {
                player.displayClientMessage(
                        ArcanaText.tr("arcana.sky_castle.trap.silenced"), true);
            }
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            end(level);
            return;
        }

        if (charge != null) {
            // The target is looked up by UUID every tick. It must still be online, in this level,
            // eligible and inside the bounds, or the charge ends with a 40-tick cooldown.
            ServerPlayer player = level.getServer().getPlayerList()
                    .getPlayer(target);
            if (player == null || player.level() != level
                    || !eligible(player)
                    || !inside(controller, player)) {
                // The bolt follows its original line instead of redirecting at
                // another occupant.
                end(level);
                nextShot = now + 40;
                return;
            }

            // 1.4s charge; leaving the room interrupts it.
            if (now - born >= 28) {
                end(level);
                // Fire only once the charge completed without interruption.
                SkyCastleTrapRays.fire(level, source, aim);
                level.playSound(null, BlockPos.containing(source),
                        SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE,
                        1.1f, 1.1f);
                // The cooldown counts from the shot, so with the 28-tick charge a new charge can
                // start no sooner than 80 ticks after the previous one began.
                nextShot = now + 52;
            }
            return;
        }
        if (now < nextShot) {
            return;
        }
        // New charges start on only one tick in five, chosen from the controller position so
        // different controllers are staggered; e.g. if the packed position mod 5 is 3, charges can
        // start at game times 3, 8, 13 and so on.
        if (now % 5 != Math.floorMod(controller.getBlockPos().asLong(), 5)) {
            return;
        }

        List<ServerPlayer> players = occupants(level, controller);
        if (players.isEmpty()) {
            return;
        }

        // The beam starts one block below the lantern. The occupant nearest by squared distance is
        // chosen, which cannot fail because the list is not empty, and its position 0.45 above the
        // feet becomes the fixed aim.
        source = Vec3.atCenterOf(controller.local(0, 8, -6));
        ServerPlayer player = players.stream()
                .min(Comparator.comparingDouble(
                        p -> p.distanceToSqr(source)))
                .orElseThrow();
        aim = player.position().add(0, .45, 0);
        target = player.getUUID();
        // A fresh random id for each charge lets the start and end visuals refer to the same
        // effect.
        charge = UUID.randomUUID();
        born = now;

        KingVisuals.send(level, effect(level, charge, 1,
                source, aim, born, 42));
        level.playSound(null, BlockPos.containing(source),
                SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS,
                0.6f, 1.55f);
    }

    /**
     * Does nothing when idle, so every early exit in tick can call it; otherwise it sends the
     * phase 3 visual under the charge's id and clears charge and target.
     */
    private void end(ServerLevel level) {
        if (charge == null) return;
        KingVisuals.send(level, effect(level, charge,
                3, source, aim, born, 42));
        charge = null;
        target = null;
    }

    /**
     * Builds the beam visual from source, the unit direction toward aim, and a two-point path from
     * source to aim.
     */
    private static KingVisuals.Effect effect(
            ServerLevel level, UUID id, int phase, Vec3 source, Vec3 aim,
            long born, int duration) {
        return new KingVisuals.Effect(level.dimension().location(), id,
                WORLD_OWNER, 4, phase, 0,
                0, source, aim.subtract(source).normalize(),
                2.5, born, duration, List.of(source, aim), List.of());
    }

    /**
     * Excludes dead, creative, spectator and disconnected players; occupants filters with the same
     * test.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isCreative()
                && !player.isSpectator() && !player.hasDisconnected();
    }

    /**
     * Tests the player's block position against the room's inclusive bounds.
     */
    private static boolean inside(SkyCastleSentinel controller,
                                  ServerPlayer player) {
        return controller.roomBounds().isInside(player.blockPosition());
    }

    /**
     * Adds 1 to each maximum of the inclusive bounds to build the entity search box.
     */
    private static List<ServerPlayer> occupants(ServerLevel level,
                                                SkyCastleSentinel controller) {
        BoundingBox b = controller.roomBounds();
        return level.getEntitiesOfClass(ServerPlayer.class, new AABB(
                        b.minX(), b.minY(), b.minZ(),
                        b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1),
                SkyCastleTrap::eligible);
    }
}
