/*
 * Adds at most one demon spirit to loot rolled from the vanilla chest tables listed in CHANCES.
 * The codec is registered as a global loot modifier serializer under the demon_spirit id. Each
 * time a loot table is rolled, doApply looks up the table's chance, passes it through Sins.rare
 * and rolls the context's random.
 */
package dev.arcana.magic.eyes;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.sins.Sins;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * A global loot modifier that may add a demon spirit to a few vanilla chests.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeLoot extends LootModifier {
    /** Vanilla chest loot table path -> chance, before {@link Sins#rare} adjusts it. */
    public static final Map<String, Double> CHANCES = Map.of(
            "chests/nether_bridge", 0.02,
            "chests/ancient_city", 0.01,
            "chests/end_city_treasure", 0.03);

    /**
     * The codec reads only the loot conditions that codecStart supplies; the modifier has no other
     * settings.
     */
    public static final MapCodec<EyeLoot> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
            .apply(instance, EyeLoot::new));

    public EyeLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return (MapCodec<? extends IGlobalLootModifier>) (MapCodec<?>) CODEC;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                helper -> helper.register(MagicContent.id("demon_spirit"), CODEC));
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        var id = context.getQueriedLootTableId();
        // Checking the namespace stops a modded table with the same path, such as one ending in
        // chests/ancient_city, from matching CHANCES.
        if (id == null || !id.getNamespace().equals("minecraft")) {
            return loot;
        }
        Double chance = CHANCES.get(id.getPath());
        // Tables not in CHANCES, or a missing spirit item, leave the loot untouched.
        if (chance == null || EyeContent.spirit() == null) {
            return loot;
        }
        // For example, end_city_treasure starts at 0.03, so if that value is left unchanged, a
        // nextDouble below it adds one spirit in about 3 of 100 rolls.
        if (context.getRandom().nextDouble() < Sins.rare(context, chance)) {
            loot.add(new ItemStack(EyeContent.spirit()));
        }
        return loot;
    }
}
