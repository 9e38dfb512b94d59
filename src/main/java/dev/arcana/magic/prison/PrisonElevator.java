package dev.arcana.magic.prison;

import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The lift up the prison shaft. A player inside the column has gravity switched off and is eased
 * upward toward a capped speed, slowed by the drag from {@link PrisonChains}. Reaching the top
 * undragged throws the player outward off the column; while dragged, the climb is held below the
 * ceiling. Each tick runs under {@link Guard#always}. Players held in a prison are also sent their
 * cave picture on arrival and periodically after.
 */
@EventBusSubscriber(modid = "arcana")
public final class PrisonElevator {

    private PrisonElevator() {
    }

    /** The target climb speed (blocks/tick). */
    public static final double SPEED = 0.34;
    /** Vertical acceleration per tick — the climb eases in rather than snapping to speed. */
    public static final double ACCEL = 0.045;
    /** The upward boost off the top. */
    public static final double HOP = 0.42;
    /** The outward throw off the top. */
    public static final double THROW = 0.6;

    /** The per-ride state: the live climb speed and whether the player's gravity was already off. */
    private static final class Ride {
        double vy;
        final boolean gravityWasOff;

        Ride(double vy, boolean gravityWasOff) {
            this.vy = vy;
            this.gravityWasOff = gravityWasOff;
        }
    }

    /**
     * Keyed by UUID and only touched from server player ticks and events; entries are dropped on
     * ending, logout, dimension change and server stop.
     */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();
    /** Players already sent their cave; they are sent it again every {@link #TELL_EVERY} ticks. */
    private static final Set<UUID> TOLD = new HashSet<>();

    /** Ticks between re-sends of the cave. */
    private static final int TELL_EVERY = 40;

    /** Is this entity borne up the shaft right now. */
    public static boolean riding(Entity passenger) {
        return passenger != null && RIDES.containsKey(passenger.getUUID());
    }

    /** How fast this rider is climbing (negative is falling); zero when not riding. */
    public static double climb(Entity rider) {
        Ride ride = rider == null ? null : RIDES.get(rider.getUUID());
        return ride == null ? 0 : ride.vy;
    }

    /** The shaft's band: the column's footprint (inset by {@code margin}) and from the pad to the throw. */
    public static boolean inColumn(PrisonCaves.Layout plan, Vec3 feet, double margin) {
        return Math.hypot(feet.x - plan.ex(), feet.z - plan.ez()) < 4.5 - margin
                && feet.y >= 64.5
                && feet.y < 151.25;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.always("Prison elevator", () -> step(player));
        }
    }

    static void step(ServerPlayer player) {
        Ride ride = RIDES.get(player.getUUID());

        // Only a living player held in a prison has a cave to be told about.
        PrisonRealms.Prison prison = player.isAlive() && !player.isRemoved() ? PrisonRealms.prisonOf(player) : null;
        tell(player, prison);

        // Leaving the band, dying or turning spectator ends any ride here, which restores gravity;
        // the 0.2 margin narrows the column so the edge does not flicker in and out.
        if (prison == null || player.isSpectator() || !inColumn(prison.layout(), player.position(), 0.2)) {
            if (ride != null) {
                end(player, ride);
            }
            return;
        }

        PrisonCaves.Layout plan = prison.layout();

        if (ride == null) {
            // Entering the shaft starts a ride; remember the gravity setting so ending the ride restores it.
            ride = new Ride(Math.max(0, player.getDeltaMovement().y), player.isNoGravity());
            RIDES.put(player.getUUID(), ride);
            player.setNoGravity(true);
            sound(player, SoundEvents.BEACON_ACTIVATE, 0.7f, 1.45f);
        }

        // Chain drag lowers the target speed; the climb eases toward it, slowing down twice as fast as it speeds up.
        PrisonChains.ride(player, prison);
        double drag = PrisonChains.drag(player);
        double target = SPEED - drag;
        // The step toward the target is clamped to [-2*ACCEL, +ACCEL]: from rest with no drag, vy
        // goes 0.045, 0.09, ... and reaches SPEED 0.34 on the eighth tick, while heavy drag can
        // slow it by 0.09 a tick.
        ride.vy += Mth.clamp(target - ride.vy, -ACCEL * 2, ACCEL);
        if (player.onGround() && ride.vy < 0) {
            ride.vy = 0; // a soft landing, not a fall through the floor
        }
        // While dragged there is no throw off the top: the climb is held below this cap.
        double ceiling = 148.5;
        if (drag > 0 && player.getY() + ride.vy > ceiling) {
            // Clipped so the next move lands at most on the ceiling, and never falls faster than
            // SPEED; a player already above the ceiling is drawn back down.
            ride.vy = Math.max(-SPEED, Math.min(ride.vy, ceiling - player.getY()));
        }

        // Reaching the top undragged throws the player outward and ends the ride.
        if (player.getY() + ride.vy >= 151.05 && drag <= 0) {
            Vec3 out = plan.outward();
            player.setDeltaMovement(out.x * THROW, HOP, out.z * THROW);
            // Marks the velocity for sending to the client; without it the client would not see
            // the server-set motion.
            player.hurtMarked = true;
            player.fallDistance = 0;
            end(player, ride);
            sound(player, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.2f);
            return;
        }

        // Damp the horizontal motion and pull gently toward the column centre, so you rise up the shaft
        // instead of drifting off.
        Vec3 v = player.getDeltaMovement();
        double toCre = plan.ex() - player.getX();
        double toCrz = plan.ez() - player.getZ();
        // Horizontal speed keeps 70% a tick and gains 2% of the offset to the axis: 2 blocks off
        // centre adds 0.04 blocks/tick inward.
        player.setDeltaMovement(v.x * 0.7 + toCre * 0.02, ride.vy, v.z * 0.7 + toCrz * 0.02);
        player.hurtMarked = true;
        player.fallDistance = 0;
    }

    private static void sound(ServerPlayer player, SoundEvent what, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), what,
                SoundSource.AMBIENT, volume, pitch);
    }

    private static void end(ServerPlayer player, Ride ride) {
        RIDES.remove(player.getUUID());
        // Let the chains know the ride is over (see {@link PrisonChains#left}).
        PrisonChains.left(player);
        // Gravity is restored only if the ride turned it off, so a player who was already
        // weightless stays so.
        if (!ride.gravityWasOff) {
            player.setNoGravity(false);
        }
        player.fallDistance = 0; // never carry a climb into a landing
    }

    // -- the line ---------------------------------------------------------------------------------------------------

    /** Send the cave to players who just arrived, and re-send it while they remain. */
    private static void tell(ServerPlayer player, PrisonRealms.Prison prison) {
        if (prison == null) {
            // Forgetting the player here means a later return to a prison sends the cave at once.
            TOLD.remove(player.getUUID());
            return;
        }
        // Send to a newcomer at once; re-send every TELL_EVERY ticks while they remain.
        if (TOLD.contains(player.getUUID()) && player.tickCount % TELL_EVERY != 0) {
            return;
        }
        TOLD.add(player.getUUID());
        PacketDistributor.sendToPlayer(player, packet(player, prison));
    }

    /** This viewer's cave: the lift, its top, the ward centre, colour, state, wall key and picture. */
    static PrisonPackets.Cave packet(ServerPlayer player, PrisonRealms.Prison prison) {
        PrisonCaves.Layout plan = prison.layout();
        // The picture array is read at indices 0 to 3 below, so it must hold at least four values.
        double[] sky = PrisonWard.picture(player.server, prison.keeper());
        return new PrisonPackets.Cave(
                PrisonRealms.DIMENSION.location(), plan.lift(), 151.0,
                PrisonWard.center(plan), prison.color(),
                PrisonWard.state(player.server, prison.keeper()),
                PrisonWard.wallKey(player.server, prison.keeper()),
                (int) sky[0], (int) sky[1], (float) sky[2], (float) sky[3]);
    }

    /** Re-send the cave to every online player held in this keeper's prison. */
    static void retell(MinecraftServer server, UUID keeper) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
            if (prison != null && prison.keeper().equals(keeper)) {
                PacketDistributor.sendToPlayer(player, packet(player, prison));
            }
        }
    }

    // -- leaving ----------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Ride ride = RIDES.get(event.getEntity().getUUID());
        if (ride != null && event.getEntity() instanceof ServerPlayer player) {
            end(player, ride);
        }
        // Cleared even without a ride, so a returning player is sent the cave immediately.
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
        Ride ride = RIDES.get(event.getEntity().getUUID());
        if (ride != null && event.getEntity() instanceof ServerPlayer player) {
            end(player, ride);
        }
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same process; clearing it stops a new world from
        // inheriting rides.
        RIDES.clear();
        TOLD.clear();
    }
}
