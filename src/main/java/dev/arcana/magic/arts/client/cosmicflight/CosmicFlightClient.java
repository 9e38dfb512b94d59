package dev.arcana.magic.arts.client.cosmicflight;

import dev.arcana.magic.arts.cosmicflight.CosmicFlight;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The client side of cosmic flight: the per-player flame, the trail of stars it
 * leaves, one-shot bursts and the hum, all driven by the {@code State} the server
 * announces. This is presentation only; the grant itself lives on the server.
 * <p>
 * A flame eases in when a flight begins and eases out across {@link #END} ticks
 * when it ends.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CosmicFlightClient {

    /** The name this feature reports under to {@link dev.arcana.util.Guard}. */
    static final String FEATURE = "Cosmic Flight (effects)";

    /** The fade-out after a flight ends, in ticks. */
    static final int END = 14;

    /** The unfurl, in ticks. */
    static final int UNFURL = 8;

    // Bounds on how much the client holds at once.
    private static final int MAX_FLYERS = 64;
    private static final int MAX_STARS = 256;
    private static final int MAX_BURSTS = 48;
    /** How many past positions one flame trail keeps. */
    private static final int PATH = 24;

    /**
     * What one player's flight looks like from here: everything the render needs,
     * the continuous intensities most of all. Presence is never a boolean: it rises
     * over 6 ticks and falls across {@link #END}.
     */
    static final class Flyer {
        final UUID player;
        /** Stable per player, so the effects do not reshuffle each tick. */
        final int seed;

        int entity;
        int tier;
        int reason;

        /** How many stars this flyer has laid down so far; only ever grows. */
        int stars;

        /** Still being granted, as far as this client knows. */
        boolean active;
        /** Lifted off. */
        boolean flying;

        /** When presence began, in ticks (for the unfurl). */
        double start = -1000.0;
        /** When it ended, negative while it has not. */
        double stopped = -1.0;
        /** Last tick a broadcast named this player at all — the liveness lease. */
        double seen;

        /**
         * Since when each side of the {@link #flying} flag has held. Both start far
         * in the past.
         */
        double airAt = -1000.0;
        double groundAt = -1000.0;

        /**
         * Newest first, one trail sample a tick. Bounded: only {@link #PATH}
         * samples are kept.
         */
        final ArrayDeque<Vec3> path = new ArrayDeque<>();

        /** Where the flyer is, as of the latest tick — for anchoring a star. */
        Vec3 last;
        /** The last place a star was laid down — the spacing between them. */
        Vec3 lastStar;
        float yaw;
        double height = 1.8;
        Vec3 velocity = Vec3.ZERO;

        /** The flyer's hum, while it is flying and near enough to hear. */
        Hum hum;

        Flyer(UUID player) {
            this.player = player;
            this.seed = player.hashCode();
        }

        /** 0..1, easing in over 6 ticks and out across {@link #END}. */
        double presence(double now) {
            double open = smooth((now - start) / 6.0);
            return stopped < 0 ? open : open * (1.0 - smooth((now - stopped) / END));
        }

        /** 0..1, rising over 8 ticks after lift-off and falling over 8 after landing. */
        double air(double now) {
            return flying ? smooth((now - airAt) / 8.0)
                    : 1.0 - smooth((now - groundAt) / 8.0);
        }

        /** -1 while the flight lasts, then 0..1 across {@link #END} once it has stopped. */
        double ending(double now) {
            // Clamped so the value stays within 0..1 once stopped, whatever time has passed;
            // callers tell the ongoing flight apart by the -1.
            return stopped < 0 ? -1 : Math.clamp((now - stopped) / END, 0.0, 1.0);
        }
    }

    // -- animated sky. Mutated by the tick and by state updates; the render only reads it. --

    /** A star left behind by a moving flyer, fading from there. */
    record Star(Vec3 at, double born, int life, int seed, int tier, UUID flyer, int index) {}

    /** A one-shot flourish: the take-off ring, or the wake closing behind a body. */
    record Burst(Vec3 at, Vec3 normal, double born, int life, float size,
                 int tier, int seed, boolean collapse) {}

    static final Map<UUID, Flyer> FLYERS = new LinkedHashMap<>();
    static final List<Star> STARS = new ArrayList<>();
    static final List<Burst> BURSTS = new ArrayList<>();

    private static ClientLevel level;
    private static long ticks;
    /**
     * The last tick at which a granted take-off may still be applied to the local
     * player; -1 when none is pending.
     */
    private static long takeoffUntil = -1;
    /**
     * Ticks left in which the local player's upward speed is held at no less than
     * 0.42 after a take-off from the ground.
     */
    private static int lift;

    private CosmicFlightClient() {}

    /** Hermite easing: every rise and fall goes through this curve. */
    static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** The sky's clock. Renders pass a partial tick so motion is continuous between ticks. */
    static double clock(float partial) {
        return ticks + partial;
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> CosmicFlight.clientReceiver(CosmicFlightClient::state));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, CosmicFlightClient::clear);
    }

    private static void clear() {
        for (Flyer f : FLYERS.values()) release(f);
        FLYERS.clear();
        STARS.clear();
        BURSTS.clear();
        level = null;
        takeoffUntil = -1;
    }

    /** Drops everything held when the client's level changes. */
    private static void currentLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            for (Flyer f : FLYERS.values()) release(f);
            FLYERS.clear();
            STARS.clear();
            BURSTS.clear();
            level = current;
        }
    }

    private static void release(Flyer f) {
        if (f.hum != null) { f.hum.fade(); f.hum = null; }
    }

    // -- the grant, as announced ---------------------------------------------------------

    /**
     * The grant changed: begin, end, or lift off, on whoever's body it is. This is
     * the only entry from the wire; everything else here acts on its own.
     */
    private static void state(CosmicFlight.State s) {
        currentLevel();
        if (level == null) return;

        Flyer f = FLYERS.get(s.player());
        if (f == null) {
            // A removal never creates an entry: a stop for a player this client
            // holds nothing for would only draw a flame for a flight that is over.
            if (!s.active()) return;
            // When full, the oldest-inserted flyer is evicted first, its hum faded, so the map
            // never exceeds 64 entries.
            while (FLYERS.size() >= MAX_FLYERS) { Iterator<Flyer> it = FLYERS.values().iterator(); release(it.next()); it.remove(); }
            f = new Flyer(s.player());
            FLYERS.put(s.player(), f);
        }

        // A beginning is any active message while this holder reads inactive, or
        // one naming a different body, which must not inherit the last one's progress.
        boolean opening = s.active() && (!f.active || f.entity != s.entity());
        f.entity = s.entity();
        f.tier = s.tier();
        f.seen = ticks;

        // Whether this message concerns the local player's own body.
        Entity entity = level.getEntity(s.entity());
        boolean local = entity == Minecraft.getInstance().player;

        if (opening) {
            // A restart while still fading begins from where the flame stands now,
            // rather than playing the unfurl again from nothing.
            double shown = f.stopped >= 0 ? 1.0 - smooth((ticks - f.stopped) / END) : 0.0;
            // A restart partway through the fade backdates start so presence resumes where it
            // stands: at 7 of 14 ticks into the fade, smooth(0.5) is 0.5, so shown is 0.5 and
            // start lands 3 ticks back, halfway up the 6-tick rise.
            f.start = ticks - 6.0 * shown;
            f.stopped = -1;
            f.active = true;
            // The take-off flourish, only for a grant answering a take-off.
            if (s.reason() == 1) {
                if (entity instanceof AbstractClientPlayer body) {
                    Vec3 at = body.position().add(0, 0.06, 0);
                    burst(new Burst(at, new Vec3(0, 1, 0), ticks, 16, 3.4f, s.tier(), f.seed, false));
                    // The second ring is born three ticks later, so the two flourishes read as a
                    // staggered pair; the seed is offset so it differs from the first.
                    burst(new Burst(at, new Vec3(0, 1, 0), ticks + 3, 14, 2.1f, s.tier(), f.seed + 1, false));
                    // On the player's own body, arm the take-off for the next few ticks.
                    if (local) takeoffUntil = ticks + 12;
                }
            }
        } else if (!s.active() && f.active) {
            f.active = false;
            f.stopped = ticks;
            f.reason = s.reason();
            if (f.last != null) {
                // The wake folding in on itself at the body's last footing.
                Vec3 at = f.last.add(0, -0.08, 0);
                // Born three ticks after the stop, inside the 14-tick fade.
                burst(new Burst(at, new Vec3(0, 1, 0), ticks + 3, 12, 2.2f, f.tier, f.seed + 7, true));
            }
        }

        // The local player's flying state is read from its own abilities in the tick instead.
        if (!local) fly(f, s.active() && s.flying());
    }

    /**
     * Move the flyer's side of {@code flying}, re-basing the air timing when the
     * state flips so the air intensity continues from where it stood.
     */
    private static void fly(Flyer f, boolean flying) {
        if (flying == f.flying) return;
        double at = f.air(ticks);
        f.flying = flying;
        // Re-basing keeps air() continuous across a flip: if air stood at 0.5 on landing, groundAt
        // is set about 4 ticks back, so the fall starts from 0.5 rather than jumping to 1.
        if (flying) f.airAt = ticks - 8.0 * inverse(at);
        else f.groundAt = ticks - 8.0 * inverse(1.0 - at);
    }

    /** The easing's inverse, by bisection — the curve is monotone, so this is safe and accurate enough. */
    private static double inverse(double y) {
        // Twelve halvings narrow the interval to 1/4096 of the 0..1 range; inputs outside 0..1
        // settle at the nearer end, since smooth is clamped.
        double lo = 0, hi = 1;
        for (int i = 0; i < 12; i++) {
            double mid = (lo + hi) / 2;
            if (smooth(mid) < y) lo = mid; else hi = mid;
        }
        return (lo + hi) / 2;
    }

    private static void burst(Burst b) {
        // Bounded: the oldest burst gives way.
        if (BURSTS.size() >= MAX_BURSTS) BURSTS.removeFirst();
        BURSTS.add(b);
    }

    // -- the tick ------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, () -> {
            currentLevel();
            Minecraft mc = Minecraft.getInstance();
            // Returning before ticks++ keeps every eased curve and lifetime frozen while paused.
            if (level == null || mc.isPaused()) return; // a paused game is a frozen sky, not a stopped one

            ticks++;
            takeOff(mc);

            Iterator<Flyer> it = FLYERS.values().iterator();
            while (it.hasNext()) {
                Flyer f = it.next();

                // The entity is looked up in this level, and one that is not the
                // named, living player is treated exactly as a missing one.
                Entity entity = level.getEntity(f.entity);
                // A reused entity id now held by another player, or a dead one, counts as absent.
                boolean present = entity instanceof AbstractClientPlayer p
                        && p.getUUID().equals(f.player) && p.isAlive();

                if (present) {
                    AbstractClientPlayer p = (AbstractClientPlayer) entity;
                    // The local player's flag comes from its own abilities, gated by the grant
                    // being active.
                    if (p == mc.player) fly(f, f.active && p.getAbilities().flying);

                    Vec3 at = p.position();
                    // The first sample after a flyer appears has zero velocity instead of a jump
                    // from nowhere.
                    f.velocity = f.last == null ? Vec3.ZERO : at.subtract(f.last);
                    f.last = at;
                    f.yaw = p.yBodyRot;
                    f.height = p.getBbHeight();

                    // One sample a tick of the body's own position.
                    f.path.addFirst(at);
                    while (f.path.size() > PATH) f.path.removeLast();

                    hum(f, p, mc);
                    constellation(f);
                } else if (f.active) {
                    // The body is gone mid-grant: logout, dimension change, death,
                    // chunk unload. The exit is drawn here rather than waiting for
                    // a stop from the server.
                    f.active = false;
                    f.stopped = ticks;
                    f.reason = 4;
                }

                // The broadcast-silence loss detector: no message for this player
                // in 200 ticks and no body to read.
                if (f.active && ticks - f.seen > 200 && !present) {
                    f.active = false;
                    f.stopped = ticks;
                }

                // Entries linger END + 2 ticks after stopping, so the fade-out finishes before the
                // flyer and its hum are released.
                if (!f.active && f.stopped >= 0 && ticks - f.stopped > END + 2) {
                    release(f);
                    it.remove();
                }
            }

            // The one-tick margin keeps an item until its last frame, with partial ticks, has been
            // drawn.
            STARS.removeIf(s -> ticks - s.born() > s.life() + 1);
            BURSTS.removeIf(b -> ticks - b.born() > b.life() + 1);
        });
    }

    /**
     * Applies a pending take-off to the local player: while it is still allowed to
     * fly and not riding, sleeping or gliding, flying is switched on; from the
     * ground the body also gets an upward kick that is held for a few ticks.
     */
    private static void takeOff(Minecraft mc) {
        // The pending lift is delivered first, independent of the take-off below.
        if (lift > 0 && mc.player != null) {
            // The 0.42 floor holds for up to four ticks after a ground take-off, following the 0.5
            // kick.
            lift--;
            // Abandoned once the player no longer flies or runs into a wall.
            if (!mc.player.getAbilities().flying || mc.player.horizontalCollision) {
                lift = 0;
            } else {
                Vec3 v = mc.player.getDeltaMovement();
                mc.player.setDeltaMovement(v.x, Math.max(v.y, 0.42), v.z);
            }
        }
        if (takeoffUntil < 0) return;
        // The take-off window is 12 ticks from the grant; after that, or with no player, it is
        // dropped.
        if (mc.player == null || ticks > takeoffUntil) { takeoffUntil = -1; return; }
        // Wait while the player may not fly or is riding, sleeping or gliding.
        if (!mc.player.mayFly() || mc.player.isPassenger()
                || mc.player.isSleeping() || mc.player.isFallFlying()) return;
        // Cleared before the flying check so a take-off is applied at most once per grant.
        takeoffUntil = -1;
        if (mc.player.getAbilities().flying) return; // already flying

        boolean grounded = mc.player.onGround();
        mc.player.getAbilities().flying = true;
        // Pushes the changed abilities out after flying is set by hand.
        mc.player.onUpdateAbilities();
        // Only from the ground: a body already airborne keeps the motion it had.
        if (grounded) {
            Vec3 v = mc.player.getDeltaMovement();
            // Only a grounded body gets the 0.5 kick; reading onGround before flying is switched
            // on keeps that test accurate.
            mc.player.setDeltaMovement(v.x, 0.5, v.z);
            lift = 4;
        }
    }

    // -- effects -------------------------------------------------------------------------

    /** Hold the flyer's hum while it flies within hearing range of the camera. */
    private static void hum(Flyer f, AbstractClientPlayer p, Minecraft mc) {
        // The camera, not mc.player: in spectator the camera leaves the body.
        boolean near = p.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) < 24.0 * 24.0;
        if (f.active && f.flying && near) {
            // A hum the sound manager already stopped is replaced rather than left silent.
            if (f.hum == null || f.hum.isStopped()) {
                f.hum = new Hum(p, f);
                mc.getSoundManager().play(f.hum);
            }
        } else if (f.hum != null && (!f.active || !f.flying || !near)) {
            f.hum.fade();
            f.hum = null;
        }
    }

    /**
     * Lay a star every 1.6 blocks of travel, just below the present footing. The
     * spacing keeps a hovering body from spending the whole star supply in one place.
     */
    private static void constellation(Flyer f) {
        if (!f.active || !f.flying || f.last == null) return;
        // Compared squared: a star is laid only after 1.6 blocks of travel from the previous one.
        if (f.lastStar != null && f.lastStar.distanceToSqr(f.last) < 1.6 * 1.6) return;
        f.lastStar = f.last;
        // The oldest star gives way at the 256 cap.
        if (STARS.size() >= MAX_STARS) STARS.removeFirst();
        // Life grows 10 ticks per tier, 40 at tier 0; the seed mixes in the flyer's star count so
        // each star in a trail differs.
        STARS.add(new Star(f.last.add(0, -0.1, 0), ticks, 40 + 10 * f.tier,
                f.seed * 31 + f.stars * 7919, f.tier, f.player, f.stars++));
    }

    // -- rendering: this peer only reads -------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || FLYERS.isEmpty() && STARS.isEmpty() && BURSTS.isEmpty()) return;
        CosmicFlightRender.render(event);
    }

    /** The flyer's hum: quiet, pitched by tier, and held as one continuous note. */
    static final class Hum extends AbstractTickableSoundInstance {
        private final AbstractClientPlayer player;
        private final Flyer flyer;
        private boolean fading;

        Hum(AbstractClientPlayer player, Flyer flyer) {
            // Seeded from the flyer so its sound randomness stays the same for that player.
            super(SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, RandomSource.create(flyer.seed));
            this.player = player;
            this.flyer = flyer;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            // Higher tiers sound higher, 0.05 a tier from 1.55.
            this.pitch = 1.55f + 0.05f * flyer.tier;
            this.x = player.getX();
            this.y = player.getY();
            this.z = player.getZ();
        }

        void fade() { this.fading = true; }

        @Override
        public void tick() {
            if (player.isRemoved()) { stop(); return; }
            x = player.getX(); y = player.getY(); z = player.getZ();
            // The volume eases toward a target that follows the flyer's speed.
            double speed = flyer.velocity.length();
            // The target rises from 0.07 at rest to 0.23 at 0.6 blocks a tick or faster; fading
            // aims at silence.
            float target = fading ? 0 : (float) (0.07 + 0.16 * Math.min(1.0, speed / 0.6));
            // Eases 15% of the gap a tick, so the note swells and dies without clicks.
            volume += (target - volume) * 0.15f;
            // Stops only once nearly silent, so a fade is always heard out.
            if (fading && volume < 0.005f) stop();
        }
    }

    /** For the dump: what this peer holds, cheaply. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("flyers", FLYERS.size());
        out.put("stars", STARS.size());
        out.put("bursts", BURSTS.size());
        out.put("drawn", CosmicFlightRender.drawn());
        Flyer me = Minecraft.getInstance().player == null ? null
                : FLYERS.get(Minecraft.getInstance().player.getUUID());
        if (me != null) {
            // Rounded to two places to keep the dump short.
            out.put("local", Map.of("active", me.active, "flying", me.flying, "tier", me.tier,
                    "presence", Math.round(me.presence(ticks) * 100) / 100.0,
                    "air", Math.round(me.air(ticks) * 100) / 100.0));
        }
        return out;
    }
}
