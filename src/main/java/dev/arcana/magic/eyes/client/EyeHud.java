/*
 * Paints the eye overlays onto the GUI layer each frame: indicators and a status column for the
 * two eye slots, readings over magic signatures, an identification card for the gazed entity or
 * block, All Seeing and oversight marks, Laplace trail labels and the Clairvoyance vignette.
 * camera() copies the projection and model-view matrices and the camera position during world
 * rendering. project() uses them to turn world points into GUI pixels, so the world stage has to
 * run before render() in a frame for placements to match. render() derives a frame delta from the
 * wall clock, clamped to a tenth of a second, and each layer eases its own static fade toward 0 or
 * 1 with it, drawing nothing once that fade falls below a small threshold. Entity ids of readings
 * placed this frame are kept for renderedReadings().
 */
package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.ArcanaKeys;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.EyePackets;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.scouter.ScouterPackets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.titles.TitleStyle;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Everything an eye paints over the world: crosshair indicators, the eye
 * status column and its hotkeys, readings over magic signatures, the
 * identification card, the All Seeing markers, the Laplace track marks and
 * the Clairvoyance vignette. All of it is drawn through one {@link GuiGraphics}
 * overlay.
 *
 * World points are placed with the projection and view matrices and camera
 * position snapshotted from the world-render stage.
 */
final class EyeHud {
	/**
	 * No instances; every member is static and the fades persist between frames in static fields.
	 */
	private EyeHud() {}

	/** Snapshotted per frame from the world-render stage. */
	private static final Matrix4f PROJECTION = new Matrix4f();
	/**
	 * Applied to camera-relative points before PROJECTION in project().
	 */
	private static final Matrix4f VIEW = new Matrix4f();
	/**
	 * Subtracted from world points before the view transform, and used for marker and trail
	 * distances.
	 */
	private static Vec3 camera = Vec3.ZERO;
	/** [left, right] indicator brightness, trailing the press a moment behind it. */
	private static final double[] SHOWN = new double[2];
	/**
	 * Fade of the identification card, 0 to 1, eased in reading().
	 */
	private static double card;
	/**
	 * Fade of the All Seeing layer; oversee below is the oversight layer's fade, both eased in
	 * markers().
	 */
	private static double seer;
	private static double oversee;
	/**
	 * Fade of the Clairvoyance vignette and its text.
	 */
	private static double farLabel;
	/**
	 * Fade of the magic power readings, eased in readings().
	 */
	private static double mana;
	/**
	 * Wall-clock time of the last drawn frame, the base for the next frame's delta.
	 */
	private static long frame = Util.getMillis();
	/**
	 * Scratch vectors reused by every project() call; EYE holds the camera-space point and CLIP
	 * its projected copy.
	 */
	private static final Vector4f EYE = new Vector4f();
	private static final Vector4f CLIP = new Vector4f();
	/**
	 * Entity ids of readings placed on screen this frame; cleared at the start of render() even
	 * when nothing is drawn.
	 */
	private static final List<Integer> renderedReadings = new ArrayList<>();

	/**
	 * Returns an unmodifiable copy, so the caller's list is unaffected when the next frame clears
	 * and refills this one.
	 */
	static List<Integer> renderedReadings() { return List.copyOf(renderedReadings); }

	/**
	 * set() copies the matrix values, so the event's matrices are not retained after this returns.
	 */
	static void camera(RenderLevelStageEvent event) {
		PROJECTION.set(event.getProjectionMatrix());
		VIEW.set(event.getModelViewMatrix());
		camera = event.getCamera().getPosition();
	}

	static void render(GuiGraphics g, DeltaTracker delta) {
		renderedReadings.clear();
		Minecraft mc = Minecraft.getInstance();
		// Returning here leaves frame untouched, so the first frame after the GUI reappears gets a
		// long gap, which the clamp below cuts to 0.1.
		if (mc.player == null || mc.options.hideGui) return;
		long now = Util.getMillis();
		// A 500 ms stall counts as 0.1 s, so fades advance by one bounded step instead of jumping;
		// a clock that steps backwards gives 0.
		double dt = Math.clamp((now - frame) / 1000.0, 0, 0.1);
		frame = now;
		int w = g.guiWidth(), h = g.guiHeight();
		// While a screen blocks the HUD the layers that take this flag ease out instead of
		// vanishing at once.
		boolean screen = HudLayout.screenBlocks();
		if (EyeClient.self == null) {
			// Without eye data only the marker layers keep easing and drawing.
			markers(g, mc, w, h, dt, screen);
			return;
		}
		// Under a screen these three are not called at all, so their fades (mana, SHOWN) hold
		// their values until the screen closes.
		if (!screen) {
			readings(g, mc, w, h, dt);
			crosshair(g, w, h, dt);
			status(g, w, h);
		}
		// The card, the marks and the vignette ease out under a screen; the tracks use EyeWorld's
		// fade instead of one of their own.
		reading(g, mc, w, h, dt, screen);
		markers(g, mc, w, h, dt, screen);
		if (!screen) tracks(g, mc, w, h);
		clairvoyance(g, w, h, dt, screen);
	}

	/**
	 * Exponential approach: the gap shrinks by exp(-dt*rate) per call. With rate 9 and dt 0.05 the
	 * value moves 1-exp(-0.45), about 36%, of the way, so 0 becomes about 0.36 on its way to 1.
	 */
	private static double ease(double value, double target, double dt, double rate) {
		return value + (target - value) * (1 - Math.exp(-dt * rate));
	}

	/**
	 * Alpha is clamped to 0..1 and truncated into the top byte; any top byte in rgb is dropped.
	 * Alpha 0.5 gives 127, 0x7F.
	 */
	private static int argb(double alpha, int rgb) {
		return ((int) (Math.clamp(alpha, 0, 1) * 255) << 24) | (rgb & 0xFFFFFF);
	}

	// === Present indicators ===

