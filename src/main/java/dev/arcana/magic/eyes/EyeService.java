package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.unique.EyeShadow;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.sins.Sins;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Server-side heart of the demon eye system. Slots, caps, refusals, death rules,
 *  persistence across death and changing dimension, and the once-per-life roll of birth. */
@EventBusSubscriber(modid = "arcana")
public final class EyeService {
    private EyeService() {
    }

    /** Chance a newcomer is born with a loose eye waiting in them. */
    public static final double BIRTH_CHANCE = 0.05;
    /**
     * Maximum reach for handing an eye to another player. The check inside give() uses its own
     * literal 6.0, so changing this constant does not change that check.
     */
    public static final double GIVE_RANGE = 5.0;

    /**
     * Cache of loaded records keyed by player UUID. Entries are added lazily by state(), dropped
     * on logout and on a death clone, and cleared when the server stops, so a missing entry means
     * "not loaded yet", not "no eyes".
     */
    private static final Map<UUID, EyeState> STATES = new HashMap<>();

    /** The cached record for this player, loaded on first touch. */
    public static EyeState state(ServerPlayer p) {
        // Loads from the player's saved data only when the record is absent, so edits made
        // straight to persistent data are not seen while a cached record exists.
        return STATES.computeIfAbsent(p.getUUID(), id -> EyeState.load(p));
    }

    /** The overworld clock, so every countdown agrees across the server and
     *  across dimensions. */
    static long now(ServerPlayer p) {
        // Countdowns store absolute overworld ticks, so they keep counting while the player sits
        // in another dimension.
        return p.server.overworld().getGameTime();
    }

    static EyeRegistry registry(ServerPlayer p) {
        return EyeRegistry.get(p.server);
    }

    // --- Requests from the menu -------------------------------------------------

    public static void request(ServerPlayer p, EyePackets.Request r) {
        EyeState s = state(p);
        // Only the two sockets exist.
        boolean socket = r.side() == 0 || r.side() == 1;
        // Actions are plain integers sent by the menu. Unknown codes fall into default and do
        // nothing. Socket actions quietly ignore sides other than 0 and 1, so s.set is never
        // indexed out of range.
        switch (r.action()) {
            case 0 -> {
                if (socket) equip(p, s, r.side(), r.eye());
            }
            case 1 -> {
                if (socket) unset(p, s, r.side());
            }
            case 2 -> {
                // Clamped to a valid layout index, so a bad client value can never point past
                // EyeLayouts.ALL.
                s.layout = Math.clamp(r.value(), 0, EyeLayouts.ALL.size() - 1);
                changed(p, s, "", false);
            }
            case 3 -> {
                s.outer = r.value() != 0;
                changed(p, s, "", false);
            }
            case 4 -> {
                s.idle = r.value() != 0;
                changed(p, s, "", false);
            }
            case 5 -> {
                if (socket) use(p, s, r.side());
            }
            case 6 -> EyePowers.identify(p, s, r.value());
            case 7 -> give(p, s, r.eye(), r.value());
            case 8 -> EyePowers.identifyBlock(p, s, r.data());
            case 9 -> {
                // Spot is kept in the range 0 to 63 whatever the client sends.
                s.spot = Math.clamp(r.value(), 0, 63);
                changed(p, s, "", false);
            }
            case 10 -> EyeRealm.banish(p);
            case 11 -> EyeShadow.mode(p, r.value(), (int) r.data());
            case 12 -> EyeShadow.command(p);
            case 13 -> {
                // Only an open absorption eye can be released this way.
                if (socket && s.set[r.side()].equals("absorption")) close(p, s, r.side(), false);
            }
            default -> {
            }
        }
    }

    /**
     * Places an eye the player already knows into a socket. Equipping an eye that is already there
     * is a no-op with no message or sound.
     */
    static void equip(ServerPlayer p, EyeState s, int side, String eye) {
        Eyes.Kind kind = Eyes.get(eye);
        if (kind == null || !s.known.contains(kind.id())) {
            self(p, s, ArcanaText.tr("arcana.eye.slot.not_yours"), true);
            return;
        }
        if (kind.id().equals(s.set[side])) return;
        // Moving an eye out of the other socket empties that one; it may never be
        // in two places.
        int other = 1 - side;
        if (kind.id().equals(s.set[other])) {
            close(p, s, other, false);
            s.set[other] = "";
        }
        // Whatever sat in the target socket is closed before it is replaced, so its power is shut
        // down and does not keep running under a new id.
        close(p, s, side, false);
        s.set[side] = kind.id();
        changed(p, s, ArcanaText.tr(side == 0 ? "arcana.eye.slot.set.left" : "arcana.eye.slot.set.right", kind.nameText()), false);
        play(p, SoundEvents.ENDER_EYE_DEATH, 0.45f, 1.35f);
    }

    static void unset(ServerPlayer p, EyeState s, int side) {
        if (s.set[side].isEmpty()) return;
        close(p, s, side, false);
        s.set[side] = "";
        changed(p, s, ArcanaText.tr(side == 0 ? "arcana.eye.slot.unset.left" : "arcana.eye.slot.unset.right"), false);
    }

