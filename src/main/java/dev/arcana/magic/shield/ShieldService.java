/*
 * Handles a player's client requests at a Shield Core: opening its screen, offering items, feeding
 * mana, reinforcing, toggling, the two-press take-down, starting a rite and editing the guest
 * list. Every entry point first resolves the core through core(), then checks ally or owner
 * rights, and turns any refusal it catches into an error notice to the player instead of letting
 * it escape. Item intake for single stacks and whole inventories shares take() and uses(), so both
 * follow the same rounding. Three static maps and sets hold per-player state between packets: the
 * request throttle shared by request() and access(), in-flight name lookups, and pending take-down
 * confirmations. The logout and server-stop handlers clear these.
 */
package dev.arcana.magic.shield;

import com.mojang.authlib.GameProfile;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of player requests at a Shield Core. Positions are
 *  resolved against the player's current level. */
@EventBusSubscriber(modid = "arcana")
public final class ShieldService {
    /**
     * Static-only holder; the constructor is private so the class is never instantiated.
     */
    private ShieldService() {
    }

    /**
     * Player UUID to the earliest game tick at which their next request() or access() packet is
     * processed; one entry throttles both entry points together.
     */
    private static final Map<UUID, Long> requests = new HashMap<>();

    /** Owners with a guest name lookup still in flight. */
    private static final Set<UUID> resolving = new HashSet<>();

    /**
     * Passed to canInteractWithBlock as its extra distance, so the limit is this margin on top of
     * the player's own block reach rather than a fixed radius.
     */
    private static final double REACH = 3.0;

