/*
 * Runs the server side of ruin sites. A player's gate charge is checked by validateCharge, opened
 * by startedCharge and then advanced by chargeTickText once per tick, moving Magicule from the
 * player's pool into the site's gate until it opens or the charge stops. interact handles the
 * pedestal, gate, shrine and floor blocks, and siteTick burns the trap fuse and lets absorbing
 * players drain the ward and the charge. Opening a gate or floor swaps its blocks for block
 * displays that are held in MOVING and animated by tick over 60 ticks. joined, unload and
 * chunkLoaded keep that shared static state consistent with the loaded levels.
 */
package dev.arcana.magic.progression;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runtime of the Ancient Ruins' archives: charging the gate, using the pedestal, floor and shrine, the trap fuse and
 * ward, plus the display-entity motion of opening gates and floors.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArchiveRuntime {
    /** Reach, measured from the body center to the gate center, within which a gate can be charged. */
    public static final double GATE_RADIUS = 9;

    /** Maximum Magicule an operator may move in one server tick. */
    static final double GATE_DRAIN_PER_TICK = 1.25;

    /** Minimum server-tick spacing between flow packets for one lever. */
    private static final int FLOW_INTERVAL = 6;

    /** One player's ongoing charge of a ruin gate. */
    private static final class Charge {
        /**
         * A charge is tied to the level it started in, and chargeTickText ends it if the player's
         * level differs.
         */
        final ServerLevel level;
        /**
         * The site's core position packed as a long, which is the key into that level's site
         * records.
         */
        final long core;
        /**
         * Starts as the gate offer at start time and drops by each installment, so one charge
         * never moves more than was offered when it began.
         */
        double remaining;
        /**
         * Starting far in the past means the first flowing tick always passes the FLOW_INTERVAL
         * check, because game time is never negative.
         */
        long lastFlow = -100;

        Charge(ServerLevel level, long core, double remaining) {
            this.level = level;
            this.core = core;
            this.remaining = remaining;
        }
    }

    /** A display block travelling to its new place; {@code settled} is where a gate block is placed when done. */
    private record Moving(Display.BlockDisplay entity, Vec3 start, int direction,
                          boolean floor, Vec3 gateOffset,
                          BlockPos settled, BlockState state, long born) {
    }

    /** Players mid-charge, with the gate they work and what remains to give (checked against range each tick). */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * Entries leave this list only in tick, after 60 ticks or once the entity is removed, or in
     * unload.
     */
    private static final List<Moving> MOVING = new ArrayList<>();

    private ArchiveRuntime() {
    }

    /** The unopened gate of the site the player stands in, if within range. */
    private static AncientRuins.Site nearGate(ServerPlayer player) {
        AncientRuins.Site site = AncientRuins.containing(player.serverLevel(), player.blockPosition());
        // Returns null unless the site is modern, not destroyed, its gate still closed and the
        // player within reach.
        return site != null && site.modern() && !site.destroyed && !site.gate && inRange(player, site) ? site : null;
    }

    /** Measured from the middle of the player's body to the gate center. */
    private static boolean inRange(ServerPlayer player, AncientRuins.Site site) {
        // Compares squared distances, so the reach test is against 81 with no square root.
        return player.position()
                .add(0.0, player.getBbHeight() * 0.5, 0.0)
                .distanceToSqr(site.gateCenter()) <= GATE_RADIUS * GATE_RADIUS;
    }

    /** Refuses a charge near a gate the player cannot contribute to. */
    public static void validateCharge(ServerPlayer player) {
        AncientRuins.Site site = nearGate(player);
        // Without a nearby unopened gate nothing is refused here.
        if (site == null) {
            return;
        }
        // A player whose recorded contribution has reached their own maximum pool gives no more to
        // this gate.
        if (site.gateContributions.getOrDefault(player.getUUID(), 0.0) >= ManaPool.maximum(player)) {
            throw Refusal.of("arcana.archive.gate.maxed");
        }
        // The offer is computed from the freshly refreshed pool and the maximum, and a
        // non-positive offer means nothing can move.
        if (site.gateOffer(player.getUUID(), ManaPool.refresh(player), ManaPool.maximum(player)) <= 0.0) {
            throw Refusal.of("arcana.archive.gate.no_magicule");
        }
    }

    /** Start the charge accepted by {@link #validateCharge}. */
    public static void startedCharge(ServerPlayer player) {
        AncientRuins.Site site = nearGate(player);
        if (site != null) {
            // Repeats the nearGate test, so if the player left range after validation no charge is
            // recorded and waiting stays false.
            CHARGES.put(player.getUUID(), new Charge(player.serverLevel(), site.core.asLong(),
                    site.gateOffer(player.getUUID(), ManaPool.refresh(player), ManaPool.maximum(player))));
        }
    }

    public static boolean waiting(ServerPlayer player) {
        // True from startedCharge until any path calls stopCharge or tick drops the entry for a
        // disconnected player.
        return CHARGES.containsKey(player.getUUID());
    }

    public static void stopCharge(ServerPlayer player) {
        CHARGES.remove(player.getUUID());
    }

    /** Advance one charge tick and return optional English text. */
    public static String chargeTick(ServerPlayer player, boolean flowing) {
        // A null result from chargeTickText passes through as null.
        Component text = chargeTickText(player, flowing);
        return text == null ? null : ArcanaText.english(text);
    }

    /** Advance one charge tick; nothing flows while {@code flowing} is false. */
    public static @Nullable Component chargeTickText(ServerPlayer player, boolean flowing) {
        Charge charge = CHARGES.get(player.getUUID());
        if (charge == null) {
            return null;
        }
        AncientRuins.Site site = AncientRuins.records(charge.level).sites.get(charge.core);
        // These checks run even on ticks that do not flow, so leaving the level or range, or
        // losing the site, ends the charge straight away.
        if (player.serverLevel() != charge.level
                || site == null || site.destroyed || !inRange(player, site)) {
            stopCharge(player);
            return ArcanaText.tr("arcana.archive.gate.interrupted");
        }
        // Another player may have opened the gate during this charge.
        if (site.gate) {
            stopCharge(player);
            return ArcanaText.tr("arcana.archive.gate.already_open");
        }
        // A paused tick keeps the charge but spends and credits nothing.
        if (!flowing) {
            return null;
        }
        double maximum = ManaPool.maximum(player);
        // With remaining 3.0 and an offer of 2.0, the installment is min(1.25, min(3.0, 2.0)) =
        // 1.25.
        double amount = gateInstallment(site, player.getUUID(), ManaPool.refresh(player),
                maximum, charge.remaining);
        // The 1.0e-6 tolerance absorbs floating point leftovers, so a tiny remainder ends the
        // charge rather than looping.
        if (amount <= 1.0e-6) {
            stopCharge(player);
            return gateStatus(site, player, maximum);
        }
        // If the quoted spend fails the pool changed under the charge, so nothing is credited.
        if (!ManaPool.spendQuoted(player, amount)) {
            stopCharge(player);
            return ArcanaText.tr("arcana.archive.gate.changed");
        }
        site.creditGate(player.getUUID(), amount, maximum);
        charge.remaining -= amount;
        // Marks the records dirty so the credited progress is saved with the level.
        AncientRuins.records(charge.level).setDirty();
        long now = charge.level.getGameTime();
        // Flow visuals go out at most every FLOW_INTERVAL ticks, except that the last installment
        // and the one completing the gate always send one.
        if (now - charge.lastFlow >= FLOW_INTERVAL || charge.remaining <= 1.0e-6
                || site.gateProgress() >= site.gateCost()) {
            ArchiveVisuals.flow(charge.level, player.position().add(0.0, player.getBbHeight() * 0.65, 0.0),
                    site.gateCenter(), player.getUUID().getLeastSignificantBits() ^ now, amount);
            charge.lastFlow = now;
        }
        if (site.gateProgress() < site.gateCost()) {
            // This player's share is used up but the gate is not complete, so the charge ends with
            // a chime and a status message.
            if (charge.remaining <= 1.0e-6) {
                stopCharge(player);
                charge.level.playSound(null, site.gateCenter().x, site.gateCenter().y, site.gateCenter().z,
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 0.8F);
                sync(charge.level);
                return gateStatus(site, player, maximum);
            }
            // During a running charge clients are synced only on every fifth game tick.
            if (now % 5 == 0) {
                sync(charge.level);
            }
            return null;
        }
        stopCharge(player);
        // Set before move so that tick, which checks site.gate, places the settled blocks once the
        // motion finishes.
        site.gate = true;
        move(charge.level, site, false);
        ArchiveVisuals.emit(charge.level, site.gateCenter(), 1);
        charge.level.playSound(null, site.gateCenter().x, site.gateCenter().y, site.gateCenter().z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.6F, 0.65F);
        SkillTraining.discover(player, "gate:" + AncientRuins.siteKey(player));
        sync(charge.level);
        return ArcanaText.tr("arcana.archive.gate.opens", ArcanaText.num(site.gateCost()));
    }

    private static Component gateStatus(AncientRuins.Site site, ServerPlayer player, double maximum) {
        // Reports maxed when the contribution is within 1.0e-6 of the maximum, otherwise progress
        // to one decimal against the cost.
        return site.gateContributions.getOrDefault(player.getUUID(), 0.0) >= maximum - 1.0e-6
                ? ArcanaText.tr("arcana.archive.gate.maxed")
                : ArcanaText.tr("arcana.archive.gate.progress", ArcanaText.dec(site.gateProgress(), 1), ArcanaText.num(site.gateCost()));
    }

    /** One tick's Magicule movement, capped at {@link #GATE_DRAIN_PER_TICK}. */
    static double gateInstallment(AncientRuins.Site site, UUID player, double available,
                                  double maximum, double remaining) {
        // The outer max clamps a negative offer or remainder to zero, which the caller's threshold
        // then treats as the end of the charge.
        return Math.max(0.0, Math.min(GATE_DRAIN_PER_TICK,
                Math.min(remaining, site.gateOffer(player, available, maximum))));
    }

    /** Whether {@code pos} is one of the site's gate blocks. */
    private static boolean gateBlock(AncientRuins.Site site, BlockPos pos) {
        BlockPos relative = pos.subtract(site.origin);
        // Layout 3 uses the drowned library gate cells, layout 2 the archive ones, and any other
        // layout has no gate blocks.
        return site.layout == 3
                ? DrownedLibraryLayout.gate().stream().anyMatch(cell -> cell.pos().equals(relative))
                : site.layout == 2
                && ArchiveLayout.gate().stream().anyMatch(cell -> cell.pos().equals(relative));
    }

    public static boolean special(ServerLevel level, AncientRuins.Site site, BlockPos pos) {
        BlockPos relative = pos.subtract(site.origin);
        BlockPos reward = AncientRuins.rewardPosition(level, site);
        // Special blocks are the reward position and the block above it, the archive floor, the
        // layout 3 spring and the gate blocks.
        return pos.equals(reward) || pos.equals(reward.above())
                || site.layout == 2 && ArchiveLayout.isFloor(relative)
                || site.layout == 3 && pos.equals(site.spring()) || gateBlock(site, pos);
    }

    /** Handles use of one of a ruin's special blocks. */
    public static void interact(ServerPlayer player, AncientRuins.Site site, BlockPos pos, boolean infuse) {
        BlockPos reward = AncientRuins.rewardPosition(player.serverLevel(), site);
        // A destroyed site still lets the pedestal be used; every other block is refused.
        if (site.destroyed && !pos.equals(reward) && !pos.equals(reward.above())) {
            throw Refusal.of("arcana.archive.collapsed");
        }
        if (pos.equals(reward) || pos.equals(reward.above())) {
            SkillTraining.discover(player, "rune:" + AncientRuins.siteKey(player) + ":pedestal");
            // Read before take so the steps below know whether this call made the first claim.
            boolean firstClaim = !site.claimed;
            if (AncientRuins.take(player, site)) {
                // Without extended rewards the first claim takes the book off the lectern.
                if (firstClaim && !AncientRuins.extendedRewards()) {
                    BlockState book = player.level().getBlockState(site.core.above());
                    if (book.is(Blocks.LECTERN)) {
                        player.level().setBlock(site.core.above(), book.setValue(LecternBlock.HAS_BOOK, false), 3);
                    }
                }
                // A fuse of zero or more means the trap is armed, matching the test in siteTick.
                if (firstClaim && site.fuse >= 0) {
                    ArchiveVisuals.emit(player.serverLevel(), site.wardCenter().add(0, -3.7, 0), 2);
                }
                sync(player.serverLevel());
            }
            return;
        }
        // Using a gate block only reports the reach, the progress and the cost, because charging
        // goes through the charge path.
        if (gateBlock(site, pos)) {
            SkillTraining.discover(player, "rune:" + AncientRuins.siteKey(player) + ":gate");
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.archive.gate.info",
                    ArcanaText.num((long) GATE_RADIUS), ArcanaText.dec(site.gateProgress(), 1),
                    ArcanaText.num(site.gateCost())));
            return;
        }
        if (site.layout == 3) {
            // In layout 3 only the spring answers a use, and any other special block there is
            // refused.
            if (pos.equals(site.spring())) {
                SkillTraining.discover(player, "shrine:" + AncientRuins.siteKey(player));
                MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.archive.soul_shrine"));
            } else {
                throw Refusal.of("arcana.archive.use_charge");
            }
            return;
        }
        // In the remaining layouts only a floor block can be used from here.
        if (!ArchiveLayout.isFloor(pos.subtract(site.origin))) {
            throw Refusal.of("arcana.archive.infuse_floor");
        }
        SkillTraining.discover(player, "rune:" + AncientRuins.siteKey(player));
        SkillTraining.discover(player, "shrine:" + AncientRuins.siteKey(player));
        // Both discoveries are granted before this check, so using an already open floor still
        // counts for training.
        if (site.floorOpen) {
            return;
        }
        if (!infuse) {
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.archive.floor_sealed"));
            return;
        }
        // These refusals all come before the payment, so a refused attempt costs no mana.
        if (!MagicServer.INSTANCE.profile(player).spells.contains("arcana:arcane_touch")) {
            throw Refusal.of("arcana.archive.learn_touch");
        }
        if (player.isPassenger() || BlockMimicry.active(player)
                || WildShape.shaped(player)
                || PocketRifts.isInside(player) || TimeStop.frozen(player)
                || AbilityManager.INSTANCE.isActive(player.getUUID())) {
            throw Refusal.of("arcana.ruins.free_form");
        }
        if (!ManaPool.pay(player, "arcana:arcane_touch", 2, 12)) {
            throw Refusal.of("arcana.archive.touch_unpaid");
        }
        SkillTraining.stop(player);
        site.floorOpen = true;
        AncientRuins.records(player.serverLevel()).setDirty();
        // Anyone standing on the floor is moved off it before it opens.
        for (ServerPlayer visitor : player.serverLevel().players()) {
            // Any player in the level whose supporting block is a floor cell is moved to a fixed
            // point offset from the origin before the hatch blocks are replaced.
            if (ArchiveLayout.isFloor(visitor.blockPosition().below().subtract(site.origin))) {
                visitor.teleportTo(site.origin.getX() - 3.5, site.origin.getY() + 2, site.origin.getZ() - 10.5);
            }
        }
        move(player.serverLevel(), site, true);
        ArchiveVisuals.emit(player.serverLevel(), site.origin.getCenter().add(0.0, 1.52, -2.5), 0);
        player.serverLevel().playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.6F, 0.7F);
        SpellMastery.award(player, "arcana:arcane_touch", 5);
        MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.archive.stairway"));
        sync(player.serverLevel());
    }

    /** Replaces the gate or floor hatch blocks with moving block displays. */
    private static void move(ServerLevel level, AncientRuins.Site site, boolean floor) {
        // Floors use the hatch cells, and gates use the drowned library cells for layout 3 and the
        // archive cells otherwise.
        for (ArchiveLayout.Cell cell : floor ? ArchiveLayout.hatch()
                : site.layout == 3 ? DrownedLibraryLayout.gate() : ArchiveLayout.gate()) {
            BlockPos at = site.origin.offset(cell.pos());
            Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
            // When creation returns null no display is spawned, but the block below is still
            // replaced.
            if (display != null) {
                CompoundTag tag = new CompoundTag();
                tag.put("block_state", NbtUtils.writeBlockState(cell.state()));
                // A teleport duration of 2 lets clients interpolate the per-tick setPos updates.
                tag.putInt("teleport_duration", 2);
                tag.putFloat("view_range", 3F);
                tag.putBoolean("NoGravity", true);
                display.load(tag);
                display.setPos(at.getX(), at.getY(), at.getZ());
                // The tag lets joined recognise this display and cancel copies that MOVING no
                // longer tracks.
                display.getPersistentData().putBoolean("arcana_archive_motion", true);
                BlockPos offset = site.layout == 3
                        ? DrownedLibraryLayout.gateOffset(cell)
                        : new BlockPos(cell.group().endsWith("Left") ? -5 : 5, 0, 0);
                MOVING.add(new Moving(display, display.position(), cell.group().endsWith("Left") ? -1 : 1, floor,
                        Vec3.atLowerCornerOf(offset),
                        site.layout == 3 ? at.offset(offset) : null, cell.state(), level.getGameTime()));
                // The entry is added to MOVING before the entity joins, so joined does not cancel
                // it.
                level.addFreshEntity(display);
            }
            // Floor cells get their uncovered state and gate cells become air.
            level.setBlock(at, floor ? ArchiveLayout.uncovered(cell.pos()) : Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Updates a living site: trap fuse, ward draining and charge draining. */
    public static void siteTick(ServerLevel level, AncientRuins.Site site) {
        if (site.destroyed) {
            return;
        }
        if (site.fuse >= 0) {
            // The fuse holds a game time, and reaching it starts the collapse in place of any ward
            // handling.
            if (level.getGameTime() >= site.fuse) {
                ArchiveCollapse.start(level, site);
                return;
            }
            // The bell rises in pitch as the fuse burns down.
            level.playSound(null, site.core, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 1.4F, 0.6F + (120 - (site.fuse - level.getGameTime())) / 120F);
        }
        // A claimed site no longer drains its ward or charge.
        if (site.claimed) {
            return;
        }
        // Players are found in the core's block box grown by 7 in each direction.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(site.core).inflate(7))) {
            boolean absorbing = MagicServer.INSTANCE.profile(player).passives.contains("arcana:absorbing_aura");
            double distance = player.position().add(0, player.getBbHeight() * 0.5, 0)
                    .distanceTo(site.wardCenter());
            // Crossing the ward counts only with an absorbing aura or once the ward is spent.
            if (distance < 2.9000000000000004 && (absorbing || site.fuel <= 0.0)) {
                SkillTraining.discover(player, "ward:crossed");
            }
            if (!absorbing) {
                continue;
            }
            // Each absorbing player within 3.7 takes up to 6 fuel a tick; fuel of 10 gives 6, then
            // 4.
            if (site.barrier() && distance < 3.7) {
                double drained = Math.min(6.0, site.fuel);
                site.fuel -= drained;
                ManaPool.absorb(player, drained);
                if (distance < 2.9000000000000004) {
                    SkillTraining.discover(player, "ward:crossed");
                }
                AncientRuins.records(level).setDirty();
                // Once the barrier is down the level's sites are indexed again.
                if (!site.barrier()) {
                    AncientRuins.index(level);
                }
            }
            // Crouching within 4 drains up to 15 charge a tick per player, and whoever brings it
            // to zero gets the discovery, the reward and the notice.
            if (player.isCrouching() && distance < 4 && site.charge > 0.0) {
                double drained = Math.min(15.0, site.charge);
                site.charge -= drained;
                ManaPool.absorb(player, drained);
                AncientRuins.records(level).setDirty();
                if (site.charge <= 0.0) {
                    SkillTraining.discover(player, "trap:disarmed");
                    AncientRuins.grant(player, "charged_ward_core", 1);
                    MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.archive.charge_drained"));
                }
            }
        }
    }

    static void sync(ServerLevel level) {
        // Every player in the level is synced, not only those near the site.
        for (ServerPlayer player : level.players()) {
            MagicServer.INSTANCE.sync(player, false);
        }
    }

    /** Advance the display motion one tick; settle finished gate blocks and drop charges of players who left. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The explicit iterator lets finished entries be removed while the list is walked.
        Iterator<Moving> it = MOVING.iterator();
        while (it.hasNext()) {
            Moving moving = it.next();
            Display.BlockDisplay entity = moving.entity;
            // t runs from 0 to 1 over 60 game ticks after the display was created.
            double t = (entity.level().getGameTime() - moving.born) / 60.0;
            if (t >= 1.0 || entity.isRemoved()) {
                // A settled block is placed only when the motion completed and the site still
                // exists with its gate open and undestroyed.
                if (t >= 1.0 && moving.settled != null && entity.level() instanceof ServerLevel level) {
                    AncientRuins.Site site = AncientRuins.containing(level, moving.settled);
                    if (site != null && !site.destroyed && site.gate) {
                        level.setBlock(moving.settled, moving.state, 3);
                    }
                }
                entity.discard();
                it.remove();
                continue;
            }
            double x;
            double y;
            double z = 0.0;
            if (moving.floor) {
                // The floor lifts by 1.15 over the first 12 ticks, slides 9 blocks between t 0.2
                // and 0.75, then drops 3.15, ending 2 below its start; at t 0.475 the slide is at
                // 4.5.
                x = moving.direction * 9 * smooth((t - 0.2) / 0.55);
                y = t < 0.2 ? 1.15 * smooth(t / 0.2) : t < 0.75 ? 1.15 : 1.15 - 3.15 * smooth((t - 0.75) / 0.25);
            } else {
                // Gate blocks ease along their whole offset, reaching it at t 1.
                double eased = smooth(t);
                x = moving.gateOffset.x * eased;
                y = moving.gateOffset.y * eased;
                z = moving.gateOffset.z * eased;
            }
            entity.setPos(moving.start.x + x, moving.start.y + y, moving.start.z + z);
        }
        // A disconnected operator loses the running charge but keeps the persisted gate progress.
        CHARGES.entrySet().removeIf(e -> event.getServer().getPlayerList().getPlayer(e.getKey()) == null);
        // The collapse advances once per server tick, after the displays have moved.
        ArchiveCollapse.tick(event.getServer());
    }

    private static double smooth(double x) {
        // Smoothstep on the clamped input: 0.5 gives 0.5 and 0.25 gives 0.15625, with zero slope
        // at both ends.
        x = Math.clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /** Motion displays that are no longer tracked (such as ones reloaded from disk) are kept out of the level. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only server-side entities carrying the motion tag and missing from MOVING are stopped
        // from joining.
        if (!event.getLevel().isClientSide && event.getEntity().getPersistentData().getBoolean("arcana_archive_motion")
                && MOVING.stream().noneMatch(m -> m.entity == event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Drop motion, charge and collapse state for a server level that is unloading. */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Entries for the level are dropped without discarding their entities, and a tagged
            // display that later rejoins is cancelled by joined.
            MOVING.removeIf(m -> m.entity.level() == level);
            // Removing from the values view also removes the map entries of charges in this level.
            CHARGES.values().removeIf(c -> c.level == level);
            ArchiveCollapse.unload(level);
        }
    }

    /** Reconcile the layouts of sites overlapping a chunk once it has loaded. */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos chunk = event.getChunk().getPos();
        // The reconcile is queued to run later on the server thread rather than during the load
        // event itself.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () ->
                Guard.run("Archive reconcile", () -> {
                    // The chunk may have unloaded before the queued task runs.
                    if (!level.hasChunk(chunk.x, chunk.z)) {
                        return;
                    }
                    for (AncientRuins.Site site : AncientRuins.records(level).sites.values()) {
                        // Only modern sites whose bounds overlap the chunk's x and z range are
                        // reconciled, by the layout class matching the site.
                        if (site.modern() && site.bounds().intersects(
                                chunk.getMinBlockX(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), chunk.getMaxBlockZ())) {
                            if (site.layout == 3) {
                                DrownedLibraryLayout.reconcile(level, site, chunk);
                            } else {
                                ArchiveLayout.reconcile(level, site, chunk);
                            }
                        }
                    }
                })));
    }
}
