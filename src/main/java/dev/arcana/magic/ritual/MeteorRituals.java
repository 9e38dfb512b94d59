/*
 * Runs meteor rituals built on chiseled stone brick altars. A sneaking main-hand click calls
 * start, which checks the player, the surroundings, the altar pattern and the payment, removes the
 * altar blocks and stores a Ritual in the level's MeteorRitualData. On every server tick, each
 * level's active rituals are walked. A ritual advances only while ready holds. Its phase steps up
 * one at a time to 3, with lengths from MeteorRitualBalance. In phase 3 the strike must land
 * first, the spell-book reward follows once 10 ticks have passed, and the record is removed when
 * phase 3 runs out. visuals reports the same ready rituals for display.
 */
package dev.arcana.magic.ritual;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class MeteorRituals {
    /**
     * Checked only by interact and start, so rituals that are already stored keep ticking and
     * showing even while this is false.
     */
    private static boolean enabled;

    /**
     * startTick is the game time at which the current phase began, computed as now minus elapsed.
     * grade is the grade enum's ordinal.
     */
    public record Visual(UUID source, Vec3 position, int phase, long startTick, int duration, int grade, String spirit) {
    }

    /**
     * Starts as a no-op, so reward can call it unconditionally before onReward has been used.
     */
    private static BiConsumer<ServerPlayer, MagicCatalog.Spell> rewardListener = (player, spell) -> {
    };

    private MeteorRituals() {
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * Registers the listener that is called when a ritual's reward has been
     * granted and its owner is online.
     */
    public static void onReward(BiConsumer<ServerPlayer, MagicCatalog.Spell> listener) {
        // A null listener fails here rather than later inside reward.
        rewardListener = Objects.requireNonNull(listener);
    }

    /**
     * Only rituals that pass ready are listed, raised 0.6 above the centre block's middle. For
     * example, at game time 1000 with elapsed 40, startTick is 960.
     */
    public static List<Visual> visuals(ServerLevel level) {
        var result = new ArrayList<Visual>();
        for (var ritual : MeteorRitualData.get(level).active.values())
            if (ready(level, ritual))
                result.add(new Visual(ritual.id, ritual.center.getCenter().add(0, 0.6, 0), ritual.phase,
                        level.getGameTime() - ritual.elapsed, MeteorRitualBalance.duration(ritual.phase),
                        ritual.grade.ordinal(), ritual.spirit));
        return result;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Only a sneaking main-hand click on chiseled stone bricks starts a ritual.
        if (!enabled || event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !event.getLevel().getBlockState(event.getPos()).is(Blocks.CHISELED_STONE_BRICKS)) return;
        // The click is cancelled before start runs, so the block's normal use is suppressed even
        // when start refuses.
        event.setCanceled(true);
        try {
            start(player, event.getPos(), event.getHand());
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            var reason = ArcanaText.of(invalid);
            MagicServer.notice(player, "ERROR", reason);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Starts a ritual after verifying the player, the area, the altar pattern,
     * the blocks to be consumed, the spirit choice and the heart or Magicule payment.
     */
    public static UUID start(ServerPlayer player, BlockPos center, InteractionHand hand) {
        if (!enabled) throw Refusal.of("arcana.ritual.refusal.unavailable");
        var level = player.serverLevel();
        // 36.0 is 6 squared, so the player must be within 6 blocks of the centre block's middle.
        if (!player.isAlive() || player.isSpectator() || !player.getAbilities().mayBuild
                || PrisonRealms.isPrison(level) || PrisonRealms.captured(player)
                || player.distanceToSqr(center.getCenter()) > 36.0)
            throw Refusal.of("arcana.ritual.refusal.here");
        // Needs 80 blocks of headroom. With a maximum build height of 320, the centre's Y must be
        // below 240.
        if (!areaLoaded(level, center) || center.getY() + 80 >= level.getMaxBuildHeight())
            throw Refusal.of("arcana.ritual.refusal.sky");

        var records = MeteorRitualData.get(level);
        // At most 64 active rituals per level.
        if (records.active.size() >= 64) throw Refusal.of("arcana.ritual.refusal.crowded");
        // Each owner may have one ritual in this level. Centres must also be at least 32 blocks
        // apart, since 1024 is 32 squared.
        for (var ritual : records.active.values())
            if (ritual.owner.equals(player.getUUID()) || ritual.center.distSqr(center) < 1024)
                throw Refusal.of("arcana.ritual.refusal.existing");

        var grade = MeteorRitualBalance.pattern(center, position -> level.getBlockState(position).getBlock());
        if (grade == null) throw Refusal.of("arcana.ritual.refusal.pattern");
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        // Every altar block needs air with open sky above it and must pass mayChange. Its current
        // state is recorded in order for the later re-check and removal.
        for (var position : MeteorRitualBalance.altar(center)) {
            if (!level.getBlockState(position.above()).isAir() || !level.canSeeSky(position.above()))
                throw Refusal.of("arcana.ritual.refusal.clear");
            var current = level.getBlockState(position);
            if (!mayChange(level, player, position, current, true)) throw Refusal.of("arcana.ritual.refusal.protected");
            blocks.put(position, current);
        }
        // mayChange posted BreakEvents, and their listeners run arbitrary code. The pattern and
        // every recorded state are therefore read again before any payment is taken.
        if (MeteorRitualBalance.pattern(center, position -> level.getBlockState(position).getBlock()) != grade
                || blocks.entrySet().stream().anyMatch(entry -> level.getBlockState(entry.getKey()) != entry.getValue()))
            throw Refusal.of("arcana.ritual.refusal.changed");

        var held = player.getItemInHand(hand);
        // A held heart fixes the spirit. Otherwise a random type is drawn: with 5 types,
        // nextInt(4) plus 1 gives an index from 1 to 4.
        var spirit = RitualContent.type(held);
        if (spirit == null) {
            var types = SpellTypes.all(); // Index zero is skipped; only the later types are picked.
            spirit = types.get(1 + level.random.nextInt(types.size() - 1));
        }
        var spell = MeteorRitualBalance.choose(grade, MagicCatalog.INSTANCE.data(), spirit, level.random);
        if (spell == null) throw Refusal.of("arcana.ritual.refusal.no_spell", SpellTypes.text(spirit));
        // Payment is taken only after every check above has passed, so a refusal before this point
        // costs nothing.
        var payment = MeteorRitualBalance.payment(ManaPool.refresh(player), RitualContent.heart(held));
        if (payment == MeteorRitualBalance.Payment.INSUFFICIENT)
            throw Refusal.of("arcana.ritual.refusal.payment");
        // A Magicule payment spends 1000 through spendQuoted, and the ritual is refused if that
        // spend fails.
        if (payment == MeteorRitualBalance.Payment.MAGICULE && !ManaPool.spendQuoted(player, 1000.0))
            throw Refusal.of("arcana.ritual.refusal.magicule");
        // A heart payment consumes one item from the held stack and marks the inventory changed.
        if (payment == MeteorRitualBalance.Payment.HEART) {
            held.shrink(1);
            player.getInventory().setChanged();
        }

        var ritual = new MeteorRitualData.Ritual(UUID.randomUUID(), player.getUUID(), UUID.randomUUID(),
                center, grade, spell.id(), spirit);
        // The record is stored and marked dirty before the altar blocks are removed.
        records.active.put(ritual.id, ritual);
        records.setDirty();
        // Flag 3 updates neighbours and sends the change to clients. Flag 32 suppresses drops, so
        // the altar blocks vanish without leaving items.
        for (var position : blocks.keySet()) level.setBlock(position, Blocks.AIR.defaultBlockState(), 3 | 32);
        level.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2f, 0.6f);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.ritual.calls", SpellTypes.text(spirit)));
        return ritual.id;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (var level : event.getServer().getAllLevels())
            Guard.run("Meteor ritual", () -> tick(level));
    }

    private static void tick(ServerLevel level) {
        var records = MeteorRitualData.get(level);
        if (records.active.isEmpty()) return;

        var iterator = records.active.values().iterator();
        while (iterator.hasNext()) {
            var ritual = iterator.next();
            // A ritual that is not ready is frozen: its elapsed counter does not advance.
            if (!ready(level, ritual)) continue;

            if (ritual.phase == 3 && !ritual.struck) { // The strike must land before the reward is granted.
                var owner = level.getServer().getPlayerList().getPlayer(ritual.owner);
                // A failed strike skips the increment below, so phase 3 holds at the same elapsed
                // value and the strike is retried next tick.
                if (!MeteorRitualImpact.strike(level, owner, ritual.center, ritual.spirit)) continue;
                ritual.struck = true;
                records.setDirty();
            }
            // The reward waits until phase 3 has run 10 ticks. A failed reward also skips the
            // increment, so phase 3 cannot end before the reward succeeds.
            if (ritual.phase == 3 && ritual.elapsed >= 10 && !ritual.rewarded) {
                if (!reward(level, ritual)) continue;
                ritual.rewarded = true;
                records.setDirty();
            }
            // The counter is incremented and then compared. With a duration of 100, elapsed counts
            // 1 to 100 and the phase changes on the tick it reaches 100.
            if (++ritual.elapsed >= MeteorRitualBalance.duration(ritual.phase)) {
                if (ritual.phase == 3) {
                    // Removing through the iterator is what lets a record be dropped during this
                    // loop over the map's values.
                    iterator.remove();
                    records.setDirty();
                    continue;
                }
                ritual.phase++;
                ritual.elapsed = 0;
                records.setDirty();
                // Entering phase 1 or phase 2 plays a sound here. Entering phase 3 plays none in
                // this method.
                if (ritual.phase == 1)
                    level.playSound(null, ritual.center, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2f, 0.5f);
                if (ritual.phase == 2)
                    level.playSound(null, ritual.center,
                            ritual.spirit.equals("Fire") ? SoundEvents.ENDER_DRAGON_GROWL : SoundEvents.BEACON_ACTIVATE,
                            SoundSource.BLOCKS, ritual.spirit.equals("Fire") ? 3f : 2f, 0.6f);
            }
            // Marked dirty on every processed tick because elapsed changes each time.
            records.setDirty();
        }
    }

    /**
     * Returns false to leave the ritual pending for a retry, and true once the book exists in the
     * level.
     */
    private static boolean reward(ServerLevel level, MeteorRitualData.Ritual ritual) {
        var spell = MagicCatalog.INSTANCE.spell(ritual.spell);
        if (spell == null) return false; // Keeps the ritual pending so the reward is retried.
        // If an entity with the reward UUID already exists, no second book is spawned. Only the
        // listener and the notice run again.
        if (level.getEntity(ritual.rewardEntity) == null) {
            var reward = SpellBooks.stack(spell);
            if (reward.isEmpty()) return false;
            var item = new ItemEntity(level, ritual.center.getX() + 0.5, ritual.center.getY() + 1.4, ritual.center.getZ() + 0.5, reward);
            item.setUUID(ritual.rewardEntity); // Stable identity makes reward emission idempotent.
            item.setInvulnerable(true);
            item.setDeltaMovement(0, 0.18, 0);
            item.setDefaultPickUpDelay();
            item.setExtendedLifetime();
            // Tags the dropped book with the ritual id.
            item.getPersistentData().putUUID("arcana_meteor_ritual", ritual.id);
            if (!level.addFreshEntity(item)) return false;
        }
        // The listener and notice need the owner online, but true is returned either way, so the
        // reward is never granted twice.
        var owner = level.getServer().getPlayerList().getPlayer(ritual.owner);
        if (owner != null) {
            rewardListener.accept(owner, spell);
            MagicServer.notice(owner, "LEARNED",
                    ArcanaText.tr("arcana.ritual.reward", ArcanaText.rank(spell.rank()), SpellTypes.labelText(spell)));
        }
        return true;
    }

    private static boolean ready(ServerLevel level, MeteorRitualData.Ritual ritual) {
        var owner = level.getServer().getPlayerList().getPlayer(ritual.owner);
        // 192 squared is 36864, a 192-block radius around the centre block's middle.
        return owner != null && owner.isAlive() && owner.serverLevel() == level
                && owner.distanceToSqr(ritual.center.getCenter()) < 192 * 192
                && areaLoaded(level, ritual.center);
    }

    /**
     * Checks that every chunk touching the 15 by 15 block square around the centre is loaded, and
     * that two opposite corners are inside the world border. Shifting right by 4 floors to chunk
     * coordinates: for centre x of -3, the range -10 to 4 maps to chunks -1 to 0.
     */
    static boolean areaLoaded(ServerLevel level, BlockPos center) {
        int radius = 7;
        for (int x = (center.getX() - radius) >> 4; x <= (center.getX() + radius) >> 4; x++)
            for (int z = (center.getZ() - radius) >> 4; z <= (center.getZ() + radius) >> 4; z++)
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
        return level.getWorldBorder().isWithinBounds(center.offset(-radius, 0, -radius))
                && level.getWorldBorder().isWithinBounds(center.offset(radius, 0, radius));
    }

    /**
     * Rejects the change when any listed condition fails. States are compared by identity against
     * expected, so any change in state counts as a mismatch.
     */
    static boolean mayChange(ServerLevel level, ServerPlayer player, BlockPos position,
                             BlockState expected, boolean runEvent) {
        // A destroy speed below zero marks an unbreakable block.
        if (player == null || !player.isAlive() || player.isSpectator() || !player.getAbilities().mayBuild
                || PrisonRealms.isPrison(level) || level.isOutsideBuildHeight(position)
                || !level.getWorldBorder().isWithinBounds(position)
                || level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) == null
                || !level.mayInteract(player, position) || !player.mayInteract(level, position)
                || ProtectionShields.protects(level, position)
                || expected.getDestroySpeed(level, position) < 0f
                || level.getBlockState(position) != expected) return false;
        // With runEvent, a BreakEvent is posted and a cancelled event refuses the change. The
        // state is read again afterwards because listeners may have changed the block.
        return (!runEvent || !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, expected, player))
                .isCanceled())
                && level.getBlockState(position) == expected;
    }
}
