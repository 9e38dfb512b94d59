/*
 * Handles the Gravity Anchor cast and tracks who owns each placed anchor. Both cast callbacks go
 * through act: it refuses outside vacuum realms, then grows the caster's own anchor near the aim
 * point or places a new one. Each level keeps an Anchors saved map from packed position to owner,
 * which drives the per-caster limits and the collapse check. Each anchor's block entity holds its
 * size and writes its radius into GravityAnchors. Every 100 ticks, anchors in loaded chunks whose
 * block is gone go through lost, which drops both the saved entry and the field.
 */
package dev.arcana.magic.cosmos.gravity;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Gravity Anchor: cast at solid ground in a vacuum realm to plant an anchor
 * that holds gravity around it, or cast again while aiming at your own anchor
 * to grow its field, up to the mastery/tier cap below. An anchor whose block
 * is gone collapses and its field is removed.
 */
@EventBusSubscriber(modid = "arcana")
public final class GravityAnchor {

    public static final String SPELL = "arcana:gravity_anchor";
    public static final int STYLE = 976;

    /** Visual parts sent with the effect. */
    public static final int PLACE = 0;
    public static final int GROW = 1;
    public static final int COLLAPSE = 2;

    public static final double RANGE = 12.0;

    /** Growth steps: anchor size → field radius (blocks). */
    public static final double[] RADII = { 12.0, 20.0, 32.0, 48.0, 64.0, 96.0 };

    static final String FEATURE = "Gravity Anchor";

    /**
     * Both callbacks share act: check passes real=false, so every refusal is raised but nothing in
     * the world changes, while release runs the same checks and then acts.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.SURFACE, RANGE,
            GravityAnchor::check, GravityAnchor::release);

    private GravityAnchor() {}

    public static double radius(int size) {
        // Size is clamped into 1..6 before indexing, so size 0 gives 12, size 3 gives 32 and size
        // 9 gives 96.
        return RADII[Math.clamp(size, 1, RADII.length) - 1];
    }

    /** Largest anchor the caster may grow to: mastery + tier. */
    public static int largest(int mastery, int tier) {
        // Tier 2 gives 6 and tier 1 gives 5, whatever the mastery. Any other tier falls to
        // mastery: 10 or more gives 4, less gives 3.
        return tier == 2 ? 6 : tier == 1 ? 5 : mastery >= 10 ? 4 : 3;
    }

    /** How many anchors one caster may hold at once. */
    public static int most(int tier) {
        // Tier 2 allows 4 anchors, tier 1 allows 3, and any other tier allows 2.
        return tier == 2 ? 4 : tier == 1 ? 3 : 2;
    }

    // ---- the saved field: live anchors per level, owners by position ----

    public static final class Anchors extends SavedData {
        /**
         * Keys are BlockPos.asLong values. Insertion order is kept, so saving and the aim scan in
         * mine both walk anchors in placement order.
         */
        final Map<Long, UUID> owners = new LinkedHashMap<>();

        static Anchors load(CompoundTag tag, HolderLookup.Provider lookup) {
            var out = new Anchors();
            for (Tag t : tag.getList("anchors", CompoundTag.TAG_COMPOUND)) {
                var a = (CompoundTag) t;
                // Entries without an owner UUID are dropped on load, so they are never counted or
                // watched.
                if (a.hasUUID("owner")) out.owners.put(a.getLong("pos"), a.getUUID("owner"));
            }
            return out;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            var list = new ListTag();
            owners.forEach((pos, owner) -> {
                var a = new CompoundTag();
                a.putLong("pos", pos);
                a.putUUID("owner", owner);
                list.add(a);
            });
            tag.put("anchors", list);
            return tag;
        }
    }

    static Anchors anchors(ServerLevel level) {
        // One Anchors instance per level, stored under a fixed name and created empty on first
        // use.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Anchors::new, Anchors::load, null), "arcana_gravity_anchors");
    }

    /** How many anchors one caster has planted, across all levels. */
    public static int count(MinecraftServer server, UUID caster) {
        // Scans every level, so the limit in place spans dimensions and costs time in proportion
        // to all anchors held.
        int n = 0;
        for (ServerLevel level : server.getAllLevels())
            for (UUID owner : anchors(level).owners.values())
                if (owner.equals(caster)) n++;
        return n;
    }

    // ---- channel ----

    static void check(ServerPlayer p, ArtsCast cast) { act(p, cast, false); }

    static void release(ServerPlayer p, ArtsCast cast) { act(p, cast, true); }

