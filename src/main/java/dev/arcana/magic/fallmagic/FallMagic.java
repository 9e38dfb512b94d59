/*
 * Runs two fall spells. Feather Fall is a mob effect that caps how fast an entity falls and
 * cancels its fall damage. Impact Boots is a toggled player spell that spends mana to shrink fall
 * damage. The class also keeps clients told which entities have either spell and when a booted
 * player lands. A per-entity State in a weak map is shared by the damage handler (practice
 * cooldown) and the after-tick tracker (last sent values and the height fallen). Entries are made
 * while a spell is active, dropped once both are inactive or on logout, and cleared when the
 * server stops.
 */
package dev.arcana.magic.fallmagic;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.buffs.BuffEffects;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Feather Fall and Impact Boots: descent cap, fall damage handling and presence/landing sync. */
@EventBusSubscriber(modid = "arcana")
public final class FallMagic {
    /**
     * Holds the feather and boots values last sent, with -1 meaning inactive. Starting at -1 makes
     * the first tick with a spell active send a packet. It also holds the Y of the previous tick,
     * the height fallen since leaving the ground, and whether the entity was on the ground last
     * tick. practiced is the game time of the last mastery award; starting at -100 lets the first
     * award through at once.
     */
    private static final class State {
        int feather = -1;
        int boots = -1;
        double previousY;
        double dropped;
        boolean ground;
        long practiced = -100L;

        State(LivingEntity entity) { previousY = entity.getY(); ground = entity.onGround(); }
    }

    /**
     * Weak keys let an entry go once nothing else refers to its entity.
     */
    private static final Map<LivingEntity, State> states = new WeakHashMap<>();

    private FallMagic() { }
    /**
     * Gives -1 without the effect, or else the amplifier clamped to 0..42. That range matches what
     * Presence accepts, and -1 means inactive in every caller.
     */
    public static int feather(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(BuffEffects.effect(FallMagicBalance.FEATHER));
        return effect == null ? -1 : Math.clamp(effect.getAmplifier(), 0, 42);
    }

    public static boolean boots(ServerPlayer player) {
        // The boots count as active only when the player is alive, not spectating, not shaped, and
        // Guard does not have the spell switched off.
        if (!player.isAlive() || player.isSpectator() || WildShape.shaped(player) || Guard.off("Impact Boots")) return false;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return profile.spells.contains(FallMagicBalance.BOOTS) && profile.toggles.contains(FallMagicBalance.BOOTS);
    }

