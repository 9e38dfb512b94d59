/*
 * Checks and runs beginner spells on the server in two steps: validate aims and refuses bad casts,
 * then stores a Plan per player, and release, registered for every beginner spell id at setup,
 * takes that Plan, re-checks it and applies the spell. A refusal thrown during release refunds the
 * mana paid and clears the cooldown before it is rethrown. LAST keeps a summary of each player's
 * last successful release for debug. Plans are dropped on cancel, when a beginner ability ends,
 * and when the server stops.
 */
package dev.arcana.magic.beginner;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Server-side validation, release and diagnostics of beginner spell casts. */
@EventBusSubscriber(modid = "arcana")
public final class BeginnerSpells {
    /**
     * Snapshot of a validated cast: the target block, entity or container, the chest slot and
     * mode, a copy of the item to move, mastery and tier at validate time, and the mana cost to
     * refund if release refuses.
     */
    private record Plan(String id, BlockPos block, UUID entity, GlobalPos container, int slot,
                        boolean mark, boolean retrieve, ItemStack held, int mastery, int tier,
                        double paid) {}

    /**
     * Pending plan per caster, keyed by player UUID; each player holds at most one, and release
     * removes it.
     */
    private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();
    /**
     * Per player: the spell id, changed count and tier of the last release that finished without a
     * refusal; it is only read by debug.
     */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    private BeginnerSpells() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it during
        // parallel mod setup.
        event.enqueueWork(() -> {
            BeginnerBalance.SPELLS.forEach(id -> AbilityManager.INSTANCE.events().register(id, BeginnerSpells::release));
        });
    }

    public static void validate(ServerPlayer player, String id, int charge) {
        if (!BeginnerBalance.SPELLS.contains(id)) return;
        // Any older plan is dropped first, so a refusal thrown below leaves the player with no
        // plan at all.
        cancel(player);
        int master = SpellMastery.level(player, id), tier = SpellEvolution.tier(player, id),
            range = BeginnerBalance.range(id, master);
        // Spells with no aimed target (leaf sweep, hunger bite, experience gather) keep the
        // caster's own block, which release later uses as the sound position.
        BlockPos block = player.blockPosition();
        UUID entity = null;
        GlobalPos container = null;
        int slot = -1;
        boolean mark = false, retrieve = false;
        ItemStack held = ItemStack.EMPTY;
        if (id.equals("arcana:cheese_touch")) {
            CheeseTouch.Aim aim = CheeseTouch.aim(player, tier);
            if (aim.creature() != null) {
                entity = aim.creature().getUUID();
                block = aim.creature().blockPosition();
            } else block = aim.block();
        } else if (id.equals("arcana:ore_ping") || id.equals("arcana:furnace_nudge")
                || (id.equals("arcana:chest_reach") && player.isShiftKeyDown())) {
            // Furnace nudge aims up to 12 blocks and the other block spells up to 5; release
            // allows 2 blocks of slack (14² = 196, 5 + 2 = 7, 7² = 49).
            BlockHitResult hit = BeginnerTargets.block(player, id.equals("arcana:furnace_nudge") ? 12 : 5);
            if (hit.getType() != HitResult.Type.BLOCK) {
                throw Refusal.of("arcana.beginner.refusal.aim_block");
            }
            block = hit.getBlockPos().immutable();
            if (id.equals("arcana:ore_ping") && (!OrePing.stone(player.level().getBlockState(block)) || !BeginnerTargets.usable(player, block))) {
                throw Refusal.of("arcana.beginner.refusal.ore_stone");
            }
            if (id.equals("arcana:furnace_nudge") && !FurnaceNudge.working(player, block, tier)) {
                // The refusal key depends on tier: tier 1 and up refuses with the "working"
                // message, lower tiers with the "lit" message.
                throw Refusal.of(tier >= 1 ? "arcana.beginner.refusal.furnace_working" : "arcana.beginner.refusal.furnace_lit");
            }
            // A sneaking chest reach marks the aimed block; the non-sneaking branch below uses the
            // stored selection instead.
            if (id.equals("arcana:chest_reach")) {
                mark = true;
                container = GlobalPos.of(player.level().dimension(), block);
                ChestReach.container(player, container, 6);
            }
        } else if (id.equals("arcana:chest_reach")) {
            container = ChestReach.selected(player, tier);
            Container inventory = ChestReach.container(player, container, range);
            BeginnerData.Player state = BeginnerData.get(player.server).player(player.getUUID());
            // Retrieve mode needs tier 1 or more; below that the stored mode is ignored and the
            // cast deposits.
            retrieve = tier >= 1 && state.chestMode.equals("retrieve");
            slot = state.slot;
            if (retrieve) {
                // The stored slot may be past the end of a smaller container or may be empty, so
                // both cases are refused here rather than at release.
                if (slot >= inventory.getContainerSize() || inventory.getItem(slot).isEmpty()) {
                    throw Refusal.of("arcana.beginner.refusal.chest_select_item");
                }
                // The item to move is copied now, so release works from what was chosen at
                // validate time even if the slot or hand changes later.
                held = inventory.getItem(slot).copy();
            } else {
                held = player.getMainHandItem().copy();
                if (held.isEmpty()) {
                    throw Refusal.of("arcana.beginner.refusal.chest_hold_item");
                }
            }
        } else if (id.equals("arcana:creeper_quench") || id.equals("arcana:web_snare")
                || id.equals("arcana:milk_touch")) {
            // Milk touch targets the caster when sneaking or when nothing is aimed at; the other
            // two spells need a creature within range.
            LivingEntity target = id.equals("arcana:milk_touch") && player.isShiftKeyDown() ? player : BeginnerTargets.living(player, range);
            if (target == null && id.equals("arcana:milk_touch")) target = player;
            if (target == null) throw Refusal.of("arcana.beginner.refusal.aim_creature", ArcanaText.num(range));
            if (id.equals("arcana:creeper_quench") && (!(target instanceof Creeper creeper) || !CreeperQuench.ready(creeper) || !PressureSpells.hostile(player, creeper))) {
                throw Refusal.of("arcana.beginner.refusal.quench_burning");
            }
            if (id.equals("arcana:web_snare") && (!PressureSpells.hostile(player, target) || !WebSnare.space(player, target.blockPosition()))) {
                throw Refusal.of("arcana.beginner.refusal.web_target");
            }
            if (id.equals("arcana:milk_touch") && MilkTouch.removable(target).isEmpty()) {
                throw Refusal.of("arcana.beginner.refusal.milk_nothing");
            }
            entity = target.getUUID();
            block = target.blockPosition();
        } else if (id.equals("arcana:experience_gather")) {
            // The return value is not kept; only the call runs at validate time.
            ExperienceGather.recipient(player, tier);
        }
        // The stored cost comes from ManaPool.activationCost applied to the mana scaled by
        // evolution and charge, and this is the amount release refunds.
        PLANS.put(player.getUUID(), new Plan(id, block, entity, container, slot, mark, retrieve, held,
                master, tier, ManaPool.activationCost(player, SpellEvolution.abilityMana(player, id, charge))));
    }

    public static void begin(AbilityInstance instance) {
        Plan plan = PLANS.get(instance.caster.getUUID());
        // The visual is only sent when the pending plan belongs to the ability that is starting.
        if (plan == null || !plan.id.equals(instance.ability.definition().id())) return;
        BeginnerVisuals.send(instance.caster, 11,
                instance.caster.position().add(0, 0.1, 0),
                instance.caster.getEyePosition(), 0.5, plan.tier, 12, java.util.List.of(), false);
    }

    private static void release(AbilityInstance instance, AbilityDefinition.Action action, int tick) {
        ServerPlayer player = instance.caster;
        // The plan is removed before any check, so each plan is released at most once and a second
        // release is refused as unprepared.
        Plan plan = PLANS.remove(player.getUUID());
        if (plan == null || !plan.id.equals(action.handler())) {
            throw Refusal.of("arcana.beginner.refusal.unprepared");
        }
        int changed = 0;
        Vec3 center = Vec3.atCenterOf(plan.block);
        try {
            LivingEntity target = plan.entity == null ? null
                    : player.serverLevel().getEntity(plan.entity) instanceof LivingEntity living ? living : null;
            // A stored target must still exist, be alive, not a spectator, within range + 1 (for
            // example range 8 gives 81 squared), and visible, unless the target is the caster.
            if (plan.entity != null && (target == null || !target.isAlive() || target.isSpectator()
                    || target.distanceToSqr(player) > Math.pow(BeginnerBalance.range(plan.id, plan.mastery) + 1, 2)
                    || target != player && !player.hasLineOfSight(target))) {
                throw Refusal.of("arcana.beginner.refusal.out_of_reach");
            }
            switch (plan.id) {
                case "arcana:cheese_touch" -> changed = target != null
                        ? CheeseTouch.encase(player, target, plan.tier)
                        : CheeseTouch.cast(player, plan.block, plan.tier);
                case "arcana:ore_ping" -> {
                    // The stone and permission checks are repeated because the block may have
                    // changed since validate.
                    if (player.distanceToSqr(center) > 49 || !OrePing.stone(player.level().getBlockState(plan.block))
                            || !BeginnerTargets.usable(player, plan.block)) {
                        throw Refusal.of("arcana.beginner.refusal.ore_unreachable");
                    }
                    changed = OrePing.cast(player, plan.block, plan.mastery, plan.tier);
                }
                case "arcana:furnace_nudge" -> {
                    if (player.distanceToSqr(center) > 196 || !FurnaceNudge.working(player, plan.block, plan.tier)) {
                        throw Refusal.of("arcana.beginner.refusal.furnace_stopped");
                    }
                    java.util.List<BlockPos> targets = new java.util.ArrayList<>();
                    targets.add(plan.block);
                    // From tier 2 a 7×5×7 box around the aimed furnace is scanned, skipping
                    // unloaded chunks, for other furnaces that pass the same working check.
                    if (plan.tier >= 2) {
                        for (BlockPos candidate : BlockPos.betweenClosed(plan.block.offset(-3,-2,-3), plan.block.offset(3,2,3))) {
                            if (!candidate.equals(plan.block) && player.level().hasChunkAt(candidate)
                                    && FurnaceNudge.working(player, candidate, plan.tier)) {
                                targets.add(candidate.immutable());
                            }
                        }
                    }
                    // The aimed furnace has distance 0, so it sorts first; the limit then keeps it
                    // plus up to four of its nearest neighbours, or only it below tier 2.
                    targets.sort(java.util.Comparator.comparingDouble(candidate -> candidate.distSqr(plan.block)));
                    for (BlockPos candidate : targets.stream().limit(plan.tier >= 2 ? 5 : 1).toList()) {
                        int done = FurnaceNudge.advance(player, candidate, plan.mastery, plan.tier);
                        // Only furnaces that actually advanced count, and if none did, the refusal
                        // below refunds the cast.
                        if (done > 0) {
                            changed++;
                            BeginnerVisuals.send(player, 1, Vec3.atCenterOf(candidate),
                                    Vec3.atCenterOf(candidate).add(0, 1, 0), 0.8, plan.tier, 40,
                                    java.util.List.of(), false);
                        }
                    }
                    if (changed == 0) {
                        throw Refusal.of("arcana.beginner.refusal.furnace_nothing");
                    }
                }
                case "arcana:chest_reach" -> {
                    if (plan.mark) {
                        ChestReach.mark(player, plan.block, plan.tier);
                        changed = 1;
                    } else {
                        Container inventory = ChestReach.container(player, plan.container,
                                BeginnerBalance.range(plan.id, plan.mastery));
                        changed = plan.retrieve ? ChestReach.retrieve(player, inventory, plan.slot,
                                BeginnerBalance.transfer(plan.mastery), plan.held)
                                : ChestReach.deposit(player, inventory, BeginnerBalance.transfer(plan.mastery),
                                        plan.held);
                        // The effect and sound are moved to the container; when marking, center
                        // stays at the marked block.
                        center = Vec3.atCenterOf(plan.container.pos());
                    }
                    // The visual runs from container to player when retrieving and from player to
                    // container when depositing.
                    BeginnerVisuals.send(player, 2, plan.retrieve ? center : player.position().add(0, 1, 0),
                            plan.retrieve ? player.position().add(0, 1, 0) : center,
                            0.8, plan.tier, 32, java.util.List.of(), false);
                }
                case "arcana:leaf_sweep" -> changed = LeafSweep.cast(player, plan.mastery, plan.tier);
                case "arcana:experience_gather" -> {
                    ExperienceGather.start(player, plan.mastery, plan.tier);
                    changed = 1;
                    BeginnerVisuals.send(player, 4, player.position().add(0, 0.2, 0),
                            player.position().add(0, 1, 0), BeginnerBalance.range(plan.id, plan.mastery),
                            plan.tier, 32, java.util.List.of(), false);
                }
                case "arcana:creeper_quench" -> {
                    // The creeper is checked again because it may have stopped being hostile since
                    // validate.
                    if (!(target instanceof Creeper creeper) || !PressureSpells.hostile(player, creeper)) {
                        throw Refusal.of("arcana.beginner.refusal.quench_enemy");
                    }
                    CreeperQuench.apply(creeper, plan.tier);
                    center = creeper.position().add(0, 0.6, 0);
                    changed = 1;
                    BeginnerVisuals.send(player, 5, center, center.add(0, 0.8, 0), 1.1,
                            plan.tier, 35, java.util.List.of(), false);
                }
                case "arcana:web_snare" -> {
                    WebSnare.create(player, target, plan.mastery, plan.tier);
                    changed = 1;
                }
                case "arcana:hunger_bite" -> {
                    HungerBite.arm(player, plan.mastery, plan.tier);
                    changed = 1;
                    center = player.position().add(0, 1, 0);
                    BeginnerVisuals.send(player, 7, center, center, 0.8, plan.tier, 35,
                            java.util.List.of(), false);
                }
                case "arcana:milk_touch" -> {
                    changed = MilkTouch.cleanse(player, target, plan.tier);
                    center = target.position().add(0, target.getBbHeight() * 0.5, 0);
                    BeginnerVisuals.send(player, 8, center, center.add(0, 0.7, 0),
                            Math.max(0.7, target.getBbWidth()), plan.tier, 45,
                            java.util.List.of(), false);
                }
                // Unknown ids do nothing and leave changed at 0.
                default -> {}
            }
            // This is reached only after the spell applied without a refusal, so LAST never
            // records a refused cast.
            LAST.put(player.getUUID(), Map.of("spell", plan.id, "changed", changed, "tier", plan.tier));
            SoundEvent sound = switch (plan.id) {
                case "arcana:cheese_touch" -> SoundEvents.HONEY_BLOCK_PLACE;
                case "arcana:ore_ping" -> SoundEvents.STONE_HIT;
                case "arcana:furnace_nudge" -> SoundEvents.AMETHYST_BLOCK_RESONATE;
                case "arcana:chest_reach" -> SoundEvents.ENDERMAN_TELEPORT;
                case "arcana:leaf_sweep" -> SoundEvents.BREEZE_WIND_CHARGE_BURST.value();
                case "arcana:experience_gather" -> SoundEvents.EXPERIENCE_ORB_PICKUP;
                case "arcana:creeper_quench" -> SoundEvents.FIRE_EXTINGUISH;
                case "arcana:web_snare" -> SoundEvents.SPIDER_STEP;
                case "arcana:hunger_bite" -> SoundEvents.PLAYER_BURP;
                case "arcana:milk_touch" -> SoundEvents.GENERIC_DRINK;
                default -> SoundEvents.STONE_HIT;
            };
            // The sound plays at center, which each branch may have moved, with pitch between 1.05
            // and 1.20.
            player.serverLevel().playSound(null, center.x, center.y, center.z, sound,
                    SoundSource.PLAYERS, 0.55f, 1.05f + player.getRandom().nextFloat() * 0.15f);
            if (BeginnerBalance.options(plan.id)) BeginnerMenus.refreshIfOpen(player);
        } catch (IllegalStateException refused) {
            ManaPool.restore(player, plan.paid);
            ManaPool.clearCooldown(player, plan.id);
            MagicServer.INSTANCE.sync(player, false);
            throw refused;
        }
    }

    public static void cancel(ServerPlayer player) {
        PLANS.remove(player.getUUID());
    }

    public static void ended(AbilityInstance instance, AbilityState state) {
        // Any ending of a beginner ability drops the pending plan, so a cast that never reaches
        // release cannot leave a stale one.
        if (BeginnerBalance.SPELLS.contains(instance.ability.definition().id())) cancel(instance.caster);
    }

    public static void clear() {
        PLANS.clear();
        LAST.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Both maps are static, so they are emptied when the server stops and no entries remain
        // for the next server in the same process.
        clear();
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        BeginnerData.Player state = BeginnerData.get(player.server).player(player.getUUID());
        // Collects the last release summary (an empty map if there is none) with the player's
        // stored beginner data and live gather and snare state.
        return Map.of("last", LAST.getOrDefault(player.getUUID(), Map.of()),
                "bank", state.bank,
                "gathering", ExperienceGather.active(player),
                "discovered", state.ores,
                "marked", state.chests.size(),
                "rooted", WebSnare.rooted(player));
    }
}