    private static void act(ServerPlayer p, ArtsCast cast, boolean real) {
        ServerLevel level = p.serverLevel();
        // Checked first, so even growing an existing anchor is refused outside a vacuum realm.
        if (!SpaceEnvironment.vacuum(level.dimension()))
            throw Refusal.of("arcana.gravity_anchor.refusal.whole_gravity");
        // An owned anchor near the aim point takes priority, so aiming at it grows it rather than
        // placing a second one.
        GravityAnchorBlockEntity own = mine(level, p, cast.point);
        if (own != null) grow(p, cast, own, real);
        else place(p, cast, real);
    }

    /** Your anchor at the caster's aim point (within 2.5 blocks), if any. */
    @Nullable
    private static GravityAnchorBlockEntity mine(ServerLevel level, ServerPlayer p, Vec3 point) {
        if (point == null) return null;
        for (var entry : anchors(level).owners.entrySet()) {
            if (!entry.getValue().equals(p.getUUID())) continue;
            BlockPos pos = BlockPos.of(entry.getKey());
            // Squared distances avoid a square root: an aim point 2 blocks from the centre
            // qualifies (4 < 6.25), one 3 blocks away does not (9 > 6.25).
            if (Vec3.atCenterOf(pos).distanceToSqr(point) > 2.5 * 2.5) continue;
            // Entries whose block entity is not present are skipped, and the first match in map
            // order wins.
            if (level.getBlockEntity(pos) instanceof GravityAnchorBlockEntity be) return be;
        }
        return null;
    }

