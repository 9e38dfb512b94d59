/*
 * Keeps the running native ability casts in a table keyed by the caster's UUID and drives each one
 * from start to end. A start runs a long chain of per-system validations, pays mana and cooldown,
 * then stores and broadcasts the cast before the spell systems' begin hooks and the first cue pass
 * run. Each server tick refreshes mana for online players, then advances a copy of the cast table:
 * animation time, root motion, timeline cues and state, ending a cast when it finishes or its
 * caster becomes invalid. Every end path calls the same cleanup fan-out before the final state is
 * broadcast; packets carry a rising revision, and hidden past-casting invocations are never sent.
 */
package dev.arcana.ability.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.api.RootMotionCurve;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.data.NativeAnimationTimeline;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.RootMotionMode;
import dev.arcana.magic.airdash.AirDash;
import dev.arcana.magic.airslash.AirSlashBalance;
import dev.arcana.magic.arts.ArtsRiding;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.arts.unique.EyeShadow;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.beamingsky.BeamingSky;
import dev.arcana.magic.beginner.BeginnerSpells;
import dev.arcana.magic.blockblow.BlockBlow;
import dev.arcana.magic.buffs.BuffBalance;
import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.cosmic.CosmicSpells;
import dev.arcana.magic.cultivation.CultivationSessions;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.earthprison.EarthPrisons;
import dev.arcana.magic.earthspike.EarthSpikes;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.fire.FireRituals;
import dev.arcana.magic.greenwork.GreenworkSpells;
import dev.arcana.magic.king.KingSpells;
import dev.arcana.magic.liftground.LiftGround;
import dev.arcana.magic.mending.HealingSpell;
import dev.arcana.magic.meteor.MeteorBalance;
import dev.arcana.magic.meteor.Meteors;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.radiation.RadiationSpells;
import dev.arcana.magic.realms.DimensionalRecall;
import dev.arcana.magic.rebirth.genesis.Genesis;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.magic.saint.SaintSpells;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.magic.server.ArcanaHomingLight;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.MagiculeCharge;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ShieldSpells;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.telekinesis.Telekinesis;
import dev.arcana.magic.thunderstorm.ThunderStorm;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.utility.UtilitySpells;
import dev.arcana.magic.worldutility.WorldUtilitySpells;
import dev.arcana.network.AbilityPackets;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;
import dev.arcana.util.Identifiers;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Single authority for native ability starts, ticks, cancellations, and root motion. */
public final class AbilityManager {
    /**
     * Shared instance; its constructor ties the catalog reload to clear(), so a resource reload
     * ends every running cast.
     */
    public static final AbilityManager INSTANCE = new AbilityManager();

    /**
     * Running casts keyed by caster UUID. Removal in the tick and failure paths uses remove(key,
     * cast), so a newer cast stored under the same key in the meantime is not dropped.
     */
    private final Map<UUID, AbilityInstance> active = new ComboContext.CastMap<>();
    /**
     * Game time of each player's last accepted non-cancel request, used by the five-tick throttle
     * in request(); emptied on logout and by clear().
     */
    private final Map<UUID, Long> lastRequest = new HashMap<>();
    private final AbilityEventRouter events = new AbilityEventRouter();
    /**
     * Pre-incremented by every snapshot, so each state packet built carries a higher number than
     * all earlier ones, across all casts.
     */
    private long revision;

    private AbilityManager() {
        // Cue event ids mapped to handlers; processCues dispatches timeline cues through this
        // router, and start() asks it to validate a definition before any mana is paid.
        events.register("arcana:ray", RayAbilityAction::execute);
        events.register("arcana:fireball", ArcanaFireball::execute);
        events.register("arcana:tornado", ArcanaTornado::execute);
        events.register("arcana:homing_light", ArcanaHomingLight::execute);
        events.register("arcana:summon_wisp", SummonAction::execute);
        events.register("arcana:gather", MagiculeCharge::pulse);
        AbilityCatalog.INSTANCE.beforeReload(() -> clear("Ability resources reloaded"));
    }

    public AbilityEventRouter events() {
        return events;
    }

    /**
     * && binds tighter than ||: a direct key match is enough, otherwise the scan over all casts
     * for one by this caster that is not a hidden past casting only runs outside a combo scope.
     */
    public boolean isActive(UUID player) {
        return active.containsKey(player) || ComboContext.current() == null
                && active.values().stream().anyMatch(c ->
                        c.caster.getUUID().equals(player) && !PastCasting.hidden(c.invocation));
    }

    /** The ability's release cue has fired, although recovery may remain. */
    public boolean hasReleased(UUID player) {
        AbilityInstance cast = active.get(player);
        return cast != null && cast.released;
    }

