/*
 * Lets Sovereign Soul holders anchor remembered spells, which then return in the next cycle with
 * their full remembered mastery and tier. It also scales the practice they gain. anchor and
 * unanchor edit data.anchors, with refuseAnchorText gating anchor. restore puts anchored spells
 * into a new profile, up to anchorSlots. practice multiplies by MASTERY_FACTOR and keeps each
 * player's fractional remainder in the shared CARRIED map, which forget and clear empty.
 */
package dev.arcana.magic.rebirth;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sovereign Soul: a small reliquary of anchored, remembered spells that carries mastery through rites.
 */
public final class SovereignSoul {
    public static final String FEATURE = "Rebirth (sovereign)";
    /** Practice multiplier while Sovereign Soul is held. */
    public static final double MASTERY_FACTOR = 1.25;

    private SovereignSoul() {
    }

    public static boolean held(RebirthData data) {
        // Null-safe, so callers may pass data that was never loaded.
        return data != null && data.uniqueSkills.contains("arcana:sovereign_soul");
    }

    public static void anchor(ServerPlayer player, String spell) {
        Guard.run(FEATURE, player, () -> {
            RebirthData data = RebirthState.of(player);
            Component refusal = refuseAnchorText(player, data, spell);
            if (refusal != null) {
                MagicServer.notice(player, "ERROR", refusal);
                return;
            }
            data.anchors.add(spell);
            RebirthState.save(player);
            MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.rebirth.anchor.done", ArcanaText.spell(spell)));
            MagicServer.INSTANCE.sync(player, false);
        });
    }

    /**
     * Refused during a ceremony and silent when the spell isn't anchored. It doesn't require the
     * soul to be held.
     */
    public static void unanchor(ServerPlayer player, String spell) {
        Guard.run(FEATURE, player, () -> {
            RebirthData data = RebirthState.of(player);
            if (Rebirth.ceremonial(player)) {
                MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.rebirth.refusal.ceremony"));
                return;
            }
            if (!data.anchors.remove(spell)) {
                return;
            }
            RebirthState.save(player);
            MagicServer.INSTANCE.sync(player, false);
        });
    }

    /**
     * Reasons are checked in a fixed order and only the first is shown. Null means anchoring is
     * allowed.
     */
    @Nullable
    public static Component refuseAnchorText(ServerPlayer player, RebirthData data, String spell) {
        if (!held(data)) {
            return ArcanaText.tr("arcana.rebirth.anchor.refusal.not_sovereign");
        }
        if (Rebirth.ceremonial(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.ceremony");
        }
        if (MagicCatalog.INSTANCE.spell(spell) == null || RebirthUnique.isUniqueSpell(spell)) {
            return ArcanaText.tr("arcana.rebirth.anchor.refusal.cannot");
        }
        if (data.remembered(spell) == null) {
            return ArcanaText.tr("arcana.rebirth.refusal.no_memory");
        }
        if (data.anchors.contains(spell)) {
            return ArcanaText.tr("arcana.rebirth.anchor.refusal.already");
        }
        // Anchors already at the slot count block new ones. With 2 slots and 2 anchors, a third is
        // refused.
        if (data.anchors.size() >= data.anchorSlots()) {
            return ArcanaText.plural("arcana.rebirth.anchor.refusal.full", data.anchorSlots());
        }
        return null;
    }

    /** Restore still-held anchors into the next cycle with their remembered mastery. */
    public static void restore(ServerPlayer player, RebirthData data, MagicProfile profile) {
        // Only restored anchors use up a slot, because unknown or forgotten ones are skipped
        // first. With 2 slots and anchors [unknown, b, c, d] taken in iteration order, b and c
        // return. Mastery comes back as the raw remembered XP, not scaled as in recall.
        Guard.always(FEATURE, player, () -> {
            if (!held(data)) {
                return;
            }
            int slots = data.anchorSlots();
            int used = 0;
            for (String id : data.anchors) {
                if (used >= slots || MagicCatalog.INSTANCE.spell(id) == null) {
                    continue;
                }
                RebirthData.Remembered remembered = data.remembered(id);
                if (remembered == null) {
                    continue;
                }
                profile.spells.add(id);
                profile.mastery.put(id, remembered.xp());
                if (remembered.tier() > 0) {
                    profile.ascensions.put(id, remembered.tier());
                }
                used++;
            }
        });
    }

    /** The practice multiplier for a player: {@link #MASTERY_FACTOR} when held, otherwise 1. */
    public static double masteryFactor(ServerPlayer player) {
        if (player == null) {
            return 1.0;
        }
        // If the guarded rule fails, the empty fallback leaves the factor at 1.0.
        double[] factor = {1.0};
        Guard.rule(FEATURE, () -> {
            if (held(RebirthState.of(player))) {
                factor[0] = MASTERY_FACTOR;
            }
        }, () -> {
        });
        return factor[0];
    }

    /**
     * Scales practice by {@link #MASTERY_FACTOR} for a Sovereign. The fractional remainder is carried
     * per player until it adds up to a whole point, so no practice is rounded away.
     */
    public static int practice(ServerPlayer player, int amount) {
        // Negative amounts count as 0. With 0.5 carried and 3 earned, the total is 4.25: 4 is paid
        // and 0.25 carried. The next 3 makes 4.0, which pays 4 and carries 0. If the rule fails,
        // the unscaled amount is paid.
        int base = Math.max(0, amount);
        if (player == null || base == 0) {
            return base;
        }
        int[] paid = {base};
        Guard.rule(FEATURE, () -> {
            if (!held(RebirthState.of(player))) {
                // A player who no longer holds the soul loses any carried fraction.
                CARRIED.remove(player.getUUID());
                return;
            }
            double total = CARRIED.getOrDefault(player.getUUID(), 0.0) + base * MASTERY_FACTOR;
            int whole = (int) Math.floor(total);
            CARRIED.put(player.getUUID(), Math.clamp(total - whole, 0.0, 1.0));
            paid[0] = whole;
        }, () -> paid[0] = base);
        return paid[0];
    }

    /** Forget a player's carried remainder. */
    public static void forget(UUID player) {
        if (player != null) {
            CARRIED.remove(player);
        }
    }

    /** Drop every carried remainder. */
    public static void clear() {
        CARRIED.clear();
    }

    /**
     * Remainders live only in this static map, and nothing here saves them.
     */
    private static final Map<UUID, Double> CARRIED = new ConcurrentHashMap<>();
}
