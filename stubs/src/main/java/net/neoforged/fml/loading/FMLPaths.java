// Stand-in for FML's FMLPaths: the game directory (the working directory) and its config folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        Path path = relative.isEmpty() ? root : root.resolve(relative);
        try {
            // This creates the folder on every call, whereas FML creates its folders once at
            // setup.
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
