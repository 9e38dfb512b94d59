package dev.arcana.magic.koth;

import com.mojang.brigadier.ParseResults;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.party.PartyData;
import dev.arcana.magic.progression.PlayerActivity;
import dev.arcana.magic.progression.ProgressionData;
import dev.arcana.magic.rebirth.RebirthInsight;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.team.TeamAlliances;
import dev.arcana.magic.team.TeamData;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The fight, the reward, the ban, and the rules the zone keeps. */
@EventBusSubscriber(modid = "arcana")
public final class KingOfTheHill {

    public static final String FEATURE = "King of the Hill";

    public static final int CAPTURE_SECONDS = 30;
    public static final int REWARD_SECONDS = 60;
    /** A dead man does not walk back in the moment he falls down (3 minutes). */
    public static final int BAN_TICKS = 3_600;

    public static final int STYLE = 1705;
    public static final int POOL = 10_000;
    public static final double REWARD_CAPACITY = 600.0;
    public static final double REWARD_INSIGHT = 100.0;
    public static final double MEDITATION = 20.0;
    public static final double TAIL = 30.0;
    public static final long TAIL_WINDOW = 300_000L;

    // Hill states, as the conquest cloud names them.
    public static final int FREE = 0;
    public static final int CAPTURING = 1;
    public static final int HELD = 2;
    public static final int CONTESTED = 3;
    public static final int TAKEN = 4;

    /** The colours of the mark before anyone owns it, and while it is fought for. */
    static final int NEUTRAL = 0xFFC94A;
    static final int RIVALRY = 0xFF4A3D;

