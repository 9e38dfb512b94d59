/*
 * Runs random Kraken encounters in the overworld and adds operator commands to trigger or inspect
 * them. Every EVERY ticks the tick handler adds sea time to each eligible player's persistent data
 * through sea. Each full HOUR of that time rolls for a warning, which records the player in RISING
 * with a due game time. From then on, every tick runs warnings, which shows bubbles and calls wake
 * once that time arrives. The clone handler carries sea time across respawns, and the command tree
 * reuses warn, joints and nearest.
 */
package dev.arcana.magic.kraken;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana")
public final class KrakenSpawns {
    // every EVERY ticks while the overworld isn't peaceful and mobs spawn,
    // each player in deep ocean accrues EVERY ticks of sea time; each full
    // HOUR of it gives a 1/ODDS chance to wake a Kraken if none is near
    static final int EVERY = 200;
    /**
     * Shifts the phase of the periodic check: with 113 and 200, it fires when the server tick
     * count is 87, 287, 487 and so on, because 87 + 113 = 200.
     */
    static final int OFFSET = 113;
    /**
     * Half-width in blocks of the box searched for an existing Kraken; the vertical half-height is
     * half of this, 256.
     */
    static final int APART = 512;
    /**
     * Ticks between the warning and the spawn; 70 ticks is 3.5 seconds at 20 ticks per second,
     * which is what the summon command reports.
     */
    static final int WARNING = 70;
    /**
     * 72,000 ticks is one hour at 20 ticks per second; at 200 ticks per check, it takes 360
     * qualifying checks to fill.
     */
    static final int HOUR = 72_000;
    static final int ODDS = 200;
    /**
     * Key under which accumulated sea ticks live in the player's persistent data.
     */
    static final String SEA_TIME = "arcana_kraken_sea_ticks";

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Player UUID to the game time at which their Kraken wakes; only in memory, and an entry also
     * keeps the player out of atSea and the summon command, so each player has at most one pending
     * wake.
     */
    private static final Map<UUID, Long> RISING = new HashMap<>();

    private KrakenSpawns() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();

        // Runs every tick, ahead of the periodic gate, so countdowns and bubbles aren't limited to
        // once per 200 ticks.
        if (!RISING.isEmpty()) {
            Guard.run("Kraken", () -> warnings(level));
        }

