/*
 * Gives the aiming and permission checks used by beginner spells: a block raycast from the eyes,
 * an entity pick along that ray that stops at the first block, and a test of whether the player
 * may act on a block, which also asks other mods by posting a synthetic right-click event.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.shield.ProtectionShields;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class BeginnerTargets {
    private BeginnerTargets() {}

    public static BlockHitResult block(ServerPlayer player, double range) {
        Vec3 from = player.getEyePosition();
        // The ray ends at FireWorld.loadedAim's point, matches block outlines and passes through
        // fluids.
        return player.level().clip(new ClipContext(from,
                FireWorld.loadedAim(player.serverLevel(), from, player.getLookAngle(), range),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    public static LivingEntity living(ServerPlayer player, double range) {
        Vec3 from = player.getEyePosition();
        BlockHitResult hit = block(player, range);
        Vec3 end = hit.getLocation();
        LivingEntity best = null;
        // The starting limit is the distance to the block hit, so creatures behind a wall are
        // never chosen.
        double distance = from.distanceToSqr(end);
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(end.subtract(from)).inflate(1),
                candidate -> candidate != player && candidate.isAlive()
                        && !candidate.isSpectator() && candidate.isPickable())) {
            var clip = entity.getBoundingBox().inflate(0.15).clip(from, end);
            // An entity whose box holds the eye point wins at distance 0; a miss counts as
            // Double.MAX_VALUE, which never beats the limit.
            double candidateDistance = entity.getBoundingBox().contains(from) ? 0
                    : clip.isPresent() ? from.distanceToSqr(clip.get()) : Double.MAX_VALUE;
            if (candidateDistance < distance) {
                distance = candidateDistance;
                best = entity;
            }
        }
        // Null when no living entity crosses the ray before the block hit.
        return best;
    }

    public static boolean usable(ServerPlayer player, BlockPos block) {
        ServerLevel level = player.serverLevel();
        if (!FireWorld.loaded(level, block) || !player.getAbilities().mayBuild || player.isSpectator()
                || !level.mayInteract(player, block) || !player.mayInteract(level, block)
                || !ProtectionShields.permits(level, block, player)) return false;
        // Ask other mods whether a right-click at this block would be allowed.
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                        block, new BlockHitResult(Vec3.atCenterOf(block), Direction.UP, block, false)));
        // A denied use-block result fails the check just as a cancelled event does; a default or
        // allowed result passes.
        return !event.isCanceled() && event.getUseBlock() != TriState.FALSE;
    }
}
