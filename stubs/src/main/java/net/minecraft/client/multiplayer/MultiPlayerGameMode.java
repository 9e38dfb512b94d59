// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode and the actions the client asks the server for.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public boolean canHurtPlayer() {
        return localPlayerMode.isSurvival();
    }

    /** Breaks the block in the client's level (the server does the same when told). */
    public boolean destroyBlock(BlockPos pos) {
        if (minecraft.level == null || minecraft.player == null) return false;
        return minecraft.level.destroyBlock(pos, false, minecraft.player);
    }

    /**
     * A left click on a block: NeoForge's LeftClickBlock here too; in creative, or when one tick's progress does it, the
     * block breaks in the client's level at once, else the breaking starts; the server is told (START_DESTROY_BLOCK).
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        // Minecraft first returns false for a block the game mode may not break or one outside the
        // world border; this stub skips both checks and always returns true.
        LocalPlayer player = minecraft.player;
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START));
        BlockState state = minecraft.level.getBlockState(pos);
        if (!click.isCanceled()) {
            if (localPlayerMode.isCreative() || !state.isAir() && state.getDestroyProgress(player, minecraft.level, pos) >= 1.0F) {
                if (click.getUseItem() != TriState.FALSE) destroyBlock(pos);
            } else {
                destroyBlockPos = pos;
            }
        }
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
        return true;
    }

    /** The attack key let go while breaking a block: the server is told the breaking stopped. */
    public void stopDestroyBlock() {
        if (destroyBlockPos != null) connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN));
        destroyBlockPos = null;
    }

    public boolean isDestroying() {
        return destroyBlockPos != null;
    }

    /**
     * A right click on a block, as the server does it (NeoForge's RightClickBlock, the block used with and without the
     * item, else the item on it), run in the client's level first; then the server is told.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = performUseItemOn(player, hand, hit);
        connection.send(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        // Minecraft also returns FAIL for a block outside the world border; this stub has no such
        // check.
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock click = CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (click.isCanceled()) return click.getCancellationResult();
        boolean sneakPast = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (click.getUseBlock() == TriState.TRUE || click.getUseBlock() != TriState.FALSE && !sneakPast) {
            BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
            ItemInteractionResult withItem = state.useItemOn(stack, minecraft.level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(minecraft.level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || click.getUseItem() == TriState.FALSE || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult used = stack.getItem().useOn(new UseOnContext(player, hand, hit));
        if (localPlayerMode.isCreative()) stack.setCount(count);
        return used;
    }

    /**
     * A right click in the air: NeoForge's RightClickItem here too (cancelled: its cancellation result), else the held
     * item's use, whose resulting stack takes the hand's place; then the server is told.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = player.getCooldowns().isOnCooldown(stack.getItem()) ? InteractionResult.PASS : CommonHooks.onItemRightClick(player, hand);
        if (result == null) {
            InteractionResultHolder<ItemStack> used = stack.use(minecraft.level, player, hand);
            if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
            result = used.getResult();
        }
        connection.send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        return result;
    }

    /** A right click on an entity: the server is told; here the player's interactOn runs too. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        // Minecraft first sends the selected hotbar slot if it changed; this stub does not, here
        // or in interactAt and attack.
        connection.send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand));
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : player.interactOn(target, hand);
    }

    /** A right click at a point of an entity: the server is told (the point relative to the entity); here NeoForge's EntityInteractSpecific runs too. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 at = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        connection.send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand, at));
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult cancelled = CommonHooks.onInteractEntityAt(player, target, at, hand);
        // With no cancelling handler, Minecraft goes on to the target's interactAt; this stub
        // gives PASS.
        return cancelled != null ? cancelled : InteractionResult.PASS;
    }

    /** An attack on an entity: the server is told; here the player's attack runs too (NeoForge's AttackEntityEvent). */
    public void attack(Player player, Entity target) {
        connection.send(ServerboundInteractPacket.createAttackPacket(target, player.isShiftKeyDown()));
        if (localPlayerMode == GameType.SPECTATOR) return;
        player.attack(target);
        player.resetAttackStrengthTicker();
    }

    /** Presses a button of the open container menu: the server runs the menu's clickMenuButton. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }
}
