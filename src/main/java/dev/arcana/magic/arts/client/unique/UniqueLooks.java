package dev.arcana.magic.arts.client.unique;

import dev.arcana.magic.arts.client.ArtsClient;

/** Registers the client looks of the unique arts. */
public final class UniqueLooks {
    /**
     * Each look is registered under its art's numeric id.
     */
    public static void register() {
        ArtsClient.look(521, new HeartUnboundLook());
        ArtsClient.look(524, new GlintbloodLook());
        ArtsClient.look(529, new TheOneIWasLook());
    }

    private UniqueLooks() {
    }
}