    /** Click: toggle an eye's effect on or off. Refusals name themselves out loud. */
    static void use(ServerPlayer p, EyeState s, int side) {
        Eyes.Kind kind = Eyes.get(s.set[side]);
        if (kind == null) {
            self(p, s, ArcanaText.tr(side == 0 ? "arcana.eye.slot.empty.left" : "arcana.eye.slot.empty.right"), true);
            return;
        }
        // A dead or spectating player gets no feedback at all; only an empty socket is reported.
        if (!p.isAlive() || p.isSpectator()) return;
        // Some powers handle a repeated press themselves, before ordinary validation.
        if (NewEyePowers.recast(p, kind)) return;
        if (kind.id().equals("realm") && EyeRealm.inside(p)) {
            // Inside the realm, pressing the eye leaves it, unless combat forbids leaving.
            Component combat = CombatTag.refusalText(p);
            if (combat != null) self(p, s, combat, true);
            else EyeRealm.leave(p, false);
            return;
        }
        // Passive eyes are never opened. Pressing one only toggles whether it is hidden, and that
        // costs nothing.
        if (kind.passive()) {
            // remove() returns true when the eye was hidden, so true here means it is now shown
            // again.
            boolean shown = s.hidden.remove(kind.id());
            if (!shown) s.hidden.add(kind.id());
            s.save(p);
            self(p, s, ArcanaText.tr(shown ? "arcana.eye.use.sight_on" : "arcana.eye.use.sight_off", kind.nameText()), false);
            return;
        }
        // Closing an open eye is never refused.
        if (s.open(side)) {
            close(p, s, side, true);
            return;
        }
        // Opening an eye is refused under silence or stun, over the cap, while
        // recovering, or by a power's own refusal.
        if (ArtsStatus.has(p, ArtsStatus.Kind.SILENCE) || ArtsStatus.has(p, ArtsStatus.Kind.STUN)) {
            self(p, s, ArcanaText.tr("arcana.eye.use.silenced"), true);
            return;
        }
        // The cap check runs before mana is touched, so a refusal here never charges or starts a
        // cooldown.
        if (EyeLimits.over(p)) {
            EyeLimits.remind(p);
            self(p, s, ArcanaText.tr("arcana.eye.use.over_cap"), true);
            return;
        }
        // Remaining cooldown in ticks.
        long wait = ManaPool.remaining(p, kind.ability()) ;
        if (wait > 0) {
            // Shown rounded up to whole seconds: 1 tick becomes 1s, 20 ticks become 1s, 21 ticks
            // become 2s.
            self(p, s, ArcanaText.tr("arcana.eye.use.recovering", kind.nameText(),
                    ArcanaText.num((wait + 19) / 20)), true);
            return;
        }
        // Refusal sources are tried in order, and the first non-blank one wins. Every check here
        // runs before payment, so a refused eye is never charged.
        Component refusal = EyeHooks.get(kind.id()).refusalText(p);
        if (ArcanaText.blank(refusal)) refusal = DemonEyeExpansion.refusalText(p, kind);
        if (ArcanaText.blank(refusal)) refusal = NewEyePowers.refusalText(p, kind);
        if (!ArcanaText.blank(refusal)) {
            self(p, s, refusal, true);
            return;
        }
        // Paying also starts the cooldown. Every refusal above must stay before this line or
        // players lose mana for nothing.
        if (!ManaPool.pay(p, kind.ability(), kind.cost(), kind.cooldown())) {
            self(p, s, ArcanaText.tr("arcana.eye.use.unpaid", kind.nameText(), ArcanaText.num(Math.round(ManaPool.cost(p, kind.cost())))), true);
            return;
        }
        long now = now(p);
        s.openedAt[side] = now;
        // Toggle eyes never time out on their own. tickOpen only closes them through upkeep, death
        // or a power failure.
        s.closesAt[side] = kind.toggle() ? Long.MAX_VALUE : now + kind.duration();
        s.target[side] = -1;
        if (kind.id().equals("clairvoyance")) s.steps = 0;
        Sins.act(p);
        // Errors thrown by the power are contained by Guard.run, so the open state, publish and
        // sounds below still happen.
        Guard.run("Demon Eyes (" + kind.name() + ")", p, () -> EyePowers.opened(p, s, side, kind));
        publish(p, s, true);
        self(p, s, "", false);
        play(p, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8f, 1.3f);
        play(p, SoundEvents.ENDER_EYE_DEATH, 0.7f, 1.0f);
        play(p, SoundEvents.BEACON_POWER_SELECT, 0.35f, 1.7f);
    }

    /**
     * Closing an already-closed eye returns at once, so callers may close unconditionally without
     * double callbacks or sounds.
     */
    static void close(ServerPlayer p, EyeState s, int side, boolean announce) {
        if (!s.open(side)) return;
        Eyes.Kind kind = Eyes.get(s.set[side]);
        // Absorption starts its cooldown on close rather than on open, so the wait begins only
        // once the eye is released.
        if (kind != null && kind.id().equals("absorption")) ManaPool.cooldown(p, kind.ability(), kind.cooldown());
        // Zeroed timestamps mark the socket as closed for s.open() and make look() report 0
        // remaining.
        s.closesAt[side] = 0;
        s.openedAt[side] = 0;
        s.target[side] = -1;
        // A socket holding an unknown id is still reset, but no power callback runs for it.
        if (kind != null) Guard.run("Demon Eyes (" + kind.name() + ")", p, () -> EyePowers.closed(p, s, side, kind));
        publish(p, s, true);
        if (announce) self(p, s, "", false);
        play(p, SoundEvents.ENDER_EYE_DEATH, 0.35f, 0.75f);
    }