    /** Native ability currently occupying a caster, empty when free. */
    public String abilityOf(UUID player) {
        AbilityInstance cast = active.get(player);
        return cast == null ? "" : cast.ability.definition().id();
    }

    public boolean opening(UUID player) {
        AbilityInstance cast = active.get(player);
        return cast != null && cast.opening;
    }

    /** An opening cast that has not reached its release tick yet. */
    public boolean preparing(UUID player) {
        AbilityInstance cast = active.get(player);
        // Example: with a release tick of 12, an animation time of 11.5 still counts as preparing,
        // while 12.0 does not.
        return cast != null && cast.opening && cast.animationTick < cast.ability.releaseTick();
    }

    /** The ability id behind {@link #preparing}, empty when nothing is being prepared. */
    public String preparingAbility(UUID player) {
        AbilityInstance cast = active.get(player);
        return cast != null && cast.opening && cast.animationTick < cast.ability.releaseTick()
                ? cast.ability.definition().id() : "";
    }

    public boolean canStart(ServerPlayer player, String id) {
        // Refused when a combo is busy while no combo scope is current, or when a player summon is
        // busy, unless the request is for arcana:summon_player and that summon is prepared.
        if (ComboContext.current() == null && ComboService.busy(player)
                || PlayerSummoning.busy(player)
                && (!id.equals("arcana:summon_player") || !PlayerSummoning.prepared(player))) return false;
        AbilityInstance cast = active.get(player.getUUID());
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(id);
        // A free caster may always start. An occupied one may only start the same ability again
        // when it has already released, the catalog spell repeats while held and no cooldown
        // remains.
        return cast == null || cast.released && cast.ability.definition().id().equals(id)
                && spell != null && spell.repeatWhileHeld() && ManaPool.remaining(player, id) == 0L;
    }

    public void request(ServerPlayer player, AbilityPackets.Request request) {
        // The throttle clock is the overworld's game time, whatever dimension the player is in.
        long now = player.server.overworld().getGameTime();
        Long previous = lastRequest.get(player.getUUID());
        if (request.kind() != AbilityPackets.RequestKind.CANCEL) {
            // Non-cancel requests closer than 5 ticks to the last accepted one are dropped
            // silently: with the last at 100, a request at 104 is ignored and one at 105 is
            // handled. Cancels always pass and never move the timestamp, which is stored before
            // the request is handled, even if it then fails.
            if (previous != null && now - previous < 5L) return;
            lastRequest.put(player.getUUID(), now);
        }
        // Exceptions of these two types thrown anywhere in the switch, including the refusals
        // raised here and inside start(), reach the player as a chat line instead of propagating.
        try {
            switch (request.kind()) {
                case CAST -> {
                    // Catalogue spells are cast via the hotbar cast keys, never this debug id channel.
                    if (MagicCatalog.INSTANCE.forAbility(request.ability()) != null) {
                        throw Refusal.of("arcana.ability.refusal.use_cast_key");
                    }
                    // Dev-only, double-gated: the dev system property and operator permission.
                    if (Boolean.getBoolean("arcana.dev") && player.hasPermissions(2)) {
                        start(player, Identifiers.requireId(request.ability()));
                    } else {
                        throw Refusal.of("arcana.ability.refusal.dev_only");
                    }
                }
                case CANCEL -> {
                    AbilityInstance cast = active.get(player.getUUID());
                    // The instance id must name the caster's current cast, so a cancel sent for an
                    // earlier cast does nothing, and non-interruptible abilities ignore it.
                    if (cast != null && cast.id.equals(request.instance())
                            && cast.ability.definition().interruptible()) {
                        cancel(player, ArcanaText.tr("arcana.ability.cancelled.request"));
                    }
                }
                case SPEED -> {
                    // The same dev gate as CAST above.
                    if (!(Boolean.getBoolean("arcana.dev") && player.hasPermissions(2))) return;
                    // An invalid speed throws here and is reported by the catch below, leaving the
                    // cast unchanged.
                    AnimationOptions.requireSpeed(request.speed());
                    AbilityInstance cast = active.get(player.getUUID());
                    if (cast != null && cast.id.equals(request.instance())) {
                        // The speed is what tickCast adds to the animation time each game tick, so
                        // it scales the whole timeline, cues and root motion included.
                        cast.speed = request.speed();
                        broadcast(cast);
                    }
                }
                case STATUS -> status(player);
            }
        } catch (IllegalArgumentException | IllegalStateException failure) {
            player.displayClientMessage(ArcanaText.of(failure), false);
        }
    }

    /**
     * Starts the normal variant, never the opening one.
     */
    public UUID start(ServerPlayer player, String id) {
        return start(player, id, false);
    }

