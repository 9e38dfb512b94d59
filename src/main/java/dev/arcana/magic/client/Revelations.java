package dev.arcana.magic.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.rebirth.client.RebirthClient;
import dev.arcana.magic.server.WildShape;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.joml.Matrix4f;

/**
 * Everything the player gains gets its moment: an insight plate whose number
 * rolls while motes fly into it (or shards fly off it on a loss), and a
 * centre-screen card for each new spell, skill, rank or Demon Eye, with the
 * name deciphering letter by letter. Several spells or skills at once, or
 * more than three eyes, share one card.
 *
 * Drawing runs as a GUI layer above everything, and again over open screens.
 * All of it is Guard-wrapped: decoration must not be able to break the HUD.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class Revelations {

	static final String FEATURE = "Arcana revelations";

	private static final ResourceLocation ALT =
			ResourceLocation.withDefaultNamespace("alt");

	/** Palette. */
	private static final int GOLD = 0xFFD9A8, PALE_GOLD = 0xFFF2D6;
	private static final int VIOLET = 0xB89CFF, PALE_VIOLET = 0xE9DEFF;
	private static final int RED = 0xFF5A78, WHITE = 0xFFFFFF, CRIMSON = 0xFF2440;
	private static final int PALE_CRIMSON = 0xFFB3BD, DEEP_CRIMSON = 0x7A0414;
	private static final int BLOOD = 0x1A0207, EMBER = 0xFF6A3D;

	// Demon Eye timings in ms: the lid lead-in before the card starts, the lids
	// opening, and the card's exit.
	private static final float LID = 280f, LID_OPEN = 340f, EYE_EXIT = 700f;

	// How long the insight plate holds after its last change, how long a card
	// holds alone or with others queued behind it, and a card's exit, in ms.
	private static final long INSIGHT_HOLD = 2600L;
	private static final long CARD_HOLD = 3600L;
	private static final long CARD_HOLD_QUEUED = 2300L;
	private static final long CARD_EXIT = 450L;

	private enum Kind { SPELL, SKILL, MANY, RANK, EYE }

	private static final class Card {
		final Kind kind;
		final Component label, name, detail, hint;
		final List<String> icons; // icon names
		long start = -1L, exitAt;
		int count = 1;
		int cue;
		int beats;
		boolean popped;
		String eye = "";

		Card(Kind kind, Component label, Component name, Component detail,
				Component hint, List<String> icons) {
			this.kind = kind;
			this.label = label;
			this.name = name;
			this.detail = detail;
			this.hint = hint;
			this.icons = icons;
		}

		/** Heavenly eyes keep the gold palette; the other eyes are drawn crimson. */
		boolean heavenly() {
			Eyes.Kind k = Eyes.get(eye);
			return k != null && k.heavenly();
		}

		int color() {
			return kind == Kind.EYE && !heavenly() ? CRIMSON
					: kind == Kind.SKILL ? VIOLET : GOLD;
		}

		int pale() {
			return kind == Kind.EYE && !heavenly() ? PALE_CRIMSON
					: kind == Kind.SKILL ? PALE_VIOLET : PALE_GOLD;
		}
	}

	/** A glimmer in flight: insight, or shed revelation. */
	private static final class Bit {
		static final int MOTE = 0, SPARK = 1, SHARD = 2, STAR = 3, EMBER = 4;
		final int kind, color;
		float x, y, vx, vy, age, life, size, angle, spin;
		float fromX, fromY, bendX, bendY; // motes fly a bowed arc
		Bit(int kind, int color, float x, float y, float life, float size) {
			this.kind = kind;
			this.color = color;
			this.x = x;
			this.y = y;
			this.life = life;
			this.size = size;
		}
	}

	private static final ArrayDeque<Card> QUEUE = new ArrayDeque<>();
	private static final List<Bit> BITS = new ArrayList<>();
	/** Demon Eyes awakened since the last frame, queued together on the next draw. */
	private static final List<Card> EYES = new ArrayList<>();

	private static Card card;
	private static long lastFrame = -1;

	// Insight plate state.
	private static long insightStart = -1, insightTouched, rollStart, deltaAt, lastChime;
	private static int rollFrom, rollTo, deltaValue, pendingMotes, pendingShards, chimes;
	private static int cardsShown, insightEvents;
	private static boolean insightLoss, baseline;
	private static float pulse; // 0..1, decaying; the insight jewel pulses then

	private Revelations() {
	}

	/** Every state update. Deltas only; the first state after a reset just arms. */
	public static void observe(JsonObject before, JsonObject after) {
		Guard.run(FEATURE, () -> {
			// While hushed nothing is animated, and the next state only re-arms
			// the baseline instead of replaying what changed meanwhile.
			if (RebirthClient.hushed()) {
				// Setting baseline means the first state after the hush only arms, rather than
				// animating everything gained while hushed.
				baseline = true;
				reset();
				return;
			}
			// An empty or missing snapshot, or a pending baseline, clears all animation and
			// consumes the baseline flag without comparing.
			if (baseline || before == null || before.size() == 0
					|| after == null || after.size() == 0) {
				baseline = false;
				reset();
				return;
			}

			// Insight.
			int had = (int) num(before, "knowledge"), now = (int) num(after, "knowledge");
			if (now != had) {
				insight(had, now);
			}

			// Rank-ups are their own event: a card, never a toast.
			if (before.has("rankIndex")
					&& num(after, "rankIndex") > num(before, "rankIndex")) {
				MagicCatalog.Rank rank = RankProgression.rank((int) num(after, "rankIndex"));
				queue(rank.transcendences > 0 ? new Card(Kind.RANK,
						Component.translatable("arcana.hud.revelation.rank_attained"),
						ArcanaText.rank(rank),
						Component.translatable("arcana.hud.revelation.rank_gate",
								ArcanaText.num(rank.ep),
								ArcanaText.num(rank.transcendences)),
						Component.translatable("arcana.hud.revelation.rank_above_god"),
						List.of("reserve"))
						: new Card(Kind.RANK,
								Component.translatable("arcana.hud.revelation.rank_attained"),
								ArcanaText.rank(rank),
								Component.translatable("arcana.hud.revelation.rank_milestone",
										String.valueOf(rank.ep)),
								Component.translatable("arcana.hud.revelation.rank_limit"),
								List.of("reserve")));
			}

			// Spells and skills: only the ones that ARRIVED this diff. More than
			// three at once is one celebratory card, not a queue.
			List<String> spells = added(before, after, "spells");
			List<String> skills = added(before, after, "skills");
			// More than three spells and skills together become one MANY card; the return skips
			// the per-item cards.
			if (spells.size() + skills.size() > 3) {
				queue(many(spells, skills));
				return;
			}
			for (String id : spells) queue(spell(id));
			for (String id : skills) queue(skill(id));
		});
	}

	private static double num(JsonObject s, String key) {
		try {
			// A missing key or a value that is not a number reads as 0, so a malformed snapshot
			// cannot abort the diff.
			return s.has(key) ? s.get(key).getAsDouble() : 0;
		} catch (RuntimeException weird) {
			return 0;
		}
	}

	// Entries in after's array that before's array did not have.
	private static List<String> added(JsonObject before, JsonObject after, String key) {
		List<String> out = new ArrayList<>();
		// If either side lacks the array, nothing counts as new; a list appearing for the first
		// time produces no cards.
		if (!before.has(key) || !before.get(key).isJsonArray()
				|| !after.has(key) || !after.get(key).isJsonArray()) {
			return out;
		}
		HashSet<String> known = new HashSet<>();
		for (JsonElement element : before.getAsJsonArray(key)) {
			known.add(element.getAsString());
		}
		for (JsonElement element : after.getAsJsonArray(key)) {
			// known.add both tests and records, so an id repeated in after's array is reported
			// once.
			if (known.add(element.getAsString())) out.add(element.getAsString());
		}
		return out;
	}

	// ---- Cards --------------------------------------------------------------------

	private static void queue(Card next) {
		// At most eight cards wait; the ninth and later are dropped silently, not merged into an
		// existing card.
		if (QUEUE.size() >= 8) return; // a hopeless backlog drops the long tail
		QUEUE.add(next);
		// Something is waiting: cut the current card short, but never below the
		// queued hold.
		if (card != null && card.start >= 0L) {
			// exitAt only ever moves earlier here. A card already past start + CARD_HOLD_QUEUED
			// exits now; one younger keeps reading until that mark, e.g. started 1000 ms ago with
			// a 2300 ms queued hold, it still gets 1300 ms.
			card.exitAt = Math.min(card.exitAt,
					Math.max(card.start + CARD_HOLD_QUEUED, Util.getMillis()));
		}
	}

	private static Card spell(String id) {
		MagicCatalog.Spell def = MagicClient.INSTANCE.spell(id);
		MutableComponent label = Component.translatable("arcana.hud.revelation.new_spell");
		if (def == null) {
			return new Card(Kind.SPELL, label, Component.literal(pretty(id)),
					Component.empty(), Component.empty(), List.of("star"));
		}
		Component detail = Component.translatable("arcana.hud.revelation.spell_detail",
				ArcanaText.rank(def.rank()), SpellTypes.ofText(def));
		Component hint = Component.translatable("arcana.hud.revelation.spell_hint",
				ArcanaKeys.label(ArcanaKeys.MENU));
		return new Card(Kind.SPELL, label, Component.literal(def.name()), detail, hint,
				List.of(def.icon()));
	}

	private static Card skill(String id) {
		MagicCatalog.Skill def = MagicClient.INSTANCE.catalog().skills().stream()
				.filter(s -> s.id().equals(id)).findFirst().orElse(null);
		return new Card(Kind.SKILL, Component.translatable("arcana.hud.revelation.skill_awakened"),
				Component.literal(def == null ? pretty(id) : def.name()),
				Component.translatable("arcana.hud.revelation.skill"),
				Component.empty(), List.of(def == null ? "star" : def.icon()));
	}

	private static Card many(List<String> spells, List<String> skills) {
		List<String> icons = new ArrayList<>();
		for (String id : spells) {
			MagicCatalog.Spell def = MagicClient.INSTANCE.spell(id);
			if (def != null && icons.size() < 10) icons.add(def.icon());
		}
		for (String id : skills) {
			if (icons.size() >= 10) break;
			MagicClient.INSTANCE.catalog().skills().stream()
					.filter(s -> s.id().equals(id)).findFirst()
					.ifPresent(s -> icons.add(s.icon()));
		}
		if (icons.isEmpty()) icons.add("star");
		Component name = spells.isEmpty()
				? ArcanaText.plural("arcana.hud.revelation.many_skills", skills.size())
				: skills.isEmpty()
				? ArcanaText.plural("arcana.hud.revelation.many_spells", spells.size())
				: Component.translatable("arcana.hud.revelation.many_both",
						ArcanaText.plural("arcana.hud.revelation.spell_count", spells.size()),
						ArcanaText.plural("arcana.hud.revelation.skill_count", skills.size()));
		Card card = new Card(Kind.MANY, Component.translatable("arcana.hud.revelation.revelation"),
				name, Component.translatable("arcana.hud.revelation.many_detail"),
				Component.empty(), List.copyOf(icons));
		card.count = spells.size() + skills.size();
		return card;
	}

	/** Server-authored Demon Eye awakening. */
	public static void demonEye(String eye, Component name, Component detail, Component hint) {
		Guard.run(FEATURE, () -> reveal(eye, name, detail, hint));
	}

	/** Plain-text variant: a name or summary matching the catalogue uses its translated text. */
	public static void demonEye(String eye, String name, String detail, String hint) {
		Guard.run(FEATURE, () -> {
			Eyes.Kind canon = Eyes.get(eye);
			Component n = canon != null && canon.name().equals(name)
					? canon.nameText() : Component.literal(name == null ? "" : name);
			Component d = canon != null && canon.summary().equals(detail)
					? canon.summaryText() : Component.literal(detail == null ? "" : detail);
			reveal(eye, n, d, Component.literal(hint == null ? "" : hint));
		});
	}

	/**
	 * Eye cards are only collected here; draw() queues them on the next frame. At most 16 wait,
	 * the rest are dropped.
	 */
	private static void reveal(String eye, Component name, Component detail, Component hint) {
		Eyes.Kind canon = Eyes.get(eye);
		Card card = new Card(Kind.EYE,
				awakened(canon == null ? "Demon Eye" : canon.family(), false),
				name == null ? Component.empty() : name, detail == null ? Component.empty() : detail,
				hint == null ? Component.empty() : hint, List.of("eye_" + eye));
		card.eye = eye;
		if (EYES.size() < 16) EYES.add(card);
	}

	private static Card demonEyes(List<Card> eyes) {
		List<String> icons = new ArrayList<>();
		for (Card e : eyes) if (icons.size() < 10) icons.add(e.icons.getFirst());
		List<String> families = eyes.stream().map(c -> Eyes.get(c.eye))
				.filter(k -> k != null).map(Eyes.Kind::family).distinct().toList();
		// Eyes from mixed families, or with no known family, fall back to the plain "Eye" wording.
		String family = families.size() == 1 ? families.getFirst() : "Eye";
		Card stack = new Card(Kind.EYE, awakened(family, true),
				eyeCount(eyes.size(), family),
				Component.translatable("arcana.hud.revelation.eyes_detail"),
				Component.translatable("arcana.hud.revelation.eyes_hint",
						ArcanaKeys.label(ArcanaKeys.MENU)),
				List.copyOf(icons));
		stack.count = eyes.size();
		return stack;
	}

	/** A line keyed by eye family, falling back to the given English text. */
	private static Component familyLine(String what, String family, String suffix,
			String english, Object... args) {
		// The family becomes part of the key in lower case with spaces as underscores, e.g. "Demon
		// Eye" gives awakened.demon_eye.
		String key = "arcana.hud.revelation." + what + "."
				+ family.toLowerCase(java.util.Locale.ROOT).replace(' ', '_') + suffix;
		return Component.translatableWithFallback(key, english, args);
	}

	/** The letterspaced stamp for one awakened eye, or for several. */
	private static Component awakened(String family, boolean several) {
		String english = spaced(family.toUpperCase(java.util.Locale.ROOT)
				+ (several ? "S AWAKENED" : " AWAKENED"));
		return familyLine(several ? "awakened_many" : "awakened", family, "", english);
	}

	/** "n eyes" for a family, with separate keys for one and other. */
	private static Component eyeCount(int n, String family) {
		// The English fallback pluralises by appending "s" for any count other than one.
		String english = n + " " + family.toLowerCase(java.util.Locale.ROOT) + (n == 1 ? "" : "s");
		return familyLine("eye_count", family, n == 1 ? ".one" : ".other", english,
				ArcanaText.num(n));
	}

	private static String title(String word) {
		return word.isEmpty() ? word : word.charAt(0) + word.substring(1).toLowerCase(java.util.Locale.ROOT);
	}

	private static String pretty(String id) {
		// Anything up to the first colon is dropped; without a colon indexOf is -1 and the whole
		// id is kept. "arcana:fire_bolt" gives "Fire Bolt".
		String base = id.substring(id.indexOf(':') + 1);
		StringBuilder out = new StringBuilder();
		for (String part : base.split("_")) {
			// Empty parts from doubled or edge underscores are skipped so no extra spaces appear.
			if (part.isEmpty()) continue;
			if (!out.isEmpty()) out.append(' ');
			out.append(title(part));
		}
		return out.toString();
	}

	// ---- Insight ------------------------------------------------------------------

	private static void insight(int from, int to) {
		long now = Util.getMillis();
		int change = to - from;
		boolean refund = change < 0;
		// A change more than 2900 ms after the previous one starts the plate afresh; anything
		// sooner continues the running roll and plate animation.
		boolean fresh = insightStart < 0 || now - insightTouched >= 2900L;

		// A new roll begins from what is DISPLAYED, not from the last target.
		rollFrom = fresh ? from : displayed(now);
		rollTo = to;
		rollStart = now;

		// A plate that had started fading out slides back in from where it was.
		long idle = now - insightTouched;
		if (fresh) {
			insightStart = now;
		} else if (idle > INSIGHT_HOLD) {
			float shown = 1f - easeIn(Mth.clamp((idle - INSIGHT_HOLD) / 320f, 0f, 1f));
			float in;
			// A linear search in 0.01 steps, at most 100 iterations; backOut overshoots past 1, so
			// the first match on the way up is taken.
			for (in = 0f; in < 1f && backOut(in) < shown; in += 0.01f) {
			}
			insightStart = now - (long) (220f * in);
		}
		// The delta floater stacks only while it is visibly the same flavour: a loss
		// must never be decorated by "+6", nor a gain by stale loss adjacency.
		deltaValue = !fresh && now - deltaAt < 1500L && (deltaValue < 0) == refund
				? deltaValue + change : change;
		deltaAt = now;

		insightLoss = refund;
		insightTouched = now;
		insightEvents++;
		if (refund) {
			// Shards scale with the size of the loss, clamped to 6..16: a loss of 3 gives 9, a
			// loss of 50 gives 16.
			pendingShards += Math.clamp(6 + Math.abs(change), 6, 16);
			pulse = 1f;
			// Shattering crystal over a falling tone.
			sound(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.75f, 0.8f);
			sound(SoundEvents.BEACON_DEACTIVATE, 1.5f, 0.35f);
		} else {
			// Motes scale with the gain, clamped to 3..14: +1 gives 5, +10 gives 14.
			pendingMotes += Math.clamp(3 + change * 2, 3, 14);
			// Resetting chimes restarts the rising pitch ladder for the motes of this gain.
			chimes = 0;
			sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6f, 0.6f);
		}
	}

	private static int displayed(long now) {
		long span = Math.abs((long) rollTo - rollFrom);
		// The roll lasts 380 ms plus 30 ms per unit, capped at 900 ms: a change of 5 rolls in 530
		// ms, one of 20 or more in 900 ms.
		float p = Mth.clamp((now - rollStart) / (float) Math.min(900, 380 + 30 * span), 0f, 1f);
		// Differences are taken in long so a span near the int range cannot overflow before
		// scaling.
		return p >= 1f ? rollTo : (int) Math.round(rollFrom + (double) ((long) rollTo - rollFrom) * easeOut(p));
	}

	private static void reset() {
		QUEUE.clear();
		BITS.clear();
		card = null;
		insightStart = -1L;
		pendingMotes = pendingShards = 0;
		pulse = 0f;
	}

	@SubscribeEvent
	public static void layers(RegisterGuiLayersEvent event) {
		event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("arcana", "revelations"),
				(g, delta) -> {
			Minecraft mc = Minecraft.getInstance();
			// The layer yields while a screen is open; screen() draws over screens instead, so
			// each frame draws once.
			if (mc.screen != null || mc.options.hideGui) return;
			GuardClient.draw(FEATURE, g.pose(), () -> draw(g));
				});
	}

	@SubscribeEvent
	public static void screen(ScreenEvent.Render.Post event) {
		GuiGraphics g = event.getGuiGraphics();
		GuardClient.draw(FEATURE, g.pose(), () -> {
			g.pose().pushPose();
			// Lifted in z so the revelations draw above the screen's own widgets.
			g.pose().translate(0f, 0f, 450f);
			draw(g);
			g.pose().popPose();
		});
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always(FEATURE, () -> {
			reset();
			EYES.clear();
		});
	}

	@SubscribeEvent
	public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
		// A session change wipes its own baseline: the first state from a new
		// world must arm, not replay every past insight roll-up and spell card
		// ever observed in the previous one.
		Guard.always(FEATURE, () -> {
			reset();
			EYES.clear();
			// Set after reset() so the first state from the new session only arms.
			baseline = true;
		});
	}

	public static boolean showingCard() {
		return card != null && HudLayout.shown(HudElements.REVELATION_CARD);
	}

	// ---- Drawing ---------------------------------------------------------------------

	private static void draw(GuiGraphics g) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || MagicClient.INSTANCE.state().size() == 0) return;

		long now = Util.getMillis();
		// dt is capped at 100 ms so a stall does not fling bits across the screen in one step; the
		// first frame uses 0.
		float dt = lastFrame < 0 ? 0f : Math.min(100L, now - lastFrame) / 1000f;
		lastFrame = now;
		int w = g.guiWidth(), h = g.guiHeight();

		float[] plate = plate(h);
		float px = plate[0] + 11, py = plate[1] + 11; // the insight emblem, resting
		if (!HudLayout.screenBlocks()) {
			float[] moved = HudLayout.toScreen(HudElements.INSIGHT_PLATE, px, py);
			px = moved[0];
			py = moved[1];
		}

		// Bits still waiting once the plate has had its time, or while it is
		// hidden, are dropped.
		if (now - insightTouched > INSIGHT_HOLD
				|| !HudLayout.shown(HudElements.INSIGHT_PLATE)) {
			pendingMotes = pendingShards = 0;
		}
		spawn(w, h, px, py);
		pulse = Math.max(0f, pulse - dt * 2.4f);

		try {
			// Eyes first: up to three queue one card each; more than three become
			// a single stack card.
			if (!EYES.isEmpty()) {
				// Eyes are batched here rather than in reveal() so that several awakenings
				// arriving in one frame become one stack card when there are more than three.
				if (EYES.size() > 3) queue(demonEyes(EYES));
				else EYES.forEach(Revelations::queue);
				EYES.clear();
			}

			if (card == null && !QUEUE.isEmpty()) {
				card = QUEUE.poll();
				// Demon Eye cards raise their curtain before anything else: the hold
				// clock is shifted so reading time stays what it was.
				card.start = now + (card.kind == Kind.EYE && !card.heavenly() ? (long) LID : 0L);
				// The hold is chosen once, when the card is taken: CARD_HOLD if nothing waits,
				// else CARD_HOLD_QUEUED. Later arrivals shorten it through queue().
				card.exitAt = card.start + (QUEUE.isEmpty() ? CARD_HOLD : CARD_HOLD_QUEUED);
				cardsShown++;
				opening(card);
			}
			if (card != null && !card(g, card, now, w, h)) card = null;

			insightPlate(g, now, plate[0], plate[1], dt);
			bits(g, dt, px, py);
		} finally {
			// GUI code must never leak tint or blend state to the rest of the HUD.
			g.setColor(1, 1, 1, 1);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
		}
	}

	/** Where the insight plate sits: {left, top}, below the spell slots, or beside
	 *  them when there is no room below. */
	private static float[] plate(int h) {
		Minecraft mc = Minecraft.getInstance();
		if (HudLayout.screenBlocks()) return new float[] {5f, 5f};
		MagicClient data = MagicClient.INSTANCE;
		List<String> slots = data.list("slots");
		// Slot layout: 194 tall centred, 27 per shown slot among the first six, plus profiles and
		// any riding or wild-shape bar.
		int startY = Math.max(8, (h - 194) / 2 - 6);
		int shown = 0;
		for (int i = 0; i < 6; i++) {
			if (data.spell(i < slots.size() ? slots.get(i) : "") != null) shown++;
		}
		int topOfProfiles = startY + shown * 27 + 4;
		int extra = data.flag("ridingWarden") || data.flag("ridingWither") ? 24 : 0;
		LocalPlayer player = mc.player;
		if (player != null && WildShape.shaped(player)) {
			WildShape.Form form = WildShape.current(player);
			if (form.action() != 0 || form.flies()) {
				extra = Math.max(extra, WildShape.charge(player) > 0 ? 28 : 24);
			}
		}
		int y = topOfProfiles + 27 + extra;
		y = HudLayout.flowEnd(HudElements.SPELL_SLOTS, y);
		// When the plate would fall within 25 px of the bottom, it moves beside the slots, further
		// right if any slot beyond the sixth is filled.
		if (y + 22 > h - 25) {
			boolean overflow = false;
			for (int i = 6; i < slots.size(); i++) {
				if (data.spell(slots.get(i)) != null) {
					overflow = true;
					break;
				}
			}
			return new float[] {Math.max(overflow ? 145 : 75, ArcanaHud.barRight + 4),
					ArcanaHud.barTop >= 0 ? ArcanaHud.barTop : topOfProfiles - 3};
		}
		return new float[] {5f, y};
	}

	private static void spawn(int w, int h, float px, float py) {
		// Without a level there is no random source; pending bits are cleared rather than kept for
		// later.
		RandomSource random = Minecraft.getInstance().level == null
				? null : Minecraft.getInstance().level.random;
		if (random == null) {
			pendingMotes = pendingShards = 0;
			return;
		}

		// Motes fly in from the middle of the screen, curving toward the emblem.
		while (pendingMotes > 0 && BITS.size() < 220) {
			float sx = w * (0.3f + 0.4f * random.nextFloat());
			float sy = h * (0.22f + 0.4f * random.nextFloat());
			Bit mote = new Bit(Bit.MOTE,
					random.nextBoolean() ? GOLD : PALE_GOLD,
					sx, sy, 0.5f + 0.35f * random.nextFloat(), 9f + 5f * random.nextFloat());
			mote.fromX = sx;
			mote.fromY = sy;
			float mx = (sx + px) / 2, my = (sy + py) / 2;
			// The bow arcs sideways so many motes read as a flood, not a line.
			float nx = -(py - sy), ny = px - sx; // normal to the flight
			float bow = (random.nextFloat() - 0.5f) * 0.8f;
			mote.bendX = mx + nx * bow;
			mote.bendY = my + ny * bow;
			// Later-created motes start further in the negative, so they set off after the earlier
			// ones.
			mote.age = -0.12f * random.nextFloat() - 0.02f * pendingMotes; // staggered arrivals
			BITS.add(mote);
			pendingMotes--;
		}

		while (pendingShards > 0 && BITS.size() < 220) {
			float angle = (float) (random.nextFloat() * Math.PI * 2);
			float speed = 40f + 70f * random.nextFloat();
			Bit shard = new Bit(Bit.SHARD,
					random.nextBoolean() ? RED : 0xB06CFF,
					px, py, 0.7f + 0.5f * random.nextFloat(), 2f + 2f * random.nextFloat());
			shard.vx = (float) Math.cos(angle) * speed;
			shard.vy = (float) Math.sin(angle) * speed - 40f;
			shard.spin = (random.nextFloat() - 0.5f) * 14f;
			BITS.add(shard);
			pendingShards--;
		}
	}

	/** One-time card entry sounds. */
	private static void opening(Card c) {
		switch (c.kind) {
			case SPELL -> {
				sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.1f, 0.9f);
				sound(SoundEvents.ENCHANTMENT_TABLE_USE, 1.3f, 0.6f);
			}
			case SKILL -> {
				sound(SoundEvents.ENCHANTMENT_TABLE_USE, 0.9f, 0.9f);
				sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.7f);
			}
			case MANY -> sound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.05f, 0.55f);
			case EYE -> sound(SoundEvents.WARDEN_HEARTBEAT, 0.8f, 1f);
			default -> { }
		}
	}

	/** Draws and animates the card. Returns false once it should be forgotten. */
	private static boolean card(GuiGraphics g, Card c, long now, int w, int h) {
		float age = now - c.start;
		float hold = c.exitAt - c.start;
		// A demon's card opens like an eye behind parting lids. Everyone else
		// gets the quiet light.
		boolean demon = c.kind == Kind.EYE && !c.heavenly();
		// The card is finished once its hold plus the exit time has passed; demon cards exit over
		// EYE_EXIT.
		if (age > hold + (demon ? EYE_EXIT : CARD_EXIT)) return false;

		Minecraft mc = Minecraft.getInstance();
		Font font = mc.font;

		// The whole card scales down on screens too short to hold it.
		float sc = Math.min(1f, (h / 2f - 28f) / 146f);
		float nx = w / 2f, ny = Math.max(20f + 66f * sc,
				Math.min(h * 0.30f, h / 2f - 8f - 80f * sc));

		// Before the card starts, only the lids are drawn.
		if (demon && age < 0) {
			lids(g, age, w, h, ny);
			return true;
		}

		float lidY = ny;
		int bx = Math.round(nx - 100f * sc);
		int by = Math.round(ny - 66f * sc);
		HudLayout.Placement placed = HudLayout.place(g, HudElements.REVELATION_CARD,
				bx, by, Math.round(200f * sc), Math.round(146f * sc));
		if (placed != null) {
			nx += placed.x() - bx;
			ny += placed.y() - by;
		}

		// ---- timings ----------------------------------------------------------------

		float arrive = backOut(Mth.clamp(age / 320f, 0f, 1f));
		float exit = age > hold ? easeIn(Mth.clamp((age - hold) / (demon ? 420f : CARD_EXIT),
				0f, 1f)) : 0f;
		// A demon CLOSES rather than fades.
		float fade = demon ? 1f - exit * exit : 1f - exit;
		int tint = c.color();
		int pale = c.pale();
		float emblem = Mth.clamp((age - 180f) / 260f, 0f, 1f);
		// The wound beats, and the heat follows: eye and rim share one pulse.
		float beat = demon ? heartbeat(age) : 0f;
		float hot = 1f + 0.14f * beat;

		if (demon) cues(c, age, hold);

		// One burst, on arrival.
		if (!c.popped && age >= 230f) {
			c.popped = true;
			if (placed != null) burst(nx, ny, c, sc);
			switch (c.kind) {
				case SPELL -> {
					sound(SoundEvents.PLAYER_LEVELUP, 1.35f, 0.45f);
					sound(SoundEvents.BEACON_POWER_SELECT, 1.8f, 0.35f);
				}
				case SKILL -> {
					sound(SoundEvents.BEACON_ACTIVATE, 1.7f, 0.4f);
					sound(SoundEvents.PLAYER_LEVELUP, 1.1f, 0.35f);
				}
				case MANY -> sound(SoundEvents.PLAYER_LEVELUP, 0.9f, 0.55f);
				case EYE -> {
					sound(SoundEvents.BEACON_ACTIVATE, c.heavenly() ? 1.4f : 0.55f, 0.45f);
					sound(c.heavenly() ? SoundEvents.AMETHYST_BLOCK_CHIME
							: SoundEvents.ENDER_EYE_DEATH,
							c.heavenly() ? 1.3f : 0.65f, 0.6f);
				}
				default -> { }
			}
		}

		// ---- backdrop: a pulse of their colour over the top and bottom of the
		//      screen, never the middle they are reading. ------------------------------

		if (age < 800f && exit == 0f) {
			int wash = (int) (80 * Math.pow(1f - age / 800f, 2));
			g.fillGradient(0, 0, w, (int) (h * 0.20f), (wash << 24) | tint, tint & 0xFFFFFF);
			g.fillGradient(0, (int) (h * 0.80f), w, h, tint & 0xFFFFFF, (wash << 24) | tint);
		}
		// The wound: a crimson wash at the top and bottom that beats with the heart.
		if (demon) {
			int ember = (int) ((24 + 80 * beat) * fade * Math.min(1f, age / 300f));
			g.fillGradient(0, 0, w, (int) (h * 0.26f), (ember << 24) | 0x7A0414, DEEP_CRIMSON);
			g.fillGradient(0, (int) (h * 0.74f), w, h, DEEP_CRIMSON, (ember << 24) | 0x7A0414);
		}

		// With no placement the card itself is hidden, but the washes and lids still play and the
		// card keeps its timing.
		if (placed == null) {
			// No placement for the card: only the washes and the lids are drawn.
			if (demon && age < LID_OPEN) lids(g, age, w, h, lidY);
			return true;
		}

		// Spell cards fly into the spell slots as they leave; others rise away.
		float[] toSlot = HudLayout.toScreen(HudElements.SPELL_SLOTS, 36f,
				Math.max(20f, (h - 194) / 2f + 20f));
		float tx = c.kind == Kind.SPELL ? toSlot[0] : nx;
		float ty = c.kind == Kind.SPELL ? toSlot[1] : demon ? ny : ny - 60f;

		// From here the PoseStack is in CARD space: 0,0 is the card's centre.
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(Mth.lerp(exit, nx, tx), Mth.lerp(exit, ny, ty), 0f);
		float s = (demon ? 1f : 1f - 0.7f * exit) * sc;
		pose.scale(s * (demon ? 1f + 0.1f * exit : 1f), // swallowed by the wound
				s * (demon ? Math.max(0.02f, 1f - exit) : 1f), 1f); // shuts like a lid

		float hush = fade * Math.min(1f, age / 200f);

		// A dark backdrop behind the card; blood-dark for a demon.
		int voidRgb = demon ? BLOOD : 0;
		sprite(g, "light_orb", -175f, -100f, 350f, 200f, voidRgb, 0.95f * hush, false);
		sprite(g, "light_orb", -115f, -80f, 230f, 160f, voidRgb,
				(demon ? 0.90f : 0.80f) * hush, false);

		// the aura
		float au = 150f * arrive * hot;
		sprite(g, "light_orb", -au / 2f, -au / 2f, au, au, tint,
				(0.32f + 0.25f * beat) * fade, true);

		// rays: long hairlines in the pale shade.
		for (int i = 0; i < 14; i++) {
			pose.pushPose();
			pose.mulPose(Axis.ZP.rotation((float) (i * Math.PI * 2 / 14
					+ age * 0.00025)));
			float len = (62f + 22f * Mth.sin(i * 1.7f + age * 0.002f)) * arrive;
			int a = (int) (70f * fade * (i % 2 == 0 ? 1f : 0.6f));
			pose.scale(i % 2 == 0 ? 1.6f : 1f, 1f, 1f); // alternate rays are wider
			g.fillGradient(-0x1, 8, 0x1, 8 + (int) len, (a << 24) | pale, pale & 0xFFFFFF);
			pose.popPose();
		}
		if (demon) cracks(g, c, age, fade, beat);
		if (!c.eye.isEmpty()) {
			spin(g, seal(c.eye), 36f * arrive * hot, (float) (age * 0.0005),
					tint, 0.95f * fade, true);
		} else {
			spin(g, "sigil", 34f * arrive, (float) (age * 0.0005),
					tint, 0.90f * fade, true);
		}
		spin(g, "ring", 44f * arrive, (float) (-age * 0.0003),
				pale, 0.55f * fade, true);
		// Eight orbiting runes; a demon's wobble out of step.
		for (int i = 0; i < 8; i++) {
			double a = i * Math.PI / 4 + age * 0.00035
					+ (demon ? 0.3 * Mth.sin(i * 2.9f) : 0.0);
			float dist = 52f * arrive * (demon ? 1f + 0.1f * Mth.sin(age * 0.0019f + i * 2.3f) : 1f);
			float ox = (float) Math.cos(a) * dist, oy = (float) Math.sin(a) * dist;
			frame(g, "buff_runes", ox - 5f, oy - 5f, 10f, 10f,
					i * 16, 0, 16, 16, 128, 16, tint, 0.75f * fade * arrive, true);
		}

		// The detonation flash: a bloom and an expanding ring.
		if (age >= 230f && age < 650f) {
			float d = (age - 230f) / 420f;
			float size = 28f + 120f * easeOut(d);
			sprite(g, "light_orb", -size / 2f, -size / 2f, size, size,
				demon ? PALE_CRIMSON : WHITE, (float) Math.pow(1f - d, 2) * fade, true);
			spin(g, "ring", 20f + 70f * easeOut(d), 0f,
					demon ? CRIMSON : WHITE, 0.8f * (1f - d) * fade, true);
		}

		// ---- the icon(s) -----------------------------------------------------------

		if (emblem > 0f) {
			float pop = backOut(emblem) * (1f + 0.06f * beat);
			if (c.kind == Kind.MANY || (demon && c.icons.size() > 1)) {
				// several at once: the icons orbit a count
				int n = c.icons.size();
				for (int i = 0; i < n; i++) {
					double a = i * Math.PI * 2 / n + age * 0.0008;
					float r = 38f * pop;
					pose.pushPose();
					pose.translate((float) Math.cos(a) * r, (float) Math.sin(a) * r, 0f);
					pose.scale(pop, pop, 1f);
					icon(g, c.icons.get(i), 16f, fade, c.pale());
					pose.popPose();
				}
				pose.pushPose();
				pose.scale(2f * pop, 2f * pop, 1f);
				String count = String.valueOf(c.count);
				text(g, count, -font.width(count) / 2f, -4f, pale, fade);
				pose.popPose();
			} else {
				pose.pushPose();
				pose.scale(pop, pop, 1f);
				icon(g, c.icons.get(0), 36f, fade, c.pale());
				pose.popPose();
			}
		}

		float labelA = Mth.clamp((age - 250f) / 300f, 0f, 1f);
		if (labelA > 0f) text(g, c.label, -font.width(c.label) / 2f, -66f, pale, labelA * fade);

		// The name unravels: every letter scrambled until its turn comes.
		float named = decipher(g, c, age, fade);

		float detailA = Mth.clamp((age - named - 80f) / 300f, 0f, 1f);
		// Demon cards use redder caption tones.
		if (detailA > 0f && !ArcanaText.blank(c.detail)) {
			text(g, c.detail, -font.width(c.detail) / 2f, 60f,
					demon ? 0xC9A5AC : 0xB9B0C4, detailA * fade);
		}
		if (detailA > 0f && !ArcanaText.blank(c.hint)) {
			pose.pushPose();
			pose.scale(0.75f, 0.75f, 1f);
			text(g, c.hint, -font.width(c.hint) / 2f, 97.333336f,
					demon ? 0x9E7C84 : 0x8E8699, detailA * fade);
			pose.popPose();
		}
		pose.popPose();

		// The wound closes behind itself: one slim line that gutters out.
		if (demon && age > hold) closing(g, nx, ny, sc, age - hold);

		// The lids finish opening over the card.
		if (demon && age < LID_OPEN) lids(g, age, w, h, lidY);

		return true;
	}

	/** A double beat repeating every 1.3s, 0..1. */
	private static float heartbeat(float age) {
		if (age < 230f) return 0f;
		float phase = (age - 230f) % 1300f;
		float beat = (float) Math.min(1.0,
				Math.exp(-phase / 110f) + (phase >= 170f ? 0.65 * Math.exp(-(phase - 170f) / 110f) : 0.0));
		return beat;
	}

	/** One curse sting when the card lands, then a heartbeat sound per beat
	 *  while it holds. */
	private static void cues(Card c, float age, float hold) {
		if (c.cue == 0) {
			c.cue = 1;
			sound(SoundEvents.ELDER_GUARDIAN_CURSE, 1.35f, 0.22f);
		}
		if (age >= 230f && age < hold) {
			// Beat numbers count from 1 at 230 ms and advance every 1300 ms, matching heartbeat(),
			// so each sounds once.
			int beat = (int) ((age - 230f) / 1300f) + 1;
			if (beat > c.beats) {
				c.beats = beat;
				sound(SoundEvents.WARDEN_HEARTBEAT, beat == 1 ? 1f : 0.92f,
						beat == 1 ? 1f : 0.75f);
			}
		}
	}

	/** The lids: dark walls from the top and bottom edges whose inner edges bow
	 *  away from the wound at cy, with a bloody rim and an additive glow along
	 *  the opening. They blink shut during the lead-in, then part. */
	private static void lids(GuiGraphics g, float age, int w, int h, float cy) {
		float lag = age + LID;
		// During the first 150 ms of the lead-in the lids close from open to shut; after that they
		// stay shut until age 0, then open over LID_OPEN.
		float grown = lag < 150f ? (1f - (lag / 150f) * (lag / 150f))
				: age < 0 ? 0f : easeOut(Mth.clamp(age / LID_OPEN, 0f, 1f));
		// Fully open lids draw nothing.
		if (grown >= 0.995f) return;
		float face = 0.42f;
		// Dividing by 0.42 overshoots the screen edges so the curved inner edges fully clear at
		// the sides too.
		float up = grown * (cy + 8f) / face, down = grown * (h - cy + 8f) / face;

		float rim = 12f;
		float bleed = 7f;
		int slices = 72;
		int hell = 0xF4070103, blood = 0xF55A0610, hot = 0x90FF2440;
		// Two passes: pass 0 draws the dark walls and their bloody rims, pass 1
		// the glow along the opening.
		for (int pass = 0; pass < 2; pass++) for (int i = 0; i < slices; i++) {
			float x0 = w * i / (float) slices, x1 = w * (i + 1) / (float) slices;
			float a0 = x0 / w * 2 - 1, a1 = x1 / w * 2 - 1;
			// the opening is deepest at the centre and narrower at the sides
			float k0 = 1f - 0.58f * a0 * a0, k1 = 1f - 0.58f * a1 * a1;
			float tt0 = cy - up * k0, tt1 = cy - up * k1;
			float bb0 = cy + down * k0, bb1 = cy + down * k1;
			if (pass == 0) {
				quad(g, FLAT, x0, -2f, x0, tt0 - rim, x1, tt1 - rim, x1, -2f, hell, hell, hell, hell);
				quad(g, FLAT, x0, tt0 - rim, x0, tt0, x1, tt1, x1, tt1 - rim, hell, blood, blood, hell);
				quad(g, FLAT, x0, bb0, x0, bb0 + rim, x1, bb1 + rim, x1, bb1, blood, hell, hell, blood);
				quad(g, FLAT, x0, bb0 + rim, x0, h + 2, x1, h + 2, x1, bb1 + rim, hell, hell, hell, hell);
			} else {
				quad(g, GLOW, x0, tt0, x0, tt0 + bleed, x1, tt1 + bleed, x1, tt1, hot, 0, 0, hot);
				quad(g, GLOW, x0, bb0 - bleed, x0, bb0, x1, bb1, x1, bb1 - bleed, 0, hot, hot, 0);
			}
		}
		g.flush();

		// The wound itself, a crimson slit that dies as the lids part.
		float wound = age < 0 ? Mth.clamp((lag - 110f) / 60f, 0f, 1f)
				: (1f - Mth.clamp(age / 180f, 0f, 1f));
		if (wound > 0.01f) {
			sprite(g, "light_orb", -w * 0.1f, cy - 8f, w * 1.2f, 16f, CRIMSON, 0.85f * wound, true);
			sprite(g, "light_orb", w * 0.12f, cy - 2.5f, w * 0.76f, 5f,
					PALE_CRIMSON, 0.75f * wound, true);
		}
	}

	/** Fault lines that crawl outward from the eye: branching hairlines in the
	 *  demon's shades, brightening with each heartbeat. The shape is seeded by
	 *  the card's name, so it is the same every frame. */
	private static void cracks(GuiGraphics g, Card c, float age, float alpha, float beat) {
		float grow = easeOut(Mth.clamp((age - 220f) / 520f, 0f, 1f));
		if (grow <= 0f || alpha <= 0.02f) return;
		float reach = 150f * grow;
		float forget = (0.5f + 0.5f * beat) * alpha; // peaks on the beat
		// two passes: a wide additive glow first, then the thin bright cores
		for (int pass = 0; pass < 2; pass++) {
			// The same seed each pass and each frame makes the glow and core passes trace
			// identical cracks.
			Random shape = new Random(c.name.getString().hashCode() * 2654435761L);
			int roots = 7 + shape.nextInt(3);
			for (int i = 0; i < roots; i++) {
				double a = (i + 0.2 + 0.6 * shape.nextDouble()) * Math.PI * 2 / roots;
				float startR = 18f + 6f * shape.nextFloat();
				crack(g, shape, pass == 0, (float) Math.cos(a) * startR,
						(float) Math.sin(a) * startR, a, 60f + 80f * shape.nextFloat(), 1.6f,
						0f, reach, forget, 0);
			}
		}
		g.flush();
	}

	/** One fissure: a meandering strip of segments; only the root line forks. */
	private static void crack(GuiGraphics g, Random shape, boolean glow, float x, float y, double heading,
			float length, float width, float revealed, float reach, float alpha, int depth) {
		int segments = 3 + shape.nextInt(3);
		float seg = length / segments;
		// the reveal consumes the line segment by segment, in arc-length terms:
		// a branch that starts past the front simply waits its turn
		float arc = revealed;
		for (int i = 0; i < segments; i++) {
			heading += (shape.nextDouble() - 0.5) * 0.9;
			float nx = x + (float) Math.cos(heading) * seg, ny = y + (float) Math.sin(heading) * seg;
			// every random draw happens whether or not the segment is shown yet,
			// so the seeded shape stays the same while it grows
			boolean fork = depth == 0 && shape.nextFloat() < 0.35f;
			double bend = (shape.nextBoolean() ? 1 : -1) * (0.45 + 0.45 * shape.nextDouble());
			float forkLen = length * (0.25f + 0.25f * shape.nextFloat());
			// Each segment shows the fraction of it the reach has passed; one beyond the front
			// shows nothing.
			float shown = Mth.clamp((reach - arc) / seg, 0f, 1f);
			if (shown > 0f) {
				float ex = Mth.lerp(shown, x, nx), ey = Mth.lerp(shown, y, ny);
				float wd = width * (1f - 0.6f * (i + 0.5f) / segments);
				if (glow) {
					line(g, GLOW, x, y, ex, ey, wd * 4.5f, argb(CRIMSON, 0.30f * alpha));
				} else {
					line(g, FLAT, x, y, ex, ey, wd, argb(mix(PALE_CRIMSON, WHITE, 0.3f), alpha));
				}
			}
			if (fork) {
				crack(g, shape, glow, nx, ny, heading + bend, forkLen, width * 0.6f,
						arc + seg, reach, alpha, depth + 1);
			}
			arc += seg;
			x = nx;
			y = ny;
		}
	}

	/** The wound shutting behind the card: one thin bright line, brightening
	 *  and then guttering out. */
	private static void closing(GuiGraphics g, float nx, float cy, float sc, float age) {
		float shut = Mth.clamp(age / 420f, 0f, 1f);
		float gone = Mth.clamp((age - 420f) / 280f, 0f, 1f);
		float alpha = shut * shut * (1f - gone);
		if (alpha <= 0.01f) return;
		float len = 280f * sc * (1f - 0.5f * gone);
		sprite(g, "light_orb", nx - len / 2f, cy - 7f * sc, len, 14f * sc,
				CRIMSON, alpha, true);
		sprite(g, "light_orb", nx - len * 0.32f, cy - 1.5f, len * 0.64f, 3f,
				PALE_CRIMSON, alpha, true);
	}

	/** The detonation of a demon eye: crimson sparks, falling shards, and
	 *  embers rising around the card. */
	private static void demonBurst(float nx, float ny, float sc, RandomSource random) {
		// crimson sparks flung out from the centre
		for (int i = 0; i < 26 && BITS.size() < 220; i++) {
			float a = (float) (random.nextFloat() * Math.PI * 2);
			float speed = (60f + 160f * random.nextFloat()) * sc;
			Bit spark = new Bit(Bit.SPARK, i % 4 == 0 ? WHITE
					: (i % 2 == 0 ? CRIMSON : PALE_CRIMSON), nx, ny,
					0.5f + 0.5f * random.nextFloat(), 3f + 3f * random.nextFloat());
			spark.vx = (float) Math.cos(a) * speed;
			spark.vy = (float) Math.sin(a) * speed;
			BITS.add(spark);
		}
		// the shards: tossed up, then falling
		for (int i = 0; i < 12 && BITS.size() < 220; i++) {
			float a = (float) (random.nextFloat() * Math.PI * 2);
			float speed = (40f + 90f * random.nextFloat()) * sc;
			Bit shard = new Bit(Bit.SHARD, random.nextBoolean() ? DEEP_CRIMSON : CRIMSON,
					nx + (float) Math.cos(a) * 16f * sc, ny + (float) Math.sin(a) * 16f * sc,
					0.8f + 0.6f * random.nextFloat(), 2f + 2.5f * random.nextFloat());
			shard.vx = (float) Math.cos(a) * speed;
			shard.vy = (float) Math.sin(a) * speed - 50f;
			shard.spin = (random.nextFloat() - 0.5f) * 16f;
			BITS.add(shard);
		}
		// embers rising on lazy lifts
		for (int i = 0; i < 18 && BITS.size() < 220; i++) {
			Bit ember = new Bit(Bit.EMBER, random.nextFloat() < 0.6f ? CRIMSON : EMBER,
					nx + (random.nextFloat() - 0.5f) * 150f * sc,
					ny + (random.nextFloat() - 0.2f) * 70f * sc,
					1.3f + 1.3f * random.nextFloat(), 2.5f + 3.5f * random.nextFloat());
			ember.vx = (random.nextFloat() - 0.5f) * 16f;
			ember.vy = -(8f + 22f * random.nextFloat());
			ember.spin = random.nextFloat() * 6.28f;
			ember.age = -0.5f * random.nextFloat(); // smoulder in one at a time
			BITS.add(ember);
		}
	}

	private static ResourceLocation seal(String eye) {
		return ResourceLocation.fromNamespaceAndPath("arcana", "textures/eyes/sigil_" + eye + ".png");
	}

	// ---- Shapes ----------------------------------------------------------------------

	/** Untextured position-colour quads in the GUI: a plain translucent pass and
	 * an additive one, with no culling and no depth writes. */
	private static final RenderType FLAT = shapes("arcana_revelation_flat",
			RenderStateShard.TRANSLUCENT_TRANSPARENCY);
	private static final RenderType GLOW = shapes("arcana_revelation_glow",
			RenderStateShard.LIGHTNING_TRANSPARENCY);

	private static RenderType shapes(String name,
			RenderStateShard.TransparencyStateShard transparency) {
		return RenderType.create(name, DefaultVertexFormat.POSITION_COLOR,
				VertexFormat.Mode.QUADS, 1 << 12, false, false,
				RenderType.CompositeState.builder()
						.setShaderState(RenderStateShard.RENDERTYPE_GUI_SHADER)
						.setTransparencyState(transparency)
						.setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
						.setCullState(RenderStateShard.NO_CULL)
						.setWriteMaskState(RenderStateShard.COLOR_WRITE)
						.createCompositeState(false));
	}

	/** Quad with a packed ARGB colour per corner; skipped when every corner is
	 * fully transparent. */
	private static void quad(GuiGraphics g, RenderType type, float x1, float y1,
			float x2, float y2, float x3, float y3, float x4, float y4,
			int a, int b, int c, int d) {
		// OR-ing the four colours leaves a zero top byte only when every alpha is zero.
		if ((a | b | c | d) >>> 24 == 0) return;
		VertexConsumer vertices = g.bufferSource().getBuffer(type);
		Matrix4f pose = g.pose().last().pose();
		vertices.addVertex(pose, x1, y1, 0).setColor(a);
		vertices.addVertex(pose, x2, y2, 0).setColor(b);
		vertices.addVertex(pose, x3, y3, 0).setColor(c);
		vertices.addVertex(pose, x4, y4, 0).setColor(d);
	}

	private static void line(GuiGraphics g, RenderType type, float fromX, float fromY,
			float toX, float toY, float width, int argb) {
		float dx = toX - fromX, dy = toY - fromY;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		if (length < 0.001f) return;
		float nx = -dy / length * width / 2f;
		float ny = dx / length * width / 2f;
		quad(g, type, fromX + nx, fromY + ny, fromX - nx, fromY - ny,
				toX - nx, toY - ny, toX + nx, toY + ny, argb, argb, argb, argb);
	}

	private static int argb(int rgb, float alpha) {
		return ((int) (Mth.clamp(alpha, 0f, 1f) * 255f) << 24) | (rgb & 0xFFFFFF);
	}

	/** Draws the card's name, each letter scrambled in the alt font until its
	 * turn to settle; eye cards jitter the scrambled letters. Returns the age at
	 * which the whole name has settled. */
	private static float decipher(GuiGraphics g, Card c, float age, float alpha) {
		Font font = Minecraft.getInstance().font;
		String target = c.name.getString();
		float begin = 330f;
		// Each letter settles 18..45 ms after the last, about 700 ms for the whole name: 10
		// letters take 45 ms each, 50 letters 18 ms each.
		float step = Math.max(18f, Math.min(45f, 700f / Math.max(1, target.length())));
		float settled = begin + step * target.length();
		// Until 60 ms before the first letter settles, nothing is drawn but the settle time is
		// still returned for the detail timing.
		if (age < begin - 60f) return settled;

		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(0f, 38f, 0f);
		pose.scale(1.5f, 1.5f, 1f);
		float x = -font.width(target) / 2f;
		for (int i = 0; i < target.length(); i++) {
			char ch = target.charAt(i);
			float characterWidth = font.width(String.valueOf(ch));
			float settledAt = begin + step * i;
			if (ch == ' ') {
				x += characterWidth;
				continue;
			}
			if (age < settledAt) {
				// The scrambled letter changes every 70 ms and differs by position and by the real
				// character.
				int seed = (int) (age / 70f) * 31 + i * 17 + ch;
				char alien = (char) ('a' + Math.floorMod(seed, 26));
				Component shown = Component.literal(String.valueOf(alien))
						.withStyle(Style.EMPTY.withFont(ALT));
				float glyphWidth = font.width(shown);
				float warmth = Mth.clamp(1f - (settledAt - age) / 300f, 0.25f, 1f);
				// Eye cards shiver their unsettled letters by half a pixel.
				float jx = 0, jy = 0;
				if (c.kind == Kind.EYE) {
					int grain = (int) (age / 45f) * 7 + i * 13;
					jx = (Math.floorMod(grain, 3) - 1) * 0.5f;
					jy = (Math.floorMod(grain / 3, 3) - 1) * 0.5f;
				}
				text(g, shown, x + (characterWidth - glyphWidth) / 2f + jx, jy,
						c.color(), warmth * 0.75f * alpha);
			} else {
				float gleamAge = age - settledAt;
				float gleam = Mth.clamp(1f - gleamAge / 160f, 0f, 1f);
				text(g, Component.literal(String.valueOf(ch)), x, 0f,
						mix(c.pale(), WHITE, gleam), alpha);
			}
			x += characterWidth;
		}
		pose.popPose();
		return settled;
	}

	private static void burst(float nx, float ny, Card c, float sc) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		RandomSource random = level.random;

		// Demon eyes get their own burst.
		if (c.kind == Kind.EYE) {
			demonBurst(nx, ny, sc, random);
			return;
		}
		for (int i = 0; i < 30 && BITS.size() < 220; i++) {
			float a = (float) (random.nextFloat() * Math.PI * 2);
			float speed = (60f + 150f * random.nextFloat()) * sc;
			Bit spark = new Bit(Bit.SPARK, i % 3 == 0 ? WHITE : c.pale(),
					nx, ny, 0.55f + 0.5f * random.nextFloat(), 3f + 3f * random.nextFloat());
			spark.vx = (float) Math.cos(a) * speed;
			spark.vy = (float) Math.sin(a) * speed;
			BITS.add(spark);
		}
		for (int i = 0; i < 8 && BITS.size() < 220; i++) {
			float a = (float) (random.nextFloat() * Math.PI * 2);
			float dist = (30f + 55f * random.nextFloat()) * sc;
			Bit star = new Bit(Bit.STAR, c.pale(), nx + (float) Math.cos(a) * dist,
					ny + (float) Math.sin(a) * dist * 0.7f,
					0.6f + 0.8f * random.nextFloat(), 7f + 5f * random.nextFloat());
			star.age = -0.3f * random.nextFloat();
			BITS.add(star);
		}
	}

	// ---- The insight jewel -----------------------------------------------------------

	private static void insightPlate(GuiGraphics g, long now, float x, float y, float dt) {
		if (insightStart < 0) return;

		long idle = now - insightTouched;
		float in = Mth.clamp((now - insightStart) / 220f, 0f, 1f);
		float out = Mth.clamp((idle - INSIGHT_HOLD) / 320f, 0f, 1f);
		// The plate rests only after fading out with no motes pending or in flight, so late motes
		// still reach it.
		if (out >= 1f && pendingMotes == 0 && BITS.stream().noneMatch(b -> b.kind == Bit.MOTE)) {
			insightStart = -1L; // full rest: free until the next delta
			return;
		}

		float slide = -110f * (1f - backOut(in)) - 110f * easeIn(out);
		float alpha = Math.min(1f, in * 1.6f) * (1f - out);
		if (alpha <= 0.02f) return;

		// Draw through the HUD layout when it is active; otherwise at the plain
		// position, if the element is shown.
		try (HudLayout.Scope e = HudLayout.screenBlocks() ? null
				: HudLayout.at(g, HudElements.INSIGHT_PLATE, x, y, 98, 22)) {
			// A null scope draws only if the element is shown; try-with-resources tolerates a null
			// resource.
			if (e == null ? !HudLayout.shown(HudElements.INSIGHT_PLATE) : !e.shown()) return;
			insightPlate(g, now, x, y, slide, idle, alpha);
		}
	}

	// Frame, emblem, count and delta, drawn at the plate's sliding offset.
	private static void insightPlate(GuiGraphics g, long now, float x, float y,
			float slide, long idle, float alpha) {
		Font font = Minecraft.getInstance().font;
		// A loss makes the plate shiver and flush red for a moment.
		float shake = insightLoss
				? 2.2f * Mth.clamp(1f - idle / 380f, 0f, 1f) * Mth.sin(idle * 0.09f) : 0f;
		int edge = insightLoss && idle < 900
				? mix(GOLD, RED, Mth.clamp(1f - (idle - 350) / 550f, 0f, 1f)) : GOLD;

		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(x + slide + shake, y, 0f);

		int frame = (int) (alpha * 255) << 24 | mix(0x6E5A43, edge, 0.35f + 0.65f * pulse);
		ArcanaDraw.frame(g, 0, 0, 98, 22, (int) (alpha * 230) << 24 | 0x100E19, frame);

		// the emblem: a halo and a slowly turning sigil, flaring with each pulse
		float halo = 0.45f + 0.55f * pulse;
		sprite(g, "light_orb", -3f - 6f * pulse, -3f - 6f * pulse,
				28f + 12f * pulse, 28f + 12f * pulse,
				edge, halo * alpha, true);
		pose.pushPose();
		pose.translate(11f, 11f, 0f);
		spin(g, "sigil", 9f + 1.5f * pulse,
				(float) ((now - insightStart) * 0.0012) + pulse, edge,
				(0.7f + 0.3f * pulse) * alpha, true);
		sprite(g, "glyph_star", -5f, -5f, 10f, 10f, mix(edge, WHITE, 0.5f * pulse),
				alpha, true);
		if (pulse > 0.05f) {
			spin(g, "ring", 8f + 14f * (1f - pulse), 0f, edge, pulse * 0.8f * alpha, true);
		}
		pose.popPose();

		text(g, Component.translatable("arcana.hud.revelation.insight"), 24f, 3f, 0x99929F, alpha);

		// the number itself, ratcheting; the delta floats up and vanishes
		int value = displayed(now);
		String shown = String.valueOf(value);
		text(g, shown, 24f, 12f, mix(0xE4DDD3, edge, 0.6f), alpha);

		long gone = now - deltaAt;
		if (deltaValue != 0 && gone < 1900) {
			String delta = (deltaValue > 0 ? "+" : "-") + Math.abs(deltaValue);
			float f = gone / 1900f;
			float a = Mth.clamp((1f - f) * 2.2f, 0f, 1f);
			// Loss floats DOWN from the number it took: up would read as a gain.
			float rise = deltaValue > 0 ? -6f * easeOut(f) : 7f * easeOut(f);
			// and it is born large
			float punch = 1f + 0.5f * Mth.clamp(1f - gone / 220f, 0f, 1f);
			pose.pushPose();
			pose.translate(30 + font.width(shown), 12f + rise, 0f);
			pose.scale(punch, punch, 1f);
			text(g, delta, 0, 0, deltaValue > 0 ? PALE_GOLD : RED, a * alpha);
			pose.popPose();
		}

		pose.popPose();
	}

	// ---- Flying bits ------------------------------------------------------------------

	private static void bits(GuiGraphics g, float dt, float px, float py) {
		PoseStack pose = g.pose();
		long now = Util.getMillis();
		for (var it = BITS.iterator(); it.hasNext();) {
			Bit b = it.next();
			b.age += dt;
			// Negative age is a staggered start; the bit neither moves nor draws yet.
			if (b.age < 0) continue;
			float t = b.age / b.life;

			if (b.kind == Bit.MOTE) {
				if (t >= 1f) {
					it.remove();
					pulse = 1f;
					// Each arrival chimes a little higher, up to five, not too close together.
					if (chimes < 5 && now - lastChime > 55) {
						sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f + 0.12f * chimes++, 0.5f);
						lastChime = now;
					}
					continue;
				}
				// Accelerate along the bowed curve, trailing fading copies behind.
				float e = (float) Math.pow(t, 1.7);
				for (int trail = 5; trail >= 0; trail--) {
					float backoff = trail * 0.03f;
					// Trail copies sit slightly behind on the curve, clamped so none lands before
					// the start.
					float te = Math.max(0f, e - backoff);
					float mx = bezier(b.fromX, b.bendX, px, te);
					float my = bezier(b.fromY, b.bendY, py, te);
					float s = b.size * (1f - trail * 0.14f);
					float a = Math.min(1f, t * 5f) * (1f - trail * 0.16f);
					sprite(g, "light_orb", mx - s / 2f, my - s / 2f, s, s, b.color, a, true);
				}
			} else if (t >= 1f) {
				it.remove();
			} else if (b.kind == Bit.SPARK) {
				b.x += b.vx * dt;
				b.y += b.vy * dt;
				// gravity and drag, so fast bursts hang for a moment and fall
				float keep = (float) Math.pow(0.08, dt);
				b.vx *= keep;
				b.vy = b.vy * keep + 30f * dt;
				float s = b.size * (1f - t * 0.6f);
				sprite(g, "light_orb", b.x - s / 2f, b.y - s / 2f, s, s, b.color, (1f - t) * (1f - t), true);
			} else if (b.kind == Bit.SHARD) {
				b.x += b.vx * dt;
				b.y += b.vy * dt;
				b.vy += 300f * dt;
				b.vx *= (float) Math.pow(0.4, dt);
				b.angle += b.spin * dt;
				// each shard is a thin spinning sliver
				pose.pushPose();
				pose.translate(b.x, b.y, 0f);
				pose.mulPose(Axis.ZP.rotation(b.angle));
				int a = (int) (255f * (1f - t));
				if (a > 0x04) {
					g.fill((int) -b.size, -1, (int) b.size, 1, (a << 24) | b.color);
				}
				pose.popPose();
			} else if (b.kind == Bit.EMBER) {
				// drifts up, swaying and flickering, cooling to nothing
				b.x += (b.vx + Mth.sin(b.age * 2.7f + b.spin) * 9f) * dt;
				b.y += b.vy * dt;
				b.vy -= 7f * dt;
				float flicker = 0.7f + 0.3f * Mth.sin(b.age * 17f + b.spin * 5f);
				float s = b.size * (1f - t * 0.5f);
				sprite(g, "light_orb", b.x - s / 2f, b.y - s / 2f, s, s, b.color,
						Math.min(1f, t * 8f) * (1f - t) * flicker, true);
			} else {
				float twinkle = Mth.sin((float) Math.PI * t);
				sprite(g, "glyph_star", b.x - b.size / 2f * twinkle, b.y - b.size / 2f * twinkle,
						b.size * twinkle, b.size * twinkle, b.color, twinkle, true);
			}
		}
	}

	// ---- Texture plumbing -------------------------------------------------------------

	private static void sprite(GuiGraphics g, String name, float x, float y, float w, float h,
			int tint, float alpha, boolean additive) {
		frame(g, arcane(name), x, y, w, h, 0, 0, 1, 1, 1, 1, tint, alpha, additive);
	}

	private static void frame(GuiGraphics g, String name, float x, float y, float w, float h,
			int u, int v, int rw, int rh, int tw, int th, int tint, float alpha, boolean additive) {
		frame(g, arcane(name), x, y, w, h, u, v, rw, rh, tw, th, tint, alpha, additive);
	}

	private static ResourceLocation arcane(String name) {
		return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
	}

	private static void frame(GuiGraphics g, ResourceLocation sheet, float x, float y, float w, float h,
			int u, int v, int rw, int rh, int texW, int texH, int tint, float alpha, boolean additive) {
		// Nearly invisible or sub-pixel sprites are skipped before touching blend state.
		if (alpha <= 0.01f || w <= 0.5f || h <= 0.5f) return;
		RenderSystem.enableBlend();
		if (additive) {
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE);
		} else {
			RenderSystem.defaultBlendFunc();
		}
		g.setColor(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f,
				Math.min(1f, alpha));
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(x, y, 0f);
		// The blit is drawn at 64×64 and scaled, so fractional sizes and positions are possible.
		pose.scale(w / 64f, h / 64f, 1f);
		g.blit(sheet, 0, 0, 64, 64, u, v, rw, rh, texW, texH);
		pose.popPose();
		// Tint and blend are reset after each sprite so they never carry into the next draw.
		g.setColor(1f, 1f, 1f, 1f);
		RenderSystem.defaultBlendFunc();
	}

	private static void spin(GuiGraphics g, String name, float radius, float angle,
			int tint, float alpha, boolean additive) {
		spin(g, arcane(name), radius, angle, tint, alpha, additive);
	}

	private static void spin(GuiGraphics g, ResourceLocation sheet, float radius, float angle,
			int tint, float alpha, boolean additive) {
		if (radius <= 0.5f) return;
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.mulPose(Axis.ZP.rotation(angle));
		frame(g, sheet, -radius, -radius, radius * 2f, radius * 2f, 0, 0, 1, 1, 1, 1,
				tint, alpha, additive);
		pose.popPose();
	}

	private static void icon(GuiGraphics g, String name, float size, float alpha, int bookTint) {
		sprite(g, "icon_" + name, -size / 2f, -size / 2f, size, size,
				name.equals("book") ? bookTint : WHITE, alpha, false);
	}

	private static void text(GuiGraphics g, String value, float x, float y, int tint, float alpha) {
		text(g, Component.literal(value), x, y, tint, alpha);
	}

	private static void text(GuiGraphics g, Component value, float x, float y, int tint, float alpha) {
		int a = (int) (255f * Math.min(1f, alpha));
		if (a < 0x05) return;
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(x, y, 0f);
		g.drawString(Minecraft.getInstance().font, value, 0, 0, (a << 24) | (tint & 0xFFFFFF), true);
		pose.popPose();
	}

	/** "EYE II" → "E Y E   I I": the awakening stamp, letterspaced. */
	private static String spaced(String word) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < word.length(); i++) {
			if (i > 0) out.append(' ');
			out.append(word.charAt(i));
		}
		return out.toString();
	}

	/** Inverse of spaced(), for the debug readout; other text is returned as is. */
	private static String unspaced(String value) {
		// Only text with a space at every odd index counts as spaced; anything else is returned
		// unchanged.
		for (int i = 1; i < value.length(); i += 2) {
			if (value.charAt(i) != ' ') return value;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i += 2) out.append(value.charAt(i));
		return out.toString();
	}

	private static void sound(SoundEvent event, float pitch, float volume) {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
	}

	// ---- Math -------------------------------------------------------------------------

	private static float bezier(float a, float b, float c, float t) {
		float u = 1f - t;
		return u * u * a + 2f * u * t * b + t * t * c;
	}

	private static float easeOut(float t) {
		return 1f - (1f - t) * (1f - t) * (1f - t);
	}

	private static float easeIn(float t) {
		return t * t * t;
	}

	private static float backOut(float t) {
		float c = 1.70158f;
		float u = t - 1f;
		// The standard back-out ease: reaches 1 at t=1 after overshooting to about 1.1 near t=0.6.
		return 1f + (c + 1f) * u * u * u + c * u * u;
	}

	private static int mix(int a, int b, float k) {
		k = Mth.clamp(k, 0f, 1f);
		int r = (int) Mth.lerp(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
		int green = (int) Mth.lerp(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
		int blue = (int) Mth.lerp(k, a & 0xFF, b & 0xFF);
		return (r << 16) | (green << 8) | blue;
	}

	// ---- Observation --------------------------------------------------------------------

	/** Snapshot of the current card, the queue and the insight plate. */
	public static Map<String, Object> debug() {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		long now = Util.getMillis();
		if (card != null) {
			LinkedHashMap<String, Object> c = new LinkedHashMap<>();
			c.put("kind", card.kind.name());
			// English, so the readout is the same under any menu language.
			c.put("label", unspaced(ArcanaText.english(card.label)));
			c.put("name", ArcanaText.english(card.name));
			c.put("icons", card.icons);
			c.put("age", now - card.start);
			if (card.kind == Kind.EYE) {
				c.put("eye", card.eye);
				c.put("beats", card.beats);
			}
			out.put("card", c);
		}
		out.put("queued", QUEUE.stream().map(cd -> ArcanaText.english(cd.name)).toList());
		out.put("eyesWaiting", EYES.size());
		if (insightStart >= 0) {
			LinkedHashMap<String, Object> jewel = new LinkedHashMap<>();
			jewel.put("from", rollFrom);
			jewel.put("to", rollTo);
			jewel.put("shown", displayed(now));
			jewel.put("delta", deltaValue);
			jewel.put("loss", insightLoss);
			jewel.put("age", now - insightStart);
			out.put("insight", jewel);
		}
		out.put("bits", BITS.size());
		out.put("cardsShown", cardsShown);
		out.put("insightEvents", insightEvents);
		return out;
	}
}