	/**
	 * A ring per open eye beside the crosshair, lit by its remaining share,
	 * with a pupil dot that grows as the indicator fades in.
	 */
	private static void crosshair(GuiGraphics g, int w, int h, double dt) {
		// The scope frames a 41 by 11 box around the reticle; easing runs before the shown check,
		// so the fades keep moving while the element is hidden.
		try (HudLayout.Scope hud = HudLayout.at(g, HudElements.DEMON_EYE_IRISES, w / 2 - 20, h / 2 - 5, 41, 11)) {
		for (int i = 0; i < 2; i++) {
			Eyes.Kind kind = EyeClient.eye(i);
			// Passive eyes never light an indicator; active ones light while they have open time
			// left.
			boolean open = kind != null && !kind.passive() && EyeClient.open(i) > 0;
			// Rises at rate 9 and falls at rate 5, so the ring fades out more slowly than it
			// appears.
			SHOWN[i] = ease(SHOWN[i], open ? 1 : 0, dt, open ? 9 : 5);
			if (SHOWN[i] < 0.02 || kind == null || !hud.shown()) continue;
			// The left eye sits 15 px left of the reticle, the right eye 15 px right.
			int cx = w / 2 + (i == 0 ? -15 : 15), cy = h / 2;
			// Toggle eyes show a full ring; timed eyes show open over total, and a total of 0
			// gives 0 rather than a division. Open 60 of 200 gives 0.3, six of the twenty dots.
			double remain = kind.toggle() ? 1
					: EyeClient.self.total(i) > 0 ? EyeClient.open(i) / (double) EyeClient.self.total(i) : 0;
			double a = SHOWN[i];
			RenderSystem.enableBlend();
			int iris = 5;
			ring(g, cx, cy, iris, remain, kind.color(), 0.75 * a);
			// Pupil radius rounds from 1 at a faint indicator to round(2.2) = 2 at full
			// brightness.
			int pupil = (int) Math.round(1 + a * 1.2);
			// This and the next fill overlap one wide and one tall rectangle into a rounded blob;
			// with radius 2 they are 4 by 2 and 2 by 4.
			g.fill(cx - pupil, cy - pupil + 1, cx + pupil, cy + pupil - 1, argb(a * 0.86, kind.color()));
			g.fill(cx - pupil + 1, cy - pupil, cx + pupil - 1, cy + pupil, argb(a * 0.86, kind.color()));
			// A dark 1 by 2 centre inside the pupil.
			g.fill(cx, cy - 1, cx + 1, cy + 1, argb(a * 0.8, 0x100D18));
		}
		}
	}

	/** A circle outline of twenty dots, lit clockwise from the top. */
	private static void ring(GuiGraphics g, int cx, int cy, int r, double fill, int rgb, double alpha) {
		// Any fill above zero lights at least one dot, since ceil(20 * 0.01) is 1; fill 0.3 lights
		// 6.
		int lit = (int) Math.ceil(20 * Math.clamp(fill, 0, 1));
		for (int i = 0; i < 20; i++) {
			// Starts at -90 degrees, the top in screen space where y grows downward, and steps 18
			// degrees, so increasing i walks clockwise.
			double angle = -Math.PI / 2 + i * Math.PI * 2 / 20;
			int px = cx + (int) Math.round(Math.cos(angle) * r), py = cy + (int) Math.round(Math.sin(angle) * r);
			// Unlit dots stay as a faint grey outline at 28% of the alpha.
			g.fill(px, py, px + 1, py + 1, i < lit ? argb(alpha, rgb) : argb(alpha * 0.28, 0x302838));
		}
	}

	/** Each worn eye's state, key and timer at the right edge of the screen. */
	private static void status(GuiGraphics g, int w, int h) {
		// Only worn slots get rows, so the column holds one or two rows and is sized to match.
		ArrayList<Integer> sides = new ArrayList<>();
		for (int i = 0; i < 2; i++) if (EyeClient.eye(i) != null) sides.add(i);
		if (sides.isEmpty()) return;
		// Rows are 27 px apart, a 25 px frame plus a 2 px gap, centred on the screen: two rows
		// give top = h/2 - 27. The scope height drops the trailing gap.
		int bw = 58, top = h / 2 - sides.size() * 27 / 2, x = w - bw - 5;
		try (HudLayout.Scope hud = HudLayout.at(g, HudElements.DEMON_EYE_STATUS, x, top, bw, sides.size() * 27 - 2)) {
		if (!hud.shown()) return;
		for (int row = 0; row < sides.size(); row++) {
			int i = sides.get(row);
			int y = top + row * 27;
			Eyes.Kind kind = EyeClient.eye(i);
			// open applies only to active eyes with time left; on applies only to passive eyes
			// that are not hidden.
			boolean open = !kind.passive() && EyeClient.open(i) > 0;
			boolean on = kind.passive() && !EyeClient.hidden(kind.id());
			ArcanaDraw.frame(g, x, y, bw, 25, 0xE6100E19,
					open || on ? 0xFF000000 | EyeDraw.mix(kind.deep(), kind.color(), 0.6) : 0xFF26212E);
			ArcanaDraw.icon(g, "eye_" + kind.id(), x + 2, y + 1, 24, 0xFFE4DDD3);
			KeyMapping key = EyeClient.KEYS[i];
			// An unbound key shows a dash; a bound one shows its label fitted to 26 px.
			ArcanaDraw.small(g, key.isUnbound() ? "-" : ArcanaDraw.fit(ArcanaKeys.label(key), 26),
					x + 30, y + 4, open || on ? 0xFFE4DDD3 : 0xFF99929F);
			Component state;
			// Passive eyes show on or off; an open timed eye shows its remaining seconds and an
			// open toggle eye shows on; a closed eye shows its cooldown, or no second line when
			// none is left.
			if (kind.passive()) state = Component.translatable(on ? "arcana.hud.eye.state.on" : "arcana.hud.eye.state.off");
			else if (open) state = kind.toggle() ? Component.translatable("arcana.hud.eye.state.on") : seconds(EyeClient.open(i));
			else if (EyeClient.cooldown(kind.id()) > 0) state = seconds(EyeClient.cooldown(kind.id()));
			else state = null;
			if (state != null) ArcanaDraw.small(g, state, x + 30, y + 14,
					open || on ? 0xFF000000 | kind.color() : 0xFF99929F);
			// The progress bar appears only for open timed eyes with a known total, and shows the
			// same share as the crosshair ring.
			if (open && !kind.toggle() && EyeClient.self.total(i) > 0) {
				ArcanaDraw.bar(g, x + 3, y + 22, bw - 6, 1,
						EyeClient.open(i) / (double) EyeClient.self.total(i), 0xFF000000 | kind.color());
			}
			ArcanaDraw.small(g, Component.translatable(i == 0 ? "arcana.hud.eye.side.left" : "arcana.hud.eye.side.right"),
					x + bw - 9, y + 4, 0xFF5C5566);
		}
		}
	}

