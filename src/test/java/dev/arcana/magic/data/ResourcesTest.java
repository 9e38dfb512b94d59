/*
 * Reads the mod's resources inside the started game and checks that each loads through the reader
 * that uses it. This covers the spell catalog and its refused reloads, ability timelines, mob
 * ratings, building layouts, worldgen JSON, moon biomes, Photon effects and gesture definitions.
 * The last check scans the main Java sources for text keys and compares them with the English lang
 * file. `DATA`, the server's resource manager, feeds the JSON listings and the reload helper.
 * `arguments` and `slots` count a call's arguments and a pattern's placeholders.
 */
package dev.arcana.magic.data;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.mojang.serialization.JsonOps;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.magic.cosmos.moon.MoonBiomes;
import dev.arcana.magic.cosmos.moon.MoonSeas;
import dev.arcana.magic.progression.ArchiveLayout;
import dev.arcana.magic.progression.DrownedLibraryLayout;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.realms.MoonChunkGenerator;
import dev.arcana.magic.realms.RealmBuilds;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.sins.Sin;
import dev.arcana.magic.skycastle.OverworldSkyCastleLayout;
import dev.arcana.magic.stillness.StillnessLayout;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.locale.Language;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.junit.jupiter.api.Test;

/** Each resource of the mod, read through the mod's own reader in the started game. */
class ResourcesTest {
    /**
     * Reading `Game.get().server()` when the class loads means the game must already be running.
     * Every listing and the catalog reload use this manager.
     */
    private static final ResourceManager DATA = Game.get().server().getResourceManager();

    @Test
    void catalogLoadsItsSpellsTomesAndSkills() {
        // A loaded catalog must resolve spells, tomes and skills by id. Fireball's ability id must
        // also be known to the ability catalog.
        MagicCatalog.Data data = MagicCatalog.INSTANCE.data();
        MagicCatalog.Spell fireball = MagicCatalog.INSTANCE.spell("arcana:fireball");
        assertEquals(MagicCatalog.Kind.ACTIVE, fireball.kind());
        assertNotNull(AbilityCatalog.INSTANCE.get(fireball.ability()));
        assertEquals(java.util.List.of("arcana:healing", "arcana:self_regeneration"), MagicCatalog.INSTANCE.tome("arcana:mending").spells());
        assertNotNull(MagicCatalog.INSTANCE.skill("arcana:meditation"));
        // More than 200 spells must load, so a catalog that only half loads still fails.
        assertTrue(data.spells().size() > 200);
    }

    @Test
    void catalogReloadRefusesAMissingOrBrokenCatalog() {
        // Applying an empty file map, that is no catalog file, throws `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class, () -> apply(MagicCatalog.INSTANCE, Map.of()));
        // A catalog whose spells array holds the same spell twice, both with id `arcana:twice`, is
        // refused in the same way.
        JsonElement twice = JsonParser.parseString("{\"spells\": [" + spell() + "," + spell() + "], \"tomes\": [], \"skills\": [], \"research\": []}");
        assertThrows(IllegalArgumentException.class, () -> apply(MagicCatalog.INSTANCE, Map.of(ResourceLocation.parse("arcana:catalog"), twice)));
        // After both refused reloads fireball still resolves, which shows a failed apply leaves
        // the earlier data in place.
        assertNotNull(MagicCatalog.INSTANCE.spell("arcana:fireball"), "a refused reload keeps the loaded catalog");
    }

    @Test
    void everyAbilityFileLoadsWithItsTimeline() {
        var files = DATA.listResources("abilities", id -> id.getPath().endsWith(".json"));
        assertFalse(files.isEmpty());
        for (ResourceLocation file : files.keySet()) {
            String path = file.getPath();
            // The ability id comes from the file path with "abilities/" cut from the front and the
            // five characters of ".json" from the end. For example,
            // `arcana:abilities/fireball.json` gives `arcana:fireball`.
            AbilityCatalog.Loaded loaded = AbilityCatalog.INSTANCE.get(file.getNamespace() + ":" + path.substring("abilities/".length(), path.length() - 5));
            assertNotNull(loaded, file.toString());
            // Each ability's charge tick must come no later than its release tick, and its release
            // tick no later than its timeline's duration.
            assertTrue(loaded.chargeTick() <= loaded.releaseTick() && loaded.releaseTick() <= loaded.timeline().duration(), file.toString());
        }
    }

