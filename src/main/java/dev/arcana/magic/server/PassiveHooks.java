/*
 * Hooks that a concrete passive skill overrides; every method has a default. With the defaults,
 * tick keeps the passive running, survivesRiding reports false, survivesDimensionChange reports
 * true, and second spends the spell's upkeep from the mana pool. The release text is built by
 * released, then turned into a localized or literal component by releasedText.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Lifecycle behaviour owned by concrete passive skills. */
public interface PassiveHooks {
    /**
     * Shared instance that uses every default.
     */
    PassiveHooks NONE = new PassiveHooks() {
    };

    default void enable(ServerPlayer player, MagicCatalog.Spell spell) {
    }

    /** Returns false to end the passive. */
    default boolean tick(ServerPlayer player) {
        return true;
    }

    default boolean survivesRiding(ServerPlayer player) {
        return false;
    }

    /** Whether the passive stays enabled across a dimension change. */
    default boolean survivesDimensionChange(ServerPlayer player) {
        return true;
    }

    default void changedDimension(ServerPlayer player) {
    }

    /**
     * Returns the result of ManaPool.spend; the amount is the upkeep SpellEvolution gives for this
     * player and spell.
     */
    default boolean second(ServerPlayer player, MagicCatalog.Spell spell) {
        return ManaPool.spend(player, SpellEvolution.upkeep(player, spell));
    }

    default void disable(ServerPlayer player, boolean hard, boolean reconcile) {
    }

    /** Returns the plain release message. */
    default String released(MagicCatalog.Spell spell, boolean hard) {
        return spell.name() + " released.";
    }

    default Component releasedText(MagicCatalog.Spell spell, boolean hard) {
        String text = released(spell, hard);
        // The translated key is used only when released still returns exactly the default string;
        // for example, a spell named Light gives "Light released.". Custom text is sent literally,
        // and null becomes an empty literal.
        return text != null && text.equals(spell.name() + " released.")
                ? ArcanaText.tr("arcana.passive.released", ArcanaText.spell(spell)) : Component.literal(text == null ? "" : text);
    }
}
