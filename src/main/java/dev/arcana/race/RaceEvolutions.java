package dev.arcana.race;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The life log. We watch how a soul actually lives and turn those observations into
 * {@code RaceData} progress, which decides whether a race can evolve.
 *
 * Most counts come from moments the game already reports (ticks, mining, kills, drops).
 * A few things, such as a long fall or a spell that lands, are remembered here until they
 * can be counted.
 */
@EventBusSubscriber(modid = "arcana")
public final class RaceEvolutions {

    public static final String FEATURE = "Race evolutions";

    /** Fall far enough to count as a plunge. */
    public static final int FALL = 20;
    /** Hostile kills needed in one full-moon night for the werewolf hunt. */
    public static final int HUNT_KILLS = 30;
    /** A vampire who goes this long empty-bellied has let the hunger kill them. */
    public static final int STARVE_TICKS = 20 * 60;
    public static final double CATNIP_CHANCE = 0.05;

    /** Per-soul scratch pad for the feats that need more than a single event. */
    private static final class Count {
        /** Ticks spent alive with an empty food bar. */
        int starving;
        /** Seconds spent in a decomposing state, toward the one-minute mark. */
        int decomposing;
        /** The night of the current hunt, and its count. */
        int huntNight = -1;
        int huntKills;
        boolean huntDone;
        /** Whether we slept since last dawn. */
        boolean slept;
        /** Last game day checked, and the tick we should watch the ground from. */
        long day = -1;
        long fallAt = -1;
        /** Fractional block count, carried over until a full block has been swum. */
        double swum;
    }

    /** Per-player scratch pad, cleared when a soul logs out. It is meant to be lost. */
    private static final Map<UUID, Count> COUNTS = new HashMap<>();

    private RaceEvolutions() {
    }

    /**
     * Creates the scratch pad on first use; it lives until logout.
     */
    private static Count count(ServerPlayer player) {
        return COUNTS.computeIfAbsent(player.getUUID(), uuid -> new Count());
    }

    /**
     * True only when the soul's current race is exactly the given one.
     */
    static boolean race(ServerPlayer player, RaceCatalog.Definition race) {
        return RaceData.get(player.server).character(player.getUUID()).is(race);
    }

    // Requirements

    /**
     * How far a requirement already stands in the world right now: the matching items the
     * player carries, or the number of mastered spells. Anything else counts as zero.
     */
    public static int outside(ServerPlayer player, RaceCatalog.Requirement requirement) {
        return switch (requirement.need()) {
            case ITEM -> {
                // The requirement key is read as an item id; an id that fails to parse throws
                // here.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(requirement.key()));
                // Counts matching stacks in the whole inventory, not only the hotbar.
                yield item == null ? 0 : player.getInventory().countItem(item);
            }
            case MASTERY -> maximum(player);
            // Other kinds of requirement get no head start from the world and rest entirely on
            // stored progress.
            default -> 0;
        };
    }

