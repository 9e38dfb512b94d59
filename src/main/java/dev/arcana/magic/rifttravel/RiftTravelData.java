/*
 * Holds one player's Rift Travel state, made of a follow setting, up to 24 marks keyed by slot and
 * an optional recovery record. It converts that state to and from an NBT compound stored under
 * "arcana_rift_travel" in the player's persistent data. of reads a fresh instance and save writes
 * it back, so changes to an instance stay off the player until save is called. put and read both
 * refuse marks outside slots 0 to 23 or with invalid places, while clean normalizes names and yaw.
 * read skips bad entries and keeps whatever was read before an exception.
 */
package dev.arcana.magic.rifttravel;

import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rift Travel's persistent marks and recovery record, kept in the player's
 * persistent data.
 */
public final class RiftTravelData {

    /**
     * Written as "version" by write; read does not consult it.
     */
    public static final int VERSION = 1;

    /** The player's follow setting. */
    public enum Follow {
        ANYONE, ALLIES, NONE;

        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * A null or unrecognised id falls back to ANYONE, so a damaged or missing setting reads as
         * the default.
         */
        public static Follow of(String id) {
            if (id != null) {
                for (Follow value : values()) {
                    if (value.id().equals(id)) return value;
                }
            }
            return ANYONE;
        }
    }

    /** One remembered place. The travel slot is its index. */
    public record Mark(int index, String name, String dimension, double x, double y, double z,
                       boolean surface, float yaw, boolean imported) {
    }

    /** A recorded recovery position and phase. */
    public record Recovery(String dimension, double x, double y, double z, int phase, long at) {
    }

    private Follow follow = Follow.ANYONE;
    private Recovery recovery;
    /**
     * The TreeMap keeps marks ordered by slot, so marks() and write() always list them in
     * ascending index.
     */
    private final TreeMap<Integer, Mark> marks = new TreeMap<>();

    public Follow follow() {
        return follow;
    }

    public void follow(Follow value) {
        this.follow = value == null ? Follow.ANYONE : value;
    }

    public Recovery recovery() {
        return recovery;
    }

    public void recovery(Recovery value) {
        // An invalid recovery clears the record instead of throwing. Phase must be 0 or 1, and the
        // place must pass validPlace.
        this.recovery = value != null && valid(value) ? value : null;
    }

    public Mark mark(int index) {
        return marks.get(index);
    }

    public void put(Mark mark) {
        if (mark == null || mark.index() < 0 || mark.index() >= 24) {
            throw new IllegalArgumentException("Invalid rift mark slot");
        }
        if (!validPlace(mark.dimension(), mark.x(),
                mark.surface() ? 0.0 : mark.y(), mark.z())) {
            throw new IllegalArgumentException("Invalid rift mark position");
        }
        // Replaces any mark already in that slot.
        marks.put(mark.index(), clean(mark));
    }

    public boolean remove(int index) {
        return marks.remove(index) != null;
    }

    public List<Mark> marks() {
        // Returns a snapshot, so later put or remove calls do not change a list already handed
        // out.
        return List.copyOf(marks.values());
    }

    public static RiftTravelData read(CompoundTag tag) {
        RiftTravelData data = new RiftTravelData();
        if (tag == null) return data;
        try {
            if (tag.contains("follow", Tag.TAG_STRING)) data.follow = Follow.of(tag.getString("follow"));
            if (tag.contains("marks", Tag.TAG_LIST)) {
                ListTag list = tag.getList("marks", Tag.TAG_COMPOUND);
                // Stops after 24 marks. A duplicate index keeps the first entry in list order and
                // skips the later ones.
                for (int i = 0; i < list.size() && data.marks.size() < 24; i++) {
                    Mark mark = readMark(list.getCompound(i));
                    if (mark != null && !data.marks.containsKey(mark.index())) {
                        data.marks.put(mark.index(), mark);
                    }
                }
            }
            if (tag.contains("recovery", Tag.TAG_COMPOUND)) {
                CompoundTag r = tag.getCompound("recovery");
                if (r.contains("dim", Tag.TAG_STRING) && r.contains("x", Tag.TAG_ANY_NUMERIC)
                        && r.contains("y", Tag.TAG_ANY_NUMERIC) && r.contains("z", Tag.TAG_ANY_NUMERIC)) {
                    Recovery recovery = new Recovery(r.getString("dim"),
                            r.getDouble("x"), r.getDouble("y"), r.getDouble("z"),
                            Math.clamp(r.getByte("phase"), 0, 1), r.getLong("at"));
                    if (valid(recovery)) data.recovery = recovery;
                }
            }
        } catch (RuntimeException ignored) {
            // A damaged tag keeps whatever was read before the failure.
        }
        return data;
    }

