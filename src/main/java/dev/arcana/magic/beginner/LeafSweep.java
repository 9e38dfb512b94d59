/*
 * Clears leaves, snow, cobwebs and web snares inside a box-shaped gust in front of the player,
 * then moves loose items caught in the same gust. At tier 0 items are blown along the gust; from
 * tier 1 on they go into the player's inventory. The two event handlers keep BeginnerData's record
 * of which positions hold player-placed debris up to date, and `cast` reads that record at tier 2
 * to spare those blocks.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.greenwork.GreenworkTerrain;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "arcana")
public final class LeafSweep {
    private LeafSweep() {
    }

    public static boolean debris(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(Blocks.SNOW)
                || state.is(Blocks.COBWEB)
                || state.is(WebSnare.BLOCK);
    }

    /**
     * Operator precedence makes this read as (persistent and true) or recorded in BeginnerData, so
     * either source alone marks the block as placed.
     */
    public static boolean placed(ServerPlayer p, BlockPos pos, BlockState state) {
        return state.hasProperty(BlockStateProperties.PERSISTENT)
                && state.getValue(BlockStateProperties.PERSISTENT)
                || BeginnerData.get(p.server).placed(GlobalPos.of(p.level().dimension(), pos));
    }

    /// Remembers which debris blocks a player put down, so a tier-2 sweep can leave them alone.
    /// For a multi-place the state is re-read from the level at each replaced position.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        BeginnerData data = BeginnerData.get(p.server);
        // Each replaced position is stored as true if the block now there is debris and false
        // otherwise, so a non-debris placement clears an older mark.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (var snapshot : multi.getReplacedBlockSnapshots()) {
                data.placed(GlobalPos.of(p.level().dimension(), snapshot.getPos()),
                        debris(p.level().getBlockState(snapshot.getPos())));
            }
        } else {
            data.placed(GlobalPos.of(p.level().dimension(), event.getPos()), debris(event.getPlacedBlock()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer p) {
            // Any player break clears the mark, whatever the block was, so a later block at this
            // spot starts unmarked.
            BeginnerData.get(p.server).placed(GlobalPos.of(p.level().dimension(), event.getPos()), false);
        }
    }

    /**
     * Items that pass this test are moved even if they were already lying in the gust before the
     * cast.
     */
    private static boolean plant(ItemStack stack) {
        return stack.getItem() instanceof BlockItem b && (b.getBlock() instanceof BushBlock
                || b.getBlock() instanceof LeavesBlock)
                || stack.is(Items.STICK) || stack.is(Items.WHEAT_SEEDS)
                || stack.is(Items.BEETROOT_SEEDS) || stack.is(Items.PUMPKIN_SEEDS)
                || stack.is(Items.MELON_SEEDS) || stack.is(Items.APPLE);
    }

    /**
     * `forward` must be a horizontal unit vector so `along` is a distance. Example: delta (1, 0.5,
     * 4) with forward (0, 0, 1) gives along 4 and a sideways offset of 1 squared; with length 5
     * and width 1.2 the point is inside.
     */
    private static boolean inGust(Vec3 from, Vec3 forward, Vec3 point, double length, double width) {
        Vec3 delta = point.subtract(from);
        double along = delta.dot(forward);
        return along > -0.2 && along <= length && Math.abs(delta.y) < 2.2
                && delta.subtract(forward.scale(along)).horizontalDistanceSqr() <= width * width;
    }

    public static int cast(ServerPlayer p, int mastery, int tier) {
        ServerLevel level = p.serverLevel();
        Vec3 from = p.position().add(0, 0.65, 0);
        // Only the horizontal part of the look is kept. Looking almost straight up or down leaves
        // a near-zero vector, which the check below replaces with +Z.
        Vec3 forward = p.getLookAngle().multiply(1, 0, 1).normalize();
        if (forward.lengthSqr() < .1) {
            forward = new Vec3(0, 0, 1);
        }
        double length = BeginnerBalance.range("arcana:leaf_sweep", mastery) + (tier >= 2 ? 6 : 0);
        // Example: mastery 5 at tier 2 gives a width of 1 + 0.6 + 1.5 = 3.1.
        double width = 1 + mastery * .12 + (tier >= 2 ? 1.5 : 0);
        int changed = 0;
        // A half-size of ceil(length + width) is enough to contain every point the gust test can
        // accept; for example length 8 and width 3.1 give 12.
        int boxHalf = (int) Math.ceil(length + width);
        BlockPos origin = p.blockPosition();
        // Items lying here before the sweep; from tier 1 on, only fresh drops and plants are moved.
        HashSet<UUID> existing = new HashSet<>();
        level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(boxHalf))
                .forEach(item -> existing.add(item.getUUID()));
        for (BlockPos cursor : BlockPos.betweenClosed(
                origin.offset(-boxHalf, -2, -boxHalf),
                origin.offset(boxHalf, 3, boxHalf))) {
            // Stops after 192 destroyed blocks, whatever is left in the scan.
            if (changed >= 192) {
                break;
            }
            // `betweenClosed` reuses one mutable position, so it is copied before being kept or
            // passed on.
            BlockPos pos = cursor.immutable();
            if (!level.hasChunkAt(pos) || !inGust(from, forward, Vec3.atCenterOf(pos), length, width)) {
                continue;
            }
            var state = level.getBlockState(pos);
            // Below tier 2 any debris is swept; at tier 2 player-placed blocks are skipped.
            // `GreenworkTerrain.permitted` must also allow the change.
            if (debris(state) && (tier < 2 || !placed(p, pos, state))
                    && GreenworkTerrain.permitted(level, p, pos, state, true)) {
                // Drops from these blocks are new entities missing from `existing`, so from tier 1
                // on they are collected in the loop below.
                level.destroyBlock(pos, true, p);
                changed++;
            }
        }
        Vec3 gust = forward;
        // Plants always qualify; other items qualify only from tier 1 on and only if they appeared
        // after the snapshot. Items with a different target are left out, and at most 256 are
        // taken.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox()
                .inflate(boxHalf), item -> plant(item.getItem())
                || (tier >= 1 && !existing.contains(item.getUUID())))
                .stream().filter(item -> item.getTarget() == null || item.getTarget().equals(p.getUUID()))
                .limit(256).toList()) {
            if (!inGust(from, gust, item.position(), length, width)) {
                continue;
            }
            if (tier >= 1) {
                ItemStack stack = item.getItem();
                // `add` shrinks the stack in place by however much fit, so an empty stack means
                // the whole stack was taken.
                p.getInventory().add(stack);
                if (stack.isEmpty()) {
                    item.discard();
                } else {
                    item.setItem(stack);
                    // Leftovers are pulled toward a point 0.7 above the player's feet at speed
                    // 0.65.
                    item.setDeltaMovement(p.position().add(0, .7, 0).subtract(item.position()).normalize()
                            .scale(.65));
                }
            } else {
                // Blown along the gust at 0.8, with a random upward lift between 0.18 and 0.36.
                item.setDeltaMovement(gust.scale(.8).add(0, .18 + level.random.nextDouble() * .18, 0));
            }
            // Marks the velocity change so it is sent to clients.
            item.hasImpulse = true;
        }
        p.getInventory().setChanged();
        BeginnerVisuals.send(p, 3, from, from.add(gust.scale(length)), width, tier, 36, List.of(), false);
        // Only destroyed blocks are counted; moved items do not add to the result.
        return changed;
    }
}