    /** Close one eye from outside the menu, showing the reason. */
    public static void dismiss(ServerPlayer p, String eye, Component why) {
        EyeState s = state(p);
        int side = s.side(eye);
        // Nothing happens when the eye is not socketed or not open, so no empty notice is sent.
        if (side >= 0 && s.open(side)) close(p, s, side, why);
    }

    public static void dismiss(ServerPlayer p, String eye, String why) {
        dismiss(p, eye, why == null ? Component.empty() : Component.literal(why));
    }

    static void close(ServerPlayer p, EyeState s, int side, Component why) {
        close(p, s, side, false);
        self(p, s, why, false);
    }

    static void close(ServerPlayer p, EyeState s, int side, String why) {
        close(p, s, side, why == null ? Component.empty() : Component.literal(why));
    }

    /** Gaze target of an eye, published only when it actually changes. */
    static void target(ServerPlayer p, EyeState s, int side, int entity) {
        // Skipping unchanged targets keeps the per-tick gaze updates from flooding trackers with
        // packets.
        if (s.target[side] == entity) return;
        s.target[side] = entity;
        publish(p, s, false);
    }

    // --- Taking an eye in -------------------------------------------------------

    /** Outcomes of drawing an eye into yourself. */
    public enum Taken {
        /** Owned now. */
        TAKEN,
        /** Already yours. */
        ALREADY,
        /** Held or being summoned by someone else. */
        ELSEWHERE,
        /** The token does not match, or the eye cannot be taken. */
        STALE,
        /** Not one of the authored eyes at all. */
        UNKNOWN,
        /** Refused by the player's limits. */
        REFUSED
    }

    /**
     * Draws an eye into this player. {@code token} is proof of the item: null may
     * take a free eye; a loose eye needs the registry's current token, and a token
     * for a free eye is refused.
     */
    public static Taken takeIn(ServerPlayer p, String eye, UUID token) {
        // Refreshed first, presumably so registry state reflects returns before ownership is
        // judged here.
        EyeActivity.refresh(p.server);
        Eyes.Kind kind = Eyes.get(eye);
        if (kind == null) return Taken.UNKNOWN;
        // An ancient eye that is still free is not anyone's to take.
        if (kind.ancient() && registry(p).where(eye) == EyeRegistry.Where.FREE) return Taken.STALE;
        if (kind.heavenly()) {
            // Heavenly eyes are kept in their own ledger, checked against the token.
            HeavenEyeData heaven = HeavenEyeData.get(p.server);
            // Ownership is checked before the claim so an owner re-using an item gets ALREADY
            // rather than STALE.
            if (heaven.owns(p.getUUID(), eye)) return Taken.ALREADY;
            if (refused(p, eye)) return Taken.REFUSED;
            // The heavenly ledger validates the token itself, and claims only once the limit check
            // has passed.
            if (!heaven.claim(p.getUUID(), eye, token)) return Taken.STALE;
            claim(p, kind, ArcanaText.tr("arcana.eye.claim.took_in", kind.nameText()));
            play(p, SoundEvents.TOTEM_USE, 0.8f, 1.2f);
            return Taken.TAKEN;
        }
        EyeRegistry.Entry entry = registry(p).entry(kind.id());
        switch (entry.where()) {
            case OWNED -> {
                return p.getUUID().equals(entry.owner()) ? Taken.ALREADY : Taken.ELSEWHERE;
            }
            case SUMMONING -> {
                // An eye being summoned cannot be taken.
                return Taken.ELSEWHERE;
            }
            case LOOSE -> {
                // The item's token must be the registry's current one.
                if (token == null || !token.equals(entry.token())) return Taken.STALE;
            }
            case FREE -> {
                // A token over a free eye is stale.
                if (token != null) return Taken.STALE;
            }
            default -> {
            }
        }
        // Limits are checked only after the registry accepts the token, so a REFUSED result leaves
        // the item valid for a later attempt.
        if (refused(p, eye)) return Taken.REFUSED;
        claim(p, kind, ArcanaText.tr("arcana.eye.claim.took_in", kind.nameText()));
        play(p, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8f, 0.8f);
        play(p, SoundEvents.ENDER_EYE_DEATH, 0.8f, 0.9f);
        play(p, SoundEvents.WARDEN_HEARTBEAT, 1.0f, 1.4f);
        return Taken.TAKEN;
    }