    private static Mark readMark(CompoundTag m) {
        // Returning null makes read skip this entry rather than fail the whole tag.
        if (!m.contains("i", Tag.TAG_ANY_NUMERIC) || !m.contains("dim", Tag.TAG_STRING)) return null;
        int index = m.getInt("i");
        if (index < 0 || index >= 24) return null;
        boolean surface = m.getBoolean("surface");
        double x = m.getDouble("x");
        // A surface mark has no height; any stored y is ignored.
        double y = surface ? 0.0 : m.getDouble("y");
        double z = m.getDouble("z");
        String dim = m.getString("dim");
        // The NBT getters return 0 for missing keys, so presence is checked explicitly. Reading
        // the values first is harmless because a failed check discards them.
        if (!m.contains("x", Tag.TAG_ANY_NUMERIC) || !m.contains("z", Tag.TAG_ANY_NUMERIC)
                || (!surface && !m.contains("y", Tag.TAG_ANY_NUMERIC))) {
            return null;
        }
        if (!validPlace(dim, x, y, z)) return null;
        // A missing or non-finite yaw becomes 0.
        float yaw = m.contains("yaw", Tag.TAG_ANY_NUMERIC) ? m.getFloat("yaw") : 0F;
        return clean(new Mark(index, m.contains("name", Tag.TAG_STRING) ? m.getString("name") : "",
                dim, x, y, z, surface, Float.isFinite(yaw) ? yaw : 0F, m.getBoolean("imported")));
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.putString("follow", follow.id());
        ListTag list = new ListTag();
        for (Mark mark : marks.values()) {
            CompoundTag m = new CompoundTag();
            m.putInt("i", mark.index());
            // An empty name is omitted, and readMark restores a missing name as "".
            if (!mark.name().isEmpty()) m.putString("name", mark.name());
            m.putString("dim", mark.dimension());
            m.putDouble("x", mark.x());
            // A surface mark carries no real elevation; write the plane
            // constant so the persisted format is canonical.
            m.putDouble("y", mark.surface() ? 0.0 : mark.y());
            m.putDouble("z", mark.z());
            m.putBoolean("surface", mark.surface());
            m.putFloat("yaw", mark.yaw());
            m.putBoolean("imported", mark.imported());
            list.add(m);
        }
        tag.put("marks", list);
        if (recovery != null) {
            CompoundTag r = new CompoundTag();
            r.putString("dim", recovery.dimension());
            r.putDouble("x", recovery.x());
            r.putDouble("y", recovery.y());
            r.putDouble("z", recovery.z());
            // The byte cast is lossless because a stored recovery always has phase 0 or 1.
            r.putByte("phase", (byte) recovery.phase());
            r.putLong("at", recovery.at());
            tag.put("recovery", r);
        }
        return tag;
    }

    public static RiftTravelData of(ServerPlayer player) {
        // A null player yields default, unsaved data.
        if (player == null) return new RiftTravelData();
        CompoundTag tag = player.getPersistentData();
        return tag.contains("arcana_rift_travel", Tag.TAG_COMPOUND)
                ? read(tag.getCompound("arcana_rift_travel")) : new RiftTravelData();
    }

    public static void save(ServerPlayer player, RiftTravelData data) {
        // Replaces the whole stored compound, so marks removed from this instance disappear from
        // the player too.
        if (player != null && data != null) player.getPersistentData().put("arcana_rift_travel", data.write());
    }

    /**
     * Strips formatting codes and control characters, collapses whitespace
     * and caps the length of a mark name.
     */
    public static String sanitizeName(String raw) {
        if (raw == null) return "";
        StringBuilder kept = new StringBuilder(Math.min(raw.length(), 64));
        // Stops scanning once 256 characters are kept, which bounds the work on very long input
        // before the final cut to 24.
        for (int i = 0; i < raw.length() && kept.length() < 256; i++) {
            char c = raw.charAt(i);
            // Only the section sign itself is dropped; the code character after it stays, so
            // "§cRed" becomes "cRed".
            if (c == '\u00a7') continue;
            // Tabs, newlines and other spacing characters all become a plain space, and the runs
            // are collapsed below.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                kept.append(' ');
            } else if (!Character.isISOControl(c)
                    && Character.getType(c) != Character.LINE_SEPARATOR
                    && Character.getType(c) != Character.PARAGRAPH_SEPARATOR) {
                kept.append(c);
            }
        }
        String collapsed = kept.toString().trim().replaceAll(" {2,}", " ");
        if (collapsed.length() > 24) {
            int end = 24;
            // Avoids splitting a surrogate pair. If character 24 is the first half of a pair, only
            // 23 characters are kept.
            if (Character.isHighSurrogate(collapsed.charAt(end - 1))) end--;
            collapsed = collapsed.substring(0, end).trim();
        }
        return collapsed;
    }

    public static Component autoNameText(int index) {
        return ArcanaText.tr("arcana.rift_travel.mark.auto", ArcanaText.num(index + 1));
    }

    public static String autoName(int index) {
        // Plain-text form of the translated automatic name, built through ArcanaText.english.
        return ArcanaText.english(autoNameText(index));
    }

    private static Mark clean(Mark mark) {
        // Names and yaw are normalized rather than rejected, so a stored mark
        // always stays readable.
        String name = sanitizeName(mark.name());
        // The yaw is wrapped into [-180, 180). For example, 270 becomes -90 and -190 becomes 170.
        float yaw = Float.isFinite(mark.yaw()) ? (float) wrap(mark.yaw()) : 0F;
        return new Mark(mark.index(), name, mark.dimension(),
                mark.x(), mark.surface() ? 0.0 : mark.y(), mark.z(),
                mark.surface(), yaw, mark.imported());
    }

    private static boolean validPlace(String dimension, double x, double y, double z) {
        return dimension != null && !dimension.isEmpty()
                && dimension.length() <= 128
                && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                // Keeps positions inside the vanilla world border.
                && Math.abs(x) <= 29_999_984 && Math.abs(z) <= 29_999_984
                && Math.abs(y) <= 20_000;
    }

    private static boolean valid(Recovery r) {
        return r != null && validPlace(r.dimension(), r.x(), r.y(), r.z())
                && (r.phase() == 0 || r.phase() == 1);
    }

    private static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so negative input needs the second correction.
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }
}
