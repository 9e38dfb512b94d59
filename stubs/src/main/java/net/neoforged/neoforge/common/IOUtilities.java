// Stand-in for NeoForge's IOUtilities: waits for background save work; the stand-in saves on the calling thread, so there is none to wait for.
package net.neoforged.neoforge.common;

public final class IOUtilities {
    private IOUtilities() {
    }

    public static void waitUntilIOWorkerComplete() {
        // Chunk and player data are written synchronously here, so by the time this is called nothing is pending.
    }
}
