package dev.arcana.magic.rebirth.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.magic.rebirth.RebirthBeat;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The ceremony's post-processing pass. After the level is drawn it runs the
 * rebirth post chain with a strength that eases toward a per-beat target.
 *
 * <p>Any failure tears the chain down and reports it; the chain is rebuilt
 * lazily on a later frame.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RebirthPost {
	public static final String FEATURE = "Rebirth (shader)";
	private static final ResourceLocation CHAIN =
			ResourceLocation.fromNamespaceAndPath("arcana", "shaders/post/rebirth.json");

	private static PostChain chain;
	private static int width, height;
	private static boolean drawn;
	private static float strength;

	private RebirthPost() {}

	/** True if the pass was drawn this frame. */
	public static boolean active() {
		return drawn;
	}

	/** Current strength 0..1, with values below 0.005 reported as 0. */
	public static float strength() {
		return strength < 0.005F ? 0.0F : strength;
	}

	/** 0 outside the ceremony, else the strength the current beat aims for,
	 *  shaped by the progress within that beat. */
	private static float target() {
		if (!RebirthClient.ceremonial()) return 0.0F;
		final RebirthBeat beat = RebirthClient.beat();
		final RebirthClient.Show show = RebirthClient.local();
		// Without a local show, progress is taken as halfway through the beat.
		final double w = show == null ? 0.5 : show.within(RebirthClient.clock());
		// Targets join up across beats: e.g. RISE ends at 0.50 where READING starts, and SHATTER
		// ends at 1.0 like EMPTINESS.
		final float raw = switch (beat) {
			case ANCHOR -> (float) (0.15 * w);
			case RISE -> (float) (0.15 + 0.35 * RebirthGeometry.smooth(w));
			case READING -> (float) (0.50 + 0.12 * w);
			case SHATTER -> (float) (0.62 + 0.38 * RebirthGeometry.easeIn(w));
			case EMPTINESS -> 1.0F;
			case NAMING -> (float) (1.0 - 0.55 * RebirthGeometry.smooth(w));
			case DESCENT -> (float) (0.45 * (1.0 - RebirthGeometry.smooth(w)));
		};
		return raw;
	}

	/** The beat's ordinal plus the progress within it, as a fractional value. */
	private static float beatValue() {
		final RebirthClient.Show show = RebirthClient.local();
		final RebirthBeat beat = RebirthClient.beat();
		// Example: halfway through the third beat gives 2.5, so the shader sees the beat and
		// progress in one value.
		return (float) beat.ordinal()
				+ (float) (show == null ? 0.5 : show.within(RebirthClient.clock()));
	}

	/** Runs after the whole level has been drawn. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(final RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		drawn = false;
		final Minecraft mc = Minecraft.getInstance();
		// Ease toward the target scaled by the tick delta; frozen while paused.
		final float goal = target();
		// Example: at one tick of delta the strength covers 18% of the gap per frame; the factor
		// is capped at 1 so a long frame never overshoots.
		strength += (goal - strength) * (mc.isPaused() ? 0.0F
				: Math.min(1.0F, event.getPartialTick().getGameTimeDeltaTicks()
						* 0.18F));
		// Guard.enter may refuse the feature, in which case nothing is drawn and no state is
		// touched.
		if (strength() == 0.0F || mc.level == null
				|| !Guard.enter(FEATURE)) return;
		try {
			final int w = mc.getWindow().getWidth(), h = mc.getWindow().getHeight();
			if (chain == null) {
				chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
						mc.getMainRenderTarget(), CHAIN);
			}
			// Width and height start at 0 after a reset, so a freshly built chain is always sized
			// once.
			if (w != width || h != height) {
				chain.resize(w, h);
				width = w;
				height = h;
			}
			chain.setUniform("Strength", strength());
			chain.setUniform("Beat", beatValue());
			chain.setUniform("Tier", RebirthClient.localTier());
			RenderSystem.disableBlend();
			RenderSystem.disableDepthTest();
			RenderSystem.resetTextureMatrix();
			chain.process(event.getPartialTick().getGameTimeDeltaPartialTick(false));
			drawn = true;
		} catch (final Throwable failure) {
			// The chain is closed before the failure is reported; the next frame with strength
			// builds a new one.
			reset();
			Guard.caught(FEATURE, failure, null);
		} finally {
			// Rebind the main target and restore depth testing for the rest of the frame.
			mc.getMainRenderTarget().bindWrite(true);
			RenderSystem.enableDepthTest();
		}
	}

	/** Tears the chain down and drops the strength to zero. */
	static void clear() {
		reset();
		// Unlike reset(), this also stops the pass from easing back in from its old strength.
		strength = 0.0F;
	}

	private static void reset() {
		if (chain != null) chain.close();
		chain = null;
		width = height = 0;
		drawn = false;
	}

	@SubscribeEvent
	public static void reload(final RegisterClientReloadListenersEvent event) {
		// A resource reload drops the chain; it is rebuilt on the next frame.
		event.registerReloadListener((ResourceManagerReloadListener) manager -> reset());
	}
}
