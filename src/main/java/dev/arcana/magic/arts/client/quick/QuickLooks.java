/*
 * Binds ten look objects to the consecutive effect ids 801 through 810 with one static call,
 * creating a fresh instance for each id.
 */
package dev.arcana.magic.arts.client.quick;

import dev.arcana.magic.arts.client.ArtsClient;

/** Registers the custom looks for the quick effects, ids 801 to 810. */
public final class QuickLooks {
    public static void register() {
        ArtsClient.look(801, new StaticSnapLook());
        ArtsClient.look(802, new FrostDartLook());
        ArtsClient.look(803, new SlingstoneLook());
        ArtsClient.look(804, new ThornBurstLook());
        ArtsClient.look(805, new FalloutSpitLook());
        ArtsClient.look(806, new RiftNeedleLook());
        ArtsClient.look(807, new ShadeFangLook());
        ArtsClient.look(808, new EchoBoltLook());
        ArtsClient.look(809, new SigilShotLook());
        ArtsClient.look(810, new GaleShotLook());
    }

    /**
     * The private constructor keeps this class from being instantiated, so register is reached
     * only statically.
     */
    private QuickLooks() {}
}
