/*
 * Keeps the ids of add-on catalog resources and appends their contents to the base catalog during
 * MagicCatalog.apply. Register each source once; every reload reads all of them.
 */
package dev.arcana.magic.data;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

public final class MagicCatalogExtensions {
	/**
	 * A TreeSet sorted by id, so merge order does not depend on registration order.
	 */
	private static final TreeSet<ResourceLocation> SOURCES = new TreeSet<>();
	private MagicCatalogExtensions() {}

	public static synchronized void register(ResourceLocation source) {
		if (!SOURCES.add(source)) throw new IllegalArgumentException("Duplicate magic catalog extension: " + source);
	}

	static synchronized MagicCatalog.Data merge(MagicCatalog.Data base, Map<ResourceLocation, JsonElement> resources) {
		var spells = new ArrayList<>(base.spells());
		var tomes = new ArrayList<>(base.tomes());
		var skills = new ArrayList<>(base.skills());
		var research = new ArrayList<>(base.research());
		// Each add-on is appended after the base in sorted id order. A missing file fails the
		// whole reload.
		for (var id : SOURCES) {
			var source = resources.get(id);
			if (source == null) throw new IllegalArgumentException("Missing add-on magic catalog: " + id);
			var extra = MagicCatalog.JSON.fromJson(source, MagicCatalog.Data.class);
			spells.addAll(extra.spells()); tomes.addAll(extra.tomes());
			skills.addAll(extra.skills()); research.addAll(extra.research());
		}
		// Returns immutable copies so no one can change the merged lists later.
		return new MagicCatalog.Data(List.copyOf(spells), List.copyOf(tomes), List.copyOf(skills), List.copyOf(research));
	}
}
