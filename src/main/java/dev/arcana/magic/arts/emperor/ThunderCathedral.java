package dev.arcana.magic.arts.emperor;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Thunder Cathedral: a ring of lightning spires around an aimed point. Each spire banks
 * charge and strikes enemies inside the ring; from tier 1 allies can travel between spires
 * and the spire feet give a redstone signal, and from tier 2 the cathedral ends in a storm
 * that spends all banked charge.
 */
@EventBusSubscriber(modid = "arcana")
public final class ThunderCathedral {
    public static final String SPELL = "arcana:thunder_cathedral";
    public static final int STYLE = 301;
    public static final int FIELD = 0, BOLT = 1, TRAVEL = 2, STORM = 3;

    public static final double HEIGHT = 26.0;

    /** Height of the cloud above the ground; also the vertical reach of the cathedral. */
    public static final double CLOUD = 38.0;
    /** Cast range. */
    static final double RANGE = 48.0;
    static final int STORM_TICKS = 120;
    static final int CALL_COST = 3;
    static final int SPACING = 8;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.POINT, RANGE,
            ThunderCathedral::release);

    static {
        ArtsRecast.register(SPELL, ThunderCathedral::recast);
    }

    private static final Map<UUID, Cathedral> BY_OWNER = new HashMap<>();
    /** Entity UUID → game time until which it cannot travel again. */
    private static final Map<UUID, Long> TRAVELLED = new HashMap<>();
    /** Redstone-powered cells per level, read through {@link #powered}. */
    private static final Map<ServerLevel, Set<BlockPos>> POWER = new IdentityHashMap<>();

    private ThunderCathedral() {}

    /**
     * Example: mastery 0 gives 6 pillars and mastery 5 gives 8, since the division rounds down.
     */
    public static int pillars(int mastery) {
        return 6 + mastery / 2;
    }

    public static double radius(int mastery) {
        return 20.0 + 1.2 * mastery;
    }

    public static int lifeTicks(int mastery) {
        // Example: mastery 0 gives 600 ticks and mastery 10 gives 1000 ticks.
        return 20 * (30 + 2 * mastery);
    }

    public static int interval(int mastery) {
        // Example: mastery 0 gives a bolt every 40 ticks per pillar and mastery 10 every 20.
        return 40 - 2 * mastery;
    }

    /** Charge a pillar can hold. */
    public static int capacity(int mastery) {
        return 8 + mastery;
    }

    /** Damage of a pillar's automatic bolt. */
    public static float boltDamage(int mastery, int tier) {
        return (float) (14 + 1.2 * mastery);
    }

    /** Damage of a bolt called down with recast. */
    public static float calledDamage(int mastery, int tier) {
        return 40f;
    }

    /** Damage of each storm strike. */
    public static float stormDamage(int mastery) {
        return 16 + mastery;
    }

    /** Pillar {@code i}'s rise begins at tick {@code riseDelay}. */
    public static int riseDelay(int seed, int i) {
        // Each pillar's rise tick is scaled from its own hash, so for hash values below 1 the
        // rises fall within the first 16 ticks.
        return (int) (ArtsBlast.hash(seed, i + 80) * 16);
    }

    static final class Cathedral {
        final UUID owner, visual = UUID.randomUUID();
        final ServerLevel level;
        final Vec3 center;
        final double radius;
        final List<Vec3> bases;
        /** Banked charge per pillar. */
        final double[] charge;
        final int mastery, tier, seed;
        ArtsTasks.Task task;
        int stormAge = -1, bolts;
        UUID stormVisual;
        long lastCall;
        List<LivingEntity> allies = List.of();
        /** The cells this cathedral currently powers; diffed against its level's {@link #POWER} set. */
        Set<BlockPos> poweredCells = Set.of();
        /** entity id → last bolt tick. */
        final Map<Integer, Long> struck = new HashMap<>();

        Cathedral(ServerPlayer owner, Vec3 center, double radius, List<Vec3> bases, int mastery, int tier,
                  int seed) {
            this.owner = owner.getUUID();
            this.level = owner.serverLevel();
            this.center = center;
            this.radius = radius;
            this.bases = bases;
            this.charge = new double[bases.size()];
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
            // Every pillar starts with 2 charge, so bolts can fire before the first recharge.
            Arrays.fill(charge, 2.0);
        }

        Vec3 crown(int i) {
            // The crown is 24.5 blocks above a pillar's base. Bolts and travel visuals start from
            // it.
            return bases.get(i).add(0, 24.5, 0);
        }

        boolean inside(Vec3 at, double margin) {
            double dx = at.x - center.x, dz = at.z - center.z;
            return dx * dx + dz * dz <= (radius + margin) * (radius + margin)
                    && Math.abs(at.y - center.y) < CLOUD;
        }
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        // Only one cathedral per owner is kept. The old one's task is cancelled before the new one
        // replaces it in BY_OWNER.
        Cathedral old = BY_OWNER.get(p.getUUID());
        if (old != null) {
            ArtsTasks.cancel(old.task);
        }
        Vec3 aimed = cast.point == null ? p.position() : cast.point;
        Vec3 center = new Vec3(aimed.x, top(level, aimed.x, aimed.z, aimed.y), aimed.z);
        int m = cast.mastery;
        int n = pillars(m);
        int seed = cast.seed();
        double r = radius(m);
        ArrayList<Vec3> bases = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Pillars are spread evenly around the ring, each with an angle jitter of up to ±0.175
            // rad. Example: 6 pillars start 60° apart.
            double angle = i * Math.PI * 2 / n + (ArtsBlast.hash(seed, i) - 0.5) * 0.35;
            // Each pillar stands between 84% and 100% of the radius from the centre. Example: at
            // mastery 0, r is 20, so the distance is between 16.8 and 20.
            double reach = r * (0.84 + 0.16 * ArtsBlast.hash(seed, i + 40));
            double x = center.x + Math.cos(angle) * reach;
            double z = center.z + Math.sin(angle) * reach;
            bases.add(new Vec3(x, top(level, x, z, center.y), z));
        }
        // The bases list is copied into an unmodifiable list before the cathedral keeps it.
        Cathedral c = new Cathedral(p, center, r, List.copyOf(bases), m, cast.tier, seed);
        BY_OWNER.put(p.getUUID(), c);

        int life = lifeTicks(m);
        ArtsVisuals.make(level, STYLE).id(c.visual).part(FIELD).owner(p).power(m, cast.tier)
                .at(center).radius(r).seed(seed).points(c.bases).duration(life + (cast.tier >= 2 ? 120 : 0) + 40).live();
        ArtsTargets.sound(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, 6.0F, 0.55F);
        ArtsTargets.sound(level, center, SoundEvents.BEACON_ACTIVATE, 4.0F, 0.5F);
        ArtsTargets.sound(p, p.position(), SoundEvents.TRIDENT_THUNDER.value(), 2.0F, 0.7F);
        // The extra 120 ticks equal STORM_TICKS, so the task still runs for the whole storm that
        // starts at age == life.
        c.task = ArtsTasks.start(p, SPELL, life + (cast.tier >= 2 ? 120 : 0),
                (t, caster, age) -> step(c, caster, age, life),
                (t, caster, reason) -> end(c, reason));
    }

    static double top(ServerLevel level, double x, double z, double fallback) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Chunk coordinates are block coordinates shifted right by 4. An unloaded chunk is never
        // touched; the fallback height is used instead.
        if (!level.hasChunk(bx >> 4, bz >> 4)) {
            return fallback;
        }
        return StarfallGarden.ground(level, x, z, fallback);
    }

    private static boolean step(Cathedral c, ServerPlayer caster, int age, int life) {
        ServerLevel level = c.level;
        // The rise: each pillar bursts at its base when its delay comes up.
        for (int i = 0; i < c.bases.size(); i++) {
            if (age == riseDelay(c.seed, i)) {
                Vec3 base = c.bases.get(i);
                ArtsBlast.blast(caster, base, 6f + c.mastery * 0.4f, 2.2f, c.tier, SPELL);
                ArtsTargets.sound(level, base, SoundEvents.LIGHTNING_BOLT_IMPACT, 3.0F,
                        0.6F + 0.1F * (float) ArtsBlast.hash(c.seed, i));
            }
        }
        if (age % 20 == 0) {
            // Forget old strikes so the map does not grow without bound.
            if (age % 200 == 0) {
                // Pruning happens every 200 ticks and drops strikes older than 200 ticks. The
                // repeat check only needs the last 8 ticks.
                c.struck.values().removeIf(t -> t < c.level.getGameTime() - 200);
            }
            // Recharge pauses during the storm, which has emptied the banks.
            if (c.stormAge < 0) {
                // Passive recharge of every pillar, up to its capacity.
                for (int i = 0; i < c.charge.length; i++) {
                    // Each pillar gains 1 charge per second up to capacity. Example: at mastery 0
                    // the capacity is 8.
                    c.charge[i] = Math.min(capacity(c.mastery), c.charge[i] + 1);
                }
            }
            c.allies = ArtsTargets.allies(caster, c.center, c.radius + 12, true, 64);
            if (c.tier >= 1) {
                power(c, true);
            }
            if (age % 60 == 0) {
                ArtsTargets.sound(level, c.center.add(0, 22.8, 0),
                        SoundEvents.LIGHTNING_BOLT_THUNDER, 2.5F, 0.45F);
            }
        }
        // Per-pillar bolts draw on that pillar's own held charge, staggered per pillar.
        if (c.stormAge < 0 && age >= 20) {
            int every = interval(c.mastery);
            for (int i = 0; i < c.bases.size(); i++) {
                // Each pillar gets a fixed phase offset from its own hash, so pillars fire on
                // different ticks. Example: with mastery 0, every is 40, and a hash of 0.5 makes
                // this pillar fire when age + 20 is a multiple of 40, i.e. at ages 20, 60 and 100.
                // A pillar with less than one charge, or with no target, skips its slot.
                if ((age + (int) (ArtsBlast.hash(c.seed, i + 120) * every)) % every != 0 || c.charge[i] < 1) {
                    continue;
                }
                LivingEntity target = nearestEnemy(caster, c, i);
                if (target == null) {
                    continue;
                }
                c.charge[i] -= 1;
                Vec3 to = target.getBoundingBox().getCenter();
                // The end point is 1.5 blocks past the target's centre, along the bolt's
                // direction.
                bolt(caster, c, c.crown(i), to.add(to.subtract(c.crown(i)).normalize().scale(1.5)),
                        boltDamage(c.mastery, c.tier), 2.2F, 0.35F);
            }
        }
        if (c.tier >= 1 && age % 4 == 0) {
            travel(caster, c);
        }
        // The storm starts only once, when the cathedral's life runs out. stormAge stops being
        // negative after that.
        if (c.tier >= 2 && c.stormAge < 0 && age >= life) {
            startStorm(caster, c, age);
        }
        // Before the storm the task always keeps running. After the storm starts, storm() returns
        // false once STORM_TICKS have passed, and that ends the task.
        return c.stormAge < 0 ? true : storm(caster, c, age - c.stormAge);
    }

    /** The first enemy near a pillar's crown that is inside the cathedral and was not struck
     *  in the last 8 ticks; it is marked as struck now. */
    private static LivingEntity nearestEnemy(ServerPlayer caster, Cathedral c, int pillar) {
        Vec3 crown = c.crown(pillar);
        long now = c.level.getGameTime();
        // The search is centred 15.6 blocks below the crown with 1.4 times the cathedral radius.
        // inside() then filters the results to the ring.
        for (LivingEntity e : ArtsTargets.enemies(caster, crown.add(0, -15.6, 0), c.radius * 1.4, 8)) {
            // The default of -100 lets an entity that has never been struck pass the 8-tick check.
            if (!c.inside(e.position(), 3) || c.struck.getOrDefault(e.getId(), -100L) > now - 8) {
                continue;
            }
            c.struck.put(e.getId(), now);
            return e;
        }
        return null;
    }

    /**
     * One bolt from one point to another: each ray segment is drawn, and the impact damages and
     * ignites the target and blasts the spot. {@code crater} sizes both the visual and the blast.
     */
    static void bolt(ServerPlayer owner, Cathedral c, Vec3 from, Vec3 to, float damage, float crater, float splash) {
        ServerLevel level = owner.serverLevel();
        int tier = c.tier;
        SpellRays.fire(owner, from, to, 0.3, damage, segment -> ArtsVisuals.make(level, STYLE)
                .part(BOLT).owner(segment.owner()).power(c.mastery, tier)
                .at(segment.to()).points(List.of(segment.from(), segment.to())).radius(crater).duration(14)
                .seed(level.random.nextInt()).send(), impact -> {
            Vec3 at = impact.contact().at();
            LivingEntity hit = impact.contact().target();
            if (hit != null) {
                ArtsTargets.hit(impact.owner(), SPELL, hit, impact.from(), damage, ArtsDamage.STORM);
                hit.igniteForSeconds(3.0F);
            }
            ArtsBlast.blast(impact.owner(), at, damage * splash, crater, tier, SPELL);
            ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 3.0F,
                    0.85F + level.random.nextFloat() * 0.3F);
        }, AuraAttack.beam(SPELL));
        ArtsTargets.sound(level, from, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.5F,
                1.1F + level.random.nextFloat() * 0.4F);
        c.bolts++;
    }

    private static void travel(ServerPlayer caster, Cathedral c) {
        long now = c.level.getGameTime();
        // Expired cooldowns are dropped first, so the map only holds entities still waiting.
        TRAVELLED.values().removeIf(until -> until <= now);
        for (LivingEntity e : c.allies) {
            if (!(e instanceof Player) || !e.isShiftKeyDown() || !e.isAlive() || e.level() != c.level
                    || TRAVELLED.getOrDefault(e.getUUID(), 0L) > now) {
                continue;
            }
            if (e instanceof ServerPlayer sp && !RealmTravel.canTravel(sp)) {
                continue;
            }
            int from = -1;
            for (int i = 0; i < c.bases.size(); i++) {
                Vec3 b = c.bases.get(i);
                double dx = e.getX() - b.x, dz = e.getZ() - b.z;
                // A player counts as at a spire within 2.8 blocks horizontally and 3 blocks
                // vertically of its base.
                if (dx * dx + dz * dz < 2.8 * 2.8 && Math.abs(e.getY() - b.y) < 3) {
                    from = i;
                    break;
                }
            }
            if (from < 0) {
                continue;
            }
            // Aim names the destination: the spire within a ±14° cone that best matches the
            // look direction. Nothing in the cone, nothing moves.
            Vec3 eye = e.getEyePosition();
            Vec3 look = e.getLookAngle();
            int to = -1;
            // The threshold starts at cos 14°, so only spires inside the cone can win. The one
            // with the largest dot product is chosen.
            double best = Math.cos(Math.toRadians(14));
            for (int i = 0; i < c.bases.size(); i++) {
                if (i == from) {
                    continue;
                }
                // The aim is taken at a point 3 blocks above the base rather than at its foot.
                Vec3 toward = c.bases.get(i).add(0, 3, 0).subtract(eye).normalize();
                double dot = toward.dot(look);
                if (dot > best) {
                    best = dot;
                    to = i;
                }
            }
            if (to < 0) {
                continue;
            }
            Vec3 landing = landing(c.level, c.bases.get(to), c.center);
            if (landing == null) {
                continue;
            }
            Vec3 start = e.position();
            if (e instanceof ServerPlayer sp) {
                // A server player is moved through its connection so the client's position is
                // updated too.
                sp.connection.teleport(landing.x, landing.y, landing.z, sp.getYRot(), sp.getXRot());
            } else {
                e.teleportTo(landing.x, landing.y, landing.z);
            }
            // Momentum and fall distance are cleared so the jump neither carries speed nor causes
            // fall damage on landing.
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0;
            // Travel is checked every 4 ticks, and this 30-tick cooldown stops an immediate hop
            // back.
            TRAVELLED.put(e.getUUID(), now + 30);
            ArtsVisuals.make(c.level, STYLE).part(TRAVEL).owner(caster).power(c.mastery, c.tier)
                    .at(landing).radius(2.0)
                    .points(List.of(start.add(0, 1, 0), c.crown(from), c.crown(to), landing.add(0, 1, 0)))
                    .duration(16).send();
            ArtsTargets.sound(c.level, start, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5F, 1.6F);
            ArtsTargets.sound(c.level, landing, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4F, 1.8F);
        }
    }

    /**
     * Ground-level exit beside a spire, searched at four offsets along the line toward the
     * centre; null if none has room to stand.
     */
    private static Vec3 landing(ServerLevel level, Vec3 base, Vec3 center) {
        Vec3 inward = new Vec3(center.x - base.x, 0, center.z - base.z);
        // A base that lies on the centre has no inward direction, so +x is used instead.
        inward = inward.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : inward.normalize();
        // Offsets are tried in this order of preference. The first one with room is used.
        for (double step : new double[]{1.6, 2.4, 1.0, 3.2}) {
            Vec3 at = base.add(inward.scale(step));
            BlockPos feet = BlockPos.containing(at.x, top(level, at.x, at.z, at.y), at.z);
            // A landing needs empty collision at the feet and at head height, and a solid block
            // below.
            if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                    && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                return new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
            }
        }
        return null;
    }

    /**
     * Powers (or, with {@code on} false, unpowers) the cells at each spire foot. Each call
     * diffs this cathedral's cells against the level's live set, removing only its old cells
     * and adding its new ones, so other cathedrals' cells are left alone. The result is what
     * {@link #powered} reads.
     */
    private static void power(Cathedral c, boolean on) {
        ServerLevel level = c.level;
        HashSet<BlockPos> mine = new HashSet<>();
        if (on) {
            for (Vec3 b : c.bases) {
                // The cell just below the surface and the surface cell itself are both powered.
                BlockPos ground = BlockPos.containing(b.x, top(level, b.x, b.z, b.y) - 1, b.z);
                mine.add(ground);
                mine.add(ground.above());
            }
        }
        Set<BlockPos> old = c.poweredCells;
        Set<BlockPos> cells = POWER.computeIfAbsent(level, l -> new HashSet<>());
        // Only this cathedral's previous cells are removed before its new ones are added, so cells
        // other cathedrals in the same level added stay powered.
        cells.removeAll(old);
        cells.addAll(mine);
        c.poweredCells = mine;
        // An empty set is dropped so the level has no entry at all. This lets powered() return
        // early when no level has power.
        if (cells.isEmpty()) {
            POWER.remove(level);
        }
        // Wake only blocks whose power actually changed — entering or leaving `mine`. The
        // intersection didn't toggle, so it doesn't re-fire a wire that was already charged.
        HashSet<BlockPos> changed = new HashSet<>(old);
        changed.addAll(mine);
        HashSet<BlockPos> same = new HashSet<>(old);
        same.retainAll(mine);
        changed.removeAll(same);
        for (BlockPos pos : changed) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            level.updateNeighborsAt(pos, Blocks.REDSTONE_BLOCK);
            for (Direction side : Direction.values()) {
                if (level.hasChunkAt(pos.relative(side))) {
                    level.updateNeighborsAt(pos.relative(side), Blocks.REDSTONE_BLOCK);
                }
            }
        }
    }

    /**
     * Whether a cell is powered by a live cathedral.
     */
    public static boolean powered(SignalGetter level, BlockPos pos) {
        // This check is reached for redstone queries. The empty-map test returns early when no
        // cathedral anywhere is powering cells.
        return level instanceof ServerLevel server && !POWER.isEmpty()
                && POWER.getOrDefault(server, Set.of()).contains(pos);
    }

    static boolean recast(ServerPlayer p) {
        Cathedral c = BY_OWNER.get(p.getUUID());
        // The recast is ignored if the caster has changed level since casting.
        if (c == null || c.task == null || c.level != p.serverLevel()) {
            return false;
        }
        // Once the storm has started, recasting is refused.
        if (c.stormAge >= 0) {
            throw Refusal.of("arcana.thunder_cathedral.storm_breaking");
        }
        // Sneak-recast releases the storm without waiting out the cathedral's life.
        if (c.tier >= 2 && p.isShiftKeyDown()) {
            startStorm(p, c, c.task.age());
            return true;
        }
        if (c.tier < 1) {
            return false;
        }
        if (!c.inside(p.position(), 2)) {
            throw Refusal.of("arcana.thunder_cathedral.stand_inside");
        }
        long now = c.level.getGameTime();
        // A call within 10 ticks of the last one is accepted but does nothing, so no refusal is
        // shown.
        if (now - c.lastCall < 10) {
            return true;
        }
        Vec3 aimed = ArtsTargets.aimedPoint(p, 96);
        if (!c.inside(aimed, 6)) {
            throw Refusal.of("arcana.thunder_cathedral.aim_inside");
        }
        // The call draws on the fullest pillar.
        int fullest = 0;
        // On equal charge the lowest-index pillar is chosen.
        for (int i = 1; i < c.charge.length; i++) {
            if (c.charge[i] > c.charge[fullest]) {
                fullest = i;
            }
        }
        if (c.charge[fullest] < CALL_COST) {
            throw Refusal.of("arcana.thunder_cathedral.not_charged");
        }
        c.charge[fullest] -= CALL_COST;
        c.lastCall = now;
        // The bolt starts CLOUD blocks above the higher of the aimed point and the centre.
        Vec3 sky = new Vec3(aimed.x, Math.max(aimed.y, c.center.y) + CLOUD, aimed.z);
        bolt(p, c, sky, aimed.add(0, -1.5, 0), calledDamage(c.mastery, c.tier), 3.5F, 0.7F);
        ArtsVisuals.make(c.level, STYLE).part(BOLT).owner(p).power(c.mastery, c.tier)
                .at(sky).points(List.of(c.crown(fullest), sky)).radius(1.0).duration(12)
                .seed(c.level.random.nextInt()).send();
        ArtsTargets.sound(c.level, aimed, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.7F);
        return true;
    }

    /** Starts the closing storm, whose size grows with the charge banked in the pillars. */
    private static void startStorm(ServerPlayer caster, Cathedral c, int age) {
        c.stormAge = age;
        // All banked charge is spent on the storm; the banks go to zero.
        double stored = 0;
        for (int i = 0; i < c.charge.length; i++) {
            stored += c.charge[i];
            c.charge[i] = 0;
        }
        // The bolt count is 24 plus two per banked charge, kept between 40 and 150. Example: six
        // pillars full at capacity 8 bank 48 charge, giving 24 + 96 = 120. With no charge the
        // storm still has 40 bolts.
        c.task.put("stormBolts", (int) Math.clamp(24 + stored * 2, 40, 150));
        c.stormVisual = UUID.randomUUID();
        ArtsVisuals.make(c.level, STYLE).id(c.stormVisual).part(STORM).owner(caster)
                .power(c.mastery, c.tier).at(c.center).radius(c.radius).points(c.bases)
                .duration(STORM_TICKS + 20).live();
        ArtsTargets.sound(c.level, c.center, SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0F, 0.4F);
        ArtsTargets.sound(c.level, c.center, SoundEvents.WITHER_SPAWN, 2.5F, 1.6F);
    }

    /**
     * The storm: the number of fired bolts follows a smooth sine ramp up to the total, at most
     * three per tick. Bolts go for enemies or random ground spots away from allies, and about a
     * third of them fall from a spire crown instead of the cloud.
     */
    private static boolean storm(ServerPlayer caster, Cathedral c, int t) {
        if (t >= STORM_TICKS) {
            return false;
        }
        int total = (Integer) c.task.get("stormBolts");
        // The storm follows a quarter sine wave from 0 to the full total over STORM_TICKS.
        // Example: with a total of 40 at t = 59, the ramp is sin(π/4) ≈ 0.707, so 28 bolts are
        // due. By t = 119 the ramp is 1 and the whole total is due. The loop below fires at most
        // three per tick, so a backlog carries over to later ticks.
        int due = (int) Math.round(total * Math.sin(Math.PI / 2 * Math.min(1.0, (t + 1) / (double) STORM_TICKS)));
        int fired = c.task.data.containsKey("stormFired") ? (Integer) c.task.get("stormFired") : 0;
        RandomSource random = c.level.random;
        float damage = stormDamage(c.mastery);
        // The enemy list is cached for 5 ticks so a long storm doesn't scan every tick.
        @SuppressWarnings("unchecked")
        List<LivingEntity> enemies = t % 5 != 0 && c.task.data.containsKey("stormEnemies")
                ? (List<LivingEntity>) c.task.get("stormEnemies")
                : ArtsTargets.enemies(caster, c.center, c.radius + 4, 48).stream()
                .filter(e -> c.inside(e.position(), 4))
                .toList();
        c.task.put("stormEnemies", enemies);
        for (int k = 0; k < 3 && fired < due; k++) {
            fired++;
            Vec3 at = null;
            for (int attempt = 0; attempt < 5 && at == null; attempt++) {
                Vec3 pick;
                if (!enemies.isEmpty() && random.nextFloat() < 0.55F) {
                    LivingEntity e = enemies.get(random.nextInt(enemies.size()));
                    // A dead pick uses up one of the five attempts.
                    if (!e.isAlive()) {
                        continue;
                    }
                    pick = e.position();
                } else {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Taking the square root spreads random spots evenly over the disc's area
                    // instead of bunching them at the centre.
                    double reach = Math.sqrt(random.nextDouble()) * c.radius;
                    double x = c.center.x + Math.cos(angle) * reach;
                    double z = c.center.z + Math.sin(angle) * reach;
                    pick = new Vec3(x, top(c.level, x, z, c.center.y), z);
                }
                // Never strike next to an ally.
                if (!nearAlly(c, pick, 4)) {
                    at = pick;
                }
            }
            // No safe spot found: this strike is skipped.
            if (at == null) {
                continue;
            }
            // About 35% of storm bolts come from a random spire crown. The rest come from the
            // cloud, within 5 blocks of the target horizontally.
            boolean fromPillar = random.nextFloat() < 0.35F;
            int i = random.nextInt(c.bases.size());
            Vec3 from = fromPillar ? c.crown(i)
                    : new Vec3(at.x + (random.nextDouble() - 0.5) * 10, Math.max(at.y, c.center.y) + CLOUD,
                    at.z + (random.nextDouble() - 0.5) * 10);
            Vec3 dir = at.subtract(from).normalize();
            bolt(caster, c, from, at.add(dir.scale(1.2)), damage, 2.4F + random.nextFloat() * 1.2F, 0.55F);
        }
        c.task.put("stormFired", fired);
        return true;
    }

    /** Whether a living ally stands within {@code safe} blocks of {@code at}. */
    private static boolean nearAlly(Cathedral c, Vec3 at, double safe) {
        for (LivingEntity a : c.allies) {
            if (a.isAlive() && a.position().distanceToSqr(at) < safe * safe) {
                return true;
            }
        }
        return false;
    }

    private static void end(Cathedral c, ArtsTasks.Reason reason) {
        // The two-argument remove drops the entry only if it still maps to this cathedral. A newer
        // cathedral cast by the same owner keeps its entry when the old task ends.
        BY_OWNER.remove(c.owner, c);
        // Drop all cells this cathedral powered.
        power(c, false);
        // The field visual fades in 24 ticks when the caster is gone and in 40 otherwise.
        ArtsVisuals.finish(c.visual, reason == ArtsTasks.Reason.CASTER_GONE ? 24 : 40);
        if (c.stormVisual != null) {
            ArtsVisuals.finish(c.stormVisual, 30);
        }
        ArtsTargets.sound(c.level, c.center, SoundEvents.BEACON_DEACTIVATE, 4.0F, 0.5F);
        ArtsTargets.sound(c.level, c.center.add(0, CLOUD / 2, 0),
                SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.35F);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps are static, so they are cleared when the server stops. Otherwise state could
        // carry into the next server session in the same process.
        Guard.always("Thunder Cathedral (cleanup)", () -> {
            BY_OWNER.clear();
            TRAVELLED.clear();
            POWER.clear();
        });
    }

    /** Debug snapshot of the player's cathedral: pillar bases, charge, bolts, storm and powered cells. */
    public static Map<String, Object> debug(ServerPlayer p) {
        Cathedral c = BY_OWNER.get(p.getUUID());
        if (c == null) {
            return Map.of("standing", false);
        }
        return Map.of("standing", true,
                "pillars", c.bases.stream().map(b -> List.of(b.x, b.y, b.z)).toList(),
                "radius", c.radius,
                "charge", Arrays.stream(c.charge).sum(),
                "bolts", c.bolts,
                "storm", c.stormAge,
                "powered", c.poweredCells.stream()
                        .map(b -> List.of(b.getX(), b.getY(), b.getZ())).toList());
    }
}
