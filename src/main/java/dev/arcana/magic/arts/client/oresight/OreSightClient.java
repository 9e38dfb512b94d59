package dev.arcana.magic.arts.client.oresight;

import dev.arcana.magic.arts.oresight.OreSightPackets;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client state for Ore Sight, on a local tick clock: the expanding pulses, the caster's current
 * sight (the ores found by the sweep, lit as the pulse reaches them, grouped into veins) and the
 * sights fading out, and the picked ores flying to the caster. {@link OreSightRender} draws it.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class OreSightClient {
    static final String FEATURE = "Ore Sight (effects)";
    /** Ticks a sight takes to fade in, and to fade out once it has ended. */
    private static final double FADE_IN = 6.0, FADE_OUT = 20.0;
    /** Ticks an ore takes to fade once it is mined. */
    private static final double GOING = 10.0;
    /** A pulse is dropped once its reach passes this many blocks, where every band has faded. */
    private static final double PULSE_END = 170.0;
    /** Trail points kept per flyer. */
    private static final int TRAIL = 8;

    /** One ore mark of a sight. */
    static final class Ore {
        final int x, y, z, kind, seed;
        /** Tick the pulse reached it. */
        final double lit;
        /** Tick it started going, or -1 while it is there. */
        double out = -1;

        Ore(int x, int y, int z, int kind, double lit) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.lit = lit;
            this.seed = (int) (BlockPos.asLong(x, y, z) * 0x9E3779B9L >>> 40);
        }

        /** -1 while the ore is there, else how far it has gone, 0..1. */
        double gone(double now) {
            return out < 0 ? -1 : Math.clamp((now - out) / GOING, 0, 1);
        }
    }

    /** A group of touching ores of one kind, labelled above its highest block. */
    record Vein(Vec3 top, int kind, int count, double seed) {}

    /** An expanding pulse from a sweep; mine when the local player cast it, first when it opened a new sight. */
    record Pulse(Vec3 center, double born, double speed, int color, long seed, boolean mine, boolean first) {}

    /** What one sweep found, shown until it ends and then faded out. */
    static final class Sight {
        final int serial;
        final int tier;
        final int remaining;
        final Vec3 center;
        final double speed;
        final double born;
        /** Tick the sight is due to end. */
        final double ends;
        /** Tick it ended, or -1 while it is shown. */
        double ended = -1;
        final List<String> ids;
        final List<String> labels;
        final List<Integer> colors;
        final Long2ObjectOpenHashMap<Ore> ores = new Long2ObjectOpenHashMap<>();
        final List<Ore> list = new ArrayList<>();
        List<Vein> veins = List.of();

        Sight(OreSightPackets.Sweep sweep, double now) {
            serial = sweep.serial();
            tier = sweep.tier();
            remaining = sweep.remaining();
            center = sweep.center();
            speed = sweep.speed();
            born = now;
            // The marks stay for keep ticks after the pulse has crossed the whole radius.
            ends = now + sweep.radius() / sweep.speed() + sweep.keep();
            ids = sweep.ids();
            labels = sweep.labels();
            colors = sweep.colors();
        }

        /** How present the sight is: fading in from its birth and out after it ended. */
        double presence(double now) {
            double in = smooth((now - born) / FADE_IN);
            return ended < 0 ? in : in * (1 - smooth((now - ended) / FADE_OUT));
        }

        int color(int kind) {
            return kind >= 0 && kind < colors.size() ? colors.get(kind) & 0xFFFFFF : 0xFFFFFF;
        }

        String label(int kind) {
            return kind >= 0 && kind < labels.size() ? labels.get(kind) : "?";
        }

        void add(long packed, int kind) {
            if (ores.containsKey(packed)) return;
            BlockPos pos = BlockPos.of(packed);
            double distance = Math.sqrt(pos.getCenter().distanceToSqr(center));
            Ore ore = new Ore(pos.getX(), pos.getY(), pos.getZ(), kind, born + distance / speed);
            ores.put(packed, ore);
            list.add(ore);
        }

        /** Groups the ores into veins: face- and edge-touching ores of the same kind. */
        void group() {
            ArrayList<Vein> found = new ArrayList<>();
            Long2ObjectOpenHashMap<Boolean> seen = new Long2ObjectOpenHashMap<>();
            for (Ore start : list) {
                long key = BlockPos.asLong(start.x, start.y, start.z);
                if (seen.containsKey(key)) continue;
                seen.put(key, Boolean.TRUE);
                ArrayDeque<Ore> open = new ArrayDeque<>();
                open.add(start);
                Ore top = start;
                int count = 0;
                while (!open.isEmpty()) {
                    Ore ore = open.poll();
                    count++;
                    if (ore.y > top.y) top = ore;
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dy = -1; dy <= 1; dy++)
                            for (int dz = -1; dz <= 1; dz++) {
                                long next = BlockPos.asLong(ore.x + dx, ore.y + dy, ore.z + dz);
                                Ore other = ores.get(next);
                                if (other != null && other.kind == start.kind && !seen.containsKey(next)) {
                                    seen.put(next, Boolean.TRUE);
                                    open.add(other);
                                }
                            }
                }
                found.add(new Vein(new Vec3(top.x + 0.5, top.y + 1.4, top.z + 0.5), start.kind, count, top.seed * 0.001));
            }
            veins = List.copyOf(found);
        }
    }

    /** A picked ore flying from its block to the caster. */
    static final class Flyer {
        final BlockState state;
        final Vec3 from;
        /** Where it lands: the caster's chest, followed each tick; null while the caster is unknown. */
        Vec3 target;
        final int color;
        final int flight;
        /** Ticks after the call before this block lifts off. */
        final double delay;
        final double born;
        final int seed;
        /** Entity id of the caster it flies to. */
        final int caller;
        final List<Vec3> trail = new ArrayList<>();

        Flyer(int caller, BlockState state, Vec3 from, Vec3 target, int color, int flight, double delay, double born, int seed) {
            this.caller = caller;
            this.state = state;
            this.from = from;
            this.target = target;
            this.color = color;
            this.flight = flight;
            this.delay = delay;
            this.born = born;
            this.seed = seed;
        }

        /** Ticks since lift-off; negative while waiting. */
        double age(double now) {
            return now - born - delay;
        }

        /** Share of the flight done, 0..1. */
        double progress(double now) {
            double age = age(now);
            return age <= 0 ? 0 : Math.min(1, age / Math.max(1, flight - delay));
        }

        /** Position along an arc from the block to the target, by age. */
        Vec3 at(double age) {
            Vec3 to = target == null ? from : target;
            double t = Math.clamp(age / Math.max(1, flight - delay), 0, 1);
            double k = smooth(t);
            double lift = 4 * t * (1 - t) * (1.5 + hash(seed, 1));
            return from.add(to.subtract(from).scale(k)).add(0, lift, 0);
        }

        /** Block scale: shrinks along the flight, and to nothing right in front of the camera. */
        double size(double t, double distance) {
            return (1 - 0.6 * smooth(t)) * Math.clamp((distance - 0.6) / 1.4, 0, 1);
        }

        float yaw(double age) {
            return (float) (Math.max(0, age) * (0.15 + 0.2 * hash(seed, 2)));
        }

        float pitch(double age) {
            return (float) (Math.max(0, age) * (0.1 + 0.15 * hash(seed, 3)));
        }
    }

    static Sight sight;
    static final List<Sight> FADING = new ArrayList<>();
    static final List<Pulse> PULSES = new ArrayList<>();
    static final List<Flyer> FLYERS = new ArrayList<>();
    private static ClientLevel level;
    private static long ticks;

    private OreSightClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> OreSightPackets.clientReceivers(OreSightClient::sweep, OreSightClient::found,
                OreSightClient::end, OreSightClient::called, OreSightScreen::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, OreSightClient::clear);
    }

    private static void clear() {
        sight = null;
        FADING.clear();
        PULSES.clear();
        FLYERS.clear();
        level = null;
    }

    /** Everything belongs to the level it came from; a change of level drops it all. */
    private static void current() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) {
            clear();
            level = now;
        }
    }

    static double clock(float partial) {
        return ticks + partial;
    }

    // ---- the packets

    private static void sweep(OreSightPackets.Sweep v) {
        current();
        if (level == null) return;
        var player = Minecraft.getInstance().player;
        boolean mine = player != null && player.getId() == v.entity();
        boolean first = !mine || sight == null || sight.ended >= 0;
        int color = v.colors().isEmpty() ? 0xFFC46B : v.colors().getFirst() & 0xFFFFFF;
        PULSES.add(new Pulse(v.center(), ticks, v.speed(), color, v.serial() * 31L + v.entity(), mine, first));
        if (!mine) return;
        if (sight != null) retire(sight);
        sight = new Sight(v, ticks);
    }

    private static void found(OreSightPackets.Found v) {
        current();
        if (sight == null || sight.serial != v.serial()) return;
        for (int i = 0; i < v.positions().length; i++) sight.add(v.positions()[i], v.kinds()[i]);
    }

    private static void end(OreSightPackets.End v) {
        current();
        if (sight != null && sight.serial == v.serial()) sight.group();
    }

    private static void called(OreSightPackets.Called v) {
        current();
        if (level == null) return;
        Entity caller = level.getEntity(v.entity());
        for (int i = 0; i < v.positions().length; i++) {
            BlockPos pos = BlockPos.of(v.positions()[i]);
            // Each block lifts off 1.5 ticks after the one before, but all land within the flight.
            double delay = Math.min(v.flight() * 0.5, i * 1.5);
            FLYERS.add(new Flyer(v.entity(), Block.stateById(v.states()[i]), Vec3.atCenterOf(pos), target(caller), v.color() & 0xFFFFFF,
                    v.flight(), delay, ticks, (int) (v.positions()[i] * 31L + i)));
            // Called blocks go out of the sight at once.
            if (sight != null) {
                Ore ore = sight.ores.get(v.positions()[i]);
                if (ore != null && ore.out < 0) ore.out = ticks;
            }
        }
    }

    private static Vec3 target(Entity caller) {
        return caller == null ? null : caller.position().add(0, caller.getBbHeight() * 0.6, 0);
    }

    private static void retire(Sight s) {
        if (s.ended < 0) s.ended = ticks;
        FADING.add(s);
    }

    // ---- the clock

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, () -> {
            current();
            if (level == null || Minecraft.getInstance().isPaused()) return;
            ticks++;
            double now = ticks;
            if (sight != null && now >= sight.ends) {
                retire(sight);
                sight = null;
            }
            FADING.removeIf(s -> now - s.ended > FADE_OUT);
            PULSES.removeIf(p -> (now - p.born()) * p.speed() > PULSE_END);
            // A mined ore goes out of the sight; checked every 5 ticks.
            if (sight != null && ticks % 5 == 0) {
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (Ore ore : sight.list) {
                    if (ore.out < 0 && now >= ore.lit && level.getBlockState(pos.set(ore.x, ore.y, ore.z)).isAir()) ore.out = now;
                }
            }
            for (Flyer f : FLYERS) {
                Entity caller = level.getEntity(f.caller);
                if (caller != null && f.progress(now) < 1) f.target = target(caller);
                double age = f.age(now);
                if (age > 0 && f.progress(now) < 1) {
                    f.trail.addFirst(f.at(age));
                    if (f.trail.size() > TRAIL) f.trail.removeLast();
                }
            }
            // Flyers stay 8 ticks past landing for the arrival flash.
            FLYERS.removeIf(f -> f.age(now) > f.flight - f.delay + 8);
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (sight == null && FADING.isEmpty() && PULSES.isEmpty() && FLYERS.isEmpty()) return;
        OreSightRender.render(event);
    }

    // ---- shared maths

    /** A stable value in [0, 1) for a seed and an index. */
    static double hash(long seed, int i) {
        long h = seed * 0x27D4EB2F165667C5L + i * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        h *= 0x85EBCA6B2545F491L;
        h ^= h >>> 29;
        return (h >>> 40) / (double) (1L << 24);
    }

    /** Smoothstep over 0..1, clamped. */
    static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** Cubic ease-out over 0..1, clamped. */
    static double easeOut(double t) {
        t = 1 - Math.clamp(t, 0.0, 1.0);
        return 1 - t * t * t;
    }

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("sight", sight != null);
        out.put("ores", sight == null ? 0 : sight.list.size());
        out.put("veins", sight == null ? 0 : sight.veins.size());
        out.put("tier", sight == null ? -1 : sight.tier);
        out.put("remaining", sight == null ? 0 : sight.remaining);
        out.put("fading", FADING.size());
        out.put("pulses", PULSES.size());
        out.put("flyers", FLYERS.size());
        out.put("drawn", OreSightRender.drawn());
        out.putAll(OreSightRender.pulseDebug());
        return out;
    }
}
