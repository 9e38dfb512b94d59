/*
 * Gathers the active visuals of meteor rituals and stillness trials each server tick and
 * broadcasts them per dimension through PhenomenaVisuals. It also ends visuals that have
 * disappeared. Common setup enables both systems and hooks meteor ritual rewards into
 * achievements. A static map keeps the previous tick's visuals for each dimension. Each tick
 * compares against that map to send only new or changed visuals, plus a refresh once a second. It
 * is emptied when the server stops.
 */
package dev.arcana.magic.phenomena;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.ritual.MeteorRituals;
import dev.arcana.magic.stillness.StillnessTrials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class PhenomenaRuntime {
    /**
     * Dimension id mapped to the visuals sent on the previous tick, keyed by source UUID.
     */
    private static final Map<ResourceLocation, Map<UUID, PhenomenaVisuals.Event>> SENT = new HashMap<>();
    private PhenomenaRuntime() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers this to the setup's main-thread work queue rather than the parallel
        // setup step.
        event.enqueueWork(() -> {
            MeteorRituals.enable();
            StillnessTrials.enable();
            MeteorRituals.onReward((player, spell) -> {
                ExplorationAchievements.award(player, "meteor_ritual");
                // A GOD-rank spell earns both awards; every other rank earns only meteor_ritual.
                if (spell.rank() == MagicCatalog.Rank.GOD) ExplorationAchievements.award(player, "cosmic_jackpot");
            });
        });
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            var dimension = level.dimension().location();
            // A dimension seen for the first time uses an empty map, so all its visuals count as
            // new.
            Map<UUID, PhenomenaVisuals.Event> before = SENT.getOrDefault(dimension, Map.of());
            HashMap<UUID, PhenomenaVisuals.Event> current = new HashMap<>();
            for (MeteorRituals.Visual visual : MeteorRituals.visuals(level)) {
                current.put(visual.source(), new PhenomenaVisuals.Event(dimension, visual.source(), visual.position(),
                        1, visual.phase(), Math.max(0, visual.startTick()), visual.duration(), visual.grade(), visual.spirit()));
            }
            // Stillness visuals are added after meteors, so one sharing a source UUID with a
            // meteor visual replaces it in the map.
            for (StillnessTrials.Visual visual : StillnessTrials.visuals(level)) {
                current.put(visual.source(), new PhenomenaVisuals.Event(dimension, visual.source(), visual.position(),
                        3, visual.phase(), Math.max(0, visual.startTick()), visual.duration(), visual.grade()));
            }
            for (PhenomenaVisuals.Event visual : current.values()) {
                PhenomenaVisuals.Event old = before.get(visual.id());
                // Sends right away when a visual is new or its phase or kind changed. Unchanged
                // visuals are resent only on every 20th server tick.
                boolean refresh = old == null || old.phase() != visual.phase() || old.kind() != visual.kind()
                        || event.getServer().getTickCount() % 20 == 0;
                if (refresh) PhenomenaVisuals.emit(level, visual);
            }
            for (PhenomenaVisuals.Event old : before.values()) {
                if (current.containsKey(old.id())) continue;
                // Broadcast an explicit end for visuals that are no longer active.
                PhenomenaVisuals.emit(level, new PhenomenaVisuals.Event(dimension, old.id(), old.position(),
                        old.kind(), old.phase(), level.getGameTime(), 0, old.grade(), old.spirit()));
            }
            // Replaces the previous map completely, so each ended visual gets exactly one end
            // event.
            SENT.put(dimension, current);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { SENT.clear(); }
}
