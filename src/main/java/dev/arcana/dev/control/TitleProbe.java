/*
 * Runs a scripted self-test of the title system against a live player and returns the labels of
 * every check that passed. `run` first refuses to act outside a marked development world. It then
 * changes the player's advancements, profile rank, attunement growth and the show-titles gamerule,
 * and asserts each observed outcome through `check`, which throws on the first failure.
 * `eyeTitles` does the same for eye-based titles on the shared `EyeState` and restores that state
 * in a `finally` block. The steps depend on their order: later steps assume earlier ones have
 * revoked `heaven` and cleared the chosen title.
 */
package dev.arcana.dev.control;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.EyeService;
import dev.arcana.magic.eyes.EyeState;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.titles.EyeTitles;
import dev.arcana.magic.titles.PlayerTitles;
import dev.arcana.magic.titles.TitleStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public final class TitleProbe {
	private TitleProbe() {
	}

	/** Runs only in an isolated development test world. */
	public static Map<String, Object> run(ServerPlayer player) {
		// The JVM system property `arcana.dev` must be "true" and the level name must start with
		// `arcana_test_`. Otherwise the method throws before changing anything.
		if (player == null || !Boolean.getBoolean("arcana.dev") || !player.server.getWorldData().getLevelName().startsWith("arcana_test_")) {
			throw new IllegalStateException("Use an isolated development test world.");
		}
		List<String> checks = new ArrayList<>();
		// The name check further down expects "[God]" right after `profile.rank` is assigned. The
		// test therefore relies on this being the object the title code reads, which is why every
		// field changed on it is put back afterwards.
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		// Registration and icon come from actual resource loading.
		List<String> additions = List.of("heaven", "spirit_realm", "candy_land", "celestial_attunement",
				"spirit_attunement", "spirit_hunter", "redemption", "spell_splitter", "spellweaver",
				"rift_traveler", "dimensional_recall", "shadow_flight");
		for (String key : additions) {
			AdvancementHolder holder = advancement(player, key);
			check(holder != null, "Registered advancement: " + key, checks);
			// If `holder` is null, the previous `check` has already thrown, so `holder.value()` is
			// only reached for a registered advancement.
			check(!((DisplayInfo) holder.value().display().orElseThrow()).getIcon().isEmpty(), "Registered icon: " + key, checks);
		}

		AdvancementHolder heaven = advancement(player, "heaven");
		// Revoking the `discovered` criterion makes the heaven title unearned whatever the player
		// had before, giving the rejection checks a known starting point.
		player.getAdvancements().revoke(heaven, "discovered");
		check(PlayerTitles.entries(player).stream().allMatch(PlayerTitles.Entry::unlocked), "Only unlocked titles are sent to the picker", checks);
		check(PlayerTitles.entries(player).stream().noneMatch(entry -> entry.id().equals(heaven.id().toString())), "Unearned Heavenwalker is absent from the picker", checks);
		boolean rejected = false;
		// Only an `IllegalStateException` counts as a rejection. Any other exception, or none at
		// all, fails the run.
		try {
			PlayerTitles.select(player, heaven.id().toString());
		} catch (IllegalStateException ignored) {
			rejected = true;
		}
		check(rejected, "An unearned title is rejected on the server", checks);
		rejected = false;
		try {
			// A vanilla advancement ID that the title list should never accept.
			PlayerTitles.select(player, "minecraft:story/root");
		} catch (IllegalStateException ignored) {
			rejected = true;
		}
		check(rejected, "A forged title ID is rejected", checks);
		ExplorationAchievements.award(player, "heaven");
		// `select` runs without a catch here, so if `award` did not unlock the title, the probe
		// fails at this point with the select exception.
		PlayerTitles.select(player, heaven.id().toString());
		check(PlayerTitles.entries(player).stream().anyMatch(entry -> entry.id().equals(heaven.id().toString())),
				"Newly earned title appears in the picker", checks);
		check(PlayerTitles.selected(player).name().equals("Heavenwalker"), "Earned advancement unlocks its title", checks);
		profile.save(player);
		check(MagicProfile.load(player).title.equals(heaven.id().toString()), "Selected title survives profile save/load", checks);
		// Rebirth is tested on a throwaway profile that carries only the title, so the player's
		// real profile is never reset.
		MagicProfile clone = new MagicProfile();
		clone.title = profile.title;
		Rebirth.reset(clone);
		check(clone.title.equals(profile.title), "Selected title survives rebirth reset", checks);
		player.getAdvancements().revoke(heaven, "discovered");
		check(PlayerTitles.selected(player) == null, "Revoking an advancement removes title eligibility", checks);
		check(PlayerTitles.entries(player).stream().noneMatch(entry -> entry.id().equals(heaven.id().toString())), "Revoked title disappears from the picker", checks);

		// Ranks from Saint upward are bold; lower ranks are not.
		MagicCatalog.Rank originalRank = profile.rank;
		// `GOD` is set for the display-name check below. The styling loop ignores it because
		// `TitleStyle.rank` takes each rank directly.
		profile.rank = MagicCatalog.Rank.GOD;
		for (MagicCatalog.Rank rank : MagicCatalog.Rank.values()) {
			List<Boolean> bold = new ArrayList<>();
			// `visit` is called once per styled text segment. Empty segments are skipped because
			// they show nothing. Returning `Optional.empty()` keeps the walk going to the end.
			TitleStyle.rank(rank).visit((style, string) -> {
				if (!string.isEmpty()) {
					bold.add(style.isBold());
				}
				return Optional.empty();
			}, Style.EMPTY);
			// A non-empty list is required so that a rank with no visible text cannot pass
			// trivially through `allMatch`. Example: a rank whose ordinal is at or above `SAINT`
			// must be bold in every segment; one below must be bold in none.
			check(!bold.isEmpty() && bold.stream().allMatch(value -> value == (rank.ordinal() >= MagicCatalog.Rank.SAINT.ordinal())),
					"Rank styling: " + rank.label(), checks);
		}
		GameRules.BooleanValue rule = (GameRules.BooleanValue) player.server.getGameRules().getRule(PlayerTitles.SHOW);
		rule.set(true, player.server);
		check(PlayerTitles.name(player, Component.literal("Name")).getString().equals("[God] Name"), "Displayed rank follows purchased progression", checks);
		rule.set(false, player.server);
		check(PlayerTitles.name(player, Component.literal("Name")).getString().equals("Name"), "Gamerule hides both title and rank", checks);
		rule.set(true, player.server);
		// The rank is restored and the chosen title cleared. The gamerule is left at true, not at
		// whatever value it had before.
		profile.rank = originalRank;
		PlayerTitles.select(player, "");

		// Attunement milestones are derived from growth values at the tier I threshold.
		AdvancementHolder celestial = advancement(player, "celestial_attunement");
		AdvancementHolder spirit = advancement(player, "spirit_attunement");
		player.getAdvancements().revoke(celestial, "discovered");
		player.getAdvancements().revoke(spirit, "discovered");
		int oldC = profile.growth.celestialAttunement;
		int oldS = profile.growth.spiritAttunement;
		// 299 sits one below the 300 threshold, so together with the 300 case below it pins the
		// boundary exactly.
		profile.growth.celestialAttunement = 299;
		profile.growth.spiritAttunement = 299;
		ExplorationAchievements.updateMilestones(player);
		check(!player.getAdvancements().getOrStartProgress(celestial).isDone()
				&& !player.getAdvancements().getOrStartProgress(spirit).isDone(), "Attunement below tier I grants no advancement", checks);
		profile.growth.celestialAttunement = 300;
		profile.growth.spiritAttunement = 300;
		ExplorationAchievements.updateMilestones(player);
		check(player.getAdvancements().getOrStartProgress(celestial).isDone()
				&& player.getAdvancements().getOrStartProgress(spirit).isDone(), "Tier I attunement grants both matching advancements", checks);
		profile.growth.celestialAttunement = oldC;
		profile.growth.spiritAttunement = oldS;
		// Saves and syncs the restored growth values so the player is not left with the test's
		// 300.
		profile.save(player);
		MagicServer.INSTANCE.sync(player, false);
		eyeTitles(player, checks);
		return Map.of("checks", checks, "passed", checks.size());
	}

	/**
	 * Snapshots the known and hidden eye lists, both equipped slots and the gamerule, then
	 * restores all of them in `finally`, even when a `check` throws partway through.
	 */
	private static void eyeTitles(ServerPlayer player, List<String> checks) {
		EyeState state = EyeService.state(player);
		ArrayList<String> known = new ArrayList<>(state.known);
		ArrayList<String> hidden = new ArrayList<>(state.hidden);
		String left = state.set[0];
		String right = state.set[1];
		GameRules.BooleanValue rule = (GameRules.BooleanValue) player.server.getGameRules().getRule(PlayerTitles.SHOW);
		boolean shown = rule.get();
		try {
			rule.set(true, player.server);
			state.known.clear();
			state.hidden.clear();
			state.set[0] = "";
			state.set[1] = "";
			// In each pass one eye is owned alone, equipped in slot 0 and also marked hidden.
			// Exactly one entry named `Eye Bearer` is expected.
			for (Eyes.Kind eye : Eyes.ALL) {
				state.known.clear();
				state.known.add(eye.id());
				state.set[0] = eye.id();
				// The eye is closed; it must still supply the title.
				state.hidden.add(eye.id());
				List<EyeTitles.Entry> entries = EyeTitles.entries(state);
				check(entries.size() == 1 && entries.getFirst().name().equals("Eye Bearer"),
						"Eye Bearer is forced for " + eye.name(), checks);
				EyeTitles.Entry title = entries.getFirst();
				check(PlayerTitles.tabName(player, Component.literal("Name")).getString().contains("[" + title.name() + "]"),
						"Equipped but closed eye is titled: " + eye.id(), checks);
				// The colour is compared as a literal RGB value, and the title must not be bold.
				check(title.color() == 0xC6AEFF && !title.bold(), "Consistent Eye Bearer styling: " + eye.id(), checks);
				// The eye title appears in Tab only, not in the chat name.
				check(!PlayerTitles.name(player, Component.literal("Name")).getString().contains("[" + title.name() + "]"),
						"Eye title stays in Tab, preserving chat: " + eye.id(), checks);
				// The eye stays equipped and hidden but is no longer owned, and that alone must
				// remove the title.
				state.known.clear();
				check(EyeTitles.entries(state).isEmpty(), "Unowned eye cannot supply a title: " + eye.id(), checks);
			}
			// Equipping more than one eye still produces exactly one Eye Bearer title.
			state.known.add("foresight");
			state.known.add("seraph");
			state.set[0] = "foresight";
			state.set[1] = "seraph";
			check(EyeTitles.entries(state).size() == 1, "Two equipped eyes still show only one Eye Bearer title", checks);
			// Even without an unlocked chosen title, the forced eye title still composes correctly.
			PlayerTitles.select(player, "");
			// The expected format is the rank label, then `Eye Bearer`, then the name. For
			// example, with a `Saint` rank label: "[Saint] [Eye Bearer] Name".
			check(PlayerTitles.tabName(player, Component.literal("Name")).getString()
					.equals("[" + MagicServer.INSTANCE.profile(player).rank.label() + "] [Eye Bearer] Name"),
					"Clearing chosen title retains the forced Eye Bearer title", checks);

			// Eye Bearer takes the chosen title's place in Tab; chat keeps the chosen title.
			ExplorationAchievements.award(player, "heaven");
			// This string matches the ID that `advancement(player, "heaven")` builds.
			PlayerTitles.select(player, "arcana:journey/heaven");
			check(!PlayerTitles.tabName(player, Component.literal("Name")).getString().contains("Heavenwalker"),
					"Eye Bearer replaces the chosen title in Tab", checks);
			check(PlayerTitles.name(player, Component.literal("Name")).getString().contains("Heavenwalker"),
					"Chosen title remains available in normal chat", checks);
			player.getAdvancements().revoke(advancement(player, "heaven"), "discovered");
			PlayerTitles.select(player, "");

			// Both slots now hold the same eye ID.
			state.set[1] = state.set[0];
			check(EyeTitles.entries(state).size() == 1, "Duplicate eye state does not duplicate its title", checks);
			state.set[0] = "";
			state.set[1] = "";
			check(EyeTitles.entries(state).isEmpty(), "Owned but unequipped eyes do not force titles", checks);

			// The server gamerule also hides forced eye titles.
			state.set[0] = "foresight";
			rule.set(false, player.server);
			check(PlayerTitles.tabName(player, Component.literal("Name")).getString().equals("Name"),
					"Server gamerule also hides forced eye titles", checks);
		} finally {
			state.known.clear();
			state.known.addAll(known);
			state.hidden.clear();
			state.hidden.addAll(hidden);
			state.set[0] = left;
			state.set[1] = right;
			rule.set(shown, player.server);
			// Refreshes the tab list so it shows the restored eye state rather than the last test
			// state.
			player.refreshTabListName();
			MagicServer.INSTANCE.sync(player, false);
		}
	}

	private static AdvancementHolder advancement(ServerPlayer player, String key) {
		// Maps a key to `arcana:journey/<key>`. For example, `heaven` becomes
		// `arcana:journey/heaven`. An unknown key yields null.
		return player.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("arcana", "journey/" + key));
	}

	/**
	 * Because any failure throws, the returned `passed` count always equals the number of checks
	 * that ran.
	 */
	private static void check(boolean condition, String check, List<String> checks) {
		if (!condition) {
			throw new IllegalStateException(check);
		}
		checks.add(check);
	}
}
