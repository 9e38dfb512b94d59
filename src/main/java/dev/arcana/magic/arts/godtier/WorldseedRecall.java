/*
 * Runs a spreading recall around the caster that clears, column by column, every non-natural block
 * it reaches. A cast creates one Recall per player in ACTIVE, with its columns precomputed and
 * sorted nearest first. Each server tick then advances every active recall as far as the ring's
 * current reach allows, within a per-tick block budget. A recall ends either when its last column
 * is done or when the caster is gone or in another level. Its totals are then moved into LAST for
 * the debug readout.
 */
package dev.arcana.magic.arts.godtier;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.OrePing;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Worldseed Recall (428): the land around the caster is called back to what the world's seed made
 * of it. A ring spreads outward over the ground; every built block it passes that the caster may
 * break returns to nothing, while stone, soil, water, ore and growing things stay.
 */
@EventBusSubscriber(modid = "arcana")
public final class WorldseedRecall {
    public static final String SPELL = "arcana:worldseed_recall";
    public static final int STYLE = 428;
    /**
     * Label passed to Guard.run for the tick work.
     */
    static final String FEATURE = "Worldseed Recall";

    /**
     * The cast handler is release, with no target and a zero fourth argument.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, WorldseedRecall::release);

    /** Most blocks one recall takes back per tick. */
    static final int BUDGET = 256;
    /** How deep under the caster's feet the recall reaches. */
    static final int DEPTH = 32;

    /**
     * Running recalls keyed by caster UUID; release refuses a second one while a key is present,
     * so each player has at most one.
     */
    private static final Map<UUID, Recall> ACTIVE = new HashMap<>();
    /**
     * The result of each player's latest finished recall; a newer finish overwrites it.
     */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    /**
     * One recall's fixed centre, level and timing plus its progress through the sorted columns.
     */
    private static final class Recall {
        final UUID owner;
        final ServerLevel level;
        final BlockPos origin;
        final double radius;
        final int spread;
        final long born;
        /** Columns within the radius, nearest first, as {dx, dz} pairs. */
        final int[] columns;
        /**
         * Index of the next column pair, so its dx sits at columns[next * 2]; it only grows.
         */
        int next;
        /**
         * Blocks actually removed so far, for the final summary.
         */
        int removed;

