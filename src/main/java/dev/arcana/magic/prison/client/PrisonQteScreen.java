/*
 * Client screen for a timed key-press challenge that the server sends to a prisoner. It holds the
 * latest Challenge, replaced in receive when the session matches, and measures timing in game
 * ticks since opening with a clock that never runs backwards. A W/A/S/D press sends one Qte packet
 * per nonce; a challenge with a new nonce re-arms input. It swallows input, releases key mappings,
 * ignores Esc and onClose, and closes itself in tick when the level changes, the player dies or is
 * gone, or a finished state has been shown long enough.
 */
package dev.arcana.magic.prison.client;

import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.text.ArcanaText;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PrisonQteScreen extends Screen {
	private PrisonPackets.Challenge challenge;
	/**
	 * Captured at construction so tick can close the screen once the client switches levels.
	 */
	private final ClientLevel openedLevel;
	private final long openedTick;
	private int clock;
	/**
	 * Clock value when the current challenge arrived. The challenge's opensIn, window and
	 * remaining are counted from here.
	 */
	private int received;
	private int feedbackUntil;
	private Component feedback = Component.empty();
	/**
	 * True once a direction is sent for the current nonce; it blocks further presses until a new
	 * nonce arrives.
	 */
	private boolean sent;

	PrisonQteScreen(PrisonPackets.Challenge value) {
		super(Component.translatable("arcana.screen.prison_qte.title"));
		challenge = value;
		openedLevel = Minecraft.getInstance().level;
		openedTick = openedLevel == null ? 0L : openedLevel.getGameTime();
		// Releases held movement keys so the player does not keep walking behind the screen.
		KeyMapping.releaseAll();
	}

	private void updateClock() {
		if (openedLevel != null)
			clock = Math.max(clock, Math.clamp(openedLevel.getGameTime() - openedTick, 0, Integer.MAX_VALUE));
	}

	public UUID session() {
		return challenge.session();
	}

	public void receive(PrisonPackets.Challenge value) {
		// Updates from another session are dropped. Rising progress shows "fractured" for 18
		// ticks; a new nonce that drops positive progress to 0 shows "tightens".
		if (!value.session().equals(session())) return;
		updateClock();
		if (value.progress() > challenge.progress()) {
			feedback = Component.translatable("arcana.screen.prison_qte.feedback.fractured");
			feedbackUntil = clock + 18;
		} else if (!value.nonce().equals(challenge.nonce()) && challenge.progress() > 0 && value.progress() == 0) {
			feedback = Component.translatable("arcana.screen.prison_qte.feedback.tightens");
			feedbackUntil = clock + 18;
		}
		if (!value.nonce().equals(challenge.nonce())) sent = false;
		challenge = value;
		// Restarts age at 0 so the new challenge's timing is counted from its arrival.
		received = clock;
	}

	public boolean isPauseScreen() {
		return false;
	}

	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	public void onClose() {
	}

	@Override
	public void renderBackground(GuiGraphics g, int x, int y, float partial) {
	}

	public void tick() {
		updateClock();
		KeyMapping.releaseAll();
		if (minecraft.level != openedLevel || minecraft.player == null || !minecraft.player.isAlive()) {
			minecraft.setScreen(null);
			return;
		}
		// State 4 stays open until its remaining time has passed; other finished states close shortly after
		if (challenge.state() > 0 && challenge.state() != 4 && clock - received > 26)
			minecraft.setScreen(null);
		// With remaining 40, the screen closes once 51 ticks have passed since arrival.
		if (challenge.state() == 4 && clock - received > challenge.remaining() + 10)
			minecraft.setScreen(null);
	}

	@Override
	public void removed() {
		KeyMapping.releaseAll();
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		// Every key is consumed. Only state 0 with nothing yet sent for this nonce can send, and
		// the 0..3 codes match the W/A/S/D letters drawn in render.
		if (challenge.state() != 0 || sent) return true;
		int direction = switch (key) {
			case org.lwjgl.glfw.GLFW.GLFW_KEY_W -> 0;
			case org.lwjgl.glfw.GLFW.GLFW_KEY_A -> 1;
			case org.lwjgl.glfw.GLFW.GLFW_KEY_S -> 2;
			case org.lwjgl.glfw.GLFW.GLFW_KEY_D -> 3;
			default -> -1;
		};
		if (direction >= 0) {
			sent = true;
			PacketDistributor.sendToServer(new PrisonPackets.Qte(challenge.session(), challenge.nonce(), direction));
		}
		return true;
	}

	@Override
	public boolean keyReleased(int key, int scan, int modifiers) {
		return true;
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		return true;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		updateClock();
		// The panel is at most 304x220 and keeps a 12-pixel margin on smaller windows.
		int w = Math.min(304, width - 24);
		int h = Math.min(220, height - 24);
		int x = (width - w) / 2;
		int y = (height - h) / 2;
		// The partial tick makes the cursor and rune spin move smoothly between ticks.
		double age = clock - received + partial;
		double time = clock + partial;

		g.fill(0, 0, width, height, 0x70090212);
		PrisonUi.frame(g, x, y, w, h, time);

		Component heading = Component.translatable(switch (challenge.state()) {
			case 1 -> "arcana.screen.prison_qte.heading.shattered";
			case 2 -> "arcana.screen.prison_qte.heading.claimed";
			case 3 -> "arcana.screen.prison_qte.heading.broken";
			case 4 -> "arcana.screen.prison_qte.heading.overwhelmed";
			default -> "arcana.screen.prison_qte.heading.active";
		});
		g.drawCenteredString(font, heading, width / 2, y + 16, 0xFFE6C28A);
		String name = font.plainSubstrByWidth(challenge.casterName(), w - 68);
		g.drawCenteredString(font, Component.translatable("arcana.screen.prison_qte.caster", ArcanaText.user(name)), width / 2, y + 33, 0xFFB0A0BF);

		int cx = width / 2;
		int cy = y + 50 + (h - 111) / 2;
		// With h 220 this gives 50, clamped to 36.
		int radius = Math.clamp((h - 120) / 2, 14, 36);
		boolean active = challenge.state() == 0;
		// Ready while age lies within opensIn..opensIn+window, matching the highlighted zone on
		// the bar.
		boolean ready = active && age >= challenge.opensIn() && age <= challenge.opensIn() + challenge.window();
		int color = ready ? 0xFFCA9BFF : challenge.state() == 1 ? 0xFFA6E2D4 : 0xFF735883;
		PrisonUi.rune(g, cx, cy, radius, time * .025D, color);
		PrisonUi.rune(g, cx, cy, radius + 6, -time * .013D, 0xFF68447D);
		if (active) {
			String key = challenge.direction() == 0 ? "W" : challenge.direction() == 1 ? "A"
					: challenge.direction() == 2 ? "S" : "D";
			g.pose().pushPose();
			g.pose().translate(cx, cy - 7, 0);
			g.pose().scale(2.5F, 2.5F, 1F);
			g.drawCenteredString(font, key, 0, 0, ready ? 0xFFF5E9FF : 0xFFB0A0BF);
			g.pose().popPose();

			int by = y + h - 58;
			int bx = x + 24;
			int bw = w - 48;
			// At least 1, so the bar never divides by zero. With opensIn 30, window 10 and bw 256,
			// the zone starts 192 pixels in.
			double total = Math.max(1, challenge.opensIn() + challenge.window());
			g.fill(bx, by, bx + bw, by + 10, 0xFF07040E);
			int zone = bx + (int) (bw * challenge.opensIn() / total);
			g.fill(zone, by + 1, bx + bw - 1, by + 9, ready ? 0xFF664486 : 0xFF33233F);
			g.hLine(zone, bx + bw - 1, by + 1, 0xFFBD91EC);
			int cursor = bx + (int) (bw * Math.clamp(age / total, 0D, 1D));
			PrisonUi.diamond(g, cursor, by + 5, 5, ready ? 0xFFF1D9FF : 0xFFE6C28A);
			g.drawCenteredString(font, sent ? Component.literal("…")
					: ready ? Component.translatable("arcana.screen.prison_qte.press", key)
					: Component.translatable("arcana.screen.prison_qte.wait"), cx, by + 15,
					ready ? 0xFFEDE4FF : 0xFFB0A0BF);

			int count = Math.max(1, challenge.required());
			// Pips are spaced 14 pixels apart and centred; for 3 required they start at cx-14.
			int start = cx - (count - 1) * 7;
			for (int i = 0; i < count; i++)
				PrisonUi.diamond(g, start + i * 14, y + h - 12, 3, i < challenge.progress() ? 0xFFE6C28A : 0xFF493652);
		} else {
			PrisonUi.diamond(g, cx, cy, 12, challenge.state() == 1 ? 0xFFA6E2D4 : 0xFFCA9BFF);
			Component text = Component.translatable(challenge.state() == 4
					? "arcana.screen.prison_qte.result.overwhelmed"
					: challenge.state() == 1 ? "arcana.screen.prison_qte.result.escaped"
					: challenge.state() == 2 ? "arcana.screen.prison_qte.result.claimed"
					: "arcana.screen.prison_qte.result.ended");
			g.drawCenteredString(font, text, cx, y + h - 44, 0xFFEDE4FF);
			if (challenge.state() == 4)
				g.drawCenteredString(font, Component.translatable("arcana.screen.prison_qte.result.irresistible"), cx, y + h - 27, 0xFFB0A0BF);
		}
		if (feedbackUntil > clock)
			g.drawCenteredString(font, feedback, cx, y + 58, 0xFFE6C28A);
	}

	public Map<String, Object> debug() {
		updateClock();
		// Timings are reported as what is left from now, floored at 0, not as originally received.
		return Map.of("session", session().toString(), "state", challenge.state(),
				"direction", challenge.direction(), "progress", challenge.progress(),
				"required", challenge.required(), "opensIn", Math.max(0, challenge.opensIn() - (clock - received)),
				"windowRemaining", Math.max(0, challenge.opensIn() + challenge.window() - (clock - received)),
				"remaining", Math.max(0, challenge.remaining() - (clock - received)),
				"sent", sent);
	}
}
