package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Quick shots: one cast, one projectile. Their styles occupy the band 801-810.
 */
public final class QuickArts {

	private QuickArts() {}

	/** The first quick style. */
	public static final int FIRST_STYLE = 801;
	/** The last quick style. */
	public static final int LAST_STYLE = 810;

	/** Every quick Art, with its style checked against the band. */
	public static List<Art> all() {
		List<Art> out = new ArrayList<>();
		out.add(StaticSnap.ART);
		out.add(FrostDart.ART);
		out.add(Slingstone.ART);
		out.add(ThornBurst.ART);
		out.add(FalloutSpit.ART);
		out.add(RiftNeedle.ART);
		out.add(ShadeFang.ART);
		out.add(EchoBolt.ART);
		out.add(SigilShot.ART);
		out.add(GaleShot.ART);
		assertInBand(out);
		return out;
	}

	/** Every style must lie in the band and be used once. */
	private static void assertInBand(List<Art> quick) {
		HashSet<Integer> seen = new HashSet<>();
		for (Art a : quick) {
			// seen.add returns false on a repeat, so a style used twice fails like one out of
			// range.
			if (a.style() < FIRST_STYLE || a.style() > LAST_STYLE || !seen.add(a.style())) {
				// Throwing here makes a misnumbered quick Art fail when the list is first built,
				// not silently at cast.
				throw new IllegalStateException("QuickArts: style " + a.style() + " of "
						+ a.id() + " is outside " + FIRST_STYLE + "-" + LAST_STYLE
						+ " or used twice");
			}
		}
	}

	/** Debug: each shot's state. */
	public static Map<String, Object> debug(ServerPlayer p) {
		// A linked map keeps the entries in listing order.
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("staticSnap", StaticSnap.debug(p));
		out.put("frostDart", FrostDart.debug(p));
		out.put("slingstone", Slingstone.debug(p));
		out.put("thornBurst", ThornBurst.debug(p));
		out.put("falloutSpit", FalloutSpit.debug(p));
		out.put("riftNeedle", RiftNeedle.debug(p));
		out.put("shadeFang", ShadeFang.debug(p));
		out.put("echoBolt", EchoBolt.debug(p));
		out.put("sigilShot", SigilShot.debug(p));
		out.put("galeShot", GaleShot.debug(p));
		return out;
	}
}
