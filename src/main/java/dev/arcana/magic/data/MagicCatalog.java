/*
 * Loads the magic catalog from data-pack JSON, checks it, and serves lookups of spells, Spell
 * Books, skills and research projects. On each reload, apply parses the arcana catalog file and
 * appends registered add-on catalogs through MagicCatalogExtensions.merge. It then runs validate
 * over the combined data, adds server-only forms, swaps in the new Data and runs the change
 * callback. Instance lookups scan the current Data snapshot linearly by id. The static helpers
 * take a Data argument instead of reading the instance, so they work on any snapshot.
 */
package dev.arcana.magic.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.arcana.magic.combo.ComboLibrary;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.util.Identifiers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Data-pack loaded spell, Spell Book, skill, and Research Desk catalog. */
public final class MagicCatalog extends SimpleJsonResourceReloadListener {
	/**
	 * Shared with MagicCatalogExtensions so add-on files parse the same way. Gson leaves omitted
	 * numbers at 0 and omitted objects at null, and several record accessors below turn those
	 * zeros into defaults.
	 */
	public static final Gson JSON = new Gson();
	/**
	 * Single instance; the constructor is private.
	 */
	public static final MagicCatalog INSTANCE = new MagicCatalog();

	/**
	 * Declared in ascending order; at() depends on this order because it keeps the last rank that
	 * is met.
	 */
	public enum Rank { BEGINNER(0), INTERMEDIATE(1_000), ADVANCED(5_000), SAINT(12_500), KING(25_000), EMPEROR(50_000), GOD(100_000), PRIMORDIAL(1_000_000, 5);
		public final int ep, transcendences;
		Rank(int ep) {
			this(ep, 0);
		}
		Rank(int ep, int transcendences) {
			this.ep = ep;
			this.transcendences = transcendences;
		}
		/**
		 * ADVANCED gives 1 and PRIMORDIAL gives 6; BEGINNER and INTERMEDIATE both give 0.
		 */
		public int circles() {
			return Math.max(0, ordinal() - 1);
		}
		/**
		 * SAINT becomes "Saint".
		 */
		public String label() {
			return name().charAt(0) + name().substring(1).toLowerCase(java.util.Locale.ROOT);
		}
		/** The highest rank whose EP requirement is met. */
		public static Rank at(int ep) {
			return at(ep, 0);
		}
		/**
		 * Each rank whose EP and transcendence needs are both met overwrites result, so the last
		 * one met wins. For example, at(6_000) gives ADVANCED, and at(2_000_000, 0) stops at GOD
		 * because PRIMORDIAL needs 5 transcendences.
		 */
		public static Rank at(int ep, int transcendences) {
			var result = BEGINNER;
			for (var rank : values()) if (ep >= rank.ep && transcendences >= rank.transcendences) result = rank;
			return result;
		}
	}

	public enum Kind { ACTIVE, PASSIVE, SUMMON }
	public enum Role { SCOUT, GUARD, COMPANION, ASSAULT }

	/**
	 * A zero count, interval or scale (what Gson leaves for an omitted field) reads as 1, 6 and 1.
	 * validate checks these defaulted values.
	 */
	public record Summon(String entity, Role role, int cooldown, double hover, double health, double damage, int count, int interval, boolean baby, double scale, boolean flying) {
		public int count() { return count == 0 ? 1 : count; }
		public int interval() { return interval == 0 ? 6 : interval; }
		public double scale() { return scale == 0 ? 1 : scale; }
	}

