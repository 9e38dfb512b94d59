package dev.arcana.magic.scouter.client;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.scouter.Scouter;
import dev.arcana.magic.scouter.ScouterContent;
import dev.arcana.magic.scouter.ScouterPackets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MobSoul;
import dev.arcana.magic.titles.TitleStyle;
import dev.arcana.network.AbilityPackets;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * The Scouter HUD: the lens, the radar, the glyph rows, the per-target
 * reticles and readings, the focus panel, and the overload and crack effects.
 */
final class ScouterHud {
    private ScouterHud() {
    }

    /** Boot sweep. */
    static final long BOOT = 1150;
    /** Shutdown. */
    static final long SHUTDOWN = 700;
    /** Overload. */
    static final long OVERLOAD = 1500;
    /** Crack. */
    static final long CRASH = 1900;

    /** Lock-in: a beat of scanning before the number is shown. */
    static final long LOCK = 520;
    /** Fade-out. */
    static final long FADE = 450;
    /** Detection bubble (blocks). */
    static final long NEAR = 64;

    enum Phase {OFF, BOOT, ON, SHUTDOWN, OVERLOAD, CRASH}

    static Phase phase = Phase.OFF;
    static long phaseAt;
    static long session = 1;
    static long crackSeed = 1;
    static long resealAt;
    /** The re-seal sweep began at {@code resealedAt}. */
    static long resealedAt = -10000;

    static long sentAt = -1;
    static long surgeSince = -1;
    static long calmSince = -1;
    static long nextLockBeep;
    static long nextAlarm;
    static long focusAt;

    /** No new overload starts before this moment. */
    static long refusedUntil;

    private static double resealCracks;

    /** The track closest to the crosshair. */
    static UUID focus;
    /** The track the current overload began on. */
    static UUID overloadOn;

    static final Map<UUID, Track> tracks = new LinkedHashMap<>();
    static final List<LivingEntity> near = new ArrayList<>();

    /** Resolved spell names, by id. Rebuilt on a language change. */
    private static final Map<String, String> names = new HashMap<>();
    private static Language namesLanguage;

    /** One queued cue: time, pitch bits and volume bits. */
    private static final List<long[]> cues = new ArrayList<>();

    /** Draw counts of the last frame, reported by {@link #debug()}. */
    static int drawnNear;
    static int drawnFar;
    static int drawnPanelLines;

    /** One target's presence and reading. */
    static final class Track {
        /** The target's entity id. */
        final UUID id;
        final long seed;
        /** When this track appeared. The lock clock starts here. */
        long born;
        /** Last frame anything was known about it. */
        long seen;
        /** When the lock completed. */
        long lockedAt = -1;

        boolean nearby;
        boolean onScreen;
        boolean player;
        boolean surging;
        boolean focusable;
        /** Centre of the projected box, window pixels. */
        float x;
        float y;
        float halfW;
        float halfH;
        /** Edge point and bearing for the arrow, when off screen. */
        float edgeX;
        float edgeY;
        float dirX;
        float dirY;
        /** Where the lock-in figure was allowed to land. */
        float labelX;
        float labelY;
        int ep;
        int fromEp;
        long epAt;
        double distance;
        // Horizontal offset from the eyes to the box centre; dy is feet to feet.
        double dx;
        double dy;
        double dz;
        String label = "";

        // What the panel is read from.
        ScouterPackets.Signal signal;
        LivingEntity entity;

        Track(UUID id, long born) {
            this.id = id;
            // The seed mixes both halves of the id, so each target gets a stable stagger and
            // jitter pattern that survives across frames and sessions.
            this.seed = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 17);
            this.born = born;
            this.seen = born;
        }

        /** The lock-in progress; 1 or more means locked. */
        double acquire(long now) {
            // Lock-in starts 60 ms after birth plus a per-track delay of up to 320 ms from the
            // seed hash, then takes LOCK ms; for example, with a hash of 0.5 the track locks 60 +
            // 160 + 520 = 740 ms after it was born.
            return ((now - born - 60) - ScouterDraw.hash(seed, 1) * 320) / (double) LOCK;
        }

        boolean locked(long now) {
            return acquire(now) >= 1;
        }

