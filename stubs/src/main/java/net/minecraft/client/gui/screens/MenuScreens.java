// Stand-in for Minecraft's MenuScreens: which screen opens for each menu type, and opening it for a menu the server opened.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** Takes in the screens collected by NeoForge's RegisterMenuScreensEvent. */
    public static synchronized void registerAll(Map<MenuType<?>, ScreenConstructor<?, ?>> screens) {
        screens.forEach((type, constructor) -> {
            if (SCREENS.putIfAbsent(type, constructor) != null) throw new IllegalStateException("Duplicate registration for " + type);
        });
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** Opens the registered screen for a menu the server opened (with NeoForge's extra data, or null); returns whether one was registered. */
    public static <T extends AbstractContainerMenu> boolean create(MenuType<T> type, Minecraft minecraft, int containerId, Component title,
            RegistryFriendlyByteBuf data) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        if (constructor == null) return false;
        constructor.fromPacket(title, type, minecraft, containerId, data);
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId, RegistryFriendlyByteBuf data) {
            U screen = create(type.create(containerId, minecraft.player.getInventory(), data), minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = screen.getMenu();
            minecraft.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
