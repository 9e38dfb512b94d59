/*
 * Decides whether a player may be reborn, carries out the rebirth, and builds the ordered maps
 * that menus and debug tools read. A request goes through blockedText, then commit, then
 * RebirthCeremony.start. commit stops running effects, records the ending life, resets the
 * profile, updates the persistent RebirthData, and then saves, syncs and announces. ceremonial and
 * validate run their checks inside Guard.rule, so a failing check counts as "allowed" rather than
 * propagating. snapshot, summary, vault and debug read the same MagicProfile and RebirthData but
 * never modify them.
 */
package dev.arcana.magic.rebirth;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.stats.PlayerStats;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rebirth service: eligibility checks, the profile reset on commit, and the
 * snapshots sent to menus and debug tools.
 */
public final class Rebirth {
    /**
     * Label passed to every Guard call here; check rules append " (checks)" so their failures are
     * reported separately.
     */
    public static final String FEATURE = "Rebirth";
    /**
     * summary blanks the anchor list once the JSON form of its map passes this minus 32, that is
     * 480 characters.
     */
    public static final int SNAPSHOT_MAX_CHARS = 512;
    /** Profile fields cleared by a rebirth. */
    public static final List<String> RESET = List.of(
            "books", "studies", "spells", "mastery", "ascensions", "forms", "stats",
            "incantations", "variants", "toggles", "arrowEnchantments", "research",
            "skills", "enabledSkills", "skillUpgrades", "slots", "selected", "knowledge",
            "rank", "passives", "summons", "growth.reserve",
            "growth.epFloor", "growth.epOffset", "growth.epBase", "epOutput",
            "spellOutputs", "auraXp", "auraActivations");
    /** Profile fields kept across a rebirth. */
    public static final List<String> KEEP = List.of("soulColor", "title", "starterGranted",
            "guideGranted", "defeatedMobs", "releaseChant", "favorites", "growth",
            "growth.capacitySpent", "growth.kills", "growth.discoveries", "growth.practice",
            "growth.focusSeconds", "growth.meditationSeconds", "growth.insightMilestones",
            "growth.celestialAttunement", "growth.spiritAttunement", "growth.vesselPool",
            "growth.vesselStamp", "growth.distillPool", "growth.distillStamp", "growth.springPool",
            "growth.springStamp", "growth.hillPool", "growth.hillStamp");

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Rebirth() {
    }

    /** EP gain multiplier from past rebirths combined with sins. */
    public static double epGain(ServerPlayer player) {
        // A null player gets the neutral multiplier 1. Otherwise the two factors multiply: for
        // example, a rebirth factor of 1.2 and a sins factor of 0.5 give 0.6.
        return player == null ? 1 : RebirthBalance.epGain(RebirthState.of(player).rebirths)
                * Sins.epGain(player);
    }

    /**
     * A null profile reads as tier 0, meaning not eligible; commit treats tier 2 as a
     * transcendence and any lower accepted tier as an ordinary rebirth.
     */
    public static int tier(MagicProfile profile) {
        return profile == null ? 0 : RebirthBalance.eligibleTier(profile.knowledge, profile.existence());
    }

    /**
     * Only checks tier and ceremony; blockedText has many more conditions, so this can be true
     * while request is still refused.
     */
    public static boolean eligible(ServerPlayer player) {
        return player != null && tier(MagicServer.INSTANCE.profile(player)) > 0 && !ceremonial(player);
    }

    /** Guarded check; if it fails the player counts as not in a ceremony. */
    public static boolean ceremonial(ServerPlayer player) {
        if (player == null) return false;
        // A one-element array lets the lambda write a result; if the guarded rule fails, its no-op
        // fallback leaves false in place.
        boolean[] active = {false};
        Guard.rule(FEATURE + " (checks)", () ->
                active[0] = RebirthState.of(player).ceremonyTier != 0
                        || RebirthCeremony.running(player), () -> {});
        return active[0];
    }

    /**
     * Refuses any spell during a ceremony, and Genesis unless the caster holds
     * at least 90% of maximum mana.
     */
    public static void validate(ServerPlayer player, String spell) {
        // If the guarded check fails, the fallback stores null, so the spell is let through
        // instead of refused.
        Component[] refusal = new Component[1];
        Guard.rule(FEATURE + " (checks)", () -> refusal[0] = refuse(player, spell), () -> refusal[0] = null);
        if (refusal[0] != null) throw Refusal.of(refusal[0]);
    }

