package dev.arcana.magic.titles;

import dev.arcana.magic.eyes.EyeService;
import dev.arcana.magic.naming.NamingService;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Journey-derived player titles.
 *
 * <p>Unlocked Journey advancements can be chosen as a title, shown with the player's rank in chat
 * and the tab list. A gamerule turns titles on or off.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class PlayerTitles {
    // Last rank broadcast per player, so unchanged ranks are not sent again.
    private static final Map<UUID, Integer> TAB_RANKS = new HashMap<>();

    /** Toggles titles; changing it refreshes every online player's tab name. */
    public static final GameRules.Key<GameRules.BooleanValue> SHOW = GameRules.register("arcanaShowTitles",
        GameRules.Category.CHAT, GameRules.BooleanValue.create(true, (server, value) ->
            server.getPlayerList().getPlayers().forEach(ServerPlayer::refreshTabListName)));

    /** Journey keys that have their own title lang entry. */
    static final Set<String> LABELS = Set.of(
        "root", "first_spell", "first_master", "first_maximum", "meditation", "soul_anchor",
        "magicule_spring", "surface_ruins", "drowned_library", "stillness_trial",
        "meteor_ritual", "cosmic_jackpot", "beacon_awakening", "heaven",
        "spirit_realm", "candy_land",
        "celestial_attunement", "spirit_attunement", "spell_splitter", "spellweaver",
        "redemption", "spirit_hunter", "rift_traveler", "dimensional_recall",
        "shadow_flight", "morning_star", "lucifer_summoned",
        "space", "moon", "lunar_prospector", "starcore", "void_serpent",
        "regolith_burrower", "stormveil", "hollow_wraith", "wraithsilver", "unbound",
        "jailbreak", "demon_eye", "all_seeing", "heaven_eye", "reborn", "transcendent",
        "teacher", "prodigy", "god_spell", "scouter_overload",
        "vampire", "defused",
        "wandwright", "god_focus");

    /** Immutable snapshot of one Journey title. */
    public record Entry(String id, String name, String requirement, int color, boolean unlocked) {
        /** Resolves the lang key when available. */
        public Component nameText() {
            return TitleStyle.title(name);
        }

        /** Resolves a localized unlock condition. */
        public Component requirementText() {
            return TitleStyle.requirement(id, requirement);
        }
    }

    private PlayerTitles() {
    }

    /** The Journey label's English form, or null when the key is unknown. */
    @Nullable
    public static String label(String key) {
        Component translated = labelText(key);
        // Goes through the translated component, so the label is the lang entry's English text
        // rather than the key.
        return translated == null ? null : ArcanaText.english(translated);
    }

    /** Localized form of {@link #label(String)}, for anything a player reads. */
    @Nullable
    public static Component labelText(String key) {
        // Keys outside LABELS return null so callers fall back to the advancement's own title.
        return key == null || !LABELS.contains(key)
            ? null : ArcanaText.tr("arcana.title." + key);
    }

    public static boolean enabled(ServerPlayer player) {
        return player.server.getGameRules().getBoolean(SHOW);
    }

    private static boolean eligible(AdvancementHolder holder) {
        // Rank advancements live under journey/ too but are excluded, as are hidden ones without
        // display info.
        return holder.id().getNamespace().equals("arcana")
            && holder.id().getPath().startsWith("journey/")
            && !holder.id().getPath().startsWith("journey/rank_")
            && holder.value().display().isPresent();
    }

    private static Entry entry(ServerPlayer player, AdvancementHolder holder) {
        // Safe only after eligible(), which requires display info to be present.
        DisplayInfo display = holder.value().display().orElseThrow();
        // For example, "arcana:journey/moon" gives the key "moon".
        String key = holder.id().getPath().substring("journey/".length());
        // Challenge is violet, goal gold, and any other frame teal.
        int color = switch (display.getType()) {
            case CHALLENGE -> 0xDD91FF;
            case GOAL -> 0xFFD479;
            default -> 0x8ADAD1;
        };
        String label = label(key);
        return new Entry(holder.id().toString(),
            // Known keys use their label; others fall back to the advancement's own title.
            label != null ? label : ArcanaText.english(display.getTitle()),
            ArcanaText.english(display.getDescription()), color,
            player.getAdvancements().getOrStartProgress(holder).isDone());
    }

    /** The saved title when it names an eligible, unlocked advancement; otherwise null. */
    public static Entry selected(ServerPlayer player) {
        String saved = MagicServer.INSTANCE.profile(player).title;
        // A malformed saved id yields no title.
        ResourceLocation id = ResourceLocation.tryParse(saved);
        // Also covers a blank saved title, which tryParse rejects.
        if (id == null) return null;
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        if (holder == null || !eligible(holder)) return null;
        Entry entry = entry(player, holder);
        // An advancement revoked after selection stops showing without changing the saved id.
        return entry.unlocked() ? entry : null;
    }

    /** Unlocked Journey titles sorted by name, at most 128. */
    public static List<Entry> entries(ServerPlayer player) {
        ArrayList<Entry> result = new ArrayList<>();
        for (AdvancementHolder holder : player.server.getAdvancements().getAllAdvancements()) {
            if (!eligible(holder)) continue;
            Entry entry = entry(player, holder);
            if (entry.unlocked()) result.add(entry);
        }
        // Only unlocked entries are added, so the unlocked ordering has no effect and the sort is
        // by name.
        result.sort(Comparator.comparing(Entry::unlocked).reversed()
            .thenComparing(Entry::name));
        // The cap applies after sorting, so the first 128 names alphabetically are kept.
        return result.stream().limit(128).toList();
    }

    /** Saves the chosen title, which must have been earned; a blank id clears it. */
    public static void select(ServerPlayer player, String id) {
        // A blank id skips validation and is saved as is, which clears the title.
        if (!id.isBlank()) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            AdvancementHolder holder = key == null ? null : player.server.getAdvancements().get(key);
            // The same checks as selected(), so a saved title is always displayable when saved.
            if (holder == null || !eligible(holder) || !entry(player, holder).unlocked())
                throw Refusal.of("arcana.titles.refusal.unearned");
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The profile is saved before refreshing, so the tab name reads the new title.
        profile.title = id;
        profile.save(player);
        player.refreshTabListName();
    }

    /** Rank and selected Journey title prefixed to the player's display name. */
    public static Component name(ServerPlayer player, Component base) {
        base = NamingService.displayName(player, base);
        // With titles off, only the naming service's display name is applied.
        if (!enabled(player)) return base;
        Entry chosen = selected(player);
        return TitleStyle.name(MagicServer.INSTANCE.profile(player).rank,
            chosen == null ? "" : chosen.name(),
            chosen == null ? 0xFFFFFF : chosen.color(), base);
    }

    /** Applies {@link #name} to the sender name of a chat message. */
    public static ChatType.Bound chat(ServerPlayer player, ChatType.Bound type) {
        // Only the sender name changes; the chat type and target name are kept.
        return enabled(player) ? new ChatType.Bound(type.chatType(),
            name(player, type.name()), type.targetName()) : type;
    }

    /** Tab list composition. */
    public static Component tabName(ServerPlayer player, Component base) {
        base = NamingService.displayName(player, base);
        if (!enabled(player)) return base;
        // While an Eye title is shown, the Journey title is left out.
        List<EyeTitles.Entry> eyes = EyeTitles.entries(EyeService.state(player));
        // Journey titles are skipped whenever any Eye title applies.
        Entry chosen = eyes.isEmpty() ? selected(player) : null;
        return TitleStyle.name(MagicServer.INSTANCE.profile(player).rank,
            chosen == null ? "" : chosen.name(), chosen == null ? 0xFFFFFF : chosen.color(),
            eyes, base);
    }

    /** Title state of the player: enabled flag, selection, Journey entries and Eye titles. */
    public static Map<String, Object> snapshot(ServerPlayer player) {
        Entry chosen = selected(player);
        // An unset or unearned selection is reported as an empty string, never null.
        return Map.of("enabled", enabled(player), "selected", chosen == null ? "" : chosen.id(),
            "entries", entries(player), "eyes", EyeTitles.entries(EyeService.state(player)));
    }

    /** Adds rank and titles to the tab list name, starting from the team-formatted name when none is set. */
    @SubscribeEvent
    public static void tab(PlayerEvent.TabListNameFormat event) {
        // Leaves the event untouched when titles are off, keeping the vanilla tab name.
        if (!(event.getEntity() instanceof ServerPlayer player) || !enabled(player)) return;
        Component base = event.getDisplayName();
        // A null display name means no other handler set one, so the team-formatted profile name
        // is used.
        if (base == null) base = PlayerTeam.formatNameForTeam(player.getTeam(),
            Component.literal(player.getGameProfile().getName()));
        event.setDisplayName(tabName(player, base));
    }

    /** Sends every online player's rank to the joining player. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The loop includes the joining player, so it also receives its own rank.
        for (ServerPlayer other : player.server.getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(player, rankPacket(other));
    }

    /** Forgets the leaving player's rank and tells every client to drop it. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TAB_RANKS.remove(player.getUUID());
        // A rank of -1 tells clients to drop that player's entry.
        PacketDistributor.sendToAllPlayers(new MagicPackets.TabRank(player.getUUID(), -1));
    }

    /** Drop the cache with the server that filled it; a stale uuid never carries to the next world. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Without clearing, an integrated server restart would keep ranks from the last world and
        // skip broadcasts.
        TAB_RANKS.clear();
    }

    /** The player's current rank as a tab packet. */
    private static MagicPackets.TabRank rankPacket(ServerPlayer player) {
        return new MagicPackets.TabRank(player.getUUID(),
            MagicServer.INSTANCE.profile(player).rank.ordinal());
    }

    /** Once a second, refreshes tab names and broadcasts ranks that changed. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs every 20 ticks, once a second at the normal tick rate.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // Refreshed every pass, since the title or rank can change without an event.
            player.refreshTabListName();
            MagicPackets.TabRank rank = rankPacket(player);
            Integer old = TAB_RANKS.put(player.getUUID(), rank.rank());
            // Unboxes the cached value for comparison; a first entry (null) is always broadcast.
            if (old != null && old == rank.rank()) continue;
            PacketDistributor.sendToAllPlayers(rank);
        }
    }
}
