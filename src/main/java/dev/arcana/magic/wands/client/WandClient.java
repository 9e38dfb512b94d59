/*
 * Client-side registration for wands. During model registration it checks, for each wand and each
 * part name in WandRenderer.PARTS, whether a model file exists, and registers only those it finds.
 * WandRenderer then skips any part whose model is missing. It also registers one shared set of
 * item extensions for every item in WandContent.ALL. These send item rendering to the single
 * WandRenderer and the first-person hand transform to WandPoses.firstPerson.
 */
package dev.arcana.magic.wands.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.wands.WandContent;
import dev.arcana.magic.wands.WandItem;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-only wiring: the wand part models and the item render extensions. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WandClient {
    private WandClient() {
    }

    /** Registers every wand part model that has a model file. */
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        Guard.run("Wands (effects)", () -> {
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            for (WandItem wand : WandContent.ALL) {
                for (String part : WandRenderer.PARTS) {
                    // Not every wand has every part.
                    if (resources.getResource(ResourceLocation.fromNamespaceAndPath("arcana",
                            "models/item/wand/" + wand.id() + "_" + part + ".json")).isPresent()) {
                        event.register(WandRenderer.model(wand.id(), part));
                    }
                }
            }
        });
    }

    /** Custom item renderer and first-person hand transform for all wands. */
    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        // A single extension object serves every wand item passed in the array below.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // WandRenderer.get creates the renderer on first call and returns that same
                // instance afterwards.
                return WandRenderer.get();
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                                                   ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
                // The returned flag comes straight from firstPerson, which decides whether the
                // default hand transform is replaced.
                return WandPoses.firstPerson(pose, player, arm, stack, partialTick, equipProcess, swingProcess);
            }
        }, WandContent.ALL.toArray(Item[]::new));
    }
}
