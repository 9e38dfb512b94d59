/*
 * Casts radioactive circles in three steps that must run in order, each keyed by the caster:
 * validate builds a Plan from the aim, radius, mana cost and, for decay_floor, a fixed list of
 * blocks to break; begin turns that plan into a Charge and starts the visuals; execute consumes
 * both and opens a Zone. The server tick then drives every zone, either pulsing exposure into
 * living entities every 20 ticks or breaking planned blocks. A zone ends when its duration runs
 * out, its owner is gone or invalid, held upkeep goes unpaid, or it is dismissed. All state lives
 * in static maps that clear empties when the server stops.
 */
package dev.arcana.magic.radiation;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-authoritative radioactive circles: preselected writes, stable visuals, bounded pulses, and owned cleanup. */
@EventBusSubscriber(modid = "arcana")
public final class RadiationSpells {

    /**
     * Holds everything validate decided, so later steps do not recompute it: paid is the mana
     * refunded if the commit is refused, and held marks a circle with no fixed duration that costs
     * upkeep instead.
     */
    private record Plan(String spell, ResourceKey<Level> dimension, Vec3 center, BlockPos floor, int mastery, int tier,
                        double radius, double paid, Map<BlockPos, BlockState> blocks, boolean held) {}

    /**
     * cursor rotates where each pulse starts in its target list; considered counts planned blocks
     * already examined by decay and destroyed counts those actually broken.
     */
    private static final class Zone {

        final UUID id;
        final UUID owner;
        final ServerLevel level;
        final Plan plan;
        final long born;
        final boolean held;
        int cursor;
        int considered;
        int destroyed;
        final List<Map.Entry<BlockPos, BlockState>> blocks;

        Zone(AbilityInstance cast, Plan plan) {
            // The zone takes the cast's id, so the ZONES key and the id given to RadiationVisuals
            // are the same value.
            this.id = cast.id;
            this.owner = cast.caster.getUUID();
            this.level = cast.caster.serverLevel();
            this.plan = plan;
            this.born = level.getGameTime();
            this.held = plan.held();
            // An indexed snapshot of the planned blocks, kept in the order choose produced, so
            // decay can walk it by position.
            this.blocks = List.copyOf(plan.blocks().entrySet());
        }
    }

    private record Charge(AbilityInstance cast, Plan plan) {}

    /**
     * PLANS holds validate results per caster, CHARGES holds begin results per caster, and ZONES
     * holds live circles per cast id; the LinkedHashMap makes tick visit zones in creation order.
     */
    private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();
    private static final Map<UUID, Charge> CHARGES = new ComboContext.CastMap<>();
    private static final Map<UUID, Zone> ZONES = new LinkedHashMap<>();
    /**
     * Only feeds debug output with the destroyed count of the owner's most recently ticked decay
     * zone.
     */
    private static final Map<UUID, Integer> LAST_DECAY = new HashMap<>();

