package dev.arcana.magic.kraken;

import dev.arcana.magic.arts.ArtsVisuals;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Every visual the Kraken throws: one style whose parts the client plays.
 */
public final class KrakenEffects {
    /**
     * The style number.
     */
    public static final int STYLE = 983;

    /**
     * Shock rings.
     */
    public static final int SHAKE = 0;

    /**
     * An ink curtain.
     */
    public static final int INK = 1;

    /**
     * The Kraken's wake.
     */
    public static final int WAKE = 2;

    private KrakenEffects() {
    }

    /**
     * Send one visual part of this style; the strength rides in the vector's x.
     */
    static void send(ServerLevel level, int part, Vec3 at, double radius, int duration, float strength) {
        // Each send gets a new random seed so repeated visuals vary on the client.
        ArtsVisuals.make(level, STYLE)
                .part(part)
                .at(at)
                .vector(new Vec3(strength, 0.0, 0.0))
                .radius(radius)
                .duration(duration)
                .seed(level.random.nextInt())
                .send();
    }
}
