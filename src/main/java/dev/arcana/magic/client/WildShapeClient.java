package dev.arcana.magic.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.mixin.CreeperShapeAccessor;
import dev.arcana.magic.mixin.EntityRendererAccess;
import dev.arcana.magic.mixin.WardenShapeAccessor;
import dev.arcana.magic.mixin.WolfShapeAccessor;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.WildShape;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.WolfVariant;
import net.minecraft.world.entity.animal.WolfVariants;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Wild Shape, client side. Tracks each player's form, draws a private display body
 * in place of a shaped player, and plays the morph effects, the Warden form's
 * blindness and the form's HUD line.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WildShapeClient {

  public static final WildShapeClient INSTANCE = new WildShapeClient();

  /** Ticks a shape change takes to play out. */
  private static final int MORPH = 16;

  /** One tracked player. */
  private static final class Shape {
    int form; // WildShape.Form id currently worn
    int from; // the form it morphs out of
    /**
     * Sentinel for "no change seen yet". Shifting by 2 keeps it far enough from Long.MIN_VALUE
     * that tick minus it cannot overflow. progress() and particles() compare against this exact
     * value.
     */
    long changed = Long.MIN_VALUE >> 2; // client tick the current form began
    boolean burst; // the morph's centrepiece has gone off
    /** One display body per form. */
    final LivingEntity[] bodies = new LivingEntity[WildShape.Form.values().size()];
    int charge, chargeO; // the creeper fuse charge, for the swell
    float low, lowO; // crouching or swimming → hunched (Warden) / squat (Creeper)
    float pitch, pitchO; // airborne pitch, for the flight pose
    boolean swinging; // last tick's swing, to catch a fresh one
    boolean roar; // the Warden form was just taken on
    boolean tendrils; // the tendrils flare this tick
    long sniffSeen = Long.MIN_VALUE >> 2; // which sniff's pose was last shown
  }

  /**
   * Keyed weakly, so a player entity dropped by the client also drops its Shape and display
   * bodies.
   */
  private final Map<Player, Shape> shapes = new WeakHashMap<>();
  /** Client tick of each player's last sniff. */
  private final Map<UUID, Long> sniffs = new HashMap<>();

  private ClientLevel level;
  private long tick;

  // Render hand-off, set around each display-body draw: `scaling` and `humanScale`
  // shrink or grow the real player body mid-morph; `collar`, `drawing` and
  // `drawingFor` tell other render code which player a display body stands for.
  private LivingEntity scaling;
  private float humanScale = 1;
  private int collar = -1;
  private LivingEntity drawing;
  private Player drawingFor;
  /** Armour shown on an invisible shaped wolf. */
  private ItemStack wolfArmor;
  private boolean holding;
  private long sentHold = Long.MIN_VALUE >> 2;

  private WildShapeClient() {}

  @SubscribeEvent
  public static void before(ClientTickEvent.Pre event) {
    // Runs before the tick, so forms and morph start ticks are current when animate() runs in the
    // same tick.
    Guard.run("Wild Shape (client)", () -> {INSTANCE.observe();});
  }

  @SubscribeEvent
  public static void after(ClientTickEvent.Post event) {
    Guard.run(
        "Wild Shape (client)",
        () -> {
          INSTANCE.animate();
          INSTANCE.fuseKey();
        });
  }

  /** The player's real body gives way to the shaped one (or to nothing). */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void player(RenderPlayerEvent.Pre event) {
    GuardClient.draw("Wild Shape (client)", event.getPoseStack(), () -> {
      INSTANCE.draw(event);
    });
  }

  /** Forms without hands draw no first-person hand. */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void hands(RenderHandEvent event) {
    GuardClient.draw("Wild Shape (client)", event.getPoseStack(), () -> {
      LocalPlayer player = Minecraft.getInstance().player;

      if (
        player != null &&
        WildShape.shaped(player) &&
        !(WildShape.current(player).hands())
      ) event.setCanceled(true);
    });
  }

  /** Seated forms ignore movement keys. */
  @SubscribeEvent
  public static void input(MovementInputUpdateEvent event) {
    Guard.run("Wild Shape (client)", () -> {INSTANCE.sit(event);});
  }

  /** Scales the detached camera's distance by the form. */
  @SubscribeEvent
  public static void camera(
      CalculateDetachedCameraDistanceEvent event
  ) {
    Guard.run("Wild Shape (client)",
        () -> {
          Entity entity =
              event.getCamera().getEntity();
          if (entity instanceof Player player && WildShape.shaped(player)) {
            event.setDistance(
                event.getDistance() * WildShape.current(player).camera
            );
          }
        }
    );
  }

  @SubscribeEvent
  public static void world(RenderLevelStageEvent event) {
    GuardClient.draw("Wild Shape (client)", event.getPoseStack(), () -> {
      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
        INSTANCE.effects(event);
    });
  }

  /** A brief soul-coloured screen tint while the local player morphs. */
  @SubscribeEvent
  public static void screen(RenderGuiEvent.Post event) {
    GuardClient.draw("Wild Shape (client)", event.getGuiGraphics().pose(), () -> {
      INSTANCE.flash(event);
    });
  }

  /** Pulls the fog in while the Warden form blinds the local player. */
  @SubscribeEvent
  public static void fog(ViewportEvent.RenderFog event) {
    Guard.run("Wild Shape (client)", () -> {INSTANCE.blindFog(event);});
  }

  /** Darkens the fog colour with the same blindness. */
  @SubscribeEvent
  public static void fogColor(
      ViewportEvent.ComputeFogColor event
  ) {
    Guard.run("Wild Shape (client)", () -> {INSTANCE.blindColor(event);});
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    Guard.always("Wild Shape (client)", () -> {INSTANCE.clear();});
  }

  /** Scale of the real player body while it morphs; 1 otherwise. */
  public float humanScale(LivingEntity entity) {
    return entity == scaling ? humanScale : 1;
  }

  public int collar() {
    return collar;
  }

  public Player glowsAs(Entity entity) {
    // The null check keeps a null entity from matching when nothing is being drawn.
    return entity == drawing && entity != null ? drawingFor : null;
  }

  /** A player sniffed: remembered for the sniff pose and the wolf's curiosity. */
  public void sniffed(UUID who) {
    sniffs.put(who, tick);
  }

  public boolean armourTell(Player player) {
    // Humans, wolves and forms with hands show no armour tell.
    WildShape.Form worn = WildShape.current(player); if (worn == WildShape.Form.HUMAN || worn == WildShape.Form.WOLF || worn.hands()) return false;
    for (ItemStack stack : player.getArmorSlots()) {
      if (!stack.isEmpty()) return true;
    }
    return false;
  }

  /** Focal fired: the warden's tendrils flare this tick. */
  public void tendrils(Player player) {
    Shape shape; if ((shape = shapes.get(player)) != null) shape.tendrils = true;
  }

  /** Sends the form's press action to the server, for forms that have one. */
  public void key() {
    // Only actions 1 and 3 are sent on a press. Action 2, the fuse, is driven by fuseKey() while
    // the key is held.
    LocalPlayer player = Minecraft.getInstance().player; int act = player == null ? 0 : WildShape.current(player).action(); if (act == 1 || act == 3) MagicClient.INSTANCE.send(MagicPackets.Action.SNIFF, "", 1, "");
  }

  /**
   * The Creeper's fuse: while the key is held, the press is re-sent every 4 ticks;
   * on release, a -1 is sent to let the fuse go.
   */
  private void fuseKey() {
    // A release, an open screen or leaving the Creeper form ends the hold. The -1 is sent only if
    // the player is still a Creeper. After leaving the form, holding is reset without telling the
    // server.
    Minecraft mc = Minecraft.getInstance(); Player player = mc.player; boolean fuse = player != null && WildShape.current(player) == WildShape.Form.CREEPER; if (!fuse || mc.screen != null || !ArcanaKeys.SONIC.isDown()) {if (holding) {holding = false; if (fuse) MagicClient.INSTANCE.send(MagicPackets.Action.SNIFF, "", -1, "");} return;}
    // The first tick of a hold sends at once. After that a resend goes out once 4 ticks have
    // passed, for example at ticks 0, 4 and 8.
    if (!holding || tick - sentHold >= 4) {
      MagicClient.INSTANCE.send(MagicPackets.Action.SNIFF, "", 1, "");
      sentHold = tick;
    }
    holding = true;
  }

  // ── tracking ──

  private void observe() {
    Minecraft mc = Minecraft.getInstance();
    // A new or absent level wipes all state, so no Shape or body outlives its world.
    if (mc.level != level) {clear(); level = mc.level;}
    if (level == null) return;
    // The client tick counts only while a level is loaded. Every morph clock in this class is
    // measured against it.
    tick++;

    for (AbstractClientPlayer player : level.players()) {
      int form = WildShape.form(player);
      Shape shape = shapes.get(player);
      if (shape == null) {
        shape = new Shape(); shape.from = form; shape.form = form;
        shapes.put(player, shape);
        // Already shaped when first seen: no morph, just the new box.
        if (form != 0) player.refreshDimensions();
      } else if (form != shape.form) {
        // The old form is kept in from, so both bodies can be drawn during the MORPH ticks.
        shape.from = shape.form; shape.form = form; shape.changed = tick;
        shape.burst = false;
        // The roar flag lasts one tick. animate() reads it and then clears it.
        shape.roar = form == 6;
        player.refreshDimensions();
      }
    }
    // Sniffs older than 60 ticks are forgotten. This is longer than the 50-tick curiosity window
    // in animate().
    sniffs.values().removeIf(when -> tick - when > 60);
  }

  /** Morph progress from 0 to 1; 1 when no change has been seen. */
  private static double progress(Shape shape, double clock) {
    // Returns 1 when no change has been seen, so a player who was already shaped never plays a
    // morph.
    return shape.changed == (Long.MIN_VALUE >> 2) ? 1
        : Math.clamp((clock - shape.changed) / MORPH, 0, 1);
  }

  /** The old body's shrink, done by the halfway point. */
  private static float shrink(double t) {
    // Reaches 0 at t = 0.5, which is tick 8 of 16. Growth starts at t = 0.35, so the two bodies
    // overlap between t = 0.35 and 0.5.
    return (float) smooth(0, 0.5, t);
  }

  /** The new body's growth, with a slight overshoot at the end. */
  private static float grow(double t) {
    double x = smooth(0.35, 1, t) - 1;
    // An ease-out curve with overshoot. At x = -1 it gives 1 - 2.70158 + 1.70158 = 0, at x = 0 it
    // gives 1, and just before the end it rises briefly above 1.
    return (float) (1 + 2.70158 * x * x * x + 1.70158 * x * x);
  }

  private static double smooth(double from, double to, double value) {
    // Smoothstep between from and to, clamped. For example, smooth(0, 0.5, 0.25) = 0.5 and
    // smooth(0, 0.5, 0.6) = 1.
    double t = Math.clamp((value - from) / (to - from), 0, 1);
    return t * t * (3 - 2 * t);
  }

  private static double height(int form) {
    EntityDimensions size = WildShape.dimensions(form, Pose.STANDING);
    // If a form has no standing dimensions, a height of 1.85 is used.
    return size == null ? 1.85 : size.height();
  }

  // ── display bodies ──

  private LivingEntity body(Player player, Shape shape, int form) {
    // Form 0 is the human and has no display body. Ids outside the array also return null.
    if (form <= 0 || form >= shape.bodies.length) return null;
    LivingEntity kept = shape.bodies[form];
    // A cached body built for an earlier level is rebuilt rather than reused.
    if (kept != null && kept.level() == level) return kept; // same form, same animal
    WildShape.Form kind = WildShape.Form.of(form);
    LivingEntity body;
    if (kind == WildShape.Form.WOLF) {
      Wolf wolf = EntityType.WOLF.create(level);
      if (wolf != null) {
        // Tamed to this player; the coat is picked from their UUID.
        wolf.setTame(true, false);
        wolf.setOwnerUUID(player.getUUID());
        // floorMod keeps the index in range even when hashCode() is negative.
        level.registryAccess().registryOrThrow(Registries.WOLF_VARIANT)
            .getHolder(VARIANTS.get(Math.floorMod(player.getUUID().hashCode(), VARIANTS.size())))
            .ifPresent(wolf::setVariant);
      }
      body = wolf;
    } else if (kind == WildShape.Form.CAT) {
      Cat cat = EntityType.CAT.create(level);
      if (cat != null) {
        // The same UUID picks the same coat every time.
        cat.setTame(true, false); cat.setOwnerUUID(player.getUUID());
        List<Holder.Reference<CatVariant>> coats = BuiltInRegistries.CAT_VARIANT.holders().toList();
        // An empty cat variant registry leaves the cat at its default coat.
        if (!coats.isEmpty()) cat.setVariant(coats.get(Math.floorMod(player.getUUID().hashCode(), coats.size())));
      }
      body = cat;
    } else if (kind == WildShape.Form.ZOMBIE) {
      body = EntityType.ZOMBIE.create(level);
    } else if (kind == WildShape.Form.PHANTOM) {
      body = EntityType.PHANTOM.create(level);
    } else if (kind == WildShape.Form.CREEPER) {
      body = EntityType.CREEPER.create(level);
    } else if (kind == WildShape.Form.WARDEN) {
      body = EntityType.WARDEN.create(level);
    } else {// Other forms build their own body.
      body =
          WildShapeLooks.of(kind).create(level, player, kind);
    }
    if (body == null) return null;

    // Marks the body with the form it shows.
    body.getPersistentData().putString("arcana_shape_id", kind.id);

    body.setSilent(true); // the display body makes no sounds of its own
    shape.bodies[form] = body;
    return body;
  }

  // ── animation ──

  private void animate() {
    if (level == null) return;
    Minecraft mc = Minecraft.getInstance();
    Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();

    for (AbstractClientPlayer player : level.players()) {
      Shape shape = shapes.get(player);
      if (shape == null) continue;
      boolean morphing = progress(shape, tick) < 1;
      // Back to human with the morph finished: the cached bodies are dropped, so the next shape
      // change builds fresh ones.
      if (shape.form == 0 && !morphing) {Arrays.fill(shape.bodies, null); continue;} // back to human: drop the bodies
      shape.chargeO = shape.charge;
      shape.charge = WildShape.charge(player);
      shape.lowO = shape.low;
      // Eases 35% of the remaining distance toward 1 (crouching or swimming) or 0 each tick.
      shape.low += (((player.getPose() == Pose.CROUCHING || player.getPose() == Pose.SWIMMING) ? 1 : 0) - shape.low) * 0.35f;

      // Airborne, the pitch eases toward the direction of travel; on the ground it levels out.
      double dx = player.getX() - player.xo, dy = player.getY() - player.yo, dz = player.getZ() - player.zo;
      double across = Math.sqrt(dx * dx + dz * dz);
      // A move under 0.02 blocks counts as still. The horizontal term is floored at 0.05, so a
      // straight drop gives a finite angle. For example, dy = 0.1 with across = 0.1 gives 45°, and
      // the result is clamped to ±55°.
      float tilt = (player.onGround() || across + Math.abs(dy) < 0.02)
          ? 0
          : (float) Math.clamp(Math.toDegrees(Math.atan2(dy, Math.max(across, 0.05))), -55, 55);
      shape.pitchO = shape.pitch;
      shape.pitch += (tilt - shape.pitch) * 0.25f;

      // An attack is an edge, not a level: one swing, one strike.
      boolean swingStart = player.swinging && !shape.swinging;
      shape.swinging = player.swinging;
      long sniffed = sniffs.getOrDefault(player.getUUID(), Long.MIN_VALUE >> 2);
      // A sniff is fresh only within 3 ticks of being heard, and only once, because sniffSeen
      // remembers it.
      boolean freshSniff = sniffed != shape.sniffSeen && tick - sniffed < 3;
      if (freshSniff) shape.sniffSeen = sniffed;

      // While a shape changes, both bodies live: the shrinking old, the growing new.
      int[] shown = morphing && shape.from != shape.form
          ? new int[]{shape.form, shape.from} : new int[]{shape.form};
      for (int form : shown) {
        if (form == 0) continue;// the human needs no display body
        LivingEntity body =
            body(player, shape, form);
        if (body == null) continue;
        WildShape.Form kind = WildShape.Form.of(form);
        boolean sitting =
            player.isCrouching() && kind.sits();
        // The walk cycle follows the player's, by the kind's own stride; slowed while sitting.
        WildShapeLooks.Look look =
            WildShapeLooks.of(kind);
        WildShapeLooks.Puppet puppet = puppet(player, body, kind,
            swingStart, freshSniff);
        body.walkAnimation.update(look.stride(puppet,
            sitting ? 0.35f : player.walkAnimation.speed()), sitting ? 0.25f : 1);
        look.tick(puppet);

        if (body instanceof Wolf wolf) {
          WolfShapeAccessor wolf_ = (WolfShapeAccessor) wolf; // head tilt, eased toward curiosity a while after a sniff
          float interest = wolf_.arcana$interest(); wolf_.arcana$interestO(interest);
          // The head tilt holds from 10 to 50 ticks after a sniff. With no sniff, the default tick
          // is so far back that this is false.
          boolean curious = tick - sniffed > 10 && tick - sniffed < 50;
          wolf_.arcana$interest(interest + ((curious ? 1 : 0) - interest) * 0.4f); shake(player, wolf_);
        } else if (body instanceof Warden warden) {
          heart(player, shape, warden, camera, swingStart, freshSniff);
        } else if (body instanceof Phantom phantom && form == shape.form) flap(player, phantom, camera);
      }
      // Both flags last one tick. They are cleared only after every shown body has read them.
      shape.tendrils = false; shape.roar = false;
      particles(player, shape);
    }
  }

  /** Everything a form's canned motion might ask for, one body's worth. */
  private static WildShapeLooks.Puppet puppet(
      Player player, LivingEntity body, WildShape.Form kind,
      boolean swung, boolean sniffed) {
    return new WildShapeLooks.Puppet(
        player, body, kind,
        player.isCrouching() && kind.sits(),
        player.getAbilities().flying, player.isInWater(), player.onGround(),
        swung, sniffed
    );
  }

  /** The wet wolf's shake-off, run by hand for the display body. */
  private void shake(
      Player player,
      WolfShapeAccessor body
  ) {
    // Water, rain or bubbles make the wolf wet and cancel a shake already in progress.
    if (player.isInWaterRainOrBubble()) {body.arcana$wet(true); body.arcana$shaking(false); body.arcana$shake(0); body.arcana$shakeO(0); return;}
    if (body.arcana$wet() && !body.arcana$shaking() && player.onGround()) body.arcana$shaking(true);
    if (!body.arcana$shaking()) return;
    float shake = body.arcana$shake();
    if (shake == 0) level.playLocalSound(player.getX(), player.getY(), player.getZ(),
        SoundEvents.WOLF_SHAKE, SoundSource.PLAYERS, 0.5f, (player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.2f + 1, false);
    body.arcana$shakeO(shake); body.arcana$shake(shake + 0.05f);
    // The shake runs from 0 to 2 in steps of 0.05, which is 40 ticks, and then the wolf is dry.
    if (shake >= 2) {body.arcana$wet(false); body.arcana$shaking(false); body.arcana$shake(0); body.arcana$shakeO(0); return;}
    // Drops appear once the shake passes 0.4. Their count is sin((shake - 0.4)π) × 7, so it peaks
    // at 7 when the shake is at 0.9.
    if (shake + 0.05f > 0.4f) {RandomSource random = player.getRandom(); int drops = (int) (Mth.sin((shake + 0.05f - 0.4f) * (float) Math.PI) * 7);
      for (int i = 0; i < drops; i++) level.addParticle(ParticleTypes.SPLASH, player.getX() + (random.nextFloat() * 2 - 1) * 0.3, player.getY() + 0.8, player.getZ() + (random.nextFloat() * 2 - 1) * 0.3, player.getDeltaMovement().x, player.getDeltaMovement().y, player.getDeltaMovement().z);}
  }

  /** The Warden's tendrils, heartbeat, and roar, attack and sniff animations. */
  private void heart(
      Player player, Shape shape, Warden warden, Vec3 camera,
      boolean swingStart, boolean sniffed
  ) {
    WardenShapeAccessor body = (WardenShapeAccessor) warden;
    int tendril = body.arcana$tendril(), heart = body.arcana$heart();
    body.arcana$tendrilO(tendril); body.arcana$heartO(heart);
    // A focal flare sets the tendrils to 10. Otherwise they decay by 1 each tick, never below 0.
    body.arcana$tendril(shape.tendrils ? 10 : Math.max(0, tendril - 1));
    body.arcana$heart(Math.max(0, heart - 1));

    if (player.tickCount % 40 == 0) { // a heartbeat every 40 ticks, heard within 24 blocks
      body.arcana$heart(10);
      // The local player hears their own heartbeat at half volume.
      if (player.distanceToSqr(camera) < 24 * 24 && !player.isSilent())
        level.playLocalSound(player.getX(), player.getY(), player.getZ(),
            SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
            player == Minecraft.getInstance().player ? 0.5f : 1, 1, false);
    }

    if (shape.roar) warden.roarAnimationState.start(player.tickCount);
    // An attack or a sniff stops the roar, so the new animation is not hidden under it.
    if (swingStart) {warden.roarAnimationState.stop(); warden.attackAnimationState.start(player.tickCount);}
    if (sniffed) {warden.roarAnimationState.stop(); warden.sniffAnimationState.start(player.tickCount);}
  }

  /** The phantom's flap sound, played where the wing beat turns downward. */
  private void flap(Player player, Phantom phantom, Vec3 camera) {
    if (player.onGround() || player.distanceToSqr(camera) > 32 * 32) return;
    // The wing phase advances 7.448451° each tick, offset by the phantom's own flap offset. a is
    // this tick's phase and b is the next tick's.
    float a = (phantom.getUniqueFlapTickOffset() + player.tickCount) * 7.448451f * ((float) Math.PI / 180f) + (float) Math.PI;
    float b = (phantom.getUniqueFlapTickOffset() + player.tickCount + 1) * 7.448451f * ((float) Math.PI / 180f) + (float) Math.PI;
    // Plays once per beat, on the tick where the cosine crosses from positive to non-positive.
    if (Mth.cos(a) > 0 && Mth.cos(b) <= 0) {
      RandomSource random = player.getRandom();
      level.playLocalSound(player.getX(), player.getY(), player.getZ(),
          SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS,
          (player == Minecraft.getInstance().player ? 0.5f : 0.95f) + random.nextFloat() * 0.05f, 0.95f + random.nextFloat() * 0.05f, false);
    }
  }

  /** Morph particles: a dust spiral along the body, then one burst near the midpoint. */
  private void particles(Player player, Shape shape) {
    double age = tick - shape.changed;
    // Particles run only during the MORPH ticks after a real change.
    if (shape.changed == Long.MIN_VALUE >> 2 || age > MORPH) return;
    Minecraft mc = Minecraft.getInstance();
    // Skipped beyond 48 blocks from the camera. In first person the counts below are smaller, so
    // the view is not crowded.
    if (player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 48 * 48) return;
    boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
    double before = height(shape.from), after = height(shape.form), tall = Math.max(before, after);
    boolean shrinking = after < before;
    int soul = ArcanaWorldEffects.INSTANCE.soulColor(player.getUUID());
    var dust = new DustParticleOptions(new Vector3f((soul >> 16 & 255) / 255F, (soul >> 8 & 255) / 255F, (soul & 255) / 255F), 1.1f);
    RandomSource random = player.getRandom();
    double p = age / MORPH, x = player.getX(), y = player.getY(), z = player.getZ();

    int count = first ? 2 : 5;
    for (int i = 0; i < count; i++) {
      double angle = age * 0.9 + i * 6.2831855f / count, radius = 0.55 + 0.12 * Math.sin(age * 0.5 + i);
      // The spiral climbs when the body grows and descends when it shrinks, over the taller of the
      // two heights.
      double height = (shrinking ? 1 - p : p) * tall + random.nextDouble() * 0.12;
      level.addParticle(dust, x + Math.cos(angle) * radius, y + height, z + Math.sin(angle) * radius, 0, 0.01, 0);
    }

    // The burst fires once per change, on the first tick at or past 45% of the morph.
    if (shape.burst || p < 0.45) return; shape.burst = true;
    int puffs = first ? 8 : 26;
    for (int i = 0; i < puffs; i++) {
      double angle = random.nextDouble() * 6.2831855f, speed = 0.08 + random.nextDouble() * 0.1;
      level.addParticle(ParticleTypes.POOF, x + Math.cos(angle) * 0.3, y + 0.2 + random.nextDouble() * Math.max(0.7, after * 0.8), z + Math.sin(angle) * 0.3, Math.cos(angle) * speed, 0.02 + random.nextDouble() * 0.04, Math.sin(angle) * speed);
    }
    int smokes = first ? 3 : 8;
    for (int i = 0; i < smokes; i++)
      level.addParticle(ParticleTypes.LARGE_SMOKE, x + (random.nextDouble() - 0.5) * 0.6, y + 0.3 + random.nextDouble() * 0.8,
          z + (random.nextDouble() - 0.5) * 0.6, 0, 0.03, 0);

    // A ring of large soul-coloured dust spreading out at the feet.
    var big = new DustParticleOptions(new Vector3f((soul >> 16 & 255) / 255F, (soul >> 8 & 255) / 255F, (soul & 255) / 255F), 2); for (int i = 0; i < 14; i++) {double angle = i * 6.2831855f / 14; level.addParticle(big, x + Math.cos(angle) * 0.7, y + 0.15, z + Math.sin(angle) * 0.7, Math.cos(angle) * 0.15, 0.05, Math.sin(angle) * 0.15);}
  }

  // ── the draw ──

  private void draw(RenderPlayerEvent.Pre event) {
    // Reset on every player draw, so a scale set for one player never carries over to another.
    scaling = null;
    Player player = event.getEntity();
    Shape shape = shapes.get(player);
    if (shape == null) return;
    float partial = event.getPartialTick();
    double t = progress(shape, tick + partial);
    // Once the morph ends, only the current form is drawn.
    int to = shape.form, from = t >= 1 ? to : shape.from;
    // A cosmetic form shapes no body: its bearer shows as a player.
    if (WildShape.Form.of(to).cosmetic()) to = 0;
    if (WildShape.Form.of(from).cosmetic()) from = 0;
    // Both sides are human or cosmetic, so the vanilla player draw proceeds untouched.
    if (to == 0 && from == 0) return;

    // First-person pass of the camera player: handless forms draw nothing here.
    Minecraft mc = Minecraft.getInstance();
    // In the first-person pass the real body is kept for forms with hands and cancelled for forms
    // without. No display body is drawn there.
    if (FirstPersonMode.isFirstPersonPass()
        && player == mc.getCameraEntity()) {
      if (to != 0 && !WildShape.Form.of(to).hands())
        event.setCanceled(true);
      return;
    }

    // Mid-morph both bodies are drawn, each at its own scale: the old shrinks while
    // the new grows.
    float shown = from == to ? 1 : grow(t);
    // During the morph the old side fades by the shrink curve and the new side by the growth
    // curve.
    float leaving = from == to ? 0 : 1 - shrink(t);
    if (from != to && from != 0 && leaving > 0.001f) renderBody(event, player, shape, from, leaving, partial);
    if (to != 0 && shown > 0.001f) renderBody(event, player, shape, to, shown, partial);
    // When one side is the human, the real body takes that side's weight. It is drawn scaled
    // through humanScale instead of being replaced.
    float humanShown = to == 0 ? shown : from == 0 ? leaving : 0;
    if (humanShown > 0.001f) {
      // The real body shows, scaled through humanScale while it morphs.
      if (humanShown < 0.999f) {scaling = player; humanScale = humanShown;}
      return;
    }
    // From here a display body stands in, so the vanilla player model is suppressed.
    event.setCanceled(true);

    // Cancelled, the renderer never reaches its name tag: draw the tag and the chat
    // bubble here instead.
    nameTag(event, player, partial);
    ChatBubbles.INSTANCE.draw(player, event.getPoseStack(), event.getMultiBufferSource(), partial);
  }

  /**
   * One shaped body, posed and drawn at its morph scale, following the player's
   * position and turn.
   */
  private void renderBody(
      RenderPlayerEvent.Pre event, Player player, Shape shape,
      int form, float scale, float partial
  ) {
    LivingEntity body =
        body(player, shape, form);
    if (body == null) return;
    // Records which player this body stands for.
    body.getPersistentData().putUUID("arcana_naming_visual_owner", player.getUUID());
    WildShape.Form kind = WildShape.Form.of(form);
    boolean sitting =
        player.isCrouching() && kind.sits();

    // The body copies both the current and the previous rotations, so the renderer's partial-tick
    // lerp matches the player.
    body.yBodyRot = player.yBodyRot; body.yBodyRotO = player.yBodyRotO;
    body.yHeadRot = player.yHeadRot; body.yHeadRotO = player.yHeadRotO;
    body.setYRot(player.getYRot()); body.yRotO = player.yRotO;
    // A sniff and a bite both dip the head of a sitting kind.
    long sniffed = sniffs.getOrDefault(player.getUUID(), Long.MIN_VALUE >> 2);
    double sniffAge = tick + partial - sniffed; float swing = player.getAttackAnim(partial);
    float bite = kind.hands() ? 0 : Mth.sin(swing * (float) Math.PI);
    if (kind == WildShape.Form.PHANTOM) {
      float pitch = Mth.lerp(partial, shape.pitchO, shape.pitch);
      body.setXRot(pitch); body.xRotO = pitch;
    } else if (kind.sits()) {
      // A sniff dips the head by up to 40° over 14 ticks. A bite adds up to 25° at the middle of
      // the swing.
      float ground = (sniffAge >= 0 && sniffAge < 14) ? Mth.sin((float) (sniffAge / 14 * Math.PI)) * 40 : 0;
      ground += bite * 25;
      // The player's pitch is clamped to -45..50 before the dip is added, and the previous-tick
      // pitch gets the same treatment.
      body.setXRot(Mth.clamp(player.getXRot(), -45, 50) + ground); body.xRotO = Mth.clamp(player.xRotO, -45, 50) + ground;
    } else {body.setXRot(player.getXRot()); body.xRotO = player.xRotO;}
    // Hurt tint and attack swing are copied from the player.
    body.hurtTime = player.hurtTime; body.hurtDuration = player.hurtDuration;
    body.attackAnim = player.attackAnim; body.oAttackAnim = player.oAttackAnim;
    body.swinging = player.swinging; body.swingingArm = player.swingingArm;
    body.setInvisible(player.isInvisible());

    body.setOnGround(player.onGround());
    // Copying tickCount keeps tick-driven model animation in step with the player.
    body.tickCount = player.tickCount;
    // The body mirrors the player's health.
    body.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(1, player.getMaxHealth())); body.setHealth(Math.max(0.5f, player.getHealth()));

    // Per-kind state.
    switch (body) {
      case Wolf wolf -> {
        wolf.setInSittingPose(sitting);
        // Any worn armour counts.
        boolean armed = false;
        for (ItemStack stack : player.getArmorSlots()) { if (!stack.isEmpty()) {armed = true; break;} }
        // An invisible, armoured player shows as a wolf wearing wolf armour.
        if (player.isInvisible() && armed && wolfArmor == null) wolfArmor = new ItemStack(Items.WOLF_ARMOR);
        wolf.setItemSlot(EquipmentSlot.BODY, player.isInvisible() && armed ? wolfArmor : ItemStack.EMPTY);
      }
      case Cat cat -> {
        cat.setInSittingPose(sitting);
        cat.setSprinting(player.isSprinting() && !sitting);
      }
      case Zombie zombie -> {
        // The zombie wears and holds the player's gear.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
          // Animal armour slots are skipped; every other slot copies the player's item.
          if (slot.getType() != EquipmentSlot.Type.ANIMAL_ARMOR)
            zombie.setItemSlot(slot, player.getItemBySlot(slot));
        }
        zombie.setLeftHanded(player.getMainArm() == HumanoidArm.LEFT);
        // Arms raised while attacking or using an item.
        zombie.setAggressive(swing > 0 || player.isUsingItem());
      }
      case Creeper creeper -> {
        // The renderer lerps the swelling between these two.
        CreeperShapeAccessor fuse = (CreeperShapeAccessor) creeper;
        // The previous and current charges come from animate(), so the swell interpolates between
        // ticks.
        fuse.arcana$oldSwell(shape.chargeO); fuse.arcana$swell(shape.charge);
      }
      default -> {}
    }

    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    if (player.isCrouching() && kind != WildShape.Form.ZOMBIE) // undo the player's crouch render offset
      pose.translate(0, -event.getRenderer().getRenderOffset((AbstractClientPlayer) player, partial).y, 0);
    if (bite > 0) {
      // The strike lunges forward along the body's turn.
      float yaw = Mth.lerp(partial, player.yBodyRotO, player.yBodyRot) * ((float) Math.PI / 180);
      // The lunge reaches 0.3 blocks forward at the height of the bite.
      pose.translate(-Mth.sin(yaw) * bite * 0.3f, 0, Mth.cos(yaw) * bite * 0.3f);
    }
    // The morph scale is applied first. The hunch, squat and per-kind size then multiply onto it.
    pose.scale(scale, scale, scale);
    // The Warden hunches while crouching or swimming.
    float low = Mth.lerp(partial, shape.lowO, shape.low);
    if (kind == WildShape.Form.WARDEN && low > 0) {
      // At a full hunch the Warden is drawn at 62% size.
      float s = 1 - 0.38f * low; pose.scale(s, s, s);
    }
    // The Creeper squats.
    if (kind == WildShape.Form.CREEPER && low > 0) pose.scale(1, 1 - 0.12f * low, 1);
    // The zombie lies flat when swimming, as the player does.
    float swim = kind == WildShape.Form.ZOMBIE ? player.getSwimAmount(partial) : 0;
    if (swim > 0) {
      // The yaw is undone, the body is pitched, and the yaw is reapplied, so the tilt is about the
      // body's own axis.
      float facing = 180 - Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
      boolean wet = player.isInWater() || player.isInFluidType((fluid, height) -> player.canSwimInFluidType(fluid));
      pose.mulPose(Axis.YP.rotationDegrees(facing));
      pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swim, 0, wet ? -90 - player.getXRot() : -90)));
      if (player.isVisuallySwimming()) pose.translate(0, -1, 0.3f);
      pose.mulPose(Axis.YP.rotationDegrees(-facing));
    }
    // Per-kind pose adjustments.
    WildShapeLooks.Look look =
        WildShapeLooks.of(kind);
    // Puppet swing and sniff are passed as false here. Those edges are handled in animate().
    look.pose(
        puppet(player, body, kind, false, false),
        pose, partial
    );
    // Per-kind size.
    float size = look.scale(kind);
    if (size != 1) pose.scale(size, size, size);

    Minecraft mc = Minecraft.getInstance();
    EntityRenderer<? super LivingEntity> renderer =
        mc.getEntityRenderDispatcher().getRenderer(body);
    HumanoidModel<?> humanoid =
        renderer instanceof LivingEntityRenderer<?, ?> animated
            && animated.getModel() instanceof HumanoidModel<?> model
            ? model : null;
    // The humanoid model belongs to the renderer, not the body, so the crouch flag is set just for
    // this draw.
    if (humanoid != null) humanoid.crouching = player.isCrouching();
    // Wolves and cats wear a collar in the player's soul colour.
    collar = kind == WildShape.Form.WOLF || kind == WildShape.Form.CAT ? 0xFF000000 | ArcanaWorldEffects.INSTANCE.soulColor(player.getUUID()) : -1;
    drawing = body; drawingFor = player;
    // The finally block restores shared renderer and model state and pops the pose, even if the
    // render throws.
    try {
      renderer.render(body, 0, partial, pose, event.getMultiBufferSource(), event.getPackedLight());
      // Extra parts drawn over the body.
      look.drawParts(
          puppet(player, body, kind, false, false),
          pose, event.getMultiBufferSource(), event.getPackedLight(), partial
      );
    } finally {
      if (humanoid != null) humanoid.crouching = false;
      collar = -1; drawing = null; drawingFor = null;
      pose.popPose();
    }
  }

  /** The name tag the vanilla renderer would have drawn. */
  private static void nameTag(
      RenderPlayerEvent.Pre event, Player player, float partial
  ) {
    EntityRendererAccess renderer = (EntityRendererAccess) event.getRenderer();
    // Posts the event the skipped vanilla path would have posted, so other listeners can still
    // change or hide the tag.
    RenderNameTagEvent tag = new RenderNameTagEvent(player, player.getDisplayName(),
        (EntityRenderer) event.getRenderer(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), partial);
    NeoForge.EVENT_BUS.post(tag);
    // An explicit allow always draws the tag. A default falls back to the renderer's own rule, and
    // a deny draws nothing.
    if (tag.canRender().isTrue() || (tag.canRender().isDefault() && renderer.arcana$shouldShowName(player))) {renderer.arcana$renderNameTag(player, tag.getContent(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), partial);}
  }

  /** A seated form clears the local player's movement input. */
  private void sit(MovementInputUpdateEvent event) {
    Player player = event.getEntity();
    // Only for the local player, in a sitting form, while crouching.
    if (player != Minecraft.getInstance().player || !WildShape.current(player).sits() || !player.isCrouching()) return;
    Input input = event.getInput(); input.leftImpulse = 0; input.forwardImpulse = 0;
    input.right = false; input.left = false; input.down = false; input.up = false; input.jumping = false;
  }

  // ── Warden blindness ──

  /** How blind the local player is, from 0 to 1, from the Warden form. */
  public float blindness(float partial) {
    Minecraft mc = Minecraft.getInstance(); Player player = mc.player;
    if (player == null || mc.getCameraEntity() != player) return 0;
    Shape shape; if ((shape = shapes.get(player)) == null) return 0;
    double t = progress(shape, tick + partial);
    // Blindness ramps up over the morph into form 6 and ramps down over the morph out of it. It
    // stays at 1 while form 6 holds.
    if (shape.form == 6) return (float) (shape.from == 6 ? 1 : smooth(0, 1, t));
    return shape.from == 6 ? (float) (1 - smooth(0, 1, t)) : 0;
  }

  private void blindFog(ViewportEvent.RenderFog event) {
    // The partial tick is passed through, so the fog follows the same morph clock as the body.
    float blind = blindness((float) event.getPartialTick()); if (blind <= 0) return;
    // Pull the far plane in toward 8 blocks.
    float vanilla = event.getFarPlaneDistance();
    // For example, a far plane of 192 at blindness 0.5 becomes 100. At full blindness it is 8,
    // never more than vanilla.
    float far = Mth.lerp(blind, vanilla, Math.min(vanilla, 8.0f));
    if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {event.setNearPlaneDistance(0); event.setFarPlaneDistance(far * 0.8f);}
    else {
      // The near plane only moves inward and stays under 90% of the far plane.
      float near = event.getNearPlaneDistance(); event.setNearPlaneDistance(Math.min(Math.min(near, Mth.lerp(blind, near, far * 0.25f)), far * 0.9f));
      event.setFarPlaneDistance(far); if (blind >= 0.5f) event.setFogShape(FogShape.SPHERE);}
    // Cancelling is what makes NeoForge apply the changed fog distances.
    event.setCanceled(true);
  }

  private void blindColor(ViewportEvent.ComputeFogColor event) {
    float blind = blindness((float) event.getPartialTick()); if (blind <= 0) return;
    // Each channel is scaled by 1 - blind, so full blindness fades the fog colour to black.
    event.setRed(event.getRed() * (1 - blind)); event.setGreen(event.getGreen() * (1 - blind)); event.setBlue(event.getBlue() * (1 - blind));
  }

  // ── world effects of a shape change ──

  private void effects(RenderLevelStageEvent event) {
    if (level == null) return;
    Minecraft mc = Minecraft.getInstance(); Vec3 camera = event.getCamera().getPosition();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false); double clock = tick + partial;
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    Matrix4f matrix = event.getPoseStack().last().pose();
    Quaternionf rotation = event.getCamera().rotation();
    ArcanaWorldEffects fx = ArcanaWorldEffects.INSTANCE; boolean drew = false;

    for (AbstractClientPlayer player : level.players()) {
      Shape shape; if ((shape = shapes.get(player)) == null || shape.changed == Long.MIN_VALUE >> 2) continue;
      // Effects last 28 ticks, which is past the 16-tick morph, so the sigil can close. Players
      // beyond 64 blocks are skipped.
      double age = clock - shape.changed; if (age < 0 || age > 28 || player.distanceToSqr(camera) > 64 * 64) continue;
      // Positions are relative to the camera, as this render stage's pose expects.
      double x = Mth.lerp(partial, player.xo, player.getX()) - camera.x, y = Mth.lerp(partial, player.yo, player.getY()) - camera.y, z = Mth.lerp(partial, player.zo, player.getZ()) - camera.z;
      boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
      double before = height(shape.from), after = height(shape.form); boolean shrinking = after < before;
      int soul = fx.soulColor(player.getUUID());
      double p = age / MORPH;

      // A sigil and a ring on the ground, opening and closing with the morph.
      double open = smooth(0, 0.3, p) * (1 - smooth(1, 1.75, p)), wide = Math.max(1, Math.max(before, after) / 1.85);
      ArcanaWorldEffects.flat(buffers.getBuffer(fx.material("sigil")), matrix, x, y + 0.02, z, 1.15 * open * wide, clock * 0.06, ArcanaWorldEffects.white(soul, 0.1), (int) (225 * open));
      ArcanaWorldEffects.flat(buffers.getBuffer(fx.glow("ring")), matrix, x, y + 0.03, z, 1.35 * open * wide, -clock * 0.09, ArcanaWorldEffects.white(soul, 0.35), (int) (200 * open));

      // Three rings travel along the body, down when shrinking, up when growing.
      for (int i = 0; i < 3; i++) {double q = (age - i * 3) / MORPH; if (q < 0 || q > 1) continue; double height = shrinking ? (1 - q) * before : q * after;
        // In first person, rings near the eye would cover the view, so they are skipped.
        if (first && height > player.getEyeHeight() - 0.4) continue;
        ArcanaWorldEffects.flat(buffers.getBuffer(fx.glow("ring")), matrix, x, y + height, z, (0.75 - 0.25 * q) * wide, clock * 0.1 * (i % 2 == 0 ? 1 : -1), ArcanaWorldEffects.white(soul, 0.3), (int) (220 * Math.sin(q * Math.PI)));}

      // A burst of soul motes from the morph's midpoint.
      double flash = age - MORPH * 0.45;
      // The mote burst starts at 45% of the morph, matching the particle burst, and fades over 12
      // ticks.
      if (flash >= 0 && flash < 12) {double fade = 1 - flash / 12;
        for (int i = 0; i < 16; i++) {double angle = i * 6.2831855f / 16 + shape.changed, reach = 0.25 + flash * 0.2; ArcanaWorldEffects.billboard(buffers.getBuffer(fx.glow("soul_mote")), matrix, rotation, x + Math.cos(angle) * reach, y + 0.45 + Math.sin(i * 1.7) * 0.25 + flash * 0.02, z + Math.sin(angle) * reach, (0.02 + 0.09 * fade), (int) (clock / 2 + i) % 4, 4, ArcanaWorldEffects.white(soul, 0.5), (int) (255 * fade));}
        if (!first) ArcanaWorldEffects.billboard(buffers.getBuffer(fx.glow("soul_mote")), matrix, rotation, x, y + after * 0.5, z, 0.9 * fade * wide, 0, 4, ArcanaWorldEffects.white(soul, 0.6), (int) (200 * fade));}
      drew = true;
    }
    // Flushes the three buffers only when something was drawn this frame.
    if (drew) {buffers.endBatch(fx.material("sigil")); buffers.endBatch(fx.glow("ring")); buffers.endBatch(fx.glow("soul_mote"));}
  }

  private void flash(RenderGuiEvent.Post event) {
    Minecraft mc = Minecraft.getInstance(); Player player = mc.player;
    if (player == null || !mc.options.getCameraType().isFirstPerson()) return;
    Shape shape; if ((shape = shapes.get(player)) == null || shape.changed == Long.MIN_VALUE >> 2) return;
    double age = tick + event.getPartialTick().getGameTimeDeltaPartialTick(false) - shape.changed;
    if (age < 0 || age > MORPH) return;
    // The HUD element's opacity setting scales the tint.
    float veil = HudLayout.opacity(HudElements.WILD_SHAPE_FLASH);
    if (veil <= 0) return;
    // The tint peaks mid-morph at 0.3 × 255 ≈ 76 alpha, scaled by the HUD opacity.
    int alpha = (int) (Math.sin(Math.PI * age / MORPH) * 0.3 * 255 * veil);
    int soul = ArcanaWorldEffects.INSTANCE.soulColor(player.getUUID());
    GuiGraphics g = event.getGuiGraphics();
    g.fill(0, 0, g.guiWidth(), g.guiHeight(), alpha << 24 | soul);
  }

  // ── HUD and reset ──

  /**
   * The shaped player's action line: the form's act with its key or cooldown, found
   * scents, flight, and the Creeper's fuse bar. Returns the y for the next line.
   */
  public int hud(GuiGraphics g, int x, int y) {
    Minecraft mc = Minecraft.getInstance(); Player player = mc.player;
    if (player == null || !WildShape.shaped(player)) return y;
    MagicClient data = MagicClient.INSTANCE;
    WildShape.Form form = WildShape.current(player);
    final String key = ArcanaKeys.label(ArcanaKeys.SONIC);
    double fuse = 0;
    Component line = switch (form.action()) {
      case 1 -> {double cooling = data.number("sniffCooldown"); int found = ScentClient.INSTANCE.found();
        Component ability = form.actionLabel().isEmpty() ? Component.translatable("arcana.hud.wild_shape.sniff") : form.actionText();
        Component tell = cooling > 0
            ? Component.translatable("arcana.hud.wild_shape.cooling", ability, ArcanaText.dec(cooling / 20, 1))
            : Component.translatable("arcana.hud.wild_shape.ready", key, ability);
        if (found > 0) tell = then(tell, ArcanaText.plural("arcana.hud.wild_shape.scents", found)); if (form.flies()) tell = then(tell, flight(player)); yield tell;}
      // The charge is shown as a fraction of 30.
      case 2 -> {fuse = WildShape.charge(player) / 30.0;
        yield Component.translatable(fuse > 0 ? "arcana.hud.wild_shape.fuse_lit"
            : "arcana.hud.wild_shape.hold_explode", key);
      }
      case 3 -> {double cooling = data.number("sniffCooldown");
        Component tell = cooling > 0
            ? Component.translatable("arcana.hud.wild_shape.cooling", form.actionText(), ArcanaText.dec(cooling / 20, 1))
            : Component.translatable("arcana.hud.wild_shape.ready", key, form.actionText());
        if (form.flies()) tell = then(tell, flight(player)); yield tell;}
      default -> form.flies() ? flight(player) : null;
    };
    if (line == null) return y;
    int width = mc.font.width(line) + 12;
    try (HudLayout.Scope hud = HudLayout.at(g, HudElements.WILD_SHAPE_ACTION, x, y, width, fuse > 0 ? 25 : 21)) {
      if (hud.shown()) {ArcanaDraw.frame(g, x, y, width, fuse > 0 ? 25 : 21, 0xE6100E19, fuse > 0 ? 0xFFB33A3A : 0xFF38303F);
        ArcanaDraw.text(g, line, x + 6, y + 7, 0xFFE4DDD3);
        // The fuse bar blinks, switching colour every 2 ticks.
        if (fuse > 0) ArcanaDraw.bar(g, x + 6, y + 19, width - 12, 3, fuse, tick / 2 % 2 == 0 ? -1 : 0xFFFF5A5A);}
    }
    // The next line leaves a 3-pixel gap below the 25- or 21-pixel frame. It advances only when
    // the element is laid out in the flow.
    return HudLayout.inFlow(HudElements.WILD_SHAPE_ACTION) ? y + (WildShape.charge(player) > 0 ? 28 : 24) : y;
  }

  /** Flying, or how to take off. */
  private static Component flight(Player player) {
    return Component.translatable(player.getAbilities().flying ? "arcana.hud.wild_shape.flying"
        : "arcana.hud.wild_shape.take_off");
  }

  /** Two translated clauses joined through a translatable pattern. */
  private static Component then(Component first, Component rest) {
    return Component.translatable("arcana.hud.wild_shape.then", first, rest);
  }

  public void clear() {
    // The level is left as it is here. observe() replaces it when the client's level changes.
    shapes.clear(); sniffs.clear(); scaling = null;
    collar = -1; holding = false;
  }

  /** Per-player state, for debugging. */
  public Map<String, Object> debug() {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<Player, Shape> entry : shapes.entrySet()) {
      Player player = entry.getKey(); if (player.isRemoved()) continue;
      Shape shape = entry.getValue();
      LivingEntity body = shape.form <= 0 || shape.form >= shape.bodies.length ? null : shape.bodies[shape.form];
      LinkedHashMap<String, Object> row = new LinkedHashMap<>();
      row.put("form", shape.form); row.put("name", WildShape.Form.of(shape.form).id);
      row.put("morph", progress(shape, tick));
      row.put("body", body == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()).toString());
      row.put("height", player.getBbHeight()); row.put("eye", player.getEyeHeight());
      row.put("sitting", player.isCrouching());
      row.put("wet", body instanceof Wolf wolf && ((WolfShapeAccessor) wolf).arcana$wet());
      row.put("charge", shape.charge);
      if (player == Minecraft.getInstance().player) {row.put("blind", blindness(0)); row.put("echoes", EchoClient.INSTANCE.count());}
      out.put(player.getName().getString(), row);
    }
    return out;
  }

  private static final long NEVER = Long.MIN_VALUE >> 2;

  private static final List<ResourceKey<WolfVariant>> VARIANTS = List.of(WolfVariants.PALE, WolfVariants.SPOTTED, WolfVariants.SNOWY, WolfVariants.BLACK, WolfVariants.ASHEN, WolfVariants.RUSTY, WolfVariants.WOODS, WolfVariants.CHESTNUT, WolfVariants.STRIPED);

  private static final float SIGHT = 8;

  /** Ticks between the Warden form's heartbeats. */
  private static final int HEARTBEAT = 40;
}
