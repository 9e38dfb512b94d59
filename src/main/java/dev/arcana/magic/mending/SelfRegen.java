package dev.arcana.magic.mending;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.antimagic.AntiMagicVersions;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.radiation.RadiationEffects;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Self Regeneration is a toggled, self-only trickle heal; healing others belongs to `HealingSpell`.
/// Once the caster drops below the start threshold it mends a small step every interval, paying
/// mana per health mended, until the stop threshold is reached.
@EventBusSubscriber(modid = "arcana")
public final class SelfRegen {

    public static final String SPELL = "arcana:self_regeneration";
    static final String FEATURE = "Self Regeneration";

    /**
     * Ticks between "not enough mana" notices.
     */
    private static final int WARN_EVERY = 200;

    /// Per-player live state, dropped on logout: `mending` is the start/stop hysteresis latch,
    /// `next` the game time the next mend is due, the two marks rate-limit notice and chime.
    private static final class State {
        boolean mending;
        long next;
        /**
         * Starting far in the past means the first notice and chime fire at once, and dividing by
         * 4 keeps now - mark from overflowing.
         */
        long warned = Long.MIN_VALUE / 4, chimed = Long.MIN_VALUE / 4;
    }

    private static final Map<UUID, State> states = new HashMap<>();

    private SelfRegen() {}

    /// Tier from the evolution record (0/1).
    static int tier(ServerPlayer caster) { return Math.clamp(SpellEvolution.tier(caster, SPELL), 0, 1); }

    /// The start threshold as a max-health fraction: 0.35 at tier 0, 0.5 at tier 1.
    public static float start(int tier) { return tier >= 1 ? 0.5F : 0.35F; }

    /// The stop threshold as a max-health fraction: 0.6 at tier 0, 0.8 at tier 1.
    public static float stop(int tier) { return tier >= 1 ? 0.8F : 0.6F; }

    /// The health mended per interval: 1 at tier 0, 2 at tier 1.
    public static float step(int tier) { return tier >= 1 ? 2F : 1F; }

    /// The ticks between mends: 30 - 2 per mastery level (down to 10) at tier 0, a fixed
    /// 10 ticks at tier 1.
    public static int interval(int level, int tier) { return tier >= 1 ? 10 : 30 - 2 * Math.clamp(level, 0, 10); }

    /// Game time, not wall time: intervals are measured in ticks.
    private static long now(ServerPlayer caster) { return caster.server.overworld().getGameTime(); }

    /// Whether the player has the toggle on.
    public static boolean on(ServerPlayer caster) { return MagicServer.INSTANCE.profile(caster).toggles.contains(SPELL); }

    /// Turns Self Regeneration on or off, persisting the toggle.
    public static void toggle(ServerPlayer caster) {
        if (!caster.isAlive() || caster.isSpectator()) throw Refusal.of("arcana.common.refusal.state");
        MagicProfile data = MagicServer.INSTANCE.profile(caster);
        // Anti-magic versions may toggle the spell without having learned it.
        boolean black = AntiMagicVersions.allows(caster, SPELL);
        if (!data.spells.contains(SPELL) && !black) throw Refusal.of("arcana.self_regen.refusal.unlearned");
        boolean turningOn = !data.toggles.contains(SPELL);
        // Only turning on is gated by rank.
        if (turningOn) RankProgression.require(caster, SPELL);
        if (turningOn && Guard.off(FEATURE))
            throw Refusal.of("arcana.self_regen.refusal.switched_off");
        if (turningOn) data.toggles.add(SPELL);
        else data.toggles.remove(SPELL);
        ComboService.toggleChanged(caster, SPELL, turningOn);
        data.save(caster);
        // Toggling resets the latch, so a fresh toggle starts again from the thresholds.
        states.remove(caster.getUUID());
        MagicSounds.at(caster, turningOn ? "ward_on" : "ward_off");
        MagicServer.notice(caster, "INFO", ArcanaText.tr(black
                ? turningOn ? "arcana.self_regen.black_on" : "arcana.self_regen.black_off"
                : turningOn ? "arcana.self_regen.on" : "arcana.self_regen.off"));
        MagicServer.INSTANCE.sync(caster, false);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // A fault for one player is contained and drops only that player's state.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers())
            if (!Guard.run("Self Regeneration", player, () -> { if (on(player)) mend(player); else states.remove(player.getUUID()); }))
                states.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { states.remove(event.getEntity().getUUID()); }

    /// One tick of the trickle: the latch opens at or below the start threshold and closes at the
    /// stop threshold or full health; while open, every interval mends one step, paid in mana per
    /// health actually mended. Without enough mana nothing is mended and a rate-limited notice shows.
    private static void mend(ServerPlayer caster) {
        // Dead, spectating, creative or Wild-Shaped players are not mended and their state resets.
        if (!caster.isAlive() || caster.isSpectator() || caster.isCreative() || WildShape.shaped(caster)) {
            states.remove(caster.getUUID());
            return;
        }
        State state = states.computeIfAbsent(caster.getUUID(), ignored -> new State());
        int tier = tier(caster);
        float max = caster.getMaxHealth(), hp = caster.getHealth();
        long now = now(caster);

        if (!state.mending) {
            if (hp > max * start(tier)) return;     // above the start threshold: nothing to do
            state.mending = true;                   // just fell below start: begin mending now
            state.next = now;
        }
        // The hp >= max check covers a stop fraction that rounds up to full health.
        if (hp >= max * stop(tier) || hp >= max) { state.mending = false; return; }
        if (now < state.next) return;
        // The next due time is scheduled before the mana check, so an unaffordable step waits a
        // full interval before it is tried again.
        state.next = now + interval(SpellMastery.level(caster, SPELL), tier);

        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        if (spell == null) return;
        // The step is capped to the missing health, so nothing is charged for overheal. For
        // example, 19.5 of 20 at tier 1 mends 0.5.
        float amount = Math.min(step(tier), max - hp);
        double unit = SpellEvolution.mana(caster, spell);
        if (!ManaPool.canAfford(caster, unit * amount)) {
            // Not enough mana: say so (rate-limited), pay nothing, mend nothing,
            // and check again next interval.
            if (now - state.warned >= WARN_EVERY) {
                state.warned = now;
                MagicServer.notice(caster, "INFO", ArcanaText.tr(AntiMagic.antiMage(caster)
                        ? "arcana.self_regen.black_unpaid" : "arcana.self_regen.unpaid"));
            }
            return;
        }
        caster.heal(amount);
        float healed = caster.getHealth() - hp;
        // Nothing is charged or awarded when heal had no effect.
        if (healed <= 0) return;
        RadiationEffects.cleanse(caster);
        // The charge is for health actually gained. If spending fails, the heal stands but no
        // mastery or effects follow.
        if (!ManaPool.spend(caster, unit * Math.min(healed, amount))) return;
        SpellMastery.award(caster, SPELL, 2);

        // Effects go to trackers and to the caster's own client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new MendingVisuals.Mend(caster.getId(), tier, healed));
        // The chime is rate-limited to once per 30 ticks, while mends at tier 1 come every 10
        // ticks.
        if (now - state.chimed >= 30) {
            state.chimed = now;
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.4F, 1.8F);
        }
    }

    /// Debug state for this player.
    public static Map<String, Object> debug(ServerPlayer caster) {
        State state = states.get(caster.getUUID());
        return Map.of("on", on(caster), "mending", state != null && state.mending, "tier", tier(caster));
    }
}
