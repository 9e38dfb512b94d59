package dev.arcana.magic.arts.advanced;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Arts: Keystone Sight — {@code arcana:keystone_sight}. Reads the rock around the faced block
 * as a contact graph and marks its keystones: cut points whose removal leaves a mass without
 * an anchor, and the crowns of wide overhanging ceilings.
 *
 * <p>Striking a mark (by hand, by projectile, or with the caster's own explosion) brings the
 * held mass down in waves; the blocks land straight below and hurt enemies they land on, while
 * the caster, allies and neutral players are thrown clear first.
 *
 * <p>From tier 1 a recast at a read block braces it, so collapses leave it standing, and a
 * crouched strike rigs a keystone to give way once an enemy comes under it. At tier 2 the marks
 * are linked by veins and a break chains into the remaining marks.
 */
@EventBusSubscriber(modid = "arcana")
public final class KeystoneSight {

    /** {@code arcana:keystone_sight}. */
    public static final String SPELL = "arcana:keystone_sight";
    /** The visual style id. */
    public static final int STYLE = 705;
    /** The name failures are reported under. */
    static final String FEATURE = "Arcana Arts: Keystone Sight";

    /** Part {@value} — the read flare around the faced block (radius). */
    public static final int READ = 0;
    /** Part {@value} — a marked keystone (radius = blocks it holds). */
    public static final int KEY = 1;
    /** Part {@value} — a braced block. */
    public static final int BRACE = 2;
    /** Part {@value} — falling blocks: each start point is followed by (block id, landing y, ticks). */
    public static final int FALL = 3;
    /** Part {@value} — a vein between marked stones (points). */
    public static final int VEINS = 4;
    /** Part {@value} — the burst where a keystone breaks (radius). */
    public static final int SPLIT = 5;

    /** The reach of cast and recast. */
    static final double RANGE = 24;
    /** Base read radius around the faced block. */
    static final int RADIUS_BASE = 16;
    /** Full-mastery read radius. */
    static final int RADIUS_FULL = 24;
    /** Read radius at tier 2 and above. */
    static final int RADIUS_MAX = 48;
    /** Most blocks a read may cover: base, full mastery, and tier 2 and above. */
    static final int READ_BASE = 800;
    static final int READ_FULL = 1500;
    static final int READ_MAX = 6000;
    /** Most keystones marked: base, full mastery, and tier 2 and above. */
    static final int MARK_BASE = 3;
    static final int MARK_FULL = 5;
    static final int MARK_MAX = 12;
    /** How long the marks stand, base to mastered. */
    static final int MARKED_BASE = 400;
    static final int MARKED_FULL = 600;
    /** Most held blocks a broken keystone drops, base to mastered. */
    static final int COLLAPSE_BASE = 200;
    static final int COLLAPSE_FULL = 400;
    /** Damage cap per body from one break, base to mastered. */
    static final float CRUSH_BASE = 12f;
    static final float CRUSH_FULL = 16f;
    /** Damage cap per body shared across a chain of breaks. */
    static final float CHAIN_CRUSH = 30f;
    /** Stones holding fewer blocks than this are not chosen. */
    static final int HOLD_LEAST = 20;
    /** A ceiling crown must be more than this many steps from supported rock. */
    static final int SPAN_LEAST = 5;
    /** Bound (exclusive) on the blocks taken above each ceiling block. */
    static final int CEILING_LAYERS = 4;
    /** Blocks a collapse drops per tick. */
    static final int PER_TICK = 10;
    /** Damage dealt by one landing block. */
    static final float CRUSH_PER_BLOCK = 2f;
    /** Most braces per player. */
    static final int BRACE_MOST = 16;
    /** Rigged stones standing at once, below tier 2 and from tier 2. */
    static final int RIG_BASE = 3;
    static final int RIG_MAX = 6;
    /** How long a rig holds. */
    static final int RIG_TICKS = 12000;
    /** Ticks between the breaks of a chain. */
    static final int CHAIN_GAP = 10;
    /** Block budget for one chain of breaks. */
    static final int CHAIN_BLOCKS = 1200;
    /** Fade-out ticks for effects when a reading or rig ends. */
    public static final int END_FADE = 16;

    public static final Art ART = Art.active(SPELL,
            STYLE,
            Art.Target.SURFACE, RANGE, KeystoneSight::release)
            ;

    /** Open readings by owner. */
    private static final Map<UUID, Reading> READINGS = new HashMap<>();
    /** Rigged stones per owner, oldest first: standing until an enemy comes under them. */
    private static final Map<UUID, List<Key>> RIGS = new HashMap<>();
    /** Braced blocks per owner; a collapse leaves them standing. */
    private static final Map<UUID, List<BlockPos>> BRACES = new HashMap<>();
    /** Collapses still dropping blocks. */
    private static final List<Collapse> COLLAPSES = new ArrayList<>();
    /** Blocks in flight. */
    private static final List<Falling> FALLING = new ArrayList<>();
    /** Cells a block has been claimed for before it has reached them, so two never settle
     *  onto one — however the blocks under them fall. */
    private static final Set<BlockPos> LANDING = new HashSet<>();
    /** Keystones waiting to break as part of a chain. */
    private static final List<Chained> CHAINS = new ArrayList<>();

    static {
        ArtsRecast.register(SPELL, KeystoneSight::recast);
    }

    private KeystoneSight() {
    }

    // ------------------------------------------------------------------- reading

    /** A keystone and the blocks that fall with it. */
    static final class Key {
        final BlockPos pos;
        final List<BlockPos> held;
        final UUID effect = UUID.randomUUID();
        /** Set once the stone is rigged to give way under an enemy. */
        boolean rigged;
        boolean fired;
        /** When the rig gives. */
        long rigUntil;
    /** What it needs to break on its own: where it stands, the caster's power, and the
     *  caps it breaks with. Set when the reading is made. */
        ServerLevel level;
        int mastery;
        int tier;
        int collapse;
        float crush;
        Key(BlockPos pos, List<BlockPos> held) {
            this.pos = pos;
            this.held = held;
        }
    }

    /** An open read: the marks to tear down and the wide view to keep for later strikes. */
    static final class Reading {
        final UUID owner;
        final ServerLevel level;
        final int mastery;
        final int tier;
        final long until;
        /** Every block the read covered, as packed positions; braces may only go on these. */
        final Set<Long> read;
        final List<Key> keys = new ArrayList<>();
        /** Stones chosen to be braced, and their brace effects. */
    final List<BlockPos> braces = new ArrayList<>();
        final Map<BlockPos, UUID> braceLooks = new HashMap<>();
        /** The vein effect linking the marked stones. Null below tier 2 and when fewer than
         *  two stones were marked. */
        @Nullable
        UUID veins;
        final float crush;
        final int collapse;
        Reading(ServerPlayer p, ArtsCast cast, Set<Long> read, long until) {
            this.owner = p.getUUID();
            this.level = p.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.read = read;
            this.until = until;
            this.crush = (float) cast.scale(CRUSH_BASE, CRUSH_FULL);
            this.collapse = (int) Math.round(cast.scale(COLLAPSE_BASE, COLLAPSE_FULL));
        }
    }

    /** A staged drop: a keystone's held span falling in waves. */
    static final class Collapse {
        final UUID owner;
        final ServerLevel level;
        final Deque<BlockPos> left;
        /** What the drop has dealt each body so far: one damage budget for the whole of it. */
        final Map<UUID, Float> dealt;
        /** Braced blocks, which the drop leaves standing. */
        final Set<BlockPos> braces;
        final float cap;
        final long start;
        Collapse(UUID owner, ServerLevel level, List<BlockPos> blocks,
                 Map<UUID, Float> dealt, Set<BlockPos> braces, float cap, long start) {
            this.owner = owner;
            this.level = level;
            this.left = new ArrayDeque<>(blocks);
            this.dealt = dealt;
            this.braces = braces;
            this.cap = cap;
            this.start = start;
        }
    }

    /** A block in the air and where it lands, if anywhere. */
    private record Falling(ServerLevel level, UUID owner, BlockState state,
                           BlockPos land, long at, Map<UUID, Float> dealt, float cap) {
    }

    /** A keystone due to break at a given tick as part of a chain. */
    private record Chained(UUID owner, Key key, long at, Map<UUID, Float> dealt) {
    }

    // -------------------------------------------------------------------- release

    private static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        BlockPos aim = null;
        // The aim is probed in 0.05 steps up to 0.8 blocks along the look from the cast point, so
        // a point resting on a face still finds the solid block behind it.
        for (double d = 0; d <= 0.8 && aim == null; d += 0.05) {
            BlockPos pos = BlockPos.containing(cast.point.add(look.scale(d)));
            if (structural(level, pos)) aim = pos;
        }
        if (aim == null) {
            throw Refusal.of("arcana.keystone_sight.nothing_solid");
        }

        // From tier 2 the radius, read cap and mark count are fixed maxima; below that they scale
        // with mastery between the base and full values.
        int radius = cast.tier >= 2 ? RADIUS_MAX
                : (int) Math.round(cast.scale(RADIUS_BASE, RADIUS_FULL));
        int most = cast.tier >= 2 ? READ_MAX : (int) Math.round(cast.scale(READ_BASE, READ_FULL));
        int marks = cast.tier >= 2 ? MARK_MAX : (int) Math.round(cast.scale(MARK_BASE, MARK_FULL));

        Graph graph = Graph.read(level, aim, radius, most);
        List<Key> found = graph.keystones(level, marks);
        if (found.isEmpty()) {
            throw Refusal.of("arcana.keystone_sight.no_keystone");
        }

        // One read at a time: a fresh press supersedes the last.
        clear(p.getUUID(), false);
        long now = level.getGameTime();
        int marked = (int) Math.round(cast.scale(MARKED_BASE, MARKED_FULL));
        // The reading holds its own copy of the read positions, and braces may only be placed on
        // these.
        Reading r = new Reading(p, cast, graph.readSet(), now + marked);
        for (Key k : found) {
            // What the stone needs to break on its own: where it stands, and the
            // caster's terms on it.
            k.level = level;
            k.mastery = cast.mastery;
            k.tier = cast.tier;
            k.crush = r.crush;
            k.collapse = r.collapse;
            r.keys.add(k);
        }
        READINGS.put(r.owner, r);

        ArtsVisuals.make(level, STYLE).part(READ).owner(p)
                .power(cast.mastery, cast.tier).at(Vec3.atCenterOf(aim)).radius(radius).duration(30).send();
        for (Key k : r.keys) mark(p, r, k, marked);
        // From tier 2, veins link the marked stones.
        if (cast.tier >= 2 && r.keys.size() > 1) {
            r.veins = UUID.randomUUID();
            List<Vec3> pts = new ArrayList<>();
            for (Key k : r.keys) pts.add(Vec3.atCenterOf(k.pos));
            ArtsVisuals.make(level, STYLE).id(r.veins).part(VEINS).owner(p)
                    .power(cast.mastery, cast.tier).at(Vec3.atCenterOf(aim)).radius(radius)
                    .duration(marked + 20).points(pts).live();
        }

        ArtsTargets.sound(level, Vec3.atCenterOf(aim), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 0.6F);
        ArtsTargets.sound(level, Vec3.atCenterOf(aim), SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.5F);
    }

    /** Mark one stone: sized by what it holds. The duration is the mark's timer plus a small
     *  tail so the cleanup never cuts the effect short. */
    private static void mark(ServerPlayer p, Reading r, Key k, int marked) {
        ArtsVisuals.make(r.level, STYLE).id(k.effect).part(KEY).owner(p)
                .power(r.mastery, r.tier).at(Vec3.atCenterOf(k.pos)).radius(Math.min(64, k.held.size()))
                .vector(new Vec3(0, 0, 0)).duration(marked + 20).live();
    }

    /** Recast from tier 1: brace the read block being looked at. */
    private static boolean recast(ServerPlayer p) {
        Reading r = READINGS.get(p.getUUID());
        // Braces need tier 1 and the same level as the reading; anything else lets the recast pass
        // unused.
        if (r == null || r.tier < 1 || r.level != p.level()) return false;
        HitResult hit = p.pick(RANGE, 0, false);
        // Not looking at a block: the recast is not used.
        if (!(hit instanceof BlockHitResult bh) || hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockPos pos = bh.getBlockPos();
        // Only blocks the read covered may be braced, using the same packed-long form as the read
        // set.
        if (!r.read.contains(pos.asLong())) {
            return false;
        }
        List<BlockPos> braces = BRACES.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        // Bracing a block that is already braced reports success without using up another brace.
        if (braces.contains(pos)) {
            return true; // already braced, idempotent
        }
        if (braces.size() >= BRACE_MOST) {
            throw Refusal.of("arcana.keystone_sight.braces_full", ArcanaText.num(BRACE_MOST));
        }
        braces.add(pos.immutable());
        UUID look = UUID.randomUUID();
        // The brace effect is kept on the reading so it can be faded if the owner leaves.
        r.braceLooks.put(pos.immutable(), look);
        ArtsVisuals.make(r.level, STYLE).id(look).part(BRACE).owner(p)
                .power(r.mastery, r.tier).at(Vec3.atCenterOf(pos)).duration(RIG_TICKS).live();
        ArtsTargets.sound(r.level, Vec3.atCenterOf(pos), SoundEvents.ANVIL_PLACE, 0.6F, 1.6F);
        p.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    // ---------------------------------------------------------------- the strike

    /** A swing at a marked stone breaks it, or rigs it when sneaking. Anything else is let
     *  pass. */
    @SubscribeEvent
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        // Rigs are checked here even with no readings open, although strike itself returns early
        // without a reading.
        if (READINGS.isEmpty() && RIGS.isEmpty()) {
            return;
        }
        // Sneaking rigs the stone rather than breaking it.
        boolean[] used = {false};
        Guard.run(FEATURE, p, () -> used[0] = strike(p, event.getPos(), p.isShiftKeyDown()));
        if (used[0]) event.setCanceled(true);
    }

    /** A projectile on a marked stone breaks it like a swing. */
    @SubscribeEvent
    public static void projectile(ProjectileImpactEvent event) {
        if (READINGS.isEmpty()) {
            return;
        }
        if (!(event.getRayTraceResult() instanceof BlockHitResult bh)
                || bh.getType() != HitResult.Type.BLOCK) {
            return;
        }
        if (!(event.getProjectile() instanceof Projectile shot)) {
            return;
        }
        if (!(shot.getOwner() instanceof ServerPlayer p)) {
            return;
        }
        // A projectile strike never rigs, and the impact itself is not cancelled.
        Guard.run(FEATURE, p, () -> strike(p, bh.getBlockPos(), false));
    }

    /** An explosion set off by the caster breaks every marked stone it takes. */
    @SubscribeEvent
    public static void blast(ExplosionEvent.Detonate event) {
        if (READINGS.isEmpty()) {
            return;
        }
        // Only explosions traced back to a player count, and only marks of that player's own
        // reading.
        if (!(event.getExplosion().getIndirectSourceEntity() instanceof ServerPlayer p)) {
            return;
        }
        Reading r = READINGS.get(p.getUUID());
        if (r == null) {
            return;
        }
        Guard.run(FEATURE, p, () -> {
            // The keys are copied because striking changes the reading's marks while they are
            // being walked.
            for (Key k : List.copyOf(r.keys)) {
                if (event.getAffectedBlocks().contains(k.pos)) strike(p, k.pos, false);
            }
        });
    }

    private static boolean strike(ServerPlayer p, BlockPos pos, boolean crouched) {
        Reading r = READINGS.get(p.getUUID());
        if (r == null || r.level != p.level()) {
            return false;
        }
        Key k = null;
        for (Key key : r.keys) {
            // Stones already fired or rigged are passed over; if one position were listed twice,
            // the last match is used.
            if (key.pos.equals(pos) && !key.fired && !key.rigged) {
            k = key;
            }
        }
        if (k == null) {
            return false;
        }
        long now = r.level.getGameTime();
        // A crouched strike below tier 1 falls through and breaks the stone instead.
        if (crouched && r.tier >= 1) {
            rig(p, r, k, now);
            return true;
        }
        // A map is passed only from tier 2; that map is what turns on the shared chain cap and the
        // spread into other marks.
        fire(p.getUUID(), k, now, r.tier >= 2 ? new HashMap<>() : null, true);
        return true;
    }

    /** Arm the rig: the stone stays until an enemy comes under it. */
    private static void rig(ServerPlayer p, Reading r, Key k, long now) {
        List<Key> rigs = RIGS.computeIfAbsent(p.getUUID(), x -> new ArrayList<>());
        int most = r.tier >= 2 ? RIG_MAX : RIG_BASE;
        // When full, the oldest rigs are dropped until there is room, and they are dropped without
        // a collapse.
        while (rigs.size() >= most) {
            // The oldest gives way without firing — FIFO, not a free collapse.
            Key old = rigs.remove(0);
            ArtsVisuals.finish(old.effect, 10);
        }
        k.rigged = true;
        k.rigUntil = now + RIG_TICKS;
        rigs.add(k);
        // A rigged stone leaves the reading's marks, so ending the reading does not fade it and
        // the rig loop alone owns it.
        r.keys.remove(k);
        // Re-send the mark as a rig, lasting as long as the rig does.
        var e = ArtsVisuals.current(k.effect);
        if (e != null) {
            // The effect is resent whole with a new vector, start and duration; every other field
            // is copied from the current effect.
            ArtsVisuals.update(new ArtsVisuals.Effect(e.dimension(), e.id(), e.owner(), e.target(),
                    e.style(), e.part(), e.phase(), e.mastery(), e.tier(), e.origin(),
                    new Vec3(1, 0, 0), e.radius(), now, RIG_TICKS + 20, e.seed(), e.points()), r.level);
        }
        ArtsTargets.sound(r.level, Vec3.atCenterOf(k.pos), SoundEvents.TRIPWIRE_ATTACH, 1.0F, 0.6F);
        p.displayClientMessage(ArcanaText.tr("arcana.keystone_sight.rigged"), true);
    }

    /**
     * Break a keystone: it and its held blocks are staged to fall, nearest first. With a chain
     * map the damage cap is shared across the chain, and a spreading break queues the
     * remaining marks of the reading to break after it.
     */
    private static void fire(UUID owner, Key k, long now, @Nullable Map<UUID, Float> chain,
                             boolean spread) {
        // A key fires once; a key whose level was never set cannot fire.
        if (k.fired || k.level == null) {
            return;
        }
        k.fired = true;
        ServerLevel level = k.level;
        ArtsVisuals.finish(k.effect, 6);
        // Braces are copied when the break starts, so braces added later do not protect this
        // collapse.
        Set<BlockPos> braces = new HashSet<>(BRACES.getOrDefault(owner, List.of()));
        Map<UUID, Float> dealt = chain != null ? chain : new HashMap<>();
        // A chained break uses the chain's shared cap.
        float cap = chain != null ? CHAIN_CRUSH : k.crush;

        // Fall order: the keystone first, then the held span nearest-out.
        List<BlockPos> blocks = new ArrayList<>();
        blocks.add(k.pos);
        for (BlockPos b : k.held) {
            // At most collapse held blocks are taken on top of the keystone, in held order, before
            // sorting; the nearest ones in the held list are not preferred.
            if (blocks.size() < k.collapse + 1) {
                blocks.add(b);
            }
        }
        // The sort is on squared distance, so the keystone at distance 0 stays first.
        blocks.sort(Comparator.comparingDouble(block -> block.distSqr(k.pos)));

        Collapse c = new Collapse(owner, level, blocks, dealt, braces, cap, now);
        COLLAPSES.add(c);

        // The caster and friends are thrown clear before anything falls.
        shoveAllies(owner, level, blocks);

        ArtsVisuals.make(level, STYLE).part(SPLIT).owner(owner)
                .power(k.mastery, k.tier).at(Vec3.atCenterOf(k.pos))
                .radius(Math.min(64, Math.sqrt(blocks.size()) * 1.5)).duration(40).send();
        ArtsTargets.sound(level, Vec3.atCenterOf(k.pos), SoundEvents.DEEPSLATE_BREAK, 2.0F, 0.5F);
        ArtsTargets.sound(level, Vec3.atCenterOf(k.pos), SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 0.5F);

        // From tier 2 the first break chains into the other marks, nearest first, every
        // CHAIN_GAP ticks, until the chain's block budget is spent.
        Reading r = READINGS.get(owner);
        // Only a spreading break starts a chain; chained breaks pass spread as false, so a chain
        // never starts another chain.
        if (spread && chain != null && k.tier >= 2 && r != null) {
            List<Key> rest = new ArrayList<>(r.keys);
        rest.removeIf(other -> other.fired || other == k
                    || CHAINS.stream().anyMatch(link -> link.key() == other));
            rest.sort(Comparator.comparingDouble(cand -> cand.pos.distSqr(k.pos)));
            // The budget counts the first break's blocks. For example, a first break of 201 blocks
            // leaves 999; a next stone holding 300 with a cap of 200 costs 201, leaving 798.
            int budget = CHAIN_BLOCKS - blocks.size();
            int i = 1;
            for (Key x : rest) {
                // The budget is checked before each stone, so the last stone queued may overrun
                // it.
                if (budget <= 0) break;
                budget -= Math.min(x.held.size(), x.collapse) + 1;
                // Each link waits one more CHAIN_GAP than the one before: 10, 20, 30 ticks after
                // the first break, all sharing one damage map.
                CHAINS.add(new Chained(owner, x, now + CHAIN_GAP * i++, dealt));
            }
        }
    }

    /**
     * Throw the caster, allies and non-hostile players sideways out of the space the collapse
     * covers, down to 24 blocks below it. Everything else stays.
     */
    private static void shoveAllies(UUID owner, ServerLevel level, List<BlockPos> blocks) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        if (p == null || blocks.isEmpty()) {
            return;
        }
        // The box covers every block of the collapse, reaches 24 blocks below, and grows half a
        // block on each side.
        AABB box = new AABB(blocks.get(0));
        for (BlockPos b : blocks) {
            box = box.minmax(new AABB(b));
        }
        // Down to the floor the bodies stand on.
        box = box.expandTowards(0, -24, 0).inflate(0.5);
        double cx = (box.minX + box.maxX) / 2;
        double cz = (box.minZ + box.maxZ) / 2;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
            // Mobs and hostile players that are not allies stay put.
            if (e != p && !ArtsTargets.ally(p, e)
                    && (!(e instanceof Player other) || ArtsTargets.enemy(p, other))) {
                continue;
            }
            Vec3 away = new Vec3(e.getX() - cx, 0, e.getZ() - cz);
            // A body right at the centre gets a fixed push toward positive x so it still moves.
            if (away.lengthSqr() < 1e-4) {
                away = new Vec3(1, 0, 0);
            } else {
                away = away.normalize();
            }
            e.setDeltaMovement(away.x * 1.1, 0.35, away.z * 1.1);
            // Marking the entity hurt makes the server send the new motion to the client.
            e.hurtMarked = true;
        }
    }

    // ------------------------------------------------------------------- the tick

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (READINGS.isEmpty() && RIGS.isEmpty() && COLLAPSES.isEmpty()
                && FALLING.isEmpty() && CHAINS.isEmpty()) {
            return;
        }
        // Order matters: rigs and chains fire before collapses run, so blocks they stage begin
        // dropping this same tick, and landings settle after new drops are queued.
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            readings(server);
            rigs(server);
            chains(server);
            collapses(server);
            landings();
        });
    }

    private static void readings(MinecraftServer server) {
        for (var it = READINGS.values().iterator(); it.hasNext(); ) {
            Reading r = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(r.owner);
            long now = r.level.getGameTime();
            // An owner who has left, died or changed level loses the reading along with its braces
            // and rigs.
            if (p == null || !p.isAlive() || p.level() != r.level) {
                it.remove();
                heal(r, true);
                continue;
            }
            // A marked block that is gone takes its mark down with it.
            r.keys.removeIf(k -> {
                // Only marks whose block is now air are removed; a mark that has already fired is
                // kept until the reading ends.
                if (!k.fired && r.level.getBlockState(k.pos).isAir()) {
                    ArtsVisuals.finish(k.effect, 6);
                    return true;
                }
                return false;
            });
            // Ends when the time is up, or when no marks and no braces are left.
            if (now >= r.until || (r.keys.isEmpty() && r.braceLooks.isEmpty())) {
                it.remove();
                heal(r, false);
                continue;
            }
        }
    }

    /** Fade a finished reading's effects and, when the owner is gone, their braces and rigs. */
    private static void heal(Reading r, boolean gone) {
        for (Key k : r.keys) {
            // Fired marks already faded when they broke, and rigged ones belong to the rig list.
            if (!k.fired && !k.rigged) {
                ArtsVisuals.finish(k.effect, END_FADE);
            }
        }
        if (r.veins != null) {
            ArtsVisuals.finish(r.veins, END_FADE);
        }
        if (gone) {
            for (UUID look : r.braceLooks.values()) {
                ArtsVisuals.finish(look, END_FADE);
            }
            BRACES.remove(r.owner);
            List<Key> rigs = RIGS.remove(r.owner);
            if (rigs != null) {
                for (Key k : rigs) {
                    ArtsVisuals.finish(k.effect, END_FADE);
                }
            }
        }
    }

    /** A rig breaks when an enemy of its owner is inside its footprint, checked every five
     *  ticks, whatever the stone holds. */
    private static void rigs(MinecraftServer server) {
        for (var it = RIGS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            List<Key> list = entry.getValue();
            // A rig list outlives its reading but ends when the owner has left or died.
            if (p == null || !p.isAlive()) {
                for (Key k : list) {
                    ArtsVisuals.finish(k.effect, END_FADE);
                }
                it.remove();
                continue;
            }
            for (var kit = list.iterator(); kit.hasNext(); ) {
                Key k = kit.next();
                long now = k.level.getGameTime();
                // An expired rig, or one whose stone is gone, just fades.
                if (now >= k.rigUntil || k.level.getBlockState(k.pos).isAir()) {
                    ArtsVisuals.finish(k.effect, END_FADE);
                    kit.remove();
                    continue;
                }
                if (now % 5 != 0) {
                    continue;
                }
                // The whole held region, not just the stone: a body under the far end is
                // under the rig.
                AABB box = footprint(k);
                for (LivingEntity e : k.level.getEntitiesOfClass(LivingEntity.class, box,
                        x -> x.isAlive() && x != p)) {
        if (!ArtsTargets.enemy(p, e)) {
                        continue;
                    }
                    // The rig is removed from the list before it fires so the loop never sees it
                    // again; the break then stops the scan for this stone.
                    kit.remove();
                    fire(p.getUUID(), k, now, k.tier >= 2 ? new HashMap<>() : null, true);
                    p.displayClientMessage(ArcanaText.tr("arcana.keystone_sight.gave_way"), true);
                    ArtsTargets.sound(p, p.getEyePosition(), SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 0.7F);
                    break;
                }
            }
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Everything the rig holds, reaching six blocks below and two above so a body under it
     *  or standing on it is inside. */
    private static AABB footprint(Key k) {
        AABB box = new AABB(k.pos);
        for (BlockPos b : k.held) {
            box = box.minmax(new AABB(b));
        }
        // The box covers the held region plus six blocks below and two above.
        return box.expandTowards(0, -6, 0).expandTowards(0, 2, 0);
    }

    /** Chained keystones break when their tick comes; a chain without its reading is dropped. */
    private static void chains(MinecraftServer server) {
        // A copy is walked because firing and removal both change the chain list.
        for (Chained c : List.copyOf(CHAINS)) {
            Reading r = READINGS.get(c.owner);
            // A chain whose reading has ended is dropped unfired, though it may be rigged or long
            // queued.
            if (r == null) {
                CHAINS.remove(c);
                continue;
            }
            // The chain waits on the owner's reading level clock, and fires on the key's own
            // level.
            if (r.level.getGameTime() < c.at) {
                continue;
            }
            CHAINS.remove(c);
            fire(c.owner, c.key, r.level.getGameTime(), c.dealt, false);
        }
    }

    private static void collapses(MinecraftServer server) {
        for (Iterator<Collapse> it = COLLAPSES.iterator(); it.hasNext(); ) {
            Collapse c = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(c.owner);
            List<Vec3> falls = new ArrayList<>();
            // Each tick a collapse takes up to PER_TICK blocks from its queue; skipped blocks
            // still count toward the ten.
            for (int i = 0; i < PER_TICK && !c.left.isEmpty(); i++) {
                BlockPos pos = c.left.poll();
                if (c.braces.contains(pos)) {
                    continue; // braced blocks stay
                }
                BlockState state = c.level.getBlockState(pos);
                // A block is checked as it is reached, so one made fixed or emptied after the
                // break started is left.
                if (!movable(c.level, pos, state)) {
                    continue; // unbreakable, block entities and the like are left whole
                }
                // Blocks the owner may not alter stay.
                if (p != null && !ArtsTargets.safeBlock(p, pos)) {
                    continue;
                }
                // The landing is found before the block is cleared, so the scan starts below its
                // old cell.
                BlockPos land = landing(c.level, pos);
                c.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // Fall time grows with the drop; a block with nowhere to land counts as six.
                int drop = land == null ? 6 : pos.getY() - land.getY();
                // Fall ticks are the rounded root of drop × 50, at least 3. For example, a 4-block
                // drop gives √200 ≈ 14 ticks, and the six counted for no landing gives √300 ≈ 17.
                int ticks = Math.max(3, (int) Math.round(Math.sqrt(drop * 50.0)));
                if (land != null) {
                    // The landing cell is claimed at once, so later blocks in this or another
                    // collapse stack above it.
                    LANDING.add(land);
                }
                FALLING.add(new Falling(c.level, c.owner, state, land,
                        c.level.getGameTime() + ticks, c.dealt, c.cap));
                // The whole flight, sent now: where it starts, what it is, where it lands
                // and in how long.
                if (falls.size() < 62) {
                    falls.add(Vec3.atCenterOf(pos));
                    falls.add(new Vec3(Block.getId(state),
                            land == null ? pos.getY() - 6 : land.getY(), ticks));
                }
            }
            if (!falls.isEmpty()) {
                ArtsVisuals.make(c.level, STYLE).part(FALL).owner(c.owner)
                        .at(falls.get(0)).radius(24.0).duration(60).points(falls).send();
            }
            if (c.left.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Where a block settles: on the first solid block straight below, within 64 blocks,
     *  stacked over cells already claimed by other falls. */
    @Nullable
    private static BlockPos landing(ServerLevel level, BlockPos from) {
        BlockPos pos = from.below();
        // The scan goes at most 64 blocks down and stops above the bottom of the world; no hit
        // returns null and the block is not placed.
        for (int i = 0; i < 64 && pos.getY() > level.getMinBuildHeight(); i++, pos = pos.below()) {
            BlockState s = level.getBlockState(pos);
            // Replaceable blocks such as grass do not stop a fall.
            if (!s.isAir() && !s.canBeReplaced()) {
                // On top of the stone, above any cell another falling block has claimed.
                BlockPos hit = pos.above();
                // Claimed cells are stepped over upward but never past the starting height.
                while (LANDING.contains(hit) && hit.getY() < from.getY()) {
                    hit = hit.above();
                }
                // Stacked higher than where it started: nowhere to land.
                return hit.getY() <= from.getY() ? hit : null;
            }
        }
        return null;
    }

    private static void landings() {
        for (Iterator<Falling> it = FALLING.iterator(); it.hasNext(); ) {
            Falling f = it.next();
            if (f.level.getGameTime() < f.at) {
                continue;
            }
            it.remove();
            // A block with no landing is removed from the world and never placed again.
            if (f.land == null) {
                continue;
            }
            // The claim is freed before placement, so a later scan may pick this cell again.
            LANDING.remove(f.land);
            ServerPlayer p = f.level.getServer().getPlayerList().getPlayer(f.owner);
            // Enemies in the landing cell take a share of the drop's damage budget.
            AABB cell = new AABB(f.land).expandTowards(0, 1, 0);
            for (LivingEntity e : f.level.getEntitiesOfClass(LivingEntity.class, cell, LivingEntity::isAlive)) {
        if (p != null && ArtsTargets.enemy(p, e)) {
                    float done = f.dealt.getOrDefault(e.getUUID(), 0f);
                    // Each block deals up to CRUSH_PER_BLOCK, capped by what the shared budget has
                    // left. With a cap of 12, a sixth block takes a body to 12 and later blocks
                    // deal nothing.
                    float amount = Math.min(CRUSH_PER_BLOCK, f.cap - done);
                    if (amount > 0 && ArtsTargets.hit(p, SPELL, e,
                            Vec3.atCenterOf(f.land.above(2)), amount, ArtsDamage.FORCE)) {
                        // Damage counts against the budget only when the hit went through.
                        f.dealt.put(e.getUUID(), done + amount);
                    }
                }
            }
            // The cell may now hold a body or a block; the block then goes to a clear side cell
            // with footing, or is lost.
            BlockPos spot = free(f.level, f.land);
            if (spot != null && (p == null || ArtsTargets.safeBlock(p, spot))) {
                f.level.setBlock(spot, f.state, Block.UPDATE_ALL);
                if (f.level.random.nextInt(4) == 0) {
                    // One landing in four shows break particles.
                    f.level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, spot,
                            Block.getId(f.state));
                }
            } else {
                // No room to place it: the block is lost, leaving only break particles.
                f.level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, f.land,
                        Block.getId(f.state));
            }
        }
    }

    /** Where a landed block can be placed: its own cell, or a clear horizontal neighbour
     *  with footing under it. */
    @Nullable
    private static BlockPos free(ServerLevel level, BlockPos land) {
        if (clear(level, land)) {
            return land;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = land.relative(d);
            // A side cell needs a non-replaceable block under it, so a moved block never hangs
            // over a gap.
            if (clear(level, side) && !level.getBlockState(side.below()).canBeReplaced()) {
                return side;
            }
        }
        return null;
    }

    private static boolean clear(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // A cell with a living body in it is not clear, so blocks are never placed inside bodies.
        return (s.isAir() || s.canBeReplaced()) && s.getFluidState().isEmpty()
                && level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty();
    }

    // -------------------------------------------------------------- the graph

    /** Whether a block reads as stone to the sight: not air, no fluid, and with a
     *  collision shape. */
    static boolean structural(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Blocks with no collision shape, such as plants and torches, are not read as stone.
        return !s.isAir() && s.getFluidState().isEmpty() && !s.getCollisionShape(level, pos).isEmpty();
    }

    /** Blocks no art may move: unbreakable, block entities, obsidian and the like, blocks
     *  spared from blasts, or blocks tracked by another art. */
    static boolean fixed(ServerLevel level, BlockPos pos, BlockState s) {
        return s.getDestroySpeed(level, pos) < 0
                || s.hasBlockEntity()
                || s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.ANCIENT_DEBRIS)
                || s.is(Blocks.NETHER_PORTAL) || s.is(Blocks.END_PORTAL_FRAME)
                || s.is(Blocks.REINFORCED_DEEPSLATE)
                || ArtsBlast.spared(s, level, pos)
                || ArtsTerrain.tracked(level, pos);
    }

    /** Whether any face of the block touches something non-structural, so it can be struck. */
    static boolean open(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            // A stone entirely buried in structural blocks cannot be marked, since it could not be
            // struck.
            if (!structural(level, pos.relative(d))) return true;
        }
        return false;
    }

    /** Whether a block may fall: real matter, and not fixed. */
    static boolean movable(ServerLevel level, BlockPos pos, BlockState s) {
        // Movability is checked separately from structural, so a movable block without collision
        // can still fall with a collapse.
        return !s.isAir() && s.getFluidState().isEmpty() && !fixed(level, pos, s);
    }

    /** The session's read: stones as nodes, their contact as edges. */
    static final class Graph {
        final List<BlockPos> nodes = new ArrayList<>();
        final Map<Long, Integer> index = new HashMap<>();
        final List<int[]> edges = new ArrayList<>();
        /** Nodes treated as supported — the bottoms (or the cap of a truncated fill). */
        final BitSet anchor = new BitSet();

        Set<Long> readSet() {
            return new HashSet<>(index.keySet());
        }

        /**
         * Breadth-first fill over face-connected structural blocks within the radius, up to
         * {@code most} nodes. A node touching stone out of range or fixed is an anchor, as are
         * the nodes at the edge of a capped fill and those at the bottom of the world.
         */
        static Graph read(ServerLevel level, BlockPos start, int radius, int most) {
            Graph g = new Graph();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            g.add(start);
            queue.add(start);
            boolean full = false;
            while (!queue.isEmpty()) {
                BlockPos pos = queue.poll();
                int i = g.index.get(pos.asLong());
                for (Direction d : Direction.values()) {
                    BlockPos n = pos.relative(d);
                    if (!level.isLoaded(n) || !structural(level, n)) continue;
                    BlockState state = level.getBlockState(n);
                    // Stone past the radius or fixed stone is not added as a node but marks the
                    // current block as resting on support.
                    if (n.distSqr(start) > (double) radius * radius || fixed(level, n, state)) {
                        // Resting on stone the read does not take: supported.
                        g.anchor.set(i);
                        continue;
                    }
                    Integer j = g.index.get(n.asLong());
                    if (j == null) {
                        // The node cap is checked only when a new block would be added, so edges
                        // to blocks already in the graph are still recorded after the fill is
                        // full.
                        if (g.nodes.size() >= most) {
                            // The fill is capped: whatever lies past here counts as support.
                            full = true;
                            g.anchor.set(i);
                            continue;
                        }
                        j = g.add(n);
                        queue.add(n);
                    }
                    // Each contact is recorded once, from the lower index to the higher, so the
                    // adjacency lists built from it list every neighbour exactly once per side.
                    if (j > i) g.edges.add(new int[]{i, j});
                }
            }
            if (full) {
                // Nodes never expanded have unread neighbours: treat them as supported.
                for (BlockPos pos : queue) g.anchor.set(g.index.get(pos.asLong()));
            }
            // Blocks at the bottom of the world are supported.
            for (int i = 0; i < g.nodes.size(); i++) {
                // Blocks at the bottom of the world, or one above it, count as supported whatever
                // they touch.
                if (g.nodes.get(i).getY() <= level.getMinBuildHeight() + 1) g.anchor.set(i);
            }
            return g;
        }

        private int add(BlockPos pos) {
            int i = nodes.size();
            nodes.add(pos.immutable());
            index.put(pos.asLong(), i);
            return i;
        }

        /**
         * The keystones of the read, largest held mass first: articulation points cutting a
         * mass of at least {@link #HOLD_LEAST} blocks off every anchor, plus ceiling crowns
         * from {@link #ceilings}. Only movable, open stones are kept, no two within three
         * blocks, and at most {@code most} of them.
         */
        List<Key> keystones(ServerLevel level, int most) {
            int n = nodes.size();
            // Adjacency is packed into fixed arrays: degrees are counted in the first pass so each
            // array is sized exactly before the second pass fills it.
            ArrayList<int[]> adj = new ArrayList<>(n);
            // Build the adjacency arrays from the edge list: count degrees, then fill.
            int[] deg = new int[n];
            for (int[] e : edges) {
                deg[e[0]]++;
                deg[e[1]]++;
            }
            for (int i = 0; i < n; i++) adj.add(new int[deg[i]]);
            int[] fill = new int[n];
            for (int[] e : edges) {
                adj.get(e[0])[fill[e[0]]++] = e[1];
                adj.get(e[1])[fill[e[1]]++] = e[0];
            }

            List<Key> candidates = new ArrayList<>();
            articulation(adj, candidates);
            ceilings(level, adj, candidates);
            // Candidates are ordered largest held mass first, so when two fall within three blocks
            // of each other, the larger one keeps the mark.
            candidates.sort((a, b) -> b.held.size() - a.held.size());
            List<Key> out = new ArrayList<>();
            for (Key c : candidates) {
                if (out.size() >= most) break;
                if (!movable(level, c.pos, level.getBlockState(c.pos)) || !open(level, c.pos)) {
                    continue;
                }
                boolean near = false;
                // distSqr under 9 means closer than three blocks; a mark at exactly three blocks
                // away is allowed.
                for (Key o : out) near |= o.pos.distSqr(c.pos) < 9; // no two marks within three blocks
                if (!near) out.add(c);
            }
            return out;
        }

        /** Iterative depth-first search from the anchors, finding the stones whose removal
         *  cuts a subtree off from every anchor, and the blocks in those subtrees. */
        private void articulation(List<int[]> adj, List<Key> out) {
            int n = nodes.size();
            int[] disc = new int[n];
            int[] low = new int[n];
            int[] parent = new int[n];
            int[] size = new int[n];
            int[] order = new int[n];
            Arrays.fill(disc, -1);
            int time = 0;
            int count = 0;
            // held[u] accumulates a tree child's whole subtree: each child reports its subtree
            // size into its parent exactly once, when its frame pops — so the sum never
            // double counts, and an entry is filled before anything reads it back.
            int[] held = new int[n];
            List<List<Integer>> heldChildren = new ArrayList<>(n);
            for (int i = 0; i < n; i++) heldChildren.add(null);
            int[] stack = new int[n];
            int[] edge = new int[n];
            for (int root = 0; root < n; root++) {
                if (!anchor.get(root) || disc[root] >= 0) continue;
                int sp = 0;
                stack[sp] = root;
                edge[sp] = 0;
                parent[root] = -1;
                disc[root] = time++;
                // The root is always an anchor here, so its low is always -1; only anchors start a
                // search, so nodes unreachable from every anchor are never discovered and never
                // counted.
                low[root] = anchor.get(root) ? -1 : disc[root];
                order[count++] = root;
                while (sp >= 0) {
                    int u = stack[sp];
                    if (edge[sp] < adj.get(u).length) {
                        int v = adj.get(u)[edge[sp]++];
                        if (disc[v] < 0) {
                            parent[v] = u;
                            disc[v] = time++;
                            // An anchored node reaches support on its own: -1 is lower than any
                            // discovery time, so nothing above it cuts it off.
                            low[v] = anchor.get(v) ? -1 : disc[v];
                            order[count++] = v;
                            stack[++sp] = v;
                            edge[sp] = 0;
                        } else if (v != parent[u]) {
                            // A back edge to an anchored node counts as -1, so a node touching
                            // support through a non-tree edge is never cut off by anything above
                            // it.
                            low[u] = Math.min(low[u], anchor.get(v) ? -1 : disc[v]);
                        }
                        continue;
                    }
                    // Frame finished: fold u into its parent's accounting.
                    sp--;
                    // Size counts u itself once its frame is finished; before that it holds only
                    // the children already folded in.
                    size[u]++;
                    if (sp < 0) continue;
                    int w = stack[sp];
                    size[w] += size[u];
                    low[w] = Math.min(low[w], low[u]);
                    // A child whose lowest reach is not below the parent's discovery time cannot
                    // get round the parent to an anchor, so the parent holds that child's whole
                    // subtree. Anchored nodes carry low -1, so a subtree touching any anchor is
                    // never held.
                    if (low[u] >= disc[w]) {
                        held[w] += size[u];
                        if (heldChildren.get(w) == null) heldChildren.set(w, new ArrayList<>());
                        heldChildren.get(w).add(u);
                    }
                }
            }
            // No anchor at all: no search ran.
            if (anchor.cardinality() == 0) return;
            // Each subtree occupies a contiguous span of the discovery order, so a held mass
            // copies its spans instead of searching the tree.
            int[] pos = new int[n];
            for (int i = 0; i < count; i++) pos[order[i]] = i;
            for (int u = 0; u < n; u++) {
        if (held[u] < HOLD_LEAST || heldChildren.get(u) == null) continue;
                List<BlockPos> list = new ArrayList<>();
                for (int child : heldChildren.get(u)) {
                    // A subtree's nodes sit at pos[child] through pos[child] + size[child] - 1 in
                    // discovery order. For example, a child at position 40 with size 25
                    // contributes order[40] to order[64].
                    for (int i = pos[child]; i < pos[child] + size[child] && i < count && list.size() < READ_MAX; i++) {
                        list.add(nodes.get(order[i]));
                    }
                }
                out.add(new Key(nodes.get(u), list));
            }
        }

        /**
         * Ceiling keystones: blocks with two blocks of open space beneath them are overhang.
         * Each overhang block gets its distance through the overhang from a block that rests
         * on supported rock at or below it. Up to twelve times, the farthest untaken block more
         * than {@link #SPAN_LEAST} steps out becomes a crown, holding the overhang around it
         * within twelve blocks and the blocks stacked above that.
         */
        private void ceilings(ServerLevel level, List<int[]> adj, List<Key> out) {
            int n = nodes.size();
            BitSet over = new BitSet();
            for (int i = 0; i < n; i++) {
                BlockPos below = nodes.get(i).below();
                // A block is overhang only when both of the two cells below it are non-structural.
                if (structural(level, below) || structural(level, below.below())) continue;
                over.set(i);
            }
            int[] dist = new int[n];
            Arrays.fill(dist, -1);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int i = over.nextSetBit(0); i >= 0; i = over.nextSetBit(i + 1)) {
                for (int j : adj.get(i)) {
                    // Overhang touching a non-overhang block at or below it is where the
                    // distance starts.
                    if (!over.get(j) && nodes.get(j).getY() <= nodes.get(i).getY()) {
                        dist[i] = 0;
                        queue.add(i);
                        break;
                    }
                }
            }
            while (!queue.isEmpty()) {
                int i = queue.poll();
                for (int j : adj.get(i)) if (over.get(j) && dist[j] < 0) {
                    dist[j] = dist[i] + 1;
                    queue.add(j);
                }
            }
            BitSet taken = new BitSet();
            for (int round = 0; round < 12; round++) {
                int best = -1;
                for (int i = over.nextSetBit(0); i >= 0; i = over.nextSetBit(i + 1)) {
                    if (taken.get(i)) continue;
                    // Overhang with no distance has -1 and is skipped too, so only blocks more
                    // than SPAN_LEAST steps from a start can be crowns.
                    if (dist[i] <= SPAN_LEAST) continue;
                    if (best < 0 || dist[i] > dist[best]) best = i;
                }
                if (best < 0) return;
                BlockPos crown = nodes.get(best);
                List<BlockPos> held = new ArrayList<>();
                Set<Integer> seen = new HashSet<>();
                ArrayDeque<Integer> q = new ArrayDeque<>();
                q.add(best);
                seen.add(best);
                // Gather the overhang around the crown, with the blocks stacked above each.
                while (!q.isEmpty() && held.size() < READ_MAX) {
                    int i = q.poll();
                    // Blocks gathered into one crown's mass are marked taken, so later rounds pick
                    // crowns outside it.
                    taken.set(i);
                    BlockPos at = nodes.get(i);
                    // The crown is left out of its own held list; the blocks stacked above it are
                    // still added.
                    if (i != best) held.add(at);
                    // Blocks stacked above are taken only while they are read nodes without a gap:
                    // up to CEILING_LAYERS - 1, that is three, layers.
                    for (int up = 1; up < CEILING_LAYERS; up++) {
                        Integer j = index.get(at.above(up).asLong());
                        if (j == null) break;
                        held.add(nodes.get(j));
                    }
                    for (int j : adj.get(i)) {
                        // Spreading stops at overhang two or more steps out and within twelve
                        // blocks of the crown (distSqr under 144); the check is on the neighbour,
                        // so the crown itself needs no such limit.
                        if (over.get(j) && dist[j] >= 2 && seen.add(j)
                                && nodes.get(j).distSqr(crown) < 144) q.add(j);
                    }
                }
                // A crown holding fewer than HOLD_LEAST blocks, counted with the layers above, is
                // dropped.
                if (held.size() >= HOLD_LEAST) out.add(new Key(crown, held));
            }
        }
    }

    // ------------------------------------------------------------------ teardown

    /**
     * Drop a player's reading and fade its marks and veins. With {@code all}, their rigs and
     * braces go too.
     */
    private static void clear(UUID owner, boolean all) {
        Reading r = READINGS.remove(owner);
        if (r != null) {
            // Rigged keys are skipped so their effect keeps running with the rig.
            for (Key k : r.keys) if (!k.rigged) ArtsVisuals.finish(k.effect, 8);
            if (r.veins != null) ArtsVisuals.finish(r.veins, 8);
        }
        if (all) {
            List<Key> rigs = RIGS.remove(owner);
            if (rigs != null) {
                for (Key k : rigs) ArtsVisuals.finish(k.effect, 8);
            }
            BRACES.remove(owner);
        }
    }

    /** Server halt: place every block still in flight at its landing cell if that cell is
     *  clear, then drop all state. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Everything is cleared even if placing blocks fails partway, since Guard.always runs the
        // clearing regardless.
        Guard.always(FEATURE, () -> {
            for (Falling f : List.copyOf(FALLING)) {
                // Blocks in flight with no landing, or whose cell is no longer clear, are lost on
                // halt.
                if (f.land != null && clear(f.level, f.land)) {
                    f.level.setBlock(f.land, f.state, Block.UPDATE_ALL);
                }
            }
            FALLING.clear();
            LANDING.clear();
            COLLAPSES.clear();
            CHAINS.clear();
            READINGS.clear();
            RIGS.clear();
            BRACES.clear();
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Reading r = READINGS.get(p.getUUID());
        out.put("reading", r != null);
        if (r != null) {
            out.put("read", r.read.size());
            ArrayList<String> keys = new ArrayList<>();
            for (Key k : r.keys) keys.add(k.pos.toShortString() + " holds " + k.held.size()
                    + (k.fired ? " fired" : ""));
            out.put("keys", keys);
            out.put("tier", r.tier);
        }
        out.put("braces", BRACES.getOrDefault(p.getUUID(), List.of()).size());
        out.put("rigs", RIGS.getOrDefault(p.getUUID(), List.of()).size());
        out.put("collapses", COLLAPSES.size());
        out.put("falling", FALLING.size());
        return out;
    }
}
