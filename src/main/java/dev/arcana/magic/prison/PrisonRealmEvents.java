/*
 * Subscribes static handlers to NeoForge game events that seal the prison dimension and hold
 * captives in place. Player ticks, logins and respawns drive periodic or deferred calls into the
 * PrisonRealms recovery and keeper routines. Captured non-player living entities have their ticks
 * cancelled outright. Most other handlers cancel or neutralise an event when it happens in a
 * prison level or involves a captured entity, covering damage, death, dimension travel, block
 * edits, explosions, interaction and teleports. The checks share two pieces of state: the
 * "arcana_prison_custody" compound in persistent data and the PrisonRealms.transit check, which
 * lets sanctioned transfers through.
 */
package dev.arcana.magic.prison;

import dev.arcana.util.Guard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class PrisonRealmEvents {

    private PrisonRealmEvents() {
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Inside a prison, recovery runs every tick; elsewhere it runs only when tickCount is a
        // multiple of 10 (ticks 0, 10, 20 and so on).
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.isAlive()
                && (PrisonRealms.isPrison(player.level()) || player.tickCount % 10 == 0)) {
                Guard.always("Prison realm recovery", () -> PrisonRealms.recover(player));
            }
        }
        // Runs every 200 ticks at 7, 207, 407 and so on. Because 7 is not a multiple of 10, it
        // never falls on a tick of the 10-tick recovery cadence above.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 200 == 7) {
            Guard.always("Prison keeper", () -> PrisonRealms.remember(player));
        }
        // Runs once per 20 ticks (ticks 3, 23, 43 and so on), only for living players standing in
        // a prison. The combat hold is issued before the anti-magic call.
        if (event.getEntity() instanceof ServerPlayer player
            && player.tickCount % 20 == 3
            && player.isAlive()
            && PrisonRealms.isPrison(player.level())) {
            Guard.always("Prison combat", () -> PrisonRealms.holdInCombat(player));
            Guard.always("Prison anti-magic", () -> PrisonRealms.freeAntiMage(player));
        }
    }

    /**
     * Highest priority lets the cancellation below happen before lower-priority listeners react to
     * the tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stillness(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Only server-side, living, non-player entities are frozen; players are handled by the
        // player tick handler instead.
        if (!(entity instanceof LivingEntity living)
            || entity instanceof Player
            || entity.level().isClientSide
            || !living.isAlive()) {
            return;
        }
        if (!PrisonRealms.isPrison(entity.level()) || !PrisonRealms.captured(entity)) {
            return;
        }
        // Uses level game time rather than tickCount because the decrement below stops tickCount
        // from advancing for frozen captives. Recovery therefore runs once per 20 game ticks.
        if (entity.level().getGameTime() % 20L == 0L) {
            Guard.always("Prison captive recovery", () -> PrisonRealms.recoverEntity(living));
        }
        // Recovery may have removed or released the entity, so it is checked again before being
        // frozen.
        if (entity.isRemoved() || !PrisonRealms.captured(entity)) {
            return;
        }
        // Freeze the captive: skip its tick and pin its previous position to the current one.
        entity.tickCount--;
        // Setting both previous-position pairs to the current position leaves no movement to
        // interpolate between ticks.
        entity.xo = entity.getX();
        entity.yo = entity.getY();
        entity.zo = entity.getZ();
        entity.xOld = entity.getX();
        entity.yOld = entity.getY();
        entity.zOld = entity.getZ();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Queued on the server thread instead of run inside the login event itself.
            player.server.execute(() -> Guard.always("Prison login", () -> PrisonRealms.recover(player)));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The wrap entry is cleared by UUID for every logout, before the keeper-specific handling.
        PrisonRealms.clearWrap(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer keeper) {
            Guard.always("Prison keeper left", () -> PrisonRealms.keeperLeft(keeper));
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Clone creates a new player object, so the custody compound is copied across to keep
        // custody; copy() keeps the two players from sharing one tag.
        CompoundTag tag = event.getOriginal().getPersistentData();
        if (tag.contains("arcana_prison_custody")) {
            event.getEntity().getPersistentData()
                .put("arcana_prison_custody", tag.getCompound("arcana_prison_custody").copy());
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.server.execute(() -> Guard.always("Prison respawn", () -> PrisonRealms.recover(player)));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        // A captured server player cannot die: the death is cancelled and health is raised to at
        // least 1, so 0 becomes 1. Every other death, including that of an uncaptured player, goes
        // to onDeath.
        if (event.getEntity() instanceof ServerPlayer
            && PrisonRealms.captured(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().setHealth(Math.max(1.0F, event.getEntity().getHealth()));
        } else {
            PrisonRealms.onDeath(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PrisonRealms.clearTransit();
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        // Only sanctioned transfers may move entities into, out of, or while held by the prison.
        if ((PrisonRealms.isPrison(event.getEntity().level())
            || event.getDimension().equals(PrisonRealms.DIMENSION)
            || PrisonRealms.captured(event.getEntity()))
            && !PrisonRealms.transit(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        // A non-player living entity joining a prison level is refused unless any of these exempts
        // it: belongs, transit, captured, a custody tag, or an "arcana_owner" UUID.
        if (PrisonRealms.isPrison(level)
            && entity instanceof LivingEntity
            && !(entity instanceof Player)
            && !PrisonRealms.belongs(entity)
            && !PrisonRealms.transit(entity.getUUID())
            && !PrisonRealms.captured(entity)
            && !entity.getPersistentData().contains("arcana_prison_custody")
            && !entity.getPersistentData().hasUUID("arcana_owner")) {
            event.setCanceled(true);
            return;
        }
        // Applies in any server level. Captured or custody-tagged living entities that are not in
        // transit get a recovery task scheduled at the current server tick, so it runs outside the
        // join event.
        if (entity instanceof LivingEntity living
            && !PrisonRealms.transit(entity.getUUID())
            && (PrisonRealms.captured(entity)
            || entity.getPersistentData().contains("arcana_prison_custody"))) {
            level.getServer().tell(new TickTask(level.getServer().getTickCount(),
                () -> Guard.always("Prison entity recovery", () -> PrisonRealms.recoverEntity(living))));
        }
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Damage of type GENERIC_KILL still goes through, so players and captives in a prison
        // remain killable that way; all other damage to them is cancelled.
        if (PrisonRealms.isPrison(entity.level())
            && !event.getSource().is(DamageTypes.GENERIC_KILL)
            && (entity instanceof Player || PrisonRealms.captured(entity))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void despawn(MobDespawnEvent event) {
        if (PrisonRealms.captured(event.getEntity())) {
            // Denying the despawn keeps captured mobs loaded in every level, not only the prison.
            event.setResult(MobDespawnEvent.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (PrisonRealms.isPrison(event.getLevel())) {
            // Clearing the affected-block list leaves the explosion's effect on entities but
            // destroys no blocks.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void grief(EntityMobGriefingEvent event) {
        if (PrisonRealms.isPrison(event.getEntity().level())) {
            event.setCanGrief(false);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // getLevel returns a LevelAccessor, so it must be a Level before isPrison can be asked.
        if (event.getLevel() instanceof Level level && PrisonRealms.isPrison(level)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && PrisonRealms.isPrison(level)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof Level level && PrisonRealms.isPrison(level)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tool(BlockEvent.BlockToolModificationEvent event) {
        if (event.getLevel() instanceof Level level && PrisonRealms.isPrison(level)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (event.getLevel() instanceof Level level && PrisonRealms.isPrison(level)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        Entity target = event.getTarget();
        // Attacks in a prison are refused only when the target is a player or a captive; other
        // targets can still be hit.
        if (PrisonRealms.isPrison(event.getEntity().level())
            && (target instanceof Player || PrisonRealms.captured(target))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (PrisonRealms.isPrison(event.getLevel())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        if (PrisonRealms.isPrison(event.getLevel()) && forbidden(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!PrisonRealms.isPrison(event.getLevel())) {
            return;
        }
        // Using blocks is always refused in a prison. Using the held item is refused only for
        // forbidden items, so food, for example, still works.
        event.setUseBlock(TriState.FALSE);
        if (forbidden(event.getItemStack())) {
            event.setUseItem(TriState.FALSE);
        }
    }

    // Items that would place blocks, fluids or entities into the prison.
    static boolean forbidden(ItemStack stack) {
        Item item = stack.getItem();
        // BlockItem matches every item that places a block, so all block items are forbidden.
        return item instanceof BucketItem
            || item instanceof SolidBucketItem
            || item instanceof SpawnEggItem
            || item instanceof BoatItem
            || item instanceof MinecartItem
            || item instanceof ArmorStandItem
            || item instanceof EndCrystalItem
            || item instanceof HangingEntityItem
            || item instanceof BlockItem;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Every entity interaction in a prison fails, whatever the item or target.
        if (PrisonRealms.isPrison(event.getLevel())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void interactPart(PlayerInteractEvent.EntityInteractSpecific event) {
        if (PrisonRealms.isPrison(event.getLevel())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void pearl(EntityTeleportEvent.EnderPearl event) {
        // Teleport blocks key on capture alone, so they apply to a captured entity in any level.
        if (PrisonRealms.captured(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void chorus(EntityTeleportEvent.ChorusFruit event) {
        if (PrisonRealms.captured(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void ender(EntityTeleportEvent.EnderEntity event) {
        if (PrisonRealms.captured(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
