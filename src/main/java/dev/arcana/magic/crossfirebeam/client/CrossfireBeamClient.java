package dev.arcana.magic.crossfirebeam.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.magic.crossfirebeam.CrossfireBeamBalance;
import dev.arcana.magic.crossfirebeam.CrossfireBeamRules;
import dev.arcana.magic.crossfirebeam.CrossfireBeamShape;
import dev.arcana.magic.crossfirebeam.CrossfireBeamVisuals;
import dev.arcana.magic.fire.client.FireDebug;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.fire.client.FireHands;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Crossfire Beam's client effects: predicted charge pillars and heads,
 * volleys received from the server, fizzles of charges that end
 * unreleased, their sounds and particles, and the first-person camera kick.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CrossfireBeamClient {

    private static final String FEATURE = "Crossfire Beam (effects)";
    private static final int MAX_CHARGES = 32;
    /** Volleys carried at once; only the DRAW_SHOTS nearest the camera are drawn. */
    private static final int MAX_SHOTS = 12;
    private static final int DRAW_SHOTS = 8;
    /** Carried fizzles are bounded; the oldest drop. */
    private static final int MAX_FIZZLES = 16;
    private static final int PARTICLES = 24;
    /** Palette. */
    private static final int OUTER = 0xFF7A2A;
    private static final int AMBER = 0xFFAD2A;
    private static final int GOLD = 0xFFD369;
    private static final int CREAM = 0xFFF1C2;
    private static final int TONGUE = 0xFFCF7A;
    private static final int ORANGE = 0xFF7316;
    private static final int RED = 0xDF420F;
    private static final int GUIDE = 0xFF3B1F;
    private static final int FLASH = 0xFFE0A0;
    private static final int EMBER_A = 0xFFE9A8;
    private static final int EMBER_B = 0xFFA54A;

    /** One charge, tracked by instance id. A clock of 0 means never sampled for the prior clock. */
    private static final class Charge {
        final UUID instance, owner;
        int tier;
        float clock, prevClock;
        double yawS = Double.NaN;
        /** Smoothed focus and its prior. */
        Vec3 focus, prevFocus;
        /** The player's feet position and its prior. */
        Vec3 feet, prevFeet;
        Vec3[] muzzles, prevMuzzles, bases, prevBases;
        /** Midpoint of both hands' tracked positions, and its prior. */
        Vec3 hand, prevHand;
        boolean released, ended, firstPerson;
        long seen;
        long reached = -1;
        /** Spent-cue bits: 0–4 the crackles, 8 + i each pillar's eruption, 15 the swing. */
        int sounds;

        Charge(UUID instance, UUID owner) {
            this.instance = instance;
            this.owner = owner;
        }
    }

    /** A received volley, aged on the client clock from receipt. */
    private record Shot(CrossfireBeamVisuals.Volley v, long received, float age0, boolean own) {}

    /**
     * A fizzled charge: its last muzzles and bases, drawn sinking over 8 ticks.
     */
    private record Fizzle(Vec3[] muzzles, Vec3[] bases, Vec3 hand, int tier, long start) {}

    private static final Map<UUID, Charge> CHARGES = new LinkedHashMap<>();
    private static final ArrayDeque<Shot> SHOTS = new ArrayDeque<>();
    private static final ArrayDeque<Fizzle> FIZZLES = new ArrayDeque<>();
    private static ClientLevel level;
    private static long ticks;
    private static int particles;
    /** Debug counters: fizzles so far and the last received focus kind. */
    private static int fizzleTotal;
    private static int lastFocusKind = -1;

    private CrossfireBeamClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            CrossfireBeamVisuals.clientReceiver(CrossfireBeamClient::receive);
            FireDebug.register("crossfire_beam", CrossfireBeamClient::debug);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, CrossfireBeamClient::clear);
    }

    /** A resource reload clears every live effect. */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Reload listeners are not called on the client thread, so the clear is handed to
        // Minecraft's executor, where the tick and draw code also run.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(() -> Guard.always(FEATURE, CrossfireBeamClient::clear)));
    }

    private static void clear() {
        CHARGES.clear();
        SHOTS.clear();
        FIZZLES.clear();
        level = null;
    }

    /** Tracks the client level; a level change clears all state. Returns false when no world is loaded. */
    private static boolean current() {
        ClientLevel now = Minecraft.getInstance().level;
        // Both a world switch and a disconnect, where the level becomes null, clear the carried
        // effects before the new level is used.
        if (level != now) {
            Guard.always(FEATURE, CrossfireBeamClient::clear);
            level = now;
        }
        return level != null;
    }

    /** A volley from the server: carry it, mark its charge released, and scatter particles at the focus and first impacts. */
    private static void receive(CrossfireBeamVisuals.Volley v) {
        if (!current() || Guard.off(FEATURE)
                || !level.dimension().location().equals(v.dimension())) {
            return;
        }
        // Skip volleys whose focus and first muzzle are both beyond 256 blocks.
        Vec3 cam = camera();
        // getFirst() assumes every volley carries at least one pillar.
        if (cam.distanceTo(v.focus()) > 256.0
                && cam.distanceTo(v.pillars().getFirst().muzzle()) > 256.0) {
            return;
        }
        Charge charge = CHARGES.get(v.instance());
        if (charge != null) {
            charge.released = true;
        }
        // A full deque drops its oldest volleys first.
        while (SHOTS.size() >= MAX_SHOTS) {
            SHOTS.removeFirst();
        }
        Minecraft mc = Minecraft.getInstance();
        boolean own = mc.player != null && v.owner().equals(mc.player.getUUID());
        // The age starts at the server-side delay since firing, clamped to 0–4 ticks.
        SHOTS.addLast(new Shot(v, ticks, Math.clamp(level.getGameTime() - v.serverTick(), 0, 4), own));
        lastFocusKind = v.focusKind();

        // Flame burst at a crossed focus within 64 blocks; a glance (focus kind 3) gets a faint cloud instead.
        if (cam.distanceTo(v.focus()) < 64.0 && v.crossed() && v.focusKind() != 3) {
            Vec3 f = v.focus();
            for (int i = 0; i < 12; i++) {
                spark(ParticleTypes.FLAME, f, dir(i).scale(0.15));
            }
            for (int i = 0; i < 6; i++) {
                spark(ParticleTypes.LAVA, f, Vec3.ZERO);
            }
            for (int i = 0; i < 4; i++) {
                spark(ParticleTypes.LARGE_SMOKE, f, new Vec3(0, 0.05, 0));
            }
        } else if (v.focusKind() == 3) {
            for (int i = 0; i < 8; i++) {
                spark(ParticleTypes.CLOUD, v.focus(), dir(i).scale(0.05));
            }
        }
        // Sparks at the impact of each first-generation segment with end kind 1.
        for (CrossfireBeamVisuals.Segment s : v.segments()) {
            if (s.generation() != 0 || s.end() != 1) {
                continue;
            }
            if (cam.distanceTo(s.to()) < 64.0) {
                for (int i = 0; i < 6; i++) {
                    spark(ParticleTypes.FLAME, s.to(), dir(i + 3).scale(0.08));
                }
                for (int i = 0; i < 2; i++) {
                    spark(ParticleTypes.LAVA, s.to(), Vec3.ZERO);
                }
            }
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, CrossfireBeamClient::tickGuarded);
    }

    private static void tickGuarded() {
        Minecraft mc = Minecraft.getInstance();
        if (!current() || mc.isPaused() || mc.player == null) {
            return;
        }
        ticks++;
        particles = 0;
        // Volleys expire after 40 ticks of age, fizzles after 8.
        SHOTS.removeIf(s -> ticks - s.received() + s.age0() > 40.0F);
        // This matches the 8-tick window over which the fizzle drawing code sinks its columns and
        // heads.
        FIZZLES.removeIf(f -> ticks - f.start() > 8L);

        var seen = new HashSet<UUID>();
        // The nearest 8 casting players within 96 blocks.
        var casters = level.players().stream()
                .filter(p -> p.distanceTo(mc.player) < 96.0F
                        && FireHands.cast(p.getUUID(), "arcana:crossfire_beam") != null)
                .sorted(Comparator.comparingDouble(p -> p.distanceTo(mc.player)))
                .limit(8)
                .toList();
        for (var player : casters) {
            // The cast state is read again so that state holds the value for this player, after
            // the filter.
            AbilityPackets.State state = FireHands.cast(player.getUUID(), "arcana:crossfire_beam");
            if (state == null) {
                continue;
            }
            Charge c = CHARGES.get(state.instance());
            if (c == null) {
                // At the cap the oldest charge is evicted.
                if (CHARGES.size() >= MAX_CHARGES) {
                    // CHARGES is a LinkedHashMap kept in insertion order, so the first key is the
                    // charge that was added earliest. It is evicted even if it is still being
                    // cast.
                    CHARGES.remove(CHARGES.keySet().iterator().next());
                }
                c = new Charge(state.instance(), player.getUUID());
                CHARGES.put(state.instance(), c);
            }
            seen.add(c.instance);
            c.seen = ticks;
            c.tier = CrossfireBeamBalance.tier(state.tier());
            // On the first sample the prior clock is set to the current clock, so the frame
            // interpolation doesn't sweep up from 0 and replay every cue on the charge's first
            // frame. A clock that really reads 0 is treated the same way on every tick.
            c.prevClock = c.clock == 0f ? ClientAbilityRuntime.INSTANCE.clock(state) : c.clock;
            c.clock = ClientAbilityRuntime.INSTANCE.clock(state);
            c.firstPerson = FireHands.firstPersonView(player);

            if (!c.released) {
                predict(c, player);
            }
            sounds(c, player);

            // reached records the client tick count when the clock first hits 50, not the clock
            // value. It is set only once.
            if (c.clock >= 50.0F && c.reached < 0) {
                c.reached = ticks;
            }
            // A charge still unreleased more than 6 ticks after reaching tick 50 fizzles.
            if (!c.released && c.reached >= 0 && ticks - c.reached > 6L) {
                fizzle(c);
            }
            // Third person: small flames at the hands while charging.
            if (!c.firstPerson && c.hand != null && c.clock >= 6 && c.clock < 50.0F) {
                float p = progress(c.clock);
                if (Math.random() < 0.3 + 0.6 * p) {
                    spark(ParticleTypes.SMALL_FLAME, c.hand, new Vec3(0, 0.02, 0));
                }
            }
            // Flames drifting up each erupted pillar every third tick.
            if (c.muzzles != null && !c.released && ticks % 3 == 0) {
                for (int i = 0; i < c.muzzles.length; i++) {
                    // This is skipped before the eruption, and for first-person muzzles at the
                    // camera, where the flames would block the view.
                    if (c.clock < CrossfireBeamBalance.eruptTick(c.tier, i) || near(c, c.muzzles[i])) {
                        continue;
                    }
                    spark(ParticleTypes.FLAME, c.bases[i].lerp(c.muzzles[i], Math.random()), new Vec3(0, 0.04, 0));
                }
            }
        }
        // Charges no longer cast end, fizzling if unreleased; ended charges are dropped,
        // and any charge unseen for 200 ticks.
        Iterator<Charge> it = CHARGES.values().iterator();
        while (it.hasNext()) {
            Charge c = it.next();
            // A charge missing from this tick's casters is ended here. An unreleased charge with
            // predicted muzzles fizzles first. The fizzle() guard ignores charges that already
            // ended.
            if (!seen.contains(c.instance)) {
                if (!c.released && !c.ended && c.muzzles != null) {
                    fizzle(c);
                }
                c.ended = true;
            }
            // There are two ways out. An ended charge goes once it was released, or once it has
            // been unseen for more than 10 ticks. Any charge goes after more than 200 unseen
            // ticks, whether it ended or not.
            if ((c.ended && (c.released || ticks - c.seen > 10))
                    || ticks - c.seen > 200) {
                it.remove();
            }
        }
    }

    /** Charge progress from tick 6 to 44, clamped to 0–1. */
    private static float progress(float clock) {
        return Math.clamp((clock - 6) / 38f, 0f, 1f);
    }

    /**
     * Predicts the focus, muzzles and bases for a charging player: the aim ray
     * picks the nearest living entity or block within 48 blocks, the focus is
     * smoothed by half each tick, muzzles are pulled in front of walls and
     * collapsed when too close to the eye, and each base is dropped to the ground.
     */
    private static void predict(Charge c, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f).normalize();
        double yaw = player.getYRot();
        // The yaw is smoothed 35% toward the target each tick along the shorter arc. For example,
        // from 350° toward 10°, wrapDegrees gives +20°, so the smoothed yaw moves to 357°. NaN
        // marks an unset yaw, and the first sample is taken as it is.
        c.yawS = Double.isNaN(c.yawS) ? yaw : c.yawS + 0.35 * Mth.wrapDegrees(yaw - c.yawS);

        Vec3 aimEnd = eye.add(look.scale(48.0));
        // The block ray stops at colliders and at water. The entity search box below is limited to
        // this shortened ray.
        BlockHitResult block = level.clip(new ClipContext(
                eye, aimEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, player));
        Vec3 rayEnd = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : aimEnd;
        LivingEntity pick = null;
        double nearest = Double.MAX_VALUE;
        Vec3 entry = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, rayEnd).inflate(1.0),
                e -> e != player && e.isAlive() && !e.isSpectator() && e.isPickable())) {
            AABB box = e.getBoundingBox().inflate(0.3);
            // An eye inside an entity's inflated box counts as a hit at distance 0, so that entity
            // wins the pick.
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, rayEnd);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < nearest) {
                nearest = hit.get().distanceToSqr(eye);
                pick = e;
                entry = hit.get();
            }
        }
        Vec3 f;
        int kind;
        if (pick != null) {
            double en = entry.distanceTo(eye);
            double cd = pick.getBoundingBox().getCenter().subtract(eye).dot(look);
            // The focus depth along the look is the entity centre's projection on the look,
            // clamped between the box entry point and entry + width + 0.6. For example, with entry
            // 5, width 0.6 and a centre at 5.2, the depth is 5.2. This keeps the focus inside the
            // body.
            f = eye.add(look.scale(Math.clamp(cd, en, en + pick.getBbWidth() + 0.6)));
            kind = 2;
        } else if (block.getType() == HitResult.Type.BLOCK) {
            // The focus is pulled back 0.1 along the look, so it sits in front of the hit face
            // rather than on it.
            f = block.getLocation().subtract(look.scale(0.1));
            kind = 1;
        } else {
            f = aimEnd;
            kind = 0;
        }
        f = CrossfireBeamShape.clampFocus(eye, look, f, kind);
        c.prevFocus = c.focus == null ? f : c.focus;
        // The focus closes half the remaining gap each tick. A jump of 8 blocks shows as 4, then
        // 2, then 1. A fresh charge starts exactly on the target.
        c.focus = c.focus == null ? f : c.focus.lerp(f, 0.5);

        List<Vec3> raw = CrossfireBeamShape.muzzles(eye, c.yawS, look, c.tier, c.focus);
        List<CrossfireBeamShape.Site> sites = CrossfireBeamShape.sites(c.tier);
        Vec3 right = CrossfireBeamShape.right(c.yawS);
        double d = c.focus.distanceTo(eye);
        Vec3[] muzzles = new Vec3[raw.size()];
        Vec3[] bases = new Vec3[raw.size()];
        for (int i = 0; i < raw.size(); i++) {
            Vec3 m = raw.get(i);
            Vec3 toward = m.subtract(eye);
            // When a muzzle coincides with the eye, normalize() has no direction to give, so the
            // look vector is used instead.
            Vec3 dir = toward.lengthSqr() < 1.0E-8 ? look : toward.normalize();
            BlockHitResult wall = level.clip(new ClipContext(
                    eye, m, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (wall.getType() == HitResult.Type.BLOCK) {
                // A muzzle behind a wall is moved to 0.35 in front of the hit point, on the eye's
                // side.
                m = wall.getLocation().subtract(dir.scale(0.35));
            }
            // A muzzle pulled too close to the eye collapses to its side's fallback position.
            if (m.distanceTo(eye) < 0.6) {
                m = CrossfireBeamShape.collapse(eye, look, right, sites.get(i).side(), d);
            }
            muzzles[i] = m;
            bases[i] = ground(m);
        }
        // Priors are matched by index; a change in count resets them.
        c.prevMuzzles = c.muzzles != null && c.muzzles.length == muzzles.length ? c.muzzles : muzzles;
        // Each tick assigns new arrays rather than writing into the old ones. A fizzle that holds
        // these references therefore keeps the positions as they were when it started.
        c.muzzles = muzzles;
        c.prevBases = c.bases != null && c.bases.length == bases.length ? c.bases : bases;
        c.bases = bases;

        c.prevFeet = c.feet == null ? player.position() : c.feet;
        c.feet = player.position();
        Optional<Vec3> r = FireHands.position(player, "spell_origin").or(() -> FireHands.position(player, "right_hand"));
        Optional<Vec3> l = FireHands.position(player, "left_origin").or(() -> FireHands.position(player, "left_hand"));
        // The hand point is the midpoint of both hands when both are known, otherwise whichever
        // one exists. It is null when neither exists, and the drawing and sound code check for
        // that.
        Vec3 hand = r.isPresent() && l.isPresent() ? r.get().lerp(l.get(), 0.5) : r.orElse(l.orElse(null));
        c.prevHand = c.hand == null ? hand : c.hand;
        c.hand = hand;
    }

    /**
     * The first solid or water surface at least 0.3 below the point, searching
     * up to 11 blocks down through loaded chunks; otherwise 3 blocks below.
     */
    private static Vec3 ground(Vec3 m) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(m).mutable();
        // The search stops at an unloaded chunk as well as after 11 blocks. Either way, the
        // 3-block drop is used.
        for (int k = 0; k <= 10 && level.hasChunkAt(pos); k++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            double top;
            if (!shape.isEmpty()) {
                top = pos.getY() + shape.max(Direction.Axis.Y);
            } else {
                FluidState fluid = level.getFluidState(pos);
                // An empty collision shape with no water is passed over, so bases fall through
                // air, plants and non-water fluids.
                if (fluid.isEmpty() || !fluid.is(FluidTags.WATER)) {
                    pos.move(Direction.DOWN);
                    continue;
                }
                // Water counts as ground at its fluid height, so pillars stand on the water
                // surface. Other fluids are passed through.
                top = pos.getY() + fluid.getHeight(level, pos);
            }
            // A surface counts only if it is at least 0.3 below the point. For a muzzle at y =
            // 64.2 standing on a full block whose top is 64.0, that surface is skipped and the
            // search continues downward.
            if (top <= m.y - 0.3) { // a surface within 0.3 of the point doesn't count
                return new Vec3(m.x, top, m.z);
            }
            pos.move(Direction.DOWN);
        }
        return new Vec3(m.x, m.y - 3.0, m.z);
    }

    /**
     * Sound cues by charge clock: five crackles at the hands, one eruption per
     * pillar at its base, and the swing at tick 44.
     */
    private static void sounds(Charge c, Player player) {
        Vec3 at = c.hand != null ? c.hand : player.getEyePosition();
        int[] crackles = {6, 14, 22, 30, 38};
        for (int k = 0; k < crackles.length; k++) {
            // Each cue fires once per charge, guarded by its bit. Because the check is clock ≥
            // threshold, a charge first seen late plays every passed cue in the same tick. Bits
            // 0–4 are the crackles.
            if (c.clock < crackles[k] || (c.sounds & (1 << k)) != 0) {
                continue;
            }
            c.sounds |= 1 << k;
            play(at, "crossfire_beam_crackle", 0.6f, 0.9f + 0.45f * progress(c.clock));
        }
        if (c.muzzles != null) {
            for (int i = 0; i < c.muzzles.length; i++) {
                // Pillar eruption bits start at 8, so bit 15 is free for the swing only while
                // there are at most 7 pillars.
                if (c.clock < CrossfireBeamBalance.eruptTick(c.tier, i) || (c.sounds & (1 << (8 + i))) != 0) {
                    continue;
                }
                c.sounds |= 1 << (8 + i);
                // At tiers above 0 the first two pillars play at a higher pitch.
                play(c.bases[i], "crossfire_beam_pillar", 1.2f, c.tier > 0 && i < 2 ? 0.68f : 0.6f);
                // Lava sparks at the base of an erupting pillar.
                if (!near(c, c.muzzles[i])) {
                    for (int k = 0; k < 3; k++) {
                        spark(ParticleTypes.LAVA, c.bases[i], Vec3.ZERO);
                    }
                }
            }
        }
        if (c.clock >= 44 && (c.sounds & (1 << 15)) == 0) {
            c.sounds |= 1 << 15;
            play(player.position(), "crossfire_beam_swing", 0.9f, 1.0f);
        }
    }

    /**
     * A charge that ended unreleased: carry its muzzles and bases as a fizzle,
     * play the fizzle sound, and puff smoke at the muzzles in third person.
     */
    private static void fizzle(Charge c) {
        // Only the first call per charge does anything, because later calls return early once
        // ended is set. This makes the call at the end of a tick and the timeout call exclusive.
        if (c.released || c.ended || c.muzzles == null) {
            return;
        }
        c.ended = true;
        fizzleTotal++;
        // A new fizzle evicts the oldest fizzles first, so the count never exceeds MAX_FIZZLES.
        while (FIZZLES.size() >= MAX_FIZZLES) {
            FIZZLES.removeFirst();
        }
        FIZZLES.addLast(new Fizzle(c.muzzles, c.bases, c.hand, c.tier, ticks));
        // The sound plays at the feet when they are known, otherwise at the first muzzle. The
        // muzzles array is non-empty here, as the early return above requires muzzles to exist.
        play(c.feet != null ? c.feet : c.muzzles[0], "crossfire_beam_fizzle", 0.7f, 1.0f);
        if (!c.firstPerson) {
            for (Vec3 m : c.muzzles) {
                for (int i = 0; i < 3; i++) {
                    spark(ParticleTypes.SMOKE, m, new Vec3(0, 0.05, 0));
                }
            }
        }
    }

    /** First-person kick for the player's own volleys: pitch up plus a small roll over 6 ticks, scaled by the screen effect setting. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (SHOTS.isEmpty() || !mc.options.getCameraType().isFirstPerson()) {
                return;
            }
            double s = mc.options.screenEffectScale().get();
            for (Shot shot : SHOTS) {
                if (!shot.own()) {
                    continue;
                }
                // The age matches Frame.age(), including the partial tick, so the kick is smooth
                // between ticks.
                double a = ticks - shot.received() + shot.age0() + event.getPartialTick();
                if (a < 0 || a >= 6) {
                    continue;
                }
                // The pitch lift follows the square of the time left. At a = 0 it is 1.2·s
                // degrees, at a = 3 it is 0.3·s, and at a = 6 it is 0. Several own volleys inside
                // their 6 ticks add up.
                event.setPitch(event.getPitch() - (float) (1.2 * Math.pow(1 - a / 6.0, 2) * s));
                // The roll is a damped sine, about 0.6·sin(2.1a)·(1 − a/6) degrees, scaled by the
                // screen-effect setting.
                event.setRoll(event.getRoll() + (float) (0.6 * Math.sin(a * 2.1) * (1 - a / 6.0) * s));
            }
        });
    }

    /** Draws all effects after the particle stage. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        if (!current() || Guard.off(FEATURE)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // This is the paused-aware partial tick from the render event. It matches the client tick
        // count, which stops while the game is paused.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Frame frame = new Frame(mc.renderBuffers().bufferSource(), event.getPoseStack().last().pose(),
                event.getCamera().getPosition(), event.getCamera().rotation(), ticks + partial, partial);
        List<Charge> charges = CHARGES.values().stream()
                .filter(c -> !c.released && !c.ended && c.muzzles != null && c.clock >= 6)
                .toList();
        // Only the DRAW_SHOTS volleys whose focus is nearest the camera are drawn.
        List<Shot> shots = SHOTS.stream()
                .sorted(Comparator.comparingDouble(s -> s.v().focus().distanceToSqr(frame.cam)))
                .limit(DRAW_SHOTS)
                .toList();
        // The fizzles are copied, so drawing works from this frame's snapshot of the deque.
        frame.draw(charges, shots, List.copyOf(FIZZLES));
    }

    /** One frame's draw state — the pose, clocks, and the small recurring projections, bundled so the layer methods stay readable. */
    private record Frame(MultiBufferSource.BufferSource buffers, Matrix4f m, Vec3 cam,
                         Quaternionf rotation, double clock, float partial) {
        void layer(RenderType type, Consumer<VertexConsumer> body) {
            // Each layer flushes its own batch right after filling it. The order of the layer
            // calls in draw() is therefore the on-screen order for these additive passes.
            body.accept(buffers.getBuffer(type));
            buffers.endBatch(type);
        }

        Vec3 rel(Vec3 world) {
            return world.subtract(cam);
        }

        void draw(List<Charge> charges, List<Shot> shots, List<Fizzle> fizzles) {
            if (charges.isEmpty() && shots.isEmpty() && fizzles.isEmpty()) {
                return;
            }
            // Rings go first, then sheets, flames, plasma, meshes, fire, embers and glow, so the
            // glows end up on top. Reordering these calls changes how the effects blend.
            layer(FireGeometry.Materials.SEAL_INNER, v -> { for (Charge c : charges) { rings(v, c); } });
            layer(FireGeometry.Materials.SHEET_ADD, v -> {
                for (Charge c : charges) { sigil(v, c); guides(v, c); }
                for (Shot s : shots) { beams(v, s, true); shockRing(v, s); ends(v, s); }
            });
            layer(FireGeometry.Materials.FLAME_ADD, v -> {
                for (Charge c : charges) { columns(v, c); }
                for (Shot s : shots) { pillars(v, s); }
                for (Fizzle f : fizzles) { fizzleColumns(v, f); }
            });
            layer(FireGeometry.Materials.PLASMA, v -> { for (Shot s : shots) { beams(v, s, false); } });
            layer(FireGeometry.Materials.MESH, v -> {
                for (Charge c : charges) { heads(v, c); }
                for (Shot s : shots) { shotHeads(v, s); bloom(v, s); }
                for (Fizzle f : fizzles) { fizzleHeads(v, f); }
            });
            layer(FireGeometry.Materials.FIRE_ADD, v -> {
                for (Charge c : charges) { handFire(v, c); }
                for (Shot s : shots) { licks(v, s); burst(v, s); }
            });
            layer(FireGeometry.Materials.EMBER, v -> { for (Shot s : shots) { embers(v, s); } });
            layer(FireGeometry.Materials.GLOW, v -> {
                for (Charge c : charges) { halos(v, c); }
                for (Shot s : shots) { flashes(v, s); star(v, s); }
            });
        }

        /** Frame-interpolated muzzle, base and clock. */
        Vec3 muzzle(Charge c, int i) {
            // This relies on prevMuzzles having the same length as muzzles, which predict()
            // ensures.
            return c.prevMuzzles[i].lerp(c.muzzles[i], partial);
        }

        Vec3 base(Charge c, int i) {
            return c.prevBases[i].lerp(c.bases[i], partial);
        }

        double cclock(Charge c) {
            return c.prevClock + (c.clock - c.prevClock) * partial;
        }

        /** A pillar's rise progress over the 4 ticks after its eruption. */
        double rise(Charge c, int i) {
            // The rise goes from 0 at the eruption tick to 1 four ticks later. It is 0 before the
            // eruption, and callers skip pillars where it is 0.
            return Math.clamp((cclock(c) - CrossfireBeamBalance.eruptTick(c.tier, i)) / 4.0, 0.0, 1.0);
        }

        boolean hidden(Charge c, Vec3 m) {
            return near(c, m);
        }

        /*
         * Ground rings under each pillar from tick 24, widening over the
         * 2 ticks after its eruption.
         */
        void rings(VertexConsumer v, Charge c) {
            double k = cclock(c);
            double S = CrossfireBeamBalance.scale(c.tier);
            if (k < 24.0) {
                return;
            }
            for (int i = 0; i < c.muzzles.length; i++) {
                if (hidden(c, c.muzzles[i])) {
                    continue;
                }
                double since = k - CrossfireBeamBalance.eruptTick(c.tier, i);
                // Before a pillar erupts, its ring fades in to 0.5 alpha over ticks 24–28 at
                // radius 0.9·S.
                double alpha = Math.min(1.0, (k - 24.0) / 4) * 0.5;
                double r = 0.9 * S;
                if (since >= 0) {
                    double t = Math.min(1, since / 2);
                    // After the eruption, the radius grows from 0.9·S to 1.3·S over 2 ticks. The
                    // alpha climbs from 0.5 to 1.0 in that time, then settles at 0.6.
                    r = 0.9 * S + (1.3 * S - 0.9 * S) * t;
                    alpha = since < 2 ? 0.5 + 0.5 * t : 0.6;
                }
                flat(v, rel(base(c, i).add(0, 0.04, 0)), r, k * 0.04, (int) (k * 0.45), AMBER, (float) alpha);
            }
        }

        /**
         * Ground strokes from the feet toward each base, growing from tick 8,
         * plus two strokes splayed back from the feet and one forward.
         */
        void sigil(VertexConsumer v, Charge c) {
            if (c.feet == null) {
                return;
            }
            double k = cclock(c);
            // The strokes grow over ticks 8–30 with a cubic ease-out.
            double e = CrossfireBeamClient.easeOutCubic(Math.clamp((k - 8) / 22.0, 0.0, 1.0));
            double wd = c.tier == 2 ? 0.13 : 0.09;
            if (e <= 0) {
                return;
            }
            Vec3 feet = c.prevFeet.lerp(c.feet, partial).add(0, 0.04, 0);
            for (int i = 0; i < c.muzzles.length; i++) {
                Vec3 b = base(c, i);
                Vec3 target = new Vec3(b.x, feet.y, b.z);
                Vec3 dir = target.subtract(feet);
                double len = dir.length();
                // Bases within 0.1 horizontally of the feet have no usable direction and are
                // skipped.
                if (len < 0.1) {
                    continue;
                }
                // Each stroke starts a short way out from the feet: 30% of the distance, at most
                // 0.9 blocks. For a base 5 blocks away, the stroke starts 0.9 blocks out.
                Vec3 from = feet.add(dir.scale(Math.min(0.9, len * 0.3) / len));
                Vec3 tip = from.lerp(target, e);
                FireGeometry.line(v, m, rel(from), rel(tip), wd, ORANGE, 0.75f);
            }
            Vec3 f = CrossfireBeamShape.forward(c.yawS);
            Vec3 rt = CrossfireBeamShape.right(c.yawS);
            for (int s = -1; s <= 1; s += 2) {
                FireGeometry.line(v, m, rel(feet), rel(feet.add(rt.scale(1.6 * s * e)).subtract(f.scale(1.6 * e))), wd, ORANGE, 0.6f);
            }
            FireGeometry.line(v, m, rel(feet), rel(feet.add(f.scale(3.2 * e))), wd * 0.6, ORANGE, 0.35f);
        }

        /**
         * Flame columns rising from each erupted pillar's base to its muzzle.
         */
        void columns(VertexConsumer v, Charge c) {
            double S = CrossfireBeamBalance.scale(c.tier);
            for (int i = 0; i < c.muzzles.length; i++) {
                double u = rise(c, i);
                if (u <= 0 || hidden(c, c.muzzles[i])) {
                    continue;
                }
                Vec3 b = base(c, i);
                Vec3 mz = muzzle(c, i);
                // The column height reaches from base to muzzle plus 0.45. easeOutBack lets it
                // overshoot slightly before settling at full height.
                double h = (mz.y - b.y + 0.45) * CrossfireBeamClient.easeOutBack(u, 1.1);
                double sway = 0.05 * Math.sin(clock * 0.2 + i);
                Vec3 at = rel(b.add(sway, 0, 0));
                FireGeometry.flame(v, m, at, clock + i * 7, 0.6 * S * (0.6 + 0.4 * u), h, 12, 7,
                        clock * 0.08 + i, 0.28, (int) (clock * 1.3) + i, OUTER, 170, 0.1);
                FireGeometry.flame(v, m, at, clock + i * 5, 0.34 * S, h * 1.02, 10, 6,
                        -clock * 0.12, 0.2, (int) (clock * 1.3) + 4 + i, GOLD, 220, 0);
            }
        }

        double headRadius(Charge c, int i) {
            double k = cclock(c);
            // q ramps from 0 to 1 over ticks 40–50. It speeds up the head's pulse from 0.30 to
            // 1.20 radians per tick.
            double q = Math.clamp((k - 40) / 10.0, 0.0, 1.0);
            return CrossfireBeamBalance.headRadius(c.tier) * (c.firstPerson ? 0.5 : 1.0)
                    * (0.6 + 0.4 * Math.clamp((k - CrossfireBeamBalance.eruptTick(c.tier, i)) / 6.0, 0.0, 1.0))
                    * (1 + 0.12 * Math.sin(k * (0.30 + 0.90 * q)));
        }

        /**
         * Fireball heads at each erupted muzzle, growing with the rise, plus
         * the kindling ball at the hands in third person.
         */
        void heads(VertexConsumer v, Charge c) {
            for (int i = 0; i < c.muzzles.length; i++) {
                if (rise(c, i) <= 0 || hidden(c, c.muzzles[i])) {
                    continue;
                }
                double r = headRadius(c, i) * rise(c, i);
                FireGeometry.fireball(v, m, rel(muzzle(c, i)), new Vec3(r, r, r),
                        clock + i, 1.0f, (int) clock + i);
            }
            if (c.hand != null && !c.firstPerson) {
                // Kindling ball sized by charge progress.
                double p = progress((float) cclock(c));
                // The kindling ball has radius 0.07·S at progress 0 and 0.30·S at progress 1,
                // rising steeply early on. The same curve sizes the hand fire and the hand halo.
                double r = (0.07 + 0.23 * (1 - Math.pow(1 - p, 2.2))) * CrossfireBeamBalance.scale(c.tier);
                FireGeometry.fireball(v, m, rel(c.prevHand.lerp(c.hand, partial)),
                        new Vec3(r, r, r), clock, 1.0f, (int) clock);
            }
        }

        /**
         * Flame tongues around the hands, sized by charge progress, and above
         * each erupted head.
         */
        void handFire(VertexConsumer v, Charge c) {
            if (c.hand == null) {
                return;
            }
            double p = progress((float) cclock(c));
            double r = (0.07 + 0.23 * (1 - Math.pow(1 - p, 2.2))) * CrossfireBeamBalance.scale(c.tier)
                    * (c.firstPerson ? 0.35 : 1.0); // smaller in first person
            Vec3 at = rel(c.prevHand.lerp(c.hand, partial));
            // 5 + 2 * tier rotating tiles around the hands.
            int n = 5 + 2 * c.tier;
            for (int i = 0; i < n; i++) {
                // Stepping by the golden angle spreads the tiles evenly around the hands for any
                // count.
                double a = i * 2.39996 + clock * 0.10; // golden-angle fan + a slow swim
                double tilt = 0.5 + 0.5 * Math.sin(i * 1.7); // per-tile lean
                Vec3 up = new Vec3(Math.cos(a) * 0.35 * tilt, 1.0, Math.sin(a) * 0.35 * tilt)
                        .normalize().scale(r * 1.4);
                Vec3 right = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(r * 0.55);
                FireGeometry.quad(v, m, at.add(up.scale(0.6)), right, up,
                        (int) (clock * 1.5) + i, 8, TONGUE, 0.85f);
            }
            // Three tongues licking above each erupted head.
            for (int i = 0; i < c.muzzles.length; i++) {
                if (rise(c, i) <= 0 || hidden(c, c.muzzles[i])) {
                    continue;
                }
                double hr = headRadius(c, i);
                Vec3 mz = rel(muzzle(c, i));
                for (int k = 0; k < 3; k++) {
                    double a = k * 2.1 + clock * 0.15 + i;
                    FireGeometry.quad(v, m, mz.add(0, hr * 1.1, 0),
                            new Vec3(Math.cos(a) * hr * 0.6, 0, Math.sin(a) * hr * 0.6),
                            new Vec3(0, hr * 1.2, 0), (int) (clock * 1.3) + k, 8, TONGUE, 0.8f);
                }
            }
        }

        /**
         * Aim lines from each erupted muzzle to the focus from tick 40, with a
         * ring at the focus; fainter and thinner in first person.
         */
        void guides(VertexConsumer v, Charge c) {
            double k = cclock(c);
            double q = Math.clamp((k - 40) / 10.0, 0.0, 1.0);
            if (q <= 0 || c.focus == null) {
                return;
            }
            Vec3 f = rel(c.prevFocus.lerp(c.focus, partial));
            for (int i = 0; i < c.muzzles.length; i++) {
                if (rise(c, i) <= 0) {
                    continue;
                }
                // The alpha ramps with q from 0.18 to 0.5, flickers by ±25%, and is scaled by 0.6
                // in first person.
                float alpha = (float) ((0.18 + 0.32 * q) * (0.75 + 0.25 * Math.sin(clock * 2.3 + i)) * (c.firstPerson ? 0.6 : 1.0));
                double wd = c.firstPerson ? 0.018 : 0.025;
                FireGeometry.streak(v, m, rel(muzzle(c, i)), f, wd, wd,
                        GUIDE, alpha, GUIDE, alpha);
            }
            // The ring at the focus faces the camera direction. A focus at the camera falls back
            // to +Z so that normalize() has a direction.
            FireGeometry.band(v, m, f, f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize(), 0.6, 0.05, clock * 0.15, AMBER,
                    (float) (0.6 * q), 24, 1.0);
        }

        /**
         * Glow halos at each erupted muzzle and at the hands.
         */
        void halos(VertexConsumer v, Charge c) {
            double k = cclock(c);
            for (int i = 0; i < c.muzzles.length; i++) {
                if (rise(c, i) <= 0) {
                    continue;
                }
                Vec3 mz = rel(muzzle(c, i));
                if (hidden(c, c.muzzles[i])) {
                    // Close to the first-person camera: a small core only.
                    FireGeometry.billboard(v, m, mz, rotation, 0.12, 0.12, 0, 0, 1, FLASH, 0.8f);
                } else {
                    double hr = headRadius(c, i);
                    FireGeometry.billboard(v, m, mz, rotation, 2.8 * hr, 2.8 * hr, 0, 0, 1, OUTER, 0.45f);
                    FireGeometry.billboard(v, m, mz, rotation, 1.1 * hr, 1.1 * hr, 0, 0, 1, CREAM, 0.7f);
                }
            }
            if (c.hand != null) {
                // The hand glow grows and beats faster with charge progress.
                double p = progress((float) k);
                double r = (0.07 + 0.23 * (1 - Math.pow(1 - p, 2.2))) * CrossfireBeamBalance.scale(c.tier)
                        * (c.firstPerson ? 0.35 : 1.0);
                double beat = 0.85 + 0.15 * Math.sin(k * (0.35 + 1.1 * p));
                Vec3 at = rel(c.prevHand.lerp(c.hand, partial));
                FireGeometry.billboard(v, m, at, rotation, 3.2 * r * beat, 3.2 * r * beat, 0, 0, 1, OUTER, (float) (0.25 + 0.45 * p));
                FireGeometry.billboard(v, m, at, rotation, 1.25 * r, 1.25 * r, 0, 0, 1, CREAM, 0.8f);
            }
        }

        /** A flat horizontal quad spun about the vertical axis. */
        void flat(VertexConsumer v, Vec3 center, double half, double spin, int frame, int rgb, float alpha) {
            if (alpha <= 0 || half <= 0) {
                return;
            }
            Vec3 right = new Vec3(Math.cos(spin) * half, 0, Math.sin(spin) * half);
            Vec3 up = new Vec3(-Math.sin(spin) * half, 0, Math.cos(spin) * half);
            FireGeometry.quad(v, m, center, right, up, frame, 8, rgb, alpha);
        }

        /** A volley's age in ticks, including the partial tick. */
        double age(Shot s) {
            return CrossfireBeamClient.ticks - s.received() + s.age0() + partial;
        }

        /** Segment brightness: each generation starts 2 ticks after the previous, ramps up,
         * and fades out from 10 to 20 ticks after its start. */
        double fade(double a, int generation) {
            double start = 2.0 * generation;
            double t = a - start;
            if (t < 0) {
                return 0;
            }
            double decay = Math.clamp((t - 10) / 10.0, 0.0, 1.0);
            // The brightness ramps over a third of a tick, holds, then falls off from 10 to 20
            // ticks after the segment starts. For example, generation 1 at a = 2.2 has t = 0.2 and
            // brightness 0.6. At a = 17 it has t = 15, decay 0.5, and brightness about 0.39.
            return Math.min(1.0, 3 * t) * Math.pow(1 - decay, 1.35);
        }

        /** Decay progress over the same fade window. */
        double decay(double a, int generation) {
            return Math.clamp((a - 2.0 * generation - 10) / 10.0, 0.0, 1.0);
        }

        /** How far a segment has grown toward its end: over 1.5 ticks at tier 2, else 2. */
        double travel(Shot s, double a, int generation) {
            double t = a - 2.0 * generation;
            double business = s.v().tier() == 2 ? 1.5 : 2.0;
            // A segment starts growing when its generation starts, 2 ticks per generation, and
            // reaches its full length after 1.5 or 2 ticks.
            return Math.clamp(t / business, 0.0, 1.0);
        }

        /** The drawn part of a segment at age {@code a}; for the own shot in first person,
         * the part within 1.5 blocks of the camera is trimmed. Null when nothing is left. */
        Vec3[] span(Shot s, CrossfireBeamVisuals.Segment seg, double a) {
            Vec3 from = seg.from();
            Vec3 to = from.lerp(seg.to(), travel(s, a, seg.generation()));
            if (s.own() && Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
                Vec3 d = to.subtract(from);
                double len = d.length();
                if (len < 0.001) {
                    return null;
                }
                Vec3 dir = d.scale(1 / len);
                double t0 = 0;
                // The trim steps 0.25 blocks along the segment to the first point at least 1.5
                // from the camera. If no such point exists, t0 ends at the last step and the
                // segment is dropped.
                for (double t = 0; t <= len; t += 0.25) {
                    if (from.add(dir.scale(t)).distanceTo(cam) >= 1.5) { t0 = t; break; }
                    t0 = t;
                }
                if (t0 >= len) {
                    return null;
                }
                from = from.add(dir.scale(t0));
            }
            // A span shorter than 0.01 is dropped. The callers divide by the span length, so this
            // keeps that length from being 0.
            if (from.distanceToSqr(to) < 1.0E-4) {
                return null;
            }
            return new Vec3[]{from, to};
        }

        /**
         * Beam tubes per segment: the glow pass draws three layered tubes, the
         * plasma pass a scrolling ribbon. Reflected segments are paler, and the
         * width narrows as a segment decays.
         */
        void beams(VertexConsumer v, Shot s, boolean glow) {
            double a = age(s);
            for (CrossfireBeamVisuals.Segment seg : s.v().segments()) {
                double f = fade(a, seg.generation());
                if (f <= 0) {
                    continue;
                }
                Vec3[] sp = span(s, seg, a);
                if (sp == null) {
                    continue;
                }
                // The half-width shrinks to 35% by the end of the decay.
                double thicken = s.v().width() / 2.0F * (1 - 0.65 * decay(a, seg.generation()));
                Vec3 from = rel(sp[0]);
                Vec3 to = rel(sp[1]);
                double len = sp[0].distanceTo(sp[1]);
                boolean reflected = seg.generation() > 0;
                if (glow) {
                    FireGeometry.tube(v, m, from, to, (s.v().tier() == 2 ? 2.2 : 1.8) * thicken, this.clock * 0.1,
                            s.v().tier() == 2 ? 0xC8201A : RED, (float) ((s.v().tier() == 2 ? 0.18 : 0.12) * f));
                    FireGeometry.tube(v, m, from, to, 0.44 * thicken, -this.clock * 0.11, reflected ? 0xFFFFFF : CREAM,
                            (float) (0.92 * f));
                    FireGeometry.tube(v, m, from, to, 0.18 * thicken, this.clock * 0.2, s.v().tier() == 2 ? 0xFFF6D8 : 0xFFFFFF,
                            (float) (f));
                    continue;
                }
                float v0 = (float) (-this.clock * 0.35);
                // The texture coordinates scroll with the clock at one repeat per 2 blocks of beam
                // length.
                float v1 = (float) (len / 2 - this.clock * 0.35);
                FireGeometry.tube(v, m, from, to, thicken, a * 0.22,
                        reflected ? 0xFFD27A : AMBER, (float) (0.52 * f), 10, v0, v1);
            }
        }

        /**
         * Flame tongues scrolling along each segment, at most 32 per segment;
         * volleys whose focus is beyond 96 blocks draw none.
         */
        void licks(VertexConsumer v, Shot s) {
            double a = age(s);
            double w = s.v().width();
            if (camDistance(s) > 96.0) {
                return;
            }
            for (CrossfireBeamVisuals.Segment seg : s.v().segments()) {
                double f = fade(a, seg.generation());
                if (f <= 0) {
                    continue;
                }
                Vec3[] sp = span(s, seg, a);
                if (sp == null) {
                    continue;
                }
                Vec3 d = sp[1].subtract(sp[0]);
                double len = d.length();
                Vec3 dir = d.scale(1 / len);
                Vec3 side = FireGeometry.perpendicular(dir);
                Vec3 side2 = dir.cross(side).normalize();
                int n = 0;
                // The start offset (0.8a mod 1.5) walks the tongues along the beam at 0.8 blocks
                // per tick with 1.5-block spacing. Capping at 32 bounds the quads on long
                // segments.
                for (double t = (0.8 * a) % 1.5; t < len && n < 32; t += 1.5, n++) {
                    Vec3 at = rel(sp[0].add(dir.scale(t)));
                    FireGeometry.quad(v, m, at, dir.scale(0.6 * w), side.scale(0.35 * w),
                            (int) (clock * 1.3) + n * 3, 8, TONGUE, (float) (0.55 * f));
                    FireGeometry.quad(v, m, at, dir.scale(0.6 * w), side2.scale(0.35 * w),
                            (int) (clock * 1.3) + n * 3 + 1, 8, TONGUE, (float) (0.55 * f));
                }
            }
        }

        /** 24 embers per segment travelling along it around the beam. */
        void embers(VertexConsumer v, Shot s) {
            double a = age(s);
            double w = s.v().width();
            if (camDistance(s) > 96.0) {
                return;
            }
            for (CrossfireBeamVisuals.Segment seg : s.v().segments()) {
                double f = fade(a, seg.generation());
                if (f <= 0) {
                    continue;
                }
                Vec3[] sp = span(s, seg, a);
                if (sp == null) {
                    continue;
                }
                Vec3 d = sp[1].subtract(sp[0]);
                double len = d.length();
                Vec3 dir = d.scale(1 / len);
                Vec3 side = FireGeometry.perpendicular(dir);
                Vec3 side2 = dir.cross(side).normalize();
                for (int k = 0; k < 24; k++) {
                    // Each ember runs along the segment at 1.5 blocks per tick and wraps at the
                    // end. The embers start at evenly spaced offsets.
                    double t = ((k / 24.0) * len + a * 1.5) % len;
                    // seg.beam() shifts the angle by π for odd beams, so paired beams put their
                    // embers on opposite sides.
                    double ang = seg.beam() * Math.PI + k;
                    Vec3 at = sp[0].add(dir.scale(t))
                            .add(side.scale(Math.cos(ang) * 0.55 * w))
                            .add(side2.scale(Math.sin(ang) * 0.55 * w));
                    FireGeometry.billboard(v, m, rel(at), rotation, 0.06, 0.06, 0, 0, 1,
                            k % 2 == 0 ? EMBER_A : EMBER_B, (float) (0.8 * f));
                }
            }
        }

        /**
         * Muzzle flashes over the first 5 ticks; for the own shot, muzzles
         * within 1.5 blocks of the camera are skipped.
         */
        void flashes(VertexConsumer v, Shot s) {
            double a = age(s);
            double w = s.v().width();
            if (a > 5) {
                return;
            }
            double t = a / 5.0;
            for (CrossfireBeamVisuals.Pillar p : s.v().pillars()) {
                if (s.own() && p.muzzle().distanceTo(cam) < 1.5) {
                    continue;
                }
                double r = (2.2 + 1.3 * t) * w;
                FireGeometry.billboard(v, m, rel(p.muzzle()), rotation, r, r, 0, 0, 1, FLASH, (float) (0.9 * (1 - t)));
            }
        }

        /**
         * The star at a crossed focus over 12 ticks, scaled by tier; a glance
         * (focus kind 3) gets a faint glow instead, and a burst adds an orange glow.
         */
        void star(VertexConsumer v, Shot s) {
            double a = age(s);
            if (!s.v().crossed() || a > 12) {
                return;
            }
            int tier = s.v().tier();
            Vec3 f = rel(s.v().focus());
            if (s.v().focusKind() == 3) {
                if (a < 8) {
                    FireGeometry.billboard(v, m, f, rotation, 1.2, 1.2, 0, 0, 1, 0xFFFAE4, (float) (0.4 * (1 - a / 8)));
                }
                return;
            }
            double half = (1.4 + 0.5 * tier) * Math.sqrt(Math.min(1.0, a / 2.0))
                    * (a > 4 ? Math.max(0.0, 1 - (a - 4) / 8.0) : 1.0);
            for (int k = 0; k < 2; k++) {
                blade(v, f, Math.PI / 4 + 0.08 * a + k * Math.PI / 2, half, 0.16, CREAM, 0.95f);
            }
            for (int k = 0; k < 2; k++) {
                blade(v, f, 0.08 * a + k * Math.PI / 2, half * 0.55, 0.1, CREAM, 0.8f);
            }
            if (a < 6) {
                // A long thin flash across the star.
                blade(v, f, 0, 3.5 * (1 + 0.3 * tier), 0.05, FLASH, (float) (0.7 * (1 - a / 6.0)));
            }
            // A crossed flag of true is passed because the early return above already requires
            // crossed.
            if (CrossfireBeamRules.burst(true, s.v().focusKind(), s.v().detonated()) && a < 4) {
                double br = 1.2 * CrossfireBeamBalance.burstRadius(tier);
                FireGeometry.billboard(v, m, f, rotation, br, br, 0, 0, 1, OUTER, (float) (0.8 * (1 - a / 4.0)));
            }
        }

        /** One star sliver. */
        void blade(VertexConsumer v, Vec3 center, double angle, double half, double width, int rgb, float alpha) {
            FireGeometry.billboard(v, m, center, rotation, half, width, angle, 0, 1, rgb, alpha);
        }

        /**
         * A ring racing out from a crossed focus over 8 ticks.
         */
        void shockRing(VertexConsumer v, Shot s) {
            double a = age(s);
            if (!s.v().crossed() || a > 8 || s.v().focusKind() == 3) {
                return;
            }
            // The ring faces along the axis from the mean muzzle to the focus.
            Vec3 mean = s.v().pillars().stream().map(CrossfireBeamVisuals.Pillar::muzzle)
                    .reduce(Vec3.ZERO, Vec3::add).scale(1.0 / s.v().pillars().size());
            Vec3 n = s.v().focus().subtract(mean);
            n = n.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : n.normalize();
            double t = a / 8.0;
            // This indexes by tier, so the tier must be 0, 1 or 2.
            double max = new double[]{3.5, 4.5, 6.0}[s.v().tier()];
            FireGeometry.band(v, m, rel(s.v().focus()), n,
                    0.5 + (max - 0.5) * CrossfireBeamClient.easeOutCubic(t), 0.12, 0, AMBER, (float) (1 - t), 40, 1);
        }

        /**
         * Rings where segments ended: on the hit face for end kind 1, flat for
         * end kind 4, over 6 ticks after the segment arrives.
         */
        void ends(VertexConsumer v, Shot s) {
            double a = age(s);
            double w = s.v().width();
            for (CrossfireBeamVisuals.Segment seg : s.v().segments()) {
                // A segment arrives 2 ticks after its generation starts, matching the growth time
                // in travel().
                double t = a - 2.0 * seg.generation() - 2;
                if (t < 0 || t > 6) {
                    continue;
                }
                // Faces below 6 are valid Direction data values. Other faces get no ring.
                if (seg.end() == 1 && seg.face() < 6) {
                    Vec3 n = Vec3.atLowerCornerOf(Direction.from3DDataValue(seg.face()).getNormal());
                    // The ring is lifted 0.03 off the face along its normal so it doesn't flicker
                    // against the block surface.
                    FireGeometry.band(v, m, rel(seg.to().add(n.scale(0.03))), n, (0.4 + (1.4 - 0.4) * t / 6.0) * w, 0.08, 0, AMBER, (float) (1 - t / 6.0), 32, 1);
                } else if (seg.end() == 4) {
                    FireGeometry.band(v, m, rel(seg.to().add(0, 0.03, 0)), new Vec3(0, 1, 0), (0.4 + 1.2 * t / 6.0) * w, 0.08, 0, 0xD8D8D8, (float) (0.6 * (1 - t / 6.0)), 32, 1);
                }
            }
        }

        /**
         * A fireball swelling at a crossed focus that didn't detonate, over 3
         * ticks, then shrinking until tick 10.
         */
        void bloom(VertexConsumer v, Shot s) {
            double a = age(s);
            if (!s.v().crossed() || s.v().detonated() || a > 10 || s.v().focusKind() == 3) {
                return;
            }
            double w = s.v().width();
            // The peak is the burst radius, but at least 1.3 times the beam width.
            double peak = Math.max(1.3 * w, CrossfireBeamBalance.burstRadius(s.v().tier()));
            double r = a < 3
                    ? 0.6 * w + (peak - 0.6 * w) * CrossfireBeamClient.easeOutCubic(a / 3.0)
                    : peak * (1 - (a - 3) / 7.0);
            if (r > 0.01) {
                FireGeometry.fireball(v, m, rel(s.v().focus()), new Vec3(r, r, r), clock, 1.0f, (int) clock);
            }
        }

        /**
         * Ten flame tongues fanning out from the focus around the beam axis on
         * a burst, turning from tongue to orange over 8 ticks.
         */
        void burst(VertexConsumer v, Shot s) {
            double a = age(s);
            if (!CrossfireBeamRules.burst(s.v().crossed(), s.v().focusKind(), s.v().detonated()) || a > 8) {
                return;
            }
            double br = CrossfireBeamBalance.burstRadius(s.v().tier());
            Vec3 mean = s.v().pillars().stream().map(CrossfireBeamVisuals.Pillar::muzzle)
                    .reduce(Vec3.ZERO, Vec3::add).scale(1.0 / s.v().pillars().size());
            Vec3 axis = s.v().focus().subtract(mean);
            axis = axis.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : axis.normalize();
            Vec3 p1 = FireGeometry.perpendicular(axis);
            Vec3 p2 = axis.cross(p1).normalize();
            Vec3 f = rel(s.v().focus());
            for (int i = 0; i < 10; i++) {
                double ang = i * 2.39996;
                // The tilt varies per tongue between ±35° from the beam axis, with a sideways
                // spread of at least sin 0.6.
                double tilt = Math.toRadians(35.0) * Math.sin(i * 1.3);
                Vec3 d = axis.scale(Math.cos(tilt))
                        .add(p1.scale(Math.cos(ang) * Math.sin(Math.abs(tilt) + 0.6)))
                        .add(p2.scale(Math.sin(ang) * Math.sin(Math.abs(tilt) + 0.6)))
                        .normalize();
                double len = br * (0.4 + 0.6 * CrossfireBeamClient.easeOutCubic(a / 5.0));
                Vec3 side = FireGeometry.perpendicular(d).scale(0.35 * br * 0.5);
                FireGeometry.quad(v, m, f.add(d.scale(len * 0.5)), side, d.scale(len * 0.5), (int) clock + i, 8,
                        FireGeometry.lerp(TONGUE, ORANGE, a / 8.0), (float) (0.9 * (1 - a / 8.0)));
            }
        }

        /**
         * The volley's flame columns from each base to its muzzle, shrinking
         * from tick 2 to 12.
         */
        void pillars(VertexConsumer v, Shot s) {
            double a = age(s);
            double S = CrossfireBeamBalance.scale(s.v().tier());
            if (a > 12) {
                return;
            }
            double t = Math.clamp((a - 2) / 10.0, 0.0, 1.0);
            // The columns stay full until tick 2, then collapse with 1 − t³. For example, at a =
            // 7, t = 0.5 and the height is 87.5%.
            double k = 1 - t * t * t;
            int i = 0;
            for (CrossfireBeamVisuals.Pillar p : s.v().pillars()) {
                if (s.own() && p.muzzle().distanceTo(cam) < 1.5) {
                    // The index still advances for skipped pillars, so each pillar keeps the same
                    // animation seeds.
                    i++;
                    continue;
                }
                double h = (p.muzzle().y - p.base().y + 0.45) * k;
                if (h > 0.05) {
                    FireGeometry.flame(v, m, rel(p.base()), clock + i * 7, 0.6 * S * (1 + 0.3 * t), h, 12, 7, clock * 0.08 + i, 0.28,
                            (int) (clock * 1.3) + i, OUTER, (int) (170 * (1 - t)), 0.1);
                    FireGeometry.flame(v, m, rel(p.base()), clock + i * 5, 0.34 * S * (1 + 0.3 * t), h * 1.02, 10, 6, -clock * 0.12, 0.2,
                            (int) (clock * 1.3) + 4 + i, GOLD, (int) (220 * (1 - t)), 0);
                }
                i++;
            }
        }

        /**
         * Fireballs at the volley's muzzles over the first 6 ticks, flaring
         * except for the own shot in first person, where they are halved.
         */
        void shotHeads(VertexConsumer v, Shot s) {
            double a = age(s);
            if (a > 6) {
                return;
            }
            boolean fp = s.own() && Minecraft.getInstance().options.getCameraType().isFirstPerson();
            double flare = fp ? 1.0 : 1.6;
            double r = CrossfireBeamBalance.headRadius(s.v().tier()) * (fp ? 0.5 : 1.0)
                    * (a < 2 ? 1 + (flare - 1) * (a / 2.0) : flare * (1 - (a - 2) / 4.0));
            for (CrossfireBeamVisuals.Pillar p : s.v().pillars()) {
                if (s.own() && p.muzzle().distanceTo(cam) < 1.5 || !(r > 0.01)) {
                    continue;
                }
                FireGeometry.fireball(v, m, rel(p.muzzle()), new Vec3(r, r, r), clock, 1.0f, (int) clock);
            }
        }

        /**
         * Fizzled columns and heads sinking toward their stored bases over 8 ticks.
         */
        void fizzleColumns(VertexConsumer v, Fizzle f) {
            // The fizzle ages on the client tick count from the moment it started, matching the
            // 8-tick expiry in the tick handler.
            double t = Math.clamp((ticks - f.start() + partial) / 8.0f, 0.0f, 1.0f);
            double S = CrossfireBeamBalance.scale(f.tier());
            for (int i = 0; i < f.muzzles().length; i++) {
                double h = (f.muzzles()[i].y - f.bases()[i].y + 0.45) * (1 - t);
                if (h > 0.05) {
                    FireGeometry.flame(v, m, rel(f.bases()[i]), clock + i * 7, 0.6 * S,
                            h, 12, 7, clock * 0.08, 0.28, (int) (clock * 1.3), OUTER,
                            (int) (170 * (1 - t)), 0.1);
                }
            }
        }

        void fizzleHeads(VertexConsumer v, Fizzle f) {
            double t = Math.clamp((ticks - f.start() + partial) / 8.0f, 0.0f, 1.0f);
            for (int i = 0; i < f.muzzles().length; i++) {
                double r = CrossfireBeamBalance.headRadius(f.tier()) * (1 - t);
                // The head slides from the muzzle down to the base as it shrinks.
                Vec3 at = f.bases()[i].lerp(f.muzzles()[i], 1 - t);
                if (r > 0.01) {
                    FireGeometry.fireball(v, m, rel(at), new Vec3(r, r, r), clock, 1.0f, (int) clock);
                }
            }
        }

        /** Camera distance to a volley's focus. */
        double camDistance(Shot s) {
            return cam.distanceTo(s.v().focus());
        }
    }

    /** True when a muzzle is within 1.5 blocks of the camera while the charge is seen in first person. */
    private static boolean near(Charge c, Vec3 muzzle) {
        return c.firstPerson && muzzle.distanceTo(camera()) < 1.5;
    }

    /** The render camera position. */
    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private static Vec3 dir(int i) {
        // The latitude runs in 7 steps from y = 1 down to about −0.71, so the particles mostly go
        // upward and sideways.
        double a = i * 2.39996; // golden-angle longitude, latitude stepping with the index
        double y = 1.0 - (i % 7) / 3.5;
        double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /** One particle within 64 blocks of the camera, capped per tick and off at minimal particles. */
    private static void spark(ParticleOptions type, Vec3 at, Vec3 v) {
        Minecraft mc = Minecraft.getInstance();
        // The particle count is reset every client tick, so receive(), the tick handler and
        // fizzles together make at most 24 particles per tick.
        if (level == null || particles >= PARTICLES || mc.options.particles().get() == ParticleStatus.MINIMAL) {
            return;
        }
        if (at.distanceTo(camera()) > 64.0) {
            return;
        }
        particles++;
        level.addParticle(type, at.x, at.y, at.z, v.x, v.y, v.z);
    }

    /** Plays a local sound; a missing sound, level or position is skipped. */
    private static void play(Vec3 at, String name, float volume, float pitch) {
        SoundEvent sound = MagicSounds.sound(name);
        if (sound == null || level == null || at == null) {
            return;
        }
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /** Cubic ease-out: a fast open that settles. */
    static double easeOutCubic(double x) {
        // The input is clamped, so values outside 0–1 return 0 or 1.
        double t = 1 - Math.clamp(x, 0.0, 1.0);
        return 1 - t * t * t;
    }

    /**
     * Ease-out with an overshoot before settling at 1; the overshoot strength
     * scales with {@code overshoot}.
     */
    static double easeOutBack(double x, double overshoot) {
        double t = Math.clamp(x, 0.0, 1.0) - 1;
        // With overshoot 1.1, c1 is 1.70158, the common back-easing constant. With overshoot 1.0
        // there is no overshoot, and the curve is a plain cubic ease-out.
        double c1 = 1.70158 * (overshoot - 1) / 0.1;
        double c3 = c1 + 1;
        return 1 + c3 * t * t * t + c1 * t * t;
    }

    /** Debug panel data: counts and per-charge state. */
    private static Object debug() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("charges", CHARGES.size());
        m.put("volleys", SHOTS.size());
        m.put("fizzles", FIZZLES.size());
        m.put("fizzleTotal", fizzleTotal);
        m.put("lastFocusKind", lastFocusKind);
        m.put("ticks", ticks);
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (Charge c : CHARGES.values()) {
            // Map.of rejects nulls, and every value here is a boxed primitive.
            list.add(Map.of("clock", c.clock, "tier", c.tier, "released", c.released, "ended", c.ended,
                    "muzzles", c.muzzles == null ? 0 : c.muzzles.length));
        }
        m.put("chargeList", list);
        return m;
    }
}
