/*
 * Picks an evasive move for a player facing an incoming blow and checks that it can be carried
 * out. choose flattens the blow direction into a heading and a perpendicular side, ranks the
 * weighted styles in random order, builds a randomized offset for each style on each side, and
 * returns the first one that clear accepts. clear sweeps the player's box along the path, then
 * checks the end point against the world border, ground below, hazard blocks and living entities.
 * If nothing passes, the result is a short sway, or a lean with no movement.
 */
package dev.arcana.magic.arts.god;

import dev.arcana.magic.server.WindFlight;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Evasive moves: picking a direction and checking that the path and landing are clear. */
final class UltraInstinctMoves {
    private UltraInstinctMoves() {}

    /**
     * offset is relative to the player's current position; lean is a flat direction; ticks comes
     * from UltraInstinctBalance.ticks for the style.
     */
    record Move(int style, Vec3 offset, Vec3 lean, int ticks) {}

    /**
     * Tries both sides of each ranked style before moving on to the next style. A still player
     * only leans, never moves. last is the previous style index, and values outside the table are
     * ignored.
     */
    static Move choose(ServerPlayer p, UltraInstinct.Blow blow, boolean still, RandomSource rng, int last) {
        Vec3 d = flat(blow.direction(), p);
        Vec3 side = new Vec3(-d.z, 0.0, d.x);
        if (rng.nextBoolean()) side = side.scale(-1.0);
        if (still) return new Move(UltraInstinctBalance.SWAY, Vec3.ZERO, side, UltraInstinctBalance.ticks(UltraInstinctBalance.SWAY));

        // weights returns a new array on every call, so scaling an entry below does not change
        // later calls.
        double[] w = UltraInstinctBalance.weights(blow.kind());
        if (last >= 0 && last < w.length) w[last] *= 0.35; // repeating the last move is less likely

        boolean airborne = !p.onGround();
        for (int style : order(w, rng)) {
            for (int attempt = 0; attempt < 2; attempt++) {
                Vec3 s = attempt == 0 ? side : side.scale(-1.0);
                Vec3 offset = offset(style, d, s, blow, p, rng);
                // A null offset ends the attempts for this style and skips to the next one.
                if (offset == null) break;
                if (clear(p, offset, style, airborne))
                    return new Move(style, offset, lean(offset, s), UltraInstinctBalance.ticks(style));
            }
        }

        // The fallback uses the smallest sway distance, 0.45 blocks, tried on the chosen side
        // first and then on the opposite side.
        Vec3 small = side.scale(0.45);
        if (clear(p, small, UltraInstinctBalance.SWAY, airborne)) {
            return new Move(UltraInstinctBalance.SWAY, small, side, UltraInstinctBalance.ticks(UltraInstinctBalance.SWAY));
        }
        if (clear(p, small.scale(-1.0), UltraInstinctBalance.SWAY, airborne)) {
            return new Move(UltraInstinctBalance.SWAY, small.scale(-1.0), side.scale(-1.0), UltraInstinctBalance.ticks(UltraInstinctBalance.SWAY));
        }
        return new Move(UltraInstinctBalance.SWAY, Vec3.ZERO, side, UltraInstinctBalance.ticks(UltraInstinctBalance.SWAY));
    }

    /** Weighted random order of the styles with positive weight. */
    private static int[] order(double[] weights, RandomSource rng) {
        // The clone keeps the caller's array intact while picked entries are zeroed. Zero-weight
        // styles are never picked, so BLAST ranks only three styles.
        double[] w = weights.clone();
        int[] out = new int[w.length];
        int n = 0;
        for (int k = 0; k < w.length; k++) {
            double total = 0.0;
            for (double x : w) total += x;
            if (total <= 1.0e-9) break;
            double roll = rng.nextDouble() * total;
            int pick = 0;
            // Subtracts each positive weight from the roll until it reaches zero or below. For
            // MELEE, a roll of 0.5 minus 0.28 leaves 0.22, and minus 0.26 gives -0.04, so STEP is
            // picked. If rounding leaves the roll above zero, the last positive style is picked.
            for (int i = 0; i < w.length; i++) {
                if (w[i] <= 0.0) continue;
                pick = i;
                if ((roll -= w[i]) <= 0.0) break;
            }
            out[n++] = pick;
            w[pick] = 0.0;
        }
        return Arrays.copyOf(out, n);
    }

