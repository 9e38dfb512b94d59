/*
 * Lets a player ascend the spell in their selected slot by clicking a console block that belongs
 * to an engine-role sentinel block entity, paying with part of their maximum magicule capacity. A
 * normal click runs the checks in quote, stores the quote as a pending entry for that player and
 * shows a preview. A sneaking click with a matching, unexpired pending entry runs apply, which
 * rebuilds the quote and refuses if anything changed. Pending entries live only in a static
 * in-memory map keyed by player id, which is cleared on logout, dimension change, player clone and
 * server stop. place sets up the console block and its waxed sign during world generation.
 */
package dev.arcana.magic.skycastle;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Spell ascension at the Sky Castle engine console, paid for with maximum
 * magicule capacity. A quote is applied only when it is confirmed unchanged
 * within {@link #QUOTE_TICKS}.
 */
@EventBusSubscriber(modid = "arcana")
public final class SkyCastleEngine {
    /**
     * Offset in the sentinel's local room coordinates; find passes it to the sentinel's local
     * method to get the world position a click must hit.
     */
    public static final BlockPos CONSOLE = new BlockPos(0, 1, 3);
    /**
     * 300 game ticks, shown in the preview as 300 / 20 = 15 seconds.
     */
    public static final int QUOTE_TICKS = 300;

    /**
     * Indexed by rank ordinal: ordinal 0 costs 100 and ordinal 3 costs 1,500 for tier 1.
     */
    private static final int[] MASTER_COST = {
            100, 250, 600, 1_500, 3_500, 8_000, 16_000};
    /**
     * Holds at most one pending quote per player; every console click removes the old entry before
     * anything else happens.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private SkyCastleEngine() {}

    /**
     * Record equality compares all five fields, so a change in spell, tier, cost, capacity or
     * capacity already spent makes a stored quote stop matching.
     */
    public record Quote(
            String spell,
            int tier,
            int cost,
            int maximum,
            int spent) {
        /**
         * Capacity left after paying; for example maximum 700 and cost 600 leaves 100, the lowest
         * that quote accepts.
         */
        public int remaining() { return maximum - cost; }
    }

    public record Pending(
            UUID player,
            ResourceLocation dimension,
            BlockPos engine,
            Quote quote,
            long expires) {
        public boolean matches(
                UUID player,
                ResourceLocation dimension,
                BlockPos console,
                Quote quote,
                long time) {
            // The comparison is strict: a quote stored at tick 1,000 expires at 1,300, so tick
            // 1,299 still matches and tick 1,300 does not.
            return time < expires
                    && this.player.equals(player)
                    && this.dimension.equals(dimension)
                    && this.engine.equals(console)
                    && this.quote.equals(quote);
        }
    }

    /**
     * Tier 2 costs twice the tier-1 price for the spell's rank.
     */
    public static int cost(MagicCatalog.Rank rank, int tier) {
        if (rank == null || tier < 1 || tier > 2) {
            throw ArgRefusal.of("arcana.sky_castle.engine.invalid_upgrade");
        }
        // For example, a rank with ordinal 2 at tier 2 costs 600 × 2 = 1,200; a null rank or any
        // tier other than 1 or 2 is refused first.
        return MASTER_COST[rank.ordinal()] * (tier == 2 ? 2 : 1);
    }

    public static Quote quote(MagicProfile profile, MagicCatalog.Spell spell) {
        // A null spell, which the catalog lookup can return, is refused here under the same
        // message as an unknown spell.
        if (spell == null || !profile.spells.contains(spell.id())) {
            throw Refusal.of("arcana.sky_castle.engine.select_known");
        }
        if (RebirthUnique.isUniqueSpell(spell.id())) {
            throw Refusal.of("arcana.sky_castle.engine.unique");
        }
        if (RankProgression.aboveRank(profile, spell)) {
            throw Refusal.of(
                    "arcana.sky_castle.engine.above_rank", ArcanaText.spell(spell), ArcanaText.rank(spell.rank()));
        }
        // The next tier is one above the recorded ascension, so a spell never ascended quotes tier
        // 1 and one at tier 2 is refused as already at maximum.
        int tier = profile.ascensions.getOrDefault(spell.id(), 0) + 1;
        if (tier > 2) {
            throw Refusal.of("arcana.sky_castle.engine.at_maximum");
        }
        // Tier 1 needs the spell's master ascension and tier 2 its maximum ascension; a missing
        // one is refused.
        if (tier < 1 || spell.ascension() == null
                || (tier == 1 ? spell.ascension().master() : spell.ascension().maximum()) == null) {
            throw Refusal.of("arcana.sky_castle.engine.no_ascension");
        }
        int cost = cost(spell.rank(), tier);
        int capacity = profile.maxMagicule();
        // At least 100 capacity must remain after paying: capacity 1,000 with cost 1,000 is
        // refused, and capacity 700 with cost 600 passes.
        if (capacity - cost < 100) {
            throw Refusal.of(
                    "arcana.sky_castle.engine.too_costly",
                    ArcanaText.num(cost),
                    ArcanaText.num(100L));
        }
        // Spent capacity is recorded so that spending between preview and confirm also invalidates
        // the quote.
        return new Quote(spell.id(), tier, cost, capacity, profile.growth.capacitySpent);
    }

    public static void apply(
            MagicProfile profile,
            MagicCatalog.Spell spell,
            Quote expected) {
        // Rebuilds the quote from the live profile, so every check in quote runs again at the
        // moment of payment.
        Quote current = quote(profile, spell);
        if (!current.equals(expected)) {
            throw Refusal.of("arcana.sky_castle.engine.quote_changed");
        }
        // Records the new tier, drops any stored form for the spell and charges the cost as spent
        // capacity; interact then reads maxMagicule afresh to clamp mana.
        profile.ascensions.put(current.spell, current.tier);
        profile.forms.remove(current.spell);
        profile.growth.capacitySpent += current.cost;
    }

    public static void place(
            WorldGenLevel level,
            BlockPos console,
            Rotation rotation,
            BoundingBox bounds) {
        // The gold block is placed only inside the bounds and only where no block entity already
        // stands.
        if (bounds.isInside(console) && level.getBlockEntity(console) == null) {
            level.setBlock(console, Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The sign sits two blocks from the console along the rotated x axis; with CLOCKWISE_90,
        // (2, 0, 0) rotates to (0, 0, 2).
        BlockPos sign = console.offset(new BlockPos(2, 0, 0).rotate(rotation));
        if (!bounds.isInside(sign)
                || level.getBlockEntity(sign) != null
                || !level.getBlockState(sign).isAir()) {
            return;
        }
        level.setBlock(
                sign,
                Blocks.DARK_OAK_SIGN.defaultBlockState().rotate(rotation),
                Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(sign) instanceof SignBlockEntity entity) {
            SignText text = new SignText();
            String[] keys = {
                    "arcana.sky_castle.engine.sign.name",
                    "arcana.sky_castle.engine.sign.cost",
                    "arcana.sky_castle.engine.sign.click",
                    "arcana.sky_castle.engine.sign.sneak"
            };
            for (int i = 0; i < keys.length; i++) {
                text = text.setMessage(i, ArcanaText.tr(keys[i]));
            }
            // Writes the same text to the front and then the back face, and waxing keeps players
            // from editing it.
            entity.setText(text, true);
            entity.setText(text, false);
            entity.setWaxed(true);
            entity.setChanged();
        }
    }

    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires once per hand, so handling only the main hand prevents a second
        // run of the same click.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        SkyCastleSentinel controller = find(player.serverLevel(), event.getPos());
        if (controller == null) {
            return;
        }
        // Cancelling with SUCCESS stops the clicked block's own interaction at the console.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        try {
            interact(player, controller, event.getPos());
        } catch (Refusal refusal) {
            // Only Refusal is shown to the player as an error notice; any other exception
            // propagates.
            MagicServer.notice(player, "ERROR", ArcanaText.of(refusal));
        }
    }

    /**
     * Scans only loaded chunks in the 3×3 chunk square around the clicked block; for example a
     * click at x = 35 lies in chunk column 2, so columns 1 to 3 are searched.
     */
    private static SkyCastleSentinel find(ServerLevel level, BlockPos host) {
        for (int x = (host.getX() >> 4) - 1; x <= (host.getX() >> 4) + 1; x++) {
            for (int z = (host.getZ() >> 4) - 1; z <= (host.getZ() >> 4) + 1; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // A sentinel qualifies only at layout version 3, with the engine role, and
                    // when its console position equals the clicked position exactly.
                    if (entity instanceof SkyCastleSentinel controller
                            && controller.layoutVersion() == 3
                            && controller.roomRole().equals("engine")
                            && controller.local(CONSOLE.getX(), CONSOLE.getY(), CONSOLE.getZ()).equals(host)) {
                        return controller;
                    }
                }
            }
        }
        return null;
    }

    private static void interact(
            ServerPlayer player,
            SkyCastleSentinel controller,
            BlockPos host) {
        if (!player.isAlive()
                || player.isSpectator()
                || !player.canInteractWithBlock(host, 0.0D)) {
            throw Refusal.of("arcana.sky_castle.engine.reach");
        }
        if (Rebirth.ceremonial(player)) {
            throw Refusal.of("arcana.sky_castle.engine.rebirth");
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The selected index is clamped to 0..11, so an out-of-range selection still reads one of
        // the first twelve slots.
        String spellId = profile.slots[Math.clamp(profile.selected, 0, 11)];
        MagicServer.INSTANCE.requireEvolutionIdle(player, spellId);
        if (profile.toggles.contains(spellId)) {
            throw Refusal.of("arcana.sky_castle.engine.release_first");
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(spellId);
        Quote quote = quote(profile, spell);
        // Expiry always uses overworld game time, so one clock applies in every dimension.
        long now = player.server.overworld().getGameTime();
        ResourceLocation dimension = player.level().dimension().location();
        // The pending entry is removed before checking, so a non-sneaking click, a missing entry
        // or a mismatch stores a fresh quote and the player must sneak-click again within 300
        // ticks.
        Pending prior = PENDING.remove(player.getUUID());
        if (!player.isShiftKeyDown()
                || prior == null
                || !prior.matches(
                        player.getUUID(), dimension, host, quote, now)) {
            PENDING.put(player.getUUID(), new Pending(
                    player.getUUID(), dimension, host.immutable(), quote, now + QUOTE_TICKS));
            player.sendSystemMessage(ArcanaText.tr(
                    "arcana.sky_castle.engine.preview",
                    ArcanaText.spell(spell),
                    SpellEvolution.nameText(quote.tier()),
                    ArcanaText.num(quote.cost()),
                    ArcanaText.num(quote.maximum()),
                    ArcanaText.num(quote.remaining()),
                    ArcanaText.num(QUOTE_TICKS / 20L)
            ).withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // Current mana is read before paying and then clamped to the new maximum, so the pool
        // never ends above the reduced capacity.
        double current = ManaPool.refresh(player);
        // Applies the stored quote, which matches just above the fresh one; apply recomputes it
        // once more before charging.
        apply(profile, spell, prior.quote());
        profile.save(player);
        ManaPool.set(player, Math.min(current, profile.maxMagicule()));
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        player.sendSystemMessage(ArcanaText.tr(
                "arcana.sky_castle.engine.upgraded",
                ArcanaText.spell(spell),
                SpellEvolution.nameText(quote.tier()),
                ArcanaText.num(profile.maxMagicule()),
                ArcanaText.num(quote.cost())
        ).withStyle(ChatFormatting.GOLD));
        player.level().playSound(
                null, host, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.8F, 0.8F);
    }

    /**
     * Each of these handlers drops the pending quote when the player's session, dimension or
     * player object changes, and server stop clears all of them, so a confirm always needs a new
     * preview afterwards.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { PENDING.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { PENDING.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { PENDING.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { PENDING.clear(); }
}
