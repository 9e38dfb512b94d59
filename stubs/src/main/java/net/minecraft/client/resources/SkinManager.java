// Stand-in for Minecraft's SkinManager: looks up a profile's skin; nothing is downloaded here, so each profile gets its default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    private final Map<UUID, CompletableFuture<PlayerSkin>> skins = new HashMap<>();

    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        synchronized (skins) {
            return skins.computeIfAbsent(profile.getId(), id -> CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile)));
        }
    }

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return getOrLoad(profile).getNow(DefaultPlayerSkin.get(profile));
    }
}
