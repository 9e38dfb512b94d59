/*
 * Validates and places anchor blocks for the Spatial Anchor Art, records each one in per-level
 * saved data, and pairs every placement with chunk tickets that are withdrawn when the block
 * disappears. check passes now=false, so place runs every refusal without changing the world;
 * release passes true and then places. The Anchors map is read by counting, the limit and
 * same-chunk checks, the sweep, ticket validation and debug. hold is called with add true on
 * placement and with add false in lost, using the same owner position, so the tickets added and
 * removed match.
 */
package dev.arcana.magic.arts.anchor;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Spatial Anchor (113): a placed block that keeps the 3x3 chunk area around it force-loaded.
 *
 * <p>Each level's SavedData maps anchor positions to their owners. A periodic upkeep sweep collapses
 * anchors whose block is gone, and the ticket controller's {@link #validate} drops tickets for
 * positions the saved data no longer records.
 *
 * <p>How many anchors one player may hold at once depends on mastery and tier, see {@link #most}.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpatialAnchor {

    private SpatialAnchor() {
    }

    public static final String SPELL = "arcana:spatial_anchor";
    public static final int STYLE = 113;
    /**
     * These are the visual part ids sent with the STYLE effect: PLACE on a successful placement
     * and COLLAPSE when an anchor is lost.
     */
    public static final int PLACE = 0;
    public static final int COLLAPSE = 1;

    public static final double RANGE = 12.0;
    /**
     * This is how many chunks are forced on each side of the anchor's chunk; 1 gives a 3x3 square
     * of nine chunks.
     */
    public static final int RING = 1;

    static final String FEATURE = "Spatial Anchor";

    /**
     * validate is passed as the controller's validation callback, so it can prune tickets that the
     * saved data no longer backs.
     */
    public static final TicketController TICKETS = new TicketController(MagicContent.id("spatial_anchor"),
            SpatialAnchor::validate);

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.SURFACE, RANGE, SpatialAnchor::check,
            SpatialAnchor::release);

    /** How many anchors one player may hold at once, by mastery and tier. */
    public static int most(int mastery, int tier) {
        // Tier takes precedence over mastery: tier 2 gives 10 and tier 1 gives 7 whatever the
        // mastery. Any other tier starts at 3 and adds one at mastery 5 and one more at mastery
        // 10, so mastery 7 gives 4 and mastery 12 gives 5.
        return tier == 2 ? 10 : tier == 1 ? 7 : 3 + (mastery >= 5 ? 1 : 0) + (mastery >= 10 ? 1 : 0);
    }

    /** Per-level ground truth: which anchor block positions are anchors, and who owns each. */
    public static final class Anchors extends SavedData {
        /**
         * Keys are the anchor block's BlockPos.asLong. Insertion order is kept, so save writes the
         * rows in placement order.
         */
        final Map<Long, UUID> owners = new LinkedHashMap<>();

        static Anchors load(CompoundTag tag, HolderLookup.Provider registries) {
            Anchors out = new Anchors();
            for (Tag entry : tag.getList("anchors", Tag.TAG_COMPOUND)) {
                CompoundTag one = (CompoundTag) entry;
                // A position without its owner is meaningless, so a row missing it is dropped.
                if (one.hasUUID("owner")) {
                    out.owners.put(one.getLong("pos"), one.getUUID("owner"));
                }
            }
            return out;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            owners.forEach((pos, owner) -> {
                CompoundTag one = new CompoundTag();
                one.putLong("pos", pos);
                one.putUUID("owner", owner);
                list.add(one);
            });
            tag.put("anchors", list);
            return tag;
        }
    }

    static Anchors anchors(ServerLevel level) {
        // An empty Anchors is created when the level has no saved data under this name; the null
        // fills the DataFixTypes slot.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Anchors::new, Anchors::load, null), "arcana_spatial_anchors");
    }

    /** How many anchors the player currently owns, across every level. */
    public static int count(MinecraftServer server, UUID owner) {
        // Rows are counted across every level, so anchors in other dimensions count toward the
        // limit.
        int n = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID who : anchors(level).owners.values()) {
                if (who.equals(owner)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Ticket validation: every block position holding a ticket that the saved data does not record as an
     * anchor loses all of its tickets.
     */
    private static void validate(ServerLevel level, TicketHelper helper) {
        Map<Long, UUID> owners = anchors(level).owners;
        // The key set is copied first so that removing tickets cannot disturb the loop.
        for (BlockPos pos : List.copyOf(helper.getBlockTickets().keySet())) {
            if (!owners.containsKey(pos.asLong())) {
                helper.removeAllTickets(pos);
            }
        }
    }

    private static void hold(ServerLevel level, BlockPos at, boolean add) {
        // An arithmetic shift by 4 floors to the chunk coordinate even for negatives: x = -1 gives
        // chunk -1, and x = 17 gives chunk 1.
        int cx = at.getX() >> 4;
        int cz = at.getZ() >> 4;
        for (int dx = -RING; dx <= RING; dx++) {
            for (int dz = -RING; dz <= RING; dz++) {
                // The anchor position is the ticket owner, which is what validate and removal look
                // tickets up by; the final true asks for ticking chunks.
                TICKETS.forceChunk(level, at, cx + dx, cz + dz, add, true);
            }
        }
    }

    static void check(ServerPlayer p, ArtsCast cast) {
        place(p, cast, false);
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        place(p, cast, true);
    }

    private static void place(ServerPlayer p, ArtsCast cast, boolean now) {
        ServerLevel level = p.serverLevel();
        // The target is the block cell that contains the cast point. It must be replaceable, stand
        // on a sturdy top face and pass ArtsTargets.safeBlock, checked in that order, so the first
        // failure decides the refusal.
        BlockPos at = BlockPos.containing(cast.point);
        if (!level.getBlockState(at).canBeReplaced()) {
            throw Refusal.of("arcana.spatial_anchor.refusal.blocked");
        }
        BlockPos below = at.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            throw Refusal.of("arcana.spatial_anchor.refusal.not_solid");
        }
        if (!ArtsTargets.safeBlock(p, at)) {
            throw Refusal.of("arcana.spatial_anchor.refusal.protected");
        }
        int most = most(cast.mastery, cast.tier);
        int held = count(level.getServer(), p.getUUID());
        // held counts anchors in all levels, so with a limit of 4 and four anchors anywhere, the
        // cast is refused and both numbers are shown.
        if (held >= most) {
            throw Refusal.of("arcana.spatial_anchor.refusal.limit", ArcanaText.num(held), ArcanaText.num(most));
        }
        // One anchor per chunk per player: each anchor already force-loads the 3x3 chunk area around it.
        Anchors data = anchors(level);
        long chunk = ChunkPos.asLong(at);
        // Only this level's rows are scanned, and only the caster's own, so other players may
        // anchor the same chunk.
        for (Map.Entry<Long, UUID> entry : data.owners.entrySet()) {
            if (entry.getValue().equals(p.getUUID())
                    && ChunkPos.asLong(BlockPos.of(entry.getKey())) == chunk) {
                throw Refusal.of("arcana.spatial_anchor.refusal.same_ground");
            }
        }
        // check stops here, so a preview runs every refusal but changes nothing; release goes on
        // to place the block.
        if (!now) {
            return;
        }
        level.setBlock(at, SpatialAnchorContent.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // The state is read back so that if the block did not take, no data row or tickets are
        // created.
        if (!level.getBlockState(at).is(SpatialAnchorContent.BLOCK)) {
            throw Refusal.of("arcana.spatial_anchor.refusal.refused");
        }
        long time = level.getGameTime();
        // The owner's UUID, name and the game time go to the block entity when one is present;
        // what counts as an anchor for limits and tickets comes from the saved data row written
        // next.
        if (level.getBlockEntity(at) instanceof SpatialAnchorBlockEntity entity) {
            entity.set(p.getUUID(), p.getGameProfile().getName(), time);
        }
        data.owners.put(at.asLong(), p.getUUID());
        data.setDirty();
        hold(level, at, true);
        Vec3 centre = Vec3.atBottomCenterOf(at);
        ArtsVisuals.make(level, STYLE).part(PLACE).owner(p).power(cast.mastery, cast.tier).at(centre)
                .radius(24.0).duration(34).seed(cast.seed()).send();
        ArtsTargets.sound(level, centre, SoundEvents.BEACON_ACTIVATE, 1.2f, 1.5f);
        ArtsTargets.sound(level, centre, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 0.7f);
        ArtsTargets.sound(level, centre, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 1.3f);
        // held was counted before this anchor was added, hence held + 1.
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.spatial_anchor.set", ArcanaText.num(held + 1),
                ArcanaText.num(most)));
    }

    /**
     * The anchor's block is gone: drop its data row, release its chunks and tell the owner if online.
     * Positions without a data row are ignored.
     */
    static void lost(ServerLevel level, BlockPos pos) {
        Anchors data = anchors(level);
        // remove returns the old owner, or null when no row exists, so a second call for the same
        // position does nothing.
        UUID owner = data.owners.remove(pos.asLong());
        if (owner == null) {
            return;
        }
        data.setDirty();
        // The arguments match placement with add false, so the tickets that hold added are
        // withdrawn.
        hold(level, pos, false);
        Vec3 centre = Vec3.atBottomCenterOf(pos);
        // The seed is the low 32 bits of the packed position, so the same spot always gives the
        // same effect seed.
        ArtsVisuals.make(level, STYLE).part(COLLAPSE).at(centre).radius(24.0).duration(28).seed((int) pos.asLong())
                .send();
        ArtsTargets.sound(level, centre, SoundEvents.BEACON_DEACTIVATE, 1.2f, 1.6f);
        ArtsTargets.sound(level, centre, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.8f);
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            // The count is taken after the row was removed, so it reports the anchors the owner
            // still holds.
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.spatial_anchor.collapsed", pos.getX(),
                    pos.getY(), pos.getZ(), ArcanaText.num(count(level.getServer(), owner))));
        }
    }

    /** Upkeep sweep every 100 ticks: anchors whose block is gone are collapsed. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The sweep runs on ticks whose count leaves remainder 37 modulo 100, for example 37, 137
        // and 237.
        if (event.getServer().getTickCount() % 100 != 37) {
            return;
        }
        Guard.run(FEATURE, () -> {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                Map<Long, UUID> owners = anchors(level).owners;
                if (owners.isEmpty()) {
                    continue;
                }
                // Only positions in loaded chunks are checked, so the sweep never loads chunks itself.
                for (long at : List.copyOf(owners.keySet())) {
                    BlockPos pos = BlockPos.of(at);
                    if (level.isLoaded(pos)
                            && !level.getBlockState(pos).is(SpatialAnchorContent.BLOCK)) {
                        lost(level, pos);
                    }
                }
            }
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> out = new LinkedHashMap<>();
        MinecraftServer server = p.server;
        out.put("held", count(server, p.getUUID()));
        // most is recomputed from the player's current mastery and tier, which can differ from the
        // values an earlier cast used.
        out.put("most", most(SpellMastery.level(p, SPELL), SpellEvolution.tier(p, SPELL)));
        ArrayList<String> mine = new ArrayList<>();
        int all = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Map.Entry<Long, UUID> entry : anchors(level).owners.entrySet()) {
                // all counts every owner's anchors in every level, before the filter down to this
                // player.
                all++;
                if (!entry.getValue().equals(p.getUUID())) {
                    continue;
                }
                BlockPos pos = BlockPos.of(entry.getKey());
                mine.add(level.dimension().location() + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            }
        }
        out.put("anchors", mine);
        out.put("all", all);
        return out;
    }
}
