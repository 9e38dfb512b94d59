/*
 * Global loot modifier that adds study rewards to vanilla mob loot when a player dealt the last
 * damage. doApply keeps only minecraft tables, a present entity that is not an owned summon, and a
 * known player, then may add a caster spell book, stops after a heart roll for blazes, and
 * otherwise picks a spell pool by table path and entity type. Wardens also pass a per-player
 * cooldown and, when it allows, add a mastery codex and charged ward core. The codec carries only
 * the loot conditions, and register binds it under the mob_study id.
 */
package dev.arcana.magic.progression;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mobspells.MobCasters;
import dev.arcana.magic.ritual.RitualContent;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.SummonAction;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Global loot modifier for vanilla mobs killed by a player: spell books from casters, blaze hearts,
 * and spell pools for witches, evokers and wardens.
 */
@EventBusSubscriber(modid = "arcana")
public final class MobStudyLoot extends LootModifier {
    /** Chance for a blaze to drop a heart. */
    public static final double BLAZE_HEART_CHANCE = 0.02;

    /** Witch pool: mostly low-circle spells. */
    public static final ProgressionLoot.Pool WITCH = new ProgressionLoot.Pool(0.1, new int[] {60, 30, 10, 0, 0, 0, 0},
            Set.of(), false);

    /** Evoker pool: mostly mid-circle spells. */
    public static final ProgressionLoot.Pool EVOKER = new ProgressionLoot.Pool(0.20, new int[] {0, 25, 65, 10, 0, 0, 0},
            Set.of(), false);

    /** Warden pool: high-circle spells, always rolled. */
    public static final ProgressionLoot.Pool WARDEN = new ProgressionLoot.Pool(1.0, new int[] {0, 0, 0, 70, 28, 2, 0},
            Set.of(), true);

    /**
     * The codec holds only the inherited conditions; the pools and chances are constants, not
     * data.
     */
    public static final MapCodec<MobStudyLoot> CODEC = RecordCodecBuilder.mapCodec(
            i -> codecStart(i).apply(i, MobStudyLoot::new));

    public MobStudyLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    /**
     * Registers the codec as a loot modifier serializer under MagicContent.id("mob_study") so data
     * files can refer to it.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(
                NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                helper -> helper.register(MagicContent.id("mob_study"), CODEC));
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        // Non-vanilla tables and tables without an id pass through unchanged.
        if (table == null || !table.getNamespace().equals("minecraft")) return loot;
        Entity entity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        Player studied = context.getParamOrNull(LootContextParams.LAST_DAMAGE_PLAYER);
        // Owned summons and kills without a last-damaging player get no extra loot.
        if (entity == null || SummonAction.owned(entity) || studied == null) return loot;
        RandomSource random = context.getRandom();
        // The 10% book roll applies only when the table is the entity's own default loot table, so
        // other tables queried for the same entity add no book.
        if (table.equals(entity.getType().getDefaultLootTable().location())
                && MobCasters.caster(entity) != null && random.nextDouble() < 0.1) {
            ItemStack stack = MobCasters.book(entity, random);
            if (!stack.isEmpty()) loot.add(stack);
        }
        // Blazes return right after the 2% heart roll, so they never reach the spell pools.
        if (table.getPath().equals("entities/blaze") && entity.getType() == EntityType.BLAZE) {
            if (random.nextDouble() < BLAZE_HEART_CHANCE) {
                loot.add(new ItemStack(RitualContent.HEART));
            }
            return loot;
        }
        // Table path and entity type must both match, so a witch table used for another entity
        // picks no pool.
        ProgressionLoot.Pool pool = table.getPath().equals("entities/witch") && entity.getType() == EntityType.WITCH ? WITCH
                : table.getPath().equals("entities/evoker") && entity.getType() == EntityType.EVOKER ? EVOKER
                : table.getPath().equals("entities/warden") && entity.getType() == EntityType.WARDEN ? WARDEN
                : null;
        // The warden cooldown is claimed before the chance roll; a refused claim leaves only the
        // loot gathered so far.
        if (pool == WARDEN && !WardenRewardCooldown.claim(context.getLevel(), studied.getUUID())) return loot;
        // Pool chance is a per-kill roll: witches 10%, evokers 20%, wardens always, since
        // nextDouble is below 1.0.
        if (pool == null || random.nextDouble() >= pool.chance()) return loot;
        // choose may find no spell; the book is then skipped but the warden extras are still
        // added.
        MagicCatalog.Spell spell = ProgressionLoot.choose(pool, MagicCatalog.INSTANCE.data(), random);
        if (spell != null) loot.add(SpellBooks.stack(spell));
        if (pool == WARDEN) {
            // Wardens also leave a mastery codex and a charged ward core.
            loot.add(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("mastery_codex"))));
            loot.add(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("charged_ward_core"))));
        }
        return loot;
    }
}
