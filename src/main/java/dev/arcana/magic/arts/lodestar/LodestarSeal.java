/*
 * Runs the Lodestar Seal spell on the server. Casting arms the caster's palm for ARMED ticks. The
 * next valid attack or main-hand interaction on a living entity consumes the palm and records a
 * persistent `Seal`. That new seal replaces the caster's earlier seal on the same target and
 * evicts the soonest-expiring seals beyond the tier limit. Every SYNC ticks, `tick` expires palms
 * and seals, re-reads each target's position, keeps the mark visuals alive and sends each owner
 * their marks through `LodestarPackets`. `PALMS` and `TOLD` live only in memory, while seals are
 * saved in overworld `SavedData` and end on expiry, on a non-player target's death, or through
 * `cleanse`.
 */
package dev.arcana.magic.arts.lodestar;

import com.google.gson.JsonParser;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class LodestarSeal {
  public static final String SPELL = "arcana:lodestar_seal";
  public static final String FEATURE = "Lodestar Seal";
  public static final String EFFECTS = FEATURE + " (effects)";
  public static final int STYLE = 612;
  public static final int PALM = 1;
  public static final int PRESS = 2;
  public static final int MARK = 3;
  /**
   * The palm stays armed for 300 ticks, which is 15 seconds at 20 ticks per second.
   */
  public static final int ARMED = 300;
  /**
   * The tick handler does its work only on every tenth server tick.
   */
  public static final int SYNC = 10;
  public static final int GLOW_RANGE = 48;

  public static final Art ART =
      Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, LodestarSeal::release);

  /**
   * `until` is the game time of the caster's level at which the palm fades; `fx` identifies the
   * arming visual to finish.
   */
  private record Palm(long until, int mastery, int tier, UUID fx) {}

  /**
   * Holds one palm per player, and re-casting replaces it.
   */
  private static final Map<UUID, Palm> PALMS = new HashMap<>();
  /**
   * Holds the players sent a mark list since they last held seals, so each gets exactly one
   * clearing packet afterwards.
   */
  private static final Set<UUID> TOLD = new HashSet<>();
  /**
   * Counts sealings and endings since class load, kept only for `debug`.
   */
  private static int sealed;
  private static int ended;

  /**
   * `fx` and `live` are not written by `save`, so after a reload they start as null and false
   * until the next tick finds the target and rebuilds the visual.
   */
  static final class Seal {
    UUID owner;
    UUID target;
    String name = "";
    String dimension = "minecraft:overworld";
    Component nameText = Component.empty();
    boolean player;
    boolean live;
    double x;
    double y;
    double z;
    long expires;
    int tier;
    @Nullable UUID fx;

    CompoundTag save(HolderLookup.Provider provider) {
      CompoundTag tag = new CompoundTag();
      tag.putUUID("owner", owner);
      tag.putUUID("target", target);
      tag.putString("name", name);
      tag.putString("dimension", dimension);
      // Stores the full component as JSON next to the truncated plain `name`, which serves as its
      // fallback.
      tag.putString("nameJson", ArcanaText.json(nameText, provider).toString());
      tag.putBoolean("player", player);
      tag.putDouble("x", x);
      tag.putDouble("y", y);
      tag.putDouble("z", z);
      tag.putLong("expires", expires);
      tag.putInt("tier", tier);
      return tag;
    }

    /**
     * The name first becomes a literal of the plain name and is replaced by the stored JSON only
     * when that JSON parses. Tier is clamped to 0 to 2, so a stored 7 loads as 2.
     */
    static Seal load(CompoundTag tag, HolderLookup.Provider provider) {
      Seal s = new Seal();
      s.owner = tag.getUUID("owner");
      s.target = tag.getUUID("target");
      s.name = tag.getString("name");
      s.dimension = tag.getString("dimension");
      s.nameText = Component.literal(s.name);
      if (tag.contains("nameJson")) {
        try {
          s.nameText = ArcanaText.read(JsonParser.parseString(tag.getString("nameJson")), provider);
        } catch (RuntimeException unreadable) {
          s.nameText = Component.literal(s.name);
        }
      }
      s.player = tag.getBoolean("player");
      s.x = tag.getDouble("x");
      s.y = tag.getDouble("y");
      s.z = tag.getDouble("z");
      s.expires = tag.getLong("expires");
      s.tier = Math.clamp(tag.getInt("tier"), 0, 2);
      return s;
    }
  }

  static final class Seals extends SavedData {
    final List<Seal> all = new ArrayList<>();

    static Seals load(CompoundTag tag, HolderLookup.Provider provider) {
      Seals data = new Seals();
      // List type 10 selects compound tags, and entries missing either UUID are skipped.
      for (Tag entry : tag.getList("seals", 10))
        if (entry instanceof CompoundTag c && c.hasUUID("owner") && c.hasUUID("target"))
          data.all.add(Seal.load(c, provider));
      return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
      ListTag list = new ListTag();
      for (Seal s : all) list.add(s.save(provider));
      tag.put("seals", list);
      return tag;
    }
  }

  private LodestarSeal() {}

  private static Seals seals(MinecraftServer server) {
    // Keeps the data in the overworld's storage, so one list holds every seal across all
    // dimensions.
    return server.overworld().getDataStorage().computeIfAbsent(
        new SavedData.Factory<>(Seals::new, Seals::load, null), "arcana_lodestar_seals");
  }

  /**
   * Tier 0 allows 1 seal, tier 1 allows 3, and tier 2 or higher allows 5.
   */
  public static int limit(int tier) {
    return tier >= 2 ? 5 : tier == 1 ? 3 : 1;
  }

  /**
   * Returns ticks. Tier 2 gives 36000 (30 minutes) and tier 1 gives 12000. Tier 0 gives 3600 plus
   * 240 per mastery point, with mastery clamped to 0 to 10; mastery 5 gives 4800 ticks, or 4
   * minutes.
   */
  public static int lasts(int mastery, int tier) {
    return tier >= 2 ? 30 * 20 * 60 : tier == 1 ? 10 * 20 * 60 : 3 * 20 * 60 + 12 * 20 * Math.clamp(mastery, 0, 10);
  }

  private static void release(ServerPlayer p, ArtsCast cast) {
    ServerLevel level = p.serverLevel();
    // Ends any earlier palm and its visual first, so each player has at most one armed palm.
    Palm old = PALMS.remove(p.getUUID());
    if (old != null) ArtsVisuals.finish(old.fx, 6);
    ArtsVisuals.Effect fx = ArtsVisuals.make(level, STYLE).part(PALM).owner(p).target(p)
        .at(p.position()).power(cast.mastery, cast.tier).duration(ARMED).seed(cast.seed())
        .live();
    PALMS.put(p.getUUID(), new Palm(level.getGameTime() + ARMED, cast.mastery, cast.tier, fx.id()));
    level.playSound(null, p.getX(), p.getY() + 1, p.getZ(),
        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.6f);
    level.playSound(null, p.getX(), p.getY() + 1, p.getZ(),
        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.35f, 1.8f);
  }

  /**
   * Returns true only when a seal was placed. Expiry is checked before the target, so a late touch
   * on any living entity fades the palm. Touching self, a dead entity, a spectator or an armor
   * stand leaves the palm armed.
   */
  static boolean touch(ServerPlayer p, Entity entity) {
    Palm palm = PALMS.get(p.getUUID());
    if (palm == null || !(entity instanceof LivingEntity target)) return false;
    if (p.serverLevel().getGameTime() > palm.until) {
      spend(p, palm);
      return false;
    }
    if (target == p || !target.isAlive() || target.isSpectator() || target instanceof ArmorStand) return false;
    PALMS.remove(p.getUUID());
    ArtsVisuals.finish(palm.fx, 8);
    seal(p, target, palm.mastery, palm.tier);
    return true;
  }

  private static void spend(ServerPlayer p, Palm palm) {
    // The two-argument remove drops the entry only if it is still this palm.
    PALMS.remove(p.getUUID(), palm);
    ArtsVisuals.finish(palm.fx, 14);
    MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.lodestar.palm_faded"));
  }

  private static void seal(ServerPlayer p, LivingEntity target, int mastery, int tier) {
    MinecraftServer server = p.server;
    Seals data = seals(server);
    // Expiry uses overworld game time, the same clock that `tick`, `sync` and `debug` read.
    long now = server.overworld().getGameTime();
    // Iterates over a copy because `end` removes from `data.all`. Ending a seal on the same target
    // first makes re-sealing a refresh rather than a duplicate.
    for (Seal s : List.copyOf(data.all))
      if (s.owner.equals(p.getUUID()) && s.target.equals(target.getUUID())) end(data, s);
    // Sorting ascending puts the soonest expiry first. At tier 1 (limit 3) with 3 seals the loop
    // ends index 0, leaving 2 plus the new one; with 1 seal the bound is -2 and nothing ends.
    List<Seal> mine = data.all.stream()
        .filter(s -> s.owner.equals(p.getUUID()))
        .sorted(Comparator.comparingLong(s -> s.expires))
        .toList();
    // Drop the soonest-expiring seals so the new one fits within the tier's limit.
    for (int i = 0; i <= mine.size() - limit(tier); i++) end(data, mine.get(i));
    int lasts = lasts(mastery, tier);
    Seal seal = new Seal();
    seal.owner = p.getUUID();
    seal.target = target.getUUID();
    seal.player = target instanceof Player;
    seal.tier = tier;
    seal.expires = now + lasts;
    seal.live = true;
    place(seal, target);
    seal.fx = mark(target, seal, lasts);
    data.all.add(seal);
    data.setDirty();
    sealed++;
    ServerLevel level = (ServerLevel) target.level();
    Vec3 center = target.getBoundingBox().getCenter();
    Vec3 toward = p.getEyePosition().subtract(center);
    // When the caster's eye sits at the target's center, the reversed look direction replaces a
    // zero vector that cannot be normalized.
    Vec3 facing = toward.lengthSqr() < 1.0E-6 ? p.getLookAngle().scale(-1) : toward.normalize();
    ArtsVisuals.make(level, STYLE).part(PRESS).owner(p).target(target)
        .at(center.add(facing.scale(target.getBbWidth() * 0.5 + 0.05)))
        .vector(facing)
        .radius(Math.max(target.getBbWidth(), target.getBbHeight() * 0.6))
        .power(mastery, tier)
        .duration(26)
        .seed(target.getUUID().hashCode() ^ (int) now)
        .send();
    level.playSound(null, center.x, center.y, center.z,
        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9f, 1.4f);
    level.playSound(null, center.x, center.y, center.z,
        SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.7f, 1.3f);
    // Rounds to whole minutes: 3840 ticks at mastery 1 reports 3, and 4800 reports 4.
    int minutes = Math.round(lasts / (20f * 60f));
    MagicServer.notice(p, "INFO", ArcanaText.plural("arcana.lodestar.sealed", minutes, seal.nameText));
    // Syncs at once so the new mark shows without waiting up to SYNC ticks.
    sync(server, p);
  }

  /**
   * Runs at sealing and on each tick pass that finds the body, so the stored position is the last
   * known one. The plain name is cut to 64 characters.
   */
  private static void place(Seal seal, LivingEntity body) {
    seal.nameText = body.getName();
    String name = ArcanaText.english(seal.nameText);
    seal.name = name.length() > 64 ? name.substring(0, 64) : name;
    seal.dimension = body.level().dimension().location().toString();
    seal.x = body.getX();
    seal.y = body.getY();
    seal.z = body.getZ();
  }

  /**
   * Clamps duration to 1 to 72000 ticks; `tick` makes a new visual whenever this one is no longer
   * alive.
   */
  private static UUID mark(LivingEntity target, Seal seal, int ticks) {
    return ArtsVisuals.make((ServerLevel) target.level(), STYLE).part(MARK)
        .owner(seal.owner).target(target).at(target.position())
        .power(0, seal.tier).duration(Math.clamp(ticks, 1, 72_000))
        .seed(seal.target.hashCode()).live().id();
  }

  /**
   * Removing an absent seal changes nothing, so dirtying and the counter happen only on a real
   * removal. The visual is finished and cleared either way.
   */
  private static void end(Seals data, Seal seal) {
    if (data.all.remove(seal)) {
      data.setDirty();
      ended++;
    }
    if (seal.fx != null) {
      ArtsVisuals.finish(seal.fx, 20);
      seal.fx = null;
    }
  }

  @Nullable
  private static LivingEntity find(MinecraftServer server, Seal seal) {
    // Players are looked up only among online players, while other entities are searched in every
    // level. Either path returns null unless the entity is alive.
    if (seal.player) {
      ServerPlayer p = server.getPlayerList().getPlayer(seal.target);
      return p != null && p.isAlive() ? p : null;
    }
    for (ServerLevel level : server.getAllLevels())
      if (level.getEntity(seal.target) instanceof LivingEntity l && l.isAlive()) return l;
    return null;
  }

  /**
   * Sends at most MAX of the owner's seals in list order. Remaining time is clamped into int
   * range, so an expired seal not yet ended reports 0.
   */
  private static void sync(MinecraftServer server, ServerPlayer p) {
    long now = server.overworld().getGameTime();
    ArrayList<LodestarPackets.Mark> marks = new ArrayList<>();
    for (Seal s : seals(server).all)
      if (s.owner.equals(p.getUUID()) && marks.size() < LodestarPackets.MAX)
        marks.add(new LodestarPackets.Mark(s.target, s.nameText, s.dimension,
            s.x, s.y, s.z, Math.clamp(s.expires - now, 0, Integer.MAX_VALUE), s.tier, s.live));
    PacketDistributor.sendToPlayer(p, new LodestarPackets.Marks(marks));
    TOLD.add(p.getUUID());
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post e) {
    MinecraftServer server = e.getServer();
    // Skips all work unless this is a SYNC tick and the feature is not switched off.
    if (server.getTickCount() % SYNC != 0 || Guard.off(FEATURE)) return;
    Guard.run(FEATURE, () -> {
      // Iterates over a copy because removing and spending change the map. A palm whose player is
      // offline is dropped.
      for (Map.Entry<UUID, Palm> entry : List.copyOf(PALMS.entrySet())) {
        ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
        if (p == null) {
          PALMS.remove(entry.getKey());
          ArtsVisuals.finish(entry.getValue().fx, 6);
        } else if (p.serverLevel().getGameTime() > entry.getValue().until) {
          spend(p, entry.getValue());
        }
      }
      Seals data = seals(server);
      long now = server.overworld().getGameTime();
      HashSet<UUID> owners = new HashSet<>();
      // Iterates over a copy because `end` removes from the list. An owner is collected only while
      // their seal has not expired.
      for (Seal seal : List.copyOf(data.all)) {
        if (now >= seal.expires) {
          end(data, seal);
          continue;
        }
        owners.add(seal.owner);
        LivingEntity body = find(server, seal);
        // An unfound target keeps its seal until expiry and only marks it not live.
        seal.live = body != null;
        if (body == null) continue;
        place(seal, body);
        // Marks the data dirty on every pass that finds the body, since `place` may have moved the
        // stored position.
        data.setDirty();
        if (seal.fx == null || !ArtsVisuals.alive(seal.fx)) {
          // The new visual lasts for the remaining time, capped at 72000 ticks.
          seal.fx = mark(body, seal, (int) Math.min(72_000, seal.expires - now));
        } else {
          ArtsVisuals.Effect shown = ArtsVisuals.current(seal.fx);
          // Moves the visual when the target has changed dimension.
          if (shown != null && !shown.dimension().equals(body.level().dimension().location()))
            ArtsVisuals.rehome(seal.fx, (ServerLevel) body.level(), body.position());
        }
      }
      // Every owner with an unexpired seal is synced, whether or not their targets were found.
      for (UUID id : owners) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) sync(server, p);
      }
      // Owners who no longer hold any seal get one empty list to clear their marks.
      for (UUID id : List.copyOf(TOLD)) {
        if (owners.contains(id)) continue;
        TOLD.remove(id);
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) PacketDistributor.sendToPlayer(p, new LodestarPackets.Marks(List.of()));
      }
    });
  }

  @SubscribeEvent
  public static void attack(AttackEntityEvent e) {
    // Handles the attack only while the attacker holds an armed palm.
    if (e.getEntity() instanceof ServerPlayer p && PALMS.containsKey(p.getUUID()))
      Guard.run(FEATURE, p, () -> touch(p, e.getTarget()));
  }

  @SubscribeEvent
  public static void interact(PlayerInteractEvent.EntityInteract e) {
    // Limiting this to the main hand keeps one interaction from being handled once per hand. The
    // interaction is cancelled with SUCCESS only when a seal was placed.
    if (!(e.getEntity() instanceof ServerPlayer p)
        || e.getHand() != InteractionHand.MAIN_HAND
        || !PALMS.containsKey(p.getUUID())) return;
    Guard.run(FEATURE, p, () -> {
      if (!touch(p, e.getTarget())) return;
      e.setCanceled(true);
      e.setCancellationResult(InteractionResult.SUCCESS);
      p.swing(InteractionHand.MAIN_HAND, true);
    });
  }

  @SubscribeEvent
  public static void died(LivingDeathEvent e) {
    // Player deaths keep their seals; a player target is dropped only by expiry or `cleanse`.
    if (e.getEntity() instanceof Player || !(e.getEntity().level() instanceof ServerLevel level)) return;
    Guard.run(FEATURE, () -> {
      Seals data = seals(level.getServer());
      for (Seal s : List.copyOf(data.all))
        if (s.target.equals(e.getEntity().getUUID())) end(data, s);
    });
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    // Drops the in-memory palm and told state only; the player's seals persist.
    Palm palm = PALMS.remove(e.getEntity().getUUID());
    if (palm != null) ArtsVisuals.finish(palm.fx, 6);
    TOLD.remove(e.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent e) {
    // Clears the static state, which would otherwise outlive the server that filled it.
    PALMS.clear();
    TOLD.clear();
  }

  /**
   * Ends every seal placed on the bearer and returns how many ended. Owners see the change on the
   * next tick, either as a shorter list or as one empty list.
   */
  public static int cleanse(ServerPlayer bearer) {
    Seals data = seals(bearer.server);
    int washed = 0;
    for (Seal s : List.copyOf(data.all))
      if (s.target.equals(bearer.getUUID())) {
        end(data, s);
        washed++;
      }
    return washed;
  }

  /**
   * `armedFor` is the number of palm ticks left, or 0 when the palm is unarmed. `on` counts the
   * seals placed on this player by anyone.
   */
  public static Map<String, Object> debug(ServerPlayer p) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    Palm palm = PALMS.get(p.getUUID());
    out.put("armed", palm != null);
    out.put("armedFor", palm == null ? 0L : Math.max(0L, palm.until - p.serverLevel().getGameTime()));
    Seals data = seals(p.server);
    long now = p.server.overworld().getGameTime();
    out.put("seals", data.all.stream()
        .filter(s -> s.owner.equals(p.getUUID()))
        .map(s -> Map.of(
            "target", s.target.toString(),
            "name", s.name,
            "dimension", s.dimension,
            "remaining", s.expires - now,
            "live", s.live,
            "tier", s.tier))
        .toList());
    out.put("on", data.all.stream().filter(s -> s.target.equals(p.getUUID())).count());
    out.put("sealed", sealed);
    out.put("ended", ended);
    return out;
  }
}