	/**
	 * From 200 ticks up, whole seconds rounded up, so 215 ticks gives (215+19)/20 = 11; below
	 * that, the seconds to one decimal, so 57 ticks passes 2.85.
	 */
	private static Component seconds(int ticks) {
		return Component.translatable("arcana.unit.seconds",
				ticks >= 200 ? ArcanaText.num((ticks + 19) / 20) : ArcanaText.dec(ticks / 20.0, 1));
	}

	// === Readings over magic signatures ===

	private static void readings(GuiGraphics g, Minecraft mc, int w, int h, double dt) {
		boolean want = EyeClient.seeing("magic_power");
		mana = ease(mana, want ? 1 : 0, dt, want ? 6 : 8);
		// An empty reading list ends the layer even mid-fade.
		if (mana < 0.03 || EyeClient.readings.isEmpty()) return;
		if (!HudLayout.shown(HudElements.MAGIC_POWER_READINGS)) return;
		Font font = mc.font;
		// The partial tick interpolates entity positions between ticks so tags follow movement
		// smoothly.
		float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
		// The signature nearest your reticle carries the drawn panel; the rest are tags.
		ScouterPackets.Signal focus = null;
		float[] focusAt = null;
		// A squared pixel distance: only a signature within 40 px of the screen centre can become
		// the focus.
		double focusOff = 1600;
		ArrayList<Object[]> tags = new ArrayList<>();
		for (ScouterPackets.Signal signal : EyeClient.readings) {
			Entity entity = mc.level.getEntity(signal.entityId());
			// Skips unloaded or dead entities, the player's own entity and spectators.
			if (entity == null || entity == mc.player || !entity.isAlive() || entity.isSpectator()) continue;
			// Tags anchor 0.35 blocks above the top of the bounding box.
			Vec3 head = entity.getPosition(partial).add(0, entity.getBbHeight() + 0.35, 0);
			float[] at = project(head.x, head.y, head.z, w, h);
			// Points may sit up to 40 px beyond the sides and 20 px beyond the top or bottom and
			// still get a tag.
			if (at == null || at[0] < -40 || at[0] > w + 40 || at[1] < -20 || at[1] > h + 20) continue;
			// Recorded before focus is chosen, so the focused entity is listed too.
			renderedReadings.add(entity.getId());
			double off = (at[0] - w / 2.0) * (at[0] - w / 2.0) + (at[1] - h / 2.0) * (at[1] - h / 2.0);
			float[] mid = project(entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(), w, h);
			// The nearer of the head point and the body middle counts, so aiming at the torso can
			// also pick the focus.
			double midOff = mid == null ? off : Math.min(off, (mid[0] - w / 2.0) * (mid[0] - w / 2.0)
					+ (mid[1] - h / 2.0) * (mid[1] - h / 2.0));
			if (midOff < focusOff) { focusOff = midOff; focus = signal; focusAt = at; }
			// Each entry holds the signal, its screen point and its distance in blocks, cast back
			// in the loop below.
			tags.add(new Object[] {signal, at, entity.distanceTo(mc.player)});
		}
		for (Object[] tag : tags) {
			ScouterPackets.Signal signal = (ScouterPackets.Signal) tag[0];
			// The focus gets the full panel instead, drawn after every tag so it sits on top.
			if (signal == focus) continue;
			tag(g, font, signal, (float[]) tag[1], (float) tag[2]);
		}
		if (focus != null) panel(g, font, focus, focusAt, w, h);
	}

	private static int signalColor(ScouterPackets.Signal s) {
		// A soul colour of 0 falls back to a fixed violet; any other is passed through EyeDraw.mix
		// with white at 0.25.
		return s.soulColor() == 0 ? 0xB29AE8 : EyeDraw.mix(s.soulColor(), 0xFFFFFF, 0.25);
	}

	/** The compact tag: EP and a bar, fading with distance. */
	private static void tag(GuiGraphics g, Font font, ScouterPackets.Signal s, float[] at, float distance) {
		// The distance factor clamps to 1 within about 19 blocks, is 0.775 at 30 blocks and
		// bottoms out at 0.35 from about 50 blocks.
		double fade = mana * Math.clamp(1.4 - distance / 48, 0.35, 1.0);
		Component ep = Component.translatable("arcana.hud.eye.ep", grouped(s.ep()));
		int tw = font.width(ep), x = (int) at[0] - tw / 2, y = (int) at[1] - 14;
		g.fill(x - 3, y - 2, x + tw + 3, y + 13, argb(fade * 0.62, 0x100D18));
		g.drawString(font, ep, x, y, argb(fade, signalColor(s)), false);
		// Players show their magicule share and others their health share; each maximum is floored
		// at 1 against division by zero.
		double fill = s.player() ? (double) s.magicule() / Math.max(1, s.maxMagicule())
				: s.health() / Math.max(1f, s.maxHealth());
		int bar = s.player() ? 0x9D7BFF : 0xE0525E;
		g.fill(x - 1, y + 9, x + tw + 1, y + 11, argb(fade * 0.8, 0x302838));
		g.fill(x - 1, y + 9, x - 1 + (int) ((tw + 2) * Math.clamp(fill, 0, 1)), y + 11, argb(fade, bar));
	}