    /**
     * Every check runs before ManaPool.pay, so any refusal up to the payment costs neither mana
     * nor cooldown. The rank requirement and world-state validators run even before the ability is
     * looked up in the catalog.
     */
    public UUID start(ServerPlayer player, String id, boolean opening) {
        MagicCatalog.Spell rankedSpell = MagicCatalog.INSTANCE.forAbility(id);
        if (rankedSpell != null) RankProgression.require(player, rankedSpell.id());
        TimeStop.validate(player, id);
        PrisonRealms.validateSpell(player, id);
        PrisonCapture.validate(player, id);
        CultivationSessions.validate(player);
        MagiculeCharge.validate(player, id);

        AbilityCatalog.Loaded loaded = AbilityCatalog.INSTANCE.get(id);
        if (loaded == null) throw ArgRefusal.of("arcana.ability.refusal.unknown", id);
        // A feature switched off through Guard is refused by its catalog spell name, or by the raw
        // id when the ability is not a catalog spell.
        if (Guard.off(feature(id))) throw Refusal.of("arcana.ability.refusal.switched_off", featureText(id));
        if (!player.isAlive() || player.isSpectator() || player.isRemoved()
                || player.isPassenger() && !ArtsRiding.allowed(player, id)) {
            throw Refusal.of("arcana.ability.refusal.state");
        }
        if (!canStart(player, id)) throw Refusal.of("arcana.ability.refusal.active");
        if (BeamingSky.isSpell(id)) {
            BeamingSky.validate(player);
        }
        if (ThunderStorm.isSpell(id)) {
            ThunderStorm.validate(player);
        }
        Meteors.validate(player, id);
        LiftGround.validate(player, id);
        Telekinesis.validate(player, id);
        EarthSpikes.validate(player, id);
        EarthPrisons.validate(player, id);
        FireRituals.validate(player, id);
        AirDash.validate(player, id);
        events.validate(loaded.definition());
        // The cooldown is in ticks and shown in seconds with one decimal: 30 remaining ticks read
        // as 1.5.
        long cooldown = ManaPool.remaining(player, id);
        if (cooldown > 0L) {
            throw Refusal.of("arcana.ability.refusal.cooldown",
                    ArcanaText.dec(cooldown / 20.0, 1));
        }
        BuffSpells.validate(player, id);
        HealingSpell.validate(player, id);
        ShieldSpells.validate(player, id);
        PlayerSummoning.validate(player, id);
        RiftTravel.validate(player, id);
        WorldUtilitySpells.validate(player, id, loaded.definition().manaCost());
        RadiationSpells.validate(player, id, loaded.definition().manaCost());
        BlockBlow.validate(player, id, loaded.definition().manaCost());
        GreenworkSpells.validate(player, id, loaded.definition().manaCost());
        KingSpells.validate(player, id, loaded.definition().manaCost());
        SaintSpells.validate(player, id, loaded.definition().manaCost());
        BeginnerSpells.validate(player, id, loaded.definition().manaCost());
        UtilitySpells.validate(player, id, loaded.definition().manaCost());
        PressureSpells.validate(player, id, loaded.definition().manaCost());
        CosmicSpells.validate(player, id, loaded.definition().manaCost());
        ArtsStatus.validate(player, id);
        ArtsSpells.validate(player, id, loaded.definition().manaCost());
        DimensionalRecall.validate(player, id);
        // The amount paid is the definition's base mana cost adjusted by SpellEvolution for this
        // player; the cooldown ticks are handed over with it. On a failed payment the systems
        // validated above with the mana cost, plus buffs, are cancelled for the player before the
        // mana refusal is thrown.
        if (!ManaPool.pay(player, id,
                SpellEvolution.abilityMana(player, id, loaded.definition().manaCost()),
                loaded.definition().cooldownTicks())) {
            BuffSpells.cancel(player);
            WorldUtilitySpells.cancel(player);
            RadiationSpells.cancel(player);
            BlockBlow.cancel(player);
            GreenworkSpells.cancel(player);
            KingSpells.cancel(player);
            SaintSpells.cancel(player);
            ArtsSpells.cancel(player);
            BeginnerSpells.cancel(player);
            UtilitySpells.cancel(player);
            PressureSpells.cancel(player);
            CosmicSpells.cancel(player);
            throw Refusal.of("arcana.ability.refusal.mana");
        }
        // Only successfully paid casts reach this point, keyed to the spell id.
        Sins.spell(player, id);

        // canStart lets an existing cast through only as a released repeat of the same spell; that
        // earlier cast is completed before the new one takes its key.
        AbilityInstance previous = active.remove(player.getUUID());
        if (previous != null) end(previous, AbilityState.COMPLETED);
        // The opening variant is used only when one was asked for and the loaded ability has one;
        // the opening flag records that same choice.
        AbilityInstance cast = new AbilityInstance(player,
                opening && loaded.opening() != null ? loaded.opening() : loaded);
        cast.opening = opening && loaded.opening() != null;
        // The cast is stored and broadcast before the begin hooks run, so they find it in the
        // table; processCues then fires any cues already due at the starting animation time.
        active.put(player.getUUID(), cast);
        broadcast(cast);
        try {
            DimensionalRecall.begin(cast);
            CosmicSpells.begin(cast);
            PressureSpells.begin(cast);
            KingSpells.begin(cast);
            SaintSpells.begin(cast);
            ArtsSpells.begin(cast);
            BeginnerSpells.begin(cast);
            UtilitySpells.begin(cast);
            BlockBlow.begin(cast);
            GreenworkSpells.begin(cast);
            RadiationSpells.begin(cast);
            WorldUtilitySpells.begin(cast);
            PrisonCapture.begin(cast);
            BeamingSky.begin(cast);
            ThunderStorm.begin(cast);
            Meteors.begin(cast);
            LiftGround.begin(cast);
            EarthSpikes.begin(cast);
            EarthPrisons.begin(cast);
            PlayerSummoning.begin(cast);
            RiftTravel.begin(cast);
            Genesis.begin(cast);
            FireRituals.begin(cast);
            processCues(cast);
        } catch (Throwable failure) {
            // A failed begin must not leave a half-started ability: it is removed and ended with a
            // guarded cleanup. Refusals propagate as they are; any other failure is reported and
            // turned into a "broke" refusal.
            active.remove(player.getUUID(), cast);
            try {
                end(cast, AbilityState.CANCELLED);
            } catch (Throwable again) {
                Guard.recovered(feature(id) + " (cleanup)", again, player);
            }
            if (failure instanceof IllegalStateException || failure instanceof IllegalArgumentException) {
                // Refusal types are rethrown unchanged so callers such as request() show their
                // message.
                throw (RuntimeException) failure;
            }
            Guard.caught(feature(id), failure, player);
            throw Refusal.of("arcana.ability.refusal.broke", featureText(id));
        }
        return cast.id;
    }

