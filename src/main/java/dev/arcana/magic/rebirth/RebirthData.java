package dev.arcana.magic.rebirth;

import dev.arcana.magic.titles.TitleStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A mage's rebirth history: the counters, the past lives, the unique skills and spells, and the ledger of
 * remembered spells.
 */
public final class RebirthData {

    public static final String KEY = "arcana_rebirth";
    public static final int VERSION = 1;
    /** The most past lives kept; older ones are dropped. */
    public static final int PAST_LIVES_MAX = 10;

    /** What is remembered of one spell. */
    public record Remembered(int xp, int tier) {

        public Remembered {
            xp = Math.clamp(xp, 0, 10000);
            tier = Math.clamp(tier, 0, 2);
        }

        /** Keeps the higher xp and the higher tier of two traces of the same spell. */
        public Remembered merge(Remembered other) {
            return other == null ? this : new Remembered(Math.max(xp, other.xp), Math.max(tier, other.tier));
        }
    }

    /** One bound spell as a past life finished it. */
    public record PastSpell(String id, int xp, int tier, String role) {

        public PastSpell {
            id = id == null ? "" : id;
            xp = Math.clamp(xp, 0, 10000);
            tier = Math.clamp(tier, 0, 2);
            // Any role outside the three known ones, including null, becomes "attack".
            role = "attack".equals(role) || "defense".equals(role) || "healing".equals(role) ? role : "attack";
        }
    }

    /**
     * One lifetime, as the mage remembers it. Immutable: the spell list is copied on construction.
     */
    public record PastLife(
            int life, int ended, int rank, String title, int titleColor, int soulColor, List<PastSpell> spells) {

        public PastLife {
            life = Math.clamp(life, 1, 4097);
            ended = Math.clamp(ended, 1, 2);
            rank = Math.clamp(rank, 0, 6);
            title = title == null ? "" : title.length() > 64 ? title.substring(0, 64) : title;
            titleColor &= 0xFFFFFF;
            // -1 means no soul colour.
            soulColor = soulColor < 0 ? -1 : soulColor & 0xFFFFFF;
            var kept = new ArrayList<PastSpell>();
            if (spells != null) {
                for (var s : spells) {
                    if (kept.size() >= 3) {
                        break;
                    }
                    // Only the first three valid spells are kept. Null, blank and over-long
                    // entries are skipped without using up a slot.
                    if (s != null && !s.id().isBlank() && s.id().length() <= 256) {
                        kept.add(s);
                    }
                }
            }
            spells = List.copyOf(kept);
        }

        /** The past title as a styled component. */
        public Component titleText() {
            return TitleStyle.title(title);
        }

        CompoundTag write() {
            var tag = new CompoundTag();
            tag.putInt("life", life);
            tag.putInt("ended", ended);
            tag.putInt("rank", rank);
            tag.putString("title", title);
            tag.putInt("titleColor", titleColor);
            tag.putInt("soulColor", soulColor);
            var list = new ListTag();
            for (var s : spells) {
                var spell = new CompoundTag();
                spell.putString("id", s.id());
                spell.putInt("xp", s.xp());
                spell.putInt("tier", s.tier());
                spell.putString("role", s.role());
                list.add(spell);
            }
            tag.put("spells", list);
            return tag;
        }

        static PastLife read(CompoundTag tag) {
            // Returns null when life is absent, so callers must skip the entry.
            if (tag == null || tag.isEmpty() || !tag.contains("life", Tag.TAG_ANY_NUMERIC)) {
                return null;
            }
            var spells = new ArrayList<PastSpell>();
            var list = tag.getList("spells", Tag.TAG_COMPOUND);
            // At most three spells are kept, and blank or over-long ids are skipped before they
            // count toward that limit.
            for (int i = 0; i < list.size() && spells.size() < 3; i++) {
                var spell = list.getCompound(i);
                var id = spell.getString("id");
                if (!id.isBlank() && id.length() <= 256) {
                    spells.add(new PastSpell(id, spell.getInt("xp"), spell.getInt("tier"), spell.getString("role")));
                }
            }
            // A life saved without a soul colour reads as having none: -1.
            int soul = tag.contains("soulColor", Tag.TAG_ANY_NUMERIC) ? tag.getInt("soulColor") : -1;
            return new PastLife(tag.getInt("life"), tag.getInt("ended"), tag.getInt("rank"),
                    tag.getString("title"), tag.getInt("titleColor"), soul, spells);
        }
    }

    public int version = VERSION;
    public int rebirths;
    public int transcendences;
    public int aeon;
    /** The newest {@link #PAST_LIVES_MAX} lives, oldest first. */
    public final ArrayList<PastLife> pastLives = new ArrayList<>();
    public final LinkedHashSet<String> uniqueSkills = new LinkedHashSet<>();
    public final LinkedHashSet<String> uniqueSpells = new LinkedHashSet<>();

