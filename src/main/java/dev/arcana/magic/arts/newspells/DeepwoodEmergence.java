/*
 * Grows a temporary grove of trees around the aimed point. `check` refuses points that are
 * unloaded or that do not rest on a solid, permitted block. `release` works out duration and
 * radius, plans every log and leaf up front, throws enemies upward and starts a repeating task.
 * Each tick, the task writes the placements that have come due, after `lift` moves allied
 * occupants onto the planned tree. Periodic pulses damage and slow enemies in the grove and, from
 * tier 1, drain magicules to the caster. When the task ends, the grove's terrain is ended and
 * lifted allies that are still alive get slow falling.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Grows a grove of trees around the targeted point over the spell's duration,
 * lifting allies that stand in a growing block up onto the new tree. */
public final class DeepwoodEmergence {
    /**
     * The tree count is 9 + tier * 4, so this cap is reached exactly at tier 2.
     */
    public static final int MAX_TREES = 17;
    /**
     * Caps the distinct positions in a plan; once the map holds this many, `add` drops every
     * further growth.
     */
    public static final int MAX_BLOCKS = 2048;
    /**
     * Caps successful placements per tick; entries that are due but not yet reached are handled on
     * later ticks.
     */
    public static final int WRITES_PER_TICK = 64;
    /**
     * `due` is the task age from which this block may be placed.
     */
    private record Growth(BlockPos pos, BlockState state, int due) {}

    public static void check(ServerPlayer p, ArtsCast cast) {
        if (cast.point == null || !p.serverLevel().isLoaded(BlockPos.containing(cast.point))) {
            throw Refusal.of("arcana.deepwood_emergence.unloaded");
        }
        // Sampling slightly below the point makes a point on a block's top face resolve to that
        // block rather than the air above it.
        BlockPos base = BlockPos.containing(cast.point.add(0, -.1, 0));
        if (!ArtsTargets.safeBlock(p, base)
                || p.serverLevel().getBlockState(base).getCollisionShape(p.serverLevel(), base).isEmpty()) {
            throw Refusal.of("arcana.deepwood_emergence.no_ground");
        }
    }

