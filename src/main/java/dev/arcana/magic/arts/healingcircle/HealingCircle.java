/*
 * Casts a healing area: release picks a center, either the floor under the aimed point or, from
 * tier 2, the moving caster, then starts a circle visual and a repeating task. Once a second the
 * task heals allies inside a vertical cylinder around the center, cleansing them from tier 1, and
 * marks each one it helped with a visual. The task's end callback fades the circle and plays a
 * closing sound.
 */
package dev.arcana.magic.arts.healingcircle;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Healing Circle: a resonant ground sigil that visibly repairs allied bodies. */
public final class HealingCircle {
    public static final String SPELL = "arcana:healing_circle";
    public static final String FEATURE = "Healing Circle";
    public static final int STYLE = 713;
    public static final int CIRCLE = 1;
    public static final int HEAL = 2;

    public static final int HEAL_SHOWN = 16;
    public static final int FADE = 20;
    public static final double REACH = 24;
    public static final double HEIGHT = 3;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.SURFACE,
            REACH, HealingCircle::release);

    private HealingCircle() { }

    /**
     * From tier 1 this is a fixed 9; below that mastery is clamped to 0-10, so mastery 3 gives 5.6
     * and mastery 10 or more gives 7.
     */
    public static double radius(int mastery, int tier) {
        if (tier >= 1) return 9;
        return 5 + 0.2 * Math.clamp(mastery, 0, 10);
    }

    /**
     * Tier 0 with mastery 5 gives 2.5; tiers 1 and 2 ignore mastery.
     */
    public static float heal(int mastery, int tier) {
        if (tier >= 2) return 6;
        if (tier == 1) return 4;
        return 2f + 0.1f * Math.clamp(mastery, 0, 10);
    }

    /**
     * In ticks: tier 0 with mastery 10 gives 600.
     */
    public static int duration(int mastery, int tier) {
        if (tier >= 1) return 900;
        return 400 + 20 * Math.clamp(mastery, 0, 10);
    }

    private static void release(ServerPlayer player, ArtsCast cast) {
        ServerLevel level = player.serverLevel();
        ArtsTasks.cancel(player.getUUID(), SPELL);
        // A following circle ignores the aim; otherwise a missing aim point throws a refusal
        // quoting REACH.
        boolean follow = cast.tier >= 2;
        Vec3 center = follow ? player.position()
                : cast.point == null ? null : floor(level, cast.point);
        if (center == null) throw Refusal.of("arcana.healing_circle.refusal.aim", ArcanaText.num((long) REACH));

        double radius = radius(cast.mastery, cast.tier);
        float heal = heal(cast.mastery, cast.tier);
        int duration = duration(cast.mastery, cast.tier);
        // The visual runs FADE ticks longer than the task, the same FADE later passed to finish.
        var spec = ArtsVisuals.make(level, STYLE).part(CIRCLE).owner(player).at(center)
                .radius(radius).power(cast.mastery, cast.tier).duration(duration + FADE);
        if (follow) spec.target(player);
        ArtsVisuals.Effect effect = spec.live();
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.8f, 1.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1f, 1.1f);

        ArtsTasks.start(player, SPELL, duration, (task, caster, age) -> {
            // Pulses only at ages 10, 30, 50 and so on; other ticks return true without acting.
            if (age % 20 != 10) return true;
            Vec3 at = follow ? caster.position() : center;
            // The box reaches radius sideways and HEIGHT up and down; the horizontal test trims
            // its corners to a cylinder, so with radius 5 an ally at dx 4, dz 4 is dropped since
            // 32 > 25.
            List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius, HEIGHT, radius),
                    target -> ArtsTargets.ally(caster, target)
                            && horizontal(target.position(), at) <= radius * radius);
            for (LivingEntity ally : allies) {
                boolean helped = false;
                // removeEffect reports whether the effect was present, so helped turns true only
                // when something was cleared.
                if (cast.tier >= 1) {
                    helped |= ally.removeEffect(MobEffects.POISON);
                    helped |= ally.removeEffect(MobEffects.WITHER);
                    if (ally.isOnFire()) {
                        ally.clearFire();
                        helped = true;
                    }
                }
                if (ally.getHealth() < ally.getMaxHealth()) {
                    ArtsTargets.heal(caster, SPELL, ally, heal);
                    helped = true;
                }
                if (helped) ArtsVisuals.make(level, STYLE).part(HEAL).owner(caster)
                        .target(ally).at(ally.position()).duration(HEAL_SHOWN).send();
            }
            return true;
        }, (task, caster, reason) -> {
            ArtsVisuals.finish(effect.id(), FADE);
            // A following circle ends at the caster when available, else at the center captured at
            // cast time.
            Vec3 at = follow && caster != null ? caster.position() : center;
            task.level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        });
    }

    private static Vec3 floor(ServerLevel level, Vec3 point) {
        // Starting 0.05 below the point puts an aim resting on a block top, such as y 64.0, in
        // block 63. The first of up to 10 blocks downward with collision sets the height, capped
        // at one block: a bottom slab at 63 gives 63.5, a fence 64. If none is found, the point is
        // kept.
        BlockPos.MutableBlockPos cursor = BlockPos.containing(point.x, point.y - 0.05, point.z).mutable();
        for (int i = 0; i < 10; i++) {
            VoxelShape collision = level.getBlockState(cursor).getCollisionShape(level, cursor);
            if (!collision.isEmpty()) {
                return new Vec3(point.x, cursor.getY() + Math.min(1,
                        collision.max(Direction.Axis.Y)), point.z);
            }
            cursor.move(0, -1, 0);
        }
        return point;
    }

    /**
     * Squared x-z distance, compared with radius squared.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", ArtsTasks.running(player.getUUID(), SPELL));
        return out;
    }
}