    /**
     * The number of known spells of the soul's own element that have reached at least the
     * second evolution. Zero while the soul has no element.
     */
    static int maximum(ServerPlayer player) {
        RaceData.Character soul = RaceData.get(player.server).character(player.getUUID());
        // Without an element, no spell can match, so the loop is skipped.
        if (soul.variant().isEmpty()) {
            return 0;
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        int best = 0;
        for (MagicCatalog.Spell spell : MagicCatalog.INSTANCE.data().spells()) {
            if (!profile.spells.contains(spell.id())) {
                continue;
            }
            if (!RaceTraits.element(spell).equals(soul.variant())) {
                continue;
            }
            // Only spells unlocked to the second evolution or beyond count; each spell adds one,
            // however high it has gone.
            if (SpellEvolution.unlocked(player, spell.id()) >= 2) {
                best++;
            }
        }
        return best;
    }

    /**
     * The life log, in the order the catalog lists it: one value per requirement of every
     * evolution path of the current race, capped at a million.
     */
    public static List<Integer> progress(ServerPlayer player) {
        RaceData data = RaceData.get(player.server);
        List<Integer> values = new ArrayList<>();
        for (RaceCatalog.Evolution evolution : RaceCatalog.evolutionsOf(data.character(player.getUUID()).race())) {
            for (RaceCatalog.Requirement requirement : evolution.requirements()) {
                // The million cap keeps the value in a fixed range before it leaves this method.
                values.add(Math.min(1000000,
                        data.have(player.getUUID(), requirement, r -> outside(player, r))));
            }
        }
        return values;
    }

    /**
     * Asks the race data to evolve, then takes the required items from the inventory unless
     * the player is in creative mode.
     */
    public static void evolve(ServerPlayer player, ResourceLocation to) {
        RaceData data = RaceData.get(player.server);
        RaceCatalog.Evolution evolution = RaceCatalog.evolution(data.character(player.getUUID()).race(), to);
        // The evolve call is made before the items are taken; whether it went through is not
        // checked here, so the items below are taken for any known path.
        data.evolve(player.getUUID(), to, MagicServer.INSTANCE.profile(player).existence(),
                r -> outside(player, r));
        // An unknown target has no requirements, so nothing is taken.
        if (evolution == null) {
            return;
        }
        // Remove the required items, including any left in the crafting grid.
        for (RaceCatalog.Requirement requirement : evolution.requirements()) {
            if (requirement.need() == RaceCatalog.Need.ITEM && !player.getAbilities().instabuild) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(requirement.key()));
                // Takes up to the target count, looking in the crafting grid as well as the
                // inventory.
                player.getInventory().clearOrCountMatchingItems(stack -> stack.is(item),
                        requirement.target(), player.inventoryMenu.getCraftSlots());
            }
        }
        // Sends the changed slots to the client so the inventory shows the items are gone.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Add to a counted thing and say, once, in the chat, that a requirement is finished. We do not say
     * anything while things are climbing, or else chat goes to spam.
     */
    static void feat(ServerPlayer player, String key, int amount) {
        RaceData data = RaceData.get(player.server);
        // The largest target among every path that uses this key is the cap for the stored count.
        int target = 0;
        List<RaceCatalog.Evolution> paths = RaceCatalog.evolutionsOf(data.character(player.getUUID()).race());
        for (RaceCatalog.Evolution evolution : paths) {
            for (RaceCatalog.Requirement requirement : evolution.requirements()) {
                if (requirement.key().equals(key)) {
                    target = Math.max(target, requirement.target());
                }
            }
        }
        // A key that no path of the current race uses is not stored at all.
        if (target == 0) {
            return;
        }
        int before = data.progress(player.getUUID(), key);
        int after = data.addProgress(player.getUUID(), key, amount, target);
        for (RaceCatalog.Evolution evolution : paths) {
            for (RaceCatalog.Requirement requirement : evolution.requirements()) {
                // The message goes out only on the step that crosses a target, once for each path
                // whose target was crossed, so a key shared by two paths can send two messages.
                if (requirement.key().equals(key) && before < requirement.target() && after >= requirement.target()) {
                    player.displayClientMessage(ArcanaText.tr(
                            "arcana.race_evolution.feat_done", evolution.to().nameText(), requirement.labelText())
                            .withStyle(style -> style.withColor(0xE0B050)), false);
                }
            }
        }
    }

    // Every tick + timer

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Dead players and spectators build up no progress.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            RaceData.Character soul = RaceData.get(player.server).character(player.getUUID());
            // Souls without a race are not tracked, and get no scratch pad.
            if (soul.race() == null) {
                return;
            }
            Count scratch = count(player);

