package dev.arcana.magic.arts;

import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.eyes.NewEyePowers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-spell defense reads. Registered providers may answer an incoming spell
 * with their own {@code Defense}; the first non-null answer wins, and
 * {@code null} means no provider stopped it. Player targets are asked of the
 * {@link Provider}s, every other body of the {@link BodyProvider}s.
 */
public final class ArtsDefense {
    public interface Provider {
        @Nullable
        SpellRays.Defense defend(ServerPlayer attacker, ServerPlayer target, Vec3 incoming,
                                 Vec3 at, double threat);
    }

    /** Providers for targets that are not players (bosses and other bodies). */
    public interface BodyProvider {
        @Nullable
        SpellRays.Defense defend(ServerPlayer attacker, LivingEntity target, Vec3 incoming,
                                     Vec3 at, double threat);
    }

    private static final List<Provider> PROVIDERS = new ArrayList<>();
    private static final List<BodyProvider> BODIES = new ArrayList<>();

    public static void register(Provider p) {
        if (!PROVIDERS.contains(p)) PROVIDERS.add(p);
    }

    public static void registerBody(BodyProvider p) {
        if (!BODIES.contains(p)) BODIES.add(p);
    }

    @Nullable
    public static SpellRays.Defense defend(ServerPlayer attacker, LivingEntity target, Vec3 incoming, Vec3 at,
            double threat) {
        // An accurate attacker's non-field spell hits what it aims at: no per-spell
        // read may block it. Field spells are still read.
        if (SpellRays.attack().kind() != AuraAttack.Kind.FIELD
                && NewEyePowers.accurate(attacker)) return null;
        if (!(target instanceof ServerPlayer other)) {
            // Iterating a copy lets a provider register another during the call without a
            // ConcurrentModificationException.
            for (BodyProvider p : List.copyOf(BODIES)) {
                var v = p.defend(attacker, target, incoming, at, threat);
                if (v != null) return v;
            }
            return null;
        }
        // A caster is never defended against its own spell, and players skip the loop entirely
        // when nothing is registered.
        if (PROVIDERS.isEmpty() || attacker == other) return null;
        for (Provider p : List.copyOf(PROVIDERS)) {
            var v = p.defend(attacker, other, incoming, at, threat);
            if (v != null) return v;
        }
        return null;
    }

    private ArtsDefense() {}
}