    private static final ServerBossEvent BAR = new ServerBossEvent(ArcanaText.tr("arcana.koth.name"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    private static @Nullable KothArena cached;
    private static @Nullable MinecraftServer cachedServer;
    private static @Nullable UUID look;
    private static long lookBorn;
    private static int lookKey = Integer.MIN_VALUE;
    private static boolean hooked;
    private static int lastState = FREE;

    private KingOfTheHill() {}

    public static KothArena arena(MinecraftServer server) {
        // The arena is cached per server instance and looked up again when the server changes.
        if (cached == null || cachedServer != server) {
            cached = KothArena.get(server);
            cachedServer = server;
        }
        return cached;
    }

    /** Whether a block is the server's to keep. */
    public static boolean guards(Level level, BlockPos pos) {
        return level instanceof ServerLevel server
                && arena(server.getServer()).guards(level, pos);
    }

    public static boolean inside(ServerPlayer player) {
        KothArena arena = arena(player.server);
        return arena.active && arena.inside(player.level(), player.position());
    }

    /** Who stands together in the fight: a team or party wholly, else alone. */
    public record Side(UUID id, String name, int color, Component text) {

        /** A side with no display component shows its {@code name} as plain text. */
        public Side(UUID id, String name, int color) {
            this(id, name, color, ArcanaText.user(name));
        }
    }

    /**
     * Rebuilds the display name of a side from the English name the arena kept.
     *
     * <p>A party name or a stored holder/challenger component is used only while
     * its English form still matches the kept name; otherwise the kept name is
     * shown as plain text.
     */
    static Component sideName(MinecraftServer server, @Nullable UUID id, String kept) {
        PartyData.Party party = id == null ? null : PartyData.get(server).party(id);
        if (party != null) {
            Optional<String> leader = party.members().stream()
                    .filter(m -> m.id().equals(party.leader())).map(PartyData.Member::name).findFirst();
            if (leader.isPresent()) {
                var named = ArcanaText.tr("arcana.koth.side.party", ArcanaText.user(leader.get()));
                // The party label is rebuilt from the current leader and used only if it still
                // reads as the kept name.
                if (ArcanaText.english(named).equals(kept)) return named;
            }
        }
        if (id != null) {
            KothArena arena = arena(server);
            if (id.equals(arena.holder) && arena.holderText != null
                    && ArcanaText.english(arena.holderText).equals(kept)) return arena.holderText;
            if (id.equals(arena.challenger) && arena.challengerText != null
                    && ArcanaText.english(arena.challengerText).equals(kept)) return arena.challengerText;
        }
        return ArcanaText.user(kept);
    }

    public static Side side(ServerPlayer player) {
        TeamData.Team team = TeamData.get(player.server).teamOf(player.getUUID());
        if (team != null) {
            // The team colour's top byte is masked off, leaving plain RGB.
            return new Side(team.id(), team.name(), team.color() & 0xFFFFFF);
        }
        PartyData.Party party = PartyData.get(player.server).partyOf(player.getUUID());
        if (party != null) {
            String leader = party.members().stream()
                    .filter(m -> m.id().equals(party.leader())).map(PartyData.Member::name)
                    .findFirst().orElse(player.getScoreboardName());
            var named = ArcanaText.tr("arcana.koth.side.party", ArcanaText.user(leader));
            // A party side keeps its English name for storage and its translated component for
            // display. sideName later relies on this pair matching.
            return new Side(party.id(), ArcanaText.english(named), 0xE6E6E6, named);
        }
        return new Side(player.getUUID(), player.getScoreboardName(), 0xE6E6E6);
    }

    /** Allies fight on one side: they do not contest each other on the hill. */
    static boolean allied(MinecraftServer server, UUID a, UUID b) {
        return a.equals(b) || TeamAlliances.get(server).allied(a, b);
    }

    /** Whether a player may take the hill or hold it at all. */
    private static boolean contender(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isCreative();
    }

    // ---- the second ----

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();
        // Bans are enforced every 10 ticks, twice as often as the once-a-second hill logic.
        if (t % 10 == 0) Guard.run(FEATURE, () -> keepZone(server));
        if (t % 20 != 0) return;
        Guard.run(FEATURE, () -> second(server));
    }

    public static void second(MinecraftServer server) {
        KothArena arena = arena(server);
        // The dimension is read only for a placed arena.
        ServerLevel level = arena.placed() ? server.getLevel(arena.dimension) : null;
        if (level == null || !arena.active) {
            closeBar();
            endLook(40);
            return;
        }
        // Everyone in the zone sees the bar; only contenders count, and only
        // those on the hill itself capture.
        List<ServerPlayer> inside = new ArrayList<>();
        List<ServerPlayer> viewers = new ArrayList<>();
        List<ServerPlayer> hill = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (!arena.inside(level, p.position())) continue;
            viewers.add(p);
            if (!contender(p)) continue;
            inside.add(p);
            if (arena.onHill(level, p.position())) hill.add(p);
        }

        // Who is up there from each side. The holder's allies are left out:
        // they neither capture nor contest.
        Map<UUID, Side> present = new LinkedHashMap<>();
        Map<UUID, Integer> count = new LinkedHashMap<>();
        for (ServerPlayer p : hill) {
            Side s = side(p);
            // The holder's allies are skipped, so they cannot count toward a capture. Without this
            // they would also be counted among the others below and make the hill contested.
            if (arena.holder != null && !s.id().equals(arena.holder)
                    && allied(server, s.id(), arena.holder)) continue;
            present.putIfAbsent(s.id(), s);
            count.merge(s.id(), 1, Integer::sum);
        }
        boolean holderThere = arena.holder != null && present.containsKey(arena.holder);
        List<Side> others = new ArrayList<>();
        for (Side s : present.values()) if (!s.id().equals(arena.holder)) others.add(s);
        // Contested means a rival stands beside the holder, or two rival sides that are not all
        // allied stand together. Mutually allied rivals alone are not contested, so they capture.
        boolean contested = !others.isEmpty()
                && (holderThere || !mutual(server, others));

        int state;
        if (contested) {
            state = CONTESTED;
        } else if (!others.isEmpty()) {
            // Picks the side with the most players on the hill. On a tie the current challenger
            // keeps it, so its progress is not reset; otherwise the first side seen wins.
            Side capturer = others.getFirst();
            for (Side s : others) {
                if (count.get(s.id()) > count.get(capturer.id())
                        || (count.get(s.id()).equals(count.get(capturer.id()))
                        && s.id().equals(arena.challenger))) capturer = s;
            }
            // A new capturer starts from zero. Progress is never carried over from another side.
            if (!capturer.id().equals(arena.challenger)) {
                arena.challenger = capturer.id();
                arena.challengerName = capturer.name();
                arena.challengerText = capturer.text();
                arena.challengerColor = capturer.color();
                arena.progress = 0;
            }
            arena.progress++;
            state = CAPTURING;
            if (arena.progress >= CAPTURE_SECONDS) {
                take(level, arena, capturer);
                state = TAKEN;
            }
        } else {
            // No rival on the hill: the capture ebbs a second at a time.
            if (arena.challenger != null && --arena.progress <= 0) {
                arena.challenger = null;
                arena.challengerName = "";
                arena.challengerText = null;
                arena.progress = 0;
            }
            state = arena.holder != null ? HELD : arena.challenger != null ? CAPTURING : FREE;
        }

        // The reward clock runs only while the hill is held and not contested, and it does not run
        // in the second the hill is taken. The pre-increment pays at the 60th second.
        if (arena.holder != null && !contested && state != TAKEN
                && ++arena.heldSeconds >= REWARD_SECONDS) {
            arena.heldSeconds = 0;
            reward(arena, inside);
        }
        arena.setDirty();

        // The contested warning is sent only on the change into that state, not every second.
        if (state == CONTESTED && lastState != CONTESTED) {
            for (ServerPlayer p : viewers) {
                p.displayClientMessage(ArcanaText.tr("arcana.koth.contested").withStyle(ChatFormatting.RED), true);
            }
        }
        lastState = state;

        bar(server, arena, viewers, state, contested);
        // A hill taken this second is drawn as held, in the new holder's colour.
        int shown = state == TAKEN ? HELD : state;
        int colour = shown == CONTESTED ? RIVALRY
                : shown == HELD ? arena.holderColor
                : shown == CAPTURING ? arena.challengerColor : NEUTRAL;
        showHill(level, arena, shown, colour,
                shown == CAPTURING ? arena.progress / (double) CAPTURE_SECONDS : 0.0);
    }

