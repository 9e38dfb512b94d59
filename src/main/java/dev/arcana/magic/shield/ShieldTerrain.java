package dev.arcana.magic.shield;

import dev.arcana.magic.pocket.PocketInvasion;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.server.SpellDamage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which block writes are vetoed inside pockets, protection shields and, when the terrain lock
 * rule is on, everywhere. The cause of a write is found by walking the call stack and classifying the
 * declaring class of each frame.
 *
 * <p>{@link #restore} lays a block back without being vetoed by these checks.</p>
 */
public final class ShieldTerrain {
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** The restoring write in flight on this thread: exactly this {@code (level, pos)} is let through. */
    private record Restore(Level level, BlockPos pos) {
    }

    /**
     * Per thread, so a restore in flight on one thread never exempts writes on another.
     */
    private static final ThreadLocal<Restore> restoring = new ThreadLocal<>();

    /** Attribution by declaring class for {@link #spellOrHazard}: 1 = spell code or a hazard (fire,
     *  portal forcing, falling blocks), -1 = shield or progression code, 0 = anything else. */
    private static final ClassValue<Integer> SOURCES = new ClassValue<>() {
        @Override
        protected Integer computeValue(final Class<?> type) {
            final String n = type.getName();
            if (n.equals("net.minecraft.world.level.block.FireBlock")
                    || n.equals("net.minecraft.world.level.portal.PortalForcer")
                    || n.equals("net.minecraft.world.entity.item.FallingBlockEntity")) {
                return 1;
            }
            if ((n.startsWith("dev.arcana.magic.") || n.startsWith("dev.arcana.ability."))
                    && !n.startsWith("dev.arcana.magic.mixin.") && !n.startsWith("dev.arcana.magic.client.")
                    && type != ShieldTerrain.class) {
                // Shield and progression frames count against, so their writes are let through
                // even when spell code is further down the stack.
                if (n.startsWith("dev.arcana.magic.shield.") || n.startsWith("dev.arcana.magic.progression.")) {
                    return -1;
                }
                // Mod blocks and block entities are neutral so a spell further down the stack
                // still decides.
                if (Block.class.isAssignableFrom(type) || BlockEntity.class.isAssignableFrom(type)) {
                    return 0;
                }
                return 1;
            }
            return 0;
        }
    };

    /** Package prefixes of the mod's own systems; their frames never count as spells. */
    private static final String[] SYSTEMS = {
            "dev.arcana.magic.shield.", "dev.arcana.magic.pocket.", "dev.arcana.magic.prison.",
            "dev.arcana.magic.realms.", "dev.arcana.magic.progression.", "dev.arcana.magic.ritual.",
            "dev.arcana.magic.eyes.", "dev.arcana.magic.lucifer.", "dev.arcana.magic.skycastle.",
            "dev.arcana.magic.splitter.", "dev.arcana.magic.stillness.", "dev.arcana.magic.data.",
            "dev.arcana.magic.greenwork.", "dev.arcana.magic.fountain."};

    /** Spell attribution by declaring class: 1 = spell code, -1 = one of the {@link #SYSTEMS}, 0 = anything
     *  else (other code, mixins, client code, this class, blocks and block entities). */
    private static final ClassValue<Integer> SPELLS = new ClassValue<>() {
        @Override
        protected Integer computeValue(final Class<?> type) {
            final String n = type.getName();
            if (!(n.startsWith("dev.arcana.magic.") || n.startsWith("dev.arcana.ability."))
                    || n.startsWith("dev.arcana.magic.mixin.") || n.startsWith("dev.arcana.magic.client.")
                    || type == ShieldTerrain.class) {
                return 0;
            }
            // The first matching system prefix wins and marks the frame as a system, which stops
            // the walk with a non-spell answer.
            for (final String s : ShieldTerrain.SYSTEMS) {
                if (n.startsWith(s)) {
                    return -1;
                }
            }
            return Block.class.isAssignableFrom(type) || BlockEntity.class.isAssignableFrom(type) ? 0 : 1;
        }
    };

    /** Pocket attribution: fire spread counts as a cause on top of {@link #SPELLS}. */
    private static final ClassValue<Integer> POCKET = new ClassValue<>() {
        @Override
        protected Integer computeValue(final Class<?> type) {
            return type.getName().equals("net.minecraft.world.level.block.FireBlock") ? 1
                    : SPELLS.get(type);
        }
    };

    /** Stack depth searched for spell and pocket causes. */
    private static final int DEPTH = 64;

    /** Stack depth searched for spell-caused damage. */
    private static final int BLOW_DEPTH = 96;

    /**
     * Damage attribution by declaring class: {@link SpellDamage} and the stats package are neutral; spell
     * code counts as a spell blow unless it is creature code (living entities, goals, behaviors) or nested
     * in it, which counts against.
     */
    private static final ClassValue<Integer> BLOWS = new ClassValue<>() {
        @Override
        protected Integer computeValue(final Class<?> type) {
            if (type == SpellDamage.class
                    || type.getName().startsWith("dev.arcana.magic.stats.")) {
                return 0;
            }
            final int spell = SPELLS.get(type);
            if (spell <= 0) {
                return spell;
            }
            // The nest host is checked too, so lambdas and inner classes of a creature or goal
            // also count against.
            if (!creature(type) && !creature(type.getNestHost())) {
                return 1;
            }
            return -1;
        }

        private boolean creature(final Class<?> type) {
            return LivingEntity.class.isAssignableFrom(type)
                    || Goal.class.isAssignableFrom(type)
                    || Behavior.class.isAssignableFrom(type);
        }
    };

    private ShieldTerrain() {
    }

    /** Whether the nearest classified frame within {@link #DEPTH} frames is spell code. */
    public static boolean spellCaused() {
        // Only the nearest non-neutral frame decides: a system frame above a spell frame makes
        // this false.
        return WALKER.walk(s -> s.limit(DEPTH)
                .takeWhile(ShieldTerrain::ownCall)
                .map(f -> SPELLS.get(f.getDeclaringClass()))
                .filter(cause -> cause != 0)
                .findFirst()
                .orElse(0)) > 0;
    }

    /** Whether the nearest classified frame within {@link #BLOW_DEPTH} frames is a spell blow. */
    public static boolean spellBlow() {
        return WALKER.walk(s -> s.limit(BLOW_DEPTH)
                .takeWhile(ShieldTerrain::ownCall)
                .map(f -> BLOWS.get(f.getDeclaringClass()))
                .filter(cause -> cause != 0)
                .findFirst()
                .orElse(0)) > 0;
    }

    /** The walk stops at the event loop running queued tasks. */
    private static boolean ownCall(final StackWalker.StackFrame frame) {
        // Stopping at the event loop keeps a queued task from being attributed to whatever code
        // happened to queue or run earlier on the stack.
        return !BlockableEventLoop.class.isAssignableFrom(frame.getDeclaringClass());
    }

    /**
     * Whether an edit under the terrain lock is guarded: never for arcana blocks; always for fire, and for
     * a fluid arriving where there was none; otherwise when a non-air block turns into a different block.
     */
    private static boolean locks(final BlockState old, final BlockState next) {
        if (arcana(old)) {
            return false;
        }
        if (next.getBlock() instanceof BaseFireBlock) {
            return true;
        }
        // A fluid is only forced to be guarded when it arrives where there was none; otherwise a
        // non-air block must change to a different block.
        if (next.getFluidState().isEmpty() || !old.getFluidState().isEmpty()) {
            return !old.isAir() && old.getBlock() != next.getBlock();
        }
        return true;
    }

    /** Whether the block is registered under the {@code arcana} namespace. */
    private static boolean arcana(final BlockState state) {
        return "arcana".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /** Whether the nearest classified frame, at any depth, is a spell or hazard under {@link #SOURCES}. */
    private static boolean spellOrHazard() {
        // This walk has no depth limit, unlike the others, so a cause anywhere below the event
        // loop counts.
        return WALKER.walk(s -> s.takeWhile(ShieldTerrain::ownCall)
                .map(f -> SOURCES.get(f.getDeclaringClass()))
                .filter(c -> c != 0)
                .findFirst()
                .orElse(0)) > 0;
    }

    /** Whether the nearest classified frame within {@link #DEPTH} frames counts under {@link #POCKET}. */
    private static boolean pocketCaused() {
        return WALKER.walk(s -> s.limit(DEPTH)
                .takeWhile(ShieldTerrain::ownCall)
                .map(f -> POCKET.get(f.getDeclaringClass()))
                .filter(c -> c != 0)
                .findFirst()
                .orElse(0)) > 0;
    }

    /**
     * Whether a block write should be vetoed. Never on the client or for a restoring write. In a pocket,
     * a real change (other than fire going out) is denied when it places fire or a pocket cause is on the
     * stack. Inside a protection shield, a change (other than a shield core keeping its block or fire going
     * out) is denied when it places fire or a spell or hazard is on the stack. Elsewhere, under the terrain
     * lock, a guarded edit is denied when a spell caused it.
     */
    public static boolean denied(final Level level, final BlockPos pos, final BlockState next) {
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        if (PocketInvasion.guards(level, pos)) {
            final Restore restore = restoring.get();
            // Only the exact level and position being restored are exempt; other writes during the
            // restore are still checked.
            if (restore != null && restore.level == level && restore.pos.equals(pos)) {
                return false;
            }
            final BlockState previous = server.getBlockState(pos);
            // Fire going out to air is always allowed; an identical state is not a change.
            if (previous != next && (!(previous.getBlock() instanceof BaseFireBlock) || !next.isAir())) {
                // Placing fire is denied regardless of who caused it.
                return next.getBlock() instanceof BaseFireBlock || pocketCaused();
            }
            return false;
        }
        final boolean dome = ProtectionShields.guards(level, pos);
        if (!dome && !ArcanaRules.terrainLocked()) {
            return false;
        }
        final Restore restore = restoring.get();
        if (restore != null && restore.level == level && restore.pos.equals(pos)) {
            return false;
        }
        final BlockState previous = server.getBlockState(pos);
        // States are compared by identity, which suffices because block states are shared
        // instances.
        if (previous == next) {
            return false;
        }
        // A core changing only its state keeps working without a spell check.
        if (previous.getBlock() instanceof ShieldCoreBlock && next.is(previous.getBlock())) {
            return false;
        }
        if (previous.getBlock() instanceof BaseFireBlock && next.isAir()) {
            return false;
        }
        if (dome) {
            return next.getBlock() instanceof BaseFireBlock || spellOrHazard();
        }
        return locks(previous, next) && spellCaused();
    }

    /**
     * Whether breaking the block at {@code pos} should be vetoed: in a pocket when it is not air and a
     * pocket cause is on the stack, inside a protection shield when a spell or hazard is on the stack, and
     * under the terrain lock when a non-air, non-arcana block is broken by a spell.
     */
    public static boolean deniedBreak(final Level level, final BlockPos pos) {
        // Checked before the level type so a restore exempts the break even before any other
        // lookup.
        final Restore restore = restoring.get();
        if (restore != null && restore.level == level && restore.pos.equals(pos)) {
            return false;
        }
        if (!(level instanceof ServerLevel)) {
            return false;
        }
        if (PocketInvasion.guards(level, pos)) {
            return !level.getBlockState(pos).isAir() && pocketCaused();
        }
        if (ProtectionShields.guards(level, pos)) {
            return spellOrHazard();
        }
        if (!ArcanaRules.terrainLocked()) {
            return false;
        }
        final BlockState state = level.getBlockState(pos);
        return !state.isAir() && !arcana(state) && spellCaused();
    }

    /** Whether moving from {@code from} to {@code to} enters a barrier that does not cover {@code from}. */
    public static boolean crossesIn(final Level level, final BlockPos from, final BlockPos to) {
        if (!(level instanceof ServerLevel)) {
            return false;
        }
        // Only barriers near the target column are scanned; the half-block offset aims at the
        // column's centre.
        for (final ShieldIndex.Barrier barrier : ShieldIndex.of(level).near(to.getX() + 0.5, to.getZ() + 0.5)) {
            if (barrier.covers(to) && !barrier.covers(from)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays {@code original} back at {@code pos} if the cell still holds exactly {@code expected}; the write
     * is exempt from the vetoes above. Returns whether the block was set.
     */
    public static boolean restore(final ServerLevel level, final BlockPos pos, final BlockState expected,
            final BlockState original, final int flags) {
        // Identity check: if anything else changed the cell since, the restore is skipped rather
        // than overwriting it.
        if (level.getBlockState(pos) != expected) {
            return false;
        }
        final Restore before = restoring.get();
        // Immutable copy so a mutable position changed by the caller during setBlock cannot shift
        // the exemption.
        restoring.set(new Restore(level, pos.immutable()));
        try {
            return level.setBlock(pos, original, flags);
        } finally {
            // The previous value is put back so a nested restore does not clear the outer one's
            // exemption.
            if (before == null) {
                restoring.remove();
            } else {
                restoring.set(before);
            }
        }
    }
}