    /** Shows why this eye is refused and returns true, or false if it is allowed. */
    private static boolean refused(ServerPlayer p, String eye) {
        Component why = EyeLimits.refusalText(p, eye, null);
        if (why == null) return false;
        // GOLD styling applies to a copy, so the Component that EyeLimits returned is left
        // unchanged.
        p.displayClientMessage(why.copy().withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /** Record ownership and settle the new eye into a free socket. */
    static void claim(ServerPlayer p, Eyes.Kind kind, Component message) {
        // Ownership is written to the world records first, so reconcile at the next login agrees
        // with known.
        if (kind.heavenly()) HeavenEyeData.get(p.server).own(p.getUUID(), kind.id());
        else registry(p).own(kind.id(), p.getUUID(), p.getGameProfile().getName(), now(p));
        EyeActivity.seen(p);
        EyeState s = state(p);
        Component where = null;
        // add() is false for an eye already known, so re-claiming never moves it between sockets.
        if (s.known.add(kind.id())) {
            // New to this person: drop it in a free socket rather than leave it
            // owned and unreachable.
            for (int side = 0; side < 2; side++) {
                // The side() test skips placement when the eye already sits in a socket, so it
                // never fills both.
                if (s.set[side].isEmpty() && s.side(kind.id()) < 0) {
                    s.set[side] = kind.id();
                    where = ArcanaText.tr(side == 0 ? "arcana.eye.claim.set.left" : "arcana.eye.claim.set.right");
                    break;
                }
            }
        }
        changed(p, s, ArcanaText.join(message, where == null ? ArcanaText.tr("arcana.eye.claim.set_in_menu") : where), false);
    }

    // --- Leaving -----------------------------------------------------------------

    /** Remove an eye from this player entirely. */
    static void strip(ServerPlayer p, String eye) {
        // Order matters: close runs while the id is still in its socket, so the power's closed
        // callback still sees the eye.
        EyeState s = state(p);
        int side = s.side(eye);
        if (side >= 0) {
            close(p, s, side, false);
            s.set[side] = "";
        }
        s.known.remove(eye);
        NewEyePowers.lost(p, eye);
        s.hidden.remove(eye);
        s.save(p);
        publish(p, s, false);
    }

    /** The Eye of Change trades itself for another eye: the caster takes the stolen
     *  eye and the victim receives the Eye of Change. When {@code loose} is given, that
     *  eye item in the victim's inventory is consumed instead of the victim's socket.
     *  Returns whether an exchange actually happened. */
    static boolean exchange(ServerPlayer caster, ServerPlayer victim, String stolen, ItemStack loose) {
        Eyes.Kind change = Eyes.get("change");
        Eyes.Kind kind = Eyes.get(stolen);
        // Each early return happens before anything is changed, so a failed exchange leaves both
        // players as they were.
        if (kind == null || kind.ancient() || state(caster).known.contains(stolen)
                || state(victim).known.contains("change")
                // The caster must actually own the Eye of Change.
                || !state(caster).known.contains("change")
                || !registry(caster).owns(caster.getUUID(), "change")) return false;
        // Only the caster's limits are checked, with "change" passed as the eye being given up.
        if (EyeLimits.refusal(caster, stolen, "change") != null) return false;
        boolean carried = loose != null;
        if (carried) {
            // The token is read here without being used, before the authenticity check.
            EyeItem.token(loose);
            // A forged eye item fails the exchange.
            if (!NewEyePowers.authentic(victim, loose)) return false;
            boolean present = false;
            for (int slot = 0; slot < victim.getInventory().getContainerSize(); slot++) {
                // Compared by identity, so the exact stack object must still be in the victim's
                // inventory, not an equal copy.
                if (victim.getInventory().getItem(slot) == loose) present = true;
            }
            if (!present) return false;
        } else if (!state(victim).known.contains(stolen) || (kind.heavenly()
                ? !HeavenEyeData.get(caster.server).owns(victim.getUUID(), stolen)
                : !registry(caster).owns(victim.getUUID(), stolen))) {
            return false;
        }
        // Sockets are read before strip clears them, so each side can be refilled in the same seat
        // afterwards.
        int theirSide = state(victim).side(stolen);
        int ourSide = state(caster).side("change");
        if (kind.heavenly()) {
            if (carried) {
                // A carried heavenly eye must still be claimable with its token.
                if (!HeavenEyeData.get(caster.server).claim(caster.getUUID(), stolen, EyeItem.token(loose))) {
                    return false;
                }
            } else {
                HeavenEyeData.get(caster.server).remove(victim.getUUID(), stolen);
            }
        }
        // Only one item leaves the stack. The remainder stays with the victim.
        if (carried) loose.shrink(1);
        else strip(victim, stolen);
        strip(caster, "change");
        claim(caster, kind, ArcanaText.tr("arcana.eye.exchange.became", kind.nameText()));
        claim(victim, change, ArcanaText.tr("arcana.eye.exchange.exchanged"));
        // Each side puts the new eye into the seat the old one held.
        if (ourSide >= 0) equip(caster, state(caster), ourSide, stolen);
        if (theirSide >= 0) equip(victim, state(victim), theirSide, "change");
        // The victim cannot use the Eye of Change straight away to swap back.
        ManaPool.cooldown(victim, change.ability(), change.cooldown());
        // The inventory is marked changed and re-sent so the shrunk item stack reaches the client.
        victim.getInventory().setChanged();
        victim.containerMenu.broadcastChanges();
        return true;
    }

    /** Takes an eye by force from whoever holds it, or from nobody if it lies free or
     *  loose. Refused when the player's limits forbid a new eye. */
    public static boolean force(ServerPlayer p, String eye) {
        EyeActivity.refresh(p.server);
        Eyes.Kind kind = Eyes.get(eye);
        // Forcing an eye is still subject to the same limits as any other way in.
        if (kind != null && !state(p).known.contains(kind.id())) {
            if (EyeLimits.refusal(p, kind.id(), null) != null) return false;
        }
        if (kind != null && kind.heavenly()) {
            HeavenEyeData heaven = HeavenEyeData.get(p.server);
            // Already yours.
            if (heaven.owns(p.getUUID(), eye)) return false;
            // Whoever holds it online loses it.
            for (ServerPlayer holder : p.server.getPlayerList().getPlayers()) {
                if (state(holder).known.contains(eye)) {
                    strip(holder, eye);
                    self(holder, state(holder), ArcanaText.tr("arcana.eye.take.taken_from_you", kind.nameText()), true);
                }
            }
            // The ledger entry is released before the claim so the forcing player can take
            // ownership of it.
            heaven.release(eye);
            claim(p, kind, ArcanaText.tr("arcana.eye.claim.is_yours", kind.nameText()));
            return true;
        }
        // The registry claim is written even while an offline owner still holds the eye; reconcile
        // removes it from them later.
        if (kind != null && !registry(p).owns(p.getUUID(), kind.id())) {
            EyeRegistry.Entry entry = registry(p).entry(kind.id());
            // A seized eye is stripped from its online owner before it is claimed.
            if (entry.where() == EyeRegistry.Where.OWNED && entry.owner() != null) {
                ServerPlayer holder = p.server.getPlayerList().getPlayer(entry.owner());
                if (holder != null) {
                    strip(holder, kind.id());
                    self(holder, state(holder), ArcanaText.tr("arcana.eye.take.taken_from_you", kind.nameText()), true);
                }
            }
            claim(p, kind, ArcanaText.tr("arcana.eye.claim.is_yours", kind.nameText()));
            return true;
        }
        return false;
    }

    /** Remove an eye you hold entirely, freeing its record so it can be found again.
     *  Fails if you do not actually hold it. */
    public static boolean take(ServerPlayer p, String eye) {
        Eyes.Kind kind = Eyes.get(eye);
        EyeState s = state(p);
        // Fails on unknown eyes and on eyes the player does not know, so nothing is freed by
        // accident.
        if (kind != null && s.known.contains(kind.id())) {
            strip(p, kind.id());
            if (kind.heavenly()) HeavenEyeData.get(p.server).remove(p.getUUID(), eye);
            else registry(p).free(kind.id());
            self(p, s, ArcanaText.tr("arcana.eye.take.gone", kind.nameText()), false);
            return true;
        }
        return false;
    }

    // --- Giving ------------------------------------------------------------------

    /** Pass an eye to a player in front of you: close, in line of sight and looked at.
     *  The receiver's limits are checked here. */
    static void give(ServerPlayer p, EyeState s, String eye, int targetId) {
        Eyes.Kind kind = Eyes.get(eye);
        if (kind == null || !s.known.contains(kind.id())) {
            self(p, s, ArcanaText.tr("arcana.eye.slot.not_yours"), true);
            return;
        }
        Entity entity = p.serverLevel().getEntity(targetId);
        if (!(entity instanceof ServerPlayer target) || target == p || !target.isAlive() || target.isSpectator()) {
            self(p, s, ArcanaText.tr("arcana.eye.give.look"), true);
            return;
        }
        Vec3 toward = target.getEyePosition().subtract(p.getEyePosition());
        // Distance is limited to 6 blocks between eye positions. A dot product of 0.75 means the
        // target lies within about 41 degrees of the look direction.
        if (toward.length() > 6.0 || !p.hasLineOfSight(target) || toward.normalize().dot(p.getLookAngle()) < 0.75) {
            self(p, s, ArcanaText.tr("arcana.eye.give.closer", target.getName()), true);
            return;
        }
        // Checked before limits so the giver sees the more specific message.
        if (state(target).known.contains(kind.id())) {
            self(p, s, ArcanaText.tr("arcana.eye.give.already"), true);
            return;
        }
        Component limit = EyeLimits.refusalText(target, kind.id(), null);
        if (limit != null) {
            self(p, s, ArcanaText.tr("arcana.eye.give.limit", target.getName(), limit), true);
            return;
        }
        // A heavenly eye leaves the giver's entry in its own ledger first.
        if (kind.heavenly()) {
            HeavenEyeData heaven = HeavenEyeData.get(p.server);
            // A giver missing from the ledger returns with no message and keeps the eye.
            if (!heaven.owns(p.getUUID(), eye)) return;
            heaven.remove(p.getUUID(), eye);
        }
        // The giver is stripped before the receiver claims, so ownership records never list two
        // holders.
        strip(p, kind.id());
        claim(target, kind, ArcanaText.tr("arcana.eye.give.received", p.getName(), kind.nameText()));
        self(p, s, ArcanaText.tr("arcana.eye.give.given", kind.nameText(), target.getName()), false);
        // The transfer is shown to everyone tracking the receiver.
        EyePackets.Flash flash = new EyePackets.Flash(target.getId(), 3, 0, p.getId(),
                p.getX(), p.getEyeY(), p.getZ(), kind.id());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, flash);
        int c = kind.color();
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.2f);
        // Thirteen points from i = 0 to 12 cover both ends of the line from giver to receiver.
        for (int i = 0; i <= 12; i++) {
            Vec3 at = p.getEyePosition().add(toward.scale(i / 12.0));
            p.serverLevel().sendParticles(dust, at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0);
        }
        play(target, SoundEvents.ENCHANTMENT_TABLE_USE, 0.9f, 1.1f);
        play(target, SoundEvents.ENDER_EYE_DEATH, 0.8f, 1.3f);
    }

