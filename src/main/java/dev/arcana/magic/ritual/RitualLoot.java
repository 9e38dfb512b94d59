/*
 * A global loot modifier with a codec registered as "ritual_heart". For loot tables that pass
 * eligible, it draws once against HEART_CHANCE. On success it draws again to pick a uniformly
 * random heart type and appends one of that heart.
 */
package dev.arcana.magic.ritual;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.progression.ProgressionLoot;
import dev.arcana.magic.server.MagicContent;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Adds a random spirit heart to eligible vanilla chest loot. */
@EventBusSubscriber(modid = "arcana")
public final class RitualLoot extends LootModifier {
    /**
     * 0.0125 is 1 in 80.
     */
    public static final double HEART_CHANCE = 0.0125;
    /**
     * The codec carries only the base loot conditions.
     */
    public static final MapCodec<RitualLoot> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance, RitualLoot::new));

    public RitualLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override public MapCodec<? extends IGlobalLootModifier> codec() { return CODEC; }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, helper ->
                helper.register(MagicContent.id("ritual_heart"), CODEC));
    }

    /**
     * For example, "chests/simple_dungeon" qualifies if ProgressionLoot.policy returns a value for
     * it, while any path under "chests/trial_chambers/reward" never does.
     */
    public static boolean eligible(String namespace, String path) {
        return namespace.equals("minecraft") && path.startsWith("chests/")
                && ProgressionLoot.policy(path) != null && !path.startsWith("chests/trial_chambers/reward");
    }

    public static String chooseHeartType(RandomSource random) {
        var types = RitualContent.types();
        // Throws if RitualContent lists no types.
        if (types.isEmpty()) throw new IllegalStateException("No spirit heart types registered");
        return types.get(random.nextInt(types.size()));
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Tables with no queried id are left unchanged.
        var id = context.getQueriedLootTableId();
        if (id != null && eligible(id.getNamespace(), id.getPath())
                && context.getRandom().nextDouble() < HEART_CHANCE)
            loot.add(new ItemStack(RitualContent.item(chooseHeartType(context.getRandom()))));
        return loot;
    }
}
