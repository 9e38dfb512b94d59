/*
 * Persists the single King of the Hill arena for a server as saved data in the overworld's data
 * storage: its dimension and centre block, whether it runs, the current holder and challenger with
 * their names, display text and colours, capture progress, held time, a backup string and timed
 * bans. Every geometry check first requires the arena to be placed in the given level, then
 * compares the squared horizontal distance from the centre block's middle against a squared
 * radius, so only distance takes a square root. load and save mirror each other key for key, and
 * callers must call setDirty after changing any field so the change gets written.
 */
package dev.arcana.magic.koth;

import com.google.gson.JsonParser;

import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The level's only King of the Hill: where it stands, who holds the crown, and who is barred
 * from fighting for it.
 */
public final class KothArena extends SavedData {
    /**
     * Builds an empty arena when nothing is stored yet and otherwise rebuilds one through load;
     * get hands this to the overworld's storage.
     */
    static final SavedData.Factory<KothArena> FACTORY = new SavedData.Factory<>(KothArena::new, KothArena::load);

    /** Radius of the hill a player must stand on to hold it. */
    public static final int HILL_RADIUS = 10;

    /**
     * Vertical extent of the hill: onHill accepts y from the centre block's y up to centre y + 1 +
     * HILL_HEIGHT, so seven blocks above it.
     */
    public static final int HILL_HEIGHT = 6;

    /** The arena's extent around the centre. */
    public static final int ARENA_RADIUS = 79;
    /**
     * ARENA_BELOW and ARENA_ABOVE bound inside vertically; with centre y 64, points from y 62
     * through y 136 count.
     */
    public static final int ARENA_BELOW = 2;
    public static final int ARENA_ABOVE = 72;

    /**
     * Column radius used by guards, five blocks wider than ARENA_RADIUS; unlike inside, it ignores
     * height.
     */
    public static final int GUARD_RADIUS = 84;

    /**
     * Radius of the wider zone; inZone compares strictly, so a point exactly 300 blocks out is
     * outside, while the other checks include their boundary.
     */
    public static final int ZONE_RADIUS = 300;

    /** Null until an operator places one. */
    @Nullable
    public ResourceKey<Level> dimension;

    /**
     * The geometry measures from this block's middle (x + 0.5, z + 0.5), not from its corner.
     */
    @Nullable
    public BlockPos centre;

    /** Whether the hill is running. */
    public boolean active = true;

    /**
     * Null means the hill is free; save and load write the holder's name, colour and text only
     * while this is set.
     */
    @Nullable
    public UUID holder;

    public String holderName = "";

    /**
     * Rich display name restored from JSON; null when none was saved or the saved JSON could not
     * be read.
     */
    @Nullable
    public Component holderText;

    /**
     * Colour as 0xRRGGBB; clearHill resets it to this same default.
     */
    public int holderColor = 0xFFE9A8;

    @Nullable
    public UUID challenger;

    public String challengerName = "";

    @Nullable
    public Component challengerText;

    public int challengerColor = 0xFFE9A8;

    /** The challenger's progress toward taking the hill. */
    public int progress;

    /** Seconds the current holder has held the hill. */
    public int heldSeconds;

    /**
     * Saved and loaded verbatim; a save without the key reads back as an empty string.
     */
    public String backup = "";

    /** Players the arena has barred, with when their ban ends. */
    public final Map<UUID, Long> bans = new HashMap<>();

