// Stand-in for Minecraft's LocalPlayer: the client's own player: its input moves it here and each move is sent to the server.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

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

    @Override
    public void aiStep() {
        input.tick(isShiftKeyDown(), 0.3F);
        setShiftKeyDown(input.shiftKeyDown);
        super.aiStep();
    }

    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        jumping = input.jumping;
    }

    /** Tells the server where the player is when it moved or turned. */
    private void sendPosition() {
        boolean moved = getX() != lastX || getY() != lastY || getZ() != lastZ;
        boolean turned = getYRot() != lastYRot || getXRot() != lastXRot;
        if (!moved && !turned && onGround() == lastOnGround) return;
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

    /** The operator level the server gave this player. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
