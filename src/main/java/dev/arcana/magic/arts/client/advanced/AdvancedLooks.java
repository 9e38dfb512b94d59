package dev.arcana.magic.arts.client.advanced;

import dev.arcana.magic.arts.client.ArtsClient;

/** Registers the advanced Arts' looks with the client by id. */
public final class AdvancedLooks {

    public static void register() {
        // These ids are the keys ArtsClient uses to find each look, so they must match the Arts
        // they draw.
        ArtsClient.look(701, new QuarryBladeLook());
        ArtsClient.look(707, new StormleashLook());
        ArtsClient.look(705, new KeystoneSightLook());
        ArtsClient.look(704, new CrystalCovenantLook());
        ArtsClient.look(708, new FrostlineRoadLook());
    }

    private AdvancedLooks() {}
}
