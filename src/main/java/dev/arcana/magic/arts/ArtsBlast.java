package dev.arcana.magic.arts;

import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.explosionshot.ExplosionShotBlast;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Sculpted force for the Arts: blasts, carved tunnels, fire and scorched
 * ground.
 *
 * <p>The geometry lives in {@code explosionshot}; this is the caster-safety
 * layer over it. While an Arts detonation runs, its centre is marked on the
 * thread, and only the explosion at that centre has its block list filtered.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsBlast {

    /** Centre of the Arts detonation currently running on this thread. */
    private static final ThreadLocal<Vec3> BLAST = new ThreadLocal<>();

    private ArtsBlast() {
    }

    /** Passed to every detonation. */
    public static final int VIEW = 160;

    // ---- the charge ---------------------------------------------------------

    /**
     * Detonates a charge at a point. Radius is scaled by the caster's spell
     * output, damage by their arcane damage; {@code tier} is clamped to 0–2.
     */
    public static void blast(ServerPlayer owner, Vec3 at, float damage, float radius, int tier, String spell) {
        blast(owner, at, damage, radius, tier, spell, false);
    }

    public static void blast(ServerPlayer owner, Vec3 at, float damage, float radius, int tier, String spell,
                             boolean explosionLook) {
        if (owner == null || !owner.isAlive()) return;
        // The scaled radius is held within 0.5–25 blocks, whatever the spell output. Damage is
        // also capped at 2048 below.
        float r = Math.clamp(radius * (float) SpellOutput.factor(owner, spell), 0.5F, 25F);
        ServerLevel level = owner.serverLevel();
        // The safety ruling stays armed for the whole detonation.
        BLAST.set(at);
        try {
            ExplosionShotBlast.detonate(level, owner, owner, at,
                    Math.min(2048F, Math.max(0F, damage) * WizardArmor.arcaneDamage(owner, spell)),
                    r, Math.clamp(tier, 0, 2), spell, VIEW, explosionLook);
        } finally {
            BLAST.remove();
        }
    }

    /**
     * Hollows out a tube of ground between two points no more than 8 blocks
     * apart. Returns how many blocks came out.
     */
    public static int carve(ServerPlayer owner, Vec3 from, Vec3 to, float halfSize, int tier) {
        if (owner == null || !owner.isAlive()) return 0;
        // 64 is 8 squared, so segments longer than 8 blocks are refused outright.
        if (from.distanceToSqr(to) > 64) return 0;
        ServerLevel level = owner.serverLevel();
        float half = Math.clamp(halfSize, 0.3F, 10F);
        int t = Math.clamp(tier, 0, 2);
        long tick = level.getGameTime();
        // Snapshot for debris, skipped every third tick; debris shows only for
        // blocks that actually came out.
        Map<BlockPos, BlockState> before = tick % 3 == 0 ? null : tube(level, from, to, half);
        // The mark is set to the far end, so only an explosion centred at `to` during the carve is
        // filtered.
        BLAST.set(to);
        int removed;
        try {
            removed = ExplosionShotBlast.carve(level, owner, owner, from, to, half, t);
        } finally {
            BLAST.remove();
        }
        if (removed > 0 && before != null) {
            // Only positions that are now air are kept, so debris matches what was actually
            // removed.
            before.keySet().removeIf(pos -> !level.getBlockState(pos).isAir());
            if (!before.isEmpty()) ExplosionPresentation.debris(level, to, half, t, before);
        }
        return removed;
    }

    private static Map<BlockPos, BlockState> tube(ServerLevel level, Vec3 from, Vec3 to, float half) {
        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        AABB bounds = new AABB(from, to).inflate(half);
        for (BlockPos cursor : BlockPos.betweenClosed(
                BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
            AABB expanded = new AABB(cursor).inflate(half);
            // A block is kept if the segment passes within `half` of it: the block is grown by
            // half and tested against the segment or its start.
            if (!expanded.contains(from) && expanded.clip(from, to).isEmpty()) continue;
            if (!level.isLoaded(cursor)) continue;
            BlockState state = level.getBlockState(cursor);
            if (!state.isAir()) out.put(cursor.immutable(), state);
        }
        return out;
    }

    // ---- caster safety ------------------------------------------------------

    /**
     * Whether an Arts detonation must leave this block standing: unbreakable
     * blocks, game-master blocks, wither-immune blocks, block entities and
     * dimension gateways.
     */
    public static boolean spared(BlockState s, BlockGetter g, BlockPos p) {
        // Negative destroy speed is the unbreakable marker.
        return s.getDestroySpeed(g, p) < 0.0F
                || s.getBlock() instanceof GameMasterBlock
                || s.is(BlockTags.WITHER_IMMUNE)
                || s.hasBlockEntity()
                || s.is(Blocks.NETHER_PORTAL)
                || s.is(Blocks.END_PORTAL)
                || s.is(Blocks.END_PORTAL_FRAME)
                || s.is(Blocks.END_GATEWAY);
    }

    /**
     * Strips spared blocks out of the affected list of the one detonation this
     * thread carries — never anyone else's explosion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rules(ExplosionEvent.Detonate event) {
        Vec3 mark = BLAST.get();
        // The centre must match exactly, so explosions started elsewhere during the detonation are
        // left alone.
        if (mark == null || !(event.getLevel() instanceof ServerLevel level)
                || !event.getExplosion().center().equals(mark)) return;
        // If the filtering step fails, the fallback clears every affected block, so a failure
        // destroys nothing.
        Guard.rule("Arcana Arts blasts",
                () -> event.getAffectedBlocks().removeIf(pos -> spared(level.getBlockState(pos), level, pos)),
                () -> event.getAffectedBlocks().clear());
    }

    // ---- fire ---------------------------------------------------------------

    /**
     * Places fire in a flat disc over surface ground and lets {@code share}
     * decide, deterministically per cell, which spots catch. Returns how many
     * spots lit.
     */
    public static int ignite(ServerPlayer owner, Vec3 at, double radius, double share, int seed) {
        ServerLevel level = owner.serverLevel();
        int lit = 0;
        int n = 0;
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(at);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                // The counter advances for every cell in the disc, so the same seed lights the
                // same cells, whether or not they have ground.
                if (hash(seed, n++) > share) continue;
                BlockPos top = surface(level, center.offset(dx, 0, dz), 4);
                if (top == null) continue;
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(top).add(0, 0.5, 0),
                        Direction.UP, top, false);
                // Only a "placed" result from FireWorld counts as lit.
                if ("placed".equals(FireWorld.ignite(owner, hit))) lit++;
            }
        }
        return lit;
    }

    /**
     * The terrain half of fire: grass, mycelium, podzol and moss turn to dirt
     * or coarse dirt, sand mostly turns to glass, snow blocks and ice vanish,
     * and thin cover on top is destroyed. Only surface blocks a player may
     * break are touched.
     */
    public static void scorch(ServerPlayer owner, Vec3 at, double radius, int seed) {
        ServerLevel level = owner.serverLevel();
        int r = (int) Math.ceil(radius);
        int n = 0;
        BlockPos center = BlockPos.containing(at);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > radius) continue;
                BlockPos top = surface(level, center.offset(dx, 0, dz), 5);
                if (top == null) continue;
                // A column is skipped entirely, including its cover, when the owner may not break
                // its top block.
                if (!ArtsTargets.safeBlock(owner, top)) continue;
                BlockState state = level.getBlockState(top);
                BlockState burnt = null;
                double roll = hash(seed, n++);
                if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)
                        || state.is(Blocks.PODZOL) || state.is(Blocks.MOSS_BLOCK)) {
                    // The roll splits burnt ground at about 45% coarse dirt and 55% dirt.
                    burnt = roll < 0.45 ? Blocks.COARSE_DIRT.defaultBlockState()
                            : Blocks.DIRT.defaultBlockState();
                } else if (state.is(BlockTags.SAND) && roll < 0.7) {
                    burnt = Blocks.GLASS.defaultBlockState();
                } else if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)) {
                    burnt = Blocks.AIR.defaultBlockState();
                }
                if (burnt != null) level.setBlockAndUpdate(top, burnt);
                // Snow layers, small plants and flowers on top are burnt away.
                BlockPos above = top.above();
                BlockState covering = level.getBlockState(above);
                if ((covering.is(Blocks.SNOW) || covering.is(BlockTags.REPLACEABLE_BY_TREES)
                        || covering.is(BlockTags.FLOWERS)) && ArtsTargets.safeBlock(owner, above)) {
                    level.destroyBlock(above, false, owner);
                }
            }
        }
    }

    /**
     * The highest solid block with open space above it, scanning the column
     * from {@code depth} blocks above down to {@code depth} blocks below; null
     * if there is none.
     */
    @Nullable
    public static BlockPos surface(ServerLevel level, BlockPos column, int depth) {
        BlockPos pos = column.above(depth);
        // The column is scanned over 2·depth+1 blocks, top down, so the highest match wins. For
        // example depth 4 checks 9 blocks.
        for (int i = 0; i < depth * 2 + 1; i++) {
            if (level.isLoaded(pos) && !level.isOutsideBuildHeight(pos)) {
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && state.isSolidRender(level, pos)
                        && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                    return pos;
                }
            }
            pos = pos.below();
        }
        return null;
    }

    // ---- shared queries -----------------------------------------------------

    /** Living enemies inside a sphere. */
    public static List<LivingEntity> near(ServerPlayer owner, Vec3 at, double radius) {
        return owner.serverLevel().getEntitiesOfClass(
                LivingEntity.class, new AABB(at, at).inflate(radius),
                e -> e.isAlive() && e.distanceToSqr(at) <= radius * radius && ArtsTargets.enemy(owner, e));
    }

    /** Seeded scatter in [0,1) — for placements that should look loose and replay the same. */
    public static double hash(int seed, int i) {
        // A splitmix-style mix of seed and index. The same pair always gives the same value.
        long h = seed * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The top 53 bits divided by 2^53 give a double in [0,1).
        return (h >>> 11) / (double) (1L << 53);
    }
}
