package dev.arcana.magic.arts;

import dev.arcana.magic.server.PassiveHooks;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * One Art: its identity, how it is aimed, and the routine that does the
 * work. Active Arts carry a {@link Release}; toggles carry passive
 * {@link PassiveHooks} instead.
 *
 * @param style       the Art's style number.
 * @param range       blocks of aiming reach; {@code 0} for toggles.
 * @param check       an optional step run alongside the release, able to turn
 *                    a cast away.
 */
public record Art(
        String id,
        int style,
        Target target,
        double range,
        @Nullable Release release,
        @Nullable Check check,
        @Nullable PassiveHooks hooks
) {

    /** What a cast can be aimed at. */
    public enum Target { NONE, ENEMY, ALLY_OR_SELF, SURFACE, POINT }

    /** The routine. */
    public interface Release {
        void release(ServerPlayer caster, ArtsCast cast);
    }

    /** Same shape as {@link Release}. */
    public interface Check {
        void check(ServerPlayer caster, ArtsCast cast);
    }

    /**
     * Builds an active Art with no check and no passive hooks, so isToggle() is false.
     */
    public static Art active(String id, int style, Target target, double range, Release release) {
        return new Art(id, style, target, range, release, null, null);
    }

    /**
     * The check is stored beside the release; both are non-null here while hooks stay null.
     */
    public static Art active(String id, int style, Target target, double range, Check check, Release release) {
        return new Art(id, style, target, range, release, check, null);
    }

    /**
     * Toggles always aim at NONE with range 0 and carry no release or check.
     */
    public static Art toggle(String id, int style, PassiveHooks hooks) {
        return new Art(id, style, Target.NONE, 0, null, null, hooks);
    }

    /**
     * Being a toggle rests on hooks alone, not on whether a release is absent.
     */
    public boolean isToggle() {
        return hooks != null;
    }
}
