/*
 * Records blocks that a forest spell places through ArtsTerrain, each under a forest id and a
 * deadline in overworld game time, and puts them back once they are due. The records live in one
 * map saved with the overworld and keyed by dimension and packed position, so every dimension
 * shares it. place adds records, each server tick restores up to 256 due ones, and end makes a
 * whole forest due at once. While a record still matches the world, the event handlers stop
 * breaking, explosions and pistons from removing its block, and they cancel its drops.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class ForestTerrain {
    /**
     * One placed block: placed is the state expected at pos, which can be swapped when leaves
     * update their distance, and until is the overworld tick at which the block is due for
     * restoring.
     */
    private record Cell(ResourceKey<Level> dimension, BlockPos pos, BlockState placed, UUID forest, long until) {}

    /**
     * The dimension id in front of the packed long keeps equal positions in different dimensions
     * apart in the single shared map.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim.location() + "|" + pos.asLong();
    }

    private static Data data(MinecraftServer s) {
        // Always reads from the overworld's storage, so one record set covers every dimension.
        return s.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "arcana_deepwood");
    }

    public static boolean place(ServerPlayer p, UUID forest, BlockPos pos, BlockState state, int life) {
        ServerLevel level = p.serverLevel();
        if (ArtsTerrain.tracked(level, pos) || level.getBlockEntity(pos) != null) return false;
        // ArtsTerrain is given four ticks more than the deadline recorded below, and it may only
        // overwrite air or replaceable blocks; if it refuses, nothing is recorded.
        if (!ArtsTerrain.place(p, pos, state, life + 4, null, old -> old.isAir() || old.canBeReplaced())) return false;
        Data d = data(p.server);
        // The deadline uses overworld time even for other dimensions, which is the clock restore
        // compares against; pos.immutable() keeps a reused mutable position from shifting the
        // stored record.
        d.cells.put(key(level.dimension(), pos), new Cell(level.dimension(), pos.immutable(), state, forest, p.server.overworld().getGameTime() + life));
        d.setDirty();
        return true;
    }

    /**
     * A position counts as owned only when a record exists, the world still holds exactly the
     * recorded state (after the leaf-distance check), and ArtsTerrain still tracks it; any other
     * change lets the protection handlers ignore it.
     */
    public static boolean owned(ServerLevel level, BlockPos pos) {
        Data d = data(level.getServer());
        Cell c = d.cells.get(key(level.dimension(), pos));
        if (c != null) c = followLeaves(level, d, c);
        return c != null && level.getBlockState(pos) == c.placed && ArtsTerrain.tracked(level, pos);
    }

    private static Cell followLeaves(ServerLevel level, Data data, Cell cell) {
        BlockState current = level.getBlockState(cell.pos);
        IntegerProperty property = LeavesBlock.DISTANCE;
        // Leaves recompute DISTANCE as their neighbours change, so a state that differs only in
        // that property is still the placed block. The cell comes back unchanged if the state
        // already matches, the block has no distance, the block type differs, or another property
        // differs (putting the placed distance back on the current state must give exactly the
        // placed state). Block states are shared instances, so == compares whole states.
        if (current == cell.placed || !cell.placed.hasProperty(property)
                || current.getBlock() != cell.placed.getBlock()
                || current.setValue(property, cell.placed.getValue(property)) != cell.placed) return cell;
        // ArtsTerrain has to accept the new state as well; otherwise the record keeps the old
        // state and stops matching.
        if (!ArtsTerrain.followState(level, cell.pos, cell.placed, current)) return cell;
        // Forest and deadline carry over, and only the expected state changes; the map entry is
        // replaced so later lookups see the new state.
        Cell updated = new Cell(cell.dimension, cell.pos, current, cell.forest, cell.until);
        data.cells.put(key(cell.dimension, cell.pos), updated);
        data.setDirty();
        return updated;
    }

    public static void end(MinecraftServer server, UUID forest) {
        Data d = data(server);
        long now = server.overworld().getGameTime();
        // Every cell of this forest becomes due now; putting under the same key keeps its place in
        // the insertion order.
        for (Map.Entry<String, Cell> e : List.copyOf(d.cells.entrySet())) if (e.getValue().forest.equals(forest)) {
            Cell c = e.getValue();
            d.cells.put(e.getKey(), new Cell(c.dimension, c.pos, c.placed, c.forest, now));
        }
        d.setDirty();
        // Restores up to 2048 of this forest's cells at once; any beyond that, or any in unloaded
        // chunks, stay due and are picked up by the tick pass.
        restore(server, d, 2048, forest);
    }

    private static void restore(MinecraftServer server, Data data, int budget, UUID only) {
        long now = server.overworld().getGameTime();
        LinkedHashMap<ServerLevel, List<Vec3>> endings = new LinkedHashMap<>();
        int done = 0;
        Iterator<Cell> it = data.cells.values().iterator();
        // The budget counts only entries removed; cells that are skipped (not due, another forest,
        // unloaded chunk) cost nothing, so one pass can scan the whole map.
        while (it.hasNext() && done < budget) {
            Cell cell = it.next();
            if (cell.until > now || only != null && !cell.forest.equals(only)) continue;
            ServerLevel level = server.getLevel(cell.dimension);
            // A dimension the server no longer has can never be restored, so its record is
            // dropped.
            if (level == null) { it.remove(); done++; continue; }
            // Cells in unloaded chunks stay due until their chunk is loaded.
            if (!level.isLoaded(cell.pos)) continue;
            cell = followLeaves(level, data, cell);
            // Only a block that still matches the record is restored and shown; if something else
            // stands there now, the record is dropped below without touching the block.
            if (level.getBlockState(cell.pos) == cell.placed && ArtsTerrain.restore(level, cell.pos))
                endings.computeIfAbsent(level, ignored -> new ArrayList<>()).add(Vec3.atCenterOf(cell.pos));
            it.remove();
            done++;
        }
        if (done > 0) data.setDirty();
        for (Map.Entry<ServerLevel, List<Vec3>> entry : endings.entrySet()) {
            List<Vec3> points = entry.getValue();
            // effect packets carry at most 64 points each
            for (int i = 0; i < points.size(); i += 64) {
                // Example: 150 points go out as packets of 64, 64 and 22, each anchored at its
                // first point.
                List<Vec3> part = points.subList(i, Math.min(i + 64, points.size()));
                ArtsVisuals.make(entry.getKey(), 1206).part(50).at(part.get(0)).points(part).radius(1.0).duration(18).send();
            }
        }
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Each server tick restores at most 256 due cells from any forest, oldest entries first.
        restore(event.getServer(), data(event.getServer()), 256, null);
    }
    /**
     * Runs at highest priority so the break of a protected block is cancelled before other
     * listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void breaking(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && owned(level, event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level)
            event.getAffectedBlocks().removeIf(pos -> owned(level, pos));
    }
    @SubscribeEvent public static void drops(BlockDropsEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Cell cell = data(level.getServer()).cells.get(key(level.dimension(), event.getPos()));
            // Drops are cancelled whenever the broken state equals the recorded one, without the
            // tracking check that owned uses.
            if (cell != null && cell.placed.equals(event.getState())) event.setCanceled(true);
        }
    }
    @SubscribeEvent public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        PistonStructureResolver helper = event.getStructureHelper();
        // Resolving works out which blocks would be pushed or destroyed; if the push cannot happen
        // there is nothing to protect.
        if (helper == null || !helper.resolve()) return;
        // A single owned block among those the piston would push or break cancels the whole move.
        for (BlockPos pos : helper.getToPush()) if (owned(level, pos)) { event.setCanceled(true); return; }
        for (BlockPos pos : helper.getToDestroy()) if (owned(level, pos)) { event.setCanceled(true); return; }
    }

    static final class Data extends SavedData {
        final Map<String, Cell> cells = new LinkedHashMap<>();
        static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            HolderLookup.RegistryLookup<Block> blocks = provider.lookupOrThrow(Registries.BLOCK);
            // 10 is the NBT compound tag id, so only compound entries are read; keys are rebuilt
            // from dimension and position the same way key() builds them.
            for (Tag item : tag.getList("cells", 10)) {
                CompoundTag c = (CompoundTag) item;
                ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(c.getString("dimension")));
                BlockPos pos = BlockPos.of(c.getLong("pos"));
                Cell cell = new Cell(dim, pos, NbtUtils.readBlockState(blocks, c.getCompound("placed")), c.getUUID("forest"), c.getLong("until"));
                data.cells.put(ForestTerrain.key(dim, pos), cell);
            }
            return data;
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag list = new ListTag();
            for (Cell cell : cells.values()) {
                CompoundTag c = new CompoundTag();
                c.putString("dimension", cell.dimension.location().toString());
                c.putLong("pos", cell.pos.asLong());
                c.put("placed", NbtUtils.writeBlockState(cell.placed));
                c.putUUID("forest", cell.forest);
                c.putLong("until", cell.until);
                list.add(c);
            }
            tag.put("cells", list);
            return tag;
        }
    }

    private ForestTerrain() {}
}
