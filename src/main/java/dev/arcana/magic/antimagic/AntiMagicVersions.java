package dev.arcana.magic.antimagic;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Black-side versions of calm spells. A version is learned by devouring its original, and for an anti-mage it is held, toggled and shown under the original's id. */
public final class AntiMagicVersions {

    /** Each version's original, in page order. */
    public static final Map<String, String> ORIGINALS;

    /** The same list read the other way: original to version. */
    private static final Map<String, String> VERSIONS = new HashMap<>();

    /** The version ids. */
    public static final Set<String> IDS;

    static {
        var m = new LinkedHashMap<String, String>();
        m.put("arcana:black_slashes", "arcana:air_slashes");
        m.put("arcana:black_fang", "arcana:shade_fang");
        m.put("arcana:black_barrage", "arcana:fire_gun");
        m.put("arcana:black_pulse", "arcana:gale_pulse");
        m.put("arcana:black_dash", "arcana:air_dash");
        m.put("arcana:black_step", "arcana:transposition");
        m.put("arcana:black_bulwark", "arcana:bulwark");
        m.put("arcana:black_grip", "arcana:telekinesis");
        m.put("arcana:black_weight", "arcana:insane_gravity");
        m.put("arcana:black_mending", "arcana:self_regeneration");
        m.put("arcana:devils_instinct", "arcana:ultra_instinct");
        ORIGINALS = Collections.unmodifiableMap(m);
        // Built from ORIGINALS after it is filled, so each original maps back to exactly one
        // version; no two versions share an original here.
        ORIGINALS.forEach((version, original) -> VERSIONS.put(original, version));
        // A view over the unmodifiable map, so IDS keeps the same page order and cannot be
        // changed.
        IDS = ORIGINALS.keySet();
    }

    /** A milestone version, learned from the total devour count rather than from devouring its original. */
    public static final String INSTINCT = "arcana:devils_instinct";

    /** Total devours that teach the instinct. */
    public static final int INSTINCT_DEVOURED = 25;

    /** A milestone version, learned from the total devour count rather than from devouring its original. */
    public static final String STEP = "arcana:black_step";

    /** Total devours that teach the step. */
    public static final int STEP_DEVOURED = 10;

    /** Devours of an original that teach its version. */
    public static final int DEVOUR_TO_LEARN = 3;

    private AntiMagicVersions() {}

    /** The original a version copies, or null when the id is not a version. */
    @Nullable
    public static String originalOf(@Nullable String id) {
        return id == null ? null : ORIGINALS.get(id);
    }

    /** The version filed beside a spell, or null when it has none. */
    @Nullable
    public static String versionOf(@Nullable String original) {
        return original == null ? null : VERSIONS.get(original);
    }

    /** Milestone versions are never taught by devouring or tearing their original. */
    public static boolean milestone(@Nullable String version) {
        return STEP.equals(version) || INSTINCT.equals(version);
    }

    /** True when the player is an anti-mage who knows the version of this original. */
    public static boolean allows(@Nullable ServerPlayer player, @Nullable String victimOriginal) {
        String version = versionOf(victimOriginal);
        // Needs all three: the id must be an original with a version, the player must be an
        // anti-mage, and the version must already be learned.
        return version != null && player != null && AntiMagic.antiMage(player)
                && MagicServer.INSTANCE.profile(player).spells.contains(version);
    }

    /** The original behind a version for an anti-mage, or null when the spell is not a version or the player is not an anti-mage. */
    @Nullable
    public static MagicCatalog.Spell original(ServerPlayer player, MagicCatalog.Spell spell) {
        String orig = originalOf(spell.id());
        return orig == null || !AntiMagic.antiMage(player) ? null : MagicCatalog.INSTANCE.spell(orig);
    }

    /** The version the player knows for this original, or null when it is not allowed. */
    @Nullable
    public static MagicCatalog.Spell priced(ServerPlayer player, String original) {
        return allows(player, original) ? MagicCatalog.INSTANCE.spell(versionOf(original)) : null;
    }

    /** The id a spell is held under: an anti-mage holds a version under its original's id, everything else keeps its own. */
    public static String heldAs(ServerPlayer player, String id) {
        String spell = originalOf(id);
        // Only an anti-mage swaps a version for its original; for anyone else the version id is
        // kept as is.
        return spell == null || !AntiMagic.antiMage(player) ? id : spell;
    }

    /** The running spells as shown to an anti-mage: each running original whose version the player knows also shows that version. */
    public static Collection<String> shown(ServerPlayer caster, Collection<String> casts) {
        // Returns the same collection unchanged when there is nothing to add, so callers must not
        // rely on getting a copy.
        if (casts.isEmpty() || !AntiMagic.antiMage(caster)) return casts;
        ArrayList<String> out = new ArrayList<>(casts);
        // Versions are appended after all originals, so the originals keep their positions and
        // order.
        for (String c : casts) if (allows(caster, c)) out.add(versionOf(c));
        return out;
    }

    /** For an anti-mage, toggles of a version are redirected to its original; every other request passes unchanged. */
    public static MagicPackets.Request remap(ServerPlayer caster, MagicPackets.Request req) {
        String original = originalOf(req.id());
        if (original == null || !AntiMagic.antiMage(caster)) return req;
        return switch (req.action()) {
            // Only these three toggle actions are redirected; every other action on a version
            // keeps the version id.
            case ARROW_TOGGLE, PASSIVE_OFF, BUFF_TOGGLE ->
                    new MagicPackets.Request(req.action(), original, req.slot(), req.text());
            default -> req;
        };
    }

