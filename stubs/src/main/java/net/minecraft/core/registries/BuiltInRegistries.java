// Stand-in for Minecraft's BuiltInRegistries: the game's registries, map-backed, filled by the loader's RegisterEvent.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.ChatTypeDecoration;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();
    /** Registries a data pack fills in Minecraft: made on first ask, kept out of REGISTRY (no RegisterEvent for them). */
    private static final Set<ResourceKey<?>> DATA_PACK = Set.of(Registries.DAMAGE_TYPE, Registries.ENCHANTMENT, Registries.BIOME,
            Registries.STRUCTURE, Registries.STRUCTURE_SET, Registries.WOLF_VARIANT, Registries.CHAT_TYPE, Registries.LOOT_TABLE, Registries.DIMENSION,
            Registries.WORLD_PRESET);
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<CatVariant> CAT_VARIANT = create(Registries.CAT_VARIANT, null);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = create(Registries.BIOME_SOURCE, null);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = create(Registries.CHUNK_GENERATOR, null);
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = create(Registries.ARMOR_MATERIAL, null);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = create(Registries.STRUCTURE_TYPE, null);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = create(Registries.STRUCTURE_PIECE, null);
    public static final Registry<Feature<?>> FEATURE = create(Registries.FEATURE, null);
    public static final Registry<GameEvent> GAME_EVENT = create(Registries.GAME_EVENT, null);
    public static final Registry<ResourceLocation> CUSTOM_STAT = create(Registries.CUSTOM_STAT, null);

    private BuiltInRegistries() {}

    /** Loads the vanilla content into the registries (items, sounds, particles, data components, entity types, effects). */
    public static void bootStrap() {
        // Each line only forces its class's static initializer, which registers that class's
        // constants; the values read are discarded. Unlike Minecraft's bootStrap, no freeze or
        // validation of the registries follows here.
        net.minecraft.core.component.DataComponents.CUSTOM_DATA.name();
        net.minecraft.world.item.Items.AIR.getDescriptionId();
        net.minecraft.sounds.SoundEvents.EMPTY.getLocation();
        net.minecraft.core.particles.ParticleTypes.FLAME.getType();
        net.minecraft.world.entity.EntityType.PIG.toString();
        net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED.value();
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        ALL.put(key.location(), registry);
        if (!DATA_PACK.contains(key)) REGISTRY.registerValue(ResourceKey.create(REGISTRY.key(), key.location()), registry);
        return registry;
    }

    /** Every registry, the data-pack ones included: those not asked for yet are made here, as the game loads them before their tags. */
    @SuppressWarnings("unchecked")
    public static Stream<Registry<?>> all() {
        for (ResourceKey<?> key : DATA_PACK) registry((ResourceKey<Registry<Object>>) key);
        return ALL.values().stream().map(r -> (Registry<?>) r);
    }

    /** Data-driven registries start with the vanilla entries the stand-ins know (biomes, chat and damage types also with the classpath data's). */
    @SuppressWarnings("unchecked")
    private static void fillDataRegistry(Registry<?> registry) {
        if (registry.key() == Registries.ENCHANTMENT) {
            net.minecraft.world.item.enchantment.Enchantments.bootstrap((Registry<net.minecraft.world.item.enchantment.Enchantment>) registry);
        } else if (registry.key() == Registries.CHAT_TYPE) {
            Registry<ChatType> types = (Registry<ChatType>) registry;
            ChatType.bootstrap(types);
            dataFiles("chat_type").forEach((id, json) -> {
                if (!types.containsKey(id)) {
                    Registry.register(types, id, new ChatType(decoration(json.getAsJsonObject("chat")), decoration(json.getAsJsonObject("narration"))));
                }
            });
        } else if (registry.key() == Registries.DAMAGE_TYPE) {
            Registry<DamageType> types = (Registry<DamageType>) registry;
            net.minecraft.world.damagesource.DamageTypes.bootstrap(types);
            dataFiles("damage_type").forEach((id, json) -> {
                if (!types.containsKey(id)) {
                    // Only message_id and exhaustion are read, with exhaustion falling back to 0
                    // when absent; Minecraft's damage type also takes scaling, effects and death
                    // message type from the file.
                    Registry.register(types, id, new DamageType(json.get("message_id").getAsString(),
                            json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
                }
            });
        } else if (registry.key() == Registries.WORLD_PRESET) {
            Registry<WorldPreset> presets = (Registry<WorldPreset>) registry;
            // Only the normal and flat presets exist here; Minecraft also has large biomes,
            // amplified, single biome and debug presets.
            Registry.register(presets, ResourceLocation.withDefaultNamespace("normal"), new WorldPreset(false));
            Registry.register(presets, ResourceLocation.withDefaultNamespace("flat"), new WorldPreset(true));
        } else if (registry.key() == Registries.BIOME) {
            fillBiomes((Registry<Biome>) registry);
        }
    }

    private static ChatTypeDecoration decoration(JsonObject json) {
        List<ChatTypeDecoration.Parameter> parameters = new ArrayList<>();
        for (JsonElement p : json.getAsJsonArray("parameters")) parameters.add(ChatTypeDecoration.Parameter.valueOf(p.getAsString().toUpperCase(Locale.ROOT)));
        Style style = json.has("style") ? Component.Serializer.fromJsonTree(json.get("style")).getStyle() : Style.EMPTY;
        return new ChatTypeDecoration(json.get("translation_key").getAsString(), List.copyOf(parameters), style);
    }

    /** Every data/<namespace>/<kind>/<path>.json on the classpath (kind may be two levels, as "worldgen/biome"), by namespace:path (the data packs the game would load). */
    private static Map<ResourceLocation, JsonObject> dataFiles(String kind) {
        Map<ResourceLocation, JsonObject> out = new TreeMap<>();
        ClassLoader loader = BuiltInRegistries.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String name : entriesUnder(root)) {
                    int slash = name.indexOf('/');
                    if (slash < 0 || !name.startsWith("/" + kind + "/", slash) || !name.endsWith(".json")) continue;
                    ResourceLocation id = ResourceLocation.tryParse(name.substring(0, slash) + ":"
                            + name.substring(slash + kind.length() + 2, name.length() - 5));
                    if (id == null) continue;
                    try (InputStream in = loader.getResourceAsStream("data/" + name)) {
                        if (in != null) out.put(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read data/*/" + kind + " files", e);
        }
        return out;
    }

    /** Paths (relative to the data folder) of the files under one classpath data folder, in a directory or a jar. */
    private static List<String> entriesUnder(URL root) throws IOException {
        List<String> out = new ArrayList<>();
        if ("file".equals(root.getProtocol())) {
            try {
                Path base = Path.of(root.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(Files::isRegularFile).forEach(f -> out.add(base.relativize(f).toString().replace('\\', '/')));
                }
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else if (root.openConnection() instanceof JarURLConnection jar) {
            try (JarFile file = new JarFile(jar.getJarFileURL().getPath())) {
                file.stream().map(JarEntry::getName).filter(n -> n.startsWith("data/") && !n.endsWith("/"))
                        .forEach(n -> out.add(n.substring("data/".length())));
            }
        }
        return out;
    }

    /** The vanilla biomes the stand-ins name (precipitation, temperature, downfall), then each data/<ns>/worldgen/biome/<path>.json on the classpath. */
    private static void fillBiomes(Registry<Biome> biomes) {
        // Only these thirteen biomes plus the classpath files exist here, each with just
        // precipitation, temperature and downfall; Minecraft's biome also carries effects, spawns,
        // carvers and features, and its vanilla data pack supplies every vanilla biome.
        Object[][] rows = {
                {Biomes.PLAINS, true, 0.8F, 0.4F}, {Biomes.NETHER_WASTES, false, 2.0F, 0.0F}, {Biomes.THE_END, false, 0.5F, 0.5F},
                {Biomes.BIRCH_FOREST, true, 0.6F, 0.6F}, {Biomes.CHERRY_GROVE, true, 0.5F, 0.8F}, {Biomes.DARK_FOREST, true, 0.7F, 0.8F},
                {Biomes.FLOWER_FOREST, true, 0.7F, 0.8F}, {Biomes.GROVE, true, -0.2F, 0.8F}, {Biomes.MANGROVE_SWAMP, true, 0.8F, 0.9F},
                {Biomes.MEADOW, true, 0.5F, 0.8F}, {Biomes.OLD_GROWTH_BIRCH_FOREST, true, 0.6F, 0.6F}, {Biomes.SNOWY_PLAINS, true, 0.0F, 0.5F},
                {Biomes.SWAMP, true, 0.8F, 0.9F}};
        for (Object[] r : rows) {
            biomes.registerValue((ResourceKey<Biome>) r[0], new Biome((Boolean) r[1], (Float) r[2], (Float) r[3]));
        }
        dataFiles("worldgen/biome").forEach((id, json) -> {
            if (!biomes.containsKey(id)) {
                Registry.register(biomes, id, new Biome(json.get("has_precipitation").getAsBoolean(), json.get("temperature").getAsFloat(),
                        json.get("downfall").getAsFloat()));
            }
        });
    }

    /** The registry a key names; one not made yet is made on first ask (listed in REGISTRY unless a data pack fills it in Minecraft; data-pack ones start with the vanilla and classpath entries). */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        // Any key not made yet gets a new registry, so an unknown or mistyped key yields an empty
        // registry instead of an error. Lookup, creation and filling all run under the ALL lock,
        // so a data-pack registry is filled only once.
        synchronized (ALL) {
            MappedRegistry<?> found = ALL.get(key.location());
            if (found != null) return (Registry<T>) found;
            Registry<T> made = create((ResourceKey<Registry<T>>) key, null);
            fillDataRegistry(made);
            return made;
        }
    }
}
