package dev.arcana.magic.spirit;

import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <p>Magicule poisoning in the Stormveil Steppe of the spirit realm.</p>
 *
 * <p>A player in the steppe whose {@code maxMagicule} is below {@link #THRESHOLD}
 * gets a no-heal status refreshed every sweep and, after {@link #GRACE} ticks,
 * periodic damage of {@link #HARM} of their max health. Players at or above the
 * threshold walk freely.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class StormveilSteppe {

    public static final ResourceKey<Biome> STEPPE =
            ResourceKey.create(Registries.BIOME, MagicContent.id("stormveil_steppe"));
    public static final ResourceKey<DamageType> POISON =
            ResourceKey.create(Registries.DAMAGE_TYPE, MagicContent.id("magicule_poisoning"));

    /** Max magicule at or above which a player is immune. */
    public static final int THRESHOLD = 5000;
    /** Ticks inside before the first pang bites. */
    public static final int GRACE = 60;
    /**
     * Period in ticks between damage windows once the grace period is over.
     */
    public static final int EVERY = 40;
    /**
     * Fraction of max health taken per hit, with at least 1 point dealt.
     */
    public static final float HARM = 0.05f;
    static final String FEATURE = "Stormveil Steppe";
    /** When each poisoned player first felt it — drives the grace window. */
    private static final Map<UUID, Long> POISONED = new HashMap<>();

    private StormveilSteppe() {}

    public static boolean inSteppe(Level level, BlockPos pos) {
        return level.dimension().equals(RealmTravel.SPIRIT) && level.getBiome(pos).is(STEPPE);
    }

    /**
     * <p>Whether poisoning reaches this player: alive, neither creative nor
     * spectator, and with a {@code maxMagicule} below {@link #THRESHOLD}.</p>
     */
    public static boolean vulnerable(ServerPlayer p) {
        return p.isAlive()
                && !p.isCreative() && !p.isSpectator()
                && MagicServer.INSTANCE.profile(p).maxMagicule() < THRESHOLD;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every 10 ticks, so all tick counts below change in steps of 10.
        if (server.getTickCount() % 10 != 0) return;
        ServerLevel spirit = server.getLevel(RealmTravel.SPIRIT);
        // With no spirit level, every tracked player is dropped.
        if (spirit == null) {
            POISONED.clear();
            return;
        }
        Guard.run(FEATURE, () -> {
            long now = spirit.getGameTime();
            // Iterates a copy, because damage and status calls can change the level's player list.
            for (ServerPlayer p : List.copyOf(spirit.players())) poison(p, now);
            // Forget players who left the realm — re-entry restarts the grace.
            POISONED.keySet().removeIf(id -> {
                ServerPlayer online = server.getPlayerList().getPlayer(id);
                return online == null || online.level() != spirit;
            });
        });
    }

    private static void poison(ServerPlayer p, long now) {
        // Leaving the biome and becoming immune both count as leaving.
        boolean inside = inSteppe(p.level(), p.blockPosition()) && vulnerable(p);
        Long since = POISONED.get(p.getUUID());
        if (!inside) {
            if (since != null) {
                POISONED.remove(p.getUUID());
                // The leave notice is skipped for dead players, though their entry is still
                // cleared.
                if (p.isAlive())
                    MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.stormveil.left"));
            }
            return;
        }
        // Refresh the no-heal status on every sweep while inside.
        ArtsStatus.apply(
                p, ArtsStatus.Kind.NO_HEAL, "arcana:stormveil_steppe", null, 15, 0.0);
        // The first sweep inside records the start time and only warns; no damage is dealt yet.
        if (since == null) {
            POISONED.put(p.getUUID(), now);
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.stormveil.poisoned", ArcanaText.num(THRESHOLD)));
            return;
        }
        long t = now - since;
        // With 10-tick sweeps, exactly one sweep lands in each EVERY window. With GRACE 60 and
        // EVERY 40, hits come at t = 60, 100, 140 and so on.
        if (t < GRACE || (t - GRACE) % EVERY >= 10) return;
        // For example, 20 max health times 0.05 gives exactly 1; any lower health is raised to the
        // 1 point floor.
        p.hurt(damage(p.serverLevel()), Math.max(1f, p.getMaxHealth() * HARM));
    }

    public static DamageSource damage(ServerLevel level) {
        return new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(POISON));
    }

    public static boolean poisoned(ServerPlayer p) {
        return POISONED.containsKey(p.getUUID());
    }

    /**
     * <p>The nearest calm spot to a landing, searched in widening rings, or the
     * landing itself when it is already calm or nothing calm is found.</p>
     */
    public static double[] calmLanding(ServerLevel level, double x, double z) {
        if (calm(level, x, z)) return new double[] {x, z};
        // Tries up to 32 rings, 96 to 3072 blocks out, with 16 points each at 22.5 degree steps.
        for (int r = 96; r <= 3072; r += 96) {
            for (int i = 0; i < 16; i++) {
                // pi times i over 8 gives 16 evenly spaced angles around the full circle.
                double a = Math.PI * i / 8;
                double px = x + Math.sin(a) * r;
                double pz = z + Math.cos(a) * r;
                if (calm(level, px, pz)) return new double[] {px, pz};
            }
        }
        // When no calm spot is found, the original landing is returned as it was.
        return new double[] {x, z};
    }

    /**
     * <p>Whether neither the spot itself nor any of eight points 64 blocks
     * around it lies in the steppe.</p>
     */
    private static boolean calm(ServerLevel level, double x, double z) {
        if (steppe(level, x, z)) return false; // the hazard will find you
        for (int i = 0; i < 8; i++) { // the ground a sprint reaches
            // pi times i over 4 gives 8 points at 45 degree steps.
            double a = Math.PI * i / 4;
            if (steppe(level, x + Math.sin(a) * 64, z + Math.cos(a) * 64)) return false;
        }
        return true;
    }

    /** Whether the generator places the steppe at this column, sampled at y 64. */
    private static boolean steppe(ServerLevel level, double x, double z) {
        // Reads the generator's biome source rather than the loaded level, so columns in unloaded
        // chunks can be tested.
        BiomeSource source = level.getChunkSource()
                .getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource()
                .randomState().sampler();
        // Block coordinates are floored, then turned into quart (4-block) biome coordinates.
        return source.getNoiseBiome(QuartPos.fromBlock((int) Math.floor(x)), QuartPos.fromBlock(64),
                QuartPos.fromBlock((int) Math.floor(z)), sampler).is(STEPPE);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the static map so no state carries over to the next server start in the same
        // process.
        POISONED.clear();
    }

    /** Debug values for one player, scoped to this system. */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("inSteppe", inSteppe(p.level(), p.blockPosition()));
        out.put("vulnerable", vulnerable(p));
        out.put("poisoned", poisoned(p));
        out.put("maxMagicule", MagicServer.INSTANCE.profile(p).maxMagicule());
        return out;
    }
}