    // --- Death -------------------------------------------------------------------

    /** The player, if any, this death is credited to: one who struck directly, or the
     *  owner of the creature that did. Your own summons never count against you. */
    static ServerPlayer killer(ServerPlayer victim, DamageSource source) {
        Entity culprit = source.getEntity();
        // Kill credit covers deaths with no direct attacker, such as falls after being hit.
        if (culprit == null) culprit = victim.getKillCredit();
        if (culprit instanceof ServerPlayer player) return player == victim ? null : player;
        if (culprit != null) {
            UUID owner = PartyService.ownerId(culprit);
            if (owner == null && culprit instanceof OwnableEntity ownable) owner = ownable.getOwnerUUID();
            ServerPlayer player = owner == null ? null : victim.server.getPlayerList().getPlayer(owner);
            // Summons owned by the victim resolve to the victim and return null. So do owners who
            // are offline.
            return player == victim ? null : player;
        }
        return null;
    }

    /** A death closes both eyes; a death at another player's hand also tears every
     *  eye out and drops them as items. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        Guard.always("Demon Eyes", victim, () -> {
            ServerPlayer murderer = killer(victim, event.getSource());
            EyeState s = state(victim);
            // Both eyes are closed on every death, even those with no killer.
            for (int side = 0; side < 2; side++) close(victim, s, side, false);
            // Only deaths credited to another player tear eyes out. Every other death keeps them.
            if (murderer == null || s.known.isEmpty()) return;
            EyeRegistry registry = registry(victim);
            // Copied because strip removes from s.known while the loop is running.
            List<String> eyes = new ArrayList<>(s.known);
            long now = now(victim);
            for (String id : eyes) {
                strip(victim, id);
                UUID token = Eyes.get(id).heavenly()
                        ? HeavenEyeData.get(victim.server).drop(victim.getUUID(), id) : registry.loose(id, now);
                ItemEntity item = new ItemEntity(victim.level(), victim.getX(), victim.getEyeY(), victim.getZ(),
                        EyeItem.stack(id, token));
                double a = victim.getRandom().nextDouble() * Math.PI * 2.0;
                item.setDeltaMovement(Math.cos(a) * 0.18, 0.32, Math.sin(a) * 0.18);
                // 30 ticks, 1.5 seconds, before anyone can pick the item up; the item never
                // despawns.
                item.setPickUpDelay(30);
                item.setUnlimitedLifetime();
                victim.level().addFreshEntity(item);
            }
            self(victim, s, ArcanaText.tr("arcana.eye.pvp_death.torn_out", murderer.getName()), true);
            murderer.displayClientMessage(ArcanaText.tr("arcana.eye.pvp_death.fall_from", victim.getName()), true);
            victim.level().playSound(null, victim.getX(), victim.getEyeY(), victim.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.5f, 0.6f);
            victim.level().playSound(null, victim.getX(), victim.getEyeY(), victim.getZ(),
                    SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 1.2f, 0.5f);
        });
    }

    /** Brings the player's record in line with the world's ownership records. */
    static void reconcile(ServerPlayer p, EyeState s) {
        EyeRegistry registry = registry(p);
        long now = now(p);
        boolean dirty = false;
        // Iterates over a copy because strip and remove change s.known.
        for (String id : new ArrayList<>(s.known)) {
            if (Eyes.get(id).heavenly()) {
                if (!HeavenEyeData.get(p.server).owns(p.getUUID(), id)) {
                    strip(p, id);
                    dirty = true;
                }
                continue;
            }
            EyeRegistry.Entry entry = registry.entry(id);
            // Never recorded anywhere: the registry learns that this player owns it.
            if (entry.where() == EyeRegistry.Where.FREE && !registry.recorded(id)) {
                registry.own(id, p.getUUID(), p.getGameProfile().getName(), now);
                continue;
            }
            if (entry.where() == EyeRegistry.Where.OWNED && p.getUUID().equals(entry.owner())) continue;
            s.known.remove(id);
            s.hidden.remove(id);
            for (int side = 0; side < 2; side++) {
                if (s.set[side].equals(id)) s.set[side] = "";
            }
            dirty = true;
        }
        // Eyes the world says this player owns are added even if they were missing locally.
        for (String id : registry.ownedBy(p.getUUID())) {
            if (s.known.add(id)) dirty = true;
        }
        for (String id : HeavenEyeData.get(p.server).ownedBy(p.getUUID())) {
            if (s.known.add(id)) dirty = true;
        }
        if (dirty) s.save(p);
    }

