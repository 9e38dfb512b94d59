package dev.arcana.race;

import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player race state for the server: which {@link RaceCatalog} race each
 * player has chosen, which race they are previewing, blood kept after a
 * release, and progress toward evolution feats.
 *
 * <p>{@code keptBlood} is written by {@link #release} and read by the next
 * {@link #choose}; {@link #reset} clears everything, blood included.
 */
public final class RaceData extends SavedData {

    /**
     * Creates an empty store when no save exists and runs load when one does. Both paths must
     * leave every map in the same consistent state.
     */
    public static final SavedData.Factory<RaceData> FACTORY =
            new SavedData.Factory<>(RaceData::new, RaceData::load);

    /** The race each player is currently previewing in the menu. */
    private final Map<UUID, ResourceLocation> previews = new HashMap<>();
    /** Players who have committed: which race, passives, blood and variant. */
    private final Map<UUID, Character> characters = new HashMap<>();

    /** Version written to the saved NBT. */
    public static final int VERSION = 3;

    /**
     * Blood kept after a release. {@link #choose} restores it when the player
     * next picks Human and discards it otherwise.
     */
    private final Map<UUID, Integer> keptBlood = new HashMap<>();
    /**
     * Evolution feat progress per player, keyed by feat id. Cleared on
     * release, reset and evolution.
     */
    private final Map<UUID, Map<String, Integer>> progress = new HashMap<>();

    /**
     * One player's race: which {@link RaceCatalog} race, whether its passives
     * are on, how much blood has been drunk, and the chosen variant.
     */
    public record Character(ResourceLocation race, boolean passives, int blood,
            String variant) {

        /**
         * A null variant becomes "" so that save can always call isEmpty on it and races without
         * variants compare equal.
         */
        public Character {
            variant = variant == null ? "" : variant;
        }

        public Character(ResourceLocation race, boolean passives, int blood) {
            this(race, passives, blood, "");
        }

        /** Whether the race's passives apply; always true for vampires. */
        public boolean active() {
            // The vampire check overrides the stored flag, so a vampire record saved with passives
            // false still reports active.
            return passives || RaceCatalog.VAMPIRE.id().equals(race);
        }

        public boolean is(RaceCatalog.Definition def) {
            return def.id().equals(race);
        }
    }

    /** Returned for players who have not chosen a race. */
    private static final Character UNCHOSEN = new Character(null, true, 0);

    public static RaceData get(MinecraftServer server) {
        // Stored on the overworld only, so every dimension shares one copy under the key
        // "arcana_races".
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_races");
    }

    /** The race a player is previewing; {@code null} if none. */
    @Nullable
    public ResourceLocation preview(UUID player) {
        return previews.get(player);
    }

    /** What this player is — {@code race} is {@code null} until they have chosen. */
    public Character character(UUID player) {
        return characters.getOrDefault(player, UNCHOSEN);
    }

    /** The race to display: the preview if there is one, the chosen race otherwise. */
    public ResourceLocation appearance(UUID player) {
        ResourceLocation chosen = character(player).race();
        // A preview wins over the chosen race. The result is null only when the player has
        // neither.
        return previews.getOrDefault(player, chosen);
    }

    /** Commit to a race; refused if the player already holds one. */
    public void choose(UUID player, ResourceLocation race) {
        choose(player, race, "");
    }

    /** Commit to a race with the given variant. */
    public void choose(UUID player, ResourceLocation race, String variant) {
        // The race check comes first, so a player who already holds a race is refused before the
        // catalog or variant is looked at.
        if (character(player).race() != null) {
            throw Refusal.of("arcana.race_menu.refusal.permanent");
        }
        RaceCatalog.Definition def = RaceCatalog.find(race);
        if (def == null || !def.obtainable()) {
            throw ArgRefusal.of("arcana.race_menu.refusal.base_only");
        }
        if (!RaceCatalog.validVariant(race, variant)) {
            throw ArgRefusal.of("arcana.race_menu.refusal.element_first");
        }
        // Kept blood goes back only to a player who picks Human. For any other race it is dropped
        // by the next line, so it cannot return on a later choice either.
        int blood = race.equals(RaceCatalog.HUMAN.id()) ? keptBlood.getOrDefault(player, 0) : 0;
        keptBlood.remove(player);
        characters.put(player, new Character(race, true, blood, variant));
        previews.remove(player);
        setDirty();
    }

    /**
     * Drop the player's race, back to unchosen. Drunk blood is kept for a later
     * choice; feat progress is cleared.
     */
    public void release(UUID player) {
        Character held = character(player);
        if (held.race() == null) {
            throw Refusal.of("arcana.race_picking.refusal.no_race");
        }
        // The order matters: held was read before the removal, so its blood can still be parked in
        // keptBlood below.
        characters.remove(player);
        previews.remove(player);
        progress.remove(player);
        if (held.blood() > 0) {
            keptBlood.put(player, held.blood());
        } else {
            // Zero blood clears any older kept entry, so no stale count can come back on the next
            // choice.
            keptBlood.remove(player);
        }
        setDirty();
    }

    /** Players who currently hold a race. */
    public Set<UUID> chosen() {
        // Returns a copy, so callers may iterate while choose or release change the map.
        return Set.copyOf(characters.keySet());
    }

    /** Erase all of a player's race state, blood included. */
    public void reset(UUID player) {
        characters.remove(player);
        previews.remove(player);
        keptBlood.remove(player);
        progress.remove(player);
        setDirty();
    }

    /** Blood kept from a released race. */
    public int keptBlood(UUID player) {
        return keptBlood.getOrDefault(player, 0);
    }

    /** Progress toward a feat; unknown keys count as zero. */
    public int progress(UUID player, String feat) {
        Map<String, Integer> mine = progress.get(player);
        return mine == null ? 0 : mine.getOrDefault(feat, 0);
    }

    /**
     * Set a feat's count outright, floored at zero. Setting zero removes the
     * key, and a player with no keys left is removed.
     */
    public void progress(UUID player, String feat, int count) {
        // Negative counts are treated as zero and so delete the key. For example, -3 stores
        // nothing.
        int kept = Math.max(0, count);
        Map<String, Integer> mine = progress.computeIfAbsent(player, id -> new HashMap<>());
        // When nothing changes the method returns before setDirty. The empty map made just above
        // is left behind, but it holds no keys and so writes an empty values tag.
        if (mine.getOrDefault(feat, 0) == kept) {
            return;
        }
        if (kept == 0) {
            mine.remove(feat);
        } else {
            mine.put(feat, kept);
        }
        // Removing a player with no keys keeps the map free of empty entries after a real change.
        if (mine.isEmpty()) {
            progress.remove(player);
        }
        setDirty();
    }

    /** Count +delta, floored at zero and capped at {@code cap}. */
    public int addProgress(UUID player, String feat, int delta, int cap) {
        // The work is done in long so that a large delta cannot overflow. With progress 5, delta
        // Integer.MAX_VALUE and cap 10, the result is 10. With progress 5 and delta -9, the result
        // is 0. A negative cap gives a negative result, which the setter then floors to 0.
        int next = (int) Math.min((long) cap, Math.max(0L, (long) progress(player, feat) + delta));
        progress(player, feat, next);
        return next;
    }

    /**
     * Turn a player's passives on or off. Requires a chosen race; vampires
     * cannot change it.
     */
    public void passives(UUID player, boolean enabled) {
        Character held = character(player);
        if (held.race() == null) {
            throw Refusal.of("arcana.race_menu.refusal.choose_first");
        }
        if (RaceCatalog.VAMPIRE.id().equals(held.race())) {
            throw Refusal.of("arcana.race_menu.refusal.vampire_nature");
        }
        characters.put(player, new Character(held.race(), enabled, held.blood(), held.variant()));
        setDirty();
    }

    /**
     * Overwrite a player's race without the checks of {@link #choose}; races
     * that need a variant get the first element.
     */
    void setRace(UUID player, ResourceLocation race) {
        // ELEMENTS must be non-empty for races that need a variant, or get(0) throws.
        setRace(player, race, RaceCatalog.needsVariant(race) ? RaceCatalog.ELEMENTS.get(0) : "");
    }

    void setRace(UUID player, ResourceLocation race, String variant) {
        if (RaceCatalog.find(race) == null) {
            throw new IllegalArgumentException("Unknown race " + race);
        }
        if (!RaceCatalog.validVariant(race, variant)) {
            throw new IllegalArgumentException("Unknown form " + variant + " for " + race);
        }
        Character held = character(player);
        // Only Human and Vampire keep blood across the change, which matches the rule in load.
        int blood = (race.equals(RaceCatalog.HUMAN.id()) || race.equals(RaceCatalog.VAMPIRE.id()))
                ? held.blood()
                : 0;
        characters.put(player, new Character(race, held.passives(), blood, variant));
        previews.remove(player);
        setDirty();
    }

    /**
     * Why Amy's Blood cannot be drunk by this player right now, or
     * {@code null} when it can.
     */
    @Nullable
    public Component bloodRefusal(UUID player) {
        Character held = character(player);
        if (!RaceCatalog.HUMAN.id().equals(held.race())) {
            return ArcanaText.tr("arcana.amys_blood.human_only");
        }
        // The maximum is the VAMPIRISM blood figure. Load clamps saved blood to the same bound.
        if (held.blood() >= RaceCatalog.VAMPIRISM.blood()) {
            return ArcanaText.tr("arcana.amys_blood.all_drunk");
        }
        return null;
    }

    /**
     * Add one drunk vial; refused unless {@link #bloodRefusal} allows it.
     *
     * @return the new blood count
     */
    public int drink(UUID player) {
        Component refusal = bloodRefusal(player);
        if (refusal != null) {
            throw Refusal.of(refusal);
        }
        Character held = character(player);
        characters.put(player,
                new Character(held.race(), held.passives(), held.blood() + 1, held.variant()));
        setDirty();
        // The count is worked out again from the held value read before the put, so it equals the
        // new stored count.
        return held.blood() + 1;
    }

    /** Evolve with item and mastery requirements counted as zero. */
    public void evolve(UUID player, ResourceLocation to, int ep) {
        // Item and mastery requirements count as 0, so any evolution that lists one with a
        // positive target is refused here.
        evolve(player, to, ep, requirement -> 0);
    }

    /**
     * Evolve into {@code to} if the EP and every requirement are met.
     * {@code outside} counts item and mastery requirements.
     *
     * @throws ArgRefusal when there is no such evolution
     * @throws Refusal when EP or a requirement falls short
     */
    public void evolve(UUID player, ResourceLocation to, int ep,
            ToIntFunction<RaceCatalog.Requirement> outside) {
        Character held = character(player);
        // When the player has no race, the race is null. The lookup then decides, and it is
        // expected to return null, which gives the no_evolution refusal.
        RaceCatalog.Evolution evolution = RaceCatalog.evolution(held.race(), to);
        if (evolution == null) {
            throw ArgRefusal.of("arcana.race_menu.refusal.no_evolution");
        }
        if (ep < evolution.ep()) {
            throw Refusal.of("arcana.race_menu.refusal.needs_ep",
                    evolution.to().nameText(), ArcanaText.num(evolution.ep()),
                    ArcanaText.num(ep));
        }
        // Requirements are checked in order and the first shortfall is reported. No state is
        // touched until all of them pass.
        for (RaceCatalog.Requirement req : evolution.requirements()) {
            int have = have(player, req, outside);
            if (have < req.target()) {
                throw Refusal.of("arcana.race_menu.refusal.needs",
                        evolution.to().nameText(), req.labelText(),
                        ArcanaText.num(have), ArcanaText.num(req.target()));
            }
        }
        // The variant is kept only if the target race needs one.
        String carried = RaceCatalog.needsVariant(to) ? held.variant() : "";
        characters.put(player, new Character(to, held.passives(), held.blood(), carried));
        // Feat progress is per stage, so it restarts after each evolution. Blood and the passives
        // flag carry over.
        progress.remove(player);
        previews.remove(player);
        setDirty();
    }

    /**
     * How much of one requirement the player has met: feats read the stored
     * progress, drinks read the blood count, items and masteries ask
     * {@code outside}.
     */
    public int have(UUID player, RaceCatalog.Requirement requirement,
            ToIntFunction<RaceCatalog.Requirement> outside) {
        // The switch has no default, so a new Need constant will not compile until it is handled
        // here.
        return switch (requirement.need()) {
            case FEAT -> progress(player, requirement.key());
            case ITEM, MASTERY -> outside.applyAsInt(requirement);
            case DRINK -> character(player).blood();
        };
    }

    /** Set a preview; {@code null} clears it. */
    void preview(UUID player, ResourceLocation race) {
        if (race == null) {
            previews.remove(player);
        } else {
            if (RaceCatalog.find(race) == null) {
                throw new IllegalArgumentException("Unknown race " + race);
            }
            previews.put(player, race);
        }
        setDirty();
    }

    public static RaceData load(CompoundTag tag, HolderLookup.Provider registries) {
        RaceData data = new RaceData();
        // The previews tag is read first, but only with the catalog check. Previews are never
        // checked against the player's character.
        for (Tag entry : tag.getList("previews", Tag.TAG_COMPOUND)) {
            CompoundTag record = (CompoundTag) entry;
            if (!record.hasUUID("player")) {
                continue;
            }
            // Unparseable or unknown races are dropped.
            ResourceLocation id = ResourceLocation.tryParse(record.getString("race"));
            if (id != null && RaceCatalog.find(id) != null) {
                data.previews.put(record.getUUID("player"), id);
            }
        }
        for (Tag entry : tag.getList("characters", Tag.TAG_COMPOUND)) {
            CompoundTag record = (CompoundTag) entry;
            if (!record.hasUUID("player")) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(record.getString("race"));
            if (id == null || RaceCatalog.find(id) == null) {
                continue;
            }
            // Blood is clamped into the range 0 up to the VAMPIRISM blood before the race filter
            // below zeroes it for other races.
            int blood = Math.clamp(record.getInt("blood"), 0, RaceCatalog.VAMPIRISM.blood());
            // Only Human and Vampire carry blood.
            if (!id.equals(RaceCatalog.HUMAN.id()) && !id.equals(RaceCatalog.VAMPIRE.id())) {
                blood = 0;
            }
            String variant = record.getString("variant");
            if (!RaceCatalog.validVariant(id, variant)) {
                // Invalid variants fall back to the first element, or none.
                variant = RaceCatalog.needsVariant(id) ? RaceCatalog.ELEMENTS.get(0) : "";
            }
            data.characters.put(record.getUUID("player"),
                    new Character(id,
                            !record.contains("passives", Tag.TAG_BYTE) || record.getBoolean("passives"),
                            blood, variant));
        }
        for (Tag entry : tag.getList("progress", Tag.TAG_COMPOUND)) {
            CompoundTag record = (CompoundTag) entry;
            if (!record.hasUUID("player")) {
                continue;
            }
            CompoundTag values = record.getCompound("values");
            for (String key : values.getAllKeys()) {
                // Overlong keys and non-positive counts are skipped.
                if (key.length() <= 64 && values.getInt(key) > 0) {
                    data.progress
                            .computeIfAbsent(record.getUUID("player"), id -> new HashMap<>())
                            .put(key, values.getInt(key));
                }
            }
        }
        // Kept blood is read last so it can be checked against the loaded characters. A player who
        // holds a race has their blood in the character record instead.
        for (Tag entry : tag.getList("kept_blood", Tag.TAG_COMPOUND)) {
            CompoundTag record = (CompoundTag) entry;
            // A player with a character record keeps no separate blood.
            if (record.hasUUID("player") && !data.characters.containsKey(record.getUUID("player"))) {
                data.keptBlood.put(record.getUUID("player"),
                        Math.clamp(record.getInt("blood"), 0, RaceCatalog.VAMPIRISM.blood()));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The version is written but load never reads it. Older saves load through the same
        // defaults.
        tag.putInt("version", VERSION);
        ListTag kept = new ListTag();
        keptBlood.forEach((player, n) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putInt("blood", n);
            kept.add(entry);
        });
        tag.put("kept_blood", kept);
        ListTag feats = new ListTag();
        progress.forEach((player, values) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            CompoundTag map = new CompoundTag();
            values.forEach(map::putInt);
            entry.put("values", map);
            feats.add(entry);
        });
        tag.put("progress", feats);
        ListTag list = new ListTag();
        previews.forEach((player, id) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putString("race", id.toString());
            list.add(entry);
        });
        tag.put("previews", list);
        ListTag chosen = new ListTag();
        characters.forEach((player, held) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            // race is never null here, because only choose, setRace, passives, drink and evolve
            // put entries, and each gives a non-null race.
            entry.putString("race", held.race().toString());
            entry.putBoolean("passives", held.passives());
            entry.putInt("blood", held.blood());
            // An empty variant is not written.
            if (!held.variant().isEmpty()) {
                entry.putString("variant", held.variant());
            }
            chosen.add(entry);
        });
        tag.put("characters", chosen);
        return tag;
    }
}