    @Nullable
    private static Vec3 offset(int style, Vec3 d, Vec3 side, UltraInstinct.Blow blow, ServerPlayer p, RandomSource rng) {
        boolean blast = blow.kind() == UltraInstinctBalance.BLAST;
        return switch (style) {
            // STEP goes 2.4 to 3.1 blocks sideways with a slight shift along the blow. BACK moves
            // along the blow direction, farther for blasts. VAULT adds a 2.3 to 2.9 block rise.
            case UltraInstinctBalance.SWAY -> side.scale(0.45 + 0.20 * rng.nextDouble());
            case UltraInstinctBalance.STEP -> side.scale(2.4 + 0.7 * rng.nextDouble())
                    .add(d.scale(-0.2 + 0.6 * rng.nextDouble()));
            case UltraInstinctBalance.BACK -> d.scale(blast ? 3.8 + 0.8 * rng.nextDouble() : 2.6 + 0.8 * rng.nextDouble())
                    .add(side.scale(-0.4 + 0.8 * rng.nextDouble()));
            case UltraInstinctBalance.VAULT -> d.scale(blast ? 2.2 + 0.6 * rng.nextDouble() : 0.8 + 0.8 * rng.nextDouble())
                    .add(side.scale(-0.5 + rng.nextDouble()))
                    .add(0.0, 2.3 + 0.6 * rng.nextDouble(), 0.0);
            case UltraInstinctBalance.SLIP -> slip(d, side, blow.attacker(), p, rng);
            default -> null;
        };
    }

    /**
     * Steps past an attacker within 4.2 blocks; otherwise, or without an attacker, moves
     * back and to the side.
     */
    @Nullable
    private static Vec3 slip(Vec3 d, Vec3 side, @Nullable Entity attacker, ServerPlayer p, RandomSource rng) {
        if (attacker == null || attacker == p) return d.scale(-1.6 - 0.6 * rng.nextDouble())
                .add(side.scale(1.6 + 0.6 * rng.nextDouble()));
        double gap = Math.sqrt(Math.pow(attacker.getX() - p.getX(), 2.0) + Math.pow(attacker.getZ() - p.getZ(), 2.0));
        if (gap > 4.2) return d.scale(-1.6 - 0.6 * rng.nextDouble())
                .add(side.scale(1.6 + 0.6 * rng.nextDouble()));
        // The distance is capped at 4.2. For example, a gap of 2 and an attacker width of 0.6 give
        // 2 + 0.3 + 0.9 + up to 0.4, which is 3.2 to 3.6 blocks against the blow direction.
        double past = Math.min(4.2, gap + attacker.getBbWidth() * 0.5 + 0.9 + 0.4 * rng.nextDouble());
        return d.scale(-past).add(side.scale(1.05 + attacker.getBbWidth() * 0.5 + 0.25 * rng.nextDouble()));
    }

    /**
     * A near-zero horizontal offset, such as a pure rise or no movement, falls back to the side
     * direction.
     */
    private static Vec3 lean(Vec3 offset, Vec3 side) {
        Vec3 flat = new Vec3(offset.x, 0.0, offset.z);
        return flat.lengthSqr() < 1.0e-4 ? side : flat.normalize();
    }

