/*
 * Stores, per level, the state of every vault trial site, keyed by the packed position of the
 * site's core. Each site is a small state machine: 0 idle, 1 running, 2 failed alarm, 3 success.
 * `begin` starts a run, and `trialTick` advances it each tick until the player is absent or moves,
 * which fails it, or until time runs out, which completes it. `passiveTick` counts down the alarm,
 * success and cooldown periods and then returns the site to idle. Loading validates every site and
 * drops inconsistent ones. Separate per-player claim and pending-spell records read from the
 * `claims` and `pending` lists are exposed as copies and written back as they are.
 */
package dev.arcana.magic.stillness;

import dev.arcana.magic.data.MagicCatalog;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class StillnessTrialData extends SavedData {
    /**
     * At 20 ticks a second these are 600, 600, 1200 and 100 ticks.
     */
    public static final int TRIAL_TICKS = 30 * 20, ALARM_TICKS = 30 * 20, COOLDOWN_TICKS = 60 * 20, SUCCESS_TICKS = 5 * 20;
    /**
     * Measured in blocks from the anchor: horizontal distance in the x-z plane, and absolute y
     * difference.
     */
    public static final double HORIZONTAL_TOLERANCE = .2, VERTICAL_TOLERANCE = .35;
    public static final Factory<StillnessTrialData> FACTORY = new Factory<>(StillnessTrialData::new, StillnessTrialData::load);
    /**
     * Insertion order is kept, so sites save in the order they were added; the key is
     * `core().asLong()`, as `load` uses.
     */
    final Map<Long, Site> sites = new LinkedHashMap<>();
    private final Set<UUID> legacyClaims = new HashSet<>();
    private final Map<UUID, String> legacyPending = new LinkedHashMap<>();

    public static final class Site {
        /**
         * An empty `spell` means no reward has been chosen yet.
         */
        public final UUID id, rewardEntity; public final BlockPos origin; public UUID participant; public Vec3 anchor; public String spell = "";
        /**
         * `completed` marks the current run as finished and `everCompleted` records that any run
         * ever finished; `rewarded` is set outside this class.
         */
        public int phase, elapsed, cooldown; public boolean completed, rewarded, everCompleted;
        Site(UUID id, UUID rewardEntity, BlockPos origin) { this.id = id; this.rewardEntity = rewardEntity; this.origin = origin.immutable(); }
        public BlockPos core() { return origin.offset(StillnessLayout.core()); }
        public boolean begin(UUID player, Vec3 at, String reward) { return begin(player, at, reward, false); }
        /**
         * Refuses to start while completed, while running, during an alarm or success phase,
         * during cooldown, or after any completion unless the site is reusable. An already chosen
         * spell is kept, so a retry after failure offers the same reward.
         */
        public boolean begin(UUID player, Vec3 at, String reward, boolean reusable) { if (completed || (!reusable && everCompleted) || phase != 0 || cooldown > 0 || player == null || at == null || !Double.isFinite(at.lengthSqr()) || ResourceLocation.tryParse(reward) == null) return false; participant = player; anchor = at; if (spell.isEmpty()) spell = reward; phase = 1; elapsed = 0; return true; }
        /**
         * Only a running trial can fail. The alarm phase starts at elapsed 0, and its own cooldown
         * is applied when the alarm ends.
         */
        public boolean fail() { if (phase != 1) return false; phase = 2; elapsed = 0; cooldown = 0; return true; }
        /**
         * Elapsed reaches 600 on the 600th call after `begin`, and that call completes the trial
         * and returns true. Any earlier absence or movement beyond tolerance fails the run
         * immediately.
         */
        public boolean trialTick(boolean present, Vec3 at) { if (phase != 1) return false; if (!present || moved(anchor, at)) { fail(); return false; } if (++elapsed < TRIAL_TICKS) return false; completed = true; everCompleted = true; phase = 3; elapsed = 0; return true; }
        /**
         * Without reuse, a completed site keeps `completed` set, so `begin` refuses it
         * permanently. The success phase's timer advances only once `rewarded` is true, and
         * cooldown counts down only while idle.
         */
        public void passiveTick() { passiveTick(false); }
        /** When reusable, a rewarded site is reset after the success phase so the trial can be run again. */
        public void passiveTick(boolean reusable) { if (phase == 2 && ++elapsed >= ALARM_TICKS) { phase = 0; elapsed = 0; cooldown = COOLDOWN_TICKS; participant = null; anchor = null; } else if (phase == 3 && rewarded && ++elapsed >= SUCCESS_TICKS) { phase = 0; elapsed = 0; participant = null; anchor = null; if (reusable) { spell = ""; completed = false; rewarded = false; } } else if (phase == 0 && cooldown > 0) cooldown--; }
        /**
         * Participant and anchor are omitted when null, and `load` then leaves them null.
         */
        public CompoundTag save() { CompoundTag tag = new CompoundTag(); tag.putUUID("id", id); tag.putUUID("rewardEntity", rewardEntity); tag.putLong("origin", origin.asLong()); if (participant != null) tag.putUUID("participant", participant); if (anchor != null) { tag.putDouble("x", anchor.x); tag.putDouble("y", anchor.y); tag.putDouble("z", anchor.z); } tag.putString("spell", spell); tag.putInt("phase", phase); tag.putInt("elapsed", elapsed); tag.putInt("cooldown", cooldown); tag.putBoolean("completed", completed); tag.putBoolean("everCompleted", everCompleted); tag.putBoolean("rewarded", rewarded); return tag; }
        /**
         * Returns null instead of throwing for a missing identity, an out-of-range counter, an
         * unparseable spell or an inconsistent combination of fields.
         */
        public static Site load(CompoundTag tag) {
            if (!tag.hasUUID("id") || !tag.hasUUID("rewardEntity") || !tag.contains("origin", Tag.TAG_LONG)) return null;
            int phase = tag.getInt("phase"), elapsed = tag.getInt("elapsed"), cooldown = tag.getInt("cooldown"); String spell = tag.getString("spell");
            // Elapsed may not exceed `duration(phase)`, so a saved success phase with elapsed 150
            // is dropped, since its limit is 100.
            if (phase < 0 || phase > 3 || elapsed < 0 || elapsed > duration(phase) || cooldown < 0 || cooldown > COOLDOWN_TICKS || (!spell.isEmpty() && ResourceLocation.tryParse(spell) == null)) return null;
            Site site = new Site(tag.getUUID("id"), tag.getUUID("rewardEntity"), BlockPos.of(tag.getLong("origin")));
            // A completed site is always treated as ever completed, even if the flag was absent.
            site.phase = phase; site.elapsed = elapsed; site.cooldown = cooldown; site.spell = spell; site.completed = tag.getBoolean("completed"); site.everCompleted = tag.getBoolean("everCompleted") || site.completed; site.rewarded = tag.getBoolean("rewarded");
            if (tag.hasUUID("participant")) site.participant = tag.getUUID("participant");
            if (tag.contains("x", Tag.TAG_DOUBLE) && tag.contains("y", Tag.TAG_DOUBLE) && tag.contains("z", Tag.TAG_DOUBLE)) site.anchor = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
            // Because `&&` binds tighter than `||`, each clause rejects one inconsistency on its
            // own. A running site needs a participant, an anchor and a spell; success needs
            // completion; a reward needs completion; completion needs a spell and excludes the
            // running and alarm phases.
            if (site.anchor != null && !Double.isFinite(site.anchor.lengthSqr()) || phase == 1 && (site.participant == null || site.anchor == null || spell.isEmpty()) || phase == 3 && !site.completed || site.rewarded && !site.completed || (site.completed && spell.isEmpty()) || (site.completed && (phase == 1 || phase == 2))) return null;
            return site;
        }
    }

    // A tiny epsilon keeps movement exactly at the tolerance from counting.
    public static boolean moved(Vec3 anchor, Vec3 current) { if (anchor == null || current == null || !Double.isFinite(current.lengthSqr())) return true; double dx = anchor.x - current.x, dz = anchor.z - current.z; return dx * dx + dz * dz > HORIZONTAL_TOLERANCE * HORIZONTAL_TOLERANCE + 1.0E-9 || Math.abs(anchor.y - current.y) > VERTICAL_TOLERANCE + 1.0E-9; }
    /**
     * Picks uniformly among spells of rank ADVANCED, or returns null when there are none.
     */
    public static MagicCatalog.Spell choose(MagicCatalog.Data data, RandomSource random) { List<MagicCatalog.Spell> options = data.spells().stream().filter(spell -> spell.rank() == MagicCatalog.Rank.ADVANCED).toList(); return options.isEmpty() ? null : options.get(random.nextInt(options.size())); }
    /**
     * Gives the longest valid elapsed count for a phase, which `load` uses as its upper bound; any
     * phase outside 0 to 3 throws.
     */
    public static int duration(int phase) { return switch (phase) { case 0 -> COOLDOWN_TICKS; case 1, 2 -> ALARM_TICKS; case 3 -> SUCCESS_TICKS; default -> throw new IllegalArgumentException("Invalid Stillness trial phase"); }; }
    /**
     * Creates an empty instance through `FACTORY` the first time a level asks for it.
     */
    public static StillnessTrialData get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(FACTORY, "arcana_stillness_trials"); }
    /**
     * The returned collections are snapshots, so the caller cannot change this data through them.
     */
    public Collection<Site> sites() { return List.copyOf(sites.values()); }
    public Set<UUID> legacyClaims() { return Set.copyOf(legacyClaims); }
    public Map<UUID, String> legacyPending() { return Map.copyOf(legacyPending); }

    /**
     * A pending entry needs both a player and a parseable spell; its player is also added to the
     * claims, and the first spell listed per player wins. Invalid sites are skipped, and of two
     * sites with the same core, the first is kept.
     */
    public static StillnessTrialData load(CompoundTag tag, HolderLookup.Provider provider) { StillnessTrialData result = new StillnessTrialData(); ListTag claims = tag.getList("claims", Tag.TAG_COMPOUND); for (int i = 0; i < claims.size(); i++) { CompoundTag claim = claims.getCompound(i); if (claim.hasUUID("player")) result.legacyClaims.add(claim.getUUID("player")); } ListTag pending = tag.getList("pending", Tag.TAG_COMPOUND); for (int i = 0; i < pending.size(); i++) { CompoundTag reward = pending.getCompound(i); String spell = reward.getString("spell"); if (!reward.hasUUID("player") || ResourceLocation.tryParse(spell) == null) continue; UUID player = reward.getUUID("player"); result.legacyClaims.add(player); result.legacyPending.putIfAbsent(player, spell); } ListTag list = tag.getList("sites", Tag.TAG_COMPOUND); for (int i = 0; i < list.size(); i++) { Site site = Site.load(list.getCompound(i)); if (site != null) result.sites.putIfAbsent(site.core().asLong(), site); } return result; }
    /**
     * The version number is written here but not checked by `load`.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) { tag.putInt("version", 2); ListTag list = new ListTag(); sites.values().forEach(site -> list.add(site.save())); tag.put("sites", list); ListTag claims = new ListTag(); for (UUID player : legacyClaims) { CompoundTag claim = new CompoundTag(); claim.putUUID("player", player); claims.add(claim); } tag.put("claims", claims); ListTag waiting = new ListTag(); legacyPending.forEach((player, spell) -> { CompoundTag reward = new CompoundTag(); reward.putUUID("player", player); reward.putString("spell", spell); waiting.add(reward); }); tag.put("pending", waiting); return tag; }
}
