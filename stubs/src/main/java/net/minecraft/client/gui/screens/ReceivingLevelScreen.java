// Stand-in for Minecraft's ReceivingLevelScreen: shown while the level loads; it closes itself once the level is ready (or on its timeout).
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;
import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private static final long CHUNK_LOADING_START_WAIT_LIMIT_MS = 30000L;
    private final long createdAt = System.currentTimeMillis();
    private final BooleanSupplier levelReceived;

    public ReceivingLevelScreen(BooleanSupplier levelReceived) {
        super(Component.translatable("connect.joining"));
        this.levelReceived = levelReceived;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (levelReceived.getAsBoolean() || System.currentTimeMillis() > createdAt + CHUNK_LOADING_START_WAIT_LIMIT_MS) onClose();
    }
}