	/** The full panel for the focused signature. */
	private static void panel(GuiGraphics g, Font font, ScouterPackets.Signal s, float[] at, int w, int h) {
		ArrayList<Component> lines = new ArrayList<>();
		ArrayList<Integer> colors = new ArrayList<>();
		// Players always use their name; other entities use theirs only when it is non-empty, else
		// the type name.
		Component title = s.player() ? s.nameText() : (!s.name().isEmpty() ? s.nameText() : typeName(s.type()));
		if (s.player()) {
			Component rank = rankText(s.rank());
			// A rank line on its own, or joined with the styled title when one is set.
			line(lines, colors, s.title().isEmpty() ? rank
					: Component.translatable("arcana.hud.eye.reading.rank_title", rank, TitleStyle.title(s.title())), 0xE6D7A8);
			Component soul = MagicProfile.soulNameText(s.soul());
			// Zero rebirths shows the plain soul line; with rebirths the transcended form applies
			// only when transcends is above 0.
			line(lines, colors, s.rebirths() <= 0
					? Component.translatable("arcana.hud.eye.reading.soul", soul)
					: s.transcends() <= 0
					? Component.translatable("arcana.hud.eye.reading.soul.reborn", soul, ArcanaText.num(s.rebirths()))
					: Component.translatable("arcana.hud.eye.reading.soul.transcended", soul,
					ArcanaText.num(s.rebirths()), ArcanaText.num(s.transcends())), signalColor(s));
			line(lines, colors, Component.translatable("arcana.hud.eye.reading.magicule",
					ArcanaText.num(s.magicule()), ArcanaText.num(s.maxMagicule())), 0xB9A4FF);
			line(lines, colors, Component.translatable("arcana.hud.eye.reading.health",
					trim(s.health()), trim(s.maxHealth())), 0xF08C96);
			// Flags are tested by bit value and listed in this fixed order; the line appears only
			// when at least one is set.
			ArrayList<Component> states = new ArrayList<>();
			if (s.has(8)) states.add(Component.translatable("arcana.hud.eye.reading.flag.ally"));
			if (s.has(2)) states.add(Component.translatable("arcana.hud.eye.reading.flag.flying"));
			if (s.has(4)) states.add(Component.translatable("arcana.hud.eye.reading.flag.meditating"));
			if (s.has(32)) states.add(Component.translatable("arcana.hud.eye.reading.flag.surging"));
			if (s.has(16)) states.add(Component.translatable("arcana.hud.eye.reading.flag.creative"));
			if (!states.isEmpty()) line(lines, colors, commas(states), 0x99929F);
			// The casting line needs both bit 1 and a non-blank spell id.
			if (s.has(1) && !s.casting().isBlank())
				line(lines, colors, Component.translatable("arcana.hud.eye.reading.casting", spellName(s.casting())), 0xFFCB6B);
			ArrayList<Component> spells = new ArrayList<>();
			// Tier 2 slots append a plus, tier 1 an apostrophe, any other tier the plain name.
			for (ScouterPackets.Slot slot : s.slots())
				spells.add(slot.tier() == 2
						? Component.empty().append(spellName(slot.spell())).append("+")
						: slot.tier() == 1
						? Component.empty().append(spellName(slot.spell())).append("'")
						: spellName(slot.spell()));
			if (!spells.isEmpty()) line(lines, colors, Component.translatable("arcana.hud.eye.reading.spells",
					commas(spells)), 0xCFC6DA);
		} else {
			line(lines, colors, Component.translatable("arcana.hud.eye.reading.health",
					trim(s.health()), trim(s.maxHealth())), 0xF08C96);
			line(lines, colors, typeName(s.type()), 0x99929F);
			// Non-player signatures with bit 32 get the gathering line.
			if (s.has(32))
				line(lines, colors, Component.translatable("arcana.hud.eye.reading.gathering"), 0xFFCB6B);
		}
		Component ep = Component.translatable("arcana.hud.eye.ep", grouped(s.ep()));
		// The EP line is drawn at 1.5 scale below, so twice its plain width is reserved for it.
		int width = Math.max(font.width(title) + 12, font.width(ep) * 2 + 12);
		// Panels are at most 200 px wide, less on narrow screens.
		int max = Math.min(200, w - 140);
		ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
		ArrayList<Integer> wrappedColors = new ArrayList<>();
		// Each line wraps to max - 10 and every wrapped piece repeats its source line's colour,
		// keeping the two lists aligned.
		for (int i = 0; i < lines.size(); i++) for (FormattedCharSequence part : font.split(lines.get(i), max - 10)) {
			wrapped.add(part);
			wrappedColors.add(colors.get(i));
			width = Math.max(width, font.width(part) + 12);
		}
		width = Math.min(width, max);
		// 30 px of title and EP header, then 10 px per wrapped line.
		int height = 30 + wrapped.size() * 10;
		int x = (int) at[0] + 14, y = (int) at[1] - 10;
		// The panel opens 14 px right of the point and flips to the left side when it would pass w
		// - 68.
		if (x + width > w - 68) x = (int) at[0] - 14 - width;
		// Math.clamp throws when its lower bound exceeds the upper, so the upper bound is raised
		// to at least 80 on narrow screens.
		x = Math.clamp(x, 80, Math.max(80, w - 68 - width));
		// Keeps 60 px plus the panel height clear at the bottom, and at least 4 px at the top.
		y = Math.clamp(y, 4, Math.max(4, h - 60 - height));
		int accent = signalColor(s);
		g.fill(x, y, x + width, y + height, argb(mana * 0.88, 0x100D18));
		g.fill(x, y, x + 2, y + height, argb(mana, accent));
		g.fill(x + 2, y + height - 1, x + width, y + height, argb(mana * 0.6, accent));
		g.drawString(font, ArcanaDraw.fit(title, width - 10), x + 7, y + 4, argb(mana, 0xE6D7A8), false);
		// The push and pop confine the 1.5 scale and the offset to the EP text.
		g.pose().pushPose();
		g.pose().translate(x + 7, y + 14, 0);
		g.pose().scale(1.5f, 1.5f, 1f);
		g.drawString(font, ep, 0, 0, argb(mana, accent), false);
		g.pose().popPose();
		for (int i = 0; i < wrapped.size(); i++)
			g.drawString(font, wrapped.get(i), x + 7, y + 29 + i * 10, argb(mana, wrappedColors.get(i)), false);
		// A hairline from the panel to the tag point.
		int lx = (int) at[0], ly = (int) at[1] - 2, ex = x < lx ? x + width : x;
		g.fill(Math.min(lx, ex), ly, Math.max(lx, ex), ly + 1, argb(mana * 0.5, accent));
	}

