package dev.arcana.magic.cultivation;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.race.Vampires;
import dev.arcana.text.Refusal;

import net.minecraft.server.level.ServerPlayer;

/** Cultivation Chamber: an active arts ability that sends the caster into the Cultivation Realm. */
public final class CultivationChamber {
    /** The Cultivation Chamber art; it needs Meditation enabled. */
    public static final Art ART = Art.active(Cultivation.SPELL, Cultivation.STYLE,
            Art.Target.NONE, 0.0,
            CultivationChamber::check, CultivationChamber::release);
    private CultivationChamber() {}

    /** Refuses the cast wherever the chamber can't be entered. */
    private static void check(ServerPlayer p, ArtsCast cast) {
        // The checks run in this order, so the first one that fails decides the refusal the player
        // sees.
        if (CultivationRealm.is(p.level())) throw Refusal.of("arcana.cultivation.refusal.already_there");
        if (!SkillTraining.enabled(MagicServer.INSTANCE.profile(p), "arcana:meditation")) {
            throw Refusal.of("arcana.cultivation.refusal.meditation");
        }
        // The combat refusal takes its text from CultivationSessions.inCombat rather than a fixed
        // key.
        if (CombatTag.tagged(p)) throw Refusal.of(CultivationSessions.inCombat(p));
        if (PrisonRealms.isPrison(p.level()) || PrisonRealms.captured(p)) {
            throw Refusal.of("arcana.cultivation.refusal.prison");
        }
        // Riding, gliding and creative flight count as airborne, which is checked before the
        // ground test.
        if (p.isPassenger() || p.isFallFlying() || p.getAbilities().flying) {
            throw Refusal.of("arcana.cultivation.refusal.airborne");
        }
        if (!p.onGround() || p.isInWater() || p.isInLava()) {
            throw Refusal.of("arcana.cultivation.refusal.ground");
        }
        // A vampire may enter only while holding a totem.
        if (Vampires.is(p) && !CultivationSessions.holdsTotem(p)) {
            throw Refusal.of("arcana.cultivation.refusal.vampire");
        }
    }

    /** Sends the caster into the chamber at the cast's tier. */
    private static void release(ServerPlayer p, ArtsCast cast) {
        CultivationSessions.enter(p, cast.tier);
    }
}
