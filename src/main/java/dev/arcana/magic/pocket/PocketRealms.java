/*
 * Keeps a world-saved registry of pocket realms, giving each owner UUID one Cell on a 1024 by 1024
 * grid of 512-block squares. allocate hands out grid indices in order from the counter next, and
 * stores each Cell under both its owner and its index so lookups work from either side. indexAt
 * and foreignSanctuary turn world coordinates back into a grid cell. save writes every cell as a
 * compound in a list. load rebuilds both maps from that list, skipping bad or repeated indices,
 * and moves next past every index already in use.
 */
package dev.arcana.magic.pocket;

import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

final class PocketRealms extends SavedData {
    /**
     * New saves start from an empty instance, and existing data goes through load.
     */
    static final Factory<PocketRealms> FACTORY =
        new Factory<>(PocketRealms::new, PocketRealms::load);

    /**
     * The grid is COLUMNS by COLUMNS cells, so at most 1,048,576 realms. SPACING is the block
     * width of each square cell.
     */
    private static final int COLUMNS = 1024;
    static final int FLOOR = 64;
    private static final int SPACING = 512;

    /**
     * The two maps share the same Cell objects, one keyed by owner and one by grid index. allocate
     * and load fill both maps together.
     */
    private final Map<UUID, Cell> cells = new HashMap<>();
    private final Map<Integer, Cell> byIndex = new HashMap<>();
    /**
     * Next grid index to hand out. It only grows, so an index is never given out twice.
     */
    private int next;

    /**
     * Mutable state for one realm. Only the grid index is fixed.
     */
    static final class Cell {
        final int index;
        UUID owner;
        boolean built;
        UUID exit;
        UUID entrance;
        String entranceDimension;
        Vec3 entranceAt;
        Vec3 exitAt;
        float entranceYaw;
        float exitYaw;
        long openUntil;
        boolean whitelist;
        final Map<UUID, String> guests = new LinkedHashMap<>();
        int magicule;

        Cell(int index) {this.index = index;}

        /**
         * Row-major layout: index 1025 gives column 1025 % 1024 = 1 and row 1025 / 1024 = 1, so
         * the center is x = 512 + 256 = 768, y = 64, z = 768.
         */
        BlockPos center() {
            return new BlockPos(
                index % COLUMNS * SPACING + SPACING / 2, FLOOR,
                index / COLUMNS * SPACING + SPACING / 2);
        }

        void refresh(long tick) {
            // Keeps the gate open for 400 ticks past the given tick.
            openUntil = tick + 400L;
        }

        int remaining(long tick) {
            // Ticks left, clamped to 0..400. For example, openUntil 1000 at tick 900 gives 100,
            // and any tick past openUntil gives 0.
            return (int) Math.clamp(openUntil - tick, 0L, 400L);
        }
    }

    static PocketRealms get(MinecraftServer server) {
        // The data lives in the overworld's storage under a fixed name, so the whole server shares
        // one instance whatever dimension the caller is in.
        return server.overworld().getDataStorage()
            .computeIfAbsent(FACTORY, "arcana_pocket_realms");
    }

    Cell find(UUID owner) { return cells.get(owner); }
    Cell atIndex(int index) { return byIndex.get(index); }
    Iterable<Cell> all() { return cells.values(); }

