/*
 * Lets a player with the restraint skill lower a spell's output to between 10% and 100%; the
 * stored slider becomes a damage factor and a scaled price, and it only counts while the skill is
 * both learned and enabled.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.Refusal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Player-set output percentage per spell, available with the restraint skill. */
public final class SpellOutput {
    private SpellOutput() {}

    public static final String SKILL = "arcana:spell_restraint";
    public static final int MIN = 10, MAX = 100;

    public static int slider(MagicProfile data, String spell) {
        var value = spell == null ? null : data.spellOutputs.get(spell);
        // A missing entry means 100; stored values are clamped again when read.
        return value == null ? 100 : Math.clamp(value, MIN, MAX);
    }

    /** Effective output percent; 100 unless the skill is learned and enabled. */
    public static int percent(MagicProfile data, String spell) {
        return data.skills.contains(SKILL) && data.enabledSkills.contains(SKILL) ? slider(data, spell) : 100;
    }

    public static double factor(LivingEntity caster, String spell) {
        // Non-player casters and null spells always get 1.0.
        return caster instanceof ServerPlayer player && spell != null
                ? percent(MagicServer.INSTANCE.profile(player), spell) / 100.0 : 1.0;
    }

    public static void set(ServerPlayer player, String spell, int percent) {
        var data = MagicServer.INSTANCE.profile(player);
        if (!data.skills.contains(SKILL)) throw Refusal.of("arcana.spell_output.needs_skill");
        if (spell == null || MagicCatalog.INSTANCE.spell(spell) == null || !data.spells.contains(spell)) {
            throw Refusal.of("arcana.spell_output.not_learned");
        }
        int value = Math.clamp(percent, MIN, MAX);
        // An unchanged value skips the save and the sync.
        if (slider(data, spell) == value) { return; }
        // Choosing 100 removes the entry, so full output is stored as an absent entry.
        if (value >= MAX) { data.spellOutputs.remove(spell); } else { data.spellOutputs.put(spell, value); }
        data.save(player);
        MagicServer.INSTANCE.sync(player, false);
    }

    /** Scales a positive price by the output factor, never below 1. */
    static int cost(ServerPlayer player, String spell, int price) {
        if (price <= 0) { return price; }
        double factor = factor(player, spell);
        // Price 15 at 30% gives ceil(4.5) = 5.
        return factor >= 1.0 ? price : Math.max(1, (int) Math.ceil(price * factor));
    }
}
