/*
 * Stores the state of one castle encounter controller block and spawns that room's mobs on the
 * server. A room controller is set up through configureRoom (layout 3) with a role, center, bounds
 * and rotation. tickRoom then fills each of the role's spawn slots while a survival player is in
 * the room, and records each success in a bitmask so no slot spawns twice. The legacy global mode
 * (layout 2, set by configure) uses tickModular instead, with three encounter flags tied to two
 * rooms from OverworldSkyCastleLayout. Both paths go through spawn, which checks the site before
 * adding a persistent mob tagged with a controller position, and all progress is kept through the
 * NBT methods.
 */
package dev.arcana.magic.skycastle;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Server-side room director for the floating castle. */
@EventBusSubscriber(modid = "arcana")
public final class SkyCastleSentinel extends BlockEntity {
    /**
     * Both are assigned in register; BLOCK must exist before TYPE is built, because the type lists
     * it as its only valid block.
     */
    public static SentinelBlock BLOCK;
    public static BlockEntityType<SkyCastleSentinel> TYPE;

    /**
     * Bit flags stored in encounters for the legacy modular layout; loading masks encounters with
     * 7, so only these three bits survive a reload.
     */
    private static final int BREEZE_STARTED = 1;
    private static final int FORGE_STARTED = 2;
    private static final int SECOND_BLAZE_STARTED = 4;

    private int encounters;
    /**
     * Stays 1 until configure sets 2 or configureRoom sets 3; loadAdditional forces any stored
     * value outside 1..3 back to 1.
     */
    private int layoutVersion = 1;
    private long variantSeed;
    /**
     * Empty means no room is configured. configureRoom accepts a new role and center only while
     * this is empty, and loading clears it when the role is unknown or the bounds array is
     * malformed.
     */
    private String roomRole = "";
    private BlockPos roomCenter = BlockPos.ZERO;
    private BoundingBox roomBounds = new BoundingBox(0, 0, 0, 0, 0, 0);
    private Rotation roomRotation = Rotation.NONE;
    /**
     * Bit i set means slot i of the role's slot list has already spawned; loading keeps only the
     * low eight bits.
     */
    private int roomSpawns;
    private boolean trapDisabled;
    private boolean ruptureConsumed;
    private final SkyCastleTrap trap = new SkyCastleTrap();