    /** Marks this thread as running the given version until the returned scope closes; scopes nest and restore the previous one. */
    public static Scope speaking(String path) {
        // The previous value is captured before setting, so closing an inner scope restores the
        // outer one.
        String prev = SPEAKING.get();
        SPEAKING.set(path);
        return () -> {
            // When no scope was open before, the thread-local is removed rather than set to null,
            // leaving nothing behind on pooled threads.
            if (prev == null) SPEAKING.remove(); else SPEAKING.set(prev);
        };
    }

    /** The version this thread is running, when the looked-up id is its original; otherwise null. */
    @Nullable
    public static MagicCatalog.Spell spoken(String id) {
        String path = SPEAKING.get();
        // Only a lookup of the running version's original id is answered; any other id, or no open
        // scope, gives null.
        return path != null && id.equals(originalOf(path)) ? MagicCatalog.INSTANCE.spell(path) : null;
    }

    private static final ThreadLocal<String> SPEAKING = new ThreadLocal<>();

    /** Teaches the versions of the spells torn from a player. */
    static void tore(ServerPlayer player, List<String> spells) {
        for (String lost : spells) {
            // The dark rapture is not in ORIGINALS, so tearing the homing rapture is handled on
            // its own before the version lookup.
            if ("arcana:homing_rapture".equals(lost)) {
                AntiMagicForms.learn(player, "arcana:dark_rapture",
                        ArcanaText.tr("arcana.anti_magic.learn.dark_rapture.torn", ArcanaText.spell("arcana:homing_rapture")));
            }
            String calm = versionOf(lost);
            // Milestones are skipped, so tearing their originals teaches nothing; they come only
            // from devour totals.
            if (calm == null || milestone(calm)) continue;
            var s = MagicCatalog.INSTANCE.spell(lost);
            AntiMagicForms.learn(player, calm, s == null ? ArcanaText.tr("arcana.anti_magic.learn.black.torn.unknown")
                    : ArcanaText.tr("arcana.anti_magic.learn.black.torn", ArcanaText.spell(s)));
        }
    }

    /** Counts a devoured spell and teaches every version whose deed is now met. */
    static void devoured(ServerPlayer player, @Nullable String id) {
        AntiMagicData.Soul soul = AntiMagic.soul(player);
        // Milestone originals add no per-original count, so devouring them only advances the total
        // kept elsewhere.
        if (id != null && versionOf(id) != null && !milestone(versionOf(id))) {
            AntiMagic.deed(player, "devoured:" + id, 1);
            // Read after the increment, so the third devour of an original (count 3) is the one
            // that teaches its version.
            if (soul.deeds.getOrDefault("devoured:" + id, 0) >= DEVOUR_TO_LEARN) {
                var name = MagicCatalog.INSTANCE.spell(id);
                AntiMagicForms.learn(player, versionOf(id), name == null ? ArcanaText.tr("arcana.anti_magic.learn.black.devoured.unknown")
                        : ArcanaText.tr("arcana.anti_magic.learn.black.devoured", ArcanaText.spell(name)));
            }
        }
        if ("arcana:homing_rapture".equals(id)) {
            // The homing rapture has no entry in VERSIONS, so the first branch never counts it and
            // this count is not doubled.
            AntiMagic.deed(player, "devoured:" + id, 1);
            if (soul.deeds.getOrDefault("devoured:" + id, 0) >= DEVOUR_TO_LEARN) {
                AntiMagicForms.learn(player, "arcana:dark_rapture",
                        ArcanaText.tr("arcana.anti_magic.learn.dark_rapture.devoured", ArcanaText.spell(id)));
            }
        }
        // These four checks run on every devour, whatever the id, including null, so a learned
        // spell may be offered again each time.
        if (soul.deeds.getOrDefault("devoured", 0) >= STEP_DEVOURED) AntiMagicForms.learn(player, STEP, ArcanaText.tr("arcana.anti_magic.learn.black_step"));
        if (soul.deeds.getOrDefault("devoured", 0) >= INSTINCT_DEVOURED) AntiMagicForms.learn(player, INSTINCT, ArcanaText.tr("arcana.anti_magic.learn.devils_instinct"));
        if (soul.deeds.getOrDefault("devoured_emperor", 0) >= 1) AntiMagicForms.learn(player, "arcana:black_sun", ArcanaText.tr("arcana.anti_magic.learn.black_sun"));
        if (soul.deeds.getOrDefault("devoured_king", 0) >= 1) AntiMagicForms.learn(player, "arcana:silence", ArcanaText.tr("arcana.anti_magic.learn.silence"));
    }

    /** Per version, without its namespace: whether it is known and its devour count (the total for milestones, the original's otherwise). */
    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        MagicProfile mine = MagicServer.INSTANCE.profile(player);
        // substring(7) drops the first seven characters, which is the arcana: namespace on every
        // id in ORIGINALS.
        ORIGINALS.forEach((k, v) -> out.put(k.substring(7), (mine.spells.contains(k) ? "known" : "") + (soul == null ? ""
                : "/" + soul.deeds.getOrDefault(milestone(k) ? "devoured" : "devoured:" + v, 0))));
        return out;
    }

    /**
     * Narrows close to throw no checked exception, so a scope fits a try-with-resources with no
     * catch.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
