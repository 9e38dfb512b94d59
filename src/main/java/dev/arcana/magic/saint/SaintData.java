/*
 * Keeps per-player Saint menu choices and timed lamp positions in saved world data, held once in
 * the overworld's data storage. get loads or creates that single instance. load rebuilds it from
 * NBT and drops malformed entries, and save writes both maps back. Menu code reads and edits
 * Choices through choices(UUID) and must call setDirty for edits to be saved.
 */
package dev.arcana.magic.saint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent Saint control data. */
public final class SaintData extends SavedData {
	/** Player-selected destinations/options for their next casts of each spell. */
	public static final class Choices {
		/**
		 * Rail markers in the order they were added; load and the menu both cap the list at eight.
		 */
		public final List<GlobalPos> rail = new ArrayList<>();
		public GlobalPos destination;
		public String lance = "attack";
		public UUID guard;
	}

	/**
	 * After loading, light is always within 1 to 15; expires is stored and restored unchanged.
	 */
	public record Lamp(long expires, int light) {}

	/**
	 * Insertion-ordered, so save writes lamps in the order they were added.
	 */
	public final Map<GlobalPos, Lamp> lights = new LinkedHashMap<>();
	private final Map<UUID, Choices> choices = new HashMap<>();

	public Choices choices(UUID owner) {
		// Creates an empty Choices on first access, so a lookup alone adds an entry that save will
		// later write.
		return choices.computeIfAbsent(owner, id -> new Choices());
	}


	/**
	 * Creates the data empty, or loads it through load, under one fixed name in the overworld's
	 * storage, so every dimension shares it.
	 */
	public static SaintData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(SaintData::new, SaintData::load), "arcana_saint_magic");
	}

	private static CompoundTag pos(GlobalPos pos) {
		CompoundTag tag = new CompoundTag();
		tag.putString("dim", pos.dimension().location().toString());
		tag.putLong("pos", pos.pos().asLong());
		return tag;
	}
	/**
	 * Returns null when the stored dimension text cannot be parsed, so callers must handle null.
	 */
	private static GlobalPos pos(CompoundTag tag) {
		var id = ResourceLocation.tryParse(tag.getString("dim"));
		return id == null ? null : GlobalPos.of(ResourceKey.create(Registries.DIMENSION, id),
				BlockPos.of(tag.getLong("pos")));
	}

	public static SaintData load(CompoundTag root, HolderLookup.Provider lookup) {
		SaintData data = new SaintData();
		for (Tag value : root.getList("players", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) value;
			// Player entries without a UUID are skipped.
			if (!tag.hasUUID("id")) continue;
			Choices choice = data.choices(tag.getUUID("id"));
			// Any lance mode other than the three known names, including a missing one, falls back
			// to attack.
			choice.lance = Set.of("attack","intercept","guard").contains(tag.getString("lance"))
					? tag.getString("lance") : "attack";
			if (tag.hasUUID("guard")) choice.guard = tag.getUUID("guard");
			// An unparseable destination leaves the field null.
			if (tag.contains("destination")) choice.destination = pos(tag.getCompound("destination"));
			for (Tag railValue : tag.getList("rail", Tag.TAG_COMPOUND)) {
				GlobalPos pos = pos((CompoundTag) railValue);
				// Unparseable markers and any past the eighth are dropped.
				if (pos != null && choice.rail.size() < 8) choice.rail.add(pos);
			}
		}
		for (Tag value : root.getList("lights", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) value;
			GlobalPos pos = pos(tag);
			// Lamps whose dimension cannot be parsed are skipped.
			if (pos != null) data.lights.put(pos, new Lamp(tag.getLong("expires"),
					Math.clamp(tag.getInt("light"), 1, 15)));
		}
		return data;
	}
	@Override public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
		ListTag players = new ListTag();
		// Writes every player with a Choices entry, including ones holding only defaults.
		choices.forEach((id, choice) -> {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("id", id); tag.putString("lance", choice.lance);
			if (choice.guard != null) tag.putUUID("guard", choice.guard);
			if (choice.destination != null) tag.put("destination", pos(choice.destination));
			ListTag rail = new ListTag(); choice.rail.forEach(pos -> rail.add(pos(pos)));
			tag.put("rail", rail); players.add(tag);
		});
		root.put("players", players);
		ListTag lampTags = new ListTag();
		lights.forEach((pos, lamp) -> { CompoundTag tag = pos(pos); tag.putLong("expires", lamp.expires);
			tag.putInt("light", lamp.light); lampTags.add(tag); });
		root.put("lights", lampTags); return root;
	}
}
