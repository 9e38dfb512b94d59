package dev.arcana.magic.progression;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks when each player was last actively playing.
 *
 * A player counts as active when they move far enough, cast, deal real
 * damage, log in or change dimension. Being carried by a vehicle someone
 * else steers does not count as movement.
 */
@EventBusSubscriber(modid = "arcana")
public final class PlayerActivity
{
    /** Blocks of horizontal displacement between sweeps that count as movement. */
    public static final int MOVE = 8;
    /** Ticks between sweeps of the same player. */
    public static final int SWEEP = 10;

    /** Mark time for a player who has been seen but never active. */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * Concurrent map, because marks are read and written from event handlers as well as the tick
     * sweep.
     */
    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();

    /**
     * x and z are the movement baseline; at is the last activity time in millis, or NEVER.
     */
    private record Mark(ResourceKey<Level> dimension, double x, double z, long at)
    {}

    private PlayerActivity() {}

    /** Active within {@code windowMillis} of right now. */
    public static boolean active(final ServerPlayer player, final long windowMillis)
    {
        final long since = sinceActiveMillis(player);
        // MAX_VALUE means there is no mark, so a player without activity is never active, however
        // wide the window.
        return since != Long.MAX_VALUE && since <= windowMillis;
    }

    /** Millis since the last activity mark, or {@link Long#MAX_VALUE} when
     *  the player has no activity mark. */
    public static long sinceActiveMillis(final ServerPlayer player)
    {
        final Mark mark = player == null ? null : MARKS.get(player.getUUID());
        // The max with 0 keeps the result non-negative if the clock reads earlier than the stored
        // mark.
        return mark == null || mark.at == NEVER
                ? Long.MAX_VALUE : Math.max(0, Util.getMillis() - mark.at);
    }

    /** Record activity now. */
    public static void mark(final ServerPlayer player)
    {
        // Fake and disconnected players never get a mark, so they cannot make a player count as
        // present.
        if (player == null || player instanceof FakePlayer || player.hasDisconnected())
            return;
        // Each mark also resets the movement baseline to the current position.
        MARKS.put(player.getUUID(), new Mark(player.level().dimension(),
                player.getX(), player.getZ(), Util.getMillis()));
    }

    /**
     * A cast counts as activity, except replayed or upkeep casts and casts
     * made while hypnotized.
     */
    public static void cast(final ServerPlayer player)
    {
        guarded(() -> {
            // Replays, upkeep and hypnosis are checked before mark so that only deliberate casts
            // count.
            if (PastCasting.hidden() || ComboContext.upkeep())
                return;
            if (NewEyePowers.hypnotized(player))
                return;
            mark(player);
        });
    }

    private static void guarded(final Runnable body)
    {
        Guard.run("Player activity", body);
    }

    private static void always(final Runnable body)
    {
        Guard.always("Player activity", body);
    }

    /**
     * Checks one player's displacement since their mark. Players are spread
     * over the sweep interval by entity id. Carried distance does not count.
     */
    private static void sweep(final ServerPlayer player)
    {
        if (player instanceof FakePlayer || player.hasDisconnected())
            return;
        final Mark mark = MARKS.get(player.getUUID());
        final ResourceKey<Level> dimension = player.level().dimension();
        if (mark == null)
        {
            // First sight sets a baseline with time NEVER, so just being online does not count as
            // active.
            MARKS.put(player.getUUID(), new Mark(dimension, player.getX(),
                    player.getZ(), NEVER)); // first sight: baseline only
            return;
        }
        // A dimension change counts as activity, since coordinates in the new dimension cannot be
        // compared with the old baseline.
        if (!mark.dimension.equals(dimension))
        {
            mark(player);
            return;
        }
        // Moving the baseline keeps a ride's distance from counting once the player gets off.
        if (carried(player)) // move the baseline, keep the activity time
        {
            MARKS.put(player.getUUID(), new Mark(dimension, player.getX(),
                    player.getZ(), mark.at));
            return;
        }
        final double dx = player.getX() - mark.x, dz = player.getZ() - mark.z;
        // Squared compare avoids a sqrt: MOVE 8 needs dx²+dz² at least 64, for example 6 and 6
        // give 72, which counts.
        if (dx * dx + dz * dz >= MOVE * MOVE)
            mark(player);
    }

    /** Riding something the player does not control. */
    private static boolean carried(final ServerPlayer player)
    {
        // A player steering their own mount is not carried, so ridden distance they control still
        // counts.
        return player.isPassenger()
                && player.getRootVehicle().getControllingPassenger() != player;
    }

    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event)
    {
        always(() -> {
            final MinecraftServer server = event.getServer();
            // Each player is swept once per SWEEP ticks, on the tick whose phase matches their id;
            // floorMod keeps negative ids in 0..9.
            final int phase = server.getTickCount() % SWEEP;
            for (final ServerPlayer player : server.getPlayerList().getPlayers())
                if (Math.floorMod(player.getId(), SWEEP) == phase)
                    guarded(() -> sweep(player));
        });
    }

    @SubscribeEvent
    public static void login(final PlayerEvent.PlayerLoggedInEvent event)
    {
        // A fresh login is presence: you had to be there to connect.
        if (event.getEntity() instanceof ServerPlayer player)
            always(() -> mark(player));
    }

    @SubscribeEvent
    public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event)
    {
        // Changing dimension counts as activity and restarts the baseline.
        if (event.getEntity() instanceof ServerPlayer player)
            always(() -> mark(player));
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event)
    {
        // Removing the mark on logout means a returning player starts fresh, and the login event
        // marks them again.
        always(() -> MARKS.remove(event.getEntity().getUUID()));
    }

    /**
     * Dealing real damage to another entity counts as activity. Thorns,
     * spell damage and deflected projectiles do not.
     */
    @SubscribeEvent
    public static void dealt(final LivingDamageEvent.Post event)
    {
        guarded(() -> {
            final DamageSource source = event.getSource();
            // Either the original or the final damage being positive counts, so damage fully
            // absorbed after the original hit still counts.
            if (Math.max(event.getOriginalDamage(), event.getNewDamage()) <= 0)
                return;
            // Self-damage and damage not caused by a server player never count.
            if (!(source.getEntity() instanceof final ServerPlayer attacker)
                    || attacker == event.getEntity())
                return;
            if (source.is(DamageTypes.THORNS) || ArtsDamage.isSpell(source))
                return;
            // Projectiles tagged as deflected are excluded because the attacker did not fire them
            // at this target.
            if (source.getDirectEntity() instanceof final Projectile shot
                    && shot.getPersistentData().hasUUID("arcana_deflected_by"))
                return;
            mark(attacker);
        });
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event)
    {
        // Clearing on stop keeps marks from one server run out of the next one in the same JVM.
        always(MARKS::clear);
    }
}
