/*
 * Plays one looping ambient sound per effect id that follows the effect's position and fades with
 * its life. accept starts a loop or updates an existing one, end marks a loop to fade, and tick
 * eases the volume and removes the loop from LOOPS once it is quiet. A loop is also removed at
 * once when the player leaves the effect's dimension.
 */
package dev.arcana.magic.king.client;

import dev.arcana.magic.king.KingShapes;
import dev.arcana.magic.king.KingVisuals;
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
import net.minecraft.world.phys.Vec3;

final class KingSound extends AbstractTickableSoundInstance {
    /**
     * Maps effect id to its playing loop. Entries leave only through tick or clear.
     */
    private static final Map<UUID, KingSound> LOOPS = new HashMap<>();

    private KingVisuals.Effect effect;
    private float gain;
    private boolean ending;

    private KingSound(KingVisuals.Effect e) {
        // Kind 2 uses tornado_loop, kind 1 uses the conduit ambient sound, and every other kind
        // uses the beacon ambient sound.
        super(e.kind() == 2 ? MagicSounds.sound("tornado_loop")
                        : e.kind() == 1 ? SoundEvents.CONDUIT_AMBIENT : SoundEvents.BEACON_AMBIENT,
                SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        effect = e;
        looping = true;
        delay = 0;
        // Starting at zero volume lets tick fade the sound in.
        volume = 0;
        pitch = e.kind() == 2 ? 1.25F : e.kind() == 1 ? 0.65F : 0.85F;
        follow();
    }

    /**
     * A known id gets fresh effect data, and any phase other than 1 starts its fade-out. A new
     * loop needs phase 1, kind 1, 2 or 5, fewer than 8 loops, and a player within 64 blocks (4096
     * is 64 squared).
     */
    static void accept(KingVisuals.Effect e) {
        KingSound old = LOOPS.get(e.id());
        if (old != null) {
            old.effect = e;
            old.ending = e.phase() != 1;
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (e.phase() != 1 || (e.kind() != 2 && e.kind() != 1 && e.kind() != 5)
                || LOOPS.size() >= 8 || player == null || player.distanceToSqr(e.at()) > 4_096) return;
        KingSound loop = new KingSound(e);
        LOOPS.put(e.id(), loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    static void end(UUID id) {
        KingSound loop = LOOPS.get(id);
        if (loop != null) loop.ending = true;
    }

    static void clear() {
        for (KingSound loop : LOOPS.values()) loop.stop();
        LOOPS.clear();
    }

    private void follow() {
        Vec3 at = effect.at();
        ClientLevel level = Minecraft.getInstance().level;
        // For kind 1 the sound tracks the moving wave position for the current age instead of the
        // fixed origin.
        if (effect.kind() == 1 && level != null) {
            at = KingShapes.wave(at, effect.aim(), effect.radius(),
                    level.getGameTime() - effect.born(), effect.duration(),
                    effect.tier(), effect.mastery());
        }
        x = at.x;
        y = at.y + 1;
        z = at.z;
    }

    @Override
    public boolean canStartSilent() {
        // Allows the manager to start the sound while its volume is still zero.
        return true;
    }

    @Override
    public void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // A missing level or a different dimension stops the loop at once, with no fade.
        if (level == null || !level.dimension().location().equals(effect.dimension())) {
            stop();
            LOOPS.remove(effect.id());
            return;
        }
        double age = level.getGameTime() - effect.born();
        if (age >= effect.duration()) ending = true;
        // The target rises through KingGeometry.smooth over the first 18 ticks and falls over the
        // last 24 before duration.
        float target = ending ? 0 : (float) (KingGeometry.smooth(age / 18.0)
                * KingGeometry.smooth((effect.duration() - age) / 24.0));
        // Gain moves 18% of the remaining gap each tick: from 0 toward 1 it reads 0.18, then about
        // 0.328.
        gain += (target - gain) * 0.18F;
        volume = gain * (effect.kind() == 2 ? 0.72F : effect.kind() == 1 ? 0.38F : 0.2F);
        follow();
        // Removal waits for the fade to finish. From gain 1 it takes about 25 ticks to drop below
        // 0.008, since 0.82 to the 25th power is about 0.007.
        if (ending && gain < 0.008) {
            stop();
            LOOPS.remove(effect.id());
        }
    }
}
