/*
 * Runs server-side time-stop fields: a cast or an eye start records a sphere around the caster
 * with an absolute end time, and other entities inside any live field are frozen, except removed
 * entities, spectators and dead living entities. Freezing works through hooks that share FIELDS
 * and HELD: entity ticks are cancelled, each server tick frozen players are snapped back to a held
 * position and rotation, and their attacks, block breaking and item, block or entity use are
 * cancelled. A field is sent to players in its level when it starts, every 20 game ticks while
 * live, and once more marked ended. On the client, frozen and area defer to the predicates
 * installed through client.
 */
package dev.arcana.magic.timestop;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Authoritative time-field and relocation-proof input freezing. */
@EventBusSubscriber(modid = "arcana")
public final class TimeStop {
    /**
     * Spell id checked by validate and used to look up mastery level and evolution tier.
     */
    public static final String SPELL = "arcana:time_stop";
    /**
     * An owner's active field: center is fixed when it starts, end is the absolute game time at
     * which it lapses, and duration is the full length sent to clients.
     */
    private record Field(ServerPlayer owner, ServerLevel level, Vec3 center, double radius,
                         long end, int duration,
                         int tier) {
    }
    /**
     * Position and rotation captured when an entity is first found frozen; constrain teleports
     * players back to them.
     */
    private record Held(Entity entity, Vec3 position, float yaw, float pitch) {
    }
    /**
     * Keyed by owner UUID, so each player has at most one field; the linked map iterates in
     * insertion order.
     */
    private static final Map<UUID, Field> FIELDS = new LinkedHashMap<>();
    /**
     * Owners whose field came from eyeStart, so eyeEnd stops only those fields and never a cast
     * one.
     */
    private static final Set<UUID> EYE_FIELDS = new HashSet<>();

    /**
     * Entity UUID to held state; an entry is added when an entity is first found frozen and
     * removed on the first server tick after it is no longer frozen.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    /**
     * Both report nothing frozen until client replaces them.
     */
    private static Predicate<Entity> clientFrozen = e -> false;
    private static BiPredicate<Level, BlockPos> clientArea = (l, p) -> false;

    private TimeStop() {
    }

    /**
     * Ticks: 160, plus 8 per practice level capped at 10, plus 240 from tier 1 up; practice 5 at
     * tier 1 gives 160 + 40 + 240 = 440.
     */
    public static int duration(int practice, int tier) {
        return 160 + Math.clamp(practice, 0, 10) * 8 + (tier >= 1 ? 240 : 0);
    }

    /**
     * From tier 2 up the radius is fixed at 64; below that it is 12 plus 0.6 per practice level up
     * to 10, so practice 10 gives 18.
     */
    public static double radius(int practice, int tier) {
        return tier >= 2 ? 64.0 : 12 + Math.clamp(practice, 0, 10) * .6;
    }

    public static void client(Predicate<Entity> frozen,
                              BiPredicate<Level, BlockPos> area) {
        clientFrozen = frozen;
        clientArea = area;
    }

    /**
     * Throws a refusal if the player is frozen, or if the spell is time stop and their own field
     * is still active.
     */
    public static void validate(ServerPlayer p, String spell) {
        if (frozen(p))
            throw Refusal.of("arcana.time_stop.refusal.frozen");
        if (SPELL.equals(spell) && FIELDS.containsKey(p.getUUID()))
            throw Refusal.of("arcana.time_stop.refusal.not_ended");
    }

    /**
     * Builds the field from the caster's current mastery and tier, centered where they stand; the
     * put never replaces a field, because validate has already refused when one exists.
     */
    public static void release(AbilityInstance cast, AbilityDefinition.Action action, int cue) {
        ServerPlayer p = cast.caster;
        validate(p, SPELL);
        int practice = SpellMastery.level(p, SPELL), tier = SpellEvolution.tier(p, SPELL),
                ticks = duration(practice, tier);
        Field f = new Field(p, p.serverLevel(), p.position(), radius(practice, tier),
                p.level().getGameTime() + ticks,
                ticks, tier);
        FIELDS.put(p.getUUID(), f);
        publish(f, false);
    }

    public static boolean hasField(ServerPlayer p) {
        return FIELDS.containsKey(p.getUUID());
    }