    @Test
    void mobExistenceRatesMobsAndRefusesUnknownOverrides() {
        assertTrue(MobExistence.INSTANCE.ep(EntityType.ZOMBIE) > 0);
        // An override naming an unregistered mob must make the reload throw rather than be
        // ignored.
        JsonElement bad = JsonParser.parseString("{\"overrides\": {\"arcana:no_such_mob\": 10}}");
        assertThrows(IllegalArgumentException.class, () -> apply(MobExistence.INSTANCE, Map.of(ResourceLocation.parse("arcana:catalog"), bad)));
    }

    @Test
    void layoutsReadThroughTheirReaders() {
        assertFalse(ArchiveLayout.blocks().isEmpty());
        assertFalse(DrownedLibraryLayout.blocks().isEmpty());
        // The stillness layout's core position must read back as chiseled tuff.
        assertTrue(StillnessLayout.state(StillnessLayout.core()).is(net.minecraft.world.level.block.Blocks.CHISELED_TUFF));
        assertFalse(OverworldSkyCastleLayout.rooms().isEmpty());
        assertNotNull(OverworldSkyCastleLayout.bounds(BlockPos.ZERO, OverworldSkyCastleLayout.MODULAR_VERSION));
        assertFalse(OverworldSkyCastleLayout.engineAnchors(BlockPos.ZERO, OverworldSkyCastleLayout.MODULAR_VERSION).isEmpty());
        assertTrue(RealmBuilds.city().count > 0 && RealmBuilds.palace().count > 0);
    }

    // Each generated structure decodes with the structure type its file names, has the fields the game requires, keeps
    // out of plains (the realms' dimensions are plains, so a plains structure would stand there too) and names biome
    // tags that exist; each ruin's kind is its chart's; each structure set places structures that exist; and each of
    // the four structure tags the charts and map trades search lists its own structure and only structures that exist.
    @Test
    void worldGenerationFilesNameTheirTypesAndStructures() throws java.io.IOException {
        // Each map is keyed by namespace:path below its folder, through `json()`.
        Map<ResourceLocation, JsonObject> structures = json("worldgen/structure"), biomeTags = json("tags/worldgen/biome"),
                structureTags = json("tags/worldgen/structure");
        int ruins = 0;
        for (var entry : structures.entrySet()) {
            String id = entry.getKey().toString();
            JsonObject file = entry.getValue();
            var type = BuiltInRegistries.STRUCTURE_TYPE.get(ResourceLocation.parse(file.get("type").getAsString()));
            assertNotNull(type, id);
            // The whole file is decoded with the codec of the type it names, and `getOrThrow`
            // turns any decode error into a failure. The structure settings are decoded again
            // below to reach the biome set.
            type.codec().codec().parse(JsonOps.INSTANCE, file).getOrThrow();
            assertTrue(file.has("step") && file.has("spawn_overrides"), id);
            var settings = Structure.StructureSettings.CODEC.codec().parse(JsonOps.INSTANCE, file).getOrThrow();
            // No biome in the decoded biome set may be plains.
            assertFalse(settings.biomes().stream().anyMatch(biome -> biome.is(Biomes.PLAINS)), id);
            String biomes = file.get("biomes").getAsString();
            // Only tags in this mod's namespace are checked against the biome tag files. The
            // leading "#" is cut before the name is parsed.
            if (biomes.startsWith("#arcana:")) assertTrue(biomeTags.containsKey(ResourceLocation.parse(biomes.substring(1))), id);
            if (file.has("kind")) {
                // A file with a kind must be the chart at that index. For example, kind 2 needs
                // `CHARTS[2]` to equal this structure's path. Exactly three such ruins must be
                // found.
                assertEquals(ProgressionContent.CHARTS[file.get("kind").getAsInt()], entry.getKey().getPath());
                ruins++;
            }
        }
        assertEquals(3, ruins);
        // Every structure that a structure set places must be one of the decoded structure files.
        for (JsonObject set : json("worldgen/structure_set").values())
            for (JsonElement entry : set.getAsJsonArray("structures"))
                assertTrue(structures.containsKey(ResourceLocation.parse(entry.getAsJsonObject().get("structure").getAsString())), set.toString());
        // Each of the four tags must list its own structure and name no structure without a file.
        for (String tag : List.of("buried_archive", "drowned_library", "sealed_sanctum", "stillness_vault")) {
            JsonObject file = structureTags.get(ResourceLocation.fromNamespaceAndPath("arcana", tag));
            assertTrue(file.getAsJsonArray("values").contains(new JsonPrimitive("arcana:" + tag)), tag);
            for (JsonElement value : file.getAsJsonArray("values")) assertTrue(structures.containsKey(ResourceLocation.parse(value.getAsString())), tag);
        }
    }

