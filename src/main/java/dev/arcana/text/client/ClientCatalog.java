package dev.arcana.text.client;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * Catalogue reads that prefer the client's synced copy on the client thread and fall back to the bundled
 * catalogue otherwise.
 */
public final class ClientCatalog {

    private ClientCatalog() {}

    /** The synced catalogue once it has spells, when called on the client thread; otherwise the bundled one. */
    public static MagicCatalog.Data data() {
        // Off the client thread, including on a dedicated server, only the bundled catalogue is
        // read.
        if (!clientThread()) return MagicCatalog.INSTANCE.data();

        MagicCatalog.Data synced = MagicClient.INSTANCE.catalog();
        // An empty synced spell list is taken to mean nothing has arrived yet.
        return synced.spells().isEmpty() ? MagicCatalog.INSTANCE.data() : synced;
    }

    @Nullable
    public static MagicCatalog.Spell spell(String id) {
        if (id == null) return null;
        if (!clientThread()) return MagicCatalog.INSTANCE.spell(id);

        MagicCatalog.Spell synced = MagicClient.INSTANCE.spell(id);
        // Spells missing from the synced copy fall back to the bundled entry.
        return synced != null ? synced : MagicCatalog.INSTANCE.spell(id);
    }

    /** The synced catalogue is client-thread state and is only read from that thread. */
    private static boolean clientThread() {
        Minecraft client = Minecraft.getInstance();
        // getInstance may be null where no client exists, which counts as off-thread.
        return client != null && client.isSameThread();
    }
}
