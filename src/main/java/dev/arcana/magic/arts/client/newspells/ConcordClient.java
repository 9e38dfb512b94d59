/*
 * Client side of the Concord spell. Packet receivers are registered at setup and update static
 * state: session state, link records and at most one running cinematic. Event handlers read that
 * shared state on every tick and frame. The tick handler turns the cast key into cast, hold and
 * release requests, expires stale links and join animations, and fires the cinematic's impact and
 * timeout. While a cinematic exists, camera() computes the view from its age in game ticks, and
 * the other handlers freeze movement input, hide the hand and GUI layers, narrow the field of view
 * and draw letterbox bars. Logging out clears all of it.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.newspells.ConcordPackets;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Client interaction: fixed commands, HUD timing, input suppression and cinematic camera rendering. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ConcordClient {
    /** Persistent menu / cancel key. Default K. */
    public static final KeyMapping MENU = key("concord", GLFW.GLFW_KEY_K);
    /** Bind for the cast key. Default Y. */
    public static final KeyMapping CAST = key("concord_cast", GLFW.GLFW_KEY_Y);
    /**
     * Last received state. It is null before the first packet and after logout, and active()
     * treats null as no session.
     */
    static ConcordPackets.State state;
    /**
     * Spell id used for cast requests. state() keeps it only while it is still listed in the
     * state's spells; otherwise it becomes the first spell, or the empty string when there are
     * none.
     */
    static String selected = "";
    private record Seen(ConcordPackets.Link link, long tick) {}
    /**
     * Link packets keyed by session, each stamped with the client tick it arrived on. tick() drops
     * entries that have not been refreshed for more than 60 ticks.
     */
    private static final Map<UUID, Seen> LINKS = new HashMap<>();
    private record Poses(List<PlaybackHandle> clips, long until) {}
    /**
     * Join animation handles per session. They are cancelled when ticks reaches until, set 78
     * ticks after the cinematic packet, or earlier when the session ends.
     */
    private static final Map<UUID, Poses> POSES = new HashMap<>();
    /**
     * Counts client ticks that have a player and level and are not paused. It drives link expiry,
     * pose expiry and the hold interval, while the cinematic runs on level game time instead.
     */
    private static long ticks;
    /**
     * Whether casting counted as down on the previous tick, so that each press and each release is
     * sent exactly once.
     */
    private static boolean held;
    /**
     * Only participants get a movie, and a new cinematic replaces the old one through stopMovie().
     */
    private static Movie movie;
    /**
     * Cinematic age boundaries for the legs, arms and face framings and the end. phase(), camera()
     * and fov() compare against matching literals rather than these fields.
     */
    public static final int LEGS = 88;
    public static final int ARMS = 106;
    public static final int FACE = 124;
    public static final int FINISH = 144;

    /** Camera pose. */
    public record Shot(Vec3 at, float yaw, float pitch) {}

    /** State of one running cinematic. */
    private static final class Movie {
        /**
         * born is the packet's start game time and start is the camera pose when the movie began.
         */
        final ConcordPackets.Cinematic packet; final double born; final Shot start;
        final List<PlaybackHandle> clips = new ArrayList<>(); final Vec3 side;
        /**
         * ended stays -1 while the movie runs and becomes the game time of endMovie(). last is the
         * most recent shot and exit freezes it as the source of the blend back. impact marks that
         * the shake has fired, and facing is the pilot yaw captured at the end.
         */
        double ended = -1; Shot last, exit; boolean impact, joined; float facing;
        Movie(ConcordPackets.Cinematic packet, double born, Shot start) {
            this.packet = packet; this.born = born; this.last = start; this.start = start;
            ClientLevel level = Minecraft.getInstance().level; var a = level.getEntity(packet.first());
            var b = level.getEntity(packet.second());
            // side is the horizontal perpendicular of the line from the first caster to the
            // second. For example, build (3,0,4) gives (4,0,-3), which normalises to (0.8,0,-0.6).
            // A missing caster gives (1,0,0). A zero-length build normalises to zero, so the
            // length check falls back to (1,0,0).
            Vec3 build = a != null && b != null ? b.position().subtract(a.position()) : new Vec3(0, 0, 1);
            Vec3 s = new Vec3(build.z, 0, -build.x).normalize();
            side = s.lengthSqr() < 0.1 ? new Vec3(1, 0, 0) : s;
        }
    }

    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.arcana." + name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            code, "key.categories.arcana");
    }

    /**
     * True only once a state exists and its session differs from ConcordPackets.NONE.
     */
    public static boolean active() { return state != null && !state.session().equals(ConcordPackets.NONE); }
    public static boolean cinematicActive() { return movie != null; }
    public static boolean co(Entity e) { return ConcordPackets.clientCo(e); }
    /**
     * Packet wiring is deferred through enqueueWork. It routes state, link and cinematic packets
     * to the private handlers below.
     */
    @SubscribeEvent public static void setup(FMLClientSetupEvent e) { e.enqueueWork(() -> {
        ConcordPackets.receivers(ConcordClient::state, ConcordClient::link);
        ConcordPackets.cinematicReceiver(ConcordClient::cinematic);
    }); }
    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) { e.register(MENU); e.register(CAST); }

    /**
     * A pending state always opens a fresh ConcordScreen. Otherwise an open screen closes when the
     * session is NONE or health is exactly 0, and is refreshed in every other case.
     */
    private static void state(ConcordPackets.State s) {
        state = s; if (!s.spells().contains(selected))
            selected = s.spells().isEmpty() ? "" : s.spells().getFirst();
        Minecraft mc = Minecraft.getInstance();
        if (s.pending() && mc.player != null) mc.setScreen(new ConcordScreen());
        else if (mc.screen instanceof ConcordScreen screen) {
            if (s.session().equals(ConcordPackets.NONE) || s.health() == 0) mc.setScreen(null);
            else screen.refresh();
        }
        if (!s.message().isEmpty() && mc.player != null) mc.player.displayClientMessage(s.messageText(), true);
        // A movie that ended joined is discarded once the session is gone. Any other movie keeps
        // running until camera() or tick() ends it.
        if (s.session().equals(ConcordPackets.NONE) && movie != null && movie.joined) stopMovie();
    }
    private static void link(ConcordPackets.Link l) {
        // The arrival tick is stored for expiry in tick(). ConcordAvatar hears about active and
        // inactive links alike.
        if (l.active()) LINKS.put(l.session(), new Seen(l, ticks)); else LINKS.remove(l.session());
        ConcordAvatar.link(l);
    }

    /**
     * Before any state arrives, or without a connection, the request is dropped without notice.
     */
    public static void send(String action, String spell) {
        if (state == null || Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new ConcordPackets.Request(state.session(), action, spell));
    }

    private static void cinematic(ConcordPackets.Cinematic c) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for another dimension are ignored. An ending packet cancels that session's
        // poses, but it ends the local movie only when the session matches.
        if (mc.level == null || !mc.level.dimension().location().equals(c.dimension())) return;
        ConcordAvatar.cinematic(c);
        if (c.ending()) {
            endPoses(c.session());
            if (movie != null && movie.packet.session().equals(c.session()))
                endMovie(c.joined());
            return;
        }
        if (mc.player == null) return;
        // Only the two casters get a camera movie, but every viewer plays the join animation on
        // both of them, mirrored for the second caster.
        boolean participant = mc.player.getId() == c.first() || mc.player.getId() == c.second();
        if (participant) {
            stopMovie();
            Camera cam = mc.gameRenderer.getMainCamera();
            // The current camera pose becomes both start and last, so an immediate exit still has
            // a shot to blend from.
            movie = new Movie(c, c.started(), new Shot(cam.getPosition(), cam.getYRot(), cam.getXRot()));
        }
        // Existing poses for this session are cancelled first, so a repeated packet does not stack
        // animations.
        endPoses(c.session());
        List<PlaybackHandle> clips = new ArrayList<>();
        PalAnimationService pal = PalAnimationService.INSTANCE;
        for (int id : new int[]{c.first(), c.second()}) {
            // A caster that is not loaded or not living gets no clip. A failed play is swallowed,
            // so one caster's failure does not block the other.
            if (mc.level.getEntity(id) instanceof LivingEntity living) try {
                clips.add(pal.play(living, "arcana:concord_join", AnimationOptions.builder()
                    .layer("arcana:concord").priority(760).mirrored(id == c.second())
                    .blendIn(6).blendOut(10).build()));
            } catch (IllegalArgumentException | IllegalStateException ignored) { /* animation could not be played */ }
        }
        POSES.put(c.session(), new Poses(clips, ticks + 78));
    }
    private static void endPoses(UUID session) {
        // Removing before cancelling makes a second call for the same session do nothing.
        Poses poses = POSES.remove(session); if (poses == null) return;
        for (PlaybackHandle clip : poses.clips()) PalAnimationService.INSTANCE.cancel(clip);
    }
    private static void endMovie(boolean joined) {
        // This marks the end only once. ended falls back to 0 without a level, and facing comes
        // from the pilot avatar, or from the player when there is no pilot. The movie object stays
        // so that camera() can play out the exit or the reveal.
        if (movie == null || movie.ended >= 0) return;
        Minecraft mc = Minecraft.getInstance();
        movie.ended = mc.level == null ? 0 : mc.level.getGameTime();
        movie.exit = movie.last; movie.joined = joined;
        var pilot = ConcordAvatar.pilot(mc.player); movie.facing = pilot == null ? mc.player.getYRot() : pilot.getYRot();
        for (PlaybackHandle clip : movie.clips) PalAnimationService.INSTANCE.cancel(clip); movie.clips.clear();
    }
    /**
     * Unlike endMovie(), this drops the movie at once and also cancels its session's poses.
     */
    private static void stopMovie() {
        if (movie != null) {
            endPoses(movie.packet.session());
            for (PlaybackHandle clip : movie.clips) PalAnimationService.INSTANCE.cancel(clip);
        }
        movie = null;
    }
    private static double age(float partial) {
        // Example: with born at 1000, game time 1090 and partial 0.5, the age is 90.5.
        Minecraft mc = Minecraft.getInstance(); return movie != null && mc.level != null ? (double) mc.level.getGameTime() + partial - movie.born : 0;
    }
    /** @return none/side/orb_push/whiteout/legs/arms/face/interrupted */
    public static String phase() {
        // An unjoined ended movie reports interrupted at any age. Otherwise the age decides, so
        // age 75 gives orb_push and age 100 gives legs.
        if (movie == null) return "none"; if (movie.ended >= 0 && !movie.joined) return "interrupted";
        double t = age(0); return t < 70 ? "side" : t < 78 ? "orb_push" : t < 88 ? "whiteout"
            : t < 106 ? "legs" : t < 124 ? "arms" : "face";
    }
    public static boolean reveal(Entity e) {
        // Only the local player's pilot avatar is revealed, and only in a joined movie from age 88
        // on.
        if (movie == null || !movie.joined || age(0) < 88) return false;
        return e == ConcordAvatar.pilot(Minecraft.getInstance().player);
    }
    public static float revealFacing() { return movie == null ? 0 : movie.facing; }
    /**
     * This uses the caller's age rather than age(), so the orb's own clock decides.
     */
    public static boolean hideOrb(UUID session, double age) {
        return movie != null && movie.packet.session().equals(session) && movie.joined && age >= 88;
    }
    public static Shot camera(float partial, Shot ordinary) {
        Minecraft mc = Minecraft.getInstance();
        // A null result means the ordinary camera is used. Leaving the dimension, reaching age 144
        // or the player dying stops the movie.
        if (movie == null || mc.level == null || mc.player == null) return null;
        if (!mc.level.dimension().location().equals(movie.packet.dimension())) { stopMovie(); return null; }
        double t = age(partial); if (t >= 144 || !mc.player.isAlive()) { stopMovie(); return null; }
        if (movie.ended >= 0 && !movie.joined) {
            // Example: 7 game ticks after the end, f is 7/14 = 0.5. At 14 ticks the blend is
            // complete and the movie is dropped.
            double f = ((double) mc.level.getGameTime() + partial - movie.ended) / 14; if (f >= 1) { stopMovie(); return null; }
            return movie.last = blend(movie.exit, ordinary, ArtsGeometry.smooth(f));
        }
        Vec3 look, at;
        // The joined reveal frames the pilot at a different height and distance for each span:
        // .43/2.05 from age 88, 1.13/1.85 from 106 and 1.61/1.04 from 124. Within a span the
        // camera pushes in by up to .12, scaled by the pilot's scale. Example: at t=97, b is 0.5.
        if (movie.joined && t >= 88) {
            var pilot = ConcordAvatar.pilot(mc.player); if (pilot == null) { stopMovie(); return null; }
            Vec3 o = pilot.getPosition(partial); double scale = pilot.getScale();
            double h = t < 106 ? .43 : t < 124 ? 1.13 : 1.61, dist = t < 106 ? 2.05 : t < 124 ? 1.85 : 1.04;
            double b = t < 106 ? (t - 88) / 18 : t < 124 ? (t - 106) / 18 : (t - 124) / 20;
            double yaw = Math.toRadians(movie.facing);
            look = o.add(0, h * scale, 0);
            // (-sin yaw, 0, cos yaw) is Minecraft's horizontal forward vector for that yaw, so the
            // camera sits in front of the pilot.
            at = look.add(new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).scale((dist - .12 * ArtsGeometry.smooth(b)) * scale));
        } else {
            // The side view looks at the packet point raised by 1.45. The radius of 6.8 widens by
            // .9·smooth((t-18)/42). In a joined movie, smooth((t-70)/14) collapses the radius
            // toward .1 and removes the .25 lift.
            look = movie.packet.at().add(0, 1.45, 0); double blend = movie.joined ? ArtsGeometry.smooth((t - 70) / 14) : 0;
            double radius = (6.8 + .9 * ArtsGeometry.smooth((t - 18) / 42)) * (1 - blend) + .1 * blend;
            at = look.add(movie.side.scale(radius)).add(0, .25 * (1 - blend), 0);
        }
        // A block collision between the look point and the camera pulls the camera back 0.2 blocks
        // toward the look point, so it does not render inside terrain.
        BlockHitResult hit = mc.level.clip(new ClipContext(look, at, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.MISS)
            at = hit.getLocation().subtract(at.subtract(look).normalize().scale(.2));
        Shot shot = aim(at, look);
        // The shake applies only between ages 64 and 70. Its intensity is e^(-(t-64)/3) times the
        // screen-effect setting, so at t=67 it is about 0.37 of the setting.
        double intensity = t >= 64 && t < 70 ? Math.exp(-(t - 64) / 3) * mc.options.screenEffectScale().get() : 0;
        shot = new Shot(shot.at().add(ArtsGeometry.noise(t * 1.4, movie.packet.seed()) * intensity * .12,
            ArtsGeometry.noise(t * 1.6, movie.packet.seed() + 10) * intensity * .1, 0), shot.yaw(), shot.pitch());
        // last is stored so that endMovie() can blend out from the latest shot.
        movie.last = shot; return shot;
    }
    private static Shot aim(Vec3 from, Vec3 to) {
        // Yaw uses atan2(-dx, dz) and pitch is negative when looking up. For example, a target due
        // +z gives yaw 0.
        Vec3 d = to.subtract(from); return new Shot(from,
            (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
            (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }
    private static Shot blend(Shot a, Shot b, double f) {
        // wrapDegrees turns yaw the short way. From 170 to -170, the yaw moves by +20 rather than
        // -340.
        return new Shot(ArtsGeometry.lerp(a.at(), b.at(), f), a.yaw() + Mth.wrapDegrees(b.yaw() - a.yaw()) * (float) f,
            (float) (a.pitch() + (b.pitch() - a.pitch()) * f));
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        // ConcordAura ticks even without a player and while paused. Everything after the guard
        // does not.
        ConcordAura.tick(); Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.isPaused()) return;
        ticks++;
        // Expired entries are collected before removal so the map is not changed while it is being
        // streamed. ConcordAvatar receives a copy of each expired link flagged inactive.
        for (Map.Entry<UUID, Seen> entry : LINKS.entrySet().stream().filter(it -> ticks - it.getValue().tick > 60).toList()) {
            LINKS.remove(entry.getKey());
            ConcordPackets.forgetClientCo(entry.getValue().link.partner());
            ConcordAvatar.link(new ConcordPackets.Link(entry.getValue().link.session(),
                entry.getValue().link.pilot(), entry.getValue().link.partner(),
                entry.getValue().link.dimension(), entry.getValue().link.pilotId(),
                entry.getValue().link.partnerId(), entry.getValue().link.first(),
                entry.getValue().link.second(), entry.getValue().link.name(), false));
        }
        for (var due : POSES.entrySet().stream().filter(it -> ticks >= it.getValue().until()).map(Map.Entry::getKey).toList())
            endPoses(due);
        // Each buffered press refreshes the state and opens the screen, but only in an active
        // session and not after a movie has ended.
        while (MENU.consumeClick()) if (active() && (movie == null || movie.ended < 0)) {
            send("refresh", "");
            mc.setScreen(new ConcordScreen());
        }
        // Casting needs a non-pending session with health above 0, a selected spell, no screen and
        // no movie.
        boolean down = active() && !state.pending() && state.health() > 0 && !selected.isEmpty() && CAST.isDown()
            && mc.screen == null && movie == null;
        // The press edge sends cast and every third tick while held sends hold. The release edge
        // sends release, and opening a screen or starting a movie also counts as a release.
        if (down && !held) send("cast", selected);
        if (down && ticks % 3 == 0) send("hold", "");
        if (!down && held) send("release", "");
        held = down;
        if (movie != null && movie.ended < 0) {
            // The impact shake fires once, at age 64. A movie still unended at age 82 ends
            // unjoined, and because endMovie() runs only once, a later ending packet cannot turn
            // it into a join.
            double t = age(0); if (t >= 64 && !movie.impact) {
                movie.impact = true; ArtsShake.add(movie.packet.at(), 2f, 16, 10); }
            if (t >= 82) endMovie(false);
        }
    }

    @SubscribeEvent public static void movement(MovementInputUpdateEvent e) {
        // Movement, jump and sneak input are zeroed for the whole movie, including its exit blend.
        if (movie == null) return; e.getInput().forwardImpulse = 0; e.getInput().leftImpulse = 0;
        e.getInput().jumping = false; e.getInput().shiftKeyDown = false;
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void renderPlayer(RenderPlayerEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        // During an interrupted exit in first person, the local player is hidden while the camera
        // is within 2 blocks of their eyes (squared distance under 4).
        if (movie != null && movie.ended >= 0 && !movie.joined && e.getEntity() == mc.player
                && mc.options.getCameraType().isFirstPerson()
                && mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(mc.player.getEyePosition(e.getPartialTick())) < 4) {
            e.setCanceled(true); return;
        }
        if (ConcordAvatar.whitePlayer(e) || ConcordAvatar.revealPlayer(e) || co(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent public static void hand(RenderHandEvent e) { if (cinematicActive()) e.setCanceled(true); }
    @SubscribeEvent public static void hudLayer(RenderGuiLayerEvent.Pre e) { if (cinematicActive()) e.setCanceled(true); }
    @SubscribeEvent public static void fov(ViewportEvent.ComputeFov e) {
        // FOV is only overridden when the configured FOV is in use, and interrupted movies keep
        // it. The value is 52 before age 88, then 34, 38 and 34 for legs, arms and face.
        if (movie == null || !e.usedConfiguredFov()) return; double t = age((float) e.getPartialTick());
        if (movie.ended >= 0 && !movie.joined) return;
        e.setFOV(t < 88 ? 52 : t < 106 ? 34 : t < 124 ? 38 : 34);
    }
    @SubscribeEvent public static void gui(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        GuiGraphics g = e.getGuiGraphics(); int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        if (movie != null) {
            double t = age(0), enter = ArtsGeometry.smooth(t / 6);
            double exit = movie.ended >= 0 && !movie.joined ? 1 - ArtsGeometry.smooth((mc.level.getGameTime() - movie.ended) / 14) : 1;
            // Bars grow to 9% of the screen height over the first 6 ticks and shrink over 14 ticks
            // of an interrupted exit. Example: at a height of 240, each bar is (int)21.6 = 21
            // pixels.
            int bar = (int) (h * .09 * enter * exit); g.fill(0, 0, w, bar, 0xff000000); g.fill(0, h - bar, w, h, 0xff000000);
            // In joined movies, a white overlay rises from age 78 over 2 ticks and disappears at
            // 88, when the reveal begins. The flash value goes into the alpha byte.
            double flash = movie.joined && t >= 78 && t < 88 ? ArtsGeometry.smooth((t - 78) / 2) : 0;
            if (flash > 0) g.fill(0, 0, w, h, ((int) (flash * 255)) << 24 | 0xffffff);
            if (movie.joined && t >= 124 && active() && state.health() > 0) {
                Component name = ConcordAvatar.nameText(mc.player);
                ArcanaDraw.text(g, name, (w - mc.font.width(name)) / 2, h - bar - 20, 0xfff4df);
            }
        }
        // The status box is skipped during any movie and whenever there is no active, non-pending
        // session with health above 0.
        if (movie != null || !active() || state.pending() || state.health() <= 0) return;
        int x = w - 170, y = 12;
        try (HudLayout.Scope box = HudLayout.at(g, HudElements.CONCORD_STATUS, x, y, 154, 55)) {
            // HudLayout decides whether the box is shown. When it is hidden, nothing is drawn, and
            // the scope still closes through the try block.
            if (!box.shown()) return;
            ArcanaDraw.text(g, Component.translatable(state.pilot()
                    ? "arcana.hud.concord.status.pilot" : "arcana.hud.concord.status.co_caster",
                ConcordAvatar.nameText(mc.player), String.valueOf(state.ticks() / 20)), x, y, 0xffdbc18a);
            // The divisor is at least 1, so a maximum of 0 does not divide by zero.
            ArcanaDraw.bar(g, x, y + 13, 154, 3, state.health() / Math.max(1, state.maximum()), 0xff77d6b5);
            ArcanaDraw.small(g, Component.translatable("arcana.hud.concord.health",
                String.valueOf((int) state.health()), String.valueOf((int) state.maximum())), x, y + 22, 0xffe4ddd3);
            ArcanaDraw.small(g, Component.translatable("arcana.hud.concord.magicule",
                String.valueOf((int) state.ownMana()), String.valueOf((int) state.partnerMana())), x, y + 34, 0xff99929f);
            ArcanaDraw.small(g, Component.translatable("arcana.hud.concord.keys",
                MENU.getTranslatedKeyMessage(), CAST.getTranslatedKeyMessage()), x, y + 46, 0xff99929f);
        }
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Every piece of static Concord client state is reset, so the next connection starts with
        // no session, selection, links, animations or held key.
        stopMovie(); for (UUID session : List.copyOf(POSES.keySet())) endPoses(session);
        state = null;
        selected = ""; LINKS.clear(); ConcordPackets.clearClient(); ConcordAvatar.clear(); ConcordAura.clear(); held = false;
    }
    private ConcordClient() {}
}
