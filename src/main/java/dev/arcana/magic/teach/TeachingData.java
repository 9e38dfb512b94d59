package dev.arcana.magic.teach;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world state for teaching.
 *
 * <ul>
 *   <li><b>teachAgain</b> — which teachers are cooling before they may teach again.</li>
 *   <li><b>apprenticed</b> — who is practising which spell, by whom.</li>
 * </ul>
 */
public final class TeachingData extends SavedData {
    public static final SavedData.Factory<TeachingData> FACTORY = new SavedData.Factory<>(
        TeachingData::new, TeachingData::load);

    private final Map<UUID, Long> teachAgain = new HashMap<>();
    /** learner -> (spell id -> teacher name). Ordered: practice lists read in taught order. */
    private final Map<UUID, Map<String, String>> apprenticed = new HashMap<>();

    public static TeachingData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(FACTORY, "arcana_teaching");
    }

    /** Epoch millis before which this teacher may not teach again (0 = free to teach). */
    public long teachAgain(UUID teacher) {
        return teachAgain.getOrDefault(teacher, 0L);
    }

    public void taught(UUID teacher, long until) {
        teachAgain.put(teacher, until);
        setDirty();
    }

    /** Everything this player is practising: spell id -> their teacher's name. */
    public Map<String, String> apprenticed(UUID learner) {
        // The empty default is immutable; callers must not write to what this returns.
        return apprenticed.getOrDefault(learner, Map.of());
    }

    public boolean apprenticed(UUID learner, String spell) {
        return apprenticed(learner).containsKey(spell);
    }

    /** Record that {@code learner} is practising {@code spell} under {@code teacher}. */
    public void apprentice(UUID learner, String spell, String teacher) {
        // LinkedHashMap keeps spells in the order they were taught; teaching the same spell again
        // replaces the teacher but keeps its position.
        apprenticed.computeIfAbsent(learner, id -> new LinkedHashMap<>()).put(spell, teacher);
        setDirty();
    }

    /**
     * Close an apprenticeship.
     * @return whether {@code learner} was practising it at all — graduating what you never
     *         practised changes nothing and is not an error.
     */
    public boolean graduate(UUID learner, String spell) {
        Map<String, String> mine = apprenticed.get(learner);
        // A null from remove means the spell was not recorded, so nothing changes and nothing is
        // marked dirty.
        if (mine == null || mine.remove(spell) == null) return false;
        // Learners with nothing left are removed, so the map never holds empty inner maps.
        if (mine.isEmpty()) apprenticed.remove(learner);
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag cooling = new CompoundTag();
        // Cooldowns are compared against wall-clock millis, not game ticks, so they keep running
        // while the server is down.
        long now = System.currentTimeMillis();
        teachAgain.forEach((id, until) -> {
            // Saving drops cooldowns that already ended; on load a missing teacher reads as 0,
            // which means free, so the result is the same.
            if (until > now) cooling.putLong(id.toString(), until); // don't bother keeping elapsed cooldowns
        });
        tag.put("teachAgain", cooling);

        CompoundTag practising = new CompoundTag();
        apprenticed.forEach((learner, spells) -> {
            CompoundTag mine = new CompoundTag();
            spells.forEach(mine::putString);
            practising.put(learner.toString(), mine);
        });
        tag.put("apprenticed", practising);
        return tag;
    }

    public static TeachingData load(CompoundTag t, HolderLookup.Provider registries) {
        TeachingData data = new TeachingData();
        CompoundTag cooling = t.getCompound("teachAgain");
        for (String key : cooling.getAllKeys()) {
            // A key that is not a UUID is skipped rather than failing the whole load.
            try { data.teachAgain.put(UUID.fromString(key), cooling.getLong(key)); }
            catch (IllegalArgumentException ignored) {}
        }
        CompoundTag practising = t.getCompound("apprenticed");
        for (String key : practising.getAllKeys()) {
            try {
                CompoundTag from = practising.getCompound(key);
                LinkedHashMap<String, String> spells = new LinkedHashMap<>();
                // The spell order follows the tag's key order, which may differ from the order the
                // spells were taught.
                for (String spell : from.getAllKeys()) spells.put(spell, from.getString(spell));
                // Empty lists are left out, keeping the same no-empty-map rule that graduate
                // enforces.
                if (!spells.isEmpty()) data.apprenticed.put(UUID.fromString(key), spells);
            } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }
}