            // Distance swum, at most two blocks a tick.
            if ((soul.is(RaceCatalog.WATERBOURN) && player.isEyeInFluid(FluidTags.WATER))
                    || (soul.is(RaceCatalog.MERMAID) && player.isInWater())) {
                // Capped at two blocks so a teleport or respawn between ticks cannot count as a
                // long swim; only the change since the previous tick is added.
                scratch.swum += Math.min(2.0, player.position().distanceTo(
                        new Vec3(player.xo, player.yo, player.zo)));
                // Only whole blocks are counted; the fraction stays in swum, so 0.4 + 0.7 = 1.1
                // counts one block and keeps 0.1 for later.
                if (scratch.swum >= 1.0) {
                    int whole = (int) scratch.swum;
                    scratch.swum -= whole;
                    // Both races share the same counter here, and the race decides which key gets
                    // it.
                    feat(player, soul.is(RaceCatalog.WATERBOURN) ? "tidecaller.swum" : "siren.swum", whole);
                }
            }

            // A long fall counts once the cat is back on the ground.
            if (scratch.fallAt >= 0 && player.onGround() && player.tickCount > scratch.fallAt) {
                scratch.fallAt = -1;
                feat(player, "nekomata.falls", 1);
            }

            // Everything below runs once a second (every 20 ticks), which is why the starving
            // count goes up by 20 at a time.
            if (player.tickCount % 20 != 0) {
                return;
            }
            // A human with enough vampiric blood counts the time spent with an empty belly.
            if (soul.is(RaceCatalog.HUMAN) && soul.blood() >= RaceCatalog.VAMPIRISM.blood()) {
                // Any food at all resets the run, so the 1200 ticks (one minute) must be spent
                // without a break.
                scratch.starving = player.getFoodData().getFoodLevel() == 0 ? scratch.starving + 20 : 0;
                // Once past the mark, the counter keeps counting every second until the player
                // eats or dies, so it is counted again each second.
                if (scratch.starving >= STARVE_TICKS) {
                    feat(player, "vampire.starved", 1);
                }
            }

            // Every minute spent decomposing counts once toward the Metascroom.
            if (soul.is(RaceCatalog.SCROOM) && RaceTraits.decomposing(player)) {
                // Counts seconds, since this runs once a second; 60 of them make one minute, and
                // the remainder starts again at zero.
                if (++scratch.decomposing >= 60) {
                    scratch.decomposing = 0;
                    feat(player, "metascroom.decomposed", 1);
                }
            }

