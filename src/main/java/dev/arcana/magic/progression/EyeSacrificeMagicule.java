/*
 * Feeds a fixed 5000 magicule into a player's growth when an eye is consumed, then plays a colored
 * visual and two sounds. feast applies the growth, saves and syncs the profile, and looks up the
 * eye kind to pick outer and inner colors, falling back to a fixed pair when the id is unknown.
 * rgb turns a packed 0xRRGGBB integer into the 0..1 vector the visual builder takes.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * 吞魔瞳：一次給予 {@value #MAGICULE} magicule 的修為，並依魔瞳的顏色播放特效與音效。
 */
public final class EyeSacrificeMagicule {

    public static final int MAGICULE = 5_000;
    public static final int STYLE = 1703;
    public static final int LOOK_TICKS = 64;

    private EyeSacrificeMagicule() {
    }

    /** 吞入 {@code eye} 並回傳實際餵進的 magicule。 */
    public static double feast(ServerPlayer player, String eye, InteractionHand hand) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // grow returns the amount actually applied, and that value, not the constant, is what
        // feast returns.
        double grown = profile.growth.grow(MAGICULE);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);

        Eyes.Kind kind = Eyes.get(eye);
        int outer = kind == null ? 0xE0B75D : kind.color();
        int inner = kind == null ? 0x675020 : kind.deep();
        ServerLevel level = player.serverLevel();
        // The hand selects the effect part, 1 for the off hand and 0 otherwise; the outer color
        // goes in as the vector and the inner color as the single point.
        ArtsVisuals.make(level, STYLE)
                .owner(player)
                .target(player)
                .at(player.position())
                .part(hand == InteractionHand.OFF_HAND ? 1 : 0)
                .vector(rgb(outer))
                .points(List.of(rgb(inner)))
                .duration(LOOK_TICKS)
                .seed(level.random.nextInt())
                .send();
        // Both sounds play one block above the player's feet.
        level.playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 1.0F, 0.6F);
        level.playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                (SoundEvent) SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.7F);
        return grown;
    }

    /**
     * Unpacks the red, green and blue bytes into 0..1 channels; 0x336699 gives (0.2, 0.4, 0.6).
     */
    static Vec3 rgb(int color) {
        return new Vec3(((color >> 16) & 0xFF) / 255.0, ((color >> 8) & 0xFF) / 255.0, (color & 0xFF) / 255.0);
    }
}