	/**
	 * Keeps lines and colors the same length; panel() indexes one by the other.
	 */
	private static void line(List<Component> lines, List<Integer> colors, Component text, int color) {
		lines.add(text);
		colors.add(color);
	}

	/** Joins the items through the translated list pattern. */
	private static Component commas(List<? extends Component> items) {
		// getFirst() throws on an empty list, which is why callers check isEmpty first; three
		// items nest as more(more(a, b), c).
		Component out = items.getFirst();
		for (int i = 1; i < items.size(); i++)
			out = Component.translatable("arcana.common.list.more", out, items.get(i));
		return out;
	}

	/** A spell's display name, or the readable path of an unknown spell id. */
	private static Component spellName(String id) {
		MagicCatalog.Spell spell = MagicClient.INSTANCE.spell(id);
		if (spell != null) return ArcanaText.spell(spell);
		// An unknown id keeps the part after the first colon with underscores as spaces, so
		// "mod:fire_bolt" shows "fire bolt".
		return Component.literal(id.contains(":") ? id.substring(id.indexOf(':') + 1).replace('_', ' ') : id);
	}

	/** An entity type's translated name, or a readable form of its id. */
	private static Component typeName(String type) {
		// tryParse gives null for an invalid id, which falls through to the readable form below.
		ResourceLocation id = ResourceLocation.tryParse(type);
		EntityType<?> known = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
		if (known != null) return known.getDescription();
		// An unknown id is shown as its path, spaced and capitalised.
		String path = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
		path = path.replace('_', ' ');
		// An empty path, as in "mod:", falls back to the raw type string.
		return Component.literal(path.isEmpty() ? type : Character.toUpperCase(path.charAt(0)) + path.substring(1));
	}

	/** Matches a rank label to its translated name, or shows the label as is. */
	private static Component rankText(String rank) {
		// Linear scan over every rank; an unmatched label is shown literally.
		for (MagicCatalog.Rank r : MagicCatalog.Rank.values()) if (r.label().equals(rank)) return ArcanaText.rank(r);
		return Component.literal(rank);
	}

	/** Digits grouped with the root locale. */
	private static String grouped(long value) {
		// ROOT groups with commas: 1234567 gives "1,234,567".
		return String.format(java.util.Locale.ROOT, "%,d", value);
	}

	// === Identification card ===

	private static List<Component> lines = List.of();
	private static Component title = Component.empty();

	private static void reading(GuiGraphics g, Minecraft mc, int w, int h, double dt, boolean screen) {
		boolean want = EyeClient.seeing("identification") && !screen;
		boolean has = false;
		// The gaze must hold at least 6 ticks before the card fills.
		if (want && EyeClient.gazeTicks >= 6) {
			EyePackets.Identify r = EyeClient.reading;
			// An entity reading counts only when it belongs to the entity under the gaze;
			// otherwise the gazed block is read.
			if (EyeClient.gazeEntity >= 0 && r != null && r.entityId() == EyeClient.gazeEntity) {
				title = r.titleText();
				lines = r.lineTexts();
				has = true;
			} else if (EyeClient.gazeBlock != null && mc.level != null) {
				// Blocks are read from the client's own level.
				BlockPos pos = EyeClient.gazeBlock;
				BlockState state = mc.level.getBlockState(pos);
				// Air produces no card, and the card fades out.
				if (!state.isAir()) {
					ArrayList<Component> block = new ArrayList<>();
					ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
					// A negative destroy speed is reported as unbreakable with the blast
					// resistance alone.
					float hardness = state.getDestroySpeed(mc.level, pos);
					// The first matching tag wins, in the order pickaxe, axe, shovel, hoe,
					// otherwise by hand.
					Component tool = Component.translatable(state.is(BlockTags.MINEABLE_WITH_PICKAXE) ? "arcana.hud.eye.block.tool.pickaxe"
							: state.is(BlockTags.MINEABLE_WITH_AXE) ? "arcana.hud.eye.block.tool.axe"
							: state.is(BlockTags.MINEABLE_WITH_SHOVEL) ? "arcana.hud.eye.block.tool.shovel"
							: state.is(BlockTags.MINEABLE_WITH_HOE) ? "arcana.hud.eye.block.tool.hoe" : "arcana.hud.eye.block.tool.hand");
					// The highest tier tag is checked first; a block with none gets the line
					// without a tier.
					String tier = state.is(BlockTags.NEEDS_DIAMOND_TOOL) ? "arcana.hud.eye.block.tier.diamond"
							: state.is(BlockTags.NEEDS_IRON_TOOL) ? "arcana.hud.eye.block.tier.iron"
							: state.is(BlockTags.NEEDS_STONE_TOOL) ? "arcana.hud.eye.block.tier.stone" : null;
					String blast = trim(state.getBlock().getExplosionResistance());
					block.add(hardness < 0
							? Component.translatable("arcana.hud.eye.block.unbreakable", blast)
							: Component.translatable("arcana.hud.eye.block.hardness", trim(hardness), blast));
					block.add(tier == null ? Component.translatable("arcana.hud.eye.block.tool", tool)
							: Component.translatable("arcana.hud.eye.block.tool.tier", tool, Component.translatable(tier)));
					// The light line appears only for blocks that emit light.
					if (state.getLightEmission(mc.level, pos) > 0)
						block.add(Component.translatable("arcana.hud.eye.block.light",
								ArcanaText.num(state.getLightEmission(mc.level, pos))));
					// Blocks outside the minecraft namespace name their namespace.
					if (!id.getNamespace().equals("minecraft"))
						block.add(Component.translatable("arcana.hud.eye.block.from", id.getNamespace()));
					// A server reading for this very block adds the contents it holds.
					if (r != null && r.entityId() == -1 && r.pos() == pos.asLong()) {
						block.add(Component.translatable("arcana.hud.eye.block.holds"));
						block.addAll(r.lineTexts());
					}
					title = state.getBlock().getName();
					lines = block;
					has = true;
				}
			}
		}
		// Appears at rate 10 and fades at rate 6.
		card = ease(card, has ? 1 : 0, dt, has ? 10 : 6);
		if (card < 0.03) return;
		Font font = mc.font;
		int bx = w / 2 + 16, room = w - 68 - bx;
		// With too little room right of the reticle the card moves under it, centred.
		boolean under = room < 120;
		int max = under ? Math.min(220, w - 170) : Math.min(200, room);
		ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
		ArrayList<Integer> tones = new ArrayList<>();
		for (Component line : lines) {
			// Tones are chosen from the line's English text, so the colour follows the same rule
			// in every language.
			String color = ArcanaText.english(line);
			int tone = color.contains("unknown") || color.startsWith("Their magic") ? 0xD58996
					: color.startsWith("Weakness") ? 0xFFCB6B : 0xBDB5C8;
			for (FormattedCharSequence part : font.split(line, max - 12))
				if (wrapped.size() < 12) { wrapped.add(part); tones.add(tone); }
		}
		int width = font.width(title) + 12;
		for (FormattedCharSequence part : wrapped) width = Math.max(width, font.width(part) + 12);
		width = Math.min(width, max);
		int height = 18 + wrapped.size() * 10, by = h / 2 + 8;
		// Below the reticle the card is centred and starts 20 px under it.
		if (under) { bx = w / 2 - width / 2; by = h / 2 + 20; }
		by = Math.clamp(by, 4, Math.max(4, h - 58 - height));
		int kindColor = Eyes.get("identification").color();
		try (HudLayout.Scope hud = HudLayout.at(g, HudElements.IDENTIFICATION_CARD, bx, by, width, height)) {
		if (!hud.shown()) return;
		g.pose().pushPose();
		// The card slides up into place: 4 px low at fade 0, in place at 1.
		g.pose().translate(0, (1 - card) * 4, 0);
		g.fill(bx, by, bx + width, by + height, argb(card * 0.92, 0x100D18));
		g.fill(bx, by, bx + 2, by + height, argb(card, kindColor));
		g.drawString(font, ArcanaDraw.fit(title, width - 10), bx + 7, by + 4, argb(card, 0xE6D7A8), false);
		for (int i = 0; i < wrapped.size(); i++)
			g.drawString(font, wrapped.get(i), bx + 7, by + 15 + i * 10,
					argb(Math.max(0.05, card), tones.get(i)), false);
		g.pose().popPose();
		}
	}

