package dev.arcana.magic.skycastle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Layout version 3 of the Overworld Sky Castle: a reviewed graph of rooms on stacked decks, drawn
 * from the variant seed, and kept in the piece's save so a loaded castle keeps its shape.
 */
final class OverworldSkyCastleV3 {
    /** Decks above the keep, each {@link #RISE} blocks higher than the last. */
    static final int DECKS = 4;
    /**
     * The top deck sits 36 blocks above the keep.
     */
    static final int RISE = 9;
    /** Farthest a room's centre lies from the origin on either flat axis. */
    static final int REACH = 40;
    /**
     * The keep's half width; generated rooms use 5 to 8.
     */
    static final int MAX_HALF = 10;
    /**
     * The keep's height; generated rooms use 7 to 9.
     */
    static final int MAX_HEIGHT = 12;
    /** The engine hangs this far under the keep. */
    static final int BELOW = 12;

    /** One room: its deck, its centre offset from the origin, half its width and its height. */
    record Room(String id, int deck, int x, int z, int half, int height) {
    }

    /** A walkway joining two rooms. */
    record Link(String a, String b) {
    }

    record Graph(List<Room> rooms, List<Link> links) {
    }

    /** The reviewed graph placed at an origin. */
    record Plan(BlockPos origin, Graph graph) {
    }

    private OverworldSkyCastleV3() {
    }

    /** The graph a variant seed gives: the keep on deck 0, then one or two rooms per deck above it. */
    static Graph graph(long seed) {
        // The same seed gives the same graph. Changing the order or number of draws changes what
        // every seed gives, though saved castles keep theirs.
        RandomSource random = RandomSource.create(seed);
        List<Room> rooms = new ArrayList<>();
        List<Link> links = new ArrayList<>();
        Room keep = new Room("keep", 0, 0, 0, MAX_HALF, MAX_HEIGHT);
        rooms.add(keep);
        Room below = keep;
        for (int deck = 1; deck <= DECKS; deck++) {
            // One or two rooms.
            int count = 1 + random.nextInt(2);
            Room first = null;
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // 16 to 40 blocks out, inclusive.
                int distance = 16 + random.nextInt(REACH - 16 + 1);
                // Rounding cos and sin times at most 40 keeps x and z within REACH.
                Room room = new Room("deck" + deck + "_" + i, deck,
                        (int) Math.round(Math.cos(angle) * distance), (int) Math.round(Math.sin(angle) * distance),
                        5 + random.nextInt(4), 7 + random.nextInt(3));
                rooms.add(room);
                // Every room climbs from the deck below; a second room on a deck joins the first.
                links.add(new Link(below.id(), room.id()));
                if (first != null) links.add(new Link(first.id(), room.id()));
                else first = room;
            }
            // The next deck climbs from this deck's first room.
            below = first;
        }
        return new Graph(List.copyOf(rooms), List.copyOf(links));
    }

    /** The box every version 3 castle fits in, whatever its seed. */
    static BoundingBox bounds(BlockPos origin) {
        // 50 blocks each way: a centre at most 40 out, plus a half of at most 10.
        int flat = REACH + MAX_HALF;
        // Y runs from 12 below to 48 above the origin: 4 decks of 9, plus a 12-high room.
        return new BoundingBox(origin.getX() - flat, origin.getY() - BELOW, origin.getZ() - flat,
                origin.getX() + flat, origin.getY() + DECKS * RISE + MAX_HEIGHT, origin.getZ() + flat);
    }

    /** The exact box of one graph's rooms, with the engine under the keep. */
    static BoundingBox bounds(BlockPos origin, Graph graph) {
        // Starting from the keep's extents keeps the keep inside.
        int minX = -MAX_HALF, minZ = -MAX_HALF, maxX = MAX_HALF, maxZ = MAX_HALF, maxY = MAX_HEIGHT;
        for (Room room : graph.rooms()) {
            minX = Math.min(minX, room.x() - room.half());
            maxX = Math.max(maxX, room.x() + room.half());
            minZ = Math.min(minZ, room.z() - room.half());
            maxZ = Math.max(maxZ, room.z() + room.half());
            // For example, deck 3 with height 8 reaches 35.
            maxY = Math.max(maxY, room.deck() * RISE + room.height());
        }
        return new BoundingBox(origin.getX() + minX, origin.getY() - BELOW, origin.getZ() + minZ,
                origin.getX() + maxX, origin.getY() + maxY, origin.getZ() + maxZ);
    }

    static CompoundTag saveGraph(Graph graph) {
        CompoundTag tag = new CompoundTag();
        ListTag rooms = new ListTag();
        for (Room room : graph.rooms()) {
            CompoundTag one = new CompoundTag();
            one.putString("id", room.id());
            one.putInt("deck", room.deck());
            one.putInt("x", room.x());
            one.putInt("z", room.z());
            one.putInt("half", room.half());
            one.putInt("height", room.height());
            rooms.add(one);
        }
        ListTag links = new ListTag();
        for (Link link : graph.links()) {
            CompoundTag one = new CompoundTag();
            one.putString("a", link.a());
            one.putString("b", link.b());
            links.add(one);
        }
        tag.put("rooms", rooms);
        tag.put("links", links);
        return tag;
    }

    /** Reads a saved graph; room sizes are clamped so a bad tag cannot stretch the bounds. */
    static Graph loadGraph(CompoundTag tag) {
        List<Room> rooms = new ArrayList<>();
        for (Tag element : tag.getList("rooms", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) element;
            // These are the same limits bounds(origin) uses, so any loaded graph stays inside that
            // box. A missing size reads 0 and becomes 1.
            rooms.add(new Room(one.getString("id"), Math.clamp(one.getInt("deck"), 0, DECKS),
                    Math.clamp(one.getInt("x"), -REACH, REACH), Math.clamp(one.getInt("z"), -REACH, REACH),
                    Math.clamp(one.getInt("half"), 1, MAX_HALF), Math.clamp(one.getInt("height"), 1, MAX_HEIGHT)));
        }
        List<Link> links = new ArrayList<>();
        for (Tag element : tag.getList("links", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) element;
            links.add(new Link(one.getString("a"), one.getString("b")));
        }
        return new Graph(List.copyOf(rooms), List.copyOf(links));
    }
}
