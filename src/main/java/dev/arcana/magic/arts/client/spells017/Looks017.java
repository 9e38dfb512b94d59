/*
 * Hooks into client setup and binds five spell looks to the client arts table under consecutive
 * ids 1511 to 1515. The work is queued with enqueueWork, so the ArtsClient.look calls run after
 * setup dispatch rather than inside the event handler.
 */
package dev.arcana.magic.arts.client.spells017;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.divinebolt.client.DivineBoltLook;
import dev.arcana.magic.arts.judgement.client.JudgementCircleLook;
import dev.arcana.magic.arts.soulchain.client.SoulChainLook;
import dev.arcana.magic.eyes.client.IsolationLook;
import dev.arcana.magic.saint.client.RadiantLanceLook;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class Looks017 {
	private Looks017() {
	}

	@SubscribeEvent
	public static void setup(final FMLClientSetupEvent event) {
		// NeoForge runs enqueued work on the main thread, so the ArtsClient.look calls do not race
		// with other mods' parallel setup handlers.
		event.enqueueWork(() -> {
			ArtsClient.look(1511, new DivineBoltLook());
			ArtsClient.look(1512, new SoulChainLook());
			ArtsClient.look(1513, new JudgementCircleLook());
			ArtsClient.look(1514, new RadiantLanceLook());
			ArtsClient.look(1515, new IsolationLook());
		});
	}
}
