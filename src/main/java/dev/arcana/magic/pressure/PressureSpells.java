/*
 * Runs four pressure spells as a two-phase cast. validate checks the aim and the target when a
 * cast starts and stores a Plan for the caster. begin records the running ability instance and
 * starts the charge visuals. release is hooked to the ability events in setup; it takes the plan,
 * checks reach and hostility again, and applies the spell's effect. cancel and ended drop a
 * pending plan and its visuals. A refusal during release refunds the paid mana and clears the
 * cooldown. last holds a per-player summary of the latest outcome, which debug reports.
 */
package dev.arcana.magic.pressure;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.greenwork.GreenworkTerrain;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "arcana")
public final class PressureSpells
{
    /**
     * Snapshot taken at validation. target is null for walls and for gravity cast at a spot. block
     * is only used by the wall. paid is the activation cost, which is refunded if the release is
     * refused.
     */
    private record Plan(String spell, UUID target, Vec3 center,
                        BlockPos block, int mastery, int tier, double paid)
    {
    }

    /**
     * Keyed by caster UUID, so each player has at most one pending plan, and a new validate
     * replaces the old one.
     */
    private static final Map<UUID, Plan> plans =
        new ComboContext.CastMap<>();
    private static final Map<UUID, AbilityInstance> casts =
        new ComboContext.CastMap<>();
    /**
     * Latest outcome per player for debug. It is replaced on each successful release or anvil
     * impact and only emptied by clear.
     */
    private static final Map<UUID, Map<String, Object>> last =
        new HashMap<>();

