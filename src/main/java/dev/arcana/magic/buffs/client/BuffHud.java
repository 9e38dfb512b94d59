/*
 * Draws a panel on the right side of the screen for six blessing effects, showing a framed icon
 * and the remaining seconds for each, and changes how those effects appear elsewhere in the UI.
 * When extensions are registered, one shared client extension is attached to each listed effect
 * that the registry contains. That extension hides the vanilla status icon while the panel element
 * is shown, and writes the name and duration in inventory effect lists. The panel is added as a
 * GUI layer above the vanilla effects layer. The tooltip handler renames the first tooltip line
 * for any effect that BuffBalance.isBuff accepts.
 */
package dev.arcana.magic.buffs.client;

import dev.arcana.magic.buffs.BuffBalance;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.rifttravel.client.RiftCover;

import java.util.ArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BuffHud {
	/**
	 * kind is an index into both IDS and COLORS; effect is the player's matching instance.
	 */
	private record Active(int kind, MobEffectInstance effect) {}

	// Blessing effects shown in the panel, in display order. When the panel is
	// shown, the vanilla status icons for these effects are hidden.
	private static final String[] IDS = {"strength_buff", "defense_buff", "magicule_buff", "water_walk",
			"water_breathing", "feather_fall"};

	// Accent colours, one per entry of IDS.
	private static final int[] COLORS = {0xFFCC704D, 0xFF5998B7, 0xFF9981C5, 0xFF377E83, 0xFF40658F,
			0xFF52736C};

	private BuffHud() {
	}

	@SubscribeEvent
	public static void extensions(RegisterClientExtensionsEvent event) {
		// A single instance serves every listed effect, so its answers never depend on the effect
		// argument.
		IClientMobEffectExtensions ext = new IClientMobEffectExtensions() {
			@Override
			public boolean isVisibleInGui(MobEffectInstance effect) {
				// The vanilla icon is hidden while the panel element is shown, or while the rift
				// cover is past half opacity.
				return !HudLayout.shown(HudElements.BLESSING_EFFECTS) && !(RiftCover.cover() > 0.5f);
			}

			@Override
			public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen, GuiGraphics g, int l, int t, int z) {
				Minecraft mc = Minecraft.getInstance();
				// The name goes 28 px right and 6 px down from the entry's corner, with the
				// duration 10 px below it. Returning true tells the screen this text replaces its
				// own.
				g.drawString(mc.font, effect.getEffect().value().getDisplayName(), l + 28, t + 6, 0xFFE4DDD3, false);
				// Formatting the duration needs the level's tick rate, so with no level only the
				// name is drawn.
				if (mc.level != null)
					g.drawString(mc.font, MobEffectUtil.formatDuration(effect, 1f, mc.level.tickRateManager().tickrate()), l + 28, t + 16, 0xFF99929F, false);
				return true;
			}
		};
		for (String id : IDS) {
			MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.fromNamespaceAndPath("arcana", id));
			// Ids missing from the registry are skipped instead of registering a null effect.
			if (effect != null)
				event.registerMobEffect(ext, effect);
		}
	}

	@SubscribeEvent
	public static void layers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.EFFECTS, ResourceLocation.fromNamespaceAndPath("arcana", "blessing_effects"), BuffHud::render);
	}

	@SubscribeEvent
	public static void tooltips(GatherEffectScreenTooltipsEvent event) {
		MobEffectInstance effect = event.getEffectInstance();
		ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
		// The emptiness check keeps set(0) from throwing on an empty tooltip list.
		if (id != null && BuffBalance.isBuff(id.toString()) && !event.getTooltip().isEmpty())
			event.getTooltip().set(0, effect.getEffect().value().getDisplayName());
	}

	public static void render(GuiGraphics g, DeltaTracker partial) {
		Minecraft mc = Minecraft.getInstance();
		// Nothing is drawn without a player, with the GUI hidden, or when HudLayout reports a
		// blocking screen.
		if (mc.player == null || mc.options.hideGui || HudLayout.screenBlocks())
			return;
		var active = new ArrayList<Active>(IDS.length);
		// Iterating IDS in the outer loop orders rows by IDS, not by the player's effect order.
		// Effects with showIcon false are left out.
		for (int i = 0; i < IDS.length; i++) {
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath("arcana", IDS[i]);
			for (MobEffectInstance effect : mc.player.getActiveEffects()) {
				if (effect.showIcon() && id.equals(BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value())))
					active.add(new Active(i, effect));
			}
		}
		if (active.isEmpty())
			return;

		// The panel is 60 px wide and ends 5 px from the right edge.
		int x = g.guiWidth() - 65;
		// Rows are 24 px high on a 27 px pitch. For example, a 240 px screen with 3 rows gives
		// min(132, 240-36-81=123) = 123, so the panel bottom sits 36 px above the screen edge. The
		// top is never above 42.
		int y = Math.max(42, Math.min((int) (g.guiHeight() * 0.55), g.guiHeight() - 36 - active.size() * 27));
		// The height drops the trailing 3 px gap after the last row. Try-with-resources closes the
		// layout scope after drawing.
		try (var hud = HudLayout.at(g, HudElements.BLESSING_EFFECTS, x, y, 60, active.size() * 27 - 3)) {
			if (hud.shown()) for (Active active_ : active) {
			MobEffectInstance effect = active_.effect;
			// Ticks are rounded up to whole seconds, so 21 ticks gives (21+19)/20 = 2 and 0 ticks
			// gives 0.
			int seconds = Math.max(0, (effect.getDuration() + 19) / 20);
			String duration = effect.isInfiniteDuration() ? "∞" : seconds + "s";

			ArcanaDraw.frame(g, x, y, 60, 24, 0xEF100F19, 0xFF6E5A43);
			g.fill(x + 1, y + 5, x + 2, y + 19, COLORS[active_.kind]);
			// The whole texture (UV 0..1 of a 1x1 size) is scaled into an 18x18 square.
			g.blit(ResourceLocation.fromNamespaceAndPath("arcana", "textures/mob_effect/" + IDS[active_.kind] + ".png"), x + 4, y + 3, 18, 18, 0, 0, 1, 1, 1, 1);
			// Finite effects with 5 seconds or less left are drawn in a warning tint.
			g.drawString(mc.font, duration, x + 25, y + 8, seconds <= 5 && !effect.isInfiniteDuration() ? 0xFFD58996 : 0xFFE4DDD3, false);
			y += 27;
			}
		}
	}
}
