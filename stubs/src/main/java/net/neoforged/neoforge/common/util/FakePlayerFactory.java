// Stand-in for NeoForge's FakePlayerFactory: one fake player per level and profile, made on first ask.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private record FakePlayerKey(ServerLevel level, GameProfile username) {
    }

    private static final Map<FakePlayerKey, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new FakePlayerKey(level, username), key -> new FakePlayer(key.level(), key.username()));
    }
}