    public void tick(MinecraftServer server) {
        // Mana is refreshed for every online player, whether or not they are casting.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A failing mana refresh is contained per player so the ability sweep below still runs.
            try {
                ManaPool.refresh(player);
            } catch (Throwable failure) {
                Guard.recovered("Magicule", failure, player);
            }
        }
        // The copy lets casts be removed or replaced during the sweep; tickCast skips any that are
        // no longer in the table. Each cast runs inside its own combo scope and aim scope, both
        // closed after its tick even when it fails.
        for (AbilityInstance cast : List.copyOf(active.values())) {
            // One broken ability must not stop the other casts' ticks; a crashed cast is
            // cancelled and removed from the table.
            try (ComboContext scope = ComboContext.enter(cast.invocation);
                    SoulConcord.AimScope concord = SoulConcord.aim(cast.caster,
                            cast.ability.definition().id())) {
                tickCast(cast);
            } catch (Throwable failure) {
                lost(cast, failure);
            }
        }
    }

    private void tickCast(AbilityInstance cast) {
        // The cast may have been replaced or removed since the tick loop copied the table.
        if (active.get(cast.caster.getUUID()) != cast) return;
        // Guard.enter is checked on every tick, so switching a feature off ends casts that are
        // already running.
        if (!Guard.enter(feature(cast.ability.definition().id()))) {
            // A switched-off feature ends its running casts.
            end(cast, AbilityState.CANCELLED);
            active.remove(cast.caster.getUUID(), cast);
            return;
        }
        ServerPlayer player = cast.caster;
        // Leaving the dimension the cast started in cancels it just as death, disconnection or
        // spectator mode do.
        if (!player.isAlive() || player.isRemoved() || player.hasDisconnected() || player.isSpectator()
                || player.isPassenger() && !ArtsRiding.allowed(player, cast.ability.definition().id())
                || player.level().dimension() != cast.dimension) {
            end(cast, AbilityState.CANCELLED);
            active.remove(cast.caster.getUUID(), cast);
            return;
        }
        long tick = player.level().getGameTime();
        // A cast advances at most once per game time value of its level, even if tick() runs again
        // within the same game tick.
        if (tick == cast.lastTick) return;
        cast.lastTick = tick;

        // Example: with a movement threshold of 0.5 blocks, standing 0.6 blocks from the start
        // position cancels a CANCEL_ON_MOVE cast, unless wind flight is active.
        if (cast.ability.definition().movementRestrictions()
                == AbilityDefinition.MovementRule.CANCEL_ON_MOVE
                && !WindFlight.active(player)
                && player.position().distanceTo(cast.startPosition)
                > cast.ability.definition().movementThreshold()) {
            end(cast, AbilityState.CANCELLED);
            active.remove(cast.caster.getUUID(), cast);
            return;
        }

        float oldTime = cast.animationTick;
        // Advanced by speed and clamped to the timeline length: at 39.5 of 40 with speed 1, the
        // time becomes 40, not 40.5.
        cast.animationTick = Math.min(cast.ability.timeline().duration(), oldTime + cast.speed);
        // Capture and lift hooks may replace the advanced time; each hook receives the previous
        // hook's result.
        cast.animationTick = PrisonCapture.animationTick(cast, tick, cast.animationTick);
        cast.animationTick = LiftGround.animationTick(cast, tick, cast.animationTick);
        // The capture or lift may have ended the cast; nothing below applies then.
        if (active.get(player.getUUID()) != cast) return;
        // These overrides run in a fixed order and each receives the previous value, so reordering
        // them changes which system has the last word on the animation time.
        if (BeamingSky.isSpell(cast.ability.definition().id())) {
            cast.animationTick = BeamingSky.animationTick(cast, tick, cast.animationTick);
        }
        if (ThunderStorm.isSpell(cast.ability.definition().id())) {
            cast.animationTick = ThunderStorm.animationTick(cast, tick, cast.animationTick);
        }
        if (MeteorBalance.isSpell(cast.ability.definition().id())) {
            cast.animationTick = Meteors.animationTick(cast, tick, cast.animationTick);
        }
        if ("arcana:earth_spike".equals(cast.ability.definition().id())) {
            cast.animationTick = EarthSpikes.animationTick(cast, tick, cast.animationTick);
        }
        cast.animationTick = FireRituals.animationTick(cast, tick, cast.animationTick);

        // Root motion covers the span from the time before this tick to the final time after every
        // override; a refused step cancels the cast.
        if (!moveRoot(cast, oldTime)) {
            end(cast, AbilityState.CANCELLED);
            active.remove(player.getUUID(), cast);
            return;
        }

        // A failing cue ends and removes the cast with a guarded cleanup. Refusals show their
        // message to the caster; other failures are reported as crashes.
        try {
            // Refusal types are handled first; any other RuntimeException is reported as a crash.
            // Errors that are not RuntimeExceptions go on to tick(), where lost() cancels the
            // cast.
            processCues(cast);
        } catch (IllegalStateException | IllegalArgumentException refusal) {
            active.remove(player.getUUID(), cast);
            try {
                end(cast, AbilityState.CANCELLED);
            } catch (Throwable again) {
                Guard.recovered(feature(cast.ability.definition().id()) + " (cleanup)", again, player);
            }
            if (refusal.getMessage() != null) {
                MagicServer.notice(player, "ERROR", ArcanaText.of(refusal));
            }
            return;
        } catch (RuntimeException failure) {
            Guard.caught(feature(cast.ability.definition().id()), failure, player);
            active.remove(player.getUUID(), cast);
            try {
                end(cast, AbilityState.CANCELLED);
            } catch (Throwable again) {
                Guard.recovered(feature(cast.ability.definition().id()) + " (cleanup)", again, player);
            }
            return;
        }
        // A cue handler may have ended or replaced the cast.
        if (active.get(player.getUUID()) != cast) return;

        // previousState is read after the cue pass, so a release cue that set RELEASE this tick is
        // followed at once by RECOVERY here, and the change broadcasts again; clients receive
        // RELEASE then RECOVERY in the same tick.
        AbilityState previousState = cast.state;
        if (cast.released) {
            cast.state = AbilityState.RECOVERY;
        } else if (cast.animationTick >= cast.ability.chargeTick()) {
            cast.state = AbilityState.CASTING;
        }
        // Both conditions are needed: released at game time 1000 with 10 recovery ticks gives
        // recoveryUntil 1010, so a timeline that reaches its end at 1005 still completes only at
        // 1010.
        if (cast.animationTick >= cast.ability.timeline().duration()
                && tick >= cast.recoveryUntil) {
            end(cast, AbilityState.COMPLETED);
            active.remove(player.getUUID(), cast);
            return;
        }
        // Besides state changes, a refresh is broadcast whenever the game time is a multiple of
        // 20, once a second at the normal tick rate.
        if (cast.state != previousState || (tick % 20L) == 0L) broadcast(cast);
    }

    /** A crashed ability: cancel it with a guarded cleanup and remove it from the table. The
     *  cancellation is still broadcast so the caster sees the cast end. */
    private void lost(AbilityInstance cast, Throwable failure) {
        // The cleanup runs inside the cast's own invocation scope.
        try (ComboContext scope = ComboContext.enter(cast.invocation)) {
            // Any failure inside lostScoped still closes the scope before propagating.
            lostScoped(cast, failure);
        }
    }

    private void lostScoped(AbilityInstance cast, Throwable failure) {
        // The crash is reported first; a failing end is recovered separately, and the cast is
        // removed from the table in both cases.
        Guard.caught(feature(cast.ability.definition().id()), failure, cast.caster);
        try {
            end(cast, AbilityState.CANCELLED);
        } catch (Throwable again) {
            Guard.recovered(feature(cast.ability.definition().id()) + " (cleanup)", again, cast.caster);
        }
        active.remove(cast.caster.getUUID(), cast);
    }

    /** Feature name of an ability: its catalog spell name, or the ability id itself. */
    public static String feature(String ability) {
        // This name is the key for Guard switches and crash reports.
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(ability);
        return spell == null ? ability : spell.name();
    }

    /** The catalog name as a translatable spell label — the refusals say WHICH magic stopped. */
    private static Component featureText(String ability) {
        // Non-catalog abilities fall back to their raw id as literal text.
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(ability);
        return spell == null ? Component.literal(ability) : ArcanaText.spell(spell);
    }

    /** Applies server-validated root motion; a step is refused when too long, outside the world
     *  border, or heading into an unloaded chunk. */
    private boolean moveRoot(AbilityInstance cast, float oldTime) {
        // Abilities that do not use server-validated root motion always count as a successful
        // step.
        if (cast.ability.definition().rootMotionMode() != RootMotionMode.SERVER_VALIDATED) return true;
        // Hidden past-casting invocations never move the caster.
        if (PastCasting.hidden(cast.invocation)) return true;
        // Displacement of the root motion curve between the old and new animation time, turned
        // into world space with the cast's root yaw.
        RootMotionCurve.Displacement movement = cast.ability.timeline().rootMotion()
                .worldDelta(oldTime, cast.animationTick, cast.rootYaw);
        // A squared length above 1 means more than one block in a single tick; the step is refused
        // and the caller cancels the cast.
        if (movement.lengthSquared() > 1.0d) return false;
        // Below 1e-12 squared, a length under 1e-6 blocks, the step is treated as no movement and
        // succeeds.
        if (movement.lengthSquared() < 1.0e-12d) return true;
        ServerPlayer player = cast.caster;
        Vec3 delta = new Vec3(movement.x(), movement.y(), movement.z());
        if (!player.serverLevel().getWorldBorder().isWithinBounds(player.getBoundingBox().move(delta))) return false;
        // The chunk checked is the one holding the block one step along the sign of x and z: a
        // delta of (0.3, 0, -0.2) checks the block at offset (1, 0, -1).
        if (!player.serverLevel().hasChunkAt(player.blockPosition()
                .offset((int) Math.signum(delta.x), 0, (int) Math.signum(delta.z)))) return false;
        // The move is a collision-checked self move; the teleport then sends the resulting server
        // position to the client.
        player.move(MoverType.SELF, delta);
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        return true;
    }

    private void processCues(AbilityInstance cast) {
        List<NativeAnimationTimeline.Cue> cues = cast.ability.timeline().cues();
        // Fires every cue whose tick has been reached, in timeline order, so one tick can fire
        // several cues when speed is high.
        while (cast.nextCue < cues.size() && cues.get(cast.nextCue).tick() <= cast.animationTick) {
            // nextCue advances before dispatch, so a cue is never dispatched twice, even when its
            // handler throws.
            int index = cast.nextCue++;
            // A true result from the router marks a release cue; a false one fires the cue without
            // changing the cast's state.
            if (events.dispatch(cast, cues.get(index), index)) {
                // A cue may cancel the cast: never mark that cast as released or broadcast a
                // false release state.
                if (active.get(cast.caster.getUUID()) != cast) return;
                // The eye-shadow mirror runs only on the first release cue of a cast, not on later
                // ones.
                boolean firstRelease = !cast.released;
                cast.released = true;
                if (firstRelease) {
                    MagicCatalog.Spell original =
                            MagicCatalog.INSTANCE.forAbility(cast.ability.definition().id());
                    if (original != null) EyeShadow.mirror(cast.caster, original.id());
                }
                // Mastery is awarded once, at the release, before the cast can still be cancelled
                // during recovery.
                if (!cast.masteryAwarded) {
                    MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(cast.ability.definition().id());
                    if (spell != null) SpellMastery.award(cast.caster, spell.id(), 1);
                    cast.masteryAwarded = true;
                }
                MagicServer.INSTANCE.abilityReleased(cast.caster);
                // Each release cue restarts recovery from the current game time, so later release
                // cues push completion back.
                cast.recoveryUntil = cast.caster.level().getGameTime() + cast.ability.definition().recoveryTicks();
                cast.state = AbilityState.RELEASE;
                broadcast(cast);
            }
        }
    }

    public void cancel(ServerPlayer player, String reason) {
        // A null reason becomes an empty line.
        cancel(player, reason == null ? Component.empty() : Component.literal(reason));
    }

    /** Like {@link #cancel(ServerPlayer, String)}, but the line to the cancelled caster arrives
     *  localized on THEIR language. */
    public void cancel(ServerPlayer player, Component reason) {
        // Inside a combo only this cast is ended; the other spell systems are left alone and no
        // message is sent.
        if (ComboContext.active(player)) {
            // Inside a combo only this cast is ended; the other spell systems are left alone.
            AbilityInstance component = active.remove(player.getUUID());
            if (component != null) end(component, AbilityState.CANCELLED);
            return;
        }
        // The combo service is cancelled only when no combo scope is current.
        if (ComboContext.current() == null) ComboService.cancel(player);
        KingSpells.cancel(player);
        SaintSpells.cancel(player);
        ArtsSpells.cancel(player);
        BeginnerSpells.cancel(player);
        UtilitySpells.cancel(player);
        PressureSpells.cancel(player);
        CosmicSpells.cancel(player);
        BlockBlow.cancel(player);
        GreenworkSpells.cancel(player);
        RadiationSpells.cancel(player);
        WorldUtilitySpells.cancel(player);
        PlayerSummoning.cancel(player);
        RiftTravel.cancel(player);
        BeamingSky.cancel(player);
        ThunderStorm.cancel(player);
        Meteors.cancel(player);
        LiftGround.cancel(player);
        Telekinesis.cancelled(player);
        EarthSpikes.cancel(player);
        EarthPrisons.cancel(player);
        // Fire rituals receive the current cast before it is removed from the table below.
        FireRituals.cancel(player, active.get(player.getUUID()));
        Genesis.cancel(player);
        // The spell systems above are cancelled even when no native cast is running; only the end,
        // the broadcast and the message need one.
        AbilityInstance cast = active.remove(player.getUUID());
        if (cast == null) return;
        end(cast, AbilityState.CANCELLED);
        // The caster is told the reason, unless they already left.
        if (!player.hasDisconnected()) player.displayClientMessage(reason == null ? Component.empty() : reason, false);
    }

    /** Cancels a running eye attack ability when the caster is silenced. */
    public void cancelAttacks(ServerPlayer player) {
        // Only abilities that NewEyePowers counts as attacks are cancelled; other casts keep
        // running.
        AbilityInstance cast = active.get(player.getUUID());
        if (cast != null && NewEyePowers.attacking(cast.ability.definition().id())) {
            cancel(player, ArcanaText.tr("arcana.eye.silence.silenced"));
        }
    }

    public void finish(ServerPlayer player) {
        // Completes the cast through end(), with no cancel fan-out to the other spell systems and
        // no message.
        AbilityInstance cast = active.remove(player.getUUID());
        if (cast != null) end(cast, AbilityState.COMPLETED);
    }

    public void damaged(ServerPlayer player) {
        // The combo service hears of every hit first, whether or not a native cast is running.
        ComboService.damaged(player);
        AbilityInstance cast = active.get(player.getUUID());
        // A Thunder Storm that has already released ignores damage, even if its definition cancels
        // on damage.
        if (cast != null && cast.released && ThunderStorm.isSpell(cast.ability.definition().id())) return;
        if (cast != null && cast.ability.definition().cancelOnDamage()) {
            cancel(player, ArcanaText.tr("arcana.ability.cancelled.damaged"));
        }
    }

    public void logout(ServerPlayer player) {
        // Cancelling first sends the caster the reason while the throttle entry still exists; the
        // entry is then dropped so a rejoining player is not throttled.
        cancel(player, ArcanaText.tr("arcana.ability.cancelled.disconnected"));
        lastRequest.remove(player.getUUID());
    }

    public void tracking(ServerPlayer observer, UUID caster) {
        // Sends a newly tracking observer the state of every visible cast by the caster, matched
        // by the cast's own caster field rather than the table key.
        for (AbilityInstance cast : active.values()) {
            if (cast.caster.getUUID().equals(caster)
                    // Hidden past-casting invocations are never shown to observers.
                    && !PastCasting.hidden(cast.invocation)) {
                PacketDistributor.sendToPlayer(observer, snapshot(cast));
            }
        }
    }

    /**
     * Every spell system is cleared first, then each remaining cast is ended inside its own
     * invocation scope, and only then are both tables emptied.
     */
    public void clear(String reason) {
        KingSpells.clear();
        SaintSpells.clear();
        ArtsSpells.clear();
        BeginnerSpells.clear();
        UtilitySpells.clear();
        PressureSpells.clear();
        CosmicSpells.clear();
        BlockBlow.clear();
        GreenworkSpells.clear();
        RadiationSpells.clear();
        WorldUtilitySpells.clear();
        PrisonCapture.clear();
        TimeStop.clear();
        BeamingSky.clear();
        ThunderStorm.clear();
        Meteors.clear();
        LiftGround.clear();
        Telekinesis.clear();
        EarthSpikes.clear();
        EarthPrisons.clear();
        FireRituals.clear();
        for (AbilityInstance cast : List.copyOf(active.values())) {
            try (ComboContext scope = ComboContext.enter(cast.invocation)) {
                end(cast, AbilityState.CANCELLED);
            }
        }
        active.clear();
        lastRequest.clear();
        PlayerSummoning.clear();
        RiftTravel.clearPlans();
    }

    /**
     * Debug status line, sent only to the requesting player.
     */
    private void status(ServerPlayer player) {
        AbilityInstance cast = active.get(player.getUUID());
        StringBuilder cooldowns = new StringBuilder();
        for (String id : AbilityCatalog.INSTANCE.ids()) {
            // Lists every catalog ability still on cooldown for this player, in ticks.
            long remaining = ManaPool.remaining(player, id);
            if (remaining > 0L) cooldowns.append("; ").append(id).append(" cooldown=")
                    .append(remaining).append(" ticks");
        }
        // Locale.ROOT keeps a dot as decimal separator whatever the server locale; the line reads
        // like "Mana 42.5/100; state=CASTING time=12.0" followed by any cooldowns.
        player.displayClientMessage(Component.literal("Mana "
                + String.format(Locale.ROOT, "%.1f", ManaPool.refresh(player))
                + "/" + (int) ManaPool.maximum(player)
                + "; state=" + (cast == null ? "IDLE" : cast.state + " time=" + cast.animationTick)
                + cooldowns), false);
    }

    private void end(AbilityInstance cast, AbilityState state) {
        // Every system's cleanup runs before the final state is broadcast.
        DimensionalRecall.ended(cast, state);
        ButterflyAegis.ended(cast, state);
        KingSpells.ended(cast, state);
        SaintSpells.ended(cast, state);
        ArtsSpells.ended(cast, state);
        BeginnerSpells.ended(cast, state);
        UtilitySpells.ended(cast, state);
        PressureSpells.ended(cast, state);
        CosmicSpells.ended(cast, state);
        BlockBlow.ended(cast, state);
        GreenworkSpells.ended(cast, state);
        // Radiation spells receive the cast without its final state.
        RadiationSpells.ended(cast);
        WorldUtilitySpells.ended(cast, state);
        PrisonCapture.ended(cast, state);
        PlayerSummoning.ended(cast, state);
        RiftTravel.ended(cast, state);
        BeamingSky.ended(cast, state);
        ThunderStorm.ended(cast, state);
        Meteors.ended(cast, state);
        LiftGround.ended(cast, state);
        Telekinesis.ended(cast, state);
        EarthSpikes.ended(cast, state);
        EarthPrisons.ended(cast, state);
        FireRituals.ended(cast, state);
        Genesis.ended(cast, state);
        // Buff effects are cancelled only when the ending ability is a buff, whichever way it
        // ended.
        if (BuffBalance.isBuff(cast.ability.definition().id())) {
            BuffSpells.cancel(cast.caster);
        }
        // The cancel sound plays only for cancellations, never for completions.
        if (state == AbilityState.CANCELLED) MagicSounds.at(cast.caster, "cast_cancel");
        // The state is set after every hook has run, so the broadcast below carries the final
        // state.
        cast.state = state;
        broadcast(cast);
    }

    private void broadcast(AbilityInstance cast) {
        // Hidden past-casting invocations are not broadcast.
        if (PastCasting.hidden(cast.invocation)) return;
        // The packet goes to the caster and to every player tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(cast.caster, snapshot(cast));
    }

    private AbilityPackets.State snapshot(AbilityInstance cast) {
        AbilityDefinition definition = cast.ability.definition();
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(definition.id());
        // Abilities outside the catalog always report tier 0.
        int tier = spell == null ? 0 : SpellEvolution.tier(cast.caster, spell.id());
        // Each snapshot takes a new revision and stamps the caster level's game time. The
        // animation name goes through AirSlashBalance with the cast id, so the same ability can be
        // sent with different animations.
        return new AbilityPackets.State(cast.caster.getUUID(), cast.caster.getId(), cast.id,
                ++revision, cast.caster.level().getGameTime(), cast.animationTick, cast.speed,
                cast.state, definition.id(),
                AirSlashBalance.animation(definition.id(), definition.animation(), cast.id), definition.vfx(),
                definition.rootMotionMode(), cast.ability.chargeTick(), cast.ability.releaseTick(),
                cast.ability.timeline().duration(), tier, cast.opening);
    }
}
