package dev.arcana.magic.shield;

import dev.arcana.ability.server.AbilityEventRouter;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/// The four shield effects: raise a core, mend its integrity, expand its radius, and place a support
/// pylon - plus the checks (build permission, overlapping domes, strangers inside, limits) that
/// refuse a cast before anything is changed.
public final class ShieldSpells {

    /// How far the raise gesture reaches to find the block to place the core against (blocks).
    private static final double PLACE_REACH = 8.0;

    /// How far the tend gesture reaches to find a core the player is pointing at (blocks).
    private static final double AIM_REACH = 48.0;

    /// How far the support-beam gesture reaches to find the pylon's floor (blocks).
    private static final double BEAM_REACH = 24.0;

    /// The pocket-realm dimension, where no shield may be raised.
    private static final ResourceLocation POCKETS = ResourceLocation.fromNamespaceAndPath("arcana", "pockets");

    /// The shield target each caster aimed when they pressed the hotkey, keyed by player - filled by
    /// [#validate] before the charge starts (so the checks fail fast, at the press),
    /// and read at completion so the effect lands where the player aimed even if they looked away
    /// mid-chant. The chosen block position's packed long; absent means fall back to the live gesture.
    private static final Map<UUID, Long> targets = new HashMap<>();

    private ShieldSpells() {}

    /// Wires the four shield snippets to their completion effect [#land].
    static void register() {
        AbilityEventRouter events = AbilityManager.INSTANCE.events();
        events.register("arcana:raise_shield", (cast, action, inputId) -> land(cast, "arcana:protection_shield"));
        events.register("arcana:mend_shield", (cast, action, inputId) -> land(cast, "arcana:mend_shield"));
        events.register("arcana:expand_shield", (cast, action, inputId) -> land(cast, "arcana:expand_shield"));
        events.register("arcana:support_beam", (cast, action, inputId) -> land(cast, "arcana:support_beam"));
    }

    /// Validates a shield cast request up front and remembers the aimed target, so an invalid target
    /// is refused at the hotkey press. A non-shield ability passes through.
    public static void validate(ServerPlayer caster, String abilityId) {
        if (!"arcana:protection_shield".equals(abilityId) && !"arcana:mend_shield".equals(abilityId)
                && !"arcana:expand_shield".equals(abilityId) && !"arcana:support_beam".equals(abilityId)) return;
        // Each resolver either returns a target or throws the refusal, so nothing is stored for an
        // invalid cast and the press itself is refused. The switch default covers only the support
        // beam, because the guard above lets through just these four ids.
        targets.put(caster.getUUID(), switch (abilityId) {
            case "arcana:protection_shield" -> site(caster, null).asLong();
            case "arcana:mend_shield" -> mendable(caster, null).getBlockPos().asLong();
            case "arcana:expand_shield" -> growable(caster, null).getBlockPos().asLong();
            default -> beamSite(caster, null).asLong();
        });
    }

    /// Completes the commanded shield effect, auto-dispatched by the router: resolves the target the
    /// player aimed at cast-time (re-checked - things may have changed during the chant) and raises /
    /// mends / expands / beams there. A refusal at completion refunds the mana and the cooldown.
    private static void land(AbilityInstance cast, String spellId) {
        ServerPlayer caster = cast.caster;
        // The entry is removed, not just read, so a stale target from an earlier press never leaks
        // into a later cast; a missing entry leaves aimed null and each resolver falls back to the
        // live gesture.
        Long chosen = targets.remove(caster.getUUID());
        BlockPos aimed = chosen == null ? null : BlockPos.of(chosen);
        try {
            switch (spellId) {
                case "arcana:protection_shield" -> raise(caster, site(caster, aimed));
                case "arcana:mend_shield" -> mend(caster, mendable(caster, aimed));
                case "arcana:expand_shield" -> expand(caster, growable(caster, aimed));
                default -> beam(caster, beamSite(caster, aimed));
            }
        } catch (IllegalStateException refusal) {
            // Refused at completion: hand back the mana the activation actually cost and clear the cooldown.
            ManaPool.restore(caster, ManaPool.activationCost(caster,
                    SpellEvolution.abilityMana(caster, spellId, cast.ability.definition().manaCost())));
            ManaPool.clearCooldown(caster, spellId);
            MagicServer.notice(caster, "ERROR", ArcanaText.of(refusal));
            MagicServer.INSTANCE.sync(caster, false);
        }
    }

