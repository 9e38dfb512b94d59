/*
 * Creates the pocket menu type inside the menu registry event and registers it under
 * arcana:pocket_dimension. It is built from PocketMenu's buffer constructor, which lets clients
 * open the menu from extra data sent by the server. TYPE stays null until this runs.
 */
package dev.arcana.magic.pocket;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

/// Registers the pocket storage menu type.
@EventBusSubscriber(modid = "arcana")
public final class PocketMenus {
	public static MenuType<PocketMenu> TYPE;

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.MENU, helper -> {
			TYPE = IMenuTypeExtension.create(PocketMenu::new);
			helper.register(ResourceLocation.fromNamespaceAndPath("arcana", "pocket_dimension"), TYPE);
		});
	}
}