    // Job: the moon level's biome at a spot is the one its biome source names: the underground seas in a sea cavern,
    // elsewhere the biome of the moon region (spots at biome cell centres, where the source samples), each read from its
    // file; and the steppe's placed feature names a configured feature of a registered feature type.
    @Test
    void moonAndSteppeBiomesComeFromTheirFiles() throws java.io.IOException {
        var moon = Game.get().server().getLevel(RealmTravel.MOON);
        long seed = MoonBiomes.seed;
        // Each x here, and z = x + 400, is 2 more than a multiple of 4, so the spot lies at a
        // biome cell centre.
        for (int x : new int[] {6, 610, 1214}) {
            // `& ~3` rounds the surface height down to a multiple of 4, and +2 moves to that
            // cell's centre. For example, a surface of 67 gives y = 66.
            int z = x + 400, y = (MoonChunkGenerator.surface(seed, x, z) & ~3) + 2;
            // The spot must be outside any sea, so the region's biome applies there and not the
            // seas.
            assertFalse(MoonSeas.sea(seed, x, y, z));
            String expected = switch (MoonBiomes.region(seed, x, z)) {
                case CHEESE -> "arcana:cheese_fields";
                case FROZEN -> "arcana:frozen_craters";
                case VALLEYS -> "arcana:crystal_valleys";
                // Any region other than the three named ones must read as highlands.
                default -> "arcana:highlands";
            };
            assertEquals(expected, moon.getBiome(new BlockPos(x, y, z)).getRegisteredName(), x + " " + z);
        }
        // Searches the 5 by 5 cavern cells from -2 to 2 for the first cavern whose centre, snapped
        // to a biome cell centre, is inside a sea. The loops stop as soon as one is found.
        BlockPos sea = null;
        for (int cx = -2; cx <= 2 && sea == null; cx++)
            for (int cz = -2; cz <= 2 && sea == null; cz++) {
                MoonSeas.Cavern c = MoonSeas.cavern(seed, cx, cz);
                // A cell may hold no cavern, and then it gives null and is skipped. The cavern
                // centre is cast to int and snapped in each axis the same way as y above.
                BlockPos at = c == null ? null : new BlockPos(((int) c.x() & ~3) + 2, ((int) c.y() & ~3) + 2, ((int) c.z() & ~3) + 2);
                if (at != null && MoonSeas.sea(seed, at.getX(), at.getY(), at.getZ())) sea = at;
            }
        assertNotNull(sea);
        assertEquals("arcana:underground_seas", moon.getBiome(sea).getRegisteredName());
        // Follows the steppe's placed feature to the configured feature it names, then checks that
        // the configured feature's type is a registered feature.
        String placed = json("worldgen/placed_feature").get(ResourceLocation.parse("arcana:stormveil_growth")).get("feature").getAsString();
        JsonObject configured = json("worldgen/configured_feature").get(ResourceLocation.parse(placed));
        assertNotNull(configured, placed);
        assertTrue(BuiltInRegistries.FEATURE.containsKey(ResourceLocation.parse(configured.get("type").getAsString())), placed);
    }