    /**
     * A nearly vertical blow uses the reverse of the player's look direction instead. If that is
     * also vertical, the result is +Z, so it is always a unit flat vector.
     */
    static Vec3 flat(Vec3 direction, ServerPlayer p) {
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        if (flat.lengthSqr() > 1.0e-4) return flat.normalize();
        Vec3 look = p.getLookAngle();
        Vec3 facing = new Vec3(-look.x, 0.0, -look.z);
        return facing.lengthSqr() > 1.0e-4 ? facing.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    static boolean clear(ServerPlayer p, Vec3 offset, int style, boolean airborne) {
        ServerLevel level = p.serverLevel();
        // The box is shrunk by 0.04 so that touching neighbouring blocks does not count as a
        // collision.
        AABB box = p.getBoundingBox().deflate(0.04);
        Vec3 start = p.position();
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        // Samples the path about every 0.30 blocks, with at least two samples. For example, an
        // offset of (2.4, 0, 0.9) is about 2.56 blocks flat, which gives 9 samples.
        int steps = Math.max(2, (int) Math.ceil(Math.max(horizontal, Math.abs(offset.y)) / 0.30));
        double lift = 0.0;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            // The vault height follows a sine curve that reaches its full rise at t of about 0.71
            // and then holds it.
            double y = style == UltraInstinctBalance.VAULT
                    ? offset.y * Math.sin(Math.PI * 0.5 * Math.min(1.0, t * 1.4))
                    : offset.y * t;
            Vec3 at = new Vec3(offset.x * t, y + lift, offset.z * t);
            if (!level.noCollision(p, box.move(at))) {
                // a grounded, non-vault move may step up once by 0.6
                if (style == UltraInstinctBalance.VAULT || lift != 0.0 || airborne ||
                        !level.noCollision(p, box.move(at.add(0.0, 0.6, 0.0)))) return false;
                // The lift stays for all later samples, and a second blocked sample rejects the
                // move.
                lift = 0.6;
            }
        }

        // A vault's end is measured at the starting height, so the landing box is checked
        // separately from the raised path.
        Vec3 end = start.add(offset.x, style == UltraInstinctBalance.VAULT ? 0.0 : offset.y + lift, offset.z);
        if (style == UltraInstinctBalance.VAULT && !level.noCollision(p, box.move(end.subtract(start)))) return false;
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(end))) return false;
        boolean flying = p.getAbilities().flying || p.isFallFlying() || WindFlight.active(p);
        // Ground is required only for a grounded, non-flying player, within 3.0 blocks for a vault
        // and 2.6 for other moves.
        if (!flying && !airborne && !ground(level, end, style == UltraInstinctBalance.VAULT ? 3.0 : 2.6)) return false;
        if (hazard(level, end)) return false;
        AABB landing = box.move(end.subtract(start));
        // Any alive, non-spectator, pickable living entity other than the player inside the
        // slightly inflated landing box blocks the move.
        return level.getEntities((Entity) p, landing.inflate(0.05),
                e -> e instanceof LivingEntity l && l.isAlive() && !l.isSpectator() && e.isPickable()).isEmpty();
    }

    private static boolean ground(ServerLevel level, Vec3 feet, double depth) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans downward from the block just under the feet. For example, feet at y 64.0 with
        // depth 2.6 check y 63, 62 and 61. An unloaded block counts as no ground.
        int top = (int) Math.floor(feet.y - 0.001);
        int bottom = (int) Math.floor(feet.y - depth);
        for (int y = top; y >= bottom; y--) {
            pos.set(Math.floor(feet.x), y, Math.floor(feet.z));
            if (!level.isLoaded(pos)) return false;
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Checks the feet block and the blocks directly above and below it. A campfire counts only
     * when it is lit, because the && terms bind before the ||.
     */
    private static boolean hazard(ServerLevel level, Vec3 feet) {
        BlockPos pos = BlockPos.containing(feet);
        for (int dy = -1; dy <= 1; dy++) {
            BlockPos at = pos.offset(0, dy, 0);
            BlockState state = level.getBlockState(at);
            if (state.getFluidState().is(FluidTags.LAVA) || state.is(BlockTags.FIRE)
                    || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                    || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.WITHER_ROSE)
                    || state.is(BlockTags.CAMPFIRES) && state.hasProperty(CampfireBlock.LIT)
                    && state.getValue(CampfireBlock.LIT)) return true;
        }
        return false;
    }
}
