/*
 * Keeps a server-wide registry of active King spell fields keyed by field id, builds each one from
 * a caster's plan in start(), and drives it from the post server tick until its owner goes
 * offline, dies, changes level or its duration runs out. After a 20-tick warm-up, each tick
 * dispatches on the field's kind to earth, wave, wind, space or bombard behaviour, which damages
 * enemies through KingWorld, breaks blocks outside the field's safe zones and counts hits and
 * destroyed blocks on the Field. Clients get the field's state from sync() on start, every 20
 * ticks, when crack state changes, and with phase 3 when it ends. end() is the teardown path used
 * by the tick, dismiss() and clear(): it removes the field, stops its tagged wind shots, ends its
 * rupture summons and moves its floor-block restores to now.
 */
package dev.arcana.magic.king;

import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Active King spell fields and their per-tick behaviour. */
@EventBusSubscriber(modid = "arcana")
public final class KingFields {
    /**
     * Straight segment from a to b used by kind-3 fields; while open it takes part in damage and
     * block breaking, and space() closes it when an ally stands near it at tier 1 or higher.
     */
    public static final class Crack {
        public Vec3 a;
        public Vec3 b;
        /**
         * Cracks start active; space() only changes this after the field's 20-tick warm-up.
         */
        public boolean open = true;

        Crack(final Vec3 a, final Vec3 b) {
            this.a = a;
            this.b = b;
        }
    }

    /**
     * State of one cast. The final fields are fixed at construction; the cracks, zones, path,
     * counters, target and floors are changed by the per-kind tick handlers.
     */
    public static final class Field {
        public final UUID id;
        public final UUID owner;
        public final ServerLevel level;
        public final String spell;
        public final int kind;
        public final int mastery;
        public final int tier;
        public final int duration;
        public final Vec3 at;
        public final Vec3 aim;
        public final double radius;
        public final long born;
        public final long seed;
        public final List<Crack> cracks = new ArrayList<>();
        /**
         * Safe zones recomputed by update() every 5 ticks; empty below tier 1. They are passed to
         * each breakBlock call, which is how zones are spared.
         */
        public List<KingVisuals.Zone> safe = List.of();
        /**
         * Points sent to clients by points(): wind stores enemy centres, bombard stores source and
         * target, and kind 3 stores its bent crack path during the finale.
         */
        public List<Vec3> path = List.of();
        /**
         * Counters reported by debug(); destroyed and hits are incremented only when breakBlock or
         * a hit call reports success.
         */
        public int destroyed;
        public int hits;
        public int summons;
        /**
         * Enemy chosen by bombard(), stored as a UUID and resolved again each tick so a despawned
         * entity simply yields a new pick.
         */
        public UUID target;
        /**
         * Positions where stable() placed floor blocks; capped at 2048, used by floorBreak() to
         * cancel breaking them and by end() to pick which restores to bring forward.
         */
        final Set<BlockPos> floors = new HashSet<>();

        Field(final ServerPlayer caster, final KingSpells.Plan p) {
            this.id = p.id();
            this.owner = caster.getUUID();
            this.level = caster.serverLevel();
            this.spell = p.spell();
            this.kind = KingBalance.kind(spell);
            this.mastery = p.mastery();
            this.tier = p.tier();
            this.at = p.at();
            this.aim = p.aim();
            this.radius = KingBalance.radius(kind, mastery, tier);
            this.duration = KingBalance.duration(kind, mastery, tier);
            // Game time at creation; every age in this class is computed as current game time
            // minus born.
            this.born = level.getGameTime();
            // Per-field seed taken from the id's low bits, so the random shapes derived from
            // KingShapes.random depend only on the id and the age.
            this.seed = id.getLeastSignificantBits();
            // Only kind-3 fields get cracks; other kinds keep an empty list.
            if (kind == 3) {
                // Crack count is 3 + mastery/3, plus 2 at tier 2; mastery 7 at tier 2 gives 3 + 2
                // + 2 = 7 cracks.
                for (int i = 0; i < 3 + mastery / 3 + (tier == 2 ? 2 : 0); i++) {
                    // Angle steps by 2.399963 radians per crack from an offset that is the same
                    // for every crack of this field, since random(seed) does not depend on i.
                    final double a = i * 2.399963 + KingShapes.random(seed) * 6.28;
                    // Crack centre sits at 0.6 of the radius from the field centre and 2 to 7
                    // blocks above it before grounding.
                    Vec3 c = at.add(Math.cos(a) * radius * 0.6,
                            2.0 + KingShapes.random(seed + i) * 5.0,
                            Math.sin(a) * radius * 0.6);
                    // Snapped to the ground, then raised by (7 + mastery*0.5)*0.38; mastery 6
                    // lifts it 10*0.38 = 3.8 blocks.
                    c = KingWorld.ground(caster, c).add(0.0, (7.0 + mastery * 0.5) * 0.38, 0.0);
                    // Half-extent is aim rotated about Y by the crack's angle, scaled by 12 +
                    // mastery and by 1.4 at tier 2; mastery 6 at tier 2 gives 18*1.4 = 25.2 times
                    // aim's length.
                    final Vec3 d = aim.yRot((float) a).scale((12 + mastery) * (tier == 2 ? 1.4 : 1.0));
                    // The crack runs from c - d to c + d, so c is its midpoint.
                    cracks.add(new Crack(c.subtract(d), c.add(d)));
                }
            }
        }
    }

    /**
     * Insertion-ordered, so ticks visit fields in creation order and active() returns the oldest
     * match. Plain map, read and changed from the server's event handlers.
     */
    private static final Map<UUID, Field> FIELDS = new LinkedHashMap<>();

