package dev.arcana.magic.antimagic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-soul anti-magic state. It lives in the overworld's data storage, so it persists across logouts and restarts.
 */
public final class AntiMagicData extends SavedData {

    public enum Bond { NONE, ANTI, MARKED }

    /** Everything the world remembers about one soul. */
    public static final class Soul {
        public int stage;
        public Bond bond = Bond.NONE;
        /** The current fill; never more than depth. */
        public double held;
        /** The fill capacity. */
        public double depth;
        public long unmade;
        public long eaten;
        public int torn;
        /** A count per deed. */
        public final Map<String, Integer> deeds = new LinkedHashMap<>();
    }

    private static final Factory<AntiMagicData> FACTORY = new Factory<>(AntiMagicData::new, AntiMagicData::load);

    private final Map<UUID, Soul> souls = new HashMap<>();

    public static AntiMagicData get(MinecraftServer server) {
        // The data is always stored against the overworld, whatever dimension the player is in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_antimagic");
    }

    public Soul soul(UUID player) {
        // This creates the soul if it is missing. Use peek for reads that must not add an entry.
        return souls.computeIfAbsent(player, id -> new Soul());
    }

    /** The stored soul if any exists — never creating one as a side effect of reading. */
    public Soul peek(UUID player) {
        return souls.get(player);
    }

    public void changed() {
        setDirty();
    }

    private static AntiMagicData load(CompoundTag tag, HolderLookup.Provider registries) {
        AntiMagicData data = new AntiMagicData();
        CompoundTag all = tag.getCompound("souls");
        // Keys that are not valid UUIDs are skipped, and the rest of the souls still load.
        for (String key : all.getAllKeys()) {
            final UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException bad) {
                continue;
            }
            CompoundTag t = all.getCompound(key);
            Soul soul = new Soul();
            // The stage is clamped into the 0 to 3 range that the stage command allows.
            soul.stage = Math.clamp(t.getInt("stage"), 0, 3);
            try {
                // A missing bond reads as an empty string, which valueOf rejects, so it falls back
                // to NONE. An unknown name falls back the same way.
                soul.bond = Bond.valueOf(t.getString("bond"));
            } catch (IllegalArgumentException missing) {
                soul.bond = Bond.NONE;
            }
            // Depth is read first because held is clamped against it. A negative depth is raised
            // to 0.
            soul.depth = Math.max(0D, t.getDouble("depth"));
            // Held is kept within [0, depth] even if the stored value is out of range.
            soul.held = Math.clamp(t.getDouble("held"), 0D, soul.depth);
            soul.unmade = Math.max(0L, t.getLong("unmade"));
            soul.eaten = Math.max(0L, t.getLong("eaten"));
            soul.torn = Math.max(0, t.getInt("torn"));
            CompoundTag deeds = t.getCompound("deeds");
            // Negative deed counts are raised to 0.
            for (String deed : deeds.getAllKeys()) soul.deeds.put(deed, Math.max(0, deeds.getInt(deed)));
            data.souls.put(id, soul);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        for (var entry : souls.entrySet()) {
            Soul soul = entry.getValue();
            // Souls with no stage, bond, fill, depth, torn, unmade or eaten count, or deeds are not written.
            if (soul.stage == 0 && soul.bond == Bond.NONE && soul.torn == 0 && soul.unmade == 0L
                    && soul.held == 0D && soul.depth == 0D && soul.eaten == 0L && soul.deeds.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("stage", soul.stage);
            t.putString("bond", soul.bond.name());
            t.putDouble("held", soul.held);
            t.putDouble("depth", soul.depth);
            t.putLong("unmade", soul.unmade);
            t.putLong("eaten", soul.eaten);
            t.putInt("torn", soul.torn);
            CompoundTag deeds = new CompoundTag();
            soul.deeds.forEach(deeds::putInt);
            t.put("deeds", deeds);
            all.put(entry.getKey().toString(), t);
        }
        tag.put("souls", all);
        return tag;
    }
}
