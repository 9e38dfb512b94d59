package dev.arcana.magic.blockmimic;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Block Mimicry: holding a block, the caster takes its shape with a block-sized hitbox.
 * <p>Below tier 1 the body is rooted to the spot it was taken at; from tier 1 on it can move.
 * While mimicking, attacking, mining, using blocks, items or entities and mounting are cancelled.
 *
 * <p>The shape is stored as one code: the block state id above a mobile flag bit, -1 meaning
 * inactive.
 */
@EventBusSubscriber(modid = "arcana")
public final class BlockMimicry {
    private BlockMimicry() {}

    public static final String SPELL = "arcana:block_mimicry";
    public static final String FEATURE = "Block Mimicry";
    /** Just under a full block, eyes at 0.65. */
    public static final EntityDimensions DIMENSIONS = EntityDimensions.scalable(0.98f, 0.98f).withEyeHeight(0.65f);
    /**
     * Anchors are kept per player UUID in memory only and are not saved; after a restart a rooted
     * body has no anchor, and constrain drops the shape.
     */
    private static final Map<UUID, Vec3> ANCHORS = new HashMap<>();
    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            become(player, spell);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            constrain(player);
            // Reports whether the shape is still held, which keeps the passive running.
            return active(player);
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            release(player, quiet);
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.block_mimicry.released");
        }
    };

    /** -1 inactive; else blockStateId << 1 | mobile. */
    public static int code(Player player) {
        return player instanceof BlockMimic m ? m.arcana$mimic() : -1;
    }

    public static boolean active(Player player) {
        // Any non-negative code is active, including block state id 0 packed as 0 or 1.
        return code(player) >= 0;
    }

    public static boolean rooted(Player player) {
        int code = code(player);
        // A clear low bit means the body is rooted, and rooted bodies are pinned at their anchor.
        return code >= 0 && (code & 1) == 0;
    }

    public static BlockState state(Player player) {
        // The unsigned shift drops the mobile bit; for example code 21 gives state id 10, mobile.
        return active(player) ? Block.stateById(code(player) >>> 1) : null;
    }

    public static int encode(BlockState state, int tier) {
        // Example: state id 10 at tier 1 gives 21, and at tier 0 gives 20. The id must stay below
        // 2^30 to keep the code non-negative.
        return Block.getId(state) << 1 | (tier >= 1 ? 1 : 0);
    }

    /** The state of the stack's block, with waterloggables made dry. Null if it isn't a block
     * item or the block has no shape to take. */
    public static BlockState fromItem(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem block)) return null;
        // Any block-state properties on the stack are applied over the block's default state.
        BlockState state = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                .apply(block.getBlock().defaultBlockState());
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            // Made dry so the taken shape never carries water with it.
            state = state.setValue(BlockStateProperties.WATERLOGGED, false);
        }
        // air and blocks that render no model give no body to take on
        return state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE ? null : state;
    }

    private static BlockState held(Player player) {
        BlockState main = fromItem(player.getMainHandItem());
        // The main hand wins; the off hand is used only when the main hand has no usable block.
        return main != null ? main : fromItem(player.getOffhandItem());
    }

    private static Component refusal(ServerPlayer player) {
        // The checks run in order, so the first match decides which reason the player sees.
        if (WildShape.shaped(player)) {
            return ArcanaText.tr("arcana.block_mimicry.refusal.wild_shape");
        }
        if (WindFlight.active(player)
                || MagicServer.INSTANCE.profile(player).toggles.contains("arcana:earth_movement")) {
            return ArcanaText.tr("arcana.block_mimicry.refusal.moving");
        }
        if (player.isSleeping() || player.isPassenger() || player.isSpectator()) {
            return ArcanaText.tr("arcana.block_mimicry.refusal.state");
        }
        if (held(player) == null) return ArcanaText.tr("arcana.block_mimicry.refusal.no_block");
        // the block-sized box has to fit where the player stands
        if (position(player) == null) return ArcanaText.tr("arcana.block_mimicry.refusal.no_room");
        return null;
    }

    /** The block-centred spot at the player's feet if the box fits there, else the current
     * position if it fits there; null if neither does. */
    private static Vec3 position(ServerPlayer player) {
        // The spot is centred in the block column at the player's feet, with Y left unchanged.
        Vec3 aligned = new Vec3(Math.floor(player.getX()) + 0.5, player.getY(), Math.floor(player.getZ()) + 0.5);
        // Scaled so that players of other sizes test a box matching their own size.
        EntityDimensions dims = DIMENSIONS.scale(player.getScale());
        if (player.level().noCollision(player, dims.makeBoundingBox(aligned))) return aligned;
        return player.level().noCollision(player, dims.makeBoundingBox(player.position())) ? player.position() : null;
    }

    /** Throws a refusal if the spell can't start right now. */
    public static void check(ServerPlayer player) {
        Component refusal = refusal(player);
        if (refusal != null) throw Refusal.of(refusal);
    }

    private static void become(ServerPlayer player, MagicCatalog.Spell spell) {
        Component refusal = refusal(player);
        if (refusal != null) {
            // give back the activation cost and end the passive with the reason
            ManaPool.restore(player, ManaPool.activationCost(player, SpellEvolution.mana(player, spell)));
            MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, refusal);
            return;
        }
        // Not null, because refusal already confirmed a held block.
        BlockState taken = held(player);
        if (taken.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // The block faces the player, opposite to the direction the player looks.
            taken = taken.setValue(BlockStateProperties.HORIZONTAL_FACING, player.getDirection().getOpposite());
        }
        // Not null for the same reason: refusal checked that the box fits.
        Vec3 anchor = position(player);
        player.stopUsingItem();
        player.stopFallFlying();
        player.setSprinting(false);
        ((BlockMimic) player).arcana$mimic(encode(taken, SpellEvolution.tier(player, SPELL)));
        player.setPose(Pose.STANDING);
        player.refreshDimensions();
        player.setDeltaMovement(Vec3.ZERO);    // no momentum carried into the block
        // The teleport is sent to the client so its position matches the anchor.
        player.connection.teleport(anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
        ANCHORS.put(player.getUUID(), anchor);
        MagicSounds.at(player, "block_mimic_on");
    }

    /** Holds a rooted body at its anchor; without an anchor the shape is dropped. */
    public static void constrain(ServerPlayer player) {
        if (!rooted(player)) return;
        Vec3 anchor = ANCHORS.get(player.getUUID());
        if (anchor == null) {
            // A rooted body without an anchor would have nowhere to be held, so it is released
            // quietly.
            release(player, true);
            return;
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        player.resetFallDistance();
        // Teleports only after a real drift, about 1e-4 blocks, to avoid resending the position
        // every tick.
        if (player.position().distanceToSqr(anchor) > 1.0e-8) {
            player.connection.teleport(anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
        }
    }

    private static void release(ServerPlayer player, boolean quiet) {
        // The anchor is removed even when the shape is already inactive, so no entry is left
        // behind.
        ANCHORS.remove(player.getUUID());
        if (!active(player)) return;
        ((BlockMimic) player).arcana$mimic(-1);
        // if there is no room to stand, crawl instead of getting stuck
        if (!player.level().noCollision(player, player.getDefaultDimensions(Pose.STANDING)
                .scale(player.getScale()).makeBoundingBox(player.position()))) {
            // Swimming pose gives the short crawling box when a standing box would collide.
            player.setPose(Pose.SWIMMING);
        }
        player.refreshDimensions();
        player.setDeltaMovement(Vec3.ZERO);
        if (!quiet) MagicSounds.at(player, "block_mimic_off");
    }

    /** Drops the shape quietly if the passive is no longer in the player's profile. */
    public static void reconcile(ServerPlayer player) {
        // Catches shapes left behind when the passive was removed without going through disable.
        if (active(player) && !MagicServer.INSTANCE.profile(player).passives.contains(SPELL)) {
            release(player, true);
        }
    }

    /** Current shape and the live bounding box, for debugging. */
    public static Map<String, Object> debug(Player player) {
        if (!active(player)) return Map.of("active", false);
        return Map.of(
                "active", true,
                "block", BuiltInRegistries.BLOCK.getKey(state(player).getBlock()).toString(),
                "state", code(player) >>> 1,
                "mobile", !rooted(player),
                "width", player.getBbWidth(),
                "height", player.getBbHeight());
    }

    // --- while mimicking, the player can't attack, mine, or use blocks, items or entities
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (active(event.getEntity())) {
            event.setCanceled(true);
            // FAIL makes sure the interaction is reported as handled and does nothing.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void item(PlayerInteractEvent.RightClickItem event) {
        if (active(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (active(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void entityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (active(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    // --- a mimicking player can't mount anything
    @SubscribeEvent
    public static void mount(EntityMountEvent event) {
        // Dismounting is still allowed; only getting on is blocked.
        if (event.isMounting() && event.getEntityMounting() instanceof Player player && active(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Clears the static map so anchors do not carry over into the next server started in the
        // same JVM.
        ANCHORS.clear();
    }
}
