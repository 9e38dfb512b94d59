/*
 * Keeps each player's spells in memory across rebirths and lets a Soul Memory holder bring them
 * back or have a cast refunded. record copies every non-unique spell's mastery and ascension tier
 * from the profile into RebirthData. recall relies on refuseRecallText, then spends knowledge and
 * one recall charge and re-adds the spell. The echo path works in steps: echoReady decides whether
 * a cast qualifies, spendEcho pays the refund and starts a 900-tick wait, echoIn reports what is
 * left of that wait, and charge clears it.
 */
package dev.arcana.magic.rebirth;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Remembrance, recall, and Soul Memory's Echo.
 */
public final class Remembrance {
    public static final String FEATURE = "Rebirth (memory)";

    private Remembrance() {
    }

    /** Spells leave the class menu but never the memory: their mastery and climb are kept, not spent. */
    public static void record(ServerPlayer player, MagicProfile profile) {
        Guard.always(FEATURE, player, () -> {
            RebirthData data = RebirthState.of(player);
            for (String id : profile.spells) {
                // Unique spells are never remembered, so they can't be recalled or anchored later.
                // A missing mastery or ascension entry is stored as 0.
                if (RebirthUnique.isUniqueSpell(id)) continue;
                data.remember(id,
                        profile.mastery.getOrDefault(id, 0),
                        profile.ascensions.getOrDefault(id, 0)
                );
            }
        });
    }

    /** Recall a remembered spell for scaled knowledge, a recall charge, and a little regained mastery. */
    public static void recall(ServerPlayer player, String spell) {
        Guard.run(FEATURE, player, () -> {
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            RebirthData data = RebirthState.of(player);
            // This check runs first, which means entry and remembered below can't be null:
            // refuseRecallText refuses whenever either is missing.
            Component refusal = refuseRecallText(player, profile, data, spell);
            if (refusal != null) {
                MagicServer.notice(player, "ERROR", refusal);
                return;
            }
            RebirthData.Remembered remembered = data.remembered(spell);
            MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
            // Sovereign Soul changes how remembered XP is scaled, and it alone restores the
            // ascension tier.
            boolean sovereign = data.uniqueSkills.contains("arcana:sovereign_soul");

            // The refusal check already made knowledge at least the cost, so the clamp only keeps
            // the value at or above zero.
            profile.knowledge = Math.max(0, profile.knowledge - RebirthBalance.recallCost(entry.rank()));
            data.recalls = Math.max(0, data.recalls - 1);
            profile.spells.add(spell);
            profile.mastery.put(spell, (int) RebirthBalance.recalledXp(remembered.xp(), sovereign));
            // If the player is not Sovereign, or the tier is 0, any existing ascension entry is
            // left as it is.
            if (sovereign && remembered.tier() > 0) profile.ascensions.put(spell, remembered.tier());
            profile.save(player);
            RebirthState.save(player);

            MagicServer.notice(player, "LEARNED",
                    ArcanaText.plural("arcana.rebirth.recall.done", data.recalls, ArcanaText.spell(entry)));
            MagicServer.INSTANCE.sync(player, false);
            MagicServer.INSTANCE.presence(player);
        });
    }

    /**
     * Returns the first failing reason in a fixed order, or null when recall is allowed. For
     * example, a player with no Soul Memory and no charges is told only about Soul Memory.
     */
    @Nullable
    public static Component refuseRecallText(ServerPlayer player, MagicProfile profile, RebirthData data, String spell) {
        if (!data.uniqueSkills.contains("arcana:soul_memory")) {
            return ArcanaText.tr("arcana.rebirth.recall.refusal.no_soul_memory");
        }
        if (Rebirth.ceremonial(player)) {
            return ArcanaText.tr("arcana.rebirth.refusal.ceremony");
        }
        MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
        RebirthData.Remembered remembered = data.remembered(spell);
        if (entry == null || remembered == null) {
            return ArcanaText.tr("arcana.rebirth.refusal.no_memory");
        }
        if (profile.spells.contains(spell)) {
            return ArcanaText.tr("arcana.rebirth.recall.refusal.known");
        }
        if (data.recalls <= 0) {
            return ArcanaText.tr("arcana.rebirth.recall.refusal.no_charges");
        }
        int cost = RebirthBalance.recallCost(entry.rank());
        if (profile.knowledge < cost) {
            return ArcanaText.tr("arcana.rebirth.recall.refusal.cost", ArcanaText.spell(entry), cost);
        }
        return null;
    }

    /** Whether Soul Memory may refund this cast. */
    public static boolean echoReady(ServerPlayer player, MagicCatalog.Spell spell) {
        if (player == null || spell == null) return false;
        // Summons, held spells and Unique spells never echo.
        if (spell.kind() == MagicCatalog.Kind.SUMMON) return false;
        if (spell.repeatWhileHeld() || RebirthUnique.isUniqueSpell(spell.id())) return false;
        // A one-element array lets the guarded lambda write the result. The fallback lambda forces
        // false if the rule fails.
        boolean[] ready = {false};
        Guard.rule(FEATURE, () -> {
            RebirthData data = RebirthState.of(player);
            // Ready once the overworld clock reaches echoReadyAt. After charge sets it to 0, a
            // holder is always ready.
            ready[0] = data.uniqueSkills.contains("arcana:soul_memory")
                    && data.echoReadyAt <= player.server.overworld().getGameTime();
        }, () -> ready[0] = false);
        return ready[0];
    }

    /**
     * Doesn't test echoReady; it checks only Soul Memory. Cast at game time 10000 and the next
     * echo opens at 10900. The refund is the activation cost of the spell's evolved mana. The
     * cooldown is cleared under the spell id for passives and under the ability otherwise.
     */
    public static void spendEcho(ServerPlayer player, MagicCatalog.Spell spell) {
        Guard.run(FEATURE, player, () -> {
            RebirthData data = RebirthState.of(player);
            if (!data.uniqueSkills.contains("arcana:soul_memory")) return;
            data.echoReadyAt = player.server.overworld().getGameTime() + 900L;
            RebirthState.save(player);
            ManaPool.restore(player, ManaPool.activationCost(player, SpellEvolution.mana(player, spell)));
            ManaPool.clearCooldown(player, spell.kind() == MagicCatalog.Kind.PASSIVE ? spell.id() : spell.ability());
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.rebirth.echo.cast"));
            MagicServer.INSTANCE.sync(player, false);
        });
    }

    /**
     * Ticks until the next echo. Non-holders always see the full 900. If echoReadyAt is 10900 and
     * the time is 10500, the result is 400; it is 0 once ready.
     */
    public static long echoIn(ServerPlayer player) {
        if (player == null) return 0L;
        RebirthData data = RebirthState.of(player);
        if (!data.uniqueSkills.contains("arcana:soul_memory")) return 900L;
        return Math.max(0L, data.echoReadyAt - player.server.overworld().getGameTime());
    }

    /** Let the next cast echo immediately. */
    public static void charge(ServerPlayer player) {
        // Sets no Soul Memory check, but echoReady still requires Soul Memory before the reset
        // matters.
        RebirthData data = RebirthState.of(player);
        data.echoReadyAt = 0L;
        RebirthState.save(player);
    }

    public static Map<String, Object> vault(ServerPlayer player) {
        return Rebirth.vault(player);
    }
}
