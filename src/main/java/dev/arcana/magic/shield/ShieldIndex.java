package dev.arcana.magic.shield;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The shields currently alive, kept where anything can reach them without a lookup: per dimension,
 * on the server; one copy for the level the player is standing in, on the client.
 *
 * <p>Each dimension's index is merged from several separately published contributions.
 */
public final class ShieldIndex {

    /** How far outside a barrier's radius its chunk buckets reach. */
    private static final double MARGIN = 16.0;
    /** A spherical barrier around a shield core. */
    public record Barrier(long core, UUID owner, double x, double y, double z,
                          double radius, boolean allied, Set<UUID> guests) {
        public Barrier { guests = Set.copyOf(guests); }
        public Barrier(long core, UUID owner, double x, double y, double z,
                       double radius, boolean allied) {
            this(core, owner, x, y, z, radius, allied, Set.of());
        }
        /** An entry at a shield core's own position. */
        public static Barrier of(long core, UUID owner, double radius, boolean allied) {
            return of(core, owner, radius, allied, Set.of());
        }

        public static Barrier of(long core, UUID owner, double radius, boolean allied,
                                 Set<UUID> guests) {
            var pos = BlockPos.of(core);
            return new Barrier(core, owner, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                radius, allied, guests);
        }

        public double distanceSqr(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            return dx * dx + dy * dy + dz * dz;
        }

        /** Strictly inside the bubble. */
        public boolean inside(double px, double py, double pz) {
            // A point exactly on the radius counts as outside.
            return distanceSqr(px, py, pz) < radius * radius;
        }

        public boolean covers(BlockPos pos) {
            return inside(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
    }

    /**
     * An immutable set plus a cheap chunk-bucketed lookup. Built once, never mutated,
     * so readers need no lock.
     */
    public static final class Index {
        /**
         * Shared by every empty contribution and by of() for a null or unknown level.
         */
        public static final Index EMPTY = new Index(List.of());

        final Barrier[] all;
        private final Long2ObjectOpenHashMap<Barrier[]> byChunk = new Long2ObjectOpenHashMap<>();

        public Index(Collection<Barrier> barriers) {
            this.all = barriers.toArray(Barrier[]::new);
            var lists = new Long2ObjectOpenHashMap<List<Barrier>>();
            for (Barrier barrier : all) {
                // Each barrier is listed in every chunk its radius plus the margin touches.
                int x0 = (int) Math.floor(barrier.x - barrier.radius - MARGIN) >> 4;
                int x1 = (int) Math.floor(barrier.x + barrier.radius + MARGIN) >> 4;
                int z0 = (int) Math.floor(barrier.z - barrier.radius - MARGIN) >> 4;
                int z1 = (int) Math.floor(barrier.z + barrier.radius + MARGIN) >> 4;
                // Bucket count grows with the square of radius plus margin, so a very large radius
                // fills many chunks.
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                    lists.computeIfAbsent(ChunkPos.asLong(x, z),
                        key -> new ArrayList<>(2)).add(barrier);
                }
            }
            // Lists are frozen into arrays so near() hands back a stored array with no copy.
            for (var entry : lists.long2ObjectEntrySet()) {
                byChunk.put(entry.getLongKey(), entry.getValue().toArray(Barrier[]::new));
            }
        }

        public boolean isEmpty() { return all.length == 0; }
        /**
         * Returns the backing array itself; callers must not write into it or every reader sees
         * the change.
         */
        public Barrier[] all() { return all; }

        /** The barriers listed for a chunk; often empty. */
        public Barrier[] near(long chunk) {
            var found = byChunk.get(chunk);
            return found == null ? NONE : found;
        }
        public Barrier[] near(double x, double z) {
            return near(ChunkPos.asLong((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
        }

        /** The barrier for one core, or {@code null}. */
        public Barrier find(long core) {
            // A linear scan; with duplicate cores across contributions, the first in merge order
            // wins.
            for (var barrier : all) if (barrier.core == core) return barrier;
            return null;
        }

    }

    /** What {@link Index#near} hands back when there is nothing listed: no allocation. */
    static final Barrier[] NONE = new Barrier[0];

    // ── Server side ────────────────────────────────────────────────────────────────────────────

    /** The merged index per dimension, rebuilt from the contributions below. */
    private static final Map<ResourceKey<Level>, Index> SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Index> BASE = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Index> ANCIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Index> CASTLE = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Index> BULWARK = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Index> PRISON = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Index> LAYER = new ConcurrentHashMap<>();

    private ShieldIndex() {
    }

    public static Index of(Level level) {
        if (level == null) return Index.EMPTY;
        if (level.isClientSide) {
            // A client can stand in only one dimension; a stale answer for another one must never leak.
            return level.dimension() == clientDimension ? client : Index.EMPTY;
        }
        return SERVER.getOrDefault(level.dimension(), Index.EMPTY);
    }

    /** Publishes the baseline domes for a dimension; an empty index clears it. */
    static void server(ResourceKey<Level> dimension, Index index) {
        // Removing rather than storing an empty index keeps the maps free of dimensions with
        // nothing in them.
        if (index.isEmpty()) BASE.remove(dimension);
        else BASE.put(dimension, index);
        rebuild(dimension);
    }

    /** Publishes the ancient barriers for a dimension. */
    public static void ancientServer(ResourceKey<Level> dimension, Index index) {
        // Unlike the other contributions, an empty ancient index is stored rather than removed;
        // the merge skips it either way.
        ANCIENT.put(dimension, index);
        rebuild(dimension);
    }

    /** Publishes the castle fields for a dimension. */
    public static void castleServer(ResourceKey<Level> dimension, Index index) {
        if (index.isEmpty()) CASTLE.remove(dimension);
        else CASTLE.put(dimension, index);
        rebuild(dimension);
    }

    /** Publishes the bulwarks for a dimension. */
    public static void bulwarkServer(ResourceKey<Level> dimension, Index index) {
        if (index.isEmpty()) BULWARK.remove(dimension);
        else BULWARK.put(dimension, index);
        rebuild(dimension);
    }

    /** Publishes the prison fields for a dimension. */
    public static void prisonServer(ResourceKey<Level> dimension, Index index) {
        if (index.isEmpty()) PRISON.remove(dimension);
        else PRISON.put(dimension, index);
        rebuild(dimension);
    }

    /** Publishes the layer fields for a dimension; an empty index with nothing stored is a no-op. */
    public static void layerServer(ResourceKey<Level> dimension, Index index) {
        // Returning early skips a rebuild when nothing was stored and nothing is arriving.
        if (index.isEmpty() && !LAYER.containsKey(dimension)) return;
        if (index.isEmpty()) LAYER.remove(dimension);
        else LAYER.put(dimension, index);
        rebuild(dimension);
    }

    private static void rebuild(ResourceKey<Level> dimension) {
        // Merge order sets the order of all(), and so which duplicate find() returns first. Each
        // publish rebuilds the whole dimension from every contribution.
        SERVER.put(dimension, merge(merge(merge(merge(merge(BASE.getOrDefault(dimension, Index.EMPTY),
            ANCIENT.getOrDefault(dimension, Index.EMPTY)),
            CASTLE.getOrDefault(dimension, Index.EMPTY)),
            BULWARK.getOrDefault(dimension, Index.EMPTY)),
            PRISON.getOrDefault(dimension, Index.EMPTY)),
            LAYER.getOrDefault(dimension, Index.EMPTY)));
    }

    private static Index merge(Index first, Index second) {
        // An empty side hands back the other index unchanged, so no rebuild happens for a single
        // contribution.
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        var entries = new ArrayList<Barrier>(Arrays.asList(first.all));
        entries.addAll(Arrays.asList(second.all));
        return new Index(entries);
    }

    static void clearServer() {
        SERVER.clear();
        BASE.clear();
        ANCIENT.clear();
        CASTLE.clear();
        BULWARK.clear();
        PRISON.clear();
        LAYER.clear();
    }

    // ── Client side ──────────────────────────────────────────────────────────────────────────────

    private static volatile ResourceKey<Level> clientDimension;
    private static volatile Index client = Index.EMPTY;
    /** The contributions kept apart so one can arrive and clear without touching the others. */
    private static Index clientBase = Index.EMPTY;
    private static Index clientAncient = Index.EMPTY;
    private static Index clientCastle = Index.EMPTY;
    private static Index clientBulwark = Index.EMPTY;
    private static Index clientPrison = Index.EMPTY;
    private static Index clientLayer = Index.EMPTY;

    private static void clientDimension(ResourceKey<Level> dimension) {
        // Compared by reference, as dimension keys are interned.
        if (clientDimension != dimension) {
            // Contributions from the previous dimension must not carry over.
            clientBase = clientAncient = clientCastle = clientBulwark = clientPrison = clientLayer = Index.EMPTY;
        }
        clientDimension = dimension;
    }
    private static void mergeClient() {
        // client is written last and volatile, so readers see either the old merged index or the
        // new one, never a half-built one.
        client = merge(merge(merge(merge(merge(clientBase, clientAncient), clientCastle), clientBulwark),
            clientPrison), clientLayer);
    }

    public static void client(ResourceKey<Level> dimension, Index index) {
        clientDimension(dimension);
        clientBase = index;
        mergeClient();
    }

    public static void ancientClient(ResourceKey<Level> dimension, Index index) {
        clientDimension(dimension);
        clientAncient = index;
        mergeClient();
    }

    public static void castleClient(ResourceKey<Level> dimension, Index index) {
        clientDimension(dimension);
        clientCastle = index;
        mergeClient();
    }

    public static void bulwarkClient(ResourceKey<Level> dimension, Index index) {
        clientDimension(dimension);
        clientBulwark = index;
        mergeClient();
    }

    public static void prisonClient(ResourceKey<Level> dimension, Index index) {
        clientDimension(dimension);
        clientPrison = index;
        mergeClient();
    }

    public static void layerClient(ResourceKey<Level> dimension, Index index) {
        clientDimension(dimension);
        clientLayer = index;
        mergeClient();
    }


    public static void clearClient() {
        // Nulling the dimension makes of() answer EMPTY for every level until the next publish.
        clientDimension = null;
        client = Index.EMPTY;
        clientBase = clientAncient = clientCastle = clientBulwark = clientPrison = clientLayer = Index.EMPTY;
    }
}