    public static void toggle(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) throw Refusal.of("arcana.common.refusal.state");
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(FallMagicBalance.BOOTS)) throw Refusal.of("arcana.impact_boots.refusal.unlearned");
        // Only enabling checks rank and the Guard switch, so a learned spell can always be turned
        // off.
        boolean enable = !profile.toggles.contains(FallMagicBalance.BOOTS);
        if (enable) RankProgression.require(player, FallMagicBalance.BOOTS);
        if (enable && Guard.off("Impact Boots")) throw Refusal.of("arcana.impact_boots.refusal.switched_off");
        if (enable) profile.toggles.add(FallMagicBalance.BOOTS); else profile.toggles.remove(FallMagicBalance.BOOTS);
        ComboService.toggleChanged(player, FallMagicBalance.BOOTS, enable);
        profile.save(player);
        MagicSounds.at(player, enable ? "impact_boots_on" : "impact_boots_off");
        MagicServer.notice(player, "INFO", ArcanaText.tr(enable ? "arcana.impact_boots.on" : "arcana.impact_boots.off"));
        MagicServer.INSTANCE.sync(player, false);
    }

    @SubscribeEvent
    public static void beforeTick(EntityTickEvent.Pre event) {
        // Runs only for living entities whose movement this side simulates, so it works on
        // whichever side moves the entity.
        if (!(event.getEntity() instanceof LivingEntity living) || !living.isControlledByLocalInstance() || !living.isAlive()) return;
        int strength = feather(living);
        // Leaves riding, gliding, no-gravity, swimming, lava and creative-flying entities
        // untouched.
        if (strength < 0 || living.isPassenger() || living.isFallFlying() || living.isNoGravity() || living.isInWater() || living.isInLava()
            || (living instanceof Player player && player.getAbilities().flying)) return;
        Guard.run("Feather Fall", () -> {
            Vec3 velocity = living.getDeltaMovement();
            if (velocity.y < 0) {
                // Clamps only downward speed. With amplifier 5 the cap is 0.32 - 0.06 = 0.26, so a
                // fall speed of -0.8 becomes -0.26, and upward motion passes through. fallDistance
                // is reset each tick, so fall distance never builds up for vanilla landing damage.
                living.setDeltaMovement(velocity.x, Math.max(velocity.y, -FallMagicBalance.descent(strength)), velocity.z);
                living.fallDistance = 0f;
            }
        });
    }

    /**
     * High priority makes this run before default-priority listeners, so they see the amount after
     * it is cancelled or scaled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide || !event.getSource().is(DamageTypes.FALL) || event.getAmount() <= 0f) return;
        // Feather Fall wins over the boots: the damage is cancelled and no mana is spent.
        if (feather(event.getEntity()) >= 0) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || !boots(player)) return;
        Guard.run("Impact Boots", player, () -> {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(FallMagicBalance.BOOTS);
            if (spell == null) return;
            // If the cost can't be paid, the boots switch off and save, and the damage goes
            // through unchanged.
            if (!ManaPool.spend(player, SpellEvolution.mana(player, spell))) {
                MagicProfile profile = MagicServer.INSTANCE.profile(player);
                profile.toggles.remove(FallMagicBalance.BOOTS);
                profile.save(player);
                MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.impact_boots.faded"));
                MagicSounds.at(player, "impact_boots_off");
                MagicServer.INSTANCE.sync(player, false);
                return;
            }
            // With tier 0, 10 damage becomes 4; with tier 1 it becomes 2; tier 2 cancels the
            // damage.
            float remaining = FallMagicBalance.remainingDamage(SpellEvolution.tier(player, FallMagicBalance.BOOTS));
            if (remaining == 0f) event.setCanceled(true); else event.setAmount(event.getAmount() * remaining);
            State state = states.computeIfAbsent(player, State::new);
            long now = player.server.overworld().getGameTime();
            // Mastery is given at most once per 20 overworld ticks, even for repeated fall hits.
            if (now - state.practiced >= 20) {
                state.practiced = now;
                SpellMastery.award(player, FallMagicBalance.BOOTS, 4);
            }
            MagicServer.INSTANCE.sync(player, false);
        });
    }

    private static FallMagicVisuals.Presence packet(LivingEntity entity, int feather, int boots) {
        return new FallMagicVisuals.Presence(entity.level().dimension().location(), entity.getId(), entity.getUUID(), feather, boots);
    }

    @SubscribeEvent
    public static void afterTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || !(living.level() instanceof ServerLevel level)) return;
        int feather = living.isAlive() ? feather(living) : -1;
        // The tier is clamped to 0..2 to stay inside the range Presence accepts.
        int boots = living instanceof ServerPlayer p && boots(p) ? Math.clamp(SpellEvolution.tier(p, FallMagicBalance.BOOTS), 0, 2) : -1;
        State previous = states.get(living);
        // Skips entities with nothing active and no state. An existing state keeps one more tick
        // running, so the -1/-1 packet that clears the client goes out before removal.
        if (previous == null && feather < 0 && boots < 0) return;
        Guard.run("Fall magic (tracking)", () -> {
            State state = states.computeIfAbsent(living, State::new);
            // Sends on any change, and also every 20 ticks as a refresh.
            if (state.feather != feather || state.boots != boots || living.tickCount % 20 == 0) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, packet(living, feather, boots));
            }
            state.feather = feather;
            state.boots = boots;
            // Adds up the drop only while airborne since last tick. Each tick's drop is clamped to
            // 0..8, so rising never subtracts and a sudden jump adds at most 8.
            if (!state.ground && !living.isInWater() && !living.isInLava()) state.dropped += Math.clamp(state.previousY - living.getY(), 0d, 8d);
            // A landing means on the ground now but not last tick, after a drop of at least one
            // block, with the boots active.
            if (living.onGround() && !state.ground && state.dropped >= 1d && boots >= 0) {
                // A drop of 4 with tier 1 gives 0.65 + 2 × 0.15 + 0.20 = 1.15. The result is
                // clamped to 0.65..2.80, inside the 0.5..4 that Landing accepts.
                float size = (float) Math.clamp(0.65d + Math.sqrt(state.dropped) * 0.15d + boots * 0.20d, 0.65d, 2.80d);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, new FallMagicVisuals.Landing(level.dimension().location(), living.position().add(0, .025, 0), size, boots));
                MagicSounds.at(level, living.position(), "impact_boots_land", .5f, 1.1f + boots * .10f);
            }
            // The drop resets on ground, in liquid or while riding, so the next fall counts from
            // zero.
            if (living.onGround() || living.isInWater() || living.isInLava() || living.isPassenger()) state.dropped = 0;
            state.previousY = living.getY();
            state.ground = living.onGround();
            // Removal comes after this tick's packet, so the inactive values have already gone
            // out.
            if (feather < 0 && boots < 0) states.remove(living);
        });
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Gives a player who starts tracking an entity its current state at once, instead of
        // waiting for the periodic refresh.
        if (!(event.getEntity() instanceof ServerPlayer observer) || !(event.getTarget() instanceof LivingEntity target)) return;
        int feather = feather(target);
        int boots = target instanceof ServerPlayer p && boots(p) ? Math.clamp(SpellEvolution.tier(p, FallMagicBalance.BOOTS), 0, 2) : -1;
        if (feather >= 0 || boots >= 0) PacketDistributor.sendToPlayer(observer, packet(target, feather, boots));
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { states.remove(event.getEntity()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { states.clear(); }
}
