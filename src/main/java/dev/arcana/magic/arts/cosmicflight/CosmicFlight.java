/*
 * Runs Cosmic Flight, a toggled passive that gives a player creative-style flight with a faster
 * flying speed and drains mana each second while they are airborne. HOOKS drives the lifecycle.
 * enable adds a flight attribute modifier, saves the player's own flying speed in persistent data
 * and applies a speed scaled by mastery and tier. tick and second keep observers in sync and
 * charge upkeep, and disable undoes everything and softens the landing. Changes go to clients as
 * State payloads, and ACTIVE and FLYERS hold shared per-player state that is cleared on logout and
 * when the server stops.
 */
package dev.arcana.magic.arts.cosmicflight;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class CosmicFlight {
    /**
     * SPELL is the spell id checked against mastery, evolution and the profile's passives; FEATURE
     * and EFFECTS are the labels handed to Guard.
     */
    public static final String SPELL = "arcana:cosmic_flight", FEATURE = "Cosmic Flight",
            EFFECTS = FEATURE + " (effects)";
    public static final int STYLE = 111;
    private static final ResourceLocation FLIGHT = ResourceLocation.fromNamespaceAndPath("arcana", "cosmic_flight");
    private static final String SPEED = "arcana_cosmic_flight_speed";
    /**
     * Reason codes carried in State; the State constructor accepts only 0 through QUIET, so a new
     * code must stay at or below QUIET or that check must change.
     */
    public static final int STEADY = 0, OPENED = 1, RELEASED = 2, FADED = 3, QUIET = 4;
    /**
     * Each Flyer holds the last-seen flying flag and whether the flight is ending because mana ran
     * out; ACTIVE lists enabled players and decides whether newly tracking observers get a state
     * packet.
     */
    private static final Map<UUID, Flyer> FLYERS = new ConcurrentHashMap<>();
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Starts as a no-op, so payloads that arrive before clientReceiver installs a handler are
     * simply dropped.
     */
    private static Consumer<State> receiver = value -> { };

    /**
     * Level is clamped to 0..10 and tier to 0..2; for example level 10, tier 2 gives 0.05 × 1.2 =
     * 0.06, then × 1.6 = 0.096, while level 0, tier 0 gives 0.05.
     */
    public static float speed(int level, int tier) {
        double base = 0.05 * (1 + 0.02 * Math.clamp(level, 0, 10));
        return (float) (base * switch (Math.clamp(tier, 0, 2)) {
            case 1 -> 1.3;
            case 2 -> 1.6;
            default -> 1.0;
        });
    }

    /**
     * Mana charged per second of flight: level 10 gives 2 × 0.7 = 1.4, which tier 1 halves to 0.7
     * and tier 2 cuts to about 0.233; level 0, tier 0 costs 2.0.
     */
    public static double upkeep(int level, int tier) {
        double base = 2.0 * (1 - 0.03 * Math.clamp(level, 0, 10));
        return base * switch (Math.clamp(tier, 0, 2)) {
            case 1 -> 0.5;
            case 2 -> 1.0 / 6.0;
            default -> 1.0;
        };
    }

    public record State(int entity, UUID player, boolean active, boolean flying, int tier, int reason) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "cosmic_flight_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.entity);
                    buf.writeUUID(value.player);
                    buf.writeBoolean(value.active);
                    buf.writeBoolean(value.flying);
                    // Tier and reason go out as single bytes and are read back unsigned, which
                    // fits the constructor's ranges of 0..2 and 0..4.
                    buf.writeByte(value.tier);
                    buf.writeByte(value.reason);
                },
                buf -> new State(buf.readVarInt(), buf.readUUID(), buf.readBoolean(), buf.readBoolean(),
                        buf.readUnsignedByte(), buf.readUnsignedByte()));

        /**
         * The same check runs on decode, so a malformed incoming packet throws instead of
         * producing a bad state.
         */
        public State {
            if (entity < 0 || player == null || tier < 0 || tier > 2 || reason < 0 || reason > QUIET) {
                throw new IllegalArgumentException("Invalid Cosmic Flight state");
            }
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /** Passive hooks for the Cosmic Flight toggle: grants flight and speed, charges mana while flying, and lands the player safely when it ends. */
    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void changedDimension(ServerPlayer player) {
            // Re-sends the active state after a dimension change so clients in the new dimension
            // pick up the effect.
            broadcast(player, true, STEADY);
        }

        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            ACTIVE.add(player.getUUID());
            // Seeding flying from the current abilities stops the first tick from seeing a false
            // change, and clearing fading keeps a stale ran-dry flag from carrying over.
            Flyer flyer = FLYERS.computeIfAbsent(player.getUUID(), id -> new Flyer());
            flyer.flying = player.getAbilities().flying;
            flyer.fading = false;
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            // addOrUpdate with the fixed FLIGHT id means enabling twice does not stack the
            // modifier.
            if (flight != null)
                flight.addOrUpdateTransientModifier(new AttributeModifier(FLIGHT, 1.0, AttributeModifier.Operation.ADD_VALUE));
            CompoundTag data = player.getPersistentData();
            // The original speed is saved only when none is stored, so a repeated enable never
            // overwrites it with the spell's own speed.
            if (!data.contains(SPEED)) data.putFloat(SPEED, player.getAbilities().getFlyingSpeed());
            player.getAbilities().setFlyingSpeed(speed(SpellMastery.level(player, SPELL), SpellEvolution.tier(player, SPELL)));
            player.onUpdateAbilities();
            broadcast(player, true, OPENED);
            sound(player, SoundEvents.CONDUIT_ACTIVATE, 0.55f, 1.5f);
            sound(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.3f);
            sound(player, SoundEvents.BEACON_POWER_SELECT, 0.35f, 1.8f);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            // While Guard reports the feature off, tick does nothing and returns false instead of
            // true.
            if (Guard.off(FEATURE)) return false;
            Flyer flyer = FLYERS.computeIfAbsent(player.getUUID(), id -> new Flyer());
            boolean flying = player.getAbilities().flying;
            if (flying != flyer.flying) {
                // Rebroadcast on every flight change and otherwise every 40 ticks
                // so observers stay in sync.
                flyer.flying = flying;
                broadcast(player, true, STEADY);
                // The chime plays only when flight turns off, not when it starts.
                if (!flying) sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.25f);
            } else if (player.tickCount % 40 == 0) broadcast(player, true, STEADY);
            return true;
        }

        @Override
        public boolean second(ServerPlayer player, MagicCatalog.Spell spell) {
            // Standing or walking with the toggle on costs nothing; upkeep is charged only while
            // actually flying.
            if (!player.getAbilities().flying) return true;
            if (ManaPool.spend(player, upkeep(SpellMastery.level(player, SPELL), SpellEvolution.tier(player, SPELL)))) return true;
            Flyer flyer = FLYERS.get(player.getUUID());
            // Marking fading before ending the passive lets disable, if it runs afterwards, report
            // FADED instead of RELEASED.
            if (flyer != null) flyer.fading = true;
            MagicServer.INSTANCE.endPassiveWith(player, SPELL, true, ArcanaText.tr("arcana.cosmic_flight.ran_dry"));
            return true;
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            ACTIVE.remove(player.getUUID());
            // The removed Flyer is kept in a local so its fading flag can still pick the broadcast
            // reason below.
            Flyer flyer = FLYERS.remove(player.getUUID());
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (flight != null) flight.removeModifier(FLIGHT);
            CompoundTag data = player.getPersistentData();
            // Removing the key marks the speed as restored; login relies on this to detect a speed
            // that was never put back.
            if (data.contains(SPEED)) {
                player.getAbilities().setFlyingSpeed(data.getFloat(SPEED));
                data.remove(SPEED);
            }
            // Airborne is worked out before flying is cleared, from the player's position and game
            // mode.
            boolean airborne = !player.onGround() && !player.isInWater() && !player.isCreative() && !player.isSpectator();
            // Flying is switched off only for players with no other source of flight, checked
            // after the modifier is gone.
            if (!player.isCreative() && !player.isSpectator() && !player.mayFly()) player.getAbilities().flying = false;
            if (player.connection != null) player.onUpdateAbilities();
            // spareLanding and the slow falling effect (100 ticks, level I, no particles, icon
            // shown) guard against fall damage when flight ends in mid-air; quiet endings skip
            // only the effect.
            if (airborne && player.isAlive()) {
                player.resetFallDistance();
                WindFlight.spareLanding(player);
                if (!quiet) {
                    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                            100, 0, false, false, true));
                }
            }
            // A quiet end wins; otherwise a mana-exhausted end reports FADED and any other end
            // RELEASED.
            broadcast(player, false, quiet ? QUIET : flyer != null && flyer.fading ? FADED : RELEASED);
            if (!quiet) {
                sound(player, SoundEvents.CONDUIT_DEACTIVATE, 0.5f, 1.4f);
                sound(player, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.3f, 1.6f);
            }
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.cosmic_flight.released");
        }
    };

    public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

    private CosmicFlight() { }

    /**
     * A player counts as active only when both this class's set and the profile's passive list
     * agree.
     */
    public static boolean active(ServerPlayer player) {
        return ACTIVE.contains(player.getUUID()) && MagicServer.INSTANCE.profile(player).passives.contains(SPELL);
    }

    private static State state(ServerPlayer player, boolean active, int reason) {
        // Flying is reported only for an active state, and the tier is clamped so the State
        // constructor cannot reject it.
        return new State(player.getId(), player.getUUID(), active, active && player.getAbilities().flying,
                Math.clamp(SpellEvolution.tier(player, SPELL), 0, 2), reason);
    }

    private static void broadcast(ServerPlayer player, boolean active, int reason) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player, active, reason));
    }

    private static void sound(ServerPlayer player, SoundEvent event, float volume, float pitch) {
        // Passing null as the player plays the sound to everyone nearby, the caster included.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                event, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Replaces any earlier handler; a null handler is rejected at once.
     */
    public static void clientReceiver(Consumer<State> onState) {
        receiver = Objects.requireNonNull(onState);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Work is queued onto the client's main thread and wrapped in Guard.run so a failing
        // handler is contained under the effects label.
        event.registrar("1").playToClient(State.TYPE, State.CODEC,
                (value, context) -> context.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(value))));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Sends a STEADY state only to the new observer, so players who come into range of an
        // active flyer see the effect without waiting for the 40-tick rebroadcast.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target && ACTIVE.contains(target.getUUID()))
            Guard.run(EFFECTS, () -> PacketDistributor.sendToPlayer(observer,
                    state(target, true, STEADY)));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.always(FEATURE + " (cleanup)", () -> {
            CompoundTag data = player.getPersistentData();
            // Nothing to do if no speed was stored or the flight is still legitimately active.
            if (!data.contains(SPEED) || active(player)) return;
            // A stored speed without an active flight was never restored by disable;
            // restore it here and drop the flight modifier.
            player.getAbilities().setFlyingSpeed(data.getFloat(SPEED));
            data.remove(SPEED);
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (flight != null) flight.removeModifier(FLIGHT);
            player.onUpdateAbilities();
        });
    }

    /** Drops the player's tracking state on logout. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Guard.always(FEATURE + " (cleanup)", () -> {
            ACTIVE.remove(event.getEntity().getUUID());
            FLYERS.remove(event.getEntity().getUUID());
        });
    }

    /** Clears all tracking state when the server stops. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always(FEATURE + " (cleanup)", () -> {
            ACTIVE.clear();
            FLYERS.clear();
        });
    }

    /** Read-only snapshot of the player's flight state. */
    public static Map<String, Object> debug(ServerPlayer player) {
        Map<String, Object> out = new LinkedHashMap<>();
        int level = SpellMastery.level(player, SPELL);
        int tier = SpellEvolution.tier(player, SPELL);
        out.put("active", active(player));
        out.put("mayFly", player.mayFly());
        out.put("flying", player.getAbilities().flying);
        out.put("flyingSpeed", player.getAbilities().getFlyingSpeed());
        out.put("speed", speed(level, tier));
        // Upkeep is rounded to two decimals for display, e.g. 0.2333 becomes 0.23.
        out.put("upkeep", Math.round(upkeep(level, tier) * 100.0) / 100.0);
        return out;
    }

    /**
     * Mutable per-player record kept in FLYERS.
     */
    private static final class Flyer {
        boolean flying;
        boolean fading;
    }

    static {
        // Refuses to start Wild Shape while Cosmic Flight is active, unless Wild Shape is already
        // among the player's passives.
        ArtsGates.register((player, candidate) -> {
            if ("arcana:wild_shape".equals(candidate) && active(player) && !MagicServer.INSTANCE.profile(player).passives.contains("arcana:wild_shape"))
                throw Refusal.of("arcana.cosmic_flight.refusal.wild_shape");
        });
    }
}