    /** Spell id to what is remembered of it. */
    public final Map<String, Remembered> ledger = new LinkedHashMap<>();
    /** Pinned spell ids; an anchored entry is never evicted from {@link #ledger}. */
    public final LinkedHashSet<String> anchors = new LinkedHashSet<>();
    /** Recalls spent this life. */
    public int recalls;
    public int noticedTier;
    public long lifeStarted;
    public double insightFraction;
    public long echoReadyAt;
    public int ceremonyTier;
    public long ceremonyEnds;
    public String ceremonyDimension = "";
    public double anchorX;
    public double anchorY;
    public double anchorZ;

    public static RebirthData read(CompoundTag tag) {
        var data = new RebirthData();
        if (tag == null || tag.isEmpty()) {
            return data;
        }
        // A version newer than VERSION is lowered to VERSION.
        data.version = Math.clamp(tag.getInt("version"), 0, VERSION);
        data.rebirths = Math.clamp(tag.getInt("rebirths"), 0, 4096);
        // Never more transcendences than rebirths.
        data.transcendences = Math.clamp(tag.getInt("transcendences"), 0, data.rebirths);
        data.aeon = Math.clamp(tag.getInt("aeon"), 0, 3);
        readIds(tag, "uniqueSkills", data.uniqueSkills, 16);
        readIds(tag, "uniqueSpells", data.uniqueSpells, 16);
        // Only ids that RebirthUnique accepts as unique spells are kept.
        data.uniqueSpells.removeIf(id -> !RebirthUnique.isUniqueSpell(id));
        // Written oldest-first, so the last PAST_LIVES_MAX kept are the most recent ones.
        var lives = tag.getList("pastLives", Tag.TAG_COMPOUND);
        // With 14 stored lives this starts at index 4, keeping the last 10. Entries that fail to
        // read are skipped, not replaced by older ones.
        for (int i = Math.max(0, lives.size() - PAST_LIVES_MAX); i < lives.size(); i++) {
            var life = PastLife.read(lives.getCompound(i));
            if (life != null) {
                data.pastLives.add(life);
            }
        }
        // Anchored entries are read first, so the size cap below never drops them.
        readIds(tag, "anchors", data.anchors, 3);
        var ledger = tag.getCompound("ledger");
        // Anchored traces go in before the other keys, so they take ledger slots first and survive
        // the 128-entry cap. A trace array shorter than two ints is skipped.
        for (String id : data.anchors) {
            int[] trace = ledger.getIntArray(id);
            if (trace.length >= 2) {
                data.ledger.put(id, new Remembered(trace[0], trace[1]));
            }
        }
        // Ids longer than 256 characters are skipped, and reading stops adding once 128 traces are
        // held.
        for (String id : ledger.getAllKeys()) {
            if (!data.ledger.containsKey(id) && data.ledger.size() < 128
                    && id.length() <= 256) {
                int[] trace = ledger.getIntArray(id);
                if (trace.length >= 2) {
                    data.ledger.put(id, new Remembered(trace[0], trace[1]));
                }
            }
        }
        data.recalls = Math.clamp(tag.getInt("recalls"), 0, 9);
        data.noticedTier = Math.clamp(tag.getInt("noticedTier"), 0, 2);
        data.lifeStarted = Math.max(0L, tag.getLong("lifeStarted"));
        // NaN or infinity becomes 0. Any finite value is held to the range 0 to 1.
        data.insightFraction = Double.isFinite(tag.getDouble("insightFraction")) ? Math.clamp(tag.getDouble("insightFraction"), 0, 1) : 0.0;
        data.echoReadyAt = Math.max(0L, tag.getLong("echoReadyAt"));
        data.ceremonyTier = Math.clamp(tag.getInt("ceremonyTier"), 0, 2);
        data.ceremonyEnds = Math.max(0L, tag.getLong("ceremonyEnds"));
        var leaving = tag.getString("ceremonyDimension");
        // A name longer than 128 characters is cleared rather than shortened.
        data.ceremonyDimension = leaving.length() > 128 ? "" : leaving;
        data.anchorX = coordinate(tag.getDouble("anchorX"));
        data.anchorY = coordinate(tag.getDouble("anchorY"));
        data.anchorZ = coordinate(tag.getDouble("anchorZ"));
        // An anchor without a ledger entry pins nothing, so it is dropped.
        data.anchors.removeIf(id -> !data.ledger.containsKey(id));
        data.aeon = Math.min(data.aeon, 3);
        return data;
    }

    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putInt("version", VERSION);
        // Clamped on the way out so that everything written is accepted by read().
        tag.putInt("rebirths", Math.clamp(rebirths, 0, 4096));
        // This clamps only to 4096, not to rebirths. read() enforces that limit instead.
        tag.putInt("transcendences", Math.clamp(transcendences, 0, 4096));
        tag.putInt("aeon", Math.clamp(aeon, 0, 3));
        writeIds(tag, "uniqueSkills", uniqueSkills, 16);
        writeIds(tag, "uniqueSpells", uniqueSpells, 16);
        var ledger = new CompoundTag();
        int wrote = 0;
        for (var trace : this.ledger.entrySet()) {
            // Writing stops after the first 128 entries in insertion order, which matches the cap
            // applied by read().
            if (wrote++ >= 128) {
                break;
            }
            ledger.put(trace.getKey(), new IntArrayTag(new int[] {trace.getValue().xp(), trace.getValue().tier()}));
        }
        tag.put("ledger", ledger);
        writeIds(tag, "anchors", anchors, 3);
        tag.putInt("recalls", Math.clamp(recalls, 0, 9));
        tag.putInt("noticedTier", Math.clamp(noticedTier, 0, 2));
        tag.putLong("lifeStarted", Math.max(0L, lifeStarted));
        tag.putDouble("insightFraction", Double.isFinite(insightFraction) ? Math.clamp(insightFraction, 0.0, 1.0) : 0.0);
        tag.putLong("echoReadyAt", Math.max(0L, echoReadyAt));
        tag.putInt("ceremonyTier", Math.clamp(ceremonyTier, 0, 2));
        tag.putLong("ceremonyEnds", Math.max(0L, ceremonyEnds));
        tag.putString("ceremonyDimension",
                ceremonyDimension != null && ceremonyDimension.length() <= 128
                        ? ceremonyDimension : "");
        tag.putDouble("anchorX", coordinate(anchorX));
        tag.putDouble("anchorY", coordinate(anchorY));
        tag.putDouble("anchorZ", coordinate(anchorZ));
        var lives = new ListTag();
        // Only the newest PAST_LIVES_MAX lives are written, even if the list was filled directly
        // instead of through rememberLife.
        for (int i = Math.max(0, pastLives.size() - PAST_LIVES_MAX); i < pastLives.size(); i++) {
            var life = pastLives.get(i);
            if (life != null) {
                lives.add(life.write());
            }
        }
        tag.put("pastLives", lives);
        return tag;
    }

    /** Clamps a coordinate to ±3e7; a non-finite value becomes 0. */
    private static double coordinate(double v) {
        return Double.isFinite(v) ? Math.clamp(v, -3E07, 3E07) : 0.0;
    }

    /** Append a past life to the mage's history, keeping only the newest {@value #PAST_LIVES_MAX}. */
    public void rememberLife(PastLife life) {
        if (life == null) {
            return;
        }
        pastLives.add(life);
        // Drops the oldest lives from the front, keeping the list in oldest-first order.
        while (pastLives.size() > PAST_LIVES_MAX) {
            pastLives.removeFirst();
        }
    }

    /** Past lives of the player, oldest first. */
    public static List<PastLife> pastLives(ServerPlayer player) {
        return PastLives.of(player);
    }

    /**
     * Remember a spell, keeping the better of the old and the new trace.
     */
    public void remember(String spell, int xp, int tier) {
        if (spell == null || spell.isBlank() || spell.length() > 256) {
            return;
        }
        // Merging with a missing entry returns the new trace unchanged. An existing trace keeps
        // its higher xp and tier, so xp 50 at tier 2 merged with xp 80 at tier 1 gives xp 80 at
        // tier 2.
        var merged = new Remembered(xp, tier).merge(ledger.get(spell));
        // The cap applies only to new ids. An id already in the ledger is always updated, even
        // when the ledger holds 128 entries.
        if (!ledger.containsKey(spell) && ledger.size() >= 128) {
            // Full: a new spell replaces the unanchored entry with the lowest xp below its own, or is not kept.
            String faintest = null;
            int low = merged.xp();
            for (var trace : ledger.entrySet()) {
                if (trace.getValue().xp() < low && !anchors.contains(trace.getKey())) {
                    faintest = trace.getKey();
                    low = trace.getValue().xp();
                }
            }
            if (faintest == null) {
                return;
            }
            ledger.remove(faintest);
        }
        ledger.put(spell, merged);
    }

    public Remembered remembered(String spell) {
        return spell == null ? null : ledger.get(spell);
    }

    /** Anchor slots available for the number of transcendences. */
    public int anchorSlots() {
        return RebirthBalance.anchorSlots(transcendences);
    }

    public boolean holds(String id) {
        return uniqueSkills.contains(id) || uniqueSpells.contains(id);
    }

    public List<String> held() {
        var all = new ArrayList<String>(uniqueSkills);
        all.addAll(uniqueSpells);
        return all;
    }

    /** Reads up to {@code max} non-blank ids of at most 256 characters. */
    private static void readIds(CompoundTag tag, String key, Set<String> into, int max) {
        var list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size() && into.size() < max; i++) {
            var id = list.getString(i);
            if (!id.isBlank() && id.length() <= 256) {
                into.add(id);
            }
        }
    }

    private static void writeIds(CompoundTag tag, String key, Set<String> from, int max) {
        var list = new ListTag();
        for (String id : from) {
            if (list.size() >= max) {
                break;
            }
            list.add(StringTag.valueOf(id));
        }
        tag.put(key, list);
    }
}