	/**
	 * Whole values print as integers, so 20.0 gives "20"; others get one decimal with a dot, so
	 * 7.5 gives "7.5".
	 */
	private static String trim(double v) {
		return v == Math.rint(v) ? Integer.toString((int) v)
				: String.format(java.util.Locale.ROOT, "%.1f", v);
	}

	// === All Seeing marks ===

	private static void markers(GuiGraphics g, Minecraft mc, int w, int h, double dt, boolean screen) {
		boolean seeing = EyeClient.seeing("all_seeing") && !screen;
		boolean over = EyeClient.overseeing() && !screen;
		seer = ease(seer, seeing ? 1 : 0, dt, seeing ? 6 : 4);
		oversee = ease(oversee, over ? 1 : 0, dt, over ? 6 : 4);
		// Both fades are updated before this check, so they keep easing while the element is
		// hidden.
		if (!HudLayout.shown(HudElements.ALL_SEEING_MARKERS)) return;
		// While the oversight layer shows, the All Seeing layer keeps only creatures.
		if (seer >= 0.02) markers(g, mc, w, h, EyeClient.markers, EyeClient.markersAt, seer, oversee >= 0.02);
		if (oversee >= 0.02) markers(g, mc, w, h, EyeClient.oversight, EyeClient.oversightSince, oversee, false);
	}

	private static void markers(GuiGraphics g, Minecraft mc, int w, int h,
			List<EyePackets.Marker> list, long since, double layer, boolean creaturesOnly) {
		if (list.isEmpty()) return;
		Font font = mc.font;
		String here = mc.level.dimension().location().toString();
		long now = Util.getMillis();
		int color = Eyes.get("all_seeing").color();
		// Compared against the squared distance below, so no square root is taken per mark.
		double reach = MagicClient.INSTANCE.allSeeingEyeRange();
		for (int i = 0; i < list.size(); i++) {
			EyePackets.Marker m = list.get(i);
			if (creaturesOnly && m.kind() != 2) continue;
			// Marks from another dimension are skipped.
			if (!m.dimension().equals(here)) continue; // beyond the dimension, beyond the span
			if (mc.player.distanceToSqr(m.x(), m.y(), m.z()) > reach * reach) continue;
			// Marks reveal in a stagger of seven: at arrival index 0 is at full while index 6
			// starts at 0.52 and reaches full after about 168 ms, 0.48 times 350.
			double shown = layer * Math.clamp((now - since) / 350.0 + 1 - (i % 7) * 0.08, 0, 1);
			// The mark floats 1.9 blocks above its position; this offset is used for both the
			// distance and the projection.
			double dx = m.x() - camera.x, dy = m.y() + 1.9 - camera.y, dz = m.z() - camera.z;
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			int rgb = m.kind() == 2 ? 0xFFB070 : m.kind() == 1 ? 0xA89CB8 : 0xFFE0E6;
			// From 1000 blocks the distance is shown in thousands to one decimal, below that in
			// whole blocks.
			Component label = distance >= 1000
					? Component.translatable("arcana.hud.eye.marker.far", m.nameText(), ArcanaText.dec(distance / 1000, 1))
					: Component.translatable("arcana.hud.eye.marker.near", m.nameText(), ArcanaText.num((int) distance));
			Component detail = m.kind() == 1 ? null : detail(m);
			float[] at = project(m.x(), m.y() + 1.9, m.z(), w, h);
			boolean onScreen = at != null && at[0] > 8 && at[0] < w - 8 && at[1] > 8 && at[1] < h - 8;
			// Checked after the projection, so faded-out marks skip the drawing but not the work
			// above.
			if (shown < 0.03) continue;
			if (onScreen) {
				int sx = (int) at[0], sy = (int) at[1];
				// Kind 1 marks sway sideways by up to 1.5 px on a sine of the clock, each offset
				// by its index.
				double sway = m.kind() == 1 ? Math.sin(now / 90.0 + i) * 1.5 : 0;
				diamond(g, sx + (int) sway, sy, 3, argb(shown, color), argb(shown, rgb));
				int tw = Math.max(font.width(label), detail == null ? 0 : font.width(detail));
				// The backing box grows from one text row to two when there is a detail line.
				g.fill(sx - tw / 2 - 3, sy - (detail == null ? 16 : 26), sx + tw / 2 + 3, sy - 6, argb(shown * 0.62, 0x100D18));
				g.drawString(font, label, sx - font.width(label) / 2, sy - (detail == null ? 15 : 25), argb(shown, rgb), false);
				if (detail != null)
					g.drawString(font, detail, sx - font.width(detail) / 2, sy - 15, argb(shown * 0.85, 0xBDB5C8), false);
			} else {
				// Distant or behind: an edge marker pointing the way.
				double fx, fy;
				// Points behind the camera have no projection, so the direction comes from the
				// player's yaw instead.
				if (at == null) {
					double[] back = behind(dx, dz);
					fx = back[0]; fy = back[1];
				} else {
					fx = at[0] - w / 2.0; fy = at[1] - h / 2.0;
				}
				// Normalised to a unit direction; the floor of 0.0001 avoids division by zero for
				// a point at the centre.
				double len = Math.max(0.0001, Math.hypot(fx, fy));
				fx /= len; fy /= len;
				// Scales the direction until it first meets a rectangle inset 18 px from each
				// screen edge.
				double edge = Math.min((w / 2.0 - 18) / Math.max(0.0001, Math.abs(fx)),
						(h / 2.0 - 18) / Math.max(0.0001, Math.abs(fy)));
				// The x position is kept between 86 and w - 72; y is not clamped here.
				int ex = Math.clamp((int) (w / 2.0 + fx * edge), 86, w - 72);
				int ey = (int) (h / 2.0 + fy * edge);
				diamond(g, ex, ey, 2, argb(shown, color), argb(shown, rgb));
				Component name = Component.translatable("arcana.hud.eye.name_distance", m.nameText(), ArcanaText.num((int) distance));
				int tw = font.width(name), tx = Math.clamp(ex - tw / 2, 82, Math.max(82, w - 68 - tw));
				// The label sits above a mark pointing downward and below one pointing up, kept
				// between 2 and h - 10.
				int ty = Math.clamp(ey + (fy > 0 ? -14 : 6), 2, h - 10);
				g.drawString(font, name, tx, ty, argb(shown * 0.8, rgb), false);
			}
		}
	}