    // The JSON files under a data folder, by namespace:path below it.
    private static Map<ResourceLocation, JsonObject> json(String folder) throws java.io.IOException {
        // For example, folder "worldgen/structure" and the file
        // `arcana:worldgen/structure/ruin.json` give the key `arcana:ruin`: the folder and its
        // slash are cut from the front, and ".json" from the end. A file whose top level is not a
        // JSON object makes `getAsJsonObject` throw.
        Map<ResourceLocation, JsonObject> out = new HashMap<>();
        for (var file : DATA.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            try (var reader = file.getValue().openAsReader()) {
                out.put(ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring(folder.length() + 1, path.length() - 5)),
                        JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return out;
    }

    // Job: every effect the mod plays by id from its resources loads through Photon with at least one object.
    @Test
    void everyPlayedEffectLoadsWithAnObject() {
        // The fixed ids are listed as one space-separated string split into words. The list is
        // copied into an `ArrayList` so the generated ids below can be added.
        List<String> ids = new ArrayList<>(List.of(("charge beam impact arc_bolt_ray arc_bolt_impact soul_concord_aura"
                + " archive_open archive_gate archive_overload archive_burst archive_ward archive_seal archive_motes"
                + " phenomena_spring phenomena_beacon phenomena_meteor_warmup phenomena_meteor_gather phenomena_meteor_descent"
                + " phenomena_meteor_impact phenomena_trial_dormant phenomena_trial_active phenomena_trial_alarm"
                + " phenomena_trial_success phenomena_spirit_altar phenomena_spirit_sky sin_midas sin_devour"
                + " prison_charge prison_collapse prison_release prison_slam lift_ground_rip lift_ground_impact lift_ground_trail"
                + " a40_alchemic_breath_glass a40_borrowed_fuse_blast a40_borrowed_fuse_crackle a40_challengers_brand_burst"
                + " a40_challengers_brand_ignite a40_challengers_brand_slam a40_piston_palm_grind a40_piston_palm_slam"
                + " a40_stampede_blast a40_stampede_dust a40_stampede_trample a40_undertow_ward_spray"
                + " a40_wayfarers_hearth_embers a40_wayfarers_hearth_kindle saint_blink_burst saint_blink_flash saint_blink_tear"
                + " saint_comet_body saint_comet_impact saint_comet_launch saint_comet_trail saint_downburst_mark"
                + " saint_downburst_slam saint_downburst_twister saint_downburst_vortex saint_dragon_emerge saint_dragon_splash"
                + " saint_dragon_trail saint_dragon_wave saint_exodus_blast saint_exodus_core saint_exodus_orb"
                + " saint_exodus_orb_trail saint_exodus_sun saint_fault_end saint_fault_head saint_fault_magma saint_fault_stomp"
                + " saint_geyser_bomb saint_geyser_bomb_trail saint_geyser_burst saint_geyser_pillar saint_geyser_splash"
                + " saint_geyser_warn saint_glacier_body saint_glacier_forming saint_glacier_impact saint_glacier_shadow"
                + " saint_glacier_trail saint_serpent_bind saint_serpent_emerge saint_serpent_shrapnel saint_serpent_trail"
                + " saint_serpent_wither saint_stone_bullet saint_stone_impact saint_stone_launch saint_stone_trail").split(" ")));
        // The first spell type is skipped. Every other type gets a `_descent` and an `_impact`
        // effect, named in lower case with the root locale. For example, a type "Abc" adds
        // `phenomena_spirit_abc_descent` and `phenomena_spirit_abc_impact`.
        for (String spirit : SpellTypes.all().subList(1, SpellTypes.all().size()))
            for (String end : List.of("_descent", "_impact")) ids.add("phenomena_spirit_" + spirit.toLowerCase(Locale.ROOT) + end);
        // Each sin adds an effect named "sin_" plus its lower-cased name.
        for (Sin sin : Sin.values()) ids.add("sin_" + sin.name().toLowerCase(Locale.ROOT));
        for (String id : ids) {
            FX fx = FXHelper.getFX(ResourceLocation.fromNamespaceAndPath("arcana", id));
            // An id fails if Photon returns no effect or an effect with no objects, and the id is
            // given as the message.
            assertTrue(fx != null && !fx.getFxData().objects().isEmpty(), id);
        }
    }

    // Job: every gesture the client plays by id is registered by the client's reload: an arcana_animations file read
    // as PalClientBootstrap reads it (the client-only reload cannot run here), naming assets the player animation library has.
    @Test
    void everyPlayedGestureIsRegisteredWithItsAsset() throws java.io.IOException {
        Map<String, AnimationDefinition> registered = new HashMap<>();
        // A classpath resource manager over "assets" lists the animation files in place of the
        // client's reload.
        var assets = new ResourceManager.ClasspathResourceManager(ResourcesTest.class.getClassLoader(), "assets");
        for (var file : assets.listResources("arcana_animations", id -> id.getPath().endsWith(".json")).entrySet()) {
            try (var reader = file.getValue().openAsReader()) {
                AnimationDefinition definition = new Gson().fromJson(reader, AnimationDefinition.class);
                String path = file.getKey().getPath();
                // Each definition's declared id must equal its file's namespace:path without
                // "arcana_animations/" and ".json". Otherwise the client would register it under a
                // different id from the one played.
                assertEquals(file.getKey().getNamespace() + ":" + path.substring("arcana_animations/".length(), path.length() - 5), definition.id());
                registered.put(definition.id(), definition);
            }
        }
        for (String id : ("a40_challengers_brand_slam a40_piston_palm_brace a40_piston_palm_yank a40_quarry_blade_hold"
                + " a40_quarry_blade_swing a40_stampede_drive absorbing_aura_invoke air_walk_cast bubble_hold comet_dive"
                + " comet_soar concord_join deflecting_aura_invoke earth_drill_hold exodus_hold exodus_throw"
                + " familiar_dismiss flight_back flight_boost_forward flight_forward flight_idle flight_left"
                + " flight_right fountain glacier_hold glacier_slam light_hold meditate nimbus_geton nimbus_idle"
                + " passive_invocation rift_travel_crawl_in rift_travel_crawl_out scouter_press smelt_hold"
                + " stone_cannon_recoil summon_ritual ultra_instinct_awaken ultra_instinct_back_step ultra_instinct_slip"
                + " ultra_instinct_step ultra_instinct_sway ultra_instinct_sway_back ultra_instinct_vault_back"
                + " ultra_instinct_vault_front ultra_instinct_vault_side").split(" ")) {
            AnimationDefinition definition = registered.get("arcana:" + id);
            assertNotNull(definition, id);
            // Both the first-person and third-person animations a definition names must be known
            // to the player animation library.
            assertTrue(PlayerAnimResources.hasAnimation(ResourceLocation.parse(definition.firstPersonAnimation()))
                    && PlayerAnimResources.hasAnimation(ResourceLocation.parse(definition.thirdPersonAnimation())), id);
        }
    }

    // Job: every text key that the code passes as a literal to a text builder has English, with a %s for each
    // argument its call sites pass (a plural key in its .one and .other forms, whose first argument is the count).
    @Test
    void everyTextKeyHasEnglishForItsArguments() throws java.io.IOException {
        Map<String, String> english = new HashMap<>();
        // The English lang file is read from the classpath into a flat key to text map.
        try (var in = ResourcesTest.class.getResourceAsStream("/assets/arcana/lang/en_us.json")) {
            Language.loadFromJson(in, english::put);
        }
        // Group 1 is the builder name and group 2 a literal key starting "arcana." and ending in a
        // letter or digit. Group 3 is the comma or closing parenthesis after the key. Keys passed
        // through variables are not matched.
        Pattern call = Pattern.compile("\\b(tr|plural|Refusal\\.of|ArgRefusal\\.of|translatable|translatableWithFallback)\\(\\s*\"(arcana\\.[a-z0-9_.]*[a-z0-9_])\"\\s*([,)])");
        List<String> faults = new ArrayList<>();
        // The sources are found at "../src/main/java" relative to the `basedir` system property,
        // so the test needs that property set.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("basedir"), "../src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String code = Files.readString(file);
                for (Matcher m = call.matcher(code); m.find(); ) {
                    // A call that closes right after its key passes no arguments. Otherwise the
                    // arguments after the key are counted, less one for
                    // `translatableWithFallback`, whose next argument is the fallback text. For
                    // example, `tr("arcana.x", a, b)` counts 2.
                    int args = m.group(3).equals(")") ? 0 : arguments(code, m.end()) - (m.group(1).equals("translatableWithFallback") ? 1 : 0);
                    // A plural key is checked in both its `.one` and `.other` forms.
                    for (String key : m.group(1).equals("plural") ? List.of(m.group(2) + ".one", m.group(2) + ".other") : List.of(m.group(2))) {
                        String text = english.get(key);
                        // A missing key, or a text with fewer slots than the call passes, is
                        // recorded with the key, the argument count and the file name.
                        if (text == null || slots(text) < args) faults.add(key + " (" + args + " arguments) in " + file.getFileName());
                    }
                }
            }
        }
        // Comparing with an empty list puts every recorded fault in the failure message at once.
        assertEquals(List.of(), faults);
    }