        /**
         * Origin and level are taken at cast time, so the ring stays where it began even if the
         * caster walks away.
         */
        Recall(ServerPlayer p, double radius, int spread) {
            owner = p.getUUID();
            level = p.serverLevel();
            origin = p.blockPosition();
            this.radius = radius;
            this.spread = spread;
            born = level.getGameTime();
            // The square of side 2r + 1 is scanned, and only cells within the exact radius are
            // kept; radius 32 gives r = 32, a 65 by 65 grid trimmed to a disc.
            int r = (int) Math.ceil(radius);
            ArrayList<int[]> cells = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz <= radius * radius) cells.add(new int[]{dx, dz});
                }
            }
            // Ascending squared distance lets step stop at the first column past the ring;
            // List.sort is stable, so ties keep their dx-then-dz order.
            cells.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
            columns = new int[cells.size() * 2];
            for (int i = 0; i < cells.size(); i++) {
                columns[i * 2] = cells.get(i)[0];
                columns[i * 2 + 1] = cells.get(i)[1];
            }
        }
    }

    private WorldseedRecall() {
    }

    /** Reach of the recall: 32 blocks, 2 more per mastery level, and half again per tier. */
    static double radius(int mastery, int tier) {
        // Mastery is held to 0..10 and tier to 0..2, so mastery 5 at tier 1 gives (32 + 10) * 1.5
        // = 63 blocks, and the widest is 52 * 2 = 104.
        return (32.0 + 2.0 * Math.clamp(mastery, 0, 10)) * (1.0 + 0.5 * Math.clamp(tier, 0, 2));
    }

    /** Ticks the ring takes to reach its full radius: six per block. */
    static int spread(double radius) {
        // Radius 63 gives 378 ticks for the ring to reach its edge.
        return (int) Math.ceil(radius * 6.0);
    }

    /**
     * Whether a block state is of the world's own making: air and fluids, stone and soil, sand and
     * gravel, ore, ice and snow, wood and leaves, and the plants that grow by themselves.
     */
    public static boolean natural(BlockState s) {
        // A true result keeps the block, since step skips every natural state and removes only the
        // rest.
        return s.isAir() || s.getBlock() == Blocks.WATER || s.getBlock() == Blocks.LAVA
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
                || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.TERRACOTTA)
                || s.is(BlockTags.ICE) || s.is(BlockTags.SNOW) || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.REPLACEABLE)
                || s.is(BlockTags.NYLIUM) || s.is(BlockTags.CORALS) || s.is(BlockTags.CORAL_BLOCKS)
                || OrePing.ore(s) || s.is(Blocks.BEDROCK) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY)
                || s.is(Blocks.OBSIDIAN) || s.is(Blocks.END_STONE) || s.is(Blocks.SOUL_SAND)
                || s.is(Blocks.SOUL_SOIL) || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
                || s.is(Blocks.KELP) || s.is(Blocks.KELP_PLANT) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.CACTUS)
                || s.is(Blocks.VINE) || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM)
                || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.POINTED_DRIPSTONE)
                || s.is(Blocks.DRIPSTONE_BLOCK) || s.is(Blocks.AMETHYST_BLOCK) || s.is(Blocks.BUDDING_AMETHYST)
                || s.is(Blocks.CALCITE) || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.GLOWSTONE);
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        // The refusal is thrown before any state changes, so the running recall is left untouched.
        if (ACTIVE.containsKey(p.getUUID())) throw Refusal.of("arcana.worldseed_recall.refusal.already");
        double radius = radius(cast.mastery, cast.tier);
        int spread = spread(radius);
        Recall recall = new Recall(p, radius, spread);
        ACTIVE.put(p.getUUID(), recall);
        // The client effect lasts the spread time plus 60 ticks, and the spread tick count is
        // carried as the x of its single point.
        ArtsVisuals.make(recall.level, STYLE).part(0).owner(p).power(cast.mastery, cast.tier)
                .at(Vec3.atBottomCenterOf(recall.origin)).radius(radius).duration(spread + 60)
                .points(List.of(new Vec3(spread, 0, 0))).seed(cast.seed()).send();
        ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_ACTIVATE, 2.0f, 0.5f);
        ArtsTargets.sound(p, p.position(), SoundEvents.ROOTED_DIRT_PLACE, 2.0f, 0.6f);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Nothing to do most ticks, so the Guard call is skipped entirely.
        if (ACTIVE.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            // A copy is iterated because finish removes entries from ACTIVE during the loop.
            for (Recall recall : List.copyOf(ACTIVE.values())) {
                ServerPlayer p = event.getServer().getPlayerList().getPlayer(recall.owner);
                // The recall is the caster's will: it ends when they leave or change level.
                if (p == null || !p.isAlive() || p.serverLevel() != recall.level) {
                    finish(recall, "caster left");
                    continue;
                }
                step(p, recall);
            }
        });
    }

    private static void step(ServerPlayer p, Recall recall) {
        ServerLevel level = recall.level;
        long age = level.getGameTime() - recall.born;
        // The reach grows linearly with age until it hits the full radius; with radius 32 and
        // spread 192, age 96 gives 16. The max(1, ...) keeps a zero spread from dividing by zero.
        double reached = recall.radius * Math.min(1.0, age / (double) Math.max(1, recall.spread));
        int budget = BUDGET;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Columns are taken in order until all are done or this tick's budget of removals is
        // spent.
        while (recall.next * 2 < recall.columns.length && budget > 0) {
            int dx = recall.columns[recall.next * 2], dz = recall.columns[recall.next * 2 + 1];
            // Because columns are sorted by distance, the first one beyond the ring means all
            // later ones are too.
            if (dx * dx + dz * dz > reached * reached) break;
            int x = recall.origin.getX() + dx, z = recall.origin.getZ() + dz;
            // Unloaded columns are passed over, never loaded.
            if (!level.hasChunk(x >> 4, z >> 4)) {
                recall.next++;
                continue;
            }
            // The column is walked from the surface height downward, so blocks above that
            // heightmap are not visited.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // The floor is DEPTH below the origin's height, but never below the level's minimum
            // build height.
            int bottom = Math.max(level.getMinBuildHeight(), recall.origin.getY() - DEPTH);
            for (int y = top; y >= bottom && budget > 0; y--) {
                at.set(x, y, z);
                BlockState state = level.getBlockState(at);
                // Skipped blocks cost nothing from the budget.
                if (natural(state) || !ArtsTargets.safeBlock(p, at)) continue;
                // Only a successful removal is counted and charged to the budget.
                if (level.removeBlock(at, false)) {
                    recall.removed++;
                    budget--;
                }
            }
            // A column the budget ran out in is taken up again next tick.
            if (budget > 0) recall.next++;
        }
        // Completion is checked after the loop, so the tick that handles the last column also ends
        // the recall.
        if (recall.next * 2 >= recall.columns.length) finish(recall, "complete");
    }

    private static void finish(Recall recall, String reason) {
        // Removing it from ACTIVE frees the caster to cast again.
        ACTIVE.remove(recall.owner);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("radius", recall.radius);
        out.put("removed", recall.removed);
        out.put("reason", reason);
        LAST.put(recall.owner, out);
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        Map<String, Object> out = new LinkedHashMap<>();
        Recall recall = ACTIVE.get(player.getUUID());
        out.put("active", recall != null);
        if (recall != null) {
            out.put("radius", recall.radius);
            // Progress is shown as columns done over total columns, each column being two array
            // entries.
            out.put("columns", recall.next + "/" + recall.columns.length / 2);
            out.put("removed", recall.removed);
        }
        out.put("last", LAST.getOrDefault(player.getUUID(), Map.of()));
        return out;
    }
}
