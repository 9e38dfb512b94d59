/*
 * Runs a held earth-drilling spell on the server and sends its on/off state to clients. The HOOKS
 * object creates a Drill for each caster in enable. Each tick it works out the drill's base and
 * aim from the caster's gaze, calls bore to advance mining on blocks inside the tapered shape, and
 * calls grind to damage creatures in it. Blocks break through mine, which sets the DRILLING
 * thread-local so collect can cancel item spawns and queue their stacks; deliver then moves them
 * into the inventory and keeps leftovers as overflow, which spill drops every 20 ticks and when
 * the drill stops. State packets go out on start, on stop, on a mastery change and every HIT_EVERY
 * ticks.
 */
package dev.arcana.magic.earthdrill;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A held passive spell that bores a tapered drill ahead of the caster's gaze, wearing down the blocks
 * inside it and damaging creatures caught in it. Drops from mined blocks are caught into the caster's
 * inventory; whatever does not fit is dropped at the caster's feet.
 */
@EventBusSubscriber(modid = "arcana")
public final class EarthDrill {

    /**
     * Spell ID used for mastery lookups, hold checks and ending the passive.
     */
    public static final String SPELL = "arcana:earth_drill";
    /**
     * Label passed to Guard for the packet handler, for drop catching and for the damage rules.
     */
    static final String FEATURE = "Earth Drill";

    /** How far ahead of the eye, along the gaze, the drill's base sits. */
    public static final double START = 0.7;

    /**
     * Ticks the drill lasts when it was enabled without the spell being held; tick ends it once
     * game time reaches spokenUntil.
     */
    private static final int SPOKEN = 100;
    /**
     * Minimum ticks between strikes on the same creature, and also the interval between periodic
     * state broadcasts.
     */
    private static final int HIT_EVERY = 10;
    /**
     * Base damage per strike, multiplied in strike by SpellMastery.damage for the caster.
     */
    private static final double DAMAGE = 3.0d;
    /** The most blocks the drill breaks in one tick; the rest wait for the next. */
    private static final int MAX_BREAKS = 4;
    /** The hardest block the drill can wear down. */
    private static final float MAX_HARDNESS = 25.0f;
    /** The most blocks the drill keeps worked at once. */
    private static final int MAX_WORK = 64;

    /**
     * Damage type of drill strikes; strike falls back to a player attack source when the registry
     * lacks it, and protect uses it to spare the caster and friendly entities.
     */
    public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", "earth_drill"));

    /**
     * Live drills keyed by caster UUID; enable replaces any earlier entry and disable removes it.
     */
    private static final Map<UUID, Drill> drills = new HashMap<>();

    /** The drill whose block break is running on this thread, so its drops can be caught. */
    private static final ThreadLocal<Drill> DRILLING = new ThreadLocal<>();

