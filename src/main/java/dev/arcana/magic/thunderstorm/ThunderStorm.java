/*
 * Runs a per-caster lightning storm on the server. A chant phase gathers a cloud high above the
 * caster, and a released phase then drops bolts and giant tornadoes inside a circle for a fixed
 * duration. Storm records live in a map keyed by caster UUID: begin creates one, release marks it
 * released once the charge time has passed, and the server tick handler advances each storm. Each
 * released tick builds up fractional strikes, which strike places through target and impact and
 * fire applies. Every way out goes through stop, which removes the entry, blows out tornadoes and
 * sends end visuals and a trace.
 */
package dev.arcana.magic.thunderstorm;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Thunder Storm's live cloud.
@EventBusSubscriber(modid = "arcana")
public final class ThunderStorm {
    /**
     * Key passed to Guard for the enable check and for failure reports. Suffixed forms name the
     * tornado switch and the cleanup failures.
     */
    static final String FEATURE = "Thunder Storm";

    /**
     * Holds at most one storm per caster UUID, both charging and released. Insertion order sets
     * the base order that the tick handler rotates through.
     */
    private static final Map<UUID, Storm> ACTIVE = new LinkedHashMap<>();

    private ThunderStorm() {
    }

    public static boolean isSpell(String id) {
        // Putting the constant first means a null id gives false instead of throwing.
        return "arcana:thunder_storm".equals(id);
    }

    /// Refuses a new summon before gathering.
    ///
    /// Throws:
    /// - a refusal when a storm is already active or the dimension has a ceiling
    public static void validate(ServerPlayer caster) {
        // Released storms stay in ACTIVE until they end, so a caster cannot overlap two clouds,
        // even after a finished chant.
        if (ACTIVE.containsKey(caster.getUUID())) {
            throw Refusal.of("arcana.thunder_storm.refusal.active");
        }
        // The cloud sits about 70 blocks above the surface, so dimensions with a ceiling are
        // refused outright.
        if (caster.level().dimensionType().hasCeiling()) {
            throw Refusal.of("arcana.thunder_storm.refusal.ceiling");
        }
    }

    /// Starts storm ownership when the chant begins.
    ///
    /// @param instance accepted Thunder Storm cast
    public static void begin(AbilityInstance instance) {
        // Other spells return here, so callers can route every accepted cast through this method.
        if (!isSpell(instance.ability.definition().id())) {
            return;
        }
        // Validation runs again here, so a storm that started after the earlier check still
        // refuses. The throw happens before ACTIVE is touched.
        validate(instance.caster);
        // The constructor fixes position, mastery level, tier, timings and radius at chant start.
        // Later changes to the caster do not affect this storm.
        Storm storm = new Storm(instance);
        ACTIVE.put(instance.caster.getUUID(), storm);
        // Publishing at once lets clients show the gathering cloud from age zero instead of
        // waiting for the next whole-second refresh in tick.
        publish(storm);
        trace(storm, "thunder_storm_charge", Map.of(
                "chargeTicks", storm.chargeTicks,
                "durationTicks", storm.durationTicks));
    }

    /// Supplies the server-referenced animation position during charging.
    ///
    /// @param instance one live ability execution
    /// @param now current game time
    /// @param fallback tick used when no matching storm is active
    /// @return cast progress in animation ticks
    public static float animationTick(AbilityInstance instance, long now, float fallback) {
        // A stale instance, or a caster with no storm, keeps the caller's own timeline tick.
        Storm storm = ACTIVE.get(instance.caster.getUUID());
        if (storm == null || storm.cast != instance) {
            return fallback;
        }
        // Scales real charge time so the animation reaches its release tick exactly when
        // chargeTicks have passed. With releaseTick 30, chargeTicks 60 and 45 ticks elapsed,
        // progress is 45 × 30 / 60 = 22.5. Negative elapsed time counts as zero, and the result is
        // capped at the timeline length.
        double progress = (double) Math.max(0L, now - storm.born)
                * instance.ability.releaseTick() / storm.chargeTicks;
        return (float) Math.min(instance.ability.timeline().duration(), progress);
    }

