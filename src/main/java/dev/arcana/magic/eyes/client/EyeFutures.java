package dev.arcana.magic.eyes.client;

import dev.arcana.magic.eyes.EyePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class EyeFutures {

    /** A foreseen strike, charged blast or sonic boom, with the ticks left until it happens. */
    record Moment(int actor, Vec3 at, double left, double presence, int kind) {}

    /** One shot the seer can already see travelling. */
    record Shot(int actor, List<EyePackets.Point> path, boolean aimed, boolean mine, double presence,
            double near, double left) {}

    /** One bite the seer can already see opening in the ground. */
    record Fang(Vec3 at, float yaw, double bite, double presence) {}

    /** Client-side view of one creature's foreseen future, eased in and out. */
    private static final class Shown {
        EyePackets.Future future;
        long at;
        double presence;
        boolean current;
        final Map<Integer, ShownAct> acts = new LinkedHashMap<>();
    }

    /** The latest foreseen act of one kind. */
    private static final class ShownAct {
        EyePackets.Act act;
        long at;
        double presence;
        boolean current;
    }

    private static final Map<Integer, Shown> SHOWN = new HashMap<>();

    /** Eased offsets, keyed by entity id and step. */
    private static final Map<Long, Vec3> SETTLED = new HashMap<>();
    private static long received = -1L;
    private static long frame = Util.getMillis();

    private EyeFutures() {}

    /** Forgets everything foreseen. */
    static void clear() {
        SHOWN.clear();
        SETTLED.clear();
        FALLS.clear();
        received = -1L;
    }

    private static double ease(double value, double target, double dt, double rate) {
        // Frame-rate independent easing: the fraction covered is 1 - e^(-dt*rate); at rate 6 and
        // dt 0.05 about 26% of the gap closes.
        return value + (target - value) * (1.0 - Math.exp(-dt * rate));
    }

    /** Takes in each new batch of futures once and eases their presences in and out. */
    static void update() {
        long now = Util.getMillis();
        // Frame time is capped at 0.1 s so a long pause does not snap presences straight to their
        // targets.
        double dt = Math.clamp((now - frame) / 1000.0, 0.0, 0.1);
        frame = now;
        // Takes a batch only once, when its receive time changes; every entry is first marked not
        // current so creatures and acts missing from the new batch fade out.
        if (EyeClient.futuresAt != received) {
            received = EyeClient.futuresAt;
            for (Shown s : SHOWN.values()) { s.current = false; for (ShownAct a : s.acts.values()) a.current = false; }
            for (EyePackets.Future f : EyeClient.futures.values()) {
                Shown s = SHOWN.computeIfAbsent(f.entityId(), i -> new Shown());
                s.future = f;
                s.at = received;
                s.current = true;
                for (EyePackets.Act act : f.acts()) {
                    // Only the latest act of each kind is kept per creature; a later act of the
                    // same kind replaces the earlier one.
                    ShownAct a = s.acts.computeIfAbsent(act.kind(), k -> new ShownAct());
                    a.act = act; a.at = received; a.current = true;
                }
            }
        }
        // A batch older than one second counts as stale, so everything fades out even if the
        // server simply stops sending.
        boolean fresh = now - received < 1000;
        Iterator<Shown> it = SHOWN.values().iterator();
        while (it.hasNext()) {
            Shown s = it.next();
            boolean on = s.current && fresh;
            // Fades in faster (rate 6) than it fades out (rate 4).
            s.presence = ease(s.presence, on ? 1.0 : 0.0, dt, on ? 6.0 : 4.0);
            Iterator<ShownAct> ai = s.acts.values().iterator();
            while (ai.hasNext()) {
                ShownAct a = ai.next();
                double left = left(a);
                // An act stays live until 10 ticks past its moment (left > -10), so a strike
                // lingers briefly after it lands; NaN acts stay live while current.
                boolean live = a.current && fresh && (Double.isNaN(left) || left > -10.0);
                a.presence = ease(a.presence, live ? 1.0 : 0.0, dt, live ? 8.0 : 5.0);
                if (!live && a.presence < 0.01) ai.remove();
            }
            // A creature is forgotten only after it and all its acts have faded away.
            if (!on && s.presence < 0.01 && s.acts.isEmpty()) it.remove();
        }
        // Keys are built by settle as entityId shifted left 4 bits with the step OR-ed in, so
        // shifting right 4 recovers the id; offsets of creatures no longer shown are dropped here.
        SETTLED.keySet().removeIf(key -> !SHOWN.containsKey((int) (key >> 4)));
    }

    /** Eases a per-step offset toward the target; a null target eases it back to zero and drops it. */
    static Vec3 settle(int entityId, int step, Vec3 target, double dt) {
        // Step must fit in 4 bits (0 to 15); a larger step would spill into the id bits and
        // collide with another entity's keys.
        long key = ((long) entityId << 4) | step;
        Vec3 shown = SETTLED.get(key);
        boolean going = target == null;
        // Nothing to ease back and nothing to show.
        if (going && shown == null) return null;
        Vec3 aim = going ? Vec3.ZERO : target;
        // A first target is taken at once rather than eased in from zero.
        shown = shown == null ? aim : shown.lerp(aim, 1.0 - Math.exp(-dt * 7.0));
        // An offset easing back is dropped once within about 0.03 blocks of zero.
        if (going && shown.lengthSqr() < 0.001) { SETTLED.remove(key); return null; }
        SETTLED.put(key, shown);
        return shown;
    }

    private static double left(ShownAct a) {
        // Act times count in ticks and wall time in milliseconds, 50 ms per tick; e.g. in = 40
        // received 1000 ms ago leaves 40 - 20 = 20 ticks. A negative in means no countdown and
        // yields NaN.
        return a.act.in() < 0 ? Double.NaN : a.act.in() - (Util.getMillis() - a.at) / 50.0;
    }

    private static double near(double left) {
        // Closeness rises from 0 at 60 or more ticks away to 1 at the moment; e.g. 30 ticks left
        // gives 0.5. Acts with no countdown get a fixed 0.7.
        return Double.isNaN(left) ? 0.7 : Math.clamp(1.0 - left / 60.0, 0.0, 1.0);
    }

    /** Where a creature will be {@code ahead} ticks from now along its foreseen route, or null. */
    static Vec3 along(int entityId, Vec3 now, double ahead) {
        Shown s = SHOWN.get(entityId);
        if (s == null || s.future.route().isEmpty() || s.presence < 0.02) return null;
        // Route ages are in ticks from receipt; points already passed are skipped, and the first
        // segment starts from the creature's current position.
        double elapsed = (Util.getMillis() - s.at) / 50.0;
        double t = elapsed + ahead;
        double tp = elapsed;
        Vec3 pp = now;
        for (EyePackets.Point p : s.future.route()) {
            if (p.age() <= elapsed) continue;
            Vec3 np = new Vec3(p.x(), p.y(), p.z());
            // Interpolates inside the segment holding t; tp is always below p.age() here, so the
            // divisor is positive.
            if (t <= p.age()) return pp.lerp(np, (t - tp) / (p.age() - tp));
            pp = np; tp = p.age();
        }
        // The route has ended: hold its last point briefly, then give up.
        return t > tp + 2.0 ? null : pp;
    }

    /** Ticks until this creature's next charged blast, or NaN. */
    static double blastIn(int entityId) {
        Shown s = SHOWN.get(entityId);
        ShownAct a = s == null ? null : s.acts.get(1);
        // Kind 1 is the charged blast; a stale, not current blast reports NaN.
        return a != null && a.current ? left(a) : Double.NaN;
    }

    /** How strongly this creature's future is currently shown. */
    static double presence(int entityId) {
        Shown s = SHOWN.get(entityId);
        return s == null ? 0.0 : s.presence;
    }

    /** Every foreseen strike, charged blast and sonic boom; a sonic boom is placed at its actor. */
    static List<Moment> moments() {
        List<Moment> out = new ArrayList<>();
        for (Map.Entry<Integer, Shown> entry : SHOWN.entrySet()) {
            for (ShownAct a : entry.getValue().acts.values()) {
            int kind = a.act.kind();
            // Only kinds 0, 1 and 3 are moments.
            if (a.presence < 0.02 || (kind != 0 && kind != 1 && kind != 3)) continue;
            double left = left(a);
            Vec3 p = new Vec3(a.act.x(), a.act.y(), a.act.z());
            if (kind == 3) {
                Entity actor = Minecraft.getInstance().level.getEntity(entry.getKey());
                if (actor == null) continue;
                // A sonic boom is placed at its actor's current position, and skipped if that
                // actor is not loaded.
                p = actor.position();
            }
            // An act with no countdown is reported as happening now.
            out.add(new Moment(entry.getKey(), p, Double.isNaN(left) ? 0.0 : left, a.presence, kind));
            }
        }
        return out;
    }

    /** Every shot the seer can already see travelling, and whether it is aimed at or passes
     *  through this player. */
    static List<Shot> shots(int me) {
        List<Shot> out = new ArrayList<>();
        for (Map.Entry<Integer, Shown> entry : SHOWN.entrySet()) {
            for (ShownAct a : entry.getValue().acts.values()) {
            int kind = a.act.kind();
            // Kinds 2 and 5 are shots, kind 5 aimed; a line needs at least two points to form a
            // path.
            if (a.presence < 0.02 || (kind != 2 && kind != 5) || a.act.line().size() < 2) continue;
            double left = left(a);
            out.add(new Shot(entry.getKey(), a.act.line(), kind == 5,
                    a.act.target() == me || hits(a.act, me), a.presence, near(left), left));
            }
        }
        return out;
    }

    /** Every fang the seer can already see opening, turned away from its caster. */
    static List<Fang> fangs() {
        List<Fang> out = new ArrayList<>();
        ClientLevel level = Minecraft.getInstance().level;
        for (Map.Entry<Integer, Shown> entry : SHOWN.entrySet()) {
            for (ShownAct a : entry.getValue().acts.values()) {
                if (a.presence < 0.02 || a.act.kind() != 4) continue;
                Entity evoker = level.getEntity(entry.getKey());
                double left = left(a);
                for (EyePackets.Point mark : a.act.line()) {
                    // Each mark's age adds its own delay to the act's countdown.
                    double dx = evoker == null ? 0.0 : mark.x() - evoker.getX();
                    double dz = evoker == null ? 1.0 : mark.z() - evoker.getZ();
                    out.add(new Fang(new Vec3(mark.x(), mark.y(), mark.z()),
                            (float) Math.toDegrees(Mth.atan2(dz, dx)),
                            (Double.isNaN(left) ? 20.0 : left) + mark.age(), a.presence));
                }
            }
        }
        return out;
    }

    /** Whether the act's line passes through the local player's slightly inflated box,
     *  if that player is {@code me}. */
    private static boolean hits(EyePackets.Act act, int me) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the local player has a box to test, so any other id never counts as hit.
        if (player == null || player.getId() != me) return false;
        // Inflating by 0.6 also counts points that only pass close to the player.
        AABB box = player.getBoundingBox().inflate(0.6);
        for (EyePackets.Point p : act.line()) {
            if (box.contains(p.x(), p.y(), p.z())) return true;
        }
        return false;
    }

    /** The projectile to draw for what an actor is about to loose. */
    static EntityType<?> shotType(Entity actor) {
        if (actor instanceof Ghast) return EntityType.FIREBALL;
        if (actor instanceof Blaze) return EntityType.SMALL_FIREBALL;
        if (actor instanceof Witch) return EntityType.POTION;
        if (actor instanceof SnowGolem) return EntityType.SNOWBALL;
        if (actor instanceof LivingEntity le
                && (le.getMainHandItem().getItem() instanceof TridentItem
                || le.getUseItem().getItem() instanceof TridentItem)) {
            return EntityType.TRIDENT;
        }
        return EntityType.ARROW;
    }

    /** Where the seen SHOT is at {@code t}, in line ages: interpolated
     *  between its marks. */
    static Vec3 sample(List<EyePackets.Point> path, double t) {
        EyePackets.Point first = path.getFirst();
        // Before the first mark the shot sits at that mark; after the last it stays at the last.
        if (t <= first.age()) return new Vec3(first.x(), first.y(), first.z());
        for (int i = 1; i < path.size(); i++) {
            EyePackets.Point a = path.get(i - 1), b = path.get(i);
            if (t <= b.age()) {
                // Two marks with the same age would divide by zero, so the later mark is used.
                double k = b.age() == a.age() ? 1.0 : (t - a.age()) / (b.age() - a.age());
                return new Vec3(Mth.lerp(k, a.x(), b.x()),
                        Mth.lerp(k, a.y(), b.y()),
                        Mth.lerp(k, a.z(), b.z()));
            }
        }
        EyePackets.Point last = path.getLast();
        return new Vec3(last.x(), last.y(), last.z());
    }

    /** One item or falling block the seer can already see coming to rest, at the point
     *  where it will land. */
    static final class Fall {
        Entity thing;
        Vec3 at;
        int ticks;
        boolean block;
        boolean live;
        double presence;
    }

    private static final Map<Integer, Fall> FALLS = new HashMap<>();

    static Map<Integer, Fall> falls() { return FALLS; }

    /** Foresees where moving items and falling blocks near the player come to rest, by
     *  simulating their movement without changing them. */
    static void fall(Minecraft mc) {
        // Falls not found again this pass are marked dead and fade out in fallFade.
        for (Fall f : FALLS.values()) f.live = false;
        // Only things within 32 blocks of the player are foreseen.
        AABB near = mc.player.getBoundingBox().inflate(32.0);
        for (ItemEntity item : mc.level.getEntitiesOfClass(
                ItemEntity.class, near, Entity::isAlive)) {
            // Skip items already resting on the ground.
            if (item.onGround() && item.getDeltaMovement().horizontalDistanceSqr() < 1e-5) continue;
            land(item, false);
        }
        for (FallingBlockEntity block : mc.level.getEntitiesOfClass(
                FallingBlockEntity.class, near, Entity::isAlive)) {
            land(block, true);
        }
    }

    /** Steps the thing forward for up to 200 ticks: per tick gravity, then move, then drag. */
    private static void land(Entity thing, boolean block) {
        Level level = thing.level();
        Vec3 pos = thing.position();
        Vec3 v = thing.getDeltaMovement();
        AABB box = thing.getBoundingBox();
        // No extra collision shapes; only the level's blocks stop the movement.
        List<VoxelShape> none = List.of();
        for (int t = 1; t <= 200; t++) {
            // Stops where its position enters a fluid.
            if (!level.getFluidState(BlockPos.containing(pos)).isEmpty()) {
                settle(thing, pos, t, block);
                return;
            }
            v = v.add(0.0, -thing.getGravity(), 0.0);
            Vec3 moved = Entity.collideBoundingBox(thing, v, box, level, none);
            // A fall stopped by a block below: asked-for and actual vertical movement differ while
            // falling.
            boolean landed = v.y != moved.y && v.y < 0.0;
            pos = pos.add(moved);
            box = box.move(moved);
            // A falling block lands in the block cell holding its position, at the bottom centre.
            if (block && landed) { settle(thing, Vec3.atBottomCenterOf(BlockPos.containing(pos)), t, true); return; }
            // An axis blocked by a collision loses its speed; vertical speed is zeroed whenever it
            // was cut.
            v = new Vec3(Mth.equal(v.x, moved.x) ? v.x : 0.0, v.y != moved.y ? 0.0 : v.y,
                    Mth.equal(v.z, moved.z) ? v.z : 0.0);
            if (block) {
                // Falling blocks only take air drag.
                v = v.scale(0.98);
            } else {
                float keep = 0.98f;
                if (landed) {
                    BlockPos below =
                            BlockPos.containing(pos.x, box.minY - 0.500001, pos.z);
                    keep = level.getBlockState(below).getFriction(level, below, thing) * 0.98f;
                }
                // Ground friction on the horizontal axes, air drag on the vertical.
                v = v.multiply(keep, 0.98, keep);
                // A landed item that has all but stopped sliding has come to rest.
                if (landed && v.horizontalDistanceSqr() < 1e-5) { settle(thing, pos, t, false); return; }
            }
        }
        // Still moving after 200 ticks: the spot it has reached by then is used.
        settle(thing, pos, 200, block);
    }

    private static void settle(Entity thing, Vec3 at, int ticks, boolean block) {
        // Ticks under 2 occur only when the thing is already in a fluid where it stands.
        if (ticks < 2) return;   // a thing that lands where it stands has not fallen
        Fall f = FALLS.computeIfAbsent(thing.getId(), i -> new Fall());
        f.thing = thing; f.at = at; f.ticks = ticks; f.block = block; f.live = true;
    }

    /** Eases every fall's presence over {@code dt} and forgets the faded ones. */
    static void fallFade(double dt) {
        Iterator<Fall> it = FALLS.values().iterator();
        while (it.hasNext()) {
            Fall f = it.next();
            // Fades in at rate 7 and out at rate 5.
            f.presence = ease(f.presence, f.live ? 1.0 : 0.0, dt, f.live ? 7.0 : 5.0);
            if (!f.live && f.presence < 0.01) it.remove();
        }
    }

    static java.util.Map<String, Object> debug() {
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("creatures", SHOWN.size());
        java.util.List<String> acts = new java.util.ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        for (Map.Entry<Integer, Shown> entry : SHOWN.entrySet()) {
            for (ShownAct a : entry.getValue().acts.values()) {
            // Lists at most 16 acts; the break leaves only the inner loop, so the check repeats
            // for each creature.
            if (acts.size() >= 16) break;
            Entity e = mc.level == null ? null : mc.level.getEntity(entry.getKey());
            double left = left(a);
            String kind = switch (a.act.kind()) {
                case 0 -> "strike";
                case 1 -> "blast";
                case 2 -> "shot";
                case 3 -> "sonic boom";
                case 4 -> "fangs";
                // Any other kind, including 5, is shown as aim.
                default -> "aim";
            };
            acts.add((e == null ? "#" + entry.getKey() : e.getName().getString()) + " "
                    + kind + " " + (Double.isNaN(left) ? "ready"
                    : String.format(Locale.ROOT, "%.1fs", left / 20.0))
                    + (mc.player != null && a.act.target() == mc.player.getId() ? " (you)" : "")
                    + (a.act.line().isEmpty() ? "" : " path " + a.act.line().size()));
            }
        }
        out.put("foreseen", acts);
        java.util.List<String> falls = new java.util.ArrayList<>();
        for (Map.Entry<Integer, Fall> e : FALLS.entrySet()) {
            // Lists at most 8 landings.
            if (falls.size() >= 8) break;
            Fall f = e.getValue();
            falls.add((f.block ? "block" : "item") + " #" + e.getKey()
                    + String.format(Locale.ROOT, " lands at %.1f %.1f %.1f in %.1fs",
                    f.at.x, f.at.y, f.at.z, f.ticks / 20.0));
        }
        out.put("landings", falls);
        return out;
    }
}
