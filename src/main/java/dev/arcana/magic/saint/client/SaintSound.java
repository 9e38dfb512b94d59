/*
 * Plays looping positional sounds for saint effects of kinds 2, 3 and 8, one per effect id, held
 * in LOOPS with at most 8 at a time. accept updates a running loop with the latest effect data or
 * starts a new one for an active effect near the player. Each tick the sound follows the effect's
 * origin and eases its gain toward a target that fades in after birth and out before expiry. It
 * removes itself once it has faded out or the player's dimension no longer matches.
 */
package dev.arcana.magic.saint.client;

import dev.arcana.magic.saint.SaintVisuals;
import dev.arcana.magic.server.MagicSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

final class SaintSound extends AbstractTickableSoundInstance {
    /**
     * Keyed by effect id. tick removes an entry when its sound stops, and clear stops and drops
     * all of them.
     */
    private static final Map<UUID, SaintSound> LOOPS = new HashMap<>();

    private SaintVisuals.Effect effect;
    private float gain;
    private boolean ending;

    private SaintSound(SaintVisuals.Effect effect) {
        // Kind 2 uses the tornado loop, kind 3 the conduit ambience, and any other kind the beacon
        // ambience, each with its own pitch.
        super(effect.kind() == 2 ? MagicSounds.sound("tornado_loop")
                : effect.kind() == 3 ? SoundEvents.CONDUIT_AMBIENT
                : SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                SoundInstance.createUnseededRandom());
        this.effect = effect;
        this.looping = true;
        this.delay = 0;
        // Starts silent, and tick fades it in.
        this.volume = 0F;
        this.pitch = effect.kind() == 2 ? 1.25F : effect.kind() == 3 ? 0.65F : 0.85F;
        follow();
    }

    /**
     * For a known id, the stored effect is replaced and any phase other than 1 starts the
     * fade-out. No second sound is created.
     */
    static void accept(SaintVisuals.Effect effect) {
        SaintSound old = LOOPS.get(effect.id());
        if (old != null) {
            old.effect = effect;
            old.ending = effect.phase() != 1;
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // A new loop needs phase 1, a kind of 2, 3 or 8, fewer than 8 running loops, and the
        // player within 64 blocks (4096 is 64 squared).
        if (effect.phase() != 1 || effect.kind() != 2 && effect.kind() != 3
                && effect.kind() != 8 || LOOPS.size() >= 8
                || player == null || player.distanceToSqr(effect.origin()) > 4_096D) {
            return;
        }
        SaintSound loop = new SaintSound(effect);
        LOOPS.put(effect.id(), loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    static void clear() {
        for (SaintSound loop : LOOPS.values()) loop.stop();
        LOOPS.clear();
    }

    private void follow() {
        x = effect.origin().x;
        y = effect.origin().y + 1D;
        z = effect.origin().z;
    }

    /**
     * Lets the sound start playing even though its initial volume is 0.
     */
    @Override public boolean canStartSilent() { return true; }

    @Override public void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(effect.dimension())) {
            stop();
            LOOPS.remove(effect.id());
            return;
        }
        // Age in game ticks. The first smooth argument grows by 1 every 18 ticks after birth, and
        // the second shrinks to 0 over the last 24 ticks before duration.
        double age = level.getGameTime() - effect.born();
        if (age >= effect.duration()) ending = true;
        float target = ending ? 0F
                : (float) (SaintGeometry.smooth(age / 18D) * SaintGeometry.smooth((effect.duration() - age) / 24D));
        // Moves 18% of the remaining distance each tick. Example: from 0 toward 1, the gain goes
        // to 0.18, then 0.3276.
        gain += (target - gain) * .18F;
        // Scales the gain by a per-kind ceiling: 0.72 for kind 2, 0.38 for kind 3, and 0.20
        // otherwise.
        volume = gain * (effect.kind() == 2 ? .72F : effect.kind() == 3 ? .38F : .20F);
        follow();
        // The loop is stopped and removed only once an ending fade has dropped below 0.008.
        if (ending && gain < .008) {
            stop();
            LOOPS.remove(effect.id());
        }
    }
}