        /** The number on screen: climbing while locking, rolling to a new value afterwards. */
        double shown(long now) {
            double p = acquire(now);
            if (p < 1) {
                // Climbing to the value while the lock comes in.
                return ep * ScouterDraw.easeOut(Math.max(0, p));
            }
            // After locking, a change of ep rolls from fromEp to ep over 400 ms, so the number
            // never jumps between values.
            double q = (now - epAt) / 400.0;
            return q >= 1 ? ep : fromEp + (ep - fromEp) * ScouterDraw.smooth(q);
        }
    }

    /** The lens area in GUI pixels. */
    record Lens(float w, float h, float top, float bottom, float right0, float right1) {
        Lens(float w, float h) {
            this(w, h, h * 0.05f, h * 0.80f, w * 0.70f, w * 0.63f);
        }

        float rightAt(float y) {
            return right0 + (right1 - right0) * (y - top) / (bottom - top);
        }
    }

    // ---------- packet side ----------------------------------------------

    /** Adopts a lens-state update from the server. */
    static void state(ScouterPackets.State v, long now) {
        switch (v.state()) {
            case 0 -> {
                if (phase == Phase.BOOT || phase == Phase.ON || phase == Phase.OVERLOAD) {
                    enter(Phase.SHUTDOWN, now);
                }
                // Only a fresh move from state 2 to 0 starts the reseal fade, taken from the crack
                // strength at that moment.
                if (v.fresh() && v.prior() == 2) {
                    // Coming back from cracked: fade out the cracks that were showing.
                    resealCracks = crackAlpha(now);
                    resealedAt = now;
                    // Pulling resealAt in to now ends the half-strength recovery, so only the
                    // reseal fade is left.
                    resealAt = Math.min(resealAt, now);
                }
            }
            case 1 -> {
                if (phase == Phase.OFF || phase == Phase.SHUTDOWN || phase == Phase.CRASH) {
                    // A non-fresh state of 1 skips the boot animation and goes straight to ON.
                    enter(v.fresh() ? Phase.BOOT : Phase.ON, now);
                }
            }
            default -> {
                // Cracked. The seal comes back after the remaining ticks.
                resealAt = now + v.remaining() * 50L;
                if (v.fresh()) {
                    crackSeed = now;
                    enter(Phase.CRASH, now);
                } else if (phase != Phase.CRASH && phase != Phase.OFF) {
                    enter(Phase.SHUTDOWN, now);
                }
            }
        }
    }

    private static void enter(Phase next, long now) {
        if (next == Phase.BOOT) {
            // Each boot starts a new session; the scanline, sweep and glyph rows are timed from
            // it.
            session = now;
            tracks.clear();
            focus = null;
            // Boot chirps.
            cue(now + 420, 1.45f, 0.35f);
            cue(now + 560, 1.75f, 0.35f);
            cue(now + 1000, 2.0f, 0.30f);
        }
        if (next == Phase.SHUTDOWN) {
            cue(now + 40, 1.3f, 0.30f);
            cue(now + 170, 0.95f, 0.30f);
        }
        if (next == Phase.OVERLOAD) {
            sentAt = -1;
            calmSince = -1;
            nextAlarm = now;
            // The overload is tied to the focus at the moment it begins; the caption and the calm
            // check follow this id.
            overloadOn = focus;
            ScouterClient.ui(ScouterContent.ALARM, 1.6f, 0.8f);
        }
        if (next == Phase.ON) {
            surgeSince = -1;
        }
        phase = next;
        phaseAt = now;
    }

    private static void cue(long at, float pitch, float volume) {
        // Pitch and volume are stored as float bits inside the long array.
        cues.add(new long[]{at, Float.floatToIntBits(pitch), Float.floatToIntBits(volume)});
    }

    static void clear() {
        phase = Phase.OFF;
        tracks.clear();
        near.clear();
        cues.clear();
        names.clear();
        namesLanguage = null;
        focus = null;
        overloadOn = null;
        resealAt = 0;
        resealedAt = -10000;
    }

    // ---------- frame side: the clock and the overload judge -------------

    /** Moves the timed phases on once they have run their length. */
    private static void advance(long now) {
        // Advance moves at most one phase per call, and runs on both tick and render so the phase
        // does not lag.
        long t = now - phaseAt;
        if (phase == Phase.BOOT && t >= BOOT) {
            phase = Phase.ON;
            phaseAt = now;
        } else if (phase == Phase.SHUTDOWN && t >= SHUTDOWN) {
            phase = Phase.OFF;
            phaseAt = now;
            tracks.clear();
            focus = null;
        } else if (phase == Phase.CRASH && t >= CRASH) {
            // The cracked lens goes dark; the cracks stay until the reseal.
            phase = Phase.OFF;
            phaseAt = now;
            tracks.clear();
            focus = null;
        }
    }

    /** Plays due cues, gathers the entities worth showing, and watches for an overload. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        advance(now);

        // A stale cue is dropped once the HUD is off.
        Iterator<long[]> it = cues.iterator();
        while (it.hasNext()) {
            long[] q = it.next();
            if (now >= q[0]) {
                it.remove();
                // Cues more than 200 ms late are dropped while the HUD is off, so a backlog does
                // not play all at once.
                if (phase == Phase.OFF && now - q[0] >= 200) {
                    continue;
                }
                ScouterClient.beep(Float.intBitsToFloat((int) q[1]), Float.intBitsToFloat((int) q[2]));
            }
        }

        near.clear();
        // With the HUD off or crashed, near is left empty, so no tracks are built.
        if (phase == Phase.OFF || phase == Phase.CRASH || mc.player == null || mc.level == null) {
            return;
        }
        LocalPlayer player = mc.player;
        List<LivingEntity> found = mc.level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(NEAR),
                e -> e != player && e.isAlive() && !e.isInvisible() && !e.isSpectator() && ep(e) > 0);
        near.addAll(found);
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
        // Only the 32 nearest candidates are kept.
        if (near.size() > 32) {
            near.subList(32, near.size()).clear();
        }

        watchOverload(now);
    }

    /**
     * Enters the overload when the focused, locked target overwhelms the wearer
     * for long enough, and runs it once entered.
     */
    private static void watchOverload(long now) {
        Track ft = focus == null ? null : tracks.get(focus);
        // Only a locked, freshly seen focus target can overwhelm.
        boolean overwhelming = ft != null && Scouter.overwhelms(ft.ep, ownEp())
            && ft.lockedAt >= 0 && now - ft.seen < 250;

        if (phase == Phase.ON) {
            if (!overwhelming || now < refusedUntil) {
                surgeSince = -1;
                return;
            }
            if (surgeSince < 0) {
                // The surge is timed from the lock, not before it, so the 600 ms only counts while
                // the target is locked.
                surgeSince = Math.max(now, ft.lockedAt);
            }
            // The target must overwhelm without a break for more than 600 ms before the overload
            // begins; any break resets surgeSince.
            if (now - surgeSince > 600) {
                enter(Phase.OVERLOAD, now);
            }
            return;
        }

        if (phase != Phase.OVERLOAD) {
            return;
        }
        long t = now - phaseAt;
        // Only the target the overload began on keeps it going; a new focus counts as calm.
        if (overwhelming && ft.id.equals(overloadOn)) {
            calmSince = -1;
        } else if (calmSince < 0) {
            calmSince = now;
        }

        // The target calmed before the request went out: back to normal.
        if (sentAt < 0 && calmSince >= 0 && now - calmSince > 350) {
            enter(Phase.ON, now);
            cue(now, 1.1f, 0.30f);
            return;
        }

        // Ask the server once the overload has run its length.
        if (sentAt < 0 && t >= 1500) {
            sentAt = now;
            ScouterClient.send(2);
        }

        // No answer in time: treat it as a refusal and hold off for a while.
        if (sentAt >= 0 && now - sentAt > 1500) {
            refusedUntil = now + 10_000;
            enter(Phase.ON, now);
            return;
        }

        // The alarm speeds up as the overload builds.
        if (now >= nextAlarm) {
            double k = Math.clamp(t / 1500.0, 0, 1);
            ScouterClient.beep(1.25f + (float) k * 0.75f, 0.5f);
            // The alarm interval shrinks from 240 ms to 50 ms as k goes from 0 to 1.
            nextAlarm = now + (long) (240 - 190 * k);
        }
    }

    // ---------- the reading ----------------------------------------------

    /** The wearer's own ep. */
    static long ownEp() {
        return (long) MagicClient.INSTANCE.number("ep");
    }

    /** A target's ep: from its signal, else from its mob soul. */
    static int ep(LivingEntity e) {
        ScouterPackets.Signal s = ScouterClient.signals.get(e.getUUID());
        if (s != null) {
            return s.ep();
        }
        // Players get ep only from a signal, never from a mob soul.
        return e instanceof MobSoul soul && !(e instanceof Player) ? Math.max(0, soul.arcana$ep()) : 0;
    }

    private static boolean surging(LivingEntity e, ScouterPackets.Signal s) {
        if (e instanceof WitherBoss wither) {
            return Scouter.charging(wither);
        }
        if (e instanceof Player) {
            AbilityPackets.State st = ClientAbilityRuntime.INSTANCE.current(e.getUUID());
            if (st != null && "arcana:magicule_charge".equals(st.ability()) && !st.state().terminal()) {
                return true;
            }
        }
        // Flag 32: surging.
        return s != null && s.has(32);
    }

    /**
     * How strongly the lens cracks show: full while crashed, then fading while
     * the seal recovers or right after a reseal.
     */
    static double crackAlpha(long now) {
        if (phase == Phase.CRASH) {
            return 1.0;
        }
        double a = 0;
        // Half strength while the seal is still recovering.
        if (now < resealAt) {
            // While recovering, the cracks show at up to half strength and fade over the last 2 s
            // before the reseal.
            a = 0.5 * Math.min(1, (resealAt - now) / 2000.0);
        }
        // Fading out after a reseal.
        if (now - resealedAt < 400) {
            // After a reseal, the captured strength fades to zero over 400 ms.
            a = Math.max(a, resealCracks * (1 - (now - resealedAt) / 400.0));
        }
        return a;
    }

    /** A spell's name, resolved once per language and remembered. */
    static String spellName(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        Language language = Language.getInstance();
        // The cache is keyed by the Language instance, so changing the language clears it.
        if (language != namesLanguage) {
            names.clear();
            namesLanguage = language;
        }
        return names.computeIfAbsent(id, ScouterHud::resolveSpell);
    }

    private static String resolveSpell(String id) {
        MagicCatalog.Spell spell = MagicClient.INSTANCE.spell(id);
        if (spell != null) {
            return spell.name();
        }
        // An unknown spell still gets a readable name from its id.
        String path = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : path.split(" ")) {
            if (!word.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ")
                    .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }

    /** The signal's name, else the creature type's name, else the type id's path. */
    static String creatureName(ScouterPackets.Signal s) {
        if (!s.name().isBlank()) {
            return s.name();
        }
        ResourceLocation id = ResourceLocation.tryParse(s.type());
        if (id == null) {
            return tr("arcana.scouter.creature");
        }
        return EntityType.byString(id.toString()).map(t -> t.getDescription().getString())
            .orElse(id.getPath());
    }

    // ---------- render ----------------------------------------------------

    static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** Pixel width of a text at the given scale. */
    static int widthOf(Component text, float scale) {
        return Math.round(Minecraft.getInstance().font.width(text) * scale);
    }

    /** A rank in its own style, the plain string if it is not a known rank. */
    static Component rankText(String rank) {
        for (MagicCatalog.Rank r : MagicCatalog.Rank.values()) {
            if (r.label().equals(rank)) {
                return ArcanaText.hooked(rank, ArcanaText.rank(r));
            }
        }
        return Component.literal(rank == null ? "" : rank);
    }

    /** A soul's name, styled. */
    static Component soulText(String soul) {
        return MagicProfile.soulNameText(soul);
    }

    /** An acquired title, styled the way titles are shown elsewhere. */
    static Component titleText(String title) {
        return TitleStyle.title(title);
    }

    /** One slot line's words: the tier wording, marked when the slot is on. */
    static String slotText(String spell, int tier, boolean on) {
        // Tier 2 and above read as maximum and tier 1 as master; any other tier shows the bare
        // spell name.
        if (tier >= 2) {
            return tr(on ? "arcana.scouter.slot.maximum_on" : "arcana.scouter.slot.maximum", spell);
        }
        if (tier == 1) {
            return tr(on ? "arcana.scouter.slot.master_on" : "arcana.scouter.slot.master", spell);
        }
        return on ? tr("arcana.scouter.slot.on", spell) : spell;
    }

    /** The status words the signal's flags carry. */
    static List<String> statusWords(ScouterPackets.Signal s, boolean surging, boolean creative) {
        ArrayList<String> out = new ArrayList<>();
        if (surging) {
            out.add(tr("arcana.scouter.status.surging"));
        } else if (s.has(1)) {
            out.add(tr("arcana.scouter.status.casting", spellName(s.casting())));
        }
        if (s.has(2)) {
            out.add(tr("arcana.scouter.status.flying"));
        }
        if (s.has(4)) {
            out.add(tr("arcana.scouter.status.meditating"));
        }
        if (s.has(8)) {
            out.add(tr("arcana.scouter.status.ally"));
        }
        // Creative is only listed when asked for.
        if (creative && s.has(16)) {
            out.add(tr("arcana.scouter.status.creative"));
        }
        return out;
    }

    /** The target-to-wearer ratio tag shown in the panel. */
    static String ratioText(double ratio) {
        return tr("arcana.scouter.ratio",
            String.format(Locale.ROOT, ratio >= 10 ? "%.0f" : "%.1f", ratio));
    }

    static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }
        long now = Util.getMillis();
        advance(now);
        double cracks = crackAlpha(now);
        drawnNear = 0;
        drawnFar = 0;
        drawnPanelLines = 0;
        // With the lens off and no cracks showing, nothing is drawn and the draw counts stay at
        // zero.
        if (phase == Phase.OFF && cracks <= 0) {
            return;
        }

        float w = g.guiWidth();
        float h = g.guiHeight();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        boolean first = mc.options.getCameraType().isFirstPerson();
        Lens lens = new Lens(w, h);
        double t = now - phaseAt;

        // Power through the glass.
        double power = switch (phase) {
            case OFF -> 0;
            case BOOT -> ScouterDraw.smooth(t / 260.0);
            case SHUTDOWN -> 1 - ScouterDraw.smooth((t - 160) / 460.0);
            case CRASH -> t < 900
                ? ScouterDraw.hash(now / 70, 3) < 0.55 + 0.4 * (1 - t / 900.0) ? 1.0 - t / 1100.0 : 0.15
                : 0;
            default -> 1;
        };
        // The sweep across the lens on boot and back on shutdown.
        double wipe = switch (phase) {
            case BOOT -> ScouterDraw.easeOut(t / 240.0);
            case SHUTDOWN -> 1 - ScouterDraw.smooth((t - 130) / 440.0);
            default -> 1;
        };
        // The HUD proper comes up only after the glass has landed.
        double hud = switch (phase) {
            case OFF -> 0;
            // During boot the HUD fades in from 480 to 780 ms.
            case BOOT -> ScouterDraw.smooth((t - 480) / 300.0);
            case SHUTDOWN -> 1 - ScouterDraw.smooth(t / 260.0);
            case CRASH -> 1 - ScouterDraw.smooth(t / 180.0);
            default -> 1;
        };

        int tint = tint(now);
        float glassShown = HudLayout.opacity(HudElements.SCOUTER_LENS);

        if (first && power > 0 && glassShown > 0) {
            glass(g, lens, now, power * glassShown, wipe, tint);
        }
        if (phase == Phase.SHUTDOWN && first && glassShown > 0) {
            collapse(g, lens, t);
        }

        if (hud > 0) {
            // The horizontal jitter grows to plus or minus 2.5 px over the overload.
            float jx = phase == Phase.OVERLOAD
                ? (float) ((ScouterDraw.hash(now / 50, 9) - 0.5) * 5.0 * Math.min(1, t / (double) OVERLOAD)) : 0;
            g.pose().pushPose();
            g.pose().translate(jx, 0, 0);

            // The radar and the glyph rows beside it share one layout box.
            Radar at = radarAt(lens);
            try (HudLayout.Scope radarScope = HudLayout.at(g, HudElements.SCOUTER_RADAR,
                at.x() - at.r() - 8, at.y() - at.r() - 9,
                at.r() * 2 + 17 + ScouterDraw.glyphWidth(11, 4.5f), at.r() * 2 + 23)) {
                if (radarScope.shown()) {
                    Radar radar = radar(g, lens, now, hud, tint, mc);
                    script(g, lens, radar, now, hud, tint);
                }
            }
            readings(g, lens, now, partial, hud, tint, mc);
            g.pose().popPose();
        }

        if (phase == Phase.OVERLOAD && glassShown > 0) {
            overload(g, lens, now, tint, first);
        }
        if (phase == Phase.CRASH && glassShown > 0) {
            crash(g, lens, now, first);
        }

        // The cracked lens stays visible after the scouter itself is off.
        if (first && cracks > 0 && phase == Phase.OFF && glassShown > 0) {
            // The dead lens, tinted by how cracked it is.
            int dead = 0xFF000000 | ScouterDraw.mix(0xFFFFFF, 0xC9D3CB, cracks * glassShown * 1.6);
            ScouterDraw.quad(g, ScouterDraw.GLASS,
                -2, lens.top, -2, lens.bottom, lens.right1, lens.bottom, lens.right0, lens.top,
                dead, dead, dead, dead);
        }
        // The glass keeps its cracks for as long as they are showing.
        if (first && cracks > 0 && glassShown > 0) {
            cracks(g, lens, now, cracks * glassShown);
        }
        // The reseal sweep runs for 500 ms after resealedAt, which sits far in the past until the
        // first reseal.
        if (first && now - resealedAt < 500 && glassShown > 0) {
            reseal(g, lens, now);
        }

        if (glassShown > 0) {
            caption(g, lens, now);
        }

        // Flush the batched geometry.
        g.flush();
    }

    private static int tint(long now) {
        if (phase == Phase.OVERLOAD) {
            double k = Math.clamp((now - phaseAt) / (double) OVERLOAD, 0, 1);
            // The tint goes green to amber over the first 45 % of the overload, then amber to red.
            return k < 0.45 ? ScouterDraw.mix(0x43FF7E, 0xFFC93C, k / 0.45)
                : ScouterDraw.mix(0xFFC93C, 0xFF4A3A, (k - 0.45) / 0.55);
        }
        return phase == Phase.CRASH ? 0xFF4A3A : 0x43FF7E;
    }

    /** The tinted glass, its lines and scanline, the bezel and the frame. */
    private static void glass(GuiGraphics g, Lens l, long now, double power, double wipe, int tint) {
        float gx0 = -2;
        float gx1 = (float) (gx0 + (l.right0 - gx0) * wipe);
        float gx2 = (float) (gx0 + (l.right1 - gx0) * wipe);
        // The glass filter itself.
        int filter = tint == 0x43FF7E ? 0xB0F5A2 : ScouterDraw.mix(0xFFFFFF, tint, 0.42);
        ScouterDraw.quad(g, ScouterDraw.GLASS,
            gx0, l.top, gx0, l.bottom, gx2, l.bottom, gx1, l.top,
            0xFF000000 | ScouterDraw.mix(0xFFFFFF, filter, power),
            0xFF000000 | ScouterDraw.mix(0xFFFFFF, filter, 0.85 * power),
            0xFF000000 | ScouterDraw.mix(0xFFFFFF, filter, 0.62 * power),
            0xFF000000 | ScouterDraw.mix(0xFFFFFF, filter, 0.78 * power));
        // A faint wash in the tint colour.
        ScouterDraw.quad(g, true, gx0, l.top, gx0, l.bottom, gx2, l.bottom, gx1, l.top,
            ScouterDraw.argb(tint, 0.07 * power), ScouterDraw.argb(tint, 0.05 * power),
            ScouterDraw.argb(tint, 0.025 * power), ScouterDraw.argb(tint, 0.04 * power));

        // Faint horizontal lines every three pixels.
        for (float y = l.top + 1.5f; y < l.bottom; y += 3) {
            ScouterDraw.rect(g, false, gx0, y, gx0 + (l.rightAt(y) - gx0) * (float) wipe, y + 0.6f,
                ScouterDraw.argb(0x02140A, 0.09 * power));
        }

        // The scanline: one pass down the lens every 3.4 seconds.
        double sp = ((now - session) % 3400) / 3400.0;
        float sy = (float) (l.top + (l.bottom - l.top) * sp);
        float sxEnd = gx0 + (l.rightAt(sy) - gx0) * (float) wipe;
        ScouterDraw.rect(g, true, gx0, sy - 18, sxEnd, sy,
            ScouterDraw.argb(tint, 0.0), ScouterDraw.argb(tint, 0.08 * power));

        // A faint glare near the top of the lens.
        ScouterDraw.quad(g, true, l.w * 0.05f, l.top + 3, l.w * 0.03f, l.top + 12, l.w * 0.30f, l.top + 12, l.w * 0.34f, l.top + 3,
            ScouterDraw.argb(0xC4FFD8, 0.05 * power), ScouterDraw.argb(0xC4FFD8, 0.0),
            ScouterDraw.argb(0xC4FFD8, 0.0), ScouterDraw.argb(0xC4FFD8, 0.03 * power));

        // The lens edges.
        ScouterDraw.beam(g, gx1, l.top, gx2, l.bottom, 1.0f, 0xC4FFD8, 0.55 * power);
        ScouterDraw.beam(g, gx0, l.bottom, gx2, l.bottom, 0.8f, 0xC4FFD8, 0.32 * power);
        if (wipe < 1) {
            // The leading edge, brighter while it travels.
            ScouterDraw.beam(g, gx1, l.top, gx2, l.bottom, 2.4f, 0xC4FFD8, power * (1 - wipe) * 1.2);
        }

        // The dark frame along the top and left edges.
        int frame = 0x07090C;
        ScouterDraw.rect(g, false, gx0, l.top - 9, gx1 + 5, l.top, ScouterDraw.argb(frame, 0), ScouterDraw.argb(frame, 0.55 * power));
        ScouterDraw.rect(g, false, gx0, l.top, gx1 + 5, l.top + 3, ScouterDraw.argb(frame, 0.55 * power), ScouterDraw.argb(frame, 0));
        ScouterDraw.quad(g, false, gx0, l.top - 9, gx0, l.bottom + 4, 9, l.bottom + 4, 9, l.top - 9,
            ScouterDraw.argb(frame, 0.5 * power), ScouterDraw.argb(frame, 0.5 * power),
            ScouterDraw.argb(frame, 0), ScouterDraw.argb(frame, 0));
    }

    /** The glass collapsing to a line before it goes out. */
    private static void collapse(GuiGraphics g, Lens l, double t) {
        // The collapse plays in the last 270 ms of the shutdown.
        double k = (t - (SHUTDOWN - 270)) / 270.0;
        if (k < 0 || k > 1) {
            return;
        }
        float cy = (l.top + l.bottom) / 2f;
        float half = (float) (l.rightAt(cy) * (1 - ScouterDraw.easeOut(k)));
        ScouterDraw.beam(g, 0, cy, Math.max(1, half), cy, 1.2f, 0xC4FFD8, 0.8 * (1 - k));
    }

    // ---------- the radar --------------------------------------------------

    private record Radar(float x, float y, float r) {
    }

    /** Where the radar sits on the lens. */
    private static Radar radarAt(Lens l) {
        float r = Math.clamp(l.h * 0.105f, 20, 42);
        // The radar keeps at least 146 px to its left, whatever the lens width.
        float cx = Math.max(l.w * 0.31f, 146 + r);
        float cy = l.top + r + 5;
        return new Radar(cx, cy, r);
    }

    /** The rotating radar with its blips and counts. */
    private static Radar radar(GuiGraphics g, Lens l, long now, double hud, int tint, Minecraft mc) {
        Radar at = radarAt(l);
        float r = at.r();
        float cx = at.x();
        float cy = at.y();

        // Faded in partway through the boot.
        double reveal = phase == Phase.BOOT ? ScouterDraw.smooth((now - phaseAt - 520) / 420.0) : 1;

        ScouterDraw.disc(g, false, cx, cy, r + 2.5f, ScouterDraw.argb(0x02140A, 0.5 * hud),
            ScouterDraw.argb(0x02140A, 0.30 * hud), 28);
        for (int i = 1; i <= 3; i++) {
            // The rings draw in one after another, inner first.
            double own = Math.clamp(reveal * 1.4 - (i - 1) * 0.2, 0, 1);
            ScouterDraw.arc(g, false, cx, cy, r * i / 3f, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * own,
                i == 3 ? 1.0f : 0.6f, ScouterDraw.argb(tint, (i == 3 ? 0.7 : 0.38) * hud), 36);
        }
        ScouterDraw.beam(g, cx - r, cy, cx + r, cy, 0.5f, tint, 0.16 * hud);
        ScouterDraw.beam(g, cx, cy - r, cx, cy + r, 0.5f, tint, 0.16 * hud);

        // Fading sweep, a few afterimages lighter than the needle.
        double sweep = ((now - session) % 2400 / 2400.0) * Math.PI * 2;
        for (int i = 0; i < 12; i++) {
            double a0 = sweep - i * 0.07;
            double a1 = sweep - (i + 1) * 0.07;
            int c = ScouterDraw.argb(tint, 0.26 * (1 - i / 12.0) * hud * reveal);
            ScouterDraw.quad(g, true, cx, cy,
                cx + (float) Math.sin(a0) * r, cy - (float) Math.cos(a0) * r,
                cx + (float) Math.sin(a1) * r, cy - (float) Math.cos(a1) * r, cx, cy, c, c, c, c);
        }
        ScouterDraw.beam(g, cx, cy, cx + (float) Math.sin(sweep) * r, cy - (float) Math.cos(sweep) * r,
            0.8f, 0xC4FFD8, 0.7 * hud * reveal);

        // North, so that a blip means something.
        float yaw = mc.player.getViewYRot(1);
        double northA = Math.toRadians(180 - yaw);
        ScouterDraw.text(g, Component.translatable("arcana.bearing.short.n"),
            cx + (float) Math.sin(northA) * (r + 5) - 2, cy - (float) Math.cos(northA) * (r + 5) - 3,
            ScouterDraw.textScale() * 0.8f, 0xC4FFD8, 0.8 * hud);

        // Blips: broadcast signals first, then nearby creatures.
        LocalPlayer player = mc.player;
        int n = 0;
        for (ScouterPackets.Signal s : ScouterClient.signals.values()) {
            // At most 65 signal blips are drawn, since the counter is checked before it is
            // incremented.
            if (n++ > 64) {
                break;
            }
            Vec3 p = ScouterClient.position(s, now);
            blip(g, cx, cy, r, yaw, sweep, p.x - player.getX(), p.z - player.getZ(),
                s.ep(), s.player() ? 0xFF000000 | s.soulColor() : 0xFFC93C, s.has(8),
                s.uuid().equals(focus), hud * reveal);
        }
        for (LivingEntity e : near) {
            if (e instanceof Player) {
                continue;
            }
            blip(g, cx, cy, r, yaw, sweep, e.getX() - player.getX(), e.getZ() - player.getZ(),
                ep(e), ep(e) >= 5000 ? 0xFFC93C : 0x1E9E50, false,
                e.getUUID().equals(focus), hud * reveal * 0.8);
        }

        // The signal count under the dial, or a blinking search note.
        float ts = ScouterDraw.textScale() * 0.8f;
        Component label;
        if (ScouterClient.signals.isEmpty() && near.isEmpty()) {
            boolean blink = (now / 450) % 2 == 0;
            label = blink ? Component.translatable("arcana.scouter.searching") : Component.empty();
        } else {
            label = Component.translatable("arcana.hud.scouter.signals",
                String.format(Locale.ROOT, "%02d",
                    ScouterClient.signals.size() + (int) near.stream().filter(e -> !(e instanceof Player)).count()));
        }
        ScouterDraw.text(g, label, cx - r, cy + r + 5, ts, tint, 0.85 * hud);

        // The wearer's own ep, bottom right.
        Component own = Component.translatable("arcana.hud.scouter.you",
            ScouterDraw.grouped((long) MagicClient.INSTANCE.number("ep")));
        ScouterDraw.text(g, own, cx + r - widthOf(own, ts), cy + r + 5, ts, 0xC4FFD8, 0.7 * hud);
        return new Radar(cx, cy, r);
    }

    private static void blip(GuiGraphics g, float cx, float cy, float r, float yaw, double sweep,
                             double dx, double dz, int ep, int color, boolean ally, boolean focused, double alpha) {
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Log, so a room and a city are both legible.
        double k = Math.clamp(Math.log10(Math.max(dist, 10) / 10.0) / 3.0, 0, 1);
        double bearing = Math.toRadians(Math.toDegrees(Math.atan2(-dx, dz)) - yaw);
        float bx = cx + (float) (Math.sin(bearing) * r * k);
        float by = cy - (float) (Math.cos(bearing) * r * k);
        // Brightest just after the sweep passes.
        double ahead = ((sweep - bearing) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2);
        double lit = 0.45 + 0.55 * Math.exp(-ahead * 1.3);
        // Blip size grows with log ep, starting at a floor of 10; for example, ep 1000 gives 0.9 +
        // 1.05 = 1.95.
        float size = (float) (0.9 + Math.log10(Math.max(10, ep)) * 0.35);
        int rgb = color & 0xFFFFFF;
        ScouterDraw.disc(g, true, bx, by, size * 2.6f, ScouterDraw.argb(rgb, 0.35 * lit * alpha),
            ScouterDraw.argb(rgb, 0), 10);
        ScouterDraw.rect(g, false, bx - size / 2, by - size / 2, bx + size / 2, by + size / 2,
            ScouterDraw.argb(rgb, lit * alpha));
        if (ally) {
            // A ring around allies.
            ScouterDraw.arc(g, false, bx, by, size + 1.2f, 0, Math.PI * 2, 0.5f, ScouterDraw.argb(0x86EEFF, 0.8 * alpha), 10);
        }
        if (focused) {
            ScouterDraw.diamond(g, bx, by, size + 2.5f, 0.5f, 0xC4FFD8, alpha);
        }
    }

    /** Four rows of glyphs beside the radar. */
    private static void script(GuiGraphics g, Lens l, Radar radar, long now, double hud, int tint) {
        // Right of the radar, starting at its top.
        float x = radar.x + radar.r + 9;
        float gh = 4.5f;
        int[] cols = {7, 11, 5, 9};
        for (int c = 0; c < cols.length; c++) {
            double reveal = phase == Phase.BOOT ? (now - phaseAt - 200 - c * 120) / 260.0 : 1;
            // Every 2.6 seconds one row, picked by hash, is rewritten.
            long slot = (now - session) / 2600;
            long seed = session * 31 + c;
            // Outside boot, the row whose index matches the hash for this 2.6 s slot gets a new
            // seed and types itself in again.
            if (phase != Phase.BOOT && (long) (ScouterDraw.hash(session, slot) * cols.length) == c) {
                seed = session * 31 + c + slot * 977;
                reveal = (now - session) % 2600 / 300.0;
            }
            // The second row is drawn in the accent colour.
            ScouterDraw.glyphs(g, seed, cols[c], x, l.top + 5 + c * (gh + 2.8f), gh,
                c == 1 ? 0xC4FFD8 : tint, 0.75 * hud, reveal);
        }
    }

    // ---------- the readings -----------------------------------------------

    /** One line of the focus panel. */
    private record Line(String label, String value, int color, double bar, int barColor, boolean big) {
    }

    private static void readings(GuiGraphics g, Lens l, long now, float partial, double hud, int tint, Minecraft mc) {
        LocalPlayer player = mc.player;
        boolean drawn = HudLayout.shown(HudElements.SCOUTER_READINGS);
        HashSet<UUID> seen = new HashSet<>();
        long visibleFrom = phase == Phase.BOOT ? phaseAt + 620 : now;

        for (LivingEntity e : near) {
            // A track found during boot is born no earlier than 620 ms into the boot, so the lock
            // clock does not run while the HUD is still hidden.
            Track track = tracks.computeIfAbsent(e.getUUID(), id -> new Track(id, Math.max(now, visibleFrom)));
            ScouterPackets.Signal s = ScouterClient.signals.get(e.getUUID());
            update(track, now, ep(e));
            track.nearby = true;
            track.entity = e;
            track.signal = s;
            track.player = e instanceof Player;
            track.surging = surging(e, s);
            track.label = e instanceof Player p ? Disguise.shownName(p) : e.getDisplayName().getString();
            AABB box = e.getBoundingBox().move(-e.getX(), -e.getY(), -e.getZ())
                .move(Mth.lerp(partial, e.xo, e.getX()), Mth.lerp(partial, e.yo, e.getY()),
                    Mth.lerp(partial, e.zo, e.getZ()));
            locate(track, box, l, player, partial);
            seen.add(track.id);
        }

        for (ScouterPackets.Signal s : ScouterClient.signals.values()) {
            if (seen.contains(s.uuid())) {
                continue;
            }
            Track track = tracks.computeIfAbsent(s.uuid(), id -> new Track(id, Math.max(now, visibleFrom)));
            update(track, now, s.ep());
            track.nearby = false;
            track.entity = null;
            track.signal = s;
            track.player = s.player();
            track.surging = s.has(32);
            track.label = s.player() ? s.name() : creatureName(s);
            Vec3 p = ScouterClient.position(s, now);
            double height = s.player() ? 0.9 : 1.2;
            locate(track, new AABB(p.x - 0.4, p.y, p.z - 0.4, p.x + 0.4, p.y + height * 2, p.z + 0.4),
                l, player, partial);
            seen.add(track.id);
        }

        // The aim: closest to the crosshair, sticky once there.
        float cx = l.w / 2;
        float cy = l.h / 2;
        float reach = l.h * 0.22f;
        Track best = null;
        double bestD = Double.MAX_VALUE;
        for (Track tr : tracks.values()) {
            if (!seen.contains(tr.id) || !tr.onScreen) {
                continue;
            }
            // Focus distance is the distance to the crosshair, minus part of the box width, so big
            // targets are easier to pick, plus a distance penalty capped at 40.
            double d = Math.hypot(tr.x - cx, tr.y - cy) - Math.min(tr.halfW, reach * 0.5f) + Math.min(40, tr.distance * 0.35);
            if (tr.id.equals(focus)) {
                // The current focus gets its score cut by 40 %, which makes it sticky and keeps
                // focus from flickering between close candidates.
                d *= 0.6;
            }
            if (d < bestD && d < reach) {
                bestD = d;
                best = tr;
            }
        }
        UUID next = best == null ? null : best.id;
        if (next != null && !next.equals(focus)) {
            focus = next;
            focusAt = now;
            cue(now + 30, 1.9f, 0.28f);
        } else if (next == null && focus != null && (!tracks.containsKey(focus) || now - tracks.get(focus).seen > 250)) {
            focus = null;
        }

        // Nearest first.
        List<Track> ordered = new ArrayList<>(tracks.values());
        ordered.sort(Comparator.comparingDouble(tr -> tr.distance));
        // Only the 14 nearest far tracks are shown.
        HashSet<UUID> shownFar = new HashSet<>();
        for (Track tr : ordered) {
            if (!tr.nearby && shownFar.size() < 14) {
                shownFar.add(tr.id);
            }
        }
        // Lay out the readings before drawing, moving overlapping ones upward.
        ArrayList<float[]> placed = new ArrayList<>();
        for (Track tr : ordered) {
            if (!tr.nearby || !tr.onScreen || !seen.contains(tr.id)) {
                continue;
            }
            boolean focused = tr.id.equals(focus);
            float gh2 = focused ? 7 : 5.5f;
            float w = ScouterDraw.digitsWidth(reading(tr, now), gh2) + ScouterDraw.glyphWidth(2, 3.5f) + 2;
            float top = tr.y - tr.halfH - 3;
            float x = tr.x - w / 2;
            float y = top - 6 - gh2;
            // A reading label is moved up above whatever it overlaps, at most five times; after
            // that it is placed even if it still overlaps.
            for (int attempts = 0; attempts < 5; attempts++) {
                float[] hit = null;
                for (float[] r : placed) {
                    if (x < r[0] + r[2] && x + w > r[0] && y < r[1] + r[3] && y + gh2 + 1 > r[1]) {
                        hit = r;
                        break;
                    }
                }
                if (hit == null) {
                    break;
                }
                y = hit[1] - gh2 - 2;
            }
            placed.add(new float[]{x, y, w, gh2 + 1});
            tr.labelX = x;
            tr.labelY = y;
        }

        // The list is reversed so the farthest tracks draw first and the nearest end up on top.
        Collections.reverse(ordered);
        for (Track tr : ordered) {
            boolean alive = seen.contains(tr.id);
            // An unseen track fades linearly from its last sighting; after 450 ms it is skipped.
            double fade = alive ? 1 : 1 - (now - tr.seen) / (double) FADE;
            if (fade <= 0) {
                continue;
            }
            double alpha = hud * fade;
            if (!tr.nearby) {
                // Gated by the same element: turning the readings off also hides the chevrons.
                if (drawn && shownFar.contains(tr.id)) {
                    far(g, l, tr, now, alpha, tint);
                    drawnFar++;
                }
            } else {
                if (drawn && tr.onScreen) {
                    reticle(g, tr, now, alpha, tint, tr.id.equals(focus));
                    drawnNear++;
                }
            }

            // lockedAt is set once per track, on the first frame it is locked and seen; the
            // overload check and the panel timing depend on it.
            if (alive && tr.locked(now) && tr.lockedAt < 0) {
                tr.lockedAt = now;
                if (now >= nextLockBeep) {
                    // At most one lock beep every 90 ms.
                    ScouterClient.beep(1.5f + (float) ScouterDraw.hash(tr.seed, 4) * 0.3f, 0.22f);
                    nextLockBeep = now + 90;
                }
            }
        }
        // Unseen tracks stay for FADE ms so they can fade out, and are dropped only after that.
        tracks.values().removeIf(tr -> !seen.contains(tr.id) && now - tr.seen > FADE);

        // The panel for the focused track, once it is locked.
        Track focused = focus == null ? null : tracks.get(focus);
        if (drawn && focused != null && focused.onScreen && focused.locked(now)) {
            panel(g, l, focused, now, hud, tint, mc);
        }
    }

    private static void update(Track t, long now, int ep) {
        if (t.ep != ep) {
            // fromEp is taken from what is on screen right now, so a change arriving mid-roll
            // continues from the visible figure instead of snapping back.
            t.fromEp = (int) t.shown(now);
            t.ep = ep;
            t.epAt = now;
        }
        t.seen = now;
    }

    /**
     * Projects a box to the screen and records its distance, screen extent and
     * off-screen bearing.
     */
    private static void locate(Track t, AABB box, Lens l, Player player, float partial) {
        Vec3 eyes = player.getEyePosition(partial);
        t.dx = box.getCenter().x - eyes.x;
        // dy is measured feet to feet, not from the eyes, so the panel shows the height difference
        // between the wearer and the target's base.
        t.dy = box.minY - player.getY();
        t.dz = box.getCenter().z - eyes.z;
        // The distance uses the eye-to-centre vertical offset, while dx and dz already use the
        // horizontal offsets from the eyes.
        t.distance = Math.sqrt(t.dx * t.dx + (box.getCenter().y - eyes.y) * (box.getCenter().y - eyes.y)
            + t.dz * t.dz);

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        boolean front = true;
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? box.minX : box.maxX;
            double y = (i & 2) == 0 ? box.minY : box.maxY;
            double z = (i & 4) == 0 ? box.minZ : box.maxZ;
            // If any corner is behind the camera, the box extent is not used and the centre alone
            // places the track.
            if (!project(x, y, z, l)) {
                front = false;
                break;
            }
            minX = Math.min(minX, clip.x);
            minY = Math.min(minY, clip.y);
            maxX = Math.max(maxX, clip.x);
            maxY = Math.max(maxY, clip.y);
        }
        Vec3 c = box.getCenter();
        boolean centre = project(c.x, c.y, c.z, l);
        // The centre's projected position is captured before clip is reused; project overwrites
        // clip and eye on every call.
        float cx = clip.x;
        float cy = clip.y;
        // The centre's direction in view space, from the projection above.
        t.dirX = eye.x;
        t.dirY = -eye.y;

        if (front && centre) {
            t.x = (minX + maxX) / 2;
            t.y = (minY + maxY) / 2;
            t.halfW = Math.clamp((maxX - minX) / 2, 3, l.w * 0.30f);
            t.halfH = Math.clamp((maxY - minY) / 2, 4, l.h * 0.40f);
        } else if (centre) {
            t.x = cx;
            t.y = cy;
            t.halfW = 4;
            t.halfH = 5;
        }
        // If the centre is behind the camera, x and y keep their values from the last frame, but
        // onScreen is false, so those values are not used for drawing or focus.
        t.onScreen = centre && t.x > -8 && t.x < l.w + 8 && t.y > -8 && t.y < l.h + 8;

        // The arrow, pushed to the screen edge along the view-space bearing.
        float len = (float) Math.hypot(t.dirX, t.dirY);
        // A zero-length bearing would divide by zero, so it falls back to pointing straight down.
        if (len < 1e-4f) {
            t.dirX = 0;
            t.dirY = 1;
            len = 1;
        }
        float dx = t.dirX / len;
        float dy = t.dirY / len;
        // Cast each axis against its own half and take the nearer.
        float m = 14f;
        // The edge point is the nearer hit of the ray against the vertical and horizontal borders,
        // 14 px in; for example, dx=1, dy=0 on a 400 px wide lens gives x = 200 + 186 = 386.
        float reach = Math.min((l.w / 2 - m) / Math.max(1e-4f, Math.abs(dx)),
            (l.h / 2 - m) / Math.max(1e-4f, Math.abs(dy)));
        t.edgeX = l.w / 2 + dx * reach;
        t.edgeY = l.h / 2 + dy * reach;
    }

    /**
     * These are shared scratch vectors, reused for every projection; they only work because
     * rendering is single-threaded.
     */
    private static final Vector4f clip = new Vector4f();
    private static final Vector4f eye = new Vector4f();

    /** World to window pixels through the view and projection read from the camera. */
    private static boolean project(double x, double y, double z, Lens l) {
        Vec3 cam = ScouterClient.camera;
        eye.set((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z), 1);
        ScouterClient.view.transform(eye);
        clip.set(eye);
        ScouterClient.projection.transform(clip);
        // Points on or near the camera plane would blow up the divide by w, so they count as not
        // projectable.
        if (clip.w <= 0.05f) {
            return false;
        }
        float nx = clip.x / clip.w;
        float ny = clip.y / clip.w;
        clip.x = (nx * 0.5f + 0.5f) * l.w;
        // NDC y runs upward while GUI y runs downward, so y is flipped here.
        clip.y = (1 - (ny * 0.5f + 0.5f)) * l.h;
        return true;
    }

    /** The number shown: noisy while locking, and inflated for the overload target. */
    private static String reading(Track t, long now) {
        double p = t.acquire(now);
        long value = Math.round(t.shown(now));
        // The reading is noisy until locked, and it stays noisy for the focus during an overload.
        boolean exposed = p < 1 || (phase == Phase.OVERLOAD && t.id.equals(focus));
        if (exposed) {
            // The noise changes every 45 ms.
            long bucket = now / 45;
            if (phase == Phase.OVERLOAD && t.id.equals(focus)) {
                // The reading runs away as the overload builds.
                double k = Math.clamp((now - phaseAt) / (double) OVERLOAD, 0, 1);
                // During the overload the reading climbs to eight times ep as k reaches 1, plus up
                // to 900 of noise.
                value = Math.round(t.ep * (1 + 7 * k * k)) + (long) (ScouterDraw.hash(t.seed, bucket) * 900);
            } else {
                // The jitter scale is 10 to the power of the digit count minus 2, with a minimum
                // of 10; for example, ep 54321 jitters by up to 1000.
                long jitter = (long) (ScouterDraw.hash(t.seed, bucket) * Math.pow(10, Math.max(1, String.valueOf(t.ep).length() - 2)));
                value = Math.max(0, value - jitter / 2 + jitter);
            }
        }
        return ScouterDraw.grouped(value);
    }

    /** The brackets around a near target, closing in as the lock comes in, and its reading. */
    private static void reticle(GuiGraphics g, Track t, long now, double alpha, int tint, boolean focused) {
        double p = t.acquire(now);
        if (p < 0) {
            return;
        }
        double e = ScouterDraw.easeOut(p);
        // lost is zero on a frame where the track was seen.
        double lost = now - t.seen > 0 ? (now - t.seen) / (double) FADE : 0;
        // Starts open, arrives on the target and sits on it.
        float spread = (float) (1 + 1.7 * (1 - e) - 0.5 * lost);
        float pad = 3 + (float) Math.sin((now - t.born) / 260.0 + ScouterDraw.hash(t.seed, 2) * 6) * 0.6f;
        float hw = t.halfW * spread + pad;
        float hh = t.halfH * spread + pad;
        float len = Math.clamp(Math.min(hw, hh) * 0.45f, 2.5f, 9);
        double turn = (1 - e) * (ScouterDraw.hash(t.seed, 3) < 0.5 ? -1 : 1) * 0.9;

        int color = Scouter.overwhelms(t.ep, ownEp()) ? ScouterDraw.mix(tint, 0xFF4A3A, 0.5 + 0.5 * Math.sin(now / 90.0))
            : (focused ? 0xC4FFD8 : tint);
        ScouterDraw.brackets(g, t.x, t.y, hw, hh, len, focused ? 1.1f : 0.8f, turn, color,
            alpha * (0.35 + 0.65 * Math.min(1, p * 1.5)));
        if (focused) {
            // Four arcs rotating around the focused target.
            double spin = (now - t.born) / 900.0;
            double r = Math.hypot(hw, hh) + 4;
            for (int i = 0; i < 4; i++) {
                ScouterDraw.arc(g, true, t.x, t.y, (float) r, spin + i * Math.PI / 2, spin + i * Math.PI / 2 + 0.75,
                    0.8f, ScouterDraw.argb(0xC4FFD8, 0.45 * alpha), 8);
            }
            // Three short ticks spinning the other way, faster.
            for (int i = 0; i < 3; i++) {
                double a = -spin * 1.6 + i * Math.PI * 2 / 3;
                ScouterDraw.beam(g, t.x + (float) (Math.cos(a) * (r + 2)), t.y + (float) (Math.sin(a) * (r + 2)),
                    t.x + (float) (Math.cos(a) * (r + 5)), t.y + (float) (Math.sin(a) * (r + 5)), 0.7f, tint, 0.6 * alpha);
            }
        }

        // A marker above the brackets.
        float top = t.y - hh - 3;
        ScouterDraw.triangle(g, t.x, top - 2.5f, 4, true, 0.6f, color, alpha);

        // The reading, at the position laid out for it.
        float gh = focused ? 7.0f : 5.5f;
        String value = reading(t, now);
        float glyphs = ScouterDraw.glyphWidth(2, 3.5f);
        float x = t.labelX;
        float y = t.labelY;
        // A leader line when the reading was pushed up by another.
        if (y < top - 6 - gh - 0.5f) {
            ScouterDraw.beam(g, t.x, top - 5,
                x + (glyphs + 2 + ScouterDraw.digitsWidth(value, gh)) / 2, y + gh + 1, 0.4f, color, 0.5 * alpha);
        }
        // Two glyphs before the digits.
        ScouterDraw.glyphs(g, 911 + t.seed, 2, x, y + gh - 3.5f, 3.5f, color, 0.8 * alpha, 1);
        ScouterDraw.digits(g, value, x + glyphs + 2, y, gh, color, alpha);

        if (t.player && !focused) {
            // The player's name under the brackets, centred.
            ScouterDraw.text(g, t.label, t.x - ScouterDraw.width(t.label, ScouterDraw.textScale() * 0.8f) / 2,
                t.y + hh + 3, ScouterDraw.textScale() * 0.8f, 0xC4FFD8, 0.75 * alpha);
        }
    }

    /** A far track: a marker when on screen, a chevron at the edge otherwise. */
    private static void far(GuiGraphics g, Lens l, Track t, long now, double alpha, int tint) {
        double p = Math.max(0, t.acquire(now));
        int color = t.player ? ScouterDraw.mix(tint, 0xFFFFFF, 0.25) : 0xFFC93C;
        if (Scouter.overwhelms(t.ep, ownEp())) {
            color = ScouterDraw.mix(color, 0xFF4A3A, 0.5 + 0.5 * Math.sin(now / 110.0));
        }
        float ts = ScouterDraw.textScale() * 0.75f;
        String ep = reading(t, now);
        String dist = ScouterDraw.distance(t.distance);

        if (t.onScreen) {
            // On screen: a pulsing ring and a diamond.
            double pulse = (now - t.born) % 1500 / 1500.0;
            ScouterDraw.arc(g, true, t.x, t.y, (float) (3 + pulse * 9), 0, Math.PI * 2, 0.7f,
                ScouterDraw.argb(color, 0.5 * (1 - pulse) * alpha), 16);
            // The diamond shrinks from 8 to 3 as the lock comes in.
            ScouterDraw.diamond(g, t.x, t.y, 3 + (float) (1 - ScouterDraw.easeOut(p)) * 5, 0.8f, color, alpha);
            ScouterDraw.digits(g, ep, t.x + 7, t.y - 7, 5, color, alpha * Math.min(1, p * 2));
            ScouterDraw.text(g, dist + (t.player ? " " + t.label : ""), t.x + 7, t.y + 1, ts, 0xC4FFD8, 0.7 * alpha);
            return;
        }

        // A chevron, pointing where it is.
        float len = (float) Math.hypot(t.dirX, t.dirY);
        if (len < 1e-4f) {
            return;
        }
        float dx = t.dirX / len;
        float dy = t.dirY / len;
        float bx = t.edgeX;
        float by = t.edgeY;
        ScouterDraw.beam(g, bx + dx * 4, by + dy * 4, bx - dx * 2 - dy * 3, by - dy * 2 + dx * 3, 0.8f, color, alpha);
        ScouterDraw.beam(g, bx + dx * 4, by + dy * 4, bx - dx * 2 + dy * 3, by - dy * 2 - dx * 3, 0.8f, color, alpha);
        ScouterDraw.beam(g, bx - dx * 2 - dy * 3, by - dy * 2 + dx * 3, bx - dx * 2 + dy * 3, by - dy * 2 - dx * 3, 0.8f, color, alpha * 0.7);
        // Its reading, on the side of it that is inside the lens.
        float lx = bx - dx * 16;
        float ly = by - dy * 12;
        float w = Math.max(ScouterDraw.digitsWidth(ep, 4.5f), ScouterDraw.width(dist, ts));
        // The far reading is clamped horizontally so it stays inside the lens.
        lx = Math.clamp(lx - w / 2, 2, l.w - w - 2);
        ScouterDraw.digits(g, ep, lx, ly - 5, 4.5f, color, alpha * Math.min(1, p * 2));
        ScouterDraw.text(g, dist, lx, ly + 1, ts, 0xC4FFD8, 0.65 * alpha);
    }

    // ---------- the panel

    private static void panel(GuiGraphics g, Lens l, Track t, long now, double hud, int tint, Minecraft mc) {
        ArrayList<Line> lines = new ArrayList<>();
        ScouterPackets.Signal s = t.signal;
        // The wearer's ep is floored at 1, so a wearer with zero ep does not divide by zero.
        double own = Math.max(1, MagicClient.INSTANCE.number("ep"));
        double ratio = t.ep / own;
        // Coloured by how the target compares to the wearer.
        int ratioColor = ratio < 0.8 ? 0x43FF7E : ratio <= 1.25 ? 0xC4FFD8 : Scouter.overwhelms(t.ep, ownEp()) ? 0xFF4A3A : 0xFFC93C;
        lines.add(new Line("", t.label, 0xC4FFD8, -1, 0, false));
        if (s != null && s.player() && !s.title().isBlank()) {
            // The player's title, styled as titles are.
            lines.add(new Line("", titleText(s.title()).getString(), 0x1E9E50, -1, 0, false));
        }
        lines.add(new Line(tr("arcana.hud.scouter.label.ep"), reading(t, now), tint, -1, ratioColor, true));
        lines.add(new Line("", ratioText(ratio), ratioColor, -1, 0, false));
        if (s != null && s.player()) {
            // Rank and soul, then magicule.
            lines.add(new Line(tr("arcana.hud.scouter.label.rank"),
                tr("arcana.hud.scouter.rank_soul", rankText(s.rank()), soulText(s.soul())),
                0xC4FFD8, -1, 0, false));
            lines.add(new Line(tr("arcana.hud.scouter.label.magicule"),
                ScouterDraw.grouped(s.magicule()) + "/" + ScouterDraw.grouped(s.maxMagicule()), 0xC4FFD8,
                s.magicule() / (double) Math.max(1, s.maxMagicule()), 0xB692FF, false));
        }
        // A live entity gives health directly; a far signal gives the reported health; with
        // neither, health shows as 0/1.
        float thp = t.entity != null ? t.entity.getHealth() : s != null ? s.health() : 0;
        float thm = t.entity != null ? t.entity.getMaxHealth() : s != null ? s.maxHealth() : 1;
        lines.add(new Line(tr("arcana.hud.scouter.label.health"),
            Math.round(thp) + "/" + Math.round(thm), 0xC4FFD8, thp / Math.max(1, thm), 0xFF6A5E, false));
        double yawTo = Math.toDegrees(Math.atan2(-t.dx, t.dz));
        lines.add(new Line(tr("arcana.hud.scouter.label.distance"),
            tr("arcana.hud.scouter.distance", ScouterDraw.distance(t.distance), ScouterDraw.bearingText(yawTo),
                (t.dy >= 0 ? "+" : "-") + Math.round(Math.abs(t.dy))),
            0xC4FFD8, -1, 0, false));
        if (s != null && s.player()) {
            if (s.rebirths() > 0 || s.transcends() > 0) {
                lines.add(new Line(tr("arcana.hud.scouter.label.rebirth"),
                    s.transcends() > 0
                        ? tr("arcana.hud.scouter.rebirth_transcend", String.valueOf(s.rebirths()), String.valueOf(s.transcends()))
                        : String.valueOf(s.rebirths()),
                    0xC4FFD8, -1, 0, false));
            }
            List<String> status = statusWords(s, t.surging, false);
            if (!status.isEmpty()) {
                lines.add(new Line("", String.join("  ", status),
                    t.surging ? 0xFF4A3A : 0xFFC93C, -1, 0, false));
            }
            lines.add(new Line(tr("arcana.hud.scouter.label.spells"),
                s.slots().isEmpty() ? tr("arcana.scouter.none")
                    : tr("arcana.hud.scouter.equipped", String.valueOf(s.slots().size())),
                tint, -1, 0, false));
            for (ScouterPackets.Slot sl : s.slots()) {
                // Slot flag 1 marks the active slot; flag 2 marks a slot that is on.
                boolean active = (sl.flags() & 1) != 0;
                // Slot numbers are shown starting from 1, and the active slot is prefixed with
                // ">".
                lines.add(new Line((active ? ">" : "") + (sl.index() + 1),
                    slotText(spellName(sl.spell()), sl.tier(), (sl.flags() & 2) != 0),
                    active ? 0xC4FFD8 : ScouterDraw.mix(tint, 0xC4FFD8, 0.35), -1, 0, false));
            }
        } else if (t.surging) {
            lines.add(new Line("", tr("arcana.hud.scouter.gathering"), 0xFF4A3A, -1, 0, false));
        }

        // Measure the panel.
        float ts = ScouterDraw.textScale() * 0.9f;
        float lh = 9 * ts + 1.6f;
        float bh = 8;
        float labelW = 0;
        float valueW = 0;
        for (Line ln : lines) {
            labelW = Math.max(labelW, ScouterDraw.width(ln.label(), ts));
            valueW = Math.max(valueW, ln.big() ? ScouterDraw.digitsWidth(ln.value(), bh) : ScouterDraw.width(ln.value(), ts));
        }
        float pw = Math.min(l.w * 0.42f, labelW + valueW + 14);
        float ph = 6;
        for (Line ln : lines) {
            ph += ln.big() ? bh + 3 : ln.bar() >= 0 ? lh + 3 : lh;
        }
        // To the target's right where there is room, else to its left.
        float px = t.x + t.halfW + 16;
        if (px + pw > l.w - 4) {
            px = t.x - t.halfW - 16 - pw;
        }
        px = Math.max(4, px);
        // The upper clamp is never below the lower one, so a tall panel stays pinned at the lens
        // top.
        float py = Math.clamp(t.y - ph / 2, l.top + 2, Math.max(l.top + 2, l.h - ph - 40));

        // The panel opens from whichever is later, the lock or the focus change.
        long start = Math.max(t.lockedAt, focusAt);
        double open = ScouterDraw.smooth((now - start) / 180.0);
        ScouterDraw.rect(g, false, px - 3, py - 3, px + pw, py + ph,
            ScouterDraw.argb(0x02140A, 0.55 * hud * open), ScouterDraw.argb(0x02140A, 0.38 * hud * open));
        // The border strokes, drawn out as the panel opens...
        ScouterDraw.beam(g, px - 3, py - 3, px + pw * (float) open, py - 3, 0.7f, tint, 0.8 * hud);
        ScouterDraw.beam(g, px - 3, py - 3, px - 3, py + ph * (float) open, 0.7f, tint, 0.5 * hud);

        // ...and a line leading to the target it belongs to.
        float ax = px < t.x ? px + pw : px - 3;
        float ay = py + 4;
        float fx = t.x + (px < t.x ? -t.halfW - 3 : t.halfW + 3);
        ScouterDraw.beam(g, fx, t.y - t.halfH, ax, ay, 0.5f, tint, 0.45 * hud * open);

        float y = py + 2;
        for (int i = 0; i < lines.size(); i++) {
            Line ln = lines.get(i);
            // Each line starts typing 35 ms after the one before it; the first line that has not
            // started ends the loop, so later lines are not drawn either.
            double typed = Math.clamp((now - start - 60 - i * 35) / 180.0, 0, 1);
            if (typed <= 0) {
                break;
            }
            drawnPanelLines++;
            float x = px + 2;
            if (!ln.label().isEmpty()) {
                ScouterDraw.text(g, ln.label(), x, y, ts, ScouterDraw.mix(tint, 0x02140A, 0.15), 0.85 * hud);
            }
            float vx = ln.label().isEmpty() ? x : x + labelW + 5;
            if (ln.big()) {
                ScouterDraw.digits(g, ln.value(), vx, y, bh, ln.color(), hud * typed);
                y += bh + 3;
            } else {
                // Typed out as the line opens.
                String shown = ln.value().substring(0, (int) Math.ceil(ln.value().length() * typed));
                ScouterDraw.text(g, shown, vx, y, ts, ln.color(), hud);
                y += lh;
                if (ln.bar() >= 0) {
                    float bw = pw - (vx - px) - 4;
                    ScouterDraw.rect(g, false, vx, y - 1, vx + bw, y + 1.4f, ScouterDraw.argb(0x02140A, 0.6 * hud));
                    ScouterDraw.rect(g, false, vx, y - 1, vx + bw * (float) (Math.clamp(ln.bar(), 0, 1) * typed), y + 1.4f,
                        ScouterDraw.argb(ln.barColor(), 0.85 * hud));
                    y += 3;
                }
            }
        }
    }

    // ---------- overload and crack

    private static void overload(GuiGraphics g, Lens l, long now, int tint, boolean first) {
        double k = Math.clamp((now - phaseAt) / (double) OVERLOAD, 0, 1);
        long frame = now / 60;
        // Interference bands, more of them as the overload builds.
        for (int i = 0; i < 5; i++) {
            if (ScouterDraw.hash(frame, i) <= 0.25 + 0.55 * k) {
                float y = (float) (l.top + (l.bottom - l.top) * ScouterDraw.hash(frame, 10 + i));
                float th = (float) (1.0 + ScouterDraw.hash(frame, 20 + i) * 5.0);
                ScouterDraw.rect(g, true, first ? -2 : 0, y, first ? l.rightAt(y) : l.w, y + th,
                    ScouterDraw.argb(tint, 0.12 + 0.14 * k));
            }
        }
        // Static specks, more as it builds.
        for (int i = 0; i < 40 * k; i++) {
            float x = (float) (ScouterDraw.hash(frame, 100 + i) * (first ? l.right0 : l.w));
            float y = (float) (l.top + (l.bottom - l.top) * ScouterDraw.hash(frame, 200 + i));
            ScouterDraw.rect(g, true, x, y, x + 1 + (float) ScouterDraw.hash(frame, 300 + i) * 4, y + 0.8f,
                ScouterDraw.argb(i % 3 == 0 ? 0xC4FFD8 : tint, 0.3));
        }

        // The limit warning, blinking.
        if ((now / 140) % 2 == 0) {
            float ts = ScouterDraw.textScale();
            Component warning = Component.translatable("arcana.hud.scouter.warning_limit");
            float tx = (first ? l.right0 * 0.5f : l.w * 0.5f) - widthOf(warning, ts) / 2f;
            ScouterDraw.text(g, warning, tx, l.top + 4, ts, 0xFF4A3A, 0.95);
            ScouterDraw.glyphs(g, 4242 + frame / 3, 6, tx - ScouterDraw.glyphWidth(6, 5) - 4, l.top + 5, 5, 0xFF4A3A, 0.9, 1);
        }
    }

    private static void crash(GuiGraphics g, Lens l, long now, boolean first) {
        double t = now - phaseAt;
        float rx = first ? l.right0 : l.w;

        // A white flash, in first person only.
        double flash = first ? Math.max(0, 1 - t / 170.0) : 0;
        if (flash > 0) {
            ScouterDraw.quad(g, true, first ? -2 : 0, l.top, first ? -2 : 0, l.bottom,
                first ? l.right1 : l.w, l.bottom, rx, l.top,
                ScouterDraw.argb(0xFFFFFF, 0.85 * flash * flash),
                ScouterDraw.argb(0xFFF2C0, 0.7 * flash * flash),
                ScouterDraw.argb(0xFFF2C0, 0.5 * flash * flash),
                ScouterDraw.argb(0xFFFFFF, 0.7 * flash * flash));
        }
        // Then static, fading out.
        double noise = first && t < 1000 ? 1 - ScouterDraw.smooth((t - 450) / 550.0) : 0;
        long frame = now / 45;
        for (int i = 0; i < 90 * noise; i++) {
            float x = (float) (ScouterDraw.hash(frame, i * 3) * rx);
            float y = (float) (l.top + (l.bottom - l.top) * ScouterDraw.hash(frame, i * 3 + 1));
            ScouterDraw.rect(g, false, x, y, x + 1 + (float) ScouterDraw.hash(frame, i * 3 + 2) * 7, y + 0.8f,
                ScouterDraw.argb(i % 3 == 0 ? 0xC4FFD8 : 0x8FA89B, 0.35 * noise));
        }

        // Glyph shards falling.
        for (int i = 0; i < 26; i++) {
            // Each shard starts falling up to 200 ms late, from the crack seed.
            double t0 = ScouterDraw.hash(crackSeed, 300 + i) * 200;
            double ft = Math.max(0, t - t0) / 1000.0;
            if (ft <= 0) {
                continue;
            }
            float sx = (float) (rx * (0.12 + 0.80 * ScouterDraw.hash(crackSeed, 100 + i))
                + (ScouterDraw.hash(crackSeed, 400 + i) - 0.5) * 70 * ft);
            float sy = (float) (l.top + (l.bottom - l.top) * 0.65 * ScouterDraw.hash(crackSeed, 200 + i)
                + ft * ft * 300 + ft * 25);
            ScouterDraw.glyphs(g, crackSeed + i, 1 + (int) (ScouterDraw.hash(crackSeed, 500 + i) * 2), sx, sy, 5,
                i % 4 == 0 ? 0xFF4A3A : 0x43FF7E, 0.85 * (1 - ScouterDraw.smooth(ft / 0.9)), 1);
        }

        // Smoke rising from the lens, in first person only.
        if (!first) {
            return;
        }
        for (int i = 0; i < 7; i++) {
            double pt = (t - ScouterDraw.hash(crackSeed, 600 + i) * 500) / 1500.0;
            if (pt < 0 || pt > 1) {
                continue;
            }
            float x = (float) (3 + pt * 46 * ScouterDraw.hash(crackSeed, 700 + i) + i * 3);
            float y = (float) (l.h * 0.45 - pt * l.h * 0.38 * (0.6 + 0.4 * ScouterDraw.hash(crackSeed, 800 + i)));
            float pr = (float) (7 + pt * 24);
            ScouterDraw.disc(g, false, x, y, pr, ScouterDraw.argb(0x1B1D1F, 0.5 * Math.sin(Math.PI * pt)),
                ScouterDraw.argb(0x1B1D1F, 0), 18);
        }
    }

    /** The cracks on the glass, growing out from where it was hit. */
    private static void cracks(GuiGraphics g, Lens l, long now, double alpha) {
        long s = crackSeed;
        float ix = (float) (l.right0 * (0.32 + 0.28 * ScouterDraw.hash(s, 1)));
        float iy = (float) (l.top + (l.bottom - l.top) * (0.30 + 0.30 * ScouterDraw.hash(s, 2)));
        // The cracks grow out over the first 150 ms of the crash and stay at full length
        // afterwards.
        double grow = phase == Phase.CRASH ? ScouterDraw.easeOut((now - phaseAt) / 150.0) : 1;
        int arms = 7 + (int) (ScouterDraw.hash(s, 3) * 4);
        for (int a = 0; a < arms; a++) {
            double ang = a * Math.PI * 2 / arms + (ScouterDraw.hash(s, 10 + a) - 0.5) * 0.6;
            float x = ix;
            float y = iy;
            float seg = (float) ((l.bottom - l.top) * (0.22 + 0.40 * ScouterDraw.hash(s, 20 + a)) * grow / 5);
            for (int k = 0; k < 5; k++) {
                ang += (ScouterDraw.hash(s, 100 + a * 10 + k) - 0.5) * 0.7;
                float nx = x + (float) Math.cos(ang) * seg;
                float ny = y + (float) Math.sin(ang) * seg;
                // A crack arm stops at the first segment that would leave the lens.
                if (ny < l.top || ny > l.bottom || nx > l.rightAt(Math.clamp(ny, l.top, l.bottom)) || nx < 0) {
                    break;
                }
                ScouterDraw.beam(g, x, y, nx, ny, 0.7f, 0xE9FFF1, alpha * (0.85 - k * 0.1));
                if (ScouterDraw.hash(s, 200 + a * 10 + k) < 0.35) {
                    double forkAng = ang + (ScouterDraw.hash(s, 300 + a * 10 + k) < 0.5 ? 0.75 : -0.75);
                    ScouterDraw.beam(g, nx, ny, nx + (float) Math.cos(forkAng) * seg * 0.7f, ny + (float) Math.sin(forkAng) * seg * 0.7f,
                        0.5f, 0xE9FFF1, alpha * 0.5);
                }
                x = nx;
                y = ny;
            }
        }
        ScouterDraw.arc(g, false, ix, iy, 4 + (float) ScouterDraw.hash(s, 4) * 2, ScouterDraw.hash(s, 5) * 6, ScouterDraw.hash(s, 5) * 6 + 4.2,
            0.5f, ScouterDraw.argb(0xE9FFF1, alpha * 0.6), 14);
        ScouterDraw.disc(g, true, ix, iy, 6, ScouterDraw.argb(0xFFFFFF, alpha * 0.25), ScouterDraw.argb(0xFFFFFF, 0), 12);
    }

    /** The seal sweeping across the lens, left to right, after a reseal. */
    private static void reseal(GuiGraphics g, Lens l, long now) {
        double k = (now - resealedAt) / 500.0;
        float x = (float) (l.right0 * ScouterDraw.easeOut(k));
        ScouterDraw.quad(g, true, x - 14, l.top, x - 22, l.bottom, x - 4, l.bottom, x + 4, l.top,
            ScouterDraw.argb(0xC4FFD8, 0), ScouterDraw.argb(0xC4FFD8, 0),
            ScouterDraw.argb(0xC4FFD8, 0.35 * (1 - k)), ScouterDraw.argb(0xC4FFD8, 0.35 * (1 - k)));
    }

    /**
     * The big caption during the overload and the first moments of the crash,
     * over the overload target when it is on screen.
     */
    private static void caption(GuiGraphics g, Lens l, long now) {
        boolean overload = phase == Phase.OVERLOAD;
        boolean crashed = phase == Phase.CRASH && now - phaseAt < 350;
        if (!overload && !crashed) {
            return;
        }
        // During the crash, time runs on from the start of an assumed full overload, so the pop-in
        // is already finished and does not replay.
        double t = (now - (overload ? phaseAt : phaseAt - OVERLOAD)) / 1000.0;
        double alpha = crashed ? 1 - (now - phaseAt) / 350.0 : 1;
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // The caption scale snaps to a whole number of window pixels at 1.25 times the GUI scale.
        float scale = (float) (Math.max(1, Math.round(guiScale * 1.25)) / guiScale)
            * (float) ScouterDraw.backOut(Math.min(1, t / 0.25));
        FormattedCharSequence text = Component.translatable("arcana.hud.scouter.over_9000")
            .withStyle(ChatFormatting.BOLD).getVisualOrderText();
        float w = Minecraft.getInstance().font.width(text) * scale;

        Track t2 = overloadOn == null ? null : tracks.get(overloadOn);
        boolean anchored = t2 != null && t2.onScreen;
        // The caption is clamped inside the lens when anchored to the target, and centred
        // otherwise.
        float x = anchored ? Math.clamp(t2.x - w / 2, 4, l.w - w - 4) : l.w / 2 - w / 2;
        float y = anchored ? Math.max(l.top + 16, t2.y - t2.halfH - 34) : l.h * 0.28f;
        // The shake grows over the first 1.5 s of the caption.
        float shake = (float) ((ScouterDraw.hash(now / 40, 1) - 0.5) * (2 + 3 * Math.min(1, t / 1.5)));
        // Flashes between two colours.
        int color = (now / 120) % 2 == 0 ? 0xFF4A3A : 0xFFC93C;
        ScouterDraw.outlined(g, text, x + shake, y + shake * 0.5f, scale, color, 0x1A0500, alpha);
    }

    /** A snapshot of the HUD state for debugging. */
    static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("phase", phase.name());
        out.put("phaseMs", Util.getMillis() - phaseAt);
        out.put("tracks", tracks.size());
        out.put("near", near.size());
        out.put("drawnNear", drawnNear);
        out.put("drawnFar", drawnFar);
        out.put("panelLines", drawnPanelLines);
        out.put("focus", focus == null ? "" : focus.toString());
        Track t = focus == null ? null : tracks.get(focus);
        if (t != null) {
            out.put("focusLabel", t.label);
            out.put("focusEp", t.ep);
            out.put("focusSurging", t.surging);
        }
        out.put("cracks", crackAlpha(Util.getMillis()));
        return out;
    }
}
