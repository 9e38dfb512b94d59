/*
 * Binds ten Emperor looks to the consecutive ids 301 to 310 through ArtsClient.look, creating a
 * new instance for each id.
 */
package dev.arcana.magic.arts.client.emperor;

import dev.arcana.magic.arts.client.ArtsClient;

/** Registers the Emperor set's looks. */
public final class EmperorLooks {

    /**
     * The private constructor leaves register as the class's only use.
     */
    private EmperorLooks() {}

    public static void register() {
        ArtsClient.look(301, new ThunderCathedralLook());
        ArtsClient.look(302, new StarfallGardenLook());
        ArtsClient.look(303, new HeavensNailLook());
        ArtsClient.look(304, new TheDuelLook());
        ArtsClient.look(305, new WhiteFlameLook());
        ArtsClient.look(306, new ShadowPassageLook());
        ArtsClient.look(307, new InfinityLook());
        ArtsClient.look(308, new FurnaceSoulLook());
        ArtsClient.look(309, new SecondHandLook());
        ArtsClient.look(310, new MonarchsPressureLook());
    }
}
