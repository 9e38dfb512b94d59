package dev.arcana.magic.localenchanter.client;

import dev.arcana.magic.localenchanter.EnchanterAltar;
import dev.arcana.magic.localenchanter.LocalEnchanterContent;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.joml.Vector3f;

/** Client wiring for the local enchanter: renderer and screen bindings, the per-altar animation state, and shared helpers. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LocalEnchanterClient {

   static final String FEATURE = "Local Enchanter (effects)";

   /** Radius around the player in which altars are animated. */
   static final double RANGE = 64.0;

   /** Height of the offering item above the altar's base. */
   static final double ITEM_HEIGHT = 0.98;

   private LocalEnchanterClient() {
   }

   @SubscribeEvent
   public static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
      ev.registerEntityRenderer(LocalEnchanterContent.ALTAR, EnchanterAltarRenderer::new);
   }

   @SubscribeEvent
   public static void screens(RegisterMenuScreensEvent ev) {
      ev.register(LocalEnchanterContent.MENU, LocalEnchanterScreen::new);
   }

   // -- Per-altar animation state ----------------------------------

   /** One live altar's presentation: the particle bookkeeping and the book's draw state. */
   static final class AltarState {
      // The displayed phase, its start tick, and the local tick it was anchored at.
      int phase = -1;
      int phaseStart = Integer.MIN_VALUE;
      double phaseAt;
      // Set once the closing effect has played.
      boolean closing;
      // Book animation state.
      int bookTime;
      float flip, oFlip, flipT, flipA, open, oOpen;
      // The render clock: frame-time accumulators of surge-scaled rates, so motion coasts rather than snapping when the rate changes.
      double clock = -1.0;
      double spin, itemSpin, lapisSpin, moteClock, surge;
      // The offering item, and when it last changed (drives the settle pop).
      Item itemKind;
      // Tick-rate memory of what the surface held, for the place and lapis moments.
      Item tickedKind;
      int tickedLapis = -1;
      double itemAt;
      // The derived lines, cached per reveal component.
      Component revealSource;
      List<Line> revealLines = List.of();
      // What the renderer last drew, for the debug dump.
      String renderedItem = "";
      int renderedLapis, renderedLines;
      long renderedAt = -1;

      /** The displayed phase's age: measured on the local anchor while the phase matches, otherwise the server's. */
      double phaseAge(EnchanterAltar altar, float partial) {
         // The local anchor is used only while both the phase and its derived start tick still
         // match what tick() recorded; otherwise the server's age is used until the next tick
         // re-anchors.
         if (this.phase == altar.phase() && this.phaseStart == LocalEnchanterClient.start(altar)) {
            // Clamped at zero so a partial tick before the anchor never yields a negative age.
            return Math.max(0.0, altar.tickCount + partial - this.phaseAt);
         }
         return altar.phaseAge(partial);
      }

      /** Advance the render clock once per frame: surge jumps up to the target at once and eases back down exponentially. */
      void animate(double now, double target, double charge) {
         // The first call after a reset has no previous frame, so it advances nothing; later gaps
         // are capped at 4 so a stall or a long frame does not fling the accumulators forward in
         // one step.
         double dt = this.clock < 0.0 ? 0.0 : Math.clamp(now - this.clock, 0.0, 4.0);
         this.clock = now;
         // Surge rises to the target immediately but decays with rate 0.3 per unit of elapsed
         // time; for example, with dt 1 the gap shrinks by about 26 percent per frame.
         this.surge = target >= this.surge ? target : this.surge + (target - this.surge) * (1.0 - Math.exp(-dt * 0.3));
         this.spin += dt * (0.012 + 0.2 * this.surge);
         this.itemSpin += dt * (0.045 + 0.5 * this.surge);
         this.lapisSpin += dt * (0.06 + 0.4 * charge);
         this.moteClock += dt * (1.0 + 0.8 * this.surge);
      }

      /** The offering's settle pop: a back-out ease over 6 ticks whenever the item kind changes; during a burst it starts already finished. */
      double itemPop(ItemStack item, double now, boolean bursting) {
         Item kind = item.isEmpty() ? null : item.getItem();
         if (kind != this.itemKind) {
            this.itemKind = kind;
            // Back-dating by 8 ticks puts the pop past its 6-tick span, so an item that appears
            // during the burst is drawn already settled instead of popping.
            this.itemAt = bursting ? now - 8.0 : now;
         }
         return backOut(Math.clamp((now - this.itemAt) / 6.0, 0.0, 1.0));
      }

      float open(float partial) {
         return Mth.lerp(partial, this.oOpen, this.open);
      }

      float flip(float partial) {
         return Mth.lerp(partial, this.oFlip, this.flip);
      }

      /** The derived lines for this reveal, recomputed only when the source component changes. */
      List<Line> reveal(Component source) {
         if (source != this.revealSource) {
            this.revealSource = source;
            this.revealLines = LocalEnchanterClient.lines(source);
         }
         return this.revealLines;
      }
   }

   private static final Map<Integer, AltarState> STATES = new HashMap<>();

   private static final RandomSource RANDOM = RandomSource.create();

   private static ClientLevel level;

   /** Client ticks counted while a level and player are present and the game is not paused. */
   private static long ticks;

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut ev) {
      Guard.always(FEATURE, LocalEnchanterClient::clear);
   }

   private static void clear() {
      STATES.clear();
      level = null;
   }

   static AltarState state(EnchanterAltar altar) {
      return STATES.computeIfAbsent(altar.getId(), id -> new AltarState());
   }

   static long ticks() {
      return ticks;
   }

   // -- Effect tick ------------------------------------------------

   /** The animation tick: scan nearby altars and drive their particles, phase cues, and book state from their synced state. Presentation only, like every effect here. */
   @SubscribeEvent
   public static void tick(ClientTickEvent.Post ev) {
      Guard.run(FEATURE, LocalEnchanterClient::tickGuarded);
   }

   private static void tickGuarded() {
      Minecraft mc = Minecraft.getInstance();
      // A level change, including a disconnect to no level, discards every state, because entity
      // ids from the old level may be reused by unrelated altars.
      if (mc.level != level) {
         STATES.clear();
         level = mc.level;
      }
      // Nothing animates while the world is frozen: the clocks hold where they are.
      if (level == null || mc.player == null || mc.isPaused()) {
         return;
      }
      ticks++;
      HashSet<Integer> seen = new HashSet<>();
      for (EnchanterAltar altar : level.getEntitiesOfClass(EnchanterAltar.class, mc.player.getBoundingBox().inflate(RANGE))) {
         if (!altar.isAlive()) {
            continue;
         }
         seen.add(altar.getId());
         tick(level, altar, state(altar));
      }
      // States of altars that died or left range are dropped here, so the map never outgrows the
      // altars currently in range.
      STATES.keySet().retainAll(seen);
   }

   /** The tick the current phase started at, derived from the altar's age and phase age. */
   private static int start(EnchanterAltar altar) {
      // Rounding absorbs the fractional drift between the two synced values, so the start stays
      // stable from tick to tick and only a real restart changes it.
      return Math.round(altar.age(0.0F) - altar.phaseAge(0.0F));
   }

   /** One altar per tick: phase cues, the lapis cue, the place, and the ambient motes. */
   private static void tick(ClientLevel level, EnchanterAltar altar, AltarState s) {
      int phase = altar.phase();
      int start = start(altar);
      boolean first = s.phase < 0;
      // On a new or restarted phase, re-anchor the local phase clock to the synced age.
      if (first || phase != s.phase || start != s.phaseStart) {
         double age = altar.phaseAge(0.0F);
         s.phaseAt = altar.tickCount - age;
         s.phase = phase;
         s.phaseStart = start;
         // The reveal phase opens with a burst, only when it was entered just now.
         if (phase == 2 && age < 4.0 && !altar.closing()) {
            burst(level, altar);
         }
         // A freshly spawned altar gets its forming effect.
         if (first && altar.age(0.0F) < 10.0F) {
            formed(level, altar);
         }
      }
      // The closing flag is never cleared, so the dispel plays at most once per tracked state; a
      // fresh state is made only when the altar leaves range or the level changes.
      if (altar.closing() && !s.closing) {
         s.closing = true;
         vanish(level, altar);
      }

      laid(level, altar, s);
      book(altar, s);
      ambient(level, altar, s);
   }

   /** The moments around the offering: a fresh item gets a ring of glyphs, and a rising synced lapis count gets a blue puff. */
   private static void laid(ClientLevel level, EnchanterAltar altar, AltarState s) {
      ItemStack item = altar.item();
      Item kind = item.isEmpty() ? null : item.getItem();
      // The count is capped at 3, so additions past three never produce a puff.
      int lapis = Math.min(altar.lapis(), 3);
      boolean settled = !altar.closing() && altar.presence(0.0F) >= 0.5F;
      double x = altar.getX(), y = altar.getY() + ITEM_HEIGHT, z = altar.getZ();
      boolean bursting = altar.phase() == 2 && altar.phaseAge(0.0F) < 4.0F;
      // The glyph ring is skipped during the burst so it does not overlap the burst's own
      // converging ring; tickedKind is still updated below, so the item is not celebrated later
      // either.
      if (kind != s.tickedKind && kind != null && settled && !bursting) {
         for (int i = 0; i < 10; i++) {
            double a = i * (float)(Math.PI * 2) / 10.0F;
            double r = 0.55 + RANDOM.nextDouble() * 0.25;
            glyph(level, x, y, z, x + Math.cos(a) * r, y - 0.2 + RANDOM.nextDouble() * 0.4, z + Math.sin(a) * r);
         }
      }
      // A tickedLapis of -1 means nothing has been observed yet, so the lapis already present on
      // the first tick does not trigger a puff.
      if (s.tickedLapis >= 0 && lapis > s.tickedLapis && settled && altar.phase() != 2) {
         DustParticleOptions blue = new DustParticleOptions(new Vector3f(0.36F, 0.50F, 1.0F), 0.7F);
         for (int i = 0; i < 8; i++) {
            double a = RANDOM.nextDouble() * (float)(Math.PI * 2);
            level.addParticle(blue, x + Math.cos(a) * 0.42, y - 0.1 + RANDOM.nextGaussian() * 0.05, z + Math.sin(a) * 0.42, 0.0, 0.02, 0.0);
         }
      }
      s.tickedKind = kind;
      s.tickedLapis = lapis;
   }

   /** The book's animation: open/close easing and the turning page, driven by the altar's synced presence and phase. */
   private static void book(EnchanterAltar altar, AltarState s) {
      s.oOpen = s.open;
      s.oFlip = s.flip;
      s.bookTime++;
      boolean shown = !altar.closing() && altar.presence(0.0F) > 0.25F;
      // The book opens over 10 ticks and closes over about 7, since the closing step of 0.14 is
      // larger.
      s.open = Mth.clamp(s.open + (shown ? 0.1F : -0.14F), 0.0F, 1.0F);
      // The flip wanders toward a fresh target; charging scribbles, the reveal turns slowly.
      int phase = altar.phase();
      boolean charging = phase == 1;
      // While charging, the target moves every second tick; otherwise it moves only with the book
      // mostly open, on about 1 tick in 40, or 1 in 80 during the reveal.
      if (charging ? s.bookTime % 2 == 0 : s.open > 0.5F && RANDOM.nextInt(phase == 2 ? 80 : 40) == 0) {
         float prev = s.flipT;
         int span = charging ? 6 : 4;
         // The loop retries until the target actually moves, since the two random draws can
         // cancel; with a span of at least 2 a nonzero step always remains possible, so the loop
         // ends.
         do {
            s.flipT += RANDOM.nextInt(span) - RANDOM.nextInt(span);
         } while (s.flipT == prev);
      }
      float limit = charging ? 0.5F : 0.2F;
      // The per-tick pull toward the target is capped at 0.5 while charging and 0.2 otherwise,
      // which gives the fast scribble versus the slow turn.
      float goal = Mth.clamp((s.flipT - s.flip) * 0.4F, -limit, limit);
      // A smoothing factor of 0.9 lets the flip velocity follow the capped goal almost at once
      // while still softening sudden reversals.
      s.flipA += (goal - s.flipA) * 0.9F;
      s.flip += s.flipA;
   }

   // -- Ambient effects ----------------------------------------------------

   /** The ambient motes: one on about a third of ticks, five per tick while charging, none early in the reveal, plus occasional end rods through the reveal's first 55 ticks. */
   private static void ambient(ClientLevel level, EnchanterAltar altar, AltarState s) {
      if (altar.closing() || altar.presence(0.0F) < 0.5F) {
         return;
      }
      double x = altar.getX(), y0 = altar.getY(), z = altar.getZ(), y = y0 + ITEM_HEIGHT;
      int phase = altar.phase();
      double age = altar.phaseAge(0.0F);
      int motes = switch (phase) {
         case 1 -> 5;
         // The first 20 ticks of the reveal stay free of motes so the burst reads on its own.
         case 2 -> age < 20.0 ? 0 : (RANDOM.nextInt(3) == 0 ? 1 : 0);
         default -> RANDOM.nextInt(3) == 0 ? 1 : 0;
      };
      for (int i = 0; i < motes; i++) {
         // Each mote targets a random point on the altar's far side.
         double a = aside(altar);
         double r = 0.75 + RANDOM.nextDouble() * 0.6;
         double sx = x + Math.cos(a) * r, sy = y0 - 0.1 + RANDOM.nextDouble() * 1.2, sz = z + Math.sin(a) * r;
         glyph(level, x, y, z, sx, sy, sz);
      }
      if (phase == 2 && age < 55.0 && ticks % 4 == 0) {
         level.addParticle(ParticleTypes.END_ROD, x + RANDOM.nextGaussian() * 0.16, y + 0.05 + RANDOM.nextDouble() * 0.2, z + RANDOM.nextGaussian() * 0.16, 0.0, 0.012 + RANDOM.nextDouble() * 0.01, 0.0);
      }
   }

   /** A random angle around the direction opposite the altar's yaw-derived heading, jittered by up to 0.7 pi either way. */
   private static double aside(EnchanterAltar altar) {
      double yaw = Math.toRadians(altar.getYRot());
      // This turns the yaw into the angle of a direction in the horizontal plane; adding pi below
      // points the result the opposite way.
      double right = Math.atan2(Math.cos(yaw), -Math.sin(yaw));
      // The spread of 1.4 pi around that direction leaves a 0.6 pi gap centered on the heading, so
      // nothing spawns on that side.
      return right + Math.PI + (RANDOM.nextDouble() - 0.5) * Math.PI * 1.4;
   }

   /** A single glyph mote: vanilla's enchanting-table particle, spawned 1.2 above the given point, with the displacement to the target as its velocity. */
   private static void glyph(ClientLevel level, double ax, double ay, double az, double tx, double ty, double tz) {
      double sx = ax, sy = ay + 1.2, sz = az;
      // The ENCHANT particle treats the velocity as an offset to its target, so passing the
      // displacement makes the mote arrive at the target point.
      level.addParticle(ParticleTypes.ENCHANT, sx, sy, sz, tx - sx, ty - sy, tz - sz);
   }

   /** The reveal's burst at the offering: a flash, a scatter of end rods, and a ring of glyphs converging on the item. */
   private static void burst(ClientLevel level, EnchanterAltar altar) {
      double x = altar.getX(), y = altar.getY() + ITEM_HEIGHT + 0.1, z = altar.getZ();
      level.addParticle(ParticleTypes.FLASH, x, y, z, 0.0, 0.0, 0.0);
      for (int i = 0; i < 18; i++) {
         double a = aside(altar);
         // The vertical factor runs from -0.25 to 0.65, so most end rods fly upward and a few dip
         // slightly.
         double r = RANDOM.nextDouble() * 0.9 - 0.25;
         double speed = 0.12 + RANDOM.nextDouble() * 0.12;
         level.addParticle(ParticleTypes.END_ROD, x, y, z, Math.cos(a) * speed, r * speed, Math.sin(a) * speed);
      }
      for (int i = 0; i < 28; i++) {
         double a = aside(altar);
         double r = 0.7 + RANDOM.nextDouble() * 0.8;
         double sx = x + Math.cos(a) * r, sy = y + (RANDOM.nextDouble() - 0.3) * 0.6 + 1.2, sz = z + Math.sin(a) * r;
         level.addParticle(ParticleTypes.ENCHANT, sx, sy, sz, x - sx, y - sy, z - sz);
      }
   }

   /** The spawn-in: glyph motes head out from above the base toward points low around it. */
   private static void formed(ClientLevel level, EnchanterAltar altar) {
      double x = altar.getX(), y0 = altar.getY(), z = altar.getZ();
      for (int i = 0; i < 18; i++) {
         double a = aside(altar);
         double r = 1.1 + RANDOM.nextDouble() * 0.5;
         double sx = x + Math.cos(a) * r, sz = z + Math.sin(a) * r, sy = y0 + 0.15;
         glyph(level, x, sy, z, sx, y0 + RANDOM.nextDouble() * 0.6, sz);
      }
   }

   /** The dispel: a ring of end rods around the base drifting outward and up, the counterpart to {@link #formed}. */
   private static void vanish(ClientLevel level, EnchanterAltar altar) {
      double x = altar.getX(), y = altar.getY() + 0.2, z = altar.getZ();
      for (int i = 0; i < 12; i++) {
         double a = i * (float)(Math.PI * 2) / 12.0F;
         double sx = x + Math.cos(a) * 0.8, sz = z + Math.sin(a) * 0.8;
         level.addParticle(ParticleTypes.END_ROD, sx, y, sz, Math.cos(a) * 0.02, 0.03 + RANDOM.nextDouble() * 0.03, Math.sin(a) * 0.02);
      }
   }

   // -- Helpers -------------------

   /** One derived line: the text, and whether it carries a curse. */
   public record Line(Component text, boolean curse) {
   }

   /** The reveal split into lines at its newlines, each run keeping its style without color; a line containing legacy-red text is marked as a curse, and blank lines are dropped. */
   public static List<Line> lines(Component reveal) {
      ArrayList<Line> lines = new ArrayList<>();
      if (reveal == null) {
         return lines;
      }
      // Walk the styled runs in order, ending a line at every line break.
      MutableComponent[] current = {Component.empty()};
      boolean[] curse = {false};
      TextColor red = TextColor.fromLegacyFormat(ChatFormatting.RED);
      // The shared arrays carry the current line and its curse flag out of the visitor lambda;
      // returning empty keeps the visit going through every run.
      reveal.visit((style, part) -> {
         // A limit of -1 keeps trailing empty pieces, so a run ending in a newline still closes
         // its line.
         String[] pieces = part.split("\n", -1);
         for (int i = 0; i < pieces.length; i++) {
            if (i > 0) {
               add(lines, current[0], curse[0]);
               current[0] = Component.empty();
               curse[0] = false;
            }
            if (pieces[i].isEmpty()) {
               continue;
            }
            // A red run marks its line as a curse; the color itself is dropped.
            if (red != null && red.equals(style.getColor())) {
               curse[0] = true;
            }
            // Each run keeps its other styling while its color is removed; a line is marked as a
            // curse if any of its runs is red.
            current[0].append(Component.literal(pieces[i]).withStyle(style.withColor((TextColor)null)));
         }
         return Optional.empty();
      }, Style.EMPTY);
      // The text after the last newline is flushed here; add() drops it when it is blank, as it
      // does for every line.
      add(lines, current[0], curse[0]);
      return lines;
   }

   private static void add(List<Line> lines, MutableComponent line, boolean curse) {
      if (!line.getString().isBlank()) {
         lines.add(new Line(line, curse));
      }
   }

   /** The registry id of the stack's item, or blank for an empty stack. */
   static String id(ItemStack stack) {
      // A blank result stands for an empty stack in the debug output.
      return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
   }

   static String phaseName(EnchanterAltar altar) {
      String name = switch (altar.phase()) {
         case 1 -> "charging";
         // The first 10 ticks of the reveal are reported as the burst.
         case 2 -> altar.phaseAge(0.0F) < 10.0F ? "burst" : "reveal";
         default -> altar.closing() ? "closing" : altar.presence(0.0F) < 1.0F ? "forming" : "idle";
      };
      return name;
   }

   /** Back-out easing: overshoots slightly past 1 before settling. */
   static double backOut(double x) {
      double u = x - 1.0;
      // At x = 0 this gives 0 and at x = 1 it gives 1; in between the cubic overshoots, peaking
      // near 1.1 around x = 0.8, which is the settle pop.
      return 1.0 + 2.70158 * u * u * u + 1.70158 * u * u;
   }

   /** Debug payload: the nearest in-range altar's presentation state, the open enchanter screen, and the nearby count. */
   public static Map<String, Object> debug() {
      LinkedHashMap<String, Object> out = new LinkedHashMap<>();
      Minecraft mc = Minecraft.getInstance();
      EnchanterAltar altar = null;
      int count = 0;
      if (mc.level != null && mc.player != null) {
         for (EnchanterAltar candidate : mc.level.getEntitiesOfClass(EnchanterAltar.class, mc.player.getBoundingBox().inflate(RANGE))) {
            count++;
            if (altar == null || candidate.distanceToSqr(mc.player) < altar.distanceToSqr(mc.player)) {
               altar = candidate;
            }
         }
      }
      out.put("altars", count);
      if (altar != null) {
         AltarState s = STATES.get(altar.getId());
         LinkedHashMap<String, Object> a = new LinkedHashMap<>();
         a.put("id", altar.getId());
         a.put("position", List.of(altar.getX(), altar.getY(), altar.getZ()));
         a.put("phase", phaseName(altar));
         a.put("phaseAge", altar.phaseAge(0.0F));
         a.put("presence", altar.presence(0.0F));
         a.put("closing", altar.closing());
         a.put("option", altar.option());
         a.put("power", altar.power());
         a.put("tier", altar.tier());
         a.put("item", id(altar.item()));
         a.put("lapis", altar.lapis());
         a.put("renderedItem", s == null ? "" : s.renderedItem);
         a.put("renderedLapis", s == null ? 0 : s.renderedLapis);
         a.put("renderedLines", s == null ? 0 : s.renderedLines);
         // A value of -1 means the renderer has not drawn this altar yet.
         a.put("renderedTicksAgo", s == null || s.renderedAt < 0 ? -1L : ticks - s.renderedAt);
         a.put("bookOpen", s == null ? 0.0F : s.open);
         a.put("reveal", altar.reveal().getString());
         a.put("revealLines", lines(altar.reveal()).stream().map(l -> l.text().getString()).toList());
         out.put("nearest", a);
      }
      out.put("screen", mc.screen instanceof LocalEnchanterScreen screen ? screen.debug() : Map.of("open", false));
      return out;
   }
}