    /**
     * Short field for eye use: ticks clamped to 1..80, radius to 1..12 and tier 0; recorded in
     * EYE_FIELDS so eyeEnd can end it early.
     */
    public static void eyeStart(ServerPlayer p, int ticks, double radius) {
        validate(p, SPELL);
        Field f = new Field(p, p.serverLevel(), p.position(), Math.clamp(radius, 1, 12),
                p.level().getGameTime() + Math.clamp(ticks, 1, 80), Math.clamp(ticks, 1, 80), 0);
        FIELDS.put(p.getUUID(), f);
        EYE_FIELDS.add(p.getUUID());
        publish(f, false);
    }

    public static void eyeEnd(ServerPlayer p) {
        if (EYE_FIELDS.remove(p.getUUID())) {
            Field f = FIELDS.get(p.getUUID());
            if (f != null)
                stop(f);
        }
    }

    public static boolean frozen(Entity e) {
        // Server-side, no fields means nothing is frozen; client-side the answer comes from
        // clientFrozen, so FIELDS is not consulted there.
        if (e == null || !e.level().isClientSide && FIELDS.isEmpty())
            return false;
        // Removed entities, spectators and dead living entities are never frozen, so death and
        // spectating go through unblocked.
        if (e.isRemoved() || e.isSpectator() || e instanceof LivingEntity l && !l.isAlive())
            return false;
        if (e.level().isClientSide)
            return clientFrozen.test(e);
        // An owner is never frozen by their own field, but any other field that contains them
        // freezes them.
        for (Field f : FIELDS.values())
            if (f.owner != e && contains(f, e.level(), e.position()))
                return true;
        return false;
    }

    private static boolean contains(Field f, Level level, Vec3 p) {
        // A field counts only in its own level and strictly before its end time, even if the
        // server tick has not yet removed it; the radius check is inclusive.
        return f.level == level && level.getGameTime() < f.end &&
                p.distanceToSqr(f.center) <= f.radius * f.radius;
    }

    /**
     * Tests the center of the block, and no owner exemption applies, unlike frozen.
     */
    public static boolean area(Level level, BlockPos pos) {
        if (level == null)
            return false;
        if (level.isClientSide)
            return clientArea.test(level, pos);
        for (Field f : FIELDS.values())
            if (contains(f, level, pos.getCenter()))
                return true;
        return false;
    }

    private static Held hold(Entity e) {
        // With computeIfAbsent, the steps below run only the first time an entity is held; later
        // calls return the stored position unchanged.
        return HELD.computeIfAbsent(e.getUUID(), id -> {
            // Sends a cancel request to the magic server, stops item use, closes any open
            // container and zeroes movement input.
            if (e instanceof ServerPlayer p) {
                MagicServer.INSTANCE.request(p,
                        new MagicPackets.Request(MagicPackets.Action.CANCEL, "", 0, ""));
                p.stopUsingItem();
                p.closeContainer();
                p.setPlayerInput(0, 0, false, false);
            }
            return new Held(e, e.position(), e.getYRot(), e.getXRot());
        });
    }

    /**
     * Called for every player each server tick; any client-side move is undone by teleporting back
     * once position drifts by more than 1e-4 blocks (1e-8 squared) or rotation differs at all.
     */
    public static void constrain(ServerPlayer p) {
        if (!frozen(p))
            return;
        Held h = hold(p);
        Vec3 pos = h.position;
        if (p.position().distanceToSqr(pos) > 1.0e-8 || p.getYRot() != h.yaw ||
                p.getXRot() != h.pitch)
            p.connection.teleport(pos.x, pos.y, pos.z, h.yaw, h.pitch);
        // Clears fall distance on each frozen tick, so a player held in midair builds up none.
        p.resetFallDistance();
    }

