// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, how it breaks blocks (left clicks and the break itself) and uses them (right clicks).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private BlockPos destroyPos;
    private long destroyStart;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        player.onUpdateAbilities();
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    // A left click on a block (NeoForge's LeftClickBlock first; cancelled, nothing happens): in creative it breaks at once;
    // else it breaks at once if one tick's progress does it, or when the player stops after enough ticks.
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight) {
        PlayerInteractEvent.LeftClickBlock.Action clickAction = switch (action) {
            case START_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.START;
            case STOP_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.STOP;
            case ABORT_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.ABORT;
        };
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, clickAction));
        if (click.isCanceled() || pos.getY() >= maxBuildHeight || !player.canInteractWithBlock(pos, 1.0)) return;
        ServerLevel level = player.serverLevel();
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (isCreative()) {
                    destroyBlock(pos);
                    return;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) return;
                if (state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyBlock(pos);
                } else {
                    destroyPos = pos;
                    destroyStart = level.getGameTime();
                }
            }
            case STOP_DESTROY_BLOCK -> {
                if (pos.equals(destroyPos)) {
                    float done = level.getBlockState(pos).getDestroyProgress(player, level, pos) * (level.getGameTime() - destroyStart + 1);
                    destroyPos = null;
                    if (done >= 0.7F) destroyBlock(pos);
                }
            }
            case ABORT_DESTROY_BLOCK -> destroyPos = null;
        }
    }

    // A right click on a block (NeoForge's RightClickBlock first; cancelled, its cancellation result): unless the player
    // sneaks with something in hand, the block is used with the item, then (main hand) without it; else the item on it.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Minecraft lets a spectator open a block's menu, such as a chest's; this stub always
        // passes.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock click = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (click.isCanceled()) return click.getCancellationResult();
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean sneakPast = player.isSecondaryUseActive() && holding;
        if (click.getUseBlock() == TriState.TRUE || click.getUseBlock() != TriState.FALSE && !sneakPast) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || click.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult used = stack.getItem().useOn(new UseOnContext(player, hand, hit));
        if (isCreative()) stack.setCount(count);
        return used;
    }

    // A right click with the held item in the air (NeoForge's RightClickItem first; cancelled, its cancellation result): the
    // item's use, whose resulting stack takes the hand's place (in creative the count stays).
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResult cancelled = CommonHooks.onItemRightClick(player, hand);
        if (cancelled != null) return cancelled;
        int count = stack.getCount();
        net.minecraft.world.InteractionResultHolder<ItemStack> used = stack.use(level, player, hand);
        ItemStack result = used.getObject();
        if (result != stack) player.setItemInHand(hand, result);
        if (isCreative() && !result.isEmpty()) result.setCount(count);
        return used.getResult();
    }

    // The player breaks the block: NeoForge's break event may stop it; the block's hooks run and it drops when harvested.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) return false;
        if (state.getBlock() instanceof GameMasterBlock && !player.canUseGameMasterBlocks()) return false;
        if (net.neoforged.neoforge.common.CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem();
        boolean canHarvest = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        // Minecraft also wears the held tool (mineBlock) when a block is broken; this stub leaves
        // the tool unchanged.
        boolean removed = state.getBlock().onDestroyedByPlayer(state, level, pos, player, canHarvest, level.getFluidState(pos));
        if (removed && !isCreative() && canHarvest) {
            Block.dropResources(state, level, pos, blockEntity, player, tool.copy());
        }
        return removed;
    }
}
