// Stand-in for NeoForge's CommonHooks: more calls game code makes to fire NeoForge's events and apply their outcome.
package net.neoforged.neoforge.common;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class CommonHooks {
    // The global loot modifiers of the last data reload (NeoForge adds the manager to every AddReloadListenerEvent).
    private static net.neoforged.neoforge.common.loot.LootModifierManager lootModifiers;

    public static void setLootModifierManager(net.neoforged.neoforge.common.loot.LootModifierManager manager) {
        lootModifiers = manager;
    }

    // Runs a table's rolled loot through every global loot modifier, in the order the data lists them.
    public static it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> modifyLoot(it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> loot, net.minecraft.world.level.storage.loot.LootContext context) {
        if (lootModifiers == null) return loot;
        for (var modifier : lootModifiers.getAllLootMods()) loot = modifier.apply(loot, context);
        return loot;
    }

    // A handler may force or refuse the effect; otherwise the entity's own rules decide.
    public static boolean canMobEffectBeApplied(LivingEntity entity, MobEffectInstance effect, Entity source) {
        // The source is ignored here, unlike NeoForge, which passes it into the Applicable event.
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect));
        return switch (event.getResult()) {
            case APPLY -> true;
            case DO_NOT_APPLY -> false;
            case DEFAULT -> entity.canBeAffected(effect);
        };
    }

    public static void onPlayerEnchantItem(Player player, ItemStack enchantedItem, List<EnchantmentInstance> enchantments) {
        NeoForge.EVENT_BUS.post(new PlayerEnchantItemEvent(player, enchantedItem, enchantments));
    }

    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec));
    }

    // These three give the cancellation result when a handler cancelled the use, else null (the use goes on).
    public static net.minecraft.world.InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    public static net.minecraft.world.InteractionResult onInteractEntityAt(Player player, Entity entity, net.minecraft.world.phys.Vec3 localPos, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, localPos));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    public static net.minecraft.world.InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, entity));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    // The item entities a broken block drops go through NeoForge's BlockDropsEvent; unless it is cancelled they enter the level.
    public static void handleBlockDrops(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state,
            net.minecraft.world.level.block.entity.BlockEntity blockEntity, List<net.minecraft.world.entity.item.ItemEntity> drops, Entity breaker, ItemStack tool) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool)).isCanceled()) return;
        for (net.minecraft.world.entity.item.ItemEntity drop : drops) level.addFreshEntity(drop);
    }

    // True when the entity may travel to that dimension.
    public static boolean onTravelToDimension(Entity entity, ResourceKey<Level> dimension) {
        return !NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(entity, dimension)).isCanceled();
    }

    // Fires BreakEvent for a player about to break a block; it starts cancelled when the game mode forbids breaking.
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        // Unlike NeoForge, a held item that cannot attack the block does not start the event
        // cancelled. A cancelled break also sends no block update back to the client.
        if (gameType.isBlockPlacingRestricted() || player.isSpectator()) event.setCanceled(true);
        return NeoForge.EVENT_BUS.post(event);
    }
}
