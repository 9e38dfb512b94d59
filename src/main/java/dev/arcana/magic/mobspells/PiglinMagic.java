/*
 * Runs piglin mob spells: a six-shot gun burst, a defense blessing, a heal, and a phoenix mark
 * that turns one lethal hit into a revive with a fiery blast. The package-private spell methods
 * add bursts and marks to two static collections. The server tick handler fires due burst shots
 * and expires or resyncs marks. The lowest-priority damage handler spends marks, and server stop
 * clears both collections. Every ally choice goes through kin, which counts the caster itself as
 * kin.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.buffs.BuffBalance;
import dev.arcana.magic.buffs.BuffEffects;
import dev.arcana.magic.buffs.BuffVisuals;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.firegun.FireGunBalance;
import dev.arcana.magic.firegun.FireGunShot;
import dev.arcana.magic.mending.MendingVisuals;
import dev.arcana.magic.saint.SaintBalance;
import dev.arcana.magic.saint.SaintVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class PiglinMagic {

    public static final int BURST_SHOTS = 6;
    /**
     * Shot n of a burst waits until n × BURST_GAP ticks after the burst began, so six shots span
     * ticks 0 to 20 after creation.
     */
    public static final int BURST_GAP = 4;
    public static final int BLESS_TICKS = 600;
    /**
     * BLESS_PERCENT minus one is what bless passes as the effect amplifier.
     */
    public static final int BLESS_PERCENT = 20;
    /**
     * A mark lasts 1200 ticks, one minute at 20 ticks per second, before it ends unused.
     */
    public static final int MARK_TICKS = 1200;

    public static final float BULLET_DAMAGE = 2.5F;
    private static final double BLESS_RANGE = 10;
    private static final double MEND_RANGE = 12;
    private static final double MARK_RANGE = 12;
    private static final double SPREAD_DEGREES = 2.4;

    /**
     * Holds pending bursts in creation order; fireGun caps the list at 128.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Keyed by the marked ally's UUID, so each ally holds at most one mark; insertion order sets
     * the order in which tick visits them.
     */
    private static final Map<UUID, Mark> MARKS = new LinkedHashMap<>();

    private PiglinMagic() {}

    /**
     * Returns up to 16 living piglins in range whose predicate holds. The caster passes without
     * the friendly and sight checks; others must be friendly and visible. The squared-distance
     * test trims the box query to a sphere, and matches past 16 are dropped in query order.
     */
    private static List<LivingEntity> kin(Mob mob, double range, Predicate<LivingEntity> wanted) {
        var out = new ArrayList<LivingEntity>();
        for (var other : mob.level().getEntitiesOfClass(
                AbstractPiglin.class, mob.getBoundingBox().inflate(range),
                e -> e.isAlive() && !e.isRemoved() && e.distanceToSqr(mob) <= range * range && wanted.test(e)
                        && (e == mob || MobSpellcasting.friendly(mob, e) && mob.hasLineOfSight(e)))) {
            if (out.size() < 16) out.add(other);
        }
        return out;
    }

    private static final class Burst {
        final Mob owner;
        final LivingEntity target;
        final UUID id;
        /**
         * Game time at creation; tick measures shot timing from here.
         */
        final long born;
        /**
         * Shots taken so far; this count is also mixed into the spread seed.
         */
        int fired;

        Burst(Mob owner, LivingEntity target, UUID id) {
            this.owner = owner;
            this.target = target;
            this.id = id;
            this.born = owner.level().getGameTime();
        }
    }

    /**
     * expires is born plus MARK_TICKS; the level is kept so tick and phoenix can compare it and
     * read game time without the entity.
     */
    private record Mark(UUID id, UUID caster, UUID target, ServerLevel level, long born, long expires) {}

    static void fireGun(Mob mob, LivingEntity target, UUID id) {
        // At 128 pending bursts, new casts are dropped silently, with no sound.
        if (BURSTS.size() >= 128) return;

        BURSTS.add(new Burst(mob, target, id));
        MagicSounds.at((ServerLevel) mob.level(), MobSpellAttacks.hand(mob), "fire_gun_cock", 0.6F, 0.95F);
    }

    private static void shoot(Burst burst) {
        var mob = burst.owner;
        var target = burst.target;
        var muzzle = MobSpellAttacks.hand(mob);
        var aim = target.getBoundingBox().getCenter();
        var dir = aim.subtract(muzzle);
        // When muzzle and target center nearly coincide there is no direction to aim, but the tick
        // handler still counts the shot.
        if (dir.lengthSqr() < 0.0001) return;
        dir = dir.normalize();

        // Spread is derived from the burst id and shot index, so each shot is deterministic
        long bits = burst.id.getLeastSignificantBits()
                ^ Long.rotateLeft(burst.id.getMostSignificantBits(), burst.fired * 7);
        // Two 16-bit fields of the mixed bits become values in [0, 1]. With fired = 0 the rotation
        // is zero, so bits is just the two UUID halves XORed; each later shot rotates the high
        // half 7 more bits.
        double u1 = ((bits >>> 11) & 0xFFFFL) / (double) 0xFFFF;
        double u2 = ((bits >>> 29) & 0xFFFFL) / (double) 0xFFFF;
        var spread = FireGunBalance.spreadOffset(u1, u2, SPREAD_DEGREES);
        // Builds a frame around the aim. Crossing with world up gives a sideways axis, which falls
        // back to X when aiming straight up or down; crossing back gives the perpendicular axis
        // for the second offset.
        var horizontal = dir.cross(new Vec3(0, 1, 0));
        if (horizontal.lengthSqr() < 0.0001) horizontal = new Vec3(1, 0, 0);
        horizontal = horizontal.normalize();
        var vertical = horizontal.cross(dir).normalize();
        dir = dir.add(horizontal.scale(spread[0])).add(vertical.scale(spread[1])).normalize();

        FireGunShot.launchMob(mob, muzzle, dir, BULLET_DAMAGE,
                FireGunBalance.burnSeconds(0));
    }

    private static boolean blessed(LivingEntity e) {
        var effect = e.getEffect(BuffEffects.effect("arcana:defense_buff"));
        // An effect with 100 ticks or fewer left counts as gone, so allies get blessed again
        // shortly before it runs out.
        return effect != null && (effect.isInfiniteDuration() || effect.getDuration() > 100);
    }

    static boolean blessingNeeded(Mob mob) {
        // True as soon as any kin in range, the caster included, lacks a lasting blessing.
        return !kin(mob, BLESS_RANGE, e -> !blessed(e)).isEmpty();
    }

    static void bless(Mob mob) {
        var level = (ServerLevel) mob.level();
        var effect = BuffEffects.effect("arcana:defense_buff");
        int count = 0;
        for (var e : kin(mob, BLESS_RANGE, e -> true)) {
            // At most six allies are blessed per cast; skipped allies do not count toward the six.
            if (count >= 6) break;
            var old = e.getEffect(effect);
            // BuffBalance decides whether the new amplifier and duration may overwrite the
            // existing instance; if not, that ally is left as it is.
            if (old != null && !BuffBalance.canReplace(old.getAmplifier(), old.getDuration(),
                    old.isInfiniteDuration(), BLESS_PERCENT - 1, BLESS_TICKS)) {
                continue;
            }
            // The old instance is removed first so addEffect installs the new one outright rather
            // than merging with it.
            if (old != null) e.removeEffect(effect);
            e.addEffect(new MobEffectInstance(effect, BLESS_TICKS,
                    BLESS_PERCENT - 1, false, true, true));
            PacketDistributor.sendToPlayersTrackingEntity(e, new BuffVisuals.Burst(level.dimension().location(), e.getUUID(), e.getId(), 1, 0));
            count++;
        }
        // These sounds play even when no ally was changed.
        level.playSound(null, mob.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 0.4F, 1.1F);
        level.playSound(null, mob.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.8F, 1.2F);
    }

    static LivingEntity hurtAlly(Mob mob) {
        // Only kin at or below 60% health qualify, and the lowest health fraction wins; null means
        // nobody qualifies.
        return kin(mob, MEND_RANGE, e -> e.getHealth() <= e.getMaxHealth() * 0.6F)
                .stream().min(Comparator.comparingDouble(e -> e.getHealth() / e.getMaxHealth())).orElse(null);
    }

    static void mend(Mob mob, LivingEntity ally) {
        // Rechecks the ally at cast time against a 15-block radius (225 squared). This is looser
        // than the 12-block pick range, so a small step away doesn't cancel the heal.
        if (!ally.isAlive() || ally.isRemoved() || ally.level() != mob.level()
                || ally.distanceToSqr(mob) > 225.0) {
            return;
        }
        var level = (ServerLevel) mob.level();
        float before = ally.getHealth();
        // Heals 20% of max health but at least 6: max 20 gives 6, and max 50 gives 10. healed is
        // the real gain after capping at max health, and the visual reports it.
        ally.heal(Math.max(6, ally.getMaxHealth() * 0.20F));
        float healed = ally.getHealth() - before;
        FireNet.near(level, mob.position(), 64, null,
                new MendingVisuals.Cast(mob.getId(), 0, ally.getHealth() >= ally.getMaxHealth(), 1,
                        List.of(new MendingVisuals.Target(ally.getId(), healed))));
        level.playSound(null, ally.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 1, 1.45F);
    }

    public static boolean marked(LivingEntity e) {
        return MARKS.containsKey(e.getUUID());
    }

    static LivingEntity phoenixAlly(Mob mob) {
        // Considers only unmarked kin, brutes ahead of other piglins, then the lowest health
        // fraction.
        return kin(mob, MARK_RANGE, e -> !marked(e))
                .stream().min(Comparator.comparingInt((LivingEntity e) -> e instanceof PiglinBrute ? 0 : 1)
                        .thenComparingDouble((LivingEntity e) -> e.getHealth() / e.getMaxHealth())).orElse(null);
    }

    static void mark(Mob mob, LivingEntity ally) {
        // An ally that is already marked keeps its existing mark; no second mark is stacked.
        if (!ally.isAlive() || ally.isRemoved() || ally.level() != mob.level() || marked(ally)) return;
        var level = (ServerLevel) mob.level();
        long now = level.getGameTime();
        var mark = new Mark(UUID.randomUUID(), mob.getUUID(), ally.getUUID(), level,
                now, now + MARK_TICKS);
        MARKS.put(ally.getUUID(), mark);
        // Sends the phase-1 visual at once, so clients see the mark before the next 40-tick
        // resync.
        sync(mark, ally.position());
        level.playSound(null, ally.blockPosition(), SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 0.75F, 0.75F);
    }

    /**
     * Broadcasts a phoenix-mark visual to players within 128 blocks. Phase 1 is sent while a mark
     * lasts, 3 when it ends or is spent, and 2 for the revive blast ring of radius 6.
     */
    private static void saint(ServerLevel level, UUID id, UUID owner, UUID target,
                              int phase, int tier, Vec3 at, double radius, long born, int duration) {
        Guard.run("Mob spells (effects)", () -> FireNet.near(level, at, 128, null,
                new SaintVisuals.Effect(level.dimension().location(), id, owner,
                        target == null ? SaintVisuals.NONE : target,
                        SaintBalance.kind("arcana:phoenix_mark"), phase, 0, tier,
                        at, radius, born, duration, List.of(), false)));
    }

    private static void sync(Mark mark, Vec3 at) {
        saint(mark.level, mark.id, mark.caster, mark.target, 1, 0, at, 1, mark.born,
                (int) (mark.expires - mark.born));
    }

    private static void end(Mark mark, Vec3 at) {
        // The two-argument remove deletes the entry only if it still maps to this same mark, so a
        // newer mark on the same ally survives.
        MARKS.remove(mark.target, mark);
        saint(mark.level, mark.id, mark.caster, mark.target, 3, 0, at, 1,
                mark.level.getGameTime(), 60);
    }

    /**
     * Lowest priority lets other handlers change the damage first, so the lethal check sees the
     * final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void phoenix(LivingDamageEvent.Pre event) {
        var target = event.getEntity();
        // Only a hit at least as large as current health triggers the mark. Damage that bypasses
        // invulnerability is never cancelled.
        if (MARKS.isEmpty() || !(target.level() instanceof ServerLevel level)
                || event.getNewDamage() < target.getHealth()
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        var mark = MARKS.get(target.getUUID());
        // A mark from another level, or one already past expiry, is ignored here and left for tick
        // to end.
        if (mark == null || mark.level != level || mark.expires <= level.getGameTime()) return;

        Guard.run("Mob spells", () -> {
            MARKS.remove(mark.target, mark);
            event.setNewDamage(0);
            // Revives to 40% of max health, at least 8 but never above max: max 50 gives 20, max
            // 16 gives 8, and max 6 gives 6.
            target.setHealth(Math.min(target.getMaxHealth(),
                    Math.max(8, target.getMaxHealth() * 0.4F)));
            target.clearFire();
            // 40 ticks of invulnerability keep follow-up hits in the same moment from killing the
            // revived ally at once.
            target.invulnerableTime = 40;
            long now = level.getGameTime();
            saint(level, mark.id, mark.caster, mark.target, 3, 0, target.position(), 1, now, 60);
            saint(level, UUID.randomUUID(), mark.caster, null, 2, 1, target.position(),
                    6.0, now, 80);
            if (target instanceof Mob reborn) {
                // Hits enemies within 5 blocks of the revived mob unless a protection shield
                // shelters them from its eye position. Each takes 6 magic damage credited to the
                // mob and burns for 4 seconds only if the hit lands.
                for (var enemy : level.getEntitiesOfClass(
                        LivingEntity.class, new AABB(target.blockPosition())
                                .inflate(5.0),
                        e -> e != target
                                && e.distanceToSqr(target) <= 25.0
                                && MobSpellcasting.enemy(reborn, e)
                                && !ProtectionShields.shelters(e, target.getEyePosition(), target))) {
                    if (enemy.hurt(level.damageSources().indirectMagic(target, target),
                            6.0F)) {
                        enemy.igniteForSeconds(4.0F);
                    }
                }
            }
            level.playSound(null, target.blockPosition(), SoundEvents.TOTEM_USE,
                    SoundSource.HOSTILE, 1.2F, 0.65F);
        });
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips all work when nothing is pending.
        if (BURSTS.isEmpty() && MARKS.isEmpty()) return;
        Guard.run("Mob spells", () -> {
            // Iterates a copy so bursts can be removed from BURSTS inside the loop.
            for (var burst : List.copyOf(BURSTS)) {
                var owner = burst.owner;
                var target = burst.target;
                Level level = owner.level();
                // A burst is dropped once its owner dies or the target stops being an enemy, moves
                // beyond 32 blocks, or leaves line of sight.
                if (!owner.isAlive() || owner.isRemoved() || !MobSpellcasting.enemy(owner, target)
                        || target.distanceToSqr(owner) > 32 * 32 || !owner.hasLineOfSight(target)) {
                    BURSTS.remove(burst);
                    continue;
                }
                owner.getLookControl().setLookAt(target, 30, 30);
                // Shot n fires once at least n × 4 ticks have passed since creation; for example,
                // shot 3 waits for tick 12. At most one shot fires per burst per tick.
                if (level.getGameTime() - burst.born < burst.fired * (long) BURST_GAP) continue;
                shoot(burst);
                if (++burst.fired >= BURST_SHOTS) BURSTS.remove(burst);
            }
            for (var mark : List.copyOf(MARKS.values())) {
                var entity = mark.level.getEntity(mark.target);
                long now = mark.level.getGameTime();
                // A null entity means the target isn't found in that level, so the mark is dropped
                // without an end visual, since there is no position to show it at.
                if (entity == null) {
                    MARKS.remove(mark.target, mark);
                } else if (!(entity instanceof LivingEntity living) || !living.isAlive()
                        || now >= mark.expires) {
                    end(mark, entity.position());
                } else if ((now - mark.born) % 40 == 0) {
                    sync(mark, living.position());
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state holds entity and level references, so both collections are emptied when the
        // server stops.
        BURSTS.clear();
        MARKS.clear();
    }

    /**
     * Returns a snapshot for inspection: the burst count and, for each mark, its caster, target
     * and remaining ticks.
     */
    public static Map<String, Object> debug() {
        return Map.of(
                "bursts", BURSTS.size(),
                "marks", MARKS.values().stream().map(m -> Map.of(
                        "caster", m.caster.toString(),
                        "target", m.target.toString(),
                        "remaining", m.expires - m.level.getGameTime())).toList());
    }
}
