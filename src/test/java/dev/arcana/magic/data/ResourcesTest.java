package dev.arcana.magic.data;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.magic.progression.ArchiveLayout;
import dev.arcana.magic.progression.DrownedLibraryLayout;
import dev.arcana.magic.realms.RealmBuilds;
import dev.arcana.magic.skycastle.OverworldSkyCastleLayout;
import dev.arcana.magic.stillness.StillnessLayout;
import host.Game;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Each resource of the mod, read through the mod's own reader in the started game. */
class ResourcesTest {
    private static final ResourceManager DATA = Game.get().server().getResourceManager();

    @Test
    void catalogLoadsItsSpellsTomesAndSkills() {
        MagicCatalog.Data data = MagicCatalog.INSTANCE.data();
        MagicCatalog.Spell fireball = MagicCatalog.INSTANCE.spell("arcana:fireball");
        assertEquals(MagicCatalog.Kind.ACTIVE, fireball.kind());
        assertNotNull(AbilityCatalog.INSTANCE.get(fireball.ability()));
        assertEquals(java.util.List.of("arcana:healing", "arcana:self_regeneration"), MagicCatalog.INSTANCE.tome("arcana:mending").spells());
        assertNotNull(MagicCatalog.INSTANCE.skill("arcana:meditation"));
        assertTrue(data.spells().size() > 200);
    }

    @Test
    void catalogReloadRefusesAMissingOrBrokenCatalog() {
        assertThrows(IllegalArgumentException.class, () -> apply(MagicCatalog.INSTANCE, Map.of()));
        JsonElement twice = JsonParser.parseString("{\"spells\": [" + spell() + "," + spell() + "], \"tomes\": [], \"skills\": [], \"research\": []}");
        assertThrows(IllegalArgumentException.class, () -> apply(MagicCatalog.INSTANCE, Map.of(ResourceLocation.parse("arcana:catalog"), twice)));
        assertNotNull(MagicCatalog.INSTANCE.spell("arcana:fireball"), "a refused reload keeps the loaded catalog");
    }

    @Test
    void everyAbilityFileLoadsWithItsTimeline() {
        var files = DATA.listResources("abilities", id -> id.getPath().endsWith(".json"));
        assertFalse(files.isEmpty());
        for (ResourceLocation file : files.keySet()) {
            String path = file.getPath();
            AbilityCatalog.Loaded loaded = AbilityCatalog.INSTANCE.get(file.getNamespace() + ":" + path.substring("abilities/".length(), path.length() - 5));
            assertNotNull(loaded, file.toString());
            assertTrue(loaded.chargeTick() <= loaded.releaseTick() && loaded.releaseTick() <= loaded.timeline().duration(), file.toString());
        }
    }

    @Test
    void mobExistenceRatesMobsAndRefusesUnknownOverrides() {
        assertTrue(MobExistence.INSTANCE.ep(EntityType.ZOMBIE) > 0);
        JsonElement bad = JsonParser.parseString("{\"overrides\": {\"arcana:no_such_mob\": 10}}");
        assertThrows(IllegalArgumentException.class, () -> apply(MobExistence.INSTANCE, Map.of(ResourceLocation.parse("arcana:catalog"), bad)));
    }

    @Test
    void layoutsReadThroughTheirReaders() {
        assertFalse(ArchiveLayout.blocks().isEmpty());
        assertFalse(DrownedLibraryLayout.blocks().isEmpty());
        assertTrue(StillnessLayout.state(StillnessLayout.core()).is(net.minecraft.world.level.block.Blocks.CHISELED_TUFF));
        assertFalse(OverworldSkyCastleLayout.rooms().isEmpty());
        assertNotNull(OverworldSkyCastleLayout.bounds(BlockPos.ZERO, OverworldSkyCastleLayout.MODULAR_VERSION));
        assertFalse(OverworldSkyCastleLayout.engineAnchors(BlockPos.ZERO, OverworldSkyCastleLayout.MODULAR_VERSION).isEmpty());
        assertTrue(RealmBuilds.city().count > 0 && RealmBuilds.palace().count > 0);
    }

    private static String spell() {
        return "{\"id\": \"arcana:twice\", \"name\": \"Twice\", \"description\": \"d\", \"rank\": \"BEGINNER\", \"kind\": \"PASSIVE\","
                + " \"incantation\": \"Twice.\", \"manaCost\": 1, \"chantTicks\": 20, \"upkeepPerSecond\": 1, \"icon\": \"twice\"}";
    }

    private static void apply(net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener listener, Map<ResourceLocation, JsonElement> files) {
        if (listener instanceof MagicCatalog catalog) catalog.apply(new HashMap<>(files), DATA, InactiveProfiler.INSTANCE);
        else ((MobExistence) listener).apply(new HashMap<>(files), DATA, InactiveProfiler.INSTANCE);
    }
}