    // --- Birth ----------------------------------------------------------------------

    /** Once per person, a roll on the eyes nobody holds: a newcomer may be born
     *  with one already waiting in them. */
    static void birth(ServerPlayer p, EyeState s) {
        // The rolled flag is saved before the roll, so a crash or relog can never roll twice.
        if (s.rolled) return;
        s.rolled = true;
        s.save(p);
        // A 5 percent chance: nextDouble() below 0.05 wins.
        if (p.getRandom().nextDouble() >= BIRTH_CHANCE) return;
        List<String> free = registry(p).free();
        if (free.isEmpty()) return;
        Eyes.Kind kind = Eyes.get(free.get(p.getRandom().nextInt(free.size())));
        claim(p, kind, ArcanaText.tr("arcana.eye.claim.born_with", kind.nameText()));
        play(p, SoundEvents.WARDEN_HEARTBEAT, 1.0f, 1.2f);
    }

    // --- Syncing ----------------------------------------------------------------------

    private static void changed(ServerPlayer p, EyeState s, Component notice, boolean error) {
        s.save(p);
        publish(p, s, false);
        self(p, s, notice, error);
    }

    private static void changed(ServerPlayer p, EyeState s, String notice, boolean error) {
        changed(p, s, notice == null ? Component.empty() : Component.literal(notice), error);
    }

