// Stand-in for Minecraft's ServerboundInteractPacket: the client attacked an entity or used a hand on it (at a point on it, relative to its position).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean usingSecondaryAction;
    private final InteractionHand hand;
    private final Vec3 location;

    // An attack has no hand; a plain use has no point.
    private ServerboundInteractPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        this.entityId = entity.getId();
        this.usingSecondaryAction = usingSecondaryAction;
        this.hand = hand;
        this.location = location;
    }

    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity, usingSecondaryAction, null, null);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand) {
        return new ServerboundInteractPacket(entity, usingSecondaryAction, hand, null);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        return new ServerboundInteractPacket(entity, usingSecondaryAction, hand, location);
    }

    public Entity getTarget(ServerLevel level) {
        // Looks the id up with getEntity only, whereas Minecraft's packet uses getEntityOrPart,
        // which also finds a part of a multipart entity.
        return level.getEntity(entityId);
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    public void dispatch(Handler handler) {
        if (hand == null) handler.onAttack();
        else if (location == null) handler.onInteraction(hand);
        else handler.onInteraction(hand, location);
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleInteract(this);
    }

    public interface Handler {
        void onInteraction(InteractionHand hand);

        void onInteraction(InteractionHand hand, Vec3 location);

        void onAttack();
    }
}
