/*
 * Bridges to the Hardcore Revival mod through reflection, so that mod is optional. The methods are
 * resolved once when the class loads. If the mod is absent or the lookup fails, knocked reports
 * false and wake does nothing.
 */
package dev.arcana.magic.realms;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

public final class HeavenRevival {
    // Hardcore Revival's API is looked up reflectively, so the mod stays an optional dependency.
    private static final Method KNOCKED;
    private static final Method WAKEUP;

    static {
        Method knocked = null;
        Method wakeup = null;
        // Guarded in case the mod list is not available yet; in that case both methods stay null.
        if (ModList.get() != null && ModList.get().isLoaded("hardcorerevival")) {
            try {
                Class<?> api = Class.forName("net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI");
                knocked = api.getMethod("isKnockedOut", Player.class);
                wakeup = api.getMethod("wakeup", Player.class, boolean.class);
            } catch (ReflectiveOperationException | LinkageError absent) {
                knocked = null;
                wakeup = null;
            }
        }
        KNOCKED = knocked;
        WAKEUP = wakeup;
    }

    private HeavenRevival() {
    }

    public static boolean knocked(ServerPlayer player) {
        if (KNOCKED == null) {
            return false;
        }
        try {
            // The static method is invoked with a null receiver and its Boolean result is unboxed;
            // any invocation failure below is treated as not knocked out.
            return (boolean) KNOCKED.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    static void wake(ServerPlayer player) {
        if (WAKEUP == null) {
            return;
        }
        try {
            WAKEUP.invoke(null, player, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }
}