    private RadiationSpells() {
    }

    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            for (final String spell : RadiationBalance.SPELLS)
                AbilityManager.INSTANCE.events().register(spell, RadiationSpells::execute);
            // Recasting the circle routes to dismiss, which ends the caster's held zones.
            ArtsRecast.register("arcana:radiation_circle", RadiationSpells::dismiss);
        });
    }

    /**
     * Ignores other spells; on any failed precondition it throws a refusal and stores no plan.
     */
    public static void validate(final ServerPlayer caster, final String spell, final int mana) {
        if (!RadiationBalance.isSpell(spell)) return;
        // Drops any stale plan or charge from an earlier attempt before planning again.
        cancel(caster);
        // At 128 zones new circles are refused, unless the caster already owns a zone of this
        // spell, because execute replaces that zone and the total does not grow.
        if (ZONES.size() >= 128
                && ZONES.values().stream().noneMatch(zone -> zone.owner.equals(caster.getUUID()) && zone.plan.spell().equals(spell)))
            throw Refusal.of("arcana.radiation.refusal.too_many");

        final int mastery = SpellMastery.level(caster, spell);
        // Evolution tier is held to 0..2, so a tier of 5 is planned as 2.
        final int tier = Math.clamp(SpellEvolution.tier(caster, spell), 0, 2);
        final ServerLevel level = caster.serverLevel();
        final BlockPos floor;
        final Vec3 center;
        // Death ash centres on the caster and needs open sky with no ceiling; every other spell
        // must be aimed at ground.
        if ("arcana:death_ash".equals(spell)) {
            if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling())
                throw Refusal.of("arcana.radiation.refusal.no_sky");
            floor = caster.blockPosition().below();
            center = caster.position();
        } else {
            final Vec3 eye = caster.getEyePosition();
            // The ray runs from the eye to a loaded aim point within the mastery-based range and
            // must land on the top face of a loaded block.
            final Vec3 end = FireWorld.loadedAim(level, eye, caster.getLookAngle(), RadiationBalance.range(mastery));
            final BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP || !FireWorld.loaded(level, hit.getBlockPos()))
                throw Refusal.of("arcana.radiation.refusal.aim", ArcanaText.num((int) RadiationBalance.range(mastery)));
            floor = hit.getBlockPos();
            // The centre sits 0.03 above the struck surface.
            center = hit.getLocation().add(0.0, 0.03, 0.0);
        }
        if (!FireWorld.loaded(level, center)) throw Refusal.of("arcana.radiation.refusal.not_ready");
        final double radius = RadiationBalance.radius(spell, mastery, tier);
        // Decay blocks are chosen now and checked again when the spell commits.
        final Map<BlockPos, BlockState> blocks = "arcana:decay_floor".equals(spell)
                ? RadiationTerrain.choose(level, caster, floor, radius) : Map.of();
        if ("arcana:decay_floor".equals(spell) && blocks.isEmpty())
            throw Refusal.of("arcana.radiation.refusal.nothing_to_dissolve");
        // A circle is held only if the balance allows it at this tier and no combo is active for
        // the caster.
        final boolean held = RadiationBalance.held(spell, tier) && !ComboContext.active(caster);
        PLANS.put(caster.getUUID(), new Plan(spell, level.dimension(), center, floor, mastery, tier, radius,
                ManaPool.activationCost(caster, SpellEvolution.abilityMana(caster, spell, mana)), blocks, held));
    }

    /**
     * Must follow validate for the same spell; a missing or mismatched plan is refused.
     */
    public static void begin(final AbilityInstance cast) {
        if (!RadiationBalance.isSpell(cast.ability.definition().id())) return;
        final Plan plan = PLANS.get(cast.caster.getUUID());
        if (plan == null || !plan.spell().equals(cast.ability.definition().id()))
            throw Refusal.of("arcana.radiation.refusal.plan_lost");
        CHARGES.put(cast.caster.getUUID(), new Charge(cast, plan));
        RadiationVisuals.begin(cast, plan.center(), plan.radius());
    }

    /**
     * Visuals are ended in the plan's dimension, which can differ from the caster's current level.
     */
    public static void cancel(final ServerPlayer caster) {
        PLANS.remove(caster.getUUID());
        final Charge charge = CHARGES.remove(caster.getUUID());
        if (charge != null) {
            final ServerLevel level = caster.server.getLevel(charge.plan().dimension());
            if (level != null) RadiationVisuals.end(level, charge.cast().id);
        }
    }

    public static void ended(final AbilityInstance cast) {
        if (RadiationBalance.isSpell(cast.ability.definition().id())) cancel(cast.caster);
    }

    /**
     * Ends the visuals of every zone and charge before the maps are emptied, so no visual outlives
     * its state.
     */
    public static void clear() {
        for (final Zone zone : ZONES.values()) RadiationVisuals.end(zone.level, zone.id);
        for (final Charge charge : CHARGES.values()) {
            final ServerLevel level = charge.cast().caster.server.getLevel(charge.plan().dimension());
            if (level != null) RadiationVisuals.end(level, charge.cast().id);
        }
        PLANS.clear();
        CHARGES.clear();
        ZONES.clear();
        LAST_DECAY.clear();
        RadiationVisuals.clear();
    }

    /**
     * Runs for each registered spell event; removing the plan and charge up front means a repeated
     * event finds neither and is refused.
     */
    private static void execute(final AbilityInstance cast, final AbilityDefinition.Action action, final int eventIndex) {
        final ServerPlayer caster = cast.caster;
        final Plan plan = PLANS.remove(caster.getUUID());
        final Charge charge = CHARGES.remove(caster.getUUID());
        final String spell = cast.ability.definition().id();
        // The identity check ties the stored charge to this exact cast, and the action's handler
        // must name the same spell.
        if (plan == null || charge == null || charge.cast() != cast || !spell.equals(plan.spell()) || !spell.equals(action.handler()))
            throw Refusal.of("arcana.radiation.refusal.ended");
        try {
            // Rechecks at commit time, since the caster may have changed dimension or the ground
            // may have unloaded, and decay must still have at least one breakable block.
            if (!caster.level().dimension().equals(plan.dimension()) || !FireWorld.loaded(caster.serverLevel(), plan.center()))
                throw Refusal.of("arcana.radiation.refusal.ground_gone");
            if ("arcana:decay_floor".equals(spell) && plan.blocks().entrySet().stream().noneMatch(entry ->
                    RadiationTerrain.permitted(caster.serverLevel(), caster, entry.getKey(), entry.getValue(), true)))
                throw Refusal.of("arcana.radiation.refusal.cannot_dissolve");
        } catch (final IllegalStateException refusal) {
            // If a check fails with an IllegalStateException, the visuals end, the paid mana is
            // restored and the cooldown cleared, then the refusal is rethrown.
            RadiationVisuals.end(caster.serverLevel(), cast.id);
            ManaPool.restore(caster, plan.paid());
            ManaPool.clearCooldown(caster, spell);
            throw refusal;
        }
        // A caster's earlier zone of the same spell is replaced; zones of other spells stay.
        ZONES.values().removeIf(zone -> {
            if (!zone.owner.equals(caster.getUUID()) || !zone.plan.spell().equals(spell)) return false;
            RadiationVisuals.end(zone.level, zone.id);
            return true;
        });
        final Zone zone = new Zone(cast, plan);
        ZONES.put(zone.id, zone);
        // Held zones give the visuals a 400-tick lifetime, which tick renews each tick while
        // upkeep is paid.
        RadiationVisuals.active(zone.level, zone.id, zone.owner, spell, plan.center(), plan.radius(),
                zone.held ? 400 : RadiationBalance.duration(spell, plan.mastery()));
        // The notice names an upkeep of 3, matching the 3 mana tick spends per pulse.
        if (zone.held) MagicServer.notice(caster, "INFO", ArcanaText.tr("arcana.radiation.circle_held",
                ArcanaText.num(3L), Component.keybind("key.arcana.cancel")));
        SpellMastery.award(caster, spell, 7);
    }

    /**
     * Tests only the horizontal circle; height is bounded by the search box in pulse, and death
     * ash also requires the target to see sky.
     */
    private static boolean exposed(final Zone zone, final LivingEntity target) {
        if (!FireWorld.loaded(zone.level, target.blockPosition()) || !RadiationEffects.allowed(zone.level, zone.owner, target)) return false;
        final Vec3 center = zone.plan.center();
        if (!RadiationBalance.inside(target.getX() - center.x, target.getZ() - center.z, zone.plan.radius())) return false;
        return !"arcana:death_ash".equals(zone.plan.spell()) || zone.level.canSeeSky(target.blockPosition());
    }

    private static void pulse(final Zone zone, final ServerPlayer owner) {
        final Vec3 center = zone.plan.center();
        final double radius = zone.plan.radius();
        final boolean ash = "arcana:death_ash".equals(zone.plan.spell());
        // Death ash searches the full build height; other circles search from 1 below to 8 above
        // the centre.
        final AABB box = new AABB(center.x - radius, ash ? zone.level.getMinBuildHeight() : center.y - 1.0,
                center.z - radius, center.x + radius,
                ash ? zone.level.getMaxBuildHeight() : center.y + 8.0, center.z + radius);
        final List<LivingEntity> targets = zone.level.getEntitiesOfClass(LivingEntity.class, box,
                target -> exposed(zone, target));
        if (targets.isEmpty()) return;
        // At most 512 targets are hit per pulse, starting at cursor: with 600 targets and cursor 0
        // it hits 0..511 and sets cursor to 512, so the next pulse starts there and wraps.
        final int count = Math.min(512, targets.size());
        for (int i = 0; i < count; i++) {
            final LivingEntity target = targets.get(Math.floorMod(zone.cursor + i, targets.size()));
            RadiationEffects.expose(owner, target, zone.plan.spell(),
                    RadiationBalance.amplifier(zone.plan.spell(), zone.plan.tier()));
        }
        zone.cursor = Math.floorMod(zone.cursor + count, targets.size());
    }

    /**
     * The budget grows with elapsed time and considered only rises, so each planned block is
     * examined once, with permission checked again at the moment of breaking.
     */
    private static void decay(final Zone zone, final ServerPlayer owner, final long elapsed) {
        final int target = RadiationBalance.decayBudget(zone.blocks.size(), elapsed);
        while (zone.considered < target) {
            final Map.Entry<BlockPos, BlockState> entry = zone.blocks.get(zone.considered++);
            if (RadiationTerrain.permitted(zone.level, owner, entry.getKey(), entry.getValue(), true)
                    && zone.level.destroyBlock(entry.getKey(), false, owner))
                zone.destroyed++;
        }
        // Overwritten with this zone's running total, not added to it.
        LAST_DECAY.put(zone.owner, zone.destroyed);
    }

    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        final Iterator<Zone> iterator = ZONES.values().iterator();
        while (iterator.hasNext()) {
            final Zone zone = iterator.next();
            // An offline owner resolves to null, which makes the zone invalid and removes it.
            final ServerPlayer owner = event.getServer().getPlayerList().getPlayer(zone.owner);
            final long elapsed = zone.level.getGameTime() - zone.born;
            boolean valid = owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == zone.level;
            // A one-element array lets the lambda report unpaid upkeep back to the loop.
            final boolean[] unpaid = new boolean[1];
            // Whatever Guard.run returns becomes the zone's validity.
            if (valid) valid = Guard.run("Radiation rituals", owner, () -> {
                if ("arcana:decay_floor".equals(zone.plan.spell()))
                    decay(zone, owner, elapsed);
                else if (elapsed % 20L == 0L) {
                    // Held upkeep is 3 mana per pulse at elapsed 20, 40 and so on; the pulse at
                    // elapsed 0 is free.
                    if (zone.held && elapsed > 0L && !ManaPool.spend(owner, 3.0)) {
                        unpaid[0] = true;
                    } else {
                        pulse(zone, owner);
                    }
                }
                if (zone.held && !unpaid[0]) RadiationVisuals.renew(zone.id);
            });
            if (unpaid[0]) {
                MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.radiation.circle_unpaid"));
                fading(zone);
                valid = false;
            }
            // A zone survives only while valid and either held or younger than its duration, which
            // also ends decay zones.
            if (valid && (zone.held || elapsed < RadiationBalance.duration(zone.plan.spell(), zone.plan.mastery()))) continue;
            RadiationVisuals.end(zone.level, zone.id);
            iterator.remove();
        }
    }

    /**
     * Only held zones owned by the caster are ended; the result tells the recast handler whether
     * any were.
     */
    public static boolean dismiss(final ServerPlayer caster) {
        boolean dismissed = false;
        final Iterator<Zone> iterator = ZONES.values().iterator();
        while (iterator.hasNext()) {
            final Zone zone = iterator.next();
            if (!zone.held || !zone.owner.equals(caster.getUUID())) continue;
            fading(zone);
            RadiationVisuals.end(zone.level, zone.id);
            iterator.remove();
            dismissed = true;
        }
        if (dismissed) MagicServer.notice(caster, "INFO", ArcanaText.tr("arcana.radiation.circle_dismissed"));
        return dismissed;
    }

    private static void fading(final Zone zone) {
        final Vec3 center = zone.plan.center();
        zone.level.playSound(null, center.x, center.y + 0.5, center.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.65F, 0.65F);
    }

    /**
     * A joining or travelling player is sent the current visuals.
     */
    @SubscribeEvent
    public static void joined(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RadiationVisuals.sync(player);
    }

    @SubscribeEvent
    public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RadiationVisuals.sync(player);
    }

    /**
     * Logout cancels only the pending cast; the player's zones are ended by tick once the owner
     * can no longer be found.
     */
    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
            LAST_DECAY.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        clear();
    }

    /**
     * Lists zones in the player's level, with -1 as remaining for held zones, and up to 32
     * irradiated entities within 32 blocks.
     */
    public static Map<String, Object> debug(final ServerPlayer player) {
        final java.util.ArrayList<Map<String, Object>> zones = new java.util.ArrayList<>();
        for (final Zone zone : ZONES.values()) if (zone.level == player.level()) zones.add(Map.of("id", zone.id.toString(),
                "owner", zone.owner.toString(), "spell", zone.plan.spell(), "radius", zone.plan.radius(), "held", zone.held,
                "remaining", zone.held ? -1L : Math.max(0L, RadiationBalance.duration(zone.plan.spell(), zone.plan.mastery())
                        - (zone.level.getGameTime() - zone.born)), "amplifier", RadiationBalance.amplifier(zone.plan.spell(), zone.plan.tier()),
                "decayDestroyed", zone.destroyed, "decayQueued", zone.blocks.size()));
        final java.util.ArrayList<Map<String, Object>> nearby = new java.util.ArrayList<>();
        for (final LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(32.0), RadiationEffects::irradiated)) {
            nearby.add(Map.of("id", entity.getId(), "uuid", entity.getUUID().toString(),
                    "health", entity.getHealth(), "effect", RadiationEffects.debug(entity)));
            if (nearby.size() >= 32) break;
        }
        return Map.of("zones", zones, "pending", PLANS.size(), "charges", CHARGES.size(),
                "effect", RadiationEffects.debug(player), "affectedNearby", nearby,
                "lastDecayBlocks", LAST_DECAY.getOrDefault(player.getUUID(), 0));
    }
}
