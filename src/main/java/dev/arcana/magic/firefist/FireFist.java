/*
 * Ties the Fire Fist passive to server-side player lifecycle hooks. active requires a real,
 * living, non-spectator player whose magic profile lists the spell, and usable also requires free
 * hands. HOOKS sends visual presence on enable, on a dimension change and on each heartbeat tick.
 * On disable it forgets combat state and withdraws presence before the optional off sound. trace
 * records key/value events for dev tooling.
 */
package dev.arcana.magic.firefist;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Passive Fire Fist: per-player enchantment of unarmed attacks. */
public final class FireFist {
	private FireFist() {}

	public static boolean active(ServerPlayer p) {
		return !(p instanceof FakePlayer) && p.isAlive() && !p.isSpectator()
				&& MagicServer.INSTANCE.profile(p).passives.contains(FireFistBalance.SPELL);
	}

	public static boolean usable(ServerPlayer p) { return active(p) && FireFistRules.handsFree(p); }

	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override public void changedDimension(ServerPlayer p) { FireFistVisuals.presence(p, true, false); }

		@Override
		public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
			FireFistVisuals.presence(p, true, true);
			MagicSounds.at(p, "fire_fist_on");
			trace("fire_fist_on", p, "tier", SpellEvolution.tier(p, FireFistBalance.SPELL),
					"level", SpellMastery.level(p, FireFistBalance.SPELL));
		}

		@Override
		public boolean tick(ServerPlayer p) {
			// With HEARTBEAT at 40, presence is resent at tick counts 0, 40, 80 and so on.
			if (p.tickCount % FireFistBalance.HEARTBEAT == 0)
				FireFistVisuals.presence(p, true, false);
			return true;
		}

		@Override
		public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			// Each cleanup step gets its own Guard.always call under the cleanup label, so the two
			// steps are wrapped separately.
			Guard.always(FireFistBalance.CLEANUP, p,
					() -> FireFistCombat.forget(p.getUUID()));
			Guard.always(FireFistBalance.CLEANUP, p,
					() -> FireFistVisuals.sendPresence(p, false, false));
			if (!quiet) MagicSounds.at(p, "fire_fist_off");
			trace("fire_fist_off", p, "recoil", recoil, "quiet", quiet);
		}

		@Override public Component releasedText(MagicCatalog.Spell s, boolean recoil) {
			return ArcanaText.tr("arcana.fire_fist.released");
		}
	};

	static void trace(String kind, ServerPlayer p, Object... pairs) {
		// Boolean.getBoolean reads a JVM system property, so nothing is recorded unless arcana.dev
		// is set to true.
		if (!Boolean.getBoolean("arcana.dev")) return;
		LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
		fields.put("kind", kind);
		fields.put("player", p.getUUID().toString());
		fields.put("tick", p.level().getGameTime());
		// Arguments are read as key/value pairs; with five arguments, indexes 0-1 and 2-3 become
		// fields and the unpaired last one is dropped. A repeated key, including kind, player or
		// tick, overwrites the earlier value.
		for (int i = 0; i + 1 < pairs.length; i += 2) fields.put(String.valueOf(pairs[i]), pairs[i + 1]);
		CombatTrace.record(fields);
	}
}
