/*
 * Runs each player's magic on the server: chanted and held casts, channels, summon rituals,
 * passives with their per-second upkeep, book reading, research, and the state sent to the client.
 * Client packets enter through request(), which filters restrained, frozen or ceremonial players
 * and repeated actions before dispatching; chat enters through chat(). Both reach begin(), which
 * validates a spell and then toggles it, opens a menu, starts an ability, or pays and records a
 * Channel. tick() then advances every player: interruptions, passive upkeep, channels through
 * tickComboChannel and tickRitual, reading completion, and staggered diff syncs. All state sits in
 * UUID-keyed maps on the single INSTANCE; leave() clears one player's entries and clear() clears
 * them all. sync() sends a full snapshot and resets the baseline that syncPeriodic diffs against.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.airbubble.AirBubble;
import dev.arcana.magic.airwalk.AirWalk;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.antimagic.AntiMagicVersions;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.arrows.ArrowSpells;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsRiding;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.arts.gate.WorldGate;
import dev.arcana.magic.arts.god.UltraInstinct;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.beginner.BeginnerBalance;
import dev.arcana.magic.beginner.BeginnerMenus;
import dev.arcana.magic.beginner.BeginnerSpells;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.buffs.BuffBalance;
import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.ClashStruggles;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraActivations;
import dev.arcana.magic.deflectingaura.AuraAttunement;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.earthdrill.EarthDrill;
import dev.arcana.magic.earthmovement.EarthMovement;
import dev.arcana.magic.explosionshot.ExplosionShotBalance;
import dev.arcana.magic.eyes.HeavenEyes;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.fallmagic.FallMagic;
import dev.arcana.magic.fire.FirePassives;
import dev.arcana.magic.fire.FireSpells;
import dev.arcana.magic.floatitem.FloatItem;
import dev.arcana.magic.fountain.Fountain;
import dev.arcana.magic.king.KingBalance;
import dev.arcana.magic.king.KingMenus;
import dev.arcana.magic.king.KingSpells;
import dev.arcana.magic.longtalk.LongDistanceTalk;
import dev.arcana.magic.mending.SelfRegen;
import dev.arcana.magic.meteor.MeteorBalance;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.ores.OreCosts;
import dev.arcana.magic.phenomena.SpringSeeking;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.pocket.PocketInvasion;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.AdventurersGuide;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.progression.ArchiveRuntime;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.progression.SkillUses;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.radiation.RadiationSpells;
import dev.arcana.magic.realms.RealmProgression;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.rebirth.Remembrance;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.magic.saint.SaintBalance;
import dev.arcana.magic.saint.SaintMenus;
import dev.arcana.magic.saint.SaintSpells;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.skills.SkillUpgrades;
import dev.arcana.magic.stats.InsightGifts;
import dev.arcana.magic.stats.PlayerStats;
import dev.arcana.magic.teach.SpellTeaching;
import dev.arcana.magic.telekinesis.Telekinesis;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.titles.PlayerTitles;
import dev.arcana.magic.traillight.TrailLight;
import dev.arcana.magic.utility.HumanBattery;
import dev.arcana.magic.utility.UtilityVisuals;
import dev.arcana.magic.wands.Wands;
import dev.arcana.race.RaceEvolutions;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MagicServer {
  /**
   * The one shared instance. Every piece of per-player state below lives in maps on it, keyed by
   * UUID.
   */
  public static final MagicServer INSTANCE = new MagicServer();
  /**
   * Profiles are loaded lazily by profile() on first access and kept until leave() or clear().
   * Each is the persisted record that save() writes back.
   */
  private final Map<UUID, MagicProfile> profiles = new HashMap<>();
  /**
   * At most one Channel per key, meaning one cast in progress. ownsEmerging resolves each key
   * through ComboContext.owner before comparing it with a player, so it does not assume the key is
   * the player's own UUID.
   */
  private final Map<UUID, Channel> channels = new ComboContext.CastMap<>();
  /**
   * The book a player is reading. read() starts it; tick completes it after 80 ticks or drops it
   * when the reading is interrupted.
   */
  private final Map<UUID, Reading> readings = new HashMap<>();
  // Cache of the snapshot parts that rarely change, recomputed at most once a
  // second per player so the 5-tick diff sync stays cheap.
  private record SlowParts(long at, Map<String, Object> values) {}

  /**
   * One cached entry per player, replaced each time slowParts rebuilds. Its timestamp is overworld
   * game time, taken from now().
   */
  private final Map<UUID, SlowParts> slowParts = new HashMap<>();
  /**
   * The Objects.hashCode of each snapshot key as last sent, which is the baseline syncPeriodic
   * compares against. Every full sync replaces it, and so does every periodic sync, including one
   * that sends nothing.
   */
  private final Map<UUID, Map<String, Integer>> sentParts = new HashMap<>();
  /**
   * Periodic syncs since the last full snapshot. sync() resets it to 0, and so does syncPeriodic
   * when it falls back to a full send.
   */
  private final Map<UUID, Integer> partialSyncs = new HashMap<>();
  /** Periodic syncs between forced full snapshots, so a missed diff self-heals. */
  private static final int FULL_EVERY = 20;
  /** Recompute the slow guts of the snapshot at most once per N ticks. */
  private static final int SLOW_PARTS_TICKS = 20;
  // Seconds each passive has been sustained, counted toward mastery awards.
  private final Map<UUID, Map<String, Integer>> passivePractice = new HashMap<>();
  /**
   * The normalized incantation most recently announced as a CHANT notice, valid for 100 ticks, so
   * that chat() can ignore the player's echo of it.
   */
  private final Map<UUID, Spoken> expectedChants = new HashMap<>();
  /**
   * Timing of an ACTIVE spell's ability. presence() uses it for progress when there is no channel,
   * and tick drops it once AbilityManager reports the ability inactive.
   */
  private final Map<UUID, Casting> casts = new ComboContext.CastMap<>();
  /**
   * Per player and per action, the game tick of the last request seen. request() uses it to drop a
   * second non-immediate request of the same action within one tick.
   */
  private final Map<UUID, EnumMap<MagicPackets.Action, Long>> lastRequest = new HashMap<>();
  /** A chant the server itself announced, ignored when it comes back through chat. */
  private record Spoken(String words, long expires) {}

  /**
   * Spell id, start tick and length in ticks of an ACTIVE ability. presence() derives progress
   * from these as (now - start) / duration.
   */
  private record Casting(String spell, long start, int duration) {}

  /** A pressed spell, with the game tick and wall-clock millis of the last press or hold. */
  private record Hold(String spell, long last, long millis) {}

  /**
   * Refreshed by CAST_HOLD packets and by concordHold. castingSpell() and holding() read it;
   * CAST_END, CANCEL and the toggle branches of begin() remove it.
   */
  private final Map<UUID, Hold> holds = new HashMap<>();

  /** The last spell begun by any route, kept briefly for {@link #castingSpell}. */
  private final Map<UUID, Hold> recentCasts = new HashMap<>();

  /**
   * Book id, start tick and the reader's position at the start. The tick loop interrupts the
   * reading once the player is more than 2 blocks from that position (squared distance 4).
   */
  private record Reading(String book, long start, Vec3 position) {}

  /**
   * A summon spawn point: the supporting block, that block's state at cast time, and the standing
   * position just above its collision top. If the block's state later differs, tickRitual cancels
   * the ritual.
   */
  private record Site(BlockPos block, BlockState surface, Vec3 position) {}

  /**
   * One summoned mob rising at its Site. start is the tick it emerged, and awake is set once the
   * rise completes and SummonAction.awaken has run, after which tickRitual no longer moves it.
   */
  private static final class Risen {
    final UUID entity;
    final Site site;
    final long start;
    boolean awake;

    Risen(UUID entity, Site site, long start) {
      this.entity = entity;
      this.site = site;
      this.start = start;
    }
  }

  /**
   * A cast in progress. automatic channels need no hold refreshes. committed is set once a summon
   * has emerged, after which release, a lapsed hold or damage no longer cancels it. encore asks
   * tickComboChannel to restart a repeating ability. block, surface and sites describe the ritual
   * ground for summons and are null or empty for other kinds.
   */
  private static final class Channel {
    final MagicCatalog.Spell spell;
    final long start;
    final int duration;
    final boolean automatic;
    final BlockPos block;
    final BlockState surface;
    final Vec3 anchor;
    final Vec3 spawn;
    long lastHold;
    UUID emerging;
    boolean committed;
    boolean encore;
    final List<Site> sites;
    final List<Risen> arrivals = new ArrayList<>();

    /**
     * lastHold starts at the begin tick, so a manual channel gets its first 10-tick grace without
     * any CAST_HOLD. sites is copied with List.copyOf, so later changes to the caller's list do
     * not reach the channel.
     */
    Channel(
        MagicCatalog.Spell spell,
        long now,
        int duration,
        boolean automatic,
        BlockPos block,
        BlockState surface,
        Vec3 anchor,
        Vec3 spawn,
        List<Site> sites) {
      this.spell = spell;
      this.lastHold = now;
      this.start = now;
      this.duration = duration;
      this.automatic = automatic;
      this.block = block;
      this.surface = surface;
      this.anchor = anchor;
      this.spawn = spawn;
      this.sites = List.copyOf(sites);
    }
  }

  /**
   * Creates and caches the profile on first use through MagicProfile.load. Later calls return the
   * same object until leave() or clear() drops it.
   */
  public MagicProfile profile(ServerPlayer p) {
    return profiles.computeIfAbsent(p.getUUID(), id -> MagicProfile.load(p));
  }

  public boolean channelling(ServerPlayer p) {
    return channels.containsKey(p.getUUID());
  }

  /**
   * Announces the player's incantation for the spell and arms echo suppression for 100 ticks, so
   * the same words coming back through chat() within that window cast nothing.
   */
  public void speak(ServerPlayer p, MagicCatalog.Spell spell) {
    String words = profile(p).incantation(spell);
    expectedChants.put(p.getUUID(), new Spoken(normalize(words), now(p) + 100L));
    notice(p, "CHANT", words);
  }

  /**
   * Rejects ids outside KingBalance.SPELLS before checking the player knows the spell. It then
   * casts automatically, needing no hold, with spoken false, so begin announces the chant unless
   * the player is silent or the cast echoes. A snapshot follows.
   */
  public void beginKingSpell(ServerPlayer p, String id) {
    if (!KingBalance.SPELLS.contains(id)) throw new IllegalArgumentException("Unknown King spell");
    begin(p, requireKnown(profile(p), id), true, false);
    sync(p, false);
  }

  /**
   * Same flow as beginKingSpell, gated by SaintBalance.SPELLS.
   */
  public void beginSaintSpell(ServerPlayer p, String id) {
    if (!SaintBalance.SPELLS.contains(id)) throw new IllegalArgumentException("Unknown Saint spell");
    begin(p, requireKnown(profile(p), id), true, false);
    sync(p, false);
  }

  /**
   * Same flow as beginKingSpell, gated by BeginnerBalance.SPELLS.
   */
  public void beginBeginnerSpell(ServerPlayer p, String id) {
    if (!BeginnerBalance.SPELLS.contains(id)) throw new IllegalArgumentException("Unknown beginner spell");
    begin(p, requireKnown(profile(p), id), true, false);
    sync(p, false);
  }

  /** Starts Summon Player, or resumes a combo step waiting on its selection. */
  public void beginPlayerSummon(ServerPlayer p) {
    // If ComboService reports a combo step waiting on this selection, it is handed a callback that
    // begins that step, and nothing more happens here. Otherwise the spell is cast as an ordinary
    // automatic cast.
    if (ComboService.resumeSelection(p, "arcana:summon_player", () -> beginComboStep(p, "arcana:summon_player"))) {
      return;
    }
    begin(p, requireKnown(profile(p), "arcana:summon_player"), true, false);
    sync(p, false);
  }

  /** Starts Rift Travel, or resumes a combo step waiting on its selection. */
  public void beginRiftTravel(ServerPlayer p) {
    // Same resume-or-cast choice as beginPlayerSummon, for Rift Travel.
    if (ComboService.resumeSelection(p, "arcana:rift_travel", () -> beginComboStep(p, "arcana:rift_travel"))) return;
    begin(p, requireKnown(profile(p), "arcana:rift_travel"), true, false);
    sync(p, false);
  }

  /** Casts an Arcana Arts spell through the same path a hotbar slot uses. */
  public void beginArtsSpell(ServerPlayer p, String id) {
    // Only ids that ArtsSpells claims are accepted; the rest follows the automatic, announced cast
    // path.
    if (!ArtsSpells.owns(id)) throw new IllegalArgumentException("Unknown Arcana Arts spell");
    begin(p, requireKnown(profile(p), id), true, false);
    sync(p, false);
  }

  /** Aether Ward: refreshes its effect each second and leaves recoil when released. */
  private static final PassiveHooks AETHER_WARD = new PassiveHooks() {
    @Override
    public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
      // Clears any leftover recoil effect first, so re-enabling during the 60-tick recoil window
      // removes it at once.
      p.removeEffect(MagicContent.effect("arcane_recoil"));
      applyWard(p);
    }

    @Override
    public boolean second(ServerPlayer p, MagicCatalog.Spell spell) {
      // Runs once a second from the tick loop. If upkeep cannot be paid it returns false, and the
      // caller then ends the passive with recoil. Otherwise the 45-tick effect is renewed, well
      // before it would lapse.
      if (!ManaPool.spend(p, SpellEvolution.upkeep(p, spell))) return false;
      applyWard(p);
      return true;
    }

    @Override
    public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
      // Removes the ward effect. Recoil, a 60-tick arcane_recoil at amplifier 0, is applied only
      // when the caller asks for it and the player is still alive, so deaths and quiet releases
      // leave none.
      p.removeEffect(MagicContent.effect("aether_ward"));
      if (recoil && p.isAlive()) {
        p.addEffect(new MobEffectInstance(MagicContent.effect("arcane_recoil"), 60, 0, false, false, true));
      }
    }

    @Override
    public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
      // Chooses between the recoil and plain release texts that disablePassive shows when no
      // override message is given.
      return ArcanaText.tr(recoil ? "arcana.aether_ward.released.recoil" : "arcana.aether_ward.released");
    }
  };
  /**
   * Passive ids mapped to their hooks. hooks() checks ArtsSpells first, then this map, then fire
   * fist, and finally falls back to PassiveHooks.NONE.
   */
  private static final Map<String, PassiveHooks> PASSIVES = Map.ofEntries(
      Map.entry("arcana:air_bubble", AirBubble.HOOKS),
      Map.entry("arcana:trail_light", TrailLight.HOOKS),
      Map.entry("arcana:human_battery", HumanBattery.HOOKS),
      Map.entry("arcana:farsight", UtilityVisuals.FARSIGHT),
      Map.entry("arcana:aether_ward", AETHER_WARD),
      Map.entry("arcana:wind_flight", WindFlight.HOOKS),
      Map.entry("arcana:shadow_flight", WindFlight.SHADOW_HOOKS),
      Map.entry("arcana:guiding_light", LightSpell.HOOKS),
      Map.entry("arcana:wild_shape", WildShape.HOOKS),
      Map.entry("arcana:water_bubble", WaterBubble.HOOKS),
      Map.entry("arcana:flame_smelter", FlameSmelter.HOOKS),
      Map.entry("arcana:earth_drill", EarthDrill.HOOKS),
      Map.entry("arcana:deflecting_aura", DeflectingAura.HOOKS),
      Map.entry("arcana:absorbing_aura", AbsorbingAura.HOOKS),
      Map.entry("arcana:block_mimicry", BlockMimicry.HOOKS),
      Map.entry("arcana:air_walk", AirWalk.HOOKS),
      Map.entry("arcana:fountain", Fountain.HOOKS));
  /** Each passive's hooks, wrapped once in the fault-isolating decorator. */
  private static final Map<String, PassiveHooks> SAFE = new ConcurrentHashMap<>();
  public static final String RELEASE_WORDS = "Let my working rest.";

  /**
   * Builds each id's hooks once and wraps them in SafePassive. Because SAFE is static and is not
   * cleared by clear() or reload(), the hooks chosen on the first lookup of an id stay for as long
   * as the class is loaded.
   */
  private static PassiveHooks hooks(String id) {
    return SAFE.computeIfAbsent(
        id,
        key ->
            new SafePassive(
                key,
                ArtsSpells.hooks(key) != null
                    ? ArtsSpells.hooks(key)
                    : PASSIVES.getOrDefault(
                        key,
                        "arcana:fire_fist".equals(key) ? FirePassives.FIRE_FIST : PassiveHooks.NONE)));
  }

  private static void releaseQuietly(ServerPlayer p, MagicProfile data) {
    // Iterates over a copy so the hooks can run while the set is cleared afterwards. Unlike
    // disablePassive, this skips ComboService.passiveEnded, save, pulse and notices, and it passes
    // recoil false and quiet true to each hook.
    for (String id : List.copyOf(data.passives)) hooks(id).disable(p, false, true);
    data.passives.clear();
    // Removes the ward effect even when aether_ward was not in the passive set.
    p.removeEffect(MagicContent.effect("aether_ward"));
  }

  private static long now(ServerPlayer p) {
    // All timestamps use overworld game time, so channels, holds and readings keep one clock
    // across dimension changes.
    return p.server.overworld().getGameTime();
  }

  /**
   * The order matters. The joined hooks run, passives are released quietly, book spells are
   * re-granted, the guide and starter spell are given, and the profile is saved. Only then does
   * sync send the catalog followed by a full snapshot, and presence broadcast the casting state.
   */
  public void login(ServerPlayer p) {
    MagicProfile data = profile(p);
    WindFlight.joined(p);
    LightSpell.joined(p);
    WildShape.joined(p);
    // Passives never carry over a login.
    releaseQuietly(p, data);
    SummonAction.clear(p);
    // Re-grant the spells of every mastered book.
    for (String id : data.books) {
      MagicCatalog.Tome book = MagicCatalog.INSTANCE.tome(id);
      if (book != null) data.spells.addAll(book.spells());
    }
    AdventurersGuide.give(p, data);
    // The starter learned notice appears only when StarterSpells.grant returns a spell.
    MagicCatalog.Spell starter = StarterSpells.grant(data, MagicCatalog.INSTANCE.data(), p.getRandom());
    data.save(p);
    ArrowEnchantments.normalize(p);
    sync(p, true);
    presence(p);
    if (starter != null)
      notice(p, "LEARNED", ArcanaText.tr("arcana.magic.starter_spell", ArcanaText.spell(starter)));
  }

  public void request(ServerPlayer p, MagicPackets.Request req) {
    // Handled before any state gating, so even a restrained, frozen or ceremonial player can close
    // a talk window.
    if (req.action() == MagicPackets.Action.TALK_CLOSE) {
      LongDistanceTalk.close(p, req.id());
      return;
    }
    // Restrained, frozen or ceremonial players may only stop what they are doing.
    if (PrisonCapture.restrained(p)
        && req.action() != MagicPackets.Action.CANCEL
        && req.action() != MagicPackets.Action.CAST_END
        && req.action() != MagicPackets.Action.STOP_READING) return;
    if (TimeStop.frozen(p)
        && req.action() != MagicPackets.Action.CANCEL
        && req.action() != MagicPackets.Action.CAST_END
        && req.action() != MagicPackets.Action.STOP_READING) return;
    // Unlike the three checks around it, ArtsStatus.blocks grants no exemption for CANCEL,
    // CAST_END or STOP_READING; whatever it blocks is dropped.
    if (ArtsStatus.blocks(p, req.action())) return;
    if (Rebirth.ceremonial(p)
        && req.action() != MagicPackets.Action.CANCEL
        && req.action() != MagicPackets.Action.CAST_END
        && req.action() != MagicPackets.Action.STOP_READING) return;
    // These five actions skip the once-per-tick limit. CAST_HOLD in particular arrives
    // continuously while a key is held, and stopping actions must never be swallowed.
    boolean immediate =
        req.action() == MagicPackets.Action.CAST_END
            || req.action() == MagicPackets.Action.CANCEL
            || req.action() == MagicPackets.Action.STOP_READING
            || req.action() == MagicPackets.Action.CAST_HOLD
            || req.action() == MagicPackets.Action.SNIFF;
    // Other actions are accepted at most once per tick each.
    if (!immediate) {
      EnumMap<MagicPackets.Action, Long> requests =
          lastRequest.computeIfAbsent(p.getUUID(), uuid -> new EnumMap<>(MagicPackets.Action.class));
      // put returns the previously stored tick. If it equals the current tick, this is a repeat
      // within the same tick and is dropped. For example, two ASSIGN packets at tick 1000: the
      // first finds an older value or null and runs, the second finds 1000 and returns.
      Long previous = requests.put(req.action(), now(p));
      if (previous != null && previous == now(p)) return;
    }
    // Any IllegalArgumentException or IllegalStateException thrown below becomes an ERROR notice
    // followed by a snapshot. Early returns before this point send nothing.
    try {
      if (!p.isAlive() || p.isRemoved()) throw Refusal.of("arcana.common.refusal.state");
      // Spell-carrying actions are checked against the prison realm first.
      switch (req.action()) {
        // The prison realm check uses the raw id, before AntiMagicVersions.remap can substitute
        // another request.
        case CAST_BEGIN, CAST_HOLD, ARROW_TOGGLE, BUFF_TOGGLE, ARCANE_TOUCH, SONIC_BOOM, SNIFF ->
            PrisonRealms.validateSpell(p, req.id());
        default -> {}
      }
      // From here on, req may be a remapped request, and every later read of its action, id, slot
      // or text uses the remapped one.
      req = AntiMagicVersions.remap(p, req);
      if (req.action() == MagicPackets.Action.ARROW_TOGGLE
          || req.action() == MagicPackets.Action.BUFF_TOGGLE) {
        AntiMagic.validateRequest(p, req.id());
      }
      MagicProfile data = profile(p);
      switch (req.action()) {
        case CAST_BEGIN -> begin(p, req.slot());
        // A refresh only moves timestamps. It never creates a hold or a channel, and it keeps the
        // spell of the existing hold.
        case CAST_HOLD -> {
          Channel channel = channels.get(p.getUUID());
          if (channel != null) channel.lastHold = now(p);
          Hold hold = holds.get(p.getUUID());
          if (hold != null) holds.put(p.getUUID(), new Hold(hold.spell, now(p), Util.getMillis()));
        }
        case ARROW_TOGGLE -> {
          // Trail Light goes through the full begin path as an automatic cast. The other listed
          // ids flip their own toggles, and any other id is treated as an arrow enchantment.
          if ("arcana:trail_light".equals(req.id())) begin(p, requireKnown(data, req.id()), true, false);
          else if ("arcana:impact_boots".equals(req.id())) FallMagic.toggle(p);
          else if ("arcana:earth_movement".equals(req.id())) EarthMovement.toggle(p);
          else if ("arcana:float_item".equals(req.id())) FloatItem.toggle(p);
          else if ("arcana:self_regeneration".equals(req.id())) SelfRegen.toggle(p);
          else ArrowEnchantments.toggle(p, req.id());
        }
        case BUFF_TOGGLE -> BuffSpells.toggle(p, req.id());
        case ARCANE_TOUCH -> begin(p, requireKnown(data, "arcana:arcane_touch"), true, false);
        case SONIC_BOOM -> {
          if (WitherRiding.mounted(p) != null) WitherRiding.request(p);
          else WardenRiding.request(p);
        }
        case SNIFF -> WildShape.act(p, req.slot());
        case SYNC -> sync(p, true);
        // A spell may sit in only one slot, so every other slot holding it is cleared first.
        // Example: X is in slot 3, which is selected, and X is assigned to slot 5. Slot 3 is
        // cleared, slot 5 gets X, and normalizeSelection walks from 3 to the next learned slot.
        // The notice shows slot + 1, here 6.
        case ASSIGN -> {
          slot(req.slot());
          requireKnown(data, req.id());
          for (int i = 0; i < 12; i++)
            if (data.slots[i].equals(req.id())) data.slots[i] = "";
          data.slots[req.slot()] = req.id();
          normalizeSelection(data);
          data.save(p);
          notice(p, "INFO", ArcanaText.tr("arcana.magic.slot_assigned", ArcanaText.num(req.slot() + 1)));
        }
        // Clearing the selected slot moves the selection forward through normalizeSelection; if no
        // slot holds a learned spell, it becomes 0.
        case CLEAR_SLOT -> {
          slot(req.slot());
          data.slots[req.slot()] = "";
          normalizeSelection(data);
          data.save(p);
        }
        case SELECT_SLOT -> {
          // With a wand active, slots select the wand's spells instead.
          if (Wands.active(p) != null) {
            if (Wands.spell(p, req.slot()) != null) Wands.select(p, req.slot());
            break;
          }
          // Empty and unlearned slots are never selected.
          slot(req.slot());
          // Blank or unlearned slots are ignored silently, with no refusal.
          if (data.slots[req.slot()].isBlank() || !data.spells.contains(data.slots[req.slot()])) break;
          data.selected = req.slot();
          data.save(p);
        }
        // Only a manual channel that has not yet committed reacts to release. Automatic and
        // committed channels keep running.
        case CAST_END -> {
          holds.remove(p.getUUID());
          Telekinesis.released(p);
          Channel channel = channels.get(p.getUUID());
          if (channel != null && !channel.automatic && !channel.committed) {
            // Releasing a stand-still channel finishes it through endStill, keeping what was
            // charged instead of cancelling it.
            if (stillRequired(channel)) {
              endStill(p, null);
              break;
            }
            // A repeating spell just stops repeating on release.
            if (channel.spell.repeatWhileHeld()
                && (profile(p).silent() || AbilityManager.INSTANCE.hasReleased(p.getUUID()))) {
              channels.remove(p.getUUID());
              presence(p);
              sync(p, false);
              break;
            }
            cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.incantation"));
          }
        }
        case CANCEL -> {
          // busy is computed before anything below is stopped, so radiation rituals are dismissed
          // only when there was no channel, active ability or focus to cancel.
          boolean busy = channels.containsKey(p.getUUID()) || AbilityManager.INSTANCE.isActive(p.getUUID()) || SkillTraining.focusing(p);
          SkillTraining.stop(p);
          holds.remove(p.getUUID());
          Telekinesis.cancelled(p);
          cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.cancelled"));
          readings.remove(p.getUUID());
          AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.magic.cancel.cancelled"));
          // Radiation rituals are dismissed only when nothing else was cancelled.
          if (!busy) Guard.run("Radiation rituals", p, () -> RadiationSpells.dismiss(p));
        }
        case READ -> read(p, req.id());
        case STOP_READING -> readings.remove(p.getUUID());
        case RESEARCH -> research(p, req.id());
        case SEEK_SPRING -> SpringSeeking.seek(p);
        case FOCUS -> SkillTraining.focus(p);
        case RANK_UP -> RankProgression.purchase(p, req.id());
        case TITLE -> PlayerTitles.select(p, req.id());
        case TALK_SEND -> LongDistanceTalk.send(p, req.id(), req.text());
        case TALK_CLOSE -> LongDistanceTalk.close(p, req.id());
        case FAVORITE -> {
          // Unknown spells are rejected, and so are unique rebirth spells the player has not
          // learned. Other spells can be favourited without being learned.
          if (MagicCatalog.INSTANCE.spell(req.id()) == null
              || RebirthUnique.isUniqueSpell(req.id()) && !data.spells.contains(req.id()))
            throw new IllegalArgumentException("Unknown spell.");
          // add returns false when the id is already present, so one request flips the favourite
          // on or off.
          if (!data.favorites.add(req.id())) data.favorites.remove(req.id());
          data.save(p);
        }
        case FORM -> SpellEvolution.chooseForm(p, req.id(), req.text());
        case STAT -> PlayerStats.raise(p, req.id());
        case EP_OUTPUT -> EpOutput.set(p, req.slot());
        case SPELL_OUTPUT -> SpellOutput.set(p, req.id(), req.slot());
        case AURA_ACTIVATION -> AuraAttunement.choose(p, req.id(), req.text());
        case GIVE_INSIGHT -> InsightGifts.give(p, req.id(), req.text());
        case SKILL_USE -> SkillUses.use(p, req.id());
        case AWAKEN -> SkillTraining.awaken(p, req.id());
        case MASTERY_BOOK -> ProgressionContent.mastery(p, req.id(), req.slot());
        case SALVAGE_BOOK -> {
          // A book holding a spell the player is apprenticed in is read instead of salvaged.
          MagicCatalog.Tome book = MagicCatalog.INSTANCE.tome(req.id());
          if (book != null
              && book.spells().stream().anyMatch(spell -> SpellTeaching.apprenticed(p, spell)))
            read(p, req.id());
          else
            ProgressionContent.salvage(p, req.id());
        }
        case SKILL_UPGRADE -> SkillUpgrades.upgrade(p, req.id());
        case VARIANT -> {
          if (KingBalance.SPELLS.contains(req.id())) KingMenus.open(p, req.id());
          else if (SaintBalance.options(req.id())) SaintMenus.open(p, req.id());
          else if (BeginnerBalance.options(req.id())) BeginnerMenus.open(p, req.id());
          else if ("arcana:trail_light".equals(req.id())) TrailLight.configure(p, req.text());
          else SpellVariants.choose(p, data, req.id(), req.text());
        }
        case ASCEND -> {
          requireEvolutionIdle(p, req.id());
          SpellEvolution.ascend(p, req.id(), req.slot());
        }
        case SKILL_TOGGLE, AURA_TOGGLE -> {
          // AURA_TOGGLE is a shortcut for toggling Aura Sight.
          String id = req.action() == MagicPackets.Action.AURA_TOGGLE ? "arcana:aura_sight" : req.id();
          boolean sight = id.equals("arcana:aura_sight");
          if (!data.skills.contains(id) || MagicCatalog.INSTANCE.skill(id) == null)
            throw Refusal.of("arcana.magic.refusal.research_skill");
          // Aura Sight may be toggled mid-channel; other skills may not.
          if (!sight && channels.containsKey(p.getUUID()))
            throw Refusal.of("arcana.magic.refusal.channelling");
          ManaPool.refresh(p);
          // add returns true only when the skill was newly enabled; otherwise it was already on
          // and is removed, so each request flips it.
          boolean enabled = data.enabledSkills.add(id);
          if (!enabled) data.enabledSkills.remove(id);
          data.save(p);
          // Arrow enchantments are rechecked when arrow modifications change, and presence is
          // resent when power suppression changes.
          if (id.equals("arcana:arrow_modifications")) ArrowEnchantments.normalize(p);
          if (id.equals("arcana:power_suppression")) presence(p);
          if (sight) MagicSounds.at(p, enabled ? "aura_on" : "aura_off");
          else pulse(p, enabled);
          notice(p, "INFO", ArcanaText.tr(enabled ? "arcana.magic.skill_toggle.enabled" : "arcana.magic.skill_toggle.disabled",
              ArcanaText.skill(MagicCatalog.INSTANCE.skill(id))));
        }
        case PASSIVE_OFF -> {
          if (!data.passives.contains(req.id()))
            throw Refusal.of("arcana.passive.refusal.not_active");
          // Ending a passive on request gives recoil, so the player pays for switching it off
          // early.
          disablePassive(p, req.id(), true);
        }
        case INCANTATION -> {
          if (channels.containsKey(p.getUUID())) throw Refusal.of("arcana.magic.refusal.channelling");
          requireKnown(data, req.id());
          // Control characters and the section sign become spaces, then the text is trimmed and
          // runs of whitespace collapse. For example, "  Fire\tball " becomes "Fire ball", which
          // is 9 characters and passes the 3 to 160 limit. A leading "/" is refused.
          String words = req.text().replaceAll("[\\p{Cntrl}§]", " ").trim().replaceAll("\\s+", " ");
          if (words.length() < 3 || words.length() > 160 || words.startsWith("/"))
            throw ArgRefusal.of("arcana.magic.incantation.refusal.length");
          // An incantation may not collide with the release chant.
          if (bare(words).equals(bare(data.releaseChant)))
            throw ArgRefusal.of("arcana.magic.incantation.refusal.release_chant");
          // Nor with the incantation of another learned spell.
          for (MagicCatalog.Spell other : MagicCatalog.INSTANCE.data().spells())
            if (!other.id().equals(req.id()) && data.spells.contains(other.id())
                && normalize(data.incantation(other)).equals(normalize(words)))
              throw ArgRefusal.of("arcana.magic.incantation.refusal.duplicate");
          data.incantations.put(req.id(), words);
          data.save(p);
          notice(p, "INFO", ArcanaText.tr("arcana.magic.incantation.saved"));
        }
        case RELEASE_INCANTATION -> {
          if (channels.containsKey(p.getUUID())) throw Refusal.of("arcana.magic.refusal.channelling");
          // Same sanitizing and length rule as INCANTATION.
          String words = req.text().replaceAll("[\\p{Cntrl}§]", " ").trim().replaceAll("\\s+", " ");
          if (words.length() < 3 || words.length() > 160 || words.startsWith("/"))
            throw ArgRefusal.of("arcana.magic.incantation.refusal.length");
          // The release chant needs letters or digits, and may not match any spell's incantation.
          String spoken = bare(words);
          // For example, "!!!" bares to an empty string and is refused.
          if (spoken.isBlank())
            throw ArgRefusal.of("arcana.magic.release_chant.refusal.no_letters");
          // Every catalog spell is checked, learned or not, against both its default incantation
          // and this player's custom one, so the release chant cannot shadow any spell the player
          // might later learn.
          for (MagicCatalog.Spell candidate : MagicCatalog.INSTANCE.data().spells())
            if (spoken.equals(bare(candidate.incantation())) || spoken.equals(bare(data.incantation(candidate))))
              throw ArgRefusal.of("arcana.magic.release_chant.refusal.taken");
          data.releaseChant = words;
          data.save(p);
          notice(p, "INFO", ArcanaText.tr("arcana.magic.release_chant.saved"));
        }
        case DISMISS_SUMMON -> {
          Channel channel = channels.get(p.getUUID());
          // A summon ritual still rising is cancelled first, which discards its emerging mobs,
          // before every existing summon is dismissed.
          if (channel != null && channel.spell.kind() == MagicCatalog.Kind.SUMMON) {
            cancelChannel(p, ArcanaText.tr("arcana.summon.cancelled"));
          }
          SummonAction.dismissAll(p, true);
          notice(p, "INFO", ArcanaText.tr("arcana.summon.dismissed_all"));
        }
        default -> {}
      }
      // Every request that reaches the dispatch without throwing ends with a snapshot; the catch
      // sends one as well.
      sync(p, false);
    } catch (IllegalArgumentException | IllegalStateException failure) {
      notice(p, "ERROR", ArcanaText.of(failure));
      sync(p, false);
    }
  }

  private void begin(ServerPlayer p, int index) {
    // Pressing a slot always stops skill training, even if the cast is then refused.
    SkillTraining.stop(p);
    // An active wand supplies the spell for this index instead of the hotbar slot.
    if (Wands.active(p) != null) {
      // A wand slot with no spell is refused. Otherwise the hold is recorded under the wand's
      // spell, the wand selection moves to it, and the cast is manual, so it needs hold refreshes.
      MagicCatalog.Spell wanded = Wands.spell(p, index);
      if (wanded == null)
        throw Refusal.of("arcana.magic.refusal.wand_slot_empty");
      holds.put(p.getUUID(), new Hold(wanded.id(), now(p), Util.getMillis()));
      Wands.select(p, index);
      begin(p, wanded, false, false);
      return;
    }
    slot(index);
    MagicProfile data = profile(p);
    String id = data.slots[index];
    MagicCatalog.Spell spell = requireKnown(data, id);
    // The hold is recorded under the spell that will actually answer after any remap.
    holds.put(p.getUUID(), new Hold(AntiMagicVersions.heldAs(p, id), now(p), Util.getMillis()));
    // The selection changes only in memory here; it is written when the inner begin reaches its
    // save, and a refusal before that leaves it unsaved.
    data.selected = index;
    begin(p, spell, false, false);
  }

  /**
   * The spell the player is casting: a hold refreshed within 40 ticks, otherwise
   * a spell begun within the last 60 ticks, otherwise null.
   */
  public String castingSpell(ServerPlayer p) {
    Hold hold = holds.get(p.getUUID());
    // A fresh hold wins over a more recent automatic cast. Example: a hold last refreshed at tick
    // 100 reports its spell through tick 140; at tick 150 the answer falls back to recentCasts,
    // provided that cast began at tick 90 or later.
    if (hold != null && now(p) - hold.last <= 40) return hold.spell;
    Hold cast = recentCasts.get(p.getUUID());
    return cast != null && now(p) - cast.last <= 60 ? cast.spell : null;
  }

  /**
   * Whether the player is still holding {@code spell}: refreshed within 10 ticks
   * or 750 ms, or prepaid by an active combo.
   */
  public boolean holding(ServerPlayer p, String spell) {
    if (ComboContext.prepaid(p, spell)) return true;
    Hold hold = holds.get(p.getUUID());
    return hold != null
        && hold.spell.equals(spell)
        && (now(p) - hold.last <= 10 || Util.getMillis() - hold.millis <= 750);
  }

  public void chat(ServerPlayer p, String message) {
    String words = normalize(message);
    // The echo of a chant the server announced casts nothing.
    Spoken expected = expectedChants.get(p.getUUID());
    // Matching is exact on the normalized text and only before the 100-tick expiry. The entry is
    // removed once matched, so saying the same words again does cast.
    if (expected != null && now(p) <= expected.expires && words.equals(expected.words)) {
      expectedChants.remove(p.getUUID());
      return;
    }
    MagicProfile data = profile(p);
    // The release chant is compared in bare form, so punctuation and case do not matter.
    if (bare(message).equals(bare(data.releaseChant))) {
      release(p);
      return;
    }
    // Only learned spells whose normalized incantation equals the message count. No match means
    // ordinary chat and nothing happens; more than one match is refused rather than guessed.
    List<MagicCatalog.Spell> matches = MagicCatalog.INSTANCE.data().spells().stream()
        .filter(spell -> data.spells.contains(spell.id())
            && normalize(data.incantation(spell)).equals(words))
        .toList();
    if (matches.isEmpty()) return;
    try {
      if (matches.size() != 1) throw Refusal.of("arcana.magic.refusal.same_incantation");
      // The cast is automatic and marked spoken, so begin does not announce the chant again.
      begin(p, matches.getFirst(), true, true);
      sync(p, false);
    } catch (IllegalArgumentException | IllegalStateException failure) {
      notice(p, "ERROR", ArcanaText.of(failure));
    }
  }

  private static String normalize(String words) {
    // For example, "  Fire   BALL " becomes "fire ball".
    return words.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
  }

  /** Keeps only letters, digits and whitespace, then normalizes. */
  private static String bare(String words) {
    StringBuilder kept = new StringBuilder();
    // Dropped characters leave no space behind, so "Fire-ball!" becomes "fireball" while "Fire
    // ball" stays "fire ball".
    for (char c : words.toCharArray()) if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) kept.append(c);
    return normalize(kept.toString());
  }

  /** Releases the last active passive, or reports that none is active. */
  private void release(ServerPlayer p) {
    String last = null;
    // last ends up as the final id the passive collection yields when iterated, so which passive
    // is released follows that collection's iteration order.
    for (String id : profile(p).passives) last = id;
    if (last == null) {
      notice(p, "ERROR", ArcanaText.tr("arcana.magic.release_chant.nothing"));
      return;
    }
    // A release by chant carries recoil, the same as PASSIVE_OFF.
    disablePassive(p, last, true);
    sync(p, false);
  }

  public void beginComboStep(ServerPlayer p, String id) {
    // Combo steps are automatic and marked spoken, so they need no hold and announce no chant.
    begin(p, requireKnown(profile(p), id), true, true);
  }

  /** Begins a Soul Concord step as a held cast. */
  public void beginConcordStep(ServerPlayer p, String id) {
    MagicCatalog.Spell spell = requireKnown(profile(p), id);
    // The hold is set before begin so the resulting manual channel survives until concordHold
    // stops refreshing it for more than 10 ticks.
    holds.put(p.getUUID(), new Hold(id, now(p), Util.getMillis()));
    begin(p, spell, false, false);
  }

  /** Refreshes or releases a concord hold; ignored when the held spell is another one. */
  public void concordHold(ServerPlayer p, String id, boolean held) {
    Hold hold = holds.get(p.getUUID());
    if (hold == null || !hold.spell.equals(id)) return;
    // Refreshing updates both the hold and the matching channel's lastHold, because
    // tickComboChannel reads the channel's own timestamp.
    if (held) {
      holds.put(p.getUUID(), new Hold(id, now(p), Util.getMillis()));
      Channel channel = channels.get(p.getUUID());
      if (channel != null && channel.spell.id().equals(id)) channel.lastHold = now(p);
    } else {
      holds.remove(p.getUUID());
      Channel channel = channels.get(p.getUUID());
      // Letting go cancels only a matching manual channel that has not committed, mirroring
      // CAST_END.
      if (channel != null && channel.spell.id().equals(id)
          && !channel.automatic && !channel.committed)
        cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.concord_released"));
    }
  }

  /** Begins a Past Casting step; the spell need not be learned. */
  public void beginPastStep(ServerPlayer p, String id) {
    // The catalog lookup replaces requireKnown, so a spell missing from the catalog is the only
    // refusal here.
    MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
    if (spell == null) throw Refusal.of("arcana.past_casting.refusal.spell_gone");
    begin(p, spell, true, true);
  }

  private void begin(ServerPlayer p, MagicCatalog.Spell spell, boolean automatic, boolean spoken) {
    // A remapped spell casts its original while speaking as the shown version.
    MagicCatalog.Spell original = AntiMagicVersions.original(p, spell);
    if (original != null) {
      // The original spell runs inside a scope opened under the shown id. Try-with-resources
      // closes it whether the inner begin returns or throws.
      try (AntiMagicVersions.Scope words = AntiMagicVersions.speaking(spell.id())) {
        begin(p, original, automatic, spoken);
      }
      return;
    }
    // These three calls run before any validation, so a cast refused further down is still
    // recorded in recentCasts and still reported by castingSpell for up to 60 ticks.
    SoulConcord.ownCast(p, spell.id());
    recentCasts.put(p.getUUID(), new Hold(spell.id(), now(p), Util.getMillis()));
    RaceEvolutions.cast(p, spell);
    MagicProfile held = profile(p);
    // Rules validation is skipped when the spell is already active as a passive, toggle or arrow
    // enchantment, so switching it off stays possible.
    if (!held.passives.contains(spell.id()) && !held.toggles.contains(spell.id())
        && !held.arrowEnchantments.contains(spell.id())) ArcanaRules.validate(p, spell.id());
    ArtsStatus.validate(p, spell.id());
    ArtsGates.validate(p, spell.id());
    // Combos run as a chain of ordinary casts started by the combo service.
    if (ComboRecipe.isCombo(spell.id())) {
      // A combo checks rank and is handed to ComboService before the time-stop, rebirth, rift and
      // prison checks below, and returns without any channel here.
      RankProgression.require(p, spell.id());
      ComboService.start(p, spell.id());
      return;
    }
    TimeStop.validate(p, spell.id());
    Rebirth.validate(p, spell.id());
    RiftTravel.validate(p, spell.id());
    PrisonRealms.validateSpell(p, spell.id());
    MagicProfile data = profile(p);
    String id = spell.id();
    // Every kind except ACTIVE reports to Sins, and this happens before the alive and spectator
    // check.
    if (spell.kind() != MagicCatalog.Kind.ACTIVE) Sins.act(p);
    if (!p.isAlive() || p.isRemoved() || p.isSpectator())
      throw Refusal.of("arcana.magic.refusal.state");
    // Recasting an active Absorbing Aura can trigger its stolen-fire activation instead of
    // releasing it. When fireStolen returns true the cast is consumed here.
    if ("arcana:absorbing_aura".equals(id) && data.passives.contains(id) && AuraActivations.fireStolen(p)) {
      holds.remove(p.getUUID());
      presence(p);
      return;
    }
    // When SpellTeaching treats the cast as practice, nothing else happens; spoken tells it
    // whether the cast came from chat.
    if (SpellTeaching.practise(p, spell, spoken)) {
      holds.remove(p.getUUID());
      presence(p);
      return;
    }
    // Turning off something already active skips the rank, dispel and clash checks.
    if (!data.passives.contains(id) && !data.toggles.contains(id)
        && !data.arrowEnchantments.contains(id))
      RankProgression.require(p, id);
    // Only the rank check is skipped for an active toggle; dispel and clash still apply to
    // toggles, and are skipped only for passives and arrow enchantments.
    if (!data.passives.contains(id) && !data.arrowEnchantments.contains(id))
      Dispel.require(p, id);
    if (!data.passives.contains(id) && !data.arrowEnchantments.contains(id))
      ClashStruggles.require(p);
    // Sneaking with Prison Capture opens its menu instead of casting.
    if ("arcana:prison_capture".equals(id) && p.isShiftKeyDown()) {
      holds.remove(p.getUUID());
      PrisonCapture.open(p);
      return;
    }
    PrisonCapture.validate(p, id);
    // While Block Mimicry is active, the only casts allowed are Block Mimicry itself and switching
    // off an active passive.
    if (BlockMimicry.active(p) && !"arcana:block_mimicry".equals(id)
        && (spell.kind() != MagicCatalog.Kind.PASSIVE || !data.passives.contains(id)))
      throw Refusal.of("arcana.magic.refusal.block_mimicry");
    // Toggle-style spells switch on or off immediately.
    if (ArrowSpells.isArrowSpell(id)) { holds.remove(p.getUUID()); ArrowEnchantments.toggle(p, id); return; }
    if ("arcana:earth_movement".equals(id)) { holds.remove(p.getUUID()); EarthMovement.toggle(p); return; }
    if ("arcana:float_item".equals(id)) { holds.remove(p.getUUID()); FloatItem.toggle(p); return; }
    if ("arcana:impact_boots".equals(id)) { holds.remove(p.getUUID()); FallMagic.toggle(p); return; }
    if ("arcana:self_regeneration".equals(id)) { holds.remove(p.getUUID()); SelfRegen.toggle(p); return; }
    // Riding blocks any spell that ArtsRiding does not allow.
    if (p.isPassenger() && !ArtsRiding.allowed(p, id)) throw Refusal.of("arcana.magic.refusal.state");
    // Past casting bypasses the recast interception. When the recast handles the id, the hold is
    // kept only if ArtsRecast says so.
    if (!PastCasting.active(p) && ArtsRecast.intercept(p, id)) {
      if (!ArtsRecast.keepsHold(id)) holds.remove(p.getUUID());
      return;
    }
    // Casting an active passive again releases it.
    if (spell.kind() == MagicCatalog.Kind.PASSIVE && data.passives.contains(id)) {
      readings.remove(p.getUUID());
      disablePassive(p, id, true);
      return;
    }
    // The switch-off is looked up by the spell's display name, not its id.
    if (Guard.off(spell.name()))
      throw Refusal.of("arcana.ability.refusal.switched_off", ArcanaText.spell(spell));
    if (PocketRifts.isInside(p) && !"arcana:pocket_dimension".equals(id)
        && !WindFlight.isFlightSpell(id) && !PocketInvasion.contested(p))
      throw Refusal.of("arcana.magic.refusal.sanctuary");
    // While shaped, other spells need Wild Shape evolved to tier 1 or higher.
    if (WildShape.shaped(p) && !"arcana:wild_shape".equals(id)
        && SpellEvolution.tier(p, "arcana:wild_shape") < 1)
      throw Refusal.of("arcana.magic.refusal.wild_shape_master");
    if (id.equals("arcana:wild_shape") && WindFlight.active(p))
      throw Refusal.of("arcana.magic.refusal.wild_shape_flying");
    if (id.equals("arcana:wild_shape") && p.isSleeping())
      throw Refusal.of("arcana.magic.refusal.wild_shape_sleeping");
    // Only one channel at a time, and the ability must be able to start, which covers cooldown and
    // overlap as AbilityManager decides.
    if (channels.containsKey(p.getUUID()) || !AbilityManager.INSTANCE.canStart(p, spell.ability()))
      throw Refusal.of("arcana.magic.refusal.busy");
    // A hidden past cast leaves training and reading alone; presence and notices are also
    // suppressed while hidden.
    boolean past = PastCasting.hidden();
    if (!past) {
      // Beginning a cast ends training and reading.
      SkillTraining.stop(p);
      readings.remove(p.getUUID());
    }
    data.save(p);
    // While flying only flight-related spells may be cast, unless flight allows free casting.
    if (!past && WindFlight.active(p) && !WindFlight.castsFreely(p)
        && !id.equals("arcana:guiding_light") && !id.equals("arcana:wind_flight") && !id.equals("arcana:shadow_flight")
        && !(id.equals("arcana:water_bubble") && p.isInWater())) {
      // Even while flight blocks casting, a summon spell can still dismiss the summon being aimed
      // at.
      if (spell.kind() == MagicCatalog.Kind.SUMMON && SummonAction.dismissAimed(p)) return;
      throw Refusal.of(
          WindFlight.shadow(p)
              ? "arcana.magic.refusal.flying.shadow"
              : "arcana.magic.refusal.flying.wind");
    }
    if (id.equals("arcana:arcane_touch")) {
      holds.remove(p.getUUID());
      AncientRuins.touch(p);
      return;
    }
    // Magicule Charge gets its own validation and archive checks before any mana or ability is
    // started.
    if (id.equals("arcana:magicule_charge")) {
      MagiculeCharge.validate(p, id);
      ArchiveRuntime.validateCharge(p);
    }
    // Menu-driven spells open their menu first and are cast once it confirms.
    if (id.equals("arcana:summon_player") && !PlayerSummoning.prepared(p)) {
      holds.remove(p.getUUID());
      PlayerSummoning.open(p);
      return;
    }
    if (id.equals("arcana:rift_travel") && !RiftTravel.prepared(p)) {
      holds.remove(p.getUUID());
      RiftTravel.open(p);
      return;
    }
    if (id.equals("arcana:gate_of_worlds") && !WorldGate.prepared(p)) {
      holds.remove(p.getUUID());
      WorldGate.open(p);
      return;
    }
    // The base length is the mastery-adjusted cast time, adjusted again for combos. Summons extend
    // it below, and ACTIVE spells replace it with the ability's release tick.
    int duration = ComboContext.castTicks(p, SpellMastery.castTicks(p, spell));
    ArrayList<Site> sites = new ArrayList<>();
    // An echo is used only outside past casting. It is spent at the very end, so a refusal
    // anywhere in between does not consume it.
    boolean echo = !PastCasting.active(p) && Remembrance.echoReady(p, spell);
    BlockPos ground = null;
    BlockState surface = null;
    Vec3 anchor = p.position();
    Vec3 spawn = p.position();
    if (spell.kind() == MagicCatalog.Kind.SUMMON) {
      // Aiming at an existing summon dismisses it instead.
      if (SummonAction.dismissAimed(p)) return;
      // At most 32 summons in total. For example, 30 already active plus a spell summoning 3 makes
      // 33 and is refused.
      if (SummonAction.active(p).size() + spell.summon().count() > 32)
        throw Refusal.of("arcana.summon.refusal.too_many");
      if (spell.summon().count() > 1) {
        // An army rises in a ring around the caster.
        ground = p.blockPosition().below();
        surface = p.level().getBlockState(ground);
        VoxelShape shape = surface.getCollisionShape(p.level(), ground);
        if (shape.isEmpty()) throw Refusal.of("arcana.summon.refusal.army_ground");
        anchor = new Vec3(p.getX(), ground.getY() + shape.max(Direction.Axis.Y) + 0.015, p.getZ());
        spawn = anchor;
        for (int i = 0; i < spell.summon().count(); i++) {
          // Sites are spaced evenly on a circle of radius 3.2. Each is found by casting a ray from
          // 2 blocks above the ring point down 5 blocks, so the floor must lie between 2 above and
          // 3 below the anchor height. With 4 summons the angles are 0, 90, 180 and 270 degrees.
          double angle = i * Math.PI * 2.0 / spell.summon().count();
          Vec3 top = anchor.add(Math.cos(angle) * 3.2, 2.0, Math.sin(angle) * 3.2);
          BlockHitResult floor =
              p.level()
                  .clip(
                      new ClipContext(
                          top,
                          top.add(0.0, -5.0, 0.0),
                          ClipContext.Block.COLLIDER,
                          ClipContext.Fluid.NONE,
                          p));
          // A single ring point with no floor refuses the whole army.
          if (floor.getType() != HitResult.Type.BLOCK) {
            throw Refusal.of("arcana.summon.refusal.army_space");
          }
          sites.add(
              new Site(
                  floor.getBlockPos(),
                  p.level().getBlockState(floor.getBlockPos()),
                  floor.getLocation().add(0.0, 0.015, 0.0)));
        }
      } else {
        // A single summon rises on the block the caster looks at, unobstructed by entities.
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(p.blockInteractionRange()));
        BlockHitResult hit =
            p.level()
                .clip(
                    new ClipContext(
                        eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.BLOCK) {
          throw Refusal.of("arcana.summon.refusal.aim_block");
        }
        // Any pickable entity whose inflated box is hit before the block, and also within entity
        // reach, blocks the aim. Example: a mob 2 blocks away, the block 4 away, entity reach 3: 4
        // is less than min(16, 9), so the cast is refused.
        for (Entity entity :
            p.level()
                .getEntities(
                    p,
                    p.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                    e -> e.isPickable() && !e.isSpectator())) {
          Optional<Vec3> hitSpot =
              entity.getBoundingBox().inflate(entity.getPickRadius()).clip(eye, hit.getLocation());
          if (hitSpot.isPresent()
              && eye.distanceToSqr(hitSpot.get())
                  < Math.min(
                      eye.distanceToSqr(hit.getLocation()),
                      p.entityInteractionRange() * p.entityInteractionRange())) {
            throw Refusal.of("arcana.summon.refusal.aim_circle");
          }
        }
        ground = hit.getBlockPos();
        surface = p.level().getBlockState(ground);
        VoxelShape shape = surface.getCollisionShape(p.level(), ground);
        // The targeted block must have a collision shape; the anchor is its centre, 0.015 above
        // the top of that shape.
        if (shape.isEmpty()) throw Refusal.of("arcana.summon.refusal.solid_surface");
        anchor =
            new Vec3(
                ground.getX() + 0.5,
                ground.getY() + shape.max(Direction.Axis.Y) + 0.015,
                ground.getZ() + 0.5);
        spawn = anchor;
        sites.add(new Site(ground, surface, spawn));
      }
      // Every site needs room for the summoned mob.
      Mob probe = SummonAction.prepare(p, spell);
      // The clearance box starts 0.02 above each site and ends 0.05 above the mob height plus
      // hover. For example, a mob 0.6 wide and 1.8 tall with no hover needs x and z within ±0.3,
      // from +0.02 to +1.85. Sites outside the world border are refused as well.
      double half = probe.getBbWidth() / 2.0;
      double height = probe.getBbHeight() + spell.summon().hover();
      for (Site site : sites) {
        Vec3 at = site.position;
        if (!p.level().getWorldBorder().isWithinBounds(site.block)
            || !p.level()
                .noCollision(
                    p,
                    new AABB(
                        at.x - half,
                        at.y + 0.02,
                        at.z - half,
                        at.x + half,
                        at.y + height + 0.05,
                        at.z + half))) {
          throw Refusal.of("arcana.summon.refusal.clear_space");
        }
      }
      // Each extra summon adds one interval so the staggered rises fit. For example, 5 summons
      // with an interval of 10 add 40 ticks. tickRitual subtracts this again to recover the base
      // length.
      duration += (spell.summon().count() - 1) * spell.summon().interval();
      // Payment comes only after every placement check, so a refused placement costs nothing. The
      // summon's own cooldown is applied under the ability id.
      if (!ManaPool.pay(
          p, spell.ability(), SpellEvolution.mana(p, spell), spell.summon().cooldown())) {
        throw Refusal.of("arcana.summon.refusal.unpaid");
      }
    } else if (spell.kind() == MagicCatalog.Kind.ACTIVE) {
      AbilityCatalog.Loaded ability = AbilityCatalog.INSTANCE.get(spell.ability());
      if (ability == null) throw Refusal.of("arcana.magic.refusal.ability_missing");
      // The opening phase is used unless the spell is Magicule Charge and
      // MagiculeCharge.effortless is true.
      boolean opening = !spell.id().equals("arcana:magicule_charge") || !MagiculeCharge.effortless(p);
      AbilityCatalog.Loaded timing = opening && ability.opening() != null ? ability.opening() : ability;
      // The channel lasts until the ability's release tick, at least one tick.
      duration =
          Math.max(
              1,
              (int)
                  Math.ceil(
                      timing.releaseTick()
                          / (ability.definition().animationSpeed()
                              * SpellMastery.speed(p, spell.ability()))));
      AbilityManager.INSTANCE.start(p, spell.ability(), opening);
      duration = ComboContext.castTicks(p, duration);
      // The Casting record lets presence() show progress after the channel has ended while the
      // ability still runs.
      casts.put(p.getUUID(), new Casting(id, now(p), duration));
      if (id.equals("arcana:magicule_charge")) ArchiveRuntime.startedCharge(p);
    } else {
      // Passives run their own pre-checks, then pay with a 20-tick cooldown kept under the spell
      // id, which is why the snapshot ledger reads passive cooldowns by id.
      if (id.equals("arcana:wild_shape")) WildShape.check(p);
      if (id.equals("arcana:water_bubble")) WaterBubble.check(p);
      if (id.equals("arcana:flame_smelter")) FlameSmelter.check(p);
      if (id.equals("arcana:block_mimicry")) BlockMimicry.check(p);
      if (!ManaPool.pay(p, id, SpellEvolution.mana(p, spell), 20))
        throw Refusal.of("arcana.magic.passive.unpaid");
    }
    // Silent and echoed casts skip the channel; passives activate at once.
    if ((!ComboContext.active(p) && (data.silent() || echo))
        && spell.kind() != MagicCatalog.Kind.SUMMON && !spell.repeatWhileHeld()) {
      if (spell.kind() == MagicCatalog.Kind.PASSIVE) activatePassive(p, spell);
    } else {
      channels.put(
          p.getUUID(),
          new Channel(spell, now(p), duration, automatic, ground, surface, anchor, spawn, sites));
    }
    // The chant is announced only for casts that were not spoken in chat, not silent, not echoed
    // and not part of a combo. The 100-tick echo suppression is set the same way as in speak().
    if (!ComboContext.active(p) && !spoken && !data.silent() && !echo) {
      String words = data.incantation(spell);
      expectedChants.put(p.getUUID(), new Spoken(normalize(words), now(p) + 100L));
      notice(p, "CHANT", words);
    }
    // The opening sound depends on the spell; null means silence.
    String opening =
        switch (spell.kind()) {
          // Fire spells choose their own opening sound. The listed storm, meteor and spike spells
          // open silently, and so do repeating spells; the rest map to a charge or aura sound.
          case ACTIVE ->
              FireSpells.owns(spell.id())
                  ? FireSpells.openingSound(spell.id())
                  : spell.id().equals("arcana:beaming_sky")
                      || spell.id().equals("arcana:thunder_storm")
                      || MeteorBalance.isSpell(spell.id())
                      || spell.id().equals("arcana:earth_spike")
                  ? null
                  : spell.id().equals("arcana:explosion_shot")
                      ? "explosion_shot_charge"
                      : spell.id().equals("arcana:water_shot")
                          ? "water_shot_charge"
                          : BuffBalance.isBuff(spell.id()) || spell.id().equals("arcana:healing")
                              ? "aura_on"
                              : spell.id().equals("arcana:magicule_charge")
                                  ? AbilityManager.INSTANCE.preparing(p.getUUID())
                                      ? "charge_prepare"
                                      : "aura_on"
                                  : spell.repeatWhileHeld() ? null
                                      : spell.id().equals("arcana:tornado")
                                          ? "tornado_charge"
                                          : "bolt_charge";
          case SUMMON -> "summon_begin";
          case PASSIVE -> id.equals("arcana:shadow_flight") ? null : "aura_on";
        };
    // These four ids never play an opening sound, whatever the switch chose.
    if (opening != null
        && !id.equals("arcana:summon_player")
        && !id.equals("arcana:prison_capture")
        && !id.equals("arcana:lift_ground")
        && !id.equals("arcana:rift_travel")) {
      MagicSounds.at(p, opening);
    }
    if (echo) Remembrance.spendEcho(p, spell);
    // Presence is sent at the end, so observers see the new channel or Casting.
    presence(p);
  }

  private static MagicCatalog.Spell requireKnown(MagicProfile data, String id) {
    // Refuses ids that are missing from the catalog as well as ids the player has not learned,
    // with the same message.
    MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
    if (spell == null || !data.spells.contains(id))
      throw Refusal.of("arcana.magic.refusal.not_learned");
    return spell;
  }

  private static void slot(int index) {
    // Valid slots are 0 to 11; the refusal names 12 as the slot count.
    if (index < 0 || index >= 12)
      throw ArgRefusal.of("arcana.magic.refusal.slot", ArcanaText.num(12L));
  }

  /** Moves the selection to the next slot holding a learned spell, or slot 0. */
  private static void normalizeSelection(MagicProfile data) {
    for (int offset = 0; offset < 12; offset++) {
      // The search starts at the current selection and wraps around. For example, selected 10 with
      // offset 3 gives floorMod(13, 12) = 1. If no slot qualifies, the selection becomes 0.
      int index = Math.floorMod(data.selected + offset, 12);
      if (!data.slots[index].isBlank() && data.spells.contains(data.slots[index])) {
        data.selected = index;
        return;
      }
    }
    data.selected = 0;
  }

  public void silenceAttacks(ServerPlayer p) {
    Channel channel = channels.get(p.getUUID());
    // Only a channel whose spell NewEyePowers counts as attacking is cancelled; ability attacks
    // are cancelled in every case.
    if (channel != null && NewEyePowers.attacking(channel.spell.id())) {
      cancelChannel(p, ArcanaText.tr("arcana.eye.silence.silenced"));
    }
    AbilityManager.INSTANCE.cancelAttacks(p);
  }

  public void cancelChannel(ServerPlayer p, String reason) {
    // A null reason becomes an empty component rather than a literal "null".
    cancelChannel(p, reason == null ? Component.empty() : Component.literal(reason));
  }

  public void cancelChannel(ServerPlayer p, Component reason) {
    Channel channel = channels.remove(p.getUUID());
    // With no channel, this returns without a notice, sound or sync, which lets the tick loop,
    // leave() and changedDimension call it unconditionally.
    if (channel == null) return;
    // A stand-still channel first releases whatever MagiculeCharge was holding.
    if (stillRequired(channel)) MagiculeCharge.release(p);
    if (channel.spell.kind() == MagicCatalog.Kind.ACTIVE)
      AbilityManager.INSTANCE.cancel(p, reason);
    // Summons still rising are removed.
    for (Risen arrival : channel.arrivals) {
      var entity = p.serverLevel().getEntity(arrival.entity);
      if (entity instanceof Mob mob) {
        SummonAction.removed(mob);
        mob.ejectPassengers();
        mob.discard();
      }
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(
          p,
          new MagicPackets.Arrival(arrival.entity, 0.0, 0.0, 0.0, 0.0f, 0, 0f, 0),
          new CustomPacketPayload[0]);
    }
    casts.remove(p.getUUID());
    // The cancel sound plays only for non-ACTIVE kinds; ACTIVE spells are cancelled through
    // AbilityManager.
    if (channel.spell.kind() != MagicCatalog.Kind.ACTIVE)
      MagicSounds.at(p, "cast_cancel");
    notice(p, "INFO", reason);
    presence(p);
    sync(p, false);
  }

  /** Whether the channel's ability is cancelled by moving. */
  private static boolean stillRequired(Channel channel) {
    // Only ACTIVE spells whose loaded ability has the CANCEL_ON_MOVE rule count; a missing ability
    // counts as not requiring stillness.
    if (channel.spell.kind() != MagicCatalog.Kind.ACTIVE) return false;
    AbilityCatalog.Loaded loaded = AbilityCatalog.INSTANCE.get(channel.spell.ability());
    return loaded != null
        && loaded.definition().movementRestrictions()
            == AbilityDefinition.MovementRule.CANCEL_ON_MOVE;
  }

  /** Whether a stand-still channel has moved past its ability's threshold; flight is exempt. */
  private static boolean strayed(ServerPlayer p, Channel channel) {
    // stillRequired has already confirmed the ability is loaded, so the lookup below finds it.
    if (!stillRequired(channel) || WindFlight.active(p)) return false;
    double limit =
        AbilityCatalog.INSTANCE.get(channel.spell.ability()).definition().movementThreshold();
    // Compared squared. For example, a threshold of 0.5 allows a squared distance of 0.25, so
    // drifting 0.6 from the anchor, squared 0.36, counts as strayed.
    return p.position().distanceToSqr(channel.anchor) > limit * limit;
  }

  private void sustain(ServerPlayer p, Channel channel, long time) {
    // Runs each tick the channel survives. Magicule Charge ends early when the player's aura
    // blocks it.
    if (channel.spell.id().equals("arcana:magicule_charge") && MagiculeCharge.blockedByAura(p)) {
      endStill(p, ArcanaText.tr("arcana.magicule_charge.aura_restriction"));
      return;
    }
    // Stand-still channels keep the caster rooted every tick.
    if (stillRequired(channel)) MagiculeCharge.root(p);
    if (channel.spell.id().equals("arcana:magicule_charge")) {
      // flowing means the ability has left its preparing phase. A gate text from ArchiveRuntime
      // ends the charge with that text. Otherwise gathering continues unless ArchiveRuntime is
      // waiting, and gather returning false means the charge is full.
      boolean flowing = !AbilityManager.INSTANCE.preparing(p.getUUID());
      Component gate = ArchiveRuntime.chargeTickText(p, flowing);
      if (gate != null) endStill(p, gate);
      else if (!ArchiveRuntime.waiting(p)
          && !MagiculeCharge.gather(p, time - channel.start, flowing))
        endStill(p, ArcanaText.tr("arcana.magicule_charge.full"));
    }
  }

  /** Ends a stand-still channel and finishes its ability. */
  private void endStill(ServerPlayer p, @Nullable Component message) {
    // Unlike cancelChannel, this finishes the ability, so the charge resolves instead of being
    // aborted, and it plays no cancel sound.
    channels.remove(p.getUUID());
    casts.remove(p.getUUID());
    MagiculeCharge.release(p);
    AbilityManager.INSTANCE.finish(p);
    if (message != null) notice(p, "INFO", message);
    presence(p);
    sync(p, false);
  }

  private void activatePassive(ServerPlayer p, MagicCatalog.Spell spell) {
    // Rank is checked again at activation, because a passive channel may finish long after it
    // began.
    RankProgression.require(p, spell.id());
    // The auras and Ultra Instinct exclude one another.
    if (spell.id().equals("arcana:deflecting_aura") || spell.id().equals("arcana:absorbing_aura"))
      disablePassive(p, "arcana:ultra_instinct", false);
    if (spell.id().equals("arcana:ultra_instinct")) {
      disablePassive(p, "arcana:deflecting_aura", false);
      disablePassive(p, "arcana:absorbing_aura", false);
    }
    if (spell.id().equals("arcana:deflecting_aura")) disablePassive(p, "arcana:absorbing_aura", false);
    if (spell.id().equals("arcana:absorbing_aura")) disablePassive(p, "arcana:deflecting_aura", false);
    // Only one kind of flight at a time.
    if (spell.id().equals("arcana:wind_flight")) disablePassive(p, "arcana:shadow_flight", false);
    if (spell.id().equals("arcana:shadow_flight")) disablePassive(p, "arcana:wind_flight", false);
    if (spell.id().equals("arcana:cosmic_flight")) {
      disablePassive(p, "arcana:wind_flight", false);
      disablePassive(p, "arcana:shadow_flight", false);
    }
    if (spell.id().equals("arcana:wind_flight") || spell.id().equals("arcana:shadow_flight"))
      disablePassive(p, "arcana:cosmic_flight", false);
    MagicProfile data = profile(p);
    // The passive is recorded and saved before its enable hook runs, so the hook and ComboService
    // see it as active.
    data.passives.add(spell.id());
    data.save(p);
    hooks(spell.id()).enable(p, spell);
    ComboService.passiveStarted(p, spell);
    // The enable hook or the combo service may already have ended it.
    if (!data.passives.contains(spell.id())) return;
    pulse(p, spell.id(), true);
    notice(p, "INFO", ArcanaText.tr("arcana.passive.active", ArcanaText.spell(spell)));
    presence(p);
  }

  private static void applyWard(ServerPlayer p) {
    // The 45-tick duration outlasts the 20-tick refresh. The amplifier is the mastery level
    // divided by 5 in integer division, plus the evolution armor bonus; for example, level 12 with
    // armor 1 gives 2 + 1 = 3.
    p.addEffect(
        new MobEffectInstance(
            MagicContent.effect("aether_ward"),
            45,
            SpellMastery.level(p, "arcana:aether_ward") / 5 + SpellEvolution.upgrade(p, "arcana:aether_ward").armor(),
            false,
            false,
            true));
  }

  private void disablePassive(ServerPlayer p, String id, boolean recoil) {
    // A null message means the hook's own release text.
    disablePassive(p, id, recoil, (Component) null);
  }

  /** Ends a passive, showing {@code message} instead of its own release text. */
  public void endPassive(ServerPlayer p, String id, boolean recoil, String message) {
    // A null message keeps the hook's own release text; otherwise the string is shown literally.
    endPassiveWith(p, id, recoil, message == null ? null : Component.literal(message));
  }

  /** Like {@link #endPassive}, with a component message. */
  public void endPassiveWith(ServerPlayer p, String id, boolean recoil, @Nullable Component message) {
    disablePassive(p, id, recoil, message);
    sync(p, false);
  }

  private void disablePassive(ServerPlayer p, String id, boolean recoil, @Nullable Component message) {
    MagicProfile data = profile(p);
    // Returns at once if the passive is not active, so a repeated disable sends no second notice.
    // The order after that is combo notification, save, hook disable, pulse and notice.
    if (!data.passives.remove(id)) return;
    ComboService.passiveEnded(p, id);
    data.save(p);
    PassiveHooks hooks = hooks(id);
    hooks.disable(p, recoil, false);
    MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
    pulse(p, id, false);
    // An explicit message takes precedence. A spell missing from the catalog gets the generic fade
    // text; otherwise the hook's release text is used.
    notice(p, "INFO", message != null ? message : spell == null ? ArcanaText.tr("arcana.passive.fades")
        : hooks.releasedText(spell, recoil));
    presence(p);
  }

  private void read(ServerPlayer p, String id) {
    MagicCatalog.Tome book = MagicCatalog.INSTANCE.tome(id);
    MagicProfile data = profile(p);
    // Without the tome in the inventory, the no_tome refusal is thrown; ComboService checks the
    // book first when the tome exists.
    if (book != null) ComboService.requireBook(p, book);
    if (book != null && owns(p, book)) {
      if (data.books.contains(id))
        throw Refusal.of("arcana.study.refusal.mastered");
      Component requirement = MagicCatalog.studyRequirementText(
          MagicCatalog.INSTANCE.data(), book, data.books, data.defeatedMobs, data.existence());
      if (requirement != null) throw Refusal.of(requirement);
      // The last copy needed also costs ore; refuse up front if it is lacking.
      if (data.studies.getOrDefault(id, 0) + 1 >= book.copies()) {
        Component ore = OreCosts.missingText(p, OreCosts.of(p, book.spells()));
        if (ore != null) throw Refusal.of(ore);
      }
      // Reading cannot start while casting or while another reading runs; it stops any training.
      if (AbilityManager.INSTANCE.isActive(p.getUUID()) || channels.containsKey(p.getUUID()))
        throw Refusal.of("arcana.study.refusal.casting");
      if (readings.containsKey(p.getUUID()))
        throw Refusal.of("arcana.study.refusal.reading");
      SkillTraining.stop(p);
      readings.put(p.getUUID(), new Reading(id, now(p), p.position()));
      MagicSounds.at(p, "study_begin");
    } else {
      throw Refusal.of("arcana.study.refusal.no_tome");
    }
  }

  /** Whether the player's inventory holds a copy of this tome. */
  public boolean owns(ServerPlayer p, MagicCatalog.Tome book) {
    // Any matching stack in any inventory slot counts.
    for (int i = 0; i < p.getInventory().getContainerSize(); i++)
      if (SpellBooks.matches(p.getInventory().getItem(i), book)) return true;
    return false;
  }

  private void completeReading(ServerPlayer p, MagicCatalog.Tome book) {
    MagicProfile data = profile(p);
    // Every requirement is checked again, because the player's state may have changed during the
    // 80-tick reading. Failures are reported as notices, since this runs from tick rather than
    // from a request.
    if (data.books.contains(book.id())) return;
    try {
      ComboService.requireBook(p, book);
    } catch (IllegalStateException failure) {
      notice(p, "ERROR", ArcanaText.of(failure));
      return;
    }
    Component requirement = MagicCatalog.studyRequirementText(
        MagicCatalog.INSTANCE.data(), book, data.books, data.defeatedMobs, data.existence());
    if (requirement != null) {
      notice(p, "ERROR", requirement);
      sync(p, false);
      return;
    }
    // Only the copy that completes the book costs ore.
    List<OreCosts.Cost> ore = data.studies.getOrDefault(book.id(), 0) + 1 >= book.copies()
        ? OreCosts.of(p, book.spells())
        : List.of();
    Component lacking = OreCosts.missingText(p, ore);
    if (lacking != null) {
      notice(p, "ERROR", lacking);
      sync(p, false);
      return;
    }
    Item consumedItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(book.item()));
    // Consume one copy from anywhere in the inventory.
    boolean consumed = false;
    // Exactly one item is removed from the first matching stack.
    for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
      ItemStack stack = p.getInventory().getItem(i);
      if (SpellBooks.matches(stack, book)) {
        stack.shrink(1);
        p.getInventory().setChanged();
        consumed = true;
        break;
      }
    }
    // If no copy is found, nothing is recorded and no notice is sent.
    if (!consumed) return;
    // Study progress is capped at the book's copy count. For example, 3 copies with 2 studied
    // records 3.
    int copies = Math.min(book.copies(), data.studies.getOrDefault(book.id(), 0) + 1);
    data.studies.put(book.id(), copies);
    data.save(p);
    // Partial progress saves and reports copies read out of copies needed, and nothing more.
    if (copies < book.copies()) {
      notice(p, "LEARNED", ArcanaText.tr("arcana.study.progress", ArcanaText.tome(book), ArcanaText.num(copies), ArcanaText.num(book.copies())));
      sync(p, false);
      return;
    }
    // Completing the book marks it mastered, pays the ore, grants its spells and rewards insight,
    // then saves again.
    data.books.add(book.id());
    OreCosts.pay(p, ore);
    data.spells.addAll(book.spells());
    int insight = HeavenEyes.rewardInsight(p, book.knowledge());
    data.save(p);
    for (String spell : book.spells()) SpellTeaching.apprenticed(p, spell);
    // Insight and magicule lines are included only when positive; ArcanaText.join receives null
    // for the others.
    notice(p, "LEARNED", ArcanaText.join(
        ArcanaText.tr("arcana.study.learned", ArcanaText.tome(book)),
        insight > 0 ? ArcanaText.tr("arcana.study.learned.insight", ArcanaText.num(insight)) : null,
        book.magicule() > 0 ? ArcanaText.tr("arcana.study.learned.magicule", ArcanaText.num(book.magicule())) : null,
        OreCosts.paidText(ore, p)));
    pulse(p, true);
    sync(p, false);
    presence(p);
  }

  private void research(ServerPlayer p, String id) {
    MagicCatalog.Research project = MagicCatalog.INSTANCE.research(id);
    MagicProfile data = profile(p);
    // The project must exist and its book must be mastered.
    if (project == null) throw new IllegalArgumentException("Unknown research.");
    if (!data.books.contains(project.book()))
      throw Refusal.of("arcana.magic.research_project.refusal.tome");
    // A project not yet started is level 0; it is refused once it reaches maxLevel.
    int level = data.research.getOrDefault(id, 0);
    if (level >= project.maxLevel())
      throw Refusal.of("arcana.magic.research_project.refusal.complete");
    // A project naming a skill awakens it; otherwise it costs insight.
    if (!project.skill().isBlank()) {
      SkillTraining.awaken(p, project.skill());
    } else {
      if (data.knowledge < project.knowledgeCost())
        throw Refusal.of("arcana.magic.research_project.refusal.insight");
      data.knowledge -= project.knowledgeCost();
    }
    data.research.put(id, level + 1);
    data.save(p);
    notice(p, "LEARNED", ArcanaText.tr("arcana.magic.research_project.done", ArcanaText.research(project)));
    pulse(p, true);
    presence(p);
  }

  public void tick(MinecraftServer server) {
    // Each player runs inside its own try, so a failure reaches faulted() and the loop goes on to
    // the next player.
    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
      try {
        // Players viewing the win screen and time-frozen players skip the whole tick, including
        // upkeep and sync.
        if (p.wonGame || TimeStop.frozen(p)) continue;
        MagicProfile data = profile(p);
        long time = now(p);
        // Death, spectating or disallowed riding interrupts casting and ends passives.
        if (!p.isAlive()
            || p.isSpectator()
            || p.isPassenger() && !ArtsRiding.allowed(p, channelOf(p))) {
          cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.interrupted"));
          readings.remove(p.getUUID());
          // When merely riding, passives that survive riding are kept.
          boolean onlyRiding = p.isAlive() && !p.isSpectator();
          for (String id : List.copyOf(data.passives)) {
            if (onlyRiding && hooks(id).survivesRiding(p)) continue;
            disablePassive(p, id, false);
          }
          if ((!p.isAlive() || p.isSpectator()) && !data.summons.isEmpty())
            SummonAction.clear(p);
        }
        WindFlight.reconcile(p);
        WildShape.reconcile(p);
        BlockMimicry.reconcile(p);
        for (String id : List.copyOf(data.passives)) {
          // Passives switched off by the rules end without recoil and show the rules' text.
          if (ArcanaRules.disabled(id)) disablePassive(p, id, false, ArcanaRules.disabledText(id));
        }
        if (p.isAlive() && !p.isSpectator()) {
          // Arrow enchantments disabled by the rules are toggled off. If the toggle itself
          // refuses, the id is removed from the set directly.
          for (String id : List.copyOf(data.arrowEnchantments)) {
            if (ArcanaRules.disabled(id)) {
              try {
                ArrowEnchantments.toggle(p, id);
              } catch (IllegalStateException cannot) {
                data.arrowEnchantments.remove(id);
              }
            }
          }
        }
        for (String id : List.copyOf(data.passives)) {
          // A passive stays only while rank or a wand allows it and its hook's tick returns true.
          // Otherwise it ends with recoil and a ran-dry message.
          if ((RankProgression.canUse(data, id) || Wands.allows(p, id)) && hooks(id).tick(p)) continue;
          MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
          disablePassive(p, id, true, spell == null ? ArcanaText.tr("arcana.passive.ran_dry.unknown") : ArcanaText.tr("arcana.passive.ran_dry", ArcanaText.spell(spell)));
        }
        tickComboChannel(p);
        // A reading completes after 80 ticks, unless the book is lost or the reader moves away.
        Reading reading = readings.get(p.getUUID());
        if (reading != null) {
          MagicCatalog.Tome book = MagicCatalog.INSTANCE.tome(reading.book);
          if (book == null
              || !owns(p, book)
              || p.position().distanceToSqr(reading.position) > 4.0
              || !p.isAlive()) {
            readings.remove(p.getUUID());
            notice(p, "ERROR", ArcanaText.tr("arcana.study.interrupted"));
          } else if (time - reading.start >= 80) {
            readings.remove(p.getUUID());
            completeReading(p, book);
          }
        }
        // Once a second: summon upkeep and passive upkeep, heal and mastery.
        if (time % 20 == 0) {
          SummonAction.sustain(p);
          for (String id : List.copyOf(data.passives)) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            // ComboService receives the hook's second() as a callback and decides the result. A
            // false result, or a spell missing from the catalog, ends the passive with recoil.
            if (spell != null && ComboService.passiveSecond(p, spell, () -> hooks(id).second(p, spell))) {
              double heal = SpellEvolution.upgrade(p, id).heal();
              if (heal > 0) p.heal((float) heal);
              Map<String, Integer> practice = passivePractice.computeIfAbsent(p.getUUID(), key -> new HashMap<>());
              // Every 10 sustained seconds award 10 mastery. For example, on the 10th second merge
              // returns 10, the count resets to 0 and the award is made.
              if (practice.merge(id, 1, Integer::sum) >= 10) {
                practice.put(id, 0);
                SpellMastery.award(p, id, 10);
              }
            } else disablePassive(p, id, true);
          }
        }
        // Drops the Casting record once the ability has stopped, so presence() stops showing its
        // progress.
        if (!AbilityManager.INSTANCE.isActive(p.getUUID())) casts.remove(p.getUUID());
        Spoken expected = expectedChants.get(p.getUUID());
        if (expected != null && time > expected.expires) expectedChants.remove(p.getUUID());
        // Players are staggered by entity id so their diff syncs spread over ticks.
        if (Math.floorMod(time + p.getId(), 5) == 0) syncPeriodic(p);
        // Presence is rebroadcast every 10 ticks.
        if (time % 10 == 0) presence(p);
      } catch (Throwable failure) {
        faulted(p, failure);
      }
    }
  }

  /** Recovers one player's failure so the tick loop continues for the others. */
  private void faulted(ServerPlayer p, Throwable failure) {
    Guard.recovered("Magic", failure, p);
    // The cancel runs through Guard.always, so a failure inside it is handled there. The two
    // removals below run after it regardless.
    Guard.always("Magic", p, () -> cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.broke")));
    // Removed even if the cancel itself failed.
    channels.remove(p.getUUID());
    readings.remove(p.getUUID());
  }

  public void tickComboChannel(ServerPlayer p) {
    // The checks run in priority order: rank or permission, a lapsed hold or stopped ability,
    // straying, ritual progress, a repeating restart, then passive completion. At most one branch
    // acts each tick.
    MagicProfile data = profile(p);
    long time = now(p);
    Channel channel = channels.get(p.getUUID());
    if (channel != null) {
      // Past casting or a wand can keep a channel alive when the player's rank does not allow the
      // spell.
      if (!RankProgression.canUse(data, channel.spell.id())
          && !PastCasting.allows(p, channel.spell.id())
          && !Wands.allows(p, channel.spell.id())) {
        cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.rank"));
      // A held channel ends when its hold lapses for more than 10 ticks or its ability stops.
      } else if ((!channel.automatic && !channel.committed && time - channel.lastHold > 10) || (channel.spell.kind() == MagicCatalog.Kind.ACTIVE && !channel.spell.repeatWhileHeld() && !AbilityManager.INSTANCE.isActive(p.getUUID()))) {
        cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.incantation"));
      } else if (strayed(p, channel)) {
        cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.moved"));
      } else if (channel.spell.kind() == MagicCatalog.Kind.SUMMON) {
        tickRitual(p, channel, time);
      } else if (!ComboContext.active(p) && channel.spell.repeatWhileHeld() && (!channel.automatic || channel.encore) && time > channel.start && AbilityManager.INSTANCE.canStart(p, channel.spell.ability()) && ManaPool.remaining(p, channel.spell.ability()) == 0) {
        // Repeating spells restart their ability once it is off cooldown.
        channel.encore = false;
        try {
          AbilityManager.INSTANCE.start(p, channel.spell.ability());
        } catch (IllegalStateException failure) {
          // A refused restart cancels the channel with the refusal text.
          cancelChannel(p, ArcanaText.of(failure));
        }
      } else if (channel.spell.kind() == MagicCatalog.Kind.PASSIVE && time - channel.start >= channel.duration) {
        channels.remove(p.getUUID());
        if (channel.spell.kind() == MagicCatalog.Kind.PASSIVE) activatePassive(p, channel.spell);
        sync(p, false);
      }
      // The identity check skips sustain when a branch above cancelled, completed or replaced this
      // channel during this tick.
      if (channels.get(p.getUUID()) == channel) sustain(p, channel, time);
    }
  }

  /** Whether {@code entity} is a summon still rising in one of the player's channels. */
  public boolean ownsEmerging(ServerPlayer p, UUID entity) {
    // Checks every channel owned by the player and matches any arrival, awake or still rising.
    return channels.entrySet().stream().anyMatch(e -> ComboContext.owner(e.getKey()).equals(p.getUUID()) && e.getValue().arrivals.stream().anyMatch(a -> a.entity.equals(entity)));
  }

  private void tickRitual(ServerPlayer p, Channel channel, long time) {
    // The caster must stay near the unchanged ritual block.
    if (!p.canInteractWithBlock(channel.block, 2.0)
        || !p.level().getBlockState(channel.block).equals(channel.surface)) {
      cancelChannel(p, ArcanaText.tr("arcana.summon.cancel.ritual_broken"));
      return;
    }
    long age = time - channel.start;
    // A charge sound plays every 30 ticks, its pitch rising from 0.85 by up to 0.6 across the
    // duration. For example, age 60 of 120 gives 1.15.
    if (age > 0 && age % 30 == 0) {
      MagicSounds.at(
          p.serverLevel(),
          channel.anchor,
          "summon_charge",
          0.5f,
          0.85f + (float) age / channel.duration * 0.6f);
    }
    // Each summon rises over the last third of the base duration, staggered by the interval.
    int baseDuration = channel.duration - (channel.sites.size() - 1) * channel.spell.summon().interval();
    int riseTicks = Math.max(8, Math.min(60, baseDuration / 3));
    int riseStart = baseDuration - riseTicks;
    // At most one new summon emerges per tick, in site order.
    if (channel.arrivals.size() < channel.sites.size()
        && age
            >= riseStart + channel.arrivals.size() * channel.spell.summon().interval()) {
      Site site = channel.sites.get(channel.arrivals.size());
      try {
        // Emerging marks the channel committed, so releasing or taking damage no longer cancels
        // it. A refusal from SummonAction cancels the whole ritual.
        Mob mob = SummonAction.emerge(p, site.position, channel.spell, riseTicks);
        channel.emerging = mob.getUUID();
        channel.committed = true;
        channel.arrivals.add(new Risen(mob.getUUID(), site, time));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            p, SummonAction.arrival(mob), new CustomPacketPayload[0]);
      } catch (IllegalStateException failure) {
        cancelChannel(p, ArcanaText.of(failure));
        return;
      }
    }
    // Every rising summon must still exist and be alive, and its ground must be unchanged;
    // otherwise the whole ritual is cancelled.
    for (Risen arrival : channel.arrivals) {
      if (arrival.awake) continue;
      var entity = p.serverLevel().getEntity(arrival.entity);
      if (!(entity instanceof Mob mob) || !mob.isAlive()) {
        cancelChannel(p, ArcanaText.tr("arcana.summon.cancel.interrupted"));
        return;
      }
      if (!p.level().getBlockState(arrival.site.block).equals(arrival.site.surface)) {
        cancelChannel(p, ArcanaText.tr("arcana.summon.cancel.ground_changed"));
        return;
      }
      // Smoothstep the mob up out of the ground.
      Vec3 at = arrival.site.position;
      // Smoothstep easing: progress 0.5 gives 0.5 and progress 0.25 gives 0.15625, so the rise
      // starts and ends slowly. The mob moves from fully buried (bottom at site y minus its
      // height) to hovering at site y plus hover.
      double progress = Math.clamp((double) (time - arrival.start) / riseTicks, 0.0, 1.0);
      double ease = progress * progress * (3.0 - 2.0 * progress);
      mob.setPos(
          at.x,
          at.y - mob.getBbHeight() + ease * (mob.getBbHeight() + channel.spell.summon().hover()),
          at.z);
      if (progress >= 1.0) {
        // A summon that has no room once fully risen cancels the ritual instead of waking.
        if (!p.level().noCollision(mob, mob.getBoundingBox())) {
          cancelChannel(p, ArcanaText.tr("arcana.summon.cancel.no_room"));
          return;
        }
        SummonAction.awaken(p, mob);
        arrival.awake = true;
      }
    }
    // The channel ends only when every site has produced a summon and all of them are awake, which
    // awards 5 mastery.
    if (channel.arrivals.size() == channel.sites.size()
        && channel.arrivals.stream().allMatch(a -> a.awake)) {
      channels.remove(p.getUUID());
      SpellMastery.award(p, channel.spell.id(), 5);
      if (channel.sites.size() > 1) {
        notice(
            p,
            "INFO",
            ArcanaText.tr("arcana.summon.answered", ArcanaText.num(channel.sites.size())));
      }
      pulse(p, true);
      presence(p);
      sync(p, false);
    }
  }

  public Map<String, Object> snapshot(ServerPlayer p) {
    // Passes periodic false, so the slow parts are rebuilt on every call through this method.
    return snapshot(p, false);
  }

  /** Slow parts, reused for up to a second when {@code reuse} is set; otherwise rebuilt. */
  private Map<String, Object> slowParts(ServerPlayer p, MagicProfile data, long time, boolean reuse) {
    SlowParts known = slowParts.get(p.getUUID());
    // A cache entry is reused only for periodic callers, only if it is not ahead of the clock, and
    // only while it is under 20 ticks old. For example, an entry built at 1000 serves through 1019
    // and is rebuilt at 1020.
    if (reuse && known != null && time >= known.at() && time - known.at() < SLOW_PARTS_TICKS)
      return known.values();
    HashMap<String, Object> values = new HashMap<>();
    values.put("maxMagicule", data.maxMagicule());
    values.put("ep", data.existence());
    values.put("epOutput", EpOutput.meter(data));
    values.put("epShown", EpOutput.shown(data));
    values.put("spellOutputs", new LinkedHashMap<>(data.spellOutputs));
    values.put("titles", PlayerTitles.snapshot(p));
    values.put("variants", SpellVariants.snapshot(p, data));
    values.put("mastery", SpellMastery.snapshot(p));
    values.put("skillRequirements", SkillTraining.snapshot(p));
    values.put("masterScrolls", SpellEvolution.scrollCount(p, 1));
    values.put("maximumScrolls", SpellEvolution.scrollCount(p, 2));
    // The inventory's book set is computed once, then every catalog book is tested against it.
    Set<String> heldBooks = SpellBooks.held(p.getInventory());
    values.put("ownedBooks", SpellBooks.all(MagicCatalog.INSTANCE.data()).stream()
        .filter(b -> SpellBooks.held(heldBooks, b)).map(MagicCatalog.Tome::id).toList());
    values.put("rebirth", Rebirth.snapshot(p));
    slowParts.put(p.getUUID(), new SlowParts(time, values));
    return values;
  }

  Map<String, Object> snapshot(ServerPlayer p, boolean periodic) {
    MagicProfile data = profile(p);
    long time = now(p);
    Channel channel = channels.get(p.getUUID());
    Reading reading = readings.get(p.getUUID());
    Map<String, Object> slow = slowParts(p, data, time, periodic);
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    // The mana pool is refreshed on every snapshot, so magicule and its overflow are never served
    // from the cache.
    double magicule = ManaPool.refresh(p);
    result.put("magicule", magicule);
    result.put("maxMagicule", slow.get("maxMagicule"));
    result.put("ep", slow.get("ep"));
    result.put("epOutput", slow.get("epOutput"));
    result.put("epShown", slow.get("epShown"));
    result.put("spellOutputs", slow.get("spellOutputs"));
    result.put("flightSpeedMultiplier", ArcanaRules.flightSpeedMultiplier());
    result.put("allSeeingEyeRange", ArcanaRules.allSeeingEyeRange());
    result.put("rank", data.rank.label());
    result.put("rankIndex", data.rank.ordinal());
    result.put("knowledge", data.knowledge);
    result.put("titles", slow.get("titles"));
    result.put("auras", AuraAttunement.snapshot(p));
    result.put("spells", data.spells);
    result.put("books", data.books);
    result.put("skills", data.skills);
    result.put("enabledSkills", data.enabledSkills);
    result.put("skillUpgrades", data.skillUpgrades);
    result.put("skillUpgraders", SkillUpgrades.count(p));
    result.put("arrowEnchantments", data.arrowEnchantments);
    // Toggles and passives are shown under their remapped ids.
    result.put("toggles", AntiMagicVersions.shown(p, data.toggles));
    result.put("favorites", data.favorites);
    result.put("trailLight", TrailLight.debug(p));
    result.put("king", KingSpells.debug(p));
    result.put("sin", Sins.debug(p));
    result.put("saint", SaintSpells.debug(p));
    result.put("butterflyAegis", ButterflyAegis.debug(p));
    result.put("beginner", BeginnerSpells.debug(p));
    result.put("magiculeOverflow", Math.max(0.0, magicule - ManaPool.maximum(p)));
    result.put("passives", AntiMagicVersions.shown(p, data.passives));
    result.put("research", data.research);
    result.put("incantations", data.incantations);
    result.put("releaseChant", data.releaseChant);
    result.put("variants", slow.get("variants"));
    result.put("mastery", slow.get("mastery"));
    result.put("ascensions", data.ascensions);
    result.put("forms", data.forms);
    result.put("stats", PlayerStats.snapshot(data));
    result.put("studies", data.studies);
    result.put("defeatedMobs", data.defeatedMobs);
    result.put("skillRequirements", slow.get("skillRequirements"));
    result.put("springTrail", SpringSeeking.snapshot(p));
    result.put("meditating", SkillTraining.focusing(p));
    result.put("trainingReserve", data.growth.reserve);
    result.put("focusSeconds", data.growth.focusSeconds);
    result.put("realms", RealmProgression.snapshot(p));
    result.put("fieldPractice", data.growth.practice);
    result.put("ancientRuins", AncientRuins.snapshot(p));
    result.put("masterScrolls", slow.get("masterScrolls"));
    result.put("maximumScrolls", slow.get("maximumScrolls"));
    result.put("slots", List.of(data.slots));
    result.put("selected", data.selected);
    result.put("wand", Wands.snapshot(p));
    result.put("summons", data.summons);
    // The most recent summon is the last element; an empty string stands for none.
    result.put("summon", data.summons.isEmpty() ? "" : data.summons.getLast());
    result.put("familiarUpkeep", SummonAction.upkeepCost(p));
    result.put("soulColor", data.soulColor);
    result.put("soul", data.soulName());
    result.put(
        "circleRadius",
        channel != null && channel.spell.summon() != null
            ? (double) SummonAction.radius(p, channel.spell)
            : 1.02);
    result.put("ridingWarden", WardenRiding.mounted(p) != null);
    result.put("sonicCooldown", WardenRiding.cooldown(p));
    result.put("ridingWither", WitherRiding.mounted(p) != null);
    result.put("witherCooldown", WitherRiding.cooldown(p));
    result.put("sniffCooldown",
        ManaPool.remaining(p, "arcana:wild_shape_sniff"));
    result.put("blockMimicry", BlockMimicry.debug(p));
    result.put("ownedBooks", slow.get("ownedBooks"));
    result.put("channelSpell", channel == null ? "" : channel.spell.id());
    result.put(
        "chant", channel == null ? "" : data.incantation(channel.spell));
    // Progress is elapsed time over channel duration, clamped to 0..1.
    result.put(
        "channelProgress",
        channel == null
            ? 0.0
            : Math.clamp((double) (time - channel.start) / channel.duration, 0.0, 1.0));
    result.put("channelAutomatic", channel != null && channel.automatic);
    result.put(
        "channelRitual", channel != null && channel.spell.kind() == MagicCatalog.Kind.SUMMON);
    result.put("channelDuration", channel == null ? 0 : channel.duration);
    result.put(
        "ritualAnchor",
        channel == null
            ? List.of()
            : List.of(channel.anchor.x, channel.anchor.y, channel.anchor.z));
    result.put("emerging", channel == null || channel.emerging == null ? "" : channel.emerging.toString());
    result.put("emergingCount", channel == null ? 0 : channel.arrivals.size());
    result.put("reading", reading == null ? "" : reading.book);
    // Progress over the 80-tick reading; for example, 40 ticks in gives 0.5.
    result.put("readingProgress", reading == null ? 0.0 : Math.clamp((time - reading.start) / 80.0, 0.0, 1.0));
    result.put("casting", channel != null || AbilityManager.INSTANCE.isActive(p.getUUID()));
    // Passives cool down under their own id, other spells under their ability.
    LinkedHashMap<String, Long> ledger = new LinkedHashMap<>();
    for (MagicCatalog.Spell spell : MagicCatalog.INSTANCE.data().spells()) {
      ledger.put(
          spell.id(),
          ManaPool.remaining(
              p, spell.kind() == MagicCatalog.Kind.PASSIVE ? spell.id() : spell.ability()));
    }
    result.put("cooldowns", ledger);
    result.put("serverTick", time);
    result.put("rebirth", slow.get("rebirth"));
    Map<String, Object> ultraInstinct = UltraInstinct.snapshot(p);
    if (ultraInstinct != null) result.put("ultraInstinct", ultraInstinct);
    // ComboService receives both the result and the ledger and may add to them before the snapshot
    // is returned.
    ComboService.snapshot(p, result, ledger);
    return result;
  }

  public void requireEvolutionIdle(ServerPlayer p, String spell) {
    // Evolving is refused while the player is channelling, reading, running an ability, or has
    // that very spell active as a passive.
    if (channels.containsKey(p.getUUID()) || readings.containsKey(p.getUUID())
        || AbilityManager.INSTANCE.isActive(p.getUUID())
        || profile(p).passives.contains(spell)) {
      throw Refusal.of("arcana.magic.refusal.evolution_busy");
    }
  }

  /** Sends a full snapshot, optionally preceded by the catalog; skipped during a combo. */
  public void sync(ServerPlayer p, boolean catalog) {
    // Nothing is sent during a combo, and the diff baseline stays as it was.
    if (ComboContext.active(p)) return;
    // When requested, the catalog goes first, so the snapshot that follows can refer to it.
    if (catalog)
      PacketDistributor.sendToPlayer(
          p,
          new MagicPackets.Catalog(MagicCatalog.JSON.toJson(MagicCatalog.INSTANCE.data())),
          new CustomPacketPayload[0]);
    Map<String, Object> full = snapshot(p);
    PacketDistributor.sendToPlayer(
        p, new MagicPackets.Snapshot(MagicCatalog.JSON.toJson(full)), new CustomPacketPayload[0]);
    // A full sync is also the new baseline for the diff path.
    sentParts.put(p.getUUID(), hashes(full));
    partialSyncs.put(p.getUUID(), 0);
  }

  /**
   * Sends only the changed and removed keys, marked with {@code ~partial} so the
   * client merges them, and a full snapshot every {@link #FULL_EVERY} periodic
   * syncs. Values are compared by {@code Objects.hashCode}.
   */
  private void syncPeriodic(ServerPlayer p) {
    if (ComboContext.active(p)) return;
    Map<String, Object> now = snapshot(p, true);
    Map<String, Integer> known = sentParts.get(p.getUUID());
    // The counter rises on every periodic call, including ones that send nothing. When it reaches
    // FULL_EVERY, or when there is no baseline yet, a full snapshot is sent and the counter
    // resets.
    int count = partialSyncs.merge(p.getUUID(), 1, Integer::sum);
    Map<String, Integer> hashes = hashes(now);
    // The baseline moves to this snapshot before anything is sent. A change whose hash equals the
    // previous hash is therefore not sent until the next full snapshot.
    sentParts.put(p.getUUID(), hashes);
    if (known != null && count < FULL_EVERY) {
      LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
      for (Map.Entry<String, Object> entry : now.entrySet())
        if (!hashes.get(entry.getKey()).equals(known.get(entry.getKey())))
          changed.put(entry.getKey(), entry.getValue());
      ArrayList<String> gone = new ArrayList<>();
      for (String key : known.keySet()) if (!now.containsKey(key)) gone.add(key);
      // Nothing changed and nothing was removed, so no packet is sent.
      if (changed.isEmpty() && gone.isEmpty()) return;
      changed.put("~partial", true);
      if (!gone.isEmpty()) changed.put("~removed", gone);
      PacketDistributor.sendToPlayer(
          p, new MagicPackets.Snapshot(MagicCatalog.JSON.toJson(changed)), new CustomPacketPayload[0]);
      return;
    }
    partialSyncs.put(p.getUUID(), 0);
    PacketDistributor.sendToPlayer(
        p, new MagicPackets.Snapshot(MagicCatalog.JSON.toJson(now)), new CustomPacketPayload[0]);
  }

  private static Map<String, Integer> hashes(Map<String, Object> snapshot) {
    // Each key maps to Objects.hashCode of its value, with null values hashing to 0.
    HashMap<String, Integer> out = new HashMap<>(snapshot.size() * 2);
    for (Map.Entry<String, Object> entry : snapshot.entrySet())
      out.put(entry.getKey(), Objects.hashCode(entry.getValue()));
    return out;
  }

  private static float sealSize(ServerPlayer p, MagicCatalog.Spell spell) {
    // Explosion Shot's seal grows with mastery and evolution tier.
    if (spell != null && spell.id().equals("arcana:explosion_shot"))
      return (float)
          ((1.0 + 0.05 * SpellMastery.level(p, spell.id()))
              * ExplosionShotBalance.scale(SpellEvolution.tier(p, spell.id())));
    return 1.02f;
  }

  /** The id of the spell being channelled, or an empty string. */
  public String channelOf(ServerPlayer p) {
    Channel channel = channels.get(p.getUUID());
    return channel == null ? "" : channel.spell.id();
  }

  /** Broadcasts the player's casting state to trackers and themselves. */
  public void presence(ServerPlayer p) {
    // Nothing is broadcast during a hidden past cast.
    if (PastCasting.hidden()) return;
    MagicProfile data = profile(p);
    Channel channel = channels.get(p.getUUID());
    Casting cast = casts.get(p.getUUID());
    // The channel takes precedence over the Casting record. With neither, progress is 1, the
    // duration sent is 48 and no spell is shown.
    MagicCatalog.Spell spell =
        channel != null
            ? channel.spell
            : cast == null ? null : MagicCatalog.INSTANCE.spell(cast.spell);
    float progress =
        channel != null
            ? (float) (now(p) - channel.start) / channel.duration
            : cast == null ? 1f : (float) (now(p) - cast.start) / cast.duration;
    MagicPackets.Presence packet =
        new MagicPackets.Presence(
            p.getUUID(),
            p.getId(),
            EpOutput.shown(data),
            data.passives.contains("arcana:aether_ward"),
            // Circle count; some spells show no circles.
            spell != null
                    && !spell.id().equals("arcana:summon_player")
                    && !spell.id().equals("arcana:rift_travel")
                    && !spell.id().equals("arcana:explosion_shot")
                    && !AntiMagic.circleless(p, spell.id())
                ? spell.rank().circles()
                : 0,
            Math.clamp(progress, 0.0f, 1.0f),
            spell != null,
            channel != null && channel.spell.kind() == MagicCatalog.Kind.SUMMON,
            channel == null ? p.getX() : channel.anchor.x,
            channel == null ? p.getY() : channel.anchor.y,
            channel == null ? p.getZ() : channel.anchor.z,
            channel == null ? cast == null ? 48 : cast.duration : channel.duration,
            AntiMagic.auraColour(p, data.soulColor),
            channel != null && channel.spell.summon() != null
                ? SummonAction.radius(p, channel.spell)
                : sealSize(p, spell),
            WindFlight.active(p),
            WindFlight.boosting(p),
            LightSpell.active(p),
            SkillTraining.focusing(p),
            WindFlight.shadow(p));
    // Sent to the player and everyone tracking them, so others see the circles and flight state.
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, packet, new CustomPacketPayload[0]);
  }

  /** Damage stops training and reading, and cancels an uncommitted channel unless its ability ignores damage. */
  public void damaged(ServerPlayer p) {
    // Any damage stops training and reading, even when the channel survives.
    SkillTraining.stop(p);
    Channel channel = channels.get(p.getUUID());
    AbilityCatalog.Loaded ability =
        channel != null && channel.spell.kind() == MagicCatalog.Kind.ACTIVE
            ? AbilityCatalog.INSTANCE.get(channel.spell.ability())
            : null;
    // Only an ACTIVE channel whose ability does not cancel on damage counts as steady. Committed
    // summon rituals also survive; with no channel, cancelChannel does nothing.
    boolean steady = ability != null && !ability.definition().cancelOnDamage();
    if (channel == null || (!channel.committed && !steady))
      cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.damage"));
    readings.remove(p.getUUID());
  }

  public void abilityReleased(ServerPlayer p) {
    Channel channel = channels.get(p.getUUID());
    // There are three outcomes. An automatic repeating spell released from its opening gets an
    // encore. A non-repeating or automatic channel ends. A manual repeating channel stays, so
    // tickComboChannel can restart it while it is held.
    if (channel != null && channel.spell.kind() == MagicCatalog.Kind.ACTIVE) {
      // An automatic repeating spell released from its opening goes again.
      if (!ComboContext.active(p) && channel.automatic && channel.spell.repeatWhileHeld()
          && AbilityManager.INSTANCE.opening(p.getUUID())) channel.encore = true;
      else if (!channel.spell.repeatWhileHeld() || channel.automatic) channels.remove(p.getUUID());
      sync(p, false);
    }
  }

  public void changedDimension(ServerPlayer p, ResourceKey<Level> from, ResourceKey<Level> to) {
    // The flight flag is read before anything is cancelled, so it can be restored afterwards.
    boolean flying = p.getAbilities().flying;
    // Combos, training, telekinesis, the channel, reading, ability timing, the pending chant echo
    // and the hold are all dropped on a dimension change.
    ComboService.cancel(p);
    SkillTraining.stop(p);
    Telekinesis.cancelled(p);
    cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.interrupted"));
    readings.remove(p.getUUID());
    casts.remove(p.getUUID());
    expectedChants.remove(p.getUUID());
    holds.remove(p.getUUID());
    // Passives that do not survive the change end; the rest are told about it.
    MagicProfile data = profile(p);
    for (String id : List.copyOf(data.passives)) {
      PassiveHooks hook = hooks(id);
      // Passives whose hooks survive the change are told about it; the rest end without recoil.
      if (!hook.survivesDimensionChange(p)) disablePassive(p, id, false);
      else hook.changedDimension(p);
    }
    data.save(p);
    // Restore creative-style flight if it is still allowed.
    if (flying && p.mayFly()) {
      p.getAbilities().flying = true;
      p.onUpdateAbilities();
    }
    // A full sync with the catalog follows, as at login.
    sync(p, true);
    presence(p);
  }

  /** Tears down all per-player state when the player leaves. */
  public void leave(ServerPlayer p) {
    // Transient per-player state is dropped first; the profile is then released quietly and saved.
    ComboService.left(p);
    SkillTraining.stop(p);
    Telekinesis.cancelled(p);
    cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.interrupted"));
    readings.remove(p.getUUID());
    casts.remove(p.getUUID());
    lastRequest.remove(p.getUUID());
    expectedChants.remove(p.getUUID());
    passivePractice.remove(p.getUUID());
    SpellMastery.clear(p.getUUID());
    holds.remove(p.getUUID());
    slowParts.remove(p.getUUID());
    sentParts.remove(p.getUUID());
    partialSyncs.remove(p.getUUID());
    SummonAction.clear(p);
    MagicProfile data = profiles.get(p.getUUID());
    try {
      if (data != null) {
        // A player leaving in mid-flight is handed to WindFlight before the passives are released.
        if (WindFlight.active(p)) WindFlight.leftMidFlight(p);
        releaseQuietly(p, data);
        data.save(p);
      }
    } finally {
      profiles.remove(p.getUUID());
    }
    p.removeEffect(MagicContent.effect("aether_ward"));
    WindFlight.forget(p.getUUID());
    WildShape.forget(p.getUUID());
  }

  public void clear() {
    // Drops every player's state without saving profiles or calling passive hooks.
    profiles.clear();
    channels.clear();
    readings.clear();
    casts.clear();
    lastRequest.clear();
    expectedChants.clear();
    passivePractice.clear();
    SpellMastery.clear();
    holds.clear();
    recentCasts.clear();
    slowParts.clear();
    sentParts.clear();
    partialSyncs.clear();
  }

  public void reload(ServerPlayer p) {
    // In-flight work is cancelled first, so no channel, reading or ability refers to catalog
    // entries that may have vanished.
    cancelChannel(p, ArcanaText.tr("arcana.magic.cancel.reloaded"));
    readings.remove(p.getUUID());
    AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.magic.cancel.reloaded"));
    casts.remove(p.getUUID());
    // Drop passives and slots whose spells no longer exist.
    MagicProfile data = profile(p);
    // Passives and slots whose spells are gone from the catalog are removed. The selection is then
    // normalized, the profile saved, and the catalog resent.
    for (String id : List.copyOf(data.passives))
      if (MagicCatalog.INSTANCE.spell(id) == null) disablePassive(p, id, false);
    for (int i = 0; i < data.slots.length; i++)
      if (MagicCatalog.INSTANCE.spell(data.slots[i]) == null) data.slots[i] = "";
    normalizeSelection(data);
    data.save(p);
    ArrowEnchantments.normalize(p);
    sync(p, true);
    presence(p);
  }

  public static void notice(ServerPlayer p, String kind, String text) {
    // A null text becomes an empty component.
    notice(p, kind, text == null ? Component.empty() : Component.literal(text));
  }

  public static void notice(ServerPlayer p, String kind, Component text) {
    // Notices are suppressed during a hidden past cast, like presence.
    if (PastCasting.hidden()) return;
    PacketDistributor.sendToPlayer(p, new MagicPackets.Notice(kind, text), new CustomPacketPayload[0]);
  }

  private static void pulse(ServerPlayer p, boolean enabled) {
    // The empty spell id marks a general pulse not tied to any spell.
    pulse(p, "", enabled);
  }

  private static void pulse(ServerPlayer p, String spell, boolean enabled) {
    // Sent to the player and everyone tracking them, carrying whether something was enabled and
    // which spell.
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(
        p, new MagicPackets.Pulse(p.getUUID(), enabled, spell), new CustomPacketPayload[0]);
  }
}
