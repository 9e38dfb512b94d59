// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player gets, chosen from their UUID.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    /**
     * There are two skins, not the game's eighteen, so a UUID may get another skin than in the
     * game.
     */
    private static final PlayerSkin[] DEFAULT_SKINS = {
            skin("textures/entity/player/slim/alex.png", PlayerSkin.Model.SLIM),
            skin("textures/entity/player/wide/steve.png", PlayerSkin.Model.WIDE),
    };

    private static PlayerSkin skin(String texture, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(texture), null, null, null, model, true);
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.getId());
    }
}
