// Stand-in for Minecraft's BuiltInRegistries: the game's registries, map-backed, filled by the loader's RegisterEvent.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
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

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();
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

    private BuiltInRegistries() {}

    /** Loads the vanilla content into the registries (items, sounds, particles, data components, entity types, effects). */
    public static void bootStrap() {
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
        REGISTRY.registerValue(ResourceKey.create(REGISTRY.key(), key.location()), registry);
        return registry;
    }

    /** Data-driven registries start with the vanilla entries the stand-ins know. */
    @SuppressWarnings("unchecked")
    private static void fillDataRegistry(Registry<?> registry) {
        if (registry.key() == Registries.ENCHANTMENT) {
            net.minecraft.world.item.enchantment.Enchantments.bootstrap((Registry<net.minecraft.world.item.enchantment.Enchantment>) registry);
        } else if (registry.key() == Registries.CHAT_TYPE) {
            net.minecraft.network.chat.ChatType.bootstrap((Registry<net.minecraft.network.chat.ChatType>) registry);
        } else if (registry.key() == Registries.DAMAGE_TYPE) {
            net.minecraft.world.damagesource.DamageTypes.bootstrap((Registry<net.minecraft.world.damagesource.DamageType>) registry);
        } else if (registry.key() == Registries.WORLD_PRESET) {
            Registry<WorldPreset> presets = (Registry<WorldPreset>) registry;
            Registry.register(presets, ResourceLocation.withDefaultNamespace("normal"), new WorldPreset(false));
            Registry.register(presets, ResourceLocation.withDefaultNamespace("flat"), new WorldPreset(true));
        } else if (registry.key() == Registries.BIOME) {
            fillBiomes((Registry<Biome>) registry);
        }
    }

    /** The vanilla biomes the stand-ins name: precipitation, temperature, downfall. */
    private static void fillBiomes(Registry<Biome> biomes) {
        Object[][] rows = {
                {Biomes.PLAINS, true, 0.8F, 0.4F}, {Biomes.NETHER_WASTES, false, 2.0F, 0.0F}, {Biomes.THE_END, false, 0.5F, 0.5F},
                {Biomes.BIRCH_FOREST, true, 0.6F, 0.6F}, {Biomes.CHERRY_GROVE, true, 0.5F, 0.8F}, {Biomes.DARK_FOREST, true, 0.7F, 0.8F},
                {Biomes.FLOWER_FOREST, true, 0.7F, 0.8F}, {Biomes.GROVE, true, -0.2F, 0.8F}, {Biomes.MANGROVE_SWAMP, true, 0.8F, 0.9F},
                {Biomes.MEADOW, true, 0.5F, 0.8F}, {Biomes.OLD_GROWTH_BIRCH_FOREST, true, 0.6F, 0.6F}, {Biomes.SNOWY_PLAINS, true, 0.0F, 0.5F},
                {Biomes.SWAMP, true, 0.8F, 0.9F}};
        for (Object[] r : rows) {
            biomes.registerValue((ResourceKey<Biome>) r[0], new Biome((Boolean) r[1], (Float) r[2], (Float) r[3]));
        }
    }

    /** The registry a key names; one not made yet (a data-driven one such as damage types) is made empty on first ask. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        synchronized (ALL) {
            MappedRegistry<?> found = ALL.get(key.location());
            if (found != null) return (Registry<T>) found;
            Registry<T> made = create((ResourceKey<Registry<T>>) key, null);
            fillDataRegistry(made);
            return made;
        }
    }
}
