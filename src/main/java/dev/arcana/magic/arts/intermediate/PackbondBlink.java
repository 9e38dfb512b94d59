package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/** Blink-interception for Packbond: when the owner strikes an enemy, the nearest ready pack wolves
 *  blink beside it to bite. Part of {@link Packbond}. */
final class PackbondBlink {
    /** Ring positions tried per wolf. */
    private static final int TRIES = 12;
    /** Vertical search distance above and below the enemy's feet for a landing floor. */
    private static final double STEP = 2.5;
    /** Golden angle between successive slot directions, so several wolves spread around the target
     *  instead of piling up on one side. */
    private static final double GOLDEN = 2.39996;

    private PackbondBlink() {}

    static void struck(ServerPlayer p, Packbond.Pack pack, LivingEntity enemy, DamageSource source,
                       float dealt) {
        // A zero-damage, blocked or killing blow calls no wolves.
        if (dealt <= 0.0F || !enemy.isAlive() || enemy.isDeadOrDying()) return;
        // Only the owner's own melee blow or a physical arrow shot triggers a blink.
        boolean melee = source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == p;
        boolean shot = source.getDirectEntity() instanceof AbstractArrow
                && source.is(DamageTypeTags.IS_PROJECTILE);
        if (!melee && !shot) return;
        // Creepers never draw a blink, and the enemy must share the owner's level.
        if (!ArtsTargets.enemy(p, enemy) || enemy instanceof Creeper || enemy.level() != p.level()) return;

        int m = Packbond.practice(p);
        int tier = SpellEvolution.tier(p, "arcana:packbond");
        double range = Packbond.linkRange(m);
        if (enemy.distanceToSqr(p) > range * range) return;

        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();

        // Ready, free wolves within link range of the owner.
        List<Wolf> candidates = new ArrayList<>();
        for (Packbond.Link link : pack.links.values()) {
            Wolf w = Packbond.wolf(p, pack, link.wolf);
            if (w == null || Packbond.ready(link.wolf) > now || !free(level, w)) continue;
            if (w.distanceToSqr(p) > range * range) continue;
            candidates.add(w);
        }
        if (candidates.isEmpty()) return;
        // Nearest the attacker first.
        candidates.sort((a, b) -> Double.compare(a.distanceToSqr(enemy), b.distanceToSqr(enemy)));

        int want = Packbond.perHit(m);
        int sent = 0;
        int misses = 0;
        // Mixes game time and enemy id so two strikes in one tick on different enemies, or on one
        // enemy in different ticks, get different ring offsets; the int cast may wrap, which only
        // shifts the offset.
        int seed = (int) (now * 7919L + enemy.getId() * 31L);
        for (Wolf w : candidates) {
            if (sent >= want) break;
            Vec3 to = spot(level, w, enemy, sent, seed);
            if (to == null) {
                // No spot for this wolf; another may fit, but give up after two misses.
                if (++misses >= 2) break;
                continue;
            }
            // Other handlers may veto the teleport.
            EntityTeleportEvent hook = new EntityTeleportEvent(w, to.x, to.y, to.z);
            // A vetoed wolf is skipped without a mana charge or a miss.
            if (NeoForge.EVENT_BUS.post(hook).isCanceled()) continue;
            // Each blink costs mana; an empty pool ends the passive.
            if (!ManaPool.spend(p, 3.0)) {
                MagicServer.INSTANCE.endPassiveWith(p, "arcana:packbond", true,
                        ArcanaText.tr("arcana.packbond.blink_unpaid"));
                return;
            }
            // Each wolf gets its own seed, 101 apart, so visuals differ per wolf.
            blink(p, pack, w, enemy, to, m, tier, seed + sent * 101);
            sent++;
        }
        // One presence beat per strike, however many wolves came.
        if (sent > 0) Packbond.presence(p, pack);
    }