    public SkyCastleSentinel(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public int layoutVersion() { return layoutVersion; }
    public String roomRole() { return roomRole; }
    public BlockPos roomCenter() { return roomCenter; }
    public BoundingBox roomBounds() { return roomBounds; }
    public Rotation roomRotation() { return roomRotation; }
    public long variantSeed() { return variantSeed; }
    public int spawnedMask() { return roomSpawns; }
    public boolean trapDisabled() { return trapDisabled; }
    public boolean ruptureConsumed() { return ruptureConsumed; }

    /**
     * Sets the flag and marks the block entity dirty so the change is saved with the chunk.
     */
    void consumeRupture() {
        ruptureConsumed = true;
        setChanged();
    }

    public void configureRoom(
            int version,
            long seed,
            String role,
            BlockPos center,
            BoundingBox bounds,
            Rotation rotation
    ) {
        // Only layout 3 with a role that SkyCastleEncounters recognises is accepted; anything else
        // throws before any field changes.
        if (version != 3
                || !SkyCastleEncounters.knownRole(role)) {
            throw new IllegalArgumentException("Unsupported castle encounter room " + role);
        }
        // A controller that already has a room can be reconfigured only with the same role and
        // center. On such a call the seed, bounds and rotation are still overwritten; a different
        // role or center throws.
        if (!roomRole.isEmpty()
                && (!roomRole.equals(role) || !roomCenter.equals(center))) {
            throw new IllegalStateException(
                    "Cannot repurpose an existing castle encounter controller"
            );
        }
        layoutVersion = version;
        variantSeed = seed;
        roomRole = role;
        // Keeps an immutable center and a newly built bounds box rather than the caller's objects.
        roomCenter = center.immutable();
        roomBounds = new BoundingBox(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ());
        roomRotation = rotation;
        setChanged();
    }

    /**
     * Rotates a room-relative offset about the origin by roomRotation, then adds roomCenter; e.g.
     * with CLOCKWISE_90, (7, 2, -8) becomes (8, 2, 7) before the center is added.
     */
    BlockPos local(int x, int y, int z) {
        return roomCenter.offset(new BlockPos(x, y, z).rotate(roomRotation));
    }

    /**
     * Only the first call marks the entity dirty; repeated calls change nothing.
     */
    void disableTrap() {
        if (!trapDisabled) {
            trapDisabled = true;
            setChanged();
        }
    }

    /**
     * Legacy global controller setup: only version 2 is accepted, and unlike configureRoom it
     * leaves every room field untouched.
     */
    void configure(int version, long seed) {
        if (version != 2) {
            throw new IllegalArgumentException(
                    "Global Sky Castle controllers only support the legacy modular layout"
            );
        }
        layoutVersion = version;
        variantSeed = seed;
        setChanged();
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Hardness -1 means the block cannot be mined, and the huge blast resistance keeps
        // explosions from removing it; noOcclusion stops it from hiding the faces of neighbouring
        // blocks.
        event.register(Registries.BLOCK, h -> {
            BLOCK = new SentinelBlock(BlockBehaviour.Properties.of()
                    .strength(-1, 3_600_000)
                    .noOcclusion());
            h.register(MagicContent.id("sky_castle_sentinel"), BLOCK);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // Runs inside the block entity type registration, which happens after block
            // registration, so BLOCK is already set; the null argument means no data-fixer type is
            // attached.
            TYPE = BlockEntityType.Builder.of(SkyCastleSentinel::new, new Block[] {BLOCK}).build(null);
            h.register(MagicContent.id("sky_castle_sentinel"), TYPE);
        });
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("encounters", encounters);
        tag.putInt("layoutVersion", layoutVersion);
        tag.putLong("variantSeed", variantSeed);
        tag.putString("roomRole", roomRole);
        // The center is packed into one long and the rotation is stored by ordinal, so reordering
        // the Rotation constants would change how saved rooms load.
        tag.putLong("roomCenter", roomCenter.asLong());
        tag.putIntArray("roomBounds", new int[] {
                roomBounds.minX(), roomBounds.minY(), roomBounds.minZ(),
                roomBounds.maxX(), roomBounds.maxY(), roomBounds.maxZ()});
        tag.putInt("roomRotation", roomRotation.ordinal());
        tag.putInt("roomSpawns", roomSpawns);
        tag.putBoolean("trapDisabled", trapDisabled);
        tag.putBoolean("ruptureConsumed", ruptureConsumed);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing version or one outside 1..3 loads as 1; e.g. a stored 0 or 4 becomes 1.
        layoutVersion = tag.contains("layoutVersion")
                ? tag.getInt("layoutVersion")
                : 1;
        if (layoutVersion < 1
                || layoutVersion > 3) {
            layoutVersion = 1;
        }
        // Absent keys read as 0, an empty string or false, so an empty tag yields an unconfigured
        // controller with no spawns recorded.
        variantSeed = tag.getLong("variantSeed");
        encounters = tag.getInt("encounters") & 7;
        roomRole = tag.getString("roomRole");
        roomCenter = BlockPos.of(tag.getLong("roomCenter"));
        int[] bounds = tag.getIntArray("roomBounds");
        // An array of any other length, including the empty array returned for a missing key,
        // leaves roomBounds unchanged and clears the role, so the room is treated as unconfigured.
        if (bounds.length == 6) {
            roomBounds = new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
        } else {
            roomRole = "";
        }
        int rotation = tag.getInt("roomRotation");
        // An ordinal outside the enum's range falls back to NONE instead of throwing.
        roomRotation = rotation >= 0 && rotation < Rotation.values().length
                ? Rotation.values()[rotation] : Rotation.NONE;
        roomSpawns = tag.getInt("roomSpawns") & 0xff;
        trapDisabled = tag.getBoolean("trapDisabled");
        ruptureConsumed = tag.getBoolean("ruptureConsumed");
        // Runs last, so an unknown role is cleared even when the bounds were valid.
        if (!SkyCastleEncounters.knownRole(roomRole)) roomRole = "";
    }

    /**
     * Client sync sends the same custom fields that saveAdditional writes, both in the chunk
     * update tag and in the block entity data packet.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveCustomOnly(registries); }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    private static void tick(Level world, BlockPos pos, BlockState state, SkyCastleSentinel self) {}

    /**
     * Returns at once on Peaceful or when no living, non-creative, non-spectator player is inside
     * roomBounds. Otherwise it tries every slot whose bit is still clear, at the slot's rotated x
     * and z and one block above the center. For example, with roomSpawns 0b101 and three slots
     * only slot 1 is tried, and a success makes the mask 0b111. A slot that fails is tried again
     * on a later call.
     */
    static void tickRoom(ServerLevel level, SkyCastleSentinel sentinel) {
        if (level.getDifficulty() == Difficulty.PEACEFUL || !occupied(level, sentinel.roomBounds)) return;

        List<SkyCastleEncounters.Slot> slots = SkyCastleEncounters.slots(sentinel.roomRole);
        for (int index = 0; index < slots.size(); index++) {
            if ((sentinel.roomSpawns & 1 << index) != 0) continue;
            SkyCastleEncounters.Slot slot = slots.get(index);
            BlockPos desired = sentinel.local(slot.x(), 1, slot.z());
            if (spawnNear(
                    level,
                    slot.type(),
                    desired,
                    sentinel.roomBounds,
                    sentinel.worldPosition
            )) {
                sentinel.roomSpawns |= 1 << index;
                sentinel.setChanged();
            }
        }
    }

    /**
     * Searches square rings of radius 0 to 3 around desired at the same height, nearest ring
     * first: 1 + 8 + 16 + 24 = 49 positions. A position is tried only if it lies in the room
     * bounds, is loaded, and has a block below with a sturdy top face. It returns true at the
     * first successful spawn.
     */
    private static boolean spawnNear(
            ServerLevel level,
            EntityType<? extends Mob> type,
            BlockPos desired,
            BoundingBox bounds,
            BlockPos controller
    ) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips inner cells so each pass visits only that ring's edge; e.g. radius 1
                    // visits the 8 cells around desired.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    BlockPos pos = desired.offset(x, 0, z);
                    if (!bounds.isInside(pos) || !level.hasChunkAt(pos)) continue;
                    if (!level.getBlockState(pos.below()).isFaceSturdy(
                            level, pos.below(), Direction.UP)) continue;
                    if (spawn(level, type, pos, controller)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Legacy layout: each room's bounds and center come from OverworldSkyCastleLayout using origin
     * and the seed. Once a player is in the gallery, the breeze spawns 2 blocks above its center.
     * The forge gets two blazes 3 blocks up and 3 blocks to either side along x.
     */
    private static void tickModular(ServerLevel level, BlockPos origin, SkyCastleSentinel sentinel) {
        if ((sentinel.encounters & BREEZE_STARTED) == 0
                && occupied(level, OverworldSkyCastleLayout.roomBounds(
                        origin, sentinel.variantSeed, "breeze_gallery"))) {
            BlockPos point = OverworldSkyCastleLayout.roomCenter(
                    origin, sentinel.variantSeed, "breeze_gallery").offset(0, 2, 0);
            if (spawn(level, EntityType.BREEZE, point)) {
                sentinel.encounters |= BREEZE_STARTED;
                sentinel.setChanged();
            }
        }
        // Holds the flags not yet set; e.g. encounters 2 gives 6 & ~2 = 4, so only the second
        // blaze is still attempted. Each blaze is retried on its own until its spawn succeeds.
        int missing = (FORGE_STARTED | SECOND_BLAZE_STARTED) & ~sentinel.encounters;
        if (missing != 0
                && occupied(level, OverworldSkyCastleLayout.roomBounds(
                        origin, sentinel.variantSeed, "blaze_forge"))) {
            BlockPos center = OverworldSkyCastleLayout.roomCenter(
                    origin, sentinel.variantSeed, "blaze_forge");
            if ((missing & FORGE_STARTED) != 0
                    && spawn(level, EntityType.BLAZE, center.offset(-3, 3, 0))) {
                sentinel.encounters |= FORGE_STARTED;
                sentinel.setChanged();
            }
            if ((missing & SECOND_BLAZE_STARTED) != 0
                    && spawn(level, EntityType.BLAZE, center.offset(3, 3, 0))) {
                sentinel.encounters |= SECOND_BLAZE_STARTED;
                sentinel.setChanged();
            }
        }
    }

    /**
     * BoundingBox maxima are inclusive block coordinates while AABB maxima are exclusive, so
     * adding 1 covers the whole last block; e.g. blocks 0..4 become 0.0 to 5.0.
     */
    private static boolean occupied(ServerLevel level, BoundingBox bounds) {
        AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1);
        return !level.getEntitiesOfClass(ServerPlayer.class, box,
                player -> player.isAlive() && !player.isSpectator() && !player.isCreative())
                .isEmpty();
    }

    /**
     * With no separate controller given, the mob is tagged with its own spawn position.
     */
    private static boolean spawn(ServerLevel level, EntityType<? extends Mob> type, BlockPos pos) {
        return spawn(level, type, pos, pos);
    }

    private static boolean spawn(
            ServerLevel level, EntityType<? extends Mob> type, BlockPos pos, BlockPos controller
    ) {
        // Rejects a site if its own chunk or a chunk one block away diagonally is unloaded, if it
        // lies outside the world border, or if it holds any fluid.
        if (!level.hasChunkAt(pos) || !level.hasChunkAt(pos.offset(-1, 0, -1))
                || !level.hasChunkAt(pos.offset(1, 0, 1))
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getFluidState(pos).isEmpty()) return false;

        Mob mob = type.create(level);
        if (mob == null) {
            return false;
        }
        // Centers the mob on the block, 0.1 above its floor, facing a random yaw.
        mob.moveTo(pos.getX() + .5, pos.getY() + .1, pos.getZ() + .5,
                level.getRandom().nextFloat() * 360, 0);
        // The loaded-area test and the collision test run both before and after finalizeMobSpawn,
        // because handlers of that event may cancel the spawn or change the mob.
        if (!FireWorld.loaded(level, mob.getBoundingBox()) || !level.noCollision(mob)) {
            return false;
        }
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.STRUCTURE, null);
        if (mob.isSpawnCancelled() || !FireWorld.loaded(level, mob.getBoundingBox())
                || !level.noCollision(mob)) {
            return false;
        }
        // Pillagers always get a crossbow in the main hand, and every raider is kept out of raids
        // and out of patrol leadership.
        if (mob instanceof Pillager) {
            mob.setItemSlot(EquipmentSlot.MAINHAND,
                    Items.CROSSBOW.getDefaultInstance());
        }
        if (mob instanceof Raider raider) {
            raider.setCanJoinRaid(false);
            raider.setPatrolLeader(false);
        }
        // Persistence keeps the mob from despawning; the packed controller position in its
        // persistent data links it to the controller that spawned it.
        mob.setPersistenceRequired();
        mob.getPersistentData().putLong("arcana_sky_castle_sentinel", controller.asLong());
        // A rejected add returns false, so the caller counts it as a failed spawn and tries again
        // on a later call.
        return level.addFreshEntity(mob);
    }

    /**
     * Invisible block that carries the sentinel; getTicker creates a ticker only on the server, so
     * clients never tick it.
     */
    public static final class SentinelBlock extends BaseEntityBlock {
        public static final MapCodec<SentinelBlock> CODEC = simpleCodec(SentinelBlock::new);
        public SentinelBlock(BlockBehaviour.Properties properties) { super(properties); }
        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SkyCastleSentinel(pos, state); }
        @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
                Level world, BlockState state, BlockEntityType<T> type) {
            return world.isClientSide
                    ? null
                    : createTickerHelper(type, TYPE, SkyCastleSentinel::tick);
        }
    }
}