    /**
     * Order matters: the caster's existing field of the same spell is ended before the 16-field
     * cap is checked, so recasting replaces rather than counts twice. A refusal is thrown before
     * anything is registered.
     */
    public static void start(final ServerPlayer caster, final KingSpells.Plan p) {
        if (p.spell().equals("arcana:razor_atmosphere")) {
            KingSpells.windSite(caster, p.at());
        }
        dismiss(caster, p.spell());
        if (FIELDS.size() >= 16) {
            throw Refusal.of("arcana.king.refusal.too_many_fields");
        }
        final Field f = new Field(caster, p);
        // Registered before update() and sync() so alive() is already true when the first effects
        // and shots run.
        FIELDS.put(f.id, f);
        update(caster, f);
        sync(f, 1);
        // Start sound by kind: 1 plays the conduit sound, 0 the warden sound, every other kind the
        // beacon sound.
        f.level.playSound(null, BlockPos.containing(f.at),
                f.kind == 1
                        ? SoundEvents.CONDUIT_ACTIVATE
                        : f.kind == 0 ? SoundEvents.WARDEN_EMERGE : SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 4F, 0.6F);
    }

    /**
     * Wind shot hit callbacks call this to ignore hits that land after their field has ended.
     */
    public static boolean alive(final UUID id) {
        return FIELDS.containsKey(id);
    }

    /**
     * Returns null when the caster has no field for that spell.
     */
    public static Field active(final ServerPlayer caster, final String spell) {
        return FIELDS.values().stream()
                .filter(f -> f.owner.equals(caster.getUUID()) && f.spell.equals(spell))
                .findFirst()
                .orElse(null);
    }

    /**
     * An empty spell string ends every field the caster owns. Iterates a copy because end()
     * removes entries from FIELDS during the loop.
     */
    public static void dismiss(final ServerPlayer caster, final String spell) {
        for (final Field f : List.copyOf(FIELDS.values())) {
            if (f.owner.equals(caster.getUUID()) && (spell.isEmpty() || f.spell.equals(spell))) {
                end(f);
            }
        }
    }

    /**
     * For kind 3 outside the finale, sends three entries per crack: both endpoints and a packed
     * vector whose x is 7 + mastery*0.5 and whose y is 1 when open, 0 when closed; four cracks
     * give twelve points.
     */
    private static List<Vec3> points(final Field f) {
        if (f.kind == 3) {
            final ArrayList<Vec3> list = new ArrayList<>();
            if (finale(f)) {
                return f.path;
            }
            for (final Crack c : f.cracks) {
                list.add(c.a);
                list.add(c.b);
                list.add(new Vec3(7.0 + f.mastery * 0.5, c.open ? 1.0 : 0.0, 0.0));
            }
            return list;
        }
        return f.path;
    }

    /**
     * Phase 3 restarts the clock at the current game time with a 60-tick length; other phases use
     * the field's birth time and full duration. For kind 3 the aim's y is replaced by a finale
     * flag.
     */
    public static void sync(final Field f, final int phase) {
        KingVisuals.send(
                f.level,
                new KingVisuals.Effect(
                        f.level.dimension().location(),
                        f.id,
                        f.owner,
                        f.kind,
                        phase,
                        f.mastery,
                        f.tier,
                        f.at,
                        f.kind == 3 ? new Vec3(f.aim.x, finale(f) ? 1.0 : 0.0, f.aim.z) : f.aim,
                        f.radius,
                        phase == 3 ? f.level.getGameTime() : f.born,
                        phase == 3 ? 60 : f.duration,
                        points(f),
                        f.safe));
    }

    /**
     * True only at tier 2 or higher during the last 60 ticks; with duration 400 the finale starts
     * at age 340.
     */
    private static boolean finale(final Field f) {
        return f.tier >= 2 && f.level.getGameTime() - f.born >= f.duration - 60;
    }

    /**
     * Recomputes the safe zones around the field's centre, which for kind 1 is the moving wave
     * position rather than the cast point.
     */
    private static void update(final ServerPlayer caster, final Field f) {
        final Vec3 center = f.kind == 1
                ? KingShapes.wave(
                        f.at,
                        f.aim,
                        f.radius,
                        f.level.getGameTime() - f.born,
                        f.duration,
                        f.tier,
                        f.mastery)
                : f.at;
        // Search reach is radius + 12 for kind 1 and three times the radius otherwise; the final
        // flag is set for kind 1 and for tier-2 kind-0 fields.
        f.safe = f.tier < 1
                ? List.of()
                : KingWorld.safety(
                        caster, center, f.kind == 1 ? f.radius + 12.0 : f.radius * 3.0,
                        f.kind == 1 || (f.kind == 0 && f.tier >= 2));
    }

