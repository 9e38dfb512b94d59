/*
 * Keeps the level's active meteor rituals in a SavedData that is obtained per level through get().
 * Each Ritual holds its fixed identity fields plus mutable progress (phase, elapsed, struck,
 * rewarded), which the code driving the ritual changes directly. Loading validates each saved
 * entry against the ritual rules and drops any that break them, caps the count at MAX_ACTIVE and
 * skips rituals already rewarded; saving writes every active ritual in insertion order.
 */
package dev.arcana.magic.ritual;

import dev.arcana.magic.progression.SpellTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/// Saved ledger of the meteor rituals that are active in a level.
public final class MeteorRitualData extends SavedData {
	/**
	 * Used by get() both to create an empty ledger and to read a saved one.
	 */
	public static final Factory<MeteorRitualData> FACTORY = new Factory<>(MeteorRitualData::new, MeteorRitualData::load);

	public static final class Ritual {
		public final UUID id, owner, rewardEntity;
		public final BlockPos center;
		public final MeteorRitualBalance.Grade grade;
		public final String spell;
		public final String spirit;
		/**
		 * phase runs 0 to 3 and elapsed counts ticks within it; struck is only valid in phase 3,
		 * and rewarded only after struck, as load() enforces.
		 */
		public int phase, elapsed;
		public boolean struck, rewarded;

		Ritual(UUID id, UUID owner, UUID rewardEntity, BlockPos center, MeteorRitualBalance.Grade grade,
				String spell, String spirit) {
			this.id = id;
			this.owner = owner;
			this.rewardEntity = rewardEntity;
			this.center = center.immutable();
			this.grade = grade;
			this.spell = spell;
			this.spirit = spirit;
		}

		Ritual(UUID id, UUID owner, UUID rewardEntity, BlockPos center, MeteorRitualBalance.Grade grade,
				String spell) {
			// Rituals built without a spirit are Fire rituals.
			this(id, owner, rewardEntity, center, grade, spell, "Fire");
		}

		public CompoundTag save() {
			var tag = new CompoundTag();
			tag.putUUID("id", id);
			tag.putUUID("owner", owner);
			tag.putUUID("rewardEntity", rewardEntity);
			tag.putLong("center", center.asLong());
			tag.putString("grade", grade.name());
			tag.putString("spell", spell);
			tag.putString("spirit", spirit);
			tag.putInt("phase", phase);
			tag.putInt("elapsed", elapsed);
			tag.putBoolean("struck", struck);
			tag.putBoolean("rewarded", rewarded);
			return tag;
		}

		public static Ritual load(CompoundTag tag) {
			// Entries without all three UUIDs or a long-typed center are dropped rather than
			// half-restored.
			if (!tag.hasUUID("id") || !tag.hasUUID("owner") || !tag.hasUUID("rewardEntity")
					|| !tag.contains("center", Tag.TAG_LONG))
				return null;
			int phase = tag.getInt("phase"), elapsed = tag.getInt("elapsed");
			// The phase range is checked first so duration() is never given a phase that would
			// throw; e.g. phase 1 with elapsed 201 is rejected.
			if (phase < 0 || phase > 3 || elapsed < 0 || elapsed > MeteorRitualBalance.duration(phase)
					|| ResourceLocation.tryParse(tag.getString("spell")) == null)
				return null;
			MeteorRitualBalance.Grade grade;
			try {
				grade = MeteorRitualBalance.Grade.valueOf(tag.getString("grade"));
			} catch (IllegalArgumentException invalid) {
				return null;
			}
			// A saved entry with no spirit string loads as Fire, matching the six-argument
			// constructor.
			String spirit = tag.contains("spirit", Tag.TAG_STRING) ? tag.getString("spirit") : "Fire";
			if (spirit.equals("All types") || !SpellTypes.all().contains(spirit))
				return null;
			var ritual = new Ritual(tag.getUUID("id"), tag.getUUID("owner"), tag.getUUID("rewardEntity"),
					BlockPos.of(tag.getLong("center")), grade, tag.getString("spell"), spirit);
			ritual.phase = phase;
			ritual.elapsed = elapsed;
			ritual.struck = tag.getBoolean("struck");
			ritual.rewarded = tag.getBoolean("rewarded");
			// Rejects impossible progress, such as a strike recorded before phase 3 or a reward
			// without a strike.
			if ((ritual.struck && ritual.phase != 3) || (ritual.rewarded && !ritual.struck))
				return null;
			return ritual;
		}
	}

	/**
	 * A LinkedHashMap so rituals save in the order they were added.
	 */
	final Map<UUID, Ritual> active = new LinkedHashMap<>();

	public static MeteorRitualData get(ServerLevel level) {
		// Stored under the "arcana_meteor_rituals" key of the level's data storage.
		return level.getDataStorage().computeIfAbsent(FACTORY, "arcana_meteor_rituals");
	}

	public static MeteorRitualData load(CompoundTag tag, HolderLookup.Provider provider) {
		var data = new MeteorRitualData();
		var rituals = tag.getList("active", Tag.TAG_COMPOUND);
		// Only the first 64 list entries are read, and invalid ones still use up that limit.
		for (int i = 0; i < Math.min(rituals.size(), MeteorRitualBalance.MAX_ACTIVE); i++) {
			var ritual = Ritual.load(rituals.getCompound(i));
			// Rewarded rituals are finished and are not restored; with a repeated id only the
			// first entry is kept.
			if (ritual == null || ritual.rewarded)
				continue;
			data.active.putIfAbsent(ritual.id, ritual);
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		var rituals = new ListTag();
		// All held rituals are written without applying the MAX_ACTIVE cap.
		active.values().forEach(ritual -> rituals.add(ritual.save()));
		tag.put("active", rituals);
		return tag;
	}
}
