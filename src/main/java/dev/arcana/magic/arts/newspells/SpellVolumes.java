/*
 * Sweeps a volume of the given radius along a segment and reports the first contact, whether an
 * entity or a block. The entity contact from SpellRays.traceTargets sets the starting reach. Then
 * every non-air collision box in loaded chunks near the path is inflated by the radius and
 * clipped, and a closer block hit replaces the entity contact.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.deflectingaura.SpellRays;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpellVolumes {
    public static SpellRays.Contact trace(ServerPlayer caster, Vec3 from, Vec3 to,
                                          double radius, Predicate<LivingEntity> valid) {
        // The radius is clamped to between 0.05 and 12 blocks, which also bounds the size of the
        // block scan.
        radius = Math.clamp(radius, .05, 12);
        SpellRays.Contact entity = SpellRays.traceTargets(caster, from, to, radius, valid, true);
        Vec3 end = entity.at();
        // A block hit only replaces the entity contact if it is strictly closer than this starting
        // distance.
        double best = from.distanceToSqr(end);
        Vec3 hit = null;
        AABB bounds = new AABB(from, end).inflate(radius);
        ServerLevel level = caster.serverLevel();
        for (BlockPos position : BlockPos.betweenClosed(Mth.floor(bounds.minX), Mth.floor(bounds.minY),
                Mth.floor(bounds.minZ), Mth.floor(bounds.maxX), Mth.floor(bounds.maxY),
                Mth.floor(bounds.maxZ))) {
            // Positions in unloaded chunks are skipped rather than read.
            if (!level.hasChunkAt(position)) continue;
            BlockState state = level.getBlockState(position);
            if (state.isAir()) continue;
            for (AABB shape : state.getCollisionShape(level, position).toAabbs()) {
                AABB obstruction = shape.move(position).inflate(radius);
                // A start point already inside an inflated box counts as contact at the start. A
                // hit at zero distance returns immediately.
                Optional<Vec3> result = obstruction.contains(from)
                        ? Optional.of(from) : obstruction.clip(from, end);
                if (result.isPresent() && (result.get().distanceToSqr(from) < best
                        || result.get().distanceToSqr(from) < 1.0E-8)) {
                    best = result.get().distanceToSqr(from);
                    hit = result.get();
                    // Moving the end to the best hit so far makes later clips search only the
                    // shorter segment.
                    end = hit;
                    if (best < 1.0E-8) return new SpellRays.Contact(from, null, true);
                }
            }
        }
        return hit == null ? entity : new SpellRays.Contact(hit, null, true);
    }

    private SpellVolumes() {}
}
