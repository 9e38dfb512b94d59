/*
 * Runs a per-player hold-to-draw loop at Natural Springs that ends in a drink which raises
 * magicule capacity. Each server tick passes players who are shifting or already drawing to step.
 * step keeps one Hold per player in HOLDS, starts its draw visual, counts ticks and calls drink
 * once the count reaches HOLD. Letting go of shift, logging off, switching springs or taking
 * damage releases the Hold instead. SHAKEN and TOLD hold per-player game-time deadlines: one
 * blocks a new draw after damage, the other throttles the pool-empty message. All three maps are
 * static and are emptied when the server stops.
 */
package dev.arcana.magic.progression;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.phenomena.NaturalSprings;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Drink from Natural Springs to gain magicule. */
// Holding shift near a spring starts the draw; completing it drinks and grows capacity.
@EventBusSubscriber(modid = "arcana")
public final class SpringConsumption {
    public static final String SKILL = "arcana:spring_consumption";

    public static final String FEATURE = "Spring Consumption";
    public static final int COST = 10_000;
    public static final int MAGICULE = 500;
    public static final int POOL = 2_500;
    public static final int HOURLY = 500;
    public static final int MIN_DRAW = 250;
    /**
     * Consecutive step calls needed to finish a draw. The step that creates the Hold already
     * counts as the first, so the drink lands on the 60th.
     */
    public static final int HOLD = 60;
    public static final int STYLE = 1704;
    /**
     * Lifetime of the draw visual. It is longer than HOLD, so the visual is still live when drink
     * or release finishes it.
     */
    public static final int DRAW_TICKS = 100;
    public static final int DRINK_TICKS = 64;
    /**
     * Value passed to ArtsVisuals.finish when a draw is cut short; a completed drink passes 4
     * instead.
     */
    public static final int RELEASE = 16;

    /**
     * One draw in progress: the spring being drawn from, the id of its live visual, and how many
     * steps it has lasted.
     */
    private static final class Hold {
        final UUID spring;
        final UUID look;
        int ticks;

        Hold(UUID spring, UUID look) {
            this.spring = spring;
            this.look = look;
        }
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /**
     * Game time before which a player may not start a new draw. It is set 20 ticks ahead when the
     * player is hurt mid-draw.
     */
    private static final Map<UUID, Long> SHAKEN = new HashMap<>();
    /**
     * Game time before which the pool-empty message is not shown again.
     */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    private SpringConsumption() {
    }

    public static double room(ProgressionData growth) {
        return growth.springLeft(ProgressionData.clock());
    }

    /**
     * A Hold is incremented in the same step that creates it, so a live draw reports 1 or more and
     * never 0.
     */
    public static int drawing(ServerPlayer player) {
        Hold hold = HOLDS.get(player.getUUID());
        return hold == null ? -1 : hold.ticks;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // A drawing player who let go of shift is still sent to step, so the Hold gets
            // released there.
            if (!player.isShiftKeyDown() && !HOLDS.containsKey(player.getUUID())) continue;
            Guard.run(FEATURE, player, () -> step(player));
        }
        // Every 100 server ticks, deadlines already in the past are dropped so expired entries
        // don't pile up.
        if (event.getServer().getTickCount() % 100 == 0) {
            long now = event.getServer().overworld().getGameTime();
            SHAKEN.entrySet().removeIf(entry -> entry.getValue() < now);
            TOLD.entrySet().removeIf(entry -> entry.getValue() < now);
        }
        if (!HOLDS.isEmpty()) {
            // step only runs for online players, so Holds of players missing from the player list
            // are removed here and their visuals finished.
            HOLDS.entrySet().removeIf(entry -> {
                if (event.getServer().getPlayerList().getPlayer(entry.getKey()) != null) return false;
                ArtsVisuals.finish(entry.getValue().look, RELEASE);
                return true;
            });
        }
    }

