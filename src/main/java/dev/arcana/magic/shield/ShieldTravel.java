package dev.arcana.magic.shield;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Gate for travel into warded places: a traveller (with its passengers) may only come to rest where every
 * one of them is admitted by the destination's protection shields.
 */
public final class ShieldTravel {
    /** Set while a corrective move runs on this thread; {@link #check} lets it through. */
    private static final ThreadLocal<Boolean> correcting = ThreadLocal.withInitial(() -> false);

    private ShieldTravel() {
    }

    /**
     * Runs {@code action} exempt from {@link #check}.
     */
    static void correct(final Runnable action) {
        // Saving and restoring the old flag keeps nested corrections exempt until the outermost
        // one ends.
        final boolean before = correcting.get();
        correcting.set(true);
        try {
            action.run();
        } finally {
            correcting.set(before);
        }
    }

    /**
     * Whether the traveller and all its passengers may come to rest at ({@code x}, {@code y}, {@code z})
     * in {@code destination}. Non-finite coordinates are refused.
     */
    public static boolean permits(final Entity traveller, final ServerLevel destination, final double x,
            final double y, final double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        // With no barriers in the destination every finite position is allowed without measuring
        // boxes.
        if (ShieldIndex.of(destination).isEmpty()) {
            return true;
        }
        for (final Entity passenger : traveller.getSelfAndPassengers().toList()) {
            // Each rider's box is built at the destination for its current pose, so every rider
            // must be admitted on its own.
            final AABB box = passenger.getDimensions(passenger.getPose()).makeBoundingBox(x, y, z);
            if (!ProtectionShields.admits(destination, passenger, box)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@link #permits} with the corrective exemption; a refused player is told so, at most once every
     * 40 ticks.
     */
    public static boolean check(final Entity traveller, final ServerLevel destination, final double x,
            final double y, final double z) {
        if (correcting.get()) {
            return true;
        }
        if (permits(traveller, destination, x, y, z)) {
            return true;
        }
        if (traveller instanceof final ServerPlayer player) {
            // The notice is throttled to once per 40 ticks per player.
            final long now = player.server.overworld().getGameTime();
            final CompoundTag soul = player.getPersistentData();
            if (!soul.contains("arcanaShieldTravelNotice")
                    || now >= soul.getLong("arcanaShieldTravelNotice")) {
                soul.putLong("arcanaShieldTravelNotice", now + 40L);
                MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.shield.travel.blocked"));
            }
        }
        return false;
    }
}
