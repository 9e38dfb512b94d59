package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.earthmovement.EarthMovementPackets;
import dev.arcana.magic.earthspike.EarthSpikeGround;
import dev.arcana.magic.server.WildShape;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Client-side half of Earth Movement. It rewrites the player's input into vertical motion,
 * reports the intent to the server, adopts the server's state flags, and animates
 * server-confirmed block moves.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class EarthMovementClient {

    public static final EarthMovementClient INSTANCE = new EarthMovementClient();
    private static final String FEATURE = "Earth Movement (client)";
    private static final String EFFECTS = "Earth Movement (effects)";

    /** Top upward speed per tick while jump is held. */
    private static final double RISE = 0.2;

    /** Top sink speed per tick while crouch is held. */
    private static final double SINK = 0.18;

    /** Visible moved blocks kept at once; the oldest drops off so the batch stays bounded. */
    private static final int MAX_GHOSTS = 384;

    /** Animation phase. */
    private enum Mode { IDLE, RISING, SETTLING, SINKING, STEPPING }

    /** One server-confirmed block traveling from its old cell to its new one. */
    private static final class Ghost {

        final BlockPos from;           // where the block was.
        final BlockPos to;             // where the server left it.
        final BlockState state;        // captured at announce time so it survives the real move.
        final long created;            // client tick at arrival.
        final int ticks;               // travel length.
        final double arc;              // peak height of the travel arc, in blocks.
        double start = Double.NaN;     // latched from the render timeline on first paint.
        long matchedAt = -1L;          // when the destination first reported the moved block.

        Ghost(BlockPos from, BlockPos to, BlockState state, long created, int ticks, double arc) {
            this.from = from;
            this.to = to;
            this.state = state;
            this.created = created;
            this.ticks = ticks;
            this.arc = arc;
        }
    }

    /** Pending, not-yet-finished moves. */
    private final List<Ghost> ghosts = new ArrayList<>();

    private Mode mode = Mode.IDLE;            // animation phase.
    private double rate;                      // current vertical speed.
    private double groundY;                   // feet height the last time grounded.
    private double stepTop;                   // top surface of the ledge to climb.
    private int sent;                         // gesture currently announced to the server.
    private int hover;                        // ticks held in place while settling unsupported.
    private int flags;                        // state flags from the server.
    private boolean pushed;                   // horizontal force currently announced to the server.
    private boolean capped;                   // jump suppressed until it's released.
    private boolean floored;                  // crouch suppressed until it's released.
    private float pushYaw;                    // heading currently announced to the server.
    private long tick;                        // this client's effect clock, advanced only while simulating.
    private long sentAt;                      // tick of the last send, for the refresh interval.
    /**
     * A quarter of Long.MIN_VALUE, so that tick minus groundedAt stays positive and huge instead
     * of overflowing, and the "recently grounded" check fails.
     */
    private long groundedAt = Long.MIN_VALUE / 4; // last tick grounded; far past without overflowing differences.
    private ClientLevel level;                // level the per-world state belongs to.

    private EarthMovementClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Receivers are registered on the main thread through enqueueWork, not on the parallel
        // setup thread.
        event.enqueueWork(
                () -> EarthMovementPackets.clientReceivers(INSTANCE::state, INSTANCE::moves));
    }

    /** Rewrites movement input for the local player. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // Only the local player's own input is rewritten.
        if (event.getEntity() instanceof LocalPlayer player
                && player == Minecraft.getInstance().player) {
            Guard.run(FEATURE, () -> INSTANCE.steer(player, event.getInput()));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.always(EFFECTS, INSTANCE::update);
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            GuardClient.draw(
                    EFFECTS,
                    event.getPoseStack(),
                    () -> INSTANCE.render(event));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, INSTANCE::clear);
    }

    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone event) {
        Guard.always(FEATURE, INSTANCE::reset);
    }

    /**
     * True when the spell is toggled on and known, the player is eligible, and the feature
     * isn't disabled.
     */
    public boolean suppressing(LocalPlayer player) {
        MagicClient data = MagicClient.INSTANCE;
        return data.has("toggles", "arcana:earth_movement")
                && data.has("spells", "arcana:earth_movement")
                && eligible(player)
                && !Guard.off(FEATURE);
    }

    /** Whether the player's current state allows Earth Movement. */
    private static boolean eligible(LocalPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isSwimming()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.onClimbable()
                && !player.isSleeping()
                && !WildShape.shaped(player)
                && !FlightClient.active(player);
    }

    /** Rewrites this tick's input into vertical motion. Runs before vanilla movement. */
    private void steer(LocalPlayer player, Input input) {
        if (!suppressing(player)) {
            // A non-idle intent or a push is withdrawn once, when the spell stops applying, so the
            // server doesn't keep acting on stale input.
            if (sent != 0 || pushed) send(0, false, 0);
            mode = Mode.IDLE;
            rate = 0.0;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Keys are ignored while a screen is open, so typing in a menu can't raise or sink the
        // player.
        boolean jump = mc.screen == null && mc.options.keyJump.isDown();
        boolean crouch = mc.screen == null && mc.options.keyShift.isDown();
        boolean grounded = player.onGround();
        if (grounded) {
            groundedAt = tick;
            groundY = player.getY();
        }

        // Vanilla jump and sneak are suppressed on the ground and while the spell is active.
        boolean raised = (flags & 1) != 0;
        boolean sunk = (flags & 2) != 0;
        // Vanilla jump and sneak stay off for the whole gesture, so a held key can't add a vanilla
        // jump or sneak slow-down on top.
        if (grounded || raised || sunk || mode != Mode.IDLE) {
            input.jumping = false;
            input.shiftKeyDown = false;
        }
        if (!jump) {
            capped = false;
        } else if (mode == Mode.RISING && (flags & 4) != 0) {
            // The server reports a ceiling: block jump until it is released.
            capped = true;
        }

        // Jump wins over crouch; server flags can block either direction.
        int want = jump ? 1 : crouch ? -1 : 0;
        // A ceiling flag, or a latched cap, turns a jump into no intent.
        if (want > 0 && ((flags & 4) != 0 || capped)) want = 0;
        if (!crouch) {
            floored = false;
        } else if (!raised && (flags & 8) != 0) {
            // The server reports a floor: block crouch until it is released.
            floored = true;
        }
        // The floor block is ignored while raised, so a raised player can always come back down.
        if (want < 0 && !raised && ((flags & 8) != 0 || floored)) want = 0;
        // A new gesture may only start from the ground or from a raised or sunk state.
        boolean going = want > 0 ? mode == Mode.RISING : want < 0 && mode == Mode.SINKING;
        // Mid-air, a gesture can only carry on in the same direction. Starting one needs ground or
        // a raised or sunk flag.
        if (want != 0 && !going && !grounded && !raised && !sunk) want = 0;
        double gap = gapBelow(player);
        // No rising with more than 1.6 blocks of air underneath.
        if (want > 0 && gap > 1.6) want = 0;
        // From the surface sinking needs ground right below; once sinking or raised, a larger gap is allowed.
        if (want < 0 && gap > (mode != Mode.SINKING && !raised ? 0.2 : 1.7)) want = 0;

        // Resend whenever the intent changes, and every 5 ticks while active.
        float yaw = heading(player, input);
        boolean push = player.horizontalCollision && !Float.isNaN(yaw);
        boolean turned = push && Math.abs(Mth.wrapDegrees(yaw - pushYaw)) > 15.0F;
        // Send on any change in intent or push, on a turn of more than 15 degrees while pushing,
        // and otherwise every 5 ticks while anything is active. When the player is idle, only the
        // change to idle is sent.
        if (want != sent || push != pushed || turned || ((want != 0 || push) && tick - sentAt >= 5)) {
            // Without a push the last heading is kept, so a stale yaw doesn't count as a turn
            // later.
            send(want, push, push ? yaw : pushYaw);
        }

        Vec3 v = player.getDeltaMovement();
        double y = player.getY();
        double vy = Double.NaN;

        if (want > 0) {
            mode = Mode.RISING;
            // Acceleration ramps by 0.05 per tick up to RISE, reaching full speed in 4 ticks.
            // Sinking ramps by 0.045 up to SINK.
            rate = Math.min(RISE, rate + 0.05);
            vy = rate;
            hover = 0;
        } else if (want < 0) {
            mode = Mode.SINKING;
            // Sinking forgets the last grounded tick, so the raised hold below can't snap the
            // player back up to the old ground height.
            groundedAt = Long.MIN_VALUE / 4;
            rate = Math.min(SINK, rate + 0.045);
            vy = -rate;
        } else {
            rate = 0.0;
            if ((mode == Mode.RISING || mode == Mode.SETTLING) && capped) {
                // Ceiling reached: stop, and don't restart until the jump key is released.
                mode = Mode.IDLE;
            } else if (mode == Mode.RISING || mode == Mode.SETTLING) {
                // Settle up to the next whole block height.
                mode = Mode.SETTLING;
                // Distance up to the next whole block height; the 0.0001 keeps an already-aligned
                // height from settling a full extra block. Example: y = 64.3 gives rest 0.7, while
                // y = 64.00005 gives rest 0 rather than 1.
                double rest = Math.ceil(y - 0.0001) - y;
                // Settling only happens near the ground (gap at most 1.2), so a player risen high
                // over open air isn't pushed further up.
                if (rest > 0.0001 && gap <= 1.2) {
                    vy = Math.min(RISE, rest);
                } else if (!supported(player) && gap <= 1.2 && hover++ < 12) {
                    // Not standing on anything yet: hold altitude for a few ticks.
                    vy = 0.0;
                } else mode = Mode.IDLE;
            } else if (mode == Mode.SINKING) {
                mode = Mode.IDLE;
            }
            // The hold only applies within 6 ticks of leaving the ground and at most 0.1 below the
            // last ground height. A real fall or drop therefore isn't cancelled, only a small slip
            // off an edge while raised.
            if (mode == Mode.IDLE && raised && !grounded && v.y < 0 && tick - groundedAt < 6
                    && y <= groundY + 0.001
                    && groundY - y < 0.1) {
                // Just left the ground while raised: hold at the last ground height.
                vy = Math.max(0.0, groundY - y);
            } else if (mode == Mode.IDLE && grounded && player.horizontalCollision) {
                // Walking into a wall: climb it if possible. Carving applies only while sunk and
                // flag 0x10 is clear.
                double top = step(player, input, sunk && (flags & 16) == 0);
                if (!Double.isNaN(top)) {
                    mode = Mode.STEPPING;
                    stepTop = top;
                }
            }
            if (mode == Mode.STEPPING) {
                // Rise until the feet reach the ledge top.
                double climb = stepTop - y;
                if (climb > 0.0001) vy = Math.min(0.25, climb);
                else mode = Mode.IDLE;
            }
        }
        // NaN means no vertical override, so vanilla motion applies unchanged.
        if (Double.isNaN(vy)) return;
        // Rising into a block is cancelled here rather than left to vanilla collision. A climb
        // step ends, and settling gives up after more than 12 blocked ticks.
        if (vy > 0.0 && !player.level().noCollision(player, player.getBoundingBox().move(0.0, vy, 0.0))) {
            // Blocked overhead: stop rising.
            vy = 0.0;
            if (mode == Mode.STEPPING || (mode == Mode.SETTLING && ++hover > 12)) mode = Mode.IDLE;
        }
        player.setDeltaMovement(v.x, vy, v.z);
        // The fall distance is reset each controlled tick, so landing after a sink or settle does
        // no fall damage.
        player.resetFallDistance();
    }

    /** Sends the intent, push and heading to the server and remembers them for the next comparison. */
    private void send(int want, boolean push, float yaw) {
        sent = want;
        sentAt = tick;
        pushed = push;
        pushYaw = yaw;
        EarthMovementPackets.send(want, push, yaw);
    }

    /** Distance down to the nearest collision, in steps of 0.2 and capped at 3. */
    private static double gapBelow(LocalPlayer player) {
        AABB box = player.getBoundingBox();
        Level level = player.level();
        // The scan moves 0.2-thick slabs downward, so the result is a lower bound on the gap in
        // steps of 0.2. The loop stops under 3.0 and returns 3.0 when nothing is found.
        for (double d = 0.0; d < 3.0; d += 0.2) {
            if (!level.noCollision(
                    player,
                    new AABB(
                            box.minX,
                            box.minY - d - 0.2,
                            box.minZ,
                            box.maxX,
                            box.minY - d,
                            box.maxZ))) {
                return d;
            }
        }
        return 3.0;
    }

    /** World-space heading of the movement input, or NaN without input. */
    private static float heading(LocalPlayer player, Input input) {
        if (input.forwardImpulse == 0.0F && input.leftImpulse == 0.0F) return Float.NaN;
        double yaw = Math.toRadians(player.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // This rotates the input impulses by the player's yaw into world X/Z. The yaw math matches
        // heading() so both agree on direction.
        double dx = input.leftImpulse * cos - input.forwardImpulse * sin;
        double dz = input.forwardImpulse * cos + input.leftImpulse * sin;
        return (float) Math.toDegrees(Math.atan2(dz, dx));
    }

    private static boolean supported(LocalPlayer player) {
        return !player.level().noCollision(player, player.getBoundingBox().move(0.0, -0.05, 0.0));
    }

    /**
     * The top surface of the ledge the player is walking into if it can be climbed, otherwise
     * NaN. When carving, a full earth block in the way cancels the climb.
     */
    private static double step(LocalPlayer player, Input input, boolean carving) {
        if (input.forwardImpulse == 0.0F && input.leftImpulse == 0.0F) return Double.NaN;
        double yaw = Math.toRadians(player.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double dx = input.leftImpulse * cos - input.forwardImpulse * sin;
        double dz = input.forwardImpulse * cos + input.leftImpulse * sin;

        double length = Math.hypot(dx, dz);
        if (length < 1.0E-4) return Double.NaN;

        AABB box = player.getBoundingBox();
        Level level = player.level();
        // The probe box is moved 0.35 blocks along the input direction, so only the wall actually
        // being walked into counts.
        AABB ahead = box.move(dx / length * 0.35, 0.0, dz / length * 0.35);
        if (level.noCollision(player, ahead)) return Double.NaN;

        double top = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : level.getBlockCollisions(player, ahead)) top = Math.max(top, shape.max(Direction.Axis.Y));
        double climb = top - box.minY;
        // Only ledges higher than 0 and at most 1.25 above the feet are climbable.
        if (climb <= 1.0E-4 || climb > 1.25) return Double.NaN;

        if (carving) {
            // The upper corner is pulled in by 1.0E-4, so a box that ends exactly on a block
            // boundary doesn't take in the next cell.
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(ahead.minX, ahead.minY, ahead.minZ),
                    BlockPos.containing(ahead.maxX - 1.0E-4, ahead.maxY - 1.0E-4, ahead.maxZ - 1.0E-4))) {
                BlockState state = level.getBlockState(pos);
                if (EarthSpikeGround.accepts(state) && state.isCollisionShapeFullBlock(level, pos)) {
                    // A full earth block ahead: no climb.
                    return Double.NaN;
                }
            }
        }

        // Both the space above the ledge and the headroom at the current spot must be free at the
        // new height, or the climb is refused.
        return level.noCollision(player, ahead.move(0.0, climb + 1.0E-4, 0.0))
                        && level.noCollision(player, box.move(0.0, climb + 1.0E-4, 0.0))
                ? top
                : Double.NaN;
    }

    /** Adopts the server's flag broadcast. */
    private void state(EarthMovementPackets.State value) {
        flags = value.flags();
    }

    /** Spawns a ghost per moved block and scatters a few particles at its old cell. */
    private void moves(EarthMovementPackets.Moves value) {
        follow();
        if (level == null) return;
        RandomSource random = level.getRandom();
        for (EarthMovementPackets.Move move : value.moves()) {
            BlockState state = Block.stateById(move.state());
            BlockPos from = BlockPos.of(move.from());
            BlockPos to = BlockPos.of(move.to());
            double distance = Math.sqrt(from.distSqr(to));
            boolean straight = from.getX() == to.getX() && from.getZ() == to.getZ();
            // Drop an unlanded ghost of the same block that was headed for this move's source.
            ghosts.removeIf(ghost -> ghost.matchedAt < 0L
                    && ghost.to.equals(from)
                    && ghost.state.getBlock() == state.getBlock());
            // The oldest ghost is evicted before adding, so the list never exceeds MAX_GHOSTS.
            if (ghosts.size() >= MAX_GHOSTS) ghosts.removeFirst();
            ghosts.add(new Ghost(
                    from,
                    to,
                    state,
                    tick,
                    move.ticks(),
                    straight ? 0.0 : Math.min(2.5, 0.3 * distance)));

            // A few particles of the block where it was standing.
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, state);
            for (int i = 0; i < 4; i++) {
                level.addParticle(
                        dust,
                        from.getX() + random.nextDouble(),
                        from.getY() + random.nextDouble(),
                        from.getZ() + random.nextDouble(),
                        0.0,
                        0.05,
                        0.0);
            }
        }
    }

    /** Clears per-world state when the client level changes. */
    private void follow() {
        Minecraft mc = Minecraft.getInstance();
        // Any change of client level, including to null, drops ghosts and flags that belong to the
        // old world.
        if (mc.level != level) {
            level = mc.level;
            ghosts.clear();
            flags = 0;
            mode = Mode.IDLE;
        }
    }

    /**
     * Expires ghosts: shortly after the real block shows up at the destination, or after a
     * timeout past the travel length.
     */
    private void update() {
        follow();
        // The effect clock stops while paused, so ghosts don't age and expire behind a pause
        // screen.
        if (level == null || Minecraft.getInstance().isPaused()) {
            return;
        }
        tick++;
        ghosts.removeIf(ghost -> {
            // Age counts from the first painted frame once rendering has latched start, so a ghost
            // that was never drawn can still expire from its arrival tick.
            double age = tick - (Double.isNaN(ghost.start) ? ghost.created : ghost.start);
            // A landing is only recognised after the full travel time and only for the same block
            // type. A block already sitting at the destination therefore can't end the animation
            // early.
            if (ghost.matchedAt < 0L
                    && age >= ghost.ticks
                    && level.getBlockState(ghost.to).getBlock() == ghost.state.getBlock()) {
                ghost.matchedAt = tick;
            }
            // A matched ghost lingers 2 more ticks to cover the swap to the real block. An
            // unmatched one is dropped 8 ticks past its travel length.
            return ghost.matchedAt >= 0L ? tick - ghost.matchedAt >= 2L : age > ghost.ticks + 8;
        });
    }

    private void reset() {
        flags = 0;
        mode = Mode.IDLE;
        sent = 0;
        rate = 0.0;
        hover = 0;
        capped = false;
        floored = false;
    }

    private void clear() {
        ghosts.clear();
        flags = 0;
        mode = Mode.IDLE;
        sent = 0;
        level = null;
    }

    private void render(RenderLevelStageEvent event) {
        follow();
        if (ghosts.isEmpty() || level == null) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        HashSet<RenderType> used = new HashSet<>();

        for (Ghost ghost : ghosts) {
            if (ghost.state.getRenderShape() != RenderShape.MODEL) continue;
            if (Double.isNaN(ghost.start)) {
                // The start is latched on the first frame, on the render timeline, so a ghost
                // received between ticks begins at t = 0 and doesn't jump ahead.
                ghost.start = tick + partial;
            }

            // Smoothstep so the block eases off its seat and settles into the new one.
            double t = Math.clamp((tick + partial - ghost.start) / ghost.ticks, 0.0, 1.0);
            double e = t * t * (3.0 - 2.0 * t);
            double x = Mth.lerp(e, ghost.from.getX(), ghost.to.getX());
            // The term 4·e·(1−e) is 0 at both ends and 1 at e = 0.5. The block therefore leaves
            // and lands exactly on its cells and peaks at arc blocks mid-way.
            double y = Mth.lerp(e, ghost.from.getY(), ghost.to.getY()) + ghost.arc * 4.0 * e * (1.0 - e);
            double z = Mth.lerp(e, ghost.from.getZ(), ghost.to.getZ());

            if (cam.distanceToSqr(x, y, z) > 96.0 * 96.0) continue;

            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);

            // Shrink slightly around the block's centre.
            pose.translate(0.5, 0.5, 0.5);
            pose.scale(0.985F, 0.985F, 0.985F);
            pose.translate(-0.5, -0.5, -0.5);

            BakedModel model = dispatcher.getBlockModel(ghost.state);
            // The light and tint position is the cell containing the ghost's current centre, not
            // its origin.
            BlockPos at = BlockPos.containing(x + 0.5, y + 0.5, z + 0.5);

            // One tesselation per render type of the block's model.
            long seed = ghost.state.getSeed(ghost.to);
            for (RenderType type : model.getRenderTypes(ghost.state, RandomSource.create(seed), ModelData.EMPTY)) {
                RenderType moving = RenderTypeHelper.getMovingBlockRenderType(type);
                used.add(moving);
                dispatcher
                        .getModelRenderer()
                        .tesselateBlock(
                                level,
                                model,
                                ghost.state,
                                at,
                                pose,
                                buffers.getBuffer(moving),
                                false,
                                RandomSource.create(),
                                seed,
                                OverlayTexture.NO_OVERLAY,
                                ModelData.EMPTY,
                                type);
            }
            pose.popPose();
        }
        // Only the buffers actually written are flushed, and only once after all ghosts. This
        // keeps them from being drawn late with a different pose.
        for (RenderType type : used) buffers.endBatch(type);
    }

    /** Snapshot of the client state for debugging. */
    public Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("mode", mode.name());
        result.put("sent", sent);
        result.put("flags", flags);
        result.put("ghosts", ghosts.size());
        LocalPlayer player = Minecraft.getInstance().player;
        result.put("suppressing", player != null && suppressing(player));
        return result;
    }
}