        if ((server.getTickCount() + OFFSET) % EVERY != 0) {
            return;
        }
        Guard.run("Kraken", () -> {
            // On peaceful, or with mob spawning off, no player gains sea time at all.
            if (level.getDifficulty() == Difficulty.PEACEFUL
                    || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
                return;
            }

            for (ServerPlayer player : level.players()) {
                if (atSea(level, player)) {
                    sea(level, player);
                }
            }
        });
    }

    /**
     * Adds EVERY to the stored time; below HOUR it just stores it, otherwise it stores time - HOUR
     * and rolls. Example: 71,800 + 200 = 72,000, so 0 is stored and one roll is made, and the hour
     * is spent whether the roll succeeds or not.
     */
    private static void sea(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int time = data.getInt(SEA_TIME) + EVERY;

        if (time < HOUR) {
            data.putInt(SEA_TIME, time);
            return;
        }
        data.putInt(SEA_TIME, time - HOUR);

        if (RANDOM.nextInt(ODDS) == 0 && noKrakenNear(level, player)) {
            warn(level, player);
        }
    }

    /**
     * A player counts as at sea when they are not a spectator or in creative mode and have no
     * pending wake. They must also be in water or riding a Boat. The biome's path must contain
     * both "deep" and "ocean", such as "deep_cold_ocean", and Kraken.waterTop must find water in
     * their column; a biome without a key counts as not deep.
     */
    static boolean atSea(ServerLevel level, ServerPlayer player) {
        if (player.isSpectator() || player.isCreative() || RISING.containsKey(player.getUUID())) {
            return false;
        }
        if (!player.isInWater() && !(player.getVehicle() instanceof Boat)) {
            return false;
        }
        boolean deep = level.getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.location().getPath().contains("deep") && key.location().getPath().contains("ocean"))
                .orElse(false);

        return deep && Kraken.waterTop(level, player.getX(), player.getZ()) != null;
    }

    /**
     * The box is centred on the player's block, inflated 512 horizontally and 256 vertically. Any
     * Kraken counts here, alive or not, since no filter is passed.
     */
    static boolean noKrakenNear(ServerLevel level, ServerPlayer player) {
        return level.getEntitiesOfClass(Kraken.class,
                new AABB(player.blockPosition()).inflate(APART, APART / 2.0, APART)).isEmpty();
    }

    /**
     * Copies sea time onto the new player entity so a respawn keeps progress; a zero or missing
     * value is skipped, because getInt yields 0 for both.
     */
    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        Guard.run("Kraken", () -> {
            int time = event.getOriginal().getPersistentData().getInt(SEA_TIME);

            if (time > 0) {
                event.getEntity().getPersistentData().putInt(SEA_TIME, time);
            }
        });
    }

    /**
     * Starts the countdown at now + WARNING and shows the warning in the action bar, since true
     * sends it as an overlay. It plays a low-pitched sound and sends KrakenEffects type 2 at the
     * player's column just below sea level.
     */
    static void warn(ServerLevel level, ServerPlayer player) {
        RISING.put(player.getUUID(), level.getGameTime() + WARNING);
        player.displayClientMessage(Component.translatable("arcana.kraken.warning")
                .withStyle(ChatFormatting.DARK_AQUA), true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ELDER_GUARDIAN_AMBIENT, SoundSource.HOSTILE, 2.0F, 0.4F);
        KrakenEffects.send(level, 2,
                new Vec3(player.getX(), level.getSeaLevel() - 0.1, player.getZ()),
                22.0, WARNING + 30, 0.6F);
    }

    /**
     * The explicit iterator lets entries be removed while looping. A player who has left or is no
     * longer in the overworld is dropped without a Kraken ever waking.
     */
    private static void warnings(ServerLevel level) {
        long now = level.getGameTime();
        var entries = RISING.entrySet().iterator();

        while (entries.hasNext()) {
            var entry = entries.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());

            if (player == null || player.level() != level) {
                entries.remove();
                continue;
            }

            // Every fourth game tick, one bubble burst appears at a random angle and a distance of
            // 6 to 16 blocks, one block under sea level.
            if (now % 4 == 0) {
                double r = 6 + RANDOM.nextDouble() * 10;
                double a = RANDOM.nextDouble() * Math.PI * 2;

                level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP,
                        player.getX() + Math.cos(a) * r, level.getSeaLevel() - 1,
                        player.getZ() + Math.sin(a) * r, 6, 0.6, 0.2, 0.6, 0.05);
            }

            // The entry is removed before wake, so a second spawn for the same warning can't
            // follow on a later tick.
            if (now >= entry.getValue()) {
                entries.remove();
                wake(level, player);
            }
        }
    }

    /**
     * Raises a Kraken in the water near the player.
     */
    @Nullable
    static Kraken wake(ServerLevel level, ServerPlayer player) {
        // The entity factory can yield null, in which case nothing spawns and null is returned.
        Kraken kraken = KrakenContent.KRAKEN.create(level);

        if (kraken == null) {
            return null;
        }
        double a = RANDOM.nextDouble() * Math.PI * 2;
        // Places the Kraken 26 blocks from the player in a random horizontal direction, at the
        // depth Kraken.lurkDepth picks for that column.
        Vec3 at = player.position().add(Math.cos(a) * 26.0, 0, Math.sin(a) * 26.0);

        kraken.moveTo(at.x, Kraken.lurkDepth(level, at.x, at.z), at.z, RANDOM.nextFloat() * 360, 0);
        kraken.finalizeSpawn(level, level.getCurrentDifficultyAt(player.blockPosition()),
                MobSpawnType.EVENT, null);
        // Kraken.wake is handed the player before the entity is added to the level.
        kraken.wake(player);
        level.addFreshEntity(kraken);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 3.0F, 0.45F);
        return kraken;
    }

    /**
     * Marks the joint frames of every tentacle near the player.
     */
    static int joints(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int n = 0;

        for (KrakenTentacle tentacle : level.getEntitiesOfClass(KrakenTentacle.class,
                new AABB(player.blockPosition()).inflate(64), LivingEntity::isAlive)) {
            DustParticleOptions mark = new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.1F), 4.0F);

            for (Vec3 joint : tentacle.joints(1.0F)) {
                level.sendParticles(player, mark, true, joint.x, joint.y, joint.z, 4, 0.05, 0.05, 0.05, 0.0);
            }
            Vec3 coil = tentacle.coil(1.0F);

            level.sendParticles(player, new DustParticleOptions(new Vector3f(0.1F, 0.9F, 1.0F), 4.0F),
                    true, coil.x, coil.y, coil.z, 6, 0.1, 0.1, 0.1, 0.0);
            n++;
        }
        return n;
    }

    @Nullable
    static Kraken nearest(ServerPlayer player) {
        Kraken best = null;

        for (Kraken kraken : player.serverLevel().getEntitiesOfClass(Kraken.class,
                new AABB(player.blockPosition()).inflate(300, 256, 300), LivingEntity::isAlive)) {
            if (best == null || kraken.distanceToSqr(player) < best.distanceToSqr(player)) {
                best = kraken;
            }
        }
        return best;
    }

    /**
     * A negative minutes value only reads the time; otherwise it sets minutes × 1,200 ticks. The
     * reply splits ticks into minutes and seconds. Example: 1,250 ticks gives 1 minute and 50 / 20
     * = 2 seconds, and the command returns 62, the total in seconds.
     */
    private static int sea(ServerPlayer player, int minutes, CommandSourceStack source) {
        CompoundTag data = player.getPersistentData();

        if (minutes >= 0) {
            data.putInt(SEA_TIME, minutes * 60 * 20);
        }
        int time = data.getInt(SEA_TIME);

        source.sendSuccess(() -> ArcanaText.tr("arcana.command.kraken.sea", player.getName(),
                ArcanaText.num(time / (60 * 20)), ArcanaText.num(time % (60 * 20) / 20), ArcanaText.num((long) EVERY)), false);
        return time / 20;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Everything under "kraken" needs permission level 2.
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("kraken")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("summon").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();

                            // Outside the overworld, or with a wake already pending, it fails with
                            // the same overworld-only message.
                            if (player.level() != player.server.overworld() || RISING.containsKey(player.getUUID())) {
                                context.getSource().sendFailure(ArcanaText.tr("arcana.command.kraken.overworld_only"));
                                return 0;
                            }
                            // Calls warn directly, so the sea-time roll, the biome test and the
                            // nearby-Kraken check are all bypassed.
                            warn(player.serverLevel(), player);
                            context.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.kraken.stirs",
                                    ArcanaText.dec(WARNING / 20.0, 1)), false);
                            return 1;
                        }))
                        .then(Commands.literal("sea")
                                .executes(context -> sea(context.getSource().getPlayerOrException(), -1, context.getSource()))
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(0, 59))
                                        .executes(context -> sea(context.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(context, "minutes"), context.getSource()))))
                        .then(Commands.argument("order", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    for (String word : new String[] { "surface", "dive", "tentacle", "joints", "ink", "wake" }) {
                                        builder.suggest(word);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    String order = StringArgumentType.getString(context, "order");

                                    if (order.equals("joints")) {
                                        return joints(player);
                                    }

                                    // Aims 12 blocks ahead along the look direction flattened to
                                    // horizontal. Ink goes 2 blocks under the water top and wake
                                    // goes at it, or at the player's height when there is no water
                                    // there. It sends effect type 1 for ink and 2 for wake.
                                    if (order.equals("ink") || order.equals("wake")) {
                                        Vec3 ahead = player.position().add(player.getLookAngle()
                                                .multiply(1, 0, 1).normalize().scale(12));
                                        Double top = Kraken.waterTop(player.serverLevel(), ahead.x, ahead.z);
                                        Vec3 at = new Vec3(ahead.x,
                                                top == null ? player.getY() : top - (order.equals("ink") ? 2 : 0),
                                                ahead.z);

                                        KrakenEffects.send(player.serverLevel(),
                                                order.equals("ink") ? 1 : 2,
                                                at, 16.0, 160, 1.0F);
                                        return 1;
                                    }
                                    // The remaining orders all need a live Kraken, so an unknown
                                    // word with none nearby reports "none near" rather than the
                                    // list of orders.
                                    Kraken kraken = nearest(player);

                                    if (kraken == null) {
                                        context.getSource().sendFailure(ArcanaText.tr("arcana.command.kraken.none_near"));
                                        return 0;
                                    }

                                    switch (StringArgumentType.getString(context, "order")) {
                                        case "surface" -> kraken.forceSurface();
                                        case "dive" -> kraken.forceDive();
                                        case "tentacle" -> kraken.forceTentacle();
                                        default -> {
                                            context.getSource().sendFailure(ArcanaText.tr("arcana.command.kraken.orders",
                                                    "surface", "dive", "tentacle"));
                                            return 0;
                                        }
                                    }
                                    return 1;
                                }))));
    }
}