    private static void grow(ServerPlayer p, ArtsCast cast, GravityAnchorBlockEntity anchor, boolean real) {
        int largest = largest(cast.mastery, cast.tier);
        int size = anchor.size();
        // Fully grown is tested before the mastery cap, so a size-6 anchor always gets this
        // message. For example, tier 0 with mastery 5 caps at 3, so size 3 is refused with
        // mastery_limit.
        if (size >= RADII.length) throw Refusal.of("arcana.gravity_anchor.refusal.fully_grown");
        if (size >= largest)
            throw Refusal.of("arcana.gravity_anchor.refusal.mastery_limit", size);
        // A dry run stops here, after all refusals.
        if (!real) return;

        ServerLevel level = p.serverLevel();
        // Read before grow changes the size: growing from size 2 gives before = 20 and then
        // radius() = 32.
        double before = anchor.radius();
        // grow also records the old radius and the game time, which shownRadius eases between over
        // 24 ticks.
        anchor.grow(level.getGameTime()); // updates the field in GravityAnchors
        Vec3 center = Vec3.atCenterOf(anchor.getBlockPos());
        // part GROW, the old radius in the vector's x, the new one in its y
        ArtsVisuals.make(level, STYLE).part(GROW).owner(p).power(cast.mastery, cast.tier)
                .at(center).vector(new Vec3(before, anchor.radius(), 0))
                .radius(anchor.radius() + 8).duration(28).seed(cast.seed()).send();
        ArtsTargets.sound(level, center, SoundEvents.BEACON_POWER_SELECT, 1.4f, 0.6f);
        ArtsTargets.sound(level, center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2f, 0.7f);
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.gravity_anchor.grown",
                anchor.size(), (int) anchor.radius()));
    }

    private static void place(ServerPlayer p, ArtsCast cast, boolean real) {
        ServerLevel level = p.serverLevel();
        if (cast.point == null) throw Refusal.of("arcana.gravity_anchor.refusal.no_point");
        // The aim point is floored to the block that contains it.
        BlockPos at = BlockPos.containing(cast.point);
        if (!level.getBlockState(at).canBeReplaced())
            throw Refusal.of("arcana.gravity_anchor.refusal.blocked");
        // an anchor is set ON something: below must hold it up
        BlockPos below = at.below();
        // The block below must have a sturdy top face, so the anchor rests on solid ground.
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP))
            throw Refusal.of("arcana.gravity_anchor.refusal.not_solid");
        if (!ArtsTargets.safeBlock(p, at))
            throw Refusal.of("arcana.gravity_anchor.refusal.protected");
        int most = most(cast.tier);
        // Counted before placing. With tier 0 the limit is 2, so a caster already holding 2 is
        // refused with (2, 2).
        int mine = count(level.getServer(), p.getUUID());
        if (mine >= most) throw Refusal.of("arcana.gravity_anchor.refusal.too_many", mine, most);
        if (!real) return;

        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(at, GravityAnchorContent.BLOCK.defaultBlockState(), 3);
        // The state is read back because setBlock may not leave the anchor block in place; the
        // cast is refused if it did not.
        if (!level.getBlockState(at).is(GravityAnchorContent.BLOCK))
            throw Refusal.of("arcana.gravity_anchor.refusal.ground_refused");
        if (level.getBlockEntity(at) instanceof GravityAnchorBlockEntity be)
            be.set(p.getUUID(), p.getGameProfile().getName(), level.getGameTime());
        var it = anchors(level);
        // Once recorded here, the anchor counts toward the limit and is watched by tick.
        it.owners.put(at.asLong(), p.getUUID());
        it.setDirty();

        Vec3 center = Vec3.atCenterOf(at);
        // Same vector layout as GROW: old radius 0 in x, new radius 12 in y.
        ArtsVisuals.make(level, STYLE).part(PLACE).owner(p).power(cast.mastery, cast.tier)
                .at(center).vector(new Vec3(0, radius(1), 0))
                .radius(radius(1) + 8).duration(32).seed(cast.seed()).send();
        ArtsTargets.sound(level, center, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.4f, 0.6f);
        ArtsTargets.sound(level, center, SoundEvents.ANVIL_LAND, 0.8f, 0.5f);
        ArtsTargets.sound(level, center, SoundEvents.BEACON_ACTIVATE, 1.2f, 0.7f);
        // count was taken before placing, so mine + 1 includes the new anchor.
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.gravity_anchor.set",
                mine + 1, most, (int) radius(1)));
    }

    /** The collapse: the anchor's gone, its field is removed. */
    static void lost(ServerLevel level, BlockPos pos) {
        var saved = anchors(level);
        UUID owner = saved.owners.remove(pos.asLong());
        // A position that is not tracked, for example one already collapsed, returns here, so a
        // second call does nothing.
        if (owner == null) return;
        saved.setDirty();
        double radius = level.getBlockEntity(pos) instanceof GravityAnchorBlockEntity be
                ? be.radius() : radius(1);
        GravityAnchors.remove(level, pos);
        Vec3 center = Vec3.atCenterOf(pos);
        ArtsVisuals.make(level, STYLE).part(COLLAPSE).at(center)
                .vector(new Vec3(radius, 0, 0)).radius(radius + 8).duration(30)
                .seed((int) pos.asLong()).send();
        ArtsTargets.sound(level, center, SoundEvents.BEACON_DEACTIVATE, 1.4f, 0.6f);
        ArtsTargets.sound(level, center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.2f, 0.8f);
        ServerPlayer owner_ = level.getServer().getPlayerList().getPlayer(owner);
        // Offline owners get no notice. The count is taken after removal, so it shows the anchors
        // that remain.
        if (owner_ != null) MagicServer.notice(owner_, "INFO",
                ArcanaText.tr("arcana.gravity_anchor.collapsed", pos.getX(), pos.getY(), pos.getZ(),
                        count(level.getServer(), owner)));
    }

    /** Anchors are yours: outside creative, only the caster may break one. */
    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (!event.getState().is(GravityAnchorContent.BLOCK)) return;
        // Creative players may break any anchor.
        if (event.getPlayer().isCreative()) return;
        // An anchor with no recorded owner can be broken by anyone.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof GravityAnchorBlockEntity be
                && be.owner() != null && !be.owner().equals(event.getPlayer().getUUID())) {
            event.setCanceled(true);
            // The true flag shows the refusal on the action bar instead of in chat.
            event.getPlayer().displayClientMessage(
                    ArcanaText.tr("arcana.gravity_anchor.not_yours", ArcanaText.user(be.ownerName()))
                            .withStyle(ChatFormatting.RED), true);
        }
    }

    /** Every five seconds, the anchors notice whether they still stand. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // 100 ticks is five seconds at 20 ticks per second; the remainder 41 fixes which tick in
        // each cycle runs the scan.
        if (event.getServer().getTickCount() % 100 != 41) return;
        Guard.run(FEATURE, () -> {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                var saved = anchors(level);
                if (saved.owners.isEmpty()) continue;
                // Keys are copied because lost removes entries from owners during the loop.
                for (long packed : List.copyOf(saved.owners.keySet())) {
                    BlockPos pos = BlockPos.of(packed);
                    // only answer for loaded chunks — an unloaded anchor still stands
                    if (!level.isLoaded(pos)) continue;
                    if (!level.getBlockState(pos).is(GravityAnchorContent.BLOCK))
                        lost(level, pos);
                }
            }
        });
    }

    /** Debug snapshot of the player's anchors. */
    public static Map<String, Object> debug(ServerPlayer p) {
        var out = new LinkedHashMap<String, Object>();
        out.put("held", count(p.server, p.getUUID()));
        var mine = new ArrayList<String>();
        for (ServerLevel level : p.server.getAllLevels())
            for (var entry : anchors(level).owners.entrySet())
                if (entry.getValue().equals(p.getUUID())) {
                    BlockPos pos = BlockPos.of(entry.getKey());
                    // Size 0 marks an anchor whose block entity is not present.
                    int size = level.getBlockEntity(pos) instanceof GravityAnchorBlockEntity be
                            ? be.size() : 0;
                    mine.add(level.dimension().location() + " "
                            + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " size " + size);
                }
        out.put("anchors", mine);
        return out;
    }
}
