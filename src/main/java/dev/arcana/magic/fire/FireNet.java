package dev.arcana.magic.fire;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The network helpers the fire casts share: coordinate bounds checks and sending a payload to
 * the players near a point or tracking an entity.
 */
public final class FireNet {

    /** The largest |coordinate| accepted. */
    public static final double MAX_COORDINATE = 3.0E7;

    private FireNet() {}

    /** Whether {@code v} is finite and within {@link #MAX_COORDINATE}. */
    public static boolean coordinate(double v) {
        // NaN and the infinities fail isFinite, so they are rejected before the magnitude test.
        return Double.isFinite(v) && Math.abs(v) <= MAX_COORDINATE;
    }

    public static boolean coordinate(@Nullable Vec3 v) {
        // A null point counts as out of bounds rather than throwing.
        return v != null && coordinate(v.x) && coordinate(v.y) && coordinate(v.z);
    }

    /**
     * Send {@code payload} to every player within {@code range} blocks of {@code at} in
     * {@code level}, plus {@code always} regardless of range. When {@code at} is out of bounds or
     * {@code range} is not a finite positive, only {@code always} receives it.
     */
    public static void near(ServerLevel level, Vec3 at, double range, @Nullable ServerPlayer always, CustomPacketPayload payload) {
        // Written as range > 0.0 so that a NaN range, which fails every comparison, also disables
        // the range check.
        boolean anywhere = coordinate(at) && range > 0.0 && Double.isFinite(range);
        // Squaring lets the loop compare against distanceToSqr without a square root; a range of 4
        // gives 16.
        double squared = anywhere ? range * range : 0.0;
        for (ServerPlayer player : level.players()) {
            // The always player gets the payload even when it stands outside the range, and it is
            // sent only once because each player is visited once.
            if (player == always || anywhere && player.position().distanceToSqr(at) <= squared) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** Send {@code payload} to {@code entity}'s trackers and itself. */
    public static void tracking(Entity entity, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
    }
}
