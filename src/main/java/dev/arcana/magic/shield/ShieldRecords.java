/*
 * Persists per-level dome records as world saved data: a map of domes keyed by packed block
 * position, plus a set of positions marked fallen. save walks the domes in map order and writes
 * each through Dome.write, adding the fallen array only when it has entries. load reverses that,
 * skipping records with no owner UUID. Each Dome holds an array of Wall records sized to its layer
 * list. Every numeric field read back is range-checked, so malformed or non-finite values become
 * bounds or defaults rather than loading as is.
 */
package dev.arcana.magic.shield;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public final class ShieldRecords extends SavedData {
    static final String NAME = "arcana_shields";
    /**
     * Pairs the no-argument constructor, used when no save exists, with load, used to rebuild
     * records from an existing tag.
     */
    static final Factory<ShieldRecords> FACTORY = new Factory<>(ShieldRecords::new, ShieldRecords::load);

    /**
     * These byte codes fill the reason fields; reading clamps any saved byte into 0..3, so a
     * stored 7 loads as LOWERED and -1 loads as STANDING.
     */
    public static final byte STANDING = 0;
    public static final byte DRY = 1;
    public static final byte SHATTERED = 2;
    public static final byte LOWERED = 3;

    /**
     * The linked map keeps insertion order, so save writes domes in the order they were put; each
     * key is the dome's own pos value.
     */
    final Long2ObjectLinkedOpenHashMap<Dome> domes = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Packed positions held apart from the dome map and persisted under "fallen".
     */
    final LongOpenHashSet fallen = new LongOpenHashSet();

    public static final class Dome {
        final long pos;
        UUID owner;
        String ownerName = "";
        Map<UUID, String> guests = Map.of();
        int size = 1;
        boolean lit;
        byte reason = DRY;
        float integrity = 1f;
        float fuel;
        double from;
        long changedAt;
        /**
         * Reading keeps at most the first 16 saved entries.
         */
        long[] pylons = new long[0];
        double pending;
        double points;
        long hitAt = Long.MIN_VALUE / 4; // "not recently"
        String name = "";
        List<ShieldLayer> layers = List.of();
        Wall[] walls = new Wall[0];
        int foundation;
        int anchors;
        long[] anchorPositions = new long[0];
        long riteStart = Long.MIN_VALUE;

        Dome(long pos, UUID owner) {
            this.pos = pos;
            this.owner = owner;
        }

        public String name() { return name; }

        public List<ShieldLayer> layers() { return layers; }

        public int foundation() { return foundation; }

        public Wall[] walls() { return walls; }

        /**
         * Matches on each wall's id field rather than its array index, skips null slots, and
         * returns null when nothing matches.
         */
        Wall wall(int id) {
            for (var wall : walls) if (wall != null && wall.id == id) return wall;
            return null;
        }

        public long pos() {
            return pos;
        }

        public UUID owner() {
            return owner;
        }

        public int size() {
            return size;
        }

        public boolean lit() {
            return lit;
        }

        /**
         * Derived from size on every call rather than stored.
         */
        public double radius() {
            return ShieldBalance.radius(size);
        }

        public BlockPos block() {
            return BlockPos.of(pos);
        }

        /**
         * Returns the field's own array, so a caller writing into it changes this record.
         */
        public long[] pylons() {
            return pylons;
        }

        CompoundTag write() {
            var tag = new CompoundTag();
            tag.putLong("pos", pos);
            tag.putUUID("owner", owner);
            tag.putString("ownerName", ownerName);
            tag.put("guests", ShieldAccess.save(guests));
            tag.putInt("size", size);
            tag.putBoolean("lit", lit);
            tag.putByte("reason", reason);
            tag.putFloat("integrity", integrity);
            tag.putFloat("fuel", fuel);
            tag.putDouble("from", from);
            tag.putLong("changedAt", changedAt);
            tag.putLongArray("pylons", pylons);
            tag.putDouble("pending", pending);
            tag.putDouble("points", points);
            // Name, layers and walls are only written when present.
            if (!name.isEmpty()) tag.putString("name", name);
            // The walls array is written alongside layers because read sizes walls by the layer
            // count; walls saved without layers would be discarded on load.
            if (!layers.isEmpty()) {
                tag.put("layers", ShieldLayer.save(layers));
                var walls = new ListTag();
                for (var wall : this.walls) walls.add(wall.write());
                tag.put("walls", walls);
            }
            tag.putInt("foundation", foundation);
            // Only the position array is stored; the anchors count is not written and is rebuilt
            // from this array's length on read.
            if (anchorPositions.length > 0) tag.putLongArray("anchors", anchorPositions);
            return tag;
        }

        static Dome read(CompoundTag tag) {
            if (!tag.hasUUID("owner")) return null; // Records without an owner are dropped.
            var dome = new Dome(tag.getLong("pos"), tag.getUUID("owner"));
            dome.ownerName = tag.getString("ownerName");
            dome.guests = Map.copyOf(ShieldAccess.load(tag));
            // A missing tag reads as 0 and becomes size 1, and a saved 9 becomes 5.
            dome.size = Math.clamp(tag.getInt("size"), 1, 5);
            dome.lit = tag.getBoolean("lit");
            dome.reason = (byte) Math.clamp(tag.getByte("reason"), STANDING, LOWERED);
            dome.integrity = finite(tag.getFloat("integrity"), 1f);
            dome.fuel = finite(tag.getFloat("fuel"), 0f);
            // Non-finite values become 0, and the result is capped at the radius for the largest
            // size, 5.
            dome.from = Math.clamp(Double.isFinite(tag.getDouble("from")) ? tag.getDouble("from") : 0,
                    0, ShieldBalance.radius(5));
            dome.changedAt = tag.getLong("changedAt");
            var pylons = tag.getLongArray("pylons");
            dome.pylons = Arrays.copyOf(pylons, Math.min(pylons.length, 16));
            var pending = tag.getDouble("pending");
            dome.pending = Double.isFinite(pending) ? Math.clamp(pending, 0, 1E06) : 0;
            // An absent or non-finite points value loads as the full 1E06 rather than 0.
            var points = tag.contains("points") ? tag.getDouble("points") : 1E06;
            dome.points = Double.isFinite(points) ? Math.clamp(points, 0, 1E06) : 1E06;
            dome.name = ShieldLayers.cleanName(tag.getString("name"));
            // Walls missing from the save are filled with fresh ones, one per layer.
            dome.layers = ShieldLayer.load(tag.getList("layers", Tag.TAG_COMPOUND));
            var saved = tag.getList("walls", Tag.TAG_COMPOUND);
            dome.walls = new Wall[dome.layers.size()];
            for (int i = 0; i < dome.walls.length; i++)
                dome.walls[i] = i < saved.size() ? Wall.read(saved.getCompound(i)) : new Wall(i);
            dome.foundation = Math.clamp(tag.getInt("foundation"), 0, 4);
            var anchors = tag.getLongArray("anchors");
            // At most eight anchor positions survive, and the anchor count always equals the
            // number kept.
            dome.anchorPositions = Arrays.copyOf(anchors, Math.min(anchors.length, 8));
            dome.anchors = dome.anchorPositions.length;
            return dome;
        }

        private static float finite(float value, float fallback) {
            // Clamps finite values into 0..1, so 1.5 becomes 1; NaN or infinity yields the
            // caller's fallback instead.
            return Float.isFinite(value) ? Math.clamp(value, 0, 1) : fallback;
        }
    }

    public static final class Wall {
        final int id;
        boolean lit;
        byte reason = DRY;
        float integrity = 1f;
        double points = 1E06;
        float from;
        long changedAt;
        double pending;

        Wall(int id) {
            this.id = id;
        }

        public int id() { return id; }

        public boolean lit() { return lit; }

        public float integrity() { return integrity; }

        CompoundTag write() {
            var tag = new CompoundTag();
            tag.putInt("id", id);
            tag.putBoolean("lit", lit);
            tag.putByte("reason", reason);
            tag.putFloat("integrity", integrity);
            tag.putDouble("points", points);
            tag.putFloat("from", from);
            tag.putLong("changedAt", changedAt);
            tag.putDouble("pending", pending);
            return tag;
        }

        static Wall read(CompoundTag tag) {
            // The id is clamped into 0..3, so a saved 9 becomes 3; the wall's slot in Dome.walls
            // still comes from its list index.
            var wall = new Wall(Math.clamp(tag.getInt("id"), 0, 3));
            wall.lit = tag.getBoolean("lit");
            wall.reason = (byte) Math.clamp(tag.getByte("reason"), STANDING, LOWERED);
            var share = tag.getFloat("integrity");
            wall.integrity = Float.isFinite(share) ? Math.clamp(share, 0, 1) : 1f;
            var points = tag.contains("points") ? tag.getDouble("points") : 1E06;
            wall.points = Double.isFinite(points) ? Math.clamp(points, 0, 1E06) : 1E06;
            var from = tag.getFloat("from");
            // Non-finite values become 0 and the rest are capped at 1000.
            wall.from = Float.isFinite(from) ? Math.clamp(from, 0, 1000) : 0f;
            wall.changedAt = tag.getLong("changedAt");
            var pending = tag.getDouble("pending");
            wall.pending = Double.isFinite(pending) ? Math.clamp(pending, 0, 1E06) : 0;
            return wall;
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var dome : domes.values()) list.add(dome.write());
        tag.put("domes", list);
        // An empty set writes no key; load then reads an empty array, giving the same empty set
        // back.
        if (!fallen.isEmpty()) tag.putLongArray("fallen", fallen.toLongArray());
        return tag;
    }

    static ShieldRecords load(CompoundTag tag, HolderLookup.Provider registries) {
        var records = new ShieldRecords();
        for (var element : tag.getList("domes", Tag.TAG_COMPOUND)) {
            // getList with TAG_COMPOUND only yields compound elements, which makes the cast hold.
            var dome = Dome.read((CompoundTag) element);
            if (dome != null) records.domes.put(dome.pos, dome); // Last write for a pos is authoritative.
        }
        for (long pos : tag.getLongArray("fallen")) records.fallen.add(pos);
        return records;
    }
}
