package dev.arcana.magic.lucifer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Summoning Lucifer with the Morning Star Offering.
 *
 * <p>Used in Heaven within {@link #REACH} blocks of a city plaza, the offering starts a rite of
 * {@link #RITE_TICKS} ticks: a star rises from the caster, hovers above the plaza and plunges onto
 * it, after which a {@link LuciferInvasion} is begun there. A refusal tells the player why and
 * keeps the item. If the invasion cannot begin when the rite ends, the offering is dropped back
 * where the rite started.
 */
@EventBusSubscriber(modid = "arcana")
public final class LuciferSummoning {
  private LuciferSummoning() {}

  static final String FEATURE = "Lucifer (summoning)";

  /** Visual style id of the star effect. */
  public static final int STYLE = 975;

  /** Phase lengths of the rite, in ticks: rise, turn, plunge, sink. */
  public static final int RISE = 140, TURN = 50, PLUNGE = 26, SINK = 44;

  /**
   * 140 + 50 + 26 + 44 = 260 ticks in all.
   */
  public static final int RITE_TICKS = RISE + TURN + PLUNGE + SINK;

  /** Farthest horizontal distance from the plaza at which a summoning is accepted. */
  public static final int REACH = 50;

  /** The item that starts the summoning. */
  public static Item OFFERING;

  /** Rites in progress. */
  private static final List<Rite> RITES = new ArrayList<>();

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(
        Registries.ITEM,
        helper -> {
          OFFERING = new Offering(new Item.Properties().rarity(Rarity.EPIC).fireResistant().stacksTo(1));
          helper.register(MagicContent.id("morning_star_offering"), OFFERING);
        });
  }

  @SubscribeEvent
  public static void creative(net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent event) {
    if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
      event.accept(OFFERING);
    }
  }

  private static final class Offering extends net.minecraft.world.item.Item {
    Offering(Item.Properties properties) {
      super(properties);
    }

    @Override public boolean isFoil(net.minecraft.world.item.ItemStack stack) {
      return true;
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
        List<Component> lines, net.minecraft.world.item.TooltipFlag flag) {
      lines.add(Component.translatable("item.arcana.morning_star_offering.tip")
          .withStyle(ChatFormatting.GOLD));
      lines.add(Component.translatable("item.arcana.morning_star_offering.tip2")
          .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<net.minecraft.world.item.ItemStack> use(
        Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.getItemInHand(hand);
      // On the client the use simply succeeds without consuming anything. Only the server decides
      // whether a rite begins and removes the item.
      if (!(player instanceof ServerPlayer server)) return InteractionResultHolder.success(stack);
      // A lambda cannot assign a local variable, so the result goes through a one-slot array. It
      // stays false unless begin returns true, so the item is consumed only once a rite has been
      // recorded.
      boolean[] begun = {false};
      Guard.run(FEATURE, () -> begun[0] = begin(server));
      if (!begun[0]) return InteractionResultHolder.fail(stack);
      // Creative players keep the offering.
      if (!player.getAbilities().instabuild) stack.shrink(1);
      return InteractionResultHolder.consume(stack);
    }
  }

  /**
   * Where the star is at {@code age} ticks into the rite: an eased curved rise to the apex, a short
   * lift while hovering, an accelerating plunge onto the impact point, then a sink below it.
   */
  public static Vec3 star(Vec3 start, Vec3 apex, Vec3 impact, double age) {
    if (age < RISE) {
      double t = Math.clamp(age / RISE, 0, 1);
      // This eases out toward the apex, reaching 0 at t = 0 and 1 at t = 1. For t = 0.5 it gives 1
      // - 0.25 × 1.6 = 0.6, so the star has covered 60% of its progress by half time.
      t = 1 - (1 - t) * (1 - t) * (1 + 1.2 * t); // ease out toward the apex
      // This is a quadratic Bezier whose control point sits straight above the start at 60% of the
      // climb. The star therefore rises nearly vertically first and only then bends over toward
      // the apex.
      Vec3 bend = new Vec3(start.x, start.y + (apex.y - start.y) * 0.6, start.z);
      Vec3 a = start.add(bend.subtract(start).scale(t));
      Vec3 b = bend.add(apex.subtract(bend).scale(t));
      return a.add(b.subtract(a).scale(t));
    }
    if (age < RISE + TURN) {
      double k = (age - RISE) / (double) TURN;
      // A smoothstep from 0 to 1.2 blocks. It ends exactly at the point the plunge starts from, so
      // the path does not jump between phases.
      return apex.add(0, 1.2 * k * k * (3 - 2 * k), 0); // lift slightly while hovering
    }
    Vec3 top = apex.add(0, 1.2, 0);
    if (age < RISE + TURN + PLUNGE) {
      double k = (age - RISE - TURN) / (double) PLUNGE;
      // Squaring k makes the plunge accelerate. At half the plunge time it has covered only a
      // quarter of the distance.
      return top.add(impact.subtract(top).scale(k * k));
    }
    // The star sinks 5 blocks below the impact point, quickly at first. For example, k = 0.25 puts
    // it 2.5 blocks down. Clamping holds it there once the sink ends.
    double k = Math.clamp((age - RISE - TURN - PLUNGE) / (double) SINK, 0, 1);
    return impact.add(0, -5 * Math.sqrt(k), 0);
  }

  /** Tries to begin a rite for the player; on refusal tells the player why and returns false. */
  static boolean begin(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    BlockPos at = player.blockPosition();
    String refusal = null;
    Object[] args = {};
    BlockPos plaza = null;
    BlockPos site = null;
    // The checks run in this order and stop at the first refusal. The plaza is assigned inside its
    // own condition, so the later branches see a non-null plaza. The site is only looked up once
    // the caster is within reach.
    if (!level.dimension().equals(RealmTravel.HEAVEN)) refusal = "not_heaven";
    else if (!LuciferInvasion.summonable(level)) refusal = "forbidden";
    else if (LuciferInvasion.present(level)) refusal = "present";
    else if (RITES.stream().anyMatch(r -> r.level() == level)) refusal = "busy";
    else if ((plaza = LuciferInvasion.plaza(level, at)) == null) refusal = "no_city";
    else if (across(at, plaza) > REACH) {
      refusal = "far";
      // Only the "far" refusal carries arguments: the rounded distance and a direction word.
      args = new Object[] {(int) Math.round(across(at, plaza)),
          Component.translatable("arcana.lucifer.summon.dir." + bearing(at, plaza))};
    } else if ((site = LuciferInvasion.site(level, plaza)) == null) refusal = "closed";
    if (refusal != null) {
      player.displayClientMessage(Component.translatable("arcana.lucifer.summon." + refusal, args)
          .withStyle(ChatFormatting.RED), true);
      return false;
    }

    Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.8)).add(0, -0.45, 0);
    int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
        plaza.getX(), plaza.getZ());
    // A heightmap reading more than 2 blocks below or 12 above the plaza is not used. The impact
    // then falls back to the plaza's own height.
    if (ground < plaza.getY() - 2 || ground > plaza.getY() + 12) ground = plaza.getY();
    Vec3 impact = new Vec3(plaza.getX() + 0.5, ground, plaza.getZ() + 0.5);
    // The apex is at least 22 blocks above the site and at least 16 above the start, so the climb
    // is always visible.
    Vec3 apex = new Vec3(plaza.getX() + 0.5, Math.max(site.getY() + 22, start.y + 16), plaza.getZ() + 0.5);
    ArtsVisuals.Effect effect = ArtsVisuals.make(level, STYLE).owner(player).at(start)
        .vector(apex.subtract(start)).points(List.of(impact))
        .radius(start.distanceTo(apex) + 8).duration(RITE_TICKS)
        .seed(level.random.nextInt()).live();
    RITES.add(new Rite(level, plaza, start, apex, impact, player.getUUID(),
        level.getGameTime(), effect.id()));
    sound(level, start, SoundEvents.BEACON_ACTIVATE, 3f, 1.1f);
    sound(level, start, SoundEvents.AMETHYST_BLOCK_RESONATE, 3f, 0.8f);
    player.displayClientMessage(Component.translatable("arcana.lucifer.summon.started")
        .withStyle(ChatFormatting.DARK_RED), true);
    // Everyone else in the level learns who started the summoning and where.
    for (ServerPlayer other : level.players())
      if (other != player)
        other.sendSystemMessage(Component.translatable("arcana.lucifer.summon.heard",
            player.getDisplayName(), plaza.getX(), plaza.getZ()).withStyle(ChatFormatting.DARK_RED));
    return true;
  }

  static double across(BlockPos from, BlockPos to) {
    // The two +0.5 terms cancel, so this is the plain horizontal distance between the two block
    // columns.
    double dx = to.getX() + 0.5 - (from.getX() + 0.5), dz = to.getZ() + 0.5 - (from.getZ() + 0.5);
    return Math.sqrt(dx * dx + dz * dz);
  }

  /** Compass octant from the caster toward the plaza (0 = N, 2 = E: eight-way words). */
  static int bearing(BlockPos from, BlockPos to) {
    // Minecraft's north is -Z, hence atan2(dx, -dz). A plaza 10 blocks east gives 90°, which maps
    // to 2. One due north gives 0°. floorMod wraps negative angles, so -45° becomes 7.
    double angle = Math.toDegrees(Math.atan2(to.getX() - from.getX(), -(to.getZ() - from.getZ())));
    return Math.floorMod((int) Math.round(angle / 45.0), 8);
  }

  private static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent sound,
      float volume, float pitch) {
    level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    if (RITES.isEmpty()) return;
    Guard.run(FEATURE, () -> {
      // The loop iterates over a copy because finished rites are removed from RITES during it.
      for (Rite rite : List.copyOf(RITES)) {
        // Age comes from the level's game time, so every cue below fires on an exact tick.
        long age = rite.level().getGameTime() - rite.begun();
        ServerLevel level = rite.level();
        Vec3 star = star(rite.start(), rite.apex(), rite.impact(), age);
        // The chimes sound at ages 10, 30, …, 130. Their pitch rises from 0.7 toward 1.6 as the
        // star climbs.
        if (age > 0 && age < RISE && age % 20 == 10)  // chimes while it climbs
          sound(level, star, SoundEvents.AMETHYST_BLOCK_CHIME, 3f, 0.7f + 0.9f * age / RISE);
        if (age == RISE) sound(level, star, SoundEvents.BEACON_DEACTIVATE, 4f, 0.5f);
        if (age == RISE + 18) sound(level, star, SoundEvents.WITHER_AMBIENT, 3f, 0.5f);
        if (age == RISE + TURN - 8) sound(level, star, SoundEvents.ENDER_DRAGON_GROWL, 4f, 0.45f);
        if (age == RISE + TURN) {
          sound(level, star, SoundEvents.PHANTOM_SWOOP, 4f, 0.5f);
          sound(level, star, SoundEvents.FIRECHARGE_USE, 3f, 0.6f); // the turn to the dive
        }
        if (age == RISE + TURN + PLUNGE) {
          level.playSound(null, rite.impact().x, rite.impact().y, rite.impact().z,
              SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 2.5f, 0.6f);
          level.playSound(null, rite.impact().x, rite.impact().y, rite.impact().z,
              SoundEvents.RESPAWN_ANCHOR_DEPLETE, SoundSource.HOSTILE, 3f, 0.7f);
        }
        // This fires at age 226, during the sink.
        if (age == RITE_TICKS - 34) // sounded where the star landed
          sound(level, rite.impact(), SoundEvents.PORTAL_TRIGGER, 2.5f, 0.5f);
        if (age < RITE_TICKS) continue;

        // The rite is removed before the invasion is tried, so a failure refunds once instead of
        // retrying every tick.
        RITES.remove(rite);
        ArtsVisuals.finish(rite.effect(), 12);
        if (LuciferInvasion.present(level)) { // Lucifer arrived some other way meanwhile
          refund(rite, "returned");
          continue;
        }
        if (LuciferInvasion.begin(level, rite.plaza()) == null) {
          refund(rite, "blocked"); // the invasion could not begin: give the offering back
          continue;
        }
        // The caller may have left the server. In that case the invasion still begins but no award
        // is given.
        ServerPlayer caller = level.getServer().getPlayerList().getPlayer(rite.caller());
        if (caller != null)
          ExplorationAchievements.award(caller, "lucifer_summoned");
      }
    });
  }

  private static void refund(Rite rite, String why) {
    ItemEntity item = new ItemEntity(
        rite.level(), rite.start().x, rite.start().y, rite.start().z, new ItemStack(OFFERING));
    item.setDeltaMovement(Vec3.ZERO);
    rite.level().addFreshEntity(item);
    ServerPlayer caller = rite.level().getServer().getPlayerList().getPlayer(rite.caller());
    if (caller != null)
      caller.displayClientMessage(Component.translatable("arcana.lucifer.summon." + why)
          .withStyle(ChatFormatting.GRAY), true);
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    // Rites hold references to ServerLevel objects. Clearing them keeps a stopped server's rites
    // out of a later one.
    RITES.clear();
  }

  /**
   * The effect field holds the id of the live visual, which is finished when the rite ends.
   */
  private record Rite(ServerLevel level, BlockPos plaza, Vec3 start, Vec3 apex, Vec3 impact, UUID caller,
      long begun, UUID effect) {}
}
