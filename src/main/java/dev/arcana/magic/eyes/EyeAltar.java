/*
 * Runs the altar ceremony that turns a spirit item or a named offering into an eye item. A
 * main-hand click on the centre block goes through interact into start, which checks the player,
 * ring, clearance and eye pool, reserves an eye in EyeRegistry or HeavenEyeData, spends the item
 * and records a Ceremony in ACTIVE. Every server tick walks ACTIVE, aborting ceremonies whose
 * level, heaven reservation, caster or ring is gone and completing those that reach DURATION.
 * Abort and server stop hand reserved eyes, stored offerings and spirits back, and ACTIVE is the
 * static state all handlers share.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Ceremony heart. A Chiseled Stone Brick centre ringed by eight Netherite Blocks turns a Demon or Angel Spirit, or a
/// specific offering, into an eye. Ceremony state is transient; durable identity lives in [EyeRegistry]/[HeavenEyeData].
@EventBusSubscriber(modid = "arcana")
public final class EyeAltar {
    /**
     * Feature label passed to Guard.run and Guard.always for every handler here.
     */
    public static final String FEATURE = "Demon Eyes (altar)";

    /// Ceremony length in ticks (ten seconds).
    public static final int DURATION = 200;
    /**
     * Persistent-data key holding the registry id of the item spent as an offering, kept until the
     * ceremony completes or the item is refunded.
     */
    private static final String OFFERING = "arcana_addon_eye_offering";

    /**
     * One running ceremony: id keys ACTIVE, owner is the caster's UUID, level and center locate
     * the altar, and start is the game time that tick subtracts to get the ceremony's age.
     */
    record Ceremony(UUID id, UUID owner, ResourceKey<Level> level, BlockPos center, String eye, long start) {}

    /**
     * LinkedHashMap keeps insertion order, so tick, stopping and debug visit ceremonies in the
     * order they started.
     */
    private static final Map<UUID, Ceremony> ACTIVE = new LinkedHashMap<>();
    /**
     * Count of completions since class load, shown by debug only when nothing is running.
     */
    private static int completed;

    private EyeAltar() {}

    /// True when the centre is Chiseled Stone Bricks and all eight surrounding blocks are Netherite Blocks.
    public static boolean altar(Level level, BlockPos center) {
        // Only the 3x3 layer at the centre's height matters; the loops visit dx and dz in -1..1,
        // and skipping (0,0) leaves exactly eight positions that must be Netherite.
        if (!level.getBlockState(center).is(Blocks.CHISELED_STONE_BRICKS)) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if ((dx != 0 || dz != 0) && !level.getBlockState(center.offset(dx, 0, dz)).is(Blocks.NETHERITE_BLOCK))
                return false;
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks and non-server players fall through so the event proceeds normally.
        if (event.getHand() != InteractionHand.MAIN_HAND ||
                !(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack held = p.getMainHandItem();
        // Any spirit on a chiseled stone brick claims the click even with no ring around it; start
        // then reports the missing altar as a refusal.
        if ((!(held.getItem() instanceof DemonSpiritItem) && !(held.getItem() instanceof AngelSpiritItem)) ||
                !event.getLevel().getBlockState(event.getPos()).is(Blocks.CHISELED_STONE_BRICKS)) return;
        // Cancel so the spirit item's own use does not run as well.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // An IllegalStateException from start becomes an ERROR notice to the player; any other
        // failure is left to Guard.run.
        Guard.run(FEATURE, p, () -> {
            try {
                start(p, event.getPos(), held);
            } catch (IllegalStateException refused) {
                MagicServer.notice(p, "ERROR", ArcanaText.of(refused));
            }
        });
    }

    /**
     * No requested eye, so the held spirit type decides between the heavenly pool and the
     * registry's free pool.
     */
    static void start(ServerPlayer p, BlockPos center, ItemStack held) { start(p, center, held, null); }

    /// Starts a ceremony for one specific non-ancient offering eye held in the main hand, with all normal altar checks.
    public static void offer(ServerPlayer player, BlockPos center, ItemStack held, String eye) {
        // The eye must be known and outside the ancient, demon and heavenly sets, and held must be
        // the same stack object as the main hand, because start shrinks that exact stack.
        Eyes.Kind kind = Eyes.get(eye);
        if (kind == null || kind.ancient() || Eyes.DEMON.contains(kind) || kind.heavenly() ||
                held != player.getMainHandItem()) throw Refusal.of("arcana.eye.altar.offering_wrong_eye");
        start(player, center, held, eye);
    }

    /**
     * Apart from returning an earlier offering, every check throws before any state changes; the
     * eye is reserved before the item shrinks and the ceremony is stored, so a refusal leaves
     * inventory, registries and ACTIVE as they were.
     */
    private static void start(ServerPlayer p, BlockPos center, ItemStack held, String requested) {
        ServerLevel level = p.serverLevel();
        boolean offered = requested != null, heavenly = held.getItem() instanceof AngelSpiritItem;
        if (held.isEmpty() || !(offered || heavenly || held.getItem() instanceof DemonSpiritItem))
            throw Refusal.of("arcana.eye.altar.needs_spirit");
        // 36 is a squared distance, so the player must be within six blocks of the centre block's
        // middle.
        if (!p.isAlive() || p.isSpectator() || !p.getAbilities().mayBuild ||
                p.distanceToSqr(center.getCenter()) > 36D)
            throw Refusal.of("arcana.eye.altar.too_far");
        // A player runs at most one offering ceremony, and cannot make an offering while any of theirs is running.
        if (ACTIVE.values().stream().anyMatch(c ->
                c.owner.equals(p.getUUID()) && (offered ||
                        (!Eyes.DEMON.contains(Eyes.get(c.eye)) && !Eyes.get(c.eye).heavenly()))))
            throw Refusal.of("arcana.eye.altar.yours_calling");
        // Return any offering still stored from an earlier ceremony.
        if (offered) refundOffering(p);
        HeavenEyeData heaven = HeavenEyeData.get(p.server);
        // Together these allow a player one heavenly call at a time and none after their heavenly
        // eye has been summoned.
        if (heavenly && heaven.summoned(p.getUUID())) throw Refusal.of("arcana.eye.altar.heaven_answered");
        if (heavenly && callingHeaven(p.getUUID())) throw Refusal.of("arcana.eye.altar.heaven_calling");
        if (!altar(level, center)) throw Refusal.of("arcana.eye.altar.needs_altar");
        for (Ceremony c : ACTIVE.values())
            if (c.center.equals(center) && c.level.equals(level.dimension()))
                throw Refusal.of("arcana.eye.altar.busy");
        for (int y = 1; y <= 3; y++)
            if (!level.getBlockState(center.above(y)).isAir()) throw Refusal.of("arcana.eye.altar.needs_air");

        // Bring eye ownership up to date before looking at the free pool.
        EyeActivity.refresh(p.server);
        EyeRegistry registry = EyeRegistry.get(p.server);
        // The named eye must be FREE right now; any other registry state refuses the offering.
        if (offered && registry.where(requested) != EyeRegistry.Where.FREE)
            throw Refusal.of("arcana.eye.altar.dragon_eye_taken");
        // The pool is the one requested eye for offerings, the player's list from HeavenEyeData
        // for angel spirits, otherwise the registry's free list.
        List<String> free = offered ? List.of(requested) :
                heavenly ? heaven.availableTo(p.getUUID()) : registry.free();
        if (free.isEmpty()) throw Refusal.of(heavenly ? "arcana.eye.altar.no_heaven_eye"
                : "arcana.eye.altar.no_demon_eye");

        // Offerings name their eye; otherwise one is picked at random from the available pool.
        String eye = free.get(p.getRandom().nextInt(free.size()));
        long now = level.getGameTime();
        // Reserve the eye before spending the spirit.
        if (heavenly) eye = heaven.reserve(p.getUUID(), eye, !p.getAbilities().instabuild);
        else registry.summoning(eye, now);
        // In creative (instabuild) nothing is consumed and no offering record is written, so a
        // later abort finds nothing to return; the same flag, negated, is handed to
        // heaven.reserve.
        if (!p.getAbilities().instabuild) {
            // The offering's item id is stored before the stack shrinks, so refundOffering can
            // rebuild one item of that type later.
            if (offered) p.getPersistentData().putString(OFFERING, BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
            held.shrink(1);
        }
        // immutable() ensures the stored centre cannot change if the caller's BlockPos is mutable.
        Ceremony ceremony = new Ceremony(UUID.randomUUID(), p.getUUID(), level.dimension(), center.immutable(), eye, now);
        ACTIVE.put(ceremony.id, ceremony);
        // Nearby clients get the packet now; tick resends it every 20 ticks, and complete and
        // abort send it once more with ending set.
        broadcast(level, ceremony, false);
        play(level, center, heavenly ? SoundEvents.ENCHANTMENT_TABLE_USE : SoundEvents.SOUL_ESCAPE.value(), 2F, heavenly ? 1.4F : 0.5F);
        play(level, center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.6F, heavenly ? 1.5F : 0.5F);
        play(level, center, SoundEvents.BEACON_ACTIVATE, 1.2F, heavenly ? 1.3F : 0.5F);
        MagicServer.notice(p, "INFO", offered ? ArcanaText.tr("arcana.eye.altar.awakens",
                Eyes.get(eye).nameText()) : ArcanaText.tr(heavenly ? "arcana.eye.altar.calls_heaven"
                : "arcana.eye.altar.calls_demon"));
    }

    /// Gives the stored offering item back to a living player once none of their ceremonies is running.
    static void refundOffering(ServerPlayer player) {
        // For a dead player, or while any of their ceremonies runs, the record is left in place so
        // a later call can still return it.
        if (!player.isAlive()) return;
        if (ACTIVE.values().stream().anyMatch(c -> c.owner.equals(player.getUUID()))) return;
        // A record that does not parse, or names no registered item, is left untouched; it is
        // removed only once a real item is resolved, so each record yields at most one item.
        ResourceLocation id = ResourceLocation.tryParse(player.getPersistentData().getString(OFFERING));
        if (id == null) return;
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty()) return;
        player.getPersistentData().remove(OFFERING);
        ItemStack stack = new ItemStack(item.get());
        // A full inventory drops the item at the player instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.eye.altar.offering_returned"));
    }

    /// Carries the stored offering record over to a cloned player.
    static void copyOffering(ServerPlayer original, ServerPlayer replacement) {
        // The key is copied only when present, so the replacement gains no empty record.
        if (original.getPersistentData().contains(OFFERING))
            replacement.getPersistentData().putString(OFFERING, original.getPersistentData().getString(OFFERING));
    }

    /// True while the player has a heavenly ceremony running.
    static boolean callingHeaven(UUID owner) {
        // Heavenliness is read from the eye kind, so any ceremony whose eye is heavenly counts,
        // whatever started it.
        return ACTIVE.values().stream().anyMatch(c ->
                c.owner.equals(owner) && Eyes.get(c.eye).heavenly());
    }

    /// Returns one angel spirit when no heavenly ceremony of the player runs and their heaven reservation is refunded.
    static void refundHeaven(ServerPlayer player) {
        // Nothing is given while a heavenly ceremony of theirs runs or when HeavenEyeData.refund
        // returns false, so each successful refund yields one angel spirit.
        if (callingHeaven(player.getUUID()) || !HeavenEyeData.get(player.server).refund(player.getUUID())) return;
        var stack = new ItemStack(EyeContent.angelSpirit());
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.eye.altar.heaven_refunded"));
    }

    private static void play(ServerLevel level, BlockPos at, SoundEvent sound, float volume, float pitch) {
        // The sound plays at the block's horizontal middle, one and a half blocks above its base.
        level.playSound(null, at.getX() + 0.5D, at.getY() + 1.5D, at.getZ() + 0.5D,
                sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static void broadcast(ServerLevel level, Ceremony c, boolean ending) {
        // The centre travels packed as a long, with the start time and DURATION alongside the eye
        // name.
        EyePackets.Ceremony packet = new EyePackets.Ceremony(c.id, c.center.asLong(), c.eye, c.start, DURATION,
                ending);
        // Sent to players within 160 blocks of a point two blocks above the centre; the null
        // player means nobody near is excluded.
        PacketDistributor.sendToPlayersNear(level, null, c.center.getX() + 0.5D, c.center.getY() + 2D,
                c.center.getZ() + 0.5D, 160D, packet);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            // Iterates a copy because complete and abort remove entries from ACTIVE during the
            // loop.
            for (Ceremony c : new ArrayList<>(ACTIVE.values())) {
                ServerLevel level = server.getLevel(c.level);
                // A missing level aborts with null, which still refunds but broadcasts nothing and
                // drops no spirit.
                if (level == null) { abort(server, null, c); continue; }
                // A heavenly ceremony whose reservation is gone cannot complete.
                if (Eyes.get(c.eye).heavenly() &&
                        !HeavenEyeData.get(server).reserved(c.owner, c.eye)) {
                    abort(server, level, c);
                    continue;
                }
                // Offering ceremonies need their caster alive and in the same level.
                if (!Eyes.DEMON.contains(Eyes.get(c.eye)) && !Eyes.get(c.eye).heavenly()) {
                    ServerPlayer caster = server.getPlayerList().getPlayer(c.owner);
                    if (caster == null || !caster.isAlive() || caster.serverLevel() != level) {
                        abort(server, level, c);
                        continue;
                    }
                }
                // The reservation and caster checks above still run while the centre chunk is
                // unloaded; only the ring, sounds and completion wait. Age is game time minus
                // start, so it keeps growing: a ceremony started at 1000 whose chunk reloads at
                // 1300 has age 300 and completes on that tick, skipping its sound cues.
                if (!level.hasChunkAt(c.center)) continue;
                long age = level.getGameTime() - c.start;
                if (!altar(level, c.center)) { abort(server, level, c); continue; }
                // Age 0 on the starting tick also resends the start packet.
                if (age % 20 == 0) broadcast(level, c, false);
                boolean heavenly = Eyes.get(c.eye).heavenly();
                // Cues use exact ages, so a tick skipped at 80, 130 or 170 loses that sound.
                if (age == 80) {
                    play(level, c.center, heavenly ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.ELDER_GUARDIAN_CURSE, 1.4F, heavenly ? 1.4F : 0.6F);
                    if (!heavenly) play(level, c.center, SoundEvents.WARDEN_HEARTBEAT, 2F, 0.5F);
                }
                if (age == 130) play(level, c.center, heavenly ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.WARDEN_HEARTBEAT, 2F, heavenly ? 1.1F : 0.6F);
                if (age == 170) play(level, c.center, heavenly ? SoundEvents.RESPAWN_ANCHOR_CHARGE : SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 1.1F);
                // The >= test lets a ceremony that missed ticks still complete.
                if (age >= DURATION) complete(server, level, c);
            }
        });
    }

    private static void complete(MinecraftServer server, ServerLevel level, Ceremony c) {
        ACTIVE.remove(c.id);
        ServerPlayer caster = server.getPlayerList().getPlayer(c.owner);
        // A completed offering is spent; drop its refund record.
        if (caster != null && !Eyes.DEMON.contains(Eyes.get(c.eye)) && !Eyes.get(c.eye).heavenly())
            caster.getPersistentData().remove(OFFERING);
        EyeRegistry registry = EyeRegistry.get(server);
        // The token stamped into the eye stack comes from HeavenEyeData.complete for heavenly eyes
        // and from registry.loose, given the current game time, for the rest.
        UUID token = Eyes.get(c.eye).heavenly() ? HeavenEyeData.get(server).complete(c.owner)
                : registry.loose(c.eye, level.getGameTime());
        // All nine blocks, centre included, are broken without drops, so each altar serves one
        // ceremony.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            level.destroyBlock(c.center.offset(dx, 0, dz), false);
        ItemEntity item = new ItemEntity(level, c.center.getX() + 0.5D, c.center.getY() + 0.6D,
                c.center.getZ() + 0.5D, EyeItem.stack(c.eye, token));
        item.setDeltaMovement(0D, 0.12D, 0D);
        // The eye waits 20 ticks before it can be picked up and never despawns on its own.
        item.setPickUpDelay(20);
        item.setUnlimitedLifetime();
        level.addFreshEntity(item);
        broadcast(level, c, true);
        play(level, c.center, SoundEvents.ENDER_EYE_DEATH, 2F, 0.5F);
        play(level, c.center, SoundEvents.TOTEM_USE, 0.8F, 0.7F);
        completed++;
        ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
        Eyes.Kind kind = Eyes.get(c.eye);
        // The owner is notified only while online and only for a known eye kind.
        if (owner != null && kind != null) MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.eye.altar.answered", kind.nameText()));
    }

    private static void abort(MinecraftServer server, ServerLevel level, Ceremony c) {
        // Removed first so refundOffering and refundHeaven, which hold back while the owner has a
        // running ceremony, see this one as over.
        ACTIVE.remove(c.id);
        EyeRegistry registry = EyeRegistry.get(server);
        // An offering is identified by elimination: neither heavenly nor a demon eye.
        boolean heavenly = Eyes.get(c.eye).heavenly(), offered = !heavenly && !Eyes.DEMON.contains(Eyes.get(c.eye));
        // Free the eye only while it is still being summoned.
        if (heavenly) {
            ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
            // An offline owner gets no angel spirit here.
            if (owner != null) refundHeaven(owner);
        } else if (registry.where(c.eye) == EyeRegistry.Where.SUMMONING) registry.free(c.eye);
        // Offerings return the stored item rather than dropping a spirit, and always end here.
        if (offered) {
            ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
            if (owner != null) refundOffering(owner);
            if (level != null) broadcast(level, c, true);
            return;
        }
        // With no level there is nowhere to broadcast or drop, so a demon ceremony's spirit is not
        // returned.
        if (level == null) return;
        broadcast(level, c, true);
        if (heavenly) return;
        // Demon ceremonies drop one spirit back above the altar whether or not the owner is
        // online.
        ItemEntity spirit = new ItemEntity(level, c.center.getX() + 0.5D, c.center.getY() + 1.2D,
                c.center.getZ() + 0.5D, new ItemStack(EyeContent.spirit()));
        level.addFreshEntity(spirit);
        ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
        if (owner != null) MagicServer.notice(owner, "ERROR", ArcanaText.tr("arcana.eye.altar.broke"));
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Guard.always(FEATURE, () -> {
            EyeRegistry registry = EyeRegistry.get(event.getServer());
            for (Ceremony c : new ArrayList<>(ACTIVE.values())) {
                // Heavenly and offering ceremonies go through abort for their refunds; demon
                // ceremonies only release an eye still SUMMONING and drop no spirit.
                if (!Eyes.DEMON.contains(Eyes.get(c.eye))) {
                    abort(event.getServer(), event.getServer().getLevel(c.level), c);
                    continue;
                }
                // Demon eyes still being summoned go back to the free pool.
                if (registry.where(c.eye) == EyeRegistry.Where.SUMMONING) registry.free(c.eye);
            }
            // Needed because the demon branch never removes its entries.
            ACTIVE.clear();
        });
    }

    /**
     * Drops every ceremony without refunds or registry updates.
     */
    static void clear() { ACTIVE.clear(); }
    static List<Map<String, Object>> debug() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Ceremony c : ACTIVE.values())
            result.add(Map.of("eye", c.eye, "center", c.center.toShortString(), "start", c.start));
        // The completion count appears only when no ceremony is running.
        if (result.isEmpty() && completed > 0) result.add(Map.of("completed", completed));
        return result;
    }
}