    static void step(ServerPlayer player) {
        Hold hold = HOLDS.get(player.getUUID());
        // A spring is looked up only while every condition for drawing holds. Otherwise spring
        // stays null, which releases any Hold below.
        NaturalSprings.Spring spring = player.isShiftKeyDown() && player.isAlive() && !player.isSpectator()
                && SkillTraining.enabled(MagicServer.INSTANCE.profile(player), SKILL)
                ? NaturalSprings.near(player).orElse(null) : null;

        // Moving to a different spring cancels the draw rather than carrying its tick count over.
        if (hold != null && (spring == null || !hold.spring.equals(spring.id()))) {
            release(player);
            hold = null;
        }
        if (spring == null) return;

        ServerLevel level = player.serverLevel();
        if (hold == null) {
            if (level.getGameTime() < SHAKEN.getOrDefault(player.getUUID(), 0L)) return;
            double left = room(MagicServer.INSTANCE.profile(player).growth);
            // Example: with 180 left, below MIN_DRAW of 250, no draw starts. The message shows the
            // rounded-down 180, the pool of 2500, the 250 threshold and the hourly 500. It repeats
            // at most once per 60 ticks while shift is held.
            if (left < MIN_DRAW) {
                if (level.getGameTime() >= TOLD.getOrDefault(player.getUUID(), 0L)) {
                    TOLD.put(player.getUUID(), level.getGameTime() + 60);
                    player.displayClientMessage(ArcanaText.tr("arcana.spring.drink.daily_full",
                            ArcanaText.num((long) Math.floor(left)), ArcanaText.num(POOL),
                            ArcanaText.num(MIN_DRAW), ArcanaText.num(HOURLY)).withStyle(style -> style.withColor(0x9CA9FF)), true);
                }
                return;
            }
            ArtsVisuals.Effect look = ArtsVisuals.make(level, STYLE).owner(player).target(player)
                    .at(spring.center()).radius(7).part(0).duration(DRAW_TICKS)
                    .seed(level.random.nextInt()).live();
            hold = new Hold(spring.id(), look.id());
            HOLDS.put(player.getUUID(), hold);
        }
        // HOLDS is cleared before drink runs, so the player stops drawing whether or not drink
        // succeeds.
        if (++hold.ticks >= HOLD) {
            HOLDS.remove(player.getUUID());
            drink(player, spring, hold);
        }
    }

    static void release(ServerPlayer player) {
        Hold hold = HOLDS.remove(player.getUUID());
        if (hold != null) ArtsVisuals.finish(hold.look, RELEASE);
    }

    static void drink(ServerPlayer player, NaturalSprings.Spring spring, Hold hold) {
        ServerLevel level = player.serverLevel();
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Room is read again because it may have changed during the draw. If it fell below
        // MIN_DRAW or the spring refuses the drink, the visual is released and nothing is granted.
        double room = room(profile.growth);
        if (room < MIN_DRAW || !NaturalSprings.drink(level, spring)) {
            ArtsVisuals.finish(hold.look, RELEASE);
            return;
        }
        ArtsVisuals.finish(hold.look, 4);
        // Example: room 2500 gives allowed 500; if grow takes all 500, springPool becomes 2000 and
        // the full message is chosen. Room 300 gives allowed 300, pool 0 and the daily_last
        // message. If grow takes only 200 of 500, the pool drops to 2300 and the partial message
        // is used.
        double allowed = Math.min(HOURLY, room);
        double grown = profile.growth.grow(allowed);
        // The pool loses only what actually grew, not what was allowed.
        profile.growth.springPool = Math.max(0, room - grown);
        ManaPool.restore(player, ManaPool.maximum(player));
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        MutableComponent drank = ArcanaText.tr(grown < allowed ? "arcana.spring.drink.partial"
                : allowed < HOURLY ? "arcana.spring.drink.daily_last" : "arcana.spring.drink.full",
                ArcanaText.num(Math.round(grown)));
        MagicServer.notice(player, "LEARNED", ArcanaText.join(drank,
                ArcanaText.tr("arcana.spring.drink.today", ArcanaText.num((long) Math.floor(profile.growth.springPool)),
                        ArcanaText.num(POOL), ArcanaText.num(HOURLY))));
        SkillTraining.discover(player, "trap:disarmed");
        ArtsVisuals.make(level, STYLE).owner(player).target(player).at(spring.center()).radius(7)
                .part(1).duration(DRINK_TICKS).seed(level.random.nextInt()).send();
        level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.GENERIC_DRINK,
                SoundSource.PLAYERS, 1, 0.8F);
        level.playSound(null, spring.center().x, spring.center().y, spring.center().z,
                SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !HOLDS.containsKey(player.getUUID())) return;
        Guard.run(FEATURE, player, () -> {
            release(player);
            // Damage during a draw cancels it and blocks a new one for 20 ticks of game time.
            SHAKEN.put(player.getUUID(), player.serverLevel().getGameTime() + 20);
            player.displayClientMessage(ArcanaText.tr("arcana.spring.drink.hurt")
                    .withStyle(style -> style.withColor(0x9CA9FF)), true);
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps are static and outlive a single server, so they are emptied here to keep state
        // from reaching the next server in the same process.
        HOLDS.clear();
        SHAKEN.clear();
        TOLD.clear();
    }
}
