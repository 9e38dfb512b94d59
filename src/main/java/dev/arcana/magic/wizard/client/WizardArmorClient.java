/*
 * Registers the client hooks for the wizard armor and keeps one WizardArmorLook per wearer.
 * layers() puts a WizardArmorLayer on player and humanoid renderers. extensions() gives the four
 * armor pieces an empty vanilla armor model, so only that layer draws them. During rendering, the
 * layer calls look(), which creates or reuses a look keyed by entity id and stamps it with the
 * current tick count. tick() advances that count, drops stale looks and ticks the rest, and the
 * map is cleared when the level changes or the player logs out.
 */
package dev.arcana.magic.wizard.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/// Client side wiring for the wizard armor model. Per wearer animation state lives in
/// {@link WizardArmorLook}.
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WizardArmorClient {

    private WizardArmorClient() {
    }

    /// Adds the wizard armor layer to every player skin renderer and to every living
    /// entity renderer with a humanoid model.
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Skins that have no renderer are skipped.
        for (PlayerSkin.Model type : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(type);
            if (renderer != null) {
                attach(renderer);
            }
        }
        // Only humanoid models qualify, because the layer places each anchor on the head, body,
        // arm or leg part of a HumanoidModel.
        for (EntityType<?> type : event.getEntityTypes()) {
            if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> renderer
                    && renderer.getModel() instanceof HumanoidModel<?>) {
                attach(renderer);
            }
        }
    }

    /**
     * The raw type lets one method take renderers of any generic entity and model types, including
     * the player renderers above.
     */
    private static void attach(LivingEntityRenderer renderer) {
        renderer.addLayer(new WizardArmorLayer<>(renderer));
    }

    /// Armor model that draws nothing, so the vanilla armor pass leaves our pieces to
    /// the wizard armor layer.
    private static final Model NOTHING = new Model(RenderType::entityCutoutNoCull) {
        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        }
    };

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        // The four armor slots are collected in order so that a single extension object is
        // registered for all four pieces at once.
        Item[] pieces = new Item[4];
        int index = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            pieces[index++] = WizardArmor.piece(slot);
        }
        event.registerItem(new IClientItemExtensions() {
            @Override
            public Model getGenericArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // The same empty model is returned for every wearer and slot, so the vanilla armor
                // pass draws no geometry for these items.
                return NOTHING;
            }
        }, pieces);
    }

    /// Hides the jacket, sleeve and trouser skin layers under a worn robe or leggings.
    @SubscribeEvent
    public static void skinLayers(RenderPlayerEvent.Pre event) {
        Guard.run("Wizard armor", () -> {
            // The layer also skips first person passes, so the skin overlays stay visible there.
            if (FirstPersonMode.isFirstPersonPass()) {
                return;
            }
            Player player = event.getEntity();
            PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
            // Only the overlay parts are hidden; the layer checks the visibility of the head,
            // body, arm and leg parts, so the armor itself still draws.
            if (WizardArmor.worn(player, EquipmentSlot.CHEST)) {
                model.jacket.visible = false;
                model.leftSleeve.visible = false;
                model.rightSleeve.visible = false;
            }
            if (WizardArmor.worn(player, EquipmentSlot.LEGS)) {
                model.leftPants.visible = false;
                model.rightPants.visible = false;
            }
        });
    }

    /**
     * Entity ids can be reused by a new entity, which is why look() also compares the stored
     * wearer object.
     */
    private static final Map<Integer, WizardArmorLook> looks = new HashMap<>();
    private static ClientLevel level;
    private static long ticks;

    /**
     * Returns the cached look, or replaces it when the id now belongs to a different entity
     * object. Stamping seen with the current tick count keeps the look alive through tick()'s
     * eviction.
     */
    static WizardArmorLook look(LivingEntity wearer) {
        WizardArmorLook look = looks.get(wearer.getId());
        if (look == null || look.wearer != wearer) {
            look = new WizardArmorLook(wearer);
            looks.put(wearer.getId(), look);
        }
        look.seen = ticks;
        return look;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Wizard armor", () -> {
            Minecraft mc = Minecraft.getInstance();
            // Looks from an old level refer to its entities, so all of them are dropped when the
            // level changes, including when it becomes null.
            if (mc.level != level) {
                looks.clear();
                level = mc.level;
            }
            // While paused, ticks does not advance, so no look ages out and the smoothed values
            // freeze.
            if (level == null || mc.isPaused()) {
                return;
            }
            ticks++;
            // Drop looks whose wearer is gone or has not been drawn for 100 ticks.
            looks.values().removeIf(look -> look.wearer.isRemoved() || ticks - look.seen > 100);
            // Ticking runs after eviction, so only looks that were kept get updated.
            for (WizardArmorLook look : looks.values()) {
                look.tick();
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        looks.clear();
        // Resetting level means the first tick in the next world sees a mismatch and clears again,
        // which does no harm on an empty map.
        level = null;
    }

    /// Reports how many looks are tracked, how many layer draws happened, and the robe's
    /// tooltip lines in English.
    public static Map<String, Object> debug() {
        // The LinkedHashMap keeps the keys in the order looks, drawn, tooltip.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("looks", looks.size());
        out.put("drawn", drawn);
        Minecraft mc = Minecraft.getInstance();
        Item robe = WizardArmor.piece(EquipmentSlot.CHEST);
        // The tooltip needs a level for its context and a resolved robe item, so it is left out
        // otherwise.
        if (mc.level != null && robe != null) {
            out.put("tooltip", new ItemStack(robe)
                    .getTooltipLines(Item.TooltipContext.of(mc.level), mc.player, TooltipFlag.NORMAL).stream()
                    .map(ArcanaText::english)
                    .toList());
        }
        return out;
    }

    /**
     * Incremented by the layer once per draw that gets past its early returns, and read by
     * debug().
     */
    static int drawn;
}
