package dev.arcana.magic.arts.emperor;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Shadow Passage: the caster steps instantly to a spot he can see, preferring dark or
 * covered ground, and may chain further steps while a short window (120 ticks, reset
 * per step) stays open.
 *
 * <ul>
 *   <li>Tier 0: instant steps, up to steps(m) = 1 + m/4 per chain; nearby enemies at
 *       the departure point are darkened.
 *   <li>Tier 1: enemies near the landing are blinded and lose their target, and a
 *       visible ally within 3 blocks is carried along.
 *   <li>Tier 2: sneak-cast = Nightfall, a dome around the caster; re-casting inside it
 *       steps within the dome, and mobs inside keep losing their target; sneak re-cast
 *       ends it.
 * </ul>
 */
@EventBusSubscriber(modid = "arcana")
public final class ShadowPassage {
 private ShadowPassage() {}

 public static final String SPELL = "arcana:shadow_passage";
 public static final int STYLE = 0x132;

 //visual part codes: nightfall dome, step, chain meter, blind puff
 public static final int NIGHT = 0;
 public static final int HOP = 1;
 public static final int SHADOWS = 2;
 public static final int VEIL = 3;
 public static final int CASTER = 0;
 public static final int CARRIED = 1;

 //step visual radii
 public static final double POOL = 1.5;       //caster's step
 public static final double ALLY_POOL = 0.95; //carried ally's step, scaled by its width
 public static final double NIGHT_POOL = 1.1; //steps inside a Nightfall

 //tier 2 Nightfall: dome radius, depth below the center, enemy scan reach, step visual ticks
 public static final double NIGHT_RADIUS = 32;
 public static final double NIGHT_DEPTH = 12;
 static final double NIGHT_REACH = 36;
 public static final int HOP_TICKS = 40;

 static final double SEARCH = 5;      //blocks of slack on the landing search distance
 static final double DARKEN = 6;      //blocks at departure: darkness on enemies up close
 static final double BLIND = 4;       //blocks at the landing: blindness (tier 1)
 static final double CARRY = 3;
 static final int WINDOW = 120;       //ticks to take the next chain step (reset per step)
 static final int DARK_TICKS = 40;
 static final int BLIND_TICKS = 40;
 static final int NIGHT_TICKS = 300;
 static final int NIGHT_GAP = 10;
 //ticks a mob inside a Nightfall stays held after each step
 static final int LOST_TICKS = 20;
 static final int SHADOW_LIGHT = 7;   //a landing counts as shadow at light <= 7
 /** Candidate landings checked for line of sight before giving up. */
 static final int SIGHT_TRIES = 32;

 /** Cast range in blocks: grows with mastery. */
 public static double range(int mastery) { return 24 + 2.0 * mastery; }
 /** Max steps per chain at this mastery (1 + m/4). */
 public static int steps(int mastery) { return 1 + mastery / 4; }

 /** A chosen landing: position, score, light level and open sky. */
 record Spot(Vec3 at, double score, int light, boolean open) {
  /** Under cover, or dark enough. */
  boolean shadow() { return !open || light <= SHADOW_LIGHT; }
 }

 //a scored candidate landing
 private record Place(Vec3 at, double score) {}

 /** A caster's open chain of steps. */
 static final class Run {
  final UUID owner, visual = UUID.randomUUID();
  final ServerLevel level;
  final int mastery, tier, seed, allowed;
  int taken = 1;   //the cast that opened the window is chain step one
  long last;
  ArtsTasks.Task task;

  Run(ServerPlayer p, int mastery, int tier, int seed) {
   owner = p.getUUID(); level = p.serverLevel();
   this.mastery = mastery; this.tier = tier; this.seed = seed;
   allowed = steps(mastery); last = level.getGameTime();
  }
 }

 /** A standing Nightfall: center and clock. */
 static final class Night {
  final UUID owner, visual = UUID.randomUUID();
  final ServerLevel level;
  final Vec3 center;
  final int mastery, tier, seed;
  long last = Long.MIN_VALUE / 2; //a long time ago: the first re-cast steps immediately
  int steps;
  ArtsTasks.Task task;

  Night(ServerPlayer p, Vec3 center, int mastery, int tier, int seed) {
   owner = p.getUUID(); level = p.serverLevel();
   this.center = center; this.mastery = mastery; this.tier = tier; this.seed = seed;
  }