    private static boolean mutual(MinecraftServer server, List<Side> sides) {
        for (int i = 0; i < sides.size(); i++)
            for (int j = i + 1; j < sides.size(); j++)
                if (!allied(server, sides.get(i).id(), sides.get(j).id())) return false;
        return true;
    }

    static void take(ServerLevel level, KothArena arena, Side side) {
        arena.holder = side.id();
        arena.holderName = side.name();
        arena.holderText = side.text();
        arena.holderColor = side.color();
        arena.challenger = null;
        arena.challengerName = "";
        arena.challengerText = null;
        arena.progress = 0;
        arena.heldSeconds = 0;

        Vec3 at = hillCentre(arena);
        ArtsVisuals.make(level, STYLE).part(TAKEN).at(at).radius(10.0)
                .vector(rgb(side.color())).duration(50).seed(level.random.nextInt()).send();
        level.playSound(null, at.x, at.y + 1.0, at.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 2.0f, 1.2f);
        level.playSound(null, at.x, at.y + 1.0, at.z, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1.2f, 1.0f);

        MutableComponent who = ArcanaText.tr("arcana.koth.taken", side.text())
                        .withStyle(style -> style.withColor(0x202020 | side.color())
                                .withBold(true));
        for (ServerPlayer p : level.players()) {
            if (arena.inZone(level, p.position())) p.sendSystemMessage(who);
        }
    }

    // ---- the reward ----

    /** What the hill still has to give one of those who hold it today. */
    public static double room(ProgressionData growth) {
        return growth.hillLeft(ProgressionData.clock());
    }

    /** One hour's share of the daily pool. */
    public static long hourly() {
        // 10,000 / 24 = 416.67, which rounds to 417.
        return Math.round(POOL / 24.0);
    }

    /**
     * Pays the reward for one full minute on the hill.
     *
     * <p>The reward is split among the holding side's players in the zone.
     */
    static void reward(KothArena arena, List<ServerPlayer> inside) {
        List<ServerPlayer> holders = new ArrayList<>();
        for (ServerPlayer p : inside) if (side(p).id().equals(arena.holder)) holders.add(p);
        if (holders.isEmpty()) return;

        // The per-minute reward is split evenly. With three holders each share is 600 / 3 = 200
        // capacity and 100 / 3, about 33.3, insight.
        double capacity = REWARD_CAPACITY / holders.size();
        double insight = REWARD_INSIGHT / holders.size();

        // How much of each holder's daily room is left; those short of a full
        // share who were recently active split a small tail instead.
        Map<UUID, Double> covered = new LinkedHashMap<>();
        Set<UUID> tailed = new HashSet<>();
        for (ServerPlayer p : holders) Guard.run(FEATURE, p, () -> {
            double allowed = Math.min(capacity, room(MagicServer.INSTANCE.profile(p).growth));
            // Less than one point of room is treated as none, so no fractional dust is paid.
            if (allowed < 1.0) allowed = 0.0;
            covered.put(p.getUUID(), allowed);
            // The 1e-9 margin keeps rounding error from marking a full share as short.
            if (allowed < capacity - 1e-9
                    && PlayerActivity.active(p, TAIL_WINDOW)) tailed.add(p.getUUID());
        });
        // The fixed tail is split among the short, recently active holders: two of them get 30 / 2
        // = 15 each.
        double tail = tailed.isEmpty() ? 0.0 : TAIL / tailed.size();

        for (ServerPlayer p : holders) {
            Double share = covered.get(p.getUUID());
            // A holder whose lookup threw inside Guard.run has no entry and is paid nothing this
            // minute.
            if (share == null) continue; // its check above failed
            Guard.run(FEATURE, p, () -> pay(p, share, capacity, insight,
                    tailed.contains(p.getUUID()) ? tail : 0.0, holders.size()));
        }
    }

