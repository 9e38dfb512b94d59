/*
 * Wires the PAL animation service to the Photon effect service during client setup and holds the
 * resulting bindings. The effect service gets the animation service as its bone source before the
 * bindings are built. bindings() throws until that queued setup work has run.
 */
package dev.arcana.integration;

import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.vfx.photon.PhotonVFXService;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Composition root for PAL playback and Photon effect service. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ClientPresentationBridge {
	private static AnimationVFXBindings bindings;

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> {
			PhotonVFXService.INSTANCE.setBoneSource(PalAnimationService.INSTANCE);
			bindings = new AnimationVFXBindings(PalAnimationService.INSTANCE, PhotonVFXService.INSTANCE);
		});
	}

	public static AnimationVFXBindings bindings() {
		if (bindings == null) throw new IllegalStateException("Client presentation bridge is not initialized");
		return bindings;
	}
}