    /**
     * Runs after every server tick. Iterates a copy because end() removes fields while the loop is
     * running.
     */
    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post e) {
        for (final Field f : List.copyOf(FIELDS.values())) {
            // Null when the owner is not online, which ends the field below.
            final ServerPlayer p = e.getServer().getPlayerList().getPlayer(f.owner);
            final long now = f.level.getGameTime();
            // A field ends when its owner is missing, dead or in another level, or once its age
            // reaches the duration.
            if (p == null
                    || !p.isAlive()
                    || p.level() != f.level
                    || now - f.born >= f.duration) {
                end(f);
                continue;
            }
            // Any failure in one field is reported through Guard and ends only that field, so the
            // remaining fields still tick.
            try {
                // Uses absolute game time, not age, so updates and syncs fall on the same ticks
                // for every field.
                if (now % 5 == 0) {
                    update(p, f);
                }
                // No kind-specific effects for the first 20 ticks of a field's life; kinds outside
                // 0 to 4 do nothing here.
                if (now - f.born >= 20) {
                    switch (f.kind) {
                        case 0 -> earth(p, f);
                        case 1 -> wave(p, f);
                        case 2 -> wind(p, f);
                        case 3 -> space(p, f);
                        case 4 -> bombard(p, f);
                    }
                }
                if (now % 20 == 0) {
                    sync(f, 1);
                }
            } catch (final Throwable failure) {
                Guard.caught("King spell " + f.spell, failure, p);
                end(f);
            }
        }
        // Runs once per server tick after all fields, whether or not any field exists.
        KingTide.tick(e.getServer());
    }

    /**
     * Every 12 ticks hits and throws grounded enemies; every tick carves block columns at
     * pseudo-random points inside the radius, steering some towards enemies and marked zones at
     * tier 1 and up.
     */
    private static void earth(final ServerPlayer caster, final Field f) {
        final long age = f.level.getGameTime() - f.born;
        final boolean finale = finale(f);
        if (age % 12 == 0) {
            for (final LivingEntity e : SaintTargets
                    .enemies(caster, f.at, f.radius, 128)) {
                // Only enemies standing on the ground are hit and thrown.
                if (e.onGround()) {
                    if (KingWorld.hitAs(
                            f.spell, caster, e, f.at, (float) ((finale ? 12 : 3) * KingBalance.power(f.mastery)), "Earth")) {
                        f.hits++;
                        SpellMastery.combat(caster, f.spell);
                    }
                    // The throw is applied whether or not the hit succeeded.
                    KingWorld.push(
                            e,
                            e.getDeltaMovement()
                                    .add((KingShapes.random(e.getId() + age) - 0.5) * 0.5, 0.24 + f.mastery * 0.015,
                                            (KingShapes.random(age * 17L + e.getId()) - 0.5) * 0.5));
                }
            }
            // Nested inside the 12-tick check, so the pulse fires on multiples of 24; it uses the
            // full radius in the finale and 5.0 otherwise.
            if (age % 24 == 0) {
                KingVisuals.pulse(caster, 0, f.at, finale ? f.radius : 5.0);
            }
        }
        final List<KingVisuals.Zone> focus = f.tier < 1 ? List.of() : KingWorld.marks(caster, true);
        final List<LivingEntity> enemies = f.tier < 1
                ? List.of()
                : SaintTargets.enemies(caster, f.at, f.radius, 24);
        // 22 points per tick in the finale, otherwise 8 + mastery.
        for (int i = 0, n = finale ? 22 : 8 + f.mastery; i < n; i++) {
            // Per-point seed mixing age and index, so each point differs per tick but is
            // reproducible from the field's seed.
            final long s = f.seed + age * 71L + i * 913L;
            final double a = KingShapes.random(s) * Math.PI * 2.0;
            // The square root spreads points evenly over the disc area instead of bunching them at
            // the centre.
            final double r = Math.sqrt(KingShapes.random(s + 1)) * f.radius;
            // Base point from KingShapes.fault with one of 12 indices and the fraction r/radius,
            // then jittered by up to 1 block each way, or 3.5 in the finale.
            Vec3 p = KingShapes
                    .fault(f.at, f.radius, f.seed, (int) (KingShapes.random(s + 2) * 12), r / f.radius)
                    .add(
                            (KingShapes.random(s + 4) - 0.5) * (finale ? 7 : 2),
                            0.0,
                            (KingShapes.random(s + 5) - 0.5) * (finale ? 7 : 2));
            // At tier 1 and up every third point is moved onto an enemy; points with i % 3 == 1 go
            // to the rim of a marked zone, but only when that zone's centre is inside the field.
            if (f.tier >= 1 && i % 3 == 0 && !enemies.isEmpty()) {
                p = enemies.get(i % enemies.size()).position();
            } else if (!focus.isEmpty() && i % 3 == 1) {
                final KingVisuals.Zone z = focus.get(i % focus.size());
                if (z.at().distanceToSqr(f.at) < f.radius * f.radius) {
                    p = z.at().add(Math.cos(a) * z.radius(), 0.0, Math.sin(a) * z.radius());
                }
            }
            p = KingWorld.ground(caster, p);
            // Column depth is 12 in the finale, else 2 + mastery/3; mastery 9 digs 5 blocks below
            // the ground point.
            for (int y = 0, depth = finale ? 12 : 2 + f.mastery / 3; y < depth; y++) {
                // Break strength is 30 in the finale, else 2 + 0.7 per mastery, with a small
                // random outward velocity for debris.
                if (KingWorld.breakBlock(
                        caster,
                        BlockPos.containing(p.add(0.0, -0.1 - y, 0.0)),
                        finale ? 30.0 : 2.0 + f.mastery * 0.7,
                        true,
                        new Vec3((KingShapes.random(s + 3) - 0.5) * 0.4, 0.2, (KingShapes.random(s + 7) - 0.5) * 0.4),
                        f.safe)) {
                    f.destroyed++;
                }
            }
        }
        // Ally floors are refreshed every 5 ticks, only at tier 1 and up.
        if (f.tier >= 1 && age % 5 == 0) {
            stable(caster, f);
        }
    }

    /**
     * Fills air in the 3x3 below each ally with cobbled deepslate and records each placement for
     * later restoration.
     */
    private static void stable(final ServerPlayer caster, final Field f) {
        for (final LivingEntity ally : KingWorld.allies(caster, f.at, f.radius)) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // Checked before each position, and returns rather than continues, so reaching
                    // 2048 stops filling for every remaining ally.
                    if (f.floors.size() >= 2048) {
                        return;
                    }
                    final BlockPos p = ally.blockPosition().below().offset(x, 0, z);
                    final BlockState old = f.level.getBlockState(p);
                    // Skips solid ground, positions already placed by this field and positions
                    // BeginnerTargets.usable rejects for the caster.
                    if (!old.isAir()
                            || f.floors.contains(p)
                            || !BeginnerTargets.usable(caster, p)) {
                        continue;
                    }
                    // Posts a place event as the caster so protection handlers can veto the block
                    // before anything changes.
                    final BlockEvent.EntityPlaceEvent placeEvent = new BlockEvent.EntityPlaceEvent(
                            BlockSnapshot.create(f.level.dimension(), f.level, p),
                            f.level.getBlockState(p.below()),
                            caster);
                    NeoForge.EVENT_BUS.post(placeEvent);
                    if (placeEvent.isCanceled()) {
                        continue;
                    }
                    final BlockState next = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                    // Flag 3 both notifies neighbours and sends the change to clients; only a
                    // successful set is recorded.
                    if (f.level.setBlock(p, next, 3)) {
                        f.floors.add(p);
                        final KingData data = KingData.get(caster.server);
                        // Records the prior and placed states, due when the field would expire;
                        // end() moves this due time to the moment the field actually ends.
                        data.repairs.add(
                                new KingData.Restore(
                                        f.owner,
                                        GlobalPos.of(f.level.dimension(), p),
                                        old,
                                        next,
                                        f.born + f.duration));
                        data.setDirty();
                    }
                }
            }
        }
    }

    /**
     * Moves a band along the wave path, carrying living entities, boats, items and falling blocks,
     * damaging enemies and breaking blocks across its width.
     */
    private static void wave(final ServerPlayer caster, final Field f) {
        final double age = f.level.getGameTime() - f.born, length = f.radius;
        final Vec3 center = KingShapes
                .wave(f.at, f.aim, length, age, f.duration, f.tier, f.mastery), dir = KingShapes
                        .waveDirection(f.aim, age, f.duration, f.tier),
                side = KingShapes.right(dir);
        final double height = KingBalance.height(f.mastery),
                fade = KingShapes.smooth((f.duration - age) / 30.0);
        if (fade < 0.05) {
            return;
        }
        KingTide.wake(caster, f, center, dir, side);
        // Collects candidates in a box around the band centre, widened by radius + 4 horizontally
        // and by the wave height vertically, and caps the work at 192 entities.
        for (final Entity e : f.level
                .getEntities(
                        (Entity) null,
                        new AABB(center, center)
                                .inflate(f.radius + 4.0, height, f.radius + 4.0),
                        it -> it instanceof LivingEntity
                                || it instanceof Boat
                                || it instanceof ItemEntity
                                || it instanceof FallingBlockEntity).stream()
                .limit(192)
                .toList()) {
            final Vec3 rel = e.position().subtract(center);
            // Keeps only entities inside the band: within the radius across it, 4 blocks along the
            // travel direction, and from 4 below the centre up to the wave height.
            if (Math.abs(rel.dot(side)) > f.radius
                    || Math.abs(rel.dot(dir)) > 4.0
                    || rel.y < -4.0
                    || rel.y > height) {
                continue;
            }
            // A vehicle carrying an ally counts as an ally, so a boat with an ally aboard is
            // treated like the ally.
            final boolean ally = SaintTargets.ally(caster, e)
                    || e.getPassengers().stream().anyMatch(it -> SaintTargets.ally(caster, it));
            // Skipped: living entities that are neither ally nor enemy, allies below tier 2,
            // non-allies in a safe zone at tier 1 and up, and sneaking allies. Non-living
            // non-allies such as items are still carried.
            if (e instanceof final LivingEntity l
                    && !ally
                    && !SaintTargets.enemy(caster, l)
                    || ally && f.tier < 2
                    || f.tier >= 1 && !ally && KingWorld.safe(e.position(), f.safe)
                    || ally && e.isShiftKeyDown()) {
                continue;
            }
            // Forward push is 0.55 + 0.035 per mastery, times fade; the vertical part pulls
            // towards 0.32 of the wave height, clamped to -0.10..0.28, so an entity 5 blocks below
            // that level gets 0.4 clamped to 0.28.
            KingWorld
                    .push(
                            e,
                            dir
                                    .scale((0.55 + f.mastery * 0.035) * fade)
                                    .add(
                                            0.0,
                                            Math.clamp(
                                                            (((center.y + height * 0.32) - e.getY()) * 0.08),
                                                            -0.10,
                                                            0.28)
                                                    * fade,
                                            0.0));
            // Each enemy is hit when game time plus its id is divisible by 15, so hits are
            // staggered across entities at about one per 15 ticks each.
            if (e instanceof final LivingEntity l
                    && !ally
                    && (f.level.getGameTime() + e.getId()) % 15 == 0
                    && KingWorld.hitAs(
                            f.spell, caster, l, center, (float) (4.0 * KingBalance.power(f.mastery)), "Water")) {
                f.hits++;
                SpellMastery.combat(caster, f.spell);
            }
            // Allies inside the band keep full air supply.
            if (ally && e instanceof final LivingEntity l) {
                l.setAirSupply(l.getMaxAirSupply());
            }
        }
        // 28 break attempts per tick spread across the band's width, at heights from 2 below the
        // centre up to 0.65 of the wave height minus 2.
        for (int i = 0; i < 28; i++) {
            final double s = (KingShapes.random(f.seed + (long) age * 79 + i) * 2 - 1) * f.radius;
            final Vec3 p = center
                    .add(side.scale(s))
                    .add(
                            0.0,
                            KingShapes.random(f.seed + i * 31 + (long) age) * height * 0.65 - 2.0,
                            0.0);
            if (KingWorld.breakBlock(
                    caster,
                    BlockPos.containing(p),
                    2.0 + f.mastery * 0.35,
                    true,
                    dir.scale(0.65).add(0.0, 0.4, 0.0),
                    f.safe)) {
                f.destroyed++;
            }
        }
    }

    /**
     * Fires homing wind shots at enemies every 10 ticks and slices blocks along random lines each
     * tick; in the finale both are restricted to an expanding ring.
     */
    private static void wind(final ServerPlayer caster, final Field f) {
        final long age = f.level.getGameTime() - f.born;
        final boolean finish = finale(f);
        // In the finale the front grows from 0 to the full radius over the 45 ticks after the
        // finale begins.
        final double front = finish
                ? f.radius * KingShapes.smooth((age - (f.duration - 60)) / 45.0)
                : f.radius;
        final List<LivingEntity> enemies = SaintTargets
                .enemies(caster, f.at, f.radius, 128);
        // At tier 1 and up, every 4 ticks the client path becomes the centres of up to 24 enemies.
        if (f.tier >= 1 && age % 4 == 0) {
            f.path = enemies.stream().limit(24).map(e -> e.getBoundingBox().getCenter()).toList();
        }
        final ArrayList<Vec3> impacts = new ArrayList<>();
        // In the finale only enemies within 3 blocks of the front ring are targeted.
        if (age % 10 == 0) {
            for (final LivingEntity target : enemies) {
                final double d = Math.sqrt(target.distanceToSqr(f.at));
                if (!finish || Math.abs(d - front) <= 3.0) {
                    windCut(caster, f, target, finish, age);
                }
            }
        }
        // 6 slice lines per tick, 12 in the finale.
        for (int i = 0, n = finish ? 12 : 6; i < n; i++) {
            final long s = f.seed + age * 719L + i * 1031L;
            final double a = KingShapes.random(s) * Math.PI * 2.0;
            // Finale slices sit on the front ring; otherwise they are spread evenly over the disc.
            final double r = finish ? front : Math.sqrt(KingShapes.random(s + 1)) * f.radius;
            Vec3 center = f.at.add(
                    Math.cos(a) * r, KingShapes.random(s + 2) * 12.0, Math.sin(a) * r);
            // Outside the finale, at tier 1 and up, even-numbered slices are centred on enemies
            // instead.
            if (f.tier >= 1 && !finish && !enemies.isEmpty() && i % 2 == 0) {
                center = enemies.get(i % enemies.size()).position().add(0.0, 1.0, 0.0);
            }
            // Slice direction is offset 1.3 radians from the placement angle with a random
            // vertical tilt, and the line reaches 12 + mastery blocks each way from its centre.
            final Vec3 dir = new Vec3(
                            Math.cos(a + 1.3),
                            (KingShapes.random(s + 3) - 0.5),
                            Math.sin(a + 1.3))
                    .normalize(),
                    from = center.subtract(dir.scale(12 + f.mastery)),
                    to = center.add(dir.scale(12 + f.mastery));
            // Ignores fluids; only the first collidable block along the line is used.
            final BlockHitResult hit = f.level.clip(
                    new ClipContext(
                            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // Slices that cross no block are skipped.
            if (hit.getType() != HitResult.Type.BLOCK) {
                continue;
            }
            // Seven points through the hit along the slice direction, shifted 0.4 blocks into the
            // struck face by subtracting its normal, so each lands inside a block.
            for (int n2 = -3; n2 <= 3; n2++) {
                final Vec3 p = hit
                        .getLocation()
                        .add(dir.scale(n2))
                        .subtract(
                                Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.4));
                // Points outside the field's sphere are left intact.
                if (p.distanceToSqr(f.at) > f.radius * f.radius) {
                    continue;
                }
                // Break strength is 25 in the finale, else 1.5 + 0.15 per mastery; the finale also
                // passes true for the fourth argument.
                if (KingWorld.breakBlock(
                        caster,
                        BlockPos.containing(p),
                        finish ? 25.0 : 1.5 + f.mastery * 0.15,
                        finish,
                        dir.scale(0.6).add(0.0, 0.2, 0.0),
                        f.safe)) {
                    f.destroyed++;
                    // Impact points are collected only every 4 ticks and capped at 12, bounding
                    // the visual packet.
                    if (impacts.size() < 12 && age % 4 == 0) {
                        impacts.add(p);
                    }
                }
            }
        }
        if (!impacts.isEmpty()) {
            KingVisuals.send(
                    f.level,
                    new KingVisuals.Effect(
                            f.level.dimension().location(),
                            UUID.randomUUID(),
                            f.owner,
                            2,
                            2,
                            f.mastery,
                            f.tier,
                            f.at,
                            f.aim,
                            2.2,
                            f.level.getGameTime(),
                            16,
                            impacts,
                            f.safe));
            // Sweep sound every 12 ticks at the first impact, with pitch between 0.75 and 1.2.
            if (age % 12 == 0) {
                f.level.playSound(
                        null,
                        BlockPos.containing(impacts.getFirst()),
                        SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS,
                        1.8F,
                        0.75F + (float) KingShapes.random(f.seed + age) * 0.45F);
            }
        }
    }

    private static void windCut(
            final ServerPlayer caster,
            final Field f,
            final LivingEntity target,
            final boolean finish,
            final long age) {
        // Launches from 1.1 blocks above the field centre towards the centre of the target's
        // bounding box.
        final Vec3 from = f.at.add(0.0, 1.1, 0.0), to = target.getBoundingBox().getCenter();
        Vec3 dir = to.subtract(from).normalize();
        // A target at the launch point gives a zero direction, so the field's aim is used instead.
        if (dir.lengthSqr() < 1.0E-8) {
            dir = f.aim;
        }
        // Speed varies per target between 1.1 and 1.45.
        final double speed = 1.1
                + KingShapes.random(f.seed + age * 719L + target.getId() * 1031L) * 0.35;
        final float damage = KingBalance.windDamage(f.mastery, f.tier, finish)
                * (float) SpellOutput.factor(caster, f.spell)
                * (float) Sins.spellFactor(caster, f.spell);
        ArtsShots.shot(caster, f.spell, 810, 0, from, dir.scale(speed))
                .radius(0.25)
                .life((int) Math.ceil(f.radius * 2.0 / speed))
                .threat(damage)
                .power(f.mastery, f.tier)
                .fade(12)
                .targets(SaintTargets::enemy)
                .protectionShields()
                .put("king_field", f.id)
                .onHit(
                        (owner, shot, victim, at) -> {
                            // Hits landing after the field ended, or refused by KingWorld.hit, do
                            // nothing else.
                            if (!alive(f.id) || !KingWorld.hit(owner, victim, at, shot.threat, "Wind")) {
                                return;
                            }
                            f.hits++;
                            SpellMastery.combat(owner, f.spell);
                            final Vec3 d = shot.vel.normalize();
                            // Knockback along the shot's travel is 0.45 with 0.12 lift in the
                            // finale, otherwise 0.10 and 0.02.
                            KingWorld.push(
                                    victim,
                                    victim.getDeltaMovement()
                                            .add(d.scale(finish ? 0.45 : 0.10))
                                            .add(0.0, finish ? 0.12 : 0.02, 0.0));
                            KingVisuals.send(
                                    f.level,
                                    new KingVisuals.Effect(
                                            f.level.dimension().location(),
                                            UUID.randomUUID(),
                                            owner.getUUID(),
                                            2,
                                            2,
                                            f.mastery,
                                            f.tier,
                                            at,
                                            d,
                                            1.2,
                                            f.level.getGameTime(),
                                            16,
                                            List.of(victim.getBoundingBox().getCenter()),
                                            List.of()));
                        })
                .launch();
    }

    /**
     * Toggles cracks by ally proximity, spawns rupture summons, hits enemies near active segments
     * every 10 ticks and breaks blocks along them each tick.
     */
    private static void space(final ServerPlayer caster, final Field f) {
        final boolean finale = finale(f);
        boolean changed = false;
        // Allies within twice the radius, excluding rupture summons that carry this field's id.
        final List<LivingEntity> allies = KingWorld.allies(caster, f.at, f.radius * 2.0).stream()
                .filter(
                        e -> !RuptureSummons.bound(e)
                                || !e.getPersistentData().getUUID("arcana_rupture").equals(f.id))
                .toList();
        List<Vec3> path = new ArrayList<>();
        // In the finale the crack endpoints are chained into one path, passed to KingShapes.bend
        // with points 1 block above each ally and 6.0, and stored for clients.
        if (finale) {
            for (final Crack c : f.cracks) {
                path.add(c.a);
                path.add(c.b);
            }
            path = KingShapes
                    .bend(
                            path,
                            allies.stream().map(e -> e.position().add(0.0, 1.0, 0.0)).toList(),
                            6.0);
            f.path = path;
        } else {
            // Outside the finale a crack stays open unless an ally is within 5 + 0.1 per mastery
            // of it; below tier 1 every crack stays open.
            for (final Crack c : f.cracks) {
                final boolean open = f.tier < 1
                        || allies.stream()
                                .noneMatch(
                                        e -> KingShapes
                                                        .distance(
                                                                e.position().add(0.0, 1.0, 0.0), c.a, c.b)
                                                < 5.0 + f.mastery * 0.1);
                if (open != c.open) {
                    c.open = open;
                    changed = true;
                }
            }
        }
        // Syncs immediately when a crack toggles, so clients do not wait for the 20-tick resync.
        if (changed) {
            sync(f, 1);
        }
        RuptureSummons.spawn(caster, f);
        // In the finale the active set is every consecutive pair of path points, including links
        // between cracks; otherwise only open cracks.
        final List<Crack> active = finale ? segments(path) : f.cracks.stream().filter(c -> c.open).toList();
        final long now = f.level.getGameTime();
        // Each enemy takes at most one hit per pulse, from the first active segment within range;
        // range is 4 in the finale, else 3 + 0.15 per mastery.
        if (now % 10 == 0) {
            for (final LivingEntity e : SaintTargets
                    .enemies(caster, f.at, f.radius * 2.0, 128)) {
                for (final Crack c : active) {
                    if (KingShapes.distance(e.position().add(0.0, 1.0, 0.0), c.a, c.b)
                            < (finale ? 4.0 : 3.0 + f.mastery * 0.15)) {
                        if (KingWorld.hitAs(
                                f.spell,
                                caster,
                                e,
                                c.a,
                                (float) ((finale ? 22 : 9) * KingBalance.power(f.mastery)),
                                "Space")) {
                            f.hits++;
                            SpellMastery.combat(caster, f.spell);
                        }
                        break;
                    }
                }
            }
        }
        // At most 160 break attempts per tick and 6 per segment; 30 segments would ask for 180 and
        // the last attempts are dropped.
        int budget = 160;
        for (final Crack c : active) {
            for (int i = 0; i < 6 && budget-- > 0; i++) {
                // Seeding with the remaining budget gives each attempt a different spot along the
                // segment.
                final double t = KingShapes.random(f.seed + now * 91L + budget * 11L);
                // Vertical spread is up to 7 blocks each way in the finale, else half of 7 + 0.5
                // per mastery.
                final Vec3 p = c.a
                        .lerp(c.b, t)
                        .add(
                                0.0,
                                (KingShapes.random(now + budget) - 0.5)
                                        * (finale ? 14.0 : 7.0 + f.mastery * 0.5),
                                0.0);
                // Strength 40 in the finale, else 5 + mastery, with no debris velocity.
                if (KingWorld.breakBlock(caster, BlockPos.containing(p), finale ? 40.0 : 5 + f.mastery, false, Vec3.ZERO, f.safe)) {
                    f.destroyed++;
                }
            }
        }
    }

    /**
     * Turns n points into n - 1 consecutive segments; fewer than two points yield an empty list.
     */
    private static List<Crack> segments(final List<Vec3> path) {
        final ArrayList<Crack> list = new ArrayList<>();
        for (int i = 1; i < path.size(); i++) {
            list.add(new Crack(path.get(i - 1), path.get(i)));
        }
        return list;
    }

    private static void bombard(final ServerPlayer caster, final Field f) {
        final long age = f.level.getGameTime() - f.born;
        // Keeps the remembered target while it is still an enemy inside the radius; otherwise the
        // first enemy found replaces it, or the target is cleared.
        final Entity tracked = f.target == null ? null : f.level.getEntity(f.target);
        LivingEntity target = tracked instanceof final LivingEntity l
                        && SaintTargets.enemy(caster, l)
                        && l.distanceToSqr(f.at) < f.radius * f.radius
                ? l
                : null;
        if (target == null) {
            final List<LivingEntity> enemies = SaintTargets
                    .enemies(caster, f.at, f.radius, 128);
            target = enemies.isEmpty() ? null : enemies.getFirst();
            f.target = target == null ? null : target.getUUID();
        }
        // Beam source floats 26 + 0.7 per mastery above the centre, limited to 2 blocks below the
        // build height.
        final Vec3 source = f.at.add(
                0.0,
                Math.min(
                        26.0 + f.mastery * 0.7,
                        f.level.getMaxBuildHeight() - f.at.y - 2.0),
                0.0);
        // With no target the client path just points 12 along aim and 5 down from the source.
        if (target == null) {
            f.path = List.of(source, source.add(f.aim.scale(12.0)).add(0.0, -5.0, 0.0));
            return;
        }
        final Vec3 end = target.getBoundingBox().getCenter();
        f.path = List.of(source, end);
        // Shot interval is 4 ticks at tier 2, else 12 - mastery/2 with a floor of 6; mastery 4
        // gives 10.
        final int interval = f.tier >= 2 ? 4 : Math.max(6, 12 - f.mastery / 2);
        if (age % interval != 0) {
            return;
        }
        // The shot count since birth picks the damage type, cycling through the caster's choices.
        final String type = type(caster, f, (int) (age / interval));
        final float damage = (float) ((f.tier >= 2 ? 12 : 7) * KingBalance.power(f.mastery))
                * WizardArmor.arcaneDamage(caster, "arcana:arcane_bombardment");
        final double width = f.tier >= 2 ? 1.25 : 0.35 + f.mastery * 0.018;
        // The beam overshoots the target by 80 blocks, capped at 192 from the source; a target 30
        // away gives a 110-block beam.
        final Vec3 destination = source
                .add(end.subtract(source)
                        .normalize()
                        .scale(Math.min(
                                192.0,
                                source.distanceTo(end) + 80.0)));
        SpellRays
                .fire(
                        caster,
                        source,
                        destination,
                        width,
                        damage,
                        ray -> KingVisuals
                                .send(
                                        f.level,
                                        new KingVisuals.Effect(
                                                f.level.dimension().location(),
                                                UUID.randomUUID(),
                                                ray.owner().getUUID(),
                                                4,
                                                4,
                                                f.mastery,
                                                f.tier,
                                                ray.from(),
                                                new Vec3(KingWorldType.color(type), 0.0, 0.0),
                                                width,
                                                f.level.getGameTime(),
                                                f.tier >= 2 ? 12 : 10,
                                                List.of(ray.from(), ray.to()),
                                                List.of())),
                        impact -> {
                            // Explodes only where the ray touched an entity or terrain.
                            if (impact.contact().target() != null || impact.contact().terrain()) {
                                impact(
                                        impact.owner(),
                                        f,
                                        impact.contact().at(),
                                        type,
                                        damage,
                                        impact.contact().target());
                            }
                        },
                        AuraAttack.beam(f.spell));
        // Limits the sound to shots whose age falls in the first interval ticks of each 16-tick
        // window.
        if (age % 16 < interval) {
            f.level.playSound(
                    null,
                    BlockPos.containing(source),
                    SoundEvents.GUARDIAN_ATTACK,
                    SoundSource.PLAYERS,
                    1.6F,
                    0.85F + (float) KingShapes.random(f.seed + age) * 0.35F);
        }
    }

    /**
     * Cycles through the first 4 + mastery/2 saved choices; below tier 1, or when the choice is
     * not yet discovered, the shot is plain Arcane.
     */
    private static String type(final ServerPlayer caster, final Field f, final int index) {
        final String selected = KingData
                .get(caster.server)
                .choices(caster.getUUID())
                .types
                .get(Math.floorMod(index, 4 + f.mastery / 2));
        return f.tier >= 1 && KingWorld.discovered(caster).contains(selected) ? selected : "Arcane";
    }

    private static void impact(
            final ServerPlayer caster,
            final Field f,
            final Vec3 at,
            final String type,
            final float damage,
            final LivingEntity direct) {
        // Blast radius is 4.5 at tier 2, else 2 + 0.1 per mastery.
        final double radius = f.tier >= 2 ? 4.5 : 2.0 + f.mastery * 0.1;
        final Vec3 surface = impactSurface(caster, at, direct);
        // Safe zones are computed afresh around the blast point, reaching 8 blocks beyond it, and
        // only at tier 1 and up.
        final List<KingVisuals.Zone> safety = f.tier < 1
                ? List.of()
                : KingWorld.safety(caster, at, radius + 8.0, false);
        for (final LivingEntity e : SaintTargets
                .enemies(caster, at, radius + 2.0, 64)) {
            // The direct target is always hit for full damage; other enemies need their box centre
            // inside the radius and a clear line from the blast to their eyes, and take half.
            if ((e == direct
                    || e.getBoundingBox().getCenter().distanceToSqr(at) <= radius * radius
                            && f.level.clip(
                                            new ClipContext(
                                                    at, e.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
                                    .getType()
                                    == HitResult.Type.MISS)
                    && KingWorld
                            .hit(
                                    caster, e, at, e == direct ? damage : damage * 0.5F, type)) {
                f.hits++;
                SpellMastery.combat(caster, f.spell);
            }
        }
        final BlockPos center = BlockPos.containing(at);
        final int reach = (int) Math.ceil(radius);
        // Scans the cube of half-size ceil(radius) and keeps blocks whose centre lies inside the
        // sphere; strength is 18 at tier 2, else 4 + 0.2 per mastery.
        for (final BlockPos p : BlockPos.betweenClosed(center.offset(-reach, -reach, -reach), center.offset(reach, reach, reach))) {
            if (p.distToCenterSqr(at) < radius * radius
                    && KingWorld.breakBlock(caster, p, (f.tier >= 2 ? 18.0 : 4.0 + f.mastery * 0.2), false, Vec3.ZERO, safety)) {
                f.destroyed++;
            }
        }
        // Blast visual sits on the ground below the impact, facing up, at 1.5 times the radius for
        // 24 ticks.
        KingVisuals.send(
                f.level,
                new KingVisuals.Effect(
                        f.level.dimension().location(),
                        UUID.randomUUID(),
                        caster.getUUID(),
                        4,
                        2,
                        f.mastery,
                        f.tier,
                        surface,
                        new Vec3(0, 1, 0),
                        radius * 1.5,
                        f.level.getGameTime(),
                        24,
                        List.of(),
                        List.of()));
        // Explosion sound only when game time mod 16 is below 5, thinning it when shots come fast.
        if (f.level.getGameTime() % 16 < 5) {
            f.level
                    .playSound(
                            null,
                            BlockPos.containing(surface),
                            SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.PLAYERS,
                            1.5F,
                            0.8F);
        }
    }

    /**
     * Finds the ground up to six blocks below the direct target's feet, or below the contact point
     * when there is no direct target; falls back to that point when no block is found.
     */
    public static Vec3 impactSurface(final ServerPlayer caster, final Vec3 contact, final LivingEntity direct) {
        // Casts from 0.2 blocks above the point down to 6 below, ignoring fluids.
        final Vec3 entityCenter = direct == null ? contact : direct.position();
        final BlockHitResult floor = caster
                .level()
                .clip(new ClipContext(
                        entityCenter.add(0.0, 0.20, 0.0),
                        entityCenter.add(0.0, -6.0, 0.0),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        caster));
        // The 0.04 lift keeps the effect just above the struck surface.
        return floor.getType() == HitResult.Type.BLOCK
                ? floor.getLocation().add(0.0, 0.04, 0.0)
                : entityCenter;
    }

    private static void end(final Field f) {
        // A second call for the same field finds nothing to remove and returns, so ending is safe
        // to repeat from the tick, dismiss() or clear().
        if (FIELDS.remove(f.id) == null) {
            return;
        }
        // Wind fields stop their in-flight shots, matched by the king_field tag set in windCut().
        if (f.kind == 2) {
            for (final ArtsShots.Shot shot : ArtsShots.of(f.owner, f.spell)) {
                if (f.id.equals(shot.get("king_field"))) {
                    ArtsShots.stop(shot, ArtsShots.Ending.EXPIRED);
                }
            }
        }
        RuptureSummons.end(f.id);
        // Phase 3 tells clients to play a 60-tick fade from now.
        sync(f, 3);
        final KingData data = KingData.get(f.level.getServer());
        if (!f.floors.isEmpty()) {
            // Reschedule this field's floor blocks to be restored now.
            final ArrayList<KingData.Restore> all = new ArrayList<>(data.repairs);
            data.repairs.clear();
            for (final KingData.Restore r : all) {
                data.repairs
                        .add(
                                f.floors.contains(r.at().pos())
                                                && r.at().dimension().equals(f.level.dimension())
                                        ? new KingData.Restore(
                                                r.owner(),
                                                r.at(),
                                                r.before(),
                                                r.expected(),
                                                f.level.getGameTime())
                                        : r);
            }
            data.setDirty();
        }
    }

    /**
     * While a field is alive, breaking its placed cobbled deepslate is cancelled; after end() its
     * floors are no longer protected.
     */
    @SubscribeEvent
    public static void floorBreak(final BlockEvent.BreakEvent e) {
        if (FIELDS.values().stream()
                .anyMatch(f -> f.level == e.getLevel() && f.floors.contains(e.getPos()) && e.getState().is(Blocks.COBBLED_DEEPSLATE))) {
            e.setCanceled(true);
        }
    }

    /**
     * Only wind fields go through end(), which stops their shots and syncs; the rest are dropped
     * from the map without a phase-3 sync or restore rescheduling.
     */
    public static void clear() {
        for (final Field f : List.copyOf(FIELDS.values())) {
            if (f.kind == 2) {
                end(f);
            }
        }
        FIELDS.clear();
        RuptureSummons.clear();
    }

    /**
     * One map per field the caster owns; Map.of rejects nulls, and every value here is a non-null
     * field value or count.
     */
    public static List<Map<String, Object>> debug(final ServerPlayer caster) {
        return FIELDS.values().stream()
                .filter(f -> f.owner.equals(caster.getUUID()))
                .map(
                        f -> Map.<String, Object>of(
                                "id",
                                f.id.toString(),
                                "spell",
                                f.spell,
                                "radius",
                                f.radius,
                                "age",
                                f.level.getGameTime() - f.born,
                                "duration",
                                f.duration,
                                "destroyed",
                                f.destroyed,
                                "hits",
                                f.hits,
                                "cracks",
                                f.cracks.size(),
                                "summons",
                                f.summons,
                                "closed",
                                f.cracks.stream().filter(c -> !c.open).count()))
                .toList();
    }

    /**
     * No instances; all state is static.
     */
    private KingFields() {}
}