    public static void release(ServerPlayer p, ArtsCast cast) {
        check(p, cast);
        ArtsTasks.cancel(p.getUUID(), cast.spell);
        // For example, if `scale` yields 320, a tier 1 cast lasts 320 + 100 = 420 ticks.
        int ticks = (int) cast.scale(320, 480) + cast.tier * 100;
        double radius = (cast.scale(10, 14) + cast.tier * 3) * SpellOutput.factor(p, cast.spell);
        List<Growth> plan = plan(p, cast, radius);
        if (plan.isEmpty()) throw Refusal.of("arcana.deepwood_emergence.no_room");
        var forest = cast.id;
        var visual = NewSpells.visual(p, cast, 10, cast.point, radius, ticks + 5).live();
        // `cursor` is an array so the tick lambda can advance it. `lifted` collects moved allies
        // for the end handler.
        final int[] cursor = {0}; Set<UUID> lifted = new HashSet<>();
        ArtsTargets.sound(p, cast.point, SoundEvents.IRON_GOLEM_REPAIR, 1.6f, .55f);
        // Opening burst: each enemy that is hit and is not a boss gets an upward push, and
        // `hurtMarked` makes the new velocity reach clients.
        for (var t : NewSpellTargets.enemies(p, cast.point, radius, 48)) {
            if (NewSpellTargets.hit(p, cast.spell, t, cast.point, (float) cast.scale(18, 30) + cast.tier * 8,
                    ArtsDamage.NATURE) && !ArtsTargets.boss(t)) {
                t.setDeltaMovement(t.getDeltaMovement().add(0, .9, 0)); t.hurtMarked = true;
                NewSpells.visual(p, cast, 30, t.position(), 2, 28).target(t).send();
            }
        }
        ArtsTasks.start(p, cast.spell, ticks, (task, pl, age) -> {
            int written = 0;
            // The plan is sorted by `due`, so the loop stops at the first entry not yet due. An
            // entry whose `lift` fails is still consumed and never retried, and failed placements
            // do not count toward the budget.
            while (cursor[0] < plan.size() && plan.get(cursor[0]).due <= age && written < WRITES_PER_TICK) {
                var g = plan.get(cursor[0]++);
                // The placement lifetime is the remaining task time, at least 1, so late blocks
                // expire together with the grove.
                if (lift(pl, cast, g.pos, plan, lifted) && ForestTerrain.place(pl, forest, g.pos, g.state,
                        Math.max(1, ticks - age))) written++;
            }
            // Pulses at ages 50, 75, 100 and so on. The query uses radius + 3, then keeps only
            // targets inside the horizontal circle and within 12 blocks vertically.
            if (age > 30 && age % 25 == 0) {
                for (var t : NewSpellTargets.enemies(pl, cast.point, radius + 3, 48)) {
                    double dx = t.getX() - cast.point.x, dz = t.getZ() - cast.point.z;
                    if (dx * dx + dz * dz > radius * radius || Math.abs(t.getY() - cast.point.y) > 12) continue;
                    if (NewSpellTargets.hit(pl, cast.spell, t, cast.point, (float) cast.scale(3, 6) + cast.tier * 2,
                            ArtsDamage.NATURE)) {
                        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35, cast.tier >= 2 ? 2 : 1));
                        NewSpells.visual(pl, cast, 30, t.position(), 1.3, 25).target(t).send();
                    }
                }
                // Pitch rises with age: 0.75 at age 50 and 0.9 at age 100; no sound from age 110.
                if (age < 110) ArtsTargets.sound(pl, cast.point, SoundEvents.AZALEA_LEAVES_PLACE, 1, .6f + age * .003f);
            }
            // From tier 1, enemies inside the grove have magicules drained to the
            // caster, up to a per-pulse budget.
            if (cast.tier >= 1 && age > 40 && age % 20 == 0) {
                // Per-pulse budget, taken in chunks of at most 6 (tier 2) or 4. At tier 2 that is
                // 6 + 6 + 6 + 2 across four targets if each gives its full share.
                double leased = cast.tier >= 2 ? 20 : 12;
                for (var t : NewSpellTargets.enemies(pl, cast.point, radius, 32)) {
                    if (leased <= 0) break;
                    if (ProtectionShields.shelters(t, cast.point, pl)) continue;
                    double moved = CasterMagicule.transfer(t, pl, Math.min(leased, cast.tier >= 2 ? 6 : 4));
                    leased -= moved;
                    if (moved > 0) NewSpells.visual(pl, cast, 40, t.getBoundingBox().getCenter(), .25, 18)
                            .vector(pl.getEyePosition().subtract(t.getBoundingBox().getCenter())).send();
                }
            }
            return true;
        }, (task, pl, reason) -> {
            ForestTerrain.end(task.level.getServer(), forest);
            ArtsVisuals.finish(visual.id(), 20);
            for (UUID id : lifted) {
                var e = task.level.getEntity(id);
                // Lifted allies get slow falling once the grove disappears.
                if (e instanceof LivingEntity living && living.isAlive()) living.addEffect(
                        new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0));
            }
        });
    }

    private static List<Growth> plan(ServerPlayer p, ArtsCast cast, double radius) {
        // A seeded `Random` and an insertion-ordered map make the same cast seed give the same
        // layout.
        Random r = new Random(cast.seed()); var out = new LinkedHashMap<BlockPos, Growth>();
        // Trees: 9 at tier 0, 13 at tier 1, 17 at tier 2 and above.
        int count = Math.min(MAX_TREES, 9 + cast.tier * 4);
        for (int i = 0; i < count; i++) {
            // Each tree turns by a fixed angle step plus up to 0.5 of jitter. Distance grows with
            // the square root of (i + 0.5) / count, out to 85% of the radius. For example, with
            // count 9, tree 0 sits at about 0.236 * 0.85 * radius.
            double angle = i * 2.399963 + r.nextDouble() * .5, dist = Math.sqrt((i + .5) / count) * radius * .85;
            BlockPos base = BlockPos.containing(cast.point.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
            boolean solid = false;
            // Search downward for an empty block standing on solid ground.
            for (int dy = 6; dy >= -8; dy--) {
                BlockPos at = base.offset(0, dy, 0);
                if (!p.serverLevel().isLoaded(at)
                        || !p.serverLevel().getBlockState(at).getCollisionShape(p.serverLevel(), at).isEmpty()
                        || p.serverLevel().getBlockState(at.below()).getCollisionShape(p.serverLevel(), at.below()).isEmpty())
                    continue;
                base = at; solid = true; break;
            }
            // A tree is dropped if no free block on ground lies between 6 above and 8 below, or if
            // the found block is not permitted.
            if (!(solid && ArtsTargets.safeBlock(p, base))) continue;
            // Farther trees start later: at distance 10, sprout is 15 plus 0 to 7.
            int height = 6 + r.nextInt(4) + cast.tier, sprout = (int) (dist * 1.5) + r.nextInt(8);
            var log = (i % 3 == 0 ? Blocks.BIRCH_LOG : Blocks.OAK_LOG).defaultBlockState();
            var leaves = (i % 3 == 0 ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES).defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true);
            // The trunk rises one block every 2 ticks.
            for (int y = 0; y < height; y++) add(out, new Growth(base.above(y), log, sprout + y * 2));
            // The canopy covers the top three trunk levels and one level above them. The top level
            // has reach 1 and the rest reach 2. The trunk column is left to the logs, and each
            // corner is dropped half the time.
            for (int y = height - 3; y <= height; y++) {
                int reach = y == height ? 1 : 2;
                for (int x = -reach; x <= reach; x++) for (int z = -reach; z <= reach; z++) {
                    if (x == 0 && z == 0 && y < height || Math.abs(x) == reach && Math.abs(z) == reach && r.nextBoolean())
                        continue;
                    // Leaves follow the log at the same height by 4 to 12 ticks.
                    add(out, new Growth(base.offset(x, y, z), leaves, sprout + y * 2 + 4 + r.nextInt(9)));
                }
            }
            if (height > 5) {
                int side = r.nextBoolean() ? 1 : -1;
                // A sideways X-axis log to the east or west, due with the trunk block at that
                // height.
                add(out, new Growth(base.offset(side, height - 3, 0),
                        log.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), sprout + (height - 3) * 2));
            }
        }
        // Ties keep insertion order because stream sorting is stable.
        return out.values().stream().sorted(Comparator.comparingInt(Growth::due)).toList();
    }

    private static void add(Map<BlockPos, Growth> g, Growth growth) {
        // Where trees overlap, the first planned block at a position is kept.
        if (g.size() < MAX_BLOCKS) g.putIfAbsent(growth.pos, growth);
    }

    // Moves allies standing in the block about to grow up onto the planned tree.
    // The block is skipped if a sheltered or non-allied entity is in it, or if
    // there is no free room above.
    private static boolean lift(ServerPlayer p, ArtsCast cast, BlockPos pos, List<Growth> plan, Set<UUID> lifted) {
        var level = p.serverLevel();
        // The slight inflation also catches entities that only touch the block's edges.
        var occupants = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(.05), LivingEntity::isAlive);
        for (var e : occupants) {
            if (ProtectionShields.shelters(e, Vec3.atCenterOf(pos), p)) return false;
            if (!ArtsTargets.ally(p, e)) return false;
            // The destination is 1.1 above the highest planned block within 1 + width of the
            // entity, horizontally. For a base at y 64 with height 8, the top leaves at y 72 give
            // 73.1.
            double top = pos.getY() + 1;
            for (var g : plan) if (Math.abs(g.pos.getX() + .5 - e.getX()) <= 1 + e.getBbWidth()
                    && Math.abs(g.pos.getZ() + .5 - e.getZ()) <= 1 + e.getBbWidth()) top = Math.max(top, g.pos.getY() + 1.1);
            var at = new Vec3(e.getX(), top, e.getZ());
            // On `false`, occupants already handled earlier in this loop stay where they were
            // moved.
            if (!level.isLoaded(BlockPos.containing(at))
                    || !level.noCollision(e, e.getBoundingBox().move(at.subtract(e.position())))) return false;
            // Players are moved through `teleportTo`, other entities by `setPos`.
            if (e instanceof ServerPlayer sp) sp.teleportTo(at.x, at.y, at.z); else e.setPos(at);
            // Clearing `fallDistance` and adding a small upward velocity keeps the move itself
            // from causing fall damage.
            e.fallDistance = 0; e.setDeltaMovement(new Vec3(e.getDeltaMovement().x, .15, e.getDeltaMovement().z));
            e.hurtMarked = true;
            if (ArtsTargets.ally(p, e)) { lifted.add(e.getUUID());
                e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0)); }
        }
        return true;
    }

    private DeepwoodEmergence() {}
}