    // The arguments of a call from just after a comma to its closing parenthesis, strings and nesting skipped.
    private static int arguments(String code, int from) {
        // `count` starts at 1 because the scan begins after the comma that follows the key.
        // `depth` keeps commas inside nested calls, arrays or blocks from counting.
        int depth = 0, count = 1;
        for (int i = from; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"' || c == '\'') {
                // String and char literals are skipped to their closing quote, jumping over each
                // escaped character, so a quoted comma or bracket is not counted. An unclosed
                // literal runs past the end of the code and throws.
                for (i++; code.charAt(i) != c; i++) if (code.charAt(i) == '\\') i++;
            } else if (c == '(' || c == '[' || c == '{') depth++;
            else if (c == ')' || c == ']' || c == '}') {
                // A closer at depth 0 ends the call. For example, scanning " f(a, b), c)" returns
                // 2.
                if (depth-- == 0) return count;
            } else if (c == ',' && depth == 0) count++;
        }
        // If the code ends before the call closes, the commas seen so far give the count.
        return count;
    }

    // How many arguments a pattern shows: its %s, or its highest %n$s.
    private static int slots(String text) {
        // Escaped "%%" is removed first so it is not mistaken for the start of a placeholder.
        String plain = text.replace("%%", "");
        // With limit -1 the split keeps trailing empty parts, so the count is the number of pieces
        // less one. For example, "%s of %s" splits into 3 pieces, giving 2.
        int slots = plain.split("%s", -1).length - 1;
        // A positional "%n$s" raises the count to at least n, so "%2$s" alone counts 2.
        for (Matcher m = Pattern.compile("%(\\d+)\\$s").matcher(plain); m.find(); ) slots = Math.max(slots, Integer.parseInt(m.group(1)));
        return slots;
    }

    private static String spell() {
        // The spell JSON placed twice in one catalog to trigger the duplicate-id refusal.
        return "{\"id\": \"arcana:twice\", \"name\": \"Twice\", \"description\": \"d\", \"rank\": \"BEGINNER\", \"kind\": \"PASSIVE\","
                + " \"incantation\": \"Twice.\", \"manaCost\": 1, \"chantTicks\": 20, \"upkeepPerSecond\": 1, \"icon\": \"twice\"}";
    }

    /**
     * Calls the listener's `apply` with a mutable copy of the files, `DATA` and an inactive
     * profiler. Any listener that is not a `MagicCatalog` is cast to `MobExistence`.
     */
    private static void apply(net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener listener, Map<ResourceLocation, JsonElement> files) {
        if (listener instanceof MagicCatalog catalog) catalog.apply(new HashMap<>(files), DATA, InactiveProfiler.INSTANCE);
        else ((MobExistence) listener).apply(new HashMap<>(files), DATA, InactiveProfiler.INSTANCE);
    }
}