    private PressureSpells() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e)
    {
        // Registers release as the release handler for every pressure spell id once common setup
        // work runs.
        e.enqueueWork(() -> PressureBalance.SPELLS
            .forEach(s -> AbilityManager.INSTANCE.events()
                .register(s, PressureSpells::release)));
    }

    /**
     * Players report their shown EP. Other entities use the mob existence table. Both sides of
     * PressureBalance.overpowers come from here.
     */
    public static double ep(LivingEntity e)
    {
        return e instanceof ServerPlayer p
            ? EpOutput.shown(p)
            : MobExistence.INSTANCE.ep(e);
    }

    /**
     * Rejects the caster itself, dead or removed entities, spectators, entities in another level,
     * armor stands, summons that SummonAction counts as friendly, and anything a protection shield
     * covers as seen from the caster's eyes.
     */
    public static boolean hostile(ServerPlayer p,
        LivingEntity e)
    {
        return e != p && e.isAlive() && !e.isRemoved()
            && !e.isSpectator()
            && e.level() == p.level()
            && !(e instanceof ArmorStand)
            && !SummonAction.friendly(p, e)
            && !ProtectionShields.shelters(e,
                p.getEyePosition(), p);
    }

    /**
     * Picks the nearest pickable entity whose bounding box, grown by 0.16, the eye-to-end segment
     * crosses. The starting limit is the segment's squared length plus 0.01, so nothing past the
     * aimed point is chosen. For a 10-block aim the limit is 100.01. An entity whose unexpanded
     * box holds the eye scores 0 and wins.
     */
    private static LivingEntity aimed(
        ServerPlayer p, Vec3 end)
    {
        Vec3 from = p.getEyePosition();
        LivingEntity best = null;
        double distance =
            from.distanceToSqr(end) + 0.01;
        for (LivingEntity e : p.level()
            .getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().expandTowards(
                    end.subtract(from)).inflate(1),
                v -> v != p && v.isAlive()
                    && !v.isSpectator()
                    && v.isPickable()))
        {
            Optional<Vec3> hit =
                e.getBoundingBox().inflate(0.16)
                    .clip(from, end);
            double d = e.getBoundingBox()
                .contains(from) ? 0
                : hit.isPresent()
                ? from.distanceToSqr(hit.get())
                : Double.MAX_VALUE;
            if (d < distance)
            {
                distance = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Non-pressure spells pass through untouched. Any failed check throws a Refusal and stores no
     * plan. cancel runs first, so a refused attempt still clears an earlier pending plan.
     */
    public static void validate(
        ServerPlayer p, String spell, int mana)
    {
        if (!PressureBalance.SPELLS.contains(spell))
            return;
        cancel(p);
        ServerLevel l = p.serverLevel();
        Vec3 from = p.getEyePosition();
        Vec3 far = FireWorld.loadedAim(l, from,
            p.getLookAngle(), 32);
        // The block ray collides with collision shapes and ignores fluids. A miss falls back to
        // the far end of the 32-block aim.
        BlockHitResult h = l.clip(new ClipContext(
            from, far, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, p));
        Vec3 end = h.getType() == HitResult.Type.MISS
            ? far : h.getLocation();
        int mastery = SpellMastery.level(p, spell);
        int tier = SpellEvolution.tier(p, spell);
        BlockPos block = BlockPos.containing(end);
        Vec3 center = end;
        UUID target = null;
        // The wall needs a block face hit and goes in the adjacent cell on that face. Its center
        // is the bottom center of that cell.
        if (spell.equals(
            "arcana:lesser_lesser_earth_wall"))
        {
            if (h.getType() != HitResult.Type.BLOCK)
            {
                throw Refusal.of(
                    "arcana.pressure.refusal.wall_aim");
            }
            block = h.getBlockPos().relative(
                h.getDirection());
            center = Vec3.atBottomCenterOf(block);
            wallSpace(p, block);
        }
        else
        {
            LivingEntity entity =
                aimed(p, end);
            if (entity != null)
            {
                if (!hostile(p, entity))
                {
                    throw Refusal.of(
                        "arcana.pressure.refusal.ally");
                }
                target = entity.getUUID();
                center = entity.position();
            }
            // Past this point entity is non-null, unless the spell is insane_gravity at tier 1 or
            // higher, which may be cast at an empty spot.
            if (entity == null
                && (!spell.equals(
                    "arcana:insane_gravity")
                    || tier == 0))
            {
                throw Refusal.of(
                    "arcana.pressure.refusal.no_target",
                    ArcanaText.num(32L));
            }
            if (spell.equals("arcana:anvil"))
                AnvilSpellProjectile.origin(p, entity);
            if (spell.equals(
                "arcana:force_drop"))
            {
                // For force_drop, the caster must overpower the target's EP, and the target must
                // hold something in either hand.
                if (!PressureBalance.overpowers(
                    ep(p), ep(entity)))
                {
                    throw Refusal.of(
                        "arcana.pressure.refusal.drop_stronger");
                }
                if (hand(entity) == null)
                {
                    throw Refusal.of(
                        "arcana.pressure.refusal.empty_hands");
                }
            }
            // Gravity is refused at once if no nearby entity currently qualifies as a target.
            if (spell.equals(
                "arcana:insane_gravity")
                && targets(p, entity, center, tier)
                    .isEmpty())
            {
                throw Refusal.of(
                    "arcana.pressure.refusal.gravity_stronger");
            }
        }
        // paid is the activation cost of the evolution-adjusted mana. It is stored so release can
        // refund exactly that amount.
        plans.put(p.getUUID(), new Plan(spell,
            target, center, block, mastery, tier,
            ManaPool.activationCost(p,
                SpellEvolution.abilityMana(p, spell,
                    mana))));
    }

    /**
     * Passes only if the chunk is loaded, the block can be replaced, GreenworkTerrain permits the
     * change, and no non-spectator living entity stands in that block's cube. It runs again at
     * release because the world can change while the spell charges.
     */
    private static void wallSpace(
        ServerPlayer p, BlockPos pos)
    {
        ServerLevel l = p.serverLevel();
        if (FireWorld.loaded(l, pos)
            && l.getBlockState(pos)
                .canBeReplaced()
            && GreenworkTerrain.permitted(l, p, pos,
                l.getBlockState(pos), true)
            && l.getEntities((Entity) null,
                new AABB(pos),
                e -> !e.isSpectator()
                    && e instanceof LivingEntity)
                .isEmpty())
        {
            return;
        }
        throw Refusal.of(
            "arcana.pressure.refusal.wall_space");
    }

    /**
     * Checks the main hand first, then the off hand. Returns null when both are empty.
     */
    private static EquipmentSlot hand(
        LivingEntity e)
    {
        return !e.getMainHandItem().isEmpty()
            ? EquipmentSlot.MAINHAND
            : !e.getOffhandItem().isEmpty()
            ? EquipmentSlot.OFFHAND : null;
    }

    /**
     * At tier 0 only the primary target, or nobody, is considered. Higher tiers query a cube of
     * half-size radius(tier) and keep only entities inside the sphere by squared distance.
     * Candidates must be hostile, in the caster's line of sight and overpowered. They are sorted
     * nearest first and capped at 256.
     */
    private static List<LivingEntity> targets(
        ServerPlayer p, LivingEntity primary,
        Vec3 center, int tier)
    {
        var nearby = tier == 0
            ? (primary == null
                ? List.<LivingEntity>of()
                : List.of(primary))
            : p.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(center, center)
                    .inflate(
                        PressureBalance.radius(
                            tier)),
                e -> e.position()
                    .distanceToSqr(center) <= Math.pow(
                        PressureBalance.radius(tier),
                        2));
        return nearby.stream()
            .filter(e -> hostile(p, e)
                && p.hasLineOfSight(e)
                && PressureBalance.overpowers(
                    ep(p), ep(e)))
            .sorted(Comparator.comparingDouble(
                e -> e.distanceToSqr(center)))
            .limit(256)
            .toList();
    }

    /**
     * Does nothing unless a plan exists for this exact ability id. The charge length is
     * ceil(releaseTick / speed), at least 1; releaseTick 20 at speed 1.5 gives ceil(13.33) = 14. A
     * spot cast uses the caster's UUID as the visual's target.
     */
    public static void begin(AbilityInstance a)
    {
        Plan plan = plans.get(a.caster.getUUID());
        if (plan == null
            || !plan.spell.equals(
                a.ability.definition().id()))
        {
            return;
        }
        casts.put(a.caster.getUUID(), a);
        PressureVisuals.send(a.caster.serverLevel(),
            a.id, a.caster.getUUID(),
            plan.target == null
                ? a.caster.getUUID()
                : plan.target,
            plan.center,
            a.caster.getEyePosition(), kind(
                plan.spell),
            Math.max(0.6, PressureBalance.radius(
                plan.tier)),
            plan.tier, 0,
            Math.max(1, (int) Math.ceil(
                a.ability.releaseTick()
                    / a.speed)),
            0, false);
        PressureVisuals.sound(
            a.caster.serverLevel(), plan.center,
            "pressure_gather", 0.65f, 1);
    }

    /**
     * Visual kind code: anvil 0, gravity 1, force drop 2, anything else (the wall) 3. The release
     * visuals pass the same numbers directly.
     */
    private static int kind(String spell)
    {
        return spell.equals("arcana:anvil") ? 0
            : spell.equals(
                "arcana:insane_gravity") ? 1
            : spell.equals("arcana:force_drop")
            ? 2 : 3;
    }

    /**
     * The plan is removed before any check, so a second release of the same cast finds nothing. A
     * missing plan throws before the try block, so no refund is made.
     */
    private static void release(
        AbilityInstance a, AbilityDefinition.Action action,
        int seed)
    {
        ServerPlayer p = a.caster;
        Plan plan =
            plans.remove(p.getUUID());
        casts.remove(p.getUUID());
        if (plan == null)
        {
            throw Refusal.of(
                "arcana.pressure.refusal.not_prepared");
        }
        PressureVisuals.stop(
            p.serverLevel(), a.id);
        try
        {
            // A spot cast must still be within 34 blocks (squared 1156) of the caster at release.
            if (plan.target == null
                && p.distanceToSqr(plan.center)
                    > Math.pow(34, 2))
            {
                throw Refusal.of(
                    "arcana.pressure.refusal.spot_out_of_reach");
            }
            // The target is looked up again by UUID in the caster's level. It is null if the
            // entity is gone or is not living.
            LivingEntity target =
                plan.target == null ? null
                    : p.serverLevel()
                        .getEntity(plan.target)
                        instanceof
                        LivingEntity living
                        ? living : null;
            // A stored target must still exist, still be hostile, still be visible and still be
            // within 34 blocks, or the release is refused and refunded.
            if (plan.target != null
                && (target == null
                    || !hostile(p, target)
                    || !p.hasLineOfSight(target)
                    || p.distanceToSqr(target)
                        > Math.pow(34, 2)))
            {
                throw Refusal.of(
                    "arcana.pressure.refusal.target_out_of_reach");
            }
            switch (plan.spell)
            {
                // The anvil always had a target at validation, so target is non-null here. The
                // origin is computed again from the target's current position.
                case "arcana:anvil" ->
                {
                    Vec3 origin =
                        AnvilSpellProjectile
                            .origin(p, target);
                    AnvilSpellProjectile e =
                        new AnvilSpellProjectile(
                            PressureContent.ANVIL,
                            p.level());
                    e.initialize(p, origin,
                        plan.mastery);
                    if (!p.level().addFreshEntity(e))
                    {
                        throw Refusal.of(
                            "arcana.pressure.refusal.anvil_failed");
                    }
                    // The spawned anvil's UUID is recorded so a later impact can be traced back to
                    // this cast.
                    last.put(p.getUUID(),
                        Map.of("spell", plan.spell,
                            "anvil",
                            e.getUUID().toString(),
                            "origin", point(origin),
                            "target",
                            target.getUUID()
                                .toString()));
                    PressureVisuals.sound(
                        p.serverLevel(), origin,
                        "anvil_summon", 1,
                        0.85f);
                }
                case "arcana:insane_gravity" ->
                {
                    // The area follows the primary target's current position. Without a target it
                    // uses the stored spot.
                    Vec3 center = target == null
                        ? plan.center
                        : target.position();
                    List<LivingEntity> list =
                        targets(p, target, center,
                            plan.tier);
                    if (list.isEmpty())
                    {
                        throw Refusal.of(
                            "arcana.pressure.refusal.gravity_resisted");
                    }
                    // count tallies the targets GravityPressure.apply accepted. If there are
                    // candidates but none are accepted, the release is refused and refunded.
                    int count = 0;
                    for (LivingEntity e : list)
                    {
                        if (GravityPressure.apply(p,
                            e, plan.mastery,
                            plan.tier))
                        {
                            count++;
                        }
                    }
                    if (count == 0)
                    {
                        throw Refusal.of(
                            "arcana.pressure.refusal.gravity_held");
                    }
                    last.put(p.getUUID(),
                        Map.of("spell", plan.spell,
                            "affected", count,
                            "radius",
                            PressureBalance.radius(
                                plan.tier),
                            "duration",
                            PressureBalance.duration(
                                plan.mastery,
                                plan.tier),
                            "targets",
                            list.stream()
                                .map(e -> e.getUUID()
                                    .toString())
                                .toList()));
                    PressureVisuals.send(
                        p.serverLevel(),
                        UUID.randomUUID(),
                        p.getUUID(), p.getUUID(),
                        center, center, 1,
                        Math.max(0.8,
                            PressureBalance.radius(
                                plan.tier)),
                        plan.tier, 0, 50, 1,
                        false);
                    // Tier 2 plays the release sound at a lower pitch.
                    PressureVisuals.sound(
                        p.serverLevel(), center,
                        "gravity_release", 1.1f,
                        plan.tier == 2 ? 0.65f
                            : 0.85f);
                    PressureVisuals.sound(
                        p.serverLevel(), center,
                        "gravity_pressure", 0.65f,
                        0.7f);
                }
                case "arcana:force_drop" ->
                {
                    // EP is checked again because either side may have changed while the spell
                    // charged.
                    if (!PressureBalance.overpowers(
                        ep(p), ep(target)))
                    {
                        throw Refusal.of(
                            "arcana.pressure.refusal.drop_now_stronger");
                    }
                    EquipmentSlot slot =
                        hand(target);
                    if (slot == null)
                    {
                        throw Refusal.of(
                            "arcana.pressure.refusal.hand_empty");
                    }
                    ItemStack held =
                        target.getItemBySlot(slot);
                    // The drop is a copy spawned at 70% of the target's height, with a 40-tick
                    // pickup delay and the target as thrower.
                    ItemEntity drop =
                        new ItemEntity(
                            p.level(),
                            target.getX(),
                            target.getY()
                                + target.getBbHeight()
                                    * 0.7,
                            target.getZ(),
                            held.copy());
                    drop.setPickUpDelay(40);
                    drop.setThrower(target);
                    // The horizontal unit vector from the caster to the target is scaled to 0.22,
                    // then 0.2 upward is added. A target 3 blocks east gets (0.22, 0.2, 0). If
                    // both stand at the same horizontal spot, normalize yields zero and the item
                    // only rises.
                    Vec3 push =
                        target.position()
                            .subtract(p.position())
                            .multiply(1, 0, 1)
                            .normalize()
                            .scale(0.22);
                    drop.setDeltaMovement(
                        push.add(0, 0.2, 0));
                    // The hand is emptied before the spawn. If the spawn fails, the original
                    // stack, untouched because the drop holds a copy, is put back before refusing.
                    target.stopUsingItem();
                    target.setItemSlot(slot,
                        ItemStack.EMPTY);
                    if (!p.level().addFreshEntity(drop))
                    {
                        target.setItemSlot(slot, held);
                        throw Refusal.of(
                            "arcana.pressure.refusal.drop_failed");
                    }
                    // For players, the changed inventory and open menu are synced so the client
                    // sees the empty hand.
                    if (target instanceof
                        ServerPlayer person)
                    {
                        person.getInventory()
                            .setChanged();
                        person.containerMenu
                            .broadcastChanges();
                    }
                    last.put(p.getUUID(),
                        Map.of("spell", plan.spell,
                            "target",
                            target.getUUID()
                                .toString(),
                            "item",
                            held.getItem()
                                .toString(),
                            "count",
                            held.getCount(),
                            "drop",
                            drop.getUUID()
                                .toString(),
                            "slot",
                            slot.getName()));
                    PressureVisuals.send(
                        p.serverLevel(),
                        UUID.randomUUID(),
                        p.getUUID(),
                        target.getUUID(),
                        target.position().add(
                            0,
                            target.getBbHeight()
                                * 0.7, 0),
                        p.getEyePosition(), 2, 0.8,
                        0, 0, 32, 1, false);
                    PressureVisuals.sound(
                        p.serverLevel(),
                        target.position(),
                        "force_drop_release",
                        0.85f, 1.25f);
                    PressureVisuals.sound(
                        p.serverLevel(),
                        target.position(),
                        "force_drop_clatter",
                        0.65f, 1);
                }
                case
                    "arcana:lesser_lesser_earth_wall" ->
                {
                    // The space check runs again before the block change. The change goes through
                    // GreenworkTerrain, and setBlock flag 3 both updates neighbours and sends the
                    // change to clients.
                    wallSpace(p, plan.block);
                    GreenworkTerrain.Result wall =
                        GreenworkTerrain.change(p,
                            plan.block,
                            () -> p.level().setBlock(
                                plan.block,
                                Blocks.DIRT
                                    .defaultBlockState(),
                                3));
                    if (!wall.accepted())
                    {
                        throw Refusal.of(
                            "arcana.pressure.refusal.wall_failed");
                    }
                    // cooldown records how much cooldown is left on the wall right after the cast.
                    last.put(p.getUUID(),
                        Map.of("spell", plan.spell,
                            "blocks", 1,
                            "position",
                            List.of(
                                plan.block.getX(),
                                plan.block.getY(),
                                plan.block.getZ()),
                            "cooldown",
                            ManaPool.remaining(p,
                                plan.spell)));
                    PressureVisuals.send(
                        p.serverLevel(),
                        UUID.randomUUID(),
                        p.getUUID(), p.getUUID(),
                        plan.center, plan.center,
                        3, 0.7, 0, 0, 36, 1,
                        false);
                    PressureVisuals.sound(
                        p.serverLevel(), plan.center,
                        "lesser_wall_release",
                        0.7f, 0.75f);
                }
            }
        }
        catch (IllegalStateException fail)
        {
            // A refused release gives back the mana and the cooldown.
            ManaPool.restore(p, plan.paid);
            ManaPool.clearCooldown(p, plan.spell);
            // The restored mana and cooldown are pushed to the client before the refusal is
            // rethrown to the caller.
            MagicServer.INSTANCE.sync(p, false);
            throw fail;
        }
    }

    /**
     * Turns a vector into an [x, y, z] list for the summary maps.
     */
    static List<Double> point(Vec3 p)
    {
        return List.of(p.x, p.y, p.z);
    }

    /**
     * Replaces the player's last summary with the anvil's impact. hit is an empty string when
     * nothing was struck.
     */
    static void impact(
        ServerPlayer p, Vec3 at,
        UUID target, float damage)
    {
        last.put(p.getUUID(), Map.of(
            "spell", "arcana:anvil",
            "impact", point(at),
            "hit",
            target == null ? ""
                : target.toString(),
            "damage", damage));
    }

    /**
     * Drops any pending plan. If a cast instance was stored by begin, its charge visuals are
     * stopped.
     */
    public static void cancel(ServerPlayer p)
    {
        plans.remove(p.getUUID());
        AbilityInstance old =
            casts.remove(p.getUUID());
        if (old != null)
            PressureVisuals.stop(
                p.serverLevel(), old.id);
    }

    /**
     * Only pressure spells are cleaned up. Other abilities that end leave the pending plan in
     * place.
     */
    public static void ended(
        AbilityInstance a, AbilityState s)
    {
        if (PressureBalance.SPELLS.contains(
            a.ability.definition().id()))
        {
            cancel(a.caster);
        }
    }

    /**
     * Resets every shared map, plus the gravity effects and visuals held by the helper classes.
     */
    public static void clear()
    {
        plans.clear();
        casts.clear();
        last.clear();
        GravityPressure.clear();
        PressureVisuals.clear();
    }

    /**
     * charging is true only between begin and the release or cancel of that cast.
     */
    public static Map<String, Object> debug(
        ServerPlayer p)
    {
        return Map.of(
            "ep", ep(p),
            "charging",
            casts.containsKey(p.getUUID()),
            "last",
            last.getOrDefault(p.getUUID(),
                Map.of()),
            "gravity",
            GravityPressure.debug(p));
    }
}
