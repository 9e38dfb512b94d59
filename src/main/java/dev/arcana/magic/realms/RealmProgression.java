/*
 * Tracks a player's celestial and spirit attunement and turns it into meditation and insight
 * multipliers through RealmBalance. Meditating in Heaven or a cultivation chamber adds one
 * celestial point. Meditating in the spirit realm adds one spirit point, and defeating a
 * non-guardian spirit there adds thirty. Both counters live on the shared player profile's growth
 * data, and spiritDefeated saves that profile itself. A server tick handler runs every 20 ticks
 * and grants a small rebirth insight to each active player in the spirit realm.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.cultivation.CultivationRealm;
import dev.arcana.magic.cultivation.CultivationSessions;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.PlayerActivity;
import dev.arcana.magic.progression.ProgressionData;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.rebirth.RebirthInsight;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.race.SecondPaths;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Celestial and spirit attunement gained in Heaven, the spirit realm and cultivation chambers. */
@EventBusSubscriber(modid = "arcana")
public final class RealmProgression {

    private RealmProgression() {
    }

    public static boolean heaven(ServerPlayer player) {
        return player.level().dimension().equals(RealmTravel.HEAVEN);
    }

    public static boolean spirit(ServerPlayer player) {
        return player.level().dimension().equals(RealmTravel.SPIRIT);
    }

    public static boolean cultivation(ServerPlayer player) {
        return CultivationRealm.is(player.level());
    }

    /**
     * Chamber growth counts only inside a cultivation realm; elsewhere 0 is passed, so
     * RealmBalance combines just Heaven presence and celestial attunement.
     */
    public static double meditationMultiplier(ServerPlayer player) {
        double chamber = cultivation(player) ? CultivationSessions.growth(player) : 0;
        return RealmBalance.meditationMultiplier(heaven(player), chamber,
                MagicServer.INSTANCE.profile(player).growth.celestialAttunement);
    }

    public static double insightMultiplier(ServerPlayer player) {
        return RealmBalance.bonus(MagicServer.INSTANCE.profile(player).growth.spiritAttunement);
    }

    /**
     * Spirit-realm meditation yields 0.4 insight, sixteen times the 0.025 given anywhere else.
     */
    public static double meditationInsight(ServerPlayer player) {
        return spirit(player) ? 0.4 : 0.025;
    }

    /**
     * Heaven and the cultivation chamber take precedence, so spirit attunement grows only when
     * neither applies; Heaven meditation also feeds SecondPaths.
     */
    public static void meditated(ServerPlayer player) {
        if (heaven(player)) SecondPaths.meditated(player);
        if (heaven(player) || cultivation(player)) advance(player, true, 1);
        else if (spirit(player)) advance(player, false, 1);
    }

    public static void spiritDefeated(ServerPlayer player, boolean angryGuardian) {
        if (player == null || !player.isAlive() || player.isSpectator()) return;
        // Kills of angry guardians give no attunement, achievement or insight.
        if (!spirit(player) || angryGuardian) return;
        advance(player, false, 30);
        ExplorationAchievements.award(player, "spirit_hunter");
        RebirthInsight.gain(player, 25, "realm_spirit");
        MagicServer.INSTANCE.profile(player).save(player);
    }

    /**
     * RealmBalance.advance computes the new counter value, which is written back; a notice is sent
     * only when the tier rises, showing the tier and ten times it, e.g. reaching tier 3 shows 3
     * and 30.
     */
    private static void advance(ServerPlayer player, boolean celestial, int amount) {
        ProgressionData growth = MagicServer.INSTANCE.profile(player).growth;
        int before = celestial ? growth.celestialAttunement : growth.spiritAttunement;
        int after = RealmBalance.advance(before, amount);
        if (celestial) growth.celestialAttunement = after;
        else growth.spiritAttunement = after;
        if (RealmBalance.tier(after) > RealmBalance.tier(before)) {
            MagicServer.notice(player, "LEARNED", ArcanaText.tr(celestial
                    ? "arcana.realm.attunement.celestial" : "arcana.realm.attunement.spirit",
                    ArcanaText.num(RealmBalance.tier(after)), ArcanaText.num(RealmBalance.tier(after) * 10L)));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // At 20 ticks per second this runs once a second, on ticks 0, 20, 40 and so on.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            Guard.run("Realm progression", player, () -> presence(player));
        }
    }

    /**
     * Returns what RebirthInsight.gain returns, or 0 when the player is dead, spectating, outside
     * the spirit realm, frozen by TimeStop or not active within PlayerActivity's 120_000 window.
     */
    public static int presence(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !spirit(player)) return 0;
        if (TimeStop.frozen(player)) return 0;
        if (!PlayerActivity.active(player, 120_000)) return 0;
        return RebirthInsight.gain(player, 0.1, "spirit_presence");
    }

    /** Read-only view of a player's realm progression. */
    public static Map<String, Object> snapshot(ServerPlayer player) {
        ProgressionData growth = MagicServer.INSTANCE.profile(player).growth;
        // LinkedHashMap keeps insertion order, so readers see the dimension first and the
        // meditating flag last.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("dimension", player.level().dimension().location().toString());
        result.put("celestial", growth.celestialAttunement);
        result.put("spirit", growth.spiritAttunement);
        result.put("growthMultiplier", meditationMultiplier(player));
        result.put("insightMultiplier", insightMultiplier(player));
        result.put("meditating", SkillTraining.focusing(player));
        return result;
    }
}
