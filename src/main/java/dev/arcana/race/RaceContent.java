/*
 * Registers the race evolution items and the blood item with the item registry and lists them in
 * the arcana creative tab. The registration handler fills the static blood field and the ITEMS
 * map, so blood() and item() return null until that event has run. The creative-tab handler reads
 * the same state afterwards.
 */
package dev.arcana.race;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class RaceContent {
	private RaceContent() {
	}

	/**
	 * Set only inside the item registration callback and kept apart from ITEMS, so
	 * item("amys_blood") returns null and callers use blood() instead.
	 */
	private static AmysBloodItem blood;

	/**
	 * Keeps insertion order, so the creative tab shows items in registration order; keys are bare
	 * ids without a namespace.
	 */
	private static final java.util.Map<String, Item> ITEMS = new java.util.LinkedHashMap<>();

	public static AmysBloodItem blood() {
		return blood;
	}

	public static Item item(final String id) {
		return ITEMS.get(id);
	}

	@SubscribeEvent
	public static void register(final RegisterEvent event) {
		event.register(Registries.ITEM, helper -> {
			blood = new AmysBloodItem();
			helper.register(MagicContent.id("amys_blood"), blood);
			add(helper, "spirit_catnip", new RaceEvolutionItem("Catkin evolution: Nekomata (nine needed)", "Dropped now and then by the Spirit Realm's spirits.", 16));
			add(helper, "rusted_scroom_key", new RaceEvolutionItem("Scroom evolution: Metascroom", "Rarely found in the ominous vaults of trial chambers.", 1));
			add(helper, "heart_of_the_mountain", new RaceEvolutionItem("Golem evolution: Titan (five needed)", "Rarely found in ancient city chests.", 16));
			add(helper, "siren_pearl", new RaceEvolutionItem("Mermaid evolution: Siren (five needed)", "Rarely found in buried treasure.", 16));
			add(helper, "alpha_heart", new RaceEvolutionItem("Wolfkin evolution: Werewolf", "Torn from the Alpha Dire Wolf.", 1));
			add(helper, "fae_lantern", new RaceEvolutionItem("Fairy evolution: Fae Monarch", "Found in woodland mansions, and rarely in jungle temples.", 1));
		});
	}

	private static void add(final RegisterEvent.RegisterHelper<Item> helper, final String id, final Item item) {
		helper.register(MagicContent.id(id), item);
		ITEMS.put(id, item);
	}

	@SubscribeEvent
	public static void creative(final BuildCreativeModeTabContentsEvent event) {
		// Other tabs are ignored; the blood item is added before the map items.
		if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) {
			return;
		}
		if (blood != null) {
			event.accept(blood);
		}
		ITEMS.values().forEach(event::accept);
	}
}
