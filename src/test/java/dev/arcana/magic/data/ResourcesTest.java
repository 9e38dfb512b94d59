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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.locale.Language;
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

    // Job: every text key that the code passes as a literal to a text builder has English, with a %s for each
    // argument its call sites pass (a plural key in its .one and .other forms, whose first argument is the count).
    @Test
    void everyTextKeyHasEnglishForItsArguments() throws java.io.IOException {
        Map<String, String> english = new HashMap<>();
        try (var in = ResourcesTest.class.getResourceAsStream("/assets/arcana/lang/en_us.json")) {
            Language.loadFromJson(in, english::put);
        }
        Pattern call = Pattern.compile("\\b(tr|plural|Refusal\\.of|ArgRefusal\\.of|translatable|translatableWithFallback)\\(\\s*\"(arcana\\.[a-z0-9_.]*[a-z0-9_])\"\\s*([,)])");
        List<String> faults = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("basedir"), "../src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String code = Files.readString(file);
                for (Matcher m = call.matcher(code); m.find(); ) {
                    int args = m.group(3).equals(")") ? 0 : arguments(code, m.end()) - (m.group(1).equals("translatableWithFallback") ? 1 : 0);
                    for (String key : m.group(1).equals("plural") ? List.of(m.group(2) + ".one", m.group(2) + ".other") : List.of(m.group(2))) {
                        String text = english.get(key);
                        if (text == null || slots(text) < args) faults.add(key + " (" + args + " arguments) in " + file.getFileName());
                    }
                }
            }
        }
        assertEquals(List.of(), faults);
    }

    // The arguments of a call from just after a comma to its closing parenthesis, strings and nesting skipped.
    private static int arguments(String code, int from) {
        int depth = 0, count = 1;
        for (int i = from; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"' || c == '\'') {
                for (i++; code.charAt(i) != c; i++) if (code.charAt(i) == '\\') i++;
            } else if (c == '(' || c == '[' || c == '{') depth++;
            else if (c == ')' || c == ']' || c == '}') {
                if (depth-- == 0) return count;
            } else if (c == ',' && depth == 0) count++;
        }
        return count;
    }

    // How many arguments a pattern shows: its %s, or its highest %n$s.
    private static int slots(String text) {
        String plain = text.replace("%%", "");
        int slots = plain.split("%s", -1).length - 1;
        for (Matcher m = Pattern.compile("%(\\d+)\\$s").matcher(plain); m.find(); ) slots = Math.max(slots, Integer.parseInt(m.group(1)));
        return slots;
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