    /** Resolves a ready Core at pos in the player's level within reach,
     *  else Refusal. */
    private static ShieldCoreBlockEntity core(ServerPlayer player, BlockPos pos) {
        // Dead or spectating players are refused before the world is looked at at all.
        if (!player.isAlive() || player.isSpectator()) {
            throw Refusal.of("arcana.shield.tend.cannot");
        }
        ServerLevel level = player.serverLevel();
        // isLoaded is tested before getBlockEntity, so a position in an unloaded chunk is refused
        // as a gone core rather than read; a core that is not ready or whose shield has fallen
        // counts as gone too.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos)
                instanceof ShieldCoreBlockEntity core) || !core.ready()
                || ProtectionShields.fallen(level, pos)) {
            throw Refusal.of("arcana.shield.core_gone");
        }
        // Reach is checked last, so a missing core reports core_gone even when the player is also
        // too far away.
        if (!player.canInteractWithBlock(pos, REACH)) {
            throw Refusal.of("arcana.shield.tend.too_far");
        }
        return core;
    }

    private static boolean ally(ServerPlayer player, ShieldCoreBlockEntity core) {
        return ProtectionShields.mayTend(player.server, core, player.getUUID());
    }

    /**
     * Only allies may open the screen; the Open payload carries the packed position, the ally flag
     * and whether the caller is the owner, which the client can use to show owner-only controls.
     */
    static void open(ServerPlayer player, BlockPos pos) {
        try {
            ShieldCoreBlockEntity core = core(player, pos);
            if (!ally(player, core)) {
                throw Refusal.of("arcana.shield.tend.not_allowed");
            }
            // Fresh mana values for the screen.
            MagicServer.INSTANCE.sync(player, false);
            PacketDistributor.sendToPlayer(player, new ShieldPackets.Open(
                    pos.asLong(), ally(player, core),
                    player.getUUID().equals(core.owner())), new CustomPacketPayload[0]);
        } catch (IllegalStateException refused) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(refused));
        }
    }

    /** Offers one stack to the core; refuses with the reason when nothing is taken. */
    static void offer(ServerPlayer player, BlockPos pos, ItemStack stack) {
        // Single-stack offer from the hand; a stack that yields zero taken items is turned into a
        // refusal whose wording comes from full().
        try {
            ShieldCoreBlockEntity core = core(player, pos);
            if (!ally(player, core)) {
                throw Refusal.of("arcana.shield.tend.no_access");
            }
            if (take(player, core, stack) == 0) {
                throw Refusal.of(full(core, ShieldFuel.worth(stack)));
            }
            // take() shrinks the stack in place, so the inventory is marked changed to get the new
            // count sent to the client.
            player.getInventory().setChanged();
        } catch (IllegalStateException refused) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(refused));
        }
    }

    /** Why the core took nothing of what the hand offered. */
    private static Component full(
            ShieldCoreBlockEntity core, ShieldFuel.Worth worth) {
        // A null worth, or one with no mend value, is judged against fuel room; mending items are
        // judged against missing integrity.
        boolean mending = worth != null && worth.mend() > 0;
        double room = mending
                ? core.maxIntegrity() - core.integrity()
                : core.capacity() - core.fuel();
        // Some room is left, just less than one item's worth.
        if (room >= 1.0) {
            return ArcanaText.tr("arcana.shield.offer.too_little_room");
        }
        return ArcanaText.tr(mending
                ? "arcana.shield.offer.whole"
                : "arcana.shield.core_full");
    }

    /** One offered stack into the core: how many items were taken. */
    private static int take(ServerPlayer player, ShieldCoreBlockEntity core,
            ItemStack stack) {
        ShieldFuel.Worth worth = ShieldFuel.worth(stack);
        // Items with no worth, or an empty stack, are taken as zero, which the callers treat as
        // nothing offered.
        if (worth == null || stack.isEmpty()) {
            return 0;
        }
        int used;
        ServerLevel level = player.serverLevel();
        // An item with any fuel value goes down the fuel branch even if it also mends; only
        // fuel-less items mend.
        if (worth.fuel() > 0) {
            double room = core.capacity() - core.fuel();
            used = uses(stack.getCount(), room, worth.fuel());
            if (used == 0) {
                return 0;
            }
            core.feed(used * worth.fuel());
            level.playSound(null, core.getBlockPos(),
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.2f);
            ProtectionShields.ripple(level, core.getBlockPos(),
                    player.getEyePosition(), 0.3f, (byte) 4);
        } else {
            // Mending only uses as many items as the missing integrity needs;
            // the rest stay in the stack.
            double room = core.maxIntegrity() - core.integrity();
            // The mend value is a fraction of maximum integrity: mend 0.25 on a core with max 200
            // restores 50 per item. With 70 missing, uses() gives 1, since the 20 left over is
            // under half of 50.
            double each = worth.mend() * core.maxIntegrity();
            used = uses(stack.getCount(), room, each);
            if (used == 0) {
                return 0;
            }
            core.mend(used * each);
            level.playSound(null, core.getBlockPos(),
                    net.minecraft.sounds.SoundEvents.ANVIL_USE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
            ProtectionShields.ripple(level, core.getBlockPos(),
                    player.getEyePosition(), 0.6f, (byte) 1);
        }
        // Players in instant-build mode keep their items, but the core is still fed or mended for
        // the full amount.
        if (!player.getAbilities().instabuild) {
            stack.shrink(used);
        }
        return used;
    }

    /** Whole uses that fit the room, rounding up when the remainder is at
     *  least half a use. */
    private static int uses(int count, double room, double each) {
        // Room under 1 or a non-positive value per item yields zero, which also keeps the division
        // below from running on a zero divisor.
        if (room < 1 || each <= 0) {
            return 0;
        }
        // Example: room 25, 10 per item: floor gives 2, the leftover 5 is at least half of 10, so
        // 3 are used, capped by the stack count. With room 24 the leftover 4 is too small and the
        // result stays 2.
        int whole = (int) Math.floor(room / each);
        if (room - whole * each >= each * 0.5) {
            whole++;
        }
        return Math.min(count, whole);
    }

    static void request(ServerPlayer player, ShieldPackets.Request request) {
        long now = player.serverLevel().getGameTime();
        // Long.MIN_VALUE as the default lets a player's first request through.
        long next = requests.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (next > now) {
            return; // rate limit
        }
        // The next slot is booked before the request is validated, so refused and malformed
        // requests also count against the four-tick gap.
        requests.put(player.getUUID(), now + 4L);
        try {
            // The core is resolved and reach-checked before dispatch, so every action below runs
            // on a ready core within reach; each action still does its own ally or owner check.
            BlockPos at = BlockPos.of(request.core());
            ShieldCoreBlockEntity core = core(player, at);
            switch (request.action()) {
                case 0 -> feed(player, core, request.amount());
                case 1 -> offerPack(player, core);
                case 2 -> dismantle(player, core, now);
                case 3 -> toggle(player, core);
                case 4 -> reinforce(player, core, request.amount());
                case 5 -> core.beginRite(player, request.amount());
                // An unknown action code is thrown as IllegalArgumentException, which the catch
                // below also turns into an error notice.
                default -> throw new IllegalArgumentException("Unknown shield request");
            }
        } catch (IllegalStateException | IllegalArgumentException refused) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(refused));
        }
    }

    private static void feed(ServerPlayer player, ShieldCoreBlockEntity core,
            int amount) {
        // Feeding needs ally rights, like offering items.
        if (!ally(player, core)) {
            throw Refusal.of("arcana.shield.tend.no_access");
        }
        // A negative amount means everything the player has; the move is
        // clamped to the pool and the core's room.
        double have = ManaPool.refresh(player);
        double room = core.capacity() - core.fuel();
        if (room < 1.0) {
            throw Refusal.of("arcana.shield.core_full");
        }
        double asked = amount < 0 ? have : amount;
        // Example: amount -1, mana 37.6, room 20.4: asked is 37.6, the move is min(37.6, 20.4) =
        // 20.4, floored to 20. A request of 5 moves 5. Only whole mana moves.
        double moved = Math.min(asked, Math.min(have, room));
        moved = Math.floor(moved);
        if (moved < 1.0) {
            throw Refusal.of("arcana.shield.feed.nothing");
        }
        // Mana is spent before the core is fed; if the spend is refused, the core is left
        // unchanged.
        if (!ManaPool.spendQuoted(player, moved)) {
            throw Refusal.of("arcana.shield.feed.not_enough");
        }
        core.feed(moved);
        ServerLevel level = player.serverLevel();
        level.playSound(null, core.getBlockPos(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.5f);
        ProtectionShields.ripple(level, core.getBlockPos(),
                player.getEyePosition(), 0.3f, (byte) 4);
        // Re-sends the caster's mana so the open screen shows the lowered pool.
        MagicServer.INSTANCE.sync(player, false);
    }

    /** Guest list: the owner adds by name (online players directly, others
     *  through the async profile cache) and removes by UUID. Owner only. */
    static void access(ServerPlayer player, ShieldPackets.AccessRequest request) {
        long now = player.serverLevel().getGameTime();
        // Shares the requests throttle with request(), so guest edits and core actions together
        // are limited to one per four ticks.
        if (requests.getOrDefault(player.getUUID(), Long.MIN_VALUE) > now) {
            return;
        }
        requests.put(player.getUUID(), now + 4L);
        try {
            ShieldCoreBlockEntity core = core(player,
                    BlockPos.of(request.core()));
            if (!player.getUUID().equals(core.owner())) {
                throw Refusal.of("arcana.shield.access.owner_only");
            }
            if (!request.add()) {
                // A malformed UUID string throws IllegalArgumentException, caught below as an
                // error notice.
                UUID id = UUID.fromString(request.player());
                if (!core.guests().containsKey(id)) {
                    throw Refusal.of("arcana.shield.access.not_listed");
                }
                // Calling guest with add set to false removes the entry; the empty name is passed
                // only to fill the parameter.
                core.guest(player.serverLevel(), id, "", false);
                MagicServer.notice(player, "INFO",
                        ArcanaText.tr("arcana.shield.access.removed"));
                return;
            }
            // An online player is added at once from their live profile, with no cache lookup.
            ServerPlayer online = player.server.getPlayerList()
                    .getPlayerByName(request.player());
            if (online != null) {
                addGuest(player, core, online.getGameProfile());
                return;
            }
            // Set.add returns false when this owner already has a lookup in flight, so each owner
            // runs at most one async lookup at a time.
            if (!resolving.add(player.getUUID())) {
                throw Refusal.of("arcana.shield.access.lookup_busy");
            }
            // The dimension and core position are captured now, because the callback runs later
            // and must check them again.
            ResourceKey<Level> dimension = player.level().dimension();
            BlockPos at = core.getBlockPos();
            player.server.getProfileCache()
                    .getAsync(request.player())
                    .whenComplete((profile, failure) -> player.server.execute(() -> {
                        // The in-flight mark is cleared first, whatever the outcome, so the owner
                        // can start another lookup.
                        resolving.remove(player.getUUID());
                        // If the owner has left or changed dimension meanwhile, the result is
                        // dropped without any notice.
                        if (player.isRemoved()
                                || player.level().dimension() != dimension) {
                            return;
                        }
                        try {
                            if (failure != null || profile == null
                                    || profile.isEmpty()) {
                                throw Refusal.of(
                                        "arcana.shield.access.not_found");
                            }
                            // The core is resolved again from the saved position, which re-runs
                            // the alive, ready and reach checks and re-confirms ownership, since
                            // either could have changed during the lookup.
                            ShieldCoreBlockEntity current = core(player, at);
                            if (!player.getUUID().equals(current.owner())) {
                                throw Refusal.of(
                                        "arcana.shield.access.owner_only");
                            }
                            addGuest(player, current, profile.get());
                        } catch (IllegalStateException refused) {
                            MagicServer.notice(player, "ERROR",
                                    ArcanaText.of(refused));
                        }
                    }));
            MagicServer.notice(player, "INFO", ArcanaText.tr(
                    "arcana.shield.access.looking_up",
                    ArcanaText.user(request.player())));
        } catch (IllegalStateException | IllegalArgumentException refused) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(refused));
        }
    }

    private static void addGuest(ServerPlayer player,
            ShieldCoreBlockEntity core, GameProfile profile) {
        // The owner cannot be listed as their own guest.
        if (profile.getId().equals(core.owner())) {
            throw Refusal.of("arcana.shield.access.already_own");
        }
        core.guest(player.serverLevel(), profile.getId(),
                profile.getName(), true);
        MagicServer.notice(player, "INFO", ArcanaText.tr(
                "arcana.shield.access.added",
                ArcanaText.user(profile.getName())));
    }

    /** Raises the core one reinforcement tier, paid with the owner's mana
     *  and magicule crystals (free in creative). Refused when the client's
     *  tier is stale. */
    private static void reinforce(ServerPlayer player,
            ShieldCoreBlockEntity core, int expectedTier) {
        if (!player.getUUID().equals(core.owner())) {
            throw Refusal.of("arcana.shield.reinforce.owner_only");
        }
        int tier = core.reinforcement();
        // Tiers run 0 to 5; reinforcing is refused once tier 5 is reached.
        if (tier >= 5) {
            throw Refusal.of("arcana.shield.reinforce.maxed");
        }
        // The client sends the tier it displayed; a mismatch means the screen is stale, so the
        // request is refused rather than charging for a different tier.
        if (expectedTier != tier) {
            throw Refusal.of("arcana.shield.reinforce.changed");
        }
        int mana = ShieldBalance
                .reinforceMagicule(tier);
        int crystals = ShieldBalance
                .reinforceCrystals(tier);
        Item crystal = BuiltInRegistries.ITEM
                .get(ResourceLocation.parse("arcana:magicule_crystal"));
        if (!player.isCreative()) {
            // Crystals are counted before any mana is spent, so a player short on crystals loses
            // nothing.
            if (player.getInventory().countItem(crystal) < crystals) {
                throw Refusal.of(ArcanaText.plural(
                        "arcana.shield.reinforce.needs_crystals", crystals));
            }
            // The refreshed pool is compared first, so a clear shortfall is refused before
            // spendQuoted is tried.
            if (ManaPool.refresh(player) < mana
                    || !ManaPool.spendQuoted(player, mana)) {
                throw Refusal.of(
                        "arcana.shield.reinforce.needs_magicule", mana);
            }
            int left = crystals;
            // Crystals are removed slot by slot until the price is met; the earlier count
            // guarantees left reaches zero.
            for (int i = 0; i < player.getInventory().getContainerSize()
                    && left > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(crystal)) {
                    int taken = Math.min(left, stack.getCount());
                    stack.shrink(taken);
                    left -= taken;
                }
            }
            player.getInventory().setChanged();
            // Pushes the shrunk stacks to the client's open menu straight away.
            player.containerMenu.broadcastChanges();
        }
        core.reinforce(player.serverLevel());
        ProtectionShields.ripple(player.serverLevel(), core.getBlockPos(),
                player.getEyePosition(), 0.8f,
                (byte) 1);
        MagicServer.INSTANCE.sync(player, false);
        // The notice reports the new tier, the maximum of 5 and the new maximum integrity read
        // after reinforcing.
        MagicServer.notice(player, "INFO", ArcanaText.tr(
                "arcana.shield.reinforce.done", core.reinforcement(), 5,
                (int) core.maxIntegrity()));
    }

    /** Offers every accepted fuel/mending item in the inventory to the core. */
    private static void offerPack(ServerPlayer player, ShieldCoreBlockEntity core) {
        if (!ally(player, core)) {
            throw Refusal.of("arcana.shield.tend.no_access");
        }
        Inventory inventory = player.getInventory();
        int taken = 0;
        // Fuel before mending items, cheapest first.
        ArrayList<Integer> offered = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            // Only accepted items are collected, which the sort below relies on when it reads each
            // slot's worth.
            if (ShieldFuel.accepted(
                    inventory.getItem(i))) {
                offered.add(i);
            }
        }
        offered.sort(Comparator.comparingDouble(slot -> {
            ShieldFuel.Worth worth =
                    ShieldFuel.worth(
                            inventory.getItem(slot));
            // Example: a fuel item worth 4 sorts at 4 and a mending item with mend 0.1 sorts at
            // 1000, so cheap fuel goes in first and mending items last.
            return worth.fuel() + worth.mend() * 10000.0;
        }));
        for (int slot : offered) {
            // Each take sees the room left by the slots before it, so later slots may give only
            // part of their stack or none.
            taken += take(player, core, inventory.getItem(slot));
        }
        if (taken == 0) {
            throw Refusal.of("arcana.shield.offer.nothing");
        }
        inventory.setChanged();
        MagicServer.notice(player, "INFO",
                ArcanaText.plural("arcana.shield.offer.took", taken));
    }

    private static void toggle(ServerPlayer player, ShieldCoreBlockEntity core) {
        // Raising and lowering is owner-only even though allies may tend the core.
        if (!player.getUUID().equals(core.owner())) {
            throw Refusal.of("arcana.shield.lower.caster_only");
        }
        // The new state is the inverse of the current one; when raising, the reply says whether
        // the shield rises now or waits.
        boolean down = !core.lowered();
        core.setLowered(player.serverLevel(), down);
        if (down) {
            MagicServer.notice(player, "INFO",
                    ArcanaText.tr("arcana.shield.lower.lowered"));
        } else if (core.lit()) {
            MagicServer.notice(player, "INFO",
                    ArcanaText.tr("arcana.shield.lower.rises"));
        } else {
            // When raising without the core lit, reason code 2 selects the message about waiting
            // to knit; any other code selects the one about feeding.
            MagicServer.notice(player, "INFO",
                    ArcanaText.tr(core.reason() == 2
                                    ? "arcana.shield.lower.rise_when_knit"
                                    : "arcana.shield.lower.rise_when_fed"));
        }
    }

    /** A take-down waiting for its confirming second press. */
    private record Pending(long core, long until) {
    }

    /**
     * Player UUID to their armed take-down; cleared on logout and server stop.
     */
    private static final Map<UUID, Pending> dismantling = new HashMap<>();

    private static void dismantle(ServerPlayer player, ShieldCoreBlockEntity core, long now) {
        if (!player.getUUID().equals(core.owner())) {
            throw Refusal.of("arcana.shield.take_down.caster_only");
        }
        Pending pending = dismantling.get(player.getUUID());
        long at = core.getBlockPos().asLong();
        // The first press, a press after the window ends, or a press on a different core arms or
        // re-arms the confirmation instead of removing anything.
        if (pending == null || pending.until < now || pending.core != at) {
            // Press again within three seconds to confirm.
            dismantling.put(player.getUUID(), new Pending(at, now + 60L));
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.shield.take_down.press_again"));
            return;
        }
        // A confirmed take-down uses up the pending entry, so a third press starts over.
        dismantling.remove(player.getUUID());
        BlockPos pos = core.getBlockPos();
        ServerLevel level = player.serverLevel();
        // The centre is taken before the block is removed; sound and particles are placed there.
        Vec3 centre = pos.getCenter();
        level.removeBlock(pos, false);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 2.0f, 1.2f);
        level.sendParticles(ParticleTypes.END_ROD, centre.x, centre.y, centre.z,
                30, 0.3, 0.3, 0.3, 0.08);
        MagicServer.notice(player,
                "INFO",
                ArcanaText.tr("arcana.shield.take_down.done"));
    }

    /**
     * Drops the leaving player's throttle and pending take-down; an in-flight name lookup clears
     * its own mark when it completes.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        requests.remove(event.getEntity().getUUID());
        dismantling.remove(event.getEntity().getUUID());
    }

    /**
     * These static collections outlive one server in the same process, so they are emptied on
     * stop; otherwise stale ticks from the old world's clock could block requests in the next.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        requests.clear();
        resolving.clear();
        dismantling.clear();
    }
}
