package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.arcana.magic.realms.SpaceEnvironment;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Keeps weather away and midday in every level of a permanent-day realm. */
@Mixin(Level.class)
abstract class RealmDaylightMixin {

	/**
	 * Cached per level, since a level's dimension does not change.
	 */
	@Unique
	private byte arcana$realmSky;   // 0 = unknown, 1 = ordinary, 2 = permanent day

	@Unique
	private boolean arcana$permanentDay() {
		byte cached = arcana$realmSky;
		if (cached == 0) {
			ResourceKey<Level> key = ((Level) (Object) this).dimension();
			// A dimension that is still null is not cached, so the lookup is tried again on the
			// next call.
			if (key == null) return false;   // not cached until the dimension is known
			arcana$realmSky = cached = SpaceEnvironment.permanentDay(key) ? (byte) 2 : (byte) 1;
		}
		return cached == 2;
	}

	// Permanent-day realms always report noon.
	@ModifyReturnValue(method = "getDayTime", at = @At("RETURN"))
	private long arcana$realmDay(long original) {
		// 6000 ticks is noon in the 24000-tick day.
		return arcana$permanentDay() ? 6000L : original;
	}

	// Permanent-day realms never have rain or thunder.
	@ModifyReturnValue(method = {"getRainLevel", "getThunderLevel"}, at = @At("RETURN"))
	private float arcana$realmWeather(float original) {
		// The same override serves both rain and thunder, so both read as zero.
		return arcana$permanentDay() ? 0F : original;
	}
}