  //a hemisphere over the center, extending straight down NIGHT_DEPTH blocks below it
  boolean inside(Vec3 at) {
   double dx = at.x - center.x, dy = at.y - center.y, dz = at.z - center.z;
   // The rim is shrunk by a block, so a point must sit clearly within NIGHT_RADIUS to count as
   // inside.
   double r = NIGHT_RADIUS - 1;
   // Below the center dy is clamped to 0, making the lower part a 31-block cylinder down to 12
   // below rather than a sphere.
   double up = Math.max(0, dy);
   return dy >= -NIGHT_DEPTH && dx * dx + dz * dz + up * up <= r * r;
  }
 }

 private static final Map<UUID, Run> RUNS = new HashMap<>();
 private static final Map<UUID, Night> NIGHTS = new HashMap<>();

 /** A mob held off a caster's allies until the given game time. */
 private record Hold(UUID caster, long until) {}
 private static final Map<UUID, Hold> HELD = new HashMap<>();

 /** Each caster's last step, for debug(). */
 private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

 public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, ShadowPassage::check,
   ShadowPassage::release);

 static {
  ArtsRecast.register(SPELL, ShadowPassage::recast);
 }

 // SPELL (release or nightfall)

 static void check(ServerPlayer p, ArtsCast cast) {
  movable(p);
  if (cast.tier >= 2 && p.isShiftKeyDown()) { //sneak-cast: Nightfall, not a step
   cast.data.put("night", true);
   return;
  }
  //plan the landing now; release re-checks it
  cast.data.put("spot", find(p, range(cast.mastery), null));
 }

 static void release(ServerPlayer p, ArtsCast cast) {
  if (Boolean.TRUE.equals(cast.data.get("night"))) { nightfall(p, cast); return; }
  movable(p);
  //the planned spot is used only while it still fits; otherwise search again
  ServerLevel level = p.serverLevel();
  // The planned spot is reused only if the caster's standing box there still fits; otherwise
  // release searches afresh, and that search may refuse.
  Spot spot = cast.data.get("spot") instanceof Spot sp
    && fits(level, p, standing(p, sp.at())) ? sp : find(p, range(cast.mastery), null);
  Run old = RUNS.get(p.getUUID());     //a fresh window overrides a stale one
  if (old != null) ArtsTasks.cancel(old.task);
  Run run = new Run(p, cast.mastery, cast.tier, cast.seed());
  step(p, run.mastery, run.tier, run.seed, spot, null);
  // A single-step chain opens no window and stores no Run, so recast with nothing else open
  // returns false.
  if (run.allowed > 1) {
   RUNS.put(p.getUUID(), run);
   //a live meter of the remaining steps rides the caster until the run lapses
   int life = WINDOW * run.allowed + 20;
   ArtsVisuals.make(level, STYLE).id(run.visual).part(SHADOWS).owner(p).target(p)
     .power(run.mastery, run.tier).at(p.position())
     .vector(new Vec3(run.allowed - run.taken, -100, 0)).radius(0.7).duration(life + 20).live();
   run.task = ArtsTasks.start(p, SPELL, life,
     (t, c, age) -> run.taken < run.allowed && run.level.getGameTime() - run.last <= WINDOW,
     (t, c, reason) -> { RUNS.remove(run.owner, run); ArtsVisuals.finish(run.visual, 12); });
  }
 }

 /** Throws a refusal when the caster cannot step right now. */
 static void movable(ServerPlayer p) { //throws Refusal
  Component combat = CombatTag.refusalText(p);
  if (combat != null) throw Refusal.of(combat);
  if (p.isFallFlying()) throw Refusal.of("arcana.shadow_passage.land_first");
  if (WindFlight.active(p) && !WindFlight.castsFreely(p))
   throw Refusal.of("arcana.shadow_passage.flying");
  if (p.isPassenger() || p.isSleeping() || !RealmTravel.canTravel(p) || WildShape.shaped(p))
   throw Refusal.of("arcana.shadow_passage.cannot_now");
  if (ArtsStatus.has(p, ArtsStatus.Kind.ROOT) || ArtsStatus.has(p, ArtsStatus.Kind.NO_TELEPORT))
   throw Refusal.of("arcana.shadow_passage.held");
 }

 /** Re-cast: ends or steps within a Nightfall, or takes the next chain step; false when neither applies. */
 static boolean recast(ServerPlayer p) {
  ServerLevel level = p.serverLevel();
  long now = level.getGameTime();
  Night night = NIGHTS.get(p.getUUID());
  if (night != null && night.level == level) {
   // Sneaking ends the Nightfall without taking a step, whether or not the caster is inside it.
   if (p.isShiftKeyDown()) { ArtsTasks.cancel(night.task); return true; } //sneak re-cast ends it
   if (night.inside(p.position())) {
    // Returning true here swallows the re-cast: it neither steps nor falls through to a chain
    // step.
    if (now - night.last < NIGHT_GAP) return true; //too soon after the last step
    movable(p);
    Spot spot = find(p, 64, night);
    // The last time and step count advance before step() runs, so each Nightfall step gets a new
    // seed offset of 977 per step.
    night.last = now; night.steps++;
    step(p, night.mastery, night.tier, night.seed + night.steps * 977, spot, night);
    return true;
   }
  }
  Run run = RUNS.get(p.getUUID());
  // A run on another level, out of steps or past its 120-tick window counts as absent and the
  // re-cast goes on to other handling.
  if (run == null || run.level != level || run.taken >= run.allowed
    || now - run.last > WINDOW) return false;
  // Fewer than 5 ticks after a step, the re-cast is eaten without a step and without ending the
  // run.
  if (now - run.last < 5) return true; //too soon after the last step
  movable(p);
  Spot spot = find(p, range(run.mastery), null);
  // taken goes up only after find() succeeds, so a refused search spends no step.
  run.taken++; run.last = now;
  step(p, run.mastery, run.tier, run.seed + run.taken * 977, spot, null);
  //update the live meter with the steps left
  ArtsVisuals.Effect shown = ArtsVisuals.current(run.visual);
  if (shown != null) ArtsVisuals.update(shown.with(1, p.position(),
    new Vec3(run.allowed - run.taken, now - shown.born(), 0), shown.born(), shown.duration(),
    shown.points()), level);
  return true;
 }

 // THE STEP

 static void step(ServerPlayer p, int mastery, int tier, int seed, Spot spot, @Nullable Night night) {
  ServerLevel level = p.serverLevel();
  Vec3 from = p.position(), to = spot.at();
  //the carried ally and its landing are picked before anyone moves
  LivingEntity ally = null;
  Vec3 allyTo = null;
  // Up to four allies within 3 blocks are tried in order; the first visible one with room beside
  // the landing is taken.
  if (tier >= 1) for (LivingEntity candidate : ArtsTargets.allies(p, from, CARRY, false, 4)) {
   if (!carriable(level, candidate) || !visible(level, p, p.getEyePosition(),
     candidate.position(), candidate.getBbHeight())) continue;
   Vec3 landing = beside(level, candidate, p, from, to, night);
   if (landing == null) continue; //no room beside the caster: try the next ally
   ally = candidate; allyTo = landing; break;
  }
  //darkness on enemies near the departure point, except sheltered ones
  int darkened = 0;
  for (LivingEntity e : ArtsTargets.enemies(p, from, DARKEN, 16)) {
   if (ProtectionShields.shelters(e, from, p)) continue;
   e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARK_TICKS, 0, false, true), p);
   darkened++;
  }
  //the move itself
  int tempo = night != null ? 1 : 0;
  // The caster moves before the ally, yet the ally's landing was found from the pre-move state and
  // already keeps clear of the caster's box at the destination.
  move(p, to);
  ArtsVisuals.make(level, STYLE).part(HOP).owner(p).target(p).power(mastery, tier)
    .at(from).vector(new Vec3(tempo, 0, 0)).radius(night != null ? NIGHT_POOL : POOL)
    .duration(HOP_TICKS).seed(seed).points(List.of(from, to)).send();
  if (ally != null) {
   Vec3 allyFrom = ally.position();
   move(ally, allyTo);
   //the carried ally's own step visual
   ArtsVisuals.make(level, STYLE).part(HOP).owner(p).target(ally).power(mastery, tier)
     .at(allyFrom).vector(new Vec3(tempo, 1, 0))
     .radius(ALLY_POOL * Math.clamp(ally.getBbWidth() / 0.6, 0.8, 2.2))
     .duration(HOP_TICKS).seed(seed + 101).points(List.of(allyFrom, allyTo)).send();
  }
  //tier 1 blinds enemies at the landing; inside a Nightfall, mobs lose their target
  int blinded = tier >= 1 ? blind(p, to, mastery, tier, seed) : 0;
  int lost = night != null ? lose(p, night) : 0;
  //record this step for debug()
  Map<String, Object> receipts = new LinkedHashMap<>();
  Map<String, Object> before = LAST.get(p.getUUID());
  // The step count carries over from the previous record, and debug() reports it as a running
  // total per caster.
  receipts.put("steps", (before == null ? 0 : (Integer) before.get("steps")) + 1);
  receipts.put("tick", level.getGameTime());
  receipts.put("from", List.of(round(from.x), round(from.y), round(from.z)));
  receipts.put("to", List.of(round(to.x), round(to.y), round(to.z)));
  receipts.put("light", spot.light());
  receipts.put("openSky", spot.open());
  receipts.put("shadow", spot.shadow());
  receipts.put("night", night != null);
  receipts.put("carried", ally == null ? "" : BuiltInRegistries.ENTITY_TYPE
    .getKey(ally.getType()).toString());
  receipts.put("carriedTo", allyTo == null ? List.of()
    : List.of(round(allyTo.x), round(allyTo.y), round(allyTo.z)));
  receipts.put("darkened", darkened);
  receipts.put("blinded", blinded);
  receipts.put("lostTarget", lost);
  LAST.put(p.getUUID(), receipts);
  // One random offset in [-0.1, 0.1) is shared by all sounds so they shift together; the landing
  // whoosh subtracts it for contrast.
  float jitter = level.random.nextFloat() * 0.2f - 0.1f;
  float lift = night != null ? 0.15f : 0f; //Nightfall steps sound a touch higher
  ArtsTargets.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 1, 0.5f + jitter + lift);
  ArtsTargets.sound(level, from, SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.55f + jitter);
  ArtsTargets.sound(level, to, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.1f, 0.7f - jitter + lift);
  ArtsTargets.sound(level, to, SoundEvents.PHANTOM_FLAP, 0.9f, 0.5f + jitter);
  if (blinded > 0) ArtsTargets.sound(level, to,
    SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 1f, 1.1f + jitter);
 }

 static void move(LivingEntity e, Vec3 to) {
  //players move through their connection's teleport; mobs also stop navigating
  if (e instanceof ServerPlayer sp) sp.connection.teleport(to.x, to.y, to.z, sp.getYRot(), sp.getXRot());
  else {
   e.teleportTo(to.x, to.y, to.z);
   if (e instanceof Mob mob) mob.getNavigation().stop();
  }
  // Velocity and fall distance are cleared so the step neither carries momentum nor deals fall
  // damage on landing; hurtMarked makes the server send the new motion.
  e.setDeltaMovement(Vec3.ZERO);
  e.resetFallDistance();
  e.hurtMarked = true;
 }

 // CARRY

 /** Whether an ally may be carried along. */
 private static boolean carriable(ServerLevel level, LivingEntity e) {
  return e.isAlive() && !e.isPassenger() && !e.isVehicle() && !e.isSleeping()
    && !e.isFallFlying() && !ArtsTargets.boss(e)
    && !ArtsStatus.has(e, ArtsStatus.Kind.ROOT) && !ArtsStatus.has(e, ArtsStatus.Kind.NO_TELEPORT)
    && !ArtsStatus.has(e, ArtsStatus.Kind.STUN)
    && !TimeStop.frozen(e) && !PrisonCapture.restrained(e)
    && ProtectionShields.admits(level, e, e.getBoundingBox())
    && TheDuel.duelOf(e) == null
    && !(e instanceof ServerPlayer pl && (!RealmTravel.canTravel(pl) || CombatTag.tagged(pl)));
 }

 /** A landing for the carried ally near the caster's destination, visible from the
  *  caster's eyes there, or {@code null} when none is found. */
 @Nullable
 static Vec3 beside(ServerLevel level, LivingEntity ally, ServerPlayer caster, Vec3 from,
   Vec3 to, @Nullable Night night) {
  EntityDimensions standing = ally.getDimensions(Pose.STANDING);
  //the caster's own box at the destination, kept clear of the ally
  AABB casterBox = standing(caster, to).inflate(0.05);
  //keep the ally on the side it stood
  Vec3 side = new Vec3(ally.getX() - from.x, 0, ally.getZ() - from.z);
  // 0.09 is 0.3 squared: an ally within 0.3 blocks of the caster has no usable side, so the
  // caster's left (yaw - 90) is used instead.
  if (side.lengthSqr() < 0.09) //ally on the caster's spot: use a side of the caster's facing
   side = Vec3.directionFromRotation(0, caster.getYRot() - 90);
  side = new Vec3(side.x, 0, side.z).normalize();
  //just beyond both bodies' half widths
  Vec3 want = to.add(side.scale(1 + caster.getBbWidth() / 2 + standing.width() / 2));
  List<Place> list = places(level, ally, standing, to, 3, 2, 3,
    //inside the dome during a Nightfall, and never overlapping the caster
    at -> night != null && !night.inside(at) || standing(ally, at).intersects(casterBox)
      ? Double.NaN : at.distanceTo(want));
  // Visibility is judged from the caster's eye at the landing, not from where he stands now.
  Vec3 eye = to.add(0, caster.getEyeHeight(Pose.STANDING), 0);
  int tried = 0;
  for (Place place : list) {
   // At most 12 sight tests; nothing visible means no carry, and step() tries the next ally.
   if (tried++ >= 12) break;
   if (visible(level, caster, eye, place.at(), standing.height())) return place.at();
  }
  return null;
 }

 // BLINDNESS AND LOST TARGETS

 /** Blinds enemies near the landing. @return how many were blinded. */
 static int blind(ServerPlayer p, Vec3 at, int mastery, int tier, int seed) {
  ServerLevel level = p.serverLevel();
  int n = 0;
  for (LivingEntity e : ArtsTargets.enemies(p, at, BLIND, 8)) {
   if (ProtectionShields.shelters(e, at, p)) continue;
   n++;
   e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLIND_TICKS, 0, false, true), p);
   // Bosses are blinded but never held, so they keep their target.
   if (e instanceof Mob mob && !ArtsTargets.boss(mob)) hold(p, mob, BLIND_TICKS);
   ArtsVisuals.make(level, STYLE).part(VEIL).owner(p).target(e).power(mastery, tier)
     .at(e.position()).radius(e.getBbWidth()).duration(BLIND_TICKS).seed(seed + 31 * n).send();
  }
  return n;
 }

 /** Makes mobs inside the Nightfall lose their target.
  *  @return how many mobs were held. */
 static int lose(ServerPlayer p, Night night) {
  int n = 0;
  for (LivingEntity e : ArtsTargets.enemies(p, night.center, NIGHT_REACH, 64)) {
   if (e instanceof Mob mob && !ArtsTargets.boss(mob) && night.inside(e.position())
     && !ProtectionShields.shelters(e, night.center, p)) { hold(p, mob, LOST_TICKS); n++; }
  }
  return n;
 }

 /** Clears the mob's target and keeps it off the caster's allies for {@code ticks}. */
 static void hold(ServerPlayer p, Mob mob, int ticks) {
  mob.setTarget(null);
  mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
  mob.getNavigation().stop();
  long until = p.serverLevel().getGameTime() + ticks;
  Hold old = HELD.get(mob.getUUID());
  // A hold is replaced only by another caster or a later end, so a short hold never cuts a longer
  // one short.
  if (old == null || !old.caster().equals(p.getUUID()) || old.until() < until)
   HELD.put(mob.getUUID(), new Hold(p.getUUID(), until));
  // The hold map is pruned only past 256 entries; below that, stale holds stay until read in
  // retarget() or until a logout or server stop.
  if (HELD.size() > 256) { //drop expired holds once the map grows
   long now = p.serverLevel().getGameTime();
   HELD.values().removeIf(h -> h.until() < now);
  }
 }

 /** While a hold lasts, a held mob may not take one of the caster's allies as its target. */
 @SubscribeEvent public static void retarget(LivingChangeTargetEvent event) {
  if (HELD.isEmpty() || event.getNewAboutToBeSetTarget() == null) return;
  if (!(event.getEntity().level() instanceof ServerLevel level)) return;
  Guard.run("Shadow Passage (lost track)", () -> {
   UUID id = event.getEntity().getUUID();
   Hold hold = HELD.get(id);
   if (hold == null) return;
   // An expired hold is removed the first time the mob next picks a target.
   if (level.getGameTime() > hold.until()) { HELD.remove(id); return; }
   // A hold only blocks targets that are allies of its caster; with the caster offline it blocks
   // nothing.
   if (level.getServer().getPlayerList().getPlayer(hold.caster()) instanceof ServerPlayer p
     && ArtsTargets.ally(p, event.getNewAboutToBeSetTarget()))
    event.setNewAboutToBeSetTarget(null);
  });
 }

 /** Mobs currently held by this caster. */
 private static int held(ServerPlayer p) {
  long now = p.level().getGameTime();
  int n = 0;
  for (Hold h : HELD.values()) if (h.caster().equals(p.getUUID()) && h.until() >= now) n++;
  return n;
 }

 // THE LANDING SEARCH

 /**
  * The landing: candidates around the aimed point, graded by distance to it plus a
  * glare penalty for bright open sky (a Nightfall grades by distance alone and keeps
  * to the dome); the best of the first {@link #SIGHT_TRIES} that the caster can see
  * wins, otherwise the cast is refused.
  */
 static Spot find(ServerPlayer p, double reach, @Nullable Night night) { //throws Refusal
  ServerLevel level = p.serverLevel();
  Vec3 aimed = aim(p, reach, night);
  Vec3 here = p.position();
  EntityDimensions standing = p.getDimensions(Pose.STANDING);
  //farthest allowed landing from the caster
  double most = night != null ? NIGHT_REACH + 40 : reach + SEARCH + 52;
  List<Place> list = places(level, p, standing, aimed, 5, 3, 5, at -> {
   double d = at.distanceToSqr(here);
   // 2.25 is 1.5 squared: a landing within a block and a half of the caster is no step at all.
   if (d < 2.25 || d > most * most) return Double.NaN; //too near, or too far
   if (night != null && !night.inside(at)) return Double.NaN; //outside the dome
   return at.distanceTo(aimed) + (night != null ? 0 : glare(level, at));
  });
  Vec3 eye = p.getEyePosition();
  int tried = 0;
  for (Place place : list) {
   // Only the 32 best-scored candidates are ray-tested, which bounds the clip cost; if all 32 are
   // hidden the cast is refused even when a worse spot is visible.
   if (tried++ >= SIGHT_TRIES) break;
   if (!visible(level, p, eye, place.at(), standing.height())) continue;
   // Light and sky are read 0.6 above the feet, in the cell the body occupies, so a slab or carpet
   // top does not sample the block below it.
   BlockPos cell = BlockPos.containing(place.at().x, place.at().y + 0.6, place.at().z);
   return new Spot(place.at(), place.score(), level.getMaxLocalRawBrightness(cell),
     level.canSeeSky(cell));
  }
  throw Refusal.of(night != null ? "arcana.shadow_passage.no_shadow_night"
    : "arcana.shadow_passage.no_shadow");
 }

 /** Penalty for bright landings under open sky. */
 private static double glare(ServerLevel level, Vec3 at) {
  BlockPos cell = BlockPos.containing(at.x, at.y + 0.6, at.z);
  int light = level.getMaxLocalRawBrightness(cell);
  if (!level.canSeeSky(cell) || light <= SHADOW_LIGHT) return 0;
  // At light 15 under open sky the penalty is 3.0 + 8 * 0.35 = 5.8, worth almost six blocks of
  // distance; any light at or below 7, or any covered cell, costs nothing.
  return 3.0 + (light - SHADOW_LIGHT) * 0.35;
 }

 /** Where the caster is aiming: the block ray's hit (backed off half a block from a
  *  hit face), clamped into the dome under a Nightfall, then dropped to the ground. */
 static Vec3 aim(ServerPlayer p, double reach, @Nullable Night night) {
  BlockHitResult hit = BeginnerTargets.block(p, reach);
  Vec3 point = hit.getLocation();
  if (hit.getType() == HitResult.Type.BLOCK) //sit the point just outside the hit face
   point = point.add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.5));
  if (night != null) {
   double dx = point.x - night.center.x, dz = point.z - night.center.z;
   // The division below needs d > 0; with d > 29 it always is.
   double d = Math.sqrt(dx * dx + dz * dz); //measured on the horizontal plane
   // The aim is pulled 3 blocks inside the dome's 32 radius so the search around it, 5 columns
   // wide, still finds spots that pass inside().
   double most = NIGHT_RADIUS - 3;
   // Only x and z are scaled back toward the center; the height stays and ground() then drops it.
   if (d > most) point = new Vec3(night.center.x + dx / d * most, point.y,
     night.center.z + dz / d * most);
  }
  return ground(p.serverLevel(), point, 48);
 }

 /** March down to the first solid cell under the point and stand on its top. */
 static Vec3 ground(ServerLevel level, Vec3 at, int depth) {
  BlockPos.MutableBlockPos pos = BlockPos.containing(at).mutable();
  for (int i = 0; i < depth && pos.getY() >= level.getMinBuildHeight(); i++, pos.move(Direction.DOWN)) {
   // An unloaded cell returns the point unchanged instead of loading chunks.
   if (!level.hasChunkAt(pos)) return at; //never test into an unloaded column
   VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
   if (!shape.isEmpty()) return new Vec3(at.x, pos.getY() + shape.max(Direction.Axis.Y), at.z);
  }
  return at;
 }

 /**
  * Candidate standing spots on solid cells within {@code reach} columns of the point
  * and {@code up}/{@code down} levels of it, each one passing {@link #fits}.
  * {@code score} grades each spot (NaN vetoes, lower wins); sorted best first.
  */
 private static List<Place> places(ServerLevel level, Entity who, EntityDimensions standing,
   Vec3 around, int reach, int up, int down, ToDoubleFunction<Vec3> score) {
  ArrayList<Place> out = new ArrayList<>();
  int cx = Mth.floor(around.x), cy = Mth.floor(around.y), cz = Mth.floor(around.z);
  BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(), above = new BlockPos.MutableBlockPos();
  for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
   // The added 1 rounds the disc outward, so with reach 5 a column at (3, 4) passes (25 <= 26) and
   // so does (1, 5).
   if (dx * dx + dz * dz > reach * reach + 1) continue;
   int x = cx + dx, z = cz + dz;
   // x >> 4 is the chunk coordinate, so unloaded columns are skipped before any block is read.
   if (!level.hasChunk(x >> 4, z >> 4)) continue;
   for (int y = cy + up; y >= cy - down; y--) {
    pos.set(x, y, z);
    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
    if (shape.isEmpty()) continue;
    double top = shape.max(Direction.Axis.Y);
    //skip full-height cells with a solid cell right on top
    above.set(x, y + 1, z);
    // A full-height cell under another solid cell is buried; partial shapes such as slabs are kept
    // so their tops can be stood on.
    if (top >= 1 && top <= 1.01
      && !level.getBlockState(above).getCollisionShape(level, above).isEmpty()) continue;
    Vec3 at = new Vec3(x + 0.5, y + top, z + 0.5);
    double s = score.applyAsDouble(at);
    // The score runs before fits, so vetoed spots skip the costlier collision and shield tests.
    if (!Double.isNaN(s) && fits(level, who, standing.makeBoundingBox(at))) out.add(new Place(at, s));
   }
  }
  out.sort(Comparator.comparingDouble(Place::score));
  return out;
 }

 /** Standing bounding box at a feet position. */
 static AABB standing(LivingEntity e, Vec3 at) {
  return e.getDimensions(Pose.STANDING).makeBoundingBox(at);
 }

 /**
  * The landing test: loaded, inside the world border and build height, clear of
  * blocks and liquid, with ground under the feet, no harmful blocks, and admitted
  * by protection shields.
  */
 static boolean fits(ServerLevel level, Entity who, AABB box) {
  BlockPos feet = BlockPos.containing(box.getCenter().x, box.minY, box.getCenter().z);
  if (!level.hasChunkAt(feet)) return false; //never step into an unloaded column
  if (!level.getWorldBorder().isWithinBounds(box)) return false;
  if (box.minY < level.getMinBuildHeight() || box.maxY > level.getMaxBuildHeight()) return false;
  if (!level.noCollision(who, box) || level.containsAnyLiquid(box)) return false;
  //there must be something to stand on just below the feet
  AABB under = new AABB(box.minX + 0.15, box.minY - 0.25, box.minZ + 0.15,
    box.maxX - 0.15, box.minY - 0.01, box.maxZ - 0.15);
  if (level.noCollision(who, under)) return false;
  // Box extended half a block down so harmful blocks just underfoot, such as magma or dripstone
  // tips, veto the landing.
  if (level.getBlockStatesIfLoaded(box.expandTowards(0, -0.5, 0)).anyMatch(ShadowPassage::harmful))
   return false; //never step onto or into harm
  return ProtectionShields.admits(level, who, box);
 }

 private static boolean harmful(BlockState s) {
  return s.is(BlockTags.FIRE) || s.is(Blocks.LAVA) || s.is(Blocks.MAGMA_BLOCK)
    || s.is(BlockTags.CAMPFIRES) || s.is(Blocks.CACTUS) || s.is(Blocks.SWEET_BERRY_BUSH)
    || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.COBWEB) || s.is(Blocks.WITHER_ROSE)
    || s.is(Blocks.POINTED_DRIPSTONE); //pointed dripstone tips harm standing on them
 }

 /** Clear block and barrier line from the eye to any of three heights of a body. */
 static boolean visible(ServerLevel level, Entity viewer, Vec3 eye, Vec3 feet, double height) {
  // Any one of three heights with a clear block ray and no barrier counts; a body seen only at the
  // head still counts as visible.
  for (double h : new double[]{0.2, height * 0.5, height * 0.9}) {
   Vec3 point = feet.add(0, h, 0);
   if (level.clip(new ClipContext(eye, point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
      viewer)).getType() == HitResult.Type.MISS
     && ArtsBarriers.clip(level, viewer, eye, point) == null) return true;
  }
  return false;
 }

 // NIGHTFALL (tier 2, sneak-cast)

 static void nightfall(ServerPlayer p, ArtsCast cast) {
  ServerLevel level = p.serverLevel();
  // Existing Nightfall and chain tasks are cancelled before the new one is stored; their finish
  // handlers use remove(key, value), so they will not evict it.
  Night old = NIGHTS.get(p.getUUID()); //one Nightfall per caster; the last one wins
  if (old != null) ArtsTasks.cancel(old.task);
  Run run = RUNS.get(p.getUUID()); //Nightfall ends any running chain
  if (run != null) ArtsTasks.cancel(run.task);
  Night night = new Night(p, p.position(), cast.mastery, cast.tier, cast.seed());
  NIGHTS.put(p.getUUID(), night);
  //a live dome visual for the Nightfall's duration
  ArtsVisuals.make(level, STYLE).id(night.visual).part(NIGHT)
    .owner(p).power(cast.mastery, cast.tier).at(night.center)
    .radius(NIGHT_RADIUS).seed(night.seed)
    .duration(NIGHT_TICKS + 20).live();
  ArtsTargets.sound(level, night.center, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 4, 0.6f);
  ArtsTargets.sound(level, night.center, SoundEvents.ILLUSIONER_CAST_SPELL, 2.5f, 0.5f);
  ArtsTargets.sound(level, night.center, SoundEvents.BEACON_DEACTIVATE, 4, 0.45f);
  night.task = ArtsTasks.start(p, SPELL, NIGHT_TICKS, (t, c, age) -> {
   // Every 20 ticks, 40 ticks of darkness are laid on, so enemies inside stay darkened without
   // gaps.
   if (age % 20 == 0) darken(night, c); //re-darken enemies inside every second
   return true;
  }, (t, c, reason) -> close(night, reason));
 }

 private static void darken(Night night, ServerPlayer caster) {
  //the scan reaches past the dome's rim; only enemies inside are darkened
  for (LivingEntity e : ArtsTargets.enemies(caster, night.center, NIGHT_REACH, 64)) {
   if (night.inside(e.position()) && !ProtectionShields.shelters(e, night.center, caster))
    e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARK_TICKS, 0, false, true), caster);
  }
 }

 private static void close(Night night, ArtsTasks.Reason reason) {
  NIGHTS.remove(night.owner, night);
  // A caster who left gets a faster 20-tick fade; any other ending fades over 30.
  ArtsVisuals.finish(night.visual, reason == ArtsTasks.Reason.CASTER_GONE ? 20 : 30);
  ArtsTargets.sound(night.level, night.center, SoundEvents.BEACON_DEACTIVATE, 2.5f, 0.7f);
 }

 @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
  Guard.always("Shadow Passage (cleanup)", () -> { //chains, Nightfalls and holds end with the server
   RUNS.clear();
   NIGHTS.clear();
   LAST.clear();
   HELD.clear();
  });
 }

 @SubscribeEvent public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
  Guard.always("Shadow Passage (cleanup)", () -> { //drop the player's last step and mob holds
   UUID id = event.getEntity().getUUID();
   LAST.remove(id);
   // Chains and Nightfalls are not dropped here; their tasks end them through their own finish
   // handlers.
   HELD.values().removeIf(h -> h.caster().equals(id));
  });
 }

 /** Debug view of the caster's chain, Nightfall, held mobs and last step. */
 public static Map<String, Object> debug(ServerPlayer p) {
  LinkedHashMap<String, Object> out = new LinkedHashMap<>();
  long now = p.level().getGameTime();
  Run run = RUNS.get(p.getUUID());
  out.put("run", run == null ? Map.of() : Map.of(
    "taken", run.taken, "allowed", run.allowed,
    "windowLeft", Math.max(0, WINDOW - (now - run.last)),
    "range", range(run.mastery), "tier", run.tier));
  Night night = NIGHTS.get(p.getUUID());
  out.put("night", night == null ? Map.of() : Map.of(
    "center", List.of(round(night.center.x), round(night.center.y), round(night.center.z)),
    "radius", NIGHT_RADIUS,
    "left", night.task == null ? NIGHT_TICKS : NIGHT_TICKS - night.task.age(),
    "steps", night.steps, "casterInside", night.inside(p.position())));
  out.put("held", held(p));
  //the last step's record
  out.put("last", LAST.getOrDefault(p.getUUID(), Map.of()));
  return out;
 }

 private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