    /// Releases the finished chant into its persistent cloud.
    ///
    /// @param instance one live ability execution
    /// @param action release action
    /// @param tick index of the timeline event
    public static void release(AbilityInstance instance, AbilityDefinition.Action action, int tick) {
        Storm storm = ACTIVE.get(instance.caster.getUUID());
        // Refuses if there is no storm, if the storm belongs to another cast, or if valid reports
        // the owner unusable.
        if (storm == null || storm.cast != instance || !valid(storm)) {
            throw Refusal.of("arcana.thunder_storm.refusal.interrupted");
        }
        // Repeat release events for the same cast do nothing, so the released time is set only
        // once.
        if (storm.released >= 0L) {
            return;
        }
        long now = storm.level.getGameTime();
        // With born 1000 and chargeTicks 60, a release at game time 1050 is refused, and one at
        // 1060 or later is accepted.
        if (now - storm.born < storm.chargeTicks) {
            throw Refusal.of("arcana.thunder_storm.refusal.gathering");
        }
        // A value of -1 means the storm is still charging. The duration and the tornado timing are
        // measured from this value.
        storm.released = now;
        publish(storm);
        trace(storm, "thunder_storm_start", Map.of(
                "durationTicks", storm.durationTicks,
                "strikesPerSecond", ThunderStormBalance.strikesPerSecond(storm.practice, storm.tier),
                "damage", ThunderStormBalance.damage(storm.practice, storm.tier)));
    }

    /// Cancels an unreleased storm when its cast ends.
    ///
    /// @param instance execution ending on the server
    /// @param state ability end state
    public static void ended(AbilityInstance instance, AbilityState state) {
        Storm storm = ACTIVE.get(instance.caster.getUUID());
        // Only an unreleased storm of this exact instance is stopped. A released storm outlives
        // the cast that made it.
        if (storm != null && storm.cast == instance && storm.released < 0L) {
            stop(storm, "cancelled");
        }
    }

    /// Ends an in-progress channel explicitly without starting the storm.
    ///
    /// @param caster player whose channel stops
    public static void cancel(ServerPlayer caster) {
        Storm storm = ACTIVE.get(caster.getUUID());
        // Unlike ended, this does not check which instance owns the storm, so any charging storm
        // of the caster is stopped.
        if (storm != null && storm.released < 0L) {
            stop(storm, "cancelled");
        }
    }

    /// Clears unreleased channels while preserving released storms.
    public static void clear() {
        // Iterating over a copy is needed because stop removes entries from ACTIVE during the
        // loop.
        for (Storm storm : List.copyOf(ACTIVE.values())) {
            if (storm.released < 0L) {
                stop(storm, "cleared");
            }
        }
    }

    /**
     * Unlike clear, this also stops released storms, so nothing is left in the static map after
     * the server stops.
     */
    private static void clearAll() {
        for (Storm storm : List.copyOf(ACTIVE.values())) {
            stop(storm, "cleared");
        }
    }

