package dev.arcana.race;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sends an alpha dire wolf and its pack after werewolf players on full-moon nights,
 * until they carry an alpha heart.
 */
@EventBusSubscriber(modid = "arcana")
public final class AlphaHunt {
    /**
     * Feature label passed to Guard around the hunt's tick work.
     */
    static final String FEATURE = "Races (dire wolves)";

    /** The pack the alpha leads. */
    public static final int PACK = 4;
    /** Wolves called in when a half-health howl finds the pack thinned to this size or less. */
    public static final int REINFORCEMENTS = 2;
    /** How often, in ticks, players are checked for a hunt. */
    public static final int CHECK_EVERY = 200;
    /** Spawn ring distance around the player. */
    public static final double NEAR = 26.0, FAR = 34.0;
    /** Distance from the hunted player past which the hunt ends. */
    public static final double LOST = 96.0;

    /** Hunted player to alpha. */
    private static final Map<UUID, UUID> HUNTS = new HashMap<>();

    private AlphaHunt() {}

    /** Whether a hunt may start for this player now. */
    static boolean due(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Only the overworld at a difficulty above peaceful can host a hunt.
        if (!level.dimension().equals(Level.OVERWORLD) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) return false;

        RaceData race = RaceData.get(player.server);
        // The player must be a wolf-race character with at least three recorded werewolf hunts.
        if (!race.character(player.getUUID()).is(RaceCatalog.WOLF)
                || race.progress(player.getUUID(), "werewolf.hunts") < 3) return false;

        // Full-moon nights only, and only while the player has no alpha heart.
        if (!level.isNight() || level.getMoonPhase() != 0) return false;
        Item heart = RaceContent.item("alpha_heart");
        // When the heart item isn't registered, the inventory test is skipped and hunts stay
        // possible.
        return heart == null || !player.getInventory().hasAnyMatching(stack -> stack.is(heart));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The check runs once every 200 ticks, which is every ten seconds at twenty ticks a
        // second.
        if (server.getTickCount() % CHECK_EVERY != 0) return;
        Guard.run(FEATURE, () -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (HUNTS.containsKey(player.getUUID())) continue; // already hunted.
                // Requiring open sky above the player keeps hunts from starting underground or
                // indoors.
                if (!due(player) || !player.serverLevel().canSeeSky(player.blockPosition().above())) continue;
                start(player);
            }
        });
    }

    /**
     * Starts the hunt now, placing the alpha and its pack near the player.
     * @return whether the alpha was placed.
     */
    public static boolean start(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Only the alpha's spot is checked for solid ground and clearance; the pack is dropped
        // onto column heights around it without those checks.
        Vec3 spot = spot(level, player, RaceMobs.ALPHA_DIRE_WOLF);
        if (spot == null) return false;
        DireWolf alpha = spawn(level, RaceMobs.ALPHA_DIRE_WOLF, spot, player);
        if (alpha == null) return false;
        // The player is recorded as hunted only once the alpha exists, so a failed spawn leaves
        // them eligible on the next check.
        HUNTS.put(player.getUUID(), alpha.getUUID());
        for (int i = 0; i < PACK; i++) {
            spawn(level, RaceMobs.DIRE_WOLF, ground(level, DireWolf.around(alpha, i, PACK)), player);
        }
        // The howl comes from the alpha's spot, not the player's.
        level.playSound(null, spot.x, spot.y + 1.5, spot.z,
                net.minecraft.sounds.SoundEvents.WOLF_HOWL,
                net.minecraft.sounds.SoundSource.HOSTILE, 9.0F, 0.48F);
        player.displayClientMessage(ArcanaText.tr("arcana.alpha_hunt.arrived")
                .withStyle(s -> s.withColor(0xD8D8E8)), true);
        return true;
    }

    private static Vec3 spot(ServerLevel level, ServerPlayer player, EntityType<?> type) {
        RandomSource random = level.random;
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The distance is uniform between 26 and 34 blocks; with 24 failed attempts there is
            // no hunt this round.
            double distance = NEAR + random.nextDouble() * (FAR - NEAR);
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            // Columns in unloaded chunks are skipped, so the search never loads chunks.
            if (!level.hasChunkAt(new BlockPos(x, (int) player.getY(), z))) continue;

            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            // The surface must be within 12 blocks of the player's height, so no spot is picked on
            // a cliff top or in a ravine.
            if (Math.abs(y - player.getY()) > 12) continue;
            if (!level.getFluidState(ground).isEmpty()) continue;
            if (!level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)) continue;
            if (!level.noCollision(type.getSpawnAABB(x + 0.5, y, z + 0.5))) continue;
            return new Vec3(x + 0.5, y, z + 0.5);
        }
        return null;
    }

    /** Moves a point to the surface height of its column. */
    private static Vec3 ground(ServerLevel level, Vec3 near) {
        int x = (int) Math.floor(near.x), z = (int) Math.floor(near.z);
        return new Vec3(near.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), near.z);
    }

    private static DireWolf spawn(ServerLevel level, EntityType<DireWolf> type, Vec3 spot, ServerPlayer quarry) {
        DireWolf wolf = type.create(level);
        if (wolf == null) return null;
        // The atan2 angle is measured from +X, and subtracting 90 converts it to Minecraft yaw; a
        // wolf due east of the player faces west.
        float yaw = (float) Math.toDegrees(Math.atan2(quarry.getZ() - spot.z, quarry.getX() - spot.x)) - 90;
        wolf.moveTo(spot.x, spot.y, spot.z, yaw, 0);
        wolf.setYHeadRot(yaw);
        // The quarry is set before finalizeSpawn and addFreshEntity, so the wolf is already bound
        // to its target when it joins the world.
        wolf.quarry(quarry.getUUID());
        wolf.finalizeSpawn(level, level.getCurrentDifficultyAt(wolf.blockPosition()), MobSpawnType.EVENT, null);
        // If the level refuses the entity, no particles are shown and null is returned.
        if (!level.addFreshEntity(wolf)) return null;
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, spot.x,
                spot.y + wolf.getBbHeight() * 0.5, spot.z, wolf.alpha() ? 30 : 12,
                wolf.getBbWidth() * 0.4, wolf.getBbHeight() * 0.3, wolf.getBbWidth() * 0.4, 0.01);
        return wolf;
    }

    /**
     * Ends the hunt when the player is gone, the night is over or the player is too far;
     * otherwise an alpha keeps its hunt registered.
     */
    static void check(DireWolf wolf) {
        ServerPlayer hunted = wolf.hunted();
        Level level = wolf.level();
        // With LOST at 96, the squared comparison is against 9216, which avoids a square root.
        boolean over = hunted == null || !level.isNight() || wolf.distanceToSqr(hunted) > LOST * LOST;

        if (wolf.alpha()) {
            if (over) {
                HUNTS.remove(wolf.quarry());
                scatter(wolf, hunted);
                return;
            }
            // This re-registers a live alpha after a restart of the map state or a removed entry;
            // putIfAbsent keeps any alpha already recorded.
            HUNTS.putIfAbsent(wolf.quarry(), wolf.getUUID());
        } else if (over) {
            wolf.leave();
        }
    }

    /** Rallies the pack; at half health with a thinned pack, more wolves are called in. */
    static void howled(DireWolf wolf, boolean alpha) {
        if (!(wolf.level() instanceof ServerLevel level)) return;
        List<DireWolf> pack = level.getEntitiesOfClass(DireWolf.class, wolf.getBoundingBox().inflate(40),
                other -> other != wolf && other.isAlive() && other.quarry() != null
                        && other.quarry().equals(wolf.quarry()));
        for (DireWolf pup : pack) {
            pup.rally();
        }
        wolf.rally();
        ServerPlayer hunted = wolf.hunted();
        // Reinforcements come only from the alpha's howl, only while the hunted player is online,
        // and only when two or fewer packmates are left in range.
        if (alpha && pack.size() <= REINFORCEMENTS && hunted != null) {
            for (int i = 0; i < REINFORCEMENTS; i++) {
                DireWolf pup = spawn(level, RaceMobs.DIRE_WOLF,
                        ground(level, DireWolf.around(wolf, i, REINFORCEMENTS)), hunted);
                if (pup != null) pup.rally();
            }
        }
    }

    /** A killed alpha ends its hunt and sends its pack away. */
    static void died(DireWolf wolf, DamageSource source) {
        // Pack wolves dying end nothing; only an alpha with a quarry ends the hunt.
        if (!wolf.alpha() || wolf.quarry() == null) return;
        HUNTS.remove(wolf.quarry());
        ServerPlayer hunted = wolf.hunted();
        if (hunted != null) {
            hunted.displayClientMessage(ArcanaText.tr("arcana.alpha_hunt.fallen")
                    .withStyle(s -> s.withColor(0xE8B04A)), true);
        }
        scatter(wolf, null);
    }

    private static void scatter(DireWolf wolf, ServerPlayer quarry) {
        if (!(wolf.level() instanceof ServerLevel level)) return;
        // The 64-block scatter radius is wider than the 40-block rally radius, so strays that
        // drifted beyond rally range are sent away as well.
        List<DireWolf> pack = level.getEntitiesOfClass(DireWolf.class, wolf.getBoundingBox().inflate(64),
                other -> other.isAlive() && other.quarry() != null && other.quarry().equals(wolf.quarry()));
        for (DireWolf beast : pack) {
            beast.leave();
        }
    }

    /** Whether this player still has an alpha out for them. */
    public static boolean hunting(ServerPlayer player) {
        return HUNTS.containsKey(player.getUUID());
    }

    /** Hunts are forgotten when the server stops. */
    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Stopping the server clears the map, so a stale entry never blocks a hunt in the next
        // world.
        HUNTS.clear();
    }
}
