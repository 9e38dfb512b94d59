package dev.arcana.magic.arts.client.godtier;

import dev.arcana.magic.arts.client.ArtsClient;

/**
 * Registers the looks of the god-tier arts.
 */
public final class GodTierLooks {

    public static void register() {
        // Binds look id 428 to a fresh look instance; the id must match the art's id on the logic
        // side.
        ArtsClient.look(428, new WorldseedRecallLook());
    }

    private GodTierLooks() {}
}
