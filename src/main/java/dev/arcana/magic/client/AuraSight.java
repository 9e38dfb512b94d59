/*
 * Draws magical auras in the world from NeoForge client events, all of them acting on one shared
 * instance. Each frame at the after-particles stage, the draw step gathers nearby players and
 * EP-carrying mobs into per-UUID Aura records. It turns each record into a Frame of stage weights
 * derived from a logarithmic EP strength, then paints the layers in fixed batches, back to front.
 * The client tick traces sight lines that decide whether the ember and heart show through walls.
 * Server reports of farther presences arrive through a callback installed at setup and are drawn
 * as through-wall columns that glide between reports. A per-frame map of what was drawn backs
 * debug() and surges(), and all state is dropped on logout or when the level changes.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.server.MobSoul;
import dev.arcana.magic.server.PresenceSense;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client rendering of auras: flames around nearby players and mobs whose size
 * and stage grow with their EP, charge and surge effects, and see-through
 * columns for presences the server reports from further away.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AuraSight {

    /**
     * The one instance that the static event handlers forward to, and that setup hands to
     * PresenceSense as the far-report callback.
     */
    public static final AuraSight INSTANCE = new AuraSight();


    private AuraSight() {}

    /**
     * The feature name handed to Guard and GuardClient with every wrapped call.
     */
    static final String FEATURE = "Aura Sight";

    /** Lower bound of the range at which player auras are seen. */
    private static final double PLAYER_RANGE = 64;
    /** Upper bound of the range at which player auras are seen. */
    private static final double MIGHTY_RANGE = 160;
    /** Range at which mob auras are seen. */
    private static final double MOB_RANGE = 48;
    /** Minimum range at which a charging player's aura is seen. */
    private static final double CHARGE_RANGE = 48;
    /** Distance beyond which far columns are drawn scaled in toward the camera. */
    private static final double PULL = 96;
    /** Conservative render budget for close distinguishable presences. */
    private static final int MOST_PLAYERS = 64, MOST_MOBS = 48;
    /** Fade-in time of an aura, its fade-out once unseen, and the fade-out of a far presence, in ticks. */
    private static final double GROW = 18, FADE = 10, FAR_FADE = 16;
    /** Depth-tested materials for the near aura. */
    private static final RenderType BODY = RebirthGeometry.material("aura_sight_tongue"),
            FLAME = RebirthGeometry.glow("aura_sight_tongue"),
            WISP = RebirthGeometry.glow("aura_sight_wisp"),
            ORB = RebirthGeometry.glow("light_orb"),
            RING = RebirthGeometry.glow("ring");
    /** Draw-through twins, visible behind walls. */
    private static final RenderType INNER = xray("aura_sight_tongue"),
            INNER_ORB = xray("light_orb"),
            BEAM = xray("aura_sight_wisp");
    /** The far column's translucent body, and the block atlas for debris. */
    private static final RenderType BEAM_BODY = xray("aura_sight_wisp", false),
            DEBRIS = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);

    /**
     * A near presence, kept across frames by UUID so that fade-in and fade-out timing survives
     * between frames; note refreshes it, draw reads it, and sightLines writes clear.
     */
    private static final class Aura {

        final UUID id;
        /**
         * Derived from the UUID, so each aura's hashed offsets for flames, wisps, rings and so on
         * stay the same from frame to frame.
         */
        final int seed;
        final boolean mob;
        /**
         * Both are in game ticks, including the partial tick: born is when the record was created,
         * and seen is the last time note refreshed it.
         */
        double born, seen;
        /** The last frame that gathered this presence. */
        long frame;
        double x, y, z, width, height;
        /**
         * A flareAge or burst of -1 means no flare or burst is running; note resets all of these
         * every gather, and only players with a live surge fill them in again.
         */
        double charge, flare, flareAge = -1, burst = -1;
        /**
         * soul is a packed 0xRRGGBB colour, masked to 24 bits in note.
         */
        int ep, soul;
        int tier;
        /**
         * sighted records whether the viewer's aura sight put this aura in view, and not just a
         * charge. clear starts true, so a new aura shows its ember and heart before the first tick
         * traces its sight line.
         */
        boolean self, sighted, clear = true;

        Aura(UUID id, boolean mob, double now) {
            this.id = id;
            this.mob = mob;
            this.seed = id.hashCode();
            born = now;
        }
    }

    /** A presence reported by the server from beyond the local view. */
    private static final class Distant {

        /**
         * Keyed by this id in the far map and in the debug map as "far:" plus the id.
         */
        final UUID id;
        final int seed;
        /**
         * The glide's starting point, which is where the column stood when the latest report
         * arrived.
         */
        double px, py, pz;
        /**
         * The glide's target, the position in the latest report.
         */
        double x, y, z;
        /**
         * at is the tick of the latest report and born the tick the record was made; gone is -1
         * while the server still reports the presence, and otherwise the tick its fade-out began.
         */
        double at, born, gone = -1;
        int ep, soul;
        float height;

        Distant(UUID id, double now) {
            this.id = id;
            this.seed = id.hashCode();
            born = now;
        }
    }

    /** Aura strength from EP, on a logarithmic scale. */
    static double power(int ep) {
        // Zero for EP of 10 or less; 1,000 EP gives (3 - 1) / 5 = 0.4, and 1,000,000 EP gives 1.0.
        // The cap of 1.2 is reached at 10^7 EP.
        return Math.clamp((Math.log10(Math.max(1, ep)) - 1) / 5, 0, 1.2);
    }

    /**
     * Each stage's argument runs from 0 at its lower strength to 1 at the upper one: seep over
     * 0.26–0.50, blaze over 0.48–0.72, overwhelm over 0.70–0.90 and crown over 0.78–1.00. The
     * stages overlap, so one grows in as the last finishes.
     */
    static double seep(double m) { return ArtsGeometry.smooth((m - 0.26) / 0.24); }
    static double blaze(double m) { return ArtsGeometry.smooth((m - 0.48) / 0.24); }
    static double over(double m) { return ArtsGeometry.smooth((m - 0.70) / 0.20); }
    static double crown(double m) { return ArtsGeometry.smooth((m - 0.78) / 0.22); }
    /**
     * Storm and titan ramp over narrow windows, 0.816–0.846 and 0.905–0.940, so they switch on
     * almost at a threshold.
     */
    static double storm(double m) { return ArtsGeometry.smooth((m - 0.816) / 0.03); }
    static double titan(double m) { return ArtsGeometry.smooth((m - 0.905) / 0.035); }

    /** Height of the ember at the body's heart, by strength and body height. */
    static double ember(double m, double height) {
        // The body scale is 1 for a 1.8-high body. It is clamped to 0.4 for anything 0.72 high or
        // less, and to 1.6 for anything 2.88 high or more.
        return (0.13 + 0.42 * ArtsGeometry.smooth(m / 0.85)) * Math.clamp(height / 1.8, 0.4, 1.6);
    }

    /** Where the heart burns: a chest, by the body's rough proportions. */
    private static double chest(double height, double width) {
        // A 1.8 × 0.6 player gets 0.6 × 1.8 = 1.08. A body more than 1.4 times as wide as it is
        // high, such as one 1.4 wide and 0.9 high, drops to half its height, here 0.45.
        return height * (width > height * 1.4 ? 0.5 : 0.6);
    }

    /** One aura's measurements for the current frame, relative to the camera. */
    private record Frame(Aura a, double cx, double cy, double cz, double presence, double m, double seep,
                         double blaze, double over, double crown, double storm, double titan,
                         double charge, double erupt, double near, double distance, boolean lod) {}

    /**
     * Near auras by entity UUID. Entries are added by note and removed in draw once they have
     * faded after going ungathered.
     */
    private final Map<UUID, Aura> auras = new HashMap<>();
    /**
     * Far presences by UUID. Entries are filled by the server callback and removed in distant once
     * their fade-out ends.
     */
    private final Map<UUID, Distant> far = new HashMap<>();
    /**
     * Reused every frame: cleared, filled with one Frame per visible aura, then sorted by distance
     * before painting.
     */
    private final List<Frame> frames = new ArrayList<>();
    /**
     * A LinkedHashMap, so the debug output keeps painting order: near auras back to front, then
     * far columns.
     */
    private final Map<String, Object> drawn = new LinkedHashMap<>();
    /**
     * The level the state belongs to; draw compares it with the client's level to reset on a world
     * change.
     */
    private ClientLevel level;
    /**
     * Counts draw calls. note stamps it on every aura it refreshes, so draw can tell which auras
     * were gathered this frame.
     */
    private long frameNo;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the assignment to the main thread after setup; from then on each far
        // report reaches the private far method.
        event.enqueueWork(() -> PresenceSense.client = INSTANCE::far);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage is ignored, so the aura is drawn once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> INSTANCE.draw(event));
    }

    /** Sight-lines are traced on the client tick rather than every frame. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Tracing every aura's chest each tick is far cheaper than doing it every frame; draw only
        // reads the resulting clear flags.
        Guard.run(FEATURE, INSTANCE::sightLines);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Guard.always is used so the reset is requested even if something else failed, and no
        // aura or far column carries into the next server.
        Guard.always(FEATURE, INSTANCE::clear);
    }

    private void clear() {
        // Also forgets the level, so the next draw adopts whatever level the client then holds.
        auras.clear(); far.clear(); frames.clear(); drawn.clear(); level = null;
    }

    /** A snapshot of what was drawn in the last frame. */
    public Map<String, Object> debug() {
        // Map.copyOf gives an unmodifiable shallow copy; the per-entry maps inside are the same
        // objects, but draw builds new ones each frame.
        return Map.copyOf(drawn);
    }

    /** The drawn entries whose aura was charging in the last frame. */
    public Map<String, Object> surges() {
        // Only near entries carry a "charge" key, and round boxes it as a Double, so far entries
        // and auras with no charge are left out.
        var out = new LinkedHashMap<String, Object>();
        for (var e : drawn.entrySet())
            if (e.getValue() instanceof Map<?, ?> m
                    && m.get("charge") instanceof Double c && c > 0) out.put(e.getKey(), m);
        return out;
    }

    // ===== far awareness =====================================================

    /** Takes in the server's report of presences beyond the local view. */
    private void far(PresenceSense.Far packet) {
        // Without a level there is no game time to stamp the report with, so the report is
        // dropped.
        var client = Minecraft.getInstance();
        if (client.level == null) return;
        double now = client.level.getGameTime();
        var present = new HashSet<UUID>();
        for (var s : packet.seen()) {
            present.add(s.id());
            var d = far.get(s.id());
            // A record is reused while still reported, or if its fade-out started no more than 16
            // ticks ago. Past that, it is replaced by a fresh record that fades in again.
            if (d != null && (d.gone < 0 || now - d.gone <= FAR_FADE)) {
                // Start the next glide from where the column currently stands.
                double k = Math.clamp((now - d.at) / 20.0, 0, 1);
                d.px += (d.x - d.px) * k;
                d.py += (d.y - d.py) * k;
                d.pz += (d.z - d.pz) * k;
            } else {
                // A new presence starts its glide at its reported spot, so it appears in place
                // instead of sliding in.
                d = new Distant(s.id(), now);
                d.px = s.x();
                d.py = s.y();
                d.pz = s.z();
                far.put(s.id(), d);
            }
            d.x = s.x();
            d.y = s.y();
            d.z = s.z();
            d.at = now;
            d.ep = s.ep();
            d.soul = s.soul();
            d.height = s.height();
            // Being reported again cancels a fade-out, including one started by draw when aura
            // sight lapsed.
            d.gone = -1;
        }
        // Presences left out of this report start fading; ones already fading keep their original
        // start tick.
        for (var d : far.values()) if (!present.contains(d.id) && d.gone < 0) d.gone = now;
    }

    // ===== gathering =========================================================

    /** Marks each aura whose chest is in clear view of the camera. */
    private void sightLines() {
        var client = Minecraft.getInstance();
        // Only auras already gathered by draw are traced; the camera comes from the game renderer,
        // as no render event is at hand on a tick.
        if (client.level == null || client.player == null || auras.isEmpty()) return;
        Vec3 eye = client.gameRenderer.getMainCamera().getPosition();
        for (var a : auras.values()) {
            // Uses the position note interpolated on the last frame, raised to the chest height
            // from chest().
            var chest = new Vec3(a.x, a.y + chest(a.height, a.width), a.z);
            // Too close to be hidden.
            if (chest.distanceToSqr(eye) < 4.0) {
                a.clear = true;
                continue;
            }
            // A visual-shape clip that ignores fluids, with the player as the collision context;
            // only an unobstructed ray, a MISS, counts as clear.
            a.clear = client.level.clip(new ClipContext(eye, chest, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                    client.player)).getType() == HitResult.Type.MISS;
        }
    }

    private Aura note(UUID id, boolean mob, LivingEntity entity, float partial, int ep, int soul,
                      double width, boolean self, double now) {
        // Refreshes or creates the aura for one entity and returns it, so gather can add the
        // charge and sighted state on top.
        var aura = auras.get(id);
        if (aura == null) { aura = new Aura(id, mob, now); auras.put(id, aura); }
        // Interpolated between the previous and current tick positions with the frame's partial
        // tick, so the aura follows the body smoothly.
        aura.x = Mth.lerp(partial, entity.xo, entity.getX());
        aura.y = Mth.lerp(partial, entity.yo, entity.getY());
        aura.z = Mth.lerp(partial, entity.zo, entity.getZ());
        aura.width = width;
        aura.height = entity.getBbHeight();
        aura.ep = ep;
        // Drops any bits above the 24 colour bits, so the alpha byte later set in put is never
        // mixed into the RGB channels.
        aura.soul = soul & 0xFFFFFF;
        aura.self = self;
        // Charge state is reset here and filled in by gather when a surge is live.
        aura.charge = 0; aura.flare = 0; aura.flareAge = -1; aura.burst = -1; aura.tier = 0;
        aura.seen = now;
        // Stamping the frame number keeps this aura at full strength in draw; auras without this
        // frame's stamp begin their fade.
        aura.frame = frameNo;
        return aura;
    }

    /**
     * The first flag gates invisible bodies (draw passes EyeClient.manaSight()); the second gates
     * sight of auras (draw passes the combined sight) and decides whether mobs are gathered at
     * all.
     */
    private void gather(Minecraft client, Vec3 eye, float partial, double now,
                        boolean sightMana, boolean canSeeAuras) {
        // Charging players are seen even without aura sight; everything else needs it.
        int players = 0;
        for (var player : client.level.players()) {
            MagicPackets.Presence info = ArcanaWorldEffects.INSTANCE.presenceOf(player.getUUID());
            // A player is skipped unless ArcanaWorldEffects has a presence for it whose entity id
            // matches this player entity, and the player is alive and not a spectator.
            if (info == null || info.entityId() != player.getId() || !player.isAlive()
                    || player.isSpectator()) continue;
            if (player.isInvisible() && !sightMana) continue;
            var live = ArcanaWorldEffects.INSTANCE.surgeLook(player.getUUID(), partial);
            double charge = live == null ? 0 : live.charge();
            // With aura sight, the range is the presence reach clamped to 64..160: a reach of 30
            // gives 64, and one of 500 gives 160. Without aura sight it is 0, so a charging player
            // is still seen within 48, and a non-charging one is skipped.
            double mightyRange = canSeeAuras ? Math.clamp(PresenceSense.reach(info.ep()), PLAYER_RANGE, MIGHTY_RANGE) : 0;
            double range = charge > 0 ? Math.max(mightyRange, CHARGE_RANGE) : mightyRange;
            if (range <= 0) continue;
            if (player.distanceToSqr(eye) > range * range) continue;
            // Counted before the cap check, so at most 64 players are noted, in the level's list
            // order, not by distance.
            players++;
            if (players > MOST_PLAYERS) break;
            // In first person the camera sits inside your own aura.
            boolean self = player == client.player && client.options.getCameraType().isFirstPerson();
            var aura = note(player.getUUID(), false, player, partial, info.ep(), info.soulColor(),
                    player.getBbWidth(), self, now);
            // Without aura sight, a noted player is unsighted, so draw shows it only at its charge
            // strength.
            aura.sighted = canSeeAuras;
            if (live != null) {
                aura.charge = live.charge(); aura.flare = live.flare();
                aura.flareAge = live.flareAge(); aura.burst = live.burst(); aura.tier = live.tier();
            }
        }
        // Mobs need aura sight; charging counts only for players.
        if (!canSeeAuras) return;

        // The nearest mobs carrying a soul with EP.
        var mobs = client.level.getEntitiesOfClass(Mob.class, new AABB(eye, eye).inflate(MOB_RANGE),
                candidate -> candidate.isAlive() && (!candidate.isInvisible() || sightMana)
                        && candidate.distanceToSqr(eye) < MOB_RANGE * MOB_RANGE);
        // Sorted nearest first, so the 48-mob cap keeps the closest ones.
        mobs.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(eye)));
        int visibleMobs = 0;
        for (var mob : mobs) {
            if (visibleMobs >= MOST_MOBS) break;
            // Mobs without a soul interface or with no EP are skipped and do not count toward the
            // cap.
            if (!(mob instanceof MobSoul soul) || soul.arcana$ep() <= 0) continue;
            visibleMobs++;
            // The wither's aura is sized to at least three times its scale.
            double width = mob instanceof WitherBoss
                    ? Math.max(mob.getBbWidth(), 3f * mob.getScale()) : mob.getBbWidth();
            // Mob colour and EP come from the MobSoul accessors; mobs are always sighted and never
            // self.
            var aura = note(mob.getUUID(), true, mob, partial, soul.arcana$ep(), soul.arcana$soulColor(), width,
                    false, now);
            aura.sighted = true;
        }
    }

    // ===== the paint =========================================================

    private void draw(RenderLevelStageEvent event) {
        // Gathers, measures, paints and records the debug map, in that order; the painting needs
        // the frames list, and distant needs it too, to skip presences already drawn up close.
        var client = Minecraft.getInstance();
        if (client.level == null) return;
        // A different level means every stored UUID and position is stale, so all state is dropped
        // before gathering.
        if (client.level != level) { clear(); level = client.level; }
        frameNo++;
        // Cleared up front, so the debug map only describes what this frame paints.
        drawn.clear();

        Vec3 camera = event.getCamera().getPosition();
        Quaternionf look = event.getCamera().rotation();
        Matrix4f pose = event.getPoseStack().last().pose();
        // The partial tick without pausing; combined with game time it gives a continuous clock
        // for all animation.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = (double) client.level.getGameTime() + partial;
        var eyeManaSight = EyeClient.manaSight();
        // True with either source of sight: MagicClient's aura sight or the eye's mana sight.
        boolean sightMana = MagicClient.INSTANCE.canSeeAuras() || eyeManaSight;

        // The eye's mana sight alone lets invisible bodies show, while either kind of sight
        // enables auras and mobs.
        gather(client, camera, partial, now, eyeManaSight, sightMana);

        frames.clear();
        // Walks the map through its iterator so faded auras can be removed in place.
        for (var iterator = auras.values().iterator(); iterator.hasNext(); ) {
            var a = iterator.next();
            // Auras not gathered this frame fade out, then are forgotten.
            double old = a.frame == frameNo ? 0 : (now - a.seen) / FADE;
            // An aura not gathered this frame reaches old = 1 and is forgotten FADE, 10 ticks,
            // after its last gather.
            if (old >= 1) { iterator.remove(); continue; }
            // Sighted auras grow in; a charge shows at its own strength.
            double grow = ArtsGeometry.easeOut((now - a.born - 6 * ArtsGeometry.hash(a.seed, 1)) / GROW);
            // An unsighted player charging at 0.6 still has presence max(0, 0.6) = 0.6 before the
            // fade factor; an unsighted one that is not charging has none and is skipped by the
            // threshold below.
            double presence = Math.max(a.sighted ? grow : 0, a.charge) * (1 - ArtsGeometry.smooth(old));
            if (presence <= 0.003) continue;
            // A charge adds up to 0.07 of strength, so a surge can push an aura into its next
            // stage; positions from here on are relative to the camera.
            double m = power(a.ep) + 0.07 * a.charge, rel = a.y - camera.y;
            double cx = a.x - camera.x, cy = rel, cz = a.z - camera.z;
            // Eruption happens only at surge tier 2 or above, and it equals the charge.
            double erupt = a.tier >= 2 ? a.charge : 0;
            // Measured to a point 0.6 of the body's height up, roughly mid-body, rather than to
            // the feet.
            double distance = Math.sqrt(cx * cx + (cy + a.height * 0.6) * (cy + a.height * 0.6)
                    + cz * cz);
            // Fades effects at very close range: 1.9 blocks gives 0.5, and anything at 3 blocks or
            // beyond gives 1; below 0.8 blocks it holds at the 0.12 floor.
            double near = Math.clamp((distance - 0.8) / 2.2, 0.12, 1.0);
            // Past a distance that grows with the titan stage, detail is reduced.
            frames.add(new Frame(a, cx, cy, cz, presence, m, Math.max(seep(m), a.charge),
                    Math.max(blaze(m), 0.8 * a.charge), Math.max(over(m), 0.45 * erupt), crown(m),
                    storm(m), titan(m), a.charge, erupt, near, distance,
                    distance > 24 + 40 * titan(m)));
        }
        // Back to front, so nearer fire is painted over farther.
        frames.sort(Comparator.<Frame>comparingDouble(f -> -f.distance));

        // Every layer below takes a buffer, fills it for all frames and ends its batch before the
        // next one, so layers composite in this fixed order.
        var buffers = client.renderBuffers().bufferSource();
        var debris = buffers.getBuffer(DEBRIS);
        // Debris takes the whole pose, not just its matrix, because cube writes normals through
        // it.
        for (var f : frames) if (f.storm > 0) debris(debris, event.getPoseStack().last(), f, now, client);
        buffers.endBatch(DEBRIS);

        // The ground glow and the foot glow share the orb material and one batch.
        var flat = buffers.getBuffer(ORB);
        for (var f : frames) if (f.over > 0) ground(flat, pose, f, now, true);
        for (var f : frames) if (f.blaze > 0 && !f.a.self) footing(flat, pose, f, now);
        buffers.endBatch(ORB);
        // The overwhelm's spreading rings, the titan's shockwaves and the surge rings share the
        // ring material.
        var rings = buffers.getBuffer(RING);
        for (var f : frames) if (f.over > 0) ground(rings, pose, f, now, false);
        for (var f : frames) if (f.titan > 0) shockwaves(rings, pose, f, now);
        for (var f : frames) if (f.charge > 0) surgeRings(rings, pose, f, now);
        buffers.endBatch(RING);

        // The flame tongues are drawn twice: first with the body material, then with the glow
        // material in the batch that follows.
        var body = buffers.getBuffer(BODY);
        for (var f : frames) if (f.blaze > 0 && !f.a.self) tongues(body, pose, f, now, false, false);
        buffers.endBatch(BODY);
        var glow = buffers.getBuffer(FLAME);
        for (var f : frames) if (f.blaze > 0 && !f.a.self) tongues(glow, pose, f, now, true, false);
        for (var f : frames) if (f.storm > 0 && !f.a.self) tongues(glow, pose, f, now, true, true);
        for (var f : frames) if (f.titan > 0 && !f.a.self) dome(glow, pose, f, now);
        buffers.endBatch(FLAME);
        // Skipped for LOD frames: wisps. The arcs and the vortex are still drawn at any distance.
        var tech = buffers.getBuffer(WISP);
        for (var f : frames) if (f.seep > 0 && !f.a.self && !f.lod) wisps(tech, pose, f, now);
        for (var f : frames) if (f.storm > 0 && !f.a.self) arcs(tech, pose, f, now);
        for (var f : frames) if (f.titan > 0 && !f.a.self) vortex(tech, pose, f, now);
        buffers.endBatch(WISP);

        // The ember and heart show through walls only when the body is in clear view.
        var inner = buffers.getBuffer(INNER);
        // INNER and INNER_ORB ignore depth, which is why the clear flag from sightLines gates
        // them; self auras are left out, since the camera is inside.
        for (var f : frames) if (!f.a.self && f.a.clear) ember(inner, pose, f, now);
        buffers.endBatch(INNER);
        var bright = buffers.getBuffer(INNER_ORB);
        for (var f : frames) if (!f.a.self && f.a.clear) heart(bright, pose, look, f, now);
        buffers.endBatch(INNER_ORB);
        // A second orb batch for the sparks, drawn after the ember and heart; LOD frames skip it.
        var sparks = buffers.getBuffer(ORB);
        for (var f : frames) if (f.blaze > 0 && !f.a.self && !f.lod) sparks(sparks, pose, look, f, now);
        buffers.endBatch(ORB);

        // The crown's column above the head.
        var pillar = buffers.getBuffer(WISP);
        // Height grows from 6 to 16 blocks across the crown, 30% more at full overwhelm, and adds
        // 90 more blocks at full titan; the radius and opacity follow the same weights.
        for (var f : frames) if (f.crown > 0 && !f.a.self) column(pillar, pose, f.cx, f.cy + f.a.height * 1.05, f.cz,
                (6 + 10 * f.crown) * (1 + 0.3 * f.over) + 90 * f.titan, 0.16 + 0.22 * f.crown + 1.6 * f.titan,
                ArcanaWorldEffects.white(f.a.soul, 0.35), (0.42 * f.crown + 0.35 * f.titan) * f.presence, now, f.a.seed);
        buffers.endBatch(WISP);

        // Without aura sight, far presences start fading out.
        if (!sightMana) for (var d : far.values()) if (d.gone < 0) d.gone = now;
        // Runs after the near frames are built, since distant reads them to skip presences already
        // shown close.
        distant(buffers, pose, look, camera, now);

        // Every painted near aura gets a debug entry keyed by its UUID string, with values rounded
        // to three places.
        for (var f : frames) {
            var info = new LinkedHashMap<String, Object>();
            info.put("ep", f.a.ep);
            info.put("color", f.a.soul);
            info.put("mob", f.a.mob);
            info.put("self", f.a.self);
            info.put("power", round(f.m));
            // The label is the highest stage with a positive weight, checked from titan down; an
            // aura with none is an ember.
            info.put("stage", f.titan > 0 ? "titan" : f.storm > 0 ? "storm"
                    : f.over > 0 ? "overwhelming" : f.blaze > 0 ? "blaze" : f.seep > 0 ? "seeping" : "ember");
            info.put("ember", round(ember(f.m, f.a.height)));
            info.put("seep", round(f.seep));
            info.put("blaze", round(f.blaze));
            info.put("over", round(f.over));
            info.put("crown", round(f.crown));
            info.put("storm", round(f.storm));
            info.put("titan", round(f.titan));
            info.put("presence", round(f.presence));
            info.put("charge", round(f.charge));
            info.put("flare", round(f.a.flare));
            info.put("tier", f.a.tier);
            info.put("erupt", round(f.erupt));
            info.put("clear", f.a.clear);
            info.put("distance", round(f.distance));
            drawn.put(f.a.id.toString(), info);
        }
    }

    private static double round(double value) {
        // For example, 0.12345 becomes 123.45, rounds to 123, and comes back as 0.123.
        return Math.round(value * 1000) / 1000.0;
    }

    // ----- the ember -----------------------------------------------------

    /** The ember at the body's heart: an outer flame with a whiter one inside it. */
    private void ember(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        // Grows from 85% to 100% of the ember height as the aura fades in.
        double high = ember(f.m, a.height) * (0.85 + 0.15 * f.presence);
        double foot = high * 0.26;
        double breathe = 1 + 0.12 * ArtsGeometry.noise(now * 0.22, a.seed) + 0.06 * Math.sin(now * 0.9 + a.seed);
        // The ember's root sits 30% of its height below the chest, so the flame is centred on the
        // heart.
        double rooty = chest(a.height, a.width) - high * 0.30;
        double dim = (0.5 + 0.45 * ArtsGeometry.smooth(f.m)) * f.presence;
        int amber = ArcanaWorldEffects.white(a.soul, 0.20), heart = ArcanaWorldEffects.white(a.soul, 0.70);
        // The outer flame is tinted only a little toward white and drawn at 80% strength; the
        // inner one, at 62% of the height, has a different seed and is tinted mostly toward white.
        flame(consumer, pose, f.cx, f.cy + rooty, f.cz, high * breathe, foot, foot, now, a.seed,
                7, f.lod ? 4 : 6, amber, dim * 0.8);
        flame(consumer, pose, f.cx, f.cy + rooty + high * 0.05, f.cz, high * 0.62 * breathe,
                foot * 0.55, foot * 0.55, now, a.seed + 17, 6, 4, heart, dim);
    }

    /** One flame: a tapered tube whose tip sways more than its root. */
    private void flame(VertexConsumer consumer, Matrix4f pose, double x, double y, double z,
                       double high, double width, double depth, double now, int seed, int count,
                       int samples, int color, double value) {
        // count must be at least 2, since each sample's position divides by count - 1.
        var spine = new Vec3[count];
        double bow = high * 0.22, phase = ArtsGeometry.hash(seed, 3) * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            double t = i / (double) (count - 1);
            // The sway grows quadratically up the flame, so the root stays put.
            double sx = bow * t * t * Math.sin(now * 0.19 + phase + t * 2.3);
            double sz = bow * t * t * Math.cos(now * 0.15 + phase * 1.3 + t * 1.9);
            spine[i] = new Vec3(x + sx, y + high * t, z + sz);
        }
        var widths = new double[count];
        var thicknesses = new double[count];
        var values = new double[count];
        for (int i = 0; i < count; i++) {
            double t = i / (double) (count - 1);
            // Swells from the root and narrows to nothing at the tip.
            double env = Math.pow(Math.sin(Math.PI * Math.min(1.0, (t + 0.12) / 1.12)), 0.7) * Math.pow(1 - t, 0.45);
            widths[i] = width * env;
            thicknesses[i] = depth * env;
            // The opacity fades in over the first 20% of the flame and fades out from 55% to the
            // tip.
            values[i] = value * ArtsGeometry.smooth(t / 0.20) * (1 - ArtsGeometry.smooth((t - 0.55) / 0.45));
        }
        // Built around an x axis, with texture coordinates that scroll downward over time and are
        // offset per seed.
        tube(consumer, pose, spine, new Vec3(1, 0, 0), widths, thicknesses, values, color,
                -now * 0.045 + ArtsGeometry.hash(seed, 5), 1, samples, 0.55);
    }

    /** The heart: a bright billboard at the chest, with a larger soul-coloured glow once the aura seeps. */
    private void heart(VertexConsumer consumer, Matrix4f pose, Quaternionf look, Frame f, double now) {
        var a = f.a;
        // Centred exactly at the chest, sized from the same ember height the flames use.
        double rooty = chest(a.height, a.width), high = ember(f.m, a.height);
        double breathe = 1 + 0.10 * Math.sin(now * 0.21 + ArtsGeometry.hash(a.seed, 7) * 6);
        // Its alpha climbs from 90 to 150 of 255 as the strength grows, scaled by presence.
        ArcanaWorldEffects.billboard(consumer, pose, look, f.cx, f.cy + rooty,
                f.cz, (high * 0.90 + 0.05) * breathe, 0, 1,
                ArcanaWorldEffects.white(a.soul, 0.35), (int) (150 * f.presence * (0.6 + 0.4 * ArtsGeometry.smooth(f.m))));
        // This wider glow sits at about mid-body, is at least as large as the body's width, and is
        // scaled by near, so it fades when the camera is right on top of it.
        if (f.seep > 0) ArcanaWorldEffects.billboard(consumer, pose, look,
                f.cx, f.cy + a.height * 0.52, f.cz, Math.max(a.width, a.height * 0.5) * (0.7 + 0.4 * f.seep) * breathe, 0, 1, a.soul,
                (int) (100 * f.seep * f.presence * f.near));
    }

    // ----- the blaze and the overwhelm -----------------------------------

    /**
     * Tongues of flame in a ring around the body, each a tapered tube that
     * bends and flickers; they grow in number, reach and height with each stage.
     */
    private void tongues(VertexConsumer consumer, Matrix4f pose, Frame f, double now,
                         boolean glowy, boolean stormSheath) {
        var a = f.a;
        // The storm sheath is half as dense and stays closer to the body.
        int count = (int) Math.round((stormSheath ? 0.5 : 1) *
                (7 + 6 * f.blaze + 7 * f.over + 5 * f.storm + 16 * f.titan));
        // Distant auras get fewer tongues.
        if (f.lod) count = Math.max(6, count / 2);
        // The ring starts just outside half the body's width, with thin bodies treated as at least
        // 0.4 wide.
        double r0 = Math.max(a.width, 0.4) * 0.5 + 0.06;
        // How far past the body the tongue roots can spread; the titan term dominates, and the
        // sheath uses 45% of it.
        double reach = (0.08 + 0.30 * f.blaze + 0.45 * f.over + 0.35 * f.storm + 2.6 * f.titan) * (stormSheath ? 0.45 : 1);

        // Larger bodies get proportionally larger flames, within bounds.
        double worldScale = Math.clamp(a.height / 1.8, 0.5, 3.0);
        // The flames grow in with presence.
        double swell = 0.55 + 0.45 * f.presence;
        int tongueColor = stormSheath
                ? ArcanaWorldEffects.white(a.soul, 0.65)
                : glowy ? ArcanaWorldEffects.white(a.soul, 0.30) : a.soul;
        // The sheath shows only with storm or titan; every variant scales with blaze, presence and
        // near.
        double alpha = (stormSheath ? 0.50 * Math.max(f.storm, f.titan) : glowy ? 0.55 : 0.34) * f.blaze * f.presence * f.near;
        int samples = f.lod ? 5 : 7;
        for (int i = 0; i < count; i++) {
            // A distinct seed per tongue, with the sheath offset so that its tongues do not repeat
            // the main ring's.
            int s = a.seed * 31 + i * 7919 + (stormSheath ? 5003 : 0);
            // Tongues are spread evenly round the circle, each jittered by up to 0.55 of its slot.
            double angle = (i + 0.55 * ArtsGeometry.hash(s, 1)) * Math.PI * 2 / count;
            // Eruption and flares push the roots outward.
            double ring = (r0 + reach * (0.55 + 0.6 * ArtsGeometry.hash(s, 2))) * swell
                    * (1 + 0.6 * f.erupt + 0.15 * a.flare * f.charge);
            // Roots start between the feet and about a quarter of the way up the body.
            double rooty = a.height * (0.03 + 0.25 * ArtsGeometry.hash(s, 3));
            // Charge quickens the licking.
            double lickRate = (0.6 + 0.8 * ArtsGeometry.hash(s, 6)) * (1 + 0.8 * f.charge);
            double lick = 1 + 0.14 * ArtsGeometry.noise(now * 0.08 * lickRate + ArtsGeometry.hash(s, 4) * 9, s);
            // Flares lengthen the tongues; eruption shortens them.
            double cap = a.height * (0.95 + 0.35 * f.blaze + 0.55 * f.over + 0.40 * f.storm + 3.4 * f.titan)
                    * (stormSheath ? 0.75 : 1) * (0.75 + 0.4 * ArtsGeometry.hash(s, 5)) * lick * swell
                    * (1 + 0.45 * a.flare * f.charge) * (1 - 0.20 * f.erupt);
            double crook = ArtsGeometry.hash(s, 7) * Math.PI * 2;
            var normal = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            var tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            var spine = new Vec3[samples];
            for (int k = 0; k < samples; k++) {
                double t = k / (double) (samples - 1);
                // The tongue leans in toward the body as it climbs and sways sideways.
                double r = ring * (1 - 0.45 * Math.pow(t, 1.6));
                double sway = 0.2 * worldScale * Math.pow(t, 1.5) * Math.sin(now * 0.11 * lickRate + crook - t * 3);
                spine[k] = new Vec3(f.cx + normal.x * r + tangent.x * sway, f.cy + rooty + (cap - rooty) * t,
                        f.cz + normal.z * r + tangent.z * sway);
            }
            // Tongue width scales with body size through worldScale, and the sheath uses 70% of
            // it.
            double width = (0.14 + 0.14 * f.blaze + 0.10 * f.over + 0.08 * f.storm + 0.4 * f.titan)
                    * (stormSheath ? 0.7 : 1) * worldScale * (0.80 + 0.40 * ArtsGeometry.hash(s, 8));
            var tailWidths = new double[samples];
            var tailThicknesses = new double[samples];
            var alphas = new double[samples];
            for (int k = 0; k < samples; k++) {
                double t = k / (double) (samples - 1);
                // The same envelope as a single flame, with a slightly blunter root and tip.
                double tail = Math.pow(Math.sin(Math.PI * Math.min(1.0, (t + 0.10) / 1.10)), 0.8) * Math.pow(1 - t, 0.35);
                tailWidths[k] = width * tail;
                tailThicknesses[k] = width * 0.55 * tail; // flat cards
                // Fades in at the root and out toward the tip; titans keep more of the tip.
                double top = 0.45 + 0.15 * f.titan;
                // The fade-out starts at 45% of the tongue's height, moving up to 60% at full
                // titan.
                alphas[k] = alpha * ArtsGeometry.smooth(t / 0.10) * (1 - ArtsGeometry.smooth((t - top) / (1 - top)));
            }
            // Tube sides follow the tangent, so each card faces outward from the body; the glow
            // pass gets stronger edge brightening than the body pass.
            tube(consumer, pose, spine, tangent, tailWidths, tailThicknesses, alphas, tongueColor,
                    -now * 0.03 * lickRate + ArtsGeometry.hash(s, 9), 1.4, f.lod ? 4 : 6, glowy ? 0.3 : 0.12);
        }
    }

    /** Wisps drifting up and out from the body once the aura seeps. */
    private void wisps(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        // From 4 wisps as the aura starts to seep up to 14 at full seep.
        int count = (int) Math.round(4 + 10 * f.seep);
        double skin = Math.max(a.width, 0.4) * 0.5 + 0.02;
        int color = ArcanaWorldEffects.white(a.soul, 0.25);
        for (int i = 0; i < count; i++) {
            int s = a.seed * 17 + i * 104729;
            double period = 34 + 26 * ArtsGeometry.hash(s, 1);
            // Each wisp loops with its own period of 34 to 60 ticks and its own phase; u is its
            // progress through the current loop.
            double u = (now / period + ArtsGeometry.hash(s, 2)) % 1;
            double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2 + now * 0.004 * (ArtsGeometry.hash(s, 4) - 0.5);
            double start = a.height * (0.3 + 0.6 * ArtsGeometry.hash(s, 5));
            double rise = 0.6 + 0.8 * ArtsGeometry.hash(s, 6) * (1 + f.blaze);
            var out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            var trail = new ArrayList<Vec3>(6);
            for (int k = 0; k < 6; k++) {
                // The trail covers the last 0.3 of the wisp's travel, held at its start early in
                // each loop.
                double q = Math.max(0, u - 0.3 + 0.3 * k / 5.0);
                double distance = skin + 0.06 + 0.3 * q;
                double curl = 0.12 * Math.sin(q * 5 + ArtsGeometry.hash(s, 7) * 6);
                trail.add(new Vec3(f.cx + out.x * distance - out.z * curl, f.cy + start + rise * q,
                        f.cz + out.z * distance + out.x * curl));
            }
            // Fades in and out over each loop, so a wisp never vanishes at full brightness when it
            // restarts.
            double alpha = 0.85 * Math.sin(Math.PI * u) * f.seep * f.presence * f.near;
            ribbon(consumer, pose, trail, 0.04 + 0.04 * ArtsGeometry.hash(s, 8), color, alpha,
                    -now * 0.05 + ArtsGeometry.hash(s, 9));
        }
    }

    /** Sparks rising off the body and fading. */
    private void sparks(VertexConsumer consumer, Matrix4f pose, Quaternionf look,
                        Frame f, double now) {
        var a = f.a;
        // Can round to zero; blaze 0.5 with no overwhelm gives 2 sparks.
        int count = (int) Math.round(4 * f.blaze + 6 * f.over);
        double skin = Math.max(a.width, 0.4) * 0.5 + 0.15 + 0.4 * f.over;
        int color = ArcanaWorldEffects.white(a.soul, 0.55);
        for (int i = 0; i < count; i++) {
            int s = a.seed * 13 + i * 6151;
            double period = 30 + 30 * ArtsGeometry.hash(s, 1);
            // Each spark loops with its own period and phase; u rises from 0 to 1 as it climbs and
            // shrinks.
            double u = (now / period + ArtsGeometry.hash(s, 2)) % 1;
            double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2 + u * (ArtsGeometry.hash(s, 4) - 0.5) * 2;
            double reach = skin * (0.7 + 0.5 * ArtsGeometry.hash(s, 5));
            // Sparks rise from 40% of the body's height to 150% by the end of the loop, and higher
            // with overwhelm.
            double height = a.height * (0.4 + (1.1 + 0.6 * f.over) * u);
            ArcanaWorldEffects.billboard(consumer, pose, look, f.cx + Math.cos(angle) * reach, f.cy + height,
                    f.cz + Math.sin(angle) * reach, (0.03 + 0.03 * ArtsGeometry.hash(s, 6)) * (1 - 0.5 * u), 0, 1,
                    color, (int) (200 * Math.sin(Math.PI * u) * f.blaze * f.presence * f.near));
        }
    }

    /** The ground under an overwhelming aura: a steady glow, or else three rings
     *  spreading outward. Both fade as the body rises off the ground. */
    private void ground(VertexConsumer consumer, Matrix4f pose, Frame f, double now, boolean flat) {
        var a = f.a;
        // The ground height is taken from ArtsGeometry.ground, probing from half a block above the
        // feet.
        double worldGround = ArtsGeometry.ground(a.x, a.y + 0.5, a.z);
        double lift = a.y - worldGround;
        double lift8 = 6.0 + 10.0 * f.titan;
        // The effect fades as the body rises; lift8 is the lift at which it is fully faded, 6
        // blocks, growing to 16 for a titan.
        double spread = f.over * f.presence * (1.0 - ArtsGeometry.smooth(lift / lift8));
        if (spread <= 0.01) return;
        // Since f.cy is a.y minus the camera's y, this is the ground's height relative to the
        // camera, raised 0.03 so it sits just above the surface.
        double gy = worldGround - (a.y - f.cy) + 0.03;
        double skin = Math.max(a.width, 0.4) * 0.5;
        int color = ArcanaWorldEffects.white(a.soul, 0.20);
        if (flat) {
            // The radius grows with overwhelm, storm and titan; at full titan it reaches skin + 1
            // + 2.2 + 1.5 + 8, well beyond the body.
            ArcanaWorldEffects.flat(consumer, pose, f.cx, gy, f.cz, skin + 1.0 + 2.2 * f.over + 1.5 * f.storm + 8.0 * f.titan,
                    now * 0.004, color, (int) (95 * spread));
            return;
        }
        // Three rings, each with its own period and phase, slightly stacked in height, alternating
        // in spin, and fading as they spread.
        for (int i = 0; i < 3; i++) {
            int s = a.seed * 7 + i * 3571;
            double period = 46 + 18 * ArtsGeometry.hash(s, 1);
            double u = (now / period + ArtsGeometry.hash(s, 2)) % 1;
            ArcanaWorldEffects.flat(consumer, pose, f.cx, gy + 0.004 * i, f.cz,
                    skin + 0.4 + (1.0 + 4.0 * f.over + 3.0 * f.titan) * ArtsGeometry.easeOut(u),
                    ArtsGeometry.hash(s, 3) * 6 + now * 0.01 * (i % 2 == 0 ? 1 : -1),
                    color, (int) (150 * Math.pow(1 - u, 2) * spread));
        }
    }

    /**
     * The storm's discharge: short-lived lightning bolts between points around
     * the body.
     */
    private void arcs(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        // From 4 bolts at the start of a storm up to 24 at full storm and titan.
        int count = (int) Math.round(4 + 8 * f.storm + 12 * f.titan);
        double skin = Math.max(a.width, 0.4) * 0.5 + 0.2 + 0.4 * f.over + 2.6 * f.titan;
        // The outer glow keeps the soul colour; the core is lifted toward white.
        int glow = a.soul, core = ArcanaWorldEffects.white(a.soul, 0.80);
        for (int i = 0; i < count; i++) {
            int s = a.seed * 23 + i * 7907;
            double period = 10 + 18 * ArtsGeometry.hash(s, 1);
            double t = now + ArtsGeometry.hash(s, 2) * period;
            // A bolt is visible only for the first 5 ticks of its 10- to 28-tick period.
            double local = t % period;
            if (local > 5) continue;
            // A new bolt shape for every cycle.
            int cycle = s + (int) Math.floor(t / period) * 131;
            // At local 0, life is 0.2; at 0.48, it is 1 × 0.904; at 5 ticks, it reaches 0, ending
            // the flash.
            double life = (1 - local / 5.0) * Math.min(1.0, local / 0.6 + 0.2);
            double a0 = ArtsGeometry.hash(cycle, 3) * Math.PI * 2;
            double a1 = a0 + (0.5 + 1.3 * ArtsGeometry.hash(cycle, 4)) * (ArtsGeometry.hash(cycle, 5) < 0.5 ? -1 : 1);
            double h0 = a.height * (0.15 + 0.70 * ArtsGeometry.hash(cycle, 6)) * (1 + f.titan);
            double h1 = h0 + a.height * (0.35 + 0.90 * ArtsGeometry.hash(cycle, 7)) * (1 + 2 * f.titan);
            double r0 = skin * (0.7 + 0.4 * ArtsGeometry.hash(cycle, 8));
            double r1 = skin * (0.7 + 0.5 * ArtsGeometry.hash(cycle, 9));
            var p0 = new Vec3(f.cx + Math.cos(a0) * r0, f.cy + h0, f.cz + Math.sin(a0) * r0);
            var p1 = new Vec3(f.cx + Math.cos(a1) * r1, f.cy + h1, f.cz + Math.sin(a1) * r1);
            // The end points are spread round the body at heights scaled up for a titan; the
            // jaggedness of the bolt also grows with titan.
            var bolt = ArtsGeometry.bolt(p0, p1, cycle, 10, 0.20 + 0.40 * f.titan);
            double alpha = life * Math.max(f.storm, f.titan) * f.presence * f.near;
            // A wide glow at 60% opacity in the soul colour, under a thin, whiter core at full
            // opacity.
            ribbon(consumer, pose, bolt, 0.15 * (1 + f.titan), glow, 0.6 * alpha, ArtsGeometry.hash(cycle, 10));
            ribbon(consumer, pose, bolt, 0.045 * (1 + 0.6 * f.titan), core, alpha, ArtsGeometry.hash(cycle, 11));
        }
    }

    /** The vortex: spiral ribbons winding up and in around a titan. */
    private void vortex(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        // Three strands, up to seven at full titan.
        int count = 3 + (int) Math.round(4 * f.titan);
        double skin = Math.max(a.width, 0.4) * 0.5 + 1.0 + 3.5 * f.titan;
        double high = a.height * (2.5 + 3.0 * f.titan);
        int color = ArcanaWorldEffects.white(a.soul, 0.35);
        for (int i = 0; i < count; i++) {
            int s = a.seed * 37 + i * 3083;
            double period = 50 + 40 * ArtsGeometry.hash(s, 1);
            double offset = (now / period + ArtsGeometry.hash(s, 2)) % 1;
            // Strands whose hash falls below 0.3 turn the opposite way.
            double direction = (ArtsGeometry.hash(s, 4) < 0.3 ? -1 : 1);
            double speed = (0.05 + 0.04 * ArtsGeometry.hash(s, 3)) * direction, base = ArtsGeometry.hash(s, 6) * Math.PI * 2;
            double turns = 1.3 + 1.2 * ArtsGeometry.hash(s, 5), phase = -now * 0.08 + ArtsGeometry.hash(s, 8);
            var spine = new ArrayList<Vec3>(18);
            for (int k = 0; k < 18; k++) {
                // Each strand covers part of the climb, narrowing as it rises.
                double t = offset * 0.55 + 0.45 * k / 17.0;
                double angle = base + t * turns * Math.PI * 2 + now * speed;
                double reach = skin * (1.15 - 0.55 * t) * (1 + 0.08 * Math.sin(now * 0.07 + k + i));
                spine.add(new Vec3(f.cx + Math.cos(angle) * reach, f.cy + 0.2 + high * t, f.cz + Math.sin(angle) * reach));
            }
            // Fades in and out over the loop, reaching zero just before the loop ends.
            double alpha = 0.85 * f.titan * f.presence * f.near * Math.sin(Math.PI * Math.clamp(offset * 1.05, 0, 1));
            ribbon(consumer, pose, spine, (0.14 + 0.10 * ArtsGeometry.hash(s, 7)) * (1 + 1.5 * f.titan), color, alpha, phase);
        }
    }

    /** Wide rings racing across the ground around a titan. */
    private void shockwaves(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        double worldGround = ArtsGeometry.ground(a.x, a.y + 0.5, a.z);
        double lift = a.y - worldGround;
        // Fades as the body rises, fully gone 16 blocks above the ground.
        double spread = f.titan * f.presence * (1 - ArtsGeometry.smooth(lift / 16.0));
        if (spread <= 0.01) return;
        double gy = worldGround - (a.y - f.cy) + 0.05;
        for (int i = 0; i < 2; i++) {
            int s = a.seed * 41 + i * 2203;
            double period = 40 + 30 * ArtsGeometry.hash(s, 1);
            // Each wave spreads over 24 ticks and then waits out the rest of its period.
            double u = (now / period + ArtsGeometry.hash(s, 2)) % 1 * period / 24.0;
            if (u > 1) continue;
            ArcanaWorldEffects.flat(consumer, pose, f.cx, gy + 0.006 * i, f.cz, 1.5 + 22 * ArtsGeometry.easeOut(u),
                    ArtsGeometry.hash(s, 3) * 6, ArcanaWorldEffects.white(a.soul, 0.35),
                    (int) (220 * Math.pow(1 - u, 1.6) * spread));
        }
    }

    /** Rings for a charge: one expanding at a flare, three at a burst (with one
     *  climbing the body), and a steady stream while erupting. */
    private void surgeRings(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        double skin = Math.max(a.width, 0.4) * 0.5 + 0.2;
        double floor = f.cy + 0.035, wide = 1 + f.erupt;
        int color = ArcanaWorldEffects.white(a.soul, 0.30);
        // A flare ring expands and fades over the 12 ticks after a flare, and widens further while
        // erupting.
        if (a.flareAge >= 0 && a.flareAge < 12) {
            double p = a.flareAge / 12.0;
            ArcanaWorldEffects.flat(consumer, pose, f.cx, floor, f.cz, skin * (0.8 + (3.0 + 4.0 * f.erupt) * ArtsGeometry.easeOut(p)),
                    now * 0.04, color, (int) (210 * Math.pow(1 - p, 1.5) * f.charge));
        }
        if (a.burst >= 0) {
            for (int k = 0; k < 3; k++) {
                // Three rings 3 ticks apart, each lasting 16 ticks; at burst 7 their progress
                // values are 0.4375, 0.25 and 0.0625.
                double p = (a.burst - k * 3) / 16.0;
                if (p < 0 || p > 1) continue;
                ArcanaWorldEffects.flat(consumer, pose, f.cx, floor + 0.004 * k, f.cz, skin * (0.6 + 4.5 * wide * ArtsGeometry.easeOut(p)),
                        now * 0.06 + k, color, (int) (230 * Math.pow(1 - p, 1.5)));
                // The climbing ring is drawn for every k, but only the first one (k == 0) has a
                // nonzero alpha, and a self aura gets none.
                if (!a.self) ArcanaWorldEffects.flat(consumer, pose, f.cx, f.cy + p * a.height * 0.95, f.cz,
                        skin * (1.3 - 0.5 * p) * wide, -now * 0.05 + k, color,
                        (int) (200 * (1 - p) * (k == 0 ? 1 : 0)));
            }
        }
        // Erupting: rings keep spreading from the feet.
        if (f.erupt > 0) for (int k = 0; k < 3; k++) {
            // Three rings on a 24-tick loop, offset by 8 ticks, so a new one starts every 8 ticks.
            double p = ((now + k * 8) % 24) / 24.0;
            ArcanaWorldEffects.flat(consumer, pose, f.cx, floor + 0.01 + k * 0.004, f.cz,
                    skin * (1.0 + 6.0 * p), now * 0.03 * (k % 2 == 0 ? 1 : -1) + k,
                    color, (int) (170 * (1 - p) * f.erupt));
        }
    }

    /** The titan's dome: a faint shell around the body. */
    private void dome(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        // At least 3 blocks beyond the body, growing by 3 more at full titan, with a slight
        // breathing pulse.
        double radius = (Math.max(a.width, 0.4) * 0.5 + 3.0 + 3.0 * f.titan)
                * (0.85 + 0.15 * f.presence) * (1 + 0.03 * Math.sin(now * 0.11 + a.seed));
        ArtsGeometry.shell(consumer, pose, new Vec3(f.cx, f.cy, f.cz), radius, 10, 28, ArcanaWorldEffects.white(a.soul, 0.25),
                0.20 * f.titan * f.presence * f.near, ArtsGeometry.hash(a.seed, 21) + now * 0.002,
                5.0, -now * 0.02, 1.5, 0, Math.PI / 2, null);
    }

    /** A soft glow on the ground at the feet of a blazing aura. */
    private void footing(VertexConsumer consumer, Matrix4f pose, Frame f, double now) {
        var a = f.a;
        // Sits at the feet, not on the measured ground, and grows with blaze.
        double skin = Math.max(a.width, 0.4) * 0.5 + 0.1 + 0.3 * f.blaze;
        ArcanaWorldEffects.flat(consumer, pose, f.cx, f.cy + 0.04, f.cz, skin * 1.6,
                now * 0.006 + ArtsGeometry.hash(a.seed, 13) * 6, ArcanaWorldEffects.white(a.soul, 0.25),
                (int) (85 * f.blaze * f.presence * f.near));
    }

    /** Blocks torn from the ground under a storm, tumbling up and out. They use
     *  the texture of the block underfoot, or stone. */
    private void debris(VertexConsumer consumer, PoseStack.Pose pose, Frame f, double now, Minecraft client) {
        var a = f.a;
        double worldGround = ArtsGeometry.ground(a.x, a.y + 0.5, a.z);
        // No debris for a body more than 8 blocks above the ground.
        if (a.y - worldGround > 8.0) return;
        var at = BlockPos.containing(a.x, worldGround - 0.5, a.z);
        var soil = client.level.getBlockState(at);
        // Air or a fluid under the feet would give no useful block texture, so stone is used.
        if (soil.isAir() || !soil.getFluidState().isEmpty()) soil = Blocks.STONE.defaultBlockState();
        var model = client.getBlockRenderer().getBlockModel(soil);
        var sprite = model.getParticleIcon(ModelData.EMPTY);
        // From 8 pieces at the start of a storm up to 44 at full storm and titan.
        int count = (int) Math.round(8 + 12 * f.storm + 24 * f.titan);
        double skin = Math.max(a.width, 0.4) * 0.5, floor = worldGround - (a.y - f.cy);
        for (int i = 0; i < count; i++) {
            int s = a.seed * 29 + i * 4517;
            double period = 70 + 60 * ArtsGeometry.hash(s, 1);
            double clock = now / period + ArtsGeometry.hash(s, 2);
            double u = clock % 1;
            // cycle changes each lap, so every lap throws the piece in a new direction, to a new
            // reach and with a new patch of texture.
            int cycle = s + (int) Math.floor(clock) * 89;
            double a1 = ArtsGeometry.hash(cycle, 3) * Math.PI * 2 + u * (ArtsGeometry.hash(cycle, 4) - 0.5) * 1.4;
            double reach = skin + 0.5 + (1.5 + 6.0 * f.titan) * ArtsGeometry.hash(cycle, 5);
            double rise = (1.2 + 2.2 * ArtsGeometry.hash(cycle, 6)) * (1 + 2.5 * f.titan)
                    * ArtsGeometry.easeOut(u) + 0.08 * Math.sin(now * 0.09 + i);
            // Scaled by the stronger of storm and titan, growing over the first 8% of a lap and
            // shrinking over the last 22%.
            double size = (0.06 + 0.12 * ArtsGeometry.hash(cycle, 7)) * (1 + 1.2 * f.titan)
                    * Math.max(f.storm, f.titan) * f.presence
                    * Math.min(1, u / 0.08) * (1 - ArtsGeometry.smooth((u - 0.78) / 0.22));
            if (size <= 0.004) continue;
            var c = new Vec3(f.cx + Math.cos(a1) * reach, floor + 0.1 + rise, f.cz + Math.sin(a1) * reach);
            var rotation = new Quaternionf().rotateXYZ((float)  (now * 0.03 * (ArtsGeometry.hash(cycle,  8) - 0.5) + cycle), (float)  (now * 0.04 * (ArtsGeometry.hash(cycle,  9) - 0.5)), (float)  (now * 0.025 * (ArtsGeometry.hash(cycle, 10) - 0.5)));
            // Light is sampled above the body at the cube's height.
            int light = LevelRenderer.getLightColor(client.level, BlockPos.containing(a.x, a.y + rise + 1, a.z));
            // Each cube samples a patch 30% of the sprite's size, starting anywhere in the first
            // 70%, so the patch stays inside the sprite.
            double u0 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * ArtsGeometry.hash(cycle, 11) * 0.7;
            double ds = (sprite.getU1() - sprite.getU0()) * 0.3;
            double v0 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * ArtsGeometry.hash(cycle, 12) * 0.7;
            double dv = (sprite.getV1() - sprite.getV0()) * 0.3;
            cube(consumer, pose, c, size, rotation, (float)  u0, (float)  (u0 + ds), (float)  v0, (float)  (v0 + dv), light);
        }
    }

    /** One textured, shaded cube at the given centre and rotation. */
    private static void cube(VertexConsumer consumer, PoseStack.Pose pose, Vec3 c, double half, Quaternionf spin,
                             float u0, float u1, float v0, float v1, int light) {
        // Bits 0, 1 and 2 of the index pick the sign on x, y and z, giving the eight corners of a
        // cube of half-size half, turned by spin and moved to c.
        var corners = new Vector3f[8];
        for (int i = 0; i < 8; i++)
            corners[i] = new Vector3f((i & 1) == 0 ? -1f : 1f, (i & 2) == 0 ? -1f : 1f, (i & 4) == 0 ? -1f : 1f).mul((float) half).rotate(spin).add((float) c.x, (float) c.y, (float) c.z);
        // Face corner lists paired by index with the normals below: -z, +z, -y, +y, -x and +x.
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4},
                {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        // A fixed grey for each face, brightest on top, standing in for directional lighting.
        float[] shade = {0.55f, 0.7f, 0.5f, 1.0f, 0.8f, 0.65f};
        float[][] normal = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0},
                {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
        // Every face samples the same small patch of the sprite.
        float[][] pick = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        // Normals are rotated with the cube and transformed through the pose's normal matrix in
        // setNormal.
        for (int face = 0; face < 6; face++) {
            var n = new Vector3f(normal[face][0], normal[face][1], normal[face][2]).rotate(spin);
            int g = (int) (255 * shade[face]);
            for (int k = 0; k < 4; k++) {
                var p = corners[faces[face][k]];
                // Fully opaque, with entity vertex fields: colour, UV, overlay, light and normal.
                consumer.addVertex(pose, p.x, p.y, p.z).setColor(g, g, g, 255)
                        .setUv(pick[k][0], pick[k][1]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(pose, n.x, n.y, n.z);
            }
        }
    }

    /** A column rising from a point, narrowing and fading toward the top. */
    private void column(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, double height,
                        double radius, int color, double alpha, double now, int seed) {
        // Nearly invisible columns are skipped before any geometry is built.
        if (alpha <= 0.004) return;
        int points = 8;
        var spine = new Vec3[points];
        var widths = new double[points];
        var alphas = new double[points];
        for (int i = 0; i < points; i++) {
            double t = i / (double) (points - 1);
            // The spine wobbles up to 0.06 sideways along its height, with a phase set by the
            // seed.
            spine[i] = new Vec3(x + 0.06 * Math.sin(now * 0.05 + t * 4 + seed), y + height * t,
                    z + 0.06 * Math.cos(now * 0.04 + t * 3 + seed));
            // Narrows to 55% of its radius at the top and ripples slightly.
            widths[i] = radius * (1 - 0.45 * t) * (1 + 0.06 * Math.sin(now * 0.3 + t * 9));
            alphas[i] = alpha * ArtsGeometry.smooth(t / 0.1) * Math.pow(1 - t, 1.4);
        }
        // Round in cross-section, with widths used for both axes; climb 3 moves the texture three
        // times as far along it as a flame's climb.
        tube(consumer, pose, spine, new Vec3(1, 0, 0), widths, widths, alphas, color,
                -now * 0.06 + ArtsGeometry.hash(seed, 11), 3, 8, 0.5);
    }

    // Edge brightening for tubes: the rim term favours surfaces seen edge-on,
    // and everything fades out right next to the camera.
    private static double edge(Vec3 along, Vec3 outward, double skin) {
        // Positions here are camera-relative, so outward is the direction from the camera to the
        // vertex.
        double distance = outward.length();
        if (distance < 1.0E-6) return 0;
        // 1 when the surface faces the camera head-on, and 0 when it is seen edge-on.
        double grazing = Math.abs(along.dot(outward) / distance);
        double within = Math.clamp((distance - 0.5) / 1.5, 0, 1);
        // With skin 0.55, a face seen head-on keeps 0.45, while one seen edge-on gets 0.45 + 0.55
        // × 1.4 = 1.22, all times within; put later clamps the result to 1.
        return (1 - skin + skin * (Math.pow(1 - grazing, 1.2) * 1.4)) * within;
    }

    /** A flat strip along the points, turned toward the camera, tapering and
     *  fading at both ends. */
    private static void ribbon(VertexConsumer consumer, Matrix4f pose, List<Vec3> points,
                               double width, int color, double alpha, double flow) {
        // Needs at least two points; a nearly invisible ribbon is skipped.
        int count = points.size();
        if (count < 2 || alpha <= 0.004) return;
        Vec3 previousA = null, previousB = null;
        double previousV = 0, previousAlpha = 0;
        for (int i = 0; i < count; i++) {
            var point = points.get(i);
            var tangent = i < count - 1 ? points.get(i + 1).subtract(point) : point.subtract(points.get(i - 1));
            // Since point is camera-relative, the cross product is perpendicular to both the strip
            // and the view, so the strip faces the camera; the fallback covers points in line with
            // the camera.
            var side = tangent.cross(point);
            if (side.lengthSqr() < 1.0E-10) side = ArtsGeometry.perpendicular(tangent.lengthSqr() < 1.0E-10 ? new Vec3(0, 1, 0) : tangent.normalize());
            side = side.normalize();
            double t = i / (double) (count - 1);
            // Narrowest at the tail end, sin(0.1π) ≈ 0.31 of the width at the start, and 0 at the
            // end.
            double tapered = width * Math.sin(Math.PI * Math.clamp(t * 0.9 + 0.10, 0, 1));
            // Faded at both ends and near the camera: 0 within half a block, and full from 2.5
            // blocks.
            double faded = alpha * Math.sin(Math.PI * t) * Math.clamp((point.length() - 0.5) / 2.0, 0, 1);
            var pointA = point.add(side.scale(tapered));
            var pointB = point.subtract(side.scale(tapered));
            double vCoordinate = flow + t;
            // Each segment after the first closes one quad from the previous pair of edge points
            // to this pair, with u 0 on one side and 1 on the other.
            if (i > 0) {
                put(consumer, pose, previousA, 0, previousV, color, previousAlpha);
                put(consumer, pose, previousB, 1, previousV, color, previousAlpha);
                put(consumer, pose, pointB, 1, vCoordinate, color, faded);
                put(consumer, pose, pointA, 0, vCoordinate, color, faded);
            }
            previousA = pointA; previousB = pointB; previousV = vCoordinate; previousAlpha = faded;
        }
    }

    // ----- far presence ---------------------------------------------------

    /**
     * Presences known only from the server, drawn through walls as a column
     * with a bright orb at chest height.
     */
    private void distant(MultiBufferSource.BufferSource buffers, Matrix4f pose,
                         Quaternionf look, Vec3 camera, double now) {
        // Nothing to draw or expire without far presences, so the batches are not even opened.
        if (far.isEmpty()) return;
        // Presences already drawn up close are not repeated as columns.
        var home = new HashSet<UUID>();
        // Only auras drawn at more than half strength count as already shown up close.
        for (var f : frames) if (f.presence > 0.5) home.add(f.a.id);
        var stands = new ArrayList<double[]>();
        var kept = new ArrayList<Distant>();
        for (var it = far.values().iterator(); it.hasNext(); ) {
            var d = it.next();
            // 1 while reported; otherwise it falls over FAR_FADE, 16 ticks, from the tick the fade
            // began.
            double remain = d.gone < 0 ? 1 : 1 - ArtsGeometry.smooth((now - d.gone) / FAR_FADE);
            if (remain <= 0) { it.remove(); continue; }
            // Skipped, not removed, so the column returns if the near aura fades.
            if (home.contains(d.id)) continue;
            // Glide from the previous report to the latest over one second.
            double seam = Math.clamp((now - d.at) / 20.0, 0, 1);
            double sx = d.px + (d.x - d.px) * seam, sy = d.py + (d.y - d.py) * seam, sz = d.pz + (d.z - d.pz) * seam;
            double rx = sx - camera.x, ry = sy - camera.y, rz = sz - camera.z;
            double distance = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Columns are not drawn closer than 8 blocks.
            if (distance < 8) continue;
            // Beyond PULL the column is drawn closer and scaled down to match.
            double scale = distance > PULL ? PULL / distance : 1;
            double m = power(d.ep);
            // Fades in over the 20 ticks after the record was created.
            double presence = ArtsGeometry.smooth((now - d.born) / 20.0);
            // A base opacity of 0.32, rising to 0.50 as the strength goes from 0.4 up.
            double alpha = remain * presence * (0.32 + 0.18 * ArtsGeometry.smooth((m - 0.4) / 0.6));
            // The row holds x, y and z scaled toward the camera, then the scale, alpha, strength,
            // height and true distance. At 192 blocks the scale is 0.5, so the column is drawn 96
            // blocks away at half size.
            stands.add(new double[]{rx * scale, ry * scale, rz * scale, scale, alpha, m, d.height, distance});
            kept.add(d);
        }

        // The column's soul-coloured body.
        var body = buffers.getBuffer(BEAM_BODY);
        for (int i = 0; i < stands.size(); i++) {
            var stand = stands.get(i);
            var d = kept.get(i);
            // Grows with the true distance to stay visible: at 220 blocks, max(0.8, 2) × 96 / 220
            // ≈ 0.87.
            double width = Math.max(0.8, stand[7] / 110.0) * stand[3];
            double top = titan(stand[5]);
            // A translucent body, 1.8 times the core's width, doubled again at full titan, in the
            // plain soul colour.
            column(body, pose, stand[0], stand[1], stand[2], (10 + 30 * ArtsGeometry.smooth(stand[5]) + 60 * top) * stand[3],
                    width * 1.8 * (1 + top), d.soul, Math.min(1.0, 0.55 * stand[4] * (1 + 0.5 * top)), now, d.seed);
        }
        // Flushed before the core so the additive core lands on top of the body.
        buffers.endBatch(BEAM_BODY);

        // The brighter, pulsing core of the column.
        var beam = buffers.getBuffer(BEAM);
        for (int i = 0; i < stands.size(); i++) {
            var stand = stands.get(i);
            var d = kept.get(i);
            double width = Math.max(0.8, stand[7] / 110.0) * stand[3];
            // Mostly flat at 0.75, with a brief bump to 1 near each sine peak, thanks to the sixth
            // power.
            double beat = 0.75 + 0.25 * Math.pow(Math.max(0.0, Math.sin(now * 0.2 + d.seed)), 6.0);
            double top = titan(stand[5]);
            column(beam, pose, stand[0], stand[1], stand[2], (10 + 30 * ArtsGeometry.smooth(stand[5]) + 60 * top) * stand[3],
                    width * (1 + top), ArcanaWorldEffects.white(d.soul, 0.5),
                    Math.min(1.0, 1.3 * stand[4] * beat * (1 + 0.6 * top)), now, d.seed);
        }
        buffers.endBatch(BEAM);

        var orb = buffers.getBuffer(INNER_ORB);
        for (int i = 0; i < stands.size(); i++) {
            var stand = stands.get(i);
            var d = kept.get(i);
            // The orb sits 60% of the reported height up the column and grows with distance,
            // scaled like the column.
            ArcanaWorldEffects.billboard(orb, pose, look, stand[0], stand[1] + stand[6] * 0.6 * stand[3], stand[2],
                    Math.max(1.4, stand[7] / 45.0) * stand[3], 0, 1, ArcanaWorldEffects.white(d.soul, 0.4),
                    (int) Math.min(255.0, 260.0 * stand[4]));

            var info = new LinkedHashMap<String, Object>();
            info.put("ep", d.ep);
            info.put("color", d.soul);
            info.put("distance", round(stand[7]));
            info.put("alpha", round(stand[4]));
            info.put("far", true);
            // Prefixed so far entries cannot collide with a near aura's key for the same UUID, and
            // so debug users can tell them apart.
            drawn.put("far:" + d.id, info);
        }
        buffers.endBatch(INNER_ORB);
    }

    /**
     * A tube around a spine: a ring of sides points about each spine point,
     * with outward normals used for edge brightening. The ring's first axis is
     * across made perpendicular to the spine, or any perpendicular when they are
     * parallel. Texture coordinates scroll with flow.
     */
    private static void tube(VertexConsumer consumer, Matrix4f pose, Vec3[] spine, Vec3 across,
                             double[] widths, double[] thicknesses, double[] alphas, int color,
                             double flow, double climb, int sides, double skin) {
        // A spine needs at least two points to form one ring-to-ring segment.
        int count = spine.length;
        if (count < 2) return;
        // sides + 1 slots: the last ring point repeats the first angle, so the final quad closes
        // the tube.
        var previous = new Vec3[sides + 1];
        var sections = new Vec3[sides + 1];
        var previousNormals = new Vec3[sides + 1];
        var normals = new Vec3[sides + 1];
        double previousAlpha = 0, previousV = 0;
        for (int i = 0; i < count; i++) {
            var tangent = i < count - 1 ? spine[i + 1].subtract(spine[i]) : spine[i].subtract(spine[i - 1]);
            // A zero-length step falls back to straight up, so the frame below stays defined.
            tangent = tangent.lengthSqr() < 1.0E-10 ? new Vec3(0, 1, 0) : tangent.normalize();
            // Removes across's component along the tangent, leaving its part perpendicular to the
            // spine as the first ring axis.
            var side = across.subtract(tangent.scale(across.dot(tangent)));
            side = side.lengthSqr() < 1.0E-8 ? ArtsGeometry.perpendicular(tangent) : side.normalize();
            // The second ring axis is perpendicular to both the spine and the first axis.
            var up = tangent.cross(side);
            for (int k = 0; k <= sides; k++) {
                double angle = k * Math.PI * 2 / sides;
                double x = Math.cos(angle), y = Math.sin(angle);
                // An ellipse of widths along side and thicknesses along up, which is how flat
                // cards get built.
                sections[k] = spine[i].add(side.scale(x * widths[i])).add(up.scale(y * thicknesses[i]));
                normals[k] = side.scale(x).add(up.scale(y));
            }
            // v advances by climb over the whole spine, offset by flow, so the texture scrolls
            // along the tube.
            double v = flow + climb * i / (count - 1);
            if (i > 0) for (int k = 0; k < sides; k++) {
                // u runs from 0.95 down to 0.05 and back round the ring, mirroring the texture
                // about its centre.
                double u0 = 0.5 + 0.45 * Math.cos(k * Math.PI * 2 / sides);
                double u1 = 0.5 + 0.45 * Math.cos((k + 1) * Math.PI * 2 / sides);
                // A quad between the previous ring and this one, each corner's alpha taken from
                // its own ring and brightened by edge().
                put(consumer, pose, previous[k], u0, previousV, color, previousAlpha * edge(previousNormals[k], previous[k], skin));
                put(consumer, pose, sections[k], u0, v, color, alphas[i] * edge(normals[k], sections[k], skin));
                put(consumer, pose, sections[k + 1], u1, v, color, alphas[i] * edge(normals[k + 1], sections[k + 1], skin));
                put(consumer, pose, previous[k + 1], u1, previousV, color, previousAlpha * edge(previousNormals[k + 1], previous[k + 1], skin));
            }
            // The arrays are swapped, not copied, so this ring becomes the previous one, and the
            // old array is overwritten on the next pass.
            var swap = previous; previous = sections; sections = swap;
            var swapNormals = previousNormals; previousNormals = normals; normals = swapNormals;
            previousAlpha = alphas[i]; previousV = v;
        }
    }

    private static void put(VertexConsumer consumer, Matrix4f pose, Vec3 point, double u,
                            double v, int color, double alpha) {
        // Full-bright light and an upward normal; alpha is clamped to 0..1 before scaling to 255,
        // so values from edge above 1 saturate.
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF,
                        (int) (255 * Math.clamp(alpha, 0, 1)))
                .setUv((float) u, (float) v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(0, 1, 0);
    }

    /** An emissive, additive render type drawn without depth testing. */
    private static RenderType xray(String core) {
        // The strong variant, additive.
        return xray(core, true);
    }

    /** An emissive render type drawn without depth testing: additive when
     *  strong, otherwise ordinary translucency. */
    private static RenderType xray(String core, boolean strong) {
        // The texture is the aura texture of the given name, under the arcana namespace.
        var texture = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + core + ".png");
        // The weak variant gets a "_body" suffix, so both variants of one texture have distinct
        // names. With no depth test and colour-only writes, these materials draw over terrain and
        // never hide what follows; their quads use the entity vertex format and sort on upload.
        return RenderType.create("arcana_aura_through_" + core + (strong ? "" : "_body"),
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                        .setTransparencyState(strong ? RenderStateShard.LIGHTNING_TRANSPARENCY
                                : RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }
}
