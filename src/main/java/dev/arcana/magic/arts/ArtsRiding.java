package dev.arcana.magic.arts;

import dev.arcana.magic.arts.newspells.SoulConcord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Declared mount rules. A spell may be cast while riding only if a predicate
 * registered for its id allows it.
 */
public final class ArtsRiding {
    public interface Rule {
        boolean allows(ServerPlayer caster);
    }

    private static final Map<String, Rule> RULES = new ConcurrentHashMap<>();

    private ArtsRiding() {}

    /**
     * Declare whether a spell may be cast while riding.
     */
    public static void register(String spellId, Rule rule) {
        RULES.put(spellId, rule);
    }

    /**
     * Whether the caster may cast this spell while riding: always under Soul
     * Concord, otherwise only when mounted and a declared rule allows it.
     */
    public static boolean allowed(ServerPlayer caster, String spellId) {
        // Soul Concord allows every spell, even with no rule and while not riding.
        if (SoulConcord.co(caster)) return true;
        Rule rule = spellId == null ? null : RULES.get(spellId);
        // A spell with no registered rule, or a null id, is never allowed while riding.
        return rule != null && caster.isPassenger() && rule.allows(caster);
    }
}
