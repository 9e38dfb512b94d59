/*
 * Runs the magicule charge spell. validate refuses the cast while an absorbing aura, a deflecting
 * aura or a SoulConcord partner aura is active. pulse marks mastery as awarded and plays aura_on
 * when the cast is opening. root and release apply and remove a short stillness_root effect.
 * gather restores mana while charging, scaled by mastery power, and awards mastery every 20 ticks.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.progression.ArchiveRuntime;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/** Applies restoration, root, and mastery training while charge is held. */
public final class MagiculeCharge {
    /**
     * Ability id matched in validate and used as the key for mastery and evolution lookups.
     */
    public static final String SPELL = "arcana:magicule_charge";

    static final String AURA_RESTRICTION_KEY = "arcana.magicule_charge.aura_restriction";
    /**
     * English text resolved once, when the class loads, from the restriction key.
     */
    static final String AURA_RESTRICTION =
            ArcanaText.english(ArcanaText.tr(AURA_RESTRICTION_KEY));

    /**
     * Base mana restored per charging tick before mastery scaling. For example, a power of 1.5
     * gives 0.6 per tick, or 12 per second at 20 ticks per second.
     */
    static final double PER_TICK = 0.4;
    /**
     * The root lasts only 10 ticks, so it expires unless it is applied again.
     */
    private static final int ROOT_TICKS = 10;

    private MagiculeCharge() {
    }

    static boolean blockedByAura(ServerPlayer player) {
        return AbsorbingAura.active(player) || DeflectingAura.active(player) || SoulConcord.partnerAura(player);
    }

    /**
     * Returns quietly for any other ability id, so it can be called for every cast. A blocked cast
     * is refused by throwing, not by a return value.
     */
    public static void validate(ServerPlayer player, String ability) {
        if (!SPELL.equals(ability)) return;
        if (blockedByAura(player)) throw Refusal.of(AURA_RESTRICTION_KEY);
    }

    public static void pulse(AbilityInstance cast, AbilityDefinition.Action action, int index) {
        // Set on every pulse, whether or not the cast is opening.
        cast.masteryAwarded = true;
        if (cast.opening) MagicSounds.at(cast.caster, "aura_on");
    }

    /** True once the spell has evolved to tier one or higher. */
    public static boolean effortless(ServerPlayer player) {
        return SpellEvolution.tier(player, SPELL) >= 1;
    }

    static void root(ServerPlayer player) {
        // Amplifier 0, not ambient, no particles, icon shown.
        player.addEffect(new MobEffectInstance(MagicContent.effect("stillness_root"), ROOT_TICKS, 0, false, false, true));
    }

    static void release(ServerPlayer player) {
        // Stops the archive charge, then removes the root so the player can move again.
        ArchiveRuntime.stopCharge(player);
        player.removeEffect(MagicContent.effect("stillness_root"));
    }

    /**
     * Returns false only when the pool is already full. It returns true when not charging even
     * though nothing is restored then. The tick > 0 check skips tick 0, so ticks 20, 40 and 60
     * each award one mastery point, while ticks 0 and 10 award none.
     */
    static boolean gather(ServerPlayer player, long tick, boolean charging) {
        if (ManaPool.refresh(player) >= ManaPool.maximum(player)) return false;
        if (!charging) return true;
        double restored = PER_TICK * SpellMastery.power(player, SPELL);
        ManaPool.restore(player, restored);
        if (tick > 0 && tick % 20 == 0) SpellMastery.award(player, SPELL, 1);
        return true;
    }
}
