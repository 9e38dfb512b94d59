/*
 * Moves players between the overworld and the Heaven, Candy, Spirit, Space and Moon dimensions,
 * through per-tick checks, shrine meditation, return orbs, temporary gate entities and direct
 * calls such as enterHeaven or adminTeleport. Every successful move goes through transport, which
 * cancels running magic and sets a 60-tick cooldown in persistent data; ready() reads that
 * cooldown, and canTravel() gates each path. Landing spots come from cloudArrival, surfaceArrival
 * or safeNear, and each candidate is checked by safe(). Per-player state is shared through the
 * FOCUS, RETURNS and LANDING_SINCE maps, keyed by UUID, and through the persistent DESCENT and
 * cooldown keys.
 */
package dev.arcana.magic.realms;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagicHeaven;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.naming.NamingService;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.spirit.StormveilSteppe;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.race.Vampires;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class RealmTravel {
    /**
     * Dimension keys are built from MagicContent ids; server.getLevel returns null for any of them
     * that is not loaded, and each travel path checks for that.
     */
    public static final ResourceKey<Level> HEAVEN = dimension("heaven");
    public static final ResourceKey<Level> CANDY = dimension("candy");
    public static final ResourceKey<Level> SPIRIT = dimension("spirit");
    public static final ResourceKey<Level> SPACE = dimension("space");
    public static final ResourceKey<Level> MOON = dimension("moon");
    /**
     * Falling below HEAVEN_EXIT_Y inside Heaven makes tick() send the player down;
     * SHRINE_FOCUS_TICKS is 100 ticks (5 seconds at 20 ticks per second) and serves as both the
     * meditation time and the retry gap.
     */
    public static final int HEAVEN_EXIT_Y = 40, SHRINE_FOCUS_TICKS = 20 * 5;
    /**
     * CELESTIAL_GATE_TICKS is 600 ticks (30 seconds), the life of both celestial and candy gates.
     */
    public static final int CELESTIAL_COST = 2000, CELESTIAL_GATE_TICKS = 30 * 20;
    /**
     * Persistent boolean flag set while a player drifts down from Heaven into the overworld under
     * slow falling.
     */
    public static final String DESCENT = "arcana_heaven_descent";
    /**
     * Persistent long holding the overworld game time before which ready() refuses travel; a
     * missing key reads as 0, so a player who has never travelled is not held back.
     */
    private static final String COOLDOWN = "arcana_realm_transit_until";
    /**
     * Meditation session: the shrine block, the position where the player stood when it started,
     * the start time, and the earliest time the next entry attempt may run.
     */
    private record Focus(BlockPos shrine, Vec3 start, long since, long nextAttempt) {}
    /**
     * Orb return in progress: the dimension and orb it belongs to, the starting position, the
     * start time and the UUID of the visual gate entity that cancelReturn closes.
     */
    private record Return(
            ResourceKey<Level> dimension, BlockPos orb, Vec3 from, long since, java.util.UUID effect
    ) {}
    /**
     * Entries are removed when a session breaks, on transport, on logout and on dimension change,
     * and the map is cleared when the server stops.
     */
    private static final Map<java.util.UUID, Focus> FOCUS = new HashMap<>();
    /**
     * A player's presence here means an orb is pulling them; tick() hands the whole tick to
     * updateReturn, and both gate openers refuse while it lasts.
     */
    private static final Map<java.util.UUID, Return> RETURNS = new HashMap<>();

    private RealmTravel() {}

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, MagicContent.id(id));
    }

    /**
     * All timestamps use the overworld clock, so a value stored in one dimension compares
     * correctly with a read made in another.
     */
    private static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /**
     * Each listed state blocks travel on its own: dead, spectator, riding, sleeping, held by
     * naming, restrained, time-frozen, inside a pocket rift, standing in a prison level, or a
     * shield that refuses the player's bounding box.
     */
    public static boolean canTravel(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger()
                && !player.isSleeping() && !NamingService.held(player)
                && !PrisonCapture.restrained(player) && !TimeStop.frozen(player)
                && !PocketRifts.isInside(player)
                && !PrisonRealms.isPrison(player.level())
                && ProtectionShields.admits(player.level(), player, player.getBoundingBox());
    }

    /**
     * Adds the post-transport cooldown to canTravel; for example, a move at game time 1000 blocks
     * the next one until time 1060.
     */
    private static boolean ready(ServerPlayer player) {
        return canTravel(player) && player.getPersistentData().getLong(COOLDOWN) <= now(player);
    }

    /**
     * CombatTag.refusalText returns null when the player is free to travel; otherwise the reason
     * goes to the action bar. Callers put this check last in their conditions, so the message only
     * appears once the other checks have passed.
     */
    private static boolean fighting(ServerPlayer player) {
        Component why = dev.arcana.magic.combat.CombatTag.refusalText(player);
        if (why == null) return false;
        notice(player, why);
        return true;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Dead and non-server players are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        // Descent bookkeeping runs before every other check, so slow falling is kept up even while
        // the player is on travel cooldown.
        updateDescent(player);
        // An orb return takes the tick before the readiness check; updateReturn tests canTravel
        // itself but ignores the cooldown.
        if (RETURNS.containsKey(player.getUUID())) { updateReturn(player); return; }
        if (!ready(player)) {
            // An unready player loses any meditation progress and has to start the 5-second focus
            // again.
            FOCUS.remove(player.getUUID());
            return;
        }
        // Combat-tagged players at the height where SpaceTravel takes over (overworld y 1500 or
        // more, moon y 700 or more) are held back here, so travelTick never runs for them.
        if ((player.level().dimension().equals(Level.OVERWORLD) && player.getY() >= 1500.0
                || player.level().dimension().equals(MOON) && player.getY() >= 700.0)
                && CombatTag.tagged(player)) {
            // Limits the refusal message to once every 20 ticks, about once a second.
            if (player.tickCount % 20 == 0) fighting(player);
            return;
        }
        // A true result means SpaceTravel has used this tick, and nothing below runs.
        if (SpaceTravel.travelTick(player)) return;
        if (player.level().dimension().equals(HEAVEN) && player.getY() < HEAVEN_EXIT_Y) {
            // A fall out of Heaven is a normal, non-punishing exit, so it still needs ready(); if
            // the landing chunk is not loaded yet, this call repeats on each tick.
            leaveHeaven(player, false); return;
        }
        shrineFocus(player);
    }

    /**
     * While DESCENT is set and the player is airborne and not in water in the overworld, fall
     * distance stays at 0 and a 60-tick slow falling is renewed every 20 ticks, so it never runs
     * out. Touching ground, entering water or being in another dimension clears the flag on the
     * first tick that sees it.
     */
    private static void updateDescent(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(DESCENT)) return;
        if (player.level().dimension().equals(Level.OVERWORLD) && !player.onGround()
                && !player.isInWaterOrBubble()) {
            player.fallDistance = 0F;
            if (player.tickCount % 20 == 0)
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, true));
            return;
        }
        player.getPersistentData().remove(DESCENT);
        player.fallDistance = 0F;
    }

    /**
     * The fall event fires during movement, before the post-tick handler can clear DESCENT, so the
     * landing that ends a descent deals no damage.
     */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.getPersistentData().getBoolean(DESCENT)
                && player.level().dimension().equals(Level.OVERWORLD)) {
            event.setCanceled(true);
            player.fallDistance = 0F;
        }
    }

    /**
     * Convenience overload that maps the player's own x/z into Heaven.
     */
    public static boolean enterHeaven(ServerPlayer player, boolean gate) {
        return enterHeaven(player, gate, player.getX(), player.getZ());
    }

    /**
     * Refuses when the player is not ready, is in combat, is barred as a vampire or anti-mage, or
     * Heaven is not loaded; each refusal except readiness and combat explains itself on the action
     * bar.
     */
    public static boolean enterHeaven(ServerPlayer player, boolean gate, double x, double z) {
        if (!ready(player) || fighting(player)) return false;
        if (Vampires.barredFromHeaven(player)) {
            notice(player, ArcanaText.tr("arcana.realm_travel.heaven.vampire_barred"));
            return false;
        }
        if (AntiMagicHeaven.barred(player)) {
            notice(player, ArcanaText.tr("arcana.realm_travel.heaven.anti_mage_barred"));
            return false;
        }
        ServerLevel level = player.server.getLevel(HEAVEN);
        if (level == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.heaven.unavailable"));
            return false;
        }
        // Overworld x/z is divided by the Heaven border scale; with a scale of 10, x 5000 maps to
        // 500, the inverse of the multiply by 10 in leaveHeaven.
        double scale = HeavenBorder.scale(player.server, level);
        Vec3 at = cloudArrival(level, player, x / scale, z / scale);
        // Landing order: a generated cloud first; then, for gate travel, the Heaven gate landmark;
        // otherwise a surface search with heavenly set, which may build a quartz platform.
        if (at == null && gate) {
            BlockPos entry = RealmLandmarks.ensureHeavenGate(level);
            at = safeNear(level, player, Vec3.atBottomCenterOf(entry), false);
        } else if (at == null) {
            at = surfaceArrival(level, player, x / scale, z / scale, true);
        }
        if (at == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.heaven.obstructed"));
            return false;
        }
        boolean moved = transport(player, level, at);
        // The vampire and anti-magic hooks run only after a confirmed arrival.
        if (moved) Vampires.enteredHeaven(player);
        if (moved) AntiMagicHeaven.entered(player);
        return moved;
    }

    /**
     * Sends an entity to Heaven near its gate. Fails for entities already in
     * Heaven, soul-anchored ones, barred players, or when no safe spot is found.
     */
    public static boolean rescueToHeaven(LivingEntity entity) {
        // Entities not on a server level, entities already in Heaven and soul-anchored entities
        // are not rescued.
        if (!(entity.level() instanceof ServerLevel source)
                || entity.level().dimension().equals(HEAVEN)
                || ProtectionShields.anchorsSoul(entity)) return false;
        ServerLevel level = source.getServer().getLevel(HEAVEN);
        if (level == null) return false;
        // Players barred from Heaven are not rescued.
        if (entity instanceof ServerPlayer barred && Vampires.barredFromHeaven(barred))
            return false;
        if (entity instanceof ServerPlayer barred && AntiMagicHeaven.barred(barred))
            return false;
        // Players land beside the gate through the usual safe-spot search and transport, but
        // without the readiness and combat checks of enterHeaven.
        if (entity instanceof ServerPlayer player) {
            BlockPos entry = RealmLandmarks.ensureHeavenGate(level);
            Vec3 at = safeNear(level, player, Vec3.atBottomCenterOf(entry), false);
            boolean moved = at != null && transport(player, level, at);
            if (moved) Vampires.enteredHeaven(player);
            if (moved) AntiMagicHeaven.entered(player);
            return moved;
        }
        // Other entities are placed on the first free, dry spot in rings around the gate.
        BlockPos entry = RealmLandmarks.ensureHeavenGate(level);
        Vec3 center = Vec3.atBottomCenterOf(entry);
        // Tries radius 0 once, then radii 2, 4 and 8 at eight points 45 degrees apart, for 25
        // candidates in all; the first candidate whose moved bounding box is free of blocks and
        // liquid in Heaven wins.
        for (int r : new int[] {0, 2, 4, 8}) {
            for (int i = 0; i < (r == 0 ? 1 : 8); i++) {
                Vec3 at = center.add(Math.cos(i * Math.PI / 4) * r, 0,
                        Math.sin(i * Math.PI / 4) * r);
                AABB box = entity.getBoundingBox().move(at.subtract(entity.position()));
                if (!level.noCollision(entity, box) || level.containsAnyLiquid(box)) continue;
                // changeDimension returns the entity that arrives, which may be a new instance, so
                // health and the marker are written to the returned object.
                var arrived = entity.changeDimension(new DimensionTransition(
                        level, at, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                        DimensionTransition.DO_NOTHING));
                if (arrived instanceof LivingEntity living) {
                    // Arrives weakened and marked as rescued for a while.
                    living.setHealth(Math.max(1F, living.getMaxHealth() * 0.25F));
                    // Stores the overworld time 1200 ticks (one minute) ahead under the rescue
                    // marker.
                    living.getPersistentData().putLong("arcana_eye_rescued_until",
                            source.getServer().overworld().getGameTime()
                                    + 1200L);
                    // Only a living result counts as a rescue; any other result moves on to the
                    // next candidate.
                    return true;
                }
            }
        }
        return false;
    }

    /** Forces the player out of Heaven, regardless of travel readiness. */
    public static boolean expelFromHeaven(ServerPlayer player) {
        // Punishment mode skips the readiness check inside leaveHeaven.
        return leaveHeaven(player, true);
    }

    /**
     * Moves the player from Heaven to the overworld below. A punishment lands on
     * the surface (or at world spawn); otherwise the player drops from high up
     * with slow falling.
     */
    public static boolean leaveHeaven(ServerPlayer player, boolean punishment) {
        // Punishment skips ready() but still requires the player to be alive and in Heaven.
        if (!player.level().dimension().equals(HEAVEN) || !player.isAlive()
                || !punishment && !ready(player)) return false;
        ServerLevel level = player.server.overworld();
        // Heaven coordinates are scaled by 10 into the overworld and kept 4 blocks inside its
        // border; Heaven x 120 becomes overworld x 1200.
        double x = clampX(level, player.getX() * 10.0);
        double z = clampZ(level, player.getZ() * 10.0);
        // Wait for the landing chunk to load before leaving.
        if (!landingReady(level, player, x, z)) return false;
        // A punished player lands on the surface near the mapped point, or near world spawn if
        // that fails; a normal exit never searches the surface and always descends.
        Vec3 at = punishment ? surfaceArrival(level, player, x, z, false) : null;
        if (punishment && at == null) {
            BlockPos spawn = level.getSharedSpawnPos();
            at = surfaceArrival(level, player,
                    spawn.getX() + 0.5, spawn.getZ() + 0.5, false);
        }
        boolean descend = at == null;
        // A descent starts at y 300 with air set, so the spot only needs free, dry space and no
        // floor.
        if (descend) at = safeNear(level, player, new Vec3(x, 300.0, z), true);
        if (at == null) return false;
        // A surface landing ends any earlier descent.
        if (!descend) {
            // Slow falling is removed only when a descent was flagged, so an effect from another
            // source is left alone.
            if (player.getPersistentData().getBoolean(DESCENT))
                player.removeEffect(MobEffects.SLOW_FALLING);
            player.getPersistentData().remove(DESCENT);
        }
        // The DESCENT flag and a 100-tick slow falling are applied only after a confirmed move, so
        // a failed transport leaves no flag; updateDescent keeps the effect going from there.
        if (!transport(player, level, at)) return false;
        if (descend) {
            player.getPersistentData().putBoolean(DESCENT, true);
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, true));
        }
        return true;
    }

    /**
     * The Spirit realm can be entered only from the overworld.
     */
    public static boolean enterSpirit(ServerPlayer player) {
        if (!ready(player) || !player.level().dimension().equals(Level.OVERWORLD)
                || fighting(player)) return false;
        ServerLevel level = player.server.getLevel(SPIRIT);
        if (level == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.spirit.unavailable"));
            return false;
        }
        // StormveilSteppe.calmLanding returns the adjusted x in element 0 and z in element 1; the
        // surface search starts there.
        double[] calm = StormveilSteppe.calmLanding(level, player.getX(), player.getZ());
        Vec3 at = surfaceArrival(level, player, calm[0], calm[1], false);
        if (at == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.spirit.no_landing"));
            return false;
        }
        SkillTraining.stop(player); // a stance cannot follow a soul to a new world
        return transport(player, level, at);
    }

    /**
     * Meditation needs the overworld and an active SkillTraining focus. A new session is looked
     * for every 10 ticks. The session breaks if the anchor block is gone, if the player drifts
     * more than 0.4 blocks from the start (0.16 squared), or if they move more than 5 blocks from
     * the shrine centre (25 squared).
     */
    private static void shrineFocus(ServerPlayer player) {
        if (!player.level().dimension().equals(Level.OVERWORLD)
                || !SkillTraining.focusing(player)) {
            FOCUS.remove(player.getUUID());
            return;
        }
        Focus focus = FOCUS.get(player.getUUID());
        if (focus == null) {
            if (player.tickCount % 10 != 0) return;
            BlockPos shrine = findShrine(player);
            if (shrine == null) return;
            focus = new Focus(shrine, player.position(), now(player),
                    now(player) + SHRINE_FOCUS_TICKS);
            FOCUS.put(player.getUUID(), focus);
            notice(player, ArcanaText.tr("arcana.realm_travel.shrine.answers"));
        }
        if (!player.level().getBlockState(focus.shrine).is(RealmContent.SPIRIT_ANCHOR)
                || player.position().distanceToSqr(focus.start) > 0.16
                || player.distanceToSqr(Vec3.atCenterOf(focus.shrine)) > 25.0) {
            FOCUS.remove(player.getUUID());
            return;
        }
        // After each attempt, nextAttempt moves 100 ticks ahead, so if enterSpirit fails it
        // retries every 5 seconds instead of every tick.
        if (now(player) - focus.since >= SHRINE_FOCUS_TICKS
                && now(player) >= focus.nextAttempt) {
            FOCUS.put(player.getUUID(), new Focus(focus.shrine, focus.start, focus.since,
                    now(player) + SHRINE_FOCUS_TICKS));
            enterSpirit(player);
        }
    }

    /**
     * Scans a 9 by 6 by 9 box (x and z -4 to 4, y -2 to 3) and skips unloaded chunks. It returns
     * the first anchor within 5 blocks of the player, copied with immutable() because
     * betweenClosed reuses one mutable position.
     */
    private static BlockPos findShrine(ServerPlayer player) {
        BlockPos origin = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-4, -2, -4), origin.offset(4, 3, 4))) {
            if (player.serverLevel().hasChunkAt(pos)
                    && player.level().getBlockState(pos).is(RealmContent.SPIRIT_ANCHOR)
                    && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 25.0) {
                return pos.immutable();
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Right-click fires once for each hand; only the main hand is handled, so each click acts
        // once.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        BlockState state = player.level().getBlockState(event.getPos());
        if (state.is(RealmContent.HEAVEN_CIRCLE)) {
            // Cancelling with SUCCESS stops the block's own use behaviour and counts the click as
            // handled.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            notice(player, ArcanaText.tr("arcana.realm_travel.heaven_circle.inactive"));
        } else if (state.is(RealmContent.RETURN_ORB)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            beginReturn(player, event.getPos());
        } else if (state.is(RealmContent.SPIRIT_ANCHOR)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            notice(player, ArcanaText.tr("arcana.realm_travel.shrine.meditate"));
        }
    }

    @SubscribeEvent
    public static void broken(BlockEvent.BreakEvent event) {
        // Breaking a return orb in the Spirit realm spawns angry spirits; the break itself goes
        // ahead.
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !event.getState().is(RealmContent.RETURN_ORB)
                || !player.level().dimension().equals(SPIRIT)) return;
        RealmSpirits.spawnAngrySpirits(player, event.getPos());
    }

    /**
     * The sigil must be in either hand. Cheaper checks come first, and combat, location, item
     * cooldown, open sky and a loaded Heaven are all tested before any mana is touched.
     */
    public static boolean openCelestialGate(ServerPlayer player) {
        if (!player.getMainHandItem().is(RealmContent.CELESTIAL_SIGIL)
                && !player.getOffhandItem().is(RealmContent.CELESTIAL_SIGIL)) return false;
        if (!ready(player) || RETURNS.containsKey(player.getUUID()) || fighting(player)) return false;
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            notice(player, ArcanaText.tr("arcana.realm_travel.sigil.overworld"));
            return false;
        }
        if (player.getCooldowns().isOnCooldown(RealmContent.CELESTIAL_SIGIL)) {
            notice(player, ArcanaText.tr("arcana.realm_travel.sigil.recovering"));
            return false;
        }
        if (!openSky(player.serverLevel(), player.getEyePosition())) {
            notice(player, ArcanaText.tr("arcana.realm_travel.sigil.sky"));
            return false;
        }
        if (player.server.getLevel(HEAVEN) == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.heaven.unavailable"));
            return false;
        }
        // A totem opens the gate without spending mana.
        boolean redeemed = AntiMagicHeaven.opensWithTotem(player);
        // ManaPool.refresh is only compared with the cost here; mana is actually spent later, once
        // a gate spot has been found.
        if (!redeemed && ManaPool.refresh(player) < CELESTIAL_COST) {
            notice(player, ArcanaText.tr("arcana.realm_travel.sigil.cost",
                    ArcanaText.num(2000L)));
            return false;
        }
        Vec3 at = gateInFront(player, true);
        if (at == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.sigil.no_room"));
            return false;
        }
        // If the gate entity cannot be added after payment, the mana is restored, so a failed open
        // costs nothing; the totem path never spends mana.
        if (!redeemed && !ManaPool.spendQuoted(player, CELESTIAL_COST)) return false;
        if (!open(player, 4, at, CELESTIAL_GATE_TICKS)) {
            if (!redeemed) ManaPool.restore(player, CELESTIAL_COST);
            return false;
        }
        // On the totem path the payment happens here, with the gate duration, only after the gate
        // exists.
        if (redeemed) AntiMagicHeaven.payGate(player, CELESTIAL_GATE_TICKS);
        // The 600-tick (30-second) sigil cooldown equals the gate's life; the sync sends the
        // changed mana and state to the client.
        player.getCooldowns().addCooldown(RealmContent.CELESTIAL_SIGIL, 20 * 30);
        MagicServer.INSTANCE.sync(player, false);
        notice(player, ArcanaText.tr("arcana.realm_travel.sigil.opened",
                ArcanaText.num(CELESTIAL_GATE_TICKS / 20L)));
        return true;
    }

    /**
     * True when the highest motion-blocking block in the column is at or below the position's
     * block y. For example, an eye at y 70.6 gives block y 70, and a heightmap value of 65 counts
     * as open sky.
     */
    private static boolean openSky(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    private static Vec3 gateInFront(ServerPlayer player, boolean sky) {
        // Looking straight up or down gives a near-zero horizontal vector, so the gate direction
        // falls back to +Z.
        Vec3 facing = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z).normalize();
        if (facing.lengthSqr() < 0.1) facing = new Vec3(0.0, 0.0, 1.0);
        // Tries 2.6 blocks ahead first, then 2.0, then 3.5; with sky set, the candidate also needs
        // open sky.
        for (double distance : new double[]{2.6, 2.0, 3.5}) {
            Vec3 candidate = player.position().add(facing.scale(distance));
            if (clearGate(player.serverLevel(), player, candidate)
                    && (!sky || openSky(player.serverLevel(), candidate))) return candidate;
        }
        return null;
    }

    public static boolean openCandyGate(ServerPlayer player) {
        // Candy gates open from any dimension except Candy itself, and only while no orb return is
        // running.
        if (!ready(player) || RETURNS.containsKey(player.getUUID())
                || player.server.getLevel(CANDY) == null || fighting(player)) return false;
        if (player.level().dimension().equals(CANDY)) {
            notice(player, ArcanaText.tr("arcana.realm_travel.candy.no_return"));
            return false;
        }
        Vec3 at = gateInFront(player, false);
        if (at == null) {
            notice(player, ArcanaText.tr("arcana.realm_travel.candy.no_room"));
            return false;
        }
        if (!open(player, 1, at, CELESTIAL_GATE_TICKS)) return false;
        notice(player, ArcanaText.tr("arcana.realm_travel.candy.opened"));
        return true;
    }

    /**
     * Spawns a gate of the given kind (1 for candy, 4 for celestial at the call sites shown) owned
     * by the player. Older gates of the same owner and kind within 48 blocks are closed only after
     * the new one has been added, so a failed spawn leaves the old gate open.
     */
    private static boolean open(ServerPlayer player, int kind, Vec3 at, int life) {
        ServerLevel level = player.serverLevel();
        RealmGate gate = new RealmGate(RealmContent.GATE, level);
        gate.configure(kind, player.getUUID(), life);
        gate.moveTo(at.x, at.y, at.z, player.getYRot(), 0F);
        if (!level.addFreshEntity(gate)) return false;
        for (RealmGate old : level.getEntitiesOfClass(RealmGate.class,
                player.getBoundingBox().inflate(48.0),
                g -> g != gate && player.getUUID().equals(g.owner()) && g.kind() == kind)) {
            old.close();
        }
        level.playSound(null, BlockPos.containing(at), SoundEvents.BEACON_ACTIVATE,
                SoundSource.BLOCKS, 0.8F, kind == 1 ? 1.5F : 0.85F);
        return true;
    }

    /**
     * Runs when a player uses a gate. It requires readiness and an active gate, and combat-tagged
     * players get a refusal at most once every 20 ticks.
     */
    static void useGate(RealmGate gate, ServerPlayer player) {
        if (!ready(player) || !gate.active()) return;
        if (CombatTag.tagged(player)) {
            if (player.tickCount % 20 == 0) fighting(player);
            return;
        }
        if (gate.kind() == 4) {
            // A celestial gate sends the player into Heaven at the gate's own x/z, with gate
            // fallback allowed.
            enterHeaven(player, true, gate.getX(), gate.getZ());
            return;
        }
        if (gate.kind() != 1) return;
        ServerLevel level = player.server.getLevel(CANDY);
        if (level == null) return;
        // A candy gate lands at the gate's x/z unscaled; if no landing is found, a 20-tick
        // cooldown stops repeated touches from searching again on every tick.
        Vec3 at = surfaceArrival(level, player, gate.getX(), gate.getZ(), false);
        if (at != null) transport(player, level, at);
        else {
            player.getPersistentData().putLong(COOLDOWN, now(player) + 20L);
            notice(player, ArcanaText.tr("arcana.realm_travel.candy.no_landing"));
        }
    }

    /**
     * Starting a return requires the Spirit realm, no return already running, a distance within 6
     * blocks of the orb (36 squared), a real orb block and no combat.
     */
    public static boolean beginReturn(ServerPlayer player, BlockPos orb) {
        if (!ready(player) || !player.level().dimension().equals(SPIRIT)
                || RETURNS.containsKey(player.getUUID())
                || player.distanceToSqr(Vec3.atCenterOf(orb)) > 36.0
                || !player.level().getBlockState(orb).is(RealmContent.RETURN_ORB)
                || fighting(player)) return false;
        // A kind-2 gate with a 70-tick life, placed 0.9 below the orb's centre, serves as the
        // visible effect; the return is recorded only if that entity could be added.
        RealmGate effect = new RealmGate(RealmContent.GATE, player.level());
        effect.configure(2, player.getUUID(), 70);
        effect.moveTo(orb.getX() + 0.5, orb.getY() - 0.9, orb.getZ() + 0.5, player.getYRot(), 0F);
        if (!player.serverLevel().addFreshEntity(effect)) return false;
        RETURNS.put(player.getUUID(), new Return(
                player.level().dimension(), orb.immutable(), player.position(),
                now(player), effect.getUUID()));
        MutableComponent drawn = ArcanaText.tr("arcana.realm_travel.orb.draws");
        // Training, channels and abilities stop as soon as the orb takes hold, not at the final
        // transport.
        SkillTraining.stop(player);
        MagicServer.INSTANCE.cancelChannel(player, drawn);
        AbilityManager.INSTANCE.cancel(player, drawn);
        notice(player, ArcanaText.tr("arcana.realm_travel.orb.drawing"));
        return true;
    }

    /**
     * Each tick checks canTravel, the dimension and the orb block, and cancels the return if any
     * of them fails.
     */
    private static void updateReturn(ServerPlayer player) {
        Return back = RETURNS.get(player.getUUID());
        if (back == null) return;
        if (!canTravel(player) || !player.level().dimension().equals(back.dimension)
                || !player.level().getBlockState(back.orb).is(RealmContent.RETURN_ORB)) {
            cancelReturn(player);
            return;
        }
        long age = now(player) - back.since;
        Vec3 center = Vec3.atCenterOf(back.orb);
        Vec3 delta = player.position().subtract(center);
        // The 0.001 floor keeps the division below from hitting zero when the player stands at the
        // orb centre.
        double len = Math.max(0.001, delta.length());
        // Beyond 1.5 blocks, the player moves toward the point 1.45 blocks from the centre. The
        // step fraction starts at 0.13 and rises by 0.007 per tick, up to 0.41 at age 40. At age 0
        // and 5 blocks out, the gap is 3.55, so the step is about 0.46.
        if (len > 1.5) {
            Vec3 toward = center.add(delta.scale(1.45 / len));
            Vec3 move = toward.subtract(player.position())
                    .scale(0.13 + Math.min(age, 40) * 0.007);
            // The pull is skipped on any tick where the moved box would collide; velocity and fall
            // distance are reset after each step.
            if (player.level().noCollision(player, player.getBoundingBox().move(move))) {
                player.connection.teleport(player.getX() + move.x,
                        player.getY() + move.y, player.getZ() + move.z,
                        player.getYRot(), player.getXRot());
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0F;
            }
        }
        // After 42 ticks, the entry and the effect gate are cleared before returnHome runs, and
        // returnHome repeats the readiness and combat checks.
        if (age >= 42) {
            cancelReturn(player);
            returnHome(player);
        }
    }

    /**
     * Does nothing when no return is recorded; the effect gate is looked up in the stored
     * dimension, so it closes even after the player has left.
     */
    private static void cancelReturn(ServerPlayer player) {
        Return back = RETURNS.remove(player.getUUID());
        if (back == null) return;
        ServerLevel level = player.server.getLevel(back.dimension);
        if (level != null && level.getEntity(back.effect) instanceof RealmGate gate) gate.close();
    }

    /**
     * Sends the player from Spirit to their respawn point in whatever dimension that is.
     */
    public static boolean returnHome(ServerPlayer player) {
        if (!ready(player) || !player.level().dimension().equals(SPIRIT)
                || fighting(player)) return false;
        return home(player, false);
    }

    /**
     * Works from any dimension except the overworld and always lands in the overworld.
     */
    public static boolean recallHome(ServerPlayer player) {
        if (!ready(player) || player.level().dimension().equals(Level.OVERWORLD)
                || fighting(player)) return false;
        return home(player, true);
    }

    /**
     * Moves the player to one of the known realms or the overworld, skipping the
     * usual travel readiness checks.
     */
    public static boolean adminTeleport(ServerPlayer player, ResourceKey<Level> destination) {
        // Destinations outside the six known keys are refused, and dead players cannot be moved.
        if (!player.isAlive() || !destination.equals(HEAVEN) && !destination.equals(SPIRIT)
                && !destination.equals(CANDY) && !destination.equals(SPACE)
                && !destination.equals(MOON) && !destination.equals(Level.OVERWORLD)) return false;
        // Space is reached through SpaceTravel.enterOrbit, which is told whether the player is
        // leaving from the Moon; riding, sleep and any orb return are cleared first.
        if (destination.equals(SPACE)) {
            player.stopRiding();
            if (player.isSleeping()) player.stopSleepInBed(true, true);
            cancelReturn(player);
            return SpaceTravel.enterOrbit(player, player.level().dimension().equals(MOON));
        }
        ServerLevel level = player.server.getLevel(destination);
        if (level == null) return false;
        Vec3 at = null;
        // Heaven lands beside its gate and other realms on the surface at the player's own x/z,
        // while the overworld uses the respawn path in home.
        if (destination.equals(HEAVEN)) {
            at = safeNear(level, player, Vec3.atBottomCenterOf(
                    RealmLandmarks.ensureHeavenGate(level)), false);
        } else if (!destination.equals(Level.OVERWORLD)) {
            at = surfaceArrival(level, player, player.getX(), player.getZ(), false);
        }
        if (at == null && !destination.equals(Level.OVERWORLD)) return false;
        player.stopRiding();
        if (player.isSleeping()) player.stopSleepInBed(true, true);
        cancelReturn(player);
        boolean arrived = destination.equals(Level.OVERWORLD)
                ? home(player, true) : transport(player, level, at);
        // A forced move cancels any Heaven descent, so its flag and slow falling are cleared after
        // arrival.
        if (arrived && player.getPersistentData().getBoolean(DESCENT)) {
            player.getPersistentData().remove(DESCENT);
            player.removeEffect(MobEffects.SLOW_FALLING);
        }
        return arrived;
    }

    /**
     * The respawn chunk is loaded first so the respawn lookup can see the spawn block there. With
     * overworldOnly set, a respawn point in another dimension is swapped for a default overworld
     * transition.
     */
    private static boolean home(ServerPlayer player, boolean overworldOnly) {
        BlockPos respawn = player.getRespawnPosition();
        ServerLevel respawnLevel = player.server.getLevel(player.getRespawnDimension());
        if (respawnLevel != null && respawn != null) respawnLevel.getChunkAt(respawn);
        DimensionTransition target = player.findRespawnPositionAndUseSpawnBlock(
                true, DimensionTransition.DO_NOTHING);
        if (overworldOnly && !target.newLevel().dimension().equals(Level.OVERWORLD)) {
            target = new DimensionTransition(player.server.overworld(), player,
                    DimensionTransition.DO_NOTHING);
        }
        // If no safe spot is found near the respawn target, the fallback is a surface search at
        // the overworld's shared spawn.
        Vec3 at = safeNear(target.newLevel(), player, target.pos(), false);
        if (at == null) {
            ServerLevel level = player.server.overworld();
            at = surfaceArrival(level, player, level.getSharedSpawnPos().getX(),
                    level.getSharedSpawnPos().getZ(), false);
            if (at == null) return false;
            return transport(player, level, at);
        }
        return transport(player, target.newLevel(), at);
    }

    /**
     * Every move passes through here. The 60-tick cooldown is written before the teleport, so even
     * a failed attempt imposes it.
     */
    static boolean transport(ServerPlayer player, ServerLevel level, Vec3 at) {
        // Cancel channels, abilities and training before the move.
        MutableComponent interrupted = ArcanaText.tr("arcana.realm_travel.interrupted");
        MagicServer.INSTANCE.cancelChannel(player, interrupted);
        AbilityManager.INSTANCE.cancel(player, interrupted);
        SkillTraining.stop(player); // a stance cannot follow a soul to a new world
        player.closeContainer();
        FOCUS.remove(player.getUUID());
        player.getPersistentData().putLong(COOLDOWN, now(player) + 60L);
        player.teleportTo(level, at.x, at.y, at.z, Set.of(), player.getYRot(), player.getXRot());
        // Success means the player is in the target level and less than 1 block from the requested
        // spot; every caller depends on this result.
        boolean arrived = player.serverLevel() == level
                && player.position().distanceToSqr(at) < 1.0;
        if (arrived) {
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0F;
            // Setting hurtMarked makes the server send the zeroed velocity to the client.
            player.hurtMarked = true;
            level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS, 0.65F, 0.8F);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.9, at.z,
                    20, 0.4, 0.7, 0.4, 0.02);
        }
        return arrived;
    }

    /**
     * Returns true once the landing chunk is loaded. While waiting, it keeps a region ticket on
     * that chunk, zeroes fall distance and renews a 40-tick slow falling whenever less than 10
     * ticks remain. The caller returns false and tick() tries again on the next tick.
     */
    private static boolean landingReady(ServerLevel level, ServerPlayer player,
                                        double x, double z) {
        ChunkPos chunk = new ChunkPos(SectionPos.blockToSectionCoord(x),
                SectionPos.blockToSectionCoord(z));
        if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) {
            LANDING_SINCE.remove(player.getUUID());
            return true;
        }
        long now = level.getGameTime();
        // The first waiting tick is recorded; after more than 400 ticks (20 seconds) the player is
        // let go even though the chunk has not loaded.
        if (now - LANDING_SINCE.computeIfAbsent(player.getUUID(), id -> now)
                > LANDING_PATIENCE) {
            LANDING_SINCE.remove(player.getUUID());
            return true; // merciful falling beats suspending forever
        }
        level.getChunkSource().addRegionTicket(LANDING, chunk, 0, chunk);
        player.fallDistance = 0F;
        var slow = player.getEffect(MobEffects.SLOW_FALLING);
        if (slow == null || slow.getDuration() < 10)
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
        return false;
    }

    /**
     * Ticket type that loads a landing chunk; chunks are ordered by their packed long, and each
     * ticket lapses after 200 ticks unless it is added again.
     */
    private static final net.minecraft.server.level.TicketType<ChunkPos> LANDING =
            net.minecraft.server.level.TicketType.create("arcana_heaven_landing",
                    java.util.Comparator.comparingLong(ChunkPos::toLong), 200);
    /** Ticks to wait for the landing chunk before letting the player go anyway. */
    private static final int LANDING_PATIENCE = 400;
    /**
     * Game time at which each player began waiting for a landing chunk; the entry is removed on
     * load, on timeout and on logout.
     */
    private static final Map<java.util.UUID, Long> LANDING_SINCE = new HashMap<>();

    /**
     * Finds a safe surface spot in widening rings around x/z. When heavenly and
     * nothing is found, builds a small quartz platform at y 160 if the space is free.
     */
    static Vec3 surfaceArrival(ServerLevel level, ServerPlayer player,
                               double x, double z, boolean heavenly) {
        // Clamps x/z to 4 blocks inside the border, then checks radius 0 once and radii 4, 12, 28
        // and 60 at eight points each, 33 columns in all. At radius 4 and i = 2 the angle is pi/2,
        // so the column is x + 4, z.
        x = clampX(level, x);
        z = clampZ(level, z);
        for (int r : new int[] {0, 4, 12, 28, 60}) {
            for (int i = 0; i < (r == 0 ? 1 : 8); i++) {
                double a = i * Math.PI / 4;
                int px = (int) Math.floor(x + Math.sin(a) * r);
                int pz = (int) Math.floor(z + Math.cos(a) * r);
                // getChunk may load or generate the chunk. The spot is one block above the
                // heightmap, ignoring leaves, and columns within 1 block of the bottom or 2 of the
                // top of the build height are skipped.
                int y = level.getChunk(px >> 4, pz >> 4)
                        .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px & 15, pz & 15) + 1;
                if (y <= level.getMinBuildHeight() + 1 || y >= level.getMaxBuildHeight() - 2) continue;
                // Lifts the spot 0.05 above the block so the player does not start inside the
                // floor.
                Vec3 at = new Vec3(px + 0.5, y + 0.05, pz + 0.5);
                if (safe(level, player, at, true)) return at;
            }
        }
        if (!heavenly) return null;
        // Platform fallback: a 5 by 4 by 5 volume at y 160 must be fully replaceable and inside
        // the border. A 5 by 5 smooth quartz floor is placed with a sea lantern in the middle, and
        // the player is set down above the centre.
        BlockPos center = new BlockPos((int) Math.floor(x), 160, (int) Math.floor(z));
        if (!level.getWorldBorder().isWithinBounds(center)) return null;
        boolean empty = true;
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-2, 0, -2), center.offset(2, 3, 2))) {
            if (!level.getBlockState(pos).canBeReplaced()) { empty = false; break; }
        }
        if (!empty) return null;
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-2, 0, -2), center.offset(2, 0, 2)))
            level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ
                    .defaultBlockState());
        level.setBlockAndUpdate(center, net.minecraft.world.level.block.Blocks.SEA_LANTERN
                .defaultBlockState());
        return safeNear(level, player, Vec3.atBottomCenterOf(center.above()), false);
    }

    /**
     * Lands on the heaven cloud chosen for x/z, falling back to the surface
     * around it; null when the level has no heaven generator or no cloud.
     */
    static Vec3 cloudArrival(ServerLevel level, ServerPlayer player, double x, double z) {
        // Works only when Heaven uses the heaven chunk generator; any other generator returns
        // null, so the callers fall back to other landing methods.
        if (!(level.getChunkSource().getGenerator()
                instanceof HeavenChunkGenerator generator)) return null;
        var border = level.getWorldBorder();
        x = clampX(level, x);
        z = clampZ(level, z);
        // Asks for a cloud from the world seed within an area 24 blocks inside the border. If no
        // safe spot exists near the cloud, a surface search around its column follows.
        BlockPos landing = HeavenClouds.landing(generator.worldSeed(), x, z,
                border.getMinX() + 24, border.getMinZ() + 24,
                border.getMaxX() - 24, border.getMaxZ() - 24);
        if (landing == null) return null;
        Vec3 at = safeNear(level, player, Vec3.atBottomCenterOf(landing), false);
        return at != null ? at
                : surfaceArrival(level, player, landing.getX() + 0.5, landing.getZ() + 0.5, false);
    }

    /**
     * Searches at the desired height only, at radius 0 and then radii 1, 2, 4, 8 and 16 with eight
     * points each, 41 candidates. Each candidate's chunk is loaded before it is tested; with air
     * set, no floor is required.
     */
    static Vec3 safeNear(ServerLevel level, ServerPlayer player, Vec3 desired, boolean air) {
        for (int r : new int[] {0, 1, 2, 4, 8, 16}) {
            for (int i = 0; i < (r == 0 ? 1 : 8); i++) {
                double a = i * Math.PI / 4;
                Vec3 at = desired.add(Math.sin(a) * r, 0, Math.cos(a) * r);
                level.getChunkAt(BlockPos.containing(at));
                if (safe(level, player, at, !air)) return at;
            }
        }
        return null;
    }

    private static boolean safe(ServerLevel level, ServerPlayer player, Vec3 at, boolean floor) {
        // Moves the player's box to the candidate and shrinks it by 0.01, so merely touching a
        // neighbouring block does not count as a collision.
        AABB box = player.getBoundingBox().move(at.subtract(player.position())).deflate(0.01);
        // The support block is the one 0.1 below the feet; when a floor is required it must have a
        // sturdy top face and must not be magma or a campfire of either kind.
        BlockPos below = BlockPos.containing(at.add(0, -0.1, 0));
        BlockState support = level.getBlockState(below);
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box)
                && !level.containsAnyLiquid(box)
                && (!floor || support.isFaceSturdy(level, below, Direction.UP)
                && !support.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                && !support.is(net.minecraft.world.level.block.Blocks.CAMPFIRE)
                && !support.is(net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE))
                && ProtectionShields.admits(level, player, box);
    }

    private static boolean clearGate(ServerLevel level, ServerPlayer player, Vec3 at) {
        // A gate needs a 2.3 by 3.6 by 2.3 box that is inside the border, free of blocks and
        // liquid, and admitted by shields.
        AABB box = new AABB(at.x - 1.15, at.y, at.z - 1.15,
                at.x + 1.15, at.y + 3.6, at.z + 1.15);
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box)
                && !level.containsAnyLiquid(box) && ProtectionShields.admits(level, player, box);
    }

    /**
     * Keeps coordinates 4 blocks inside the world border; clampZ does the same on the other axis.
     */
    private static double clampX(ServerLevel level, double x) {
        return Math.clamp(x, level.getWorldBorder().getMinX() + 4,
                level.getWorldBorder().getMaxX() - 4);
    }

    private static double clampZ(ServerLevel level, double z) {
        return Math.clamp(z, level.getWorldBorder().getMinZ() + 4,
                level.getWorldBorder().getMaxZ() - 4);
    }

    private static void notice(ServerPlayer player, Component message) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(message, true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        FOCUS.remove(event.getEntity().getUUID());
        LANDING_SINCE.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) cancelReturn(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        FOCUS.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) cancelReturn(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        FOCUS.clear();
        RETURNS.clear();
    }
}
