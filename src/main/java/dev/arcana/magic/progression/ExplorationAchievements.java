/*
 * Grants the mod's journey advancements from player state. A server tick handler runs check for
 * every online player once every 20 ticks, each inside Guard.run, while a dimension-change handler
 * runs only the realm, attunement and flight milestones. check and updateMilestones test profile,
 * eye, rebirth, race, ruin and flight state and call award, which completes an advancement by
 * granting all of its remaining criteria. Repeated calls cause no extra grants because award
 * returns early for spectators, unknown advancements and ones already done.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.EyeRegistry;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.eyes.HeavenEyeData;
import dev.arcana.magic.realms.RealmBalance;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.rebirth.RebirthData;
import dev.arcana.magic.rebirth.RebirthState;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.race.Vampires;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Awards Arcana journey advancements. */
@EventBusSubscriber(modid = "arcana")
public final class ExplorationAchievements {
    private ExplorationAchievements() {
    }

    /**
     * Returns true only when the advancement exists and was not yet done, after granting every
     * remaining criterion; names resolve to arcana:journey/<name>.
     */
    public static boolean award(ServerPlayer player, String name) {
        if (player.isSpectator()) return false;
        AdvancementHolder holder = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("arcana", "journey/" + name));
        // An unknown name is ignored rather than treated as an error.
        if (holder == null) return false;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        if (progress.isDone()) return false;
        // Copy first: awarding a criterion changes the remaining set.
        List<String> remaining = new ArrayList<>();
        progress.getRemainingCriteria().forEach(remaining::add);
        remaining.forEach(criterion -> player.getAdvancements().award(holder, criterion));
        return true;
    }

    /**
     * Awards rank_<name>, lowercased with Locale.ROOT, for each enum constant whose ordinal is at
     * or below rank's, so a rank with ordinal 2 grants three rank advancements.
     */
    public static void awardRanks(ServerPlayer player, MagicCatalog.Rank rank) {
        for (MagicCatalog.Rank attained : MagicCatalog.Rank.values()) {
            if (attained.ordinal() > rank.ordinal()) break;
            award(player, "rank_" + attained.name().toLowerCase(Locale.ROOT));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Throttles the full scan to once every 20 server ticks.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // Each player is checked inside its own Guard.run call, labelled for that player.
            Guard.run("Arcana advancements", player, () -> check(player));
        }
    }

    public static void check(ServerPlayer player) {
        if (player.isSpectator()) return;
        // root is attempted on every pass; once done, award returns false without granting again.
        award(player, "root");
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        awardRanks(player, profile.rank);
        if (!profile.spells.isEmpty()) award(player, "first_spell");
        // Any entry at level 1 or more gives first_master; any at 2 or more gives first_maximum.
        if (profile.ascensions.values().stream().anyMatch(level -> level >= 1)) award(player, "first_master");
        if (profile.ascensions.values().stream().anyMatch(level -> level >= 2)) award(player, "first_maximum");
        if (profile.skills.contains("arcana:meditation")) award(player, "meditation");
        if (profile.skills.contains("arcana:soul_anchor")) award(player, "soul_anchor");
        List<String> owned = EyeRegistry.get(player.server).ownedBy(player.getUUID());
        // Only owned eye ids whose kind is known and not heavenly count toward demon_eye; unknown
        // ids are skipped.
        if (owned.stream().anyMatch(id -> {
            Eyes.Kind kind = Eyes.get(id);
            return kind != null && !kind.heavenly();
        })) award(player, "demon_eye");
        if (owned.contains("all_seeing")) award(player, "all_seeing");
        // Heavenly eyes are looked up in HeavenEyeData, separately from the EyeRegistry list
        // above.
        if (!HeavenEyeData.get(player.server).ownedBy(player.getUUID()).isEmpty()) award(player, "heaven_eye");
        RebirthData rebirth = RebirthState.of(player);
        if (rebirth.rebirths > 0) award(player, "reborn");
        if (rebirth.transcendences > 0) award(player, "transcendent");
        if (Vampires.is(player)) award(player, "vampire");
        updateMilestones(player);
        // Ruin awards need an intact site at the player's block: kind 1 grants drowned_library
        // anywhere inside it, any other kind grants surface_ruins only when the player's Y is no
        // more than 3 below the site's origin.
        AncientRuins.Site ruin = AncientRuins.containing(player.serverLevel(), player.blockPosition());
        if (ruin != null && !ruin.destroyed) {
            if (ruin.kind == 1) award(player, "drowned_library");
            else if (player.getY() >= ruin.origin.getY() - 3) award(player, "surface_ruins");
        }
    }

    /**
     * Dimension, attunement-tier and shadow-flight awards, kept separate so the dimension-change
     * handler can run them without the full check.
     */
    public static void updateMilestones(ServerPlayer player) {
        if (player.isSpectator()) return;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        ProgressionData growth = profile.growth;
        ResourceKey<Level> dimension = player.level().dimension();
        if (dimension.equals(RealmTravel.HEAVEN)) award(player, "heaven");
        if (dimension.equals(RealmTravel.SPIRIT)) award(player, "spirit_realm");
        if (dimension.equals(RealmTravel.CANDY)) award(player, "candy_land");
        // An attunement counts once RealmBalance.tier reports tier 1 or higher.
        if (RealmBalance.tier(growth.celestialAttunement) >= 1) award(player, "celestial_attunement");
        if (RealmBalance.tier(growth.spiritAttunement) >= 1) award(player, "spirit_attunement");
        if (WindFlight.shadow(player)) award(player, "shadow_flight");
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Entities that are not server players are skipped.
        if (event.getEntity() instanceof ServerPlayer player) updateMilestones(player);
    }
}
