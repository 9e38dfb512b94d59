package dev.arcana.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client-side half of {@link Guard}. */
public final class GuardClient {
	private GuardClient() {
	}

	/**
	 * Draws {@code body} under {@code feature}. On failure, pops whatever pose entries it left
	 * pushed and resets the shader colour before recording the failure.
	 */
	public static void draw(String feature, PoseStack pose, Runnable body) {
		// The pose on top before drawing marks how far to unwind if the body fails midway.
		PoseStack.Pose top = pose.last();
		try {
			if (!Guard.enter(feature)) {
				return;
			}
			body.run();
		} catch (Throwable failure) {
			// Pops back to the recorded entry but never below the stack's base, in case the body
			// popped more than it pushed.
			while (pose.last() != top && !pose.clear()) {
				pose.popPose();
			}
			// Restores opaque white so a colour tint left by the failed draw does not leak into
			// later rendering.
			RenderSystem.setShaderColor(1, 1, 1, 1);
			Guard.caught(feature, failure);
		}
	}

	/**
	 * Routes failure lines into the chat box, always on the client's main thread.
	 */
	public static void install() {
		Guard.client = line -> {
			Minecraft minecraft = Minecraft.getInstance();
			Runnable show = () -> {
				// The chat overlay may not exist yet during startup; lines arriving then are
				// dropped.
				if (minecraft.gui != null) {
					minecraft.gui.getChat().addMessage(line);
				}
			};
			if (minecraft.isSameThread()) {
				show.run();
			} else {
				minecraft.execute(show);
			}
		};
	}
}