    /**
     * Always reads the instance from the overworld's storage under one fixed name, whichever
     * dimension the arena is placed in, creating it on first use.
     */
    public static KothArena get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_king_of_the_hill");
    }

    /**
     * Both fields must be set; the geometry checks test this before flat dereferences centre.
     */
    public boolean placed() {
        return dimension != null && centre != null;
    }

    public boolean in(Level level) {
        return placed() && level.dimension().equals(dimension);
    }

    /**
     * Squared horizontal distance to the centre block's middle, and needs centre to be set.
     * Example: centre x 10 puts the middle at 10.5, so a point at x 20.5 with z at the middle
     * gives 100, exactly HILL_RADIUS squared and still on the hill.
     */
    private double flat(double x, double z) {
        double dx = x - (centre.getX() + 0.5);
        double dz = z - (centre.getZ() + 0.5);

        return dx * dx + dz * dz;
    }

    /** Whether the point stands on the hill. */
    public boolean onHill(Level level, Vec3 point) {
        // Casting one factor to double keeps the squared radius in floating point; with centre y
        // 64, feet from y 64 through y 71 count.
        return in(level)
                && flat(point.x, point.z) <= HILL_RADIUS * (double) HILL_RADIUS
                && point.y >= centre.getY()
                && point.y <= centre.getY() + 1 + HILL_HEIGHT;
    }

    /** The whole arena, from below its floor up to its ceiling. */
    public boolean inside(Level level, Vec3 point) {
        return in(level)
                && flat(point.x, point.z) <= ARENA_RADIUS * (double) ARENA_RADIUS
                && point.y >= centre.getY() - ARENA_BELOW
                && point.y <= centre.getY() + ARENA_ABOVE;
    }

    /** Whether this column lies within the arena's guarded radius, at any height. */
    public boolean guards(Level level, BlockPos pos) {
        // Tests the block's middle, so a whole block column is either in or out.
        return in(level) && flat(pos.getX() + 0.5, pos.getZ() + 0.5) <= GUARD_RADIUS * (double) GUARD_RADIUS;
    }

    public boolean inZone(Level level, Vec3 point) {
        return in(level) && flat(point.x, point.z) < ZONE_RADIUS * (double) ZONE_RADIUS;
    }

    /**
     * Plain horizontal distance; it ignores dimension and height.
     */
    public double distance(Vec3 point) {
        return Math.sqrt(flat(point.x, point.z));
    }

    /** Forget who holds the hill and who is challenging for it. */
    void clearHill() {
        challenger = null;
        holder = null;
        challengerName = "";
        holderName = "";
        challengerText = null;
        holderText = null;
        challengerColor = 0xFFE9A8;
        holderColor = 0xFFE9A8;
        heldSeconds = 0;
        progress = 0;
    }

    /**
     * The position is restored only when both keys exist; a missing active key means running;
     * holder and challenger fields are read only alongside their UUID; negative progress or held
     * time is clamped to 0.
     */
    static KothArena load(CompoundTag tag, HolderLookup.Provider provider) {
        KothArena arena = new KothArena();

        if (tag.contains("dimension") && tag.contains("centre")) {
            arena.dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension")));
            arena.centre = BlockPos.of(tag.getLong("centre"));
        }

        arena.active = !tag.contains("active") || tag.getBoolean("active");

        if (tag.hasUUID("holder")) {
            arena.holder = tag.getUUID("holder");
            arena.holderName = tag.getString("holderName");
            arena.holderColor = tag.getInt("holderColor");
            arena.holderText = text(tag, "holderNameJson", provider);
        }

        if (tag.hasUUID("challenger")) {
            arena.challenger = tag.getUUID("challenger");
            arena.challengerName = tag.getString("challengerName");
            arena.challengerColor = tag.getInt("challengerColor");
            arena.progress = Math.max(0, tag.getInt("progress"));
            arena.challengerText = text(tag, "challengerNameJson", provider);
        }

        arena.heldSeconds = Math.max(0, tag.getInt("heldSeconds"));
        arena.backup = tag.getString("backup");

        // Rows without an id are skipped; a row without until reads as 0.
        ListTag bans = tag.getList("bans", Tag.TAG_COMPOUND);
        for (int i = 0; i < bans.size(); i++) {
            CompoundTag row = bans.getCompound(i);
            if (row.hasUUID("id")) arena.bans.put(row.getUUID("id"), row.getLong("until"));
        }

        return arena;
    }

    /**
     * Position is written only when placed, holder and challenger blocks only when their UUID is
     * set, and rich names as JSON only when present, matching what load expects.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        if (placed()) {
            tag.putString("dimension", dimension.location().toString());
            tag.putLong("centre", centre.asLong());
        }

        tag.putBoolean("active", active);

        if (holder != null) {
            tag.putUUID("holder", holder);
            tag.putString("holderName", holderName);
            tag.putInt("holderColor", holderColor);

            if (holderText != null) tag.putString("holderNameJson", ArcanaText.json(holderText, provider).toString());
        }

        if (challenger != null) {
            tag.putUUID("challenger", challenger);
            tag.putString("challengerName", challengerName);
            tag.putInt("challengerColor", challengerColor);
            tag.putInt("progress", progress);

            if (challengerText != null) tag.putString("challengerNameJson", ArcanaText.json(challengerText, provider).toString());
        }

        tag.putInt("heldSeconds", heldSeconds);
        tag.putString("backup", backup);

        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : bans.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", entry.getKey());
            row.putLong("until", entry.getValue());
            list.add(row);
        }
        tag.put("bans", list);

        return tag;
    }

    /**
     * A missing key or any runtime failure while parsing gives null, so one unreadable name leaves
     * the rest of the arena loading normally.
     */
    @Nullable
    private static Component text(CompoundTag tag, String key, HolderLookup.Provider provider) {
        if (!tag.contains(key)) return null;

        try {
            return ArcanaText.read(JsonParser.parseString(tag.getString(key)), provider);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }
}
