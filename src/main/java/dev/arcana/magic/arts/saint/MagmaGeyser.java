package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Magma Geyser.
 *
 * Opens a vent at the aimed enemy, else at the aimed point, else at the
 * caster's feet. After a warning the vent erupts: a blast, a ring of
 * temporary lava crusted with basalt, obsidian or magma, and a burning
 * column that throws enemies upward on their first hit and keeps searing
 * them while the eruption lasts. Molten bombs are lobbed out of the column
 * and splash where they land. Tier 1 opens two more vents to either side
 * a few ticks later; tier 2 makes the eruption last longer and lob more bombs.
 */
public final class MagmaGeyser {

    public static final String SPELL = "arcana:magma_geyser";
    public static final int STYLE = 105;

    // visual parts
    public static final int VENT = 0;    // the vent and its column
    public static final int BOMB = 1;    // a lobbed molten glob
    public static final int SPLASH = 2;
    public static final int WARN = 20;
    public static final int ERUPT = 30;
    public static final int ERUPT_LONG = 100; // tier 2

    static final double RANGE   = 32;
    static final double HEIGHT  = 12;  // pillar reach above the vent
    static final double WIDTH   = 2.2; // pillar column radius
    static final double GRAVITY = 0.06;

    private MagmaGeyser() {}

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.POINT, RANGE, MagmaGeyser::release);

    public static float damage(int mastery, int tier) {
        // Damage scales 4% per mastery point and 20% per tier, multiplied together: mastery 10,
        // tier 2 gives 16 * 1.4 * 1.4 = 31.36.
        return (float) (16.0 * (1.0 + 0.04 * mastery) * (1.0 + 0.20 * tier));
    }

    /**
     * Same scaling as damage on a base of 6, so a bomb always deals 6/16 of a pillar's first hit.
     */
    static float bombDamage(int m, int t) { return (float) (6.0 * (1.0 + 0.04 * m) * (1.0 + 0.20 * t)); }

    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        // the look ray decides where the ground opens: an enemy on the field,
        // else wherever you're looking, else at your feet
        Vec3 mark = p.position();
        LivingEntity foe = ArtsTargets.aimed(p, RANGE);
        if (foe != null && ArtsTargets.enemy(p, foe)) mark = foe.position();
        else if (cast.point != null) mark = cast.point;
        Vec3 vent = GlacierFall.ground(level, mark);

        geyser(p, cast, vent, 0);
        if (cast.tier >= 1) {
            // two extra vents to either side, opening a few ticks apart
            Vec3 ahead2 = new Vec3(vent.x - p.getX(), 0, vent.z - p.getZ());
            // When the vent sits under the caster the offset is too short to give a direction, so
            // the caster's yaw is used instead.
            if (ahead2.lengthSqr() < 1) ahead2 = Vec3.directionFromRotation(0, p.getYRot());
            double base = Math.atan2(ahead2.z, ahead2.x);
            for (int i = 1; i <= 2; i++) {
                // Vent 1 goes to one side and vent 2 to the other, each turned 1.1 to 1.6 radians
                // off the line from caster to vent.
                double ang = base + (i == 1 ? -1 : 1) * (1.1 + 0.5 * ArtsBlast.hash(cast.seed(), i));
                double dist = 4.5 + 1.5 * ArtsBlast.hash(cast.seed(), 3 + i);
                // Lifted 1.5 blocks before grounding so a side vent on slightly higher ground
                // still finds its surface.
                Vec3 sub = GlacierFall.ground(level, vent.add(Math.cos(ang) * dist, 1.5, Math.sin(ang) * dist));
                // Copied into a final local so the lambda captures this pass's value of i.
                int idx = i;
                // Side vents open at 6 and 12 ticks; returning false makes each task run once.
                ArtsTasks.later(p, SPELL, 6 * i, (t, c, a) -> { geyser(c, cast, sub, idx); return false; });
            }
        }
    }

    /** One geyser: a warning, then an eruption with pillar pulses and lobbed bombs. */
    static void geyser(final ServerPlayer p, final ArtsCast cast, final Vec3 vent, final int idx) {
        final ServerLevel level = p.serverLevel();
        final int erupt = cast.tier >= 2 ? ERUPT_LONG : ERUPT;
        // A different seed per vent (idx times a prime) keeps side vents from repeating the main
        // vent's pattern.
        final int seed = cast.seed() + idx * 7919;

        // one live visual covering warning and eruption
        final ArtsVisuals.Effect vis = ArtsVisuals.make(level, STYLE).part(VENT).owner(p)
                .power(cast.mastery, cast.tier).at(vent).radius(WIDTH).duration(WARN + erupt + 4).seed(seed)
                .points(List.of(new Vec3(WARN, erupt, 0))).live();

        ArtsTargets.sound(level, vent, SoundEvents.LAVA_AMBIENT, 2.0f, 0.6f);
        ArtsTargets.sound(level, vent, SoundEvents.BASALT_BREAK, 1.5f, 0.5f);

        // Shared by every pulse of this vent for its whole life, so each enemy gets only one
        // full-damage hit and one throw per vent.
        final java.util.HashSet<UUID> warnHit = new java.util.HashSet<>();
        // The task runs one tick past the eruption so that e reaches erupt and the task ends on
        // that tick.
        final ArtsTasks.Task bind = ArtsTasks.start(p, SPELL, WARN + erupt + 1, (t, c, age) -> {
            if (age < WARN) {
                if (age % 6 == 0) ArtsTargets.sound(level, vent, SoundEvents.LAVA_POP, 1.2f, 0.6f + age * 0.02f);
                return true;
            }
            final int e = age - WARN;
            // The blast and lava ring happen once, on the first eruption tick; pulses begin on the
            // same tick.
            if (e == 0) erupt(c, cast, vent, seed);
            if (e % 5 == 0) pillar(c, cast, vent, warnHit);
            // Adding e to the seed makes each bomb choose a different target and flight.
            if (bombDue(e, erupt)) bomb(c, cast, vent, seed + e);
            if (e % 10 == 5) ArtsTargets.sound(level, vent.add(0, 3, 0), SoundEvents.LAVA_POP, 2.0f,
                    0.5f + 0.3f * (float) ArtsBlast.hash(seed, e));
            return e < erupt;
        }, (t, c, reason) -> ArtsVisuals.finish(vis.id(), 20));
        bind.put("vent", vis.id());
    }

    /** Long eruptions lob a bomb every five ticks; short ones follow a fixed rhythm. */
    static boolean bombDue(final int e, final int erupt) {
        // ERUPT_LONG at 100 ticks gives 20 bombs, on e = 2, 7, 12 and so on.
        if (erupt > ERUPT) return e % 5 == 2;
        // Five bombs, all before e = 30, so the short eruption uses every one.
        return e == 2 || e == 6 || e == 11 || e == 17 || e == 24;
    }

    /** The eruption: a blast at the vent, then a ring of temporary lava around it. */
    static void erupt(final ServerPlayer p, final ArtsCast cast, final Vec3 vent, final int seed) {
        final ServerLevel level = p.serverLevel();
        ArtsBlast.blast(p, vent.add(0, 0.3, 0), 8.0f * (1.0f + 0.2f * cast.tier), 2.6f, cast.tier, SPELL);

        // lava on the surface around the vent, each block leaving a crust of dark stone
        int k = 0;
        final BlockPos vc = BlockPos.containing(vent);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Keeps a rough disc of radius sqrt(5): 21 of the 25 cells.
                if (dx * dx + dz * dz > 5) continue;
                // Looks up to 5 blocks for a surface; cells with none get no lava.
                final BlockPos top = ArtsBlast.surface(level, vc.offset(dx, 0, dz), 5);
                if (top == null) continue;
                // k rises twice per cell, so crust choice and lava lifetime come from separate
                // hash values.
                final double h = ArtsBlast.hash(seed, k++);
                // crust: mostly basalt, some obsidian, a little magma
                final net.minecraft.world.level.block.Block stone =
                        h < 0.6 ? net.minecraft.world.level.block.Blocks.BASALT
                      : h < 0.85 ? net.minecraft.world.level.block.Blocks.OBSIDIAN
                      : net.minecraft.world.level.block.Blocks.MAGMA_BLOCK;
                // Lava lasts 260 to 379 ticks, only replaces air, and is then swapped for the
                // crust block.
                ArtsTerrain.place(p, top.above(), net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState(),
                        260 + (int) (120 * ArtsBlast.hash(seed, k++)), stone.defaultBlockState(), s -> s.isAir());
            }
        }
        ArtsTargets.sound(level, vent, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.6f);
        ArtsTargets.sound(level, vent, SoundEvents.BLAZE_SHOOT, 2.0f, 0.5f);
        ArtsTargets.sound(level, vent, SoundEvents.FIRECHARGE_USE, 2.0f, 0.6f);
    }

    /** One pulse of the column: full damage on the first hit, reduced damage on later pulses. */
    static void pillar(final ServerPlayer p, final ArtsCast cast, final Vec3 vent, final java.util.Set<UUID> warnHit) {
        final ServerLevel level = p.serverLevel();
        final AABB col = new AABB(vent.x - WIDTH, vent.y - 1, vent.z - WIDTH,
                                  vent.x + WIDTH, vent.y + HEIGHT, vent.z + WIDTH);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, col,
                e2 -> e2.isAlive() && ArtsTargets.enemy(p, e2))) {
            final double dx = e.getX() - vent.x, dz = e.getZ() - vent.z;
            // Round column test on the horizontal plane, widened by half the entity's width so a
            // wide mob touching the edge still counts.
            if (dx * dx + dz * dz > (WIDTH + e.getBbWidth() / 2) * (WIDTH + e.getBbWidth() / 2)) continue;
            // repeat hits only land in the first 5 ticks of every second
            final boolean first = warnHit.add(e.getUUID());
            // add returns false for UUIDs already seen; those repeat hits only land when game time
            // is in the first 5 ticks of each 20.
            if (!first && level.getGameTime() % 20 >= 5) continue;
            final float amt = first ? damage(cast.mastery, cast.tier) : damage(cast.mastery, cast.tier) * 0.35f;
            // Fire and the throw only happen if the hit lands.
            if (!ArtsTargets.hit(p, SPELL, e, vent, amt, ArtsDamage.FLAME)) continue;
            e.igniteForSeconds(5.0f);
            // first hit only: throw non-boss targets up and away from the vent
            if (first && !ArtsTargets.boss(e)) {
                Vec3 dm = new Vec3(dx, 0, dz);
                // An enemy standing right over the vent center gets no sideways push, which avoids
                // normalizing a near-zero vector.
                dm = dm.lengthSqr() < 1e-4 ? Vec3.ZERO : dm.normalize().scale(0.35);
                // Most of the horizontal speed is dropped and vertical speed is replaced, so the
                // throw height is the same however the enemy was moving.
                e.setDeltaMovement(e.getDeltaMovement().multiply(0.3, 0, 0.3)
                        .add(dm.x, 1.15, dm.z));
                // Marks the velocity change so it is sent to clients.
                e.hurtMarked = true;
            }
        }

    }

    /**
     * Lobs a molten glob from above the vent. Most globs lead a nearby enemy;
     * the rest land at a random spot 4-11 blocks from the vent.
     */
    static void bomb(final ServerPlayer p, final ArtsCast cast, final Vec3 vent, final int seed) {
        final ServerLevel level = p.serverLevel();
        final Vec3 from = vent.add(0, 9, 0);
        final List<LivingEntity> near = ArtsTargets.enemies(p, vent, 14, 16);
        final Vec3 to;
        if (!near.isEmpty() && ArtsBlast.hash(seed, 1) < 0.7) {
            // hash is below 1, so the index stays within the list.
            final LivingEntity pick = near.get((int) (ArtsBlast.hash(seed, 2) * near.size()));
            // lead the target by its current motion
            to = pick.position().add(pick.getDeltaMovement().scale(6.0));
        } else {
            final double bang = ArtsBlast.hash(seed, 3) * Math.PI * 2;
            final double bd = 4.0 + 7.0 * ArtsBlast.hash(seed, 4);
            to = GlacierFall.ground(level, vent.add(Math.cos(bang) * bd, 2, Math.sin(bang) * bd));
        }
        // random flight time; the vertical speed is solved so the arc ends at the mark
        final int time = 18 + (int) (10 * ArtsBlast.hash(seed, 5));
        // Solves the launch speed so that after time ticks of gravity applied per tick, the sum
        // GRAVITY * time * (time + 1) / 2, the glob falls to to.y. With time = 20 and a 9-block
        // drop, vy = (-9 + 12.6) / 20 = 0.18.
        final double vy = ((to.y - from.y) + GRAVITY * time * (time + 1) / 2) / time;
        final Vec3 velocity = new Vec3((to.x - from.x) / time, vy, (to.z - from.z) / time);
        final float bd = bombDamage(cast.mastery, cast.tier);
        ArtsShots.shot(p, SPELL, STYLE, BOMB, from, velocity)
                .gravity(GRAVITY)
                .radius(0.45)
                .life(time + 20)
                .power(cast.mastery, cast.tier)
                .threat(bd)
                .fade(4)
                .onHit((o, s, t, h) -> {
                    ArtsTargets.hit(o, SPELL, t, h, bombDamage(s.mastery, s.tier), ArtsDamage.FLAME);
                    t.igniteForSeconds(4.0f);
                })
                .onEnd(MagmaGeyser::splash)
                .launch();
        ArtsTargets.sound(level, from, SoundEvents.BLAZE_SHOOT, 1.2f, 0.7f + 0.3f * (float) ArtsBlast.hash(seed, 6));
    }

    /** Where a glob ends: a small blast and fire, unless it was absorbed, transmuted or lost its owner. */
    static void splash(@Nullable final ServerPlayer owner, final ArtsShots.Shot s, final Vec3 at, final ArtsShots.Ending e) {
        // Splashes only on a real landing or hit; absorbed, transmuted or ownerless globs end with
        // no effect.
        if (owner == null || e == ArtsShots.Ending.ABSORBED || e == ArtsShots.Ending.TRANSMUTED
                || e == ArtsShots.Ending.OWNER_GONE) return;
        final ServerLevel level = owner.serverLevel();
        ArtsBlast.blast(owner, at, bombDamage(s.mastery, s.tier), 1.7f, s.tier, SPELL);
        ArtsBlast.ignite(owner, at, 1.8, 0.5, s.id.hashCode());
        ArtsVisuals.make(level, STYLE).part(SPLASH).owner(owner).power(s.mastery, s.tier)
                .at(at).radius(1.7).duration(30).seed(s.id.hashCode()).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 1.2f);
        ArtsTargets.sound(level, at, SoundEvents.LAVA_EXTINGUISH, 1.0f, 0.8f);

    }
}