    /**
     * The inverse of center's grid mapping: x = 768, z = 768 gives column 1, row 1 and index 1025.
     * Non-finite input, negative coordinates and points past the last column or row give -1.
     */
    static int indexAt(double x, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(z)) return -1;
        // floor, not a plain cast, so that x = -0.5 maps to column -1 (outside the grid) and not
        // to column 0.
        int column = (int) Math.floor(x / SPACING);
        int row = (int) Math.floor(z / SPACING);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= COLUMNS) return -1;
        return row * COLUMNS + column;
    }

    Cell allocate(UUID owner) {
        // Calling again for the same owner returns the existing cell unchanged.
        Cell existing = cells.get(owner);
        if (existing != null) return existing;
        // Refuses once all 1024 * 1024 indices have been handed out.
        if (next >= COLUMNS * COLUMNS)
            throw Refusal.of("arcana.pocket.refusal.no_more_realms");
        Cell cell = new Cell(next++);
        cell.owner = owner;
        cells.put(owner, cell);
        byIndex.put(cell.index, cell);
        setDirty();
        return cell;
    }

    /** Whether the position lies in the sanctuary area around the center of another realm's cell. */
    boolean foreignSanctuary(Cell home, Vec3 position) {
        // Uses the same grid mapping as indexAt.
        int column = (int) Math.floor(position.x / SPACING);
        int row = (int) Math.floor(position.z / SPACING);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= COLUMNS) return false;
        Cell cell = byIndex.get(row * COLUMNS + column);
        // A position in the caller's own cell, in an unallocated cell or off the grid is never
        // foreign.
        if (cell == null || cell.index == home.index) return false;
        BlockPos center = cell.center();
        // The sanctuary is a box 22 blocks either side of the center block's middle, from 5 below
        // to 42 above FLOOR. For cell 0 (center 256, 64, 256) that is x and z in 234.5..278.5 and
        // y in 59..106.
        return Math.abs(position.x - center.getX() - .5) <= 22
            && Math.abs(position.z - center.getZ() - .5) <= 22
            && position.y >= center.getY() - 5
            && position.y <= center.getY() + 42;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // next is saved on its own so the counter survives even if it is ahead of the highest
        // saved index.
        tag.putInt("next", next);
        ListTag list = new ListTag();
        for (var entry : cells.entrySet()) {
            CompoundTag out = new CompoundTag();
            Cell cell = entry.getValue();
            out.putUUID("owner", entry.getKey());
            out.putInt("index", cell.index);
            out.putBoolean("built", cell.built);
            out.putLong("gateOpenUntil", cell.openUntil);
            // putAnchor writes nothing for a missing or non-finite anchor, so an absent key means
            // no anchor.
            putAnchor(out, "entranceAt", cell.entranceAt, cell.entranceYaw);
            putAnchor(out, "exitAt", cell.exitAt, cell.exitYaw);
            // These optional fields are written only when set; load reads their absence as null,
            // false or 0.
            if (cell.exit != null) out.putUUID("exit", cell.exit);
            if (cell.whitelist) out.putBoolean("whitelist", true);
            if (!cell.guests.isEmpty()) out.put("guests", PocketWhitelist.save(cell.guests));
            if (cell.magicule > 0) out.putInt("magicule", cell.magicule);
            // The entrance is written only when both its UUID and its dimension are present.
            if (cell.entrance != null && cell.entranceDimension != null) {
                out.putUUID("entrance", cell.entrance);
                out.putString("entranceDimension", cell.entranceDimension);
            }
            list.add(out);
        }
        tag.put("cells", list);
        return tag;
    }

    static PocketRealms load(CompoundTag tag, HolderLookup.Provider registries) {
        PocketRealms data = new PocketRealms();
        var used = new HashSet<Integer>();
        for (Tag raw : tag.getList("cells", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            int index = entry.getInt("index");
            // used.add returns false for an index seen before, so for each index only the first
            // entry kept wins. Entries without an owner or with an index off the grid are also
            // dropped.
            if (!entry.hasUUID("owner") || index < 0 || index >= COLUMNS * COLUMNS
                || !used.add(index)) continue;
            Cell cell = new Cell(index);
            cell.owner = entry.getUUID("owner");
            cell.built = entry.getBoolean("built");
            cell.openUntil = entry.getLong("gateOpenUntil");
            cell.exit = entry.hasUUID("exit") ? entry.getUUID("exit") : null;
            cell.entrance = entry.hasUUID("entrance") ? entry.getUUID("entrance") : null;
            cell.entranceDimension = entry.getString("entranceDimension");
            cell.whitelist = entry.getBoolean("whitelist");
            cell.guests.putAll(PocketWhitelist.load(entry.getList("guests", Tag.TAG_COMPOUND)));
            // Stored magicule values are clamped to 0..20000.
            cell.magicule = Math.clamp(entry.getInt("magicule"), 0, 20000);
            Anchor entranceAnchor = anchor(entry, "entranceAt");
            if (entranceAnchor != null) {
                cell.entranceAt = entranceAnchor.position();
                cell.entranceYaw = entranceAnchor.yaw();
            }
            Anchor exitAnchor = anchor(entry, "exitAt");
            if (exitAnchor != null) {
                cell.exitAt = exitAnchor.position();
                cell.exitYaw = exitAnchor.yaw();
            }
            data.cells.put(entry.getUUID("owner"), cell);
            // Keeps next above every loaded index, so allocate never hands out one that is already
            // taken.
            data.next = Math.max(data.next, index + 1);
        }
        // The saved counter also counts, clamped to the grid size. A saved next of 5 with highest
        // index 2 keeps 5, and a saved 0 with highest index 2 keeps 3.
        data.next = Math.max(data.next, Math.clamp(tag.getInt("next"), 0, COLUMNS * COLUMNS));
        // byIndex is rebuilt only from the final owner map, so both maps hold the same cells.
        data.cells.values().forEach(cell -> data.byIndex.put(cell.index, cell));
        return data;
    }

    private record Anchor(Vec3 position, float yaw) {}

    private static void putAnchor(CompoundTag tag, String key, Vec3 position, float yaw) {
        // Missing or non-finite anchors are skipped entirely.
        if (position == null || !finite(position) || !Float.isFinite(yaw)) return;
        CompoundTag anchor = new CompoundTag();
        anchor.putDouble("x", position.x);
        anchor.putDouble("y", position.y);
        anchor.putDouble("z", position.z);
        anchor.putFloat("yaw", yaw);
        tag.put(key, anchor);
    }

    private static Anchor anchor(CompoundTag parent, String key) {
        // Returns null when the compound is missing, when any of x, y, z or yaw is absent or not
        // numeric, or when any value is not finite.
        if (!parent.contains(key, Tag.TAG_COMPOUND)) return null;
        CompoundTag anchor = parent.getCompound(key);
        for (String coordinate : new String[] {"x", "y", "z", "yaw"}) {
            if (!anchor.contains(coordinate, Tag.TAG_ANY_NUMERIC)) return null;
        }
        Vec3 position =
            new Vec3(anchor.getDouble("x"), anchor.getDouble("y"), anchor.getDouble("z"));
        float yaw = anchor.getFloat("yaw");
        return finite(position) && Float.isFinite(yaw) ? new Anchor(position, yaw) : null;
    }

    private static boolean finite(Vec3 position) {
        return Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z);
    }
}