    // ── Targeting ──────────────────────────────────────────────────────────────

    /// Block-pick the player is looking at, straight ahead.
    private static HitResult look(ServerPlayer caster, double reach) {
        return caster.pick(reach, 1.0F, false);
    }

    /// Whether a shield block can be placed at a position: a replaceable block with no fluid in it,
    /// and not another shield block.
    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.canBeReplaced() && state.getFluidState().isEmpty()
            && !(state.getBlock() instanceof ShieldCoreBlock)
            && !(state.getBlock() instanceof ShieldPylonBlock);
    }

    // ── Shared guards ──────────────────────────────────────────────────────────

    /// Guard-railed placement: the player may build here (build permission, interaction rights,
    /// world border, build height), and no event listener cancels the place. Throws the localized
    /// refusal BEFORE anything is set; on success the caller sets the block directly.
    static void mayBuild(ServerPlayer caster, BlockPos pos, BlockState placed) {
        ServerLevel level = caster.serverLevel();
        if (!caster.getAbilities().mayBuild || !level.mayInteract(caster, pos)
            || !level.getWorldBorder().isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) {
            throw Refusal.of("arcana.shield.cannot_build");
        }
        // The anonymous subclass reports the shield block as the placed state, so that protection
        // listeners judge the real block rather than whatever currently occupies the snapshot
        // position.
        var vanilla = new BlockEvent.EntityPlaceEvent(
            BlockSnapshot.create(level.dimension(), level, pos),
            level.getBlockState(pos.below()), caster) {
            @Override
            public BlockState getPlacedBlock() {
                return placed;
            }

            public BlockState getState() {
                return placed;
            }
        };
        // Posting only asks the listeners; the block is not placed here, and a cancel becomes the
        // same refusal as a missing permission.
        if (NeoForge.EVENT_BUS.post(vanilla).isCanceled()) {
            throw Refusal.of("arcana.shield.cannot_build");
        }
    }

    /// The ready shielding core the player is DIRECTLY looking at, if any.
    private static ShieldCoreBlockEntity aimedCore(ServerPlayer caster) {
        if (look(caster, AIM_REACH) instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
            && caster.serverLevel().getBlockEntity(bhr.getBlockPos()) instanceof ShieldCoreBlockEntity core
            && core.ready()) return core;
        return null;
    }

    /// The shielding core the player stands IN - the NEAREST dome whose radius covers them
    /// among those they may tend, whose core is loaded and ready.
    private static ShieldCoreBlockEntity surrounding(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        Vec3 feet = caster.getBoundingBox().getCenter();
        ShieldCoreBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (ShieldRecords.Dome dome : ProtectionShields.records(level).domes.values()) {
            BlockPos pos = dome.block();
            double dist = pos.getCenter().distanceToSqr(feet);
            // The distances are squared, so they are compared against the squared radius. Skipping
            // anything no nearer than the best so far keeps the nearest covering dome, and ties
            // keep the first one found.
            if (dist >= dome.radius() * dome.radius() || dist >= bestDist) continue;
            if (!ProtectionShields.mayTend(caster.server, dome, caster.getUUID())) continue;
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof ShieldCoreBlockEntity core)
                || !core.ready()) continue;
            best = core;
            bestDist = dist;
        }
        return best;
    }

    /// The tend target a request resolves to. Order: the core cast-time [#validate] bound (if still
    /// ready and within reach), then the core the player is LOOKING at, then the core the player is
    /// STANDING INSIDE. The result is checked for the caster's right to tend it.
    private static ShieldCoreBlockEntity chosen(ServerPlayer caster, BlockPos aimed) {
        ServerLevel level = caster.serverLevel();
        ShieldCoreBlockEntity core = null;
        if (aimed != null && level.isLoaded(aimed)
            && level.getBlockEntity(aimed) instanceof ShieldCoreBlockEntity c && c.ready()
            && c.getBlockPos().getCenter().distanceToSqr(caster.position()) < (Math.max(AIM_REACH, c.radius()) + PLACE_REACH) * (Math.max(AIM_REACH, c.radius()) + PLACE_REACH)) {
            core = c;
        }
        if (core == null) core = aimedCore(caster);
        if (core == null) core = surrounding(caster);
        if (core == null) throw Refusal.of("arcana.shield.tend.no_core");
        // The right to tend is checked again here because the bound core and the looked-at core
        // have not been filtered by it; only the surrounding search filters as it goes.
        if (!ProtectionShields.mayTend(caster.server, core, caster.getUUID()))
            throw Refusal.of("arcana.shield.tend.not_allowed");
        return core;
    }

    // ── Raise ──────────────────────────────────────────────────────────────────

    /// The cell the new core would occupy, GUARD-RAILS APPLIED, else the refusal: not in the pocket
    /// realm, room (replaceable, no fluid), not inside another dome, not too near another core,
    /// no strangers inside, the per-player core limit, and build permission.
    private static BlockPos site(ServerPlayer caster, BlockPos aimed) {
        ServerLevel level = caster.serverLevel();
        if (level.dimension().location().equals(POCKETS)) throw Refusal.of("arcana.shield.raise.pocket_realm");
        // The remembered target when it is still free and near, else the cell against the block
        // looked at (one higher on a top face when there is room), else a cell 2.5 blocks ahead.
        BlockPos pos;
        if (aimed != null && free(level, aimed)
            && aimed.getCenter().distanceToSqr(caster.getEyePosition()) < 100.0) {
            pos = aimed;
        } else if (look(caster, PLACE_REACH) instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            pos = bhr.getBlockPos().relative(bhr.getDirection());
            // On a top face the core rises one more cell when that cell is also free, so it sits a
            // block above the ground; otherwise it stays directly on the face.
            if (bhr.getDirection() == Direction.UP && free(level, pos.above())) pos = pos.above();
        } else {
            // With no block in reach, the fallback is the cell 2.5 blocks along the look
            // direction, which may be in mid-air.
            pos = BlockPos.containing(caster.getEyePosition().add(caster.getLookAngle().scale(2.5)));
        }
        if (!free(level, pos)) throw Refusal.of("arcana.shield.raise.no_room");
        Vec3 site = pos.getCenter();
        // r0 is the size-1 radius, so a new core must lie outside every existing dome and also at
        // least a fresh dome's radius away from every other core.
        double r0 = ShieldBalance.radius(1);
        for (ShieldRecords.Dome dome : ProtectionShields.records(level).domes.values()) {
            double d = dome.block().getCenter().distanceTo(site);
            if (d < dome.radius()) throw Refusal.of("arcana.shield.raise.inside_other");
            if (d < r0) throw Refusal.of("arcana.shield.raise.core_too_near");
        }
        strangers(caster, site, r0);
        // The limit is three cores per player, counted before the build check so that the cheaper
        // refusal comes first.
        if (ProtectionShields.count(caster.server, caster.getUUID()) >= 3)
            throw Refusal.of("arcana.shield.raise.too_many", ArcanaText.num(3L));
        mayBuild(caster, pos, ShieldContent.CORE.defaultBlockState());
        return pos;
    }

    /// Places the core: block, mastery-bound setup, the publish, the sounds and particles, and the
    /// mastery award.
    private static void raise(ServerPlayer caster, BlockPos pos) {
        ServerLevel level = caster.serverLevel();
        // Flag 3 updates the neighbours and notifies clients. A missing block entity afterwards is
        // refused, which refunds the cast, although the block may already have been set.
        level.setBlock(pos, ShieldContent.CORE.defaultBlockState(), 3);
        if (!(level.getBlockEntity(pos) instanceof ShieldCoreBlockEntity core)) {
            throw Refusal.of("arcana.shield.raise.core_failed");
        }
        core.setup(caster, SpellMastery.level(caster, "arcana:protection_shield"));
        ProtectionShields.publish(level, core, true);
        Vec3 at = pos.getCenter();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.2F, 1.1F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 0.8F);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 24, 0.2, 0.2, 0.2, 0.06);
        SpellMastery.award(caster, "arcana:protection_shield", 10);
        MagicServer.notice(caster, "INFO", ArcanaText.tr("arcana.shield.raise.done"));
    }

    /// Refuses when a living player not allied with the caster stands within `radius` (plus one
    /// block) of `site`.
    private static void strangers(ServerPlayer caster, Vec3 site, double radius) {
        strangers(caster, site, radius, null);
    }

    /// The stranger check, used by both a fresh raise and an expand. A non-null `core` judges
    /// alliance against that core rather than against the caster.
    private static void strangers(ServerPlayer caster, Vec3 site, double radius, ShieldCoreBlockEntity core) {
        for (ServerPlayer other : caster.serverLevel().players()) {
            // The reach is radius + 1 so that players standing just outside the edge also count as
            // in the way.
            if (!other.isAlive() || other.getBoundingBox().getCenter().distanceTo(site) >= radius + 1.0) continue;
            boolean intoTheDome = core == null ? ProtectionShields.allied(caster.server, caster.getUUID(), other.getUUID())
                : ProtectionShields.allied(caster.server, core, other.getUUID());
            if (intoTheDome) continue;
            throw Refusal.of("arcana.shield.stranger_in_the_way", other.getName());
        }
    }

    // ── Tend ───────────────────────────────────────────────────────────────────

    /// The chosen core, provided it is not already (nearly) at full integrity, else the refusal.
    private static ShieldCoreBlockEntity mendable(ServerPlayer caster, BlockPos aimed) {
        ShieldCoreBlockEntity core = chosen(caster, aimed);
        // The half-point tolerance treats a core within 0.5 of its maximum as whole, so a mend is
        // not spent on a rounding remainder.
        if (core.integrity() >= core.maxIntegrity() - 0.5) {
            throw Refusal.of("arcana.shield.mend.whole");
        }
        return core;
    }

    /// Restores a mastery-scaled fraction of the core's maximum integrity, with sounds, a ripple
    /// and the mastery award.
    private static void mend(ServerPlayer caster, ShieldCoreBlockEntity core) {
        ServerLevel level = caster.serverLevel();
        double amount = ShieldBalance.mend(SpellMastery.level(caster, "arcana:mend_shield")) * core.maxIntegrity();
        core.mend(amount);
        Vec3 at = core.getBlockPos().getCenter();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2F, 1.5F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.PLAYERS, 1.0F, 1.4F);
        ProtectionShields.ripple(level, core.getBlockPos(), caster.getEyePosition(), 1.2F, (byte) 1);
        SpellMastery.award(caster, "arcana:mend_shield", 7);
    }

    // ── Expand ─────────────────────────────────────────────────────────────────

    /// The chosen core, ready to grow by one size (below the maximum size, enough stored fuel,
    /// no other core and no stranger inside the new radius), else the refusal.
    private static ShieldCoreBlockEntity growable(ServerPlayer caster, BlockPos aimed) {
        ShieldCoreBlockEntity core = chosen(caster, aimed);
        if (core.size() >= 5) throw Refusal.of("arcana.shield.expand.max_size");
        double cost = ShieldBalance.growth(core.size() + 1, SpellMastery.level(caster, "arcana:expand_shield"));
        // A lit core additionally needs a tenth of the next size's capacity in fuel.
        double need = cost + (core.lit() ? 0.1 * ShieldBalance.capacity(core.size() + 1) : 0.0);
        if (core.fuel() < need) {
            // The need is rounded up and the fuel is truncated, so the message never shows stored
            // fuel that looks sufficient.
            throw Refusal.of("arcana.shield.expand.low_fuel", ArcanaText.num((long) Math.ceil(need)),
                ArcanaText.num((long) core.fuel()));
        }
        ServerLevel level = caster.serverLevel();
        Vec3 site = core.getBlockPos().getCenter();
        double r = ShieldBalance.radius(core.size() + 1);
        for (ShieldRecords.Dome dome : ProtectionShields.records(level).domes.values()) {
            // The core's own record is skipped by its packed position, so only other cores inside
            // the new radius block the growth.
            if (dome.pos == core.getBlockPos().asLong()) continue;
            if (dome.block().getCenter().distanceTo(site) < r) {
                throw Refusal.of("arcana.shield.expand.core_in_way");
            }
        }
        // Alliance is judged against the core rather than the caster, so an ally tending someone
        // else's dome is checked against that dome's circle.
        strangers(caster, site, r, core);
        return core;
    }

    /// Grows the core by one size, with sounds, a ripple, the mastery award and a notice of the new
    /// diameter.
    private static void expand(ServerPlayer caster, ShieldCoreBlockEntity core) {
        ServerLevel level = caster.serverLevel();
        int mastery = SpellMastery.level(caster, "arcana:expand_shield");
        // Only the dome's owner passes their protection mastery into the grow; anyone else passes 0.
        boolean own = caster.getUUID().equals(core.owner());
        // The growth cost is recomputed from the current size, since it may differ from the value
        // growable saw at the press if the size changed in between.
        core.grow(level, ShieldBalance.growth(core.size() + 1, mastery), own ? SpellMastery.level(caster, "arcana:protection_shield") : 0);
        Vec3 at = core.getBlockPos().getCenter();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0F, 0.5F);
        ProtectionShields.ripple(level, core.getBlockPos(), at.add(0, 1, 0), 1.5F, (byte) 2);
        SpellMastery.award(caster, "arcana:expand_shield", 7);
        MagicServer.notice(caster, "INFO", ArcanaText.tr("arcana.shield.expand.done",
            ArcanaText.num((long) (core.radius() * 2))));
    }

    // ── Support beam ───────────────────────────────────────────────────────────

    /// The pylon cell the gesture picks - the cell above a hit top face, or the cell beside any other
    /// hit face - GUARD-RAILS APPLIED, else the refusal.
    private static BlockPos beamSite(ServerPlayer caster, BlockPos aimed) {
        ServerLevel level = caster.serverLevel();
        BlockPos pos = null;
        // Unlike the raise, the remembered pylon cell has no distance limit; it only has to be
        // free.
        if (aimed != null && free(level, aimed)) {
            pos = aimed;
        } else if (look(caster, BEAM_REACH) instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            pos = bhr.getDirection() == Direction.UP ? bhr.getBlockPos().above() : bhr.getBlockPos().relative(bhr.getDirection());
        }
        if (pos == null) throw Refusal.of("arcana.shield.beam.no_target");
        if (!free(level, pos)) throw Refusal.of("arcana.shield.beam.no_room");
        BlockPos floor = pos.below();
        // A pylon needs a sturdy top face beneath it, so it cannot float or stand on a partial
        // block.
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
            throw Refusal.of("arcana.shield.beam.solid_ground");
        }
        // The beam belongs to a core: a dome must cover the site, with room for another pylon.
        home(caster, pos);
        mayBuild(caster, pos, ShieldContent.PYLON.defaultBlockState());
        return pos;
    }

    /// The shielding core that would adopt a pylon at `pos`, else the refusal: well inside a dome
    /// the caster may tend, not too close to the core, the core loaded and ready, room for another
    /// pylon, and clear of other pylons.
    static ShieldCoreBlockEntity home(ServerPlayer caster, BlockPos pos) {
        ServerLevel level = caster.serverLevel();
        Vec3 site = pos.getCenter();
        // Home = the NEAREST tendable dome covering the site with at least 1.5 blocks to spare.
        ShieldRecords.Dome best = null;
        double bestDist = Double.MAX_VALUE;
        for (ShieldRecords.Dome dome : ProtectionShields.records(level).domes.values()) {
            double d = dome.block().getCenter().distanceTo(site);
            // The site must lie at least 1.5 blocks inside the dome's edge. For example, a
            // radius-12 dome accepts sites closer than 10.5 blocks to the core.
            if (d >= dome.radius() - 1.5 || d >= bestDist) continue;
            if (!ProtectionShields.mayTend(caster.server, dome, caster.getUUID())) continue;
            best = dome;
            bestDist = d;
        }
        if (best == null) throw Refusal.of("arcana.shield.beam.outside");
        // A pylon must stand at least 3 blocks from its core.
        if (bestDist < 3.0) throw Refusal.of("arcana.shield.place.too_close_core");
        BlockPos corePos = best.block();
        if (!level.isLoaded(corePos) || !(level.getBlockEntity(corePos) instanceof ShieldCoreBlockEntity core)
            || !core.ready()) {
            throw Refusal.of("arcana.shield.place.core_unreachable");
        }
        // A core holds at most 16 pylons, and each new pylon must be at least 2 blocks from every
        // existing one.
        if (core.pylonCount() >= 16) throw Refusal.of("arcana.shield.beam.full");
        for (long other : core.pylons()) {
            if (BlockPos.of(other).getCenter().distanceTo(site) < 2.0) {
                throw Refusal.of("arcana.shield.beam.too_close_beam");
            }
        }
        return core;
    }

    /// Sets the pylon, links it to its core, consumes the support-beam spell and registers the
    /// pylon with the core, with sounds and particles.
    private static void beam(ServerPlayer caster, BlockPos pos) {
        ServerLevel level = caster.serverLevel();
        // The home core is resolved again at completion, since the dome, the core or the pylons
        // may have changed during the chant.
        ShieldCoreBlockEntity core = home(caster, pos);
        level.setBlock(pos, ShieldContent.PYLON.defaultBlockState(), 3);
        if (!(level.getBlockEntity(pos) instanceof ShieldPylonBlockEntity pylon)) {
            throw Refusal.of("arcana.shield.beam.failed");
        }
        // The pylon is linked before the spell is spent and registered afterwards. If the refusal
        // above fires, nothing has been spent yet.
        pylon.link(core.getBlockPos().asLong());
        spend(caster, "arcana:support_beam");
        core.addPylon(level, pos.asLong());
        Vec3 at = pos.getCenter();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.BLOCKS, 1.5F, 0.8F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 1.6F);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.5, at.z, 16, 0.15, 0.6, 0.15, 0.04);
    }

    /// Removes a consumed spell from the caster everywhere it lives - the known spells, its book,
    /// study/mastery/ascension/variant records and the slots - and moves the selection onto the next
    /// slot holding a known spell.
    static void spend(ServerPlayer caster, String spell) {
        MagicProfile data = MagicServer.INSTANCE.profile(caster);
        // Nothing happens unless the caster actually knew the spell, so a second spend is a no-op
        // and saves nothing.
        if (!data.spells.remove(spell)) return;
        String book = SpellBooks.id(spell);
        data.books.remove(book);
        data.studies.remove(book);
        data.mastery.remove(spell);
        data.ascensions.remove(spell);
        data.variants.remove(spell);
        for (int i = 0; i < 12; i++) {
            // Cleared slots become empty strings rather than null, which the blank check below
            // relies on.
            if (spell.equals(data.slots[i])) data.slots[i] = "";
        }
        for (int step = 0; step < 12; step++) {
            // The search starts at the current slot and wraps around all 12 slots. If no slot
            // holds a known spell, the selection stays where it was.
            int i = Math.floorMod(data.selected + step, 12);
            if (!data.slots[i].isBlank() && data.spells.contains(data.slots[i])) {
                data.selected = i;
                break;
            }
        }
        data.save(caster);
        MagicServer.INSTANCE.sync(caster, false);
        MagicServer.notice(caster, "INFO", ArcanaText.tr("arcana.shield.beam.spent"));
    }

    /// The beam anchor point: just above a pylon's top, centred on the block.
    public static Vec3 beamTop(BlockPos pylon) {
        // The 1.35 offset puts the anchor above the block's top face, not at its surface.
        return new Vec3(pylon.getX() + 0.5, pylon.getY() + 1.35, pylon.getZ() + 0.5);
    }
}