    private static void pay(ServerPlayer p, double allowed, double capacity, double insight,
                            double extra, int sharing) {
        MagicProfile profile = MagicServer.INSTANCE.profile(p);

        boolean spent = allowed < capacity - 1e-9;
        // Shown when today's hill reward is used up.
        var idle = ArcanaText.tr("arcana.koth.reward.daily_full",
                ArcanaText.num(hourly())).withStyle(s -> s.withColor(0xFFD45A));
        if (allowed <= 0.0 && extra <= 0.0) {
            // Today is paid out already: another minute on the hill gives nothing.
            p.displayClientMessage(idle, true);
            return;
        }

        double grown = profile.growth.grow(allowed + extra);
        // Insight is paid in proportion to the capacity actually covered. For example, 100 of a
        // 200 share at 33.3 insight pays about 16.7. The tail adds growth but never insight.
        double paid = insight * allowed / capacity;
        // The pool is clamped at zero so it never goes negative.
        profile.growth.hillPool = Math.max(0.0, profile.growth.hillPool - allowed);
        profile.save(p);
        MagicServer.INSTANCE.sync(p, false);

        if (paid > 0) RebirthInsight.gain(p, paid, "king_of_the_hill");

        var gained = sharing > 1
                ? ArcanaText.tr("arcana.koth.reward.shared", amount(grown), amount(paid), sharing)
                : ArcanaText.tr("arcana.koth.reward", amount(grown), amount(paid));

        // The second line tells how much of today's pool is left, or why it is not.
        var status = !spent
                ? ArcanaText.tr("arcana.koth.reward.today",
                        ArcanaText.num((long) Math.floor(profile.growth.hillPool)),
                        ArcanaText.num((long) POOL),
                        ArcanaText.num(hourly()))
                        .withStyle(s -> s.withColor(0xFFD45A))
                : extra > 0
                ? ArcanaText.tr("arcana.koth.reward.tail", amount(extra), ArcanaText.num(hourly()))
                        .withStyle(s -> s.withColor(0xFFD45A))
                : idle;
        p.displayClientMessage(
                ArcanaText.join(gained.withStyle(s -> s.withColor(0xFFD45A)), status), true);
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /** How a reward is written: a whole number when it is whole, else one decimal. */
    static String amount(double value) {
        // A value within 0.005 of a whole number prints as that number: 2.004 gives "2", while 2.3
        // gives "2.3".
        return Math.abs(value - Math.rint(value)) < 0.005
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Meditation multiplier: twenty times for the holding side inside the zone, else none. */
    public static double meditationMultiplier(ServerPlayer player) {
        KothArena arena = arena(player.server);
        if (!arena.active || arena.holder == null || !arena.inside(player.level(), player.position())) {
            return 1.0;
        }
        return side(player).id().equals(arena.holder) ? MEDITATION : 1.0;
    }

    // ---- the bar ----

    static void bar(MinecraftServer server, KothArena arena, List<ServerPlayer> viewers,
            int state, boolean contested) {
        Component text;
        float progress;
        BossEvent.BossBarColor colour;
        if (contested) {
            text = arena.holder != null
                    ? ArcanaText.tr("arcana.koth.bar.contested_held", sideName(server, arena.holder, arena.holderName))
                    : ArcanaText.tr("arcana.koth.bar.contested");
            // When contested with no challenger, the bar shows as full.
            progress = arena.challenger != null ? arena.progress / (float) CAPTURE_SECONDS : 1.0f;
            colour = BossEvent.BossBarColor.RED;
        } else if (state == CAPTURING) {
            text = ArcanaText.tr("arcana.koth.bar.capturing",
                    sideName(server, arena.challenger, arena.challengerName), arena.progress, CAPTURE_SECONDS);
            progress = arena.progress / (float) CAPTURE_SECONDS;
            colour = BossEvent.BossBarColor.GREEN;
        } else if (arena.holder != null) {
            text = ArcanaText.tr("arcana.koth.bar.held", sideName(server, arena.holder, arena.holderName));
            progress = arena.heldSeconds / (float) REWARD_SECONDS;
            colour = BossEvent.BossBarColor.YELLOW;
        } else {
            text = ArcanaText.tr("arcana.koth.bar.free", CAPTURE_SECONDS);
            progress = 0.0f;
            colour = BossEvent.BossBarColor.WHITE;
        }
        BAR.setName(text);
        BAR.setProgress(Mth.clamp(progress, 0.0f, 1.0f));
        BAR.setColor(colour);

        // Only those in the zone see the bar.
        Set<ServerPlayer> keep = new HashSet<>(viewers);
        // Iterates over a copy because removePlayer changes the set being read.
        for (ServerPlayer p : new ArrayList<>(BAR.getPlayers())) if (!keep.contains(p)) BAR.removePlayer(p);
        for (ServerPlayer p : viewers) if (!BAR.getPlayers().contains(p)) BAR.addPlayer(p);
    }

    static void closeBar() {
        if (!BAR.getPlayers().isEmpty()) BAR.removeAllPlayers();
    }

    // ---- rendering ----

    static Vec3 hillCentre(KothArena arena) {
        return Vec3.atBottomCenterOf(arena.centre.above());
    }

    static Vec3 rgb(int colour) {
        return new Vec3((colour >> 16 & 0xFF) / 255.0, (colour >> 8 & 0xFF) / 255.0,
                (colour & 0xFF) / 255.0);
    }

    /**
     * Keeps one live visual on the mark, sent again only when its look changes
     * or it has grown old.
     */
    static void showHill(ServerLevel level, KothArena arena, int state, int colour, double progress) {
        long now = level.getGameTime();
        // The key packs state, colour and progress into one int so any visible change forces a
        // resend. Progress is cut into 60 steps: while capturing at 15 of 30 seconds, progress 0.5
        // adds 30, giving (1 * 31 + colour) * 61 + 30.
        int key = (state * 31 + colour) * 61 + (int) Math.round(progress * 60);
        boolean alive = look != null && ArtsVisuals.alive(look);
        // Returns early only while the same look is alive, unchanged and younger than 1_200 * 50 =
        // 60,000 game ticks. A look that old is sent again with a new birth time so it does not
        // age out.
        if (alive && key == lookKey && now - lookBorn < 1_200 * 50L) return;
        // A new id is made only when the old visual is gone. A look that changed but is still
        // alive keeps its id and is updated in place.
        if (!alive) look = UUID.randomUUID();
        if (!alive || now - lookBorn >= 1_200 * 50L) lookBorn = now;
        lookKey = key;

        Vec3 at = hillCentre(arena);
        ArtsVisuals.make(level, STYLE).id(look).born(lookBorn).part(state).at(at).radius(10.0)
                .vector(rgb(colour)).points(List.of(at.add(0.0, Mth.clamp(progress, 0.0, 1.0), 0.0)))
                .duration(3_600 * 20).live();
    }

    static void endLook(int ticks) {
        // Resetting the key ensures the next showHill sends a fresh look.
        if (look != null) ArtsVisuals.finish(look, ticks);
        look = null;
        lookKey = Integer.MIN_VALUE;
    }

    // ---- death and respawn ----

    /** Whether a player going down here dies outright instead of being knocked out. */
    public static boolean finalDeath(ServerPlayer player) {
        return inside(player);
    }

    /** Bans a player who dies in the zone from it for a while. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.run(FEATURE, p, () -> {
            if (!inside(p)) return;
            KothArena arena = arena(p.server);
            // A fresh ban restarts the clock.
            arena.bans.put(p.getUUID(),
                    p.server.overworld().getGameTime() + BAN_TICKS);
            arena.setDirty();
        });
    }

    public static long banLeft(ServerPlayer p) {
        Long until = arena(p.server).bans.get(p.getUUID());
        return until == null ? 0 : Math.max(0L, until - p.server.overworld().getGameTime());
    }

    /** A banned player who respawns is told so, and sent out if they rise in the zone. */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End is not a death, so it brings no ban message.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        Guard.run(FEATURE, p, () -> {
            long left = banLeft(p);
            if (left <= 0) return;
            p.sendSystemMessage(ArcanaText.tr("arcana.koth.banned", clock(left), 300)
                    .withStyle(ChatFormatting.RED));
            KothArena arena = arena(p.server);
            if (arena.inZone(p.level(), p.position())) pushOut(p, arena, left);
        });
    }

    /** Drops expired bans and pushes banned players back out of the zone. */
    static void keepZone(MinecraftServer server) {
        KothArena arena = arena(server);
        if (arena.bans.isEmpty()) return;
        long now = server.overworld().getGameTime();
        // Removing through the values view drops whole entries. The data is marked dirty only if
        // something expired.
        if (arena.bans.values().removeIf(until -> until <= now)) arena.setDirty();

        for (var entry : arena.bans.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            // Dead and spectating players are left alone, since pushing them would serve no
            // purpose.
            if (p == null || !p.isAlive() || p.isSpectator()) continue;
            if (!arena.inZone(p.level(), p.position())) continue;
            long left = entry.getValue() - now;
            Guard.run(FEATURE, p, () -> pushOut(p, arena, left));
        }
    }

    static String clock(long ticks) {
        // Rounds up to whole seconds, so a ban with one tick left still shows 0:01. For example,
        // 21 ticks gives 2 s ("0:02"), and 3,600 gives "3:00".
        long s = (ticks + 19) / 20L;
        return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** Moves a banned player just outside the zone, onto the ground. */
    static void pushOut(ServerPlayer p, KothArena arena, long left) {
        ServerLevel level = p.serverLevel();
        BlockPos c = arena.centre;
        double dx = p.getX() - (c.getX() + 0.5);
        double dz = p.getZ() - (c.getZ() + 0.5);
        double d = Math.sqrt(dx * dx + dz * dz);
        // A player standing on the centre has no direction, so east is used.
        if (d < 1.0) {
            dx = 1;
            dz = 0;
            d = 1;
        }
        // A ring just past the zone, on the player's side of the centre.
        double r = 306.0;
        double x = c.getX() + 0.5 + dx / d * r;
        double z = c.getZ() + 0.5 + dz / d * r;
        // Only the opposite point is tried. That point is not checked against the border again.
        if (!level.getWorldBorder().isWithinBounds(x, z)) {
            // That point is past the world border: use the opposite side.
            x = c.getX() + 0.5 - dx / d * r;
            z = c.getZ() + 0.5 - dz / d * r;
        }
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Loads the target chunk first so the heightmap lookup reads real terrain rather than an
        // unloaded column.
        level.getChunk(bx >> 4, bz >> 4);
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // Flying is not falling: one who steers may keep their altitude.
        double y = p.getAbilities().flying || p.isFallFlying() ? Math.max(p.getY(), ground + 1) : ground;

        // A rider must be dismounted, or the teleport would not move them cleanly.
        if (p.isPassenger()) p.stopRiding();
        p.teleportTo(level, bx + 0.5, y, bz + 0.5, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        // Marks the player's motion as changed so the zeroed velocity reaches the client, and fall
        // damage is cleared so the drop does not hurt.
        p.hurtMarked = true;
        p.fallDistance = 0;

        p.displayClientMessage(ArcanaText.tr("arcana.koth.banned.pushed",
                300, clock(left)).withStyle(ChatFormatting.RED), true);
    }

    /** You shall not set a home inside the zone: /sethome there is cancelled. */
    @SubscribeEvent
    public static void command(CommandEvent event) {
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        if (!(parse.getContext().getSource().getEntity() instanceof ServerPlayer p)) return;
        // Matched by the root node of the command as typed.
        if (parse.getContext().getNodes().isEmpty()
                || !"sethome".equals(parse.getContext().getNodes().getFirst().getNode().getName())) return;

        Guard.run(FEATURE, p, () -> {
            KothArena arena = arena(p.server);
            if (!arena.placed() || !arena.inZone(p.level(), p.position())) return;
            event.setCanceled(true);
            p.sendSystemMessage(ArcanaText.tr("arcana.koth.no_home", 300, Math.round(arena.distance(p.position())))
                    .withStyle(ChatFormatting.RED));
        });
    }

    // ---- server lifecycle ----

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        cached = null;
        // Listeners on the global event bus outlive one server, so the hook is added only once per
        // run. For this reason stopped() does not reset hooked.
        if (hooked) return;
        hooked = true;

        // Optional hook into Hardcore Revival, resolved by reflection: a knockout
        // in the zone is cancelled so the death there is final.
        try {
            Class<?> type = Class.forName(
                    "net.blay09.mods.hardcorerevival.api.PlayerAboutToKnockOutEvent");
            Method player = type.getMethod("getPlayer");
            Consumer<Object> veto = knockout -> Guard.run(FEATURE, () -> {
                try {
                    Object result = player.invoke(knockout);
                    if (result instanceof ServerPlayer p) {
                        if (finalDeath(p)) ((ICancellableEvent) knockout).setCanceled(true);
                    }
                } catch (ReflectiveOperationException unreadable) {
                    // A reflection failure is rethrown so Guard.run reports it instead of it
                    // passing silently.
                    throw new IllegalStateException(unreadable);
                }
            });
            listen(type, veto);
        } catch (ReflectiveOperationException | LinkageError absent) {
            // Hardcore Revival is not installed.
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void listen(Class<?> type, Consumer<Object> consumer) {
        // Highest priority lets the knockout be cancelled before other listeners act on it. False
        // means events already cancelled are not received.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, (Class<T>) type,
                (Consumer<T>) (Consumer<?>) consumer);
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) BAR.removePlayer(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        BAR.removeAllPlayers();
        cached = null;
        cachedServer = null;
        look = null;
        lookKey = Integer.MIN_VALUE;
        lastState = FREE;
    }

    // ---- the zone keeps its stone ----

    private static boolean staff(@Nullable Player p) {
        return p != null && p.isCreative();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void breaking(BlockEvent.BreakEvent event) {
        // Creative players are exempt and may build and break in the guarded area.
        if (!guards((Level) event.getLevel(), event.getPos()) || staff(event.getPlayer())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || !guards(level, event.getPos())) return;
        if (staff(event.getEntity() instanceof Player p ? p : null)) return;
        event.setCanceled(true);
    }

    /**
     * You may not use a guarded block, nor one beside the face clicked on it;
     * items that shape the world are refused there too.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void using(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (staff(event.getEntity())) return;
        if (!guards(level, event.getPos())
                && !guards(level, event.getPos().relative(event.getFace() == null ? Direction.UP : event.getFace()))) return;
        event.setUseBlock(TriState.FALSE);
        // Only what shapes the world is refused: the sword refuses no one.
        if (shapesWorld(event.getItemStack().getItem())) event.setUseItem(TriState.FALSE);
    }

    /** Items that place, break or change blocks, or set things down in the world. */
    private static boolean shapesWorld(Item item) {
        return item instanceof BlockItem
                || item instanceof BucketItem
                || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem
                || item instanceof BoneMealItem
                || item instanceof DiggerItem
                || item instanceof HangingEntityItem
                || item instanceof ArmorStandItem
                || item instanceof EndCrystalItem
                || item instanceof SpawnEggItem
                || item instanceof BoatItem
                || item instanceof MinecartItem;
    }

    /** A creeper on the mark blows no hole in it. */
    @SubscribeEvent
    public static void exploding(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.isClientSide || !arena(level.getServer()).placed()) return;
        // Guarded blocks are dropped from the blast list; the explosion still happens elsewhere.
        event.getAffectedBlocks().removeIf(pos -> guards(level, pos));
    }

    /** Pistons in the arena's level may not act within a fixed radius of the hill. */
    @SubscribeEvent
    public static void pushing(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        KothArena arena = arena(level.getServer());
        if (!arena.in(level)) return;
        BlockPos pos = event.getPos();
        double reach = 97.0;
        double dx = pos.getX() + 0.5 - (arena.centre.getX() + 0.5);
        double dz = pos.getZ() + 0.5 - (arena.centre.getZ() + 0.5);
        // Compares squared distances, so no square root is needed.
        if (dx * dx + dz * dz <= reach * reach) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void spreading(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (!guards(level, event.getPos())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void griefing(EntityMobGriefingEvent event) {
        // Mobs may not grief where the zone guards.
        Entity entity = event.getEntity();
        if (!guards(entity.level(), entity.blockPosition())) return;
        event.setCanGrief(false);
    }
}
