/*
 * Runs a per-player sky-beam ritual in three stages: begin stores a Ritual under the caster's
 * UUID, release starts a 240-tick barrage once the charge time has passed, and the server tick
 * handler fires beams at random ground points inside the ritual radius until the barrage ends or
 * the caster is no longer valid. Each beam travels down from 80 blocks above the start point.
 * Shields, spell clashes or absorbing auras can stop it, and deflecting auras can redirect it up
 * to four times; otherwise it damages the first matching entity and explodes. A thread-local Blast
 * is set around each explosion so the detonate handler can spare blocks and entities near the
 * caster. Logout, dimension change and server stop cancel rituals, and each stage is reported to
 * CombatTrace.
 */
package dev.arcana.magic.beamingsky;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.race.Vampires;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class BeamingSky {
    private static final String FEATURE = "Beaming Sky";
    /**
     * Holds at most one ritual per caster UUID, because validate refuses a second one. Insertion
     * order is kept, and the tick handler rotates over that order.
     */
    private static final Map<UUID, Ritual> ACTIVE = new LinkedHashMap<>();
    // Set while a strike's explosion runs so the detonate handler can protect the caster's area.
    private static final ThreadLocal<Blast> BLAST = new ThreadLocal<>();
    /**
     * The authority is the player whose beam caused the explosion, which is a deflecting defender
     * rather than the owner after a reflection.
     */
    private record Blast(Ritual ritual, ServerPlayer authority) { }

    /**
     * Everything except released, lastTick, strikes and skipped is fixed when begin runs. Later
     * mastery or evolution changes do not affect a ritual already in progress.
     */
    private static final class Ritual {
        final AbilityInstance cast;
        final ServerPlayer owner;
        final ServerLevel level;
        final Vec3 ground;
        final Vec3 center;
        final long born;
        final int practice;
        final int tier;
        final int chargeTicks;
        final int circles;
        final double radius;
        final dev.arcana.magic.beamingsky.BeamingSkyTargets.Mode targets;
        /**
         * Stays -1 while charging and holds the release game time afterwards.
         */
        long released = -1L;
        /**
         * Lets the tick handler skip a second pass for the same level game time.
         */
        long lastTick = Long.MIN_VALUE;
        int strikes;
        int skipped;

        Ritual(AbilityInstance cast) {
            this.cast = cast;
            this.owner = cast.caster;
            this.level = owner.serverLevel();
            ground = owner.position();
            // Beams start at this height and the visuals are centred here, while ground stays the
            // reference for the radius and the exclusion zone.
            center = ground.add(0, 80.0, 0);
            born = level.getGameTime();
            practice = SpellMastery.level(owner, "arcana:beaming_sky");
            tier = SpellEvolution.tier(owner, "arcana:beaming_sky");
            // The balance charge time is passed through ComboContext.castTicks, so combos can
            // change the charge length.
            chargeTicks = ComboContext.castTicks(owner,
                    BeamingSkyBalance.chargeTicks(practice));
            circles = BeamingSkyBalance.circles(practice, tier);
            radius = BeamingSkyBalance.radius(tier);
            targets = BeamingSkyTargets.chosen(owner);
        }
    }

    private BeamingSky() { }

    public static boolean isSpell(String id) {
        return "arcana:beaming_sky".equals(id);
    }

    /**
     * Throws a Refusal instead of returning false, so callers abort the cast.
     */
    public static void validate(ServerPlayer player) {
        if (ACTIVE.containsKey(player.getUUID()))
            throw Refusal.of("arcana.beaming_sky.refusal.active");
    }

    /**
     * Other spells are ignored. Validation happens before the Ritual is built, so a refused cast
     * never reads mastery or publishes visuals.
     */
    public static void begin(AbilityInstance cast) {
        if (!isSpell(cast.ability.definition().id())) return;
        validate(cast.caster);
        Ritual ritual = new Ritual(cast);
        ACTIVE.put(cast.caster.getUUID(), ritual);
        publish(ritual);
        trace(ritual, "beaming_sky_charge", Map.of(
                "chargeTicks", ritual.chargeTicks,
                "circles", ritual.circles));
    }

    /**
     * Scales the ritual's elapsed ticks so the animation reaches its release tick exactly when
     * charging ends. For example, with releaseTick 20, chargeTicks 60 and 30 ticks elapsed, the
     * result is 30*20/60 = 10, capped at the timeline duration. Returns the fallback for any other
     * cast instance.
     */
    public static float animationTick(AbilityInstance cast, long now, float fallback) {
        Ritual ritual = ACTIVE.get(cast.caster.getUUID());
        if (ritual == null || ritual.cast != cast) return fallback;
        return (float) Math.min(cast.ability.timeline().duration(),
                Math.max(0L, now - ritual.born) * (double) cast.ability.releaseTick()
                        / ritual.chargeTicks);
    }

    public static void release(AbilityInstance cast,
                               AbilityDefinition.Action action,
                               int eventIndex) {
        Ritual ritual = ACTIVE.get(cast.caster.getUUID());
        if (ritual == null || ritual.cast != cast || !valid(ritual))
            throw Refusal.of("arcana.beaming_sky.refusal.interrupted");
        // A repeated release after the first is a silent no-op rather than a refusal.
        if (ritual.released >= 0L) return;
        // Releasing before chargeTicks have passed is refused, so the charge cannot be skipped.
        if (ritual.level.getGameTime() - ritual.born < ritual.chargeTicks)
            throw Refusal.of("arcana.beaming_sky.refusal.charging");
        ritual.released = ritual.level.getGameTime();
        publish(ritual);
        trace(ritual, "beaming_sky_start", Map.of(
                "chargeTicks", ritual.chargeTicks,
                "barrageTicks", 240,
                "interval", BeamingSkyBalance.interval(ritual.practice, ritual.tier),
                "shots", BeamingSkyBalance.shots(ritual.tier),
                "circles", ritual.circles));
    }

    /**
     * Stops the ritual only if the cast was cancelled or ended before release. A cast that
     * finishes normally after release leaves the barrage running until the tick handler ends it.
     */
    public static void ended(AbilityInstance cast, AbilityState state) {
        Ritual ritual = ACTIVE.get(cast.caster.getUUID());
        if (ritual != null && ritual.cast == cast
                && (state == AbilityState.CANCELLED || ritual.released < 0L)) {
            stop(ritual, "cancelled");
        }
    }

    public static void cancel(ServerPlayer player) {
        Ritual ritual = ACTIVE.get(player.getUUID());
        if (ritual != null) stop(ritual, "cancelled");
    }

    public static void clear() {
        // Iterates over a copy because stop removes entries from ACTIVE. BLAST is cleared only on
        // the calling thread.
        for (Ritual ritual : List.copyOf(ACTIVE.values())) stop(ritual, "cleared");
        BLAST.remove();
    }

    /**
     * All rituals share a budget of 4 strikes per server tick. The start index rotates with
     * overworld time so the budget is not always spent on the same ritual. For example, with 3
     * rituals at game time 7, the start is 1 and the order is 1, 2, 0.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // A copy is needed because stop removes rituals from ACTIVE inside this loop.
        ArrayList<Ritual> rituals = new ArrayList<>(ACTIVE.values());
        int budget = 4;
        int start = Math.floorMod(event.getServer().overworld().getGameTime(), rituals.size());
        for (int i = 0; i < rituals.size(); i++) {
            Ritual ritual = rituals.get((start + i) % rituals.size());
            try {
                if (!Guard.enter(FEATURE) || !valid(ritual)) {
                    stop(ritual, "interrupted");
                    continue;
                }
                long now = ritual.level.getGameTime();
                if (ritual.lastTick == now) continue;
                ritual.lastTick = now;
                // An unreleased ritual is dropped 40 ticks after its charge could have finished.
                if (ritual.released < 0L && now - ritual.born > ritual.chargeTicks + 40) {
                    stop(ritual, "interrupted");
                    continue;
                }
                // The barrage lasts 240 ticks from release, the same figure sent to the visuals
                // and the start trace.
                if (ritual.released >= 0L
                        && now - ritual.released >= 240L) {
                    stop(ritual, "completed");
                    continue;
                }
                // Visuals are refreshed every 20 ticks of game time.
                if (now % 20L == 0L) publish(ritual);
                // Fires on the release tick itself, since the difference is 0, and then every
                // interval ticks. Shots cut off by the shared budget are dropped without being
                // counted as skipped; only strikes that found no point count as skipped.
                if (ritual.released >= 0L
                        && (now - ritual.released) % BeamingSkyBalance.interval(
                        ritual.practice, ritual.tier) == 0L) {
                    for (int shot = 0;
                         shot < BeamingSkyBalance.shots(ritual.tier) && budget > 0; shot++) {
                        budget--;
                        if (!strike(ritual)) ritual.skipped++;
                    }
                }
            } catch (Throwable failure) {
                Guard.caught(FEATURE, failure, ritual.owner);
                try {
                    stop(ritual, "error");
                } catch (Throwable again) {
                    Guard.recovered("Beaming Sky cleanup", again, ritual.owner);
                }
            }
        }
    }

    private static boolean valid(Ritual ritual) {
        ServerPlayer owner = ritual.owner;
        // The last check requires the player list's current entry for this UUID to be this same
        // object, so a rejoined player's new entity does not keep the old ritual alive.
        return owner.isAlive() && !owner.isRemoved() && !owner.hasDisconnected()
                && !owner.isSpectator() && owner.serverLevel() == ritual.level
                && owner.server.getPlayerList().getPlayer(owner.getUUID()) == owner;
    }

    private static void publish(Ritual ritual) {
        // Elapsed time is clamped to 0..chargeTicks+240, so the visuals never get a value past the
        // end of the barrage.
        BeamingSkyVisuals.sky(ritual.owner, ritual.cast.id, ritual.center,
                ritual.radius, ritual.circles, ritual.chargeTicks,
                240,
                Math.clamp(ritual.level.getGameTime() - ritual.born, 0,
                        ritual.chargeTicks + 240), ritual.tier);
    }

    /**
     * Makes up to 64 random tries to find a valid ground point and returns false if all of them
     * fail. The distance formula sqrt(e² + u·(r² − e²)) spreads points evenly over the area of the
     * ring. For example, with exclusion 20, radius 40 and u = 0.5, the distance is sqrt(400 + 600)
     * ≈ 31.6.
     */
    private static boolean strike(Ritual ritual) {
        ServerLevel level = ritual.level;
        float blast = BeamingSkyBalance.blastRadius(ritual.practice, ritual.tier)
                * (float) SpellOutput.factor(ritual.owner, "arcana:beaming_sky");
        float width = BeamingSkyBalance.width(ritual.practice, ritual.tier);
        double exclude = BeamingSkyBalance.exclusion(ritual.practice, ritual.tier);
        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(exclude * exclude + level.random.nextDouble()
                    * (ritual.radius * ritual.radius - exclude * exclude));
            int x = (int) Math.floor(ritual.ground.x + Math.cos(angle) * distance);
            int z = (int) Math.floor(ritual.ground.z + Math.sin(angle) * distance);
            // Checks use the centre of the chosen block column.
            double px = x + 0.5;
            double pz = z + 0.5;
            // Rejects points outside the radius, points within the exclusion distance of the start
            // point or the caster's current position, and points whose explosion square
            // (half-width 2·blast + 3) is not fully loaded.
            if (BeamingSkyBalance.outside(px, pz, ritual.ground.x, ritual.ground.z, ritual.radius)
                    || !safe(ritual, px, pz, exclude)
                    || !loadedSquare(level, px, pz, 2.0F * blast + 3.0F)) continue;
            // getChunkNow does not load chunks, so an unloaded chunk returns null and the attempt
            // is skipped.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) continue;
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x & 15, z & 15) + 1;
            // Skips columns with no usable surface and surfaces within 2 blocks of the beam's
            // start height.
            if (y <= level.getMinBuildHeight() || y >= ritual.center.y - 2.0) continue;
            Vec3 top = new Vec3(px, ritual.center.y, pz);
            Vec3 bottom = new Vec3(px, y - 2, pz);
            // Clips down to 2 blocks below the surface to find the actual colliding block or
            // fluid; any result that is not a block ends the attempt.
            BlockHitResult hit = level.clip(new ClipContext(top, bottom,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, ritual.owner));
            if (hit.getType() != HitResult.Type.BLOCK) continue;
            // Lifts the hit 0.08 above the surface. fire then aims 0.12 lower, which is 0.04 below
            // the hit, so its own clip reaches the block.
            Vec3 at = hit.getLocation().add(0, 0.08, 0);
            // Checked again because the clipped hit can lie off the column centre.
            if (!safe(ritual, at.x, at.z, exclude)
                    || !level.getWorldBorder().isWithinBounds(hit.getBlockPos())) continue;
            Shot result = fire(ritual, top, at.add(0, -0.12, 0), blast, width);
            // Counts every fired beam, whatever its outcome.
            ritual.strikes++;
            LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
            detail.put("from", point(top));
            detail.put("position", point(result.at));
            detail.put("width", width);
            detail.put("blastRadius", blast);
            detail.put("casterPosition", point(ritual.owner.position()));
            detail.put("sequence", ritual.strikes);
            detail.put("reflections", result.reflections);
            detail.put("absorbed", result.absorbed);
            detail.put("exploded", result.exploded);
            detail.put("hit", result.hit);
            detail.put("damaged", result.damaged);
            detail.put("directHits", result.damaged ? 1 : 0);
            detail.put("authority", result.authority.toString());
            detail.put("damage", BeamingSkyBalance.damage(ritual.practice, ritual.tier));
            trace(ritual, "beaming_sky_strike", detail);
            if (result.absorbed) trace(ritual, "beaming_sky_absorbed", detail);
            if (result.reflections > 0) trace(ritual, "beaming_sky_reflected", detail);
            return true;
        }
        return false;
    }

    /**
     * The distance here is the squared distance from the segment start.
     */
    private record Hit(LivingEntity entity, Vec3 at, double distance) { }

    /**
     * authority is the player whose segment ended the beam, and hit is the struck entity's UUID
     * string or an empty string.
     */
    private record Shot(Vec3 at, UUID authority, String hit, boolean damaged,
                        boolean absorbed, boolean exploded, int reflections) { }

    /**
     * Traces at most five segments, reflections 0 to 4. Each segment clips blocks, then shields,
     * then entities, and the nearest stop ends the segment. An entity in front of a shield is hit
     * first, and the shield absorbs the beam only when no entity was found.
     */
    private static Shot fire(Ritual ritual, Vec3 from, Vec3 destination,
                             float blast, float width) {
        ServerLevel level = ritual.level;
        ServerPlayer authority = ritual.owner;
        // Damage is scaled by the same SpellOutput factor as the blast radius in strike.
        float damage = BeamingSkyBalance.damage(ritual.practice, ritual.tier)
                * (float) SpellOutput.factor(ritual.owner, "arcana:beaming_sky");
        int reflections = 0;
        while (reflections <= 4) {
            BlockHitResult block = level.clip(new ClipContext(from, destination,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, authority));
            Vec3 end = block.getType() == HitResult.Type.BLOCK
                    ? block.getLocation().add(0, 0.08, 0) : destination;
            ProtectionShields.Contact shield =
                    ProtectionShields.clip(level, from, end, authority);
            if (shield != null) end = shield.at();
            Hit hit = firstEntity(ritual, authority, from, end, width);
            if (hit != null) end = hit.at;
            else if (shield != null) {
                BeamingSkyVisuals.beam(level, ritual.cast.id, authority.getUUID(), from,
                        end, width, ritual.tier);
                ProtectionShields.absorb(level, shield.barrier(), damage, from);
                return new Shot(end, authority.getUUID(), "", false, false, false,
                        reflections);
            }
            // Spell clashes are checked only on the first segment, never on reflected ones.
            if (reflections == 0) {
                Vec3 clashed = SpellClash.beam(authority, "arcana:beaming_sky", from, end,
                        width, damage);
                if (clashed != null) {
                    BeamingSkyVisuals.beam(level, ritual.cast.id, authority.getUUID(),
                            from, clashed, width, ritual.tier);
                    return new Shot(clashed, authority.getUUID(), "", false, false, false,
                            reflections);
                }
            }
            Vec3 incoming = end.subtract(from);
            // A zero-length segment ends the beam with no effects. This happens when loadedEnd
            // could not take even one step and returned its start point.
            if (incoming.lengthSqr() < 1.0E-8) {
                return new Shot(end, authority.getUUID(), "", false, false, false,
                        reflections);
            }
            // Only players can absorb or deflect, and absorbing is tried before deflecting.
            if (hit != null && hit.entity instanceof ServerPlayer defender) {
                if (AbsorbingAura.absorbRay(defender, authority, incoming, end, damage,
                        AuraAttack.beam("arcana:beaming_sky"))) {
                    BeamingSkyVisuals.beam(level, ritual.cast.id, authority.getUUID(),
                            from, end, width, ritual.tier);
                    return new Shot(end, authority.getUUID(), defender.getUUID().toString(),
                            false, true, false, reflections);
                }
                Vec3 outgoing = DeflectingAura.deflectRay(defender, authority, incoming,
                        end, damage, AuraAttack.beam("arcana:beaming_sky"));
                if (outgoing != null) {
                    BeamingSkyVisuals.beam(level, ritual.cast.id, authority.getUUID(),
                            from, end, width, ritual.tier);
                    // A deflection on the fifth segment ends the beam with the defender as
                    // authority and no damage or explosion.
                    if (reflections == 4) {
                        return new Shot(end, defender.getUUID(), defender.getUUID().toString(),
                                false, false, false, reflections);
                    }
                    // The defender becomes the authority, so later targeting, damage and
                    // explosions are attributed to them. The next segment starts a quarter step
                    // along the outgoing direction.
                    authority = defender;
                    from = end.add(outgoing.scale(0.25));
                    destination = loadedEnd(ritual, from, outgoing, blast);
                    reflections++;
                    continue;
                }
            }
            BeamingSkyVisuals.beam(level, ritual.cast.id, authority.getUUID(), from, end,
                    width, ritual.tier);
            // A final copy is needed for use in the lambda below.
            ServerPlayer striker = authority;
            // Damage applies only when the target matches the ritual's target mode for the current
            // authority. hurt runs inside Vampires.during, and its result is unboxed as a Boolean.
            boolean damaged = hit != null
                    && BeamingSkyTargets.matches(ritual.targets, authority, hit.entity)
                    && (Boolean) Vampires.during("arcana:beaming_sky",
                    () -> hit.entity.hurt(striker.damageSources()
                            .indirectMagic(striker, striker), damage));
            if (damaged) {
                // Mastery is credited to the ritual owner even when a deflected segment lands the
                // hit.
                SpellMastery.combat(ritual.owner, "arcana:beaming_sky");
                SummonAction.ownerHit(authority, hit.entity);
            }
            boolean impact = hit != null || block.getType() == HitResult.Type.BLOCK;
            // An explosion happens only on an entity or block impact outside the exclusion zone,
            // with the blast square loaded; otherwise the Shot reports exploded as false.
            if (impact && safe(ritual, end.x, end.z,
                    BeamingSkyBalance.exclusion(ritual.practice, ritual.tier))
                    && loadedSquare(level, end.x, end.z, 2.0F * blast + 3.0F)) {
                // The previous BLAST value is restored afterwards rather than cleared, so an outer
                // explosion's context survives a nested call.
                Blast previous = BLAST.get();
                BLAST.set(new Blast(ritual, authority));
                try {
                    ArcanaExplosions.explode(authority, authority, end, blast, ritual.tier,
                            768);
                } finally {
                    if (previous == null) BLAST.remove();
                    else BLAST.set(previous);
                }
            } else impact = false;
            return new Shot(end, authority.getUUID(), hit == null ? "" : hit.entity.getUUID().toString(),
                    damaged, false, impact, reflections);
        }
        // reflections only increases when it is below 4, so the loop exits only by returning.
        throw new IllegalStateException("Invalid sky reflection count");
    }

    /**
     * Returns the nearest living entity whose padded box the segment enters strictly before its
     * end, or null. Entities that do not match the targets are still included if they have a
     * deflecting or absorbing aura that can act, so those auras can intercept the beam. Players
     * with such auras get 0.12 of extra padding. A beam that starts inside a box hits at distance
     * 0.
     */
    private static Hit firstEntity(Ritual ritual, ServerPlayer authority,
                                   Vec3 from, Vec3 end, float width) {
        Hit nearest = null;
        for (LivingEntity entity : ritual.level.getEntitiesOfClass(
                LivingEntity.class, new AABB(from, end).inflate(width * 0.5 + 0.3),
                value -> value.isAlive() && !value.isSpectator()
                        && value.isPickable() && !value.isInvulnerable()
                        && safe(ritual, value.getX(), value.getZ(),
                        20.0 + value.getBbWidth() * 0.5)
                        && !SummonAction.friendly(authority, value)
                        && (BeamingSkyTargets.matches(ritual.targets, authority, value)
                        || value instanceof ServerPlayer player
                        && (DeflectingAura.canDeflect(player, authority)
                        || AbsorbingAura.canAbsorb(player, authority))))) {
            double padding = width * 0.5;
            if (entity instanceof ServerPlayer player
                    && (DeflectingAura.canDeflect(player, authority)
                    || AbsorbingAura.canAbsorb(player, authority))) {
                padding += 0.12;
            }
            AABB bounds = entity.getBoundingBox().inflate(padding);
            Optional<Vec3> intersection = bounds.contains(from)
                    ? Optional.of(from) : bounds.clip(from, end);
            if (intersection.isEmpty()) continue;
            double distance = from.distanceToSqr(intersection.get());
            if (distance < from.distanceToSqr(end)
                    && (nearest == null || distance < nearest.distance)) {
                nearest = new Hit(entity, intersection.get(), distance);
            }
        }
        return nearest;
    }

    /**
     * Steps 0.5 times the direction vector, up to 64 steps' worth, and returns the last point that
     * is outside the exclusion zone, inside the radius, loaded and within build height. If the
     * first step already fails, it returns from.
     */
    private static Vec3 loadedEnd(Ritual ritual, Vec3 from, Vec3 direction, float blast) {
        Vec3 end = from;
        for (double distance = 0.5; distance <= 64.0; distance += 0.5) {
            Vec3 next = from.add(direction.scale(distance));
            if (!safe(ritual, next.x, next.z,
                    BeamingSkyBalance.exclusion(ritual.practice, ritual.tier))
                    || BeamingSkyBalance.outside(next.x, next.z, ritual.ground.x,
                    ritual.ground.z, ritual.radius)
                    || !loadedSquare(ritual.level, next.x, next.z, 2.0F * blast + 3.0F)
                    || ritual.level.isOutsideBuildHeight(BlockPos.containing(next))) break;
            end = next;
        }
        return end;
    }

    /**
     * Both corners of the square must be inside the world border, and every chunk the square
     * overlaps must already be loaded. For example, x = 10 and radius 7 span blocks 3..17, which
     * is chunks 0..1.
     */
    private static boolean loadedSquare(ServerLevel level, double x, double z, double radius) {
        int minX = (int) Math.floor(x - radius);
        int maxX = (int) Math.floor(x + radius);
        int minZ = (int) Math.floor(z - radius);
        int maxZ = (int) Math.floor(z + radius);
        if (!level.getWorldBorder().isWithinBounds(new BlockPos(minX, 0, minZ))
                || !level.getWorldBorder().isWithinBounds(new BlockPos(maxX, 0, maxZ)))
            return false;
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    /**
     * True only when the point passes BeamingSkyBalance.outside against both the ritual's ground
     * point and the caster's current position, so a moving caster stays protected.
     */
    private static boolean safe(Ritual ritual, double x, double z, double radius) {
        return BeamingSkyBalance.outside(x, z, ritual.ground.x, ritual.ground.z, radius)
                && BeamingSkyBalance.outside(x, z, ritual.owner.getX(), ritual.owner.getZ(), radius);
    }

    /**
     * Acts only while fire has set BLAST on this thread, so other explosions are untouched. Blocks
     * within 20.71 of either centre are removed from the list, and so are protected entities. The
     * fallback action given to Guard.rule empties both lists.
     */
    @SubscribeEvent
    public static void protect(ExplosionEvent.Detonate event) {
        Blast blast = BLAST.get();
        if (blast == null) return;
        Ritual ritual = blast.ritual;
        Guard.rule(FEATURE, () -> {
            event.getAffectedBlocks().removeIf(pos -> !safe(ritual,
                    pos.getX() + 0.5, pos.getZ() + 0.5, 20.71));
            event.getAffectedEntities().removeIf(entity -> protectedEntity(
                    ritual, blast.authority, entity));
        }, () -> {
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().clear();
        });
    }

    private static boolean protectedEntity(Ritual ritual, ServerPlayer authority,
                                           Entity entity) {
        // Spares friendly summons, living entities that do not match the target mode, and any
        // entity within 20 plus half its width of either centre.
        return SummonAction.friendly(authority, entity)
                || entity instanceof LivingEntity living
                && !BeamingSkyTargets.matches(ritual.targets, authority, living)
                || !safe(ritual, entity.getX(), entity.getZ(),
                20.0 + entity.getBbWidth() * 0.5);
    }

    private static void stop(Ritual ritual, String reason) {
        // The two-argument remove only succeeds while this exact ritual is still stored, so
        // repeated stops send no second visual stop or trace.
        if (!ACTIVE.remove(ritual.owner.getUUID(), ritual)) return;
        BeamingSkyVisuals.stop(ritual.level, ritual.cast.id, ritual.center, ritual.radius);
        trace(ritual, "beaming_sky_end", Map.of(
                "reason", reason,
                "strikes", ritual.strikes,
                "skipped", ritual.skipped));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Leaving the server ends the caster's ritual at once instead of waiting for the tick
        // handler's validity check.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A ritual is tied to its level, so changing dimension cancels it.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        clear();
    }

    private static List<Double> point(Vec3 at) {
        return List.of(at.x, at.y, at.z);
    }

    /**
     * Common fields are written first and detail is added after, so matching keys in detail
     * override them. For example, a strike's "position" replaces the ritual centre.
     */
    private static void trace(Ritual ritual, String kind, Map<String, Object> detail) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("kind", kind);
        values.put("caster", ritual.owner.getUUID().toString());
        values.put("instance", ritual.cast.id.toString());
        values.put("tick", ritual.level.getGameTime());
        values.put("position", point(ritual.center));
        values.put("radius", ritual.radius);
        values.put("tier", ritual.tier);
        values.put("level", ritual.practice);
        values.put("targets", ritual.targets.name().toLowerCase(Locale.ROOT));
        values.putAll(detail);
        CombatTrace.record(values);
    }
}
