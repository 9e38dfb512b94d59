package dev.arcana.magic.rebirth.client;

import dev.arcana.util.Guard;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Locks the local player's input while the ceremony holds them: movement
 * input is zeroed, held keys are released when the hold starts, and any open
 * screen other than the pause screen is closed.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RebirthInput {
	private static final String FEATURE = "Rebirth (input)";

	/** Last tick's holding state, used to detect when a hold starts and ends. */
	private static boolean holding;

	private RebirthInput() {}

	// Zero the local player's movement input while held.
	@SubscribeEvent
	public static void input(final MovementInputUpdateEvent event) {
		Guard.rule(FEATURE, () -> {
			final var mc = Minecraft.getInstance();
			// Only the local player's input is touched, and only while the ceremony holds them.
			if (event.getEntity() != mc.player || !RebirthClient.holding()) return;
			zero(event);
		}, () -> {});
	}

	/** Clears every movement axis and key flag of the event's input. */
	private static void zero(final MovementInputUpdateEvent event) {
		final var input = event.getInput();
		input.forwardImpulse = 0.0F;
		input.leftImpulse = 0.0F;
		input.shiftKeyDown = false;
		input.jumping = false;
		input.right = false;
		input.left = false;
		input.down = false;
		input.up = false;
	}

	@SubscribeEvent
	public static void tick(final ClientTickEvent.Post event) {
		Guard.rule(FEATURE, () -> {
			final var mc = Minecraft.getInstance();
			final boolean now = mc.player != null && RebirthClient.holding();
			// Releasing keys and closing screens only on the tick the hold begins, so a pause
			// screen opened during the hold stays open.
			if (now && !holding) {
				KeyMapping.releaseAll();
				KeyMapping.resetToggleKeys();
				mc.player.stopUsingItem();
				if (mc.screen != null && !(mc.screen instanceof PauseScreen))
					mc.setScreen(null);
			}
			// When the hold ends, the first mouse move is ignored so the view does not jump from
			// motion gathered meanwhile.
			if (!now && holding) mc.mouseHandler.setIgnoreFirstMove();
			holding = now;
			if (!now) return;
			// Zeroes the input again at tick end as well as in the movement event, so nothing set
			// elsewhere this tick carries over.
			if (mc.player != null) {
				final Input input = mc.player.input;
				mc.player.input.forwardImpulse = 0.0F;
				input.leftImpulse = 0.0F;
				mc.player.input.up = mc.player.input.down = mc.player.input.left = mc.player.input.right = false;
				mc.player.input.shiftKeyDown = false;
				mc.player.input.jumping = false;
			}
		}, () -> {});
	}

	/** Whether the player was held as of the last client tick. */
	public static boolean held() {
		return holding;
	}
}