    /**
     * Whether this wolf can be called: not sitting, ridden or asleep, not held by a status, time
     * stop or prison, and admitted by protection shields where it stands.
     */
    static boolean free(ServerLevel level, Wolf w) {
        // Sitting, ridden and sleeping wolves keep their state rather than being pulled away.
        if (w.isOrderedToSit() || w.isInSittingPose() || w.unableToMoveToOwner()
                || w.isVehicle() || w.isSleeping()) return false;
        if (ArtsStatus.has(w, ArtsStatus.Kind.NO_TELEPORT) || ArtsStatus.has(w, ArtsStatus.Kind.ROOT)
                || ArtsStatus.has(w, ArtsStatus.Kind.STUN)) return false;
        if (TimeStop.frozen(w) || PrisonCapture.restrained(w)) return false;
        return ProtectionShields.admits(level, w, w.getBoundingBox());
    }

    /**
     * A landing spot on a ring around the enemy — a different angle per slot, standing on solid
     * ground, clear of hazards and with line of sight to the enemy.
     */
    @Nullable
    static Vec3 spot(ServerLevel level, Wolf w, LivingEntity enemy, int index, int seed) {
        Vec3 c = enemy.position();
        // Start from the wolf's own bearing to the enemy, offset by slot and seed.
        double reach = enemy.getBbWidth() / 2.0F + w.getBbWidth() / 2.0F + 0.4;
        double start = Math.atan2(w.getZ() - c.z, w.getX() - c.x) + index * GOLDEN
                + (Math.floorMod(seed, 360) - 180) * 0.002;
        EntityDimensions size = w.getDimensions(w.getPose());
        Vec3 aim = enemy.getBoundingBox().getCenter();
        for (int i = 0; i < TRIES; i++) {
            // Each try steps another golden angle, so twelve tries scatter round the ring rather
            // than clustering; slot index k starts k golden angles on, giving later wolves
            // different first choices.
            double a = start + i * GOLDEN;
            double x = c.x + Math.cos(a) * reach;
            double z = c.z + Math.sin(a) * reach;
            double y = floor(level, x, c.y + STEP, z, c.y - STEP);
            if (Double.isNaN(y)) continue;
            Vec3 at = new Vec3(x, y, z);
            AABB box = size.makeBoundingBox(at);
            if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(at))) continue;
            // Only spots where the wolf already fits are used; nothing is nudged into place.
            if (!level.noCollision(w, box)) continue;     // cramped corners are skipped, not forced
            if (burning(level, box)) continue;            // no landing in lava or fire
            if (!ProtectionShields.admits(level, w, box)) continue;
            // The spot must see the enemy: no biting through walls.
            Vec3 eye = at.add(0.0, size.height() * 0.6, 0.0);
            // Any block hit between the wolf's eye height and the enemy's centre rejects the spot;
            // fluids do not block.
            if (level.clip(new ClipContext(eye, aim, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, w)).getType() != HitResult.Type.MISS) continue;
            return at;
        }
        return null;
    }

    /**
     * Surface of the floor at (x, z): the first collision shape top at or below {@code ceiling},
     * scanning down; NaN if it lies below {@code foot} or the chunk is not loaded.
     */
    static double floor(ServerLevel level, double x, double ceiling, double z, double foot) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(ceiling),
                net.minecraft.util.Mth.floor(z));
        if (!level.hasChunkAt(pos)) return Double.NaN;
        // Scans from the ceiling block down through the band plus one spare block; with STEP 2.5
        // the band is 5, so at most 7 blocks are read.
        for (int i = 0; i <= (int) Math.ceil(ceiling - foot) + 1; i++) {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                double surface = pos.getY() + shape.max(Direction.Axis.Y);
                // A shape top above the ceiling (a tall block whose base is inside the band) is
                // skipped; the 0.001 slack absorbs float error at exact block edges.
                if (surface <= ceiling + 0.001) {
                    // The first solid top found ends the search, so a floor below the band gives
                    // NaN rather than a deeper landing.
                    return surface >= foot - 0.001 ? surface : Double.NaN;
                }
            }
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /** Lava or fire inside the box or just beneath it. */
    static boolean burning(ServerLevel level, AABB box) {
        // Reaches half a block under the feet so a spot just above lava or fire is also refused.
        BlockPos from = BlockPos.containing(box.minX, box.minY - 0.5, box.minZ);
        // The small inset keeps a box ending exactly on a block edge from pulling in the next
        // block.
        BlockPos to = BlockPos.containing(box.maxX - 1.0E-4, box.maxY - 1.0E-4, box.maxZ - 1.0E-4);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (level.getFluidState(pos).is(FluidTags.LAVA)) return true;
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.FIRE)) return true;
        }
        return false;
    }

    /** Move the wolf beside the enemy, face it, and schedule the bite. */
    static void blink(ServerPlayer p, Packbond.Pack pack, Wolf w, LivingEntity enemy,
                      Vec3 to, int m, int tier, int seed) {
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        Vec3 from = w.position();
        // Briefly invisible through the move.
        w.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 5, 0, false, false, false));

        // Face the enemy from the landing spot.
        float yaw = (float) (net.minecraft.util.Mth.atan2(enemy.getZ() - to.z,
                enemy.getX() - to.x) * 57.2957763671875) - 90.0F;
        w.teleportTo(to.x, to.y, to.z);
        w.setYRot(yaw);
        w.setYHeadRot(yaw);
        w.setYBodyRot(yaw);
        // Drop the path, momentum and fall distance the wolf had before the blink.
        w.getNavigation().stop();
        w.setDeltaMovement(Vec3.ZERO);
        w.resetFallDistance();
        // Marks motion changed so the zeroed velocity reaches clients.
        w.hasImpulse = true;

        w.setTarget(enemy);
        Packbond.hold(w, p.getUUID(), now);
        // The next blink for this wolf waits the cooldown, which the ready check in struck
        // compares against game time.
        Packbond.rested(w.getUUID(), now + Packbond.blinkCooldownTicks(m), now);

        pack.blinks++;
        Vec3 aim = enemy.getBoundingBox().getCenter();
        ArtsVisuals.make(level, 608).part(1).owner(p).power(m, tier)
                .at(from).vector(to.subtract(from)).radius(from.distanceTo(to) + 2.0)
                .duration(34).seed(seed)
                .points(List.of(aim, new Vec3(w.getBbWidth(), w.getBbHeight(), w.getId()))).send();
        ArtsTargets.sound(level, from, SoundEvents.SOUL_ESCAPE.value(), 1.0F,
                1.3F + level.random.nextFloat() * 0.3F);
        ArtsTargets.sound(level, from, SoundEvents.PHANTOM_FLAP, 0.45F, 1.6F);
        ArtsTargets.sound(level, to, SoundEvents.WOLF_GROWL, 0.9F, 0.9F + level.random.nextFloat() * 0.25F);

        // The jaws open three ticks in and the bite lands at tick six.
        final java.util.UUID enemyId = enemy.getUUID();
        final java.util.UUID wolfId = w.getUUID();
        Jaws jaws = new Jaws(p.getUUID(), enemyId, m, tier, seed * 17 + 3);
        ArtsTasks.start(p, "arcana:packbond", 7, (task, caster, age) -> {
            // Jaws open once, in ticks 3 to 5, backdated by how late they open so clients stay on
            // the same timeline.
            if (age >= 3 && age < 6 && jaws.id == null) gape(level, wolfId, jaws, age - 3);
            if (age < 6) return true;
            // The bite is tried at age 6 and the task then ends; the end callback sees landed and
            // shows a miss only if false.
            jaws.landed = bite(caster, level, wolfId, enemyId, jaws);
            return false;
        }, (task, caster, reason) -> {
            // The bite never landed: show the jaws closing on air.
            if (!jaws.landed) missed(level, jaws);
        });

        pack.last = new LinkedHashMap<>(Map.of(
                "kind", "blink",
                "from", Packbond.round(from),
                "to", Packbond.round(to),
                "enemy", BuiltInRegistries.ENTITY_TYPE.getKey(enemy.getType()).toString(),
                "tick", now));
    }

    /**
     * State of one bite's jaws visual: its shape id once opened, where and which way it faces,
     * the enemy's size, and whether the bite landed.
     */
    static final class Jaws {
        final UUID owner;
        final UUID enemy;
        final int mastery;
        final int tier;
        final int seed;
        /** The shape's id; null until the jaws open. */
        @Nullable
        java.util.UUID id;
        long born;
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0);
        net.minecraft.world.phys.Vec3 size = new net.minecraft.world.phys.Vec3(0.6, 1.8, 0.0);
        boolean landed;

        Jaws(UUID owner, UUID enemy, int mastery, int tier, int seed) {
            this.owner = owner;
            this.enemy = enemy;
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
        }
    }

    /**
     * Opens the jaws visual at the enemy, facing in from the wolf, backdated by {@code late}
     * ticks already elapsed.
     */
    static void gape(ServerLevel level, java.util.UUID wolfId, Jaws jaws, int late) {
        Entity we = level.getEntity(wolfId);
        Entity ee = level.getEntity(jaws.enemy);
        if (!(we instanceof Wolf w) || !(ee instanceof LivingEntity enemy)
                || !w.isAlive() || !enemy.isAlive()) return;
        // Horizontal direction from the wolf to the enemy; fall back to the wolf's facing.
        Vec3 dir = enemy.position().subtract(w.position());
        dir = new Vec3(dir.x, 0.0, dir.z);
        // If the wolf stands on the enemy's spot the direction is near zero and cannot be
        // normalized, so the wolf's yaw is used.
        if (dir.lengthSqr() < 1.0E-6) dir = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, w.getYRot());
        jaws.id = java.util.UUID.randomUUID();
        jaws.born = level.getGameTime() - Math.max(0, late);
        jaws.at = enemy.position();
        jaws.dir = dir.normalize();
        jaws.size = new Vec3(enemy.getBbWidth(), enemy.getBbHeight(), 0.0);
        send(level, jaws, 0.0);
        ArtsTargets.sound(level, enemy.position(), net.minecraft.sounds.SoundEvents.WOLF_GROWL, 0.7F, 1.2F);
    }

    /** Broadcasts the jaws shape; {@code missedAt} is zero while the bite may still land. */
    private static void send(ServerLevel level, Jaws jaws, double missedAt) {
        ArtsVisuals.make(level, 608).id(jaws.id).part(2)
                .owner(jaws.owner).target(jaws.enemy).power(jaws.mastery, jaws.tier)
                .at(jaws.at).vector(jaws.dir).radius(Math.max(0.5, jaws.size.x))
                .born(jaws.born).duration(16).seed(jaws.seed)
                .points(List.of(new Vec3(jaws.size.x, jaws.size.y, missedAt))).send();
    }

    /** The bite never landed: resend opened jaws with the elapsed time so clients play the miss. */
    static void missed(ServerLevel level, Jaws jaws) {
        // Jaws that never opened have no shape for clients to close.
        if (jaws.id == null) {
            return;
        }
        // A miss time of at least 0.5 keeps it nonzero, since zero means the bite is still
        // pending.
        send(level, jaws, Math.max(0.5, level.getGameTime() - jaws.born));
    }

    /** Lands the bite if the wolf is still within reach of the enemy; returns whether it hit. */
    static boolean bite(@Nullable ServerPlayer p, ServerLevel level, java.util.UUID wolfId,
                        java.util.UUID enemyId, Jaws jaws) {
        if (p == null) return false;         // owner no longer online
        Packbond.Pack pack = Packbond.PACKS.get(p.getUUID());
        if (pack == null || !pack.active) return false;
        Entity we = level.getEntity(wolfId);
        Entity ee = level.getEntity(enemyId);
        if (!(we instanceof Wolf w) || !(ee instanceof LivingEntity enemy)
                || !w.isAlive() || !enemy.isAlive()) return false;
        // The bite reaches from where the wolf's mouth is now, not where it landed.
        Vec3 mouth = w.position().add(0.0, w.getBbHeight() * 0.6, 0.0);
        // Distance is measured from the mouth now, so a wolf knocked away during the six ticks
        // misses.
        if (PackbondSwap.distance(enemy.getBoundingBox(), mouth) > 2.5) return false;
        if (!ArtsTargets.hit(p, "arcana:packbond", enemy, mouth, 4.0F, ArtsDamage.NATURE)) return false;
        pack.bites++;
        w.setTarget(enemy);                      // keep the wolf on the enemy
        Vec3 at = enemy.position().add(0.0, Math.min(1.4, enemy.getBbHeight() * 0.62), 0.0);
        ArtsTargets.sound(level, at, SoundEvents.EVOKER_FANGS_ATTACK, 0.9F,
                1.35F + level.random.nextFloat() * 0.2F);
        ArtsTargets.sound(level, at, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG, 0.55F, 0.8F);
        // Jaws that never opened open now, already three ticks old.
        if (jaws.id == null) gape(level, wolfId, jaws, 3);
        return true;
    }
}
