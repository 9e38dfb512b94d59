/*
 * Registers the scouter item and its sounds and puts the item in the arcana creative tab. The
 * sound holders are deferred references made from ids when the class loads, and they resolve once
 * the register handler adds matching sound events. That handler also stores the new item in
 * Scouter.item, which stays null until the item registry event runs.
 */
package dev.arcana.magic.scouter;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the scouter item, its sounds (all variable range) and its creative tab entry. */
@EventBusSubscriber(modid = "arcana")
public final class ScouterContent
{
	/**
	 * Every name a holder below refers to must appear here; otherwise the holder's id is never
	 * registered and cannot resolve.
	 */
	public static final List<String> SOUNDS = List.of("scouter_click",
			"scouter_power_on", "scouter_power_off", "scouter_beep",
			"scouter_alarm", "scouter_pop", "scouter_shatter",
			"scouter_fizz", "scouter_equip");

	public static final Holder<SoundEvent> CLICK = sound("scouter_click"),
			POWER_ON = sound("scouter_power_on"),
			POWER_OFF = sound("scouter_power_off"), BEEP = sound("scouter_beep"),
			ALARM = sound("scouter_alarm"), POP = sound("scouter_pop"),
			SHATTER = sound("scouter_shatter"), FIZZ = sound("scouter_fizz"),
			EQUIP = sound("scouter_equip");

	private ScouterContent()
	{
	}

	private static Holder<SoundEvent> sound(String name)
	{
		return DeferredHolder.create(Registries.SOUND_EVENT,
				MagicContent.id(name));
	}

	@SubscribeEvent
	public static void register(RegisterEvent event)
	{
		event.register(Registries.ITEM, helper -> {
			Scouter.item = new ScouterItem();
			helper.register(MagicContent.id("scouter"), Scouter.item);
		});
		event.register(Registries.SOUND_EVENT, helper -> {
			for (String name : SOUNDS)
				helper.register(MagicContent.id(name),
						SoundEvent.createVariableRangeEvent(MagicContent.id(name)));
		});
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event)
	{
		// The null check skips the entry if the tab is built before item registration has set the
		// item.
		if (event.getTabKey().location().equals(MagicContent.id("arcana"))
				&& Scouter.item != null)
			event.accept(Scouter.item);
	}
}
