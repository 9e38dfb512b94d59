// Stand-in for Minecraft's LocalPlayer: the client's own player: its input moves it here and each move is sent to the server.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input;
    protected final Minecraft minecraft;
    private int permissionLevel;
    private double lastX;
    private double lastY;
    private double lastZ;
    private float lastYRot;
    private float lastXRot;
    private boolean lastOnGround;
    private int autoJumpTime;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** The client moves its own player: its input drives the walk, and the new position is sent to the server. */
    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        sendPosition();
    }

    /**
     * Reads the movement keys (NeoForge's MovementInputUpdateEvent may change what was read), a pending auto-jump
     * jumps, and a jump pressed in the air with a chest item that can fly starts gliding.
     */
    @Override
    public void aiStep() {
        boolean wasJumping = input.jumping;
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        if (autoJumpTime > 0) {
            autoJumpTime--;
            input.jumping = true;
        }
        setShiftKeyDown(input.shiftKeyDown);
        if (input.jumping && !wasJumping && !onGround() && !isFallFlying() && !isPassenger() && !onClimbable()
                && !getAbilities().flying && !isInWater()) {
            ItemStack chest = getItemBySlot(EquipmentSlot.CHEST);
            // Minecraft also sends START_FALL_FLYING to the server; here gliding starts only
            // locally.
            if (chest.canElytraFly(this)) setFallFlying(true);
        }
        super.aiStep();
    }

    /** Moving; with auto-jump on, walking into a one-block step that has room above queues a jump. */
    @Override
    public void move(MoverType type, Vec3 movement) {
        super.move(type, movement);
        if (type != MoverType.SELF || autoJumpTime > 0 || !horizontalCollision || !onGround() || input.forwardImpulse <= 0.0F
                || !isAutoJumpEnabled()) return;
        Vec3 ahead = new Vec3(movement.x, 0.0, movement.z);
        if (ahead.lengthSqr() < 1.0E-7) return;
        ahead = ahead.normalize().scale(0.5);
        boolean blocked = !level().noCollision(this, getBoundingBox().move(ahead.x, 0.0, ahead.z));
        boolean roomAbove = level().noCollision(this, getBoundingBox().move(ahead.x, 1.0, ahead.z));
        if (blocked && roomAbove) autoJumpTime = 1;
    }

    /** Whether walking into a step jumps by itself (the auto-jump option). */
    public boolean isAutoJumpEnabled() {
        return minecraft.options.autoJump().get();
    }

    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        jumping = input.jumping;
    }

    /** Tells the server where the player is when it moved or turned; riding a vehicle it steers, where the vehicle went. */
    private void sendPosition() {
        Entity vehicle = getRootVehicle();
        if (vehicle != this && vehicle.getControllingPassenger() == this) connection.send(new ServerboundMoveVehiclePacket(vehicle));
        boolean moved = getX() != lastX || getY() != lastY || getZ() != lastZ;
        boolean turned = getYRot() != lastYRot || getXRot() != lastXRot;
        if (!moved && !turned && onGround() == lastOnGround) return;
        // Minecraft picks Pos, Rot or StatusOnly, skips tiny moves and resends every 20 ticks;
        // this stub always sends PosRot.
        connection.send(new ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(), getYRot(), getXRot(), onGround()));
        lastX = getX();
        lastY = getY();
        lastZ = getZ();
        lastYRot = getYRot();
        lastXRot = getXRot();
        lastOnGround = onGround();
    }

    /** A notice for the player: on the action bar (overlay) or as a chat line. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }

    public boolean hasPermissions(int level) {
        // permissionLevel is never set in this stub, so only level 0 or below passes.
        return permissionLevel >= level;
    }
}