    /**
     * Highest priority lets the tick be cancelled before other handlers see it; tickCount steps
     * back by one so frozen ticks do not add to the entity's age.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityTick(EntityTickEvent.Pre e) {
        Entity entity = e.getEntity();
        if (!frozen(entity))
            return;
        entity.tickCount--;
        // Only the server records held state; client copies are frozen through clientFrozen alone.
        if (!entity.level().isClientSide)
            hold(entity);
        // Setting the previous-position fields to the current position means frame interpolation
        // shows no motion.
        entity.xo = entity.getX();
        entity.yo = entity.getY();
        entity.zo = entity.getZ();
        entity.xOld = entity.getX();
        entity.yOld = entity.getY();
        entity.zOld = entity.getZ();
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ServerTickEvent.Pre e) {
        // Iterates a copy because stop removes from FIELDS. A field ends on timeout, owner death,
        // disconnect, level change or spectator mode; otherwise it is resent every 20 game ticks,
        // so players entering the level get it within 20 ticks.
        for (Field f : List.copyOf(FIELDS.values()))
            if (f.level.getGameTime() >= f.end || !f.owner.isAlive() ||
                    f.owner.hasDisconnected() || f.owner.serverLevel() != f.level ||
                    f.owner.isSpectator())
                stop(f);
            else if (f.level.getGameTime() % 20 == 0)
                publish(f, false);
        // Held entries are dropped once their entity is no longer frozen, so a later freeze
        // captures a fresh position.
        HELD.entrySet().removeIf(entry -> !frozen(entry.getValue().entity));
        // Runs after expiry, so players in a field that has just ended are not snapped back.
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers())
            constrain(p);
    }

    private static void publish(Field f, boolean ended) {
        // Remaining is 0 for an end message and otherwise the ticks left, floored at 0, sent with
        // the current game time.
        TimeStopPacket m = new TimeStopPacket(
                f.level.dimension().location(), f.owner.getUUID(),
                f.center, f.radius, f.duration,
                ended ? 0 : (int) Math.max(0, f.end - f.level.getGameTime()), f.tier,
                f.level.getGameTime());
        for (ServerPlayer p : f.level.players())
            PacketDistributor.sendToPlayer(p, m, new CustomPacketPayload[0]);
    }

    /**
     * Removes both records before sending the end, so an eye field already stopped by timeout is
     * not stopped again by eyeEnd.
     */
    private static void stop(Field f) {
        FIELDS.remove(f.owner.getUUID());
        EYE_FIELDS.remove(f.owner.getUUID());
        publish(f, true);
    }

    /**
     * Stops every field, which notifies clients, then forgets all held entities.
     */
    public static void clear() {
        for (Field f : List.copyOf(FIELDS.values()))
            stop(f);
        HELD.clear();
    }
    /**
     * A leaving player's own field ends at once and their held entry is dropped.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        Field f = FIELDS.get(e.getEntity().getUUID());
        if (f != null)
            stop(f);
        HELD.remove(e.getEntity().getUUID());
    }
    @SubscribeEvent
    public static void stopped(ServerStoppingEvent e) {
        clear();
    }

    /**
     * This hook and the four below cancel attacks, block breaking, item use, block use and entity
     * interaction while the acting player is frozen.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (frozen(e.getEntity()))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock e) {
        if (frozen(e.getEntity()))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem e) {
        if (frozen(e.getEntity()))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (frozen(e.getEntity()))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (frozen(e.getEntity()))
            e.setCanceled(true);
    }

    /**
     * Freeze state for the given player's level: whether they are frozen, each field with its
     * remaining ticks, and each held entity with its age, type key and live position rather than
     * the held one.
     */
    public static Map<String, Object> debug(Player p) {
        return Map.of("frozen", frozen(p), "fields",
                FIELDS.values().stream()
                        .filter(f -> f.level == p.level())
                        .map(f -> Map.of("owner", f.owner.getUUID().toString(), "center",
                                        List.of(f.center.x, f.center.y, f.center.z), "radius",
                                        f.radius, "remaining",
                                        Math.max(0L, f.end - f.level.getGameTime()), "duration",
                                        f.duration, "tier", f.tier))
                        .toList(), "held",
                HELD.values().stream()
                        .filter(h -> h.entity.level() == p.level())
                        .map(h -> Map.of("uuid", h.entity.getUUID().toString(), "age",
                                        h.entity.tickCount, "type",
                                        BuiltInRegistries.ENTITY_TYPE.getKey(h.entity.getType())
                                                .toString(), "position",
                                        List.of(h.entity.getX(), h.entity.getY(), h.entity.getZ())))
                        .toList());
    }
}