            // Phantom: every day lived out of bed. We check when the game day changes.
            if (soul.is(RaceCatalog.PHANTOM)) {
                ServerLevel level = player.serverLevel();
                if (player.isSleeping()) {
                    scratch.slept = true;
                }
                // A game day is 24000 ticks, so day 3 covers day time 72000 to 95999.
                long day = level.getDayTime() / 24000L;
                // The first check only records the day; a soul that has just logged in does not
                // earn a night for it.
                if (scratch.day >= 0L && day > scratch.day) {
                    if (scratch.slept) {
                        // Sleeping loses the run of nights.
                        RaceData.get(player.server).progress(player.getUUID(), "wraith.nights", 0);
                    } else {
                        feat(player, "wraith.nights", 1);
                    }
                    scratch.slept = false;
                }
                scratch.day = day;
            }
        });
    }

    // Events

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Only falls of FALL blocks or more are remembered; the count happens later in tick.
        if (event.getEntity() instanceof ServerPlayer player && event.getDistance() >= FALL
                && race(player, RaceCatalog.CATKIN)) {
            count(player).fallAt = player.tickCount;
        }
    }

    @SubscribeEvent
    public static void woke(PlayerWakeUpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && race(player, RaceCatalog.PHANTOM)) {
            // Waking up marks the night as slept, even if the tick check never saw the player
            // asleep.
            count(player).slept = true;
        }
    }

    @SubscribeEvent
    public static void mined(BlockEvent.BreakEvent event) {
        // Creative players do not count toward the mined total.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.getAbilities().instabuild
                || !race(player, RaceCatalog.GOLEM)) {
            return;
        }
        BlockState state = event.getState();
        // Overworld and nether stone, plus cobblestone and cobbled deepslate.
        if (!(state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE))) {
            return;
        }
        Guard.run(FEATURE, player, () -> feat(player, "titan.mined", 1));
    }

    // Elemental

    private static final Map<UUID, String> PENDING = new HashMap<>();

    /** Called when a spell goes up. Remembered, not counted… a spell only counts once it is spent. */
    public static void cast(ServerPlayer player, MagicCatalog.Spell spell) {
        Guard.run(FEATURE, player, () -> {
            RaceData.Character soul = RaceData.get(player.server).character(player.getUUID());
            // Any spell that does not qualify clears the pending one, so only the latest cast can
            // be counted.
            if (soul.is(RaceCatalog.ELEMENTAL) && !soul.variant().isEmpty()
                    && RaceTraits.element(spell).equals(soul.variant())) {
                PENDING.put(player.getUUID(), spell.id());
            } else {
                PENDING.remove(player.getUUID());
            }
        });
    }

    /** Confirms that the remembered spell was spent, and counts it. */
    public static void spent(ServerPlayer player) {
        // Removing it here means one cast is counted once, however often it is reported spent.
        if (PENDING.remove(player.getUUID()) != null) {
            Guard.run(FEATURE, player, () -> feat(player, "archon.casts", 1));
        }
    }

    // Vampire and Werewolf

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer killed) {
            // Dying breaks the current run; the stored progress is kept.
            Count scratch = COUNTS.get(killed.getUUID());
            if (scratch != null) {
                scratch.huntKills = 0;
                scratch.starving = 0;
            }
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player) {
            return;
        }
        if (!(event.getEntity() instanceof Enemy) || !race(player, RaceCatalog.WOLF)) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            ServerLevel level = player.serverLevel();
            // A full moon is moon phase 0, and the player must stand under open sky.
            if (!level.isNight() || level.getMoonPhase() != 0 || !level.canSeeSky(player.blockPosition().above())) {
                return;
            }
            Count scratch = count(player);
            // A night that crosses midnight belongs to the day it started on, since the new day
            // only begins at day time 24000.
            int night = (int) (level.getDayTime() / 24000L);
            if (scratch.huntNight != night) {
                scratch.huntNight = night;
                scratch.huntKills = 0;
                scratch.huntDone = false;
            }
            if (scratch.huntDone) {
                return;
            }
            scratch.huntKills++;
            // A progress note every tenth kill, at 10 and 20, but not at the final kill.
            if (scratch.huntKills % 10 == 0 && scratch.huntKills < HUNT_KILLS) {
                player.displayClientMessage(ArcanaText.tr(
                        "arcana.race_evolution.hunt", ArcanaText.num(scratch.huntKills), ArcanaText.num(HUNT_KILLS))
                        .withStyle(style -> style.withColor(0xC8C8E8)), true);
            }
            if (scratch.huntKills >= HUNT_KILLS) {
                // The hunt counts once a night; further kills that night are ignored.
                scratch.huntDone = true;
                feat(player, "werewolf.hunts", 1);
            }
        });
    }

    // Catnip

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        LivingEntity killed = event.getEntity();
        // Only kills in the spirit realm can drop catnip.
        if (!killed.level().dimension().equals(RealmTravel.SPIRIT)) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType());
        if (!type.equals(ResourceLocation.fromNamespaceAndPath("arcana", "realm_spirit"))
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        var catnip = RaceContent.item("spirit_catnip");
        if (catnip == null) {
            return;
        }
        // A flat 5%, not affected by Looting.
        if (killed.getRandom().nextDouble() >= CATNIP_CHANCE) {
            return;
        }
        // Spawned half a block up so it does not start inside the floor.
        event.getDrops().add(new ItemEntity(killed.level(), killed.getX(), killed.getY() + 0.5D, killed.getZ(),
                new ItemStack(catnip)));
    }

    // Logout

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed by UUID, so a soul that logs back in starts with a fresh run and no
        // pending cast.
        COUNTS.remove(event.getEntity().getUUID());
        PENDING.remove(event.getEntity().getUUID());
    }
}
