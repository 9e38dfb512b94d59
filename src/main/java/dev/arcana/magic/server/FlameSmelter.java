/*
 * Runs a held passive spell that smelts items over time with smelting recipes, spending mana for
 * each item. `plan` picks what to smelt: the held stack, plus other sweepable inventory stacks
 * from tier 1, or a whole aimed container at tier 2. It records these as a Job of Sources keyed by
 * the player's UUID in `jobs`. On each tick, `HOOKS.tick` checks whether the job may continue and
 * then calls `step`, which cooks one batch and schedules the next. `conclude` pays out the
 * remaining experience and tells clients the job stopped. `refused` carries a failed plan from
 * `enable` to the next tick, which ends the spell.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.LockCode;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FlameSmelter {
    public static final String SPELL = "arcana:flame_smelter";

    /**
     * Divisor applied to recipe cooking times in `cookTime`.
     */
    private static final double HASTE = 25.0;
    /**
     * Ticks the spell keeps running as if held when it was cast without holding the spell key.
     */
    private static final int SPOKEN = 100;
    /**
     * Raycast distance for aiming at a container. A container job also ends once the eye is more
     * than REACH + 1 blocks from its centre.
     */
    private static final int REACH = 8;
    /**
     * Mana spent per item smelted.
     */
    private static final double COST = 0.5;
    /**
     * Chance per item of one extra result, only at tier 2 and only for items that also have a
     * blasting recipe.
     */
    private static final float BONUS = 0.25F;
    /**
     * Items cooked per step, indexed by tier, which `tier` keeps within 0..2.
     */
    private static final int[] BATCH = {1, 2, 4};

    /**
     * One slot to smelt from. `left` starts at the stack's count when planned and caps how many
     * items are taken from that slot.
     */
    private static final class Source {
        final int slot;
        final Item item;
        int left;

        Source(int slot, Item item, int left) {
            this.slot = slot;
            this.item = item;
            this.left = left;
        }
    }

    /**
     * Live state of one player's smelting. `target`, `size` and `parts` describe the aimed
     * container; a hand job has a null target, size -1 and no parts. `heldSlot` is the hotbar slot
     * for a hand job and -1 for a container job. `current` indexes `sources`, `nextAt` is the game
     * time of the next step, and `spokenUntil` of -1 means holding the key keeps the job held.
     */
    private static final class Job {
        final UUID owner;
        ServerLevel level;
        final BlockPos target;
        final int size;
        final List<BlockEntity> parts;
        final int heldSlot;
        final List<Source> sources;
        final int total;
        int current;
        int done;
        long nextAt;
        boolean held = true;
        long spokenUntil = -1L;
        float experience;

        Job(UUID owner, ServerLevel level, BlockPos target, int size, List<BlockEntity> parts, int heldSlot, List<Source> sources) {
            this.owner = owner;
            this.level = level;
            this.target = target;
            this.size = size;
            this.parts = parts;
            this.heldSlot = heldSlot;
            this.sources = sources;
            int sum = 0;
            for (Source source : sources) sum += source.left;
            // `total` is fixed at plan time as the sum of every source's `left`, for the progress
            // display.
            this.total = sum;
        }
    }

    private record Aimed(Container container, BlockPos pos, List<BlockEntity> parts) {}

    private static final Map<UUID, Job> jobs = new HashMap<>();
    private static final Set<UUID> refused = new HashSet<>();

    private FlameSmelter() {}

    private static long now(ServerPlayer player) {
        // Reads time from the overworld, so scheduled times stay comparable after the player
        // changes dimension.
        return player.server.overworld().getGameTime();
    }

    private static int tier(ServerPlayer player) {
        return Math.clamp(SpellEvolution.tier(player, SPELL), 0, 2);
    }

    private static boolean tempered(ServerPlayer player) {
        // Tier 1 or mastery 10 unlocks the faster of the blasting and smoking times, survival
        // across dimension change, and running on after the key is let go.
        return tier(player) >= 1 || SpellMastery.level(player, SPELL) >= 10;
    }

    private static <T extends AbstractCookingRecipe> AbstractCookingRecipe recipe(ServerLevel level, ItemStack stack, RecipeType<T> type) {
        // An empty stack never has a recipe. Callers treat null as "cannot smelt".
        if (stack.isEmpty()) return null;
        return level.getRecipeManager().getRecipeFor(type, new SingleRecipeInput(stack), level)
                .map(RecipeHolder::value).orElse(null);
    }

    private static boolean smeltable(ServerLevel level, ItemStack stack) {
        return recipe(level, stack, RecipeType.SMELTING) != null;
    }

    private static boolean sweepable(ServerLevel level, ItemStack stack) {
        // Used for stacks the player did not pick directly: unstackable, damageable or enchanted
        // items are left alone.
        return stack.getMaxStackSize() > 1 && !stack.isDamageableItem() && !stack.isEnchanted()
                && smeltable(level, stack);
    }

    private static boolean locked(ServerPlayer player, BlockEntity entity) {
        // Reads the lock from the entity's saved data and compares it with the main-hand item.
        return entity instanceof BaseContainerBlockEntity
                && !LockCode.fromTag(entity.saveWithoutMetadata(player.registryAccess())).unlocksWith(player.getMainHandItem());
    }

    private static boolean openable(ServerPlayer player, BlockEntity entity, boolean announce) {
        // With announce, the container's own `canOpen` check is used; otherwise only the lock code
        // is compared. Block entities that are not base containers always pass.
        if (entity instanceof BaseContainerBlockEntity base) return announce ? base.canOpen(player) : !locked(player, entity);
        return true;
    }

    private static Aimed container(ServerPlayer player, BlockPos pos, boolean announce) {
        ServerLevel level = player.serverLevel();
        if (!level.isLoaded(pos) || !player.mayBuild() || !level.mayInteract(player, pos)) return null;
        BlockEntity entity = level.getBlockEntity(pos);
        // Furnaces are excluded, as is anything that is not a container.
        if (!(entity instanceof Container) || entity instanceof AbstractFurnaceBlockEntity) return null;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chest) {
            // Chests go through the block's combiner, so a double chest becomes one
            // CompoundContainer with both halves as parts. Each half must pass the interaction and
            // open checks separately.
            return chest.combine(state, level, pos, false).apply(new DoubleBlockCombiner.Combiner<ChestBlockEntity, Optional<Aimed>>() {
                @Override
                public Optional<Aimed> acceptDouble(ChestBlockEntity first, ChestBlockEntity second) {
                    if (!level.mayInteract(player, second.getBlockPos()) || !level.mayInteract(player, first.getBlockPos()))
                        return Optional.empty();
                    if (!openable(player, first, announce) || !openable(player, second, announce)) return Optional.empty();
                    return Optional.of(new Aimed(new CompoundContainer(first, second), pos, List.of(first, second)));
                }

                @Override
                public Optional<Aimed> acceptSingle(ChestBlockEntity single) {
                    return openable(player, single, announce) ? Optional.of(new Aimed(single, pos, List.of(single))) : Optional.empty();
                }

                @Override
                public Optional<Aimed> acceptNone() {
                    return Optional.empty();
                }
            }).orElse(null);
        }
        // Other containers are used as they stand, with themselves as the only part.
        return openable(player, entity, announce) ? new Aimed((Container) entity, pos, List.of(entity)) : null;
    }

    private static Aimed aimed(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        // Block outlines are hit and fluids are ignored, so aiming through water still reaches a
        // chest behind it.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult block)) return null;
        Aimed aimed = container(player, block.getBlockPos(), false);
        if (aimed == null) return null;
        // A right-click-block event is posted. A cancelled event, or one that denies using the
        // block, rejects the container just as if it could not be opened.
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND,
                block.getBlockPos(), block);
        return !event.isCanceled() && !event.getUseBlock().isFalse() ? aimed : null;
    }

    private static Job plan(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int tier = tier(player);
        // Tier 2 tries the aimed container first. If nothing is aimed at or nothing in it is
        // sweepable, the plan falls back to the hand.
        if (tier >= 2) {
            Aimed aimed = aimed(player);
            if (aimed != null) {
                Container container = aimed.container;
                List<Source> sources = new ArrayList<>();
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (sweepable(level, stack)) sources.add(new Source(i, stack.getItem(), stack.getCount()));
                }
                // Container jobs start from the first sweepable slot in slot order.
                if (!sources.isEmpty())
                    return new Job(player.getUUID(), level, aimed.pos, container.getContainerSize(), aimed.parts, -1, sources);
            }
        }
        Inventory inventory = player.getInventory();
        int selected = inventory.selected;
        ItemStack held = inventory.getItem(selected);
        // The held stack only has to be smeltable, not sweepable, so a damageable or enchanted
        // held item can still be smelted. It is always source 0.
        if (!smeltable(level, held)) return null;
        List<Source> sources = new ArrayList<>();
        sources.add(new Source(selected, held.getItem(), held.getCount()));
        if (tier >= 1) {
            // Only the main inventory list is swept, skipping the selected slot that is already
            // source 0.
            for (int i = 0; i < inventory.items.size(); i++) {
                if (i == selected) continue;
                ItemStack stack = inventory.items.get(i);
                if (sweepable(level, stack)) sources.add(new Source(i, stack.getItem(), stack.getCount()));
            }
        }
        return new Job(player.getUUID(), level, null, -1, List.of(), selected, sources);
    }

    public static void check(ServerPlayer player) {
        // The refusal message depends on whether a container would also have been checked.
        if (plan(player) == null)
            throw Refusal.of(tier(player) >= 2 ? "arcana.flame_smelter.nothing_smeltable.chest" : "arcana.flame_smelter.nothing_smeltable");
    }

    static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public boolean survivesDimensionChange(ServerPlayer player) {
            Job job = jobs.get(player.getUUID());
            // Only hand jobs of a tempered player carry over to another dimension.
            return job != null && job.target == null && tempered(player);
        }

        @Override
        public void changedDimension(ServerPlayer player) {
            Job job = jobs.get(player.getUUID());
            if (job != null) {
                job.level = player.serverLevel();
                broadcast(player, job, true);
            }
        }

        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            // Any earlier job is concluded first, so its experience is paid before it is replaced.
            Job old = jobs.remove(player.getUUID());
            if (old != null) conclude(player, old, true);
            Job job = plan(player);
            if (job == null) {
                // No refusal is raised here. The next tick ends the spell with the empty-hand
                // message.
                refused.add(player.getUUID());
                return;
            }
            // When cast without holding the key, the job counts as held for SPOKEN ticks instead.
            if (!MagicServer.INSTANCE.holding(player, SPELL)) job.spokenUntil = now(player) + SPOKEN;
            job.nextAt = now(player) + 4;
            jobs.put(player.getUUID(), job);
            MagicSounds.at(player, "smelt_start");
            broadcast(player, job, true);
        }

        // Checks run in a fixed order: a refused plan, a missing job or a changed level, the held
        // state, the hand switch, the distance, and then the timing. Each failure ends the spell
        // with its own message before any smelting happens.
        @Override
        public boolean tick(ServerPlayer player) {
            if (refused.remove(player.getUUID())) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, ArcanaText.tr("arcana.flame_smelter.empty_hand"));
                return true;
            }
            Job job = jobs.get(player.getUUID());
            if (job == null || job.level != player.level()) {
                MagicServer.INSTANCE.endPassive(player, SPELL, false, null);
                return true;
            }
            long now = now(player);
            if (job.held) {
                boolean heldStill = job.spokenUntil < 0 ? MagicServer.INSTANCE.holding(player, SPELL) : now < job.spokenUntil;
                if (!heldStill) {
                    // Untempered players lose the spell when the key is released or the spoken
                    // window ends. Tempered players keep smelting, and the held flag is cleared
                    // once.
                    if (!tempered(player)) {
                        MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, summary(job, "arcana.flame_smelter.let_go"));
                        return true;
                    }
                    job.held = false;
                    MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.flame_smelter.on_its_own"));
                    broadcast(player, job, true);
                }
            }
            // Switching the selected slot ends a hand job only while it is still on the held
            // stack; later sweep sources do not need the hand.
            if (job.target == null && job.current == 0 && player.getInventory().selected != job.heldSlot) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, summary(job, "arcana.flame_smelter.put_away"));
                return true;
            }
            if (job.target != null
                    && player.getEyePosition().distanceToSqr(Vec3.atCenterOf(job.target)) > (REACH + 1.0) * (REACH + 1.0)) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, summary(job, "arcana.flame_smelter.too_far"));
                return true;
            }
            if (now < job.nextAt) return true;
            return step(player, job, now);
        }

        @Override
        public boolean second(ServerPlayer player, MagicCatalog.Spell spell) {
            return true;
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            refused.remove(player.getUUID());
            Job job = jobs.remove(player.getUUID());
            if (job != null) conclude(player, job, quiet);
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.flame_smelter.released");
        }
    };

    /**
     * Appends the smelted count only when at least one item was done.
     */
    private static Component summary(Job job, String lead) {
        return job.done == 0 ? ArcanaText.tr(lead)
                : ArcanaText.join(ArcanaText.tr(lead), ArcanaText.plural("arcana.flame_smelter.smelted", job.done));
    }

    /**
     * Checks the aimed container again, this time with announcing open checks. It fails if the
     * container's size or part count changed, or if any original part entity was removed, replaced
     * at its position, or is no longer among the current parts.
     */
    private static Container still(ServerPlayer player, Job job) {
        Aimed aimed = container(player, job.target, true);
        if (aimed == null || aimed.container.getContainerSize() != job.size || aimed.parts.size() != job.parts.size()) return null;
        for (BlockEntity part : job.parts) {
            if (part.isRemoved() || job.level.getBlockEntity(part.getBlockPos()) != part || !aimed.parts.contains(part))
                return null;
        }
        return aimed.container;
    }

    private static boolean step(ServerPlayer player, Job job, long now) {
        ServerLevel level = job.level;
        Container container = null;
        if (job.target != null) {
            container = still(player, job);
            if (container == null) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, summary(job, "arcana.flame_smelter.chest_lost"));
                return true;
            }
        }
        // Each call cooks at most one batch from one source, then returns. Sources that no longer
        // fit are skipped by advancing `current`.
        while (job.current < job.sources.size()) {
            Source source = job.sources.get(job.current);
            if (container != null && source.slot >= container.getContainerSize()) {
                job.current++;
                continue;
            }
            ItemStack stack = container != null ? container.getItem(source.slot) : player.getInventory().getItem(source.slot);
            boolean chosen = job.target == null && job.current == 0;
            // A source is skipped when its planned count is used up, its slot now holds another
            // item, or the stack stopped being sweepable. The held stack of a hand job is exempt
            // from the sweepable check.
            AbstractCookingRecipe smelting = source.left > 0 && stack.is(source.item) && (chosen || sweepable(level, stack))
                    ? recipe(level, stack, RecipeType.SMELTING) : null;
            if (smelting == null) {
                job.current++;
                continue;
            }
            int tier = tier(player);
            // For example, at tier 1 with left = 5 and 3 items in the stack: min(2, min(5, 3)) =
            // 2.
            int count = Math.min(BATCH[tier], Math.min(source.left, stack.getCount()));
            // If the mana cannot be paid, nothing is consumed and the job stays on this source.
            if (!ManaPool.spend(player, COST * count)) return false;
            // The result, the blasting check and the cook time all read the stack before it is
            // shrunk.
            ItemStack result = smelting.assemble(new SingleRecipeInput(stack), level.registryAccess());
            boolean ore = recipe(level, stack, RecipeType.BLASTING) != null;
            int time = cookTime(player, level, stack, smelting);
            stack.shrink(count);
            source.left -= count;
            if (source.left <= 0 || stack.isEmpty()) job.current++;
            int made = result.getCount() * count;
            // Each of the `count` items rolls separately. At count 4 with a result of 1, `made`
            // ranges from 4 to 8.
            if (tier >= 2 && ore) {
                for (int i = 0; i < count; i++)
                    if (player.getRandom().nextFloat() < BONUS) made += result.getCount();
            }
            if (made > 0) deliver(player, container, result.copyWithCount(made));
            job.experience += smelting.getExperience() * count;
            job.done += count;
            // Experience is paid in whole points once at least 5 have built up, and the fraction
            // is carried forward.
            if (job.experience >= 5.0F) payExperience(player, job, false);
            if (container != null) container.setChanged();
            else player.getInventory().setChanged();
            // The next step waits the cook time, but at least one tick, since `cookTime` can round
            // to 0.
            job.nextAt = now + Math.max(1, time);
            // The sound plays on alternate batches. With BATCH 2, `done` values 4 and 8 give 4 % 4
            // and 8 % 4 = 0, which is below 2, while 2 and 6 give 2, which is not.
            if (job.done % (2 * BATCH[tier]) < BATCH[tier]) MagicSounds.at(player, "smelt_item");
            broadcast(player, job, true);
            return true;
        }
        MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, summary(job, "arcana.flame_smelter.done"));
        return true;
    }

    private static int cookTime(ServerPlayer player, ServerLevel level, ItemStack stack, AbstractCookingRecipe smelting) {
        int time = smelting.getCookingTime();
        if (tempered(player)) {
            AbstractCookingRecipe blasting = recipe(level, stack, RecipeType.BLASTING);
            AbstractCookingRecipe smoking = recipe(level, stack, RecipeType.SMOKING);
            if (blasting != null) time = Math.min(time, blasting.getCookingTime());
            if (smoking != null) time = Math.min(time, smoking.getCookingTime());
        }
        // Example: a 200-tick recipe at mastery 10 gives 200 / 25 = 8, times (1 - 0.4) = 4.8,
        // which rounds to 5 ticks.
        return (int) Math.round(time / HASTE * (1.0 - 0.04 * SpellMastery.level(player, SPELL)));
    }

    private static void deliver(ServerPlayer player, Container container, ItemStack result) {
        // `insert` shrinks `result` in place. Whatever does not fit goes to the player's inventory
        // in pieces of at most one max stack, and anything the inventory refuses is dropped.
        if (container != null) insert(container, result);
        while (!result.isEmpty()) {
            ItemStack part = result.split(Math.max(1, result.getMaxStackSize()));
            player.getInventory().add(part);
            if (!part.isEmpty()) player.drop(part, false);
        }
    }

    private static void insert(Container container, ItemStack stack) {
        // The first pass tops up matching stacks and the second fills empty slots. Room is limited
        // by both the container's and the item's stack limits.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
                ItemStack slot = container.getItem(i);
                if (pass == 0 && (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, stack))) continue;
                if (pass == 1 && !slot.isEmpty()) continue;
                if (!container.canPlaceItem(i, stack)) continue;
                int room = Math.min(container.getMaxStackSize(stack), stack.getMaxStackSize()) - slot.getCount();
                if (room <= 0) continue;
                int moved = Math.min(room, stack.getCount());
                if (slot.isEmpty()) container.setItem(i, stack.copyWithCount(moved));
                else slot.grow(moved);
                stack.shrink(moved);
            }
        }
    }

    private static void payExperience(ServerPlayer player, Job job, boolean all) {
        int whole = (int) Math.floor(job.experience);
        float rest = job.experience - whole;
        // With `all`, the leftover fraction becomes a chance of one more point. For example, 7.3
        // pays 7, or 8 with 30 percent chance. Without `all`, 7.3 pays 7 and keeps 0.3.
        if (all && rest > 0.0F && player.getRandom().nextFloat() < rest) whole++;
        job.experience = all ? 0.0F : rest;
        if (whole <= 0) return;
        // A disconnected player gets points directly; otherwise an orb spawns half a block above
        // their feet.
        if (player.hasDisconnected()) player.giveExperiencePoints(whole);
        else ExperienceOrb.award(player.serverLevel(), player.position().add(0.0, 0.5, 0.0), whole);
    }

    private static void conclude(ServerPlayer player, Job job, boolean quiet) {
        // All remaining experience is paid before clients are told the job is inactive.
        payExperience(player, job, true);
        broadcast(player, job, false);
        if (!quiet && job.done > 0) MagicSounds.at(player, "smelt_done");
    }

    private static void broadcast(ServerPlayer player, Job job, boolean active) {
        BlockPos target = job.target == null ? BlockPos.ZERO : job.target;
        // The held flag sent out is true only when held by the key, not during a spoken window. A
        // hand job sends the zero position with the remote flag false.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new MagicPackets.Smelt(player.getUUID(), active,
                job.held && job.spokenUntil < 0, job.done, job.total, job.target != null,
                target.getX(), target.getY(), target.getZ()));
    }

    /**
     * Returns a per-player snapshot of the live jobs, keyed by UUID string, with progress counters
     * and pending experience.
     */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<UUID, Job> entry : jobs.entrySet()) {
            Job job = entry.getValue();
            result.put(entry.getKey().toString(), java.util.Map.of("done", job.done, "total", job.total,
                    "held", job.held, "sources", job.sources.size(), "current", job.current,
                    "remote", job.target != null, "experience", job.experience));
        }
        return result;
    }
}
