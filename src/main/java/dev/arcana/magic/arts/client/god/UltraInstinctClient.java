package dev.arcana.magic.arts.client.god;

import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.god.UltraInstinctPackets;
import dev.arcana.util.Guard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of Ultra Instinct. Everything here is display state the server already
 * decided: auras, dodges and cues arrive as packets and are only drawn here.
 *
 * States are kept per player and refreshed by packets and the client tick, never by rendering.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class UltraInstinctClient {

    static final String FEATURE = "Ultra Instinct (effects)";

    /** Ticks an ended aura takes to fade out. */
    static final int END = 16;

    /** Palette index of Foresight's gold. */
    static final int FORESIGHT_PALETTE = 3;

    /** Caps keep the tracked states and effects from growing without bound. */
    private static final int MAX_AURAS = 64;
    private static final int MAX_GHOSTS = 40;
    private static final int MAX_STREAMS = 40;
    private static final int MAX_RIPPLES = 40;

    static final class Aura {
        final UUID player;
        final int seed;
        final boolean foresight;
        int entity;
        int tier;
        int charges;
        int max;
        int reason;
        int cue;
        boolean active;
        /** Session clock value when the aura started opening. */
        double start = -1000;
        double stopped = -1;
        /** Session clock of the last packet; lets a vanished owner fade away. */
        double seen;
        /** Session clock of the newest dodge, for the flare a reaction gives the figure. */
        double dodgeAt = -1000;
        double cueAt = -1000;
        Vec3 last;
        float yaw;
        double height = 1.8;
        boolean crouching;
        /** Gliding, swimming or crawling: lie along the body instead of standing up. */
        boolean horizontal;
        /** This tick's movement, in blocks per tick. */
        Vec3 velocity = Vec3.ZERO;

        Aura(UUID player, boolean foresight) {
            this.player = player;
            this.seed = player.hashCode();
            this.foresight = foresight;
        }

        /**
         * How present the aura is, 0-1: it opens over ten ticks, fades out once ended,
         * dims while no charges are left and dips briefly after a cue.
         */
        double presence(double now) {
            // Ten ticks to open fully; start defaults to -1000, so an aura that never opened reads
            // as fully open.
            double open = smooth((now - start) / 10.0);
            double end = stopped < 0 ? 1.0 : ending(now);
            // While active with no charges left, presence wavers between 0.30 and 0.54; the seed
            // offsets the phase so players do not pulse in step.
            double spent = (active && charges <= 0)
                ? 0.42 + 0.12 * Math.sin(now * 1.9 + seed)
                : 1.0;
            // A cue dims the aura briefly; cue kind 0 dims it more.
            double since = now - cueAt;
            // The dip is deepest right at the cue and eases back quadratically over 12 ticks: kind
            // 0 drops to 0.3, other kinds to 0.55. A cueAt in the future gives no dip.
            double crack = since >= 0 && since < 12
                ? 1.0 - (cue == 0 ? 0.7 : 0.45) * Math.pow(1 - since / 12, 2)
                : 1.0;
            return open * end * spent * crack;
        }

        double ending(double now) {
            if (stopped < 0) {
                return 1.0;
            }
            // t runs 0 to 1 over END ticks; at or past 1 the aura is fully gone.
            double t = (now - stopped) / END;
            if (t >= 1.0) {
                return 0.0;
            }
            // Reason 3 flickers during the first half of the fade instead of sliding out smoothly.
            double base = 1.0 - smooth(t);
            return reason == 3 && t < 0.55
                ? base * (0.55 + 0.45 * (Math.sin((now - stopped) * 2.6) > 0 ? 1.0 : 0.15))
                : base;
        }

        /** Reaction flare after a dodge, decaying over fourteen ticks. */
        double flare(double now) {
            double t = now - dodgeAt;
            // Reads about 0.05 at 14 ticks, then cuts to zero.
            return t < 0 || t > 14 ? 0 : Math.exp(-t / 4.5);
        }

        /** Ticks since the aura ended, or -1 while it has not. */
        double endAge(double now) {
            return stopped < 0 ? -1 : now - stopped;
        }
    }

    /** An afterimage, drawn from a pose captured off the player. */
    record Ghost(
        UltraInstinctGhosts.Pose pose, Vec3 at, double born, int life, float alpha, int tier, int seed
    ) {}

    /** A trail from where the player stood to where the dodge takes them. */
    record Stream(Vec3 from, Vec3 to, double born, int ticks, int tier, int seed, int style) {}

    record Ripple(Vec3 at, Vec3 normal, double born, int life, float size, int tier, int seed) {}

    private static final class Motion {
        Vec3 offset;
        int ticks;
        int done;
        int style;
        long deadline;
        WeakReference<Player> owner;
        WeakReference<Level> world;
    }

    static final Map<UUID, Aura> AURAS = new LinkedHashMap<>();
    private static final Map<UUID, Aura> EYES = new LinkedHashMap<>();
    static final List<Ghost> GHOSTS = new ArrayList<>();
    static final List<Stream> STREAMS = new ArrayList<>();
    static final List<Ripple> RIPPLES = new ArrayList<>();

    /** Afterimages captured a few ticks after a dodge: client-only, like everything here. */
    private record Echo(int entity, long at, float alpha, int tier, int seed) {}

    private static final List<Echo> ECHOES = new ArrayList<>();
    private static Motion motion;
    private static ClientLevel level;
    private static long ticks;
    private static double kickAt = -1000;
    private static double kickRoll;
    private static double kickFov;

    /** Dodges received, surfaced through debug(). */
    static int dodgesSeen;

    private UltraInstinctClient() {}

    /**
     * The corona's colour. Tiers 0-3 pick a preset; anything higher is an RGB value used as is.
     */
    static int outer(int tier) {
        // Tiers above 3 carry a packed RGB colour, so they are returned unchanged.
        if (tier > 3) {
            return tier;
        }
        return switch (tier) {
            case 1 -> 0xA2BAF4;
            case 2 -> 0xC8D2E8;
            case 3 -> 0xFFD03D;
            default -> 0x7EA4FF;
        };
    }

    /** The core colour, lighter than the corona. */
    static int core(int tier) {
        // Anti-Magic signature colour.
        if (tier == 0xD8203A) {
            return 0xFF5A40;
        }
        if (tier > 3) {
            return ArtsGeometry.mix(tier, 0xFFFFFF, 0.6);
        }
        return switch (tier) {
            case 1 -> 0xF0F4FF;
            case 2 -> 0xFFFFFF;
            case 3 -> 0xFFF1B3;
            default -> 0xE4EEFF;
        };
    }

    /** The colour afterimages are drawn in. */
    static int ghost(int tier) {
        // Anti-Magic signature colour.
        if (tier == 0xD8203A) {
            return 0x1A0A0E;
        }
        if (tier <= 3) {
            return switch (tier) {
                case 1 -> 0xCCD9F8;
                case 2 -> 0xE8ECF4;
                case 3 -> 0xFFD866;
                default -> 0xB4CAFF;
            };
        }
        return ArtsGeometry.mix(tier, 0xFFFFFF, 0.6);
    }

    /** Smoothstep, clamped to 0-1. */
    static double smooth(double t) {
        // Clamped so callers may pass ages before the start or past the end and still get 0 or 1.
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    static double clock(float partial) {
        // Fractional tick clock used by all time stamps here, so render-time ages vary smoothly
        // between ticks.
        return ticks + partial;
    }

    static long ticks() {
        return ticks;
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Packet handlers are registered on the main thread through enqueueWork, outside the
        // parallel setup phase.
        event.enqueueWork(() -> UltraInstinctPackets.clientReceivers(
            UltraInstinctClient::state, UltraInstinctClient::dodge, UltraInstinctClient::cue
        ));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Adds the layer to every player model renderer that is a PlayerRenderer; others are
        // skipped.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                player.addLayer(new UltraInstinctLayer(player));
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, UltraInstinctClient::clear);
    }

    private static void clear() {
        AURAS.clear();
        EYES.clear();
        GHOSTS.clear();
        STREAMS.clear();
        RIPPLES.clear();
        ECHOES.clear();
        motion = null;
        level = null;
        kickAt = -1000;
        UltraInstinctGhosts.clear();
        UltraInstinctHud.clear();
    }

    /**
     * On a level change all world-bound state is dropped, since entity ids in it refer to the old
     * world. The clock and kick are left as they are, unlike clear().
     */
    private static void currentLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            AURAS.clear();
            EYES.clear();
            GHOSTS.clear();
            STREAMS.clear();
            RIPPLES.clear();
            ECHOES.clear();
            motion = null;
            level = current;
        }
    }

    /** A live aura for this player in the current world, or null. */
    @Nullable
    static Aura aura(AbstractClientPlayer player) {
        // Rejects a player from another level, so stale states are not drawn on the wrong world.
        if (AURAS.isEmpty() || player == null || player.level() != level) {
            return null;
        }
        Aura aura = AURAS.get(player.getUUID());
        // The entity id must match too: after a respawn the old entity no longer gets the aura.
        return aura != null && aura.entity == player.getId() ? aura : null;
    }

    /** The local player's aura, Foresight included. */
    @Nullable
    static Aura local() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        Aura current = aura(player);
        // An active normal aura wins; otherwise a Foresight state is preferred, falling back to
        // the inactive normal aura.
        return current != null && current.active ? current : EYES.getOrDefault(player.getUUID(), current);
    }

    private static void state(UltraInstinctPackets.State s) {
        currentLevel();
        // Packets that arrive with no level loaded are ignored.
        if (level == null) {
            return;
        }
        Map<UUID, Aura> states = s.foresight() ? EYES : AURAS;
        Aura aura = states.get(s.player());
        if (aura == null) {
            // An end packet for a player with no tracked state creates nothing; only an active
            // packet can start tracking.
            if (!s.active()) {
                return;
            }
            // Evicts the oldest-inserted state first (LinkedHashMap keeps insertion order) until
            // there is room, so at most MAX_AURAS states are tracked per map.
            while (states.size() >= MAX_AURAS) {
                Iterator<Aura> it = states.values().iterator();
                it.next();
                it.remove();
            }
            aura = new Aura(s.player(), s.foresight());
            states.put(s.player(), aura);
        }
        // A new entity for the same player (a respawn) opens the aura again.
        boolean opening = s.active() && (!aura.active || aura.entity != s.entity());
        aura.entity = s.entity();
        aura.tier = s.tier();
        aura.charges = s.charges();
        aura.max = s.max();
        aura.seen = ticks;

        // Anti-Magic hosts wear the signature colour, whatever the server sent.
        if (!s.foresight() && AntiMagicFormClient.anti(level.getEntity(s.entity()))) {
            aura.tier = 0xD8203A;
        }

        if (opening) {
            // Reopening while still fading resumes from what is on screen instead of
            // flashing back to nothing.
            double shown = aura.stopped >= 0 ? aura.ending(ticks) : 0.0;
            // Backdating start makes presence() begin at the shown level: if the fade was at 0.4,
            // start lands 4 ticks back, so the opening smoothstep resumes from about that value
            // instead of from 0.
            aura.start = ticks - 10.0 * shown;
            aura.stopped = -1;
            aura.active = true;
            if (s.reason() == 1 && !s.foresight()) {
                awaken(s.entity(), aura);
            }
        } else if (!s.active() && aura.active) {
            aura.active = false;
            aura.stopped = ticks;
            aura.reason = s.reason();
        }
    }

    /** The awakening: a gesture clip and two ripples at the player's feet. */
    private static void awaken(int entityId, Aura aura) {
        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        play(
            player, "arcana:ultra_instinct_awaken", "arcana:ultra_instinct_gesture", 820,
            false, true, 3, 6
        );
        RIPPLES.add(new Ripple(
            player.position().add(0, 0.06, 0), new Vec3(0, 1, 0),
            ticks, 18, 3.4F, aura.tier, aura.seed
        ));
        // A second, smaller ripple three ticks later.
        RIPPLES.add(new Ripple(
            player.position().add(0, 0.06, 0), new Vec3(0, 1, 0),
            ticks + 3, 16, 2.2F, aura.tier, aura.seed + 1
        ));
    }

    private static void dodge(UltraInstinctPackets.Dodge d) {
        currentLevel();
        if (level == null) {
            return;
        }
        dodgesSeen++;
        Minecraft mc = Minecraft.getInstance();
        Entity entity = level.getEntity(d.entity());
        // The aura is looked up by the entity's UUID, so a dodge for an unloaded entity flares
        // nothing.
        Aura aura = entity == null ? null
            : (d.foresight() ? EYES : AURAS).get(entity.getUUID());
        int palette = d.palette();
        if (aura != null) {
            aura.dodgeAt = ticks;
        }

        // Falls back to the packet's position when the entity is not loaded, so trails and ripples
        // still appear.
        Vec3 from = entity != null ? entity.position() : d.from();
        // About chest height (0.62 of the box); 1.1 blocks is used when the height is unknown.
        Vec3 through = from.add(0, entity != null ? entity.getBbHeight() * 0.62 : 1.1, 0);

        if (d.free()) {
            // A free dodge leaves only a small ripple.
            ripple(new Ripple(through, d.blow(), ticks, 8, 0.65F, palette, d.seed()));
            return;
        }

        // A step in place draws no trail: there is nowhere for the eye to follow.
        boolean moves = d.offset().lengthSqr() > 0.04;
        if (entity instanceof AbstractClientPlayer player) {
            // The body as it stands now, and its copies as it travels.
            UltraInstinctGhosts.Pose pose = UltraInstinctGhosts.capture(player);
            if (pose != null) {
                // Larger tiers keep the afterimage longer: tier 2 lasts 20 ticks.
                ghost(new Ghost(pose, from, ticks, 16 + 2 * d.tier(), 0.9F, palette, d.seed()));
            }
            // Moving dodges leave delayed echoes along the way.
            if (moves) {
                // Echoes are captured one and two ticks later, once the body has moved along its
                // path.
                ECHOES.add(new Echo(d.entity(), ticks + 1, 0.5F, palette, d.seed() + 1));
                if (d.style() != 0) {
                    ECHOES.add(new Echo(d.entity(), ticks + 2, 0.3F, palette, d.seed() + 2));
                }
            }

            Clip clip = clip(d.style(), d.lean(), player.yBodyRot, d.seed());
            if (clip != null) {
                play(
                    player, clip.name, "arcana:ultra_instinct_dodge", 970,
                    clip.mirrored, false, 1, 4
                );
            }
        }

        if (moves) {
            // The trail of the dodge itself.
            if (STREAMS.size() >= MAX_STREAMS) {
                STREAMS.removeFirst();
            }
            STREAMS.add(new Stream(
                from, from.add(d.offset()), ticks, d.ticks(), palette, d.seed(), d.style()
            ));
        }
        ripple(new Ripple(through, d.blow(), ticks, 10, 1.0F, palette, d.seed()));

        // Only the local player's own dodge moves it and kicks the camera.
        if (entity == mc.player && entity != null) {
            if (!d.still() && moves) {
                move(mc.player, d);
            }
            // Roll the view toward the side of the lean; mostly forward or backward leans roll less.
            Vec3 look = mc.player.getLookAngle();
            // Horizontal right of the look direction; it is near zero when looking straight up or
            // down, hence the guard.
            Vec3 right = new Vec3(-look.z, 0, look.x);
            double side = right.lengthSqr() < 1.0E-6
                ? 0 : d.lean().dot(right.normalize());
            kickAt = ticks;
            kickRoll = (d.style() == 3 ? 5 : d.style() == 0 ? 7 : 9)
                * Math.signum(side == 0 ? 1 : side) * Math.min(1.0, Math.abs(side) + 0.35);
            kickFov = d.style() == 3 ? 0.12 : 0.08;
            UltraInstinctHud.dodged();
        }
    }

    private static void cue(UltraInstinctPackets.Cue c) {
        currentLevel();
        if (level == null) {
            return;
        }
        Entity entity = level.getEntity(c.entity());
        if (entity == null) {
            return;
        }
        Aura aura = (c.foresight() ? EYES : AURAS).get(entity.getUUID());
        if (aura != null) {
            aura.cueAt = ticks;
            aura.cue = c.kind();
        }
        Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
        Minecraft mc = Minecraft.getInstance();
        boolean own = entity == mc.player && mc.options.getCameraType().isFirstPerson();
        // No sparks for Foresight, nor for the local player in first person.
        int count = own || c.foresight() ? 0 : c.kind() == 0 ? 10 : 4;
        for (int i = 0; i < count; i++) {
            // 2.39996 radians is the golden angle, which spreads the sparks evenly around the
            // body; the entity id rotates the pattern per player.
            double a = i * 2.39996 + entity.getId();
            double r = 0.07 + 0.025 * (i % 3);
            level.addParticle(
                ParticleTypes.END_ROD,
                at.x + Math.cos(a) * 0.3, at.y - 0.5 + (i % 5) * 0.25, at.z + Math.sin(a) * 0.3,
                Math.cos(a) * r, 0.04 + 0.02 * (i % 4), Math.sin(a) * r
            );
        }
        if (entity == Minecraft.getInstance().player) {
            UltraInstinctHud.struck(c.kind());
        }
    }

    private static void ghost(Ghost g) {
        // Both caps drop the oldest entry, so the newest effect always gets in.
        if (GHOSTS.size() >= MAX_GHOSTS) {
            GHOSTS.removeFirst();
        }
        GHOSTS.add(g);
    }

    private static void ripple(Ripple r) {
        if (RIPPLES.size() >= MAX_RIPPLES) {
            RIPPLES.removeFirst();
        }
        RIPPLES.add(r);
    }

    private record Clip(String name, boolean mirrored) {}

    /**
     * Which authored clip plays for this dodge, from where the player actually leaned. Null
     * for style 5, which plays no clip.
     */
    @Nullable
    private static Clip clip(int style, Vec3 lean, float bodyYaw, int seed) {
        if (style == 5) {
            return null;
        }
        // Direction relative to the body, not to where the player was looking.
        double rad = Math.toRadians(bodyYaw);
        Vec3 forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        // forward and left follow Minecraft's yaw convention, where yaw 0 faces +Z.
        Vec3 left = new Vec3(Math.cos(rad), 0, Math.sin(rad));
        double f = lean.dot(forward);
        double l = lean.dot(left);
        // A negative left component means the lean goes to the body's right, which selects the
        // mirrored clip.
        boolean right = l < 0;
        return switch (style) {
            // Mostly sideways leans sway to that side; otherwise sway back or forward.
            case 0 -> Math.abs(l) >= Math.abs(f) * 0.7
                ? new Clip("arcana:ultra_instinct_sway", right)
                : f < 0 ? new Clip("arcana:ultra_instinct_sway_back", (seed & 1) == 0)
                : new Clip("arcana:ultra_instinct_sway", (seed & 1) == 0);
            case 3 -> f < -0.35
                ? new Clip("arcana:ultra_instinct_vault_back", (seed & 1) == 0)
                : f > 0.35
                    ? new Clip("arcana:ultra_instinct_vault_front", (seed & 1) == 0)
                    : new Clip("arcana:ultra_instinct_vault_side", right);
            default -> f < -0.55
                ? new Clip("arcana:ultra_instinct_back_step", (seed & 1) == 0)
                : f > 0.55
                    ? new Clip("arcana:ultra_instinct_slip", right)
                    : new Clip("arcana:ultra_instinct_step", right);
        };
    }

    private static void play(
        AbstractClientPlayer player, String clip, String layer, int priority,
        boolean mirrored, boolean firstPerson, int in, int out
    ) {
        // A failure starting the clip is logged at debug level and otherwise ignored.
        try {
            PalAnimationService.INSTANCE.play(player, clip, AnimationOptions.builder()
                .layer(layer)
                .priority(priority)
                .blendIn(in)
                .blendOut(out)
                .mirrored(mirrored)
                .loop(false)
                .firstPerson(firstPerson)
                .thirdPerson(true)
                .build());
        } catch (RuntimeException missing) {
            // A missing clip loses only the flourish, never the tick.
            LogUtils.getLogger().debug("[Arcana] Ultra Instinct clip {} unavailable: {}", clip, missing.getMessage());
        }
    }

    private static void move(Player player, UltraInstinctPackets.Dodge d) {
        // Mounted, spectating, sleeping or dead players get the visuals but no motion.
        if (player.isPassenger() || player.isSpectator() || player.isSleeping() || !player.isAlive()) {
            return;
        }
        Motion m = new Motion();
        m.offset = d.offset();
        m.ticks = d.ticks();
        m.style = d.style();
        m.owner = new WeakReference<>(player);
        m.world = new WeakReference<>(player.level());
        // The dodge's length plus ten ticks of headroom.
        m.deadline = player.level().getGameTime() + d.ticks() + 10L;
        // Replaces any dodge still in progress.
        motion = m;
    }

    /** Fraction of the displacement covered after the given fraction of the ticks. */
    private static double along(int style, double t) {
        // Every curve runs from 0 at t=0 to 1 at t=1.
        t = Math.clamp(t, 0.0, 1.0);
        return switch (style) {
            // Starts fast and settles softly.
            case 0 -> 1 - (1 - t) * (1 - t);
            // The vault eases in and out.
            case 3 -> 0.5 - 0.5 * Math.cos(Math.PI * t);
            // A sharper start that bleeds off quickly.
            default -> 1 - Math.pow(1 - t, 3);
        };
    }

    @SubscribeEvent
    public static void steer(MovementInputUpdateEvent event) {
        Motion m = motion;
        if (m == null) {
            return;
        }
        Guard.run(FEATURE, () -> {
            Player player = event.getEntity();
            // Any change of player, world, liveness or mount, or running past the deadline,
            // cancels the motion for good.
            if (player != Minecraft.getInstance().player
                || player != m.owner.get() || player.level() != m.world.get()
                || player.level().getGameTime() > m.deadline
                || !player.isAlive() || player.isPassenger() || player.isFallFlying()) {
                motion = null;
                return;
            }
            // Each call covers one tick of the dodge: step done runs from done/ticks to
            // (done+1)/ticks.
            double t0 = (double) m.done / m.ticks;
            double t1 = (double) (m.done + 1) / m.ticks;
            // Each step moves by the difference of the curve, so the steps sum to the full offset.
            double k = along(m.style, t1) - along(m.style, t0);
            Vec3 v = player.getDeltaMovement();
            boolean flying = player.getAbilities().flying;
            double vy;
            if (m.style == 3) {
                // The vault rises along an ease-out curve of its own, independent of the
                // horizontal curve.
                vy = m.offset.y * ((1 - Math.pow(1 - t1, 2)) - (1 - Math.pow(1 - t0, 2)));
            } else if (flying) {
                vy = m.offset.y * k;
            } else {
                // Lift off before shifting sideways, so a step reads as a hop and not a slide.
                vy = m.done == 0 && m.style == 2 && player.onGround()
                    ? Math.max(v.y, 0.2) : v.y;
            }
            // Hitting a wall after the first step ends the dodge instead of pushing into it.
            if (m.done > 0 && player.horizontalCollision) {
                motion = null;
                return;
            }
            // Horizontal velocity is overwritten, not added to, so input cannot stretch the dodge.
            player.setDeltaMovement(m.offset.x * k, vy, m.offset.z * k);
            if (m.style == 3) {
                // The vault's arc is not a fall.
                player.resetFallDistance();
            }
            if (++m.done >= m.ticks) {
                motion = null;
            }
        });
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Uses the partial tick so the roll is smooth between ticks; it lasts 14 ticks.
        double age = ticks + event.getPartialTick() - kickAt;
        if (age < 0 || age > 14) {
            return;
        }
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            // Only the first-person view rolls.
            if (!mc.options.getCameraType().isFirstPerson()) {
                return;
            }
            // Rises over about 1.6 ticks, then settles over the next 10.
            double kick = smooth(age / 1.6) * (1 - smooth((age - 1.6) / 10.0));
            event.setRoll(event.getRoll() + (float) (kickRoll * kick));
        });
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        // Whole ticks only, since this event gives no partial tick; lasts 12 ticks.
        double age = ticks - kickAt;
        if (age < 0 || age > 12 || event.getPlayer() != Minecraft.getInstance().player) {
            return;
        }
        Guard.run(FEATURE, () -> event.setNewFovModifier(event.getNewFovModifier()
            * (float) (1.0 + kickFov * smooth(age / 1.2) * (1 - smooth((age - 1.2) / 9.0)))));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, () -> {
            // Advance only with a level loaded and the game unpaused.
            currentLevel();
            Minecraft mc = Minecraft.getInstance();
            // The clock stops while paused, so every fade and lifetime pauses with it.
            if (level == null || mc.isPaused()) {
                return;
            }
            ticks++;

            for (Map<UUID, Aura> states : List.of(AURAS, EYES)) {
                Iterator<Aura> it = states.values().iterator();
                while (it.hasNext()) {
                    Aura aura = it.next();
                    Entity entity = level.getEntity(aura.entity);
                    // The UUID check keeps a reused entity id from feeding another player's pose
                    // into this aura.
                    boolean present = entity instanceof AbstractClientPlayer p
                        && p.getUUID().equals(aura.player) && p.isAlive();

                    if (present) {
                        AbstractClientPlayer tracked = (AbstractClientPlayer) entity;
                        // Sample the player once a tick for the renderer.
                        aura.velocity = aura.last == null
                            ? Vec3.ZERO : tracked.position().subtract(aura.last);
                        aura.last = tracked.position();
                        aura.yaw = tracked.yBodyRot;
                        aura.height = tracked.getBbHeight();
                        aura.crouching = tracked.isCrouching();
                        aura.horizontal = tracked.isFallFlying()
                            || tracked.isSwimming() || tracked.isVisuallyCrawling();
                    } else if (aura.active) {
                        // The owner is gone or dead: end the aura.
                        aura.active = false;
                        aura.stopped = ticks;
                        aura.reason = 4;
                    }
                    // No packet for 200 ticks: end it as well.
                    if (aura.active && ticks - aura.seen > 200) {
                        aura.active = false;
                        aura.stopped = ticks;
                        aura.reason = 4;
                    }

                    // Drop ended auras once their fade is over.
                    if (!aura.active && aura.stopped >= 0 && ticks - aura.stopped > END + 2) {
                        it.remove();
                    }
                }
            }

            // Echoes that are due become real afterimages now.
            Iterator<Echo> it = ECHOES.iterator();
            while (it.hasNext()) {
                Echo echo = it.next();
                // Echoes not yet due are left in place for a later tick.
                if (echo.at > ticks) {
                    continue;
                }
                it.remove();
                Entity found = level.getEntity(echo.entity);
                if (found instanceof AbstractClientPlayer player) {
                    UltraInstinctGhosts.Pose pose = UltraInstinctGhosts.capture(player);
                    if (pose != null) {
                        ghost(new Ghost(
                            pose, player.position(), ticks, 9, echo.alpha, echo.tier, echo.seed
                        ));
                    }
                }
            }

            // Each effect lives one tick past its own life, so its final frame is drawn; trails
            // get 14 more ticks to fade out.
            GHOSTS.removeIf(g -> ticks - g.born() > g.life() + 1);
            STREAMS.removeIf(s -> ticks - s.born() > s.ticks() + 14);
            RIPPLES.removeIf(r -> ticks - r.born() > r.life() + 1);
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // The pose frame advances once per rendered frame.
        UltraInstinctGhosts.nextFrame();
        // EYES is not checked, so Foresight states alone do not start the renderer.
        if (AURAS.isEmpty() && GHOSTS.isEmpty() && STREAMS.isEmpty() && RIPPLES.isEmpty()) {
            return;
        }
        UltraInstinctRender.render(event);
    }

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("auras", AURAS.size());
        out.put("foresightStates", EYES.size());
        out.put("ghosts", GHOSTS.size());
        out.put("streams", STREAMS.size());
        out.put("ripples", RIPPLES.size());
        out.put("dodgesSeen", dodgesSeen);
        out.put("moving", motion != null);
        out.put("drawn", UltraInstinctRender.drawn());
        Aura local = local();
        if (local != null) {
            out.put("local", java.util.Map.of(
                "active", local.active,
                "foresight", local.foresight,
                "tier", local.tier,
                "charges", local.charges,
                "max", local.max,
                "presence", Math.round(local.presence(ticks) * 100) / 100.0
            ));
        }
        return out;
    }
}
