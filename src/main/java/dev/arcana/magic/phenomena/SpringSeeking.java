/*
 * Runs spring compass searches over many server ticks. seek checks the player and the held stack,
 * allows one search per player and a 600-tick cooldown, and stores a Search queue of up to 24
 * nearby plans, nearest first. Every fifth server tick, tick moves each search forward. It takes
 * the next plan and puts a region ticket on its chunk, waits up to 200 game ticks for that chunk
 * to load, then checks the spring. It either writes the target into the compass or moves on.
 * snapshot reports the search or its target to the client. stopped drops tickets and clears both
 * maps.
 */
package dev.arcana.magic.phenomena;

import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Spring compass searches. Candidate springs are checked nearest first; an unloaded candidate
 * gets a short chunk ticket, and the compass points at the first spring that still flows long enough
 * and lies outside ancient ruins.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpringSeeking {
    /**
     * Measured in blocks and compared as a square, 1536² = 2,359,296.
     */
    public static final int RANGE = 1536;
    /**
     * A candidate must still have 6000 ticks, five minutes, of flow left.
     */
    public static final long FRESH = 6000L;
    /**
     * Tickets are keyed by the owner's UUID and have a lifespan of 240 ticks.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("arcana_spring_search", UUID::compareTo, 240);
    /**
     * Keyed by player UUID, and shared by seek, tick, snapshot and stopped.
     */
    private static final Map<UUID, Search> SEARCHES = new HashMap<>();
    /**
     * Holds the overworld game tick from which the player may search again.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    private static final class Search {
        /**
         * The compass is compared by identity, so swapping or replacing the stack ends the search.
         */
        final ServerLevel level; final ItemStack compass;
        final ArrayDeque<NaturalSprings.Plan> candidates;
        /**
         * pending is the plan whose chunk currently holds a ticket; began is the level's game time
         * when that ticket was added.
         */
        NaturalSprings.Plan pending; long began;
        Search(ServerPlayer player, ItemStack compass, List<NaturalSprings.Plan> candidates) {
            level = player.serverLevel(); this.compass = compass; this.candidates = new ArrayDeque<>(candidates);
        }

        boolean heldBy(ServerPlayer player) {
            return player.getMainHandItem() == compass || player.getOffhandItem() == compass;
        }

        void release(UUID owner) {
            // Removes the ticket with the same chunk, level 0 and owner used when it was added.
            // Clearing pending makes the next pass take the next candidate.
            if (pending != null) level.getChunkSource().removeRegionTicket(TICKET, pending.chunk(), 0, owner);
            pending = null;
        }
    }

    private SpringSeeking() {}

    /** Flowing, sufficiently durable plans sorted by distance, at most 24 of them. The returned
     * list already honours {@link #RANGE}. */
    public static List<NaturalSprings.Plan> candidates(long seed, BlockPos origin, long now) {
        ArrayList<NaturalSprings.Plan> result = new ArrayList<>();
        // >> 4 turns blocks into chunks, flooring negatives, and floorDiv by 24 turns chunks into
        // regions; block x = -1 gives chunk -1, region -1.
        int rx = Math.floorDiv(origin.getX() >> 4, 24), rz = Math.floorDiv(origin.getZ() >> 4, 24);
        // A 9 × 9 block of regions; 4 regions × 24 chunks × 16 blocks = 1536 blocks, which matches
        // RANGE, and the corners beyond it are removed by the distance filter.
        int radius = 4;
        for (int x = rx - radius; x <= rx + radius; x++)
            for (int z = rz - radius; z <= rz + radius; z++)
                NaturalSprings.plan(seed, x, z, now)
                        .filter(p -> p.flowing(now) && p.ends() - now >= FRESH && distance(origin, p.chunk()) <= (double) RANGE * RANGE)
                        .ifPresent(result::add);
        result.sort(Comparator.comparingDouble(p -> distance(origin, p.chunk())));
        // The limit comes after the sort, so the 24 nearest plans are kept.
        return result.stream().limit(24).toList();
    }

    private static double distance(BlockPos pos, ChunkPos chunk) {
        // Squared distance in X and Z only, to the chunk's middle block.
        double x = pos.getX() - chunk.getMiddleBlockX(), z = pos.getZ() - chunk.getMiddleBlockZ();
        return x * x + z * z;
    }

    public static void seek(ServerPlayer player) {
        seek(player, SpringCompass.held(player));
    }

    /** The given compass stack has to stay in hand for its search to go on. */
    public static void seek(ServerPlayer player, ItemStack compass) {
        // The stack must be held by identity; an equal copy somewhere else does not count.
        if (!player.isAlive() || player.isSpectator() ||
                !(compass.getItem() instanceof SpringCompass) ||
                player.getMainHandItem() != compass && player.getOffhandItem() != compass)
            throw Refusal.of("arcana.spring.compass.refusal.hold");
        ServerLevel level = player.serverLevel();
        if (PrisonRealms.isPrison(level) || level.dimension().equals(PocketRifts.DIMENSION))
            throw Refusal.of("arcana.spring.compass.refusal.realm");
        UUID owner = player.getUUID();
        // The cooldown uses overworld time, so it is measured on one clock whatever the player's
        // dimension.
        long now = player.server.overworld().getGameTime();
        // The running-search check comes first. The cooldown is then set before candidates are
        // computed, so a search that finds nothing still costs 600 ticks (30 seconds).
        if (SEARCHES.containsKey(owner)) throw Refusal.of("arcana.spring.compass.refusal.searching");
        if (now < COOLDOWNS.getOrDefault(owner, 0L))
            throw Refusal.of("arcana.spring.compass.refusal.cooldown",
                    ArcanaText.num((COOLDOWNS.get(owner) - now + 19) / 20));
        COOLDOWNS.put(owner, now + 600L);
        // Each candidate's middle block at sea level must lie inside the world border.
        List<NaturalSprings.Plan> ordered = candidates(NaturalSprings.seed(level), player.blockPosition(), level.getGameTime()).stream()
                .filter(p -> level.getWorldBorder().isWithinBounds(new BlockPos(p.chunk().getMiddleBlockX(),
                        level.getSeaLevel(), p.chunk().getMiddleBlockZ()))).toList();
        // An empty list is stored as well; tick then reports that no spring was found.
        SEARCHES.put(owner, new Search(player, compass, ordered));
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.spring.compass.seeking"));
        MagicServer.INSTANCE.sync(player, false); // sync right away, not at the next tick
    }

    public static Map<String, Object> snapshot(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return Map.of();
        Search search = SEARCHES.get(player.getUUID());
        // Uses the same conditions that keep a search alive in tick.
        if (search != null && search.level == player.serverLevel() && search.heldBy(player))
            return Map.of("searching", true);
        var target = SpringCompass.target(SpringCompass.held(player));
        if (target == null || !target.dimension().equals(player.level().dimension())) return Map.of();
        // Adding .5 centres the target on the block; y is raised 2.5 above the ground block.
        return Map.of("dimension", target.dimension().location().toString(), "x", target.pos().getX() + .5,
                "y", target.pos().getY() + 2.5, "z", target.pos().getZ() + .5);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs on one server tick in five, so the 200-tick load wait spans about 40 passes.
        if (event.getServer().getTickCount() % 5 != 0) return;
        Iterator<Map.Entry<UUID, Search>> iterator = SEARCHES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            UUID owner = entry.getKey();
            Search search = entry.getValue();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(owner);
            // The ticket is released before the entry is removed, so no ticket is left behind for
            // a search that is gone.
            if (player == null || !player.isAlive() || player.isSpectator() || player.serverLevel() != search.level || !search.heldBy(player)) {
                search.release(owner); iterator.remove(); continue;
            }
            if (search.pending == null) {
                if (search.candidates.isEmpty()) {
                    iterator.remove();
                    MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.spring.compass.none", ArcanaText.num((long) RANGE)));
                    MagicServer.INSTANCE.sync(player, false);
                    continue;
                }
                // removeFirst takes the nearest remaining candidate.
                search.pending = search.candidates.removeFirst(); search.began = search.level.getGameTime();
                search.level.getChunkSource().addRegionTicket(TICKET, search.pending.chunk(), 0, owner);
            }
            LevelChunk chunk = search.level.getChunkSource().getChunkNow(search.pending.chunk().x, search.pending.chunk().z);
            if (chunk == null) {
                // After 200 game ticks without the chunk loading, the ticket is dropped and
                // pending cleared, so the next pass tries the next candidate.
                if (search.level.getGameTime() - search.began > 200L) search.release(owner);
                continue;
            }
            // Looks up whatever spring flows in the plan's region now, not the plan itself.
            NaturalSprings.Spring spring = NaturalSprings.flowing(search.level, search.pending.regionX(), search.pending.regionZ()).orElse(null);
            search.release(owner); // drop the ticket as soon as the chunk has been checked
            // If the spring fails the freshness or ruin test, the search stays, and a later pass
            // moves on to the next candidate.
            if (spring != null && spring.ends() - search.level.getGameTime() >= FRESH && AncientRuins.containing(search.level, spring.ground()) == null) {
                search.compass.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(
                        Optional.of(GlobalPos.of(search.level.dimension(), spring.ground())), false));
                iterator.remove(); player.getInventory().setChanged();
                // Whole minutes round down, with at least 1: 7000 ticks left gives 5.
                long minutes = Math.max(1, (spring.ends() - search.level.getGameTime()) / 1200L);
                MagicServer.notice(player, "INFO", ArcanaText.plural("arcana.spring.compass.found", minutes));
                MagicServer.INSTANCE.sync(player, false);
            }
        }
        // Cooldowns of players who are offline are dropped, so a player who leaves and rejoins has
        // no cooldown.
        COOLDOWNS.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Tickets are released before the map is cleared.
        SEARCHES.forEach((id, search) -> search.release(id));
        SEARCHES.clear(); COOLDOWNS.clear();
    }
}
