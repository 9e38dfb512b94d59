package dev.arcana.magic.prison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Spawns and tracks the chains that rise under riding players. Every latched
 * chain adds drag; every few seconds another one may go up, up to a cap.
 */
@EventBusSubscriber(modid = "arcana")
public final class PrisonChains {
    /** Most chains on one player at once. */
    public static final int MAX = 3;
    /** Drag each latched chain adds. */
    public static final double PULL = 0.12;

    /** First chain in. */
    private static final int FIRST = 50;
    /** After that, this often. */
    private static final int EVERY = 100;
    /** And a little slack, so it is not a metronome. */
    private static final int SPREAD = 40;
    /** A broken chain is not replaced at once. */
    private static final int AFTER_BREAK = 30;

    /**
     * Keyed by player UUID. ON holds each player's chains and NEXT the earliest game tick another
     * may rise. Both live only as long as the server runs.
     */
    private static final Map<UUID, List<PrisonChain>> ON = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    private PrisonChains() {
    }

    /** Total drag from the chains latched onto this player. */
    public static double drag(ServerPlayer player) {
        double drag = 0.0;
        for (PrisonChain chain : on(player)) {
            if (chain.latched()) {
                drag += PULL;
            }
        }
        return drag;
    }

    public static int count(ServerPlayer player) {
        return on(player).size();
    }

    static List<PrisonChain> on(ServerPlayer player) {
        List<PrisonChain> list = ON.get(player.getUUID());
        if (list == null) {
            return List.of();
        }
        // Pruning here means count, drag and the MAX cap see only chains that are rising or
        // latched. A retracting chain frees its slot at once.
        list.removeIf(chain -> chain.isRemoved() || !chain.isAlive() || chain.phase() == PrisonChain.RETRACTING);
        return list;
    }

    /** Health a chain gets, from the realm it holds. */
    public static float health(long ep) {
        // One layer gives 70 health and three layers give 100.
        return 70 + 15 * (PrisonWard.layers(ep) - 1);
    }

    /** Maybe raises one more chain under the rider. */
    static void ride(ServerPlayer player, PrisonRealms.Prison prison) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // A player's first call to ride only schedules a chain, FIRST ticks ahead.
        long next = NEXT.computeIfAbsent(player.getUUID(), k -> now + FIRST);
        List<PrisonChain> chains = on(player);

        // No first chain until the rider is at least this high.
        if (now < next || chains.size() >= MAX || (chains.isEmpty() && player.getY() < 67.0)) {
            return;
        }

        PrisonCaves.Layout layout = prison.layout();
        // The anchor is a random point in a ring 1.2 to 3.5 blocks around the layout's ex/ez, at y
        // 65.
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        double radius = 1.2 + level.random.nextDouble() * 2.3;
        Vec3 anchor = new Vec3(layout.ex() + Math.cos(angle) * radius, 65.0,
                layout.ez() + Math.sin(angle) * radius);

        PrisonChain chain = PrisonChain.create(level, player, anchor, health(prison.ep()), prison.color());
        if (level.addFreshEntity(chain)) {
            ON.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(chain);
            SoundEvent rise = sound("prison_chain_rise");
            if (rise != null) {
                level.playSound(null, anchor.x, anchor.y, anchor.z, rise, SoundSource.HOSTILE, 1.2F,
                        0.75F + level.random.nextFloat() * 0.2F);
            }
        }
        // The schedule moves on even if the spawn failed: next comes 100 to 139 ticks later.
        NEXT.put(player.getUUID(), now + EVERY + level.random.nextInt(SPREAD));
    }

    /** The player left: every chain lets go. */
    static void left(ServerPlayer player) {
        // The list is dropped before the chains retract, so they no longer count toward this
        // player.
        List<PrisonChain> list = ON.remove(player.getUUID());
        if (list != null) {
            for (PrisonChain chain : list) {
                chain.retract();
            }
        }
        NEXT.remove(player.getUUID());
    }

    /** A chain was taken: the next one comes later, not now. */
    static void broken(PrisonChain chain) {
        UUID rider = chain.rider();
        if (rider != null) {
            // max means a break can only push the next chain later, never bring it sooner.
            NEXT.merge(rider, chain.level().getGameTime() + AFTER_BREAK, Math::max);
        }
    }

    static SoundEvent sound(String name) {
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("arcana", name));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps are static, so they are cleared when the server stops. Otherwise entries would
        // carry into the next server run in the same process.
        ON.clear();
        NEXT.clear();
    }
}