    private static @Nullable Component refuse(ServerPlayer player, String spell) {
        // The ceremony check applies to every spell id, so it comes before the Genesis-only test.
        if (ceremonial(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.ceremony");
        }
        if (!"arcana:genesis".equals(spell)) return null;
        // Refreshes the pool before reading it, so the comparison uses current mana rather than a
        // stale value.
        double held = ManaPool.refresh(player);
        double needed = ManaPool.maximum(player) * 0.9;
        // The 1.0E-4 slack keeps floating-point rounding from refusing a full pool. With a maximum
        // of 200, needed is 180: holding 179.99995 passes, holding 179.9 is refused, and the
        // message quotes ceil(180) = 180.
        if (held + 1.0E-4 < needed) return ArcanaText.tr("arcana.genesis.refusal.price", (int) Math.ceil(needed));
        return null;
    }

    public static void request(ServerPlayer player, int tier) {
        Guard.run(FEATURE, player, () -> {
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            // A tier of zero or less means "whatever the player currently qualifies for", never
            // below 1. Eligible tier 2 with a request of 0 gives 2; eligible tier 0 gives 1, which
            // blockedText then refuses. Positive requests are normalized by RebirthBalance.tier.
            int requested = tier <= 0 ? Math.max(1, tier(profile)) : RebirthBalance.tier(tier);
            Component blocked = blockedText(player, profile, requested);
            if (blocked != null) {
                MagicServer.notice(player, "ERROR", blocked);
                return;
            }
            // commit must run before the ceremony starts, because it is commit that writes
            // ceremonyTier and the ceremony timing into RebirthData.
            commit(player, requested);
            RebirthCeremony.start(player, requested);
        });
    }

    /**
     * Plain-English form of blockedText for callers that want a string; null means nothing blocks
     * the rebirth.
     */
    public static String blocked(ServerPlayer player, MagicProfile profile, int tier) {
        Component reason = blockedText(player, profile, tier);
        return reason == null ? null : ArcanaText.english(reason);
    }

    public static @Nullable Component blockedText(ServerPlayer player, MagicProfile profile, int tier) {
        // Checks run in a fixed order and the first failure decides the message, so an eligibility
        // problem always outranks the player-state problems below. The profile must be non-null
        // because it is dereferenced here.
        Component eligible = RebirthBalance.refusalText(profile.knowledge, profile.existence(), tier);
        if (eligible != null) return eligible;
        if (ceremonial(player)) return ArcanaText.tr("arcana.rebirth.refusal.in_light");
        if (RebirthHold.held(player)) return ArcanaText.tr("arcana.rebirth.refusal.held");
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()) {
            return ArcanaText.tr("arcana.rebirth.refusal.state");
        }
        if (player.isPassenger()) {
            return ArcanaText.tr("arcana.rebirth.refusal.passenger");
        }
        if (MagicServer.INSTANCE.channelling(player) || AbilityManager.INSTANCE.isActive(player.getUUID())) {
            return ArcanaText.tr("arcana.rebirth.refusal.casting");
        }
        // Any non-empty "reading" entry in the magic snapshot means the player is studying, which
        // blocks rebirth.
        if (!MagicServer.INSTANCE.snapshot(player).get("reading").equals("")) {
            return ArcanaText.tr("arcana.rebirth.refusal.studying");
        }
        if (PrisonCapture.restrained(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.bound");
        }
        if (PrisonRealms.captured(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.prison");
        }
        if (TimeStop.frozen(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.time_stop");
        }
        if (PocketRifts.isInside(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.sanctuary");
        }
        return null;
    }

    public static void commit(ServerPlayer player, int tier) {
        // commit can be called directly, so it normalizes the tier and checks the blockers again,
        // throwing a Refusal instead of sending a notice. A tier below 1 returns silently.
        int requested = RebirthBalance.tier(tier);
        if (requested < 1) return;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        Component blocked = blockedText(player, profile, requested);
        if (blocked != null) throw Refusal.of(blocked);
        RebirthData data = RebirthState.of(player);
        // Stop every volatile effect first.
        SkillTraining.stop(player);
        MagicServer.INSTANCE.cancelChannel(player, ArcanaText.tr("arcana.rebirth.magic_lets_go"));
        AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.rebirth.magic_lets_go"));
        SummonAction.dismissAll(player, true);
        // Loops over a copy so that ending a passive can change profile.passives without
        // disturbing the iteration.
        for (String id : List.copyOf(profile.passives)) {
            MagicServer.INSTANCE.endPassive(player, id, false, null);
        }
        // Record the ending life while the profile still describes it; only then reset.
        Remembrance.record(player, profile);
        PastLives.record(player, profile, data, requested);
        // Read before reset, while the profile still reflects the ending life; retainExistence
        // later rebases from this value.
        int retainedExistence = profile.existence();
        // The count is capped at 4096, so a player already at 4096 stays at 4096.
        int nextCount = Math.min(4096, data.rebirths + 1);
        reset(profile);
        // reset has just zeroed growth.reserve, so this echo reserve becomes the new life's whole
        // reserve.
        profile.growth.grow(RebirthBalance.echoReserve(nextCount, requested));
        data.rebirths = nextCount;
        if (requested == 2) {
            data.transcendences = Math.min(4096, data.transcendences + 1);
            // aeon follows the transcendence count but stops at 3: one transcendence gives 1, five
            // give 3.
            data.aeon = Math.min(3, data.transcendences);
        }
        RebirthRewards.grant(player, data, requested);
        SovereignSoul.restore(player, data, profile);
        // Runs after rewards and the sovereign restore, and uses the transcendence count updated
        // above, so the new rank already reflects this transcendence.
        retainExistence(profile, retainedExistence, requested, data.transcendences);
        PlayerStats.apply(player);
        // Recall charges are recomputed from the new count instead of carried over. Clearing
        // noticedTier lets announce fire again in the new life, and an echoReadyAt of 0 makes the
        // echo ready at once by summary's test.
        data.recalls = RebirthBalance.recallCharges(data.rebirths);
        data.noticedTier = 0;
        data.insightFraction = 0;
        data.echoReadyAt = 0;
        // The new lifetime and the ceremony start now, anchored at the player's position.
        long now = player.server.overworld().getGameTime();
        data.lifeStarted = now;
        data.ceremonyTier = requested;
        data.ceremonyEnds = now + RebirthBalance.ceremonyTicks(requested);
        data.ceremonyDimension = player.level().dimension().location().toString();
        data.anchorX = player.getX();
        data.anchorY = player.getY();
        data.anchorZ = player.getZ();
        // Both stores are saved before the client is synced, so the sync and the halo packet
        // describe the committed state.
        profile.save(player);
        RebirthState.save(player);
        ArrowEnchantments.normalize(player);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        RebirthPackets.halo(player);
        told(player, data, requested);
    }

    /** Clears every field listed in {@link #RESET}. */
    public static void reset(MagicProfile profile) {
        // Fields named in KEEP are left untouched.
        profile.books.clear();
        profile.studies.clear();
        profile.spells.clear();
        profile.mastery.clear();
        profile.ascensions.clear();
        profile.forms.clear();
        profile.stats.clear();
        profile.incantations.clear();
        profile.variants.clear();
        profile.toggles.clear();
        profile.arrowEnchantments.clear();
        profile.research.clear();
        profile.skills.clear();
        profile.enabledSkills.clear();
        profile.skillUpgrades.clear();
        profile.epOutput = 0;
        profile.spellOutputs.clear();
        profile.auraXp.clear();
        profile.auraActivations.clear();
        profile.passives.clear();
        profile.summons.clear();
        // Slots are blanked in place rather than replaced, so the slot array keeps its length.
        Arrays.fill(profile.slots, "");
        profile.selected = 0;
        profile.knowledge = 0;
        profile.rank = MagicCatalog.Rank.BEGINNER;
        profile.growth.reserve = 0;
        profile.growth.epFloor = 0;
        profile.growth.epOffset = 0;
        profile.growth.epBase = 0;
    }

    public static void retainExistence(MagicProfile profile, int ep, int tier) {
        // Shorthand for a rank computed as if the player had no transcendences.
        retainExistence(profile, ep, tier, 0);
    }

    public static void retainExistence(MagicProfile profile, int ep, int tier, int transcendences) {
        // First shrinks existence to the portion kept for this tier, then derives the rank from
        // the shrunken value.
        profile.rebaseExistence(RebirthBalance.retainedEp(ep, tier));
        profile.rank = MagicCatalog.Rank.at(profile.existence(), transcendences);
    }

    public static void clear(ServerPlayer player) {
        // Guard.always runs this block regardless of the usual guard conditions, so the reset
        // still happens. A running ceremony is finished first, before the cached state is
        // forgotten and the saved "arcana_rebirth" tag is removed; the halo and vault packets then
        // tell the client everything is gone.
        Guard.always(FEATURE, player, () -> {
            if (RebirthState.of(player).ceremonyTier != 0) RebirthCeremony.finish(player, true);
            RebirthState.forget(player.getUUID());
            player.getPersistentData().remove("arcana_rebirth");
            RebirthPackets.halo(player);
            RebirthPackets.vault(player);
        });
    }

    public static void announce(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        RebirthData data = RebirthState.of(player);
        int tier = tier(profile);
        // Announce each newly reached tier once, never during a ceremony.
        if (tier <= data.noticedTier || ceremonial(player)) return;
        data.noticedTier = tier;
        // The new noticedTier is saved before anything is sent, so the announcement is not
        // repeated after a reload.
        RebirthState.save(player);
        boolean transcend = tier == 2;
        RebirthPackets.reveal(player, transcend ? 3 : 2, "", tier);
        MagicServer.notice(player, "LEARNED",
                transcend ? ArcanaText.tr("arcana.rebirth.ready.transcendence")
                        : ArcanaText.tr("arcana.rebirth.ready.rebirth", 50000, 50000));
        cue(player, "rebirth_ready");
    }

    public static Map<String, Object> snapshot(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        RebirthData data = RebirthState.of(player);
        int tier = data.ceremonyTier;
        int total = tier == 0 ? 0 : RebirthBalance.ceremonyTicks(tier);
        // Ceremony tier 0 means no ceremony, so elapsed and total are both 0. Otherwise elapsed is
        // clamped into range: with a total of 200, a reading of 250 reports 200.
        int elapsed = tier == 0 ? 0 : Math.clamp(RebirthCeremony.elapsed(player), 0, total);
        return summary(profile, data, tier, elapsed, total, player.server.overworld().getGameTime());
    }

    public static Map<String, Object> summary(MagicProfile profile, RebirthData data,
            int tier, int elapsed, int total, long gameTime) {
        // eligible comes from the profile and is separate from the ceremony tier passed in, which
        // describes the ceremony in progress.
        int eligible = tier(profile);
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("count", data.rebirths);
        value.put("transcends", data.transcendences);
        value.put("aeon", data.aeon);
        value.put("tier", eligible);
        value.put("ready", eligible >= 1);
        value.put("transcendReady", eligible >= 2);
        value.put("unlocked", data.rebirths > 0);
        value.put("skills", List.copyOf(data.uniqueSkills));
        // Rolled spells are left out of this list and reported only through the mask below.
        value.put("spells", data.uniqueSpells.stream().filter(id -> !RebirthUnique.isRolled(id)).toList());
        value.put("rolled", RebirthUnique.mask(data.uniqueSpells));
        value.put("anchors", List.copyOf(data.anchors));
        value.put("anchorSlots", data.anchorSlots());
        value.put("recalls", data.recalls);
        value.put("ledger", data.ledger.size());
        // The echo is offered only to holders of the soul_memory skill, and only once echoReadyAt
        // has been reached.
        value.put("echo", data.uniqueSkills.contains("arcana:soul_memory")
                && data.echoReadyAt <= gameTime);
        // Progress is measured against the next tier's insight requirement.
        value.put("goal", RebirthBalance.insightRequired(eligible < 1 ? 1 : 2));
        value.put("cTier", tier);
        value.put("cBeat", tier == 0 ? 0 : RebirthBalance.beatAt(tier, elapsed).ordinal());
        value.put("cElapsed", elapsed);
        value.put("cTotal", total);
        // Drop the anchor list when the serialized snapshot would grow too large.
        if (!data.anchors.isEmpty() && MagicCatalog.JSON.toJson(value).length() > SNAPSHOT_MAX_CHARS - 32) {
            value.put("anchors", List.of());
        }
        return value;
    }

    public static Map<String, Object> vault(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        RebirthData data = RebirthState.of(player);
        // The sovereign_soul skill changes how much XP a recall returns, as reported in each
        // ledger row.
        boolean sovereign = data.uniqueSkills.contains("arcana:sovereign_soul");
        ArrayList<Map<String, Object>> spells = new ArrayList<>();
        for (var entry : data.ledger.entrySet()) {
            // A ledger id missing from the catalog still gets a row, using the id as its name, the
            // BEGINNER label, an empty icon and recallCost(null).
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(entry.getKey());
            LinkedHashMap<String, Object> value = new LinkedHashMap<>();
            value.put("id", entry.getKey());
            value.put("name", spell == null ? entry.getKey() : spell.name());
            value.put("rank", spell == null ? MagicCatalog.Rank.BEGINNER.label() : spell.rank().label());
            value.put("icon", spell == null ? "" : spell.icon());
            value.put("xp", entry.getValue().xp());
            value.put("level", SpellMastery.level(entry.getValue().xp()));
            value.put("tier", entry.getValue().tier());
            value.put("cost", RebirthBalance.recallCost(spell == null ? null : spell.rank()));
            // The recalled XP is truncated to a whole number for display.
            value.put("returns", (int) RebirthBalance.recalledXp(entry.getValue().xp(), sovereign));
            value.put("owned", profile.spells.contains(entry.getKey()));
            value.put("anchored", data.anchors.contains(entry.getKey()));
            spells.add(value);
        }
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("count", data.rebirths);
        value.put("transcends", data.transcendences);
        value.put("aeon", data.aeon);
        value.put("recalls", data.recalls);
        value.put("anchorSlots", data.anchorSlots());
        value.put("anchors", List.copyOf(data.anchors));
        value.put("skills", List.copyOf(data.uniqueSkills));
        value.put("spells", List.copyOf(data.uniqueSpells));
        value.put("sovereign", sovereign);
        value.put("knowledge", profile.knowledge);
        value.put("lifeStarted", data.lifeStarted);
        value.put("ledger", spells);
        return value;
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        // A raw dump of counters, profile growth values, past lives (newest first) and the nested
        // ceremony and insight debug maps.
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        RebirthData data = RebirthState.of(player);
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("count", data.rebirths);
        value.put("transcends", data.transcendences);
        value.put("aeon", data.aeon);
        value.put("tier", tier(profile));
        value.put("eligible", eligible(player));
        value.put("knowledge", profile.knowledge);
        value.put("epFloor", profile.growth.epFloor);
        value.put("epBase", profile.growth.epBase);
        value.put("ep", profile.existence());
        value.put("noticedTier", data.noticedTier);
        value.put("recalls", data.recalls);
        value.put("ledger", data.ledger.size());
        value.put("anchors", List.copyOf(data.anchors));
        value.put("anchorSlots", data.anchorSlots());
        value.put("uniques", data.held());
        value.put("pastLives", PastLives.newestFirst(data).stream().map(Rebirth::life).toList());
        value.put("echoReadyAt", data.echoReadyAt);
        value.put("insightFraction", data.insightFraction);
        value.put("lifeStarted", data.lifeStarted);
        value.put("ceremonyTier", data.ceremonyTier);
        value.put("ceremonyEnds", data.ceremonyEnds);
        value.put("ceremony", RebirthCeremony.debug(player));
        value.put("insight", RebirthInsight.debug(player));
        value.put("epGain", epGain(player));
        return value;
    }

    static Map<String, Object> life(RebirthData.PastLife entry) {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("life", entry.life());
        value.put("ended", entry.ended());
        // The stored rank is an ordinal index into Rank.values(), so an index outside that range
        // throws.
        value.put("rank", MagicCatalog.Rank.values()[entry.rank()].label());
        value.put("title", entry.title());
        value.put("titleColor", entry.titleColor());
        value.put("soulColor", entry.soulColor());
        ArrayList<Map<String, Object>> spells = new ArrayList<>();
        for (RebirthData.PastSpell spell : entry.spells()) {
            // Map.of rejects null values, so every past-spell field must be non-null here.
            spells.add(Map.of("id", spell.id(), "xp", spell.xp(), "tier", spell.tier(), "role", spell.role()));
        }
        value.put("spells", spells);
        return value;
    }

    private static void told(ServerPlayer player, RebirthData data, int tier) {
        boolean transcend = tier == 2;
        MutableComponent line = (transcend
                ? ArcanaText.tr("arcana.rebirth.told.transcendence", player.getName())
                : ArcanaText.tr("arcana.rebirth.told.rebirth", player.getName(), data.rebirths))
                .withStyle(transcend ? ChatFormatting.GOLD : ChatFormatting.AQUA);
        // A transcendence is broadcast to the whole server; an ordinary rebirth is told only
        // nearby.
        if (transcend) {
            player.server.getPlayerList().broadcastSystemMessage(line, false);
            return;
        }
        double radius = RebirthBalance.view(tier);
        for (ServerPlayer seen : player.serverLevel().players()) {
            // Compares squared distances to avoid a square root; a radius of 64 means up to 4096.
            // The reborn player is at distance 0 and always hears the message.
            if (seen.distanceToSqr(player) <= radius * radius) seen.sendSystemMessage(line);
        }
    }

    static void cue(ServerPlayer player, String id) {
        // A sound plays only when the id is listed and resolves to a sound; otherwise the cue does
        // nothing.
        if (!MagicSounds.IDS.contains(id) || MagicSounds.sound(id) == null) return;
        MagicSounds.at(player, id);
    }
}
