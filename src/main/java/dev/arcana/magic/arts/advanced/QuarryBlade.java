package dev.arcana.magic.arts.advanced;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Quarry Blade: draws exposed stone around the caster into a blade carried with the held
 * weapon. Swinging sweeps an arc in front of the caster, hurting enemies and shearing more stone
 * into the blade. The most common material among the held blocks sets the blade's edge, which
 * adds an effect to every hit from tier 1 up.
 *
 * <p>From tier 2 a sneaking recast plunges the blade into the ground ahead: it digs a 3x3 shaft
 * downward, then erupts at the mouth, hurting and lifting enemies nearby, and re-forges the blade
 * from the deepest stone it cut. When the blade ends, its stone is set down as a mound beside the
 * caster; whatever finds no place drops as items.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class QuarryBlade {

    private QuarryBlade() {}

    public static final String SPELL = "arcana:quarry_blade";

    public static final int STYLE = 701;
    static final String FEATURE = "Arcana Arts: Quarry Blade";

    /* Visuals parts. */
    /** The blade itself: first point {@code x = swing - born}, {@code y = edge}, {@code z = plunge - born}, then the held materials. */
    public static final int BLADE = 0;
    /** Stone taken on forming (points alternate: block centre, then block id). */
    public static final int GATHER = 1;
    /** A swing connecting (vector = look x, edge, look z; points = hit centres). */
    public static final int HIT = 2;
    /** Stone the swing sheared out of its path (points alternate: block centre, then block id). */
    public static final int SHEAR = 3;
    /** The plunge (vector = 0, shaft depth, 0; points = held materials). */
    public static final int PLUNGE = 4;
    /** The eruption (vector = 0, layers dug, edge). */
    public static final int ERUPT = 5;

    /** No edge. */
    public static final int NONE = 0;
    /** Blade edge: rending (armour torn down). */
    public static final int STONE = 1;
    /** Blade edge: grinding (blinded, and mobs lose their target). */
    public static final int GRIT = 2;
    /** Blade edge: slipping (the foe slows and slides). */
    public static final int ICE = 3;
    /** Blade edge: burning (the foe ignites). */
    public static final int EMBER = 4;

    /* Forming. */

    /** Gather at the low end (blocks). */
    static final int GATHER_BASE = 20;
    /** Gather at the high end. */
    static final int GATHER_FULL = 32;
    /** Gather reach from the caster (blocks). */
    static final double GATHER_RADIUS = 6.0;
    /** Fewer will not muster a blade at all (blocks). */
    static final int GATHER_LEAST = 6;

    /** The starting blade's reach (blocks) at the low end. */
    static final double START_BASE = 5.0;
    /** The starting blade at the high end. */
    static final double START_FULL = 6.0;
    /** The FULL blade's reach, low end. */
    static final double FULL_BASE = 7.0;
    /** The FULL blade, high end. */
    static final double FULL_FULL = 9.0;
    /** The most blocks one blade can hold, low end. */
    static final int CAP_BASE = 40;
    /** The most blocks one blade can hold, high end. */
    static final int CAP_FULL = 64;
    /** The blade's life (ticks), low and high end. */
    static final int DURATION_BASE = 600;
    static final int DURATION_FULL = 900;

    /** Swing damage at the low end. */
    static final float DAMAGE_BASE = 10.0F;
    /** Swing damage at the high end. */
    static final float DAMAGE_FULL = 14.0F;
    /** Knockback of a swing hit. */
    static final double KNOCKBACK = 0.85;
    /** Sweep half-angle off the look (60 = a 120-degree sweep). */
    static final double HALF_ARC = Math.toRadians(60.0);
    /** Vertical tolerance of the sweep (blocks). */
    static final double SWING_HEIGHT = 2.2;
    /** Extra reach past the blade's length (blocks). */
    static final double ARM = 0.6;
    /** Least time between two swings (ticks). */
    public static final int SWING_GAP = 20;
    /** The swing lands this long after it begins (the wind-up). */
    public static final int STRIKE_DELAY = 2;
    /** A swing shears at most this many blocks. */
    static final int SHEAR_MOST = 4;
    /** Hardness ceiling for a block the blade may take. */
    static final float HARDNESS_MOST = 3.0F;

    /** Effective mana cost at the low and high end; the paid difference is refunded. */
    static final double COST_BASE = 60.0;
    static final double COST_FULL = 48.0;

    /* The edges. */

    /** Rending blade: armour torn down, as a fraction. */
    static final double REND = 0.30;
    static final int REND_TICKS = 100;
    static final ResourceLocation REND_ID = ResourceLocation.fromNamespaceAndPath("arcana", "quarry_blade_rend");
    /** Grinding blade: blindness length (ticks). */
    static final int GRIT_TICKS = 40;
    /** Slipping blade: movement torn down, as a fraction. */
    static final double CHILL = 0.40;
    static final int CHILL_TICKS = 60;
    static final ResourceLocation CHILL_ID = ResourceLocation.fromNamespaceAndPath("arcana", "quarry_blade_chill");
    /** Burning blade: seconds on fire. */
    static final int EMBER_SECONDS = 4;

    /* The plunge and the eruption. */

    /** Mana the plunge costs. */
    static final double PLUNGE_COST = 40.0;
    /** Length of a plunge (ticks). */
    public static final int PLUNGE_TICKS = 80;
    /** Deepest the plunge digs (layers). */
    static final int SHAFT_DEPTH = 32;
    /** Distance along the caster's look to the shaft (blocks). */
    static final double PLUNGE_AHEAD = 3.0;
    /** The eruption's reach (blocks). */
    static final double ERUPT_RADIUS = 6.0;
    static final float ERUPT_DAMAGE = 8.0F;
    /** Delay before an ended blade's mound is raised (ticks). */
    static final int MOUND_DELAY = 10;
    /** Fade of the blade visual when it ends (ticks). */
    public static final int END_FADE = 14;
    static final String TOO_LITTLE = "arcana.quarry_blade.too_little";
    static final String NO_WEAPON = "arcana.quarry_blade.no_weapon";
    static final String SHIELDED = "arcana.quarry_blade.shielded";

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0,
            QuarryBlade::check, QuarryBlade::release);

    /** One blade per caster. */
    private static final Map<UUID, Blade> BLADES = new HashMap<>();
    /** Attribute modifiers to take off again when their time runs out. */
    private static final List<Timed> TIMED = new ArrayList<>();
    /** Entity -> game time until which the ice edge keeps it sliding. */
    private static final Map<UUID, Long> SLIDING = new HashMap<>();
    /** Mounds waiting to be raised (shutdown raises them all). */
    private static final List<Mound> MOUNDS = new ArrayList<>();
    /** Marker for "no swing / no plunge" in the blade visual's timings. */
    public static final double NEVER = -100000.0;

    static {
        ArtsRecast.register(SPELL, QuarryBlade::recast);
    }

    /** One blade: the stone it holds, where it is, and its life. Kept in server memory only. */
    static final class Blade {
        final UUID owner;
        /**
         * Id of the blade's live visual; refresh, rehome and finish find it by this.
         */
        final UUID effect = UUID.randomUUID();
        /** The level the blade is in; it follows the caster between levels. */
        ServerLevel level;
        final int mastery;
        final int tier;
        /** The stone taken with the spell. */
        final int initial;
        /** The most this blade holds. */
        final int cap;
        /** The hotbar slot the blade was formed in; leaving it ends the blade. */
        final int slot;
        final double start;
        final double full;
        final float damage;
        /** The weapon the blade was formed on; it must stay in hand, in that slot. */
        final Item weapon;
        final List<BlockState> blocks = new ArrayList<>();
        /** The life task. */
        ArtsTasks.Task task;
        /** Where the caster last was - where the mound goes if the caster is gone. */
        Vec3 last;
        /** Start tick of the last hand swing already handled. */
        long swingSeen = -4611686018427387904L;
        /** Tick of the last accepted swing (for the swing gap). */
        long lastStrike = -4611686018427387904L;
        /** Tick the pending strike lands (-1 = none in the wind-up). */
        long strikeAt = -1L;
        /** Flat look direction captured when the swing began. */
        Vec3 strikeLook = Vec3.ZERO;
        /** The current edge material. */
        int edge = NONE;
        int swings;
        int hits;
        int sheared;
        /** The plunge in progress (null otherwise). */
        @Nullable Plunge plunge;

        Blade(ServerPlayer p, ArtsCast cast, int initial) {
            this.owner = p.getUUID();
            this.level = p.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.initial = initial;
            // The cap is never below the stone first gathered, so length() never sees a negative
            // span.
            this.cap = Math.max(initial, (int) Math.round(cast.scale(CAP_BASE, CAP_FULL)));
            this.start = cast.scale(START_BASE, START_FULL);
            this.full = cast.scale(FULL_BASE, FULL_FULL);
            this.damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
            this.slot = p.getInventory().selected;
            this.weapon = p.getMainHandItem().getItem();
            this.last = p.position();
        }

        /** Reach for how full the blade is: grows from start to full as blocks are added past the initial count. */
        double length() {
            // k is how far the blade has filled past its starting stone. With initial 20, cap 40,
            // start 5 and full 7, holding 30 blocks gives k = 0.5 and a reach of 6.0. When cap
            // equals initial, the division is skipped and the reach stays at start.
            double k = cap > initial ? Math.clamp((double) (blocks.size() - initial) / (cap - initial), 0.0, 1.0) : 0.0;
            return start + (full - start) * k;
        }
    }

    /** A descent in progress. */
    static final class Plunge {
        final BlockPos top;
        final long start;
        final UUID effect = UUID.randomUUID();
        final List<BlockPos> dug = new ArrayList<>();
        final List<BlockState> cut = new ArrayList<>();
        /** Columns left alone because the caster or an ally stands over them. */
        final Set<Long> skip = new HashSet<>();
        /** How many layers are already dug. */
        int layer;
        /** Whether digging has stopped (fluid, an unsafe block, or the world's bottom). */
        boolean halted;

        Plunge(BlockPos top, long start) {
            this.top = top;
            this.start = start;
        }
    }

    /** An attribute modifier to remove at game time {@code until}. */
    private record Timed(ServerLevel level, UUID entity, Holder<Attribute> attribute, ResourceLocation id, long until) {}

    /** A mound waiting to be raised: where, from which blocks, and when. */
    private record Mound(ServerLevel level, UUID owner, Vec3 at, List<BlockState> states, long due) {}

    /* Casting. */

    /** Checks before the cast: a weapon in hand, no blade yet, no shield, and enough stone nearby. */
    private static void check(ServerPlayer p, ArtsCast cast) {
        if (!weapon(p.getMainHandItem())) {
            throw Refusal.of(NO_WEAPON);
        }
        if (BLADES.containsKey(p.getUUID())) {
            throw Refusal.of("arcana.quarry_blade.formed");
        }
        if (ProtectionShields.protects(p.level(), p.blockPosition())) {
            throw Refusal.of(SHIELDED);
        }
        if (gather(p, GATHER_LEAST).size() < GATHER_LEAST) {
            throw Refusal.of(TOO_LITTLE);
        }
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // release repeats the weapon and one-blade tests made in check.
        if (!weapon(p.getMainHandItem())) {
            throw Refusal.of(NO_WEAPON);
        }
        if (BLADES.containsKey(p.getUUID())) {
            throw Refusal.of("arcana.quarry_blade.formed");
        }
        ServerLevel level = p.serverLevel();
        // check only asked for GATHER_LEAST blocks. Here the full amount is gathered and the count
        // is tested again, because the world may change between the two calls.
        List<BlockPos> found = gather(p, (int) Math.round(cast.scale(GATHER_BASE, GATHER_FULL)));
        if (found.size() < GATHER_LEAST) {
            throw Refusal.of(TOO_LITTLE);
        }

        /* Refund the part of the paid mana above the scaled cost. */
        double refund = cast.paid * (1.0 - cast.scale(COST_BASE, COST_FULL) / COST_BASE);
        if (refund > 1.0E-6) {
            ManaPool.restore(p, refund);
            MagicServer.INSTANCE.sync(p, false);
        }

        Blade b = new Blade(p, cast, found.size());
        /* Gather visual points alternate: block centre, then block id. */
        List<Vec3> gathered = new ArrayList<>();
        for (BlockPos pos : found) {
            BlockState s = level.getBlockState(pos);
            b.blocks.add(s);
            // Each block adds two points, so at most 32 blocks are shown, which is the high-end
            // gather.
            if (gathered.size() < 64) {
                gathered.add(Vec3.atCenterOf(pos));
                gathered.add(new Vec3(Block.getId(s), 0, 0));
            }
        }
        b.edge = edge(b);

        int duration = (int) Math.round(cast.scale(DURATION_BASE, DURATION_FULL));
        ArtsVisuals.make(level, STYLE).id(b.effect).part(BLADE).owner(p).target(p).power(b.mastery, b.tier)
                .at(p.position()).radius(b.length()).duration(duration + 40)
                .points(states(b, level.getGameTime(), -1, -1)).live();
        ArtsVisuals.make(level, STYLE).part(GATHER).owner(p).target(p).power(b.mastery, b.tier)
                .at(p.position()).radius(GATHER_RADIUS).duration(30).points(gathered).send();
        // The states were read above, before the blocks turn to air. Running this loop first would
        // fill the blade with air.
        for (BlockPos pos : found) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        BLADES.put(b.owner, b);

        ArtsTargets.sound(level, p.position(), SoundEvents.GRINDSTONE_USE, 1.2F, 0.55F);
        ArtsTargets.sound(level, p.position(), SoundEvents.DEEPSLATE_BREAK, 1.4F, 0.60F);
        ArtsTargets.sound(level, p.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.0F, 0.50F);

        // step runs each tick, and its false return ends the blade. The second callback then runs
        // end, which sets the stone down.
        b.task = ArtsTasks.start(p, SPELL, duration, (t, c, age) -> step(c, b),
                (t, c, reason) -> end(b, c));
        // A plunge cannot move with the caster because its shaft stays where it was dug, so the
        // blade is cancelled instead.
        b.task.followsCaster(c -> {
            if (b.plunge != null) {
                ArtsTasks.cancel(b.task);
                return;
            }
            /* The blade moves with its caster: the visual is rehomed and any pending strike dropped. */
            ArtsVisuals.rehome(b.effect, c.serverLevel(), c.position());
            b.level = c.serverLevel();
            b.last = c.position();
            b.strikeAt = -1;
        });
    }

    /** Recast while the blade stands: a sneaking caster of tier 2 or more plunges it, otherwise it swings. */
    private static boolean recast(ServerPlayer p) {
        Blade b = BLADES.get(p.getUUID());
        if (b == null) {
            return false;
        }
        if (b.plunge != null) {
            throw Refusal.of("arcana.quarry_blade.planted");
        }
        long now = b.level.getGameTime();
        if (b.tier >= 2 && p.isShiftKeyDown()) {
            plunge(p, b, now);
            return true;
        }
        // Step sees this arm swing again on later ticks. swing() then returns early because a
        // wind-up is pending or the gap has not passed, so a recast never strikes twice.
        p.swing(InteractionHand.MAIN_HAND, true);
        swing(p, b, now);
        return true;
    }

    /* Driving the blade. */

    /** true = the blade stays; false = the weapon left the hand or the slot changed. */
    private static boolean step(ServerPlayer p, Blade b) {
        b.last = p.position();
        if (p.getInventory().selected != b.slot || p.getMainHandItem().getItem() != b.weapon) {
            return false;
        }
        long now = b.level.getGameTime();
        if (b.plunge != null) {
            plungeStep(p, b, now);
            return true;
        }

        /* 1. A fresh main-hand swing opens a wind-up. */
        if (p.swinging && p.swingingArm == InteractionHand.MAIN_HAND && p.swingTime >= 0 && p.swingTime <= STRIKE_DELAY) {
            long started = now - p.swingTime;
            if (started > b.swingSeen + STRIKE_DELAY) {
                b.swingSeen = started;
                swing(p, b, now);
            }
        }

        /* 2. A finished wind-up lands. */
        if (b.strikeAt >= 0 && now >= b.strikeAt) {
            b.strikeAt = -1;
            strike(p, b, now);
        }
        return true;
    }

    /** Opens a wind-up if the swing gap has passed and none is pending; the look is taken now. */
    private static void swing(ServerPlayer p, Blade b, long now) {
        // The gap is counted from the start of a wind-up, not from when it lands, and a pending
        // wind-up blocks a new one.
        if (now - b.lastStrike < SWING_GAP || b.strikeAt >= 0) {
            return;
        }
        b.lastStrike = now;
        b.strikeAt = now + STRIKE_DELAY;
        Vec3 look = p.getLookAngle();
        // Looking straight up or down leaves almost no flat look, so getForward is used instead.
        b.strikeLook = new Vec3(look.x, 0.0, look.z).lengthSqr() < 1.0E-6 ? p.getForward()
                : new Vec3(look.x, 0.0, look.z).normalize();
        b.swings++;
        refresh(b, now, -1);
        ArtsTargets.sound(b.level, p.getEyePosition(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.3F, 0.55F);
        ArtsTargets.sound(b.level, p.getEyePosition(), SoundEvents.GRINDSTONE_USE, 0.7F, 0.80F);
    }

    /** The swing lands: enemies in the arc are hit, and stone in the arc is sheared into the blade. */
    private static void strike(ServerPlayer p, Blade b, long now) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = b.strikeLook;
        Vec3 right = new Vec3(-look.z, 0.0, look.x);
        double reach = b.length() + ARM;

        /* The sweep: every enemy inside the arc and in sight. */
        List<Vec3> hits = new ArrayList<>();
        // The search radius is 2 blocks wider than the reach; inArc then makes the exact test,
        // counting the foe's width.
        for (LivingEntity e : ArtsTargets.enemies(p, eye, reach + 2.0, 32)) {
            if (!inArc(eye, look, reach, e) || !p.hasLineOfSight(e)) {
                continue;
            }
            if (!ArtsTargets.hit(p, SPELL, e, eye, b.damage, ArtsDamage.BLADE)) {
                continue;
            }
            Vec3 away = new Vec3(e.getX() - p.getX(), 0.0, e.getZ() - p.getZ());
            // A foe standing right on the caster has no horizontal offset, so the swing direction
            // is used in its place.
            if (away.lengthSqr() < 1.0E-6) {
                away = look;
            }
            away = away.normalize();
            // knockback pushes away from the given direction, so the negated offset sends the foe
            // away from the caster. hurtMarked makes the new motion reach clients.
            e.knockback(KNOCKBACK, -away.x, -away.z);
            e.hurtMarked = true;
            if (b.tier >= 1) {
                edge(p, b, e, now);
            }
            b.hits++;
            if (hits.size() < 32) {
                hits.add(e.getBoundingBox().getCenter());
            }
        }

        /* Shearing: sample the same arc for takeable blocks, up to the per-swing limit and the cap. */
        List<Vec3> sheared = new ArrayList<>();
        if (b.blocks.size() < b.cap) {
            List<AABB> guards = guards(p);
            // Insertion order keeps the sampling order, so blocks join the blade ray by ray, and a
            // position met twice is taken once.
            LinkedHashSet<BlockPos> taken = new LinkedHashSet<>();
            // Thirteen rays run from +60 to -60 degrees in 10-degree steps. Each is sampled every
            // 0.6 blocks from 1.2 out to the reach, at three heights around the eye. Sampling
            // stops at SHEAR_MOST blocks, or when the blade would pass its cap.
            for (int a = 0; a <= 12 && taken.size() < SHEAR_MOST; a++) {
                double angle = HALF_ARC - 2.0 * HALF_ARC * a / 12.0;
                Vec3 dir = look.scale(Math.cos(angle)).add(right.scale(Math.sin(angle)));
                for (double r = 1.2; r <= reach && taken.size() < SHEAR_MOST; r += 0.60) {
                    for (double dy : new double[] {-0.60, 0.10, 0.80}) {
                        if (taken.size() >= SHEAR_MOST || b.blocks.size() + taken.size() >= b.cap) {
                            break;
                        }
                        BlockPos pos = BlockPos.containing(eye.add(dir.scale(r)).add(0, dy, 0));
                        if (taken.contains(pos) || under(guards, pos)) {
                            continue;
                        }
                        BlockState s = b.level.getBlockState(pos);
                        if (takeable(p, b.level, pos, s)) {
                            taken.add(pos.immutable());
                        }
                    }
                }
            }
            for (BlockPos pos : taken) {
                // The state is read again at the moment it is taken.
                BlockState s = b.level.getBlockState(pos);
                b.blocks.add(s);
                b.level.levelEvent(2001, pos, Block.getId(s));
                b.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                sheared.add(Vec3.atCenterOf(pos));
                sheared.add(new Vec3(Block.getId(s), 0, 0));
                b.sheared++;
            }
        }

        if (!sheared.isEmpty()) {
            b.edge = edge(b);   // sheared stone may change the edge.
            ArtsVisuals.make(b.level, STYLE).part(SHEAR).owner(p).target(p).power(b.mastery, b.tier)
                    .at(eye).duration(24).points(sheared).send();
        }

        if (!hits.isEmpty()) {
            ArtsVisuals.make(b.level, STYLE).part(HIT).owner(p).power(b.mastery, b.tier).at(eye)
                    .vector(new Vec3(look.x, b.edge, look.z)).radius(reach).duration(20).points(hits).send();
            ArtsTargets.sound(b.level, hits.get(0), SoundEvents.MACE_SMASH_GROUND, 1.2F, 0.80F);
            ArtsTargets.sound(b.level, hits.get(0), SoundEvents.BASALT_BREAK, 1.2F, 0.60F);
        }
        // Resends the blade with its new reach and materials, keeping the time of the last swing.
        refresh(b, b.lastStrike, -1);
    }

    /** Is the foe inside the sweep? Flat distance, height and angle off the look. */
    static boolean inArc(Vec3 eye, Vec3 look, double reach, LivingEntity e) {
        AABB box = e.getBoundingBox();
        Vec3 c = box.getCenter();
        Vec3 d = c.subtract(eye);
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        double dist = flat.length();
        if (dist > reach + e.getBbWidth() * 0.5) {
            return false;
        }
        if (Math.abs(d.y) > SWING_HEIGHT + e.getBbHeight() * 0.5) {
            return false;
        }
        // Within one block the angle to a foe means little, so anything that close is hit whatever
        // the look.
        if (dist < 1.0) {
            return true;    // right on top of the caster counts.
        }
        // A foe 45 degrees off the look gives a dot of about 0.71, above cos 60 = 0.5, so it is
        // inside. One at 70 degrees gives about 0.34 and is not.
        return flat.scale(1.0 / dist).dot(look) >= Math.cos(HALF_ARC);
    }

    /* The edges. */

    private static void edge(ServerPlayer p, Blade b, LivingEntity e, long now) {
        boolean boss = ArtsTargets.boss(e);
        // Grinding and slipping skip bosses; rending and burning reach them too.
        switch (b.edge) {
            case STONE -> {
                // ADD_MULTIPLIED_TOTAL at -0.30 leaves 70% of the total, so 20 armour becomes 14.
                timed(b.level, e, Attributes.ARMOR, REND_ID, -REND, now + REND_TICKS);
            }
            case GRIT -> {
                if (boss) {
                    return;
                }
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, GRIT_TICKS, 0), p);
                if (e instanceof Mob mob) {
                    mob.setTarget(null);
                    mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                }
            }
            case ICE -> {
                if (boss) {
                    return;
                }
                // Movement speed is multiplied by 0.6 while the modifier lasts. The SLIDING entry
                // adds the ground slide handled in tick.
                timed(b.level, e, Attributes.MOVEMENT_SPEED, CHILL_ID, -CHILL, now + CHILL_TICKS);
                SLIDING.put(e.getUUID(), now + CHILL_TICKS);
            }
            case EMBER -> {
                if (!e.fireImmune()) {
                    e.igniteForSeconds(EMBER_SECONDS);
                }
            }
            default -> { }
        }
    }

    /** Adds a transient attribute modifier and schedules its removal at {@code until}. */
    private static void timed(ServerLevel level, LivingEntity e, Holder<Attribute> attribute, ResourceLocation id,
            double amount, long until) {
        AttributeInstance instance = e.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // A second hit with the same id updates the modifier instead of stacking it. The old
        // removal record is replaced, so the later time wins and each entity keeps at most one
        // record per id.
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        TIMED.removeIf(t -> t.entity.equals(e.getUUID()) && t.id.equals(id));
        TIMED.add(new Timed(level, e.getUUID(), attribute, id, until));
    }

    /* The plunge. */

    private static void plunge(ServerPlayer p, Blade b, long now) {
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z).lengthSqr() < 1.0E-6 ? p.getForward()
                : new Vec3(look.x, 0.0, look.z).normalize();
        BlockPos column = BlockPos.containing(p.position().add(flat.scale(PLUNGE_AHEAD)));
        BlockPos top = ArtsBlast.surface(b.level, column, 4);
        if (top == null) {
            throw Refusal.of("arcana.quarry_blade.no_ground");
        }
        // Mana is spent only once ground is found, so a plunge refused for lack of ground costs
        // nothing.
        if (!ManaPool.spend(p, PLUNGE_COST)) {
            throw Refusal.of("arcana.quarry_blade.plunge_unpaid", ArcanaText.num((long) PLUNGE_COST));
        }
        MagicServer.INSTANCE.sync(p, false);

        Plunge pl = new Plunge(top, now);
        /* Columns under the caster or an ally are not dug. */
        for (AABB g : guards(p)) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = top.getX() + dx, z = top.getZ() + dz;
                    // This uses the same 0.3-block margin as under(), but with no height test. A
                    // column that touches anyone's box sideways is skipped at every depth.
                    if (x + 1 > g.minX - 0.3 && x < g.maxX + 0.3 && z + 1 > g.minZ - 0.3 && z < g.maxZ + 0.3) {
                        pl.skip.add(key(x, z));
                    }
                }
            }
        }
        b.plunge = pl;
        // Any pending swing is dropped; from now on step drives the plunge instead.
        b.strikeAt = -1;

        ArtsVisuals.make(b.level, STYLE).id(pl.effect).part(PLUNGE).owner(p).power(b.mastery, b.tier)
                .at(Vec3.atBottomCenterOf(top.above()))
                .vector(new Vec3(0.0, SHAFT_DEPTH, 0.0)).radius(GATHER_RADIUS).duration(100)
                .points(materials(b)).live();
        // Marks the plunge's start tick in the blade visual.
        refresh(b, b.lastStrike, now);
        p.swing(InteractionHand.MAIN_HAND, true);
        ArtsTargets.sound(b.level, Vec3.atCenterOf(top), SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.5F, 0.60F);
        ArtsTargets.sound(b.level, Vec3.atCenterOf(top), SoundEvents.GRINDSTONE_USE, 1.5F, 0.45F);
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x. For example, x = 1 and z = -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Dig to the tick's target depth, and erupt once the plunge's time is up. */
    private static void plungeStep(ServerPlayer p, Blade b, long now) {
        Plunge pl = b.plunge;
        int age = (int) (now - pl.start);
        // Digging is spread over 72 ticks. Age 1 gives ceil(0.44) = 1 layer, age 9 gives 4, and
        // age 72 gives all 32, which leaves 8 ticks before the eruption at PLUNGE_TICKS. The loop
        // catches up if ticks pass without a step.
        int due = Math.min(SHAFT_DEPTH, (int) Math.ceil(age * SHAFT_DEPTH / 72.0));
        while (!pl.halted && pl.layer < due) {
            dig(p, b, pl, pl.layer++);
        }
        if (age % 10 == 0 && !pl.halted) {
            // Plays every 10 ticks. The pitch rises 0.02 per layer, reaching 1.14 at full depth.
            ArtsTargets.sound(b.level, Vec3.atCenterOf(pl.top.below(pl.layer)), SoundEvents.GRINDSTONE_USE,
                    1.0F, 0.50F + 0.02F * pl.layer);
        }
        if (age >= PLUNGE_TICKS) {
            finishPlunge(p, b, now);
        }
    }

    private static void dig(ServerPlayer p, Blade b, Plunge pl, int layer) {
        ServerLevel level = b.level;
        int y = pl.top.getY() - layer;
        // The world's lowest layer is never dug.
        if (y <= level.getMinBuildHeight()) {
            pl.halted = true;
            return;
        }
        /* A fluid or an unsafe block anywhere in the layer halts the descent before anything breaks. */
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = new BlockPos(pl.top.getX() + dx, y, pl.top.getZ() + dz);
                if (pl.skip.contains(key(pos.getX(), pos.getZ()))) {
                    continue;
                }
                BlockState s = level.getBlockState(pos);
                if (!s.getFluidState().isEmpty() || (!s.isAir() && !ArtsTargets.safeBlock(p, pos))) {
                    pl.halted = true;
                    return;
                }
            }
        }
        boolean effect = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = new BlockPos(pl.top.getX() + dx, y, pl.top.getZ() + dz);
                if (pl.skip.contains(key(pos.getX(), pos.getZ()))) {
                    continue;
                }
                BlockState s = level.getBlockState(pos);
                // Non-air blocks that pass the check above but are not takeable stay in the shaft
                // without halting it.
                if (!s.isAir() && takeable(p, level, pos, s)) {
                    // One break effect per layer, not one per block.
                    if (!effect) {
                        level.levelEvent(2001, pos, Block.getId(s));
                        effect = true;
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    // dug and cut grow together, so index i names the same block in both.
                    // finishPlunge and end rely on this pairing.
                    pl.dug.add(pos.immutable());
                    pl.cut.add(s);
                }
            }
        }
    }

    /** The eruption: the blade is re-forged from the deepest stone cut, the old body becomes a mound,
     *  surplus stone drops as items, and enemies near the mouth are hit and lifted. */
    private static void finishPlunge(ServerPlayer p, Blade b, long now) {
        Plunge pl = b.plunge;
        b.plunge = null;
        ServerLevel level = b.level;
        Vec3 rim = Vec3.atBottomCenterOf(pl.top.above());
        List<BlockState> old = List.copyOf(b.blocks);

        if (!pl.cut.isEmpty()) {
            // cut is in dig order, shallowest first, so its last keep entries are the deepest.
            // keep is the blade's size, at least GATHER_LEAST, but never more than was cut. With
            // 60 cut and 25 held, cut[35..59] reversed forms the blade and cut[0..34] drops. With
            // only 4 cut, the blade is re-forged from those 4.
            int keep = Math.min(pl.cut.size(), Math.max(b.blocks.size(), GATHER_LEAST));
            List<BlockState> reforged = new ArrayList<>(pl.cut.subList(pl.cut.size() - keep, pl.cut.size()));
            Collections.reverse(reforged);    // deepest first.
            /* What the blade does not keep drops as items at the mouth. */
            List<BlockState> spare = pl.cut.subList(0, pl.cut.size() - keep);
            // spare and spareAt cover the same index range, so each dropped state is paired with
            // the position it was cut from.
            List<BlockPos> spareAt = pl.dug.subList(0, pl.cut.size() - keep);
            b.blocks.clear();
            b.blocks.addAll(reforged);
            b.edge = edge(b);
            // The old blade becomes a mound at the shaft mouth, due at once, so the next upkeep
            // tick raises it. When nothing was cut, the blade keeps its stone and no mound is
            // made.
            MOUNDS.add(new Mound(level, b.owner, rim, old, now));
            // Drops are worked out as if the block were mined with an iron pickaxe, so
            // tool-dependent loot applies.
            ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
            for (int i = 0; i < spare.size(); i++) {
                BlockState s = spare.get(i);
                for (ItemStack drop : Block.getDrops(s, level, spareAt.get(i), null, p, pick)) {
                    drop(level, rim, drop);
                }
            }
        }

        Vec3 at = rim.add(0, 0.5, 0);
        List<Vec3> hits = new ArrayList<>();
        for (LivingEntity e : ArtsTargets.enemies(p, at, ERUPT_RADIUS + 1.0, 32)) {
            // The query reaches one block further. This test keeps foes whose centre lies within
            // the radius plus half their width.
            if (e.distanceToSqr(at) > (ERUPT_RADIUS + e.getBbWidth() * 0.5) * (ERUPT_RADIUS + e.getBbWidth() * 0.5)) {
                continue;
            }
            if (!ArtsTargets.hit(p, SPELL, e, at, ERUPT_DAMAGE, ArtsDamage.FORCE)) {
                continue;
            }
            if (!ArtsTargets.boss(e)) { // bosses are not lifted.
                e.push(0.0, 0.55, 0.0);
            }
            e.hurtMarked = true;
            if (b.tier >= 1) {
                edge(p, b, e, now);
            }
            if (hits.size() < 32) {
                hits.add(e.getBoundingBox().getCenter());
            }
        }

        // cut.get(0) is the first and shallowest block cut. Air is shown as dirt, so the visual
        // always gets a real block.
        BlockState ground = pl.cut.isEmpty() ? level.getBlockState(pl.top) : pl.cut.get(0);
        List<Vec3> points = new ArrayList<>();
        /* First point: ground block id, layers dug, enemies hit; then the blade's block ids. */
        points.add(new Vec3(Block.getId(ground.isAir() ? Blocks.DIRT.defaultBlockState() : ground), pl.layer, hits.size()));
        // At most 64 points, counting the leading one.
        for (int i = 0; i < b.blocks.size() && points.size() < 64; i++) {
            points.add(new Vec3(Block.getId(b.blocks.get(i)), 0, 0));
        }
        ArtsVisuals.finish(pl.effect, 8);
        ArtsVisuals.make(level, STYLE).part(ERUPT).owner(p).target(p).power(b.mastery, b.tier)
                .at(rim).radius(ERUPT_RADIUS).vector(new Vec3(0, pl.layer, b.edge)).duration(40)
                .points(points).send();
        ArtsTargets.sound(level, rim, SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 0.70F);
        ArtsTargets.sound(level, rim, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.6F, 0.50F);
        ArtsTargets.sound(level, rim, SoundEvents.DEEPSLATE_BREAK, 1.6F, 0.50F);
        refresh(b, b.lastStrike, -1);
    }

    private static void drop(ServerLevel level, Vec3 at, ItemStack stack) {
        ItemEntity item = new ItemEntity(level, at.x, at.y + 0.3, at.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /* Unforming. */

    private static void end(Blade b, @Nullable ServerPlayer p) {
        // The two-argument remove drops the entry only while the map still holds this very blade.
        BLADES.remove(b.owner, b);
        ServerLevel level = b.level;
        long now = level.getGameTime();

        /* A plunge in progress drops what it cut at the mouth of the shaft. */
        Plunge pl = b.plunge;
        if (pl != null) {
            b.plunge = null;
            // A plunge's cut stone comes out at the shaft mouth as items; the blade's own stone
            // still becomes a mound below.
            ArtsVisuals.finish(pl.effect, 8);
            Vec3 rim = Vec3.atBottomCenterOf(pl.top.above());
            ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
            for (int i = 0; i < pl.cut.size(); i++) {
                for (ItemStack drop : Block.getDrops(pl.cut.get(i), level, pl.dug.get(i), null, p, pick)) {
                    drop(level, rim, drop);
                }
            }
        }

        /* The mound goes a short way to the caster's side - or, if the caster is not here, where
         * they last were. */
        Vec3 at = b.last;
        // A caster who is gone or in another level gets the mound at the last recorded position.
        // The side direction is the flat look turned a quarter; looking straight up or down falls
        // back to +x.
        if (p != null && p.serverLevel() == level) {
            Vec3 look = p.getLookAngle();
            Vec3 side = new Vec3(-look.z, 0, look.x);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0, 0) : side.normalize();
            at = p.position().add(side.scale(1.8));
        }
        MOUNDS.add(new Mound(level, b.owner, at, List.copyOf(b.blocks), now + MOUND_DELAY));

        ArtsVisuals.finish(b.effect, at, END_FADE);
        ArtsTargets.sound(level, at, SoundEvents.DEEPSLATE_BREAK, 1.5F, 0.55F);
        ArtsTargets.sound(level, at, SoundEvents.GRAVEL_BREAK, 1.2F, 0.60F);
    }

    /** Raise a mound bottom-up around where it stood, if the owner is present in that level; whatever
     *  finds no place drops as items. */
    static void mound(ServerLevel level, @Nullable ServerPlayer p, Vec3 at, List<BlockState> states) {
        ArrayDeque<BlockState> left = new ArrayDeque<>(states);
        // Blocks are only placed while the owner is in this level; otherwise everything drops.
        boolean may = p != null && p.serverLevel() == level;
        if (may) {
            BlockPos base = BlockPos.containing(at);
            BlockPos ground = ArtsBlast.surface(level, base, 3);
            BlockPos floor = ground == null ? base : ground.above();
            // Four layers of shrinking discs. Radii 2.6, 1.85, 1.1 and 0.35 give 21, 9, 5 and 1
            // spots, so at most 36 blocks are placed. The rest of a blade holding up to 64 always
            // drops.
            for (int layer = 0; layer < 4 && !left.isEmpty(); layer++) {
                double r = 2.6 - layer * 0.75;      // narrower each layer up.
                List<BlockPos> spots = new ArrayList<>();
                int ri = (int) Math.ceil(r);
                for (int dx = -ri; dx <= ri; dx++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        if (dx * dx + dz * dz <= r * r + 0.01) {
                            spots.add(floor.offset(dx, layer, dz));
                        }
                    }
                }
                // Nearest the centre first, so a short mound stays compact.
                spots.sort(Comparator.comparingDouble(q -> q.distSqr(floor)));
                for (BlockPos pos : spots) {
                    if (left.isEmpty()) {
                        break;
                    }
                    BlockState here = level.getBlockState(pos);
                    BlockState below = level.getBlockState(pos.below());
                    // A spot needs a solid, non-replaceable block below, so an upper layer stands
                    // only on ground or on blocks already placed. Spots with fluid or a living
                    // entity in them are skipped.
                    if (!here.canBeReplaced() || !here.getFluidState().isEmpty() || below.isAir() || below.canBeReplaced()
                            || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()
                            || !ArtsTargets.safeBlock(p, pos)) {
                        continue;
                    }
                    level.setBlock(pos, left.poll(), Block.UPDATE_ALL);
                }
            }
        }
        /* Whatever found no room comes out as items: the block's own item, or its loot if it has none. */
        for (BlockState s : left) {
            Item item = s.getBlock().asItem();
            if (item == Items.AIR) {
                for (ItemStack d : Block.getDrops(s, level, BlockPos.containing(at), null)) {
                    drop(level, at, d);
                }
            } else {
                drop(level, at, new ItemStack(item));
            }
        }
    }

    /* Drawing stone. */

    /** The blocks a blade may draw: inside reach, exposed (a quarry takes the face, not the core),
     *  nearest first. */
    static List<BlockPos> gather(ServerPlayer p, int want) {
        ServerLevel level = p.serverLevel();
        Vec3 center = p.position().add(0, 1.0, 0);
        BlockPos feet = p.blockPosition();
        List<AABB> guards = guards(p);
        // Scans the whole cube of side 13 around the feet, with distance measured from one block
        // above the feet. The want limit applies only after sorting, so the nearest blocks win.
        int r = (int) Math.ceil(GATHER_RADIUS);
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-r, -r, -r), feet.offset(r, r, r))) {
            if (Vec3.atCenterOf(pos).distanceToSqr(center) > GATHER_RADIUS * GATHER_RADIUS) {
                continue;
            }
            BlockState s = level.getBlockState(pos);
            if (s.isAir() || under(guards, pos) || !exposed(level, pos) || !takeable(p, level, pos, s)) {
                continue;
            }
            found.add(pos.immutable());
        }
        found.sort(Comparator.comparingDouble(q -> Vec3.atCenterOf(q).distanceToSqr(center)));
        return found.size() > want ? new ArrayList<>(found.subList(0, want)) : found;
    }

    /** Whether the blade may take this block: a solid, full, breakable block of limited hardness that
     *  is not an ore or otherwise protected. */
    static boolean takeable(ServerPlayer p, ServerLevel level, BlockPos pos, BlockState s) {
        if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity()) {
            return false;
        }
        float hardness = s.getDestroySpeed(level, pos);
        if (hardness < 0 || hardness > HARDNESS_MOST) {
            return false;       // unbreakable or too hard.
        }
        /* Whole blocks only: no slabs, stairs or fences. */
        if (!s.isCollisionShapeFullBlock(level, pos)) {
            return false;
        }
        if (s.is(Tags.Blocks.ORES) || s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN)
                || s.is(Blocks.BUDDING_AMETHYST) || s.getBlock() instanceof InfestedBlock) {
            return false;
        }
        if (ArtsBlast.spared(s, level, pos) || ArtsTerrain.tracked(level, pos)) {
            return false;
        }
        if (ProtectionShields.protects(level, pos)) {
            return false;
        }
        return ArtsTargets.safeBlock(p, pos);
    }

    /** Does any face of the block touch air or a non-full block? */
    private static boolean exposed(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState s = level.getBlockState(n);
            if (s.isAir() || !s.isCollisionShapeFullBlock(level, n)) {
                return true;
            }
        }
        return false;
    }

    /** Boxes of the caster and nearby allies; the blocks under them are never taken. */
    private static List<AABB> guards(ServerPlayer p) {
        List<AABB> out = new ArrayList<>();
        out.add(p.getBoundingBox());
        for (LivingEntity a : ArtsTargets.allies(p, p.position(), 16.0, false, 16)) {
            out.add(a.getBoundingBox());
        }
        return out;
    }

    private static boolean under(List<AABB> guards, BlockPos pos) {
        for (AABB g : guards) {
            // A block counts as under a box when it lies below the box's bottom, at any depth, and
            // overlaps it sideways within a 0.3-block margin.
            if (pos.getY() < g.minY + 0.01 && pos.getX() + 1 > g.minX - 0.3 && pos.getX() < g.maxX + 0.3
                    && pos.getZ() + 1 > g.minZ - 0.3 && pos.getZ() < g.maxZ + 0.3) {
                return true;
            }
        }
        return false;
    }

    /** What the blade forms on: a sword, axe, mace or trident. */
    static boolean weapon(ItemStack s) {
        Item item = s.getItem();
        // An empty stack is refused whatever its item.
        return !s.isEmpty() && (item instanceof SwordItem || item instanceof AxeItem
                || item instanceof MaceItem || item instanceof TridentItem);
    }

    /* Reading the blade. */

    /** The blade's edge: the most numerous material among its blocks, from tier 1 up. */
    static int edge(Blade b) {
        // Below tier 1 there is never an edge.
        if (b.tier < 1 || b.blocks.isEmpty()) {
            return NONE;
        }
        int[] count = new int[5];
        for (BlockState s : b.blocks) {
            count[material(s)]++;
        }
        int best = NONE;
        for (int k = 1; k < count.length; k++) {
            // The test is strict, so on a tie the lower number wins, and NONE beats every material
            // it ties with. For example, 10 unmatched blocks and 8 stone give NONE.
            if (count[k] > count[best]) {
                best = k;
            }
        }
        return best;
    }

    /** The material a block counts as; order matters, ice is checked first. */
    static int material(BlockState s) {
        if (s.is(BlockTags.ICE)) {
            return ICE;
        }
        if (s.is(Blocks.NETHERRACK) || s.is(Blocks.MAGMA_BLOCK)) {
            return EMBER;
        }
        if (s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL)) {
            return GRIT;
        }
        if (s.is(BlockTags.BASE_STONE_OVERWORLD)) {
            return STONE;
        }
        /* Other stone is read by name; a few stone-named blocks are excluded. */
        String name = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        // These names are tested before the generic "stone" match, which they would otherwise
        // pass.
        if (name.contains("sandstone") || name.contains("blackstone") || name.contains("glowstone")
                || name.contains("redstone") || name.contains("end_stone")) {
            return NONE;
        }
        return name.contains("stone") || name.contains("cobble") || name.contains("deepslate")
                || name.contains("tuff") || name.startsWith("polished_") ? STONE : NONE;
    }

    /** The held blocks as {block id, count} points, most numerous first, capped. */
    private static List<Vec3> materials(Blade b) {
        LinkedHashMap<Integer, Integer> counts = new LinkedHashMap<>();
        for (BlockState s : b.blocks) {
            counts.merge(Block.getId(s), 1, Integer::sum);
        }
        List<Vec3> out = new ArrayList<>();
        // The sort is stable, so equal counts keep the order in which they were first seen. At
        // most 48 materials are listed.
        counts.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(48)
                .forEach(e -> out.add(new Vec3(e.getKey(), e.getValue(), 0)));
        return out;
    }

    /** The blade visual's points: swing and plunge times relative to birth and the edge, then the materials. */
    private static List<Vec3> states(Blade b, long born, long swing, long plunge) {
        List<Vec3> out = new ArrayList<>();
        // Times are relative to the visual's birth; NEVER marks a swing or plunge that has not
        // happened.
        out.add(new Vec3(swing < 0 ? NEVER : swing - born, b.edge, plunge < 0 ? NEVER : plunge - born));
        out.addAll(materials(b));
        return out;
    }

    private static void refresh(Blade b, long swing, long plunge) {
        ArtsVisuals.Effect e = ArtsVisuals.current(b.effect);
        // Nothing to update once the visual is gone.
        if (e == null) {
            return;
        }
        ArtsVisuals.Effect updated = new ArtsVisuals.Effect(e.dimension(), e.id(), e.owner(), e.target(), e.style(),
                e.part(), e.phase(), e.mastery(), e.tier(), e.origin(), e.vector(), b.length(), e.born(),
                e.duration(), e.seed(), states(b, e.born(), swing, plunge));
        ArtsVisuals.update(updated, b.level);
    }

    /* Upkeep. */

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the guarded run on ticks with no upkeep to do.
        if (TIMED.isEmpty() && SLIDING.isEmpty() && MOUNDS.isEmpty()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            for (Iterator<Timed> it = TIMED.iterator(); it.hasNext(); ) {
                Timed t = it.next();
                // Each record is timed by its own level's clock.
                if (t.level.getGameTime() < t.until) {
                    continue;
                }
                it.remove();
                if (t.level.getEntity(t.entity) instanceof LivingEntity e && e.getAttribute(t.attribute) != null) {
                    e.getAttribute(t.attribute).removeModifier(t.id);
                }
            }
            for (Iterator<Map.Entry<UUID, Long>> it = SLIDING.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<UUID, Long> s = it.next();
                LivingEntity e = null;
                // The entity is looked up in every level, so a slide follows it across levels.
                for (ServerLevel level : server.getAllLevels()) {
                    if (level.getEntity(s.getKey()) instanceof LivingEntity l) {
                        e = l;
                        break;
                    }
                }
                if (e == null || !e.isAlive() || e.level().getGameTime() >= s.getValue()) {
                    it.remove();
                    continue;
                }
                if (e.onGround()) {
                    Vec3 v = e.getDeltaMovement();
                    double h = Math.sqrt(v.x * v.x + v.z * v.z);
                    // Ground speed is pushed toward 0.45 blocks a tick, raised by at most 1.45
                    // times. At 0.2 it becomes 0.29, 0.4 becomes 0.45, and 0.6 is slowed to 0.45.
                    // Nearly still foes are left alone; the max() only keeps the division finite.
                    double k = Math.min(1.45, 0.45 / Math.max(h, 0.0001));
                    if (h > 0.01) {
                        e.setDeltaMovement(v.x * k, v.y, v.z * k);
                        e.hurtMarked = true;
                    }
                }
            }
            for (Iterator<Mound> it = MOUNDS.iterator(); it.hasNext(); ) {
                Mound m = it.next();
                if (m.level.getGameTime() < m.due) {
                    continue;
                }
                it.remove();
                // An owner who is not online comes back as null, so the whole mound drops as
                // items.
                mound(m.level, server.getPlayerList().getPlayer(m.owner), m.at, m.states);
            }
        });
    }

    /** Shutdown: blades end, pending mounds are raised, timed modifiers are removed. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Guard.always(FEATURE, () -> {
            // A copy, because end removes entries from BLADES.
            for (Blade b : List.copyOf(BLADES.values())) {
                ServerPlayer p = event.getServer().getPlayerList().getPlayer(b.owner);
                ArtsTasks.cancel(b.task);
                // Cancelling may already have ended the blade through its end callback; this keeps
                // it from ending twice.
                if (BLADES.containsKey(b.owner)) {
                    end(b, p);
                }
            }
            // This runs after the blades end, so the mounds they just queued are raised too.
            // Owners who are not online get their stone as items.
            for (Mound m : List.copyOf(MOUNDS)) {
                mound(m.level, event.getServer().getPlayerList().getPlayer(m.owner), m.at, m.states);
            }
            MOUNDS.clear();
            for (Timed t : TIMED) {
                if (t.level.getEntity(t.entity) instanceof LivingEntity e && e.getAttribute(t.attribute) != null) {
                    e.getAttribute(t.attribute).removeModifier(t.id);
                }
            }
            TIMED.clear();
            SLIDING.clear();
            BLADES.clear();
        });
    }

    /** One blade, from outside. Read-only. */
    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> out = new LinkedHashMap<>();
        Blade b = BLADES.get(p.getUUID());
        out.put("formed", b != null);
        if (b != null) {
            out.put("blocks", b.blocks.size());
            out.put("cap", b.cap);
            // Rounded to two decimals.
            out.put("length", Math.round(b.length() * 100) / 100.0);
            out.put("damage", b.damage);
            out.put("edge", b.edge);
            out.put("tier", b.tier);
            out.put("mastery", b.mastery);
            out.put("swings", b.swings);
            out.put("hits", b.hits);
            out.put("sheared", b.sheared);
            // Ticks left in the blade's life.
            out.put("left", b.task == null ? 0 : b.task.duration - b.task.age());
            out.put("plunging", b.plunge != null);
            if (b.plunge != null) {
                out.put("layer", b.plunge.layer);
                out.put("dug", b.plunge.dug.size());
                out.put("halted", b.plunge.halted);
            }
        }
        out.put("mounds", MOUNDS.size());
        out.put("timed", TIMED.size());
        return out;
    }
}