	/** Data-authored rank upgrade. Missing multipliers mean 1. */
	public record Upgrade(String description, double mana, double upkeep, double damage, double health, double scale,
						  double ep, double cast, int projectiles, double spread, double explosion,
						  int attackTicks, String equipment, int armor, double heal, double scouting, int chains) {
		/**
		 * Neutral upgrade: every multiplier is 1, there is one projectile, and nothing is added.
		 */
		public static final Upgrade BASE = new Upgrade("", 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1, 0.0, 0.0, 0, "", 0, 0.0, 1.0, 0);
		/**
		 * Because zero maps to 1, a multiplier cannot be authored as 0. Spread, explosion,
		 * attackTicks, armor, heal and chains have no such mapping, so 0 stays a real value for
		 * them.
		 */
		public double mana() { return mana == 0 ? 1 : mana; }
		public double upkeep() { return upkeep == 0 ? 1 : upkeep; }
		public double damage() { return damage == 0 ? 1 : damage; }
		public double health() { return health == 0 ? 1 : health; }
		public double scale() { return scale == 0 ? 1 : scale; }
		public double ep() { return ep == 0 ? 1 : ep; }
		public double cast() { return cast == 0 ? 1 : cast; }
		public double scouting() { return scouting == 0 ? 1 : scouting; }
		public int projectiles() { return projectiles == 0 ? 1 : projectiles; }
		public String equipment() { return equipment == null ? "" : equipment; }
	}

	public record Ascension(Upgrade master, Upgrade maximum) {}

	public record Variant(String id, String name, String description, String icon, int tier, int level) {}

	public record Spell(String id, String name, String description, Rank rank, Kind kind, String ability,
						String incantation, int manaCost, int chantTicks, double upkeepPerSecond,
						String icon, Summon summon, boolean repeatWhileHeld, Ascension ascension, List<Variant> variants) {
		/**
		 * A null list reads as empty, so callers and validate can iterate without a check.
		 */
		public List<Variant> variants() { return variants == null ? List.of() : variants; }
	}

	/** A learnable Spell Book and the spells it unlocks. */
	public record Tome(String id, String name, String subtitle, String item, List<String> pages, List<String> spells,
					   List<String> requiresBooks, int minimumEp, int magicule, int knowledge, int copies, List<String> requiresDefeats) {
		/**
		 * Always reports 1, whatever the loaded data holds, so the copies bound in validate is
		 * always met.
		 */
		public int copies() { return 1; }
		public List<String> requiresDefeats() { return requiresDefeats == null ? List.of() : requiresDefeats; }
	}

	public record SkillUpgrade(String name, String description) {}
	public record Skill(String id, String name, String description, String icon, SkillUpgrade upgrade) {
		/**
		 * Builds a skill with no upgrade; validate skips upgrade text when it is null.
		 */
		public Skill(String id, String name, String description, String icon) { this(id, name, description, icon, null); }
	}
	public record Research(String id, String name, String description, String book, int knowledgeCost, int maxLevel, int magiculePerLevel, String skill, String icon) {}
	public record Data(List<Spell> spells, List<Tome> tomes, List<Skill> skills, List<Research> research) {}

	/**
	 * Empty until the first reload. apply replaces it wholesale and never mutates it.
	 */
	private Data data = new Data(List.of(), List.of(), List.of(), List.of());
	/**
	 * Holds one listener only: onChanged replaces the callback rather than adding one.
	 */
	private Runnable changed = () -> {};
	private MagicCatalog() { super(JSON, "magic"); }

	public Data data() { return data; }
	public void onChanged(Runnable callback) { changed = callback; }
	/**
	 * Falls back to ComboLibrary when no catalog spell has the id.
	 */
	public Spell spell(String id) { return data.spells.stream().filter(s -> s.id.equals(id)).findFirst().orElseGet(() -> ComboLibrary.spell(id)); }

