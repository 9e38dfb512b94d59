package dev.arcana.magic.fire.client;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.network.AbilityPackets;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Shared first-person/third-person cast state for fire visuals. */
public final class FireHands {
    private FireHands() {}

    /** True only for the local player while their own first-person camera is active. */
    public static boolean firstPersonView(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        return entity != null
                && entity == mc.player
                && mc.options.getCameraType().isFirstPerson();
    }

    /** A bone sample from the active visual, rejecting a sample taken in the other camera mode. */
    public static Optional<BoneTransform> bone(Player player, String name) {
        if (player == null || name == null) return Optional.empty();
        boolean firstPerson = firstPersonView(player);
        // A transform recorded in the other camera mode would place effects at the wrong hand, so
        // it is treated as absent.
        return BoneTransformService.INSTANCE.latest(player, name)
                .filter(transform -> transform.firstPerson() == firstPerson);
    }

    public static Optional<Vec3> position(Player player, String bone) {
        return bone(player, bone).map(BoneTransform::position);
    }

    /** The caster's advertised state, but only if it is at most 60 ticks old in the current client world. */
    @Nullable
    public static AbilityPackets.State cast(UUID player, String ability) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || player == null || ability == null) return null;
        AbilityPackets.State state = ClientAbilityRuntime.INSTANCE.current(player, ability);
        if (state == null || !ability.equals(state.ability())) return null;
        // Game time minus the server tick gives age in ticks; a state stamped at tick 100 is still
        // accepted at tick 160 and dropped at 161.
        return level.getGameTime() - state.serverTick() <= 60 ? state : null;
    }

    /** Local-prediction charge progress, or completed for a zero-length charge. */
    public static float progress(AbilityPackets.State state) {
        // Guards the division below against zero or a negative span when release is at or before
        // the charge tick.
        if (state.releaseTick() <= state.chargeTick()) return 1f;
        // With charge at tick 10, release at 30 and the clock at 20, progress is 10 / 20 = 0.5;
        // clamping covers clocks before charge or after release.
        return Mth.clamp(
                (ClientAbilityRuntime.INSTANCE.clock(state) - state.chargeTick())
                        / (state.releaseTick() - state.chargeTick()), 0f, 1f);
    }
}
