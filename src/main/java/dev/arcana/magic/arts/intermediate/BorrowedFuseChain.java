/*
 * Runs one cast of a fuse spell, from a branded target to the chained bombs made from dying
 * enemies. brand plants the first bomb, step runs each tick until it returns false, claim turns a
 * dying enemy into a held bomb, and end fizzles whatever is left. Each bomb blasts at its burst
 * time: it hurts nearby enemies, pushes them and may leave a scorch zone that irradiates enemies
 * every other tick. The static fields are shared by all chains: blasting is set during a blast,
 * releasing during a forced death, and EXPOSED records which chain last irradiated each entity.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.radiation.RadiationEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BorrowedFuseChain {
    static final ResourceKey<DamageType> RADIATION = FireDamage.key("radiation");
    /**
     * Non-null only inside the try block of blast and cleared in its finally, so code reached from
     * a hit there can see which chain, caster and bomb caused it.
     */
    @Nullable static Blasting blasting;

    record Blasting(BorrowedFuseChain chain, ServerPlayer caster, Bomb bomb) {}

    /**
     * Maps an entity id to the chain that last exposed it. irradiate counts an exposure only when
     * the entry changes, and end removes this chain's entries.
     */
    static final Map<Integer, BorrowedFuseChain> EXPOSED = new HashMap<>();
    /**
     * Holds the entity that release is killing. The earlier value comes back in a finally block,
     * so nested releases unwind in order.
     */
    @Nullable static LivingEntity releasing;
    /**
     * Caps the scorch list. After this many zones, blasts still refresh the existing ones at tier
     * 2 and up but add no new zone.
     */
    static final int SCORCHES = 24;

    /**
     * One pending detonation. An unchained bomb sits on the living branded target and is kept by
     * its hidden mark. A chained bomb holds a dying entity until it bursts.
     */
    static final class Bomb {
        final LivingEntity entity;
        final boolean chained;
        final boolean charged;
        final boolean boss;
        final long born;
        final long burstAt;
        /**
         * 0 for the brand, 1 for a chained bomb, 2 for a charged chained bomb; it is sent to the
         * visual as the vector's y.
         */
        final int kind;
        UUID visual;
        /**
         * Last position seen while the entity was present. Blasts, visuals and head drops use it
         * after the entity is gone.
         */
        Vec3 last;
        boolean marked;
        boolean anchored;
        boolean stilled;
        boolean wasStill;
        /**
         * Game time of the last saved call. It starts far in the past so that step's two-tick
         * grace does not apply at first.
         */
        long totem = -1000;
        @Nullable DamageSource source;
        @Nullable ItemStack head;

        Bomb(LivingEntity entity, boolean chained, boolean charged, long born, long burstAt, int kind) {
            this.entity = entity;
            this.chained = chained;
            this.charged = charged;
            this.boss = ArtsTargets.boss(entity);
            this.born = born;
            this.burstAt = burstAt;
            this.kind = kind;
            this.last = entity.position();
        }
    }

    /**
     * A zone left where a blast found ground. end can be pushed later while the zone still burns.
     */
    static final class Scorch {
        final Vec3 at;
        final long born;
        final float crater;
        long end;

        Scorch(Vec3 at, long born, long end, float crater) {
            this.at = at;
            this.born = born;
            this.end = end;
            this.crater = crater;
        }

        /**
         * Broad-phase box for irradiate: four blocks out on each side, from crater plus 2 below
         * the point to 3 above it. For y 64 and crater 2 it spans y 60 to 67.
         */
        AABB box() {
            return new AABB(at.x - 3 - 1, at.y - crater - 2, at.z - 3 - 1, at.x + 3 + 1, at.y + 3, at.z + 3 + 1);
        }

        /**
         * Exact test: a vertical cylinder of radius 3 plus half the entity's width, with feet from
         * crater+1.5 below the point to 2.5 above. A width of 0.6 gives r = 3.3.
         */
        boolean holds(LivingEntity e) {
            double dx = e.getX() - at.x;
            double dz = e.getZ() - at.z;
            double r = 3.0 + e.getBbWidth() / 2;
            return dx * dx + dz * dz <= r * r && e.getY() >= at.y - crater - 1.5 && e.getY() <= at.y + 2.5;
        }
    }

    final UUID caster;
    final ServerLevel level;
    final int mastery;
    final int tier;
    final int seed;
    final double power;
    final double radius;
    final float crater;
    final List<Bomb> bombs = new ArrayList<>();
    final List<Scorch> scorches = new ArrayList<>();
    /**
     * The branded target. claim never chains it, and bossLent makes claim refuse every kill.
     */
    @Nullable LivingEntity bearer;
    boolean bossLent;
    @Nullable ArtsTasks.Task task;
    @Nullable UUID scorchVisual;
    long scorchBorn;
    /**
     * Burst time of the latest chained bomb, used by claim to space the chained bursts apart.
     */
    long lastChainBurst;
    int extra;
    int blasts;
    int hits;
    int defused;
    int fizzled;
    int exposures;
    int heads;
    int airborne;
    boolean headTaken;

    /**
     * Power, radius and crater are derived once from mastery. Only charged blasts use a different
     * power.
     */
    BorrowedFuseChain(ServerPlayer p, int mastery, int tier, int seed) {
        this.caster = p.getUUID();
        this.level = p.serverLevel();
        this.mastery = mastery;
        this.tier = tier;
        this.seed = seed;
        this.power = BorrowedFuse.power(mastery);
        this.radius = BorrowedFuse.radius(power);
        this.crater = BorrowedFuse.crater(power);
    }

    /**
     * Creates the unchained bomb of kind 0 that bursts fuse ticks from now, marks the target and
     * starts its live visual.
     */
    void brand(ServerPlayer p, LivingEntity target, int fuse) {
        long now = level.getGameTime();
        bearer = target;
        bossLent = ArtsTargets.boss(target);
        Bomb b = new Bomb(target, false, false, now, now + fuse, 0);
        mark(b, fuse);
        b.visual = visual(p, b, fuse);
        bombs.add(b);
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
        ArtsTargets.sound(level, at, SoundEvents.CREEPER_PRIMED, 1.5F, 0.9F);
        ArtsTargets.sound(level, at, SoundEvents.TNT_PRIMED, 0.7F, 1.4F);
        ArtsTargets.sound(level, at, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.9F);
    }

    /**
     * Applies hidden UNLUCK at amplifier 9 for fuse+20 ticks. marked is read back from the entity,
     * so an effect that was refused leaves the bomb unwatched by step's defuse check.
     */
    private void mark(Bomb b, int fuse) {
        ArtsTargets.effect(b.entity, new MobEffectInstance(MobEffects.UNLUCK, fuse + 20, 9, false, false, false));
        b.marked = b.entity.hasEffect(MobEffects.UNLUCK);
    }

    /**
     * The vector carries the fuse and the kind, and the single point carries the entity's width
     * and height. The seed is mixed with the entity id so that each bomb's visual differs.
     */
    private UUID visual(ServerPlayer p, Bomb b, int fuse) {
        return ArtsVisuals.make(level, 604)
            .part(1)
            .owner(p)
            .target(b.entity)
            .power(mastery, tier)
            .at(b.entity.position())
            .vector(new Vec3(fuse, b.kind, 0))
            .radius(radius)
            .duration(fuse + 40)
            .seed(seed ^ b.entity.getId() * -1640531527)
            .points(List.of(new Vec3(b.entity.getBbWidth(), b.entity.getBbHeight(), 0)))
            .live()
            .id();
    }

    boolean carries(LivingEntity e) {
        for (Bomb b : bombs) {
            if (b.entity == e) return true;
        }
        return false;
    }

    /**
     * Only chained bombs count, so blast skips pushing entities that are being held.
     */
    boolean holds(Entity e) {
        for (Bomb b : bombs) {
            if (b.chained && b.entity == e) return true;
        }
        return false;
    }

    /**
     * Reports whether some other unchained, marked bomb still relies on the mark on e.
     */
    boolean marking(LivingEntity e, Bomb except) {
        for (Bomb b : bombs) {
            if (b == except || b.chained || !b.marked) continue;
            if (b.entity == e) return true;
        }
        return false;
    }

    /**
     * Stamps the current time on unchained bombs of e. If the mark disappears within two ticks of
     * this, step puts it back instead of defusing.
     */
    void saved(LivingEntity e) {
        for (Bomb b : bombs) {
            if (!b.chained && b.entity == e) b.totem = level.getGameTime();
        }
    }

    /**
     * Iterates a copy because defuse and detonate remove from bombs. The contains check skips a
     * bomb already removed during this pass. Returns true while bombs remain or any scorch still
     * burns.
     */
    boolean step(ServerPlayer caster) {
        long now = level.getGameTime();
        for (Bomb b : List.copyOf(bombs)) {
            if (!bombs.contains(b)) continue;
            LivingEntity e = b.entity;
            // The first tick the entity is absent from this level, anchor pins the visual at the
            // last known position.
            boolean here = !e.isRemoved() && e.level() == level;
            if (here) b.last = e.position();
            else if (!b.anchored) anchor(b);
            // Keeps a held, unignited creeper from swelling toward its own explosion.
            if (b.chained && here && e instanceof Creeper creeper && !creeper.isIgnited()) creeper.setSwellDir(-1);
            if (!b.chained && b.marked && here && e.isAlive()) {
                // A missing mark defuses the bomb unless saved ran within the last two ticks. In
                // that case the mark is put back for the remaining fuse, at least 1 tick.
                if (!e.hasEffect(MobEffects.UNLUCK)) {
                    if (now - b.totem > 2) {
                        defuse(b);
                        continue;
                    }
                    mark(b, (int) Math.max(1, b.burstAt - now));
                }
            }
            // Bombs burst on time even if their entity is gone, because blast uses b.last.
            if (now >= b.burstAt) detonate(caster, b, now);
        }
        if (now % 2 == 0) irradiate(caster, now);
        return !bombs.isEmpty() || burning(now);
    }

    /**
     * Runs once per bomb and moves the visual's origin to the last known position.
     */
    private void anchor(Bomb b) {
        b.anchored = true;
        ArtsVisuals.Effect e = ArtsVisuals.current(b.visual);
        if (e != null) ArtsVisuals.update(e.with(1, b.last, e.vector(), e.born(), e.duration(), e.points()), level);
    }

    private boolean burning(long now) {
        for (Scorch s : scorches) {
            if (s.end > now) return true;
        }
        return false;
    }

    /**
     * Ends the bomb without a blast, closing its visual in mode 2 over 14 ticks.
     */
    private void defuse(Bomb b) {
        bombs.remove(b);
        defused++;
        close(b, 2, 14);
        Vec3 at = b.last.add(0, b.entity.getBbHeight() * 0.6, 0);
        ArtsTargets.sound(level, at, SoundEvents.FIRE_EXTINGUISH, 1.2F, 0.8F);
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXTINGUISH_FIRE, 1.0F, 1.2F);
        ArtsTargets.sound(level, at, SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.6F);
    }

    /**
     * Writes how into the visual vector's z before finishing it: 1 for a detonation, 2 for a
     * defuse, 3 for a fizzle. Only a hidden UNLUCK with no icon is removed, so a visible one from
     * another source stays.
     */
    private void close(Bomb b, int how, int ticks) {
        ArtsVisuals.Effect e = ArtsVisuals.current(b.visual);
        if (e != null) {
            Vec3 v = e.vector();
            ArtsVisuals.update(e.with(1, b.last, new Vec3(v.x, v.y, how), e.born(), e.duration(), e.points()), level);
        }
        ArtsVisuals.finish(b.visual, b.last, ticks);
        if (b.marked && b.entity.isAlive() && !BorrowedFuse.marking(b.entity, b)) {
            MobEffectInstance mark = b.entity.getEffect(MobEffects.UNLUCK);
            if (mark != null && !mark.isVisible() && !mark.showIcon()) b.entity.removeEffect(MobEffects.UNLUCK);
        }
    }

    /**
     * A chained bomb is released after its blast, which kills the held entity.
     */
    private void detonate(ServerPlayer caster, Bomb b, long now) {
        bombs.remove(b);
        close(b, 1, 4);
        blast(caster, b, b.last, now);
        if (b.chained) release(caster, b, true);
    }

    /**
     * Charged bombs use a power of at least 4. For each enemy in range, share = (1 − 0.85·d/reach)
     * × exposure. At d = reach/2 with all three rays clear the share is 0.575, with two clear it
     * is about 0.383, and at d = reach with all clear it is 0.15.
     */
    private void blast(ServerPlayer caster, Bomb b, Vec3 at, long now) {
        blasts++;
        LivingEntity e = b.entity;
        float damage = BorrowedFuse.blastDamage(mastery, b.charged);
        double pw = b.charged ? Math.max(power, 4) : power;
        double reach = BorrowedFuse.radius(pw);
        float hole = BorrowedFuse.crater(pw);
        // The blast centre rises by half the entity's height, but by no more than 1.
        Vec3 heart = at.add(0, Math.min(1, e.getBbHeight() * 0.5), 0);
        // The box is widened by 2 past the reach, because the exact distance check against the
        // nearest point of each hitbox follows.
        AABB box = new AABB(at, at).inflate(reach + 2);
        ArrayList<LivingEntity> near =
            new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box, t -> t != e && ArtsTargets.enemy(caster, t)));
        near.sort(Comparator.comparingDouble(t -> closest(t.getBoundingBox(), heart).distanceToSqr(heart)));
        blasting = new Blasting(this, caster, b);
        try {
            // Only an unchained bomb's own bearer takes the full, unscaled damage, and only if it
            // is still an enemy in this level.
            if (!b.chained && e.level() == level && ArtsTargets.enemy(caster, e)) {
                if (ArtsTargets.hit(caster, "arcana:borrowed_fuse", e, heart, damage, ArtsDamage.FLAME)) {
                    hits++;
                    if (!ArtsTargets.boss(e) && e.isAlive()) {
                        e.push(0, 0.65, 0);
                        e.hurtMarked = true;
                    }
                }
            }
            for (LivingEntity t : near) {
                if (!t.isAlive()) continue;
                double d = closest(t.getBoundingBox(), heart).distanceTo(heart);
                if (d > reach) continue;
                double share = (1 - 0.85 * d / reach) * exposure(caster, heart, t);
                if (share <= 0) continue;
                if (!ArtsTargets.hit(caster, "arcana:borrowed_fuse", t, heart, (float) (damage * share), ArtsDamage.FLAME))
                    continue;
                hits++;
                // Bosses, dead entities and held chained entities are damaged but not pushed.
                if (ArtsTargets.boss(t) || !t.isAlive() || holds(t)) continue;
                Vec3 away = t.getBoundingBox().getCenter().subtract(heart);
                away = new Vec3(away.x, 0, away.z);
                // The horizontal direction is zero when the target is straight above the centre,
                // which avoids normalising a zero vector.
                away = away.lengthSqr() < 0.0001 ? Vec3.ZERO : away.normalize();
                t.push(away.x * 1.1 * share, 0.45 * share + 0.1, away.z * 1.1 * share);
                t.hurtMarked = true;
            }
        } finally {
            blasting = null;
        }
        // With no ground found there is no scorch, and the blast counts as airborne.
        Vec3 ground = ground(at);
        ArtsBlast.blast(caster, at, 0, hole, tier, "arcana:borrowed_fuse");
        if (ground != null) {
            ArtsBlast.scorch(caster, ground, 3, seed + blasts * 31);
            scorch(caster, ground, now, hole);
        } else {
            airborne++;
        }
        ArtsVisuals.make(level, 604)
            .part(2)
            .owner(caster)
            .power(mastery, tier)
            .at(at)
            .vector(new Vec3(pw, b.charged ? 1 : 0, hole))
            .radius(reach)
            .duration(100)
            .seed(seed + blasts * 7919)
            .points(ground == null ? List.of() : List.of(ground))
            .send();
        float pitch = 0.75F + (float) ArtsBlast.hash(seed, blasts) * 0.2F;
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 4.0F, pitch);
        ArtsTargets.sound(level, at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 2.5F, 0.55F);
        ArtsTargets.sound(level, at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 2.0F, 0.6F);
        if (b.charged) {
            ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5F, 1.3F);
            ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2F, 1.8F);
        }
    }

    /**
     * Scans from half a block above the point down through six blocks for the first block with a
     * collision shape. It returns null if a block is unloaded or outside build height, if nothing
     * is found, or if the surface is more than 4 below the point. For y 70.2, a full block at 66
     * gives a surface at 67, which is 3.2 below, so the ground is (x, 67, z).
     */
    private @Nullable Vec3 ground(Vec3 at) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(at.x, at.y + 0.5, at.z).mutable();
        for (int i = 0; i <= 5; i++) {
            if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return null;
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                double top = pos.getY() + shape.max(Direction.Axis.Y);
                return at.y - top > 4 ? null : new Vec3(at.x, top, at.z);
            }
            pos.move(Direction.DOWN);
        }
        return null;
    }

    /**
     * Clamps each axis of p to the box, so the distance is zero when p lies inside.
     */
    private static Vec3 closest(AABB box, Vec3 p) {
        return new Vec3(Math.clamp(p.x, box.minX, box.maxX), Math.clamp(p.y, box.minY, box.maxY), Math.clamp(p.z, box.minZ, box.maxZ));
    }

    /**
     * Casts rays to the centre, the eyes and just above the feet, ignoring fluids. The result is
     * 0, 1/3, 2/3 or 1.
     */
    private double exposure(Entity viewer, Vec3 from, LivingEntity target) {
        Vec3 c = target.getBoundingBox().getCenter();
        int clear = 0;
        for (Vec3 sample : new Vec3[] { c, target.getEyePosition(), new Vec3(c.x, target.getY() + 0.1, c.z) }) {
            if (level.clip(new ClipContext(from, sample, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer))
                    .getType()
                == HitResult.Type.MISS) {
                clear++;
            }
        }
        return clear / 3.0;
    }

    /**
     * At tier 2 and up, each new scorch extends every existing zone to now+120, so chained blasts
     * keep the whole field burning together.
     */
    private void scorch(ServerPlayer caster, Vec3 at, long now, float hole) {
        if (tier >= 2) for (Scorch s : scorches) s.end = now + 120;
        if (scorches.size() < SCORCHES) scorches.add(new Scorch(at, now, now + 120, hole));
        publish(caster, now);
    }

    /**
     * Points come in pairs: a position, then (born, end, crater) with the times measured from
     * scorchBorn. The duration runs 60 ticks past the latest end, capped at 72000. With scorchBorn
     * 1000 and a latest end of 1240, it is 300. The first call creates the visual and later calls
     * update it.
     */
    private void publish(ServerPlayer caster, long now) {
        if (scorchVisual == null) scorchBorn = now;
        ArrayList<Vec3> points = new ArrayList<>();
        long last = now;
        for (Scorch s : scorches) {
            points.add(s.at);
            points.add(new Vec3(s.born - scorchBorn, s.end - scorchBorn, s.crater));
            last = Math.max(last, s.end);
        }
        int duration = (int) Math.min(72_000, last - scorchBorn + 40 + 20);
        if (scorchVisual == null) {
            scorchVisual = ArtsVisuals.make(level, 604)
                .part(3)
                .owner(caster)
                .power(mastery, tier)
                .at(scorches.get(0).at)
                .radius(3 + radius * BorrowedFuse.chains(tier))
                .duration(duration)
                .seed(seed)
                .points(points)
                .live()
                .id();
            return;
        }
        ArtsVisuals.Effect e = ArtsVisuals.current(scorchVisual);
        if (e != null) ArtsVisuals.update(e.with(1, e.origin(), e.vector(), e.born(), duration, points), level);
    }

    /**
     * The union of all burning boxes serves as one entity query, and each hit is then checked with
     * holds against every burning zone.
     */
    private void irradiate(ServerPlayer caster, long now) {
        AABB box = null;
        for (Scorch s : scorches) {
            if (s.end > now) box = box == null ? s.box() : box.minmax(s.box());
        }
        if (box == null) return;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, t -> ArtsTargets.enemy(caster, t))) {
            boolean inside = false;
            for (Scorch s : scorches) {
                if (s.end > now && s.holds(e)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) continue;
            // Counts only successful exposures of entities not already recorded for this chain.
            if (RadiationEffects.expose(caster, e, "arcana:borrowed_fuse", 1, 40) && EXPOSED.put(e.getId(), this)
                != this) exposures++;
        }
    }

    /**
     * A head is taken only for a charged claim, at most once per chain. It is taken even when the
     * chain limit is already reached, and is then dropped at once.
     */
    boolean claim(ServerPlayer caster, LivingEntity dying, DamageSource source, boolean charged) {
        if (bossLent || dying == bearer) return false;
        ItemStack head = null;
        if (charged && !headTaken && BorrowedFuse.headReady(caster)) {
            head = BorrowedFuse.head(dying);
            if (head != null) {
                headTaken = true;
                BorrowedFuse.takeHead(caster);
            }
        }
        if (extra >= BorrowedFuse.chains(tier)) {
            if (head != null) drop(dying.position(), head);
            return false;
        }
        extra++;
        long now = level.getGameTime();
        // burst is at least 16 ticks away and at least the capped gap after the previous chained
        // burst. With now 100, lastChainBurst 110 and gap 5, it is max(116, 115) = 116.
        int gap = 4 + (int) Math.floor(ArtsBlast.hash(seed, 100 + extra) * 4);
        long burst = Math.max(now + 16, lastChainBurst + Math.min(gap, 7));
        lastChainBurst = burst;
        Bomb b = new Bomb(dying, true, tier >= 2, now, burst, tier >= 2 ? 2 : 1);
        b.source = source;
        b.head = head;
        // Immunity and stun last 10 ticks past the burst, so the held entity cannot die or act
        // before then.
        int hold = (int) (burst - now) + 10;
        ArtsStatus.apply(dying, ArtsStatus.Kind.IMMUNE, "arcana:borrowed_fuse", caster.getUUID(), hold, 0);
        ArtsStatus.apply(dying, ArtsStatus.Kind.STUN, "arcana:borrowed_fuse", caster.getUUID(), hold, 0);
        // Freezes mobs and saves their earlier no-AI flag, both in the bomb and in persistent
        // data, so that unstill can restore it.
        if (dying instanceof Mob mob) {
            b.wasStill = mob.isNoAi();
            b.stilled = true;
            mob.getPersistentData().putBoolean("arcana_borrowed_fuse_held", b.wasStill);
            mob.setNoAi(true);
            mob.setDeltaMovement(Vec3.ZERO);
            if (mob instanceof Creeper creeper && !creeper.isIgnited()) creeper.setSwellDir(-1);
        }
        b.visual = visual(caster, b, (int) (burst - now));
        bombs.add(b);
        Vec3 at = dying.position().add(0, dying.getBbHeight() * 0.6, 0);
        ArtsTargets.sound(level, at, SoundEvents.CREEPER_PRIMED, 1.3F, 1.1F + 0.08F * extra);
        if (b.charged) ArtsTargets.sound(level, at, SoundEvents.BEACON_POWER_SELECT, 0.9F, 1.6F);
        return true;
    }

    /**
     * Clears the holds, restores AI, then kills the entity with the stored source. It falls back
     * to a generic source when the caster is null or dead or no source was stored. When burst is
     * true the dead body is removed right away.
     */
    private void release(@Nullable ServerPlayer caster, Bomb b, boolean burst) {
        LivingEntity e = b.entity;
        LivingEntity before = releasing;
        releasing = e;
        try {
            ArtsStatus.remove(e, ArtsStatus.Kind.IMMUNE, "arcana:borrowed_fuse");
            ArtsStatus.remove(e, ArtsStatus.Kind.STUN, "arcana:borrowed_fuse");
            unstill(b);
            if (!e.isRemoved() && e.isAlive() && e.level() == level) {
                DamageSource source = caster == null || !caster.isAlive() || b.source == null
                    ? e.damageSources().generic()
                    : b.source;
                // Health is set to zero first so that the entity is already dead when die runs.
                e.setHealth(0);
                e.die(source);
                if (burst && e.isDeadOrDying() && !e.isRemoved()) e.remove(Entity.RemovalReason.KILLED);
            }
        } finally {
            releasing = before;
        }
        // The head drops at the last known position even when the entity has already left.
        if (b.head != null) drop(b.last, b.head);
    }

    private static void unstill(Bomb b) {
        if (!b.stilled) return;
        b.stilled = false;
        if (b.entity instanceof Mob mob) {
            mob.getPersistentData().remove("arcana_borrowed_fuse_held");
            mob.setNoAi(b.wasStill);
        }
    }

    /**
     * The small sideways scatter is seeded from the heads count, so each drop moves differently.
     */
    private void drop(Vec3 at, ItemStack stack) {
        ItemEntity item = new ItemEntity(level, at.x, at.y + 0.6, at.z, stack);
        item.setDefaultPickUpDelay();
        item.setDeltaMovement((ArtsBlast.hash(seed, heads + 7) - 0.5) * 0.2, 0.32, (ArtsBlast.hash(seed, heads + 9) - 0.5) * 0.2);
        level.addFreshEntity(item);
        heads++;
    }

    /**
     * Fizzles every remaining bomb. Chained ones are released without removing the body. Then the
     * scorch visual fades over 40 ticks and this chain's EXPOSED entries are cleared.
     */
    void end(@Nullable ServerPlayer caster, ArtsTasks.Reason reason) {
        for (Bomb b : List.copyOf(bombs)) {
            bombs.remove(b);
            fizzled++;
            close(b, 3, 12);
            if (b.chained) release(caster, b, false);
            ArtsTargets.sound(level, b.last.add(0, 1, 0), SoundEvents.FIRE_EXTINGUISH, 0.9F, 1.1F);
        }
        if (scorchVisual != null) ArtsVisuals.finish(scorchVisual, 40);
        EXPOSED.values().removeIf(c -> c == this);
    }

    /**
     * Snapshot in insertion order. held counts the chained bombs, and age is 0 without a task.
     */
    Map<String, Object> state(String phase) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("phase", phase);
        out.put("age", task == null ? 0 : task.age());
        out.put("mastery", mastery);
        out.put("tier", tier);
        out.put("power", power);
        out.put("radius", radius);
        out.put("crater", crater);
        out.put("bombs", bombs.size());
        int held = 0;
        for (Bomb b : bombs) if (b.chained) held++;
        out.put("held", held);
        out.put("extra", extra);
        out.put("chains", BorrowedFuse.chains(tier));
        out.put("blasts", blasts);
        out.put("airborne", airborne);
        out.put("hits", hits);
        out.put("defused", defused);
        out.put("fizzled", fizzled);
        out.put("scorches", scorches.size());
        out.put("exposures", exposures);
        out.put("heads", heads);
        out.put("bossLent", bossLent);
        return out;
    }
}