    /// Advances every server-owned storm once for every elapsed server tick.
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // No active storms means no per-tick work.
        if (ACTIVE.isEmpty()) {
            return;
        }
        List<Storm> storms = new ArrayList<>(ACTIVE.values());
        // The budget is shared by all storms in one server tick, so at most six strikes start per
        // tick overall. Unused pending strikes carry over to later ticks.
        int startBudget = 6;
        // Rotating the start index with game time keeps the same storms from always taking the
        // strike budget first. With three storms at time 100 the offset is 1, giving the order 1,
        // 2, 0.
        int offset = Math.floorMod(event.getServer().overworld().getGameTime(), storms.size());
        for (int index = 0; index < storms.size(); index++) {
            Storm storm = storms.get((offset + index) % storms.size());
            try {
                // A disabled feature or an unusable owner ends the storm instead of just skipping
                // it.
                if (!Guard.enter(FEATURE) || !valid(storm)) {
                    stop(storm, "interrupted");
                    continue;
                }
                long now = storm.level.getGameTime();
                // A storm whose level time has not moved since its last step is skipped, so
                // strikes follow level time rather than server ticks.
                if (storm.lastTick == now) {
                    continue;
                }
                storm.lastTick = now;
                // A charging storm gets 40 ticks of grace after its charge time. With chargeTicks
                // 60 it is stopped once 101 ticks have passed without a release.
                if (storm.released < 0L && now - storm.born > storm.chargeTicks + 40) {
                    stop(storm, "interrupted");
                    continue;
                }
                if (storm.released >= 0L && now - storm.released >= storm.durationTicks) {
                    stop(storm, "completed");
                    continue;
                }
                // Clients are refreshed once per second, on multiples of 20 of the level's game
                // time.
                if (now % 20L == 0L) {
                    publish(storm);
                }
                if (storm.released < 0L) {
                    continue;
                }
                // Adds strikesPerSecond / 20 each tick, capped at 4 so a backlog cannot burst. At
                // 5 strikes per second that is 0.25 per tick, which gives one strike every fourth
                // tick.
                storm.pending = Math.min(4.0,
                        storm.pending
                                + ThunderStormBalance.strikesPerSecond(storm.practice, storm.tier)
                                / 20.0);
                // A strike that finds no point still uses its pending unit and its budget, and is
                // counted in skipped. The fractional remainder carries to the next tick.
                while (storm.pending >= 1.0 && startBudget > 0) {
                    storm.pending -= 1.0;
                    startBudget--;
                    if (!strike(storm)) {
                        storm.skipped++;
                    }
                }
                twisters(storm, now);
            } catch (Throwable failure) {
                // Any failure is reported with the owner and ends only this storm. The nested
                // catch keeps a failing cleanup from stopping the loop over the remaining storms.
                Guard.caught(FEATURE, failure, storm.owner);
                try {
                    stop(storm, "error");
                } catch (Throwable stopFailure) {
                    Guard.recovered(FEATURE + " cleanup", stopFailure, storm.owner);
                }
            }
        }
    }

    private static boolean valid(Storm storm) {
        ServerPlayer owner = storm.owner;
        // Requires the owner to be alive, connected, not a spectator, in the storm's level, and
        // still the exact player object listed for that UUID. A player who logs back in is a
        // different object and fails this check.
        return owner.isAlive()
                && !owner.isRemoved()
                && !owner.hasDisconnected()
                && !owner.isSpectator()
                && owner.serverLevel() == storm.level
                && owner.server.getPlayerList().getPlayer(owner.getUUID()) == owner;
    }

    private static void publish(Storm storm) {
        // Age is clamped to 0 through charge plus duration plus 80 ticks before it is sent as an
        // int.
        int age = Math.clamp(storm.level.getGameTime() - storm.born, 0,
                storm.chargeTicks + storm.durationTicks + 80);
        ThunderStormVisuals.storm(storm.owner, storm.cast.id, storm.center, storm.radius,
                storm.chargeTicks, storm.durationTicks, age, storm.released >= 0L, storm.tier,
                storm.practice);
    }

    /// Spawns giant tornadoes under a released storm while free slots remain.
    private static void twisters(Storm storm, long now) {
        // Finished tornadoes are pruned first, so their slots count as free in the limit check
        // below.
        storm.twisters.removeIf(tornado -> tornado.isRemoved() || tornado.ended() >= 0L);
        // The tornado switch can turn off only this part, while bolts keep falling.
        if (Guard.off(FEATURE + " (tornadoes)")) {
            return;
        }
        long elapsed = now - storm.released;
        long remaining = storm.durationTicks - elapsed;
        // Tornadoes appear only after 100 released ticks, only while at least 200 ticks remain,
        // and not before nextTornado.
        if (elapsed < 100L || remaining < 200L || now < storm.nextTornado) {
            return;
        }
        if (storm.twisters.size() >= ThunderStormBalance.tornadoes(storm.tier)) {
            return;
        }
        RandomSource random = storm.level.random;
        // The 20-tick wait is set before trying any points, so if all eight attempts fail the next
        // try comes one second later.
        storm.nextTornado = now + 20L;
        // The launch reach is radius × 0.4, clamped to 46 through 110. A radius of 80 gives 46,
        // and a radius of 200 gives 80.
        double launch = Math.max(46.0, Math.min(110.0, storm.radius * 0.4));
        double span = Math.min(storm.radius, 140.0);
        // Candidate starts farther from the owner than the giantLeash value for this span, minus
        // 32, are rejected.
        double maximum = ArcanaTornado.giantLeash(span) - 32.0;
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The distance is uniform between 36 and launch blocks from the storm's ground point.
            double distance = 36.0
                    + random.nextDouble() * (launch - 36.0);
            double x = storm.ground.x + Math.cos(angle) * distance;
            double z = storm.ground.z + Math.sin(angle) * distance;
            // Points that ThunderStormBalance.outside does not place beyond 28 blocks of the owner
            // are skipped, so no tornado forms on the caster.
            if (!ThunderStormBalance.outside(x, z, storm.owner.getX(), storm.owner.getZ(),
                    28.0)) {
                continue;
            }
            Vec3 start = touchdown(storm, x, z);
            if (start == null
                    || storm.owner.distanceToSqr(start) > maximum * maximum) {
                continue;
            }
            // The heading is at right angles to the radial direction, clockwise or
            // counterclockwise at random, with up to 0.6 radians of jitter either way.
            double orbit = angle + (random.nextBoolean() ? 1 : -1) * Math.PI / 2.0
                    + (random.nextDouble() - 0.5) * 1.2;
            // Life is 420 to 680 ticks, cut so it ends at least 100 ticks before the storm does.
            // Because remaining is at least 200, life is at least 100. With 300 ticks remaining,
            // life is 200.
            int life = (int) Math.min(remaining - 100L,
                    420 + random.nextInt(261));
            ArcanaTornado tornado = ArcanaTornado.giant(storm.level, storm.owner,
                    "arcana:thunder_storm", start, new Vec3(Math.cos(orbit), 0.0,
                            Math.sin(orbit)), storm.ground, span,
                    ThunderStormBalance.tornadoSize(storm.practice, storm.tier),
                    ThunderStormBalance.tornadoSpeed(storm.tier), 0.12,
                    life, ThunderStormBalance.tornadoDamage(storm.practice, storm.tier),
                    11846616);
            // A null result from giant just moves on to the next candidate point.
            if (tornado == null) {
                continue;
            }
            storm.twisters.add(tornado);
            storm.tornadoes++;
            // After a success the next tornado waits 60 to 160 ticks.
            storm.nextTornado = now + 60L
                    + random.nextInt(101);
            trace(storm, "thunder_storm_tornado", Map.of(
                    "position", point(tornado.position()),
                    "size", tornado.size(),
                    "life", life,
                    "sequence", storm.tornadoes));
            // Returning here means at most one tornado spawns per tick.
            return;
        }
    }

    /// Finds a loaded, unprotected ground point for a tornado, or null.
    private static Vec3 touchdown(Storm storm, double x, double z) {
        ServerLevel level = storm.level;
        // A 12-block square around the point must be loaded and inside the world border.
        if (!loadedSquare(level, x, z, 12.0)) {
            return null;
        }
        int columnX = (int) Math.floor(x);
        int columnZ = (int) Math.floor(z);
        // The column must be entity-ticking at the storm's ground height, so the tornado will
        // actually be updated.
        if (!level.isPositionEntityTicking(new BlockPos(columnX, (int) storm.ground.y, columnZ))) {
            return null;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(columnX >> 4, columnZ >> 4);
        if (chunk == null) {
            return null;
        }
        // The surface ignores leaves, and +1 gives the first free block above it.
        int base = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                columnX & 15, columnZ & 15) + 1;
        // Void columns are rejected, and so is terrain within 20 blocks below the cloud.
        if (base <= level.getMinBuildHeight() || base >= storm.center.y - 20.0) {
            return null;
        }
        BlockPos ground = new BlockPos(columnX, base, columnZ);
        // A protected position blocks the spawn unless the shield permits this owner.
        if (ProtectionShields.protects(level, ground)
                && !ProtectionShields.permits(level, ground, storm.owner)) {
            return null;
        }
        return new Vec3(x, base + 2, z);
    }

    /// Executes one scheduled strike and returns whether it reached the world.
    private static boolean strike(Storm storm) {
        RandomSource random = storm.level.random;
        // With the tier's targeted share, up to three target picks are tried first. If none
        // resolves, the random search below runs as a fallback.
        if (random.nextDouble() < ThunderStormBalance.targetedShare(storm.tier)) {
            for (int attempt = 0; attempt < 3; attempt++) {
                LivingEntity target = target(storm);
                if (target == null) {
                    break;
                }
                Vec3 point = impact(storm, target.getX(), target.getZ(), target);
                if (point != null) {
                    fire(storm, point);
                    return true;
                }
            }
        }
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double minimum = 6.0;
            // The square root spreads points evenly by area over a ring from 6 blocks out to the
            // radius. With radius 40 and a draw of 0.5, the distance is √(36 + 0.5 × 1564) ≈ 28.6.
            double distance = Math.sqrt(minimum * minimum
                    + random.nextDouble() * (storm.radius * storm.radius - minimum * minimum));
            Vec3 point = impact(storm, storm.ground.x + Math.cos(angle) * distance,
                    storm.ground.z + Math.sin(angle) * distance, null);
            if (point != null) {
                fire(storm, point);
                return true;
            }
        }
        // False means 24 random columns all failed. The tick handler counts this in skipped.
        return false;
    }

    /// Resolves the lightning point for a requested column, or null.
    private static Vec3 impact(Storm storm, double x, double z, LivingEntity target) {
        ServerLevel level = storm.level;
        // The point must lie inside the storm circle and beyond 6 blocks from the owner.
        if (ThunderStormBalance.outside(x, z, storm.ground.x, storm.ground.z,
                storm.radius)) {
            return null;
        }
        if (!ThunderStormBalance.outside(x, z, storm.owner.getX(), storm.owner.getZ(), 6.0)) {
            return null;
        }
        float radius = ThunderStormBalance.strikeRadius(storm.practice, storm.tier);
        // Chunks are required over the strike radius plus 2, so fire's entity query covers only
        // loaded chunks.
        if (!loadedSquare(level, x, z, radius + 2.0F)) {
            return null;
        }
        int columnX = (int) Math.floor(x);
        int columnZ = (int) Math.floor(z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(columnX >> 4, columnZ >> 4);
        if (chunk == null) {
            return null;
        }
        // MOTION_BLOCKING counts leaves, so bolts land on tree canopies.
        double ground = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING,
                columnX & 15, columnZ & 15) + 1.0;
        // Void columns are rejected only for random points. A targeted entity may still be struck
        // above the void.
        if (target == null && ground <= level.getMinBuildHeight()) {
            return null;
        }
        if (ground >= storm.center.y - 4.0) {
            // A surface reaching up to the cloud leaves no room for a bolt.
            return null;
        }
        BlockPos surface = new BlockPos(columnX, (int) ground, columnZ);
        if (!level.getWorldBorder().isWithinBounds(surface)) {
            return null;
        }
        if (ProtectionShields.protects(level, surface)
                && !ProtectionShields.permits(level, surface, storm.owner)) {
            return null;
        }
        if (target == null) {
            return new Vec3(x, ground, z);
        }
        // A target entirely below the surface, under cover, is rejected. This matches underSky,
        // because the cached target may have moved.
        if (target.getY() + target.getBbHeight() < ground - 0.5) {
            return null;
        }
        if (target.getY() >= storm.center.y - 2.0) {
            return null;
        }
        // A targeted bolt lands at the entity itself rather than at the column surface.
        return target.position();
    }

    /// Selects a cheap, uniformly random target under the sky.
    private static LivingEntity target(Storm storm) {
        long now = storm.level.getGameTime();
        // The target list is rebuilt at most once every 20 ticks. The starting targetsAt of
        // Long.MIN_VALUE / 4 forces the first rebuild without the overflow that now minus
        // Long.MIN_VALUE would cause.
        if (now - storm.targetsAt >= 20L) {
            storm.targetsAt = now;
            ArrayList<LivingEntity> found = new ArrayList<>();
            // The scan walks all entities in the level but stops once 256 matches are collected.
            for (Entity entity : storm.level.getAllEntities()) {
                if ((entity instanceof LivingEntity living)
                        && seekable(storm, living) && underSky(storm, living)) {
                    found.add(living);
                }
                if (found.size() >= 256) {
                    break;
                }
            }
            storm.targets = found;
        }
        // Up to four random picks from the cache are tried. Each is checked again, since the list
        // may be up to 20 ticks old.
        for (int attempt = 0; attempt < 4 && !storm.targets.isEmpty(); attempt++) {
            LivingEntity target = storm.targets.get(
                    storm.level.random.nextInt(storm.targets.size()));
            if (seekable(storm, target) && underSky(storm, target)) {
                return target;
            }
        }
        return null;
    }

    private static boolean seekable(Storm storm, LivingEntity entity) {
        // These filters exclude the owner, dead, removed, spectating and invulnerable entities,
        // and entities in other levels.
        if (!entity.isAlive() || entity.isRemoved() || entity.isSpectator()
                || entity.isInvulnerable() || entity == storm.owner
                || entity.level() != storm.level) {
            return false;
        }
        if (ThunderStormBalance.outside(entity.getX(), entity.getZ(), storm.ground.x,
                storm.ground.z, storm.radius)) {
            return false;
        }
        // An 8-block ring around the owner is never targeted, wider than the 6-block strike
        // exclusion.
        if (!ThunderStormBalance.outside(entity.getX(), entity.getZ(), storm.owner.getX(),
                storm.owner.getZ(), 8.0)) {
            return false;
        }
        if (SummonAction.friendly(storm.owner, entity)) {
            return false;
        }
        // The "everything" variant seeks any living entity except armor stands.
        if (storm.everything) {
            return !(entity instanceof ArmorStand);
        }
        // Since && binds tighter than ||, the Mob case applies only to mobs whose target is the
        // owner or is friendly to the owner.
        return entity instanceof Enemy
                || entity instanceof Player
                || entity instanceof Mob mob
                && mob.getTarget() != null
                && (mob.getTarget() == storm.owner
                || SummonAction.friendly(storm.owner, mob.getTarget()));
    }

    private static boolean underSky(Storm storm, LivingEntity entity) {
        int columnX = entity.getBlockX();
        int columnZ = entity.getBlockZ();
        LevelChunk chunk = storm.level.getChunkSource().getChunkNow(columnX >> 4, columnZ >> 4);
        // An unloaded column counts as not under the sky.
        if (chunk == null) {
            return false;
        }
        double ground = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING,
                columnX & 15, columnZ & 15) + 1.0;
        // The entity's top must reach within half a block of the surface, and its feet must stay 2
        // blocks below the cloud.
        return entity.getY() + entity.getBbHeight() >= ground - 0.5
                && entity.getY() < storm.center.y - 2.0;
    }

    /// Fires one bolt at the point and damages everything within its reach.
    private static void fire(Storm storm, Vec3 point) {
        ServerLevel level = storm.level;
        RandomSource random = level.random;
        // The bolt starts at cloud height, offset up to 6 blocks from the point on each horizontal
        // axis.
        Vec3 origin = new Vec3(point.x + (random.nextDouble() - 0.5) * 12.0,
                storm.center.y,
                point.z + (random.nextDouble() - 0.5) * 12.0);
        // The caster's output factor scales both damage and reach.
        double power = SpellOutput.factor(storm.owner, "arcana:thunder_storm");
        float base = (float) (ThunderStormBalance.damage(storm.practice, storm.tier) * power);
        float radius = (float) (ThunderStormBalance.strikeRadius(storm.practice, storm.tier) * power);
        // The box reaches twice the radius upward but only the radius downward. The cylinder check
        // below then trims it.
        AABB box = new AABB(point.x - radius, point.y - radius, point.z - radius,
                point.x + radius, point.y + radius * 2.0f, point.z + radius);
        int struck = 0;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && !entity.isSpectator()
                        && !entity.isInvulnerable() && entity != storm.owner
                        && !SummonAction.friendly(storm.owner, entity))) {
            double dx = victim.getX() - point.x;
            double dz = victim.getZ() - point.z;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Half the victim's width is added, so a hitbox that overlaps the circle edge counts.
            // With radius 3 and width 0.6, centers up to 3.3 blocks away are hit.
            if (horizontal > radius + victim.getBbWidth() * 0.5) {
                continue;
            }
            // Victims sheltered from the bolt's origin take nothing and are not counted.
            if (ProtectionShields.shelters(victim, origin, storm.owner)) {
                continue;
            }
            // Damage falls off linearly from full at the center to 60% at the edge. With base 10
            // at half the radius, 10 × (1 − 0.2) = 8. Beyond the radius the factor stays at 0.6.
            float amount = base * (float) (1.0
                    - 0.4 * Math.min(1.0, horizontal / radius));
            Vec3 direction = victim.getEyePosition().subtract(origin);
            // A non-null defense means the victim took none of the strike. If it has an outgoing
            // direction, the bolt is redirected as a 48-block ray that draws its own visuals and
            // hits with the same amount through SaintTargets.
            SpellRays.Defense defense = SpellRays.defend(storm.owner, victim,
                    direction, victim.getEyePosition(), amount, AuraAttack.beam("arcana:thunder_storm"));
            if (defense != null) {
                if (defense.outgoing() != null) {
                    Vec3 rayOrigin = victim.getEyePosition().add(defense.outgoing().scale(0.4));
                    SpellRays.fire(defense.owner(), rayOrigin,
                            rayOrigin.add(defense.outgoing().scale(48.0)), 0.15, amount,
                            segment -> ThunderStormVisuals.strike(level, UUID.randomUUID(), storm.center,
                                    storm.radius,
                                    segment.from(), segment.to(), random.nextLong(), storm.tier, false),
                            impact -> {
                                if (impact.contact().target() != null) {
                                    SaintTargets.hit(impact.owner(), impact.contact().target(), impact.from(),
                                            amount);
                                }
                            }, AuraAttack.beam("arcana:thunder_storm"));
                }
                continue;
            }
            // Only hits that hurt accepts are counted, set the target on fire, give mastery, and
            // notify summons of the owner's hit.
            if (victim.hurt(source(storm), amount)) {
                struck++;
                victim.igniteForSeconds(ThunderStormBalance.fireSeconds(storm.tier));
                SpellMastery.combat(storm.owner, "arcana:thunder_storm");
                SummonAction.ownerHit(storm.owner, victim);
            }
        }
        // The visual flag reports whether anything was hurt.
        ThunderStormVisuals.strike(level, storm.cast.id, storm.center, storm.radius,
                origin, point, random.nextLong(), storm.tier, struck > 0);
        // Every fired bolt is counted, including bolts that hit nothing.
        storm.strikes++;
        storm.hits += struck;
        if (struck > 0) {
            trace(storm, "thunder_storm_hit", Map.of(
                    "position", point(point),
                    "struck", struck,
                    "damage", base,
                    "sequence", storm.strikes));
        }
    }

    private static DamageSource source(Storm storm) {
        // The owner is both the direct and the causing entity, so kills and aggro are credited to
        // the caster.
        return storm.level.damageSources().source(
                DamageTypes.LIGHTNING_BOLT,
                storm.owner,
                storm.owner);
    }

    /// Requires loaded chunks across the query footprint.
    private static boolean loadedSquare(ServerLevel level, double x, double z,
                                        double radius) {
        int minimumX = (int) Math.floor(x - radius);
        int maximumX = (int) Math.floor(x + radius);
        int minimumZ = (int) Math.floor(z - radius);
        int maximumZ = (int) Math.floor(z + radius);
        // Only the two corners are checked against the border. The loop then requires every
        // covered chunk, and a null from getChunkNow counts as not loaded. With x = z = 10 and
        // radius 12 the span is −2 to 22, which covers chunks −1 through 1 on each axis, nine
        // chunks in all.
        if (!level.getWorldBorder().isWithinBounds(new BlockPos(minimumX, 0, minimumZ))
                || !level.getWorldBorder().isWithinBounds(new BlockPos(maximumX, 0, maximumZ))) {
            return false;
        }
        for (int chunkX = minimumX >> 4; chunkX <= maximumX >> 4; chunkX++) {
            for (int chunkZ = minimumZ >> 4; chunkZ <= maximumZ >> 4; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void stop(Storm storm, String reason) {
        // Two-argument remove succeeds only while this storm is still the mapped one. A second
        // stop, or a stop on a replaced storm, returns early, so cleanup runs once.
        if (!ACTIVE.remove(storm.owner.getUUID(), storm)) {
            return;
        }
        for (ArcanaTornado tornado : storm.twisters) {
            try {
                // Each tornado's failure is isolated, so the remaining tornadoes and the end
                // visuals still run.
                tornado.blowOut();
            } catch (Throwable failure) {
                Guard.recovered(FEATURE + " cleanup", failure, storm.owner);
            }
        }
        storm.twisters.clear();
        ThunderStormVisuals.stop(storm.level, storm.cast.id, storm.center, storm.radius);
        trace(storm, "thunder_storm_end", Map.of(
                "reason", reason,
                "strikes", storm.strikes,
                "hits", storm.hits,
                "skipped", storm.skipped,
                "tornadoes", storm.tornadoes));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Leaving stops the storm at once, whether it is charging or released, instead of waiting
        // for valid to fail on the next tick.
        Storm storm = ACTIVE.get(event.getEntity().getUUID());
        if (storm != null) {
            stop(storm, "left");
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change ends the storm, because its level and center belong to the old
        // dimension.
        Storm storm = ACTIVE.get(event.getEntity().getUUID());
        if (storm != null) {
            stop(storm, "left");
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // All storms are dropped when the server stops, so none carry over in the static map.
        clearAll();
    }

    public static Map<String, Object> debug(ServerPlayer caster) {
        // Returns a key-value snapshot of the caster's storm, or only an inactive flag. The
        // twisters entry lists only live tornadoes as x, y, z and size.
        Storm storm = ACTIVE.get(caster.getUUID());
        if (storm == null) {
            return Map.of("active", false);
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        long now = storm.level.getGameTime();
        values.put("active", true);
        values.put("released", storm.released >= 0L);
        values.put("age", now - storm.born);
        values.put("chargeTicks", storm.chargeTicks);
        values.put("durationTicks", storm.durationTicks);
        values.put("radius", storm.radius);
        values.put("tier", storm.tier);
        values.put("level", storm.practice);
        values.put("seeks", storm.everything ? "everything" : "enemies");
        values.put("center", point(storm.center));
        values.put("strikes", storm.strikes);
        values.put("hits", storm.hits);
        values.put("skipped", storm.skipped);
        values.put("targets", storm.targets.size());
        values.put("tornadoes", storm.tornadoes);
        values.put("twisters", storm.twisters.stream()
                .filter(tornado -> !tornado.isRemoved() && tornado.ended() < 0L)
                .map(tornado -> List.of(tornado.getX(), tornado.getY(), tornado.getZ(),
                        (double) tornado.size())).toList());
        return values;
    }

    private static List<Double> point(Vec3 point) {
        return List.of(point.x, point.y, point.z);
    }

    private static void trace(Storm storm, String kind, Map<String, Object> detail) {
        // Common fields go in first, and the detail entries are added after them. Detail keys
        // replace common ones, so a tornado or hit "position" overwrites the storm center.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("kind", kind);
        values.put("caster", storm.owner.getUUID().toString());
        values.put("instance", storm.cast.id.toString());
        values.put("tick", storm.level.getGameTime());
        values.put("position", point(storm.center));
        values.put("radius", storm.radius);
        values.put("tier", storm.tier);
        values.put("level", storm.practice);
        values.putAll(detail);
        CombatTrace.record(values);
    }

    /**
     * The final fields are fixed at chant start. The rest are counters and schedule state that
     * change only in the tick handler and the strike path.
     */
    private static final class Storm {
        final AbilityInstance cast;
        final ServerPlayer owner;
        final ServerLevel level;
        final Vec3 ground;
        final Vec3 center;
        final long born;
        final int practice;
        final int tier;
        final int chargeTicks;
        final int durationTicks;
        final double radius;
        final boolean everything;
        long released = -1L;
        /**
         * Long.MIN_VALUE never matches a real game time, so the first tick always runs.
         */
        long lastTick = Long.MIN_VALUE;
        long targetsAt = Long.MIN_VALUE / 4L;
        /**
         * Fractional strikes waiting to fire, kept between 0 and 4.
         */
        double pending;
        int strikes;
        int hits;
        int skipped;
        int tornadoes;
        /**
         * Starts with no wait. The 100-tick release delay still applies.
         */
        long nextTornado = Long.MIN_VALUE;
        /**
         * Stays an empty immutable list until target first rebuilds it.
         */
        List<LivingEntity> targets = List.of();
        /// Tornadoes spawned by this storm.
        final List<ArcanaTornado> twisters = new ArrayList<>();

        Storm(AbilityInstance cast) {
            this.cast = cast;
            owner = cast.caster;
            level = owner.serverLevel();
            ground = owner.position();
            // Using the higher of the caster's height and the surface keeps the cloud above a
            // caster standing over the terrain. A caster at y 64 with the surface at 70 gets a
            // cloud at 140, capped 8 below the build limit.
            double column = Math.max(ground.y, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    owner.getBlockX(), owner.getBlockZ()));
            center = new Vec3(ground.x,
                    Math.min(
                            level.getMaxBuildHeight() - 8,
                            column + 70.0),
                    ground.z);
            born = level.getGameTime();
            practice = SpellMastery.level(owner, "arcana:thunder_storm");
            tier = SpellEvolution.tier(owner, "arcana:thunder_storm");
            // ComboContext.castTicks receives the base charge from mastery and sets the final
            // charge time.
            chargeTicks = ComboContext.castTicks(owner,
                    ThunderStormBalance.chargeTicks(practice));
            durationTicks = ThunderStormBalance.durationTicks(practice, tier);
            radius = ThunderStormBalance.radius(practice, tier);
            var definition = MagicCatalog.INSTANCE.spell("arcana:thunder_storm");
            var variant = definition == null ? null
                    : SpellVariants.chosen(MagicServer.INSTANCE.profile(owner), definition);
            // A missing spell definition or no chosen variant means enemy-only seeking.
            everything = variant != null
                    && "everything".equals(variant.id());
        }
    }
}
