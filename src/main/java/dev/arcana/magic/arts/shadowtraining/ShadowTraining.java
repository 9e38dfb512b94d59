package dev.arcana.magic.arts.shadowtraining;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Shadow Training - leave the body behind and fight your own shadow in the {@link ShadowRealm}.
 * The sessions themselves are run by {@link TrainingSessions}. Casting the art again during a
 * session ends it.
 */
public final class ShadowTraining {
    /**
     * Spell id handed to Art.active.
     */
    public static final String SPELL = "arcana:shadow_training";
    /**
     * Guard key for the running logic; EFFECTS is a separate key for the visual side.
     */
    public static final String FEATURE = "Shadow Training";
    public static final String EFFECTS = "Shadow Training (effects)";

    /**
     * Style id shared by every visual part of this art.
     */
    public static final int STYLE = 122;

    /** Visual parts of this art's style. */
    public static final int DEPART = 1;
    /** The shroud over the meditating body. */
    public static final int BODY = 2;
    /** The body's return burst. */
    public static final int WAKE = 3;
    public static final int ARRIVE = 4;
    public static final int RISE = 5;
    public static final int CAST = 6;
    public static final int FADE = 7;
    public static final int STEP = 8;
    public static final int ABSORB = 9;
    public static final int DEFLECT = 10;

    /**
     * Target NONE and the 0 passed here mean the cast needs no target; check runs before release.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0,
            ShadowTraining::check, ShadowTraining::release);

    /** Session length in ticks. */
    static final int SESSION = 6000;
    /**
     * Not read in this file.
     */
    static final int RESPAWN = 60;
    static final int FIRST = 50;
    /**
     * cooldown() ignores the tier and returns this same value, 36000 ticks, which is 30 minutes.
     */
    static final int COOLDOWN = 36000;

    private ShadowTraining() {}

    static int cooldown(int tier) {
        return 36000;
    }

    static ArcanaRules.ShadowTrainingRate rate() {
        return ArcanaRules.shadowTraining();
    }

    /**
     * EP worth of a kill: the tier's rate scaled by the square root of the base EP, damped by the
     * kills already made, fatigued by earlier sessions and multiplied by a capped bonus.
     */
    static double killWorth(int tier, double baseEp, int n, int earlier, double bonus) {
        ArcanaRules.ShadowTrainingRate rate = rate();
        // Example: with n=10 and a damping rate of 10, this gives 1 / (1 + 1) = 0.5.
        double damping = 1.0 / (1.0 + Math.max(0, n) / rate.damping());
        // Fatigue stops growing after fatigueSessions earlier sessions.
        double fatigue = Math.pow(rate.fatigue(), Math.clamp(earlier, 0, rate.fatigueSessions()));
        // A bonus that is NaN or infinite is treated as 1 before it is clamped.
        double stack = Math.clamp(Double.isFinite(bonus) ? bonus : 1.0, 0.0, rate.bonusCap());
        return rate.kill(tier) * Math.sqrt(Math.max(0.0, baseEp)) * damping * fatigue * stack;
    }

    private static void check(ServerPlayer p, ArtsCast cast) {
        // The quit check comes first, so casting in the realm or while tagged still ends a running
        // session.
        var s = TrainingSessions.session(p);
        if (s != null) {
            // Casting during a session ends it.
            TrainingSessions.wake(p.server, s, TrainingSessions.Reason.QUIT, null, 0);
            // Throws after waking so the cast is refused and release never runs.
            throw Refusal.of("arcana.shadow_training.quit");
        }
        if (ShadowRealm.is(p.level()))
            throw Refusal.of("arcana.shadow_training.in_realm");
        // The combat tag supplies its own refusal text.
        var tagged = dev.arcana.magic.combat.CombatTag.refusalText(p);
        if (tagged != null) throw Refusal.of(tagged);
        if (PrisonRealms.isPrison(p.level()) || PrisonRealms.captured(p))
            throw Refusal.of("arcana.shadow_training.in_prison");
        long left = TrainingSessions.cooldownLeft(p);
        if (left > 0) throw Refusal.of("arcana.shadow_training.resting", minutes(left));
        // The caster must stand on solid ground, out of water and lava.
        if (p.isPassenger() || p.isFallFlying() || p.getAbilities().flying)
            throw Refusal.of("arcana.shadow_training.airborne");
        if (!p.onGround() || p.isInWater() || p.isInLava())
            throw Refusal.of("arcana.shadow_training.no_ground");
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        TrainingSessions.start(p, cast.mastery, cast.tier);
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.2F, 0.55F);
    }

    /** Rounds up to whole seconds, or to whole minutes from a minute on. */
    static Component minutes(long ticks) {
        // Example: 1 tick shows as 1 second, and 1201 ticks is 61 s, which shows as 2 minutes.
        long s = Math.max(1, (ticks + 19) / 20);
        if (s < 60) return ArcanaText.plural("arcana.shadow_training.time.seconds", s);
        long m = (s + 59) / 60;
        return ArcanaText.plural("arcana.shadow_training.time.minutes", m);
    }

    /** A snapshot of the player's training state for debugging. */
    public static Map<String, Object> debug(ServerPlayer p) {
        // A LinkedHashMap keeps the keys in the order they were inserted.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        var s = TrainingSessions.session(p);
        out.put("training", s != null);
        out.put("cooldown", TrainingSessions.cooldownLeft(p));
        if (s != null) {
            out.put("slot", s.slot);
            out.put("tier", s.tier);
            out.put("kills", s.kills);
            out.put("ep", Math.round(s.ep * 10) / 10.0);
            out.put("startEp", Math.round(s.baseEp));
            out.put("earlier", s.earlier);
            out.put("hitPaid", Math.round(s.hitPaid * 1000) / 1000.0);
            // Time left is measured against overworld game time, the clock used for the session's
            // end.
            out.put("left", Math.max(0, s.ends - p.server.overworld().getGameTime()));
            out.put("health", s.health);
            out.put("home", List.of(s.home.location().toString(),
                    Math.round(s.x * 10) / 10.0, Math.round(s.y * 10) / 10.0, Math.round(s.z * 10) / 10.0));
            var shadow = TrainingSessions.shadow(p.server, s);
            if (shadow != null) out.put("shadow", shadow.debug());
        }
        out.put("visuals", ArtsVisuals.liveCount());
        return out;
    }
}
