// Stand-in for Minecraft's ItemInHandRenderer: draws a held item through the item renderer, and each tick follows which items the first-person hands show (lowered and raised again when the held item changes).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;

public class ItemInHandRenderer {
    private static final float HAND_STEP = 0.4F;
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;
    private float mainHandHeight;
    private float offHandHeight;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.itemRenderer = itemRenderer;
    }

    /** A hand whose shown item is to be re-equipped sinks; otherwise it rises a sunk hand takes up the held item. */
    public void tick() {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (ItemStack.matches(mainHandItem, main)) mainHandItem = main;
        if (ItemStack.matches(offHandItem, off)) offHandItem = off;
        boolean lowerMain = ClientHooks.shouldCauseReequipAnimation(mainHandItem, main, player.getInventory().selected);
        boolean lowerOff = ClientHooks.shouldCauseReequipAnimation(offHandItem, off, -1);
        // The main hand rises to 1 here, while the game raises it only to the cube of the player's
        // attack strength scale.
        mainHandHeight = Mth.approach(mainHandHeight, lowerMain ? 0.0F : 1.0F, HAND_STEP);
        offHandHeight = Mth.approach(offHandHeight, lowerOff ? 0.0F : 1.0F, HAND_STEP);
        if (mainHandHeight < 0.1F) mainHandItem = main;
        if (offHandHeight < 0.1F) offHandItem = off;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        if (stack.isEmpty()) return;
        itemRenderer.renderStatic(entity, stack, context, leftHand, pose, buffers, entity.level(), packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, entity.getId() + context.ordinal());
    }
}
