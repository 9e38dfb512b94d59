/*
 * Defines the fixed set of races and the evolution paths between them, all built as static
 * constants when the class loads. The private race factory gives each definition an id in the
 * arcana namespace and resolves its English name, description, benefit and drawback from
 * translation keys. Each evolution pairs a source and a target definition with an existence
 * threshold and a list of requirements, whose labels come from the same key scheme. Lookups scan
 * the ALL and EVOLUTIONS lists in order, and the element helpers check and display the variant
 * that some races carry.
 */
package dev.arcana.race;

import dev.arcana.text.ArcanaText;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class RaceCatalog {
	private RaceCatalog() {
	}

	/**
	 * Passing this as the drawback stops it from being resolved from the translation key, and
	 * hasDrawback treats it as no drawback, so drawbackText returns null for such races.
	 */
	public static final String NO_DRAWBACK = "None";

	/**
	 * One race; the string fields hold English text resolved at construction, while the *Text
	 * methods rebuild display components from the same translation keys.
	 */
	public record Definition(
			ResourceLocation id,
			String name,
			boolean obtainable,
			String description,
			String benefit,
			String drawback
	) {
		/**
		 * Builds keys of the form namespace.race.path.field, e.g. arcana:human with "name" gives
		 * arcana.race.human.name.
		 */
		public String textKey(final String field) {
			return raceKey(id, field);
		}

		public Component nameText() {
			return shown(textKey("name"), name);
		}

		public Component descriptionText() {
			return shown(textKey("description"), description);
		}

		public Component benefitText() {
			return shown(textKey("benefit"), benefit);
		}

		public boolean hasDrawback() {
			// False both when the drawback is null and when it equals NO_DRAWBACK; races built
			// with the two-argument factory store a resolved string here, so they count as having
			// one.
			return drawback != null && !NO_DRAWBACK.equals(drawback);
		}

		@Nullable
		public Component drawbackText() {
			// Callers must handle null, which is returned for every race without a drawback.
			return hasDrawback() ? shown(textKey("drawback"), drawback) : null;
	}
}

	/**
	 * Kind of progress a requirement counts; Evolution.blood reads only DRINK entries.
	 */
	public enum Need {
		DRINK,
		ITEM,
		FEAT,
		MASTERY
	}

	/**
	 * target is the count to reach; labelKey may be null, in which case labelText passes the
	 * English label with a null key.
	 */
	public record Requirement(String key, String label, int target, Need need, @Nullable String labelKey) {
		/**
		 * Form with no label key; the catalog's own requirement factory always supplies one.
		 */
		public Requirement(
				final String key,
				final String label,
				final int target,
				final Need need
		) {
			this(key, label, target, need, null);
		}

		public Component labelText() {
			return shown(labelKey, label);
		}
	}

	/**
	 * ep is the existence threshold checked by ready; every entry in this catalog uses 10000.
	 */
	public record Evolution(Definition from, Definition to, int ep, List<Requirement> requirements) {
		/**
		 * Takes the target of the first DRINK requirement, or 0 when there is none; VAMPIRISM
		 * yields 5, and every other evolution here yields 0.
		 */
		public int blood() {
			return requirements.stream().filter(r -> r.need() == Need.DRINK)
					.mapToInt(Requirement::target).findFirst().orElse(0);
		}

		/**
		 * True only when the current race is this evolution's source, existence has reached ep and
		 * drinks cover blood(); e.g. a human with 10000 existence and 4 drinks fails VAMPIRISM,
		 * and with 5 drinks passes. Item, feat and mastery requirements are not checked here.
		 */
		public boolean ready(final ResourceLocation race, final int existence, final int drinks) {
			return from.id().equals(race) && existence >= ep && drinks >= blood();
		}
	}

	/**
	 * These constants must stay above the lists and evolutions below, since static fields
	 * initialize in declaration order and the later fields read them.
	 */
	public static final Definition HUMAN = race("human", true, NO_DRAWBACK);
	public static final Definition CATKIN = race("catkin", true, NO_DRAWBACK);
	public static final Definition WOLF = race("wolf", true, NO_DRAWBACK);
	/**
	 * Races given no drawback argument resolve theirs from the drawback translation key.
	 */
	public static final Definition SCROOM = race("scroom", true);
	public static final Definition GOLEM = race("golem", true);
	public static final Definition WATERBOURN = race("waterbourn", true);
	public static final Definition PHANTOM = race("phantom", true);
	public static final Definition ELEMENTAL = race("elemental", true);
	public static final Definition MERMAID = race("mermaid", true);
	public static final Definition MOUSE = race("mouse", true);

	public static final Definition VAMPIRE = race("vampire", false);
	public static final Definition NEKOMATA = race("nekomata", false, NO_DRAWBACK);
	public static final Definition WEREWOLF = race("werewolf", false);
	public static final Definition METASCROOM = race("metascroom", false);
	public static final Definition TITAN = race("titan", false);
	public static final Definition TIDECALLER = race("tidecaller", false);
	public static final Definition WRAITH = race("wraith", false);
	public static final Definition ARCHON = race("archon", false);
	public static final Definition SIREN = race("siren", false, NO_DRAWBACK);
	public static final Definition MOUSE_KING = race("mouse_king", false);
	public static final Definition FAIRY = race("fairy", true);
	public static final Definition FAE_MONARCH = race("fae_monarch", false);
	public static final Definition SERAPH = race("seraph", false);
	public static final Definition SHADOWCAT = race("shadowcat", false);
	public static final Definition FENRIR = race("fenrir", false);
	public static final Definition SPOREMOTHER = race("sporemother", false);
	public static final Definition GEODE_SENTINEL = race("geode_sentinel", false);
	public static final Definition KRAKENBORN = race("krakenborn", false);
	public static final Definition BANSHEE = race("banshee", false);
	public static final Definition PRIMORDIAL = race("primordial", false);
	public static final Definition NAGA = race("naga", false);
	public static final Definition RAT_LORD = race("rat_lord", false);
	public static final Definition PIXIE_TRICKSTER = race("pixie_trickster", false);
	public static final Definition CHUNKY_TABBY_CAT = race("chunky_tabby_cat", false, NO_DRAWBACK);
	public static final Definition CACTORIAN = race("cactorian", true);
	public static final Definition TORN_CACTORIAN = race("torn_cactorian", false);

	/**
	 * FAIRY and CACTORIAN are declared among the later constants but listed here, so list
	 * membership, not declaration position, decides the group.
	 */
	public static final List<Definition> BASE = List.of(HUMAN, CATKIN, WOLF, SCROOM, GOLEM, WATERBOURN, PHANTOM, ELEMENTAL, MERMAID, MOUSE, FAIRY, CACTORIAN);

	public static final List<Definition> EVOLVED = List.of(VAMPIRE, NEKOMATA, WEREWOLF, METASCROOM, TITAN, TIDECALLER, WRAITH, ARCHON, SIREN, MOUSE_KING, FAE_MONARCH, SERAPH, SHADOWCAT, FENRIR, SPOREMOTHER, GEODE_SENTINEL, KRAKENBORN, BANSHEE, PRIMORDIAL, NAGA, RAT_LORD, PIXIE_TRICKSTER, TORN_CACTORIAN);

	public static final List<Definition> SPECIAL = List.of(CHUNKY_TABBY_CAT);

	/**
	 * Concatenates the three groups in order; find scans this list, so an id present twice would
	 * resolve to its first occurrence.
	 */
	public static final List<Definition> ALL = java.util.stream.Stream.of(BASE, EVOLVED, SPECIAL).flatMap(List::stream).toList();

	public static final int EVOLUTION_EP = 10000;

	/**
	 * Kept as its own constant and placed first in EVOLUTIONS, so evolutionOf for the human id
	 * returns it rather than the seraph path.
	 */
	public static final Evolution VAMPIRISM = new Evolution(HUMAN, VAMPIRE, 10000,
			List.of(
					requirement(VAMPIRE, "arcana:amys_blood", 5, Need.DRINK),
					requirement(VAMPIRE, "vampire.starved", 1, Need.FEAT)
			));

	/**
	 * Every base race except CACTORIAN appears here as a source twice, so single-result lookups
	 * depend on this order.
	 */
	public static final List<Evolution> EVOLUTIONS = List.of(
			VAMPIRISM,
			new Evolution(CATKIN, NEKOMATA, 10000, List.of(
					requirement(NEKOMATA, "arcana:spirit_catnip", 9, Need.ITEM),
					requirement(NEKOMATA, "nekomata.falls", 9, Need.FEAT)
			)),
			new Evolution(WOLF, WEREWOLF, 10000, List.of(
					requirement(WEREWOLF, "werewolf.hunts", 3, Need.FEAT),
					requirement(WEREWOLF, "arcana:alpha_heart", 1, Need.ITEM)
			)),
			new Evolution(SCROOM, METASCROOM, 10000, List.of(
					requirement(METASCROOM, "arcana:rusted_scroom_key", 1, Need.ITEM),
					requirement(METASCROOM, "metascroom.decomposed", 30, Need.FEAT)
			)),
			new Evolution(GOLEM, TITAN, 10000, List.of(
					requirement(TITAN, "arcana:heart_of_the_mountain", 5, Need.ITEM),
					requirement(TITAN, "titan.mined", 10000, Need.FEAT)
			)),
			new Evolution(WATERBOURN, TIDECALLER, 10000, List.of(
					requirement(TIDECALLER, "minecraft:heart_of_the_sea", 3, Need.ITEM),
					requirement(TIDECALLER, "minecraft:nautilus_shell", 16, Need.ITEM),
					requirement(TIDECALLER, "tidecaller.swum", 10000, Need.FEAT)
			)),
			new Evolution(PHANTOM, WRAITH, 10000, List.of(
					requirement(WRAITH, "minecraft:echo_shard", 10, Need.ITEM),
					requirement(WRAITH, "wraith.nights", 10, Need.FEAT)
			)),
			new Evolution(ELEMENTAL, ARCHON, 10000, List.of(
					requirement(ARCHON, "archon.maximum", 5, Need.MASTERY),
					requirement(ARCHON, "archon.casts", 1000, Need.FEAT)
			)),
			new Evolution(MERMAID, SIREN, 10000, List.of(
					requirement(SIREN, "arcana:siren_pearl", 5, Need.ITEM),
					requirement(SIREN, "siren.swum", 15000, Need.FEAT)
			)),
			new Evolution(MOUSE, MOUSE_KING, 10000, List.of(
					requirement(MOUSE_KING, "mouse.cheese", 500, Need.FEAT)
			)),
			new Evolution(FAIRY, FAE_MONARCH, 10000, List.of(
					requirement(FAE_MONARCH, "arcana:fae_lantern", 1, Need.ITEM),
					requirement(FAE_MONARCH, "fairy.flown", 20000, Need.FEAT)
			)),
			new Evolution(HUMAN, SERAPH, 10000, List.of(
					requirement(SERAPH, "arcana:heart_of_the_light_spirit", 1, Need.ITEM),
					requirement(SERAPH, "seraph.meditated", 60, Need.FEAT)
			)),
			new Evolution(CATKIN, SHADOWCAT, 10000, List.of(
					requirement(SHADOWCAT, "minecraft:echo_shard", 8, Need.ITEM),
					requirement(SHADOWCAT, "shadowcat.ambushes", 50, Need.FEAT)
			)),
			new Evolution(WOLF, FENRIR, 10000, List.of(
					requirement(FENRIR, "arcana:heart_of_the_wind_spirit", 1, Need.ITEM),
					requirement(FENRIR, "fenrir.kills", 300, Need.FEAT)
			)),
			new Evolution(SCROOM, SPOREMOTHER, 10000, List.of(
					requirement(SPOREMOTHER, "minecraft:spore_blossom", 8, Need.ITEM),
					requirement(SPOREMOTHER, "sporemother.dark", 30, Need.FEAT)
			)),
			new Evolution(GOLEM, GEODE_SENTINEL, 10000, List.of(
					requirement(GEODE_SENTINEL, "minecraft:totem_of_undying", 1, Need.ITEM),
					requirement(GEODE_SENTINEL, "geode.clusters", 100, Need.FEAT)
			)),
			new Evolution(WATERBOURN, KRAKENBORN, 10000, List.of(
					requirement(KRAKENBORN, "arcana:heart_of_the_water_spirit", 1, Need.ITEM),
					requirement(KRAKENBORN, "krakenborn.elders", 1, Need.FEAT)
			)),
			new Evolution(PHANTOM, BANSHEE, 10000, List.of(
					requirement(BANSHEE, "arcana:heart_of_the_time_spirit", 1, Need.ITEM),
					requirement(BANSHEE, "banshee.kills", 300, Need.FEAT)
			)),
			new Evolution(ELEMENTAL, PRIMORDIAL, 10000, List.of(
					requirement(PRIMORDIAL, "arcana:heart_of_the_fire_spirit", 1, Need.ITEM),
					requirement(PRIMORDIAL, "arcana:heart_of_the_water_spirit", 1, Need.ITEM),
					requirement(PRIMORDIAL, "arcana:heart_of_the_wind_spirit", 1, Need.ITEM),
					requirement(PRIMORDIAL, "arcana:heart_of_the_mountain", 1, Need.ITEM),
					requirement(PRIMORDIAL, "primordial.struck", 3, Need.FEAT)
			)),
			new Evolution(MERMAID, NAGA, 10000, List.of(
					requirement(NAGA, "minecraft:turtle_scute", 8, Need.ITEM),
					requirement(NAGA, "naga.venom", 100, Need.FEAT)
			)),
			new Evolution(MOUSE, RAT_LORD, 10000, List.of(
					requirement(RAT_LORD, "rat_lord.flesh", 300, Need.FEAT),
					requirement(RAT_LORD, "rat_lord.eyes", 50, Need.FEAT)
			)),
			new Evolution(FAIRY, PIXIE_TRICKSTER, 10000, List.of(
					requirement(PIXIE_TRICKSTER, "minecraft:ender_pearl", 16, Need.ITEM),
					requirement(PIXIE_TRICKSTER, "fairy.flown", 10000, Need.FEAT)
			)),
			new Evolution(CACTORIAN, TORN_CACTORIAN, 10000, List.of(
					requirement(TORN_CACTORIAN, "arcana:heart_of_the_water_spirit", 1, Need.ITEM),
					requirement(TORN_CACTORIAN, "cactorian.pricks", 300, Need.FEAT)
			))
	);

	/**
	 * Accepted variant values for races that need one; weakness maps each of these five to
	 * another.
	 */
	public static final List<String> ELEMENTS = List.of("fire", "water", "earth", "wind", "lightning");

	@Nullable
	public static Definition find(final ResourceLocation race) {
		// Linear scan returning the first definition with an equal id, or null for an unknown id.
		return ALL.stream().filter(r -> r.id().equals(race)).findFirst().orElse(null);
	}

	@Nullable
	public static Evolution evolution(final ResourceLocation from, final ResourceLocation to) {
		// Matches both ends exactly, so it tells CATKIN to NEKOMATA apart from CATKIN to
		// SHADOWCAT; null when no such path exists.
		return EVOLUTIONS.stream()
				.filter(evolution -> evolution.from().id().equals(from) && evolution.to().id().equals(to))
				.findFirst()
				.orElse(null);
	}

	@Nullable
	public static Evolution evolutionOf(final ResourceLocation race) {
		// Returns only the first path from the race; evolutionsOf gives every option.
		return EVOLUTIONS.stream()
				.filter(evolution -> evolution.from().id().equals(race))
				.findFirst()
				.orElse(null);
	}

	public static List<Evolution> evolutionsOf(final ResourceLocation race) {
		// Returns an empty list, never null, for races with no outgoing path, which includes every
		// evolved race.
		return EVOLUTIONS.stream()
				.filter(evolution -> evolution.from().id().equals(race))
				.toList();
	}

	/**
	 * For an evolved race returns its source, e.g. TITAN gives GOLEM; for any other id returns its
	 * own definition via find, which is null for unknown ids. One step is enough because no
	 * evolved race is itself a source here.
	 */
	public static Definition lineage(final ResourceLocation race) {
		for (final Evolution evolution : EVOLUTIONS) {
			if (evolution.to().id().equals(race)) {
				return evolution.from();
			}
		}
		return find(race);
	}

	public static boolean needsVariant(final ResourceLocation race) {
		// Elemental, archon and primordial are the races that carry an element variant.
		return ELEMENTAL.id().equals(race) || ARCHON.id().equals(race) || PRIMORDIAL.id().equals(race);
	}

	public static boolean validVariant(final ResourceLocation race, @Nullable final String variant) {
		// Variant races need one of ELEMENTS, and all other races need null or empty, so human
		// with "fire" is rejected and so is archon with null.
		return needsVariant(race)
				? variant != null && ELEMENTS.contains(variant)
				: (variant == null || variant.isEmpty());
	}

	public static String weakness(final String element) {
		// Each element is weak to the next one in the cycle fire, water, lightning, earth, wind;
		// any other string maps to the empty string.
		return switch (element) {
			case "fire" -> "water";
			case "water" -> "lightning";
			case "lightning" -> "earth";
			case "earth" -> "wind";
			case "wind" -> "fire";
			default -> "";
		};
	}

	public static Component elementText(final String element) {
		// Capitalizes the first letter under the root locale, so "wind" becomes "Wind"; null or
		// empty gives an empty component.
		return (element == null || element.isEmpty())
				? Component.empty()
				: ArcanaText.school(
						element.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + element.substring(1));
	}


	/**
	 * Leaves the drawback null so the three-argument form resolves it from the translation key.
	 */
	private static Definition race(final String id, final boolean obtainable) {
		return race(id, obtainable, null);
	}

	private static Definition race(
			final String id,
			final boolean obtainable,
			@Nullable final String drawback
	) {
		// All races share the arcana namespace; each text field is looked up once here and stored
		// in the record.
		final var race = ResourceLocation.fromNamespaceAndPath("arcana", id);
		return new Definition(
				race,
				english(raceKey(race, "name")),
				obtainable,
				english(raceKey(race, "description")),
				english(raceKey(race, "benefit")),
				drawback != null ? drawback : english(raceKey(race, "drawback"))
		);
	}

	private static Requirement requirement(
			final Definition to,
			final String key,
			final int target,
			final Need need
	) {
		// the label key uses the part after the last ':' or '.'
		final var name = key.substring(Math.max(key.lastIndexOf(':'), key.lastIndexOf('.')) + 1);
		// Example: "arcana:amys_blood" for VAMPIRE yields name amys_blood and key
		// arcana.race.vampire.need.amys_blood, and "vampire.starved" yields starved. A key with
		// neither separator keeps the whole key, since max(-1, -1) + 1 is 0.
		final var labelKey = to.textKey("need." + name);
		return new Requirement(key, english(labelKey), target, need, labelKey);
	}

	private static String raceKey(final ResourceLocation race, final String field) {
		return race.getNamespace() + ".race." + race.getPath() + "." + field;
	}

	private static String english(final String key) {
		// Called only while the static constants are built, so the stored English text is fixed
		// when the class initializes.
		return ArcanaText.english(ArcanaText.tr(key));
	}

	private static Component shown(@Nullable final String key, final String english) {
		// A null key, possible for Requirement labels, is passed on as null instead of being
		// translated.
		return ArcanaText.hooked(english, key == null ? null : ArcanaText.tr(key));
	}
}