    /**
     * Client-bound drill state: the caster, whether the drill runs, its mastery level and soul
     * color. The level travels as one byte and is clamped to 0–10 when read, the same range radius
     * and length clamp to.
     */
    public record State(UUID player, boolean active, int level, int color) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "earth_drill"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeUUID(m.player);
                    buf.writeBoolean(m.active);
                    buf.writeByte(m.level);
                    buf.writeInt(m.color);
                },
                buf -> new State(buf.readUUID(), buf.readBoolean(), Math.clamp(buf.readUnsignedByte(), 0, 10),
                        buf.readInt()));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Client-side handler for State packets; it does nothing until clientReceiver installs one.
     */
    private static Consumer<State> receiver = m -> {};

    private EarthDrill() {
    }

    /** Drill radius in blocks at the given mastery level. */
    public static double radius(int level) {
        // Grows 0.1 per level: level 0 gives 0.5 blocks and level 10 gives 1.5; levels outside
        // 0–10 are clamped.
        return 0.5d + 0.1d * Math.clamp(level, 0, 10);
    }

    /** Drill length in blocks at the given mastery level. */
    public static double length(int level) {
        // Grows 0.2 per level: level 0 gives 2.0 blocks, level 5 gives 3.0 and level 10 gives 4.0.
        return 2.0d + 0.2d * Math.clamp(level, 0, 10);
    }

    /**
     * Relative cross-section at fractional depth {@code t} (0 at the base, 1 at the tip): rises smoothly
     * from 0.4 to full width over the first fifth, then narrows to a point at the tip.
     */
    public static double profile(double t) {
        t = Math.clamp(t, 0.0d, 1.0d);
        if (t < 0.2d) {
            // Smoothstep over the first fifth: t = 0.1 gives k = 0.5, so 0.4 + 0.6·0.25·2 = 0.7; t
            // = 0.2 reaches 1.0.
            double k = t / 0.2d;
            return 0.4d + 0.6d * k * k * (3.0d - 2.0d * k);
        }
        // Past the first fifth the width falls from 1 at t = 0.2 to 0 at t = 1. The 0.85 exponent
        // keeps it fuller than a straight cone before the point, e.g. t = 0.6 gives 0.5^0.85 ≈
        // 0.55.
        return Math.pow((1.0d - t) / 0.8d, 0.85d);
    }

    /** Mining speed applied to blocks a pickaxe, shovel, axe or hoe is suited for. */
    private static float speed(int level) {
        // Level 0 gives 6.0 and level 10 gives 9.0, 5% more per level.
        return 6.0f * (1.0f + 0.05f * Math.clamp(level, 0, 10));
    }

    /**
     * Called from client code to route incoming State packets; it replaces any earlier receiver.
     */
    public static void clientReceiver(Consumer<State> receiver) {
        EarthDrill.receiver = receiver;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The State payload is registered under version "1", server to client only; its handler
        // defers to the main thread through enqueueWork before calling receiver.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(State.TYPE, State.CODEC,
                (meta, context) -> context.enqueueWork(() -> Guard.run(FEATURE + " (effects)", () -> receiver.accept(meta))));
    }

    private static long now(ServerPlayer player) {
        // Uses overworld game time, so the drill's timers share one clock whatever dimension the
        // caster is in.
        return player.server.overworld().getGameTime();
    }

    private static Component summary(Drill drill, Component lead) {
        // Appends the plural count of blocks broken this cast to the end message, or returns the
        // lead alone when none broke.
        return drill.broken == 0 ? lead
                : ArcanaText.join(lead, ArcanaText.plural("arcana.earth_drill.broke", drill.broken));
    }

    /** Clears the drill's cracks, spills its overflow and tells clients it stopped. */
    private static void stop(ServerPlayer player, Drill drill, boolean quiet) {
        // Each worked block's crack overlay is cleared by sending progress -1 under its crack ID
        // before the work map is emptied.
        for (var entry : drill.work.long2ObjectEntrySet())
            drill.level.destroyBlockProgress(crack(entry.getLongKey()), BlockPos.of(entry.getLongKey()), -1);
        drill.work.clear();
        // Spilling here drops items still in overflow at the caster's feet before the Drill is
        // discarded.
        spill(player, drill);
        broadcast(player, drill, false);
        // quiet suppresses the stop sound; enable passes true when replacing a drill, and disable
        // passes its silent flag.
        if (!quiet)
            player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    private static void broadcast(ServerPlayer player, Drill drill, boolean active) {
        // Records the send time, so tick only rebroadcasts after HIT_EVERY ticks.
        drill.broadcast = now(player);
        // Sent to everyone tracking the caster and to the caster, so other players see the drill
        // too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new State(player.getUUID(), active, drill.mastery, drill.color));
    }

    /** A stable, negative destroy-progress ID per block position. */
    static int crack(long pos) {
        // Folds the high 32 bits of the packed position onto the low 32 and sets the sign bit, so
        // every ID is negative and one block always maps to the same ID; position 0 gives
        // Integer.MIN_VALUE. The ID is passed as the breaker ID to destroyBlockProgress, so each
        // block keeps its own overlay.
        return (int) (pos ^ (pos >>> 32)) | Integer.MIN_VALUE;
    }

    /**
     * Shared tool stack used for harvest checks and passed to block drops; tool() builds it on
     * first use.
     */
    private static ItemStack tool;

    private static ItemStack tool() {
        if (tool == null) {
            ItemStack stack = new ItemStack(Items.DIAMOND_PICKAXE);
            // Rules: no drops from blocks tagged incorrect for diamond, and mining with drops for
            // pickaxe, shovel, axe and hoe blocks; default speed 1 and zero damage per block.
            stack.set(DataComponents.TOOL, new Tool(List.of(
                    Tool.Rule.deniesDrops(BlockTags.INCORRECT_FOR_DIAMOND_TOOL),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_PICKAXE, 1.0f),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_SHOVEL, 1.0f),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_AXE, 1.0f),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_HOE, 1.0f)
            ), 1.0f, 0));
            tool = stack;
        }
        return tool;
    }

    /**
     * Matches the four tool tags the tool rules cover; bore applies the mastery speed only to
     * these blocks.
     */
    private static boolean suited(BlockState state) {
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL)
                || state.is(BlockTags.MINEABLE_WITH_AXE) || state.is(BlockTags.MINEABLE_WITH_HOE);
    }

    /**
     * Whether the caster may wear this block down: inside the world and border, buildable by the caster,
     * not shielded, solid, not liquid, command or wither-immune, and no harder than {@link #MAX_HARDNESS}.
     */
    private static boolean workable(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        if (player.isSpectator() || !player.getAbilities().mayBuild
                || !level.mayInteract(player, pos) || ProtectionShields.protects(level, pos)) return false;
        // Air, liquids, command-type blocks and wither-immune blocks are never worked, whatever
        // their hardness.
        if (state.isAir() || state.getBlock() instanceof LiquidBlock
                || state.getBlock() instanceof GameMasterBlock || state.is(BlockTags.WITHER_IMMUNE)) return false;
        // Blocks whose shape is empty at this position are skipped even if they have hardness.
        if (state.getShape(level, pos).isEmpty()) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks, and anything above 25 is also rejected.
        return hardness >= 0.0f && hardness <= MAX_HARDNESS;
    }

    /** Advance the drill's work on every block inside it by one tick — the only place anything is mined. */
    private static void bore(ServerPlayer player, Drill drill, Vec3 base, Vec3 aim, long now) {
        ServerLevel level = drill.level;
        double length = length(drill.mastery);
        double radius = radius(drill.mastery);
        Vec3 tip = base.add(aim.scale(length));
        // The scan box covers the segment from base to tip plus the radius and a 0.6 margin; each
        // block center is then tested against the exact tapered shape.
        AABB box = new AABB(base, tip).inflate(radius + 0.6d);
        float speed = speed(drill.mastery);
        // broke counts this tick's breaks to enforce MAX_BREAKS; drill.broken counts breaks over
        // the whole cast.
        int broke = 0;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    scan.set(x, y, z);
                    // The half-block margin lets blocks whose centers sit just outside the shape
                    // still count, so the thin edges of the cone catch partly covered blocks.
                    if (!inside(base, aim, length, radius, x + 0.5d, y + 0.5d, z + 0.5d, 0.5d)) continue;
                    long key = scan.asLong();
                    // skip unloaded chunks rather than loading them
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                    if (chunk == null) continue;
                    BlockState state = chunk.getBlockState(scan);
                    // a block whose break was refused is skipped until its state changes
                    BlockState refused = drill.denied.get(key);
                    // States are compared by identity; block states are shared instances, so any
                    // property change counts as a different block and clears the entry.
                    if (refused != null) {
                        if (refused == state) continue;
                        drill.denied.remove(key);
                    }
                    if (!workable(level, player, scan, state)) continue;
                    Work work = drill.work.get(key);
                    if (work == null) {
                        // At MAX_WORK entries, new blocks wait until existing work finishes or
                        // lapses; blocks already being worked still advance.
                        if (drill.work.size() >= MAX_WORK) continue;
                        work = new Work(state);
                        drill.work.put(key, work);
                    } else if (work.state != state) {
                        // a different block took its place: start over
                        work.state = state;
                        work.progress = 0.0f;
                    }
                    // Marks the block as seen this tick; the sweep below drops entries not seen
                    // for more than two ticks.
                    work.touched = now;
                    float hardness = state.getDestroySpeed(level, scan);
                    // Blocks that need a correct tool count as harvestable only if the drill's
                    // tool qualifies for them.
                    boolean harvest = !state.requiresCorrectToolForDrops() || tool().isCorrectToolForDrops(state);
                    // blocks without hardness break at once; otherwise progress follows vanilla mining
                    // speed, slower for blocks the tool could not harvest
                    work.progress += hardness <= 0.0f ? 1.0f
                            : (suited(state) ? speed : 1.0f) / hardness / (harvest ? 30.0f : 100.0f);
                    // Example: stone with hardness 1.5 at mastery 0 is suited and harvestable, so
                    // it gains 6 / 1.5 / 30 ≈ 0.133 per tick and breaks on the eighth tick. Once
                    // MAX_BREAKS blocks have broken this tick, other finished blocks keep their
                    // progress and break on a later tick.
                    if (work.progress >= 1.0f && broke < MAX_BREAKS) {
                        BlockPos broken = scan.immutable();
                        // show is true only for the first two breaks of a tick, so at most two
                        // break effects are sent per tick.
                        if (mine(player, drill, broken, state, broke < 2)) {
                            broke++;
                            drill.broken++;
                            SpellMastery.combat(player, SPELL);
                        } else {
                            // remember the refused state so it is retried only once the block changes
                            drill.denied.put(key, state);
                        }
                        // Whether or not the break succeeded, the overlay is cleared and the work
                        // dropped; a refused block stays in denied until its state changes.
                        level.destroyBlockProgress(crack(key), broken, -1);
                        drill.work.remove(key);
                    } else {
                        // Progress maps to crack stages 0–9, e.g. 0.45 gives stage 4. The packet
                        // is sent only when the stage changes, and stage starts at -1, so a new
                        // block's first stage is always sent.
                        int stage = Math.min(9, (int) (work.progress * 10.0f));
                        if (stage != work.stage) {
                            work.stage = stage;
                            level.destroyBlockProgress(crack(key), scan.immutable(), stage);
                        }
                    }
                }
        // drop work on blocks not touched in the last two ticks and clear their cracks
        var cursor = drill.work.long2ObjectEntrySet().fastIterator();
        while (cursor.hasNext()) {
            var entry = cursor.next();
            // An entry touched this tick has a difference of 0; blocks that left the shape or
            // stopped being workable age out after more than two ticks.
            if (now - entry.getValue().touched > 2L) {
                level.destroyBlockProgress(crack(entry.getLongKey()), BlockPos.of(entry.getLongKey()), -1);
                cursor.remove();
            }
        }
        // Caps the refused-state memory at 256 entries by forgetting all of it, after which those
        // blocks are retried.
        if (drill.denied.size() > 256) drill.denied.clear();
    }

    /** Whether a point lies within the drill's tapered shape, widened by {@code margin}. */
    static boolean inside(Vec3 base, Vec3 aim, double length, double radius,
                          double x, double y, double z, double margin) {
        double dx = x - base.x;
        double dy = y - base.y;
        double dz = z - base.z;
        // Projects the offset onto aim to get the distance along the axis; this relies on aim
        // being unit length, as getLookAngle returns. The rest of the offset is the perpendicular
        // part.
        double along = dx * aim.x + dy * aim.y + dz * aim.z;
        // The allowed range reaches slightly behind the base and past the tip: with margin 0.5 it
        // runs from -0.3 to length + 0.35.
        if (along < -margin * 0.6d || along > length + margin * 0.7d) return false;
        double rx = dx - aim.x * along;
        double ry = dy - aim.y * along;
        double rz = dz - aim.z * along;
        // Example: radius 1, length 2, along 1 gives t = 0.5 and profile 0.625^0.85 ≈ 0.67, so
        // reach ≈ 1.17 with margin 0.5.
        double reach = radius * profile(along / length) + margin;
        return rx * rx + ry * ry + rz * rz <= reach * reach;
    }

    /**
     * Breaks one block as the caster would with the drill's tool, after the break event allows it.
     * Drops are caught while the break runs and delivered afterwards. An upper door half is broken
     * through its lower half.
     */
    private static boolean mine(ServerPlayer player, Drill drill, BlockPos pos, BlockState expected, boolean show) {
        ServerLevel level = drill.level;
        BlockState state = level.getBlockState(pos);
        // The block must still be the state bore worked on; if it changed since then, the break
        // counts as refused.
        if (state != expected) return false;
        if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.below();
            BlockState lowerState = level.getBlockState(lower);
            // Only a matching lower half of the same door redirects the break; otherwise the upper
            // half is broken where it is.
            if (lowerState.is(state.getBlock()) && lowerState.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                // The lower half must pass the same checks, since it is the block actually broken.
                if (!workable(level, player, lower, lowerState)) return false;
                pos = lower;
                state = lowerState;
            }
        }
        // the break event lets protection mods veto the break
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        // event listeners may have changed the block; only break it if it is still the same state
        if (level.getBlockState(pos) != state) return false;

        // The block entity is read before removal so playerDestroy can pass it to drop generation.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        // Saves any drill already set on this thread and restores it afterwards, so a break nested
        // inside another keeps the outer drill's catch.
        Drill before = DRILLING.get();
        DRILLING.set(drill);
        boolean removed;
        try {
            // Follows the player-break sequence: playerWillDestroy, removal, destroy, then
            // playerDestroy for drops with a copy of the drill's tool.
            BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
            // Creative casters never harvest; otherwise harvest depends on whether the tool is
            // correct for the state returned by playerWillDestroy.
            boolean harvest = !player.isCreative() && (!destroyed.requiresCorrectToolForDrops()
                    || tool().isCorrectToolForDrops(destroyed));
            removed = destroyed.onDestroyedByPlayer(level, pos, player, harvest, level.getFluidState(pos));
            if (removed) destroyed.getBlock().destroy(level, pos, destroyed);
            if (removed && harvest) block.playerDestroy(level, player, pos, destroyed, blockEntity, tool().copy());
        } finally {
            if (before == null) DRILLING.remove();
            else DRILLING.set(before);
            // Delivery runs in finally, so caught stacks reach the inventory or overflow even if
            // the break throws.
            deliver(player, drill);
        }
        // The break effect is sent to the caster's connection only.
        if (removed && show) {
            player.connection.send(new ClientboundLevelEventPacket(2001, pos, Block.getId(state), false));
        }
        return removed;
    }

    /** Catches item entities spawned while the drill breaks a block, unless the caster has infinite materials. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void collect(EntityJoinLevelEvent event) {
        // DRILLING is set only inside mine, so item entities from any other source are left alone.
        Drill drill = DRILLING.get();
        // Entities loaded from disk and those in another level are ignored; LOWEST priority lets
        // other listeners handle the event first.
        if (drill == null || event.loadedFromDisk() || event.getLevel() != drill.level
                || !(event.getEntity() instanceof ItemEntity item)) return;
        // Casters with infinite materials get no catch, so their drops spawn as normal item
        // entities.
        if (drill.caster.hasInfiniteMaterials()) return;
        Guard.rule(FEATURE + " (drops)", () -> {
            // The stack is copied and the spawn canceled, so the item entity never enters the
            // world.
            drill.caught.add(item.getItem().copy());
            event.setCanceled(true);
        }, () -> event.setCanceled(false));
    }

    private static void deliver(ServerPlayer player, Drill drill) {
        for (ItemStack stack : drill.caught) {
            // Inventory.add shrinks the stack by the amount it stored; while the caster is
            // disconnected nothing is added and the whole stack goes to overflow.
            if (!player.hasDisconnected()) player.getInventory().add(stack);
            if (stack.isEmpty()) continue;
            for (ItemStack held : drill.overflow) {
                // Leftovers first top up matching overflow stacks: a remainder of 10 meeting a
                // held stack of 60 with limit 64 moves 4, and the other 6 go on to the next match.
                if (!ItemStack.isSameItemSameComponents(held, stack)) continue;
                int room = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(room);
                stack.shrink(room);
                if (stack.isEmpty()) break;
            }
            // Whatever still remains becomes a new overflow stack.
            if (!stack.isEmpty()) drill.overflow.add(stack);
        }
        drill.caught.clear();
    }

    /** Drops whatever did not fit in the inventory at the caster's feet. */
    private static void spill(ServerPlayer player, Drill drill) {
        ServerLevel level = player.serverLevel();
        for (ItemStack stack : drill.overflow) {
            // Dropped 0.2 above the caster's feet with the default pickup delay.
            ItemEntity dropped = new ItemEntity(level, player.getX(), player.getY() + 0.2d, player.getZ(), stack);
            dropped.setDefaultPickUpDelay();
            level.addFreshEntity(dropped);
        }
        drill.overflow.clear();
    }

    /**
     * Damages living entities inside the drill, each at most once per HIT_EVERY ticks, and only
     * with clear lines from the eye to the axis and from the axis to the body.
     */
    private static void grind(ServerPlayer player, Drill drill, Vec3 base, Vec3 aim, long now) {
        double length = length(drill.mastery);
        double radius = radius(drill.mastery);
        // The box is a block wider than bore's, so entities overlapping the edge are gathered
        // before the exact shape test.
        AABB box = new AABB(base, base.add(aim.scale(length))).inflate(radius + 1.0d);
        // Forgets hit times older than four strike intervals (40 ticks); such entries would no
        // longer block a strike anyway.
        drill.hits.values().removeIf(last -> now - last > HIT_EVERY * 4L);
        for (LivingEntity victim : drill.level.getEntitiesOfClass(LivingEntity.class, box, entity ->
                entity != player && entity.isAlive() && !entity.isSpectator() && !entity.isInvulnerable()
                        && !(entity instanceof ArmorStand))) {
            Vec3 center = victim.getBoundingBox().getCenter();
            // Tests the center of the entity's box with a margin of half its width plus 0.3, so
            // larger bodies are caught sooner.
            if (!inside(base, aim, length, radius, center.x, center.y, center.z, victim.getBbWidth() * 0.5d + 0.3d)) {
                continue;
            }
            Long last = drill.hits.get(victim.getId());
            if (last != null && now - last < HIT_EVERY) continue;
            // a block between the eye, the drill axis and the body blocks the strike
            double along = Math.clamp(center.subtract(base).dot(aim), 0.0d, length);
            // front is the axis point nearest the body, clamped to the drill's length.
            Vec3 front = base.add(aim.scale(along));
            // The base sits START ahead of the eye, so stepping back 0.7 along aim returns to the
            // eye.
            Vec3 eye = base.subtract(aim.scale(0.7d));
            if (drill.level.clip(new ClipContext(eye, front,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
            if (drill.level.clip(new ClipContext(front, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
            // Friendly targets are skipped without recording a hit; any other target has its time
            // recorded even if hurt refused the damage.
            if (!strike(player, victim)) continue;
            drill.hits.put(victim.getId(), now);
        }
    }

    private static boolean strike(ServerPlayer player, LivingEntity victim) {
        // Friendly entities are never struck.
        if (SummonAction.friendly(player, victim)) return false;

        Registry<DamageType> registry = player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        // Falls back to a plain player attack when the drill damage type is missing from the
        // registry.
        DamageSource source = registry.getHolder(DAMAGE_TYPE)
                .map(type -> new DamageSource(type, player))
                .orElseGet(() -> player.damageSources().playerAttack(player));
        // Damage is the base 3.0 times the caster's mastery damage multiplier for this spell.
        if (victim.hurt(source, (float) (DAMAGE * SpellMastery.damage(player, SPELL)))) {
            SpellMastery.combat(player, SPELL);
        }
        return true;
    }

    /**
     * Cancels drill damage aimed at its own caster or at entities friendly to them; the second
     * action of the guarded rule also cancels.
     */
    @SubscribeEvent
    public static void protect(LivingIncomingDamageEvent event) {
        if (!event.getSource().is(DAMAGE_TYPE)
                || !(event.getSource().getEntity() instanceof ServerPlayer owner)) return;
        Guard.rule(FEATURE + " (rules)", () -> {
            if (event.getEntity() == owner || SummonAction.friendly(owner, event.getEntity())) {
                event.setCanceled(true);
            }
        }, () -> event.setCanceled(true));
    }

    /**
     * Reports diagnostic values for the caster's drill, or only active = false when none runs;
     * LinkedHashMap keeps the insertion order.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        Drill drill = drills.get(player.getUUID());
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("active", drill != null);
        if (drill == null) return out;
        out.put("mastery", drill.mastery);
        out.put("working", drill.work.size());
        out.put("broken", drill.broken);
        out.put("denied", drill.denied.size());
        out.put("overflow", drill.overflow.size());
        out.put("spoken", drill.spokenUntil >= 0L);
        return out;
    }

    /** One block being worked: its state, progress, shown crack stage, and the tick it was last touched. */
    private static final class Work {
        BlockState state;
        float progress;
        /**
         * -1 means no crack stage has been sent yet.
         */
        int stage = -1;
        /**
         * Game time of the last tick in which bore found this block inside the drill.
         */
        long touched;

        Work(BlockState state) {
            this.state = state;
        }
    }

    /**
     * Per-cast state of one caster's drill, bound to the level it started in; tick ends the spell
     * if the caster is in another level.
     */
    private static final class Drill {
        final ServerPlayer caster;
        final ServerLevel level;
        final int color;
        /**
         * -1 means the drill lasts while the spell is held; otherwise this is the game time at
         * which it ends.
         */
        long spokenUntil = -1L;
        /**
         * enable's broadcast overwrites this start value; tick sets it back to this value to force
         * a send.
         */
        long broadcast = -2305843009213693952L;
        /**
         * Refreshed each tick from SpellMastery, so radius, length and speed follow level changes
         * during the cast.
         */
        int mastery;
        final Long2ObjectOpenHashMap<Work> work = new Long2ObjectOpenHashMap<>();
        /** Blocks whose break was refused, retried only once their state changes. */
        final Long2ObjectOpenHashMap<BlockState> denied = new Long2ObjectOpenHashMap<>();
        /**
         * Entity ID mapped to the game time of its last strike.
         */
        final Map<Integer, Long> hits = new HashMap<>();
        /**
         * Stacks caught by collect during one mine call; deliver empties it.
         */
        final List<ItemStack> caught = new ArrayList<>();
        /** Caught drops that did not fit in the caster's inventory. */
        final List<ItemStack> overflow = new ArrayList<>();
        /**
         * Blocks broken over the whole cast, shown in the end message.
         */
        int broken;

        Drill(ServerPlayer caster, int color, int mastery) {
            this.caster = caster;
            level = caster.serverLevel();
            this.color = color;
            this.mastery = mastery;
        }
    }

    private static final double SHOULDER = 0.2d;

    /**
     * Lifecycle hooks MagicServer calls for this passive: enable starts a drill, tick runs it and
     * decides when it ends, and disable tears it down.
     */
    public static final PassiveHooks HOOKS = new PassiveHooks() {

        @Override
        public boolean survivesDimensionChange(ServerPlayer player) {
            // The drill ends on a dimension change, and tick also ends it if the caster's level
            // differs from the drill's.
            return false;
        }

        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            // A drill left from an earlier enable is stopped quietly before the new one starts.
            Drill old = drills.remove(player.getUUID());
            if (old != null) stop(player, old, true);
            Drill drill = new Drill(player, MagicServer.INSTANCE.profile(player).soulColor, SpellMastery.level(player, SPELL));
            // If the spell is not held at enable, the drill runs for SPOKEN ticks instead of until
            // release.
            if (!MagicServer.INSTANCE.holding(player, SPELL)) drill.spokenUntil = now(player) + SPOKEN;
            drills.put(player.getUUID(), drill);
            player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1.0f, 0.7f);
            broadcast(player, drill, true);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            Drill drill = drills.get(player.getUUID());
            if (drill == null || drill.level != player.level()) {
                MagicServer.INSTANCE.endPassive(player, SPELL, false, null);
                return true;
            }
            long now = now(player);
            // Held drills end once the spell is no longer held; timed drills end at spokenUntil.
            boolean spoken = drill.spokenUntil < 0L
                    ? !MagicServer.INSTANCE.holding(player, SPELL)
                    : now >= drill.spokenUntil;
            if (spoken) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false,
                        summary(drill, ArcanaText.tr("arcana.earth_drill.released")));
                return true;
            }
            // A shape change through WildShape ends the drill with its own message.
            if (WildShape.shaped(player)) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false,
                        summary(drill, ArcanaText.tr("arcana.earth_drill.shape_changed")));
                return true;
            }
            int mastery = SpellMastery.level(player, SPELL);
            if (mastery != drill.mastery) {
                // forces a fresh broadcast this tick so clients see the new mastery
                drill.mastery = mastery;
                drill.broadcast = -2305843009213693952L;
            }
            // The base sits START blocks ahead of the eye along the look vector, which also serves
            // as the aim.
            Vec3 base = player.getEyePosition().add(player.getLookAngle().scale(START));
            Vec3 aim = player.getLookAngle();
            // bore runs before grind, so blocks broken this tick no longer block the strike line
            // checks.
            bore(player, drill, base, aim, now);
            grind(player, drill, base, aim, now);
            // Overflow is dropped every 20 game ticks while the drill runs.
            if (now % 20L == 0L) spill(player, drill);
            if (now - drill.broadcast >= HIT_EVERY) broadcast(player, drill, true);
            return true;
        }

        @Override
        public void disable(ServerPlayer player, boolean cleansed, boolean silent) {
            Drill drill = drills.remove(player.getUUID());
            // silent becomes stop's quiet flag.
            if (drill != null) stop(player, drill, silent);
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean self) {
            // The same message is returned whether or not the caster ended the spell.
            return ArcanaText.tr("arcana.earth_drill.released");
        }
    };
}