    static EyePackets.Look look(ServerPlayer p, EyeState s, boolean fresh) {
        long now = now(p);
        int[] open = new int[2];
        int[] total = new int[2];
        for (int side = 0; side < 2; side++) {
            if (s.open(side)) {
                // Clamped into int for the packet; a toggle's Long.MAX_VALUE close time becomes
                // Integer.MAX_VALUE. The lower bound of 1 keeps an open eye from reading as 0
                // (closed).
                open[side] = Math.clamp(s.closesAt[side] - now, 1, Integer.MAX_VALUE);
                total[side] = Math.clamp(s.closesAt[side] - s.openedAt[side], 1, Integer.MAX_VALUE);
            }
        }
        return new EyePackets.Look(p.getUUID(), p.getId(), s.set[0], s.set[1], s.layout,
                s.spot, s.outer, s.idle, open[0], total[0], open[1], total[1],
                s.open(0) ? s.target[0] : -1, s.open(1) ? s.target[1] : -1,
                fresh);
    }

    static void publish(ServerPlayer p, EyeState s, boolean fresh) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, look(p, s, fresh));
    }

    static void self(ServerPlayer p, EyeState s, Component notice, boolean error) {
        EyePackets.Look look = look(p, s, false);
        List<Integer> cooldowns = new ArrayList<>();
        for (String id : s.known) {
            Eyes.Kind kind = Eyes.get(id);
            // Cooldowns line up by index with the known list sent below, and 0 stands for an
            // unknown id.
            cooldowns.add(kind == null ? 0 : (int) Math.min(Integer.MAX_VALUE, ManaPool.remaining(p, kind.ability())));
        }
        PacketDistributor.sendToPlayer(p, new EyePackets.Self(new ArrayList<>(s.known), s.set[0], s.set[1],
                s.layout, s.spot, s.outer, s.idle, new ArrayList<>(s.hidden), look.leftOpen(), look.leftTotal(),
                look.rightOpen(), look.rightTotal(), cooldowns, s.steps, notice == null ? Component.empty() : notice, error));
    }

    static void self(ServerPlayer p, EyeState s, String notice, boolean error) {
        // Plain-text notices are cut to 256 characters.
        self(p, s, notice == null ? Component.empty() : Component.literal(notice.length() > 256 ? notice.substring(0, 256) : notice), error);
    }

    static void play(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    // --- Ticking -----------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
    Guard.always("Demon Eyes", () -> {
        EyeActivity.tick(event.getServer());
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            // Players who have won the game, seen in the End credits, are skipped until they
            // respawn.
            if (p.wonGame) continue;
            EyeState s = STATES.get(p.getUUID());
            // Only loaded records tick; state() is not called here, so no record is loaded by the
            // tick.
            if (s == null) continue;
            for (int side = 0; side < 2; side++) if (s.open(side)) tickOpen(p, s, side);
            EyePowers.passive(p, s);
        }
        EyePowers.tick(event.getServer());
    });
    }

    private static void tickOpen(ServerPlayer p, EyeState s, int side) {
        Eyes.Kind kind = Eyes.get(s.set[side]);
        if (kind == null || !p.isAlive()) {
            // The eye left the socket or the player is dead - stop applying a
            // power nothing is wearing any more.
            close(p, s, side, false);
            return;
        }
        long now = now(p);
        // Toggle eyes with Long.MAX_VALUE as close time never pass this check.
        if (now >= s.closesAt[side]) {
            close(p, s, side, ArcanaText.tr("arcana.eye.close.timed_out", kind.nameText()));
            return;
        }
        long age = now - s.openedAt[side];
        // Upkeep is paid once a second, except in creative.
        if (kind.upkeep() > 0 && age > 0 && age % 20 == 0 && !p.isCreative()) {
            if (!ManaPool.spend(p, kind.upkeep())) {
                close(p, s, side, ArcanaText.tr("arcana.eye.close.upkeep", kind.nameText()));
                return;
            }
        }
        if (!Guard.run("Demon Eyes (" + kind.name() + ")", p, () -> EyePowers.tick(p, s, side, kind, age))) {
            // A power that throws closes its eye.
            close(p, s, side, false);
        }
    }

    // --- Lifecycle ----------------------------------------------------------------------

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    Guard.always("Demon Eyes", () -> {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        EyeActivity.arriving(p);
        // The cached record is dropped first so login always reloads from saved data.
        STATES.remove(p.getUUID());
        EyeState s = state(p);
        reconcile(p, s);
        // Refund whatever the altars still hold for this player.
        EyeAltar.refundHeaven(p);
        EyeAltar.refundOffering(p);
        // Sent only before the first roll, ahead of birth, presumably so the client has the record
        // before any claim notice.
        if (!s.rolled) self(p, s, "", false);
        birth(p, s);
        EyeActivity.seen(p);
        publish(p, s, false);
        int days = EyeActivity.days(p.server);
        // Tell the player their eyes were returned while away, or how long they
        // may stay away before that happens.
        Component pool = EyeActivity.get(p.server).consumeNotice(p.getUUID())
                ? ArcanaText.plural("arcana.eye.pool.returned", days)
                : EyeActivity.enabled(p.server) && !s.known.isEmpty()
                        ? ArcanaText.plural("arcana.eye.pool.return_within", days) : null;
        self(p, s, pool == null ? Component.empty() : pool, false);
        if (pool != null) p.sendSystemMessage(pool);
    });
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    Guard.always("Demon Eyes", () -> {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        EyeActivity.seen(p);
        // Powers are told to close, but the saved state is left as it is. No publish is sent to a
        // player who is leaving.
        EyeState s = STATES.remove(p.getUUID());
        if (s != null) {
            for (int side = 0; side < 2; side++) {
                if (s.open(side)) {
                    Eyes.Kind kind = Eyes.get(s.set[side]);
                    if (kind != null) EyePowers.closed(p, s, side, kind);
                }
            }
        }
        EyePowers.forget(p.getUUID());
    });
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        Guard.always("Demon Eyes", () -> {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The saved eye data moves to the new player instance.
        p.getPersistentData().put("arcana_eyes", event.getOriginal().getPersistentData().getCompound("arcana_eyes").copy());
        if (event.getOriginal() instanceof ServerPlayer original) {
            EyeAltar.copyOffering(original, p);
            NewEyePowers.copyDebt(original, p);
        }
        // Returning from the End (not a death) keeps the cached record because the UUID is the
        // same.
        if (!event.isWasDeath()) return;
        // After a death the cached record is dropped, so the next state() reloads the copied data.
        EyeState old = STATES.remove(p.getUUID());
        if (old == null) return;
        if (event.getOriginal() instanceof ServerPlayer before) {
            for (int side = 0; side < 2; side++) {
                if (old.open(side)) {
                    Eyes.Kind kind = Eyes.get(old.set[side]);
                    // Callbacks use the old player instance that the powers were attached to.
                    if (kind != null) EyePowers.closed(before, old, side, kind);
                }
            }
        }
    });
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        Guard.always("Demon Eyes", () -> {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            EyeAltar.refundOffering(p);
            if (event.isEndConquered()) {
                // Leaving the End is handled as a change of dimension.
                dimension(new PlayerEvent.PlayerChangedDimensionEvent(p, Level.END, p.level().dimension()));
                return;
            }
            EyeState s = state(p);
            publish(p, s, false);
            self(p, s, "", false);
        });
    }

    /** Changing dimension closes every open eye except toggles and the power and
     *  forgiving eyes. */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Guard.always("Demon Eyes", () -> {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            DemonEyeExpansion.changedDimension(p);
            NewEyePowers.changedDimension(p);
            EyeState s = state(p);
            for (int side = 0; side < 2; side++) {
                Eyes.Kind kind = Eyes.get(s.set[side]);
                // A socket whose id is unknown is closed regardless.
                if (s.open(side) && (kind == null || (!kind.toggle() && !kind.id().equals("power")
                        && !kind.id().equals("forgiving")))) {
                    close(p, s, side, false);
                }
            }
            publish(p, s, false);
            self(p, s, "", false);
        });
    }

    /** Someone walking into view receives the player's eyes in the same tick they
     *  start tracking them. */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        Guard.run("Demon Eyes", () -> {
            if (!(event.getEntity() instanceof ServerPlayer watcher)) return;
            if (!(event.getTarget() instanceof ServerPlayer subject)) return;
            EyeState s = state(subject);
            // Sent straight to the watcher alone, so other trackers do not get a duplicate.
            PacketDistributor.sendToPlayer(watcher, look(subject, s, false));
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state would otherwise outlive the server within the same game process.
        STATES.clear();
        EyePowers.clear();
        EyeAltar.clear();
        EyeForesight.clear();
    }

    static Map<UUID, EyeState> states() {
        return STATES;
    }

    // --- Debugging: dump the eye state -----------------------------------------
    public static Map<String, Object> debug(ServerPlayer p) {
        EyeState s = state(p);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("known", new ArrayList<>(s.known));
        out.put("left", s.set[0]);
        out.put("right", s.set[1]);
        out.put("layout", s.layout);
        out.put("outer", s.outer);
        out.put("idle", s.idle);
        out.put("hidden", new ArrayList<>(s.hidden));
        out.put("rolled", s.rolled);
        out.put("heavenSummoned", HeavenEyeData.get(p.server).summoned(p.getUUID()));
        // Never negative: a rest already passed shows as 0.
        out.put("seraphRecovery", Math.max(0L, HeavenEyeData.get(p.server).seraphRest(p.getUUID()) - now(p)));
        out.put("foresight", EyeForesight.debug());
        long now = now(p);
        for (int side = 0; side < 2; side++) {
            Eyes.Kind kind = Eyes.get(s.set[side]);
            LinkedHashMap<String, Object> eye = new LinkedHashMap<>();
            eye.put("open", s.open(side));
            // Toggle eyes report Integer.MAX_VALUE here, not a huge long.
            eye.put("left", s.open(side) ? Math.min(Integer.MAX_VALUE, s.closesAt[side] - now) : 0L);
            eye.put("target", s.target[side]);
            eye.put("cooldown", kind == null ? 0L : ManaPool.remaining(p, kind.ability()));
            out.put(Eyes.side(side) + "Eye", eye);
        }
        LinkedHashMap<String, Object> world = new LinkedHashMap<>();
        for (var e : registry(p).all().entrySet()) {
            world.put(e.getKey(), e.getValue().where() + (e.getValue().name().isEmpty() ? "" : " " + e.getValue().name()));
        }
        out.put("world", world);
        out.putAll(EyePowers.debug(p));
        out.put("expandedPowers", DemonEyeExpansion.debug(p));
        out.put("altars", EyeAltar.debug());
        return out;
    }
}
