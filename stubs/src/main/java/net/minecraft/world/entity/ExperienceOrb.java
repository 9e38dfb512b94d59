// Stand-in for Minecraft's ExperienceOrb: an orb of experience points, drifting until a player touches and takes it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int age;
    private int value;
    private int count = 1;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot((float) (random.nextDouble() * 360.0));
        setDeltaMovement((random.nextDouble() * 0.2 - 0.1) * 2.0, random.nextDouble() * 0.2 * 2.0, (random.nextDouble() * 0.2 - 0.1) * 2.0);
        this.value = value;
    }

    // Splits the amount into orbs of the usual sizes at the spot.
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int v = getExperienceValue(amount);
            amount -= v;
            // Always spawns a new orb here; Minecraft may first merge the amount into an orb
            // already at the spot.
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }

    public static int getExperienceValue(int amount) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
        for (int s : sizes) if (amount >= s) return s;
        return 1;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public int getValue() { return value; }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        Player nearest = level().getNearestPlayer(this, 8.0);
        if (nearest != null && !nearest.isSpectator()) {
            Vec3 to = new Vec3(nearest.getX() - getX(), nearest.getEyeY() - getY(), nearest.getZ() - getZ());
            double pull = 1.0 - Math.sqrt(to.lengthSqr()) / 8.0;
            if (pull > 0.0) setDeltaMovement(getDeltaMovement().add(to.normalize().scale(pull * pull * 0.1)));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Always 0.98 drag here; on the ground Minecraft also applies the block's friction and a
        // small bounce.
        setDeltaMovement(getDeltaMovement().multiply(0.98, 0.98, 0.98));
        if (++age >= 6000) discard();
    }

    @Override
    protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide || player.takeXpDelay > 0) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.PickupXp(player, this)).isCanceled()) return;
        player.takeXpDelay = 2;
        // All of the value goes to giveExperiencePoints here; Minecraft first spends it repairing
        // Mending items.
        player.giveExperiencePoints(value);
        if (--count == 0) discard();
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("Value", (short) value);
        tag.putInt("Count", count);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        value = tag.getShort("Value");
        count = Math.max(tag.getInt("Count"), 1);
    }
}
