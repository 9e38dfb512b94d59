/*
 * Runs Undertow Ward orbs on the server. A planted orb counts down on a 35-tick task and bursts at
 * age 30, unless its caster holds it during ages 16 to 29 and pays mana to turn it into a trap.
 * The trap then waits up to 1200 ticks for an enemy. Both a burst and a sprung trap end in
 * breakCube, which mines a cube of natural blocks outward from the orb over several ticks. Live
 * plants and traps sit in shared static lists so held can find a plant by its visual id and debug
 * can list them. The end callbacks remove them from these lists.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.explosionshot.ExplosionShotBalance;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

final class UndertowWardOrbs {
    /**
     * One orb in its charging phase. step, held and settle set its flags, and end reads them to
     * choose a fade, a silent finish or a burst.
     */
    static final class Plant {
        final UUID visual = UUID.randomUUID(), owner;
        final ServerLevel level;
        final BlockPos pos;
        final Vec3 at;
        final int half, mastery, tier, seed;
        final boolean strong, holdable;
        ArtsTasks.Task task;
        boolean released, converted, burst;
        Plant(ServerPlayer p, UndertowWard.Ward w, UndertowWard.Orb orb, BlockPos pos, boolean holdable) {
            owner=p.getUUID(); level=p.serverLevel(); this.pos=pos; at=Vec3.atCenterOf(pos);
            strong=orb.strong; this.holdable=holdable; mastery=w.mastery; tier=w.tier; seed=orb.seed;
            // Cube half-width: a strong orb at tier 2 or higher breaks a 5x5x5 cube (half 2), and
            // any other orb breaks a 3x3x3 cube (half 1).
            half = w.tier>=2&&orb.strong ? 2 : 1;
        }
    }

    /**
     * A paid trap made from a plant, copying its position, power and seed. sprung marks that an
     * enemy triggered it, and struck counts the enemies the spring hit.
     */
    static final class Trap {
        final UUID visual = UUID.randomUUID(), owner;
        final ServerLevel level;
        final BlockPos pos;
        final Vec3 at;
        final int half, mastery, tier, seed; final boolean strong;
        ArtsTasks.Task task; boolean sprung; int struck;
        Trap(ServerPlayer p, Plant plant) { owner=p.getUUID(); level=plant.level; pos=plant.pos; at=plant.at; half=plant.half; mastery=plant.mastery; tier=plant.tier; seed=plant.seed; strong=plant.strong; }
    }

    private static final List<Plant> PLANTS = new ArrayList<>();
    private static final List<Trap> TRAPS = new ArrayList<>();
    /**
     * Per-owner summary of the last finished cube break, written by breakCube's end callback and
     * read by debug.
     */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();
    static final String TRAP_SHORT = "arcana.undertow_ward.trap_unpaid";
    static final int HOLD_GRACE = 4;

    private UndertowWardOrbs() {}

    static void plant(ServerPlayer p, UndertowWard.Ward w, UndertowWard.Orb orb, BlockPos pos, Vec3 start, boolean holdable) {
        Plant plant = new Plant(p, w, orb, pos, holdable);
        // The live visual uses the plant's own id so settle and end can update or finish it;
        // vector x flags strong and y flags holdable.
        ArtsVisuals.make(plant.level, 606)
                .id(plant.visual).part(4).owner(p).power(plant.mastery, plant.tier).at(plant.at)
                .radius(plant.half).vector(new Vec3(plant.strong ? 1 : 0, holdable ? 1 : 0, 0))
                .points(java.util.List.of(start)).duration(50)
                .seed(plant.seed).live();
        // step stops the task at age 30, before its 35-tick limit; end treats either that burst or
        // an EXPIRED reason as a detonation.
        plant.task = ArtsTasks.start(p, "arcana:undertow_ward", 35,
                (t, c, age) -> step(plant, c, age), (t, c, r) -> end(plant, c, r));
        PLANTS.add(plant);
        ArtsTargets.sound(plant.level, start, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1f, 1.35f);
        ArtsTargets.sound(plant.level, plant.at, SoundEvents.BUCKET_FILL, .9f, .55f);
    }

    /**
     * Shows a still-unreleased holdable orb as released one tick before the burst, then at age 30
     * sets burst and returns false to stop the task.
     */
    private static boolean step(Plant plant, ServerPlayer c, int age) {
        if (plant.holdable && !plant.released && age >= 29) settle(plant);
        if (age >= 30) { plant.burst = true; return false; }
        return true;
    }

    /**
     * Handles a client hold report. The report is dropped unless the orb belongs to this player
     * and is holdable. It must also not be released, converted or burst, must have a task, and
     * must be in the player's level.
     */
    static void held(ServerPlayer p, UUID visual, boolean down) {
        Plant plant = null;
        for (Plant x : PLANTS) if (x.visual.equals(visual)) { plant = x; break; }
        if (plant == null || !plant.owner.equals(p.getUUID()) || !plant.holdable || plant.released || plant.converted
                || plant.burst || plant.task == null || plant.level != p.serverLevel()) return;
        int age = plant.task.age();
        // Letting go at any age only settles the orb, so it still bursts at 30.
        if (!down) { settle(plant); return; }
        // A press counts only at ages 16 to 29; an early press is ignored and the orb stays open
        // to a later report.
        if (age < 16 || age >= 30) return;
        // converted is set before the cancel so end finishes the visual without a burst; if the
        // mana is short, the orb settles and bursts as normal.
        if (trap(p, plant)) {
            plant.converted = true;
            ArtsTasks.cancel(plant.task);
        } else settle(plant);
    }

    /**
     * Marks the plant released so step and held leave it alone. It then re-sends the visual in
     * phase 1 with vector z set to the age at release, at least 1.
     */
    private static void settle(Plant plant) {
        plant.released = true;
        ArtsVisuals.Effect current = ArtsVisuals.current(plant.visual);
        int age = plant.task == null ? 1 : Math.max(1, plant.task.age());
        if (current != null) ArtsVisuals.update(current.with(1,
                current.origin(), new Vec3(plant.strong ? 1 : 0, 0, age), current.born(),
                current.duration(), current.points()), plant.level);
    }

    private static void end(Plant plant, ServerPlayer c, ArtsTasks.Reason reason) {
        PLANTS.remove(plant);
        if (plant.converted) { ArtsVisuals.finish(plant.visual, 2); return; }
        // With no caster online, or a stop that is neither the burst nor expiry (such as the
        // cancel in held), the orb fades over 26 ticks and breaks nothing.
        if (c == null || !plant.burst && reason != ArtsTasks.Reason.EXPIRED) {
            ArtsVisuals.finish(plant.visual, 26); return;
        }
        ArtsVisuals.finish(plant.visual, 2);
        // The burst visual lasts 54 ticks, or 74 for a half-2 orb, whose cube break takes longer.
        ArtsVisuals.make(plant.level, 606).part(5).owner(c).power(plant.mastery, plant.tier)
                .at(plant.at).radius(plant.half).duration(54 + (plant.half >= 2 ? 20 : 0))
                .seed(plant.seed + 3).send();
        ArtsTargets.sound(plant.level, plant.at, SoundEvents.GENERIC_EXPLODE.value(), .8f, .5f);
        ArtsTargets.sound(plant.level, plant.at, SoundEvents.PLAYER_SPLASH, 1.3f, .6f);
        ArtsTargets.sound(plant.level, plant.at, SoundEvents.DEEPSLATE_BREAK, 1.4f, .55f);
        breakCube(c, plant.pos, plant.half, plant.tier, plant.seed, "burst");
    }

    /**
     * Costs 4 mana; on failure it shows the unpaid message and returns false without touching the
     * plant.
     */
    private static boolean trap(ServerPlayer c, Plant plant) {
        if (!ManaPool.spend(c, 4.0)) {
            c.displayClientMessage(ArcanaText.tr(TRAP_SHORT), true);
            return false;
        }
        MagicServer.INSTANCE.sync(c, false);
        Trap trap = new Trap(c, plant);
        ArtsVisuals.make(trap.level, 606).id(trap.visual).part(6)
                .owner(c).power(trap.mastery, trap.tier).at(trap.at).radius(3.0)
                .vector(new Vec3(trap.strong ? 1 : 0, 0, 0))
                .duration(1240)
                .seed(trap.seed).live();
        // watch runs for up to 1200 ticks; the visual is given 1240 so it outlives the task and
        // end can finish it.
        trap.task = ArtsTasks.start(c, "arcana:undertow_ward", 1200, (t, cc, age) -> watch(trap, cc),
                (t, cc, r) -> end(trap, r));
        TRAPS.add(trap);
        UndertowWard.Ward w = UndertowWard.ward(c.getUUID());
        // Counts the new trap on the caster's ward when one exists.
        if (w != null) w.traps++;
        ArtsTargets.sound(trap.level, trap.at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 1.3f);
        ArtsTargets.sound(trap.level, trap.at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.5f);
        return true;
    }

    /**
     * Looks for at least one enemy within 3 blocks; finding one springs the trap and returns false
     * so the task ends with sprung set.
     */
    private static boolean watch(Trap trap, ServerPlayer c) {
        if (ArtsTargets.enemies(c, trap.at, 3.0, 1).isEmpty()) return true;
        trap.sprung = true;
        spring(c, trap);
        return false;
    }

    private static void spring(ServerPlayer c, Trap trap) {
        ServerLevel level = trap.level;
        ArtsVisuals.make(level, 606).part(7).owner(c)
                .power(trap.mastery, trap.tier).at(trap.at).radius(4.0)
                .duration(54 + (trap.half >= 2 ? 20 : 0))
                .seed(trap.seed + 7).send();
        ArtsTargets.sound(level, trap.at, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 1.15f);
        ArtsTargets.sound(level, trap.at, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.8f, .8f);
        ArtsTargets.sound(level, trap.at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.6f, .7f);
        int n = 0;
        // Strikes over a 4-block radius, wider than the 3-block trigger, and up to 32 enemies.
        // Only enemies the hit lands on count in struck and can be thrown.
        for (LivingEntity e : ArtsTargets.enemies(c, trap.at, 4.0, 32)) {
            if (!ArtsTargets.hit(c, "arcana:undertow_ward", e, trap.at, 8.0F, ArtsDamage.FORCE)) continue;
            trap.struck++;
            // Bosses take the damage but no knockback.
            if (ArtsTargets.boss(e)) continue;
            Vec3 away = e.position().subtract(trap.at), flat = new Vec3(away.x, 0, away.z);
            // n advances only for throwable enemies, so each gets its own seeded angle. The angle
            // is used when the enemy stands within 0.01 blocks of the centre horizontally, where
            // the away direction has no usable length.
            double angle = UndertowWard.roll(trap.seed, 40 + n++) * Math.PI * 2;
            flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(Math.cos(angle), 0, Math.sin(angle)) : flat.normalize();
            // Knockback resistance scales the throw: resistance 0.4 keeps 0.6, giving horizontal
            // speed 0.45 and upward 0.33; resistance 1 or more skips it.
            double keep = 1 - Math.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            if (keep <= 0) continue;
            e.setDeltaMovement(flat.x * 0.75 * keep,
                    0.55 * keep, flat.z * 0.75 * keep);
            e.hasImpulse = true;
            e.hurtMarked = true;
        }
        breakCube(c, trap.pos, trap.half, trap.tier, trap.seed, "trap");
    }

    /**
     * A sprung trap's visual is cut after 2 ticks because spring sent its own; an unsprung one,
     * expired or cancelled, fades over 26 ticks with a fizzle sound.
     */
    private static void end(Trap trap, ArtsTasks.Reason reason) {
        TRAPS.remove(trap);
        if (trap.sprung) { ArtsVisuals.finish(trap.visual, 2); return; }
        ArtsVisuals.finish(trap.visual, 26);
        ArtsTargets.sound(trap.level, trap.at, SoundEvents.FIRE_EXTINGUISH, .9f, 1.3f);
        ArtsTargets.sound(trap.level, trap.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1, .9f);
    }

    /**
     * Stone, netherrack, dirt, sand and gravel always qualify; ores qualify only when the tool can
     * harvest them, since && binds tighter than the || chain.
     */
    static boolean natural(BlockState s, ItemStack tool) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER) || s.is(Tags.Blocks.STONES)
                || s.is(Tags.Blocks.NETHERRACKS) || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(Tags.Blocks.SANDS)
                || s.is(Tags.Blocks.GRAVELS) || s.is(Blocks.GRAVEL) || s.is(Tags.Blocks.ORES) && tool.isCorrectToolForDrops(s);
    }

    /**
     * Sorts the cube's blocks by distance from the centre plus a seeded jitter, so the break grows
     * outward with a ragged edge. It then mines them in equal slices over spread ticks on its own
     * task.
     */
    private static void breakCube(ServerPlayer p, BlockPos center, int half, int tier, int seed, String what) {
        HashMap<BlockPos, Double> keys = new HashMap<>();
        ArrayList<BlockPos> order = new ArrayList<>();
        int i = 0;
        for (int dx = -half; dx <= half; dx++) for (int dy = -half; dy <= half; dy++)
        for (int dz = -half; dz <= half; dz++) {
            BlockPos pos = center.offset(dx, dy, dz);
            order.add(pos);
            // i gives each cell its own roll index from 100, so the same seed gives the same
            // order.
            keys.put(pos, Math.sqrt(dx * dx + dy * dy + dz * dz) + UndertowWard.roll(seed, 100 + i++) * 0.9);
        }
        order.sort(Comparator.comparingDouble(keys::get));
        // Half 1 (27 blocks) breaks over 3 ticks, and half 2 (125 blocks) over 20.
        int spread = half >= 2 ? 20 : 3;
        ItemStack tool = new ItemStack(Items.IRON_PICKAXE);
        // state[0] is the step count and state[1] the blocks actually broken, held in an array so
        // the lambdas can change them.
        int[] state = {0, 0};
        ArtsTasks.start(p, "arcana:undertow_ward", spread + 2, (t, c, age) -> {
            int step = state[0]++;
            // Integer slices cover each index once: 27 blocks over 3 steps give 0-9, 9-18 and
            // 18-27; 125 over 20 give 6 or 7 per step.
            int from = order.size() * step / spread;
            int to = Math.min(order.size(), order.size() * (step + 1) / spread);
            for (int k = from; k < to; k++) if (breakOne(c, order.get(k), tool, tier)) state[1]++;
            // Stops after the last slice; the task limit is two ticks longer than the slices need.
            return step + 1 < spread;
        }, (t, c, reason) -> {
            // No note is kept when the caster is gone.
            if (c == null) return;
            LinkedHashMap<String, Object> note = new LinkedHashMap<>();
            note.put("what", what);
            note.put("size", half * 2 + 1);
            note.put("broken", state[1]);
            note.put("reason", reason.name());
            LAST.put(t.owner, note);
        });
    }

    /**
     * Mines one block as the caster, returning true only when the block was removed.
     */
    private static boolean breakOne(ServerPlayer p, BlockPos pos, ItemStack tool, int tier) {
        ServerLevel level = p.serverLevel();
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !natural(state, tool) || ArtsBlast.spared(state, level, pos)
                || ArtsTerrain.tracked(level, pos) || ExplosionShotBalance.protectedBlock(
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), tier)
                || !EarthPrisonBlock.allowsSpellBlast(state, tier) || !ArtsTargets.safeBlock(p, pos)) return false;
        // Posts a break event for protection hooks and skips the block if a listener cancels it or
        // changes it.
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()
                || level.getBlockState(pos) != state) return false;
        // Destroys the block without its own drops, then drops what an iron pickaxe would yield.
        if (!level.destroyBlock(pos, false, p)) return false;
        Block.dropResources(state, level, pos, null, p, tool);
        return true;
    }

    /**
     * Empties the plant, trap and note stores without ending any task or visual.
     */
    static void clear() { PLANTS.clear(); TRAPS.clear(); LAST.clear(); }
    static void forget(UUID owner) { LAST.remove(owner); }

    /**
     * Snapshot of this player's live plants and traps with their task ages (0 when no task is
     * set), plus the last cube-break note if any.
     */
    static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        UUID id = p.getUUID();
        out.put("plants", PLANTS.stream().filter(x -> x.owner.equals(id)).map(x -> Map.of(
                "pos", x.pos.toShortString(), "half", x.half, "holdable", x.holdable,
                "released", x.released, "age", x.task == null ? 0 : x.task.age())).toList());
        out.put("traps", TRAPS.stream().filter(x -> x.owner.equals(id)).map(x -> Map.of(
                "pos", x.pos.toShortString(), "half", x.half, "age", x.task == null ? 0 : x.task.age(),
                "sprung", x.sprung, "struck", x.struck)).toList());
        Map<String, Object> last = LAST.get(id);
        if (last != null) out.put("lastBreak", last);
        return out;
    }
}
