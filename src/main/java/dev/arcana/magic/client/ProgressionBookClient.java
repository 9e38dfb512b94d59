package dev.arcana.magic.client;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicContent;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Rebuilds the book section of the arcana creative tab: the registered book and tome items
 * (except the primer) are removed, and a spell book is added for every spell in the catalog
 * that is not a unique rebirth spell.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ProgressionBookClient {
	private ProgressionBookClient() {
	}

	/**
	 * LOWEST priority makes this run after other listeners have filled the tab, so their book
	 * entries are already present to be removed.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void creative(final BuildCreativeModeTabContentsEvent event) {
		if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) {
			return;
		}
		// The entries are copied first because event.remove changes the collection that is being
		// iterated.
		for (final ItemStack stack : new ArrayList<>(event.getParentEntries())) {
			final ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
			// Every book_ item and every tome_ item except tome_primer is removed. A namespace
			// other than arcana is never touched.
			if (id.getNamespace().equals("arcana")
					&& (id.getPath().startsWith("book_")
					|| id.getPath().startsWith("tome_") && !id.getPath().equals("tome_primer"))) {
				event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			}
		}
		for (final MagicCatalog.Spell spell : MagicClient.INSTANCE.catalog().spells()) {
			if (!RebirthUnique.isUniqueSpell(spell.id())) {
				// One book per catalog spell is added, in catalog order; unique rebirth spells get
				// none.
				event.accept(SpellBooks.stack(spell));
			}
		}
	}
}
