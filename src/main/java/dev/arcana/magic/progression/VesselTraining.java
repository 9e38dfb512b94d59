/*
 * Turns magicule a player spends into growth of their maximum magicule, split between a daily pool
 * and a reduced gain past it. spent works out a base gain and a bonus multiplier, and teach
 * divides the result. Growth takes both parts, but only the pooled part is taken from vesselPool.
 * The profile is saved and synced only when the maximum rose. Raises are summed in pending and
 * announced at most once per NOTICE_GAP, and dry marks players already told the pool is empty.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.ether.EtherBrew;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Vessel Training: working spends teach the vessel to hold more. */
@EventBusSubscriber(modid = "arcana")
public final class VesselTraining {
    public static final String SKILL = "arcana:vessel_training";

    /**
     * Milliseconds of wall-clock time between gain notices.
     */
    private static final long NOTICE_GAP = 10_000;

    /**
     * Fraction of the daily cap the pool must be back at before the dry message can show again.
     */
    private static final double TELL_SPENT = 0.05;

    private static final Map<UUID, Long> told = new HashMap<>();
    private static final Map<UUID, Integer> pending = new HashMap<>();
    private static final Set<UUID> dry = new HashSet<>();

    private VesselTraining() {
    }

    public static void spent(ServerPlayer player, double magicule) {
        // The negated comparison makes zero, negative and NaN spends all return here.
        if (!(magicule > 0)) return;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!SkillTraining.enabled(profile, SKILL)) return;

        double cap = ProgressionData.vesselDaily(profile.growth.reserve);
        double left = profile.growth.vesselLeft(ProgressionData.clock());
        double base = ProgressionData.vessel(magicule, profile.growth.reserve,
                profile.skillUpgrades.getOrDefault(SKILL, 0) > 0);
        double bonus = Rebirth.epGain(player) * EtherBrew.multiplier(player);
        double[] taught = teach(base, bonus, left);

        int before = profile.maxMagicule();
        double grown = profile.growth.grow(taught[0] + taught[1]);
        // Only the part of today's share that actually grew is taken from the pool.
        profile.growth.vesselPool = Math.max(0, left - Math.min(taught[0], grown));
        // The dry message quotes the daily cap divided by 24 and rounded.
        if (tellDry(player.getUUID(), left, profile.growth.vesselPool, cap))
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.progression.vessel.full_today",
                    ArcanaText.num(Math.round(cap / 24))));
        int raised = profile.maxMagicule() - before;
        // The save, sync and notice below run only when the integer maximum actually rose.
        if (raised <= 0) return;

        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);

        // Example: raises of 3 and 4 within ten seconds of the last notice build pending to 7. The
        // next raise after the gap reports the total including itself and clears pending.
        int waiting = pending.merge(player.getUUID(), raised, Integer::sum);
        long now = System.currentTimeMillis();
        if (now - told.getOrDefault(player.getUUID(), 0L) < NOTICE_GAP) return;
        told.put(player.getUUID(), now);
        pending.remove(player.getUUID());
        MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.progression.vessel.gained",
                ArcanaText.num(waiting)));
    }

    /** Splits one spend into the part taken from today's pool and a reduced gain from the overflow past it. */
    public static double[] teach(double base, double bonus, double left) {
        // Negative inputs clamp to zero, and a zero, NaN or infinite gain yields no growth.
        double gain = Math.max(0, base) * Math.max(0, bonus);
        if (!(gain > 0) || !Double.isFinite(gain)) return new double[]{0, 0};
        double intoDay = Math.min(Math.max(0, left), gain);
        // Example: base 40, bonus 1.5 and left 30 give gain 60, intoDay 30, past 0.5 and overflow
        // 40 × 0.5 × 0.25 × 1.5 = 7.5, so the result is {30, 7.5}. The overflow scales base, not
        // gain, and caps the bonus at 2.
        double past = 1 - intoDay / gain;
        return new double[]{intoDay, base * past * 0.25 * Math.min(2, bonus)};
    }

    /** Remembers the first time the pool runs dry and stays quiet until it refills. */
    public static boolean tellDry(java.util.UUID player, double before, double after, double cap) {
        // Example: with cap 1000, the flag clears once the pool was at least 50 before the spend.
        // The method returns true only when the pool ends below 1 and the player wasn't already
        // flagged.
        if (before >= cap * TELL_SPENT) dry.remove(player);
        return after < 1 && dry.add(player);
    }

    /** Whether this player has been told the pool ran dry. */
    public static boolean toldDry(java.util.UUID player) {
        return dry.contains(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().getUUID();
        told.remove(id);
        pending.remove(id);
        dry.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        told.clear();
        pending.clear();
        dry.clear();
    }
}
