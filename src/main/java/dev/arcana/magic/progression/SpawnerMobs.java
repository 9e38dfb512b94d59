package dev.arcana.magic.progression;

import dev.arcana.util.Guard;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;

/**
 * Marks mobs that came from a spawner. The mark lives on the mob's persistent data and is carried
 * over to split children and converted mobs, flagging every descendant along with the first.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpawnerMobs {

    public static final String KEY = "arcana_spawner";

    private SpawnerMobs() {}

    public static boolean is(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(KEY);
    }

    public static void mark(Entity entity) {
        if (entity != null) {
            entity.getPersistentData().putBoolean(KEY, true);
        }
    }

    /** {@link MobSpawnType#SPAWNER} and its trial-chamber twin. */
    public static boolean spawner(MobSpawnType type) {
        return type == MobSpawnType.SPAWNER || type == MobSpawnType.TRIAL_SPAWNER;
    }

    /**
     * Runs last and even for cancelled events, so the mark lands on whatever spawn type the event
     * ends up with after other listeners have had their say.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void spawned(FinalizeSpawnEvent event) {
        // Any exception is handed to Guard.run under this label rather than reaching the event
        // bus.
        Guard.run("Spawner mobs", () -> {
            if (spawner(event.getSpawnType())) {
                mark(event.getEntity());
            }
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void split(MobSplitEvent event) {
        Guard.run("Spawner mobs", () -> {
            // Only a marked parent passes the mark on; unmarked parents leave children untouched,
            // so the mark never appears without an ancestor that had it.
            if (is(event.getParent())) {
                event.getChildren().forEach(SpawnerMobs::mark);
            }
        });
    }

    /** Conversion hands back a new mob; the mark is carried over to it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void converted(LivingConversionEvent.Post event) {
        Guard.run("Spawner mobs", () -> {
            // The outcome is the new entity; without copying the key here a converted spawner mob
            // would lose its mark.
            if (is(event.getEntity())) {
                mark(event.getOutcome());
            }
        });
    }
}
