/*
 * Wakes sand worms naturally around players in the dune sea or a desert, and finds and fills the
 * spawn points that the dev command also uses. A server tick handler runs a check every EVERY
 * ticks over each level that allows mob spawning, and for each living, non-spectator player it
 * applies a nearby-worm limit, a random roll and, outside the dune sea only, a wide-sand test.
 * After that it searches for a buried point and spawns there. Each check records its reasoning in
 * the shared LAST map, which debug copies out.
 */
package dev.arcana.magic.desert;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Natural sand worm spawning. Every {@link #EVERY} ticks each living player in
 * the dune sea or a desert may wake a worm, unless one is already near. The
 * wider desert wakes one far more rarely and only over wide sand.
 */
@EventBusSubscriber(modid = "arcana")
public final class DesertWorms {
    /** Ticks between spawn checks. */
    static final int EVERY = 400;
    /**
     * Horizontal reach of the dune-sea "one is already near" check; a worm anywhere in this box
     * blocks a new spawn.
     */
    static final double DUNE_NEAR = 160.0;
    /**
     * The wider desert reach is larger, so desert worms end up spaced farther apart.
     */
    static final double DESERT_NEAR = 220.0;
    /**
     * Chance per check in the dune sea; a roll below it passes.
     */
    static final float DUNE_CHANCE = 0.5F;
    /**
     * At 0.08, a desert player passes the roll about once in twelve or thirteen checks.
     */
    static final float DESERT_CHANCE = 0.08F;
    /**
     * One generator shared by consider, spot and spawn for rolls, angles, distances and yaw.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** the last spawn check's reasoning, for /sandwormdev info */
    static final Map<String, Object> LAST = new LinkedHashMap<>();

    private DesertWorms() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // At the normal 20 ticks a second, 400 ticks is one check every 20 seconds.
        if (server.getTickCount() % EVERY != 0) {
            return;
        }
        Guard.run("Sand Worm", () -> {
            for (ServerLevel level : server.getAllLevels()) {
                // Levels with no players, Peaceful difficulty or the doMobSpawning rule off are
                // skipped whole.
                if (level.players().isEmpty()
                        || level.getDifficulty() == Difficulty.PEACEFUL
                        || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
                    continue;
                }
                // Iterates a snapshot, so changes to the level's player list while worms spawn
                // cannot disturb the loop.
                for (ServerPlayer player : List.copyOf(level.players())) {
                    if (player.isAlive() && !player.isSpectator()) {
                        consider(level, player);
                    }
                }
            }
        });
    }

    private static void consider(ServerLevel level, ServerPlayer player) {
        Holder<Biome> biome = level.getBiome(player.blockPosition());
        boolean dune = biome.is(DuneSea.BIOME);
        if (!dune && !biome.is(Tags.Biomes.IS_DESERT)) {
            return;
        }
        double near = dune ? DUNE_NEAR : DESERT_NEAR;
        // LAST is cleared only once a player stands in a qualifying biome, so with several such
        // players it ends up holding the last one considered.
        LAST.clear();
        LAST.put("time", level.getGameTime());
        LAST.put("player", player.getGameProfile().getName());
        LAST.put("where", dune ? "dune sea" : "desert");
        // The box is near blocks wide on each side and 128 tall each way, and only living worms
        // count.
        if (!level.getEntitiesOfClass(SandWorm.class,
                player.getBoundingBox().inflate(near, 128.0, near), LivingEntity::isAlive).isEmpty()) {
            LAST.put("result", "one is near");
            return;
        }
        // nextFloat lies in [0, 1), so the chance is the share of rolls that continue: 0.5 in the
        // dune sea, 0.08 in the desert.
        if (RANDOM.nextFloat() >= (dune ? DUNE_CHANCE : DESERT_CHANCE)) {
            LAST.put("result", "not this time");
            return;
        }
        // The sand survey runs only after the roll passes, so most desert checks never probe the
        // 16 points.
        if (!dune && !wideSand(level, player)) {
            LAST.put("result", "not enough sand");
            return;
        }
        Vec3 at = spot(level, player.position(), 60.0, 90.0);
        // The result is written before spawning, so "came at" appears even if spawn then returns
        // null.
        LAST.put("result", at == null
                ? "no spot"
                : "came at " + Math.round(at.x) + ", " + Math.round(at.z));
        if (at != null) {
            spawn(level, at, MobSpawnType.NATURAL);
        }
    }

    /** sand at no fewer than 12 of 16 points on two rings around the player */
    static boolean wideSand(ServerLevel level, ServerPlayer player) {
        // Even i take the 24-block ring and odd i the 48-block ring, each with 8 points 45 degrees
        // apart, offset from each other by 22.5 degrees.
        int sand = 0;
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            double d = i % 2 == 0 ? 24.0 : 48.0;
            if (SandWorm.sandy(level, player.getX() + Math.cos(a) * d,
                    player.getZ() + Math.sin(a) * d)) {
                sand++;
            }
        }
        // Twelve of sixteen means at most four points may miss, so any fifth non-sand point fails
        // the test.
        return sand >= 12;
    }

    /**
     * Tries up to twelve random points between {@code min} and {@code max}
     * away for sand that also has sand six blocks to the sides, and returns a
     * point below the ground there, or null if none is found.
     */
    static Vec3 spot(ServerLevel level, Vec3 from, double min, double max) {
        for (int attempt = 0; attempt < 12; attempt++) {
            // Angle and distance are each drawn uniformly, so for 60 to 90 a draw of 0.5 lands 75
            // blocks out.
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double d = min + RANDOM.nextDouble() * (max - min);
            double x = from.x + Math.cos(a) * d;
            double z = from.z + Math.sin(a) * d;
            // Any failing probe, whether the point itself or one six blocks off along +x, -x or
            // +z, spends the attempt.
            if (!SandWorm.sandy(level, x, z) || !SandWorm.sandy(level, x + 6, z)
                    || !SandWorm.sandy(level, x - 6, z) || !SandWorm.sandy(level, x, z + 6)) {
                continue;
            }
            double ground = SandWorm.ground(level, new Vec3(x, from.y, z));
            // A NaN ground also spends the attempt, and twelve spent attempts give null.
            if (!Double.isNaN(ground)) {
                // With ground at 64 the worm is placed at y 53.35, which is 10.65 below it.
                return new Vec3(x, ground - 9.0 - 1.65, z);
            }
        }
        return null;
    }

    /**
     * Raise a worm at a spot already found. The natural spawn and the dev
     * command both go through here.
     */
    public static SandWorm spawn(ServerLevel level, Vec3 at, MobSpawnType reason) {
        // The entity type can return null, in which case nothing is placed.
        SandWorm worm = DesertContent.WORM.create(level);
        if (worm == null) {
            return null;
        }
        // Position and a random yaw from 0 to 360 are set before finalizeSpawn, so the difficulty
        // lookup there uses the final block position.
        worm.moveTo(at.x, at.y, at.z, RANDOM.nextFloat() * 360.0F, 0.0F);
        worm.finalizeSpawn(level, level.getCurrentDifficultyAt(worm.blockPosition()),
                reason, null);
        // Returns null when the level refuses the entity, so callers treat that the same as a
        // failed create.
        return level.addFreshEntity(worm) ? worm : null;
    }

    /** the worm's this-moment reading, for /sandwormdev info */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        ServerLevel level = p.serverLevel();
        // Rounds to one decimal by scaling, rounding and dividing, so 12.345 becomes 123 and then
        // 12.3.
        out.put("tremor", Math.round(Tremors.of(p) * 10.0F) / 10.0);
        out.put("onSand", Tremors.onSand(p));
        out.put("duneSea", DuneSea.in(level, p.blockPosition()));
        out.put("storming", DuneSea.storming(level, p.blockPosition()));
        ArrayList<Map<String, Object>> worms = new ArrayList<>();
        for (SandWorm w : level.getEntitiesOfClass(SandWorm.class,
                p.getBoundingBox().inflate(160.0, 128.0, 160.0), e -> true)) {
            LinkedHashMap<String, Object> one = new LinkedHashMap<>();
            one.put("id", w.getId());
            Vec3 neck = w.neck();
            one.put("neck", List.of(Math.round(neck.x * 10.0) / 10.0,
                    Math.round(neck.y * 10.0) / 10.0, Math.round(neck.z * 10.0) / 10.0));
            one.put("depth", Math.round(w.depth() * 10.0) / 10.0);
            one.put("doing", w.doing());
            one.put("open", w.open());
            one.put("health", Math.round(w.getHealth() * 10.0F) / 10.0);
            // Horizontal distance only; a worm 30 blocks away and 40 across reads 50 regardless of
            // height.
            one.put("distance", Math.round(Math.hypot(w.getX() - p.getX(), w.getZ() - p.getZ())));
            worms.add(one);
        }
        out.put("worms", worms);
        // Counts only thumpers that report thumping, within 96 blocks on every axis.
        out.put("thumpers", level.getEntitiesOfClass(Thumper.class,
                p.getBoundingBox().inflate(96.0), Thumper::thumping).size());
        // A copy, so later checks that clear or refill LAST do not change the map already
        // returned.
        out.put("lastCheck", new LinkedHashMap<>(LAST));
        return out;
    }
}
