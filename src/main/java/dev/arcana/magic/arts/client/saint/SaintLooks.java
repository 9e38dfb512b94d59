/*
 * Binds each Saint look to a catalog number through ArtsClient.look, numbers 101 to 110 in the
 * listed order.
 */
package dev.arcana.magic.arts.client.saint;

import dev.arcana.magic.arts.client.ArtsClient;

/**
 * Registers the Saint looks under catalog ids 101–110.
 */
public final class SaintLooks {

    /**
     * Each number gets a fresh look instance created at registration time.
     */
    public static void register() {
        ArtsClient.look(101, new ExodusFlameLook());
        ArtsClient.look(102, new StoneCannonLook());
        ArtsClient.look(103, new GlacierFallLook());
        ArtsClient.look(104, new FaultLineLook());
        ArtsClient.look(105, new MagmaGeyserLook());
        ArtsClient.look(106, new DownburstLook());
        ArtsClient.look(107, new ThornwoodSerpentLook());
        ArtsClient.look(108, new WaterDragonLook());
        ArtsClient.look(109, new CometDiveLook());
        ArtsClient.look(110, new BlinkRendLook());
    }

    private SaintLooks() { }
}
