// Stand-in for Minecraft's Interaction: an invisible box of a set width and height that records who last used or attacked it.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    private float width = 1.0f;
    private float height = 1.0f;
    private boolean response;
    private UUID lastInteraction;
    private UUID lastAttack;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /**
     * Defines nothing, so width, height and response stay server-side fields; in Minecraft they
     * are synched to clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(width, height); }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Keeps only the UUID; Minecraft also records the game time of each attack and use.
        if (attacker instanceof Player p) lastAttack = p.getUUID();
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        lastInteraction = player.getUUID();
        return response ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("width", 99)) width = tag.getFloat("width");
        if (tag.contains("height", 99)) height = tag.getFloat("height");
        response = tag.getBoolean("response");
        if (tag.contains("interaction", 10)) lastInteraction = tag.getCompound("interaction").getUUID("player");
        if (tag.contains("attack", 10)) lastAttack = tag.getCompound("attack").getUUID("player");
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("width", width);
        tag.putFloat("height", height);
        tag.putBoolean("response", response);
        if (lastInteraction != null) {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", lastInteraction);
            tag.put("interaction", t);
        }
        if (lastAttack != null) {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", lastAttack);
            tag.put("attack", t);
        }
    }
}
