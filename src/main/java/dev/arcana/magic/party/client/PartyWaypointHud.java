/*
 * Keeps one track per party member from the server's waypoint batches, animates each one, and
 * draws it as a diamond marker on the HUD, with a name and distance label for the marker nearest
 * the screen centre or the mouse. Batches reach receive through the callback that setup registers.
 * Receive and tick change the shared static track map: they start, revive or time out each track's
 * 400 ms fade, and tick removes tracks once the fade is over. The frame handler stores the camera
 * matrices from the level render, and draw uses them to project each track and to draw it. Draw
 * returns early until a frame has been stored.
 */
package dev.arcana.magic.party.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.party.PartyPackets;
import dev.arcana.magic.party.PartyWaypoints;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws party waypoints received from the server as markers projected onto the HUD.
 * Positions are interpolated between server updates.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PartyWaypointHud {
	/**
	 * Copied from the most recent AFTER_LEVEL render stage, so the GUI pass can project world
	 * points with them later.
	 */
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static final Matrix4f VIEW = new Matrix4f();
	/**
	 * Keyed by marker id, and project also uses that id to look up a loaded player.
	 */
	private static final Map<UUID, Track> TRACKS = new HashMap<>();
	private static final boolean DIAGNOSTICS = Boolean.getBoolean("arcana.dev");
	private static Vec3 camera = Vec3.ZERO;
	/**
	 * Level the tracks belong to. When it changes, all tracks are cleared.
	 */
	private static String dimension = "";
	private static boolean hasFrame;
	/**
	 * Zero means no earlier frame, so draw uses a step of 1/60 s.
	 */
	private static long previousFrame;
	/**
	 * Holds the snapshot that debug returns. It is filled only when DIAGNOSTICS is true and is
	 * reset at the start of each draw.
	 */
	private static List<Map<String, Object>> rendered = List.of();

	private PartyWaypointHud() {}

	public static List<Map<String, Object>> debug() {
		return rendered;
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// The batch callback is registered from enqueueWork, which runs it on the main client
		// thread.
		event.enqueueWork(() -> PartyWaypoints.receiver(PartyWaypointHud::receive));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
		// Resetting the dimension makes the next level set a fresh one.
		dimension = "";
	}

	private static void clear() {
		TRACKS.clear();
		rendered = List.of();
		hasFrame = false;
		previousFrame = 0L;
	}

	private static void receive(PartyWaypoints.Batch batch) {
		Minecraft mc = Minecraft.getInstance();
		// Batches for a level other than the loaded one are dropped, and so is every batch while
		// no level is loaded.
		if (mc.level == null || !batch.dimension().equals(mc.level.dimension().location().toString())) return;
		if (!dimension.equals(batch.dimension())) {
			clear();
			dimension = batch.dimension();
		}
		long now = Util.getMillis();
		for (PartyWaypoints.Marker marker : batch.markers()) {
			// A new track starts with from equal to to, so it stays still until its next update.
			Track track = TRACKS.computeIfAbsent(marker.id(), id -> new Track(marker, now));
			// Restarting from the current interpolated point keeps the motion continuous instead
			// of jumping back.
			track.from = track.position(now);
			// A fading track is revived at its current visibility: 200 ms into a fade, exit gives
			// 0.5, so appearance is halved and then eases back up.
			if (track.ended != 0L) track.appearance *= exit(track, now);
			track.to = new Vec3(marker.x(), marker.y(), marker.z());
			// A move of more than 64 blocks snaps into place instead of sliding.
			if (track.from.distanceToSqr(track.to) > 64.0 * 64.0) track.from = track.to;
			track.marker = marker;
			track.updated = now;
			track.sequence = batch.sequence();
			track.ended = 0L;
		}
		// Once the last batch of a sequence arrives, each live track that this sequence did not
		// stamp starts to fade.
		if (batch.last()) for (Track track : TRACKS.values())
			if (track.sequence != batch.sequence() && track.ended == 0L) track.ended = now;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		String current = mc.level.dimension().location().toString();
		if (!dimension.equals(current)) { clear(); dimension = current; }
		long now = Util.getMillis();
		PartyPackets.State state = PartyClient.state();
		// A track starts to fade after 1.5 s without an update, or when there is no party state or
		// no party.
		for (Track track : TRACKS.values())
			if (track.ended == 0L && (now - track.updated > 1_500L || state == null || !state.hasParty()))
				track.ended = now;
		// A track is removed 400 ms after it ends, which is exactly when exit reaches zero.
		TRACKS.values().removeIf(track -> track.ended != 0L && now - track.ended >= 400L);
	}

	@SubscribeEvent
	public static void frame(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		PROJECTION.set(event.getProjectionMatrix());
		VIEW.set(event.getModelViewMatrix());
		camera = event.getCamera().getPosition();
		hasFrame = true;
	}

	@SubscribeEvent
	public static void draw(RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Cleared first, so every early return leaves the diagnostics empty.
		rendered = List.of();
		if (!hasFrame || mc.level == null || mc.player == null || mc.options.hideGui
				|| HudLayout.screenBlocks() && !(mc.screen instanceof ChatScreen)) return;
		GuiGraphics g = event.getGuiGraphics();
		long now = Util.getMillis();
		// The frame step in seconds is clamped to 0–0.1, so a long stall can't make the easing
		// overshoot.
		float dt = previousFrame == 0L ? 1f / 60f : Mth.clamp((now - previousFrame) / 1_000f, 0f, .1f);
		previousFrame = now;
		// Projection runs before the visibility check, so the 500-block fade still starts while
		// the element is hidden.
		List<Projected> projected = project(g.guiWidth(), g.guiHeight(), now,
				event.getPartialTick().getGameTimeDeltaPartialTick(false));
		if (!HudLayout.shown(HudElements.PARTY_WAYPOINTS)) return;
		float mx = g.guiWidth() / 2f, my = g.guiHeight() / 2f;
		// While chat is open, focus follows the mouse, converted from window pixels to GUI units.
		if (mc.screen instanceof ChatScreen) {
			mx = (float) (mc.mouseHandler.xpos() * g.guiWidth() / mc.getWindow().getScreenWidth());
			my = (float) (mc.mouseHandler.ypos() * g.guiHeight() / mc.getWindow().getScreenHeight());
		}
		Track focused = null;
		// Only a live marker within 12 GUI pixels can take focus, and the closest one wins.
		float nearest = 12f * 12f;
		for (Projected point : projected) {
			if (point.track.ended != 0L) continue;
			float dx = point.x - mx, dy = point.y - my, distance = dx * dx + dy * dy;
			if (distance < nearest) { nearest = distance; focused = point.track; }
		}
		ArrayList<Map<String, Object>> diagnostics = new ArrayList<>();
		for (Projected point : projected) {
			Track track = point.track;
			// Easing depends on time, not frame rate: at dt 1/60 and speed 12, each frame covers 1
			// − e^−0.2 ≈ 18% of the remaining gap.
			track.appearance = approach(track.appearance, 1f, dt, 12f);
			track.focus = approach(track.focus, track == focused ? 1f : 0f, dt, 15f);
			float exit = exit(track, now);
			drawMarker(g, point, exit);
			if (DIAGNOSTICS) diagnostics.add(Map.of("id", track.marker.id().toString(), "name", track.marker.name(),
					"color", track.marker.color(), "x", point.x, "y", point.y, "distance", point.distance,
					"focus", track.focus, "opacity", track.appearance * exit *
							(.24f + .7f * track.focus),
					"ending", track.ended != 0L, "edge", point.edge));
		}
		// Labels are drawn after every marker so they sit on top, and a label is skipped when it
		// is almost invisible.
		for (Projected point : projected) if (point.track.focus * exit(point.track, now) > .035f)
			details(g, point, exit(point.track, now));
		rendered = List.copyOf(diagnostics);
	}

	private static List<Projected> project(int width, int height, long now, float partial) {
		Minecraft mc = Minecraft.getInstance();
		ArrayList<Projected> result = new ArrayList<>();
		for (Track track : TRACKS.values()) {
			// The interpolated server position is used unless a live track's player entity is
			// loaded, in which case its partial-tick position is used.
			Vec3 at = track.position(now);
			Player player = mc.level.getPlayerByUUID(track.marker.id());
			if (player != null && track.ended == 0L) at = player.getPosition(partial);
			double distance = mc.player.position().distanceTo(at);
			if (distance > 500.0 && track.ended == 0L) track.ended = now;
			// The point is raised 1.25 blocks and taken relative to the camera, because the stored
			// view matrix is camera-relative.
			Vec3 relative = at.add(0.0, 1.25, 0.0).subtract(camera);
			Vector4f clip = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1f);
			VIEW.transform(clip);
			PROJECTION.transform(clip);
			// Dividing by |w| with a floor of .001 avoids division by zero. Y is negated because
			// GUI y grows downward.
			float ndcX = clip.x / Math.max(.001f, Math.abs(clip.w));
			float ndcY = -clip.y / Math.max(.001f, Math.abs(clip.w));
			// A point is on the edge if it is behind the camera or outside the inner box of ±0.94
			// × ±0.86.
			boolean edge = clip.w <= 0f || Math.abs(ndcX) > .94f || Math.abs(ndcY) > .86f;
			// Off-screen or behind the camera: pin the marker to the screen border.
			if (edge) {
				// A point near the centre is pushed to the right, so the scaling below has a
				// direction to work with.
				if (Math.abs(ndcX) + Math.abs(ndcY) < .01f) ndcX = 1f;
				// Scaling by the larger ratio puts the point on the border: (1.88, 0.43) gives
				// ratios 2 and 0.5, and becomes (0.94, 0.215).
				float scale = Math.max(Math.abs(ndcX) / .94f, Math.abs(ndcY) / .86f);
				ndcX /= scale;
				ndcY /= scale;
			}
			// The point is converted to GUI pixels and kept 8 px from each side, 12 px from the
			// top and 48 px from the bottom.
			result.add(new Projected(track, Mth.clamp((ndcX + 1f) * width / 2f, 8f, width - 8f),
					Mth.clamp((ndcY + 1f) * height / 2f, 12f, height - 48f), edge, distance));
		}
		// Sorted nearest first, with ties broken by id, so the drawing order is stable.
		result.sort(Comparator.comparingDouble(Projected::distance)
				.thenComparing(point -> point.track.marker.id()));
		return result;
	}

	private static void drawMarker(GuiGraphics g, Projected point, float exit) {
		Track track = point.track;
		float focus = track.focus;
		// Opacity runs from 0.24 when unfocused to 0.94 when fully focused, multiplied by
		// appearance and by exit.
		float alpha = track.appearance * exit * (.24f
				+ .7f * focus);
		// A fully shown, unfocused marker has scale 0.88, and a fully focused one 1.53.
		float scale = (.8f + .2f * track.appearance) * (.88f + .65f * focus) * (.7f + .3f * exit);
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(point.x, point.y, 0f);
		pose.scale(scale, scale, 1f);
		// A dark ring of radius 4 sits behind the coloured ring of radius 3. A focused marker also
		// gets a light inner ring and a centre dot.
		diamond(g, 4, color(528663, alpha * .9f));
		diamond(g, 3, color(track.marker.color(), alpha));
		if (focus > .03f) {
			diamond(g, 2, color(15788792, focus * alpha * .8f));
			g.fill(0, 0, 1, 1, color(track.marker.color(), alpha));
		}
		pose.popPose();
	}

	private static void details(GuiGraphics g, Projected point, float exit) {
		Track track = point.track;
		Font font = Minecraft.getInstance().font;
		float amount = track.focus * exit;
		// The name is cut to the GUI width minus 95 px, but never to less than 30 px.
		Component text = Component.translatable("arcana.hud.party_waypoints.label",
				ArcanaText.user(font.plainSubstrByWidth(track.marker.name(), Math.max(30, g.guiWidth() - 95))),
				ArcanaText.num(Math.round(point.distance)));
		// Half the panel width: the text plus 23 px for the colour swatch and padding.
		int half = (font.width(text) + 23) / 2;
		float x = Mth.clamp(point.x, half + 4, g.guiWidth() - half - 4);
		// The panel hangs 13 px below the marker and slides up 5 px as it gains focus.
		float y = Mth.clamp(point.y + 13f + (1f - amount) * 5f, 4f, g.guiHeight() - 19f);
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(x, y, 0f);
		float scale = .93f + .07f * amount;
		pose.scale(scale, scale, 1f);
		g.fill(-half, 0, half + 1, 16, color(1055264, amount * .88f));
		g.fill(-half + 3, 15, half - 2, 16, color(track.marker.color(), amount * .65f));
		g.fill(-half + 5, 5, -half + 10, 10, color(track.marker.color(), amount));
		g.drawString(font, text, -half + 15, 4, color(15201775, amount));
		pose.popPose();
	}

	private static void diamond(GuiGraphics g, int radius, int rgb) {
		// Only the outline of each row is drawn: radius 2 fills the offsets 0, ±1, ±2, ±1, 0,
		// which makes 8 pixels.
		for (int y = -radius; y <= radius; y++) {
			int x = radius - Math.abs(y);
			g.fill(-x, y, -x + 1, y + 1, rgb);
			if (x > 0) g.fill(x, y, x + 1, y + 1, rgb);
		}
	}

	private static int color(int rgb, float alpha) {
		// Alpha is rounded into the top byte, so 0.5 becomes 128, and the colour keeps only the
		// low 24 bits of rgb.
		return Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24 | rgb & 0xffffff;
	}

	private static float exit(Track track, long now) {
		// Stays 1 while the track is live, then falls linearly to 0 over 400 ms, smoothed with
		// v²(3 − 2v).
		float value = track.ended == 0L ? 1f : 1f - Mth.clamp((now - track.ended) / 400f, 0f, 1f);
		return value * value * (3f - 2f * value);
	}

	private static float approach(float value, float target, float dt, float speed) {
		return Mth.lerp((float) (1.0 - Math.exp(-dt * speed)), value, target);
	}

	private static final class Track {
		PartyWaypoints.Marker marker;
		Vec3 from;
		Vec3 to;
		long updated;
		long sequence;
		/**
		 * Zero while the track is live. Otherwise it holds the time in ms when the fade began.
		 */
		long ended;
		/**
		 * Starts at 0, so a new marker fades in.
		 */
		float appearance;
		float focus;

		Track(PartyWaypoints.Marker marker, long now) {
			this.marker = marker;
			from = to = new Vec3(marker.x(), marker.y(), marker.z());
			updated = now;
		}

		Vec3 position(long now) {
			// Slides from the old point to the new one over 250 ms after each update, then holds
			// at the new point.
			return from.lerp(to, Mth.clamp((now - updated) / 250.0, 0.0, 1.0));
		}
	}

	/**
	 * Screen position in GUI units, the border-pinned flag, and the distance in blocks from the
	 * local player.
	 */
	private record Projected(Track track, float x, float y, boolean edge, double distance) {}
}