	/** Coordinates always; health and the held item behind them when known. */
	private static Component detail(EyePackets.Marker m) {
		Component at = coords(m);
		// A maxHealth above 0 means health is known.
		boolean health = m.maxHealth() > 0;
		boolean holding = !m.holding().isEmpty();
		if (health && holding) return Component.translatable("arcana.hud.eye.marker.health_holding", at,
				trim(m.health()), trim(m.maxHealth()), m.holdingText());
		if (health) return Component.translatable("arcana.hud.eye.marker.health", at, trim(m.health()), trim(m.maxHealth()));
		if (holding) return Component.translatable("arcana.hud.eye.marker.holding", at, m.holdingText());
		return at;
	}

	/** Whole-block coordinates. */
	private static Component coords(EyePackets.Marker m) {
		// Floor rounds negative coordinates down, so -0.5 gives -1 instead of 0.
		return Component.translatable("arcana.hud.eye.marker.coords",
				Integer.toString((int) Math.floor(m.x())), Integer.toString((int) Math.floor(m.y())),
				Integer.toString((int) Math.floor(m.z())));
	}

	/** A screen direction for a point behind the camera, from the player's yaw. */
	private static double[] behind(double dx, double dz) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Yaw gives the forward vector (-sin, cos) and the right vector (-cos, -sin) on the x/z
		// plane.
		double yaw = Math.toRadians(player.getYRot());
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
		double side = dx * rx + dz * rz, ahead = dx * fx + dz * fz;
		// x is fully left or right by the side sign; y is 1, pointing down, when the point is
		// behind, else a slight upward -0.2.
		return new double[] {side >= 0 ? 1 : -1, ahead < 0 ? 1 : -0.2};
	}

	/**
	 * Each outer row is 2(r - |i|) + 1 px wide, so r = 3 gives rows of 1, 3, 5, 7, 5, 3, 1; the
	 * inner fill repeats this with r - 1.
	 */
	private static void diamond(GuiGraphics g, int x, int y, int r, int outer, int inner) {
		for (int i = -r; i <= r; i++) {
			int span = r - Math.abs(i);
			g.fill(x - span, y + i, x + span + 1, y + i + 1, outer);
		}
		for (int i = -r + 1; i <= r - 1; i++) {
			int span = r - 1 - Math.abs(i);
			if (span >= 0) g.fill(x - span, y + i, x + span + 1, y + i + 1, inner);
		}
	}

	/** Where a world point lands in this frame's view, or null behind the camera. */
	static float[] project(double x, double y, double z, int w, int h) {
		// Camera-relative coordinates keep the float values small; VIEW then PROJECTION take the
		// point to clip space.
		EYE.set((float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z), 1);
		VIEW.transform(EYE);
		CLIP.set(EYE);
		PROJECTION.transform(CLIP);
		// A clip w of 0.05 or less means behind or nearly at the camera, and the point is
		// rejected.
		if (CLIP.w <= 0.05f) return null;
		float nx = CLIP.x / CLIP.w, ny = CLIP.y / CLIP.w;
		// Maps normalised -1..1 to GUI pixels with y flipped, so nx = 0, ny = 0 lands at (w/2,
		// h/2).
		return new float[] {(nx * 0.5f + 0.5f) * w, (1 - (ny * 0.5f + 0.5f)) * h};
	}

	// === Laplace tracks ===

	private static void tracks(GuiGraphics g, Minecraft mc, int w, int h) {
		// The layer fades with EyeWorld's value, not an eased field of its own.
		double shown = EyeWorld.laplaceShown();
		if (shown < 0.05) return;
		Font font = mc.font;
		int aimed = EyeWorld.trailUnderCrosshair();
		boolean world = HudLayout.shown(HudElements.LAPLACE_TRACKS);
		for (EyePackets.Trail trail : EyeClient.trails) {
			// Trails with no steps get neither a label nor a hint.
			if (trail.steps().isEmpty()) continue;
			boolean player = trail.kind() == 0;
			// The name over the player's last step.
			EyePackets.Point last = trail.steps().getLast();
			// Only player trails, kind 0, get name labels and a live mark, and only while the
			// tracks element is shown.
			if (player && world) {
				float[] at = project(last.x(), last.y() + 0.6, last.z(), w, h);
				if (at != null && at[0] > 0 && at[0] < w && at[1] > 0 && at[1] < h) {
					// The step's age in seconds, plus the time since the trails arrived.
					int age = last.age() + (int) ((Util.getMillis() - EyeClient.trailsAt) / 1000);
					// Under 3 s only the name shows; from 60 s whole minutes by integer division,
					// so 150 s shows 2.
					Component label = age < 3 ? trail.nameText()
							: age >= 60 ? Component.translatable("arcana.hud.eye.trail.minutes_ago", trail.nameText(), ArcanaText.num(age / 60))
							: Component.translatable("arcana.hud.eye.trail.seconds_ago", trail.nameText(), ArcanaText.num(age));
					int tw = font.width(label);
					g.fill((int) at[0] - tw / 2 - 3, (int) at[1] - 10, (int) at[0] + tw / 2 + 3, (int) at[1],
							argb(shown * 0.6, 0x100D18));
					g.drawString(font, label, (int) at[0] - tw / 2, (int) at[1] - 9, argb(shown * 0.86, 0xE9FFC4), false);
				}
				// A live trail also marks the player's current position 2.1 blocks above it.
				if (trail.live()) {
					float[] now = project(trail.lx(), trail.ly() + 2.1, trail.lz(), w, h);
					double distance = Math.sqrt(Math.pow(trail.lx() - camera.x, 2)
							+ Math.pow(trail.ly() - camera.y, 2) + Math.pow(trail.lz() - camera.z, 2));
					int rgb = Eyes.get("laplace").color();
					Component name = Component.translatable("arcana.hud.eye.name_distance", trail.nameText(), ArcanaText.num((int) distance));
					if (now != null && now[0] > 8 && now[0] < w - 8 && now[1] > 8 && now[1] < h - 8) {
						diamond(g, (int) now[0], (int) now[1], 3, argb(shown, rgb), argb(shown, 0xF4FFE0));
						g.drawString(font, name, (int) now[0] - font.width(name) / 2, (int) now[1] - 14, argb(shown, rgb), false);
					}
				}
			}
			// The leap hint has its own element and scope, so it can show while the tracks element
			// is hidden.
			if (trail.entityId() == aimed) {
				Component hint = player
						? Component.translatable("arcana.hud.eye.trail.leap.player", trail.nameText())
						: Component.translatable("arcana.hud.eye.trail.leap.creature");
				try (HudLayout.Scope hud = HudLayout.at(g, HudElements.LAPLACE_HINT,
						w / 2 - font.width(hint) / 2, h / 2 + 14, font.width(hint) + 1, 9)) {
					if (hud.shown()) g.drawString(font, hint, w / 2 - font.width(hint) / 2, h / 2 + 14,
							argb(shown * 0.9, 0xE9FFC4), true);
				}
			}
		}
	}

	// === Clairvoyance vignette ===

	private static void clairvoyance(GuiGraphics g, int w, int h, double dt, boolean screen) {
		// The vignette fades in at rate 6 and out at rate 8.
		boolean on = EyeSight.away() && !screen;
		farLabel = ease(farLabel, on ? 1 : 0, dt, on ? 6 : 8);
		if (farLabel < 0.03) return;
		Font font = Minecraft.getInstance().font;
		int color = Eyes.get("clairvoyance").color();
		// Tinted bands darkening toward the screen edges.
		RenderSystem.enableBlend();
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		// Band thickness is 1/40 of the shorter side with a minimum of 2, so a 480 by 270 GUI gets
		// 6 px bands.
		int band = Math.max(2, Math.min(w, h) / 40);
		int tint = EyeDraw.mix(0x1A0E05, color, 0.3) & 0xFFFFFF;
		// The vignette's opacity: zero skips every band but leaves the text below.
		float vignette = HudLayout.opacity(HudElements.CLAIRVOYANCE_VIGNETTE);
		// Eight nested frames; alpha falls with the square of the depth, 90 at the outer frame and
		// 22 at i = 4 at full fade and opacity.
		for (int i = 0; i < 8 && vignette > 0; i++) {
			int a = (int) (farLabel * vignette * 90 * (1 - i / 8.0) * (1 - i / 8.0));
			int fill = (a << 24) | tint;
			int o = i * band;
			// Top and bottom strips span the frame's width; the side strips fill only between
			// them, so corners are not painted twice.
			g.fill(o, o, w - o, o + band, fill);
			g.fill(o, h - o - band, w - o, h - o, fill);
			g.fill(o, o + band, o + band, h - o - band, fill);
			g.fill(w - o - band, o + band, w - o, h - o - band, fill);
		}
		// Restores the default blend after the explicit function set above.
		RenderSystem.defaultBlendFunc();
		// The shown range and the steps still left.
		int left = EyeClient.self == null ? 0 : Math.max(0, 3 - EyeClient.self.steps());
		Component label = Component.translatable("arcana.hud.eye.clairvoyance.distance",
				ArcanaText.num((int) Math.round(EyeSight.shown())), ArcanaText.num((int) EyeSight.distance()));
		Component step = left > 0 ? Component.translatable("arcana.hud.eye.clairvoyance.steps", ArcanaText.num(left))
				: Component.translatable("arcana.hud.eye.clairvoyance.no_steps");
		int tw = Math.max(font.width(label), font.width(step));
		try (HudLayout.Scope hud = HudLayout.at(g, HudElements.CLAIRVOYANCE_TEXT, w / 2 - tw / 2, h - 82, tw + 1, 21)) {
			if (!hud.shown()) return;
			g.drawString(font, label, w / 2 - font.width(label) / 2, h - 82,
					argb(farLabel * 0.9, color), true);
			g.drawString(font, step, w / 2 - font.width(step) / 2, h - 71,
					argb(farLabel * 0.9, left > 0 ? 0xFFE0C0 : 0xB0A0A0), true);
		}
	}
}
