// Stand-in for Minecraft's GameProfileCache: the profiles of players seen, by id and by name.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * Only names added to this cache are found; Minecraft's cache asks its profile repository for
     * unknown names.
     */
    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public CompletableFuture<Optional<GameProfile>> getAsync(String name) {
        return CompletableFuture.completedFuture(get(name));
    }
}