	/** The spell bound to the given ability id, or null. */
	public Spell forAbility(String id) {
		// equals is called on the argument, so spells with a null ability are skipped; passives
		// are not required to have one. A null id would throw.
		return data.spells.stream().filter(s -> id.equals(s.ability)).findFirst().orElse(null);
	}
	public Tome tome(String id) {
		return SpellBooks.find(data, id);
	}
	public Skill skill(String id) { return data.skills.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null); }
	public Research research(String id) { return data.research.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null); }

	/** Explicit defeat requirements plus the entity of every summon spell in one grimoire. */
	public static List<String> requiredDefeats(Data catalog, Tome book) {
		// The LinkedHashSet puts explicit defeats first in authored order, then summon entities in
		// catalog spell order, and drops duplicates. For example, requiresDefeats [a:x] plus
		// summons of a:x and a:y gives [a:x, a:y].
		var result = new java.util.LinkedHashSet<>(book.requiresDefeats());
		for (var spell : catalog.spells()) if (book.spells().contains(spell.id()) && spell.kind() == Kind.SUMMON)
			result.add(spell.summon().entity());
		return List.copyOf(result);
	}

	public static boolean unlocked(Variant variant, int tier, int level) {
		// Take a variant with tier 0 and level 5. At tier 1 and level 0 it is unlocked by the
		// second clause, but at tier 0 and level 3 it stays locked. A variant with tier 1 always
		// needs tier ≥ 1.
		return tier >= variant.tier() && (level >= variant.level() || (tier > 0 && variant.tier() == 0));
	}

	/** English name of a mob. */
	public static String mobName(String id) { return dev.arcana.text.ArcanaText.english(dev.arcana.text.ArcanaText.mob(id)); }

	/** Structural study requirements only, in English; empty when all are met. */
	public static String studyRequirement(Data catalog, Tome book, Set<String> books, Set<String> defeatedMobs, int ep) {
		var text = studyRequirementText(catalog, book, books, defeatedMobs, ep);
		// An empty string means no unmet requirement.
		return text == null ? "" : dev.arcana.text.ArcanaText.english(text);
	}

	/** The first unmet study requirement as a localized chat component, or null. */
	@javax.annotation.Nullable
	public static Component studyRequirementText(Data catalog, Tome book, Set<String> books, Set<String> defeatedMobs, int ep) {
		// Checks run in a fixed order: defeats, then prerequisite books, then EP, and only the
		// first unmet one is returned. The entity registry supplies the mob's display name.
		for (var id : requiredDefeats(catalog, book)) if (!defeatedMobs.contains(id))
			return dev.arcana.text.ArcanaText.tr("arcana.study.requirement.defeat",
					net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(net.minecraft.resources.ResourceLocation.parse(id)).getDescription());
		if (!books.containsAll(book.requiresBooks())) return dev.arcana.text.ArcanaText.tr("arcana.study.requirement.prerequisite");
		if (ep < book.minimumEp()) return dev.arcana.text.ArcanaText.tr("arcana.study.requirement.ep", Integer.toString(book.minimumEp()));
		return null;
	}

	@Override protected void apply(Map<ResourceLocation, JsonElement> list, ResourceManager resources, ProfilerFiller profiler) {
		// The listener folder is "magic", so this key is the arcana namespace's
		// magic/catalog.json.
		var source = list.get(ResourceLocation.fromNamespaceAndPath("arcana", "catalog"));
		// Throwing here, or in merge or validate, ends apply before data is assigned, so the
		// previous catalog stays in use.
		if (source == null) throw new IllegalArgumentException("Arcana magic/catalog.json is missing");
		var next = JSON.fromJson(source, Data.class);
		// Merging before validation holds add-on entries to the same rules. It lets them reference
		// base ids and the reverse, and it catches duplicate ids across files.
		next = MagicCatalogExtensions.merge(next, list);
		validate(next);
		// Server-only forms are added after validation.
		data = dev.arcana.magic.server.WildShapeForms.extend(next);
		// Runs after the swap, so the callback sees the new catalog.
		changed.run();
	}

	public static void validate(Data next) {
		Objects.requireNonNull(next);
		// unique also passes each id through Identifiers.requireId.
		unique(next.spells.stream().map(Spell::id).toList());
		unique(next.tomes.stream().map(Tome::id).toList());
		unique(next.skills.stream().map(Skill::id).toList());
		unique(next.research.stream().map(Research::id).toList());
		if (next.spells.size() > 256 || next.tomes.size() > 128 || next.skills.size() > 64 || next.research.size() > 64)
			throw new IllegalArgumentException("Magic catalog exceeds supported limits");
		// Id sets for the cross-reference checks on tomes and research below.
		var spellIds = new java.util.HashSet<>(next.spells.stream().map(Spell::id).toList());
		var bookIds = new java.util.HashSet<>(next.tomes.stream().map(Tome::id).toList());
		var skillIds = new java.util.HashSet<>(next.skills.stream().map(Skill::id).toList());
		for (var spell : next.spells) {
			Objects.requireNonNull(spell.rank); Objects.requireNonNull(spell.kind);
			text(spell.name, 48); text(spell.description, 400); text(spell.incantation, 160); text(spell.icon, 20);
			if (spell.ascension != null) {
				validateUpgrade(spell.ascension.master); validateUpgrade(spell.ascension.maximum);
				// A Maximum without a Master is rejected; a Master alone is allowed.
				if (spell.ascension.maximum != null && spell.ascension.master == null) throw new IllegalArgumentException("Maximum requires a Master upgrade");
			}
			// Comparing the distinct count with the size catches repeats: [fire, fire] gives 1
			// against 2.
			if (spell.variants().size() > 8 || spell.variants().stream().map(Variant::id).distinct().count() != spell.variants().size())
				throw new IllegalArgumentException("A spell has at most 8 distinct options");
			for (var variant : spell.variants()) {
				if (variant.id == null || !variant.id.matches("[a-z0-9_]{1,32}")) throw new IllegalArgumentException("Invalid spell option id");
				text(variant.name, 48); text(variant.description, 400); text(variant.icon, 20);
				// Tier must be 0..2 and level 0..10; these are the bounds that unlocked compares
				// against.
				if (variant.tier < 0 || variant.tier > 2 || variant.level < 0 || variant.level > 10) throw new IllegalArgumentException("Invalid spell option unlock");
			}
			// Passive spells need no ability id; every other kind must have a valid one.
			if (spell.kind != Kind.PASSIVE) Identifiers.requireId(spell.ability);
			if (spell.kind == Kind.SUMMON) {
				var summon = Objects.requireNonNull(spell.summon, "Summons need an entity and role");
				Objects.requireNonNull(summon.role); Identifiers.requireId(summon.entity);
				// Creatures from namespaces with no registered entities are accepted, but an
				// unknown path in a known namespace fails here.
				var creature = net.minecraft.resources.ResourceLocation.parse(summon.entity);
				// Suppose no entity is registered under othermod. Then "othermod:wolf" passes,
				// while "minecraft:wolfy" fails because minecraft has registered entities.
				var registered = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(creature)
						|| net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.keySet().stream().noneMatch(key -> key.getNamespace().equals(creature.getNamespace()));
				// Summons need an upkeep of at least 1 per second, although the general bound
				// below allows 0.
				if (!registered || spell.upkeepPerSecond < 1 || summon.cooldown < 0 || summon.cooldown > 72_000 || !Double.isFinite(summon.hover) || summon.hover < 0 || summon.hover > 4
						|| !Double.isFinite(summon.health) || summon.health < 1 || summon.health > 1_000 || !Double.isFinite(summon.damage) || summon.damage < 0 || summon.damage > 100
						|| summon.count() < 1 || summon.count() > 24 || summon.interval() < 1 || summon.interval() > 40 || !Double.isFinite(summon.scale()) || summon.scale() < .25 || summon.scale() > 3)
					throw new IllegalArgumentException("Invalid summon definition");
			}
			// Chants last 2..1,200 ticks and mana cost is 0..10,000.
			if (spell.manaCost < 0 || spell.manaCost > 10_000 || spell.chantTicks < 2 || spell.chantTicks > 1_200
					|| !Double.isFinite(spell.upkeepPerSecond) || spell.upkeepPerSecond < 0 || spell.upkeepPerSecond > 100)
				throw new IllegalArgumentException("Invalid spell timing/cost");
		}
		for (var book : next.tomes) {
			text(book.name, 64); text(book.subtitle, 120); Identifiers.requireId(book.item);
			if (book.pages.isEmpty() || book.pages.size() > 12) throw new IllegalArgumentException("Tome needs 1..12 pages");
			book.pages.forEach(p -> text(p, 1_500));
			// Rewards and prerequisites must name ids in this merged data; spells known only to
			// ComboLibrary do not count.
			if (!spellIds.containsAll(book.spells) || !bookIds.containsAll(book.requiresBooks)) throw new IllegalArgumentException("Unknown tome prerequisite/reward");
			if (book.requiresDefeats().size() > 16) throw new IllegalArgumentException("Too many tome defeat requirements");
			for (var mob : book.requiresDefeats()) {
				Identifiers.requireId(mob);
				// Defeat requirements must exist in the entity registry, which is stricter than
				// the namespace leniency for summons.
				if (!net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(net.minecraft.resources.ResourceLocation.parse(mob)))
					throw new IllegalArgumentException("Unknown tome defeat requirement: " + mob);
			}
			if (book.magicule < 0 || book.magicule > 1_000 || book.knowledge < 0 || book.knowledge > 100 || book.minimumEp < 0 || book.copies() < 1 || book.copies() > 12)
				throw new IllegalArgumentException("Invalid tome reward");
		}
		for (var skill : next.skills) {
			text(skill.name, 48); text(skill.description, 400); text(skill.icon, 20);
			if (skill.upgrade != null) {
				text(skill.upgrade.name, 48); text(skill.upgrade.description, 400);
			}
		}
		for (var project : next.research) {
			text(project.name, 48); text(project.description, 400); text(project.icon, 20);
			// A blank skill means no skill reward; the book must always exist.
			if (!bookIds.contains(project.book) || (!project.skill.isBlank() && !skillIds.contains(project.skill)))
				throw new IllegalArgumentException("Unknown research prerequisite/reward");
			if (project.knowledgeCost < 1 || project.maxLevel < 1 || project.maxLevel > 20 || project.magiculePerLevel < 0 || project.magiculePerLevel > 1_000)
				throw new IllegalArgumentException("Invalid research cost/reward");
		}
	}

	private static void validateUpgrade(Upgrade upgrade) {
		// Null means that ascension stage has no upgrade.
		if (upgrade == null) return; text(upgrade.description, 400);
		// These use the defaulting accessors, so an omitted value passes as 1. Multipliers may
		// range from 1 to 20 and so can never lower a stat.
		for (var value : new double[]{upgrade.mana(), upgrade.upkeep(), upgrade.damage(), upgrade.health(), upgrade.scale(), upgrade.ep(), upgrade.scouting()})
			if (!Double.isFinite(value) || value < 1 || value > 20) throw new IllegalArgumentException("Invalid upgrade multiplier");
		// Cast must be 0.5..1, so it can only shorten casting. Equipment must be one of the three
		// listed values.
		if (!Double.isFinite(upgrade.cast()) || upgrade.cast() < .5 || upgrade.cast() > 1 || upgrade.projectiles() < 1 || upgrade.projectiles() > 9
				|| !Double.isFinite(upgrade.spread) || upgrade.spread < 0 || upgrade.spread > 30 || !Double.isFinite(upgrade.explosion) || upgrade.explosion < 0 || upgrade.explosion > 6
				|| upgrade.attackTicks < 0 || upgrade.attackTicks > 200 || upgrade.armor < 0 || upgrade.armor > 10 || !Double.isFinite(upgrade.heal) || upgrade.heal < 0 || upgrade.heal > 10
				|| upgrade.chains < 0 || upgrade.chains > 8 || !Set.of("", "iron_diamond", "netherite").contains(upgrade.equipment()))
			throw new IllegalArgumentException("Invalid spell upgrade");
	}

	private static void unique(List<String> ids) {
		var seen = new java.util.HashSet<String>();
		// add returns false on a repeat, which triggers the duplicate error.
		for (var id : ids) if (!seen.add(Identifiers.requireId(id))) throw new IllegalArgumentException("Duplicate catalog ID " + id);
	}
	private static void text(String value, int max) {
		// Null and blank are both rejected, so every text field checked here is required.
		if (value == null || value.isBlank() || value.length() > max) throw new IllegalArgumentException("Invalid catalog text");
	}
}
